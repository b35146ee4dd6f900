package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import chatserver.Peer;
import chatserver.StandInServer;

/** The notification inbox, and files and voice messages through the file store. */
public class InboxJobTest {

    /**
     * Set by each test's sign-in. The anonymous checks and the later steps use it.
     */
    private MainController controller;

    /**
     * The field is static, so the reflective set passes a null target. Passing null clears the
     * instance again.
     */
    private static void setInstance(MainController mc) throws Exception {
        java.lang.reflect.Field f = MainController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, mc);
    }

    /**
     * Clears the file screen held in avatarCache, ends the session and drops the instance. Without
     * this, a test would start with the screens and controller of the one before.
     */
    @After
    public void close() throws Exception {
        MainController.avatarCache = null;
        TestClient.signOut();
        setInstance(null);
    }

    /**
     * From the home screen's options menu (its last entry) the inbox shows a request, a file notice
     * and a message, newest first; FIRE on each acts by its kind and they read as read after.
     */
    @Test
    public void inboxFromTheHomeMenuActsOnEachEntryByKind() throws Exception {
        // Each Peer is its own session on the same server. bob and carol exist before alice signs
        // in.
        StandInServer server = TestClient.startServer();
        final Peer bob = new Peer(server, "bob");
        final Peer carol = new Peer(server, "carol");
        controller = TestClient.signIn("alice", "alicepass");
        // sent as a group message is (normal, no id): the server's store gives it its id
        bob.send("<message to='alice@chatapp.example' type='normal'><body>see you</body></message>");
        bob.send("<message to='alice@chatapp.example'><file xmlns='http://jabber.org/protocol/si/profile/file-transfer'"
                + " name='photo.jpg' size='900'/></message>");
        carol.send("<presence type='subscribe' to='alice@chatapp.example'/>");
        // The test continues only after all three have been processed: one unread of kind 1, one
        // of kind 6 and one pending authorisation request.
        TestClient.waitFor("the three entries", new TestClient.Check() {
            public boolean ok() {
                return App.getUnreadCount(1) == 1 && App.getUnreadCount(6) == 1 && App.getAuthRequests().size() == 1;
            }
        });
        controller.makeMainScreenCurrent();
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        home.onKeyDown(MenuScreen.rightSoftKey, 0); // the new-items alert put aside
        TestClient.choose(home, InboxScreen.MENU_ID);
        MenuScreen inbox = MainController.getNextTask();
        assertTrue(inbox instanceof InboxScreen);

        // the request (newest): authorised from its screen's menu, it leaves the inbox
        inbox.onKeyDown(-5, Canvas.FIRE);
        MenuScreen request = MainController.getNextTask();
        assertTrue(request instanceof ChatHistory);
        // The left soft key opens the request screen's menu, and FIRE takes its first entry, the
        // authorisation.
        request.onKeyDown(MenuScreen.leftSoftKey, 0);
        request.onKeyDown(-5, Canvas.FIRE);
        TestClient.waitFor("the approval at carol", new TestClient.Check() {
            public boolean ok() {
                return carol.received().indexOf("type=\"subscribed\" from=\"alice@chatapp.example\"") != -1;
            }
        });
        // The request list is checked only after carol has the approval, so the removal has had
        // time to happen.
        assertEquals(0, App.getAuthRequests().size());

        // the file notice: the file screen, the notice read
        inbox = MainController.getNextTask();
        inbox.onKeyDown(-5, Canvas.FIRE);
        // The file screen opened from the notice is the one kept in avatarCache.
        assertSame(MainController.avatarCache, MainController.getNextTask());
        MainController file = (MainController) App.getItemsByType(6, false).elementAt(0);
        assertTrue(file.markedRead);
        MainController.avatarCache.onKeyDown(MenuScreen.rightSoftKey, 0);

        // back in the inbox on the file row: down to the message, which opens and is read
        inbox = MainController.getNextTask();
        inbox.onKeyDown(-2, Canvas.DOWN);
        inbox.onKeyDown(-5, Canvas.FIRE);
        assertTrue(MainController.getNextTask() instanceof ChatRoomScreen);
        assertEquals(0, App.getUnreadCount(1));
        // The first right soft key leaves the chat room and the second leaves the inbox, which
        // ends on the home screen the test began from.
        MainController.getNextTask().onKeyDown(MenuScreen.rightSoftKey, 0);
        MainController.getNextTask().onKeyDown(MenuScreen.rightSoftKey, 0);
        assertSame(home, MainController.getNextTask());
        assertEquals(0, MainController.counts[0] + MainController.counts[5]);
    }

    /** A file notice that comes before any screen is shown (a fresh start) still sets the new-items alert. */
    @Test
    public void fileNoticeBeforeAnyScreenSetsTheAlert() throws Exception {
        StandInServer server = TestClient.startServer();
        Peer bob = new Peer(server, "bob");
        // Nulling both fields by reflection makes the notice arrive as if no screen had ever been
        // shown.
        for (String name : new String[] {"mainChat", "shownScreen"}) {
            java.lang.reflect.Field f = MainController.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        controller = TestClient.signIn("alice", "alicepass");
        // Any dialog left from the sign-in is cleared. The wait can then only pass on the alert
        // the file notice raises.
        controller.resetPopup();
        bob.send("<message to='alice@chatapp.example'><file xmlns='http://jabber.org/protocol/si/profile/file-transfer'"
                + " name='photo.jpg' size='900'/></message>");
        TestClient.waitFor("the new-items alert", new TestClient.Check() {
            public boolean ok() {
                return controller.getActiveDialog() != null;
            }
        });
    }

    /**
     * A voice message's time (sent in UTC) shows in the own zone, one that has daylight time: in
     * January its standard offset alone, in July the daylight hour as well.
     */
    @Test
    public void voiceMessageTimeShownInTheOwnZoneWithDaylightOnlyInSummer() throws Exception {
        // The default zone is kept here and restored in finally, so later tests do not run in
        // Amsterdam time.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            Peer bob = new Peer(TestClient.startServer(), "bob");
            controller = TestClient.signIn("alice", "alicepass");
            // Both stamps are 12:00 UTC. Amsterdam is UTC+1 in January and UTC+2 in July, so the
            // expected times are 13:00 and 14:00.
            for (String stamp : new String[] {"2025-01-15T12:00:00Z", "2025-07-15T12:00:00Z"}) {
                bob.send("<message to='alice@chatapp.example'><file xmlns='http://jabber.org/protocol/si/profile/file-transfer'"
                        + " name='hello.amr' size='9'><x xmlns='jabber:x:data' type='result'><field var='tags'>"
                        + "<value>voicemessage</value></field><field var='timestamp'><value>" + stamp + "</value></field>"
                        + "</x></file></message>");
            }
            TestClient.waitFor("the two voice messages", new TestClient.Check() {
                public boolean ok() {
                    return App.getItemsByType(7, false).size() == 2;
                }
            });
            // The shown times are collected into a set because the order of the voice-message list
            // is not what is being tested.
            java.util.Set<String> shown = new java.util.HashSet<String>();
            for (Object entry : App.getItemsByType(7, false)) {
                shown.add(ContactView.fromMessage((MainController) entry).timestamp);
            }
            assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("15-01-2025 13:00", "15-07-2025 14:00")), shown);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fileGoesThroughTheStoreAndComesBackAsNoticeForwardAndList() throws Exception {
        TestClient.startServer();
        controller = TestClient.signIn("alice", "alicepass");
        // This test needs the static instance set to the signed-in controller. close() clears it
        // again.
        setInstance(controller);
        Contact me = new Contact("alice@chatapp.example", null, "none", "none", 0, null);
        // The notifier's one recipient is alice herself, so the upload comes back to her as a file
        // notice.
        MainController.avatarCache = new Notifier(40, null, false, new Contact[] {me});
        // The upload is 5000 bytes. The notice's timestamp field is later expected to hold that
        // same 5000.
        MainController.avatarCache.setUploadData(new byte[5000]);
        controller.mediaType = "jpg";
        // Calling with the controller as its own argument is what starts the upload in this test.
        controller.onContactAdded(controller);
        TestClient.waitFor("the file notice", new TestClient.Check() {
            public boolean ok() {
                return App.getUnreadCount(6) == 1;
            }
        });
        MainController entry = (MainController) App.getItemsByType(6, false).elementAt(0);
        assertEquals("file.jpg", entry.messageText);
        assertEquals(5000, entry.timestamp);
        // Once the notice has arrived, the notifier is expected to have stopped.
        assertFalse(MainController.avatarCache.isRunning());

        // Forwarding the stored name to alice again raises a second notice, so the unread count
        // goes from one to two.
        App.getConnectionManager().sendFileForward(new Contact[] {me}, "file.jpg");
        TestClient.waitFor("the forwarded notice", new TestClient.Check() {
            public boolean ok() {
                return App.getUnreadCount(6) == 2;
            }
        });

        // storedFiles stays null until the list answer arrives, so the wait is on non-null. The
        // list holds one entry even after the forward, with alice as sender and the size given as
        // text.
        App.getConnectionManager().sendPacket(MainController.fileStoreListRequest("all"));
        TestClient.waitFor("the file list", new TestClient.Check() {
            public boolean ok() {
                return MainController.storedFiles != null;
            }
        });
        assertEquals(1, MainController.storedFiles.size());
        ContactView stored = (ContactView) MainController.storedFiles.elementAt(0);
        assertEquals("file.jpg", stored.name);
        assertEquals("5000", stored.size);
        assertEquals("alice@chatapp.example", stored.sender);
    }
}
