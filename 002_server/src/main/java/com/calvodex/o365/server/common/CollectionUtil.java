package com.calvodex.o365.server.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON arrays and Java collections, and small set operations.
 */
public class CollectionUtil {

	@SuppressWarnings("unchecked")
	public static <T> List<T> jsonArrayToList(JSONArray array) {
		List<T> list = new ArrayList<>();
		// A null array gives an empty list; the same holds for the two converters below.
		for (int i = 0; array != null && i < array.length(); i++) {
			// Unchecked cast: a wrong T fails only where the element is used.
			list.add((T) array.get(i));
		}
		return list;
	}

	public static List<Long> getJSONToLongArray(JSONArray array) {
		List<Long> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// Throws when an element is not a number.
			list.add(array.getLong(i));
		}
		return list;
	}

	public static List<String> getJSONToStringArray(JSONArray array) {
		List<String> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	public static HashSet<Long> jsonArrayToLongHashSet(JSONArray array) {
		// Duplicates collapse and the array order is lost.
		return new HashSet<>(getJSONToLongArray(array));
	}

	public static JSONArray listToJsonArray(List<?> list) {
		return new JSONArray(list);
	}

	public static Object[] toArray(JSONArray array) {
		return jsonArrayToList(array).toArray();
	}

	/** The values of the key in each object of the array. */
	public static Object[] toArray(JSONArray array, String key) {
		// Throws when an element is not an object or lacks the key, since get is used and not opt.
		Object[] values = new Object[array.length()];
		for (int i = 0; i < array.length(); i++) {
			values[i] = array.getJSONObject(i).get(key);
		}
		return values;
	}

	/** The values of the key in each object of the array. */
	public static Set<Object> toHashSet(JSONArray array, String key) {
		// Equal values collapse into one.
		return new HashSet<>(Arrays.asList(toArray(array, key)));
	}

	public static <T> List<T> toList(Collection<T> collection) {
		return new ArrayList<>(collection);
	}

	public static <T> List<T> toList(T[] array) {
		// Copied so the list can grow, which a bare Arrays.asList list cannot.
		return new ArrayList<>(Arrays.asList(array));
	}

	/** Adds the elements of second that first does not hold yet. */
	public static <T> void mergeLists(List<T> first, List<T> second) {
		for (T element : second) {
			// contains makes this quadratic. Duplicates already in first stay, and those within
			// second are added once.
			if (!first.contains(element)) {
				first.add(element);
			}
		}
	}

	/** The keys that map to the value. */
	public static <K, V> List<K> getKeys(HashMap<K, V> map, V value) {
		List<K> keys = new ArrayList<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			// Null values never match, even when the value asked for is null.
			if (entry.getValue() != null && entry.getValue().equals(value)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	/** The elements of the list that are keys of the object. */
	public static List<String> intersection(List<String> list, JSONObject object) {
		List<String> result = new ArrayList<>();
		for (String element : list) {
			if (object.has(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** The elements the iterator gives that the set holds. */
	public static List<String> intersection(Set<String> set, Iterator<String> elements) {
		List<String> result = new ArrayList<>();
		while (elements.hasNext()) {
			String element = elements.next();
			if (set.contains(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Puts the entries of the table into the object. */
	public static void hastableToJsonobject(JSONObject object, Hashtable<String, Object> table) {
		for (Map.Entry<String, Object> entry : table.entrySet()) {
			// Keys the object already has are overwritten.
			object.put(entry.getKey(), entry.getValue());
		}
	}
}
