// Stand-in for the maker's DB helper of the common framework: row lookups, inserts and updates through the persistence stand-in.
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBUtil {

    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    public static DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return CommonUtil.getPersistence().get(query);
    }

    /** All rows of the table when columnName is null, else those whose column equals the value. */
    public static DataObject getDataObject(String tableName, String columnName, Object value) throws DataAccessException {
        return getDataObject(tableName, columnName, value, 0);
    }

    /** Rows whose column compares to the value with the given QueryConstants comparator. */
    public static DataObject getDataObject(String tableName, String columnName, Object value, int comparator) throws DataAccessException {
        return getDataObject(tableName, columnName == null ? null : new Criteria(Column.getColumn(tableName, columnName), value, comparator));
    }

    public static Row getRowFromTable(String tableName, Criteria criteria) throws DataAccessException {
        return getDataObject(tableName, criteria).getFirstRow(tableName);
    }

    public static Row getRowFromTable(String tableName, String columnName, Object value) throws DataAccessException {
        return getRowFromTable(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0));
    }

    /** The first matching row; null when none matches or the read fails (the failure is logged). */
    public static Row getFirstRow(String tableName, Criteria criteria) {
        try {
            return getRowFromTable(tableName, criteria);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to read " + tableName, e);
            return null;
        }
    }

    public static Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return getDataObject(tableName, criteria).getRows(tableName);
    }

    /** The column of the first matching row, or null when no row matches. */
    public static Object getColumnValue(String tableName, String columnName, Criteria criteria) {
        Row row = getFirstRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** Inserts one row built from the JSON keys (column names); returns it with generated keys. */
    public static Row addRow(String tableName, JSONObject values) throws DataAccessException {
        Row row = new Row(tableName);
        for (String key : values.keySet()) {
            row.set(key, values.isNull(key) ? null : values.get(key));
        }
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        return row;
    }

    /** Sets the JSON keys on every matching row; false when no row matched. */
    public static boolean updateRow(String tableName, Criteria criteria, JSONObject values) throws DataAccessException {
        DataObject dataObject = getDataObject(tableName, criteria);
        if (dataObject.isEmpty()) {
            return false;
        }
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Row row = rows.next();
            for (String key : values.keySet()) {
                row.set(key, values.isNull(key) ? null : values.get(key));
            }
            dataObject.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
        return true;
    }

    /** Sets one column on every matching row; false when no row matched. */
    public static boolean updateColumn(String tableName, Criteria criteria, String columnName, Object value) throws DataAccessException {
        return updateRow(tableName, criteria, new JSONObject().put(columnName, value == null ? JSONObject.NULL : value));
    }

    /** Deletes the matching rows; false when none matched. */
    public static boolean deleteRow(String tableName, Criteria criteria) throws DataAccessException {
        if (getDataObject(tableName, criteria).isEmpty()) {
            return false;
        }
        CommonUtil.getPersistence().delete(criteria);
        return true;
    }

    public static SelectQuery getJoinQuery(String baseTable, String joinTable, String baseColumn, String joinColumn, int joinType, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
        query.addJoin(new Join(baseTable, joinTable, new String[] {baseColumn}, new String[] {joinColumn}, joinType));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /** Rows the query returns for its first table, ignoring any range. */
    public static int getUnmodifiedQueryCount(SelectQuery query) {
        try {
            String tableName = query.getTableList().get(0).getTableName();
            return Math.max(0, CommonUtil.getPersistence().get(query).size(tableName));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to count rows", e);
        }
    }

    /** A 1-based range for the page: page 3 of 25 starts at row 51. */
    public static Range constructRange(int pageNumber, int pageSize) {
        return new Range((Math.max(pageNumber, 1) - 1) * pageSize + 1, pageSize);
    }

    public static void safeClose(Object statement, DataSet dataSet, Object resultSet, Object other, Connection connection) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception e) {
            // closing quietly
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // closing quietly
        }
    }
}
