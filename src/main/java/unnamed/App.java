package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The static facade the whole client reaches its session through: the texts by id, the settings
 * and what is stored between runs, the own account and JID, the roster, the rooms, the user
 * groups, the notification inbox and the connection manager.
 *
 * The one instance (App.create) is the signed-in account: its resource, password and host, the
 * avatar and file transfers in progress, and the open chats and rooms.
 */
public class App
{
    public static boolean sessionStarted;
    public static String versionString;
    public static String descriptiveUrl;
    public static Image defaultAvatarImage;
    public static String currentUser;

    private static MainController controller;
    private static App instance;
    private static Hashtable strings;
    private static Settings settings;
    private static ChatConnectionManager connectionManager;
    private static String domain = "chatapp.example";
    private static boolean digestAuth = true;

    private static Vector contacts = new Vector();
    private static Vector rooms = new Vector();
    private static Vector accounts;
    private static Account currentAccount;
    private static Vector events = new Vector();
    private static int lastEventId;
    private static Vector authRequests = new Vector();
    private static Vector entries;
    private static Vector pendingItems = new Vector();
    private static Vector chatCache = new Vector();
    private static ChatRoom pendingRoom;
    private static ChatRoom currentRoom;
    private static Object currentItem;
    private static Contact pendingContact;
    private static Contact selectedContact;
    private static ContactsScreen screen;
    private static UserProfile profile = new UserProfile();
    private static Vector phonebook = new Vector();
    private static Vector matchedContacts = new Vector();
    private static Command[] unmatched = new Command[0];
    private static Vector errors = new Vector();

    public String resource = "chatapp";
    private byte[] password;
    private Hashtable transfers = new Hashtable();
    private Hashtable avatars = new Hashtable();
    private String selectedJid;
    private Vector pendingInvites = new Vector();
    private SessionTask roomListener;

    private App()
    {
    }

    // ---- start ----

    public static void register(MainController mc)
    {
        controller = mc;
        defaultAvatarImage = ResourceLoader.loadImage("no_avatar");
    }

    public static App create(MainController mc)
    {
        if (instance == null)
        {
            instance = new App();
        }
        return instance;
    }

    public static App getInstance()
    {
        return create(controller);
    }

    /**
     * Runs a command of the CommandQueue. Code 3 carries the phone-book matches {numbers, new
     * contacts} to the controller. The answer is false: no completion follows.
     */
    public boolean process(Object command, int type, int code)
    {
        if (code == 3 && command instanceof Object[])
        {
            Object[] pair = (Object[]) command;
            controller.onContactsLoaded((Vector) pair[1], (Vector) pair[0]);
        }
        return false;
    }

    // ---- texts ----

