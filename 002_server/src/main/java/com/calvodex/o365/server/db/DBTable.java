package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One registered instance of a result table: its columns as the live catalog holds them, the
 * attribute and data type each column is filled from, the rows waiting to be written and the
 * updater that writes them.
 */
public class DBTable {

	private static Logger logger = Logger.getLogger("O365Logger");

	/** Marks a value the data did not carry, so an update keeps the stored one. */
	public static final Object EMPTY = new Object();

	private String tableName;
	private String instanceId;
	private String pkColumn;
	private String tableIndexName;
	private final List<String> columns = new ArrayList<>();
	private final List<DBTableColumn> dbTableColumns = new ArrayList<>();
	private final Hashtable<String, DBTableColumn> dbTableColumnsMap = new Hashtable<>();
	private final Hashtable<String, Integer> schema = new Hashtable<>();
	private final Hashtable<String, String> attributeMap = new Hashtable<>();
	private final Hashtable<String, ColumnDataType> columnTypeMap = new Hashtable<>();
	private final Hashtable<String, Integer> columnSizes = new Hashtable<>();
	private final Hashtable<String, Object> properties = new Hashtable<>();
	/**
	 * Keyed by pk. A second row with the same key replaces the first.
	 */
	private final Hashtable<Object, DBTableRow> rows = new Hashtable<>();
	private List<DBTableColumn> updatingColumns = new ArrayList<>();
	public DBTableUpdater dbTableUpdater;

