package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The notification inbox: MessageList (list type 5) over the controller's inbox entries
 * (collectInboxEntries: messages, files, voice messages and authorisation requests, newest
 * first). FIRE acts on the selected entry as MessageList codes for its kind; the right soft key
 * goes back to the home screen.
 */
public class InboxScreen extends MenuScreen
{
    /** The id of the home screen's options menu entry that opens the inbox. */
    public static final int MENU_ID = 14;
    private MessageList list;

    /**
     * Shows the inbox with its entries read anew; the given entry (the one just opened, or null)
     * is selected.
     */
    public static void show(MainController selected)
    {
        InboxScreen inbox = new InboxScreen();
        inbox.start();
        if (selected != null)
        {
            inbox.list.selectMessage(selected);
        }
        inbox.screenManager.startTaskAndNotify(inbox);
        inbox.screenManager.setNextTaskAndNotify(inbox);
    }

    public void resetState()
    {
        setTitle(App.getString((short) 1401));
        Vector entries = screenManager.collectInboxEntries();
        list = new MessageList(getScreenWidth(), contentHeight, this, 5);
        list.setMessages(entries != null ? entries : new Vector());
        addItem(list);
        setRightLabel(App.getString((short) 6));
    }

    /** Home, with the pending counts in step with what was read. */
    public void onRightKey()
    {
        screenManager.updateFlags();
        screenManager.cleanUp(false);
    }

    public void paintContent(Graphics g)
    {
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        return false;
    }

    public void openPopup(Popup popup)
    {
    }

    public void onFireKey()
    {
    }

    public void onLeftKey()
    {
    }
}
