// Stand-in for the maker's migration: the product's table-level configuration handlers (table name to class name) used while data XML files are applied.
package com.zoho.migration;

import java.util.HashMap;
import java.util.Map;

public class TableLevelConfigurationHandlerUtil {
    private static Map<String, String> handlers = new HashMap<>();

    public static synchronized void setTableLevelConfigurationHandlerMap(Map<String, String> map) {
        handlers = map == null ? new HashMap<>() : new HashMap<>(map);
    }
}
