package com.calvodex.o365.server.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.powershell.NativeException;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.settings.Settings;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server helpers: persistence handles (those of the framework's CommonUtil), durations, bit
 * flags, data-file headers, relative date periods and the connectivity check.
 */
public class CommonUtil {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String READ_ONLY_BLOCK = "index.blocks.read_only_allow_delete";

	public static Persistence getPersistence() {
		return com.calvodex.ads.fw.util.CommonUtil.getPersistence();
	}

	public static Persistence getPersistence(boolean... readOnly) {
		return com.calvodex.ads.fw.util.CommonUtil.getPersistence(readOnly);
	}

	public static Persistence getPersistenceLite() {
		return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite();
	}

	/** A random positive long, used as a hard-to-guess id (e.g. of an embedded dashboard link). */
	public static Long generateUniqueLong() {
		// Clearing the sign bit keeps the result in the range 0 to Long.MAX_VALUE. Zero is
		// possible.
		return new SecureRandom().nextLong() & Long.MAX_VALUE;
	}

	/** 3723000 ms as "1 h 2 m 3 s"; under a second as "N ms". */
	public static String getReadableTimeFormat(long millis) {
		// Negative durations also end here, so -5 becomes "-5 ms".
		if (millis < 1000) {
			return millis + " ms";
		}
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		// Minutes are shown whenever hours are, and seconds always are. 3600000 gives "1 h 0 m 0
		// s" and 59000 gives "59 s".
		return (hours > 0 ? hours + " h " : "") + (hours > 0 || minutes > 0 ? minutes + " m " : "") + seconds + " s";
	}

	public static boolean isNthBitSet(int value, int n) {
		// n counts from 0 at the lowest bit. Java uses only the low five bits of an int shift, so
		// n = 32 tests bit 0 again.
		return (value & (1 << n)) != 0;
	}

	/** The header names of a delimited data file. */
	public static List<String> getCSVHeaders(String filePath, char delimiter) throws Exception {
		try (Reader reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8);
				CSVParser parser = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setHeader().build().parse(reader)) {
			return new ArrayList<>(parser.getHeaderNames());
		}
	}

	/** The Exchange Online message of a PowerShell error, or null when it carries none. */
	public static String getEXOErrorMessage(NativeException e) {
		JSONObject error = e.getErrorMessage();
		if (error == null) {
			return null;
		}
		String message = error.optString("UNMODIFIED_ERROR_MSG", null);
		// UNMODIFIED_ERROR_MSG is preferred. When both keys are missing the result is null.
		return message != null ? message : error.optString("NATIVE_ERROR_MESSAGE", null);
	}

	/** Whether the search indices are blocked for writing (e.g. after the disk filled up). */
	public static boolean isESLockedForWrite() {
		try {
			// Asks all indices for this one setting only.
			GetSettingsResponse response = ESHandler.getRestClient().indices().getSettings(new GetSettingsRequest().indices("*").names(READ_ONLY_BLOCK), RequestOptions.DEFAULT);
			for (ObjectCursor<Settings> settings : response.getIndexToSettings().values()) {
				// A block on any single index makes the whole store count as locked.
				if (settings.value.getAsBoolean(READ_ONLY_BLOCK, false)) {
					return true;
				}
			}
		} catch (Exception e) {
			// A failed read counts as not locked.
			logger.log(Level.INFO, "Index settings not read: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Removes the objects whose key value is one of the values. Works on a copy and puts the
	 * remaining objects back in order.
	 */
	public static void removeJsonObjectByKey(JSONArray array, String[] values, String key) {
		List<String> remove = Arrays.asList(values);
		// Walks backwards so that removing index i does not shift the indexes still to visit.
		// Entries that are not objects are kept.
		for (int i = array.length() - 1; i >= 0; i--) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && remove.contains(object.optString(key, null))) {
				array.remove(i);
			}
		}
	}

	public static void setRelativeTimePeriod(JSONObject dateObj) {
		setRelativeTimePeriod(dateObj, TimeZone.getDefault());
	}

	/**
	 * Turns RELATIVE_TIME_PERIOD (TODAY, YESTERDAY, LAST_n_DAYS, LAST_n_HOURS, or a number of days)
	 * into START_DATE and END_DATE millis, days counted in the time zone. Without it the object is
	 * left as it is.
	 */
	public static void setRelativeTimePeriod(JSONObject dateObj, TimeZone timeZone) {
		String period = dateObj.optString("RELATIVE_TIME_PERIOD", null);
		if (period == null) {
			return;
		}
		long now = System.currentTimeMillis();
		Calendar startOfToday = Calendar.getInstance(timeZone);
		startOfToday.setTimeInMillis(now);
		startOfToday.set(Calendar.HOUR_OF_DAY, 0);
		startOfToday.set(Calendar.MINUTE, 0);
		startOfToday.set(Calendar.SECOND, 0);
		startOfToday.set(Calendar.MILLISECOND, 0);
		long start;
		long end = now;
		// Upper-casing lets "today" or "last_7_days" match.
		String p = period.toUpperCase();
		if (p.equals("TODAY")) {
			start = startOfToday.getTimeInMillis();
		} else if (p.equals("YESTERDAY")) {
			// Yesterday runs from its midnight to 1 ms before today's midnight.
			end = startOfToday.getTimeInMillis() - 1;
			startOfToday.add(Calendar.DAY_OF_MONTH, -1);
			start = startOfToday.getTimeInMillis();
		} else if (p.matches("LAST_\\d+_HOURS")) {
			// Hours count back from now, not from midnight: LAST_6_HOURS at 14:30 starts at 08:30.
			start = now - TimeUnit.HOURS.toMillis(Long.parseLong(p.split("_")[1]));
		} else {
			// LAST_7_DAYS, or a bare "7", starts at midnight seven days back, so it holds seven
			// full days plus today so far. Any other text throws NumberFormatException.
			int n = Integer.parseInt(p.matches("LAST_\\d+_DAYS") ? p.split("_")[1] : p);
			startOfToday.add(Calendar.DAY_OF_MONTH, -n);
			start = startOfToday.getTimeInMillis();
		}
		// Both bounds are stored as text, not as numbers.
		dateObj.put("START_DATE", String.valueOf(start));
		dateObj.put("END_DATE", String.valueOf(end));
	}

	/** The ISO 3166 two-letter country codes. */
	public static String[] getCountryCodes() {
		return Locale.getISOCountries();
	}

	/** ISO two-letter country code to the country's English name. */
	public static DualTreeBidiMap<String, String> getIsoCodeToCountriesMap() {
		DualTreeBidiMap<String, String> countries = new DualTreeBidiMap<>();
		for (String iso : Locale.getISOCountries()) {
			// A bidi map also keeps values unique, so two codes with the same English name would
			// keep only the later code. Keys are sorted by code.
			countries.put(iso, new Locale("", iso).getDisplayCountry(Locale.ENGLISH));
		}
		return countries;
	}

	/**
	 * Whether the address that the setting o365.internet.check.url names answers. With no address
	 * set the check is off and the connection is taken to be there.
	 */
	public static boolean hasInternetConnection() {
		// An empty setting switches the check off.
		String url = System.getProperty("o365.internet.check.url", "");
		if (url.isEmpty()) {
			return true;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Each of connect and read waits at most 5 seconds.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Any HTTP reply, including error statuses, counts as connected. Only a failed
			// connection returns false.
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "No connection to " + url + ": " + e.getMessage());
			return false;
		}
	}
}
