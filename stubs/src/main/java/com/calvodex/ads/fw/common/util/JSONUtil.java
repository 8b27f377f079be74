// Stand-in for the maker's framework utilities (common package): the same JSON helpers as com.calvodex.ads.fw.util.JSONUtil, plus the ones only this name's callers use.
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil extends com.calvodex.ads.fw.util.JSONUtil {

    /** Puts every key of from into into (from wins) and returns into. */
    public static JSONObject mergeJSONObject(JSONObject from, JSONObject into) {
        return mergeJSON(from, into, false);
    }

    public static String[] getJSONKeys(JSONObject json) {
        return json.keySet().toArray(new String[0]);
    }

    public static Object[] getObjectArray(JSONArray array) {
        return array.toList().toArray();
    }

    public static Object[] toArray(JSONArray array) {
        return getObjectArray(array);
    }

    public static List<Object> convertJSONArrayToList(JSONArray array) {
        return new ArrayList<>(array.toList());
    }

    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /** A new array of the objects sorted by key (numbers by value, others as text), ascending or descending. */
    public static JSONArray sortJSONArray(JSONArray array, final String key, boolean ascending) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        Comparator<JSONObject> comparator = (a, b) -> {
            Object x = a.opt(key);
            Object y = b.opt(key);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            try {
                return Double.compare(Double.parseDouble(x.toString()), Double.parseDouble(y.toString()));
            } catch (NumberFormatException e) {
                return x.toString().compareTo(y.toString());
            }
        };
        objects.sort(ascending ? comparator : comparator.reversed());
        return new JSONArray(objects);
    }

    /** The current row of the data set, column name to value. */
    public static JSONObject datasetToJson(DataSet dataSet) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 1; i <= dataSet.getColumnCount(); i++) {
            json.put(dataSet.getColumnName(i), dataSet.getValue(i));
        }
        return json;
    }

    public static JSONObject getTableFirstRowAsJSON(DataObject dataObject, String tableName) throws Exception {
        return rowToJSON(dataObject.getFirstRow(tableName));
    }

    /** Puts the first row of the table into json (nothing when the table has no row) and returns json. */
    public static JSONObject getTableFirstRowInJSON(DataObject dataObject, String tableName, JSONObject json) throws Exception {
        if (dataObject.containsTable(tableName)) {
            rowToJSON(dataObject.getFirstRow(tableName), json);
        }
        return json;
    }
}
