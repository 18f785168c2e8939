/*
 * Runs the MIDlet lifecycle for the app: startApp reads JAD and property settings, then hands off
 * to onStartRequest, which a subclass is expected to route to launch. launch shows a full-screen
 * canvas with a splash screen and builds a single AppEngine from those settings. Later startApp
 * calls only resume the engine, and pauseApp and destroyApp forward to it. handleError tears the
 * engine down and repeats the startup path. reloadSettings re-reads the configuration and pushes
 * it into the running engine.
 */
package com.weltalin.mitr.j2me.midlet;

import com.weltalin.mitr.cache.GameCanvas;
import com.weltalin.mitr.cache.MidletDisplay;
import com.weltalin.mitr.cache.EventRouter;
import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.menu.GameApp;
import com.weltalin.mitr.j2me.core.ResourceStore;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.core.EngineHolder;
import com.weltalin.mitr.j2me.core.Settings;
import com.weltalin.mitr.j2me.core.SplashScreen;
import com.weltalin.mitr.j2me.core.Marker;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.io.ResourceLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ConnectionManager;
import unnamed.MessageConstants;
import unnamed.ProgressListener;
import unnamed.TraceLogger;

public class BaseMidlet extends MIDlet {

    /**
     * started turns true only after launch builds an engine, and startApp uses it to choose
     * between first startup and resume; settingsLoaded makes loadSettings return the cached object
     * until reloadSettings clears it.
     */
    private boolean started = false, settingsLoaded;
    /**
     * Null until launch creates it; handleError drops it and expects onStartRequest to build a new
     * one.
     */
    private AppEngine engine;
    private Displayable screen = null;
    /**
     * Built from this MIDlet and recordStore; it serves the property lookups in loadSettings and
     * hosts the canvas.
     */
    private MidletDisplay propertyStore = null; //MIDlet attribs
    private GameCanvas canvas = null;
    private StartupHelper helper = null;
    private ProgressListener tracer = null;
    private Settings settings; // App Config
    /**
     * Reset on every startApp and in handleError, and passed to the AppEngine constructor.
     */
    private long startTime;
    private ResourceStore recordStore = null;
    /**
     * Four slots: two memory readings taken in startApp and two taken while launch builds a new
     * engine.
     */
    private String[] startupLog;

