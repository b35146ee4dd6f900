package chatserver;

import java.util.List;

/** Test-side view of the stand-in server's state (package chatserver reaches its fields). */
public final class ServerProbe {

    private ServerProbe() {
    }

    /** Whether the user has a bound session on the server. */
    public static boolean isOnline(StandInServer server, String user) {
        synchronized (server) {
            List<StandInServer.Session> sessions = server.online.get(user);
            return sessions != null && !sessions.isEmpty();
        }
    }

    /** Routes a stanza to the user's sessions the way the server delivers it. */
    public static void deliver(StandInServer server, String to, Xml stanza) {
        synchronized (server) {
            server.deliver(to, stanza);
        }
    }

    /** The groups of the contact's item in the user's roster (null: no such item). */
    public static List<String> rosterGroups(StandInServer server, String user, String contact) {
        synchronized (server) {
            StandInServer.Item it = server.roster(user).get(contact);
            return it == null ? null : new java.util.ArrayList<String>(it.groups);
        }
    }

    /** The stanzas the server keeps for an offline user (none: an empty list). */
    public static List<Xml> stored(StandInServer server, String user) {
        synchronized (server) {
            List<Xml> l = server.offline.get(user);
            return l == null ? new java.util.ArrayList<Xml>() : new java.util.ArrayList<Xml>(l);
        }
    }

    /** From now on the socket side refuses streams; the HTTP binding on the same port still answers. */
    public static void refuseSockets(StandInServer server) {
        server.refuseSockets = true;
    }

    /** The server side drops the user's connections (the sockets close, no stream end). */
    public static void drop(StandInServer server, String user) {
        synchronized (server) {
            for (StandInServer.Session s : server.sessionsOf(user)) {
                s.close();
            }
        }
    }
}