    /**
     * The text of an id from the strings resource ("id text" a line); an unknown id gives "".
     */
    public static String getString(short id)
    {
        if (strings == null)
        {
            strings = loadStrings("/strings.txt");
        }
        String text = (String) strings.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * The text of an id with value put in place of its "%s", or after it when it has none.
     */
    public static String getString(short id, String value)
    {
        String text = getString(id);
        int at = text.indexOf("%s");
        if (at == -1)
        {
            return text + " " + value;
        }
        return text.substring(0, at) + value + text.substring(at + 2);
    }

    public static String getText(short id)
    {
        return getString(id);
    }

    public static String getText(short id, String value)
    {
        return getString(id, value);
    }

    public static String formatString(short id, String value)
    {
        return getString(id, value);
    }

    static Hashtable loadStrings(String resource)
    {
        Hashtable table = new Hashtable();
        try
        {
            InputStream in = App.class.getResourceAsStream(resource);
            if (in == null)
            {
                return table;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end == -1)
                {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                start = end + 1;
                int space = line.indexOf(' ');
                if (space > 0 && !line.startsWith("#"))
                {
                    try
                    {
                        table.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return table;
    }

    /**
     * The size of the icons drawn in text (emoticons, status icons).
     */
    public static int getIconHeight()
    {
        Image icon = ResourceLoader.loadIcon("on");
        return icon == null ? 16 : icon.getHeight();
    }

    public static int getIconWidth()
    {
        Image icon = ResourceLoader.loadIcon("on");
        return icon == null ? 16 : icon.getWidth();
    }

    public static Image loadIcon(String name)
    {
        return ResourceLoader.loadIcon(name);
    }

    // ---- stored data (record stores) ----

    static byte[] readRecord(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try
            {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static void writeRecord(String store, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try
            {
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(data, 0, data.length);
                }
                else
                {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            logError(e);
        }
    }

    public static Settings getSettings()
    {
        if (settings == null)
        {
            settings = new Settings();
            byte[] data = readRecord("settings");
            if (data != null)
            {
                try
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    settings.connectionType = in.readInt();
                    settings.serverHost = in.readUTF();
                    settings.serverPort = in.readInt();
                    settings.accountId = in.readUTF();
                    settings.chatAlertCount = in.readInt();
                    settings.chatVibration = in.readInt();
                    settings.messageAlertCount = in.readInt();
                    settings.messageVibration = in.readInt();
                    settings.fontSize = in.readInt();
                    settings.connectEventSeen = in.readBoolean();
                    settings.singleAccount = in.readBoolean();
                    settings.recordingAllowed = in.readBoolean();
                    settings.firstRunDone = in.readBoolean();
                    settings.refreshRequested = in.readBoolean();
                    settings.refreshAll = in.readBoolean();
                    settings.restored = true;
                }
                catch (Exception e)
                {
                    settings = new Settings();
                }
            }
        }
        return settings;
    }

    public static Settings getConnectionSettings()
    {
        return getSettings();
    }

    public static void saveSettings()
    {
        saveSettings(getSettings());
    }

    public static void saveSettings(Settings s)
    {
        settings = s;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(s.connectionType);
            out.writeUTF(s.serverHost == null ? "" : s.serverHost);
            out.writeInt(s.serverPort);
            out.writeUTF(s.accountId == null ? "" : s.accountId);
            out.writeInt(s.chatAlertCount);
            out.writeInt(s.chatVibration);
            out.writeInt(s.messageAlertCount);
            out.writeInt(s.messageVibration);
            out.writeInt(s.fontSize);
            out.writeBoolean(s.connectEventSeen);
            out.writeBoolean(s.singleAccount);
            out.writeBoolean(s.recordingAllowed);
            out.writeBoolean(s.firstRunDone);
            out.writeBoolean(s.refreshRequested);
            out.writeBoolean(s.refreshAll);
            writeRecord("settings", bytes.toByteArray());
        }
        catch (Exception e)
        {
            logError(e);
        }
    }

    /**
     * The state is the settings; saving it stores them.
     */
    public static Settings getState()
    {
        return getSettings();
    }

    public static void saveState()
    {
        saveSettings();
    }

    public static void saveState(Settings state)
    {
        saveSettings(state);
    }

    public static void flush()
    {
        saveEntries(new NamedEntry[0]);
    }

    /**
     * The own presence of the last run: online when the last run ended signed in.
     */
    public static Presence loadPresence()
    {
        byte[] data = readRecord("presence");
        if (data == null || data.length == 0)
        {
            return null;
        }
        Presence presence = new Presence();
        presence.online = data[0] == 1;
        return presence;
    }

    public static Presence reloadPresence()
    {
        return loadPresence();
    }

    public static void savePresence(Presence presence)
    {
        writeRecord("presence", new byte[] {(byte) (presence.online ? 1 : 0)});
    }

    public static void restoreSession()
    {
        getSettings().restored = true;
    }

    /** Going home drops the room being created and the current one; the listed rooms stay (reset drops them). */
    public static void clearSession()
    {
        pendingRoom = null;
        currentRoom = null;
        chatCache.removeAllElements();
    }

    // ---- own account ----

    public static App getAccount()
    {
        // resource is the own nick in rooms (join on an invite, leave, private lines) and the
        // sender's name of an invitation: the user name, as App.join and handleRoomStanza take it
        getInstance().resource = getUser();
        return getInstance();
    }

    public String getHost()
    {
        return domain;
    }

    public static void setServer(String server)
    {
        if (server != null && server.length() > 0)
        {
            getSettings().serverHost = server;
        }
    }

    public static String[] getServerList()
    {
        String list = ChatApp.getProperty("Server-List");
        return list == null ? null : ContactListPanel.split(list, ',');
    }

    public static void setPassword(byte[] pwd)
    {
        getInstance().password = pwd;
    }

    public static byte[] getPassword()
    {
        return getInstance().password;
    }

    public static String getDomain()
    {
        return domain;
    }

    public static String getServerDomain()
    {
        return domain;
    }

    public static String getDomainName()
    {
        return domain;
    }

    public static String getDeviceId()
    {
        byte[] data = readRecord("device");
        return data == null ? ChatApp.getDeviceId() : new String(data);
    }

    static String getUser()
    {
        String user = currentUser != null ? currentUser : ResourceLoader.loadName();
        return user == null ? "" : user.toLowerCase();
    }

    public static String getLocalJid()
    {
        return getUser() + "@" + domain;
    }

    public static String getOwnBareJid()
    {
        return getLocalJid();
    }

    public static String getOwnJid()
    {
        return getLocalJid() + "/" + ChatConnectionManager.clientId;
    }

    public static String getUserJid()
    {
        return getOwnJid();
    }

    public static String getJid()
    {
        return getOwnJid();
    }

    public static String getSyncAccount()
    {
        return getLocalJid();
    }

    public static UserProfile getProfile()
    {
        return profile;
    }

    public static boolean isDigestAuthEnabled()
    {
        return digestAuth;
    }

    public static void enableDigestAuth()
    {
        digestAuth = true;
    }

    /**
     * Avatar sizes asked for, by index: 0 the list size, 1 the profile size.
     */
    public static int getAvatarSize(int i)
    {
        return i == 0 ? 32 : 64;
    }

    public static boolean isMeAreaEnabled()
    {
        return true;
    }

    // ---- connection ----

    public static ChatConnectionManager getConnectionManager()
    {
        if (connectionManager == null && controller != null)
        {
            connectionManager = new ChatConnectionManager(controller, controller);
            connectionManager.setStanzaListener(controller);
            connectionManager.setCallback(controller);
        }
        return connectionManager;
    }

    public static ChatConnectionManager getClient()
    {
        return getConnectionManager();
    }

    public static ChatConnectionManager getDataService()
    {
        return getConnectionManager();
    }

    public static ConnectionListener getConnectionListener()
    {
        return controller;
    }

    public static boolean isConnected()
    {
        return ChatConnectionManager.isConnected();
    }

    public static void prepareRetry()
    {
        getSettings().resumed = false;
    }

    public static void resetConnection()
    {
        connectionManager = null;
    }

    public static void startServices()
    {
        // signed in: the next start signs in again (startSession reads it)
        writeRecord("presence", new byte[] {1});
        getConnectionManager().sendRosterGet();
        getConnectionManager().sendAvatarDiscoInfo();
    }

    public static void reset()
    {
        contacts.removeAllElements();
        getPrimaryAccount().getContacts().removeAllElements();
        while (getAccountList().size() > 2)
        {
            accounts.removeElementAt(1);
        }
        rooms.removeAllElements();
        events.removeAllElements();
        authRequests.removeAllElements();
        pendingItems.removeAllElements();
        sessionStarted = false;
        resetConnection();
    }

    public static void cleanUpResources()
    {
        chatCache.removeAllElements();
        System.gc();
    }

    // ---- errors ----

    public static void logError(Throwable t)
    {
        errors.addElement(t.toString());
        if (errors.size() > 20)
        {
            errors.removeElementAt(0);
        }
    }

    public static void logEvent(String name)
    {
        MainController.logDebug(name);
    }

    public static void handleError(Throwable t)
    {
        logError(t);
    }

    public static void handleThrowable(Throwable t)
    {
        logError(t);
    }

    // ---- roster ----

    private static String bare(String jid)
    {
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    public static Contact findContact(String jid)
    {
        if (jid == null)
        {
            return null;
        }
        String key = bare(jid);
        for (int i = 0; i < contacts.size(); i++)
        {
            Contact c = (Contact) contacts.elementAt(i);
            if (c.jid != null && bare(c.jid).equals(key))
            {
                return c;
            }
        }
        return null;
    }

    public static Contact findRosterContact(String jid)
    {
        return findContact(jid);
    }

    /**
     * A known contact takes the pushed values; an unknown one is added.
     */
    public static void updateContact(Contact contact)
    {
        Contact known = findContact(contact.jid);
        if ("remove".equals(contact.subscription))
        {
            contacts.removeElement(known);
            getPrimaryAccount().removeContact(known);
        }
        else if (known == null)
        {
            contacts.addElement(contact);
            getPrimaryAccount().addContact(contact);
        }
        else if (known != contact)
        {
            known.merge(contact);
        }
        placeInGroups(known == null ? contact : known, "remove".equals(contact.subscription));
    }

    /**
     * The contact is a member of the user group of each of its roster groups (a group not listed
     * yet is listed before the all-contacts group) and of no other user group.
     */
    private static void placeInGroups(Contact contact, boolean removed)
    {
        for (int i = 1; i < getAccountList().size() - 1; i++)
        {
            ((Account) accounts.elementAt(i)).removeContact(contact);
        }
        for (int g = 0; !removed && contact != null && contact.groups != null && g < contact.groups.length; g++)
        {
            Account group = findAccount(contact.groups[g]);
            if (group == null)
            {
                group = new Account(contact.groups[g]);
                group.setServer(getSettings().serverHost, getSettings().serverPort); // as a group made on the groups screen (Send message needs it)
                accounts.insertElementAt(group, accounts.size() - 1);
            }
            if (group != getPrimaryAccount())
            {
                group.addContact(contact);
            }
        }
    }

    /**
     * online tells whether the contact came online (it then moves to the front of the list),
     * removed whether it is dropped from the roster.
     */
    public static void updateContact(Contact contact, boolean removed, boolean online)
    {
        if (removed)
        {
            getPrimaryAccount().removeContact(findContact(contact.jid));
            placeInGroups(findContact(contact.jid), true);
            contacts.removeElement(findContact(contact.jid));
            return;
        }
        updateContact(contact);
        if (online)
        {
            Contact known = findContact(contact.jid);
            contacts.removeElement(known);
            contacts.insertElementAt(known, 0);
        }
    }

    /**
     * The presence shown for a contact: 1 online, 2 away, 3 extended away, 4 busy, 5 offline.
     */
    public static void applyPresence(Contact contact, PresenceStanza stanza)
    {
        int presence = 1;
        if (stanza.getType() == 3)
        {
            presence = 5;
        }
        else if ("away".equals(stanza.getShow()))
        {
            presence = 2;
        }
        else if ("xa".equals(stanza.getShow()))
        {
            presence = 3;
        }
        else if ("dnd".equals(stanza.getShow()))
        {
            presence = 4;
        }
        contact.setPresence(presence);
        contact.setOnline(presence != 5);
        contact.available = presence != 5;
        if (stanza.getStatus() != null)
        {
            contact.setStatusMessage(stanza.getStatus());
        }
    }

    /**
     * An incoming presence of a roster contact.
     */
    public static void handleIncoming(PresenceStanza stanza, int type)
    {
        String from = stanza.getFrom();
        Contact contact = findContact(from);
        if (isRoom(from))
        {
            controller.handleStanza(stanza, type);
        }
        else if (contact != null && (type == 2 || type == 3))
        {
            applyPresence(contact, stanza);
            // the home screen's row and its group's counts show it
            if (ChatScreen.chatList != null)
            {
                ChatScreen.chatList.setItemsFor(contact);
                controller.repaintCanvas();
            }
        }
        else if (type == 5 && from != null)
        {
            String jid = Contact.normalizeId(from);
            for (int i = 0; i < authRequests.size(); i++)
            {
                if (((Contact) authRequests.elementAt(i)).jid.equals(jid))
                {
                    return;
                }
            }
            authRequests.addElement(new Contact(jid, null, "none", "none", 0, null));
        }
    }

    public static Contact[] getContacts()
    {
        Contact[] list = new Contact[contacts.size()];
        contacts.copyInto(list);
        return list;
    }

    /**
     * The roster contacts, only the online ones when onlineOnly is true (the group member list
     * asks for all: a member not listed would leave the group when the list is saved).
     */
    public static Vector getAllContacts(boolean onlineOnly)
    {
        Vector v = new Vector();
        for (int i = 0; i < contacts.size(); i++)
        {
            Contact c = (Contact) contacts.elementAt(i);
            if (!onlineOnly || c.isOnline())
            {
                v.addElement(c);
            }
        }
        return v;
    }

    public static void loadContacts()
    {
        getSettings().contactsLoaded = true;
        getConnectionManager().sendRosterGet();
    }

    /** The phone-book matches that aren't contacts yet are asked for, each under its phone-book name. */
    public static void addContacts(Vector list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            Object o = list.elementAt(i);
            if (o instanceof Contact)
            {
                getConnectionManager().sendSubscribe(((Contact) o).jid, ((Contact) o).getNickname(), null);
            }
        }
    }

    public static void updateSelection()
    {
        selectedContact = pendingContact;
    }

    public static Contact getSelectedContact()
    {
        return selectedContact;
    }

    public static Contact getPendingContact()
    {
        Contact c = pendingContact;
        pendingContact = null;
        return c;
    }

    public static void copyArray(Object[] from, int fromIndex, Object[] to, int toIndex, int length)
    {
        System.arraycopy(from, fromIndex, to, toIndex, length);
    }

    // ---- user groups ----

    public static Vector getAccountList()
    {
        if (accounts == null)
        {
            accounts = new Vector();
            // the home list draws the chats header and open chats above the all-contacts row;
            // the all-contacts group closes the list: user groups go in before it (ContactsScreen)
            accounts.addElement(new AccountGroup(getString((short) 260)));
            accounts.addElement(new Account(getString((short) 257)));
        }
        return accounts;
    }

    public static Vector getAccounts()
    {
        return getAccountList();
    }

    public static Account getPrimaryAccount()
    {
        return (Account) getAccountList().elementAt(getAccountList().size() - 1);
    }

    /** The group opened on the groups screen, which the home screen lists; all contacts when none is (or it is gone). */
    public static Account getCurrentAccount()
    {
        return currentAccount == null || !getAccountList().contains(currentAccount) ? getPrimaryAccount() : currentAccount;
    }

    public static void setCurrentAccount(Account account)
    {
        currentAccount = account;
    }

    public static Account findAccount(String name)
    {
        for (int i = 0; i < getAccountList().size(); i++)
        {
            Panel a = (Panel) accounts.elementAt(i);
            if (a instanceof Account && a.name != null && a.name.equalsIgnoreCase(name))
            {
                return (Account) a;
            }
        }
        return null;
    }

    public static void setScreen(ContactsScreen s)
    {
        screen = s;
    }

    // ---- rooms ----

    /** A conference JID, a listed room's name or the name of the room being created. */
    public static boolean isRoom(String jid)
    {
        return jid != null && (jid.toLowerCase().indexOf("@conference.") != -1 || getInstance().find(jid) != null
            || pendingRoom != null && pendingRoom.name.equalsIgnoreCase(jid));
    }

    public static ChatRoom getPendingRoom()
    {
        return pendingRoom;
    }

    public static void setPendingRoom(ChatRoom room)
    {
        pendingRoom = room;
    }

    public static ChatRoom getCurrentRoom()
    {
        return currentRoom;
    }

    public static void setCurrentRoom(ChatRoom room)
    {
        currentRoom = room;
    }

    public static void updateRoomState()
    {
        if (currentRoom != null)
        {
            currentRoom.markUpdated(false);
        }
    }

    /**
     * The room of that name, made and listed when unknown.
     */
    public static void addRoom(String name)
    {
        if (getInstance().find(name) == null)
        {
            rooms.addElement(new ChatRoom(name + "@conference." + domain, name));
        }
    }

    public static void addRoom(Contact room)
    {
        if (findRoom(room.jid) == null)
        {
            rooms.addElement(room);
        }
    }

    /**
     * The listed rooms (the ChatRooms, which the chats header of the contact list shows).
     */
    public static Vector getChatRooms()
    {
        Vector v = new Vector();
        for (int i = 0; i < rooms.size(); i++)
        {
            if (rooms.elementAt(i) instanceof ChatRoom)
            {
                v.addElement(rooms.elementAt(i));
            }
        }
        return v;
    }

    public static Contact findRoom(String jid)
    {
        for (int i = 0; i < rooms.size(); i++)
        {
            Object o = rooms.elementAt(i);
            if (o instanceof Contact && bare(((Contact) o).jid).equals(bare(jid)))
            {
                return (Contact) o;
            }
        }
        return null;
    }

    public static void openRoom(ChatRoom room)
    {
        room.joined = true;
        currentRoom = room;
    }

    /**
     * The admins of the current room known so far (null when none).
     */
    public static String[] getRoomAdmins()
    {
        if (currentRoom == null || currentRoom.admins.isEmpty())
        {
            return null;
        }
        String[] admins = new String[currentRoom.admins.size()];
        currentRoom.admins.copyInto(admins);
        return admins;
    }

    public static App getRooms()
    {
        return getInstance();
    }

    /**
     * The listed room of that name.
     */
    public ChatRoom find(String name)
    {
        for (int i = 0; i < rooms.size(); i++)
        {
            Object o = rooms.elementAt(i);
            if (o instanceof ChatRoom && ((ChatRoom) o).name.equalsIgnoreCase(name))
            {
                return (ChatRoom) o;
            }
        }
        return null;
    }

    public static App getChatManager()
    {
        return getInstance();
    }

    public static App getChatService()
    {
        return getInstance();
    }

    public static App getRoomManager()
    {
        return getInstance();
    }

    public static void prepareChat()
    {
        currentRoom = null;
    }

    /**
     * Opens the chat with jid (its contact, when it is known) on the chat screen.
     */
    public void openChat(String jid, int type)
    {
        MainController.getInstance().addItem(findContact(jid));
    }

    /**
     * The open chats are the chat screen's (the transcript's tabs).
     */
    public Vector getOpenChats()
    {
        return MainController.getInstance().getContactList().getItems();
    }

    /**
     * The mark shown after a contact or room with unread messages.
     */
    public String getUnreadText(Contact contact)
    {
        return "*";
    }

    public String getRoomUnreadText(ChatRoom room)
    {
        return "*";
    }

    public void enterRoom(String name)
    {
        currentRoom = find(name);
        if (currentRoom != null)
        {
            currentRoom.joined = true;
        }
    }

    public void setListener(SessionTask listener)
    {
        roomListener = listener;
    }

    /**
     * Asks for the configuration form of a room just created.
     */
    public void configureRoom(String name)
    {
        getConnectionManager().sendRoomConfigRequest(name);
    }

    /** An answer about the configuration of the room being created, for the creation screen. */
    public void onRoomConfig(String name, int step)
    {
        if (roomListener != null)
        {
            roomListener.onRoomConfig(name, step);
        }
    }

    public void onRoomCreated(String name)
    {
        enterRoom(name);
    }

    public void join(String name)
    {
        addRoom(name);
        getConnectionManager().sendMucJoin(name, getUser(), true, null);
    }

    public void leave(String jid)
    {
        ChatRoom room = find(jid.indexOf('@') == -1 ? jid : jid.substring(0, jid.indexOf('@')));
        if (room != null)
        {
            room.joined = false;
        }
    }

    public Vector getPendingInvites()
    {
        return pendingInvites;
    }

    public static Vector getChatCache()
    {
        return chatCache;
    }

    public static Object getCurrentItem()
    {
        return currentItem;
    }

    // ---- notification inbox ----

    /**
     * Adds an inbox entry of a kind (1 message, 6 file, 7 voice message): the kind goes where the
     * inbox list reads it (fontSize), and the entry gets an id of its own (contactType).
     */
    public static void addEvent(int kind, MainController entry, String from)
    {
        entry.fontSize = kind;
        entry.contactType = ++lastEventId;
        events.addElement(entry);
    }

    public static void storeMessage(int kind, MainController entry, String id)
    {
        addEvent(kind, entry, id);
    }

    /** The entries of a kind, only the unread (not markedRead) ones when unreadOnly is true. */
    public static Vector getItemsByType(int kind, boolean unreadOnly)
    {
        Vector v = new Vector();
        for (int i = 0; i < events.size(); i++)
        {
            MainController entry = (MainController) events.elementAt(i);
            if (entry.fontSize == kind && (!unreadOnly || !entry.markedRead))
            {
                v.addElement(entry);
            }
        }
        return v;
    }

    public static int getUnreadCount(int kind)
    {
        return getItemsByType(kind, true).size();
    }

    public static int getUnreadTotal()
    {
        return getUnreadCount(1) + getUnreadCount(6) + getUnreadCount(7);
    }

    /** Marks the entry of this kind and id read or unread. */
    public static void setMessageRead(int kind, int id, boolean read)
    {
        Vector v = getItemsByType(kind, false);
        for (int i = 0; i < v.size(); i++)
        {
            MainController entry = (MainController) v.elementAt(i);
            if (entry.contactType == id)
            {
                entry.markedRead = read;
            }
        }
    }

    /** The contacts asking to see the user's presence (authorisation requests), as Contacts. */
    public static Vector getAuthRequests()
    {
        return authRequests;
    }

    public static Vector getPendingItems()
    {
        return pendingItems;
    }

    public static void clearNotifications()
    {
        for (Enumeration e = events.elements(); e.hasMoreElements();)
        {
            ((MainController) e.nextElement()).markedRead = true;
        }
    }

    public static void clearSearch()
    {
        currentItem = null;
    }

    // ---- named entries ----

    public static Vector getEntries()
    {
        if (entries == null)
        {
            entries = new Vector();
            byte[] data = readRecord("entries");
            if (data != null)
            {
                try
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    int n = in.readInt();
                    for (int i = 0; i < n; i++)
                    {
                        entries.addElement(new NamedEntry(in.readUTF(), in.readUTF()));
                    }
                }
                catch (Exception e)
                {
                    logError(e);
                }
            }
        }
        return entries;
    }

    public static EntryStore getEntryStore()
    {
        return new EntryStore(getEntries());
    }

    /**
     * Stores the given entries (new ones are added, at most 50 are kept) with the stored ones.
     */
    public static void saveEntries(NamedEntry[] list)
    {
        Vector all = getEntries();
        for (int i = 0; i < list.length; i++)
        {
            if (!all.contains(list[i]) && all.size() < 50)
            {
                all.addElement(list[i]);
            }
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(all.size());
            for (int i = 0; i < all.size(); i++)
            {
                NamedEntry e = (NamedEntry) all.elementAt(i);
                out.writeUTF(e.id == null ? "" : e.id);
                out.writeUTF(e.name == null ? "" : e.name);
            }
            writeRecord("entries", bytes.toByteArray());
        }
        catch (Exception e)
        {
            logError(e);
        }
    }

    public static void removeEntry(NamedEntry entry)
    {
        getEntries().removeElement(entry);
        saveEntries(new NamedEntry[0]);
    }

    public static void removeAllEntries()
    {
        getEntries().removeAllElements();
        saveEntries(new NamedEntry[0]);
    }

    // ---- phone book ----

    public static void addPhonebookEntry(ContactEntry entry)
    {
        phonebook.addElement(entry);
    }

    /**
     * The numbers of the phone-book entries, in entry order: what the contact picker puts in the text box.
     */
    public static Vector getPhonebookNumbers(boolean all)
    {
        Vector ids = new Vector();
        for (int i = 0; i < phonebook.size(); i++)
        {
            ids.addElement(((ContactEntry) phonebook.elementAt(i)).getDescriptions()[0]);
        }
        return ids;
    }

    /**
     * {name, icon name (none)} of the phone-book entry at i: the picker's row text and icon.
     */
    public static String[] getContactEntry(int i)
    {
        ContactEntry e = (ContactEntry) phonebook.elementAt(i);
        return new String[] {e.getName(), null};
    }

    public static void savePhonebook(Command[] list)
    {
        writeRecord("phonebook", String.valueOf(list == null ? 0 : list.length).getBytes());
    }

    public static void onPhonebookSent()
    {
        matchedContacts.removeAllElements();
    }

    public static void prepareSync()
    {
        matchedContacts.removeAllElements();
    }

    /**
     * The entries not sent before (the stored count tells how many were).
     */
    public static Vector findNewEntries(Command[] list)
    {
        Vector v = new Vector();
        int sent = 0;
        byte[] data = readRecord("phonebook");
        if (data != null)
        {
            sent = Integer.parseInt(new String(data));
        }
        for (int i = sent; i < list.length; i++)
        {
            v.addElement(list[i]);
        }
        return v;
    }

    public static Command[] getUnmatchedEntries()
    {
        return unmatched;
    }

    /**
     * The phone-book entries that none of the matched contacts (phonebookroster contact elements,
     * by guid) names: the ones an SMS invitation can go to.
     */
    public static void keepUnmatched(Vector contacts)
    {
        Command[] book = MainController.getPhoneNumbers();
        Vector rest = new Vector();
        for (int i = 0; book != null && i < book.length; i++)
        {
            boolean matched = false;
            for (int j = 0; contacts != null && j < contacts.size() && !matched; j++)
            {
                matched = String.valueOf(book[i].getGuid()).equals(((XmlElement) contacts.elementAt(j)).getAttribute("guid"));
            }
            if (!matched)
            {
                rest.addElement(book[i]);
            }
        }
        unmatched = new Command[rest.size()];
        rest.copyInto(unmatched);
    }

    public static void storeMatches(Vector list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            // one entry a jid: every phone-book batch's result asks for the matches again, and each
            // answer brings new Contact objects
            Contact c = (Contact) list.elementAt(i);
            boolean known = false;
            for (int j = 0; j < matchedContacts.size() && !known; j++)
            {
                known = c.jid.equals(((Contact) matchedContacts.elementAt(j)).jid);
            }
            if (!known)
            {
                matchedContacts.addElement(c);
            }
        }
    }

    public static void notifyMatches(Vector list)
    {
        if (list.size() > 0)
        {
            pendingItems.addElement(list);
        }
    }

    public static Vector getMatchedContacts()
    {
        return matchedContacts;
    }

    public static void finishSync()
    {
        pendingItems.removeAllElements();
    }

    // ---- avatars and transfers (the instance) ----

    public static App getRosterManager()
    {
        return getInstance();
    }

    /**
     * The avatar service answered the discovery (started with the services): the own avatar for
     * the me area is asked for.
     */
    public static void onAvatarDiscovery()
    {
        getConnectionManager().sendAvatarRequest(getOwnBareJid());
    }

    public void requestAvatar(String sid, String jid, String md5)
    {
        transfers.put(sid, new Object[] {jid, new ByteArrayOutputStream()});
        getConnectionManager().sendAvatarTransferRequest(jid, md5, sid);
    }

    public void startTransfer(String sid, int size)
    {
        if (!transfers.containsKey(sid))
        {
            transfers.put(sid, new Object[] {null, new ByteArrayOutputStream()});
        }
    }

    public void openTransfer(String sid, int blockSize)
    {
        startTransfer(sid, blockSize);
    }

    /**
     * Adds a Base64 block to the transfer.
     */
    public void appendData(String sid, String data)
    {
        Object[] t = (Object[]) transfers.get(sid);
        if (t != null)
        {
            byte[] bytes = Base64.decode(data);
            ((ByteArrayOutputStream) t[1]).write(bytes, 0, bytes.length);
        }
    }

    public boolean hasTransfer(String sid)
    {
        return transfers.containsKey(sid);
    }

    /**
     * Ends the transfer and keeps its image as the avatar of its JID.
     */
    public String finishTransfer(String sid)
    {
        Object[] t = (Object[]) transfers.remove(sid);
        String jid = (String) t[0];
        if (jid != null)
        {
            byte[] bytes = ((ByteArrayOutputStream) t[1]).toByteArray();
            try
            {
                avatars.put(bare(jid), Image.createImage(bytes, 0, bytes.length));
            }
            catch (Exception e)
            {
                logError(e);
            }
        }
        return jid;
    }

    public Image getAvatar(String jid)
    {
        return jid == null ? null : (Image) avatars.get(bare(jid));
    }

    public void updateAvatar(Image image)
    {
        profile.avatar = image;
    }

    /**
     * The contact list's avatar target: an avatar not held yet is asked for once per selection.
     */
    public void select(String jid)
    {
        if (isConnected() && getAvatar(jid) == null && !jid.equals(selectedJid))
        {
            getConnectionManager().sendAvatarRequest(jid);
        }
        selectedJid = jid;
    }

    public void deselect()
    {
        selectedJid = null;
    }

    public void clear()
    {
        transfers.clear();
        avatars.clear();
    }
}
