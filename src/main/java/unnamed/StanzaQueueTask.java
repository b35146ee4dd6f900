package unnamed;

/**
 * Sends one stanza over the socket connection: start() queues it, in call order, on the
 * connection's writer.
 */
public class StanzaQueueTask
{
    private ChatConnectionManager manager;
    private XmlElement stanza;

    public StanzaQueueTask(ChatConnectionManager manager, XmlElement stanza)
    {
        this.manager = manager;
        this.stanza = stanza;
    }

    public void start()
    {
        TcpConnection connection = ChatConnectionManager.getTcpConnection();
        if (connection != null)
        {
            connection.send(stanza);
        }
    }
}
