/*
 * Drives one page of the application. It takes lifecycle, key, pointer, command, network and timer
 * events from the host engine, passes them on to the listener object when that listener is a
 * DefaultHandler, and keeps one or more ScreenManager instances sized and repainted. Most handlers
 * set the static pendingUpdate flag to true and let the callee clear it. If the flag is still set
 * afterwards, they call invalidate(), which bumps a revision that paint() compares on its next
 * run. setListener marks the page dirty so that paint() runs refresh() first. Input that arrives
 * after the listener changed since the last sendKey or startDrag is dropped.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.EventRouter;
import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrMethod;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.TextRow;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextEditor;
import com.weltalin.mitr.j2me.ui.widget.Widget;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Subclasses supply start(). The lifecycle and input entry points declared here are final, so the
 * overridable hooks in this class are start, onRefresh, onDataReady, onCustomEvent and
 * onIndexChanged.
 */
public abstract class Mobilet extends DefaultEventHandler
{
  /**
   * Identifies the page in logging, storage lookups, timers, posted messages and page closing. It
   * is also copied into every screen title and into currentContext when an entry point runs.
   */
  public String pageName;
  public AppEngine host;
  public ScreenManager screen;
  /**
   * Ids of requests sent by requestGprsCode. onConnectionError handles a packet only if its id is
   * here or its kind is 100, and removes the id so each reply is handled once.
   */
  private Hashtable pendingRequests = new Hashtable(2);
  private Mobilet parent;
  private Vector children;
  private boolean loading = false;
  /**
   * Screens stacked below the current screen, filled only by setScreens. It is null when there is
   * a single screen, so every use checks for null.
   */
  private MitrVector subScreens = null;
  private Object listener = null;
  /**
   * Listener captured by sendKey and startDrag. keyPressed, keyReleased, processCommands and
   * continueDrag return early when it differs from listener, so the rest of a key or drag sequence
   * never reaches a listener installed midway.
   */
  private Object lastListener = null;
  /**
   * Set by setListener; paint() consumes it by calling refresh() before drawing.
   */
  private boolean dirty = false;
  /**
   * Shared by all pages; forces a redraw on the next paint and is cleared at the end of every
   * paint.
   */
  public static boolean needsRepaint = true;
  /**
   * Set to the page name, or to the context argument in onEvent, each time an entry point runs.
   */
  public static String currentContext = null;
  public static final MitrHashtable stringTable = new MitrHashtable();
  /**
   * Routes pointer events between startDrag, continueDrag and handleEvent. 0 means undecided, 1
   * means the screen's focusable handling took the gesture, 2 means the listener path, and 3 means
   * the hit-test and drag path. handleEvent resets it to 0 when the gesture ends.
   */
  private int navMode = 0;
  private int prevRevision = -1;
  /**
   * Incremented by invalidate(); paint compares it with prevRevision to tell the screens whether
   * content changed, then copies it over.
   */
  private int revision = 0;
  /**
   * Shared by all pages. Set to true before a handler runs and cleared by hooks that changed
   * nothing; when it survives the call, invalidate() is called.
   */
  public static boolean pendingUpdate = false;
  /**
   * Starts at -1, so the first paint sees themeVersion 0 as a change and marks every screen dirty.
   * It is static, so it is shared across pages.
   */
  private static int lastScheme = -1;
  public static int themeVersion = 0;
  /**
   * Reset to zero by paint and invalidate; invalidate sets refreshRequested only while it is zero.
   */
  private int updateCount = 0;
  /**
   * Set by invalidate(); forces a relayout of all screens on the next paint, which clears it.
   */
  private boolean refreshRequested = false;
  /**
   * Error text left by onConnectionError and shown as an alert by the next refresh().
   */
  private String pendingMessage = null;
  /**
   * Horizontal margin used by the last paint. Pointer x coordinates are shifted left by it, and a
   * change of margin triggers relayout and rescaling of the scroll position.
   */
  private int scrollPos = 0;
  /**
   * Screen height that the current scrollY refers to; set lazily on the first paint and updated
   * whenever the margin changes.
   */
  private int viewHeight = 0;
  /**
   * Y of the previous continueDrag event. Zero means no anchor, so the first move of a drag is
   * never treated as a swipe.
   */
  private int dragAnchor = 0;
  private Random random = null;
  /**
   * Set when a paint was forced by a size change or rotation, so that the following paint is
   * forced once more and clears the drag anchor.
   */
  private boolean scrolling = false;
  /**
   * Chooses which host dimensions getX and getY return. Rotation handling applies only in phase 0,
   * and enter() sets phase 1.
   */
  private int phase;

  /**
   * Marking dirty makes the next paint run refresh() for the new listener. Because lastListener
   * now differs, any key or drag sequence in progress is dropped until the next sendKey or
   * startDrag.
   */
  public final void setListener(Object listener)
  {
    this.dirty = true;
    this.listener = listener;
  }

  public abstract void start(MitrObject args, Mobilet source);

  /**
   * Setting phase 1 before start() makes getX and getY use the unswitched orientation and keeps
   * isRotated false for this page.
   */
  public final void enter(MitrObject args, boolean flag, Mobilet source)
  {
    currentContext = this.pageName;
    this.phase = 1;
    start(args, source);
  }

  /**
   * layout recomputes the sizes from getX and getY, so the new phase takes effect at once.
   */
  public final void setPhase(int phase)
  {
    this.phase = phase;
    layout(getX(), getY());
  }

  /**
   * start() gets this page as its source. Any throwable is logged, not propagated, and
   * invalidate() runs afterwards in every case.
   */
  protected final void initialize(String name, String title, MitrObject args, AppEngine engine, boolean flag, boolean otherFlag)
  {
    currentContext = name;
    this.pageName = name;
    this.host = engine;
    logEvent(16, 1, 0);
    try
    {
      start(args, this);
    }
    catch (Throwable ex)
    {
      logError("Init");
      logException(ex);
    }
    logEvent(16, 2, 0);
    invalidate();
  }

