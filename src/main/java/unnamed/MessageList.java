/*
 * Shows message entries, MainController objects held in a Vector, as fixed-height rows with a read
 * or unread icon, an optional kind badge, a name line and a detail line. setMessages stores the
 * vector and sets totalHeight to the count times itemHeight. paint draws the rows visible from
 * scrollOffset. handleKey and selectMessage move selectedIndex and scroll by whole rows, and fire
 * opens the selected entry through controller, chosen by its fontSize value, marking some entries
 * read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class MessageList extends ListItem {

	// Fields
	private Vector messages;
	/**
	 * Passed on to every controller call made on fire.
	 */
	private int listType;
	/**
	 * -1 until setMessages, a key press or getSelectedIndex turns it into 0.
	 */
	private int selectedIndex = -1;
	/**
	 * Icons are loaded lazily by paint and then cached in these fields.
	 */
	private Image messageIcon;
	private Image newIcon;
	private Image readIcon;
	private Image voicemailIcon;
	private Image fileIcon;
	private Image authIcon;
	private Font textFont;
	private Font readFont;
	private Font detailFont;
	/**
	 * Baseline offsets of the name font and the detail font.
	 */
	private int titleOffset;
	private int detailOffset;
	/**
	 * Height of the first row, which holds the icon and the name.
	 */
	private int iconRowHeight;

	/** The height of a message in the list */
	private int itemHeight;

	public MessageList(int width, int height, MenuScreen ms, int listType) {
		super(0, 20, 0, 0, 0, 0, ms);

		this.width = width;
		savedWidth = this.width;
		initLayout();

		this.height = height;
		this.listType = listType;
		Image icon = ResourceLoader.loadImage("message");
		readFont = ResourceLoader.createFont(ResourceLoader.getFontStyle());
		textFont = ResourceLoader.createBoldFont(ResourceLoader
				.getFontStyle());
		detailFont = ResourceLoader.createFont(ResourceLoader.getFontStyle());

		titleOffset = ResourceLoader.getBaseline(textFont);
		detailOffset = ResourceLoader.getBaseline(detailFont);
		// The row is the icon height plus 4; if that is below the bold font height, the font
		// height plus 4 is used. itemHeight then adds 4 and one detail-font line, so a 16-pixel
		// icon, 14-pixel bold font and 12-pixel detail font give 20 and 36.
		if (icon != null) {
			iconRowHeight = icon.getHeight() + 4;
		}
		if (iconRowHeight < textFont.getHeight()) {
			iconRowHeight = textFont.getHeight() + 4;
		}
		itemHeight = iconRowHeight + 4 + detailFont.getHeight();
	}

	/**
	 * Loops through each of the messages and places text
	 */
	@Override
	public void paint(Graphics g)
	{
		if (messages != null && messages.size() > 0) {
			// Every row is itemHeight tall, so drawY advances by the same amount whether or not
			// the row is drawn.
			int drawY = top + scrollOffset + padding;
			for (int i = 0; i < messages.size(); i++) {
				if ((drawY + itemHeight > top) && (drawY < top + height)) {
					MainController m = (MainController) messages.elementAt(i);
					Font listFont = textFont;
					int textXoffset = 4;
					if (i == selectedIndex) {
						g.setColor(0x6699CC);
						g.fillRect(x + 1, drawY + 1, width - 2, itemHeight - 2);
					}
					Image icon;
					// Read entries get the read icon and the plain read font; unread ones get the
					// message icon, the bold font and the new badge over the icon.
					if (m.markedRead) { // Message is read
						if (readIcon == null) {
							readIcon = ResourceLoader
									.loadImage("readmessage");
						}
						icon = readIcon;
					} else {
						if (messageIcon == null) {
							messageIcon = ResourceLoader
									.loadImage("message");
						}
						icon = messageIcon;
					}
					Image kindIcon = null;
					// fontSize 5, 6 and 7 pick a badge whose bottom-right corner is anchored at
					// the main icon's bottom-right corner.
					switch (m.fontSize) {
					case 5:
						if (authIcon == null)
							authIcon = ResourceLoader
									.loadImage("notificationauth");
						kindIcon = authIcon;
						break;
					case 6:
						if (fileIcon == null)
							fileIcon = ResourceLoader
									.loadImage("notificationfile");
						kindIcon = fileIcon;
						break;
					case 7:
						if (voicemailIcon == null)
							voicemailIcon = ResourceLoader
									.loadImage("notificationvoicemail");
						kindIcon = voicemailIcon;
						break;
					default:
						break;
					}
					if (icon != null) {
						g.drawImage(icon, x + 2,
								drawY + ((itemHeight - icon.getHeight()) / 2),
								Graphics.TOP | Graphics.LEFT);
						textXoffset = icon.getWidth() + 4;
						if (kindIcon != null)
							g.drawImage(kindIcon, x + 2 + icon.getWidth(), drawY
									+ ((itemHeight - icon.getHeight()) / 2)
									+ icon.getHeight(), Graphics.BOTTOM
									| Graphics.RIGHT);
					}
					if (!m.markedRead) {
						if (newIcon == null) {
							newIcon = ResourceLoader
									.loadImage("new");
						}
						g.drawImage(newIcon, x + 2,
								drawY + ((itemHeight - icon.getHeight()) / 2),
								Graphics.TOP | Graphics.LEFT);
					}
					if (i == selectedIndex) {
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0);
					}
					if (m.markedRead) {
						listFont = readFont;
					}
					g.setFont(listFont);

					String name = m.accountName;

					// Name and detail lines are truncated to the content width left after the
					// icon.
					name = ContactListPanel.truncateText(listFont,
							contentWidth - textXoffset, name);
					g.drawString(name, x + 2 + textXoffset, drawY
							+ titleOffset + 2, Graphics.BASELINE | Graphics.LEFT);
					g.setFont(detailFont);
					int details = drawY + iconRowHeight + detailOffset + 1;
					// Entries with fontSize 5 show no detail line.
					if (m.fontSize != 5) {
						String s = m.email + " " + m.statusText;
						s = ContactListPanel.truncateText(detailFont,
								contentWidth - textXoffset, s);
						g.drawString(s, x + 2 + textXoffset, details,
								Graphics.BASELINE | Graphics.LEFT);
					}
				}
				drawY = drawY + itemHeight;
			}
		}
	}

	/**
	 * Matches on contactType, avatarUrl (the JID) and statusText. With no match, selectedIndex becomes -1 and
	 * the list does not scroll.
	 */
	public synchronized void selectMessage(MainController message) {
		if (messages != null) {
			int message_index = -1;

			for (int i=0; i<messages.size(); i++) {
				MainController m = (MainController)messages.elementAt(i);

				if (m.contactType != message.contactType) {
					continue;
				}

				// An entry matches when it has the same contactType and both avatarUrl and
				// statusText compare equal.
				if (m.avatarUrl.compareTo(message.avatarUrl) == 0 && m.statusText.compareTo(message.statusText)==0) {
					message_index = i;
					break;
				}
			}

			int old_selected_index = selectedIndex;
			// Scrolls only when the match is not fully visible, by itemHeight for each row between
			// the old and new selection, clamped to the scroll left below or above. Example:
			// itemHeight 36, old 2 and new 7 give 180; with totalHeight 500, scrollOffset -100 and
			// height 250 only 150 remains, so 150 is used.
			if((message_index != -1)&&(!isItemVisible(message_index))) 
			{
				if(message_index > old_selected_index) 
				{
					int distance = itemHeight*(message_index - old_selected_index);
					if(distance > (totalHeight - (-scrollOffset + height))) 
					{
						distance = totalHeight - (-scrollOffset + height);
					}
					scrollOffset -= distance;
				}
				else if(message_index < old_selected_index)
				{
					int distance = itemHeight*(old_selected_index - message_index);
					if(distance > -scrollOffset) 
					{
						distance = -scrollOffset;
					}
					scrollOffset += distance;
				}
			}

			selectedIndex = message_index;
		}
	}

	/**
	 * Mark a message as read, update app and invalidate list
	 * 
	 * @param m
	 */
	private void markRead(MainController m) {
		// Updates the entry, passes its fontSize and contactType to App.setMessageRead, and
		// repaints.
		m.markedRead = true;
		App.setMessageRead(m.fontSize, m.contactType, true);
		invalidate();
	}

	@Override
	public int getViewHeight() {
		return height;
	}

	public int getSelectedIndex() {
		// Side effect: turns -1 into 0, even when there are no messages.
		if (selectedIndex == -1)
			selectedIndex = 0;
		return selectedIndex;
	}

	public boolean isActive() {
		return false;
	}

	/**
	 * Handle key events for MessageList
	 * 
	 * Returning true means the key has been processed on that listItem.
	 */
	@Override
	public boolean handleKey(int key, int game) {
		if (selectedIndex == -1)
			selectedIndex = 0;
		// Down wraps to the first row past the end; otherwise it scrolls one row when the new row
		// is not fully visible, limited to the scroll left at the bottom.
		if (game == 6 && key != 56 && messages != null) {
			int moveAmount = this.itemHeight;

			int next = selectedIndex + 1;

			// Past the last item, wrap around to the top of the list
			if (next >= messages.size()) {
				scrollOffset = 0;
				selectedIndex = 0;
			} else {
				// Increment selected value
				selectedIndex++;

				if (!isItemVisible(next)) {
					// Selected index is off screen to the bottom
					if (moveAmount > (totalHeight - (-scrollOffset + height)))
						moveAmount = totalHeight - (-scrollOffset + height);
					scrollOffset -= moveAmount;
				}
			}
			return true;
		} else if (game == 1 && key != 50 && messages != null) {
			int moveAmount = this.itemHeight;

			int index = selectedIndex - 1;

			if (index < 0) {

				// Up from the first row wraps to the last and scrolls to the bottom, or to 0 when
				// the list is shorter than the view.
				scrollOffset = height - totalHeight;
				if (scrollOffset > 0) {
				    scrollOffset = 0;
				}

				// Off screen move to the last item
				selectedIndex = messages.size() - 1;
			} else {

				// Decreament selected value
				selectedIndex--;

				if (!isItemVisible(index)) {
					// Selected index is off screen to the top
					if (moveAmount > -scrollOffset) {
						moveAmount = -scrollOffset;
					}
					scrollOffset += moveAmount;
				}
			}
			return true;
		} else if (game == 8 && key != '5' && messages != null
				&& messages.size() > 0) {

			// Reads selectedIndex, which the start of this method made non-negative. The fire
			// branch has no return of its own, so handleKey returns false after it even when
			// something was opened.
			MainController m = (MainController) messages.elementAt(selectedIndex);

			// Check to see what type of alert this is. Open up the correct chat with that message.
			if (!m.isNotExiting()) {
				boolean acceptsMessages = false;
				
				// Only listType 5 opens a chat from a message whose isNotExiting() is false.
				if (listType == 5) {
					acceptsMessages = true;
				}

				if (acceptsMessages) {
					Contact c = new Contact(m.avatarUrl, null, null, null, 8, null);
					controller.returnToChat();
					controller.startTaskIndexed(1, c, listType);
				}
			} else {
				// fontSize 1 and the file (6) and voicemail (7) kinds mark an unread entry read
				// before opening; 2 opens without marking; other values do nothing.
				switch (m.fontSize) {
				case 1:
					if (!m.markedRead) {
						markRead(m);
					}
					controller.startPTaskIndexed(m.fontSize, m, listType);
					break;
				case 2:
					controller.startPTaskIndexed(m.fontSize, m, listType);
					break;
				case 6:
					ContactView fileView = ContactView.fromMessage(m);
					if (!m.markedRead) {
						markRead(m);
					}
					controller.openChatWithSession(11,
							fileView, m, listType);
					break;
				case 7:
					ContactView voiceView = ContactView.fromMessage(m);
					if (!m.markedRead) {
						markRead(m);
					}
					controller.openChatWithSession(
							14, voiceView, m, listType);
					break;
				}
			}
		}
		return false;
	}

	public void setMessages(Vector messages) {
		this.messages = messages;
		this.totalHeight = 0;
		// Selection and scroll reset only for a non-empty vector; null or empty keeps the old
		// selectedIndex and scrollOffset with totalHeight 0.
		if (this.messages != null && messages.size() > 0) {
			totalHeight = messages.size() * itemHeight;
			selectedIndex = 0;
			scrollOffset = 0;
		}
		invalidate();
	}

	private boolean isItemVisible(int id) {
		// Row top relative to the view, ignoring top and padding; a row is visible only when all
		// of it lies between 0 and height.
		int drawY = scrollOffset + (id * itemHeight);

		if (drawY >= 0 && drawY + itemHeight <= height) {
			return true;
		}

		return false;
	}

}
