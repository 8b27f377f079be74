// Stand-in for the maker's persistence framework: an ORDER BY column of a query.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class SortColumn implements Serializable {
    private final Column column;
    private final boolean ascending;
    final boolean caseSensitive;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true);
    }

    /** A sort that, when not case-sensitive, orders text columns without regard to case. */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public String getColumnAlias() {
        return column.getColumnAlias();
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortColumn && ((SortColumn) o).ascending == ascending && Objects.equals(((SortColumn) o).column, column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(column, ascending);
    }
}