  /**
   * Default refresh hook for non-DefaultHandler listeners; clearing the flag means refresh() will
   * not invalidate.
   */
  protected void onRefresh()
  {
    pendingUpdate = false;
  }

  /**
   * A DefaultHandler listener gets onFinish and the page invalidates unless the handler cleared
   * pendingUpdate. Any other non-null listener leaves the decision to onRefresh. With no listener,
   * nothing is invalidated.
   */
  public final void refresh()
  {
    this.currentContext = this.pageName;
    logEvent(20, 1, 0);
    try
    {
      pendingUpdate = true;
      if ((this.listener instanceof DefaultHandler))
        ((DefaultHandler)this.listener).onFinish();
      else if (this.listener != null)
        onRefresh();
      else
        pendingUpdate = false;
      if (pendingUpdate)
        invalidate();
    }
    catch (Throwable ex)
    {
      logError("Refresh:");
      logException(ex);
    }
    // This runs outside the try block, so a queued error message still appears when the handler
    // threw. It is cleared even when an alert is already open, so that message is discarded.
    if (this.pendingMessage != null)
    {
      if ((this.screen.alert == null) || (!this.screen.alert.opened))
        this.screen.showAlert(this.pendingMessage, true, null, 4, null, null);
      this.pendingMessage = null;
    }
    logEvent(20, 2, 0);
  }

  /**
   * Only logs an event-18 begin/end pair; no listener method is called.
   */
  protected final void finish()
  {
    this.currentContext = this.pageName;
    logEvent(18, 1, 0);
    try
    {
      pendingUpdate = true;
      pendingUpdate = false;
      if (false != false)
        invalidate();
    }
    catch (Throwable ex)
    {
      logError("FinalizeMobilet:");
      logException(ex);
    }
    logEvent(18, 2, 0);
  }

  /**
   * pause and resume share this body, which always invalidates; they differ only in their error
   * label.
   */
  public final void pause()
  {
    this.currentContext = this.pageName;
    logEvent(19, 1, 0);
    logEvent(22, 1, 0);
    try
    {
      pendingUpdate = true;
      if (true != false)
        invalidate();
    }
    catch (Throwable ex)
    {
      logError("PauseApp:");
      logException(ex);
    }
    logEvent(22, 2, 0);
    logEvent(19, 2, getBusyFlag());
  }

  public final void resume()
  {
    this.currentContext = this.pageName;
    logEvent(19, 1, 0);
    logEvent(22, 1, 0);
    try
    {
      pendingUpdate = true;
      if (true != false)
        invalidate();
    }
    catch (Throwable ex)
    {
      logError("Resume App:");
      logException(ex);
    }
    logEvent(22, 2, 0);
    logEvent(19, 2, getBusyFlag());
  }

  /**
   * Stops any ticker on the outgoing screen first. The new screen then gets the page title and the
   * current phase size, and gets a button pair only when the engine is ready.
   */
  public final void setScreen(ScreenManager newScreen)
  {
    if ((this.screen != null) && (this.screen.tickerActive))
    {
      Bootstrap.engine.showNotice("T_i_c_K_R_t_I_m_R_o_N", "T_i_c_K_R_t_I_m_R_o_N");
      this.screen.tickerActive = false;
    }
    this.screen = newScreen;
    this.screen.needsFullPaint = true;
    this.screen.title = this.pageName;
    // Splash failures are swallowed so that the screen switch still completes.
    try
    {
      Bootstrap.startSplash();
    }
    catch (Throwable ex)
    {
    }
    this.screen.setScreenSize(getX(), getY());
    if (Bootstrap.engine.isReady())
      this.screen.createButtonPair();
    // A single screen means there is nothing below it to paint.
    this.subScreens = null;
  }

  /**
   * Phase 1 uses the unswitched width, phase 2 uses the host width hint, and phase 0 or any other
   * value uses the switched width.
   */
  private int getX()
  {
    switch (this.phase)
    {
    case 1:
      return this.host.host.getWidthForOrientation(false);
    case 2:
      return this.host.host.getWidthHint();
    }
    return this.host.host.getWidthForOrientation(true);
  }

  /**
   * Phases 1 and 2 both use the unswitched height; any other phase uses the switched height.
   */
  private int getY()
  {
    switch (this.phase)
    {
    case 1:
      return this.host.host.getHeightForOrientation(false);
    case 2:
      return this.host.host.getHeightForOrientation(false);
    }
    return this.host.host.getHeightForOrientation(true);
  }

  /**
   * The list must be non-empty. Its last element becomes the current screen and the rest stay in
   * order as sub-screens; for example [A, B, C] gives screen C and subScreens [A, B], while a
   * one-element list leaves subScreens null.
   */
  public final void setScreens(MitrVector screens)
  {
    for (int i = 0; i < screens.size(); i++)
      ((ScreenManager)screens.get(i)).needsFullPaint = true;
    if ((this.screen != null) && (this.screen.tickerActive))
    {
      Bootstrap.engine.showNotice("T_i_c_K_R_t_I_m_R_o_N", "T_i_c_K_R_t_I_m_R_o_N");
      this.screen.tickerActive = false;
    }
    this.screen = ((ScreenManager)screens.get(screens.size() - 1));
    try
    {
      Bootstrap.startSplash();
    }
    catch (Throwable ex)
    {
    }
    this.subScreens = new MitrVector();
    ScreenManager sub = null;
    // Every screen, the last one included, is sized and titled here before the last one is removed
    // from the sub-screen list.
    for (int i = 0; i < screens.size(); i++)
    {
      sub = (ScreenManager)screens.get(i);
      sub.setScreenSize(getX(), getY());
      sub.title = this.pageName;
      this.subScreens.add(sub);
      if (Bootstrap.engine.isReady())
        sub.createButtonPair();
    }
    // the topmost screen is the current one, not a sub-screen
    this.subScreens.removeAt(this.subScreens.size() - 1);
    if (this.subScreens.size() == 0)
      this.subScreens = null;
  }

