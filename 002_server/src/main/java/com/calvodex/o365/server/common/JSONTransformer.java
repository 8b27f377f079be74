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
		this(model, new ArrayList<>(model.keySet()));
	}

	public JSONTransformer(JSONObject model, ArrayList<String> keyOrder) {
		this.model = model;
		this.keyOrder = keyOrder;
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
		model.put(attribName, transformerModel.trim());
		if (!keyOrder.contains(attribName)) {
			keyOrder.add(attribName);
		}
	}

	/** Fills each modelled attribute of the data, in place, from its path in the same data. */
	public void transformInOld(JSONObject data) {
		for (String attrib : keyOrder) {
			Object value = read(data, model.getString(attrib).split("\\."), 0);
			if (value != null) {
				data.put(attrib, value);
			}
		}
	}

	/** A copy of the data with each modelled attribute moved to its path in the API JSON. */
	public JSONObject transformToNew(JSONObject data) {
		JSONObject result = new JSONObject(data.toString());
		for (String attrib : keyOrder) {
			if (result.has(attrib)) {
				Object value = result.remove(attrib);
				write(result, model.getString(attrib).split("\\."), value);
			}
		}
		return result;
	}

	private static Object read(Object node, String[] path, int from) {
		for (int i = from; i < path.length; i++) {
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
			if (node == null || node == JSONObject.NULL) {
				return null;
			}
		}
		return node;
	}

	private static void write(JSONObject root, String[] path, Object value) {
		JSONObject node = root;
		for (int i = 0; i < path.length - 1; i++) {
			JSONObject child = node.optJSONObject(path[i]);
			if (child == null) {
				child = new JSONObject();
				node.put(path[i], child);
			}
			node = child;
		}
		node.put(path[path.length - 1], value);
	}
}
