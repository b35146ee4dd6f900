package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.StandInServer;

/**
 * The start (behind the start-up check), named entries (their pickers: ChatJobTest), what is
 * stored between runs, and pause, resume, exit, version check, replies to the server.
 */
public class AppJobTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestClient.startServer();
        App.removeAllEntries();
    }

    @After
    public void tearDown() throws Exception {
        TestClient.signOut();
        App.removeAllEntries();
        ((java.util.Vector) get(App.class, "phonebook", null)).removeAllElements();
    }

    private static Object get(Class<?> type, String name, Object of) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    private static void set(Class<?> type, String name, Object of, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(of, value);
    }

    private static void drop(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception none) {
            // not stored yet
        }
    }

    /** The start restores the stored login of this device and signs in with it. */
    @Test
    public void startSignsInWithTheStoredLogin() throws Exception {
        MainController first = TestClient.prepare("alice", "alicepass");
        ResourceLoader.save("alice", "LTR");
        drop("presence");
        MainController controller = TestClient.prepare("nobody", "none");
        App.currentUser = null;
        controller.handleLoginResponse();
        TestClient.waitFor("session from the stored login", new TestClient.Check() {
            public boolean ok() {
                return MainController.loginStep == 5 && App.getConnectionManager().isActive();
            }
        });
        assertTrue(App.sessionStarted);
        assertTrue(first != controller);
    }

    /** Without a stored login the start shows the login step (16) of the start-up screen. */
    @Test
    public void startWithoutStoredLoginShowsTheLoginStep() throws Exception {
        drop("login");
        MainController controller = TestClient.prepare("alice", "alicepass");
        controller.handleLoginResponse();
        assertEquals(16, MainController.gameScreen.getState());
        assertFalse(App.sessionStarted);
    }

    /** Named entries from the home screen's options (Settings, then Templates): a template is added, renamed and deleted (after the question's yes), stored. */
    @Test
    public void templatesFromTheHomeScreen() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        controller.makeMainScreenCurrent();
        ChatScreen.getInstance().layout();
        TestClient.choose(ChatScreen.getInstance(), 1700);
        TestClient.choose(MainController.getNextTask(), 584);
        TestClient.keys("L");
        TestClient.enter("See you at eight", "okCommand");
        TestClient.choose(MainController.getNextTask(), 1);
        TestClient.enter("On my way", "okCommand");
        TestClient.keys("F");
        TestClient.enter("Running late", "okCommand");
        assertEquals(2, App.getEntries().size());
        assertEquals("Running late", ((NamedEntry) App.getEntries().elementAt(0)).name);
        assertTrue(new String(App.readRecord("entries"), "UTF-8").indexOf("Running late") > 0);
        TestClient.choose(MainController.getNextTask(), 2);
        TestClient.keys("R");
        assertEquals(2, App.getEntries().size());
        TestClient.choose(MainController.getNextTask(), 2);
        TestClient.keys("L");
        assertEquals(1, App.getEntries().size());
        // Back: the settings screen, then home
        TestClient.keys("R");
        assertTrue(MainController.getNextTask() instanceof ChatWindow);
        TestClient.keys("R");
        assertSame(ChatScreen.getInstance(), MainController.getNextTask());
    }

    /** Named entries: a full list (50) refuses another entry with a notice instead of the text box. */
    @Test
    public void fullEntryListRefusesAnother() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        NamedEntry[] many = new NamedEntry[51];
        for (int i = 0; i < many.length; i++) {
            many[i] = new NamedEntry("", "entry " + i);
        }
        App.saveEntries(many);
        assertEquals(50, App.getEntries().size());
        controller.startServiceTask(1, null);
        ChoiceListScreen list = (ChoiceListScreen) MainController.getCurrentTask();
        AlertManager before = MainController.getRoomForm();
        list.openPopup(new Popup(1, "Add"));
        assertTrue(MainController.getNextTask() instanceof Screen);
        assertSame(before, MainController.getRoomForm());
    }

    /** Settings from the home screen's options: the settings screen's bars change a setting, which the next start reads. */
    @Test
    public void settingsAreChangedAndStoredForTheNextRun() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        controller.makeMainScreenCurrent();
        ChatScreen.getInstance().layout();
        TestClient.choose(ChatScreen.getInstance(), 1700);
        TestClient.keys(">DDDD>");
        set(App.class, "settings", null, null);
        Settings next = App.getSettings();
        assertEquals(2, next.chatAlertCount);
        assertEquals(2, next.fontSize);
        next.chatAlertCount = 1;
        next.fontSize = 0;
        App.saveSettings(next);
    }

    /** The server's ping, version and disco requests get their answers. */
    @Test
    public void repliesToPingVersionAndDisco() throws Exception {
        TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("alice bound", new TestClient.Check() {
            public boolean ok() {
                return chatserver.ServerProbe.isOnline(server, "alice");
            }
        });
        final Peer bob = new Peer(server, "bob");
        String to = App.getLocalJid() + "/" + ChatConnectionManager.clientId;
        bob.send("<iq type='get' id='p1' to='" + to + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        bob.send("<iq type='get' id='v1' to='" + to + "'><query xmlns='jabber:iq:version'/></iq>");
        bob.send("<iq type='get' id='d1' to='" + to + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
        TestClient.waitFor("three answers", new TestClient.Check() {
            public boolean ok() {
                String got = bob.received();
                return got.indexOf("id=\"p1\"") > 0 && got.indexOf("id=\"v1\"") > 0 && got.indexOf("id=\"d1\"") > 0;
            }
        });
        String got = bob.received();
        assertTrue(got, got.indexOf("<name>Chatapp MIDP</name>") > 0);
        assertTrue(got, got.indexOf("var=\"major\"") > 0);
        assertFalse(got, got.indexOf("type=\"error\"") > 0);
    }

    /** A newer version from the version check after sign-in is told with its link, which yes opens and closes. */
    @Test
    public void newerVersionIsToldWithItsLink() throws Exception {
        chatserver.ServiceProbe.offerNewest(server);
        TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("the notice", new TestClient.Check() {
            public boolean ok() {
                return MainController.getNextTask() instanceof Screen;
            }
        });
        Screen notice = (Screen) MainController.getNextTask();
        assertEquals("Open http://chatapp.example/download?", notice.lines[0]);
        TestClient.keys("L");
        assertEquals("http://chatapp.example/download", TestClient.requested);
        assertTrue(MainController.getNextTask() != notice);
    }

    /**
     * The host pauses the MIDlet and starts it again: the session and the screen shown are kept; Exit from the
     * home menu stores the state and ends the session, which nothing connects again (the runner would after 5 s).
     */
    @Test
    public void pauseResumeAndExit() throws Exception {
        MainController controller = TestClient.signIn("alice", "alicepass");
        controller.makeMainScreenCurrent();
        controller.cleanUp(false);
        ChatApp app = new ChatApp();
        set(ChatApp.class, "controller", app, controller);
        app.pauseApp();
        assertTrue(ChatApp.isInBackground());
        app.startApp();
        assertTrue(controller.active);
        assertSame(ChatScreen.getInstance(), MainController.getNextTask());
        assertTrue(App.getConnectionManager().isActive());

        drop("settings");
        controller.resetToHome();
        ChatScreen.getInstance().layout();
        TestClient.choose(ChatScreen.getInstance(), 904);
        assertTrue(App.readRecord("settings") != null);
        TestClient.waitFor("alice offline", new TestClient.Check() {
            public boolean ok() {
                return !chatserver.ServerProbe.isOnline(server, "alice");
            }
        });
        Thread.sleep(6000);
        assertFalse(chatserver.ServerProbe.isOnline(server, "alice"));
    }
}
