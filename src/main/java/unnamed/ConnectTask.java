package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A background job of the controller or of the user-group screen. start() reads the device phone
 * book on its own thread and hands the entries to the listener's onPhoneBookLoaded (errors to
 * handleError); execute() reads it for the owner and answers with code 0 and the entries, through
 * ContactsScreen.onPhoneBookRead(int, Vector) or MainController.sendItems(int, Vector); schedule(ms) runs
 * the controller's pending request once after the delay. The phone book is read through the
 * PIM API (JSR 75): each contact's name and telephone numbers.
 */
public class ConnectTask extends TimerTask implements Runnable
{
    private ActionListener owner;
    private MainController listener;
    private Timer timer;
    private boolean stopped;
    private boolean forOwner;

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
        forOwner = false;
        new Thread(this).start();
    }

    public void execute()
    {
        forOwner = true;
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
            if (!forOwner)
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
                ((ContactsScreen) owner).onPhoneBookRead(0, items);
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
     * The device phone book: the contacts of the PIM contact list, with their numbers.
     */
    private Command[] readPhoneBook() throws javax.microedition.pim.PIMException
    {
        javax.microedition.pim.PIMList list = javax.microedition.pim.PIM.getInstance().openPIMList(
                javax.microedition.pim.PIM.CONTACT_LIST, javax.microedition.pim.PIM.READ_ONLY);
        Vector entries = new Vector();
        for (Enumeration e = list.items(); e.hasMoreElements();)
        {
            javax.microedition.pim.Contact c = (javax.microedition.pim.Contact) e.nextElement();
            String[] numbers = new String[c.countValues(javax.microedition.pim.Contact.TEL)];
            for (int i = 0; i < numbers.length; i++)
            {
                numbers[i] = c.getString(javax.microedition.pim.Contact.TEL, i);
            }
            entries.addElement(new Command(c.getString(javax.microedition.pim.Contact.UID, 0),
                    c.getString(javax.microedition.pim.Contact.FORMATTED_NAME, 0), numbers, 0));
        }
        list.close();
        Command[] phoneBook = new Command[entries.size()];
        entries.copyInto(phoneBook);
        return phoneBook;
    }
}
