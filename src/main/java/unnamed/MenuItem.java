package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A menu entry with an icon, an enabled flag and whether it opens a submenu (keepsMenus), or a
 * separator line.
 */
public class MenuItem extends Popup {
    public MenuItem(int id, String label, Image icon, boolean enabled, boolean keepsMenus) {
        super(id, label);
        this.icon = icon;
        this.enabled = enabled;
        this.keepsMenus = keepsMenus;
    }

    /** A separator line; every caller passes false, which is not read. */
    public MenuItem(boolean flag) {
        super(0, null);
        this.separator = true;
        this.enabled = false;
    }

    /** A titled popup of the entries, laid out from the left edge. */
    public static Popup createPopup(MenuItem[] entries, MenuListener listener, MenuScreen owner, String title) {
        return new Popup(entries, listener, owner, 0, owner.getScreenWidth() - 20, title, false, -1, 1);
    }
}
