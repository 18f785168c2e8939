/*
 * Draws a menu whose entries sit at index 1 and up of a MitrVector, either as text rows painted
 * directly or as Widget cells laid out in a Container, and handles pointer selection on it. The
 * menu hangs upward from scrollTop. renderMenu sizes the menu and keeps it inside the view by
 * folding trailing entries into a nested vector. It then reads and wraps the selection for its
 * depth from a state vector and renders a child MenuList when the selected entry is a vector and
 * the state goes one level deeper. hitTest and onPointerReleased rely on the posY, width, height
 * and subMenu left by the last renderMenu call.
 */
package com.weltalin.mitr.j2me.container;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.widget.Widget;

/**
 * Menu
 */
public final class MenuList extends Container {
    /**
     * Entries start at index 1 and every loop skips index 0, which in vectors built by renderMenu
     * holds a separator string or the owner widget, so the entry count is size() - 1.
     */
    MitrVector items;
    /**
     * Row height in pixels; widget mode raises it to the tallest cell's prefHeight and never
     * lowers it.
     */
    int itemHeight;
    /**
     * One-based selection, copied from the state vector at this menu's depth during renderMenu.
     */
    private int selectedIndex;
    int indent;
    /**
     * Y of the menu's bottom edge; renderMenu may move it down in whole rows, but never past
     * scrollBottom.
     */
    int scrollTop;
    int scrollBottom;
    /**
     * Created lazily from style on the first width computation and reused to draw text.
     */
    private TextFont font2;
    /**
     * Child menu opened by the last renderMenu call, or null; the pointer methods forward to it
     * when set.
     */
    MenuList subMenu;
    private final ScrollMenu source;

    /**
     * Construct menu
     */
    protected MenuList(ScrollMenu s) {
        source = s;
        items = null;
        itemHeight = 135;
        selectedIndex = 1;
        indent = 0;
        scrollTop = 0;
        scrollBottom = 0;
        font2 = null;
        subMenu = null;
    }

    /**
     * Returns the widest label plus a fifth, but never less than a third of the view: a widest
     * label of 100 px in a 240 px view gives max(120, 80) = 120.
     */
    private int computeItemWidth() {
        int i = 0;
        int index = 1;
        if (font2 == null) {
            font2 = TextFont.create(style.flags, style.iconIndex, style.textColor);
        }
        for (i = 0, index = 1; index < items.size(); ++index) {
            String label = ScrollMenu.formatEntry(source, items.get(index));
            i = Math.max(i, font2.stringWidth(label));
        }
        return (Math.max((i * 6) / 5, viewWidth / 3));
    }

    /**
     * Entry count times row height, so size() 5 with 20 px rows gives 80.
     */
    private int computeTotalHeight() {
        return (((items.size() - 1) * (itemHeight)));
    }

