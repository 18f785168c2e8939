/*
 * Builds a plain and a secure base URL from settings and picks one for each packet.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * Resolves Mobilet references into URL strings for communication
 * with Mitr servers.
 */
public final class UrlBuilder {
	private MappingLoader pageStore;
	public String url;
	private String secureUrl;
	private boolean secure;

	public UrlBuilder(MappingLoader pageStore) {
		this.pageStore = pageStore;
	}

	public final void configure(Settings a_settings) {
		String host = stripScheme(a_settings.serverUrl);
		String path = a_settings.servicePath;
		String secHost = stripScheme(a_settings.secureUrl);

		if (host != null) {
			url = "http://" + host + path;
		} else {
			url = "";
		}
		if (secHost != null) {
			secureUrl = "https://" + secHost + path;
		} else {
			secureUrl = "";
		}

		secure = a_settings.useSecureUrl;
	}

	private static String stripScheme(String a_hostName) {
		if (a_hostName == null) {
			return a_hostName;
		}

		int index = a_hostName.indexOf("://");
		if (index != -1) {
			a_hostName = a_hostName.substring(index + 3, a_hostName.length());
		}

		return a_hostName;
	}

	public final String resolveUrl(Packet a_packet) {
		MitrVector mobiletInstance = pageStore.findEntry(a_packet.name);
		// The secure URL is used only when secure mode is on, the page has an entry, it is not the
		// first mobilet, and element 9 of the entry is a non-empty string.
		if (secure && mobiletInstance != null && !MobiletManager.firstMobiletName.equals(a_packet.name)) {
			MitrString secPolicy = null;
			if ((secPolicy = (MitrString) mobiletInstance.get(9)) != null &&
				!"".equals(secPolicy.toString())) {
				return secureUrl;
			}
		}
		return url;
	}
}
