package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Contact;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public class MainController implements ActionListener, Action, ActionListener2, ValueListener, StanzaListener {
    protected static Screen activeDialog;
    private static short pendingPopupType;
    private static short pendingCounter;
    private static String pendingPopupText;
    private static boolean returnToLogin;
    private static boolean signingOut;
    private static boolean suspended;
    private static boolean popupPending;
    private static boolean hidden;
    private static SessionTask sessionTask;
    private static SavedScreen savedScreen;
    private static ContactIndex chatIndex;
    private static Cache cache;
    private static ChoiceListScreen choiceScreen;
    private static ContactsScreen contactsScreen;
    private static ChatScreen chatScreen;
    private static SelectScreen selectScreen;
    private static MenuScreen currentScreen;
    private static Hashtable analyticsParams;
    private static CanvasBase canvas;
    private static Command[] commands;
    private static Nimbuzz midlet;
    private static ContactView contactView;
    private static App app;
    private static MenuScreen displayedScreen;
    private static short pendingAction;
    private static boolean analyticsEnabled;
    private static int selectionIndex;
    private static String pendingPopupDetail;
    private static boolean loggedIn;
    private static boolean chatInBackground;
    public static boolean alertActive;
    public static boolean saveOnExit;
    public static boolean canvasShown;
    public static short displayMode;
    public static int[] statusValues;
    public static GameScreen gameScreen;
    public static Notifier notifier;
    public static Vector pendingItems;
    public static int counter;
    public static int resultCode;
    public static boolean multiSelect;
    public static String statusText;
    public static String infoText;
    public static int httpTimeout;
    public static boolean optionEnabled;
    public static int tcpTimeout = 10000;
    public static boolean silentMode;

    private MenuScreen previousScreen;
    private int pendingRequest;
    private boolean recorderAvailable;
    private ConnectTask pollTask;
    private Object[] selectedItems;
    private Timer timer;
    private Contact profileContact;
    private ContactGroup detailScreen;
    private Contact[] contactList;
    private MenuScreen2 subMenu;
    private Popup popup;
    private Contact[] recipients;
    private ContactIndex savedChatIndex;
    private boolean recordingForSelf;
    private boolean retryAfterPermission;
    private boolean voiceMessagesSupported;
    private boolean chatIndexSaved;
    private boolean dismissed;
    private boolean connectEventHandled;
    private boolean running;
    public int rowHeight;
    public String label;
    public String title;
    public String subtitle;
    public int position;
    public boolean selected;
    public String description;
    public boolean enabled;
    public String extraText;
    public String requestTarget;
    public String mediaType;
    public String resultText;
    boolean checked;

    /**
     * The notifier is replaced before the connect-event check, so the new one is in place even
     * when the refresh is skipped.
     */
    public void startNotifications(int kind, ContactView dispatcher) {
        notifier = null;
        notifier = new Notifier(kind, dispatcher);
        if (checkConnectEvent(kind)) {
            refreshChat();
        }
    }

    /**
     * Any previous dialog is disposed before the new one is built, so at most one activeDialog
     * exists.
     */
    public void startTask(int taskType, ValueListener target) {
        releaseIqListener();
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void startTaskWithParams(int taskType, Contact contact, String title, ValueListener target) {
        releaseIqListener();
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, contact, title, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void startTaskWithText(int taskType, String text, String[] lines, ValueListener target) {
        releaseIqListener();
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, text, lines, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    /**
     * Unlike the other task starters, this one leaves gameScreen in place.
     */
    public void startContactPairTask(int taskType, Contact contact, String first, String second, ValueListener target) {
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
        activeDialog = new Screen(taskType, contact, first, second, target);
        activeDialog.layout();
        dispatchPacket(activeDialog);
    }

    public void showDialog(int kind, GroupChat group) {
        if (contactsScreen == null) {
            contactsScreen = new ContactsScreen(kind, group);
        } else {
            contactsScreen.setMode(kind);
            contactsScreen.setGroupChat(group);
        }
        contactsScreen.layout();
        currentScreen = contactsScreen;
        dispatchPacket(contactsScreen);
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
                this.showHomeScreen(false);
                repaintCanvas();
                break;
            case 7:
            case 9:
                resetPopup();
                showObjectScreen(20, App.getCurrentItem());
                break;
            case 6:
                resetPopup();
                showMainScreen();
                break;
            case 1:
                // Remembers the visible chat index so returnToRoster can bring it back after the
                // options screen.
                if (displayedScreen instanceof ContactIndex) {
                    savedChatIndex = (ContactIndex) displayedScreen;
                    chatIndexSaved = true;
                }
                resetPopup();
                chatScreen.showOptions(true);
                break;
            case 5:
                resetPopup();
                startPollingConnect(true);
                break;
        }
    }

    /**
     * Code 3 requires the current screen to implement Refreshable; otherwise the cast throws. Code
     * 2 also marks the popup as dismissed before it is cleared.
     */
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
                showHomeScreen(false);
                CommandQueue.getInstance().flush();
                break;
            case 7:
            case 8:
            case 9:
            case 6:
            case 4:
                resetPopup();
                repaintCanvas();
                CommandQueue.getInstance().flush();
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
     * State 1 resumes and starts in the background, state 2 stops activity, and other states are
     * ignored.
     */
    public void handleSocketStatus(int state) {
        if (state == 1) {
            setVisibilityFlags(false, true);
            startWithDefault((short) 2, false);
        } else if (state == 2) {
            stopActivity();
        }
    }

    /**
     * Same as startPollingConnect except that pendingAction is 2 instead of 1.
     */
    public void sendConnect(boolean userTriggered) {
        pendingAction = 2;
        if (userTriggered) {
            startTaskWithParams(79, null, App.getString((short) 671), this);
        }
        ConnectTask task = new ConnectTask(this);
        task.setListener(this);
        task.start();
    }

    public void startPollingConnect(boolean userTriggered) {
        pendingAction = 1;
        if (userTriggered) {
            startTaskWithParams(79, null, App.getString((short) 671), this);
        }
        ConnectTask task = new ConnectTask(this);
        task.setListener(this);
        task.start();
    }

    /**
     * Runs once per settings lifetime. The seen flag is set before any work, so a later kind 30 or
     * 32 falls through and returns true. Returns false only on that first handled event, which
     * makes startNotifications skip refreshChat. An account id that is null or empty also opens
     * task 38.
     */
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
     * With no entries, pendingAction 3 records that the entry prompt is open.
     */
    public void showMainScreen() {
        if (!App.getSettings().singleAccount) {
            ListEntry[] entries = App.getEntries();
            if (entries == null || entries.length == 0) {
                pendingAction = 3;
                startTaskWithParams(7, null, App.getString((short) 283), this);
                return;
            }
            startRosterTask((short) 1, entries, (short) 9);
        } else {
            startContactTask(12, null);
        }
    }

    /**
     * Open chats are closed before disconnecting. signingOut is set before clearStateAndPoll so
     * that onLoadComplete sees it and forces a return to login.
     */
    public void logout() {
        if (analyticsEnabled) {
            com.a.a.a.b("onExitThroughSignOut");
        }
        ContactIndex ref = chatIndex;
        if (ref != null && ref.getItems().size() > 0) {
            ref.closeAll();
        }
        App.getConnectionManager().disconnect();
        running = false;
        signingOut = true;
        clearStateAndPoll();
        chatScreen = null;
        app.clear();
        loggedIn = false;
        App.reset();
        App.currentUser = null;
        ContactView.reset();
    }

    /**
     * The pending contact is opened after the home or chat screen is shown, so previousScreen
     * records that screen.
     */
    public void restoreSession() {
        if (chatIndex == null || chatIndex.getItems() == null || chatIndex.getItems().size() <= 0) {
            showHomeScreen(false);
        } else {
            restoreChat();
        }
        Contact pending = App.getPendingContact();
        if (pending != null) {
            this.previousScreen = currentScreen;
            startChatWith(1, pending, false);
        }
    }

    /**
     * Chat state is stored only when at least one chat is open.
     */
    public void pauseSession() {
        if (chatIndex != null && chatIndex.getItems() != null && chatIndex.getItems().size() > 0) {
            chatIndex.pause();
            chatIndex.storeState();
        }
        MenuScreen content = chatScreen;
        if (content != null) {
            content.pause();
            content.stopTimers();
        }
        Helper.stop();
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
        releaseIqListener();
        addItem(item);

        if (0 == 0) {
            currentScreen = chatIndex;
            this.dispatchPacket(chatIndex);
            chatInBackground = false;
        }

        refreshChatList();
        chatScreen.refresh();
    }

    /**
     * Acts only while the chat index is not visible: the chat is queued in the background and the
     * chat list is highlighted.
     */
    private void showItemScreen(Object item) {
        if (displayedScreen != chatIndex && currentScreen != chatIndex) {
            chatInBackground = true;
            this.addItem(item);
            ChatScreen content = chatScreen;
            if (content != null) {
                content.setHighlighted(true);
                content.update();
            }
        }
    }

    /**
     * When the chat list is not shown, opening the group creates and shows it. The notice is then
     * tagged GROUP for the group, or OTHER when added to the current chat.
     */
    public void addGroupMember(GroupChat group, Contact contact) {
        if (displayedScreen != chatIndex && currentScreen != chatIndex) {
            this.openChat(group);
            chatIndex.addNotice(group, "GROUP", App.formatString((short) 165, contact.getDisplayName()));
        } else {
            chatIndex.select(group);
            chatIndex.addNotice(chatIndex.getCurrent(), "OTHER", App.formatString((short) 166, contact.getDisplayName()));
        }
    }

    /**
     * A flags value of -1 means no state change. A null or empty text only updates the state.
     */
    public void addMessage(Contact sender, String text, String timestamp, int flags) {
        if (flags != -1 && chatIndex != null) {
            chatIndex.setState(sender, flags);
        }
        if (text != null && text.length() > 0) {
            showItemScreen(sender);
            chatIndex.addMessage(sender, sender.getDisplayName(), text, timestamp);
            dispatchPacket(sender);
        }
    }

    public void addMessageFrom(Object screen, Contact contact, String text, String timestamp) {
        if (text != null && text.length() > 0) {
            showItemScreen(screen);
            chatIndex.addMessage(screen, contact.getDisplayName(), text, timestamp);
            dispatchPacket(screen);
        }
    }

    public void addRoomInfo(Object screen, String message) {
        if (message != null && message.length() > 0) {
            chatIndex.addNotice(screen, "ROOMINFO", message);
        }
    }

    /**
     * Works on a local copy so the field can be reset between the check and the call without a
     * null dereference.
     */
    public void refreshOnPopup() {
        Popup snapshot = popup;
        if (snapshot != null && snapshot.isDone()) {
            resetPopup();
        }
    }

    /**
     * State is saved and flushed before exit, because Nimbuzz.exit ends the application.
     */
    public void exitApp() {
        running = false;
        if (saveOnExit) {
            App.saveState(App.getState());
            App.flush();
        }
        Nimbuzz.exit();
    }

    public void returnToChat() {
        SavedScreen saved = savedScreen;
        if (saved != null) {
            currentScreen = saved;
            this.dispatchPacket(currentScreen);
        }
    }

    /**
     * One-shot: the saved index is cleared after it is restored.
     */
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
        chatIndex = null;
        if (App.getChatCache() != null) {
            App.getChatCache().removeAllElements();
        }
    }

    public void setCurrentUserJid(String jid) {
        if (currentScreen != null && currentScreen instanceof ChatScreen2) {
            ((ChatScreen2) currentScreen).setJid(jid);
        }
    }

    /**
     * pendingAction is cleared for any error, but only a SecurityException is reported.
     */
    public void handleError(Exception e) {
        pendingAction = -1;
        if (e instanceof SecurityException) {
            showMessage(App.getString((short) 249), false, false);
        }
    }

    /**
     * mediaType must be non-null. Voice messages go ahead only when they are supported.
     */
    public void onContactAdded(ValueListener target) {
        if (!this.mediaType.equals("voicemessage") || this.voiceMessagesSupported) {
            startTaskWithParams(1, null, App.getString((short) 281), target);
            App.getConnectionManager().setMessageSink((MessageSink) chatScreen);
            App.getConnectionManager().startUpload(this.mediaType);
        } else {
            showMessage(App.getString((short) 495), false, false);
        }
    }

    private void handleFormPacket(Packet form) {
        if (!form.getType().equals("NOthrPrflFS")) {
            showMessage(App.getString((short) 417), false, false);
        } else {
            startTaskWithParams(49, profileContact, App.getString((short) 417), null);
        }
    }

    /**
     * A matching existing contact opens task 3 with its name. Otherwise a type 5 request is sent
     * for the name.
     */
    public void setCurrentUserName(String userName) {
        Contact[] contacts = App.getContacts();

        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].matches(userName)) {
                startTaskWithParams(3, null, App.formatString((short) 183, contacts[i].name), this);
                return;
            }
        }

        App.getConnectionManager().sendRequest(5, userName, null, 0);
        showMessage(App.getString((short) 421), false, false);
    }

    /**
     * recordingForSelf is cleared first so later data goes to the recipients path. An empty
     * recording clears the busy state and returns before stopActivity.
     */
    public void handleData(byte[] data, long id) {
        if (recordingForSelf) {
            recordingForSelf = false;
            if (data == null || data.length <= 0) {
                setBusy(false);
                showHomeScreen(false);
                this.showMessage(App.getString((short) 501), true, false);
                return;
            } else {
                sendToContacts(41, null, false, null, data, 0L);
            }
        } else {
            sendToContacts(40, null, false, recipients, data, id);
        }
        stopActivity();
    }

    /**
     * When not recording for self, non-fatal errors and fatal errors of other types show nothing.
     */
    public void handleIoError(Exception e, boolean fatal) {
        if (!recordingForSelf) {
            if (fatal) {
                if (e instanceof SecurityException) {
                    showMessage(App.getString((short) 502), true, false);
                } else if (e instanceof IOException) {
                    showMessage(App.getString((short) 500), true, false);
                } else if (e instanceof MediaException) {
                    showMessage(App.getString((short) 501), true, false);
                }
            }
        } else {
            recordingForSelf = false;
            if (e instanceof SecurityException) {
                showMessage(App.getString((short) 502), true, false);
            } else {
                setSuspended(false, false);
                showMessage(App.getString((short) 501), false, false);
            }
        }
    }

    /**
     * Returns true only when recording is both supported and allowed. When it is unsupported but a
     * recorder is available, task 62 is started and the retry flag is kept for setSuspended.
     */
    public boolean ensureConnected(boolean retry) {
        Settings settings = App.getSettings();
        if (!settings.recordingSupported) {
            if (recorderAvailable) {
                startTask(62, this);
                this.retryAfterPermission = retry;
                return false;
            }
            this.showMessage(App.getString((short) 501), false, false);
            return false;
        } else if (settings.recordingSupported && !settings.recordingAllowed) {
            this.showMessage(App.getString((short) 501), false, false);
            return false;
        }
        return true;
    }

    /**
     * Only type 3 sends with the flag set. In multi-select mode the selection path is used.
     * Otherwise selectedItems, which must hold a Contact[], overrides the chat screen's selection.
     */
    public void sendItems(int type, Vector items) {
        stopActivity();
        boolean send = (type == 3);

        if (!send) {
            if (multiSelect) {
                sendToSelection(0, items, false);
            } else if (selectedItems == null) {
                sendToContacts(0, items, false, chatScreen.getSelectedContacts(), null, 0L);
            } else {
                sendToContacts(1, items, false, (Contact[]) selectedItems, null, 0L);
            }
        } else {
            if (!multiSelect) {
                if (selectedItems == null) {
                    sendToContacts(0, items, true, chatScreen.getSelectedContacts(), null, 0L);
                } else {
                    sendToContacts(1, items, true, (Contact[]) selectedItems, null, 0L);
                }
            } else {
                sendToSelection(0, items, true);
            }
        }
    }

    /**
     * signingOut is consumed here. After a sign-out the app returns to login whatever the success
     * flag is; otherwise success alone decides.
     */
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

        App.getConnectionManager().close();
        App.getConnectionManager().reconnect();
    }

    /**
     * The selection is recomputed on every paint. The soft-key state is switched (5 when the
     * selection is above 0, otherwise 0) and the screen invalidated only when the selection
     * actually changed. While gameScreen is set, it is drawn instead of the displayed screen.
     */
    public void paint(Graphics2 graphics) {
        if (gameScreen == null) {
            if (displayedScreen != null) {
                int selected0 = displayedScreen.getSelection();
                int updated = displayedScreen.computeSelection();
                displayedScreen.setSelection(updated);
                if (displayedScreen.getSelection() != selected0) {
                    if (displayedScreen.getSelection() > 0) {
                        MenuScreen.setSoftKeyState(5);
                    } else {
                        MenuScreen.setSoftKeyState(0);
                    }
                    displayedScreen.invalidate();
                }
                displayedScreen.paint(graphics);
            }
        } else {
            gameScreen.paint(graphics);
        }
    }

    public void setVisibilityFlags(boolean foreground, boolean active) {
        ConnectionManager manager = App.getConnectionManager();
        if (manager != null && manager.isActive()) {
            manager.resume();
        } else if (!foreground) {
            if (active) {
                manager.reconnect();
            }
        } else {
            Nimbuzz.bringToFront();
        }
    }

    /**
     * retryAfterPermission is consumed once; after that, resuming goes to the stored recipients.
     */
    public void setSuspended(boolean resume, boolean pending) {
        setBusy(resume);
        if (pending) {
            showHomeScreen(false);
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

    /**
     * Kind 1 always sets status 1. Any other kind with state 1 sets status 2. All other
     * combinations, including kind 2 with state 0 or 2, leave the status unchanged.
     */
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
        releaseIqListener();
        if (alertActive) {
            setActive(false);
        }
        selectScreen = SelectScreen.create(type);
        selectScreen.setTitle(code);
        selectScreen.setMessage(message);
        selectScreen.layout();
        currentScreen = selectScreen;
        this.dispatchPacket(selectScreen);
    }

    /**
     * The state is set only after the screen has been dispatched.
     */
    public void startTaskObject(int taskType, Object value, int state) {
        if (detailScreen != null) {
            detailScreen = null;
        }

        detailScreen = new ContactGroup(taskType, value);
        detailScreen.layout();
        currentScreen = detailScreen;
        this.dispatchPacket(detailScreen);
        detailScreen.setState(state);
    }

    /**
     * pendingRequest 59 is what showSettingsMenu later acts on. The task fires after 30000 ms,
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

    /**
     * connectEventHandled is cleared on both branches, so one handled connect event triggers a
     * single chat refresh.
     */
    public void showMenuOptions2() {
        if (!connectEventHandled && (!multiSelect || notifier == null)) {
            connectEventHandled = false;
            startNullShort((short) 7);
        } else {
            connectEventHandled = false;
            this.refreshChat();
        }
    }

    /**
     * firstRunDone is saved before navigating so the first-run flow is not shown again.
     */
    public void goToHome() {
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
     * Disposes the game screen so that paint and key handling go back to displayedScreen.
     */
    private void releaseIqListener() {
        if (gameScreen != null) {
            gameScreen.dispose();
            gameScreen = null;
        }
    }

    /**
     * The reference is dropped before the collection hint so the cache can be reclaimed.
     */
    public void showMenuOptions3() {
        if (cache != null) {
            cache = null;
            System.gc();
        }
    }

    public static void startMidlet(Nimbuzz midlet) {
        if (analyticsEnabled) {
            com.a.a.a.a(midlet, "YOUR_ANALYTICS_API_KEY");
        }
    }

    public static void logDebug(String error) {
        if (analyticsEnabled) {
            com.a.a.a.a(error);
        }
    }

    public static void logFlag(boolean state) {
        if (analyticsEnabled) {
            com.a.a.a.a(state);
        }
    }

    public boolean isNotExiting() {
        return this.rowHeight != 5;
    }

    public static boolean isSimpleStanza(Packet packet) {
        return isMucMessage(packet)
                || isGatewayUsername(packet)
                || isRosterIq(packet)
                || isRosterXIq(packet)
                || isRosterHashIq(packet)
                || isVersionQuery(packet)
                || isPhonebookRoster(packet);
    }

    /**
     * The pending fields are cleared after the popup is built so it appears only once. -1 marks no
     * pending type.
     */
    public void showUnreadCounts() {
        if (popupPending) {
            short type = pendingPopupType;
            String text = pendingPopupText;
            String detail = pendingPopupDetail;
            setPopup(Popup.create(type, this, displayedScreen, text, detail));
            popupPending = false;
            pendingPopupType = -1;
            pendingPopupText = null;
            pendingPopupDetail = null;
        }
    }

    public void showAlert(short title, String message, String icon) {
        setPopup(Popup.create(title, this, displayedScreen, message, icon));
        showHomeScreen(false);
    }

    void handleRetryCommand(Packet packet) {
        if (0 == 0) {
            if (packet.getType() == null) {
                showHomeScreen(false);
                return;
            }
            showHomeScreen(false);
            return;
        }
        restoreSession();
    }

    /**
     * Any pendingRequest other than 59 or 63 does nothing.
     */
    public void showSettingsMenu() {
        if (pendingRequest == 59) {
            startTaskWithParams(59, Contact.merge(recipients), null, this);
        } else if (pendingRequest == 63) {
            startTask(63, this);
        }
    }

    public void showPendingScreen() {
        if (selectScreen == null || displayedScreen != selectScreen) {
            switchView(3);
        }
    }

    public void showContactForm() {
        if (alertActive) {
            setActive(false);
        }
        saveOnExit = true;
        ConnectionManager.resetAll();
        showHomeScreen(false);
    }

    public void showAccountForm() {
        EntryStore store = App.getEntryStore();
        if (store != null) {
            Vector vector = store.getEntries();
            if (vector != null) {
                ListEntry[] entries = new ListEntry[vector.size()];
                vector.copyInto(entries);
                startTaskWithArray(9, entries);
            } else {
                startTaskWithArray(9, null);
            }
        } else {
            startTaskWithArray(9, null);
        }
    }

    /**
     * A value of 0 means not yet measured. If the image is missing it stays 0 and is retried on
     * the next call. createContacts sets 5 here, and isNotExiting treats 5 as the marker.
     */
    public int getAvatarHeight() {
        if (rowHeight == 0) {
            Image image = ResourceLoader.loadImage("no_avatar");
            if (image != null) {
                rowHeight = image.getHeight();
            }
        }
        return rowHeight;
    }

    /**
     * The chat index is created lazily on the first chat added.
     */
    public void addItem(Object item) {
        if (chatIndex == null) {
            chatIndex = new ContactIndex();
            chatIndex.layout();
        }
        chatIndex.addChat(item);
    }

    public static void removeContacts(Vector contacts) {
        Enumeration e = contacts.elements();
        while (e.hasMoreElements()) {
            Contact contact = (Contact) e.nextElement();
            App.getConnectionManager().sendRequest(5, contact.jid, null, 0);
        }
    }

    /**
     * A null name starts no task.
     */
    public void setUserEmail(String email, String name) {
        this.requestTarget = name;

        if (this.requestTarget != null) {
            this.startTaskWithParams(14, null, App.formatString((short) 347, email), this);
        }
    }

    public void setRoomName(String room, String title) {
        releaseIqListener();
        this.requestTarget = title;
        if (this.requestTarget != null) {
            this.startTaskWithParams(17, null, App.formatString((short) 347, room), this);
        }
    }

    /**
     * Does nothing while a timer already exists. The first run is immediate (delay 0L), then one
     * run every delay milliseconds.
     */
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

    /**
     * The timer is kept while an alert is active or any count is at least 1.
     */
    public void stopPollingIfIdle() {
        if (this.timer != null && !alertActive && this.sumAllCounts() < 1) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Repaints only while the canvas is shown.
     */
    public void repaintCanvas() {
        if (canvas != null && canvasShown) {
            ((Canvas) canvas).repaint();
        }
    }

    public void dispatchStanza(Packet packet, int flag) {
        if (notifier != null) {
            notifier.onStanza(packet, flag);
        }
    }

    /**
     * Returns the text after the last underscore of the id attribute, so "abc_x_12" gives "12" and
     * "abc_" gives an empty string. A missing id, or an id with no underscore, gives null.
     */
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

    /**
     * Every element must be a MainController or the cast throws. Elements are appended, and the
     * target vector is not cleared first.
     */
    public static void copyChats(Vector chats, Vector hidden) {
        if (chats != null) {
            int j = 0;
            while (j < chats.size()) {
                MainController current = (MainController) chats.elementAt(j);
                hidden.addElement(current);
                int tmp = j;
                j = tmp + 1;
            }
        }
    }

    /**
     * Each entry gets rowHeight 5, which isNotExiting reports as false. A null input gives an
     * empty vector.
     */
    public static Vector createContacts(Vector items) {
        Vector results = new Vector();
        if (items != null) {
            int j = 0;
            while (j < items.size()) {
                Contact source = (Contact) items.elementAt(j);
                MainController controller = new MainController(0, source.jid, source.getDisplayName(), null, false);
                controller.rowHeight = 5;
                results.addElement(controller);
                int tmp = j;
                j = tmp + 1;
            }
        }
        return results;
    }

    /**
     * Names and codes are appended in step, so index i in both refers to the same country. A
     * missing cc attribute adds a null code. Any exception is swallowed, leaving whatever was
     * appended so far.
     */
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
                        int tmp = j;
                        j = tmp + 1;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both properties are in seconds and stored in milliseconds. A missing or non-numeric property
     * makes parseInt throw, and the default is kept: 60 s gives tcpTimeout 60000 and 100 s gives
     * httpTimeout 100000. A property of "45" gives 45000. Until this runs, tcpTimeout keeps its
     * initial 10000.
     */
    public static void loadTimeouts() {
        int timeout = 60;
        try {
            timeout = Integer.parseInt(Nimbuzz.getProperty("TcpTimeoutValue"));
        } catch (Exception ignored) {
        }
        tcpTimeout = timeout * 1000;
        int threshold = 100;
        try {
            threshold = Integer.parseInt(Nimbuzz.getProperty("HttpTimeoutValue"));
        } catch (Exception ignored) {
        }
        httpTimeout = threshold * 1000;
    }

    /**
     * Keys reach the game screen only while no menu screen is displayed.
     */
    public void handleKeyPress(int keyCode) {
        if (displayedScreen == null) {
            if (gameScreen != null) {
                gameScreen.keyPressed(keyCode);
            }
        } else {
            int gameAction;
            try {
                // getGameAction throws IllegalArgumentException for a key code that is not valid.
                // That case is mapped to 0 so the screen still gets the raw key code.
                gameAction = ((Canvas) canvas).getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
                gameAction = 0;
            }
            displayedScreen.onKeyPressed(keyCode, gameAction);
        }
    }

    public void handleKeyRelease(int keyCode) {
        if (displayedScreen != null) {
            int gameAction;
            try {
                gameAction = ((Canvas) canvas).getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
                gameAction = 0;
            }
            displayedScreen.onKeyReleased(keyCode, gameAction);
        }
    }

    /**
     * A single table is reused, so the count overwrites the previous value under the same key.
     */
    public static void logOnlineBuddies(int count) {
        if (analyticsEnabled) {
            if (analyticsParams == null) {
                analyticsParams = new Hashtable();
            }
            analyticsParams.put("presenceOnlineBuddies", new Integer(count));
            if (analyticsEnabled && analyticsParams != null) {
                com.a.a.a.a("onPresenceOnlineBuddies", analyticsParams);
            }
        }
    }

    public static void decrementCounter() {
        // Clamps at zero and never goes negative: 3 becomes 2, 0 stays 0, and a negative value
        // such as -4 becomes 0 instead of -5.
        pendingCounter = (short) ((pendingCounter > 0 ? 1 : pendingCounter < 0 ? -1 : 0) <= 0 ? 0 : pendingCounter - 1);
    }

    /**
     * A reused chat screen has its selection reset to -1. This only sets currentScreen and does
     * not dispatch.
     */
    public void showMainScreen2() {
        if (chatScreen == null) {
            chatScreen = ChatScreen.getInstance();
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

    /**
     * Only states 3 and 4 trigger a new layout and repaint.
     */
    public void updateLayout() {
        if (displayedScreen != null && displayedScreen instanceof ChatScreen2) {
            MenuScreen current = (ChatScreen2) displayedScreen;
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
     * statusValues must be non-null and hold at least 7 entries. Slot 4 is 1 while chats are
     * waiting in the background, and slots 1 and 2 are always reset to 0.
     */
    public void updateFlags() {
        int[] flags = statusValues;
        flags[0] = App.getCount(1);
        statusValues[1] = 0;
        statusValues[2] = 0;
        statusValues[3] = App.getTotal();
        statusValues[4] = chatInBackground ? 1 : 0;
        statusValues[5] = App.getCount(6);
        statusValues[6] = App.getCount(7);
    }
}
