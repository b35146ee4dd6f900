package unnamed;

import java.io.InputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import chatserver.StandInServer;

/**
 * Shared test helper: the record store emulator (in memory), the stand-in server in this process
 * on 127.0.0.1 (a free port), and a client signed in through ChatConnectionManager the way the
 * program does it (reconnect -> socket, SASL DIGEST-MD5, handshake, bind, session, roster).
 * Accounts: stubs/accounts.txt (alice/alicepass, bob/bobpass, ...).
 */
public final class TestClient {

    /** A condition waited for. */
    public interface Check {
        boolean ok() throws Exception;
    }

    /** The last URL the client asked the platform to open. */
    public static String requested;
    private static boolean emulatorSet;
    private static ServerSocket listener;

    private TestClient() {
    }

    /** Record stores in memory; set once per JVM. */
    public static synchronized void setUpEmulator() {
        if (emulatorSet) {
            return;
        }
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return stores;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return TestClient.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                requested = url;
                return false;
            }
        });
        stores.init(MIDletBridge.getMicroEmulator());
        setUpDevice();
        emulatorSet = true;
    }

    /** A device without a window (the emulator's default one), so that canvases and fonts can be made. */
    private static void setUpDevice() {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            // images by name from the class path (the emulator looks them up through the running
            // MIDlet, which tests have not)
            private final DeviceDisplay display = new J2SEDeviceDisplay(this) {
                public javax.microedition.lcdui.Image createImage(String name) throws java.io.IOException {
                    InputStream in = TestClient.class.getResourceAsStream(name);
                    if (in == null) {
                        throw new java.io.IOException(name);
                    }
                    return createImage(in);
                }
            };
            private final FontManager fonts = new J2SEFontManager();

            // takes the repaint requests of the display's event thread (nothing is drawn)
            private final DisplayComponent screen = new DisplayComponent() {
                public void addDisplayRepaintListener(org.microemu.app.ui.DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(org.microemu.app.ui.DisplayRepaintListener l) {
                }

                public org.microemu.device.MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int width, int height) {
                }
            };

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestClient.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, TestClient.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a fresh stand-in server (the one before is closed) and points the client's settings
     * (socket transport, host, port) at it.
     */
    public static synchronized StandInServer startServer() throws Exception {
        setUpEmulator();
        if (listener != null) {
            listener.close();
        }
        StandInServer server = new StandInServer("chatapp.example");
        listener = server.start("stubs/accounts.txt", 0);
        Settings settings = App.getSettings();
        settings.connectionType = 1;
        App.setServer("127.0.0.1");
        settings.serverPort = listener.getLocalPort();
        return server;
    }

    /** The server stops taking connections (its open sessions stay until dropped). */
    public static synchronized void stopServer() throws Exception {
        listener.close();
    }

    /**
     * A fresh controller and connection manager for this user and password, not connected yet:
     * made by the MIDlet's constructor call, behind its start-up check (which refuses here).
     */
    public static MainController prepare(String user, String password) {
        try {
            new MainController(new ChatApp());
        } catch (RuntimeException refused) {
            // the start-up check: the tests begin behind it
        }
        MainController controller = MainController.getInstance();
        App.reset();
        App.currentUser = user;
        App.setPassword(password.getBytes());
        return controller;
    }

    /** Starts the connection for this user and password without waiting; returns the controller. */
    public static MainController connect(String user, String password) {
        MainController controller = prepare(user, password);
        App.getConnectionManager().reconnect();
        return controller;
    }

    /**
     * Signs the user in and waits until the session is established and the roster has been
     * asked for and answered (MainController.loginStep 5, connection active).
     */
    public static MainController signIn(String user, String password) throws Exception {
        MainController controller = connect(user, password);
        waitFor("session for " + user, new Check() {
            public boolean ok() {
                return MainController.loginStep == 5 && App.getConnectionManager().isActive();
            }
        });
        return controller;
    }

    /**
     * Closes the client's connection (the stream end, then the socket); the session no longer runs,
     * so nothing of it connects again in a later test.
     */
    public static void signOut() {
        try {
            java.lang.reflect.Field running = MainController.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(MainController.getInstance(), false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        App.getConnectionManager().disconnect();
    }

    /** The text of each line the chat screen's transcript (ChatMessageView) holds for the chat. */
    public static java.util.List<String> transcript(Object chat) throws Exception {
        ChatMessageView view = (ChatMessageView) MainController.getInstance().getContactList().getSelectedItem();
        java.lang.reflect.Field f = ChatMessageView.class.getDeclaredField("groups");
        f.setAccessible(true);
        java.util.List<String> lines = new java.util.ArrayList<String>();
        int i = view.getItems().indexOf(chat);
        java.util.Vector groups = (java.util.Vector) f.get(view);
        for (Object line : i == -1 || i >= groups.size() ? new Object[0] : ((java.util.Vector) groups.elementAt(i)).toArray()) {
            lines.add(((ChatLine) line).text);
        }
        return lines;
    }

    /**
     * Opens the screen's options menu (left soft key), moves down to the entry of this id and
     * chooses it (FIRE), as a user does; fails when the menu has no such entry. No rebuild of the
     * screen comes between these keys (a user sees the menu made anew and starts again).
     */
    public static void choose(MenuScreen screen, int id) throws Exception {
        synchronized (MenuScreen.rebuild) {
            screen.onKeyDown(MenuScreen.leftSoftKey, 0);
            java.lang.reflect.Field menuField = MenuScreen.class.getDeclaredField("menu");
            menuField.setAccessible(true);
            Popup menu = (Popup) menuField.get(screen);
            for (int i = 0; menu.entries[menu.focus].id != id; i++) {
                if (i > menu.entries.length) {
                    throw new AssertionError("no menu entry " + id);
                }
                screen.onKeyDown(-2, Canvas.DOWN);
            }
            screen.onKeyDown(-5, Canvas.FIRE);
        }
    }

    /**
     * Presses keys on the screen shown, as the canvas hands them on: L and R the soft keys, U and D
     * up and down, < and > left and right, F fire.
     */
    public static void keys(String keys) {
        for (char k : keys.toCharArray()) {
            int i = "LRUD<>F".indexOf(k);
            MainController.getNextTask().onKeyDown(new int[] {MenuScreen.leftSoftKey, MenuScreen.rightSoftKey,
                -1, -2, -3, -4, -5}[i], new int[] {0, 0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE}[i]);
        }
    }

    /** Types the text into the text box shown and gives it its command of this field name (okCommand, ...). */
    public static void enter(String text, String command) throws Exception {
        AlertManager box = MainController.getRoomForm();
        box.setString(text);
        java.lang.reflect.Field field = AlertManager.class.getDeclaredField(command);
        field.setAccessible(true);
        box.commandAction((javax.microedition.lcdui.Command) field.get(box), box);
    }

    /** Waits up to 10 s for the check, failing with the text when it does not come. */
    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The graphics that Image.getGraphics gives for a new 176 x 208 image (the emulator's own,
     * clipped to the whole image), as a class that a test extends to record what a paint draws.
     */
    public static class ImageGraphics extends J2SEDisplayGraphics {
        public ImageGraphics() {
            this((J2SEMutableImage) javax.microedition.lcdui.Image.createImage(176, 208));
        }

        private ImageGraphics(J2SEMutableImage image) {
            super(clipped(image), image);
        }

        private static java.awt.Graphics2D clipped(J2SEMutableImage image) {
            java.awt.Graphics2D g = (java.awt.Graphics2D) image.getImage().getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            return g;
        }
    }
}
