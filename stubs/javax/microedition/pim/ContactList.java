package javax.microedition.pim;

import java.util.Vector;

/** Stand-in (see PIM): the device's contact list. */
public class ContactList extends PIMList
{
    ContactList(Vector items)
    {
        super(items);
    }
}
