// Stand-in for the maker's database sync between products: gathers rows changed here into an event for subscribing products.
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

public class Publisher {

    private JSONArray rows = new JSONArray();

    public void addRow(Row row) {
        JSONObject values = new JSONObject();
        values.put("TABLE_NAME", row.getTableName());
        for (Object column : row.getColumns()) {
            values.put(column.toString(), row.get(column.toString()));
        }
        rows.put(values);
    }

    /** The rows gathered since the last call, as one event; null when there are none. */
    public JSONObject getEventToPublish() {
        if (rows.length() == 0) {
            return null;
        }
        JSONObject event = new JSONObject().put("ROWS", rows).put("EVENT_TIME", System.currentTimeMillis());
        rows = new JSONArray();
        return event;
    }
}
