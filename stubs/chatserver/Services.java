/*
 * Dispatches each stanza sent to a service subdomain by that service's name and the first child's
 * element name, and gives the request either a result, an error or service-unavailable. An upload
 * is a chain of calls. An si offer records an Upload under its sid. IBB data chunks are appended
 * to it. On close the bytes become the user's avatar, or a StoredFile that deposit copies into
 * each recipient's store, with a message notice delivered at once or queued in the server's
 * offline list. Avatar downloads need the sid from a prior avatar get, and phone validation keeps
 * a number and code pair until a query brings the code.
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in chat server (see StandInServer): the product's own services at their
 * subdomains of the domain, each keeping its data in memory: profiles (uprofile., and profile gets
 * addressed to a user), avatars (avatar.: discovery, upload and request with the in-band transfer),
 * store-and-forward files (saf.: offers with in-band upload, notices, list, fetch, delete, forward),
 * phone book upload and matches (friends.), SMS invitations (invite.), phone-number validation
 * (validate.), the push-notification switch (proxy.) and the version check (update.). Replies reuse
 * the namespace of the request they answer. Anything else gets service-unavailable.
 */
class Services {
    static final String[] NAMES = {"avatar", "saf", "uprofile", "friends", "validate", "proxy", "update", "invite"};
    static final String SI = "http://jabber.org/protocol/si";
    static final String FT = SI + "/profile/file-transfer";
    static final String IBB = "http://jabber.org/protocol/ibb";
    static final String DATA = "jabber:x:data";
    static final String PROFILE = "http://jabber.org/protocol/profile";
    /** The newest client version the version check offers when run from main. */
    static final String[] NEWEST = {"1", "9", "0"};
    /** The newest version the version check tells; null: none newer than the asking client's own. */
    String[] newest;

    final StandInServer server;
    final Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>();
    final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    final Map<String, List<StoredFile>> fileStores = new HashMap<String, List<StoredFile>>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    /** Per user: phone-book entry key (the client's l) -> number. */
    final Map<String, Map<String, String>> phoneBooks = new HashMap<String, Map<String, String>>();
    final Map<String, String[]> validations = new HashMap<String, String[]>();
    final Map<String, Boolean> notifications = new HashMap<String, Boolean>();
    final List<String> invitations = new ArrayList<String>();
    /** Download sessions the avatar service offered: sid -> the avatar's owner. */
    final Map<String, String> avatarOffers = new HashMap<String, String>();

    static class StoredFile {
        String name;
        String sender;
        String desc;
        Xml x;
        byte[] data;
    }

    static class Upload {
        String service;
        String sender;
        String name;
        String desc;
        Xml x;
        List<String> to = new ArrayList<String>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    Services(StandInServer server) {
        this.server = server;
    }

    static String nsOf(Xml x) {
        return x == null || x.ns() == null ? "" : x.ns();
    }

    void handle(StandInServer.Session s, Xml x, String service) {
        String type = x.attr("type");
        if ("result".equals(type) || "error".equals(type)) {
            return; // acknowledgements of what the services sent
        }
        if (!x.name.equals("iq")) {
            if (x.name.equals("message")) {
                s.send(StandInServer.unavailable(x));
            }
            return;
        }
        Xml q = x.first();
        String name = q == null ? "" : q.name;
        if (service.equals("uprofile") && name.equals("profile")) {
            profile(s, x, q, s.user);
        } else if ((service.equals("avatar") || service.equals("saf")) && !name.equals("")) {
            files(s, x, q, service);
        } else if (service.equals("friends") && (name.equals("pb") || name.equals("phonebookroster"))) {
            phoneBook(s, x, q);
        } else if (service.equals("validate") && (name.equals("validate") || name.equals("query"))) {
            validate(s, x, q);
        } else if (service.equals("proxy") && name.equals("notifications") && "set".equals(type)) {
            notifications.put(s.user, "true".equals(q.attr("enable")));
            s.send(StandInServer.result(x));
        } else if (service.equals("proxy") && name.equals("roster")) {
            Xml r = StandInServer.result(x);
            Xml rq = r.add(new Xml("roster", "xmlns", nsOf(q)));
            for (StandInServer.Item it : server.roster(s.user).values()) {
                String u = server.localUser(it.jid);
                rq.add(new Xml("item", "jid", it.jid, "notifiable",
                        String.valueOf(u != null && Boolean.TRUE.equals(notifications.get(u)))));
            }
            s.send(r);
        } else if (service.equals("update") && name.equals("vm")) {
            versionCheck(s, x, q);
        } else if (service.equals("invite") && name.equals("query")) {
            invite(s, x, q);
        } else {
            s.send(StandInServer.unavailable(x));
        }
    }

