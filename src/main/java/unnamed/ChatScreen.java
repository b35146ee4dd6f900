package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The home screen: the contact list (chatList) with the "me" area, open chats, rooms and roster
 * contacts. There is one instance; chatList is static so that MainController can refresh rows
 * while another screen is shown.
 */
public class ChatScreen extends MenuScreen implements ValueListener, ListListener
{
    public static ContactListPanel chatList;
    private static ChatScreen instance;
    private boolean highlighted;
    private Contact removing;
    /** Options menu entries besides the availabilities (their ids are their texts' ids). */
    private static final int SIGN_OUT = 903;
    private static final int EXIT = 904;
    /** Files, voice messages and the phone book; choosing is the list or text box last opened. */
    static final int SEND_FILE = 161, SEND_VOICE = 162, FILES = 163, PHONE_BOOK = 164, INVITE = 165, NUMBER = 166;
    static final int CODE = 167;
    private int choosing;
    private String number;
    private static final int PROFILE = 417;
    private static final int LOCATION = 1501;
    /** Add a contact (options menu); remove it, send it contacts (a contact row's actions). */
    static final int ADD_CONTACT = 1201;
    static final int REMOVE_CONTACT = 1203;
    static final int SEND_CONTACTS = 1204;

    public static ChatScreen getInstance()
    {
        if (instance == null)
        {
            instance = new ChatScreen();
        }
        return instance;
    }

    /**
     * The list is made once and kept over resets, so its selection survives a return to this
     * screen.
     */
    public void resetState()
    {
        if (chatList == null)
        {
            chatList = new ContactListPanel(getScreenWidth(), contentHeight, titleHeight, bottomBarHeight, font, this);
            chatList.initList();
        }
        else
        {
            chatList.setViewHeight(contentHeight);
            chatList.refresh();
        }
        addItem(chatList);
        // the options menu: one's own availability, labelled as the "me" area names it
        setMenu(new Popup[] { new MenuItem(StatusMenu.AVAILABLE, App.getString((short) 349), null, true, false),
            new MenuItem(StatusMenu.AWAY, App.getString((short) 313), null, true, false),
            new MenuItem(StatusMenu.BUSY, App.getString((short) 329), null, true, false),
            new MenuItem(StatusMenu.INVISIBLE, App.getString((short) 213), null, true, false),
            new MenuItem(ADD_CONTACT, App.getString((short) ADD_CONTACT), null, true, false),
            new MenuItem(InboxScreen.MENU_ID, App.getString((short) 1401), null, true, false),
            new MenuItem(SEND_FILE, App.getString((short) 359), null, true, false),
            new MenuItem(SEND_VOICE, App.getString((short) 360), null, true, false),
            new MenuItem(FILES, App.getString((short) 1601), null, true, false),
            new MenuItem(PHONE_BOOK, App.getString((short) 1602), null, true, false),
            new MenuItem(INVITE, App.getString((short) 1603), null, true, false),
            new MenuItem(NUMBER, App.getString((short) 1604), null, true, false),
            new MenuItem(PROFILE, App.getString((short) PROFILE), null, true, false),
            new MenuItem(LOCATION, App.getString((short) LOCATION), null, true, false),
            new MenuItem(DialogScreen.ROOMS, App.getString((short) 1301), null, true, false),
            new MenuItem(SessionTask.NEW_ROOM, App.getString((short) 1302), null, true, false),
            new MenuItem(192, App.getString((short) 192), null, true, false),
            new MenuItem(1700, App.getString((short) 1700), null, true, false),
            new MenuItem(SIGN_OUT, App.getString((short) SIGN_OUT), null, true, false),
            new MenuItem(EXIT, App.getString((short) EXIT), null, true, false) });
        // a contact row's actions
        setRightLabel(App.getString((short) 728));
    }

    public void updateLayout()
    {
        refresh();
    }

    public void paintContent(Graphics g)
    {
    }

    /**
     * Keys go to the list, which consumes every key while it has rows.
     */
    public boolean handleKey(int keyCode, int gameAction)
    {
        return false;
    }

