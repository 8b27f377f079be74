// Stand-in for the maker's client table framework: names one client-side table (its structure is cached under this name).
package com.calvodex.ads.fw.common.table;

import java.util.Objects;

public class TableUniqueIdentifier {

    private final String tableName;

    public TableUniqueIdentifier(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TableUniqueIdentifier && Objects.equals(tableName, ((TableUniqueIdentifier) other).tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tableName);
    }
}
