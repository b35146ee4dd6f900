package unnamed;

/**
 * The controller's room task (startRoomTask hands it the room's name and the contacts, through
 * MainController.getRoomName and getRosterItems): once started it invites the contacts to the room,
 * and the room's chat tells whom (1312). It is not shown.
 */
public class EventSink extends PlainScreen {
    private MainController controller;

    public EventSink(MainController controller) {
        super(0);
        this.controller = controller;
    }

    public void start() {
        super.start();
        Contact[] contacts = MainController.getRosterItems(controller);
        String[] jids = new String[contacts.length];
        String names = "";
        for (int i = 0; i < jids.length; i++) {
            jids[i] = contacts[i].jid;
            names += (i > 0 ? ", " : "") + contacts[i].getDisplayName();
        }
        App.getConnectionManager().sendRoomInvite(MainController.getRoomName(controller), jids);
        controller.addRoomInfo(App.getRooms().find(MainController.getRoomName(controller)), App.formatString((short) 1312, names));
    }
}
