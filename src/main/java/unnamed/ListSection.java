package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The header and check state of a list of phone-book entries shown in ContactListPanel: the
 * wrapped header lines drawn once above the first entry, and per entry whether it is checked.
 * style 0 draws check boxes, 1 radio buttons.
 */
public class ListSection
{
    public String[] headerLines;
    public int headerBoxHeight;
    public Font font;
    public int headerPadding;
    public boolean[] checked;
    public int style;
}
