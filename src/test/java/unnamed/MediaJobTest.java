package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.ServiceProbe;
import chatserver.StandInServer;

/** Files and voice messages, and the phone book, from the home screen's options menu. */
public class MediaJobTest {

    private StandInServer server;
    private MainController controller;

    @Before
    public void start() throws Exception {
        server = TestClient.startServer();
    }

    @After
    public void close() {
        MainController.avatarCache = null;
        TestClient.signOut();
    }

    /** The user signed in (alice with bob in her roster), his home screen shown with nothing over it. */
    private ChatScreen home(String user) throws Exception {
        Peer alice = new Peer(server, "alice");
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@chatapp.example'/></query></iq>");
        alice.leave();
        controller = TestClient.signIn(user, user + "pass");
        Thread.sleep(500); // what the sign-in brings (stored notices, their alert) has come
        controller.closeActiveScreen();
        controller.resetPopup();
        controller.makeMainScreenCurrent();
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        home.showOptions(false);
        controller.setNextTaskAndNotify(home);
        return home;
    }

    /** Waits for a screen of this kind whose lines hold the text. */
    private static MenuScreen waitFor(final Class<?> kind, final String text) throws Exception {
        TestClient.waitFor(kind.getSimpleName() + " showing " + text, new TestClient.Check() {
            public boolean ok() throws Exception {
                return kind.isInstance(MainController.getNextTask()) && ProfileJobTest.lines(MainController.getNextTask()).contains(text);
            }
        });
        return MainController.getNextTask();
    }

    private static void fire(MenuScreen screen, int downs) {
        for (int i = 0; i < downs; i++) {
            screen.onKeyDown(-2, Canvas.DOWN);
        }
        screen.onKeyDown(-5, Canvas.FIRE);
    }

    /** In the file screen: up to the top, down to the file, and send it. */
    private static void send(MenuScreen files, String name) {
        int at = Arrays.asList(((Notifier) files).lines).indexOf(name);
        for (int i = 0; i < 3; i++) {
            files.onKeyDown(-1, Canvas.UP);
        }
        for (int i = 0; i < at; i++) {
            files.onKeyDown(-2, Canvas.DOWN);
        }
        files.onKeyDown(MenuScreen.leftSoftKey, 0);
    }

    /**
     * Alice selects bob and sends him two files of one kind and a voice message from the phone's
     * memory; bob's inbox has each under its own name and size (shown and fetched), his stored files both.
     */
    @Test
    public void fileAndVoiceMessageToTheSelectedContactFetchedFromTheInbox() throws Exception {
        File c = new File("target/media-fs/c");
        c.mkdirs();
        for (String name : new String[] {"notes.txt", "todo.txt", "hello.amr"}) {
            java.nio.file.Files.write(new File(c, name).toPath(), name.getBytes());
        }
        new org.microemu.cldc.file.FileSystem().registerImplementation(
                java.util.Collections.singletonMap("fsRoot", new File("target/media-fs").getAbsolutePath() + "/"));
        ChatScreen home = home("alice");
        while (home.getSelectedContacts().length == 0) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        TestClient.choose(home, ChatScreen.SEND_FILE);
        MenuScreen files = waitFor(Notifier.class, "c/notes.txt");
        final Notifier sent = (Notifier) files;
        for (final String name : new String[] {"c/notes.txt", "c/todo.txt", "c/hello.amr"}) {
            final int before = java.util.Collections.frequency(Arrays.asList(sent.lines), App.getString((short) 1611));
            send(files, name);
            TestClient.waitFor(name + " sent", new TestClient.Check() {
                public boolean ok() {
                    return java.util.Collections.frequency(Arrays.asList(sent.lines), App.getString((short) 1611)) > before;
                }
            });
        }
        TestClient.signOut();

        ChatScreen bobHome = home("bob");
        TestClient.waitFor("the three notices", new TestClient.Check() {
            public boolean ok() {
                return App.getUnreadCount(6) == 2 && App.getUnreadCount(7) == 1;
            }
        });
        Thread.sleep(500); // the alert that follows the last notice
        controller.resetPopup();
        TestClient.choose(bobHome, InboxScreen.MENU_ID);
        java.util.Map<String, String> sizes = new java.util.HashMap<String, String>();
        for (String name : new String[] {"notes.txt", "todo.txt", "hello.amr"}) {
            sizes.put(name, String.valueOf(name.length()));
        }
        for (int i = 0; i < 3; i++) {
            fire(waitFor(InboxScreen.class, ""), 0);
            MenuScreen file = waitFor(Notifier.class, "");
            String[] shown = ((Notifier) file).lines;
            assertEquals(shown[0], sizes.get(shown[0]), shown[3]);
            TestClient.choose(file, 1);
            waitFor(Notifier.class, App.formatString((short) 1612, sizes.remove(shown[0])));
            file.onKeyDown(MenuScreen.rightSoftKey, 0);
            waitFor(InboxScreen.class, "").onKeyDown(-2, Canvas.DOWN);
        }
        waitFor(InboxScreen.class, "").onKeyDown(MenuScreen.rightSoftKey, 0);
        TestClient.choose(bobHome, ChatScreen.FILES);
        waitFor(ChatHistory.class, "notes.txt");
        waitFor(ChatHistory.class, "todo.txt");
    }