    /**
     * Ignores the unconditional flag and shuts the engine down only if launch has built one.
     */
    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.shutdown();
        }
    }

    /**
     * Does nothing before the engine exists; otherwise it pauses the engine's connection.
     */
    protected void pauseApp() {
        if (engine != null)
        {
            engine.connection.pauseApp();
        }
    }

    protected void startApp() {
        startTime = System.currentTimeMillis();
        // A fresh array is made on every startApp, including resumes, so earlier readings are
        // discarded.
        startupLog = new String[4];
        startupLog[0] = System.currentTimeMillis()+":At Start :Total Memory :"+Runtime.getRuntime().totalMemory();
        startupLog[1] = System.currentTimeMillis()+":At Start :Used Memory :"+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
        if (!started) {
            // The store is created once, and its primary store becomes the shared ResourceLoader
            // cache before any settings are read from it.
            if (recordStore == null) {
                recordStore = new ResourceStore();
                ResourceLoader.setCache(recordStore.primaryStore);
            }
            if (propertyStore == null) {
                propertyStore = new MidletDisplay(this, recordStore);
            }
            // Settings must be cached first, because launch later passes loadSettings() straight
            // into the AppEngine.
            loadSettings();
            // The base onStartRequest is empty, so startup only continues when a subclass
            // overrides it.
            onStartRequest(-1, false, true, false, false, null);
        } else {
            resume();
        }
    }

    /**
     * Marks the screen for repaint, then resumes and redraws through the engine's connection when
     * an engine exists.
     */
    private void resume() {
        Mobilet.needsRepaint = true;
        if (engine != null) {
            engine.connection.resumeApp();
            engine.connection.repaintDisplay();
        }
    }

    /**
     * Fills one Settings object from JAD attributes and property keys, and records the JAD id and
     * URL in storage. A key that is absent or unparsable leaves the matching field as it was.
     * Results are cached through settingsLoaded, so later calls return the same object untouched.
     */
    private Settings loadSettings() {
        if (settings == null) {
            settings = new GameApp();
        }
        if (settingsLoaded) {
            return settings;
        }
        String value;
        /* Load from JAD */
        if ((value = getAppProperty("ServerUrl")) != null) {
            settings.serverUrl = value;
        }
        if ((value = getAppProperty("SecureServerUrl")) != null) {
            settings.secureUrl = value;
        }
        if ((value = getAppProperty("ServerContext")) != null) {
            settings.servicePath = value;
        }
        if ((value = getAppProperty("MetaUrl")) != null) {
            settings.metaUrl = value;
        }
        if ((value = getAppProperty("MetaContext")) != null) {
            settings.ipListPath = value;
        }
        int upgrade = 3;
        // A missing attribute makes parseInt(null) throw, so upgrade stays at 3 and both checks
        // below stay on.
        try {
            upgrade = Integer.parseInt(getAppProperty("upgrade"));
        } catch (Exception e) {
        }
        try {
            // On a missing or non-numeric JadID, settings.jadId keeps its GameApp value.
            settings.jadId = Integer.parseInt(getAppProperty("JadID"));
        } catch (Exception e2) {
        }
        try {
            // Loads the JAD id and the server URL saved by an earlier run, to compare them with
            // the current ones.
            MitrInteger jadEntry = (MitrInteger) recordStore.loadEntry("UserData", "JadID");
            MitrString urlEntry = (MitrString) recordStore.loadEntry("UserData", "URLCheck");
            String url = settings.serverUrl + "#" + settings.servicePath;
            // Bit 1 checks the JAD id and bit 2 checks the URL; with upgrade 1, a stored id of 5
            // against a JAD id of 6 triggers the wipe, while a changed URL alone does not.
            if ((upgrade & 1) != 0 && (jadEntry != null && jadEntry.getValue() != settings.jadId)
                    || ((upgrade & 2) != 0) && (urlEntry != null && !urlEntry.getText().equals(url))) {
                // Clears the whole primary store before the new markers are written, so old cached
                // data does not outlive a changed id or URL.
                recordStore.primaryStore.deleteAll();
                recordStore.saveEntry("UserData", "URLCheck", new MitrString(url));
                recordStore.saveEntry("UserData", "JadID", new MitrInteger(settings.jadId));
            } else {
                // On a first run no markers exist yet, so they are saved without clearing
                // anything.
                if (urlEntry == null) {
                    recordStore.saveEntry("UserData", "URLCheck", new MitrString(url));
                }
                if (jadEntry == null) {
                    recordStore.saveEntry("UserData", "JadID", new MitrInteger(settings.jadId));
                }
            }
        } catch (Exception e3) {
        }
        String storageSize = propertyStore.getProperty("StorageSize");
        String recordSize = propertyStore.getProperty("RecordSize");
        String startAppName = propertyStore.getProperty("StartApp");
        String holdScreen = propertyStore.getProperty("HoldScreen");
        String standalone = propertyStore.getProperty("Standalone");
        String interpret = propertyStore.getProperty("Interpret");
        String bgit = propertyStore.getProperty("BGIT");
        String pol = propertyStore.getProperty("pol");
        String spa = propertyStore.getProperty("spa");
        String pls = propertyStore.getProperty("pls");
        String ics = propertyStore.getProperty("ics");
        String nptc = propertyStore.getProperty("nptc");
        String kmoae = propertyStore.getProperty("kmoae");
        String mls = propertyStore.getProperty("mls");
        String als = propertyStore.getProperty("als");
        String bootMobilet = propertyStore.getProperty("BootMobilet");
        String mail = propertyStore.getProperty("Mail");
        String workerSleepTime = propertyStore.getProperty("WorkerSleepTime");
        String loggingFlags = propertyStore.getProperty("LoggingFlags");
        String fullLogs = propertyStore.getProperty("FullLogs");
        String dts = propertyStore.getProperty("dts");
        String otw = propertyStore.getProperty("otw");
        String dtp = propertyStore.getProperty("dtp");
        String cw = propertyStore.getProperty("cw");
        String ch = propertyStore.getProperty("ch");
        String tsih = propertyStore.getProperty("tsih");
        String krd = propertyStore.getProperty("krd");
        String vsfs = propertyStore.getProperty("vsfs");
        propertyStore.getProperty("sfs");
        String mfs = propertyStore.getProperty("mfs");
        String lfs = propertyStore.getProperty("lfs");
        String vlfs = propertyStore.getProperty("vlfs");
        String maxConnections = propertyStore.getProperty("MaxConnections");
        String mrt = propertyStore.getProperty("mrt");
        String mrc = propertyStore.getProperty("mrc");
        String timeout = propertyStore.getProperty("timeout");
        String usr = propertyStore.getProperty("usr");
        String mfw = propertyStore.getProperty("mfw");
        String mfh = propertyStore.getProperty("mfh");
        String si = propertyStore.getProperty("si");
        String ct = propertyStore.getProperty("ct");
        // Stored as read, so these are null when the keys are absent.
        settings.proxy = propertyStore.getProperty("proxy");
        settings.logUrl = propertyStore.getProperty("LogURL");
        String mth = propertyStore.getProperty("mth");
        String mtw = propertyStore.getProperty("mtw");
        String pth = propertyStore.getProperty("pth");
        String ptw = propertyStore.getProperty("ptw");
        String piw = propertyStore.getProperty("piw");
        String pih = propertyStore.getProperty("pih");
        String lm = propertyStore.getProperty("lm");

        String dfm = propertyStore.getProperty("dfm");
        String tcp = propertyStore.getProperty("tcp");


        // One holder is reused for every numeric parse below; null means absent, blank or
        // non-numeric.
        Integer zz;
        if ((zz = parseIntOrNull(ct)) != null) {
            settings.connectionType = zz;
        }

        // Assigned unconditionally, so an absent tcp key sets tcpAddress to null.
        settings.tcpAddress = tcp;

        // Only the exact string "1" turns this on; other values leave the default.
        if ("1".equals(pls)) {
            settings.monitorAllowed = true;
        }
        if (fullLogs != null && fullLogs.equals("1")) {
            settings.fullLogs = true;
        }
        if ((zz = parseIntOrNull(workerSleepTime)) != null) {
            settings.workerSleepTime = zz;
        }
        if (loggingFlags != null) {
            // Character i of the string sets flag i; for example, "101" with five type names gives
            // [1,0,1,0,0].
            int length = loggingFlags.trim().length();

            try {
                // The array is sized by MessageConstants.typeNames, so characters beyond that
                // count are ignored and missing positions become 0.
                int[] flags = new int[MessageConstants.typeNames.length];
                for (int i = 0; i < flags.length; i++) {
                    if (i < length && loggingFlags.charAt(i) == '1') {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                settings.loggingFlags = flags;
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        if (startAppName != null) {
            settings.startAppName = startAppName;
            // The start app name also becomes the static first mobilet name that handleError later
            // looks up.
            MobiletManager.firstMobiletName = settings.startAppName;
        }
        if (holdScreen != null) {
            settings.holdScreenName = holdScreen;
        }

        if ((zz = parseIntOrNull(si)) != null) {
            settings.bufferSize = zz;
        }
        if ((zz = parseIntOrNull(standalone)) != null) {
            int m = zz;
        }

        if ((zz = parseIntOrNull(interpret)) != null) {
            // For this and the other 0/1 keys, 1 sets true and any other number sets false,
            // replacing the default.
            settings.interpret = zz == 1;
        }

        if ((zz = parseIntOrNull(mail)) != null) {
            int m = zz;
        }


        if ((zz = parseIntOrNull(mls)) != null) {
            settings.autoRetry = zz == 1;
        }
        if ((zz = parseIntOrNull(als)) != null) {
            settings.strictMode = zz == 1;
        }
        // Only the exact text "false" disables compression.
        if (bgit != null && bgit.compareTo("false") == 0) {
            settings.compress = false;
        }

        if ((zz = parseIntOrNull(pol)) != null) {
            settings.retryCount = zz;
        }
        if ((zz = parseIntOrNull(spa)) != null) {
            settings.showErrorDetails = zz == 1;
        }
        if ((zz = parseIntOrNull(storageSize)) != null) {
            settings.storageSize = zz;
        }
        if ((zz = parseIntOrNull(recordSize)) != null) {
            settings.recordSize = zz;
        }
        if ((zz = parseIntOrNull(ics)) != null) {
            settings.imageCacheSize = zz;
        }
        if ((zz = parseIntOrNull(nptc)) != null) {
            settings.threadCount = zz;
        }
        if ((zz = parseIntOrNull(kmoae)) != null) {
            int o = zz;
        }
        if ((zz = parseIntOrNull(dts)) != null) {
            settings.touchDisabled = zz == 1;
        }


        if ((zz = parseIntOrNull(mfw)) != null) {
            int b = zz;
        }

        if ((zz = parseIntOrNull(mfh)) != null) {
            int b = zz;
        }
        if ((zz = parseIntOrNull(mth)) != null) {
            int b = zz;
        }
        if ((zz = parseIntOrNull(mtw)) != null) {
            int b = zz;
        }
        if ((zz = parseIntOrNull(pth)) != null) {
            int b = zz;
        }
        if ((zz = parseIntOrNull(ptw)) != null) {
            int b = zz;
        }
        if ((zz = parseIntOrNull(pih)) != null) {
            int b = zz;
        }
        if ((zz = parseIntOrNull(piw)) != null) {
            int b = zz;
        }
        // Only the exact text "true" sets offline mode.
        if (otw != null && otw.compareTo("true") == 0) {
            settings.offline = true;
        }
        if ((zz = parseIntOrNull(dtp)) != null) {
            settings.useGzip = zz == 1;
        }

        if ((zz = parseIntOrNull(tsih)) != null) {
            settings.maxEntries = zz;
        }
        if ((zz = parseIntOrNull(maxConnections)) != null) {
            // ConnectionManager is configured through static calls, so these limits hold for the
            // whole process.
            ConnectionManager.setMaxConnections(zz);
        }
        // Retry settings apply only when both values are present
        Integer retryTime = parseIntOrNull(mrt);
        Integer retryLimit = parseIntOrNull(mrc);
        if (retryTime != null && retryLimit != null) {
            ConnectionManager.setLimits(retryTime, retryLimit);
        }
        if ((zz = parseIntOrNull(timeout)) != null) {
            ConnectionManager.setTimeout(zz);
        }
        if ((zz = parseIntOrNull(usr)) != null) {
            // Only a value of 1 enables the secure URL; other numbers leave the current setting.
            if (zz == 1) {
                settings.useSecureUrl = true;
            }
        }

        if (bootMobilet != null) {
            settings.bootMobiletName = bootMobilet;
        }

        if ((zz = parseIntOrNull(vsfs)) != null) {
            int b = zz;
        }

        /* Set Default Font */
        if ((zz = parseIntOrNull(standalone)) != null) {
            int a = zz;
            int b = 0;

            if (a > 0) {
                b = a;
            }
            // Non-positive values become 0 first; then 1 maps to 8, 2 to 0 and 3 to 16, and
            // anything else gives -1, which leaves TextFont.defaultSize unchanged.
            switch (b) {
                case 1:
                    b = 8;
                    break;
                case 2:
                    b = 0;
                    break;
                case 3:
                    b = 16;
                    break;
                default:
                    b = -1;
            }
            if (b != -1) {
                TextFont.defaultSize = b;
            }
        }

        if ((zz = parseIntOrNull(mfs)) != null) {
            int b = zz;
        }

        if ((zz = parseIntOrNull(lfs)) != null) {
            int b = zz;
        }

        if ((zz = parseIntOrNull(vlfs)) != null) {
            int b = zz;
        }

        if ((value = propertyStore.getProperty("SmallFontSize")) != null && (zz = parseIntOrNull(value)) != null) {
            int b = zz;
        }

        if ((value = propertyStore.getProperty("MediumFontSize")) != null && (zz = parseIntOrNull(value)) != null) {
            int b = zz;
        }

        if ((value = propertyStore.getProperty("LargeFontSize")) != null && (zz = parseIntOrNull(value)) != null) {
            int b = zz;
        }

        // An exact match on FULL, DISABLE or PARTIAL sets level 1, 0 or 2; any other text keeps
        // the current level.
        if (dfm != null) {
            if (dfm.compareTo("FULL") == 0) {
                settings.level = 1;
            } else if (dfm.compareTo("DISABLE") == 0) {
                settings.level = 0;
            } else if (dfm.compareTo("PARTIAL") == 0) {
                settings.level = 2;
            }
        }
        // The widget default style is replaced with a new LayoutState on every full load.
        Widget.defaultStyle = new LayoutState((byte) 0);
        // -1 is passed for a dimension whose key is absent or non-numeric.
        int width = -1, height = -1;

        if ((zz = parseIntOrNull(cw)) != null) {
            width = zz;
        }
        if ((zz = parseIntOrNull(ch)) != null) {
            height = zz;
        }

        propertyStore.setSizeLimits(width, height);

        if ("1".equals(lm)) {
            propertyStore.forceLandscape();
        }

        if ((zz = parseIntOrNull(krd)) != null) {
            int b = 0;
            // Only positive delays are kept; 0 or negative leaves the default.
            if ((b = zz) > 0) {
                settings.keyRepeatDelay = b;
            }
        }

        if (settings.startAppName != null && settings.startAppName.length() > 0) {
            MobiletManager.firstMobiletName = settings.startAppName;
        }
        // Set last, so an exception thrown above leaves the flag false and the next call reads
        // everything again.
        settingsLoaded = true;
        return settings;
    }

    /**
     * Trims the input and returns null for null, blank or non-numeric text; for example, " 42 "
     * gives 42 and "4x" gives null.
     */
    private static Integer parseIntOrNull(String s) {
        Integer value = null;
        if (s == null || s.trim().length() == 0) {
            return value;
        }
        try {
            value = new Integer(Integer.parseInt(s.trim()));
        } catch (NumberFormatException ex) {
            return null;
        }
        return value;
    }

    /**
     * Hook that startApp and handleError call with fixed arguments; subclasses decide whether and
     * how to call launch.
     */
    public void onStartRequest(int startMode, boolean restore, boolean keysEnabled, boolean showHold, boolean standalone, Marker marker) {
    }

    /**
     * Always puts the canvas on screen full-screen. It builds the engine behind a splash screen
     * only when none exists yet; otherwise it just updates key blocking on the running engine.
     */
    public final void launch(int startMode, boolean restore, boolean keysEnabled, boolean showHold, boolean standalone, Marker marker) {
        if (tracer == null) {
            tracer = new TraceLogger();
        }
        // The tracer is created once and reused on later launches, and recording and flat printing
        // are turned on each time.
        tracer.onStart();
        tracer.recording = true;
        tracer.printFlat = true;
        // Reports the first startup stage; the stage-2 update below is sent only after a new
        // engine is built.
        tracer.onUpdate(null, "startup", 25, 1, 0);
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
        }

        // The canvas is bound to the display manager before it is shown, and full-screen mode is
        // set before the screen size is read.
        canvas.setDisplayManager(propertyStore);
        propertyStore.showDisplayable(canvas);
        canvas.setFullScreenMode(true);

        display.setCurrent(canvas);
        // The size is read after full-screen mode, so ScreenManager gets the full canvas
        // dimensions.
        ScreenManager.screenHeight = canvas.getHeight();
        ScreenManager.screenWidth = canvas.getWidth();
        if (engine != null) {
            // Already running: keep the current manager
            EventRouter.keysBlocked = !keysEnabled;
            EngineHolder session = engine.engineHolder;
            // An identity check against the mobilet registered as DebugMonitor; only that page is
            // refreshed on relaunch.
            if (session.engine.pageLoader.currentMobilet == session.engine.pageLoader.mobiletsByName.get("DebugMonitor")) {
                engine.getCurrentPage().refresh();
            }
        } else {
            SplashScreen splashScreen = new SplashScreen();
            startupLog[2] = System.currentTimeMillis()+":SplashScreen Created:Used Memory :"+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
            canvas.setScreen(splashScreen);
            splashScreen.setCanvas(canvas);
            splashScreen.initialize();
            startupLog[3] = System.currentTimeMillis()+":Starting MobiletMgr:Used Memory :"+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
            if (helper == null) {
                helper = new StartupHelper();
            }
            // loadSettings returns the cached settings here unless reloadSettings has cleared the
            // flag.
            engine = new AppEngine(propertyStore, loadSettings(),
                    startMode, restore, keysEnabled, showHold, standalone, startTime, recordStore, tracer);
            // The new engine receives the display manager's errors.
            propertyStore.setErrorHandler(engine);
            engine.midletHost = this;
            canvas.setDisplayManager(propertyStore);
            // From here on, startApp takes the resume path.
            started = true;
            splashScreen.stopProgress();
            tracer.onUpdate(null, "startup", 25, 2, 0);
        }
    }

    /**
     * Stops the old engine's sender and poller, clears every cached UI and engine object and runs
     * startup again. It then shows an alert on the first mobilet's screen: the message itself when
     * showErrorDetails is on, otherwise a generic restart notice.
     */
    public final void handleError(String message) {
        startTime = System.currentTimeMillis();
        engine.runtime.sender.terminate();
        engine.runtime.poller.stopWorker();
        engine = null;
        screen = null;
        canvas = null;
        helper = null;
        tracer = null;
        // settingsLoaded is still true, so this returns the cached settings without re-reading
        // them.
        loadSettings();
        // engine is non-null below only if the override calls launch, which builds a fresh engine
        // because the field was just cleared.
        onStartRequest(-1, false, true, false, false, null);
        Mobilet mobilet;
        if ((mobilet = (Mobilet) engine.pageLoader.mobiletsByName.get(MobiletManager.firstMobiletName)) != null
                && mobilet.screen != null) {

            if (engine.config.showErrorDetails) {
                // A null message is shown as the text "null".
                mobilet.screen.showAlert(message == null ? "null" : message, true, null, 4, null, null);
            } else {
                mobilet.screen.showAlert("Error Occurred : Application Restarted", true, null, 4, null, null);
            }
        }
        // mobilet stays null when no mobilet is registered under the first mobilet name, which
        // skips the redraw.
        if (mobilet != null && mobilet.host.getCurrentPage() != null) {
            mobilet.host.getCurrentPage().markDirty();
        }
    }

    /**
     * Clearing the flag makes loadSettings re-read every key into the same Settings object, which
     * is then pushed to a running engine.
     */
    public final void reloadSettings() {
        settingsLoaded = false;
        Settings settings = loadSettings();
        if (engine != null) {
            engine.applyConfig(settings);
        }
    }

}