    public final void renderMenu(Painter g, MitrVector state, int depth) {
        Container list = null;
        int index = 1;
        Widget focusedFormItem = null;
        int sub = 0;
        int firstHidden = 0;
        int lastIndex = 0;
        Widget cellItem = null;

        // With no entries there is nothing to draw, and the wrap-around below would take a
        // remainder by zero.
        if (items.size() <= 1) {
            return;
        }
        if (ScrollMenu.hasWidgetItems(source)) {
            for (index = 1; index < items.size(); ++index) {
                if (items.get(index) == null) {
                    continue;
                }
                cellItem = null;
                if (items.get(index) instanceof Widget) {
                    cellItem = (Widget) items.get(index);
                }
                if (cellItem != null) {
                    // Widget mode grows the row height and menu width to the largest preferred
                    // cell size; width is never reduced here.
                    itemHeight = itemHeight > cellItem.prefHeight ? itemHeight : cellItem.prefHeight;
                    width = width > cellItem.prefWidth ? width : cellItem.prefWidth;
                }
            }
        } else {
            width = computeItemWidth();
        }
        height = computeTotalHeight();
        // The top edge is scrollTop minus the total height, because rows are drawn downward to end
        // at scrollTop.
        posY = scrollTop - height;
        //limit scroll
        while ((scrollTop < scrollBottom)) {
            // While the top edge lies above viewTop, the menu moves down one row at a time until
            // scrollTop reaches scrollBottom.
            if (scrollTop - viewTop - height < 0) {
                scrollTop += itemHeight;
            } else {
                break;
            }
        }
        if (scrollTop > scrollBottom) {
            scrollTop = scrollBottom;
        }
        posY = scrollTop - height;
        // items that do not fit above the view top are moved into a nested sub-menu
        MitrVector root = new MitrVector();
        if (!ScrollMenu.hasWidgetItems(source)) {
            // Header of the overflow vector: the separator for text menus, or the unfocused owner
            // widget, which widget mode draws as the row for the nested entry.
            root.add (new MitrString(source.separator));
        } else {
            ScrollMenu.getOwner(source).unfocus();
            root.add (ScrollMenu.getOwner(source));
        }
        // Moves the cut point up until rows 1 to firstHidden start at or below viewTop. With
        // size() 5, 20 px rows, scrollTop 70 and viewTop 0, posY -10 gives firstHidden 3, then
        // posY 10 stops the loop at 2.
        for (firstHidden = items.size() - 1; posY < viewTop; --firstHidden) {
            posY = scrollTop - (firstHidden * itemHeight);
        }
        sub = firstHidden;
        // Each removal shifts the next entry to index firstHidden + 1, so all entries after the
        // cut move into root in order; in the example entries 3 and 4 move.
        for (lastIndex = items.size() - 1; sub + 1 <= lastIndex; ++sub) {
            root.add(items.get(firstHidden + 1));
            items.removeAt(firstHidden + 1);
        }
        // A root holding only its header is dropped, so a menu that fits stays unchanged.
        if (root.size() > 1) {
            items.add (root);
        }
        // After folding, posY already equals scrollTop minus this height: 10 = 70 - 3 * 20 in the
        // example.
        height = computeTotalHeight();
        
        if (!ScrollMenu.hasWidgetItems(source)) {
                width = computeItemWidth();
        }

        posX = indent;
        // The top edge is kept for the outline, because posY advances row by row below.
        int menuTop = posY;

        // Out-of-range selections wrap into 1..entries and are written back to state. With 3
        // entries, 0 becomes (0 + 2) % 3 + 1 = 3, and 4 becomes (4 + 2) % 3 + 1 = 1.
        if (!((selectedIndex = ((MitrInteger) state.get(depth)).getValue()) <= items.size() - 1 && selectedIndex >= 1)) {
            state.setItem(new MitrInteger((selectedIndex + items.size() - 2) % (items.size() - 1) + 1), depth);
            selectedIndex = (selectedIndex + items.size() - 2) % (items.size() - 1) + 1;
        }

        if (ScrollMenu.hasWidgetItems(source)) {
            list = new Container();
            list.setStyle(new LayoutState());
            list.setMode(3);
            list.setSize(width, height);
            list.setPosition(posX, posY);
        }

        for (sub = 1; sub < items.size(); ++sub) {
            boolean active = false;
            if (!ScrollMenu.hasWidgetItems(source)) {
                active = false;
                if (selectedIndex == sub) {
                    active = true;
                }
                // When the menu is hidden, backgrounds are skipped but text is still drawn. The
                // selected row gets an inner rectangle inset 3 px at each side and 2 px at top and
                // bottom.
                if (!hidden) {
                    if (active) {
                        g.setColor(style.fillColor);
                        g.fillRect(posX, posY, width, itemHeight);
                        g.setColor(style.borderColor);
                        g.fillRect(posX + 3, posY + 2, width - 6, itemHeight - 4);
                    } else {
                        g.setColor(style.fillColor);
                        g.fillRect(posX, posY, width, itemHeight);
                    }
                }
                g.setColor(active ? (style.paddingTop) : (style.y));
                g.setFont(font2);
                // Text is centred vertically. cellPadding 1 centres it horizontally, 4 aligns it
                // left and 8 aligns it right, each within 4 px margins; any other value draws no
                // text.
                int textY = posY + ((itemHeight - font2.getHeight())) / 2;
                int textX = posX + 4;
                String label = ScrollMenu.formatEntry(source, items.get(sub));
                if (style.cellPadding == 1) {
                    g.drawString(label, textX + (width - 8 - font2.stringWidth(label)) / 2, textY);
                } else if (style.cellPadding == 4) {
                    g.drawString(label, textX, textY);
                } else if (style.cellPadding == 8) {
                    g.drawString(label, textX + width - 8 - font2.stringWidth(label), textY);
                }
            } else {
                if (items.get(sub) instanceof MitrVector) {
                    // A nested vector is shown by its header, the owner widget stored at index 0.
                    cellItem = (Widget) ((MitrVector) items.get(sub)).get(0);
                } else {
                    cellItem = (Widget) items.get(sub);
                }
                if (selectedIndex == sub) {
                    focusedFormItem = cellItem;
                }
                cellItem.setMode(3);
                cellItem.setPreferredSize(width, itemHeight);
                list.addChild(cellItem);
            }
            posY += itemHeight;
        }
        if (!ScrollMenu.hasWidgetItems(source)) {
            if (style.visibility > 0) {
                g.setColor(focused ? (style.paddingLeft) : (style.x));
                g.drawRect(posX, menuTop - 1, width, height + 1);
            }
        } else {
            // The selection was forced into range above, so one cell was recorded here.
            focusedFormItem.focused = true;
            list.layout();
            list.render(g);
        }
        // The state vector holds one selection per open level, so an extra element means a child
        // menu is open.
        if (state.size() > depth + 1) {
            subMenu = null;
            if (items.get(selectedIndex) instanceof MitrVector) {
                subMenu = new MenuList(source);
                subMenu.items = (MitrVector) items.get(selectedIndex);
                subMenu.itemHeight = itemHeight;
                subMenu.indent = indent + 10;
                subMenu.setStyle(style);
                // Anchors the child's bottom at the middle of the selected row. With size() 4,
                // selection 3, 20 px rows and scrollTop 70, this gives 70 - (20 - 10) = 60, the
                // centre of the row spanning 50 to 70.
                subMenu.scrollTop = scrollTop - ((items.size() - selectedIndex) * itemHeight - itemHeight / 2);
                subMenu.scrollBottom = scrollBottom;
                subMenu.hidden = hidden;
            } else {
                // The selected entry has no children, so the deeper selection is discarded.
                state.removeAt(depth + 1);
            }
            if (subMenu != null) {
                subMenu.renderMenu(g, state, depth + 1);
            }
        }
    }

