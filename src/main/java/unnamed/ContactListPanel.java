/*
 * Draws and drives a scrolling chat contact list on a MIDP canvas, and also holds static helpers
 * for text wrapping, XML escaping, dates, hex and input checks. rebuildList fills the items
 * Vector, paint turns each item into a row code and draws that kind of row, and handleKey moves
 * the selection and acts on the selected row. The scroll position (scrollY, scrollOffset) and the
 * selection (selectedIndex, selectedItem) are shared by paint, handleKey, selectLast,
 * ensureSelectionVisible and isItemVisible. The static scrollX and two static timers scroll the
 * selected contact's status text sideways. initList or setItems must run before paint, handleKey
 * or rebuildList, because all three lock items.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * One list panel draws rows for the own profile, accounts, account groups, open chats, rooms,
 * pending actions and entry rows, all with one fixed row height except the selected row.
 */
public class ContactListPanel extends ListItem {
	/**
	 * Lowercase digit table that bytesToHex indexes with each 4-bit nibble.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Only returned by getDefaultWidth.
	 */
	private static int SIZE_LIMIT = 100;
	/**
	 * Static, so one status scroll runs at a time across all panels. startScrolling creates it and
	 * cancelScrollTimer stops it.
	 */
	private static Timer scrollTimer;
	/**
	 * The icons below are static and are loaded only while null, so later panels reuse the images
	 * that the first constructor loaded.
	 */
	private static Image awayIcon;
	/**
	 * Created at most once per long status in paint, 1500 ms ahead. cancelTooltip clears it so
	 * that another can be scheduled.
	 */
	private static Timer tooltipTimer;
	private static Image dndIcon;
	private static Image onlineIcon;
	private static Image offlineIcon;
	private static Image invisibleIcon;
	private static Image unknownIcon;
	private static Image chatroomIcon;
	private static Image chatroomJoinedIcon;
	private static Image chatroomUnreadIcon;
	private static Image lockIcon;
	private static Image defaultAvatar;
	private static Image chatIcon;
	private static Image chatUnreadIcon;
	/**
	 * A quarter of the logo width. It is added to textX and to the x of each row's presence icon.
	 */
	private static int statusIconWidth;
	private static Image groupChatIcon;
	/**
	 * Horizontal pixel offset of the selected contact's status line. paint subtracts it from the
	 * text x, and setScrollX and addScrollX change it.
	 */
	private static int scrollX;
	private static Image groupChatUnreadIcon;
	private static Image notifiableIcon;
	/**
	 * Height reserved for the selected contact's avatar when the me area is on, and 0 otherwise.
	 * paint adds it to the width taken from the status text.
	 */
	private int selectedHeight;
	/**
	 * Scroll position in content pixels used for the scroll bar. It is 0 at the top and goes
	 * negative, down to -(contentHeight - viewHeight + 3) at the bottom.
	 */
	private int scrollOffset;
	/**
	 * Copied from rowHeight on each paint. Key moves shift scrollOffset by this much per row.
	 */
	private int itemHeight;
	private Font font;
	private long timestamp;
	private Image indicatorIcon;
	private Object selectedItem;
	private Vector items;
	private Settings settings;
	private ListSection section = new ListSection();
	private int rowHeight;
	/**
	 * Index of the current account's row, or -1 before one is drawn. Contacts above it are open
	 * chats and contacts below it are that account's contacts. handleKey, updateSelectedTarget and
	 * startScrolling branch on it.
	 */
	private int separatorIndex;
	/**
	 * x of row text after the logo-sized gap and the status icon, for example 4 + 16 + 4 + 4 = 28
	 * for a 16-pixel logo.
	 */
	private int textX;
	/**
	 * x of text beside an avatar in the me area: padding + avatar width + 4.
	 */
	private int avatarTextX;
	private int padding;
	/**
	 * Top of the usable screen area below the title bar. handleKey uses it when turning
	 * scrollOffset into a scroll-bar position.
	 */
	private int viewportY;
	private int viewportHeight;
	private int itemCount;
	/**
	 * Set by callers. The next paint then runs ensureSelectionVisible, updateSelectedTarget and
	 * startScrolling once, and clears it.
	 */
	public boolean needsRefresh;
	public int selectedIndex = 0;

	/**
	 * Static setter that returns the value it stores, so it can be used inside an expression.
	 * getTimestamp reads the value back.
	 */
	static long setTimestamp(ContactListPanel contactListPanel, long newValue) {
		contactListPanel.timestamp = newValue;
		return newValue;
	}

	/**
	 * Takes widths, heights and the font from the caller, loads any missing shared icons, and
	 * derives text offsets and rowHeight from a logo image.
	 */
	public ContactListPanel(int width, int viewHeight, int headerHeight, int footerHeight, Font font, MenuScreen settingsScreen) {
		super(0, 20, 0, 0, 0, 0, settingsScreen);

		this.separatorIndex = -1;
		this.indicatorIcon = null;
		this.selectedHeight = 0;
		this.scrollOffset = 0;
		this.itemHeight = 0;
		this.needsRefresh = false;
		this.settings = App.getSettings();
		this.width = width;
		this.contentWidth = this.width;
		// Runs before viewHeight and the header and footer heights are set, so updateDimensions
		// sees their old values here. paint calls it again before each draw.
		updateDimensions();
		this.viewHeight = viewHeight;
		this.headerHeight = headerHeight;
		this.footerHeight = footerHeight;

		// A null font falls back to the loader's default font, so every later font.getHeight and
		// font.stringWidth call has a font.
		if (font == null)
			this.font = ResourceLoader.defaultFont;
		else
			this.font = font;

		if (awayIcon == null)
			awayIcon = ResourceLoader.loadIcon("away");

		if (dndIcon == null)
			dndIcon = ResourceLoader.loadIcon("dnd");

		if (onlineIcon == null)
			onlineIcon = ResourceLoader.loadIcon("on");

		if (unknownIcon == null)
			unknownIcon = ResourceLoader.loadIcon("unknown");

		if (chatroomJoinedIcon == null)
			chatroomJoinedIcon = ResourceLoader.loadIcon("chatroomjoined");

		// a room that is not joined uses a gray copy of the joined icon
		if (chatroomIcon == null)
			chatroomIcon = toGrayscale(chatroomJoinedIcon);

		if (chatroomUnreadIcon == null)
			chatroomUnreadIcon = ResourceLoader.loadIcon("chatroomunread");

		if (offlineIcon == null)
			offlineIcon = ResourceLoader.loadIcon("off");

		if (invisibleIcon == null)
			invisibleIcon = ResourceLoader.loadIcon("invisible");

		if (notifiableIcon == null)
			notifiableIcon = ResourceLoader.loadIcon("notifiable");

		// The gray logo is used only for its size. It sets statusIconWidth, textX and rowHeight
		// and is not drawn.
		Image logoImage = toGrayscale(ResourceLoader.loadImage("chatapp"));
		statusIconWidth = logoImage.getWidth() / 4;

		this.padding = 4;
		this.textX = padding + logoImage.getWidth() + 4 + statusIconWidth;

		defaultAvatar = App.defaultAvatarImage;
		this.avatarTextX = padding + defaultAvatar.getWidth() + 4;

		int avatarW = logoImage.getWidth();
		int statusW = awayIcon.getWidth();
		int avatarMidpoint = logoImage.getHeight() / 2;
		int statusMidpoint = awayIcon.getHeight() / 2;

		// rowHeight is the larger of logo height and font height, plus padding. For example, a
		// 16-pixel logo and a 14-pixel font give 20.
		rowHeight = logoImage.getHeight() + padding;
		if (rowHeight < this.font.getHeight() + padding)
			rowHeight = this.font.getHeight() + padding;

		if (chatIcon == null)
			chatIcon = ResourceLoader.loadIcon("chat");

		if (chatUnreadIcon == null)
			chatUnreadIcon = ResourceLoader.loadIcon("chatunread");

		if (groupChatIcon == null)
			groupChatIcon = ResourceLoader.loadIcon("groupchat");

		if (groupChatUnreadIcon == null)
			groupChatUnreadIcon = ResourceLoader.loadIcon("groupchatunread");

		// Picks the own-status icon now, so the first paint already has one.
		updateIndicator();

		// The viewport runs from below the title bar to above the bottom bar. Both values are read
		// only here and stay fixed afterwards.
		viewportY = screen.getTitleHeight();
		viewportHeight = screen.getScreenHeight() - screen.getBottomBarHeight();
	}

