/*
 * Bytes from each feed call are appended to one growing buffer, which keeps any unfinished tail
 * between calls, so calls must come in stream order on one instance. feed walks the buffer from
 * '<' to '<'. It skips prolog markup, consumes the stream and body tags, and uses elementEnd,
 * which calls tagEnd, to find where a whole top-level element ends. Only then are that element's
 * bytes decoded as UTF-8 and turned into a tree by build, which relies on parseAttributes and
 * decode. streamOpen is the only state besides the buffer, and it decides whether a closing stream
 * tag ends the stream or is an error.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the server's XML stream. The read loop feeds it the bytes of each read, which may split
 * anywhere, and gets back the top-level stanzas that are now complete: each message a
 * MessageStanza, each presence a PresenceStanza, each iq a Packet, anything else (stream
 * features, SASL elements) a plain XmlElement. The stream:stream header opens the stream and is
 * not returned; over HTTP binding each response's body element wraps the stanzas in the same way. Elements, attributes, text, CDATA, the five entities and character references
 * are read; comments and processing instructions are skipped; a DTD is refused. Malformed input
 * throws IOException, and the server's closing &lt;/stream:stream&gt; throws EOFException, so
 * the read loop ends the connection as for a failed read.
 */
public class XmlParser
{
    /**
     * Holds only bytes not yet consumed; they always start at index 0, and the array grows but
     * never shrinks.
     */
    private byte[] buffer = new byte[4096];
    /**
     * Number of valid bytes in buffer; the bytes from 0 up to length are pending input.
     */
    private int length;
    /**
     * Set once the stream:stream start tag has been read, and cleared by the matching end tag.
     */
    private boolean streamOpen;

    public Vector feed(byte[] data, int offset, int count) throws IOException
    {
        // Grows to the larger of double the size or the exact need: with 4096 bytes, length 4000
        // and count 200, the new size is max(8192, 4200) = 8192.
        if(length + count > buffer.length)
        {
            byte[] bigger = new byte[Math.max(buffer.length * 2, length + count)];
            System.arraycopy(buffer, 0, bigger, 0, length);
            buffer = bigger;
        }
        System.arraycopy(data, offset, buffer, length, count);
        length += count;
        Vector stanzas = new Vector();
        // Everything before pos has been consumed and is dropped by the compaction after the loop.
        int pos = 0;
        while(true)
        {
            // Text between top-level elements, such as whitespace keepalives, is passed over.
            while(pos < length && buffer[pos] != '<')
                pos++;
            // A '<' needs its next byte to be classified, so a lone '<' at the end waits for more
            // input.
            if(pos + 1 >= length)
                break;
            int end;
            if(startsWith(pos, "<?") || startsWith(pos, "<!--"))
            {
                end = skipMarkup(pos);
                if(end == -1)
                    break;
                pos = end;
                continue;
            }
            // A partial "<!-" may still become a comment, so it waits instead of reaching the
            // throw below.
            if(cutShort(pos, "<!--"))
                break;
            if(buffer[pos + 1] == '!')
                throw new IOException("markup declaration outside a stanza");
            end = tagEnd(pos);
            if(end == -1)
                break;
            String name = tagName(pos, end);
            if(buffer[pos + 1] == '/')
            {
                // Each HTTP binding response ends with </body>, which is consumed without
                // producing anything.
                if(name.equals("body"))
                {
                    pos = end + 1;
                    continue;
                }
                if(streamOpen && name.equals("stream:stream"))
                {
                    streamOpen = false;
                    throw new EOFException("stream closed by the server");
                }
                throw new IOException("end tag without a start tag: " + name);
            }
            if(name.equals("stream:stream") || name.equals("body"))
            {
                // A body start tag leaves streamOpen as it was; neither tag is returned, since
                // only its children are stanzas.
                streamOpen = streamOpen || name.equals("stream:stream");
                pos = end + 1;
                continue;
            }
            end = elementEnd(pos);
            if(end == -1)
                break;
            // Decoding happens only once the element is complete, so a multi-byte UTF-8 character
            // split between reads is never decoded in halves.
            stanzas.addElement(build(new String(buffer, pos, end - pos, "UTF-8")));
            pos = end;
        }
        // Moves the unconsumed tail to the front, so the next feed appends after it.
        System.arraycopy(buffer, pos, buffer, 0, length - pos);
        length -= pos;
        return stanzas;
    }

    private boolean startsWith(int pos, String s)
    {
        // Returns false when fewer bytes remain than the pattern has; bytes are compared with
        // chars, and only ASCII patterns are passed in.
        if(pos + s.length() > length)
            return false;
        for(int i = 0; i < s.length(); i++)
        {
            if(buffer[pos + i] != s.charAt(i))
                return false;
        }
        return true;
    }

    /**
     * True when the bytes from pos to the end of the buffer begin s but are fewer.
     */
    private boolean cutShort(int pos, String s)
    {
        // If enough bytes remain, startsWith decides instead. With "<!-" at the very end and s =
        // "<!--", this returns true.
        if(length - pos >= s.length())
            return false;
        for(int i = pos; i < length; i++)
        {
            if(buffer[i] != s.charAt(i - pos))
                return false;
        }
        return true;
    }

