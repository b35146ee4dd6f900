package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen of a numbered task about a contact, a set of contacts or a list (type 1 is the
 * contact of a chat or notice, 9 the named entries, 17 to 19 a user group's empty-group
 * notices, 5 to 8 a profile read from the server). It shows the contact's name as its title and
 * one line an entry or profile value, or the contacts handed to it as a list to check: those
 * the contact sent (type 6, added with OK) or those to send the contact (ChatScreen.SEND_CONTACTS,
 * sent with OK). The right key goes back to the home screen. A contact's request opened from the
 * inbox (type 1, data 5) is authorised or refused from the menu and goes back to the inbox. The
 * own profile lists every field: up and down select one, FIRE edits it in the text entry and OK
 * there saves the profile. The phone-book matches (type 20, App's pending lists) are listed one a
 * line; FIRE adds the selected one as a contact. A list to choose from (choose) reports the line
 * chosen with FIRE to its listener's onChoice (from 1) and the right key to its onCancel.
 */
public class ChatHistory extends MenuScreen implements ListListener {
	/** The profile form's fields, as the profile set sends them. */
	private static final String[] FIELDS = { "nickname", "status", "gender", "birth_dayofmonth", "birth_month",
		"birth_year", "country", "region", "locality" };

	private int type;
	private Contact contact;
	private Contact[] contacts;
	private Object content;
	private MainController controller;
	private boolean flag;
	private int data;
	private int state;
	private String[] lines = new String[0];
	private Vector matches;
	private ValueListener chooser;
	private int selected;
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

	public ChatHistory(int type, Object content) {
		this(type, null, MainController.getInstance());
		this.content = content;
	}

	public ChatHistory(int type, int data) {
		this(type, null, MainController.getInstance());
		this.data = data;
	}

	/** Shows the lines to choose one from over the current screen, which the listener goes back to. */
	public static void choose(int type, String title, String[] lines, ValueListener listener) {
		ChatHistory list = new ChatHistory(type, title);
		list.lines = lines;
		list.chooser = listener;
		list.start();
		MainController.getInstance().dispatchPacket(list);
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
			setLeftLabel(App.getString((short) 42));
			choices = new ChoiceList(screenWidth, contentHeight, 4, this, 1, labelFont);
			addItem(choices);
			choices.setHeader(App.getString((short) 259), labelFont);
			String[] names = new String[contacts.length];
			for (int i = 0; i < contacts.length; i++) {
				names[i] = contacts[i].getDisplayName();
			}
			choices.setItems(names);
		} else if (content instanceof NamedEntry[]) {
			NamedEntry[] entries = (NamedEntry[]) content;
			lines = new String[entries.length];
			for (int i = 0; i < entries.length; i++) {
				lines[i] = entries[i].name;
			}
		} else if (content instanceof Vector) {
			matches = new Vector();
			for (int i = 0; i < ((Vector) content).size(); i++) {
				Vector list = (Vector) ((Vector) content).elementAt(i);
				for (int j = 0; j < list.size(); j++) {
					matches.addElement(list.elementAt(j));
				}
			}
			lines = new String[matches.size()];
			for (int i = 0; i < lines.length; i++) {
				Contact c = (Contact) matches.elementAt(i);
				lines[i] = c.getDisplayName() + " (" + c.jid + ")";
			}
			setTitle(App.getString((short) 634));
			setLeftLabel(App.getString((short) 4));
		} else if (chooser != null) {
			setTitle((String) content);
			setLeftLabel(App.getString((short) 42));
		} else if (content instanceof ProfileData) {
			ProfileData profile = (ProfileData) content;
			setTitle(profile.jid);
			Vector values = new Vector();
			for (int i = 0; i < FIELDS.length; i++) {
				String value = profile.getField(FIELDS[i]);
				if (isOwnProfile()) {
					values.addElement((i == selected ? "> " : "  ") + FIELDS[i] + ": " + (value == null ? "" : value));
				} else if (value != null) {
					values.addElement(FIELDS[i] + ": " + value);
				}
			}
			lines = new String[values.size()];
			values.copyInto(lines);
		}
		setRightLabel(App.getString((short) 6));
		if (type == 1 && data == 5) {
			// a contact's request opened from the inbox (MessageList's list type 5)
			setMenu(new Popup[] { new MenuItem(1, App.getString((short) 1402), null, true, false),
				new MenuItem(2, App.getString((short) 1403), null, true, false) });
		}
	}

	public void paintContent(Graphics g) {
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
		if ((matches != null || chooser != null) && lines.length > 0) {
			g.drawRect(1, getTitleHeight() + selected * font.getHeight(), getScreenWidth() - 3, font.getHeight());
		}
	}

	public void onRightKey() {
		if (chooser != null) {
			chooser.onCancel(type);
		} else if (type == 1 && data == 5) {
			InboxScreen.show(null);
		} else {
			controller.cleanUp(false);
		}
	}

	public void updateLayout() {}

	/**
	 * The request answered: authorised (1) as the code answers requests (removeContacts asks
	 * back) or refused (2, unsubscribed); it leaves the requests and the inbox shows again.
	 */
	public void openPopup(Popup popup) {
		Vector requests = App.getAuthRequests();
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (((Contact) requests.elementAt(i)).jid.equals(contact.jid)) {
				requests.removeElementAt(i);
			}
		}
		if (popup.id == 1) {
			Vector asked = new Vector();
			asked.addElement(contact);
			MainController.removeContacts(asked);
		} else {
			App.getConnectionManager().sendPresence(8, contact.jid, null, 0);
		}
		InboxScreen.show(null);
	}

	/**
	 * Sends the checked contacts to the contact, or adds those it sent the way a roster exchange's
	 * contacts are added (roster item, then subscribe); then home. With none checked the user is
	 * asked to choose.
	 */
	private void takeChecked() {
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
		if (type == ChatScreen.SEND_CONTACTS) {
			App.getConnectionManager().sendRosterXInvite(chosen, contact);
			MainController.logContactsSent();
		} else {
			for (int i = 0; i < chosen.length; i++) {
				App.getConnectionManager().sendRosterItemSet(chosen[i].jid, chosen[i].getName(), 0, null);
				App.getConnectionManager().sendPresence(5, chosen[i].jid, "0", 0);
			}
		}
		controller.cleanUp(false);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if ((matches != null || chooser != null) && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
			selected = Math.max(0, Math.min(lines.length - 1, selected + (gameAction == Canvas.UP ? -1 : 1)));
			controller.repaintCanvas();
			return true;
		}
		if (!isOwnProfile() || (gameAction != Canvas.UP && gameAction != Canvas.DOWN)) {
			return false;
		}
		selected = (selected + (gameAction == Canvas.UP ? FIELDS.length - 1 : 1)) % FIELDS.length;
		reset();
		refreshScreen();
		return true;
	}

	/** A phone-book match is added as a contact (or told to be one already); an own profile field is edited. */
	public void onFireKey() {
		if (chooser != null && lines.length > 0) {
			chooser.onChoice(selected + 1);
		} else if (matches != null && lines.length > 0) {
			controller.setCurrentUserName(((Contact) matches.elementAt(selected)).jid);
		}
		if (isOwnProfile()) {
			controller.showBrowser(null, this, FIELDS[selected], ((ProfileData) content).getField(FIELDS[selected]), 50, 0,
				false, null, null, false);
		}
	}

	/** The edited field's text: the own profile is saved with it (the answer shows it again). */
	public void onTextEntered(String text) {
		ProfileData profile = (ProfileData) content;
		profile.setField(FIELDS[selected], text);
		Response values = new Response();
		values.nickname = profile.getField("nickname");
		values.status = profile.getField("status");
		values.gender = profile.getField("gender");
		values.birthDay = profile.getField("birth_dayofmonth");
		values.birthMonth = profile.getField("birth_month");
		values.birthYear = profile.getField("birth_year");
		values.country = profile.getField("country");
		values.region = profile.getField("region");
		values.locality = profile.getField("locality");
		controller.saveOwnProfile(values, 5);
	}

	private boolean isOwnProfile() {
		return content instanceof ProfileData && App.getOwnBareJid().equals(((ProfileData) content).jid);
	}

	public void onLeftKey() {
		if (choices != null) {
			takeChecked();
		} else if (matches != null || chooser != null) {
			onFireKey();
		}
	}
}