    /**
     * A status option chosen: the "me" area shows it and the contacts get it with the own status
     * text (MainController.statusText reads the profile's status). Profile and Location ask for the
     * selected contact's profile or location, which MainController shows when they come. The
     * contact entries (add, and a row's remove and send) go to contactAction. Groups and Settings
     * open their screens.
     */
    public void openPopup(Popup popup)
    {
        if (popup.id == InboxScreen.MENU_ID)
        {
            // the notification inbox
            InboxScreen.show(null);
        }
        if (MainController.getInstance().isStatusChange(popup.id))
        {
            App.getProfile().status = popup.id;
            App.getClient().sendStatusText(App.getProfile().getStatusMessage());
            update();
        }
        else if (popup.id == 192 || popup.id == 1700)
        {
            // the user groups (ContactsScreen's list) or the settings screen
            if (popup.id == 192) MainController.getInstance().showContactsScreen(2);
            else MainController.getInstance().startBiTask(7);
        }
        else if (popup.id >= SEND_FILE && popup.id <= NUMBER)
        {
            openMediaTask(popup.id);
        }
        else if (popup.id == DialogScreen.ROOMS)
        {
            MainController.getInstance().startWithDefault(DialogScreen.ROOMS);
        }
        else if (popup.id == SessionTask.NEW_ROOM)
        {
            MainController.getInstance().startCrTask(SessionTask.NEW_ROOM, MainController.getInstance(), false);
        }
        else if (popup.id == SIGN_OUT)
        {
            // back to the login step (3, then 7 on a key)
            MainController.getInstance().logout();
            MainController.getInstance().startShort((short) 3);
        }
        else if (popup.id == EXIT)
        {
            MainController.getInstance().exitApp();
        }
        else if (popup.id >= ADD_CONTACT && popup.id <= SEND_CONTACTS)
        {
            contactAction(popup.id, getSelectedContacts());
        }
        else if (popup.id == PROFILE || popup.id == LOCATION)
        {
            // the selected contact's profile or location, or on the own row (index 0) the user's
            // own, shown by MainController when they come; other rows have neither
            Contact[] selected = getSelectedContacts();
            boolean own = selected.length == 0 && chatList != null && chatList.getSelectedIndex() == 0;
            if (popup.id == PROFILE && own)
            {
                openProfile();
            }
            else if (popup.id == PROFILE && selected.length > 0)
            {
                App.getClient().sendProfileRequest(selected[0].jid, 0);
            }
            else if (popup.id == LOCATION && (own || selected.length > 0))
            {
                String jid = own ? App.getOwnBareJid() : selected[0].jid;
                App.getClient().sendPacket(MainController.geolocRequest(App.getOwnJid(), jid));
            }
        }
    }

    /**
     * Add: the JID typed in the text entry (onTextEntered). Remove: asked first (onChoice). Send:
     * the other roster contacts to choose from.
     */
    private void contactAction(int id, Contact[] selected)
    {
        MainController controller = MainController.getInstance();
        choosing = id;
        if (id == ADD_CONTACT)
        {
            controller.showBrowser(null, this, App.getString((short) ADD_CONTACT), null, 250, javax.microedition.lcdui.TextField.NON_PREDICTIVE, false, null, null, false);
        }
        else if (id == REMOVE_CONTACT)
        {
            removing = selected[0];
            controller.startTaskWithParams(7, removing, App.getString((short) 1205), this);
        }
        else
        {
            Vector others = App.getAllContacts(false);
            others.removeElement(selected[0]);
            Contact[] choices = new Contact[others.size()];
            others.copyInto(choices);
            controller.startTaskWithArray(SEND_CONTACTS, selected[0], choices);
        }
    }

    /**
     * The JID typed for a new contact (an empty one is refused with a message), the own number to
     * validate, or the code the server sent to it by SMS.
     */
    public void onTextEntered(String text)
    {
        if (choosing == CODE)
        {
            App.getConnectionManager().sendPacket(MainController.verifyCode(text));
            return;
        }
        else if (choosing == NUMBER)
        {
            App.getConnectionManager().sendValidate("set", text, null, null);
            return;
        }
        text = (text == null) ? "" : text.trim();
        if (text.length() == 0)
        {
            MainController.getInstance().showStatus(App.getString((short) 732), false, false);
        }
        else
        {
            MainController.getInstance().setCurrentUserName(text);
        }
    }

    /**
     * The removal question's answer: 1 yes (the contact leaves the roster), 2 no; or the stored
     * file or the entry to invite chosen from the list.
     */
    public void onChoice(int answer)
    {
        if (removing == null)
        {
            onChosen(answer);
        }
        else
        {
            if (answer == 1)
            {
                App.getConnectionManager().sendRemoveContact(removing.jid, null);
            }
            removing = null;
            MainController.getInstance().cleanUp(false);
        }
    }

    public void onFireKey()
    {
    }

    /**
     * The files and phone-book entries of the options menu: a file or voice message to the selected
     * contact (as a group's actions send them), the stored files, the phone-book upload, an SMS
     * invitation to an unmatched entry, the own number's validation.
     */
    private void openMediaTask(int id)
    {
        MainController controller = MainController.getInstance();
        Contact[] to = getSelectedContacts();
        choosing = id;
        // the dialogs opened from here come back here
        controller.startTaskAndNotify(this);
        if (id == SEND_FILE)
        {
            controller.openChatWithRoster(30, null, false, to, 1);
            if (MainController.getNextTask() != MainController.avatarCache)
            {
                // the first one passed the first-run gate (checkConnectEvent), which shows it after
                controller.showMenuOptions2();
            }
        }
        else if (id == SEND_VOICE)
        {
            controller.setMediaItemsSilently(to);
            if (controller.ensureConnected(false))
            {
                controller.sendMediaList(to);
            }
        }
        else if (id == FILES)
        {
            App.getConnectionManager().sendPacket(MainController.fileStoreListRequest("all"));
        }
        else if (id == PHONE_BOOK)
        {
            // the upload's result is shown (onContactsLoaded) as the user asked for it
            MainController.markConnected();
            controller.startPollingConnect(true);
        }
        else if (id == INVITE)
        {
            Command[] book = App.getUnmatchedEntries();
            String[] names = new String[book == null ? 0 : book.length];
            for (int i = 0; i < names.length; i++)
            {
                names[i] = book[i].getName() + " " + book[i].getNumbers()[0];
            }
            ChatHistory.choose(INVITE, App.getString((short) 1603), names, this);
        }
        else
        {
            controller.showBrowser(null, this, App.getString((short) 1604), null, 20, javax.microedition.lcdui.TextField.PHONENUMBER,
                    false, null, null, false);
        }
    }

