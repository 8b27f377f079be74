package com.calvodex.o365.server.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Values as PowerShell and the management inputs write them: $null and empty for no value,
 * $true/True for true, single-quoted strings, and %NAME% macros in command texts.
 */
public class PowerShellUtil {

	/**
	 * Only letters, digits and underscore can form a macro name, so text such as "%FIRST NAME%" is
	 * left as it is.
	 */
	private static final Pattern MACRO = Pattern.compile("%([A-Za-z0-9_]+)%");

	/** Whether the text stands for no value: null, empty, "null" or "$null". */
	public static boolean isNullString(String value) {
		return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim()) || "$null".equalsIgnoreCase(value.trim());
	}

	public static boolean isPowerShellNullString(Object value) {
		return value == null || value == JSONObject.NULL || isNullString(value.toString());
	}

	/** Whether the text is true as PowerShell writes it: True, $true or 1. */
	public static boolean isPowerShellTrue(String value) {
		String v = value == null ? "" : value.trim();
		return "true".equalsIgnoreCase(v) || "$true".equalsIgnoreCase(v) || "1".equals(v);
	}

	public static boolean isPowerShellTrue(Object value) {
		// A Boolean is taken as it is. Any other object goes by its text, so the Integer 1 and the
		// string "$TRUE" both count as true.
		return value instanceof Boolean ? (Boolean) value : value != null && isPowerShellTrue(value.toString());
	}

	/** The value for use inside a single-quoted PowerShell string (quotes doubled); "" for null. */
	public static String getEscapedValue(String value) {
		// PowerShell also ends a single-quoted string at the curly single quotes, so those are
		// doubled as well.
		return value == null ? "" : value.replace("'", "''").replace("\u2018", "\u2018\u2018").replace("\u2019", "\u2019\u2019");
	}

	/** The text with each %NAME% replaced by the input's NAME value (left as it is when the input has none). */
	public static String getMacrosReplaced(String text, JSONObject input) {
		if (text == null) {
			return null;
		}
		Matcher matcher = MACRO.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			// An absent or JSON-null input value keeps the macro text itself, e.g. "%USER%" stays
			// in the command.
			String value = input.has(name) && !input.isNull(name) ? String.valueOf(input.get(name)) : matcher.group();
			// quoteReplacement keeps any $ or \ in the value literal; without it "$null" would be
			// read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
