package com.weltalin.mitr.cache;

import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.CacheManager;
import com.weltalin.mitr.j2me.core.DispatchHandler;
import com.weltalin.mitr.j2me.core.EventLoop;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.Settings;
import com.weltalin.mitr.j2me.core.WorkerThread;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;

import javax.microedition.lcdui.Displayable;

/**
 * Routes the canvas events coming from MidletDisplay to the current page. Each handler catches
 * Throwable and reports it through the app context, so page exceptions do not escape into the
 * canvas callback.
 */
public final class EventRouter {

	/**
	 * Static, so it is shared by all routers. A pointer press or key press clears it. While it is
	 * set, pointer releases, drags, key repeats and key releases are dropped.
	 */
	public static boolean inputBlocked = false;
	public static boolean keysBlocked = false;
	private MidletDisplay display = null;
	public AppEngine midletContext = null;
	private EventLoop pauseControl = null;
	public static boolean repaintPending = true;
	private Object lock = new Object();
	private boolean fromNullCanvas = false;
	public long lastEventTime = 0;
	private int lastKeyCode = -1;
	private long lastKeyTime;
	private boolean keyHeld = false;
	private Settings settings;
	private boolean pointerHeld = false;
	private int pointerX = 0;
	private int pointerY = 0;
	private boolean showPending = false;




	// .............................................. Constructor ........................................................

	public EventRouter(AppEngine mctx, MidletDisplay da, EventLoop eg) {
		this.midletContext = mctx;
		this.display = da;
		this.pauseControl = eg;
	}



	public final void setSettings(Settings s) {
		this.settings = s;
	}

	// .........................................  Lifecycle Methods ..................................................



