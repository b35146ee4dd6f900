package unnamed;

/**
 * Identity is the jid alone. The no-argument constructor leaves jid null, so set it before
 * isSameContact is called on this object.
 */
public class Contact
{

    public boolean isSameContact(Contact contact)
    {
        return jid.equals(contact.jid);
    }

    /**
     * The flag records that a message was given, even an empty one.
     */
    public void setStatusMessage(String message)
    {
        statusMessageSet = true;
        statusMessage = message;
    }

    public void setOnline(boolean flag)
    {
        online = flag;
    }

    public void setPriority(int value)
    {
        priority = value;
    }

    public void setSortOrder(int value)
    {
        sortOrder = value;
    }

    public String toDisplayString()
    {
        return (new StringBuffer()).append("[").append(jid).append("]").toString();
    }

    public App getSession()
    {
        return session;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void createSession()
    {
        // Replaces any earlier session.
        session = new App(this);
    }

    public Contact()
    {
    }

    public Contact(String jid)
    {
        this.jid = jid;
    }

    private int priority;
    private App session;
    private int sortOrder;
    private boolean online;
    private String statusMessage = "";
    public boolean statusMessageSet;
    public String jid;
    public boolean selected;
    public String subscription = "none";
    public String subscriptionAsk = "none";
}
