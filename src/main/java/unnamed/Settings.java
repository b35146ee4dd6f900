package unnamed;

/**
 * The user's settings, kept between runs by App.saveSettings and read back by App.getSettings:
 * the connection type (1 socket, 2 HTTP binding, 4 socket first, then HTTP binding), the server
 * to connect to, alert counts and vibration for chats and messages, the font size and the
 * one-time flags of the first run.
 */
public class Settings
{
    public int connectionType = 4;
    public String serverHost = "chatapp.example";
    public int serverPort = 5222;
    public String accountId;
    public int chatAlertCount = 1;
    public int chatVibration;
    public int messageAlertCount = 1;
    public int messageVibration;
    public int fontSize;
    public boolean connectEventSeen;
    public boolean singleAccount;
    public boolean recordingSupported;
    public boolean recordingAllowed = true;
    public boolean firstRunDone;
    public boolean contactsLoaded;
    public boolean restored;
    public boolean resumed;
    public boolean refreshRequested;
    public boolean refreshAll;
}
