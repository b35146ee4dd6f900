package unnamed;

/**
 * The room-creation screen (startCrTask, kind NEW_ROOM): FIRE asks for the new room's name and
 * then for its password (none when left empty), and joins the room as the pending one. While it
 * is current, the answers about the room being created (the errors and the new room's
 * configuration) go to it: the configuration it sends carries the password, and once the room has
 * taken it the room is listed and its chat opened. A name already taken is told over it (and the
 * room entered is left). An answer closes the popup shown over it.
 */
public class SessionTask extends PlainScreen implements ValueListener, ListListener
{
    /** The kind of the creation screen, also the id of its home menu entry. */
    public static final int NEW_ROOM = 131;
    private String name;
    private String password;

    public SessionTask(int kind, MainController controller, boolean flag)
    {
        super(kind);
    }

    /** The name (900) and the password (901) typed so far; "Joining" (127) while the room is pending. */
    public void resetState()
    {
        super.resetState();
        setTitle(App.getString((short) 1302));
        setLeftLabel(App.getString((short) 1302));
        lines = new String[] { App.getString((short) 900) + ": " + (name != null ? name : ""),
            App.getString((short) 901) + ": " + (password != null ? password : ""),
            App.getPendingRoom() != null ? App.formatString((short) 127, name) : "" };
    }

    protected void onAccept()
    {
        name = null;
        password = null;
        screenManager.showBrowser(null, this, App.getString((short) 900), "", 50, 0, false, null, null, true);
    }

    /** The name, then the password: the room is joined as the pending room. */
    public void onTextEntered(String text)
    {
        if (name == null)
        {
            name = text.trim();
            if (name.length() > 0)
            {
                screenManager.showBrowser(null, this, App.getString((short) 901), "", 50, 0, false, null, null, true);
            }
            else
            {
                name = null;
            }
            return;
        }
        password = text;
        App.setPendingRoom(new ChatRoom(name + "@conference." + App.getDomain(), name));
        App.getConnectionManager().sendMucJoin(name, App.getUser(), true, null);
        close();
    }

    /**
     * The created room's configuration form came (step 1): the configuration goes with the
     * password; the room took it (step 2): it is listed as joined and its chat opened, where its
     * creator (status 201) is its owner and a moderator.
     */
    public void onRoomConfig(String room, int step)
    {
        if (step == 1)
        {
            App.getConnectionManager().sendRoomConfig(room, password);
            return;
        }
        App.addRoom(room);
        App.getChatManager().enterRoom(room);
        ChatRoom created = App.getCurrentRoom();
        created.locked = password != null && password.length() > 0;
        created.role = "moderator";
        created.affiliation = "owner";
        screenManager.openChat(created);
    }

    protected void onBack()
    {
        screenManager.makeMainScreenCurrent();
        screenManager.cleanUp(false);
    }

    /** A notice over it answered: closed, and the screen shown again without the join pending. */
    public void onCancel(int type)
    {
        screenManager.closeActiveScreen();
        close();
    }

    public void onChoice(int choice)
    {
    }

    public void onConfirm(int type)
    {
        onCancel(type);
    }
}