	/**
	 * Reads the columns of the table from the database catalog. When columnNames is given (a table
	 * that lives in Elasticsearch only) those names are the columns instead.
	 */
	public DBTable(String tableName, String instanceId, List<String> columnNames) {
		this.tableName = tableName;
		this.instanceId = instanceId;
		this.tableIndexName = tableName;
		// Index-only tables get no sizes and no primary key from the catalog.
		if (columnNames != null) {
			for (String column : columnNames) {
				addColumn(column, -1);
			}
			return;
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			// LOWER on both sides makes the look-up ignore case. Ordinal order makes each column's
			// index match its slot in a row's values.
			ps = conn.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE LOWER(TABLE_NAME) = LOWER(?) ORDER BY ORDINAL_POSITION");
			ps.setString(1, tableName);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The catalog's spelling is kept and used for getPrimaryKeys below.
				this.tableName = rs.getString(1);
				long size = rs.getLong(3);
				// -1 for columns without a character length, or with one beyond int. Those values
				// are never trimmed.
				addColumn(rs.getString(2), rs.wasNull() || size > Integer.MAX_VALUE ? -1 : (int) size);
			}
			rs.close();
			rs = conn.getMetaData().getPrimaryKeys(null, null, this.tableName);
			// Only the first key column is kept. A composite key is reduced to one column.
			if (rs.next()) {
				pkColumn = rs.getString("COLUMN_NAME");
			}
		} catch (Exception e) {
			// Failures are logged, not thrown. The table keeps whatever columns were read before
			// the error.
			logger.log(Level.INFO, "Unable to read the columns of " + tableName, e);
		} finally {
			DBUtil.safeClose(rs, ps, conn);
		}
	}

	private void addColumn(String name, int size) {
		// The index is the column's position in columns, and it addresses the column's value in
		// every DBTableRow.
		DBTableColumn column = new DBTableColumn(name, columns.size());
		columns.add(name);
		dbTableColumns.add(column);
		dbTableColumnsMap.put(name, column);
		schema.put(name, column.index);
		if (size > 0) {
			columnSizes.put(name, size);
		}
	}

	/** Adds (or, with add false, drops) a column that only the index side knows, e.g. BH_DAY_OF_WEEK. */
	public void updateSchema(String column, boolean add) {
		if (add && !schema.containsKey(column)) {
			addColumn(column, -1);
		} else if (!add && schema.containsKey(column)) {
			// index is an int, so List.remove removes by position. Later columns shift down by one
			// to keep schema equal to the positions. For example, dropping index 2 of 5 moves 3
			// and 4 to 2 and 3.
			int index = schema.remove(column);
			columns.remove(index);
			updatingColumns.remove(dbTableColumnsMap.get(column));
			dbTableColumns.remove(dbTableColumnsMap.remove(column));
			for (DBTableColumn col : dbTableColumns) {
				if (col.index > index) {
					schema.put(col.name, --col.index);
				}
			}
		}
	}

	/** Cuts a string value to the column's size in the catalog. */
	public Object trimValue(String column, Object value, ColumnDataType columnDataType) {
		Integer size = columnSizes.get(column);
		// Only String values of columns with a known size are cut. With size 10, a 12-character
		// value keeps its first 10.
		if (value instanceof String && size != null && ((String) value).length() > size) {
			logger.log(Level.FINE, "Value of {0}.{1} trimmed to {2} characters", new Object[]{tableName, column, size});
			return ((String) value).substring(0, size);
		}
		return value;
	}

	/** The rows of this table instance that fall under its account/report, from the Long properties naming its columns. */
	public Criteria getDefaultCriteria() {
		Criteria criteria = null;
		// Other properties are ignored, as are Long values whose key is not a column. The result
		// is null when none match, so callers must check for null.
		for (String key : properties.keySet()) {
			Object value = properties.get(key);
			if (value instanceof Long && schema.containsKey(key)) {
				Criteria c = new Criteria(Column.getColumn(tableName, key), value, QueryConstants.EQUAL);
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		return criteria;
	}

	/** Hands the row to the updater, or keeps it until {@link DBQueue#updateTable} when there is none. */
	public void addRowDBUpdater(DBTableRow row, Object pk) {
		if (dbTableUpdater != null) {
			dbTableUpdater.addRow(this, row, pk);
		} else {
			addRow(row, pk);
		}
	}

	void addRow(DBTableRow row, Object pk) {
		// The same lock DefaultDBUpdater holds while taking the pending rows.
		synchronized (rows) {
			rows.put(pk, row);
		}
	}

	public void setColumnAttribute(String column, String attribute) {
		// A null attribute is not stored in the map, yet it still clears the column's own
		// attribute.
		if (attribute != null) {
			attributeMap.put(column, attribute);
		}
		DBTableColumn col = dbTableColumnsMap.get(column);
		if (col != null) {
			col.attribute = attribute;
		}
	}

	public void setColumnType(String column, ColumnDataType type) {
		if (type != null) {
			columnTypeMap.put(column, type);
		}
		DBTableColumn col = dbTableColumnsMap.get(column);
		if (col != null) {
			col.columnDataType = type;
		}
	}

	public DBTableColumn getPkDBColumn() {
		// Null when there is no key column, or when the key is not one of the columns.
		return pkColumn == null ? null : dbTableColumnsMap.get(pkColumn);
	}

	public void setProperty(String key, Object value) {
		// Hashtable rejects null values, so null removes the property instead.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public String getTableName() {
		return tableName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	public String getTableIndexName() {
		return tableIndexName;
	}

	public void setTableIndexName(String tableIndexName) {
		this.tableIndexName = tableIndexName;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<DBTableColumn> getDbTableColumns() {
		return dbTableColumns;
	}

	public Hashtable<String, DBTableColumn> getDbTableColumnsMap() {
		return dbTableColumnsMap;
	}

	public Hashtable<String, Integer> getSchema() {
		return schema;
	}

	public Hashtable<String, String> getAttributeMap() {
		return attributeMap;
	}

	public Hashtable<String, ColumnDataType> getColumnTypeMap() {
		return columnTypeMap;
	}

	public Hashtable<Object, DBTableRow> getRows() {
		return rows;
	}

	public List<DBTableColumn> getUpdatingColumns() {
		return updatingColumns;
	}

	public void setUpdatingColumn(List<DBTableColumn> updatingColumns) {
		this.updatingColumns = updatingColumns;
	}

	public DBTableUpdater getDbTableUpdater() {
		return dbTableUpdater;
	}

	public void setDbTableUpdater(DBTableUpdater dbTableUpdater) {
		this.dbTableUpdater = dbTableUpdater;
	}

	/** Bit flags of the COLUMN_PROPERTY of a result column. */
	public enum DBTableColumnProp {
		/**
		 * The values are bits, so one property can carry both. For example, 3 sets both flags.
		 */
		IS_MANDATE_FOR_UPDATE(1), IS_SKIP_OVERWRITE_ON_NULL(2);

		private final int bit;

		DBTableColumnProp(int bit) {
			this.bit = bit;
		}

		public boolean isTrue(int property) {
			return (property & bit) != 0;
		}
	}

	public static class DBTableColumn {
		public int index;
		public String name;
		public int property;
		private String attribute;
		private ColumnDataType columnDataType;
		private boolean useForHashing;

		public DBTableColumn(String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public String getAttribute() {
			return attribute;
		}

		public void setAttribute(String attribute) {
			this.attribute = attribute;
		}

		public ColumnDataType getColumnDataType() {
			return columnDataType;
		}

		public boolean useForHashing() {
			return useForHashing;
		}

		public void setUseForHashing(boolean useForHashing) {
			this.useForHashing = useForHashing;
		}

		public void setProperty(int property) {
			this.property = property;
		}
	}

	public static class DBTableRow {
		private Object pk;
		/**
		 * Indexed by the schema positions of the table's columns.
		 */
		private final Object[] values;
		private final boolean isNew;

		public DBTableRow(Object pk, Object[] values) {
			this(pk, values, false);
		}

		/** isNew: the row is known not to be stored yet, so it is inserted without a look-up. */
		public DBTableRow(Object pk, Object[] values, boolean isNew) {
			this.pk = pk;
			this.values = values;
			this.isNew = isNew;
		}

		/** A row read from a search index, by field name. */
		public DBTableRow(Map<String, Object> data) {
			// The values follow the map's iteration order. The pk stays null.
			this(null, data.values().toArray(), false);
		}

		public void setPk(Object pk) {
			this.pk = pk;
		}

		public Object getPk() {
			return pk;
		}

		public Object[] getValues() {
			return values;
		}

		public boolean isNew() {
			return isNew;
		}
	}
}
