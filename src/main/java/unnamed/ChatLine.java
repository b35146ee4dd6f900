package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One line of the chat transcript (ChatMessageView), and also one part of such a line.
 * A line holds either plain text (header, notice or body text) or, when its message had
 * emoticons, a Vector of parts. A part is a ChatLine with a text value (iconIndex -1) or an
 * emoticon (iconIndex = its place in CODES; value = the code typed).
 */
public class ChatLine
{
    /** The emoticon codes a message is searched for, and the icon drawn for each. */
    static final String[] CODES = { ":-)", ":)", ":-(", ":(", ";-)", ";)", ":-D", ":D", ":-P", ":P" };
    static final String[] ICONS = { "smile", "smile", "sad", "sad", "wink", "wink", "grin", "grin", "tongue", "tongue" };

    public String text;
    public boolean mine;
    public Vector parts;
    /** 2 when the line has emoticon parts. */
    public int type;
    public int iconIndex = -1;
    public String value;

    public ChatLine(String text)
    {
        this.text = text;
    }

    public ChatLine(String text, boolean mine)
    {
        this.text = text;
        this.mine = mine;
    }

    public ChatLine(Vector parts)
    {
        this.parts = parts;
        this.type = 2;
    }

    private ChatLine(String value, int iconIndex)
    {
        this.value = value;
        this.iconIndex = iconIndex;
    }

    /**
     * A message as one line: plain text (type 0), or parts (type 2) when it has emoticons.
     */
    public static ChatLine parse(String message)
    {
        Vector found = new Vector();
        int start = 0;
        boolean icons = false;
        int i = 0;
        while (i < message.length())
        {
            int code = codeAt(message, i);
            if (code == -1)
            {
                i++;
                continue;
            }
            if (i > start)
            {
                found.addElement(new ChatLine(message.substring(start, i), -1));
            }
            found.addElement(new ChatLine(CODES[code], code));
            icons = true;
            i += CODES[code].length();
            start = i;
        }
        if (!icons)
        {
            return new ChatLine(message);
        }
        if (start < message.length())
        {
            found.addElement(new ChatLine(message.substring(start), -1));
        }
        return new ChatLine(found);
    }

    private static int codeAt(String s, int i)
    {
        for (int c = 0; c < CODES.length; c++)
        {
            if (s.startsWith(CODES[c], i))
            {
                return c;
            }
        }
        return -1;
    }

    private ChatLine part(int i)
    {
        return (ChatLine) parts.elementAt(i);
    }

    public String getPartText(int i)
    {
        return part(i).value;
    }

    public boolean isImagePart(int i)
    {
        return part(i).iconIndex != -1;
    }

    public int getPartType(int i)
    {
        return part(i).iconIndex;
    }

    /**
     * The emoticon's icon, or null when it has none (the caller leaves an icon's width).
     */
    public Image getPartImage(int i)
    {
        int icon = part(i).iconIndex;
        return icon < 0 ? null : ResourceLoader.loadIcon(ICONS[icon]);
    }

    private static int iconWidth(int icon)
    {
        Image image = ResourceLoader.loadIcon(ICONS[icon]);
        return image == null ? App.getIconWidth() : image.getWidth();
    }

    /**
     * The parts laid out in lines of at most width pixels; text parts break at spaces (the space
     * at a break is dropped), a word longer than a line is cut.
     */
    public ChatLine[] wrap(Font font, int width)
    {
        Vector lines = new Vector();
        Vector line = new Vector();
        int x = 0;
        for (int i = 0; i < parts.size(); i++)
        {
            ChatLine p = part(i);
            if (p.iconIndex != -1)
            {
                int w = iconWidth(p.iconIndex);
                if (x + w > width && line.size() > 0)
                {
                    lines.addElement(new ChatLine(line));
                    line = new Vector();
                    x = 0;
                }
                line.addElement(new ChatLine(p.value, p.iconIndex));
                x += w;
                continue;
            }
            String rest = p.value;
            while (rest.length() > 0)
            {
                int fit = rest.length();
                while (fit > 0 && x + font.substringWidth(rest, 0, fit) > width)
                {
                    int space = rest.lastIndexOf(' ', fit - 1);
                    fit = space > 0 ? space : fit - 1;
                }
                if (fit == 0 && line.size() == 0)
                {
                    fit = 1;
                }
                if (fit > 0)
                {
                    line.addElement(new ChatLine(rest.substring(0, fit), -1));
                    x += font.substringWidth(rest, 0, fit);
                    rest = rest.substring(fit);
                }
                if (rest.length() > 0)
                {
                    lines.addElement(new ChatLine(line));
                    line = new Vector();
                    x = 0;
                    if (rest.charAt(0) == ' ')
                    {
                        rest = rest.substring(1);
                    }
                }
            }
        }
        if (line.size() > 0)
        {
            lines.addElement(new ChatLine(line));
        }
        ChatLine[] result = new ChatLine[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
