package unnamed;

/**
 * The room-creation screen of one type (startCrTask).
 */
public class RoomScreen extends PlainScreen {
    private MainController controller;
    private boolean flag;

    public RoomScreen(int type, MainController controller, boolean flag) {
        super(type);
        this.controller = controller;
        this.flag = flag;
    }
}