	public final void pauseApp() {
		try {
			this.pauseControl.setPaused(false);
			// give the page an opportunity to respond if it has rendered.
			if(this.midletContext.getCurrentPage() != null) {
				this.midletContext.getCurrentPage().pause();
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:mPaused");
			this.midletContext.handleError(t, 1);
		}
	}

	public final void resumeApp() {
		try {
			this.pauseControl.setPaused(true);
			// give the page an opportunity to respond if it has rendered.
					if(this.midletContext.getCurrentPage() != null) {
					this.midletContext.getCurrentPage().resume();
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:mResumeApp");
			this.midletContext.handleError(t, 1);
		}
	}


	protected final void renderFrame(Painter gp) {
		// Cleared before drawing, so a repaint requested while the frame is drawn sets it again
		// and leads to flushPending below.
		repaintPending = false;
		this.markBusy();
		this.drawFrame(gp, true); // paint the frame
		this.markIdle();
		
		if(WorkerThread.yieldRequested||repaintPending)
		{
			midletContext.flushPending();
		}
	}

	protected final int handlePointerPressed(int x, int y) {
		int result = 0;
		// A new press clears the block, so the release and drags of this gesture are handled.
		inputBlocked = false;
		this.markBusy();
		try {
			if(this.midletContext.getCurrentPage() != null)
				result = this.midletContext.getCurrentPage().startDrag(x,y);
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:PointerPressed");
			this.midletContext.handleError(t, 1);
		}
		return result;
	}


	protected final int handlePointerReleased(int x, int y) {
		int result = 0;
		if(inputBlocked) { return result; }

		this.markBusy();
		try {
			if(this.midletContext.getCurrentPage() != null)
				result = this.midletContext.getCurrentPage().handleEvent(x,y);
			// pointerHeld is set by the first drag. The release cancels the repeating message
			// posted there, matching it by the same name.
			if(this.pointerHeld) {
				// clear the pointer repeat flag.
				this.pointerHeld = false;
				// post an event to clear any pointer-repeat events from the queue.
				Bootstrap.engine.showNotice("p_O_i_N_t_E_r_R_e_P_e_A_t", "p_O_i_N_t_E_r_R_e_P_e_A_t");
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:PointerReleased");
			this.midletContext.handleError(t, 1);
		}
		return result;
	}

	protected final int handlePointerDragged(int x, int y) {
		int result = 0;
		if(inputBlocked) { return result; }
		this.markBusy();
		try {
			this.pointerX = x; this.pointerY = y;
			// Only the first drag of a gesture posts the repeat message. Later drags only update
			// the position that drawFrame passes to continueDrag.
			if(!this.pointerHeld) {
				// post the repeat event only on the first drag event.
				Bootstrap.engine.showMessage("p_O_i_N_t_E_r_R_e_P_e_A_t", "p_O_i_N_t_E_r_R_e_P_e_A_t", this.settings.keyRepeatDelay, -1);
				this.pointerHeld = true;
				// A result of 1 makes MidletDisplay repaint the canvas.
				result = 1;
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:PointerDragged");
			this.midletContext.handleError(t, 1);
		}
		return result;
	}


	protected final void handleHideNotify() {
		try {
			this.pauseControl.setPaused(false);
			// give the page an opportunity to respond if it has rendered.
					if(this.midletContext.getCurrentPage() != null) {

					this.midletContext.getCurrentPage().pause();
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:mPaused(hideNotify)");
			this.midletContext.handleError(t, 1);
		}
	}

	protected final void handleSizeChanged(int width, int height) {
		try{
		this.markBusy();
		if(this.midletContext.getCurrentPage() != null)
			this.midletContext.getCurrentPage().layout(width, height);
		}catch(Throwable t)
		{
			midletContext.logMessage("Exception in MobiletMgr:sizeChanged");
			midletContext.handleError(t, 1);

		}
		// The repaint also happens when layout threw.
		this.display.repaintCanvas();
	}

	/**
	 * Handles a key-pressed event which is the first step in the
	 * key processing pipeline. In this method, individual keys are
	 * are only mapped to their appropriate mobilet-land definitions.
	 * The keyPressed is passed on for further processing after it
	 * has been mapped to it's proper term.
	 * @param keyCode	The key event code.
	 */
	public final void handleKeyPressed(int keyCode) {
		inputBlocked = false;
		try {
			if(!keysBlocked) {
				int mapped = KeyCodes.mapKey(keyCode, this.display.translateKey(keyCode));
				this.dispatchKey(mapped, 2);
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:keyPressed");
			this.midletContext.handleError(t, 1);
		}
	}

	/**
	 * Handles a key-repeated event. In this method, individual keys are
	 * are only mapped to their appropriate mobilet-land definitions.
	 * The keyRepeated is passed on for further processing after it
	 * has been mapped to it's proper term.
	 * @param keyCode	The key event code.
	 */
	public final void handleKeyRepeated(int keyCode) {
		if(this.inputBlocked) { return; }
		try {
			if(!keysBlocked) {
				int mapped = KeyCodes.mapKey(keyCode, this.display.translateKey(keyCode));
				this.dispatchKey(mapped, 3);
			}
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:keyRepeated");
			this.midletContext.handleError(t, 1);
		}
	}

	/**
	 * Handles a key-released event which is the last step in the
	 * key processing pipeline. In this method, individual keys are
	 * are only mapped to their appropriate mobilet-land definitions.
	 * The keyReleased is passed on for further processing after it
	 * has been mapped to it's proper term.
	 * @param keyCode	The key event code.
	 */
	public final void handleKeyReleased(int keyCode) {
		if(this.inputBlocked) { return; }
		try {
			// keysBlocked is not checked here, so a release still reaches the page while presses
			// and repeats are blocked.
			int mapped = KeyCodes.mapKey(keyCode, this.display.translateKey(keyCode));
			this.dispatchKey(mapped, 4);
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:keyReleased");
			this.midletContext.handleError(t, 1);
		}
	}


	protected final void handleShowNotify() {
		this.markBusy();
		try {
			// needsRepaint and showPending make drawFrame request one more repaint after the next
			// frame.
			Mobilet.needsRepaint = true;
			this.showPending = true;
			this.pauseControl.setPaused(true);
			// give the page an opportunity to respond if it has rendered.
			if(this.midletContext.getCurrentPage() != null) {
					this.midletContext.getCurrentPage().resume();
			}
			 this.display.repaintCanvas();
		}
		catch(Throwable t) {
			this.midletContext.logMessage("Exception in MobiletMgr:mResumeApp(showNotify)");
			this.midletContext.handleError(t, 1);
		}
	}

	/**
	 * Dispatches a mapped key to the current page.
	 * Event types: 2 - pressed, 3 - repeated, 4 - released.
	 */
	private void dispatchKey(int keyCode, int eventType) {
		// From here on, every path ends either in a repaint or in markIdle.
		this.markBusy();
		int result = 1;
		// keys that could not be translated are ignored.
		if(keyCode == -10000) { this.markIdle(); return; }

		// Repeats leave lastKeyTime alone, so it keeps the time of the press and measures how long
		// the key has been held.
		if(eventType != 3)
			this.lastKeyTime = System.currentTimeMillis();


		// see the eventtype and then dispatch accordingly.
			Mobilet page = this.midletContext.getCurrentPage();
		switch(eventType) {
			case 2:
				if (page!=null)
				result = page.sendKey(keyCode);
				break;

			case 3:
				this.lastKeyCode = keyCode;
				boolean handled = false;
				// Horizontal and vertical keys: the first repeat posts the repeat message and sets
				// keyHeld. Later repeats return 0 because drawFrame replays the key on every frame
				// while keyHeld is set.
				if(KeyCodes.isHorizontalKey(keyCode) || KeyCodes.isVerticalKey(keyCode))
					handled = true;
				if(handled && this.keyHeld) {
					result = 0;
				}
				else if(handled) {
					// Send the repeated event back to the dispatcher
					Bootstrap.engine.showMessage("k_E_y_R_e_P_e_A_t", "k_E_y_R_e_P_e_A_t", this.settings.keyRepeatDelay, -1);
					result = 1;
				}
				if(handled) {
					// set the flag for a repeated event and exit.
					this.keyHeld = true;
					break;
				}
				else {
					// dispatch the event directly to the page.
					if(page!=null)
					result = page.keyPressed(keyCode);

				}
				// a key held for more than 15 seconds opens the debug monitor page.
				if(result != 15278 &&
					 this.settings.monitorAllowed) {
					// Only mapped key 310 triggers this, and a page result of 15278 suppresses it.
					// The monitor is dispatched only when no DebugMonitor is loaded, so holding
					// the key longer does not open a second one.
					if( this.lastKeyCode == 310 &&
							System.currentTimeMillis()-this.lastKeyTime > 15000) {

						if(this.midletContext.pageLoader.mobiletsByName.get("DebugMonitor")==null) {
							// dispatch a monitor page
							new DispatchHandler(this.midletContext.pageLoader, this.midletContext.pageLoader.context).dispatch("DebugMonitor", null, true);
							this.display.repaintCanvas();
						}
					}
				}

				break;
			case 4:
				// Releasing a held key stops the repeat. It clears keyHeld and lastKeyCode and
				// cancels the posted repeat message by name.
				if(this.keyHeld) {
					this.keyHeld = false;
					this.lastKeyCode = -1;
					Bootstrap.engine.showNotice("k_E_y_R_e_P_e_A_t", "k_E_y_R_e_P_e_A_t");
				}
				if(page!=null)
				result = page.keyReleased(keyCode);
		}
				// A page result of 1 means repaint. renderFrame then marks idle after drawing. Any
				// other result marks idle here.
				this.pauseControl.setPaused(true);
				// if any repaints are signalled - do it here.
				if(result == 1) {
					this.display.repaintCanvas();
				} else {
					this.markIdle();
				}
	}


	private void markBusy() {
		this.pauseControl.paused = true;
	}

	private void markIdle() {
		this.pauseControl.paused = false;
	}


	public final void drawFrame(Painter gp, boolean markBusy) {

		// Nothing is drawn until a page is loaded.
		if(this.midletContext.pageLoader.currentMobilet == null)
			return;
		// acquire the display lock & service the repeated events.
		synchronized(this.lock) {
			// If the user has left the key held down dispatch another
			// keyRepeat event to the page to take it's action.
			if(this.keyHeld) {
				// While keyHeld is set, each frame sends the last key to the page again. This is
				// how held arrow keys repeat.
				try {
					this.midletContext.getCurrentPage().keyPressed(this.lastKeyCode);
				}
				catch(Throwable t) {
					this.midletContext.logMessage("Exception in MobiletMgr:keyRepeated");
					this.midletContext.handleError(t, 1);
				}
			}

			// While a drag is held, each frame passes the last drag position to the page.
			if(this.pointerHeld) {
				try {
				this.midletContext.getCurrentPage().continueDrag(this.pointerX,this.pointerY);


				}
				catch(Throwable t) {
					this.midletContext.logMessage("Exception in MobiletMgr:keyRepeated");
					this.midletContext.handleError(t, 1);
				}
			}

			// Check for any pending commands and execute them.
			try {
			// Commands can clear the current mobilet, which is why it is checked again right
			// after.
			this.midletContext.pageLoader.currentMobilet.processCommands();

			if(this.midletContext.pageLoader.currentMobilet == null)
				return;
			// A null gp means an offscreen pass. It is skipped when the app was recently active.
			if(gp == null && this.midletContext.isRecentlyActive())
				return;

			this.pauseControl.consumeEvents();

			if (gp == null) {
					// Without a graphics context, draw to an offscreen image.
					gp = SpriteImage.createBlank(this.display.getCanvasWidth(),this.display.getCanvasHeight()).createGraphics();
				// An offscreen pass clears queued, so the next on-screen paint wakes the poller
				// again.
				this.pauseControl.poller.queue.queued=false;

				this.fromNullCanvas = true;
			}
			else {
				// set the last activity time.
				this.lastEventTime = System.currentTimeMillis();
				// wake the poller only if no events were queued yet.
				if(!pauseControl.poller.queue.queued) {
					// The poller is interrupted only when queued changes from false to true.
					// Back-to-back paints therefore interrupt it once.
					pauseControl.poller.queue.queued = true;
					this.pauseControl.poller.interrupt();
				}
				else
					pauseControl.poller.queue.queued=true;


				// force redraw after an offscreen pass.
				if(this.fromNullCanvas) {
					// After an offscreen pass, the page is invalidated and marked dirty so the
					// real canvas is redrawn in full.
					this.midletContext.pageLoader.currentMobilet.invalidate();
					this.midletContext.pageLoader.currentMobilet.markDirty();

				}
				this.fromNullCanvas = false;
			}

			// Get the current page and draw it.
			TextWidget.instanceCount++;
			// When paint returns true, the shared cache is trimmed.
			boolean cacheTrimmed = this.midletContext.pageLoader.currentMobilet.paint(gp);	
			if(cacheTrimmed) {
				CacheManager.instance.trim(false, null);
			}
			}catch(Throwable e)
			{
				midletContext.logMessage("Exception in MobiletMgr:Paint");
				midletContext.handleError(e, 1);
			}
		}

		// check if we should return to the show notification - do this outside of
		// the lock
		if(this.showPending) {
			this.showPending = false;
			Mobilet.needsRepaint = true;
			this.display.repaintCanvas();
		}
	}

	public final void showDisplayable(Displayable d, boolean native_phone) {
		this.display.showDisplayable(d);
		if(native_phone) {
			System.getProperty("microedition.platform").startsWith("Nokia");
		}
	}


	public final boolean hasPointerEvents () {
		// The touchDisabled setting overrides device support.
		if(this.settings.touchDisabled) {
			return false;
		}
		return this.display.supportsPointerEvents();
	}

	public final void repaintDisplay() {
		this.display.repaintCanvas();
	}


}
