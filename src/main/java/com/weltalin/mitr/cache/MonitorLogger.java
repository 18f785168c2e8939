package com.weltalin.mitr.cache;

import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;

import unnamed.ProgressListener;

/**
 * stats starts as null, so every method that uses it needs it assigned first. history is also
 * assigned from outside before logging.
 */
public final class MonitorLogger {

		// .......................................  Instance Variables .........................................
		
		public MitrVector history;

    public int monitorId = -1;
		private int sentCount = 0;
		public static boolean showErrors = false;
		public static boolean monitorActive = false;
		public static boolean logEnabled = true;
		public static boolean dumpOnRollover = false;
		public ProgressListener stats = null;
    private AppEngine app = null;
		private int logserviceId = -1;

    public MonitorLogger(AppEngine a) {
			app = a;
    }
    
    //........................................... Log Creator Methods ...........................................
    public static MitrVector createHistory() {
			MitrVector history = new MitrVector();
			return history;
		}

    public static MitrVector createHistoryBuffer() {
			MitrVector buffer = new MitrVector();
			return buffer;
    }
    
    //................................................ CONTROL METHODS .....................................................
    
    public final void resetLog() {
	    stats.onFinish();
	    logserviceId=-1;
    }
    
    public final void swapLog() {
	    app.storage.deleteGroup("SWAP");
    }
    
    public final void flushLog() {
			stats.onFinish();
		}
    
    public final void setMonitorActive(boolean active) {
    	monitorActive = active;
    	stats.recording = active;
    }
    
    public final void registerMonitor() {
			
			// Only one monitor record stays queued: the previous one is cancelled by its id.
			if( monitorId != -1) {
				// cancel the previously sent monitor record
				app.runtime.sender.cancelQueued("monitor", monitorId);
			}
			
			// Create a new monitor record and send it to the data-router.
			Packet pkt = new Packet(10, "monitor");
			monitorId = pkt.id;
			pkt.text = "monitor";
			MitrVector history = this.history;
			// record how many history entries have been sent.
			this.sentCount = history.size();
			// Set the history as a child node.
			pkt.child = history;
			pkt.count = 0;
			
			// send a new data message to the data-router.
			app.runtime.sender.enqueue(pkt);			

		}

    
    //.............................................. Logging Methods ..............................................

		/**
		 * Appends a timestamped entry to the history, saves the history
		 * every 100 entries and re-registers the monitor.
		 * 
		 * @param text
		 * 				Text of the entry
		 * @param force
		 * 				Not used
		 */
    public final void logEvent(String text, boolean force) {
    	if(!logEnabled) return;
    	// An entry has the form millis:text, for example "12345:start".
    	history.add(new MitrString(System.currentTimeMillis()+":"+text));
    	
    	try {
    		// The history is saved on every 100th entry. Storage errors are swallowed so that
    		// logging never throws.
    		if(history.size()%100==0) {
    			app.storage.primaryStore.writeControl("MONITOR", "Data", history.encode((SerialContext) null));
    		}
    	} catch(Throwable e) {
    	}
    	// Every entry re-registers, which replaces the record that is queued.
    	this.registerMonitor();
    }
    
    /**
     * Forwards an entry to the statistics; the tag is not passed on.
     * @param entry
     * @param tag
     * @param bytes
     * @param totalSize
     * @param errorCode
     */
    public final void logRaw(String entry, String tag, int bytes, int totalSize, int errorCode) {
		// The tag is dropped and null is passed in its place.
		this.stats.onUpdate(entry, null,  bytes, totalSize, errorCode);
	}

    /**
     * General Log entry method which forwards all logs into specific record
     * types.
     *
     * @param entry
     * @param tag
     * @param bytes
     * @param totalSize
     * @param errorCode 
     */
    public final void logEntry(Object entry, String tag, int bytes, int totalSize, int errorCode) {
    	this.stats.onUpdate(entry, tag, bytes, totalSize, errorCode);
    	this.updateLogCounter();
    }

