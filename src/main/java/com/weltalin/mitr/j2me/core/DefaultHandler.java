package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.ui.widget.Widget;

/**
 * Default callbacks: each clears the pending update flag and, where a result
 * is expected, returns the default code -23891.
 */
public class DefaultHandler {
	   /**
	    * Each callback here clears Mobilet.pendingUpdate. An override that skips this leaves the
	    * flag set.
	    */
	   public void onFinish() {
		   Mobilet.pendingUpdate = false;
	    }

	   
	   
	    /**
	     * @param code the response code for the request
	     */
	    public int onCode(int code) {
	        Mobilet.pendingUpdate = false;
	    	// Every result-returning callback answers with the same code, -23891, whatever its
	    	// argument.
	    	return -23891;
	    }


	    
	    
	    public int onStatus(int status) {
	        Mobilet.pendingUpdate = false;
	    	return -23891;
	    }
	    /**
	     * @param message the response message for the request
	     */
	    public int onText(String message) {
	        Mobilet.pendingUpdate = false;
	    	return -23891;
	    }
	 
	    /**
	     * @param name the name of the payload
	     */
	    public int onName(String name) {
	        Mobilet.pendingUpdate = false;
	    	return -23891;
	    }
	   
	    public int onReset() {
	        Mobilet.pendingUpdate = false;
	        return -23891;
	    }
	    /**
	     * @param message the response message 
	     */
	    public void onMessage(String message) {
	        Mobilet.pendingUpdate = false;
	        return;
	    }
	   
	    public void onEvent(String event, int reason, Widget source) {
	        Mobilet.pendingUpdate = false;
	        return;
	    }

	    /**
	     * Schedules a timer for this handler on the given Mobilet
	     * @param mobilet the Mobilet that runs the timer
	     * @param name the timer name
	     */
	    public final void dispatch(Mobilet mobilet, String name, int delay, int count, boolean repeat) {
	        // Registers this very instance as the timer target. The method is final, so subclasses
	        // cannot change how timers are scheduled.
	        mobilet.scheduleTimer(this, name, delay, count, repeat);
	    }


}
