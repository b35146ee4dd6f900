package unnamed;

/**
 * One room of a room search result.
 */
public class RoomInfo
{
    public String name;
    public boolean passwordProtected;
    public int userCount;
    public int maxUsers;

    public void setUserCount(int value)
    {
        userCount = value;
    }

    public void setMaxUsers(int value)
    {
        maxUsers = value;
    }
}
