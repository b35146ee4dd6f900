package unnamed;

import java.util.Vector;

/**
 * The chats header of the contact list: the rooms listed under it (App's rooms, the joined ones
 * shown). Its count (shown in its label, and the row is hidden at zero) is the number of rooms
 * joined plus pending invites.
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

    /** The rooms joined, the ones its rows list. */
    public int getJoinedCount()
    {
        Vector rooms = getRooms();
        int n = 0;
        for (int i = 0; i < rooms.size(); i++)
        {
            n += ((ChatRoom) rooms.elementAt(i)).joined ? 1 : 0;
        }
        return n;
    }
}
