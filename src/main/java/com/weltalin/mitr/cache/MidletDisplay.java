package com.weltalin.mitr.cache;

import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.ResourceStore;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.midlet.VservManager;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that passes canvas events to the EventRouter and switches the current displayable. While
 * router is null, events only update the local key state.
 */
public final class MidletDisplay extends BaseScreen {
	
		// ....................................... Instance Variables ..............................................
		
		// The router to which canvas events are to be delegated.
		public EventRouter router = null;
		// The current midlet
		private MIDlet midlet = null;
		/**
		 * -1 means no limit. Both values are set through setSizeLimits.
		 */
		private int heightLimit = -1;
		private int widthLimit = -1;
		/**
		 * Stays -1 until the first showDisplayable. After that it is used to detect height
		 * changes.
		 */
		private int lastDisplayHeight = -1;
		private boolean nonCanvas = false;
		private boolean keyDown = false;
		private int pressedKey = -1;
		private AppEngine errorHandler;
		private long lastDragTime;
		private ResourceStore settingsStore;
		private boolean landscape = false;
		private boolean sizeChangedFlag = false;
		private int lastPaintWidth;
		private int lastPaintHeight;

		static Hashtable configHashTable;



		// ................................................. Constructor ................................................

		public MidletDisplay(MIDlet m, ResourceStore sys) {
			this.midlet = m;
			this.settingsStore = sys;
		}


		// ................................................ Pointer Screen Events .......................................

		protected final void onPointerPressed(int x, int y) {
			int result = 0;
			if(this.router != null)
				result = this.router.handlePointerPressed(x, y);
			// A nonzero result from the router means the canvas must be repainted.
			if(result != 0) {
				repaintCanvas();
			}
		}

		protected final void onPointerReleased(int x, int y) {
			int result = 0;
			if(this.router != null)
				result = this.router.handlePointerReleased(x, y);
			if(result != 0) {
				repaintCanvas();
			}
		}

		protected final void onPointerDragged(int x, int y) {
			// drag events closer than 50 ms apart are dropped
			if(System.currentTimeMillis()-this.lastDragTime<50) {
				return;
			}
			// The timestamp is updated only for drags that pass the filter, so a steady drag
			// forwards at most one event every 50 ms.
			this.lastDragTime = System.currentTimeMillis();
			int result = 0;
			if(this.router != null)
				result = this.router.handlePointerDragged(x, y);
			if(result != 0) {
				repaintCanvas();
			}
		}


		// ............................................... Special Screen Events ...........................................

		public final void onSizeChanged(int width, int height) {
			// Size changes are ignored while a non-canvas displayable is shown;
			// showDisplayable handles the size change instead.
			if(this.nonCanvas) return;
			// The sizes are static fields shared by all screens.
			screenWidth = width;
			screenHeight = height;
			if(this.router != null) {
				this.router.handleSizeChanged(width, height);
				}
		}

		protected final void onShowNotify() {
			if(this.router != null) {
					this.router.handleShowNotify();
		      // The page is marked dirty after the show is handled, so the next paint redraws it
		      // in full.
		      this.router.midletContext.getCurrentPage().markDirty();
			}
		}

		protected final void onHideNotify() {
			// MicroEmulator reports the hide after the show when the canvas is made current again
			// or replaced by a new one: a canvas still shown is not hidden
			if(this.canvas != null && this.canvas.isShown()) return;
			if(this.router != null)
				this.router.handleHideNotify();
			// A key still down when the canvas hides gets a synthetic release. Otherwise the
			// router would keep repeating it.
			if(this.keyDown)
				this.onKeyReleased(this.pressedKey);
		}

		// .............................................. Key Screen Events ..............................................

		public final void onKeyReleased(int keyCode) {
			// only the key that was pressed may be released
			if(this.pressedKey != keyCode ) { return; }
				
			if(this.router != null)
				this.router.handleKeyReleased(keyCode);
			// keyDown and pressedKey track one key at a time. A pressedKey of -1 means no key is
			// down.
			this.keyDown = false;
			this.pressedKey = -1;
		}

		public final void onKeyRepeated(int keyCode) {
			// Repeats of any key other than the pressed one are ignored.
			if(this.pressedKey != keyCode ) { return; }
			if(this.router != null)
				this.router.handleKeyRepeated(keyCode);
		}

		public final void onKeyPressed(int keyCode) {
			// suppress a keypress event if one is already in progress
			if(this.keyDown) { return; }
			this.keyDown = true;
			this.pressedKey = keyCode;
				
			if(this.router != null)
				this.router.handleKeyPressed(keyCode);
		}
		
		 public final void showVserv() {
		 	if (midlet!=null) {
		 		configHashTable  = new Hashtable();
				configHashTable.put("showAt","end");
				configHashTable.put("appId", "YOUR_APP_ID");
				configHashTable.put("viewMandatory","true");
				VservManager v_mgr = new VservManager(midlet, configHashTable);
				v_mgr.showAtEnd();
			}
		 }

		// ................................................... Misc Utilities ...................................................

	
		public final boolean isSizeChanged() {
			return this.sizeChangedFlag;
		}