    /** A stored file, chosen from the file list, is fetched in band and forwarded to bob. */
    @Test
    public void storedFileListedFetchedAndForwarded() throws Exception {
        final Peer bob = new Peer(server, "bob");
        ServiceProbe.deposit(server, "alice", "photo.jpg", new byte[5000], "carol@chatapp.example");
        TestClient.choose(home("alice"), ChatScreen.FILES);
        fire(waitFor(ChatHistory.class, "photo.jpg"), 0);
        MenuScreen file = waitFor(Notifier.class, "photo.jpg");
        TestClient.choose(file, 1);
        waitFor(Notifier.class, App.formatString((short) 1612, "5000"));
        TestClient.choose(file, 2);
        fire(waitFor(ChatHistory.class, "bob"), 0);
        waitFor(Notifier.class, App.getString((short) 1613));
        TestClient.waitFor("bob's copy", new TestClient.Check() {
            public boolean ok() {
                return bob.received().indexOf("name=\"photo.jpg\"") != -1;
            }
        });
    }

    /**
     * The phone book (stubs/phonebook.txt through the PIM stand-in) is uploaded; bob, matched, is
     * listed from the home screen's notification row; Carol is invited with the server's template.
     */
    @Test
    public void phoneBookUploadedMatchListedAndNumberInvited() throws Exception {
        final ChatScreen home = home("alice");
        TestClient.choose(home, ChatScreen.PHONE_BOOK);
        TestClient.waitFor("the search result", new TestClient.Check() {
            public boolean ok() {
                return controller.getActiveDialog() != null && MainController.getNextTask() == home;
            }
        });
        home.onKeyDown(MenuScreen.rightSoftKey, 0);
        for (int i = 0; i < 9; i++) {
            home.onKeyDown(-1, Canvas.UP);
        }
        for (int i = 0; i < 9 && !(ChatScreen.chatList.getItem(ChatScreen.chatList.getSelectedIndex()) instanceof ActionItem); i++) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        fire(home, 0);
        waitFor(ChatHistory.class, "Bob (bob@chatapp.example)").onKeyDown(MenuScreen.rightSoftKey, 0);
        TestClient.choose(home, ChatScreen.INVITE);
        fire(waitFor(ChatHistory.class, "Carol +31 6 5555 0103"), 0);
        fire(waitFor(Screen.class, "Join me"), 0);
        waitFor(Screen.class, App.getString((short) 1607));
        assertEquals("[alice -> +31 6 5555 0103]", ServiceProbe.invitations(server).toString());
    }

    /** dave, with no roster, uploads the phone book: bob, matched and not his contact yet, is asked for. */
    @Test
    public void phoneBookMatchNotYetAContactAskedFor() throws Exception {
        final Peer bob = new Peer(server, "bob");
        TestClient.choose(home("dave"), ChatScreen.PHONE_BOOK);
        TestClient.waitFor("the request at bob", new TestClient.Check() {
            public boolean ok() {
                return bob.received().indexOf("type=\"subscribe\" from=\"dave@chatapp.example\"") != -1;
            }
        });
    }

    /** The own number typed in the text entry comes back verified. */
    @Test
    public void ownNumberValidated() throws Exception {
        TestClient.choose(home("alice"), ChatScreen.NUMBER);
        MainController.getRoomForm().setString("+31612345001");
        java.lang.reflect.Field ok = AlertManager.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        MainController.getRoomForm().commandAction((javax.microedition.lcdui.Command) ok.get(MainController.getRoomForm()),
                MainController.getRoomForm());
        waitFor(Screen.class, App.formatString((short) 1605, "31612345001"));
    }

    /**
     * My number: an empty one is refused and a wrong SMS code too, each told; no code has it sent
     * again and asked for again; the right code verifies it.
     */
    @Test
    public void refusedNumberAndWrongCodeToldRightCodeVerifies() throws Exception {
        ChatScreen home = home("alice");
        TestClient.choose(home, ChatScreen.NUMBER);
        TestClient.enter("", "okCommand");
        fire(waitFor(Screen.class, App.getString((short) 249)), 0);
        for (int i = 0; i < 2; i++) {
            TestClient.choose(home, ChatScreen.NUMBER);
            TestClient.enter("+31612345999", "okCommand");
            final MenuScreen asked = waitFor(Screen.class, App.formatString((short) 1606, "31612345999"));
            fire(asked, 0);
            if (i == 1) {
                TestClient.enter("", "okCommand");
                TestClient.waitFor("the code asked for again", new TestClient.Check() {
                    public boolean ok() throws Exception {
                        MenuScreen shown = MainController.getNextTask();
                        return shown != null && shown != asked && ProfileJobTest.lines(shown).contains(App.formatString((short) 1606, "31612345999"));
                    }
                });
                fire(MainController.getNextTask(), 0);
            }
            TestClient.enter(i == 0 ? "0000" : ServiceProbe.smsCode(server, "alice"), "okCommand");
            fire(waitFor(Screen.class, i == 0 ? App.getString((short) 249) : App.formatString((short) 1605, "31612345999")), 0);
        }
        assertEquals("31612345999", ServiceProbe.phone(server, "alice"));
    }
}
