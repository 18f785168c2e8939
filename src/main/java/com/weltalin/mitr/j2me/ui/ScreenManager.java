package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.ui.widget.MessageDialog;
import com.weltalin.mitr.j2me.ui.widget.Widget;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ButtonPair;
import unnamed.DefaultSettings;
import unnamed.TouchWidget;

/**
 * writeBody always ends by throwing, so instances of this MitrObject cannot be serialized.
 */
public final class ScreenManager extends MitrObject {

    /**
     * Used as the touch control's cellWidth and offsetHeight the first time that control is placed
     * during paint.
     */
    public static int itemGap = 60;
    public static String keyLabel = "uissgshg";
    public int layoutPass = 1;
    public boolean dirtyFlag = false;
    public int scale = 1;
    public int scalePercent = 100;
    public boolean autoScroll = true;
    public int mode = 0;
    public String title = null;
    /**
     * Static, so shared by every instance; both setScreenSize methods also copy the size into
     * Widget.viewWidth and Widget.viewHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Starts at -1 so the first needsRepaint sees a scroll change; paint stores scrollY here at
     * the end of each frame.
     */
    private int lastScrollY = -1;
    /**
     * Vertical scroll in page pixels. It is kept between 0 and root.height + root.posY minus the
     * visible height, and pointer y values get it added to map screen points onto the page.
     */
    public int scrollY = 0;
    public MessageDialog alert;
    public Widget focusedWidget;
    public ScrollMenu menu;
    /**
     * Swapped into menu by paint, but only once the navigator has a current item.
     */
    private ScrollMenu pendingMenu;
    private Container root;
    public ItemNavigator navigator;
    public Hashtable results;
    /**
     * Set by lockBackground; while true, a full paint skips the white background fill.
     */
    private boolean ignoreClip = false;
    /**
     * The navigator selects it on the next paint, and it is cleared after scrollToFocus has run.
     */
    private Widget pendingFocus = null;
    /**
     * Follows Bootstrap.engine.isReady() at construction and on reset; createButtonPair builds the
     * touch control only while this is true.
     */
    private boolean touchEnabled = false;
    private boolean clearPending = false;
    private boolean softKeysVisible = true;
    /**
     * Stays null until createButtonPair runs. The pointer entry points containsFocusable, hitTest
     * and onPointerReleased return 0 while it is null.
     */
    private TouchWidget scrollBar = null;
    /**
     * True makes paint lay out root again and repaint everything; paint sets it back to false at
     * the end of each frame.
     */
    public boolean repaintAll = true;
    public boolean forceRepaint = false;
    /**
     * Worked out in paint when the focus changes: if the old or new focus is hidden or has an
     * image, this frame is painted in full.
     */
    private boolean modalOpen = false;
    /**
     * False forces a full paint. It becomes true after each paint and after any key that was
     * handled, so minimal painting can follow.
     */
    private boolean hasPainted = false;
    public boolean needsFullPaint = true;
    public boolean painted = false;
    // kept by the Mobilet showing this screen: ticker timer state, theme change, painting pass
    public boolean tickerActive, tickerRequested, themeChanged, animating, painting;
    public int tickerTarget, tickerState;
    private Widget lastFocus = null;
    public int dragOffset = 0;
    /**
     * Filled by addPending. needsRepaint lays these widgets out to detect movement, a minimal
     * paint redraws them, and paint clears the list at the end.
     */
    private MitrVector pendingWidgets = null;
    private boolean inputLocked = false;
    public boolean skipFocus = false;
    public static int layoutVersion = 1;
    /**
     * While true, setScreenSize also sizes root to the screen. The first paint clears it and reset
     * sets it again.
     */
    private boolean firstFrame = false;

    /**
     * 0 when the engine has no pending input, otherwise 1 or 2 depending on touchKeys; mode 2
     * swaps the row keys 201/202 with the column keys 203/204.
     */
    public int keyMode = 0;
    private boolean touchKeys = true;
    public boolean rawGraphics = false;
    /**
     * Horizontal translation applied to the graphics before the page is drawn.
     */
    private int offsetX = 0;
    public boolean scrollPending = false;
    public boolean redrawPending = false;
    /**
     * Set whenever the menu is replaced, so the next paint lays it out even without a full
     * relayout.
     */
    private boolean menuChanged;

    /**
     * Given to menu.height2 during paint when that value is 0 and the engine is ready.
     */
    public static int defaultDelay = 20;
    
    public static int getScreenWidth()
    {
    	return screenWidth;
    }
    public static int getScreenHeight()
    {
    	return screenHeight;
    }

    /**
     * Sets firstFrame so the first setScreenSize also sizes root. The alert starts closed with
     * default settings, and touch support follows the engine's readiness. Bootstrap.engine must
     * exist before construction.
     */
    public ScreenManager() {
        firstFrame = true;
        alert = new MessageDialog();
        alert.setStyle(new DefaultSettings());

        root = new Container();
        navigator = new ItemNavigator(this);

        results = new Hashtable();
        pendingWidgets = new MitrVector();
        if (Bootstrap.engine.isReady()) {
            touchEnabled = true;
        }
    }


    /**
     * A ScrollMenu becomes the soft-key menu instead of a child. The first add after construction
     * or reset attaches root to this screen. Registration passes no focus widget, so focusPlaced
     * is never set here.
     */
    public final void addWidget(Widget p) {
        // the soft-key bar is not part of the page's flow
        if (p instanceof ScrollMenu) {
            setMenu((ScrollMenu) p);
            return;
        }
        repaintAll = true;
        if (root.screen == null) {
            root.screen = this;
            root.registerChildren(root);
        }

        root.addChild(p);
        this.registerWidget(p, null);
    }