  /**
   * The arguments are not read. Sizes come from getX and getY for the current phase, every screen
   * is marked for a full repaint, and a DefaultHandler listener gets onReset followed by
   * invalidate unless it clears pendingUpdate.
   */
  public final void layout(int width, int height)
  {
    markDirty();
    if (this.screen != null)
    {
      this.screen.repaintAll = true;
      this.screen.setScreenSizeDirty(getX(), getY());
    }
    if (this.subScreens != null)
      for (int i = 0; i < this.subScreens.size(); i++)
      {
        ScreenManager sub = (ScreenManager)this.subScreens.get(i);
        sub.repaintAll = true;
        sub.setScreenSizeDirty(getX(), getY());
      }
    try
    {
      pendingUpdate = true;
      logEvent(22, 1, 0);
      if ((this.listener instanceof DefaultHandler))
        ((DefaultHandler)this.listener).onReset();
      else if (this.listener != null)
        pendingUpdate = false;
      else
        pendingUpdate = false;
      if (pendingUpdate)
        invalidate();
    }
    catch (Throwable ex)
    {
      logError("Layout:");
      logException(ex);
    }
  }

  /**
   * Only when rotated, the codes are remapped as 201→203, 202→204, 203→202 and 204→201; all other
   * codes pass through unchanged.
   */
  private int swapKeyDirection(int key)
  {
    if (isRotated())
      switch (key)
      {
      case 201:
        return 203;
      case 202:
        return 204;
      case 203:
        return 202;
      case 204:
        return 201;
      }
    return key;
  }

  /**
   * The screen gets the first pass (handleKeyDown with true). Only when that returns 0 is a
   * DefaultHandler asked through onStatus, and the screen then gets a second pass (false) unless
   * the listener returned 15278. Returns 0 without handling the key if the listener changed since
   * the last sendKey.
   */
  public final int keyPressed(int key)
  {
    this.currentContext = this.pageName;
    if (this.lastListener != this.listener)
      return 0;
    key = swapKeyDirection(key);
    int j = 0;
    logEvent(2, 1, key);
    try
    {
      if ((j = this.screen.handleKeyDown(key, true)) == 0)
      {
        pendingUpdate = true;
        logEvent(22, 1, 0);
        if ((this.listener instanceof DefaultHandler))
          j = ((DefaultHandler)this.listener).onStatus(key);
        else if (this.listener != null)
        {
          pendingUpdate = false;
          j = -23891;
        }
        else
        {
          pendingUpdate = false;
        }
        if (pendingUpdate)
          invalidate();
        logEvent(22, 2, getBusyFlag());
        if (j != 15278)
          j = this.screen.handleKeyDown(key, false);
      }
    }
    catch (Throwable ex)
    {
      throw ex;
    }
    logEvent(2, 2, key);
    // -23891 is what a non-DefaultHandler listener yields, and it counts as unhandled just like 0.
    if ((j != 0) && (j != -23891))
      return 1;
    return 0;
  }

  /**
   * The listener is never called here; every listener branch clears pendingUpdate. When the screen
   * consumes the release, the return value reflects whatever pendingUpdate already held.
   */
  public final int keyReleased(int key)
  {
    this.currentContext = this.pageName;
    if (this.lastListener != this.listener)
      return 0;
    key = swapKeyDirection(key);
    logEvent(1, 1, key);
    try
    {
      if (this.screen.handleKeyRelease(key) == 0)
      {
        pendingUpdate = true;
        logEvent(22, 1, 0);
        if ((this.listener instanceof DefaultHandler))
          pendingUpdate = false;
        else if (this.listener != null)
          pendingUpdate = false;
        else
          pendingUpdate = false;
        if (pendingUpdate)
          invalidate();
        logEvent(22, 2, getBusyFlag());
      }
    }
    catch (Throwable ex)
    {
      throw ex;
    }
    logEvent(1, 2, key);
    if (pendingUpdate)
      return 1;
    return 0;
  }

  /**
   * Unlike the other key paths, this one records lastListener, so it starts a key sequence that
   * keyPressed and keyReleased check against. The raw key is logged before rotation remapping.
   */
  public final int sendKey(int key)
  {
    this.currentContext = this.pageName;
    this.lastListener = this.listener;
    logEvent(2, 1, key);
    key = swapKeyDirection(key);
    int j = 0;
    try
    {
      if ((j = this.screen.handleKeyPress(key, true)) == 0)
      {
        pendingUpdate = true;
        logEvent(22, 1, 0);
        if ((this.listener instanceof DefaultHandler))
          j = ((DefaultHandler)this.listener).onCode(key);
        else if (this.listener != null)
        {
          pendingUpdate = false;
          j = -23891;
        }
        else
        {
          pendingUpdate = false;
        }
        if (pendingUpdate)
          invalidate();
        logEvent(22, 2, getBusyFlag());
        if (j != 15278)
          j = this.screen.handleKeyPress(key, false);
      }
    }
    catch (Throwable ex)
    {
      throw ex;
    }
    logEvent(2, 2, key);
    if ((j != 0) && (j != -23891))
      return 1;
    return 0;
  }

  /**
   * Logged as the value of stage-2 events, recording whether the handler left a redraw request.
   */
  private static int getBusyFlag()
  {
    if (pendingUpdate)
      return 1;
    return 0;
  }

