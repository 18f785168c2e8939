/*
 * Plain holder for one row's text, style, item vector and index.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public final class TextRow {
    public String text;
    public int style;
    public MitrVector items;
    public int index;
}
