package unnamed;

/**
 * Marks the screen that items and dialogs lay themselves out in (MenuScreen). Nothing is called
 * through this type.
 */
public interface ScreenView {
}
