package com.calvodex.wsmfw.apf.acf.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values out of JSON by path, and wraps plain values into JSON along a path.
 * <p>
 * A path is a dot-separated list of keys, optionally starting with "$."; "[n]" or a numeric step
 * indexes an array, and a key that itself contains dots (such as "@odata.nextLink") is matched
 * whole first. JSON data (an object, an array, or text holding one) is read along the path; the
 * value found is returned, JSONObject.NULL for a JSON null, and NOT_FOUND when the path leads
 * nowhere. Any other value is wrapped: transform("a.b", 5) gives {"a":{"b":5}}.
 */
public class JSONTransformerUtil {

    /**
     * Compare results with equals: a real string value equal to this text cannot be told apart
     * from a missing path.
     */
    public static final String NOT_FOUND = "APF_JSON_PATH_NOT_FOUND";

    public static Object transform(String path, Object data) {
        Object json = toJSON(data);
        // "$.a.b" becomes "a.b" and "$" becomes "", and a null path becomes "", which returns JSON
        // data whole or wraps other data as is.
        String cleanPath = path == null ? "" : path.trim().replaceFirst("^\\$\\.?", "");
        // Non-JSON data, such as a number, plain text or text that fails to parse, is wrapped
        // rather than read.
        if (json == null) {
            return wrap(cleanPath, data);
        }
        return read(cleanPath, json);
    }

    private static Object toJSON(Object data) {
        if (data instanceof JSONObject || data instanceof JSONArray) {
            return data;
        }
        if (data instanceof Map) {
            // A Map is read as a JSONObject, never wrapped.
            return new JSONObject((Map<?, ?>) data);
        }
        if (data instanceof String) {
            String text = ((String) data).trim();
            try {
                if (text.startsWith("{")) {
                    return new JSONObject(text);
                }
                if (text.startsWith("[")) {
                    return new JSONArray(text);
                }
            } catch (Exception e) {
                // Text that starts like JSON but does not parse gets wrapped as the raw string.
                return null;
            }
        }
        return null;
    }

    private static Object read(String path, Object node) {
        if (path.isEmpty()) {
            return node;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // The whole remaining path is tried as a key first, so "@odata.nextLink" is found
            // without being split.
            if (object.has(path)) {
                return object.get(path);
            }
            // longest key prefix first, so keys with dots win over nested steps
            for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.', dot - 1)) {
                // For "a.b.c" this tries the key "a.b" before "a".
                String key = path.substring(0, dot);
                if (object.has(key)) {
                    return read(path.substring(dot + 1), object.get(key));
                }
            }
            int bracket = path.indexOf('[');
            // "items[0].id" reads key "items" with the rest "[0].id". A path that starts with "["
            // on an object gives NOT_FOUND.
            if (bracket > 0 && object.has(path.substring(0, bracket))) {
                return read(path.substring(bracket), object.get(path.substring(0, bracket)));
            }
            return NOT_FOUND;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            String step = path;
            String rest = "";
            if (path.startsWith("[")) {
                int end = path.indexOf(']');
                step = path.substring(1, end);
                // For "[0].id", step is "0" and rest is "id".
                rest = path.substring(end + 1).replaceFirst("^\\.", "");
            } else if (path.indexOf('.') > 0) {
                step = path.substring(0, path.indexOf('.'));
                rest = path.substring(path.indexOf('.') + 1);
            }
            try {
                int index = Integer.parseInt(step.trim());
                // An index past the end gives NOT_FOUND instead of an error.
                return index < array.length() ? read(rest, array.get(index)) : NOT_FOUND;
            } catch (NumberFormatException e) {
                return NOT_FOUND;
            }
        }
        // A plain value reached with path still left over means the path leads nowhere.
        return NOT_FOUND;
    }

    private static Object wrap(String path, Object value) {
        if (path.isEmpty()) {
            // A null value becomes JSONObject.NULL, so the key is kept in the JSON.
            return value == null ? JSONObject.NULL : value;
        }
        // Every dot splits the path here, so "@odata.nextLink" is wrapped as nested objects.
        String[] keys = path.split("\\.");
        Object wrapped = value == null ? JSONObject.NULL : value;
        // Built inside out: ("a.b", 5) makes {"b":5}, then {"a":{"b":5}}.
        for (int i = keys.length - 1; i >= 0; i--) {
            wrapped = new JSONObject().put(keys[i], wrapped);
        }
        return wrapped;
    }

    /**
     * The attribute model in a structure field: JSON with ATTRIBUTE_NAME and ATTRIBUTE_PATH, or
     * "name:path" (the path defaults to the name).
     */
    public static HashMap<String, String> getAttributeModel(String model) {
        String text = model.trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            // ATTRIBUTE_NAME is required in the JSON form; getString throws without it. The path
            // comes from the same JSON.
            return getAttributeModel(json.getString("ATTRIBUTE_NAME"), text);
        }
        int colon = text.indexOf(':');
        // Only the first colon splits: "dept:org.name" gives name "dept" and path "org.name", and
        // a bare "dept" gives path "dept".
        return colon < 0 ? getAttributeModel(text, null) : getAttributeModel(text.substring(0, colon), text.substring(colon + 1));
    }

    /**
     * The attribute model of an attribute: the model is a path (or JSON with ATTRIBUTE_PATH and an
     * optional ATTRIBUTE_NAME); the attribute's own name is the default name and path.
     */
    public static HashMap<String, String> getAttributeModel(String attributeName, String model) {
        HashMap<String, String> attributeModel = new HashMap<>();
        attributeModel.put("ATTRIBUTE_NAME", attributeName);
        attributeModel.put("ATTRIBUTE_PATH", attributeName);
        if (model != null && model.trim().startsWith("{")) {
            JSONObject json = new JSONObject(model.trim());
            attributeModel.put("ATTRIBUTE_NAME", json.optString("ATTRIBUTE_NAME", attributeName));
            attributeModel.put("ATTRIBUTE_PATH", json.optString("ATTRIBUTE_PATH", attributeName));
        } else if (model != null && !model.trim().isEmpty()) {
            attributeModel.put("ATTRIBUTE_PATH", model.trim());
        }
        return attributeModel;
    }
}
