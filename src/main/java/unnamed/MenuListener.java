package unnamed;

/**
 * Told when an entry of a popup menu is chosen, and given the soft keys (MenuScreen).
 */
public interface MenuListener {
    void onEnter(Popup entry);

    void openPopup(Popup entry);

    void onRightKey();

    void onFireKey();

    void onLeftKey();

    boolean canGoBack();
}
