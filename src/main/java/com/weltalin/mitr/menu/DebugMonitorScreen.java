package com.weltalin.mitr.menu;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

public final class DebugMonitorScreen extends Mobilet {

	/**
	 * The start method is invoked when the activity is started.
	 * 
	 * @param arg
	 *            are the parameters for the activity
	 * 
	 * @param ancestor
	 *            is the activity that is requesting the start of this activity
	 */
	public final void start(MitrObject arg, Mobilet ancestor) {
		// arg is not used; the options menu starts on ancestor and becomes its listener, so this
		// screen shows nothing of its own.
		OptionsMenu options = new OptionsMenu();
		options.start(ancestor);
		ancestor.setListener(options);
	}
}
