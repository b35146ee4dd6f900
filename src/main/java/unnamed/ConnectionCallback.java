package unnamed;

/**
 * Told when a message arrives: 1 a normal (inbox) message, 2 a chat message, 3 a group-chat
 * message. The receiver of chat events is MainController (App registers it with the connection
 * manager, as it does the stanza listener).
 */
public interface ConnectionCallback
{

    public abstract void onIncoming(int kind);
}
