/*
 * These tests check that stanzas built as XmlElement subclasses turn into text with toString and
 * parse back through XmlParser.feed into equal trees of the same subclasses (MessageStanza,
 * PresenceStanza, Packet). Each feed call takes a byte range and returns a Vector of the top-level
 * elements it completed. A parser keeps its state between calls, so one stream can be fed in
 * pieces. Malformed input raises a plain IOException, and the end of the stream raises an
 * EOFException. The last test covers the trust and validity flags of incoming iq packets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** Stanzas go out as XmlElement text and come back through XmlParser. */
public class XmlStanzaTest {

    /**
     * Encodes as UTF-8 so characters such as ü reach the parser as the multi-byte sequences a
     * socket would deliver.
     */
    private static Vector feed(XmlParser parser, String xml) throws IOException {
        byte[] b = xml.getBytes("UTF-8");
        return parser.feed(b, 0, b.length);
    }

    /**
     * Parses the element's own output with a fresh parser and expects exactly one completed
     * element, so the round trip checks both the text and the class the parser picks for that
     * element name.
     */
    private static XmlElement readBack(XmlElement element) throws IOException {
        Vector read = feed(new XmlParser(), element.toString());
        assertEquals(1, read.size());
        return (XmlElement) read.elementAt(0);
    }

    /**
     * Compares names, texts, five fixed attributes and, recursively, the children in order; any
     * other attribute goes unchecked, and a null children vector counts as empty.
     */
    private static void assertSameTree(XmlElement a, XmlElement b) {
        assertEquals(a.getName(), b.getName());
        assertEquals(a.getText(), b.getText());
        for (String key : new String[] {"to", "from", "type", "id", "xmlns"}) {
            assertEquals(a.getAttribute(key), b.getAttribute(key));
        }
        Vector ca = a.getChildren();
        Vector cb = b.getChildren();
        assertEquals(ca == null ? 0 : ca.size(), cb == null ? 0 : cb.size());
        for (int i = 0; ca != null && i < ca.size(); i++) {
            assertSameTree((XmlElement) ca.elementAt(i), (XmlElement) cb.elementAt(i));
        }
    }

    @Test
    public void builtStanzasReadBackAsTheSameTreesAndClasses() throws Exception {
        MessageStanza message = new MessageStanza("bob@chatapp.example", "hi");
        message.setMessageType(2);
        message.setChatState(12);
        XmlElement readMessage = readBack(message);
        assertSameTree(message, readMessage);
        assertEquals(2, ((MessageStanza) readMessage).getMessageType());
        assertEquals(12, ((MessageStanza) readMessage).getChatState());
        assertEquals("hi", ((MessageStanza) readMessage).getBody());

        PresenceStanza presence = new PresenceStanza();
        presence.setType(5);
        presence.setPriority("3");
        presence.setStatus("away a bit");
        XmlElement readPresence = readBack(presence);
        assertSameTree(presence, readPresence);
        assertEquals(5, ((PresenceStanza) readPresence).getType());
        // Priority is set as the string "3" and read back as the int 3, so the getter parses the
        // attribute.
        assertEquals(3, ((PresenceStanza) readPresence).getPriority());
    }

    @Test
    public void valuesEscapedByTheBuilderGoOutOnceAndReadBackPlain() throws Exception {
        // the builders escape with ContactListPanel.escapeXml before setting a value
        MessageStanza message = new MessageStanza("a@chatapp.example", "x &lt; y &amp; &#233;");
        message.setAttribute("id", "q&quot;&apos;&gt;");
        String text = message.toString();
        // The body already holds entity text, so toString must write it out unchanged; finding
        // "&amp;lt;" would mean it escaped a second time.
        assertTrue(text, text.indexOf("<body>x &lt; y &amp; &#233;</body>") != -1);
        assertFalse(text, text.indexOf("&amp;lt;") != -1);
        MessageStanza read = (MessageStanza) readBack(message);
        // Parsing resolves the predefined entities and the numeric reference &#233; to é, so the
        // read-back values are plain text.
        assertEquals("x < y & \u00e9", read.getBody());
        assertEquals("q\"'>", read.getId());
    }

