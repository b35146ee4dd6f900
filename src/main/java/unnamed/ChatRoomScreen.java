package unnamed;

import java.util.Vector;

/**
 * The screen of an inbox entry that MessageList opens by its kind (startPTaskIndexed): the
 * controller is the entry, a message shows its sender as the title, its text and its date and
 * time. The list type is that of the list it was opened from (5, the inbox), which Back returns to.
 * <p>
 * Started with a flag (startPTaskFlag), it lists the current room's occupants (kind OCCUPANTS,
 * the answer MainController.roomOccupants; its options ignore the selected one, and with the flag,
 * set for a moderator, kick or ban him, and for the room's owner make him an admin) or its
 * ignored occupants (kind IGNORED, the MainController.ignoreList; FIRE unignores the selected one).
 * Back returns to the room's chat, whose options menu (menu, onRoomMenu) opens these lists,
 * invites a contact and leaves the room.
 */
public class ChatRoomScreen extends PlainScreen {
    /** The room chat's options and the occupant list's; each entry's text is string id + 1171. */
    public static final int OCCUPANTS = 132, INVITE = 133, IGNORED = 134, LEAVE = 135, IGNORE = 136, KICK = 137, BAN = 138, ADMIN = 142;
    /** The contacts the invite submenu offers, its entries' ids counted from 1300. */
    private static Vector invitable;
    private MainController controller;
    private int listType = -1;
    private boolean moderator;
    private String[] rows;

    public ChatRoomScreen(int type, MainController controller, boolean moderator) {
        super(type);
        this.controller = controller;
        this.moderator = moderator;
    }

    public ChatRoomScreen(int type, MainController controller, int listType) {
        super(type);
        this.controller = controller;
        this.listType = listType;
    }

    public void resetState() {
        super.resetState();
        if (listType == -1) {
            setTitle(App.getString((short) (kind + 1171)));
            rows = kind == OCCUPANTS ? MainController.roomOccupants : ignored();
            for (int i = 0; rows != null && i < rows.length; i++) {
                addItem(new ListItem(0, 20, 1, 0, 2, 2, this, labelFont, null, null, null, rows[i]));
            }
            if (kind == OCCUPANTS && rows != null && rows.length > 0) {
                setMenu(!moderator ? new Popup[] { entry(IGNORE) } : "owner".equals(App.getCurrentRoom().affiliation)
                        ? new Popup[] { entry(IGNORE), entry(KICK), entry(BAN), entry(ADMIN) } : new Popup[] { entry(IGNORE), entry(KICK), entry(BAN) });
            } else if (kind == IGNORED) {
                setLeftLabel(App.getString((short) 1311));
            }
            return;
        }
        setTitle(controller.accountName);
        lines = new String[] { controller.messageText, controller.email + " " + controller.statusText };
    }

    /**
     * The selected occupant ignored (as nick@domain, the user he is), kicked or banned (the request
     * carries the reason, 136 or 119), or made an admin and moderator by the room's owner; then the
     * room's chat, where it shows.
     */
    public void openPopup(Popup popup) {
        ChatRoom room = App.getCurrentRoom();
        String nick = rows[selectedIndex];
        if (popup.id == IGNORE) {
            Vector ignore = new Vector();
            ignore.addElement(nick + "@" + App.getDomain());
            App.getConnectionManager().sendMucIgnore(ignore, null, room.name);
        } else if (popup.id == KICK) {
            App.getConnectionManager().sendKickRequest(room.name, nick);
        } else if (popup.id == BAN) {
            App.getConnectionManager().sendBanRequest(room.name, nick + "@" + App.getDomain());
        } else if (popup.id == ADMIN) {
            App.getConnectionManager().sendModeratorGrant(room.name, nick + "@" + App.getDomain(), nick);
        }
        screenManager.openChat(room);
    }

    /** Unignore the selected ignored occupant; the list comes again once the room took it. */
    protected void onAccept() {
        if (listType == -1 && kind == IGNORED && rows != null && selectedIndex >= 0) {
            Vector unignore = new Vector();
            unignore.addElement(rows[selectedIndex]);
            App.getConnectionManager().sendMucIgnore(null, unignore, App.getCurrentRoom().name);
        }
    }

    protected void onBack() {
        if (listType == -1) {
            screenManager.openChat(App.getCurrentRoom());
        } else {
            InboxScreen.show(controller);
        }
    }

    private static String[] ignored() {
        Vector v = MainController.ignoreList;
        String[] jids = new String[v == null ? 0 : v.size()];
        if (v != null) {
            v.copyInto(jids);
        }
        return jids;
    }

    private static MenuItem entry(int id) {
        return new MenuItem(id, App.getString((short) (id + 1171)), null, true, id == INVITE);
    }

    /** The options of a room's chat. */
    public static Popup[] menu() {
        return new Popup[] { entry(OCCUPANTS), entry(INVITE), entry(IGNORED), entry(LEAVE) };
    }

    /**
     * A room chat's option: the occupants or the ignored occupants asked for and listed (kick and
     * ban offered to a moderator); invite: the roster contacts in a submenu, the one chosen invited
     * (startRoomTask); leave: the room left and its chat closed, home.
     */
    public static void onRoomMenu(ChatRoom room, Popup popup, MenuScreen chat) {
        MainController controller = MainController.getInstance();
        App.setCurrentRoom(room);
        if (popup.id == OCCUPANTS) {
            // the list is shown before it is asked for, so that the answer (showRoomList) finds it
            MainController.roomOccupants = null;
            controller.startPTaskFlag(OCCUPANTS, controller, "moderator".equals(room.role));
            App.getConnectionManager().sendRoomItems(room.name);
        } else if (popup.id == IGNORED) {
            controller.startPTaskFlag(IGNORED, controller, false);
            App.getConnectionManager().sendIgnoreListRequest(room.name);
        } else if (popup.id == INVITE) {
            invitable = App.getAllContacts(false);
            Popup[] contacts = new Popup[invitable.size()];
            for (int i = 0; i < contacts.length; i++) {
                contacts[i] = new MenuItem(1300 + i, ((Contact) invitable.elementAt(i)).getDisplayName(), null, true, false);
            }
            chat.openMenu(contacts, popup);
        } else if (invitable != null && popup.id >= 1300 && popup.id - 1300 < invitable.size()) {
            controller.startRoomTask(room.name, new Contact[] { (Contact) invitable.elementAt(popup.id - 1300) });
        } else if (popup.id == LEAVE) {
            App.getConnectionManager().sendRoomLeave(room.name);
            controller.getContactList().remove(room);
            controller.makeMainScreenCurrent();
            controller.cleanUp(false);
        }
    }
}
