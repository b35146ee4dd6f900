package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A one-line title with an icon in front (a dialog's title bar). Text wider than the space left
 * of the icon scrolls to the left, one step every delay ms, between startScrolling and
 * stopScrolling, and starts over once it has gone by.
 */
public class ScrollText extends ListItem {
    private Image icon;
    private int iconMode;
    private int delay;
    private String text;
    private Font font;
    private int shift;
    private Timer timer;

    public ScrollText(int type, int anchor, int x, int y, int paddingTop, int paddingBottom, MenuScreen screen,
            Image icon, int iconMode, boolean focusable, int delay, String text, Font font) {
        super(type, anchor, x, y, paddingTop, paddingBottom, screen);
        this.icon = icon;
        this.iconMode = iconMode;
        this.delay = delay;
        this.font = font != null ? font : ResourceLoader.defaultFont;
        int h = this.font.getHeight();
        if (icon != null && icon.getHeight() > h)
            h = icon.getHeight();
        this.height = this.viewHeight = h;
        setText(text);
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        this.shift = 0;
    }

    private int getTextLeft() {
        return x + (icon != null ? icon.getWidth() + 2 : 0);
    }

    public void paint(Graphics g) {
        if (icon != null)
            g.drawImage(icon, x, y + height / 2, 6);
        int left = getTextLeft();
        g.setFont(font);
        g.setColor(0);
        g.setClip(left, y, width - left, height);
        g.drawString(text, left - shift, y, 20);
        if (screen != null)
            g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
    }

    /** Only a text wider than its space scrolls; a running scroll is kept. */
    public synchronized void startScrolling() {
        if (timer != null || font.stringWidth(text) <= width - getTextLeft())
            return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                shift += 2;
                if (shift > font.stringWidth(text))
                    shift = -(width - getTextLeft());
                invalidate();
            }
        }, delay, delay);
    }

    public synchronized void stopScrolling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        shift = 0;
    }
}
