package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Contact;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Display;

/**
 * Most state is static and shared across the app. Instances also serve as event records, filled
 * through the public fields as onContactAdded and onContactRemoved do.
 */
public class MainController implements InfoListener, Action, ActionListener2, ValueListener, StanzaListener {
    protected static Preferences preferences;
    private static short selectedIndex = -1;
    private static short retryLimit = 3;
    private static String lastError;
    private static boolean connecting;
    private static boolean connecting2;
    private static boolean reconnecting;
    private static boolean signedIn;
    private static boolean exiting;
    private static SessionTask sessionTask;
    private static Notifier notifier;
    private static RoomListView contactIndex;
    private static SoundPlayer soundPlayer;
    private static ServerConnection connection;
    private static Storage storage;
    private static ChatScreen mainChat;
    private static AlertScreen alertScreen;
    private static MenuScreen currentScreen;
    private static Hashtable cache;
    private static Display display;
    private static MainCanvas canvas;
    private static Command[] phonebook;
    private static Scheduler scheduler;
    private static MainController instance;
    private static Nimbuzz midlet;
    private static Registry registry;
    private static App app;
    private static MenuScreen activeScreen2;
    private static short connectTimeout = -1;
    private static short pendingCount = 3;
    private static boolean verboseFlag = true;
    private static int altLimit = 15;
    private static int lastKeyCode;
    private static String pendingJid;
    private static boolean paused;
    private static boolean started;
    private static boolean initialized;

    public static boolean verbose;
    public static boolean busy;
    public static boolean visible = true;
    public static short currentState = -1;
    public static int[] counts = new int[]{0, 0, 0, 0, 0, 0, 0};
    public static StatusBar statusBar;
    public static Emoticons emoticons;
    public static Vector pendingMessages;
    public static int counter2 = -6;
    public static boolean hasPending;
    public static int lastAvailability = -7;
    public static boolean awaitingNick;
    public static String statusText = "";
    public static String versionLabel;
    public static int pingInterval = 20000;
    public static boolean debug;
    public static int reconnectDelay = 10000;
    public static boolean roaming;

    private MenuScreen connection2;
    private long lastActivity;
    private int retryCount;
    private int attemptCount;
    private boolean canRetry;
    private ConnectTask dispatcher;
    private Object[] cachedItems;
    private Timer timer;
    private Contact currentContact;
    private ContactIndex contactListScreen;
    private Contact[] contactBuffer;
    private MenuScreen2 menuScreen;
    private FileTransfer transfer;
    private Vector queue;
    private Contact[] selectedContacts;
    private RoomListView roomView;
    private long startTime;
    private Preferences savedPreferences;
    private String lastQuery;
    private boolean closing;
    private boolean loaded;
    private boolean suspended;
    private boolean rosterLoaded;
    private boolean refreshing;
    private boolean notified;
    private boolean expanded;
    private boolean locked;

    public int type;
    public String jid;
    public String displayName;
    public String messageText;
    public int status;
    public long timestamp;
    public boolean incoming;
    public String subject;
    public boolean read;
    public String fileName;
    public String fileSize;
    public String mimeType;
    public String transferId;
    boolean selected;

    /**
     * Returns notAllowedError when boolVal is true, otherwise createSafResultWithId. The three
     * builders here give the same result for the same arguments.
     */
    public static Packet buildPlainAccountIq(String textOut, String c, boolean boolVal) {
        return !boolVal ? createSafResultWithId(textOut, c)
                : notAllowedError(textOut, c);
    }

    public static Packet buildSecureAccountIq(String textOut, String c, boolean boolVal) {
        return !boolVal ? createSafResultWithId(textOut, c)
                : notAllowedError(textOut, c);
    }

    public static Packet buildSwitchedAccountIq(String textOut, String c, boolean boolVal) {
        return boolVal ? notAllowedError(textOut, c)
                : createSafResultWithId(textOut, c);
    }

