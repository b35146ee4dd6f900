package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class ChatMessageView extends ListItem {

    private boolean centerText;
    private int baseline;
    private int nameOffset;
    private int lineHeight;
    private Vector items;
    private Vector groups;
    private int selectedIndex;
    private Object currentItem;
    private Font textFont;
    private Font font;
    private int multiLineHeight;
    private int wrapWidth;
    private static ContactListItem tabHeader;
    private NickColors nickColors;
    public static Vector pendingContacts;

    static public ContactListItem getTabHeader() {
        return tabHeader;
    }

    public Object getCurrentItem() {
        return currentItem;
    }

    public Vector getItems() {
        return items;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public boolean canScroll() {
        return false;
    }

    public boolean selectItem(Object item) {
        boolean result = addItem(item);
        currentItem = item;
        selectedIndex = indexOfItem(item);
        updateLayout();
        return result;
    }

    public void addToGroup(Object group, Contact contact) {
        ((Account) group).addContact(contact);
    }

    public void addIfAbsent(Object group, Contact contact) {
        Account account = (Account) group;
        if (account.getMembers().indexOf(contact) == -1) {
            account.addMember(contact);
        }
    }

    // Marker-prefixed lines are drawn with the header line height
    // (a header "[nick:NICK][time:hh:mm]", a notice "[note:KIND]text": NEW 163, OFFLINE 743, GROUP, OTHER, ROOMINFO, ROOM)
    private boolean hasSpecialPrefix(String text) {
        if (text != null && (text.startsWith("[nick:") || text.startsWith("[note:NEW]") || text.startsWith("[note:OFFLINE]") || text.startsWith("[note:GROUP]") || text.startsWith("[note:OTHER]") || text.startsWith("[note:ROOMINFO]") || text.startsWith("[note:ROOM]"))) {
            return true;
        }
        return false;
    }

    public void setViewHeight(int trackHeight) {
        viewHeight = trackHeight;
    }

    public void clearAll() {
        items = null;
        groups = null;
        items = new Vector();
        groups = new Vector();
        currentItem = null;
        selectedIndex = -1;
    }

    public ChatMessageView(int width, int height, MenuScreen menuScreen) {
        super(0, 20, 0, 0, 0, 0, menuScreen);
        centerText = true;
        nickColors = null;
        this.width = width;
        innerWidth = this.width;
        initLayout();
        viewHeight = height;
        items = new Vector();
        groups = new Vector();
        nickColors = new NickColors(false, false);
        initFonts(menuScreen);
        wrapWidth = viewport.getWidth() - 5 - 1 - 2;
    }

    public boolean addItem(Object item) {
        if (indexOfItem(item) == -1) {
            synchronized (items) {
                items.addElement(item);
            }

            Vector messages = new Vector(50);
            groups.addElement(messages);
            return true;
        }
        return false;
    }

    private int getLineHeight() {
        int customLineHeight = App.getIconHeight() + 4;
        if (customLineHeight != 0 && textFont.getHeight() <= customLineHeight) {
            return customLineHeight;
        }
        centerText = false;
        return textFont.getHeight();
    }

    public void initFonts(MenuScreen menuScreen) {
        font = ResourceLoader.getFont(ResourceLoader.getFontSize());
        baseline = ResourceLoader.getBaselineOffset(font);
        textFont = ResourceLoader.getNickFont(App.getSettings().fontSize);
        nameOffset = ResourceLoader.getBaselineOffset(textFont);
        lineHeight = textFont.getHeight();
        if (tabHeader == null) {
            tabHeader = new ContactListItem(menuScreen, innerWidth, lineHeight);
        } else {
            tabHeader.setRowHeight(lineHeight);
        }
        multiLineHeight = textFont.getHeight() + 2;
    }

    public void submitText(String text) {
        if (currentItem instanceof Contact) {
            Contact c = (Contact) currentItem;
            if (!pendingContacts.contains(currentItem) && c.getStatus() == 5 && c.hasFeature(ChatConnectionManager.notifiableOnFeature)) {
                pendingContacts.addElement(currentItem);
                removeByPrefix(currentItem, "OFFLINE");
                String localizedNickName = c.name;
                if (localizedNickName == null || localizedNickName.equals("")) {
                    localizedNickName = c.userName;
                }
                appendLines(currentItem, "OFFLINE", App.getString((short) 743, localizedNickName));
            }
        }
        addMessage(null, null, text, null);
    }

    public void updateLayout() {
        Vector msgGroup = (Vector) groups.elementAt(selectedIndex);
        int lineHeight = getLineHeight();
        contentHeight = 0;
        if (msgGroup != null) {
            for (int i = 0; i < msgGroup.size(); i++) {
                ChatLine message = (ChatLine) msgGroup.elementAt(i);
                if (message != null) {
                    if (!hasSpecialPrefix(message.text)) {
                        contentHeight += lineHeight;
                    } else {
                        contentHeight += multiLineHeight;
                    }
                }
            }
        }
        if (contentHeight <= viewHeight - this.lineHeight - 3) {
            scrollOffset = 0;
        } else {
            scrollOffset = viewHeight - this.lineHeight - 3 - contentHeight;
        }
    }

    // Left and right switch conversations; which one goes forward depends on the layout direction
    public boolean handleKey(int keyCode, int action) {
        if ((action != 2 || keyCode == 52 || MenuScreen.direction != 0) && (action != 5 || keyCode == 54 || MenuScreen.direction != 1)) {

            if (action == 2 && keyCode != 52 && MenuScreen.direction == 1 || (action == 5 && keyCode != 54 && MenuScreen.direction == 0)) {

                if (items.size() <= 1 || selectedIndex >= items.size() - 1) {
                    return false;
                }
                ++selectedIndex;
                currentItem = items.elementAt(selectedIndex);
                removeByPrefix(currentItem, "NEW");
                updateLayout();
            } else if (action == 1 && keyCode != 50) {
                int availableSpace = -scrollOffset;
                if (availableSpace > 0) {
                    int lineHeight = App.getIconHeight();
                    if (lineHeight == 0) {
                        lineHeight = textFont.getHeight();
                    }
                    if (lineHeight > availableSpace) {
                        lineHeight = availableSpace;
                    }
                    scrollOffset += lineHeight;
                    return true;
                }

            } else {
                if (action != 6 || keyCode == 56) {
                    return false;
                }
                int availableSpace = contentHeight + scrollOffset - (viewHeight - lineHeight - 3);
                if (availableSpace > 0) {
                    int lineHeight = App.getIconHeight();
                    if (lineHeight == 0) {
                        lineHeight = textFont.getHeight();
                    }
                    if (lineHeight > availableSpace) {
                        lineHeight = availableSpace;
                    }
                    scrollOffset -= lineHeight;
                    return true;
                }

            }
            return true;
        }
        if (items.size() > 1 && selectedIndex > 0) {
            --selectedIndex;
            currentItem = items.elementAt(selectedIndex);
            removeByPrefix(currentItem, "NEW");
            updateLayout();
            return true;
        }

        return false;
    }

    private int indexOfItem(Object item) {
        synchronized (items) {
            int n;
            if (items == null || items.size() <= 0) {
                n = -1;
            } else {
                n = items.indexOf(item);
                if (n == -1 && (item instanceof Contact)) {
                    for (int itemCount = items.size(), i = 0; i < itemCount; ++i) {
                        Object currentItem = items.elementAt(i);
                        if ((currentItem instanceof Contact) && ((Contact) currentItem).isSame((Contact) item)) {
                            n = i;
                            break;
                        }
                    }
                }
                if (n == -1 && (item instanceof ChatRoom)) {
                    ChatRoom room = (ChatRoom) item;
                    for (int itemCount = items.size(), i = 0; i < itemCount; ++i) {
                        Object currentItem = items.elementAt(i);
                        if ((currentItem instanceof ChatRoom) && ((ChatRoom) currentItem).jid.toLowerCase().equals(room.jid.toLowerCase())) {
                            n = i;
                            break;
                        }
                    }
                }
            }
            return n;
        }
    }

    public String getText(Object item) {
        StringBuffer sb = new StringBuffer(5000);
        int itemIndex = indexOfItem(item);

        try {
            Vector chatLines = (Vector) groups.elementAt(itemIndex);
            int i = chatLines.size() - 1;
            while (i >= 0) {

                StringBuffer lineText = new StringBuffer(200);
                ChatLine message = (ChatLine) chatLines.elementAt(i);
                if (hasSpecialPrefix(message.text)) {
                    if (sb.toString().compareTo("") != 0) {
                        break;
                    }

                } else {
                    if (message.text == null && message.parts != null) {
                        for (int ii = 0; ii < message.parts.size(); ii++) {
                            lineText.append(message.getPartText(ii));
                        }

                    } else {
                        lineText.append(message.text.trim());
                    }
                }

                --i;
                sb.insert(0, lineText.toString());
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }

    public void removeItem(Object item) {
        int itemIndex = indexOfItem(item);

        if (itemIndex >= 0) {
            Vector chatLines = (Vector) groups.elementAt(itemIndex);
            if (chatLines != null) {
                chatLines.removeAllElements();
                groups.removeElementAt(itemIndex);
            }

            synchronized (items) {
                items.removeElementAt(itemIndex);
            }
            if (itemIndex == selectedIndex) {
                // the first chat left is shown, as removeCurrent does; none left, none is shown
                selectedIndex = items.size() > 0 ? 0 : -1;
                currentItem = items.size() > 0 ? items.elementAt(0) : null;
                nickColors.clearColors();

                container.invalidate(true);
                if (currentItem != null) {
                    updateLayout();
                }
            } else {
                // the header colours of the chats after it move up with them
                nickColors.removeColors(itemIndex);
                if (itemIndex < selectedIndex) {
                    selectedIndex--;
                }
            }
            refresh();
        }
    }

    public void removeCurrent() {
        pendingContacts.removeElement(currentItem);
        Vector chatLines = (Vector) groups.elementAt(selectedIndex);
        chatLines.removeAllElements();
        groups.removeElementAt(selectedIndex);
        synchronized (items) {
            items.removeElementAt(selectedIndex);
        }
        if (items.size() > 0) {
            nickColors.removeColors(selectedIndex);
            selectedIndex = 0;
            currentItem = items.elementAt(selectedIndex);
            updateLayout();
        } else {
            selectedIndex = -1;
            currentItem = null;
            nickColors.clearColors();
        }
        getScreen().setFocusIndex(-1);
        refresh();
    }

    public void removeContacts() {
        if (items != null) {
            synchronized (items) {
                Vector rooms = new Vector(items.size());
                for (int i = 0; i < items.size(); i++) {
                    if (items.elementAt(i) instanceof ChatRoom) {
                        ChatRoom c = (ChatRoom) items.elementAt(i);
                        if (c.joined) {
                            App.getChatService().leave(c.jid);
                        }
                        rooms.addElement(items.elementAt(i));
                    }
                }
                if (rooms.size() > 0) {

                    for (int i = 0; i < rooms.size(); i++) {
                        int itemIndex = items.indexOf(rooms.elementAt(i));
                        Vector chatLines = (Vector) groups.elementAt(itemIndex);
                        chatLines.removeAllElements();
                        groups.removeElementAt(itemIndex);
                        items.removeElementAt(itemIndex);
                    }
                }
                selectedIndex = items.indexOf(currentItem);
                if (selectedIndex == -1) {
                    currentItem = items.size() > 0 ? items.elementAt(0) : null;
                    selectedIndex = items.size() > 0 ? 0 : -1;
                }
            }
        }
    }

    public void paint(Graphics g) {
        int nickDark = 0x336699;
        int nickLight = 0x6699CC;
        if (items.size() > 0) {
            tabHeader.bind(g, items, selectedIndex, posX, posY, 0);

            g.setClip(0, viewport.getTop() + lineHeight + 2, viewport.getWidth(), viewport.getHeight() - viewport.getInset());
            int y = posY + lineHeight + 2 + 1;
            y += scrollOffset;

            if (ResourceLoader.nickChanged && groups != null) {
                for (int chatIndex = 0; chatIndex < groups.size(); chatIndex++) {

                    Vector chatLines = (Vector) groups.elementAt(chatIndex);
                    for (int i = 0; i < chatLines.size(); i++) {
                        ChatLine message = (ChatLine) chatLines.elementAt(i);
                        if (message.mine && message.text != null) {
                            int namesIdx = message.text.indexOf(":");
                            int nicksIdx = message.text.indexOf("]", namesIdx);
                            if (nicksIdx != -1 && namesIdx != -1) {
                                message.text = message.text.substring(0, namesIdx + 1) + App.getString((short) 555) + message.text.substring(nicksIdx, message.text.length());
                                chatLines.setElementAt(message, i);
                            }
                        }
                    }

                    groups.setElementAt(chatLines, chatIndex);
                }
                ResourceLoader.nickChanged = false;
            }

            Vector chatLines = (Vector) groups.elementAt(selectedIndex);
            boolean present = false;

            if (currentItem instanceof Contact) {
                Contact c = (Contact) currentItem;
                c.setUnread(false);
                if (c.getStatus() != 5 || c.isReachable()) {
                    present = true;
                }
                nickLight = nickColors.getNickColor(selectedIndex, ((Contact) currentItem).getJid(), true);
                nickDark = nickColors.getNickColor(selectedIndex, ((Contact) currentItem).getJid(), false);
            } else {
                if (currentItem instanceof ChatRoom) {
                    ((ChatRoom) currentItem).setUnread(false);
                }
                if (currentItem instanceof Panel) {
                    ((Panel) currentItem).setUnread(false);
                }
                present = true;
            }
            int offset = 0;
            if (viewport.getInset() > 0) {
                offset = 1;
            }
            int rowHeight = getLineHeight();
            for (int i = 0; i < chatLines.size(); i++) {
                ChatLine message = (ChatLine) chatLines.elementAt(i);
                String text = message.text;
                int height = rowHeight;
                if (hasSpecialPrefix(text)) {
                    height = multiLineHeight;
                }
                if (y + height > posY + lineHeight + 3 && y < posY + viewHeight) {
                    String timestamp;
                    if (text != null && text.startsWith("[nick:")) {
                        String nick;
                        int markerEnd = text.indexOf("]", 1);
                        nick = text.substring(6, markerEnd);
                        timestamp = text.substring(markerEnd + 7, markerEnd + 7 + 5);
                        if (!nick.equals(App.getString((short) 555))) {
                            g.setColor(6724044);
                            if (!(currentItem instanceof Contact)) {
                                nickLight = nickColors.getNickColor(selectedIndex, nick, true);
                                nickDark = nickColors.getNickColor(selectedIndex, nick, false);
                            }
                            ResourceLoader.fillGradient(g, 0, y, width - offset, textFont.getHeight(), nickLight, nickDark, true);

                        } else {
                            ResourceLoader.fillGradient(g, 0, y, width - offset, textFont.getHeight(), 0xFE6500, 0xCD3400, true);

                        }
                        if (!present) {
                            g.setColor(0x777777);
                        } else {
                            g.setColor(0xffffff);
                        }
                        g.setFont(textFont);
                        int availableWidth = width - 3 - offset - textFont.stringWidth(timestamp) - 3;
                        g.drawString(ContactListPanel.truncateText(textFont, availableWidth, nick), 2, y + nameOffset, Graphics.BOTTOM | Graphics.LEFT);
                        g.setFont(font);
                        g.drawString(timestamp, width - 3 - offset, y + baseline, Graphics.BOTTOM | Graphics.RIGHT);

                    } else if (text != null && (text.startsWith("[note:NEW]") || text.startsWith("[note:OFFLINE]") || text.startsWith("[note:GROUP]") || text.startsWith("[note:OTHER]") || text.startsWith("[note:ROOMINFO]") || text.startsWith("[note:ROOM]"))) {

                        g.setColor(0xFFD270);
                        g.fillRect(0, y, width - offset, font.getHeight());
                        int markerEnd = text.indexOf("]", 1);
                        timestamp = text.substring(markerEnd + 1);
                        if (!present) {
                            g.setColor(0x777777);
                        } else {
                            g.setColor(0x000000);
                        }
                        g.setFont(font);
                        g.drawString(timestamp, 2, y + nameOffset, Graphics.BOTTOM | Graphics.LEFT);

                    } else {
                        if (present) {
                            g.setColor(0);
                        } else {
                            g.setColor(0x777777);
                        }
                        g.setFont(font);
                        if (message.parts != null) {
                            int partX = 2;
                            for (int j = 0; j < message.parts.size(); j++) {
                                if (!message.isImagePart(j)) {
                                    String partText = message.getPartText(j);
                                    int textY;
                                    if (centerText) {
                                        textY = y + (rowHeight - font.getHeight()) / 2;

                                    } else {
                                        textY = y;
                                    }
                                    g.drawString(partText, partX, textY, Graphics.TOP | Graphics.LEFT);

                                    partX += font.stringWidth(partText);

                                } else {
                                    Image partImage = message.getPartImage(j);
                                    if (partImage != null) {
                                        g.drawImage(partImage, partX, y + (rowHeight - partImage.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);

                                        partX += partImage.getWidth();

                                    } else {
                                        partX += App.getIconWidth();
                                    }
                                }
                            }
                        } else {
                            int textY;
                            if (centerText) {
                                textY = y + (rowHeight - font.getHeight()) / 2;

                            } else {
                                textY = y;
                            }
                            g.drawString(text, 2, textY, Graphics.TOP | Graphics.LEFT);

                        }
                    }
                }
                y += height;
            }
        }
        g.setClip(0, 0, viewport.getWidth(), viewport.getHeight());
    }

    public void removeByPrefix(Object item, String type) {
        String prefix = "[note:" + type + "]";
        int pos = indexOfItem(item);
        if (pos != -1) {
            boolean found = false;

            Vector chatLines = (Vector) groups.elementAt(pos);
            for (int i = chatLines.size() - 1; i >= 0; --i) {
                ChatLine message = (ChatLine) chatLines.elementAt(i);
                String text = message.text;
                if (text != null && text.startsWith(prefix)) {
                    chatLines.removeElementAt(i);
                    found = true;
                }
            }
            if (found) {
                updateLayout();
                getScreen().setFocusIndex(-1);
                refresh();
            }
        }
    }

    public int appendLines(Object item, String type, String text) {
        int pos = indexOfItem(item);
        if (pos > -1) {
            Vector chatLines = (Vector) groups.elementAt(pos);

            String messages[] = new String[0];
            String words[] = ContactListPanel.wrapText(text, textFont, width - 4, width - 4, true);
            while (chatLines.size() + words.length > 50) {
                chatLines.removeElementAt(0);
            }
            for (int i = 0; i < words.length; i++) {
                chatLines.addElement(new ChatLine("[note:" + type + "]" + words[i]));
            }
            updateLayout();
            refresh();
            return words.length;
        }
        return 0;
    }

    public void addMessage(Object item, String nick, String message, String color) {
        String originalNick = null;
        int pos;
        if (item != null) {
            addItem(item);
            originalNick = nick;
        }
        String safeNick;

        StringBuffer sb;
        if (message.length() > 0) {
            sb = new StringBuffer(100);
            sb.append("[nick:");
            if (originalNick == null) {
                safeNick = App.getString((short) 555);
            } else {
                safeNick = originalNick;
            }
            sb.append(safeNick);
            sb.append("]");
            sb.append("[time:");
            sb.append(ContactListPanel.formatTime(System.currentTimeMillis()));
            sb.append("]");
            if (item != null) {
                pos = indexOfItem(item);
            } else {
                pos = selectedIndex;
            }

            boolean isMyMessage;
            if (item == null) {
                isMyMessage = true;
            } else {
                isMyMessage = false;
            }

            if (pos != -1) {

                Vector chatLines = (Vector) groups.elementAt(pos);

                if (chatLines.size() + 1 > 50) {
                    chatLines.removeElementAt(0);
                }

                chatLines.addElement(new ChatLine(sb.toString(), isMyMessage));

                ChatLine parsedText = ChatLine.parse(message);

                ChatLine[] wrappedLines;
                if (parsedText.type != 2) {
                    String textLines[] = ContactListPanel.wrapText(parsedText.text, font, wrapWidth, wrapWidth, true);
                    wrappedLines = new ChatLine[textLines.length];

                    for (int i = 0; i < textLines.length; ++i) {
                        wrappedLines[i] = new ChatLine(textLines[i]);
                    }
                } else {
                    wrappedLines = parsedText.wrap(font, wrapWidth);
                }

                while (chatLines.size() + wrappedLines.length > 50 && chatLines.size() > 1) {
                    chatLines.removeElementAt(0);
                }

                int start = 0;
                int end = wrappedLines.length;

                if (end > 49) {
                    start = end - 49;
                }

                for (int i = start; i < wrappedLines.length; ++i) {
                    chatLines.addElement(wrappedLines[i]);
                }

                if (item != null && indexOfItem(item) != selectedIndex) {

                    if (!(item instanceof ChatRoom)) {
                        appendLines(currentItem, "NEW", App.getString((short) 163, originalNick));
                    }

                }

                updateLayout();
                refresh();
            }
        }
    }

    public void reflowMessages() {
        int groupIndex = 0;

        String text = null;
        Vector runParts = null;
        int runStart = -1;
        int messageIndex;
        while (groupIndex < groups.size()) {
            runStart = -1;
            text = null;
            runParts = null;
            Vector chatLines = (Vector) groups.elementAt(groupIndex);

            for (messageIndex = 0; messageIndex <= chatLines.size(); messageIndex++) {
                ChatLine m = null;

                if ((messageIndex < chatLines.size())) {
                    m = (ChatLine) chatLines.elementAt(messageIndex);
                }

                if (messageIndex < chatLines.size() && (m.text == null || (m.text.indexOf("[nick:") == -1 && m.text.indexOf("[time:") == -1 && m.text.indexOf("[note:") == -1))) {
                    if (runStart == -1) {
                        runStart = messageIndex;
                    }
                    if (m.text == null) {
                        if (runParts == null) {
                            runParts = new Vector();
                        }
                        for (int ii = 0; ii < m.parts.size(); ii++) {

                            if (runParts.size() != 0 && m.getPartType(ii) == -1) {
                                ChatLine existing = (ChatLine) runParts.elementAt(runParts.size() - 1);
                                if (existing.iconIndex == -1) {
                                    StringBuffer joined = new StringBuffer(existing.value);
                                    joined.append(" ");
                                    joined.append(m.getPartText(ii));
                                    existing.value = joined.toString();

                                } else {
                                    runParts.addElement(m.parts.elementAt(ii));
                                }
                            } else {
                                runParts.addElement(m.parts.elementAt(ii));
                            }
                        }

                    } else {
                        if (text == null) {
                            text = new StringBuffer().toString();
                        }
                        if (text.length() > 0) {
                            StringBuffer joined = new StringBuffer(text);
                            joined.append(" ");
                            text = joined.toString();
                        }
                        text += m.text;
                    }
                } else {
                    if (text != null && text.length() > 0 || (runParts != null && runParts.size() > 0)) {

                        ChatLine[] rewrapped;
                        if (runParts != null && runParts.size() > 0) {
                            rewrapped = (new ChatLine(runParts)).wrap(font, wrapWidth);

                        } else {
                            String lines[] = ContactListPanel.wrapText(text, font, wrapWidth, wrapWidth, true);

                            rewrapped = new ChatLine[lines.length];

                            for (int ii = 0; ii < lines.length; ++ii) {
                                rewrapped[ii] = new ChatLine(lines[ii]);
                            }
                        }

                        if (rewrapped.length > 0) {
                            for (int ii = runStart; ii < messageIndex; ++ii) {
                                chatLines.removeElementAt(runStart);
                            }

                            for (int ii = rewrapped.length - 1; ii >= 0; --ii) {
                                chatLines.insertElementAt(rewrapped[ii], runStart);
                            }
                        }
                        messageIndex = runStart + (rewrapped.length - 1);

                        text = null;
                        runParts = null;
                        runStart = -1;
                    }
                    System.gc();
                }
            }
            groupIndex++;
        }
    }

    static {
        pendingContacts = new Vector();
    }

}
