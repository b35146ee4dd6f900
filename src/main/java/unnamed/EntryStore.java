package unnamed;

import java.util.Vector;

/**
 * The stored named entries (NamedEntry), in their stored order.
 */
public class EntryStore
{
    private Vector entries;

    public EntryStore(Vector entries)
    {
        this.entries = entries;
    }

    public Vector getEntries()
    {
        return entries;
    }
}
