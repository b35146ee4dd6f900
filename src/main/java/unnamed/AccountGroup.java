package unnamed;

import java.util.Vector;

/**
 * The chats header of the contact list: the rooms listed under it (App's rooms). Its count (shown
 * in its label, and the row is hidden at zero) is the number of rooms plus pending invites.
 */
public class AccountGroup extends Panel
{
    public AccountGroup(String name)
    {
        super(name);
    }

    public Vector getRooms()
    {
        return App.getChatRooms();
    }

    public int getContactCount()
    {
        return getRooms().size();
    }
}
