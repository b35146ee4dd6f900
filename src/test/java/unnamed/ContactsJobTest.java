package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.StandInServer;

/** Jobs 3, 4 and 6: the contact list from the roster, presence and status, add/remove/authorise, rosterx. */
public class ContactsJobTest {
    private static final String BOB = "bob@chatapp.example";
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = TestClient.startServer();
    }

    @After
    public void close() {
        TestClient.signOut();
    }

    private static void waitFor(String what, TestClient.Check check) throws Exception {
        TestClient.waitFor(what, check);
    }

    private static TestClient.Check presence(final String jid, final int presence) {
        return new TestClient.Check() {
            public boolean ok() {
                Contact c = App.findContact(jid);
                return c != null && c.getPresence() == presence;
            }
        };
    }

    /** The server has sent the peer this text (it may reach the peer after the client's push). */
    private static TestClient.Check got(final Peer peer, final String text) {
        return new TestClient.Check() {
            public boolean ok() {
                return peer.received().indexOf(text) != -1;
            }
        };
    }

    /** bob and alice see each other's presence (set up on the server by two peers). */
    private Peer mutual() throws Exception {
        Peer alice = new Peer(server, "alice");
        Peer bob = new Peer(server, "bob");
        alice.send("<presence type='subscribe' to='" + BOB + "'/>");
        bob.send("<presence type='subscribed' to='alice@chatapp.example'/>");
        bob.send("<presence type='subscribe' to='alice@chatapp.example'/>");
        alice.send("<presence type='subscribed' to='" + BOB + "'/>");
        alice.leave();
        return bob;
    }

    @Test
    public void rosterFetchedAtSignInFillsTheListAndPushesChangeIt() throws Exception {
        Peer alice = new Peer(server, "alice");
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + BOB
                + "' name='Bob'><group>Work</group></item><item jid='carol@chatapp.example'/></query></iq>");
        alice.leave();
        TestClient.signIn("alice", "alicepass");
        waitFor("the roster", new TestClient.Check() {
            public boolean ok() {
                return App.getPrimaryAccount().getTotalCount() == 2;
            }
        });
        Contact bob = App.findContact(BOB);
        // the contact list's roster rows are the primary user group's contacts (rebuildList)
        assertTrue(App.getPrimaryAccount().getContacts().contains(bob));
        assertEquals("Bob", bob.getDisplayName());
        assertEquals("Work", bob.groups[0]);

        App.getConnectionManager().sendRemoveContact("carol@chatapp.example", null);
        waitFor("the removal push", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("carol@chatapp.example") == null;
            }
        });
        assertEquals(1, App.getPrimaryAccount().getTotalCount());
    }

    @Test
    public void othersPresence() throws Exception {
        Peer bob = mutual();
        bob.send("<presence><show>away</show><status>out for lunch</status></presence>");
        TestClient.signIn("alice", "alicepass");
        waitFor("bob away", presence(BOB, 2));
        Contact c = App.findContact(BOB);
        assertEquals("out for lunch", c.getStatusMessage());
        assertTrue(c.isOnline());
        assertEquals(1, App.getPrimaryAccount().getOnlineCount());

        bob.send("<presence><show>dnd</show></presence>");
        waitFor("bob busy", presence(BOB, 4));
        bob.send("<presence type='unavailable'/>");
        waitFor("bob offline", presence(BOB, 5));
        assertFalse(c.isOnline());
        assertEquals(0, App.getPrimaryAccount().getOnlineCount());
    }

    /** The home screen's options menu (left soft key, down, fire): bob sees alice away with her text. */
    @Test
    public void ownAvailabilityFromTheStatusMenu() throws Exception {
        final Peer bob = mutual();
        bob.send("<presence/>");
        TestClient.signIn("alice", "alicepass");
        App.getProfile().statusMessage = "in a meeting & busy";
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        home.onKeyDown(MenuScreen.leftSoftKey, 0);
        home.onKeyDown(-2, 6);
        home.onKeyDown(-5, 8);
        waitFor("alice away at bob", got(bob, "<show>away</show>"));
        assertTrue(bob.received().indexOf("<status>in a meeting &amp; busy</status>") != -1);
        assertEquals(StatusMenu.AWAY, App.getProfile().status);
        // invisible (the fourth entry): bob sees alice go offline
        home.onKeyDown(MenuScreen.leftSoftKey, 0);
        for (int i = 0; i < 3; i++) {
            home.onKeyDown(-2, 6);
        }
        home.onKeyDown(-5, 8);
        App.getProfile().status = StatusMenu.AVAILABLE;
        waitFor("alice unavailable at bob", got(bob, "type=\"unavailable\" from=\"alice@"));
    }

    @Test
    public void addRemoveAndAuthoriseContacts() throws Exception {
        final Peer bob = new Peer(server, "bob");
        bob.send("<presence/>");
        MainController controller = TestClient.signIn("alice", "alicepass");

        controller.setCurrentUserName(BOB);
        waitFor("the asked contact", new TestClient.Check() {
            public boolean ok() {
                Contact c = App.findContact(BOB);
                return c != null && "subscribe".equals(c.subscriptionAsk);
            }
        });
        waitFor("the request at bob", got(bob, "type=\"subscribe\" from=\"alice@chatapp.example\""));

        // bob asks back: alice gets the request and authorises it the way the client answers one
        bob.send("<presence type='subscribe' to='alice@chatapp.example'/>");
        waitFor("bob's request", new TestClient.Check() {
            public boolean ok() {
                return App.getRosterStore().size() == 1;
            }
        });
        MainController.removeContacts(App.getRosterStore());
        waitFor("both subscribed", new TestClient.Check() {
            public boolean ok() {
                Contact c = App.findContact(BOB);
                return "both".equals(c.subscription) && c.getPresence() == 1;
            }
        });
        waitFor("the approval at bob", got(bob, "type=\"subscribed\" from=\"alice@chatapp.example\""));

        App.getConnectionManager().sendRemoveContact(BOB, null);
        waitFor("bob removed", new TestClient.Check() {
            public boolean ok() {
                return App.findContact(BOB) == null && App.getPrimaryAccount().getTotalCount() == 0;
            }
        });
        assertTrue(bob.received().indexOf("type=\"unsubscribed\" from=\"alice@chatapp.example\"") != -1);
    }

    @Test
    public void sendsContactsAsRosterExchange() throws Exception {
        final Peer bob = new Peer(server, "bob");
        TestClient.signIn("alice", "alicepass");
        Contact carol = new Contact("carol@chatapp.example", "Carol", "both", null, 0, null);
        App.getConnectionManager().sendRosterXInvite(new Contact[] {carol},
                new Contact(BOB, null, null, null, 0, null));
        waitFor("the rosterx message at bob", new TestClient.Check() {
            public boolean ok() {
                return bob.received().indexOf("name=\"Carol\" jid=\"carol@chatapp.example\" action=\"add\"") != -1;
            }
        });
        assertTrue(bob.received().indexOf("xmlns=\"http://jabber.org/protocol/rosterx\"") != -1);
    }

    @Test
    public void rosterExchangeItemsNeedTheirAction() throws Exception {
        Vector items = new Vector();
        XmlElement add = new XmlElement("item");
        add.setAttribute("action", "add");
        add.setAttribute("jid", BOB);
        items.addElement(add);
        assertEquals(BOB, MainController.parseRosterItemsByAction(items, "add")[0].jid);
        assertNull(MainController.parseRosterItemsByAction(items, "delete"));
    }
}