    /**
     * The index after a comment, CDATA section or processing instruction at pos, or -1 while
     * it is incomplete.
     */
    private int skipMarkup(int pos)
    {
        // Anything not a comment or processing instruction is taken as CDATA, closed by "]]>". The
        // search starts after the two opening bytes, so in "<?x?>" it finds "?>" and returns pos +
        // 5.
        String close = startsWith(pos, "<!--") ? "-->" : startsWith(pos, "<?") ? "?>" : "]]>";
        for(int i = pos + 2; i + close.length() <= length; i++)
        {
            if(startsWith(i, close))
                return i + close.length();
        }
        return -1;
    }

    /**
     * The index of the '>' that ends the tag at pos, outside quoted values; -1 while incomplete.
     */
    private int tagEnd(int pos) throws IOException
    {
        // quote holds the open quote character, or 0 outside values; a '>' inside quotes does not
        // end the tag, so for <a b='x>y'> the last '>' is returned.
        byte quote = 0;
        for(int i = pos + 1; i < length; i++)
        {
            byte b = buffer[i];
            if(quote != 0)
            {
                if(b == quote)
                    quote = 0;
                else if(b == '<')
                    throw new IOException("'<' in an attribute value");
            }
            else if(b == '"' || b == '\'')
                quote = b;
            else if(b == '>')
                return i;
            else if(b == '<')
                throw new IOException("'<' inside a tag");
        }
        return -1;
    }

    private String tagName(int pos, int end)
    {
        // End tags skip their '/'; the name stops at whitespace or '/', so "<br/>" gives "br".
        int start = buffer[pos + 1] == '/' ? pos + 2 : pos + 1;
        int i = start;
        while(i < end && buffer[i] > ' ' && buffer[i] != '/')
            i++;
        return new String(buffer, start, i - start);
    }

    /**
     * The index after the element whose start tag is at pos, or -1 while it is incomplete.
     */
    private int elementEnd(int pos) throws IOException
    {
        // Start tags raise depth and end tags lower it, while self-closing tags leave it
        // unchanged. For <a><b/></a>, depth goes 1, 1, 0, and the index after </a> is returned. A
        // self-closing top-level element returns at once with depth 0. Tag names are not matched
        // here; build checks them.
        int depth = 0;
        int i = pos;
        while(i < length)
        {
            if(buffer[i] != '<')
            {
                i++;
                continue;
            }
            if(startsWith(i, "<!--") || startsWith(i, "<?") || startsWith(i, "<![CDATA["))
            {
                i = skipMarkup(i);
                if(i == -1)
                    return -1;
                continue;
            }
            // Same reason as in feed: a lone '<' or a cut-off comment or CDATA start waits for
            // more bytes.
            if(i + 1 == length || cutShort(i, "<!--") || cutShort(i, "<![CDATA["))
                return -1;
            if(buffer[i + 1] == '!')
                throw new IOException("markup declaration inside a stanza");
            int end = tagEnd(i);
            if(end == -1)
                return -1;
            if(buffer[i + 1] == '/')
                depth--;
            else if(buffer[end - 1] != '/')
                depth++;
            i = end + 1;
            if(depth == 0)
                return i;
        }
        return -1;
    }

