package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.ServerProbe;
import chatserver.StandInServer;
import chatserver.Xml;

/**
 * Job 8, group-chat rooms, against the stand-in server: alice is the program signed in, bob a
 * second user of the server (Peer) in the same room.
 */
public class RoomJobTest {
    private static final String ROOM = "@conference.chatapp.example";
    private StandInServer server;
    private MainController controller;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server = TestClient.startServer();
        controller = TestClient.signIn("alice", "alicepass");
        bob = new Peer(server, "bob");
    }

    @After
    public void tearDown() {
        TestClient.signOut();
    }

    private void bobJoins(String room) throws Exception {
        bob.send("<presence to='" + room + ROOM + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
    }

    /** alice joins through the room manager (the contact list's join): in, and its chat listed. */
    private ChatRoom aliceJoins(final String room) throws Exception {
        controller().getContactList(); // made here, not raced by the connection thread's addItem
        App.getRoomManager().join(room);
        TestClient.waitFor("alice in " + room, new TestClient.Check() {
            public boolean ok() {
                ChatRoom c = App.getRooms().find(room);
                return c != null && c.selected && controller().getContactList().getItems().contains(c);
            }
        });
        return App.getRooms().find(room);
    }

    private static java.util.List<String> lines(Object chat) throws Exception {
        return TestClient.transcript(chat);
    }

    private static MainController controller() {
        return (MainController) App.getConnectionListener();
    }

    private static TestClient.Check linesHave(final Object chat, final String text) {
        return new TestClient.Check() {
            public boolean ok() throws Exception {
                return lines(chat).toString().indexOf(text) != -1;
            }
        };
    }

    private TestClient.Check bobGot(final String text) {
        return new TestClient.Check() {
            public boolean ok() {
                return bob.received().indexOf(text) != -1;
            }
        };
    }

    @Test
    public void joinTalkAndOccupants() throws Exception {
        bobJoins("lounge");
        ChatRoom room = aliceJoins("lounge");
        TestClient.waitFor("alice's presence at bob", bobGot("lounge" + ROOM + "/alice"));

        App.getConnectionManager().sendGroupChatMessage("Lounge", "hello room");
        TestClient.waitFor("alice's line at bob", bobGot("hello room"));

        App.getConnectionManager().sendRoomItems("lounge");
        TestClient.waitFor("occupant list", new TestClient.Check() {
            public boolean ok() {
                return MainController.roomOccupants != null;
            }
        });
        assertEquals(Arrays.asList("bob", "alice"), Arrays.asList(MainController.roomOccupants));
    }

    @Test
    public void createSearchAndLeave() throws Exception {
        ChatRoom room = aliceJoins("newroom");
        App.getConnectionManager().sendRoomSearch("newroom", 10, 0, false);
        TestClient.waitFor("search result", new TestClient.Check() {
            public boolean ok() {
                return MainController.foundRooms != null && MainController.foundRooms.size() == 1;
            }
        });
        assertEquals("newroom", ((RoomInfo) MainController.foundRooms.elementAt(0)).name);
        assertEquals(1, ((RoomInfo) MainController.foundRooms.elementAt(0)).userCount);

        bobJoins("newroom");
        App.getConnectionManager().sendUnblockRequest("newroom");
        TestClient.waitFor("alice leaves", bobGot("type=\"unavailable\""));
        TestClient.waitFor("room marked left", new TestClient.Check() {
            public boolean ok() {
                return !App.getRooms().find("newroom").selected;
            }
        });
    }

    @Test
    public void kickAndBanByTheOwner() throws Exception {
        ChatRoom room = aliceJoins("court");
        bobJoins("court");
        TestClient.waitFor("bob's join notice", linesHave(room, "+ bob"));
        App.getConnectionManager().sendKickRequest("court", "bob");
        TestClient.waitFor("kick notice", linesHave(room, "- bob (kick)"));
        TestClient.waitFor("kick status at bob", bobGot("code=\"307\""));

        bobJoins("court");
        App.getConnectionManager().sendBanRequest("court", "bob@chatapp.example");
        TestClient.waitFor("ban notice", linesHave(room, "- bob (ban)"));
        bobJoins("court");
        TestClient.waitFor("banned bob kept out", bobGot("forbidden"));
    }

    @Test
    public void inviteAndIgnoreList() throws Exception {
        aliceJoins("club");
        App.getConnectionManager().sendGroupList("club", new String[] {"bob@chatapp.example"});
        TestClient.waitFor("invitation at bob", bobGot("<invite from=\"alice@chatapp.example"));

        Vector ignore = new Vector();
        ignore.addElement("bob@chatapp.example");
        App.getConnectionManager().sendMucIgnore(ignore, null, "club");
        App.getConnectionManager().sendIgnoreListRequest("club");
        TestClient.waitFor("ignore list", new TestClient.Check() {
            public boolean ok() {
                return MainController.ignoreList != null && MainController.ignoreList.contains("bob@chatapp.example");
            }
        });
        assertFalse(MainController.ignoreList.contains("carol@chatapp.example"));
    }

    private void say(Peer who, String room, String text) throws Exception {
        who.send("<message to='" + room + ROOM + "' type='groupchat'><body>" + text + "</body></message>");
    }

    /** Lines of others reach the room's chat (home screen built); an occupant on the ignore list is dropped. */
    @Test
    public void roomLinesArriveUnlessTheSenderIsIgnored() throws Exception {
        controller.showMainScreen2();
        ChatScreen.getInstance().layout();
        bobJoins("hall");
        ChatRoom room = aliceJoins("hall");
        ChatScreen.getInstance().layout(); // the home screen shown again: the room has its row
        say(bob, "hall", "hi all");
        TestClient.waitFor("bob's line", linesHave(room, "hi all"));

        Vector ignore = new Vector();
        ignore.addElement("bob@chatapp.example");
        App.getConnectionManager().sendMucIgnore(ignore, null, "hall");
        App.getConnectionManager().sendIgnoreListRequest("hall");
        TestClient.waitFor("ignore list", new TestClient.Check() {
            public boolean ok() {
                return MainController.ignoreList != null && MainController.ignoreList.size() == 1;
            }
        });
        // as a room that does not filter delivers them: bob's line, then carol's
        for (String[] line : new String[][] {{"bob", "ignored line"}, {"carol", "carol here"}}) {
            Xml m = new Xml("message", "type", "groupchat", "from", "hall" + ROOM + "/" + line[0]);
            m.add(new Xml("body")).text = line[1];
            ServerProbe.deliver(server, "alice@chatapp.example", m);
        }
        TestClient.waitFor("carol's line", linesHave(room, "carol here"));
        assertFalse(lines(room).toString().contains("ignored line"));
    }

    /** A wrong password on a rejoin is told as "needs a password" (the error echoes <password/>); the right one gets in. */
    @Test
    public void joinWithPassword() throws Exception {
        bobJoins("vault");
        bob.send("<iq type='set' id='c1' to='vault" + ROOM + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='muc#roomconfig_passwordprotectedroom'><value>1</value>"
                + "</field><field var='muc#roomconfig_roomsecret'><value>s3cret</value></field></x></query></iq>");
        TestClient.waitFor("room configured", bobGot("id=\"c1\""));
        // each check clears the shown dialog, so it is made before the join it waits for is sent
        TestClient.Check noPassword = dialogSays(App.getString((short) 129));
        App.getRoomManager().join("vault");
        TestClient.waitFor("no password: not joined", noPassword);
        TestClient.Check wrongPassword = dialogSays(App.getString((short) 161));
        App.getConnectionManager().sendMucJoin("vault", "alice", false, "wrong");
        TestClient.waitFor("wrong password", wrongPassword);
        App.getConnectionManager().sendMucJoin("vault", "alice", false, "s3cret");
        TestClient.waitFor("joined", new TestClient.Check() {
            public boolean ok() {
                return App.getRooms().find("vault").selected;
            }
        });
    }

    private static TestClient.Check dialogSays(final String text) {
        MainController.activeDialog = null;
        return new TestClient.Check() {
            public boolean ok() {
                Screen d = MainController.activeDialog;
                return d != null && d.lines != null && text.equals(d.lines[0]);
            }
        };
    }

    /** An invitation from a roster contact joins the room under the user name, and the room is listed. */
    @Test
    public void inviteJoinsUnderTheUserName() throws Exception {
        App.getConnectionManager().sendInitialIq("bob@chatapp.example", "Bob", 0, null);
        TestClient.waitFor("bob in the roster", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("bob@chatapp.example") != null;
            }
        });
        bobJoins("party");
        bob.send("<message to='party" + ROOM + "'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<invite to='alice@chatapp.example'/></x></message>");
        TestClient.waitFor("alice in as alice", bobGot("party" + ROOM + "/alice"));
        TestClient.waitFor("room listed and joined", new TestClient.Check() {
            public boolean ok() {
                ChatRoom c = App.getRooms().find("party");
                return c != null && c.selected;
            }
        });
    }
}