    /**
     * A null contactJid leaves currentContact as it was. An unknown JID gets a placeholder Contact
     * so later code always has one. The dialog is shown before the chat is prepared and opened.
     */
    public void openChat(String contactJid, int type) {
        if (contactJid != null) {
            currentContact = App.findContact(contactJid);
            if (currentContact == null) {
                currentContact = new Contact(contactJid, null, null, "none", 8, null);
            }
        }
        showDialog(1, null, null, App.getString((short) 414), this);
        App.prepareChat();
        App.getChatManager().openChat(contactJid, type);
    }

    /**
     * props holds 0 the message text, 1 the timestamp, 2 the value passed to the event, and 3 the
     * JID used when the sender is not a known contact. A missing or non-numeric timestamp becomes
     * 0.
     */
    public void onContactAdded(MessageStanza stanza) {
        String[] props = parseContactStanza(stanza, false);
        Contact contact = App.findContact(stanza.getSender());
        if (contact == null) {
            contact = new Contact(props[3], null, null, "none", 8, null);
        }
        MainController mc = new MainController(0, contact.jid, contact.getDisplayName(), null, false);
        mc.messageText = props[0];
        long timestamp = 0;
        if (props[1] == null) {
            timestamp = 0;
        } else {
            try {
                timestamp = Long.parseLong(props[1]);
            } catch (NumberFormatException e) {
                timestamp = 0;
            }
        }
        mc.timestamp = timestamp;
        App.addEvent(6, mc, props[2]);
        refreshScreen(3);
        if (mainChat != null) {
            mainChat.refresh();
        }
        // Scrolls only when the main chat is the active screen, so a chat in the background keeps
        // its position.
        if (activeScreen2 == mainChat) {
            mainChat.scrollToBottom();
        }
        showUnreadCounts(true);
    }

    /**
     * Same flow as onContactAdded, but with event 7, the timestamp in props[4] and props[5] passed
     * into the new entry. The event's extra text is empty.
     */
    public void onContactRemoved(MessageStanza stanza) {
        String[] props = parseContactStanza(stanza, true);
        Contact contact = App.findContact(stanza.getSender());
        if (contact == null) {
            contact = new Contact(props[3], null, null, "none", 8, null);
        }
        MainController mc = new MainController(0, contact.jid, contact.getDisplayName(), props[5], false);
        mc.messageText = props[0];
        long timestamp = 0;
        if (props[4] == null) {
            timestamp = 0;
        } else {
            try {
                timestamp = Long.parseLong(props[4]);
            } catch (NumberFormatException e) {
                timestamp = 0;
            }
        }
        mc.timestamp = timestamp;
        App.addEvent(7, mc, "");
        refreshScreen(3);
        if (mainChat != null) {
            mainChat.refresh();
        }
        if (activeScreen2 == mainChat) {
            mainChat.scrollToBottom();
        }
        showUnreadCounts(true);
    }

