/*
 * Runs the event loop's low-priority background cycle. Each pass calls loadNext on the image
 * loader, bumping themeVersion and repainting when it returns true. It then walks three steps:
 * wait while idle and run due timer tasks, yield, and wait while the owner is paused. waitFor
 * waits on the task queue's monitor, and interrupt and stopWorker notify it to wake the worker. A
 * throwable inside the loop clears running and ends the thread, and an InterruptedException is not
 * reported.
 */
package com.weltalin.mitr.j2me.core;

public final  class WorkerThread extends Thread {
	public boolean running = true;
        public boolean alive = false;
	private int sleepMs = 250;
	private EventLoop owner;
	/**
	 * Default idle wait in milliseconds, shared by all workers and replaced by setIdleLimit.
	 */
	private static int idleLimit = 50000;
    	private static long lastWaitMs=0;
	public static boolean yieldRequested = false;

	/* Implements the timer */
	public TimerQueue queue = null;

	/**
	 * Position in phase cycle
	 */
	private int step = 0;
	/**
	 * -1 means no timer-based wake; otherwise it holds the time until 100 ms before the next timer
	 * fires.
	 */
	private long nextWake = -1;
	/**
	 * interruptTime differing from lastTick means an interrupt arrived since the last wait.
	 */
	private long interruptTime;
	private long lastTick;

	public WorkerThread(EventLoop a_owner) {
		owner = a_owner;
		queue = new TimerQueue(a_owner);

		setPriority(Thread.MIN_PRIORITY);
		a_owner.context.logger.logCounts("start", 24, 1);
	}

	public static void setIdleLimit(Settings a_settings) {
		idleLimit = a_settings.workerSleepTime;
	}

	public final void run() {
    alive = true;
    while (running) {
      try {
      while (running) {
        try {
          while (running) {

            if (owner.context.imageLoader.loadNext()) {
              Mobilet.themeVersion++;
              owner.context.connection.repaintDisplay();
            }

// Sub-phases:
// 0 - wait if idle, then run due timer tasks
// 1 - yield
// 2 - wait while paused

            while (step < 3 && running) {

                switch (step) {
                    default:
                        break;

                    case 0:
                        step = 1;
                        int min = idleLimit;
                        // No wait when images are pending, tasks are queued or the next timer
                        // fires within 100 ms.
                        if (owner.context.imageLoader.pending.size() > 0 || queue.taskQueue.size() > 0 || queue.nextFireTime <= System.currentTimeMillis() + 100) {
                        } else {
                            waitFor(min);
                        }

                        if (running) {
                            nextWake = -1;
                            if (queue.taskQueue.size() > 0 || queue.nextFireTime <= System.currentTimeMillis() + 100) {
                                queue.runDueTasks();
                            } else if (queue.nextFireTime > System.currentTimeMillis() + 100) {
                                // With nextFireTime 1500 ms away, nextWake is 1400, which the next
                                // waitFor uses as its wait.
                                nextWake = (queue.nextFireTime - System.currentTimeMillis()) - 100;
                            }


                            // While idle past the engine's timeout, drawFrame is still called on
                            // each pass.
                            if (!owner.context.isRecentlyActive()) {
                                owner.context.connection.drawFrame(null, true);
                            }
                        }
                        break;

                    case 1:
                        step = 2;
                        Thread.yield();
                        break;

                    case 2:

                        step = 3;
                        if (owner.paused && running) {
                            yieldRequested = true;
                            waitFor(sleepMs);
                        }

                        break;
                }
            }
     	    step = 0;
          }

        } catch (Throwable e) {
          running = false;
          if (!(e instanceof InterruptedException)) {
            owner.context.handleError(e, 5);
            owner.context.logger.stats.onMessage("Exception in Worker");
            owner.context.logger.stats.describeError(e, 5);
          }
        }
      }
      } catch (Throwable e) {
          owner.context.logger.stats.onMessage("Exception in Worker");
          owner.context.handleError(e, 5);
      };
    }
    alive = false;
        }

	private void waitFor(int a_millis) {

		synchronized (queue.taskQueue) {

			// The wait is the smaller of queue.minWait and the limit unless nextWake is set:
			// minWait 2000 and limit 50000 give 2000.
			lastWaitMs = (queue.minWait < a_millis) ? queue.minWait : a_millis;
            if (nextWake != -1){
                lastWaitMs = nextWake;
            }

			// skip the wait if an interrupt arrived since the last one
			if (lastTick == interruptTime) {
				try {
					queue.taskQueue.wait(lastWaitMs);
				} catch (InterruptedException ie) {
				}
			}
            lastTick = interruptTime;
// proceed to next phase
			step = 0;
			yieldRequested = false;
        }
	}

	/**
	 * Wakes the worker so that the next cycle runs.
	 */
	public final void interrupt() {
		// Overrides Thread.interrupt without calling it, so no interrupt status is set; it records
		// the time and notifies the monitor that waitFor waits on.
		try {
			synchronized (queue.taskQueue) {

				interruptTime = System.currentTimeMillis();
				queue.taskQueue.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing running before notifying lets a waiting worker leave all loops.
	 */
	public final void stopWorker() {
		running = false;
        alive = false;
		interrupt();
	}

	public final void wakeIfNeeded(boolean a_waitingForStack) {
		if (a_waitingForStack) {
			interrupt();
		}
	}

	public final void enqueue(String a_target, String a_timerName, int a_delay, int a_count, boolean a_repeats, Object a_handler) {
		queue.taskQueue.enqueue(new ScheduledTask(a_target, a_timerName, a_delay, a_count, a_repeats, a_handler));
	}

	public final void enqueueSimple(String a_target, String a_timerName) {
		// Uses -1 for delay and count, with no repeat and no payload.
		queue.taskQueue.enqueue(new ScheduledTask(a_target, a_timerName, -1, -1, false, null));
	}

	public final void process(Packet a_packet) {
		owner.context.imageLoader.onResponse(a_packet);
	}
}
