package unnamed;

import java.util.Vector;

/**
 * The chat screen: it shows the chat transcript (ChatMessageView: a tab per open chat, Left and
 * Right between them, Up and Down scroll) and hands it the calls MainController makes under this
 * screen's names. FIRE or the left soft key opens the text entry; Back goes home.
 */
public class ContactIndex extends PlainScreen implements ListListener {
    /** JIDs whose room messages are ignored (filled from the stored ignore list). */
    public static Vector ignoredJids;

    private ChatMessageView view;

    public ContactIndex() {
        super(0);
        view = new ChatMessageView(getScreenWidth(), contentHeight, this);
    }

    public Vector getItems() {
        return view.getItems();
    }

    /** The chat whose name, JID or JID local part equals name, ignoring case; null if none. */
    public Object find(String name) {
        Vector chats = getItems();
        if (name == null) {
            return null;
        }
        for (int i = 0; i < chats.size(); i++) {
            Object item = chats.elementAt(i);
            String jid = jidOf(item);
            String local = (jid != null && jid.indexOf('@') > 0) ? jid.substring(0, jid.indexOf('@')) : jid;
            if (name.equalsIgnoreCase(nameOf(item)) || name.equalsIgnoreCase(jid) || name.equalsIgnoreCase(local)) {
                return item;
            }
        }
        return null;
    }

    /** A chat is opened; the first one (with none shown) is also shown. */
    public void addChat(Object item) {
        if (item == null) {
            return;
        }
        if (view.getCurrentItem() == null) {
            view.selectItem(item);
        } else {
            view.addItem(item);
        }
    }

    /** A closed chat's tab goes; when it was the one shown, the first left is shown. */
    public void remove(Object item) {
        view.removeItem(item);
    }

    /** all also lays the screen out again before the repaint. */
    public void refresh(boolean all) {
        if (all) {
            reset();
        }
        repaint();
    }

    public void refresh(Contact contact) {
        repaint();
    }

    /** Shows the chat, opening it when it is not open; null shows what was shown. */
    public void select(Object item) {
        if (item != null) {
            view.selectItem(item);
        }
        reset();
    }

    public Object getCurrent() {
        return view.getCurrentItem();
    }

    public Object getSelected() {
        return getCurrent();
    }

    /** 1 while a chat is shown. */
    public int getMode() {
        return getCurrent() != null ? 1 : 0;
    }

    /** No line of the transcript shows a contact's chat state. */
    public void setState(Contact contact, int state) {
    }

    /** A line for a chat not shown also tells the shown one (string 163). */
    public void addMessage(Object item, String from, String text, String timestamp) {
        addChat(item);
        view.addMessage(item, from, text, timestamp);
    }

    /**
     * The text typed for the shown chat, added as one's own line (submitText): to a contact (state
     * active), to a room (groupchat to its plain name) or to each member of a user group.
     */
    public void onTextEntered(String text) {
        Object current = getCurrent();
        if (text == null || text.length() == 0) {
            return;
        }
        if (current instanceof Contact) {
            App.getConnectionManager().sendContactChat((Contact) current, text, 11, false);
        } else if (current instanceof ChatRoom) {
            App.getConnectionManager().sendGroupChatMessage(((ChatRoom) current).name, text);
        } else if (current instanceof Account) {
            Contact[] members = ((Account) current).getContactsArray();
            String[] jids = new String[members.length];
            for (int i = 0; i < jids.length; i++) {
                jids[i] = members[i].jid;
            }
            App.getConnectionManager().sendChatToAll(jids, text);
        } else {
            return;
        }
        view.submitText(text);
    }

    /** A notice line; the tag (GROUP, OTHER, ROOMINFO, ROOM) is its kind in the transcript. */
    public void addNotice(Object item, String tag, String text) {
        addChat(item);
        view.appendLines(item, tag, text);
    }

    public void addInfo(ChatRoom room, String tag, String text) {
        addNotice(room, tag, text);
    }

    public void markOnline(Account group, Contact contact) {
        addNotice(group, "GROUP", "+ " + contact.getDisplayName());
    }

    public void markOffline(Account group, Contact contact) {
        addNotice(group, "GROUP", "- " + contact.getDisplayName());
    }

    public void onJoined(ChatRoom room, String nick) {
        addNotice(room, "ROOM", "+ " + nick);
    }

    public void onModeratorJoined(ChatRoom room, String nick) {
        addNotice(room, "ROOM", "+ @" + nick);
    }

    public void onLeft(ChatRoom room, String nick) {
        addNotice(room, "ROOM", "- " + nick);
    }

    public void onKicked(ChatRoom room, String nick) {
        addNotice(room, "ROOM", "- " + nick + " (kick)");
    }

    public void onBanned(ChatRoom room, String nick) {
        addNotice(room, "ROOM", "- " + nick + " (ban)");
    }

    /** The tabs keep the order the chats were opened in (the transcript keeps their lines by place). */
    public void sortItems() {
    }

    public void repaint() {
        screenManager.repaintCanvas();
    }

    /** The room's chat was closed (remove): the tabs show what is left. */
    public void closeRoom() {
        refresh(true);
    }

    /** Closes every open chat (sign-out). */
    public void closeAll() {
        view.clearAll();
    }

    public void updateMenu() {
        refresh(true);
    }

    /** Nothing of the chats is kept between runs or pauses; they stay in memory only. */
    public void pause() {
    }

    public void storeState() {
    }

    public void resetState() {
        super.resetState();
        addItem(view);
        if (getCurrent() != null) {
            view.updateLayout();
            setLeftLabel(App.getString((short) 532));
        }
        if (getCurrent() instanceof ChatRoom) {
            // a room's options (ChatRoomScreen); FIRE still writes
            setMenu(ChatRoomScreen.menu());
        }
    }

    public void openPopup(Popup popup) {
        ChatRoomScreen.onRoomMenu((ChatRoom) getCurrent(), popup, this);
    }

    /** Left and Right change the chat shown: a room's has the options, another's the text entry. */
    public void onKeyDown(int keyCode, int gameAction) {
        super.onKeyDown(keyCode, gameAction);
        if ((menu != null) != (getCurrent() instanceof ChatRoom)) {
            refresh(true);
        }
    }

    /** In a contact's chat FIRE opens the text entry and tells the contact one is typing (state composing). */
    protected void onAccept() {
        Object current = getCurrent();
        if (current instanceof Contact) {
            App.getConnectionManager().sendContactChat((Contact) current, null, 12, false);
        }
        if (current != null) {
            screenManager.showBrowser(null, this, nameOf(current), "", 500, 0, false, null, null, true);
        }
    }

    /** Back goes home: the home screen is the current screen again, its rows (read or unread) worked out anew. */
    protected void onBack() {
        screenManager.makeMainScreenCurrent();
        screenManager.cleanUp(false);
        ChatScreen.getInstance().update();
    }

    private static String jidOf(Object item) {
        if (item instanceof Contact) {
            return ((Contact) item).jid;
        } else if (item instanceof ChatRoom) {
            return ((ChatRoom) item).jid;
        } else if (item instanceof Account) {
            return ((Account) item).jid;
        }
        return null;
    }

    private static String nameOf(Object item) {
        String name = null;
        if (item instanceof Contact) {
            name = ((Contact) item).getDisplayName();
        } else if (item instanceof ChatRoom) {
            name = ((ChatRoom) item).name;
        } else if (item instanceof Panel) {
            name = ((Panel) item).name;
        } else {
            name = String.valueOf(item);
        }
        return (name != null) ? name : "";
    }
}
