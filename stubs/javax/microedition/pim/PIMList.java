package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/** Stand-in (see PIM): a list of PIM items. */
public abstract class PIMList
{
    private final Vector items;

    PIMList(Vector items)
    {
        this.items = items;
    }

    public Enumeration items() throws PIMException
    {
        return items.elements();
    }

    public void close() throws PIMException
    {
    }
}
