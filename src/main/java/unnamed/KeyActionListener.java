package unnamed;

/**
 * Marks a receiver of canvas key presses (MainController). Nothing is called through this type.
 */
public interface KeyActionListener {
}