    /**
     * Walks the tree depth-first in child order. Widgets with mode bit 1 join the navigator;
     * widgets of type 2 that lack that bit are treated as containers and their children are
     * visited. Bit 2 calls lockAppend after the widget and its subtree. Example: root (type 2,
     * mode 0) holding A (mode 1) and B (mode 3) adds A and then B, and locks after B. Matching f
     * sets focusPlaced so paint can select the old focus again.
     */
    private void registerWidget(Widget p, Widget f) {
        if ((p.mode & 1) != 0) {
            navigator.addItem(p);
            if (p == f)
                navigator.focusPlaced = true;
        } else if ((p.widgetType == 2)) {
            // containers register their children
            Vector k = ((Container) p).children;
            if (k != null)
                for (int i = 0; i < k.size(); i++) {
                    this.registerWidget((Widget) k.elementAt(i), f);
                }
        }

        if ((p.mode & 2) != 0) {
            navigator.lockAppend();
        }
    }


    public final void reset() {
        this.firstFrame = true;
        this.repaintAll = true;
        // Failures from showNotice are swallowed so the rest of the reset still runs.
        try {
            Bootstrap.engine.showNotice(Bootstrap.splashKey, Bootstrap.textFieldKey);
            Bootstrap.engine.showNotice("T_i_c_K_R_t_I_m_R_o_N", "T_i_c_K_R_t_I_m_R_o_N");
        } catch (Exception ex1) {
        }
        // Root is detached here so the next addWidget attaches it again and registers its
        // children.
        root.clear();
        root.screen = null;
        Widget.screenLeft = 0;
        Widget.viewTop = 0;
        scrollY = 0;
        navigator.clear();
        touchEnabled = Bootstrap.engine.isReady();
        results.clear();

        focusedWidget = null;
        menu = null;
        modalOpen = false;
        navigator.focusPlaced = false;
        // Runs last, while firstFrame is true, so root is sized to the screen again.
        setScreenSize(screenWidth, screenHeight);
    }


    public final Widget getFocused() {
        if (navigator != null) {
            return navigator.currentItem();
        } else return null;

    }


    public final void setStyle(LayoutState s1) {
        root.style = s1;
    }


    public final void setOffsetX(int offset) {
        this.offsetX = offset;

    }


