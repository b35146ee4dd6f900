package unnamed;

/**
 * Marks a receiver of help-panel events (MainController). Nothing is called through this type.
 */
public interface InfoListener {
}
