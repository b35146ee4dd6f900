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
}
