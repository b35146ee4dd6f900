/*
 * Timer task that resets the panel scroll position to 0, cancels the owner's tooltip and syncs its
 * view; any Throwable is logged.
 */
package unnamed;

import java.util.TimerTask;

class ScheduledTask extends TimerTask
{
    private final ContactListPanel owner;

    ScheduledTask(ContactListPanel owner)
    {
        this.owner = owner;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        try
        {
            ContactListPanel.setScrollX(0);
            ContactListPanel.cancelTooltip(this.owner);
            ContactListPanel.syncView(this.owner);
        }
        catch ( Throwable throwable )
        {
            App.logError(throwable );
        }
    }
}
