package unnamed;

/**
 * Marks a receiver of account and presence events (MainController, ContactsScreen). Nothing is
 * called through this type.
 */
public interface ActionListener2 {
}
