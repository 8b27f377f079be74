package com.calvodex.o365.server.common;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dates and times in the time zone and formats each user chose (O365PersonalizeSettings, over
 * the system defaults), and the conversions between what the UI sends, what the database holds
 * (JVM time, or UTC wall-clock for GMT columns) and what the search index holds (UTC).
 */
public class TimeZoneHandler {

	public static final String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private static final String[] DATE_FORMATS = {"MMM dd, yyyy", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "dd-MM-yyyy", "dd MMM yyyy"};
	private static final String[] TIME_FORMATS = {"hh:mm a", "HH:mm", "hh:mm:ss a", "HH:mm:ss"};

	private static JSONObject getSettings(Long userId) {
		// A null user, or settings that cannot be read, give the system defaults.
		if (userId == null) {
			return new JSONObject();
		}
		try {
			JSONObject settings = PersonalizeHandler.getUserPersonalizedSettings(userId);
			return settings != null ? settings : new JSONObject();
		} catch (Exception e) {
			CommonConstants.logger.log(Level.FINE, "Personalize settings of " + userId + " not read", e);
			return new JSONObject();
		}
	}

	public static TimeZone getTimeZone(Long userId) {
		String id = getSettings(userId).optString("TIME_ZONE", null);
		// TimeZone.getTimeZone gives GMT for an unknown id, not the JVM zone.
		return id != null ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	private static SimpleDateFormat format(String pattern, Long userId) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(getTimeZone(userId));
		return sdf;
	}

	public static SimpleDateFormat getDateFormat(Long userId) {
		return format(getSettings(userId).optString("DATE_FORMAT", DATE_FORMATS[0]), userId);
	}

	public static SimpleDateFormat getTimeFormat(Long userId) {
		return format(getSettings(userId).optString("TIME_FORMAT", TIME_FORMATS[0]), userId);
	}

	/** Date and time in the user's formats and time zone (the JVM's when userId is null). */
	public static SimpleDateFormat getSimpleDateFormat(Long userId) {
		JSONObject settings = getSettings(userId);
		return format(settings.optString("DATE_FORMAT", DATE_FORMATS[0]) + " " + settings.optString("TIME_FORMAT", TIME_FORMATS[0]), userId);
	}

	public static String getDateTime(long millis, Long userId) {
		return getSimpleDateFormat(userId).format(new Date(millis));
	}

	public static String getCurrentTime(Long userId) {
		return getDateTime(System.currentTimeMillis(), userId);
	}

	public static int getOffsetInMintes(Long userId) {
		// The offset is the one in force now, daylight saving included, turned from ms to minutes:
		// UTC+05:30 gives 330.
		return getTimeZone(userId).getOffset(System.currentTimeMillis()) / 60000;
	}

	public static int getOffsetInMintes(String timeZoneId) {
		return TimeZone.getTimeZone(timeZoneId).getOffset(System.currentTimeMillis()) / 60000;
	}

	/** Minutes that the first time zone is ahead of the second, now. */
	public static int getOffsetInMintes(TimeZone timeZone, TimeZone from) {
		long now = System.currentTimeMillis();
		// E.g. UTC+05:30 against UTC gives 330; the reverse gives -330.
		return (timeZone.getOffset(now) - from.getOffset(now)) / 60000;
	}

	public static String getShortTimeZoneId(String timeZoneId) {
		TimeZone tz = TimeZone.getTimeZone(timeZoneId);
		// The short name follows whether daylight saving is in effect now, e.g. a summer and a
		// winter abbreviation.
		return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
	}

	public static JSONArray getAvailableTimeZones(Locale locale) {
		JSONArray zones = new JSONArray();
		for (String id : TimeZone.getAvailableIDs()) {
			TimeZone tz = TimeZone.getTimeZone(id);
			// The raw offset leaves out daylight saving. Minutes are split from the absolute
			// value: -210 gives "GMT-03:30".
			int offset = tz.getRawOffset() / 60000;
			zones.put(new JSONObject().put("ID", id).put("NAME", String.format("(GMT%s%02d:%02d) %s", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60, tz.getDisplayName(locale))));
		}
		return zones;
	}

	public static JSONArray getDateFormats(ADSResourceBundle rb) {
		return examples(DATE_FORMATS);
	}

	public static JSONArray getTimeFormats(ADSResourceBundle rb) {
		return examples(TIME_FORMATS);
	}

	private static JSONArray examples(String[] patterns) {
		JSONArray formats = new JSONArray();
		Date now = new Date();
		for (String pattern : patterns) {
			// The examples are formatted in the JVM's zone and locale, not the user's.
			formats.put(new JSONObject().put("FORMAT", pattern).put("EXAMPLE", new SimpleDateFormat(pattern).format(now)));
		}
		return formats;
	}

	/** The instant that the user's wall-clock time, sent as UTC millis by the date picker, stands for. */
	public static long getJVMTimeMillis(long millis, Long userId) {
		TimeZone tz = getTimeZone(userId);
		// The picker sends the wall-clock as if it were UTC. Subtracting the zone offset gives the
		// instant: in UTC+05:30, 10:00 sent becomes 04:30 UTC. The offset is looked up near the
		// true instant (millis less the raw offset), so daylight saving is applied on the right
		// side of a change.
		return millis - tz.getOffset(millis - tz.getRawOffset());
	}

	public static Timestamp getJVMTime(long millis, Long userId) {
		return new Timestamp(getJVMTimeMillis(millis, userId));
	}

	/** As {@link #getJVMTime(long, Long)}; search index dates are instants too. */
	public static Date getESTime(long millis, Long userId) {
		return new Date(getJVMTimeMillis(millis, userId));
	}

	/** A database time (JVM time) of the instant. */
	public static Timestamp getDBTime(long millis) {
		return new Timestamp(millis);
	}

	/** The UTC wall-clock of the instant, as GMT columns store it. */
	public static Date getUTCDate(long millis) {
		// The JVM offset is subtracted so that the Date shows the UTC wall-clock when printed in
		// JVM time. With the JVM at UTC+2, an instant at 12:00 UTC becomes a Date printing 12:00
		// local.
		return new Date(millis - TimeZone.getDefault().getOffset(millis));
	}

	public static Date getUTCDate(long millis, boolean asTimestamp) {
		Date date = getUTCDate(millis);
		return asTimestamp ? new Timestamp(date.getTime()) : date;
	}

	/** The instant of a UTC wall-clock time read from a GMT column ("yyyy-MM-dd HH:mm:ss[.S]"). */
	public static long getUTCTime(String utcDateTime) {
		// A date-only text gets midnight. Timestamp.valueOf reads the text as JVM local time, and
		// adding the JVM offset undoes that. With the JVM at UTC+2, "…12:00:00" is 10:00 UTC
		// local-parsed and comes back as 12:00 UTC.
		Timestamp local = Timestamp.valueOf(utcDateTime.length() > 10 ? utcDateTime : utcDateTime + " 00:00:00");
		return local.getTime() + TimeZone.getDefault().getOffset(local.getTime());
	}
}
