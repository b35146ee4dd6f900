package unnamed;

import java.util.Vector;

/**
 * The chats header of the contact list: the rooms listed under it. Its count (shown in its
 * label, and the row is hidden at zero) is the number of rooms plus pending invites.
 */
public class AccountGroup extends Panel
{
    private Vector rooms = new Vector();

    public AccountGroup(String name)
    {
        super(name);
    }

    public Vector getRooms()
    {
        return rooms;
    }

    public int getContactCount()
    {
        return rooms.size();
    }
}
