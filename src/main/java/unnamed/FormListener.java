package unnamed;

/**
 * Marks the owner a MessageDialog was built for. The dialog only keeps it; nothing is called
 * through this type.
 */
public interface FormListener {
}
