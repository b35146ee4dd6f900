package unnamed;


/**
 * Receives connection changes (an attempt connected or failed, a connection lost), status codes
 * and roster updates.
 */
public interface ConnectionListener
{

    public abstract void onStatusCode(int code);

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onConnectionLost(boolean busy);

    public abstract void onRosterUpdate(Contact entries[]);
}
