/*
 * Builds and reads an XMPP presence element on top of XmlElement. The setters append child
 * elements (status, priority, nick, caps, avatar, show) or set the to and type attributes; calling
 * a child setter again appends another child instead of replacing the first. The getters read
 * these back. getType maps the type attribute to small integers, with absent, "available" or
 * unknown values giving 2 and "error" giving 1, and setType writes the same numbers 3–8.
 */
package unnamed;

import java.util.Hashtable;

public class PresenceStanza extends XmlElement {

    /**
     * Has no parent and no initial attributes.
     */
    public PresenceStanza() {
        this(null, null);
    }

    public PresenceStanza(XmlElement parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public void setTo(String jid) {
        this.setAttribute("to", jid);
    }

    public String getName() {
        return "presence";
    }

    /**
     * Each call appends a new status child, so two calls leave two status elements.
     */
    public void setStatus(String status) {
        XmlElement statusElem = new XmlElement("status");
        statusElem.setText(status);
        this.addChild(statusElem);
    }

    /**
     * The priority is stored as text; getPriority parses it back to an int.
     */
    public void setPriority(String priority) {
        XmlElement priorityElem = new XmlElement("priority");
        priorityElem.setText(priority);
        this.addChild(priorityElem);
    }

    public void setNick(String nick) {
        XmlElement nickElem = new XmlElement("nick");
        // The XEP-0172 user nickname namespace.
        nickElem.setAttribute("xmlns", "http://jabber.org/protocol/nick");
        nickElem.setText(nick);
        this.addChild(nickElem);
    }

    public void setGhost(String uid) {
        XmlElement ghostElem = new XmlElement("x");
        ghostElem.setAttribute("xmlns", "chatapp:ghost");
        ghostElem.setText(uid);
        this.addChild(ghostElem);
    }

    /**
     * XEP-0115 entity capabilities with a fixed node; getCapsExt reads ext back.
     */
    public void setCapabilities(String ver, String ext) {
        XmlElement capsElem = new XmlElement("c");
        capsElem.setAttribute("xmlns", "http://jabber.org/protocol/caps");
        capsElem.setAttribute("node", "chatapp:caps");
        capsElem.setAttribute("ver", ver);
        capsElem.setAttribute("ext", ext);
        this.addChild(capsElem);
    }

    /**
     * The avatar file name, escaped by the caller. The element name and namespace are our own.
     */
    public void setAvatarFile(String file) {
        XmlElement avatarElem = new XmlElement("avatar");
        avatarElem.setAttribute("xmlns", "chatapp:avatar");
        avatarElem.setAttribute("file", file);
        this.addChild(avatarElem);
    }

    /**
     * The avatar id goes where XEP-0153 announces the current avatar.
     */
    public void setAvatarId(String id) {
        XmlElement updateElem = new XmlElement("x");
        updateElem.setAttribute("xmlns", "vcard-temp:x:update");
        XmlElement photoElem = new XmlElement("photo");
        photoElem.setText(id);
        updateElem.addChild(photoElem);
        this.addChild(updateElem);
    }

    /**
     * The server mask as given, in decimal. The element name and namespace are our own.
     */
    public void setServerMask(int mask) {
        XmlElement maskElem = new XmlElement("servermask");
        maskElem.setAttribute("xmlns", "chatapp:servermask");
        maskElem.setText(String.valueOf(mask));
        this.addChild(maskElem);
    }

    /**
     * 1–4 map to chat, away, xa and dnd. Any other value adds no show element, which XMPP reads as
     * plain available.
     */
    public void setShow(int show) {
        String value = null;

        switch (show) {
        case 1:
            value = "chat";
            break;
        case 2:
            value = "away";
            break;
        case 3:
            value = "xa";
            break;
        case 4:
            value = "dnd";
            break;
        }

        if (value != null) {
            XmlElement showElem = new XmlElement("show");
            showElem.setText(value);
            this.addChild(showElem);
        }
    }

    /**
     * 3–8 map to the type strings. Any other value leaves the type attribute as it was, and an
     * unset type reads back as 2.
     */
    public void setType(int subtype) {
        String value = null;

        switch (subtype) {
        case 3:
            value = "unavailable";
            break;
        case 4:
            value = "probe";
            break;
        case 5:
            value = "subscribe";
            break;
        case 6:
            value = "unsubscribe";
            break;
        case 7:
            value = "subscribed";
            break;
        case 8:
            value = "unsubscribed";
            break;
        }

        if (value != null)
            this.setAttribute("type", value);
    }

    public int getType() {
        String type = this.getAttribute("type");

        if (type != null && !type.equals("available")) {
            if (type.equals("unavailable"))
                return 3;
            else if (type.equals("probe"))
                return 4;
            else if (type.equals("subscribe"))
                return 5;
            else if (type.equals("unsubscribe"))
                return 6;
            else if (type.equals("subscribed"))
                return 7;
            else if (type.equals("unsubscribed"))
                return 8;
            else if (type.equals("error"))
                return 1;

            // unrecognized types fall through to the default
        }

        // Reached for a missing type, "available", or any unrecognised type.
        return 2;
    }

    /**
     * findChildText returns "" when there is no priority child, so the length check covers that
     * case. Null text and non-numbers give 0; for example, "5" gives 5, "-1" gives -1 and "x"
     * gives 0.
     */
    public int getPriority() {
        String priorityString = this.findChildText("priority");
        if (priorityString != null && priorityString.length() > 0){
            try {
                return Integer.valueOf(priorityString).intValue();
            } catch (Exception e){
                // not a number; fall back to 0
            }
        }

        return 0;
    }

    public String getCapsExt() {
        XmlElement caps = this.getChild("c");
        if (caps != null)
            return caps.getAttribute("ext");
        return null;
    }

    /**
     * Returns null with no status child, "" with an empty one, and the text otherwise.
     */
    public String getStatus() {
        XmlElement statusElem = this.getChild("status");

        if (statusElem != null) {
            String status = statusElem.getText();

            if (status != null)
                return status;
            return "";
        }

        return null;
    }

    public String getNick() {
        XmlElement nickElem = this.getChild("nick");

        if (nickElem != null) {
            String nick = nickElem.getText();

            if (nick == null)
                return "";
            return nick;
        }

        return null;
    }

    /**
     * Linear search of the children by name, where the first match wins. It returns "" rather than
     * null when nothing matches, unlike the getChild-based getters.
     */
    private String findChildText(String child) {
        if (super.children != null) {
            for (int i = 0; i < super.children.size(); i++) {
                XmlElement element = (XmlElement) super.children.elementAt(i);

                if (element.getName().equals(child))
                    return element.getText();
            }
        }

        return "";
    }

    /**
     * Returns the raw show text, or "" when absent, not the number setShow takes.
     */
    public String getShow() {
        return this.findChildText("show");
    }

    public String getFrom() {
        return this.getAttribute("from");
    }
}
