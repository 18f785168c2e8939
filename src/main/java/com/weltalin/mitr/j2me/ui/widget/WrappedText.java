/*
 * Wraps one or more source strings, each with its own style, into display lines of styled segments
 * and paints them inside the widget's area. layoutContent calls wrapLines, which appends lines to
 * lineGroups and their running bottom heights to pageOffsets. Unless singlePage is set or
 * layoutDepth is 1, wrapping stops once the text passes the visible window, and the resume point
 * is saved in topLine and topChar so later calls continue from there. drawContent paints the lines
 * within the view and records which ones it drew, and it can instead slide the text across a
 * single row while focused. getScrollTarget reads that range and pageOffsets to compute a new view
 * position, and the static counters run wrapLines on a throwaway instance to measure text.
 */
package com.weltalin.mitr.j2me.ui.widget;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.ActionEntry;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.SoftKeys;

import java.util.Vector;

/**
 * A widget that displays text wrapped over several lines, optionally
 * scrolling it across a single row while focused.
 */
public class WrappedText extends Widget {
  /**
   * Selects how layoutContent totals height: true sums every line with lineSpacing between them,
   * false keeps only the lines that fit in drawH, using double spacing.
   */
  protected boolean spacedLayout = true;

  /**
   * Each element is a Vector of ActionEntry segments making up one display line; null means
   * layoutContent must rebuild from scratch.
   */
  protected Vector lineGroups = null;
  /**
   * The unwrapped input strings with carriage returns removed; wrapLines reads styles by the same
   * index.
   */
  protected Vector sourceLines = null;

  /**
   * Per-source-line styles, parallel to sourceLines; only the MitrVector constructor sets it,
   * otherwise layoutContent uses the single widget style for every line.
   */
  Vector styles;

  /** The number of pixels of spacing between lines. */
  static int DEFAULT_SPACING = 2;
  /**
   * Added below each line in wrapLines, and counted once more in layoutContent's spaced total.
   */
  int lineSpacing = DEFAULT_SPACING;
  /**
   * Pixel height computed by layoutContent over all lines laid out so far; drawH is grown to at
   * least this.
   */
  int contentHeight;
  /**
   * Number of display lines drawContent paints when not scrolling; layoutContent sets it.
   */
  int pageCount = 1;

  /**
   * Resume point for incremental layout: the source line index and character offset where the last
   * wrapLines pass stopped.
   */
  private int topLine = 0;
  private int topChar = 0;

  // The limiters on how many pages are actually displayed at the moment.
  int firstVisiblePage = -1;
  /**
   * Both are set by drawContent to the first and last line indexes it drew, and stay -1 until the
   * first draw; getScrollTarget depends on them.
   */
  int lastVisiblePage = -1;

  /**
   * Set when a wrapLines pass returns with the resume point unchanged, meaning the text was laid
   * out to its end.
   */
  boolean layoutDone = false;

  /**
   * Running totals: element i is the bottom of display line i measured from the top of the
   * content, including lineSpacing.
   */
  Vector pageOffsets = null;

  /**
   * When true, wrapLines never stops early, and drawContent runs its message sequence for a
   * focused one-line widget.
   */
  private boolean singlePage = false;

  /**
   * Together scrollLine, scrollSegment and scrollChar locate the first character drawn while
   * scrolling; scrollState steps 0, 1, 2 through the messages drawContent shows.
   */
  private boolean scrolling = false;
  private int scrollState = 0;
  private int scrollLine = 0;
  private int scrollSegment = 0;
  private int scrollChar = 0;

  /**
   * Throttles scrolling so scrollChar advances at most once per 100 ms of wall time.
   */
  private long lastScrollTime = 0;

  /**
   * allowEllipsis and wrapAtSpace are both set through disableSmartWrap.
   */
  private boolean allowEllipsis = true;
  private boolean wrapAtSpace = true;

  private boolean reservedFlag = false;


  /**
   * Returns -1 for a null style; otherwise measures s in the font built from the style's flags,
   * iconIndex and textColor.
   */
  public static int stringWidth(String s, LayoutState style) {
    if (style == null) return -1;
    TextFont f = TextFont.create(style.flags, style.iconIndex,
                                 style.textColor);
    return f.stringWidth(s);
  }

  /**
   * Creates an empty instance, used for measuring text.
   */
  protected WrappedText() {
    widgetType = 3;
    sourceLines = new Vector();
  }


