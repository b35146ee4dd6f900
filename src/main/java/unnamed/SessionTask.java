package unnamed;

/**
 * The room-creation screen: while it is current, the answers about the room being created (the
 * errors and the new room's configuration) go to it. An answer closes the popup shown over it.
 */
public class SessionTask extends PlainScreen implements ValueListener
{
    public SessionTask(int kind)
    {
        super(kind);
    }

    public void onAction(int i)
    {
        screenManager.closeActiveScreen();
    }

    public void onResult(int i)
    {
    }

    public void onEvent(int i)
    {
        screenManager.closeActiveScreen();
    }
}
