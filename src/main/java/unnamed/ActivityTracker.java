package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the socket connection alive: every stanza sent or received touches it, and after
 * MainController.pingInterval ms without traffic a ping goes to the server.
 */
public class ActivityTracker extends TimerTask
{
    private static Timer timer;
    private static long lastActivity;

    public static synchronized void touch()
    {
        lastActivity = System.currentTimeMillis();
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(new ActivityTracker(), MainController.pingInterval, MainController.pingInterval);
        }
    }

    public static synchronized void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    public static synchronized void reset()
    {
        stop();
        lastActivity = 0;
    }

    public void run()
    {
        if (System.currentTimeMillis() - lastActivity >= MainController.pingInterval)
        {
            ChatConnectionManager manager = App.getConnectionManager();
            if (manager != null && manager.isActive())
            {
                manager.sendPingTo(App.getServerDomain());
            }
        }
    }
}
