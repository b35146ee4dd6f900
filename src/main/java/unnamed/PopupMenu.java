package unnamed;

/**
 * A popup menu without a title: the root menu (sub false) or a submenu opened from entry parentId.
 */
public class PopupMenu extends Popup {
    public PopupMenu(Popup[] entries, int x, MenuListener listener, MenuScreen owner, boolean sub, int parentId, int style) {
        super(entries, listener, owner, x, owner.getScreenWidth() - x, null, sub, parentId, style);
    }
}
