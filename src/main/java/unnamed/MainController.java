/*
 * Drives a J2ME chat client over an XMPP connection. The instance built by the MIDlet constructor
 * becomes the static controller that the connection manager and the screens call back; instances
 * built with the five-argument constructor only serve as inbox entries. The connection manager
 * passes incoming traffic to onConnected, onStanza and onIq, which run the login steps and then
 * dispatch results, and to handleStanza, which handles room and contact presence. Most replies are
 * matched by the fixed ids that the static builders set. Screens are held in static fields:
 * currentScreen is the task in front, shownScreen is the one painted and given keys, activeDialog
 * is the single dialog, and gameScreen is the start-up screen drawn while no screen is shown.
 */
package unnamed;

import com.analytics.agent.EventTracker;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * One class plays two parts. The instance from the MIDlet constructor is the controller,
 * registered as every listener type implemented here. Entry instances from the five-argument
 * constructor only carry the inbox fields that sortByDistance and collectInboxEntries read:
 * contactType, avatarUrl, accountName, nickname, email, statusText, fontSize and markedRead. Most
 * state is static, so screens and handlers share it without holding a reference.
 */
public class MainController implements InfoListener, Action, ActionListener2, ValueListener, StanzaListener, ConnectionListener, PacketListener, ScreenListener, ActionHandler, TimerListener, ActionListener, CanvasAction, CommandHandler, KeyActionListener, IqCallback, ConnectionCallback, AvatarListener, FileTransferListener, MessageSink {
    protected static Settings preferences;
    private static short selectedIndex = -1;
    private static short retryLimit = 3;
    /**
     * matchesTitle, matchesMessage and matchesState keep the phone-book result of a fresh login
     * that arrives while no chat is open (see onContactsLoaded); matchesPending marks that such a
     * result is waiting.
     */
    private static String matchesTitle;
    private static boolean connecting;
    private static boolean matchesPending;
    private static boolean reconnecting;
    private static boolean signedIn;
    private static boolean exiting;
    private static SessionTask sessionTask;
    private static ResourceLoader soundPlayer;
    private static Storage storage;
    /**
     * The home ChatScreen, set by makeMainScreenCurrent together with chatScreen. The message
     * handlers refresh it whenever it exists, but scroll it only while it is the screen shown.
     */
    private static ChatScreen mainChat;
    /**
     * The screen the controller treats as the task in front. closeActiveScreen returns to it after
     * a dialog, and the start* helpers set it together with shownScreen.
     */
    private static MenuScreen currentScreen;
    private static Hashtable cache;
    private static Display display;
    private static Command[] phonebook;
    private static Scheduler scheduler;
    /**
     * Set by the MIDlet constructor before App.register and App.create receive the controller.
     * Dialogs opened with instance as their listener therefore reach this controller, and
     * getInstance returns it.
     */
    private static MainController instance;
    private static ChatApp midlet;
    private static Registry registry;
    private static App app;
    /**
     * The screen that paint draws and that handleKeyPress and handleKeyRelease feed.
     * setNextTaskAndNotify sets it; startScreenWithFlag clears it so that gameScreen is drawn
     * instead.
     */
    private static MenuScreen shownScreen;
    /**
     * Set by onContactsLoaded: 6 when a fresh login's phone-book sync found no matches, 7 when it
     * found some. It is -1 until then.
     */
    private static short matchesState = -1;
    /**
     * resetPhase puts this back to 3.
     */
    private static short pendingCount = 3;
    private static boolean verboseFlag = true;
    /**
     * Starts at 15, but loadTimeouts replaces it with the HttpTimeoutValue property in
     * milliseconds (100000 by default). getRequestTimeout returns it while the client's connection
     * type is 2.
     */
    private static int httpTimeoutMillis = 15;
    private static int lastKeyCode;
    private static String pendingJid;
    private static boolean paused;
    private static boolean started;

    public static boolean verbose;
    /**
     * Set through setBusy, which also repaints; handleData, both setSuspended forms and
     * onConnectionLost drive it.
     */
    public static boolean busy;
    /**
     * repaintCanvas draws nothing while this is false.
     */
    public static boolean visible = true;
    /**
     * The status code last set by setStatusCode: 1 or 2 from onRosterUpdate(int, int), or any code
     * passed to onStatusCode.
     */
    public static short currentState = -1;
   /** counts - Pending counters shown by showUnreadCounts */
    public static int[] counts = new int[]{0, 0, 0, 0, 0, 0, 0};
    public static StatusBar statusBar;
    public static Emoticons emoticons;
    public static Vector pendingMessages;
    /**
     * Key code of the left soft key, -6 until loadSettings reads LSK. isMappedKey compares key
     * presses against it and against rightKeyCode.
     */
    public static int leftSoftKeyCode = -6;
    public static boolean hasPending;
    /**
     * Key code of the right soft key, -7 until loadSettings reads RSK. resetStatusIds zeroes it
     * when it holds one of the four StatusMenu status values.
     */
    public static int rightKeyCode = -7;
    /**
     * Set by handleLoginResponse when the stored device id differs from this device, just before
     * the start-up screen moves to state 19.
     */
    public static boolean awaitingNick;
    /**
     * On entry instances this is the time text from the constructor, which sortByDistance compares
     * together with email. On the controller it is the MIME type of the audio format chosen in the
     * MIDlet constructor, or null when neither format plays.
     */
    public String statusText = "";
    public static String versionLabel;
    public static int pingInterval = 20000;
    public static boolean debug;
    public static int reconnectDelay = 10000;
    public static boolean roaming;

    /**
     * A screen to return to once an opened contact closes. onContactMessage and restoreSession
     * store the current screen here, setPendingRequest stores a dialog, and handleSoftKey consumes
     * the value and clears it.
     */
    private MenuScreen returnScreen;
    /**
     * Read by getLastPoll and written by setLastPoll.
     */
    private long lastActivity;
    /**
     * Reset by resetState. nextEventCount returns the value and then increments it.
     */
    private int retryCount;
    private int attemptCount;
    /**
     * Whether audio capture is supported. The MIDlet constructor reads it once and canRecordAudio
     * returns it.
     */
    private boolean audioCaptureSupported;
    /**
     * The ConnectTask scheduled by onConfirm 62. onCancel 59 stops it, onCancel 63 and
     * setSuspended(true) cancel it, and cleanUp drops the reference after cancelTasks has
     * cancelled it.
     */
    private ConnectTask dispatcher;
    private Object[] cachedItems;
    /**
     * The polling timer. startPollingTimer creates at most one; stopPolling and stopPollingIfIdle
     * cancel it and set it to null so that it can be created again.
     */
    private Timer timer;
    /**
     * The contact of the chat opened last by openChat(String, int); handleOtherProfile attaches it
     * to a parsed profile.
     */
    private Contact currentContact;
    private ContactIndex contactListScreen;
    /**
     * The room-task contacts stored by startRoomTask and cleared by resetState;
     * getRosterItems(MainController) returns them.
     */
    private Contact[] contactBuffer;
    private FileTransfer transfer;
    private Vector queue;
    private ContactIndex roomView;
    private long startTime;
    private Settings savedPreferences;
    private String lastQuery;
    /**
     * True when the device can play audio/amr. onContactAdded(ValueListener) refuses to send a
     * voice message when it is false.
     */
    private boolean playsAmr;
    private boolean loaded;
    /**
     * Cleared by startRoomTask, set by setSuspended2, and read through isAborted.
     */
    private boolean suspended;
    /**
     * Set by onConfirm 62; cleared by resetLogin and suspendAndNotify.
     */
    private boolean rosterLoaded;
    private boolean refreshing;
    private boolean notified;
    private boolean expanded;
    private boolean locked;

    public int type;
    public String jid;
    public String displayName;
    /**
     * messageText, fileSize and timestamp are filled by onContactAdded and onContactRemoved on the
     * entry each of them stores as an event.
     */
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
     * Returns notAllowedError when refuse is true, otherwise createSafResultWithId. The three
     * builders here give the same result for the same arguments.
     */
    public static Packet buildPlainAccountIq(String ownJid, String c, boolean refuse) {
        // ownJid becomes the from address and c the id. Both branches address saf. plus the server
        // domain: the error branch sends a cancel-type not-allowed error, the other an empty
        // result.
        return !refuse ? createSafResultWithId(ownJid, c)
                : notAllowedError(ownJid, c);
    }

    public static Packet buildSecureAccountIq(String ownJid, String c, boolean refuse) {
        return !refuse ? createSafResultWithId(ownJid, c)
                : notAllowedError(ownJid, c);
    }

    public static Packet buildSwitchedAccountIq(String ownJid, String c, boolean refuse) {
        return refuse ? notAllowedError(ownJid, c)
                : createSafResultWithId(ownJid, c);
    }

    /**
     * Resolves currentContact from App's contacts, or builds a Contact from the JID alone when the
     * JID is unknown; a null JID keeps the previous currentContact. A progress dialog (type 1,
     * string 414, this controller as listener) replaces any active dialog before App prepares and
     * opens the chat.
     */
    public void openChat(String contactJid, int type) {
        if (contactJid != null) {
            currentContact = App.findContact(contactJid);
            if (currentContact == null) {
                currentContact = new Contact(contactJid, null, null, "none", 8, null);
            }
        }
        startContactPairTask(1, null, null, App.getString((short) 414), this);
        App.prepareChat();
        App.getChatManager().openChat(contactJid, type);
    }

    /**
     * props holds 0 the file name, 1 its size (the entry's size, and its timestamp is parsed from
     * it), 2 the value passed to the event, and 3 the JID used when the sender is not a known
     * contact. A missing or non-numeric timestamp becomes 0.
     */
    public void onContactAdded(MessageStanza stanza) {
        // The message must carry a file child, because parseContactStanza returns null without
        // one.
        String[] props = parseContactStanza(stanza, false);
        // A sender unknown to App is represented by a Contact built from the message's from
        // attribute (props[3]).
        Contact contact = App.findContact(stanza.getFrom());
        if (contact == null) {
            contact = new Contact(props[3], null, null, "none", 8, null);
        }
        // An entry of kind 0 holding the contact's JID and display name. Its null ident makes the
        // constructor stamp email and statusText with the current date and time.
        MainController mc = new MainController(0, contact.jid, contact.getDisplayName(), null, false);
        mc.messageText = props[0];
        mc.fileSize = props[1];
        long timestamp = 0;
        // The size string doubles as the timestamp: "2048" gives 2048, while "12kB" fails
        // parseLong and gives 0.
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
        // Stored as event kind 6. updateFlags counts kind 6 into counts[5], which
        // showUnreadCounts(true) then reports.
        App.addEvent(6, mc, props[2]);
        // Plays the message alert and vibration configured in the settings (handleUpdate case 3).
        handleUpdate(3);
        if (mainChat != null) {
            mainChat.refresh();
        }
        // The home list is refreshed whenever it exists, but scrolled to its end only while it is
        // the screen shown.
        if (mainChat != null && shownScreen == mainChat) {
            mainChat.scrollToBottom();
        }
        showUnreadCounts(true);
    }

    /**
     * Handles a file message with a form. The six-slot form adds the form's duration (props[4])
     * and its timestamp (props[5]). The timestamp string becomes the entry's ident, so the
     * constructor derives the date and time text from it, while the timestamp field takes the
     * parsed duration. The entry is stored as event kind 7, which updateFlags counts into
     * counts[6], with an empty extra value.
     */
    public void onContactRemoved(MessageStanza stanza) {
        String[] props = parseContactStanza(stanza, true);
        Contact contact = App.findContact(stanza.getFrom());
        if (contact == null) {
            contact = new Contact(props[3], null, null, "none", 8, null);
        }
        // props[5] decides the date text: 20 to 24 characters are split by splitDateTime, any
        // other length is parsed as milliseconds, and null gives the current time.
        MainController mc = new MainController(0, contact.jid, contact.getDisplayName(), props[5], false);
        mc.messageText = props[0];
        mc.fileSize = props[1];
        long timestamp = 0;
        // Without an x form props[4] stays null and the field becomes 0; a duration of "37" gives
        // 37.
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
        handleUpdate(3);
        if (mainChat != null) {
            mainChat.refresh();
        }
        if (mainChat != null && shownScreen == mainChat) {
            mainChat.scrollToBottom();
        }
        showUnreadCounts(true);
    }

