/*
 * Keeps one shared connection to a chat server and translates between it and the rest of the
 * program; the link is either a TcpConnection to serverHost on port 5222 (connection type 1) or a
 * ContactView opened on boshUrl (type 2). Every outgoing request takes the same path: a send
 * method builds a stanza through MainController and passes it to dispatchStanza. dispatchStanza
 * then starts a send task for it, parks it in pendingQueue for flushPendingQueue to drain later,
 * or drops it. Incoming stanzas enter handleStanza, which splits them by class and hands each one
 * to the controller, the ConnectionListener, the MessageSink, App or CommandQueue. Nearly all
 * state is static and the constructor sets it, so every instance shares one transport, listener,
 * queue and reconnector; only connectionType and uploadType belong to an instance. Login ends when
 * handleStanza sees a features or handshake-success stanza and calls onLoginComplete.
 */
package unnamed;


import java.util.Enumeration;
import java.util.Vector;

public class ChatConnectionManager {
    public static String clientType;
    /**
     * Built once when the class loads, so the value stays fixed for the life of the process;
     * sendBindRequest passes it to MainController.bindResource as the resource to bind.
     */
    public static final String clientId = new StringBuffer().append("Chatapp_MIDP")
            .append(ContactListPanel.randomInt(10000, System.currentTimeMillis())).toString();
    /**
     * Used only while connectionType is 1. It is null until startConnection creates it. While it
     * is null, dispatchStanza queues outgoing stanzas and reports the connection as lost.
     */
    private static TcpConnection tcpConnection;
    /**
     * Receives the iq and other stanzas that handleStanza does not handle itself; it may be null,
     * and every use checks for that first.
     */
    private static MessageSink stanzaListener;
    /**
     * Holds the last media type passed to startUpload.
     */
    private String uploadType;
    /**
     * Static although the constructor assigns it through this, so the most recently built
     * manager's controller serves all instances, including the static startConnection.
     */
    private static MainController controller;
    private static ConnectionListener listener;
    /**
     * FIFO of stanzas that could not be sent yet. The constructor creates it, so dispatchStanza
     * and flushPendingQueue need a manager to have been built first.
     */
    private static Vector pendingQueue;
    /**
     * Used only while connectionType is 2; startConnection creates and starts it, and disconnect
     * detaches and closes it.
     */
    private static ContactView boshConnection;
    private static ConnectionCallback callback;
    /**
     * Starts at 1 (static block); countAttempt hands out the current value and then advances it.
     */
    private static int attemptCount;
    /**
     * True between a finished login (onLoginComplete) and the next disconnect, handleError or send
     * with no TCP connection; startConnection only re-reports onConnected while this is set.
     */
    private static boolean connected;
    /**
     * True while startConnection is opening a transport. handleError reads it to decide between
     * reconnecting (attempt running) and reporting a lost connection (attempt not running).
     */
    private static boolean attemptRunning;
    private static String domain;
    private static String serverHost;
    private static String boshUrl;
    /**
     * Cleared at the start of every startConnection and set only by a handshake-success stanza.
     * Over connection type 2 it gates which stanzas dispatchStanza sends and whether a features
     * stanza completes login.
     */
    private static boolean handshakeDone;
    /**
     * Created in the constructor, so resumeReconnect and reconnect can call it without a null
     * check once a manager exists.
     */
    private static ConnectionThread reconnector;
    /**
     * Feature and client-type strings; all but voiceFeature and wapClientType are assigned in the
     * static block below.
     */
    public static String voiceFeature = "voice-v1";
    public static String voiceRpFeature;
    public static String webClientType;
    public static String mobileClientType;
    public static String wapClientType = "chatapp-wap";
    public static String groupChatFeature;
    public static String gpsFeature;
    public static String notifiableOnFeature;
    public static String notifiableOffFeature;
    /**
     * Equals clientType and groupChatFeature joined by one space.
     */
    public static String groupChatCapabilities;
    /**
     * When true, handleError always reports a lost connection as onConnectionLost(true),
     * handleStanza stops waiting for the handshake before completing login, and a
     * handshake-success stanza goes to stanzaListener instead. disconnect clears it.
     */
    public static boolean testingConnection;
    /**
     * 1 selects the TcpConnection path and 2 the ContactView path; for any other value,
     * sendInitialRequest and disconnect do nothing, and dispatchStanza takes the non-TCP branch.
     */
    private int connectionType = 1;

    static {
        // Runs once at class load, before any constructor, so every field assigned here is ready
        // when the first manager is built.
        clientType = "chatapp-midp";
        groupChatFeature = "groupchat-v1";
        voiceRpFeature = "voice-rp-v1";
        webClientType = "chatapp-web";
        mobileClientType = "chatapp-mobile";
        gpsFeature = "gps-v1";
        notifiableOnFeature = "notifiable-on";
        notifiableOffFeature = "notifiable-off";
        groupChatCapabilities = "chatapp-midp groupchat-v1";
        domain = "chatapp.example";
        serverHost = "o.chatapp.example";
        boshUrl = "http://bosh.chatapp.example:80/http-bind/";

        attemptRunning = false;
        testingConnection = false;
        handshakeDone = false;
        reconnector = null;

        // Starting at 1 makes the first countAttempt call return 1.
        attemptCount = 1;
    }

