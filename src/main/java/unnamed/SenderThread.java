package unnamed;

/**
 * The log channel's worker: wakes up now and then and hands everything
 * queued in its MessageSender to the LogURL collector.
 */
final class SenderThread extends Thread {
	/** pause between two looks at the queue, in milliseconds */
	private static final int INTERVAL = 2000;

	private final MessageSender owner;

	SenderThread(MessageSender owner) {
		this.owner = owner;
	}

	/**
	 * The loop has no exit, so this thread lives as long as the application.
	 */
	public final void run() {
		while (true) {
			try {
				// An interrupt only ends this one wait early.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
			}
			if (owner.hasQueued()) {
				owner.send();
			}
		}
	}
}
