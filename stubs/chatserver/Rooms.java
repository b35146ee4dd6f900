/*
 * Routes stanzas sent to the conference domain: handle passes those without a room node to service
 * (room listing and search), presence to presence, and messages and iq to a room held in the rooms
 * map under its lower-cased name. A room's occupants, keyed by nick, receive every presence
 * broadcast, and its affiliations and ignore lists are keyed by bare JID. Leaving, banning and
 * kicking all go through leave, which drops an emptied room unless it is persistent and unlocked.
 */
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in chat server (see StandInServer): group-chat rooms at conference.{domain}:
 * search, create and configure (muc#owner), join with password, groupchat and private messages,
 * occupant presence with role, affiliation and status codes (201, 301, 307), kick, ban,
 * roles and affiliations (muc#admin), leave, invite, and ignore lists (muc#ignore).
 */
class Rooms {
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String USER = MUC + "#user";
    static final String ADMIN = MUC + "#admin";
    static final String OWNER = MUC + "#owner";
    static final String IGNORE = MUC + "#ignore";
    static final String DATA = "jabber:x:data";

    final StandInServer server;
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();

    static class Occupant {
        StandInServer.Session session;
        String nick;
        String role;
        Xml presence;
    }

    static class Room {
        String name;
        String title;
        String password;
        int maxUsers = 25;
        boolean listed = true;
        boolean persistent;
        boolean membersOnly;
        String whois = "moderators";
        boolean locked = true;
        final Map<String, String> affiliations = new HashMap<String, String>();
        final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
        final Map<String, Set<String>> ignores = new HashMap<String, Set<String>>();

        String affiliation(String bareJid) {
            String a = affiliations.get(bareJid);
            return a == null ? "none" : a;
        }

        Occupant byJid(String fullJid) {
            for (Occupant o : occupants.values()) {
                if (o.session.jid.equals(fullJid)) {
                    return o;
                }
            }
            return null;
        }
    }

    Rooms(StandInServer server) {
        this.server = server;
    }

    String roomJid(Room r) {
        return r.name + "@conference." + server.domain;
    }

    void handle(StandInServer.Session s, Xml x) {
        String to = x.attr("to");
        String name = StandInServer.node(to);
        if (name == null) {
            service(s, x);
            return;
        }
        Room room = rooms.get(name);
        if (x.name.equals("presence")) {
            presence(s, x, room, name, StandInServer.resource(to));
        } else if (room == null) {
            if (!"error".equals(x.attr("type")) && !"result".equals(x.attr("type"))) {
                s.send(StandInServer.error(x, "cancel", "404", "item-not-found"));
            }
        } else if (x.name.equals("message")) {
            message(s, x, room, StandInServer.resource(to));
        } else {
            iq(s, x, room);
        }
    }

    /** The conference service itself: room list and room search. */
    void service(StandInServer.Session s, Xml iq) {
        Xml q = iq.first();
        String ns = q == null ? null : q.ns();
        if (iq.name.equals("iq") && "http://jabber.org/protocol/disco#items".equals(ns)) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", ns));
            for (Room room : rooms.values()) {
                if (room.listed && !room.locked) {
                    rq.add(new Xml("item", "jid", roomJid(room), "name", room.title));
                }
            }
            s.send(r);
        } else if (iq.name.equals("iq") && "jabber:iq:search".equals(ns)) {
            search(s, iq, q);
        } else if (iq.name.equals("iq") && !"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
            s.send(StandInServer.unavailable(iq));
        }
    }

    void search(StandInServer.Session s, Xml iq, Xml q) {
        String text = "";
        boolean withPassword = true;
        Xml form = q.child("x");
        if (form != null) {
            for (Xml f : form.all("field")) {
                String v = f.childText("value");
                if ("name".equals(f.attr("var")) && v != null) {
                    text = v.toLowerCase();
                } else if ("include_password_protected".equals(f.attr("var"))) {
                    withPassword = !"false".equals(v) && !"0".equals(v);
                }
            }
        }
        int index = 0;
        int max = Integer.MAX_VALUE;
        Xml set = q.child("set");
        try {
            if (set != null && set.childText("index") != null) {
                index = Integer.parseInt(set.childText("index").trim());
            }
            if (set != null && set.childText("max") != null) {
                max = Integer.parseInt(set.childText("max").trim());
            }
        } catch (NumberFormatException e) {
            s.send(StandInServer.error(iq, "modify", "400", "bad-request"));
            return;
        }
        List<Room> found = new ArrayList<Room>();
        for (Room room : rooms.values()) {
            if (room.listed && !room.locked && (room.name.contains(text) || room.title.toLowerCase().contains(text))
                    && (withPassword || room.password == null)) {
                found.add(room);
            }
        }
        Xml r = StandInServer.result(iq);
        Xml rq = r.add(new Xml("query", "xmlns", "jabber:iq:search"));
        Xml x = rq.add(new Xml("x", "xmlns", DATA, "type", "result"));
        for (int i = index; i < found.size() && i < index + (long) max; i++) {
            Room room = found.get(i);
            Xml item = x.add(new Xml("item"));
            field(item, "name", room.name);
            field(item, "num_users", String.valueOf(room.occupants.size()));
            field(item, "num_max_users", String.valueOf(room.maxUsers));
            field(item, "is_password_protected", room.password != null ? "true" : "false"); // as the client reads it
        }
        Xml rsm = rq.add(new Xml("set", "xmlns", "http://jabber.org/protocol/rsm"));
        rsm.add(new Xml("count")).text = String.valueOf(found.size());
        s.send(r);
    }

    static void field(Xml parent, String var, String value) {
        parent.add(new Xml("field", "var", var)).add(new Xml("value")).text = value;
    }

    // ---- presence ----------------------------------------------------------------------------

    Xml occupantPresence(Room room, Occupant o, String to, boolean self) {
        Xml p = o.presence == null ? new Xml("presence") : o.presence.copy();
        p.children.removeIf(c -> c.name.equals("x"));
        p.set("from", roomJid(room) + "/" + o.nick).set("to", to);
        if (!self) {
            p.attrs.remove("id");
        }
        Xml x = p.add(new Xml("x", "xmlns", USER));
        Xml item = x.add(new Xml("item", "affiliation", room.affiliation(StandInServer.bare(o.session.jid)),
                "role", o.role));
        if (self || room.whois.equals("anyone") || isModerator(room, to)) {
            item.set("jid", o.session.jid);
        }
        return p; // no 110 code: the client reads the first status as 201, 301 or 307
    }

    boolean isModerator(Room room, String fullJid) {
        Occupant o = room.byJid(fullJid);
        return o != null && o.role.equals("moderator");
    }

    void broadcastPresence(Room room, Occupant o) {
        for (Occupant other : room.occupants.values()) {
            other.session.send(occupantPresence(room, o, other.session.jid, other == o));
        }
    }

    Xml joinError(Xml p, String type, String code, String condition) {
        Xml e = StandInServer.error(p, type, code, condition);
        for (Xml x : e.all("x")) {
            for (Xml c : x.all("password")) {
                c.text = null; // the given password is echoed empty, as <password/> (the client reads it)
            }
        }
        return e;
    }

    void presence(StandInServer.Session s, Xml p, Room room, String name, String nick) {
        Occupant me = room == null ? null : room.byJid(s.jid);
        if ("unavailable".equals(p.attr("type"))) {
            if (me != null) {
                leave(room, me, null, null);
            }
            return;
        }
        if (p.attr("type") != null) {
            return;
        }
        if (nick == null || nick.length() == 0) {
            s.send(joinError(p, "modify", "400", "jid-malformed"));
            return;
        }
        // A presence from someone already in the room is taken as a status change under their old
        // nick, even when it names another nick. This stub offers no nickname change, unlike
        // XEP-0045, which renames the occupant and marks the change with status 303.
        if (me != null) {
            me.presence = p.copy(); // a status change inside the room
            broadcastPresence(room, me);
            return;
        }
        String bare = StandInServer.bare(s.jid);
        Xml muc = p.child("x");
        String given = muc == null ? null : muc.childText("password");
        boolean created = false;
        // Unlike XEP-0045, a room created here never waits for a configuration form or an
        // instant-room request before others may join.
        if (room == null) {
            room = new Room();
            room.name = name.toLowerCase();
            room.title = room.name;
            room.affiliations.put(bare, "owner");
            room.locked = false; // open at once: the client configures only a room it created from its creation screen
            rooms.put(room.name, room);
            created = true;
        } else {
            String aff = room.affiliation(bare);
            Occupant same = room.occupants.get(nick);
            if (room.locked && !aff.equals("owner")) {
                s.send(joinError(p, "cancel", "404", "item-not-found"));
                return;
            } else if (aff.equals("outcast")) {
                s.send(joinError(p, "auth", "403", "forbidden"));
                return;
            } else if (room.membersOnly && aff.equals("none")) {
                s.send(joinError(p, "auth", "407", "registration-required"));
                return;
            } else if (room.password != null && !room.password.equals(given)) {
                s.send(joinError(p, "auth", "401", "not-authorized"));
                return;
            } else if (same != null) {
                s.send(joinError(p, "cancel", "409", "conflict"));
                return;
            } else if (room.occupants.size() >= room.maxUsers) {
                s.send(joinError(p, "wait", "503", "service-unavailable"));
                return;
            }
        }
        Occupant o = new Occupant();
        o.session = s;
        o.nick = nick;
        String aff = room.affiliation(bare);
        // Anyone who is not an owner or admin joins as participant. This stub has no moderated
        // rooms and so never hands out the visitor role that XEP-0045 defines for them.
        o.role = aff.equals("owner") || aff.equals("admin") ? "moderator" : "participant";
        o.presence = p.copy();
        for (Occupant other : room.occupants.values()) {
            s.send(occupantPresence(room, other, s.jid, false));
        }
        room.occupants.put(nick, o);
        for (Occupant other : room.occupants.values()) {
            Xml pres = occupantPresence(room, o, other.session.jid, other == o);
            if (other == o && created) {
                pres.child("x").add(new Xml("status", "code", "201"));
            }
            other.session.send(pres);
        }
    }

    /** Takes an occupant out, telling everyone; code 301 (banned) or 307 (kicked) when given. */
    void leave(Room room, Occupant o, String code, String actor) {
        String aff = room.affiliation(StandInServer.bare(o.session.jid));
        for (Occupant other : room.occupants.values()) {
            Xml p = new Xml("presence", "type", "unavailable", "from", roomJid(room) + "/" + o.nick,
                    "to", other.session.jid);
            Xml x = p.add(new Xml("x", "xmlns", USER));
            Xml item = x.add(new Xml("item", "affiliation", aff, "role", "none"));
            if (actor != null) {
                item.add(new Xml("actor", "jid", actor));
            }
            if (code != null) {
                x.add(new Xml("status", "code", code));
            }
            other.session.send(p);
        }
        room.occupants.remove(o.nick);
        if (room.occupants.isEmpty() && (!room.persistent || room.locked)) {
            rooms.remove(room.name);
        }
    }

    void leaveAll(StandInServer.Session s) {
        for (Room room : new ArrayList<Room>(rooms.values())) {
            Occupant o = room.byJid(s.jid);
            if (o != null) {
                leave(room, o, null, null);
            }
        }
    }

    // ---- messages ----------------------------------------------------------------------------

    void message(StandInServer.Session s, Xml m, Room room, String nick) {
        Occupant me = room.byJid(s.jid);
        Xml muc = m.child("x");
        if (muc != null && USER.equals(muc.ns()) && !muc.all("invite").isEmpty()) {
            invite(s, m, room, muc);
            return;
        }
        if ("error".equals(m.attr("type"))) {
            return;
        }
        if (me == null) {
            s.send(StandInServer.error(m, "modify", "406", "not-acceptable"));
            return;
        }
        if (nick != null) {
            Occupant target = room.occupants.get(nick);
            if (target == null) {
                s.send(StandInServer.error(m, "cancel", "404", "item-not-found"));
                return;
            }
            Xml c = m.copy();
            c.set("from", roomJid(room) + "/" + me.nick).set("to", target.session.jid);
            target.session.send(c);
            return;
        }
        if (!"groupchat".equals(m.attr("type"))) {
            s.send(StandInServer.error(m, "modify", "400", "bad-request"));
            return;
        }
        String senderBare = StandInServer.bare(s.jid);
        for (Occupant other : room.occupants.values()) {
            Set<String> ignored = room.ignores.get(StandInServer.bare(other.session.jid));
            if (other != me && ignored != null && ignored.contains(senderBare)) {
                continue;
            }
            Xml c = m.copy();
            c.set("from", roomJid(room) + "/" + me.nick).set("to", other.session.jid);
            other.session.send(c);
        }
    }

    void invite(StandInServer.Session s, Xml m, Room room, Xml muc) {
        if (room.byJid(s.jid) == null) {
            s.send(StandInServer.error(m, "modify", "406", "not-acceptable"));
            return;
        }
        for (Xml inv : muc.all("invite")) {
            String to = StandInServer.bare(inv.attr("to"));
            String user = server.localUser(to);
            if (user == null || !server.passwords.containsKey(user)) {
                continue;
            }
            if (room.membersOnly && room.affiliation(to).equals("none")) {
                room.affiliations.put(to, "member");
            }
            Xml out = new Xml("message", "from", roomJid(room), "to", to);
            Xml x = out.add(new Xml("x", "xmlns", USER));
            Xml i = x.add(new Xml("invite", "from", StandInServer.bare(s.jid)));
            if (inv.childText("reason") != null) {
                i.add(new Xml("reason")).text = inv.childText("reason");
            }
            if (room.password != null) {
                x.add(new Xml("password")).text = room.password;
            }
            server.deliver(to, out);
        }
    }

    // ---- iq ----------------------------------------------------------------------------------

    void iq(StandInServer.Session s, Xml iq, Room room) {
        String type = iq.attr("type");
        if ("result".equals(type) || "error".equals(type)) {
            return;
        }
        Xml q = iq.first();
        String ns = q == null ? "" : q.ns() == null ? "" : q.ns();
        String bare = StandInServer.bare(s.jid);
        String aff = room.affiliation(bare);
        Occupant me = room.byJid(s.jid);
        if (ns.equals(OWNER)) {
            if (!aff.equals("owner")) {
                s.send(StandInServer.error(iq, "auth", "403", "forbidden"));
            } else if ("get".equals(type)) {
                s.send(configForm(iq, room));
            } else {
                Xml x = q.child("x");
                if (q.child("destroy") != null || (x != null && "cancel".equals(x.attr("type")))) {
                    s.send(StandInServer.result(iq));
                    if (q.child("destroy") != null || room.locked) {
                        destroy(room);
                    }
                } else {
                    configure(room, x);
                    s.send(StandInServer.result(iq));
                }
            }
        } else if (ns.equals(ADMIN)) {
            admin(s, iq, q, room, me);
        } else if (ns.equals(IGNORE)) {
            ignore(s, iq, q, room);
        } else if (ns.equals("http://jabber.org/protocol/disco#items") && "get".equals(type)) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", ns));
            for (Occupant o : room.occupants.values()) {
                rq.add(new Xml("item", "jid", roomJid(room) + "/" + o.nick, "name", o.nick));
            }
            s.send(r);
        } else if (ns.equals("http://jabber.org/protocol/disco#info") && "get".equals(type)) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", ns));
            rq.add(new Xml("identity", "category", "conference", "type", "text", "name", room.title));
            rq.add(new Xml("feature", "var", MUC));
            rq.add(new Xml("feature", "var", room.password != null ? "muc_passwordprotected" : "muc_unsecured"));
            s.send(r);
        } else {
            s.send(StandInServer.unavailable(iq));
        }
    }

    Xml configForm(Xml iq, Room room) {
        Xml r = StandInServer.result(iq);
        Xml x = r.add(new Xml("query", "xmlns", OWNER)).add(new Xml("x", "xmlns", DATA, "type", "form"));
        x.add(new Xml("field", "var", "FORM_TYPE", "type", "hidden")).add(new Xml("value")).text = MUC + "#roomconfig";
        field(x, "muc#roomconfig_roomname", room.title);
        field(x, "muc#roomconfig_maxusers", String.valueOf(room.maxUsers));
        field(x, "muc#roomconfig_publicroom", room.listed ? "1" : "0");
        field(x, "muc#roomconfig_persistentroom", room.persistent ? "1" : "0");
        field(x, "muc#roomconfig_membersonly", room.membersOnly ? "1" : "0");
        field(x, "muc#roomconfig_whois", room.whois);
        field(x, "muc#roomconfig_passwordprotectedroom", room.password != null ? "1" : "0");
        field(x, "muc#roomconfig_roomsecret", room.password == null ? "" : room.password);
        return r;
    }

    /** Applies a submitted muc#roomconfig form (an empty or missing one keeps the defaults). */
    void configure(Room room, Xml form) {
        Map<String, String> v = new HashMap<String, String>();
        if (form != null) {
            for (Xml f : form.all("field")) {
                v.put(f.attr("var"), f.childText("value"));
            }
        }
        String p = "muc#roomconfig_";
        if (v.get(p + "roomname") != null) {
            room.title = v.get(p + "roomname");
        }
        try {
            if (v.get(p + "maxusers") != null) {
                room.maxUsers = Integer.parseInt(v.get(p + "maxusers").trim());
            }
        } catch (NumberFormatException ignore) {
        }
        if (v.containsKey(p + "publicroom")) {
            room.listed = isTrue(v.get(p + "publicroom"));
        }
        if (v.containsKey(p + "persistentroom")) {
            room.persistent = isTrue(v.get(p + "persistentroom"));
        }
        if (v.containsKey(p + "membersonly")) {
            room.membersOnly = isTrue(v.get(p + "membersonly"));
        }
        if (v.get(p + "whois") != null) {
            room.whois = v.get(p + "whois");
        }
        if (v.containsKey(p + "passwordprotectedroom")) {
            String secret = v.get(p + "roomsecret");
            room.password = isTrue(v.get(p + "passwordprotectedroom")) && secret != null && secret.length() > 0
                    ? secret : null;
        }
        room.locked = false;
    }

    static boolean isTrue(String s) {
        return "1".equals(s) || "true".equals(s);
    }

    void destroy(Room room) {
        for (Occupant o : new ArrayList<Occupant>(room.occupants.values())) {
            Xml p = new Xml("presence", "type", "unavailable", "from", roomJid(room) + "/" + o.nick,
                    "to", o.session.jid);
            Xml x = p.add(new Xml("x", "xmlns", USER));
            x.add(new Xml("item", "affiliation", "none", "role", "none"));
            x.add(new Xml("destroy"));
            o.session.send(p);
        }
        rooms.remove(room.name);
    }

    void admin(StandInServer.Session s, Xml iq, Xml q, Room room, Occupant me) {
        String myAff = room.affiliation(StandInServer.bare(s.jid));
        boolean admin = myAff.equals("owner") || myAff.equals("admin");
        if (me == null || !(me.role.equals("moderator") || admin)) {
            s.send(StandInServer.error(iq, "auth", "403", "forbidden"));
            return;
        }
        List<Xml> items = q.all("item");
        if ("get".equals(iq.attr("type"))) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", ADMIN));
            for (Xml want : items) {
                if (want.attr("role") != null) {
                    for (Occupant o : room.occupants.values()) {
                        if (o.role.equals(want.attr("role"))) {
                            rq.add(new Xml("item", "nick", o.nick, "role", o.role, "jid",
                                    StandInServer.bare(o.session.jid),
                                    "affiliation", room.affiliation(StandInServer.bare(o.session.jid))));
                        }
                    }
                } else if (want.attr("affiliation") != null) {
                    for (Map.Entry<String, String> e : room.affiliations.entrySet()) {
                        if (e.getValue().equals(want.attr("affiliation"))) {
                            rq.add(new Xml("item", "affiliation", e.getValue(), "jid", e.getKey()));
                        }
                    }
                }
            }
            s.send(r);
            return;
        }
        // check every item first, then apply them all
        for (Xml it : items) {
            Occupant target = it.attr("nick") == null ? null : room.occupants.get(it.attr("nick"));
            String jid = it.attr("jid") != null ? StandInServer.bare(it.attr("jid"))
                    : target == null ? null : StandInServer.bare(target.session.jid);
            if (jid == null) {
                s.send(StandInServer.error(iq, "cancel", "404", "item-not-found"));
                return;
            }
            String theirs = room.affiliation(jid);
            boolean protectedTarget = theirs.equals("owner") || (theirs.equals("admin") && !myAff.equals("owner"));
            boolean affChange = it.attr("affiliation") != null;
            if ((affChange && !admin) || protectedTarget) {
                s.send(StandInServer.error(iq, "cancel", "405", "not-allowed"));
                return;
            }
        }
        s.send(StandInServer.result(iq));
        String actor = StandInServer.bare(s.jid);
        for (Xml it : items) {
            Occupant target = it.attr("nick") == null ? null : room.occupants.get(it.attr("nick"));
            String jid = it.attr("jid") != null ? StandInServer.bare(it.attr("jid"))
                    : StandInServer.bare(target.session.jid);
            if (it.attr("affiliation") != null) {
                String aff = it.attr("affiliation");
                if (aff.equals("none")) {
                    room.affiliations.remove(jid);
                } else {
                    room.affiliations.put(jid, aff);
                }
                for (Occupant o : new ArrayList<Occupant>(room.occupants.values())) {
                    if (StandInServer.bare(o.session.jid).equals(jid)) {
                        if (aff.equals("outcast")) {
                            leave(room, o, "301", actor);
                        } else {
                            if (aff.equals("owner") || aff.equals("admin")) {
                                o.role = "moderator";
                            }
                            broadcastPresence(room, o);
                        }
                    }
                }
            }
            if (it.attr("role") != null && target != null) {
                if (it.attr("role").equals("none")) {
                    leave(room, target, "307", actor);
                } else {
                    target.role = it.attr("role");
                    broadcastPresence(room, target);
                }
            }
        }
    }

    void ignore(StandInServer.Session s, Xml iq, Xml q, Room room) {
        String bare = StandInServer.bare(s.jid);
        Set<String> mine = room.ignores.get(bare);
        if (mine == null) {
            mine = new HashSet<String>();
            room.ignores.put(bare, mine);
        }
        if ("get".equals(iq.attr("type"))) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", IGNORE));
            for (String j : mine) {
                rq.add(new Xml("item", "ignore", j));
            }
            s.send(r);
            return;
        }
        for (Xml it : q.all("item")) {
            String who = it.attr("ignore");
            if (who == null) {
                continue;
            }
            if (who.indexOf('@') < 0) {
                Occupant o = room.occupants.get(who);
                who = o != null ? o.session.jid : who + "@" + server.domain;
            }
            who = StandInServer.bare(who);
            if ("1".equals(it.attr("value"))) {
                mine.remove(who);
            } else {
                mine.add(who);
            }
        }
        s.send(StandInServer.result(iq));
    }
}
