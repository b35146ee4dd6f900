package unnamed;

/**
 * Each callback receives only an int code.
 */
public interface ValueListener
{

    public abstract void onAction(int i);

    public abstract void onResult(int i);

    public abstract void onEvent(int i);
}
