/*
 * Timer task that, once getDefaultWidth() milliseconds have passed since the owner's stored
 * timestamp, restarts that timestamp, adds 2 to the panel's scroll position and repaints. Any
 * Throwable is logged.
 */
package unnamed;

import java.util.TimerTask;

class IdleCheckTask extends TimerTask
{
    private final ContactListPanel owner;

    IdleCheckTask(ContactListPanel owner)
    {
        this.owner = owner;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        long currTime = System.currentTimeMillis();
        try {
            if ((currTime - ContactListPanel.getTimestamp(this.owner)) >= ContactListPanel.getDefaultWidth()) {
                ContactListPanel.setTimestamp(this.owner, System.currentTimeMillis());
                ContactListPanel.addScrollX(2);
                ContactListPanel.refreshView(this.owner);
            }
        } catch ( Throwable throwable ) {
            App.logError( throwable );
        }
    }
}
