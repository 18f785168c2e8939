/*
 * Concrete MIDlet whose startup hook always calls launch with fixed defaults.
 */
package com.weltalin.mitr.j2me.midlet;

import com.weltalin.mitr.j2me.core.Marker;

public class MainMidlet extends BaseMidlet {
    /**
     * Ignores every argument and launches with mode -1 and keys enabled.
     */
    public final void onStartRequest(int startMode, boolean restore, boolean keysEnabled, boolean showHold, boolean standalone, Marker marker) {
        launch(-1, false, true, false, false, null);
    }
}
