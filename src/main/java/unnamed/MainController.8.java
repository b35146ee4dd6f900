package unnamed;

import com.analytics.agent.EventTracker;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.contacts.model.Contact;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Callback target for IQ, chat, avatar, file-transfer and connection events. Most state is static
 * and shared. The static helpers, such as collectGarbage, reach the controller only through
 * instance.
 */
public class MainController implements IqCallback, ChatEventListener, AvatarListener, FileTransferListener, ConnectionListener {
	protected static ActiveScreen activeScreen;
	private static short pendingCount;
	private static boolean chatOpen;
	private static boolean connecting2;
	private static boolean firstRun;
	private static ChatWindow accountScreen;
	private static ChatHistory chatHistory2;
	private static ObjectList objectList;
	private static AlertManager alertManager;
	private static Notifier cacheHolder;
	private static ContactsScreen alertScreen;
	private static Dispatcher mainChat;
	private static PopupScreen currentDialog;
	private static Connection2 currentScreen;
	private static Hashtable analyticsParams;
	private static Display display;
	private static ConnectionHandler gameCanvas;
	private static PhoneBookEntry[] entries;
	private static Account account;
	private static MainController instance;
	private static Nimbuzz midlet;
	private static Connection3 connection;
	private static AppCore accountInfo;
	private static Connection2 activeScreen2;
	private static short lastStatus;
	private static short maxRetries;
	private static boolean renameMode;
	private static int stateValue;
	private static int stateValue2;
	private static String stateText;
	private static boolean inChat;
	private static boolean loggedIn2;
	private static boolean backgrounded;
	public static boolean active;
	public static boolean active2;
	public static boolean visible;
	public static short currentState;
	public static int[] counts;
	public static FileTransferManager activeScreen3;
	public static AvatarCache avatarCache;
	public static Vector chatHistory;
	public static int counter2;
	public static int lastAvailability;
	public static boolean busy;
	public static String userName;
	public static String features;
	public static int altLimit;
	public static boolean hasPending;
	/**
	 * Default returned by getRequestTimeout whenever the client is absent or not in state 2.
	 */
	public static int timeoutMillis = 10000;
	public static boolean awaitingNick;
	private Connection2 connection2;
	private long lastUpdate;
	private int retryCount;
	private int attempts;
	private boolean canRetry;
	private Dispatcher2 refreshScreen;
	private Object[] messageArray;
	private Timer timer;
	private Storage alertScreen2;
	private Contact[] contactBuffer;
	private EventSink menuScreen;
	private FormScreen alertDialog;
	private Vector contactVector;
	private Contact[] selectedContacts;
	private ObjectList contactListScreen;
	private long lastActivity;
	private ActiveScreen activeScreen4;
	private String currentUser;
	private boolean suspended;
	private boolean rosterLoaded;
	private boolean draining;
	private boolean closing;
	private boolean avatarsLoaded;
	private boolean alertShown;
	private boolean aborted;
	private boolean finished;
	public int fontSize;
	public String nickname;
	public String statusText;
	public String avatarUrl2;
	public int contactType;
	public boolean moreAvailable;
	public String accountName;
	public boolean autoConnect;
	public String avatarUrl;
	public String email;
	public String email2;
	public String extraInfo;
	boolean newFlag;

	/**
	 * Returns the alternate limit while the client is in state 2, otherwise the default timeout.
	 */
	public static int getRequestTimeout(int requestType) {
		// The null check keeps this from failing before a client exists. requestType does not
		// affect the result.
		boolean alternate = AppCore.getClient() != null && AppCore.getClient().getState() == 2;
		if (alternate) {
			return altLimit;
		}
		return timeoutMillis;
	}

	public void showStartMenu() {
		setPendingRequest(FormScreen.create(3, AppCore.getString((short) 271), this, activeScreen2,
			AppCore.getString((short) 552), null, AppCore.getString((short) 8), null));
	}

	public void showAccountForm() {
		// Forms are 20 narrower than the next task's screen, e.g. 240 gives 220. activeScreen2
		// must be set; startScreenWithFlag leaves it null.
		int width = activeScreen2.getWidth() - 20;
		setPendingRequest(new FormScreen(13, AppCore.getString((short) 730), this, activeScreen2, true,
			width, AppCore.getString((short) 729), null, AppCore.getString((short) 0x002A), null));
	}

