/*
 * Wraps an XMPP message element. Getters pick the sender, id, body, error code, delay stamp and
 * chat state out of its attributes and children, and setters build outgoing messages. Message
 * types are numbered 1 normal, 2 chat, 3 groupchat, 4 headline and 5 error; chat states run from
 * 11 active to 15 gone, and the getters and setters use the same numbers.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends XmlElement
{
    public MessageStanza()
    {
        // Resolves to the one-argument String constructor, giving a message with no to attribute
        // and no body.
        this(null);
    }

    public MessageStanza(XmlElement element, Hashtable attributes)
    {
        super(element, attributes);
    }

    public String getElementName()
    {
        return "message";
    }

    public String getFrom()
    {
        return getAttribute("from");
    }

    public String getId()
    {
        return getAttribute("id");
    }

    /**
     * Only an error-typed message is searched, and only its first error child counts; a missing
     * element or code gives 0. A non-numeric code makes parseInt throw NumberFormatException.
     */
    public int getErrorCode()
    {
        XmlElement error = null;
        if(getMessageType() == 5)
        {
            Vector elements = getChildren();
            if(elements != null)
            {
                int count = elements.size();
                for(int j = 0; j < count; j++)
                {
                    XmlElement element = (XmlElement)elements.elementAt(j);
                    if(element.getElementName().equals("error"))
                    {
                        error = element;
                        break;
                    }
                }
            }
        }
        if(error != null)
        {
            String code = error.getAttribute("code");
            if(code != null)
                return Integer.parseInt(code);
        }
        return 0;
    }

    /**
     * Returns the stamp of the first x child in the jabber:x:delay namespace, or null when there
     * is none.
     */
    public String getDelayStamp()
    {
        Vector elements = getChildren();
        if(elements != null)
        {
            int count = elements.size();
            for(int j = 0; j < count; j++)
            {
                XmlElement element = (XmlElement)elements.elementAt(j);
                if(element.getElementName().equals("x"))
                {
                    String namespace = element.getAttribute("xmlns");
                    if(namespace != null && namespace.equals("jabber:x:delay"))
                        return element.getAttribute("stamp");
                }
            }

        }
        return null;
    }

    /**
     * Returns an empty string, not null, when there is no body child; the first body found wins.
     */
    public String getBody()
    {
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
            {
                XmlElement element = (XmlElement)children.elementAt(i);
                if(element.getElementName().equals("body"))
                    return element.getText();
            }

        }
        return "";
    }

    /**
     * The first child with the given element name, or null.
     */
    public XmlElement getChild(String name)
    {
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
            {
                XmlElement element = (XmlElement)children.elementAt(i);
                if(element.getElementName().equals(name))
                    return element;
            }

        }
        return null;
    }

    public int getMessageType()
    {
        String type = getAttribute("type");
        if(type == null || type.equals("normal"))
            return 1;
        if(type.equals("chat"))
            return 2;
        if(type.equals("groupchat"))
            return 3;
        if(type.equals("headline"))
            return 4;
        // Unknown types count as normal, like a missing one.
        return !type.equals("error") ? 1 : 5;
    }

    /**
     * Checked in this order, so when there are several state children the earliest in this list
     * wins; -1 means none.
     */
    public int getChatState()
    {
        if(getChild("active") != null)
            return 11;
        if(getChild("composing") != null)
            return 12;
        if(getChild("paused") != null)
            return 13;
        if(getChild("inactive") != null)
            return 14;
        return getChild("gone") != null ? 15 : -1;
    }

    public void setMessageType(int messageType)
    {
        // Values outside 1 to 5 leave any existing type attribute unchanged.
        String type = null;
        switch(messageType)
        {
        case 1:
            type = "normal";
            break;

        case 2:
            type = "chat";
            break;

        case 3:
            type = "groupchat";
            break;

        case 4:
            type = "headline";
            break;

        case 5:
            type = "error";
            break;
        }
        if(type != null)
            setAttribute("type", type);
    }

    public void setChatState(int chatState)
    {
        String state = null;
        switch(chatState)
        {
        case 11:
            state = "active";
            break;

        case 12:
            state = "composing";
            break;

        case 13:
            state = "paused";
            break;

        case 14:
            state = "inactive";
            break;

        case 15:
            state = "gone";
            break;
        }
        if(state != null)
        {
            // Each call adds another child, so setting a state twice leaves two state elements.
            XmlElement element = new XmlElement(state, null, null);
            element.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(element);
        }
    }

    /**
     * A null to or body leaves that part out.
     */
    public MessageStanza(String to, String body)
    {
        if(to != null)
            setAttribute("to", to);
        if(body != null)
        {
            XmlElement element = new XmlElement("body", null, null);
            element.setText(body);
            addChild(element);
        }
    }

    public void setFrom(String from)
    {
        setAttribute("from", from);
    }

    public MessageStanza(String to)
    {
        this(to, null);
    }
}
