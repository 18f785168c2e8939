/*
 * Logs the page list and a description of each error; on the first error it also blocks input and
 * starts a MobiletUnloader with the description.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.EventRouter;

public final class ErrorHandler {
	AppEngine engine = null;
	/**
	 * Never cleared here once set, so later errors are only described.
	 */
	private boolean handling = false;

	public ErrorHandler(AppEngine a_engine) {
		engine = a_engine;
	}

	public final void handle(Throwable a_e, int a_requestType) {
		engine.logMessage(engine.getPageList());
		if (handling) {
			engine.describeError(a_e, a_requestType);
			return;
		} else {
			handling = true;
		}

		try {
			Runtime.getRuntime().gc();
			if (a_e instanceof OutOfMemoryError) {
				engine.logMessage("Out of Memory");
			}
			EventRouter.inputBlocked = true;
			String message = engine.describeError(a_e, a_requestType);
			new MobiletUnloader(this, message).start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
