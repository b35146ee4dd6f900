package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-row header showing the selected entry of items. Neighbouring names and orange markers are
 * drawn on each side. Not focusable; ignores pointer events.
 */
public class ContactListItem extends ListItem {
    private Font font;
    private Object selected;
    private Vector items = null;
    private int color;
    private int textOffset;

    public boolean handlePointer(int x, int y) {
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getHeight() {
        return this.height;
    }

    public void setRowHeight(int height) {
        this.height = height;
    }

    public void paint(Graphics g) {
        ResourceLoader.drawRow(g, this.x, this.y, this.x + this.width, this.height + 1, 0xFFFFFF, 0xCECECE, false);

        g.setColor(0x999999);
        // Separator drawn just under the background, which is height+1 tall.
        g.drawLine(this.x, this.y + this.height + 1, this.x + this.width - 1, this.y + this.height + 1);

        int xOffset = 5;
        // Marker size, e.g. height 20 → 14 px markers.
        int markerSize = this.height - 6;
        String selectedJid = null;
        String selectedName = null;

        // Only these three types give a name. Any other type leaves selectedName and selectedJid
        // null.
        if (this.selected instanceof Contact) {
              Contact c = (Contact)this.selected;
              selectedName = c.getDisplayName();
              selectedJid = c.jid;
        } else if (this.selected instanceof Account) {
              Account c = (Account)this.selected;
              selectedName = c.getDisplayName();
              selectedJid = c.jid;
        } else if (this.selected instanceof ChatRoom) {
              ChatRoom c = (ChatRoom)this.selected;
              selectedName = c.toDisplayString();
              selectedJid = c.jid;
        }

        if (this.items.size() > 1)
              selectedName = ContactListPanel.truncateText(this.font, this.width - 2 * markerSize, selectedName);
        else
            selectedName = ContactListPanel.truncateText(this.font, this.width, selectedName);

        g.setFont(this.font);
        // bind's elementAt already throws for an empty Vector, so this branch sees at least 2
        // items.
        if (this.items.size() != 1) {
              String shownName = "";
              int currentPlace = 0;

              // Finds the selected entry by jid. If none matches, currentPlace stays 0.
              for (int i = 0; i < this.items.size(); i++) {
                    Object current = this.items.elementAt(i);
                    String jid = null;

                    if (current instanceof Contact)
                         jid = ((Contact)current).jid;
                    else if (current instanceof Account)
                         jid = ((Account)current).jid;
                    else if (current instanceof ChatRoom)
                         jid = ((ChatRoom)current).jid;

                    if(jid != null && jid.equals(selectedJid)) {
                         currentPlace = i;
                         break;
                    }
              }

              // 9999 means no neighbour on that side. lastBefore is the last index drawn left of
              // the current entry, firstAfter the first drawn right of it.
              short lastBefore = 9999;
              short firstAfter = 9999;

              /* state one. current place in the middle */
              if (currentPlace < this.items.size() - 1 && currentPlace > 0) {
                    lastBefore = (short) (currentPlace - 1);
                    firstAfter = (short) (currentPlace + 1);
              } else if (currentPlace < this.items.size() - 1 && currentPlace == 0) {
                    /* state two. current place at the first element */
                    firstAfter = (short) (currentPlace + 1);
                }

              if (currentPlace == this.items.size() - 1 && currentPlace > 0) {
                    /* state three. current place at the last element */
                    lastBefore = (short) (currentPlace - 1);
              }

              String after = "";

              // Reserves room for one marker (markerSize+12) or two (2*markerSize+18),
              // e.g. width 176 and marker 14 → 150 or 128 px for the name.
              if (firstAfter == 9999 && lastBefore == 9999) {
                  /* item is alone */
                  shownName = ContactListPanel.truncateText(this.font, this.width, selectedName);
              } else if ((firstAfter == 9999) && (lastBefore != 9999)) {
                    /* current place at the last element */
                    shownName = ContactListPanel.truncateText(this.font, this.width - (markerSize + 12), selectedName);
                } else if ((firstAfter != 9999) && (lastBefore == 9999)) {
                      /* current place at the first element */
                      shownName = ContactListPanel.truncateText(this.font, this.width - (markerSize + 12), selectedName);
                  } else if ((firstAfter != 9999) && (lastBefore != 9999)) {
                        /* current place in the middle */
                        shownName = ContactListPanel.truncateText(this.font, this.width - (markerSize + markerSize + 18), selectedName);
                      }

              StringBuffer textBefore = new StringBuffer();
              StringBuffer textAfter = new StringBuffer();
              for (int i = 0; i < this.items.size(); i++) {
                    String name = null;
                    Object next = this.items.elementAt(i);

                    if (next instanceof Contact)
                         name = ((Contact)next).getDisplayName();
                    else if (next instanceof Account)
                         name = ((Account)next).getDisplayName();
                    else if (next instanceof ChatRoom)
                         name = ((ChatRoom)next).toDisplayString();

                    // Items 0..lastBefore join into the left text, and firstAfter..end into the
                    // right text, separated by single spaces.
                    if (i <= lastBefore) {
                          String part;
                          if (i != 0)
                                part = " " + name;
                          else
                                part = name;

                          textBefore.append(part);
                      }

                    if (i >= firstAfter) {
                          if (i != firstAfter)
                                name = " " + name;

                          textAfter.append(name);
                      }

                    String leftText = textBefore.toString();
                    int neededWidth = this.font.stringWidth(leftText) + this.font.stringWidth(shownName) + markerSize + 20;

                    // When only the left side exists and left text, name and marker are wider than
                    // the row, shift everything left so the name ends inside, e.g. neededWidth 200,
                    // width 176 → xOffset 5-200+176 = -19.
                    if ((i == lastBefore) && (neededWidth > this.width) && (firstAfter == 9999))
                          xOffset = xOffset - neededWidth + this.width;

                    // Same shift for the middle case, which reserves room for two markers.
                    neededWidth = this.font.stringWidth(leftText) + this.font.stringWidth(shownName) + markerSize + markerSize + 25;
                    if ((i == lastBefore) && (neededWidth > this.width) && (firstAfter != 9999))
                         xOffset = xOffset - neededWidth + this.width;

                    // Left text first, then a marker whose point is on the left. xOffset moves
                    // past both so the name follows.
                    if (i == lastBefore) {
                          int buttonTop;
                          int buttonX;

                          g.setColor(0x666666);
                          g.drawString(leftText, xOffset, this.y + this.textOffset + 1, Graphics.BASELINE | Graphics.LEFT);

                          xOffset += this.font.stringWidth(leftText) + 5;

                          buttonX = xOffset;
                          buttonTop = this.y + this.height / 2;

                          xOffset += markerSize + 5;

                          g.setColor(0xFF6600);
                          ContactListPanel.fillTriangle(g, buttonX, buttonTop + 1, buttonX + markerSize, this.y + 4, buttonX + markerSize, this.y + 4 + markerSize);
                      }

                    // Drawn after the left marker, so xOffset already includes the left text and
                    // marker.
                    if (i == currentPlace) {
                          g.setColor(this.color);
                          g.drawString(shownName, xOffset, this.y + this.textOffset + 1, Graphics.BASELINE | Graphics.LEFT);
                      }

                    // Right marker and right text only on the last pass, when textAfter is
                    // complete.
                    if ((i == this.items.size() - 1) && (firstAfter != 9999)) {
                          int buttonX = xOffset + this.font.stringWidth(shownName) + 5;
                          int buttonTop = this.y + this.height / 2;

                          g.setColor(0xFF6600);
                          ContactListPanel.fillTriangle(g, buttonX + markerSize, buttonTop + 1, buttonX, this.y + 4, buttonX, this.y + 4 + markerSize);

                          xOffset = buttonX + markerSize + 5;
                          after = textAfter.toString();

                          g.setColor(0x666666);
                          g.drawString(after, xOffset, this.y + this.textOffset + 1, Graphics.BASELINE | Graphics.LEFT);
                     }
                }
        } else {
              g.setColor(this.color);
              // A single item is centred with no markers.
              g.drawString(selectedName, this.width / 2, this.y + this.textOffset + 1, Graphics.BASELINE | Graphics.HCENTER);
          }
    }

    /**
     * font and items stay null until bind, so paint must not run before bind.
     */
    public ContactListItem(MenuScreen parent, int width, int height) {
        super(0, 20, 0, 0, 0, 0, parent);

        this.font = null;
        this.selected = null;

        this.width = width;
        this.height = height;
    }

    /**
     * Binds state and paints at once. selectedIndex must be a valid index into items. width and
     * height keep their constructor values.
     */
    public void bind(Graphics g, Vector items, int selectedIndex, int x, int y, int color) {
        this.items = items;
        this.font = ResourceLoader.getBoldFont(ResourceLoader.getFontStyle());
        this.x = x;
        this.y = y;
        this.textOffset = ResourceLoader.getFontHeight(this.font);
        this.selected = items.elementAt(selectedIndex);
        this.color = color;
        paint(g);
    }
}
