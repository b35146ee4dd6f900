package unnamed;

/**
 * The settings screen (startBiTask from the home screen's options, and the coded screen 7 that
 * the templates list goes back to). A bar a setting, changed with Left and Right: the alert tones
 * and vibration (in steps of 250 ms) of chats and of messages, the font size and the connection
 * type. A change is stored at once (App.saveSettings) and so kept for the next run. The options
 * menu opens the templates (the named entries); Back goes home.
 */
public class ChatWindow extends PlainScreen {
    // a bar's place in the font-size order small, medium, large <-> Settings.fontSize (and back)
    private static final int[] FONT_SIZES = {1, 0, 2};
    // a bar's place <-> Settings.connectionType: socket, HTTP binding, socket then HTTP binding
    private static final int[] CONNECTION_TYPES = {1, 2, 4};
    private SliderField[] bars;

    public ChatWindow(int type) {
        super(type);
    }

    public void resetState() {
        super.resetState();
        setTitle(App.getString((short) 1700));
        Settings settings = App.getSettings();
        int connection = settings.connectionType == 4 ? 2 : settings.connectionType - 1;
        int[] values = {settings.chatAlertCount, settings.messageAlertCount, settings.chatVibration / 250, settings.messageVibration / 250,
            FONT_SIZES[settings.fontSize], connection};
        String[] texts = {App.getString((short) 1701), App.getString((short) 1702), App.getString((short) 1703),
            App.getString((short) 1704), App.formatString((short) 1705, App.getString((short) (1707 + values[4]))),
            App.formatString((short) 1706, App.getString((short) (1710 + connection)))};
        bars = new SliderField[texts.length];
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SliderField(0, 20, 4, 0, 2, 2, this, labelFont, texts[i], 8, i < 2 ? 3 : i < 4 ? 4 : 2, false);
            bars[i].setNotifyOnChange(false);
            bars[i].setSelectedIndex(values[i]);
            bars[i].setNotifyOnChange(true);
            addItem(bars[i]);
        }
        setMenu(new Popup[] {new Popup(584, App.getString((short) 584))});
    }

    /** A bar was moved: the settings take its value, are stored, and the screen shows them anew. */
    public void onScrollFrame(int index) {
        Settings settings = App.getSettings();
        settings.chatAlertCount = bars[0].getSelectedIndex();
        settings.messageAlertCount = bars[1].getSelectedIndex();
        settings.chatVibration = bars[2].getSelectedIndex() * 250;
        settings.messageVibration = bars[3].getSelectedIndex() * 250;
        settings.fontSize = FONT_SIZES[bars[4].getSelectedIndex()];
        settings.connectionType = CONNECTION_TYPES[bars[5].getSelectedIndex()];
        App.saveSettings(settings);
        close();
        selectItem(index);
        scrollToItem(index);
    }

    public void openPopup(Popup popup) {
        screenManager.startServiceTask(1, null);
    }

    protected void onBack() {
        screenManager.cleanUp(false);
    }
}
