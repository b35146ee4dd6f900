package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One of a MessageDialog's items (its text, the text's wrapped lines and an optional image), and
 * also the dialog's worker: mode 1 waits ms, then slides the text up while the dialog is busy
 * (the dialog stops it once the last line shows); mode 2 waits ms and, if the dialog is still
 * pinned, shows its next item from the top.
 */
public class ItemTask implements Runnable {
    public String text;
    public String[] lines;
    public Image image;
    private MessageDialog dialog;
    private int mode;
    private int ms;

    public ItemTask(MessageDialog dialog, String text, String[] lines, Image image) {
        this.dialog = dialog;
        this.text = text;
        this.lines = lines;
        this.image = image;
    }

    public ItemTask(MessageDialog dialog, int mode, int ms) {
        this.dialog = dialog;
        this.mode = mode;
        this.ms = ms;
    }

    public void run() {
        try {
            Thread.sleep(ms);
            if (mode == 1) {
                while (MessageDialog.isBusy(dialog)) {
                    MessageDialog.decreaseSlideOffset(dialog, 1);
                    MessageDialog.repaintDialog(dialog);
                    Thread.sleep(100);
                }
            } else if (mode == 2 && MessageDialog.isPinned(dialog)) {
                MessageDialog.nextItem(dialog);
                MessageDialog.setSlideOffset(dialog, 0);
                MessageDialog.setScrollY(dialog, 0);
                MessageDialog.setInitialY(dialog, -1);
                MessageDialog.applyLayout(dialog, true, MessageDialog.getSelectedIndex(dialog));
                MessageDialog.setScrollStarted(dialog, false);
                MessageDialog.refreshDialog(dialog);
            }
        } catch (InterruptedException e) {
        }
    }
}
