package unnamed;

import java.util.Vector;

/**
 * Single consumer thread that starts itself and passes queued stanzas to the listener in arrival
 * order.
 */
public class EventQueueThread extends Thread {
	private ChatConnectionManager manager = null;
	private Vector queue = new Vector();
	boolean running = false;

	public void reportError(Throwable t) {
		if (this.manager != null)
			this.manager.handleError(t);
	}

	public void reportException(Exception e) {
		if (this.manager != null)
			this.manager.handleException(e);
	}

	public void run(){
		try {			
			while (this.running) {
				XmlElement stanza = null;
				synchronized (this.queue) {
					if (this.queue.size() > 0) {
						stanza = (XmlElement)this.queue.elementAt(0);
						this.queue.removeElementAt(0);
					}
					else {
						try {
							if (this.queue.size() == 0)
								this.queue.wait(5000L);
						}
						catch (InterruptedException e) {} 
					}

				}

				// Dispatch runs outside the lock so enqueue never waits on handling. A stanza
				// taken while the listener is null is dropped; one whose handling throws is
				// logged, and the stanzas after it are still dispatched.
				try {
					if ((stanza != null) && (this.manager != null))
						this.manager.handleStanza(stanza);
				} catch (Throwable t) {
					App.handleThrowable(t);
				}
			}
		}	catch (Throwable t)
		{
			App.handleThrowable(t);
		}
	}

	public void enqueue(XmlElement s) {
		synchronized (this.queue) {
			this.queue.addElement(s);
			this.queue.notify();
		}
	}

	public void shutdown() {
		this.running = false;
		synchronized (this.queue) {
			this.queue.notify();
		}
	}

	public EventQueueThread()
	{
		// running must be true before start, or run would return at once.
		this.running = true;

		start();
	}

	public void setManager(ChatConnectionManager manager) {
		this.manager = manager;
	}
}