  /**
   * Drains the return values queued on the screen. Style 16 entries are commands; every other
   * style names a widget that receives an event of that style. The loop stops early if a handler
   * installs a new listener.
   */
  public final void processCommands()
  {
    this.currentContext = this.pageName;
    if (this.lastListener != this.listener)
      return;
    if (this.screen == null)
      return;
    TextRow[] commands;
    if ((commands = this.screen.takeReturnValues()) == null)
      return;
    for (int i = 0; i < commands.length; i++)
    {
      if (this.lastListener != this.listener)
        break;
      pendingUpdate = true;
      logEvent(22, 1, 0);
      switch (commands[i].style)
      {
      case 16:
      {
        Widget widget = null;
        if (this.screen != null)
          widget = this.screen.getFocused();
        // A command whose text equals the focused widget's select label, when the widget has flag
        // 0x8 set, becomes selection event 8 on the widget's tag instead of a command.
        if ((widget != null) && ((widget.flags & 0x8) != 0) && ((widget.selectEntryLabel != null) && (widget.selectEntryLabel.equals(commands[i].text))))
        {
          if ((this.listener instanceof DefaultHandler))
            ((DefaultHandler)this.listener).onEvent(widget.tag, 8, widget);
          else if (this.listener != null)
            pendingUpdate = false;
        }
        else
        {
          String command = commands[i].text;
          if ("Background".equals(command))
          {
            // The page is closed only if the dispatch handler allows it.
            new DispatchHandler(this.host.pageLoader, this.host.pageLoader.context).handler.closeMobiletIfAllowed(this.pageName);
          }
          else
          {
            currentContext = this.pageName;
            this.logEvent(21, 1, 0);
            Widget focused;
            // When the focused widget consumes the command (returns 1), this method runs again to
            // drain any return values the widget produced.
            if (((focused = this.screen.getFocused()) != null) && (focused.handleCommand(command) == 1))
            {
              pendingUpdate = false;
              this.processCommands();
            }
            else
            {
              if ((this.listener instanceof DefaultHandler))
                ((DefaultHandler)this.listener).onMessage(command);
              else if (this.listener != null)
                pendingUpdate = false;
              this.logEvent(21, 2, 0);
            }
          }
        }
        break;
      }
      default:
      {
        Widget widget;
        // Events for names that match no widget are skipped.
        if ((widget = this.screen.getWidget(commands[i].text)) != null)
          if ((this.listener instanceof DefaultHandler))
            ((DefaultHandler)this.listener).onEvent(commands[i].text, commands[i].style, widget);
          else if (this.listener != null)
            pendingUpdate = false;
        break;
      }
      }
      if (pendingUpdate)
        invalidate();
      logEvent(22, 2, getBusyFlag());
    }
  }

  /**
   * True only in phase 0 while the host reports its orientation as switched.
   */
  private boolean isRotated()
  {
    if ((this.phase != 0) || (!this.host.host.isOrientationSwitched()))
      return false;
    return true;
  }

