/*
 * The constructor builds a UrlBuilder, a ConnectionManager and a WorkerThread poller, applies the
 * settings, creates the shared static EventQueue and starts the connection manager; the poller is
 * started elsewhere. Producers call enqueue, which timestamps a packet, pushes it and prompts the
 * engine's idle check. consumeEvents later drains the queue in FIFO order on whichever thread
 * calls it. It routes each packet by its kind to page loading, pages, storage, scheduler timeouts,
 * key presses or the dispatcher. stop shuts down the connection manager before the poller, so no
 * new packets arrive while the poller winds down.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import unnamed.ConnectionManager;
import unnamed.MessageSender;

/**
 * the event loop handles queued events (ie network, scheduler)
 * 
 */
public final class EventLoop {
    /**
     * Engine that supplies the page loader, dispatcher, storage, logger and host used throughout
     * packet handling.
     */
    public AppEngine context;
    public UrlBuilder profile;
    /**
     * restartPoller replaces this with a fresh WorkerThread when the old one has died.
     */
    public WorkerThread poller;
    /**
     * Null whenever no log URL is configured; when set, consumeEvents hands it an encoded record
     * of each timed packet.
     */
    private MessageSender listener;
    public boolean paused = false;
    /**
     * Static, so all instances share one queue, and each constructor replaces it, discarding any
     * packets still queued.
     */
    static EventQueue eventQueue;
    public ConnectionManager sender;
    /**
     * Kept so restartPoller can apply the idle limit to a replacement poller.
     */
    private Settings config;

    /**
     * 
     * create the event loop and its associated connection manager
     * 
     * @param c
     *            parent context
     * @param cfg
     *            application-wide settings
     */
    public EventLoop(AppEngine c, Settings cfg) {
        context = c;
        // Built first because the ConnectionManager takes it as a constructor argument.
        profile = new UrlBuilder(c.pageLoader);

        sender = new ConnectionManager(this, profile);
        poller = new WorkerThread(this);

        sender.setMode(cfg.connectionType, cfg.proxy);
        applyConfig(cfg);

        // Created before sender.start() so packets the manager enqueues once running find a queue
        // to push into.
        eventQueue = new EventQueue();
        sender.start();
        // the poller is started by AppEngine once its event router exists
    }

    /**
     * 
     * apply settings in the provided config bag
     * 
     * @param cfg
     *            application-wide settings
     */
    public final void applyConfig(Settings cfg) {
        // Stored before anything else so a later restartPoller uses the latest settings.
        this.config = cfg;

        WorkerThread.setIdleLimit(cfg);
        profile.configure(cfg);

        sender.stripProtocol(cfg.metaUrl);
        sender.setTcpAddress(cfg.tcpAddress);
        sender.setScreenSize(context.host.getWidthHint(), context.host.getHeightHint());
        sender.setSink(context);

        sender.setExtraQuery(cfg.prefix);

        // An existing log sender is reused with its URL updated; clearing logUrl drops it, which
        // turns off per-packet logging in consumeEvents.
        if (cfg.logUrl != null) {
            if (listener == null) {
                listener = new MessageSender(cfg.logUrl);
            } else {
                listener.url = cfg.logUrl;
            }
        } else {
            listener = null;
        }

        // Passes the current sender, possibly null, so the connection manager always matches the
        // loop's own logging state.
        sender.setCallback(listener);
    }

    /**
     * 
     * stop all runnables related to the event loop
     */
    public final void stop() {
        // The connection manager is terminated and joined first so it cannot enqueue further
        // packets while the poller shuts down.
        sender.terminate();
        try {
            // An interrupted join is ignored so shutdown still proceeds to the poller.
            sender.join();
        } catch (InterruptedException e) {
            // ignore
        }

        // no more packets from the connection manager now

        poller.stopWorker();
        // The counter is incremented before the comparison, so at most 20 sleeps of 100 ms run (i
        // from 1 to 20, stopping at 21); the method returns even if the poller is still alive.
        int i = 0;
        // wait up to about two seconds for the poller to finish
        while (poller.alive && ++i <= 20) {
            try {
                Thread.sleep(100);
            } catch (Exception err) {
            }
        }
    }

    /**
     * 
     * produce an internal message
     * 
     * @param name
     *            message name
     * @param data
     *            optional attachment
     */
    public final void enqueueSimple(String name, String data) {
        // Delegates to the poller's own handling and does not go through eventQueue.
        poller.enqueueSimple(name, data);
    }