	/**
	 * Walks items from the top, advancing y by each drawn row's height. Each item gets a row code
	 * from its type and state, and a labelled block then draws only the rows that overlap the
	 * view. The whole loop holds the items lock, so rebuildList cannot change the Vector mid-draw.
	 */
	public void paint(Graphics g) {
		synchronized (items) {
			updateDimensions();

			if ((this.items != null) && (this.items.size() > 0)) {
				int y = this.listTop + this.scrollY + this.headerHeight;
				int itemCount = this.items.size();
				itemHeight = this.rowHeight;
				// make room for avatar in selected item if me area is enabled
				if (App.isMeAreaEnabled()) {
					// Height of the avatar area for a selected contact: the default avatar's
					// height, or two rows minus 6 if there is no default avatar.
					int avatarHeight = this.rowHeight * 2 - 6;
					if (defaultAvatar != null)
						avatarHeight = defaultAvatar.getHeight();

					if ((this.selectedItem != null) && (this.selectedItem instanceof Contact))
						this.selectedHeight = avatarHeight;
				}
				else
					this.selectedHeight = 0;
				// The section header above entry rows is drawn at most once per paint, at the
				// first entry row.
				boolean sectionHeaderDrawn = false;
				// Clips the drawing to the area below the header, so rows scrolled above it are
				// cut off.
				int clipHeight = this.screen.getScreenHeight() - headerHeight;
				g.setClip(0, this.listTop + headerHeight, this.screen.getScreenWidth(), clipHeight);

				int fontHeight = font.getHeight();
				// Stays true until the current account's row is passed. Contacts met while it is
				// true get code 2 (open-chat style) and later contacts get code 6.
				boolean isFirstRow = true;

				for (int i = 0; i < itemCount; i++) {
					// -1 marks a row that takes no space: a room that is not joined, an account
					// group whose view count is 0, or any other type. The default case then leaves
					// advance false.
					int rowCode = -1;
					Object item = this.items.elementAt(i);
					if (item instanceof ContactEntry)
						rowCode = 9;
					else {
						if (item instanceof String)
							rowCode = 0;
						else {
							// A group whose view count is 0 falls through to -1, so an empty group
							// does not appear at all.
							if ((item instanceof AccountGroup) && (((AccountGroup) item).getView().count != 0)) {
								rowCode = 1;
							}
							else if (!(item instanceof Contact)) {
								if (!(item instanceof Account)) {
									if ((item instanceof ChatRoom) &&
										(((ChatRoom) item).joined))
										rowCode = 4;
									else if (item instanceof ActionItem)
										rowCode = 7;
								}
								else if ((Account) item == App.getCurrentAccount())
									rowCode = 5;
								else
									rowCode = 3;
							}
							else if (!isFirstRow)
								rowCode = 6;
							else
								rowCode = 2;
						}
					}

					// Every row starts at rowHeight. Only the selected row, or an action row, can
					// change its own height below.
					int drawnRowHeight = rowHeight;
					// The first row, normally the "Me Area" string, is made as tall as the title
					// bar plus 8, unless it is an entry row.
					if ((i == 0) && (rowCode != 10) && (rowCode != 9))
						drawnRowHeight = screen.getTitleHeight() + 8;
					boolean advance = true;
					switch (rowCode) {
						case 9:
						case 10:
							// The header box height comes from section.headerBoxHeight, and each
							// header line is drawn centred with anchor HCENTER|BASELINE (65). y
							// always advances past each line, even when the line is culled, and a
							// rule is drawn below the header.
							if ((this.section.headerLines != null) && (!sectionHeaderDrawn)) {
								ResourceLoader.drawGradientBox(g, leftMargin + 1, y, this.width - 2, this.section.headerBoxHeight, 16777215, 13553358, false);
								g.setColor(0);
								g.setFont(this.section.font);
								for (int h = 0; h < this.section.headerLines.length; h++) {
									if (y + this.section.font.getHeight() > this.listTop && y < this.listTop + this.viewHeight) {
										g.drawString(this.section.headerLines[h], innerWidth / 2, y + ResourceLoader.getTextOffset(this.section.font), 65);
									}
									y += this.section.font.getHeight();
								}
								sectionHeaderDrawn = true;
								int lineY = y + this.section.headerPadding;
								y = lineY + 1;
								g.setColor(10066329);
								g.drawLine(leftMargin + 1, lineY, this.width - 2, lineY);
							}
							break;
						default:
							break;
					}
					rowDrawn: {
						// Culling: only rows overlapping listTop to listTop + viewHeight are
						// drawn. y still advances for culled rows, so later rows keep their
						// positions.
						if ((y + drawnRowHeight > this.listTop) && (y < this.listTop + this.viewHeight)) {
							int currHeight;
							// A selected listed contact or entry row grows to the avatar height +
							// 8. Every selected row except an action row gets a filled selection
							// background first.
							if (i == selectedIndex) {
								switch (rowCode) {
									case 6:
										if ((i != 0) && (!isFirstRow))
											drawnRowHeight = defaultAvatar.getHeight() + 8;
										break;
									case 9:
									case 10:
										drawnRowHeight = defaultAvatar.getHeight() + 8;
										break;
									default:
										break;
								}
								if (rowCode != 7) {
									g.setColor(11914987);
									g.fillRect(leftMargin + 1, y, this.width - 2, drawnRowHeight);
								}
								// for selected items in the "me area"
								currHeight = this.selectedHeight;
							} else {
								currHeight = 0;
							}

							g.setColor(0);

							// padding between the avatar/indicator and the text
							int labelX = leftMargin + this.padding;
							// Vertically centres the font in a standard row, moved up by one
							// pixel.
							int textY = y + (this.rowHeight - fontHeight) / 2 - 1;

							// If the selection sits on a row that takes no space, it moves on by
							// one. setSelectedIndex ignores an index past the end.
							if ((i == selectedIndex) && (rowCode == -1))
								setSelectedIndex(selectedIndex + 1);
							switch (rowCode) {
								case 0: {
									// The me area is drawn from the list top plus scroll, not from
									// y, so it scrolls with the content.
									int top = this.listTop + this.scrollY + this.headerHeight;
									UserProfile player = App.getProfile();
									Image ownAvatar = player.getAvatar();
									// When the own avatar is loaded but the selected contact has
									// no avatar in the session yet, updateSelectedTarget is called
									// again to request it.
									if (ownAvatar != null) {
										if (selectedItem != null && selectedItem instanceof Contact
												&& MainController.getSession() != null
												&& MainController.getSession().getAvatar(((Contact) selectedItem).getId()) == null) {
											updateSelectedTarget();
										}
									} else {
										ownAvatar = defaultAvatar;
									}
									// draw the avatar
									int avatarY = top + 4;
									drawImageAt(g, ownAvatar, 4, avatarY);

									// Name and status sit to the right of the avatar, a quarter
									// and three quarters of the way down it. With a 40-pixel
									// avatar at y 4 they are at 14 and 34.
									int statusIconX = 4 + ownAvatar.getWidth();
									int quarter = ownAvatar.getHeight() / 4;
									int statusIconY = quarter * 3 + avatarY;
									int nameY = avatarY + quarter;

									Font titleFont = ResourceLoader.getFont(ResourceLoader.getTitleFontStyle());
									int h = titleFont.getHeight();
									g.setFont(titleFont);
									// Text width is the screen width minus the avatar column, with
									// 4 more pixels off when a scroll bar is shown.
									int maxTextW = screen.getScreenWidth() - statusIconX - 4;
									if (screen.getScrollLength() > 0) {
										maxTextW -= 4;
									}
									g.drawString(truncateText(titleFont, maxTextW, player.getName()), statusIconX + 4, nameY - h / 2, 20);

									// The own status may have changed since the last paint, so the
									// indicator icon is chosen again. Its centre straddles the
									// avatar's right edge.
									updateIndicator();
									if (indicatorIcon != null) {
										int indicatorX = statusIconX - indicatorIcon.getWidth() / 2;
										int indicatorH = indicatorIcon.getHeight();
										g.drawImage(indicatorIcon, indicatorX, avatarY + (ownAvatar.getHeight() - indicatorH) / 2, 20);
									}

									String statusText = "";
									g.setFont(font);
									h = font.getHeight();
									// A custom status message wins unless status is 5. Otherwise a
									// localized string is chosen for statuses 0, 2, 4 and 5, and
									// other statuses leave the text empty.
									if (player.getStatusMessage().compareTo("") != 0 && player.status != 5) {
										statusText = truncateText(font, maxTextW, player.getStatusMessage());
									} else {
										switch (player.status) {
											case 0:
												statusText = App.getString((short) 349);
												break;
											case 2:
												statusText = App.getString((short) 313);
												break;
											case 4:
												statusText = App.getString((short) 329);
												break;
											case 5:
												statusText = App.getString((short) 213);
												break;
											default:
												break;
										}
									}
									g.drawString(statusText, statusIconX + 4, statusIconY - h / 2, 20);
									screen.getScreenWidth();
									screen.getScrollLength();
									break rowDrawn;
								}
								case 1:
								case 5: {
									Panel group = (Panel) item;
									if (group instanceof Account) {
										separatorIndex = i;
										isFirstRow = false;
									}
									// Unselected headers get the item background one pixel short
									// of the row. Selected ones get the full width and two extra
									// pixels.
									if (i != selectedIndex) {
										ResourceLoader.drawItemBackground(g, leftMargin + 1, y, this.width - 2, drawnRowHeight - 1);
									} else {
										ResourceLoader.drawSelectedBackground(g, leftMargin + 1, y, this.width, drawnRowHeight + 2);
									}
									g.setColor(16777215);
									g.setFont(font);
									g.drawString(group.getView().label, labelX, textY, 20);
									break rowDrawn;
								}
								case 2: {
									boolean unread = false;
									ItemView openChatView = ((Contact) item).getView();
									// An empty unreadText means no unread messages. Otherwise the
									// unread icon is shown and the unread text follows the name.
									if (openChatView.unreadText.compareTo("") != 0)
										unread = true;
									int presenceX = leftMargin + 2 + statusIconWidth;
									Image presenceImg;
									if (unread)
										presenceImg = chatUnreadIcon;
									else
										presenceImg = chatIcon;
									g.drawImage(presenceImg, presenceX, y + rowHeight / 2 - 1, 6);
									g.setFont(font);
									if (i != selectedIndex)
										g.setColor(0);
									else
										g.setColor(16777215);
									g.drawString(openChatView.name, textX, textY, 20);
									if (unread) {
										// Room left for the unread text: from the end of the icon
										// plus the name and a space, to the panel width less the
										// scroll-bar padding.
										int nameEnd = presenceX + chatIcon.getWidth() + font.stringWidth(openChatView.name + " ");
										int w = width - (nameEnd + MenuScreen.getScrollBarPadding());
										String statusTxt = truncateText(font, w, openChatView.unreadText);
										if (i != selectedIndex)
											g.setColor(13553358);
										else
											g.setColor(16777215);
										g.drawString(statusTxt, textX + openChatView.nameWidth, textY, 20);
									}
									break rowDrawn;
								}
								case 3: {
									Panel accountPanel = (Account) item;
									int presenceX = leftMargin + 2 + statusIconWidth;
									Image presenceImg;
									// An account that is not current shows the group-chat icon, or
									// its unread variant when hasUnread is true. Its label is a
									// localized prefix, ": " and the account name.
									if (!accountPanel.hasUnread())
										presenceImg = groupChatIcon;
									else
										presenceImg = groupChatUnreadIcon;
									g.drawImage(presenceImg, presenceX, y + rowHeight / 2 - 1, 6);
									g.setFont(font);
									StringBuffer serviceLabel = new StringBuffer(100);
									serviceLabel.append(App.getString((short) 260));
									serviceLabel.append(": ");
									serviceLabel.append(accountPanel.name);
									g.drawString(serviceLabel.toString(), textX, textY, 20);
									break rowDrawn;
								}
								// Only this case uses plain break: it leaves the switch and runs
								// the room-drawing code after it. Every other case leaves the
								// whole labelled block.
								case 4:
									break;
								case 6:
									try {
										Contact listedContact = (Contact) item;
										ItemView presence = listedContact.getView();
										int presenceX = leftMargin + 2 + statusIconWidth;

										Image presenceImg;
										// Presences 1 to 4 use the protocol icon. Others use the
										// offline protocol icon, unless the contact is notifiable,
										// in which case the normal protocol icon is kept.
										switch (listedContact.getPresence()) {
											case 1:
											case 2:
											case 3:
											case 4:
												presenceImg = ResourceLoader.getProtocolIcon(listedContact.protocol);
												break;
											default:
												if (!isNotifiable(listedContact)) {
													presenceImg = ResourceLoader.getOfflineProtocolIcon(listedContact.protocol);
													break;
												}
												presenceImg = ResourceLoader.getProtocolIcon(listedContact.protocol);
												break;
										}

										// Right-hand status icon chosen by presence. Presence 0
										// with any protocol other than "gtalk" gets the unknown
										// icon instead.
										Image statusImg = null;
										switch (listedContact.getPresence()) {
											case 1:
												statusImg = onlineIcon;
												break;
											case 2:
											case 3:
												statusImg = awayIcon;
												break;
											case 4:
												statusImg = dndIcon;
												break;
											case 5:
												statusImg = offlineIcon;
												break;
											default:
												break;
										}

										Image socialPresenceImg = null;
										if (listedContact.getPresence() == 0 && !"gtalk".equals(listedContact.protocol)) {
											socialPresenceImg = unknownIcon;
										}

										// An offline contact (presence 5) with the notifiable flag
										// from updateContactInfo shows the notifiable icon. The
										// icon is anchored VCENTER|RIGHT (10), 4 pixels from the
										// right edge.
										if (statusImg != null || socialPresenceImg != null) {
											boolean notifiable = (presence.flags & 8) == 8;
											if (listedContact.getPresence() == 5 && notifiable && notifiableIcon != null) {
												statusImg = notifiableIcon;
											}
											if (statusImg == null) {
												statusImg = socialPresenceImg;
											}
											g.drawImage(statusImg, width - 4, y + drawnRowHeight / 2, 10);
										}
										// Width of the status text: the panel width less the
										// avatar allowance, textX, 5, the padding and one status
										// icon.
										int w = width - currHeight - textX - 5 - padding - onlineIcon.getWidth();
										// In the selected, taller row, the name sits at a quarter
										// of its height and the status at three quarters.
										int statusY = y + drawnRowHeight * 3 / 4;
										g.setFont(font);
										int offsetY = drawnRowHeight / 2;

										if (i == selectedIndex) {
											int nickLeft = avatarTextX;
											int nickY = y + drawnRowHeight / 4;
											if (App.isMeAreaEnabled()) {
												// The contact's avatar comes from the session, with
												// the default avatar as fallback. The protocol icon
												// is anchored BOTTOM|RIGHT (40) at the avatar's
												// lower right corner.
												Image contactAvatar = MainController.getSession().getAvatar(listedContact.getId());
												int avatarY = y + 4;
												if (contactAvatar == null)
													contactAvatar = defaultAvatar;
												drawImageAt(g, contactAvatar, 4, avatarY);
												if (presenceImg != null) {
													g.drawImage(presenceImg, 4 + contactAvatar.getWidth(), avatarY + contactAvatar.getHeight(), 40);
												}
											} else {
												nickLeft = textX;
												if (presenceImg != null)
													g.drawImage(presenceImg, presenceX, y + (drawnRowHeight - presenceImg.getHeight()) / 2, 20);
											}

											// Offline contacts that are not notifiable are drawn
											// in a lighter color than the rest.
											if ((listedContact.getPresence() == 5) && (!isNotifiable(listedContact)))
												g.setColor(11053224);
											else
												g.setColor(0);

											// The name is cut to fit between the text start and
											// presence.rightX, less one status icon width.
											String presenceLine = truncateText(font, presence.rightX - nickLeft - onlineIcon.getWidth(), listedContact.getDisplayName());

											int nickX;
											if (App.isMeAreaEnabled()) {
												nickX = avatarTextX;
											} else {
												nickX = textX;
											}
											font.stringWidth(presenceLine);
											g.drawString(presenceLine, nickX, nickY - fontHeight / 2, 20);

											// Newlines are flattened so the status fits one
											// scrolling line. Once the unscrolled rest of the text
											// fits in w, the scroll timer stops. Text wider than w
											// then schedules the tooltip timer 1500 ms later, once:
											// paints while it waits start no other.
											String statusLine = replaceAll(presence.fullText, "\n", " ");
											// A status of width 0 leaves both timers alone. A
											// scrollX outside the text width stops the scroll
											// timer at once.
											int statusWidth = g.getFont().stringWidth(statusLine);
											if (statusWidth != 0) {
												if (scrollX >= 0 && scrollX < statusWidth) {
													if (statusWidth - scrollX < w) {
														cancelScrollTimer();
														if (statusWidth > w && tooltipTimer == null) {
															tooltipTimer = new Timer();
															ScheduledTask scroll = new ScheduledTask(this);
															tooltipTimer.schedule(scroll, 1500);
														}
													}
												} else {
													cancelScrollTimer();
												}
											}
											g.setColor(16777215);

											int statusX;
											if (App.isMeAreaEnabled()) {
												statusX = defaultAvatar.getWidth() + 8;
											} else {
												statusX = textX;
											}
											// Clips to the status box of width w, so the text,
											// shifted left by scrollX, shows only inside it. The
											// clip is then reset to the whole screen for the rows
											// that follow.
											g.setClip(statusX, statusY - fontHeight / 2, w, statusY + rowHeight);

											if (App.isMeAreaEnabled()) {
												statusX = defaultAvatar.getWidth() + 8;
											} else {
												statusX = textX;
											}
											g.drawString(statusLine, statusX - scrollX, statusY - fontHeight / 2, 20);
											g.setClip(0, 0, controller.getScreenWidth(), screen.getScreenHeight());
											break rowDrawn;
										}

										font.stringWidth(presence.name);
										g.setColor(13553358);
										// Unselected contacts get a separator line at the bottom
										// of a standard row.
										g.drawLine(1, y + rowHeight, width - 2, y + rowHeight);

										if (presenceImg != null) {
											g.drawImage(presenceImg, presenceX, y + (drawnRowHeight - presenceImg.getHeight()) / 2, 20);
										}

										if ((listedContact.getPresence() == 5) && (!isNotifiable(listedContact)))
											g.setColor(11053224);
										else
											g.setColor(0);

										g.drawString(presence.name, textX, textY, 20);

										// The status preview is left out for offline contacts that
										// are not notifiable and for unknown presence (0).
										if (listedContact.getPresence() == 5 && !isNotifiable(listedContact) || listedContact.getPresence() == 0) {
											break rowDrawn;
										}
										g.setColor(2448272);
										g.drawString(presence.statusPreview, textX + presence.nameWidth, textY, 20);
										break rowDrawn;
									} catch (Exception e) {
										break rowDrawn;
									}
								// A pending-action row shows the pending item count in a localized
								// message. Its height depends on selection, not on rowHeight.
								case 7: {
									g.setColor(12170646);
									g.drawLine(leftMargin + 1, y - 1, this.width - 2, y - 1);
									int size = App.getPendingItems().size();
									App.formatString((short) 666, String.valueOf(size));
									String string = App.formatString((short) 667, String.valueOf(size));

									if (i == selectedIndex) {
										// line break the string as needed
										String[] tokens = wrapText(string, font, innerWidth, innerWidth, true);
										int yPos = y;
										Font f = ResourceLoader.smallFont;
										String unreadText = truncateText(f, innerWidth, App.getString((short) 638));
										// Selected height is the wrapped lines times the font
										// height + 3, plus the small font's height + 3. For
										// example, 2 lines at 14 with a small font of 12 give 46.
										drawnRowHeight = tokens.length * fontHeight + 3 + f.getHeight() + 3;
										ResourceLoader.drawSelectedBackground(g, leftMargin + 1, y, width - 2, drawnRowHeight - 1);
										g.setColor(16777215);
										ResourceLoader.getTextOffset(font);
										ResourceLoader.getTextOffset(f);
										for (int x = 0; x < tokens.length; x++) {
											g.drawString(tokens[x], innerWidth / 2, yPos + font.getBaselinePosition() + 1, 65);
											yPos += fontHeight + 1;
										}
										g.setFont(f);
										g.drawString(unreadText, innerWidth / 2, yPos + f.getBaselinePosition() + 1, 65);
										g.setFont(font);
										break rowDrawn;
									}
									// An unselected action row is two font heights tall, with one
									// truncated line centred by anchor TOP|HCENTER (17).
									drawnRowHeight = fontHeight * 2;
									g.setColor(16117436);
									g.fillRect(leftMargin + 1, y, width - 2, drawnRowHeight - 1);
									g.setColor(0);
									String line = truncateText(font, innerWidth, string);
									g.setFont(font);
									g.drawString(line, innerWidth / 2, y + (drawnRowHeight - fontHeight) / 2, 17);
									break rowDrawn;
								}
								case 9: {
									ContactEntry entry = (ContactEntry) item;
									// Selection is bit 1 and the checked state is bit 2.
									int selected = (selectedIndex != i) ? 0 : 1;
									// Checked is bit 2, so checkedMark marks a checked row;
									// selection alone (bit 1) does not set it.
									int checked = (!section.checked[i]) ? 0 : 2;
									boolean checkedMark = ((selected | checked) & 2) == 2;
									boolean isSelected = (i == selectedIndex);

									int markWidth = 0;

									// Style 0 draws a square box with a thick cross made of three
									// parallel diagonals each way. Style 1 draws a round mark with
									// a filled inner circle. Any other style draws no mark, and
									// the text starts at leftMargin.
									switch (section.style) {
										case 0: {
											// The mark size is three quarters of the font height,
											// made even. A font height of 15 gives 11 and then 10.
											int w = fontHeight * 3 / 4;
											if (w % 2 != 0) {
												w--;
											}
											int checkX = leftMargin + 4;
											int checkY = y + (drawnRowHeight - w) / 2;
											g.setColor(0);
											g.drawRect(checkX, checkY, w, w);
											g.setColor(16777215);
											g.fillRect(checkX + 1, checkY + 1, w - 1, w - 1);
											if (checkedMark) {
												int right = checkX + w;
												int bottom = checkY + w;
												int checkBoxSecondLineEndY = bottom - 3;
												g.setColor(16737792);
												int checkBoxFirstLineStartY = checkY + 3;
												int checkBoxSecondLineEndX = right - 3;
												int checkBoxFirstLineStartX = checkX + 3;
												g.drawLine(checkBoxFirstLineStartX, checkBoxFirstLineStartY, checkBoxSecondLineEndX, checkBoxSecondLineEndY);
												g.drawLine(checkX + 4, checkBoxFirstLineStartY, checkBoxSecondLineEndX, bottom - 4);
												g.drawLine(checkBoxFirstLineStartX, checkY + 4, right - 4, checkBoxSecondLineEndY);
												g.drawLine(checkBoxFirstLineStartX, checkBoxSecondLineEndY, checkBoxSecondLineEndX, checkBoxFirstLineStartY);
												g.drawLine(checkBoxFirstLineStartX, bottom - 4, right - 4, checkBoxFirstLineStartY);
												g.drawLine(checkX + 4, checkBoxSecondLineEndY, checkBoxSecondLineEndX, checkY + 4);
											}
											// The text moves right by the mark size plus 8 pixels
											// of spacing.
											markWidth = 0 + (w + 8);
											break;
										}
										case 1: {
											int w = fontHeight * 3 / 4;
											if (w % 2 != 0) {
												w--;
											}
											int checkX = leftMargin + 4;
											int checkY = y + (drawnRowHeight - w) / 2;
											g.setColor(16777215);
											g.fillRoundRect(checkX, checkY, w, w, w, w);
											g.setColor(0);
											g.drawRoundRect(checkX, checkY, w, w, w, w);
											if (checkedMark) {
												// Inset of the inner dot: w / 4 on each side. For w
												// = 10 the inset is 2 and the dot size is 10 - 3 =
												// 7.
												int boxGap = w / 4;
												int offset = boxGap * 2 - 1;
												g.setColor(16737792);
												g.fillRoundRect(checkX + boxGap, checkY + boxGap, w - offset, w - offset, w - offset, w - offset);
											}
											markWidth = 0 + (w + 8);
											break;
										}
										default:
											break;
									}

									int txtcolor;
									if (isSelected)
										txtcolor = 16777215;
									else
										txtcolor = 0;
									g.setColor(txtcolor);
									g.setFont(font);
									String entryTitle = truncateText(font, width - markWidth, entry.getTitle());
									g.drawString(entryTitle, leftMargin + markWidth, y + 4, 20);

									String[] entryDesc = entry.getDescriptions();
									// Only the first description line is used. Unselected rows put
									// it after the title on the same line. The selected, taller
									// row puts it at the bottom, anchored BOTTOM|LEFT (36).
									if (entryDesc != null && entryDesc.length > 0) {
										g.setFont(font);
										txtcolor = (!isSelected) ? 6710886 : 16777215;
										g.setColor(txtcolor);
										String descLine = truncateText(font, width, entryDesc[0]);
										if (!isSelected) {
											int descOffset = font.stringWidth(entryTitle) + 4;
											g.drawString(truncateText(font, width - (markWidth + descOffset), entryDesc[0]), leftMargin + markWidth + descOffset, y + 4, 20);
										} else {
											g.drawString(descLine, leftMargin + markWidth, y + drawnRowHeight - 4, 36);
										}
									}

									g.setColor(13553358);
									g.drawLine(leftMargin + 1, y + drawnRowHeight, leftMargin + width - 2, y + drawnRowHeight);
									break rowDrawn;
								}
								case 10: {
									String headingText = (String) item;
									boolean isSelected = i == selectedIndex;
									int textColor;
									if (isSelected)
										textColor = 16777215;
									else
										textColor = 0;
									g.setColor(textColor);
									g.setFont(font);
									g.drawString(truncateText(font, width - 2, headingText), 2, 2, 20);
									break rowDrawn;
								}
								// Unknown row codes neither draw nor advance y, so they take no
								// height.
								default:
									advance = false;
									break rowDrawn;
							}
							// Reached only from case 4, a joined room. It shows the room icon, a
							// lock overlay for locked rooms and the unread text.
							ChatRoom room = (ChatRoom) item;
							boolean unread = false;
							ItemView session = room.getView();
							if (session.unreadText.compareTo("") != 0)
								unread = true;
							int presenceX = leftMargin + 2 + statusIconWidth;
							Image presenceImg;
							// Rooms not joined use chatroomIcon, the gray copy. Any unread text
							// switches to the unread icon whether or not the room is joined.
							if (!unread) {
								if (!room.joined)
									presenceImg = chatroomIcon;
								else
									presenceImg = chatroomJoinedIcon;
							} else {
								presenceImg = chatroomUnreadIcon;
							}
							if (presenceImg != null) {
								g.drawImage(presenceImg, presenceX, y + rowHeight / 2 - 1, 6);
								if (room.locked) {
									// The lock icon is loaded lazily on the first locked room and
									// then kept in the static field.
									if (lockIcon == null) {
										lockIcon = ResourceLoader.loadIcon("lock");
									}
									g.drawImage(lockIcon, presenceX, y + rowHeight / 2 - 1, 6);
								}
							}
							g.setFont(font);
							if (i == selectedIndex)
								g.setColor(16777215);
							else
								g.setColor(0);
							g.drawString(session.label, textX, textY, 20);
							if (unread) {
								int nameEnd = presenceX + chatIcon.getWidth() + font.stringWidth(session.label + " ");
								int w = width - (nameEnd + MenuScreen.getScrollBarPadding());
								String statusTxt = truncateText(font, w, session.unreadText);
								if (i == selectedIndex)
									g.setColor(16777215);
								else
									g.setColor(13553358);
								g.drawString(statusTxt, textX + font.stringWidth(session.label + " "), textY, 20);
							}
						}
					}
					// Done outside the culled block, so a current-account row that is scrolled out
					// of view still ends the open-chat section and sets separatorIndex.
					if (rowCode == 5) {
						isFirstRow = false;
						separatorIndex = i;
					}
					if (advance) {
						y += drawnRowHeight;
					}
				}
				g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
			}
		}

		// Runs outside the items lock, after drawing, and only once per request.
		if (this.needsRefresh) {
			ensureSelectionVisible();
			updateSelectedTarget();
			startScrolling();
			// render just once
			this.needsRefresh = false;
		}
	}

