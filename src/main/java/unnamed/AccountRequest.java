package unnamed;

/**
 * A group-chat invitation: who invited (the inviter's nick and JID) to which room.
 */
public class AccountRequest
{
    public String nick;
    public String roomJid;
    public String inviterJid;

    public AccountRequest(String nick)
    {
        this.nick = nick;
    }
}
