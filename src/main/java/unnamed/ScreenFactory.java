package unnamed;

/**
 * Builds the screen for a code (startCodedTask). The argument is shown as its text.
 */
public class ScreenFactory {
    public static MenuScreen create(short code, Object arg) {
        PlainScreen screen = new PlainScreen(code);
        if (arg != null) {
            screen.lines = new String[] {String.valueOf(arg)};
        }
        return screen;
    }
}
