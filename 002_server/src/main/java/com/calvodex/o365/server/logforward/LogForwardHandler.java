package com.calvodex.o365.server.logforward;

/**
 * Forwarding of audit events to a syslog server: on when the setting o365.logforward.host names
 * one (port o365.logforward.port, default 514, UDP).
 */
public class LogForwardHandler {

	/**
	 * Read once, at class load: a host set later does not turn forwarding on, though getHost reads
	 * the setting on each call.
	 */
	public static boolean isEnabled = !System.getProperty("o365.logforward.host", "").isEmpty();

	static String getHost() {
		return System.getProperty("o365.logforward.host", "");
	}

	static int getPort() {
		return Integer.getInteger("o365.logforward.port", 514);
	}
}
