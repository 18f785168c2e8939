package com.weltalin.mitr.menu;

import com.weltalin.mitr.cache.MonitorLogger;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * The debug monitor's screen: one line per monitor action; choosing a line sends what the monitor gathered to the
 * server, Back closes the monitor.
 */
public final class OptionsMenu extends DefaultHandler {
	/** tags of the actions, in the order shown */
	private static final String[] ACTIONS = { "dump", "storesnapshot", "performancedump", "exceptions", "swap" };
	/**
	 * Must stay parallel to ACTIONS: line i shows LABELS[i] and carries the tag ACTIONS[i].
	 */
	private static final String[] LABELS = { "Send log", "Send store snapshot", "Send performance figures",
			"Send exceptions", "Clear swap store" };
	private static final String BACK = "Back";

	private Mobilet owner;
	private MonitorLogger monitor;
	private ScreenManager form;

	/**
	 * Builds the monitor's screen on the given page.
	 * 
	 * @param owner
	 *            is the page that shows the monitor
	 */
	public final void start(Mobilet owner) {
		this.owner = owner;
		// The monitor is the logger of the owner's host.
		this.monitor = owner.host.logger;
		form = new ScreenManager();
		owner.setScreen(form);

		LayoutStateBuilder style = new LayoutStateBuilder();
		style.setProperty(6, 4);
		style.setProperty(8, 4);
		// The count is taken once, when the screen is built, and is not refreshed.
		int entries = monitor.getHistory().size();
		WrappedText title = new WrappedText("Debug monitor: " + entries + " log entries", -100, 2, 2,
				style.toLayoutState(), null, null, true);
		form.addWidget(title);

		// A fresh builder, so the background colour applies only to the action lines and not to
		// the title.
		style = new LayoutStateBuilder();
		style.setProperty(6, 4);
		style.setProperty(8, 4);
		style.setProperty(5, 0x4779ad);
		for(int i = 0; i < ACTIONS.length; i++) {
			WrappedText item = new WrappedText(LABELS[i], -100, 2, 3, style.toLayoutState(), null, ACTIONS[i], true);
			// Flag 8 makes the line send the events that onEvent acts on.
			item.setFlags(8);
			form.addWidget(item);
		}

		form.setMenu(new ScrollMenu(null, BACK));
	}

	/**
	 * A chosen line runs its monitor action.
	 */
	public final void onEvent(String tag, int reason, Widget source) {
		// Every other reason is ignored, so only choosing a line runs an action.
		if(reason != 8) {
			return;
		}
		if(tag.equals("dump")) {
			monitor.dumpLog(false);
		} else if(tag.equals("storesnapshot")) {
			monitor.dumpSnapshot();
		} else if(tag.equals("performancedump")) {
			monitor.dumpPerformance();
		} else if(tag.equals("exceptions")) {
			monitor.dumpExceptions();
		} else if(tag.equals("swap")) {
			monitor.swapLog();
		}
	}

	/**
	 * Back closes the monitor and returns to the page under it.
	 */
	public final void onMessage(String command) {
		// Matches the label given to the ScrollMenu in start; the constant comes first, so a null
		// command is harmless.
		if(BACK.equals(command)) {
			owner.closePage();
		}
	}
}
