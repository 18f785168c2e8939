/*
 * Keeps one long-lived socket open for a session. connect opens a read-write socket to the
 * session's TCP address and turns on keep-alive. It then sends the session's jadId, userId and
 * sessionId as a handshake, starts a WriterThread that writes through the same output stream, and
 * sets the session mode to 4. readResponse reads messages on the calling thread until running
 * clears or readMessages returns false. disconnect closes both streams and the socket, ignoring
 * errors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

public final class NetworkConnection extends TransferTask {
	
	private DataInputStream istream;
	private DataOutputStream ostream;
	private SocketConnection sc;

	public NetworkConnection(ConnectionManager parent, String url) {
		super(parent, url, false);
	}
	
	public final boolean isPersistent() {
		return true;
	}
	
	/**
	 * Restarts the activity clock when the queue goes from empty to non-empty, so time spent idle
	 * is not counted against the first new request.
	 */
	public final synchronized void enqueue(MitrObject obj) {
		if(getPendingCount() == 0) {
			lastActiveTime = System.currentTimeMillis();
		}
		super.enqueue(obj);
	}

	/**
	 * With nothing queued the current time is returned, so an idle link always looks freshly
	 * active and only pending work ages.
	 */
	public final long getLastActiveTime() {
		if(getPendingCount() > 0) {
			return super.getLastActiveTime();
		}
		return System.currentTimeMillis();
	}
	
	protected final boolean connect() {
		try {
			session.sink.schedule(ConnectionManager.bearer, "gprsData" + getTaskId(), ConnectionManager.timeout, Integer.MAX_VALUE, true, this);
			
			sc = (SocketConnection) Connector.open("socket://" + session.tcpAddress, Connector.READ_WRITE, true);
			
			sc.setSocketOption(SocketConnection.KEEPALIVE, 1);
			
			istream = sc.openDataInputStream();
			ostream = sc.openDataOutputStream();
			lastActiveTime = System.currentTimeMillis();
			ostream.writeInt(session.jadId);
			ostream.writeInt(session.userId);
			ostream.writeLong(session.sessionId);
			// The handshake is flushed before the writer thread starts, so its bytes come before
			// anything the writer thread writes.
			ostream.flush();
			lastActiveTime = System.currentTimeMillis();
			
			WriterThread wt = new WriterThread(this);
			wt.start();
			
			session.setModeFromEvent(4);
			return true;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	protected final void disconnect() {
		try { ostream.close(); } catch(Exception e) {}
		try { istream.close(); } catch(Exception e) {}
		try { sc.close(); } catch(Exception e) {}
		
	}
	
	protected final void readResponse() {
		while(running && readMessages(istream)) {
			
		}
		
		try { istream.close(); } catch(Exception e) {}
	}
	
	public final synchronized boolean isAvailable() {
		if(running) return true;
		return false;
	}

	protected final int getTransportMode() {
		return 4;
	}

	public final TransferTask reopen() {
		return new NetworkConnection(session, url);
	}
	
	/** Gives the writer thread access to the output stream */
	static DataOutputStream getOutputStream(NetworkConnection connection) {
		return connection.ostream;
	}
	
	/** Rethrows any throwable, checked or not, unchanged */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable leave connect without being declared; the
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
