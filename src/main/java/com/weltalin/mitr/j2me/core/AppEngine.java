/*
 * Builds and wires the client runtime. The constructor creates the logger, resource loader, error
 * handler, page loader, event loop and event router, starts the poller and applies settings. It
 * then either opens the boot mobilet, when storage lacks the "booted" entry and a boot mobilet
 * name is set, or loads the default pages and the hold screen. applyConfig pushes settings into
 * those parts and into static flags, restores the stored user ID, session start and launch count,
 * and loads soft key labels and error messages. dispatchRequest consumes the boot response, stores
 * its resources and app data, records "booted" and discards the boot mobilet.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.EventRouter;
import com.weltalin.mitr.cache.MidletDisplay;
import com.weltalin.mitr.cache.MonitorLogger;
import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.dispatch.serial.MitrBinary;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.core.ui.DefaultKeymap;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.widget.ImageHolder;
import com.weltalin.mitr.j2me.ui.widget.TextEditor;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.midlet.BaseMidlet;

import unnamed.MessageConstants;
import unnamed.ProgressListener;

public final class AppEngine {
    /**
     * Idle threshold in milliseconds for isRecentlyActive: an event 10000 ms ago counts as recent,
     * one 60000 ms ago does not.
     */
    private static int idleTimeout = 50000;

    public Settings config;
    public BaseMidlet midletHost;

    /**
     * -1 means not yet set; the first applyConfig stores the current time and later calls keep it,
     * so the session start given to the sender and to Packet.baseTime stays fixed across
     * reconfiguration.
     */
    private long startTime = -1;

    private int jadId;
    public EventLoop runtime;

    /**
     * 1 on the first launch, 0 afterwards; applyConfig sets it from the stored "launchnumber"
     * entry before the constructor reads it to decide whether to load the default pages.
     */
    private int launchCount = 1;

    public MappingLoader pageLoader = null;
    public MonitorLogger logger = null;
    public EventRouter connection = null;
    public ResourceStore storage = null;
    public EngineHolder engineHolder = null;
    public EventDispatcher eventDispatcher = null;
    private ErrorHandler errorHandler = null;

    public MidletDisplay host = null;
    public ResourceLoader imageLoader = null;
    private int userId;
    private boolean keysEnabled;
    private boolean forceLocal;
    /**
     * 0 forces config.interpret on, 1 forces it off, and any other value leaves the loaded
     * setting.
     */
    private int keyMode;

    /**
     * Order matters here: host and storage must be assigned before loadMonitor reads them, and the
     * event loop, page loader, router and storage must exist before applyConfig configures them.
     * config is only set by applyConfig, so the boot check must come after that call.
     */
    public AppEngine(MidletDisplay a_host, Settings a_settings, int a_keyMode, boolean a_seekError, boolean a_keysEnabled, boolean a_thumbnails, boolean a_forceError, long a_lastTime, ResourceStore a_appSettings, ProgressListener a_startupState) {
        System.getProperty("microedition.platform");
        logger = new MonitorLogger(this);
        logger.stats = a_startupState;

        keyMode = a_keyMode;
        host = a_host;
        keysEnabled = a_keysEnabled;
        forceLocal = a_forceError;
        storage = a_appSettings;
        Runtime.getRuntime();
        loadMonitor(a_settings);
        imageLoader = new ResourceLoader();
	imageLoader.context = this;
        engineHolder = new EngineHolder(this);
        eventDispatcher = new EventDispatcher(this);
        errorHandler = new ErrorHandler(this);
        pageLoader = new MappingLoader(this);
        runtime = new EventLoop(this, a_settings);
        connection = new EventRouter(this, host, runtime);
        host.router = connection;
        // Seeds the router's last event time with the caller's value, which isRecentlyActive
        // compares against.
        connection.lastEventTime = a_lastTime;
        runtime.poller.start();

        applyConfig(a_settings);

	Bootstrap.init(this, logger, connection, this);

// check if Mobilet needs reloading
        boolean loadingOnePage = false;
        // A missing "booted" entry means dispatchRequest, which writes that entry, has not yet
        // handled a boot response.
        if (storage.readBytes("UserData", "booted", false) == null && config.bootMobiletName != null) {
            pageLoader.openMobilet(config.bootMobiletName, config.bootMobiletName, null, "", true, true);
            loadingOnePage = true;
        }

        // normal workflow
        if (!loadingOnePage) {
            // Default pages load only on the first launch; later launches only set up the hold
            // screen.
            if (launchCount == 1) {
                pageLoader.loadDefault();
            }
            pageLoader.initHoldScreen();
        }
        host.repaintCanvas();
    }

    public final void applyConfig(Settings a_settings) {
            config = a_settings;
            // With a boot mobilet configured, the "Keymap" resource is decoded. A decode failure
            // is swallowed and leaves keymap null, so the default keymap is used and KeyCodes is
            // disabled. Without a boot mobilet the default keymap loads and KeyCodes.enabled is
            // left as it was.
            if (config.bootMobiletName != null) {
                byte[] data = com.weltalin.mitr.io.ResourceLoader.load("Keymap");

                MitrVector keymap = null;

                try {
                    keymap = (MitrVector) MitrObject.decode(data, null);
                } catch (Exception e) {}
                if (keymap != null) {
                    KeyCodes.loadKeyConfig(keymap);
                } else {
                    DefaultKeymap.load();
                    KeyCodes.enabled = false;
                }
            } else {
                DefaultKeymap.load();
            }

            runtime.applyConfig(config);
            pageLoader.setSettings(config);
            connection.setSettings(config);
            storage.configure(pageLoader,imageLoader,config);

            // These are static fields, so the values apply process-wide and persist until the next
            // applyConfig.
            TextEditor.numericOnly = config.useGzip;
            ScreenManager.defaultDelay = config.maxEntries;
            MonitorLogger.dumpOnRollover = config.strictMode;
            MonitorLogger.logEnabled = config.autoRetry;
            Widget.useRawGraphics = config.compress;
            ScreenManager.layoutVersion = config.retryCount;
            CacheManager.maxCacheSize = config.imageCacheSize;
            CacheManager.evictionMode = config.threadCount;
            EventRouter.keysBlocked = !keysEnabled;
            MonitorLogger.showErrors = forceLocal;

            // apply session settings
            switch (keyMode) {
                case 0:
                    config.interpret = true;
                    break;
                case 1:
                    config.interpret = false;
                    break;
            }
            // Reapplies monitor settings from config; during construction this is the second call,
            // after the one made with the constructor's settings.
            loadMonitor(config);

	// load my id number
            userId = -1;
            // userId stays -1 when no ID is stored or the stored entry is not a MitrInteger, since
            // the cast failure is swallowed.
            try {
                MitrInteger i = (MitrInteger) storage.loadEntry("UserData", "ID");
                if (i != null) {
                    userId = i.getValue();
                }
            } catch (Exception e) {};

            jadId = config.jadId;
            startTime = (startTime == -1) ? System.currentTimeMillis() : startTime;
            runtime.sender.setSession(userId, jadId, startTime);
            Packet.baseTime = startTime;


            // Determine if this is launch number one or more
            if (storage.readBytes("UserData", "launchnumber", false) != null) {
                launchCount = 0;
            } else {
                MitrInteger firstLaunch = new MitrInteger(1);
                storage.saveEntry("UserData", "launchnumber", firstLaunch);
                launchCount = 1;
            }

            // Only a one-element vector whose element is itself a vector supplies soft key labels;
            // any other shape is ignored.
            MitrVector entry = (MitrVector) storage.loadEntry("", "GraphicConsts.txt");
            if (entry != null && entry.size() == 1) {
                if (entry.get(0) instanceof MitrVector) {
                    SoftKeys.loadLabels((MitrVector) entry.get(0));
                }
            }
// load localized error messages
            entry = (MitrVector) storage.loadEntry("", "ErrorMsgs.txt");
            if (entry != null && entry.size() == 1 && entry.get(0) instanceof MitrVector) {
                MitrVector errorMsgs = (MitrVector) entry.get(0);
                // The inner vector alternates key and message, so [k1, m1, k2, m2] adds two string
                // table entries as i steps by 2.
                for (int i = 0; i < errorMsgs.size(); i += 2) {
                    MitrString key = (MitrString) errorMsgs.get(i);
                    Mobilet.stringTable.setEntry(key.toString(), (MitrString) errorMsgs.get(i + 1));
                }
            }
    }

    /**
     * Console printing is only ever switched on here, never off. The monitor is active while the
     * stored history is decoded, then switched off unless strictMode is set. Stored
     * "MONITOR"/"Data" bytes replace the history; without them an existing history is kept, and a
     * null one becomes an empty vector.
     */
    private void loadMonitor(Settings a_settings) {
        // load monitor settings
        if (a_settings.monitorAllowed) {
            logger.stats.printToConsole = true;
        }
        logger.stats.printFlat = a_settings.fullLogs;

        MessageConstants.typeFlags = a_settings.loggingFlags;
        logger.stats.paused = a_settings.strictMode;
        host.getProperty("MIDlet-Version");

// monitor
        logger.setMonitorActive(true);

        byte[] data = storage.readBytes("MONITOR", "Data", false);
        if (data != null) {
            logger.history = (MitrVector) MitrObject.decode(data, null);
        }
        if (logger.history == null) {
            logger.history = new MitrVector();
        }

        if (!a_settings.strictMode) {
            logger.setMonitorActive(false);
        }

    }

    /**
     * A negative type marks a failed request: extra and data are cleared and the packet goes to
     * the loaded boot mobilet's onConnectionError, or is dropped if that mobilet is not loaded.
     */
    public final void dispatchRequest(Packet a_packet) {
        if (a_packet.type < 0) {
            Mobilet loadingPage = (Mobilet)pageLoader.mobiletsByName.get(config.bootMobiletName);
            if (loadingPage != null) {
                a_packet.extra = null;
                a_packet.data = null;
                loadingPage.onConnectionError(a_packet);
            }
        } else {
            // On success, extra must decode to a hashtable; its "fmdata" binary, if present, is
            // loaded as page data.
            MitrHashtable extra = (MitrHashtable) MitrObject.decode(a_packet.extra, null);
            MitrBinary extraData = (MitrBinary) extra.getEntry("fmdata");
            if (extraData != null) {
                pageLoader.loadFromBytes(extraData.getContent());
            }
            // save resources from JAR files
            MitrVector keys = extra.toVector();
            int max = keys.size();
            for (int i = 0; i < max; i++) {
                MitrObject o = keys.get(i);
                if (o instanceof MitrString) {
                    String key = ((MitrString) o).getText();
                    MitrObject value = extra.getEntry(key);
                    // Keys are routed by prefix, with the prefix cut off: "JARlogo.png" is stored
                    // as "logo.png" under JARResource, as raw bytes for a binary and as an entry
                    // otherwise. Non-string keys and null values are skipped.
                    if (key.startsWith("JAR") && value != null) {
                        if (value instanceof MitrBinary) {
                            storage.saveBytes("JARResource", key.substring(3), ((MitrBinary) value).getContent());
                        } else {
                            storage.saveEntry("JARResource", key.substring(3), value);
                        }
                    } else if (key.equals("JADProp") && value != null && value instanceof MitrHashtable) {
                        storage.saveEntry("JADProp", "JADProp", value);
                    } else if (key.startsWith("APP") && value != null && value instanceof MitrVector) {
                        // APP vectors are merged, re-encoded and passed to updateFromBytes under
                        // the name after "APP"; a failure is printed and the loop moves on to the
                        // next key.
                        MitrObject value1 = MobiletManager.mergeExtras((MitrVector)value);
                        try {

                            pageLoader.updateFromBytes(key.substring(3),value1.encode(null));
                        }catch(Throwable t){
                            t.printStackTrace();
                        }
                    }
                }
            }
            // After all keys are stored, settings reload and loads for the "components" group are
            // cancelled, its cache is trimmed and sprites reload. The boot mobilet is then
            // removed, and the "booted" entry makes the next construction skip the boot path.
            midletHost.reloadSettings();
            imageLoader.cancel("components");
            SpriteImage.loadImages();
            CacheManager.instance.trim(true, "components");
            pageLoader.removeEntry(config.bootMobiletName);
            pageLoader.initHoldScreen();
            storage.saveEntry("UserData", "booted", new MitrString("yes"));
            pageLoader.removeMobilet(config.bootMobiletName);
         }
    }

    /**
     * Stops the event loop and flushes storage like stop, then makes one more call on the host
     * display.
     */
    public final void shutdown() {
        runtime.stop();
        storage.flush();
        host.showVserv();
    }

    public final void stop() {
        runtime.stop();
        storage.flush();
    }

    public final void keyPressed(int a_keyCode) {
// forward keypress to the current mobilet
        try {
            // Any throwable, including one from a missing current mobilet, is logged and passed to
            // handleError with unit of work 1 instead of reaching the caller.
            pageLoader.currentMobilet.sendKey(a_keyCode);
        } catch (Throwable e) {
            logMessage("Exception in MobiletMgr:keyPressed");
            handleError(e, 1);
        }
    }

    public final void checkIdle() {
        // When no event arrived within idleTimeout, the event loop is set unpaused; the canvas
        // repaints either way.
        if (!isRecentlyActive()) {
            runtime.setPaused(false);
        }
        host.repaintCanvas();
    }

    public final boolean isRecentlyActive() {
        return System.currentTimeMillis() - connection.lastEventTime <= idleTimeout;
    }

    public final void postMessage(String a_name, String a_parameters) {
        runtime.enqueueSimple(a_name, a_parameters);
    }

    public final void schedule(String a_target, String a_timerName, int a_delay, int a_count, boolean a_repeats, Object a_handler) {
        runtime.poller.enqueue(a_target, a_timerName, a_delay, a_count, a_repeats, a_handler);
    }

    public final void requestImage(ImageHolder a_holder, String a_group, String a_name, boolean a_loadLocal, int a_mode) {
        imageLoader.request(a_holder, a_group, a_name, a_loadLocal, a_mode);
    }

    public static void requestRepaint() {
        EventRouter.repaintPending = true;
    }

    public final void flushPending() {
        runtime.restartPoller();
    }

    /**
     * Joins page names with '#' and no trailing separator: pages "home" and "news" give
     * "home#news", and a null or empty list gives "".
     */
    public final String getPageList() {
        String pages = "";
        if (pageLoader.mobilets != null) {
            for (int i = 0; i < pageLoader.mobilets.size(); i++) {
                Mobilet mobilet = (Mobilet) pageLoader.mobilets.elementAt(i);
                pages += mobilet.pageName;
                if (i != (pageLoader.mobilets.size() - 1)) {
                    pages += "#";
                }
            }
        }
        return pages;
    }

    public final boolean isDemo() {
        return config.offline;
    }

    public static String getCurrentContext() {
        return Mobilet.currentContext;
    }

    public final Mobilet getCurrentPage() {
        return pageLoader.currentMobilet;
    }

    public final void logMessage(String a_message) {
         logger.logMessage(a_message);
    }

    public final String describeError(Throwable exception, int unitOfWork) {
        return logger.describeError(exception,unitOfWork);
    }

        public final void sendToPage(String targetPage, String messageBody, Object dataBody, int requestId) {
            // Unknown page names are ignored silently.
            Mobilet receiver = (Mobilet)pageLoader.mobiletsByName.get(targetPage);
            if (receiver!= null) {
                receiver.onTimer(messageBody,dataBody,requestId);
            }
        }

        public final void handleError(Throwable exception, int unitOfWork) {
                errorHandler.handle(exception, unitOfWork);
        }

        public final void saveUserId(MitrInteger idNumber) {
            storage.saveEntry("UserData", "ID", idNumber);
        }

        public final void cancelTask(String a_taskId) {
            // eventDispatcher.engine is this engine, so the call reaches this engine's own sender.
            eventDispatcher.engine.runtime.sender.cancelResources(a_taskId);
        }

    public final void releaseImage(String a_group, String a_name) {
        imageLoader.release(a_group, a_name);
    }
}
