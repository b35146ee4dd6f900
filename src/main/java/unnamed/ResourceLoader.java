package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The device's resources: images and icons by name (/images/NAME.png), fonts,
 * the shared row and bar backgrounds, the service names, the language and media support, and the
 * stored login (name, password, text direction).
 *
 * The instance (MainController.account) plays the alert sounds: a count of tones of a category.
 */
public class ResourceLoader
{
    public static int buildNumber = 1;
    public static boolean nickChanged;
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static Hashtable images = new Hashtable();
    private static Vector gateways;

    private String category;
    private int count;
    private Thread player;

    // ---- images ----

    private static Image load(String path)
    {
        Image image = (Image) images.get(path);
        if (image == null)
        {
            try
            {
                image = Image.createImage(path);
                images.put(path, image);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return image;
    }

    /**
     * The image of that name, or null when there is none.
     */
    public static Image loadImage(String name)
    {
        return load("/images/" + name + ".png");
    }

    public static Image loadIcon(String name)
    {
        return name == null ? null : load("/images/" + name + ".png");
    }

    public static Image getIcon()
    {
        return loadIcon("chatapp");
    }

    public static Image getProtocolIcon(String protocol)
    {
        return loadIcon(protocol);
    }

    public static Image getOfflineProtocolIcon(String protocol)
    {
        return loadIcon(protocol + "_off");
    }

    /**
     * The image turned by a Sprite transform (6 = 270 degrees).
     */
    public static Image transform(Image image, int transform)
    {
        if (image == null)
        {
            return null;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
    }

    // ---- fonts ----

    /**
     * The font size of the font-size setting (0 medium, 1 small, 2 large).
     */
    public static int getFontSize()
    {
        int size = App.getSettings().fontSize;
        return size == 1 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    }

    public static int getFontStyle()
    {
        return getFontSize();
    }

    public static int getTitleFontStyle()
    {
        return getFontSize();
    }

    public static Font getFont(int size)
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    }

    public static Font getBoldFont(int size)
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    public static Font createFont(int size)
    {
        return getFont(size);
    }

    public static Font createBoldFont(int size)
    {
        return getBoldFont(size);
    }

    /**
     * The bold font of nicknames in chats, by the font-size setting.
     */
    public static Font getNickFont(int fontSize)
    {
        return getBoldFont(fontSize == 1 ? Font.SIZE_SMALL : fontSize == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    public static int getFontHeight(Font font)
    {
        return font.getHeight();
    }

    public static int getBaseline(Font font)
    {
        return font.getBaselinePosition();
    }

    public static int getBaselineOffset(Font font)
    {
        return font.getBaselinePosition() + 1;
    }

    /**
     * Where the baseline of a text line drawn from a row's top lies.
     */
    public static int getTextOffset(Font font)
    {
        return font.getBaselinePosition() + 2;
    }

    // ---- backgrounds ----

    /**
     * Fills a box with a gradient from colour from to colour to, top to bottom (vertical) or left
     * to right.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, boolean vertical)
    {
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++)
        {
            int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i / Math.max(steps, 1);
            int gr = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i / Math.max(steps, 1);
            int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / Math.max(steps, 1);
            g.setColor(r, gr, b);
            if (vertical)
            {
                g.drawLine(x, y + i, x + w - 1, y + i);
            }
            else
            {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int from, int to, boolean vertical)
    {
        fillGradient(g, x, y, w, h, from, to, !vertical);
        g.setColor(to);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A list row from x to x2 with a gradient background.
     */
    public static void drawRow(Graphics g, int x, int y, int x2, int h, int from, int to, boolean vertical)
    {
        fillGradient(g, x, y, x2 - x, h, from, to, !vertical);
    }

    public static void drawItemBackground(Graphics g, int x, int y, int w, int h)
    {
        fillGradient(g, x, y, w, h, 0xFFFFFF, 0xE6E6E6, true);
    }

    public static void drawSelectedBackground(Graphics g, int x, int y, int w, int h)
    {
        fillGradient(g, x, y, w, h, 0xFE6500, 0xCD3400, true);
    }

    public static void drawTitleBar(Graphics g, int x, int y, int w, int h)
    {
        fillGradient(g, x, y, w, h, 0x4D4D4D, 0x1A1A1A, true);
    }

    /** The image whose height is the scroll step of a screen's list. */
    public static Image arrowImage = loadImage("arrow");

    /** The thumb of a screen's scroll bar; style 1 is the plain orange thumb. */
    public static void fillScrollThumb(Graphics g, int x, int y, int w, int h, int style)
    {
        fillGradient(g, x, y, w, h, 0xFE6500, 0xCD3400, false);
    }

    // ---- names ----

    /**
     * The shown name of a service (gateway) id; unknown ids are shown as they are.
     */
    public static String getLocalizedName(String id)
    {
        String[][] names = {{"aim", "AIM"}, {"buzzaa", "Buzzaa"}, {"voipnim", "VoipNIM"}, {"google", "Google"},
            {"gtalk", "Google Talk"}, {"icq", "ICQ"}, {"live", "Windows Live"}, {"chatapp", "Chatapp"},
            {"yahoo", "Yahoo"}, {"skype", "Skype"}, {"hyves", "Hyves"}, {"gadugadu", "Gadu-Gadu"},
            {"myspace", "MySpace"}, {"fb", "Facebook"}, {"twitter", "Twitter"}};
        for (int i = 0; i < names.length; i++)
        {
            if (names[i][0].equals(id))
            {
                return names[i][1];
            }
        }
        return id;
    }

    public static String localize(String id)
    {
        return getLocalizedName(id);
    }

    /**
     * The ids of the gateways whose presences carry a user name.
     */
    public static Vector getGateways()
    {
        if (gateways == null)
        {
            gateways = new Vector();
            String[] ids = {"aim", "icq", "live", "yahoo", "gtalk", "skype", "fb", "myspace", "twitter", "gadugadu", "hyves"};
            for (int i = 0; i < ids.length; i++)
            {
                gateways.addElement(ids[i]);
            }
        }
        return gateways;
    }

    // ---- device ----

    /**
     * The two-letter language of the device locale, "en" when it has none.
     */
    public static String getLanguage()
    {
        String locale = System.getProperty("microedition.locale");
        return locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2).toLowerCase();
    }

    public static boolean isAutoConnect()
    {
        return "true".equals(ChatApp.getProperty("Auto-Connect"));
    }

    /**
     * Whether the device can record audio.
     */
    public static boolean canCaptureAudio()
    {
        return "true".equals(System.getProperty("supports.audio.capture"));
    }

    public static boolean supportsContentType(String type)
    {
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; types != null && i < types.length; i++)
        {
            if (types[i].equals(type))
            {
                return true;
            }
        }
        return false;
    }

    // ---- stored login ----

    private static String[] loadLogin()
    {
        byte[] data = App.readRecord("login");
        if (data == null)
        {
            return null;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            return new String[] {in.readUTF(), in.readUTF(), in.readUTF()};
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String loadName()
    {
        String[] login = loadLogin();
        return login == null || login[0].length() == 0 ? null : login[0];
    }

    public static byte[] loadPassword()
    {
        String[] login = loadLogin();
        return login == null || login[1].length() == 0 ? null : Base64.decode(login[1]);
    }

    public static String loadDirection()
    {
        String[] login = loadLogin();
        return login == null ? "" : login[2];
    }

    /**
     * Stores the login name and the text direction ("LTR" or "RTL") with the password set, and
     * this device's id.
     */
    public static void save(String name, String direction)
    {
        try
        {
            byte[] password = App.getPassword();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name == null ? "" : name);
            out.writeUTF(password == null ? "" : Base64.encode(password));
            out.writeUTF(direction == null ? "" : direction);
            App.writeRecord("login", bytes.toByteArray());
            App.writeRecord("device", ChatApp.getDeviceId().getBytes());
        }
        catch (Exception e)
        {
            App.logError(e);
        }
    }

    // ---- alert sounds (the instance) ----

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public boolean isPlaying()
    {
        return player != null && player.isAlive();
    }

    /**
     * Plays count tones of the category on a thread of their own.
     */
    public void start()
    {
        stop();
        final int note = "chat".equals(category) ? 72 : 67;
        final int times = count;
        player = new Thread()
        {
            public void run()
            {
                try
                {
                    for (int i = 0; i < times && player == this; i++)
                    {
                        Manager.playTone(note, 150, 80);
                        Thread.sleep(300);
                    }
                }
                catch (Exception e)
                {
                }
            }
        };
        player.start();
    }

    public void stop()
    {
        player = null;
    }

    public void alert(String category, int count)
    {
        setCategory(category);
        setCount(count);
        start();
    }

    /**
     * The device's soft-key codes: LSK left, RSK right.
     */
    public Hashtable getProperties()
    {
        Hashtable table = new Hashtable();
        table.put("LSK", new Integer(-6));
        table.put("RSK", new Integer(-7));
        return table;
    }
}
