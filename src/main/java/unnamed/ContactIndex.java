package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The chat index: the open chats (contacts, rooms and user groups) with the lines said in each.
 * Mode 0 lists the chats; mode 1 shows the lines of the selected one. Up and down move the
 * selection in the list, FIRE opens the selected chat and Back goes from a chat to the list.
 */
public class ContactIndex extends PlainScreen implements ListListener {
    /** JIDs whose room messages are ignored (filled from the stored ignore list). */
    public static Vector ignoredJids;

    private Vector chats = new Vector();
    private Hashtable logs = new Hashtable();
    private Hashtable states = new Hashtable();
    private Object current;
    private int mode;

    public ContactIndex() {
        super(0);
    }

    public Vector getItems() {
        return chats;
    }

    /** The chat whose name, JID or JID local part equals name, ignoring case; null if none. */
    public Object find(String name) {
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

    public void addChat(Object item) {
        item = known(item);
        if (item != null && !chats.contains(item)) {
            chats.addElement(item);
        }
        if (current == null) {
            current = item;
        }
    }

    public void remove(Object item) {
        chats.removeElement(item);
        logs.remove(item == null ? (Object) "" : item);
        if (current == item) {
            current = chats.isEmpty() ? null : chats.elementAt(0);
            mode = 0;
        }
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

    public void select(Object item) {
        item = known(item);
        addChat(item);
        current = item;
        mode = 1;
        reset();
    }

    public Object getCurrent() {
        return current;
    }

    public Object getSelected() {
        return current;
    }

    public int getMode() {
        return mode;
    }

    public void setState(Contact contact, int state) {
        states.put(contact, new Integer(state));
    }

    /** A line for a chat not shown also tells the shown one (string 163), as the transcript does. */
    public void addMessage(Object item, String from, String text, String timestamp) {
        item = known(item);
        addLine(item, (timestamp != null ? timestamp + " " : "") + from + ": " + text);
        if (item != current && !(item instanceof ChatRoom)) {
            addNotice(current, "NEW", App.formatString((short) 163, from));
        }
    }

    /**
     * The text typed for the shown chat, added as one's own line (555): to a contact (state
     * active), to a room (groupchat to its plain name) or to each member of a user group.
     */
    public void onNameEntered(String text) {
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
        addMessage(current, App.getString((short) 555), text, null);
    }

    /** A notice line; the tag (GROUP, OTHER, ROOMINFO, ...) says what it is about. */
    public void addNotice(Object item, String tag, String text) {
        addLine(item, "* " + text);
    }

    public void addInfo(ChatRoom room, String tag, String text) {
        addNotice(room, tag, text);
    }

    public void markOnline(Account group, Contact contact) {
        addNotice(group, "ONLINE", "+ " + contact.getDisplayName());
    }

    public void markOffline(Account group, Contact contact) {
        addNotice(group, "OFFLINE", "- " + contact.getDisplayName());
    }

    public void onJoined(ChatRoom room, String nick) {
        addNotice(room, "JOINED", "+ " + nick);
    }

    public void onModeratorJoined(ChatRoom room, String nick) {
        addNotice(room, "JOINED", "+ @" + nick);
    }

    public void onLeft(ChatRoom room, String nick) {
        addNotice(room, "LEFT", "- " + nick);
    }

    public void onKicked(ChatRoom room, String nick) {
        addNotice(room, "KICKED", "- " + nick + " (kick)");
    }

    public void onBanned(ChatRoom room, String nick) {
        addNotice(room, "BANNED", "- " + nick + " (ban)");
    }

    /** Orders the chats by name. */
    public void sortItems() {
        for (int i = 1; i < chats.size(); i++) {
            Object item = chats.elementAt(i);
            int j = i;
            while (j > 0 && nameOf(chats.elementAt(j - 1)).compareTo(nameOf(item)) > 0) {
                j--;
            }
            chats.removeElementAt(i);
            chats.insertElementAt(item, j);
        }
    }

    public void repaint() {
        screenManager.repaintCanvas();
    }

    /** Closes the shown room and goes back to the list. */
    public void closeRoom() {
        if (current instanceof ChatRoom) {
            remove(current);
        }
        mode = 0;
        refresh(true);
    }

    /** Closes every open chat (sign-out). */
    public void closeAll() {
        chats.removeAllElements();
        logs.clear();
        states.clear();
        current = null;
        mode = 0;
    }

    public void updateMenu() {
        resetState();
        repaint();
    }

    /** Leaves the chat view; the list is shown when the index comes back. */
    public void pause() {
        mode = 0;
    }

    /** Nothing of the index is kept between runs; the open chats stay in memory only. */
    public void storeState() {
    }

    public void resetState() {
        super.resetState();
        if (mode == 1 && current != null) {
            setTitle(nameOf(current));
            setLeftLabel(App.getString((short) 532));
            if (current instanceof Contact) {
                ((Contact) current).setUnread(false);
            }
        }
        if (mode == 1 && current instanceof ChatRoom) {
            // a room's options (ChatRoomScreen); FIRE still writes
            setMenu(ChatRoomScreen.menu((ChatRoom) current));
        }
        if (mode == 0 && current != null) {
            setLeftLabel(App.getString((short) 42));
        }
        Vector source = (mode == 1) ? (Vector) logs.get(current == null ? (Object) "" : current) : null;
        if (mode == 0) {
            lines = new String[chats.size()];
            for (int i = 0; i < lines.length; i++) {
                Object item = chats.elementAt(i);
                lines[i] = (item == current ? "> " : "  ") + nameOf(item);
            }
        } else if (source != null) {
            synchronized (source) {
                lines = new String[source.size()];
                source.copyInto(lines);
            }
        } else {
            lines = null;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (mode != 0 || chats.isEmpty() || (gameAction != 1 && gameAction != 6)) {
            return false;
        }
        int i = chats.indexOf(current) + (gameAction == 1 ? -1 : 1);
        if (i >= 0 && i < chats.size()) {
            current = chats.elementAt(i);
            refresh(true);
        }
        return true;
    }

    public void openPopup(Popup popup) {
        ChatRoomScreen.onRoomMenu((ChatRoom) current, popup, this);
    }

    /** In a contact's chat FIRE opens the text entry and tells the contact one is typing (state composing). */
    protected void onAccept() {
        if (mode == 0 && current != null) {
            mode = 1;
            refresh(true);
        } else if (mode == 1 && current != null) {
            if (current instanceof Contact) {
                App.getConnectionManager().sendContactChat((Contact) current, null, 12, false);
            }
            screenManager.showBrowser(null, this, nameOf(current), "", 500, 0, false, null, null, true);
        }
    }

    protected void onBack() {
        if (mode == 1) {
            mode = 0;
            refresh(true);
        } else {
            super.onBack();
        }
    }

    private void addLine(Object item, String line) {
        item = known(item);
        if (item == null) {
            return;
        }
        addChat(item);
        Vector log = (Vector) logs.get(item);
        if (log == null) {
            log = new Vector();
            logs.put(item, log);
        }
        log.addElement(line);
        if (item == current && mode == 1) {
            refresh(true);
        }
    }

    /** The open chat with the same contact (isSame: the same JID), as the transcript matches them; else item. */
    private Object known(Object item) {
        for (int i = 0; item instanceof Contact && i < chats.size(); i++) {
            if (chats.elementAt(i) instanceof Contact && ((Contact) chats.elementAt(i)).isSame((Contact) item)) {
                return chats.elementAt(i);
            }
        }
        return item;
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
