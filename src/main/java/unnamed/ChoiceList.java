package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of choices.
 *
 */
public class ChoiceList extends ListItem {

    private String[][] itemLines;
    private String[] itemDetails;
    private boolean[] checked;
    /**
     * 1 for check boxes, 2 for radio buttons, 3 for icons. This must be set before setItems
     * because it decides the text offset.
     */
    private int style;
    private Image onIcon;
    private Image offIcon;
    private Font itemFont;
    private Image[] iconImages;
    private int[] iconIndexes;
    private String[] headerLines;
    private Font headerFont;
    private int headerBlockHeight = 0;
    private boolean showMarkers = false;
    private boolean readOnly = false;
    private int textBaseline;
    private int itemHeight;
    private int lineHeight;
    private int boxSize;
    private int focusIndex = -1;
    private boolean useIconArray = false;

    public void setItemDetails(String[] itemDetails) {
        this.itemDetails = itemDetails;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void setViewHeight(int height) {
        this.height = height;
    }

    /**
     * Constructs a choiceList
     * @param width  Width of the list
     * @param height Height of the list
     * @param padding Top padding of the list
     * @param menuScreen  Current MenuScreen
     */
    public ChoiceList(
            int width,
            int height,
            int padding,
            MenuScreen menuScreen,
            Image onIcon,
            Image offIcon,
            Font font) {
        // Icon lists always use style 3. The row height is the taller of icon and font, plus 4.
        // Example: a 20 px icon with a 15 px font gives 24.
        this(width, height, padding, menuScreen, 3,
                font);

        this.onIcon = onIcon;
        this.offIcon = offIcon;

        if (this.onIcon == null) {
            itemHeight = itemFont.getHeight() + 4;
        } else {
            if (this.onIcon.getHeight() > itemFont.getHeight()) {
                itemHeight = this.onIcon.getHeight() + 4;
            } else {
                itemHeight = itemFont.getHeight() + 4;
            }
        }
    }

    public ChoiceList(
            int width,
            int height,
            int padding,
            MenuScreen menuScreen,
            Image onIcon,
            Image[] iconImages,
            int[] iconIndexes,
            Font font) {
        // offIcon is null and markers are off. Each row's overlay comes from
        // iconImages[iconIndexes[i]] instead.
        this(
                width,
                height,
                padding,
                menuScreen,
                onIcon,
                null,
                false,
                font);
        this.iconImages = iconImages;
        this.iconIndexes = iconIndexes;
        useIconArray = true;
    }

    public ChoiceList(
            int width,
            int height,
            int padding,
            MenuScreen menuScreen,
            Image onIcon,
            Image offIcon,
            boolean showMarkers,
            Font font) {
        this(
                width,
                height,
                padding,
                menuScreen,
                onIcon,
                offIcon,
                font);
        this.showMarkers = showMarkers;
    }

    public boolean isActive() {
        return active;
    }

    public int getViewHeight() {
        return height;
    }

    public int getSelectedIndex() {
        return focusIndex;
    }

    public boolean[] getChecked() {
        return checked;
    }

    /**
     * Does nothing before setItems creates the array. i must be below the item count.
     */
    public void setChecked(int i, boolean b) {
        if (checked != null) {
            checked[i] = b;
        }
    }

    public void setAllChecked(boolean b) {
        if (checked != null) {
            for (int i = 0; i < checked.length; i++) {
                checked[i] = b;
            }
        }
    }

    /**
     * Call only after setItems, because checked is dereferenced without a null check. This returns
     * -1 when nothing is checked.
     */
    public int firstCheckedIndex() {
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                return i;
            }
        }
        return -1;
    }

    public int countChecked() {
        int n = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                n++;
            }
        }
        return n;
    }

    /**
     * Entries are "index text" in index order, e.g. "0 Foo", "1 Bar". Returns null before setItems
     * or while focusIndex is -1.
     */
    public synchronized String[] getNumberedItems() {
        int index = focusIndex;

        if (itemLines != null && index != -1) {
            String[] items = new String[itemLines.length];
            int n = 0;
            for (int i = 0; i < index + 1; i++) {
                String text = ContactListPanel.joinStrings(itemLines[i]);
                items[n++] = i + " " + text;
            }
            for (int i = index + 1; i < items.length; i++) {
                String text = ContactListPanel.joinStrings(itemLines[i]);
                items[n++] = i + " " + text;
            }

            return items;
        } else {
            return null;
        }
    }

    /**
     * @param index The index to check.
     * @param ignoreTop Whether the check should ignore a partially
     * scrolled off top of the index.
     * @return true if the index is mostly or entirely on screen.
     */
    private boolean fitsOnScreen(int index, boolean ignoreTop) {
        if (index < 0 || index >= itemLines.length) {
            return false;
        }
        int drawY = 0;
        for (int i = 0; i < index; i++) {
            // Sums the heights of the items above index: the first line gets itemHeight, each
            // further line lineHeight.
            drawY += itemHeight + (itemLines[i].length - 1) * lineHeight;
        }
        // The item needs 4 px plus one extra line of room below it to count as fitting. Example:
        // itemHeight 19, lineHeight 15, two lines gives 19 + 15 + 4 + 15 = 53.
        int itemHeight = this.itemHeight + (itemLines[index].length - 1) * lineHeight + 4 + lineHeight;
        int top = scrollOffset + headerBlockHeight + drawY;
        boolean fits = false;
        // With ignoreTop, an item whose top has scrolled above the view still counts as fitting.
        if (top < 0 && ignoreTop) {
            fits = true;
        } else if (top >= 0 && top + itemHeight <= height) {
            fits = true;
        }
        return fits;
    }

    /**
     * Completely sets the elements in this ChoiceList
     * @param items   The items to put in this ChoiceList
     */
    public void setItems(String[] items) {
        if (items != null && items.length > 0) {
            int offset = 0;

            // This offset must match textXoffset in paint, or the wrap width and the drawn text
            // drift apart.
            if (style == 3) {
                if (onIcon != null) {
                    offset = onIcon.getWidth() + 4;
                } else {
                    offset = 4;
                }
            } else {
                offset = boxSize + 8;
            }
            itemLines = new String[items.length][];
            layoutItems(items, offset, width);
            if (totalHeight > screen.getContentHeight()) {
                // If the list is taller than the screen's content area, the items are wrapped
                // again 7 px narrower.
                layoutItems(items, offset, width - 7);
            }
            // A kept focusIndex past the new end moves to the last item. -1 becomes 0.
            if (focusIndex != -1) {
                if (focusIndex >= itemLines.length) {
                    focusIndex = itemLines.length - 1;
                }
            } else {
                focusIndex = 0;
            }
            // Every setItems clears all check marks. Null or empty items only trigger a repaint.
            checked = new boolean[itemLines.length];
            setAllChecked(false);
        }
        invalidate();
    }

    /**
     * Create a ChoiceList
     * @param width Width of the list
     * @param height Height of the list
     * @param padding Top padding of the list
     * @param menuScreen Current MenuScreen
     * @param style 1 for check boxes, 2 for radio buttons, 3 for icons
     * @param font Font of the items, or null for the default font
     */
    public ChoiceList(
            int width,
            int height,
            int padding,
            MenuScreen menuScreen,
            int style,
            Font font) {
        super(0, 20, 0, 0, 0, 0, menuScreen);
        this.padding = padding;
        this.width = width;
        savedWidth = this.width;
        initLayout();
        this.height = height;
        this.style = style;

        if(font == null) {
        	this.itemFont = ResourceLoader.defaultFont;
        } else {
        	this.itemFont = font;
        }
        this.textBaseline = ResourceLoader.getBaseline(itemFont);
        this.itemHeight = itemFont.getHeight() + 4;
        this.lineHeight = itemFont.getHeight();
        // Example: a 15 px font gives 11, which is made even, so 10.
        this.boxSize = itemFont.getHeight() * 3 / 4;
        if (boxSize % 2 != 0) {
            boxSize--;
        }
    }

    /**
     * Set the header text and its font
     * @param header
     * @param font
     */
    public void setHeader(String header, Font font) {
        int oldBlockHeight = headerBlockHeight;

        if(font == null) {
        	headerFont = ResourceLoader.defaultFont;
        } else {
        	headerFont = font;
        }

        headerLines = ContactListPanel.wrapText(header, headerFont, width - 4,
                width - 4, true);
        headerBlockHeight = headerLines.length * headerFont.getHeight()
                + padding;
        // If items are already laid out, totalHeight holds the old header block (0 without one),
        // so the new one takes its place here. Otherwise layoutItems adds it.
        if (totalHeight > 0) {
            totalHeight += headerBlockHeight - oldBlockHeight;
        }
    }

    /**
     * Wraps each item to the given width, appends the first line of its
     * detail text if there is one, and recalculates the total height.
     * @param items
     * @param offset
     * @param size
     */
    private void layoutItems(String[] items, int offset, int size) {
        totalHeight = 0;
        for (int i = 0; i < items.length; i++) {
            // The text width leaves room for x, a 4 px margin and the icon or box offset.
            int widthLine = size - this.x - 4 - offset;
            // Separate the main text and description text
            String[] lines = ContactListPanel.wrapText(
                    items[i], itemFont, widthLine, widthLine, true);

            String description = null;
            // When itemDetails is set, it must be at least as long as items. Blank or
            // whitespace-only details are skipped.
            if (itemDetails != null && itemDetails[i] != null 
            		&& !itemDetails[i].trim().equals("")) {
            	String[] detailLines = ContactListPanel.wrapText(
                    		itemDetails[i], itemFont, widthLine, widthLine, true);
            	
            	// Only the first wrapped line of the detail is kept, appended as one extra line.
            	if (detailLines[0] != null)
            		description = detailLines[0]; // Get the description line
            }
            
            String[] newLines = null;
            if (description != null) {
				newLines = new String[lines.length + 1];
				for (int p = 0; p < lines.length; p ++) {
					newLines[p] = lines[p];
				}
				newLines[lines.length] = description;
				lines = newLines;
				itemLines[i] = newLines;
            } else {
                itemLines[i] = lines;
            }
            
            // Example: three single-line items with itemHeight 19 give 57, plus 4 at the end,
            // which is 61.
            totalHeight += itemHeight + (lines.length - 1) * lineHeight;
        }
        totalHeight += 4;
        if (headerLines != null) {
            totalHeight += headerBlockHeight;
        }
    }

    /**
     * Paint this List
     */
    public void paint(Graphics g) {
        if (itemLines != null && itemLines.length > 0) {
            int drawY = top + scrollOffset + padding;
            if (headerLines != null) {
                g.setColor(0);
                g.setFont(headerFont);
                for (int i = 0; i < headerLines.length; i++) {
                    if (drawY + headerFont.getHeight() > top &&
                            drawY < top + height) {
                        g.drawString(headerLines[i], x + 2, drawY + ResourceLoader.getBaseline(headerFont), Graphics.BASELINE | Graphics.LEFT);
                    }
                    drawY += headerFont.getHeight();
                }
                drawY += 4;
            }
            for (int i = 0; i < itemLines.length; i++) {
                int itemHeight = this.itemHeight + (itemLines[i].length - 1) * this.lineHeight;
                int drawX = x + 2;
                // Items outside the view are skipped, but the else branch still advances drawY by
                // their height.
                if(!((drawY + itemHeight <= 0) ||
                        (drawY + itemHeight <= this.top) ||
                        (drawY >= this.top + this.height))) {
                    if (i == focusIndex) {
                        g.setColor(0x6699CC);
                        g.fillRect(x + 1, drawY + 1, width - 2, itemHeight - 2);
                    }
                    Image icon = null;
                    switch (style) {
                        case 3: // icons
                        	
                            if (useIconArray) {
                                icon = onIcon;
                            } else {
                                // Without markers, the icon itself shows the state: onIcon when
                                // unchecked, offIcon when checked. With markers, onIcon is always
                                // drawn and offIcon is laid on top when checked.
                                if (!showMarkers) {
                                    if (!checked[i]) {
                                        icon = onIcon;
                                    } else {
                                        icon = offIcon;
                                    }
                                } else {
                                    icon = onIcon;
                                }
                            }

                            if (icon != null) {
                            	
                            	// Centre align the icon to the text
                            	int icony = drawY
												+ ((this.itemHeight - icon
														.getHeight()) / 2);
								
                                g.drawImage(icon, x + 2, icony, Graphics.LEFT | Graphics.TOP);

                                if (useIconArray) {
                                    int k = iconIndexes[i];
                                    if (k != -1 && iconImages != null &&
                                            k < iconImages.length) {
                                        g.drawImage(iconImages[k], x + 2, icony, Graphics.LEFT | Graphics.TOP);
                                    }
                                } else {
                                    if (showMarkers && checked[i]) {
                                        g.drawImage(offIcon, x + 2, icony, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }
                            break;
                        case 2: { // radio buttons
                            int top = drawY + (this.itemHeight - this.boxSize) / 2;
                            boolean checked = this.checked[i];
                            g.setColor(0x333333);
                            // Three filled circles, each inset by 1 px: outline, white face, and
                            // an orange dot when checked.
                            g.fillArc(drawX, top, this.boxSize, this.boxSize, 0, 360);
                            g.setColor(0xFFFFFF);
                            g.fillArc(drawX + 1, top + 1, this.boxSize - 2, this.boxSize - 2, 0, 360);
                            if (checked) {
                                g.setColor(0xFF6600);
                                g.fillArc(drawX + 2, top + 2, this.boxSize - 4, this.boxSize - 4, 0, 360);
                            }
                            break;
                        }
                        case 1: { // check boxes
                            int top = drawY + (this.itemHeight - this.boxSize) / 2;
                            boolean checked = this.checked[i];
                            g.setColor(0xFFFFFF);
                            g.fillRect(drawX + 1, top + 1, this.boxSize - 1, this.boxSize - 1);
                            g.setColor(0);
                            g.drawRect(drawX, top, this.boxSize, this.boxSize);
                            if (checked) {
                                int pad = 3;
                                g.setColor(0xFF6600);
                                // Each diagonal of the cross is three parallel lines, inset 3 px
                                // from the box edge.
                                g.drawLine(drawX + pad, top + pad, drawX + this.boxSize - pad, top + this.boxSize - pad);
                                g.drawLine(drawX + pad + 1, top + pad, drawX + this.boxSize - pad, top + this.boxSize - pad - 1);
                                g.drawLine(drawX + pad, top + pad + 1, drawX + this.boxSize - pad - 1, top + this.boxSize - pad);
                                g.drawLine(drawX + pad, top + this.boxSize - pad, drawX + this.boxSize - pad, top + pad);
                                g.drawLine(drawX + pad, top + this.boxSize - pad - 1, drawX + this.boxSize - pad - 1, top + pad);
                                g.drawLine(drawX + pad + 1, top + this.boxSize - pad, drawX + this.boxSize - pad, top + pad + 1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    int textXoffset = 0;
                    if (style == 3) {
                        if (onIcon != null) {
                          textXoffset = onIcon.getWidth() + 4;
                        } else {
                          textXoffset = 4;
                        }
                    } else {
                        textXoffset = boxSize + 8;
                    }
                    if (i != focusIndex) {
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.setFont(itemFont);
                    
                    // Draw each option's description, as well as the name.
                    for (int j = 0; j < itemLines[i].length; j++) {
						// The first line is centred in itemHeight. Later lines follow lineHeight
						// apart with the baseline raised 3 px. drawY advances so the next item
						// starts below this one.
						if (j == 0) {
							g.drawString(itemLines[i][j], drawX + textXoffset, 
									drawY + textBaseline + 1 + ((this.itemHeight - lineHeight) / 2), Graphics.BASELINE | Graphics.LEFT);
							drawY += this.itemHeight;
						} else {
							g.drawString(itemLines[i][j], drawX + textXoffset, 
									drawY + textBaseline - 3, Graphics.BASELINE | Graphics.LEFT);
							drawY += lineHeight;
						}
                    }
                } else {
                    for (int j = 0; j < itemLines[i].length; j++) {
                        if (j == 0) {
                            drawY += this.itemHeight;
                        } else {
                            drawY += this.lineHeight;
                        }
                    }
                }
            }
        }
    }

    public boolean handleKey(int key, int game) {
        if (itemLines != null && itemLines.length > 0 && focusIndex != -1) {
            if (game == 6 && key != 56) {
                int drawHeight = this.itemHeight;
                // When the focused item is too tall to fit, Down only scrolls one itemHeight and
                // keeps focus, so a long item is read in steps.
                if (fitsOnScreen(focusIndex, true)) {
                	    // If the item fits on the screen
                        int next = focusIndex + 1;
                        if (next < itemLines.length) {
                            focusIndex++;
                            if (!fitsOnScreen(next, true)) {
                                drawHeight = this.itemHeight + (itemLines[focusIndex].length - 1) * this.lineHeight;
                                // The next item is scrolled fully into view, clamped to the
                                // remaining content. An item taller than the view scrolls only one
                                // itemHeight.
                                if (drawHeight < this.height) {
                                    if (drawHeight > (totalHeight - (-scrollOffset + this.height))) {
                                        drawHeight = totalHeight - (-scrollOffset + this.height);
                                    }
                                    scrollOffset -= drawHeight;
                                } else {
                                    scrollOffset -= this.itemHeight;
                                }
                            }
                        } else {
                            // Down on the last item wraps to the top.
                            scrollOffset = 0;
                            focusIndex = 0;
                        }
                        return true;
                } else {
                	    // If the item does not fit into the screen
                    scrollOffset -= drawHeight;
                    return true;
                }
            } else if (game == 1 && key != 50) {
                int maxScroll = -scrollOffset;
                int drawHeight = this.itemHeight;
                // While scrolled, focus moves up and the list scrolls by the new item's height
                // only when it is not fully visible. At the first item the list scrolls one
                // itemHeight. The scroll is clamped so the offset never goes above 0.
                if (scrollOffset < 0) {
                    // Still scrolled down.  NOT AT TOP YET
                    int prev = focusIndex - 1;
                    if (prev >= 0) {
                        focusIndex--;
                        if (!fitsOnScreen(prev, false)) {
                            drawHeight = this.itemHeight + (itemLines[focusIndex].length - 1) * this.lineHeight;
                        } else {
                            drawHeight = 0;
                        }
                    }
                    if (drawHeight > maxScroll) {
                        drawHeight = maxScroll;
                    }
                    scrollOffset += drawHeight;
                    return true;
                } else {
                	// Already scrolled to the top
                    if (focusIndex == 0) {
                        // At the top, Up on the first item wraps to the last one and shows the
                        // bottom of the list.
                        scrollOffset = this.height - this.totalHeight;
                    }
                    
                    if (scrollOffset  > 0) {
                        scrollOffset = 0;
                    }
                    if (focusIndex == 0) {
                        focusIndex = itemLines.length - 1;
                    } else {
                        focusIndex--;
                    }
                    return true;
                }
            } else if (game == 8 && key != '5' && !readOnly) {
                switch (style) {
                    case 1:
                    case 3:
                        checked[focusIndex] = !checked[focusIndex];
                        return true;
                    case 2:
                        // Radio buttons are exclusive. Fire on an already checked one changes
                        // nothing and returns false.
                        if (!checked[focusIndex]) {
                            setAllChecked(false);
                            checked[focusIndex] = true;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing while the list has no items (itemLines[0] is read).
     */
    public synchronized void scrollToFocus() {
        int itemY;
        if (itemLines == null || itemLines.length == 0) {
            return;
        }
        if (!fitsOnScreen(focusIndex, false)) {
            itemY = 0;
            for (int i = 0; i < focusIndex; i++) {
                itemY += itemHeight + (itemLines[i].length - 1) * lineHeight;
            }
            int extent = itemHeight + (itemLines[focusIndex].length - 1) * lineHeight + 4;
            itemY += scrollOffset + headerBlockHeight;
            // An item below the view is scrolled up until its bottom, plus 4, meets the view's
            // bottom. An item above the view is scrolled down to its top.
            if (itemY >= 0) {
                itemY += extent - height;
                scrollOffset -= itemY;
            } else {
                scrollOffset += -itemY + this.top;
            }
        }
        itemY = 0;
        itemY += itemHeight + (itemLines[0].length - 1) * lineHeight;
        int extent = itemY + 4;
        itemY = itemY + scrollOffset + headerBlockHeight;
        // If the first item fits between the title bar (plus padding) and the bottom bar, the
        // scroll resets to 0. With a header, only the header top is checked.
        int viewTop = screen.getTitleHeight() + padding;
        int bottom = screen.getScreenHeight() - screen.getBottomBarHeight();
        if (headerLines == null) {
            if (itemY >= viewTop &&
                    itemY + extent <= bottom) {
                scrollOffset = 0;
            }
        } else if (itemY - headerBlockHeight >= viewTop) {
            scrollOffset = 0;
        }
    }
}
