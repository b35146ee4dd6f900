package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The paint type that screens and items draw on: the canvas's Graphics, passed on call by call.
 * Also holds the layout direction (0 left to right, 1 right to left) that key handling reads.
 */
public class Graphics2 {
    public static int direction;

    private final Graphics g;

    public Graphics2(Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public Font getFont() {
        return g.getFont();
    }

    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        g.fillRoundRect(x, y, w, h, aw, ah);
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        g.drawRoundRect(x, y, w, h, aw, ah);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }
}
