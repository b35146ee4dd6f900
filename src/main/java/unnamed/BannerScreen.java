package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that draws a banner in place of the title bar.
 */
public abstract class BannerScreen extends MenuScreen {
    public abstract void drawBanner(Graphics g);
}