    // ---- profiles ------------------------------------------------------------------------------

    /** A profile get (of the owner) or set (own profile, a submitted form). */
    void profile(StandInServer.Session s, Xml iq, Xml q, String owner) {
        if ("set".equals(iq.attr("type"))) {
            if (!owner.equals(s.user)) {
                s.send(StandInServer.error(iq, "auth", "403", "forbidden"));
                return;
            }
            Map<String, String> p = profiles.get(owner);
            if (p == null) {
                p = new LinkedHashMap<String, String>();
                profiles.put(owner, p);
            }
            Xml form = q.child("x");
            for (Xml f : form == null ? new ArrayList<Xml>() : form.all("field")) {
                if (f.attr("var") != null && !f.attr("var").equals("FORM_TYPE")) {
                    p.put(f.attr("var"), f.childText("value") == null ? "" : f.childText("value"));
                }
            }
            s.send(StandInServer.result(iq));
            return;
        }
        Map<String, String> p = profiles.get(owner);
        if (p == null) {
            Xml e = StandInServer.error(iq, "cancel", "404", "item-not-found");
            e.set("from", owner + "@" + server.domain);
            s.send(e);
            return;
        }
        Xml r = StandInServer.result(iq).set("from", owner + "@" + server.domain);
        Xml x = r.add(new Xml("profile", "xmlns", PROFILE)).add(new Xml("x", "xmlns", DATA, "type", "result"));
        x.add(new Xml("field", "var", "FORM_TYPE", "type", "hidden")).add(new Xml("value")).text = PROFILE;
        for (Map.Entry<String, String> e : p.entrySet()) {
            Rooms.field(x, e.getKey(), e.getValue());
        }
        s.send(r);
    }

    // ---- avatars and files ---------------------------------------------------------------------

    void files(StandInServer.Session s, Xml iq, Xml q, String service) {
        String ns = nsOf(q);
        String from = service + "." + server.domain;
        if (q.name.equals("si")) {
            offer(s, iq, q, service);
        } else if (q.name.equals("open") || q.name.equals("data") || q.name.equals("close")) {
            ibb(s, iq, q, service);
        } else if (service.equals("avatar") && q.name.equals("query") && ns.endsWith("disco#info")) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", ns));
            rq.add(new Xml("identity", "category", "store", "type", "avatar"));
            rq.add(new Xml("feature", "var", SI));
            rq.add(new Xml("feature", "var", IBB));
            s.send(r);
        } else if (service.equals("avatar") && q.name.equals("avatar")) {
            if ("set".equals(iq.attr("type"))) {
                s.send(StandInServer.result(iq)); // an upload by offer follows
                return;
            }
            String owner = q.attr("jid") == null ? s.user : server.localUser(q.attr("jid"));
            byte[] img = owner == null ? null : avatars.get(owner);
            if (img == null) {
                s.send(StandInServer.error(iq, "cancel", "404", "item-not-found"));
                return;
            }
            String md5 = StandInServer.hex(StandInServer.md5(img));
            Xml r = StandInServer.result(iq);
            if (!md5.equals(q.attr("md5"))) {
                String sid = server.nextId("av");
                avatarOffers.put(sid, owner);
                r.add(new Xml("avatar", "xmlns", ns, "sid", sid, "jid", owner + "@" + server.domain, "md5", md5));
            }
            s.send(r);
        } else if (service.equals("saf") && q.name.equals("list")) {
            Xml r = StandInServer.result(iq);
            Xml list = r.add(new Xml("list", "xmlns", ns));
            for (StoredFile f : store(s.user)) {
                if (q.attr("type") == null || q.attr("type").equals("all") || isTagged(f, q.attr("type"))) {
                    list.add(fileXml(f, null));
                }
            }
            s.send(r);
        } else if (service.equals("saf") && (q.name.equals("get") || q.name.equals("getfile")
                || q.name.equals("delete") || q.name.equals("forward"))) {
            StoredFile f = find(s.user, q.attr("name"));
            if (f == null) {
                s.send(StandInServer.error(iq, "cancel", "404", "item-not-found"));
            } else if (q.name.equals("delete")) {
                store(s.user).remove(f);
                s.send(StandInServer.result(iq));
            } else if (q.name.equals("forward")) {
                s.send(StandInServer.result(iq));
                for (Xml to : q.all("to")) {
                    deposit(f, server.localUser(to.text), s.jid);
                }
            } else if (q.name.equals("get")) {
                Xml r = StandInServer.result(iq);
                r.add(new Xml("get", "xmlns", ns, "name", f.name, "url",
                        "xmpp:" + from + "?getfile;name=" + f.name));
                s.send(r);
            } else {
                s.send(StandInServer.result(iq));
                sendInBand(s, from, server.nextId("sf"), f.name, f.data);
            }
        } else {
            s.send(StandInServer.unavailable(iq));
        }
    }

