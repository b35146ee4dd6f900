package unnamed;

/**
 * Sends one stanza over the HTTP-binding connection: start() queues it, in call order, for the
 * connection's next request.
 */
public class StanzaSendTask
{
    private ChatConnectionManager manager;
    private XmlElement stanza;

    public StanzaSendTask(ChatConnectionManager manager, XmlElement stanza)
    {
        this.manager = manager;
        this.stanza = stanza;
    }

    public void start()
    {
        ContactView connection = ChatConnectionManager.getBoshConnection();
        if (connection != null)
        {
            connection.send(stanza);
        }
    }
}
