/*
 * Holds one of three overlay forms in one class: a menu entry with an id and label, a popup menu
 * over an array of such entries, or a dialog wrapping a MessageDialog. A menu is sized and placed
 * once in its constructor. After that, handleInput moves the focus among enabled, non-separator
 * entries, and paint scrolls the visible rows so the focus stays on screen. Entering an entry
 * calls the MenuListener, while a dialog forwards its soft keys to MainController with its type.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What a screen overlays: a menu entry (id and label), a popup menu (a column of entries, with an
 * optional title) or a dialog (a MessageDialog with its own soft-key labels, answered through
 * MainController).
 */
public class Popup {
    public int id;
    public int action;
    protected String label;
    protected Image icon;
    protected boolean enabled = true;
    protected boolean keepsMenus;
    protected boolean separator;

    protected Popup[] entries;
    protected MenuListener listener;
    protected MenuScreen owner;
    protected int x;
    protected int y;
    protected int width;
    protected String title;
    protected int parentId;
    protected int style;
    protected int focus;
    protected Font font;
    protected int first;
    protected int shownRows;

    private int type;
    private MainController controller;
    private MessageDialog body;
    private String leftLabel;
    private String rightLabel;
    private boolean shown;

    public Popup(int id, String label) {
        this.id = this.action = id;
        this.label = label;
    }

    public Popup(Popup[] entries, MenuListener listener, MenuScreen owner, int x, int maxWidth, String title, boolean sub, int parentId, int style) {
        this.entries = entries;
        this.listener = listener;
        this.owner = owner;
        this.title = title;
        this.parentId = parentId;
        this.style = style;
        this.font = owner.labelFont != null ? owner.labelFont : ResourceLoader.defaultFont;
        // Width is the widest of the title and the non-null labels, plus 8 pixels of padding,
        // capped at maxWidth.
        int w = title != null ? font.stringWidth(title) : 0;
        for (int i = 0; entries != null && i < entries.length; i++)
            if (entries[i].label != null && font.stringWidth(entries[i].label) > w)
                w = font.stringWidth(entries[i].label);
        this.width = Math.min(w + 8, maxWidth);
        // Clamps x so the popup stays on screen: on a 240-pixel screen with width 100, x 200
        // becomes 140. A width wider than the screen gives 0.
        this.x = Math.max(0, Math.min(x, owner.getScreenWidth() - this.width));
        // a column longer than the content area shows the rows that fit, scrolled to the focus
        int rowHeight = font.getHeight() + 2;
        // Counts the rows that fit in the content area, minus one for a title. With height 320,
        // bottom bar 30, title bar 30 and rowHeight 18, (320-30-30-2)/18 gives 14. At least one
        // row is always shown.
        int fit = (owner.getScreenHeight() - owner.getBottomBarHeight() - owner.getTitleHeight() - 2) / rowHeight - (title != null ? 1 : 0);
        this.shownRows = Math.min(entries != null ? entries.length : 0, Math.max(1, fit));
        // Anchors the popup one pixel above the bottom bar: with the numbers above and 5 rows, y =
        // 320-30-90-1 = 199.
        this.y = owner.getScreenHeight() - owner.getBottomBarHeight() - ((title != null ? 1 : 0) + shownRows) * rowHeight - 1;
        // Starts on the first selectable entry, or -1 when there is none.
        this.focus = nextEnabled(-1, 1);
    }

    private Popup(int type, String text, MainController controller, MenuScreen owner, String title, String left, String right) {
        this.type = type;
        this.controller = controller;
        this.owner = owner;
        this.title = title;
        this.leftLabel = left;
        this.rightLabel = right;
        this.shown = true;
        // The body exists only when an owner is given; paint of a dialog draws it.
        if (owner != null)
            this.body = new MessageDialog(true, 0, owner.getTitleHeight(), owner, owner.getScreenWidth() - 8, owner.getContentHeight(), null, new String[] {text}, null, null, false, title);
    }

    /** A dialog of the given type; left and right are its soft-key labels. */
    public static Popup create(int type, String text, MainController controller, MenuScreen owner, String title, String left, String right, Object extra) {
        return new Popup(type, text, controller, owner, title, left, right);
    }

    /** A notice of the given type that only closes. */
    public static Popup create(short type, MainController controller, MenuScreen owner, String text, String detail) {
        // The detail goes on a second line. Only a right label (string 8) is set, so pressLeft
        // does nothing and the notice can only close.
        return new Popup(type, detail != null ? text + "\n" + detail : text, controller, owner, null, null, App.getString((short) 8));
    }