    static boolean isTagged(StoredFile f, String tag) {
        if (f.x == null) {
            return false;
        }
        for (Xml field : f.x.all("field")) {
            if ("tags".equals(field.attr("var")) && tag.equalsIgnoreCase(field.childText("value"))) {
                return true;
            }
        }
        return false;
    }

    List<StoredFile> store(String user) {
        List<StoredFile> l = fileStores.get(user);
        if (l == null) {
            l = new ArrayList<StoredFile>();
            fileStores.put(user, l);
        }
        return l;
    }

    StoredFile find(String user, String name) {
        for (StoredFile f : store(user)) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    Xml fileXml(StoredFile f, String ns) {
        Xml file = new Xml("file", "xmlns", ns, "name", f.name, "size", String.valueOf(f.data.length));
        if (f.desc != null) {
            file.add(new Xml("desc")).text = f.desc;
        }
        file.add(new Xml("sender")).text = f.sender;
        if (f.x != null) {
            file.add(f.x.copy());
        }
        return file;
    }

    /** A file offer: an upload (with a size) to either service, or an avatar download request. */
    void offer(StandInServer.Session s, Xml iq, Xml si, String service) {
        Xml file = si.child("file");
        String sid = si.attr("id");
        if (file == null || sid == null) {
            s.send(StandInServer.error(iq, "modify", "400", "bad-request"));
            return;
        }
        if (service.equals("avatar") && file.attr("size") == null) {
            String owner = avatarOffers.remove(sid);
            if (owner == null || avatars.get(owner) == null) {
                s.send(StandInServer.error(iq, "cancel", "404", "item-not-found"));
                return;
            }
            s.send(StandInServer.result(iq));
            sendInBand(s, "avatar." + server.domain, sid, owner + "@" + server.domain, avatars.get(owner));
            return;
        }
        Upload u = new Upload();
        u.service = service;
        u.sender = s.jid;
        u.name = file.attr("name");
        u.desc = file.childText("desc");
        u.x = file.child("x");
        Xml addresses = si.child("addresses");
        if (addresses != null) {
            for (Xml a : addresses.all("address")) {
                String user = server.localUser(a.attr("jid"));
                if (user == null || !server.passwords.containsKey(user)) {
                    s.send(StandInServer.error(iq, "cancel", "404", "item-not-found"));
                    return;
                }
                u.to.add(user);
            }
        }
        if (service.equals("saf") && u.to.isEmpty()) {
            s.send(StandInServer.error(iq, "modify", "400", "bad-request"));
            return;
        }
        uploads.put(sid, u);
        Xml r = StandInServer.result(iq);
        Xml form = r.add(new Xml("si", "xmlns", SI)).add(new Xml("feature", "xmlns", "http://jabber.org/protocol/feature-neg"))
                .add(new Xml("x", "xmlns", DATA, "type", "submit"));
        Rooms.field(form, "stream-method", IBB);
        s.send(r);
    }

    void ibb(StandInServer.Session s, Xml iq, Xml q, String service) {
        Upload u = uploads.get(q.attr("sid"));
        if (u == null || !u.sender.equals(s.jid) || !u.service.equals(service)) {
            s.send(StandInServer.error(iq, "cancel", "404", "item-not-found"));
            return;
        }
        if (q.name.equals("data")) {
            try {
                byte[] chunk = Base64.getMimeDecoder().decode(q.text == null ? "" : q.text);
                u.data.write(chunk, 0, chunk.length);
            } catch (IllegalArgumentException e) {
                uploads.remove(q.attr("sid"));
                s.send(StandInServer.error(iq, "modify", "400", "bad-request"));
                return;
            }
        }
        s.send(StandInServer.result(iq));
        if (!q.name.equals("close")) {
            return;
        }
        uploads.remove(q.attr("sid"));
        if (service.equals("avatar")) {
            avatars.put(s.user, u.data.toByteArray());
            return;
        }
        StoredFile f = new StoredFile();
        f.name = u.name;
        f.sender = StandInServer.bare(s.jid);
        f.desc = u.desc;
        f.data = u.data.toByteArray();
        f.x = u.x == null ? null : u.x.copy();
        if (f.x != null && isTagged(f, "voicemessage")) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.x.children.removeIf(c -> "timestamp".equals(c.attr("var")));
            Rooms.field(f.x, "timestamp", iso.format(new Date()));
        }
        for (String to : u.to) {
            deposit(f, to, s.jid);
        }
    }