    private void onChosen(int choice)
    {
        MainController.getInstance().closeActiveScreen();
        if (choosing == FILES)
        {
            ContactView file = (ContactView) MainController.storedFiles.elementAt(choice - 1);
            MainController.getInstance().openChatWithSession("voicemessage".equals(file.tags) ? 14 : 11, file, null, 0);
        }
        else if (choosing == INVITE)
        {
            // the server's template first; its answer asks to send it (onConfirm)
            number = App.getUnmatchedEntries()[choice - 1].getNumbers()[0];
            App.getConnectionManager().sendSmsTemplateQuery("eng");
        }
    }

    /** The invitation text was accepted: it goes by SMS to the chosen number. */
    public void onConfirm(int event)
    {
        MainController.getInstance().closeActiveScreen();
        if (event == INVITE)
        {
            App.getConnectionManager().sendInviteSms(new String[] {number}, "eng");
        }
        else if (event == CODE)
        {
            choosing = CODE;
            MainController.getInstance().showBrowser(null, this, App.getString((short) 1608), null, 8,
                    javax.microedition.lcdui.TextField.NUMERIC, false, null, null, false);
        }
    }

    /** An invitation or a code prompt answered no: it closes. */
    public void onCancel(int action)
    {
        MainController.getInstance().closeActiveScreen();
    }

    public void onLeftKey()
    {
        showOptions(true);
    }

    /**
     * The selected contact's actions, in the alternative menu.
     */
    public void onRightKey()
    {
        if (getSelectedContacts().length > 0)
        {
            altMenu = new PopupMenu(new Popup[] { new MenuItem(REMOVE_CONTACT, App.getString((short) REMOVE_CONTACT), null, true, false),
                new MenuItem(SEND_CONTACTS, App.getString((short) SEND_CONTACTS), null, true, false) }, 2, this, this, false, -1, 2);
            altMode = true;
            refreshScreen();
        }
    }

    /**
     * Rebuilds the rows from the model (labels are kept) and repaints.
     */
    public void refresh()
    {
        if (chatList != null)
        {
            chatList.refresh();
        }
        refreshScreen();
    }

    /**
     * Like refresh, but every row label is worked out anew.
     */
    public void update()
    {
        if (chatList != null)
        {
            chatList.rebuildList(true);
            chatList.updateIndicator();
        }
        refreshScreen();
    }

    public void flush()
    {
        update();
    }

    /**
     * Starts the list again from an empty model view, with the first row selected.
     */
    public void clear()
    {
        highlighted = false;
        if (chatList != null)
        {
            chatList.cancelScrollTimer();
            chatList.initList();
        }
    }

    /**
     * The application is paused: the items drop their layout and focus as on hiding.
     */
    public void pause()
    {
        onVisibilityChanged(false);
    }

    /**
     * Stops the list's status-line scrolling.
     */
    public void stopTimers()
    {
        if (chatList != null)
        {
            chatList.cancelScrollTimer();
        }
    }

    public void scrollToBottom()
    {
        if (chatList != null && chatList.getItemCount() > 0)
        {
            chatList.setSelectedIndex(chatList.getItemCount() - 1);
            chatList.ensureSelectionVisible();
        }
        refreshScreen();
    }

    /**
     * Opens (or, with false, closes) this screen's options menu, when it has one.
     */
    public void showOptions(boolean show)
    {
        popupOpen = show && menu != null;
        if (popupOpen)
        {
            menu.activate();
        }
        refreshScreen();
    }

    /**
     * Set while a chat waits in the background, cleared when a chat is opened from the list.
     */
    public void setHighlighted(boolean value)
    {
        highlighted = value;
    }

    /**
     * The roster contact selected in the list, as a one-element array; empty when the selection
     * is not a roster contact.
     */
    public Contact[] getSelectedContacts()
    {
        if (chatList != null && chatList.getItemCount() > 0)
        {
            Object item = chatList.getItem(chatList.getSelectedIndex());
            if (item instanceof Contact)
            {
                return new Contact[] { (Contact) item };
            }
        }
        return new Contact[0];
    }

    public void select(Object item)
    {
        if (chatList != null)
        {
            chatList.selectItem(item);
        }
    }

    /**
     * The "me" area was chosen: ask the server for one's own profile, which MainController shows.
     */
    public void openProfile()
    {
        MainController.logProfileOpened();
        App.getClient().sendProfileRequest(App.getOwnBareJid());
    }

    public void prepareChat()
    {
        highlighted = false;
    }

    public void openChat(Contact contact)
    {
        MainController.getInstance().openChat(contact);
    }
}
