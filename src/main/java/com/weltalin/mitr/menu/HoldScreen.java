package com.weltalin.mitr.menu;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.Widget;

/**
 * Activity that shows the loading screen while data is being loaded.
 */
public final class HoldScreen extends Mobilet {
	private LoadingScreen loadingScreen = null;

	/**
	 * The start method is invoked when the activity is started.
	 * 
	 * @param params
	 *            are the parameters for the activity
	 * 
	 * @param parent
	 *            is the activity that is requesting the start of this activity
	 */
	public final void start(MitrObject params, Mobilet parent) {
		// Each start replaces the loading screen. The other handlers use it, so start must run
		// before them.
		loadingScreen = new LoadingScreen();
		loadingScreen.init(parent);
	}

	/**
	 * Routes the progress target, its style and the request to the loading screen.
	 * 
	 * @param progressNotification
	 *            is a component that needs to receive updates. This parameter can be <code>null</code>.
	 * 
	 * @param progressNotificationStyle
	 *            style passed on to the loading screen. This parameter can be <code>null</code>
	 * @param error
	 *            is not used
	 * @param progress
	 *            is not used
	 * @param packet
	 *            is the request to be associated with the progress notification
	 */
	public final void onDataReady(Container progressNotification, LayoutState progressNotificationStyle, Widget error, String progress,
			Packet packet) {
		// Only stored; it takes effect the next time onCustomEvent shows the screen.
		loadingScreen.setProgressTarget(progressNotification, progressNotificationStyle, packet);
	}

	/**
	 * Shows the loading screen.
	 * 
	 * @param opaque
	 *            is not used
	 * @param exclusive
	 *            passed to the loading screen as its busy mode
	 */
	public final void onCustomEvent(boolean opaque, boolean exclusive) {
		// The listener is set before setBusy builds and shows the form.
		setListener(loadingScreen);
		loadingScreen.setBusy(exclusive);
	}

	/**
	 * Releases any references used by the loading screen
	 * 
	 * @param index
	 *            is not used
	 */
	public final void onIndexChanged(int index) {
		// Clears the target, so the next showing uses a random message unless onDataReady runs
		// again first.
		loadingScreen.release();
	}
}
