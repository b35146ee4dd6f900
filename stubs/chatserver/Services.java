package chatserver;

/**
 * Part of the stand-in chat server (see StandInServer): the product's own services at their
 * subdomains of the domain. Replies reuse the namespace of the request they answer.
 */
class Services {
    static final String[] NAMES = {"avatar", "saf", "uprofile", "friends", "validate", "proxy", "update", "invite"};

    final StandInServer server;

    Services(StandInServer server) {
        this.server = server;
    }

    void handle(StandInServer.Session s, Xml x, String service) {
        if (!"result".equals(x.attr("type")) && !"error".equals(x.attr("type"))) {
            s.send(StandInServer.unavailable(x));
        }
    }

    void register(StandInServer.Session s, Xml iq, Xml q) {
        s.send(StandInServer.unavailable(iq));
    }
}
