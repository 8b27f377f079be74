package com.calvodex.o365.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the server: parsing, files, merging and the schema checks of the customizable
 * option files.
 */
public class JSONUtil {

	/** The text parsed as an array, or null when it is not one. */
	public static JSONArray parseToJSONArray(String text) {
		try {
			return new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** The text parsed as an object, or null when it is not one. */
	public static JSONObject parseToJSONObject(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isValidJSONString(String text) {
		return parseToJSONObject(text) != null || parseToJSONArray(text) != null;
	}

	public static JSONObject clone(JSONObject object) {
		return new JSONObject(object.toString());
	}

	public static JSONObject loadJSONObjectFromFile(String path) {
		return new JSONObject(readFile(path));
	}

	public static JSONArray loadJSONArrayFromFile(String path) {
		return new JSONArray(readFile(path));
	}

	private static String readFile(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeJSONObjectToFile(JSONObject object, String path) {
		try {
			FileUtils.writeStringToFile(new File(path), object.toString(4), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String joinWithSeparator(JSONArray array, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			sb.append(i == 0 ? "" : separator).append(array.get(i));
		}
		return sb.toString();
	}

	/** The elements as one comma separated string. */
	public static String convertJSONArrayToString(JSONArray array) {
		return joinWithSeparator(array, ",");
	}

	/** Reverses the array in place. */
	public static void reverseJSONArray(JSONArray array) {
		for (int i = 0, j = array.length() - 1; i < j; i++, j--) {
			Object o = array.get(i);
			array.put(i, array.get(j));
			array.put(j, o);
		}
	}

	/** The first array with the elements of the second appended. */
	public static JSONArray appendJSONArray(JSONArray array, JSONArray toAppend) {
		for (int i = 0; toAppend != null && i < toAppend.length(); i++) {
			array.put(toAppend.get(i));
		}
		return array;
	}

	/** Removes the first element equal to the value (every one with removeAll), in place. */
	public static JSONArray removeElementFromArray(JSONArray array, Object value, boolean removeAll) {
		for (int i = 0; i < array.length(); i++) {
			if (String.valueOf(array.get(i)).equals(String.valueOf(value))) {
				array.remove(i--);
				if (!removeAll) {
					break;
				}
			}
		}
		return array;
	}

	/** The elements of the first array that are not in the second. */
	public static JSONArray removeAll(JSONArray array, JSONArray toRemove) {
		Set<String> remove = new HashSet<>();
		for (int i = 0; i < toRemove.length(); i++) {
			remove.add(String.valueOf(toRemove.get(i)));
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (!remove.contains(String.valueOf(array.get(i)))) {
				result.put(array.get(i));
			}
		}
		return result;
	}

	/** Appends the objects of source whose key value target does not hold yet; true when any was added. */
	public static boolean appendArrayOfObjects(JSONArray source, JSONArray target, String key) {
		Set<String> present = new HashSet<>();
		for (int i = 0; i < target.length(); i++) {
			present.add(String.valueOf(target.getJSONObject(i).opt(key)));
		}
		boolean added = false;
		for (int i = 0; i < source.length(); i++) {
			JSONObject object = source.getJSONObject(i);
			if (present.add(String.valueOf(object.opt(key)))) {
				target.put(object);
				added = true;
			}
		}
		return added;
	}

	/** The members of second merged into first (objects merged deeply, the rest replaced). */
	public static JsonObject mergeJsonObjects(JsonObject first, JsonObject second) {
		JsonObject merged = first.deepCopy();
		for (String key : second.keySet()) {
			JsonElement value = second.get(key);
			if (value.isJsonObject() && merged.has(key) && merged.get(key).isJsonObject()) {
				merged.add(key, mergeJsonObjects(merged.getAsJsonObject(key), value.getAsJsonObject()));
			} else if (value.isJsonArray() && merged.has(key) && merged.get(key).isJsonArray()) {
				merged.add(key, mergeJsonArrays(merged.getAsJsonArray(key), value.getAsJsonArray()));
			} else {
				merged.add(key, value);
			}
		}
		return merged;
	}

	/** The elements of first followed by those of second that first does not hold. */
	public static JsonArray mergeJsonArrays(JsonArray first, JsonArray second) {
		JsonArray merged = first.deepCopy();
		for (JsonElement element : second) {
			if (!merged.contains(element)) {
				merged.add(element);
			}
		}
		return merged;
	}

	/** Checks an object against the "properties" of a schema: required keys present, each value of its declared type. */
	public static void objectSchemaValidation(JSONObject properties, JSONObject object, JSONArray required) throws JSONException {
		for (int i = 0; required != null && i < required.length(); i++) {
			if (!object.has(required.getString(i))) {
				throw new JSONException("Missing required key " + required.getString(i));
			}
		}
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			validateValue(getPropertySchema(properties, key), object.get(key), key);
		}
	}

	/** The schema of the key: its own, or that of a "regex<pattern>" property whose pattern it matches. */
	private static JSONObject getPropertySchema(JSONObject properties, String key) throws JSONException {
		if (properties.has(key)) {
			return properties.getJSONObject(key);
		}
		for (String property : properties.keySet()) {
			if (property.startsWith("regex") && key.matches(property.substring("regex".length()))) {
				return properties.getJSONObject(property);
			}
		}
		throw new JSONException("Unknown key " + key);
	}

	/** Checks every item of an array against the "items" schema, and that the uniqueKeys do not repeat. */
	public static void arraySchemaValidation(JSONObject items, JSONArray array, String path, JSONArray uniqueKeys) throws JSONException {
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			validateValue(items, array.get(i), path + "[" + i + "]");
			if (uniqueKeys != null && array.get(i) instanceof JSONObject) {
				StringBuilder key = new StringBuilder();
				for (int k = 0; k < uniqueKeys.length(); k++) {
					key.append(array.getJSONObject(i).opt(uniqueKeys.getString(k))).append('\u0000');
				}
				if (!seen.add(key.toString())) {
					throw new JSONException("Duplicate entry at " + path + "[" + i + "]");
				}
			}
		}
	}

	private static void validateValue(JSONObject schema, Object value, String path) throws JSONException {
		String type = schema.optString("type", null);
		boolean valid = type == null
				|| ("object".equals(type) && value instanceof JSONObject)
				|| ("array".equals(type) && value instanceof JSONArray)
				|| ("string".equals(type) && value instanceof String)
				|| ("boolean".equals(type) && value instanceof Boolean)
				|| ("integer".equals(type) && (value instanceof Integer || value instanceof Long))
				|| ("number".equals(type) && value instanceof Number);
		if (!valid) {
			throw new JSONException(path + " is not of type " + type);
		}
		JSONArray allowed = schema.optJSONArray("enum");
		if (allowed != null && !allowed.toList().contains(value)) {
			throw new JSONException(path + " is not one of " + allowed);
		}
		if (value instanceof JSONObject && schema.has("properties")) {
			objectSchemaValidation(schema.getJSONObject("properties"), (JSONObject) value, schema.optJSONArray("required"));
		} else if (value instanceof JSONArray && schema.has("items")) {
			arraySchemaValidation(schema.getJSONObject("items"), (JSONArray) value, path, schema.optJSONArray("uniqueKeys"));
		}
	}
}
