/*
 * Accepts connections on a loopback socket and gives each one its own daemon thread, whose first
 * byte chooses between the HTTP binding and an XML stream. The stream loop handles each element
 * while holding the server's lock, because the sessions share the maps of accounts, online
 * sessions, rosters, pending subscription requests, offline messages and locations. A login goes
 * through SASL, then the hex handshake, bind and session, and any other stanza before that gets a
 * not-authorized error. After login, stanzas are routed by the host of their "to": the conference
 * subdomain goes to Rooms, other subdomains go to Services, and the rest are handled as presence,
 * message or iq. Presence fans out to the user's other sessions and to subscribers. A message to a
 * known user with no session is kept in memory until that user's first available presence.
 */
package chatserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: a small XMPP server that takes the place of the real chat server at chatapp.example,
 * which can't be had. It serves only what the client sends: the stream, SASL DIGEST-MD5 checked
 * against the accounts file, the client's handshake, bind and session, rosters with pushes,
 * subscriptions, presence, message routing, rooms at conference.{domain} (Rooms) and the product's
 * own services at their subdomains (Services). All data but the accounts lives in memory.
 *
 * Start: java -cp target/classes chatserver.StandInServer [accounts file] [port] [domain] [rosters file]
 * [user data file] (defaults stubs/accounts.txt, 5222, chatapp.example, no rosters, no user data);
 * it listens on 127.0.0.1 only, for XMPP streams and, on the same port, the HTTP binding
 * (HttpBinding). -Dchatserver.refuseSockets=true has the socket side refuse streams, so that
 * clients fall back to the HTTP binding.
 * Accounts file: one account a line, "user password [phone number]"; '#' starts a comment.
 *
 * Login order: stream open, features (DIGEST-MD5), auth, challenge, response, rspauth challenge,
 * empty response, success; stream restart, features (bind, session) followed by hskchallenge; the
 * client's hskresponse gets hsksuccess; bind; session (refused until the handshake is done).
 * Namespaces of the product's own protocols are never written here: replies reuse the namespace
 * of the request they answer.
 */
public class StandInServer {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    /** The salt the client's handshake answer is computed with (MainController, decodeHandshake). */
    static final String HANDSHAKE_SALT = "HANDSHAKE_SALT_PLACEHOLDER";

    final String domain;
    final Map<String, String> passwords = new HashMap<String, String>();
    final Map<String, String> phones = new HashMap<String, String>();
    /** Users' locations (geoloc), as each user last set its own. */
    final Map<String, Xml> locations = new HashMap<String, Xml>();
    final Map<String, List<Session>> online = new HashMap<String, List<Session>>();
    final Map<String, Map<String, Item>> rosters = new HashMap<String, Map<String, Item>>();
    final Map<String, List<Xml>> offline = new HashMap<String, List<Xml>>();
    /** Subscription requests not yet answered, by the contact asked: asker -> stanza. */
    final Map<String, Map<String, Xml>> pendingIn = new HashMap<String, Map<String, Xml>>();
    final SecureRandom random = new SecureRandom();
    final Rooms rooms;
    final Services services;
    final HttpBinding http = new HttpBinding(this);
    /** The socket side refuses streams (closes the connection), so that clients fall back to the HTTP binding. */
    volatile boolean refuseSockets = Boolean.getBoolean("chatserver.refuseSockets");
    private int idCounter;

    /** One roster item. */
    static class Item {
        String jid;
        String name;
        String sub = "none";
        String ask;
        List<String> groups = new ArrayList<String>();

        Xml toXml() {
            Xml x = new Xml("item", "jid", jid, "name", name, "subscription", sub, "ask", ask);
            for (String g : groups) {
                x.add(new Xml("group")).text = g;
            }
            return x;
        }
    }

