package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The column set-up of the UI tables (table setters): the columns each table offers
 * (O365TableSetterColumns, per table of O365TableSetterDetails) and each user's choice of
 * visible columns, order and sort (O365UserTableSetterColumns).
 */
public class TableSetterHandler {

	private static final String DETAILS = "O365TableSetterDetails";
	private static final String COLUMNS = "O365TableSetterColumns";
	private static final String USER_COLUMNS = "O365UserTableSetterColumns";

	/** The id of the table setter of that name, or null. */
	public static Long getTableIDFromName(String name) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "TABLE_NAME"), name, QueryConstants.EQUAL));
		// When names repeat, the first row's id is returned.
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(DETAILS).get("TABLE_ID");
	}

	/** The export settings (formats, file name) of the table setter, as stored in its EXPORT_DETAILS. */
	public static JSONObject getExportDetails(String name) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "TABLE_NAME"), name, QueryConstants.EQUAL));
		Object details = dataObject.isEmpty() ? null : dataObject.getFirstRow(DETAILS).get("EXPORT_DETAILS");
		// EXPORT_DETAILS is held as JSON text. An unknown table or an empty column gives an empty
		// object.
		return details == null ? new JSONObject() : new JSONObject(details.toString());
	}

	public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean onlyVisible) throws Exception {
		return getUserColumnDetailsForTableId(tableId, userId, onlyVisible, false, null, null);
	}

	public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean onlyVisible, boolean includeHidden) throws Exception {
		return getUserColumnDetailsForTableId(tableId, userId, onlyVisible, includeHidden, null, null);
	}

	public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean onlyVisible, boolean includeHidden, ADSResourceBundle rb) throws Exception {
		return getUserColumnDetailsForTableId(tableId, userId, onlyVisible, includeHidden, null, rb);
	}

	public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean onlyVisible, boolean includeHidden, Criteria criteria) throws Exception {
		return getUserColumnDetailsForTableId(tableId, userId, onlyVisible, includeHidden, criteria, null);
	}

	/**
	 * The columns of the table setter as the user arranged them (else as the table defines them),
	 * ordered by COLUMN_INDEX; onlyVisible leaves out the columns not shown, includeHidden keeps
	 * the internal (IS_HIDDEN) ones. criteria narrows the columns; rb gives CLIENT_VALUE its text.
	 * The data type code is given as COLUMN_TYPE and as COLUMN_DATA_TYPE (the audit listing's name).
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableId, Long userId, boolean onlyVisible, boolean includeHidden, Criteria criteria, ADSResourceBundle rb) throws Exception {
		Criteria c = new Criteria(Column.getColumn(COLUMNS, "TABLE_ID"), tableId, QueryConstants.EQUAL);
		// The extra criteria is ANDed with the table id, so it can only narrow the columns.
		DataObject columns = CommonUtil.getPersistenceLite().get(COLUMNS, criteria != null ? c.and(criteria) : c);
		Criteria u = new Criteria(Column.getColumn(USER_COLUMNS, "TABLE_ID"), tableId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(USER_COLUMNS, "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject userColumns = CommonUtil.getPersistenceLite().get(USER_COLUMNS, u);
		JSONArray result = new JSONArray();
		for (Iterator<Row> rows = columns.getRows(COLUMNS); rows.hasNext();) {
			Row row = rows.next();
			JSONObject column = new JSONObject();
			column.put("COLUMN_ID", row.get("COLUMN_ID"));
			column.put("TABLE_NAME", row.get("TABLE_NAME"));
			column.put("COLUMN_NAME", row.get("COLUMN_NAME"));
			column.put("SERVER_VALUE", row.get("COLUMN_NAME"));
			String display = (String) row.get("DISPLAY_NAME");
			column.put("DISPLAY_NAME", display);
			// DISPLAY_NAME is the resource key. Without a bundle CLIENT_VALUE is the key itself.
			column.put("CLIENT_VALUE", rb != null && display != null ? rb.getString(display) : display);
			column.put("COLUMN_TYPE", row.get("COLUMN_TYPE"));
			column.put("COLUMN_DATA_TYPE", row.get("COLUMN_TYPE"));
			column.put("COLUMN_INDEX", row.get("COLUMN_INDEX"));
			// Boolean.TRUE.equals reads a null flag as false.
			column.put("IS_VISIBLE", Boolean.TRUE.equals(row.get("IS_VISIBLE")));
			column.put("IS_HIDDEN", Boolean.TRUE.equals(row.get("IS_HIDDEN")));
			column.put("IS_MANDATORY", Boolean.TRUE.equals(row.get("IS_MANDATORY")));
			// The user's row is picked from the rows read once above, not queried per column.
			Row own = userColumns.getRow(USER_COLUMNS, new Criteria(Column.getColumn(USER_COLUMNS, "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL));
			if (own != null) {
				column.put("COLUMN_INDEX", own.get("COLUMN_INDEX"));
				// A mandatory column stays visible whatever the user saved.
				column.put("IS_VISIBLE", Boolean.TRUE.equals(own.get("IS_VISIBLE")) || column.getBoolean("IS_MANDATORY"));
				// Sort keys appear only when the user chose a sort. SORT_TYPE carries the same
				// ascending flag.
				if (own.get("SORT_ASC") != null) {
					column.put("SORT_ASC", own.get("SORT_ASC"));
					column.put("SORT_TYPE", own.get("SORT_ASC"));
				}
			}
			// The filters run after the user's overrides, so onlyVisible follows the user's
			// choice, not the table default.
			if ((!onlyVisible || column.getBoolean("IS_VISIBLE")) && (includeHidden || !column.getBoolean("IS_HIDDEN"))) {
				result.put(column);
			}
		}
		// No reindexing here, so the stored indexes are kept and only the order is fixed.
		modifyColumnProperties(result, false);
		return result;
	}

	/** Orders the columns by COLUMN_INDEX, in place; with reindex the indexes become 0, 1, 2 ... in that order. */
	public static void modifyColumnProperties(JSONArray columns, boolean reindex) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < columns.length(); i++) {
			list.add(columns.getJSONObject(i));
		}
		// A column without COLUMN_INDEX sorts last. List.sort is stable, so equal indexes keep
		// their read order. E.g. indexes 3, none, 1 give 1, 3, none; with reindex they become 0,
		// 1, 2.
		list.sort((a, b) -> Long.compare(a.optLong("COLUMN_INDEX", Long.MAX_VALUE), b.optLong("COLUMN_INDEX", Long.MAX_VALUE)));
		for (int i = 0; i < list.size(); i++) {
			if (reindex) {
				list.get(i).put("COLUMN_INDEX", i);
			}
			// The array keeps its length, so put(i) only overwrites; no entries are added or left
			// behind.
			columns.put(i, list.get(i));
		}
	}

	/** Stores the user's arrangement of the table's columns (COLUMN_ID, COLUMN_INDEX, IS_VISIBLE, SORT_ASC), replacing the earlier one. */
	public static void saveColumnConfigurationForUser(Long userId, Long tableId, JSONArray columns) throws Exception {
		Criteria u = new Criteria(Column.getColumn(USER_COLUMNS, "TABLE_ID"), tableId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(USER_COLUMNS, "USER_ID"), userId, QueryConstants.EQUAL));
		// The earlier arrangement is deleted first. If the add below fails, the user has no rows
		// and getUserColumnDetailsForTableId shows the table's own set-up.
		CommonUtil.getPersistenceLite().delete(u);
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			Row row = new Row(USER_COLUMNS);
			row.set("USER_ID", userId);
			row.set("TABLE_ID", tableId);
			// COLUMN_ID is required; getLong throws when it is missing.
			row.set("COLUMN_ID", column.getLong("COLUMN_ID"));
			// A column without an index takes its position in the array.
			row.set("COLUMN_INDEX", column.optLong("COLUMN_INDEX", i));
			row.set("IS_VISIBLE", column.optBoolean("IS_VISIBLE", true));
			// A null SORT_ASC means the column is not sorted. The read side then leaves out
			// SORT_ASC and SORT_TYPE.
			row.set("SORT_ASC", column.has("SORT_ASC") ? column.getBoolean("SORT_ASC") : null);
			dataObject.addRow(row);
		}
		CommonUtil.getPersistenceLite().add(dataObject);
	}
}
