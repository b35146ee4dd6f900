package unnamed;

/**
 * Marks a receiver of stanzas (MainController). Nothing is called through this type; the
 * connection manager hands stanzas to a MessageSink.
 */
public interface StanzaListener
{
}
