package unnamed;

/**
 * Told when a message arrives: 1 a normal (inbox) message, 2 a chat message, 3 a group-chat
 * message.
 */
public interface ConnectionCallback
{

    public abstract void onIncoming(int kind);
}
