package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every item a MenuScreen lists, and the plain icon-and-text row (the 12-argument form).
 * The subclasses read the same geometry under several field names: each group below holds one
 * value, and the setters here keep every name of a group in step.
 */
public class ListItem {
    // left edge
    protected int x, posX, offsetX, leftMargin;
    // top edge (set by the screen on every paint)
    protected int y, top, posY, offsetY, listTop, originY;
    protected int width;
    // the width the content is laid out to
    protected int savedWidth, innerWidth, contentWidth;
    // visible height
    protected int height, viewHeight;
    protected int scrollOffset, scrollY;
    // height of the whole content
    protected int totalHeight, contentHeight;
    protected int padding, paddingTop, headerHeight;
    protected int paddingBottom, footerHeight;
    protected int innerX, insetBottom;
    protected int textAnchor, centerX;
    protected boolean active, focused;
    // the owning screen
    protected MenuScreen screen, container, viewport, frame;
    protected MainController controller;
    private MenuScreen listener;
    private int index = -1;
    private Font rowFont;
    private Image rowIcon;
    private String rowText;

    public ListItem(int type, int anchor, int x, int y, int paddingTop, int paddingBottom, MenuScreen screen) {
        this.textAnchor = anchor;
        setX(x);
        setY(y);
        this.padding = this.paddingTop = this.headerHeight = paddingTop;
        this.paddingBottom = this.footerHeight = paddingBottom;
        this.screen = this.container = this.viewport = this.frame = screen;
        this.controller = MainController.getInstance();
        this.listener = screen;
        if (screen != null) {
            this.width = screen.getScreenWidth() - MenuScreen.getScrollBarPadding();
            initLayout();
        }
    }

    /** A row: the icon, then the text in the font, one line high. */
    public ListItem(int type, int anchor, int x, int y, int paddingTop, int paddingBottom, MenuScreen screen,
            Font font, Image icon, Image focusedIcon, String detail, String text) {
        this(type, anchor, x, y, paddingTop, paddingBottom, screen);
        this.rowFont = font != null ? font : ResourceLoader.defaultFont;
        this.rowIcon = icon;
        this.rowText = text;
        int h = this.rowFont.getHeight();
        if (icon != null && icon.getHeight() > h)
            h = icon.getHeight();
        this.height = this.viewHeight = h;
    }

    public void setListener(MenuScreen listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = this.posX = this.offsetX = this.leftMargin = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = this.top = this.posY = this.offsetY = this.listTop = this.originY = y;
    }

    /** The height the screen lays the item out with: its view plus the paddings. */
    public int getHeight() {
        return getViewHeight() + paddingTop + paddingBottom;
    }

    public int getViewHeight() {
        return height;
    }

    public void setViewHeight(int height) {
        this.height = this.viewHeight = height;
    }

    public int getTotalHeight() {
        return totalHeight != 0 ? totalHeight : contentHeight;
    }

    public int getScrollShift() {
        return scrollOffset != 0 ? scrollOffset : scrollY;
    }

    public int getContentWidth() {
        return innerX;
    }

    public int getContentHeight() {
        return getTotalHeight();
    }

    public int getSelectedIndex() {
        return -1;
    }

    public boolean isFocusable() {
        return isNavigable();
    }

    public boolean isNavigable() {
        return isSelectable();
    }

    public boolean isSelectable() {
        return true;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public MenuScreen getScreen() {
        return screen;
    }

    /** Brings every copy of the laid-out width in step with the one just set. */
    protected void initLayout() {
        this.savedWidth = this.innerWidth = this.contentWidth = width;
    }

    protected void updateDimensions() {
        initLayout();
    }

    protected void updateBounds() {
        initLayout();
    }

    /** Asks for a repaint of the owning screen. */
    public void invalidate() {
        if (screen != null && screen.screenManager != null)
            screen.screenManager.repaintCanvas();
    }

    public void refresh() {
        invalidate();
    }

    protected void requestRepaint() {
        invalidate();
    }

    /** Tells the owning screen that the item's value changed. */
    protected void notifyChanged() {
        if (listener != null)
            listener.onScrollFrame(index);
    }

    public void clearLayout() {
        this.scrollOffset = this.scrollY = 0;
    }

    public void clearInput() {
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        return handleKey(keyCode, gameAction);
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void draw(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (rowFont == null)
            return;
        int left = x + innerX;
        int top = y + paddingTop;
        int h = getViewHeight();
        if (focused) {
            g.setColor(16737792);
            g.fillRect(left, top, width - left, h);
        }
        if (rowIcon != null) {
            g.drawImage(rowIcon, left + 1, top + h / 2, 6);
            left += rowIcon.getWidth() + 3;
        }
        if (rowText != null) {
            g.setColor(focused ? 16777215 : 0);
            g.setFont(rowFont);
            g.drawString(ContactListPanel.truncateText(rowFont, width - left, rowText), left + 1, top + (h - rowFont.getHeight()) / 2, 20);
        }
    }
}
