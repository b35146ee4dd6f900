/*
 * Tests sign-in, its failures and recovery, and sign-out against an in-process server. The @Before
 * starts a fresh server, and the @After stops the session and cuts the connection so no reconnect
 * reaches the next test. Most tests drive App's connection manager through TestClient.signIn or
 * connect. Others go the start-up's way, through handleLoginResponse and the login GameScreen with
 * key presses and onTextEntered. ServerProbe reads the server's side (who is online, what is
 * stored) and forces dropped or refused sockets. The connection runs on its own thread, so
 * outcomes are polled with waitFor, and loginStep 5 with an active connection counts as signed in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.ServerProbe;
import chatserver.StandInServer;

/** Sign in (SASL DIGEST-MD5, handshake, bind, session, roster), refusal, sign out. */
public class SignInTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestClient.startServer();
    }

    @After
    public void close() {
        TestClient.signOut();
    }

    /**
     * A check on whether the server counts the user online, used to wait in either direction.
     */
    private TestClient.Check online(final String user, final boolean online) {
        return new TestClient.Check() {
            public boolean ok() {
                return ServerProbe.isOnline(server, user) == online;
            }
        };
    }

    @Test
    public void signsInThroughSessionAndGetsItsRoster() throws Exception {
        TestClient.signIn("alice", "alicepass");
        assertTrue(ServerProbe.isOnline(server, "alice"));
        // A roster set from the client; the server's push back adds bob to the client's contacts.
        App.getConnectionManager().sendRosterItemSet("bob@chatapp.example", "Bob", 0, null);
        TestClient.waitFor("the roster push", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("bob@chatapp.example") != null;
            }
        });
        TestClient.signOut();
        // prepare inside signIn calls App.reset, so finding bob again shows he came from the
        // roster fetched at sign-in, not from a push.
        TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("the roster at sign-in", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("bob@chatapp.example") != null;
            }
        });
    }

    @Test
    public void wrongPasswordIsRefusedAndTheConnectionDropped() throws Exception {
        TestClient.connect("alice", "wrong");
        TestClient.waitFor("the refusal", new TestClient.Check() {
            public boolean ok() {
                // loginStep 1 with the manager inactive is taken as the refused state.
                return MainController.loginStep == 1 && !App.getConnectionManager().isActive();
            }
        });
        // There is no event to wait on, so the server gets a fixed pause to end alice's session
        // before she is checked offline.
        Thread.sleep(300);
        assertFalse(ServerProbe.isOnline(server, "alice"));
        assertFalse(App.isConnected());
    }

    @Test
    public void connectionTestStoresTheTransportThatWorkedAndSignsIn() throws Exception {
        TestClient.prepare("alice", "alicepass");
        // Type 4 runs the connection test; the assert below shows it stores type 1 for the socket
        // transport that answered.
        App.getSettings().connectionType = 4;
        App.getConnectionManager().startConnect();
        TestClient.waitFor("the session after the connection test", new TestClient.Check() {
            public boolean ok() {
                return MainController.loginStep == 5 && App.getConnectionManager().isActive();
            }
        });
        assertEquals(1, App.getSettings().connectionType);
    }

    /** Connection type 2: the login over HTTP binding, then a chat line each way. */
    @Test
    public void signsInOverHttpBindingAndChats() throws Exception {
        // Set after startServer, which stored type 1, and before signIn; the assert below shows
        // the manager then uses type 2.
        App.getSettings().connectionType = 2;
        final MainController controller = TestClient.signIn("alice", "alicepass");
        assertEquals(2, App.getConnectionManager().getConnectionType());
        controller.makeMainScreenCurrent();
        App.getConnectionManager().sendRosterItemSet("bob@chatapp.example", "Bob", 0, null);
        TestClient.waitFor("the roster push", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("bob@chatapp.example") != null;
            }
        });
        final Contact bob = App.findContact("bob@chatapp.example");
        ChatScreen.getInstance().openChat(bob);
        // openChat makes bob's chat current, so a line entered on the contact list goes to him.
        controller.getContactList().onTextEntered("hi bob");
        TestClient.waitFor("the line at bob's", new TestClient.Check() {
            public boolean ok() {
                // bob has no session here, so the line is looked for in what the server stores for
                // him.
                return ServerProbe.stored(server, "bob").toString().contains("<body>hi bob</body>");
            }
        });
        // A chat message from one of bob's full addresses, delivered straight to alice. The
        // transcript lookup works because bob's chat is still the one selected.
        chatserver.Xml m = new chatserver.Xml("message", "type", "chat", "id", "h1", "from",
                "bob@chatapp.example/phone", "to", "alice@chatapp.example");
        m.add(new chatserver.Xml("body")).text = "hello alice";
        ServerProbe.deliver(server, "alice@chatapp.example", m);
        TestClient.waitFor("bob's line in the chat", new TestClient.Check() {
            public boolean ok() throws Exception {
                return TestClient.transcript(bob).contains("hello alice");
            }
        });
    }

    /** Type 4 with the socket side refusing: the connection test falls back to HTTP binding and stores type 2. */
    @Test
    public void connectionTestFallsBackToHttpBinding() throws Exception {
        // With sockets refused, only HTTP binding can succeed, so type 4 must fall back to it.
        ServerProbe.refuseSockets(server);
        TestClient.prepare("alice", "alicepass");
        App.getSettings().connectionType = 4;
        App.getConnectionManager().startConnect();
        TestClient.waitFor("the session over HTTP binding", new TestClient.Check() {
            public boolean ok() {
                return MainController.loginStep == 5 && App.getConnectionManager().isActive()
                        && ServerProbe.isOnline(server, "alice");
            }
        });
        assertEquals(2, App.getConnectionManager().getConnectionType());
        // Both the type in use and the stored setting become 2.
        assertEquals(2, App.getSettings().connectionType);
    }

    @Test
    public void signOutClosesTheStream() throws Exception {
        MainController controller = TestClient.signIn("alice", "alicepass");
        controller.logout();
        // Waiting for the server to see alice offline confirms it took the closed stream as her
        // leaving.
        TestClient.waitFor("alice offline on the server", online("alice", false));
        assertFalse(App.getConnectionManager().isActive());
    }

    @Test
    public void ownFullJidIsTheBoundOne() throws Exception {
        TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("alice bound", online("alice", true));
        final chatserver.Peer bob = new chatserver.Peer(server, "bob");
        // The ping goes to the address the client gives as its own. An answer without type error
        // shows the server routed it to alice's session.
        bob.send("<iq type='get' id='own1' to='" + App.getOwnJid() + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        TestClient.waitFor("the answer from alice's stated jid", new TestClient.Check() {
            public boolean ok() {
                return bob.received().indexOf("id=\"own1\"") != -1;
            }
        });
        // The failure message is bob's whole received stream.
        assertFalse(bob.received(), bob.received().indexOf("type=\"error\"") != -1);
    }

    /** The stored presence: online once signed in (kept on the way home), so the next start connects. */
    @Test
    public void signedInStateIsStoredAndTheNextStartConnects() throws Exception {
        TestClient.signIn("alice", "alicepass");
        ResourceLoader.save("alice", "LTR");
        App.clearSession();
        // clearSession leaves the stored presence, which still reads online.
        assertTrue(App.loadPresence().online);
        TestClient.signOut();
        MainController controller = TestClient.prepare("nobody", "none");
        // currentUser is cleared so handleLoginResponse runs as a fresh start. Reaching loginStep
        // 5 as nobody/none then depends on what alice's session stored.
        App.currentUser = null;
        controller.handleLoginResponse();
        TestClient.waitFor("the session of the next start", new TestClient.Check() {
            public boolean ok() {
                return MainController.loginStep == 5 && App.getConnectionManager().isActive();
            }
        });
        controller.logout();
        // logout stores the presence as offline.
        assertFalse(App.loadPresence().online);
    }

    /** A connection the server drops: the client sees it down, then the runner signs in again. */
    @Test
    public void droppedConnectionIsSignedInAgain() throws Exception {
        TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("alice bound", online("alice", true));
        // The server cuts alice's connection; the test makes no call to restore it.
        ServerProbe.drop(server, "alice");
        TestClient.waitFor("the drop seen", new TestClient.Check() {
            public boolean ok() {
                return !App.getConnectionManager().isActive();
            }
        });
        // The program reconnects by itself, within the 10 seconds that waitFor allows.
        TestClient.waitFor("the session again", new TestClient.Check() {
            public boolean ok() {
                return MainController.loginStep == 5 && App.getConnectionManager().isActive()
                        && ServerProbe.isOnline(server, "alice");
            }
        });
    }

    /** The server goes away (every attempt fails) and comes back: the client signs in again by itself. */
    @Test
    public void serverGoneAndBackIsSignedInAgain() throws Exception {
        TestClient.signIn("alice", "alicepass");
        // The listener is closed first, so the reconnects after the drop, during the 8-second
        // sleep, all fail.
        TestClient.stopServer();
        ServerProbe.drop(server, "alice");
        Thread.sleep(8000);
        assertFalse(App.getConnectionManager().isActive());
        // A new server on a new port; startServer also updates settings.serverPort, which the
        // client's later attempts reach.
        server = TestClient.startServer();
        TestClient.waitFor("the session on the server again", online("alice", true));
    }

    /**
     * Sign-in with no server: once the connection test's two attempts fail, the refused login's dialog tells it; its OK
     * brings back the login step, where the login signs in once a server answers.
     */
    @Test
    public void connectionTestWithNoServerEndsInTheLoginStep() throws Exception {
        TestClient.stopServer();
        App.writeRecord("presence", new byte[0]);
        MainController controller = TestClient.prepare("alice", "alicepass");
        ResourceLoader.save("alice", "LTR");
        App.currentUser = null;
        controller.handleLoginResponse();
        TestClient.waitFor("the failure's dialog", new TestClient.Check() {
            public boolean ok() {
                Screen d = MainController.activeDialog;
                // Recognised as the screen shown, with string 489 as its first line.
                return d != null && MainController.getNextTask() == d && App.getString((short) 489).equals(d.lines[0]);
            }
        });
        TestClient.keys("L");
        // The dialog's OK leaves the login step in state 7, the same state checked after the wrong
        // password below.
        assertEquals(7, MainController.gameScreen.getState());
        server = TestClient.startServer();
        // FIRE, then the name and then the password through onTextEntered, in the order the login
        // step asks for them.
        controller.handleKeyPress(-5);
        MainController.gameScreen.onTextEntered("alice");
        MainController.gameScreen.onTextEntered("alicepass");
        TestClient.waitFor("the session on the server", online("alice", true));
    }

    /**
     * The start by keys: with nothing stored, the login step asks for the name (an empty one refused)
     * and the password through the text entry's listener (a wrong one shows the refusal's dialog,
     * whose OK key brings the login step back), stores them, signs in and hands over to
     * the home screen, which lists bob with his presence; sign-out from its options menu returns to
     * the login step, and signing in again (as bob) works.
     */
    @Test
    public void loginStepSignsInToTheHomeScreenAndSignOutComesBack() throws Exception {
        chatserver.Peer alice = new chatserver.Peer(server, "alice");
        chatserver.Peer bob = new chatserver.Peer(server, "bob");
        // alice subscribes to bob and bob accepts, both as raw peers, so alice's roster later
        // lists bob.
        alice.send("<presence type='subscribe' to='bob@chatapp.example'/>");
        bob.send("<presence type='subscribed' to='alice@chatapp.example'/>");
        // alice's raw session ends before the program signs in as alice.
        alice.leave();
        // bob's bare presence makes him online for the online count checked below.
        bob.send("<presence/>");
        App.writeRecord("login", new byte[0]);
        App.writeRecord("presence", new byte[0]);
        final MainController controller = TestClient.prepare("alice", "");
        App.currentUser = null;
        controller.handleLoginResponse();
        assertEquals(16, MainController.gameScreen.getState());
        // Two FIREs take the login step from state 16 to 17.
        controller.handleKeyPress(-5);
        controller.handleKeyPress(-5);
        assertEquals(17, MainController.gameScreen.getState());
        // A blank name is refused, and the step's private message becomes string 610.
        MainController.gameScreen.onTextEntered(" ");
        assertEquals(App.getString((short) 610), loginMessage());
        controller.handleKeyPress(-5);
        MainController.gameScreen.onTextEntered("alice");
        MainController.gameScreen.onTextEntered("wrong");
        TestClient.waitFor("the refusal's dialog", new TestClient.Check() {
            public boolean ok() {
                Screen d = MainController.activeDialog;
                return d != null && MainController.getNextTask() == d && App.getString((short) 902).equals(d.lines[0]);
            }
        });
        // The left soft key acts as the refusal dialog's OK and brings back state 7.
        controller.handleKeyPress(MenuScreen.leftSoftKey);
        assertEquals(7, MainController.gameScreen.getState());
        controller.handleKeyPress(-5);
        MainController.gameScreen.onTextEntered("alice");
        MainController.gameScreen.onTextEntered("alicepass");
        TestClient.waitFor("the home screen", new TestClient.Check() {
            public boolean ok() {
                // gameScreen null shows the login step was released on the hand-over to the home
                // screen.
                return MainController.getNextTask() == ChatScreen.getInstance() && MainController.gameScreen == null;
            }
        });
        assertEquals("alice", ResourceLoader.loadName());
        TestClient.waitFor("bob listed and online", new TestClient.Check() {
            public boolean ok() {
                // More than two home rows and one online contact mean bob is listed with his
                // presence.
                return ChatScreen.chatList.getItemCount() > 2 && App.getPrimaryAccount().getOnlineCount() == 1;
            }
        });
        // a key acts once: the left soft key's press and release leave the options menu open
        controller.handleKeyPress(MenuScreen.leftSoftKey);
        controller.handleKeyRelease(MenuScreen.leftSoftKey);
        java.lang.reflect.Field open = MenuScreen.class.getDeclaredField("popupOpen");
        open.setAccessible(true);
        // popupOpen is private. true after both press and release shows the release did not act
        // again and close the menu.
        assertTrue(open.getBoolean(ChatScreen.getInstance()));
        controller.handleKeyPress(MenuScreen.rightSoftKey);
        controller.handleKeyRelease(MenuScreen.rightSoftKey);
        // choose opens the options menu itself and picks entry 903; the wait below confirms it
        // signs alice out.
        TestClient.choose(ChatScreen.getInstance(), 903);
        TestClient.waitFor("alice offline on the server", online("alice", false));
        // Back at the login step, two FIREs, then bob's name and password, sign in again.
        controller.handleKeyPress(-5);
        controller.handleKeyPress(-5);
        MainController.gameScreen.onTextEntered("bob");
        MainController.gameScreen.onTextEntered("bobpass");
        TestClient.waitFor("bob's home screen", new TestClient.Check() {
            public boolean ok() {
                return ServerProbe.isOnline(server, "bob") && MainController.gameScreen == null;
            }
        });
    }

    private static String loginMessage() throws Exception {
        // The message field is private to GameScreen, so it is read by reflection from the current
        // login step.
        java.lang.reflect.Field message = GameScreen.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(MainController.gameScreen);
    }
}