    /**
     * Builds the tree of one complete top-level element.
     */
    private XmlElement build(String s) throws IOException
    {
        // open is the stack of unclosed elements, and texts is a parallel stack of their text
        // buffers; the two are pushed and popped together.
        XmlElement root = null;
        Vector open = new Vector();
        Vector texts = new Vector();
        int i = 0;
        while(i < s.length())
        {
            if(s.charAt(i) != '<')
            {
                int lt = s.indexOf('<', i);
                if(lt == -1)
                    lt = s.length();
                if(open.isEmpty())
                    throw new IOException("text outside the element");
                ((StringBuffer)texts.lastElement()).append(decode(s.substring(i, lt)));
                i = lt;
            }
            else if(s.startsWith("<![CDATA[", i))
            {
                // CDATA content is appended as is, with no entity decoding.
                int end = s.indexOf("]]>", i);
                ((StringBuffer)texts.lastElement()).append(s.substring(i + 9, end));
                i = end + 3;
            }
            else if(s.startsWith("<!--", i))
                i = s.indexOf("-->", i) + 3;
            else if(s.startsWith("<?", i))
                i = s.indexOf("?>", i) + 2;
            else
            {
                int end = s.indexOf('>', i);
                // A '>' inside a quoted value is not the tag end, so the search moves on until the
                // quotes balance.
                while(!balancedQuotes(s, i, end))
                    end = s.indexOf('>', end + 1);
                if(s.charAt(i + 1) == '/')
                {
                    // trim allows whitespace before the '>' of an end tag, as in "</a >".
                    String name = s.substring(i + 2, end).trim();
                    XmlElement element = (XmlElement)open.lastElement();
                    if(!name.equals(element.getName()))
                        throw new IOException("</" + name + "> closes <" + element.getName() + ">");
                    StringBuffer text = (StringBuffer)texts.lastElement();
                    // An element with no text keeps whatever text it had by default; setText is
                    // not called for it.
                    if(text.length() > 0)
                        element.setText(text.toString());
                    open.removeElementAt(open.size() - 1);
                    texts.removeElementAt(texts.size() - 1);
                }
                else
                {
                    boolean empty = s.charAt(end - 1) == '/';
                    String tag = s.substring(i + 1, empty ? end - 1 : end);
                    int n = 0;
                    while(n < tag.length() && tag.charAt(n) > ' ')
                        n++;
                    // Interning lets the name be compared by identity below.
                    String name = tag.substring(0, n).intern();
                    if(name.length() == 0)
                        throw new IOException("tag without a name");
                    Hashtable attributes = parseAttributes(tag, n);
                    XmlElement element;
                    // Only the root gets a stanza type from its name; children are always plain
                    // XmlElements.
                    if(root == null)
                    {
                        if(name == "message")
                            element = new MessageStanza(null, attributes);
                        else if(name == "presence")
                            element = new PresenceStanza(null, attributes);
                        else if(name == "iq")
                            element = new Packet(null, attributes);
                        else
                            element = new XmlElement(name, null, attributes);
                        root = element;
                    }
                    else
                    {
                        XmlElement parent = (XmlElement)open.lastElement();
                        element = new XmlElement(name, parent, attributes);
                        parent.addChild(element);
                    }
                    // Self-closing elements are never pushed, so they receive no text and need no
                    // end tag.
                    if(!empty)
                    {
                        open.addElement(element);
                        texts.addElement(new StringBuffer());
                    }
                }
                i = end + 1;
            }
        }
        return root;
    }

    private static boolean balancedQuotes(String s, int from, int to)
    {
        // Returns true when no quote is left open in the range. For <a b='>'>, the first '>'
        // leaves ' open, so build moves on to the second '>'.
        char quote = 0;
        for(int i = from; i < to; i++)
        {
            char c = s.charAt(i);
            if(quote == 0 && (c == '"' || c == '\''))
                quote = c;
            else if(c == quote)
                quote = 0;
        }
        return quote == 0;
    }

    private static Hashtable parseAttributes(String tag, int i) throws IOException
    {
        // Starts just after the tag name. For " id='p1' type=\"get\"" it returns {id=p1,
        // type=get}, and a repeated name keeps the last value.
        Hashtable attributes = new Hashtable();
        while(true)
        {
            while(i < tag.length() && tag.charAt(i) <= ' ')
                i++;
            if(i == tag.length())
                return attributes;
            int eq = tag.indexOf('=', i);
            if(eq == -1)
                throw new IOException("attribute without a value in <" + tag + ">");
            // The name is everything before '=', trimmed; the value must be quoted with ' or ".
            String name = tag.substring(i, eq).trim();
            i = eq + 1;
            while(i < tag.length() && tag.charAt(i) <= ' ')
                i++;
            char quote = i < tag.length() ? tag.charAt(i) : 0;
            int close = quote == '"' || quote == '\'' ? tag.indexOf(quote, i + 1) : -1;
            if(name.length() == 0 || close == -1)
                throw new IOException("malformed attribute in <" + tag + ">");
            attributes.put(name, decode(tag.substring(i + 1, close)));
            i = close + 1;
        }
    }

    /**
     * Replaces the five entities and character references; any other '&' is malformed.
     */
    private static String decode(String s) throws IOException
    {
        int amp = s.indexOf('&');
        // Without '&' the input is returned unchanged, with no copy made.
        if(amp == -1)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while(amp != -1)
        {
            // The reference runs from '&' to the next ';'; a missing ';' makes the input
            // malformed.
            int semi = s.indexOf(';', amp);
            if(semi == -1)
                throw new IOException("unterminated entity");
            String entity = s.substring(amp + 1, semi);
            sb.append(s.substring(i, amp));
            if(entity.equals("lt"))
                sb.append('<');
            else if(entity.equals("gt"))
                sb.append('>');
            else if(entity.equals("amp"))
                sb.append('&');
            else if(entity.equals("apos"))
                sb.append('\'');
            else if(entity.equals("quot"))
                sb.append('"');
            else if(entity.startsWith("#"))
            {
                try
                {
                    // "#x41" is read in base 16 and "#65" in base 10, both giving 'A'; any other
                    // digits make parseInt fail, and that becomes an IOException.
                    boolean hex = entity.startsWith("#x");
                    sb.append((char)Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10));
                }
                catch(NumberFormatException e)
                {
                    throw new IOException("bad character reference &" + entity + ";");
                }
            }
            else
                throw new IOException("unknown entity &" + entity + ";");
            i = semi + 1;
            amp = s.indexOf('&', i);
        }
        // Appends the text after the last reference.
        sb.append(s.substring(i));
        return sb.toString();
    }
}
