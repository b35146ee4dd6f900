package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.roster.model.Contact;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static builders for outgoing stanzas and parsers for incoming ones. The instance fields email
 * and statusText are what sortByDistance orders by.
 */
public class MainController implements ConnectionListener, PacketListener, ScreenListener, ActionHandler, TimerListener {

	private static AppCommand[] commands = null;
	private static Nimbuzz midlet;
	private static boolean initialized=false;

	public static boolean active2=false;
	public static boolean active=false;
	public static String userName;
	public static int timeoutMillis = 10000;
	private MenuScreen connection2;
	private int state;
	public String statusText;
	public int index;
	public String email;



	public static Packet buildProfileSet(String user, Response values,
			final int type) {
		Packet packet = new Packet();

		// Only types 5, 6 and 7 set an id. Any other type sends the packet with no id attribute.
		switch (type) {
		case 5:
			packet.setAttribute("id", "NPrflS");
			break;
		case 6:
			packet.setAttribute("id", "NPrflSSet");
			break;
		case 7:
			packet.setAttribute("id", "NPrflWS");
			break;
		}

		packet.setAttribute("type", "set");
		packet.setAttribute("to", "uprofile." + App.getDomain());
		packet.setAttribute("from", user);
		XmlElement profile = new XmlElement("profile", null, null);
		profile.setAttribute("xmlns", "http://jabber.org/protocol/profile");
		packet.addChild(profile);
		XmlElement x = new XmlElement("x", null, null);
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "submit");
		profile.addChild(x);

		XmlElement field = new XmlElement("field", null, null);
		field.setAttribute("var", "FORM_TYPE");
		field.setAttribute("type", "hidden");
		x.addChild(field);

		XmlElement value = new XmlElement("value", null, null);
		value.setText("http://jabber.org/protocol/profile");
		field.addChild(value);

		// The birth fields and gender are left out when blank. The fields from country onward are
		// left out only when null, so an empty string is still sent.
		if (!ContactListPanel.isBlank(values.birthDay))
			addField(x, "var", "birth_dayofmonth",
					values.birthDay);

		if (!ContactListPanel.isBlank(values.birthMonth))
			addField(x, "var", "birth_month", values.birthMonth);

		if (!ContactListPanel.isBlank(values.birthYear))
			addField(x, "var", "birth_year", values.birthYear);

		if (!ContactListPanel.isBlank(values.gender))
			addField(x, "var", "gender", values.gender);

		if (values.country != null)
			addField(x, "var", "country", values.country);

		if (values.region != null)
			addField(x, "var", "region", values.region);

		if (values.locality != null)
			addField(x, "var", "locality", values.locality);

		if (values.nickname != null)
			addField(x, "var", "nickname", values.nickname);

		if (values.status != null)
			addField(x, "var", "status", values.status);

