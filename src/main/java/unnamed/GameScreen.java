package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The start-up screen that the canvas shows while no menu screen is displayed. Its state is the
 * step of the start-up (MainController.processState reads it to choose the next screen). With
 * advanceOnKey set, a key press moves on to that next screen. The login steps (17 and 7 the name and
 * the password, 21 the password for the name kept from another device) ask for them through the
 * client's text entry on a key press, store the login and start the session with it.
 */
public class GameScreen implements ListListener, ValueListener {
    private MainController controller;
    private short state;
    private boolean advanceOnKey;
    private boolean disposed;
    /** The name typed at this login step, while its password is asked for. */
    private String name;
    /** Shown under the step's text: why the last entry was refused. */
    private String message;

    private GameScreen(MainController controller) {
        this.controller = controller;
    }

    public static GameScreen create(MainController controller) {
        return new GameScreen(controller);
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public void setAdvanceOnKey(boolean advanceOnKey) {
        this.advanceOnKey = advanceOnKey;
    }

    /** The step's text (sign in, welcome back, the account details, or please wait) and the message. */
    public void paint(Graphics g) {
        if (disposed) {
            return;
        }
        int width = controller.getListCount();
        int height = controller.getListIndex();
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        String text;
        if (state == 16 || state == 3) {
            text = App.getString((short) 552);
        } else if (state == 19) {
            text = App.getString((short) 570) + " " + MainController.userName;
        } else if (state == 17 || state == 7 || state == 21) {
            text = App.getString((short) 729);
        } else {
            text = App.getString((short) 369);
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0);
        String[] lines = ContactListPanel.wrapText(message == null ? text : text + "\n" + message, font, width - 8,
                width - 8, true);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 4, height / 3 + i * font.getHeight(), 20);
        }
    }

    public void keyPressed(int keyCode) {
        if (disposed) {
            return;
        }
        if (advanceOnKey) {
            controller.processState();
        } else if (state == 17 || state == 7) {
            name = null;
            ask(900, TextField.ANY);
        } else if (state == 21) {
            name = MainController.userName;
            ask(901, TextField.PASSWORD);
        }
    }

    private void ask(int title, int constraints) {
        controller.showBrowser(null, this, App.getString((short) title), null, 64, constraints, false, null, null,
                false);
    }

    /**
     * The name, then its password: an empty name is refused; with both, the login is stored and
     * the session starts as a start with a stored login starts it.
     */
    public void onTextEntered(String text) {
        if (name == null) {
            if (text.trim().length() == 0) {
                message = App.getString((short) 610);
                controller.repaintCanvas();
                return;
            }
            name = text.trim();
            ask(901, TextField.PASSWORD);
            return;
        }
        App.setPassword(text.getBytes());
        ResourceLoader.save(name, "LTR");
        name = null;
        message = null;
        // signed out before: the typed login signs in again (startSession reads the stored presence)
        if (App.loadPresence() != null) {
            Presence online = new Presence();
            online.online = true;
            App.savePresence(online);
        }
        controller.handleLoginResponse();
    }

    /** The answer to the dialog of a refused login: the login step again. */
    public void onConfirm(int type) {
        controller.startAuthTask();
    }

    public void onCancel(int type) {
        controller.startAuthTask();
    }

    public void onChoice(int result) {
    }

    public void dispose() {
        disposed = true;
    }
}
