package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a stanza tree: a name, attributes, text and child elements. The builders put
 * user values in already escaped (ContactListPanel.escapeXml), so toString writes values as they
 * stand and they go out escaped once; XmlParser decodes the entities when it reads.
 */
public class XmlElement
{
    protected Vector children;
    private String name;
    private Hashtable attributes;
    private String text;
    private boolean closed = true;

    public XmlElement()
    {
        this(null, null, null);
    }

    public XmlElement(String name)
    {
        this(name, null, null);
    }

    /**
     * The parent is not kept and the element is not added to it: callers add it with addChild.
     */
    public XmlElement(String name, XmlElement parent, Hashtable attributes)
    {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * With closed false the text form is the start tag alone, as a stream header is sent.
     */
    public XmlElement(String name, boolean closed)
    {
        this(name, null, null);
        this.closed = closed;
    }

    public XmlElement(XmlElement parent, Hashtable attributes)
    {
        this(null, parent, attributes);
    }

    /**
     * The one tag-name accessor: the stanza classes override either name and both answer alike.
     */
    public String getName()
    {
        return getElementName();
    }

    public String getElementName()
    {
        return name;
    }

    public String getAttribute(String name)
    {
        if(attributes == null)
            return null;
        return (String)attributes.get(name);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String name, String value)
    {
        if(attributes == null)
            attributes = new Hashtable();
        if(value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /**
     * Returns "" when the element has no text.
     */
    public String getText()
    {
        return text == null ? "" : text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void addChild(XmlElement child)
    {
        if(children == null)
            children = new Vector();
        children.addElement(child);
    }

    /**
     * The first child with that name, else null.
     */
    public XmlElement getChild(String name)
    {
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
            {
                XmlElement element = (XmlElement)children.elementAt(i);
                if(name.equals(element.getName()))
                    return element;
            }
        }
        return null;
    }

    /**
     * Null when the element has no children.
     */
    public Vector getChildren()
    {
        return children;
    }

    public Vector getAllChildren()
    {
        return getChildren();
    }

    /**
     * The children with that name, in order; empty when none.
     */
    public Vector getChildren(String name)
    {
        Vector result = new Vector();
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
            {
                XmlElement element = (XmlElement)children.elementAt(i);
                if(name.equals(element.getName()))
                    result.addElement(element);
            }
        }
        return result;
    }

    /**
     * The text form that is sent.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuffer sb)
    {
        sb.append('<').append(getName());
        if(attributes != null)
        {
            for(Enumeration keys = attributes.keys(); keys.hasMoreElements();)
            {
                String key = (String)keys.nextElement();
                sb.append(' ').append(key).append("=\"").append(attributes.get(key)).append('"');
            }
        }
        if(!closed)
        {
            sb.append('>');
            return;
        }
        if(text == null && children == null)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if(text != null)
            sb.append(text);
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
                ((XmlElement)children.elementAt(i)).write(sb);
        }
        sb.append("</").append(getName()).append('>');
    }
}
