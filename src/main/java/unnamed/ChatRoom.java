package unnamed;

import java.util.Vector;

/**
 * A group-chat room in the list: joined is true while we are in it, and the unread flag is set
 * when a message comes while its chat is not on screen; locked when it has a password.
 */
public class ChatRoom
{
    public String jid;
    public String name;
    public boolean joined;
    public boolean locked;
    public String role;
    public String affiliation;
    /** The nicks of the admins and owners seen in the room. */
    public Vector admins = new Vector();
    private boolean unread;
    private ItemView view;

    public ChatRoom(String jid, String name)
    {
        this.jid = jid;
        this.name = name;
    }

    public void setUnread(boolean flag)
    {
        unread = flag;
    }

    public void markUpdated(boolean flag)
    {
        unread = flag;
    }

    public boolean hasUnreadMessages()
    {
        return unread;
    }

    public ItemView getView()
    {
        return view;
    }

    public void createView()
    {
        view = new ItemView(this);
    }

    /** The room's label (its tab's title): its name, as its row reads. */
    public String toDisplayString()
    {
        return name;
    }
}
