package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.chat.room.ChatRoom;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainController implements ActionListener, CanvasAction, ActionListener2, ValueListener, StanzaListener
{
    private static short connectTimeout;
    private static String lastError;
    private static boolean chatOpen;
    private static boolean connecting2;
    private static ContactIndex contactIndex;
    private static ChatScreen mainChat;
    private static MenuScreen currentScreen;
    private static Display display;
    private static CanvasBase gameCanvas;
    private static Command[] entries;
    private static ResourceLoader account;
    private static MainController instance;
    private static Nimbuzz midlet;
    private static ContactView connection;
    private static App accountInfo;
    private static MenuScreen activeScreen2;
    private static short lastStatus;
    private static int keepAliveSeconds;
    private static String lastError2;
    private static boolean inChat;
    private static boolean loggedIn2;
    private static boolean backgrounded;
    public static boolean hasPending;
    public static boolean busy;
    public static boolean aborted;
    public static short currentState;
    public static int[] counts;
    public static GameScreen activeScreen3;
    public static boolean active;
    public static String userName;
    public static String features;
    public static boolean active2;
    public static int requestTimeout = 10000;
    public static boolean visible;

    private MenuScreen connection2;
    private int attempts;
    private boolean canRetry;
    private ConnectTask dispatcher;
    private Object[] cachedItems;
    private ChatRoom currentContact;
    private Screen iqHandler;
    private boolean rosterLoaded;
    private boolean closing;
    private boolean pending;
    private boolean finished;

    public int fontSize;
    public String nickname;
    public String statusText;
    public String avatarUrl2;
    public int contactType;
    public boolean active3;
    public String accountName;
    public boolean autoConnect;
    public String avatarUrl;
    public String email;
    public String domain;
    public String email2;

    /**
     * Marks the given contact, panel or room as changed if it is still in
     * the contact index, and refreshes it in the chat list.
     *
     * @param item the Contact, Panel or ChatRoom whose changes need to be
     *             reflected on the contact list
     */
    private void updateContactState(Object item)
    {
        if (contactIndex != null)
        {
            // Items are matched by identity, not equals, and only the first match is marked.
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

        // The chat list is refreshed even when the item was not found in the contact index.
        if (item instanceof Contact)
        {
            Contact contact = (Contact) item;
            ChatScreen.chatList.refresh(contact, null, null);
        }

        if (item instanceof ChatRoom)
        {
            ChatRoom contact = (ChatRoom) item;
            ChatScreen.chatList.refreshRoom(contact);
        }
    }

    /**
     * Parses the profile form of a packet.
     */
    public static ProfileData parseProfileData(Packet packet)
    {
        ProfileData profile = new ProfileData();

        String jid = packet.getAttribute("from");

        XmlElement vCardElement = packet.getChild("profile");
        // Fields whose value element or text is missing are skipped, so absent fields stay at
        // their ProfileData defaults.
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

        // A missing or empty from attribute leaves the jid of the new ProfileData unchanged.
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
        closeGameScreen();

        String nick = getFromUsername((XmlElement) packet);
        if (nick == null)
        {
            nick = "";
        }

        // Accuracy defaults to "0". Latitude and longitude default to empty, which counts as no
        // position.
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

        // Both latitude and longitude must be non-empty. If either is missing, the error text is
        // shown instead of the location.
        if (geolocStrings[0].equals("") || geolocStrings[1].equals(""))
        {
            String geolocLoadingStrings = App.getText((short) 225, nick);
            showStatus(geolocLoadingStrings, true, false);
            return;
        }

        currentScreen = new LoadingScreen(nick, geolocStrings[0], geolocStrings[1], geolocStrings[2]);
        updateContactState(currentScreen);
    }

    /**
     * Retrieves the file information of the message, if any.
     *
     * @param message       message to read
     * @param checkDuration also read duration and timestamp
     * @return name, size, description and sender (plus duration and
     *         timestamp), or null if the message has no file
     */
    public static String[] getFileInfo(MessageStanza message, boolean checkDuration)
    {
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
            // The array has 4 entries, or 6 when checkDuration is set.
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
            // Index 2 is never null. A missing description becomes the empty string.
            fileInfo[2] = fileDescription==null?"":fileDescription;
            fileInfo[3] = jid;

            if (checkDuration)
            {
                XmlElement fileNodeX = fileNode.getChild("x");
                if (fileNodeX != null)
                {
                    Hashtable parsedHash = parseXFields(fileNodeX);
                    // Indices 4 and 5 stay null when there is no x element or it yields no fields.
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

        int command = -1;
        String attribute = packet.getAttribute("id");
        // The id checks run before the child checks, so a packet with one of these ids is classed
        // by its id even if it also carries si, open, data or close. An si element without a file
        // child leaves the command at -1.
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
        // A packet counts as handled whenever it was classified, even if the type switch below
        // then does nothing with it.
        handled = (command != -1);

        switch (type)
        {
        // Types 2 and 3 carry requests or results. Type 4 below is the error path, and only
        // commands 0 and 1 react to it.
        case 2:
        case 3:
            switch (command)
            {
                case 0:
                    active3 = true;
                    App.onAvatarDiscovery();
                    // Discovery returns at once and skips the final return, though the value is
                    // the same.
                    return handled;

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

                case 3:
                {
                    String siId = packet.getAttribute("id");
                    String externFrom = packet.getAttribute("from");
                    // The stream offer is accepted before the si block is checked, so the sender
                    // gets an answer even when no transfer gets started.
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
                                // A missing or non-numeric size falls back to 0 rather than
                                // dropping the transfer.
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

                case 4:
                {
                    // Register packet
                    String siId = packet.getAttribute("id");
                    String externFrom = packet.getAttribute("from");
                    // Acknowledged first, so the sender gets a result even when no open block
                    // follows.
                    App.getDataService().sendResult(siId, externFrom);

                    XmlElement openBlock = packet.getChild("open");
                    if (openBlock != null)
                    {
                        String sessionId = openBlock.getAttribute("sid");
                        int blockSize = 0;

                        try
                        {
                            // A missing or unparsable block-size opens the transfer with block
                            // size 0.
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

                case 5:
                {
                    XmlElement dataBlock = packet.getChild("data");
                    if (dataBlock != null)
                    {
                        String sessionId = dataBlock.getAttribute("sid");
                        String data = dataBlock.getText();
                        // The chunk is stored before the ack goes out. No ack is sent when the
                        // packet has no data block.
                        MainController.accountInfo.appendData(sessionId, data);

                        // Register packet
                        String siId = packet.getAttribute("id");
                        String externFrom = packet.getAttribute("from");
                        App.getDataService().sendResult(siId, externFrom);
                    }

                    break;
                }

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
                        // Only sessions known to accountInfo are finished. An unknown sid is
                        // acknowledged above and otherwise ignored.
                        if (MainController.accountInfo.hasTransfer(sessionId))
                        {
                            String jid = MainController.accountInfo.getTransferJid(sessionId);
                            if (jid != null)
                            {
                                // When the transfer came from the local JID, the roster's own
                                // avatar is replaced as well. Any other non-null JID only gets
                                // finishAvatarUpdate.
                                if (App.getLocalJid().compareTo(jid) == 0)
                                {
                                    // Update the own account image
                                    App.getRosterManager().updateAvatar(MainController.accountInfo.getAvatar(jid));
                                }

                                finishAvatarUpdate();
                            }
                        }
                    }

                    break;
                }
            }
            break;
        case 4:
        {
            int errorMsg = getErrorCondition((XmlElement) packet);
            switch (command)
            {
                case 0:
                    active3 = false;
                    break;
                case 1:
                    // A failed avatar request turns the feature off only for error condition 13.
                    // Other errors leave active3 as it is.
                    if (errorMsg == 13)
                    {
                        active3 = false;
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
        dismissScreen();

        int subAction = 0;

        // Only result (3) and error (4) packets are acted on. Other types just dismiss the screen.
        if (type != 4)
        {
            if (type == 3)
            {
                // Method to parse the data.
                ProfileData vCard = parseProfileData(packet);
                // A profile with no fields is handed to the generic profile handler.
                if (vCard.isEmpty())
                {
                    handleProfileResponse(packet);
                    return;
                }
                // 5 is the default. The packet id refines it to 6, 7 or 8.
                subAction = 5;
                vCard.chatRoom = currentContact;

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

                startProfileTask(subAction, vCard, 0);
                return;
            }
        }
        else
        {
            int errorCode = getErrorCondition((XmlElement) packet);
            // Error condition 10 is routed to the generic handler. Any other error shows the
            // stanza text, or text 226 when there is none.
            if (errorCode == 10)
            {
                handleProfileResponse(packet);
                return;
            }

            String str = getStanzaText (packet);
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
            if (email2 != null)
            {
                String jid = email2;
                // Reacts only to a type 3 presence from the stored email2 JID, and only while
                // activeScreen2 is a Screen.
                boolean isSelfPresence = (presence.getType() == 3) && jid.equals(presence.getFrom());
                if (isSelfPresence)
                {
                    if (activeScreen2 instanceof Screen)
                    {
                        dismissScreen();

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
        boolean show = true;
        if (activeScreen2 != null)
        {
            if (activeScreen2 instanceof Screen)
            {
                // Only a forced message is deferred, and only while activeScreen2 is a Screen that
                // is not showing. A non-Screen or missing activeScreen2 always shows the popup at
                // once.
                if ((force) && (((Screen)activeScreen2)).isShowing() == false)
                {
                    show = false;
                }
            }
        }

        // 3 is the plain popup type and 40 the modal one, as passed to showPopup and Screen.
        int warningType = 3;
        if (modal)
        {
            warningType = 40;
        }
        if (show)
        {
            showPopup(warningType, null, text, instance);
        }
        else if (iqHandler != null)
        {
            // Only the latest deferred message is kept. A new one replaces any popup already
            // waiting in iqHandler.
            synchronized (iqHandler)
            {
                iqHandler = null;
                iqHandler = new Screen(warningType, null, text, instance);
            }
        }
        else
        {
            iqHandler = new Screen(warningType, null, text, instance);
        }
    }

    public void onEvent(int event)
    {
        switch (event)
        {
        case 7:
            if (lastStatus != -1)
            {
                switch (lastStatus)
                {
                case 3:
                    startTaskWithHandler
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
            dismissScreen();

            closeWith(this, true);
            return;

        case 2:
        case 3:
        case 40:
            if (CommandQueue.getInstance().isPendingFor(11) ||
                CommandQueue.getInstance().isPendingFor(9))
            {
                CommandQueue.getInstance().clearState();
            }
            dismissScreen();
            return;

        case 54:
        case 53:
            if (avatarUrl2 != null)
            {
                try
                {
                    if (Nimbuzz.canOpenUrls())
                    {
                        boolean didHandleUri = Nimbuzz.getInstance().platformRequest(avatarUrl2);
                        // The screen is dismissed only when the platform refuses the URL.
                        // afterPlatformRequest runs only when it took it.
                        if (didHandleUri == false)
                        {
                            dismissScreen();
                        }
                        else
                        {
                            Nimbuzz.afterPlatformRequest();
                        }
                    }
                    else
                    {
                        instance.startTaskWithHandler(3, null, null, App.getText((short) 302, avatarUrl2), this);
                    }
                }
                catch (Exception ce)
                {
                    showStatus(App.getText((short) 223), true, false);
                }
                // Returns only when there is a URL. With avatarUrl2 null the event falls through
                // to the break and nothing happens.
                return;
            }
            break;

        case 14:
        case 17:
        {
            // Stays true when URLs can be opened but email is null, so afterPlatformRequest still
            // runs without a request having been made.
            boolean didHandleUri = true;
            try
            {
                if (Nimbuzz.canOpenUrls())
                {
                    if (email != null)
                    {
                        Nimbuzz.getInstance().platformRequest(email);
                    }
                }
                else
                {
                    didHandleUri = false;
                    showStatus(App.getText((short) 290, email), false, false);
                }
            }
            catch (ConnectionNotFoundException cnfe)
            {
                showStatus(App.getText((short) 290, email), false, false);
                didHandleUri = false;
            }
            if (didHandleUri)
            {
                Nimbuzz.afterPlatformRequest();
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
            // onActionNegative). The connect attempt fires after 5000 ms.
            attempts = 63;
            this.dispatcher = new ConnectTask(this);
            this.dispatcher.schedule(5000);
            break;

        case 81:
            dismissScreen();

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

    public void onActionNegative(int actionType)
    {
        // The screen is dismissed before any action, so every negative answer closes the current
        // popup first.
        dismissScreen();
        switch (actionType)
        {
        case 1:
            App.getDataService().setMessageSink((MessageSink) null);
            break;
        case 46:
            restoreChat();
            break;

        case 9:
            Nimbuzz.exit();
            break;

        case  7:
            if (lastStatus != -1)
            {
                switch (lastStatus)
                {
                    case 3:
                        CommandQueue.getInstance().clearState();

                        dismissScreen();

                        // lastStatus is reset only for status 3. Other statuses keep their value
                        // after a negative answer.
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
        // Entries are kept even when null or empty, before the status is checked.
        entries = phoneBook;

        switch (lastStatus)
        {
        case 1:
            if (phoneBook != null && phoneBook.length != 0)
            {
                importPhoneList(phoneBook);
                App.prepareSync();
                App.getDataService().sendPhoneBook(App.getSyncAccount(), phoneBook);
                // Only this non-empty path reaches the reset of lastStatus below. Both returns
                // further down leave lastStatus unchanged.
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

            // While the queue is busy with something other than command 3, the view is left as it
            // is. Otherwise cleanUp runs.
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
            // With a null phone book the task is started with null, the same as the no-mismatch
            // branch.
            if (phoneBook != null)
            {
                PhoneRecord[] badPhones = App.getUnmatchedEntries();
                // Unmatched entries go to the bw task first. The phone task starts only when every
                // entry matched.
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

        dismissScreen();

        // With no chat open, a pending login stores its result in lastError, lastError2 and
        // connectTimeout for later display rather than showing a popup.
        if (!chatOpen)
        {
            if (loggedIn2)
            {
                loggedIn2 = false;
                connecting2 = true;
                lastError = App.getText((short) 634);

                // connectTimeout is 6 when the server returned no matches and 7 when it did.
                if (receivedContactsFromServer == null || receivedContactsFromServer.size() == 0)
                {
                    App.getText((short) 635);
                    message = App.getText((short) 662);
                    connectTimeout = 6;
                    lastError2 = message;
                }
                else
                {
                    // The count shown is that of all matched contacts held by App, not only those
                    // in this response.
                    size = App.getMatchedContacts().size();
                    App.getText((short) 636, String.valueOf(size));
                    message = App.getText((short) 663, String.valueOf(size));
                    connectTimeout = 7;
                    lastError2 = message;
                }

                // The stored result is shown at once only when a ChatScreen is active. Otherwise
                // it waits for a later processPending.
                if (activeScreen2 instanceof ChatScreen)
                {
                    processPending();
                }

                return;
            }

            releaseMainView();

            CommandQueue.getInstance().clearState();
            return;
        }

        if (loggedIn2)
        {
            loggedIn2 = false;
        }

        chatOpen = false;

        // A non-empty result shows popup 9 with the count. Null or empty shows popup 8 with the
        // no-match text.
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
        dismissScreen();
        App.finishSync();

        if (chatOpen)
        {
            if (loggedIn2)
            {
                loggedIn2 = false;
            }

            chatOpen = false;

            showResultPopup((short) 8, App.getText((short) 644), App.getText((short) 668));
        }
        else if (loggedIn2)
        {
            loggedIn2 = false;

            App.getText((short) 635);
            String details = App.getText((short) 662);
            showResultPopup((short) 6, App.getText((short) 634), details);
        }
        else
        {
            CommandQueue.getInstance().clearState();
        }

        // Runs on every path, including the one that only cleared the queue state.
        CommandQueue.getInstance().matchesCode(3);
        CommandQueue.getInstance().matchesCode(5);
    }

    /**
     * Constructor for the MIDlet.
     */
    public MainController(Nimbuzz midlet1)
    {
        attempts = -1;
        int buildCode = ResourceLoader.buildNumber;
        nickname = null;
        statusText = null;
        avatarUrl = null;
        fontSize = 0;
        finished = false;
        active3 = false;
        // The instance is set first, so code run by the calls below can already reach this
        // controller through it.
        instance = this;
        midlet = midlet1;
        display = Display.getDisplay(midlet);
        gameCanvas = new CanvasBase(this);
        App.register(this);
        connection = new ContactView(false);
        account = new ResourceLoader();
        accountInfo = App.create(this);
        // Overwrites the null set above with the platform name. It stays null on devices that do
        // not report microedition.platform.
        avatarUrl = System.getProperty("microedition.platform");

        try
        {
            // inChat records whether the runtime can decode UTF-8. Only
            // UnsupportedEncodingException is caught here.
            new String("test".getBytes(), "UTF-8");
            inChat = true;
        }
        catch (UnsupportedEncodingException uee)
        {
            inChat = false;
        }

        autoConnect = ResourceLoader.isAutoConnect();
        canRetry = ResourceLoader.canRetry();
        closing = ResourceLoader.supportsContentType("audio/amr");
        // AMR is preferred. MIDI is used only when AMR is not supported, and with neither,
        // nickname stays null.
        if (!closing)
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

        // Both app properties must start with the decoded value. The second is cut to that length
        // before it is compared.
        String expected = decode(array);

        String keySuffix = decode(array2);

        String keyPrefix = decode("559dZl".getBytes());
        String testProp = keyPrefix + keySuffix;
        String middleProp = keyPrefix + "-1";
        String props = ((MIDlet) midlet1).getAppProperty(testProp);

        middleProp = ((MIDlet) midlet1).getAppProperty(middleProp);
        middleProp = middleProp.substring(0, expected.length());

        // On a mismatch the MIDlet asks to be destroyed, but the constructor still returns
        // normally.
        if (props.startsWith(expected) == false || middleProp.startsWith(expected) == false)
        {
            System.out.println(decode("8UgYXq".getBytes()));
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
        avatarUrl2 = "";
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

        // An empty or null ident gets the current time for both the date and the time fields.
        if (ident != null && ident.length() > 0)
        {
            this.nickname = ident;

            // Idents of 20 to 24 characters are split by splitTimestamp. Any other length is
            // formatted as a date and time.
            if ((ident.length() >= 20) &&
                (ident.length() <= 24))
            {
                // Element 0 becomes email and element 1 becomes statusText.
                String[] hexNickNameStr = ContactListPanel.splitTimestamp(ident);
                email = hexNickNameStr[0];
                statusText = hexNickNameStr[1];
            }
            else
            {
                email = ContactListPanel.formatDate(ident);
                statusText = ContactListPanel.formatTime(ident);
            }
        }
        else
        {
            email = ContactListPanel.formatDate(System.currentTimeMillis());
            statusText = ContactListPanel.formatTime(System.currentTimeMillis());
        }

        active3 = oneShot;
    }

    /**
     * Returns a presence stanza configured with the given values.
     */
    public static PresenceStanza buildPresenceStanza(int presenceType,
                                                     String aux, String priority,
                                                     int serverMask,
                                                     String description, String avatarFile, String avatarGuid)
    {
        PresenceStanza phan = new PresenceStanza();

        // Type 0 keeps the default type of a new PresenceStanza.
        if (presenceType != 0)
        {
            phan.setType(presenceType);
        }

        // Empty strings are treated like null, so no empty to or priority is written.
        if (aux != null && aux.length() > 0)
        {
            phan.setTo(aux);
        }

        if (priority != null && priority.length() > 0)
        {
            phan.setPriority(priority);
        }

        // Escape special characters
        if (description != null)
        {
            // The status and avatar file are escaped. The avatar id is passed through as given.
            phan.setStatus(ContactListPanel.escape(description));
        }

        if (avatarFile != null)
        {
            phan.setAvatarFile(ContactListPanel.escape(avatarFile));
        }

        if (avatarGuid != null)
        {
            phan.setAvatarId(avatarGuid);
        }

        // The server mask is always set, even when it is 0.
        phan.setServerMask(serverMask);

        // Capabilities are only added to presences of type 2, and only when features is non-empty.
        if (features != null && (features.length() > 0) && (presenceType == 2))
        {
            // Entity capabilities
            phan.setCapabilities("1.9.0", features);
        }

        return phan;
    }

    public static Packet buildVersionIq(String version, String id, String brand, String model)
    {
        Packet packet0 = new Packet();
        packet0.setAttribute("to", "update." + App.getDomain());
        packet0.setAttribute("type", "get");
        // The id is always "NVM". The id argument is not used in the packet.
        packet0.setAttribute("id", "NVM");

        XmlElement xmlVM = new XmlElement("vm");
        xmlVM.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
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

        // version needs at least three dot-separated parts. For example, "1.9.0" gives major 1,
        // minor 9 and build 0.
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
        packet0.addChild(xmlVM);

        return packet0;
    }

    public static Packet buildDiscoResult(String jid, String id, String version)
    {
        // Create an IQ Result packet
        Packet packet0 = new Packet();
        packet0.setAttribute("id", id);
        packet0.setAttribute("type", "result");
        packet0.setAttribute("to", jid);

        // Create the 'query' element
        XmlElement child0 = new XmlElement("query", null, null);
        child0.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");

        XmlElement child = new XmlElement("identity", null, null);
        child.setAttribute("category", "client");
        child.setAttribute("type", "phone");
        child0.addChild(child);

        child = new XmlElement("feature", null, null);
        child.setAttribute("var", "http://jabber.org/protocol/disco#info");
        child0.addChild(child);

        child = new XmlElement("feature", null, null);
        child.setAttribute("var", "http://jabber.org/protocol/ibb");
        child0.addChild(child);
        // The query is attached before the form is added to it. The form still ends up inside the
        // sent query, because the same element is built on.
        packet0.addChild(child0);

        XmlElement xForm = new XmlElement("x", null, null);
        xForm.setAttribute("type", "result");
        xForm.setAttribute("xmlns", "jabber:x:data");
        child0.addChild(xForm);

        XmlElement xFormFieldType = new XmlElement("field", null, null);
        xFormFieldType.setAttribute("var", "FORM_TYPE");
        xFormFieldType.setAttribute("type", "hidden");
        xForm.addChild(xFormFieldType);

        XmlElement xFormValueType = new XmlElement("value", null, null);
        xFormValueType.setText("http://www.nimbuzz.com/en/protocol/clientversion");
        xFormFieldType.addChild(xFormValueType);

        String lang = ResourceLoader.getLanguage();
        // Break up client version into individual components.
        String[] parts = ContactListPanel.split(version, '.');

        addField(xForm, "label", "branch", "J2ME");
        addField(xForm, "label", "brand", Nimbuzz.getBrand());
        addField(xForm, "label", "model", Nimbuzz.getModel());
        addField(xForm, "label", "major", parts[0]);
        addField(xForm, "label", "minor", parts[1]);
        addField(xForm, "label", "build", parts[2]);
        // All fields use type "label". The language comes from ResourceLoader, not from the
        // device.
        addField(xForm, "label", "language", lang);

        return packet0;
    }

}
