package unnamed;

/**
 * Marks a receiver of chat events (MainController). No member is called through it.
 */
public interface ChatEventListener
{
}
