package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.ServiceProbe;
import chatserver.StandInServer;

/** Jobs 10 (profiles, location), 11 (avatars) and 13 (phone book, invitations, validation). */
public class ProfileJobTest {

    private StandInServer server;
    private MainController controller;

    @Before
    public void startServer() throws Exception {
        server = TestClient.startServer();
    }

    @After
    public void close() {
        TestClient.signOut();
    }

    /** Signs in; the controller and account instance are the ones the MIDlet's constructor sets. */
    private MainController signIn(String user) throws Exception {
        controller = TestClient.signIn(user, user + "pass");
        for (String name : new String[] {"instance", "accountInfo"}) {
            Field f = MainController.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("instance") ? (Object) controller : App.create(controller));
        }
        return controller;
    }

    /** The text lines a shown screen draws. */
    static String lines(Object screen) throws Exception {
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("lines");
                f.setAccessible(true);
                return Arrays.toString((String[]) f.get(screen));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return "";
    }

    private void waitForScreen(final Class<?> kind, final String text) throws Exception {
        TestClient.waitFor(kind.getSimpleName() + " showing " + text, new TestClient.Check() {
            public boolean ok() throws Exception {
                MenuScreen s = MainController.getNextTask();
                return kind.isInstance(s) && lines(s).contains(text);
            }
        });
    }

    @Test
    public void ownProfileIsSavedAndAnothersIsShown() throws Exception {
        signIn("bob");
        Response values = new Response();
        values.nickname = "Bobby";
        values.locality = "Delft";
        controller.sendBtCommand(values, 5);
        final MenuScreen progress = MainController.activeDialog;
        TestClient.waitFor("the saved profile, its progress dialog closed", new TestClient.Check() {
            public boolean ok() {
                return "Bobby".equals(ServiceProbe.profileField(server, "bob", "nickname"))
                        && MainController.getNextTask() != progress;
            }
        });
        TestClient.signOut();
        signIn("alice");
        App.getConnectionManager().sendStatusFor("bob@chatapp.example", 0);
        waitForScreen(ChatHistory.class, "Delft");
    }

    @Test
    public void unknownProfileTellsSo() throws Exception {
        signIn("alice");
        App.getConnectionManager().sendStatusFor("carol@chatapp.example", 0);
        waitForScreen(Screen.class, App.getString((short) 417));
    }

    @Test
    public void avatarsAreDiscoveredRequestedAndFetchedInBand() throws Exception {
        byte[] png = readAll(getClass().getResourceAsStream("/images/no_avatar.png"));
        ServiceProbe.putAvatar(server, "alice", png);
        ServiceProbe.putAvatar(server, "bob", png);
        signIn("alice");
        TestClient.waitFor("the own avatar after discovery", new TestClient.Check() {
            public boolean ok() {
                return App.getProfile().avatar != null;
            }
        });
        MainController.getSession().select("bob@chatapp.example");
        TestClient.waitFor("bob's avatar", new TestClient.Check() {
            public boolean ok() {
                return MainController.getSession().getAvatar("bob@chatapp.example") != null;
            }
        });
        assertTrue(controller.active3);
    }

    static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void phoneBookIsUploadedAndMatchesComeBack() throws Exception {
        signIn("alice");
        // the upload state startPollingConnect sets before the device read (no PIM in this host)
        Field f = MainController.class.getDeclaredField("lastStatus");
        f.setAccessible(true);
        f.set(null, (short) 1);
        // 250 entries go in two batches; the phone book is stored after the last batch's result
        Command[] book = new Command[250];
        book[0] = new Command("1", "Bobby", new String[] {"+31 6 1234 5002"}, 0);
        for (int i = 1; i < book.length; i++) {
            book[i] = new Command(String.valueOf(i + 1), "Nobody", new String[] {"+31 6 9999 " + (1000 + i)}, 0);
        }
        controller.onPhoneBookLoaded(book);
        TestClient.waitFor("bob matched, the phone book stored", new TestClient.Check() {
            public boolean ok() {
                return "250".equals(new String(App.readRecord("phonebook") == null ? new byte[0] : App.readRecord("phonebook")))
                        && App.getMatchedContacts().size() == 1
                        && "bob@chatapp.example".equals(((Contact) App.getMatchedContacts().elementAt(0)).jid);
            }
        });
    }

    @Test
    public void invitationTemplateAndValidationAnswersAreRead() throws Exception {
        signIn("alice");
        MainController.invitationSent = false;
        MainController.inviteTemplate = MainController.validatedNumber = null;
        ChatConnectionManager manager = App.getConnectionManager();
        manager.sendSmsTemplateQuery("eng");
        manager.sendInviteSms(new String[] {"+31611112222"}, "eng");
        manager.sendValidate("get", null, null, null);
        TestClient.waitFor("the template, invitation and validation answers", new TestClient.Check() {
            public boolean ok() {
                return MainController.invitationSent && MainController.inviteTemplate != null
                        && MainController.validatedNumber != null;
            }
        });
        assertTrue(ServiceProbe.invitations(server).contains("alice -> +31611112222"));
        assertTrue(MainController.inviteTemplate.contains("alice@chatapp.example"));
        assertTrue(MainController.numberVerified && MainController.validatedNumber.equals("+31612345001"));
    }

    @Test
    public void locationAnswerOpensTheLocationScreen() throws Exception {
        Peer bob = new Peer(server, "bob");
        bob.send("<iq type='set' id='g1'><geoloc xmlns='http://jabber.org/protocol/geoloc'><lat>52.01</lat>"
                + "<lon>4.36</lon><accuracy>20</accuracy></geoloc></iq>");
        signIn("alice");
        App.getConnectionManager().sendRosterSetNew(MainController.geolocRequest(App.getOwnJid(), "bob@chatapp.example"));
        waitForScreen(LoadingScreen.class, "52.01, 4.36, 20");
        bob.leave();
    }
}
