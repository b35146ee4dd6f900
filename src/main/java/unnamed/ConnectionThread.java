/*
 * Drives connection attempts for a chat manager and listens for their outcome. start() runs run()
 * on a new thread. run() waits out any delay and returns if ChatConnectionManager already reports
 * connected or connecting. Otherwise it maps the saved setting to a type (1 or 4 give 1, 2 gives
 * 2) and calls tryConnect, which registers this object as the listener and starts the manager.
 * onConnected hands the listener back to the app; on a disconnect or loss, attemptReconnect tries
 * the other type until the static attempt counter reaches 2. The paused flag is checked by each
 * entry point.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;


public class ConnectionThread implements ConnectionListener, Runnable {

	/**
	 * Set only by the package constructor; the other two constructors leave it null, while
	 * tryConnect, attemptReconnect and the callbacks pass it to ChatConnectionManager or call
	 * disconnect() on it.
	 */
	private ChatConnectionManager manager;
    /**
     * Milliseconds run() sleeps before trying. onConnected and a type-2 drop set it to 5000, and
     * resetDelay sets it to 0.
     */
    private int delay;
    private StreamConnection connection;
    /**
     * While true, start, run, tryConnect, attemptReconnect and the three connection callbacks
     * return without acting.
     */
    boolean paused;
    /**
     * Thread made by the latest start(); each start creates a new one and replaces this reference.
     */
    Thread thread;
    
    /**
     * Roster updates and status codes are ignored while this object is the listener.
     */
    public void onRosterUpdate( Contact[] contacts ) {
    }

    public void onStatusCode(int code) {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void resetDelay() {
        delay = 0;
    }

    public ConnectionThread(String address, int port, String ext) throws IOException {
    	MainController.decodeObfuscatedBytes("".getBytes());
        String connectionString = "socket://" + address + ":" + port + ext;
    	connection = (StreamConnection) Connector.open( UrlUtils.prepareConnectionUrl(connectionString) ); 
    	
    }

    /**
     * Leaves connection and manager null, so the stream methods need the socket constructor and
     * close() does nothing.
     */
    public ConnectionThread(String address) {
    }

    ConnectionThread(ChatConnectionManager manager, Object tag) {
        this.manager = manager;
    }
    
    public InputStream openInputStream() throws IOException {
    	return connection.openInputStream();
    }
    
    public OutputStream openOutputStream() throws IOException {
    	return connection.openOutputStream();
    }
    
    /**
     * The null check lets close be called on objects built without a socket.
     */
    public void close() throws IOException {
    	if ( connection != null ) {
    		connection.close();
    	}
    }

    /**
     * While paused no thread is created; run() checks paused again itself.
     */
    public void start() {
    	if ( !paused )  {
	        thread = new Thread( this );
	        thread.start();
	        return;
    	}
    }
    
    /**
     * Records the type (1 or 2, or 0 when run found no settings) for the manager before starting
     * the connection.
     */
    private void tryConnect( int connectionType ) {
    	if ( !paused ) {
	   		// Marked as running before the attempt, so a concurrent run() returns instead of
	   		// starting a second one.
	   		ChatConnectionManager.setConnecting(true);
	        try {
		        ChatConnectionManager.setConnectionTypeOf(this.manager, connectionType);
		        // This object receives onConnected/onDisconnected/onConnectionLost for the attempt.
		        // paused is checked again because pause() may have been called meanwhile.
		        ChatConnectionManager.setListener(this);
		        if ( ! paused ) {
		        	ChatConnectionManager.startConnection(this.manager);
		        }
	        } catch( OutOfMemoryError o ) {
	        	// On OutOfMemoryError the attempt is dropped, and the attempt stays marked as running.
	        	MainController.collectGarbage();
	        }
    	}
    }

    /**
     * Returns true when a retry was started or the state is neither 1 nor 2. Returns false once
     * getAttemptCount() is 2 or more, resetting the counter to 1 for the next round.
     */
    private boolean attemptReconnect( int currentConnectionType ) {
    	// When paused this returns false, the same value as when retries are used up.
    	if ( !paused ) {
	        // The counter is raised by countAttempt before each switch and set back to 1 on
	        // success and when retries run out.
	        if ( ChatConnectionManager.getAttemptCount() < 2 ) {
	            App.prepareRetry();
	            this.manager.disconnect();
	            // retry with the other connection type
	            switch ( currentConnectionType ) {
					// Switching from type 1 to type 2: a saved setting of 1 is rewritten as 4 and
					// saved, and run() maps 4 to type 1.
					case 1:
						if (App.getSettings().connectionType == 1) {
		                    App.getSettings().connectionType  = 4;
		                    App.saveSettings();
		                }
		            	ChatConnectionManager.countAttempt();
		            	this.tryConnect(2);
		                return true;
					// Switching from type 2 to type 1: a saved setting of 2 is likewise saved as
					// 4, so later runs start with type 1.
					case 2:
		                if ( App.getSettings().connectionType == 2 ) {
		                    App.getSettings().connectionType  = 4;
		                    App.saveSettings();
		                }
		            	ChatConnectionManager.countAttempt();
		            	this.tryConnect(1);
		            	return true;
	            }
	            // Any other type disconnects without starting a retry but still reports true.
	            return true;
	        } else {
	            // Retries are used up: the counter goes back to 1 for the next round, and false
	            // makes the caller forward the event to the app.
	            ChatConnectionManager.setAttemptCount( 1 );
	        }
        }
        return false;
    }

    public void run() {
    	if ( !paused ) {
	    	try{
	            // An interrupted sleep is ignored; paused is read again after waking so a pause
	            // during the wait cancels the attempt.
	            if ( delay > 0 ) {
	                try{
	                    Thread.sleep( delay );
	                } catch( InterruptedException e ) {
	                }
	                if ( paused ) {
	                    return;
	                }
	            }
	            // This keeps a second attempt from starting while one is open or under way,
	            // because tryConnect marks connecting before it starts.
	            if ( ChatConnectionManager.isConnected() || ChatConnectionManager.isConnecting() ) {
	                return;
	            }

	            int connectionType = 0;
	            Settings settings = App.getSettings();
	            if ( settings != null ) {
		            // An unknown saved value throws; the outer catch logs it and no attempt is
		            // made.
		            switch ( settings.connectionType ) {
		                case 1:
		                    connectionType = 1;
		                    break;
		                case 2:
		                    connectionType = 2;
		                    break;
		                case 4:
		                    connectionType = 1;
		                    break;
		                default:
		                    throw new RuntimeException( "TestConnectionThread: connection type unknown! " + settings.connectionType );
		            }
	            }
	            // A SecurityException from the attempt is dropped without logging; any other
	            // Throwable reaches the outer handler and is logged.
	            try {
	                this.tryConnect(connectionType);
	            } catch( SecurityException s ) {
	            }
	    	 } catch( Throwable throwable ) {
	             App.logError( throwable );
	         }
    	}
    }      
    

     /**
      * On success the counter, the connecting flag and testingConnection are reset, then the app's
      * listener takes over and receives onConnected.
      */
     public void onConnected() {
    	if ( !paused ) {
	        ChatConnectionManager.setConnected(true);
	        ChatConnectionManager.setAttemptCount( 1 );
	        ChatConnectionManager.setConnecting(false);
	        ChatConnectionManager.testingConnection = false;
	        if ( ChatConnectionManager.getConnectionTypeOf(this.manager)  == 1
                    || ChatConnectionManager.getConnectionTypeOf(this.manager)  == 2 ) {
            }
	        ChatConnectionManager.setListener(App.getConnectionListener());
	        App.getConnectionListener().onConnected();
	        // A later start() will wait 5 seconds in run() before trying.
	        delay = 5 * 1000;
    	}
    }
    
   
    
    public void onDisconnected() {
    	if ( !paused ) {
	        ChatConnectionManager.setConnecting(false);
	        // true means a retry is under way or the state is unknown. Only false (retries used
	        // up) forwards the event to the app.
	        boolean retryHandled = true;
	        // For types other than 1 or 2, retryHandled stays true and the app is not told.
	        switch ( ChatConnectionManager.getConnectionTypeOf(this.manager)) {
	            case 1:
	            	retryHandled = this.attemptReconnect(ChatConnectionManager.getConnectionTypeOf(this.manager));
	                break;
	            case 2:
	                // The delay affects only a later run(); the retry that attemptReconnect starts
	                // goes through tryConnect directly.
	                delay = 5 * 1000;
	            	retryHandled = this.attemptReconnect(ChatConnectionManager.getConnectionTypeOf(this.manager));
	                break;
	        }
	        if ( !retryHandled ) {
		        ChatConnectionManager.setListener(App.getConnectionListener());
		        App.getConnectionListener().onDisconnected();
	        }
    	}
    }
    
   

    public void onConnectionLost(boolean busy) {
    	if ( !paused ) {
	        ChatConnectionManager.setConnecting(false);
	       	boolean retryHandled = true;
	        
	        // When busy, one retry is attempted, then the counter is set back to 1 and the app is
	        // told of the loss whether or not the retry started.
	        if ( busy ) {
	            this.attemptReconnect( ChatConnectionManager.getConnectionTypeOf(this.manager) );
	            ChatConnectionManager.setAttemptCount( 1 );
	            ChatConnectionManager.setListener(App.getConnectionListener());
	            App.getConnectionListener().onConnectionLost( busy );
	            return;
	        }
	        // Same retry handling as onDisconnected; only false forwards the loss to the app.
	        switch ( ChatConnectionManager.getConnectionTypeOf(this.manager)) {
	        case 1:
	        	retryHandled = this.attemptReconnect(ChatConnectionManager.getConnectionTypeOf(this.manager));
	            break;
	        case 2:
	            delay = 5 * 1000;
	        	retryHandled = this.attemptReconnect(ChatConnectionManager.getConnectionTypeOf(this.manager));
	            break;
	        }
	        if ( !retryHandled ) {
	        	ChatConnectionManager.setListener(App.getConnectionListener());
	        	App.getConnectionListener().onConnectionLost( busy );
	        }
    	}
    }
}
