package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A background job of the controller or of the user-group screen. start() reads the device phone
 * book on its own thread and hands the entries to the listener's onPhoneBookLoaded (errors to
 * handleError); execute() reads it for the owner and answers with code 0 and the entries, through
 * ContactsScreen.onResult(int, Vector) or MainController.sendItems(int, Vector); schedule(ms) runs
 * the controller's pending request once after the delay. The phone book API (PIM) is not in this
 * host, so the reader finds no entries.
 */
public class ConnectTask extends TimerTask implements Runnable
{
    private ActionListener owner;
    private MainController listener;
    private Timer timer;
    private boolean stopped;
    private boolean execute;

    public ConnectTask(ActionListener owner)
    {
        this.owner = owner;
        if (owner instanceof MainController)
        {
            this.listener = (MainController) owner;
        }
    }

    public void setListener(MainController listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        execute = false;
        new Thread(this).start();
    }

    public void execute()
    {
        execute = true;
        new Thread(this).start();
    }

    public void schedule(int ms)
    {
        timer = new Timer();
        timer.schedule(this, ms);
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void stop()
    {
        stopped = true;
        cancel();
    }

    public boolean cancel()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        return super.cancel();
    }

    public void run()
    {
        if (stopped)
        {
            return;
        }
        if (timer != null)
        {
            stopped = true;
            timer = null;
            if (listener != null)
            {
                listener.runPendingRequest();
            }
            return;
        }
        try
        {
            Command[] phoneBook = readPhoneBook();
            if (stopped)
            {
                return;
            }
            if (!execute)
            {
                if (listener != null)
                {
                    listener.onPhoneBookLoaded(phoneBook);
                }
                return;
            }
            Vector items = new Vector();
            for (int i = 0; i < phoneBook.length; i++)
            {
                items.addElement(phoneBook[i]);
            }
            if (owner instanceof ContactsScreen)
            {
                ((ContactsScreen) owner).onResult(0, items);
            }
            else if (listener != null)
            {
                listener.sendItems(0, items);
            }
        }
        catch (Exception e)
        {
            if (listener != null)
            {
                listener.handleError(e);
            }
        }
        finally
        {
            stopped = true;
        }
    }

    /**
     * The device phone book. Without the PIM API there is nothing to read.
     */
    private Command[] readPhoneBook()
    {
        return new Command[0];
    }
}
