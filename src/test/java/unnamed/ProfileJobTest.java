package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.Peer;
import chatserver.ServiceProbe;
import chatserver.StandInServer;

/** Profiles and location, avatars, and the phone book (invitations, validation). */
public class ProfileJobTest {

    private StandInServer server;
    private MainController controller;

    @Before
    public void startServer() throws Exception {
        server = TestClient.startServer();
    }

    @After
    public void close() {
        App.getProfile().statusMessage = "";
        TestClient.signOut();
    }

    /** Signs in; the controller and account instance are the ones the MIDlet's constructor sets. */
    private MainController signIn(String user) throws Exception {
        controller = TestClient.signIn(user, user + "pass");
        for (String name : new String[] {"instance", "accountInfo"}) {
            Field f = MainController.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("instance") ? controller : App.create(controller));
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

    /** alice and bob on each other's roster; bob's session is left open. */
    private Peer mutual() throws Exception {
        Peer alice = new Peer(server, "alice");
        Peer bob = new Peer(server, "bob");
        alice.send("<presence type='subscribe' to='bob@chatapp.example'/>");
        bob.send("<presence type='subscribed' to='alice@chatapp.example'/>");
        bob.send("<presence type='subscribe' to='alice@chatapp.example'/>");
        alice.send("<presence type='subscribed' to='bob@chatapp.example'/>");
        alice.leave();
        return bob;
    }

    /** The home screen with bob, reached by down keys, selected. */
    private ChatScreen homeWithBobSelected() throws Exception {
        TestClient.waitFor("bob in the roster", new TestClient.Check() {
            public boolean ok() {
                return App.findContact("bob@chatapp.example") != null;
            }
        });
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        controller.setNextTaskAndNotify(home);
        for (int i = 0; i < 5 && home.getSelectedContacts().length == 0; i++) {
            home.onKeyDown(-2, Canvas.DOWN);
            paint();
        }
        assertEquals("bob@chatapp.example", home.getSelectedContacts()[0].jid);
        return home;
    }

    /** Paints the shown screen as the canvas does; returns its pixels. */
    private int[] paint() {
        Image image = Image.createImage(176, 208);
        controller.paint(image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /**
     * FIRE on the "me" area opens the own profile (none stored: empty fields); FIRE on a field
     * opens the text entry, OK there saves the profile and the server's answer shows it again.
     * The status field is the own status text: the "me" area shows it and it goes out with the
     * presence (bob gets it), again after a sign-out from the menu and a sign-in.
     */
    @Test
    public void ownProfileIsEditedAndSavedFromTheMeArea() throws Exception {
        final Peer bob = mutual();
        bob.send("<presence/>");
        signIn("alice");
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        home.onKeyDown(-5, Canvas.FIRE);
        waitForScreen(ChatHistory.class, "[> nickname: ,   status: ,");
        MenuScreen profile = MainController.getNextTask();
        profile.onKeyDown(-2, Canvas.DOWN);
        profile.onKeyDown(-5, Canvas.FIRE);
        TestClient.enter("At lunch", "okCommand");
        waitForScreen(ChatHistory.class, "[> nickname: ,   status: At lunch,");
        assertEquals("At lunch", ServiceProbe.profileField(server, "alice", "status"));
        for (final int times : new int[] {1, 2}) {
            TestClient.waitFor("the status text to bob", new TestClient.Check() {
                public boolean ok() {
                    return bob.received().split("<status>At lunch</status>", -1).length > times;
                }
            });
            assertEquals("At lunch", App.getProfile().getStatusMessage());
            if (times == 1) {
                TestClient.choose(home, 903);
                signIn("alice");
            }
        }
    }

    /**
     * The options menu on the own row, selected at start: the own profile and the own location
     * (none known); then on a selected contact: his profile, then his location.
     */
    @Test
    public void profileAndLocationFromTheOptionsMenu() throws Exception {
        Peer bob = mutual();
        bob.send("<iq type='set' id='p1' to='uprofile.chatapp.example'><profile xmlns='http://jabber.org/protocol/profile'>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='locality'><value>Delft</value></field></x></profile></iq>");
        bob.send("<iq type='set' id='g1'><geoloc xmlns='http://jabber.org/protocol/geoloc'><lat>52.01</lat>"
                + "<lon>4.36</lon><accuracy>20</accuracy></geoloc></iq>");
        signIn("alice");
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        controller.setNextTaskAndNotify(home);
        // the list is kept from an earlier sign-in: up keys to the own row
        for (int i = 0; i < 5 && ChatScreen.chatList.getSelectedIndex() != 0; i++) {
            home.onKeyDown(-1, Canvas.UP);
            paint();
        }
        TestClient.choose(home, 417);
        waitForScreen(ChatHistory.class, "[> nickname: ,   status: ,");
        TestClient.choose(home, 1501);
        waitForScreen(Screen.class, App.getText((short) 225, "alice"));
        home = homeWithBobSelected();
        TestClient.choose(home, 417);
        waitForScreen(ChatHistory.class, "[locality: Delft]");
        TestClient.choose(home, 1501);
        waitForScreen(LoadingScreen.class, "52.01, 4.36, 20");
        bob.leave();
    }

    @Test
    public void unknownProfileTellsSo() throws Exception {
        signIn("alice");
        App.getConnectionManager().sendProfileRequest("carol@chatapp.example", 0);
        waitForScreen(Screen.class, App.getString((short) 417));
    }

    /** The own avatar shows in the "me" area, bob's on his row once selected by keys; both fetched in-band. */
    @Test
    public void avatarsShowInTheMeAreaAndOnTheSelectedRow() throws Exception {
        ServiceProbe.putAvatar(server, "alice", png(0x00ff00));
        ServiceProbe.putAvatar(server, "bob", png(0x0000ff));
        mutual().leave();
        signIn("alice");
        homeWithBobSelected();
        for (final int color : new int[] {0x00ff00, 0x0000ff}) {
            TestClient.waitFor("the avatar drawn", new TestClient.Check() {
                public boolean ok() {
                    for (int pixel : paint()) {
                        if ((pixel & 0xffffff) == color) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private static byte[] png(int color) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) {
            image.setRGB(i % 32, i / 32, color);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void phoneBookIsUploadedAndMatchesComeBack() throws Exception {
        signIn("alice");
        // the upload state startPollingConnect sets before the device read (the entries are handed over here instead)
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
}