  /**
   * Stores the label as the only source line; label must be non-null, and a null style or tag
   * keeps the inherited value.
   */
  public WrappedText(String label, int prefWidth_, int prefHeight_, int mode_,
                     LayoutState style, Object userData_,
                     String tag_, boolean spacedLayout_) {
    super();
    widgetType = 3;
    spacedLayout = spacedLayout_;
    sourceLines = new Vector();
    // The search lets the common case skip building a stripped copy.
    int i = label.indexOf('\r');
    if (i != -1)
      label = stripChar(label, '\r');
    sourceLines.addElement(label);

    prefWidth = prefWidth_;
    prefHeight = prefHeight_;
    mode = mode_;
    userData = userData_;
    if (style != null) this.style = style;
    if (tag_ != null) tag = tag_;
  }


  /**
   * Creates a text area from a list of strings, each with its own style.
   */
  public WrappedText(MitrVector label, int prefWidth_,
                     int prefHeight_, int mode_, LayoutState style,
                     Object userData_, String tag_,
                     boolean singleLine, boolean scrollable,
                     MitrVector styles_) {
    // Each label element becomes one source line, keeping its own style.
    super();
    widgetType = 3;
    sourceLines = new Vector();
    for (int i = 0; i < label.size(); i++) {
      String s = ((MitrString)label.get(i)).toString();
      if (s.indexOf('\r') != -1)
        s = stripChar(s, '\r');
      sourceLines.addElement(s);
    }
    spacedLayout = true;
    prefWidth = prefWidth_;
    prefHeight = prefHeight_;
    mode = 2;
    userData = userData_;
    if (style != null) this.style = style;
    styles = new Vector();
    // Null style entries are replaced with a fresh LayoutState so wrapLines and drawContent can
    // read fields of every segment style; styles_ needs at least as many entries as label, since
    // elementOrDefault indexes it directly.
    for (int j = 0; j < styles_.size(); j++)
      if (styles_.get(j) != null)
         styles.addElement(styles_.get(j));
      else
        styles.addElement(new LayoutState());
    tag = tag_;
  }


