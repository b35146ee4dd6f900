package unnamed;

/**
 * Marks a receiver of screen changes (MainController). Nothing is called through this type.
 */
public interface ScreenListener {
}
