package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The chat-session screen that MainController keeps as avatarCache/notifier: it shows the pending
 * messages it was opened with, runs while its session is live, and receives the IQs MainController
 * passes on (dispatchStanza). Suspending stops it; a recording can be handed in as data with its
 * duration. Kind 30 lists the files of the phone's memory (JSR 75 file connection) and
 * sends the chosen one to its roster (an .amr recording as a voice message); kind 0 with a roster asks
 * for a text and sends it to each of the roster (a user group's Send message); a stored file or voice
 * message (kinds 11 and 14, storedFile) is fetched in band or forwarded from its menu.
 */
public class Notifier extends PlainScreen implements ValueListener, ListListener {
    private Vector pendingMessages;
    private boolean createNew;
    private Contact[] roster;
    private int status;
    private ContactView storedFile;
    private MainController entry;
    private byte[] uploadData;
    private long duration;
    private boolean painted;
    private boolean running;
    private boolean enabled = true;
    private String uploadId;
    private String fileName;
    private Vector files;
    private int selected;
    private ByteArrayOutputStream fetched = new ByteArrayOutputStream();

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
        if (type == 0) {
            // a message to the roster (a user group's Send message): its members listed, its text asked for
            lines = new String[roster.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = roster[i].getDisplayName();
            }
            screenManager.showBrowser(null, this, App.getString((short) 532), "", 500, 0, false, null, null, true);
        }
    }

    /** Kind 0: the text typed goes to each of the roster. */
    public void onTextEntered(String text) {
        if (text != null && text.length() > 0) {
            String[] jids = new String[roster.length];
            for (int i = 0; i < jids.length; i++) {
                jids[i] = roster[i].jid;
            }
            App.getConnectionManager().sendChatToAll(jids, text);
            tell(App.getString((short) 1611));
            screenManager.repaintCanvas();
        }
    }

    public Notifier(int type, ContactView storedFile, MainController entry, int status) {
        this(type, storedFile);
        this.entry = entry;
        this.status = status;
    }

    public Notifier(int type, ContactView storedFile) {
        super(type);
        this.storedFile = storedFile;
        this.running = true;
    }

    public void setUploadData(byte[] data) {
        uploadData = data;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Sends the data this screen holds (a recording or a file) to its recipients through the file
     * store: the offer under the chosen file's own name (data of no file: "voicemessage.amr" or
     * "file." and the type; a voice message when the media type is "voicemessage", its duration
     * in ms), then, as the store answers (onStanza), the in-band stream with the data.
     */
    public void startUpload(String mediaType) {
        boolean voice = "voicemessage".equals(mediaType);
        uploadId = "saf" + System.currentTimeMillis();
        running = true;
        App.getConnectionManager().sendSafRequest(roster, fileName != null ? fileName
                : voice ? "voicemessage.amr" : "file." + mediaType, null,
                String.valueOf(uploadData.length), uploadId, voice, duration);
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
            manager.sendPacket(MainController.openIbbStream("saf", App.getOwnJid(), uploadId));
        } else if (running && type == 3 && uploadId != null && ("NFTInitIBB_" + uploadId).equals(id)) {
            for (int i = 0; i * 4096 < uploadData.length; i++) {
                byte[] block = new byte[Math.min(4096, uploadData.length - i * 4096)];
                System.arraycopy(uploadData, i * 4096, block, 0, block.length);
                manager.sendPacket(MainController.fileChunkData("saf", App.getOwnJid(), Base64.encode(block), i, uploadId));
            }
            manager.sendPacket(MainController.closeIbbStream("saf", App.getOwnJid(), uploadId));
        } else if (type == 2) {
            // a fetched file: its offer, open, data blocks and close, each answered
            if (packet.getChild("si") != null) {
                manager.sendSiAccept(id, packet.getFrom());
            } else {
                manager.sendResult(id, packet.getFrom());
            }
            if (packet.getChild("data") != null) {
                byte[] block = Base64.decode(packet.getChild("data").getText());
                fetched.write(block, 0, block.length);
            } else if (packet.getChild("close") != null) {
                tell(App.formatString((short) 1612, String.valueOf(fetched.size())));
            }
        } else if (type == 4 || (type == 3 && (id == null || !id.startsWith("NFTPcktDat_")))) {
            if (id != null && (id.startsWith("NFTCloseIBB_") || id.startsWith("NFTFwd") || (type == 4 && uploadId != null))) {
                // the upload or the forward answered: the progress dialog closes, the outcome shows
                screenManager.closeActiveScreen();
                tell(App.getString(type == 4 ? (short) 249 : id.startsWith("NFTFwd") ? (short) 1613 : (short) 1611));
            }
            running = false;
        }
        screenManager.repaintCanvas();
    }

    public void resetState() {
        super.resetState();
        if (kind == 30) {
            files = new Vector();
            try {
                for (Enumeration r = FileSystemRegistry.listRoots(); r.hasMoreElements();) {
                    String root = "file:///" + r.nextElement();
                    FileConnection dir = (FileConnection) Connector.open(root, Connector.READ);
                    for (Enumeration e = dir.list(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        if (!name.endsWith("/")) {
                            files.addElement(root + name);
                        }
                    }
                    dir.close();
                }
            } catch (Exception e) {
                App.logError(e);
            }
            lines = new String[files.isEmpty() ? 1 : files.size()];
            lines[0] = App.getString((short) 1614);
            for (int i = 0; i < files.size(); i++) {
                lines[i] = ((String) files.elementAt(i)).substring(8);
            }
            setLeftLabel(App.getString((short) 359));
        } else if (storedFile != null && storedFile.name != null) {
            lines = new String[] {storedFile.name, storedFile.sender, storedFile.timestamp, storedFile.size, storedFile.description};
            setMenu(new Popup[] {new MenuItem(1, App.getString((short) 1609), null, true, false),
                new MenuItem(2, App.getString((short) 1610), null, true, false)});
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (files == null || (gameAction != Canvas.UP && gameAction != Canvas.DOWN)) {
            return false;
        }
        selected = Math.max(0, Math.min(files.size() - 1, selected + (gameAction == Canvas.UP ? -1 : 1)));
        screenManager.repaintCanvas();
        return true;
    }

    /** Kind 30: the chosen file is read and sent to the roster through the file store. */
    protected void onAccept() {
        if (files == null || files.isEmpty() || (uploadId != null && running)) {
            return;
        }
        String url = (String) files.elementAt(selected);
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            InputStream in = file.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                data.write(b);
            }
            in.close();
            file.close();
            uploadData = data.toByteArray();
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception e) {
            screenManager.showStatus(App.getString((short) 249), false, false);
            return;
        }
        screenManager.mediaType = url.endsWith(".amr") ? "voicemessage" : url.substring(url.lastIndexOf('.') + 1);
        screenManager.onContactAdded(screenManager);
    }

    /** The stored file's menu: fetch it (in band), or choose a contact to forward it to. */
    public void openPopup(Popup popup) {
        if (popup.id == 1) {
            fetched.reset();
            App.getConnectionManager().sendPacket(MainController.fileRetrieve(storedFile.name));
        } else {
            Contact[] contacts = App.getContacts();
            String[] names = new String[contacts.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = contacts[i].getDisplayName();
            }
            ChatHistory.choose(16, App.getString((short) 516), names, this);
        }
    }

    public void onChoice(int choice) {
        screenManager.closeActiveScreen();
        App.getConnectionManager().sendFileForward(new Contact[] {App.getContacts()[choice - 1]}, storedFile.name);
    }

    public void onConfirm(int event) {
    }

    public void onCancel(int action) {
        screenManager.closeActiveScreen();
    }

    private void tell(String text) {
        String[] more = new String[lines == null ? 1 : lines.length + 1];
        for (int i = 0; i < more.length - 1; i++) {
            more[i] = lines[i];
        }
        more[more.length - 1] = text;
        lines = more;
    }

    public void paintContent(Graphics g) {
        painted = true;
        super.paintContent(g);
        if (files != null && !files.isEmpty()) {
            int h = ((font != null) ? font : javax.microedition.lcdui.Font.getDefaultFont()).getHeight();
            g.drawRect(2, titleHeight + 2 + selected * h, screenWidth - 5, h);
        }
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

    /** Opened for an inbox entry, Back returns to the inbox with it selected. */
    protected void onBack() {
        if (entry != null) {
            InboxScreen.show(entry);
        } else {
            screenManager.cleanUp(false);
        }
    }

    public void close() {
        running = false;
        enabled = false;
        super.close();
    }
}
