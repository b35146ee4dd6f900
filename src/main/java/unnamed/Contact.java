package unnamed;

/**
 * Identity is the jid alone. The no-argument constructor leaves jid null, so set it before
 * isSameContact is called on this object.
 */
public class Contact
{

    public boolean isSameContact(Contact contact)
    {
        return jid.equals(contact.jid);
    }

    /**
     * The flag records that a message was given, even an empty one.
     */
    public void setStatusMessage(String message)
    {
        statusMessageSet = true;
        statusMessage = message;
    }

    public void setOnline(boolean flag)
    {
        online = flag;
    }

    public void setPriority(int value)
    {
        priority = value;
    }

    public void setSortOrder(int value)
    {
        sortOrder = value;
    }

    public String toDisplayString()
    {
        return (new StringBuffer()).append("[").append(jid).append("]").toString();
    }

    public ItemView getView()
    {
        return view;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void createView()
    {
        // Replaces any earlier view.
        view = new ItemView(this);
    }

    public Contact()
    {
    }

    public Contact(String jid)
    {
        this.jid = jid;
    }

    public Contact(String jid, String name, String subscription, String ask, int state, String[] groups)
    {
        this(jid, name, subscription, ask, state, groups, true);
    }

    /**
     * inRoster is false for a contact made up for a JID that is not in the roster (a room JID).
     * A null subscription or ask keeps the default "none".
     */
    public Contact(String jid, String name, String subscription, String ask, int state, String[] groups, boolean inRoster)
    {
        this.jid = jid;
        this.name = name;
        if (subscription != null) {
            this.subscription = subscription;
        }
        if (ask != null) {
            this.subscriptionAsk = ask;
        }
        this.state = state;
        this.groups = groups;
        this.inRoster = inRoster;
        int at = (jid != null) ? jid.indexOf('@') : -1;
        userName = (at != -1) ? jid.substring(0, at) : jid;
    }

    public boolean isSame(Contact contact)
    {
        return isSameContact(contact);
    }

    /**
     * True when s is this contact's user name (the part before the '@') or its bare JID,
     * ignoring case.
     */
    public boolean matches(String s)
    {
        return s != null && (s.equalsIgnoreCase(userName) || s.equalsIgnoreCase(normalizeId(jid)));
    }

    /**
     * Takes a pushed roster item for the same JID into this contact: its name, subscription,
     * ask and groups. Presence, status message, features, resource and unread state stay.
     * A null name keeps the one known.
     */
    public void merge(Contact item)
    {
        if (item.name != null) {
            name = item.name;
        }
        subscription = item.subscription;
        subscriptionAsk = item.subscriptionAsk;
        groups = item.groups;
        inRoster = item.inRoster;
    }

    /**
     * One contact standing for several recipients: their JIDs joined by "," and their display
     * names joined by ", ".
     */
    public static Contact merge(Contact[] contacts)
    {
        StringBuffer jids = new StringBuffer();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < contacts.length; i++) {
            if (i > 0) {
                jids.append(",");
                names.append(", ");
            }
            jids.append(contacts[i].jid);
            names.append(contacts[i].getDisplayName());
        }
        return new Contact(jids.toString(), names.toString(), null, null, 0, null, false);
    }

    public static Contact fromArray(Contact[] contacts)
    {
        return merge(contacts);
    }

    /**
     * The roster name, else the user name.
     */
    public String getDisplayName()
    {
        if (name != null && name.length() > 0) {
            return name;
        }
        return userName;
    }

    public String getName()
    {
        return name;
    }

    public String getNickname()
    {
        return name;
    }

    public void setNickname(String nickname)
    {
        name = nickname;
    }

    public String getJid()
    {
        return jid;
    }

    public String getId()
    {
        return jid;
    }

    /**
     * The bare JID in lower case.
     */
    public static String normalizeId(String id)
    {
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        return ((slash != -1) ? id.substring(0, slash) : id).toLowerCase();
    }

    /**
     * The resource of a full JID, or null when it has none.
     */
    public static String resourceOf(String jid)
    {
        int slash = (jid != null) ? jid.indexOf('/') : -1;
        if (slash == -1 || slash == jid.length() - 1) {
            return null;
        }
        return jid.substring(slash + 1);
    }

    public void setResource(String value)
    {
        resource = value;
    }

    public String getFullJid()
    {
        if (resource == null || jid.indexOf('/') != -1) {
            return jid;
        }
        return jid + "/" + resource;
    }

    /**
     * The room's name when this contact is a room occupant (a JID at the conference service),
     * else null.
     */
    public String getRoom()
    {
        int at = (jid != null) ? jid.indexOf("@conference") : -1;
        return (at != -1) ? jid.substring(0, at) : null;
    }

    public String getOccupantJid()
    {
        return getFullJid();
    }

    /**
     * 0 unknown, 1 online, 2 and 3 away, 4 busy, 5 offline.
     */
    public int getPresence()
    {
        return presence;
    }

    public int getStatus()
    {
        return presence;
    }

    public void setPresence(int value)
    {
        presence = value;
    }

    /**
     * features holds the contact's capability names, each after one space.
     */
    public boolean hasFeature(String feature)
    {
        return feature != null && (features + " ").indexOf(" " + feature + " ") != -1;
    }

    /**
     * True when the contact can be notified while offline: it has the "notifiable-on" feature
     * and not "notifiable-off" (ChatConnectionManager's notifiableOnFeature/notifiableOffFeature).
     */
    public boolean isReachable()
    {
        return hasFeature("notifiable-on") && !hasFeature("notifiable-off");
    }

    public void setUnread(boolean flag)
    {
        unread = flag;
    }

    public void markUpdated(boolean flag)
    {
        unread = flag;
    }

    public boolean hasUnreadMessages()
    {
        return unread;
    }

    /**
     * The subscription name for a roster set: 1 to, 2 from, 3 both, 4 remove, else none.
     */
    public static String subscriptionName(int value)
    {
        switch (value) {
            case 1:
                return "to";
            case 2:
                return "from";
            case 3:
                return "both";
            case 4:
                return "remove";
            default:
                return "none";
        }
    }

    private int priority;
    private ItemView view;
    private int sortOrder;
    private boolean online;
    private String statusMessage = "";
    public boolean statusMessageSet;
    public String jid;
    public boolean selected;
    public String subscription = "none";
    public String subscriptionAsk = "none";
    public String name;
    public String userName;
    public String[] groups;
    public int state;
    public boolean inRoster;
    public boolean available;
    public boolean chatStatesSupported;
    public String protocol = "chatapp";
    public String serviceAccount = "";
    public String features = "";
    private String resource;
    private int presence;
    private boolean unread;
}
