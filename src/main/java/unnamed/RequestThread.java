package unnamed;

import java.util.Vector;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * A generic thread that consumes requests
 */
public class RequestThread extends Thread {

	/** All currently queued requests to be sent */
	private final Vector requests = new Vector();
	
	/** True if this thread is active */
	protected volatile boolean running = true;

	/**
	 * Adds a new object to the end of the queue
	 * @param obj the request to be added
	 */
	public synchronized void enqueue(MitrObject obj) {
		// Once terminated, the queue takes no new requests.
		if(!running) {
			throw(new RuntimeException("This thread has died. You can't add requests here"));
		}
		
		requests.addElement(obj);
		
		// Wakes threads waiting on this queue for new requests.
		notifyAll();
	}
	
	/** Number of pending requests in this queue */
	protected final int pendingCount() {
		// Not synchronized, so the count may already be stale when used.
		return requests.size();
	}

	/**
	 * Gets the first element that matches the criteria and optionally removes it
	 * @param f the criteria to use. If no criteria is desired, specify null
	 * @param remove if true, removes the packet. if false, doesn't
	 * @return returns the packet
	 */
	protected final synchronized MitrObject takeFirst(RecordFilter f, boolean remove) {
		for(int i = 0, len = requests.size(); i < len; i++) {
			MitrObject mo = (MitrObject) requests.elementAt(i);
			if(f == null || f.matches(mo)) {
				// Returning right after the removal means the shifted indices are never used.
				if(remove) requests.removeElementAt(i);
				return mo;
			}
		}
		
		return null;
	}
	
	/**
	 * Finds records that match and removes them
	 * @param f the functor to use. Can be null.
	 * @param remove not used; matching records are always removed
	 * @return all records matching the criteria
	 */
	protected final synchronized MitrVector takeMatching(RecordFilter f, boolean remove) {
		MitrVector results = new MitrVector();
		
		for(int i = 0; i < requests.size(); i++) {
			MitrObject mo = (MitrObject) requests.elementAt(i);
			if(f == null || f.matches(mo)) {
				requests.removeElementAt(i);
				// Steps back so the element that moved into slot i is also checked.
				i--;
				results.add(mo);
			}
		}
		
		return results;
	}
	
	/** Kills this thread */
	public synchronized void terminate() {
		running = false;
		// Wakes waiting threads so they see running is false and can stop.
		notifyAll();
	}
}
