package unnamed;

/**
 * A row of the contact list that stands for an action rather than a contact. Type 1 is the
 * pending-items row: choosing it opens the list of pending items.
 */
public class ActionItem
{
    private int type;

    public ActionItem(short type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
