package com.weltalin.mitr.cache;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas. A canvas that forwards all of its events to a BaseScreen.
 *
 */
public final class GameCanvas extends Canvas  {
    

    // .........................................  Instance Variables ....................................................

    /**
     * The screen that has to be worked on.
     */
    private BaseScreen screen = new BaseScreen();

    /**
     * screen starts as a plain BaseScreen whose hooks do nothing, so events that arrive before a
     * screen is set are dropped. This setter does not hand the canvas to the screen.
     */
    public final void setScreen(BaseScreen s) {
        this.screen = s;
    }

    /**
     * Forwards the canvas events to the display manager and gives it this canvas.
     */
    public final void setDisplayManager(MidletDisplay d) {
        // Also gives this canvas to the display, which needs it for its repaint, size and key
        // helpers.
        this.screen = d;
        d.setCanvas(this);
    }



    // ......................................... Pointer Screen Events ...................................................

    protected final void pointerPressed(int x, int y) {
            this.screen.onPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
            this.screen.onPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
            this.screen.onPointerDragged(x, y);
    }



    // ............................................. Special Screen Events ..........................................

    public final void sizeChanged(int w, int h) {
            this.screen.onSizeChanged(w, h);
    }

    protected final void showNotify() {
            this.screen.onShowNotify();
    }

    protected final void hideNotify() {
            this.screen.onHideNotify();
    }

     

    //............................................. Key Screen Events ............................................
    
    public final void keyReleased(int keyCode) {
        this.screen.onKeyReleased(keyCode);
    }
    
    public final void keyRepeated(int keyCode) {
        this.screen.onKeyRepeated(keyCode);
    }
    
    public final void keyPressed(int keyCode) {
        this.screen.onKeyPressed(keyCode);
    }



    //..................................................... Paint.................................................

    protected final void paint(Graphics g) {
            // With the default BaseScreen, nothing is drawn.
            this.screen.onPaint(g);
    }

}
