package com.calvodex.o365.server.applications.handler;

/**
 * Results of calls to integrated applications.
 */
public class ApplicationHandler {

	/** The message key of an application's HTTP error status. */
	public enum AppErrorStatus {
		BAD_REQUEST(400), UNAUTHORIZED(401), FORBIDDEN(403), NOT_FOUND(404), TOO_MANY_REQUESTS(429), SERVER_ERROR(500), UNAVAILABLE(503), UNKNOWN(-1);

		private final int code;

		AppErrorStatus(int code) {
			this.code = code;
		}

		/** The status of the code; other 5xx codes are SERVER_ERROR, anything else UNKNOWN. */
		public static AppErrorStatus getAppErrorStatus(int code) {
			for (AppErrorStatus status : values()) {
				if (status.code == code) {
					return status;
				}
			}
			// For example, 502 gives SERVER_ERROR and 302 gives UNKNOWN.
			return code >= 500 && code < 600 ? SERVER_ERROR : UNKNOWN;
		}

		public String getStatusKey() {
			// For example, TOO_MANY_REQUESTS gives "appfw.application.error.too_many_requests".
			return "appfw.application.error." + name().toLowerCase();
		}
	}
}
