package unnamed;

/**
 * Told the answer to a dialog or a choice list (Screen, ChatHistory): onConfirm(type) for yes,
 * onCancel(type) for no or back, onChoice(n) for the answer or line chosen, from 1.
 */
public interface ValueListener
{

    public abstract void onCancel(int type);

    public abstract void onChoice(int choice);

    public abstract void onConfirm(int type);
}
