package unnamed;

/**
 * The screen of an inbox entry that MessageList opens by its kind (startPTaskIndexed): the
 * controller is the entry, a message shows its sender as the title, its text and its date and
 * time. The index is the list it was opened from (5, the inbox), which Back returns to.
 */
public class ChatRoomScreen extends PlainScreen {
    private MainController controller;
    private int index = -1;
    private boolean flag;

    public ChatRoomScreen(int type, MainController controller, boolean flag) {
        super(type);
        this.controller = controller;
        this.flag = flag;
    }

    public ChatRoomScreen(int type, MainController controller, int index) {
        super(type);
        this.controller = controller;
        this.index = index;
    }

    public void resetState() {
        super.resetState();
        setTitle(controller.accountName);
        lines = new String[] { controller.messageText, controller.email + " " + controller.statusText };
    }

    protected void onBack() {
        InboxScreen.show(controller);
    }
}
