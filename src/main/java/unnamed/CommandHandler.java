package unnamed;

/**
 * Marks a handler of queued commands (MainController). Nothing is called through this type.
 */
public interface CommandHandler {
}
