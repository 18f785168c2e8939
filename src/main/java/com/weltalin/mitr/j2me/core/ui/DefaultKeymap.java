package com.weltalin.mitr.j2me.core.ui;

import com.weltalin.mitr.j2me.ui.KeyCodes;

/**
 * The device key codes used when no "Keymap" resource is supplied:
 * the common MIDP soft keys (-6 left, -7 right), -8 clear and the
 * volume keys (-36 up, -37 down).
 */
public final class DefaultKeymap extends KeyCodes {

    /**
     * Overwrites the shared key fields on every call; each menu key list holds a single code.
     */
    public static void load() {
        leftMenuKeys = new int[] { -6 };
        rightMenuKeys = new int[] { -7 };
        backspaceKey = -8;
        volumeUpKey = -36;
        volumeDownKey = -37;
    }
}
