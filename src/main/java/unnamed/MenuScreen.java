/*
 * Base for list screens: a title area, a vertically scrolled column of ListItem rows, a scroll
 * bar, and a bottom bar whose soft-key labels follow whatever overlay is showing. reset rebuilds a
 * screen by dropping items and menu, recomputing the font-based heights in initFonts, letting the
 * subclass fill in through resetState, and then picking focus in updateSelection. paintScreen lays
 * the items out from scrollShift and stores each item's Y, which the visibility test and the key
 * navigation read afterwards. Keys arrive through onKeyDown, which holds the shared rebuild lock
 * and routes them through the dialog, help panel, popup stacks, the list and finally the subclass
 * handlers. Screen size, soft key codes and several images are static and shared by every screen.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract public class MenuScreen implements ScreenView, MenuListener {
    /**
     * Loaded lazily by paintScreen only when header icons are enabled, then shared by all screens.
     */
    protected static Image connectionIcon;
    protected static boolean isReady;
    /**
     * Shared by every screen; each constructor overwrites both sizes from the controller, and
     * setScreenSize can change them without recomputing contentHeight.
     */
    protected static int screenWidth;
    protected static int screenHeight;
    /**
     * Replaced by ResourceLoader's size on every initFonts call.
     */
    protected static int fontSize = 2;
    /**
     * Starts at -1, the constructor sets 0, and paintScreen forces 5 whenever it draws the scroll
     * bar.
     */
    protected static int scrollBarWidth = -1;
    public static int leftSoftKey;
    public static int rightSoftKey;
    /** The layout direction that key handling reads: 0 left to right, 1 right to left. */
    public static int direction;
    /**
     * Regular font for the soft key labels; titleHeight, bottomBarHeight and the label offsets are
     * all derived from its height.
     */
    protected Font labelFont;
    /**
     * Grown one slot per addItem; an item's stored index always equals its position, which
     * selectItemOf and scrollToItemOf rely on.
     */
    protected ListItem[] items;
    protected MainController screenManager;
    /**
     * Submenus opened from the main menu, painted in push order; null and empty are treated alike.
     */
    protected Stack menuStack;
    protected PopupMenu menu;
    protected InfoPanel helpPanel;
    /**
     * Used instead of the list while altMode is set.
     */
    protected PopupMenu altMenu;
    protected String title;
    /**
     * Stacked message popups; while any is present it takes keys before submenus and the list.
     */
    protected Stack messageStack;
    /**
     * Bold font, used to truncate the title.
     */
    protected Font font;
    /**
     * True while the main menu is shown; it switches the soft labels to the popup pair and sends
     * keys to the menu.
     */
    protected boolean popupOpen;
    protected String leftLabel;
    protected Image titleLogo;
    protected String rightLabel;
    protected int titleHeight;
    protected int bottomBarHeight;
    protected boolean altMode;
    /**
     * Read and cleared by refreshIfPending when a menu or popup closes.
     */
    protected boolean refreshPending;
    /**
     * Pixels between the title area and the bottom bar: screenHeight minus titleHeight minus
     * bottomBarHeight.
     */
    protected int contentHeight;
    protected boolean showHint;
    protected int labelBaseY;
    protected int labelGap;
    protected boolean active;
    /**
     * Summed height of all items, never less than contentHeight; recomputed by updateTotalHeight.
     */
    protected int totalHeight;
    protected boolean wasPopupOpen;
    /**
     * Index of the focused item, or -1 when none.
     */
    protected int selectedIndex;
    /**
     * Length of the scroll thumb in pixels as paintScreen draws it; zero or less hides the scroll
     * bar.
     */
    protected int scrollLength;
    protected int lastAction;
    /**
     * Vertical offset of the list, zero or negative; items are drawn from titleHeight plus this
     * value.
     */
    private int scrollShift;
    private Popup[] menuItems;
    private static Image midHintIcon;
    /**
     * Bounds of the focusable items, found by updateSelection; -1 when there is none.
     */
    private int firstFocusable;
    private int lastFocusable;
    private static Image backgroundTile;

    /**
     * Hook run by refreshIfPending after a header refresh; empty here.
     */
    public void updateLayout() {}

    @Override
    public abstract void onRightKey();

    @Override
    public abstract void openPopup(Popup popup);

    public abstract void paintContent(Graphics g);

    public abstract boolean handleKey(int keyCode, int gameAction);

    public abstract void resetState();

    @Override
    public abstract void onFireKey();

    @Override
    public abstract void onLeftKey();

    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * The text is not used: the entries open as an ordinary submenu.
     */
    protected void openMenuWithText(final Popup[] entries, final Popup source, final String text) {
        this.openMenu(entries, source);
    }

    /**
     * Held while any screen is rebuilt (reset) or handles a key: the connection thread rebuilds the
     * screen shown as answers come, and a key must not meet it half rebuilt.
     */
    static final Object rebuild = new Object();

    /**
     * A key acts once, on its press; its release does nothing.
     */
    public void onKeyDown(final int keyCode, final int gameAction) {
        synchronized (rebuild) {
            this.handleKeyPress(keyCode, gameAction);
        }
    }

    public void onKeyUp(final int keyCode, final int gameAction) {
    }

    // The names the controller, the items and the dialogs call this screen by.
    public void onKeyPressed(int keyCode, int gameAction) {
        this.onKeyDown(keyCode, gameAction);
    }

    public void onKeyReleased(int keyCode, int gameAction) {
        this.onKeyUp(keyCode, gameAction);
    }

    public void paint(Graphics g) {
        this.paintScreen(g);
    }

    /**
     * Returns the thumb length as stored, while computeSelection below works out a fresh thumb
     * size from the current item heights.
     */
    public int getSelection() {
        return this.getScrollLength();
    }

    public int computeSelection() {
        return this.getScrollThumbSize();
    }

    public void setSelection(int value) {
        this.setScrollLength(value);
    }

    /**
     * Clears each item's layout and input but keeps the items and the selection.
     */
    public void invalidate() {
        this.resetItems();
    }

    // The chat view's form (after closing the conversation on screen); the flag changes nothing here
    public void invalidate(boolean all) {
        this.invalidate();
    }

    /**
     * Stores the given width as the shared scroll bar width.
     */
    public static void setSoftKeyState(int width) {
        MenuScreen.setScrollBarWidth(width);
    }

    public void layout() {
        this.reset();
    }

    public void start() {
        this.reset();
    }

    public int getWidth() {
        return this.getScreenWidth();
    }

    /**
     * Content height, not the full screen height.
     */
    public int getHeight() {
        return this.getContentHeight();
    }

    public boolean isVisible() {
        return this.isActive();
    }

    public void setFocus(int index) {
        this.selectItem(index);
    }

    public void setFocusIndex(int index) {
        this.selectItem(index);
    }

    public static int getScrollIndicatorWidth() {
        return MenuScreen.getScrollBarWidth();
    }

    public int getScrollTrackHeight() {
        return this.getContentHeight();
    }

    public int getVisibleHeight() {
        return this.getContentHeight();
    }

    public int getVisibleWidth() {
        return this.getScreenWidth();
    }

    public int getTop() {
        return this.getTitleHeight();
    }

    public int getBottom() {
        return this.getScreenHeight();
    }

    public int getFooterHeight() {
        return this.getBottomBarHeight();
    }

    public int getInset() {
        return this.getBottomBarHeight();
    }

    /**
     * Static, so every screen is affected; contentHeight follows only on the next initFonts.
     */
    public static void setScreenSize(final int screenWidth, final int screenHeight) {
        MenuScreen.screenHeight = screenHeight;
        MenuScreen.screenWidth = screenWidth;
    }

    protected void scrollToItemOf(final ListItem item) {
        this.scrollToItem(item.getIndex());
    }

    protected void selectItemOf(final ListItem item) {
        this.selectItem(item.getIndex());
    }

    /**
     * MenuListener callbacks that this base ignores.
     */
    public void onScrollStart(final int value) {
    }

    public void onChoice(final int value) {
    }

    public void onCancel(final int value) {
    }

    public void onScrollFrame(final int value) {
    }

    public void onConfirm(final int value) {
    }

    /**
     * Synchronized with getScrollLength, so a paint on another thread reads a whole value.
     */
    public synchronized void setScrollLength(final int scrollLength) {
        this.scrollLength = scrollLength;
    }

    protected void setRightLabel(final String rightLabel) {
        this.rightLabel = rightLabel;
    }

    protected void setLeftLabel(final String leftLabel) {
        this.leftLabel = leftLabel;
    }

    protected void setTitle(final String text) {
        // Sixteen pixels of the width are kept free; font must already be set, which the
        // constructor's initFonts ensures.
        this.title = ContactListPanel.truncateText(this.font, MenuScreen.screenWidth - 16, text);
    }

    // Tiles the translucent background image over the content area behind open popups.
    protected void paintBackground(final Graphics g) {
        // Tiles run from the top of the content area down to the bottom bar and across the full
        // width; anchor 20 is TOP|LEFT, and the last row or column may overhang, to be trimmed by
        // the content clip that paintScreen sets.
        if (MenuScreen.backgroundTile != null) {
            final int height = MenuScreen.backgroundTile.getHeight();
            final int width = MenuScreen.backgroundTile.getWidth();
            for (int titleHeight = this.titleHeight, bottom = MenuScreen.screenHeight - this.bottomBarHeight, screenWidth = MenuScreen.screenWidth, i = titleHeight; i < bottom; i += height) {
                for (int j = 0; j < screenWidth; j += width) {
                    g.drawImage(MenuScreen.backgroundTile, j, i, 20);
                }
            }
        }
    }

    protected void paintDivider(final Graphics g, final int x) {
        // The line stops one pixel above the bottom bar, and further up by the help panel's height
        // while that panel is open.
        final int titleHeight = this.titleHeight;
        int bottom = MenuScreen.screenHeight - this.bottomBarHeight - 1;
        if (this.helpPanel != null && this.helpPanel.isOpen()) {
            bottom -= this.helpPanel.getPanelHeight();
        }
        g.drawLine(x, titleHeight, x, bottom);
    }

    /**
     * Passing null removes the menu, so paintScreen and the key handling fall back to the plain
     * list.
     */
    protected void setMenu(final Popup[] menuItems) {
        this.menuItems = menuItems;
        if (this.menuItems != null) {
            this.menu = new PopupMenu(this.menuItems, 2, this, this, false, -1, 2);
            return;
        }
        this.menu = null;
    }

    protected void addItem(final ListItem item) {
        // The item reports to this screen; the array is copied into one a slot longer, so each add
        // costs time in proportion to the list length.
        item.setListener(this);
        int length;
        if (this.items != null) {
            length = this.items.length + 1;
        }
        else {
            length = 1;
        }
        final ListItem[] array = new ListItem[length];
        if (this.items != null) {
            System.arraycopy(this.items, 0, array, 0, this.items.length);
        }
        array[array.length - 1] = item;
        item.setIndex(array.length - 1);
        this.items = array;
    }

    /**
     * Entries are nulled before the array is dropped; the selection indices are left for
     * resetSelection to clear.
     */
    protected void clearItems() {
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = null;
            }
            this.items = null;
        }
    }

    /**
     * Runs under the rebuild lock so a key handler never sees a half-built list; Java locks are
     * reentrant, so a reset started from a key handler does not block itself. Items are cleared
     * before resetState, so the items updateSelection scans are exactly those added during
     * resetState.
     */
    public void reset() {
        synchronized (rebuild) {
            this.clearItems();
            this.setMenu(null);
            this.leftLabel = null;
            this.rightLabel = null;
            this.resetSelection();
            this.initFonts();
            this.resetState();
            this.updateSelection();
        }
    }

    protected void refreshScreen() {
        this.screenManager.repaintCanvas();
    }

    /**
     * A negative thumb length hides the scroll bar until something sets it positive again.
     */
    public void close() {
        this.scrollLength = -1;
        this.reset();
        this.screenManager.repaintCanvas();
    }

    /**
     * Both focus bounds must start at -1, because updateSelection only sets firstFocusable while
     * it is still -1.
     */
    protected void resetSelection() {
        this.firstFocusable = -1;
        this.lastFocusable = -1;
        this.selectedIndex = -1;
        this.scrollShift = 0;
    }

    public static synchronized void setScrollBarWidth(final int scrollBarWidth) {
        MenuScreen.scrollBarWidth = scrollBarWidth;
    }

    public static void setReady(final boolean isReady) {
        MenuScreen.isReady = isReady;
    }

    public boolean isActive() {
        return this.active;
    }

    protected int getTotalHeight() {
        return this.totalHeight;
    }

    public synchronized int getScrollLength() {
        return this.scrollLength;
    }

    public synchronized int getContentHeight() {
        return this.contentHeight;
    }

    protected int getScrollShift() {
        return this.scrollShift;
    }

    public int getTitleHeight() {
        return this.titleHeight;
    }

    public int getBottomBarHeight() {
        return this.bottomBarHeight;
    }

    public int getScreenWidth() {
        return MenuScreen.screenWidth;
    }

    public int getScreenHeight() {
        return MenuScreen.screenHeight;
    }

    public static boolean isReady() {
        return MenuScreen.isReady;
    }

    public static int getFontSize() {
        return MenuScreen.fontSize;
    }

    public static synchronized int getScrollBarWidth() {
        return MenuScreen.scrollBarWidth;
    }

    /**
     * Room the scroll bar takes beside the list: width plus one pixel, e.g. 5 gives 6, and 0 when
     * there is no bar.
     */
    public static int getScrollBarPadding() {
        int padding = 0;
        if (MenuScreen.scrollBarWidth > 0) {
            padding = MenuScreen.scrollBarWidth + 1;
        }
        return padding;
    }

    /**
     * Thumb length is contentHeight squared over totalHeight, e.g. 200 × 200 / 400 = 100; it stays
     * 0 when the list fits, and a very long list that would give less than 1 gets 1.
     */
    public int getScrollThumbSize() {
        int size = 0;
        this.updateTotalHeight();
        if (this.getTotalHeight() != 0 && this.getTotalHeight() > this.contentHeight) {
            final int ratio = this.contentHeight * this.contentHeight / this.getTotalHeight();
            if ((size = ratio) < 1) {
                size = 1;
            }
        }
        return size;
    }

    public int getScrollThumbPosition() {
        int position = 0;
        if (this.getTotalHeight() != 0) {
            // scrollShift is not positive, so the thumb moves down in proportion: titleHeight 30,
            // shift -100, content 200, total 400 gives 30 + 50 = 80. totalHeight is read as last
            // computed, not recomputed here.
            position = this.titleHeight - this.getScrollShift() * this.contentHeight / this.getTotalHeight();
            // Clamp so the thumb ends one pixel above the bottom bar.
            if (position + this.scrollLength > MenuScreen.screenHeight - this.bottomBarHeight - 1) {
                position = MenuScreen.screenHeight - this.bottomBarHeight - 1 - this.scrollLength;
            }
        }
        return position;
    }

    private boolean isItemVisible(final ListItem item) {
        // True only when the whole item lies in the content area, using the Y stored by the last
        // paint.
        return item.getY() >= this.titleHeight && item.getY() + item.getHeight() <= this.contentHeight + this.titleHeight;
    }

    // Device-specific soft key codes; left selects the left soft key, otherwise the right one.
    public static boolean isNavigationKey(final int keyCode, final int gameAction, final boolean left) {
        // Both lists include code 21, so that code passes as either soft key; callers test the
        // left key first.
        return (left && (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == -202 || keyCode == -1) && isActionKey(gameAction)) || (!left && (keyCode == -7 || keyCode == 21 || keyCode == -22 || keyCode == -203 || keyCode == -4) && isActionKey(gameAction));
    }

    public static boolean isActionKey(final int gameAction) {
        // Excludes the MIDP Canvas game actions DOWN, UP, LEFT, RIGHT and FIRE, so a key mapped to
        // one of them never counts as a soft key.
        return gameAction != 6 && gameAction != 1 && gameAction != 2 && gameAction != 5 && gameAction != 8;
    }

    public boolean isCurrent() {
        return MainController.getNextTask() == this;
    }

    public void clearRightLabel() {
        // Kept while the main menu is open, since the bar then shows the popup labels instead.
        if (!this.popupOpen) {
            this.rightLabel = null;
        }
    }

    public ListItem getSelectedItem() {
        ListItem item = null;
        // Read under the rebuild lock so a rebuild cannot swap the array between the check and the
        // read.
        synchronized (rebuild) {
            if (this.selectedIndex != -1) {
                item = this.items[this.selectedIndex];
            }
        }
        return item;
    }

    public void clearMenuStack() {
        if (this.menuStack != null) {
            // Dropped to null as well, so later checks that test for null skip it.
            this.menuStack.removeAllElements();
            this.menuStack = null;
        }
    }

    public void clearMessageStack() {
        if (this.messageStack != null) {
            this.messageStack.removeAllElements();
            this.messageStack = null;
        }
    }

    protected void openMessage(final Popup[] entries, final Popup source, final String text) {
        // Does nothing unless a message is already stacked; the new popup starts at the right edge
        // of the topmost one and is up to 20 pixels narrower than the screen.
        if (this.messageStack != null && !this.messageStack.empty()) {
            final Popup top = (Popup) this.messageStack.peek();
            this.pushMessage(new Popup(entries, this, this, top.getX() + top.getWidth(), this.getScreenWidth() - 20, text, true, source.id, 1));
        }
    }

    protected void openMenu(final Popup[] entries, final Popup source) {
        // The submenu opens 2 pixels right of the topmost open submenu, or of the main menu when
        // none is open.
        Popup parent = (this.menuStack != null && !this.menuStack.empty()) ? (PopupMenu) this.menuStack.peek() : this.menu;
        final PopupMenu submenu = new PopupMenu(entries, parent.getX() + parent.getWidth() + 2, this, this, true, source.id, 2);
        // Stacked only while a main menu exists; opening one also marks the popup as open.
        if (this.menu != null) {
            if (this.menuStack == null) {
                this.menuStack = new Stack();
            }
            this.popupOpen = true;
            this.menuStack.addElement(submenu);
        }
    }

    public void pushMessage(final Popup popup) {
        if (this.messageStack == null) {
            this.messageStack = new Stack();
        }
        this.messageStack.addElement(popup);
        // An open help panel is closed, since the message would cover it.
        if (this.helpPanel != null && this.helpPanel.isOpen()) {
            this.helpPanel.close();
        }
    }

    @Override
    public void onEnter(final Popup popup) {
        // Unless the chosen popup keeps them, every open submenu and message is discarded first.
        if (!popup.keepsMenus()) {
            this.clearMenuStack();
            this.clearMessageStack();
        }
        // The previous open state is kept in wasPopupOpen before the menu and alt mode are closed;
        // then openPopup acts on the choice and any pending header refresh runs.
        this.wasPopupOpen = this.popupOpen;
        this.popupOpen = false;
        this.altMode = false;
        this.openPopup(popup);
        this.refreshIfPending();
    }

    protected void refreshIfPending() {
        // Only a HeaderScreen refreshes; the flag is cleared in every case, so a pending refresh
        // on other screens is dropped.
        if (this instanceof HeaderScreen && this.refreshPending) {
            ((HeaderScreen)this).refreshHeader();
            this.updateLayout();
        }
        this.refreshPending = false;
    }

    public MenuScreen() {
        this.firstFocusable = -1;
        this.lastFocusable = -1;
        this.selectedIndex = -1;
        this.scrollLength = -1;
        this.active = true;
        this.screenManager = MainController.getInstance();
        this.screenManager.initDisplay();
        // The controller's two values become the shared screen width and height for every screen.
        MenuScreen.screenWidth = this.screenManager.getListCount();
        MenuScreen.screenHeight = this.screenManager.getListIndex();
        if (this.titleLogo == null) {
            this.titleLogo = ResourceLoader.loadImage("logo-title");
        }
        this.initFonts();
        // These images are static and loaded once for all screens.
        if (MenuScreen.backgroundTile == null) {
            MenuScreen.backgroundTile = ResourceLoader.loadImage("opaque");
        }
        if (MenuScreen.midHintIcon == null) {
            MenuScreen.midHintIcon = ResourceLoader.loadImage("midhint");
        }
        // Ends at a positive thumb length, so the scroll bar is drawn until close or
        // setScrollLength changes it.
        this.scrollLength = 1;
        MenuScreen.scrollBarWidth = 0;
    }

    private void updateTotalHeight() {
        // An empty list counts as exactly one page; otherwise the sum is raised to contentHeight,
        // e.g. three 50-pixel items with content 200 give 200.
        if (this.items == null || this.items.length == 0) {
            this.totalHeight = this.contentHeight;
        } else {
            int totalHeight = 0;
            for (int i = 0; i < this.items.length; ++i) {
                totalHeight += this.items[i].getHeight();
            }
            this.totalHeight = ((totalHeight < this.contentHeight) ? this.contentHeight : totalHeight);
        }
        if (this.totalHeight > this.contentHeight) {
            return;
        }
    }

    /**
     * scrollShift is zero or negative; a lower value moves content up. Offset is the summed height
     * of the items above i, capped at totalHeight - contentHeight. Example: 40-pixel items, i = 6,
     * total 400, content 200 gives offset 240, capped to 200. A hidden item i below the top is
     * brought up by setting the shift to minus that offset, wherever the list was scrolled.
     */
    protected void scrollToItem(int i) {
        this.updateTotalHeight();
        // -1 means no selection; nothing scrolls and the selection is left as is.
        if (i == -1 || this.items[i] == null) {
            return;
        }
        if (!this.isItemVisible(this.items[i])) {
            int offset = 0;
            if (i > 0) {
                for (int j = 0; j < i; ++j) {
                    offset += this.items[j].getHeight();
                }
                final int totalHeight = this.totalHeight;
                final int contentHeight = this.getContentHeight();
                int shift;
                if (offset <= (shift = totalHeight - contentHeight)) {
                    shift = offset;
                }
                this.scrollShift = -shift;
            } else if (i < 0) {
                for (int k = i; k < 0; ++k) {
                    offset += this.items[k].getHeight();
                }
                final int maxShift = -this.scrollShift;
                int shift;
                if (offset <= (shift = maxShift)) {
                    shift = offset;
                }
                this.scrollShift += shift;
            }
        }
        // Only the index changes here; unlike selectItem, no item's focus flag is set or cleared.
        this.selectedIndex = i;
        this.screenManager.repaintCanvas();
    }

    protected void selectItem(final int selectedIndex) {
        // Ignored for -1 or an empty list; the old item loses focus before the new one gains it.
        if (selectedIndex == -1 || this.items == null) {
            return;
        }
        if (this.selectedIndex != -1) {
            if (this.items[this.selectedIndex] == null) {
                return;
            }
            this.items[this.selectedIndex].setFocused(false);
        }
        // When the target slot is null the old item stays unfocused and the index is kept, so
        // nothing shows focus.
        if (this.items[selectedIndex] != null) {
            this.items[selectedIndex].setFocused(true);
            this.selectedIndex = selectedIndex;
        }
    }

    protected void updateSelection() {
        // Records the first and last focusable indexes, e.g. focusable items at 1, 3 and 4 give 1
        // and 4.
        this.updateTotalHeight();
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i].isFocusable()) {
                    if (this.firstFocusable != -1) {
                        this.lastFocusable = i;
                    }
                    else {
                        this.firstFocusable = i;
                        this.lastFocusable = i;
                    }
                }
            }
        }
        // With no selection the first focusable item takes focus; a kept selection inside the list
        // is focused again.
        if (this.selectedIndex == -1 && this.firstFocusable != -1) {
            this.items[this.firstFocusable].setFocused(true);
            this.selectedIndex = this.firstFocusable;
        }
        else if (this.selectedIndex != -1 && this.selectedIndex < this.items.length) {
            this.items[this.selectedIndex].setFocused(true);
        }
    }

    public void resetItems() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].clearLayout();
                this.items[i].clearInput();
            }
        }
    }

    /**
     * Shown: a full rebuild. Hidden: every item and the globally focused item lose layout and
     * input, every item loses focus, and the content height is reset from the screen size.
     */
    public void onVisibilityChanged(final boolean visible) {
        if (visible) {
            this.reset();
        }
        else {
            if (this.items != null && this.items.length > 0) {
                for (int i = 0; i < this.items.length; ++i) {
                    this.items[i].clearLayout();
                    this.items[i].clearInput();
                    this.items[i].setFocused(false);
                }
            }
            final ListItem focusedItem = FocusManager.getFocusedItem();
            if (focusedItem != null) {
                focusedItem.clearLayout();
                focusedItem.clearInput();
            }
            this.totalHeight = (this.contentHeight = MenuScreen.screenHeight - this.titleHeight - this.bottomBarHeight);
            // This re-sums totalHeight from the items and focuses the selected item again.
            this.updateSelection();
        }
    }

    public void initFonts() {
        // Font size and both fonts come from ResourceLoader on every call, and paintScreen calls
        // this on each header paint.
        MenuScreen.fontSize = ResourceLoader.getFontSize();
        this.labelFont = ResourceLoader.getFont(MenuScreen.fontSize);
        this.font = ResourceLoader.getBoldFont(MenuScreen.fontSize);
        MenuScreen.isReady = true;
        // With a 16-pixel label font, the title is 24 pixels and the bar 18; a 20-pixel
        // notification image raises the bar to 24, giving content 320 - 24 - 24 = 272 on a
        // 320-pixel screen.
        this.titleHeight = this.labelFont.getHeight() * 3 / 2;
        this.bottomBarHeight = this.labelFont.getHeight() + 2;
        int height = 0;
        final Image notification = ResourceLoader.loadImage("notificationmessage");
        if (notification != null) {
            height = notification.getHeight();
            if (height + 4 > this.bottomBarHeight) {
                this.bottomBarHeight = height + 4;
            }
        }
        this.totalHeight = (this.contentHeight = MenuScreen.screenHeight - this.titleHeight - this.bottomBarHeight);
        this.labelGap = ResourceLoader.getTextOffset(this.labelFont);
        this.labelBaseY = ResourceLoader.getTextOffset(this.labelFont);
        // When the notification image sets the bar height, labels move down to the middle: (24 -
        // 16) / 2 = 4 pixels in the example above.
        if (height > 0 && this.bottomBarHeight == height + 4) {
            this.labelBaseY += (this.bottomBarHeight - this.labelFont.getHeight()) / 2;
        }
    }

    /**
     * Draws the bottom bar: its background, the centred hint icon, then the soft key labels of
     * whatever is on top.
     */
    protected void paintTitleBar(final Graphics g) {
        ResourceLoader.drawTitleBar(g, 0, MenuScreen.screenHeight - this.bottomBarHeight, MenuScreen.screenWidth, this.bottomBarHeight);
        // The hint shows when enabled and no dialog is active, or while the main menu is open;
        // anchor 17 is TOP|HCENTER.
        if ((this.showHint && MenuScreen.midHintIcon != null && this.screenManager.getActiveDialog() == null) || (this.popupOpen && this.menu != null)) {
            final int height = MenuScreen.midHintIcon.getHeight();
            final int centerX = MenuScreen.screenWidth / 2;
            final int iconY = MenuScreen.screenHeight - this.bottomBarHeight + (this.bottomBarHeight - height) / 2;
            g.drawImage(MenuScreen.midHintIcon, centerX, iconY, 17);
        }
        g.setFont(this.labelFont);
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        final Popup dialog = this.screenManager.getActiveDialog();
        // With a menu present and no dialog shown, the menu label is written into the left label,
        // or into the right one for a RightMenuScreen, on every paint.
        if ((dialog == null || !dialog.isShown()) && this.menu != null) {
            if (!(this instanceof RightMenuScreen)) {
                this.leftLabel = App.getString((short)38);
            }
            else {
                this.rightLabel = App.getString((short)38);
            }
        }
        // A shown dialog replaces the screen's own labels, and only when it supplies its own.
        if (dialog != null && dialog.isShown()) {
            final Popup activeDialog = this.screenManager.getActiveDialog();
            if (activeDialog.hasSoftKeyLabels()) {
                // Each side gets half the width left after a 4-pixel margin and the hint icon: 240
                // wide with a 20-pixel icon gives 216 / 2 = 108. Anchors 68 and 72 are
                // BASELINE|LEFT and BASELINE|RIGHT.
                int available = MenuScreen.screenWidth - 4;
                if (MenuScreen.midHintIcon != null) {
                    available -= MenuScreen.midHintIcon.getWidth();
                }
                final int maxWidth = available / 2;
                g.setColor(16777215);
                if (activeDialog.getLeftLabel() != null) {
                    g.drawString(ContactListPanel.truncateText(this.labelFont, maxWidth, activeDialog.getLeftLabel()), 2, MenuScreen.screenHeight - this.bottomBarHeight + this.labelBaseY + 1, 68);
                }
                if (activeDialog.getRightLabel() != null) {
                    g.drawString(ContactListPanel.truncateText(this.labelFont, maxWidth, activeDialog.getRightLabel()), MenuScreen.screenWidth - 3, MenuScreen.screenHeight - this.bottomBarHeight + this.labelBaseY + 1, 72);
                }
            }
        }
        else if (this.helpPanel != null && this.helpPanel.isOpen()) {
            g.setColor(16777215);
            g.drawString(this.helpPanel.getLabel(), MenuScreen.screenWidth - 3, MenuScreen.screenHeight - this.bottomBarHeight + this.labelBaseY + 1, 72);
        }
        else {
            int available = MenuScreen.screenWidth - 4;
            if (MenuScreen.midHintIcon != null) {
                available -= MenuScreen.midHintIcon.getWidth();
            }
            final int maxWidth = available / 2;
            g.setColor(16777215);
            final String leftText;
            // Any open menu, message or alt mode shows the same fixed pair of labels in place of
            // the screen's own.
            if (this.popupOpen || (this.messageStack != null && this.messageStack.size() > 0) || this.altMode) {
                leftText = ContactListPanel.truncateText(this.labelFont, maxWidth, App.getString((short)49));
            }
            else if (this.leftLabel != null) {
                leftText = ContactListPanel.truncateText(this.labelFont, maxWidth, this.leftLabel);
            }
            else {
                leftText = "";
            }
            g.drawString(leftText, 2, MenuScreen.screenHeight - this.bottomBarHeight + this.labelBaseY + 1, 68);
            final String rightText;
            if (this.popupOpen || (this.messageStack != null && this.messageStack.size() > 0) || this.altMode) {
                rightText = ContactListPanel.truncateText(this.labelFont, maxWidth, App.getString((short)8));
            }
            else if (this.rightLabel != null) {
                rightText = ContactListPanel.truncateText(this.labelFont, maxWidth, this.rightLabel);
            }
            else {
                rightText = "";
            }
            g.drawString(rightText, MenuScreen.screenWidth - 3, MenuScreen.screenHeight - this.bottomBarHeight + this.labelBaseY + 1, 72);
        }
    }

    /**
     * Paint order: white fill, header, clipped items, scroll bar, help panel, overlays on a tiled
     * background, bottom bar, then paintContent with the full clip on top of all. Any Throwable is
     * swallowed, so a failure ends that frame without a trace.
     */
    public void paintScreen(final Graphics g) {
        try {
            if (0 != 0) {
                this.paintTitleBar(g);
                return;
            }
            g.setColor(16777215);
            g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            // The header comes from the current screen, which may not be this one; other screens
            // get the standard header with the title.
            if (MainController.getNextTask() instanceof HeaderScreen) {
                ((HeaderScreen)MainController.getNextTask()).paintHeader(g);
                // Called on every header paint, so titleHeight, bottomBarHeight and contentHeight
                // are recomputed; totalHeight, which initFonts resets to contentHeight, is then
                // summed from the items again.
                this.initFonts();
                this.updateTotalHeight();
                if (MainController.headerIconsEnabled) {
                    if (MenuScreen.connectionIcon == null) {
                        MenuScreen.connectionIcon = ResourceLoader.loadImage("connection");
                    }
                    final int centerX = MenuScreen.screenWidth / 2;
                    if (MainController.headerIconVisible && MenuScreen.connectionIcon != null) {
                        g.drawImage(MenuScreen.connectionIcon, centerX, 0, 17);
                    }
                }
            }
            else if (MainController.getNextTask() instanceof BannerScreen) {
                ((BannerScreen)MainController.getNextTask()).drawBanner(g);
            }
            else {
                ContactListPanel.drawHeader(g, MenuScreen.screenWidth, MenuScreen.screenHeight, this.titleHeight, this.labelGap, this.title, this.font, null, MenuScreen.connectionIcon, ResourceLoader.loadImage("connection"));
            }
            g.setClip(0, this.titleHeight, MenuScreen.screenWidth, MenuScreen.screenHeight - this.titleHeight - this.bottomBarHeight);
            if (this.items != null && this.items.length > 0) {
                if (this.items.length > 1) {
                    // Each item's Y is set from the shift as the loop goes, including items above
                    // the visible area, which are placed but not drawn.
                    int itemY = this.scrollShift + this.titleHeight;
                    boolean drawnAny = false;
                    for (int i = 0; i < this.items.length; ++i) {
                        this.items[i].setY(itemY);
                        final ListItem item = this.items[i];
                        final boolean visible = item.getY() + item.getHeight() > this.titleHeight && item.getY() < this.titleHeight + this.contentHeight;
                        if (!visible) {
                            // Items below the visible area are skipped once drawing has started.
                            if (drawnAny) {
                                break;
                            }
                        }
                        else {
                            drawnAny = true;
                            this.items[i].draw(g);
                        }
                        itemY += this.items[i].getHeight();
                    }
                }
                else if (this.items[0] != null) {
                    // A single item ignores scrollShift and always sits at the top of the content
                    // area.
                    this.items[0].setY(this.titleHeight);
                    this.items[0].draw(g);
                }
            }
            // The content area's clip again: an item's painting may change it (the transcript's does).
            g.setClip(0, this.titleHeight, MenuScreen.screenWidth, MenuScreen.screenHeight - this.titleHeight - this.bottomBarHeight);
            // With a 240-pixel screen the divider is at x 236, the thumb fill starts at 235 and is
            // 3 wide, and its outline starts at 234 and is 4 wide.
            if (this.scrollLength > 0) {
                MenuScreen.scrollBarWidth = 5;
                final int dividerX = MenuScreen.screenWidth - MenuScreen.scrollBarWidth / 2 - 1 - 1;
                g.setColor(10066329);
                this.paintDivider(g, dividerX);
                final int scrollThumbPosition = this.getScrollThumbPosition();
                // A zero position, which getScrollThumbPosition returns when totalHeight is 0,
                // stays at 0; any other position moves down one pixel.
                int thumbY = (scrollThumbPosition == 0) ? 0 : (scrollThumbPosition + 1);
                ResourceLoader.fillScrollThumb(g, MenuScreen.screenWidth - MenuScreen.scrollBarWidth + 1 - 1, thumbY, MenuScreen.scrollBarWidth - 2, this.scrollLength - 2, 1);
                g.setColor(10066329);
                g.drawRect(MenuScreen.screenWidth - MenuScreen.scrollBarWidth - 1, thumbY, MenuScreen.scrollBarWidth - 1, this.scrollLength - 2);
            }
            g.setColor(13448192);
            if (this.helpPanel != null && this.helpPanel.isOpen()) {
                this.helpPanel.render(g);
            }
            final Popup dialog = this.screenManager.getActiveDialog();
            // The background tile is laid once if any overlay shows; stacked messages win over the
            // main menu and the alt menu, and submenus and the dialog are drawn above them in that
            // order.
            if ((dialog != null && dialog.isShown()) || (this.messageStack != null && !this.messageStack.empty()) || (this.menuStack != null && !this.menuStack.empty()) || (this.popupOpen && this.menu != null) || (this.altMode && this.altMenu != null)) {
                this.paintBackground(g);
                if (this.messageStack != null && !this.messageStack.empty()) {
                    for (int j = 0; j < this.messageStack.size(); ++j) {
                        ((Popup) this.messageStack.elementAt(j)).paint(g);
                    }
                }
                else if (this.popupOpen && this.menu != null) {
                    this.menu.paint(g);
                }
                else if (this.altMode && this.altMenu != null) {
                    this.altMenu.paint(g);
                }
                if (this.menuStack != null && !this.menuStack.empty()) {
                    for (int k = 0; k < this.menuStack.size(); ++k) {
                        ((PopupMenu) this.menuStack.elementAt(k)).paint(g);
                    }
                }
                if (dialog != null && dialog.isShown()) {
                    dialog.paint(g);
                }
            }
            // The height reaches past the screen's bottom edge, which cuts the clip back to the
            // bar itself.
            g.setClip(0, MenuScreen.screenHeight - this.bottomBarHeight, MenuScreen.screenWidth, MenuScreen.screenHeight - this.bottomBarHeight);
            this.paintTitleBar(g);
            g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            this.paintContent(g);
        }
        catch (Throwable ignored) {
        }
    }

    // Routes a key to the active dialog, the help panel, open popups and menus, the item list and finally the screen's own handlers.
    private void handleKeyPress(final int keyCode, final int gameAction) {
        // A shown dialog gets the two soft keys and nothing else; every other key is dropped. A
        // key the controller maps itself passes only if it equals the soft key code exactly.
        final Popup dialog = this.screenManager.getActiveDialog();
        if (dialog != null && dialog.isShown()) {
            if (keyCode == MenuScreen.leftSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, true))) {
                dialog.pressLeft();
            }
            else if (keyCode == MenuScreen.rightSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, false))) {
                dialog.pressRight();
            }
        }
        else {
            // The help panel takes keys only while no message, main menu, alt mode or dialog is
            // showing, and stops here if it consumes the key.
            if (this.helpPanel != null && (this.messageStack == null || this.messageStack.empty()) && (this.menu == null || !this.popupOpen) && !this.altMode && (dialog == null || !dialog.isShown()) && this.helpPanel.acceptsKeys() && this.helpPanel.processKey(keyCode, gameAction)) {
                this.screenManager.repaintCanvas();
                return;
            }
            if (this.menu != null) {
                // The main menu opens on the right soft key for a RightMenuScreen in mode 3, and
                // on the left soft key for any other screen, only when nothing else is open.
                if (this instanceof RightMenuScreen && ((RightMenuScreen)this).getMenuMode() == 3 && (keyCode == MenuScreen.rightSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, false))) && !this.popupOpen && !this.altMode && (this.messageStack == null || this.messageStack.empty())) {
                    this.popupOpen = true;
                    this.menu.activate();
                    this.screenManager.repaintCanvas();
                    return;
                }
                if (!(this instanceof RightMenuScreen) && (keyCode == MenuScreen.leftSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, true))) && !this.popupOpen && !this.altMode && (this.messageStack == null || this.messageStack.empty())) {
                    this.popupOpen = true;
                    this.menu.activate();
                    this.screenManager.repaintCanvas();
                    return;
                }
            }
            if (this.messageStack != null && !this.messageStack.empty()) {
                if (this.messageStack.size() > 0) {
                    // Which game action pops one level depends on the direction: 2 for
                    // layout 0, 5 for layout 1.
                    if ((direction == 0 && gameAction == 2) || (direction == 1 && gameAction == 5)) {
                        if (this.messageStack != null) {
                            this.messageStack.pop();
                            if (this.messageStack.size() == 0) {
                                this.messageStack = null;
                            }
                        }
                        this.screenManager.repaintCanvas();
                        return;
                    }
                    if (keyCode == MenuScreen.rightSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, false))) {
                        this.clearMessageStack();
                        this.screenManager.repaintCanvas();
                        return;
                    }
                }
                if (((Popup) this.messageStack.peek()).handleInput(keyCode, gameAction)) {
                    this.screenManager.repaintCanvas();
                    return;
                }
            }
            else if (this.menuStack != null && !this.menuStack.empty()) {
                if (this.menuStack.size() > 0) {
                    // The same back rule for submenus; closing all of them with the right soft key
                    // also closes the main menu and runs any pending refresh.
                    if ((direction == 0 && gameAction == 2) || (direction == 1 && gameAction == 5)) {
                        if (this.menuStack != null) {
                            this.menuStack.pop();
                            if (this.menuStack.size() == 0) {
                                this.menuStack = null;
                            }
                        }
                        this.screenManager.repaintCanvas();
                        return;
                    }
                    if (keyCode == MenuScreen.rightSoftKey || isNavigationKey(keyCode, gameAction, false)) {
                        this.clearMenuStack();
                        this.popupOpen = false;
                        this.screenManager.repaintCanvas();
                        this.refreshIfPending();
                        return;
                    }
                }
                if (((PopupMenu) this.menuStack.peek()).handleInput(keyCode, gameAction)) {
                    this.screenManager.repaintCanvas();
                    return;
                }
            }
            else if (!this.popupOpen) {
                if (!this.altMode) {
                    if (this.items != null && this.items.length > 0) {
                        // Canvas DOWN moves the list, except for KEY_NUM8, which goes only to the
                        // item. remaining is how far the content can still move up.
                        if (gameAction == 6 && keyCode != 56) {
                            int step = ResourceLoader.arrowImage.getHeight();
                            final int remaining = this.totalHeight - (-this.scrollShift + this.contentHeight);
                            if (remaining > 0 || (this.selectedIndex != -1 && this.selectedIndex != this.lastFocusable)) {
                                if (this.selectedIndex != -1) {
                                    int next = -1;
                                    if (this.items != null && this.items.length > 0) {
                                        for (int i = this.selectedIndex + 1; i < this.items.length; ++i) {
                                            if (this.items[i].isFocusable()) {
                                                next = i;
                                                break;
                                            }
                                        }
                                    }
                                    // A visible next item is selected without scrolling; a hidden
                                    // one within one page is scrolled to by the gap between the
                                    // two bottom edges, e.g. 30 pixels, and selected; one further
                                    // away is not selected and the list moves one arrow height.
                                    if (next != -1) {
                                        final ListItem item = this.items[next];
                                        if (!this.isItemVisible(item)) {
                                            final ListItem current = this.items[this.selectedIndex];
                                            final int distance = item.getY() + item.getHeight() - (current.getY() + current.getHeight());
                                            if (distance < this.contentHeight) {
                                                step = distance;
                                                this.selectItem(next);
                                            }
                                        }
                                        else {
                                            step = 0;
                                            this.selectItem(next);
                                        }
                                    }
                                }
                                // The move never exceeds remaining, so the last page stops at the
                                // bottom edge.
                                this.scrollShift -= ((step > remaining) ? remaining : step);
                            }
                            else if (this.isActive()) {
                                // Wrap around to the top of the list.
                                this.scrollShift = 0;
                                if (this.firstFocusable != -1) {
                                    this.selectItem(this.firstFocusable);
                                }
                            }
                            this.screenManager.repaintCanvas();
                        }
                        else if (gameAction == 1 && keyCode != 50) {
                            int step = ResourceLoader.arrowImage.getHeight();
                            final int remaining = -this.scrollShift;
                            if (remaining > 0 || (this.selectedIndex != -1 && this.selectedIndex != this.firstFocusable)) {
                                int previous = -1;
                                if (this.items != null && this.items.length > 0) {
                                    for (int i = this.selectedIndex - 1; i >= 0; --i) {
                                        if (this.items[i].isFocusable()) {
                                            previous = i;
                                            break;
                                        }
                                    }
                                }
                                if (previous != -1) {
                                    final ListItem item = this.items[previous];
                                    if (!this.isItemVisible(item)) {
                                        final int distance = this.items[this.selectedIndex].getY() - item.getY();
                                        if (distance < this.contentHeight) {
                                            this.selectItem(previous);
                                            step = distance;
                                        }
                                    }
                                    else {
                                        step = 0;
                                        this.selectItem(previous);
                                    }
                                }
                                this.scrollShift += ((step > remaining) ? remaining : step);
                            }
                            else if (this.isActive()) {
                                // Wrap around to the bottom of the list.
                                this.scrollShift = this.contentHeight - this.totalHeight;
                                if (this.lastFocusable != -1) {
                                    this.selectItem(this.lastFocusable);
                                }
                            }
                            this.screenManager.repaintCanvas();
                        }
                    }
                    // Any key but a soft key also reaches the selected item, including an UP or
                    // DOWN that just moved the list; with no selection only a single-item list
                    // gets it.
                    if (this.items != null && keyCode != MenuScreen.leftSoftKey && !isNavigationKey(keyCode, gameAction, true) && keyCode != MenuScreen.rightSoftKey && !isNavigationKey(keyCode, gameAction, false)) {
                        if (this.selectedIndex == -1) {
                            if (this.items.length == 1 && this.items[0].keyPressed(keyCode, gameAction)) {
                                this.screenManager.repaintCanvas();
                            }
                        }
                        else if (this.items[this.selectedIndex].keyPressed(keyCode, gameAction)) {
                            this.screenManager.repaintCanvas();
                        }
                    }
                }
                else {
                    // In alt mode the right soft key leaves it and other keys go to the alt menu.
                    if (keyCode == MenuScreen.rightSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, false))) {
                        this.altMode = false;
                        this.screenManager.repaintCanvas();
                        return;
                    }
                    if (this.altMenu.handleInput(keyCode, gameAction)) {
                        this.screenManager.repaintCanvas();
                        return;
                    }
                }
            }
            else {
                // With the main menu open the right soft key closes it and runs any pending
                // refresh; other keys go to the menu.
                if (keyCode == MenuScreen.rightSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, false))) {
                    this.popupOpen = false;
                    this.screenManager.repaintCanvas();
                    this.refreshIfPending();
                    return;
                }
                if (this.menu.handleInput(keyCode, gameAction)) {
                    this.screenManager.repaintCanvas();
                    return;
                }
            }
            // Keys nothing above consumed reach the subclass: left and right soft keys, FIRE
            // except KEY_NUM5, and everything else through handleKey.
            if (keyCode == MenuScreen.leftSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, true))) {
                this.onLeftKey();
            }
            else if (keyCode == MenuScreen.rightSoftKey || (!this.screenManager.isMappedKey(keyCode) && isNavigationKey(keyCode, gameAction, false))) {
                this.onRightKey();
            }
            else if (gameAction == 8 && keyCode != 53) {
                this.onFireKey();
            }
            else {
                this.handleKey(keyCode, gameAction);
            }
        }
    }

    static {
        // Copied once when the class initialises; the fields are public, so later assignments
        // replace them for every screen.
        MenuScreen.leftSoftKey = MainController.leftSoftKeyCode;
        MenuScreen.rightSoftKey = MainController.rightKeyCode;
    }
}
