package unnamed;

import com.nimbuzz.Nimbuzz;
import java.util.Vector;

/**
 * The builders below each return a new IqPacket and send nothing. Ids are fixed strings unless the
 * caller supplies one or it is derived from a stream id or counter.
 */
public class MainController implements ConnectionListener, PacketListener, CommandHandler, TimerListener, ScreenListener {
    private static Entry[] entries;
    private static Nimbuzz TBSMidlet;
    private static boolean backgrounded;
    public static boolean active;
    public static boolean active2;
    public static boolean visible;
    public static short currentState;

    public static int[] counts;
    public static AppScreen activeScreen3;

    public static AvatarCache avatarCache;

    public static Vector chatHistory2;
    public static int counter2;
    public static int lastAvailability;
    public static boolean busy;
    public static String userName;
    public static String features;
    public static int altLimit;

    public static boolean hasPending;
    private XmppConnection connection2;
    /**
     * Incremented by every rosterHashRequest call to number its ids. Not tied to any instance.
     */
    private static int keepAliveSeconds;
    private int attempts;
    public int contactType;
    public String email2;

    /**
     * The item gets exactly two attributes, taken from s2[0] and s2[1] as {name, value} pairs. s2
     * needs at least two rows of at least two entries each, or indexing throws. Any further rows
     * are ignored.
     */
    private static IqPacket adminItemWithReason(String s, String s1, String s2[][], String s3) {
        IqPacket iq = new IqPacket();
        // The room name is lowercased before escaping, so "Lobby" and "lobby" address the same
        // room jid at the conference subdomain. A null room name throws here.
        iq.setAttribute("to", XmlUtils.escapeXml(s.toLowerCase()) + "@" + "conference." + SessionInfo.getServerDomain());
        iq.setAttribute("id", s1);
        iq.setAttribute("type", "set");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("item", null, null);
        abgroup1.setAttribute(s2[0][0], s2[0][1]);
        abgroup1.setAttribute(s2[1][0], s2[1][1]);
        abgroup.addChild(abgroup1);
        // The reason is nested inside the item, not the query, as MUC admin changes expect.
        XmlElement abgroup2 = new XmlElement("reason", null, null);
        abgroup2.setText(s3);
        abgroup1.addChild(abgroup2);
        return iq;
    }

