package unnamed;

/**
 * The status screen: a title and one message, shown over the other screens (showStatusScreen).
 * While it is the overlay, MainController ignores foreground and background changes.
 */
public class SelectScreen extends PlainScreen {
    private String heading;

    private SelectScreen(int type) {
        super(type);
    }

    public static SelectScreen create(int type) {
        return new SelectScreen(type);
    }

    /** Kept for the next layout, which sets it as the title. */
    public void setTitle(String text) {
        heading = text;
        if (text != null) {
            super.setTitle(text);
        }
    }

    /** The message is a string id. */
    public void setMessage(short message) {
        lines = new String[] {App.getString(message)};
    }

    public void resetState() {
        super.resetState();
        if (heading != null) {
            super.setTitle(heading);
        }
    }
}
