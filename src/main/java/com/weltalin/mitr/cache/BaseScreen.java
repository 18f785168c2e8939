/*
 * Supplies empty handlers for pointer, key, size, visibility and paint events that subclasses
 * override, plus helpers that delegate to the attached Canvas. setCanvas must run before any
 * helper is called, since each helper dereferences the canvas field, which starts null.
 */
package com.weltalin.mitr.cache;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseScreen {
    

       
    // ......................................  Instance Variables  ....................................................

    /**
    * The current canvas we are dealing with.
    */
   public Canvas canvas = null;

    /**
     * Static, so one size is shared by every instance and subclass; both values start at -1.
     */
    protected static int screenHeight = -1;
    protected static int screenWidth = -1;


    public final void setCanvas(Canvas c) {
        this.canvas = c;
    }


    // ........................................ Pointer Screen Events ....................................................

    protected void onPointerPressed(int x, int y) { }

    protected void onPointerReleased(int x, int y) { }

    protected void onPointerDragged(int x, int y) { }
    
    // ........................................... Special Screen Events..................................................

    public void onSizeChanged(int w, int h) { }
    protected void onShowNotify() { }
    protected void onHideNotify() { }


    // ................................................  Keyboard Events  ...................................................

    /**
    * Handles key-released events.
    * @param keyCode
    */
    public void onKeyReleased(int keyCode) { }

    /**
    * Handles key-repeated events.
    * @param keyCode
    */
    public void onKeyRepeated(int keyCode) { }

    /**
    * Handles key-pressed events.
    * @param keyCode
    */
    public void onKeyPressed(int keyCode) { }


    protected void onPaint(Graphics g) { }


    // ...............................................  Misc  .................................................................

    

    public final void repaintCanvas() {
        // Canvas.repaint only requests a paint, so onPaint runs later, when the platform services
        // the request.
        this.canvas.repaint();
    }


    public final int getCanvasHeight() {
        return this.canvas.getHeight();
    }

    public final int getCanvasWidth() {
        return this.canvas.getWidth();
    }

    /**
     * Returns the MIDP game action for the key. getGameAction throws IllegalArgumentException for
     * a key code that is not valid, so an override or caller has to handle it.
     */
    protected int translateKey(int keyCode) {
        return this.canvas.getGameAction(keyCode);
    }

   

	public final boolean supportsPointerEvents() {
		return this.canvas.hasPointerEvents();
	}

}
