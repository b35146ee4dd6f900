package chatserver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side second user: a session on the stand-in server with no socket (already signed in and
 * bound as user@domain/peer); its stanzas go through the server's own handling, and what the
 * server sends it collects as text.
 */
public final class Peer {
    private final StandInServer server;
    private final StandInServer.Session session;
    private final StringWriter out = new StringWriter();

    public Peer(StandInServer server, String user) {
        this.server = server;
        synchronized (server) {
            session = server.new Session(null);
            session.out = out;
            session.user = user;
            session.jid = user + "@" + server.domain + "/peer";
            session.authed = true;
            session.handshakeDone = true;
            session.bound = true;
            session.established = true;
            List<StandInServer.Session> l = server.online.get(user);
            if (l == null) {
                l = new ArrayList<StandInServer.Session>();
                server.online.put(user, l);
            }
            l.add(session);
        }
    }

    /** Sends one stanza (XML text) as this user. */
    public void send(String xml) throws IOException {
        Xml x = new Xml.StreamReader(new StringReader(xml)).next();
        synchronized (server) {
            session.handle(x);
        }
    }

    /** All the server has sent this user so far. */
    public String received() {
        synchronized (session) {
            return out.toString();
        }
    }

    /** The session ends (unavailable to the subscribers). */
    public void leave() {
        synchronized (server) {
            session.gone();
        }
    }
}
