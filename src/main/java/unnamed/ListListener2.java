package unnamed;

/**
 * Told when the help panel opens (onPanelOpened: the content area shrinks by its height) and
 * when it closes (onPanelClosed: the content area grows back).
 */
public interface ListListener2 {
    void onPanelOpened();

    void onPanelClosed();
}