    /**
     * Root is sized here only before the first paint; after that, paint sizes root to the visible
     * area when it lays out again.
     */
    public final void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (scrollBar != null) {
            scrollBar.placeOnScreen(screenWidth, screenHeight);
        }
        if (firstFrame) {
            root.setPreferredSize(screenWidth, h);
            root.setSize(screenWidth, h);
        }
        Widget.viewHeight = screenHeight;
        Widget.viewWidth = screenWidth;
    }


    /**
     * Leaves root alone but sets scrollPending, so the next paint scrolls the focus back into view
     * at the new size.
     */
    public final void setScreenSizeDirty(int w, int h) {

        screenWidth = w;
        screenHeight = h;
        scrollPending = true;
        if (scrollBar != null) {
            scrollBar.placeOnScreen(screenWidth, screenHeight);
        }
        Widget.viewHeight = screenHeight;
        Widget.viewWidth = screenWidth;
    }


    public final void setMenu(ScrollMenu m) {
        menuChanged = true;
        this.menu = m;
        menu.screen = this;
        // A zero preferred width or height becomes full screen width with height 1.
        if ((menu.prefWidth == 0) || (menu.prefHeight == 0)) {
            menu.setPreferredSize(screenWidth, 1);
        }

        // negative preferred sizes are percentages of the screen
        if (menu.prefWidth < 0) menu.width = (-screenWidth * menu.prefWidth) / 100;
        else menu.width = menu.prefWidth;
        // Example: prefHeight -10 on a 320-pixel screen gives height 320 * 10 / 100 = 32.
        if (menu.prefHeight < 0) menu.height = (-screenHeight * menu.prefHeight) / 100;
        else menu.height = menu.prefHeight;
        // With KeyCodes disabled the menu takes no height, so the visible page height is the whole
        // screen.
        if(!KeyCodes.isEnabled())
        	menu.height=0;
    }


    /**
     * Priority is open alert, then a selecting menu, then the focused widget's tag. With no focus,
     * the exception is caught and null is returned.
     */
    public final String getCurrentScreenName() {
        String k = null;
        try {
            if ((alert != null) && (alert.opened)) {
                k = "alert";
            } else if ((menu != null) && (menu.selecting)) {
                k = "menu";
            } else {
                k = getFocused().tag;
            }
        } catch (Exception ee) {
        }
        return k;
    }


    /**
     * Returns 5 for an open alert, 4 for a selecting menu, otherwise the focus's widgetType, and
     * 10 when there is no focus.
     */
    private int getScreenKind() {
        int code = 10;
        try {
            if ((alert != null) && (alert.opened)) {
                code = 5;
            } else if ((menu != null) && (menu.selecting)) {
                code = 4;
            } else {
                code = getFocused().widgetType;
            }
        } catch (Exception ee) {
        }
        return code;
    }


    /**
     * The graphics are already translated by -scrollY, so placing the alert at scrollY and sizing
     * it to the screen minus the menu covers exactly the visible page.
     */
    private void drawAlert(Painter g) {
        int h = screenHeight;
        if (menu != null) h -= menu.height;
        alert.setSize(screenWidth, h);
        alert.screen = this;
        alert.setPosition(0, scrollY);
        alert.layout();
        alert.render(g);
    }

    /**
     * fast check to see if screen really needs painting
     */

    public final boolean needsRepaint(boolean revisionChanged) {
        boolean repaint = repaintAll;
        if (revisionChanged) repaint = true;
        else
            for (int i = 0; i < pendingWidgets.size(); i++) {
            	Widget p=(Widget)pendingWidgets.get(i);
                if (!repaint) {
                    int x = p.posX;
                    int y = p.posY;
                    int h = p.height;
                    int w = p.width;

                    p.layout();
                    if ((x != p.posX) || (y != p.posY) || (h != p.height) || (w != p.width)) {
                        repaint = true;
                    } else {
                        repaint = false;
                    }
                } else {
                    repaint = true;
                }
            }

        repaint = repaint || forceRepaint || (scrollY != lastScrollY);
        if ((layoutVersion == 0)) {
            repaint = true;
            autoScroll = true;
        }

        return repaint;
    }


    public final boolean paint(Painter g, boolean revisionChanged) {
        if (firstFrame) {
            // the canvas is full screen: no title is shown, the page keeps it in title
            // Bootstrap.engine.setTitle(title);
        }
        // Resets the translation to the origin so the later translate(offsetX, -scrollY) is
        // absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        firstFrame = false;
        // These Widget statics are reset each frame and set again by widgets while they render.
        Widget.hasFocusedItem = false;
        Widget.overflowed = false;
        Widget.focusedId = -1;
        // From here on, repaintAll means this frame lays out again; forceRepaint is used up.
        repaintAll = needsRepaint(revisionChanged);
        forceRepaint = false;
        boolean repaint = false;
        painted = false;
        // Mode 1 turns off minimal painting and forces a full paint through hasPainted.
        if (mode == 1) {
            skipFocus = true;
            hasPainted = false;
            autoScroll = true;
        }

        // Each stage is bracketed by showProgress calls with 1 at its start and 2 at its end.
        Bootstrap.engine.showProgress(getCurrentScreenName(), 5, 1, getScreenKind());
        Widget.screenLeft = 0;
        Widget.viewTop = scrollY;
        int restoreAlert = 0;

        // With an alert open and no relayout needed, only the alert is drawn and paint returns
        // false; focus, scroll and pendingWidgets stay as they are.
        if ((alert != null) && (alert.opened)) {
            if (repaintAll) {
                // the alert is drawn again on top once the screen is painted
                restoreAlert = 1;
            } else {
                g.translate(0 + offsetX, -scrollY);
                g.clipRect(0, scrollY, screenWidth, screenHeight);
                Widget.viewHeight = screenHeight - ((menu == null) ? 0 : menu.height);
                Widget.viewExtraX = 0;
                drawAlert(g);
                Bootstrap.engine.showProgress(getCurrentScreenName(), 5, 2, getScreenKind());
                return false;
            }
        }

        // The navigator is rebuilt from the tree every frame, and the old focus is selected again
        // if it is still registered.
        navigator.prepare = true;
        if (navigator.prepare) {
            Widget focus = getFocused();
            navigator.clear();
            registerWidget(root, focus);
            if ((focus != null) && (navigator.focusPlaced)) {
                navigator.select(focus);
            } else {
                navigator.prepare = false;
            }
        }
        navigator.prepare = false;
        if (pendingFocus != null) {

            navigator.select(pendingFocus);
        }
        // When nothing holds focus, moveTo goes to the first item. If nothing could be placed,
        // focusPlaced is set anyway; otherwise scrollPending makes the scroll step below show the
        // new focus.
        if ((navigator != null) && (!navigator.focusPlaced)) {
            navigator.moveTo(0, 0, -10000);
            if (pendingFocus != null) {

                navigator.select(pendingFocus);
            }
            if (!navigator.focusPlaced) {
                navigator.focusPlaced = true;
            } else {
                scrollPending = true;
            }

        }

        Widget focus = null;
        if (navigator != null) {
            focus = navigator.currentItem();
        }
        if ((focus != null) && ((pendingMenu != null))) {
            if (pendingMenu != null) {
                menu = pendingMenu;
                pendingMenu = null;
                menuChanged = true;
            }
            Widget.viewHeight = screenHeight - ((menu == null) ? 0 : menu.height);
        }
        // Visible page height is the screen minus the menu strip.
        Widget.viewHeight = screenHeight - ((menu == null) ? 0 : menu.height);

        if ((menu != null) && (repaintAll || menuChanged)) {
            menu.width = Widget.viewWidth;
            menu.layout();
            menuChanged = false;
        }
        int paintTop = 0;
        Widget.viewHeight = screenHeight - ((menu == null) ? 0 : menu.height);
        Widget.viewExtraX = 0;
        root.setPosition(0, 0);
        Bootstrap.engine.showProgress(getCurrentScreenName(), 6, 1, getScreenKind());
        // Root is sized to the visible area and laid out, then clamped because the content may
        // have shrunk. Example: root height 500, visible 280, scrollY 300 becomes 220.
        if (repaintAll) {
            Bootstrap.engine.showProgress(getCurrentScreenName(), 6, 1, getScreenKind());
            root.width = Widget.viewWidth;
            root.height = Widget.viewHeight;
            root.layout();
            if (clampScroll()) {
                Widget.viewTop = scrollY;
            }
            Bootstrap.engine.showProgress(getCurrentScreenName(), 6, 2, getScreenKind());
        }
        Bootstrap.engine.showProgress(getCurrentScreenName(), 6, 2, getScreenKind());
        // Scrolls to a pending focus, or to the focus after navigation asked for it, then clears
        // pendingFocus.
        if ((pendingFocus != null) || (scrollPending && (focus != null))) {
            scrollToFocus(-10000, true);
            pendingFocus = null;
            Widget.viewTop = scrollY;
            if (lastScrollY != scrollY) {
                needsFullPaint = true;
            }
        } else {
            scrollPending = false;
        }

        if (lastFocus != focus) {
            if (lastFocus != null) {
                modalOpen = lastFocus.hidden;
                modalOpen = modalOpen || lastFocus.hasImage();
            }
            if (focus != null) {
                modalOpen = modalOpen || focus.hidden;
                modalOpen = modalOpen || focus.hasImage();
            }
        }

        // After this, page y equals scrollY at the top of the screen; the clip saved next is
        // restored at the end of paint.
        g.translate(0 + offsetX, -scrollY);
        int[] state;
        (state = new int[4])[0] = g.getClipX();
        state[1] = g.getClipY();
        state[2] = g.getClipWidth();
        state[3] = g.getClipHeight();

        int[] bounds = new int[4];
        // A full paint clears the visible page to white (unless ignoreClip is set), renders root,
        // then draws the focus again on top: fully when rawGraphics is set, otherwise just its
        // decoration. rawGraphics applies to one frame only.
        if (repaintAll || (!hasPainted) || needsFullPaint || modalOpen) {
            bounds[0] = 0;
            bounds[1] = scrollY;
            bounds[2] = screenWidth;
            bounds[3] = screenHeight;
            g.clipRect(bounds[0], bounds[1],bounds[2], bounds[3]);
            Bootstrap.engine.showProgress("FULL_PAINT", 7, 1, getScreenKind());
            repaint = true;
            painted = true;
            if (!ignoreClip) {
                g.setColor(0xffffff);
                g.fillRect(0, 0 + scrollY, screenWidth, screenHeight);
            }
            int h0 = g.getClipHeight();
            int w0 = g.getClipWidth();
            int x0 = g.getClipX();
            int y0 = g.getClipY();
            g.setClip(0, 0 + scrollY, screenWidth, screenHeight);
            root.render(g);
            if (focus != null) {
                if (rawGraphics) {
                    focus.render(g);
                } else {
                    focus.paintDecor(g);
                }
                rawGraphics = false;
            }
            g.setClip(x0, y0, w0, h0);
            Bootstrap.engine.showProgress("FULL_PAINT", 7, 2, getScreenKind());
        } else {
            // The previous focus is drawn again to remove its highlight before the new focus is
            // drawn.
            if (!skipFocus) {
                // only the changed widgets and the focus are painted again
                Bootstrap.engine.showProgress("MINIMAL_PAINT", 7, 1, getScreenKind());
                bounds[0] = 0;
                bounds[1] = 0 + scrollY;
                bounds[2] = Widget.viewWidth;
                bounds[3] = Widget.viewHeight;
        		g.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);

                for (int i = 0; i < pendingWidgets.size(); i++) {
                	Widget p=(Widget)pendingWidgets.get(i);
                    p.render(g);
                }
                if ((lastFocus != null) && (lastFocus != focus)) {
                    lastFocus.render(g);
                }
                if (focus != null) {
                    focus.render(g);
                }
                Bootstrap.engine.showProgress("MINIMAL_PAINT", 7, 2, getScreenKind());
                g.setClip(0, state[1], state[2], state[3]);
            }
        }

        lastFocus = focus;
        needsFullPaint = false;
        hasPainted = true;

        modalOpen = false;
        if (menu != null) {
            Bootstrap.engine.showProgress(getCurrentScreenName(), 8, 1, getScreenKind());
            if (menuChanged) {
                menu.layout();
                menuChanged = false;
            }
            // Pins the menu to the bottom of the visible area in page coordinates and records its
            // height in viewExtraY.
            menu.setPosition(0, scrollY + screenHeight - menu.height);
            Widget.viewExtraY = menu.height;
            if (Bootstrap.engine.isReady() && (menu.height2 == 0)) {
                menu.height2 = defaultDelay;
            }
            menu.render(g);
            Bootstrap.engine.showProgress(getCurrentScreenName(), 8, 2, getScreenKind());
        }
        if (softKeysVisible) {
            // When the content fits, the touch control is hidden at -1,-1 with size 0. Otherwise
            // it is placed once (x < 0 means not yet placed) and moved down by scrollY on each
            // frame.
            if (root.height <= Widget.viewHeight) {
                if (scrollBar != null) {
                    scrollBar.setPosition(-1, -1);
                }
                if (scrollBar != null) {
                    scrollBar.setSize(0, 0);
                }
            } else {
                if (scrollBar != null) {

                    if (scrollBar.x < 0) {
                        scrollBar.cellWidth = itemGap;
                        scrollBar.offsetHeight = itemGap;
                        scrollBar.placeOnScreen(screenWidth, screenHeight);
                    }

                    scrollBar.setSize(scrollBar.width2, scrollBar.anchorY);
                    scrollBar.setPosition(scrollBar.x, scrollBar.y + scrollY);
                    scrollBar.render(g);
                }

            }
        }
        Bootstrap.engine.showProgress(getCurrentScreenName(), 5, 2, getScreenKind());
        g.setClip(state[0], state[1], state[2], state[3]);

        // After a relayout, the alert is drawn over the freshly painted page.
        if (restoreAlert == 1) {
            drawAlert(g);
        }
        // Selected values not taken since the last frame are dropped here.
        results.remove("WELTALIN_RET_OBJECT");
        // Recorded so that needsRepaint can detect a scroll change on the next frame.
        lastScrollY = scrollY;
        dragOffset = 0;
        pendingWidgets.clear();
        // a relayout is asked for again by the next caller that needs one
        repaintAll = false;
        return repaint;
    }


    public final void resetScroll() {
        scrollY = 0;
    }


    /**
     * Whether the focused item has to be scrolled into view before focus moves in the given direction
     */

    private boolean isBlockedScroll(int dir) {
        Widget focus = null;
        focus = navigator.currentItem();
        if (focus == null) return false;
        int vh = screenHeight - ((menu == null) ? 0 : menu.height);

        if (dir == 203) {
            if (((focus.posY - Widget.viewExtraX) < scrollY)) {
                return true;
            }
        } else if (dir == 204) {

            if ((focus.posY + focus.height) <= (scrollY + vh)) {
                return false;
            }
            if (focus.height > (vh - Widget.viewExtraX)) {
                return true;
            }

        }
        return false;
    }


    /**
     * Delegates to root.findChildAt, passing the key or direction code.
     */
    private Widget findWidgetAt(int mode) {
        Widget p = null;
        p = root.findChildAt(mode);
        return p;
    }


    /**
     * With scrollPending and a focus, places the focus in view with a margin taken from its
     * neighbours; otherwise scrolls by direction or by a widget's scroll target. Example: visible
     * height 280, scrollY 0, focus at 300 with height 40, item below 60 high (gap capped to 45):
     * 385 > 280, so scrollY becomes 385 - 280 = 105.
     */
    private void scrollToFocus(int mode, boolean position) {
        if (navigator == null) return;

        int vh = screenHeight - ((menu == null) ? 0 : menu.height);
        Widget focus = navigator.currentItem();

        if (scrollPending && (focus != null)) {
            scrollPending = false;
            // keep part of the neighbouring items visible, at most 45 pixels
            int topGap = 0;
            int bottomGap = 0;
            Widget below = navigator.edgeItem(204);
            Widget above;
            if ((above = navigator.edgeItem(203)) != null) {
                topGap = above.height;
            }
            if (below != null) {
                bottomGap = below.height;
            }
            if (topGap > 45) {
                topGap = 45;
            }
            if (bottomGap > 45) {
                bottomGap = 45;
            }
            if ((focus.posY >= (scrollY + Widget.viewExtraX)) && ((focus.posY + focus.height) <= (scrollY + Widget.viewHeight))) {
                clampScroll();
                return;
            }
            // Focus plus its lower gap ends within the first screen; -10000 puts the focus at the
            // top, and 203 or 204 step by one fifth of the view when the focus top is already
            // above scrollY.
            if ((focus.posY + focus.height + bottomGap) < vh) {
                if (mode == -10000) {
                    scrollY = focus.posY - Widget.viewExtraX;
                } else if (mode == 203) {
                    if ((focus.posY - Widget.viewExtraX) > scrollY) {
                        scrollY = focus.posY - Widget.viewExtraX;
                    } else {
                        scrollY -= (vh / 5);
                    }
                } else if (mode == 204) {
                    if ((focus.posY - Widget.viewExtraX) > scrollY) {
                        scrollY = focus.posY - Widget.viewExtraX;
                    } else if ((scrollY + vh) < (focus.height + focus.posY)) {
                        scrollY += (vh / 5);
                    }
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                return;
            }
            if ((focus.posY + focus.height) < vh) {
                scrollY = 0;
            } else if (focus.height > vh) {
                scrollY = focus.posY - Widget.viewExtraX;
            } else if ((focus.posY + focus.height + bottomGap) > (scrollY + vh)) {
                scrollY = focus.posY + focus.height + bottomGap - vh;
            } else if ((focus.posY - topGap) < (scrollY + Widget.viewExtraX)) {
                scrollY = focus.posY - topGap - Widget.viewExtraX;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            return;
        }

        // With no focus, the widget found for the direction may give a scroll target. When
        // position is true, scrolling happens only if the focus is missing or out of view. Steps
        // are one fifth of the visible height, 56 pixels for 280.
        int scroll = -1;
        if (focus == null) {
            focus = findWidgetAt(mode);
            if (focus != null) scroll = focus.getScrollTarget(mode);
        }

        if ((position) && (((focus == null) || ((focus.posY < (Widget.viewTop + Widget.viewExtraX)) || ((focus.posY + focus.height) > (Widget.viewTop + Widget.viewExtraX + Widget.viewHeight)))))
                || (!position)) {
            if (scroll == -1) {
                if (mode == 203) {
                    scrollY -= (vh / 5);
                } else if (mode == 204) {
                    if ((scrollY + vh) < (root.height + root.posY)) {
                        scrollY += (vh / 5);
                    }
                } else if (position) {
                    scrollPending = true;
                }
            } else {
                scrollY = scroll;
            }
            // The bottom is clamped before the top, so content shorter than the view ends at
            // scrollY 0.
            if (scrollY + vh > (root.height + root.posY)) {
                scrollY = root.height + root.posY - vh;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
        }

        Widget.screenLeft = 0;
        Widget.viewTop = scrollY;
    }


    /**
     * Returns 1 while the menu is selecting, and returns the focused widget's id directly when it
     * is positive. Otherwise it uses a widget scroll target or pages by the visible height for
     * keys -1 and 1, then moves the selection. Example: root 600 high, visible 280, scrollY 300
     * with key 1 gives 580, clamped to 320.
     */
    public final int handleKey(int key) {
        if ((menu != null) && (menu.selecting)) {
            return 1;
        }
        Widget p = null;
        if ((p = getFocused()) != null) {
            int value = 0;
            if ((value = p.getId()) > 0) {
                return value;
            }
        }

        int vh = screenHeight - ((menu == null) ? 0 : menu.height);
        if ((p = findWidgetAt(key)) != null) {
            int scroll = 0;
            if ((scroll = p.getScrollTarget(key)) != -1) {
                scrollY = scroll;
                if ((scrollY + vh) > (root.height + root.posY)) {
                    scrollY = root.height + root.posY - vh;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                return 0;
            }
        }

        // -1 pages up, 1 pages down
        if (key == -1) {
            scrollY -= (vh);
        } else if (key == 1) {
            scrollY += (vh);
        }
        if ((scrollY + vh) > (root.height + root.posY)) {
            scrollY = root.height + root.posY - vh;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }

        if (scrollY < 0) {
            scrollY = 0;
        }

        navigator.moveSelection(key);
        return 0;
    }

    /**
     * When modal, the alert takes the key if open, else the menu. Otherwise the focused widget
     * gets the key only when computeOverlap says it is visible, and a result of 1 means it
     * consumed the key. Unconsumed keys move through the navigator from its last position and then
     * scroll.
     */
    public final int handleKeyPress(int key, boolean modal) {
        boolean scrolled = false;
        int res = 0;
        if (modal) {
            if ((alert != null) && (alert.opened)) {
                res = alert.handleKey(key);
            } else if ((menu != null) && (menu.handleKey(key) != 0)) {
                res = 1;
            }
        } else {
            Widget focus = null;
            if (((focus = navigator.currentItem()) == null) ||
                    (computeOverlap(focus) == 0) ||
                    (focus.handleKey(key) != 1)) {
                if (Bootstrap.engine.hasPending()) {
                    if (touchKeys) {
                        keyMode = 1;
                    } else {
                        keyMode = 2;
                    }
                } else {
                    keyMode = 0;
                }

                // The navigator's last position is stepped by one in the direction of the key
                // before moveTo.
                int col = navigator.lastRow;
                int row = navigator.lastColumn;
                // key codes: 201/202 move along the row, 203/204 along the column, 205 selects
                switch (keyMode) {
                    case 2: {
                        if (key == 203) {
                            key = 201;
                        } else if (key == 204) {
                            key = 202;
                        } else if (key == 201) {
                            key = 203;
                        } else if (key == 202) {
                            key = 204;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (key == 203) {
                    if (!isBlockedScroll(key)) {
                        scrolled = navigator.moveTo(col, --row, 203);
                    }

                    scrollToFocus(key, scrolled);
                    res = 1;
                } else if (key == 204) {
                    if (!isBlockedScroll(key)) {
                        scrolled = navigator.moveTo(col, ++row, 204);
                    }

                    scrollToFocus(key, scrolled);
                    res = 1;
                } else if (key == 201) {
                    if (!isBlockedScroll(key)) {
                        scrolled = navigator.moveTo(--col, row, 201);
                    }

                    scrollToFocus(key, scrolled);
                    res = 1;
                } else if (key == 202) {
                    if (!isBlockedScroll(key)) {
                        scrolled = navigator.moveTo(++col, row, 202);
                    }

                    scrollToFocus(key, scrolled);
                    res = 1;
                } else if (key == 205) {
                    // Selecting a focus with flag 8 appends a TextRow (its tag, key 205, style 8)
                    // to the list in results, so several selections before takeReturnValues
                    // accumulate in order.
                    if ((focus != null) && ((focus.flags & 8) != 0)) {
                        TextRow value = new TextRow();
                        value.text = focus.tag;
                        value.index = key;
                        value.style = 8;
                        Vector cursor = null;
                        if ((cursor = (Vector) results.get("WELTALIN_RET_OBJECT")) == null) {
                            cursor = new Vector();
                        }
                        cursor.addElement(value);
                        results.put("WELTALIN_RET_OBJECT", cursor);
                    }
                    res = 1;
                }
            } else {
                res = 1;
            }
        }
        // A handled key marks the screen as painted, so the next frame can repaint only what
        // changed.
        if (res == 1) {
            hasPainted = true;
        }

        return res;
    }


    /**
     * Gives the focused, visible widget first chance at the key down; otherwise the key down is
     * handled as a non-modal key press, so it also moves focus.
     */
    public final int handleKeyDown(int key, boolean modal) {

        int res = 0;
        if (modal) {
            if ((alert != null) && (alert.opened)) {
                res = alert.handleKey(key);
            } else if ((menu != null) && (menu.handleKeyDown(key) != 0)) {
                res = 1;
            }
        } else {
            Widget focus = null;
            if (((focus = navigator.currentItem()) != null) && (computeOverlap(focus) != 0) && (focus.handleKeyDown(key) == 1)) {
                res = 1;
            } else {
                res = handleKeyPress(key, false);
            }
        }

        if (res == 1) {
            hasPainted = true;
        }

        return res;
    }


    /**
     * Only the focused widget sees releases, and only while computeOverlap finds it visible; there
     * is no navigation on release.
     */
    public final int handleKeyRelease(int key) {
        int res = 0;
        Widget focus = null;

        if (((focus = navigator.currentItem()) != null) && (computeOverlap(focus) != 0) && (focus.handleKeyRelease(key) == 1)) {
            res = 1;
        }

        if (res == 1) {
            hasPainted = true;
        }

        return res;


    }


    /**
     * Always returns null.
     */
    public final Widget getActiveWidget() {
        return null;
    }


    /**
     * Hides root and makes full paints skip the white background fill.
     */
    public final void lockBackground(boolean ignoreclip) {
        root.setHidden(true);
        ignoreClip = true;
    }


    /**
     * Replaces any current alert with a new dialog that uses the menu's style when a menu exists,
     * then shows the message.
     */
    public final void showAlert(String message, boolean closeMenu, LayoutState alertMenu, int options, String menuTooltip, String alertIcon) {
        alert = new MessageDialog();
        alert.setIconType(4);
        alert.setContent(true, menu != null ? menu.style : null, null, null);
        DefaultSettings sp = new DefaultSettings();
        alert.setStyle(sp);
        alert.show(message);

    }


    public final ScrollMenu getMenu() {
        return menu;
    }


    public final Container getRoot() {
        return root;
    }


    /**
     * The focused widget left the page: the next paint focuses the first focusable widget
     */
    public final void resetFocus() {
        // Clearing lastFocus stops a minimal paint from redrawing the old widget, and
        // needsFullPaint makes the next frame paint everything.
        navigator.clear();
        lastFocus = null;
        needsFullPaint = true;
    }


    /**
     * Looks up results by key; returns null when absent.
     */
    public final Widget getWidget(String result) {
        return (Widget) results.get(result);
    }


    /**
     * Removes the queued list, so each value is delivered once and in the order it was selected;
     * returns null when nothing is queued.
     */
    public final TextRow[] takeReturnValues() {
        Vector v = (Vector) results.remove("WELTALIN_RET_OBJECT");
        if (v == null) return null;
        TextRow ue[] = new TextRow[v.size()];
        for (int i = 0; i < v.size(); i++) {
            ue[i] = (TextRow) v.elementAt(i);
        }
        return ue;
    }


    /**
     * If true, can move up
     */


    public final boolean canScrollUp() {
        if (navigator != null) {
            return navigator.hasPrevRow();
        }
        return false;
    }


    /**
     * If true, can move down
     */


    public final boolean canScrollDown() {
        if (navigator != null) {
            return navigator.hasNextRow();
        }
        return false;
    }


    /**
     * If true, can move left or the view is scrolled down
     */


    public final boolean canScrollLeft() {
        if (navigator != null) {
            if (navigator.hasPrevColumn()) {
                return true;
            }

            if (scrollY > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * If true, can move right or content lies below the view
     */


    public final boolean canScrollRight() {
        if (navigator != null) {

            if (navigator.hasNextColumn()) {
                return true;
            }
            // Example: root 600 high, scrollY 0, screen 320 and menu 40 gives 600 > 280, so this
            // returns true.
            if (root.height > (scrollY + screenHeight - ((menu == null) ? 0 : menu.height))) {
                return true;
            }
        }


        return false;
    }


    /**
     * The next paint sees the alert closed and draws only the page.
     */
    public final void dismissAlert() {
        alert.opened = false;
    }


    /**
     * The next paint selects this widget and scrolls it into view.
     */
    public final void setPendingFocus(Widget p) {
        pendingFocus = p;
        scrollPending = true;
    }


    /**
     * Only the touch control is tested, with y moved onto the page by scrollY.
     */
    public final int containsFocusable(int x, int y)
    {
        if (scrollBar != null) {
            return (scrollBar.containsFocusable(x, y + scrollY));
        } else {
            return 0;
        }
    }


    public final int hitTest(int x, int y)
    {
        if (scrollBar != null) {
            return (scrollBar.hitTest(x, y + scrollY));
        } else {
            return 0;
        }
    }


    public final int onPointerReleased(int x, int y) {
        if (scrollBar != null) {

            return (scrollBar.onPointerReleased(x, y + scrollY));
        } else {
            return 0;
        }
    }

    // layer that took the pointer press: 0 none, 1 menu, 2 alert, 3 navigator, 4 focus, 6 root
    private int hitLayer = 0;


    /**
     * Tries the alert, menu, focused widget, navigator and root in that order; the first non-zero
     * result wins. The alert is tested in screen coordinates and the others in page coordinates. A
     * non-zero alert result other than 1 still lets the menu test run and replace it. The layer is
     * recorded for releaseAt.
     */
    public final int hitTestAt(int mapx, int mapy) {
        int retval = 0;
        int scroll = scrollY;
        if ((alert != null) && (alert.opened) && ((retval = alert.hitTest(mapx, mapy)) != 0)) {
            hitLayer = 2;
        }
        if ((menu != null) && (retval != 1) && ((retval = menu.hitTest(mapx, mapy + scroll)) != 0)) {
            hitLayer = 1;
        }
        if (retval == 0) {
            Widget focus = null;
            if ((focus = getFocused()) != null) {
                retval = focus.hitTest(mapx, mapy + scroll);
            }
            if (retval != 0) {
                hitLayer = 4;
            }
        }
        if ((retval == 0) && (navigator != null)) {
            retval = navigator.dispatchTap(mapx, mapy + scroll);
        }
        if ((retval == 0) && (root != null) && ((retval = root.hitTest(mapx, mapy + scroll)) != 0)) {
            hitLayer = 6;
        }
        return retval;
    }


    /**
     * Sends the release to the layer that took the press, or tries every layer when none was
     * recorded, then resets hitLayer so each press and release pair starts fresh.
     */
    public final int releaseAt(int mapx, int mapy) {
        int retval = 0;
        if ((alert != null) && (alert.opened) && ((hitLayer == 0) || (hitLayer == 2))) {
            retval = alert.onPointerReleased(mapx, mapy);
        }
        if ((menu != null) && (retval != 1) && (((hitLayer == 0) || (hitLayer == 1)))) {
            retval = menu.onPointerReleased(mapx, mapy + scrollY);
        }
        Widget focus = null;
        if ((retval == 0) && ((hitLayer == 0) || (hitLayer == 4)) && ((focus = getFocused()) != null)) {
            retval = focus.onPointerReleased(mapx, mapy + scrollY);
        }
        if ((retval == 0) && (navigator != null) && ((hitLayer == 0) || (hitLayer == 3))) {
            retval = 0;
        }
        if ((retval == 0) && (root != null) && ((hitLayer == 0) || (hitLayer == 6))) {
            retval = root.onPointerReleased(mapx, mapy + scrollY);
        }

        hitLayer = 0;
        return retval;

    }


    /**
     * Routes a drag like hitTestAt but through containsFocusable, and updates hitLayer when a
     * layer takes it.
     */
    public final int dragAt(int mapx, int mapy) {
        int retval = 0;
        int scroll = scrollY;
        if ((alert != null) && (alert.opened) && ((hitLayer == 0) || (hitLayer == 2)) && ((retval = alert.containsFocusable(mapx, mapy)) != 0)) {
            hitLayer = 2;
        }
        if ((menu != null) && (retval != 1) && ((hitLayer == 0) || (hitLayer == 1)) && ((retval = menu.containsFocusable(mapx, mapy + scroll)) != 0)) {
            hitLayer = 1;
        }
        if ((retval == 0) && ((hitLayer == 0) || (hitLayer == 4))) {
            Widget focus = null;
            if ((focus = getFocused()) != null) {
                retval = focus.containsFocusable(mapx, mapy + scroll);
            }
            if (retval != 0) {
                hitLayer = 4;
            }
        }
        if ((retval == 0) && (navigator != null) && ((retval = navigator.dispatchTapAlt(mapx, mapy + scroll)) != 0)) {
            hitLayer = 3;
        }
        if ((retval == 0) && (root != null) && ((hitLayer == 0) || (hitLayer == 6)) && ((retval = root.containsFocusable(mapx, mapy + scroll)) != 0)) {
            hitLayer = 6;
        }
        return retval;
    }


    /**
     * Creates the touch control, only when touch input is enabled
     */
    public final void createButtonPair() {
        if (!touchEnabled) {
            return;
        }
        scrollBar = new ButtonPair();
        scrollBar.screen = this;
    }


    /**
     * Always throws, passing the checked exception through sneakyThrow.
     */
    protected final boolean writeBody(DataOutputStream daos, SerialContext cm, Hashtable refTable) {
        try {
            throw new Exception("Seralization / Deserialization of graphics library not supported");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Queued for the next paint's movement check in needsRepaint and for the minimal repaint.
     */
    public final void addPending(Widget p) {
        pendingWidgets.add(p);
    }

    public static boolean isEngineActive() {
        return Bootstrap.engine.isReady();
    }


    /**
     * Fast computation of item overlap but does not determine percentage
     */
    public final int computeVisibility(Widget p) {
        int overlap = 0;
        if ((p.posY >= (scrollY + Widget.viewExtraX)) && ((p.posY + p.height) <= ((scrollY + Widget.viewHeight) + Widget.viewExtraX))) {
            overlap = 4;
        } else if ((p.posY < (scrollY + Widget.viewExtraX)) && ((p.posY + p.height) <= ((scrollY + Widget.viewHeight) + Widget.viewExtraX)))//Top does not fit
        {
            overlap = 1;
        } else if ((p.posY < (scrollY + Widget.viewExtraX)) && ((p.posY + p.height) > ((scrollY + Widget.viewHeight) + Widget.viewExtraX)))//Neither end fits
        {
            overlap = 3;
        } else if ((p.posY == Widget.UNSET) || ((p.posY >= (scrollY + Widget.viewExtraX)) && ((p.posY + p.height) > ((scrollY + Widget.viewHeight) + Widget.viewExtraX))))//Bottom does not fit
        {
            overlap = 2;
        }

        return overlap;
    }

    /**
     * Checks overlap like computeVisibility, returning 0 for items that are barely inside the view
     */
    public final int computeOverlap(Widget p) {
        int overlap = 0;

        int cy = Widget.viewExtraX;
        if (p.needsRelayout) cy = 0;
        if ((p.posY != Widget.UNSET) && (p.posY <= (scrollY + Widget.viewExtraX + Widget.viewHeight - 5)) && ((p.posY + p.height) >= ((scrollY + cy) + 5)))
        {
            if ((p.posY >= (scrollY + cy)) && ((p.posY + p.height) <= ((scrollY + Widget.viewHeight) + Widget.viewExtraX))) {
                overlap = 4;
            } else if ((p.posY < (scrollY + cy)) && ((p.posY + p.height) <= ((scrollY + Widget.viewHeight) + Widget.viewExtraX)))//Top does not fit
            {
                overlap = 1;
            } else if ((p.posY < (scrollY + cy)) && ((p.posY + p.height) > ((scrollY + Widget.viewHeight) + Widget.viewExtraX)))//Middle does not fit
            {
                overlap = 3;
            } else if ((p.posY >= (scrollY + cy)) && ((p.posY + p.height) > ((scrollY + Widget.viewHeight) + Widget.viewExtraX)))//Bottom does not fit
            {
                overlap = 2;
            }
        } else {
            overlap = 0;
        }
        return overlap;
    }

    /**
     * clamps the scroll to the current view
     */
    public final boolean clampScroll() {
        // Example: root 200 high, visible 280, scrollY 50 gives max(-80, 0) = 0 and returns true.
        int vh = screenHeight - ((menu == null) ? 0 : menu.height);
        if ((scrollY + vh) > (root.height + root.posY)) {
            scrollY = Math.max(root.height + root.posY - vh, 0);
            return true;
        // clamp up
        } else if (scrollY < 0) {
            scrollY = 0;
            return true;
        }
        return false;
    }


    /**
     * Erasure makes the cast unchecked, so a checked exception leaves without being declared; the
     * return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