    private void handlePresence(PresenceStanza stanza) {
        int type = stanza.getType();
        String from = stanza.getFrom();
        String contactJid = from.substring(0, from.indexOf("@"));
        // With no '/' in from, indexOf gives -1 and the whole from becomes the resource.
        String resource = from.substring(from.indexOf("/") + 1);
        boolean isRoom = App.isRoom(contactJid);
        if (resource != null) {
            String jid = resource + "@" + App.getDomain();
            if (contactIndex != null) {
                String sender = getSenderName(stanza);
                Object mc = contactIndex.find(sender);
                // This detects our own presence: the sender JID is a prefix of the logged-in
                // user's JID, compared without case.
                if (App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
                    // Only an unavailable presence (type 3) for an Account entry is acted on here;
                    // every other own presence is ignored.
                    if (mc != null && mc instanceof Account && type == 3) {
                        switch (getStatusCode(stanza)) {
                            case 307: {
                                String actorJid;
                                XmlElement x = stanza.getChild("x");
                                // actorJid stays null unless the presence carries x/actor with a
                                // jid attribute.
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
                                    // The entry is removed and the list redrawn before string 650
                                    // names the account.
                                    Panel acc = (Account) mc;
                                    contactIndex.remove(mc);
                                    contactIndex.refresh(true);
                                    showStatus(App.getString((short) 650,
                                            acc.name), false, false);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (mc != null) {
                    // Outside rooms, the entry's Contact is looked up by resource@domain, or built
                    // from that JID. It is marked online for any type except 3 and offline for
                    // type 3.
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
                        // An occupant leaving: status 307 is reported as a kick, 301 as a ban, and
                        // any other code, or none (-1), as a plain leave.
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
                        // isModerator holds only for a moderator role without admin or owner
                        // affiliation, so admins and owners join through onJoined.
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
        // Roster contacts are looked up by the full from address. Types other than 2 and 3 leave
        // the contact unchanged but still resort the list.
        Contact rosterContact = App.findRosterContact(from);
        if (rosterContact != null) {
            switch (type) {
                case 2:
                    rosterContact.available = true;
                    App.updateContact(rosterContact, false, false);
                    App.applyPresence(rosterContact, stanza);
                    // available is written again after applyPresence, so the presence type decides
                    // the final value whatever applyPresence set.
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
            // The list is resorted and repainted after every roster contact's presence, whatever
            // its type.
            contactIndex.sortItems();
            contactIndex.repaint();
        }
    }

    /**
     * Routes every presence. A sender name that App knows as a room goes through the room branch:
     * type 1 is an error presence shown in a dialog, and any other type is dispatched on its MUC
     * status code. Other senders with status 201 go to the chat manager as created rooms, and the
     * rest go to handlePresence. Afterwards, our own presence in the pending room, or else in the
     * room selected in the contact index, updates that room's role and affiliation.
     */
    public void handleStanza(PresenceStanza stanza, int type) {
        String name = getSenderName(stanza);
        if (App.isRoom(name)) {
            switch (type) {
                case 1: {
                    String condition = null;
                    // Numbers from getErrorCondition: 2 service-unavailable, 6
                    // registration-required, 7 not-authorized, 8 conflict, 9 forbidden, 10
                    // item-not-found, 11 not-allowed. Each picks a message; any other number
                    // leaves condition null, and string 129 is shown below.
                    switch (getErrorCondition(stanza)) {
                        case 2:
                            condition = App.getString((short) 138);
                            break;
                        case 6:
                            condition = App.getString((short) 141);
                            break;
                        case 7: {
                            // not-authorized with no room being created. Only the answer to a join
                            // sent with id NntrRRm (buildMucJoin with first false) that carries
                            // x/password is reported as needing a password (string 161); any other
                            // case falls through to the generic message.
                            ChatRoom room = App.getPendingRoom();
                            if (room == null) {
                                boolean passwordRequired = false;
                                String id = stanza.getAttribute("id");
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
                            // With a room being created, not-authorized for that name means the
                            // room already exists. The creation screen, which must be a
                            // SessionTask, is told with string 149, the pending room is dropped,
                            // and the method returns before the role update.
                            if (name.toLowerCase().equals(room.name.toLowerCase())) {
                                startTaskWithParams(3, null,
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
                        case 10:
                            // Uses App's current room name, so a current room must exist when
                            // item-not-found arrives.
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
                    // The error dialog answers to the current screen when that is a SessionTask,
                    // and to the controller otherwise.
                    if (currentScreen instanceof SessionTask) {
                        recipient = (SessionTask) currentScreen;
                    } else {
                        recipient = instance;
                    }
                    if (condition == null) {
                        // Modal dialog type 40, the same type showStatus uses for modal messages.
                        startTaskWithParams(40, null,
                                App.getString((short) 129), recipient);
                        break;
                    }
                    startTaskWithParams(40, null,
                            condition, recipient);
                    break;
                }
                default: {
                    // -1 means getStatusCode found no status code.
                    int code = getStatusCode(stanza);
                    switch (code) {
                        case -1: {
                            ChatRoom c = App.getPendingRoom();
                            // Our own presence (the last of a join) without 201: the room asked for
                            // on the creation screen already exists; told there, and left (unless
                            // we were in it before).
                            if (c != null
                                    && name.toLowerCase().equals(c.name.toLowerCase())
                                    && currentScreen instanceof SessionTask
                                    && stanza.getFrom().endsWith("/" + App.getUser())) {
                                startTaskWithParams(3, null,
                                        App.getString((short) 149, c.name),
                                        (SessionTask) currentScreen);
                                App.setPendingRoom((ChatRoom) null);
                                ChatRoom joined = App.getRooms().find(name);
                                if (joined == null || !joined.joined) {
                                    App.getConnectionManager().sendRoomLeave(c.name);
                                }
                                break;
                            }
                            handleRoomStanza(stanza, type);
                            break;
                        }
                        // 201 marks a newly created room. Without a pending creation, the room is
                        // added, entered, listed and announced with string 153. With a pending
                        // creation, the current screen (cast to SessionTask) becomes the chat
                        // manager's listener and the room configuration starts. In both cases the
                        // pending room is cleared.
                        case 201: {
                            ChatRoom c = App.getPendingRoom();
                            if (c == null) {
                                App.addRoom(name);
                                App.getChatManager().enterRoom(name);
                                addItem(App.getCurrentRoom());
                                showStatus(App.getString((short) 153,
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
                        case 307: {
                            // The occupant change is applied first; the work below is done only
                            // when we ourselves were removed.
                            handleRoomStanza(stanza, type);
                            String from = stanza.getFrom();
                            String resource = from.substring(from.indexOf("/") + 1);
                            String jid = resource + "@" + App.getDomain();
                            // For our own 307 or 301 the room entry leaves the contact index. 307
                            // also shows string 135 and closes the open room; 301 shows string
                            // 118.
                            if (App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
                                contactIndex.remove(contactIndex.find(name));
                                contactIndex.refresh(true);
                                if (code == 307) {
                                    showStatus(App.getString((short) 135, name), false, false);
                                    contactIndex.closeRoom();
                                } else if (code == 301) {
                                    showStatus(App.getString((short) 118, name), false, false);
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
            // Not a known room but status 201: the chat manager is told that the room was created.
            App.getChatManager().onRoomCreated(name);
        } else {
            handlePresence(stanza);
        }
        // The room to update is the one being created if there is one, otherwise the selected
        // contact index entry when it is a ChatRoom.
        ChatRoom room = null;
        if (App.getPendingRoom() == null) {
            if (contactIndex != null) {
                Object selectedEntry = contactIndex.getSelected();
                if (selectedEntry != null && selectedEntry instanceof ChatRoom) {
                    room = (ChatRoom) selectedEntry;
                }
            }
        } else {
            room = App.getPendingRoom();
        }
        if (room != null) {
            String from = stanza.getFrom();
            String resource = from.substring(from.indexOf("/") + 1);
            String jid = resource + "@" + App.getDomain();
            // Role and affiliation are both read from the x/item child.
            String role = getItemRole(stanza.getChild("x"));
            String aff = getItemAffiliation(stanza.getChild("x"));

            // only our own presence in this room updates our role
            if (getSenderName(stanza).toLowerCase().equals(room.name.toLowerCase())
                    && role != null && aff != null
                    && App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
                room.role = role;
                room.affiliation = aff;
            }
            // In mode 1 the contact index has its menu rebuilt after the role check.
            if (contactIndex != null && contactIndex.getMode() == 1) {
                contactIndex.updateMenu();
            }
        }
    }

    /**
     * Handles room presences, both from other occupants and from ourselves. For another occupant,
     * an available presence with admin or owner affiliation adds the nick to the room's admins
     * once, and handlePresence then updates the index. For our own presence, type 2 completes a
     * join unless the room is already joined; any other type marks the room as not joined and
     * refreshes the home screen.
     */
    private void handleRoomStanza(PresenceStanza stanza, int type) {
        String from = stanza.getFrom();
        String resource = from.substring(from.indexOf("/") + 1);
        String jid = resource + "@" + App.getDomain();
        if (!App.getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
            // the room's admins and owners seen so far (App.getRoomAdmins)
            ChatRoom r = App.getRooms().find(getSenderName(stanza));
            String aff = getItemAffiliation(stanza.getChild("x"));
            // r.admins only grows: nicks are never removed here, and the contains test keeps each
            // nick at most once.
            if (r != null && type == 2 && ("admin".equals(aff) || "owner".equals(aff)) && !r.admins.contains(resource)) {
                r.admins.addElement(resource);
            }
            handlePresence(stanza);
            return;
        }
        // Our own available presence completes a join.
        if (type == 2) {
            ChatRoom c = App.getRooms().find(getSenderName(stanza));
            if (c != null && c.joined) {
                return; // in the room already: a change of our role or status, no join
            }
            // The room's chat is opened and selected, App records the room as open, and the room
            // is listed before the info line is added.
            openChat(c);
            App.openRoom(c);
            addItem(c);
            boolean moderator = isModerator(stanza);
            if (!moderator) {
                // A non-moderator is shown who can moderate: App's admin list joined with ", ", so
                // {"ann", "bob"} gives "ann, bob" in string 151. An empty list shows string 150
                // instead.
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
                // A moderator instead sees string 131 with the room name.
                contactIndex.addInfo(c, "ROOMINFO",
                        App.getString((short) 131, c.name));
            }
            // joined is set only after the info lines are added, and closeActiveScreen then drops
            // the joining dialog.
            c.joined = true;
            closeActiveScreen();
            return;
        }
        // Any other type for our own presence: the room is found by the name before '@' and marked
        // as left.
        String roomName = from.substring(0, from.indexOf("@"));
        ChatRoom c = App.getRooms().find(roomName);
        if (c != null) {
            c.joined = false;
        }
        ChatScreen.getInstance().update(); // the home's rooms and their count anew
    }

    /**
     * Builds the incremental phone-book upload. Only entries whose state is 0 are sent, each as an
     * e element whose l attribute is the entry's hashCode, with one n child per number. Every
     * Integer in deletedUsers becomes an e element with g set to that value. With two state-0
     * entries and one deleted hash, the pb element holds three e children. When nothing was added
     * the method returns null rather than an empty pb.
     */
    public static Packet buildPhoneBookMergeIq(String from, Command[] phonebook, Vector deletedUsers) {
        Packet iq = new Packet();

        iq.setAttribute("type", "set");
        iq.setAttribute("from", from);
        iq.setAttribute("to", "friends." + App.getDomain());
        // The id ff-001 is what isFf001Response matches; the full upload uses the same id.
        iq.setAttribute("id", "ff-001");

        XmlElement syncNode = null;
        XmlElement entry = null;
        XmlElement name = null;

        syncNode = new XmlElement("pb", null, null);
        syncNode.setAttribute("xmlns",
                "chatapp:phonebook#merge");
        syncNode.setAttribute("did", App.getDeviceId());
        // dt is the device type and model joined with no separator.
        syncNode.setAttribute("dt", ChatApp.getDeviceType()
                + ChatApp.getDeviceModel());

        if (phonebook != null) {
            for (int i = 0; i < phonebook.length; i++) {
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
                hashcode = (Integer) keys.nextElement();
                entry = new XmlElement("e", null,
                        null);
                entry.setAttribute("g", String.valueOf(hashcode.intValue()));
                syncNode.addChild(entry);
            }
        }

        if (syncNode.getChildren() == null || syncNode.getChildren().size() == 0) {
            return null;
        }

        iq.addChild(syncNode);

        return iq;
    }

    /**
     * Builds the full phone-book upload. Every entry is sent whatever its state, in the same e/l/n
     * layout as the merge but under the plain chatapp:phonebook namespace. phonebook must not be
     * null. An IndexOutOfBoundsException from the entries ends the loop, and the entries added
     * before it are still sent. Unlike the merge, an empty pb is returned rather than null.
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
        syncNode.setAttribute("xmlns", "chatapp:phonebook");
        syncNode.setAttribute("did", App.getDeviceId());
        syncNode.setAttribute("dt", ChatApp.getDeviceType()
                + ChatApp.getDeviceModel());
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
     * Builds a paged room search for the conference service. beginValue and maxValue become the
     * RSM index and max, so 20 and 10 ask for up to ten rooms starting at index 20. The name
     * filter and include_password_protected go in a data form; excludeProtected true sends
     * "false". The id NSRooms makes getRoomIqType return 0, and onIq then parses the answer with
     * parseRoomList.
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
     * Builds an SMS invitation for the invite service. message is escaped into the fromName
     * attribute, type is sent as the ISO 639-3 language code, and each number becomes a
     * phoneNumber child (none for a null or empty array). The id NISndSMS is the one isSendSmsId
     * matches, and onIq reports the outcome.
     */
    public static Packet buildInviteSmsIq(String from, String message, String[] numbers, String type) {
        Packet iq = new Packet();

        iq.setAttribute("id", "NISndSMS");
        iq.setAttribute("type", "set");
        iq.setAttribute("to", "invite." + App.getDomain());
        iq.setAttribute("from", from);

        XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns",
                "http://chatapp.example/protocol/inviteafriend");
        query.setAttribute("type", "sms");
        query.setAttribute("iso_639_3_code", type);

        String encodedValue = ContactListPanel.escapeXml(message);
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
     * Builds a stream-initiation offer for the component named by type (saf or avatar; see
     * buildSafRequest and buildAvatarRequest). By position: description is the file name,
     * thumbnailLength the desc text, mimeType the size attribute, thumbnailType the session id,
     * presence adds the voice-message form, and size is turned into the duration by toSeconds.
     * Only in-band bytestreams are offered as the stream method.
     */
    public static Packet buildFileTransferIq(String type, String source, Contact[] contacts, String description, String thumbnailLength, String mimeType, String thumbnailType, boolean presence, long size) {
        Packet p = new Packet();
        p.setAttribute("type", "set");

        p.setAttribute("to", type + "." + App.getDomain());
        if (source != null) {
            p.setAttribute("from", source);
        }
        // The id ends with the session id after an underscore, which getChildOf recovers and whose
        // prefix isStreamInit recognises; session "s12" gives NFTStrmInit_s12.
        p.setAttribute("id", "NFTStrmInit_" + thumbnailType);

        XmlElement si = new XmlElement("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        si.setAttribute("id", thumbnailType);
        si.setAttribute("profile",
                "http://jabber.org/protocol/si/profile/file-transfer");
        // A file name ending in .amr is announced as audio/amr.
        if (description != null && description.endsWith(".amr")) {
            si.setAttribute("mime-type", "audio/amr");
        }
        p.addChild(si);

        XmlElement addresses = null;
        XmlElement address = null;

        // avatar uploads carry no recipient list
        if (!type.equals("avatar")) {
            // Every type except avatar lists each contact as a to address, so contacts must not be
            // null then.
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

        // The file name is XML-escaped, while the size attribute takes mimeType as it is.
        String encoded = ContactListPanel.escapeXml(description);
        file.setAttribute("name", encoded);
        file.setAttribute("size", mimeType);
        si.addChild(file);

        if (thumbnailLength != null) {
            String esc = thumbnailLength;
            esc = ContactListPanel.escapeXml(esc);
            XmlElement desc = new XmlElement("desc", null, null);
            desc.setText(esc);
            file.addChild(desc);
        }
        // presence adds a result form that tags the file as voicemessage and gives its duration;
        // parseFileList and isVoiceMessage read these same tags.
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
        // Avatar offers allow a single stream method; the others use list-multi.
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


	private static boolean initialized=false;

	public static boolean active2=false;
   /** active - true while the application is in the foreground */
	public static boolean active=false;
	public static String userName;
	public static int timeoutMillis = 10000;
	private int state;
	public int index;
	public String email;



	/**
	 * Builds a profile update. Types 5, 6 and 7 set the ids NPrflS, NPrflSSet and NPrflWS, all of
	 * which isProfileSetIq matches so that onIq closes the saving dialog; any other type sends no
	 * id. Birth fields and gender are skipped when blank, while the other fields are skipped only
	 * when null, so an empty country still goes out as an empty value.
	 */
	public static Packet buildProfileSet(String user, Response values,
			final int type) {
		Packet packet = new Packet();

		switch (type) {
		case 5:
			packet.setAttribute("id", "NPrflS");
			break;
		case 6:
			packet.setAttribute("id", "NPrflSSet");
			break;
		case 7:
			packet.setAttribute("id", "NPrflWS");
			break;
		}

		packet.setAttribute("type", "set");
		packet.setAttribute("to", "uprofile." + App.getDomain());
		packet.setAttribute("from", user);
		XmlElement profile = new XmlElement("profile", null, null);
		profile.setAttribute("xmlns", "http://jabber.org/protocol/profile");
		packet.addChild(profile);
		XmlElement x = new XmlElement("x", null, null);
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "submit");
		profile.addChild(x);

		XmlElement field = new XmlElement("field", null, null);
		field.setAttribute("var", "FORM_TYPE");
		field.setAttribute("type", "hidden");
		x.addChild(field);

		XmlElement value = new XmlElement("value", null, null);
		value.setText("http://jabber.org/protocol/profile");
		field.addChild(value);

		if (!ContactListPanel.isBlankText(values.birthDay))
			addField(x, "var", "birth_dayofmonth",
					values.birthDay);

		if (!ContactListPanel.isBlankText(values.birthMonth))
			addField(x, "var", "birth_month", values.birthMonth);

		if (!ContactListPanel.isBlankText(values.birthYear))
			addField(x, "var", "birth_year", values.birthYear);

		if (!ContactListPanel.isBlankText(values.gender))
			addField(x, "var", "gender", values.gender);

		if (values.country != null)
			addField(x, "var", "country", values.country);

		if (values.region != null)
			addField(x, "var", "region", values.region);

		if (values.locality != null)
			addField(x, "var", "locality", values.locality);

		if (values.nickname != null)
			addField(x, "var", "nickname", values.nickname);

		if (values.status != null)
			addField(x, "var", "status", values.status);

		return packet;
	}

	/*
	 * Entries taken from toIgnore are sent with value 0, entries taken from
	 * toUnignore with value 1.
	 */
	public static Packet buildMucIgnoreList(Vector toIgnore,
			Vector toUnignore, String room) {
		// toIgnore entries are copied first, so ignoreCount marks where the unignore entries
		// start. Each element's toString becomes the ignore attribute. The id NIgRoomU is matched
		// by isIgnoreRoomUserId, after which onIq asks for the ignore list again.
		int ignoreCount;
		if (toIgnore != null)
			ignoreCount = toIgnore.size();
		else
			ignoreCount = 0;

		Vector vector = new Vector();
		if (toIgnore != null) {
			for (int i = 0; i < toIgnore.size(); i++) {
				vector.addElement(toIgnore.elementAt(i));
			}
		}
		if (toUnignore != null) {
			for (int i = 0; i < toUnignore.size(); i++) {
				vector.addElement(toUnignore.elementAt(i));
			}
		}

		Packet packet = new Packet();
		packet.setAttribute("from", App.getJid());
		packet.setAttribute("id", "NIgRoomU");
		packet.setAttribute("to", room + "@conference." + App.getDomain());
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#ignore");
		packet.addChild(query);

		for (int i = 0; i < vector.size(); i++) {
			XmlElement item = new XmlElement("item", null, null);
			query.addChild(item);
			item.setAttribute("ignore", vector.elementAt(i).toString());
			String ignore;
			if (i >= ignoreCount)
				ignore = "1";
			else
				ignore = "0";
			item.setAttribute("value", ignore);
		}
		return packet;
	}

	/**
	 * Builds a phone-number validation for the validate service; type is the IQ type. number goes
	 * in p, escaped, with cc added only when non-empty, and a get also carries an empty c child.
	 * The id NPhNrVal is matched by isPhoneValueResponse, and onIq then reads the code and the
	 * verified state.
	 */
	public static Packet buildValidate(String user, String type, String number,
			String resource, String cc) {
		Packet packet = new Packet();
		packet.setAttribute("from", user);
		packet.setAttribute("to", "validate." + App.getDomain());
		packet.setAttribute("type", type);
		packet.setAttribute("id", "NPhNrVal");
		XmlElement validate = new XmlElement("validate", null, null);
		validate.setAttribute("xmlns",
				"http://chatapp.example/protocol/validate");
		packet.addChild(validate);
		if (number != null) {
			XmlElement parent = new XmlElement("p", null, null);
			parent.setText(ContactListPanel.escapeXml(number));
			if (cc != null && cc.length() > 0)
				parent.setAttribute("cc", cc);
			validate.addChild(parent);
		}

		if (type.equals("get")) {
			XmlElement cTag = new XmlElement("c", null, null);
			validate.addChild(cTag);
		}

		return packet;
	}


	/**
	 * Builds one roster update for several contacts from parallel arrays: names holds the JIDs,
	 * ids the display names and groups the group lists. ids and groups therefore need at least
	 * names.length slots, and groups itself must not be null, although a slot in it may be. Empty
	 * or null display names are left out; names and groups are escaped.
	 */
	public static Packet buildRosterSet(String[] names, String[] ids,
			final String[][] groups) {
		Packet packet = new Packet();
		packet.setAttribute("id", "NRstU");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "jabber:iq:roster");
		packet.addChild(query);
		for (int i = 0; i < names.length; i++) {
			XmlElement item = new XmlElement("item");
			item.setAttribute("jid", names[i]);
			String displayName = ids[i];
			if (displayName != null && displayName.length() > 0) {
				item.setAttribute("name",
						ContactListPanel.escapeXml(displayName));
			}

			if (groups[i] != null) {
				for (int j = 0; j < groups[i].length; j++) {
					XmlElement group = new XmlElement("group");
					group.setText(ContactListPanel.escapeXml(groups[i][j]));
					item.addChild(group);
				}
			}

			query.addChild(item);
		}

		return packet;
	}

	/**
	 * Builds a roster update for a single contact: user is the JID and id the display name, which
	 * is escaped and left out when empty. removeContact passes 4 as the subscription code and
	 * renameContact passes 0.
	 */
	public static Packet buildRosterItemSet(final String user, String id,
			final int subscriptionCode, String[] groups) {
		Packet packet = new Packet();
		packet.setAttribute("id", "NRstU");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "jabber:iq:roster");
		packet.addChild(query);
		XmlElement item = new XmlElement("item");
		item.setAttribute("jid", user);
		String displayName = id;
		if (displayName != null && displayName.length() > 0) {
			item.setAttribute("name", ContactListPanel.escapeXml(displayName));
		}
		// A zero subscriptionCode sends no subscription attribute.
		if (subscriptionCode != 0) {
			item.setAttribute("subscription", Contact.subscriptionName(subscriptionCode));
		}

		if (groups != null) {
			for (int j = 0; j < groups.length; j++) {
				XmlElement group = new XmlElement("group");
				group.setText(ContactListPanel.escapeXml(groups[j]));
				item.addChild(group);
			}
		}

		query.addChild(item);
		return packet;
	}

	/**
	 * Builds the join presence. The address is the escaped nick as node at the conference host,
	 * with room as the resource. first picks id NntrIRoom, otherwise NntrRRm, the id handleStanza
	 * checks to recognise a password refusal. A non-empty password is escaped into x/password.
	 */
	public static PresenceStanza buildMucJoin(String nick, String room, boolean first, String password) {
		PresenceStanza stanza = new PresenceStanza();

		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(nick));
		sb.append("@conference.");
		sb.append(App.getDomain());
		sb.append("/");
		sb.append(room);
		stanza.setAttribute("to", sb.toString());
		if (first)
			stanza.setAttribute("id", "NntrIRoom");
		else
			stanza.setAttribute("id", "NntrRRm");

		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
		if (null != password && password.length() > 0) {
			XmlElement k = new XmlElement("password");
			k.setText(ContactListPanel.escapeXml(password));
			x.addChild(k);
		}
		stanza.addChild(x);
		return stanza;
	}

	/**
	 * Builds the room configuration submit with fixed values: the room name, at most 25 users,
	 * public, persistent, open to non-members, and real JIDs visible to anyone. A non-empty
	 * password also turns on password protection and sets the secret. The id NSRCfgForm makes
	 * getRoomIqType return 2, which onIq passes to the chat manager.
	 */
	public static Packet buildRoomConfigSet(final String room, String password) {
		Packet packet = new Packet();

		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NSRCfgForm");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");

		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "submit");

		addField(x, "var", "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		addField(x, "var", "muc#roomconfig_roomname", room);
		addField(x, "var", "muc#roomconfig_maxusers", "25");
		addField(x, "var", "muc#roomconfig_publicroom", "1");
		addField(x, "var", "muc#roomconfig_persistentroom", "1");
		addField(x, "var", "muc#roomconfig_membersonly", "0");
		addField(x, "var", "muc#roomconfig_whois", "anyone");
		if (password != null && password.length() > 0) {
			addField(x, "var", "muc#roomconfig_passwordprotectedroom", "1");
			addField(x, "var", "muc#roomconfig_roomsecret", password);
		}
		query.addChild(x);
		packet.addChild(query);

		return packet;
	}

	/*
	 * <iq from="[FROM]" to="[TO]" type='set' id='[ID]'> <query xmlns='http://jabber.org/protocol/muc#owner'>
	 * <x xmlns='jabber:x:data' type='cancel'/> </query>
	 */
	public static Packet buildRoomCreateCancel(String room, String user) {
		// The id NCRCreat marks the cancellation; the room name is escaped into the node of the
		// conference address.
		Packet packet = new Packet();
		packet.setAttribute("from", user);
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NCRCreat");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");

		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "cancel");
		query.addChild(x);

		packet.addChild(query);
		return packet;
	}

	public static Packet buildRoomConfigRequest(final String room) {

		// The id NReqRCForm makes getRoomIqType return 1, which onIq hands to the chat manager
		// together with the room name.
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NReqRCForm");
		packet.setAttribute("type", "get");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
		packet.addChild(query);

		return packet;
	}

	public static Packet buildRoomItemsRequest(String room) {
		// Asks for the room's items with id NDRoomU. getRoomIqType returns 3 for the answer, and
		// onIq stores the item resources in roomOccupants.
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NDRoomU");
		packet.setAttribute("type", "get");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
		packet.addChild(query);

		return packet;
	}

	public static Packet buildRoomIgnoreRequest(final String me, String room) {
		// isIgnoredRoomListId matches the answer's id NIgRoomL, and onIq rebuilds ignoreList from
		// it with getIgnoreList.
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		final String roomName = sb.toString();
		packet.setAttribute("id", "NIgRoomL");
		packet.setAttribute("type", "get");
		packet.setAttribute("from", me);
		packet.setAttribute("to", roomName);
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#ignore");
		packet.addChild(query);
		return packet;
	}

	public static Packet buildPushNotificationSet(final String user, boolean active) {
		// Builds the push-notification setting for the proxy service. xml:lang follows
		// ResourceLoader's language when one is set, enable is true or false, a time of 0 is added
		// only when enabling, and the type is always sms. The id NNfbleConf is matched by
		// isNfbleConfig.
		Packet packet = new Packet();
		packet.setAttribute("id", "NNfbleConf");
		packet.setAttribute("type", "set");
		packet.setAttribute("from", user);
		packet.setAttribute("to", "proxy." + App.getDomain());
		String lang = ResourceLoader.getLanguage();
		if (null != lang && !lang.equals("")) {
			packet.setAttribute("xml:lang", lang);
		}

		XmlElement xml = new XmlElement("notifications");
		xml.setAttribute("xmlns", "chatapp:pns");
		if (active)
		{
			xml.setAttribute("enable", "true");
		}
		else
		{
			xml.setAttribute("enable", "false");
		}
		if (active)
		{
			XmlElement time = new XmlElement("time");
			time.setText(String.valueOf(0));
			xml.addChild(time);
		}

		XmlElement notificationType = new XmlElement("type");
		notificationType.setText("sms");
		xml.addChild(notificationType);
		packet.addChild(xml);
		
		return packet;
	}

	public static Packet buildFileForward(
			Contact[] recipients, String fileName) {
		// Forwards a stored file by name to each recipient's escaped JID; recipients must not be
		// null. The id NFTFwd is matched by isForwardFileId.
		Packet packet = new Packet();
		packet.setAttribute("id", "NFTFwd");
		packet.setAttribute("type", "set");
		packet.setAttribute("to", "saf." + App.getDomain());

		final XmlElement forward = new XmlElement("forward", null, null);
		forward.setAttribute("xmlns", "chatapp:filestore");
		fileName = ContactListPanel.escapeXml(fileName);
		forward.setAttribute("name", fileName);
		packet.addChild(forward);

		for (int i = 0; i < recipients.length; i++) {
			final XmlElement recipient = new XmlElement("to", null, null);
			String cleanJid = ContactListPanel.escapeXml(recipients[i].jid);
			recipient.setText(cleanJid);
			forward.addChild(recipient);
		}

		return packet;
	}

	public static MessageStanza buildMucInvite(String[] recipients, String room) {
		// A single message to the room carries one invite element per recipient, in array order.
		MessageStanza invMessage = new MessageStanza();
		String escapedRoom = ContactListPanel.escapeXml(room);
		invMessage.setAttribute("to", escapedRoom + "@" + "conference."
				+ App.getDomain());
		XmlElement xTag = new XmlElement("x", null, null);
		xTag.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
		invMessage.addChild(xTag);

		for (int i = 0; i < recipients.length; i++) {
			XmlElement inv = new XmlElement("invite", null, null);
			inv.setAttribute("to", recipients[i]);
			xTag.addChild(inv);
		}
		return invMessage;
	}

	public static MessageStanza buildRosterXInvite(
			Contact[] recipients,
			Contact invited) {
		// Sends invited a roster-exchange message that proposes adding each recipient under its
		// escaped display name.
		MessageStanza invMessage = new MessageStanza();
		invMessage.setAttribute("to", invited.jid);
		XmlElement xTag = new XmlElement("x", null, null);
		invMessage.addChild(xTag);
		xTag.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");

		for (int i = 0; i < recipients.length; i++) {
			XmlElement inv = new XmlElement("item", null, null);
			xTag.addChild(inv);
			inv.setAttribute("action", "add");
			inv.setAttribute("jid", recipients[i].jid);
			String displayName = ContactListPanel
					.escapeXml(recipients[i].getDisplayName());
			inv.setAttribute("name", displayName);
		}
		return invMessage;
	}

	public static Contact[] parseRosterItems(Packet res) {
		// Reads a roster answer into one Contact per child of the query, with its name, JID,
		// subscription, ask and groups, and 0 as the fourth argument. Every child is read as an
		// item. Returns null when there is no query or the query has no children.
		Contact[] ret = null;
		XmlElement queryElement = res.getQuery();
		if (queryElement != null) {
			Vector vector = queryElement.getChildren();
			if (vector != null) {
				ret = new Contact[vector.size()];
				for (int i = 0; i < ret.length; i++) {
					XmlElement item = (XmlElement) vector.elementAt(i);
					String displayName = item.getAttribute("name");
					String recipient = item.getAttribute("jid");
					String subscription = item
							.getAttribute("subscription");
					String ask = item.getAttribute("ask");

					String[] groups = null;
					Vector vec = item.getChildren("group");
					if (vec != null) {
						groups = new String[vec.size()];
						for (int j = 0; j < groups.length; j++) {
							XmlElement groupElement = (XmlElement) vec
									.elementAt(j);
							groups[j] = groupElement.getText();
						}
					}

					ret[i] = new Contact(recipient,
							displayName, subscription, ask, 0, groups);
				}
			}
		}
		return ret;
	}

	public static Contact[] parseRosterItemsByAction(Vector items, String action) {
		XmlElement item;
		Contact[] ret = null;
		// items must not be null; an empty vector gives null.
		if (items.size() > 0) {
			Vector vec = new Vector();
			for (int i = 0; i < items.size(); i++) {
				item = (XmlElement) items.elementAt(i);
				String currAction = item.getAttribute("action");
				// An item without an action attribute is an add, as roster exchange defines it.
				// Nothing matching gives null, not an empty array.
				if (action.equals(currAction == null ? "add" : currAction)) {
					String[] groups = null;
					String recipient = item.getAttribute("jid");
					String displayName = item.getAttribute("name");
					Vector groupTags = item.getChildren("group");
					if (groupTags != null) {
						groups = new String[groupTags.size()];
						for (int j = 0; j < groups.length; j++) {
							XmlElement contactElement = (XmlElement) groupTags.elementAt(j);
							groups[j] = contactElement.getText();
						}
					}
					// Matched items become Contacts of kind 8 with no subscription and no ask.
					vec.addElement(new Contact(recipient, displayName, null, null, 8, groups));
				}
			}
			if (vec.size() > 0) {
				ret = new Contact[vec.size()];
				vec.copyInto(ret);
			}
		}
		return ret;
	}
	public static Vector parseFileList(Packet res) {
		// Reads a file-store list into ContactView entries holding the name, the size, the trimmed
		// description (null when blank) and the sender (null when blank). A form tagged
		// voicemessage also supplies the duration and the date-and-time text. Returns null when
		// there is no list or no file.
		XmlElement listTag = res.getChild("list");
		if (listTag != null) {
			Vector fileTags = listTag
					.getChildren("file");
			if (fileTags != null && fileTags.size() > 0) {
				Vector vec = new Vector();
				for (int i = 0; i < fileTags.size(); i++) {
					XmlElement file = (XmlElement) fileTags.elementAt(i);
					XmlElement descTag = file.getChild("desc");
					XmlElement senderTag = file
							.getChild("sender");
					XmlElement x = file.getChild("x");
					String desc = null;
					String sender = null;
					if (descTag != null) {
						desc = descTag.getText();
						if (ContactListPanel.isBlankText(desc)) {
							desc = null;
						} else {
							desc = desc.trim();
						}
					}
					if (senderTag != null) {
						sender = senderTag.getText();
						if (ContactListPanel.isBlankText(sender)) {
							sender = null;
						}
					}
					String fileName = file.getAttribute("name");
					String fileSize = file.getAttribute("size");
					ContactView listedFile = new ContactView(fileName, false, null, fileSize, desc);
					Hashtable table = parseFormFields(x);
					if (table != null) {
						String tag = (String) table.get("tags");
						if (tag != null && tag.equals("voicemessage")) {
							try {
								// A missing duration makes parseInt(null) throw
								// NumberFormatException as well, so it too becomes 0.
								listedFile.duration = Integer.parseInt((String) table.get("duration"));
							} catch (NumberFormatException e) {
								listedFile.duration = 0;
							}
							// The first two parts from splitDateTime are joined with a space to
							// form the displayed timestamp.
							String[] stamp = ContactListPanel.splitDateTime((String) table.get("timestamp"));
							String rawTime = stamp[0] + " " + stamp[1];
							listedFile.timestamp = rawTime;
						}
						// tags is stored for any form, voicemessage or not; entries without a form
						// keep the default.
						listedFile.tags = tag;
					}
					if (sender != null) {
						listedFile.sender = sender;
					}
					vec.addElement(listedFile);
				}
				return vec;
			}
		}
		return null;
	}
	public static ContentSet parseNccResult(Packet res) {
		// Reads a content answer into a ContentSet holding the set id and its records. A packet
		// without ncc gives id -1 and a null list; a non-numeric set id leaves id at -1 with an
		// empty list. Each content with a numeric id and a screen attribute becomes a Record with
		// the text of its first text child, or "" without one. Non-numeric content ids are
		// skipped, and records already in the list (by contains) are kept once.
		int id = -1;
		int contentId;
		String screen;
		XmlElement textTag;
		String lastText = "";
		XmlElement set, content;
		Vector texts;
		Vector contentRecords = null;
		XmlElement ncc = res.getChild("ncc");
		if (ncc != null) {
			set = ncc.getChild("set");
			try {
				id = Integer.parseInt(set.getAttribute("id"));
			} catch (NumberFormatException nfe) {
				set = null;
			}
			contentRecords = new Vector();
		} else {
			set = null;
		}
		if (set != null) {
			Vector v = set.getChildren("content");
			if (v != null) {
				for (final Enumeration e = v.elements(); e.hasMoreElements();) {
					content = (XmlElement) e.nextElement();
					String rawId = content.getAttribute("id");
					try {
						contentId = Integer.parseInt(rawId);
						screen = content.getAttribute("screen");
						if (screen != null) {
							lastText = null;
							texts = content.getChildren("text");
							if (texts != null) {
								if (texts.size() > 0) {
									textTag = (XmlElement) texts.elementAt(0);
									if (textTag != null) {
										lastText = textTag.getText();
									}
								}
							}
							if (lastText == null) {
								lastText = "";
							}
							Record contentRecord = new Record(id, contentId, screen, lastText, null);
							if (!contentRecords.contains(contentRecord)) {
								contentRecords.addElement(contentRecord);
							}
						}
					} catch (NumberFormatException nfe) {
					}
				}
			}
		}
		return new ContentSet(id, contentRecords);
	}

	public static Vector parseRoomList(Packet res, int count) {
		// Reads a room search answer: each item of the query's x becomes a RoomInfo filled from
		// its fields by var name. count only presizes the result (onIq passes 0). Fields without a
		// value are skipped and unknown vars are ignored; num_users and num_max_users must be
		// numeric, and only "true" marks a room as protected. No query or no items gives an empty
		// vector.
		XmlElement queryElement;
		XmlElement item;
		RoomInfo c;
		Vector rooms = new Vector(count + 1);
		queryElement = res.getQuery();
		if (queryElement != null) {
			item = queryElement.getChild("x");
			Vector vector = item == null ? null : item
					.getChildren("item");
			if (vector != null && vector.size() > 0) {
				for (int i = 0; i < vector.size(); i++) {
					c = new RoomInfo();
					Vector it = ((XmlElement) vector.elementAt(i)).getChildren();
					if (it != null) {
						for (int j = 0; j < it.size(); j++) {
							XmlElement x = (XmlElement) it.elementAt(j);
							XmlElement value = x.getChild("value");
							if (value != null) {
								String var = x.getAttribute("var");
								String parameter = value.getText();
								if (var.equals("name")) {
									c.name = parameter;
								} else {
									if (var.equals("num_users")) {
										c.setUserCount(Integer.parseInt(parameter));
									} else {
										if (var.equals("num_max_users")) {
											c.setMaxUsers(Integer.parseInt(parameter));
										} else {
											if (var.equals("is_password_protected")) {
												c.passwordProtected = parameter.equals("true");
											}
										}
									}
								}
							}
						}
					}
					rooms.addElement(c);
				}
			}
		}
		return rooms;
	}

	/*
	 * Orders the entries newest first by the date and time parsed from each
	 * entry; entries whose date and time cannot be parsed compare as equal.
	 */
	public static Vector sortByDistance(Vector vec) {
		// An insertion sort. Each entry is compared with the kept entries from the front and
		// inserted before the first one it does not rank below. Stamps are parsed from email and
		// statusText and compared on slot 2 first, then on 1, 0, 3 and 4. An entry that ties, or
		// whose stamp cannot be parsed, ends at the very front because the first comparison
		// already gives 0; an entry that ranks below every kept entry is appended.
		int size = 0;
		if (vec != null) {
			size = vec.size();
		}
		if (vec == null || size <= 0) {
			return null;
		}
		Vector sortedEntries = new Vector(size);
		MainController sel;
		for (Enumeration e = vec.elements(); e.hasMoreElements();) {
			sel = (MainController) e.nextElement();
			if (sortedEntries.size() != 0) {
				int inserted = 0;
				int sortedCount = sortedEntries.size();
				for (int j = 0; j < sortedCount; j++) {
					MainController c = (MainController) sortedEntries.elementAt(j);
					int newStamp[] = ContactListPanel.parseTimestampPair(sel.email, sel.statusText);
					int keptStamp[] = ContactListPanel.parseTimestampPair(c.email, c.statusText);
					int ordering = 0;
					if (newStamp != null && keptStamp != null) {
						if (newStamp[2] < keptStamp[2]) {
							ordering = -1;
						} else {
							if (newStamp[2] > keptStamp[2]) {
								ordering = 1;
							} else {
								if (newStamp[1] < keptStamp[1]) {
									ordering = -1;
								} else {
									if (newStamp[1] > keptStamp[1]) {
										ordering = 1;
									} else {
										if (newStamp[0] < keptStamp[0]) {
											ordering = -1;
										} else {
											if (newStamp[0] > keptStamp[0]) {
												ordering = 1;
											} else {
												if (newStamp[3] < keptStamp[3]) {
													ordering = -1;
												} else {
													if (newStamp[3] > keptStamp[3]) {
														ordering = 1;
													} else {
														if (newStamp[4] < keptStamp[4]) {
															ordering = -1;
														} else {
															if (newStamp[4] > keptStamp[4]) {
																ordering = 1;
															} else {
																ordering = 0;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// ordering >= 0 means the new entry is not older, so equal stamps put the
					// later entry first: with kept [B] and a new A of the same stamp, the result
					// is [A, B].
					if (ordering >= 0) {
						inserted = 1;
						sortedEntries.insertElementAt(sel, j);
						break;
					}
				}
				if (inserted == 0) {
					sortedEntries.addElement(sel);
				}
			} else {
				sortedEntries.addElement(sel);
			}
		}
		return sortedEntries;
	}

    /**
     * Set by markConnected and cleared by onContactsLoaded and onLoadFinished once they have shown
     * a sync result; in those handlers it selects a popup rather than a stored result. isConnected
     * returns it.
     */
    private static boolean chatOpen;
    /**
     * The contact index that the presence handlers update. getContactList creates chatIndex and
     * assigns it here as well, and clearChatState nulls both.
     */
    private static ContactIndex contactIndex;
    /**
     * The canvas every screen is painted on; repaintCanvas and the key handlers use it.
     */
    private static CanvasBase gameCanvas;
    /**
     * The phone-book entries read last: set by onPhoneBookLoaded, returned by getPhoneNumbers and
     * cleared by clearPhonebook.
     */
    private static Command[] entries;
    /**
     * The ResourceLoader used for alert sounds (handleUpdate) and for settings (getSettingsTable).
     */
    private static ResourceLoader account;
    private static ContactView connection;
    /**
     * The App object built by App.create in the MIDlet constructor; handleAvatarStanza drives
     * avatar requests and transfers through it.
     */
    private static App accountInfo;
    /**
     * What the next phone-book result or confirmation is for: 1 from startPollingConnect, 2 from
     * sendConnect, 3 from showMainScreen's entry prompt, and -1 when nothing is pending.
     */
    private static short lastStatus;
    /**
     * Counter behind the rosterHashRequest ids.
     */
    private static int rosterHashSeq;
    private static String matchesMessage;
    /**
     * True when the platform supports UTF-8, as tested in the MIDlet constructor; isReady returns
     * it.
     */
    private static boolean inChat;
    /**
     * Set by startSession for a new login and by setFreshLogin. The sync handlers clear it after
     * reporting the first phone-book result.
     */
    private static boolean freshLogin;
    /**
     * Set by setUpdateAvailable and read by isUpdateAvailable.
     */
    private static boolean backgrounded;
    public static boolean aborted;
    /**
     * The space-separated capability string that buildPresenceStanza sends with available
     * presences. loadDefaultServer resets it; addFeature and removeFeature edit it.
     */
    public static String features;
    public static int requestTimeout = 10000;

    private int attempts;
    /**
     * A status message that showStatus holds back while the shown Screen is not showing.
     * releaseDeferredPopup, run by cleanUp, shows it and clears it.
     */
    private Screen deferredPopup;
    private boolean pending;
    private boolean finished;

    /**
     * On entries, 5 marks an authorisation request (see createContacts) and -1 is the constructor
     * default; on the controller it starts at 0.
     */
    public int fontSize;
    public String nickname;
    public String linkUrl;
    public int contactType;
    /**
     * On entries, the oneShot flag from the constructor. On the controller, whether the avatar
     * service is in use: set by the avatar discovery result and cleared by its error.
     */
    public boolean markedRead;
    public String accountName;
    public boolean autoConnect;
    /**
     * On entries, the contact's JID; on the controller, the microedition.platform property.
     * getPassword returns it.
     */
    public String avatarUrl;
    public String domain;
    /**
     * Set last by the six-argument constructor. handleContactStanza reacts only to an unavailable
     * presence from this JID.
     */
    public String watchedJid;

    /**
     * Marks the given contact, panel or room as changed if it is still in
     * the contact index, and refreshes it in the chat list.
     *
     * @param item the Contact, Panel or ChatRoom whose changes need to be
     *             reflected on the contact list
     */
    private void updateContactState(Object item)
    {
        // Entries are matched by identity, so only the very same object in the contact index is
        // marked updated, and the loop stops at the first hit.
        if (contactIndex != null)
        {
            Vector contacts = contactIndex.getItems();
            if (contacts != null && contacts.size() > 0)
            {
                for (int k = 0; k < contacts.size(); k++)
                {
                    Object importedContact = contacts.elementAt(k);
                    if (importedContact == item)
                    {
                        if (importedContact instanceof ChatRoom)
                        {
                            ((ChatRoom) importedContact).markUpdated(true);
                        }
                        else if (importedContact instanceof Panel)
                        {
                            ((Panel) importedContact).markUpdated(true);
                        }
                        else if (importedContact instanceof Contact)
                        {
                            ((Contact) importedContact).markUpdated(true);
                        }
                        break;
                    }
                }
            }
        }

        // The chat list is refreshed whether or not the item was found in the index: a Contact has
        // its rows set again, and a ChatRoom has its last message line updated.
        if (item instanceof Contact)
        {
            Contact contact = (Contact) item;
            ChatScreen.chatList.setItemsFor(contact);
        }

        if (item instanceof ChatRoom)
        {
            ChatRoom contact = (ChatRoom) item;
            ChatScreen.chatList.updateMessageText(contact, null, null);
        }
    }

    /**
     * Parses the profile form of a packet.
     */
    public static ProfileData parseProfileData(Packet packet)
    {
        // Every field of the profile form's x child that has a value text is stored with setField
        // under its var. A packet without profile, x or fields gives an empty profile, which
        // handleOtherProfile treats as having no profile at all.
        ProfileData profile = new ProfileData();

        String jid = packet.getAttribute("from");

        XmlElement vCardElement = packet.getChild("profile");
        if (vCardElement != null)
        {
            XmlElement x = vCardElement.getChild("x");
            if (x != null)
            {
                Vector children = x.getChildren();
                if (children != null && children.size() > 0)
                {
                    for (int i = 0; i < children.size(); i++)
                    {
                        XmlElement field = (XmlElement) children.elementAt(i);
                        String name = field.getAttribute("var");

                        XmlElement value = field.getChild("value");
                        if (value != null)
                        {
                            String v = value.getText();
                            if (v != null)
                            {
                                profile.setField(name, v);
                            }
                        }
                    }
                }
            }
        }

        // An empty from leaves the profile's jid as ProfileData set it.
        if (jid != null && jid.compareTo("") != 0)
        {
            // Use the sender's JID when one was sent.
            profile.jid = jid;
        }

        return profile;
    }

    /**
     * Parses a geoloc packet and shows the location, or an error message
     * when no position was sent.
     */
    public void handleGeolocResponse(Packet packet)
    {
        // Any start-up screen is dropped first. lat, lon and accuracy are read from geoloc, with
        // accuracy defaulting to "0". When lat or lon is missing, string 225 names the sender
        // instead of a location; otherwise a LoadingScreen built from the three values becomes the
        // current screen.
        closeGameScreen();

        // getSenderName needs an '@' in from; a null from gives an empty nick.
        String nick = getSenderName((XmlElement) packet);
        if (nick == null)
        {
            nick = "";
        }

        String[] geolocStrings = new String [] {"", "", "0"};

        XmlElement geoloc = packet.getChild("geoloc");
        if (geoloc != null)
        {
            String value = "";

            geolocStrings = new String[] {"", "", "0"};

            XmlElement lat = geoloc.getChild("lat");
            if (lat != null)
            {
                value = lat.getText();
                geolocStrings[0] = value;
            }

            XmlElement longitude = geoloc.getChild("lon");
            if (longitude != null)
            {
                value = longitude.getText();
                geolocStrings[1] = value;
            }

            XmlElement elem = geoloc.getChild("accuracy");
            if (elem != null)
            {
                value = elem.getText();
                geolocStrings[2] = value;
            }
        }

        if (geolocStrings[0].equals("") || geolocStrings[1].equals(""))
        {
            String geolocLoadingStrings = App.getText((short) 225, nick);
            showStatus(geolocLoadingStrings, true, false);
            return;
        }

        currentScreen = new LoadingScreen(nick, geolocStrings[0], geolocStrings[1], geolocStrings[2]);
        currentScreen.start();
        dispatchPacket(currentScreen);
    }

    /**
     * Retrieves the file information of the message, if any.
     *
     * @param message       message to read
     * @param checkDuration also read duration and timestamp
     * @return name, size, description and sender (plus duration and
     *         timestamp), or null if the message has no file
     */
    public static String[] parseContactStanza(MessageStanza message, boolean checkDuration)
    {
        // Reads the file child of a message. fileInfo[2] is "" when there is no description. In
        // the six-slot form, slots 4 and 5 stay null when the file has no form or its form has no
        // fields.
        XmlElement fileNode = message.getChild("file");

        if (fileNode != null)
        {
            String jid = message.getAttribute("from");

            String fileName = fileNode.getAttribute("name");
            String fileSize = fileNode.getAttribute("size");
            String fileDescription = null;

            XmlElement descriptionNode = fileNode.getChild("desc");
            if (descriptionNode != null)
            {
                fileDescription = descriptionNode.getText();
            }

            String[] fileInfo;
            if (!checkDuration)
            {
                fileInfo = new String[4];
            }
            else
            {
                fileInfo = new String[6];
            }
            fileInfo[0] = fileName;
            fileInfo[1] = fileSize;
            fileInfo[2] = fileDescription==null?"":fileDescription;
            // Slot 3 is the message's from attribute, which callers use to build a contact for an
            // unknown sender.
            fileInfo[3] = jid;

            if (checkDuration)
            {
                XmlElement fileNodeX = fileNode.getChild("x");
                if (fileNodeX != null)
                {
                    Hashtable parsedHash = parseFormFields(fileNodeX);
                    if (parsedHash != null)
                    {
                        String duration = (String) parsedHash.get("duration");
                        String timeStamp= (String) parsedHash.get("timestamp");
                        fileInfo[4] = duration;
                        fileInfo[5] = timeStamp;
                    }
                }
            }

            return fileInfo;
        }
        else
            return null;
    }

    /**
     * Handles avatar requests and in-band file transfer packets.
     *
     * @param packet Packet
     * @param type   int packet type
     * @return true if the packet was recognised
     */
    public boolean handleAvatarStanza(Packet packet, int type)
    {
        // Determine command
        boolean handled = false;

        // Classifies the packet. The ids NAvatDisc, NAvatReq and NAvatChckU give 0, 1 and 2.
        // Otherwise a packet without si gives 4, 5 or 6 for an open, data or close child, and one
        // with si/file gives 3. Anything else stays -1, and the return value reports whether a
        // command was found.
        int command = -1;
        // The packet must have an id, because equals is called on it.
        String attribute = packet.getAttribute("id");
        if (attribute.equals("NAvatDisc"))
            command = 0;
        else if (attribute.equals("NAvatReq"))
            command = 1;
        else if (attribute.equals("NAvatChckU"))
            command = 2;
        else if (packet.getChild("si") == null)
        {
            if (packet.getChild("open") != null)
                command = 4;
            else if (packet.getChild("data") != null)
                command = 5;
            else if (packet.getChild("close") != null)
                command = 6;
        }
        else if (packet.getChild("si").getChild("file") != null)
        {
            command = 3;
        }
        handled = (command != -1);

        // Types 2 and 3 carry requests and results, type 4 errors; command -1 does nothing in
        // either.
        switch (type)
        {
        case 2:
        case 3:
            switch (command)
            {
                // A discovery result means the avatar service answered, so markedRead turns on and
                // App is told; the method returns at once.
                case 0:
                    markedRead = true;
                    App.onAvatarDiscovery();
                    return handled;

                // A request or update answer names the session, the contact and the image hash,
                // and App starts fetching the image under that session.
                case 1:
                case 2:
                {
                    XmlElement avatarBlock = packet.getChild("avatar");
                    if (avatarBlock != null)
                    {
                        String sessionId = avatarBlock.getAttribute("sid");
                        String jid = avatarBlock.getAttribute("jid");
                        String hash = avatarBlock.getAttribute("md5");
                        MainController.accountInfo.requestAvatar(sessionId, jid, hash);
                    }
                    break;
                }

                // A file offer is accepted before the transfer is registered, with the size read
                // from si/file; a missing or non-numeric size registers 0.
                case 3:
                {
                    String siId = packet.getAttribute("id");
                    String externFrom = packet.getAttribute("from");
                    App.getDataService().sendSiAccept(siId, externFrom);

                    XmlElement siBlock = packet.getChild("si");
                    if (siBlock != null)
                    {
                        String sessionId = siBlock.getAttribute("id");
                        XmlElement fileBlock = siBlock.getChild("file");
                        if (fileBlock != null && sessionId != null)
                        {
                            int fileSize = 0;

                            try
                            {
                                fileSize = Integer.parseInt(fileBlock.getAttribute("size"));
                            }
                            catch (Exception ex)
                            {
                                fileSize = 0;
                            }

                            MainController.accountInfo.startTransfer(sessionId, fileSize);
                        }
                    }

                    break;
                }

                // An open is acknowledged first, then the session is opened with its block size,
                // which is 0 when missing or non-numeric.
                case 4:
                {
                    // Register packet
                    String siId = packet.getAttribute("id");
                    String externFrom = packet.getAttribute("from");
                    App.getDataService().sendResult(siId, externFrom);

                    XmlElement openBlock = packet.getChild("open");
                    if (openBlock != null)
                    {
                        String sessionId = openBlock.getAttribute("sid");
                        int blockSize = 0;

                        try
                        {
                            blockSize = Integer.parseInt(openBlock.getAttribute("block-size"));
                        }
                        catch (Exception ex)
                        {
                            blockSize = 0;
                        }

                        MainController.accountInfo.openTransfer(sessionId, blockSize);
                    }

                    break;
                }

                // Data is appended to its session before the acknowledgement goes out, and a data
                // packet without a data child is not acknowledged at all.
                case 5:
                {
                    XmlElement dataBlock = packet.getChild("data");
                    if (dataBlock != null)
                    {
                        String sessionId = dataBlock.getAttribute("sid");
                        String data = dataBlock.getText();
                        MainController.accountInfo.appendData(sessionId, data);

                        // Register packet
                        String siId = packet.getAttribute("id");
                        String externFrom = packet.getAttribute("from");
                        App.getDataService().sendResult(siId, externFrom);
                    }

                    break;
                }

                // A close is acknowledged first. A known session is then finished. When the
                // finished image belongs to our own JID, the roster manager receives it as our
                // avatar, and every finished image triggers a repaint.
                case 6:
                {
                    // Register packet
                    String siId = packet.getAttribute("id");
                    String externFrom = packet.getAttribute("from");
                    App.getDataService().sendResult(siId, externFrom);

                    XmlElement closeBlock = packet.getChild("close");
                    if (closeBlock != null)
                    {
                        String sessionId = closeBlock.getAttribute("sid");
                        if (MainController.accountInfo.hasTransfer(sessionId))
                        {
                            String jid = MainController.accountInfo.finishTransfer(sessionId);
                            if (jid != null)
                            {
                                if (App.getLocalJid().compareTo(jid) == 0)
                                {
                                    // Update the own account image
                                    App.getRosterManager().updateAvatar(MainController.accountInfo.getAvatar(jid));
                                }

                                repaintCanvas();
                            }
                        }
                    }

                    break;
                }
            }
            break;
        case 4:
        {
            // Discovery errors turn markedRead off; errors for other commands are ignored, apart
            // from the request case below.
            int errorMsg = getErrorCondition((XmlElement) packet);
            switch (command)
            {
                case 0:
                    markedRead = false;
                    break;
                case 1:
                    // A failed avatar request turns the feature off only for error condition 13.
                    // Other errors leave markedRead as it is.
                    if (errorMsg == 13)
                    {
                        markedRead = false;
                    }
                    break;
            }
            break;
        }
        }

        return handled;
    }

    /**
     * Handles the profile of another user.
     */
    protected void handleOtherProfile(Packet packet, int type)
    {
        // Always closes the active dialog first. A result with profile fields opens ChatHistory
        // task 5, or task 6, 7 or 8 for the ids NOthrPrflFS, NOthrPrflFR and NOthrPrflFCR that
        // profileRequest sets for kinds 2, 3 and 4; the profile is linked to currentContact. A
        // result without fields and an item-not-found error both go to handleProfileResponse.
        // Other errors show the server's text, or string 226 when it sends none; other types end
        // after the dialog closes.
        closeActiveScreen();

        int subAction = 0;

        if (type != 4)
        {
            if (type == 3)
            {
                // Method to parse the data.
                ProfileData vCard = parseProfileData(packet);
                if (vCard.isEmpty())
                {
                    handleProfileResponse(packet);
                    return;
                }
                subAction = 5;
                vCard.contact = currentContact;

                if (packet.getId().equals("NOthrPrflFS"))
                {
                    subAction = 6;
                }
                else if (packet.getId().equals("NOthrPrflFR"))
                {
                    subAction = 7;
                }
                else if (packet.getId().equals("NOthrPrflFCR"))
                {
                    subAction = 8;
                }

                startTaskObject(subAction, vCard, 0);
                return;
            }
        }
        else
        {
            int errorCode = getErrorCondition((XmlElement) packet);
            if (errorCode == 10)
            {
                handleProfileResponse(packet);
                return;
            }

            String str = getErrorText (packet);
            if (str == null)
            {
                str = App.getText((short) 226);
            }

            showStatus(str, true, false);
        }
    }

    /**
     * Handles a presence for a chat room.
     */
    public void handleContactStanza(ChatRoom contact, PresenceStanza presence, int status)
    {
        switch (status)
        {
        case 3:
            if (watchedJid != null)
            {
                String jid = watchedJid;
                // Reacts only to a type 3 presence from the stored watchedJid, and only while
                // shownScreen is a Screen.
                boolean isSelfPresence = (presence.getType() == 3) && jid.equals(presence.getFrom());
                if (isSelfPresence)
                {
                    if (shownScreen instanceof Screen)
                    {
                        closeActiveScreen();

                        // Post display of status message.
                        String from = getSenderName(presence);
                        if (from == null)
                        {
                            from = "";
                        }
                        showStatus(App.getText((short) 225, from), true, false);
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Shows a status message in a popup. If the current screen is not
     * active and force is set, the popup is kept pending instead.
     *
     * @param text   new message
     * @param modal  set true to use the modal popup type
     * @param force  set true to keep the message pending while the
     *               current screen is not active
     */
    public void showStatus(String text, boolean modal, boolean force)
    {
        // A shown message opens dialog type 3, or type 40 when modal, with the controller as
        // listener. A deferred message waits in deferredPopup until cleanUp releases it.
        boolean show = true;
        if (shownScreen != null)
        {
            if (shownScreen instanceof Screen)
            {
                // Only a forced message is deferred, and only while shownScreen is a Screen that
                // is not showing. A non-Screen or missing shownScreen always shows the popup at
                // once.
                if ((force) && (((Screen)shownScreen)).isShowing() == false)
                {
                    show = false;
                }
            }
        }

        int warningType = 3;
        if (modal)
        {
            warningType = 40;
        }
        if (show)
        {
            startTaskWithParams(warningType, null, text, instance);
        }
        else if (deferredPopup != null)
        {
            // Only the latest deferred message is kept. A new one replaces any popup already
            // waiting in deferredPopup.
            synchronized (deferredPopup)
            {
                deferredPopup = null;
                deferredPopup = new Screen(warningType, null, text, instance);
            }
        }
        else
        {
            deferredPopup = new Screen(warningType, null, text, instance);
        }
    }

    public void onConfirm(int event)
    {
        switch (event)
        {
        case 7:
            if (lastStatus != -1)
            {
                switch (lastStatus)
                {
                case 3:
                    startContactPairTask
                    (
                            38,
                            null,
                            null,
                            App.getText((short) 292),
                            this
                    );

                    ConnectTask connectTask = new ConnectTask(this);
                    connectTask.start();

                    break;
                }
            }
            break;

        case 9:
            closeActiveScreen();

            exitApp();
            return;

        case 2:
        case 3:
        case 40:
            if (CommandQueue.getInstance().isPendingFor(11) ||
                CommandQueue.getInstance().isPendingFor(9))
            {
                CommandQueue.getInstance().clearState();
            }
            closeActiveScreen();
            return;

        case 54:
        case 53:
            if (linkUrl != null)
            {
                try
                {
                    if (ChatApp.canOpenUrls())
                    {
                        boolean didHandleUri = ChatApp.getInstance().platformRequest(linkUrl);
                        if (didHandleUri == false)
                        {
                            closeActiveScreen();
                        }
                        else
                        {
                            ChatApp.afterPlatformRequest();
                        }
                    }
                    else
                    {
                        instance.startContactPairTask(3, null, null, App.getText((short) 302, linkUrl), this);
                    }
                }
                catch (Exception ce)
                {
                    showStatus(App.getText((short) 223), true, false);
                }
                // Returns only when there is a URL. With linkUrl null the event falls through
                // to the break and nothing happens.
                return;
            }
            break;

        case 14:
        case 17:
        {
            // The link that setUserEmail or setRoomName kept. Stays true when URLs can be opened
            // but there is no link, so the screen closes and afterPlatformRequest runs without a request.
            boolean didHandleUri = true;
            try
            {
                if (ChatApp.canOpenUrls())
                {
                    if (requestTarget != null)
                    {
                        ChatApp.getInstance().platformRequest(requestTarget);
                    }
                }
                else
                {
                    didHandleUri = false;
                    showStatus(App.getText((short) 290, requestTarget), false, false);
                }
            }
            catch (ConnectionNotFoundException cnfe)
            {
                showStatus(App.getText((short) 290, requestTarget), false, false);
                didHandleUri = false;
            }
            if (didHandleUri)
            {
                closeActiveScreen();
                ChatApp.afterPlatformRequest();
            }
            break;
        }

        case 58:
        case 61:
            startKeepAlive();
            break;

        case 62:
            rosterLoaded = true;

            // 63 is the negative action that cancels this dispatcher and starts task 62 again (see
            // onCancel). The connect attempt fires after 5000 ms.
            attempts = 63;
            this.dispatcher = new ConnectTask(this);
            this.dispatcher.schedule(5000);
            break;

        case 81:
            closeActiveScreen();

            if ((currentScreen != null) && (currentScreen instanceof ChatScreen2))
            {
                startNullShort((short)4);
            }
            else
            {
                cleanUp(false);
            }
            break;

        case 43:
        case 46:
            startNullShort((short)2);
            break;

        default:
            break;
        }
    }

    /**
     * No choice list is opened with the controller as its listener, so a choice takes no action.
     */
    public void onChoice(int choice)
    {
    }

    public void onCancel(int actionType)
    {
        closeActiveScreen();
        switch (actionType)
        {
        case 1:
            if (avatarCache != null) {
                avatarCache.stop();
            }
            break;
        case 46:
            restoreChat();
            break;

        case 9:
            ChatApp.exit();
            break;

        case  7:
            if (lastStatus != -1)
            {
                switch (lastStatus)
                {
                    case 3:
                        CommandQueue.getInstance().clearState();

                        closeActiveScreen();

                        lastStatus = -1;
                        break;
                }
            }

            break;

        case 14:
            CommandQueue.getInstance().clearState();
            break;

        case 59:
            if (dispatcher != null && dispatcher.isStopped() == false)
            {
                dispatcher.stop();
            }
            break;

        case 61:
            cleanUp(false);
            break;

        case 63:
            if (dispatcher != null)
            {
                dispatcher.cancel();
            }
            startTask(62, (ValueListener) this);
            break;
        }
    }

    /**
     * Handles the phone book entries that were read for the pending task.
     */
    public void onPhoneBookLoaded(Command[] phoneBook)
    {
        entries = phoneBook;

        switch (lastStatus)
        {
        case 1:
            if (phoneBook != null && phoneBook.length != 0)
            {
                importPhoneList(phoneBook);
                App.prepareSync();
                App.getDataService().sendPhoneBook(App.getSyncAccount(), phoneBook);
                // the phone book being uploaded, until its result (onContactsLoaded) goes home
                startPhoneTask(phoneBook, true);
                break;
            }

            if (!CommandQueue.getInstance().isPendingFor(3))
            {
                CommandQueue.getInstance().enqueue
                (
                    "NONE",
                    -1,
                    5
                );
            }
            else
            {
                onLoadFinished();
            }

            if (CommandQueue.getInstance().isBusy() &&
                !CommandQueue.getInstance().isPendingFor(3))
            {
                return;
            }
            cleanUp(false);
            return;

        case 2:
        {
            importPhoneList(phoneBook);
            Vector newEntries = App.findNewEntries(phoneBook);
            App.getDataService().sendPhoneBook(App.getSyncAccount(), phoneBook, newEntries);
            break;
        }

        case 3:
            importPhoneList(phoneBook);
            if (phoneBook != null)
            {
                Command[] badPhones = App.getUnmatchedEntries();
                if (badPhones != null && badPhones.length != 0)
                {
                    startBwTask((short) 1, badPhones, (short) 9);
                    break;
                }
                startPhoneTask((Command[]) null, true);
                break;
            }
            startPhoneTask(phoneBook, true);
            break;

        default:
            break;
        }

        lastStatus = -1;
    }

    /**
     * Handles the contacts returned for the phone book.
     */
    public void onContactsLoaded(Vector newContactsToRequest, Vector receivedContactsFromServer)
    {
        int size;
        String message;

        if (newContactsToRequest != null)
        {
            App.addContacts(newContactsToRequest);
        }
        if (receivedContactsFromServer != null)
        {
            App.storeMatches(receivedContactsFromServer);
            App.notifyMatches(receivedContactsFromServer);
        }

        closeActiveScreen();

        // With no chat open, the phone-book matches of a fresh login are stored in matchesTitle,
        // matchesMessage and matchesState for later display rather than shown in a popup.
        if (!chatOpen)
        {
            if (freshLogin)
            {
                freshLogin = false;
                matchesPending = true;
                matchesTitle = App.getText((short) 634);

                // matchesState is 6 when the server returned no matches and 7 when it did.
                if (receivedContactsFromServer == null || receivedContactsFromServer.size() == 0)
                {
                    App.getText((short) 635);
                    message = App.getText((short) 662);
                    matchesState = 6;
                    matchesMessage = message;
                }
                else
                {
                    size = App.getMatchedContacts().size();
                    App.getText((short) 636, String.valueOf(size));
                    message = App.getText((short) 663, String.valueOf(size));
                    matchesState = 7;
                    matchesMessage = message;
                }

                if (shownScreen instanceof ChatScreen)
                {
                    showUnreadCounts();
                }

                return;
            }

            releaseMainView();

            CommandQueue.getInstance().clearState();
            return;
        }

        if (freshLogin)
        {
            freshLogin = false;
        }

        chatOpen = false;

        if (receivedContactsFromServer != null && receivedContactsFromServer.size() != 0)
        {
            String payload = App.getText((short) 636, String.valueOf(receivedContactsFromServer.size()));
            showResultPopup((short) 9, App.getText((short) 644), payload);
            return;
        }

        showResultPopup((short) 8, App.getText((short) 644), App.getText((short) 668));
    }

    /**
     * Ends the current synchronisation and shows its result.
     */
    public void onLoadFinished()
    {
        closeActiveScreen();
        App.finishSync();

        if (chatOpen)
        {
            if (freshLogin)
            {
                freshLogin = false;
            }

            chatOpen = false;

            showResultPopup((short) 8, App.getText((short) 644), App.getText((short) 668));
        }
        else if (freshLogin)
        {
            freshLogin = false;

            App.getText((short) 635);
            String details = App.getText((short) 662);
            showResultPopup((short) 6, App.getText((short) 634), details);
        }
        else
        {
            CommandQueue.getInstance().clearState();
        }

        CommandQueue.getInstance().acknowledge(3);
        CommandQueue.getInstance().acknowledge(5);
    }

    /**
     * Constructor for the MIDlet.
     */
    public MainController(ChatApp midlet1)
    {
        attempts = -1;
        int buildCode = ResourceLoader.buildNumber;
        nickname = null;
        statusText = null;
        avatarUrl = null;
        fontSize = 0;
        finished = false;
        markedRead = false;
        instance = this;
        midlet = midlet1;
        display = Display.getDisplay(midlet);
        gameCanvas = new CanvasBase(this);
        App.register(this);
        connection = new ContactView(false);
        account = new ResourceLoader();
        accountInfo = App.create(this);
        avatarUrl = System.getProperty("microedition.platform");

        try
        {
            new String("test".getBytes(), "UTF-8");
            inChat = true;
        }
        catch (UnsupportedEncodingException uee)
        {
            inChat = false;
        }

        autoConnect = ResourceLoader.isAutoConnect();
        audioCaptureSupported = ResourceLoader.canCaptureAudio();
        playsAmr = ResourceLoader.supportsContentType("audio/amr");
        if (!playsAmr)
        {
            if (ResourceLoader.supportsContentType("audio/midi"))
            {
                nickname = "mid";
                statusText = "audio/midi";
            }
            else
            {
                nickname = null;
            }
        }
        else
        {
            nickname = "amr";
            statusText = "audio/amr";
        }

        byte[] array = {0x36, 0x55, 0x62, 0x5A, 0x6A, 0x72, 0x6E, 0x19, 0x25, 0x25, 0x40, 0x56, 0x66, 0x58, 0x54, 0x51,
                        0x67, 0x4D, 0x3E};

        byte[] array2 = {0x15, 0x3A, 0x56, 0x65, 0x5A};

        String expected = decodeObfuscatedBytes(array);

        String keySuffix = decodeObfuscatedBytes(array2);

        String keyPrefix = decodeObfuscatedBytes("559dZl".getBytes());
        String testProp = keyPrefix + keySuffix;
        String middleProp = keyPrefix + "-1";
        String props = ((MIDlet) midlet1).getAppProperty(testProp);

        middleProp = ((MIDlet) midlet1).getAppProperty(middleProp);
        middleProp = middleProp.substring(0, expected.length());

        if (props.startsWith(expected) == false || middleProp.startsWith(expected) == false)
        {
            System.out.println(decodeObfuscatedBytes("8UgYXq".getBytes()));
            ((MIDlet)midlet1).notifyDestroyed();
        }
    }

    /**
     * Constructor for a single entry.
     */
    public MainController(int x, String id, String user, String ident, boolean oneShot)
    {
        accountName = "";
        avatarUrl = "";
        nickname = "";
        email = "";
        statusText = "";
        domain = "";
        linkUrl = "";
        fontSize = -1;
        contactType = x;

        if (id != null)
        {
            avatarUrl = id;
        }
        if (user != null)
        {
            accountName = user;
        }

        if (ident != null && ident.length() > 0)
        {
            this.nickname = ident;

            // Idents of 20 to 24 characters are split by splitDateTime. Any other length is
            // formatted as a date and time.
            if ((ident.length() >= 20) &&
                (ident.length() <= 24))
            {
                String[] dateAndTime = ContactListPanel.splitDateTime(ident);
                email = dateAndTime[0];
                statusText = dateAndTime[1];
            }
            else
            {
                email = ContactListPanel.formatDate(Long.parseLong(ident));
                statusText = ContactListPanel.formatTime(Long.parseLong(ident));
            }
        }
        else
        {
            email = ContactListPanel.formatDate(System.currentTimeMillis());
            statusText = ContactListPanel.formatTime(System.currentTimeMillis());
        }

        markedRead = oneShot;
    }

    /**
     * Returns a presence stanza configured with the given values.
     */
    public static PresenceStanza buildPresenceStanza(int presenceType,
                                                     String toAddress, String priority,
                                                     int serverMask,
                                                     String description, String avatarFile, String avatarGuid)
    {
        PresenceStanza presenceStanza = new PresenceStanza();

        if (presenceType != 0)
        {
            presenceStanza.setType(presenceType);
        }

        if (toAddress != null && toAddress.length() > 0)
        {
            presenceStanza.setTo(toAddress);
        }

        if (priority != null && priority.length() > 0)
        {
            presenceStanza.setPriority(priority);
        }

        // Escape special characters
        if (description != null)
        {
            presenceStanza.setStatus(ContactListPanel.escapeXml(description));
        }

        if (avatarFile != null)
        {
            presenceStanza.setAvatarFile(ContactListPanel.escapeXml(avatarFile));
        }

        if (avatarGuid != null)
        {
            presenceStanza.setAvatarId(avatarGuid);
        }

        presenceStanza.setServerMask(serverMask);

        if (features != null && (features.length() > 0) && (presenceType == 2))
        {
            // Entity capabilities
            presenceStanza.setCapabilities("1.9.0", features);
        }

        return presenceStanza;
    }

    public static Packet buildVersionIq(String version, String id, String brand, String model)
    {
        Packet versionIq = new Packet();
        versionIq.setAttribute("to", "update." + App.getDomain());
        versionIq.setAttribute("type", "get");
        versionIq.setAttribute("id", "NVM");

        XmlElement xmlVM = new XmlElement("vm");
        xmlVM.setAttribute("xmlns", "http://chatapp.example/protocol/versionmanagement");
        xmlVM.setAttribute("type", "short");

        XmlElement clientVersion = new XmlElement("variant");

        XmlElement sub = new XmlElement("branch");
        sub.setText("J2ME");
        clientVersion.addChild(sub);

        sub = new XmlElement("brand");
        sub.setText(brand);
        clientVersion.addChild(sub);

        sub = new XmlElement("model");
        sub.setText(model);
        clientVersion.addChild(sub);

        xmlVM.addChild(clientVersion);

        clientVersion = new XmlElement("version", null, null);

        String[] num = ContactListPanel.split(version, '.');

        sub = new XmlElement("major");
        sub.setText(num[0]);
        clientVersion.addChild(sub);

        sub = new XmlElement("minor");
        sub.setText(num[1]);
        clientVersion.addChild(sub);

        sub = new XmlElement("build");
        sub.setText(num[2]);
        clientVersion.addChild(sub);

        xmlVM.addChild(clientVersion);
        versionIq.addChild(xmlVM);

        return versionIq;
    }

    public static Packet buildDiscoResult(String jid, String id, String version)
    {
        // Create an IQ Result packet
        Packet discoIq = new Packet();
        discoIq.setAttribute("id", id);
        discoIq.setAttribute("type", "result");
        discoIq.setAttribute("to", jid);

        // Create the 'query' element
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");

        XmlElement child = new XmlElement("identity", null, null);
        child.setAttribute("category", "client");
        child.setAttribute("type", "phone");
        queryTag.addChild(child);

        child = new XmlElement("feature", null, null);
        child.setAttribute("var", "http://jabber.org/protocol/disco#info");
        queryTag.addChild(child);

        child = new XmlElement("feature", null, null);
        child.setAttribute("var", "http://jabber.org/protocol/ibb");
        queryTag.addChild(child);
        discoIq.addChild(queryTag);

        XmlElement xForm = new XmlElement("x", null, null);
        xForm.setAttribute("type", "result");
        xForm.setAttribute("xmlns", "jabber:x:data");
        queryTag.addChild(xForm);

        XmlElement xFormFieldType = new XmlElement("field", null, null);
        xFormFieldType.setAttribute("var", "FORM_TYPE");
        xFormFieldType.setAttribute("type", "hidden");
        xForm.addChild(xFormFieldType);

        XmlElement xFormValueType = new XmlElement("value", null, null);
        xFormValueType.setText("http://www.chatapp.example/en/protocol/clientversion");
        xFormFieldType.addChild(xFormValueType);

        String lang = ResourceLoader.getLanguage();
        // Break up client version into individual components.
        String[] parts = ContactListPanel.split(version, '.');

        addField(xForm, "var", "branch", "J2ME");
        addField(xForm, "var", "brand", ChatApp.getBrand());
        addField(xForm, "var", "model", ChatApp.getModel());
        addField(xForm, "var", "major", parts[0]);
        addField(xForm, "var", "minor", parts[1]);
        addField(xForm, "var", "build", parts[2]);
        // The language comes from ResourceLoader, not from the device.
        addField(xForm, "var", "language", lang);

        return discoIq;
    }

/**
 * The builders below each return a new Packet and send nothing. Ids are fixed strings unless the
 * caller supplies one or it is derived from a stream id or counter.
 */
    private static ChatApp TBSMidlet;





    /**
     * The item gets exactly two attributes, taken from itemAttributes[0] and itemAttributes[1] as {name, value} pairs. itemAttributes
     * needs at least two rows of at least two entries each, or indexing throws. Any further rows
     * are ignored.
     */
    private static Packet adminItemWithReason(String s, String s1, String itemAttributes[][], String reasonText) {
        Packet iq = new Packet();
        iq.setAttribute("to", ContactListPanel.escapeXml(s.toLowerCase()) + "@" + "conference." + App.getServerDomain());
        iq.setAttribute("id", s1);
        iq.setAttribute("type", "set");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        iq1.addChild(queryTag);
        XmlElement itemTag = new XmlElement("item", null, null);
        itemTag.setAttribute(itemAttributes[0][0], itemAttributes[0][1]);
        itemTag.setAttribute(itemAttributes[1][0], itemAttributes[1][1]);
        queryTag.addChild(itemTag);
        XmlElement reasonTag = new XmlElement("reason", null, null);
        reasonTag.setText(reasonText);
        itemTag.addChild(reasonTag);
        return iq;
    }

    /**
     * Reads room members filtered by one attribute, filterName with the value filterValue, such as an affiliation.
     * The id is supplied by the caller.
     */
    public static Packet buildAdminListRequest(String s, String s1, String filterName, String filterValue) {
        Packet iq = new Packet();
        iq.setAttribute("to", ContactListPanel.escapeXml(s.toLowerCase()) + "@" + "conference." + App.getServerDomain());
        iq.setAttribute("id", s1);
        iq.setAttribute("type", "get");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        iq1.addChild(queryTag);
        XmlElement itemTag = new XmlElement("item", null, null);
        itemTag.setAttribute(filterName, filterValue);
        queryTag.addChild(itemTag);
        return iq;
    }

    public static Packet roomConfigSubmit(String s) {
        Packet iq = new Packet();
        iq.setAttribute("to", ContactListPanel.escapeXml(s.toLowerCase()) + "@" + "conference." + App.getServerDomain());
        iq.setAttribute("id", "NIRoom");
        iq.setAttribute("type", "set");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        iq1.addChild(queryTag);
        XmlElement xTag = new XmlElement("x", null, null);
        xTag.setAttribute("xmlns", "jabber:x:data");
        xTag.setAttribute("type", "submit");
        queryTag.addChild(xTag);
        return iq;
    }

    /**
     * One query carries two items: admin affiliation by real jid (adminJid) and moderator role by room
     * nick (moderatorNick). The room name is lowercased so its case does not change the address.
     */
    public static Packet grantModerator(String s, String s1, String adminJid, String moderatorNick) {
        Packet iq = new Packet();
        iq.setAttribute("from", s);
        iq.setAttribute("to", ContactListPanel.escapeXml(s1.toLowerCase()) + "@conference." + App.getServerDomain());
        iq.setAttribute("id", "NGMod");
        iq.setAttribute("type", "set");
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        XmlElement adminItemTag = new XmlElement("item", null, null);
        adminItemTag.setAttribute("affiliation", "admin");
        adminItemTag.setAttribute("jid", adminJid);
        queryTag.addChild(adminItemTag);
        XmlElement moderatorItemTag = new XmlElement("item", null, null);
        moderatorItemTag.setAttribute("role", "moderator");
        moderatorItemTag.setAttribute("nick", moderatorNick);
        queryTag.addChild(moderatorItemTag);
        iq.addChild(queryTag);
        return iq;
    }

    public static Packet verifyCode(String s) {
        Packet iq = new Packet();
        iq.setAttribute("from", App.getOwnJid());
        iq.setAttribute("to",
                (new StringBuffer()).append("validate.").append(App
                                                                        .getAccount().getHost())
                        .toString());
        iq.setAttribute("id", "NVSMSPush");
        iq.setAttribute("type", "set");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "chatapp:verify");
        XmlElement codeTag = new XmlElement("code", null, null);
        codeTag.setText(s);
        queryTag.addChild(codeTag);
        iq1.addChild(queryTag);
        return iq1;
    }

    public static Packet requestVerification() {
        Packet iq = new Packet();
        iq.setAttribute("from", App.getOwnJid());
        iq.setAttribute("to",
                (new StringBuffer()).append("validate.").append(App
                                                                        .getAccount().getHost())
                        .toString());
        iq.setAttribute("id", "NVSMSPush");
        iq.setAttribute("type", "set");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "chatapp:verify");
        iq1.addChild(queryTag);
        return iq1;
    }

    public static Packet getRegistrationForm(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", (new StringBuffer()).append(s).append(".").
                append(App.
                                getServerDomain()).toString());
        iq.setAttribute("id", "NTReg");
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(queryTag);
        return iq;
    }

    public static Packet avatarDiscoInfo(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("id", "NAvatDisc");
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(App.
                                                                       getServerDomain()).toString());
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        iq.addChild(queryTag);
        return iq;
    }

    public static Packet avatarSetRequest(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "set");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(App.
                                                                       getServerDomain()).toString());
        iq.setAttribute("id", "NAvatR");
        XmlElement avatarTag = new XmlElement("avatar", null, null);
        avatarTag.setAttribute("xmlns", "chatapp:avatar");
        iq.addChild(avatarTag);
        return iq;
    }

    /**
     * s is the sender, s1 the contact whose avatar is wanted and i the index into App's
     * avatar sizes.
     */
    public static Packet avatarRequest(String s, String s1, int i) {
        String sizeText = String.valueOf(App.getAvatarSize(i));
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(App.
                                                                       getServerDomain()).toString());
        iq.setAttribute("id", "NAvatReq");
        XmlElement avatarTag = new XmlElement("avatar", null, null);
        avatarTag.setAttribute("xmlns", "chatapp:avatar");
        avatarTag.setAttribute("jid", s1);
        avatarTag.setAttribute("height", sizeText);
        avatarTag.setAttribute("width", sizeText);
        iq.addChild(avatarTag);
        return iq;
    }

    /**
     * Parameter order differs from avatarRequest: s is the contact whose avatar is checked, s1 its
     * current hash and senderJid the sender. The size index i is resolved the same way as in
     * avatarRequest.
     */
    public static Packet avatarCheckUpdate(String s, String s1, String senderJid, int i) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", senderJid);
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(App.
                                                                       getServerDomain()).toString());
        iq.setAttribute("id", "NAvatChckU");
        Packet iq1 = iq;
        String sizeText = String.valueOf(App.getAvatarSize(i));
        XmlElement avatarTag = new XmlElement("avatar");
        avatarTag.setAttribute("jid", s);
        avatarTag.setAttribute("md5", s1);
        avatarTag.setAttribute("height", sizeText);
        avatarTag.setAttribute("width", sizeText);
        avatarTag.setAttribute("xmlns", "chatapp:avatar");
        iq1.addChild(avatarTag);
        return iq1;
    }

    public static Packet fileRetrieve(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(App.
                                                                    getServerDomain()).toString());
        iq.setAttribute("id", "NFTGIBBF");
        XmlElement getfileTag = new XmlElement("getfile");
        getfileTag.setAttribute("xmlns", "chatapp:filestore");
        getfileTag.setAttribute("name", ContactListPanel.escapeXml(s));
        iq.addChild(getfileTag);
        return iq;
    }

    public static Packet fileList(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTGFL");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(App.
                                                                    getServerDomain()).toString());
        XmlElement getTag = new XmlElement("get", null, null);
        getTag.setAttribute("xmlns", "chatapp:filestore");
        getTag.setAttribute("name", ContactListPanel.escapeXml(s));
        iq.addChild(getTag);
        return iq;
    }

    public static Packet fileDelete(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NFTDelF");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(App.
                                                                    getServerDomain()).toString());
        XmlElement deleteTag = new XmlElement("delete", null, null);
        deleteTag.setAttribute("xmlns", "chatapp:filestore");
        deleteTag.setAttribute("name", ContactListPanel.escapeXml(s));
        iq.addChild(deleteTag);
        return iq;
    }

    public static Packet countryListRequest(String s) {
        Packet iq = new Packet();
        iq.setAttribute("to",
                (new StringBuffer()).append("iplocation.").append(
                        App.
                                getServerDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLocList");
        XmlElement countrylistTag = new XmlElement("countrylist", null, null);
        countrylistTag.setAttribute("xmlns", "http://chatapp.example/protocol/countrylist");
        countrylistTag.setAttribute("continent", s);
        iq.addChild(countrylistTag);
        return iq;
    }

    public static Packet locationCorrection(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("to",
                (new StringBuffer()).append("iplocation.").append(
                        App.
                                getServerDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLoc");
        Packet iq1 = iq;
        XmlElement correctTag = new XmlElement("correct", null, null);
        correctTag.setAttribute("xmlns", "http://chatapp.example/protocol/correct");
        iq1.addChild(correctTag);
        XmlElement nTag = new XmlElement("n", null, null);
        nTag.setAttribute("cc", s);
        nTag.setText(ContactListPanel.escapeXml(s1));
        correctTag.addChild(nTag);
        return iq1;
    }

    /**
     * s is the component prefix and s1 the sender. blockText is the payload, streamId the stream id and i the
     * sequence number. The id embeds the stream id so each chunk's reply names its stream.
     */
    public static Packet fileChunkData(String s, String s1, String blockText, int i, String streamId) {
        Packet iq = new Packet();
        iq.setAttribute("from", s1);
        iq.setAttribute("id", (new StringBuffer()).append("NFTPcktDat_").
                append(streamId).toString());
        iq.setAttribute("type", "set");
        iq.setAttribute("to",
                (new StringBuffer()).append(s).append(".").append(App.
                                                                          getServerDomain()).toString());
        XmlElement dataTag = new XmlElement("data", null, null);
        dataTag.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        dataTag.setAttribute("sid", (new StringBuffer()).append("").append(streamId).
                toString());
        dataTag.setAttribute("seq", (new StringBuffer()).append("").append(i).
                toString());
        // IBB carries Base64 text. blockText is set unmodified, so it must already be encoded and fit the
        // 4096 block size announced when the stream was opened.
        dataTag.setText(blockText);
        iq.addChild(dataTag);
        return iq;
    }

    public static Packet closeIbbStream(String s, String s1, String streamId) {
        Packet iq = new Packet();
        iq.setAttribute("type", "set");
        iq.setAttribute("to",
                (new StringBuffer()).append(s).append(".").append(App.
                                                                          getServerDomain()).toString());
        iq.setAttribute("from", s1);
        iq.setAttribute("id", (new StringBuffer()).append("NFTCloseIBB_").
                append(streamId).toString());
        XmlElement closeTag = new XmlElement("close", null, null);
        closeTag.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        closeTag.setAttribute("sid", streamId);
        iq.addChild(closeTag);
        return iq;
    }

    public static Packet openIbbStream(String s, String s1, String streamId) {
        Packet iq = new Packet();
        iq.setAttribute("type", "set");
        iq.setAttribute("to",
                (new StringBuffer()).append(s).append(".").append(App.
                                                                          getServerDomain()).toString());
        iq.setAttribute("from", s1);
        iq.setAttribute("id", (new StringBuffer()).append("NFTInitIBB_").
                append(streamId).toString());
        XmlElement openTag = new XmlElement("open", null, null);
        openTag.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        openTag.setAttribute("block-size", "4096");
        openTag.setAttribute("sid", streamId);
        iq.addChild(openTag);
        return iq;
    }

    private static Packet notAllowedError(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("type", "error");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(App.
                                                                    getServerDomain()).toString());
        iq.setAttribute("from", s);
        iq.setAttribute("id", s1);
        Packet iq1 = iq;
        XmlElement errorTag = new XmlElement("error", null, null);
        errorTag.setAttribute("type", "cancel");
        iq1.addChild(errorTag);
        XmlElement notAllowedTag = new XmlElement("not-allowed", null, null);
        notAllowedTag.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        errorTag.addChild(notAllowedTag);
        return iq1;
    }

    /**
     * s1 selects the template type and languageCode a three-letter ISO 639-3 language code.
     */
    public static Packet inviteTemplateQuery(String s, String s1, String languageCode) {
        Packet iq = new Packet();
        iq.setAttribute("id", "NITemplate");
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("invite.").append(App.
                                                                       getServerDomain()).toString());
        iq.setAttribute("from", s);
        XmlElement queryTag = new XmlElement("query");
        queryTag.setAttribute("xmlns",
                "http://chatapp.example/protocol/inviteafriend#message");
        queryTag.setAttribute("type", s1);
        queryTag.setAttribute("iso_639_3_code", languageCode);
        iq.addChild(queryTag);
        return iq;
    }

    /**
     * The request always carries the device id from App along with the fixed id "ff-002".
     */
    public static Packet phonebookRosterRequest(String s) {
        Packet iq = new Packet();
        iq.setAttribute("id", "ff-002");
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("friends.").append(App.
                                                                        getServerDomain()).toString());
        XmlElement phonebookrosterTag = new XmlElement("phonebookroster");
        phonebookrosterTag.setAttribute("xmlns", "http://chatapp.example/protocols/phonebookroster");
        phonebookrosterTag.setAttribute("did", App.getDeviceId());
        iq.addChild(phonebookrosterTag);
        return iq;
    }

    public static Packet notificationRosterRequest(String s) {
        Packet iq = new Packet();
        iq.setAttribute("id", "NNfbleRst");
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("proxy.").append(App.
                                                                      getServerDomain()).toString());
        XmlElement rosterTag = new XmlElement("roster");
        rosterTag.setAttribute("xmlns", "chatapp:notifications");
        iq.addChild(rosterTag);
        return iq;
    }

    /**
     * The id suffix comes from the static rosterHashSeq counter, read before it is incremented.
     * A counter of 0 gives "-1", 999998 gives "-999999", and 999999 wraps back to "-1". The
     * counter is shared by all calls.
     */
    private static Packet rosterHashRequest(String s) {
        Packet iq = new Packet();
        // id is the prefix followed by a rolling counter in 1..999999
        iq.setAttribute("id",
                (new StringBuffer()).append(s).append("-").append(
                        rosterHashSeq++ %
                                999999 +
                                1).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("to", App.getServerDomain());
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://chatapp.example/protocols/rosterhash");
        iq.addChild(queryTag);
        return iq;
    }

    //ncc
    public static Packet nccRequest(String s, int i, int j, int k, int i1) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("ncc.").append(s).toString());
        iq.setAttribute("id", "NCCnt");
        Packet iq1 = iq;
        XmlElement nccTag = new XmlElement("ncc", null, null);
        nccTag.setAttribute("xmlns", "http://chatapp.example/protocol/ncc");
        String s1 = ResourceLoader.getLanguage();
        XmlElement requestTag = new XmlElement("request", null, null);
        requestTag.setAttribute("lastcont", (new StringBuffer()).append("").append(j).
                toString());
        requestTag.setAttribute("lastset", (new StringBuffer()).append("").append(i).
                toString());
        requestTag.setAttribute("sheight", (new StringBuffer()).append("").append(i1).
                toString());
        requestTag.setAttribute("swidth", (new StringBuffer()).append("").append(k).
                toString());
        requestTag.setAttribute("language", s1);
        requestTag.setAttribute("branch", "MIDP");
        requestTag.setAttribute("brand", ChatApp.getBrand());
        requestTag.setAttribute("model", ChatApp.getModel());
        nccTag.addChild(requestTag);
        iq1.addChild(nccTag);
        return iq1;
    }

    public static Packet inviteLanguageRequest(int i) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("invite.").append(App.
                                                                       getServerDomain()).toString());
        switch (i) {
            case 12: {
                iq.setAttribute("id", "NILang");
                break;
            }
            case 14: {
                iq.setAttribute("id", "NILangPL");
                break;
            }
        }
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://chatapp.example/protocol/inviteafriend");
        iq.addChild(queryTag);
        return iq;
    }

    public static Packet fileStoreListRequest(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTStrFL");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(App.
                                                                    getServerDomain()).toString());
        Packet iq1 = iq;
        XmlElement listTag = new XmlElement("list", null, null);
        listTag.setAttribute("xmlns", "chatapp:filestore");
        iq1.addChild(listTag);
        XmlElement typeTag = new XmlElement("type", null, null);
        typeTag.setAttribute("name", s);
        if (!"all".equals(s))
        {
            listTag.addChild(typeTag);
        }
        return iq1;
    }

    public static Packet profileRequest(String s, String s1, boolean flag, int i) {
        Packet iq = new Packet();
        if (flag && i != 4) {
            switch (i) {
                case 5: {
                    iq.setAttribute("id", "NPrflG");
                    break;
                }
                case 6: {
                    iq.setAttribute("id", "NPrflSG");
                    break;
                }
                case 7: {
                    iq.setAttribute("id", "NPrflWG");
                    break;
                }
                case 8: {
                    iq.setAttribute("id", "NPrflLG");
                    break;
                }
                case 9: {
                    iq.setAttribute("id", "NPrflGdn");
                    break;
                }
                default:
                    break;
            }
        }
        else {
            switch (i) {
                case 2: {
                    iq.setAttribute("id", "NOthrPrflFS");
                    break;
                }
                case 3: {
                    iq.setAttribute("id", "NOthrPrflFR");
                    break;
                }
                case 4: {
                    iq.setAttribute("id", "NOthrPrflFCR");
                    break;
                }
                default: {
                    iq.setAttribute("id", "NOthrPrfl");
                    break;
                }
            }
        }
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to", s1);
        XmlElement profileTag = new XmlElement("profile", null, null);
        profileTag.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        iq.addChild(profileTag);
        return iq;
    }

    public static Packet versionResult(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("id", s1);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", s);
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:version");
        XmlElement nameTag = new XmlElement("name", queryTag, null);
        nameTag.setText("Chatapp MIDP");
        XmlElement versionTag = new XmlElement("version", queryTag, null);
        versionTag.setText((new StringBuffer()).append(ChatApp.
                                                           getVersion()).
                append(" ").
                append(ChatApp.
                                getBrand()).
                append("_").
                append(ChatApp.
                                getModel()).
                toString());
        queryTag.addChild(nameTag);
        queryTag.addChild(versionTag);
        iq1.addChild(queryTag);
        return iq1;
    }

    public static Packet streamInitResult(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", s1);
        iq.setAttribute("id", s);
        Packet iq1 = iq;
        XmlElement siTag = new XmlElement("si", null, null);
        siTag.setAttribute("xmlns", "http://jabber.org/protocol/si");
        iq1.addChild(siTag);
        XmlElement featureTag = new XmlElement("feature", null, null);
        featureTag.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        siTag.addChild(featureTag);
        XmlElement xTag = new XmlElement("x", null, null);
        xTag.setAttribute("xmlns", "jabber:x:data");
        xTag.setAttribute("type", "submit");
        featureTag.addChild(xTag);
        XmlElement fieldTag = new XmlElement("field", null, null);
        fieldTag.setAttribute("var", "stream-method");
        xTag.addChild(fieldTag);
        XmlElement valueTag = new XmlElement("value", null, null);
        valueTag.setText("http://jabber.org/protocol/ibb");
        fieldTag.addChild(valueTag);
        return iq1;
    }

    public static Packet registerWithEmail(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NUEmail");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:register");
        iq1.addChild(queryTag);
        XmlElement usernameTag = new XmlElement("username", null, null);
        usernameTag.setText(ContactListPanel.escapeXml(s));
        queryTag.addChild(usernameTag);
        XmlElement emailTag = new XmlElement("email", null, null);
        emailTag.setText(ContactListPanel.escapeXml(s1));
        queryTag.addChild(emailTag);
        return iq1;
    }

    public static Packet registerAccount(String s, String s1, String passwordText) {
        Packet iq = new Packet();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", s);
        iq.setAttribute("id", "NTReg");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:register");
        XmlElement usernameTag = new XmlElement("username", null, null);
        usernameTag.setText(ContactListPanel.escapeXml(s1));
        queryTag.addChild(usernameTag);
        XmlElement passwordTag = new XmlElement("password", null, null);
        passwordTag.setText(ContactListPanel.escapeXml(passwordText));
        queryTag.addChild(passwordTag);
        iq1.addChild(queryTag);
        return iq1;
    }

    public static Packet unregisterAccount(String s) {
        Packet iq = new Packet();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", s);
        iq.setAttribute("id", "NTReg");
        Packet iq1 = iq;
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:register");
        XmlElement removeTag = new XmlElement("remove", null, null);
        queryTag.addChild(removeTag);
        iq1.addChild(queryTag);
        return iq1;
    }

    public static Packet bindResource(String s) {
        Packet iq = new Packet();
        iq.setAttribute("id", "Nbind");
        iq.setAttribute("type", "set");
        XmlElement resourceTag = new XmlElement("resource", null, null);
        resourceTag.setText(s);
        XmlElement bindTag = new XmlElement("bind", null, null);
        bindTag.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        bindTag.addChild(resourceTag);
        iq.addChild(bindTag);
        return iq;
    }

    public static Packet sessionRequest() {
        Packet iq = new Packet();
        iq.setAttribute("to", App.getServerDomain());
        iq.setAttribute("id", "Nsession");
        iq.setAttribute("type", "set");
        XmlElement sessionTag = new XmlElement("session", null, null);
        sessionTag.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
        iq.addChild(sessionTag);
        return iq;
    }

    public static Packet serviceDiscovery() {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", App.getServerDomain());
        iq.setAttribute("id", "NSrvD");
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        iq.addChild(queryTag);
        return iq;
    }

    public static Packet rosterRequest() {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRst");
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(queryTag);
        return iq;
    }

    public static Packet registrationFormRequest() {
        Packet iq = new Packet();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NGetReg");
        XmlElement queryTag = new XmlElement("query", null, null);
        queryTag.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(queryTag);
        return iq;
    }


    public static Packet geolocRequest(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRLoc");
        iq.setAttribute("to", s1);
        iq.setAttribute("from", s);
        XmlElement geolocTag = new XmlElement("geoloc", null, null);
        geolocTag.setAttribute("xmlns", "http://jabber.org/protocol/geoloc");
        iq.addChild(geolocTag);
        return iq;
    }

    public static Packet ownProfileRequest(String s, String s1) {
        Packet iq = new Packet();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to", s1);
        iq.setAttribute("id", "NProfile");
        XmlElement profileTag = new XmlElement("profile");
        profileTag.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        iq.addChild(profileTag);
        return iq;
    }

/**
 * Main application controller.
 * Handles screen management, commands, and state transitions
 */
   boolean dirty;

   /* XML Protocol Helpers */

   /** createResultStanza - Creates an IQ result stanza with the given from address, target and id. */
   public static Packet createResultStanza(String fromJid, String sender, String seqId) {
      Packet iq = new Packet();
      iq.setAttribute("type", "result");
      iq.setAttribute("to", sender);
      iq.setAttribute("from", fromJid);
      iq.setAttribute("id", seqId);
      return iq;
   }

   /** createIdResult - Creates an IQ result stanza for the given id, addressed to the server domain. */
   public static Packet createIdResult(String seqId) {
      Packet iq = new Packet();
      iq.setAttribute("id", seqId);
      iq.setAttribute("type", "result");
      iq.setAttribute("to", App.getServerDomain());
      return iq;
   }

   /** createConferenceUnavailable - Creates a presence stanza to leave a multi-user conference room. Sets type="unavailable" and addresses the room user at conference. domain. */
   public static PresenceStanza createConferenceUnavailable(String roomName, String nickName) {
      PresenceStanza pkt = new PresenceStanza();
      StringBuffer toBuf = new StringBuffer(100);
      toBuf.append(ContactListPanel.escapeXml(roomName));
      toBuf.append("@conference.");
      toBuf.append(App.getServerDomain());
      toBuf.append("/");
      toBuf.append(nickName);
      pkt.setAttribute("to", toBuf.toString());
      pkt.setAttribute("type", "unavailable");
      return (pkt);
   }

   /** createSafResultWithId - Delegates to createResultStanza with "saf.<domain>" as the target address. */
   private static Packet createSafResultWithId(String fromJid, String sender) {
      return (createResultStanza(fromJid, "saf." + App.getServerDomain(), sender));
   }

   /** createSafResult - Delegates to streamInitResult with "saf.<domain>" as the second address. */
   public static Packet createSafResult(String toJid) {
      return (streamInitResult(toJid, "saf." + App.getServerDomain()));
   }

   /** addFeature - Adds a feature string to the space separated features list if not already present. */
   public static void addFeature(String featureName) {
      if (features.indexOf(featureName) == -1) {
         features = features.concat(" " + featureName);
      }
   }

   /** removeFeature - Removes a feature string, with its leading space, from the features list. */
   public static void removeFeature(String featureName) {
      int pos = features.indexOf(featureName);
      if (pos != -1) {
         features = features.substring(0, pos - 1) + features.substring(pos + featureName.length());
      }
   }

   /** showUnreadCounts - Shows an alert listing the pending unread counts */
   public void showUnreadCounts(boolean flag) {
      if (flag == true) {
         updateFlags();
      }
      boolean alert = false;
      StringBuffer buffer = new StringBuffer();
      Popup alertdialog = null;
      buffer.append(App.getString((short) 402));
      if (shownScreen == null || shownScreen.isVisible() == true) {
         if (counts[0] > 0) {
            alert = true;
            buffer.append("\n" + counts[0] + " " + App.getString((short) 403));
         }
         if (counts[5] > 0) {
            buffer.append("\n" + counts[5] + " " + App.getString((short) 401));
            alert = true;
         }
         if (counts[6] > 0) {
            alert = true;
            buffer.append("\n" + counts[6] + " " + App.getString((short) 404));
         }
         if (alert == true && alertdialog == null) {
            alertdialog = Popup.create(1, buffer.toString(), this, shownScreen, null, App.getString((short) 66),
                  App.getString((short) 28), null);
            setPopup(alertdialog);
         }
      }
   }


   public void setActive(boolean flag) {
      if (shownScreen == null || !(shownScreen instanceof SelectScreen)) {
         active = flag;
         // flag is true when application comes in foreground state
         if (flag == true) {
            if (currentScreen instanceof Notifier && avatarCache != null && avatarCache.isPainted() == false) {
               alertShown = true;
               popup = null;
            }

            if (!alertShown && shownScreen != null) {
               setPopup(Popup.create(2, App.getString((short) 400), this,
                     shownScreen, App.getString((short) 570), null, App.getString((short) 28), null));
            }
            alertShown = false;
            this.startPollingTimer(500);
         } else {
            stopPollingIfIdle();
            if (popup != null && popup.isOpen()) {
               resetPopup();
            }
            alertShown = false;
         }
      }
   }


   public void cleanUp(boolean flag) {
      CommandQueue.getInstance().completeIfReady();

      if (avatarCache != null) {
         avatarCache.setEnabled(false);
      }
      App.clearSession();

      cancelTasks();
      showUnreadCounts();
      selectScreen = null;
      if (avatarsLoaded == false) {
         showMainCanvas();
         if (flag) {
            mainChat.clear();
         }
         setNextTaskAndNotify(mainChat);
         currentScreen = mainChat;
         mainChat.refresh();
         releaseDeferredPopup();
         contactListScreen = null;
         dispatcher = null;
      } else {
         avatarsLoaded = false;
         restoreChat();
      }
   }

   public void setSuspended(boolean flag) {
      if (flag == true) {
         hasPending = true;

         if (dispatcher != null) {
            dispatcher.cancel();
         }
         if (account != null && account.isPlaying()) {
            account.stop();
         }
         if (avatarCache != null && avatarCache.isRunning()) {
            avatarCache.stop();
         }
         if (avatarCache != null && avatarCache.isShowing()) {
            avatarCache.setEnabled(false);
         }
         vibrateDevice(0);
      } else if (avatarCache != null && avatarCache.isShowing()) {
         avatarCache.setEnabled(false);
         cleanUp(false);
      }
      dirty = flag;
   }


   public void handleSoftKey(int evt, int param) {
      if (evt == 1) {
         App.updateSelection();
         Contact activeContact = App.getSelectedContact();
         if (activeContact != null) {
            startTaskFlag(1, activeContact, false);
            return;
         }
         // Return to the screen that was saved before
         if (returnScreen != null) {
            if (returnScreen instanceof ChatScreen) {
               mainChat.update();
            }
            if ((returnScreen instanceof ChoiceListScreen &&
                 ((ChoiceListScreen) returnScreen).getMode() == 2) ||
                (returnScreen instanceof ActionScreen &&
                 ((ActionScreen) returnScreen).getMode() == 1)) {
               openChat(contactIndex.getCurrent());
            } else {
               currentScreen = returnScreen;
               setNextTaskAndNotify(returnScreen);
            }
            returnScreen = null;
            return;
         }
         cleanUp(false);
         mainChat.update();
      }
   }

   /** onContactMessage - Opens the chat with the given contact unless a chat screen is already shown. */
   public void onContactMessage(Contact contact) {
      if (mainChat != null) {
         mainChat.update();
      }
      if (contact != null) {
         handleUpdate(3);
         boolean notify = true;
         if (shownScreen != null && shownScreen instanceof SavedScreen &&
             ((SavedScreen) shownScreen).getType() == 1) {
            notify = false;
         }
         if (notify) {
            if (avatarCache != null && avatarCache == shownScreen) {
               avatarCache.close();
            }
            returnScreen = currentScreen;
            startTaskFlag(1, contact, false);
         }
      }
   }

   /** closeActiveScreen - Closes the overlay screen and returns to the current screen. */
   public void closeActiveScreen() {
      if (activeDialog != null) {
         activeDialog.close();
      }
      if (currentScreen != null) {
         setNextTaskAndNotify(currentScreen);
      } else {
         startNullIntTask(2);
      }
      activeDialog = null;
      if (shownScreen != null) {
         if (shownScreen instanceof ContactIndex && contactIndex.getItems().size() <= 0) {
            setNextTaskAndNotify(mainChat);
         }
         shownScreen.setFocus(-1);
         if (shownScreen == mainChat) {
            mainChat.update();
         }
      }
      repaintCanvas();
   }

   /** handleLoginResponse - Restores the stored account and starts the session, or asks for the state 19 screen when the device differs. */
   public void handleLoginResponse() {
      if (dirty == false) {
         loadDefaultServer();
         byte[] pwd = ResourceLoader.loadPassword();
         String userName = ResourceLoader.loadName();
         if (userName == null || pwd == null) {
            startShort((short) 16);
            return;
         }
         if (App.getDeviceId().equals(ChatApp.getDeviceId()) == true) {
            App.setPassword(pwd);
            String textDirection = ResourceLoader.loadDirection();
            if (textDirection.equals("") || textDirection.equals("LTR")) {
               MenuScreen.direction = 0;
            } else {
               MenuScreen.direction = 1;
            }
            ResourceLoader.save(userName, textDirection);
            startSession();
         } else {
            // Stored device id differs from this device.
            awaitingNick = true;
            MainController.userName = userName;
            gameScreen.setState((short) 19);
            repaintCanvas();
         }
      } else {
         dirty = false; //false for remaining states
      }
   }

   private static boolean loggedIn;
   private static SavedScreen chatHistory;
   private static ChoiceListScreen cacheHolder;
   private static int counter;
   public static boolean autoAway;
   public static boolean soundEnabled;
   public static short currentStatus;
   public static Notifier avatarCache;
   public static Vector pendingRequests;
   public static int screenWidth;
   public static int screenHeight;
   public static boolean touchEnabled;
   public static int retryDelay;
   private int queueSize;
   private Vector contactVector;
   private boolean avatarsLoaded;
   private boolean alertShown;
   public int sessionState;
   public String resource;
   public int portNumber;
   public boolean secure;
   public boolean rememberPassword;
   public String host;
   public String proxy;
   public String nickName;

   public void startSession() {
      Presence presence = App.loadPresence();
      if (presence != null) {
         App.savePresence(presence);
         if (presence.online == true) {
            freshLogin = !App.getSettings().restored;
            startShort((short) 3);
            onLoadComplete(this, true);
         } else {
            freshLogin = false;
            startNullIntTask(8);
            makeMainScreenCurrent();
         }
      } else {
         freshLogin = true;
         startShort((short) 1);
         stopMedia();
         makeMainScreenCurrent();
      }
      App.sessionStarted = true;
   }

   private void resumeSession(int c) {
      App.getSettings().resumed = true;
      App.restoreSession();
      Presence presence = App.reloadPresence();
      if (presence != null && presence.online) {
         onLoadComplete(this, true);
         return;
      }
      startNullIntTask(8);
      makeMainScreenCurrent();
   }

   public void handleUpdate(int c) {
      int m;
      int n;
      switch (c) {
      case 1:
         if (alertManager == null ||
             ((Displayable) alertManager).isShown() == false) {
            makeMainScreenCurrent();
         }
         break;
      case 2:
         n = App.getSettings().chatAlertCount;
         m = App.getSettings().chatVibration;
         if ( n > 0 && shownScreen instanceof MenuScreen && shownScreen.isVisible() == true ) {
            if (account.getCategory() == null || account.getCategory().compareTo("chat") != 0 || ChatApp.isInBackground()) {
               account.setCategory("chat");
            }
            account.setCount(n);
            account.start();
         }
         if (m > 0) {
            vibrateDevice(m);
         }
         break;
      case 3:
         n = App.getSettings().messageAlertCount;
         m = App.getSettings().messageVibration;
         if ( n > 0 && shownScreen instanceof MenuScreen && shownScreen.isVisible() == true ) {
            account.alert("message", n);
         }
         if (m > 0) {
            vibrateDevice(m);
         }
         break;
      }
   }

   public void processState() {
      // Display appropriate screen
      short state = -1;
      if (gameScreen != null) {
         state = gameScreen.getState();
      }
      boolean createThread = true;
      // state used to move to new screen
      switch (state) {
      case 1:
         startScreenWithFlag((short) 2, false);
         createThread = false;
         break;
      case 3:
         startScreenWithFlag((short) 7, false);
         createThread = false;
         break;
      case 16:
         if (!App.isConnected() && !App.sessionStarted) {
            startScreenWithFlag((short) 17, false);
            createThread = false;
            break;
         } else if (App.sessionStarted) {
            createThread = true;
         }
         break;
      case 19:
         if (!App.isConnected() && !App.sessionStarted) {
            startScreenWithFlag((short) 21, false);
            createThread = false;
         } else if (App.sessionStarted) {
            createThread = true;
         }
         break;
      case 18:
      case 21:
         createThread = false;
         break;
      }
      if (createThread == true) {
         startScreenWithFlag((short) 9, false);
      }
   }

   public void autoLogin() {
      String server = ResourceLoader.loadName();
      String[] serverList = App.getServerList();
      //if serverList is not null and it has atleast one resource available
      if (serverList != null && serverList.length > 0) {
         server = serverList[0];
         if (!"LTR".equals("") && !"LTR".equals("LTR")) {
            MenuScreen.direction = 1;
         } else {
            MenuScreen.direction = 0;
         }
         ResourceLoader.save(server, "LTR");
      }
      App.setServer(server);
      if (!App.sessionStarted) {
         startSession();
      } else {
         throw new RuntimeException();
      }
   }

   public void resetState() {

      if (menuScreen != null) {
         menuScreen.reset();
      }
      if (contactVector != null) {
         synchronized (contactVector) {
            if (contactVector != null) {
               contactVector.removeAllElements();
               contactVector = null;
            }
         }
      }
      retryCount = 0;
      accountName = "0";
      contactBuffer = null;
   }

   /** releaseDeferredPopup - Detaches the deferred status popup, shows it and clears the reference. */
   private void releaseDeferredPopup() {
      if (deferredPopup != null) {
         synchronized (deferredPopup) {
            deferredPopup.detach();
            setNextTaskAndNotify(deferredPopup);
            deferredPopup = null;
         }
      }
   }

   public void wakeQueue() {
      Vector queue = contactVector;
      if (queue != null) {
         synchronized (queue) {
            queue.notify();
         }
      }
   }

   public boolean queueMessage(String message) {
      Vector queue = contactVector;
      if (queue != null) {
         synchronized (queue) {
            if (contactVector == null || queue.size() >= counter) {
               return false;
            } else {
               queue.addElement(message);
               return true;
            }
         }
      }
      return true;
   }

   /** getErrorCondition - Maps the first child of the error element to a condition number (2..16), or 1 if none matches. */
   public static int getErrorCondition(XmlElement el) {
      XmlElement error = el.getChild("error");
      if (error != null) {
         Vector conds = error.getChildren();
         if (conds != null && conds.size() > 0) {
            final XmlElement conditionTag = ((XmlElement) conds.elementAt(0));
            final String errCode = conditionTag.getName();
            if (errCode.equals("service-unavailable")) {
               return 2;
            } else if (errCode.equals("recipient-unavailable")) {
               return 3;
            } else if (errCode.equals("resource-constraint")) {
               return 4;
            } else if (errCode.equals("not-acceptable")) {
               return 5;
            } else if (errCode.equals("registration-required")) {
               return 6;
            } else if (errCode.equals("not-authorized")) {
               return 7;
            } else if (errCode.equals("conflict")) {
               return 8;
            } else if (errCode.equals("forbidden")) {
               return 9;
            } else if (errCode.equals("item-not-found")) {
               return 10;
            } else if (errCode.equals("not-allowed")) {
               return 11;
            } else if (errCode.equals("jid-malformed")) {
               return 12;
            } else if (errCode.equals("remote-server-not-found")) {
               return 13;
            } else if (errCode.equals("unexpected-request")) {
               return 14;
            } else if (errCode.equals("remote-server-timeout")) {
               return 15;
            } else if (errCode.equals("internal-server-error")) {
               return 16;
            }
         }
      }
      return 1;
   }

   /** getErrorType - Maps the error type attribute: cancel=1, continue=2, modify=3, auth=4, wait=5, else -1. */
   public static int getErrorType(XmlElement el) {
      XmlElement error = el.getChild("error");
      if (error != null) {
         String errType = error.getAttribute("type");
         if (errType != null) {
            if (errType.equals("cancel")) {
               return 1;
            } else if (errType.equals("continue")) {
               return 2;
            } else if (errType.equals("modify")) {
               return 3;
            } else if (errType.equals("auth")) {
               return 4;
            } else if (errType.equals("wait")) {
               return 5;
            }
         }
      }
      return -1;
   }

   /** getErrorCodeValue - Extracts the numeric error code attribute from an error element, or -1 if not present. */
   public static int getErrorCodeValue(XmlElement el) {
      XmlElement error = el.getChild("error");
      if (error != null) {
         String codeValue = error.getAttribute("code");
         if (codeValue != null) {
            return Integer.parseInt(codeValue);
         }
      }
      return -1;
   }

   /** getStatusCode - Extracts the status code from a presence stanza's x element. Returns -1 if not found. */
   public static int getStatusCode(PresenceStanza pkt) {
      XmlElement xTag = pkt.getChild("x");
      if (xTag != null) {
         XmlElement status = xTag.getChild("status");
         if (status != null) {
            String statNum = status.getAttribute("code");
            if (statNum != null) {
               return Integer.parseInt(statNum);
            }
         }
      }
      return -1;
   }

   /** getFileSize - Extracts the file size attribute from a packet's si/file element. Returns as long, or 0 if not present. */
   public static long getFileSize(Packet pkt) {
      XmlElement si = pkt.getChild("si");
      if (si != null) {
         XmlElement file = si.getChild("file");
         if (file != null) {
            String sizeStr = file.getAttribute("size");
            if (sizeStr != null) {
               return Long.parseLong(sizeStr);
            }
         }
      }
      return 0;
   }

   /** getEmailAddress - Extracts the email address from a query stanza's email child element. Returns trimmed string, or null if not present. */
   public static String getEmailAddress(Packet pkt) {
      XmlElement query = pkt.getChild("query");
      if (query != null) {
         XmlElement email = query.getChild("email");
         if (email != null) {
            String addr = email.getText();
            if (addr != null) {
               addr = addr.trim();
            }
            return addr;
         }
      }
      return null;
   }

   /** getDataText - Extracts the text content from a packet's data child element. Returns empty string if not present. */
   public static String getDataText(Packet pkt) {
      XmlElement data = pkt.getChild("data");
      if (data != null) {
         String text = data.getText();
         if (text != null) {
            return text;
         }
      }
      return "";
   }

   /** getItemRole - Extracts the MUC role attribute from an item element. Returns the role string, or null if not present. */
   public static String getItemRole(XmlElement el) {
      XmlElement item = el.getChild("item");
      if (item != null) {
         String role = item.getAttribute("role");
         if (role != null) {
            return role;
         }
      }
      return null;
   }

   /** getItemAffiliation - Extracts the MUC affiliation attribute from an item element. Returns the affiliation string, or null if not present. */
   public static String getItemAffiliation(XmlElement el) {
      XmlElement item = el.getChild("item");
      if (item != null) {
         String aff = item.getAttribute("affiliation");
         if (aff != null) {
            return aff;
         }
      }
      return null;
   }

   /** isProfileIq - Looks for a profile element with xmlns="http://jabber.org/protocol/profile". */
   public static boolean isProfileIq(Packet pkt) {
      XmlElement profileElem = pkt.getChild("profile");
      if (profileElem != null) {
         String ns = profileElem.getAttribute("xmlns");
         if (ns != null && ns.compareTo("http://jabber.org/protocol/profile") == 0) {
            return true;
         }
      }
      return false;
   }

   /** isMucMessage - Checks whether a presence stanza belongs to a multi-user chat room. Looks for an x element with an xmlns attribute starting with "http://jabber.org/protocol/muc". */
   public static boolean isMucMessage(PresenceStanza pkt) {
      XmlElement xElem = pkt.getChild("x");
      if (xElem != null) {
         String ns = xElem.getAttribute("xmlns");
         if (ns != null && ns.startsWith("http://jabber.org/protocol/muc")) {
            return true;
         }
      }
      return false;
   }

   /** isAvatarPacket - Checks whether a packet's from address starts with "avatar". */
   public static boolean isAvatarPacket(Packet pkt) {
      if (pkt != null) {
         String from = pkt.getAttribute("from");
         if (from != null && from.startsWith("avatar")) {
            return true;
         }
      }
      return false;
   }

   /** isStoreFileId - Checks whether an IQ packet's id starts with "NFTStrFL". */
   public static boolean isStoreFileId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.startsWith("NFTStrFL")) {
         return true;
      }
      return false;
   }

   /** isGetFileListId - Checks whether an IQ packet's id starts with "NFTGFL". */
   public static boolean isGetFileListId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.startsWith("NFTGFL")) {
         return true;
      }
      return false;
   }

   /** isDeleteFileId - Checks whether an IQ packet's id starts with "NFTDelF". */
   public static boolean isDeleteFileId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.startsWith("NFTDelF")) {
         return true;
      }
      return false;
   }

   /** isForwardFileId - Checks whether an IQ packet's id starts with "NFTFwd". */
   public static boolean isForwardFileId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.startsWith("NFTFwd")) {
         return true;
      }
      return false;
   }

   /** isHistoryUpdateId - Checks whether an IQ packet's id starts with "NRstHU". */
   public static boolean isHistoryUpdateId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.startsWith("NRstHU")) {
         return true;
      }
      return false;
   }

   /** isGetRegisterId - Checks whether an IQ packet's id equals "NGetReg". */
   public static boolean isGetRegisterId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NGetReg")) {
               return true;
      }
      return false;
   }

   /** isBannedUsersListId - Checks whether an IQ packet's id equals "NBUsersL". */
   public static boolean isBannedUsersListId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NBUsersL")) {
         return true;
      }
      return false;
   }

   /** isSendSmsId - Checks whether an IQ packet's id equals "NISndSMS". */
   public static boolean isSendSmsId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NISndSMS")) {
         return true;
      }
      return false;
   }

   /** isServerDataId - Checks whether an IQ packet's id equals "NSrvD". */
   public static boolean isServerDataId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NSrvD")) {
               return true;
      }
      return false;
   }

   /** isNonModeratorListId - Checks whether an IQ packet's id equals "NNonModUList". */
   public static boolean isNonModeratorListId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NNonModUList")) {
         return true;
      }
      return false;
   }

   /** isIgnoredRoomListId - Checks whether an IQ packet's id equals "NIgRoomL". */
   public static boolean isIgnoredRoomListId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NIgRoomL")) {
         return true;
      }
      return false;
   }

   /** isContactCountId - Checks whether an IQ packet's id equals "NCCnt". */
   public static boolean isContactCountId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NCCnt")) {
         return true;
      }
      return false;
   }

   /** isIgnoreRoomUserId - Checks whether an IQ packet's id equals "NIgRoomU". */
   public static boolean isIgnoreRoomUserId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NIgRoomU")) {
         return true;
      }
      return false;
   }

   /** isUserEmailId - Checks whether an IQ packet's id equals "NUEmail". */
   public static boolean isUserEmailId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NUEmail")) {
               return true;
      }
      return false;
   }

   /** isDeleteRoomUserId - Checks whether an IQ packet's id equals "NDRoomU". */
   public static boolean isDeleteRoomUserId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NDRoomU")) {
         return true;
      }
      return false;
   }

   /** isUserToBanListId - Checks whether an IQ packet's id equals "NUToBanL". */
   public static boolean isUserToBanListId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NUToBanL")) {
         return true;
      }
      return false;
   }

   /** isInviteTemplateId - Checks whether an IQ packet's id equals "NITemplate". */
   public static boolean isInviteTemplateId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NITemplate")) {
               return true;
      }
      return false;
   }

   /** isUserToKickListId - Checks whether an IQ packet's id equals "NUToKickL". */
   public static boolean isUserToKickListId(Packet pkt) {
      String packetId = pkt.getAttribute("id");
      if (packetId != null && packetId.equals("NUToKickL")) {
         return true;
      }
      return false;
   }

   /** hasInviteElement - Checks whether a message stanza contains an invite child within an x element. */
   public static boolean hasInviteElement(MessageStanza msg) {
      XmlElement x = msg.getChild("x");
      if ((x != null) && (x.getChild("invite") != null)) {
         return true;
      }
      return false;
   }

   /** hasSmsPushRemaining - Checks whether an "NVSMSPush" packet has an error element with a remaining child. */
   public static boolean hasSmsPushRemaining(Packet pkt) {
      if ((pkt.getAttribute("id") != null) && (pkt.getAttribute("id").equals("NVSMSPush"))) {
         XmlElement err = pkt.getChild("error");
         if (err != null && err.getChild("remaining") != null) {
            return true;
         }
      }
      return false;
   }

   /** isSmsPushVerified - Checks whether an "NVSMSPush" packet's query state is "verified". */
   public static boolean isSmsPushVerified(Packet pkt) {
      if ((pkt.getAttribute("id") != null) && (pkt.getAttribute("id").equals("NVSMSPush"))) {
         XmlElement queryTag = pkt.getChild("query");
         if (queryTag != null) {
            XmlElement state = queryTag.getChild("state");
            if (state != null && state.getText().equals("verified")) {
               return true;
            }
         }
      }
      return false;
   }

   /** isSmsPushUnverified - Checks whether an "NVSMSPush" packet's query state is other than "verified". */
   public static boolean isSmsPushUnverified(Packet pkt) {
      if ((pkt.getAttribute("id") != null) && (pkt.getAttribute("id").equals("NVSMSPush"))) {
         XmlElement queryTag = pkt.getChild("query");
         XmlElement state = queryTag == null ? null : queryTag.getChild("state");
         if (state != null && !state.getText().equals("verified")) {
            return true;
         }
      }
      return false;
   }

   /** getSmsPushRemaining - Extracts the remaining count from an "NVSMSPush" error element. Returns -1 if not found. */
   public static int getSmsPushRemaining(Packet pkt) {
      if ((pkt.getAttribute("id") != null) && (pkt.getAttribute("id").equals("NVSMSPush"))) {
         XmlElement err = pkt.getChild("error");
         if (err != null) {
            XmlElement remainingTag = err.getChild("remaining");
            if (remainingTag != null) {
               return Integer.parseInt(remainingTag.getText());
            }
         }
      }
      return -1;
   }

   /** getSmsPushWait - Extracts the wait value from an "NVSMSPush" error element. Returns 3 if not found. */
   public static short getSmsPushWait(Packet pkt) {
      if ((pkt.getAttribute("id") != null) && (pkt.getAttribute("id").equals("NVSMSPush"))) {
         XmlElement err = pkt.getChild("error");
         if (err != null) {
            XmlElement waitTime = err.getChild("wait");
            if (waitTime != null) {
               return Short.parseShort(waitTime.getText());
            }
         }
      }
      return 3;
   }

   /** getRosterSetCount - Extracts the set/count value from the packet's first child. Returns 0 if not found. */
   public static int getRosterSetCount(Packet pkt) {
      XmlElement queryTag = pkt.getFirstChild();
      if (queryTag != null) {
         XmlElement set = queryTag.getChild("set");
         if (set != null) {
            XmlElement count = set.getChild("count");
            if (count != null) {
               return Integer.parseInt(count.getText());
            }
         }
      }
      return 0;
   }

   /** getRosterHash - Extracts the hash text from the packet's first child. Returns null if not found. */
   public static String getRosterHash(Packet pkt) {
      XmlElement queryTag = pkt.getFirstChild();
      if (queryTag != null) {
         XmlElement hash = queryTag.getChild("hash");
         if (hash != null) {
            return hash.getText();
         }
      }
      return null;
   }

   /** getNickName - Extracts the nickname from a message stanza's nick child element.
    * Returns null if not present. */
   public static String getNickName(MessageStanza pkt) {
      XmlElement nick = pkt.getChild("nick");
      if (nick != null) {
         return nick.getText();
      }
      return null;
   }

   /**
    * Extracts x items from a message packet
    * @param pkt : packet
    * @return items vector : if x tag of pkt contains items
    */
   public static Vector getRosterXItems(MessageStanza pkt) {
      XmlElement x = pkt.getChild("x");
      if((x != null) && (x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx"))) {
         return x.getChildren();
      }
      else {
         return null;
      }
   }

   /**
    * Extracts x items from an iq packet
    * @param pkt : packet
    * @return items vector : if x tag of pkt contains items
    */
   public static Vector getRosterXItemsFromIq(Packet pkt) {
      XmlElement x = pkt.getChild("x");
      if((x != null) && (x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx"))) {
         return x.getChildren();
      }
      else {
         return null;
      }
   }

   /**
    * Extract whether is a roster x Iq message or not
    * @param pkt : packet
    * @return true : if x xmlns attribute equals to rosterx
    */
   public static boolean isRosterXIq(Packet pkt) {
      XmlElement x = pkt.getChild("x");
      if(x != null) {
         return x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx");
      }
      return false;
   }

   /**
    * Extract whether is a roster x message or not
    * @param pkt : message stanza
    * @return true : if x xmlns attribute equals to rosterx
    */
   public static boolean isRosterXMessage(MessageStanza pkt) {
      XmlElement x = pkt.getChild("x");
      if(x != null) {
         return x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx");
      }
      return false;
   }

   /** isRosterIq - Checks whether the packet's first child has xmlns="jabber:iq:roster". */
   public static boolean isRosterIq(Packet pkt) {
      XmlElement queryTag = pkt.getFirstChild();
      if (queryTag != null) {
         return queryTag.getAttribute("xmlns").equals("jabber:iq:roster");
      }
      return false;
   }

   /** isRosterHashIq - Checks whether the packet's first child has the roster hash namespace. */
   public static boolean isRosterHashIq(Packet pkt) {
      XmlElement queryTag = pkt.getFirstChild();
      if (queryTag != null) {
         String ns = queryTag.getAttribute("xmlns");
         if (ns != null && ns.equals("http://im-vendor.example/protocols/rosterhash")) {
            return true;
         }
      }
      return false;
   }


	private static ChatWindow startupView;
	private static ContactsScreen alertScreen;
	private static Hashtable dataTable;
	private static MenuScreen lastMenuScreen;
	private static boolean autoReconnect;
	public static Vector ignoreList;
	public static int leftOption;
	private MenuScreen menu;
	public boolean ready;

		public static boolean isVersionQuery(Packet packet) {
			XmlElement x = packet.getFirstChild();
			if (x != null) {
				String ns = x.getAttribute("xmlns");
				if (ns != null) {
					if (ns.equals("jabber:iq:version")) {
						return true;
					}
				}
			}
			return false;
		}
		
		public static boolean isVoicemail(MessageStanza message) {
			XmlElement voicemail = message.getChild("voicemail");
			if (voicemail != null) {
				String xmlns = voicemail.getAttribute("xmlns");
				if (xmlns.equals("http://chatapp.example/protocol/voicemail")) {
					return true;
				}
			}
			return false;
		}

		public static boolean isFileTransfer(MessageStanza message) {
			XmlElement file = message.getChild("file");
			if (file != null) {
				String xmlns = file.getAttribute("xmlns");
				if (xmlns.equals("http://jabber.org/protocol/si/profile/file-transfer")) {
					return true;
				}
			}
			return false;
		}

		public static boolean isPhonebookRoster(Packet packet) {
			XmlElement phonebookRosterTag = packet.getChild("phonebookroster");
			if (packet.getAttribute("id").equals("ff-002") && phonebookRosterTag != null) {
				return true;
			}
			return false;
		}

		public static boolean isCloseIbb(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTCloseIBB")) {
				return true;
			}
			return false;
		}

		public static boolean isInitIbb(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTInitIBB")) {
				return true;
			}
			return false;
		}

		public static boolean isStreamInit(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTStrmInit")) {
				return true;
			}
			return false;
		}

		public static boolean isPacketData(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTPcktDat")) {
				return true;
			}
			return false;
		}

		public static boolean isLanguageIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NILang") || id.equals("NILangPL"))) {
				return true;
			}
			return false;
		}

		public static boolean isProfileSetIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NPrflS") || id.equals("NPrflWS") || id.equals("NPrflSSet"))) {
				return true;
			}
			return false;
		}

		public static boolean isOtherProfileIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NOthrPrfl") || id.equals("NOthrPrflFS") || id.equals("NOthrPrflFR") || id.equals("NOthrPrflFCR"))) {
				return true;
			}
			return false;
		}

		// rooms
		public static int getRoomIqType(Packet packet) {
			int result = -1;
			String id = packet.getAttribute("id");
			if (id.equals("NSRooms")) {
				result = 0;
			} else if (id.equals("NReqRCForm")) {
				result = 1;
			} else if (id.equals("NSRCfgForm")) {
				result = 2;
			} else if (id.equals("NDRoomU")) {
				result = 3;
			}
			return result;
		}

		public static boolean isNfbleResult(Packet packet) {
			if (packet.getAttribute("id") != null && packet.getAttribute("id").equals("NNfbleRst")) {
				return true;
			}
			return false;
		}

		public static boolean isNfbleConfig(Packet packet) {
			if (packet.getAttribute("id") != null && packet.getAttribute("id").equals("NNfbleConf")) {
				return true;
			}
			return false;
		}

		public static boolean isVsmsPush(Packet packet) {
			if (packet.getAttribute("id") != null && packet.getAttribute("id").equals("NVSMSPush")) {
				return true;
			}
			return false;
		}

		public static boolean isBind(Packet packet) {
			if (packet.getAttribute("id") != null) {
				return packet.getAttribute("id").equals("Nbind");
			}
			return false;
		}

		public static boolean isSession(Packet packet) {
			if (packet.getAttribute("id") != null) {
				return packet.getAttribute("id").equals("Nsession");
			}
			return false;
		}

		public static boolean isAvatarRequest(Packet packet) {
			return "NAvatR".equals(packet.getAttribute("id")) ? true : false;
		}

		// fetching profile
		public static boolean isProfileGetIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NPrflG") || id.equals("NPrflGdn") || id.equals("NPrflWG") || id.equals("NPrflSG") || id.equals("NPrflLG"))) {
				return true;
			}
			return false;
		}

		int getProfileWeight(Packet packet) {

			int result = 2;
			String id = packet.getId();
			if (id != null) {
				if (id.equals("NPrflSG")) {
					result = 10;
				} else if (id.equals("NPrflWG")) {
					result = 9;
				}
			}
			return result;
		}

		public static boolean hasNotAuthorized(XmlElement e) {
			Vector children = e.getAllChildren();
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					XmlElement child = (XmlElement) children.elementAt(i);
					if (child.getName().equals("not-authorized")) {
						return true;
					}
				}
			}
			return false;
		}

		public static Contact[] getRosterItems(Packet packet) {
			XmlElement roster = packet.getChild("roster");
			if (roster != null) {
				Vector items = roster.getAllChildren();
				if (items != null && items.size() > 0) {
					int size = items.size();
					Contact[] retval = new Contact[size];
					for (int i = 0; i < size; i++) {
						XmlElement item = (XmlElement) items.elementAt(i);
						String jid = item.getAttribute("jid");
						retval[i] = new Contact(jid, "", "", "", 0, null);
					}
					return retval;
				}
			}
			return null;
		}

		public static String[] getSaslMechanisms(XmlElement f) {
			XmlElement mechanisms = f.getChild("mechanisms");
			if (mechanisms != null) {
				Vector allMechanisms = mechanisms.getChildren("mechanism");
				if (allMechanisms != null) {
					String[] retval = new String[allMechanisms.size()];
					for (int i = 0; i < retval.length; i++) {
						retval[i] = ((XmlElement) allMechanisms.elementAt(i)).getText();
					}
					return retval;
				}
			}
			return null;
		}

		private static String[] getItemUsernames(Packet packet) {
			String[] result;
			XmlElement[] items = getItems(packet, false);
			if (items != null) {
				result = new String[(int) (items.length)];
				for (int i = 0; i < items.length; i++) {
					String jid = ((XmlElement) items[i]).getAttribute("jid");
					int index = jid.indexOf("@");
					if (index > 0) {
						result[i] = jid.substring(0, index);
					} else {
						result[i] = "";
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		public static String[] getItemResources(Packet packet) {
			String[] result;
			XmlElement[] items = getItems(packet, false);
			if (items != null) {
				result = new String[(int) (items.length)];
				for (int i = 0; i < items.length; i++) {
					String jid = ((XmlElement) items[i]).getAttribute("jid");
					int index = jid.indexOf("/") + 1;
					if (index > 0) {
						result[i] = jid.substring(index);
					} else {
						result[i] = "";
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * Both ignore lists are replaced before parsing, so a packet without items leaves them
		 * empty. The lists hold full jids from the ignore attribute, while the returned array
		 * holds only the part before "@" (the whole jid when it has none). An item without an
		 * ignore attribute is skipped and leaves its array slot null.
		 */
		public static String[] getIgnoreList(Packet packet) {
			String[] names = null;
			XmlElement[] items = getItems(packet, false);
			ignoreList = new Vector();
			ContactIndex.ignoredJids = new Vector();
			String jid;
			try {
				if (items != null) {
					names = new String[(int) (items.length)];
					for (int i = 0; i < items.length; i++) {
						jid = items[i].getAttribute("ignore");
						if (jid == null) {
							continue;
						}
						ignoreList.addElement(jid);
						ContactIndex.ignoredJids.addElement(jid);
						int index = jid.indexOf("@");
						names[i] = index == -1 ? jid : jid.substring(0, index);
					}
				}
			} catch (Exception e) {
			}
			System.gc();
			return names;
		}

		public static Vector getItemJids(Packet packet) {
			Vector result;
			XmlElement[] items = getItems(packet, false);
			if (items != null) {
				result = new Vector(items.length);
				for (int i = 0; i < items.length; i++) {
					String jid = ((XmlElement) items[i]).getAttribute("jid");
					if (jid != null && jid.length() > 0) {
						result.addElement(jid);
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * Returns the list of available languages in which you can issue a request
		 * to get an sms template
		 * 
		 * @param packet
		 * @return a Vector of {iso code, iso name} pairs
		 */
		public static Vector getTemplateLanguages(Packet packet) {
			XmlElement query = packet.getFirstChild();
			Vector retval = new Vector();
			XmlElement t = null;
			if (query != null) {
				Vector templates = query.getChildren("template");
				if (templates != null) {
					for (int i = 0; i < templates.size(); i++) {
						t = ((XmlElement) templates.elementAt(i));
						if (t.getAttribute("type").toLowerCase().equals("sms")) {
							break;
						}
						t = null;
					}
					if (t != null) {
						Vector languages = t.getChildren("language");
						if (languages != null) {
							for (int i = 0; i < languages.size(); i++) {
								String[] languageEntry = new String[2];
								XmlElement lang = ((XmlElement) languages.elementAt(i));
								languageEntry[0] = lang.getAttribute("iso_639_3_code");
								languageEntry[1] = lang.getAttribute("iso_639_3_name");
								retval.addElement(languageEntry);
							}
						}
					}
				} 
			} 
			return retval;
		}

		public static XmlElement[] getItems(Packet packet, boolean hasX) {
			XmlElement d = packet.getFirstChild();
			if (hasX) {
				d = d.getChild("x");
			}
			XmlElement[] result;
			if (d != null) {
				Vector items = d.getChildren("item");
				if (items != null) {
					int size = items.size();
					if (size > 0) {
						result = new XmlElement[size];
						for (int i = 0; i < size; i++) {
							result[i] = (XmlElement) items.elementAt(i);
						}
					} else {
						result=null;
					}
				} else {
					result= null;
				}
			} else {
				result=null;
			}
			return result;

		}

		private static Hashtable parseFormFields(XmlElement formElement) {
			if (formElement != null) {
				Vector fields = formElement.getChildren("field");
				if (fields != null && fields.size() > 0) {
					Hashtable values = new Hashtable(fields.size());
					for (int i = 0; i < fields.size(); i++) {
						XmlElement field = (XmlElement) fields.elementAt(i);
						if (field != null) {
							XmlElement value = field.getChild("value");
							if (value != null) {
								values.put(field.getAttribute("var"), value.getText());
							}
						}
					}
					return values;
				}
			}
			return null;
		}

		public static XmlElement decodeHandshake(XmlElement challenge) {

			String challengeHex = challenge.getText();

			XmlElement response = new XmlElement("hskresponse", null, null);
			response.setAttribute("xmlns", "chatapp:handshake");

			String rawXmlResponse;
			String decoded;
			try {
				decoded = new String(ContactListPanel.hexToBytes(challengeHex), "iso-8859-1");
			} catch (UnsupportedEncodingException e1) {
				decoded = "";
			}

			// the decoded challenge holds a prefixed and a hex encoded postfixed part, separated by a comma
			String[] split = ContactListPanel.split(decoded, ',');

			if (split[0].indexOf("f28d6b") != -1) {
				String prefix = ContactListPanel.replaceAll(split[0], "f28d6b", "");
				String postfix;
				try {
					postfix = new String(ContactListPanel.hexToBytes(split[1]), "iso-8859-1");
				} catch (UnsupportedEncodingException e) {
					postfix = "";
				}

				if (postfix.indexOf("cbad65") != -1) {
					postfix = ContactListPanel.replaceAll(postfix, "cbad65", "");

					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append(postfix);
					stringBuffer.append("HANDSHAKE_SALT_PLACEHOLDER");
					stringBuffer.append(prefix);

					// first md5 pass over postfix + salt + prefix, as lower case hex
					MD5Digest md5 = new MD5Digest();
					byte[] b;
					try {
						b = stringBuffer.toString().getBytes("iso-8859-1");
					} catch (UnsupportedEncodingException e) {
						b = null;
					}
					md5.resetState();
					md5.update(b);
					byte[] retValue = new byte[md5.getDigestLength()];
					md5.finishDigest(retValue, 0);
					String firstHash;
					try {
						firstHash = ContactListPanel.bytesToHex(new String(retValue, "iso-8859-1").getBytes("iso-8859-1"));
					} catch (UnsupportedEncodingException e) {
						firstHash = "";
					}

					// second md5 pass over the hex of the first one
					try {
						b = firstHash.getBytes("iso-8859-1");
					} catch (UnsupportedEncodingException e) {
						b = null;
					}
					md5 = new MD5Digest();
					md5.resetState();
					md5.update(b);
					retValue = new byte[md5.getDigestLength()];
					md5.finishDigest(retValue, 0);
					String secondHash;
					try {
						secondHash = ContactListPanel.bytesToHex(new String(retValue, "iso-8859-1").getBytes("iso-8859-1"));
					} catch (UnsupportedEncodingException e) {
						secondHash = firstHash;
					}

					// the response is the hex of prefix + second hash
					StringBuffer sb = new StringBuffer();
					sb.append(prefix);
					sb.append(secondHash);
					try {
						rawXmlResponse = ContactListPanel.bytesToHex(sb.toString().getBytes("iso-8859-1"));
					} catch (UnsupportedEncodingException e) {
						rawXmlResponse = null;
					}
				} else {
					rawXmlResponse = null;
				}
			} else {
				rawXmlResponse = null;
			}

			response.setText(rawXmlResponse);

			return response;
		}

		public static String getVmVersion(Packet packet) {
			try {
				XmlElement voicemail = packet.getChild("vm");
				if (voicemail != null) {
					XmlElement version = voicemail.getChild("version");
					if (version != null) {
						XmlElement major = version.getChild("major");
						XmlElement minor = version.getChild("minor");
						XmlElement build = version.getChild("build");
						return major.getText() + "." + minor.getText() + "." + build.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static String getVmDescriptiveUrl(Packet packet) {
			try {
				XmlElement voicemail = packet.getChild("vm");
				if (voicemail != null) {
					XmlElement version = voicemail.getChild("version");
					if (version != null) {
						XmlElement descriptive_url = version.getChild("descriptive_url");
						return descriptive_url.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static String getCorrectionValue(Packet packet) {
			try {
				XmlElement correct = packet.getChild("correct");
				if (correct != null) {
					XmlElement n = correct.getChild("n");
					if (n != null) {
						return n.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		/*
		 * Returns the validation code held as text of the p child of the
		 * validate element.
		 */
		public static String getValidateCode(Packet packet) {
			try {
				XmlElement validate = packet.getChild("validate");
				if (validate != null) {
					XmlElement p = validate.getChild("p");
					if (p != null) {
						return p.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static String getChildText(Packet packet, String childName) {
			try {
				XmlElement element = packet.getFirstChild();
				if (element != null) {
					XmlElement child = element.getChild(childName);
					if (child != null) {
						return child.getText();

					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static XmlElement getValidateChild(Packet packet) {
			try {
				XmlElement validate = packet.getChild("validate");
				if (validate != null) {
					XmlElement c = validate.getChild("c");
					if (c != null) {
						return c;
					}
				}
			} catch (Exception e) {
			}

			return null;
		}

		/**
		 * Returns true if the jid has been verified properly otherwise false
		 * 
		 * @return true if state is verified otherwise false
		 */
		public static boolean isValidateVerified(Packet packet) {
			try {
				XmlElement validate = packet.getChild("validate");
				if (validate != null) {
					XmlElement p = validate.getChild("p");
					if (p != null) {
						String value = p.getAttribute("state");
						return value.equals("verified");
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		public static boolean isDiscoInfo(Packet packet) {
			try {
				XmlElement query = packet.getChild("query");
				if (query != null) {
					if (query.getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info")) {
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		public static boolean isRegistered(Packet packet) {
			try {
				XmlElement query = packet.getFirstChild();
				if (query != null) {
					XmlElement registered = query.getChild("registered");
					if (registered != null) {
						return true;
					}
				}
			} catch (Exception e) {

			}
			return false;
		}

		public static boolean isOpen(Packet packet) {
			XmlElement x = packet.getChild("open");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean isClose(Packet packet) {
			XmlElement x = packet.getChild("close");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean isData(Packet packet) {
			XmlElement x = packet.getChild("data");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean isSi(Packet packet) {
			XmlElement x = packet.getChild("si");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean hasNick(MessageStanza message) {
			XmlElement nick = message.getChild("nick");
			if (nick != null) {
				return true;
			}
			return false;
		}

		public static boolean isVoiceMessage(MessageStanza message) {
			if (isFileTransfer(message)) {
				XmlElement file = message.getChild("file");
				XmlElement x = file.getChild("x");
				if (x != null) {
					Hashtable valuesHash = parseFormFields(x);
					if (valuesHash != null) {
						String tags = (String) valuesHash.get("tags");
						if (tags != null && tags.toLowerCase().equals("voicemessage")) {
							return true;
						}
					}
				}
			}
			return false;
		}

		private boolean isModerator(PresenceStanza presence) {
			String affiliation = getItemAffiliation(presence.getChild("x"));
			String role = getItemRole(presence.getChild("x"));
			if (affiliation != null && role != null) {
				if (!(affiliation.equals("admin") || affiliation.equals("owner")) && role.equals("moderator")) {
					return true;
				}
			}
			return false;
		}

		/************************ START handshake ************************/
		public static boolean isHskChallenge(XmlElement topLevel) {
			String tag = topLevel.getName();
			if (tag != null && tag.equals("hskchallenge")) {
				return true;
			}
			return false;
		}

		public static boolean isHskSuccess(XmlElement topLevel) {
			String tag = topLevel.getName();
			if (tag != null && tag.equals("hsksuccess")) {
				return true;
			}
			return false;
		}

		/************************ END handshake ************************/
		/************************ START SASL ************************/
		public static boolean isSaslChallenge(XmlElement topLevel) {
			if (topLevel.getName().toLowerCase().compareTo("challenge") == 0 && topLevel.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0) {
				return true;
			}
			return false;
		}

		public static boolean isSaslFailure(XmlElement topLevel) {
			if (topLevel.getName().toLowerCase().compareTo("failure") == 0 && topLevel.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0) {
				return true;
			}
			return false;
		}

		public static boolean isSaslSuccess(XmlElement topLevel) {
			if (topLevel.getName().toLowerCase().compareTo("success") == 0 && topLevel.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0) {
				return true;
			}
			return false;
		}

		/************************ END SASL ************************/
		public static String getTemplateBody(Packet packet) {
			XmlElement query = packet.getChild("query");
			XmlElement templateTag = query.getChild("template");
			XmlElement language = templateTag.getChild("language");
			XmlElement body = language.getChild("body");
			if (body != null) {
				return body.getText();
			}
			return null;
		}

		public static String getErrorText(Packet packet) {
			XmlElement error = packet.getChild("error");
			if (error != null) {
				XmlElement text = error.getChild("text");
				if (text != null) {
					return text.getText();
				}
			}
			return null;
		}

		public static String getGetUrl(Packet packet) {
			XmlElement get = packet.getChild("get");
			if (get != null) {
				return get.getAttribute("url");
			}
			return null;
		}

		public static String getInviteFrom(MessageStanza message) {
			XmlElement x = message.getChild("x");
			if (x != null) {
				XmlElement invite = x.getChild("invite");
				if (invite != null) {
					return invite.getAttribute("from");
				}
			}
			return null;
		}

		public static String getSenderName(XmlElement element) {
			String from = element.getAttribute("from");
			if (from != null) {
				return from.substring(0, from.indexOf("@"));
			}
			return null;
		}

		public static boolean isFromKnownGateway(MessageStanza message) {
			String from = message.getAttribute("from");
			String key = from.substring(0, from.indexOf("."));
			if (ResourceLoader.getGateways().contains(key)) {
				return true;
			}
			return false;
		}

		public static boolean isGatewayUsername(PresenceStanza presence) {
			if (presence.getAttribute("type") == null) {
				String from = presence.getAttribute("from");
				if (from.indexOf(".") != -1) {
					from = from.substring(0, from.indexOf("."));
				}
				Vector gateways = ResourceLoader.getGateways();
				if (gateways != null && gateways.size() > 0) {
					if (gateways.contains(from)) {
						XmlElement username = presence.getChild("username");
						if (username != null) {
							if (username.getAttribute("xmlns").equals("chatapp:gateway")) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		public static char getSeqChar(Packet packet) {
			XmlElement data = packet.getChild("data");
			if (data != null) {
				String strSeqVal = data.getAttribute("seq");
				if (strSeqVal != null) {
					int intSeqVal = Integer.parseInt(strSeqVal);
					return (char) intSeqVal;
				}
			}
			return 0;
		}

		public boolean isStatusChange(int option) {
			if ((option != StatusMenu.AVAILABLE) && 
					(option != StatusMenu.AWAY) && 
					(option != StatusMenu.INVISIBLE) && 
					(option != StatusMenu.BUSY)) {
				return false;
			}
			return true;
		}

		/**
		 * Acts only when the chosen option is one of the four status values. It then clears
		 * leftOption and the left soft key only if they held a status value, and the same for
		 * rightKeyCode and the right soft key.
		 */
		public void resetStatusIds(int option) {
			if (option==StatusMenu.AVAILABLE||option==StatusMenu.AWAY||option==StatusMenu.BUSY||option==StatusMenu.INVISIBLE) {
				if (leftOption==StatusMenu.AVAILABLE || 
					leftOption==StatusMenu.AWAY || 
					leftOption==StatusMenu.BUSY || 
					leftOption==StatusMenu.INVISIBLE) {
					leftOption=0;
					MenuScreen.leftSoftKey=0;
				}
				if (rightKeyCode==StatusMenu.AVAILABLE||
					rightKeyCode==StatusMenu.AWAY||
					rightKeyCode==StatusMenu.BUSY||
					rightKeyCode==StatusMenu.INVISIBLE) {
					rightKeyCode=0;
					MenuScreen.rightSoftKey=0;
				}
			}
		}

		public void vibrateDevice(int duration) {
			if(!this.dirty) {
				this.display.vibrate(duration);
			}
		}

		public void showBrowserScreen() {
			if(this.alertManager!=null) {
				this.display.setCurrent(this.alertManager);
			}
		}

		public void showMainCanvas() {
			if(this.gameCanvas!=null) {
				this.display.setCurrent(this.gameCanvas);
				CanvasBase.displayed=true;
				repaintCanvas();
			}
		}

		public void hideScreen() {
			if(this.activeDialog!=null) {
				this.activeDialog.hide();
				this.activeDialog.setHidden(true);
				this.activeDialog.refresh();
				this.repaintCanvas();
			}
		}

		private void openChat(int chatType, Vector pendingMessages, boolean createNew) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType, pendingMessages, createNew);
			if(checkConnectEvent(chatType)) {
				refreshChat();
			}
		}

		public void openChatWithRoster(int chatType, Vector pendingMessages, boolean createNew, Contact[] roster, int status) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType, pendingMessages, createNew, roster, status);
			if(checkConnectEvent(chatType)){
				refreshChat();
			}
		}

		public void openChatWithData(int chatType, Vector pendingMessages, boolean createNew, Contact[] roster, byte[] suspendedChatData, long surrogateId) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType,pendingMessages, createNew, roster);
			this.avatarCache.setUploadData(suspendedChatData);
			this.avatarCache.setDuration(surrogateId);
			if(checkConnectEvent(chatType)) {
				refreshChat();
			}
		}

		public void openChatWithSession(int chatType,
				ContactView chatSession,
				MainController renderer, 
				int counter) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType, chatSession, renderer, counter);
			if(checkConnectEvent(chatType)) {
				refreshChat();
			}
		}
    protected static Screen activeDialog;
    private static short pendingPopupType;
    private static short pendingCounter;
    private static String pendingPopupText;
    private static boolean returnToLogin;
    private static boolean signingOut;
    private static boolean popupPending;
    private static boolean hidden;
    private static ContactIndex chatIndex;
    private static ChoiceListScreen choiceScreen;
    private static ContactsScreen contactsScreen;
    private static ChatScreen chatScreen;
    private static SelectScreen selectScreen;
    private static Hashtable analyticsParams;
    private static Command[] commands;
    private static ContactView contactView;
    private static int selectionIndex;
    private static String pendingPopupDetail;
    private static boolean chatInBackground;
    public static boolean saveOnExit;
    public static short displayMode;
   /**
    * Login flow state holder
    */
    public static GameScreen gameScreen;
    public static Vector pendingItems;
    public static int resultCode;
    public static boolean multiSelect;
    public static String infoText;
    public static boolean optionEnabled;
    public static boolean silentMode;

    private int pendingRequest;
    private boolean recorderAvailable;
    private ConnectTask pollTask;
    private Object[] selectedItems;
    private Contact profileContact;
    private ChatHistory detailScreen;
    private Contact[] contactList;
    private EventSink subMenu;
    private Popup popup;
    private Contact[] recipients;
    private ContactIndex savedChatIndex;
    private boolean recordingForSelf;
    private boolean retryAfterPermission;
    private boolean chatIndexSaved;
    private boolean dismissed;
    private boolean connectEventHandled;
    private boolean running;
    public int rowHeight;
    public String label;
    public String title;
    public String subtitle;
    public int position;
    public String description;
    public boolean enabled;
    public String extraText;
    public String requestTarget;
    public String mediaType;
    public String resultText;
    boolean checked;

    public void startNotifications(int kind, ContactView dispatcher) {
        avatarCache = null;
        avatarCache = new Notifier(kind, dispatcher);
        if (checkConnectEvent(kind)) {
            refreshChat();
        }
    }

    public void startTask(int taskType, ValueListener target) {
        closeGameScreen();
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void startTaskWithParams(int taskType, Contact contact, String title, ValueListener target) {
        closeGameScreen();
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, contact, title, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void startTaskWithText(int taskType, String text, String[] lines, ValueListener target) {
        closeGameScreen();
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, text, lines, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void startContactPairTask(int taskType, Contact contact, String first, String second, ValueListener target) {
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, contact, first, second, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void showDialog(int kind, Account group) {
        if (contactsScreen == null) {
            contactsScreen = new ContactsScreen(kind, group);
        } else {
            contactsScreen.setMode(kind);
            contactsScreen.setAccount(group);
        }
        contactsScreen.layout();
        currentScreen = contactsScreen;
        dispatchPacket(contactsScreen);
    }

    /** The groups screen (ContactsScreen mode 2) that the home screen's group rows open. */
    public ContactsScreen getAccountScreen() {
        if (contactsScreen == null) {
            contactsScreen = new ContactsScreen(2);
        }
        return contactsScreen;
    }

    /** Shows the groups screen (kind 2) for the group the home screen lists. */
    public void openView(int kind) {
        showDialog(kind, App.getCurrentAccount());
    }

    public void showContactsScreen(int kind) {
        if (contactsScreen == null) {
            contactsScreen = new ContactsScreen(kind);
        } else {
            contactsScreen.setMode(kind);
        }
        contactsScreen.layout();
        currentScreen = contactsScreen;
        dispatchPacket(contactsScreen);
    }

    public void handleSoftKeyAction(int code) {
        switch (code) {
            case 12:
                this.resetPopup();
                this.cleanUp(false);
                repaintCanvas();
                break;
            case 7:
            case 9:
                resetPopup();
                startTaskObject(20, App.getCurrentItem());
                break;
            case 6:
                resetPopup();
                showMainScreen();
                break;
            case 1:
                // Remembers the visible chat index so returnToRoster can bring it back after the
                // inbox.
                if (shownScreen instanceof ContactIndex) {
                    savedChatIndex = (ContactIndex) shownScreen;
                    chatIndexSaved = true;
                }
                resetPopup();
                InboxScreen.show(null);
                break;
            case 5:
                resetPopup();
                startPollingConnect(true);
                break;
        }
    }

    public void handleNavigation(int direction) {
        switch (direction) {
            case 3:
                ((Refreshable) currentScreen).reload();
                break;
            case 1:
            case 2:
                if (direction == 2) {
                    dismissed = true;
                }
                resetPopup();
                repaintCanvas();
                break;
            case 5:
                resetPopup();
                cleanUp(false);
                CommandQueue.getInstance().completeIfReady();
                break;
            case 7:
            case 8:
            case 9:
            case 6:
            case 4:
                resetPopup();
                repaintCanvas();
                CommandQueue.getInstance().completeIfReady();
                break;
            case 12:
                resetPopup();
                repaintCanvas();
                break;
            case 13:
                resetPopup();
                repaintCanvas();
                break;
            case 14:
                resetPopup();
                repaintCanvas();
                break;
        }
    }

    /**
     * State 1 resumes and starts in the background, state 2 (nothing answered) stops activity and
     * tells it in the dialog of a refused login, whose answer brings back the login step; other
     * states are ignored.
     */
    public void handleSocketStatus(int state) {
        if (state == 1) {
            setVisibilityFlags(false, true);
            startScreenWithFlag((short) 2, false);
        } else if (state == 2) {
            ChatConnectionManager.stopActivity();
            startTaskWithParams(40, null, App.getString((short) 0x01E9), GameScreen.create(this));
        }
    }

    /**
     * Same as startPollingConnect except that lastStatus is 2 instead of 1.
     */
    public void sendConnect(boolean userTriggered) {
        lastStatus = 2;
        if (userTriggered) {
            startTaskWithParams(79, null, App.getString((short) 671), this);
        }
        ConnectTask task = new ConnectTask(this);
        task.setListener(this);
        task.start();
    }

    public void startPollingConnect(boolean userTriggered) {
        lastStatus = 1;
        if (userTriggered) {
            startTaskWithParams(79, null, App.getString((short) 671), this);
        }
        ConnectTask task = new ConnectTask(this);
        task.setListener(this);
        task.start();
    }

    private boolean checkConnectEvent(int kind) {
        if (!App.getSettings().connectEventSeen) {
            if (kind == 30 || kind == 32) {
                App.getSettings().connectEventSeen = true;
                if (App.getSettings().accountId == null || App.getSettings().accountId.compareTo("") == 0) {
                    this.startTaskWithParams(38, null, App.getString((short) 676), this);
                    this.repaintCanvas();
                }
                KeepAliveThread keepAlive = new KeepAliveThread(this);
                keepAlive.start();
                App.startServices();
                this.connectEventHandled = true;
                return false;
            }
        }
        return true;
    }

    /**
     * With no entries, lastStatus 3 records that the entry prompt is open.
     */
    public void showMainScreen() {
        if (!App.getSettings().singleAccount) {
            Vector list = App.getEntries();
            NamedEntry[] entries = new NamedEntry[list.size()];
            list.copyInto(entries);
            if (entries == null || entries.length == 0) {
                lastStatus = 3;
                startTaskWithParams(7, null, App.getString((short) 283), this);
                return;
            }
            startBwTask((short) 1, entries, (short) 9);
        } else {
            startContactTask(12, null);
        }
    }

    public void logout() {
        if (analyticsOn) {
            com.analytics.agent.EventTracker.logEvent("onExitThroughSignOut");
        }
        ContactIndex ref = chatIndex;
        if (ref != null && ref.getItems().size() > 0) {
            ref.closeAll();
        }
        App.getConnectionManager().disconnect();
        App.savePresence(new Presence());
        running = false;
        signingOut = true;
        clearStateAndPoll();
        chatScreen = null;
        App.getAccount().clear();
        loggedIn = false;
        App.reset();
        App.currentUser = null;
        connection = new ContactView(false);
    }

    /**
     * The pending contact is opened after the home or chat screen is shown, so returnScreen
     * records that screen.
     */
    public void restoreSession() {
        if (chatIndex == null || chatIndex.getItems() == null || chatIndex.getItems().size() <= 0) {
            cleanUp(false);
        } else {
            restoreChat();
        }
        Contact pending = App.getPendingContact();
        if (pending != null) {
            this.returnScreen = currentScreen;
            startTaskFlag(1, pending, false);
        }
    }

    public void pauseSession() {
        if (chatIndex != null && chatIndex.getItems() != null && chatIndex.getItems().size() > 0) {
            chatIndex.pause();
            chatIndex.storeState();
        }
        ChatScreen content = chatScreen;
        if (content != null) {
            content.pause();
            content.stopTimers();
        }
        ActivityTracker.stop();
    }

    public void restoreChat() {
        if (0 == 0 && chatIndex != null) {
            currentScreen = chatIndex;
            this.dispatchPacket(chatIndex);
            chatInBackground = false;
            chatScreen.refresh();
            refreshChatList();
        }
    }

    public void openChat(Object item) {
        closeGameScreen();
        addItem(item);
        chatIndex.select(item);

        if (0 == 0) {
            currentScreen = chatIndex;
            this.dispatchPacket(chatIndex);
            chatInBackground = false;
        }

        refreshChatList();
        chatScreen.refresh();
    }

    /**
     * Acts only while the chat index is not visible or shows another chat: the chat is queued in
     * the background (its row marked unread) and the chat list is highlighted.
     */
    private void showItemScreen(Object item) {
        if (shownScreen != chatIndex && currentScreen != chatIndex || getContactList().getCurrent() != item) {
            chatInBackground = true;
            this.addItem(item);
            updateContactState(item);
            ChatScreen content = chatScreen;
            if (content != null) {
                content.setHighlighted(true);
                content.update();
            }
        }
    }

    public void addGroupMember(Account group, Contact contact) {
        if (shownScreen != chatIndex && currentScreen != chatIndex) {
            this.openChat(group);
            chatIndex.addNotice(group, "GROUP", App.formatString((short) 165, contact.getDisplayName()));
        } else {
            chatIndex.select(group);
            chatIndex.addNotice(chatIndex.getCurrent(), "OTHER", App.formatString((short) 166, contact.getDisplayName()));
        }
    }

    public void addMessage(Contact sender, String text, String timestamp, int flags) {
        if (flags != -1 && chatIndex != null) {
            chatIndex.setState(sender, flags);
        }
        if (text != null && text.length() > 0) {
            showItemScreen(sender);
            getContactList().addMessage(sender, sender.getDisplayName(), text, timestamp);
            dispatchPacket(sender);
        }
    }

    public void addMessageFrom(Object screen, Contact contact, String text, String timestamp) {
        if (text != null && text.length() > 0) {
            showItemScreen(screen);
            getContactList().addMessage(screen, contact.getDisplayName(), text, timestamp);
            dispatchPacket(screen);
        }
    }

    public void addRoomInfo(Object screen, String message) {
        if (message != null && message.length() > 0) {
            chatIndex.addNotice(screen, "ROOMINFO", message);
        }
    }

    public void refreshOnPopup() {
        Popup snapshot = popup;
        if (snapshot != null && snapshot.isDone()) {
            resetPopup();
        }
    }

    /**
     * The session ends as Sign out ends it; state is saved and flushed before exit, because
     * ChatApp.exit ends the application.
     */
    public void exitApp() {
        running = false;
        App.getConnectionManager().disconnect();
        if (saveOnExit) {
            App.saveState(App.getState());
            App.flush();
        }
        ChatApp.exit();
    }

    public void returnToChat() {
        MenuScreen saved = historyScreen;
        if (saved != null) {
            currentScreen = saved;
            this.dispatchPacket(currentScreen);
        }
    }

    public void returnToRoster() {
        if (this.savedChatIndex != null) {
            chatInBackground = false;
            currentScreen = this.savedChatIndex;
            this.dispatchPacket(currentScreen);
            this.savedChatIndex = null;
            refreshChatList();
        }
    }

    public void clearChatState() {
        chatInBackground = false;
        this.savedChatIndex = null;
        chatIndex = contactIndex = null;
        if (App.getChatCache() != null) {
            App.getChatCache().removeAllElements();
        }
    }

    public void setChatScreenJid(String jid) {
        if (currentScreen != null && currentScreen instanceof ChatScreen2) {
            ((ChatScreen2) currentScreen).setJid(jid);
        }
    }

    /**
     * lastStatus is cleared for any error, but only a SecurityException is reported.
     */
    public void handleError(Exception e) {
        lastStatus = -1;
        if (e instanceof SecurityException) {
            showStatus(App.getString((short) 249), false, false);
        }
    }

    public void onContactAdded(ValueListener target) {
        // a voice message (an AMR recording) goes only from a device that plays AMR (playsAmr)
        if (!this.mediaType.equals("voicemessage") || this.playsAmr) {
            startTaskWithParams(1, null, App.getString((short) 281), target);
            App.getConnectionManager().setStanzaListener((MessageSink) App.getConnectionListener());
            App.getConnectionManager().startUpload(this.mediaType);
        } else {
            showStatus(App.getString((short) 495), false, false);
        }
    }

    private void handleProfileResponse(Packet form) {
        if (!form.getId().equals("NOthrPrflFS")) {
            showStatus(App.getString((short) 417), false, false);
        } else {
            startTaskWithParams(49, profileContact, App.getString((short) 417), null);
        }
    }

    public void setCurrentUserName(String userName) {
        Contact[] contacts = App.getContacts();

        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].matches(userName)) {
                startTaskWithParams(3, null, App.formatString((short) 183, contacts[i].getDisplayName()), this);
                return;
            }
        }

        App.getConnectionManager().sendPresence(5, userName, null, 0);
        showStatus(App.getString((short) 421), false, false);
    }

    public void handleData(byte[] data, long id) {
        if (recordingForSelf) {
            recordingForSelf = false;
            if (data == null || data.length <= 0) {
                setBusy(false);
                cleanUp(false);
                this.showStatus(App.getString((short) 501), true, false);
                return;
            } else {
                openChatWithData(41, null, false, null, data, 0L);
            }
        } else {
            openChatWithData(40, null, false, recipients, data, id);
        }
        ChatConnectionManager.stopActivity();
    }

    public void handleIoError(Exception e, boolean fatal) {
        if (!recordingForSelf) {
            if (fatal) {
                if (e instanceof SecurityException) {
                    showStatus(App.getString((short) 502), true, false);
                } else if (e instanceof IOException) {
                    showStatus(App.getString((short) 500), true, false);
                } else if (e instanceof MediaException) {
                    showStatus(App.getString((short) 501), true, false);
                }
            }
        } else {
            recordingForSelf = false;
            if (e instanceof SecurityException) {
                showStatus(App.getString((short) 502), true, false);
            } else {
                setSuspended(false, false);
                showStatus(App.getString((short) 501), false, false);
            }
        }
    }

    public boolean ensureConnected(boolean retry) {
        Settings settings = App.getSettings();
        if (!settings.recordingSupported) {
            if (recorderAvailable) {
                startTask(62, this);
                this.retryAfterPermission = retry;
                return false;
            }
            this.showStatus(App.getString((short) 501), false, false);
            return false;
        } else if (settings.recordingSupported && !settings.recordingAllowed) {
            this.showStatus(App.getString((short) 501), false, false);
            return false;
        }
        return true;
    }

    public void sendItems(int type, Vector items) {
        ChatConnectionManager.stopActivity();
        boolean send = (type == 3);

        if (!send) {
            if (multiSelect) {
                openChat(0, items, false);
            } else if (selectedItems == null) {
                openChatWithData(0, items, false, chatScreen.getSelectedContacts(), null, 0L);
            } else {
                openChatWithData(1, items, false, (Contact[]) selectedItems, null, 0L);
            }
        } else {
            if (!multiSelect) {
                if (selectedItems == null) {
                    openChatWithData(0, items, true, chatScreen.getSelectedContacts(), null, 0L);
                } else {
                    openChatWithData(1, items, true, (Contact[]) selectedItems, null, 0L);
                }
            } else {
                openChat(0, items, true);
            }
        }
    }

    public void onLoadComplete(ValueListener target, boolean success) {
        if (signingOut) {
            returnToLogin = true;
            signingOut = false;
        } else {
            returnToLogin = success;
        }

        saveOnExit = false;
        App.resetConnection();

        if (target == null) {
            ChatScreen chat = chatScreen;
        }

        if (returnToLogin && gameScreen != null) {
            gameScreen.setState((short) 3);
            repaintCanvas();
        }

        App.getConnectionManager().disconnect();
        App.getConnectionManager().reconnect();
    }

    /**
     * The selection is recomputed on every paint. The soft-key state is switched (5 when the
     * selection is above 0, otherwise 0) and the screen invalidated only when the selection
     * actually changed. While gameScreen is set and no screen is shown over it (a task dialog,
     * which gets the keys), it is drawn instead.
     */
    public void paint(Graphics graphics) {
        if (gameScreen == null || shownScreen != null) {
            if (shownScreen != null) {
                int previousSelection = shownScreen.getSelection();
                int updated = shownScreen.computeSelection();
                shownScreen.setSelection(updated);
                if (shownScreen.getSelection() != previousSelection) {
                    if (shownScreen.getSelection() > 0) {
                        MenuScreen.setSoftKeyState(5);
                    } else {
                        MenuScreen.setSoftKeyState(0);
                    }
                    shownScreen.invalidate();
                }
                shownScreen.paint(graphics);
            }
        } else {
            gameScreen.paint(graphics);
        }
    }

    public void setVisibilityFlags(boolean foreground, boolean active) {
        ChatConnectionManager manager = App.getConnectionManager();
        if (manager != null && manager.isActive()) {
            manager.resumeReconnect();
        } else if (!foreground) {
            if (active) {
                manager.reconnect();
            }
        } else {
            ChatApp.bringToFront();
        }
    }

    public void setSuspended(boolean resume, boolean pending) {
        setBusy(resume);
        if (pending) {
            cleanUp(false);
        }
        if (resume) {
            if (retryAfterPermission) {
                startContactTask(19, null);
                retryAfterPermission = false;
            } else {
                resumeWithRecipients(recipients);
            }
        }
    }

    public synchronized void onRosterUpdate(int kind, int state) {
        if (kind != 1) {
            if (kind != 2 || state != 0) {
                if (state == 1) {
                    setStatusCode(2);
                    return;
                }
                if (kind == 2 && state == 2) {
                    return;
                }
            }
            return;
        }
        setStatusCode(1);
    }

    public void showStatusScreen(int type, String code, short message) {
        closeGameScreen();
        if (active) {
            setActive(false);
        }
        selectScreen = SelectScreen.create(type);
        selectScreen.setTitle(code);
        selectScreen.setMessage(message);
        selectScreen.layout();
        currentScreen = selectScreen;
        this.dispatchPacket(selectScreen);
    }

    public void startTaskObject(int taskType, Object value, int state) {
        if (detailScreen != null) {
            detailScreen = null;
        }

        detailScreen = new ChatHistory(taskType, value);
        detailScreen.layout();
        currentScreen = detailScreen;
        this.dispatchPacket(detailScreen);
        detailScreen.setState(state);
    }

    /**
     * pendingRequest 59 is what runPendingRequest later acts on. The task fires after 30000 ms,
     * that is 30 s.
     */
    public void startPolling() {
        if (pollTask != null) {
            pollTask = null;
        }
        pendingRequest = 59;
        pollTask = new ConnectTask(this);
        pollTask.schedule(30000);
    }

    public void showMenuOptions2() {
        if (!connectEventHandled && (!multiSelect || avatarCache == null)) {
            connectEventHandled = false;
            startNullShort((short) 7);
        } else {
            connectEventHandled = false;
            this.refreshChat();
        }
    }

    public void finishFirstRun() {
        selectScreen = null;

        if (gameScreen != null) {
            gameScreen.dispose();
            gameScreen = null;
        }

        Settings settings = App.getSettings();
        settings.firstRunDone = true;

        App.saveSettings(settings);
        startNullShort((short) 3);
    }

    /**
     * Disposes the game screen so that paint and key handling go back to shownScreen.
     */
    private void closeGameScreen() {
        if (gameScreen != null) {
            gameScreen.dispose();
            gameScreen = null;
        }
    }

    public void releaseCache() {
        if (cache != null) {
            cache = null;
            System.gc();
        }
    }

    public static void startMidlet(ChatApp midlet) {
        loadTimeouts();
        if (analyticsOn) {
            com.analytics.agent.EventTracker.startSession(midlet, "YOUR_ANALYTICS_API_KEY");
        }
    }

    public static void logDebug(String error) {
        if (analyticsOn) {
            com.analytics.agent.EventTracker.logError(error);
        }
    }

    public static void logFlag(boolean state) {
        if (analyticsOn) {
            com.analytics.agent.EventTracker.logFlag(state);
        }
    }

    public boolean isNotExiting() {
        return this.fontSize != 5;
    }

    /**
     * An IQ is never a presence, so the presence tests (MUC, gateway) have no place here.
     */
    public static boolean isSimpleStanza(Packet packet) {
        return isRosterIq(packet)
                || isRosterXIq(packet)
                || isRosterHashIq(packet)
                || isVersionQuery(packet)
                || isPhonebookRoster(packet);
    }

    public void showUnreadCounts() {
        if (popupPending) {
            short type = pendingPopupType;
            String text = pendingPopupText;
            String detail = pendingPopupDetail;
            setPopup(Popup.create(type, this, shownScreen, text, detail));
            popupPending = false;
            pendingPopupType = -1;
            pendingPopupText = null;
            pendingPopupDetail = null;
        }
    }

    public void showResultPopup(short title, String message, String icon) {
        setPopup(Popup.create(title, this, shownScreen, message, icon));
        cleanUp(false);
    }

    void handleRetryCommand(Packet packet) {
        if (0 == 0) {
            if (packet.getId() == null) {
                cleanUp(false);
                return;
            }
            cleanUp(false);
            return;
        }
        restoreSession();
    }

    public void runPendingRequest() {
        if (pendingRequest == 59) {
            startTaskWithParams(59, Contact.merge(recipients), null, this);
        } else if (pendingRequest == 63) {
            startTask(63, this);
        }
    }

    public void showPendingScreen() {
        if (selectScreen == null || shownScreen != selectScreen) {
            switchView(3);
        }
    }

    public void resetToHome() {
        if (active) {
            setActive(false);
        }
        saveOnExit = true;
        App.reset();
        cleanUp(false);
    }

    public void showEntryList() {
        EntryStore store = App.getEntryStore();
        if (store != null) {
            Vector vector = store.getEntries();
            if (vector != null) {
                NamedEntry[] entries = new NamedEntry[vector.size()];
                vector.copyInto(entries);
                startTaskObject(9, entries);
            } else {
                startTaskObject(9, null);
            }
        } else {
            startTaskObject(9, null);
        }
    }

    public int getAvatarHeight() {
        if (rowHeight == 0) {
            Image image = ResourceLoader.loadImage("no_avatar");
            if (image != null) {
                rowHeight = image.getHeight();
            }
        }
        return rowHeight;
    }

    public void addItem(Object item) {
        getContactList().addChat(item);
    }

    public static void removeContacts(Vector contacts) {
        Enumeration e = contacts.elements();
        while (e.hasMoreElements()) {
            Contact contact = (Contact) e.nextElement();
            App.getConnectionManager().sendPresence(5, contact.jid, null, 0);
        }
    }

    public void setUserEmail(String email, String name) {
        this.requestTarget = name;

        if (this.requestTarget != null) {
            this.startTaskWithParams(14, null, App.formatString((short) 347, email), this);
        }
    }

    public void setRoomName(String room, String title) {
        closeGameScreen();
        this.requestTarget = title;
        if (this.requestTarget != null) {
            this.startTaskWithParams(17, null, App.formatString((short) 347, room), this);
        }
    }

    public void startPollingTimer(long delay) {
        if (this.timer == null) {
            this.timer = new Timer();
            PollTask task = new PollTask(this);
            this.timer.schedule(task, 0L, delay);
        }
    }

    public void stopPolling() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void stopPollingIfIdle() {
        if (this.timer != null && !active && this.sumAllCounts() < 1) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void repaintCanvas() {
        if (gameCanvas != null && visible) {
            ((Canvas) gameCanvas).repaint();
        }
    }

    public void dispatchStanza(Packet packet, int flag) {
        if (avatarCache != null) {
            avatarCache.onStanza(packet, flag);
        }
    }

    public static String getChildOf(Packet packet) {
        String id = packet.getAttribute("id");
        if (id != null) {
            int size = id.lastIndexOf('_');
            if (size != -1) {
                return id.substring(size + 1);
            }
        }
        return null;
    }

    public static void copyChats(Vector chats, Vector hidden) {
        if (chats != null) {
            int j = 0;
            while (j < chats.size()) {
                MainController current = (MainController) chats.elementAt(j);
                hidden.addElement(current);
                j++;
            }
        }
    }

    /**
     * Each entry gets the inbox kind 5 (an authorisation request), which isNotExiting reports as false. A null input gives an
     * empty vector.
     */
    public static Vector createContacts(Vector items) {
        Vector results = new Vector();
        if (items != null) {
            int j = 0;
            while (j < items.size()) {
                Contact source = (Contact) items.elementAt(j);
                MainController controller = new MainController(0, source.jid, source.getDisplayName(), null, false);
                controller.fontSize = 5;
                results.addElement(controller);
                j++;
            }
        }
        return results;
    }

    public static void loadCountryList(Packet packet, Vector names, Vector codes, String[] aliases) {
        try {
            XmlElement parent = packet.getChild("countrylist");
            if (parent != null) {
                Vector children = parent.getChildren();
                if (children != null && children.size() > 0) {
                    int j = 0;
                    int count = children.size();
                    while (j < count) {
                        XmlElement element = (XmlElement) children.elementAt(j);
                        String code = element.getAttribute("cc");
                        names.addElement(element.getText());
                        codes.addElement(code);
                        j++;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both properties are in seconds and stored in milliseconds. A missing or non-numeric property
     * makes parseInt throw, and the default is kept: 60 s gives timeoutMillis 60000 and 100 s gives
     * httpTimeoutMillis 100000. A property of "45" gives 45000. Until this runs, timeoutMillis keeps its
     * initial 10000.
     */
    public static void loadTimeouts() {
        int timeout = 60;
        try {
            timeout = Integer.parseInt(ChatApp.getProperty("TcpTimeoutValue"));
        } catch (Exception ignored) {
        }
        timeoutMillis = timeout * 1000;
        int threshold = 100;
        try {
            threshold = Integer.parseInt(ChatApp.getProperty("HttpTimeoutValue"));
        } catch (Exception ignored) {
        }
        httpTimeoutMillis = threshold * 1000;
    }

    public void handleKeyPress(int keyCode) {
        if (shownScreen == null) {
            if (gameScreen != null) {
                gameScreen.keyPressed(keyCode);
            }
        } else {
            int gameAction;
            try {
                gameAction = ((Canvas) gameCanvas).getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
                gameAction = 0;
            }
            shownScreen.onKeyPressed(keyCode, gameAction);
        }
    }

    public void handleKeyRelease(int keyCode) {
        if (shownScreen != null) {
            int gameAction;
            try {
                gameAction = ((Canvas) gameCanvas).getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
                gameAction = 0;
            }
            shownScreen.onKeyReleased(keyCode, gameAction);
        }
    }

    public static void logOnlineBuddies(int count) {
        if (analyticsOn) {
            if (analyticsParams == null) {
                analyticsParams = new Hashtable();
            }
            analyticsParams.put("presenceOnlineBuddies", new Integer(count));
            if (analyticsOn && analyticsParams != null) {
                com.analytics.agent.EventTracker.logEvent("onPresenceOnlineBuddies", analyticsParams);
            }
        }
    }

    public static void decrementCounter() {
        pendingCounter = (short) ((pendingCounter > 0 ? 1 : pendingCounter < 0 ? -1 : 0) <= 0 ? 0 : pendingCounter - 1);
    }

    public void makeMainScreenCurrent() {
        if (chatScreen == null) {
            chatScreen = mainChat = ChatScreen.getInstance();
        } else {
            chatScreen.setSelection(-1);
        }
        currentScreen = chatScreen;
    }

    public static boolean isMessageStanza(XmlElement element) {
        if (element.getName() != "hskresponse" && element.getName() != "auth" && element.getName() != "response" && element.getName() != "stream:stream") {
            return element instanceof Packet && (isBind((Packet) element) || isSession((Packet) element));
        }
        return true;
    }

    public static boolean isFeaturesStanza(XmlElement element) {
        return element.getName().equals("stream:features");
    }

    public void resetPopup() {
        this.popup = null;
        this.repaintCanvas();
    }

    public void setPopup(Popup popup) {
        if (this.popup != null) {
            this.popup = null;
        }
        this.popup = popup;
        this.repaintCanvas();
    }

    /** The dialog the screens show over themselves and give the soft keys to. */
    public Popup getActiveDialog() {
        return popup;
    }

    /** Whether the key is one of the soft keys loaded from the settings. */
    public boolean isMappedKey(int keyCode) {
        return keyCode == leftSoftKeyCode || keyCode == rightKeyCode;
    }

    /** The canvas the screens measure themselves against exists before the first screen. */
    public void initDisplay() {
        if (gameCanvas == null)
            gameCanvas = new CanvasBase(this);
    }

    public void updateLayout() {
        if (shownScreen != null && shownScreen instanceof ChatScreen2) {
            MenuScreen current = (ChatScreen2) shownScreen;
            int screenId = ChatScreen2.getState();
            switch (screenId) {
                case 4:
                case 3:
                    current.layout();
                    this.repaintCanvas();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * counts must be non-null and hold at least 7 entries. Slot 4 is 1 while chats are
     * waiting in the background, and slots 1 and 2 are always reset to 0.
     */
    public void updateFlags() {
        int[] flags = counts;
        flags[0] = App.getUnreadCount(1);
        counts[1] = 0;
        counts[2] = 0;
        counts[3] = App.getUnreadTotal();
        counts[4] = chatInBackground ? 1 : 0;
        counts[5] = App.getUnreadCount(6);
        counts[6] = App.getUnreadCount(7);
    }
	private static boolean firstRun;
	private static ChatWindow accountScreen;
	private static ChatHistory historyScreen;
	private static AlertManager alertManager;
	private static short maxRetries;
	private static boolean analyticsOn;
	private static int stateValue;
	private static int stateValue2;
	private static String stateText;
	private long lastUpdate;
	private ConnectTask refreshScreen;
	private Storage alertScreen2;
	private EventSink menuScreen;
	private Screen activeScreen4;
	private String currentUser;
	private boolean draining;
	public boolean moreAvailable;
	public String extraInfo;
	boolean newFlag;

	/**
	 * Returns the alternate limit while the client is in state 2, otherwise the default timeout.
	 */
	public static int getRequestTimeout(int requestType) {
		boolean alternate = App.getClient() != null && App.getClient().getConnectionType() == 2;
		if (alternate) {
			return httpTimeoutMillis;
		}
		return timeoutMillis;
	}

	public void showStartMenu() {
		setPopup(Popup.create(3, App.getString((short) 271), this, shownScreen,
			App.getString((short) 552), null, App.getString((short) 8), null));
	}

	public void showAccountForm() {
		// Forms are 20 narrower than the next task's screen, e.g. 240 gives 220. shownScreen
		// must be set; startScreenWithFlag leaves it null.
		int width = shownScreen.getWidth() - 20;
		setPopup(Popup.create(13, App.getString((short) 729), this, shownScreen,
			App.getString((short) 730), App.getString((short) 0x002A), null, null));
	}

	public void showContactForm() {
		int width = shownScreen.getWidth() - 20;
		setPopup(Popup.create(13, App.getString((short) 732), this, shownScreen,
			App.getString((short) 728), App.getString((short) 0x002A), null, null));
	}

	public void showNotice() {
		showStatusScreen(3, App.getString((short) 0x0184), (short) 0);
	}

	public void resetLogin() {
		rosterLoaded = false;
		cleanUp(false);
		showStatus(App.getString((short) 0x01E9), false, false);
	}

	/**
	 * Ends a text box's listener (the templates and group screens): the canvas is shown with the
	 * screen the listener left there (the list, the member editor or a notice), not the home screen.
	 */
	public void clearPending() {
		showMainCanvas();
	}

	public void markReady() {
		setActive(true);
	}

	public void setFinished() {
		finished = true;
	}

	public void goToPrevious() {
		startShort((short) 4);
	}

	public void goToNext() {
		startShort((short) 5);
	}

	public void goToHome() {
		startShort((short) 6);
	}

	public void stopMedia() {
		App.getClient().startConnect();
	}

	public void loadDefaultServer() {
		features = Constants.defaultFeatures;
		String[] servers = App.getServerList();
		if (servers != null && servers.length > 0) {
			App.setServer(servers[0]);
		}
	}

	public Hashtable getSettingsTable() {
		return account.getProperties();
	}

	public int getListCount() {
		return gameCanvas.getViewWidth();
	}

	public int getListIndex() {
		return gameCanvas.getViewHeight();
	}

	public static int getScreenWidth() {
		return shownScreen.getWidth();
	}

	public static void refreshMainView() {
		mainChat.refresh();
	}

	public static void releaseMainView() {
		if (mainChat != null) {
			mainChat.flush();
		}
	}

	public static void logChatMessageSent() {
		// Every log* method reports only while analyticsOn is true. disableLogging turns it off.
		if (analyticsOn) {
			EventTracker.logEvent("onChatMessageSent");
		}
	}

	public static void logMessageFileReceived() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessageFileReceived");
		}
	}

	public static void logPresenceUpdate() {
		if (analyticsOn) {
			EventTracker.logEvent("onPresenceUpdateState");
		}
	}

	public static void logInboxReceived() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessageReceivedInbox");
		}
	}

	public static void logProfileOpened() {
		if (analyticsOn) {
			EventTracker.logEvent("onProfileOpened");
		}
	}

	public static void logChatRoomOpened() {
		if (analyticsOn) {
			EventTracker.logEvent("onChatRoomNewOpened");
		}
	}

	public static void logChatNewSession() {
		if (analyticsOn) {
			EventTracker.logEvent("onChatNewSession");
		}
	}

	public static void logContactsSent() {
		if (analyticsOn) {
			EventTracker.logEvent("onContactsSent");
		}
	}

	public static void logPersonalMessageUpdate() {
		if (analyticsOn) {
			EventTracker.logEvent("onPresencePersonalMessageUpdate");
		}
	}

	public static void logExitOption() {
		if (analyticsOn) {
			EventTracker.logEvent("onExitThroughExitOption");
		}
	}

	public static void logMessageVoiceSent() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessageVoiceSent");
		}
	}

	public static void logChatGroupCreated() {
		if (analyticsOn) {
			EventTracker.logEvent("onChatGroupCreated");
		}
	}

	public static void logMessageFileSent() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessageFileSent");
		}
	}

	public static void logMessageVoiceReceived() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessageVoiceReceived");
		}
	}

	public static void logContactsReceived() {
		if (analyticsOn) {
			EventTracker.logEvent("onContactsReceived");
		}
	}

	public static void logPhotoSent() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessagePhotoFromCameraSent");
		}
	}

	public static void logMessageSent() {
		if (analyticsOn) {
			EventTracker.logEvent("onMessageSent");
		}
	}

	/**
	 * Flush and close follow the same analyticsOn gate as the events.
	 */
	public static void logFlush() {
		if (analyticsOn) {
			EventTracker.flush();
		}
	}

	public static void logClose() {
		if (analyticsOn) {
			EventTracker.close();
		}
	}

	public static void importPhoneList(Command[] phoneEntries) {
		App.logEvent("NPhnLst");
		if (phoneEntries != null) {
			for (int entryIndex = 0; entryIndex < phoneEntries.length; entryIndex++) {
				App.addPhonebookEntry(new ContactEntry(phoneEntries[entryIndex].getName(),
					phoneEntries[entryIndex].getNumber(), phoneEntries[entryIndex].getType(), phoneEntries[entryIndex].getId()));
			}
		}
	}

	/** Whether version a ("major.minor.build") is above version b; false when either is not such a version. */
	static boolean isNewer(String a, String b) {
		try {
			String[] x = ContactListPanel.split(a, '.');
			String[] y = ContactListPanel.split(b, '.');
			for (int i = 0; i < 3; i++) {
				int d = Integer.parseInt(x[i]) - Integer.parseInt(y[i]);
				if (d != 0) {
					return d > 0;
				}
			}
		} catch (RuntimeException e) {
			// not a version
		}
		return false;
	}

	public static boolean isNvmResponse(Packet iq) {
		return iq.getAttribute("id").equals("NVM");
	}

	public static boolean isIpLocListResponse(Packet iq) {
		return iq.getAttribute("id").equals("NIPLocList");
	}

	public static boolean isRlocResponse(Packet iq) {
		return iq.getAttribute("id").equals("NRLoc");
	}

	public static boolean isFf001Response(Packet iq) {
		return iq.getAttribute("id").equals("ff-001");
	}

	public static boolean isTregResponse(Packet iq) {
		return iq.getAttribute("id").equals("NTReg");
	}

	public static boolean isIpLocResponse(Packet iq) {
		return iq.getAttribute("id").equals("NIPLoc");
	}

	public static boolean isRoomResponse(Packet iq) {
		return iq.getAttribute("id").equals("NIRoom");
	}

	public static boolean isPhoneValueResponse(Packet iq) {
		return iq.getAttribute("id").equals("NPhNrVal");
	}

	public void showSettingsMenu() {
		new ConnectTask(this).execute();
	}

	public void showTextScreen() {
		gameCanvas = new CanvasBase(this);
		display.setCurrent(gameCanvas);
	}

	public void showBrowser(Browser browser, ListListener dataListener, String cmd, String uri, int sendBtnLabel,
		int hintText, boolean titleLabel, String singleLine, String backBtnText, boolean showBackButton) {
		alertManager = new AlertManager(cmd, uri, sendBtnLabel, hintText, this, browser, dataListener,
			titleLabel, singleLine, backBtnText, showBackButton);
		display.setCurrent(alertManager);
	}

	public void startTaskWithArray(int type, Contact contact, Contact[] contacts) {
		closeGameScreen();
		historyScreen = new ChatHistory(type, contact, contacts, this);
		historyScreen.start();
		currentScreen = historyScreen;
		setNextTaskAndNotify(historyScreen);
	}

	public void startTaskFlag(int type, Contact contact, boolean flag) {
		closeGameScreen();
		historyScreen = new ChatHistory(type, contact, this, flag);
		historyScreen.start();
		currentScreen = historyScreen;
		setNextTaskAndNotify(historyScreen);
	}

	public void startTaskIndexed(int type, Contact contact, int dataInt) {
		closeGameScreen();
		historyScreen = new ChatHistory(type, contact, this, dataInt);
		historyScreen.start();
		currentScreen = historyScreen;
		setNextTaskAndNotify(historyScreen);
	}

	public void startTaskObject(int type, Object historyContent) {
		closeGameScreen();
		historyScreen = new ChatHistory(type, historyContent);
		historyScreen.start();
		currentScreen = historyScreen;
		setNextTaskAndNotify(historyScreen);
	}

	public void startTaskPair(int type, int dataInt) {
		closeGameScreen();
		historyScreen = new ChatHistory(type, dataInt);
		historyScreen.start();
		currentScreen = historyScreen;
		setNextTaskAndNotify(historyScreen);
	}

	public void startServiceTask(int type, SelectionHandler dataListener) {
		closeGameScreen();
		cacheHolder = new ChoiceListScreen(type, dataListener);
		cacheHolder.start();
		currentScreen = cacheHolder;
		setNextTaskAndNotify(cacheHolder);
	}

	public void startContactTask(int type, ContactEntry[] entriesArg) {
		closeGameScreen();
		MenuScreen screen = new PhoneSyncScreen(type, entriesArg);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startPhoneTask(Command[] phoneBook, boolean status) {
		closeGameScreen();
		MenuScreen screen = new PhoneSyncScreen(phoneBook, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startCodedTask(short code, Object arg) {
		selectScreen = null;
		closeGameScreen();
		MenuScreen screen = ScreenFactory.create(code, arg);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startTimedTask(int type) {
		selectScreen = null;
		closeGameScreen();
		MenuScreen screen = new ProgressScreen(type);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startAxTask(int type) {
		closeGameScreen();
		MenuScreen screen = new ActionScreen(type);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
		// This is the only task starter that also switches the display to the main screen (the
		// canvas, away from the text box the picker fills).
		showMainCanvas();
	}

	public void startCwTask(int type, int dataInt) {
		closeGameScreen();
		App.clearSearch();
		MenuScreen screen = new DialogScreen(type, dataInt);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startPTaskFlag(int type, MainController mainController, boolean status) {
		closeGameScreen();
		MenuScreen screen = new ChatRoomScreen(type, mainController, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startPTaskIndexed(int type, MainController mainController, int status) {
		closeGameScreen();
		MenuScreen screen = new ChatRoomScreen(type, mainController, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startCrTask(int type, MainController mainController, boolean status) {
		closeGameScreen();
		MenuScreen screen = new SessionTask(type, mainController, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startBwTask(short code, Object[] arg, short status) {
		closeGameScreen();
		TaskScreen taskScreen = TaskScreen.create(code);
		currentScreen = taskScreen;
		setNextTaskAndNotify(taskScreen);
		taskScreen.setParams(arg, status);
		taskScreen.start();
	}

	public void startBiTask(int type) {
		closeGameScreen();
		accountScreen = new ChatWindow(type);
		accountScreen.start();
		currentScreen = accountScreen;
		setNextTaskAndNotify(accountScreen);
	}

	public void startWithDefault(int dataInt) {
		startCwTask(dataInt, -1);
	}

	public void startShort(short code) {
		startScreenWithFlag(code, true);
	}

	public void startNullShort(short code) {
		startCodedTask(code, null);
	}

	public void sendPair(String first, String dataString) {
		setRoomName(first, dataString);
	}

	public void saveOwnProfile(Response response, int id) {
		startContactPairTask(1, null, null, App.getString((short) 0x01A3),
			alertScreen2);
		App.clearNotifications();
		App.getClient().sendProfileSet(response, id);
	}

	public void startFlush() {
		closeGameScreen();
		startContactPairTask(82, null, null, App.getString((short) 0x0171),
			this);
	}

	public static void collectGarbage() {
		System.gc();
		App.cleanUpResources();
		instance.startContactPairTask(34, null, null, App.getString((short) 0x00E0),
			instance);
	}

	public void startNamedTask(String name) {
		startTaskWithParams(81, null, name, instance);
	}

	public void sendBmCommand(Contact user) {
		startTaskWithParams(3, null, App.formatString((short) 0x0095, user.name), this);
	}

	public void sendMediaList(Contact[] contacts) {
		recipients = contacts;
		startTaskWithParams(58, Contact.fromArray(recipients), null, this);
	}

	public void setMediaItemsSilently(Contact[] contacts) {
		recipients = contacts;
	}

	public void setPendingRequest(MenuScreen dialog) {
		returnScreen = dialog;
	}

	public void setCurrentUserJid(String jid) {
		currentUser = jid;
	}

	public void setListSource(ContactIndex contactListScreen) {
		this.contactListScreen = contactListScreen;
	}

	public void setPendingArgs(Contact[] args) {
		selectedItems = args;
	}

	public void setSuspended2(boolean flag) {
		suspended = flag;
	}

	public void setFreshLogin(boolean flag) {
		freshLogin = flag;
	}

	public static void setUpdateAvailable(boolean flag) {
		backgrounded = flag;
	}

	public static void setSecureMode(boolean flag) {
		firstRun = flag;
	}

	private void suspendAndNotify(boolean param) {
		rosterLoaded = false;
		App.getSettings().refreshRequested = true;
		App.getSettings().refreshAll = param;
		App.saveState();
	}

	public void clearSelection() {
		lastStatus = (short) -1;
	}

	public boolean canRecordAudio() {
		return audioCaptureSupported;
	}

	public boolean isNew() {
		return newFlag;
	}

	public boolean hasMore() {
		return moreAvailable;
	}

	public boolean isFinished() {
		return finished;
	}

	static boolean isAborted(MainController mainController) {
		return mainController.suspended;
	}

	static Contact[] getRosterItems(MainController mainController) {
		return mainController.contactBuffer;
	}

	static String getRoomName(MainController mainController) {
		return mainController.accountName;
	}

	static Vector getContactVector(MainController mainController) {
		return mainController.contactVector;
	}

	public Popup getCurrentForm() {
		return popup;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getPassword() {
		return avatarUrl;
	}

	public String getNickname() {
		return nickname;
	}

	static int getEventCount(MainController mainController) {
		return mainController.retryCount;
	}

	static int nextEventCount(MainController mainController) {
		return mainController.retryCount++;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public long getLastPoll() {
		return lastActivity;
	}

	public static String[] extractListA(Packet iq) {
		return getItemUsernames(iq);
	}

	public static String[] extractListB(Packet iq) {
		return getItemUsernames(iq);
	}

	public static String[] extractListC(Packet iq) {
		return getItemUsernames(iq);
	}

	public static String[] extractListD(Packet iq) {
		return getItemUsernames(iq);
	}

	public ChatScreen getMainView() {
		return mainChat;
	}

	public ResourceLoader getSettingsStore() {
		return account;
	}

	public GameScreen getActiveScreen() {
		return gameScreen;
	}

	public CanvasBase getTextScreen() {
		return gameCanvas;
	}

	public ContactView getConnection() {
		return connection;
	}

	public ContactIndex getContactList() {
		// made once, whichever thread (connection, display) asks first
		synchronized (ContactIndex.class) {
		if (chatIndex == null) {
			chatIndex = new ContactIndex();
			chatIndex.layout();
			contactIndex = chatIndex;
		}
		}
		return chatIndex;
	}

	public Screen getScreen() {
		return activeDialog;
	}

	public boolean isUpdateAvailable() {
		return backgrounded;
	}

	public static boolean isConnected() {
		return chatOpen;
	}

	public static boolean isSecureMode() {
		return firstRun;
	}

	public static boolean isReady() {
		return inChat;
	}

	public static short getRetryLimit() {
		return maxRetries;
	}

	public static MainController getInstance() {
		return instance;
	}

	/**
	 * The contact list's title icon: drawn only while both are set (neither is, by default).
	 */
	public static boolean headerIconsEnabled;
	public static boolean headerIconVisible;

	/**
	 * The contact list asks for the selected contact's avatar only while this holds; no setting
	 * turns it off.
	 */
	public boolean isAvatarDisplayEnabled() {
		return true;
	}

	public static Notifier getHistoryStore() {
		return avatarCache;
	}

	public static App getSession() {
		return accountInfo;
	}

	public static Command[] getPhoneNumbers() {
		return entries;
	}

	public static Display getDisplay() {
		return display;
	}

	public static MenuScreen getNextTask() {
		return shownScreen;
	}

	public static MenuScreen getCurrentTask() {
		return currentScreen;
	}

	public static AlertManager getRoomForm() {
		return alertManager;
	}

	public static ChatApp getApp() {
		return midlet;
	}

	/**
	 * Returns the part of the "from" attribute before the first '@'.
	 */
	public static String getUserFromElement(XmlElement element) {
		String from = element.getAttribute("from");
		return from.substring(0, from.indexOf("@"));
	}

	/**
	 * Returns the part of the "from" attribute before the first '@'.
	 */
	public static String getUserFromMessage(MessageStanza message) {
		String from = message.getAttribute("from");
		return from.substring(0, from.indexOf("@"));
	}

	/**
	 * Returns the part of the "from" attribute before the first '.'.
	 */
	public static String getHostPrefix(MessageStanza message) {
		String from = message.getAttribute("from");
		return from.substring(0, from.indexOf("."));
	}

	public static Packet buildBanCandidatesRequest(String roomJid) {
		return buildAdminListRequest(roomJid, "NUToBanL", "role", "participant");
	}

	public static Packet buildKickCandidatesRequest(String roomJid) {
		return buildAdminListRequest(roomJid, "NUToKickL", "role", "participant");
	}

	public static Packet buildNonModeratorsRequest(String roomJid) {
		return buildAdminListRequest(roomJid, "NNonModUList", "role", "participant");
	}

	public static Packet buildBannedUsersRequest(String roomJid) {
		return buildAdminListRequest(roomJid, "NBUsersL", "affiliation", "outcast");
	}

	/**
	 * Build <response xmlns="urn:ietf:params:xml:ns:xmpp-sasl">text</response>
	 */
	public static XmlElement buildSaslResponse(String text) {
		XmlElement response = new XmlElement("response", null, null);
		response.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		response.setText(text);
		return response;
	}

	/**
	 * Build <response xmlns="urn:ietf:params:xml:ns:xmpp-sasl"/>
	 */
	public static XmlElement buildSaslEmptyResponse() {
		XmlElement response = new XmlElement("response", null, null);
		response.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		return response;
	}

	/**
	 * Build <auth xmlns="urn:ietf:params:xml:ns:xmpp-sasl" mechanism="DIGEST-MD5"/>
	 */
	public static XmlElement buildSaslAuth() {
		XmlElement auth = new XmlElement("auth", null, null);
		auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		auth.setAttribute("mechanism", "DIGEST-MD5");
		return auth;
	}

	/**
	 * Build <stream:stream xmlns="jabber:client" xmlns:stream="http://etherx.jabber.org/streams"
	 *              to="domain" version="1.0">
	 */
	public static XmlElement buildStreamOpen() {
		XmlElement stream = new XmlElement("stream:stream", false);
		stream.setAttribute("xmlns", "jabber:client");
		stream.setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		stream.setAttribute("to", App.getDomainName());
		stream.setAttribute("version", "1.0");
		return stream;
	}

	/**
	 * Appends a <field> with one attribute and an escaped <value> child to the root.
	 */
	private static void addField(XmlElement root, String attrName, String attrValue, String text) {
		XmlElement field = new XmlElement("field");
		field.setAttribute(attrName, attrValue);
		XmlElement value = new XmlElement("value");
		value.setText(ContactListPanel.escapeXml(text));
		field.addChild(value);
		root.addChild(field);
	}

	public Vector collectInboxEntries() {
		Vector messageEntries = App.getItemsByType(1, false);
		Vector fileEntries = App.getItemsByType(6, false);
		Vector voiceEntries = App.getItemsByType(7, false);
		Vector authEntries = createContacts(App.getAuthRequests());
		Vector inboxEntries = new Vector();
		copyChats(messageEntries, inboxEntries);
		copyChats(fileEntries, inboxEntries);
		copyChats(voiceEntries, inboxEntries);
		copyChats(authEntries, inboxEntries);
		return sortByDistance(inboxEntries);
	}

	public void startRoomTask(String roomName, Contact[] contacts) {
		resetState();
		suspended = false;
		accountName = roomName;
		contactBuffer = contacts;
		contactVector = new Vector();
		menuScreen = new EventSink(this);
		menuScreen.start();
	}

	public void startTaskNoFlag(int type, Contact contact) {
		startTaskFlag(type, contact, false);
	}

	public void startPTask(int type, MainController mainController) {
		startCrTask(type, mainController, false);
	}

	public void startBoolTask(int type, boolean state) {
		startCrTask(type, null, state);
	}

	public void startIntTask(int dataInt) {
		startCrTask(dataInt, null, false);
	}

	public void startNullIntTask(int type) {
		showStatusScreen(type, (String) null, (short) 0);
	}

	public void startAuthTask() {
		startScreenWithFlag((short) 7, false);
	}

	private void refreshChat() {
		currentScreen = avatarCache;
		((MenuScreen) avatarCache).start();
		setNextTaskAndNotify(avatarCache);
	}

	public void onShowing() {
	}

	public void onHiding() {
	}

	public void onClosing() {
	}

	public void onSizeChanged(int size) {
	}

	public void onScrolled(int scrollTop) {
	}

	public void onFormChanged(Popup form) {
	}

	public void onDataLoaded(Vector dataItems) {
	}

	public void onImageLoaded(Image photo) {
	}

	public void onBytesReceived(byte[] data) {
	}

	public void onBytesSent(byte[] data) {
	}

	public void onDataUpdate(int event, ContactView data) {
	}

	public void startScreenWithFlag(short code, boolean status) {
		selectScreen = null;
		shownScreen = null;
		currentScreen = null;
		gameScreen = GameScreen.create(this);
		gameScreen.setState(code);
		gameScreen.setAdvanceOnKey(status);
		showMainCanvas();
	}

	public void loadSettings(Hashtable settings) {
		leftSoftKeyCode = (Integer) settings.get("LSK");
		rightKeyCode = (Integer) settings.get("RSK");
	}

	public void startTaskAndNotify(MenuScreen screen) {
		currentScreen = screen;
		// Sets the current task. setNextTaskAndNotify sets the next one. Both raise
		// CanvasBase.active before repainting.
		CanvasBase.active = true;
		repaintCanvas();
	}

	public void setNextTaskAndNotify(MenuScreen screen) {
		shownScreen = screen;
		CanvasBase.active = true;
		repaintCanvas();
	}

	/**
	 * A screen is shown; anything else (a contact or room whose chat changed) only repaints.
	 */
	public void dispatchPacket(Object item) {
		if (item instanceof MenuScreen) {
			setNextTaskAndNotify((MenuScreen) item);
		} else {
			repaintCanvas();
		}
	}

	public void refreshChatList() {
		if (chatIndex != null) {
			chatIndex.refresh(true);
		}
	}

	/**
	 * Shows the select screen of the given kind, as showStatusScreen does without title and text.
	 */
	public void switchView(int kind) {
		closeGameScreen();
		selectScreen = SelectScreen.create(kind);
		selectScreen.layout();
		currentScreen = selectScreen;
		dispatchPacket(selectScreen);
	}

	/**
	 * Cancels the scheduled connect and poll tasks (cleanUp).
	 */
	public void cancelTasks() {
		if (dispatcher != null) {
			dispatcher.cancel();
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}

	public void setBusy(boolean flag) {
		busy = flag;
		repaintCanvas();
	}

	public void setStatusCode(int code) {
		currentState = (short) code;
		repaintCanvas();
	}

	/**
	 * Sign-out: the queued command state is dropped and the poll timer stopped.
	 */
	public void clearStateAndPoll() {
		CommandQueue.getInstance().clearState();
		stopPolling();
	}

	/**
	 * After the permission step, the task for the stored recipients (59, as runPendingRequest
	 * opens it) is opened again.
	 */
	public void resumeWithRecipients(Contact[] to) {
		startTaskWithParams(59, Contact.merge(to), null, this);
	}

	/**
	 * Keeps the connection alive while it is up.
	 */
	public void startKeepAlive() {
		ChatConnectionManager manager = App.getConnectionManager();
		if (manager != null && manager.isActive()) {
			manager.resumeReconnect();
		}
	}

	/**
	 * Command 10 (KeepAliveThread, on the first connect event) starts the keep-alive.
	 */
	public void handleCommand(int code) {
		if (code == 10) {
			startKeepAlive();
		}
	}

	/**
	 * The connection test's result (MD5Digest): transport 1 socket, 2 HTTP binding; outcome 0 the
	 * socket worked at once (1) or the HTTP binding is being tried (2), 1 it worked, 2 nothing
	 * worked. The transport that worked is stored as the connection type and the session resumes
	 * (state 1); when nothing worked activity stops (state 2).
	 */
	public void handleSocketStatus(int transport, int outcome) {
		if (outcome == 2) {
			handleSocketStatus(2);
			return;
		}
		App.getSettings().connectionType = transport;
		App.saveSettings();
		if (outcome == 1 || transport == 1) {
			handleSocketStatus(1);
		}
	}

	public void onStatusCode(int code) {
		setStatusCode(code);
	}

	public void onConnected() {
		connecting = false;
		// stream features start the login (SASL auth); after the handshake's success comes bind
		if (loginStep == 0) {
			loginStep = 1;
			App.getConnectionManager().sendSaslAuth();
		} else if (loginStep == 3) {
			loginStep = 4;
			App.getConnectionManager().sendBindRequest();
		}
		repaintCanvas();
	}

	/**
	 * The login steps: 0 connected, 1 SASL auth sent, 2 SASL success (stream restarted), 3 handshake
	 * answered, 4 bind sent, 5 session established. The connection manager sets 0 on a new connection.
	 */
	public static int loginStep;

	/**
	 * MessageSink: the SASL and handshake elements of the login.
	 */
	public void onStanza(XmlElement stanza) {
		ChatConnectionManager manager = App.getConnectionManager();
		if (isHskChallenge(stanza)) {
			loginStep = 3;
			manager.sendHandshakeResponse(stanza);
		} else if (isSaslChallenge(stanza)) {
			String challenge = new String(Base64.decode(stanza.getText()));
			if (challenge.indexOf("rspauth=") != -1) {
				manager.sendSaslEmptyResponse();
			} else {
				manager.sendSaslResponse(digestMd5Response(challenge, App.getLocalJid(), App.getPassword()));
			}
		} else if (isSaslSuccess(stanza)) {
			loginStep = 2;
			manager.sendInitialRequest();
		} else if (isSaslFailure(stanza)) {
			manager.disconnect();
			running = false;
			// the server's refusal in an error dialog, whose answer brings back the login step
			startTaskWithParams(40, null, App.getString(hasNotAuthorized(stanza) ? (short) 902 : (short) 0x01E9),
				GameScreen.create(this));
		}
	}

	/**
	 * MessageSink: the iqs the connection manager leaves to the app; bind is followed by session,
	 * session by the roster request and the first presence, the roster result fills the contacts.
	 */
	public void onIq(Packet iq, int type) {
		ChatConnectionManager manager = App.getConnectionManager();
		if (type == 3 && isBind(iq)) {
			manager.sendSessionRequest();
		} else if (type == 3 && isSession(iq)) {
			sessionActive = true;
			App.getSettings().accountId = App.getUserJid();
			running = true;
			App.startServices();
			manager.sendPresence(2, null, "0", 0, App.getProfile().getStatusMessage(), null);
			startKeepAlive();
			manager.sendClientVersion();
			// the session is up: the start-up screen hands over to the home screen
			if (gameScreen != null) {
				closeGameScreen();
				makeMainScreenCurrent();
				chatScreen.start();
				closeActiveScreen();
			}
			// last: the session's work is done once the step says so
			loginStep = 5;
		} else if (type == 3 && isRosterIq(iq)) {
			onRosterUpdate(parseRosterItems(iq));
		} else if (isProfileGetIq(iq) && (type == 3 || getErrorCondition(iq) == 10)) {
			// the own profile; none stored yet (item-not-found) opens it with empty fields
			ProfileData own = parseProfileData(iq);
			// its status field is the own status text ("me" area): a changed one goes out with the presence
			String text = own.getField("status");
			if (text != null && !text.equals(App.getProfile().getStatusMessage())) {
				App.getProfile().statusMessage = text;
				manager.sendStatusText(text);
			}
			startTaskObject(5, own, 0);
		} else if (iq.getId() != null && isRlocResponse(iq)) {
			handleGeolocResponse(iq);
		} else if (isProfileSetIq(iq)) {
			// the own profile is saved (or refused): the progress dialog saveOwnProfile opened closes
			closeActiveScreen();
			if (type == 3) {
				// and the saved profile is shown again as the server now holds it
				App.getClient().sendProfileRequest(App.getOwnBareJid());
			}
		} else if (type == 3 && iq.getId() != null && isPhoneValueResponse(iq)) {
			validatedNumber = getValidateCode(iq);
			numberVerified = isValidateVerified(iq);
			// verified: told so; otherwise the code the server sent by SMS is asked for (ChatScreen)
			if (numberVerified) {
				showStatus(App.formatString((short) 1605, validatedNumber), false, false);
			} else {
				startTaskWithParams(ChatScreen.CODE, null, App.formatString((short) 1606, validatedNumber), ChatScreen.getInstance());
			}
		} else if (type == 3 && isSmsPushVerified(iq)) {
			numberVerified = true;
			showStatus(App.formatString((short) 1605, validatedNumber), false, false);
		} else if (type == 3 && isSmsPushUnverified(iq)) {
			// no code checked: the server sent it again by SMS, and it is asked for again
			startTaskWithParams(ChatScreen.CODE, null, App.formatString((short) 1606, validatedNumber), ChatScreen.getInstance());
		} else if (type == 4 && iq.getId() != null && (isPhoneValueResponse(iq) || iq.getId().equals("NVSMSPush"))) {
			// the number refused or the code wrong: told, as a refused invitation is
			showStatus(App.getString((short) 249), false, false);
		} else if (type == 3 && isInviteTemplateId(iq)) {
			inviteTemplate = getTemplateBody(iq);
			// the server's invitation text, to be sent on OK (ChatScreen.onConfirm)
			startTaskWithParams(ChatScreen.INVITE, null, inviteTemplate, ChatScreen.getInstance());
		} else if (isSendSmsId(iq)) {
			invitationSent = type == 3;
			showStatus(App.getString(invitationSent ? (short) 1607 : (short) 249), false, false);
		} else if (type == 3 && isNvmResponse(iq)) {
			// The version check's answer: the newest version and where to get it. A newer one than
			// this is told with its link, which the dialog's yes opens (onConfirm 17).
			App.versionString = getVmVersion(iq);
			App.descriptiveUrl = getVmDescriptiveUrl(iq);
			if (App.descriptiveUrl != null && isNewer(App.versionString, ChatApp.getVersion())) {
				requestTarget = App.descriptiveUrl;
				startContactPairTask(17, null, App.formatString((short) 1713, App.versionString),
					App.formatString((short) 347, App.descriptiveUrl), this);
			}
		} else if (type == 3 && isStoreFileId(iq)) {
			storedFiles = parseFileList(iq);
			// the stored files to choose from (ChatScreen opens the chosen one's file screen)
			String[] names = new String[storedFiles == null ? 0 : storedFiles.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = ((ContactView) storedFiles.elementAt(i)).name;
			}
			ChatHistory.choose(163, App.getString((short) 1601), names, ChatScreen.getInstance());
		} else if (type == 2 && iq.getFrom() != null && iq.getFrom().startsWith("saf.")) {
			// a fetched file, sent in band by the file store to the file screen
			dispatchStanza(iq, type);
		} else if ((type == 3 || type == 4) && iq.getId() != null && iq.getId().startsWith("NFT")) {
			dispatchStanza(iq, type);
		} else if (type == 3 && isIgnoredRoomListId(iq)) {
			getIgnoreList(iq);
			showRoomList();
		} else if (type == 3 && isIgnoreRoomUserId(iq)) {
			// the ignore list changed: it is asked for again, so that the lines it drops are known
			manager.sendIgnoreListRequest(getSenderName(iq));
		} else if (type == 3 && iq.getId() != null && getRoomIqType(iq) == 0) {
			foundRooms = parseRoomList(iq, 0);
			showRoomList();
		} else if (type == 3 && iq.getId() != null && getRoomIqType(iq) == 3) {
			roomOccupants = getItemResources(iq);
			showRoomList();
		} else if (type == 3 && iq.getId() != null && (getRoomIqType(iq) == 1 || getRoomIqType(iq) == 2)) {
			App.getChatManager().onRoomConfig(getSenderName(iq), getRoomIqType(iq));
		}
	}

	/** A room list came (rooms found, occupants, ignored occupants): the screen shown lists it anew. */
	private void showRoomList() {
		if (currentScreen instanceof PlainScreen) {
			currentScreen.close();
		}
	}

	/**
	 * ConnectionCallback: a message arrived (1 inbox, 2 chat, 3 room). An inbox message refreshes
	 * the home screen and the pending counts, as a file or voice notice does; chat and room lines
	 * are in their chats by then.
	 */
	public void onIncoming(int kind) {
		if (kind == 1) {
			if (mainChat != null) {
				mainChat.refresh();
			}
			showUnreadCounts(true);
		}
	}

	/** The last phone-number validation answer: the number the server holds, and whether it is verified. */
	public static String validatedNumber;
	public static boolean numberVerified;
	/** The SMS invitation text of the last template answer; whether the last SMS invitation was sent. */
	public static String inviteTemplate;
	public static boolean invitationSent;

	/** The rooms of the last room search and the nicks of the last room's occupant list. */
	public static Vector foundRooms;
	public static String[] roomOccupants;
	/** The stored files and voice messages of the last file-list answer (ContactView entries). */
	public static Vector storedFiles;

	/**
	 * The DIGEST-MD5 (RFC 2831) answer to a server challenge, base64 encoded; the user is the node
	 * of the own jid, the digest-uri names the domain.
	 */
	static String digestMd5Response(String challenge, String jid, byte[] password) {
		String user = jid.substring(0, jid.indexOf('@'));
		String realm = digestValue(challenge, "realm");
		String nonce = digestValue(challenge, "nonce");
		String cnonce = Long.toString(System.currentTimeMillis(), 16) + ContactListPanel.randomInt(100000, System.currentTimeMillis());
		String uri = "xmpp/" + App.getDomainName();
		String text = (realm == null ? "" : "realm=\"" + realm + "\",") + "username=\"" + user + "\",nonce=\"" + nonce
				+ "\",cnonce=\"" + cnonce + "\",nc=00000001,qop=auth,digest-uri=\"" + uri + "\",charset=utf-8";
		try {
			byte[] secret = md5(concat((user + ":" + (realm == null ? "" : realm) + ":").getBytes("UTF-8"), password));
			String ha1 = ContactListPanel.bytesToHex(md5(concat(secret, (":" + nonce + ":" + cnonce).getBytes("iso-8859-1"))));
			String ha2 = ContactListPanel.bytesToHex(md5(("AUTHENTICATE:" + uri).getBytes("iso-8859-1")));
			String response = ContactListPanel.bytesToHex(md5((ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2).getBytes("iso-8859-1")));
			return Base64.encode((text + ",response=" + response).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String digestValue(String challenge, String key) {
		int i = ("," + challenge).indexOf("," + key + "=");
		if (i == -1) {
			return null;
		}
		i += key.length() + 1;
		boolean quoted = challenge.charAt(i) == '"';
		int end = quoted ? challenge.indexOf('"', i + 1) : challenge.indexOf(',', i);
		return challenge.substring(quoted ? i + 1 : i, end == -1 ? challenge.length() : end);
	}

	private static byte[] md5(byte[] data) {
		MD5Digest digest = new MD5Digest();
		digest.resetState();
		digest.update(data);
		byte[] out = new byte[digest.getDigestLength()];
		digest.finishDigest(out, 0);
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Every attempt failed: a signed-in session (running) has the runner try again after its
	 * delay, so the client comes back by itself once the server does.
	 */
	public void onDisconnected() {
		connecting = false;
		if (running) {
			App.getConnectionManager().reconnect();
		} else {
			handleSocketStatus(2);
		}
	}

	public void onConnectionLost(boolean flag) {
		setBusy(flag);
		// an established session dropped (CCM.handleError): the runner connects again, 5 s after its last connect
		if (sessionActive) {
			sessionActive = false;
			App.getConnectionManager().reconnect();
		}
	}

	/**
	 * A roster push: each contact is updated in the store and the contact list refreshed.
	 */
	public void onRosterUpdate(Contact[] entries) {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				App.updateContact(entries[i]);
			}
		}
		if (contactIndex != null) {
			contactIndex.refresh(true);
		}
		// rows and counts worked out anew: a contact gone leaves its group's counts
		if (mainChat != null) {
			mainChat.update();
		}
		repaintCanvas();
	}

	public void setRetryLimit(int limit) {
		maxRetries = (short) limit;
	}

	public static void resetRetryLimit() {
		maxRetries = 3;
	}

	public static void resetPhase() {
		pendingCount = 3;
	}

	public static void disableLogging() {
		analyticsOn = false;
	}

	public static void markConnected() {
		chatOpen = true;
	}

	public MainController(int type, String text1, String text2, String text3, String text4, boolean flag) {
		this(type, text1, text2, text3, flag);
		// watchedJid is assigned after delegating, so it is the last field set.
		watchedJid = text4;
	}

	public MainController(int type, String text1, String text2, String text3, String text4, boolean flag, int extra) {
		this(type, text1, text2, text3, text4, flag);
	}

	public static Packet buildSafRequest(String dataString, Contact[] dataSource, String data1, String data2, String data3, String data4, boolean dataBoolean, long dataLong) {
		return buildFileTransferIq("saf", dataString, dataSource, data1, data2, data3, data4, dataBoolean, dataLong);
	}

	public static Packet buildAvatarRequest(String data, String data2, String data3) {
		return buildFileTransferIq("avatar", null, null, data, data2, null, data3, false, 0L);
	}

	public static Packet buildBanRequest(String roomJid, String nick) {
		String str = App.formatString((short) 0x0077, nick);
		return adminItemWithReason(roomJid, "NBanUser", new String[][] {
			{ "jid", nick }, { "affiliation", "outcast" } }, str);
	}

	public static Packet buildUnbanRequest(String roomJid, String nick) {
		String str = App.formatString((short) 0x009F, nick);
		return adminItemWithReason(roomJid, "NUnbanUser", new String[][] {
			{ "jid", nick }, { "affiliation", "none" } }, str);
	}

	public static Packet buildKickRequest(String roomJid, String nick) {
		String str = App.formatString((short) 0x0088, nick);
		return adminItemWithReason(roomJid, "NKickUser", new String[][] {
			{ "nick", nick }, { "role", "none" } }, str);
	}

	static Vector setContactVector(MainController mainController, Vector vector) {
		mainController.contactVector = vector;
		return vector;
	}

	public static Packet buildRhRequest() {
		return rosterHashRequest("rh");
	}

	public static Packet buildRstHuRequest() {
		return rosterHashRequest("NRstHU");
	}

	// ---- Members the connection manager calls ----

	public static boolean sessionActive;
	private int avatarSizeIndex = 1;

	/**
	 * The avatar size index (App.getAvatarSize) of avatar requests; 0 asks for none.
	 */
	public int getOffset() {
		return avatarSizeIndex;
	}

	private static Packet queryIq(String type, String from, String to, String id, String name, String ns) {
		Packet iq = new Packet();
		iq.setAttribute("type", type);
		if (from != null)
			iq.setAttribute("from", from);
		if (to != null)
			iq.setAttribute("to", to);
		iq.setAttribute("id", id);
		XmlElement query = new XmlElement(name);
		query.setAttribute("xmlns", ns);
		iq.addChild(query);
		return iq;
	}

	public static Packet pingRequest(String to) {
		return queryIq("get", null, to, "NPing", "ping", "urn:xmpp:ping");
	}

	public static boolean isPingRequest(Packet iq) {
		return iq.getChild("ping") != null && "urn:xmpp:ping".equals(iq.getChild("ping").getAttribute("xmlns"));
	}

	public static Packet privacyGet() {
		return queryIq("get", null, null, "NPrvL", "query", "jabber:iq:privacy");
	}

	public static Packet privacyRequest(String from) {
		return queryIq("get", from, null, "NPrvR", "query", "jabber:iq:privacy");
	}

	/**
	 * Adds a deny item for jid to the privacy list list.
	 */
	public static Packet privacyItemUpdate(String list, String jid) {
		Packet iq = queryIq("set", null, null, "NPrvU", "query", "jabber:iq:privacy");
		XmlElement l = new XmlElement("list");
		l.setAttribute("name", list);
		XmlElement item = new XmlElement("item");
		item.setAttribute("type", "jid");
		item.setAttribute("value", jid);
		item.setAttribute("action", "deny");
		item.setAttribute("order", "1");
		l.addChild(item);
		iq.getChild("query").addChild(l);
		return iq;
	}

	public static Packet blockRequest(String resource, String jid) {
		return privacyItemUpdate(resource, jid);
	}

	/**
	 * A group-chat invitation of invitee to the room, with an optional reason.
	 */
	public static MessageStanza mucInvite(String room, String from, String invitee, int type, String reason) {
		MessageStanza message = new MessageStanza(room, null);
		message.setFrom(from);
		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
		XmlElement invite = new XmlElement("invite");
		invite.setAttribute("to", invitee);
		if (reason != null) {
			XmlElement r = new XmlElement("reason");
			r.setText(ContactListPanel.escapeXml(reason));
			invite.addChild(r);
		}
		x.addChild(invite);
		message.addChild(x);
		return message;
	}

	public static PresenceStanza subscribe(String from, String to, String nick, String id) {
		PresenceStanza presence = buildPresenceStanza(5, to, null, 0, null, null, null);
		presence.setAttribute("from", from);
		if (id != null)
			presence.setAttribute("id", id);
		if (nick != null)
			presence.setNick(nick);
		return presence;
	}

	public static Packet removeContact(String jid, String from, String id) {
		return buildRosterItemSet(jid, null, 4, null);
	}

	public static Packet renameContact(String jid, String from, String name) {
		return buildRosterItemSet(jid, name, 0, null);
	}

	public static Packet deleteRequest(String to, String from) {
		return queryIq("set", from, to, "NDel", "query", "jabber:iq:register");
	}

	public static Packet photoRequest(String from, String jid) {
		return queryIq("get", from, jid, "NPhoto", "vCard", "vcard-temp");
	}

	public static Packet moodRequest(String from, String jid) {
		return queryIq("get", from, jid, "NMood", "pubsub", "http://jabber.org/protocol/pubsub");
	}

	public static Packet lookupRequest(String jid) {
		return queryIq("get", null, jid, "NLkp", "query", "jabber:iq:search");
	}

	public static Packet notifyRequest(String to) {
		return queryIq("get", null, to, "NNtfy", "query", "http://jabber.org/protocol/disco#items");
	}

	public static Packet groupRequest(String to) {
		return queryIq("get", null, to, "NGrp", "query", "http://jabber.org/protocol/disco#items");
	}

	public static Packet conferenceRequest(String to) {
		return queryIq("get", null, to, "NConf", "query", "http://jabber.org/protocol/disco#info");
	}

	public static Packet disconnectRequest(String from) {
		return queryIq("set", from, null, "NDisc", "query", "jabber:iq:register");
	}

	public static Packet registerRequest(String to) {
		return queryIq("get", null, to, "NRegR", "query", "jabber:iq:register");
	}

	public static Packet authRequest(String to) {
		return queryIq("get", null, to, "NAuth", "query", "jabber:iq:auth");
	}

	public static Packet versionRequest(String to) {
		return queryIq("get", null, to, "NVer", "query", "jabber:iq:version");
	}

	public static Packet discoInfo(String to) {
		return queryIq("get", null, to, "NDiscoI", "query", "http://jabber.org/protocol/disco#info");
	}

	public static Packet requestTo(String to) {
		return queryIq("get", null, to, "NReq", "query", "http://jabber.org/protocol/disco#items");
	}

	public static Packet voiceRequest(String to) {
		return queryIq("get", null, to, "NVoice", "query", "http://jabber.org/protocol/disco#info");
	}

	// with the own availability (UserProfile.status): 2 away and 4 busy are setShow's codes, 5 invisible goes unavailable
	public static PresenceStanza statusText(String text) {
		PresenceStanza presence = buildPresenceStanza(App.getProfile().status == 5 ? 3 : 0, null, null, 0, text, null, null);
		presence.setShow(App.getProfile().status);
		return presence;
	}

	/**
	 * A room message from an occupant on the ignore list (which holds user jids; an occupant's
	 * nick is the user name, so room/nick is nick@domain, as handleStanza takes it).
	 */
	public static boolean isIgnored(MessageStanza message) {
		String from = message.getFrom();
		return ignoreList != null && from != null && from.indexOf('/') != -1
				&& ignoreList.contains(from.substring(from.indexOf('/') + 1) + "@" + App.getDomain());
	}

	/**
	 * An error telling that the message was not delivered (recipient unavailable).
	 */
	public static boolean isDeliveryError(MessageStanza message) {
		XmlElement error = message.getChild("error");
		return error != null && (error.getChild("recipient-unavailable") != null || error.getChild("service-unavailable") != null);
	}

	public void onMessageFailed(String id, boolean notify, boolean retry) {
		if (notify)
			showStatus(App.getString((short) 249), false, false);
	}

	public void onMessageRejected(String id) {
		showStatus(App.getString((short) 249), false, false);
	}

	/** The invitation's room is joined at once (listed by the join), so no invitation stays pending. */
	public void onRoomInvite(AccountRequest request, Contact inviter) {
		handleUpdate(2);
	}

	public void clearPhonebook() {
		entries = null;
	}

	public static void onPhonebookMissing() {
		App.logEvent("NPhnMiss");
	}

	public void setLastPoll(long dataLong) {
		lastActivity = dataLong;
	}

	public void setLastUpdate(long dataLong) {
		lastUpdate = dataLong;
	}

	public static int sumAllCounts() {
		return counts[0] + counts[1] + counts[2] + counts[3] + counts[4]
			+ counts[5] + counts[6];
	}

	public static int sumCountsExceptFour() {
		return counts[0] + counts[1] + counts[2] + counts[3] + counts[5] + counts[6];
	}

	/**
	 * Shifts each byte by the repeating key; the given array is modified in place.
	 */
	public static String decodeObfuscatedBytes(byte[] data) {
		byte[] key = new byte[] { (byte) 'C', (byte) 'H', (byte) 'A', (byte) 'N', (byte) 'G',
			(byte) 'E', (byte) '_', (byte) 'M', (byte) 'E' };
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)((key[i % key.length] + data[i]) - 97);
		}
		return new String(data);
	}

}
