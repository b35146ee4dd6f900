package unnamed;

/**
 * A screen kept aside to be returned to (returnToChat). Its type tells what it shows; type 1
 * keeps an incoming message from opening its chat.
 */
public class SavedScreen extends PlainScreen {
    public SavedScreen(int type) {
        super(type);
    }

    public int getType() {
        return kind;
    }
}
