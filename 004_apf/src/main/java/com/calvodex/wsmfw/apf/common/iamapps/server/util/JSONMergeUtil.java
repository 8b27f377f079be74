/*
 * Parses both texts, merges them recursively and writes the result back as text. The first value
 * is copied through toString before keys are added, so it is not changed in place.
 */
package com.calvodex.wsmfw.apf.common.iamapps.server.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deep merge of two JSON texts: objects merge key by key (the second wins on plain values), arrays
 * are joined.
 */
public class JSONMergeUtil {

    public static String merge(String first, String second) {
        return merge(parse(first), parse(second)).toString();
    }

    private static Object parse(String text) {
        String trimmed = text.trim();
        // Text starting with "[" is parsed as an array and anything else as an object. Malformed
        // text throws JSONException.
        return trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONObject(trimmed);
    }

    private static Object merge(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject merged = new JSONObject(first.toString());
            JSONObject other = (JSONObject) second;
            for (String key : other.keySet()) {
                // Example: {"a":{"x":1},"b":[1]} merged with {"a":{"y":2},"b":[2],"c":3} gives
                // {"a":{"x":1,"y":2},"b":[1,2],"c":3}.
                merged.put(key, merged.has(key) ? merge(merged.get(key), other.get(key)) : other.get(key));
            }
            return merged;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray merged = new JSONArray(first.toString());
            ((JSONArray) second).forEach(merged::put);
            return merged;
        }
        // When the types differ or the values are plain, the second value replaces the first, so
        // an object merged with a string yields the string.
        return second;
    }
}
