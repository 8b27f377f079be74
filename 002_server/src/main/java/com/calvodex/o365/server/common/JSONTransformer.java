package com.calvodex.o365.server.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps between the nested JSON of a REST API and the flat attributes the product stores. The
 * model holds, per attribute, the path of its value in the API JSON: keys joined by dots, a
 * number for an array index, and "*" to take the value from every element of an array, e.g.
 * "assignedLicenses.*.skuId". keyOrder gives the order in which attributes are filled.
 */
public class JSONTransformer {

	private final JSONObject model;
	private final ArrayList<String> keyOrder;

	public JSONTransformer(JSONObject model) {
		// Without an explicit order, attributes are filled in the model's key order, which
		// JSONObject does not fix.
		this(model, new ArrayList<>(model.keySet()));
	}

	public JSONTransformer(JSONObject model, ArrayList<String> keyOrder) {
		this.model = model;
		this.keyOrder = keyOrder;
		// Model keys missing from keyOrder are appended, so every attribute is handled. The passed
		// list is changed in place.
		for (String key : model.keySet()) {
			if (!keyOrder.contains(key)) {
				keyOrder.add(key);
			}
		}
	}

	/** Adds the attribute's path to the model (a blank path leaves the model as it is). */
	public static void updateTransformerModel(String attribName, String transformerModel, JSONObject model, ArrayList<String> keyOrder) {
		if (transformerModel == null || transformerModel.trim().isEmpty()) {
			return;
		}
		// A path already set for the attribute is replaced, and its place in keyOrder stays.
		model.put(attribName, transformerModel.trim());
		if (!keyOrder.contains(attribName)) {
			keyOrder.add(attribName);
		}
	}

	/** Fills each modelled attribute of the data, in place, from its path in the same data. */
	public void transformInOld(JSONObject data) {
		for (String attrib : keyOrder) {
			// Reads from the data as already updated, so a path may read an attribute filled
			// earlier in keyOrder.
			Object value = read(data, model.getString(attrib).split("\\."), 0);
			// A path that resolves to nothing leaves the attribute as it was.
			if (value != null) {
				data.put(attrib, value);
			}
		}
	}

	/** A copy of the data with each modelled attribute moved to its path in the API JSON. */
	public JSONObject transformToNew(JSONObject data) {
		// A deep copy through text, so the caller's data is untouched.
		JSONObject result = new JSONObject(data.toString());
		for (String attrib : keyOrder) {
			if (result.has(attrib)) {
				// The flat attribute is removed and rebuilt at its path. E.g. path
				// "assignedLicenses.*.skuId" with value ["a","b"] gives assignedLicenses
				// [{skuId:"a"},{skuId:"b"}].
				Object value = result.remove(attrib);
				write(result, model.getString(attrib).split("\\."), value);
			}
		}
		return result;
	}

	private static Object read(Object node, String[] path, int from) {
		for (int i = from; i < path.length; i++) {
			// "*" ends the walk here. The rest of the path is read from each element, and the
			// values found are collected: "a.*.b" over {a:[{b:1},{c:2}]} gives [1]. An array where
			// nothing matches still gives an empty array, not null.
			if (node instanceof JSONArray && "*".equals(path[i])) {
				JSONArray values = new JSONArray();
				JSONArray array = (JSONArray) node;
				for (int j = 0; j < array.length(); j++) {
					Object value = read(array.get(j), path, i + 1);
					if (value != null) {
						values.put(value);
					}
				}
				return values;
			} else if (node instanceof JSONArray && path[i].matches("\\d+")) {
				node = ((JSONArray) node).opt(Integer.parseInt(path[i]));
			} else if (node instanceof JSONObject) {
				node = ((JSONObject) node).opt(path[i]);
			} else {
				return null;
			}
			// JSON null counts as missing, so it never overwrites an attribute.
			if (node == null || node == JSONObject.NULL) {
				return null;
			}
		}
		return node;
	}

	private static void write(JSONObject root, String[] path, Object value) {
		writeAt(root, path, 0, value);
	}

	private static void writeAt(Object node, String[] path, int from, Object value) {
		for (int i = from; i < path.length; i++) {
			boolean last = i == path.length - 1;
			if (node instanceof JSONArray && "*".equals(path[i])) {
				JSONArray array = (JSONArray) node;
				// A longer value array extends the array. A single value goes into every existing
				// element and into none when the array is empty.
				int count = value instanceof JSONArray ? Math.max(array.length(), ((JSONArray) value).length()) : array.length();
				for (int j = 0; j < count; j++) {
					Object element = value instanceof JSONArray ? ((JSONArray) value).opt(j) : value;
					// Slots past the end of the value array are skipped, so existing elements
					// there stay as they were.
					if (element == null) {
						continue;
					}
					if (last) {
						array.put(j, element);
					} else {
						// An object or array already in the slot is reused; a scalar there is
						// replaced.
						Object child = container(array.opt(j), path[i + 1]);
						array.put(j, child);
						writeAt(child, path, i + 1, element);
					}
				}
				return;
			} else if (node instanceof JSONArray && path[i].matches("\\d+")) {
				JSONArray array = (JSONArray) node;
				int index = Integer.parseInt(path[i]);
				if (last) {
					// Putting past the end pads the gap with JSON nulls.
					array.put(index, value);
					return;
				}
				Object child = container(array.opt(index), path[i + 1]);
				array.put(index, child);
				node = child;
			} else if (node instanceof JSONObject) {
				JSONObject object = (JSONObject) node;
				if (last) {
					object.put(path[i], value);
					return;
				}
				Object child = container(object.opt(path[i]), path[i + 1]);
				object.put(path[i], child);
				node = child;
			} else {
				// A path that meets a scalar writes nothing.
				return;
			}
		}
	}

	private static Object container(Object child, String next) {
		if (child instanceof JSONObject || child instanceof JSONArray) {
			return child;
		}
		// The next step decides the container: a number or "*" needs an array, and any other name
		// needs an object.
		return next.matches("\\d+|\\*") ? new JSONArray() : new JSONObject();
	}
}
