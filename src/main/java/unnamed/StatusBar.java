package unnamed;

/**
 * The status bar. MainController declares a field of this type and uses none of it.
 */
public class StatusBar {
}
