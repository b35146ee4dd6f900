package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that paints a header of its own in place of the title bar, refreshed on demand.
 */
public abstract class HeaderScreen extends MenuScreen {
    public abstract void refreshHeader();

    public abstract void paintHeader(Graphics g);
}
