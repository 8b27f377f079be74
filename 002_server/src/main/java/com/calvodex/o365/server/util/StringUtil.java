package com.calvodex.o365.server.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the server.
 */
public class StringUtil {

	/**
	 * Only the hyphenated 8-4-4-4-12 hex form passes, without braces. matches() requires the whole
	 * text to fit.
	 */
	private static final Pattern OBJECT_ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/** Whether the text is an object id (a GUID). */
	public static boolean isValidObjectID(String text) {
		return text != null && OBJECT_ID.matcher(text).matches();
	}

	/** The text between the first start marker and the next end marker (or the end of the text); "" when start is absent. */
	public static String findSubStringBetween(String text, String start, String end) {
		int from = text.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		// The end marker is searched for only after the start marker. Example: ("a[b]c]", "[",
		// "]") gives "b".
		int to = text.indexOf(end, from);
		return text.substring(from, to < 0 ? text.length() : to);
	}

	/** "lastLogonTime" to "last_Logon_Time" (separator "_"), or "Last Logon Time" with capitalize and " ". */
	public static String splitAndJoinCamelCase(String text, boolean capitalize, String separator) {
		StringBuilder sb = new StringBuilder();
		// Words are either an optional capital followed by non-capitals, or a run of capitals. The
		// run gives its last capital to the next word. Example: "getHTTPResponse" gives get, HTTP,
		// Response. Digits count as non-capitals, so "v2Beta" gives v2, Beta.
		Matcher matcher = Pattern.compile("[A-Z]?[^A-Z]+|[A-Z]+(?![^A-Z])").matcher(text);
		while (matcher.find()) {
			String word = matcher.group();
			if (sb.length() > 0) {
				sb.append(separator);
			}
			// Only the first letter is upper-cased. The rest of the word keeps its case.
			sb.append(capitalize ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word);
		}
		return sb.toString();
	}
}