  /**
   * Concatenates the source lines with nothing between them.
   */
  public final String getText() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < sourceLines.size(); i++)
      sb.append((String) sourceLines.elementAt(i));
    return sb.toString();
  }


  /**
   * ellipsis controls the "..." drawn on a cut-off last line; with spaceWrap false an over-wide
   * segment shrinks one character at a time instead of back to its last space.
   */
  public final void disableSmartWrap(boolean ellipsis, boolean spaceWrap) {
    allowEllipsis = ellipsis;
    wrapAtSpace = spaceWrap;
  }

  /**
   * Returns 0 for null input, otherwise the number of display lines label wraps into at width
   * drawW.
   */
  public static int countLines(String label, LayoutState style, int drawW) {
    if ((label == null) || (style == null)) return 0;
    Vector lineGroups = new Vector();
    Vector styleList = new Vector();
    styleList.addElement(style);
    Vector sourceLines = new Vector();
    sourceLines.addElement(label);
    WrappedText w = new WrappedText();
    // Forcing layoutDepth to 1 keeps wrapLines from stopping at the view bottom, which it only
    // does at other depths, so the count covers all text; the real depth is put back afterwards.
    int realDepth = Widget.layoutDepth;
    Widget.layoutDepth = 1;
    w.wrapLines(sourceLines, lineGroups, styleList, new Vector(),
                drawW, null, true);
    Widget.layoutDepth = realDepth;
    return lineGroups.size();
  }


  /**
   * Same measurement as countLines for several strings, each paired with the style at the same
   * index in styleList.
   */
  public static int countLinesOf(MitrVector label, MitrVector styleList,
                                 int drawW) {
    Vector lineGroups = new Vector();
    Vector sourceLines = new Vector();
    for (int i = 0; i < label.size(); i++)
      sourceLines.addElement(((MitrString) label.get(i)).toString());
    Vector styles = new Vector();
    for (int j = 0; j < styleList.size(); j++)
      styles.addElement(styleList.get(j));
    WrappedText w = new WrappedText();
    int realDepth = Widget.layoutDepth;
    Widget.layoutDepth = 1;
    w.wrapLines(sourceLines, lineGroups, styles, new Vector(),
                drawW, null, true);
    Widget.layoutDepth = realDepth;
    return lineGroups.size();
  }


  /**
   * Sets the text of the widget.
   * @param s the text to display
   */
  public void setText(String s) {
    // Replaces all text with one line, then clears the layout through reset and marks the widget
    // pending.
    int i = s.indexOf('\r');
    if (i != -1)
      s = stripChar(s, '\r');
    sourceLines.removeAllElements();
    sourceLines.addElement(s);
    reset();
    pending = true;
  }


  /**
   * Stores the decimal form of i as the only source line.
   */
  public void setIntValue(int i) {
    sourceLines.removeAllElements();
    sourceLines.addElement("" + i);
    reset();
    pending = true;
  }


  /**
   * Copies the text between carriage returns; for "a\rb\r" it appends "a", then "b", then the
   * empty tail, giving "ab".
   */
  protected static String stripChar(String s, char chr) {
    StringBuffer sb = new StringBuffer();
    int start = 0;
    int end = 0;
    // Always removes carriage returns.
    while ((end = s.indexOf('\r', start)) != -1) {
      sb.append(s.substring(start, end));
      start = end + 1;
    }
    if (start <= s.length())
      sb.append(s.substring(start, s.length()));
    return sb.toString();
  }


  /**
   * Changing the style invalidates all wrapping, so the layout is cleared and marked pending.
   */
  public final void setStyle(LayoutState s) {
    style = s;
    reset();
    pending = true;
  }


  /**
   * Dropping lineGroups also makes layoutContent replace pageOffsets, and zeroing the resume point
   * restarts wrapping at the first character.
   */
  private void reset() {
    lineGroups = null;
    topChar = 0;
    topLine = 0;
    layoutDone = false;
    lastVisiblePage = -1;
    firstVisiblePage = -1;
    pageCount = 1;
  }


  /**
   * Returns the new view top for scrollDir, or -1 when no case applies; -1 and 1 move by up to one
   * view height, while 203 and 204 move by the height of a single line.
   */
  public int getScrollTarget(int scrollDir) {
    int newScroll = -1;
    // Moves up by the height of the first visible line: pageOffsets[firstVisiblePage] minus the
    // entry before it.
    if ((scrollDir == 203) && (firstVisiblePage > 0)) {
      newScroll = viewTop -
        (((Integer) pageOffsets.elementAt(firstVisiblePage)).intValue()
         - ((Integer) pageOffsets.elementAt(firstVisiblePage -1)).intValue());
    } else if ((scrollDir == 204) && (lastVisiblePage > 0) &&
               (lastVisiblePage < pageOffsets.size() - 1)) {
      newScroll = viewTop + ((Integer) pageOffsets.elementAt(lastVisiblePage)).intValue()
        - ((Integer) pageOffsets.elementAt(lastVisiblePage - 1)).intValue();
    } else if ((scrollDir == -1) && (firstVisiblePage > 0)) {
      // Walks back from the first visible line and keeps the largest distance still below
      // viewHeight; offsets 20,40,60,80 with firstVisiblePage 3 and viewHeight 45 give distances
      // 0, 20, 40 and then 60 stops the walk, so the result is viewTop - 40.
      int total = 0;
      int targetedScroll = viewTop;
      boolean foundPrevScroll = false;
      for (int i = firstVisiblePage ; (i >= 0) &&
             (i < pageOffsets.size()); i--) {
        int offset = ((Integer) pageOffsets.elementAt(firstVisiblePage)).intValue()
          - ((Integer) pageOffsets.elementAt(i)).intValue();
        if (offset >= Widget.viewHeight) {
          foundPrevScroll = true;
          break;
        }
        total = offset;
      }
      // Reaching the first line without filling a view height snaps to the top.
      if (!foundPrevScroll)
        return 0;
      targetedScroll -= total;
      return targetedScroll;
    } else if ((scrollDir == 1) && (lastVisiblePage > 0)) {
      // Walks forward from the last visible line, measuring from the bottom of the line before it,
      // and keeps the largest distance still below viewHeight.
      int total = 0;
      int targetedScroll = viewTop;
      boolean foundNextScroll = false;
      for (int i = lastVisiblePage; (i > 0) &&
             (i < pageOffsets.size()); i++) {
        // The final entry is never measured here; it is only used by the fallback below.
        if (i < pageOffsets.size() - 1) {
          int offset =
            ((Integer) pageOffsets.elementAt(i)).intValue()
            - ((Integer) pageOffsets.elementAt(lastVisiblePage - 1)).intValue();
          if (offset >= Widget.viewHeight) {
            foundNextScroll = true;
            break;
          }
          total = offset;
        }
      }
      // If no line reaches a full view height, scroll by the distance to the end of the content.
      if (!foundNextScroll) {
        targetedScroll = viewTop +
          ((Integer) pageOffsets.elementAt(pageOffsets.size() - 1)).intValue()
          - ((Integer) pageOffsets.elementAt(lastVisiblePage - 1)).intValue();
        return targetedScroll;
      }
      targetedScroll += total;
      return targetedScroll;
    }
    return newScroll;
  }


  /**
   * Wraps the text and computes the content height.
   */
  protected void layoutContent() {
    // Wrapping is finished; only make sure drawH still covers the content.
    if (layoutDone) {
      if (contentHeight > drawH) drawH = contentHeight;
      return;
    }
    TextFont f = null;
    contentHeight = 0;
    Vector localStyles;

    if (styles != null)
      localStyles = styles;
    else {
      localStyles = new Vector();
      localStyles.addElement(style);
    }

    // A non-null lineGroups means an earlier pass stopped early, so this pass appends to the same
    // vectors.
    if (lineGroups == null) {
      lineGroups = new Vector();
      pageOffsets = new Vector();
    }

    // Carries the resume point into wrapLines and receives the new stop point back.
    int[] layoutState = new int[2];
    layoutState[0] = topLine;
    layoutState[1] = topChar;

    wrapLines(sourceLines, lineGroups, localStyles,
              pageOffsets, drawW, layoutState, true);

    // An unchanged point means wrapLines ran to the end without writing a stop position.
    if ((layoutState[0] == topLine) && (layoutState[1] == topChar))
      layoutDone = true;
    topLine = layoutState[0];
    topChar = layoutState[1];

    // Each line is as tall as its tallest segment font, plus lineSpacing once per line and once
    // more; three 12 px lines with spacing 2 total 36 + 8 = 44.
    if (spacedLayout) {
      for (int i = 0; i < lineGroups.size(); i++) {
        Vector lineGroup = (Vector) lineGroups.elementAt(i);
        int largestCellHeightInThisLine = 0;
        for (int j = 0; j < lineGroup.size(); j++) {
          ActionEntry tde = (ActionEntry) lineGroup.elementAt(j);
          LayoutState theStyle = tde.item;
          f = TextFont.create(theStyle.flags, theStyle.iconIndex,
                              theStyle.textColor);
          largestCellHeightInThisLine =
            Math.max(largestCellHeightInThisLine,
                      f.getHeight());
        }
        contentHeight += largestCellHeightInThisLine;
      }
      contentHeight += (lineSpacing *(lineGroups.size() + 1));
      pageCount = lineGroups.size();
    } else {
      // The first line always counts; each later line is added only while the total stays within
      // drawH, and pageCount becomes the number that fit. With drawH 40, 12 px lines and spacing
      // 2, each line adds 16, so two fit and the third would make 48.
      int i = 0;
      for (i = 0; i < lineGroups.size(); i++) {
        Vector lineGroup = (Vector) lineGroups.elementAt(i);
        int largestCellHeightInThisLine = 0;
        for (int j = 0; j < lineGroup.size(); j++) {
          ActionEntry tde = (ActionEntry) lineGroup.elementAt(j);
          LayoutState theStyle = tde.item;
          f = TextFont.create(theStyle.flags, theStyle.iconIndex,
                              theStyle.textColor);
          largestCellHeightInThisLine = Math.max(largestCellHeightInThisLine,
                                                  f.getHeight());
        }
        if (contentHeight == 0) {
          contentHeight += largestCellHeightInThisLine;
          contentHeight += lineSpacing << 1;
        } else if (contentHeight + largestCellHeightInThisLine
                   + (lineSpacing << 1) <= drawH) {
          contentHeight += largestCellHeightInThisLine;
          contentHeight += lineSpacing << 1;
          pageCount = i + 1;
        } else {
          break;
        }
      }
    }
    // drawH only grows here, so the content is never clipped below its own height.
    if (contentHeight > drawH) drawH = contentHeight;
  }


  /**
   * Draws the laid out lines of text. When focused with more than one
   * line, the text scrolls across a single row instead.
   * @param g painter doing the drawing
   */
  protected void drawContent(Painter g) {
    // Nothing laid out yet, so there is nothing to draw.
    if ((lineGroups == null) || (lineGroups.size() == 0)) return;

    WrappedText content = this;

    // Scrolling is only possible while focused with more than one display line.
    if (!focused || (content.lineGroups.size() <= 1)) {
      content.scrolling = false;
      content.scrollLine = 0;
      content.scrollSegment = 0;
      content.scrollChar = 0;
    } else {
      content.scrolling = true;
    }

    // With focus, one line shown, singlePage and scrolling, scrollState goes 0 to 1 and then 1 to
    // 2, showing a message each step; losing focus from 1 or 2 shows a notice and resets. The last
    // branch clears scrolling unless singlePage is set and scrollState is not 0, so scrolling
    // lasts only past that sequence.
    if (content.focused && (content.pageCount == 1) &&
        (content.singlePage) &&
        (content.scrolling) && (content.scrollState == 0)) {
      Bootstrap.engine.showMessage(Bootstrap.splashKey,
                                Bootstrap.textFieldKey,
                                1000, -1);
      content.scrollState = 1;
    } else if (content.focused && (content.pageCount == 1) &&
               (content.singlePage) &&
               (content.scrolling) && (content.scrollState == 1)) {
      Bootstrap.engine.showMessage(Bootstrap.splashKey,
                                Bootstrap.textFieldKey,
                                200, -1);
      content.scrollState = 2;
    } else if (!content.focused && (content.pageCount == 1) &&
               ((content.scrollState == 2) || (content.scrollState == 1))) {
      Bootstrap.engine.showNotice(Bootstrap.splashKey,
                              Bootstrap.textFieldKey);
      content.scrollState = 0;
      content.scrollLine = 0;
      content.scrollSegment = 0;
      content.scrollChar = 0;
      content.scrolling = false;
    } else if (!content.singlePage ||
               (content.singlePage && (content.scrollState == 0))) {
      content.scrollLine = 0;
      content.scrollSegment = 0;
      content.scrollChar = 0;
      content.scrolling = false;
    }

    TextFont f = null;

    int topLineHeight = 0;

    // Spreads unused height evenly over pageCount + 1 gaps; drawH 100, contentHeight 70 and
    // pageCount 2 give 10 extra pixels per gap.
    if (style.priority == 2)
      topLineHeight = (drawH - contentHeight)/(pageCount + 1);

    int vSpace = lineSpacing + topLineHeight;
    int drawAcross = drawX;

    int baseDrawUp = drawY;

    // Pushes the text down by the unused height so it sits against the bottom.
    if ((style.priority == 32) ||
        (style.priority == 64))
      baseDrawUp +=  drawH - contentHeight;

    // The gap above the first line.
    baseDrawUp += vSpace;

    int highestHeightSeenThisLine = 0;

    int firstVisibleLine = 0;
    int yOffset = 0;  // a value accounting for possible vertical scrolling

    // Skip the lines that are scrolled above the view.
    for (int i = 1; i < pageCount; i++) {
      if (Widget.viewTop <= baseDrawUp + yOffset + (i * vSpace))
        break;
      yOffset = ((Integer) pageOffsets.elementAt(i-1)).intValue();
      firstVisibleLine++;
    }

    baseDrawUp += yOffset;

    int firstVisibleLineIter = firstVisibleLine;
    int lastLine = pageCount;

    // While scrolling, drawing starts from the current scroll line and may run past pageCount
    // through every line.
    if (content.scrolling) {
      // When scrolling, continue from the current scroll position
      // through all lines.
      firstVisibleLineIter = content.scrollLine;
      lastLine = content.lineGroups.size();
    }

    int i = 0;

    for (i = firstVisibleLineIter; i < lastLine; i++) {

      Vector lineGroup = (Vector) lineGroups.elementAt(i);
      int startSegment;
      startSegment = 0;
      if (content.scrolling) startSegment = content.scrollSegment;

      for (int j = startSegment; j < lineGroup.size(); j++) {
        ActionEntry tde = (ActionEntry) lineGroup.elementAt(j);
        LayoutState theStyle = tde.item;

        // Focused and unfocused text take their color from two different style fields.
        int clr = theStyle.y;
        if (focused)
          clr = theStyle.paddingTop;

        g.setColor(clr);

        f = TextFont.create(theStyle.flags, theStyle.iconIndex,
                            theStyle.textColor);

        String ts = null;
        // Only the first segment drawn is cut by scrollChar; later segments get back the leading
        // space that wrapLines dropped before them, recorded in visible.
        if (content.scrolling) {
          if ((i == firstVisibleLineIter) &&
              (j == startSegment) && (content.scrollChar != 0))
            ts = tde.key.substring(content.scrollChar);
          else
            ts = tde.visible ? " " + tde.key : tde.key;
        } else {
          ts = tde.key;
        }

        // Measured before any ellipsis, so the next segment starts right after the text itself.
        int fWidth = f.stringWidth(ts);

        // Once per 100 ms the first segment loses one more character; when scrollChar reaches the
        // segment length, for "abc" at 3, it returns to 0 and scrolling moves to the next segment.
        if ((i == firstVisibleLineIter) && (j == startSegment)
            && (content.scrolling)) {
          if (System.currentTimeMillis() - lastScrollTime > 100) {
            lastScrollTime = System.currentTimeMillis();
            content.scrollChar++;
          }
          if (content.scrollChar >= tde.key.length()) {
            content.scrollChar = 0;
            content.scrollSegment++;
          }
        }

        // The last visible segment gets an ellipsis when more lines follow.
        if (!content.scrolling && (j == (lineGroup.size() - 1))
            && (i == (pageCount - 1)) &&
            (pageCount != lineGroups.size())
            && (ts.length() > 2)) {
          if (allowEllipsis) {
            if (f.stringWidth(ts + "...") > drawW)
              drawAligned(f, ts.substring(0, ts.length() - 3) +
                          "...", g, drawAcross,
                          baseDrawUp,
                          4);
            else
              drawAligned(f, ts + "...", g, drawAcross,
                          baseDrawUp,
                          style.cellPadding);
          } else {
            drawAligned(f, ts, g, drawAcross, baseDrawUp,
                        style.cellPadding);
          }
        } else if (content.scrolling) {
          drawAligned(f, ts, g, drawAcross, baseDrawUp,
                      4);
        } else {
          drawAligned(f, ts, g, drawAcross, baseDrawUp,
                      style.cellPadding);
        }

        highestHeightSeenThisLine = Math.max(highestHeightSeenThisLine,
                                              f.getHeight());

        drawAcross += fWidth;

        // Scrolled text stops once it runs past the right edge.
        if (content.scrolling && (drawAcross > drawX + drawW)) {
          break;
        }
      }

      // Advances the baseline by the tallest font on the line plus vSpace, and stops once below
      // the view bottom plus viewExtraX.
      if (!content.scrolling) {

        baseDrawUp += highestHeightSeenThisLine + vSpace;
        highestHeightSeenThisLine = 0;
        drawAcross = drawX;


        if (baseDrawUp > Widget.viewTop + Widget.viewHeight
            + Widget.viewExtraX)
          break;
      }
      // When the scroll segment has gone past the end of the first line drawn, scrolling continues
      // on the next line.
      if ((i == firstVisibleLineIter) && (content.scrollSegment >=
                                          lineGroup.size())) {
        content.scrollSegment = 0;
        content.scrollLine++;
      }

      if (content.scrolling &&
          (drawAcross > drawX + drawW))
        break;
    }

    firstVisiblePage = firstVisibleLineIter;
    // The loop can end with i equal to the line count, so it is clamped to the last index.
    lastVisiblePage = i >= lineGroups.size() ? lineGroups.size() - 1 : i;

    // Wraps the scroll line back to the start so scrolling loops through the text.
    content.scrollLine = content.scrollLine % content.lineGroups.size();

    // Returning to the very start resets scrollState, so the message sequence begins again on the
    // next focused draw.
    if ((content.scrollLine == 0) && (content.scrollSegment == 0)
        && (content.scrollChar == 0)) {
      content.scrollState = 0;
    }
  }


  /**
   * A null vector yields a fresh default style; an index past the end throws.
   */
  protected static LayoutState elementOrDefault(Vector elements, int index) {
    if (elements != null)
      return (LayoutState) elements.elementAt(index);
    else
      return new LayoutState();
  }


  /**
   * Breaks the lines into segments based on available width and
   * character width.
   * @param lines set of input lines
   * @param lineGroups holds the segmented lines
   * @param styles the associated styles
   * @param pageBounds receives the accumulated height after each line
   * @param lineWidth_ the available line width
   * @param offset line and character to resume from; receives where
   *               layout stopped
   * @param parsePrefix whether a space following a break is skipped
   */
  protected int wrapLines(Vector lines, Vector lineGroups, Vector styles,
                           Vector pageBounds, int lineWidth_, int[] offset,
                           boolean parsePrefix) {
    // Without an offset, wrapping starts at the first character of the first line.
    int lineIndex = 0;
    int charOffset = 0;
    if (offset != null) {
      lineIndex = offset[0];
      charOffset = offset[1];
    }
    int lineHeight = 0;
    int totalHeight = 0;
    LayoutState style;
    // Continue from the height already laid out.
    if (pageBounds.size() > 0)
      totalHeight = ((Integer) pageBounds.elementAt(pageBounds.size() - 1))
        .intValue();
    // Width left on the display line being built; it carries over between source lines, so
    // consecutive lines share a display line until a wrap or newline.
    int remainingWidth = lineWidth_;

    // A width of zero or less returns 0 before any work.
    if (lineWidth_ <= 0) {
      return 0;
    }

    TextFont f = null;
    // Segments of the display line currently being built.
    Vector tes = new Vector();
    ActionEntry tde = null;
    String s = "";
    boolean appendNewline = false;
    // Set when a leading space was dropped after a break; the next segment stores it in visible so
    // drawContent can restore it when scrolling.
    boolean skippedSpace = false;
    // Zero while wrapping continues; 1 means layout stopped after a wrap within text, 2 after a
    // newline, which changes how the resume offset is computed.
    int stopLayout = 0;
    for (; lineIndex < lines.size() && stopLayout == 0; lineIndex++) {
      int spacesSkipped = 0;
      style = elementOrDefault(styles, lineIndex);
      String rest = (String) lines.elementAt(lineIndex);
      // The resume offset applies only to the first line of this pass.
      if (charOffset != 0) {
        rest = rest.substring(charOffset);
        charOffset = 0;
      }

      f = TextFont.create(style.flags, style.iconIndex,
                          style.textColor);
      // The width of "e" gives a first estimate of how many characters fit.
      int charWidth= f.stringWidth("e");
      // An empty source line adds one empty segment but does not close the display line.
      if (rest.length() == 0) {
        tde = new ActionEntry();
        tde.visible = skippedSpace;
        skippedSpace = false;
        tde.item = style;
        tde.key = rest;
        tes.addElement(tde);
      }
      // Handles the text one SoftKeys.NEWLINE-delimited piece at a time, dropping a trailing
      // carriage return from each piece.
      while ((rest.length() > 0) && (stopLayout == 0)) {
        spacesSkipped = 0;
        int newlineIndex = rest.indexOf(SoftKeys.NEWLINE);
        if (newlineIndex != -1) {
          s = rest.substring(0, newlineIndex);
          int len = s.length();
          if (len > 0) {
            char lastChar = s.charAt(len - 1);
            if (lastChar == '\r')
              s = s.substring(0, len - 1);
          }
          // A newline at the very end leaves nothing to carry on.
          if (newlineIndex < rest.length() - 1) {
            rest = rest.substring(newlineIndex + 1, rest.length());
          } else {
            rest = "";
          }
          // One space after the newline is dropped and counted in spacesSkipped, which the resume
          // offset subtracts.
          if (parsePrefix) {
            int len2 = rest.length();
            if (len2 > 1) {
              char firstChar = rest.charAt(0);
              if (firstChar == ' ') {
                rest = rest.substring(1);
                skippedSpace = true;
                spacesSkipped++;
              }
            } else if (len2 == 1) {
              char firstChar = rest.charAt(0);
              if (firstChar == ' ') {
                rest = "";
                skippedSpace = true;
                spacesSkipped++;
              }
            }
          }
          appendNewline = true;
        } else {
          s = rest;
          rest = "";
        }
        // A blank piece before a newline still gets an empty segment, so the line has a height.
        if ((s.length() == 0) && appendNewline) {
          tde = new ActionEntry();
          tde.visible = skippedSpace;
          tde.item = style;
          tde.key = "";
          tes.addElement(tde);
          lineHeight = Math.max(lineHeight, f.getHeight());
          skippedSpace = false;
        }
        int widthTaken = 0;
        while ((s.length() > 0) && (stopLayout == 0)) {
          // Estimate from the width of 'e', then grow to the next space
          // while it fits and shrink back until it does.
          int charsThatFit = remainingWidth / charWidth;
          String word;
          if (charsThatFit > s.length()) {
            word = s;
            charsThatFit = s.length();
          } else {
            word = s.substring(0, charsThatFit);
          }

          // Grows the guess while it fits, jumping to the next space past the current end when
          // there is one, otherwise by one character.
          for (widthTaken = f.stringWidth(word);
               (widthTaken <= remainingWidth) && (charsThatFit < s.length());
               widthTaken = f.stringWidth(word)) {
            int spaceLoc;
            if ((spaceLoc = s.indexOf(' ', word.length() + 1)) > 0) {
              charsThatFit = spaceLoc;
              word = s.substring(0, charsThatFit);
            } else {
              charsThatFit++;
              word = s.substring(0, charsThatFit);
            }
          }

          // Shrinks while too wide, back to the last space in the word when wrapAtSpace is set and
          // that space is past position 0, otherwise by one character; "the quick br" would shrink
          // to "the quick".
          for (; widthTaken > remainingWidth;
               widthTaken = f.stringWidth(word)) {
            int ws = 0;
            if (wrapAtSpace)
              ws = word.lastIndexOf(' ');
            if (ws > 0) {
              charsThatFit = ws;
              word = s.substring(0, charsThatFit);
            } else {
              charsThatFit--;
              word = s.substring(0, charsThatFit);
            }
          }

          tde = new ActionEntry();
          tde.visible = skippedSpace;
          skippedSpace = false;
          tde.item = style;
          tde.key = word;
          tes.addElement(tde);
          lineHeight = Math.max(lineHeight, f.getHeight());

          // More text remains, so start a new display line.
          if (charsThatFit < s.length()) {
            lineGroups.addElement(tes);
            totalHeight += lineHeight + lineSpacing;
            pageBounds.addElement(new Integer(totalHeight));
            tes = new Vector();
            lineHeight = 0;
            remainingWidth = lineWidth_;
            if ((layoutDepth != 1)
                && (totalHeight > Widget.viewTop + Widget.viewHeight
                    + Widget.viewExtraX)
                && (!singlePage))
              stopLayout = 1;
          }

          s = s.substring(charsThatFit);

          // One space at the wrap point is dropped rather than starting the next line.
          if (parsePrefix) {
            int s2 = s.length();
            if (s2 > 1) {
              if (s.charAt(0) == ' ') {
                s = s.substring(1);
                skippedSpace = true;
              }
            } else if (s2 == 1) {
              if (s.charAt(0) == ' ') {
                s = "";
                skippedSpace = true;
              }
            }
          }
        }
        // The next segment continues on the same display line.
        remainingWidth -= widthTaken;

        // A newline closes the display line the same way a wrap does, marking any stop as kind 2.
        if (appendNewline && (stopLayout == 0)) {
          lineGroups.addElement(tes);
          totalHeight += lineHeight + lineSpacing;
          pageBounds.addElement(new Integer(totalHeight));
          if ((layoutDepth != 1)
              && (totalHeight > Widget.viewTop + Widget.viewHeight
                  + Widget.viewExtraX)
              && (!singlePage))
            stopLayout =  2;
          tes = new Vector();
          lineHeight = 0;
          remainingWidth = lineWidth_;
          appendNewline = false;
        }
      }

      // Record where layout stopped so it can resume there.
      if (stopLayout > 0) {
        offset[0] = lineIndex;
        String line = (String) lines.elementAt(lineIndex);

        offset[1] = line.length() - rest.length() -
          (s.length() + (appendNewline ? 1 : 0)) -
          (stopLayout == 1 ? 0 : 1) - spacesSkipped;

        if ((s.length() == 0) && (offset[1] != line.length()))
          offset[1] = offset[1] + 1;
        // An offset at either end of the line means resuming at the start of the next source line.
        if ((offset[1] == 0) || (offset[1] == line.length()))
          offset[0] = lineIndex + 1;
      }
    }

    // Flushes the unfinished last display line, which has no newline or wrap to close it.
    if (tes.size() > 0) {
      totalHeight += (lineHeight + lineSpacing);
      pageBounds.addElement(new Integer(totalHeight));
      lineGroups.addElement(tes);
    }
    // Counts every line in lineGroups, including those from earlier passes.
    return lineGroups.size();
  }


  /**
   * Draws a string clipped to the widget, aligned within its width.
   * @param f desired font
   * @param s string to draw
   * @param g painter to use
   * @param originX horizontal start before alignment
   * @param originY baseline height for the line
   * @param alignment 4 for left, 8 for right, 1 for centered
   * @return the indent applied for the alignment
   */
  protected final int drawAligned(TextFont f, String s, Painter g,
                                   int originX, int originY, int alignment) {
    // Drops one trailing control character, below space, before drawing.
    g.setFont(f);
    int len = s.length();
    if (s.length() > 1) {
      char lastChar = s.charAt(s.length() - 1);
      if (lastChar < ' ')
        s = s.substring(0, len - 1);
    } else if (s.length() == 1) {
      char lastChar = s.charAt(s.length() - 1);
      if (lastChar < ' ')
        s = "";
    }

    // The caller's clip is saved, narrowed with clipRect to the widget area for this string, and
    // restored afterwards.
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    g.clipRect(drawX, drawY, drawW, drawH);
    int indent = 0;
    // With drawW 100 and a 40 px string, right alignment indents 58 and centering indents 30; any
    // other value indents 0.
    if (alignment == 4) {
      indent = 0;
    } else if (alignment == 8) {
      indent = (drawW - f.stringWidth(s)) - 2;
    } else if (alignment == 1) {
      indent = (drawW - f.stringWidth(s))/2;
    }
    g.drawString(s, originX + indent, originY);
    g.setClip(cx, cy, cw, ch);
    return indent;
  }


  /**
   * Height of the font built from the style's flags, iconIndex and textColor.
   */
  public static int getLineHeight(LayoutState style) {
    TextFont f = TextFont.create(style.flags, style.iconIndex,
                                  style.textColor);
    return f.getHeight();
  }


  /**
   * Takes effect on the next wrapLines pass and draw.
   */
  public final void setSinglePage(boolean b) {
    singlePage = b;
  }
}
