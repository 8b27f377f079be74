package com.calvodex.o365.server.templates.components;

import com.calvodex.o365.server.common.TimeZoneHandler;

/**
 * Helpers of the template UI components.
 */
public class ComponentUtils {

	/** The instant a date picker value stands for: the picker sends the user's wall-clock time as UTC millis. */
	public static long getUTCMillisFromDatePicker(long userId, long millis) {
		// The shift to apply depends on the user given by userId, so the same picker value can
		// give different instants for different users.
		return TimeZoneHandler.getJVMTimeMillis(millis, userId);
	}
}
