// Stand-in for the maker's persistence framework: one row of a table, with its columns (and their defaults) from the catalog, the values
// changed since it was read, and pending generated keys (UniqueValueHolder) until it is written.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import org.json.JSONObject;

public class Row implements Cloneable, Serializable {
    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private List<Object> values = new ArrayList<>();
    private List<Object> originals;
    private TreeSet<Integer> changed = new TreeSet<>();
    private final List<String> pkColumns;
    /** The rows of other tables that one query read together with this row, one map (table to row) per result row. */
    public transient List<java.util.Map<String, Row>> readWith;
    /** True once the row is in the database (read from it or written to it). */
    boolean stored;

    public Row(String tableName) {
        TableDefinition td = MetaDataUtil.getDefinition(tableName);
        this.tableName = td != null ? td.getTableName() : tableName;
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                columns.add(cd.getColumnName());
                types.add(cd.getDataType());
                values.add(cd.getUniqueValueGeneration() != null ? new UniqueValueHolder() : MetaDataUtil.convert(cd.getDefaultValue(), cd.getDataType()));
            }
        }
        pkColumns = td != null && td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList() : Collections.emptyList();
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object> getValues() {
        return values;
    }

    public List<String> getPKColumns() {
        return pkColumns;
    }

    /** The 1-based index of a column (any case), or -1. */
    public int findColumn(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i + 1;
            }
        }
        return -1;
    }

    public Object get(String column) {
        int i = findColumn(column);
        return i < 0 ? null : values.get(i - 1);
    }

    public Object get(int index) {
        return values.get(index - 1);
    }

    public void set(String column, Object value) {
        int i = findColumn(column);
        if (i < 0) {
            if (!types.isEmpty()) {
                throw new IllegalArgumentException("Table " + tableName + " has no column " + column);
            }
            columns.add(column);
            types.add(null);
            values.add(null);
            i = columns.size();
        }
        set(i, value);
    }

    public void set(int index, Object value) {
        Object v = value instanceof UniqueValueHolder ? value : MetaDataUtil.convert(value, types.get(index - 1));
        if (!Objects.equals(values.get(index - 1), v)) {
            values.set(index - 1, v);
            changed.add(index);
        }
    }

    /** The type of a column as the framework names it (CHAR, BIGINT, INTEGER, BOOLEAN, DATETIME...). */
    public String getColumnType(String column) {
        int i = findColumn(column);
        return i < 0 ? null : types.get(i - 1);
    }

    /** The java.sql.Types code of a column (1-based index). */
    public int getSQLType(int index) {
        String type = types.get(index - 1);
        if (type == null) {
            return Types.OTHER;
        }
        switch (type) {
            case "BIGINT": return Types.BIGINT;
            case "INTEGER": return Types.INTEGER;
            case "TINYINT": return Types.SMALLINT;
            case "BOOLEAN": return Types.BOOLEAN;
            case "DATETIME": return Types.TIMESTAMP;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "DOUBLE": return Types.DOUBLE;
            case "FLOAT": return Types.REAL;
            case "DECIMAL": return Types.DECIMAL;
            case "BLOB": return Types.VARBINARY;
            default: return Types.VARCHAR;
        }
    }

    public Object getOriginalValue(int index) {
        return originals == null ? null : originals.get(index - 1);
    }

    /** The value that finds this row in the database: as read or written, else as set. */
    Object keyValue(int index) {
        return originals != null ? originals.get(index - 1) : values.get(index - 1);
    }

    public void markAsDirty(int index) {
        changed.add(index);
    }

    /** 1-based indexes of the columns set since the row was read or written. */
    public int[] getChangedColumnIndex() {
        return changed.stream().mapToInt(Integer::intValue).toArray();
    }

    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < columns.size(); i++) {
            json.put(columns.get(i), values.get(i) == null ? JSONObject.NULL : values.get(i));
        }
        return json;
    }

    /** Puts a value read from (or written to) the database; the row then counts as unchanged. */
    void load(String column, Object value) {
        int i = findColumn(column);
        if (i < 0) {
            columns.add(column);
            types.add(null);
            values.add(value);
        } else {
            values.set(i - 1, value);
        }
    }

    void markStored() {
        stored = true;
        changed.clear();
        originals = new ArrayList<>(values);
    }

    boolean isChanged() {
        return !changed.isEmpty();
    }

    /** Replaces a pending generated key by its value. */
    void resolve(Object holder, Object value) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == holder) {
                values.set(i, value);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new ArrayList<>(values);
            r.changed = (TreeSet<Integer>) changed.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(tableName);
        for (int i = 0; i < columns.size(); i++) {
            sb.append(' ').append(columns.get(i)).append("=\"").append(values.get(i)).append('"');
        }
        return sb.append("/>").toString();
    }
}
