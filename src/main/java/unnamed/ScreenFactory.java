package unnamed;

/**
 * Builds the screen for a code (startCodedTask). The argument is shown as its text. Code 7, where
 * the templates list goes back to, is the settings screen that opens it.
 */
public class ScreenFactory {
    public static MenuScreen create(short code, Object arg) {
        if (code == 7) {
            return new ChatWindow(code);
        }
        PlainScreen screen = new PlainScreen(code);
        if (arg != null) {
            screen.lines = new String[] {String.valueOf(arg)};
        }
        return screen;
    }
}
