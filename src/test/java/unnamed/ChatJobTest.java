package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chatserver.ServerProbe;
import chatserver.StandInServer;
import chatserver.Xml;

/** One-to-one chat from the home screen into the chat screen, user groups, and the pickers of the named entries and contacts in a chat's text box. */
public class ChatJobTest {
    private static final String BOB = "bob@chatapp.example";
    private static final String CAROL = "carol@chatapp.example";
    private StandInServer server;
    private MainController controller;

    @Before
    public void setUp() throws Exception {
        server = TestClient.startServer();
        // the chats of earlier tests dropped and made anew before the connection's thread can list
        // them (making them takes the screens' lock, which a rebuild of the list must not wait for)
        TestClient.prepare("alice", "alicepass").clearChatState();
        MainController.getInstance().getContactList();
        controller = TestClient.signIn("alice", "alicepass");
        controller.makeMainScreenCurrent();
        App.getConnectionManager().sendRosterItemSet(BOB, "Bob", 0, null);
        App.getConnectionManager().sendRosterItemSet(CAROL, "Carol", 0, null);
        TestClient.waitFor("bob and carol in the roster", new TestClient.Check() {
            public boolean ok() {
                return App.findContact(BOB) != null && App.findContact(CAROL) != null;
            }
        });
    }

    @After
    public void tearDown() {
        TestClient.signOut();
    }

    /** A contact writes to alice (a chat message, with a chat state when given). */
    private void from(String jid, String body, String state) {
        Xml m = new Xml("message", "type", "chat", "id", "m" + body.length(), "from", jid + "/phone",
                "to", "alice@chatapp.example");
        m.add(new Xml("body")).text = body;
        if (state != null) {
            m.add(new Xml(state, "xmlns", "http://jabber.org/protocol/chatstates"));
        }
        ServerProbe.deliver(server, "alice@chatapp.example", m);
    }

    /** The chat's transcript lines, the times (hh:mm) written as hh:mm, joined with |. */
    private static String lines(Object chat) throws Exception {
        return String.join("|", TestClient.transcript(chat)).replaceAll("\\d\\d:\\d\\d", "hh:mm");
    }

    private void waitForLine(final Object chat, final String line) throws Exception {
        TestClient.waitFor(line, new TestClient.Check() {
            public boolean ok() throws Exception {
                return lines(chat).endsWith(line);
            }
        });
    }

    /** The line typed in the text box that FIRE on the chat screen opens, then OK. */
    private static void type(String text) throws Exception {
        MainController.getNextTask().onKeyDown(-5, Canvas.FIRE);
        AlertManager box = MainController.getRoomForm();
        box.setString(text);
        java.lang.reflect.Field ok = AlertManager.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((javax.microedition.lcdui.Command) ok.get(box), box);
    }

    private void waitForBob(final String text) throws Exception {
        TestClient.waitFor(text, new TestClient.Check() {
            public boolean ok() {
                return ServerProbe.stored(server, "bob").toString().contains(text);
            }
        });
    }

    private void waitForGroups(final String contact, final String groups) throws Exception {
        TestClient.waitFor(contact + " in " + groups, new TestClient.Check() {
            public boolean ok() {
                return String.valueOf(ServerProbe.rosterGroups(server, "alice", contact)).equals(groups);
            }
        });
    }

    /** Presses D until the groups screen's row of this group is focused. */
    private void focusGroup(Account group) throws Exception {
        java.lang.reflect.Field field = ContactsScreen.class.getDeclaredField("itemsShown");
        field.setAccessible(true);
        ContactsScreen groups = (ContactsScreen) MainController.getNextTask();
        while (groups.selectedIndex < ((java.util.Vector) field.get(groups)).indexOf(group)) {
            TestClient.keys("D");
        }
    }

