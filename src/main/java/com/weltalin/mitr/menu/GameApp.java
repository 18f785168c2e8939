package com.weltalin.mitr.menu;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.Settings;

/**
 * Application settings: server choices, cache and retry configuration, and the screens created for channel names.
 */
public final class GameApp extends Settings {
	/**
	 * Created on first request and returned for every later "holdscreen" channel; DebugMonitor
	 * gets a new instance each time.
	 */
	private HoldScreen holdScreen = null;
	public static String[] serverNames = new String[] { "Server Remote Test", "Server External", "Server Internal", };

	static {
		// server addresses in the order of serverNames; not referenced
		String[] urls = new String[] { "http://203.0.113.10:8080", "http://203.0.113.11:8080",
				"http://203.0.113.12:8080", };
	}

	public GameApp() {
		interpret = true;
		verbose = false;
		strictMode = true;
		loggingFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, };
		serverUrl = "http://203.0.113.13:9080";
		
		servicePath = "/mItrServices-0.0.83/mItr";
	}

	/**
	 * Names match case-sensitively, and a null channel throws NullPointerException; other names go
	 * to Settings.
	 */
	public final Mobilet createChannel(String channel) {
		if(channel.equals("holdscreen")) {
			if(holdScreen == null) {
				holdScreen = new HoldScreen();
			}
			return holdScreen;
		}
		if(channel.equals("DebugMonitor")) {
			return new DebugMonitorScreen();
		}
		return super.createChannel(channel);
	}
}
