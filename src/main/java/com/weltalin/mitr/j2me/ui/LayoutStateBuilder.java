/*
 * Collects layout values and turns them into a LayoutState. It starts either from the same
 * defaults that LayoutState's no-argument constructor applies, with text from the app's current
 * context, or from a copy of every field of an existing state. setProperty and setString change
 * single values by numeric id, and toLayoutState copies everything into a new LayoutState. The ids
 * match LayoutState.getProperty: setProperty(0x0002, 0xFF0000) followed by toLayoutState gives a
 * state whose getProperty(0x0002) returns 0xFF0000.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;

import java.io.DataOutputStream;
import java.util.Hashtable;

public final class LayoutStateBuilder extends MitrObject {

    private int x;
    public int y;

    private int paddingLeft;
    public int paddingTop;

    public int fillColor;
    public int borderColor;

    private int alignment;
    private int fontStyle;
    private int scrollX;
    private int scrollY;

    private int spacing;
    private int fontSize;
    public int textColor;
    public int iconIndex;
    public int flags;

    private int cellPadding;
    /**
     * The initializer's 1 is replaced in both constructors: by 0 in the default one and by the
     * source's value in the copy one.
     */
    private int visibility = 0x0001;
    private int state = 0x0000;

    private String label;
    private String hint;
    private int level;
    private String text;
    private int priority;

    /**
     * Mirrors LayoutState's reset with text taken from the current context. state, label, hint and
     * level keep their field defaults.
     */
    public LayoutStateBuilder() {
        this.x = 0;
        this.y = 0;
        this.fillColor = 0xFFFFFF;
        this.borderColor = 0xFFFFFF;
        this.paddingLeft = 0;
        this.paddingTop = 0;
        setScrollState(0, 0, 0, 0);
        this.fontSize = 0;
        this.spacing = 0;
        this.textColor = TextFont.defaultSize;
        this.iconIndex = 0;
        this.flags = 0;
        this.cellPadding = 4;
        this.priority = 2;
        this.visibility = 0;
        this.text = AppEngine.getCurrentContext();
    }

    /**
     * Copies every field of src, so calling toLayoutState straight away gives a state equal to src
     * field by field; the strings are shared references.
     */
    public LayoutStateBuilder(LayoutState src) {
        this.x = src.x;
        this.y = src.y;
        this.fillColor = src.fillColor;
        this.paddingLeft = src.paddingLeft;
        this.paddingTop = src.paddingTop;
        this.borderColor = src.borderColor;
        setScrollState(src.scrollX, src.scrollY, src.alignment, src.fontStyle);
        this.spacing = src.spacing;
        this.fontSize = src.fontSize;
        this.textColor = src.textColor;
        this.iconIndex = src.iconIndex;
        this.flags = src.flags;
        this.cellPadding = src.cellPadding;
        this.priority = src.priority;
        this.visibility = src.visibility;
        this.state = src.state;
        this.label = src.label;
        this.hint = src.hint;
        this.level = src.level;
        this.text = src.text;
    }

    /**
     * Returns a separate object, so later builder changes do not reach it. The LayoutState
     * constructor fetches the current context for text, but the builder's text replaces it below.
     * That text may be null when the builder was copied from a state made with the marker
     * constructor.
     */
    public final LayoutState toLayoutState() {
        LayoutState s = new LayoutState();

        s.x = x;
        s.y = y;
        s.fillColor = fillColor;
        s.paddingLeft = paddingLeft;
        s.paddingTop = paddingTop;
        s.borderColor = borderColor;
        s.scrollX = scrollX;
        s.scrollY = scrollY;
        s.alignment = alignment;
        s.fontStyle = fontStyle;
        s.spacing = spacing;
        s.fontSize = fontSize;
        s.textColor = textColor;
        s.iconIndex = iconIndex;
        s.flags = flags;
        s.cellPadding = cellPadding;
        s.visibility = visibility;
        s.state = state;
        s.label = label;
        s.hint = hint;
        s.level = level;
        s.text = text;
        s.priority = priority;

        return s;
    }

    /**
     * Sets scrollX, scrollY, alignment and fontStyle together, in that argument order; both
     * constructors rely on it.
     */
    private void setScrollState(int x, int y, int align, int font) {
        this.scrollX = x;
        this.scrollY = y;
        this.alignment = align;
        this.fontStyle = font;
    }

    protected final boolean writeBody(DataOutputStream dos,
            SerialContext ctx,
            Hashtable table) {
        // Always throws the checked Exception through sneakyThrow, so builders cannot be
        // serialized.
        try {
            throw new Exception("Seralization / Deserialization of graphics library not supported");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Id 0x0013 sets label and 0x0014 sets hint. Any other id is ignored, and a null value is
     * stored as given.
     */
    public final void setString(int id, String value) {
        switch (id) {
            case 0x0013:
                this.label = value;
                break;

            case 0x0014:
                this.hint = value;
                break;

            default:
                break;
        }
    }

    /**
     * Covers every id that getProperty reads, 0x0000 through 0x0012 plus 0x0015. Unknown ids are
     * ignored without error. The cases are not in numeric order, so check the whole switch before
     * adding an id.
     */
    public final void setProperty(int id, int value) {
        switch (id) {
            case 0x0000:
                this.x = value;
                break;

            case 0x0001:
                this.y = value;
                break;

            case 0x0010:
                this.priority = value;
                break;

            case 0x0002:
                this.fillColor = value;
                break;

            case 0x0005:
                this.borderColor = value;
                break;

            case 0x0006:
                this.scrollX = value;
                break;

            case 0x0007:
                this.scrollY = value;
                break;

            case 0x0008:
                this.alignment = value;
                break;

            case 0x0011:
                this.visibility = value;
                break;

            case 0x0003:
                this.paddingLeft = value;
                break;

            case 0x0004:
                this.paddingTop = value;
                break;

            case 0x0009:
                this.fontStyle = value;
                break;

            case 0x000C:
                this.textColor = value;
                break;

            case 0x0012:
                this.state = value;
                break;

            case 0x0015:
                this.level = value;
                break;

            case 0x000F:
                this.cellPadding = value;
                break;

            case 0x000D:
                this.iconIndex = value;
                break;

            case 0x000E:
                this.flags = value;
                break;

            case 0x000A:
                this.fontSize = value;
                break;

            case 0x000B:
                this.spacing = value;
                break;

            default:
                break;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable escapes unchanged and undeclared.
        throw (T) thrown;
    }
}
