package com.weltalin.mitr.io;

import java.util.Vector;

/**
 * A thread safe FIFO queue of objects.
 * 
 */
public final class MessageQueue {
	private Vector items = new Vector();

	/**
	 * Enqueue an object
	 * 
	 * @param item
	 *            to add to the end of the queue
	 */
	public final synchronized void enqueue(Object item) {
		items.addElement(item);
		// Wakes one thread waiting on this queue's monitor; dequeue itself never waits and returns
		// null when empty.
		notify();
	}

	/**
	 * Dequeue an object (returns <code>null</code> if the queue is empty)
	 * 
	 * @return an object from the front of the queue
	 */
	public final synchronized Object dequeue() {
		Object o = null;

		if(items.size() > 0) {
			o = items.elementAt(0);
			items.removeElementAt(0);
		}

		return o;
	}

	/**
	 * Get the size of the queue
	 * 
	 * @return number of items in the queue
	 */
	public final int size() {
		// Not synchronized here; the count can be out of date by the time the caller uses it.
		return items.size();
	}
}
