package unnamed;

/**
 * Holds the item that has the input focus across screens, if any.
 */
public class FocusManager {
    private static ListItem focusedItem;

    public static ListItem getFocusedItem() {
        return focusedItem;
    }
}
