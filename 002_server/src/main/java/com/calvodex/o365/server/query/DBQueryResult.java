/*
 * Runs a ReportQuery through RelationalAPI on a connection that this object owns and reads the
 * rows by column name. executeQuery opens the connection and data set, next steps through them,
 * and the typed getters convert the current row's values. Reaching the end, a failed step or
 * closeConnection releases both. deleteData and updateData instead go through the persistence
 * layer with the query's criteria, log any failure and do not throw.
 */
package com.calvodex.o365.server.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database result of a {@link ReportQuery}: the rows of its select, read by column alias.
 */
public class DBQueryResult implements QueryResult {

	private static Logger logger = Logger.getLogger("O365Logger");

	private Connection connection;
	private DataSet dataSet;

	@Override
	public QueryResult executeQuery(ReportQuery query) {
		try {
			// Any earlier result is closed first, so one instance holds at most one open
			// connection.
			closeConnection();
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query.toSelectQuery(true), connection);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			closeConnection();
			// On failure the connection is released before the unchecked exception reaches the
			// caller.
			throw new IllegalStateException("Report query failed", e);
		}
		return this;
	}

	@Override
	public DBTable.DBTableRow executeAndFetchRow(ReportQuery query) {
		executeQuery(query);
		try {
			// Only the first row is read; the finally block closes the connection whether or not a
			// row exists.
			return next() ? new DBTable.DBTableRow(getAsMap()) : null;
		} finally {
			closeConnection();
		}
	}

	@Override
	public DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery query) {
		return executeAndFetchRow(query);
	}

	/** Deletes the rows of the query's criteria from its base table (or the tables named). */
	@Override
	public void deleteData(ReportQuery query, String... tables) {
		try {
			// With no table names given, only the query's base table is deleted from, using the
			// same criteria for each table.
			for (String table : tables.length == 0 ? new String[]{query.getBaseTable()} : tables) {
				DeleteQuery delete = new DeleteQueryImpl(table);
				delete.setCriteria(query.getCriteria());
				CommonUtil.getPersistenceLite().delete(delete);
			}
		} catch (Exception e) {
			// A failed delete is only logged; tables already processed stay deleted.
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public boolean next() {
		try {
			if (dataSet != null && dataSet.next()) {
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		// Exhaustion or an error closes the connection. After a false result, getValue has no data
		// set and fails with IllegalArgumentException.
		closeConnection();
		return false;
	}

	@Override
	public Object getValue(String columnName) {
		try {
			return dataSet.getValue(columnName);
		} catch (Exception e) {
			throw new IllegalArgumentException("No column " + columnName, e);
		}
	}

	@Override
	public Boolean getAsBoolean(String columnName) {
		Object value = getValue(columnName);
		// "1" or any case of "true" gives TRUE and every other text gives FALSE, so "0" and "yes"
		// both read as false.
		return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
	}

	@Override
	public String getAsString(String columnName) {
		Object value = getValue(columnName);
		return value == null ? null : value.toString();
	}

	@Override
	public Object getAsDate(String columnName) {
		return getValue(columnName);
	}

	@Override
	public Long getAsLong(String columnName) {
		Object value = getValue(columnName);
		// Numbers are cut to long, so 3.9 becomes 3; text that is not a number throws
		// NumberFormatException.
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	@Override
	public Double getAsDouble(String columnName) {
		Object value = getValue(columnName);
		return value == null ? null : value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
	}

	@Override
	public Long getDoubleAsLong(String columnName) {
		Double value = getAsDouble(columnName);
		// The double is truncated toward zero, so -2.7 becomes -2.
		return value == null ? null : value.longValue();
	}

	/** The number of rows, or of groups for a grouped or distinct query. */
	@Override
	public long getResultSize(ReportQuery query) {
		return DBUtil.getUnmodifiedQueryCount(query.toSelectQuery(false));
	}

	/** Sets the column to the value of the query's select (its first column) on the rows of its criteria; the count updated. */
	@Override
	public Long updateData(ReportQuery query, String column) {
		try {
			UpdateQuery update = new UpdateQueryImpl(query.getBaseTable());
			update.setCriteria(query.getCriteria());
			// With no select columns, the column is set from null.
			update.setUpdateColumn(column, query.getSelectColumns().isEmpty() ? null : query.getSelectColumns().get(0).getSourceColumn());
			return (long) CommonUtil.getPersistenceLite().update(update);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			// A failure is logged and reported as 0 updated rows.
			return 0L;
		}
	}

	@Override
	public Map<String, Object> getAsMap() {
		Map<String, Object> row = new LinkedHashMap<>();
		try {
			// The data set's columns are 1-based. If reading one fails, the map built so far is
			// returned.
			for (int i = 1; i <= dataSet.getColumnCount(); i++) {
				row.put(dataSet.getColumnName(i), dataSet.getValue(i));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return row;
	}

	@Override
	public Map<String, Object> getAggrResultAsMap() {
		return getAsMap();
	}

	@Override
	public void closeConnection() {
		DBUtil.safeClose(connection, dataSet);
		// Clearing the fields makes a later next() return false instead of reading a closed data
		// set.
		connection = null;
		dataSet = null;
	}
}
