package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in chat server (see StandInServer): its HTTP binding, on the same port as the
 * socket side (a connection that begins with "POST" is one HTTP request). Each binding
 * session is a StandInServer.Session without a socket, so the login, routing and services are the
 * socket side's own; what the session sends is kept and goes out in the body of the next response.
 * Requests: the session request (no sid; answered with the sid and the stream features), bodies
 * carrying stanzas, empty bodies (held up to HOLD seconds until there is something to send), the
 * stream restart after SASL (xmpp:restart) and terminate. One request a connection (Connection: close).
 */
class HttpBinding {
    static final String NS = "http://jabber.org/protocol/httpbind";
    /** The longest an empty request is held (the wait the session response announces), in seconds. */
    static final int HOLD = 1;

    private final StandInServer server;
    private final Map<String, StandInServer.Session> sessions = new HashMap<String, StandInServer.Session>();

    HttpBinding(StandInServer server) {
        this.server = server;
    }

    /** Reads one request from the connection and writes the response. */
    void serve(Socket socket, InputStream in) throws IOException, InterruptedException {
        int length = 0;
        for (String line = line(in); line.length() > 0; line = line(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        Xml body = new Xml.StreamReader(new StringReader(new String(data, StandardCharsets.UTF_8))).next();
        byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private String answer(Xml body) throws InterruptedException {
        String sid = body == null ? null : body.attr("sid");
        StandInServer.Session session;
        String head = "<body xmlns=\"" + NS + "\" xmlns:stream=\"http://etherx.jabber.org/streams\"";
        synchronized (server) {
            if (body == null || !"body".equals(body.name)) {
                return head + " type=\"terminate\" condition=\"bad-request\"/>";
            }
            if (sid == null) {
                sid = server.randomLetters(16);
                session = server.new Session(null);
                session.out = new StringWriter();
                sessions.put(sid, session);
                session.openStream();
                head += " sid=\"" + sid + "\" wait=\"" + HOLD + "\" hold=\"1\" requests=\"2\" ver=\"1.6\" from=\""
                        + server.domain + "\" xmlns:xmpp=\"urn:xmpp:xbosh\" xmpp:version=\"1.0\"";
            } else {
                session = sessions.get(sid);
                if (session == null) {
                    return head + " type=\"terminate\" condition=\"item-not-found\"/>";
                }
                if ("true".equals(body.attr("xmpp:restart"))) {
                    session.openStream();
                }
                for (Xml x : body.children) {
                    session.handle(x);
                }
                if ("terminate".equals(body.attr("type"))) {
                    session.close();
                }
            }
        }
        StringBuffer kept = ((StringWriter) session.out).getBuffer();
        long end = System.currentTimeMillis() + (body.children.isEmpty() ? HOLD * 1000 : 0);
        String payload;
        while (true) {
            synchronized (session) {
                if (kept.length() > 0 || session.ended || System.currentTimeMillis() >= end) {
                    payload = kept.toString();
                    kept.setLength(0);
                    break;
                }
            }
            Thread.sleep(20);
        }
        if (!session.ended) {
            return head + ">" + payload + "</body>";
        }
        synchronized (server) {
            if (sessions.remove(sid) != null) {
                session.gone();
            }
        }
        return head + " type=\"terminate\">" + payload + "</body>";
    }
}
