package unnamed;

/**
 * The start-up screen that the canvas shows while no menu screen is displayed. Its state is the
 * step of the start-up (MainController.processState reads it to choose the next screen). With
 * the flag set, a key press moves on to that next screen.
 */
public class GameScreen {
    private MainController controller;
    private short state;
    private boolean flag;
    private boolean disposed;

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

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void paint(Graphics2 g) {
        if (disposed) {
            return;
        }
        int width = controller.getListCount();
        int height = controller.getListIndex();
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
    }

    public void keyPressed(int keyCode) {
        if (flag && !disposed) {
            controller.processState();
        }
    }

    public void dispose() {
        disposed = true;
    }
}
