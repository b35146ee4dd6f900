package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that shows a title and a few lines of text. It is the base of the screens that
 * MainController opens by kind. The left soft key and FIRE call onAccept, the right soft key
 * calls onBack, which by default closes the overlay and returns to the current screen, or goes
 * home from a task screen.
 */
public class PlainScreen extends MenuScreen {
    protected int kind;
    protected String[] lines;

    public PlainScreen(int kind) {
        this.kind = kind;
    }

    public void updateLayout() {
    }

    public void onRightKey() {
        onBack();
    }

    public void onLeftKey() {
        onAccept();
    }

    public void onFireKey() {
        onAccept();
    }

    public void openPopup(Popup popup) {
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /** Labels the right soft key Back (string 6); subclasses add the left label. */
    public void resetState() {
        setRightLabel(App.getString((short) 6));
    }

    protected void onAccept() {
    }

    /** An overlay returns to the screen under it; a task screen (itself the current screen) goes home. */
    protected void onBack() {
        if (MainController.getCurrentTask() == this) {
            screenManager.cleanUp(false);
        } else {
            screenManager.closeActiveScreen();
        }
    }

    /** Draws the lines under the title bar, wrapped at spaces to the screen width. */
    public void paintContent(Graphics g) {
        if (lines == null) {
            return;
        }
        Font f = (font != null) ? font : Font.getDefaultFont();
        g.setFont(f);
        g.setColor(0);
        int y = titleHeight + 2;
        int width = screenWidth - 8;
        for (int i = 0; i < lines.length; i++) {
            String rest = lines[i];
            while (rest != null && rest.length() > 0) {
                int end = rest.length();
                while (end > 1 && f.substringWidth(rest, 0, end) > width) {
                    int space = rest.lastIndexOf(' ', end - 1);
                    end = (space > 0) ? space : end - 1;
                }
                g.drawString(rest.substring(0, end), 4, y, 20);
                y += f.getHeight();
                rest = rest.substring(end).trim();
            }
        }
    }
}
