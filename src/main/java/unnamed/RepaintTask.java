package unnamed;

import java.util.TimerTask;

/**
 * A MessageDialog's 500 ms tick: a timed dialog adds the time to its elapsed time and moves its
 * progress bar, an animating one blinks its text; then the dialog is repainted. It ends once the
 * dialog is dismissed.
 */
public class RepaintTask extends TimerTask {
    private MessageDialog dialog;

    public RepaintTask(MessageDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        if (MessageDialog.isDismissed(dialog)) {
            cancel();
            return;
        }
        if (MessageDialog.isTimed(dialog)) {
            MessageDialog.addElapsed(dialog, 500L);
            MessageDialog.updateProgress(dialog);
        }
        if (MessageDialog.isAnimating(dialog))
            MessageDialog.setVisible(dialog, !MessageDialog.isVisible(dialog));
        MessageDialog.repaintDialog(dialog);
    }
}