	public void showContactForm() {
		int width = activeScreen2.getWidth() - 20;
		setPendingRequest(new FormScreen(13, AppCore.getString((short) 728), this, activeScreen2, true,
			width, AppCore.getString((short) 732), null, AppCore.getString((short) 0x002A), null));
	}

	public void showNotice() {
		showStatusScreen(3, AppCore.getString((short) 0x0184), (short) 0);
	}

	public void resetLogin() {
		rosterLoaded = false;
		cleanUp(false);
		showConfirm(AppCore.getString((short) 0x01E9), false, false);
	}

	public void clearPending() {
		cleanUp(false);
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
		AppCore.getClient().connectToDefaultServer();
	}

	public void loadDefaultServer() {
		features = Constants.defaultFeatures;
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
		return activeScreen2.getWidth();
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
		// Every log* method reports only while renameMode is true. disableLogging turns it off.
		if (renameMode) {
			EventTracker.logEvent("onChatMessageSent");
		}
	}

	public static void logMessageFileReceived() {
		if (renameMode) {
			EventTracker.logEvent("onMessageFileReceived");
		}
	}

	public static void logPresenceUpdate() {
		if (renameMode) {
			EventTracker.logEvent("onPresenceUpdateState");
		}
	}

	public static void logInboxReceived() {
		if (renameMode) {
			EventTracker.logEvent("onMessageReceivedInbox");
		}
	}

	public static void logProfileOpened() {
		if (renameMode) {
			EventTracker.logEvent("onProfileOpened");
		}
	}

	public static void logChatRoomOpened() {
		if (renameMode) {
			EventTracker.logEvent("onChatRoomNewOpened");
		}
	}

	public static void logChatNewSession() {
		if (renameMode) {
			EventTracker.logEvent("onChatNewSession");
		}
	}

	public static void logContactsSent() {
		if (renameMode) {
			EventTracker.logEvent("onContactsSent");
		}
	}

	public static void logPersonalMessageUpdate() {
		if (renameMode) {
			EventTracker.logEvent("onPresencePersonalMessageUpdate");
		}
	}

	public static void logExitOption() {
		if (renameMode) {
			EventTracker.logEvent("onExitThroughExitOption");
		}
	}

	public static void logMessageVoiceSent() {
		if (renameMode) {
			EventTracker.logEvent("onMessageVoiceSent");
		}
	}

	public static void logChatGroupCreated() {
		if (renameMode) {
			EventTracker.logEvent("onChatGroupCreated");
		}
	}

	public static void logMessageFileSent() {
		if (renameMode) {
			EventTracker.logEvent("onMessageFileSent");
		}
	}

	public static void logMessageVoiceReceived() {
		if (renameMode) {
			EventTracker.logEvent("onMessageVoiceReceived");
		}
	}

	public static void logContactsReceived() {
		if (renameMode) {
			EventTracker.logEvent("onContactsReceived");
		}
	}

	public static void logPhotoSent() {
		if (renameMode) {
			EventTracker.logEvent("onMessagePhotoFromCameraSent");
		}
	}

	public static void logMessageSent() {
		if (renameMode) {
			EventTracker.logEvent("onMessageSent");
		}
	}

	/**
	 * Flush and close follow the same renameMode gate as the events.
	 */
	public static void logFlush() {
		if (renameMode) {
			EventTracker.flush();
		}
	}

	public static void logClose() {
		if (renameMode) {
			EventTracker.close();
		}
	}

	public static void importPhoneList(PhoneBookEntry[] phoneEntries) {
		// The event is logged even when the array is null and nothing is imported.
		AppCore.logEvent("NPhnLst");
		if (phoneEntries != null) {
			// Each entry is copied into a new ContactEntry field by field, in array order.
			for (int i2 = 0; i2 < phoneEntries.length; i2++) {
				AppCore.addPhonebookEntry(new ContactEntry(phoneEntries[i2].getName(),
					phoneEntries[i2].getNumber(), phoneEntries[i2].getType(), phoneEntries[i2].getId()));
			}
		}
	}

	public static boolean isNvmResponse(Iq iq) {
		// The id is compared exactly and case-sensitively. Each is* check below tests one fixed
		// request id.
		return iq.getAttribute("id").equals("NVM");
	}

	public static boolean isIpLocListResponse(Iq iq) {
		return iq.getAttribute("id").equals("NIPLocList");
	}

	public static boolean isRlocResponse(Iq iq) {
		return iq.getAttribute("id").equals("NRLoc");
	}

