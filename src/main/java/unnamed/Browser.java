package unnamed;

/**
 * The web view passed to showBrowser. Every caller passes null; nothing is called through it.
 */
public interface Browser {
}