	/**
	 * Handles one key. DOWN and UP move by one row with wrap-around and skip unusable rows, LEFT
	 * and RIGHT jump to the first and last row, and FIRE acts on the selected item. It returns
	 * true whenever items is non-empty, and false only for a null or empty list.
	 */
	public boolean handleKey(int key, int gameAction) {
		if (items != null && items.size() > 0) {
			// A selection lost to a shrunk list snaps back to the first row.
			if ((selectedIndex == -1) || (selectedIndex >= items.size()))
				this.selectedIndex = 0;

			synchronized (items) {
				// gameAction is compared with the MIDP Canvas game actions: 6 DOWN, 1 UP, 2 LEFT,
				// 5 RIGHT, 8 FIRE. The key guards exclude KEY_NUM8, KEY_NUM2, KEY_NUM4, KEY_NUM6
				// and KEY_NUM5 (codes 56, 50, 52, 54, 53), so those digits do not trigger the
				// mapped action.
				if ((gameAction == 6) && (key != 56)) {
					int h = rowHeight;
					int allowance = screen.getTitleHeight() + 1;
					int nextIndex = selectedIndex + 1;
					// Moving onto the last row goes through selectLast so the bottom is scrolled
					// into view. Moving down from the last row wraps to the top through
					// resetScroll(true).
					if (nextIndex < items.size() - 1) {
						selectedIndex++;
						selectedItem = items.elementAt(selectedIndex);
						// Rooms not joined and account groups are skipped by repeating the
						// move, so the selection lands on the next usable row. Recursion depth
						// grows with each consecutive skipped row.
						if (((selectedItem instanceof ChatRoom) && (!((ChatRoom) selectedItem).joined)) || (selectedItem instanceof AccountGroup))
							handleKey(key, gameAction);
						if (!isItemVisible(nextIndex)) {
							// Screen y of the new row plus the title-height allowance. The overlap
							// past viewportHeight, and then past viewHeight, is subtracted from
							// scrollY so the double-height selected row fits.
							int newSelected = listTop + headerHeight + scrollY + nextIndex * rowHeight + (allowance - rowHeight);
							int shownRowHeight = rowHeight;
							if (nextIndex == selectedIndex)
								shownRowHeight = rowHeight * 2;
							int overlap = newSelected + shownRowHeight - viewportHeight;
							scrollY -= overlap;
							if (newSelected + shownRowHeight > viewHeight)
								scrollY -= newSelected + shownRowHeight - viewHeight;
							// The scroll-bar position moves one row. If the computed thumb end
							// reaches the viewport bottom, the view jumps to the end through
							// selectLast(false), which keeps the selection.
							this.scrollOffset -= this.itemHeight;
							int finalMove = viewportY - scrollOffset * screen.getScrollTrackHeight() / contentHeight;
							if (viewportHeight - 1 <= finalMove + screen.getScrollLength())
								this.selectLast(false);
						}
					} else if (nextIndex == items.size() - 1)
						selectLast(true);
					else
						this.resetScroll(true);

					// Every navigation ends here: positive scrollY is clamped to 0, the avatar
					// target is updated and the status scroll restarts.
					restartScroll();
					return true;
				}
				if ((gameAction == 1) && (key != 50)) {
					int h = rowHeight;
					int allowance = screen.getTitleHeight() + 1;
					int prevSelection = selectedIndex - 1;
					// Moving up to index 0 resets the scroll to the top. Moving up from index 0
					// wraps to the last row.
					if (prevSelection > 0) {
						selectedIndex--;
						selectedItem = items.elementAt(selectedIndex);
						if (((selectedItem instanceof ChatRoom) && (!((ChatRoom) selectedItem).joined)) || (selectedItem instanceof AccountGroup))
							handleKey(key, gameAction);
						if (!isItemVisible(prevSelection)) {
							// Scrolls up by one row height, or more when the list's computed top
							// lies above the header. If the new row then fits in view, the scroll
							// resets to the top while the selection stays.
							int newSelected = listTop + headerHeight + scrollY + items.size() * rowHeight + (allowance - rowHeight);
							int earlierSelection = listTop + headerHeight;
							if (newSelected < earlierSelection) {
								h = earlierSelection - newSelected;
							}
							boolean fitsInView = false;
							scrollY += h;
							this.scrollOffset += this.itemHeight;
							int realY = listTop + headerHeight + 0 + prevSelection * rowHeight;
							int realHeight = rowHeight * 2;
							if ((realY >= listTop + headerHeight) && (realY + realHeight <= viewHeight)) {
								fitsInView = true;
							}
							boolean visible = !fitsInView;
							if (!visible) {
								resetScroll(false);
							}
						}
					} else if (prevSelection == 0) {
						this.resetScroll(true);
					} else {
						selectLast(true);
					}
					restartScroll();
					return true;
				}
				// LEFT selects the first row and RIGHT the last. Neither skips unusable rows.
				if ((gameAction == 2) && (key != 52)) {
					this.resetScroll(true);
					restartScroll();
					return true;
				}
				if ((gameAction == 5) && (key != 54)) {
					this.selectLast(true);
					restartScroll();
					return true;
				}
				if ((gameAction == 8) && (key != 53)) {
					// FIRE on the me-area row opens the profile. The string item then matches none
					// of the branches below.
					if (selectedIndex == 0)
						((ChatScreen) this.screen).openProfile();

					Object selectedObject = this.items.elementAt(selectedIndex);

					// A group toggles collapsed. A room not joined starts a join with a progress
					// task and records it as the current room. A joined room opens its chat.
					if (selectedObject instanceof AccountGroup) {
						Panel toggledGroup = (AccountGroup) selectedObject;
						boolean close = toggledGroup.collapsed;
						toggledGroup.collapsed = (!close);
					} else if (selectedObject instanceof ChatRoom) {
						ChatRoom contact = (ChatRoom) selectedObject;
						if (!contact.joined) {
							controller.startContactPairTask(1, null, null, App.formatString((short) 127, contact.name), (ChatScreen) this.screen);
							App.setCurrentRoom(contact);
							App.updateRoomState();
							App.getRoomManager().join(contact.name);
						}
						else {
							controller.openChat((Object) contact);
						}
					} else if (selectedObject instanceof Account) {
						// Any other account opens the account screen for it. The current account
						// opens view 2.
						if (selectedObject != App.getCurrentAccount()) {
							controller.getAccountScreen().setAccount((Account) selectedObject);
							controller.getAccountScreen().show();
						}
						else {
							Account selectedAccount = (Account) selectedObject;
							controller.openView(2);
						}
					}
					else if (selectedObject instanceof ActionItem) {
						switch (((ActionItem) selectedObject).getType()) {
							case 1:
								controller.startTaskObject(20, (Object) App.getPendingItems());
								break;
							default:
								break;
						}
					}
					else if (selectedObject instanceof Contact) {
						// A contact above the current account's row is an open chat, and it is
						// reopened only if the chat manager still lists it. Contacts below it are
						// selected, prepared and opened through the chat screen, with the status
						// scroll stopped first.
						if (selectedIndex < this.separatorIndex) {
							int j = -1;
							if (App.getChatManager() != null) {
								j = App.getChatManager().getOpenChats().indexOf(selectedObject);
							}
							if (j != -1) {
								controller.openChat(selectedObject);
							}
						} else {
							Contact contact = (Contact) selectedObject;
							((ChatScreen) this.screen).select((Object) contact);
							((ChatScreen) this.screen).prepareChat();
							cancelScrollTimer();
							((ChatScreen) this.screen).openChat(contact);
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Scrolls so that the last row, counted at double height, fits above the bottom bar. Content
	 * that already fits gets scrollY 0, and either way 10 more pixels are taken off. scrollOffset
	 * is always set to the end. Only setSelected moves the selection to the last item.
	 */
	private void selectLast(boolean setSelected) {
		boolean selectedItemVisible = false;
		// Content bottom: title height + 1 + top offsets + all rows. If it lies past the viewport,
		// scrollY becomes the negative overflow against the screen bottom less the bottom bar.
		int newSelected = screen.getTitleHeight() + 1 + (listTop + headerHeight + items.size() * rowHeight);
		int earlierSelection = viewportHeight - viewportY - 2;

		int selectedItemIndex = items.size() - 1;
		int top = listTop + headerHeight;
		int offset;
		// With scrollY 0 the top offset is cancelled, so the last row is tested at its unscrolled
		// content position.
		if (scrollY != 0)
			offset = scrollY;
		else
			offset = -(listTop + headerHeight);

		int selectedItemY = top + offset + selectedItemIndex * rowHeight;
		int selectedItemHeight = rowHeight * 2;
		if ((selectedItemY >= listTop + headerHeight) && (selectedItemY + selectedItemHeight <= viewHeight))
			selectedItemVisible = true;

		if (!selectedItemVisible) {
			if (newSelected > earlierSelection) {
				scrollY = screen.getScreenHeight() - screen.getBottomBarHeight() - newSelected;
				if (selectedItem instanceof ContactEntry) {
					scrollY -= 10;
				}
			}
			else {
				scrollY = 0;
			}
			scrollY -= 10;
		}
		scrollOffset = -(contentHeight - viewHeight + 3);
		if (setSelected) {
			selectedIndex = items.size() - 1;
			selectedItem = items.elementAt(selectedIndex);
		}
	}

	/**
	 * Called from paint when needsRefresh is set. It scrolls so a selected account, contact or
	 * entry row is fully shown, either down when the row lies below or up when it lies above.
	 */
	public void ensureSelectionVisible() {
		synchronized (items) {
			if (selectedIndex > 0) {
				// An index past the end, left by a shrunk list, moves the selection to the last
				// row.
				if ((selectedIndex > 0) && (selectedIndex > items.size() - 1))
					selectLast(true);
				else {
					if (!isItemVisible(selectedIndex) && ((selectedItem instanceof Account) || (selectedItem instanceof Contact) || (selectedItem instanceof ContactEntry))) {
						// This row y leaves out headerHeight, unlike isItemVisible. A non-negative
						// value means the row is below the view, so scrollY drops by its overflow
						// past viewHeight.
						int realY = listTop + scrollY + selectedIndex * rowHeight;
						int shownRowHeight = rowHeight;
						if ((selectedItem instanceof Contact) || (selectedItem instanceof ContactEntry))
							shownRowHeight = rowHeight * 2;
						if (realY >= 0) {
							scrollY -= realY + shownRowHeight - viewHeight;
							if (selectedItem instanceof ContactEntry) {
								scrollY -= 10;
							}
							this.scrollOffset = -(this.itemHeight * selectedIndex);
							if (this.selectedIndex == items.size() - 1)
								scrollOffset = -(contentHeight - viewHeight + 3);
						} else {
							scrollY += -realY + listTop;
							this.scrollOffset = this.itemHeight * selectedIndex;
							if (this.selectedIndex == 0)
								scrollOffset = 0;
						}
					}
					// When neither end of the list is visible and the last row is selected,
					// scrollY is set so that row's bottom meets listTop + viewHeight. If the first
					// row is visible, the scroll snaps back to the top.
					if (!isItemVisible(0) && !isItemVisible(items.size() - 1) && (selectedIndex == items.size() - 1)) {
						int realY = listTop + scrollY + (items.size() - 1) * rowHeight;
						int shownRowHeight = rowHeight;
						if (selectedItem instanceof Contact)
							shownRowHeight = rowHeight * 2;
						scrollY = listTop + viewHeight - realY - shownRowHeight + scrollY;
					} else if (isItemVisible(0)) {
						scrollY = 0;
					}
				}
			} else {
				this.resetScroll(true);
			}
		}
	}

	/**
	 * Treats each row as rowHeight tall and the selected row as twice that. The row counts as
	 * visible only when it lies wholly between the header's bottom and viewHeight.
	 */
	private boolean isItemVisible(int index) {
		int realY = this.listTop + headerHeight + this.scrollY + index * rowHeight;

		// At zero scroll, the selected last row is tested without the top offset, which makes it
		// easier to count as visible.
		if ((selectedIndex == index) && (index == items.size() - 1) && (this.scrollY == 0)) {
			realY -= this.listTop + headerHeight;
		}

		int shownRowHeight = rowHeight;
		if (index == selectedIndex)
			shownRowHeight = rowHeight * 2;

		return ((realY >= this.listTop + headerHeight) &&
				(realY + shownRowHeight <= viewHeight));
	}

	/**
	 * Clears items and refills them in order: the "Me Area" string, then for each account panel
	 * either its rows (current account) or group rows, open chats and rooms. Missing views are
	 * created, and labels are recomputed for new views or when forceRefresh is set. The old
	 * selection is restored by object after the locks are released.
	 */
	public void rebuildList(boolean forceRefresh) {
		Object selObj = this.selectedItem;
		Vector accountList = App.getAccounts();
		// The items lock is taken before the accounts lock. paint and handleKey take only the
		// items lock.
		synchronized (this.items) {
			synchronized (accountList) {
				this.items.removeAllElements();

				this.items.addElement("Me Area");
				if (accountList.size() > 0) {
					itemCount = accountList.size();
					for (int i = 0; i < itemCount; i += 1) {
						Panel listedPanel = (Panel) accountList.elementAt(i);
						if (listedPanel instanceof Account) {
							Account account = (Account) listedPanel;
							if (account.equals(App.getCurrentAccount())) {
								// The primary account (the group opened on the groups screen) row
								// and its pending action row appear only when the account is always
								// shown or has contacts, but its contacts are listed either way.
								if ((account.isAlwaysShown()) || (account.getTotalCount() > 0)) {
									this.items.addElement(account);
									boolean isNewView = account.getView() == null;
									if (isNewView) {
										account.createView();
									}
									if ((isNewView) || (forceRefresh))
										updateItemLabel(account);

									Vector pending = App.getPendingItems();
									if ((pending != null) && (pending.size() > 0)) {
										// A pending-action row follows the account row whenever
										// pending items exist.
										this.items.addElement(new ActionItem((short) 1));
									}
								}

								Vector vec = account.getContacts();
								if (vec != null) {
									for (int j = 0; j < vec.size(); j++) {
										Contact contact = (Contact) vec.elementAt(j);
										this.items.addElement(contact);
										boolean isNewView = contact.getView() == null;
										if (isNewView) {
											contact.createView();
										}
										if ((isNewView) || (forceRefresh)) {
											updateContactInfo(contact);
										}
									}
								}
							}
						} else if (listedPanel instanceof AccountGroup) {
							AccountGroup accountGroup = (AccountGroup) listedPanel;
							this.items.addElement(accountGroup);

							boolean isNewView = accountGroup.getView() == null;
							if (isNewView) {
								accountGroup.createView();
							}
							if ((isNewView) || (forceRefresh)) {
								updateItemLabel(accountGroup);
							}

							// After each group row come the chat manager's open chats (contacts
							// and accounts), then the group's rooms. A second group would list the
							// same open chats again.
							if (App.getChatManager() != null) {
								Vector groupChatMembers = App.getChatManager().getOpenChats();
								if ((groupChatMembers != null) && (groupChatMembers.size() > 0)) {
									for (int j = 0; j < groupChatMembers.size(); j++) {
										Object item = groupChatMembers.elementAt(j);
										if (item instanceof Contact) {
											Contact contact = (Contact) item;
											isNewView = contact.getView() == null;
											if (isNewView) {
												contact.createView();
											}
											if ((isNewView) || (forceRefresh)) {
												updateContactInfo(contact);
											}
											this.items.addElement(contact);
										}
										else if (item instanceof Account) {
											Panel account = (Account) item;
											isNewView = account.getView() == null;
											if (isNewView) {
												account.createView();
											}
											if ((isNewView) || (forceRefresh)) {
												updateItemLabel(account);
											}
											this.items.addElement(account);
										}
									}
								}
							}

							Vector rooms = accountGroup.getRooms();
							for (int j = 0; j < rooms.size(); j++) {
								ChatRoom room = (ChatRoom) rooms.elementAt(j);
								this.items.addElement(room);
								isNewView = room.getView() == null;
								if (isNewView) {
									room.createView();
								}
								if ((isNewView) || (forceRefresh)) {
									updateMessageText(room, null, null);
								}
							}
						}
					}
					// Set only when the account list is non-empty. An empty list keeps the old
					// contentHeight, although items now holds just the me-area string.
					contentHeight = items.size() * rowHeight;
				}

				requestRepaint();
			}
		}

		if (selObj != null) {
			// selectItem falls back to the first row when the old object is no longer listed.
			selectItem(selObj);
		}
	}

	/**
	 * Refreshes one contact's view and relabels every Account panel. Group labels and the items
	 * Vector are left as they are.
	 */
	public void setItemsFor(Contact contact) {
		if (contact.getView() == null) {
			contact.createView();
		}

		updateContactInfo(contact);

		Vector accounts = App.getAccounts();
		synchronized (accounts) {
			for (int i = 0; i < accounts.size(); i++) {
				Panel listedPanel = (Panel) accounts.elementAt(i);
				if (listedPanel.getView() == null)
					listedPanel.createView();
				if (listedPanel instanceof Account) {
					updateItemLabel(listedPanel);
				}
			}
		}
	}

	/**
	 * Keeps contacts whose state matches the offline flag, where state 2 counts as offline. With
	 * filters, at least one listed feature is also required. removeSelf drops the local JID,
	 * compared without case.
	 */
	public static Vector filterContacts(Vector contacts, boolean offline, String[] filters, boolean removeSelf) {
		Vector found = new Vector();
		String localJID = App.getLocalJid();

		for (int i = 0, ii = contacts.size(); i < ii; i++) {
			boolean exists = false;
			Contact contact = (Contact) contacts.elementAt(i);
			if ((removeSelf) && (contact.jid.toLowerCase().equals(localJID.toLowerCase()))) {
				continue;
			}
			if (((offline) && (contact.state == 2)) || ((!offline) && (contact.state != 2))) {
				if (filters != null) {
					for (int f = 0; f < filters.length; f++) {
						if (contact.hasFeature(filters[f])) {
							exists = true;
							// Setting f to the array length ends the loop at the first matching
							// feature.
							f = filters.length;
						}
					}
				}
				else {
					exists = true;
				}
				if (exists) {
					found.addElement(contact);
				}
			}
		}
		return found;
	}

	/**
	 * Splits text into lines no wider than firstWidth for the first line and nextWidth after it.
	 * Text containing newlines is cut at each newline first, and only pieces that are too wide are
	 * wrapped further. Non-positive widths, text that fits and text of at most one character come
	 * back as a single line.
	 */
	public static String[] wrapText(String text, Font font, int firstWidth, int nextWidth, boolean tokenized) {
		if ((firstWidth > 0) && (nextWidth > 0)) {} else {
			return new String[] {text};
		}
		StringList result = null;
		int cursor = 0;
		boolean strict = text.indexOf('\n') != -1;
		int width = font.stringWidth(text);
		if ((width <= firstWidth) && (!strict)) {
			return new String[] {text};
		}
		if (text.length() <= 1)
			return new String[] { text };
		result = new StringList();
		if (strict) {
			char[] data = text.toCharArray();
			for (int a = 0; a < data.length; a++) {
				// The last character closes the final piece even without a newline. A trailing
				// newline adds no empty line, and "a\n\nb" gives "a", "", "b".
				if ((data[a] == '\n') || (a == data.length - 1)) {
					String temp;
					if (a != data.length - 1) {
						temp = new String(data, cursor, a - cursor);
					} else {
						temp = new String(data, cursor, a + 1 - cursor);
					}
					int tempWidth = font.stringWidth(temp);
					if (tempWidth > firstWidth) {
						wrapInto(temp, font, tempWidth, firstWidth, nextWidth, result, tokenized);
					} else {
						result.add(temp);
					}
					firstWidth = nextWidth;
					cursor = a + 1;
				}
			}
		} else {
			wrapInto(text, font, width, firstWidth, nextWidth, result, tokenized);
		}
		String[] array = new String[result.size()];
		array = (String[]) result.toArray(array);
		return array;
	}

	/**
	 * Splits on every occurrence of c, keeping empty pieces: "a,,b," gives "a", "", "b", "". Text
	 * without c is returned alone in a one-element array.
	 */
	public static String[] split(String val, char c) {
		int cursor = 0;
		StringList output = null;
		char[] data = val.toCharArray();
		for (int a = 0; a < data.length; a++) {
			if (data[a] == c) {
				if (output == null) {
					output = new StringList();
				}
				output.add(new String(data, cursor, a - cursor));
				cursor = a + 1;
			}
		}
		if (output != null) {
			output.add(new String(data, cursor, data.length - cursor));
			String[] result = new String[output.size()];
			result = (String[]) output.toArray(result);
			return result;
		}
		return new String[] {val};
	}

	/**
	 * Appends wrapped lines to result by adding character widths one at a time. When the running
	 * width reaches the limit, the line is cut at the last space or tab seen if tokenized,
	 * otherwise at the current character. subWidth then keeps only the width after the cut, and
	 * the remainder is always added last.
	 */
	public static void wrapInto(String text, Font font, int width, int firstWidth, int nextWidth, StringList result, boolean tokenized) {
		int subWidth = 0;
		int spaceIndex = -1;
		char[] data = text.toCharArray();
		int lastChunkGood = 0;
		int cursor = 0;
		for (int a = 0; a < data.length; a++) {
			char cur = data[a];
			subWidth += font.charWidth(cur);
			if (cur == '\n') {
				result.add(new String(data, cursor, a - cursor));
				cursor = a + 1;
				subWidth = 0;
				firstWidth = nextWidth;
				// Setting a to cursor skips the first character after the newline, because the
				// loop's a++ follows.
				a = cursor;
				spaceIndex = -1;
			} else if (subWidth >= firstWidth) {
				if (spaceIndex == -1) {
					String temp;
					// An overshoot leaves the current character for the next line. An exact fit
					// keeps it on this line. For example, with a limit of 20 and widths 6, 6, 6,
					// 6, the fourth character reaches 24 and starts the next line.
					if (subWidth > firstWidth) {
						temp = new String(data, cursor, a - cursor);
						cursor = a;
						subWidth = font.charWidth(cur);
					} else {
						temp = new String(data, cursor, a - (cursor - 1));
						cursor = a + 1;
						subWidth = 0;
					}
					result.add(temp);
					firstWidth = nextWidth;
				} else {
					result.add(new String(data, cursor, spaceIndex - cursor));
					firstWidth = nextWidth;
					cursor = spaceIndex + 1;
					spaceIndex = -1;
					// Removes the width up to the last space, so the new line's width counts only
					// the characters after it.
					subWidth -= lastChunkGood;
				}
			} else if ((tokenized) && ((cur == ' ') || (cur == '\t'))) {
				lastChunkGood = subWidth;
				spaceIndex = a;
			}
		}
		result.add(new String(data, cursor, data.length - cursor));
	}

	/**
	 * Builds an image of the given width, with the height set by the source's aspect ratio, by
	 * nearest-neighbour sampling. For each target pixel, a 1x1 clip takes one shifted draw of the
	 * source. For example, 100x50 scaled to width 50 is 25 high, and target x 10 shows source x
	 * 20. The result is an immutable copy.
	 */
	public static Image scaleImage(Image src, int width, int height, boolean mat) {
		int oldWidth = src.getWidth();
		int oldHeight = src.getHeight();
		int newWidth = width;
		int newHeight = -1;
		if (newHeight == -1) {
			newHeight = width * oldHeight / oldWidth;
		}
		Image newImage = Image.createImage(newWidth, newHeight);
		Graphics imageGraphics = newImage.getGraphics();
		for (int y = 0; y < newHeight; y += 1) {
			for (int x = 0; x < newWidth; x += 1) {
				int oldX = x * oldWidth / newWidth;
				int oldY = y * oldHeight / newHeight;

				imageGraphics.setClip(x, y, 1, 1);
				imageGraphics.drawImage(src, x - oldX, y - oldY, 20);
			}
		}
		return Image.createImage(newImage);
	}

	/**
	 * Replaces each pixel with the average of its red, green and blue values and keeps the alpha
	 * byte. For example, r 30, g 60, b 90 gives 60 in all three. The new RGB image is built with
	 * alpha processing on.
	 */
	public static Image toGrayscale(Image source) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] rgb = new int[w * h];
		source.getRGB(rgb, 0, w, 0, 0, w, h);

		for (int i = 0; i < rgb.length; i += 1) {
			int color = rgb[i];
			int b = color & 0xFF;
			int g = (color & 0xFF00) >> 8;
			int r = (color & 0xFF0000) >> 16;
			int val = (r + g + b) / 3;
			color &= 0xFF000000;
			color = color + (val << 16) + (val << 8) + (val);
			rgb[i] = color;
		}

		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * Escapes the five XML special characters, and i skips the inserted entity so its own '&' is
	 * not escaped again. "a<b" becomes "a&lt;b". Null and empty input come back unchanged.
	 */
	public static String escapeXml(String data) {
		if ((data == null) || (data.length() <= 0)) {
			return data;
		}
		for (int i = 0; i < data.length(); i += 1) {
			char ch = data.charAt(i);
			boolean escape = false;
			if ((ch == '<') || (ch == '>') || (ch == '\'') || (ch == '\"') || (ch == '&')) {
				escape = true;
			}
			if (escape) {
				String replacement = null;
				if (ch == '<') {
					replacement = "&lt;";
				} else if (ch == '>') {
					replacement = "&gt;";
				} else if (ch == '\'') {
					replacement = "&apos;";
				} else if (ch == '\"') {
					replacement = "&quot;";
				} else if (ch == '&') {
					replacement = "&amp;";
				}
				String add = data.substring(0, i) + replacement;

				// When the escaped character is the last one, there is no tail to append.
				if (i < data.length() - 1) {
					add = add + data.substring(i + 1);
				}
				data = add;
				i += replacement.length() - 1;
			}
		}
		return data;
	}

	/**
	 * Each entity is replaced everywhere by rescanning from the start until none is left.
	 * "&amp;lt;" thus becomes "&lt;", not "<".
	 */
	public static String unescapeXml(String data) {
		if ((data == null) || (data.length() <= 0)) {
			return data;
		}
		int index;
		while ((index = data.indexOf("&lt;")) != -1) {
			data = data.substring(0, index) + "<" + data.substring(index + "&lt;".length());
		}
		while ((index = data.indexOf("&gt;")) != -1) {
			data = data.substring(0, index) + ">" + data.substring(index + "&gt;".length());
		}
		while ((index = data.indexOf("&apos;")) != -1) {
			data = data.substring(0, index) + "'" + data.substring(index + "&apos;".length());
		}
		while ((index = data.indexOf("&quot;")) != -1) {
			data = data.substring(0, index) + "\"" + data.substring(index + "&quot;".length());
		}
		// The ampersand last, each once, so that an escaped entity's text stays as it was.
		index = -1;
		while ((index = data.indexOf("&amp;", index + 1)) != -1) {
			data = data.substring(0, index) + "&" + data.substring(index + "&amp;".length());
		}
		return data;
	}

	/**
	 * Replaces non-overlapping matches from left to right: replaceAll("aaa", "aa", "b") gives
	 * "ba". Text without a match is returned as the same object.
	 */
	public static String replaceAll(String target, String from, String to) {
		int index = target.indexOf(from);
		if (index == -1) {
			return target;
		}
		StringBuffer buffer = new StringBuffer();
		int currentIndex = 0;
		while (index != -1) {
			buffer.append(target.substring(currentIndex, index)).append(to);
			currentIndex = index + from.length();
			index = target.indexOf(from, currentIndex);
		}
		buffer.append(target.substring(currentIndex));
		return buffer.toString();
	}

	/**
	 * Fills a contact's view for paint: the notifiable flag bit 8, the right text limit, the
	 * truncated name, the name width with a space, a one-line status preview, the full status text
	 * and the unread text. It reads width, padding, textX and the icons, so the constructor must
	 * have run first.
	 */
	public void updateContactInfo(Contact contact) {
		if (contact.getView() == null) {
			contact.createView();
		}

		ItemView presence = contact.getView();
		presence.flags = 0;

		if ((contact.getPresence() != 5) && (contact.getPresence() != 0)
				&& (!contact.hasFeature(ChatConnectionManager.voiceFeature))
				&& (!contact.hasFeature(ChatConnectionManager.voiceRpFeature))) {
		}

		boolean prefixBar = isNotifiable(contact);

		// Text ends before one status icon and the padding, for example 240 - 4 - 12 = 224. For
		// notifiable contacts the limit is the notifiable icon's x instead.
		int rightX = this.width - this.padding - onlineIcon.getWidth();
		if (prefixBar) {
			presence.flags = (presence.flags | 0x8);
			presence.iconX = this.width - this.padding
					- notifiableIcon.getWidth();
			rightX = presence.iconX;
		}
		presence.rightX = rightX;

		presence.name = truncateText(this.font, rightX - textX - 5,
				contact.getDisplayName());

		presence.nameWidth = this.font.stringWidth(contact.getDisplayName() + " ");

		int prefixLen = presence.nameWidth;

		int margin = this.font.stringWidth("   ");

		presence.statusPreview = "";
		presence.fullText = "";
		String msg = contact.getStatusMessage();
		if (!"".equals(msg.trim())) {
			// The preview is kept only if the name, a three-space margin and textX fit inside
			// rightX. It is truncated to the space left after the name. Otherwise it is blank, but
			// fullText still holds the message for the selected row.
			int remainingSpace = prefixLen + margin + textX;
			if (remainingSpace <= rightX) {
				presence.statusPreview = truncateText(this.font, rightX
						- textX - prefixLen, msg);
			} else {
				presence.statusPreview = "";
			}
			presence.fullText = msg;
		}

		if (contact.hasUnreadMessages()) {
			presence.unreadText = App.getChatManager()
					.getUnreadText(contact);
		} else {
			presence.unreadText = "";
		}
	}

	/**
	 * Rebuilds the label of a header row. Groups show the truncated name and "(count)", where
	 * count is joined rooms plus pending invites and is stored so paint can hide empty groups.
	 * Contact groups show only the truncated name. Accounts show the name with " (online/total)".
	 */
	private void updateItemLabel(Panel item) {
		if (!(item instanceof Account)) {
			if (item instanceof AccountGroup) {
				AccountGroup accountGroup = (AccountGroup) item;
				String truncatedName = truncateText(this.font, width
						- leftMargin - padding, accountGroup.name);
				int count = accountGroup.getJoinedCount();
				Vector invites = null;
				if (App.getChatManager() != null)
					invites = App.getChatManager().getPendingInvites();
				if (invites != null) {
					count += invites.size();
				}
				accountGroup.getView().count = count;
				StringBuffer name = new StringBuffer();
				name.append(truncatedName);
				name.append(" (");
				name.append(count);
				name.append(")");
				accountGroup.getView().label = name.toString();
				return;
			}
			if (item instanceof ContactGroup) {
				Panel contactGroup = (ContactGroup) item;
				String truncatedName = truncateText(this.font, width
						- leftMargin - padding, contactGroup.name);
				contactGroup.getView().label = truncatedName;
			}
			return;
		}
		Account account = (Account) item;

		StringBuffer nameBuffer = new StringBuffer();
		nameBuffer.append(" (");
		nameBuffer.append(account.getOnlineCount());
		nameBuffer.append("/");
		nameBuffer.append(account.getTotalCount());
		nameBuffer.append(")");
		String countSuffix = nameBuffer.toString();
		// The count suffix is measured first, so the name is cut to leave room for it. For
		// example, " (3/10)" always stays whole.
		int countWidth = this.font.stringWidth(countSuffix);

		String title;
		if (!account.hasLocalizedName())
			title = account.name;
		else {
			title = ResourceLoader.localize(account.name);
		}

		String labelText = truncateText(this.font, width
				- leftMargin - padding - countWidth, title) + countSuffix;
		account.getView().label = labelText;
	}

	/**
	 * Sets a room's label to its name truncated to the row width after textX, and its unread text
	 * from the chat manager, or "" when nothing is unread.
	 */
	public void updateMessageText(ChatRoom room, String group, String set) {
		ItemView app = room.getView();
		StringBuffer sb = new StringBuffer(room.name);

		String temp = truncateText(this.font, width - padding
				- textX, sb.toString());

		room.getView().label = temp;
		if (room.hasUnreadMessages()) {
			app.unreadText = App.getChatManager()
					.getRoomUnreadText(room);
			return;
		}
		app.unreadText = "";
	}

	/**
	 * Draws the title bar, then the heading centred at textY + 1 with anchor HCENTER|BASELINE
	 * (65). A null heading uses localized string 0. When header icons are enabled and visible,
	 * backImg, or else topBarEndImage, is drawn at the bar's centre with anchor HCENTER|VCENTER
	 * (3).
	 */
	public static void drawHeader(Graphics g, int width, int top, int height, int textY, String heading,
			Font titleFont, Image image, Image backImg, Image topBarEndImage) {
		ResourceLoader.drawTitleBar(g, 0, 0, width, height);
		// color = 0xFFFFFF, ie white
		g.setColor(16777215);
		g.setFont(titleFont);

		if (heading == null)
			heading = App.getString((short) 0);

		g.drawString(heading, width / 2, textY + 1, 65);

		titleFont.stringWidth(heading);

		if (MainController.headerIconsEnabled) {
			Image back;
			if (backImg != null) {
				back = backImg;
			} else {
				back = topBarEndImage;
			}
			int i = width / 2;
			int j = height / 2;
			if (MainController.headerIconVisible && back != null) {
				g.drawImage(back, i, j, 3);
			}
		}
	}

	/**
	 * Always clears the session's selection first. It then selects the local JID for the me-area
	 * row, or the normalized id of a contact below the separator when the me area is on. Nothing
	 * is selected when avatar display is off.
	 */
	private void updateSelectedTarget() {
		// deselect the old one
		MainController.getSession().deselect();

		if (selectedItem != null) {
			String contactJID = null;
			boolean render = true;

			if (selectedItem instanceof String) {
				contactJID = App.getLocalJid();
			}
			else if (!App.isMeAreaEnabled() || !(selectedItem instanceof Contact) || selectedIndex <= separatorIndex) {
				render = false;
			} else
				contactJID = Contact.normalizeId(((Contact) selectedItem).getId());

			if (controller.isAvatarDisplayEnabled() && render && contactJID != null) {
				MainController.getSession().select(contactJID);
			}
		}
	}

	/**
	 * Resets scrollX and cancels the old timer. Only a selected contact below the separator gets a
	 * new IdleCheckTask, starting after 1000 ms and repeating every 25 ms.
	 */
	private void startScrolling() {
		scrollX = 0;
		cancelScrollTimer();
		if (selectedIndex != -1) {
			Object selected = items.elementAt(selectedIndex);
			if ((selected instanceof Contact) && (selectedIndex > separatorIndex)) {
				if (scrollTimer != null) {
					scrollTimer = null;
				}
				scrollTimer = new Timer();
				IdleCheckTask clearer = new IdleCheckTask(this);
				scrollTimer.schedule(clearer, 1000, 25);
			}
		}
	}

	/**
	 * Must run before paint: it creates the items Vector that rebuildList and paint lock, fills
	 * it, loads contacts if settings says they are not loaded, and selects the first row.
	 */
	public void initList() {
		items = new Vector();

		rebuildList(false);
		if (!settings.contactsLoaded) {
			App.loadContacts();
		}
		if (items.size() > 0) {
			scrollY = 0;
			selectedIndex = 0;
			selectedItem = items.elementAt(0);
		}
		contentHeight = items.size() * rowHeight;
	}

	/**
	 * Uses the caller's Vector as it is, so later changes through either reference are shared.
	 * contentHeight here counts one extra row.
	 */
	public void setItems(Vector items) {
		this.items = items;
		if (!settings.contactsLoaded) {
			App.loadContacts();
		}

		if (this.items.size() > 0) {
			this.scrollY = 0;
			selectedIndex = 0;
			selectedItem = this.items.elementAt(0);
		}
		contentHeight = this.items.size() * rowHeight + rowHeight;
	}

	/**
	 * Selects the given object's row. An object not in the list selects index 0, which throws on
	 * an empty list.
	 */
	public void selectItem(Object object) {
		if (items != null) {
			int selected = this.items.indexOf(object);
			int itemSize = this.items.size();
			if ((selected >= 0) && (selected <= itemSize - 1)) {
				selectedItem = object;
				selectedIndex = selected;
			} else if (selected >= 0) {
				selectedIndex = itemSize - 1;
				selectedItem = this.items.elementAt(selectedIndex);
			} else {
				selectedIndex = 0;
				selectedItem = items.elementAt(selectedIndex);
			}
		}
	}

	public synchronized void setSelectedIndex(int idx) {
		if (items != null && idx >= 0 && idx < items.size()) {
			this.selectedIndex = idx;
			this.selectedItem = items.elementAt(this.selectedIndex);
		}
	}

	/**
	 * Scrolls to the top. reset also selects the first row, which needs a non-empty items Vector.
	 */
	private void resetScroll(boolean reset) {
		scrollY = 0;
		this.scrollOffset = 0;
		if (reset) {
			selectedIndex = 0;
			selectedItem = items.elementAt(selectedIndex);
		}
	}

	public static boolean isEmail(String string) {
		if (string != null) {
			string = string.trim();
			if (!string.equals("") && string.indexOf(" ") == -1) {
				int atIndex = string.indexOf('@');
				if (atIndex != -1) {
					String domain = string.substring(atIndex + 1).trim();
					String username = string.substring(0, atIndex).trim();
					if (domain != null && username != null &&
								domain.length() != 0 && username.length() != 0
								&& domain.indexOf('@') == -1 &&
								domain.indexOf('.') != -1 &&
								domain.charAt(0) != '.' && !domain.endsWith(".")) {
						return true;
					} else {
						return false;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True when every character is an ASCII letter or digit or one of - _ . ! ~ * ( ) = + $ ,. An
	 * empty string is true.
	 */
	public static boolean isUrlSafe(String string) {
		for (int i = 0; i < string.length(); i += 1) {
			char ch = string.charAt(i);
			if ((ch < '0' || ch > '9')
					&& (ch < 'A' || ch > 'Z')
					&& (ch < 'a' || ch > 'z')
					&& (ch != '-') && (ch != '_') && (ch != '.') && (ch != '!')
					&& (ch != '~') && (ch != '*') && (ch != '(') && (ch != ')')
					&& (ch != '=') && (ch != '+') && (ch != '$') && (ch != ',')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * False if the name holds a space or any of @ : & < > " ' /.
	 */
	public static boolean isSafeName(String name) {
		if (name.indexOf(' ') != -1 || name.indexOf('@') != -1 || name.indexOf(':') != -1 || name.indexOf('&') != -1 || name.indexOf('<') != -1 || name.indexOf('>') != -1 ||  name.indexOf('"') != -1 || name.indexOf('\'') != -1 || name.indexOf('/') != -1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the index of the first string whose first word, the text before the first space,
	 * starts with prefix, ignoring case. Empty strings are skipped. A null prefix or an empty
	 * array gives -1.
	 */
	public static int indexOfPrefix(String[] strings, String prefix) {
		if (strings.length > 0 && prefix != null) {
			for (int i = 0; i < strings.length; i += 1) {
				String target;
				int index = strings[i].indexOf(" ");
				if (index != -1) {
					target = strings[i].substring(0, index);
					if (target.toLowerCase().startsWith(prefix.toLowerCase())) {
						return i;
					}
				} else {
					if (strings[i].length() > 0) {
						target = strings[i];
						if (target.toLowerCase().startsWith(prefix.toLowerCase())) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Each entry is read as "number name". It returns the number of the first entry whose text
	 * after the first space starts with name, ignoring case. A non-numeric leading word throws
	 * NumberFormatException out of the method, and entries without a space are skipped.
	 */
	public static int findNumberByName(String[] strings, String name) {
		if (name != null) {
			for (int i = 0; i < strings.length; i += 1) {
				int index = strings[i].indexOf(" ");
				int num;
				if (index != -1) {
					num = Integer.parseInt(strings[i].substring(0, index));
					String check = strings[i].substring(index + 1);
					if (check.toLowerCase().startsWith(name.toLowerCase())) {
						return num;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Splits "a-b-c" and "h:m" into {a, b, c, h, m}. For example, "1-2-3" and "4:5" give {1, 2, 3,
	 * 4, 5}. Blank input, a missing separator or a non-number anywhere gives null. A third '-'
	 * makes the last field fail to parse.
	 */
	public static int[] parseTimestampPair(String date, String time) {
		try {
			if (isBlankText(date) || isBlankText(time)) {
				return null;
			}
			int[] arr = new int[5];
			int firstSlashIndex = date.indexOf("-");
			if (firstSlashIndex == -1) {
				return null;
			}
			int secondSlashIndex = date.indexOf("-", firstSlashIndex + 1);
			if (secondSlashIndex == -1) {
				return null;
			}
			int firstColonIndex = time.indexOf(":");
			if (firstColonIndex == -1) {
				return null;
			}
			arr[0] = Integer.parseInt(date.substring(0, firstSlashIndex));
			arr[1] = Integer.parseInt(
					date.substring(firstSlashIndex + 1, secondSlashIndex));
			arr[2] = Integer.parseInt(date.substring(secondSlashIndex + 1));
			arr[3] = Integer.parseInt(time.substring(0, firstColonIndex));
			arr[4] = Integer.parseInt(time.substring(firstColonIndex + 1));
			return arr;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Reads fixed positions: year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16. Adds the
	 * default zone's raw offset, plus its daylight offset when daylight time is in effect then, and
	 * returns {"dd-MM-yyyy", "HH:mm"}.
	 */
	public static String[] splitDateTime(String timestamp) {
		String[] pieces = new String[2];
		try {
			String year = timestamp.substring(0, 4);
			String month = timestamp.substring(5, 7);
			String day = timestamp.substring(8, 10);

			String hour = timestamp.substring(11, 13);
			String minute = timestamp.substring(14, 16);
			String[] dateFields = new String[5];
			dateFields[0] = day;
			dateFields[1] = month;
			dateFields[2] = year;
			dateFields[3] = hour;
			dateFields[4] = minute;
			int dayInt = Integer.parseInt(dateFields[0]);
			int monthInt = Integer.parseInt(dateFields[1]) - 1;
			int yearInt = Integer.parseInt(dateFields[2]);
			int hourInt = Integer.parseInt(dateFields[3]);
			int minuteInt = Integer.parseInt(dateFields[4]);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, dayInt);
			cal.set(Calendar.MONTH, monthInt);
			cal.set(Calendar.YEAR, yearInt);
			cal.set(Calendar.HOUR_OF_DAY, hourInt);
			cal.set(Calendar.MINUTE, minuteInt);
			long time = cal.getTime().getTime() + TimeZone.getDefault().getRawOffset();
			if (TimeZone.getDefault().useDaylightTime()) {
				// the daylight offset in effect at that date and hour (none in winter)
				time += TimeZone.getDefault().getOffset(1, yearInt, monthInt, dayInt, cal.get(Calendar.DAY_OF_WEEK),
						(hourInt * 60 + minuteInt) * 60000) - TimeZone.getDefault().getRawOffset();
			}
			cal.setTime(new Date(time));
			int localDay = cal.get(Calendar.DATE);
			int localMonth = cal.get(Calendar.MONTH) + 1;
			hourInt = cal.get(Calendar.HOUR_OF_DAY);
			minuteInt = cal.get(Calendar.MINUTE);
			day = "" + localDay;
			if (localDay < 10) {
				day = "0" + day;
			}
			month = "" + localMonth;
			if (localMonth < 10) {
				month = "0" + month;
			}
			hour = "" + hourInt;
			if (hourInt < 10) {
				hour = "0" + hour;
			}
			minute = "" + minuteInt;
			if (minuteInt < 10) {
				minute = "0" + minute;
			}
			pieces[0] = day + "-" + month + "-" + cal.get(Calendar.YEAR);
			pieces[1] = hour + ":" + minute;
		} catch (Exception ex) {
			// If parsing or conversion fails, the same fixed positions are rearranged as text
			// without the zone shift. A string shorter than 16 characters throws from here.
			String date = timestamp.substring(0, 4);
			String time = timestamp.substring(5, 7);
			String day = timestamp.substring(8, 10);
			pieces[0] = day + "-" + time + "-" + date;
			time = timestamp.substring(11, 13);
			date = timestamp.substring(14, 16);
			pieces[1] = time + ":" + date;
		}
		return pieces;
	}

	/**
	 * Formats the given timestamp as yyyyMMddTHH:mm.
	 * @param timestamp the timestamp to format
	 * @return the formatted timestamp
	 */
	public static String formatCompactDateTime(long timestamp) {
		// Seconds are dropped. The fields come from the default Calendar, so they are local time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0" + day;
		}
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		return year + month + day + "T" + hour + ":" + minute;
	}

	/**
	 * Local "HH:mm" with zero padding, as in formatCompactDateTime.
	 */
	public static String formatTime(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		return hour + ":" + minute;
	}

	/**
	 * Local "dd-MM-yyyy" with a zero-padded day and month.
	 */
	public static String formatDate(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));

		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0" + day;
		}
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String year = String.valueOf(calendar.get(Calendar.YEAR));

		String result = day + "-" + month + "-" + year;
		return result;
	}

	/**
	 * Left-pads to 4 digits, takes everything before the last three digits as major and the next
	 * digit as minor, and drops the last two. 1234 gives "1.2", 123 gives "0.1", 12345 gives
	 * "12.3", and anything under 10 gives "0.0".
	 */
	public static String formatVersion(int version) {
		String base = String.valueOf(version);
		int length = base.length();
		if (length < 2) {
			return "0.0";
		}
		if (length >= 4) {
		} else {
			for (int i = 0; i < 4 - length; i += 1) {
				base = "0" + base;
			}
		}
		int index = base.length() - 3;
		String major = base.substring(0, index);
		String minor = base.substring(index, index + 1);
		base = major + "." + minor;
		return base;
	}

	/**
	 * Text that fits is returned whole. Otherwise it wraps to width minus the width of "...",
	 * keeps the first line and appends "...", so the result fits width. Text with a newline is cut
	 * at the first newline even when it is shorter.
	 */
	public static String truncateText(Font font, int width, String string) {
		int totalWidth = font.stringWidth(string);
		if (totalWidth <= width) {
			return string;
		}
		int realWidth = width - font.stringWidth("...");
		String[] temp = wrapText(string, font, realWidth, realWidth, false);
		string = temp[0] + "...";
		return string;
	}

	/**
	 * Replaces a leading plus sign with its URL encoding.
	 * @param str the string to encode
	 * @return the encoded string
	 */
	public static String encodePlus(String str) {
		if (str.startsWith("+"))
			str = "%2B" + str.substring(1);
		return str;
	}

	/**
	 * Returns the part of the string before the first dot.
	 * @param str the string to strip
	 * @return the stripped string
	 */
	public static String stripSuffix(String str) {
		if (str != null) {
			int pos = str.indexOf(".");
			if (pos != -1) {
				str = str.substring(0, pos);
			}
		}
		return str;
	}

	public static String toLower(String str) {
		if (str != null) {
			return str.toLowerCase();
		} else {
			return str;
		}
	}

	/**
	 * Valid when day, month and year parse, day and month are at least 1, the year is at least
	 * 1900, and the day fits the month. February gets 29 days in years divisible by 4 but not by
	 * 100, or by 400. The date must also not be later than now. A month over 12 overruns the
	 * table, and the catch turns that into false.
	 */
	public static boolean isValidDate(String day, String month, String year) {
		boolean valid = true;
		Calendar cal = Calendar.getInstance();

		try {
			int dayInt = Integer.parseInt(day);
			int monthInt = Integer.parseInt(month);
			int yearInt = Integer.parseInt(year);
			if (dayInt < 1 || monthInt < 1 || yearInt < 1900) {
				valid = false;
			}
			cal.set(Calendar.YEAR, yearInt);
			cal.set(Calendar.DAY_OF_MONTH, dayInt);
			cal.set(Calendar.MONTH, monthInt - 1);
			if (valid) {
				int[] MONTH_DAY = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
						31 };
				MONTH_DAY[1] += ((yearInt % 4 == 0) && (yearInt % 100 != 0 || yearInt % 400 == 0)) ? 1 : 0;
				if (dayInt > MONTH_DAY[monthInt - 1]) {
					valid = false;
				}
			}
			if (valid) {
				long millis = cal.getTime().getTime();
				Date current = new Date();
				if (millis > current.getTime()) {
					return false;
				}
			}
		} catch (Exception ex) {
			return false;
		}

		return valid;
	}

	public static boolean isBlankText(String str) {
		if (str == null || str.trim().equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Static so that code holding only the panel can stop the tooltip timer. Clearing the field
	 * lets paint schedule a new one.
	 */
	static void cancelTooltip(ContactListPanel contactListPanel) {
		Font font = contactListPanel.font;
		if (tooltipTimer != null) {
			tooltipTimer.cancel();
			tooltipTimer = null;
		}
	}

	public void cancelScrollTimer() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	/**
	 * Undoes scrolling past the top, then refreshes the avatar target and restarts the status
	 * scroll. handleKey calls it after every move.
	 */
	private void restartScroll() {
		if (this.scrollY > 0) {
			this.scrollY = 0;
			this.scrollOffset = 0;
		}
		updateSelectedTarget();
		startScrolling();
	}

	/**
	 * Maps own status 0, 2, 4 and 5 to an icon. Any other status keeps the previous icon.
	 */
	public void updateIndicator() {
		UserProfile player = App.getProfile();

		switch (player.status) {
			case 0:
				indicatorIcon = onlineIcon;
				break;
			case 5:
				indicatorIcon = invisibleIcon;
				break;
			case 4:
				indicatorIcon = dndIcon;
				break;
			case 2:
				indicatorIcon = awayIcon;
				break;
			default:
				break;
		}
	}

	/**
	 * Value of one hex digit in either case, or -1 for any other character.
	 */
	private static byte hexDigitValue(char digit) {
		byte val = -1;
		if ('0' <= digit && digit <= '9') {
			val = (byte) (digit - '0');
		} else if ('a' <= digit && digit <= 'f') {
			val = (byte) (digit - 'a' + 0x0A);
		} else if ('A' <= digit && digit <= 'F') {
			val = (byte) (digit - 'A' + 0x0A);
		}
		return val;
	}

	/**
	 * Reads two characters per byte, high nibble first, so "0aFF" gives {0x0A, 0xFF}. The length
	 * is taken as even. An odd length reads past the last character and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final byte[] hexToBytes(String hex) {
		byte[] res = new byte[hex.length() / 2];
		int index = 0;
		char[] chars = hex.toCharArray();
		for (int a = 0; a < hex.length(); a += 2) {
			byte highNibble = hexDigitValue(chars[a]);
			byte lowNibble = hexDigitValue(chars[a + 1]);
			res[index] = (byte) ((highNibble << 4) & 0xF0 | (lowNibble & 0x0F));
			index += 1;
		}
		return res;
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The unsigned shift and mask
	 * keep negative bytes in range, so -1 gives "ff".
	 */
	public static final String bytesToHex(byte[] buffer) {
		char[] chars = new char[buffer.length * 2];
		int index = 0;
		for (int a = 0; a < buffer.length; a += 1) {
			chars[index++] = HEX_DIGITS[(buffer[a] >>> 4) & 0x0F];
			chars[index++] = HEX_DIGITS[buffer[a] & 0x0F];
		}
		return new String(chars);
	}

	public static String joinStrings(String[] strings) {
		if (strings != null) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < strings.length; i += 1) {
				buffer.append(strings[i]);
			}
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Reads "HH:mm" at positions 9 to 13 of the "yyyyMMddTHH:mm" form built by
	 * formatCompactDateTime.
	 */
	public static String extractTime(String str) {
		String hour = str.substring(9, 11);
		String minute = str.substring(12, 14);
		return hour + ":" + minute;
	}

	/**
	 * Turns a string starting "yyyyMMdd" into "dd-MM-yyyy".
	 */
	public static String reformatDate(String str) {
		String year = str.substring(0, 4);
		String month = str.substring(4, 6);
		String day = str.substring(6, 8);
		return day + "-" + month + "-" + year;
	}

	/**
	 * Whole seconds from milliseconds, truncated toward zero and narrowed to int.
	 */
	public static String toSeconds(long l) {
		int time = (int) (l / 1000);
		return "" + time;
	}

	static long getTimestamp(ContactListPanel contactListPanel) {
		return contactListPanel.timestamp;
	}

	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	static void refreshView(ContactListPanel contactListPanel) {
		contactListPanel.requestRepaint();
	}

	static void syncView(ContactListPanel contactListPanel) {
		contactListPanel.requestRepaint();
	}

	static int setScrollX(int newValue) {
		scrollX = newValue;
		return newValue;
	}

	/**
	 * Shifts the static scrollX used by paint for the status line and returns the new offset.
	 */
	static int addScrollX(int delta) {
		return scrollX += delta;
	}

	public void refresh() {
		rebuildList(false);
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	static int getDefaultWidth() {
		return SIZE_LIMIT;
	}

	public static int getLayoutMode() {
		return 3;
	}

	public boolean isSelectable() {
		return false;
	}

	/**
	 * Returns 0 to maxInclusive inclusive, or 0 when max is not positive. Integer.MAX_VALUE is
	 * lowered by one so that max + 1 does not overflow. A seed of -1 means an unseeded Random, and
	 * any other seed repeats its sequence.
	 */
	public static int randomInt(int maxInclusive, long seed) {
		int randNum = 0;

		if (maxInclusive > 0) {
			// the upper bound is inclusive
			int max;
			if (maxInclusive == Integer.MAX_VALUE) {
				max = maxInclusive - 1;
			} else {
				max = maxInclusive;
			}

			Random rand = (seed != -1) ? new Random(seed) : new Random();
			randNum = rand.nextInt(max + 1);
		}

		return randNum;
	}

	/**
	 * Returns the parsed value, or defaultValue for null or text that does not parse.
	 */
	public static int parseIntOrDefault(String s, int defaultValue) {
		int value = defaultValue;
		try {
			if (s != null) value = Integer.parseInt(s);
		} catch (Exception ex) {
			// mute
		}
		return value;
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int W, int H) {
		g.fillTriangle(x1, y1, x2, y2, W, H);
	}

	public int getItemCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	/**
	 * Returns null for an index at or past the end.
	 */
	public synchronized Object getItem(int index) {
		if (items != null && index < items.size()) {
			return items.elementAt(index);
		}

		return null;
	}

	private void drawImageAt(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, 20);
	}

	/**
	 * Notifiable means the contact advertises the notifiable-on feature and not the notifiable-off
	 * feature. paint and updateContactInfo use it to choose icons and colors.
	 */
	private boolean isNotifiable(Contact listedContact) {
		if (listedContact.hasFeature(ChatConnectionManager.notifiableOnFeature) &&
		  !listedContact.hasFeature(ChatConnectionManager.notifiableOffFeature)) {
			return true;
		}
		return false;
	}
}
