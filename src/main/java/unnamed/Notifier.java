package unnamed;

import java.util.Vector;

/**
 * The chat-session screen that MainController keeps as avatarCache/notifier: it shows the pending
 * messages it was opened with, runs while its session is live, and receives the IQs MainController
 * passes on (dispatchStanza). Suspending stops it; a suspended chat can be handed in as data with
 * its surrogate id.
 */
public class Notifier extends PlainScreen {
    private Vector pendingMessages;
    private boolean createNew;
    private Contact[] roster;
    private int status;
    private ContactView session;
    private MainController renderer;
    private byte[] suspendedChatData;
    private long surrogateId;
    private boolean painted;
    private boolean running;
    private boolean enabled = true;

    public Notifier(int type, Vector pendingMessages, boolean createNew) {
        super(type);
        this.pendingMessages = pendingMessages;
        this.createNew = createNew;
        this.running = true;
        if (pendingMessages != null) {
            lines = new String[pendingMessages.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = String.valueOf(pendingMessages.elementAt(i));
            }
        }
    }

    public Notifier(int type, Vector pendingMessages, boolean createNew, Contact[] roster) {
        this(type, pendingMessages, createNew);
        this.roster = roster;
    }

    public Notifier(int type, Vector pendingMessages, boolean createNew, Contact[] roster, int status) {
        this(type, pendingMessages, createNew, roster);
        this.status = status;
    }

    public Notifier(int type, ContactView session, MainController renderer, int status) {
        this(type, session);
        this.renderer = renderer;
        this.status = status;
    }

    public Notifier(int type, ContactView session) {
        super(type);
        this.session = session;
        this.running = true;
    }

    public void setSuspendedChatData(byte[] data) {
        suspendedChatData = data;
    }

    public void setSurrogateId(long id) {
        surrogateId = id;
    }

    /** An IQ for this session; a result or error ends the wait, so the screen stops running. */
    public void onStanza(Packet packet, int type) {
        if (type == 3 || type == 4) {
            running = false;
        }
        screenManager.repaintCanvas();
    }

    public void paintContent(Graphics2 g) {
        painted = true;
        super.paintContent(g);
    }

    public boolean isPainted() {
        return painted;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** Shown while enabled and not closed. */
    public boolean isShowing() {
        return enabled && active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void close() {
        running = false;
        enabled = false;
        super.close();
    }
}
