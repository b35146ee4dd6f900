/*
 * Calls handleCommand(10) on the given MainController once, on its own thread.
 */
package unnamed;

class KeepAliveThread extends Thread {
    private final MainController controller;

    KeepAliveThread(MainController controller) {
        this.controller = controller;
    }

    public void run() {
        this.controller.handleCommand(10);
    }
}
