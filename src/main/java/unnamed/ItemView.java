package unnamed;

/**
 * The texts and positions that ContactListPanel works out for one list row (a room, a user group
 * or a roster contact) and keeps until the item's view is made anew.
 */
public class ItemView
{
    public String label = "";
    public String unreadText = "";
    public int count;
    public String name = "";
    public int nameWidth;
    public int flags;
    public int iconX;
    public int rightX;
    public String statusPreview = "";
    public String fullText = "";

    /**
     * item is the room, group or contact the row shows; the view only holds its labels.
     */
    public ItemView(Object item)
    {
    }
}
