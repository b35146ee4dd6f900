package chatserver;

/** Test-side view of the stand-in server's services (profiles, avatars, phone books, invitations). */
public final class ServiceProbe {

    private ServiceProbe() {
    }

    /** A stored profile value of the user, or null. */
    public static String profileField(StandInServer server, String user, String var) {
        synchronized (server) {
            java.util.Map<String, String> p = server.services.profiles.get(user);
            return p == null ? null : p.get(var);
        }
    }

    /** Stores an avatar for the user, as an upload would. */
    public static void putAvatar(StandInServer server, String user, byte[] image) {
        synchronized (server) {
            server.services.avatars.put(user, image);
        }
    }

    /** The SMS invitations sent, "user -> number" each. */
    public static java.util.List<String> invitations(StandInServer server) {
        synchronized (server) {
            return new java.util.ArrayList<String>(server.services.invitations);
        }
    }

    /** The version check tells of its newest version (as when run from main), not the client's own. */
    public static void offerNewest(StandInServer server) {
        server.services.newest = Services.NEWEST;
    }

    /** The verified phone number of the user, or null. */
    public static String phone(StandInServer server, String user) {
        synchronized (server) {
            return server.phones.get(user);
        }
    }

    /** The code sent by SMS for the user's number under validation, or null. */
    public static String smsCode(StandInServer server, String user) {
        synchronized (server) {
            String[] v = server.services.validations.get(user);
            return v == null ? null : v[1];
        }
    }

    /** Puts a file in the user's store with its notice, as an upload from the sender would. */
    public static void deposit(StandInServer server, String user, String name, byte[] data, String from) {
        synchronized (server) {
            Services.StoredFile f = new Services.StoredFile();
            f.name = name;
            f.sender = from;
            f.data = data;
            server.services.deposit(f, user, from);
        }
    }
}
