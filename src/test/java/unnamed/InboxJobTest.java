package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Jobs 9 (notification inbox) and 12 (files and voice messages through the file store). */
public class InboxJobTest {

    private MainController controller;

    private static void setInstance(MainController mc) throws Exception {
        java.lang.reflect.Field f = MainController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, mc);
    }

    /** Feeds server text through the client's parser into the connection manager. */
    private static void receive(String xml) throws Exception {
        byte[] b = xml.getBytes("UTF-8");
        Vector read = new XmlParser().feed(b, 0, b.length);
        for (int i = 0; i < read.size(); i++) {
            App.getConnectionManager().handleStanza((XmlElement) read.elementAt(i));
        }
    }

    @After
    public void close() throws Exception {
        MainController.avatarCache = null;
        TestClient.signOut();
        setInstance(null);
    }

    @Test
    public void inboxHoldsMessagesVoiceMessagesAndAuthorisationRequestsByKind() throws Exception {
        TestClient.setUpEmulator();
        controller = TestClient.prepare("alice", "alicepass");
        setInstance(controller);
        receive("<message from='bob@chatapp.example/r' id='m1'><body>see you</body></message>");
        // the controller, registered for incoming messages, counts the new inbox message
        assertEquals(1, MainController.counts[0]);
        receive("<message from='dave@chatapp.example/r'><file xmlns='http://jabber.org/protocol/si/profile/file-transfer'"
                + " name='voicemessage.amr' size='900'><sender>dave@chatapp.example</sender><x xmlns='jabber:x:data'>"
                + "<field var='tags'><value>voicemessage</value></field><field var='duration'><value>3</value></field>"
                + "<field var='timestamp'><value>2024-05-06T07:08:09Z</value></field></x></file></message>");
        receive("<presence from='carol@chatapp.example/r' type='subscribe'/>");
        receive("<presence from='carol@chatapp.example/r' type='subscribe'/>");

        Vector inbox = controller.collectDiscoveryVectors();
        assertEquals(3, inbox.size());
        int seen = 0;
        for (int i = 0; i < inbox.size(); i++) {
            MainController m = (MainController) inbox.elementAt(i);
            if (m.fontSize == 1) {
                assertEquals("see you", m.messageText);
                assertEquals("bob@chatapp.example/r", m.avatarUrl);
            } else if (m.fontSize == 7) {
                assertEquals("voicemessage.amr", m.messageText);
                assertEquals(3, m.timestamp);
                assertEquals("voicemessage.amr", ContactView.fromMessage(m).name);
            } else {
                assertEquals(5, m.fontSize);
                assertEquals("carol@chatapp.example", m.avatarUrl);
                assertFalse(m.isNotExiting());
            }
            seen |= 1 << m.fontSize;
        }
        assertEquals((1 << 1) | (1 << 5) | (1 << 7), seen);

        assertEquals(2, App.getTotal());
        MainController voice = (MainController) App.getItemsByType(7, false).elementAt(0);
        App.setMessageRead(7, voice.contactType, true);
        assertTrue(voice.active3);
        assertEquals(0, App.getCount(7));
        assertEquals(1, App.getCount(1));
    }

    @Test
    public void fileGoesThroughTheStoreAndComesBackAsNoticeForwardAndList() throws Exception {
        TestClient.startServer();
        controller = TestClient.signIn("alice", "alicepass");
        setInstance(controller);
        Contact me = new Contact("alice@chatapp.example", null, "none", "none", 0, null);
        MainController.avatarCache = new Notifier(40, null, false, new Contact[] {me});
        MainController.avatarCache.setSuspendedChatData(new byte[5000]);
        controller.mediaType = "jpg";
        controller.onContactAdded(controller);
        TestClient.waitFor("the file notice", new TestClient.Check() {
            public boolean ok() {
                return App.getCount(6) == 1;
            }
        });
        MainController entry = (MainController) App.getItemsByType(6, false).elementAt(0);
        assertEquals("file.jpg", entry.messageText);
        assertEquals(5000, entry.timestamp);
        assertFalse(MainController.avatarCache.isRunning());

        App.getConnectionManager().sendFileForward(new Contact[] {me}, "file.jpg");
        TestClient.waitFor("the forwarded notice", new TestClient.Check() {
            public boolean ok() {
                return App.getCount(6) == 2;
            }
        });

        App.getConnectionManager().sendRosterSetNew(MainController.fileStoreListRequest("all"));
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