    public StandInServer(String domain) {
        this.domain = domain;
        this.rooms = new Rooms(this);
        this.services = new Services(this);
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/accounts.txt";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        StandInServer server = new StandInServer(args.length > 2 ? args[2] : "chatapp.example");
        server.loadAccounts(file);
        server.services.newest = Services.NEWEST;
        if (args.length > 3) {
            server.loadRosters(args[3]);
        }
        if (args.length > 4) {
            server.loadUserData(args[4]);
        }
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in chat server for " + server.domain + " on 127.0.0.1:" + port
                + ", " + server.passwords.size() + " accounts");
        server.serve(listener);
    }

    /**
     * For tests that need the server in their own process: listens on 127.0.0.1 (port 0 takes a
     * free one, see getLocalPort) and serves from a daemon thread; close the socket to stop.
     */
    public ServerSocket start(String accountsFile, int port) throws IOException {
        loadAccounts(accountsFile);
        final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    serve(listener);
                } catch (IOException closed) {
                    // the listening socket was closed
                }
            }
        }, "stand-in server");
        t.setDaemon(true);
        t.start();
        return listener;
    }

    void serve(ServerSocket listener) throws IOException {
        while (true) {
            Socket s = listener.accept();
            Thread t = new Thread(new Session(s), "session");
            t.setDaemon(true);
            t.start();
        }
    }

    void loadAccounts(String file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                if (f.length >= 2) {
                    passwords.put(f[0].toLowerCase(), f[1]);
                    if (f.length >= 3) {
                        phones.put(f[0].toLowerCase(), f[2]);
                    }
                }
            }
        } finally {
            r.close();
        }
    }

    /** Rosters to start with: "user contact" lines, each pair subscribed both ways. */
    void loadRosters(String file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && !f[0].startsWith("#")) {
                    item(f[0], f[1] + "@" + domain, true).sub = "both";
                    item(f[1], f[0] + "@" + domain, true).sub = "both";
                }
            }
        } finally {
            r.close();
        }
    }

    /**
     * What users keep on the server that no client of this project sends: "user avatar png-file"
     * (as if uploaded elsewhere) and "user location latitude longitude accuracy" lines.
     */
    void loadUserData(String file) throws IOException {
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && f[1].equals("avatar")) {
                services.avatars.put(f[0], java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(f[2])));
            } else if (f.length == 5 && f[1].equals("location")) {
                Xml geoloc = new Xml("geoloc", "xmlns", "http://jabber.org/protocol/geoloc");
                geoloc.add(new Xml("lat")).text = f[2];
                geoloc.add(new Xml("lon")).text = f[3];
                geoloc.add(new Xml("accuracy")).text = f[4];
                locations.put(f[0], geoloc);
            }
        }
    }

    synchronized String nextId(String prefix) {
        return prefix + (++idCounter);
    }

    // ---- addresses -------------------------------------------------------------------------

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    static String resource(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String node(String jid) {
        int at = jid == null ? -1 : jid.indexOf('@');
        return at < 0 ? null : bare(jid).substring(0, at);
    }

    static String host(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(at + 1);
    }

    /** The user name of a jid on this domain, or null. */
    String localUser(String jid) {
        String n = node(jid);
        return n != null && host(jid).equals(domain) ? n : null;
    }

    // ---- hashing ---------------------------------------------------------------------------

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    String randomLetters(int n) {
        String letters = "ghijklmnopqrstuvwxyz";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(letters.charAt(random.nextInt(letters.length())));
        }
        return b.toString();
    }

    /** The handshake answer as the client computes it for this prefix and postfix. */
    static String handshakeAnswer(String prefix, String postfix) {
        String first = hex(md5(latin1(postfix + HANDSHAKE_SALT + prefix)));
        String second = hex(md5(latin1(first)));
        return hex(latin1(prefix + second));
    }

    /** The RFC 2831 response value (or rspauth when authenticate is false). */
    static String digestResponse(String user, String realm, String password, String nonce, String cnonce,
            String nc, String qop, String digestUri, String authzid, boolean authenticate) throws IOException {
        byte[] h = md5((user + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
        java.io.ByteArrayOutputStream a1 = new java.io.ByteArrayOutputStream();
        a1.write(h);
        a1.write(latin1(":" + nonce + ":" + cnonce + (authzid != null ? ":" + authzid : "")));
        String ha1 = hex(md5(a1.toByteArray()));
        String ha2 = hex(md5(latin1((authenticate ? "AUTHENTICATE:" : ":") + digestUri)));
        return hex(md5(latin1(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2)));
    }

    static Map<String, String> parseDigest(String s) {
        Map<String, String> m = new HashMap<String, String>();
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = s.substring(i, eq).trim().toLowerCase();
            String val;
            int j = eq + 1;
            if (j < s.length() && s.charAt(j) == '"') {
                StringBuilder b = new StringBuilder();
                j++;
                while (j < s.length() && s.charAt(j) != '"') {
                    if (s.charAt(j) == '\\' && j + 1 < s.length()) {
                        j++;
                    }
                    b.append(s.charAt(j++));
                }
                val = b.toString();
                j = s.indexOf(',', j);
            } else {
                int comma = s.indexOf(',', j);
                val = (comma < 0 ? s.substring(j) : s.substring(j, comma)).trim();
                j = comma;
            }
            m.put(key, val);
            if (j < 0) {
                break;
            }
            i = j + 1;
        }
        return m;
    }

    // ---- stanza helpers --------------------------------------------------------------------

    static Xml result(Xml iq) {
        return new Xml("iq", "type", "result", "id", iq.attr("id"), "to", iq.attr("from"), "from", iq.attr("to"));
    }

    /** An error reply to any stanza: the stanza itself turned back, with an error child. */
    static Xml error(Xml stanza, String type, String code, String condition) {
        Xml e = stanza.copy();
        e.set("type", "error").set("to", stanza.attr("from")).set("from", stanza.attr("to"));
        Xml err = e.add(new Xml("error", "type", type, "code", code));
        err.add(new Xml(condition, "xmlns", STANZAS));
        return e;
    }

    static Xml unavailable(Xml stanza) {
        return error(stanza, "cancel", "503", "service-unavailable");
    }

    // ---- delivery --------------------------------------------------------------------------

    List<Session> sessionsOf(String user) {
        List<Session> l = online.get(user);
        return l == null ? new ArrayList<Session>() : new ArrayList<Session>(l);
    }

    Session sessionOf(String fullJid) {
        for (Session s : sessionsOf(localUser(fullJid))) {
            if (s.jid.equals(fullJid)) {
                return s;
            }
        }
        return null;
    }

    /** Sends a stanza to a user's full jid, or to each of the user's sessions for a bare jid. */
    boolean deliver(String to, Xml stanza) {
        String user = localUser(to);
        if (user == null) {
            return false;
        }
        Session one = resource(to) == null ? null : sessionOf(to);
        if (one != null) {
            one.send(stanza);
            return true;
        }
        List<Session> all = sessionsOf(user);
        for (Session s : all) {
            Xml copy = stanza.copy();
            copy.set("to", s.jid);
            s.send(copy);
        }
        return !all.isEmpty();
    }

    Map<String, Item> roster(String user) {
        Map<String, Item> r = rosters.get(user);
        if (r == null) {
            r = new LinkedHashMap<String, Item>();
            rosters.put(user, r);
        }
        return r;
    }

    Item item(String user, String contact, boolean create) {
        Map<String, Item> r = roster(user);
        Item it = r.get(contact);
        if (it == null && create) {
            it = new Item();
            it.jid = contact;
            r.put(contact, it);
        }
        return it;
    }

    /** Sends a roster push of one item (or its removal) to every session of the user. */
    void push(String user, Item it, boolean removed) {
        for (Session s : sessionsOf(user)) {
            Xml iq = new Xml("iq", "type", "set", "id", nextId("push"), "to", s.jid);
            Xml q = iq.add(new Xml("query", "xmlns", "jabber:iq:roster"));
            if (removed) {
                q.add(new Xml("item", "jid", it.jid, "subscription", "remove"));
            } else {
                q.add(it.toXml());
            }
            s.send(iq);
        }
    }

    /** The presences a user shows to others: a copy of each session's last available one (none: empty). */
    List<Xml> presencesOf(String user) {
        List<Xml> r = new ArrayList<Xml>();
        for (Session s : sessionsOf(user)) {
            if (s.presence != null) {
                r.add(s.presence.copy());
            }
        }
        return r;
    }

    boolean subscribedTo(String watcher, String user) {
        Item it = item(watcher, user + "@" + domain, false);
        return it != null && (it.sub.equals("to") || it.sub.equals("both"));
    }

    // ---- presence and subscriptions ----------------------------------------------------------

    void subscription(Session from, Xml p, String type) {
        String user = from.user;
        String contactJid = bare(p.attr("to"));
        String contact = localUser(contactJid);
        String userJid = user + "@" + domain;
        if (contact == null || !passwords.containsKey(contact)) {
            from.send(error(p, "cancel", "404", "item-not-found"));
            return;
        }
        Xml out = new Xml("presence", "type", type, "from", userJid, "to", contactJid);
        if (type.equals("subscribe")) {
            Map<String, Xml> asked = pendingIn.get(user);
            if (asked != null && asked.containsKey(contactJid)) {
                // the client authorises a request by asking back (it sends no "subscribed")
                subscription(from, p, "subscribed");
            }
            Item it = item(user, contactJid, true);
            if (it.sub.equals("to") || it.sub.equals("both")) {
                return;
            }
            it.ask = "subscribe";
            push(user, it, false);
            Map<String, Xml> pend = pendingIn.get(contact);
            if (pend == null) {
                pend = new LinkedHashMap<String, Xml>();
                pendingIn.put(contact, pend);
            }
            pend.put(userJid, out);
            deliver(contactJid, out);
        } else if (type.equals("subscribed")) {
            Map<String, Xml> pend = pendingIn.get(user);
            if (pend == null || pend.remove(contactJid) == null) {
                return; // nothing was asked
            }
            Item mine = item(user, contactJid, true);
            mine.sub = mine.sub.equals("to") || mine.sub.equals("both") ? "both" : "from";
            push(user, mine, false);
            Item theirs = item(contact, userJid, true);
            theirs.sub = theirs.sub.equals("from") || theirs.sub.equals("both") ? "both" : "to";
            theirs.ask = null;
            push(contact, theirs, false);
            deliver(contactJid, out);
            for (Xml pres : presencesOf(user)) {
                pres.set("to", contactJid);
                deliver(contactJid, pres);
            }
        } else if (type.equals("unsubscribe")) {
            Item mine = item(user, contactJid, false);
            if (mine != null) {
                mine.sub = mine.sub.equals("both") || mine.sub.equals("from") ? "from" : "none";
                mine.ask = null;
                push(user, mine, false);
            }
            Item theirs = item(contact, userJid, false);
            if (theirs != null) {
                theirs.sub = theirs.sub.equals("both") || theirs.sub.equals("to") ? "to" : "none";
                push(contact, theirs, false);
            }
            deliver(contactJid, out);
        } else if (type.equals("unsubscribed")) {
            Map<String, Xml> pend = pendingIn.get(user);
            if (pend != null) {
                pend.remove(contactJid);
            }
            Item mine = item(user, contactJid, false);
            if (mine != null) {
                mine.sub = mine.sub.equals("both") || mine.sub.equals("to") ? "to" : "none";
                push(user, mine, false);
            }
            Item theirs = item(contact, userJid, false);
            if (theirs != null) {
                theirs.sub = theirs.sub.equals("both") || theirs.sub.equals("from") ? "from" : "none";
                theirs.ask = null;
                push(contact, theirs, false);
            }
            deliver(contactJid, out);
            deliver(contactJid, new Xml("presence", "type", "unavailable", "from", userJid, "to", contactJid));
        }
    }

    /** Sends a session's own presence to its user's other sessions and to the subscribers. */
    void broadcast(Session from, Xml p) {
        for (Session s : sessionsOf(from.user)) {
            if (s != from) {
                Xml c = p.copy();
                c.set("to", s.jid);
                s.send(c);
            }
        }
        for (Item it : new ArrayList<Item>(roster(from.user).values())) {
            if (it.sub.equals("from") || it.sub.equals("both")) {
                Xml c = p.copy();
                c.set("to", it.jid);
                deliver(it.jid, c);
            }
        }
    }

    /** Answers a probe: the present presences of the user, when the asker may see them. */
    void probe(Session asker, String contactJid) {
        String contact = localUser(contactJid);
        if (contact == null || !subscribedTo(asker.user, contact)) {
            return;
        }
        List<Xml> ps = presencesOf(contact);
        if (ps.isEmpty()) {
            ps.add(new Xml("presence", "type", "unavailable", "from", contactJid));
        }
        for (Xml pres : ps) {
            pres.set("to", asker.jid);
            asker.send(pres);
        }
    }

    // ---- one connection ----------------------------------------------------------------------

    /** One client connection: its stream, login state and stanzas. */
    class Session implements Runnable {
        final Socket socket;
        Writer out;
        String user;
        String jid;
        String nonce;
        String rspauth;
        String handshakeExpected;
        boolean authed;
        boolean handshakeDone;
        boolean bound;
        boolean established;
        /** Closed (an HTTP-binding session without a socket ends with its next response). */
        volatile boolean ended;
        Xml presence;

        Session(Socket socket) {
            this.socket = socket;
        }

        void send(Xml x) {
            sendRaw(x.toString());
        }

        void sendRaw(String s) {
            try {
                synchronized (this) {
                    out.write(s);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            ended = true;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignore) {
            }
        }

        public void run() {
            try {
                // the first bytes tell the HTTP binding's requests from socket streams
                InputStream raw = new BufferedInputStream(socket.getInputStream());
                raw.mark(1);
                int first = raw.read();
                raw.reset();
                if (first == 'P') {
                    http.serve(socket, raw);
                    return;
                } else if (refuseSockets) {
                    return;
                }
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                Xml.StreamReader in = new Xml.StreamReader(new InputStreamReader(raw, StandardCharsets.UTF_8));
                Xml x;
                while ((x = in.next()) != null) {
                    if (x.name.equals("/stream:stream")) {
                        sendRaw("</stream:stream>");
                        break;
                    }
                    synchronized (StandInServer.this) {
                        handle(x);
                    }
                }
            } catch (IOException e) {
                // the client went away or sent what is not XML
            } catch (InterruptedException e) {
                // an HTTP request held
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                synchronized (StandInServer.this) {
                    gone();
                }
                close();
            }
        }

        void gone() {
            if (user == null || !bound) {
                return;
            }
            List<Session> l = online.get(user);
            if (l != null) {
                l.remove(this);
            }
            rooms.leaveAll(this);
            if (presence != null) {
                presence = null;
                broadcast(this, new Xml("presence", "type", "unavailable", "from", jid));
            }
        }

        void handle(Xml x) {
            if (x.name.equals("stream:stream")) {
                openStream();
            } else if (!authed) {
                sasl(x);
            } else if (x.name.equals("hskresponse")) {
                handshake(x);
            } else if (x.name.equals("iq") || x.name.equals("message") || x.name.equals("presence")) {
                stanza(x);
            } else {
                streamError("unsupported-stanza-type");
            }
        }

        void streamError(String condition) {
            sendRaw("<stream:error><" + condition
                    + " xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
            close();
        }

        void openStream() {
            if (socket != null) { // over HTTP binding the response body stands for the stream header
                sendRaw("<stream:stream xmlns=\"jabber:client\" "
                        + "xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + domain + "\" id=\""
                        + nextId("s") + "\" version=\"1.0\">");
            }
            Xml features = new Xml("stream:features");
            if (!authed) {
                Xml mech = features.add(new Xml("mechanisms", "xmlns", SASL));
                mech.add(new Xml("mechanism")).text = "DIGEST-MD5";
                send(features);
                return;
            }
            features.add(new Xml("bind", "xmlns", "urn:ietf:params:xml:ns:xmpp-bind"));
            features.add(new Xml("session", "xmlns", "urn:ietf:params:xml:ns:xmpp-session"));
            send(features);
            // the handshake challenge: hex(prefix-with-marker "," hex(postfix-with-marker))
            String prefix = randomLetters(12);
            String postfix = randomLetters(12);
            String marked = prefix.substring(0, 6) + "f28d6b" + prefix.substring(6);
            String post = postfix.substring(0, 6) + "cbad65" + postfix.substring(6);
            handshakeExpected = handshakeAnswer(prefix, postfix);
            send(new Xml("hskchallenge").text(hex(latin1(marked + "," + hex(latin1(post))))));
        }

        void handshake(Xml x) {
            if (handshakeExpected != null && handshakeExpected.equalsIgnoreCase(x.text == null ? "" : x.text.trim())) {
                handshakeDone = true;
                handshakeExpected = null;
                send(new Xml("hsksuccess"));
            } else {
                streamError("not-authorized");
            }
        }

        void saslFailure(String condition) {
            nonce = null;
            rspauth = null;
            user = null;
            send(new Xml("failure", "xmlns", SASL).with(new Xml(condition)));
        }

        void sasl(Xml x) {
            if (x.name.equals("auth")) {
                if (!"DIGEST-MD5".equals(x.attr("mechanism"))) {
                    saslFailure("invalid-mechanism");
                    return;
                }
                nonce = hex(latin1(randomLetters(16)));
                String ch = "realm=\"" + domain + "\",nonce=\"" + nonce
                        + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
                send(new Xml("challenge", "xmlns", SASL).text(
                        Base64.getEncoder().encodeToString(ch.getBytes(StandardCharsets.UTF_8))));
            } else if (x.name.equals("response") && rspauth != null) {
                rspauth = null;
                authed = true;
                send(new Xml("success", "xmlns", SASL));
            } else if (x.name.equals("response") && nonce != null) {
                Map<String, String> m;
                try {
                    m = parseDigest(new String(Base64.getDecoder().decode(x.text == null ? "" : x.text.trim()),
                            StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    saslFailure("incorrect-encoding");
                    return;
                }
                String u = m.get("username");
                String pw = u == null ? null : passwords.get(u.toLowerCase());
                String realm = m.containsKey("realm") ? m.get("realm") : "";
                String qop = m.containsKey("qop") ? m.get("qop") : "auth";
                String uri = m.get("digest-uri");
                try {
                    if (pw == null || !nonce.equals(m.get("nonce")) || m.get("cnonce") == null
                            || !("xmpp/" + domain).equalsIgnoreCase(uri)
                            || !digestResponse(u, realm, pw, nonce, m.get("cnonce"), m.get("nc"), qop, uri,
                                    m.get("authzid"), true).equalsIgnoreCase(m.get("response"))) {
                        saslFailure("not-authorized");
                        return;
                    }
                    user = u.toLowerCase();
                    rspauth = digestResponse(u, realm, pw, nonce, m.get("cnonce"), m.get("nc"), qop, uri,
                            m.get("authzid"), false);
                } catch (IOException e) {
                    saslFailure("temporary-auth-failure");
                    return;
                }
                nonce = null;
                send(new Xml("challenge", "xmlns", SASL).text(Base64.getEncoder().encodeToString(
                        ("rspauth=" + rspauth).getBytes(StandardCharsets.UTF_8))));
            } else if (x.name.equals("abort")) {
                saslFailure("aborted");
            } else {
                saslFailure("not-authorized");
            }
        }

        void stanza(Xml x) {
            if (x.name.equals("iq") && x.child("bind") != null && !bound) {
                String res = x.child("bind").childText("resource");
                if (res == null || res.length() == 0) {
                    res = nextId("r");
                }
                jid = user + "@" + domain + "/" + res;
                Session old = sessionOf(jid);
                if (old != null) {
                    old.streamError("conflict");
                    synchronized (StandInServer.this) {
                        old.gone();
                    }
                }
                bound = true;
                List<Session> l = online.get(user);
                if (l == null) {
                    l = new ArrayList<Session>();
                    online.put(user, l);
                }
                l.add(this);
                Xml r = result(x).set("to", jid);
                r.add(new Xml("bind", "xmlns", "urn:ietf:params:xml:ns:xmpp-bind")).add(new Xml("jid")).text = jid;
                send(r);
                return;
            }
            if (bound) {
                x.set("from", jid);
            }
            if (x.name.equals("iq") && x.child("session") != null && bound) {
                if (!handshakeDone) {
                    send(error(x, "auth", "401", "not-authorized"));
                    return;
                }
                established = true;
                send(result(x));
                return;
            }
            if (!established) {
                send(error(x, "auth", "401", "not-authorized"));
                return;
            }
            x.set("from", jid);
            String to = x.attr("to");
            String h = to == null ? domain : host(to);
            if (h.equals("conference." + domain)) {
                rooms.handle(this, x);
            } else if (!h.equals(domain) && h.endsWith("." + domain)) {
                services.handle(this, x, h.substring(0, h.length() - domain.length() - 1));
            } else if (x.name.equals("presence")) {
                presence(x);
            } else if (x.name.equals("message")) {
                message(x);
            } else {
                iq(x);
            }
        }

        void presence(Xml p) {
            String type = p.attr("type");
            String to = p.attr("to");
            if (type != null && (type.equals("subscribe") || type.equals("subscribed")
                    || type.equals("unsubscribe") || type.equals("unsubscribed"))) {
                subscription(this, p, type);
            } else if ("probe".equals(type)) {
                probe(this, to);
            } else if (to != null && !bare(to).equals(domain)) {
                if (localUser(to) != null) {
                    deliver(to, p); // directed presence
                }
            } else if ("unavailable".equals(type)) {
                presence = null;
                broadcast(this, p);
            } else if (type == null || type.equals("available")) {
                boolean first = presence == null;
                p.attrs.remove("to");
                presence = p.copy();
                broadcast(this, p);
                if (first) {
                    initialPresence();
                }
            }
        }

        /** After the first available presence: the contacts' presences, open requests, stored messages. */
        void initialPresence() {
            for (Item it : new ArrayList<Item>(roster(user).values())) {
                String c = localUser(it.jid);
                if (c != null && subscribedTo(user, c)) {
                    for (Xml pres : presencesOf(c)) {
                        pres.set("to", jid);
                        send(pres);
                    }
                }
            }
            Map<String, Xml> pend = pendingIn.get(user);
            if (pend != null) {
                for (Xml s : pend.values()) {
                    send(s.copy().set("to", jid));
                }
            }
            List<Xml> stored = offline.remove(user);
            if (stored != null) {
                for (Xml m : stored) {
                    send(m.set("to", jid));
                }
            }
        }

        void message(Xml m) {
            String to = m.attr("to");
            String target = localUser(to);
            if (target == null || !passwords.containsKey(target)) {
                if (!"error".equals(m.attr("type"))) {
                    send(error(m, "cancel", "404", "item-not-found"));
                }
                return;
            }
            if (m.attr("id") == null && (m.attr("type") == null || "normal".equals(m.attr("type")))) {
                m.set("id", nextId("msg")); // a normal message is kept for the inbox under an id of the server's
            }
            if (!deliver(to, m) && !"error".equals(m.attr("type"))) {
                List<Xml> l = offline.get(target);
                if (l == null) {
                    l = new ArrayList<Xml>();
                    offline.put(target, l);
                }
                l.add(m);
            }
        }

        void iq(Xml iq) {
            String type = iq.attr("type");
            String to = iq.attr("to");
            Xml first = iq.first();
            if (to != null && localUser(to) != null && first != null && first.name.equals("profile")
                    && Services.PROFILE.equals(first.ns()) && passwords.containsKey(localUser(to))) {
                services.profile(this, iq, first, localUser(to));
                return;
            }
            if (first != null && first.name.equals("geoloc") && (to == null || resource(to) == null)) {
                geoloc(iq, first, to == null ? user : localUser(to));
                return;
            }
            if (to != null && localUser(to) != null) {
                String target = localUser(to);
                if ("result".equals(type) || "error".equals(type)) {
                    deliver(to, iq);
                } else if (!passwords.containsKey(target)) {
                    send(error(iq, "cancel", "404", "item-not-found"));
                } else if (resource(to) == null || sessionOf(to) == null) {
                    send(error(iq, "cancel", "503", "service-unavailable"));
                } else {
                    deliver(to, iq);
                }
                return;
            }
            if ("result".equals(type) || "error".equals(type)) {
                return; // answers to the server's own pushes and requests
            }
            Xml q = iq.first();
            String ns = q == null ? "" : q.ns() == null ? "" : q.ns();
            if (ns.equals("jabber:iq:roster")) {
                rosterIq(iq, q);
            } else if (q != null && q.name.equals("ping")) {
                send(result(iq));
            } else if (ns.endsWith("/rosterhash") && "get".equals(type)) {
                Xml r = result(iq);
                Xml rq = r.add(new Xml("query", "xmlns", ns));
                StringBuilder all = new StringBuilder();
                for (Item it : roster(user).values()) {
                    all.append(it.toXml());
                }
                rq.add(new Xml("hash")).text = hex(md5(all.toString().getBytes(StandardCharsets.UTF_8)));
                rq.add(new Xml("set")).add(new Xml("count")).text = String.valueOf(roster(user).size());
                send(r);
            } else if (ns.equals("jabber:iq:version") && "get".equals(type)) {
                Xml r = result(iq);
                Xml rq = r.add(new Xml("query", "xmlns", ns));
                rq.add(new Xml("name")).text = "stand-in chat server";
                rq.add(new Xml("version")).text = "1.0";
                send(r);
            } else if (ns.equals("http://jabber.org/protocol/disco#items") && "get".equals(type)) {
                Xml r = result(iq);
                Xml rq = r.add(new Xml("query", "xmlns", ns));
                rq.add(new Xml("item", "jid", "conference." + domain, "name", "rooms"));
                for (String s : Services.NAMES) {
                    rq.add(new Xml("item", "jid", s + "." + domain));
                }
                send(r);
            } else if (ns.equals("http://jabber.org/protocol/disco#info") && "get".equals(type)) {
                Xml r = result(iq);
                Xml rq = r.add(new Xml("query", "xmlns", ns));
                rq.add(new Xml("identity", "category", "server", "type", "im"));
                rq.add(new Xml("feature", "var", "jabber:iq:roster"));
                rq.add(new Xml("feature", "var", "urn:xmpp:ping"));
                send(r);
            } else if (ns.equals("jabber:iq:register")) {
                services.register(this, iq, q);
            } else {
                send(unavailable(iq));
            }
        }

        /**
         * A user's location: a set (to no one or the own bare jid) keeps the sender's own; a get to a
         * user's bare jid is answered for that user, with an empty geoloc when none is known.
         */
        void geoloc(Xml iq, Xml q, String owner) {
            if ("set".equals(iq.attr("type")) && user.equals(owner)) {
                locations.put(user, q.copy());
                send(result(iq));
            } else if ("get".equals(iq.attr("type")) && owner != null && passwords.containsKey(owner)) {
                Xml known = locations.get(owner);
                send(result(iq).with(known != null ? known.copy() : new Xml("geoloc", "xmlns", q.ns())));
            } else if (!"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
                send(error(iq, "cancel", "404", "item-not-found"));
            }
        }

        void rosterIq(Xml iq, Xml q) {
            if ("get".equals(iq.attr("type"))) {
                Xml r = result(iq);
                Xml rq = r.add(new Xml("query", "xmlns", "jabber:iq:roster"));
                for (Item it : roster(user).values()) {
                    rq.add(it.toXml());
                }
                send(r);
                return;
            }
            List<Xml> items = q.all("item");
            if (items.isEmpty()) {
                send(error(iq, "modify", "400", "bad-request"));
                return;
            }
            for (Xml in : items) {
                String contact = bare(in.attr("jid"));
                if (contact == null || contact.equals(user + "@" + domain)) {
                    send(error(iq, "modify", "400", "bad-request"));
                    return;
                }
            }
            send(result(iq));
            for (Xml in : items) {
                String contact = bare(in.attr("jid"));
                if ("remove".equals(in.attr("subscription"))) {
                    Item it = roster(user).get(contact);
                    if (it == null) {
                        continue;
                    }
                    if (it.sub.equals("to") || it.sub.equals("both")) {
                        subscription(this, new Xml("presence", "to", contact, "from", jid), "unsubscribe");
                    }
                    if (it.sub.equals("from") || it.sub.equals("both")) {
                        subscription(this, new Xml("presence", "to", contact, "from", jid), "unsubscribed");
                    }
                    roster(user).remove(contact);
                    push(user, it, true);
                    continue;
                }
                Item it = item(user, contact, true);
                it.name = in.attr("name");
                it.groups.clear();
                for (Xml g : in.all("group")) {
                    if (g.text != null) {
                        it.groups.add(g.text);
                    }
                }
                push(user, it, false);
            }
        }
    }
}