  /**
   * Order matters here. Pending refreshes run first, then the theme and revision changes are noted
   * and scroll is rescaled for a changed margin. Sub-screens paint in list order, then the current
   * screen paints last so it ends up on top, and the ticker is started or stopped. Returns true if
   * any screen painted.
   */
  public final boolean paint(Painter painter)
  {
    boolean rotated = isRotated();
    if (rotated)
      painter.beginOffscreen(getX(), getY());
    // Centers the page horizontally. In phase 2, a host width of 320 with a width hint of 240
    // gives (320 − 240) / 2 = 40; phases 0 and 1 give 0.
    int margin = (this.host.host.getWidthForOrientation(rotated) - getX()) / 2;
    if (this.viewHeight == 0)
      this.viewHeight = this.host.host.getHeightForOrientation(rotated);
    int forced = 0;
    // A size change or rotation forces a full paint and sets scrolling, so the next paint is
    // forced once as well.
    if ((this.host.host.isSizeChanged()) || (rotated))
    {
      forced = 1;
      markDirty();
      this.scrolling = true;
    }
    if ((forced == 0) && (this.scrolling))
    {
      forced = 1;
      this.scrolling = false;
      this.dragAnchor = 0;
      markDirty();
    }
    this.currentContext = this.pageName;
    boolean painted = false;
    try
    {
      if (this.dirty)
        // keep refreshing while refresh() itself installs a different listener
        while (true)
        {
          Object previous = this.listener;
          this.dirty = false;
          refresh();
          // A dirty flag raised without a listener change is discarded here.
          if ((this.dirty) && (this.listener != previous))
            continue;
          this.dirty = false;
          break;
        }
      pendingUpdate = true;
      logEvent(22, 1, 0);
      if (!(this.listener instanceof DefaultHandler))
      {
        Object current = this.listener;
      }
      pendingUpdate = false;
      if (false != false)
        invalidate();
      logEvent(22, 2, getBusyFlag());
      // Both comparisons are taken before the stored values are updated, so each change is
      // reported to the screens exactly once.
      boolean themeChanged = lastScheme != themeVersion;
      boolean revisionChanged = this.prevRevision != this.revision;
      lastScheme = themeVersion;
      this.prevRevision = this.revision;
      if (themeChanged)
        markDirty();
      int redraw = 0;
      int relayout = 0;
      this.screen.setOffsetX(margin);
      int scrollDelta = 0;
      // When the margin changed, the background is filled first. Then either a focused widget with
      // visibility 4 (not an active editor) is kept in view through setPendingFocus, or scrollY is
      // rescaled to the new height.
      if (this.scrollPos != margin)
      {
        if (margin > 0)
        {
          painter.setColor(16777215);
          painter.fillRect(0, 0, getX() + (margin << 1), getY());
        }
        Widget focused;
        if (((focused = this.screen.getFocused()) != null) && (!((focused instanceof TextEditor) && (((TextEditor)focused).active))) && (focused.getVisibility() == 4))
        {
          this.screen.setPendingFocus(focused);
        }
        else
        {
          // Example: scrollY 100, old viewHeight 480 and new height 320 give 100 × 480 / 320 =
          // 150, so the delta is 50; sub-screens are shifted by the same delta below.
          int scaled = this.screen.scrollY * this.viewHeight / this.host.host.getHeightForOrientation(rotated);
          scrollDelta = scaled - this.screen.scrollY;
          this.screen.scrollY += scrollDelta;
          this.screen.clampScroll();
        }
        this.viewHeight = this.host.host.getHeightForOrientation(rotated);
        relayout = 1;
      }
      this.scrollPos = margin;
      if (this.refreshRequested)
        relayout = 1;
      if (needsRepaint)
        redraw = 1;
      this.screen.themeChanged = themeChanged;
      // Sub-screens are checked from the topmost down, and the first one that needs a relayout or
      // a redraw ends the scan.
      if (this.subScreens != null)
      {
        if (this.screen.needsRepaint(revisionChanged))
          relayout = 1;
        if ((this.screen.forceRepaint) || (this.screen.animating))
          redraw = 1;
        this.screen.needsFullPaint = true;
        for (int i = this.subScreens.size() - 1; i >= 0; i--)
        {
          ScreenManager sub = (ScreenManager)this.subScreens.get(i);
          sub.needsFullPaint = true;
          sub.themeChanged = themeChanged;
          sub.scrollY += scrollDelta;
          sub.clampScroll();
          if (sub.needsRepaint(revisionChanged))
          {
            relayout = 1;
            break;
          }
          if ((sub.forceRepaint) || (sub.animating))
          {
            redraw = 1;
            break;
          }
        }
      }
      // With sub-screens present, every layer is force-repainted so that lower layers never show
      // through stale.
      boolean repaintAll = (redraw != 0) || (forced != 0);
      if (this.subScreens != null)
        repaintAll = true;
      // Each sub-screen paints with its painting flag set during the call. Any sub-screen that
      // reports painted forces the current screen to repaint over it.
      for (int i = 0; (this.subScreens != null) && (i < this.subScreens.size()); i++)
      {
        ScreenManager sub = (ScreenManager)this.subScreens.get(i);
        sub.setOffsetX(margin);
        if (repaintAll)
          sub.forceRepaint = true;
        if (relayout != 0)
          sub.repaintAll = true;
        sub.painting = true;
        boolean subPainted = sub.paint(painter, revisionChanged);
        sub.painting = false;
        painted = (painted) || (subPainted);
        repaintAll = (repaintAll) || (sub.painted);
      }
      if (repaintAll)
        this.screen.forceRepaint = true;
      if (relayout != 0)
        this.screen.repaintAll = true;
      // This happens just before the current screen paints, so every screen repaints in full while
      // an alert is open.
      if ((this.screen.alert != null) && (this.screen.alert.opened))
        markDirty();
      // screen.paint sets tickerRequested when it wants a ticker. The engine message starts only
      // on the transition to active and stops when the request lapses.
      this.screen.tickerRequested = false;
      boolean screenPainted = this.screen.paint(painter, revisionChanged);
      if (this.screen.tickerRequested)
      {
        if (!this.screen.tickerActive)
        {
          Bootstrap.engine.showMessage("T_i_c_K_R_t_I_m_R_o_N", "T_i_c_K_R_t_I_m_R_o_N", this.screen.tickerTarget, -1);
          this.screen.tickerActive = true;
        }
        this.screen.tickerState = 1;
      }
      else if (this.screen.tickerActive)
      {
        Bootstrap.engine.showNotice("T_i_c_K_R_t_I_m_R_o_N", "T_i_c_K_R_t_I_m_R_o_N");
        this.screen.tickerActive = false;
      }
      // Once the top screen has drawn, the sub-screens must repaint in full on the next frame.
      if ((screenPainted) && (this.subScreens != null) && (this.subScreens.size() > 0))
        for (int i = 0; i < this.subScreens.size(); i++)
          ((ScreenManager)this.subScreens.get(i)).needsFullPaint = true;
      painted = (painted) || (screenPainted);
    }
    catch (Throwable ex)
    {
      logError("Paint");
      logException(ex);
    }
    finally
    {
      // Runs even when painting throws.
      painter.endOffscreen();
    }
    // Frame-level requests are consumed whether or not anything painted.
    needsRepaint = false;
    this.refreshRequested = false;
    this.updateCount = 0;
    return painted;
  }

  /**
   * A string in stringTable overrides the built-in fallback text.
   */
  private static String lookupString(String key, String fallback)
  {
    MitrString value;
    if ((value = (MitrString)stringTable.getEntry(key)) != null)
      return value.toString();
    return fallback;
  }

