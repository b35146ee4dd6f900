package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The text-entry form that showBrowser sets current: a system text box with the given title,
 * text, size and input constraints. OK hands the text to the listener; both OK and Back go back
 * to the canvas. The chat's text box also offers the template picker, which inserts the picked
 * template (onSelected), and the contact picker, which fills the text with the picked contact
 * (selectContact); either goes back to the chat and the box.
 */
public class AlertManager extends TextBox implements CommandListener, SelectionHandler {
    private MainController controller;
    private ListListener listener;
    private Command okCommand;
    private Command backCommand;
    private Command templateCommand;
    private Command contactCommand;

    public AlertManager(String title, String text, int maxSize, int constraints, MainController controller,
            Browser browser, ListListener listener, boolean titleLabel, String okLabel, String backLabel,
            boolean showBackButton) {
        super(title, (text != null && text.length() > maxSize) ? text.substring(0, maxSize) : text, maxSize,
                constraints);
        this.controller = controller;
        this.listener = listener;
        okCommand = new Command(okLabel != null ? okLabel : App.getString((short) 42), Command.OK, 1);
        backCommand = new Command(backLabel != null ? backLabel : App.getString((short) 8), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        if (listener instanceof ContactIndex) {
            addCommand(templateCommand = new Command(App.getString((short) 583), Command.SCREEN, 3));
            addCommand(contactCommand = new Command(App.getString((short) 516), Command.SCREEN, 4));
        }
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == contactCommand) {
            controller.startAxTask(1);
            return;
        }
        controller.showMainCanvas();
        if (command == templateCommand) {
            controller.startServiceTask(2, this);
            return;
        }
        if (command == okCommand && listener != null) {
            listener.onTextEntered(getString());
        }
    }

    /** The picked contact's id replaces the text; null (nothing picked) keeps it. */
    public void selectContact(String contactId) {
        if (contactId != null) {
            setString(contactId.length() > getMaxSize() ? contactId.substring(0, getMaxSize()) : contactId);
        }
        controller.restoreChat();
        controller.showBrowserScreen();
    }

    /** The picked template goes in at the caret (as much of it as fits); null (nothing picked) adds nothing. */
    public void onSelected(NamedEntry entry) {
        int room = getMaxSize() - size();
        if (entry != null && entry.name != null) {
            insert(entry.name.length() > room ? entry.name.substring(0, room) : entry.name, getCaretPosition());
        }
        controller.restoreChat();
        controller.showBrowserScreen();
    }
}
