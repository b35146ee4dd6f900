package unnamed;

/**
 * A search screen of one type with one number (startCwTask clears the search first).
 */
public class DialogScreen extends PlainScreen {
    private int value;

    public DialogScreen(int type, int value) {
        super(type);
        this.value = value;
    }
}
