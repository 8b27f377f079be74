package com.calvodex.o365.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.rules.Operator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the client, its version, the operating system and the device out of user-agent strings
 * of audit events, with the patterns of the user-agent parser configuration (UserUAPatterns.json
 * when the admin customized it, else DefaultUAPatterns.json, else the one shipped with the
 * server): user_agent_parsers, os_parsers and device_parsers, each a matcher whose groups (or
 * replacements with $n) give the name and versions. ua_search-mapping maps the names users
 * filter on to the text searched for in the stored strings.
 */
public class UserAgentUtil {

	private static Logger logger = Logger.getLogger("O365Logger");

	public enum UA_ATTR {
		CLIENT_NAME, CLIENT_VERSION, DEVICE_NAME, OS_NAME, OS_VERSION, RAW_DATA
	}

	/**
	 * This order is the row order of the popup. The first entry of each pair must be a UA_ATTR
	 * name for valueOf.
	 */
	private static final String[][] RESOURCE_KEYS = {
		{"CLIENT_NAME", "o365.audit.param_name.more_info.browser_name"}, {"CLIENT_VERSION", "o365.audit.param_name.more_info.browser_version"},
		{"DEVICE_NAME", "o365.audit.param_name.more_info.device"}, {"OS_NAME", "o365.audit.param_name.more_info.os_name"},
		{"OS_VERSION", "o365.audit.param_name.more_info.os_version"}, {"RAW_DATA", "o365.audit.param_name.more_info.raw_data"}};

	/**
	 * Volatile, and assigned only once fully loaded, so readers see either the old configuration
	 * or the new one. Concurrent first callers may each reload, one after the other.
	 */
	private static volatile JSONObject patterns;

