/*
 * Holds stanzas as trees of elements, each with attributes, one text string and children. It
 * writes them back as markup and reads one XMPP stream element by element through StreamReader.
 */
package chatserver;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in chat server (see StandInServer): a small XML element tree, its writer, and a
 * pull reader for one XMPP stream (the open stream:stream tag, then one whole top-level element at a time).
 */
public class Xml {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<String, String>();
    public final List<Xml> children = new ArrayList<Xml>();
    public String text;

    public Xml(String name) {
        this.name = name;
    }

    public Xml(String name, String... kv) {
        this.name = name;
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                attrs.put(kv[i], kv[i + 1]);
            }
        }
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public Xml set(String key, String value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
        return this;
    }

    public Xml add(Xml child) {
        children.add(child);
        return child;
    }

    /** Adds a child and returns this element, for chains. */
    public Xml with(Xml child) {
        children.add(child);
        return this;
    }

    public Xml text(String t) {
        text = t;
        return this;
    }

    public Xml child(String childName) {
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    public List<Xml> all(String childName) {
        List<Xml> r = new ArrayList<Xml>();
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                r.add(c);
            }
        }
        return r;
    }

    public Xml first() {
        return children.isEmpty() ? null : children.get(0);
    }

    public String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text;
    }

    public String ns() {
        return attrs.get("xmlns");
    }

    public Xml copy() {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text = text;
        for (Xml ch : children) {
            c.children.add(ch.copy());
        }
        return c;
    }

    public static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    public String openTag() {
        StringBuilder b = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
        }
        return b.append('>').toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b);
        return b.toString();
    }

    private void write(StringBuilder b) {
        String open = openTag();
        if (children.isEmpty() && (text == null || text.length() == 0)) {
            b.append(open, 0, open.length() - 1).append("/>");
            return;
        }
        b.append(open);
        if (text != null) {
            b.append(esc(text));
        }
        for (Xml c : children) {
            c.write(b);
        }
        b.append("</").append(name).append('>');
    }

    /** Reads one XMPP stream from a Reader. */
    public static class StreamReader {
        private final Reader in;
        private int peeked = -2;

        public StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        private int need() throws IOException {
            int c = read();
            if (c < 0) {
                throw new IOException("end of stream");
            }
            return c;
        }

        /**
         * Gives the next top-level item: a stream:stream open tag (an element with no children,
         * name "stream:stream"), a closing "/stream:stream", or a whole stanza. Null at end of input.
         */
        public Xml next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    continue; // whitespace keep-alives and stray text between stanzas
                }
                int p = peek();
                if (p == '?' || p == '!') {
                    skipDecl();
                    continue;
                }
                if (p == '/') {
                    read();
                    return new Xml("/" + readName());
                }
                Xml e = new Xml(readName());
                boolean empty = readAttrs(e);
                if (e.name.equals("stream:stream") || empty) {
                    return e;
                }
                readContent(e);
                return e;
            }
        }

        /**
         * Declarations, comments and CDATA sections are all skipped up to the first '>'. So CDATA
         * text is dropped, and a comment that holds '>' ends early, where an XML parser keeps the
         * CDATA text and reads the comment to its proper end.
         */
        private void skipDecl() throws IOException {
            int c;
            do {
                c = need();
            } while (c != '>');
        }

        private String readName() throws IOException {
            StringBuilder b = new StringBuilder();
            while (true) {
                int c = peek();
                if (c < 0 || c == '>' || c == '/' || Character.isWhitespace(c)) {
                    break;
                }
                b.append((char) read());
            }
            String s = b.toString();
            if (s.length() == 0) {
                throw new IOException("bad element name");
            }
            return s;
        }

        /** Reads attributes up to the tag's end; true when the tag closes itself. */
        private boolean readAttrs(Xml e) throws IOException {
            while (true) {
                int c = need();
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (c == '>') {
                    return false;
                }
                if (c == '/') {
                    if (need() != '>') {
                        throw new IOException("bad tag end");
                    }
                    return true;
                }
                StringBuilder key = new StringBuilder().append((char) c);
                while ((c = need()) != '=') {
                    if (!Character.isWhitespace(c)) {
                        key.append((char) c);
                    }
                }
                int q;
                do {
                    q = need();
                } while (Character.isWhitespace(q));
                if (q != '"' && q != '\'') {
                    throw new IOException("unquoted attribute");
                }
                StringBuilder val = new StringBuilder();
                while ((c = need()) != q) {
                    val.append((char) c);
                }
                e.attrs.put(key.toString(), unesc(val.toString()));
            }
        }

        private void readContent(Xml e) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = need();
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                int p = peek();
                if (p == '/') {
                    read();
                    String n = readName();
                    skipDecl();
                    if (!n.equals(e.name)) {
                        throw new IOException("mismatched end tag " + n);
                    }
                    // Text split by child elements is joined into one string, so the order of text
                    // and children is lost, unlike an XML parser, which keeps it.
                    if (text.length() > 0) {
                        String t = unesc(text.toString());
                        e.text = t.trim().length() == 0 && !e.children.isEmpty() ? null : t;
                    }
                    return;
                }
                if (p == '?' || p == '!') {
                    skipDecl();
                    continue;
                }
                Xml child = new Xml(readName());
                if (!readAttrs(child)) {
                    readContent(child);
                }
                e.children.add(child);
            }
        }

        static String unesc(String s) {
            if (s.indexOf('&') < 0) {
                return s;
            }
            StringBuilder b = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                char ch = s.charAt(i);
                int semi = ch == '&' ? s.indexOf(';', i) : -1;
                if (semi < 0) {
                    b.append(ch);
                    i++;
                    continue;
                }
                String ent = s.substring(i + 1, semi);
                // The (char) cast keeps only 16 bits, so a character reference above U+FFFF turns
                // into a different character instead of the surrogate pair an XML parser would
                // give.
                if (ent.equals("amp")) b.append('&');
                else if (ent.equals("lt")) b.append('<');
                else if (ent.equals("gt")) b.append('>');
                else if (ent.equals("quot")) b.append('"');
                else if (ent.equals("apos")) b.append('\'');
                else if (ent.startsWith("#x")) b.append((char) Integer.parseInt(ent.substring(2), 16));
                else if (ent.startsWith("#")) b.append((char) Integer.parseInt(ent.substring(1)));
                else b.append('&').append(ent).append(';');
                i = semi + 1;
            }
            return b.toString();
        }
    }
}
