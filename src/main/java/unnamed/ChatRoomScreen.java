package unnamed;

/**
 * A group-chat room screen of one type, opened for the controller with a flag or an index.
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
}