    private void handlePresence(PresenceStanza stanza) {
        int type = stanza.getType();
        String from = stanza.getFrom();
        // Both substrings assume from contains "@", because without it indexOf gives -1 and
        // substring throws. A from with no "/" gives -1 + 1 = 0, so resource becomes the whole
        // from string and is never null.
        String contactJid = from.substring(0, from.indexOf("@"));
        String resource = from.substring(from.indexOf("/") + 1);
        boolean isRoom = App.isRoom(contactJid);
        if (resource != null) {
            // Rebuilds a bare JID from the room nick. A case-insensitive prefix match against our
            // own JID then decides whether the presence is about us.
            String jid = resource + "@" + App.getDomain();
            if (contactIndex != null) {
                String sender = getSenderName(stanza);
                Object mc = contactIndex.find(sender);
                if (App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
                    if (mc != null && mc instanceof Account && type == 3) {
                        switch (getStatusCode(stanza)) {
                            case 307: {
                                String actorJid;
                                XmlElement x = stanza.getChild("x");
                                if (x != null) {
                                    XmlElement actor = x.getChild("actor");
                                    if (actor != null) {
                                        actorJid = actor.getAttribute("jid");
                                        if (actorJid == null) {
                                            actorJid = null;
                                        }
                                    } else {
                                        actorJid = null;
                                    }
                                } else {
                                    actorJid = null;
                                }
                                // the kick was issued by this contact
                                if (actorJid != null && contactJid.equals(
                                        actorJid.substring(0, actorJid.indexOf("@")))) {
                                    // The entry is dropped and a notice shown only when the
                                    // actor's local part equals the sender's local part. Any other
                                    // removal of our own nick changes nothing here.
                                    Conversation acc = (Account) mc;
                                    contactIndex.remove(mc);
                                    contactIndex.refresh(true);
                                    showMessageWithFlags(App.getString((short) 650,
                                            acc.title), false, false);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (mc != null) {
                    if (!isRoom) {
                        Contact c = App.findContact(jid);
                        if (c == null) {
                            c = new Contact(jid, null, null, null, 0, null);
                        }
                        if (type != 3) {
                            contactIndex.markOnline((Account) mc, c);
                        } else {
                            contactIndex.markOffline((Account) mc, c);
                        }
                    } else if (type == 3) {
                        switch (getStatusCode(stanza)) {
                            case 307:
                                contactIndex.onKicked((ChatRoom) mc, resource);
                                break;
                            case 301:
                                contactIndex.onBanned((ChatRoom) mc, resource);
                                break;
                            default:
                                contactIndex.onLeft((ChatRoom) mc, resource);
                                break;
                        }
                    } else {
                        boolean moderator = isModerator(stanza);
                        if (moderator) {
                            contactIndex.onModeratorJoined((ChatRoom) mc, resource);
                        } else {
                            contactIndex.onJoined((ChatRoom) mc, resource);
                        }
                    }
                }
            }
        }
        Contact rosterContact = App.findRosterContact(from);
        if (rosterContact != null) {
            switch (type) {
                case 2:
                    // available is set both before and after applyPresence, so the flag ends up
                    // matching the presence type whatever applyPresence writes. Only the leaving
                    // case passes true as the last argument to updateContact.
                    rosterContact.available = true;
                    App.updateContact(rosterContact, false, false);
                    App.applyPresence(rosterContact, stanza);
                    rosterContact.available = true;
                    break;
                case 3:
                    rosterContact.available = false;
                    App.updateContact(rosterContact, false, true);
                    App.applyPresence(rosterContact, stanza);
                    rosterContact.available = false;
                    break;
                default:
                    break;
            }
            // contactIndex is used here without a null check, so it must be set whenever a roster
            // contact matches.
            contactIndex.sortItems();
            contactIndex.repaint();
        }
    }

    /**
     * Room presence is dispatched on type and status code, and other presence goes to
     * handlePresence. Afterwards our role and affiliation in the pending or selected room are
     * refreshed, unless an early return skipped it.
     */
    public void handleStanza(PresenceStanza stanza, int type) {
        String name = getSenderName(stanza);
        if (App.isRoom(name)) {
            switch (type) {
                // Type 1 carries an error. Each known condition maps to its own text, and any
                // other falls back to text 129.
                case 1: {
                    String condition = null;
                    switch (getErrorCondition(stanza)) {
                        case 2:
                            condition = App.getString((short) 138);
                            break;
                        case 6:
                            condition = App.getString((short) 141);
                            break;
                        case 7: {
                            ChatRoom room = App.getPendingRoom();
                            if (room == null) {
                                boolean passwordRequired = false;
                                String id = stanza.getAttribute("id");
                                // Error condition 7 counts as password-required only for the reply
                                // to the request with this id that carries an x element with a
                                // password child. Otherwise condition stays null and text 129 is
                                // shown.
                                boolean joinRequest = id != null && id.equals("NntrRRm");
                                if (joinRequest && stanza.getType() == 1 && getErrorCondition(stanza) == 7) {
                                    XmlElement x = stanza.getChild("x");
                                    if (x != null && x.getChild("password") != null) {
                                        passwordRequired = true;
                                    }
                                }
                                if (passwordRequired) {
                                    condition = App.getString((short) 161);
                                }
                                break;
                            }
                            // The name match is case-insensitive. A match reports to the current
                            // screen, clears the pending room and returns early, which skips the
                            // role update at the end.
                            if (name.toLowerCase().equals(room.name.toLowerCase())) {
                                // The cast requires currentScreen to be a SessionTask here.
                                startContactTask(3, null,
                                        App.getString((short) 149, room.name),
                                        (SessionTask) currentScreen);
                                App.setPendingRoom((ChatRoom) null);
                                return;
                            }
                            break;
                        }
                        case 8:
                            condition = App.getString((short) 139);
                            break;
                        case 9:
                            condition = App.getString((short) 116);
                            break;
                        // Requires a current room, whose name goes into the message.
                        case 10:
                            condition = App.getString((short) 153,
                                    App.getCurrentRoom().name);
                            break;
                        case 11:
                            condition = App.getString((short) 126);
                            break;
                        default:
                            break;
                    }
                    ValueListener recipient;
                    // Errors go to the session screen when one is showing; otherwise they go to
                    // this controller.
                    if (currentScreen instanceof SessionTask) {
                        recipient = (SessionTask) currentScreen;
                    } else {
                        recipient = instance;
                    }
                    if (condition == null) {
                        startContactTask(40, null,
                                App.getString((short) 129), recipient);
                        break;
                    }
                    startContactTask(40, null,
                            condition, recipient);
                    break;
                }
                default: {
                    int code = getStatusCode(stanza);
                    switch (code) {
                        case -1: {
                            ChatRoom c = App.getPendingRoom();
                            if (c != null
                                    && name.toLowerCase().equals(c.name.toLowerCase())
                                    && currentScreen instanceof SessionTask) {
                                startContactTask(3, null,
                                        App.getString((short) 149, c.name),
                                        (SessionTask) currentScreen);
                                App.setPendingRoom((ChatRoom) null);
                            }
                            handleRoomStanza(stanza, type);
                            break;
                        }
                        // Status 201 is the MUC code for a newly created room. With no pending
                        // room, the room is added and entered at once. With one, its configuration
                        // is handed to the current session screen. The pending room is cleared in
                        // both cases.
                        case 201: {
                            ChatRoom c = App.getPendingRoom();
                            if (c == null) {
                                App.addRoom(name);
                                App.getChatManager().enterRoom(name);
                                showMessageWithFlags(App.getString((short) 153,
                                        App.getCurrentRoom().name), true, false);
                            } else {
                                App.getChatManager().setListener(
                                        (SessionTask) currentScreen);
                                App.getChatManager().configureRoom(
                                        c.name);
                            }
                            App.setPendingRoom((ChatRoom) null);
                            break;
                        }
                        case 301:
                        // 301 and 307 are the MUC ban and kick codes. The presence is always
                        // passed on first. Only when the nick is ours is the room removed from the
                        // index, and only a kick also closes the open room.
                        case 307: {
                            handleRoomStanza(stanza, type);
                            String from = stanza.getFrom();
                            String resource = from.substring(from.indexOf("/") + 1);
                            String jid = resource + "@" + App.getDomain();
                            if (App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
                                contactIndex.remove(contactIndex.find(name));
                                contactIndex.refresh(true);
                                if (code == 307) {
                                    showMessageWithFlags(App.getString((short) 135, name), false, false);
                                    contactIndex.closeRoom();
                                } else if (code == 301) {
                                    showMessageWithFlags(App.getString((short) 118, name), false, false);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        } else if (getStatusCode(stanza) == 201) {
            App.getChatManager().onRoomCreated(name);
        } else {
            handlePresence(stanza);
        }
        ChatRoom room = null;
        // A pending room takes precedence over the selection in the contact index. With neither,
        // no role or affiliation is updated.
        if (App.getPendingRoom() == null) {
            if (contactIndex != null) {
                Object tmp = contactIndex.getSelected();
                if (tmp != null && tmp instanceof ChatRoom) {
                    room = (ChatRoom) tmp;
                }
            }
        } else {
            room = App.getPendingRoom();
        }
        if (room != null) {
            String from = stanza.getFrom();
            String resource = from.substring(from.indexOf("/") + 1);
            String jid = resource + "@" + App.getDomain();
            String role = getItemRole(stanza.getChild("x"));
            String aff = getItemAffiliation(stanza.getChild("x"));

            // only our own presence in this room updates our role
            if (getSenderName(stanza).toLowerCase().equals(room.name.toLowerCase())
                    && role != null && aff != null
                    && App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
                room.role = role;
                room.affiliation = aff;
            }
            // The menu is rebuilt only in mode 1, and only when a room was resolved above.
            if (contactIndex != null && contactIndex.getMode() == 1) {
                contactIndex.updateMenu();
            }
        }
    }

    private void handleRoomStanza(PresenceStanza stanza, int type) {
        String from = stanza.getFrom();
        String resource = from.substring(from.indexOf("/") + 1);
        String jid = resource + "@" + App.getDomain();
        // Presence for another occupant is handled as ordinary presence. Only our own nick reaches
        // the join and leave handling below.
        if (!App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
            handlePresence(stanza);
            return;
        }
        if (type == 2) {
            ChatRoom c = App.getCurrentRoom();
            returnToChat(c);
            App.openRoom(c);
            boolean moderator = isModerator(stanza);
            // Non-moderators see the admin list joined with ", ", e.g. {"a", "b"} gives "a, b". A
            // null or empty list shows text 150 instead.
            if (!moderator) {
                String accounts[] = App.getRoomAdmins();
                if (accounts != null && accounts.length > 0) {
                    String accountString = "";
                    for (int i = 0; i < accounts.length; i++) {
                        accountString += accounts[i];
                        if (i < accounts.length - 1) {
                            accountString += ", ";
                        }
                    }
                    contactIndex.addInfo(c, "ROOMINFO",
                            App.getString((short) 151, accountString));
                } else {
                    contactIndex.addInfo(c, "ROOMINFO",
                            App.getString((short) 150));
                }
            } else {
                contactIndex.addInfo(c, "ROOMINFO",
                        App.getString((short) 131, c.name));
            }
            c.joined = true;
            dismissScreen();
            return;
        }
        // Any other presence of our own marks the room with this local part as not joined. An
        // unknown room name is ignored.
        String roomName = from.substring(0, from.indexOf("@"));
        ChatRoom c = App.getRooms().find(roomName);
        if (c != null) {
            c.joined = false;
        }
        repaintCanvas();
    }

    /**
     * Builds the merge request. New phonebook entries are keyed by their hashCode in "l", and
     * deleted entries by the stored hash in "g". Either list may be null.
     */
    public static Packet buildPhoneBookMergeIq(String from, Command[] phonebook, Vector deletedUsers) {
        Packet iq = new Packet();

        iq.setAttribute("type", "set");
        iq.setAttribute("from", from);
        iq.setAttribute("to", "friends." + App.getDomain());
        iq.setAttribute("id", "ff-001");

        XmlElement syncNode = null;
        XmlElement entry = null;
        XmlElement name = null;

        syncNode = new XmlElement("pb", null, null);
        syncNode.setAttribute("xmlns",
                "nimbuzz:phonebook#merge");
        syncNode.setAttribute("did", App.getDeviceId());
        syncNode.setAttribute("dt", Nimbuzz.getDeviceType()
                + Nimbuzz.getDeviceModel());

        if (phonebook != null) {
            for (int i = 0; i < phonebook.length; i++) {
                // Only entries in state 0 are sent; all others are skipped.
                if (phonebook[i].getState() != 0) {
                    continue;
                }
                entry = new XmlElement("e", null,
                        null);
                entry.setAttribute("l", String.valueOf(phonebook[i]
                        .hashCode()));
                for (int j = 0; j < phonebook[i].getNumbers().length; j++) {
                    String value = phonebook[i].getNumbers()[j];
                    name = new XmlElement("n", null, null);
                    name.setText(value);
                    entry.addChild(name);
                }
                syncNode.addChild(entry);
            }
        }

        if (deletedUsers != null) {
            Enumeration keys = deletedUsers.elements();
            Integer hashcode = null;
            while (keys.hasMoreElements()) {
                // deletedUsers must hold only Integer values; anything else throws
                // ClassCastException.
                hashcode = (Integer) keys.nextElement();
                entry = new XmlElement("e", null,
                        null);
                entry.setAttribute("g", String.valueOf(hashcode.intValue()));
                syncNode.addChild(entry);
            }
        }

        // With nothing to merge, null is returned instead of an empty request, so callers must
        // handle null.
        if (syncNode.getChildren() == null || syncNode.getChildren().size() == 0) {
            return null;
        }

        iq.addChild(syncNode);

        return iq;
    }

    /**
     * Every entry is sent whatever its state, and the request is returned even when empty.
     * phonebook must not be null.
     */
    public static Packet buildPhoneBookSyncIq(String from, Command[] phonebook) {
        Packet iq = new Packet();

        iq.setAttribute("type", "set");
        iq.setAttribute("from", from);
        iq.setAttribute("to", "friends." + App.getDomain());
        iq.setAttribute("id", "ff-001");

        XmlElement syncNode = null;
        XmlElement entry = null;
        XmlElement name = null;

        syncNode = new XmlElement("pb", null, null);
        syncNode.setAttribute("xmlns", "nimbuzz:phonebook");
        syncNode.setAttribute("did", App.getDeviceId());
        syncNode.setAttribute("dt", Nimbuzz.getDeviceType()
                + Nimbuzz.getDeviceModel());
        // An IndexOutOfBoundsException ends the loop without an error. Entries already added are
        // still sent.
        try {
            for (int i = 0; i < phonebook.length; i++) {
                entry = new XmlElement("e", null,
                        null);
                entry.setAttribute("l", String.valueOf(phonebook[i]
                        .hashCode()));
                for (int j = 0; j < phonebook[i].getNumbers().length; j++) {
                    String value = phonebook[i].getNumbers()[j];
                    name = new XmlElement("n", null, null);
                    name.setText(value);
                    entry.addChild(name);
                }
                syncNode.addChild(entry);
            }
        } catch (IndexOutOfBoundsException e) {
        }
        iq.addChild(syncNode);

        return iq;
    }

    /**
     * Paging follows result set management: beginValue is the offset and maxValue the page size.
     * For example, 20 and 10 skip 20 results and return at most 10.
     */
    public static Packet buildRoomSearchIq(String value, int maxValue, int beginValue, boolean excludeProtected) {
        Packet iq = new Packet();

        iq.setAttribute("to", "conference." + App.getDomain());
        iq.setAttribute("id", "NSRooms");
        iq.setAttribute("type", "set");

        XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns", "jabber:iq:search");

        XmlElement set = new XmlElement("set");
        set.setAttribute("xmlns", "http://jabber.org/protocol/rsm");

        XmlElement index = new XmlElement("index");
        String indexValue = String.valueOf(beginValue);
        index.setText(indexValue);
        set.addChild(index);

        XmlElement max = new XmlElement("max");
        String maxV = String.valueOf(maxValue);
        max.setText(maxV);
        set.addChild(max);

        query.addChild(set);

        XmlElement x = new XmlElement("x");
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "get");

        addField(x, "var", "name", value);

        String includeValue;
        // The flag is inverted on the wire, so excludeProtected true sends
        // include_password_protected "false".
        if (excludeProtected) {
            includeValue = "false";
        } else {
            includeValue = "true";
        }

        addField(x, "var", "include_password_protected", includeValue);

        query.addChild(x);

        iq.addChild(query);

        return iq;

    }

    /**
     * message is escaped and sent as the fromName attribute, and type goes into iso_639_3_code.
     * With null or empty numbers, the query has no phoneNumber children.
     */
    public static Packet buildInviteSmsIq(String from, String message, String[] numbers, String type) {
        Packet iq = new Packet();

        iq.setAttribute("id", "NISndSMS");
        iq.setAttribute("type", "set");
        iq.setAttribute("to", "invite." + App.getDomain());
        iq.setAttribute("from", from);

        XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns",
                "http://nimbuzz.com/protocol/inviteafriend");
        query.setAttribute("type", "sms");
        query.setAttribute("iso_639_3_code", type);

        String encodedValue = ContactListPanel.escape(message);
        query.setAttribute("fromName", encodedValue);

        XmlElement phone = null;

        if (numbers != null && numbers.length > 0) {
            for (int i = 0; i < numbers.length; i++) {
                phone = new XmlElement("phoneNumber");
                phone.setText(numbers[i]);
                query.addChild(phone);
            }
        }

        iq.addChild(query);

        return iq;
    }

    /**
     * "to" is type plus the domain, e.g. type "avatar" gives "avatar." followed by the domain. The
     * same thumbnailType value ends the iq id and is also the si id.
     */
    public static Packet buildFileTransferIq(String type, String source, Contact[] contacts, String description, String thumbnailLength, String mimeType, String thumbnailType, boolean presence, long size) {
        Packet p = new Packet();
        p.setAttribute("type", "set");

        p.setAttribute("to", type + "." + App.getDomain());
        if (source != null) {
            p.setAttribute("from", source);
        }
        p.setAttribute("id", "NFTStrmInit_" + thumbnailType);

        XmlElement si = new XmlElement("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        si.setAttribute("id", thumbnailType);
        si.setAttribute("profile",
                "http://jabber.org/protocol/si/profile/file-transfer");
        // Only a description ending in ".amr" gets a mime-type, which is audio/amr.
        if (description != null && description.endsWith(".amr")) {
            si.setAttribute("mime-type", "audio/amr");
        }
        p.addChild(si);

        XmlElement addresses = null;
        XmlElement address = null;

        // avatar uploads carry no recipient list
        if (!type.equals("avatar")) {
            // contacts must be non-null for any type other than "avatar".
            addresses = new XmlElement("addresses", null, null);
            addresses
                    .setAttribute("xmlns",
                            "http://jabber.org/protocol/address");
            si.addChild(addresses);
            for (int i = 0; i < contacts.length; i++) {
                address = new XmlElement("address", null, null);
                address.setAttribute("type", "to");
                address.setAttribute("jid", contacts[i].jid);
                addresses.addChild(address);
            }
        }

        XmlElement file = new XmlElement("file", null, null);
        file.setAttribute("xmlns",
                "http://jabber.org/protocol/si/profile/file-transfer");

        String encoded = ContactListPanel.escape(description);
        file.setAttribute("name", encoded);
        file.setAttribute("size", mimeType);
        si.addChild(file);

        if (thumbnailLength != null) {
            String esc = thumbnailLength;
            esc = ContactListPanel.escape(esc);
            XmlElement desc = new XmlElement("desc", null, null);
            desc.setText(ContactListPanel.escape(esc));
            file.addChild(desc);
        }
        // When presence is true, the file is tagged as a voice message and given a duration
        // derived from size by toSeconds.
        if (presence) {
            XmlElement x = new XmlElement("x", null, null);
            x.setAttribute("xmlns", "jabber:x:data");
            x.setAttribute("type", "result");
            file.addChild(x);
            XmlElement field = new XmlElement("field", null, null);
            field.setAttribute("var", "tags");
            x.addChild(field);
            XmlElement value = new XmlElement("value", null, null);
            value.setText("voicemessage");
            field.addChild(value);
            field = new XmlElement("field", null, null);
            field.setAttribute("var", "duration");
            x.addChild(field);
            value = new XmlElement("value", null, null);
            value.setText(ContactListPanel.toSeconds(size));
            field.addChild(value);
        }

        XmlElement feature = new XmlElement("feature", null, null);
        feature.setAttribute("xmlns",
                "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "form");
        feature.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "stream-method");
        // Only in-band bytestreams are offered. An avatar allows a single choice; other transfers
        // use a multi-select list.
        if (type.equals("avatar")) {
            field.setAttribute("type", "list-single");
        } else {
            field.setAttribute("type", "list-multi");
        }
        x.addChild(field);
        XmlElement option = new XmlElement("option", null, null);
        field.addChild(option);
        XmlElement value = new XmlElement("value", null, null);
        value.setText("http://jabber.org/protocol/ibb");
        option.addChild(value);

        return p;
    }

}
