/*
 * Base for drawable, focusable widgets. render culls against a shared view window, paints the
 * background, an optional cached image and border rings, then shrinks the draw fields to the
 * content rectangle and calls drawContent. layout computes the same content rectangle, calls
 * layoutContent and turns any change it made back into width and height. Static fields hold view
 * geometry and layout bookkeeping shared by every instance, so the order in which widgets are laid
 * out affects the overflow skip. Key and tap handlers append TextRow records to a Vector under
 * WELTALIN_RET_OBJECT in screen.results, and hitTest must precede onPointerReleased because it
 * records the press time.
 */
package com.weltalin.mitr.j2me.ui.widget;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.core.CacheManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.TextRow;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Widget extends MitrObject {
    /**
     * Sentinel for position and clip fields that have not been assigned.
     */
    public static int UNSET = -8768;
    public int prefWidth;
    public int prefHeight;
    public int width = 0;
    public int height = 0;
    public int clipX = UNSET;
    public int clipY = UNSET;
    /**
     * Set whenever a negative clip coordinate is stored; nothing here clears it.
     */
    public boolean clipDirty = true;
    /**
     * Content rectangle recomputed by render and layout: the widget box minus border rings and
     * style insets.
     */
    public int drawX = 0;
    public int drawY = 0;
    public int drawW = 0;
    public int drawH = 0;
    /**
     * Furthest right and bottom edges reached by any widget laid out so far; layout skips widgets
     * beyond both the view and these extents.
     */
    private static int maxRight = 0;
    private static int maxBottom = 0;
    /**
     * View window shared by all widgets; the visible vertical range runs from viewTop to viewTop +
     * viewHeight + viewExtraX + viewExtraY.
     */
    public static int viewTop = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int viewExtraX = 0;
    public static int viewExtraY = 0;
    public int lastScrollDelta = 0;
    public int counter = 0;
    public int flags = 0;
    public Object userData;
    public String tag;
    private String cachedImageName = null;
    public int posX = UNSET;
    public int posY = UNSET;
    public static int screenLeft = 0;
    /**
     * Raised while getWidth or measure run layout, which turns off the view culling in render and
     * layout.
     */
    public static int layoutDepth = 0;
    public static boolean useRawGraphics = true;
    public boolean pending;
    /**
     * layout sets this once a focused widget is laid out, and focusedId keeps that widget's
     * navColumn. overflowed becomes true when a later widget has a smaller navColumn.
     */
    public static boolean hasFocusedItem = false;
    public static boolean overflowed = false;
    public static int focusedId = -1;
    public boolean needsRelayout = false;
    public int navRow = -1;
    public int navColumn = -1;
    public int mode;
    public ScreenManager screen;
    public ScrollMenu eventHandler = null;
    public String selectEntryLabel = SoftKeys.selectBracketLabel;
    public static LayoutState defaultStyle;
    public int widgetType = 0;
    /**
     * The static default is copied at construction, so a later change to defaultStyle does not
     * reach existing widgets.
     */
    public LayoutState style = defaultStyle;
    public String caption = null;
    public MitrVector layoutItems = null;
    public boolean focused = false;
    public boolean hidden = false;
    public boolean laidOut = false;
    /**
     * Time of the last hitTest call, read by onPointerReleased to detect taps.
     */
    private long lastPressTime = 0;

    public boolean hasImage() {
        // style.hint is the image drawn when focused and style.label the one drawn otherwise;
        // either one counts.
        if ((style.hint == null) && (style.label == null)) {
            return (false);
        }
        return (true);
    }

    public final void render(Painter g) {
        drawW = (width);
        drawH = (height);
        drawX = (posX);
        drawY = (posY);
        ImageHolder h = null;
        // A focused widget with a clip set asks the screen for a redraw.
        if (focused && ((clipX != UNSET) || (clipY != UNSET))) {
            screen.redrawPending = true;
        }
        // Culling happens only at the top level; off-screen widgets skip all drawing, including
        // drawContent.
        if (layoutDepth == 0) {
            if ((drawY + drawH < viewTop) || (drawY > (viewTop + viewHeight + viewExtraX + viewExtraY))) {
                return;
            }
            if ((drawX > viewWidth) || ((drawX + drawW) < 0)) {
                return;
            }
        }
        if (!hidden) {
            g.setColor(focused ? style.borderColor : style.fillColor);
            g.fillRect(drawX, drawY, drawW, drawH);
        }
        String image = (focused ? style.hint : style.label);
        if (image != null) {
            // When style.level is non-zero and raw graphics are off, no image is drawn and only
            // the plain background, borders and content show.
            if (style.level == 0 || useRawGraphics) {
                if (cachedImageName == null) {
                    cachedImageName = image;
                } else if (!cachedImageName.equals(image)) {
                    h = null;
                    cachedImageName = image;
                }
                try {
                    // Any failure loading the image counts as a missing image and falls back to a
                    // plain fill.
                    h = CacheManager.instance.addEntry(style.text, cachedImageName, true, -1, 0);
                } catch (Exception e) {
                    h = null;
                }
                if (h != null && h.hasComponent()) {
                    SpriteImage comp = h.getComponent();
                    // The caller's clip is saved and restored so the image cannot spill outside
                    // this widget.
                    int oldClipH = g.getClipHeight();
                    int oldClipW = g.getClipWidth();
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    g.clipRect(posX, posY, width, height);
                    if (style.level > 0) {
                        // tile the image over the widget; level 2 draws a single row, level 3 a single column
                        int level = style.level;
                        // One extra tile covers the remainder, which the clip trims: 100 px with
                        // 30 px tiles gives 100 / 30 + 1 = 4 columns spanning 120 px.
                        int cols = width / comp.getWidth() + 1;
                        int rows = height / comp.getHeight() + 1;
                        if (level == 2) {
                            rows = 1;
                        }
                        if (level == 3) {
                            cols = 1;
                        }
                        for (int col = 0; col < cols; col++) {
                            for (int row = 0; row < rows; row++) {
                                g.drawImage(comp, posX + col * comp.getWidth(), posY + row * comp.getHeight());
                            }
                        }
                    } else {
                        g.drawImage(comp, posX + (width - comp.getWidth()) / 2, posY + (height - comp.getHeight()) / 2);
                    }
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                } else {
                    // This fallback fill runs even when the widget is hidden.
                    g.setColor(focused ? style.borderColor : style.fillColor);
                    g.fillRect(drawX, drawY, drawW, drawH);
                }
            }
        }
        // Each ring is drawn 1 px inside the last. Visibility 2 on a 50 x 20 box draws 49 x 19,
        // then 47 x 17 one pixel in, leaving 46 x 16 before insets.
        for (int x = 0; x < style.visibility; ++x) {
            g.setColor(focused ? style.paddingLeft : style.x);
            g.drawRect(drawX, drawY, drawW - 1, drawH - 1);
            drawX++;
            drawY++;
            drawW -= 2;
            drawH -= 2;
        }
        // style.scrollX moves the left edge and style.alignment the top; scrollX plus scrollY come
        // off the width, and fontStyle plus alignment off the height.
        drawX += style.scrollX;
        drawY += style.alignment;
        drawW -= (style.scrollX + style.scrollY);
        drawH -= (style.fontStyle + style.alignment);
        drawContent(g);
    }

    public void moveBy(int x, int y) {
        posX = posX + x;
        width = width + y;
        lastScrollDelta = y;
    }

    public final int getWidth() {
        // Lays out once on demand with layoutDepth raised, so culling cannot skip the layout.
        if (!laidOut) {
            layoutDepth++;
            layout();
            layoutDepth--;
        }
        return (width);
    }

    /**
     * The given width applies only before the first layout; the result is the larger of prefHeight
     * and the laid-out height.
     */
    public int measure(int width) {
        if (!laidOut) {
            this.width = width;
            layoutDepth++;
            layout();
            layoutDepth--;
        }
        if (prefHeight > height) {
            return (prefHeight);
        }
        return (height);
    }

    public final void layout() {
        int oldHeight;
        int oldWidth;

        // Marked as laid out before the early return below, so a skipped widget is not laid out
        // again by getWidth or measure.
        laidOut = true;
        drawW = width;
        drawH = height;
        drawX = (posX);
        drawY = (posY);
        drawX += style.scrollX;
        drawY += style.alignment;
        drawW -= (style.scrollX + style.scrollY);
        drawH -= (style.fontStyle + style.alignment);
        // Applies the same insets as render, in the other order, so both produce the same content
        // rectangle.
        if (style.visibility > 0) {
            drawX += style.visibility;
            drawY += style.visibility;
            drawW -= (2 * style.visibility);
            drawH -= (2 * style.visibility);
        }
        // At the top level, once overflowed is set, an unfocused widget is skipped if it starts
        // right of both the view and maxRight, or below both the view and maxBottom.
        if ((layoutDepth == 0) && !focused && overflowed && (((posX > 0 + viewWidth) && posX > maxRight) || ((posY > viewTop + viewHeight + viewExtraX + viewExtraY) && posY > maxBottom))) {
            return;
        }
        oldHeight = drawH;
        oldWidth = drawW;
        layoutContent();
        // Only changed content dimensions become outer size: content height 30 with alignment 2,
        // fontStyle 2 and visibility 1 gives 30 + 2 + 2 + 2 = 36.
        if (drawH != oldHeight) {
            height = (drawH + style.fontStyle + style.alignment + (2 * style.visibility));
        }

        if (drawW != oldWidth) {
            width = (drawW + style.scrollX + style.scrollY + (2 * style.visibility));
        }
        // Extents grow from every widget that reaches this point and never shrink here.
        maxBottom = Math.max(maxBottom, posY + height);
        maxRight = Math.max(maxRight, posX + width);
        if (hasFocusedItem && (focusedId > this.navColumn)) {
            overflowed = true;
        }
        if (focused) {
            hasFocusedItem = true;
            focusedId = this.navColumn;
        }
    }

    protected abstract void drawContent(Painter g);

    protected abstract void layoutContent();

    private void queueEvent(int type, int code) {
        // Builds a record from tag, event type and key code and appends it to the result list,
        // creating the list on first use and storing it back under the same key.
        TextRow row = new TextRow();
        row.text = tag;
        row.style = type;
        row.index = code;
        Vector results;
        if ((results = (Vector) screen.results.get("WELTALIN_RET_OBJECT")) == null) {
            results = new Vector();
        }
        results.addElement(row);
        screen.results.put("WELTALIN_RET_OBJECT", results);
    }

    // reports the key to the screen when the widget's flags accept it
    public int handleKey(int code) {
        // Code 205 is reported only when flag 8 is set, and digit keys only when flag 0x400 is
        // set. The method returns 1 when it consumes the key and 0 otherwise.
        if ((code == 205) && ((flags & 8) != 0)) {
            queueEvent(8, code);
            return (1);
        }
        if (KeyCodes.isDigitKey(code) && ((flags & 0x400) != 0)) {
            queueEvent(1024, code);
            return (1);
        }
        return (0);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final void unfocus() {
        focused = false;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final void setPreferredSize(int width, int height) {
        prefWidth = width;
        prefHeight = height;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int left, int top) {
        posX = left;
        posY = top;
    }

    public final void setClip(int clipX, int clipY) {
        // A negative coordinate marks the clip dirty; non-negative values leave clipDirty as it
        // was.
        this.clipX = clipX;
        this.clipY = clipY;
        if ((clipX < 0) || (clipY < 0)) {
            clipDirty = true;
        }
    }

    public final void setUserData(Object data) {
        userData = data;
    }

    public final Object getUserData() {
        return (userData);
    }

    public final void setMode(int mode) {
        // Modes 0 and 2 drop focus; other modes keep the current focus state and never grant it.
        this.mode = mode;
        if (focused) {
            if ((mode == 0) || (mode == 2)) {
                this.focused = false;
            }
        }
    }

    public int handleKeyDown(int key) {
        return (0);
    }

    public int handleKeyRelease(int key) {
        return (0);
    }

    public void setStyle(LayoutState style) {
        // A null style falls back to defaultStyle.
        if (style != null) {
            this.style = style;
        } else {
            this.style = defaultStyle;
        }
    }

    public final LayoutState getStyle() {
        return (style);
    }

    public final String getTag() {
        return (tag);
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public int handleCommand(String command) {
        return (0);
    }

    public int hitTest(int x, int y) {
        int acceptFlags = 0;
        // The press time is recorded even for presses outside the widget. Edges count as inside,
        // and 1 is returned only when the widget is focused.
        lastPressTime = System.currentTimeMillis();
        if (posX <= x && posX + width >= x) {
            if (posY <= y && posY + height >= y) {
                if (focused) {
                    acceptFlags = 1;
                }
            }
        }
        return (acceptFlags);
    }

    // a release within 500 ms of the press, inside the widget, counts as a tap
    public int onPointerReleased(int x, int y) {
        int acceptFlags = 0;
        if (System.currentTimeMillis() - lastPressTime < 500) {
            if (posX <= x && posX + width >= x) {
                if (posY <= y && posY + height >= y) {
                    // Flag 8 reports the tap with code -10000 in the same record shape queueEvent
                    // builds; any tap inside returns 22, focused or not.
                    if ((flags & 8) != 0) {
                        TextRow row = new TextRow();
                        row.text = tag;
                        row.style = 8;
                        row.index = -10000;
                        Vector results;
                        if ((results = (Vector) screen.results.get("WELTALIN_RET_OBJECT")) == null) {
                            results = new Vector();
                        }
                        results.addElement(row);
                        screen.results.put("WELTALIN_RET_OBJECT", results);
                    }
                    acceptFlags = 22;
                }
            }

        }
        return (acceptFlags);
    }

    public int containsFocusable(int x, int y) {
        if (focused && posX <= x && posX + width >= x && posY <= y && posY + height >= y) {
            return (1);
        } else {
            return (0);
        }
    }

    public int getId() {
        return -1;
    }

    public void paintDecor(Painter g) {
    }

    public int getScrollTarget(int direction) {
        return -1;
    }

    protected final boolean writeBody(DataOutputStream out, SerialContext context, Hashtable visited) {
        // Always throws, so widgets cannot be written out.
        throw sneakyThrow(new Exception("Seralization / Deserialization of graphics library not supported"));
    }

    public final int getVisibility() {
        int index = 0;
        // Without an attached screen the visibility is 0.
        if (screen != null) {
            index = screen.computeVisibility(this);
        }
        return (index);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown unchanged;
        // the return type exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