	public static boolean isFf001Response(Iq iq) {
		return iq.getAttribute("id").equals("ff-001");
	}

	public static boolean isTregResponse(Iq iq) {
		return iq.getAttribute("id").equals("NTReg");
	}

	public static boolean isIpLocResponse(Iq iq) {
		return iq.getAttribute("id").equals("NIPLoc");
	}

	public static boolean isRoomResponse(Iq iq) {
		return iq.getAttribute("id").equals("NIRoom");
	}

	public static boolean isPhoneValueResponse(Iq iq) {
		return iq.getAttribute("id").equals("NPhNrVal");
	}

	public void showSettingsMenu() {
		new Dispatcher2(this).execute();
	}

	public void showTextScreen() {
		gameCanvas = new ConnectionHandler(this);
		display.setCurrent(gameCanvas);
	}

	public void showBrowser(Browser browser, ListListener dataListener, String cmd, String uri, int sendBtnLabel,
		int hintText, boolean titleLabel, String singleLine, String backBtnText, boolean showBackButton) {
		alertManager = new AlertManager(cmd, uri, sendBtnLabel, hintText, this, browser, dataListener,
			titleLabel, singleLine, backBtnText, showBackButton);
		display.setCurrent(alertManager);
	}

	public void startTaskWithArray(int type, Contact contact, Contact[] contacts) {
		// Every start*Task method follows one order. It closes the game screen, starts the new
		// screen, records it as current, and then makes it the next task, which triggers a
		// repaint.
		closeGameScreen();
		chatHistory2 = new ChatHistory(type, contact, contacts, this);
		chatHistory2.start();
		currentScreen = chatHistory2;
		setNextTaskAndNotify(chatHistory2);
	}

	public void startTaskFlag(int type, Contact contact, boolean flag) {
		closeGameScreen();
		chatHistory2 = new ChatHistory(type, contact, this, flag);
		chatHistory2.start();
		currentScreen = chatHistory2;
		setNextTaskAndNotify(chatHistory2);
	}

	public void startTaskIndexed(int type, Contact contact, int dataInt) {
		closeGameScreen();
		chatHistory2 = new ChatHistory(type, contact, this, dataInt);
		chatHistory2.start();
		currentScreen = chatHistory2;
		setNextTaskAndNotify(chatHistory2);
	}

	public void startTaskObject(int type, Object object2) {
		closeGameScreen();
		chatHistory2 = new ChatHistory(type, object2);
		chatHistory2.start();
		currentScreen = chatHistory2;
		setNextTaskAndNotify(chatHistory2);
	}

	public void startTaskPair(int type, int dataInt) {
		closeGameScreen();
		chatHistory2 = new ChatHistory(type, dataInt);
		chatHistory2.start();
		currentScreen = chatHistory2;
		setNextTaskAndNotify(chatHistory2);
	}

	public void startServiceTask(int type, SelectionHandler dataListener) {
		closeGameScreen();
		cacheHolder = new Notifier(type, dataListener);
		cacheHolder.start();
		currentScreen = cacheHolder;
		setNextTaskAndNotify(cacheHolder);
	}

