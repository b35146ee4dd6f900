package unnamed;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;

import chatserver.Peer;
import chatserver.ServiceProbe;
import chatserver.StandInServer;

/** Jobs 12 (files and voice messages) and 13 (phone book) from the home screen's options menu. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MediaJobTest {

    private StandInServer server;

    @After
    public void close() {
        MainController.avatarCache = null;
        TestClient.signOut();
    }

    /** Alice signed in with bob in her roster; her home screen. */
    private ChatScreen home() throws Exception {
        Peer alice = new Peer(server, "alice");
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@chatapp.example'/></query></iq>");
        alice.leave();
        TestClient.signIn("alice", "alicepass");
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        return home;
    }

    private static void fire(MenuScreen screen, int downs) {
        for (int i = 0; i < downs; i++) {
            screen.onKeyDown(-2, 6);
        }
        screen.onKeyDown(-5, 8);
    }

    /** A stored file, chosen from the file list, is fetched in band and forwarded to bob. */
    @Test
    public void fileStoredIsListedFetchedAndForwarded() throws Exception {
        server = TestClient.startServer();
        final Peer bob = new Peer(server, "bob");
        ServiceProbe.deposit(server, "alice", "photo.jpg", new byte[5000], "carol@chatapp.example");
        ChatScreen home = home();
        TestClient.choose(home, ChatScreen.FILES);
        TestClient.waitFor("the file list", new TestClient.Check() {
            public boolean ok() {
                return MainController.storedFiles != null;
            }
        });
        fire(MainController.getNextTask(), 0);
        final Notifier file = (Notifier) MainController.getNextTask();
        assertEquals("photo.jpg", file.lines[0]);
        TestClient.choose(file, 1);
        TestClient.waitFor("the fetched file", new TestClient.Check() {
            public boolean ok() {
                return App.formatString((short) 1612, "5000").equals(file.lines[file.lines.length - 1]);
            }
        });
        TestClient.choose(file, 2);
        fire(MainController.getNextTask(), 0);
        TestClient.waitFor("the forward at bob", new TestClient.Check() {
            public boolean ok() {
                return bob.received().indexOf("name=\"photo.jpg\"") != -1
                        && App.getString((short) 1613).equals(file.lines[file.lines.length - 1]);
            }
        });
    }

    /**
     * The phone book (stubs/phonebook.txt through the PIM stand-in) is uploaded, bob matched, Carol invited with the server's template, the own number
     * validated.
     */
    @Test
    public void phoneBookMatchesInvitationAndOwnNumber() throws Exception {
        server = TestClient.startServer();
        final ChatScreen home = home();
        TestClient.choose(home, ChatScreen.PHONE_BOOK);
        TestClient.waitFor("bob matched, listed at home", new TestClient.Check() {
            public boolean ok() {
                return App.getUnmatchedEntries().length == 2 && ChatScreen.chatList.getItemCount() == 4;
            }
        });
        home.onKeyDown(MenuScreen.rightSoftKey, 0); // the result popup put aside
        TestClient.choose(home, ChatScreen.INVITE);
        fire(MainController.getNextTask(), 0);
        TestClient.waitFor("the template", new TestClient.Check() {
            public boolean ok() {
                return MainController.inviteTemplate != null && MainController.getNextTask() instanceof Screen;
            }
        });
        fire(MainController.getNextTask(), 0);
        TestClient.waitFor("the invitation", new TestClient.Check() {
            public boolean ok() {
                return ServiceProbe.invitations(server).contains("alice -> +31 6 5555 0103");
            }
        });

        TestClient.choose(home, ChatScreen.NUMBER);
        home.onNameEntered("+31612345001");
        TestClient.waitFor("the validation answer", new TestClient.Check() {
            public boolean ok() {
                return "31612345001".equals(MainController.validatedNumber);
            }
        });
        MainController.getNextTask().onKeyDown(MenuScreen.rightSoftKey, 0); // no code entered now
    }
}
