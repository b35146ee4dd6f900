/*
 * Runs the client against a chat server started before each test. Server-side peers set up the
 * roster, subscriptions and presence, then the client signs in as alice. The tests check its
 * contact model and home-screen rows, or press keys on its screens and check what the server
 * forwarded to bob. Most checks poll through waitFor, because pushes from the server are applied
 * by the client's connection thread and not by the test thread. Each test signs out afterwards.
 * The home screen and its chat list are static and outlive a test, so home() closes any chats left
 * open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.StandInServer;

/** The contact list from the roster, presence and status, add/remove/authorise, rosterx. */
public class ContactsJobTest {
    private static final String BOB = "bob@chatapp.example";
    private StandInServer server;
    /**
     * Set by bobAndCarol so a test can read what bob's peer has received.
     */
    private Peer bobPeer;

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

    /**
     * Presence numbers as these tests use them: 1 online, 2 away, 4 busy, 5 offline. The check
     * stays false while the roster lacks the contact.
     */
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
                // Matches anywhere in everything received so far, so an earlier copy of the text
                // also satisfies it.
                return peer.received().indexOf(text) != -1;
            }
        };
    }

    /** bob and alice see each other's presence (set up on the server by two peers). */
    private Peer mutual() throws Exception {
        Peer alice = new Peer(server, "alice");
        Peer bob = new Peer(server, "bob");
        // Each side asks and the other approves, giving a subscription both ways before the client
        // ever signs in.
        alice.send("<presence type='subscribe' to='" + BOB + "'/>");
        bob.send("<presence type='subscribed' to='alice@chatapp.example'/>");
        bob.send("<presence type='subscribe' to='alice@chatapp.example'/>");
        alice.send("<presence type='subscribed' to='" + BOB + "'/>");
        // Only bob stays connected, so his later presence stanzas reach alice once she signs in.
        alice.leave();
        return bob;
    }

    @Test
    public void rosterFetchedAtSignInFillsTheListAndPushesChangeIt() throws Exception {
        Peer alice = new Peer(server, "alice");
        // The roster is stored on the server before sign-in, so the client's first roster fetch
        // already holds both items.
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + BOB
                + "' name='Bob'><group>Work</group></item><item jid='carol@chatapp.example'/></query></iq>");
        alice.leave();
        TestClient.signIn("alice", "alicepass");
        waitFor("the roster", new TestClient.Check() {
            public boolean ok() {
                // 2 is bob plus carol, who has neither a name nor a group.
                return App.getPrimaryAccount().getTotalCount() == 2;
            }
        });
        Contact bob = App.findContact(BOB);
        // the contact list's roster rows are the primary user group's contacts (rebuildList)
        assertTrue(App.getPrimaryAccount().getContacts().contains(bob));
        assertEquals("Bob", bob.getDisplayName());
        assertEquals("Work", bob.groups[0]);

        // The contact disappears only when the server's removal push comes back, hence the wait.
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
        // Sent before alice signs in, so she learns it as bob's current presence at sign-in.
        bob.send("<presence><show>away</show><status>out for lunch</status></presence>");
        TestClient.signIn("alice", "alicepass");
        waitFor("bob away", presence(BOB, 2));
        Contact c = App.findContact(BOB);
        assertEquals("out for lunch", c.getStatusMessage());
        assertTrue(c.isOnline());
        // Online count 1 of a roster of one.
        assertEquals(1, App.getPrimaryAccount().getOnlineCount());

        // The home list must exist before its row text can be checked.
        home();
        bob.send("<presence><show>dnd</show><status>on a call</status></presence>");
        waitFor("bob busy", presence(BOB, 4));
        // the home list's row shows the new status text
        waitFor("bob's row", new TestClient.Check() {
            public boolean ok() {
                return "on a call".equals(App.findContact(BOB).getView().fullText);
            }
        });
        bob.send("<presence type='unavailable'/>");
        waitFor("bob offline", presence(BOB, 5));
        // c is the contact fetched earlier, so presence changes update the same object in place.
        assertFalse(c.isOnline());
        assertEquals(0, App.getPrimaryAccount().getOnlineCount());
    }

    /**
     * Counts live threads named with the prefix that java.util.Timer gives its unnamed threads.
     */
    private static int timers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().startsWith("Timer-") && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    /**
     * bob's status, wider than his selected row, scrolls to its end and, 1500 ms later, back to its
     * start; the paints in between leave no timer (and its thread) behind.
     */
    @Test
    public void selectedRowsLongStatusScrolledBackLeavesNoTimers() throws Exception {
        Peer bob = mutual();
        bob.send("<presence><status>on a train till 5</status></presence>");
        TestClient.signIn("alice", "alicepass");
        waitFor("bob online", presence(BOB, 1));
        ChatScreen home = home();
        MainController.getInstance().setNextTaskAndNotify(home);
        // An offscreen 176×208 image to paint into; no display is needed.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        // At most nine presses, so a missing row cannot loop forever.
        for (int i = 0; i < 9 && !(home.getSelectedContacts().length > 0 && home.getSelectedContacts()[0].jid.equals(BOB)); i++) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        MainController.getInstance().paint(image.getGraphics());
        // Baseline of timer threads before the scrolling starts.
        int before = timers();
        boolean scrolled = false;
        long start = System.currentTimeMillis();
        // ContactListPanel.addScrollX(0) reads the status's scroll
        while (!scrolled || ContactListPanel.addScrollX(0) != 0) {
            assertTrue("the status scrolled back", System.currentTimeMillis() - start < 20000);
            MainController.getInstance().paint(image.getGraphics());
            // |= keeps scrolled true once any paint saw a positive offset.
            scrolled |= ContactListPanel.addScrollX(0) > 0;
            Thread.sleep(20);
        }
        // Gives finished timer threads time to end before they are counted.
        Thread.sleep(100);
        // Up to two extra threads are tolerated, so only a growing number of timers fails.
        assertTrue(timers() + " timers, " + before + " before", timers() <= before + 2);
    }

    /** The home screen's options menu (left soft key, down, fire): bob sees alice away with her text. */
    @Test
    public void ownAvailabilityFromTheStatusMenu() throws Exception {
        final Peer bob = mutual();
        bob.send("<presence/>");
        TestClient.signIn("alice", "alicepass");
        // The ampersand checks that the outgoing status is escaped, as asserted below.
        App.getProfile().statusMessage = "in a meeting & busy";
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        // Left soft key opens the options, one press down reaches the second entry, and FIRE picks
        // it; that entry sets AWAY, as asserted.
        home.onKeyDown(MenuScreen.leftSoftKey, 0);
        home.onKeyDown(-2, Canvas.DOWN);
        home.onKeyDown(-5, Canvas.FIRE);
        waitFor("alice away at bob", got(bob, "<show>away</show>"));
        assertTrue(bob.received().indexOf("<status>in a meeting &amp; busy</status>") != -1);
        assertEquals(StatusMenu.AWAY, App.getProfile().status);
        // invisible (the fourth entry): bob sees alice go offline
        home.onKeyDown(MenuScreen.leftSoftKey, 0);
        // Three presses down reach the fourth entry, invisible.
        for (int i = 0; i < 3; i++) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        home.onKeyDown(-5, Canvas.FIRE);
        // Puts the shared profile's status back to AVAILABLE; the wait below depends only on what
        // bob has received.
        App.getProfile().status = StatusMenu.AVAILABLE;
        // The attributes are matched in the order the server writes them, with type before from.
        waitFor("alice unavailable at bob", got(bob, "type=\"unavailable\" from=\"alice@"));
    }

    /** The home screen, without the chats earlier tests left open (they are listed above the contacts). */
    private static ChatScreen home() {
        MainController.getInstance().getContactList().closeAll();
        MainController.getInstance().makeMainScreenCurrent();
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        return home;
    }

    private static void fire(MenuScreen screen) {
        screen.onKeyDown(-5, Canvas.FIRE);
    }

    /** Down to bob's row, then its actions (right soft key): the first entry, or the one below it. */
    private static void rowAction(ChatScreen home, boolean second) {
        // Moves down until bob's row is selected, capped at nine presses.
        for (int i = 0; i < 9 && !(home.getSelectedContacts().length > 0 && home.getSelectedContacts()[0].jid.equals(BOB)); i++) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        home.onKeyDown(MenuScreen.rightSoftKey, 0);
        // One press down moves from the first action to the second.
        if (second) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        fire(home);
    }

    private static TestClient.Check listed(final String jid, final boolean shown) {
        return new TestClient.Check() {
            public boolean ok() {
                boolean found = false;
                // Scans every row. found == shown lets one check wait for a row to appear or to
                // disappear.
                for (int i = 0; i < ChatScreen.chatList.getItemCount(); i++) {
                    Object row = ChatScreen.chatList.getItem(i);
                    found |= row instanceof Contact && ((Contact) row).jid.equals(jid);
                }
                return found == shown;
            }
        };
    }

    /** Types the text in the text entry and answers OK. */
    private static void type(AlertManager box, String text) throws Exception {
        // okCommand is private; calling commandAction with it acts as pressing OK.
        java.lang.reflect.Field ok = AlertManager.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.setString(text);
        box.commandAction((javax.microedition.lcdui.Command) ok.get(box), box);
    }

    private static String message() {
        // The first line of the message screen now shown.
        return ((Screen) MainController.getNextTask()).lines[0];
    }

    @Test
    public void addsTheContactTypedInTheTextEntry() throws Exception {
        final Peer bob = new Peer(server, "bob");
        TestClient.signIn("alice", "alicepass");
        ChatScreen home = home();
        TestClient.choose(home, ChatScreen.ADD_CONTACT);
        // A lone space is not accepted and brings up message 732 instead.
        type(MainController.getRoomForm(), " ");
        assertEquals(App.getString((short) 732), message());

        TestClient.choose(home, ChatScreen.ADD_CONTACT);
        type(MainController.getRoomForm(), BOB);
        // The subscribe request reaching bob's peer proves the add went out, and the row then
        // appears locally.
        waitFor("the request at bob", got(bob, "type=\"subscribe\" from=\"alice@chatapp.example\""));
        waitFor("bob on the home screen", listed(BOB, true));
    }

    /** bob as in mutual(), and carol in alice's roster; alice signed in on her home screen. */
    private ChatScreen bobAndCarol() throws Exception {
        bobPeer = mutual();
        Peer alice = new Peer(server, "alice");
        // Carol is put in alice's roster by a second peer, alongside the subscription with bob.
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='carol@chatapp.example'"
                + " name='Carol'/></query></iq>");
        alice.leave();
        TestClient.signIn("alice", "alicepass");
        ChatScreen home = home();
        waitFor("bob and carol", listed("carol@chatapp.example", true));
        return home;
    }

    @Test
    public void removesAContactFromItsRowAfterYes() throws Exception {
        ChatScreen home = bobAndCarol();
        rowAction(home, false);
        // Left soft key answers yes on the confirmation that the first row action brings up.
        MainController.getNextTask().onKeyDown(MenuScreen.leftSoftKey, 0);
        waitFor("bob gone from the home screen", listed(BOB, false));
        assertNull(App.findContact(BOB));
        // 0/1 reads as none online out of one contact; carol is left and offline.
        assertEquals("All contacts (0/1)", App.getPrimaryAccount().getView().label);
    }

    @Test
    public void sendsCheckedContactsFromTheRowActions() throws Exception {
        ChatScreen home = bobAndCarol();
        // The second row action opens a list for choosing contacts to send to bob.
        rowAction(home, true);
        MenuScreen choose = MainController.getNextTask();
        // Sending with nothing checked shows message 202 and does not send.
        choose.onKeyDown(MenuScreen.leftSoftKey, 0);
        assertEquals(App.getString((short) 202), message());
        // FIRE checks the focused row, carol; the left soft key then sends her as a rosterx add.
        fire(choose);
        choose.onKeyDown(MenuScreen.leftSoftKey, 0);
        waitFor("the rosterx message at bob", got(bobPeer, "name=\"Carol\" jid=\"carol@chatapp.example\" action=\"add\""));
        assertTrue(bobPeer.received().indexOf("xmlns=\"http://jabber.org/protocol/rosterx\"") != -1);
        // home is the screen a later message goes back to, not the list of contacts to send
        TestClient.choose(home, ChatScreen.ADD_CONTACT);
        // Empty text brings up a message screen; its right soft key must return to home.
        type(MainController.getRoomForm(), "");
        MainController.getNextTask().onKeyDown(MenuScreen.rightSoftKey, 0);
        assertSame(home, MainController.getNextTask());
    }

    /** Contacts bob sends (rosterx) show in their screen (type 6); the checked one is added. */
    @Test
    public void addsCheckedContactsAContactSent() throws Exception {
        final Peer bob = mutual();
        TestClient.signIn("alice", "alicepass");
        home();
        waitFor("bob on the home screen", listed(BOB, true));
        // A rosterx message offering carol, sent while alice is on her home screen.
        bob.send("<message to='alice@chatapp.example'><x xmlns='http://jabber.org/protocol/rosterx'>"
                + "<item action='add' jid='carol@chatapp.example' name='Carol'/></x></message>");
        waitFor("bob's contacts shown", new TestClient.Check() {
            public boolean ok() {
                return MainController.getNextTask() instanceof ChatHistory;
            }
        });
        MenuScreen sent = MainController.getNextTask();
        // FIRE checks the one offered contact, and the left soft key adds her.
        fire(sent);
        sent.onKeyDown(MenuScreen.leftSoftKey, 0);
        waitFor("carol on the home screen", listed("carol@chatapp.example", true));
    }

    @Test
    public void rosterExchangeItemsNeedTheirAction() throws Exception {
        Vector items = new Vector();
        XmlElement add = new XmlElement("item");
        add.setAttribute("action", "add");
        add.setAttribute("jid", BOB);
        items.addElement(add);
        // Items are filtered by their action attribute. When no item has the action asked for, the
        // result is null, not an empty array.
        assertEquals(BOB, MainController.parseRosterItemsByAction(items, "add")[0].jid);
        assertNull(MainController.parseRosterItemsByAction(items, "delete"));
    }
}
