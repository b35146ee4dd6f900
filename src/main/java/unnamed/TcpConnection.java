package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The socket connection to the server: opens the stream, writes queued stanzas in order on one
 * thread, and reads the server's stream on another, handing each complete stanza to an
 * EventQueueThread for the manager. A failed read or write, or the server closing the stream,
 * is reported once: before the stream features came (the connection was not up) as a failed
 * attempt to the manager's handleException, after them as an error to its handleError.
 */
public class TcpConnection implements Runnable
{
    private ConnectionThread socket;
    private InputStream in;
    private OutputStream out;
    private EventQueueThread events;
    private Vector outgoing = new Vector();
    private boolean closed;

    public TcpConnection(ConnectionThread socket, ChatConnectionManager manager) throws IOException
    {
        this.socket = socket;
        in = socket.openInputStream();
        out = socket.openOutputStream();
        events = new EventQueueThread();
        events.setManager(manager);
    }

    /**
     * Opens the stream and starts the reader and the writer. Called once the manager holds this
     * connection: the server's first answer starts the login, whose stanzas go out through it.
     */
    public void start()
    {
        send(MainController.buildStreamOpen());
        new Thread(this).start();
        new Thread(new Writer()).start();
    }

    public void send(XmlElement stanza)
    {
        synchronized (outgoing)
        {
            outgoing.addElement(stanza);
            outgoing.notify();
        }
    }

    public void setManager(ChatConnectionManager manager)
    {
        events.setManager(manager);
    }

    /**
     * Opens the stream again on this connection.
     */
    public void resume()
    {
        send(MainController.buildStreamOpen());
    }

    /**
     * Closes the stream, then the socket.
     */
    public void disconnect()
    {
        if (!closed)
        {
            try
            {
                synchronized (outgoing)
                {
                    out.write("</stream:stream>".getBytes("UTF-8"));
                    out.flush();
                }
            }
            catch (IOException ignored)
            {
            }
        }
        close();
    }

    public void close()
    {
        closed = true;
        events.shutdown();
        synchronized (outgoing)
        {
            outgoing.notify();
        }
        try
        {
            in.close();
            out.close();
            socket.close();
        }
        catch (IOException ignored)
        {
        }
    }

    private void fail(Throwable t)
    {
        if (!closed)
        {
            closed = true;
            if (ChatConnectionManager.isConnected())
            {
                events.reportError(t);
            }
            else
            {
                events.reportException(new IOException(t.toString()));
            }
            close();
        }
    }

    /**
     * The reader.
     */
    public void run()
    {
        XmlParser parser = new XmlParser();
        byte[] data = new byte[2048];
        try
        {
            while (!closed)
            {
                int count = in.read(data);
                if (count == -1)
                {
                    throw new IOException("connection closed by the server");
                }
                Vector stanzas = parser.feed(data, 0, count);
                for (int i = 0; i < stanzas.size(); i++)
                {
                    events.enqueue((XmlElement) stanzas.elementAt(i));
                }
            }
        }
        catch (Throwable t)
        {
            fail(t);
        }
    }

    private class Writer implements Runnable
    {
        public void run()
        {
            try
            {
                while (!closed)
                {
                    XmlElement stanza = null;
                    synchronized (outgoing)
                    {
                        if (outgoing.size() == 0)
                        {
                            outgoing.wait();
                        }
                        else
                        {
                            stanza = (XmlElement) outgoing.elementAt(0);
                            outgoing.removeElementAt(0);
                            out.write(stanza.toString().getBytes("UTF-8"));
                            out.flush();
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                fail(t);
            }
        }
    }
}
