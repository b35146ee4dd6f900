package unnamed;

/**
 * Told of a state message and of a reset.
 */
public interface StateListener
{

    public abstract void onMessage(String message);

    public abstract void onReset();
}