    /**
     * Sends queued stanzas oldest first while holding the queue's lock, so another thread's
     * dispatchStanza cannot append to the queue mid-drain. Each stanza is removed only after its
     * dispatch returns. If a dispatch throws, that stanza stays at the head with the rest behind
     * it, and the drain ends silently.
     */
    public void flushPendingQueue() {
        try {
            synchronized (pendingQueue) {
                while (pendingQueue.size() > 0) {
                    dispatchStanza((XmlElement) pendingQueue.elementAt(0));
                    pendingQueue.removeElementAt(0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the value before the increment: with attemptCount at 1, the call returns 1 and
     * leaves 2.
     */
    static int countAttempt() {
        int current = attemptCount;
        attemptCount = attemptCount + 1;
        return current;
    }

    /**
     * Sends presence type 2 with server mask 2 and the fixed avatar id "65535"; the other presence
     * overloads pass null for that id.
     */
    public void sendAvailablePresence(String to, String priority, String status, String avatarFile) {
        sendPresence(2, to, priority, 2, status, avatarFile, "65535");
    }

    /**
     * Although written through this, the field is static, so one callback serves every manager.
     */
    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public void setStanzaListener(MessageSink listener) {
        stanzaListener = listener;
    }

    // MainController.onContactAdded: an upload of this media type ("voicemessage" or a file) to the
    // file store begins: the screen holding the data (MainController.avatarCache) sends the offer
    public void startUpload(String mediaType) {
        // The type is recorded even when avatarCache is null; in that case nothing else happens.
        uploadType = mediaType;
        if (MainController.avatarCache != null) {
            MainController.avatarCache.startUpload(mediaType);
        }
    }

    public int getConnectionType() {
        return this.connectionType;
    }

    /**
     * Static accessors such as this one give helper objects built with a manager reference (the
     * send tasks, MD5Digest, ConnectionThread) access to private state.
     */
    static int getConnectionTypeOf(ChatConnectionManager connectionManager) {
        return connectionManager.connectionType;
    }

    /**
     * Returns the value it stored so a caller can assign and test in one expression; setListener,
     * setAttemptCount, setConnected and setConnecting follow the same pattern.
     */
    static int setConnectionTypeOf(ChatConnectionManager connectionManager, int value) {
        connectionManager.connectionType = value;
        return value;
    }

    static TcpConnection getTcpConnection() {
        return tcpConnection;
    }

    static ConnectionListener getListener() {
        return listener;
    }

    static MainController getController() {
        return controller;
    }

    static Vector getPendingQueue() {
        return pendingQueue;
    }

    static ContactView getBoshConnection() {
        return boshConnection;
    }

    /**
     * Reports attemptRunning, the flag startConnection raises while it opens a transport.
     */
    static boolean isConnecting() {
        return attemptRunning;
    }

    static int getAttemptCount() {
        return attemptCount;
    }

    static boolean isConnected() {
        return connected;
    }

    /**
     * Instance form of isConnected; both read the same static flag.
     */
    public boolean isActive() {
        return connected;
    }

    public String getDomain() {
        return domain;
    }

    static ConnectionListener setListener(ConnectionListener connectionListener) {
        listener = connectionListener;
        return connectionListener;
    }

    static int setAttemptCount(int value) {
        attemptCount = value;
        return value;
    }

    static boolean setConnected(boolean value) {
        connected = value;
        return value;
    }

    static boolean setConnecting(boolean value) {
        attemptRunning = value;
        return value;
    }

    /**
     * reconnector is set by the constructor, so this needs only a built manager.
     */
    public void resumeReconnect() {
        reconnector.resume();
    }

    /**
     * Clears the attempt flag before raising connected, so a handleError arriving during the
     * onConnected callback takes the reported-loss path instead of reconnecting. listener is used
     * without a null check, so one must be set before login can finish.
     */
    private void onLoginComplete() {
        attemptRunning = false;
        connected = true;
        listener.onConnected();
    }

    /**
     * Sends the same stanza as sendRosterRequest.
     */
    public void sendRosterGet() {
        dispatchStanza(MainController.rosterRequest());
    }

    public void sendPrivacyGet() {
        dispatchStanza(MainController.privacyGet());
    }

    public void sendRstHuRequest() {
        dispatchStanza(MainController.buildRstHuRequest());
    }

    public void sendRosterRequest() {
        dispatchStanza(MainController.rosterRequest());
    }

    /**
     * The SASL and handshake steps below go through dispatchStanza like any other request. Over
     * connection type 2 they are sent only if handshakeDone is set or
     * MainController.isMessageStanza accepts them; otherwise they are dropped, not queued.
     */
    public void sendSaslAuth() {
        dispatchStanza(MainController.buildSaslAuth());
    }

    public void sendSaslEmptyResponse() {
        dispatchStanza(MainController.buildSaslEmptyResponse());
    }

    public void sendSaslResponse(String text) {
        dispatchStanza(MainController.buildSaslResponse(text));
    }

    public void sendHandshakeResponse(XmlElement challenge) {
        dispatchStanza(MainController.decodeHandshake(challenge));
    }

    public void sendRhRequest() {
        dispatchStanza(MainController.buildRhRequest());
    }

    public void sendSessionRequest() {
        dispatchStanza(controller.sessionRequest());
    }

    public void sendBindRequest() {
        // Binds the resource to clientId, which stays the same across reconnects in one process.
        dispatchStanza(MainController.bindResource(clientId));
    }

    public void sendAvatarSetRequest() {
        dispatchStanza(controller.avatarSetRequest(App.getOwnJid()));
    }

    public void sendNotificationRosterRequest() {
        dispatchStanza(controller.notificationRosterRequest(App.getOwnJid()));
    }

    public void sendAvatarDiscoInfo() {
        dispatchStanza(controller.avatarDiscoInfo(App.getOwnJid()));
    }

    public void sendSmsTemplateQuery(String language) {
        dispatchStanza(MainController.inviteTemplateQuery(App.getOwnJid(), "sms", language));
    }

    public void sendRoomItems(String jid) {
        dispatchStanza(MainController.buildRoomItemsRequest(jid));
    }

    public void sendPacket(Packet iq) {
        dispatchStanza(iq);
    }

    public void sendRosterItemSet(String jid, String name, int subscription, String[] groups) {
        dispatchStanza(MainController.buildRosterItemSet(jid, name, subscription, groups));
    }

    public void sendRoomSearch(String category, int start, int maxResults, boolean searchOwners) {
        dispatchStanza(MainController.buildRoomSearchIq(category, start, maxResults, searchOwners));
    }

    /**
     * The shorter overloads pass null for every argument they omit (status, avatar file, avatar
     * id).
     */
    public void sendPresence(int type, String to, String priority, int serverMask) {
        sendPresence(type, to, priority, serverMask, null, null, null);
    }

    public void sendPresence(int type, String to, String priority, int serverMask, String status, String avatarFile) {
        sendPresence(type, to, priority, serverMask, status, avatarFile, null);
    }

    public void sendPresence(int type, String to, String priority, int serverMask, String status,
            String avatarFile, String avatarId) {
        dispatchStanza(MainController.buildPresenceStanza(type, to, priority, serverMask, status, avatarFile, avatarId));
    }

    public void sendSafRequest(Contact[] contacts, String fileName, String description, String size, String sid, boolean voice, long duration) {
        dispatchStanza(MainController.buildSafRequest(App.getOwnJid(), contacts, fileName, description, size, sid, voice, duration));
    }

    public void sendValidate(String type, String number, String resource, String countryCode) {
        dispatchStanza(MainController.buildValidate(App.getOwnJid(), type, number, resource, countryCode));
    }

    public void sendMucInvite(String room, String invitee, int type, String reason) {
        dispatchStanza(MainController.mucInvite(room, App.getOwnJid(), invitee, type, reason));
    }

    public void sendMucJoin(String room, String nickname, boolean includeOccupants, String password) {
        // The room name is lower-cased before the join is built, as in sendRoomLeave and
        // sendGroupChatMessage, so differently cased names reach one address.
        dispatchStanza(MainController.buildMucJoin(room.toLowerCase(), nickname, includeOccupants, password));
    }

    public void sendRegisterAccount(String service, String username, String password) {
        // Builds the service address "service.serverDomain"; for example, service "gw" with server
        // domain "chatapp.example" gives "gw.chatapp.example".
        StringBuffer serviceJid = new StringBuffer(100);
        serviceJid.append(service);
        serviceJid.append(".");
        serviceJid.append(App.getServerDomain());
        dispatchStanza(controller.registerAccount(serviceJid.toString(), username,
                password));
    }

    public void sendRosterSet(String[] contactJids, String[] names, String[][] groups) {
        dispatchStanza(MainController.buildRosterSet(contactJids, names, groups));
    }

    public void sendAvatarTransferRequest(String jid, String md5, String sid) {
        dispatchStanza(MainController.buildAvatarRequest(jid, md5, sid));
    }

    public void sendSubscribe(String to, String nick, String id) {
        dispatchStanza(MainController.subscribe(App.getOwnJid(), to, nick, id));
    }

    public void sendAvatarCheck(String jid, String md5) {
        // Passes controller.getOffset() through without checking it, whereas sendStatusQuery sends
        // only when the offset is positive.
        int offset = controller.getOffset();
        dispatchStanza(MainController.avatarCheckUpdate(jid, md5, App.getOwnJid(), offset));
    }

    public void sendRemoveContact(String contactId, String sender) {
        dispatchStanza(MainController.removeContact(contactId, App.getOwnJid(), sender));
    }

    public void sendRenameContact(String from, String to) {
        dispatchStanza(MainController.renameContact(from, App.getOwnJid(), to));
    }

    /**
     * Builds the same stanza as sendResult: an iq result from the own JID to from, echoing id.
     */
    public void sendCreateResult(String id, String from) {
        dispatchStanza(MainController.createResultStanza(App.getOwnJid(), from, id));
    }

    // MainController's file-offer handling: accept the stream offer (id, sender), acknowledge an iq
    public void sendSiAccept(String id, String from) {
        dispatchStanza(MainController.streamInitResult(id, from));
    }

    public void sendResult(String id, String from) {
        dispatchStanza(MainController.createResultStanza(App.getOwnJid(), from, id));
    }

    // The phone book upload: the whole book, or a merge with the entries that are new
    // the upload in batches of 200 (sendPhoneBookInBatches, which nothing else calls)
    public void sendPhoneBook(String from, Command[] phoneBook) {
        sendPhoneBookInBatches(from, phoneBook);
    }

    /**
     * A null iq from the merge builder is dropped by dispatchStanza's null check;
     * sendPhoneBookMerge requests the phonebook roster in that case instead.
     */
    public void sendPhoneBook(String from, Command[] phoneBook, Vector newEntries) {
        dispatchStanza(MainController.buildPhoneBookMergeIq(from, phoneBook, newEntries));
    }

    public void sendPlainAccount(String id, boolean refuse) {
        dispatchStanza(MainController.buildPlainAccountIq(App.getOwnJid(), id, refuse));
    }

    public void sendProfileSet(Response profile, int type) {
        dispatchStanza(MainController.buildProfileSet(App.getOwnJid(), profile, type));
    }

    public void sendSecureAccount(String id, boolean refuse) {
        dispatchStanza(MainController.buildSecureAccountIq(App.getOwnJid(), id, refuse));
    }

    public void sendSwitchedAccount(String id, boolean refuse) {
        dispatchStanza(MainController.buildSwitchedAccountIq(App.getOwnJid(), id, refuse));
    }

    public void sendInviteSms(String[] numbers, String language) {
        // Adds the account's resource, which the other account iqs here do not send.
        dispatchStanza(MainController.buildInviteSmsIq(App.getOwnJid(), App.getAccount().resource, numbers, language));
    }

    public void sendRoomLeave(String room) {
        dispatchStanza(MainController.createConferenceUnavailable(room.toLowerCase(), App.getAccount().resource));
    }

    public void sendBlockRequest(String jid) {
        dispatchStanza(MainController.blockRequest(App.getAccount().resource, jid));
    }

    public void sendDeleteRequest(String to) {
        dispatchStanza(MainController.deleteRequest(to, App.getOwnJid()));
    }

    public void setPushNotifications(boolean enabled) {
        dispatchStanza(MainController.buildPushNotificationSet(App.getOwnJid(), enabled));
    }

    public void sendPhotoRequest(String jid) {
        dispatchStanza(MainController.photoRequest(App.getOwnJid(), jid));
    }

    public void sendProfileRequest(String jid) {
        // Always asks for view 5, and flags the request as for the own profile when jid equals the
        // own bare JID; the two-argument overload lets the caller choose the view.
        dispatchStanza(MainController.profileRequest(App.getOwnJid(), jid, jid.equals(App.getOwnBareJid()), 5));
    }

    public void sendMoodRequest(String jid) {
        dispatchStanza(MainController.moodRequest(App.getOwnJid(), jid));
    }

    public void sendInviteLanguageRequest(int seq) {
        dispatchStanza(MainController.inviteLanguageRequest(seq));
    }

    public void sendLookupRequest(String jid) {
        dispatchStanza(MainController.lookupRequest(jid));
    }

    public void sendNotifyRequest(String to) {
        dispatchStanza(MainController.notifyRequest(to));
    }

    public void sendGroupRequest(String to) {
        dispatchStanza(MainController.groupRequest(to));
    }

    public void sendConferenceRequest(String to) {
        dispatchStanza(MainController.conferenceRequest(to));
    }

    public void sendRoomConfigRequest(String room) {
        dispatchStanza(MainController.buildRoomConfigRequest(room));
    }

    public void sendRoomConfig(String room, String password) {
        dispatchStanza(MainController.buildRoomConfigSet(room, password));
    }

    public void sendDisconnectRequest(String from) {
        dispatchStanza(MainController.disconnectRequest(from));
    }

    public void sendPrivacyRequest(String from) {
        dispatchStanza(MainController.privacyRequest(from));
    }

    public void sendRegisterRequest(String to) {
        dispatchStanza(MainController.registerRequest(to));
    }

    public void sendAuthRequest(String to) {
        dispatchStanza(MainController.authRequest(to));
    }

    public void sendVersionRequest(String to) {
        dispatchStanza(MainController.versionRequest(to));
    }

    public void sendDiscoInfo(String to) {
        dispatchStanza(MainController.discoInfo(to));
    }

    public void sendAvatarRequest(String jid) {
        // Sends even when controller.getOffset() is zero or negative, unlike sendStatusQuery.
        dispatchStanza(MainController.avatarRequest(App.getOwnJid(), jid, controller.getOffset()));
    }

    public void sendDiscoItems(String to) {
        dispatchStanza(MainController.requestTo(to));
    }

    public void sendStatusText(String text) {
        dispatchStanza(MainController.statusText(text));
    }

    public void sendPingTo(String to) {
        dispatchStanza(MainController.pingRequest(to));
    }

    public void sendVoiceRequest(String to) {
        dispatchStanza(MainController.voiceRequest(to));
    }

    public void sendRoomInvite(String room, String[] jids) {
        dispatchStanza(MainController.buildMucInvite(jids, room));
    }

    public void sendMucIgnore(Vector toIgnore, Vector toUnignore, String room) {
        dispatchStanza(MainController.buildMucIgnoreList(toIgnore, toUnignore, room));
    }

    public void sendIgnoreListRequest(String room) {
        dispatchStanza(MainController.buildRoomIgnoreRequest(App.getOwnJid(), room));
    }

    public void sendPrivacyItemUpdate(String list, String jid) {
        dispatchStanza(MainController.privacyItemUpdate(list, jid));
    }

    public void sendUnbanRequest(String roomJid, String jid) {
        dispatchStanza(MainController.buildUnbanRequest(roomJid, jid));
    }

    public void sendFileForward(Contact[] contacts, String text) {
        dispatchStanza(MainController.buildFileForward(contacts, text));
    }

    public void sendRosterXInvite(Contact[] contacts, Contact target) {
        dispatchStanza(MainController.buildRosterXInvite(contacts, target));
    }

    public void sendLocationCorrection(String stanzaId, String location) {
        dispatchStanza(controller.locationCorrection(stanzaId, location));
    }

    public void sendStreamInitResult(String id, String to) {
        dispatchStanza(controller.streamInitResult(id, to));
    }

    public void sendKickRequest(String roomJid, String nickname) {
        dispatchStanza(MainController.buildKickRequest(roomJid, nickname));
    }

    public void sendBanRequest(String roomJid, String jid) {
        dispatchStanza(MainController.buildBanRequest(roomJid, jid));
    }

    public void sendModeratorGrant(String room, String jid, String nick) {
        dispatchStanza(MainController.grantModerator(App.getOwnJid(), room, jid, nick));
    }

    public void sendNormalMessage(String to, String body) {
        // The body is XML-escaped before it becomes the stanza text; type 1 is the type
        // handleStanza's first message case reads.
        MessageStanza msg = new MessageStanza(to, ContactListPanel.escapeXml(body));
        msg.setMessageType(1);
        dispatchStanza(msg);
    }

    public void sendGroupChatMessage(String room, String body) {
        if (body != null && body.length() > 0) {
            MessageStanza msg = new MessageStanza(
                    new StringBuffer().append(room.toLowerCase()).append("@conference.").append(domain).toString(),
                    ContactListPanel.escapeXml(body));
            msg.setMessageType(3);
            dispatchStanza(msg);
        }
    }

    /**
     * Resets to the TcpConnection path and clears the attempt flag before starting the worker
     * thread, so each start uses connection type 1 whatever type the last one used.
     */
    public void startConnect() {
        connectionType = 1;
        attemptRunning = false;
        new Thread(new MD5Digest(this, null)).start();
    }

    /**
     * Every field set here is static: building a second manager replaces the controller, listener,
     * reconnector and queue for all instances, and stanzas left in the old queue are no longer
     * reachable through this class.
     */
    public ChatConnectionManager(MainController controller, ConnectionListener listener) {
        this.controller = controller;
        this.listener = listener;
        reconnector = new ConnectionThread(this, null);
        pendingQueue = new Vector();
    }

    /**
     * While an attempt is running, an error counts as a failed attempt, and reconnect hands over
     * to the reconnector. Otherwise the loss is reported only if the manager was connected, and
     * only once, because connected is cleared first. The argument is true while testing; otherwise
     * it is whether error is null: handleError(null) gives onConnectionLost(true), an IOException
     * gives false.
     */
    public void handleError(Throwable error) {
        if (!attemptRunning) {
            if (listener != null && connected) {
                connected = false;
                attemptRunning = false;
                if (testingConnection) {
                    listener.onConnectionLost(true);
                } else {
                    listener.onConnectionLost(error == null);
                }
            }
        } else {
            reconnect();
        }
    }

    public void sendChatToAll(String[] jids, String message) {
        // One separate type 1 message per JID, each through sendNormalMessage; an empty array
        // sends nothing.
        for (int i = 0; i < jids.length; i++) {
            sendNormalMessage(jids[i], message);
        }
    }

    public void sendProfileRequest(String jid, int view) {
        String from = App.getOwnBareJid();
        // A null jid means the own bare JID, which also makes the own-profile flag true.
        if (jid == null) {
            jid = from;
        }
        dispatchStanza(MainController.profileRequest(from, jid, jid.equals(from),
                view));
    }

    public void sendStatusQuery(String jid) {
        String ownJid = App.getOwnJid();
        int offset = controller.getOffset();
        // No request is sent when the controller's offset is zero or negative.
        if (offset > 0) {
            dispatchStanza(MainController.avatarRequest(ownJid, jid, offset));
        }
    }

    public static void stopActivity() {
        // Static, so it reads the type of the manager App returns; ActivityTracker is stopped only
        // for the TcpConnection path.
        if (App.getConnectionManager().connectionType == 1) {
            ActivityTracker.stop();
        }
    }

    public void notifyStatusCode(int code) {
        if (listener != null) {
            listener.onStatusCode(code);
        }
    }

    /**
     * Clears only the attempt flag; connected keeps its value, so a later reconnect does nothing
     * if it was still true.
     */
    public void handleException(Exception exception) {
        attemptRunning = false;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    public void reconnect() {
        // Does nothing while connected. Otherwise it clears the attempt flag before starting the
        // reconnector, so a later handleError reports a loss instead of calling reconnect again.
        if (!connected) {
            attemptRunning = false;
            reconnector.start();
        }
    }

    public void pauseReconnect() {
        if (reconnector != null) {
            reconnector.pause();
        }
    }

    public void resetReconnectDelay() {
        // Any exception from the reconnector is swallowed, so callers need no handling.
        try {
            if (reconnector != null) {
                reconnector.resetDelay();
            }
        } catch (Exception ignored) {
        }
    }

    public void sendRangeRequest(int[] range) {
        try {
            // range must hold at least two ints. A null or shorter array throws inside the try,
            // and nothing is sent.
            dispatchStanza(MainController.nccRequest(domain, range[0], range[1], controller.getListCount(),
                    controller.getListIndex()));
        } catch (Exception ignored) {
        }
    }

    public void sendPhoneBookMerge(String from, Command[] phoneBook, Vector deletedEntries) {
        Packet iq = MainController.buildPhoneBookMergeIq(from, phoneBook, deletedEntries);
        // A null merge iq means there is nothing to merge. The phonebook roster is requested
        // instead, with App.onPhonebookSent called before that request goes out.
        if (iq != null) {
            dispatchStanza(iq);
        } else {
            iq = controller.phonebookRosterRequest(App.getOwnJid());
            App.onPhonebookSent();
            dispatchStanza(iq);
        }
    }

    public void sendClientVersion() {
        String appVersion = ChatApp.getVersion();
        // A missing or empty version is reported as "0.0.0"; the iq always carries the label
        // "Beta" plus ChatApp's platform and device model.
        if (appVersion == null || appVersion.length() == 0) {
            appVersion = "0.0.0";
        }
        if (appVersion.length() == 0) {
            appVersion = "0.0.0";
        }
        dispatchStanza(MainController.buildVersionIq(appVersion, "Beta", ChatApp.getPlatform(), ChatApp.getDeviceModel()));
    }

    public void sendInitialRequest() {
        // Over TCP the stream-open stanza goes through dispatchStanza; over type 2, boshConnection
        // sends it, so startConnection must already have created that connection.
        switch (connectionType) {
            case 1:
                dispatchStanza(MainController.buildStreamOpen());
                return;
            case 2:
                boshConnection.sendInitialRequest();
                return;
            default:
                return;
        }
    }

    public void disconnect() {
        // All session flags are cleared before the transport is touched. After setManager(null),
        // the transport still holds its object, but tcpConnection is not set to null here; the
        // next startConnection closes it and sets it to null.
        ActivityTracker.reset();
        attemptRunning = false;
        testingConnection = false;
        MainController.sessionActive = false;
        connected = false;
        switch (connectionType) {
            case 1:
                if (tcpConnection != null) {
                    tcpConnection.setManager(null);
                    tcpConnection.disconnect();
                }
                return;
            case 2:
                if (boshConnection != null) {
                    boshConnection.setManager(null);
                    boshConnection.close();
                    return;
                }
                return;
            default:
                return;
        }
    }

    static void startConnection(ChatConnectionManager manager) {
        // handshakeDone is reset on every call, even when already connected.
        handshakeDone = false;
        if (!connected) {
            attemptRunning = true;
            MainController.loginStep = 0;
            try {
                // Any old TcpConnection is closed and released before a new attempt, whatever the
                // connection type.
                if (tcpConnection != null) {
                    tcpConnection.close();
                    tcpConnection = null;
                }
                String host = serverHost;
                switch (manager.connectionType) {
                    case 1:
                        try {
                            if (tcpConnection != null) {
                                tcpConnection.resume();
                                return;
                            }
                            // A fresh TcpConnection wraps a ConnectionThread for serverHost port
                            // 5222 and this manager. If building or starting it throws,
                            // onDisconnected is reported with no null check, and attemptRunning
                            // stays true.
                            tcpConnection = new TcpConnection(new ConnectionThread(host, 5222, ""), manager);
                            tcpConnection.start();
                            return;
                        } catch (Exception e) {
                            listener.onDisconnected();
                            return;
                        }
                    case 2:
                        // Over type 2 a new ContactView replaces any earlier one, and it is
                        // started at once.
                        boshConnection = ContactView.connect(domain, boshUrl, manager);
                        boshConnection.start();
                        return;
                    default:
                        return;
                }
            } catch (SecurityException e) {
                controller.startContactPairTask(33, null, null, App.getString((short) 288), controller);
            } catch (OutOfMemoryError oom) {
                MainController.collectGarbage();
            } catch (Throwable throwable) {
                attemptRunning = false;
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        } else if (listener != null) {
            listener.onConnected();
        }
    }

    private void dispatchStanza(XmlElement stanza) {
        if (stanza != null) {
            // Over connection type 2, a stanza is sent once the handshake is done or if
            // MainController.isMessageStanza accepts it. A MessageStanza that fails both tests is
            // queued for flushPendingQueue, and any other stanza is dropped.
            if (connectionType != 1) {
                if (handshakeDone || MainController.isMessageStanza(stanza)) {
                    new StanzaSendTask(this, stanza).start();
                    return;
                } else if (stanza instanceof MessageStanza) {
                    pendingQueue.addElement(stanza);
                    return;
                } else {
                    return;
                }
            } else if (tcpConnection != null) {
                new StanzaQueueTask(this, stanza).start();
                ActivityTracker.touch();
                return;
            } else {
                pendingQueue.addElement(stanza);
                connected = false;
                if (listener != null) {
                    listener.onConnectionLost(false);
                    return;
                }
                return;
            }
        }
    }

    // Large phonebooks are uploaded in batches of 200 entries.
    public void sendPhoneBookInBatches(String from, Command[] phoneBook) {
        // Example: 450 entries go out as a sync iq with entries 0 to 199, then merge iqs with
        // entries 200 to 399 and 400 to 449, leaving pendingBatches at 2. With exactly 200 entries
        // the loop never runs, and pendingBatches stays 0. Below 200, a single sync iq goes out
        // and pendingBatches is left unchanged.
        if (200 <= phoneBook.length) {
            // pendingBatches counts the merge batches after the first. handleStanza lowers it by
            // one for each phonebook response and saves the phonebook only once it is zero or
            // below.
            PhonebookUpload.pendingBatches = 0;
            Command[] batch = new Command[200];
            App.copyArray(phoneBook, 0, batch, 0, 200);
            dispatchStanza(MainController.buildPhoneBookSyncIq(from, batch));
            for (int offset = 200; offset < phoneBook.length; offset += 200) {
                PhonebookUpload.pendingBatches++;
                int length = 200;
                // Cuts the last batch short: at offset 400 of 450, 400 + 200 >= 450 gives length
                // 50.
                if ((length + offset) >= phoneBook.length) {
                    length = phoneBook.length - offset;
                }
                batch = new Command[length];
                App.copyArray(phoneBook, offset, batch, 0, length);
                Packet iq = MainController.buildPhoneBookMergeIq(from, batch, null);
                if (iq != null) {
                    dispatchStanza(iq);
                }
            }
            return;
        }
        dispatchStanza(MainController.buildPhoneBookSyncIq(from, phoneBook));
    }

    public void sendContactChat(Contact to, String body, int chatState, boolean groupChat) {
        // Logged before the address is chosen, so even a message that the final check never sends
        // is counted.
        MainController.logMessageSent();
        MessageStanza msg;
        if (to.getRoom() != null) {
            msg = new MessageStanza(to.getOccupantJid(), ContactListPanel.escapeXml(body));
            msg.setMessageType(2);
            msg.setFrom(new StringBuffer().append(to.getRoom()).append("@conference.")
                    .append(App.getServerDomain()).append("/").append(App.getAccount().resource).toString());
        } else {
            msg = new MessageStanza(to.getFullJid(), ContactListPanel.escapeXml(body));
            msg.setMessageType(2);
        }
        // A chat state is attached when the contact supports them or the message is for group
        // chat; only then is the chat-message counter logged.
        if (to.chatStatesSupported || groupChat) {
            MainController.logChatMessageSent();
            msg.setChatState(chatState);
        }
        // An empty body is still sent to a contact that supports chat states, carrying only the
        // state. A group chat contact without that support gets nothing when the body is empty.
        if ((body != null && body.length() > 0) || to.chatStatesSupported) {
            dispatchStanza(msg);
        }
    }

    /**
     * Handles only the first non-null action list, in the order add, modify, delete, so an update
     * carrying both add and delete items processes only the adds.
     */
    private void sendContactGroupUpdate(Contact contact, String from, Vector exts) {
        Contact[] add = MainController.parseRosterItemsByAction(exts, "add");
        Contact[] modify = MainController.parseRosterItemsByAction(exts, "modify");
        Contact[] remove = MainController.parseRosterItemsByAction(exts, "delete");
        if (add != null) {
            // A sender with no '@' that ends in ".domain", such as "gw.chatapp.example", has its
            // added items that are not yet known set in the roster straight away, each followed by
            // presence type 5. Adds from any other sender go to controller task 6, and only when a
            // contact is given, so roster-x iqs (contact null) from users are dropped.
            if (from.indexOf("@") == -1 && from.endsWith(new StringBuffer().append(".").append(domain).toString())) {
                for (int i = 0; i < add.length; i++) {
                    Contact addedContact = add[i];
                    Contact knownContact = App.findContact(addedContact.jid);
                    if (knownContact == null) {
                        sendRosterItemSet(addedContact.jid, addedContact.getName(), 0, null);
                        sendPresence(5, addedContact.jid, "0", 0);
                    }
                }
            } else if (contact != null) {
                controller.startTaskWithArray(6, contact, add);
            }
        } else if (modify != null) {
            for (int i = 0; i < modify.length; i++) {
                Contact changedContact = modify[i];
                // A modify re-sets the roster item with its new name and groups, then sends
                // presence type 5 like an add.
                sendRosterItemSet(changedContact.jid, changedContact.getName(), 0, changedContact.groups);
                sendPresence(5, changedContact.jid, "0", 0);
            }
        } else if (remove != null) {
            for (int i = 0; i < remove.length; i++) {
                // Deletion is a roster set with subscription value 4 and no name or groups.
                sendRosterItemSet(remove[i].jid, null, 4, null);
            }
        }
    }

    /**
     * Routes by stanza class. Each branch catches its own exceptions and runs garbage collection
     * on OutOfMemoryError, so the outer handler, which reports onConnectionLost(false), only sees
     * exceptions thrown outside those branches, such as from ActivityTracker.touch.
     */
    public void handleStanza(XmlElement stanza) {
        try {
            if (stanza instanceof Packet) {
                Packet iq = (Packet) stanza;
                int type = iq.getType();
                try {
                    // Avatar packets go to the controller first; only if it returns false do they
                    // fall through to the type switch.
                    if (!MainController.isAvatarPacket(iq) || !controller.handleAvatarStanza(iq, type)) {
                        switch (type) {
                            case 1:
                                // A ping gets an empty result from the own JID back to the sender
                                // with the same id. A version or disco-info query gets a reply
                                // carrying the app version ("0.0.0" if missing). Any other type 1
                                // iq is ignored.
                                if (!MainController.isPingRequest(iq)) {
                                    if (MainController.isVersionQuery(iq) || MainController.isDiscoInfo(iq)) {
                                        String to = iq.getFrom();
                                        String id = iq.getId();
                                        String appVersion = ChatApp.getVersion();
                                        if (appVersion == null || appVersion.length() == 0) {
                                            appVersion = "0.0.0";
                                        }
                                        // Disco info is tested first, so an iq matching both tests
                                        // gets the disco result.
                                        dispatchStanza(MainController.isDiscoInfo(iq) ? MainController.buildDiscoResult(to, id, appVersion) : MainController.versionResult(to, id));
                                    }
                                    break;
                                }
                                dispatchStanza(MainController.createResultStanza(App.getOwnJid(), iq.getFrom(), iq.getId()));
                                break;
                            case 2:
                                // Roster and roster-x iqs are acted on only when isTrusted()
                                // holds; untrusted ones are dropped, not forwarded. A roster push
                                // updates the listener and is acknowledged by id.
                                if (MainController.isRosterIq(iq)) {
                                    if (iq.isTrusted()) {
                                        Contact[] items = MainController.parseRosterItems(iq);
                                        if (listener != null) {
                                            listener.onRosterUpdate(items);
                                        }
                                        dispatchStanza(MainController.createIdResult(iq.getId()));
                                        break;
                                    }
                                } else if (MainController.isRosterXIq(iq)) {
                                    if (iq.isTrusted()) {
                                        String from = iq.getFrom();
                                        Vector exts = MainController.getRosterXItemsFromIq(iq);
                                        if (exts != null) {
                                            // Passes a null contact, so an add action from a
                                            // sender that is not a service address is ignored (see
                                            // sendContactGroupUpdate).
                                            sendContactGroupUpdate(null, from, exts);
                                            break;
                                        }
                                    }
                                } else if (stanzaListener != null) {
                                    stanzaListener.onIq(iq, type);
                                    break;
                                }
                                break;
                            case 3:
                                // A type 3 iq that is invalid or untrusted is dropped. The rest
                                // are checked in order: other-profile, then phonebook response,
                                // then phonebook roster, then the stanzaListener.
                                if (!iq.isValid() || !iq.isTrusted()) {
                                    break;
                                } else {
                                    if (!MainController.isOtherProfileIq(iq)) {
                                        if (!MainController.isFf001Response(iq)) {
                                            if (!MainController.isPhonebookRoster(iq)) {
                                                if (stanzaListener != null) {
                                                    stanzaListener.onIq(iq, type);
                                                    break;
                                                }
                                            } else {
                                                // Each contact element needs a numeric guid and an
                                                // entry child; a JID lacking '@' makes the substring
                                                // call throw. Any of these failures abandons the
                                                // whole stanza through the branch's catch.
                                                Vector contacts = iq.getChild("phonebookroster").getChildren("contact");
                                                Vector phoneNumbers = null;
                                                Vector newContacts = null;
                                                if (contacts != null) {
                                                    Enumeration elems = contacts.elements();
                                                    phoneNumbers = new Vector(contacts.size());
                                                    newContacts = new Vector(contacts.size());
                                                    Vector seenJids = new Vector();
                                                    while (elems.hasMoreElements()) {
                                                        XmlElement element = (XmlElement) elems.nextElement();
                                                        int guid = Integer.parseInt(element.getAttribute("guid"));
                                                        XmlElement jidElement = (element.getChild("entry")).getChild("jid");
                                                        if (jidElement != null) {
                                                            String jid = jidElement.getText();
                                                            // The nickname starts as the JID's local part and is
                                                            // replaced by the name of the first local phone
                                                            // entry with the same guid, if there is one.
                                                            Contact c = new Contact(jid, jid.substring(0, jid.indexOf("@")), "none", "none", 0, null);
                                                            for (int k = 0; k < (MainController.getPhoneNumbers()).length; k++) {
                                                                if ((MainController.getPhoneNumbers())[k].getGuid() == guid) {
                                                                    c.setNickname((MainController.getPhoneNumbers())[k].getName());
                                                                    break;
                                                                }
                                                            }
                                                            // A JID seen earlier in this stanza is skipped, so
                                                            // two elements for the same JID yield one match. A
                                                            // JID already in App's contacts goes only into
                                                            // phoneNumbers, not newContacts.
                                                            if (!seenJids.contains(jid)) {
                                                                seenJids.addElement(jid);
                                                                if (App.findContact(jid) == null) {
                                                                    newContacts.addElement(c);
                                                                }
                                                                phoneNumbers.addElement(c);
                                                            }
                                                        }
                                                    }
                                                }
                                                // App.keepUnmatched gets the raw contact list, which
                                                // may be null, and the two result lists are queued
                                                // as one item for CommandQueue.
                                                App.keepUnmatched(contacts);
                                                Object[] matches = {phoneNumbers, newContacts};
                                                CommandQueue.getInstance().enqueue(matches, 3, 3);
                                                break;
                                            }
                                        } else {
                                            // For each "e" child, l is compared with each local
                                            // phone entry's hashCode() and g is the guid to store;
                                            // a value that does not parse stays 0. There is no
                                            // break, so every entry with that hash gets the guid:
                                            // l="12345" g="7" gives guid 7 to all entries whose
                                            // hashCode() is 12345.
                                            XmlElement pbElement = iq.getChild("pb");
                                            if (pbElement != null) {
                                                Enumeration elems = pbElement.getChildren("e").elements();
                                                while (elems.hasMoreElements()) {
                                                    Object obj = elems.nextElement();
                                                    XmlElement element;
                                                    if (obj instanceof XmlElement) {
                                                        element = (XmlElement) obj;
                                                    } else {
                                                        element = null;
                                                    }
                                                    if (element != null) {
                                                        int hash = 0;
                                                        int guid = 0;
                                                        try {
                                                            hash = Integer.parseInt(element.getAttribute("l"));
                                                        } catch (NumberFormatException ne) {
                                                        }
                                                        try {
                                                            guid = Integer.parseInt(element.getAttribute("g"));
                                                        } catch (NumberFormatException ne) {
                                                        }
                                                        for (int j = 0; MainController.getPhoneNumbers() != null && j < (MainController.getPhoneNumbers()).length; j++) {
                                                            if ((MainController.getPhoneNumbers())[j].hashCode() == hash) {
                                                                (MainController.getPhoneNumbers())[j].setGuid(guid);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A response with no pb child clears the local
                                                // phonebook.
                                                controller.clearPhonebook();
                                                MainController.onPhonebookMissing();
                                            }
                                            // Continuing the 450-entry example (pendingBatches 2):
                                            // the first two responses lower the count to 1 and
                                            // then 0, and the third saves the phonebook. Every
                                            // response, whether saved or not, is followed by a new
                                            // phonebook roster request.
                                            if (PhonebookUpload.pendingBatches <= 0) {
                                                App.savePhonebook(MainController.getPhoneNumbers());
                                            } else {
                                                PhonebookUpload.pendingBatches--;
                                            }
                                            Packet iqRoster = controller.phonebookRosterRequest(App.getOwnJid());
                                            App.onPhonebookSent();
                                            dispatchStanza(iqRoster);
                                            break;
                                        }
                                    } else {
                                        controller.handleOtherProfile(iq, type);
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                // Type 4 iqs go to the controller if they are other-profile iqs,
                                // otherwise to the stanzaListener when one is set.
                                if (MainController.isOtherProfileIq(iq)) {
                                    controller.handleOtherProfile(iq, type);
                                } else if (stanzaListener != null) {
                                    stanzaListener.onIq(iq, type);
                                }
                                break;
                        }
                    }
                } catch (OutOfMemoryError ignore) {
                    MainController.collectGarbage();
                } catch (Exception e) {
                }
            } else if (stanza instanceof MessageStanza) {
                MessageStanza message = (MessageStanza) stanza;
                try {
                    String id = message.getId();
                    String from = message.getFrom();
                    String body = message.getBody();
                    boolean groupMessage = false;
                    Contact contact = null;
                    if (message.getMessageType() == 3) {
                        int slash = from.indexOf("/");
                        if (slash != -1) {
                            String nick = from.substring(slash + 1);
                            String senderJid = new StringBuffer().append(nick).append("@").append(domain).toString();
                            contact = App.findContact(senderJid);
                            if (contact == null) {
                                contact = new Contact(senderJid, nick, null, null, 0, null);
                            }
                        } else {
                            groupMessage = true;
                        }
                    } else {
                        // An unknown sender whose address contains "@conference" (any case) is
                        // looked up as a room or added as one; any other unknown sender gets a
                        // temporary Contact that is not stored.
                        contact = App.findContact(from);
                        if (contact == null) {
                            if (from.toLowerCase().indexOf("@conference") != -1) {
                                contact = App.findRoom(from);
                                if (contact == null) {
                                    contact = new Contact(from, null, null, null, 0, null, false);
                                    App.addRoom(contact);
                                }
                            } else {
                                contact = new Contact(from, null, null, null, 0, null);
                            }
                        }
                    }
                    // The kinds below are exclusive and tested in order: nickname update, roster-x
                    // contacts, room invite, voice message, ordinary message by type, then file
                    // transfer.
                    if (MainController.hasNick(message)) {
                        if (contact != null) {
                            String nick = MainController.getNickName(message);
                            if (nick != null) {
                                contact.setNickname(nick);
                                App.updateContact(contact);
                                // A new nickname is stored in App and the contact's row refreshed;
                                // a message carrying a nick element is not processed further.
                                controller.getContactList().refresh(contact);
                            }
                        }
                    } else if (MainController.isRosterXMessage(message)) {
                        MainController.logContactsReceived();
                        Vector exts = MainController.getRosterXItems(message);
                        if (exts != null) {
                            sendContactGroupUpdate(contact, from, exts);
                        }
                    } else if (MainController.hasInviteElement(message)) {
                        String jid = MainController.getInviteFrom(message);
                        Contact inviter = App.findContact(jid);
                        // Invites are acted on only when the inviter is a known contact. The room
                        // is joined at once with the own resource as nickname and occupants
                        // requested, and the controller gets a request named after the inviter's
                        // local part.
                        if (inviter != null) {
                            String room = MainController.getUserFromMessage(message);
                            App.addRoom(room);
                            sendMucJoin(room, App.getAccount().resource, true, null);
                            String nickname = jid.substring(0, jid.indexOf("@"));
                            AccountRequest req = new AccountRequest(nickname);
                            req.roomJid = room;
                            req.inviterJid = jid;
                            controller.onRoomInvite(req, inviter);
                        }
                    } else if (MainController.isVoiceMessage(message)) {
                        MainController.logMessageVoiceReceived();
                        controller.onContactRemoved(message);
                    } else if (!MainController.isFileTransfer(message)) {
                        if (!MainController.isIgnored(message)) {
                            switch (message.getMessageType()) {
                                case 1:
                                    if (contact != null) {
                                        int status = message.getChatState();
                                        // A type 1 message without a chat state (-1) is stored in
                                        // the inbox only if it has a non-empty id, and the
                                        // callback and controller are told only when a callback is
                                        // set. With a chat state, only the state goes to the
                                        // controller, with a null body.
                                        if (status == -1) {
                                            MainController.logInboxReceived();
                                            if (id != null && id.length() > 0) {
                                                MainController entry = new MainController(0, contact.jid, contact.getDisplayName(), null, false);
                                                entry.messageText = body;
                                                App.storeMessage(1, entry, id);
                                                if (callback != null) {
                                                    callback.onIncoming(1);
                                                    controller.handleUpdate(3);
                                                    break;
                                                }
                                            }
                                        } else {
                                            contact.chatStatesSupported = status != -1;
                                            controller.addMessage(contact, null, null, status);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (contact != null) {
                                        // The resource from the sender's full JID is kept, and
                                        // chat-state support is recorded on every message. The
                                        // body is added with the current time; the callback and
                                        // controller update follow only when the id is non-empty.
                                        String resource = Contact.resourceOf(from);
                                        if (resource != null) {
                                            contact.setResource(resource);
                                        }
                                        int status = message.getChatState();
                                        contact.chatStatesSupported = status != -1;
                                        controller.addMessage(contact, body, ContactListPanel.formatTime(System.currentTimeMillis()), status);
                                        if (id != null && id.length() > 0) {
                                            if (callback != null) {
                                                callback.onIncoming(2);
                                            }
                                            controller.handleUpdate(2);
                                            break;
                                        }
                                    }
                                    break;
                                case 3:
                                    String roomJid = MainController.getUserFromMessage(message);
                                    Object conference = null;
                                    if (App.getRooms() != null) {
                                        conference = App.getRooms().find(roomJid);
                                    }
                                    if (conference != null) {
                                        if (!groupMessage) {
                                            if (contact != null && !App.getOwnJid().toLowerCase().startsWith(contact.jid.toLowerCase())) {
                                                controller.addMessageFrom(conference, contact, body, ContactListPanel.formatTime(System.currentTimeMillis()));
                                                if (id != null && id.length() > 0) {
                                                    callback.onIncoming(3);
                                                    controller.handleUpdate(2);
                                                    break;
                                                }
                                            }
                                        } else {
                                            controller.addRoomInfo(conference, body);
                                            break;
                                        }
                                    }
                                    break;
                                case 5:
                                    // Error messages need a non-empty id. A delivery error marks
                                    // the message rejected; any other error marks it failed,
                                    // except the exact combination of code 406, type 3 and
                                    // condition 5, which is ignored.
                                    if (id != null && id.compareTo("") != 0) {
                                        if (!MainController.isDeliveryError(message)) {
                                            if (message.getErrorCode() != 406 || MainController.getErrorType(message) != 3 || MainController.getErrorCondition(message) != 5) {
                                                controller.onMessageFailed(id, true, true);
                                                break;
                                            }
                                        } else {
                                            controller.onMessageRejected(id);
                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                    } else {
                        MainController.logMessageFileReceived();
                        controller.onContactAdded(message);
                    }
                } catch (OutOfMemoryError ignore) {
                    MainController.collectGarbage();
                } catch (Exception e) {
                }
            } else if (stanza instanceof PresenceStanza) {
                PresenceStanza presence = (PresenceStanza) stanza;
                try {
                    // Presence of every type goes straight to App, with its type.
                    App.handleIncoming(presence, presence.getType());
                } catch (OutOfMemoryError ignore) {
                    MainController.collectGarbage();
                } catch (Exception e) {
                }
            } else {
                try {
                    if (MainController.isFeaturesStanza(stanza)) {
                        // DIGEST-MD5 is enabled, once, when the server lists it in any letter
                        // case; later features stanzas skip the scan.
                        if (!App.isDigestAuthEnabled()) {
                            String[] mechanisms = MainController.getSaslMechanisms(stanza);
                            if (mechanisms != null) {
                                for (int i = 0; i < mechanisms.length; i++) {
                                    if (mechanisms[i].toUpperCase().equals("DIGEST-MD5")) {
                                        App.enableDigestAuth();
                                        break;
                                    }
                                }
                            }
                        }
                        // Over type 2, and when not testing, a features stanza before the
                        // handshake finishes is ignored and returns early, which also skips the
                        // activity touch below.
                        if (!testingConnection && connectionType == 2 && !handshakeDone) {
                            return;
                        }
                        onLoginComplete();
                    } else if (!testingConnection && MainController.isHskSuccess(stanza)) {
                        handshakeDone = true;
                        onLoginComplete();
                    } else {
                        if (stanzaListener != null) {
                            stanzaListener.onStanza(stanza);
                        }
                    }
                } catch (OutOfMemoryError ignore) {
                    MainController.collectGarbage();
                } catch (Exception e) {
                }
            }
            // Only TCP sessions mark activity here, after every stanza that reaches this point,
            // whether or not its branch threw.
            if (connectionType == 1) {
                ActivityTracker.touch();
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onConnectionLost(false);
            }
        }
    }
}
