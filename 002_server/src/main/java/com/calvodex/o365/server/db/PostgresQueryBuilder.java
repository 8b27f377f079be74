package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

/**
 * The PostgreSQL counterpart of {@link MsSQLQueryBuilder}. Data files are in the CSV form of
 * PostgreSQL's COPY (comma separated, quoted values, \N for null); they are copied between file
 * and table over the JDBC connection, as a client-side COPY does, so any server in PostgreSQL
 * mode can load them.
 */
public class PostgresQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder {

	protected static final String FIELD_LIMITER = ",";
	protected static final String LINE_TERMINATOR = "\n";
	protected static final String NULL_TOKEN = "\\N";
	private static final int BATCH_SIZE = 1000;
	private static Logger logger = Logger.getLogger("O365Logger");

	public PostgresQueryBuilder() {
		reservedKeyWords = new HashSet<>(Arrays.asList("USER", "ORDER", "GROUP", "TABLE", "LIMIT", "OFFSET", "END", "DESC", "ASC", "PRIMARY", "DEFAULT", "WHEN"));
	}

	private CSVFormat getFormat(String fieldTerminator, String lineTerminator) {
		return CSVFormat.DEFAULT.builder().setDelimiter(fieldTerminator == null ? FIELD_LIMITER : fieldTerminator)
				.setRecordSeparator(lineTerminator == null ? LINE_TERMINATOR : lineTerminator)
				.setNullString(NULL_TOKEN).setQuoteMode(QuoteMode.ALL_NON_NULL).build();
	}

