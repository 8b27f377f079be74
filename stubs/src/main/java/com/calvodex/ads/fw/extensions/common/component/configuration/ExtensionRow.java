// Stand-in for the maker's extension (configuration profile) framework: one table row of a profile, with its key, foreign keys to rows of other profiles and its child rows.
package com.calvodex.ads.fw.extensions.common.component.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtensionRow {

    private final String tableName;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> foreignTables = new LinkedHashMap<>();
    private final List<ExtensionRow> children = new ArrayList<>();
    private String pkColumn;

    public ExtensionRow(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setPK(String column, String value) {
        pkColumn = column;
        values.put(column, value);
    }

    public String getPKColumn() {
        return pkColumn;
    }

    public void set(String column, String value) {
        values.put(column, value);
    }

    /** A column that refers to the row of another table with the given key value. */
    public void setExtnFK(String column, String referencedTable, String value) {
        values.put(column, value);
        foreignTables.put(column, referencedTable);
    }

    public String get(String column) {
        return values.get(column);
    }

    public ExtensionRow newChildRow(String childTableName) {
        ExtensionRow child = new ExtensionRow(childTableName);
        children.add(child);
        return child;
    }
}
