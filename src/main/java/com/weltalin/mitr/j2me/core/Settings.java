package com.weltalin.mitr.j2me.core;

import unnamed.MessageConstants;

public class Settings {
	public boolean useCache = true;
	public boolean verbose = false;
	public boolean logEnabled = false;
	public boolean compress = true;
	public int connectTimeout = 150000;
	public int readTimeout = 50000;
	public int bufferSize = 200;
	public int retryCount = 1;
	public boolean keepAlive = true;
	public int sessionId = -1;
	public int threadCount = 1;
	public boolean autoRetry = true;
	public String userName = null;
	public String password = null;
	public String proxyHost = null;
	public String serverHost;
	public Mobilet primaryChannel = null;
	public Mobilet secondaryChannel = null;
	public String cookie = null;
	public boolean offline = false;
	public boolean strictMode = false;
	public String servicePath = "/mItrServices-v1.4/mItr";
	public String primaryUrl = "http://192.168.101.22:8080";
	public String secureUrl = "https://192.168.101.22:8443";
	public String fallbackUrl = "http://192.168.101.22:8080";
	public String ipListPath = "/mItrServices-v1.4/iplist";
	public String deviceId;
	public int mode;
	public String prefix = "";
	public String token;
	public boolean reportEnabled = true;
	public int chunkSize = 50000;
	public int[] retryDelays;
	public boolean skipLogin;
	public boolean useGzip;
	public boolean wifiOnly;
	public int maxEntries;
	public int pageSize;
	public boolean ready;
	public int priority;
	public int level;
	public String locale;

	public final Mobilet getChannel(String name) {
		return this.createChannel(name);
	}

	public Mobilet createChannel(String name) {
		return null;
	}

	public Settings() {
		this.retryDelays = MessageConstants.typeFlags;
		this.skipLogin = false;
		this.useGzip = false;
		this.wifiOnly = false;
		this.maxEntries = 20;
		this.pageSize = 100;
		this.priority = -1;
		this.level = 1;
	}
}
