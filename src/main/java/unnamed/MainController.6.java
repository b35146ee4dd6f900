package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.core.roster.Contact;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Display;

public class MainController implements ActionListener, Action, KeyActionListener, ValueListener, StanzaListener{

	protected static BaseScreen activeScreen;
	private static boolean initialized;
	private static boolean suspended;
	private static StartupView startupView;
	private static SavedScreen chatHistory;
	private static ContactIndex contactIndex;
	private static Cache alertManager;
	private static ContactsScreen alertScreen;
	private static ChatScreen mainChat;
	private static ChoiceListScreen cacheHolder;
	private static GameScreen gameScreen;
	private static MenuScreen menuScreen;
	private static Hashtable dataTable;
	private static Display display;
	private static CanvasBase gameCanvas;
	private static CommandItem[] entries;
	private static ResourceLoader account;
	private static MainController instance;
	private static Nimbuzz midlet;
	private static ContactView connection;
	private static App accountInfo;
	private static MenuScreen lastMenuScreen;
	private static short lastStatus;
	private static boolean autoReconnect;
	private static int counter;
	private static int pendingCount;
	private static String lastError;
	private static boolean inChat;
	private static boolean loggedIn;
	private static boolean backgrounded;
	public static boolean active;
	public static boolean visible;
	public static short currentState;
	public static int[] counts;
	public static SelectScreen currentDialog;
	public static Notifier avatarCache;
	public static Vector ignoreList;
	public static int leftOption;
	public static int lastAvailability;
	public static boolean busy;
	public static String userName;
	public static String features;
	public static int altLimit;
	public static int timeoutMillis = 10000;
	private MenuScreen menu;
	private int retryCount;
	private int attempts;
	private boolean canRetry;
	private ConnectTask dispatcher;
	private Object[] cachedItems;
	private Timer timer;
	private boolean alertShown;
	public int contactType;
	public boolean ready;
	boolean dirty;

		public static boolean isVersionQuery(Packet packet) {
			XmlElement x = packet.getFirstChild();
			if (x != null) {
				String ns = x.getAttribute("xmlns");
				if (ns != null) {
					if (ns.equals("jabber:iq:version")) {
						return true;
					}
				}
			}
			return false;
		}
		
		public static boolean isVoicemail(MessageStanza message) {
			XmlElement voicemail = message.getChild("voicemail");
			if (voicemail != null) {
				String xmlns = voicemail.getAttribute("xmlns");
				if (xmlns.equals("http://nimbuzz.com/protocol/voicemail")) {
					return true;
				}
			}
			return false;
		}

		public static boolean isFileTransfer(MessageStanza message) {
			XmlElement file = message.getChild("file");
			if (file != null) {
				String xmlns = file.getAttribute("xmlns");
				if (xmlns.equals("http://jabber.org/protocol/si/profile/file-transfer")) {
					return true;
				}
			}
			return false;
		}

		public static boolean isPhonebookRoster(Packet packet) {
			XmlElement pbr = packet.getChild("phonebookroster");
			if (packet.getAttribute("id").equals("ff-002") && pbr != null) {
				return true;
			}
			return false;
		}

