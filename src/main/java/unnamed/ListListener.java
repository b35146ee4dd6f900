package unnamed;

/**
 * Gets the text the user typed in the text box that showBrowser opened.
 */
public interface ListListener {
    void onTextEntered(String text);
}
