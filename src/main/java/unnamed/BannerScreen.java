package unnamed;

/**
 * A screen that draws a banner in place of the title bar.
 */
public abstract class BannerScreen extends MenuScreen {
    public abstract void drawBanner(Graphics2 g);
}
