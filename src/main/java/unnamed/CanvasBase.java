package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that shows the screens: it paints through MainController.paint and
 * passes key presses and releases to MainController.
 */
public class CanvasBase extends Canvas {
    /** Set while the canvas is the current displayable. */
    public static boolean displayed;
    /** Raised when a new screen is pending, before each repaint. */
    public static boolean active;

    private final MainController controller;

    public CanvasBase(MainController controller) {
        this.controller = controller;
        setFullScreenMode(true);
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    protected void paint(Graphics g) {
        controller.paint(g);
    }

    protected void keyPressed(int keyCode) {
        controller.handleKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        controller.handleKeyRelease(keyCode);
    }

    protected void showNotify() {
        displayed = true;
        MenuScreen.setScreenSize(getWidth(), getHeight());
    }

    protected void hideNotify() {
        displayed = false;
    }

    protected void sizeChanged(int w, int h) {
        MenuScreen.setScreenSize(w, h);
    }
}
