package unnamed;

/**
 * Told of a state message and of a reset.
 */
public interface StateListener
{
}
