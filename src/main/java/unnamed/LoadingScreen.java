package unnamed;

/**
 * Shows a contact's location: the nickname as title, then latitude, longitude and accuracy. Back
 * goes to the home screen, where the location was asked for.
 */
public class LoadingScreen extends PlainScreen {
    private String nick;

    public LoadingScreen(String nick, String latitude, String longitude, String accuracy) {
        super(0);
        this.nick = nick;
        lines = new String[] {latitude, longitude, accuracy};
    }

    public void resetState() {
        super.resetState();
        setTitle(nick);
    }
}
