package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet (start class). The first start makes the MainController, shows its canvas and
 * restores the stored login or opens the login screen; later starts bring the session back to the
 * foreground. It answers the device questions of the rest of the client: platform, brand and
 * model, version, app properties, and the platform requests.
 */
public class ChatApp extends MIDlet
{
    private static ChatApp instance;
    private static boolean inBackground;
    private MainController controller;

    public ChatApp()
    {
        instance = this;
    }

    protected void startApp()
    {
        inBackground = false;
        if (controller == null)
        {
            controller = new MainController(this);
            MainController.startMidlet(this);
            controller.showMainCanvas();
            controller.handleLoginResponse();
        }
        else
        {
            controller.markReady();
        }
    }

    protected void pauseApp()
    {
        inBackground = true;
        if (controller != null)
        {
            controller.pauseSession();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public static ChatApp getInstance()
    {
        return instance;
    }

    /**
     * Ends the application.
     */
    public static void exit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static boolean isInBackground()
    {
        return inBackground;
    }

    public static void bringToFront()
    {
        Display display = Display.getDisplay(instance);
        inBackground = false;
        display.setCurrent(display.getCurrent());
    }

    /**
     * An event of the connection test: the application comes to the front to show its outcome.
     */
    public static void handleEvent()
    {
        bringToFront();
    }

    public static boolean canOpenUrls()
    {
        return true;
    }

    /**
     * After a platform request the application keeps running; the canvas is shown again.
     */
    public static void afterPlatformRequest()
    {
        bringToFront();
    }

    public static String getProperty(String name)
    {
        return instance == null ? null : instance.getAppProperty(name);
    }

    /**
     * "major.minor.build" from MIDlet-Version, or "0.0.0".
     */
    public static String getVersion()
    {
        String version = getProperty("MIDlet-Version");
        return version == null ? "0.0.0" : version;
    }

    public static String getPlatform()
    {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "unknown" : platform;
    }

    /**
     * The brand: the platform name up to its first '/', '_' or ' '.
     */
    public static String getBrand()
    {
        String platform = getPlatform();
        for (int i = 0; i < platform.length(); i++)
        {
            char c = platform.charAt(i);
            if (c == '/' || c == '_' || c == ' ')
            {
                return platform.substring(0, i);
            }
        }
        return platform;
    }

    /**
     * The model: the platform name after the brand, or the whole name when it has no brand part.
     */
    public static String getModel()
    {
        String platform = getPlatform();
        String brand = getBrand();
        return brand.length() < platform.length() ? platform.substring(brand.length() + 1) : platform;
    }

    public static String getDeviceType()
    {
        return getBrand();
    }

    public static String getDeviceModel()
    {
        return getModel();
    }

    /**
     * This device's id: the platform name.
     */
    public static String getDeviceId()
    {
        return getPlatform();
    }
}
