/*
 * Runs queued commands one at a time on a background thread, handing each to App.process with its
 * type and code. enqueue and enqueueFirst add entries and start the thread when work arrives. run
 * takes the front entry only while state is 0, then holds state at 1 until clearState or
 * completeIfReady sets it back. acknowledge marks the running code, which codes 3 and 5 need
 * before completeIfReady clears them. All state lives in static fields, so every instance shares
 * one queue.
 */
package unnamed;

import java.util.Vector;

public class CommandQueue extends Thread
{

    private synchronized Object[] dequeue()
    {
        // The caller makes sure the queue is not empty, since Vector.firstElement throws on an
        // empty Vector.
        Object entry[] = (Object[])queue.firstElement();
        queue.removeElement(entry);
        return entry;
    }

    public synchronized void enqueue(Object command, int type, int code)
    {
        // Type and code are stored as strings and parsed back by run, so enqueue(c, 2, 7) stores
        // {c, "2", "7"}.
        Object[] entry = {
            command, Integer.toString(type), Integer.toString(code)
        };
        queue.addElement(entry);
        try
        {
            // Only the entry that makes the queue non-empty starts a thread, and only when no loop
            // is running.
            if(queue.size() == 1 && !running)
            {
                // A Thread can be started only once, so after the first start a fresh instance is
                // made. The constructor leaves the shared static queue and state as they are.
                if(started)
                    instance = new CommandQueue();
                instance.start();
                started = true;
            }
        }
        catch(Exception exception)
        {
            // A failed start is swallowed and the entry stays queued.
            return;
        }
    }

    public synchronized boolean clearState()
    {
        if(state != 0)
        {
            state = 0;
            return true;
        } else
        {
            return false;
        }
    }

    public void run()
    {
        try
        {
            running = true;
            while(hasWork()) 
                if(state == 0 && !queue.isEmpty())
                {
                    MenuScreen screen = MainController.getNextTask();
                    // While the next task is a screen other than a ChatScreen, a front entry whose
                    // code shouldDelay lists waits 5 seconds, and the check repeats on the next
                    // pass.
                    if(screen != null && !(screen instanceof ChatScreen) && shouldDelay())
                    {
                        try
                        {
                            Thread.sleep(5000L);
                        }
                        catch(InterruptedException interruptedException)
                        {
                            interruptedException.printStackTrace();
                        }
                    } else
                    {
                        Object entry[] = dequeue();
                        Object command = entry[0];
                        int type = Integer.parseInt((String)entry[1]);
                        int code = Integer.parseInt((String)entry[2]);
                        // state and currentCode are set before process, so an acknowledge made
                        // during process matches this code.
                        state = 1;
                        currentCode = code;
                        acknowledged = false;
                        // When process returns false, nothing else clears state, so it is reset
                        // here to let the next entry run.
                        if(!App.getInstance().process(command, type, code))
                            state = 0;
                    }
                } else
                {
                    try
                    {
                        // Polls every 5 seconds while a command is in progress; hasWork keeps the
                        // loop alive while state is 1.
                        Thread.sleep(5000L);
                    }
                    catch(InterruptedException interruptedException)
                    {
                        interruptedException.printStackTrace();
                    }
                }
        }
        catch(Throwable throwable)
        {
            // running is cleared so a later enqueue can start a new thread.
            running = false;
            App.handleError(throwable);
            return;
        }
    }

    /**
     * running is cleared under the lock that enqueue holds, so an entry added as the loop ends
     * finds it cleared and starts a new thread.
     */
    private synchronized boolean hasWork()
    {
        running = !queue.isEmpty() || state == 1;
        return running;
    }

    public static synchronized CommandQueue getInstance()
    {
        if(instance == null)
            instance = new CommandQueue();
        return instance;
    }

    /**
     * Only the first instance creates the queue; later instances made by enqueue reuse it.
     */
    private CommandQueue()
    {
        if(!initialized)
        {
            queue = new Vector();
            state = 0;
            currentCode = -1;
        }
        initialized = true;
        started = false;
    }

    /**
     * Puts the entry ahead of the others. With an empty queue it goes through enqueue, which also
     * starts the thread.
     */
    public synchronized void enqueueFirst(Object command, int type, int code)
    {
        if(!queue.isEmpty())
        {
            Object[] entry = {
                command, Integer.toString(type), Integer.toString(code)
            };
            queue.insertElementAt(entry, 0);
        } else
        {
            enqueue(command, type, code);
        }
    }

    public synchronized boolean acknowledge(int code)
    {
        if(currentCode == code && state == 1)
        {
            acknowledged = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reached only with state 0 and a non-empty queue, as the loop's branch checks both.
     */
    private synchronized boolean shouldDelay()
    {
        Object entry[] = (Object[])queue.firstElement();
        int code = -1;
        if(entry != null && entry.length > 2)
            code = Integer.parseInt((String)entry[2]);
        switch(code)
        {
        case 0:
        case 2:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
        case 12:
            return true;

        default:
            return false;
        }
    }

    /**
     * Codes 3 and 5 clear only once acknowledge has been called with them; other codes clear at once.
     */
    public synchronized boolean completeIfReady()
    {
        switch(currentCode)
        {
        case 3:
        case 5:
            if(!acknowledged)
                return false;
            break;
        }
        return clearState();
    }

    public synchronized boolean isBusy()
    {
        if(state != 1)
            return false;
        else
            return true;
    }

    public boolean isPendingFor(int code)
    {
        if(state != 0 && currentCode == code)
            return true;
        return false;
    }

    /**
     * 0 when idle, 1 while a command is in progress.
     */
    private static int state;
    private static boolean running;
    private static CommandQueue instance;
    private static Vector queue;
    private static int currentCode = -1;
    private static boolean started;
    private static boolean initialized;
    private static boolean acknowledged;

}
