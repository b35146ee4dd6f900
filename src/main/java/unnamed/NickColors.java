package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The header colours of the chat transcript (ChatMessageView): within one conversation each
 * nick (or JID) keeps its own gradient, the first one seen gets the default blue. Conversations
 * are counted by their place in the transcript's tab list.
 */
public class NickColors
{
    /** Gradient pairs: light (top) then dark. */
    private static final int[] COLORS = {
        0x6699CC, 0x336699,
        0x66CC99, 0x339966,
        0xCC6699, 0x993366,
        0x9999CC, 0x666699,
        0xCC9966, 0x996633,
        0x66CCCC, 0x339999 };

    private Vector tables = new Vector();

    /**
     * The transcript passes (false, false); what the two flags chose is not known, and no
     * caller passes anything else.
     */
    public NickColors(boolean first, boolean second)
    {
    }

    /**
     * The light (top) or dark colour of that nick in the conversation at that index.
     */
    public int getNickColor(int index, String nick, boolean top)
    {
        while (tables.size() <= index)
        {
            tables.addElement(new Hashtable());
        }
        Hashtable table = (Hashtable) tables.elementAt(index);
        String key = nick == null ? "" : nick.toLowerCase();
        Integer pair = (Integer) table.get(key);
        if (pair == null)
        {
            pair = new Integer(table.size() % (COLORS.length / 2));
            table.put(key, pair);
        }
        return COLORS[pair.intValue() * 2 + (top ? 0 : 1)];
    }

    /**
     * The conversation at that index was closed: later ones move up one place.
     */
    public void removeColors(int index)
    {
        if (index >= 0 && index < tables.size())
        {
            tables.removeElementAt(index);
        }
    }

    public void clearColors()
    {
        tables.removeAllElements();
    }
}
