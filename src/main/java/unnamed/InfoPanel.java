package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help panel a screen may show above its soft-key bar. It opens when enabled, takes the
 * right soft key to close, and tells its listener when it opens and closes.
 */
public class InfoPanel {
    private final int type;
    private final Font labelFont;
    private final Font hintFont;
    private final ListListener2 listener;
    private boolean open;

    public InfoPanel(int type, Font labelFont, Font hintFont, ListListener2 listener) {
        this.type = type;
        this.labelFont = labelFont;
        this.hintFont = hintFont != null ? hintFont : labelFont;
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        if (enabled != open) {
            open = enabled;
            if (open)
                listener.onPanelOpened();
            else
                listener.onPanelClosed();
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        setEnabled(false);
    }

    public int getPanelHeight() {
        return hintFont.getHeight() + 4;
    }

    /** The right soft-key label while the panel is open. */
    public String getLabel() {
        return App.getString((short) 8);
    }

    public boolean acceptsKeys() {
        return open;
    }

    /** The right soft key closes the panel; other keys pass on. */
    public boolean processKey(int keyCode, int gameAction) {
        if (open && keyCode == MenuScreen.rightSoftKey) {
            close();
            return true;
        }
        return false;
    }

    public void render(Graphics g) {
        int h = getPanelHeight();
        int top = g.getClipY() + g.getClipHeight() - h;
        g.setColor(13553358);
        g.fillRect(0, top, g.getClipWidth(), h);
        g.setColor(0);
        g.drawLine(0, top, g.getClipWidth(), top);
    }
}
