package unnamed;

import java.util.Vector;

/**
 * A growing list of strings, used by the text helpers of ContactListPanel to collect lines and
 * fields before they are copied into an array.
 */
public class StringList
{
    private Vector items = new Vector();

    public void add(String s)
    {
        items.addElement(s);
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Copies the strings into array when it is large enough, else into a new array of the size.
     */
    public Object[] toArray(Object[] array)
    {
        if (array.length < items.size())
        {
            array = new String[items.size()];
        }
        items.copyInto(array);
        return array;
    }
}