  /**
   * Handles only packets that this page requested or whose kind is 100. A negative type picks a
   * message and is rewritten: -8 stays -8, -7 and -6 become -6, and the others become -1. An
   * unknown negative type gives a null message. The message is queued for refresh() unless the
   * type is -8 or packet.enabled is set, and onConnection then runs in every case.
   */
  protected final void onConnectionError(Packet packet)
  {
    this.currentContext = this.pageName;
    logEvent(17, 1, 0);
    try
    {
      if ((this.pendingRequests.get(new Integer(packet.id)) != null) || (packet.kind == 100))
      {
        this.pendingRequests.remove(new Integer(packet.id));
        if (packet.type < 0)
        {
          String str = null;
          int i = -1;
          switch (packet.type)
          {
          case -8:
            str = lookupString("USER_CANCEL", "Request Cancelled");
            i = -8;
            break;
          case -7:
            str = lookupString("SERVICE_ERROR_TIMEOUT", "Service Timeout: Try again.");
            i = -6;
            break;
          case -6:
            str = lookupString("SERVICE_ERROR", "Service Error: Try again.");
            i = -6;
            break;
          case -5:
            str = lookupString("CONNECTION_TIMEOUT", "No response from server: Try again.");
            break;
          case -4:
            str = lookupString("CONNECTION_ERROR", "Network Error: Try again.");
            break;
          case -3:
            str = lookupString("CONNECTION_ERROR_FATAL", "Connection Failure: Check network settings.");
            break;
          case -2:
            str = lookupString("PERMISSION_ERROR", "Network Access Error: Try restarting application.");
            break;
          case -9:
            str = lookupString("APPLICATION_DOWNLOAD_ERROR", "Download failed: Try Again.");
            break;
          case -1:
            str = lookupString("UNKNOWN_ERROR", "Unknown Error");
            break;
          default:
          }
          invalidate();
          packet.type = i;
          if ((i != -8) && (!packet.enabled))
            this.pendingMessage = str;
        }
        onConnection(packet);
      }
    }
    catch (Throwable ex)
    {
      logError(new StringBuffer().append("mConnectionInterrupt:").append(packet.text).append(":").append(packet.payload).toString());
      logException(ex);
    }
    logEvent(17, 2, 0);
  }

  /**
   * The request is wrapped in a MitrString and encoded before sending. An encoding failure is only
   * logged, and the packet is still registered and dispatched. Returns the packet id that
   * onConnectionError later looks up.
   */
  protected final int requestGprsCode(String request, String label, boolean flag)
  {
    Packet packet;
    (packet = new Packet(11, MobiletManager.firstMobiletName)).child = new MitrString(request);
    try
    {
      packet.data = packet.child.encode(null);
    }
    catch (Throwable ex)
    {
      this.host.logMessage(new StringBuffer().append(ex).append("#").append("getGprsCode:").toString());
      this.host.describeError(ex, 1);
    }
    // Recreates the table if it is null.
    if (this.pendingRequests == null)
      this.pendingRequests = new Hashtable(2);
    this.pendingRequests.put(new Integer(packet.id), new Integer(packet.id));
    this.host.eventDispatcher.dispatchFull(packet, flag, null, false, false, false);
    return packet.id;
  }

  /**
   * No branch calls into the attachment, and each clears pendingUpdate, so no invalidation
   * follows.
   */
  protected final void onConnection(Packet packet)
  {
    this.currentContext = this.pageName;
    logEvent(22, 1, 0);
    pendingUpdate = true;
    if (packet.attachment == null)
      pendingUpdate = false;
    else if ((packet.attachment instanceof DefaultHandler))
    {
      if (packet.attachment == this.listener)
        pendingUpdate = false;
      else
        pendingUpdate = false;
    }
    else
      pendingUpdate = false;
    if (pendingUpdate)
      invalidate();
    logEvent(22, 2, getBusyFlag());
  }

  /**
   * The event is delivered only when target is the current listener and a DefaultHandler. onText
   * runs first; if it clears pendingUpdate, onName gets the same text. The page is invalidated
   * after whichever call leaves the flag set.
   */
  protected final void onTimer(String name, Object target, int code)
  {
    this.currentContext = this.pageName;
    logEvent(23, 1, 0);
    try
    {
      pendingUpdate = true;
      logEvent(22, 1, 0);
      String text = name;
      if (target == null)
      {
        pendingUpdate = false;
      }
      else if ((target instanceof DefaultHandler))
      {
        if (this.listener == target)
          ((DefaultHandler)this.listener).onText(text);
        else
          pendingUpdate = false;
      }
      else
      {
        pendingUpdate = false;
      }
      if (pendingUpdate)
        invalidate();
      else
      {
        pendingUpdate = true;
        if (target == null)
        {
          pendingUpdate = false;
        }
        else if ((target instanceof DefaultHandler))
        {
          if (this.listener == target)
            ((DefaultHandler)this.listener).onName(text);
          else
            pendingUpdate = false;
        }
        else
        {
          pendingUpdate = false;
        }
        if (pendingUpdate)
          invalidate();
      }
      logEvent(22, 2, getBusyFlag());
    }
    catch (Throwable ex)
    {
      logError(new StringBuffer().append("mTimerInterrupt:").append(name).toString());
      logException(ex);
    }
    logEvent(23, 2, 0);
  }

  /**
   * Storage entries are scoped by page name.
   */
  public final MitrObject findResource(String name)
  {
    return this.host.storage.loadEntry(this.pageName, name);
  }

  /**
   * If the screen is null or throws, the entry is logged with a null screen name instead of
   * failing.
   */
  private void logEvent(int event, int stage, int value)
  {
    String str = null;
    try
    {
      str = this.screen.getCurrentScreenName();
    }
    catch (Exception ex)
    {
    }
    this.host.logger.logEntry((Object)str, this.pageName, event, stage, value);
  }

  private void logError(String message)
  {
    this.host.logMessage(new StringBuffer().append(this.pageName).append("#").append(message).toString());
  }

  public final void scheduleTimer(Object handler, String name, int delay, int count, boolean repeat)
  {
    this.host.schedule(this.pageName, name, delay, count, repeat, handler);
  }

  public final void submit(String message)
  {
    this.host.postMessage(this.pageName, message);
  }

  /**
   * The queued copy is cancelled before the packet goes back with type -8, the value
   * onConnectionError treats as a user cancellation and for which it queues no alert.
   */
  public final void cancelRequest(Packet packet)
  {
    this.host.runtime.sender.cancelQueued(packet.name, packet.id);
    packet.type = -8;
    this.host.runtime.enqueue(packet);
  }

  /**
   * Fields 11 to 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so midnight is
   * subtracted from now; for example, 09:30:00.000 gives 34,200,000.
   */
  public final int getMillisOfDay()
  {
    Calendar calendar;
    long now = (calendar = Calendar.getInstance()).getTime().getTime();
    calendar.set(11, 0);
    calendar.set(12, 0);
    calendar.set(13, 0);
    calendar.set(14, 0);
    return (int)(now - calendar.getTime().getTime());
  }

