package unnamed;

/**
 * The account screen of one type (startBiTask).
 */
public class ChatWindow extends PlainScreen {
    public ChatWindow(int type) {
        super(type);
    }
}
