/*
 * Keeps a page's focusable widgets in a grid of columns and moves keyboard or touch focus among
 * them. Widgets arrive in layout order through addItem, which grows the last column until a widget
 * closes its column and the next widget opens a new one. Key moves go through moveTo. It asks
 * resolveCell to map the requested cell onto an existing one, then checks the target against the
 * viewport held in Widget's static fields. Focus changes pass through markItem, which may queue
 * events in the ScreenManager's results table. Taps find the widget under the point and move focus
 * there through moveTo.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.Widget;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemNavigator extends MitrObject {

    // Widgets are kept as a Vector of columns, each column being a Vector of
    // widgets; "column" indexes the outer Vector and "row" the inner one.
    private Vector items;
    /**
     * row and column name the focused cell and are -1 while nothing has focus. lastRow and
     * lastColumn follow them, and moveSelection relies on lastColumn still naming the old column
     * after column has been changed.
     */
    private int row = -1;
    private int column = -1;
    public int lastColumn = -1;
    public int lastRow = -1;

    /**
     * When set, the next addItem opens a new column instead of extending the last one.
     */
    private boolean appendLocked = false;
    public boolean autoWrap = false;

    private ScreenManager screen;
    public boolean focusPlaced = false;
    // set when the page's widgets changed: the next paint registers them again
    public boolean prepare = false;

    /**
     * Only resolveCell assigns this, and only the value 1, once the screen's keyMode is 2. Nothing
     * in this class sets it back to 0, so moving past a column's end keeps carrying over to the
     * neighbouring column after that.
     */
    private int direction = 0;
    private int padding = 0;

    public ItemNavigator(ScreenManager screen) {
        this.screen = screen;
        this.items = new Vector();
    }

    /**
     * True only when the focused column has a row above the current one; every other path returns
     * false.
     */
    public final boolean hasPrevRow() {
        if (row > 0)
            return true;
        Widget current = currentItem();
        if (current == null)
            return false;
        if (current instanceof Container)
            return false;
        return false;
    }

    /**
     * True when the focused column holds a widget below the current row, for example row 1 in a
     * column of 3 widgets.
     */
    public final boolean hasNextRow() {
        if (items.size() > 0 && row >= 0
                && ((Vector) items.elementAt(column)).size() > row + 1)
            return true;
        Widget current = currentItem();
        if (current == null)
            return false;
        if (current instanceof Container)
            return false;
        return false;
    }

    public final boolean hasPrevColumn() {
        // At the first column, a focused Container decides the answer through its isDisabled
        // result.
        if (column > 0)
            return true;
        Widget current = currentItem();
        if (current == null)
            return false;
        if (current instanceof Container)
            return ((Container) current).isDisabled();
        return false;
    }

    public final boolean hasNextColumn() {
        // At the last column, a focused Container decides the answer through its isHidden result.
        if (column >= 0 && items.size() > column + 1)
            return true;
        Widget current = currentItem();
        if (current == null)
            return false;
        if (current instanceof Container)
            return ((Container) current).isHidden();
        return false;
    }

    public final Widget currentItem() {
        // Any failed lookup is caught and gives null, including index -1 while nothing is focused.
        try {
            Vector col;
            if ((col = (Vector) items.elementAt(column)) == null)
                return null;
            return (Widget) col.elementAt(row);
        } catch (Exception e) {
            return null;
        }
    }

    public final void clear() {
        // Empties the grid and forgets focus and the column lock; prepare and direction keep their
        // values.
        items.removeAllElements();
        row = -1;
        column = -1;
        lastRow = -1;
        lastColumn = -1;
        focusPlaced = false;
        appendLocked = false;
    }

    // Key 204 looks at the next column, key 203 at the previous one.
    final Widget edgeItem(int key) {
        // Any other key leaves loc at -1, so the result is null. An empty or missing neighbouring
        // column also gives null.
        int loc = -1;

        if (key == 204)
            loc = column + 1;
        else if (key == 203)
            loc = column - 1;

        if (loc < items.size() && loc >= 0) {
            try {
                Vector c;
                if ((c = (Vector) items.elementAt(loc)) == null)
                    return null;
                if (0 >= c.size())
                    return null;
                return (Widget) c.elementAt(0);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public final void lockAppend() {
        // Forces the next addItem to start a new column even when the last widget did not close
        // its own.
        appendLocked = true;
    }

    /**
     * Stores the widget's grid position in navRow and navColumn so that select can find it later.
     * Example: A (mode 0), B (mode 2) and C land on column 0 rows 0 and 1, then C opens column 1
     * at row 0.
     */
    public final void addItem(Widget item) {
        Vector column = null;

        try {
            if (appendLocked || items.size() == 0) {
                column = new Vector();
                column.addElement(item);
                items.addElement(column);

                item.navRow = 0;
                item.navColumn = items.size() - 1;
                appendLocked = false;
            } else {
                int index = items.size() - 1;
                if ((column = (Vector) items.elementAt(index)) == null)
                    column = new Vector();

                column.addElement(item);
                item.navRow = column.size() - 1;
                items.setElementAt(column, index);

                item.navColumn = index;
            }
            // A widget with mode bit 2 set closes its column.
            appendLocked = (item.mode & 2) != 0;
        } catch (Exception e) {
            // Errors are printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Moves focus toward cell (r, c) for the given key and returns whether focus moved. The second
     * resolveCell call leaves the final target in bounds, and that target may differ from (r, c)
     * after wrapping or clamping. Key -10000, which the tap handlers pass, skips all the viewport
     * checks below.
     */
    public final boolean moveTo(int r, int c, int key) {
        int prevRow = row;
        int prevColumn = column;
        int[] bounds = new int[2];
        Widget prev = resolveCell(prevRow, prevColumn, bounds);
        Widget cur = resolveCell(r, c, bounds);
        int height = Widget.viewHeight;

        if (cur == prev)
            return false;
        // Focus stays put and false is returned while the focused widget still reaches past the
        // visible top (key 203) or bottom (key 204).
        if (prev != null) {
            if (key == 203) {
                if (prev.posY < Widget.viewTop + Widget.viewExtraX)
                    return false;
            } else if (key == 204) {
                if (prev.posY + prev.height > Widget.viewTop + Widget.viewExtraX + Widget.viewHeight)
                    return false;
            }
        }
        if (cur == null)
            return false;

        // By precedence this branch means key 203, or key 201 while direction is 1. The target is
        // refused when it lies above the view by at least a fifth of the view height: with viewTop
        // 400 and viewHeight 200, a bottom edge at 360 or less fails.
        if (key == 203 || key == 201
                && direction == 1) {
            if (cur.posY + cur.height <= Widget.viewTop - height / 5)
                return false;
            // scrollPending is only raised for a target shorter than the view whose position
            // passes the distance test.
            if (Widget.viewHeight > cur.height) {
                int dy = cur.posY - Widget.viewExtraX;
                if (Widget.viewTop - dy <= Widget.viewHeight)
                    screen.scrollPending = true;
            }
        } else if (key == 204 || key == 202
                && direction == 1) {
            // Key 204, or key 202 while direction is 1. The target is refused when its top lies
            // more than a fifth of the view height below the visible bottom.
            if (cur.posY > Widget.viewTop + Widget.viewHeight + Widget.viewExtraX + height / 5)
                return false;
            if (Widget.viewHeight > cur.height) {
                int dy = cur.posY - (Widget.viewHeight - cur.height);
                if (dy - Widget.viewExtraX - 1 - Widget.viewTop <= Widget.viewHeight)
                    screen.scrollPending = true;
            }
        }

        // The old cell loses focus before the new one gains it, so any queued events arrive in
        // that order.
        markItem(prevRow, prevColumn, 1, key);
        markItem(bounds[0], bounds[1], 2, key);

        this.row = bounds[0];
        this.column = bounds[1];
        this.lastRow = this.row;
        this.lastColumn = this.column;

        return true;
    }

    // Style 2 focuses the widget, style 1 takes the focus away; if the widget's
    // flags contain the style, the change is queued as a return object.
    private void markItem(int r, int c, int style, int key) {
        boolean selected = style == 2;

        // Out-of-range cells are ignored, such as -1 while nothing was focused.
        if (r < 0 || c < 0)
            return;

        if (c >= items.size())
            return;
        if (r >= ((Vector) items.elementAt(c)).size())
            return;
        Widget target = (Widget) ((Vector) items.elementAt(c)).elementAt(r);
        // A widget already in the requested state gets no call and queues no event.
        if (target.focused == selected)
            return;

        target.setFocused(selected);

        if ((target.flags & style) != 0) {
            TextRow event = new TextRow();
            event.text = target.tag;
            event.style = style;
            event.index = key;

            // Events gather in one Vector stored under this key in screen.results, which is
            // created on first use. Each event carries the widget's tag, the style and the key.
            Vector events = (Vector) screen.results.get("WELTALIN_RET_OBJECT");
            if (events == null)
                events = new Vector();
            events.addElement(event);
            screen.results.put("WELTALIN_RET_OBJECT", events);
        }
    }

    /**
     * Maps a requested cell onto an existing one, writes it as bounds[0] (row) and bounds[1]
     * (column), and returns its widget. When nothing fits it returns null, and on the early null
     * returns bounds may be left unchanged.
     */
    private Widget resolveCell(int r, int c, int[] bounds) {
        int targetRow = r;
        int targetColumn = c;

        switch (screen.keyMode) {
            case 2:
                this.direction = 1;
                break;

            default:
                break;
        }

        if (items.size() == 0)
            return null;

        // Vertical move inside the focused column. Past the last row, direction 1 goes to row 0 of
        // the next column, or stays on the last row in the last column; direction 0 fails.
        // Example: with columns of 2, 3 and 1 widgets and focus at column 0 row 1, a request for
        // row 2 gives column 1 row 0.
        if (targetColumn == column && column >= 0) {
            if (((Vector) items.elementAt(targetColumn)).size() <= targetRow) {
                switch (direction) {
                    case 2:
                        targetRow = 0;
                        break;

                    case 1:
                        if (targetColumn == items.size() - 1)
                            targetRow = ((Vector) items.elementAt(targetColumn)).size() - 1;
                        else {
                            targetColumn = (targetColumn + 1) % items.size();
                            targetRow = 0;
                        }
                        break;

                    default:
                        return null;
                }
            } else if (targetRow < 0) {
                // Above the first row, direction 1 goes to the last row of the previous column, or
                // stays at row 0 in column 0.
                switch (direction) {
                    case 2:
                        targetRow = ((Vector) items.elementAt(targetColumn)).size() - 1;
                        break;

                    case 1:
                        if (targetColumn == 0)
                            targetRow = 0;
                        else {
                            targetColumn = --targetColumn < 0 ? targetColumn + items.size()
                                    : targetColumn;
                            targetRow = ((Vector) items.elementAt(targetColumn)).size() - 1;
                        }
                        break;

                    default:
                        return null;
                }
            }
        }

        // Horizontal move from the focused row: the row is clamped to the target column's length.
        // Example: from row 4 into a column of 2 widgets, focus lands on row 1.
        if (targetRow == row && row >= 0) {
            if (items.size() <= targetColumn)
                return null;
            if (targetColumn < 0)
                return null;
            if (((Vector) items.elementAt(targetColumn)).size() <= targetRow)
                targetRow = ((Vector) items.elementAt(targetColumn)).size() - 1;
        }

        if (targetRow < 0 || targetColumn < 0)
            return null;

        bounds[0] = targetRow;
        bounds[1] = targetColumn;

        if (targetColumn >= items.size() || targetRow >= ((Vector) items.elementAt(targetColumn)).size())
            return null;
        return (Widget) ((Vector) items.elementAt(targetColumn)).elementAt(targetRow);
    }

    /**
     * Puts focus straight on a widget already in the grid. Unlike moveTo, it calls setFocused
     * directly, so it queues no event and runs no viewport check. Widgets never added, whose
     * navRow or navColumn is still -1, are ignored.
     */
    public final void select(Widget item) {

        if (item == null)
            return;

        if (item.navRow == -1 || item.navColumn == -1)
            return;

        Widget current = currentItem();
        if (current != null)
            current.setFocused(false);

        this.row = item.navRow;
        this.column = item.navColumn;
        this.lastRow = row;
        this.lastColumn = column;

        item.setFocused(true);
    }

    /**
     * Hit-tests every widget in column order, edges included. The first hit takes focus through
     * moveTo with key -10000, and scrollPending is set. Returns the widget's hitTest result if
     * positive, otherwise 1, or 0 when nothing lies under (x, y).
     */
    public final int dispatchTap(int x, int y) {
        int actionId = 0;
        Widget rep = null;
        Vector col = null;

        for (int i = 0; i < items.size(); ++i) {
            col = (Vector) items.elementAt(i);
            for (int j = 0; j < col.size(); ++j) {
                rep = (Widget) col.elementAt(j);
                if (rep.posX <= x && rep.posX + rep.width >= x && rep.posY <= y
                        && rep.posY + rep.height >= y) {
                    moveTo(j, i, -10000);
                    screen.scrollPending = true;

                    int rep2;
                    if ((rep2 = rep.hitTest(x, y)) > 0)
                        return rep2;
                    else
                        return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Same scan and focus move as dispatchTap, but the returned value comes from
     * containsFocusable.
     */
    public final int dispatchTapAlt(int x, int y) {
        int actionId = 0;
        Widget rep = null;
        Vector col = null;

        for (int i = 0; i < items.size(); ++i) {
            col = (Vector) items.elementAt(i);
            for (int j = 0; j < col.size(); ++j) {
                rep = (Widget) col.elementAt(j);
                if (rep.posX <= x && rep.posX + rep.width >= x && rep.posY <= y
                        && rep.posY + rep.height >= y) {
                    moveTo(j, i, -10000);
                    screen.scrollPending = true;
                    int rep2;
                    if ((rep2 = rep.containsFocusable(x, y)) > 0)
                        return rep2;
                    else
                        return 1;
                }
            }
        }
        return 0;
    }

    protected final boolean writeBody(DataOutputStream dos,
            SerialContext ctx,
            Hashtable table) {
        // Always throws: the checked Exception leaves through sneakyThrow undeclared, so a
        // navigator cannot be written out.
        try {
            throw new Exception("Seralization / Deserialization of graphics library not supported");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Moves focus to row 0 of a column whose first widget is on screen, judged by screen.scrollY.
     * Direction 1 scans forward from the focused column, or from column 0, for the first column
     * whose top widget ends below the visible top. Any other value scans backward for the first
     * top widget that starts inside the visible area. The parameter hides the field of the same
     * name.
     */
    public final void moveSelection(int direction) {
        Widget w1 = null;
        Widget w2 = null;

        w2 = currentItem();

        if (items.size() == 0)
            return;

        if (direction == 1) {
            if (column == items.size() - 1)
                return;

            int c = Math.max(column, 0);
            while (c < items.size()) {
                w1 = (Widget) ((Vector) items.elementAt(c)).elementAt(0);

                if (w1.posY + w1.height <= screen.scrollY + Widget.viewExtraX) {
                    ++c;
                    continue;
                }

                // If that top widget already has focus, nothing changes. Otherwise the new cell is
                // focused before the old one loses focus, and any events carry key 1.
                if (w2 != w1) {
                    markItem(0, c, 2, 1);
                    markItem(row, column, 1, 1);

                    column = c;
                    lastColumn = c;
                    row = 0;
                    lastRow = 0;
                }
                return;
            }
        } else {
            if (column == 0)
                return;

            Widget found = null;
            // column is overwritten as soon as a match is found, which is why the unfocus below
            // reaches the old cell through lastColumn. If nothing matches, focus stays where it
            // was.
            for (int i = column; i >= 0; --i) {
                w1 = (Widget) ((Vector) items.elementAt(i)).elementAt(0);

                if (w1.posY < screen.scrollY + Widget.viewExtraX + Widget.viewHeight
                        && w1.posY >= screen.scrollY + Widget.viewExtraX) {
                    found = w1;
                    column = i;
                    break;
                }
            }

            if (found != null && w1 != w2) {
                markItem(row, lastColumn, 1, -1);
                markItem(0, column, 2, -1);
                lastColumn = column;
                row = 0;
                lastRow = 0;
            }
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast checks nothing and the original throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
