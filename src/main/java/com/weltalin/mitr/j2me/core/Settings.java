/*
 * Holds runtime configuration as public fields with defaults, which other components read
 * directly. ResourceStore.configure, for one, takes storageSize and recordSize as store bounds and
 * bufferSize as the cache limit, where 0 switches to an unbuffered record store.
 */
package com.weltalin.mitr.j2me.core;

import unnamed.MessageConstants;

public class Settings {
	public boolean interpret = true;
	public boolean verbose = false;
	public boolean logEnabled = false;
	public boolean compress = true;
	public int storageSize = 150000;
	public int recordSize = 50000;
	public int bufferSize = 200;
	public int retryCount = 1;
	public boolean showErrorDetails = true;
	public int imageCacheSize = -1;
	public int threadCount = 1;
	public boolean autoRetry = true;
	public String startAppName = null;
	public String password = null;
	public String holdScreenName = null;
	public String bootMobiletName;
	public Mobilet primaryChannel = null;
	public Mobilet secondaryChannel = null;
	public String cookie = null;
	public boolean offline = false;
	public boolean strictMode = false;
	public String servicePath = "/mItrServices-v1.4/mItr";
	public String serverUrl = "http://192.168.101.22:8080";
	public String secureUrl = "https://192.168.101.22:8443";
	public String metaUrl = "http://192.168.101.22:8080";
	public String ipListPath = "/mItrServices-v1.4/iplist";
	public String proxy;
	public int connectionType;
	public String prefix = "";
	public String logUrl;
	public boolean fullLogs = true;
	public int workerSleepTime = 50000;
	public int[] loggingFlags;
	public boolean touchDisabled;
	public boolean useGzip;
	public boolean monitorAllowed;
	public int maxEntries;
	public int keyRepeatDelay;
	public boolean useSecureUrl;
	public int jadId;
	public int level;
	public String tcpAddress;

	/**
	 * Delegates to createChannel, which returns null here; a subclass that overrides createChannel
	 * supplies the channel.
	 */
	public final Mobilet getChannel(String name) {
		return this.createChannel(name);
	}

	public Mobilet createChannel(String name) {
		return null;
	}

	public Settings() {
		// Shares the array held by MessageConstants.typeFlags, so changing an element through
		// either reference changes it for both.
		this.loggingFlags = MessageConstants.typeFlags;
		this.touchDisabled = false;
		this.useGzip = false;
		this.monitorAllowed = false;
		this.maxEntries = 20;
		this.keyRepeatDelay = 100;
		this.jadId = -1;
		this.level = 1;
	}
}
