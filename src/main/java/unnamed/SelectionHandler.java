package unnamed;

/**
 * Told which named entry the user picked in a mode 2 ChoiceListScreen (null when the list was
 * left with the right soft key).
 */
public interface SelectionHandler {
    void onSelected(NamedEntry entry);
}
