// Stand-in for the maker's persistence framework: a column, aggregate or expression of a query, rendered as H2 SQL.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Column implements Cloneable, Serializable {
    private static final String[] AGGREGATES = {null, "DISTINCT", "COUNT", "MIN", "MAX", "SUM", "AVG"};
    String tableAlias;
    String columnName;
    String columnAlias;
    String dataType;
    int type = Types.OTHER;
    int function;
    Column column;

    Column() {
    }

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Function createFunction(String name, Object[] args) {
        return new Function(name, args);
    }

    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        return new Operation(operation, left, right);
    }

    private Column aggregate(int code, int sqlType) {
        Column c = new Column(tableAlias, columnName);
        c.function = code;
        c.column = this;
        c.type = sqlType;
        return c;
    }

    public Column distinct() {
        return aggregate(1, type);
    }

    public Column minimum() {
        return aggregate(3, type);
    }

    public Column summation() {
        return aggregate(5, type);
    }

    public Column count() {
        return aggregate(2, Types.INTEGER);
    }

    public Column maximum() {
        return aggregate(4, type);
    }

    public Column average() {
        return aggregate(6, Types.DOUBLE);
    }

    public int getFunction() {
        return function;
    }

    public Column getColumn() {
        return column;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ColumnDefinition getDefinition() {
        TableDefinition td = MetaDataUtil.getDefinition(tableAlias);
        return td == null ? null : td.getColumnDefinitionByName(columnName);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends this column as SQL; values go to params (or inline as literals when params is null). */
    void toSQL(StringBuilder sb, List<Object> params) {
        if (function > 0) {
            boolean count = function == 2;
            sb.append(count ? "CAST(COUNT(" : AGGREGATES[function] + "(");
            if ("*".equals(column.columnName) && column.getClass() == Column.class && column.function == 0) {
                sb.append('*');
            } else {
                column.toSQL(sb, params);
            }
            sb.append(count ? ") AS INTEGER)" : ")");
            return;
        }
        if (tableAlias != null) {
            sb.append(quote(tableAlias)).append('.');
        }
        sb.append("*".equals(columnName) ? "*" : quote(columnName));
    }

    /** The value of this column in a row, for criteria applied in memory. */
    Object valueIn(Row row) {
        return row.get(columnName);
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    static void appendValue(StringBuilder sb, Object value, List<Object> params) {
        if (value instanceof Column) {
            ((Column) value).toSQL(sb, params);
        } else if (value instanceof Function.ReservedParameter) {
            sb.append(value);
        } else if (params != null) {
            sb.append('?');
            params.add(value);
        } else {
            sb.append(literal(value));
        }
    }

    /** A value as an SQL literal, for SQL that is handed out as text (getSelectSQL). */
    static String literal(Object v) {
        if (v == null) {
            return "NULL";
        } else if (v instanceof Number) {
            return v.toString();
        } else if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        } else if (v instanceof java.sql.Date) {
            return "DATE '" + v + "'";
        } else if (v instanceof Time) {
            return "TIME '" + v + "'";
        } else if (v instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** Converts a value to what JDBC takes: java.util.Date becomes Timestamp, enums their name. */
    public static Object jdbcValue(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof Time || v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date || v instanceof byte[]) {
            return v;
        }
        return v.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias) && function == c.function && Objects.equals(column, c.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName, columnAlias, function);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toSQL(sb, null);
        return sb.toString();
    }
}
