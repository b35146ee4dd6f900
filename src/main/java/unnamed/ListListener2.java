package unnamed;

/**
 * Told when the help panel opens (updateTotalHeight: the content area shrinks by its height) and
 * when it closes (onResume: the content area grows back).
 */
public interface ListListener2 {
    void updateTotalHeight();

    void onResume();
}
