package unnamed;

/**
 * Marks a receiver of soft-key actions (MainController). Nothing is called through this type.
 */
public interface Action {
}
