package unnamed;

/**
 * The main menu screen of the controller (startRoomTask builds and starts it).
 */
public class EventSink extends PlainScreen {
    private MainController controller;

    public EventSink(MainController controller) {
        super(0);
        this.controller = controller;
    }
}
