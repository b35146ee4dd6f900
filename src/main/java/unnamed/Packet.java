package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * XMPP iq stanza. getType maps the type attribute to 1 get, 2 set, 3 result and 4 error, and
 * anything else to 0.
 */
public class Packet extends XmlElement
{
    public Packet()
    {
    }

    public Packet(XmlElement parent, Hashtable attributes)
    {
        super(parent, attributes);
    }

    public String getElementName()
    {
        return "iq";
    }

    public String getFrom()
    {
        return getAttribute("from");
    }

    public String getId()
    {
        return getAttribute("id");
    }

    public int getType()
    {
        String type = getAttribute("type");
        if("get".equals(type))
            return 1;
        if("set".equals(type))
            return 2;
        if("result".equals(type))
            return 3;
        return "error".equals(type) ? 4 : 0;
    }

    /**
     * The payload: the first child element, or null.
     */
    public XmlElement getFirstChild()
    {
        Vector elements = getChildren();
        if(elements == null || elements.size() == 0)
            return null;
        return (XmlElement)elements.elementAt(0);
    }

    public XmlElement getQuery()
    {
        return getFirstChild();
    }

    /**
     * From the server or one of its services (no '@' in from, or no from at all), or from the
     * bare JID of the recipient, that is our own account; a request or push never from another
     * user. A result answers a request of ours, such as another user's profile, so any sender.
     */
    public boolean isTrusted()
    {
        String from = getFrom();
        if(from == null || from.indexOf('@') == -1 || getType() == 3)
            return true;
        String to = getAttribute("to");
        if(to == null)
            return false;
        int slash = to.indexOf('/');
        String own = slash == -1 ? to : to.substring(0, slash);
        return from.equalsIgnoreCase(own);
    }

    /**
     * An iq must carry an id to be matched with its request.
     */
    public boolean isValid()
    {
        String id = getId();
        return id != null && id.length() > 0;
    }
}
