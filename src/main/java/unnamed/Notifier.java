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
    private String uploadId;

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

    /**
     * Sends the data this screen holds (a recording or a file) to its recipients through the file
     * store: the offer (a voice message when the media type is "voicemessage", its duration the
     * surrogate id in ms), then, as the store answers (onStanza), the in-band stream with the data.
     */
    public void startUpload(String mediaType) {
        boolean voice = "voicemessage".equals(mediaType);
        uploadId = "saf" + System.currentTimeMillis();
        running = true;
        App.getConnectionManager().sendSafRequest(roster, voice ? "voicemessage.amr" : "file." + mediaType, null,
                String.valueOf(suspendedChatData.length), uploadId, voice, surrogateId);
    }

    /**
     * An IQ for this session. For a running upload a result moves it on (offer accepted: open the
     * stream; stream open: the data in 4096-byte blocks and the close; closed: done); an error or
     * any other answer ends the wait, so the screen stops running.
     */
    public void onStanza(Packet packet, int type) {
        String id = packet.getId();
        ChatConnectionManager manager = App.getConnectionManager();
        if (running && type == 3 && uploadId != null && ("NFTStrmInit_" + uploadId).equals(id)) {
            manager.sendRosterSetNew(MainController.openIbbStream("saf", App.getOwnJid(), uploadId));
        } else if (running && type == 3 && uploadId != null && ("NFTInitIBB_" + uploadId).equals(id)) {
            for (int i = 0; i * 4096 < suspendedChatData.length; i++) {
                byte[] block = new byte[Math.min(4096, suspendedChatData.length - i * 4096)];
                System.arraycopy(suspendedChatData, i * 4096, block, 0, block.length);
                manager.sendRosterSetNew(MainController.fileChunkData("saf", App.getOwnJid(), Base64.encode(block), i, uploadId));
            }
            manager.sendRosterSetNew(MainController.closeIbbStream("saf", App.getOwnJid(), uploadId));
        } else if (type == 4 || (type == 3 && (id == null || !id.startsWith("NFTPcktDat_")))) {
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

    /** Opened for an inbox entry (the renderer), Back returns to the inbox with it selected. */
    protected void onBack() {
        if (renderer != null) {
            InboxScreen.show(renderer);
        } else {
            super.onBack();
        }
    }

    public void close() {
        running = false;
        enabled = false;
        super.close();
    }
}
