package unnamed;

/**
 * The room search (startCwTask, kind ROOMS): the left soft key asks for a name and searches the
 * rooms; the rooms found (MainController.foundRooms) are its rows, with their users out of the
 * most and the lock of a password. FIRE joins the selected room, asking first for the password
 * of a locked one. The number is the first room asked for.
 */
public class DialogScreen extends PlainScreen implements ListListener, ValueListener {
    /** The kind of the room search, also the id of its home menu entry. */
    public static final int ROOMS = 130;
    private int startIndex;
    private RoomInfo joining;

    public DialogScreen(int type, int startIndex) {
        super(type);
        this.startIndex = startIndex;
    }

    public void resetState() {
        super.resetState();
        setTitle(App.getString((short) 1301));
        setLeftLabel(App.getString((short) 1310));
        for (int i = 0; MainController.foundRooms != null && i < MainController.foundRooms.size(); i++) {
            RoomInfo room = (RoomInfo) MainController.foundRooms.elementAt(i);
            addItem(new ListItem(0, 20, 1, 0, 2, 2, this, labelFont, room.passwordProtected ? ResourceLoader.loadIcon("lock") : null,
                    null, null, room.name + " (" + room.userCount + "/" + room.maxUsers + ")"));
        }
    }

    public void onLeftKey() {
        joining = null;
        screenManager.showBrowser(null, this, App.getString((short) 1310), "", 50, 0, false, null, null, true);
    }

    public void onFireKey() {
        if (MainController.foundRooms == null || selectedIndex < 0 || selectedIndex >= MainController.foundRooms.size()) {
            return;
        }
        joining = (RoomInfo) MainController.foundRooms.elementAt(selectedIndex);
        if (joining.passwordProtected) {
            screenManager.showBrowser(null, this, App.getString((short) 901), "", 50, 0, false, null, null, true);
        } else {
            join(null);
        }
    }

    /** The name searched for, or the password of the room being joined. */
    public void onTextEntered(String text) {
        if (joining == null) {
            App.getConnectionManager().sendRoomSearch(text.trim(), 10, startIndex < 0 ? 0 : startIndex, false);
        } else {
            join(text);
        }
    }

    /**
     * Joins as the home list's room row does ("Joining", 127); a join with a password goes as a
     * rejoin, whose refusal is told as needing the password (161).
     */
    private void join(String password) {
        screenManager.startContactPairTask(1, null, null, App.formatString((short) 127, joining.name), this);
        App.addRoom(joining.name);
        App.getRooms().find(joining.name).locked = joining.passwordProtected;
        App.getConnectionManager().sendMucJoin(joining.name, App.getUser(), password == null, password);
    }

    protected void onBack() {
        screenManager.makeMainScreenCurrent();
        screenManager.cleanUp(false);
    }
}
