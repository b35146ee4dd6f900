package unnamed;

/**
 * The chat screen of one JID. The shared state is 3 after the JID changed and 0 once the screen
 * was laid out again; MainController.updateLayout lays it out in states 3 and 4.
 */
public class ChatScreen2 extends PlainScreen {
    private static int state;
    private String jid;

    public ChatScreen2(int type) {
        super(type);
    }

    public static int getState() {
        return state;
    }

    public void setJid(String jid) {
        this.jid = jid;
        state = 3;
    }

    public void resetState() {
        super.resetState();
        if (jid != null) {
            setTitle(jid);
        }
        state = 0;
    }
}
