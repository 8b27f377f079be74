// Stand-in for the maker's framework utilities: JSON helpers (merging, lookups, arrays, table rows as JSON).
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    /** Puts the keys of from into into and returns into; with keepExisting a key that into already has keeps its value. */
    public static JSONObject mergeJSON(JSONObject from, JSONObject into, boolean keepExisting) {
        for (String key : from.keySet()) {
            if (!keepExisting || !into.has(key)) {
                into.put(key, from.get(key));
            }
        }
        return into;
    }

    /** A new object with the keys of first, then those of second (second wins on a shared key). */
    public static JSONObject appendJSON(JSONObject first, JSONObject second) {
        JSONObject result = new JSONObject();
        for (String key : first.keySet()) {
            result.put(key, first.get(key));
        }
        for (String key : second.keySet()) {
            result.put(key, second.get(key));
        }
        return result;
    }

    public static boolean hasObject(JSONArray array, Object value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            if (element != null && (element.equals(value) || String.valueOf(element).equals(String.valueOf(value)))) {
                return true;
            }
        }
        return false;
    }

    /** The first object of the array whose key holds value (compared as text, so 5 and 5L match). */
    public static JSONObject getJSONObject(JSONArray array, String key, Object value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && object.has(key) && String.valueOf(object.get(key)).equals(String.valueOf(value))) {
                return object;
            }
        }
        return null;
    }

    public static String[] getStringArray(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.isNull(i) ? null : String.valueOf(array.get(i));
        }
        return values;
    }

    public static Long[] toLongArray(JSONArray array) {
        Long[] values = new Long[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.isNull(i) ? null : Long.valueOf(String.valueOf(array.get(i)));
        }
        return values;
    }

    /** Removes the element at index from the array and returns the array. */
    public static JSONArray removeObjectFromJsonArray(JSONArray array, Integer index) {
        array.remove(index);
        return array;
    }

    public static JSONObject rowToJSON(Row row) {
        return rowToJSON(row, new JSONObject());
    }

    /** Puts the row's columns into json (null values left out) and returns it. */
    public static JSONObject rowToJSON(Row row, JSONObject json) {
        for (Object column : row.getColumns()) {
            json.put(column.toString(), row.get(column.toString()));
        }
        return json;
    }

    /** Every row of the table in the DataObject, one JSON object each. */
    public static JSONArray getTableDataAsJSON(DataObject dataObject, String tableName) throws Exception {
        JSONArray rows = new JSONArray();
        Iterator<?> it = dataObject.getRows(tableName);
        while (it.hasNext()) {
            rows.put(rowToJSON((Row) it.next()));
        }
        return rows;
    }

    /** The first row of the table that matches the criteria, as JSON; an empty object when none matches. */
    public static JSONObject getTableFirstRowASJSON(String tableName, Criteria criteria) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
        return dataObject.isEmpty() ? new JSONObject() : rowToJSON(dataObject.getFirstRow(tableName));
    }
}
