package unnamed;

/**
 * Marks a handler of menu actions (MainController). Nothing is called through this type.
 */
public interface ActionHandler {
}
