// Stand-in for the maker's persistence framework: the rows of an executed query, read one by one from the JDBC result.
package com.adventnet.ds.query;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class DataSet implements AutoCloseable {
    private final ResultSet rs;
    private boolean wasNull;

    public DataSet(ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public int getColumnCount() throws SQLException {
        return rs.getMetaData().getColumnCount();
    }

    /** The label of a column (its alias, else its name); columns count from 1. */
    public String getColumnName(int index) throws SQLException {
        return rs.getMetaData().getColumnLabel(index);
    }

    public int getColumnType(int index) throws SQLException {
        return rs.getMetaData().getColumnType(index);
    }

    public int findColumn(String name) throws SQLException {
        return rs.findColumn(name);
    }

    /** The index of a column, or -1 when the result has none of that name. */
    public int indexOf(String name) throws SQLException {
        for (int i = 1; i <= getColumnCount(); i++) {
            if (getColumnName(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public Object getValue(int index) throws SQLException {
        Object v = value(rs, index);
        wasNull = v == null;
        return v;
    }

    public Object getValue(String name) throws SQLException {
        return getValue(rs.findColumn(name));
    }

    public boolean wasNull() {
        return wasNull;
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String name) throws SQLException {
        return getAsString(rs.findColumn(name));
    }

    public String getString(String name) throws SQLException {
        return getAsString(name);
    }

    public Long getAsLong(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Number ? (Long) ((Number) v).longValue()
                : v instanceof java.util.Date ? (Long) ((java.util.Date) v).getTime() : Long.valueOf(v.toString().trim());
    }

    public Long getAsLong(String name) throws SQLException {
        return getAsLong(rs.findColumn(name));
    }

    public long getLong(String name) throws SQLException {
        Long v = getAsLong(name);
        return v == null ? 0L : v;
    }

    public int getInt(String name) throws SQLException {
        Long v = getAsLong(name);
        return v == null ? 0 : v.intValue();
    }

    public double getDouble(String name) throws SQLException {
        Object v = getValue(name);
        return v == null ? 0d : v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
    }

    public Boolean getAsBoolean(String name) throws SQLException {
        Object v = getValue(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : v instanceof Number ? (Boolean) (((Number) v).intValue() != 0)
                : Boolean.valueOf(v.toString().trim());
    }

    public java.sql.Date getAsDate(String name) throws SQLException {
        Object v = getValue(name);
        return v == null ? null : v instanceof java.util.Date ? new java.sql.Date(((java.util.Date) v).getTime())
                : v instanceof Number ? new java.sql.Date(((Number) v).longValue()) : java.sql.Date.valueOf(v.toString().trim());
    }

    public Timestamp getAsTimestamp(String name) throws SQLException {
        Object v = getValue(name);
        return v == null ? null : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                : v instanceof Number ? new Timestamp(((Number) v).longValue()) : Timestamp.valueOf(v.toString().trim());
    }

    /** Closes the result and its statement. */
    public void close() throws SQLException {
        Statement st = rs.getStatement();
        rs.close();
        if (st != null) {
            st.close();
        }
    }

    /** A value of a JDBC result as the code expects it: large text as String, large binary as bytes. */
    public static Object value(ResultSet rs, int index) throws SQLException {
        Object v = rs.getObject(index);
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        return v;
    }
}
