/*
 * Keeps one ScreenNavigator in a static field for the whole app. init must run before startSplash,
 * which passes the two fixed key strings to that navigator's showNotice.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.cache.EventRouter;
import com.weltalin.mitr.cache.MonitorLogger;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.ScreenNavigator;

public final class Bootstrap {
    public static ScreenNavigator engine;
    public static String splashKey = "sPlAsH";
    public static String textFieldKey = "tExTfIeLd";

    /**
     * Throws NullPointerException if init has not run yet, because engine is still null.
     */
    public static void startSplash() {
        engine.showNotice(splashKey, textFieldKey);
    }

    public static void init(AppEngine midlet, MonitorLogger logger, EventRouter router,
            AppEngine runner) {
        engine = new ScreenNavigator(midlet, logger, router, runner);
    }

}