    /**
     * Quick Description method to provide exception & error info in monitor 
     * @param data
     * 				Exception Object
     * @param code
     * 				Error code
     * @return
     * 				Brief description of the error
     */
    public final String describeError(Throwable data, int code) {
    	String errorDesc = this.stats.describeError(data,code);
			// Alerts are shown only when showErrors is set. The details appear only when the
			// config allows them; otherwise a generic text is shown.
			if(showErrors)
			{
				if(app.config.showErrorDetails)
					app.getCurrentPage().screen.showAlert(errorDesc, true, null, 4, null, null);
				else
					app.getCurrentPage().screen.showAlert("Error Occurred : Application Restarted", true, null, 4, null, null);
			}
			this.updateLogCounter();
        return errorDesc;
    }
    
    
    /**
     * Log Arbitrary messages which usually are descriptive of an action
     */
    public final void logMessage(String message) {
    	stats.onMessage(message);
    	this.updateLogCounter();
    }
    
    public final void logCounts(String parentId,
    												int success,
    												int failed)
   {
    	stats.onUpdate(null, parentId, success, failed, 0);
    	this.updateLogCounter();
    }
    
    private void updateLogCounter() {
	    // Example: total rising from 9 to 10 makes canLog true once. A second call with total
	    // still at 10 sees progress equal to 10 and stays false.
	    boolean canLog = (this.stats.total%10==0 && this.stats.total!=this.stats.progress);
	    this.stats.progress = this.stats.total;
	    if (canLog && MonitorLogger.dumpOnRollover ) {
		    this.dumpLog(true);
	    }
    }
    
    /**
     * Returns full history buffer
     * @return
     */
		public final MitrVector getHistory() {
			return this.history;
		}
		
		/**
		 * Drops the entries already sent and saves the rest of the history.
		 */
		public final void flushToLog() {
			int s = this.history.size();
			// Entries are removed from the front, up to sentCount of them. The count is bounded by
			// the size in case the history shrank.
			for(int i=0;i<this.sentCount && i<s;i++) {
				this.history.removeAt(0);
			}
			
			try {
				app.storage.primaryStore.writeControl("MONITOR", "Data", this.history.encode((SerialContext) null));
			} catch (Throwable e) {
				e.printStackTrace();
			    
			}
			// monitorId is reset, so the next registerMonitor has no queued record to cancel.
			this.monitorId = -1;
		}
		
		public final void dumpSnapshot() {
			  Packet p = new Packet(10, "logservice");
        p.text = "storesnapshot";
        p.child = app.storage.primaryStore.getSnapshot();
        app.eventDispatcher.dispatch(p,true, null, false, false);
		}
		
		public final void dumpLog(boolean delayed) {
			Packet p = new Packet(10, "logservice");
			p.text = "dump";
			p.child = stats.createRecord();
			// A delayed dump is queued and replaces an earlier queued dump. stats.errorCode
			// records the total at the time of queueing.
			if( delayed ) {
				if( this.logserviceId != -1) {
					app.runtime.sender.cancelQueued("logservice",this.logserviceId);
				}
				p.count = 0;
				app.runtime.sender.enqueue(p);	
				stats.errorCode = stats.total;
			} else {
				app.eventDispatcher.dispatch(p,true, null, true, true);
			}
			// The id is kept in both cases, so a later delayed dump cancels this one.
			this.logserviceId = p.id;
		}
		
		
		public final void dumpPerformance() {
			Packet p = new Packet(10, "logservice");
      p.text = "performancedump";
      p.child = stats.createRecord();
      app.eventDispatcher.dispatch(p,true, null, false, false);
		}
		
		public final void dumpExceptions() {
			Packet p = new Packet(10, "logservice");
      p.text = "exceptions";
      p.child = new MitrVector();
      app.eventDispatcher.dispatch(p,true, null, false, false);
		}
		
		
		public final void dumpErrors() {
			Packet p = new Packet(10, "logservice");
      p.text = "exceptions";
      p.child = new MitrVector();
      app.eventDispatcher.dispatch(p,true, null, false, false);
		}
}
