package unnamed;

/**
 * Told when an avatar image has been loaded.
 */
public interface AvatarListener
{
}
