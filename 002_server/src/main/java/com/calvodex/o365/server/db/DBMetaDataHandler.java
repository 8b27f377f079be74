package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The meta tables of the audit tables: tables that hold a base table's events of one time range
 * (custom generation profiles collect into them). They are registered in O365MetaTables
 * (BASE_TABLE_NAME, META_TABLE_NAME, START_TIME, END_TIME, as millis) and kept here by base table.
 */
public class DBMetaDataHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String TABLE = "O365MetaTables";
	private static final DBMetaDataHandler INSTANCE = new DBMetaDataHandler();

	/** Meta tables by base table name, ordered by start time; null when they could not be read. */
	public static HashMap<String, ArrayList<MetaTable>> metaTables = load();

	public static DBMetaDataHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs once at class initialisation. On failure, null is kept and the load is retried on the
	 * next lookup.
	 */
	private static HashMap<String, ArrayList<MetaTable>> load() {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(TABLE, (Criteria) null);
			// Rows are sorted by start time before grouping, so each list is in start order, which
			// getFirstMetaTableWithinRange relies on to return the earliest match.
			dataObject.sortRows(TABLE, new SortColumn[]{new SortColumn(Column.getColumn(TABLE, "START_TIME"), true)});
			HashMap<String, ArrayList<MetaTable>> tables = new HashMap<>();
			Iterator<Row> rows = dataObject.getRows(TABLE);
			while (rows.hasNext()) {
				Row row = rows.next();
				// Going through Number reads START_TIME and END_TIME whether they are stored as
				// Integer or Long.
				MetaTable metaTable = new MetaTable((String) row.get("META_TABLE_NAME"), ((Number) row.get("START_TIME")).longValue(), ((Number) row.get("END_TIME")).longValue());
				tables.computeIfAbsent((String) row.get("BASE_TABLE_NAME"), k -> new ArrayList<>()).add(metaTable);
			}
			return tables;
		} catch (Exception e) {
			logger.log(Level.INFO, "Meta tables not loaded", e);
			return null;
		}
	}

	private ArrayList<MetaTable> getMetaTables(String baseTable) {
		if (metaTables == null) {
			metaTables = load();
		}
		if (metaTables != null) {
			// Base table names match in any case, by scanning every key.
			for (String key : metaTables.keySet()) {
				if (key.equalsIgnoreCase(baseTable)) {
					// The cached list itself is returned, so changing it changes later lookups.
					return metaTables.get(key);
				}
			}
		}
		// When there are no meta tables, or none could be loaded, the result is an empty list,
		// never null.
		return new ArrayList<>();
	}

	/** The earliest meta table of the base table whose range holds the time, or null. */
	public MetaTable getFirstMetaTableWithinRange(String baseTable, long time) {
		for (MetaTable metaTable : getMetaTables(baseTable)) {
			// Both ends of the range are inclusive.
			if (metaTable.startTime <= time && time <= metaTable.endTime) {
				return metaTable;
			}
		}
		return null;
	}

	/** The meta tables of the base table whose range meets [startTime, endTime] (null: unbounded). */
	public ArrayList<String> getMetaTableNames(String baseTable, Long startTime, Long endTime) {
		ArrayList<String> names = new ArrayList<>();
		for (MetaTable metaTable : getMetaTables(baseTable)) {
			// Overlap test with inclusive ends: a table over [100, 200] is returned for [200, 300]
			// but not for [201, 300].
			if ((startTime == null || metaTable.endTime >= startTime) && (endTime == null || metaTable.startTime <= endTime)) {
				names.add(metaTable.tableName);
			}
		}
		return names;
	}

	public static class MetaTable {
		public final String tableName;
		public final long startTime;
		public final long endTime;

		MetaTable(String tableName, long startTime, long endTime) {
			this.tableName = tableName;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
}
