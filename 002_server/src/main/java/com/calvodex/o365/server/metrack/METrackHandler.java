package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Keeps the usage statistics the product reports: one row per report (O365METrackReports) and
 * per management task (O365METrackTasks) with its failure count, and the extended details of
 * delegation roles (O365METrackRoles).
 */
public class METrackHandler {

	private static final METrackHandler INSTANCE = new METrackHandler();

	public static METrackHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * The update receives the report's row and returns it changed; a missing row starts with
	 * FAILED_COUNT 0.
	 */
	public void updateReportRow(Long reportId, Function<Row, Row> update) throws Exception {
		updateRow("O365METrackReports", "REPORT_ID", reportId, update);
	}

	public void updateTaskRow(Long taskId, Function<Row, Row> update) throws Exception {
		updateRow("O365METrackTasks", "TASK_ID", taskId, update);
	}

	public void updatedDelegationRoleDetails(String roleName, JSONObject roleDetails) throws Exception {
		updateRow("O365METrackRoles", "ROLE_NAME", roleName, row -> {
			row.set("ROLE_DETAILS", roleDetails.toString());
			return row;
		});
	}

	/** Applies the update to the row of the key, made with zero counts when it is not there yet. */
	private synchronized void updateRow(String table, String keyColumn, Object key, Function<Row, Row> update) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			Row row = new Row(table);
			row.set(keyColumn, key);
			// Reports and tasks start with a failure count of 0. The roles table keeps only the
			// details.
			if (!"ROLE_NAME".equals(keyColumn)) {
				row.set("FAILED_COUNT", 0L);
			}
			// The update gets the new or stored row and must return the row to store.
			dataObject.addRow(update.apply(row));
		} else {
			dataObject.updateRow(update.apply(dataObject.getFirstRow(table)));
		}
		CommonUtil.getPersistenceLite().update(dataObject);
	}
}
