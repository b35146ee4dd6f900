package unnamed;

/**
 * The listener type of the dialog that MainController.saveOwnProfile opens while a profile is
 * saved; it only needs to be a ValueListener.
 */
public interface Storage extends ValueListener
{
}