    /** User groups by keys from the home screen's options: a user group is made with a member, renamed and deleted (roster sets). */
    @Test
    public void userGroupsAreRosterGroups() throws Exception {
        ChatScreen.getInstance().layout();
        TestClient.choose(ChatScreen.getInstance(), 192);
        TestClient.choose(MainController.getNextTask(), 2);
        TestClient.enter("Friends", "okCommand");
        // the member editor: bob checked, OK, then OK on the notice
        for (int i = App.getAllContacts(false).indexOf(App.findContact(BOB)); i > 0; i--) {
            TestClient.keys("D");
        }
        TestClient.keys("FLL");
        waitForGroups(BOB, "[Friends]");
        assertEquals("[]", ServerProbe.rosterGroups(server, "alice", CAROL).toString());
        assertTrue(MainController.getNextTask() instanceof ContactsScreen);
        // signed in afresh, the roster's groups are the user groups again
        TestClient.signOut();
        controller = TestClient.signIn("alice", "alicepass");
        TestClient.waitFor("Friends listed", new TestClient.Check() {
            public boolean ok() {
                return App.findAccount("Friends") != null;
            }
        });
        Account friends = App.findAccount("Friends");
        assertEquals(Arrays.asList(App.findContact(BOB)), friends.getContacts());
        final String[] renamedHere = App.findContact(BOB).groups;
        // the group's popup, Edit group, Rename
        controller.showContactsScreen(2);
        focusGroup(friends);
        TestClient.keys("FDFDF");
        TestClient.enter("Pals", "okCommand");
        TestClient.keys("L");
        waitForGroups(BOB, "[Pals]");
        TestClient.waitFor("the rename's push", new TestClient.Check() {
            public boolean ok() {
                return App.findContact(BOB).groups != renamedHere;
            }
        });
        assertEquals(friends, App.findAccount("Pals"));
        // text typed in the group's chat goes to each member
        controller.getContactList().select(friends);
        controller.getContactList().onTextEntered("hi pals");
        waitForBob("<body>hi pals</body>");
        // Delete asks first: no keeps the group, yes deletes it
        controller.showContactsScreen(2);
        focusGroup(friends);
        TestClient.keys("FDFDDFR");
        assertEquals(friends, App.findAccount("Pals"));
        focusGroup(friends);
        TestClient.keys("FDFDDFL");
        waitForGroups(BOB, "[]");
        assertNull(App.findAccount("Pals"));
    }

    /** FIRE on the home screen's row of this item (down from the top until it is focused). */
    private static void fireOnRow(Object item) {
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        for (int i = 0; i < 9 && ChatScreen.chatList.getItem(ChatScreen.chatList.getSelectedIndex()) != item; i++) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        home.onKeyDown(-5, Canvas.FIRE);
    }

    /** The user group "team" with bob (a roster group). */
    private Account team() throws Exception {
        App.getConnectionManager().sendRosterItemSet(BOB, "Bob", 0, new String[] {"team"});
        TestClient.waitFor("team with bob", new TestClient.Check() {
            public boolean ok() {
                return App.findAccount("team") != null && App.findAccount("team").getContacts().contains(App.findContact(BOB));
            }
        });
        return App.findAccount("team");
    }

    /** User groups: FIRE on the home screen's "All contacts" row opens the groups screen. */
    @Test
    public void allContactsRowOpensTheGroupsScreen() throws Exception {
        fireOnRow(App.getPrimaryAccount());
        assertTrue(MainController.getNextTask() instanceof ContactsScreen);
    }

    /** User groups: Open on the groups screen lists the group on the home screen, its row and then its members only. */
    @Test
    public void openedGroupShowsOnTheHomeScreen() throws Exception {
        Account team = team();
        controller.showContactsScreen(2);
        focusGroup(team);
        TestClient.keys("FF");
        assertSame(ChatScreen.getInstance(), MainController.getNextTask());
        int rows = ChatScreen.chatList.getItemCount();
        assertEquals(team, ChatScreen.chatList.getItem(rows - 2));
        assertEquals(App.findContact(BOB), ChatScreen.chatList.getItem(rows - 1));
    }

    /** User groups: Group actions, Send message asks for the text, which goes to each member with an id of the server's. */
    @Test
    public void sendMessageGoesToTheGroupsMembers() throws Exception {
        Account team = team();
        final chatserver.Peer bob = new chatserver.Peer(server, "bob");
        ServerProbe.deliver(server, "alice@chatapp.example", new Xml("presence", "from", BOB + "/peer", "to", "alice@chatapp.example"));
        TestClient.waitFor("bob online", new TestClient.Check() {
            public boolean ok() {
                return App.findContact(BOB).isOnline();
            }
        });
        final AlertManager before = MainController.getRoomForm();
        controller.showContactsScreen(2);
        focusGroup(team);
        TestClient.keys("FDFDDF");
        TestClient.waitFor("the text box", new TestClient.Check() {
            public boolean ok() {
                return MainController.getRoomForm() != before;
            }
        });
        TestClient.enter("hello team", "okCommand");
        TestClient.waitFor("the message at bob", new TestClient.Check() {
            public boolean ok() {
                return bob.received().matches("(?s).*<message[^>]* id=\"[^\"]+\"[^>]*><body>hello team</body>.*");
            }
        });
    }