		return packet;
	}

	/*
	 * Entries taken from toIgnore are sent with value 0, entries taken from
	 * toUnignore with value 1.
	 */
	public static Packet buildMucIgnoreList(Vector toIgnore,
			Vector toUnignore, String room) {
		// Taken before the merge below, so the first ignoreCount merged entries come from toIgnore
		// and get value "0". All later ones come from toUnignore and get "1". For example, 2 to
		// ignore and 1 to unignore give values 0, 0, 1. If both lists are null, the query is sent
		// with no items.
		int ignoreCount;
		if (toIgnore != null)
			ignoreCount = toIgnore.size();
		else
			ignoreCount = 0;

		Vector vector = new Vector();
		if (toIgnore != null) {
			for (int i = 0; i < toIgnore.size(); i++) {
				vector.addElement(toIgnore.elementAt(i));
			}
		}
		if (toUnignore != null) {
			for (int i = 0; i < toUnignore.size(); i++) {
				vector.addElement(toUnignore.elementAt(i));
			}
		}

		Packet packet = new Packet();
		packet.setAttribute("from", App.getJid());
		packet.setAttribute("id", "NIgRoomU");
		packet.setAttribute("to", room + "@conference." + App.getDomain());
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#ignore");
		packet.addChild(query);

		for (int i = 0; i < vector.size(); i++) {
			XmlElement item = new XmlElement("item", null, null);
			query.addChild(item);
			item.setAttribute("ignore", vector.elementAt(i).toString());
			String ignore;
			if (i >= ignoreCount)
				ignore = "1";
			else
				ignore = "0";
			item.setAttribute("value", ignore);
		}
		return packet;
	}

	public static Packet buildValidate(String user, String type, String number,
			String resource, String cc) {
		Packet packet = new Packet();
		packet.setAttribute("from", user);
		packet.setAttribute("to", "validate." + App.getDomain());
		packet.setAttribute("type", type);
		packet.setAttribute("id", "NPhNrVal");
		XmlElement validate = new XmlElement("validate", null, null);
		validate.setAttribute("xmlns",
				"http://nimbuzz.com/protocol/validate");
		packet.addChild(validate);
		if (number != null) {
			XmlElement parent = new XmlElement("p", null, null);
			parent.setText(ContactListPanel.escapeXml(number));
			if (cc != null && cc.length() > 0)
				parent.setAttribute("cc", cc);
			validate.addChild(parent);
		}

		// Only a get carries the c child, and type must not be null. The cc attribute is added
		// only when it is non-empty.
		if (type.equals("get")) {
			XmlElement conf = new XmlElement("c", null, null);
			validate.addChild(conf);
		}

		return packet;
	}


	public static Packet buildRosterSet(String[] names, String[] ids,
			final String[][] groups) {
		Packet packet = new Packet();
		packet.setAttribute("id", "NRstU");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "jabber:iq:roster");
		packet.addChild(query);
		// ids and groups must be at least as long as names. A null or empty id omits the name
		// attribute, and a null groups entry adds no group elements. The jid goes in unescaped.
		for (int i = 0; i < names.length; i++) {
			XmlElement item = new XmlElement("item");
			item.setAttribute("jid", names[i]);
			String displayName = ids[i];
			if (displayName != null && displayName.length() > 0) {
				item.setAttribute("name",
						ContactListPanel.escapeXml(displayName));
			}

			if (groups[i] != null) {
				for (int j = 0; j < groups[i].length; j++) {
					XmlElement group = new XmlElement("group");
					group.setText(ContactListPanel.escapeXml(groups[i][j]));
					item.addChild(group);
				}
			}

			query.addChild(item);
		}

		return packet;
	}

	public static Packet buildRosterItemSet(final String user, String id,
			final int st, String[] groups) {
		Packet packet = new Packet();
		packet.setAttribute("id", "NRstU");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "jabber:iq:roster");
		packet.addChild(query);
		XmlElement item = new XmlElement("item");
		item.setAttribute("jid", user);
		String displayName = id;
		if (displayName != null && displayName.length() > 0) {
			item.setAttribute("name", ContactListPanel.escapeXml(displayName));
		}
		// A zero st sends no subscription attribute.
		if (st != 0) {
			item.setAttribute("subscription", Contact.subscriptionName(st));
		}

		if (groups != null) {
			for (int j = 0; j < groups.length; j++) {
				XmlElement group = new XmlElement("group");
				group.setText(ContactListPanel.escapeXml(groups[j]));
				item.addChild(group);
			}
		}

		query.addChild(item);
		return packet;
	}

	public static PresenceStanza buildMucJoin(String nick, String room, boolean first, String password) {
		PresenceStanza stanza = new PresenceStanza();

		// Only the nick is escaped. The room follows the slash unescaped.
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(nick));
		sb.append("@conference.");
		sb.append(App.getDomain());
		sb.append("/");
		sb.append(room);
		stanza.setAttribute("to", sb.toString());
		// The id tells the first join apart from a rejoin.
		if (first)
			stanza.setAttribute("id", "NntrIRoom");
		else
			stanza.setAttribute("id", "NntrRRm");

		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
		if (null != password && password.length() > 0) {
			XmlElement k = new XmlElement("password");
			k.setText(ContactListPanel.escapeXml(password));
			x.addChild(k);
		}
		stanza.addChild(x);
		return stanza;
	}

	public static Packet buildRoomConfigSet(final String room, String password) {
		Packet packet = new Packet();

		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NSRCfgForm");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");

		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "submit");

		// The room name field carries the unescaped room, while the address uses the escaped one.
		// These settings go with every configuration submit.
		addField(x, "var", "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		addField(x, "var", "muc#roomconfig_roomname", room);
		addField(x, "var", "muc#roomconfig_maxusers", "25");
		addField(x, "var", "muc#roomconfig_publicroom", "1");
		addField(x, "var", "muc#roomconfig_persistentroom", "1");
		addField(x, "var", "muc#roomconfig_membersonly", "0");
		addField(x, "var", "muc#roomconfig_whois", "anyone");
		// The password fields are sent only for a non-empty password.
		if (password != null && password.length() > 0) {
			addField(x, "var", "muc#roomconfig_passwordprotectedroom", "1");
			addField(x, "var", "muc#roomconfig_roomsecret", password);
		}
		query.addChild(x);
		packet.addChild(query);

		return packet;
	}

	/*
	 * <iq from="[FROM]" to="[TO]" type='set' id='[ID]'> <query xmlns='http://jabber.org/protocol/muc#owner'>
	 * <x xmlns='jabber:x:data' type='cancel'/> </query>
	 */
	public static Packet buildRoomCreateCancel(String room, String user) {
		Packet packet = new Packet();
		packet.setAttribute("from", user);
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NCRCreat");
		packet.setAttribute("type", "set");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");

		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "cancel");
		query.addChild(x);

		packet.addChild(query);
		return packet;
	}

	public static Packet buildRoomConfigRequest(final String room) {

		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NReqRCForm");
		packet.setAttribute("type", "get");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
		packet.addChild(query);

		return packet;
	}

	public static Packet buildRoomItemsRequest(String room) {
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		packet.setAttribute("to", sb.toString());
		packet.setAttribute("id", "NDRoomU");
		packet.setAttribute("type", "get");
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
		packet.addChild(query);

		return packet;
	}

	public static Packet buildRoomIgnoreRequest(final String me, String room) {
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer(100);
		sb.append(ContactListPanel.escapeXml(room));
		sb.append("@conference.");
		sb.append(App.getDomain());
		final String roomName = sb.toString();
		packet.setAttribute("id", "NIgRoomL");
		packet.setAttribute("type", "get");
		packet.setAttribute("from", me);
		packet.setAttribute("to", roomName);
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#ignore");
		packet.addChild(query);
		return packet;
	}

	public static Packet buildPushNotificationSet(final String user, boolean active) {
		Packet packet = new Packet();
		packet.setAttribute("id", "NNfbleConf");
		packet.setAttribute("type", "set");
		packet.setAttribute("from", user);
		packet.setAttribute("to", "proxy." + App.getDomain());
		String lang = ResourceLoader.getLanguage();
		// xml:lang is added only when the language is non-null and non-empty.
		if (null != lang && !lang.equals("")) {
			packet.setAttribute("xml:lang", lang);
		}

		XmlElement xml = new XmlElement("notifications");
		xml.setAttribute("xmlns", "nimbuzz:pns");
		if (active)
		{
			xml.setAttribute("enable", "true");
		}
		else
		{
			xml.setAttribute("enable", "false");
		}
		// Only an enabled request carries a time child, and its value is always 0.
		if (active)
		{
			XmlElement time = new XmlElement("time");
			time.setText(String.valueOf(0));
			xml.addChild(time);
		}

		XmlElement notificationType = new XmlElement("type");
		notificationType.setText("sms");
		xml.addChild(notificationType);
		packet.addChild(xml);
		
		return packet;
	}

	public static Packet buildFileForward(
			Contact[] recipients, String fileName) {
		Packet packet = new Packet();
		packet.setAttribute("id", "NFTFwd");
		packet.setAttribute("type", "set");
		packet.setAttribute("to", "saf." + App.getDomain());

		final XmlElement forward = new XmlElement("forward", null, null);
		forward.setAttribute("xmlns", "nimbuzz:filestore");
		fileName = ContactListPanel.escapeXml(fileName);
		forward.setAttribute("name", fileName);
		packet.addChild(forward);

		// Each recipient and its jid must be non-null. The file name and the jids are escaped, and
		// no from attribute is set.
		for (int i = 0; i < recipients.length; i++) {
			final XmlElement recipient = new XmlElement("to", null, null);
			String cleanJid = ContactListPanel.escapeXml(recipients[i].jid);
			recipient.setText(cleanJid);
			forward.addChild(recipient);
		}

		return packet;
	}

	public static MessageStanza buildMucInvite(String[] recipients, String room) {
		MessageStanza invMessage = new MessageStanza();
		String escapedRoom = ContactListPanel.escapeXml(room);
		invMessage.setAttribute("to", escapedRoom + "@" + "conference."
				+ App.getDomain());
		XmlElement xel = new XmlElement("x", null, null);
		xel.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
		invMessage.addChild(xel);

		// The recipient addresses go in unescaped, while the room is escaped.
		for (int i = 0; i < recipients.length; i++) {
			XmlElement inv = new XmlElement("invite", null, null);
			inv.setAttribute("to", recipients[i]);
			xel.addChild(inv);
		}
		return invMessage;
	}

	public static MessageStanza buildRosterXInvite(
			Contact[] recipients,
			Contact invited) {
		MessageStanza invMessage = new MessageStanza();
		invMessage.setAttribute("to", invited.jid);
		XmlElement xel = new XmlElement("x", null, null);
		invMessage.addChild(xel);
		xel.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");

		// The jids go in unescaped, and only the display names are escaped.
		for (int i = 0; i < recipients.length; i++) {
			XmlElement inv = new XmlElement("item", null, null);
			xel.addChild(inv);
			inv.setAttribute("action", "add");
			inv.setAttribute("jid", recipients[i].jid);
			String displayName = ContactListPanel
					.escapeXml(recipients[i].getDisplayName());
			inv.setAttribute("name", displayName);
		}
		return invMessage;
	}

	public static Contact[] parseRosterItems(Packet res) {
		Contact[] ret = null;
		XmlElement queryElement = res.getQuery();
		if (queryElement != null) {
			Vector vector = queryElement.getChildren();
			if (vector != null) {
				// Every child of the query is taken as a roster item. Null is returned when there
				// is no query or it has no children, and groups stay null when an item has no
				// group elements.
				ret = new Contact[vector.size()];
				for (int i = 0; i < ret.length; i++) {
					XmlElement item = (XmlElement) vector.elementAt(i);
					String displayName = item.getAttribute("name");
					String recipient = item.getAttribute("jid");
					String subscription = item
							.getAttribute("subscription");
					String ask = item.getAttribute("ask");

					String[] groups = null;
					Vector vec = item.getChildren("group");
					if (vec != null) {
						groups = new String[vec.size()];
						for (int j = 0; j < groups.length; j++) {
							XmlElement groupElement = (XmlElement) vec
									.elementAt(j);
							groups[j] = groupElement.getText();
						}
					}

					ret[i] = new Contact(recipient,
							displayName, subscription, ask, 0, groups);
				}
			}
		}
		return ret;
	}

	public static Contact[] parseRosterItemsByAction(Vector items, String action) {
		XmlElement item;
		Contact[] ret = null;
		if (items.size() > 0) {
			Vector vec = new Vector();
			for (int i = 0; i < items.size(); i++) {
				item = (XmlElement) items.elementAt(i);
				String currAction = item.getAttribute("action");
				// Every item needs an action attribute, because currAction is dereferenced without
				// a null check. Nothing matching gives null, not an empty array.
				if (currAction.equals(action)) {
					String[] groups = null;
					String recipient = item.getAttribute("jid");
					String displayName = item.getAttribute("name");
					Vector grp = item.getChildren("group");
					if (grp != null) {
						groups = new String[grp.size()];
						for (int j = 0; j < groups.length; j++) {
							XmlElement contactElement = (XmlElement) grp.elementAt(j);
							groups[j] = contactElement.getText();
						}
					}
					vec.addElement(new Contact(recipient, displayName, null, null, 8, groups));
				}
			}
			if (vec.size() > 0) {
				ret = new Contact[vec.size()];
				vec.copyInto(ret);
			}
		}
		return ret;
	}
	public static Vector parseFileList(Packet res) {
		XmlElement lis = res.getChild("list");
		if (lis != null) {
			Vector lst = lis
					.getChildren("file");
			if (lst != null && lst.size() > 0) {
				Vector vec = new Vector();
				for (int i = 0; i < lst.size(); i++) {
					XmlElement file = (XmlElement) lst.elementAt(i);
					XmlElement xe = file.getChild("desc");
					XmlElement se = file
							.getChild("sender");
					XmlElement x = file.getChild("x");
					String desc = null;
					String sender = null;
					if (xe != null) {
						desc = xe.getText();
						// The description is trimmed and a blank one becomes null. The sender is
						// also nulled when blank, but it is not trimmed.
						if (ContactListPanel.isBlank(desc)) {
							desc = null;
						} else {
							desc = desc.trim();
						}
					}
					if (se != null) {
						sender = se.getText();
						if (ContactListPanel.isBlank(sender)) {
							sender = null;
						}
					}
					String fileName = file.getAttribute("name");
					String fileSize = file.getAttribute("size");
					ContactView lv = new ContactView(fileName, false, null, fileSize, desc);
					// Duration and timestamp are read only for voice messages. A missing or
					// non-numeric duration gives 0. Tags are stored whenever the form parsed, even
					// when there is no tags field.
					Hashtable table = parseFormFields(x);
					if (table != null) {
						String tag = (String) table.get("tags");
						if (tag != null && tag.equals("voicemessage")) {
							try {
								lv.duration = Integer.parseInt((String) table.get("duration"));
							} catch (NumberFormatException e) {
								lv.duration = 0;
							}
							String[] stamp = ContactListPanel.splitDateTime((String) table.get("timestamp"));
							String rawTime = stamp[0] + " " + stamp[1];
							lv.timestamp = rawTime;
						}
						lv.tags = tag;
					}
					if (sender != null) {
						lv.sender = sender;
					}
					vec.addElement(lv);
				}
				return vec;
			}
		}
		return null;
	}
	public static App parseNccResult(Packet res) {
		int id = -1;
		int xid;
		String screen;
		XmlElement xe;
		String lastText = "";
		XmlElement set, content;
		Vector texts;
		Vector ncs = null;
		XmlElement ncc = res.getChild("ncc");
		if (ncc != null) {
			set = ncc.getChild("set");
			// A non-numeric set id drops the whole set, so the result keeps id -1 and an empty
			// list. Without an ncc child the list is null instead.
			try {
				id = Integer.parseInt(set.getAttribute("id"));
			} catch (NumberFormatException nfe) {
				set = null;
			}
			ncs = new Vector();
		} else {
			set = null;
		}
		if (set != null) {
			Vector v = set.getChildren("content");
			if (v != null) {
				for (final Enumeration e = v.elements(); e.hasMoreElements();) {
					content = (XmlElement) e.nextElement();
					String rawId = content.getAttribute("id");
					// A content whose id is not numeric is skipped, and so is one without a screen
					// attribute. Duplicates by Record equality are added only once.
					try {
						xid = Integer.parseInt(rawId);
						screen = content.getAttribute("screen");
						if (screen != null) {
							texts = content.getChildren("text");
							if (texts != null) {
								if (texts.size() > 0) {
									xe = (XmlElement) texts.elementAt(0);
									if (xe != null) {
										lastText = xe.getText();
									}
								}
							}
							if (lastText == null) {
								lastText = "";
							}
							Record lrn = new Record(id, xid, screen, lastText, null);
							if (!ncs.contains(lrn)) {
								ncs.addElement(lrn);
							}
						}
					} catch (NumberFormatException nfe) {
					}
				}
			}
		}
		return new App(id, ncs);
	}

	public static Vector parseRoomList(Packet res, int count) {
		XmlElement queryElement;
		XmlElement item;
		RoomInfo c;
		// Returns an empty Vector, never null, when the query or its items are absent. Count only
		// sizes the initial capacity.
		Vector rooms = new Vector(count + 1);
		queryElement = res.getQuery();
		if (queryElement != null) {
			item = queryElement.getChild("x");
			Vector vector = item
					.getChildren("item");
			if (vector != null && vector.size() > 0) {
				for (int i = 0; i < vector.size(); i++) {
					c = new RoomInfo();
					Vector it = ((XmlElement) vector.elementAt(i)).getChildren();
					if (it != null) {
						for (int j = 0; j < it.size(); j++) {
							XmlElement x = (XmlElement) it.elementAt(j);
							XmlElement value = x.getChild("value");
							if (value != null) {
								String var = x.getAttribute("var");
								// Fields without a value child are skipped and unknown vars are
								// ignored. A non-numeric num_users or num_max_users throws
								// NumberFormatException out of the method.
								String parameter = value.getText();
								if (var.equals("name")) {
									c.name = parameter;
								} else {
									if (var.equals("num_users")) {
										c.setUserCount(Integer.parseInt(parameter));
									} else {
										if (var.equals("num_max_users")) {
											c.setMaxUsers(Integer.parseInt(parameter));
										} else {
											if (var.equals("is_password_protected")) {
												c.passwordProtected = parameter.equals("true");
											}
										}
									}
								}
							}
						}
					}
					rooms.addElement(c);
				}
			}
		}
		return rooms;
	}

	/*
	 * Orders the entries newest first by the date and time parsed from each
	 * entry; entries whose date and time cannot be parsed compare as equal.
	 */
	public static Vector sortByDistance(Vector vec) {
		int size = 0;
		if (vec != null) {
			size = vec.size();
		}
		// A null or empty input gives null, not an empty Vector. Every element must be a
		// MainController, because the sort reads its email and statusText fields.
		if (vec == null || size <= 0) {
			return null;
		}
		Vector fzVec = new Vector(size);
		MainController sel;
		for (Enumeration e = vec.elements(); e.hasMoreElements();) {
			sel = (MainController) e.nextElement();
			if (fzVec.size() != 0) {
				int inserted = 0;
				int fzSize = fzVec.size();
				for (int j = 0; j < fzSize; j++) {
					MainController c = (MainController) fzVec.elementAt(j);
					// Both entries are parsed again on every comparison. The fields are compared
					// in the order 2, 1, 0, 3, 4, and the first difference decides.
					int sel_udp[] = ContactListPanel.parseTimestampPair(sel.email, sel.statusText);
					int c_udp[] = ContactListPanel.parseTimestampPair(c.email, c.statusText);
					int imLessThanC = 0;
					if (sel_udp != null && c_udp != null) {
						if (sel_udp[2] < c_udp[2]) {
							imLessThanC = -1;
						} else {
							if (sel_udp[2] > c_udp[2]) {
								imLessThanC = 1;
							} else {
								if (sel_udp[1] < c_udp[1]) {
									imLessThanC = -1;
								} else {
									if (sel_udp[1] > c_udp[1]) {
										imLessThanC = 1;
									} else {
										if (sel_udp[0] < c_udp[0]) {
											imLessThanC = -1;
										} else {
											if (sel_udp[0] > c_udp[0]) {
												imLessThanC = 1;
											} else {
												if (sel_udp[3] < c_udp[3]) {
													imLessThanC = -1;
												} else {
													if (sel_udp[3] > c_udp[3]) {
														imLessThanC = 1;
													} else {
														if (sel_udp[4] < c_udp[4]) {
															imLessThanC = -1;
														} else {
															if (sel_udp[4] > c_udp[4]) {
																imLessThanC = 1;
															} else {
																imLessThanC = 0;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// Inserts before the first kept entry that is not newer than sel, so the
					// result runs newest first and a later input element goes ahead of equal ones.
					// If either side fails to parse, the result is 0, which puts an unparseable
					// sel at the front.
					if (imLessThanC >= 0) {
						inserted = 1;
						fzVec.insertElementAt(sel, j);
						break;
					}
				}
				if (inserted == 0) {
					fzVec.addElement(sel);
				}
			} else {
				fzVec.addElement(sel);
			}
		}
		return fzVec;
	}

}