	/** (Re)loads the parser configuration, e.g. after the admin changed it. */
	public static synchronized void createUserAgentParserObject() {
		JSONObject loaded = null;
		try {
			CustomOptionsHandler.CustomOptionFiles file = CustomOptionsHandler.CustomOptionFiles.USER_PARSER_CONFIGURATION;
			// The customized file is tried before the default one, and the first readable file
			// wins.
			for (String path : new String[]{file.getCustomizableFilePath(), file.getDefaultFilePath()}) {
				if (loaded == null && new File(path).isFile()) {
					loaded = new JSONObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			// A read or parse failure ends the loop. A broken customized file therefore skips the
			// default file too and falls through to the shipped resource.
			logger.log(Level.INFO, "User-agent parser configuration not read", e);
		}
		if (loaded == null) {
			// A missing resource fails inside the try and ends as the IllegalStateException.
			try (InputStream in = UserAgentUtil.class.getClassLoader().getResourceAsStream("conf/o365/DefaultUAPatterns.json")) {
				loaded = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("No user-agent parser configuration", e);
			}
		}
		patterns = loaded;
	}

	private static JSONObject getPatterns() {
		if (patterns == null) {
			createUserAgentParserObject();
		}
		return patterns;
	}

	/** The parsed user agent (RAW_DATA always), or null for a blank one. */
	public static Map<UA_ATTR, String> parseUserAgentAndGetMap(String userAgent) {
		// The literal text "null" counts as blank.
		if (userAgent == null || userAgent.trim().isEmpty() || "null".equals(userAgent)) {
			return null;
		}
		Map<UA_ATTR, String> parsed = new EnumMap<>(UA_ATTR.class);
		JSONObject config = getPatterns();
		// Each family is matched on its own. A family with no match yields nulls, which put skips.
		String[] client = match(config.optJSONArray("user_agent_parsers"), userAgent, "family_replacement", "v1_replacement", "v2_replacement");
		String[] os = match(config.optJSONArray("os_parsers"), userAgent, "os_replacement", "os_v1_replacement", "os_v2_replacement");
		String[] device = match(config.optJSONArray("device_parsers"), userAgent, "device_replacement", null, null);
		put(parsed, UA_ATTR.CLIENT_NAME, client[0]);
		put(parsed, UA_ATTR.CLIENT_VERSION, version(client));
		put(parsed, UA_ATTR.OS_NAME, os[0]);
		put(parsed, UA_ATTR.OS_VERSION, version(os));
		put(parsed, UA_ATTR.DEVICE_NAME, device[0]);
		// Kept exactly as given, untrimmed.
		parsed.put(UA_ATTR.RAW_DATA, userAgent);
		return parsed;
	}

	/** As {@link #parseUserAgentAndGetMap(String)}, taking the UserAgent entry of the event's client objects when there is one. */
	public static Map<UA_ATTR, String> parseUserAgentAndGetMap(JSONArray clientObjects, String rawData) {
		for (int i = 0; clientObjects != null && i < clientObjects.length(); i++) {
			JSONObject object = clientObjects.optJSONObject(i);
			if (object != null && "UserAgent".equalsIgnoreCase(object.optString("Name"))) {
				return parseUserAgentAndGetMap(object.optString("Value", null));
			}
		}
		return parseUserAgentAndGetMap(rawData);
	}

	private static void put(Map<UA_ATTR, String> parsed, UA_ATTR attr, String value) {
		if (value != null && !value.isEmpty()) {
			parsed.put(attr, value);
		}
	}

	private static String version(String[] parts) {
		// A minor version without a major one is dropped. Example: {"Chrome","120","0"} gives
		// "120.0", and {"Chrome",null,"5"} gives null.
		return parts[1] == null ? null : parts[2] == null ? parts[1] : parts[1] + "." + parts[2];
	}

	/** Name, major and minor version of the first matching parser; groups 1-3 unless a replacement ($n) is given. */
	private static String[] match(JSONArray parsers, String userAgent, String nameKey, String v1Key, String v2Key) {
		for (int i = 0; parsers != null && i < parsers.length(); i++) {
			JSONObject parser = parsers.getJSONObject(i);
			// Only the flag "i" is recognised. Any other value matches case-sensitively.
			int flags = "i".equals(parser.optString("matcher_flag")) ? Pattern.CASE_INSENSITIVE : 0;
			// Compiled on every call. find() lets the pattern match anywhere in the string, and an
			// invalid pattern throws PatternSyntaxException.
			Matcher m = Pattern.compile(parser.getString("matcher"), flags).matcher(userAgent);
			if (m.find()) {
				return new String[]{part(parser, nameKey, m, 1), part(parser, v1Key, m, 2), part(parser, v2Key, m, 3)};
			}
		}
		return new String[3];
	}

	private static String part(JSONObject parser, String key, Matcher m, int group) {
		if (key != null && parser.has(key)) {
			String value = parser.getString(key);
			for (int g = 1; g <= m.groupCount(); g++) {
				// A group that did not take part is replaced by "".
				value = value.replace("$" + g, m.group(g) == null ? "" : m.group(g));
			}
			return value.trim();
		}
		// A group that does not exist, or did not match, gives null.
		return group <= m.groupCount() ? m.group(group) : null;
	}

	/** e.g. "Chrome 120.0 - Windows 10 - Computer". */
	public static String getParsedUserAgentMapString(Map<UA_ATTR, String> parsed) {
		List<String> parts = new ArrayList<>();
		join(parts, parsed.get(UA_ATTR.CLIENT_NAME), parsed.get(UA_ATTR.CLIENT_VERSION));
		join(parts, parsed.get(UA_ATTR.OS_NAME), parsed.get(UA_ATTR.OS_VERSION));
		join(parts, parsed.get(UA_ATTR.DEVICE_NAME), null);
		// When nothing was recognised, the raw string is shown instead.
		return parts.isEmpty() ? parsed.get(UA_ATTR.RAW_DATA) : String.join(" - ", parts);
	}

	private static void join(List<String> parts, String name, String version) {
		if (name != null) {
			parts.add(version != null ? name + " " + version : name);
		}
	}

	/** [label, value] rows of the parsed fields, for a popup. */
	public static JSONArray getUserAgentDataInPopUpFormat(Map<UA_ATTR, String> parsed, ADSResourceBundle rb) {
		JSONArray rows = new JSONArray();
		for (String[] key : RESOURCE_KEYS) {
			String value = parsed.get(UA_ATTR.valueOf(key[0]));
			if (value != null) {
				rows.put(new JSONArray().put(rb.getString(key[1])).put(value));
			}
		}
		return rows;
	}

	/** The parsed fields by their labels. */
	public static JSONObject getUserAgentResourceJsonObject(Map<UA_ATTR, String> parsed, ADSResourceBundle rb) {
		JSONObject json = new JSONObject();
		for (String[] key : RESOURCE_KEYS) {
			String value = parsed.get(UA_ATTR.valueOf(key[0]));
			if (value != null) {
				json.put(rb.getString(key[1]), value);
			}
		}
		return json;
	}

	public static Criteria getUserAgentMappedValueCriteria(Column column, Criteria criteria, String value, int queryConstant) {
		return getUserAgentMappedValueCriteria(column, criteria, value, queryConstant, false);
	}

	/**
	 * Adds to the criteria a filter on the stored user-agent column for the names the user typed
	 * (separated by spaces), each turned into the text searched for through ua_search-mapping.
	 * Any name matches for a positive filter; a negative one (NOT_EQUAL, NOT_LIKE, NOT_IN) excludes all.
	 */
	public static Criteria getUserAgentMappedValueCriteria(Column column, Criteria criteria, String value, int queryConstant, boolean isES) {
		JSONObject mapping = getPatterns().optJSONObject("ua_search-mapping");
		Operator operator = Operator.getOperator(queryConstant);
		boolean negative = operator == Operator.NOT_EQUAL || operator == Operator.NOT_LIKE || operator == Operator.NOT_IN;
		Criteria valueCriteria = null;
		// A blank value gives one empty name, that is the pattern "**".
		for (String name : value.trim().split("\\s+")) {
			// Mapping keys are looked up as typed, case-sensitively. An unmapped name is searched
			// for as it is.
			String search = mapping != null && mapping.has(name) ? mapping.getString(name) : name;
			Criteria c = new Criteria(column, "*" + search + "*", (negative ? Operator.NOT_LIKE : Operator.LIKE).getOperator(), false);
			// Positive filters OR their names together. Negative ones AND NOT_LIKE terms, so
			// "Chrome Edge" with NOT_EQUAL excludes rows containing either. Every positive
			// operator becomes LIKE.
			valueCriteria = valueCriteria == null ? c : negative ? valueCriteria.and(c) : valueCriteria.or(c);
		}
		return DBUtil.andCriteria(criteria, valueCriteria);
	}
}
