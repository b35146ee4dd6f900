package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The task dialog: a screen of one type that asks or tells something through its MessageDialog
 * (the heading as its title and the lines as its items; a wait, type 1, shows its text over a
 * progress bar that fills in the request timeout) and reports the answer to its listener. The
 * left soft key (or FIRE) answers yes with onConfirm(type), the right soft key no with
 * onCancel(type). A question (type 7) then also reports its answer as onChoice(1) for yes and
 * onChoice(2) for no: the list screens do their work there and only close in onConfirm/onCancel. Without a
 * listener the right soft key only closes the dialog.
 */
public class Screen extends PlainScreen {
    private ValueListener listener;
    private MessageDialog body;
    private boolean hidden;
    private boolean disposed;

    public Screen(int type, ValueListener listener) {
        this(type, null, (String[]) null, listener);
    }

    /** The contact's name is the heading and the text the body. */
    public Screen(int type, Contact contact, String text, ValueListener listener) {
        this(type, (contact != null) ? contact.getDisplayName() : null, (text != null) ? new String[] {text} : null, listener);
    }

    public Screen(int type, String text, String[] lines, ValueListener listener) {
        super(type);
        this.listener = listener;
        this.lines = lines;
        if (type == 1) {
            SliderField bar = new SliderField(0, 20, 0, 0, 0, 0, this, null, null, labelFont.getHeight());
            body = new MessageDialog(this, screenWidth - 8, contentHeight, null, bar, false, text, (lines != null) ? lines[0] : null);
            body.setDuration(MainController.getRequestTimeout(type));
        } else {
            body = new MessageDialog(true, 0, titleHeight, this, screenWidth - 8, contentHeight, null, lines, null, null, false, text);
        }
    }

    public Screen(int type, Contact contact, String first, String second, ValueListener listener) {
        this(type, (contact != null) ? contact.getDisplayName() : first,
                (contact != null) ? new String[] {first, second} : new String[] {second}, listener);
    }

    public void resetState() {
        super.resetState();
        addItem(body);
        if (listener != null) {
            setLeftLabel(App.getString((short) 42));
        }
    }

    protected void onAccept() {
        ValueListener l = listener;
        if (l == null || hidden) {
            return;
        }
        l.onConfirm(kind);
        if (kind == 7) {
            l.onChoice(1);
        }
    }

    protected void onBack() {
        if (hidden) {
            return;
        }
        ValueListener l = listener;
        if (l != null) {
            l.onCancel(kind);
            if (kind == 7) {
                l.onChoice(2);
            }
        } else {
            super.onBack();
        }
    }

    /** The body is the screen's item: the lines are drawn by it. */
    public void paintContent(Graphics g) {
    }

    public void close() {
        body.dismiss(true);
        super.close();
    }

    /** Drops the listener, so a disposed dialog reports nothing. */
    public void dispose() {
        disposed = true;
        listener = null;
        body.dismiss(true);
    }

    /** True while the dialog can be seen: not hidden and not disposed. */
    public boolean isShowing() {
        return !hidden && !disposed;
    }

    /** Takes a deferred dialog out of hiding, so that it can be shown again. */
    public void detach() {
        hidden = false;
    }

    public void hide() {
        hidden = true;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void refresh() {
        reset();
        screenManager.repaintCanvas();
    }
}
