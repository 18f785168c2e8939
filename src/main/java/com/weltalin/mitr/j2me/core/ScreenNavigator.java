package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.EventRouter;
import com.weltalin.mitr.cache.MonitorLogger;

import javax.microedition.lcdui.Displayable;

/**
 * Forwards message, display and navigation requests to the engines,
 * the logger and the event router.
 */
public final class ScreenNavigator {
	
	private AppEngine scheduler = null;
	private MonitorLogger logger = null;
	AppEngine runner = null;
	private EventRouter eventsEngine = null;
	
	public ScreenNavigator(AppEngine sch, MonitorLogger logger, EventRouter events, AppEngine runner) {
		scheduler = sch;
		this.logger = logger;
		this.runner = runner;
		eventsEngine =events;
	}
	
	/**
	 * Schedules a timer (x its delay, y its count)
	 * @param s1 the target of the timer
	 * @param s2 the timer name
	 */
	public final void showMessage(String s1, String s2, int x, int y) {
		// Despite the name, this schedules a timer, passing false and null for the remaining
		// arguments.
		scheduler.schedule(s1, s2, x, y, false, null);
	}
	
	/**
	 * Posts a short status message
	 * @param s1 the main text
	 * @param s2 the message
	 */
	public final void showNotice(String s1, String s2) {
		scheduler.postMessage(s1, s2);
	}
	
	
	/**
	 * Shows a progress message 
	 * @param t the text of the message
	 * @param c the type of the entry
	 */
	public final void showProgress(String t, int c, int x, int y) {
		// Goes to the logger's raw entry with no second text.
		logger.logRaw(t, null, c, x, y);
	}
	
	/**
	 * Shows the given displayable through the event router
	 * @param d the displayable to show
	 */
	public final void setDisplay(Displayable d, boolean b) {
		eventsEngine.showDisplayable(d, b);
	}
	
	public final boolean isReady() {
		// Readiness here is only whether the event router reports pointer events.
		return eventsEngine.hasPointerEvents();
	}
	
	public final boolean hasPending() {
		// Answers runner.isDemo(); no queue is inspected.
		return runner.isDemo();
	}
	
	public final void goTo(String id) {
		// Cancels the runner task with this id rather than switching screens.
		runner.cancelTask(id);
	}

}
