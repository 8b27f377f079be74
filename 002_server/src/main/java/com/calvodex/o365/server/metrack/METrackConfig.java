package com.calvodex.o365.server.metrack;

import java.util.Properties;

/**
 * Proxy settings for the usage-statistics upload, from the JVM's standard proxy settings
 * (http.proxyHost, http.proxyPort, http.proxyUser, http.proxyPassword); empty when none is set.
 */
public class METrackConfig {

	public static Properties getProxySettings() {
		Properties proxy = new Properties();
		// Only the keys that are set are copied, so a partial setup yields a partial set. The
		// properties are read on every call, so later changes are seen.
		for (String key : new String[]{"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
			String value = System.getProperty(key);
			if (value != null) {
				proxy.setProperty(key, value);
			}
		}
		return proxy;
	}
}