	@Override
	public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), Charset.forName(getFileEncoding())));
				CSVPrinter printer = new CSVPrinter(writer, getFormat(fieldTerminator, lineTerminator))) {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(selectQuery);
			int count = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] values = new Object[count];
				for (int i = 0; i < count; i++) {
					values[i] = rs.getObject(i + 1);
				}
				printer.printRecord(toFileValues(values));
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		} finally {
			DBUtil.safeClose(rs, stmt, conn);
		}
	}

	@Override
	public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
		String select = "SELECT " + (columns == null || columns.isEmpty() ? "*" : toCommaSeparatedColums(columns, true, null, true)) + " FROM " + tableName;
		return copySelectToFile(select, filePath, fieldTerminator, lineTerminator, encloseString);
	}

	/**
	 * Loads the file into the table; columns names the file's fields in order, excludeColumns the
	 * table columns the file does not carry. With isNeedPreProcess the first record is a header.
	 */
	@Override
	public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString, List<String> excludeColumns, boolean isNeedPreProcess) {
		List<String> fileColumns = new ArrayList<>(columns);
		if (excludeColumns != null) {
			fileColumns.removeAll(excludeColumns);
		}
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(tableName).append(" (").append(toCommaSeparatedColums(fileColumns, true, null, true)).append(") VALUES (");
		for (int i = 0; i < fileColumns.size(); i++) {
			insert.append(i == 0 ? "?" : ",?");
		}
		insert.append(')');
		Connection conn = null;
		PreparedStatement ps = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), Charset.forName(getFileEncoding())))) {
			conn = RelationalAPI.getInstance().getConnection();
			ps = conn.prepareStatement(insert.toString());
			ParameterMetaData meta = ps.getParameterMetaData();
			int pending = 0;
			boolean header = isNeedPreProcess;
			for (CSVRecord record : getFormat(fieldTerminator, lineTerminator).parse(reader)) {
				if (header) {
					header = false;
					continue;
				}
				for (int i = 0; i < fileColumns.size(); i++) {
					String value = i < record.size() ? record.get(i) : null;
					ps.setObject(i + 1, toColumnValue(value, meta.getParameterType(i + 1)));
				}
				ps.addBatch();
				if (++pending == BATCH_SIZE) {
					ps.executeBatch();
					pending = 0;
				}
			}
			if (pending > 0) {
				ps.executeBatch();
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtil.safeClose(null, ps, conn);
		}
	}

	/** The file text of a value as the column's type needs it, since the driver gets no implicit cast. */
	private Object toColumnValue(String value, int sqlType) {
		if (value == null) {
			return null;
		}
		switch (sqlType) {
		case Types.BIGINT:
			return Long.valueOf(value);
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return Integer.valueOf(value);
		case Types.BOOLEAN:
		case Types.BIT:
			return "1".equals(value) || Boolean.parseBoolean(value);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new BigDecimal(value);
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return Double.valueOf(value);
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Timestamp.valueOf(LocalDateTime.parse(value, getDBDateFormat()));
		default:
			return value;
		}
	}

	@Override
	public boolean backupTable() {
		return false;
	}

	private boolean execute(String sql) {
		try {
			RelationalAPI.getInstance().execute(sql);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean renameForeignkey(String tableName, String oldName, String newName) {
		return execute("ALTER TABLE " + tableName + " RENAME CONSTRAINT " + oldName + " TO " + newName);
	}

	@Override
	public boolean renameUniqueKey(String tableName, String oldName, String newName) {
		return execute("ALTER TABLE " + tableName + " RENAME CONSTRAINT " + oldName + " TO " + newName);
	}

	@Override
	public boolean renameIndexKey(String tableName, String oldName, String newName) {
		return execute("ALTER INDEX " + oldName + " RENAME TO " + newName);
	}

	@Override
	public String getSelectSQL(String table, List<String> columns, String whereClause) {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(columns == null || columns.isEmpty() ? "*" : toCommaSeparatedColums(columns, true, null, true));
		sql.append(" FROM ").append(table);
		if (whereClause != null && !whereClause.isEmpty()) {
			sql.append(" WHERE ").append(whereClause);
		}
		return sql.toString();
	}

	@Override
	public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
		if (unionAll) {
			return firstQuery + " UNION ALL " + secondQuery;
		}
		return firstQuery + " UNION  " + secondQuery;
	}

	@Override
	public String setUnionRange(String query, int startPage, int numOfRows) {
		return query + getLimitClause(startPage, numOfRows);
	}

	private String getLimitClause(int startIndex, int numberOfRows) {
		StringBuilder limit = new StringBuilder();
		if (numberOfRows > 0) {
			limit.append(" LIMIT ").append(numberOfRows);
		}
		if (startIndex > 1) {
			limit.append(" OFFSET ").append(startIndex - 1);
		}
		return limit.toString();
	}

	private StringBuilder getColumnClause(DBQuery dbQuery) {
		StringBuilder columnClause = new StringBuilder();
		for (int i = 0; i < dbQuery.columns.size(); i++) {
			Column column = dbQuery.columns.get(i);
			int function = column.getFunction();
			if (function > 0) {
				column = column.getColumn();
				// aggregate function codes of the column, as MsSQLQueryBuilder reads them
				String[] functions = {"", "DISTINCT", "COUNT", "MIN", "MAX", "SUM", "AVG"};
				columnClause.append(functions[function]).append("(\"").append(column.getColumnName()).append("\") as \"").append(column.getColumnAlias()).append("\"");
			} else {
				columnClause.append('"').append(column.getColumnAlias()).append('"');
			}
			if (i + 1 != dbQuery.columns.size()) {
				columnClause.append(",");
			}
		}
		return columnClause;
	}

	private String getOrderByClause(List<SortColumn> sortColumns) {
		StringBuilder orderBy = new StringBuilder();
		for (int i = 0; sortColumns != null && i < sortColumns.size(); i++) {
			SortColumn sortColumn = sortColumns.get(i);
			orderBy.append(i == 0 ? " ORDER BY " : ",");
			orderBy.append('"').append(sortColumn.getColumnAlias()).append('"').append(sortColumn.isAscending() ? " ASC" : " DESC");
		}
		return orderBy.toString();
	}

	@Override
	public String getSelectQuery(DBQuery dbQuery) {
		List<SortColumn> sortColumns = dbQuery.getSortColumns();
		if ((sortColumns == null || sortColumns.isEmpty()) && !dbQuery.getColumns().isEmpty()) {
			sortColumns = new ArrayList<>();
			sortColumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
		}
		StringBuilder query = new StringBuilder(getSelectQueryWithoutRange(dbQuery));
		query.append(getOrderByClause(sortColumns));
		if (dbQuery.getRange() != null) {
			query.append(getLimitClause(dbQuery.getRange().getStartIndex(), dbQuery.getRange().getNumberOfObjects()));
		}
		return query.toString();
	}

	@Override
	public String getSelectQueryWithoutRange(DBQuery dbQuery) {
		if (!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
			return dbQuery.getQuery();
		}
		StringBuilder columnClause = dbQuery.columns.isEmpty() ? new StringBuilder("*") : getColumnClause(dbQuery);
		StringBuilder query = new StringBuilder("SELECT * FROM (SELECT ");
		query.append(columnClause);
		if (dbQuery.isGroupBy) {
			query.append(",COUNT(*) as \"COUNT_COLUMN\"");
		}
		query.append(" FROM (").append(dbQuery.query).append(") ").append(dbQuery.baseTable);
		if (dbQuery.isGroupBy) {
			query.append(" GROUP BY ");
			for (int i = 0; i < dbQuery.groupByColumns.size(); i++) {
				query.append(i == 0 ? "" : ",").append('"').append(dbQuery.groupByColumns.get(i).getColumnAlias()).append('"');
			}
		}
		query.append(") B");
		return query.toString();
	}

	@Override
	public String insertIntoTable(String destTable, List<String> destColumns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK) {
		StringBuilder query = new StringBuilder("INSERT INTO ").append(destTable);
		if (destColumns != null && !destColumns.isEmpty()) {
			query.append(" (").append(toCommaSeparatedColums(destColumns, true, destPK, true)).append(")");
		}
		query.append(" SELECT ");
		if (sourceColumns != null && !sourceColumns.isEmpty()) {
			query.append("DISTINCT ON (").append(sourcePK).append(") ").append(toCommaSeparatedColums(sourceColumns, true, sourcePK, true));
		} else {
			query.append("*");
		}
		query.append(" FROM ").append(sourceTable).append(" WHERE NOT EXISTS (SELECT ").append(destPK).append(" FROM ").append(destTable)
				.append(" WHERE ").append(sourceTable).append('.').append(sourcePK).append('=').append(destTable).append('.').append(destPK).append(")");
		return query.toString();
	}

	@Override
	public String insertIntoTableGroupBy(String destTable, List<String> columns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK) {
		StringBuilder query = new StringBuilder("INSERT INTO ").append(destTable);
		if (columns != null && !columns.isEmpty()) {
			query.append(" (").append(toCommaSeparatedColums(columns, false, sourcePK, true)).append(") ");
		}
		query.append(" SELECT ");
		if (sourceColumns != null && !sourceColumns.isEmpty()) {
			query.append(toCommaSeparatedColumnsGroupBy(sourceColumns, false, sourcePK, true));
		} else {
			query.append("*");
		}
		query.append(" FROM ").append(sourceTable).append(" AS s WHERE NOT EXISTS (SELECT 1 FROM ").append(destTable).append(" AS d WHERE d.")
				.append(destPK).append(" = s.").append(sourcePK).append(") GROUP BY ").append(sourcePK);
		return query.toString();
	}

	@Override
	public String updateToTableFromTable(String destTable, List<DBTable.DBTableColumn> columns, String sourceTable, String pk) {
		List<String> mandateColumns = new ArrayList<>();
		StringBuilder query = new StringBuilder("UPDATE ").append(destTable).append(" SET ");
		for (int i = 0; i < columns.size(); i++) {
			DBTable.DBTableColumn col = columns.get(i);
			String name = escapeColumnNames(col.name);
			if (DBTable.DBTableColumnProp.IS_MANDATE_FOR_UPDATE.isTrue(col.property)) {
				mandateColumns.add(name);
			}
			query.append('"').append(name).append("\"=");
			if (DBTable.DBTableColumnProp.IS_SKIP_OVERWRITE_ON_NULL.isTrue(col.property)) {
				query.append("COALESCE(").append(sourceTable).append(".\"").append(name).append("\",").append(destTable).append(".\"").append(name).append("\")");
			} else {
				query.append(sourceTable).append(".\"").append(name).append('"');
			}
			if (i + 1 < columns.size()) {
				query.append(',');
			}
		}
		query.append(" FROM ").append(sourceTable).append(" WHERE ").append(destTable).append('.').append(pk).append('=').append(sourceTable).append('.').append(pk);
		if (!mandateColumns.isEmpty()) {
			query.append(" AND (");
			for (int i = 0; i < mandateColumns.size(); i++) {
				query.append(i == 0 ? "" : " OR ").append(sourceTable).append(".\"").append(mandateColumns.get(i)).append("\" IS NOT NULL");
			}
			query.append(')');
		}
		return query.toString();
	}

	@Override
	public String getLineTerminator() {
		return LINE_TERMINATOR;
	}

	@Override
	public String getFieldTerminator() {
		return FIELD_LIMITER;
	}

	@Override
	public String getNullToken() {
		return NULL_TOKEN;
	}

	@Override
	public String getFileEncoding() {
		return "UTF-8";
	}

	/** One record of a data file (without the line terminator). */
	@Override
	public String valuesToString(Object[] values) {
		try {
			StringBuilder sb = new StringBuilder();
			CSVFormat format = getFormat(FIELD_LIMITER, "");
			format.printRecord(sb, toFileValues(values));
			return sb.toString();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object[] toFileValues(Object[] values) {
		Object[] fileValues = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			if (value == DBTable.EMPTY || value == null) {
				fileValues[i] = null;
			} else if (value instanceof Date) {
				fileValues[i] = getFormattedTime(((Date) value).getTime());
			} else if (value instanceof String) {
				fileValues[i] = ((String) value).replace("\u0000", "");
			} else {
				fileValues[i] = value;
			}
		}
		return fileValues;
	}

	@Override
	public DateTimeFormatter getDBDateFormat() {
		if (dbDateFormat == null) {
			dbDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		}
		return dbDateFormat;
	}
}
