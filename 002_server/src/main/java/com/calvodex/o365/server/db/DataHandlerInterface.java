package com.calvodex.o365.server.db;

import org.json.JSONObject;

/**
 * Turns one attribute of a collected object into the value stored in a result table column.
 */
public interface DataHandlerInterface {

	Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject, JSONObject cacheMap);
}
