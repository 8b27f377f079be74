// Stand-in for the maker's persistence framework: a table of a query, with its alias.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class Table implements Cloneable, Serializable {
    String tableName;
    String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    void toSQL(StringBuilder sb, List<Object> params) {
        sb.append(Column.quote(tableName));
        if (!tableAlias.equals(tableName)) {
            sb.append(' ').append(Column.quote(tableAlias));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && Objects.equals(tableName, ((Table) o).tableName) && Objects.equals(tableAlias, ((Table) o).tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, tableAlias);
    }

    @Override
    public String toString() {
        return tableAlias.equals(tableName) ? tableName : tableName + " " + tableAlias;
    }
}
