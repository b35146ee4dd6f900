package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The text-entry form that showBrowser sets current: a system text box with the given title,
 * text, size and input constraints. OK hands the text to the listener; both OK and Back go back
 * to the canvas. The contact picker fills the text with the picked contact (selectContact).
 */
public class AlertManager extends TextBox implements CommandListener {
    private MainController controller;
    private ListListener listener;
    private Command okCommand;
    private Command backCommand;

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
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        controller.showMainCanvas();
        if (command == okCommand && listener != null) {
            listener.onNameEntered(getString());
        }
    }

    /** The picked contact's id replaces the text; null (nothing picked) keeps it. */
    public void selectContact(String contactId) {
        if (contactId != null) {
            setString(contactId.length() > getMaxSize() ? contactId.substring(0, getMaxSize()) : contactId);
        }
        controller.showBrowserScreen();
    }
}