  /**
   * Random is created on first use; nextInt throws for a bound of zero or less.
   */
  public final int randomInt(int bound)
  {
    if (this.random == null)
      this.random = new Random();
    return this.random.nextInt(bound);
  }

  public final void logMessage(String message)
  {
    this.host.logger.logEvent(new StringBuffer().append(this.pageName).append(":").append(message).toString(), false);
  }

  public final MitrVector createStruct(MitrMethod method)
  {
    return null;
  }

  public final int typeId(MitrMethod method)
  {
    return 0;
  }

  /**
   * Ends a pointer gesture, routed by navMode. Codes above 10000 from the screen are page events:
   * 11111 and 22222 send 203 or 204 once per step the screen reports, and 33333 and 44444 send 202
   * or 201 once. Otherwise the listener path or releaseAt may handle it, and navMode is reset to
   * 0.
   */
  public final int handleEvent(int x, int y)
  {
    // Coordinates are mapped into the rotated page. With getX() = 240, a touch at (50, 100)
    // becomes x = 140, y = 50.
    if (isRotated())
    {
      int i = y;
      y = x;
      x = getX() - i;
    }
    x -= this.scrollPos;
    int j = 0;
    if ((this.navMode == 0) || (this.navMode == 1))
      j = this.screen.onPointerReleased(x, y);
    if (j > 10000)
    {
      int pageEvent = j;
      currentContext = this.pageName;
      int direction = 0;
      switch (pageEvent)
      {
      case 22222:
        direction = 1;
        break;
      case 11111:
        direction = -1;
        break;
      case 33333:
        direction = 2;
        break;
      case 44444:
        direction = -2;
        break;
      }
      int count = 0;
      this.logEvent(1, 1, pageEvent);
      try
      {
        if ((this.screen == null) || (this.screen.menu == null) || (!this.screen.menu.selecting))
        {
          pendingUpdate = true;
          this.logEvent(22, 1, 0);
          if ((this.listener instanceof DefaultHandler))
            pendingUpdate = false;
          else if (this.listener != null)
            pendingUpdate = false;
          else
            pendingUpdate = false;
          if (pendingUpdate)
            this.invalidate();
        }
        if ((pageEvent == 11111) || (pageEvent == 22222))
        {
          int steps = this.screen.handleKey(direction);
          for (int step = 0; step < steps; step++)
          {
            switch (pageEvent)
            {
            case 11111:
              this.sendKey(203);
              break;
            case 22222:
              this.sendKey(204);
              break;
            }
          }
        }
        else if ((pageEvent == 44444) || (pageEvent == 33333))
        {
          switch (pageEvent)
          {
          case 33333:
            this.sendKey(202);
            break;
          case 44444:
            this.sendKey(201);
            break;
          }
        }
        this.logEvent(22, 2, getBusyFlag());
      }
      catch (Throwable ex)
      {
        this.logError(new StringBuffer().append("Event:PageEvent:").append(pageEvent).toString());
        this.logException(ex);
      }
      this.logEvent(1, 2, pageEvent);
    }
    else if ((this.navMode == 0) || (this.navMode == 2))
    {
      pendingUpdate = true;
      logEvent(22, 1, 0);
      if ((this.listener instanceof DefaultHandler))
      {
        pendingUpdate = false;
        j = -23891;
      }
      else if (this.listener != null)
      {
        pendingUpdate = false;
        j = -23891;
      }
      else
      {
        pendingUpdate = false;
      }
      if (pendingUpdate)
        invalidate();
    }
    if (((j == 0) || (j == -23891)) && ((this.navMode == 0) || (this.navMode == 3)))
      j = this.screen.releaseAt(x, y);
    this.navMode = 0;
    return j;
  }

  /**
   * Starts a gesture. A focusable hit selects mode 1. Otherwise the listener path is tried, with
   * mode 2 unless the listener yields -23891, and then a non-zero hitTestAt selects mode 3. Also
   * records lastListener for the rest of the gesture.
   */
  public final int startDrag(int x, int y)
  {
    if (isRotated())
    {
      int i = y;
      y = x;
      x = getX() - i;
    }
    this.lastListener = this.listener;
    this.dragAnchor = 0;
    x -= this.scrollPos;
    int j = 0;
    if ((j = this.screen.containsFocusable(x, y)) != 0)
      this.navMode = 1;
    if (j == 0)
    {
      pendingUpdate = true;
      logEvent(22, 1, 0);
      if ((this.listener instanceof DefaultHandler))
      {
        pendingUpdate = false;
        j = -23891;
      }
      else if (this.listener != null)
      {
        pendingUpdate = false;
        j = -23891;
      }
      else
      {
        pendingUpdate = false;
      }
      if (pendingUpdate)
        invalidate();
      if (j != -23891)
        this.navMode = 2;
    }
    if ((j == -23891) && ((j = this.screen.hitTestAt(x, y)) != 0))
      this.navMode = 3;
    return j;
  }

