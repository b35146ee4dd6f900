package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP-binding connection to the server. One thread posts the body requests in turn: the
 * session request first, then the queued stanzas (or an empty request that the server may
 * hold), or a stream restart; each response's stanzas go to an EventQueueThread for the manager.
 * The session's start tells the manager's listener that the connection is up, as the socket's stream
 * features do (on HTTP binding the manager leaves the features to the login). A failed request, or
 * the server ending the session, is reported once: before the connection was up as a failed
 * attempt (handleException), after it as an error (handleError).
 */
public class ContactView implements Runnable
{
    private static final String NAMESPACE = "http://jabber.org/protocol/httpbind";
    private String domain;
    private String url;
    private String sid;
    private long rid;
    private boolean restart;
    private boolean closed;
    private Vector outgoing = new Vector();
    private EventQueueThread events;

    // ---- The same name also stands for a stored file or voice message as the file list
    // (MainController.parseFileList) and the inbox (MessageList) hand it to the file screens. ----
    public String name;
    public boolean flag;
    public String id;
    public String size;
    public String description;
    public int duration;
    public String timestamp;
    public String tags;
    public String sender;

    /**
     * A stored file: its name, a flag (the file list passes false), its id (null in the list),
     * size and description.
     */
    public ContactView(String name, boolean flag, String id, String size, String description)
    {
        this.name = name;
        this.flag = flag;
        this.id = id;
        this.size = size;
        this.description = description;
    }

    /**
     * The controller's connection slot before the manager opens a connection (MainController's
     * constructor, and again at sign-out).
     */
    public ContactView(boolean flag)
    {
        this.flag = flag;
    }

    /**
     * The file or voice message that an inbox entry tells of: the entry's text is the file
     * name, its id the file id, its size the file size, its JID the sender and its date and time
     * the timestamp.
     */
    public static ContactView fromMessage(MainController entry)
    {
        ContactView file = new ContactView(entry.messageText, false, String.valueOf(entry.contactType), entry.fileSize, null);
        file.sender = entry.avatarUrl;
        file.timestamp = entry.email + " " + entry.statusText;
        return file;
    }

    private ContactView(String domain, String url, ChatConnectionManager manager)
    {
        this.domain = domain;
        this.url = url;
        this.rid = 1000 + (System.currentTimeMillis() & 0xFFFFF);
        events = new EventQueueThread();
        events.setManager(manager);
    }

    public static ContactView connect(String domain, String url, ChatConnectionManager manager)
    {
        return new ContactView(domain, UrlUtils.prepareConnectionUrl(url), manager);
    }

    /**
     * Starts the requests. Called once the manager holds this connection: the session's start
     * begins the login, whose stanzas go out through it.
     */
    public void start()
    {
        new Thread(this).start();
    }

    public void send(XmlElement stanza)
    {
        synchronized (outgoing)
        {
            if ("stream:stream".equals(stanza.getName()))
            {
                restart = true;
            }
            else
            {
                outgoing.addElement(stanza);
            }
            outgoing.notify();
        }
    }

    /**
     * Restarts the stream (after authentication).
     */
    public void sendInitialRequest()
    {
        synchronized (outgoing)
        {
            restart = true;
            outgoing.notify();
        }
    }

    public void setManager(ChatConnectionManager manager)
    {
        events.setManager(manager);
    }

    public void close()
    {
        if (!closed)
        {
            closed = true;
            events.shutdown();
            synchronized (outgoing)
            {
                outgoing.notify();
            }
            if (sid != null)
            {
                try
                {
                    post(open().append(" type=\"terminate\"/>").toString());
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    private StringBuffer open()
    {
        return new StringBuffer("<body rid=\"").append(rid++).append("\" sid=\"").append(sid)
                .append("\" xmlns=\"").append(NAMESPACE).append('"');
    }

    private String nextBody() throws InterruptedException
    {
        if (sid == null)
        {
            return new StringBuffer("<body content=\"text/xml; charset=utf-8\" hold=\"1\" rid=\"")
                    .append(rid++).append("\" to=\"").append(domain)
                    .append("\" ver=\"1.6\" wait=\"20\" xml:lang=\"en\" xmlns=\"").append(NAMESPACE)
                    .append("\" xmlns:xmpp=\"urn:xmpp:xbosh\" xmpp:version=\"1.0\"/>").toString();
        }
        synchronized (outgoing)
        {
            if (outgoing.size() == 0 && !restart)
            {
                outgoing.wait(500);
            }
            if (restart)
            {
                restart = false;
                return open().append(" to=\"").append(domain)
                        .append("\" xml:lang=\"en\" xmpp:restart=\"true\" xmlns:xmpp=\"urn:xmpp:xbosh\"/>").toString();
            }
            StringBuffer body = open().append('>');
            while (outgoing.size() > 0)
            {
                body.append(outgoing.elementAt(0).toString());
                outgoing.removeElementAt(0);
            }
            return body.append("</body>").toString();
        }
    }

    private String post(String body) throws IOException
    {
        HttpConnection http = (HttpConnection) Connector.open(url);
        try
        {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            byte[] data = body.getBytes("UTF-8");
            OutputStream out = http.openOutputStream();
            out.write(data);
            out.close();
            if (http.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                reply.write(buffer, 0, count);
            }
            in.close();
            return new String(reply.toByteArray(), "UTF-8");
        }
        finally
        {
            http.close();
        }
    }

    public void run()
    {
        try
        {
            while (!closed)
            {
                String reply = post(nextBody());
                if (closed)
                {
                    return;
                }
                int bodyEnd = reply.indexOf('>', reply.indexOf("<body"));
                String head = bodyEnd == -1 ? reply : reply.substring(0, bodyEnd);
                if (head.indexOf("type=\"terminate\"") != -1 || head.indexOf("type='terminate'") != -1)
                {
                    throw new IOException("session ended by the server");
                }
                if (sid == null)
                {
                    int at = head.indexOf("sid=");
                    if (at == -1)
                    {
                        throw new IOException("no session id");
                    }
                    sid = head.substring(at + 5, head.indexOf(head.charAt(at + 4), at + 5));
                    ChatConnectionManager.setConnecting(false);
                    ChatConnectionManager.setConnected(true);
                    ChatConnectionManager.getListener().onConnected();
                }
                byte[] data = reply.getBytes("UTF-8");
                Vector stanzas = new XmlParser().feed(data, 0, data.length);
                for (int i = 0; i < stanzas.size(); i++)
                {
                    events.enqueue((XmlElement) stanzas.elementAt(i));
                }
            }
        }
        catch (Throwable t)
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
                events.shutdown();
            }
        }
    }
}
