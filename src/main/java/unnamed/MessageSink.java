package unnamed;

/**
 * Receives what the connection manager does not handle itself: iqs by type (1 get, 2 set,
 * 3 result, 4 error) and other top-level elements (SASL and handshake elements).
 */
public interface MessageSink
{

    public abstract void onIq(Packet iq, int type);

    public abstract void onStanza(XmlElement stanza);
}