	public void startContactTask(int type, ContactEntry[] entriesArg) {
		closeGameScreen();
		Connection2 screen = new PhoneSyncScreen(type, entriesArg);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startPhoneTask(PhoneBookEntry[] phoneBook, boolean status) {
		closeGameScreen();
		Connection2 screen = new PhoneSyncScreen(phoneBook, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startCodedTask(short code, Object arg) {
		// The pending dialog is dropped before switching, so it is not shown over the new task.
		currentDialog = null;
		closeGameScreen();
		Connection2 screen = ScreenFactory.create(code, arg);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startTimedTask(int type) {
		currentDialog = null;
		closeGameScreen();
		Connection2 screen = new ProgressScreen(type);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startAxTask(int type) {
		closeGameScreen();
		Connection2 screen = new ActionScreen(type);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
		// This is the only task starter that also switches the display to the main screen.
		showMainScreen();
	}

	public void startCwTask(int type, int dataInt) {
		closeGameScreen();
		AppCore.clearSearch();
		Connection2 screen = new DialogScreen(type, dataInt);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startPTaskFlag(int type, MainController mainController, boolean status) {
		closeGameScreen();
		Connection2 screen = new ChatRoomScreen(type, mainController, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startPTaskIndexed(int type, MainController mainController, int status) {
		closeGameScreen();
		Connection2 screen = new ChatRoomScreen(type, mainController, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startCrTask(int type, MainController mainController, boolean status) {
		closeGameScreen();
		Connection2 screen = new RoomScreen(type, mainController, status);
		screen.start();
		currentScreen = screen;
		setNextTaskAndNotify(screen);
	}

	public void startBwTask(short code, Object[] arg, short status) {
		closeGameScreen();
		TaskScreen taskScreen = TaskScreen.create(code);
		// Here the screen is registered and announced before it runs. Its params are set just
		// before start(), so start sees them.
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
		// -1 is passed as the data value when the caller has none.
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

	public void sendBtCommand(Response response, int id) {
		startContactPairTask(1, null, null, AppCore.getString((short) 0x01A3),
			alertScreen2);
		AppCore.clearNotifications();
		AppCore.getClient().sendTypedRequest(response, id);
	}

	public void startFlush() {
		closeGameScreen();
		startContactPairTask(82, null, null, AppCore.getString((short) 0x0171),
			this);
	}

	public static void collectGarbage() {
		// The gc call is only a hint to the VM. The follow-up task goes through the static
		// instance, so instance must already be set.
		System.gc();
		AppCore.cleanUpResources();
		instance.startContactPairTask(34, null, null, AppCore.getString((short) 0x00E0),
			instance);
	}

	public void startNamedTask(String name) {
		startMessageTask(81, null, name, instance);
	}

	public void sendBmCommand(UserInfo user) {
		startMessageTask(3, null, AppCore.formatString((short) 0x0095, user.name), this);
	}

	public void sendMediaList(Contact[] contacts) {
		selectedContacts = contacts;
		startMessageTask(58, Contact.fromArray(selectedContacts), null, this);
	}

	public void setMediaItemsSilently(Contact[] contacts) {
		selectedContacts = contacts;
	}

	public void setPendingRequest(Connection2 dialog) {
		connection2 = dialog;
	}

	public void setCurrentUserJid(String jid) {
		currentUser = jid;
	}

	public void setListSource(ObjectList contactListScreen) {
		this.contactListScreen = contactListScreen;
	}

	public void setPendingArgs(Contact[] args) {
		messageArray = args;
	}

	public void setSuspended2(boolean flag) {
		suspended = flag;
	}

	public void setRinging(boolean flag) {
		loggedIn2 = flag;
	}

	public static void setUpdateAvailable(boolean flag) {
		backgrounded = flag;
	}

	public static void setSecureMode(boolean flag) {
		firstRun = flag;
	}

	/**
	 * The refresh flags are written before saveState so the saved state carries them. param
	 * decides between a full refresh and a partial one.
	 */
	private void suspendAndNotify(boolean param) {
		rosterLoaded = false;
		AppCore.getSettings().refreshRequested = true;
		AppCore.getSettings().refreshAll = param;
		AppCore.saveState();
	}

	public void clearSelection() {
		lastStatus = (short) -1;
	}

	public boolean isActive2() {
		return canRetry;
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

	public FormScreen getCurrentForm() {
		return alertDialog;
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
		// Post-increment returns the old count, e.g. 0 is returned and the field becomes 1.
		return mainController.retryCount++;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public long getLastPoll() {
		return lastActivity;
	}

	public static String[] extractListA(Iq iq) {
		return getItemUsernames(iq);
	}

	public static String[] extractListB(Iq iq) {
		return getItemUsernames(iq);
	}

	public static String[] extractListC(Iq iq) {
		return getItemUsernames(iq);
	}

	public static String[] extractListD(Iq iq) {
		return getItemUsernames(iq);
	}

	public Dispatcher getMainView() {
		return mainChat;
	}

	public Account getSettingsStore() {
		return account;
	}

	public FileTransferManager getActiveScreen() {
		return activeScreen3;
	}

	public ConnectionHandler getTextScreen() {
		return gameCanvas;
	}

	public Connection3 getConnection() {
		return connection;
	}

	public ObjectList getContactList() {
		return objectList;
	}

	public ActiveScreen getScreen() {
		return activeScreen;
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

	public static AvatarCache getHistoryStore() {
		return avatarCache;
	}

	public static AppCore getSession() {
		return accountInfo;
	}

	public static PhoneBookEntry[] getPhoneNumbers() {
		return entries;
	}

	public static Display getDisplay() {
		return display;
	}

	public static Connection2 getNextTask() {
		return activeScreen2;
	}

	public static Connection2 getCurrentTask() {
		return currentScreen;
	}

	public static AlertManager getRoomForm() {
		return alertManager;
	}

	public static Nimbuzz getApp() {
		return midlet;
	}

	/**
	 * Returns the part of the "from" attribute before the first '@'.
	 */
	public static String getUserFromElement(XmlElement element) {
		String from = element.getAttribute("from");
		// This requires an '@' in "from". Without one, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		return from.substring(0, from.indexOf("@"));
	}

	/**
	 * Returns the part of the "from" attribute before the first '@'.
	 */
	public static String getUserFromMessage(Message message) {
		String from = message.getAttribute("from");
		return from.substring(0, from.indexOf("@"));
	}

	/**
	 * Returns the part of the "from" attribute before the first '.'.
	 */
	public static String getHostPrefix(ServiceMessage message) {
		String from = message.getAttribute("from");
		// Same rule with '.', e.g. "a.b.c" gives "a".
		return from.substring(0, from.indexOf("."));
	}

	public static Iq buildBanCandidatesRequest(String roomJid) {
		// The three participant queries differ only in request id. The id is what tells their
		// responses apart.
		return buildAdminListRequest(roomJid, "NUToBanL", "role", "participant");
	}

	public static Iq buildKickCandidatesRequest(String roomJid) {
		return buildAdminListRequest(roomJid, "NUToKickL", "role", "participant");
	}

	public static Iq buildNonModeratorsRequest(String roomJid) {
		return buildAdminListRequest(roomJid, "NNonModUList", "role", "participant");
	}

	public static Iq buildBannedUsersRequest(String roomJid) {
		// The banned list is selected by affiliation, not by role.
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
		stream.setAttribute("to", AppCore.getDomainName());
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
		// Only the value text is escaped. The attribute value is set as given.
		value.setText(ContactListPanel.escapeXml(text));
		field.addChild(value);
		root.addChild(field);
	}

	public Vector collectDiscoveryVectors() {
		// Items of types 1, 6 and 7 plus the roster are merged into one vector, in that order,
		// before sorting by distance.
		Vector vector = AppCore.getItemsByType(1, false);
		Vector vector2 = AppCore.getItemsByType(6, false);
		Vector vector3 = AppCore.getItemsByType(7, false);
		Vector vector4 = collectRosterVectors(AppCore.getRosterStore());
		Vector vector5 = new Vector();
		copyChats(vector, vector5);
		copyChats(vector2, vector5);
		copyChats(vector3, vector5);
		copyChats(vector4, vector5);
		return sortByDistance(vector5);
	}

	public void startRoomTask(String roomName, Contact[] contacts) {
		// Room fields are filled before the sink starts, so they are in place when it runs. The
		// static accessors getRoomName, getRosterItems and getContactVector read these same
		// fields.
		resetState();
		// Cleared so isAborted reports false for the new room.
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
		// Current is set before start here, unlike the start*Task methods.
		currentScreen = avatarCache;
		((Connection2) avatarCache).start();
		setNextTaskAndNotify(avatarCache);
	}

	/**
	 * The listener callbacks below take no action.
	 */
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

	public void onFormChanged(FormScreen form) {
	}

	public void onDataLoaded(Vector dataItems) {
	}

	public void onImageLoaded(Image photo) {
	}

	public void onBytesReceived(byte[] data) {
	}

	public void onBytesSent(byte[] data) {
	}

	public void onDataUpdate(int event, Connection3 data) {
	}

	public void startScreenWithFlag(short code, boolean status) {
		// Clearing both task slots makes getNextTask and getCurrentTask return null until another
		// task is set.
		currentDialog = null;
		activeScreen2 = null;
		currentScreen = null;
		activeScreen3 = FileTransferManager.create(this);
		activeScreen3.setMode(code);
		activeScreen3.setFlag(status);
		showMainScreen();
	}

	public void loadSettings(Hashtable settings) {
		// Both keys must hold Integer values. A missing key unboxes null and throws
		// NullPointerException, and another type throws ClassCastException.
		counter2 = (Integer) settings.get("LSK");
		lastAvailability = (Integer) settings.get("RSK");
	}

	public void startTaskAndNotify(Connection2 screen) {
		currentScreen = screen;
		// Sets the current task. setNextTaskAndNotify sets the next one. Both raise
		// ConnectionHandler.active before repainting.
		ConnectionHandler.active = true;
		repaintCanvas();
	}

	public void setNextTaskAndNotify(Connection2 screen) {
		activeScreen2 = screen;
		ConnectionHandler.active = true;
		repaintCanvas();
	}

	public void setRetryLimit(int limit) {
		// Narrowing to short wraps large limits, e.g. 40000 becomes -25536.
		maxRetries = (short) limit;
	}

	public static void resetRetryLimit() {
		// 3 is restored here regardless of any earlier setRetryLimit.
		maxRetries = 3;
	}

	public static void resetPhase() {
		pendingCount = 3;
	}

	public static void disableLogging() {
		renameMode = false;
	}

	public static void markConnected() {
		chatOpen = true;
	}

	public MainController(int type, String text1, String text2, String text3, String text4, boolean flag) {
		this(type, text1, text2, text3, flag);
		// email2 is assigned after delegating, so it is the last field set.
		email2 = text4;
	}

	public MainController(int type, String text1, String text2, String text3, String text4, boolean flag, int extra) {
		this(type, text1, text2, text3, text4, flag);
	}

	public static Iq buildSafRequest(String dataString, Contact[] dataSource, String data1, String data2, String data3, String data4, boolean dataBoolean, long dataLong) {
		return buildFileTransferIq("saf", dataString, dataSource, data1, data2, data3, data4, dataBoolean, dataLong);
	}

	public static Iq buildAvatarRequest(String data, String data2, String data3) {
		return buildFileTransferIq("avatar", null, null, data, data2, null, data3, false, 0L);
	}

	public static Iq buildBanRequest(String roomJid, String nick) {
		String str = AppCore.formatString((short) 0x0077, nick);
		// Ban and unban address the item by "jid" and change affiliation. Kick addresses it by
		// "nick" and sets role to none. The reason text is the formatted string.
		return adminItemWithReason(roomJid, "NBanUser", new String[][] {
			{ "jid", nick }, { "affiliation", "outcast" } }, str);
	}

	public static Iq buildUnbanRequest(String roomJid, String nick) {
		String str = AppCore.formatString((short) 0x009F, nick);
		return adminItemWithReason(roomJid, "NUnbanUser", new String[][] {
			{ "jid", nick }, { "affiliation", "member" } }, str);
	}

	public static Iq buildKickRequest(String roomJid, String nick) {
		String str = AppCore.formatString((short) 0x0088, nick);
		return adminItemWithReason(roomJid, "NKickUser", new String[][] {
			{ "nick", nick }, { "role", "none" } }, str);
	}

	static Vector setContactVector(MainController mainController, Vector vector) {
		mainController.contactVector = vector;
		return vector;
	}

	public static Iq buildRhRequest() {
		return rosterHashRequest("rh");
	}

	public static Iq buildRstHuRequest() {
		return rosterHashRequest("NRstHU");
	}

	public void setLastPoll(long dataLong) {
		lastActivity = dataLong;
	}

	public void setLastUpdate(long dataLong) {
		lastUpdate = dataLong;
	}

	public static int sumAllCounts() {
		// counts needs at least 7 entries. Indexes 0 to 6 are summed.
		return counts[0] + counts[1] + counts[2] + counts[3] + counts[4]
			+ counts[5] + counts[6];
	}

	public static int sumCountsExceptFour() {
		// This is the same sum without index 4, e.g. {1,1,1,1,5,1,1} gives 6, where sumAllCounts
		// gives 11.
		return counts[0] + counts[1] + counts[2] + counts[3] + counts[5] + counts[6];
	}

	/**
	 * Shifts each byte by the repeating key; the given array is modified in place.
	 */
	public static String decodeObfuscatedBytes(byte[] data) {
		byte[] key = new byte[] { (byte) 'C', (byte) 'H', (byte) 'A', (byte) 'N', (byte) 'G',
			(byte) 'E', (byte) '_', (byte) 'M', (byte) 'E' };
		for (int i = 0; i < data.length; i++) {
			// The key repeats every 9 bytes, so byte 10 uses key[1]. The sum minus 97 is cast to
			// byte, which wraps modulo 256. An input byte equal to 97 minus its key byte becomes
			// 0. Results land back in data.
			data[i] = (byte)((key[i % key.length] + data[i]) - 97);
		}
		// The bytes are turned into text with the platform default charset.
		return new String(data);
	}

}
