package com.weltalin.mitr.j2me.core;

import java.util.Vector;

/**
  * a synchronized queue for pushing and popping elements in fifo order.
  *
  */
public final class EventQueue {

	 private Vector items;
	 
	 /**
	  * construct an empty event queue.
	  */
	 public EventQueue() { items = new Vector(); }
	
	 /**
	  * append an object to the end of the event queue, and notify() it.
	  *
	  * @param o the object or event
	  */
	 public final synchronized void push(Object o) {
		  items.addElement(o);
		  // Wakes at most one thread waiting on this queue's monitor.
		  notify();
	 }
	
	 /**
	  * remove the oldest object from the event queue.
	  *
	  * @return the oldest element, or null if the queue is empty.
	  */
	 public final synchronized Object pop() {
		  // Returns null when empty, so a pushed null looks the same as an empty queue.
		  if (items.size() > 0) { Object t = items.elementAt(0); items.removeElementAt(0); return t; }
		  else return null;
	 }
}
