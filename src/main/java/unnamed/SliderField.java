/*
 * Draws a labelled slider as a row of itemCount cells and fills the first selectedIndex of them.
 * In stretch mode there is a single cell, whose fill is selectedIndex pixels wide. Left and right
 * game actions step selectedIndex through setSelectedIndex, which clamps it and calls
 * notifyChanged unless notifyOnChange is off. With vertical set, cell heights rise by rowStep from
 * left to right, so the last cell has the full rowHeight.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SliderField extends ListItem {

	private boolean allowZero;
	private int fillX;
	private boolean vertical;
	private Font font;
	private String text;
	private int innerWidth;
	private int cellWidth;
	private int selectedIndex;
	private boolean disabled;
	private int itemCount;
	private int rowHeight;
	private int rowStep;
	private boolean stretch;
	private boolean notifyOnChange;

	public void paint(Graphics g) {
		int y0 = this.offsetY;
		if (this.focused) {
			ResourceLoader.drawSelectedBackground(g, this.offsetX + this.innerX - 1, y0 + this.paddingTop - 1, this.width - this.offsetX - this.innerX - this.insetBottom + 2, this.height + 4);
		}

		if ((this.text != null) && (this.text.length() > 0)) {
			if (!this.focused) {
				if (!false) {
					g.setColor(0);
				} else
					g.setColor(11053224);
			} else {
				g.setColor(16777215);
			}
			g.setFont(this.font);

			g.drawString(this.text, this.offsetX + this.innerX, y0 + this.paddingTop, 20);
		}

		if (!false) {
			g.setColor(0);
		} else {
			g.setColor(11053224);
		}

		// The cells start below the label: paddingTop, plus the font height, plus a 2 pixel gap.
		int y = y0 + (this.paddingTop + this.font.getHeight() + 2);
		int x = this.offsetX + this.innerX;
		int height = this.rowHeight;
		// Bars are bottom-aligned by starting the first one lower. With rowHeight 20, itemCount 4
		// and rowStep 5, the heights are 5, 10, 15 and 20, and each top is 5 pixels higher than
		// the last.
		if (this.vertical) {
			// bars grow in height from left to right
			height = this.rowHeight - this.rowStep * (this.itemCount - 1);
			y = y + this.rowHeight - height;
		}

		// In normal mode, fillX ends as the x of the last filled cell, or 0 if none is filled. In
		// stretch mode it is the x of the single cell.
		this.fillX = 0;
		int fillWidth = this.cellWidth;
		for (int j = 0; j < this.itemCount; j++) {
			if (!this.stretch) {
				if (j + 1 <= this.selectedIndex) {
					if (!false) {
						g.setColor(16737792);
						this.fillX = x;
					} else {
						g.setColor(11053224);
					}
				} else
					g.setColor(16777215);
			}
			else {
				g.setColor(16737792);
				// In stretch mode selectedIndex is a pixel width. The inner bar is drawn 2 pixels
				// in from the frame.
				fillWidth = this.selectedIndex;
				this.fillX += x;
			}
			if (this.stretch) {
				g.setColor(13553358);
				g.fillRect(x, y, this.cellWidth, height);
				g.setColor(16750848);
				g.fillRect(x + 2, y + 2, fillWidth - 3, height - 3);
			}else {
				g.fillRect(x, y, fillWidth, height);
			}
			if (!false)
				g.setColor(0);
			else {
				g.setColor(10066329);
			}
			g.drawRect(x, y, this.cellWidth, height);

			// Each cell advances by its width plus a 2 pixel gap, matching the gaps subtracted
			// when cellWidth is computed.
			x += this.cellWidth + 2;
			if (this.vertical) {
				height += this.rowStep;
				y -= this.rowStep;
			}
		}
	}

	public int getContentWidth() {
		return this.innerX;
	}

	public int getContentHeight() {
		// Returns the total horizontal span of the cells, gaps included.
		return this.itemCount * (this.cellWidth + 2);
	}

	public int getTotalHeight() {
		return this.height + this.paddingTop + this.paddingBottom;
	}

	public SliderField(int x, int y, int width, int height, int paddingTop, int paddingBottom, MenuScreen parent, Font font, String text, int rowHeight, int itemCount, boolean vertical)
	{
		super(x, y, width, height, paddingTop, paddingBottom, parent);

		this.allowZero = true;
		this.fillX = 0;
		this.disabled = false;

		this.stretch = false;
		this.notifyOnChange = true;
		this.selectedIndex = 0;
		if (font == null)
			this.font = ResourceLoader.defaultFont;
		else {
			this.font = font;
		}
		this.text = text;
		this.rowHeight = rowHeight;
		this.itemCount = itemCount;
		this.vertical = vertical;
		this.innerWidth = (this.width - this.offsetX - this.innerX - this.insetBottom);

		// The inner width loses 2 pixels per cell and is then split evenly. For example, 100
		// pixels and 4 cells give (100 - 8) / 4 = 23. itemCount must be at least 1, or this
		// divides by zero.
		this.cellWidth = ((this.innerWidth - 2 * this.itemCount) / this.itemCount);

		this.height = (this.font.getHeight() + 2 + this.rowHeight);

		// Integer division, so rowHeight 20 with 3 cells gives a rowStep of 6.
		if (this.vertical)
			this.rowStep = (this.rowHeight / this.itemCount);
	}

	public SliderField(int x, int y, int width, int height, int paddingTop, int paddingBottom, MenuScreen parent, Font font, String text, int rowHeight)
	{
		this(x, y, width, height, paddingTop, paddingBottom, parent, font, text, rowHeight, 1, false);
		// stretch is set after the full constructor has run with a single cell, so the selection
		// range becomes 0 to cellWidth pixels.
		this.stretch = true;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}

	public int getInsetBottom() {
		return this.insetBottom;
	}

	public int getRowHeight() {
		return this.rowHeight;
	}

	/**
	 * Clamps to the range 0 to maxIndex. With itemCount 5, 7 becomes 5 and -1 becomes 0. When
	 * allowZero is false, a request for 0 leaves the previous value. notifyChanged is called even
	 * if the value did not change.
	 */
	public void setSelectedIndex(int i) {
		int maxIndex = this.itemCount;
		if (this.stretch) {
			maxIndex = this.cellWidth;
		}
		if (i <= maxIndex) {
			if (i >= 0){
				if (this.allowZero)
					this.selectedIndex = i;
				else if (i != 0)
					this.selectedIndex = i;
			}
			else {
				this.selectedIndex = 0;
			}
		}
		else {
			this.selectedIndex = maxIndex;
		}

		if (this.notifyOnChange)
			notifyChanged();
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setOffsetX(int i) {
		this.offsetX = i;
	}

	/**
	 * Returns true only when a step was made. Any other key, or any key while disabled, returns
	 * false and is left to the caller.
	 */
	public boolean handleKey(int keyCode, int gameAction)
	{
		if (!false) {

			// left/right actions, ignoring the numeric keys 4 and 6
			if ((!this.disabled) && (gameAction == 2) && 
					(keyCode != 52)){
				setSelectedIndex(this.selectedIndex - 1);
				return true;
			}

			if ((!this.disabled) && (gameAction == 5) && 
					(keyCode != 54)){
				setSelectedIndex(this.selectedIndex + 1);
				return true;
			}
		}

		return false;
	}

	public boolean isNavigable()
	{
		if ((!false) && (!this.disabled)) {
			return true;
		}
		return false;
	}

	/**
	 * Selects the maximum: all cells filled, or the full width in stretch mode.
	 */
	public void resetSelection() {
		if (!this.stretch)
			setSelectedIndex(this.itemCount);
		else
			setSelectedIndex(this.cellWidth);
	}
}