    /** Puts a copy of a file in a user's store and tells the user with a message notice. */
    void deposit(StoredFile f, String user, String fromJid) {
        if (user == null || !server.passwords.containsKey(user)) {
            return;
        }
        StoredFile copy = new StoredFile();
        copy.name = f.name;
        copy.sender = f.sender;
        copy.desc = f.desc;
        copy.data = f.data;
        copy.x = f.x;
        StoredFile old = find(user, f.name);
        if (old != null) {
            store(user).remove(old);
        }
        store(user).add(copy);
        Xml m = new Xml("message", "from", fromJid, "to", user + "@" + server.domain);
        m.add(fileXml(copy, FT));
        if (!server.deliver(user + "@" + server.domain, m)) {
            List<Xml> l = server.offline.get(user);
            if (l == null) {
                l = new ArrayList<Xml>();
                server.offline.put(user, l);
            }
            l.add(m);
        }
    }

    /** Sends data to the client in band: a file offer, then open, data blocks and close. */
    void sendInBand(StandInServer.Session s, String from, String sid, String name, byte[] data) {
        Xml offer = new Xml("iq", "type", "set", "id", server.nextId("NSrvSI_"), "from", from, "to", s.jid);
        Xml si = offer.add(new Xml("si", "xmlns", SI, "id", sid, "profile", FT));
        si.add(new Xml("file", "xmlns", FT, "name", name, "size", String.valueOf(data.length)));
        s.send(offer);
        int block = 4096;
        s.send(new Xml("iq", "type", "set", "id", server.nextId("NSrvOpen_"), "from", from, "to", s.jid)
                .with(new Xml("open", "xmlns", IBB, "sid", sid, "block-size", String.valueOf(block))));
        for (int i = 0, seq = 0; i < data.length; i += block, seq++) {
            byte[] part = java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + block));
            s.send(new Xml("iq", "type", "set", "id", server.nextId("NSrvData_"), "from", from, "to", s.jid)
                    .with(new Xml("data", "xmlns", IBB, "sid", sid, "seq", String.valueOf(seq & 0xffff))
                            .text(Base64.getEncoder().encodeToString(part))));
        }
        s.send(new Xml("iq", "type", "set", "id", server.nextId("NSrvClose_"), "from", from, "to", s.jid)
                .with(new Xml("close", "xmlns", IBB, "sid", sid)));
    }

    // ---- phone book ----------------------------------------------------------------------------

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    void phoneBook(StandInServer.Session s, Xml iq, Xml q) {
        Map<String, String> book = phoneBooks.get(s.user);
        if (book == null) {
            book = new LinkedHashMap<String, String>();
            phoneBooks.put(s.user, book);
        }
        if (q.name.equals("phonebookroster")) {
            Xml r = StandInServer.result(iq);
            Xml pr = r.add(new Xml("phonebookroster", "xmlns", nsOf(q)));
            for (Map.Entry<String, String> e : book.entrySet()) {
                for (Map.Entry<String, String> p : server.phones.entrySet()) {
                    if (!p.getKey().equals(s.user) && digits(p.getValue()).length() > 0
                            && digits(p.getValue()).equals(digits(e.getValue()))) {
                        pr.add(new Xml("contact", "guid", e.getKey())).add(new Xml("entry"))
                                .add(new Xml("jid")).text = p.getKey() + "@" + server.domain;
                    }
                }
            }
            s.send(r);
            return;
        }
        if (!nsOf(q).endsWith("#merge")) {
            book.clear(); // a full upload replaces the book
        }
        Xml r = StandInServer.result(iq);
        Xml pb = r.add(new Xml("pb", "xmlns", nsOf(q)));
        for (Xml e : q.all("e")) {
            if (e.attr("l") != null) {
                String number = e.childText("n");
                book.put(e.attr("l"), number == null ? "" : number);
                pb.add(new Xml("e", "l", e.attr("l"), "g", e.attr("l")));
            } else if (e.attr("g") != null) {
                book.remove(e.attr("g"));
            }
        }
        s.send(r);
    }

    // ---- validation, invitations, version ------------------------------------------------------

    void validate(StandInServer.Session s, Xml iq, Xml q) {
        Xml r = StandInServer.result(iq);
        if (q.name.equals("query")) {
            // the verification code the user got by SMS for the number under validation
            String[] v = validations.get(s.user);
            String code = q.childText("code");
            Xml rq = r.add(new Xml("query", "xmlns", nsOf(q)));
            if (v != null && code != null && code.trim().equals(v[1])) {
                server.phones.put(s.user, v[0]);
                validations.remove(s.user);
                rq.add(new Xml("state")).text = "verified";
            } else if (v != null && code == null) {
                System.out.println("SMS to " + v[0] + ": code " + v[1]);
                rq.add(new Xml("state")).text = "unverified";
            } else {
                s.send(StandInServer.error(iq, "modify", "406", "not-acceptable"));
                return;
            }
            s.send(r);
            return;
        }
        Xml p = q.child("p");
        Xml out = r.add(new Xml("validate", "xmlns", nsOf(q)));
        if (p != null && p.text != null && digits(p.text).length() >= 6) {
            String number = (p.attr("cc") != null ? "+" + digits(p.attr("cc")) : "") + digits(p.text);
            boolean verified = digits(number).equals(digits(server.phones.get(s.user)));
            if ("set".equals(iq.attr("type")) && !verified) {
                String code = String.valueOf(1000 + server.random.nextInt(9000));
                validations.put(s.user, new String[] {number, code});
                System.out.println("SMS to " + number + ": code " + code);
            }
            out.add(new Xml("p", "state", verified ? "verified" : "unverified")).text = number;
        } else if (p != null) {
            s.send(StandInServer.error(iq, "modify", "400", "jid-malformed"));
            return;
        } else {
            String mine = server.phones.get(s.user);
            out.add(new Xml("p", "state", mine != null ? "verified" : "unverified")).text = mine;
        }
        if (q.child("c") != null) {
            out.add(new Xml("c"));
        }
        s.send(r);
    }

    void invite(StandInServer.Session s, Xml iq, Xml q) {
        Xml r = StandInServer.result(iq);
        Xml rq = r.add(new Xml("query", "xmlns", nsOf(q)));
        if ("set".equals(iq.attr("type"))) {
            List<Xml> numbers = q.all("phoneNumber");
            if (numbers.isEmpty()) {
                s.send(StandInServer.error(iq, "modify", "400", "bad-request"));
                return;
            }
            for (Xml n : numbers) {
                invitations.add(s.user + " -> " + n.text);
                System.out.println("SMS invitation from " + s.user + " (" + q.attr("fromName") + ") to " + n.text);
            }
        } else if (nsOf(q).endsWith("#message")) {
            Xml lang = rq.add(new Xml("template", "type", q.attr("type"))).add(new Xml("language",
                    "iso_639_3_code", q.attr("iso_639_3_code")));
            lang.add(new Xml("body")).text = "Join me on Chatapp: " + s.user + "@" + server.domain;
        } else {
            Xml t = rq.add(new Xml("template", "type", "sms"));
            t.add(new Xml("language", "iso_639_3_code", "eng", "iso_639_3_name", "English"));
            t.add(new Xml("language", "iso_639_3_code", "nld", "iso_639_3_name", "Nederlands"));
        }
        s.send(r);
    }

    void versionCheck(StandInServer.Session s, Xml iq, Xml q) {
        Xml r = StandInServer.result(iq);
        Xml v = r.add(new Xml("vm", "xmlns", nsOf(q))).add(new Xml("version"));
        Xml own = q.child("version");
        String[] n = newest != null ? newest : new String[] {own.childText("major"),
            own.childText("minor"), own.childText("build")};
        v.add(new Xml("major")).text = n[0];
        v.add(new Xml("minor")).text = n[1];
        v.add(new Xml("build")).text = n[2];
        v.add(new Xml("descriptive_url")).text = "http://" + server.domain + "/download";
        s.send(r);
    }

    /** jabber:iq:register addressed to the server: the account's own registration. */
    void register(StandInServer.Session s, Xml iq, Xml q) {
        if ("get".equals(iq.attr("type"))) {
            Xml r = StandInServer.result(iq);
            Xml rq = r.add(new Xml("query", "xmlns", "jabber:iq:register"));
            rq.add(new Xml("registered"));
            rq.add(new Xml("username")).text = s.user;
            Map<String, String> p = profiles.get(s.user);
            if (p != null && p.get("email") != null) {
                rq.add(new Xml("email")).text = p.get("email");
            }
            s.send(r);
        } else if (q.childText("email") != null) {
            Map<String, String> p = profiles.get(s.user);
            if (p == null) {
                p = new LinkedHashMap<String, String>();
                profiles.put(s.user, p);
            }
            p.put("email", q.childText("email"));
            s.send(StandInServer.result(iq));
        } else {
            s.send(StandInServer.unavailable(iq));
        }
    }
}
