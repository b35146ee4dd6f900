package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.data.roster.Contact;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;

/**
 * Main application controller.
 * Handles screen management, commands, and state transitions
 */
public class MainController implements ActionListener, Action, ActionListener2, ValueListener, StanzaListener {
   /**
    * setSuspended sets this. While it is set, the next handleLoginResponse skips restoring the
    * account and only clears it.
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
      // The second parameter is passed into the id slot of createResultStanza. The target is
      // always "saf." plus the server domain.
      return (createResultStanza(fromJid, "saf." + App.getServerDomain(), sender));
   }

   /** createSafResult - Delegates to streamInitResult with "saf.<domain>" as the second address. */
   public static Packet createSafResult(String toJid) {
      return (streamInitResult(toJid, "saf." + App.getServerDomain()));
   }

   /** addFeature - Adds a feature string to the space separated features list if not already present. */
   public static void addFeature(String featureName) {
      // The match is by substring, so a name that appears inside an existing entry counts as
      // present and is not added again.
      if (features.indexOf(featureName) == -1) {
         // The leading space is what removeFeature strips along with the name. Entries are only
         // ever added with it.
         features = features.concat(" " + featureName);
      }
   }

   /** removeFeature - Removes a feature string, with its leading space, from the features list. */
   public static void removeFeature(String featureName) {
      int pos = features.indexOf(featureName);
      if (pos != -1) {
         // Every entry is stored with one leading space, as addFeature writes it, so pos - 1 drops
         // that space too. Example: "a b" minus "b" gives pos 2, then "a" + "" = "a". A name at
         // position 0 has no leading space, and substring(0, -1) then throws.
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
      // Counts are reported only when there is no overlay screen or the overlay is visible. Only
      // indexes 0, 5 and 6 are read.
      if (activeScreen2 == null || activeScreen2.isVisible() == true) {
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
         // alertdialog is still null at this point, so the popup appears whenever at least one of
         // counts 0, 5 or 6 is positive.
         if (alert == true && alertdialog == null) {
            alertdialog = Popup.create(1, buffer.toString(), this, activeScreen2, null, App.getString((short) 66),
                  App.getString((short) 28), null);
            showDialog(alertdialog);
         }
      }
   }

   /** active - true while the application is in the foreground */
   public static boolean active;

   public void setActive(boolean flag) {
      // While a SelectScreen is the overlay, foreground and background changes are ignored
      // entirely, including the active flag.
      if (activeScreen2 == null || !(activeScreen2 instanceof SelectScreen)) {
         active = flag;
         // flag is true when application comes in foreground state
         if (flag == true) {
            // On return to an unpainted Notifier screen, the resume popup is suppressed by marking
            // it as already shown.
            if (currentScreen instanceof Notifier && avatarCache != null && avatarCache.isPainted() == false) {
               alertShown = true;
               alertDialog = null;
            }

            if (!alertShown && activeScreen2 != null) {
               showDialog(Popup.create(2, App.getString((short) 400), this,
                     activeScreen2, App.getString((short) 570), null, App.getString((short) 28), null));
            }
            // alertShown suppresses only one resume popup and is cleared on every transition.
            alertShown = false;
            this.startPolling(500);
         } else {
            stopPollingIfIdle();
            // Only a popup that is still open is closed when going to the background.
            if (alertDialog != null && alertDialog.isOpen()) {
               closeDialog();
            }
            alertShown = false;
         }
      }
   }

   /** counts - Pending counters shown by showUnreadCounts */
   public static int[] counts;

   public void cleanUp(boolean flag) {
      // The pending command is completed and the notifier is disabled before the session is
      // cleared.
      CommandQueue.getInstance().completeIfReady();

      if (avatarCache != null) {
         avatarCache.setEnabled(false);
      }
      App.clearSession();

      cancelTasks();
      processPending();
      currentDialog = null;
      // Without loaded avatars, this does a full reset to the main chat, and flag true also clears
      // its contents. Otherwise the suspended chat is restored and avatarsLoaded goes back to
      // false.
      if (avatarsLoaded == false) {
         showMainScreen();
         if (flag) {
            mainChat.clear();
         }
         showScreen(mainChat);
         mainChat.refresh();
         releaseIqListener();
         // The contact list screen and the dispatcher are dropped only on the full-reset path.
         contactListScreen = null;
         dispatcher = null;
      } else {
         avatarsLoaded = false;
         restoreSuspendedChat();
      }
   }

   public void setSuspended(boolean flag) {
      if (flag == true) {
         hasPending = true;

         if (dispatcher != null) {
            dispatcher.cancel();
         }
         // Playback and the running notifier stop on suspend, so nothing keeps playing in the
         // background.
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
         // On resume with the notifier showing, cleanUp(false) keeps the chat contents.
         cleanUp(false);
      }
      // Recorded last. handleLoginResponse reads it.
      dirty = flag;
   }

   /**
    * Login flow state holder
    */
   public static GameScreen activeScreen3;

   public void handleSoftKey(int evt, int param) {
      // Only event 1 is handled. param is not read.
      if (evt == 1) {
         App.updateSelection();
         Contact activeContact = App.getSelectedContact();
         if (activeContact != null) {
            // A selected contact wins over returning to the saved screen.
            startTaskFlag(1, activeContact, false);
            return;
         }
         // Return to the screen that was saved before
         if (connection2 != null) {
            if (connection2 instanceof ChatScreen) {
               mainChat.update();
            }
            // These two screen and mode pairs reopen the message view for the contact index
            // selection instead of reshowing the saved screen.
            if ((connection2 instanceof ChoiceListScreen &&
                 ((ChoiceListScreen) connection2).getMode() == 2) ||
                (connection2 instanceof ActionScreen &&
                 ((ActionScreen) connection2).getMode() == 1)) {
               showMessage(contactIndex.getSelectedItem());
            } else {
               currentScreen = connection2;
               showScreen(connection2);
            }
            // Cleared after use, so the next soft key falls through to cleanUp.
            connection2 = null;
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
         // A SavedScreen of type 1 as the overlay suppresses opening the chat. The message alert
         // from handleUpdate(3) has already fired.
         if (activeScreen2 != null && activeScreen2 instanceof SavedScreen &&
             ((SavedScreen) activeScreen2).getType() == 1) {
            notify = false;
         }
         if (notify) {
            if (avatarCache != null && avatarCache == activeScreen2) {
               avatarCache.close();
            }
            // Remembered so that handleSoftKey can return to this screen later.
            connection2 = currentScreen;
            startTaskFlag(1, contact, false);
         }
      }
   }

   /** closeActiveScreen - Closes the overlay screen and returns to the current screen. */
   public void closeActiveScreen() {
      if (activeScreen != null) {
         activeScreen.close();
      }
      if (currentScreen != null) {
         showScreen(currentScreen);
      } else {
         // With no current screen to go back to, task 2 starts instead.
         startNullIntTask(2);
      }
      activeScreen = null;
      if (activeScreen2 != null) {
         // An empty contact index is replaced by the main chat.
         if (activeScreen2 instanceof ContactIndex && contactIndex.getItems().size() <= 0) {
            showScreen(mainChat);
         }
         activeScreen2.setFocus(-1);
         if (activeScreen2 == mainChat) {
            mainChat.update();
         }
      }
      repaintCanvas();
   }

   /** handleLoginResponse - Restores the stored account and starts the session, or asks for the state 19 screen when the device differs. */
   public void handleLoginResponse() {
      // Only a call made while no suspend is pending restores the stored login. A call made after
      // suspension is consumed here.
      if (dirty == false) {
         loadDefaultServer();
         byte[] pwd = ResourceLoader.loadPassword();
         String userName = ResourceLoader.loadName();
         // Both a stored name and a stored password are required. If either is missing, state 16
         // starts instead.
         if (userName == null || pwd == null) {
            startShort((short) 16);
            return;
         }
         // The stored password is applied only on the same device. Otherwise the user name is kept
         // and state 19 is shown.
         if (App.getDeviceId().equals(Nimbuzz.getDeviceId()) == true) {
            App.setPassword(pwd);
            String twin = ResourceLoader.loadDirection();
            // An empty string or "LTR" gives direction 0, and any other value gives 1.
            // loadDirection must not return null here.
            if (twin.equals("") || twin.equals("LTR")) {
               Graphics2.direction = 0;
            } else {
               Graphics2.direction = 1;
            }
            // The name is saved again together with the direction that was read.
            ResourceLoader.save(userName, twin);
            startSession();
         } else {
            // Stored device id differs from this device.
            awaitingNick = true;
            MainController.userName = userName;
            activeScreen3.setState((short) 19);
            repaintCanvas();
         }
      } else {
         dirty = false; //false for remaining states
      }
   }

   protected static Screen activeScreen;
   private static short connectTimeout;
   private static short pendingCount;
   private static String lastError;
   private static boolean loggedIn;
   private static boolean connecting;
   private static boolean chatOpen;
   private static boolean connecting2;
   private static SavedScreen chatHistory;
   private static ContactIndex contactIndex;
   private static Cache alertManager;
   private static ChoiceListScreen cacheHolder;
   private static ChatScreen mainChat;
   private static SelectScreen currentDialog;
   private static MenuScreen currentScreen;
   private static Command[] entries;
   private static ResourceLoader account;
   private static Nimbuzz midlet;
   private static ContactView connection;
   private static App accountInfo;
   private static MenuScreen activeScreen2;
   private static int counter;
   private static boolean loggedIn2;
   private static boolean backgrounded;
   public static boolean autoAway;
   public static boolean soundEnabled;
   public static short currentStatus;
   public static Notifier avatarCache;
   public static Vector pendingRequests;
   public static int screenWidth;
   public static int screenHeight;
   public static boolean touchEnabled;
   public static String userName;
   public static String features;
   public static int retryDelay;
   public static boolean hasPending;
   public static int requestTimeout = 10000;
   public static boolean awaitingNick;
   private MenuScreen connection2;
   private int retryCount;
   private int queueSize;
   private Dispatcher dispatcher;
   private Object[] cachedItems;
   private Contact[] contactBuffer;
   private MenuHandler menuScreen;
   private Popup alertDialog;
   private Vector contactVector;
   private ContactIndex contactListScreen;
   private Screen iqHandler;
   private boolean avatarsLoaded;
   private boolean alertShown;
   public int sessionState;
   public String jid;
   public String displayName;
   public String resource;
   public int portNumber;
   public boolean secure;
   public String accountName;
   public boolean rememberPassword;
   public String host;
   public String proxy;
   public String nickName;
   public String statusText;

   public void startSession() {
      Presence presence = App.loadPresence();
      if (presence != null) {
         App.applyPresence(presence);
         if (presence.online == true) {
            // The user counts as freshly logged in only when the settings were not restored.
            loggedIn2 = !App.getSettings().restored;
            startShort((short) 3);
            onDisconnect(this, true);
         } else {
            loggedIn2 = false;
            startNullIntTask(8);
            showMainScreen2();
         }
      } else {
         loggedIn2 = true;
         startShort((short) 1);
         stopMedia();
         showMainScreen2();
      }
      // Set on every branch, so autoLogin and processState both see a started session from here
      // on.
      App.sessionStarted = true;
   }

   private void resumeSession(int c) {
      // The resumed flag is set before the session is restored and the presence is reloaded.
      App.getSettings().resumed = true;
      App.restoreSession();
      Presence presence = App.reloadPresence();
      if (presence != null && presence.online) {
         onDisconnect(this, true);
         return;
      }
      startNullIntTask(8);
      showMainScreen2();
   }

   public void handleUpdate(int c) {
      int m;
      int n;
      switch (c) {
      case 1:
         // alertManager must also be a Displayable, or this cast throws ClassCastException.
         if (alertManager == null ||
             ((Displayable) alertManager).isShown() == false) {
            showMainScreen2();
         }
         break;
      case 2:
         n = App.getSettings().chatAlertCount;
         m = App.getSettings().chatVibration;
         // The sound alert needs a positive count and a visible MenuScreen overlay. Vibration
         // depends only on its own setting.
         if ( n > 0 && activeScreen2 instanceof MenuScreen && activeScreen2.isVisible() == true ) {
            // The category is reset to "chat" when it differs or the app is in the background. The
            // count is applied every time.
            if (account.getCategory() == null || account.getCategory().compareTo("chat") != 0 || Nimbuzz.isInBackground()) {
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
         if ( n > 0 && activeScreen2 instanceof MenuScreen && activeScreen2.isVisible() == true ) {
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
      if (activeScreen3 != null) {
         state = activeScreen3.getState();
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
         // When a server list exists, its first entry replaces the name loaded from storage.
         server = serverList[0];
         // Both sides are string constants, so this always takes the else branch. Direction is
         // always set to 0 and "LTR" is saved.
         if (!"LTR".equals("") && !"LTR".equals("LTR")) {
            Graphics2.direction = 1;
         } else {
            Graphics2.direction = 0;
         }
         ResourceLoader.save(server, "LTR");
      }
      App.setServer(server);
      if (!App.sessionStarted) {
         startSession();
      } else {
         // autoLogin may run only before a session has started. A second call after startSession
         // throws.
         throw new RuntimeException();
      }
   }

   public void resetState() {

      if (menuScreen != null) {
         menuScreen.reset();
      }
      if (contactVector != null) {
         // Checked again under the lock, because another thread may have cleared the vector after
         // the outer check.
         synchronized (contactVector) {
            if (contactVector != null) {
               contactVector.removeAllElements();
               // Once this is null, queueMessage reports true without storing anything.
               contactVector = null;
            }
         }
      }
      retryCount = 0;
      accountName = "0";
      contactBuffer = null;
   }

   /** releaseIqListener - Detaches the stored screen, shows it and clears the reference. */
   private void releaseIqListener() {
      if (iqHandler != null) {
         // Locks the screen object itself while detaching and showing it.
         synchronized (iqHandler) {
            iqHandler.detach();
            showScreen(iqHandler);
            iqHandler = null;
         }
      }
   }

   public void wakeQueue() {
      if (contactVector != null) {
         synchronized (contactVector) {
            // notify needs the vector's monitor, so the lock is taken first. One thread waiting on
            // the vector is woken.
            contactVector.notify();
         }
      }
   }

   public boolean queueMessage(String message) {
      if (contactVector != null) {
         synchronized (contactVector) {
            // counter is the queue capacity. At or above it, the message is refused with false.
            if (contactVector == null || contactVector.size() >= counter) {
               return false;
            } else {
               contactVector.addElement(message);
               return true;
            }
         }
      }
      // Without a queue, the message is dropped but true is still returned.
      return true;
   }

   /** getErrorCondition - Maps the first child of the error element to a condition number (2..16), or 1 if none matches. */
   public static int getErrorCondition(XmlElement el) {
      XmlElement error = el.getChild("error");
      if (error != null) {
         Vector conds = error.getChildren();
         if (conds != null && conds.size() > 0) {
            // Only the first child of the error element is examined, and its element name is
            // compared exactly. Any other name, or no error element, gives 1.
            final XmlElement rep = ((XmlElement) conds.elementAt(0));
            final String errCode = rep.getName();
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
            // Exact, case-sensitive comparison. A missing error element or an unknown type gives
            // -1.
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
            // A code that is not numeric throws NumberFormatException rather than returning -1.
            return Integer.parseInt(codeValue);
         }
      }
      return -1;
   }

   /** getStatusCode - Extracts the status code from a presence stanza's x element. Returns -1 if not found. */
   public static int getStatusCode(PresenceStanza pkt) {
      XmlElement xelem = pkt.getChild("x");
      if (xelem != null) {
         XmlElement status = xelem.getChild("status");
         if (status != null) {
            String statNum = status.getAttribute("code");
            if (statNum != null) {
               // A non-numeric status code throws NumberFormatException.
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
               // A non-numeric size throws NumberFormatException. A missing size gives 0, the same
               // as an empty file.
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
               // A present email element with no text gives null, the same as an absent one.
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
            // Null text and a missing element both give "".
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
         // Prefix match, so any namespace that extends the muc one also counts.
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
      // These file ids are matched by prefix, so an id with a suffix still matches.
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
      // Unlike the file ids, these ids must match exactly.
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
         XmlElement qry = pkt.getChild("query");
         if (qry != null) {
            XmlElement state = qry.getChild("state");
            // A state element with no text would throw NullPointerException here.
            if (state != null && state.getText().equals("verified")) {
               return true;
            }
         }
      }
      return false;
   }

   /** isSmsPushUnverified - Checks whether an "NVSMSPush" packet has a state child other than "verified". */
   public static boolean isSmsPushUnverified(Packet pkt) {
      if ((pkt.getAttribute("id") != null) && (pkt.getAttribute("id").equals("NVSMSPush"))) {
         // The state element is read directly from the packet, not from the query child used by
         // isSmsPushVerified.
         XmlElement state = pkt.getChild("state");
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
            XmlElement rem = err.getChild("remaining");
            if (rem != null) {
               // Non-numeric text throws NumberFormatException.
               return Integer.parseInt(rem.getText());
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
               // Text outside the short range or non-numeric text throws NumberFormatException.
               return Short.parseShort(waitTime.getText());
            }
         }
      }
      // The default when there is no wait element, or the id differs.
      return 3;
   }

   /** getRosterSetCount - Extracts the set/count value from the packet's first child. Returns 0 if not found. */
   public static int getRosterSetCount(Packet pkt) {
      XmlElement qry = pkt.getFirstChild();
      if (qry != null) {
         XmlElement set = qry.getChild("set");
         if (set != null) {
            XmlElement count = set.getChild("count");
            if (count != null) {
               // Non-numeric count text throws NumberFormatException.
               return Integer.parseInt(count.getText());
            }
         }
      }
      return 0;
   }

   /** getRosterHash - Extracts the hash text from the packet's first child. Returns null if not found. */
   public static String getRosterHash(Packet pkt) {
      XmlElement qry = pkt.getFirstChild();
      if (qry != null) {
         XmlElement hash = qry.getChild("hash");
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
      // An x child without an xmlns attribute makes this throw NullPointerException.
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
         // An x child without xmlns throws NullPointerException here.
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
      XmlElement qry = pkt.getFirstChild();
      if (qry != null) {
         // A first child without xmlns throws NullPointerException.
         return qry.getAttribute("xmlns").equals("jabber:iq:roster");
      }
      return false;
   }

   /** isRosterHashIq - Checks whether the packet's first child has the roster hash namespace. */
   public static boolean isRosterHashIq(Packet pkt) {
      XmlElement qry = pkt.getFirstChild();
      if (qry != null) {
         String ns = qry.getAttribute("xmlns");
         // The attribute is null-checked here, so a first child without xmlns gives false.
         if (ns != null && ns.equals("http://im-vendor.example/protocols/rosterhash")) {
            return true;
         }
      }
      return false;
   }

}
