/*
 * Takes a table's pending rows and empties its buffer under the lock of its row map. It then loads
 * the stored rows whose keys match the pending rows not marked new, and may first delete rows left
 * by an older key scheme. Matched rows are updated and all others added, in one persistence
 * update. The buffer is cleared before the write, so rows from a failed update are not queued
 * again.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes the buffered rows of a table through persistence: rows whose key is stored are updated
 * (columns holding {@link DBTable#EMPTY} keep their value), the others are added.
 */
public class DefaultDBUpdater implements DBTableUpdater {

	@Override
	public void addRow(DBTable table, DBTable.DBTableRow row, Object pk) {
		table.addRow(row, pk);
	}

	@Override
	public void update(DBTable table) throws Exception {
		Hashtable<Object, DBTable.DBTableRow> rowsMap;
		synchronized (table.getRows()) {
			if (table.getRows().isEmpty()) {
				return;
			}
			// The copy and the clear happen under one lock, so collectors can keep adding rows
			// while this batch is written. Rows added after this point wait for the next update.
			rowsMap = new Hashtable<>(table.getRows());
			table.getRows().clear();
		}
		String tableName = table.getTableName();
		String pk = table.getPkColumn();
		Map<String, Integer> schema = table.getSchema();
		List<Object> lookUp = new ArrayList<>();
		for (Map.Entry<Object, DBTable.DBTableRow> entry : rowsMap.entrySet()) {
			if (!entry.getValue().isNew()) {
				lookUp.add(entry.getKey());
			}
		}
		DataObject dataObject;
		// When every pending row is marked new, no look-up is needed and an empty DataObject only
		// collects additions.
		if (lookUp.isEmpty()) {
			dataObject = CommonUtil.getPersistenceLite().constructDataObject();
		} else {
			Criteria criteria = new Criteria(Column.getColumn(tableName, pk), lookUp.toArray(), QueryConstants.IN);
			// The default criteria come from the table's Long properties on schema columns and
			// limit the look-up to this instance's rows. A key stored under another instance is
			// therefore not found here, and its row is added as new.
			if (table.getDefaultCriteria() != null) {
				criteria = criteria.and(table.getDefaultCriteria());
			}
			dataObject = CommonUtil.getPersistenceLite().get(tableName, criteria);
		}
		if (Boolean.TRUE.equals(table.getProperty("HANDLING_REQUIRED"))) {
			removeOldHashRows(table, rowsMap, dataObject);
		}
		Iterator<Row> stored = dataObject.getRows(tableName);
		while (stored.hasNext()) {
			Row row = stored.next();
			// Removing each matched entry leaves only unmatched rows in rowsMap, and the next loop
			// adds those.
			DBTable.DBTableRow dbTableRow = rowsMap.remove(row.get(pk));
			if (dbTableRow != null) {
				setValues(row, schema, dbTableRow.getValues());
				dataObject.updateRow(row);
			}
		}
		for (DBTable.DBTableRow dbTableRow : rowsMap.values()) {
			Row row = new Row(tableName);
			setValues(row, schema, dbTableRow.getValues());
			dataObject.addRow(row);
		}
		CommonUtil.getPersistenceLite().update(dataObject);
	}

	/** Deletes rows stored under an earlier hash scheme of the same data (see ReportHandler.duplicateHandling). */
	private void removeOldHashRows(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap, DataObject dataObject) throws Exception {
		JSONObject handling = ReportHandler.duplicateHandling(rowsMap, table);
		if (handling == null) {
			return;
		}
		Criteria old = (Criteria) handling.get("MATCHING_CRITERIA");
		Criteria notNew = new Criteria(Column.getColumn(table.getTableName(), table.getPkColumn()), rowsMap.keySet().toArray(), QueryConstants.NOT_IN);
		CommonUtil.getPersistenceLite().delete(old.and(notNew));
	}

	private static void setValues(Row row, Map<String, Integer> schema, Object[] values) {
		for (Map.Entry<String, Integer> column : schema.entrySet()) {
			// Values are read by schema index, so each array must follow the table's column order.
			// EMPTY keeps the stored value, while null overwrites it.
			Object value = values[column.getValue()];
			if (value != DBTable.EMPTY) {
				row.set(column.getKey(), value);
			}
		}
	}
}