    public final int hitTest(int x, int y) {
        MitrInteger newIndex = null;
        if (subMenu != null) {
            return (subMenu.hitTest(x, y));
        }
        if (posX <= x && posX + width >= x) {
            if (posY - height <= y && posY > y) {
                // posY is the bottom edge and posY - height is the top. With 3 entries over 60 px
                // and the top at 10, y 35 maps to 3 * 25 / 60 + 1 = 2. The result is stored as the
                // selection of the last level in source.items.
                newIndex = new MitrInteger(((items.size() - 1) * (y - posY + height)) / height + 1);
                source.items.setItem(newIndex, source.items.size() - 1);
                return (1);
            }
        }
        return (0);
    }

    public final int onPointerReleased(int x, int y) {
        MitrInteger newIndex = null;
        if (subMenu != null) {
            return (subMenu.onPointerReleased(x, y));
        }
        if (posX <= x && posX + width >= x) {
            if (posY - height <= y && posY > y) {
                newIndex = new MitrInteger(((items.size() - 1) * (y - posY + height)) / height + 1);
                // Tapping an entry that is itself a vector opens one more level with entry 1
                // selected and returns 2; other hits select the row and return 1.
                if (items.get(newIndex.getValue()) instanceof MitrVector) {
                    source.items.add(new MitrInteger(1));
                    return (2);
                }
                source.items.setItem(newIndex, source.items.size() - 1);
                return (1);
            }
        }
        return (0);
    }
}
