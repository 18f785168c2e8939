/*
 * Holds one set of layout values for a widget: integer properties plus label, hint and text
 * strings. getProperty reads the integers by numeric id, using the same ids that
 * LayoutStateBuilder.setProperty writes, so a state built by the builder can be read back id by
 * id. Unknown ids return 0, including 0x13 and 0x14, which the builder uses for label and hint
 * strings.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;

import java.io.DataOutputStream;
import java.util.Hashtable;

public class LayoutState extends MitrObject {

    public int x;
    public int y;
    public int fillColor;
    public int paddingLeft;
    public int paddingTop;
    public int borderColor;
    public int scrollX;
    public int scrollY;
    public int alignment;
    public int fontStyle;
    public int fontSize;
    public int spacing;
    public int textColor;
    public int iconIndex;
    public int flags;
    public int cellPadding;
    /**
     * This initializer's 1 never survives construction, because both constructors run reset, which
     * sets 0.
     */
    public int visibility = 0x0001;
    public int state = 0x0000;
    public String label;
    public String hint;
    public int level;
    public String text;
    public int priority;

    /**
     * Applies the defaults shared by both constructors: white fill and border, cellPadding 4 and
     * priority 2. state, label, hint and level keep their field defaults. withText decides whether
     * text starts as the app's current context or as null.
     */
    private void reset(boolean withText) {
        this.x = 0;
        this.y = 0;
        this.fillColor = 0xFFFFFF;
        this.paddingLeft = 0;
        this.paddingTop = 0;
        this.borderColor = 0xFFFFFF;
        this.scrollX = 0;
        this.scrollY = 0;
        this.alignment = 0;
        this.fontStyle = 0;
        this.spacing = 0;
        this.fontSize = 0;
        this.textColor = TextFont.defaultSize;
        this.iconIndex = 0;
        this.flags = 0;
        this.cellPadding = 4;
        this.priority = 2;
        this.visibility = 0;

        if (!withText) {
            this.text = null;
            return;
        }
        this.text = AppEngine.getCurrentContext();
    }

    /**
     * The marker value is ignored; choosing this constructor only means text starts as null.
     */
    public LayoutState(byte marker) {
        reset(false);
    }

    public LayoutState() {
        reset(true);
    }

    protected final boolean writeBody(DataOutputStream dos,
            SerialContext ctx,
            Hashtable table) {
        // Always throws the checked Exception through sneakyThrow, so layout states cannot be
        // serialized.
        try {
            throw new Exception("Seralization / Deserialization of graphics library not supported");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps an id to its field and returns 0 for any id not listed. No id reaches label, hint or
     * text. Example: getProperty(0x000F) on a fresh state returns the cellPadding default of 4.
     */
    public final int getProperty(int id) {
        int value = 0;

        switch (id) {
            case 0x0000:
                value = this.x;
                break;

            case 0x0001:
                value = this.y;
                break;

            case 0x0002:
                value = this.fillColor;
                break;

            case 0x0003:
                value = this.paddingLeft;
                break;

            case 0x0004:
                value = this.paddingTop;
                break;

            case 0x0005:
                value = this.borderColor;
                break;

            case 0x0006:
                value = this.scrollX;
                break;

            case 0x0007:
                value = this.scrollY;
                break;

            case 0x0008:
                value = this.alignment;
                break;

            case 0x0009:
                value = this.fontStyle;
                break;

            case 0x000A:
                value = this.fontSize;
                break;

            case 0x000B:
                value = this.spacing;
                break;

            case 0x000C:
                value = this.textColor;
                break;

            case 0x000D:
                value = this.iconIndex;
                break;

            case 0x000E:
                value = this.flags;
                break;

            case 0x000F:
                value = this.cellPadding;
                break;

            case 0x0010:
                value = this.priority;
                break;

            case 0x0011:
                value = this.visibility;
                break;

            case 0x0012:
                value = this.state;
                break;

            case 0x0015:
                value = this.level;
                break;
        }

        return value;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable escapes unchanged and undeclared.
        throw (T) thrown;
    }
}