		public final boolean isOrientationSwitched() {
			// Without both limits, the orientation never counts as switched.
			if(this.heightLimit == -1 || this.widthLimit == -1)
				return false;
			// Example: limits of 320x240 set landscape, so a 240x320 canvas counts as switched.
			if( (!this.landscape && this.getCanvasWidth() > this.getCanvasHeight()) ||
					(this.landscape && this.getCanvasWidth() < this.getCanvasHeight()) )
				return true;
			return false;
		}

		protected final void onPaint(Graphics g) {
			try {
					if(this.router != null) {
					// Track whether the canvas size changed since the last paint.
					if(this.lastPaintWidth==this.getCanvasWidth() &&
							this.lastPaintHeight==this.getCanvasHeight())
						this.sizeChangedFlag=false;
					else {
						this.sizeChangedFlag=true;
						this.lastPaintHeight=this.getCanvasHeight();
						this.lastPaintWidth=this.getCanvasWidth();
					}

					this.router.renderFrame(new Painter(g));						
				}
			}
			catch (OutOfMemoryError e) {
				errorHandler.logMessage("Exception in MobiletMgr:paint");
				errorHandler.handleError(e, 1);
			}
		}

		public final String getProperty(String key) {
			try {
				// A value stored under JADProp takes precedence. A missing entry or any read
				// failure falls back to the MIDlet's app property.
				MitrHashtable jadProps =
					(MitrHashtable)this.settingsStore.loadEntry("JADProp", "JADProp");
				if(jadProps != null) {
					MitrString val = (MitrString)jadProps.getEntry(key);
					if(val!=null) return val.getText();
				}
				}catch(Exception e) { e.printStackTrace(); }
				return this.midlet.getAppProperty(key);	
				
		}

		/**
		 * Width limit if one was set, else the current display width.
		 * @return
		 */
		public final int getWidthHint() {
			// The limit wins only when it is positive. A limit of 0 or -1 falls back to the
			// measured width.
			return (this.widthLimit>0)
				?this.widthLimit:this.getWidthForOrientation(false);
		}
		
		public final int getHeightHint() {
			return (this.heightLimit>0)
				?this.heightLimit:this.getHeightForOrientation(false);
		}

		public final int getWidthForOrientation(boolean direction) {
			this.updateScreenSize();
			// With direction true and the orientation switched, width and height swap. Example: a
			// 240x320 screen with landscape limits returns 320 as the width.
			if(direction && this.isOrientationSwitched()) {
				return MidletDisplay.screenHeight;
			}
			return MidletDisplay.screenWidth;
		}

		public final int getHeightForOrientation(boolean direction) {
			this.updateScreenSize();
			if(direction && this.isOrientationSwitched()) {
				return MidletDisplay.screenWidth;
			}
			return MidletDisplay.screenHeight;
		}

		private void updateScreenSize() {
			// Update the width and height from the current displayable
			Displayable d = Display.getDisplay(this.midlet).getCurrent();
			// MicroEmulator makes a displayable current only later: until then measure the canvas
			if(d == null) d = this.canvas;
			// Each call re-measures and overwrites the shared static sizes.
			MidletDisplay.screenWidth = d.getWidth();
			MidletDisplay.screenHeight = d.getHeight();
		}



		public final int translateKey(int key) {
			// -10000 is the code dispatchKey ignores. It is returned when getGameAction rejects
			// the key.
			int result = -10000;
			try {
				result = super.translateKey(key);

			}
			catch(IllegalArgumentException ex) {
				return -10000;
			}
			return result;
		}



		public final void showDisplayable(Displayable d) {
			// set the current displayable
			if(d == null)
				d = this.canvas;

			if(d instanceof Canvas) {
				((Canvas)d).setFullScreenMode(true);
				this.nonCanvas = false;
			}
			else {
				this.nonCanvas = true;
			}

			Display.getDisplay(this.midlet).setCurrent(d);
			if(d instanceof Canvas)
				((Canvas)d).setFullScreenMode(true);

			// check for a size change: read the height and call showNotify.
			int height = this.getCanvasHeight();
			this.onShowNotify();
			// now compare the last size with the current size.
			if(this.lastDisplayHeight != -1) {
				if(this.lastDisplayHeight != height) {
					// dispatch a manual sizeChanged call.
					MidletDisplay.screenWidth = this.getWidthForOrientation(false);
					MidletDisplay.screenHeight = height;
					if(this.router != null)
						this.router.handleSizeChanged(MidletDisplay.screenWidth, MidletDisplay.screenHeight);
				}
			}
			this.lastDisplayHeight = height;
		}

		public final void setSizeLimits(int width, int height) {
			this.widthLimit = width;
			this.heightLimit = height;
			if(width != -1 && height != -1) {
				// Square limits count as portrait.
				if(this.widthLimit > this.heightLimit)
					this.landscape = true;
				else
					this.landscape = false;
			}
		}

		public final void forceLandscape() {
			// This leaves the limits unchanged, so isOrientationSwitched still returns false until
			// both limits are set.
			this.landscape = true;
		}

		public final MIDlet getMidlet() {
			return this.midlet;
		}

		/**
		 * @param errorHandler the errorHandler to set
		 */
		public final void setErrorHandler(AppEngine errorHandler) {
			this.errorHandler = errorHandler;
		}
   
}
