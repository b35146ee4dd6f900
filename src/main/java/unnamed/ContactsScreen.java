/*
 * Screen for managing contact groups (Account panels) in two modes. Mode 2 lists accounts with
 * online and member counts and opens popup menus for them. Mode 1 shows a checklist of every
 * contact for editing one account's membership. Popup actions in openPopup store their id in the
 * inherited lastAction before opening a dialog, prompt or task, and onChoice, onTextEntered,
 * onPhoneBookRead and onLeftKey branch on it; onChoice and onTextEntered reset it to -1.
 * Membership edits, renames and deletions change each Contact's groups array locally, then send
 * jids, nicknames and groups as parallel arrays in one sendRosterSet call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;


public class ContactsScreen extends MenuScreen implements ActionListener, ActionListener2, ValueListener, ListListener, ListListener2 {

	private Account account;
	/**
	 * 1 is the membership checklist for one account and 2 is the account list; any other value
	 * makes most handlers do nothing.
	 */
	private int mode;

	private ChoiceList contactList;
	/**
	 * Accounts in the same order as the list items added by loadContacts, so selectedIndex indexes
	 * straight into it.
	 */
	private Vector itemsShown;
	/**
	 * Snapshot taken in resetState; checklist row i shows element i, and onLeftKey maps checked
	 * rows back through this index.
	 */
	private Vector allContacts;
	/**
	 * Set by loadContacts and used to enable or hide the menu entries in resetState and openPopup.
	 */
	private boolean hasAccounts = true;
	/**
	 * Static icons, loaded by loadIcons only for mode 2 and shared by every instance.
	 */
	private static Image allIcon;
	private static Image groupIcon;

	public void onLeftKey()
	{
		switch (mode)
		{
		case 1:
			int done=1;
			// With nothing checked, the screen stays open and lastAction becomes 2, so a later
			// onTextEntered call takes the new-group branch.
			if(contactList.countChecked() > 0){
				// The message depends on whether the edit-members action (12) led here.
				if(lastAction != 12) screenManager.startTaskWithParams(3, null, App.getString((short) 615), this);
				else screenManager.startTaskWithParams(3, null, App.getString((short) 616), this);
				Vector contacts  = account.getContacts();
				Vector selectedContacts  = new Vector(contactList.countChecked());

				boolean []checkedRows = contactList.getChecked();

				// checkedRows lines up with allContacts because resetState built the rows from it
				// in order.
				for(int i=0;i<checkedRows.length; i++)
				{
					if(checkedRows[i]){
						selectedContacts.addElement(allContacts.elementAt(i));
					}
				}

				// contacts that were unchecked leave this account's group
				Vector changedContacts = new Vector(contacts.size());
				for(int i=0;i<contacts.size(); i++){
					Contact contact = (Contact)contacts.elementAt(i);
					// Drops account.name from the contact's groups. The new array is one shorter,
					// so the name must occur exactly once; a contact with a single group gets
					// null.
					if(selectedContacts.indexOf(contact)==-1){
						if (contact.groups.length>=2){
							String [] groups = new String[contact.groups.length-1];
							byte kept = 0;
							for (int index=0; index<contact.groups.length;index++){
								if (!contact.groups[index].equals(account.name)){
									groups[kept]=contact.groups[index];
									kept++;
								}
							}
							contact.groups=groups;
						}
						else contact.groups=null;
						account.removeContact(contact);
						changedContacts.addElement(contact);
						// Stepping i back revisits the same index. This is correct only if
						// removeContact takes the contact out of the same Vector that getContacts
						// returned.
						i--;
					}
				}

				// newly checked contacts join this account's group
				int size = selectedContacts.size();
				for(int i=0;i<size; i++){
					Contact contact = (Contact)selectedContacts.elementAt(i);
					// Only contacts that are not already members change, so existing members are
					// not sent again.
					if(contacts.indexOf(contact)==-1){
						String[] groups;
						if (contact.groups!= null){
							groups =  new String[contact.groups.length+1];
							System.arraycopy(contact.groups, 0, groups, 0, contact.groups.length);
						}
						else groups =  new String[1];

						// The account name becomes the last group; for example, {"Work"} becomes
						// {"Work", name}.
						groups[groups.length-1] = account.name;
						contact.groups = groups;
						account.addContact(contact);
						changedContacts.addElement(contact);
					}

				}

				// A single roster update carries every added and removed contact, and removed
				// contacts may carry null groups.
				int changedCount=changedContacts.size();
				if (changedCount>0){
					String[] jid = new String[changedCount];
					String[] nickname = new String[changedCount];
					String[][] contactGroup = new String[changedCount][];
					for(int i = 0; i < changedCount; i++) {
						Contact contact = (Contact)changedContacts.elementAt(i);
						jid[i] = contact.jid;
						nickname[i] = contact.getNickname();
						contactGroup[i] = contact.groups;
					}
					App.getConnectionManager().sendRosterSet(jid, nickname, contactGroup);
				}
			}
			else {
				done=0;
				lastAction = 2;
				screenManager.startTaskWithParams(3, null, App.getString((short) 202), this);
			}
			// done stays 1 only when something was checked; the screen then returns to mode 2 and
			// closes, and otherwise it stays in mode 1 for the prompt.
			if (done==1){
				mode = 2;
				close();
			}
		break;
		default:
		break;
		}
	}

	public void onItemsChanged(NamedEntry[] items) {}

	public void paintContent(Graphics context) {}

	public void onError(Exception ex) {}

	public void onData(byte[] data,long timeOut) {}
	public void onStatus(int code, ContactView cv) {}
	public void onFailure(Exception ex,boolean active) {}
	public void onCancel(int id) {}
	public void onBytes(byte[] buffer) {}

	public void onHide()
	{
	}

	public void onShow()
	{
	}

	public void onChoice(int id)
	{
		screenManager.closeActiveScreen();
		// id 2 forces the default branch, so that choice only closes; any other id lets the
		// pending lastAction decide.
		switch (id == 2 ? -1 : lastAction){
			case 14:
				// Deletes the account: each member's group list without account.name is sent, then
				// the account leaves the app's account list.
				Vector contacts  = account.getContacts();
				String[] jid = new String[contacts.size()];
				String[] nickname = new String[contacts.size()];
				String[][] contactGroup = new String[contacts.size()][];
				for(int i = 0; i < contacts.size(); i++) {
					Contact contact = (Contact)contacts.elementAt(i);
					jid[i] = contact.jid;
					nickname[i] = contact.getNickname();
					// With two or more groups, only the copy in contactGroup is trimmed and
					// contact.groups is left as it was. With one group, contact.groups becomes
					// null and contactGroup[i] stays null.
					if (contact.groups.length>=2){
						contactGroup[i] = new String[contact.groups.length-1];
						byte kept = 0;
						for (int index=0; index<contact.groups.length;index++){
							if (!contact.groups[index].equals(account.name)){
								contactGroup[i][kept]=contact.groups[index];
								kept++;
							}
						}
					}
					else {
						contact.groups=null;
					}
				}
				screenManager.startTaskWithParams(3, null, App.getString((short) 612), this);
				App.getConnectionManager().sendRosterSet(jid, nickname, contactGroup);

				App.getAccountList().removeElement(account);
				App.setCurrentAccount(App.getCurrentAccount());

				close();
				break;
			default:
				close();
				break;
		}
		// Cleared after every choice so that a later callback cannot reuse the action.
		lastAction = -1;
	}

	public void onTextEntered(String name)
	{
		if(name != null) {
			name = name.trim();
			// The name is accepted only if it is non-empty after trimming and does not equal a
			// reserved name, ignoring case.
			if((name.compareTo("") != 0) && (isUnknownService(name))) {
				switch (lastAction){
				case 2:
					// Creates the group only when no account already has that name. The insert
					// index is size()-1, so it lands before the last element and the list must not
					// be empty.
					if(App.findAccount(name) == null)
					{
						Account acc=new Account(name);
						acc.setServer(App.getSettings().serverHost, App.getSettings().serverPort);
						App.getAccountList().insertElementAt(acc, App.getAccountList().size()-1);

						screenManager.showDialog(1, acc);
					}
					else
					{
						screenManager.startTaskWithParams(3, null, App.getString((short) 261), this);
					}
					break;
				case 13:
					// Renames the account and replaces the first occurrence of the old name in
					// each member's groups; every member must have a non-null groups array.
					String oldName = account.name;
					account.name = name;
					Vector contacts  = account.getContacts();
					String[] jid = new String[contacts.size()];
					String[] nickname = new String[contacts.size()];
					String[][] contactGroup = new String[contacts.size()][];
					for(int i = 0; i < contacts.size(); i++) {
						Contact contact = (Contact)contacts.elementAt(i);
						jid[i] = contact.jid;
						nickname[i] = contact.getNickname();
						for (int index=0; index<contact.groups.length;index++){
							if (contact.groups[index].equals(oldName)){
								contact.groups[index]=name;
								break;
							}
						}
						contactGroup[i] = contact.groups;
					}
					App.getConnectionManager().sendRosterSet(jid, nickname, contactGroup);
					screenManager.startTaskWithParams(3, null, App.getString((short) 613), this);
					close();
					break;
				default:
					break;
				}
			}
			else {
				// Rejected input: message 610 when the name is empty (it passed the reserved-name
				// test) and 262 when it equals a reserved name.
				switch (lastAction){
					case 2:
					case 13:
						if (isUnknownService(name)){
							screenManager.startTaskWithParams(3, null, App.getString((short) 610), this);
						}
						else screenManager.startTaskWithParams(3, null, App.getString((short) 262), this);
						break;
					default:
						break;
				}
			}
		}
		// The reset and clearPending run for every input, including null and rejected names.
		lastAction = -1;
		screenManager.clearPending();
	}

	// account names may not collide with the own account or a service name
	private boolean isUnknownService(String name){
		// Compares the lowercased input with the lowercased string 257 and the localized names of
		// the listed keys; any match makes the name reserved.
		String lower = name.toLowerCase();
		if (lower.equals(App.getString((short) 257).toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("aim").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("buzzaa").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("voipnim").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("google").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("gtalk").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("icq").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("live").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("chatapp").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("yahoo").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("skype").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("hyves").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("gadugadu").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("myspace").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("fb").toLowerCase())) return false;
		if (lower.equals(ResourceLoader.getLocalizedName("twitter").toLowerCase())) return false;
		// true means the name matched no reserved name and may be used for a group.
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction)
	{
		// Claims no key and returns false for all of them.
		return false;
	}

	public void resetState()
	{
		// Clears the selection before rebuilding the content for the current mode.
		selectedIndex = -1;
		switch (mode) {
		case 1:
			int index = 0;
			setTitle(ContactListPanel.truncateText(font, screenWidth, App.getString((short) 534, account.name)));
			contactList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, labelFont);
			addItem(contactList);
			contactList.setHeader(App.getString((short) 259), labelFont);
			// allContacts has to keep this order until onLeftKey maps the checked rows back by
			// index.
			allContacts = App.getAllContacts(false);
			String[] contactNames = new String [allContacts.size()];
			for(int i = 0; i < contactNames.length; i++)
			{
				Contact contact=(Contact)allContacts.elementAt(i);
				contactNames[i] = contact.getDisplayName();
				// Contacts whose protocol is not "chatapp" show their serviceAccount in brackets,
				// as "Name (account)".
				if (!contact.protocol.equals("chatapp"))	contactNames[i] = contact.getDisplayName() + " (" + contact.serviceAccount + ")";
			}
			contactList.setItems(contactNames);
			Vector selectedContacts  = account.getContacts();
			// Pre-checks the rows of current members; a member missing from allContacts is
			// skipped.
			for(int i=0;i<selectedContacts.size(); i++){
				Contact contact = (Contact)selectedContacts.elementAt(i);
				index = allContacts.indexOf(contact);
				if (index!=-1){
					contactList.setChecked(index, true);
				}
			}
			break;
		case 2:
			loadContacts();
			break;
		default:
			break;
		}
		switch (mode) {
		case 1:
			setLeftLabel(App.getString((short) 42));
			setRightLabel(App.getString((short) 8));
			break;
		case 2:
			// The menu is built only when accounts exist; the third entry is enabled when the
			// current account has members or online members.
			if (hasAccounts) {
				MenuItem[] menuEntries;
				menuEntries=new MenuItem[3];
				int entryIndex = 0;
				menuEntries[entryIndex++]=new MenuItem(2, App.getString((short) 310), null, hasAccounts, false);
				menuEntries[entryIndex++]=new MenuItem(false);
				boolean hasOnlineMembers = App.getCurrentAccount().hasOnlineMembers();
				boolean hasMembers = App.getCurrentAccount().hasMembers();
				// Incrementing first and writing to entryIndex-1 fills slot 2, the same as a
				// post-increment.
				entryIndex++;
				menuEntries[entryIndex-1]=new MenuItem(3, App.getString((short) 13), null, (hasAccounts)&&(hasOnlineMembers||hasMembers), true);
				setMenu(menuEntries);
				setLeftLabel(App.getString((short) 38));
			}
			// The right label is set in mode 2 whether or not accounts exist.
			setRightLabel(App.getString((short) 6));
			break;
		default:
			break;
		}
		updateSoftKeysPanel();
	}

	public void onFireKey()
	{
		switch (mode)
		{
		case 2:
			if (selectedIndex < 0) break; // no group listed
			// selectedIndex maps into itemsShown because loadContacts adds exactly one ListItem
			// per shown account, in the same order.
			Panel item = (Panel)itemsShown.elementAt(selectedIndex);
			if(item instanceof Account){
				MenuItem[] menuEntries;
				menuEntries=new MenuItem[4];
				Account chosenAccount = (Account)item;
				int entryIndex = 0;

				// Removes the chosen account from the contact list panel and re-sorts it before
				// the popup opens.
				screenManager.getContactList().remove(item);
				screenManager.getContactList().sortItems();

				boolean isAllContacts = item.name.equals(App.getString((short) 257));
				String accountName = ResourceLoader.getLocalizedName(item.name);
				String title = App.getString((short) 332, accountName);
				menuEntries[entryIndex++]=new MenuItem(1, title, null, true, false);
				menuEntries[entryIndex++]=new MenuItem(false);

				// Entry 4 needs a non-service account with someone online, and entry 5 a
				// non-service account whose name is not string 257.
				boolean enabled=!chosenAccount.isService() && chosenAccount.getOnlineCount() > 0;
				menuEntries[entryIndex++]=new MenuItem(4, App.getString((short) 585), null, enabled, true);

				enabled=!isAllContacts && !chosenAccount.isService();
				menuEntries[entryIndex]=new MenuItem(5, App.getString((short) 343), null, enabled, true);

				pushMessage(MenuItem.createPopup(menuEntries, this, this, accountName));
				refreshScreen();
			}
			break;
		default:
			break;
		}
	}

	public void openPopup(Popup popup) {
		// Takes the account from the current selection when it is an Account and otherwise keeps
		// the field; the cases below act on the field.
		if(itemsShown.elementAt(selectedIndex) instanceof Account) account = (Account)itemsShown.elementAt(selectedIndex);
		switch(popup.action){
		case 1:
			// Makes the account visible and current, then cleans up screens and refreshes the main
			// view.
			account.visible = true;
			App.setCurrentAccount(account);
			screenManager.cleanUp(false);
			MainController.refreshMainView();
			return;
		case 2:
			lastAction = 2;
			screenManager.showBrowser(null, this, App.getString((short) 535), null, 25, TextField.NON_PREDICTIVE, false, null, null, false);
			break;
		case 3: {
			Account current = App.getCurrentAccount();
			// Builds a two-entry submenu for the current account. The first label changes from 366
			// to 321 when rooms finds an entry with that account's name.
			if (current != null) {
				screenManager.getContactList().remove(current);
				screenManager.getContactList().sortItems();
				current.updateState();
				boolean hasOnlineMembers = current.hasOnlineMembers();
				boolean hasMembers = current.hasMembers();
				App rooms = App.getRooms();
				String label = App.getString((short) 366);
				if (rooms != null) {
					if (rooms.find(current.name) != null) {
						label = App.getString((short) 321);
					}
				}
				MenuItem[] menuEntries=new MenuItem[2];
				int entryIndex = 0;
				menuEntries[entryIndex++]=new MenuItem(7, label, null, hasAccounts && hasOnlineMembers, false);
				menuEntries[entryIndex]=new MenuItem(8, App.getString((short) 357), null, hasAccounts && hasMembers, false);
				openMenuWithText(menuEntries, popup, null);
				return;
			}
			break;
		}
		case 4: {
			int extra=1;
			account.updateState();
			boolean hasOnlineMembers = account.hasOnlineMembers();
			boolean offerVoice=false;
			boolean hasMembers = account.hasMembers();
			boolean offerFile=false;
			if (screenManager.autoConnect) {
				extra++;
				offerFile=true;
			}
			if (screenManager.canRecordAudio()) {
				extra++;
				offerVoice=true;
			}
			boolean enabled=account.hasServer();
			App rooms = App.getRooms();
			String label = App.getString((short) 366);
			if (rooms != null) {
				if (rooms.find(account.name) != null) {
					label = App.getString((short) 321);
				}
			}
			// The size is three base entries plus one each for autoConnect and audio recording;
			// with both on it is 5, filled with actions 7, 8, 9, 10 and 11.
			MenuItem[] menuEntries=new MenuItem[2 + extra];
			int entryIndex=0;
			menuEntries[entryIndex++]=new MenuItem(7, label, null, hasOnlineMembers, false);
			menuEntries[entryIndex++]=new MenuItem(8, App.getString((short) 357), null, hasMembers, false);
			menuEntries[entryIndex++]=new MenuItem(9, App.getString((short) 532), null, enabled, false);
			if (offerFile) menuEntries[entryIndex++]=new MenuItem(10, App.getString((short) 359), null, enabled, false);
			// The last entry writes without incrementing, which is enough because nothing follows
			// it.
			if (offerVoice) menuEntries[entryIndex]=new MenuItem(11, App.getString((short) 360), null, account.hasMembers(), false);
			openMessage(menuEntries, popup, null);
			return;
		}
		case 5: {
			MenuItem[] menuEntries=new MenuItem[3];
			int entryIndex = 0;
			menuEntries[entryIndex++]=new MenuItem(12, App.getString((short) 21), null, hasAccounts, false);
			menuEntries[entryIndex++]=new MenuItem(13, App.getString((short) 536), null, true, false);
			menuEntries[entryIndex]=new MenuItem(14, App.getString((short) 15), null, true, false);
			openMessage(menuEntries, popup, null);
			return;
		}
		case 7:
			// Actions 7 and 8 differ only in displayMode; 8 also selects the account before the
			// refresh.
			MainController.displayMode = 1;
			screenManager.getContactList().refresh(true);
			return;
		case 8:
			MainController.displayMode = 2;
			screenManager.getContactList().select(account);
			screenManager.getContactList().refresh(true);
			return;
		case 9:
			// lastAction 9 lets onPhoneBookRead open a chat with this account's contacts later;
			// the all-contacts account starts task pair 17 instead of ConnectTask.
			lastAction = 9;
			screenManager.setPendingArgs(null);
			if(account.isAllContacts()) {
				screenManager.startTaskPair(17, 1);
				return;
			}
			new ConnectTask(this).execute();
			return;
		case 10: {
			// The all-contacts account starts a task pair; any other account opens a chat with its
			// roster straight away.
			if(account.isAllContacts()) {
				screenManager.startTaskPair(18, 1);
				return;
			}
			Contact contacts[] = account.getContactsArray();
			screenManager.openChatWithRoster(30, null, false, contacts, 1);
			return;
		}
		case 11:
			// For an ordinary account the media items are set first, and they are sent only if
			// ensureConnected(false) returns true; the all-contacts account starts task pair 19
			// only after ensureConnected(true).
			if(!account.isAllContacts()) {
				Contact contacts[] = account.getContactsArray();
				screenManager.setMediaItemsSilently(contacts);
				if(screenManager.ensureConnected(false)) {
					screenManager.sendMediaList(contacts);
					return;
				}
				break;
			}
			if(screenManager.ensureConnected(true)) {
				screenManager.startTaskPair(19, 1);
				return;
			}
			break;
		case 12:
			// Actions 12, 13 and 14 store their id so that the message in onLeftKey, the rename in
			// onTextEntered or the deletion in onChoice can act on it later.
			lastAction = 12;
			screenManager.showDialog(1, account);
			return;
		case 13:
			lastAction = 13;
			screenManager.showBrowser(null, this, App.getString((short) 536), account.name, 25, TextField.NON_PREDICTIVE, false, null, null, false);
			return;
		case 14:
			lastAction = 14;
			screenManager.startTaskWithParams(7, null, App.getString((short) 258, account.name), this);
			return;
		default:
			break;
		}
	}

	private void loadContacts()
	{
		setTitle(ContactListPanel.truncateText(font, screenWidth, App.getString((short) 192)));
		Vector accounts = App.getAccountList();
		// A negative capacity makes the Vector constructor throw, so the account list must hold at
		// least two entries here.
		Vector emptyAccounts = new Vector(accounts.size()-2);
		itemsShown = new Vector(accounts.size());
		if(accounts.size() > 0)
		{
			// accounts sorted by binary insertion
			Vector sorted = new Vector(accounts.size());
			for(int i = 0; i < accounts.size(); i++)
			{
				Panel panel = (Panel)accounts.elementAt(i);
				// Panels that are not Accounts are skipped and never shown.
				if(panel instanceof Account)
				{
					Account acc = (Account)panel;
					if(sorted.size() == 0) {
						sorted.addElement(acc);
					}
					else {
						int begin = 0;
						int end = sorted.size()-1;
						// Binary search for the first slot whose account is not less than acc, so
						// equal accounts go in front. For example, [A, C] plus B: middle 0 gives
						// begin 1, middle 1 gives end 0, and B is inserted at 1.
						while(begin <= end) {
							int middle = (begin + end) / 2;
							if (acc.compareTo((Account)sorted.elementAt(middle)) > 0) {
								begin = middle + 1;
							} else {
								end = middle - 1;
							}
						}
						sorted.insertElementAt(acc, begin);
					}
				}
			}
			for(int i = 0; i < sorted.size(); i++)
			{
				Account acc = (Account)sorted.elementAt(i);
				int memberCount=acc.getMemberCount();
				// Accounts other than all-contacts that have no members are hidden, and they leave
				// the app's account list at the end.
				if (!acc.isAllContacts() && memberCount==0) emptyAccounts.addElement(acc);
				else{
					Image icon;
					StringBuffer buf = new StringBuffer(100);
					// Non-service accounts use the static group or all icon with their raw name;
					// services use their own icon and localized name.
					if(!acc.isService()) {
						icon = (!acc.isAllContacts()) ? groupIcon : allIcon;
						buf.append(acc.name);
					} else {
						icon = ResourceLoader.loadIcon(acc.name);
						buf.append(ResourceLoader.getLocalizedName(acc.name));
					}
					// The label reads "name (online/members)", for example "Work (2/5)".
					buf.append(" (");
					buf.append(acc.getOnlineCount());
					buf.append("/");
					buf.append(memberCount);
					buf.append(")");
					addItem(new ListItem(0, 20, 1, 0, 2, 2, this, labelFont, icon, null, null, buf.toString()));
					itemsShown.addElement(acc);
				}
			}
		}
		// Uses App.getAccounts, a different call from the getAccountList walked above.
		hasAccounts=App.getAccounts().size()>0;
		// Removal waits until the loops end, because the first loop walks this same list by index.
		if(emptyAccounts.size() != 0) for(int i = 0; i < emptyAccounts.size(); i++) App.getAccountList().removeElement(emptyAccounts.elementAt(i));
	}

	public void onRightKey()
	{
		switch(mode)
		{
		case 1:
			// Cancelling mode 1 drops the account from the list when it has no members, then the
			// screen returns to mode 2 and closes.
			if(account.getMemberCount() == 0) App.getAccountList().removeElement(account);
			mode = 2;
			close();
			break;
		case 2:
			screenManager.cleanUp(false);
			return;
		default:
			break;
		}
	}

	private void updateSoftKeysPanel()
	{
		// Only mode 1 gets an InfoPanel. onPanelOpened and onPanelClosed read helpPanel, so they
		// rely on the one set here.
		switch (mode) {
		case 1:
			helpPanel = new InfoPanel(1, labelFont, font, this);
			helpPanel.setEnabled(true);
			return;
		default:
			helpPanel = null;
			return;
		}
	}

	protected int getTotalHeight() {
		// In mode 1 the height comes from the checklist once it exists; before that, and in other
		// modes, the superclass value applies.
		switch (mode) {
		case 1:
			return contactList!=null?contactList.getTotalHeight():super.getTotalHeight();
		default:
			return super.getTotalHeight();
		}
	}

	protected int getScrollShift() {
		// Scroll offset follows the same rule as getTotalHeight: the checklist in mode 1 once
		// built, the superclass otherwise.
		switch (mode) {
		case 1:
			return contactList==null?super.getScrollShift():contactList.getScrollShift();
		default:
			return super.getScrollShift();
		}
	}

	private void loadIcons()
	{
		updateSoftKeysPanel();
		// The icons are static and loaded only for mode 2, where loadContacts uses them; each new
		// mode 2 screen loads them again.
		showHint = true;
		switch (mode) {
			case 2:
				allIcon = ResourceLoader.loadImage("all");
				groupIcon = ResourceLoader.loadImage("groupchat");
				break;
			default:
				break;
		}
	}

	public void onAccountEvent(Contact from, PresenceStanza pkt, int accountEvent)
	{
		// Only the account list reacts; events 2 and 3 rebuild it through reloadList.
		if (mode == 2)
		{
			switch(accountEvent)
			{
			case 2:
			case 3:
				reloadList();
				break;
			default:
				break;
			}
		}
	}

	public synchronized void selectItem(String name)
	{
		// Moves focus to the checklist row whose numbered label matches name and repaints; nothing
		// happens without a list or a match.
		if(contactList != null) {
			String[] items = contactList.getNumberedItems();
			if(items != null) {
				int selIndex = ContactListPanel.findNumberByName(items, name);
				if(selIndex != -1) {
					contactList.setFocusIndex(selIndex);
					contactList.scrollToFocus();
					screenManager.repaintCanvas();
				}
			}
		}
	}

	public synchronized void onPanelClosed() {
		// Gives the help panel's height back to the content, then scrolls to the focus from the
		// top.
		contentHeight += helpPanel.getPanelHeight();
		if(contactList != null) {
			contactList.setViewHeight(contentHeight);
			contactList.setScrollOffset(0);
			contactList.scrollToFocus();
		}
	}

	public synchronized void onPanelOpened() {
		// Takes the help panel's height away from the content, so open and close calls must
		// alternate to keep contentHeight correct.
		contentHeight -= helpPanel.getPanelHeight();
		if(contactList != null) {
			contactList.setViewHeight(contentHeight);
		}
	}

	public void onPhoneBookRead(int id, Vector items)
	{
		screenManager.closeActiveScreen();
		// Only pending action 9 opens a chat with the read items, and id 3 marks it as an
		// invitation; lastAction is left unchanged.
		switch (lastAction){
		case 9:
			boolean invite;
			if(id == 3) invite = true;
			else invite = false;
			Contact[] contacts  = account.getContactsArray();
			screenManager.openChatWithRoster(0, items, invite, contacts, 1);
			break;
		default:
			break;
		}
	}

	public void onConfirm(int id) {
		screenManager.closeActiveScreen();
	}

	public ContactsScreen(int mode) {
		// mode must be set before loadIcons, because both it and updateSoftKeysPanel branch on it.
		this.mode = mode;
		App.setScreen(this);
		loadIcons();
	}

	public ContactsScreen(int mode, Account account) {
		this.mode = mode;
		// Mode 1 needs account set here or through setAccount before resetState runs.
		this.account = account;
		App.setScreen(this);
		loadIcons();
	}

	public void setMode(int mode) { this.mode = mode; }

	public void setAccount(Account account) { this.account = account; }

	/**
	 * Opens dialog 2 with the current account.
	 */
	public void show() { screenManager.showDialog(2, account); }

	public synchronized void reloadList() {
		// Clears, reloads and refreshes in that order, synchronized with selectItem and the panel
		// callbacks.
		super.clearItems();
		loadContacts();
		super.refreshScreen();
	}

}
