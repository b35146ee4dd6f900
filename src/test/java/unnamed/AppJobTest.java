package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.StandInServer;

/**
 * Jobs 1 (start, behind the start-up check), 14 (named entries and their picker), 15 (what is
 * stored between runs) and 16 (pause, resume, exit, version check, replies to the server).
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
        set(MainController.class, "display", null, null);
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

    /** The display a controller gets from its MIDlet. */
    private static Display useDisplay() throws Exception {
        Display display = Display.getDisplay(new ChatApp());
        set(MainController.class, "display", null, display);
        return display;
    }

    private static void waitShown(final Display display, final Object shown) throws Exception {
        TestClient.waitFor("shown on the display", new TestClient.Check() {
            public boolean ok() {
                return display.getCurrent() == shown;
            }
        });
    }

    private static void drop(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception none) {
            // not stored yet
        }
    }

    /** Job 1: the start restores the stored login of this device and signs in with it. */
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

    /** Job 1: without a stored login the start shows the login step (16) of the start-up screen. */
    @Test
    public void startWithoutStoredLoginShowsTheLoginStep() throws Exception {
        drop("login");
        MainController controller = TestClient.prepare("alice", "alicepass");
        controller.handleLoginResponse();
        assertEquals(16, MainController.gameScreen.getState());
        assertFalse(App.sessionStarted);
    }

    /** Job 14: add an entry, keep it in the record store, delete it after the shown question's yes key (not after its no). */
    @Test
    public void namedEntriesAreAddedStoredAndDeleted() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        controller.showMainScreen2();
        controller.startServiceTask(1, null);
        ChoiceListScreen list = (ChoiceListScreen) MainController.getCurrentTask();
        list.onNameEntered("See you at eight");
        list.onNameEntered("");
        assertEquals(1, App.getEntries().size());
        assertTrue(new String(App.readRecord("entries"), "UTF-8").indexOf("See you at eight") > 0);

        controller.startServiceTask(1, null);
        list = (ChoiceListScreen) MainController.getCurrentTask();
        list.openPopup(new Popup(2, "Delete"));
        MainController.getNextTask().onKeyDown(MenuScreen.rightSoftKey, 0);
        assertEquals(1, App.getEntries().size());
        list.openPopup(new Popup(2, "Delete"));
        MainController.getNextTask().onKeyDown(MenuScreen.leftSoftKey, 0);
        assertEquals(0, App.getEntries().size());
    }

    /** Job 14: FIRE on an entry shows the text box with its name; OK there renames the entry and stores it. */
    @Test
    public void entryIsRenamedInTheTextBox() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        Display display = useDisplay();
        controller.showMainScreen2();
        App.saveEntries(new NamedEntry[] {new NamedEntry("", "On my way")});
        controller.startServiceTask(1, null);
        ((ChoiceListScreen) MainController.getCurrentTask()).onFireKey();
        AlertManager box = MainController.getRoomForm();
        waitShown(display, box);
        assertEquals("On my way", box.getString());
        box.setString("Running late");
        box.commandAction((javax.microedition.lcdui.Command) get(AlertManager.class, "okCommand", box), box);
        assertEquals(1, App.getEntries().size());
        assertEquals("Running late", ((NamedEntry) App.getEntries().elementAt(0)).name);
        assertTrue(new String(App.readRecord("entries"), "UTF-8").indexOf("Running late") > 0);
    }

    /** Job 14: the contact picker over the text box; Back leaves the text, FIRE puts the entry's number in and shows the box. */
    @Test
    public void contactPickerFillsTheTextBox() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        Display display = useDisplay();
        App.addPhonebookEntry(new ContactEntry("Bob", "+15550100", 0, "7"));
        controller.showBrowser(null, null, "To", "", 20, 0, false, null, null, false);
        AlertManager box = MainController.getRoomForm();
        controller.startAxTask(1);
        ActionScreen picker = (ActionScreen) MainController.getCurrentTask();
        assertSame(picker, MainController.getNextTask());
        picker.selectedIndex = 0;
        picker.onRightKey();
        assertEquals("", box.getString());
        picker.onFireKey();
        assertEquals("+15550100", box.getString());
        waitShown(display, box);
    }

    /** Job 14: the picker hands the focused entry to its handler, or null when left. */
    @Test
    public void entryPickerHandsBackTheChosenEntry() throws Exception {
        MainController controller = TestClient.prepare("alice", "alicepass");
        App.saveEntries(new NamedEntry[] {new NamedEntry("", "On my way")});
        final NamedEntry[] picked = new NamedEntry[] {new NamedEntry("", "none")};
        SelectionHandler handler = new SelectionHandler() {
            public void onSelected(NamedEntry entry) {
                picked[0] = entry;
            }
        };
        controller.startServiceTask(2, handler);
        ChoiceListScreen picker = (ChoiceListScreen) MainController.getCurrentTask();
        picker.onFireKey();
        assertEquals("On my way", picked[0].name);
        picker.onRightKey();
        assertNull(picked[0]);
    }

    /** Job 14: a full list (50) refuses another entry with a notice instead of the text box. */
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

    /** Job 15: settings written by the program are what the record store holds for the next run. */
    @Test
    public void settingsAreStoredForTheNextRun() throws Exception {
        TestClient.prepare("alice", "alicepass");
        Settings settings = App.getSettings();
        settings.chatAlertCount = 3;
        settings.fontSize = 2;
        settings.firstRunDone = true;
        App.saveSettings(settings);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(App.readRecord("settings")));
        assertEquals(1, in.readInt());
        assertEquals("127.0.0.1", in.readUTF());
        assertEquals(settings.serverPort, in.readInt());
        in.readUTF();
        assertEquals(3, in.readInt());
        in.readInt();
        in.readInt();
        in.readInt();
        assertEquals(2, in.readInt());
    }

    /** Job 16: the server's ping, version and disco requests get their answers. */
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

    /** Job 16: after sign-in the client asks for the newest version and keeps the answer. */
    @Test
    public void versionCheckKeepsTheNewestVersion() throws Exception {
        App.versionString = null;
        TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("the version answer", new TestClient.Check() {
            public boolean ok() {
                return App.versionString != null;
            }
        });
        assertEquals("1.9.0", App.versionString);
        assertTrue(App.descriptiveUrl.endsWith("/download"));
    }

    /** Job 16: pause then resume brings the session back to the foreground; exit stores the state. */
    @Test
    public void pauseResumeAndExit() throws Exception {
        MainController controller = TestClient.signIn("alice", "alicepass");
        controller.showMainScreen2();
        controller.setActive(false);
        controller.pauseSession();
        assertFalse(controller.active);
        controller.markReady();
        assertTrue(controller.active);
        assertTrue(App.getConnectionManager().isActive());

        new ChatApp();
        drop("settings");
        controller.resetToHome();
        controller.exitApp();
        assertTrue(App.readRecord("settings") != null);
    }
}
