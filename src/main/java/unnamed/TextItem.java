/*
 * Non-interactive list item that paints nothing but reports half its font's height, so it only
 * takes up vertical space. A null font falls back to ResourceLoader's font for the current style.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends ListItem {
    private Font font;

    public boolean handlePointer(int x, int y) {
        return false;
    }

    public int getHeight() {
        return font.getHeight() / 2;
    }

    public boolean isFocusable() {
        return false;
    }

    public void paint(Graphics g) {
    }

    public TextItem(int x, int y, int w, int h, int leftRightPadding, int topBottomPadding, MenuScreen containerScreen, Font font) {
        super(x, y, w, h, leftRightPadding, topBottomPadding, containerScreen);
        if (font == null)
            this.font = ResourceLoader.getFont(ResourceLoader.getFontStyle());
        else
            this.font = font;
    }
}
