/*
 * Exercises group-chat rooms end to end. Each test signs alice in through TestClient against a
 * fresh in-process server, drives the program's screens with key events and with reflection on
 * private fields, and uses a Peer for bob to send raw stanzas and read what the server forwards to
 * him. The helpers chain screen, menu choice and text entry: choose picks a menu entry, shown()
 * returns the screen now current, and type() fills and confirms the form. Results arrive on the
 * connection's own thread, so checks are polled through TestClient.waitFor. Static MainController
 * fields (foundRooms, roomOccupants, activeDialog, ignoreList) are cleared before the step that
 * fills them, so a wait sees only the new value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.ServerProbe;
import chatserver.StandInServer;
import chatserver.Xml;

/**
 * Group-chat rooms, driven from the home screen against the stand-in server: alice is the
 * program signed in, bob a second user of the server (Peer).
 */
public class RoomJobTest {
    private static final String ROOM = "@conference.chatapp.example";
    private StandInServer server;
    private MainController controller;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        // startServer closes any earlier listener and points the settings at the new port, so it
        // runs before prepare and signIn.
        server = TestClient.startServer();
        // the chats of earlier tests dropped and made anew before the connection's thread can list
        // them (making them takes the screens' lock, which a rebuild of the list must not wait for)
        TestClient.prepare("alice", "alicepass").clearChatState();
        MainController.getInstance().getContactList();
        controller = TestClient.signIn("alice", "alicepass");
        MainController.ignoreList = null; // nobody ignored by an earlier test
        // bob signs in as a second raw client on the same server; his received() text is what
        // every bobGot check searches.
        bob = new Peer(server, "bob");
    }

    @After
    public void tearDown() {
        TestClient.signOut();
    }

    /**
     * The screen MainController shows next, which these tests treat as the one on display.
     */
    private static MenuScreen shown() {
        return MainController.getNextTask();
    }

    private static void fire(MenuScreen screen) {
        // The same key code and game action pair that TestClient.keys sends for F.
        screen.onKeyDown(-5, Canvas.FIRE);
    }

    /** The text typed in the text entry shown, and OK. */
    private static void type(String text) throws Exception {
        // Every prompt in these tests goes through this box: room name, password, search term and
        // chat line. So calls must follow the order in which the screens ask.
        AlertManager box = MainController.getRoomForm();
        box.setString(text);
        // okCommand is private, so it is read by reflection and handed to commandAction the way
        // the platform passes a pressed command.
        java.lang.reflect.Field ok = AlertManager.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((javax.microedition.lcdui.Command) ok.get(box), box);
    }

    private ChatScreen home() {
        // Laid out before it is returned, so callers that read ChatScreen.chatList or open its
        // menu see it as it stands after makeMainScreenCurrent.
        controller.makeMainScreenCurrent();
        ChatScreen.getInstance().layout();
        return ChatScreen.getInstance();
    }

    private void bobJoins(String room) throws Exception {
        // A room join is a presence to room/nick carrying the muc namespace. Joining a room that
        // does not exist makes it, as the "deck made" wait relies on.
        bob.send("<presence to='" + room + ROOM + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
    }

    private void say(String nick, String room, String text) {
        // Built as a groupchat message from room/nick and handed straight to alice's session by
        // ServerProbe.deliver. Any nick can be made to speak this way, even carol, who never
        // joined.
        Xml m = new Xml("message", "type", "groupchat", "from", room + ROOM + "/" + nick);
        m.add(new Xml("body")).text = text;
        ServerProbe.deliver(server, "alice@chatapp.example", m);
    }

    private TestClient.Check bobGot(final String text) {
        return new TestClient.Check() {
            public boolean ok() {
                // A substring match on everything bob has received, so once a text arrives the
                // check stays true. A step waiting for a repeat must count occurrences, as the
                // second leave check does.
                return bob.received().indexOf(text) != -1;
            }
        };
    }

    private static TestClient.Check shows(final Object chat, final String text) {
        return new TestClient.Check() {
            public boolean ok() throws Exception {
                // transcript looks the chat up among the selected view's items and returns an
                // empty list when it is not there, so this check can only pass while that chat's
                // view is shown.
                return TestClient.transcript(chat).toString().indexOf(text) != -1;
            }
        };
    }

    /** Home menu, New room: the name and the password typed; the room's chat comes up. */
    private ChatRoom create(final String name, String password) throws Exception {
        // Picks the home menu's new-room entry, then presses FIRE on the screen it leads to,
        // before the name and then the password are typed.
        TestClient.choose(home(), SessionTask.NEW_ROOM);
        fire(shown());
        type(name);
        type(password);
        // Needs three things at once: the room is in App.getRooms(), its join is complete
        // (joined), and the contact list shows that room's chat as current.
        TestClient.waitFor("the room's chat", new TestClient.Check() {
            public boolean ok() {
                ChatRoom room = App.getRooms().find(name);
                return room != null && room.joined && shown() instanceof ContactIndex
                        && controller.getContactList().getCurrent() == room;
            }
        });
        return App.getRooms().find(name);
    }

    /** Home menu, Rooms: the term searched for; the search screen, once it lists the rooms found. */
    private MenuScreen search(String term) throws Exception {
        // Cleared so that foundRooms, which callers read once search returns, holds only this
        // search's results.
        MainController.foundRooms = null;
        TestClient.choose(home(), DialogScreen.ROOMS);
        final MenuScreen search = shown();
        // The left soft key on the rooms screen brings up the term prompt that type() answers.
        search.onKeyDown(MenuScreen.leftSoftKey, 0);
        type(term);
        // The test takes a selected item on the still-shown rooms screen to mean the results have
        // been listed.
        TestClient.waitFor("the room found", new TestClient.Check() {
            public boolean ok() {
                return shown() == search && search.getSelectedItem() != null;
            }
        });
        return search;
    }

    /** From the room's chat, Options, Occupants: the list shown, with this occupant selected. */
    private void occupant(String nick) throws Exception {
        // Cleared so the wait sees the list fetched for this call, not one left by an earlier
        // occupant().
        MainController.roomOccupants = null;
        TestClient.choose(shown(), ChatRoomScreen.OCCUPANTS);
        TestClient.waitFor("the occupants", new TestClient.Check() {
            public boolean ok() {
                return MainController.roomOccupants != null && shown().getSelectedItem() != null;
            }
        });
        // The list opens on its first entry, so the selection moves down once per place before
        // nick. For example, {alice, bob} with bob gives index 1, one DOWN. A nick not listed
        // gives -1, no move is made, and the first entry stays selected.
        for (int i = Arrays.asList(MainController.roomOccupants).indexOf(nick); i > 0; i--) {
            shown().onKeyDown(-2, Canvas.DOWN);
        }
    }

    @Test
    public void searchAndJoinWithThePasswordAskedFor() throws Exception {
        // bob makes vault by joining it, so he holds it and can submit the owner configuration
        // below.
        bobJoins("vault");
        // An owner form submitted as a data form: password protection on, with secret s3cret. The
        // reply with id c1 is what the next wait looks for.
        bob.send("<iq type='set' id='c1' to='vault" + ROOM + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='muc#roomconfig_passwordprotectedroom'><value>1</value>"
                + "</field><field var='muc#roomconfig_roomsecret'><value>s3cret</value></field></x></query></iq>");
        TestClient.waitFor("room configured", bobGot("id=\"c1\""));
        MenuScreen search = search("vau");
        // The prefix "vau" finds vault, the only room on this fresh server; results are RoomInfo
        // elements.
        assertEquals("vault", ((RoomInfo) MainController.foundRooms.elementAt(0)).name);

        fire(search); // locked: the password is asked for
        // Cleared so the wait below sees only the dialog raised by the wrong password.
        MainController.activeDialog = null;
        type("wrong");
        TestClient.waitFor("needs a password", new TestClient.Check() {
            public boolean ok() {
                Screen d = MainController.activeDialog;
                // The dialog is recognised by its first line equalling the program's string 161.
                return d != null && d.lines != null && App.getString((short) 161).equals(d.lines[0]);
            }
        });
        search.onKeyDown(MenuScreen.leftSoftKey, 0); // OK
        // Choosing vault again brings the password prompt back for the second try.
        fire(search);
        type("s3cret");
        TestClient.waitFor("joined", new TestClient.Check() {
            public boolean ok() {
                return App.getRooms().find("vault").joined;
            }
        });
        // the join line names the room's admins seen (bob made it), wrapped after its first sentence
        TestClient.waitFor("the admins", shows(App.getRooms().find("vault"), "Admins: bob"));
    }

    /** The strings the shown screen draws. */
    private java.util.List<String> drawn() {
        // drawString is overridden without calling super, so strings are only collected, in call
        // order, and not drawn. Text the screen splits across calls shows up as separate entries.
        final java.util.List<String> texts = new java.util.ArrayList<String>();
        controller.paint(new TestClient.ImageGraphics() {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }
        });
        return texts;
    }

    /** The rooms header of the home screen (shown): its label, "name (count)". */
    private String roomsHeader() {
        assertTrue(shown() instanceof ChatScreen);
        // The first AccountGroup row is taken as the rooms header. null comes back when there is
        // none, and a caller's endsWith then throws.
        for (int i = 0; i < ChatScreen.chatList.getItemCount(); i++) {
            if (ChatScreen.chatList.getItem(i) instanceof AccountGroup) {
                return ((AccountGroup) ChatScreen.chatList.getItem(i)).getView().label;
            }
        }
        return null;
    }

    /** FIRE on a room found (an empty term finds all) joins it, and its chat comes up. */
    @Test
    public void joinFromSearchEndsOnTheRoomsChat() throws Exception {
        bobJoins("deck");
        // bob's own join echo, deck/bob, shows the room exists before alice searches.
        TestClient.waitFor("deck made", bobGot("deck" + ROOM + "/bob"));
        // An empty term lists every room; on this fresh server deck is the only one, so the
        // selected result is deck.
        MenuScreen search = search("");
        fire(search);
        TestClient.waitFor("deck's chat", new TestClient.Check() {
            public boolean ok() {
                return shown() instanceof ContactIndex && controller.getContactList().getCurrent() == App.getRooms().find("deck");
            }
        });
    }

    @Test
    public void createdRoomIsConfiguredWithItsPasswordAndListed() throws Exception {
        ChatRoom den = create("den", "pw");
        // drawn() paints the screen now shown, the room's chat, whose tab title carries the room's
        // name.
        assertTrue(drawn().contains("den")); // its tab's title
        home();
        // The room just made is the last row of the home list.
        assertEquals(den, ChatScreen.chatList.getItem(ChatScreen.chatList.getItemCount() - 1)); // its home row
        bobJoins("den");
        // The room was made with password pw, so bob's join without it comes back as an error
        // naming not-authorized.
        TestClient.waitFor("bob refused without the password", bobGot("not-authorized"));
        // The same join presence as bobJoins, but with the password inside the muc element.
        bob.send("<presence to='den" + ROOM + "/bob'><x xmlns='http://jabber.org/protocol/muc'><password>pw</password></x></presence>");
        // "+ bob" is the transcript line written when an occupant's presence arrives.
        TestClient.waitFor("bob in with it", shows(den, "+ bob"));
    }

    /** Talk in the room's chat; its occupants listed; bob kicked, then banned, from there. */
    @Test
    public void talkOccupantsKickAndBan() throws Exception {
        // An empty password makes an open room, so bob's plain join succeeds.
        ChatRoom court = create("court", "");
        bobJoins("court");
        MenuScreen chat = shown();
        // FIRE on the room's chat opens the line entry that type() fills and sends.
        fire(chat);
        type("hello room");
        TestClient.waitFor("alice's line at bob", bobGot("hello room"));
        // Delivered as if from the room, so bob's line reaches alice without his client sending
        // it.
        say("bob", "court", "hi all");
        TestClient.waitFor("bob's line", shows(court, "hi all"));

        occupant("bob");
        // Occupants are listed with alice first, which is why occupant("bob") moved down once.
        assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(MainController.roomOccupants));
        TestClient.choose(shown(), ChatRoomScreen.KICK);
        TestClient.waitFor("kick notice", shows(court, "- bob (kick)"));
        // 307 is the muc#user status code the server sets on a kicked occupant's unavailable
        // presence.
        TestClient.waitFor("kick status at bob", bobGot("code=\"307\""));

        // After a kick bob may join again; after the ban below, the same join is refused with
        // forbidden.
        bobJoins("court");
        TestClient.waitFor("bob back", shows(court, "+ bob"));
        occupant("bob");
        TestClient.choose(shown(), ChatRoomScreen.BAN);
        TestClient.waitFor("ban notice", shows(court, "- bob (ban)"));
        bobJoins("court");
        TestClient.waitFor("banned bob kept out", bobGot("forbidden"));
    }

    @Test
    public void inviteAContactAndJoinOnAnInvitation() throws Exception {
        // Adds bob to the roster as Bob. He is the only contact, so the invite submenu's first
        // entry is him.
        App.getConnectionManager().sendRosterItemSet("bob@chatapp.example", "Bob", 0, null);
        TestClient.waitFor("bob in the roster", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("bob@chatapp.example") != null;
            }
        });
        ChatRoom club = create("club", "");
        TestClient.choose(shown(), ChatRoomScreen.INVITE);
        fire(shown()); // the first (only) contact of the submenu
        TestClient.waitFor("invitation at bob", bobGot("<invite from=\"alice@chatapp.example"));
        // The chat notes the invitation with string 1312 formatted with the name Bob.
        TestClient.waitFor("told in the chat", shows(club, App.formatString((short) 1312, "Bob")));

        bobJoins("party");
        // An invitation sent to the room, which passes it on to alice. The client then joins
        // party, as shown by bob seeing party/alice.
        bob.send("<message to='party" + ROOM + "'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<invite to='alice@chatapp.example'/></x></message>");
        TestClient.waitFor("alice in party", bobGot("party" + ROOM + "/alice"));
        TestClient.waitFor("party listed as joined", new TestClient.Check() {
            public boolean ok() {
                ChatRoom party = App.getRooms().find("party");
                return party != null && party.joined && controller.getContactList().getItems().contains(party);
            }
        });
        TestClient.keys("R"); // home
        assertTrue(roomsHeader().endsWith(" (2)")); // club and party
    }

    /** The room's owner makes an occupant an admin from the occupants' options: the room makes him a moderator. */
    @Test
    public void ownerMakesAnOccupantAdmin() throws Exception {
        ChatRoom deck = create("deck", "");
        bobJoins("deck");
        TestClient.waitFor("bob in", shows(deck, "+ bob"));
        occupant("bob");
        TestClient.choose(shown(), ChatRoomScreen.ADMIN);
        // Matches the exact serialised presence bob receives: affiliation admin, then role
        // moderator, as the server writes them.
        TestClient.waitFor("bob an admin and a moderator", bobGot("from=\"deck" + ROOM + "/bob\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><item affiliation=\"admin\" role=\"moderator\""));
    }

    /** An ignored occupant's lines are dropped (as a room that does not filter delivers them) until unignored. */
    @Test
    public void ignoreAndUnignoreAnOccupant() throws Exception {
        ChatRoom hall = create("hall", "");
        bobJoins("hall");
        TestClient.waitFor("bob in", shows(hall, "+ bob"));
        occupant("bob");
        TestClient.choose(shown(), ChatRoomScreen.IGNORE);
        TestClient.waitFor("bob ignored", new TestClient.Check() {
            public boolean ok() {
                return MainController.ignoreList != null && MainController.ignoreList.contains("bob@chatapp.example");
            }
        });
        say("bob", "hall", "ignored line");
        // carol's later line is the marker: once it shows, bob's earlier line has been handled
        // too, so its absence means it was dropped.
        say("carol", "hall", "carol here");
        TestClient.waitFor("carol's line", shows(hall, "carol here"));
        assertFalse(TestClient.transcript(hall).toString().contains("ignored line"));

        // Lists the ignored users on a ChatRoomScreen; FIRE on the selected entry, bob, removes
        // him.
        TestClient.choose(shown(), ChatRoomScreen.IGNORED);
        TestClient.waitFor("the ignored listed", new TestClient.Check() {
            public boolean ok() {
                return shown() instanceof ChatRoomScreen && shown().getSelectedItem() != null;
            }
        });
        fire(shown()); // unignore
        TestClient.waitFor("bob no longer ignored", new TestClient.Check() {
            public boolean ok() {
                // The ignore step above set ignoreList, so it is not null here.
                return MainController.ignoreList.isEmpty();
            }
        });
        say("bob", "hall", "back again");
        TestClient.waitFor("bob's line again", shows(hall, "back again"));
    }

    @Test
    public void leaveFromTheRoomsChat() throws Exception {
        ChatRoom lounge = create("lounge", "");
        bobJoins("lounge");
        TestClient.waitFor("bob in", shows(lounge, "+ bob"));
        TestClient.choose(shown(), ChatRoomScreen.LEAVE);
        // alice's unavailable presence from lounge/alice is how bob sees her leave.
        TestClient.waitFor("alice leaves", bobGot("type=\"unavailable\" from=\"lounge" + ROOM + "/alice"));
        TestClient.waitFor("the room not joined", new TestClient.Check() {
            public boolean ok() {
                return !lounge.joined;
            }
        });
        // Leaving returns to the home screen.
        assertTrue(shown() instanceof ChatScreen);
        TestClient.waitFor("no room counted", new TestClient.Check() {
            public boolean ok() {
                return roomsHeader().endsWith(" (0)"); // the header hidden
            }
        });

        // the name taken (bob is in lounge): told on the creation screen, and the room left again
        TestClient.choose(home(), SessionTask.NEW_ROOM);
        fire(shown());
        // The name, then an empty password, as create() types them.
        type("lounge");
        type("");
        TestClient.waitFor("told it exists", new TestClient.Check() {
            public boolean ok() {
                Screen d = MainController.activeDialog;
                // Recognised by its first line equalling string 149 formatted with the room's
                // name.
                return d != null && d.lines != null && App.getString((short) 149, "lounge").equals(d.lines[0]);
            }
        });
        TestClient.waitFor("alice leaves again", new TestClient.Check() {
            public boolean ok() {
                String got = bob.received();
                // The leave text must occur twice in bob's stream (first and last index differ),
                // meaning alice joined lounge again and left it a second time.
                return got.indexOf("type=\"unavailable\" from=\"lounge" + ROOM + "/alice") != got.lastIndexOf("type=\"unavailable\" from=\"lounge" + ROOM + "/alice");
            }
        });
        TestClient.keys("L"); // OK
        assertTrue(shown() instanceof SessionTask);
        // Once the dialog is closed, the shown SessionTask lines must not include string 127 for
        // lounge.
        assertFalse(Arrays.asList(((SessionTask) shown()).lines).contains(App.formatString((short) 127, "lounge")));
    }
}
