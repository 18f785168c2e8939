/*
 * Mutable holder pairing a LayoutState item with a key and enabled and visible flags.
 */
package com.weltalin.mitr.j2me.ui;

public final class ActionEntry {
    public LayoutState item = null;
    public String key = null;
    public boolean enabled = false;
    public boolean visible = false;

}