    /**
     * 
     * queue a packet for dispatching
     * 
     * @param p
     *            the packet
     */
    public final void enqueue(Packet p) {
        // Stamps the arrival time when the packet is queued, not when it is consumed.
        p.endTime = System.currentTimeMillis();
        eventQueue.push(p);
        // Runs after the push so the engine's idle check sees the new packet.
        context.checkIdle();
    }

    /**
     * 
     * 
     * consume all queued packets
     */
    public final synchronized void consumeEvents() {
        // Packets pushed while this loop runs are handled in the same call; kinds with no case are
        // popped and silently dropped.
        Packet p;
        p = (Packet) eventQueue.pop();
        while (p != null) {
            Packet event = p;
            switch (event.kind) {
            case 10:
            case 11:
            case 40:
            case 60:
            // These kinds are timed and optionally logged; kind 40 has no branch of its own, so it
            // is only timed and logged.
            case 100: {
                long startTime = System.currentTimeMillis();

                try {
                    if (event.kind == 11) {
                        byte errorThrown = 0;

                        // Kind 11 (page loading) is bracketed by handleEvent with true before and
                        // false after, even when loading fails.
                        context.eventDispatcher.handleEvent(event, true);

                        MitrString pageNameObj = null;

                        try {
                            // For an update, child must be a vector whose element 0 is the page
                            // name and element 1 a MitrString; a wrong type throws into the catch
                            // below.
                            if (event.text != null && event.text.compareTo("update") == 0
                                    && event.type != -8) {
                                // update carries the page name and the script
                                pageNameObj = (MitrString) ((MitrVector) event.child).get(0);
                                ((MitrString) ((MitrVector) event.child).get(1)).toString();

                                try {
                                    // A failure inside applyUpdate is caught here and only marks
                                    // the page with status 3; it does not set errorThrown.
                                    context.pageLoader.applyUpdate(pageNameObj.toString(), event.extra);
                                } catch (Throwable t) {
                                    try {
                                        context.pageLoader.setStatus(pageNameObj.toString(), 3, true);
                                        pageNameObj.toString();
                                    } catch (Throwable do_nothing) {
                                    }
                                }
                            } else if (event.text != null && event.text.compareTo("bootup") == 0) {
                                context.dispatchRequest(event);
                            } else {
                                // Otherwise child is a single name string and extra holds the
                                // bytes to install; type -8 skips installation.
                                if (event.type != -8) {
                                    pageNameObj = (MitrString) event.child;
                                    context.pageLoader.installMobilet(pageNameObj.toString(), event.extra);
                                }
                            }
                        } catch (Exception e) {
                            errorThrown = 1;

                            context.logger.stats.onMessage("Exception in ConsumeGPRS load code.");
                            context.logger.stats.describeError(e, 6);

                            // The status is only set when the page name was already extracted
                            // before the exception.
                            if (pageNameObj != null && event.text != null && event.text.compareTo("update") == 0) {
                                context.pageLoader.setStatus(pageNameObj.toString(), 3, true);
                            }
                        }

                        context.eventDispatcher.handleEvent(event, false);

                        // After a failure or type -8, an update page gets status 0 for -8 and 3
                        // otherwise. Any other load has its type forced to -9 unless it is already
                        // -8, and the current page is told via onConnectionError. For example, a
                        // failed install with type 5 reaches the page as type -9.
                        if ((errorThrown != 0) || (event.type == -8)) {
                            if (event.text != null && event.text.compareTo("update") == 0) {
                                MitrString nameObj = (MitrString) ((MitrVector) event.child).get(0);
                                if (event.type == -8) {
                                    context.pageLoader.setStatus(nameObj.toString(), 0, true);
                                } else {
                                    context.pageLoader.setStatus(nameObj.toString(), 3, true);
                                }
                                try {
                                    nameObj.toString();
                                } catch (Throwable do_nothing) {
                                }
                            } else {
                                if (event.type != -8) {
                                    event.type = -9;
                                }
                                Mobilet currPage = context.getCurrentPage();
                                currPage.onConnectionError(event);
                            }
                        }
                    } else if (event.kind == 10) {
                        // For kind 10, payload and child are decoded lazily, only when still null,
                        // using the named page as decoding context; an unknown page skips delivery
                        // but is still bracketed by handleEvent.
                        Mobilet page = (Mobilet) context.pageLoader.mobiletsByName
                                .get(event.name);
                        context.eventDispatcher.handleEvent(event, true);
                        if (page != null) {
                            // decode payload and child before handing the packet to the page
                            if (event.payload == null && event.extra != null) {
                                event.payload = MitrObject.decodeRange(event.extra, 0, event.length, page);
                            }

                            if (event.child == null && event.data != null) {
                                event.child = MitrObject.decodeRange(event.data, 0, event.data.length,
                                        page);
                            }

                            page.onConnectionError(event);
                        }
                        context.eventDispatcher.handleEvent(event, false);
                    } else if (event.kind == 60) {
                        // Kind 60 decodes its child without a page context.
                        if (event.child == null && event.data != null) {
                            event.child = MitrObject.decodeRange(event.data, 0, event.data.length,
                                    null);
                        }
                        Packet msg = event;
                        if (event.state == Packet.TYPE_REQUEST
                                || msg.state == Packet.TYPE_RESPONSE) {
                            poller.process(msg);
                        }

                        // Only non-negative types in state 0 or response reach storage: type 3
                        // goes to storage.writeBytes and type 2 to the file store, both using
                        // length bytes of extra.
                        if (event.type >= 0
                                && (msg.state == 0 || msg.state == Packet.TYPE_RESPONSE)) {
                            if (msg.type == 3) {
                                context.storage.writeBytes(msg.name, ((MitrString) msg.child).toString(),
                                        msg.extra, 0, msg.length, true);
                            }
                            if (msg.type == 2) {
                                context.storage.fileStore.writeFile(msg.name, ((MitrString) msg.child).toString(),
                                        msg.extra, 0, msg.length);
                            }

                        }

                        // Runs for every kind 60 packet, reviving the poller if it died and waking
                        // it.
                        restartPoller();
                    } else if (event.kind == 100) {
                        context.eventDispatcher.route(event);
                    }
                } catch (Exception e) {
                    context.logger.stats.onMessage("Exception in ConsumeGPRS");
                    context.logger.stats.describeError(e, 6);
                }
                // Overwrites status with the handling time in ms; for example, a start at 1000 and
                // an end at 1035 stores 35.
                event.status = (int) (System.currentTimeMillis() - startTime);

                if (listener != null) {
                    listener.enqueue(event.encode());
                }
            }
                break;
            case 30: // scheduler
                try {
                    // A timer named after the connection bearer reschedules the connection
                    // timeout, the splash key is ignored, and any other name goes to that page
                    // with the payload's integer.
                    if (event.name.equals(ConnectionManager.bearer)) {
                        sender.rescheduleTimeout(event.text, event.attachment);
                    } else if (!event.name.equals(Bootstrap.splashKey)) {
                        context.sendToPage(event.name, event.text, event.attachment,
                                ((MitrInteger) event.payload).getValue());
                    }
                } catch (Exception e) {
                    context.logger.stats.onMessage("Exception in ConsumeScheduler");
                    context.logger.stats.describeError(e, 6);
                }
                break;
            // These connection kinds go to the named page's onConnection; errors are only printed,
            // and packets for unknown pages are dropped.
            case 1118:
            case -1117:
            case -1116:
            case -1115:
            case -1114:
            case -1113:
            case -1111:
            case 20:
            {
                final Packet trans = event;
                Mobilet trec = (Mobilet) context.pageLoader.mobiletsByName
                        .get(trans.name);
                if (trec != null) {
                    try {
                        trec.onConnection(trans);
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                }
            }
                break;
            case 90: // auto event
                try {
                    // An auto event's child holds a key code, which is replayed as a key press.
                    context.keyPressed(((MitrInteger) event.child)
                        .getValue());
                } catch (Exception e) {
                    context.logger.stats.onMessage("Exception in ConsumeAutoEvent");
                    context.logger.stats.describeError(e, 6);
                }
                break;
            case 12:
            {
                Mobilet page;
                // Library events go only to a page registered under the packet's name.
                if ((page = (Mobilet) context.pageLoader.mobiletsByName
                        .get(event.name)) != null) {
                    page.onLibraryEvent(event);
                }
            }
                break;
            }

            p = (Packet) eventQueue.pop();
        }

    }

    /**
     * 
     * pause or resume packet and event processing
     * 
     * @param flag
     *            when true, pause processing
     */
    public final void setPaused(boolean flag) {
        // Stores the flag on the poller's queue, then calls wakeIfNeeded with its inverse.
        poller.queue.running = (flag);

        poller.wakeIfNeeded(!flag);
    }

    /**
     * 
     * recreate the poller thread if it has died, then wake it
     */
    public final void restartPoller() {
        // A dead poller is marked stopped and interrupted, then replaced by a new thread that gets
        // the stored idle limit before it starts.
        if (!poller.isAlive()) {
            poller.running = (false);
            poller.interrupt();
            poller = new WorkerThread(this);
            WorkerThread.setIdleLimit(config);
            poller.start();
        }
        // Always interrupts the current poller, whether it is old or new, so a sleeping or waiting
        // poller wakes up.
        poller.interrupt();
    }

}