    /**
     * Reads room members filtered by one attribute, name s2 and value s3, such as an affiliation.
     * The id is supplied by the caller.
     */
    public static IqPacket queryAdminItem(String s, String s1, String s2, String s3) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("to", XmlUtils.escapeXml(s.toLowerCase()) + "@" + "conference." + SessionInfo.getServerDomain());
        iq.setAttribute("id", s1);
        iq.setAttribute("type", "get");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("item", null, null);
        abgroup1.setAttribute(s2, s3);
        abgroup.addChild(abgroup1);
        return iq;
    }

    /**
     * An empty jabber:x:data form of type submit accepts the room's default configuration, per
     * MUC's instant-room flow.
     */
    public static IqPacket roomConfigSubmit(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("to", XmlUtils.escapeXml(s.toLowerCase()) + "@" + "conference." + SessionInfo.getServerDomain());
        iq.setAttribute("id", "NIRoom");
        iq.setAttribute("type", "set");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("x", null, null);
        abgroup1.setAttribute("xmlns", "jabber:x:data");
        abgroup1.setAttribute("type", "submit");
        abgroup.addChild(abgroup1);
        return iq;
    }

    /**
     * One query carries two items: admin affiliation by real jid (s2) and moderator role by room
     * nick (s3). The room name is lowercased so its case does not change the address.
     */
    public static IqPacket grantModerator(String s, String s1, String s2, String s3) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("from", s);
        iq.setAttribute("to", XmlUtils.escapeXml(s1.toLowerCase()) + "@conference." + SessionInfo.getServerDomain());
        iq.setAttribute("id", "NGMod");
        iq.setAttribute("type", "set");
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        XmlElement abgroup1 = new XmlElement("item", null, null);
        abgroup1.setAttribute("affiliation", "admin");
        abgroup1.setAttribute("jid", s2);
        abgroup.addChild(abgroup1);
        XmlElement abgroup2 = new XmlElement("item", null, null);
        abgroup2.setAttribute("role", "moderator");
        abgroup2.setAttribute("nick", s3);
        abgroup.addChild(abgroup2);
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Sends the code as plain element text without escaping, to "validate." plus the account host
     * rather than the server domain.
     */
    public static IqPacket verifyCode(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("from", SessionInfo.getOwnJid());
        iq.setAttribute("to",
                (new StringBuffer()).append("validate.").append(SessionInfo
                                                                        .getAccount().getHost())
                        .toString());
        // requestVerification uses the same id, so a reply's id alone does not tell a code check
        // from a verification request.
        iq.setAttribute("id", "NVSMSPush");
        iq.setAttribute("type", "set");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:verify");
        XmlElement abgroup1 = new XmlElement("code", null, null);
        abgroup1.setText(s);
        abgroup.addChild(abgroup1);
        iq1.addChild(abgroup);
        return iq1;
    }

    public static IqPacket requestVerification() {
        IqPacket iq = new IqPacket();
        iq.setAttribute("from", SessionInfo.getOwnJid());
        iq.setAttribute("to",
                (new StringBuffer()).append("validate.").append(SessionInfo
                                                                        .getAccount().getHost())
                        .toString());
        iq.setAttribute("id", "NVSMSPush");
        iq.setAttribute("type", "set");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:verify");
        iq1.addChild(abgroup);
        return iq1;
    }

    /**
     * Shares the "NTReg" id with registerAccount and unregisterAccount.
     */
    public static IqPacket getRegistrationForm(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        // s is a service prefix; for example "foo" targets "foo." plus the server domain.
        iq.setAttribute("to", (new StringBuffer()).append(s).append(".").
                append(SessionInfo.
                                getServerDomain()).toString());
        iq.setAttribute("id", "NTReg");
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Queries the avatar service's capabilities as sender s.
     */
    public static IqPacket avatarDiscoInfo(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("id", "NAvatDisc");
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(SessionInfo.
                                                                       getServerDomain()).toString());
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket avatarSetRequest(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "set");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(SessionInfo.
                                                                       getServerDomain()).toString());
        iq.setAttribute("id", "NAvatR");
        XmlElement abgroup = new XmlElement("avatar", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:avatar");
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * s is the sender, s1 the contact whose avatar is wanted and i the index into SessionInfo's
     * avatar sizes.
     */
    public static IqPacket avatarRequest(String s, String s1, int i) {
        // Height and width both use this one value, so avatars are always requested square.
        String s2 = String.valueOf(SessionInfo.getAvatarSize(i));
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(SessionInfo.
                                                                       getServerDomain()).toString());
        iq.setAttribute("id", "NAvatReq");
        XmlElement abgroup = new XmlElement("avatar", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:avatar");
        abgroup.setAttribute("jid", s1);
        abgroup.setAttribute("height", s2);
        abgroup.setAttribute("width", s2);
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Parameter order differs from avatarRequest: s is the contact whose avatar is checked, s1 its
     * current hash and s2 the sender. The size index i is resolved the same way as in
     * avatarRequest.
     */
    public static IqPacket avatarCheckUpdate(String s, String s1, String s2, int i) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s2);
        iq.setAttribute("to",
                (new StringBuffer()).append("avatar.").append(SessionInfo.
                                                                       getServerDomain()).toString());
        iq.setAttribute("id", "NAvatChckU");
        IqPacket iq1 = iq;
        String s3 = String.valueOf(SessionInfo.getAvatarSize(i));
        XmlElement abgroup = new XmlElement("avatar");
        abgroup.setAttribute("jid", s);
        abgroup.setAttribute("md5", s1);
        abgroup.setAttribute("height", s3);
        abgroup.setAttribute("width", s3);
        abgroup.setAttribute("xmlns", "nimbuzz:avatar");
        iq1.addChild(abgroup);
        return iq1;
    }

    /**
     * The file name is escaped before it becomes an attribute. fileList and fileDelete do the same
     * against the same "saf." service.
     */
    public static IqPacket fileRetrieve(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(SessionInfo.
                                                                    getServerDomain()).toString());
        iq.setAttribute("id", "NFTGIBBF");
        XmlElement abgroup = new XmlElement("getfile");
        abgroup.setAttribute("xmlns", "nimbuzz:filestore");
        abgroup.setAttribute("name", XmlUtils.escapeXml(s));
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket fileList(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTGFL");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(SessionInfo.
                                                                    getServerDomain()).toString());
        XmlElement abgroup = new XmlElement("get", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:filestore");
        abgroup.setAttribute("name", XmlUtils.escapeXml(s));
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket fileDelete(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NFTDelF");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(SessionInfo.
                                                                    getServerDomain()).toString());
        XmlElement abgroup = new XmlElement("delete", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:filestore");
        abgroup.setAttribute("name", XmlUtils.escapeXml(s));
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * s is a continent value passed through unescaped as an attribute.
     */
    public static IqPacket countryListRequest(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("to",
                (new StringBuffer()).append("iplocation.").append(
                        SessionInfo.
                                getServerDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLocList");
        XmlElement abgroup = new XmlElement("countrylist", null, null);
        abgroup.setAttribute("xmlns", "http://nimbuzz.com/protocol/countrylist");
        abgroup.setAttribute("continent", s);
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * s is the country code and s1 the corrected name. Only the name is escaped. The request uses
     * type "get" even though it carries a correction.
     */
    public static IqPacket locationCorrection(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("to",
                (new StringBuffer()).append("iplocation.").append(
                        SessionInfo.
                                getServerDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLoc");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("correct", null, null);
        abgroup.setAttribute("xmlns", "http://nimbuzz.com/protocol/correct");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("n", null, null);
        abgroup1.setAttribute("cc", s);
        abgroup1.setText(XmlUtils.escapeXml(s1));
        abgroup.addChild(abgroup1);
        return iq1;
    }

    /**
     * s is the component prefix and s1 the sender. s2 is the payload, s3 the stream id and i the
     * sequence number. The id embeds the stream id so each chunk's reply names its stream.
     */
    public static IqPacket fileChunkData(String s, String s1, String s2, int i, String s3) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("from", s1);
        iq.setAttribute("id", (new StringBuffer()).append("NFTPcktDat_").
                append(s3).toString());
        iq.setAttribute("type", "set");
        iq.setAttribute("to",
                (new StringBuffer()).append(s).append(".").append(SessionInfo.
                                                                          getServerDomain()).toString());
        XmlElement abgroup = new XmlElement("data", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        abgroup.setAttribute("sid", (new StringBuffer()).append("").append(s3).
                toString());
        abgroup.setAttribute("seq", (new StringBuffer()).append("").append(i).
                toString());
        // IBB carries Base64 text. s2 is set unmodified, so it must already be encoded and fit the
        // 4096 block size announced when the stream was opened.
        abgroup.setText(s2);
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket closeIbbStream(String s, String s1, String s2) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "set");
        iq.setAttribute("to",
                (new StringBuffer()).append(s).append(".").append(SessionInfo.
                                                                          getServerDomain()).toString());
        iq.setAttribute("from", s1);
        iq.setAttribute("id", (new StringBuffer()).append("NFTCloseIBB_").
                append(s2).toString());
        XmlElement abgroup = new XmlElement("close", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        abgroup.setAttribute("sid", s2);
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket openIbbStream(String s, String s1, String s2) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "set");
        iq.setAttribute("to",
                (new StringBuffer()).append(s).append(".").append(SessionInfo.
                                                                          getServerDomain()).toString());
        iq.setAttribute("from", s1);
        // The id is built from the stream id, the same way as the close and data ids, so replies
        // for one transfer share the suffix.
        iq.setAttribute("id", (new StringBuffer()).append("NFTInitIBB_").
                append(s2).toString());
        XmlElement abgroup = new XmlElement("open", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        // Chunks sent with fileChunkData for this sid must not exceed this block size.
        abgroup.setAttribute("block-size", "4096");
        abgroup.setAttribute("sid", s2);
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * An error reply to the file store: the id echoes the request being refused, and s is the
     * sender.
     */
    private static IqPacket notAllowedError(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "error");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(SessionInfo.
                                                                    getServerDomain()).toString());
        iq.setAttribute("from", s);
        iq.setAttribute("id", s1);
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("error", null, null);
        abgroup.setAttribute("type", "cancel");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("not-allowed", null, null);
        abgroup1.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        iq1.addChild(abgroup1);
        return iq1;
    }

    /**
     * s1 selects the template type and s2 a three-letter ISO 639-3 language code.
     */
    public static IqPacket inviteTemplateQuery(String s, String s1, String s2) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", "NITemplate");
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("invite.").append(SessionInfo.
                                                                       getServerDomain()).toString());
        iq.setAttribute("from", s);
        XmlElement abgroup = new XmlElement("query");
        abgroup.setAttribute("xmlns",
                "http://nimbuzz.com/protocol/inviteafriend#message");
        abgroup.setAttribute("type", s1);
        abgroup.setAttribute("iso_639_3_code", s2);
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * The request always carries the device id from SessionInfo along with the fixed id "ff-002".
     */
    public static IqPacket phonebookRosterRequest(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", "ff-002");
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("friends.").append(SessionInfo.
                                                                        getServerDomain()).toString());
        XmlElement abgroup = new XmlElement("phonebookroster");
        abgroup.setAttribute("xmlns", "http://nimbuzz.com/protocols/phonebookroster");
        abgroup.setAttribute("did", SessionInfo.getDeviceId());
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Asks the "proxy." service for the notification roster of sender s.
     */
    public static IqPacket notificationRosterRequest(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", "NNfbleRst");
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to",
                (new StringBuffer()).append("proxy.").append(SessionInfo.
                                                                      getServerDomain()).toString());
        XmlElement abgroup = new XmlElement("roster");
        abgroup.setAttribute("xmlns", "nimbuzz:notifications");
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * The id suffix comes from the static keepAliveSeconds counter, read before it is incremented.
     * A counter of 0 gives "-1", 999998 gives "-999999", and 999999 wraps back to "-1". The
     * counter is shared by all calls.
     */
    private static IqPacket rosterHashRequest(String s) {
        IqPacket iq = new IqPacket();
        // id is the prefix followed by a rolling counter in 1..999999
        iq.setAttribute("id",
                (new StringBuffer()).append(s).append("-").append(
                        keepAliveSeconds++ %
                                999999 +
                                1).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("to", SessionInfo.getServerDomain());
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        iq.addChild(abgroup);
        return iq;
    }

    //ncc
    public static IqPacket nccRequest(String s, int i, int j, int k, int i1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("ncc.").append(s).toString());
        iq.setAttribute("id", "NCCnt");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("ncc", null, null);
        abgroup.setAttribute("xmlns", "http://nimbuzz.com/protocol/ncc");
        XmlElement abgroup1 = abgroup;
        String s1 = Localization.getLanguage();
        XmlElement abgroup2 = new XmlElement("request", null, null);
        abgroup2.setAttribute("lastcont", (new StringBuffer()).append("").append(j).
                toString());
        abgroup2.setAttribute("lastset", (new StringBuffer()).append("").append(i).
                toString());
        abgroup2.setAttribute("sheight", (new StringBuffer()).append("").append(i1).
                toString());
        abgroup2.setAttribute("swidth", (new StringBuffer()).append("").append(k).
                toString());
        abgroup2.setAttribute("language", s1);
        abgroup2.setAttribute("branch", "MIDP");
        abgroup2.setAttribute("brand", Nimbuzz.getBrand());
        abgroup2.setAttribute("model", Nimbuzz.getModel());
        abgroup1.addChild(abgroup2);
        iq1.addChild(abgroup1);
        return iq1;
    }

    public static IqPacket inviteLanguageRequest(int i) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("to",
                (new StringBuffer()).append("invite.").append(SessionInfo.
                                                                       getServerDomain()).toString());
        // Only 12 and 14 set an id. Any other value sends the query with no id attribute.
        switch (i) {
            case 12: {
                iq.setAttribute("id", "NILang");
                break;
            }
            case 14: {
                iq.setAttribute("id", "NILangPL");
                break;
            }
        }
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket fileStoreListRequest(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTStrFL");
        iq.setAttribute("to",
                (new StringBuffer()).append("saf.").append(SessionInfo.
                                                                    getServerDomain()).toString());
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("list", null, null);
        abgroup.setAttribute("xmlns", "nimbuzz:filestore");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("type", null, null);
        abgroup1.setAttribute("name", s);
        // "all" sends the list query with no type child, meaning no filter. The type element is
        // still built but then dropped.
        if (!"all".equals(s))
        {
            abgroup.addChild(abgroup1);
        }
        return iq1;
    }

    /**
     * s is the sender and s1 the profile owner. The id encodes which profile view asked, so
     * replies can be told apart.
     */
    public static IqPacket profileRequest(String s, String s1, boolean flag, int i) {
        IqPacket iq = new IqPacket();
        // When flag is set, i == 4 still falls to the else branch and gets "NOthrPrflFCR". With
        // flag set, values outside 5..9 leave the packet with no id attribute at all.
        if (flag && i != 4) {
            switch (i) {
                case 5: {
                    iq.setAttribute("id", "NPrflG");
                    break;
                }
                case 6: {
                    iq.setAttribute("id", "NPrflSG");
                    break;
                }
                case 7: {
                    iq.setAttribute("id", "NPrflWG");
                    break;
                }
                case 8: {
                    iq.setAttribute("id", "NPrflLG");
                    break;
                }
                case 9: {
                    iq.setAttribute("id", "NPrflGdn");
                    break;
                }
                default:
                    break;
            }
        }
        else {
            // Any value other than 2, 3 or 4 gets the plain "NOthrPrfl" id, so this branch always
            // sets an id.
            switch (i) {
                case 2: {
                    iq.setAttribute("id", "NOthrPrflFS");
                    break;
                }
                case 3: {
                    iq.setAttribute("id", "NOthrPrflFR");
                    break;
                }
                case 4: {
                    iq.setAttribute("id", "NOthrPrflFCR");
                    break;
                }
                default: {
                    iq.setAttribute("id", "NOthrPrfl");
                    break;
                }
            }
        }
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to", s1);
        XmlElement abgroup = new XmlElement("profile", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Answers a version query by echoing its id (s1) to the asker (s). The version text reads
     * "<version> <brand>_<model>".
     */
    public static IqPacket versionResult(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", s1);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", s);
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:version");
        XmlElement abgroup1 = abgroup;
        XmlElement abgroup2 = new XmlElement("name", abgroup1, null);
        abgroup2.setText("Nimbuzz MIDP");
        XmlElement abgroup3 = abgroup2;
        XmlElement abgroup4 = new XmlElement("version", abgroup1, null);
        abgroup4.setText((new StringBuffer()).append(Nimbuzz.
                                                           getVersion()).
                append(" ").
                append(Nimbuzz.
                                getBrand()).
                append("_").
                append(Nimbuzz.
                                getModel()).
                toString());
        XmlElement abgroup5 = abgroup4;
        abgroup1.addChild(abgroup3);
        abgroup1.addChild(abgroup5);
        iq1.addChild(abgroup1);
        return iq1;
    }

    /**
     * s is the id of the offer being answered and s1 its sender. Only in-band bytestreams are
     * accepted as the stream method.
     */
    public static IqPacket streamInitResult(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", s1);
        iq.setAttribute("id", s);
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("si", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/si");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("feature", null, null);
        abgroup1.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        abgroup.addChild(abgroup1);
        XmlElement abgroup2 = new XmlElement("x", null, null);
        abgroup2.setAttribute("xmlns", "jabber:x:data");
        abgroup2.setAttribute("type", "submit");
        abgroup1.addChild(abgroup2);
        XmlElement abgroup3 = new XmlElement("field", null, null);
        abgroup3.setAttribute("var", "stream-method");
        abgroup2.addChild(abgroup3);
        XmlElement abgroup4 = new XmlElement("value", null, null);
        abgroup4.setText("http://jabber.org/protocol/ibb");
        abgroup3.addChild(abgroup4);
        return iq1;
    }

    /**
     * No "to" attribute, so the stanza goes to the connected server. Username and email are
     * escaped before they become element text.
     */
    public static IqPacket registerWithEmail(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NUEmail");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:register");
        iq1.addChild(abgroup);
        XmlElement abgroup1 = new XmlElement("username", null, null);
        abgroup1.setText(XmlUtils.escapeXml(s));
        abgroup.addChild(abgroup1);
        XmlElement abgroup2 = new XmlElement("email", null, null);
        abgroup2.setText(XmlUtils.escapeXml(s1));
        abgroup.addChild(abgroup2);
        return iq1;
    }

    /**
     * s is the full target jid. The username and password are escaped before they become element
     * text.
     */
    public static IqPacket registerAccount(String s, String s1, String s2) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", s);
        iq.setAttribute("id", "NTReg");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:register");
        XmlElement abgroup1 = new XmlElement("username", null, null);
        abgroup1.setText(XmlUtils.escapeXml(s1));
        abgroup.addChild(abgroup1);
        XmlElement abgroup2 = new XmlElement("password", null, null);
        abgroup2.setText(XmlUtils.escapeXml(s2));
        abgroup.addChild(abgroup2);
        iq1.addChild(abgroup);
        return iq1;
    }

    /**
     * The remove element inside a register query asks the target to cancel the registration.
     */
    public static IqPacket unregisterAccount(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", s);
        iq.setAttribute("id", "NTReg");
        IqPacket iq1 = iq;
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:register");
        XmlElement abgroup1 = new XmlElement("remove", null, null);
        abgroup.addChild(abgroup1);
        iq1.addChild(abgroup);
        return iq1;
    }

    /**
     * Sent with no "to", so the server binds resource s for this session. The resource text is not
     * escaped.
     */
    public static IqPacket bindResource(String s) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", "Nbind");
        iq.setAttribute("type", "set");
        XmlElement abgroup = new XmlElement("resource", null, null);
        abgroup.setText(s);
        XmlElement abgroup1 = new XmlElement("bind", null, null);
        abgroup1.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        abgroup1.addChild(abgroup);
        iq.addChild(abgroup1);
        return iq;
    }

    /**
     * Session setup goes to the bare server domain.
     */
    public static IqPacket sessionRequest() {
        IqPacket iq = new IqPacket();
        iq.setAttribute("to", SessionInfo.getServerDomain());
        iq.setAttribute("id", "Nsession");
        iq.setAttribute("type", "set");
        XmlElement abgroup = new XmlElement("session", null, null);
        abgroup.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket serviceDiscovery() {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", SessionInfo.getServerDomain());
        iq.setAttribute("id", "NSrvD");
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        iq.addChild(abgroup);
        return iq;
    }

    public static IqPacket rosterRequest() {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRst");
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Like registerWithEmail, this has no "to" and so addresses the connected server.
     */
    public static IqPacket registrationFormRequest() {
        IqPacket iq = new IqPacket();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NGetReg");
        XmlElement abgroup = new XmlElement("query", null, null);
        abgroup.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(abgroup);
        return iq;
    }


    /**
     * Addressed to s1 from s. The fixed id means concurrent location requests cannot be told apart
     * by id.
     */
    public static IqPacket geolocRequest(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRLoc");
        iq.setAttribute("to", s1);
        iq.setAttribute("from", s);
        XmlElement abgroup = new XmlElement("geoloc", null, null);
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/geoloc");
        iq.addChild(abgroup);
        return iq;
    }

    /**
     * Same profile query as profileRequest but with its own fixed id.
     */
    public static IqPacket ownProfileRequest(String s, String s1) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", s);
        iq.setAttribute("to", s1);
        iq.setAttribute("id", "NProfile");
        XmlElement abgroup = new XmlElement("profile");
        abgroup.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        iq.addChild(abgroup);
        return iq;
    }

}