    public boolean keepsMenus() {
        return keepsMenus;
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    public void activate() {
        focus = nextEnabled(-1, 1);
    }

    private int nextEnabled(int from, int step) {
        if (entries == null)
            return -1;
        for (int n = 1; n <= entries.length; n++) {
            // Steps from `from` with wraparound; the double modulo keeps negative remainders in
            // range. With 4 entries, from 0 and step -1, n=1 gives 3. With from -1 and step 1, the
            // search starts at index 0. It returns -1 after one full lap without a match.
            int i = ((from + step * n) % entries.length + entries.length) % entries.length;
            if (entries[i].enabled && !entries[i].separator)
                return i;
        }
        return -1;
    }

    /** Up and down move the focus (wrapping), fire enters the focused entry. */
    public boolean handleInput(int keyCode, int gameAction) {
        if (entries == null)
            return false;
        // Game actions 1, 6 and 8 are MIDP's UP, DOWN and FIRE. Key codes 50, 56 and 53 are
        // KEY_NUM2, 8 and 5, so digit keys mapped to these actions are not taken here. True means
        // the key was consumed.
        if (gameAction == 1 && keyCode != 50) {
            focus = nextEnabled(focus, -1);
            return true;
        }
        if (gameAction == 6 && keyCode != 56) {
            focus = nextEnabled(focus, 1);
            return true;
        }
        if ((gameAction == 8 && keyCode != 53) || keyCode == MenuScreen.leftSoftKey) {
            // With focus -1 the key is still consumed, but nothing is entered.
            if (focus >= 0 && listener != null)
                listener.onEnter(entries[focus]);
            return true;
        }
        return false;
    }

    /** A dialog is its MessageDialog over the owner's content area. */
    public void paint(Graphics g) {
        // No entries means this is a dialog: its content area is cleared, then the body is drawn
        // over it.
        if (entries == null) {
            g.setColor(16777215);
            g.fillRect(0, owner.getTitleHeight(), owner.getScreenWidth(), owner.getContentHeight());
            body.drawContent(g);
            return;
        }
        int rowHeight = font.getHeight() + 2;
        int rows = (title != null ? 1 : 0) + shownRows;
        // Moves the window just enough to show the focus. With shownRows 5, first 0 and focus 7,
        // first becomes max(0, 3) = 3.
        first = Math.max(Math.min(first, focus), focus - shownRows + 1);
        // Keeps the window inside the array; focus -1 ends up at 0.
        first = Math.max(0, Math.min(first, entries.length - shownRows));
        g.setColor(16777215);
        g.fillRect(x, y, width, rows * rowHeight);
        g.setColor(0);
        g.drawRect(x, y, width, rows * rowHeight);
        g.setFont(font);
        int row = y + 1;
        if (title != null) {
            g.drawString(ContactListPanel.truncateText(font, width - 4, title), x + 3, row, 20);
            row += rowHeight;
        }
        for (int i = first; i < first + shownRows; i++, row += rowHeight) {
            Popup e = entries[i];
            // A separator row is a horizontal line with no highlight or label.
            if (e.separator) {
                g.setColor(0);
                g.drawLine(x + 2, row + rowHeight / 2, x + width - 2, row + rowHeight / 2);
                continue;
            }
            if (i == focus) {
                g.setColor(16737792);
                g.fillRect(x + 1, row, width - 1, rowHeight - 1);
            }
            // Disabled entries draw in grey (0x999999); the focused row draws in the fill colour
            // over the highlight.
            g.setColor(!e.enabled ? 10066329 : i == focus ? 16777215 : 0);
            g.drawString(ContactListPanel.truncateText(font, width - 6, e.label), x + 3, row, 20);
        }
    }

    /**
     * Only the dialog constructor sets shown, and only pressRight clears it, so a menu always
     * reports not shown and done.
     */
    public boolean isShown() {
        return shown;
    }

    public boolean isOpen() {
        return shown;
    }

    public boolean isDone() {
        return !shown;
    }

    public boolean hasSoftKeyLabels() {
        return leftLabel != null || rightLabel != null;
    }

    public String getLeftLabel() {
        return leftLabel;
    }

    public String getRightLabel() {
        return rightLabel;
    }

    /** The left soft key answers the dialog through MainController.handleSoftKeyAction. */
    public void pressLeft() {
        // Does not change shown; only pressRight closes a dialog.
        if (leftLabel != null && controller != null)
            controller.handleSoftKeyAction(type);
    }

    /** The right soft key closes the dialog through MainController.handleNavigation. */
    public void pressRight() {
        // Cleared before the controller call, so isDone is already true while handleNavigation
        // runs.
        shown = false;
        if (controller != null)
            controller.handleNavigation(type);
    }
}
