package unnamed;


/**
 * Receives connection changes, status codes and roster updates.
 */
public interface ConnectionListener
{

    public abstract void onStatusCode(int code);

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onBusyChanged(boolean busy);

    public abstract void onRosterUpdate(Contact entries[]);
}