    /**
     * The pickers in a chat's text box: a template goes in at the caret, and the contact picker (FIRE on
     * it empty does nothing) puts the picked phone-book number in; each goes back to the chat and the box.
     */
    @Test
    public void pickersFillTheChatTextBox() throws Exception {
        App.removeAllEntries();
        App.saveEntries(new NamedEntry[] {new NamedEntry("", "on my way")});
        java.lang.reflect.Field field = App.class.getDeclaredField("phonebook");
        field.setAccessible(true);
        ((java.util.Vector) field.get(null)).removeAllElements();
        ChatScreen.getInstance().openChat(App.findContact(BOB));
        TestClient.keys("F");
        TestClient.enter("I am ", "templateCommand");
        TestClient.keys("F");
        assertEquals("I am on my way", MainController.getRoomForm().getString());
        assertSame(controller.getContactList(), MainController.getNextTask());
        TestClient.enter("x", "contactCommand");
        TestClient.keys("FR");
        assertEquals("x", MainController.getRoomForm().getString());
        App.addPhonebookEntry(new ContactEntry("Dave", "+15550100", 0, "7"));
        TestClient.enter("x", "contactCommand");
        TestClient.keys("F");
        assertEquals("+15550100", MainController.getRoomForm().getString());
        assertSame(controller.getContactList(), MainController.getNextTask());
        TestClient.enter("", "backCommand");
        ((java.util.Vector) field.get(null)).removeAllElements();
        App.removeAllEntries();
    }

    /**
     * One-to-one chat from the home screen: FIRE on bob's row shows his chat, a line typed there goes to bob and
     * stands under one's own nick; bob's answer comes under his; carol's line tells bob's chat (163)
     * and marks her open chat's row unread; Back goes home.
     */
    @Test
    public void chatFromTheHomeScreen() throws Exception {
        Contact bob = App.findContact(BOB);
        Contact carol = App.findContact(CAROL);
        ChatScreen home = ChatScreen.getInstance();
        home.layout();
        for (int i = 0; i < 9 && ChatScreen.chatList.getItem(ChatScreen.chatList.getSelectedIndex()) != bob; i++) {
            home.onKeyDown(-2, Canvas.DOWN);
        }
        home.onKeyDown(-5, Canvas.FIRE);
        ContactIndex chat = (ContactIndex) MainController.getNextTask();
        assertEquals(bob, chat.getCurrent());
        type("hi bob");
        waitForBob("<body>hi bob</body>");
        from(BOB, "hello alice", null);
        waitForLine(bob, "hello alice");
        from(CAROL, "are you there", null);
        waitForLine(bob, "[note:NEW]New message from Carol");
        assertEquals("[nick:You][time:hh:mm]|hi bob|[nick:Bob][time:hh:mm]|hello alice|[note:NEW]New message from Carol",
                lines(bob));
        assertEquals("[nick:Carol][time:hh:mm]|are you there", lines(carol));
        assertEquals(bob, chat.getCurrent());
        assertTrue(App.getChatManager().getOpenChats().contains(carol));
        assertEquals("*", carol.getView().unreadText);
        chat.onKeyDown(MenuScreen.rightSoftKey, 0);
        assertEquals(home, MainController.getNextTask());
    }

    /** A chat closed left of the shown one: one's own next line still goes to the shown chat. */
    @Test
    public void closingAnEarlierChatKeepsTheShownOne() throws Exception {
        Contact bob = App.findContact(BOB);
        ContactIndex index = controller.getContactList();
        index.addChat(App.findContact(CAROL));
        index.select(bob);
        index.remove(App.findContact(CAROL));
        index.onTextEntered("still bob");
        assertEquals("[nick:You][time:hh:mm]|still bob", lines(bob));
    }

    /** The colours of the gradient lines (the transcript's headers among them) that the shown screen paints. */
    private java.util.List<Integer> gradientColours() {
        final java.util.List<Integer> colours = new java.util.ArrayList<Integer>();
        controller.paint(new TestClient.ImageGraphics() {
            public void setColor(int r, int g, int b) {
                colours.add((r << 16) | (g << 8) | b);
            }
        });
        return colours;
    }

    /** A chat closed left of the shown one: the shown chat's header keeps its colour (the first nick's blue, not the second's green). */
    @Test
    public void closingAnEarlierChatKeepsTheShownOnesColours() throws Exception {
        Contact bob = App.findContact(BOB);
        Contact carol = App.findContact(CAROL);
        ChatScreen.getInstance().layout();
        ChatScreen.getInstance().openChat(carol);
        from(CAROL, "carol here", null);
        waitForLine(carol, "carol here");
        gradientColours();
        from(BOB, "bob here", null);
        waitForLine(bob, "bob here");
        ChatScreen.getInstance().openChat(bob);
        assertTrue(gradientColours().contains(0x6699CC));
        controller.getContactList().remove(carol);
        java.util.List<Integer> colours = gradientColours();
        assertTrue(colours.contains(0x6699CC));
        assertFalse(colours.contains(0x66CC99));
    }

    @Test
    public void chatStatesGoOutOnlyOnceTheContactShowedItHasThem() throws Exception {
        Contact bob = App.findContact(BOB);
        ChatScreen.getInstance().openChat(bob);
        controller.getContactList().onTextEntered("first");
        waitForBob("<body>first</body></message>");
        from(BOB, "typing works", "active");
        waitForLine(bob, "typing works");
        controller.getContactList().onTextEntered("second");
        waitForBob("<body>second</body><active xmlns=\"http://jabber.org/protocol/chatstates\"/>");
    }
}
