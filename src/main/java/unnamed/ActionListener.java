package unnamed;

/**
 * Marks a receiver of connection and transfer results (MainController, ContactsScreen). Nothing is
 * called through this type.
 */
public interface ActionListener {
}
