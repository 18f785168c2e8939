package com.weltalin.mitr.j2me.midlet;

import com.weltalin.mitr.j2me.core.StartContext;

public class MainMidlet extends BaseMidlet {
    public final void onStartRequest(int startMode, boolean restore, boolean keysEnabled, boolean showHold, boolean standalone, StartContext marker) {
        launch(-1, false, true, false, false, null);
    }
}
