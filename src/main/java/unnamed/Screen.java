package unnamed;

/**
 * The task dialog: a screen of one type that asks or tells something and reports the answer to
 * its listener. The left soft key (or FIRE) answers yes with onEvent(type); for a dialog with
 * choices it reports the chosen line with onResult(index + 1). The right soft key answers no with
 * onAction(type). A question (type 7) then also reports its answer as a choice of two lines,
 * onResult(1) for yes and onResult(2) for no: the list screens act there and only close in
 * onEvent/onAction. Without a listener the right soft key only closes the dialog.
 */
public class Screen extends PlainScreen {
    private ValueListener listener;
    private String heading;
    private boolean choices;
    private int choice;
    private boolean hidden;
    private boolean disposed;

    public Screen(int type, ValueListener listener) {
        super(type);
        this.listener = listener;
    }

    /** The contact's name is the heading and the text the body. */
    public Screen(int type, Contact contact, String text, ValueListener listener) {
        this(type, listener);
        this.heading = (contact != null) ? contact.getDisplayName() : null;
        this.lines = (text != null) ? new String[] {text} : null;
    }

    /** text is the heading and lines are the choices, one of which is picked with up and down. */
    public Screen(int type, String text, String[] lines, ValueListener listener) {
        this(type, listener);
        this.heading = text;
        this.lines = lines;
        this.choices = lines != null && lines.length > 0;
    }

    public Screen(int type, Contact contact, String first, String second, ValueListener listener) {
        this(type, listener);
        this.heading = (contact != null) ? contact.getDisplayName() : first;
        this.lines = (contact != null) ? new String[] {first, second} : new String[] {second};
    }

    public void resetState() {
        super.resetState();
        if (heading != null) {
            setTitle(heading);
        }
        if (listener != null) {
            setLeftLabel(App.getString((short) 42));
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (!choices) {
            return false;
        }
        if (gameAction == 1 && choice > 0) {
            choice--;
        } else if (gameAction == 6 && choice < lines.length - 1) {
            choice++;
        } else {
            return false;
        }
        screenManager.repaintCanvas();
        return true;
    }

    protected void onAccept() {
        ValueListener l = listener;
        if (l == null || hidden) {
            return;
        }
        if (choices) {
            l.onResult(choice + 1);
        } else {
            l.onEvent(kind);
            if (kind == 7) {
                l.onResult(1);
            }
        }
    }

    protected void onBack() {
        if (hidden) {
            return;
        }
        ValueListener l = listener;
        if (l != null) {
            l.onAction(kind);
            if (kind == 7) {
                l.onResult(2);
            }
        } else {
            super.onBack();
        }
    }

    public void paintContent(Graphics2 g) {
        super.paintContent(g);
        if (choices) {
            int h = ((font != null) ? font : javax.microedition.lcdui.Font.getDefaultFont()).getHeight();
            g.drawRect(2, titleHeight + 2 + choice * h, screenWidth - 5, h);
        }
    }

    /** Drops the listener, so a disposed dialog reports nothing. */
    public void dispose() {
        disposed = true;
        listener = null;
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
