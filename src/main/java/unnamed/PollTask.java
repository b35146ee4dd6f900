package unnamed;

import java.util.TimerTask;

/**
 * The controller's poll timer (startPollingTimer): each run repaints the canvas, so that unread
 * counts and alerts stay current while the timer runs (stopPollingIfIdle ends it).
 */
public class PollTask extends TimerTask
{
    private MainController controller;

    public PollTask(MainController controller)
    {
        this.controller = controller;
    }

    public void run()
    {
        controller.repaintCanvas();
    }
}
