package unnamed;

import java.util.Vector;

/**
 * The screen of a numbered task about a contact, a set of contacts or a list (type 1 is the
 * contact of a chat or notice, 9 the named entries, 17 to 19 a user group's empty-group
 * notices, 5 to 8 a profile read from the server, 21 the authorisation requests, 22 the contacts
 * to send to a contact). It shows the contact's name as its title and one line an entry or
 * profile value, or the contacts handed to it as a list to check; the right key goes back to the
 * home screen.
 */
public class ChatHistory extends MenuScreen {
	public static final int REQUESTS = 21, SEND_CONTACTS = 22;
	private int type;
	private Contact contact;
	private Contact[] contacts;
	private Object object;
	private MainController controller;
	private boolean flag;
	private int data;
	private int state;
	private String[] lines = new String[0];
	private ChoiceList choices;

	public ChatHistory(int type, Contact contact, Contact[] contacts, MainController controller) {
		this(type, contact, controller);
		this.contacts = contacts;
	}

	public ChatHistory(int type, Contact contact, MainController controller, boolean flag) {
		this(type, contact, controller);
		this.flag = flag;
	}

	public ChatHistory(int type, Contact contact, MainController controller, int data) {
		this(type, contact, controller);
		this.data = data;
	}

	public ChatHistory(int type, Object object) {
		this(type, null, MainController.getInstance());
		this.object = object;
	}

	public ChatHistory(int type, int data) {
		this(type, null, MainController.getInstance());
		this.data = data;
	}

	private ChatHistory(int type, Contact contact, MainController controller) {
		this.type = type;
		this.contact = contact;
		this.controller = controller;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void resetState() {
		if (contact != null) {
			setTitle(contact.getDisplayName());
		}
		if (contacts != null) {
			// requests are authorised or refused from the menu, checked contacts sent with OK
			if (type == REQUESTS) {
				setTitle(App.getString((short) 1202));
				setMenu(new Popup[] { new MenuItem(1, App.getString((short) 1206), null, true, false),
					new MenuItem(2, App.getString((short) 1207), null, true, false) });
			} else {
				setLeftLabel(App.getString((short) 42));
			}
			choices = new ChoiceList(screenWidth, contentHeight, 4, this, 1, labelFont);
			addItem(choices);
			choices.setHeader(App.getString((short) 259), labelFont);
			String[] names = new String[contacts.length];
			for (int i = 0; i < contacts.length; i++) {
				names[i] = contacts[i].getDisplayName();
			}
			choices.setItems(names);
		} else if (object instanceof NamedEntry[]) {
			NamedEntry[] entries = (NamedEntry[]) object;
			lines = new String[entries.length];
			for (int i = 0; i < entries.length; i++) {
				lines[i] = entries[i].name;
			}
		} else if (object instanceof ProfileData) {
			ProfileData profile = (ProfileData) object;
			setTitle(profile.jid);
			String[] names = { "nickname", "status", "gender", "birth_dayofmonth", "birth_month",
				"birth_year", "country", "region", "locality" };
			Vector values = new Vector();
			for (int i = 0; i < names.length; i++) {
				if (profile.getField(names[i]) != null) {
					values.addElement(profile.getField(names[i]));
				}
			}
			lines = new String[values.size()];
			values.copyInto(lines);
		}
		setRightLabel(App.getString((short) 6));
	}

	public void paintContent(Graphics2 g) {
		if (choices != null) {
			return;
		}
		paintBackground(g);
		g.setFont(font);
		g.setColor(0);
		int y = getTitleHeight();
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 2, y, 20);
			y += font.getHeight();
		}
	}

	public void onRightKey() {
		controller.cleanUp(false);
	}

	public void updateLayout() {}

	/** The requests menu: 1 authorises the checked requests, 2 refuses them. */
	public void openPopup(Popup popup) {
		if (type == REQUESTS) {
			answer(popup.id);
		}
	}

	/**
	 * Sends the checked contacts to the contact (SEND_CONTACTS) or answers the checked requests,
	 * then goes home; with none checked the user is asked to choose.
	 */
	private void answer(int action) {
		Vector checked = new Vector();
		boolean[] marks = choices.getChecked();
		for (int i = 0; marks != null && i < marks.length; i++) {
			if (marks[i]) {
				checked.addElement(contacts[i]);
			}
		}
		if (checked.size() == 0) {
			controller.showStatus(App.getString((short) 202), false, false);
			return;
		}
		Contact[] chosen = new Contact[checked.size()];
		checked.copyInto(chosen);
		if (type == SEND_CONTACTS) {
			App.getConnectionManager().sendRosterXInvite(chosen, contact);
			MainController.logContactsSent();
		} else {
			// a request is authorised by asking back (removeContacts), refused with "unsubscribed"
			if (action == 1) {
				MainController.removeContacts(checked);
			}
			for (int i = 0; i < chosen.length; i++) {
				if (action == 2) {
					App.getConnectionManager().sendGenericIq(8, chosen[i].jid, null, 0);
				}
				App.getRosterStore().removeElement(chosen[i]);
			}
		}
		controller.cleanUp(false);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public void onFireKey() {}

	public void onLeftKey() {
		if (type == SEND_CONTACTS) {
			answer(0);
		}
	}
}
