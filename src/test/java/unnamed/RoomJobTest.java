package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.StandInServer;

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
        App.getRoomManager().join(room);
        TestClient.waitFor("alice in " + room, new TestClient.Check() {
            public boolean ok() {
                ChatRoom c = App.getRooms().find(room);
                return c != null && c.selected && controller().getContactList().getItems().contains(c);
            }
        });
        return App.getRooms().find(room);
    }

    private static Vector lines(Object chat) throws Exception {
        java.lang.reflect.Field f = ContactIndex.class.getDeclaredField("logs");
        f.setAccessible(true);
        Vector v = (Vector) ((Hashtable) f.get(controller().getContactList())).get(chat);
        return v == null ? new Vector() : v;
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
}