  /**
   * Moves a gesture along the mode chosen in startDrag, promoting an undecided gesture (mode 0)
   * when a path claims it. The whole drag is ignored if the listener changed since startDrag.
   */
  public final int continueDrag(int x, int y)
  {
    if (isRotated())
    {
      int i = y;
      y = x;
      x = getX() - i;
    }
    if (this.lastListener != this.listener)
      return 0;
    x -= this.scrollPos;
    int j = 0;
    if (((this.navMode == 0) || (this.navMode == 1)) && ((j = this.screen.hitTest(x, y)) != 0))
      this.navMode = 1;
    if ((this.navMode == 0) || (this.navMode == 2))
    {
      if (j == 0)
      {
        pendingUpdate = true;
        logEvent(22, 1, 0);
        if ((this.listener instanceof DefaultHandler))
        {
          pendingUpdate = false;
          j = -23891;
        }
        else if (this.listener != null)
        {
          pendingUpdate = false;
          j = -23891;
        }
        else
        {
          pendingUpdate = false;
        }
        if (pendingUpdate)
          invalidate();
      }
      if (j != -23891)
        this.navMode = 2;
    }
    if ((this.navMode == 0) || (this.navMode == 3))
    {
      if ((j == 0) || (j == -23891))
        j = this.screen.dragAt(x, y);
      if (j != 0)
        this.navMode = 3;
    }
    // an unhandled vertical drag of more than 10 pixels acts as a key press
    if ((this.navMode == 0) && ((j == 0) || (j == -23891)))
    {
      // Example: anchor 200 and y 185 is an upward move of 15, so 204 is sent as a press and
      // release; a move of exactly 10 does nothing.
      if ((this.dragAnchor != 0) && (y < this.dragAnchor - 10))
      {
        sendKey(204);
        keyReleased(204);
      }
      if ((this.dragAnchor != 0) && (y > this.dragAnchor + 10))
      {
        sendKey(203);
        keyReleased(203);
      }
    }
    this.dragAnchor = y;
    return j;
  }

  public static String passThrough(String value)
  {
    return value;
  }

  /**
   * Each call bumps revision for the next paint, and refreshRequested is set unless updateCount is
   * non-zero, always so when screen is null.
   */
  public final void invalidate()
  {
    this.revision += 1;
    int j = 0;
    if (this.screen != null)
    {
      j = this.updateCount != 0 ? 1 : 0;
      this.updateCount = 0;
    }
    if (j == 0)
      this.refreshRequested = true;
  }

  private void logException(Throwable error)
  {
    this.host.handleError(error, 1);
  }

  /**
   * Calls the overridable hook and invalidates unless the hook clears pendingUpdate; onEvent and
   * onTick follow the same pattern.
   */
  public final void onStateChange(boolean first, boolean second)
  {
    pendingUpdate = true;
    this.currentContext = this.pageName;
    onCustomEvent(first, second);
    if (pendingUpdate)
      invalidate();
  }

  public final void onEvent(Container container, LayoutState state, Widget widget, String context, Packet packet)
  {
    pendingUpdate = true;
    this.currentContext = context;
    onDataReady(container, state, widget, context, packet);
    if (pendingUpdate)
      invalidate();
  }

  public final void onTick(int value)
  {
    pendingUpdate = true;
    this.currentContext = this.pageName;
    onIndexChanged(value);
    if (pendingUpdate)
      invalidate();
  }

  /**
   * Default hooks change nothing, so they clear the flag and the wrappers skip invalidate.
   */
  protected void onDataReady(Container container, LayoutState state, Widget widget, String context, Packet packet)
  {
    pendingUpdate = false;
  }

  protected void onCustomEvent(boolean first, boolean second)
  {
    pendingUpdate = false;
  }

  protected void onIndexChanged(int value)
  {
    pendingUpdate = false;
  }

  public final String getProperty(String key)
  {
    String value;
    if ((value = this.host.host.getProperty(key)) == null)
      return null;
    return value;
  }

  /**
   * The first page is not closed while EventRouter blocks keys.
   */
  public final void closePage()
  {
    if ((this.pageName.compareTo(MobiletManager.firstMobiletName) == 0) && (EventRouter.keysBlocked));
    else
      this.host.pageLoader.closeMobilet(this.pageName);
  }

  public final void openPage(String name, MitrObject args)
  {
    DispatchHandler dispatchHandler = new DispatchHandler(this.host.pageLoader, this.host.pageLoader.context);
    dispatchHandler.dispatch(name, args, true);
  }

  /**
   * Flags the current screen and every sub-screen for a forced full repaint.
   */
  public final void markDirty()
  {
    if (this.screen != null)
    {
      this.screen.needsFullPaint = true;
      this.screen.forceRepaint = true;
    }
    MitrVector screens;
    if (((screens = this.subScreens) != null) && (screens.size() > 0))
      for (int i = 0; i < screens.size(); i++)
      {
        ((ScreenManager)screens.get(i)).needsFullPaint = true;
        ((ScreenManager)screens.get(i)).forceRepaint = true;
      }
  }

  public final void onLibraryEvent(Packet packet)
  {
    this.currentContext = this.pageName;
    try
    {
      pendingUpdate = true;
      pendingUpdate = false;
      if (pendingUpdate)
        invalidate();
    }
    catch (Throwable ex)
    {
      logError("Library Event");
      logException(ex);
    }
  }

  public final Mobilet getParent()
  {
    return this.parent;
  }

  /**
   * A page cannot become its own parent; such a call leaves the parent unchanged.
   */
  public final void setParent(Mobilet newParent)
  {
    if (newParent != this)
      this.parent = newParent;
  }

  /**
   * Returns null if an equal child is already present, otherwise appends the child and returns it.
   */
  public final Mobilet addChild(Mobilet child)
  {
    if (this.children == null)
      this.children = new Vector();
    int size = this.children.size();
    for (int j = 0; j < size; j++)
    {
      Mobilet existing;
      if ((existing = (Mobilet)this.children.elementAt(j)).equals(child))
        return null;
    }
    this.children.addElement(child);
    return child;
  }

  /**
   * Returns the removed child, or null when there are no children or none equals it.
   */
  public final Mobilet removeChild(Mobilet child)
  {
    Mobilet existing;
    if (this.children != null)
    {
      int size = this.children.size();
      for (int j = 0; j < size; j++)
        if ((existing = (Mobilet)this.children.elementAt(j)).equals(child))
        {
          this.children.removeElement(child);
          return child;
        }
    }
    return null;
  }
}