		public static boolean isCloseIbb(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTCloseIBB")) {
				return true;
			}
			return false;
		}

		public static boolean isInitIbb(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTInitIBB")) {
				return true;
			}
			return false;
		}

		public static boolean isStreamInit(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTStrmInit")) {
				return true;
			}
			return false;
		}

		public static boolean isPacketData(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && id.startsWith("NFTPcktDat")) {
				return true;
			}
			return false;
		}

		public static boolean isLanguageIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NILang") || id.equals("NILangPL"))) {
				return true;
			}
			return false;
		}

		public static boolean isProfileSetIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NPrflS") || id.equals("NPrflWS") || id.equals("NPrflSSet"))) {
				return true;
			}
			return false;
		}

		public static boolean isOtherProfileIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NOthrPrfl") || id.equals("NOthrPrflFS") || id.equals("NOthrPrflFR") || id.equals("NOthrPrflFCR"))) {
				return true;
			}
			return false;
		}

		// rooms
		public static int getRoomIqType(Packet packet) {
			int result = -1;
			String id = packet.getAttribute("id");
			if (id.equals("NSRooms")) {
				result = 0;
			} else if (id.equals("NReqRCForm")) {
				result = 1;
			} else if (id.equals("NSRCfgForm")) {
				result = 2;
			} else if (id.equals("NDRoomU")) {
				result = 3;
			}
			return result;
		}

		public static boolean isNfbleResult(Packet packet) {
			if (packet.getAttribute("id") != null && packet.getAttribute("id").equals("NNfbleRst")) {
				return true;
			}
			return false;
		}

		public static boolean isNfbleConfig(Packet packet) {
			if (packet.getAttribute("id") != null && packet.getAttribute("id").equals("NNfbleConf")) {
				return true;
			}
			return false;
		}

		public static boolean isVsmsPush(Packet packet) {
			if (packet.getAttribute("id") != null && packet.getAttribute("id").equals("NVSMSPush")) {
				return true;
			}
			return false;
		}

		public static boolean isBind(Packet packet) {
			if (packet.getAttribute("id") != null) {
				return packet.getAttribute("id").equals("Nbind");
			}
			return false;
		}

		public static boolean isSession(Packet packet) {
			if (packet.getAttribute("id") != null) {
				return packet.getAttribute("id").equals("Nsession");
			}
			return false;
		}

		public static boolean isAvatarRequest(Packet packet) {
			return packet.getAttribute("id").equals("NAvatR") ? true : false;
		}

		// fetching profile
		public static boolean isProfileGetIq(Packet packet) {
			String id = packet.getAttribute("id");
			if (id != null && (id.equals("NPrflG") || id.equals("NPrflGdn") || id.equals("NPrflWG") || id.equals("NPrflSG") || id.equals("NPrflLG"))) {
				return true;
			}
			return false;
		}

		/**
		 * Priority by request id. NPrflSG gives 10 and NPrflWG gives 9. Every other id, including
		 * a null one, gives 2.
		 */
		int getProfileWeight(Packet packet) {

			int result = 2;
			String id = packet.getId();
			if (id != null) {
				if (id.equals("NPrflSG")) {
					result = 10;
				} else if (id.equals("NPrflWG")) {
					result = 9;
				}
			}
			return result;
		}

		public static boolean hasNotAuthorized(XmlElement e) {
			Vector children = e.getAllChildren();
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					XmlElement child = (XmlElement) children.elementAt(i);
					if (child.getName().equals("not-authorized")) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Each contact is built from the jid alone, with empty strings and zero for the other
		 * fields. Returns null when there is no roster element or it has no children.
		 */
		public static Contact[] getRosterItems(Packet packet) {
			XmlElement roster = packet.getChild("roster");
			if (roster != null) {
				Vector items = roster.getAllChildren();
				if (items != null && items.size() > 0) {
					int size = items.size();
					Contact[] retval = new Contact[size];
					for (int i = 0; i < size; i++) {
						XmlElement item = (XmlElement) items.elementAt(i);
						String jid = item.getAttribute("jid");
						retval[i] = new Contact(jid, "", "", "", 0, null);
					}
					return retval;
				}
			}
			return null;
		}

		public static String[] getSaslMechanisms(XmlElement f) {
			XmlElement mechanisms = f.getChild("mechanisms");
			if (mechanisms != null) {
				Vector allMechanisms = mechanisms.getChildren("mechanism");
				if (allMechanisms != null) {
					String[] retval = new String[allMechanisms.size()];
					for (int i = 0; i < retval.length; i++) {
						retval[i] = ((XmlElement) allMechanisms.elementAt(i)).getText();
					}
					return retval;
				}
			}
			return null;
		}

		/**
		 * A jid with no "@" or starting with "@" gives "". For "bob@host" the result is "bob".
		 * Every item must carry a jid attribute.
		 */
		private static String[] getItemUsernames(Packet packet) {
			String[] result;
			XmlElement[] items = getItems(packet, false);
			if (items != null) {
				result = new String[(int) (items.length)];
				for (int i = 0; i < items.length; i++) {
					String jid = ((XmlElement) items[i]).getAttribute("jid");
					int index = jid.indexOf("@");
					if (index > 0) {
						result[i] = jid.substring(0, index);
					} else {
						result[i] = "";
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * indexOf returns -1 when there is no "/", so index becomes 0 and the resource is "". For
		 * "bob@host/phone" the index is 9 and the result is "phone".
		 */
		public static String[] getItemResources(Packet packet) {
			String[] result;
			XmlElement[] items = getItems(packet, false);
			if (items != null) {
				result = new String[(int) (items.length)];
				for (int i = 0; i < items.length; i++) {
					String jid = ((XmlElement) items[i]).getAttribute("jid");
					int index = jid.indexOf("/") + 1;
					if (index > 0) {
						result[i] = jid.substring(index);
					} else {
						result[i] = "";
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * Both ignore lists are replaced before parsing, so a packet without items leaves them
		 * empty. The lists hold full jids from the ignore attribute, while the returned array
		 * holds only the part before "@". Any exception stops the loop silently. Entries added so
		 * far stay in the lists, and the remaining array slots stay null.
		 */
		public static String[] getIgnoreList(Packet packet) {
			String[] names = null;
			XmlElement[] items = getItems(packet, false);
			ignoreList = new Vector();
			ContactIndex.ignoredJids = new Vector();
			String jid;
			try {
				if (items != null) {
					names = new String[(int) (items.length)];
					for (int i = 0; i < items.length; i++) {
						jid = items[i].getAttribute("ignore");
						ignoreList.addElement(jid);
						ContactIndex.ignoredJids.addElement(jid);
						int index = jid.indexOf("@");
						names[i] = jid.substring(0, index);
					}
				}
			} catch (Exception e) {
			}
			System.gc();
			return names;
		}

		/**
		 * Items with a null or empty jid are skipped, so the vector can be shorter than the item
		 * count. The method returns null when there are no items and an empty vector when every
		 * jid is skipped.
		 */
		public static Vector getItemJids(Packet packet) {
			Vector result;
			XmlElement[] items = getItems(packet, false);
			if (items != null) {
				result = new Vector(items.length);
				for (int i = 0; i < items.length; i++) {
					String jid = ((XmlElement) items[i]).getAttribute("jid");
					if (jid != null && jid.length() > 0) {
						result.addElement(jid);
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * Returns the list of available languages in which you can issue a request
		 * to get an sms template
		 * 
		 * @param packet
		 * @return a Vector of {iso code, iso name} pairs
		 */
		public static Vector getTemplateLanguages(Packet packet) {
			XmlElement query = packet.getFirstChild();
			Vector retval = new Vector();
			XmlElement t = null;
			if (query != null) {
				Vector templates = query.getChildren("template");
				if (templates != null) {
					for (int i = 0; i < templates.size(); i++) {
						t = ((XmlElement) templates.elementAt(i));
						if (t.getAttribute("type").toLowerCase().equals("sms")) {
							break;
						}
					}
					if (t != null) {
						Vector languages = t.getChildren("language");
						if (languages != null) {
							for (int i = 0; i < languages.size(); i++) {
								String[] tmp = new String[2];
								XmlElement lang = ((XmlElement) languages.elementAt(i));
								tmp[0] = lang.getAttribute("iso_639_3_code");
								tmp[1] = lang.getAttribute("iso_639_3_name");
								retval.addElement(tmp);
							}
						}
					}
				} 
			} 
			return retval;
		}

		/**
		 * Returns null rather than an empty array when the element or its item children are
		 * missing. With hasX set, items are read from the x child of the first child, and the
		 * first child must exist.
		 */
		public static XmlElement[] getItems(Packet packet, boolean hasX) {
			XmlElement d = packet.getFirstChild();
			if (hasX) {
				d = d.getChild("x");
			}
			XmlElement[] result;
			if (d != null) {
				Vector items = d.getChildren("item");
				if (items != null) {
					int size = items.size();
					if (size > 0) {
						result = new XmlElement[size];
						for (int i = 0; i < size; i++) {
							result[i] = (XmlElement) items.elementAt(i);
						}
					} else {
						result=null;
					}
				} else {
					result= null;
				}
			} else {
				result=null;
			}
			return result;

		}

		/**
		 * Only fields with a value child are stored, keyed by their var attribute. A later field
		 * with the same var overwrites the earlier one. Hashtable rejects null keys and values, so
		 * such a field needs both a var attribute and value text. Returns null when there is no
		 * form or no fields.
		 */
		private static Hashtable parseFormFields(XmlElement formElement) {
			if (formElement != null) {
				Vector fields = formElement.getChildren("field");
				if (fields != null && fields.size() > 0) {
					Hashtable values = new Hashtable(fields.size());
					for (int i = 0; i < fields.size(); i++) {
						XmlElement field = (XmlElement) fields.elementAt(i);
						if (field != null) {
							XmlElement value = field.getChild("value");
							if (value != null) {
								values.put(field.getAttribute("var"), value.getText());
							}
						}
					}
					return values;
				}
			}
			return null;
		}

		/**
		 * Builds the hskresponse element for a handshake challenge. The response text is non-null
		 * only when both marker strings are found. Otherwise the element is still returned, with
		 * null text, so the caller always gets an element to send or inspect.
		 */
		public static XmlElement decodeHandshake(XmlElement challenge) {

			String challengeHex = challenge.getText();

			XmlElement response = new XmlElement("hskresponse", null, null);
			response.setAttribute("xmlns", "nimbuzz:handshake");

			String rawXmlResponse;
			String decoded;
			try {
				// ISO-8859-1 maps each byte 0-255 to exactly one char and back. Decoding through
				// it keeps every byte of the hex payload unchanged in the string.
				decoded = new String(ContactListPanel.hexToBytes(challengeHex), "iso-8859-1");
			} catch (UnsupportedEncodingException e1) {
				decoded = "";
			}

			// the decoded challenge holds a prefixed and a hex encoded postfixed part, separated by a comma
			String[] split = ContactListPanel.split(decoded, ',');

			// The prefix part must contain the marker. Every occurrence of the marker is stripped,
			// and what remains becomes the prefix used in both the hash input and the response.
			if (split[0].indexOf("f28d6b") != -1) {
				String prefix = ContactListPanel.replaceAll(split[0], "f28d6b", "");
				String postfix;
				try {
					// The part after the comma is hex again and is decoded a second time with the
					// same one-byte-per-char mapping.
					postfix = new String(ContactListPanel.hexToBytes(split[1]), "iso-8859-1");
				} catch (UnsupportedEncodingException e) {
					postfix = "";
				}

				// Without the second marker in the decoded postfix, no response text is produced.
				if (postfix.indexOf("cbad65") != -1) {
					postfix = ContactListPanel.replaceAll(postfix, "cbad65", "");

					// The order of postfix, salt and prefix is part of the expected answer.
					// Changing it changes the digest.
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append(postfix);
					stringBuffer.append("HANDSHAKE_SALT_PLACEHOLDER");
					stringBuffer.append(prefix);

					// first md5 pass over postfix + salt + prefix, as lower case hex
					MD5Digest md5 = new MD5Digest();
					byte[] b;
					try {
						b = stringBuffer.toString().getBytes("iso-8859-1");
					} catch (UnsupportedEncodingException e) {
						b = null;
					}
					md5.resetState();
					md5.update(b);
					byte[] retValue = new byte[md5.getDigestLength()];
					md5.finishDigest(retValue, 0);
					String firstHash;
					try {
						// The String round trip through ISO-8859-1 returns the same 16 digest
						// bytes, so the hex is taken over the raw MD5 output.
						firstHash = ContactListPanel.bytesToHex(new String(retValue, "iso-8859-1").getBytes("iso-8859-1"));
					} catch (UnsupportedEncodingException e) {
						firstHash = "";
					}

					// second md5 pass over the hex of the first one
					try {
						// The second pass hashes the hex text of the first digest, not its raw
						// bytes.
						b = firstHash.getBytes("iso-8859-1");
					} catch (UnsupportedEncodingException e) {
						b = null;
					}
					md5 = new MD5Digest();
					md5.resetState();
					md5.update(b);
					retValue = new byte[md5.getDigestLength()];
					md5.finishDigest(retValue, 0);
					String secondHash;
					try {
						secondHash = ContactListPanel.bytesToHex(new String(retValue, "iso-8859-1").getBytes("iso-8859-1"));
					} catch (UnsupportedEncodingException e) {
						secondHash = firstHash;
					}

					// the response is the hex of prefix + second hash
					StringBuffer sb = new StringBuffer();
					sb.append(prefix);
					sb.append(secondHash);
					try {
						// The prefix goes in as plain text, so the final hex covers both the
						// prefix and the hex of the second digest.
						rawXmlResponse = ContactListPanel.bytesToHex(sb.toString().getBytes("iso-8859-1"));
					} catch (UnsupportedEncodingException e) {
						rawXmlResponse = null;
					}
				} else {
					rawXmlResponse = null;
				}
			} else {
				rawXmlResponse = null;
			}

			response.setText(rawXmlResponse);

			return response;
		}

		/**
		 * Gives "major.minor.build", for example "2.1.7". If any of the three children is missing,
		 * the exception is caught and null is returned.
		 */
		public static String getVmVersion(Packet packet) {
			try {
				XmlElement voicemail = packet.getChild("vm");
				if (voicemail != null) {
					XmlElement version = voicemail.getChild("version");
					if (version != null) {
						XmlElement major = version.getChild("major");
						XmlElement minor = version.getChild("minor");
						XmlElement build = version.getChild("build");
						return major.getText() + "." + minor.getText() + "." + build.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static String getVmDescriptiveUrl(Packet packet) {
			try {
				XmlElement voicemail = packet.getChild("vm");
				if (voicemail != null) {
					XmlElement version = voicemail.getChild("version");
					if (version != null) {
						XmlElement descriptive_url = version.getChild("descriptive_url");
						return descriptive_url.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static String getCorrectionValue(Packet packet) {
			try {
				XmlElement correct = packet.getChild("correct");
				if (correct != null) {
					XmlElement n = correct.getChild("n");
					if (n != null) {
						return n.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		/*
		 * Returns the validation code held as text of the p child of the
		 * validate element.
		 */
		public static String getValidateCode(Packet packet) {
			try {
				XmlElement validate = packet.getChild("validate");
				if (validate != null) {
					XmlElement p = validate.getChild("p");
					if (p != null) {
						return p.getText();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static String getChildText(Packet packet, String childName) {
			try {
				XmlElement element = packet.getFirstChild();
				if (element != null) {
					XmlElement child = element.getChild(childName);
					if (child != null) {
						return child.getText();

					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		public static XmlElement getValidateChild(Packet packet) {
			try {
				XmlElement validate = packet.getChild("validate");
				if (validate != null) {
					XmlElement c = validate.getChild("c");
					if (c != null) {
						return c;
					}
				}
			} catch (Exception e) {
			}

			return null;
		}

		/**
		 * Returns true if the jid has been verified properly otherwise false
		 * 
		 * @return true if state is verified otherwise false
		 */
		public static boolean isValidateVerified(Packet packet) {
			try {
				XmlElement validate = packet.getChild("validate");
				if (validate != null) {
					XmlElement p = validate.getChild("p");
					if (p != null) {
						String value = p.getAttribute("state");
						return value.equals("verified");
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		public static boolean isDiscoInfo(Packet packet) {
			try {
				XmlElement query = packet.getChild("query");
				if (query != null) {
					if (query.getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info")) {
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		public static boolean isRegistered(Packet packet) {
			try {
				XmlElement query = packet.getFirstChild();
				if (query != null) {
					XmlElement registered = query.getChild("registered");
					if (registered != null) {
						return true;
					}
				}
			} catch (Exception e) {

			}
			return false;
		}

		public static boolean isOpen(Packet packet) {
			XmlElement x = packet.getChild("open");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean isClose(Packet packet) {
			XmlElement x = packet.getChild("close");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean isData(Packet packet) {
			XmlElement x = packet.getChild("data");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean isSi(Packet packet) {
			XmlElement x = packet.getChild("si");
			if (x != null) {
				return true;
			}
			return false;
		}

		public static boolean hasNick(MessageStanza message) {
			XmlElement nick = message.getChild("nick");
			if (nick != null) {
				return true;
			}
			return false;
		}

		/**
		 * The whole tags value must equal "voicemessage", ignoring case. A tags list that only
		 * contains it does not match.
		 */
		public static boolean isVoiceMessage(MessageStanza message) {
			if (isFileTransfer(message)) {
				XmlElement file = message.getChild("file");
				XmlElement x = file.getChild("x");
				if (x != null) {
					Hashtable valuesHash = parseFormFields(x);
					if (valuesHash != null) {
						String tags = (String) valuesHash.get("tags");
						if (tags != null && tags.toLowerCase().equals("voicemessage")) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * True only for a moderator role whose affiliation is neither admin nor owner. An admin or
		 * owner who is also a moderator gives false. Both values must be present.
		 */
		private boolean isModerator(PresenceStanza presence) {
			String affiliation = getItemAffiliation(presence.getChild("x"));
			String role = getItemRole(presence.getChild("x"));
			if (affiliation != null && role != null) {
				if (!(affiliation.equals("admin") || affiliation.equals("owner")) && role.equals("moderator")) {
					return true;
				}
			}
			return false;
		}

		/************************ START handshake ************************/
		public static boolean isHskChallenge(XmlElement topLevel) {
			String tag = topLevel.getName();
			if (tag != null && tag.equals("hskchallenge")) {
				return true;
			}
			return false;
		}

		public static boolean isHskSuccess(XmlElement topLevel) {
			String tag = topLevel.getName();
			if (tag != null && tag.equals("hsksuccess")) {
				return true;
			}
			return false;
		}

		/************************ END handshake ************************/
		/************************ START SASL ************************/
		public static boolean isSaslChallenge(XmlElement topLevel) {
			if (topLevel.getName().toLowerCase().compareTo("challenge") == 0 && topLevel.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0) {
				return true;
			}
			return false;
		}

		public static boolean isSaslFailure(XmlElement topLevel) {
			if (topLevel.getName().toLowerCase().compareTo("failure") == 0 && topLevel.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0) {
				return true;
			}
			return false;
		}

		public static boolean isSaslSuccess(XmlElement topLevel) {
			if (topLevel.getName().toLowerCase().compareTo("success") == 0 && topLevel.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0) {
				return true;
			}
			return false;
		}

		/************************ END SASL ************************/
		public static String getTemplateBody(Packet packet) {
			XmlElement query = packet.getChild("query");
			XmlElement tempate = query.getChild("template");
			XmlElement language = tempate.getChild("language");
			XmlElement body = language.getChild("body");
			if (body != null) {
				return body.getText();
			}
			return null;
		}

		public static String getErrorText(Packet packet) {
			XmlElement error = packet.getChild("error");
			if (error != null) {
				XmlElement text = error.getChild("text");
				if (text != null) {
					return text.getText();
				}
			}
			return null;
		}

		public static String getGetUrl(Packet packet) {
			XmlElement get = packet.getChild("get");
			if (get != null) {
				return get.getAttribute("url");
			}
			return null;
		}

		public static String getInviteFrom(MessageStanza message) {
			XmlElement x = message.getChild("x");
			if (x != null) {
				XmlElement invite = x.getChild("invite");
				if (invite != null) {
					return invite.getAttribute("from");
				}
			}
			return null;
		}

		/**
		 * The from attribute must contain "@"; the username is everything before the first one.
		 */
		public static String getFromUsername(XmlElement element) {
			String from = element.getAttribute("from");
			if (from != null) {
				return from.substring(0, from.indexOf("@"));
			}
			return null;
		}

		/**
		 * The gateway key is the text before the first "." of from, so from must contain a dot.
		 * For "gw.host" the key is "gw".
		 */
		public static boolean isFromKnownGateway(MessageStanza message) {
			String from = message.getAttribute("from");
			String key = from.substring(0, from.indexOf("."));
			if (ResourceLoader.getGateways().contains(key)) {
				return true;
			}
			return false;
		}

		/**
		 * Only presences without a type attribute are checked. A from without a dot is compared as
		 * a whole against the gateway list.
		 */
		public static boolean isGatewayUsername(PresenceStanza presence) {
			if (presence.getAttribute("type") == null) {
				String from = presence.getAttribute("from");
				if (from.indexOf(".") != -1) {
					from = from.substring(0, from.indexOf("."));
				}
				Vector gateways = ResourceLoader.getGateways();
				if (gateways != null && gateways.size() > 0) {
					if (gateways.contains(from)) {
						XmlElement username = presence.getChild("username");
						if (username != null) {
							if (username.getAttribute("xmlns").equals("nimbuzz:gateway")) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		/**
		 * Returns the data element's seq attribute narrowed to a char. The cast keeps the low 16
		 * bits, so 65535 stays 65535 while 65536 becomes 0. A missing data element or seq
		 * attribute also yields 0, which cannot be told apart from seq "0". A non-numeric seq
		 * throws NumberFormatException to the caller.
		 */
		public static char getSeqChar(Packet packet) {
			XmlElement data = packet.getChild("data");
			if (data != null) {
				String strSeqVal = data.getAttribute("seq");
				if (strSeqVal != null) {
					int intSeqVal = Integer.parseInt(strSeqVal);
					return (char) intSeqVal;
				}
			}
			return 0;
		}

		/**
		 * True exactly for the four status options. Any other menu option is not a status change.
		 */
		public boolean isStatusChange(int option) {
			if ((option != StatusMenu.AVAILABLE) && 
					(option != StatusMenu.AWAY) && 
					(option != StatusMenu.INVISIBLE) && 
					(option != StatusMenu.BUSY)) {
				return false;
			}
			return true;
		}

		/**
		 * Acts only when the chosen option is one of the four status values. It then clears
		 * leftOption and the left soft key only if they held a status value, and the same for
		 * lastAvailability and the right soft key.
		 */
		public void resetStatusIds(int option) {
			if (option==StatusMenu.AVAILABLE||option==StatusMenu.AWAY||option==StatusMenu.BUSY||option==StatusMenu.INVISIBLE) {
				if (leftOption==StatusMenu.AVAILABLE || 
					leftOption==StatusMenu.AWAY || 
					leftOption==StatusMenu.BUSY || 
					leftOption==StatusMenu.INVISIBLE) {
					leftOption=0;
					MenuScreen.leftSoftKey=0;
				}
				if (lastAvailability==StatusMenu.AVAILABLE||
					lastAvailability==StatusMenu.AWAY||
					lastAvailability==StatusMenu.BUSY||
					lastAvailability==StatusMenu.INVISIBLE) {
					lastAvailability=0;
					MenuScreen.rightSoftKey=0;
				}
			}
		}

		/**
		 * No vibration while dirty is set.
		 */
		public void vibrateDevice(int duration) {
			if(!this.dirty) {
				this.display.vibrate(duration);
			}
		}

		public void showPendingScreen() {
			if(this.alertManager!=null) {
				this.display.setCurrent(this.alertManager);
			}
		}

		/**
		 * The displayed flag is set before repainting, so the repaint sees the canvas as shown.
		 */
		public void showMainCanvas() {
			if(this.gameCanvas!=null) {
				this.display.setCurrent(this.gameCanvas);
				CanvasBase.displayed=true;
				repaintCanvas();
			}
		}

		/**
		 * The screen is hidden and marked hidden before it refreshes, so the refresh and the
		 * repaint that follows see the hidden state.
		 */
		public void hideScreen() {
			if(this.activeScreen!=null) {
				this.activeScreen.hide();
				this.activeScreen.setHidden(true);
				this.activeScreen.refresh();
				this.repaintCanvas();
			}
		}

		/**
		 * The previous notifier is replaced before the startup check. The new one is kept even
		 * when the check fails; only the refresh is skipped.
		 */
		private void openChat(int chatType, Vector pendingMessages, boolean createNew) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType, pendingMessages, createNew);
			if(checkStartupCode(chatType)) {
				refreshChat();
			}
		}

		public void openChatWithRoster(int chatType, Vector pendingMessages, boolean createNew, Contact[] roster, int status) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType, pendingMessages, createNew, roster, status);
			if(checkStartupCode(chatType)){
				refreshChat();
			}
		}

		public void openChatWithData(int chatType, Vector pendingMessages, boolean createNew, Contact[] roster, byte[] suspendedChatData, long surrogateId) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType,pendingMessages, createNew, roster);
			this.avatarCache.setSuspendedChatData(suspendedChatData);
			this.avatarCache.setSurrogateId(surrogateId);
			if(checkStartupCode(chatType)) {
				refreshChat();
			}
		}

		public void openChatWithSession(int chatType,
				ContactView chatSession,
				MainController renderer, 
				int counter) {
			this.avatarCache = null;
			this.avatarCache = new Notifier(chatType, chatSession, renderer, counter);
			if(checkStartupCode(chatType)) {
				refreshChat();
			}
		}
}