    @Test
    public void streamSplitAnywhereGivesEachStanzaOnce() throws Exception {
        // The stream mixes an XML declaration, an unclosed stream:stream opener, a space between
        // stanzas, a '>' inside an attribute value, a comment and a non-ASCII attribute value, and
        // each must survive a split at any byte.
        String stream = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' id='s1'>"
                + "<stream:features><mechanisms><mechanism>DIGEST-MD5</mechanism></mechanisms>"
                + "</stream:features> <iq type='result' id='r1' a='1>2'><query><!-- c --><item name='\u00fcber'/></query></iq>";
        byte[] bytes = stream.getBytes("UTF-8");
        XmlParser parser = new XmlParser();
        Vector all = new Vector();
        // One byte per call puts every boundary between calls, including inside the two-byte UTF-8
        // form of ü, so the parser must carry partial input forward.
        for (int i = 0; i < bytes.length; i++) {
            Vector got = parser.feed(bytes, i, 1);
            for (int j = 0; j < got.size(); j++) {
                all.addElement(got.elementAt(j));
            }
        }
        // Only the children of stream:stream come out; the declaration and the stream opener do
        // not.
        assertEquals(2, all.size());
        XmlElement features = (XmlElement) all.elementAt(0);
        assertEquals("stream:features", features.getName());
        assertEquals("DIGEST-MD5", features.getChild("mechanisms").getChild("mechanism").getText());
        Packet iq = (Packet) all.elementAt(1);
        assertEquals(3, iq.getType());
        assertEquals("1>2", iq.getAttribute("a"));
        assertEquals("\u00fcber", iq.getQuery().getChild("item").getAttribute("name"));
        // After the stream, the same parser unwraps HTTP-binding body elements: the presence
        // inside the first body comes out as a PresenceStanza, and the empty body gives nothing.
        Vector bosh = feed(parser, "<body xmlns='http://jabber.org/protocol/httpbind'><presence/></body><body/>");
        assertEquals(1, bosh.size());
        assertTrue(bosh.elementAt(0) instanceof PresenceStanza);
    }

    @Test
    public void malformedStanzaOrStreamEndIsRefusedWithAnIOException() throws Exception {
        XmlParser parser = new XmlParser();
        feed(parser, "<stream:stream>");
        // The cases are a mismatched end tag, an unquoted attribute value, an entity outside the
        // predefined set, and a DOCTYPE. EOFException is caught first and fails the test, so each
        // case must fail with another IOException.
        String[] bad = {"<message><body>x</message></body>", "<iq to=a/>", "<message>&nbsp;</message>", "<!DOCTYPE x>"};
        for (String xml : bad) {
            try {
                feed(new XmlParser(), xml);
                fail(xml);
            } catch (EOFException e) {
                fail(xml);
            } catch (IOException expected) {
            }
        }
        // Closing the stream on the parser opened above gives EOFException, which lets callers
        // tell an orderly end from bad input.
        try {
            feed(parser, "</stream:stream>");
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void iqFromAnotherUserIsNotTrustedAndOneWithoutIdIsNotValid() throws Exception {
        Vector iqs = feed(new XmlParser(), "<iq type='set' id='p' to='me@chatapp.example/r'><query/></iq>"
                + "<iq type='set' from='Me@chatapp.example' to='me@chatapp.example/r'/>"
                + "<iq type='set' from='eve@chatapp.example' to='me@chatapp.example/r'/>");
        // The first iq has no from and counts as trusted; the second's from differs from its to
        // only in the case of the local part and the missing resource, and it is trusted too.
        assertTrue(((Packet) iqs.elementAt(0)).isTrusted());
        assertTrue(((Packet) iqs.elementAt(0)).isValid());
        assertTrue(((Packet) iqs.elementAt(1)).isTrusted());
        // Only the third, from another user and without an id, is untrusted and invalid; the
        // first, with id p, is valid.
        assertFalse(((Packet) iqs.elementAt(2)).isTrusted());
        assertFalse(((Packet) iqs.elementAt(2)).isValid());
    }
}
