package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.BiMap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.scheduler.ScheduleConstants.Module;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ScheduleType;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ShareType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleHandler {
	
	private static Logger logger = Logger.getLogger("O365Logger");
	private static Long scheduleListTableSetterId, scheduleHistoryTableSetterId, scheduleHistoryDetailsTableSetterId,productSchedulersTableSetterId,productSchedulersHistoryTableSetterId,productSchedulersHistoryDetailsTableSetterId;
	
	/**
	 * Builds the listing query for one of six table ids; the id fields must be set before this
	 * runs, or equals() on a null field throws. An unknown id leaves query null and fails when
	 * columns are added.
	 */
	public static SelectQuery getTableQuery(JSONObject details, Long tableSetterId) throws Exception {
		
		Long userId = details.getLong("USER_ID");
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		// Module is optional; history detail queries skip the account filter when it is absent.
		Module module = details.has("MODULE") ? Module.valueOf(details.optString("MODULE", null)) : null;
		JSONObject columnObject = details.getJSONObject("COLUMN_OBJECT");
		Criteria searchCriteria = details.has("SEARCH") ? getSearchCriteria(details.getJSONObject("SEARCH"), columnObject) : null;
		// SORT_COLUMN wins when present; otherwise DEFAULT_SORT_COLUMN must exist, or
		// JSONObject.get throws.
		SortColumn sortColumn = (SortColumn) columnObject.get(columnObject.has("SORT_COLUMN") ? "SORT_COLUMN" : "DEFAULT_SORT_COLUMN");
		
		Criteria userCriteria = null, moduleCriteria = null, tableSpecificCriteria = null;
		SelectQuery query = null;
		
		if (scheduleListTableSetterId.equals(tableSetterId) || productSchedulersTableSetterId.equals(tableSetterId)) {
			query = new SelectQueryImpl(Table.getTable("Schedule"));
			query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
			
			// Latest audit entry per schedule report
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ScheduleAuditStatus"));
			subQuery.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID").maximum());
			ArrayList<Column> groupByColumns = new ArrayList<>();
			groupByColumns.add(Column.getColumn("O365ScheduleAuditStatus", "SCHEDULE_REPORT_ID"));
			subQuery.setGroupByClause(new GroupByClause(groupByColumns));
			DerivedColumn latestAuditIds = new DerivedColumn("LATEST_AUDIT_ID", subQuery);
			
			Criteria joinCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), Column.getColumn("O365ScheduleAuditStatus","SCHEDULE_REPORT_ID"), QueryConstants.EQUAL);
			// The IN against the per-report MAX(AUDIT_ID) subquery keeps at most one audit row per
			// schedule, so the left join adds no duplicate schedule rows; a schedule that never
			// ran still appears with null audit columns.
			joinCriteria = joinCriteria.and(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), latestAuditIds, QueryConstants.IN);
			query.addJoin(new Join("O365ScheduleReports", "O365ScheduleAuditStatus", joinCriteria, Join.LEFT_JOIN));
			
			query.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULER_TYPE"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReports", "CATEGORY"));
			
			if (tableSetterId.equals(scheduleListTableSetterId)) {
				tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), false, QueryConstants.EQUAL);
				tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), getDelegatedAccountIds(module, userId).toArray(), QueryConstants.IN));
				if (details.has("SELECTED_FILTER_BY")) {
					switch (details.optString("SELECTED_FILTER_BY", null)) {
					case "CREATED_BY_ME":
						tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL));
						break;
					case "SHARED_BY_ME":
						tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL));
						tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ShareType.NONE.getValue(), QueryConstants.NOT_EQUAL));
						break;
					case "SHARED_TO_ME":
						tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.NOT_EQUAL));
						break;
					}
				}
				
				// module is required here; a request without MODULE gives a null module and this
				// line throws a NullPointerException.
				moduleCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "MODULE"), module.getValue(), QueryConstants.EQUAL);
				
				query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"));
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "EXPORT_COUNT"));
				
				Column userIdColumn = Column.getColumn("O365ScheduleReports", "USER_ID");
				// USER_ID is added only when the caller's columns omit it, so the column is never
				// selected twice yet is always present for ownership checks.
				if(!((List<Column>) columnObject.get("SELECT_COLUMNS")).contains(userIdColumn)){
					query.addSelectColumn(userIdColumn);
				}
			}else{
				tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), true, QueryConstants.EQUAL);
				tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULER_TYPE"), ScheduleType.DELTA_REPORT_FULL_SYNC.getValue(), QueryConstants.NOT_EQUAL));
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "SUCCESS_COUNT"));
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "FAILURE_COUNT"));
				// START_TIME gets an explicit alias so it stays distinct from other START_TIME
				// columns in the result.
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "START_TIME", "O365ScheduleAuditStatus/START_TIME"));
                // END_TIME is added the same way, only when not already among the caller's select
                // columns.
                Column column = Column.getColumn("O365ScheduleAuditStatus", "END_TIME");
                if (!((List<Column>) columnObject.get("SELECT_COLUMNS")).contains(column)) {
                    query.addSelectColumn(column);
                }
			}
		} else if (scheduleHistoryTableSetterId.equals(tableSetterId) || productSchedulersHistoryTableSetterId.equals(tableSetterId)) {
			query = new SelectQueryImpl(Table.getTable("O365ScheduleAuditStatus"));
			query.addJoin(new Join("O365ScheduleAuditStatus", "O365ScheduleReports", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("O365ScheduleReports", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"));
			
			if (scheduleHistoryTableSetterId.equals(tableSetterId)) {
				tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), null, QueryConstants.NOT_EQUAL);
			}
			if (productSchedulersHistoryTableSetterId.equals(tableSetterId)) {
				// DBUtil.andCriteria is used because tableSpecificCriteria is still null on this
				// path; product scheduler history keeps only reports with no account.
				tableSpecificCriteria = DBUtil.andCriteria(tableSpecificCriteria, new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
			}else{
			    // This branch is reached for the schedule history table, where
			    // tableSpecificCriteria was already set above, so calling and() on it here does
			    // not start from null.
			    tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), getDelegatedAccountIds(module, userId).toArray(), QueryConstants.IN));
			}
			moduleCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "MODULE"), module.getValue(), QueryConstants.EQUAL);
			
			Column column = Column.getColumn("O365ScheduleAuditStatus", "END_TIME");
			if(!((List<Column>) columnObject.get("SELECT_COLUMNS")).contains(column)){
				query.addSelectColumn(column);
			}
		} else if (scheduleHistoryDetailsTableSetterId.equals(tableSetterId) || productSchedulersHistoryDetailsTableSetterId.equals(tableSetterId)) {
			query = new SelectQueryImpl(Table.getTable("O365ScheduleReportAudit"));
			query.addJoin(new Join("O365ScheduleReportAudit", "O365ScheduleAuditStatus", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("O365ScheduleAuditStatus", "O365ScheduleReports", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("O365ScheduleReportAudit", "ID"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReportAudit", "FILE_PATH"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReportAudit", "MESSAGE"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"));
			tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), details.get("AUDIT_ID"), QueryConstants.EQUAL);
			if (scheduleHistoryDetailsTableSetterId.equals(tableSetterId)) {
				tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), null, QueryConstants.NOT_EQUAL));
				if (module != null) {
					tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), getDelegatedAccountIds(module, userId).toArray(), QueryConstants.IN));
				}
			}
		}
		
		// Non-admin users see only their own schedules and those shared with them
		if ((scheduleListTableSetterId.equals(tableSetterId) || scheduleHistoryTableSetterId.equals(tableSetterId) || scheduleHistoryDetailsTableSetterId.equals(tableSetterId)) && authObject.isDefaultAdmin == false) {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ScheduleShare"));
			subQuery.addSelectColumn(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleShare", "SHARE_TO_USER"), userId, QueryConstants.EQUAL));
			DerivedColumn sharedScheduleReportIds = new DerivedColumn("SCHEDULE_IDS_1", subQuery);
			userCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ShareType.ALL.getValue(), QueryConstants.EQUAL));
			// A shared id counts only while VISIBILITY is RESTRICTED, so share rows left behind
			// after visibility changes to NONE no longer grant access.
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), sharedScheduleReportIds, QueryConstants.IN).and(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ShareType.RESTRICTED.getValue(), QueryConstants.EQUAL)));
		}
		
		query.addSelectColumns((List<Column>) columnObject.get("SELECT_COLUMNS"));
		// Search, visibility, module and table filters are combined with AND; null parts are
		// skipped by DBUtil.andCriteria.
		Criteria criteria = searchCriteria;
		criteria = DBUtil.andCriteria(criteria, userCriteria);
		criteria = DBUtil.andCriteria(criteria, moduleCriteria);
		criteria = DBUtil.andCriteria(criteria, tableSpecificCriteria);
		query.setCriteria(criteria);
		query.addSortColumn(sortColumn);
		return query;
	}
	
	/**
	 * Adds SORTED and SELECTABLE flags to each column and renames keys from the map keys to their
	 * values; a renamed key that is itself a later map key may be renamed again.
	 */
	public static void modifyColumnProperties(JSONArray columnsArray, BiMap<String, String> columnsToConvert) throws Exception {
		for (int index = 0; index < columnsArray.length(); index++) {
			JSONObject column = columnsArray.getJSONObject(index);
			column.put("SORTED", column.has("SORT_TYPE"));
			for (String key : columnsToConvert.keySet()) {
				if (column.has(key)) {
					column.put(columnsToConvert.get(key), column.get(key));
					column.remove(key);
				}
			}
			column.put("SELECTABLE", column.optBoolean("VISIBLE"));
		}
	}
	
	/**
	 * Returns sSTATUS on success or eSTATUS on failure, with messages from the default resource
	 * bundle.
	 */
	public static JSONObject manageActions(String action, Long userId, JSONArray scheduleIds) throws JSONException {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		JSONArray schedules = new JSONArray();
		try {
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			Object ids;
			if (!authObject.isDefaultAdmin) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
				query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
				Criteria c = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), CollectionUtil.jsonArrayToList(scheduleIds).toArray(), QueryConstants.IN);
				c = c.and(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL);
				query.setCriteria(c);
				// For non-admins the ids become a subquery limited to schedules the user created,
				// so enabling, disabling or deleting another user's schedule matches nothing
				// rather than failing.
				ids = new DerivedColumn("ALLOWED_IDS", query);
			} else {
				ids = CollectionUtil.jsonArrayToList(scheduleIds).toArray();
			}
			
			// Rows are read before the update or delete so that names and accounts are still at
			// hand for the audit entries written after the switch.
			DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), ids, QueryConstants.IN));
			Iterator<Row> rows = obj.getRows("O365ScheduleReports");
			while (rows.hasNext()) {
				Row row = rows.next();
				String scheduleName = (String) row.get("SCHEDULE_NAME");
				Module module = Module.getModule((Integer) row.get("MODULE"));
				Long accountId = (Long) row.get("O365_ACCOUNT_ID");
				JSONObject schedule = new JSONObject();
				schedule.put("SCHEDULE_NAME", scheduleName);
				schedule.put("MODULE", module);
				schedule.put("O365_ACCOUNT_ID", accountId);
				schedules.put(schedule);
			}
			
			// An action other than ENABLE, DISABLE or DELETE changes nothing and leaves the status
			// empty, yet the loop below still audits each schedule as a delete.
			switch (action) {
			case "ENABLE":
			case "DISABLE":
				UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
				updateQuery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), ids, QueryConstants.IN));
				updateQuery.setUpdateColumn("ADMIN_STATUS", action.equals("ENABLE") ? SchedulerUtil.ADMIN_STATUS_ENABLE : SchedulerUtil.ADMIN_STATUS_DISABLE);
				CommonUtil.getPersistenceLite().update(updateQuery);
				// equalsIgnoreCase here picks the message, but only an exact "ENABLE" sets the
				// enabled status above.
				status.put("sSTATUS", rb.getString(action.equalsIgnoreCase("ENABLE") ? "o365.admin.schedule_reports_schedule_enable_success" : "o365.admin.schedule_reports.schedule_disable_success"));
				break;
			case "DELETE":
				// Deleting from Schedule is expected to remove dependent rows; only Schedule is
				// deleted directly.
				DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), ids, QueryConstants.IN));
				CommonUtil.getPersistenceLite().delete(deleteQuery);
				status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.schedule_delete_success"));
				break;
			}
		} catch (DataAccessException dataAccessException) {
			status.put("eSTATUS", DBUtil.getCustomDBErrorMessage(dataAccessException.getMessage()));
			logger.log(Level.INFO, dataAccessException.getMessage(), dataAccessException);
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(action.equalsIgnoreCase("DELETE") ? "o365.admin.schedule_reports.schedule_delete_failure" : (action.equalsIgnoreCase("ENABLE") ? "o365.admin.schedule_reports.schedule_enable_failure" : "o365.admin.schedule_reports.schedule_disable_failure")));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		// Auditing runs even after a failure, recording the error message as the result; if the
		// lookup itself failed, schedules is empty and nothing is audited.
		Long hdtAction = action.equals("ENABLE") ? HDTAuditHandler.ENABLE : (action.equals("DISABLE") ? HDTAuditHandler.DISABLE : HDTAuditHandler.DELETE_ACTIVITY);
		for (int i = 0; i < schedules.length(); i++) {
			JSONObject schedule = schedules.getJSONObject(i);
			addScheduleHDTAudit((Module) schedule.get("MODULE"), hdtAction, schedule.getString("SCHEDULE_NAME"), Office365Handler.getAccountsCache(schedule.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null), status.optString("sSTATUS", status.optString("eSTATUS")));
		}
		return status;
	}
	
	/**
	 * Returns SHARE_TYPE and, for restricted sharing, the active users it is shared with; an
	 * unknown schedule gives eSTATUS, and any other error gives an empty object.
	 */
	public static JSONObject getShareSettings(Long scheduleId) {
		JSONObject sharedSettings = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
			query.addJoin(new Join("O365ScheduleReports", "O365ScheduleShare", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("O365ScheduleShare", "AaaLogin", new String[]{"SHARE_TO_USER"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReports", "VISIBILITY"));
			query.addSelectColumn(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID", "SCHEDULE_REPORT_ID_1"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUserStatus", "STATUS"));
			query.addSelectColumn(Column.getColumn("AaaUserStatus", "USER_ID"));
			DataObject dObj = CommonUtil.getPersistenceLite().get(query);

			if (!dObj.isEmpty()) {
				Row scheduleReportRow = dObj.getFirstRow("O365ScheduleReports");
				// The first report row is used; every joined row carries the same report values
				// because the query is filtered to one schedule.
				int shareType = (int) scheduleReportRow.get("VISIBILITY");
				if (shareType == ShareType.RESTRICTED.getValue()) {
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray sharedUsers = new JSONArray();
					while (itr.hasNext()) {
						Row userRow = (Row) itr.next();
						Long currentUserId = (Long) userRow.get("USER_ID");
						// Only users whose status row is ACTIVE are listed; inactive users stay in
						// the share table but are hidden.
						if (dObj.getRow("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), currentUserId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaUserStatus","STATUS"), "ACTIVE", QueryConstants.EQUAL))) != null) {
							// Users who log in through O365 authentication are shown by name
							// alone; others are shown as name@domain.
							Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(userRow.get("DOMAINNAME")) ? userRow.get("NAME") : userRow.get("NAME") + "@" + userRow.get("DOMAINNAME");
							sharedUsers.put(new JSONObject().put("SERVER_VALUE", currentUserId).put("CLIENT_VALUE", shareduserName));
						}
					}
					sharedSettings.put("SHARED_USERS", sharedUsers);
				}
				sharedSettings.put("SHARE_TYPE", shareType);
			} else {
				sharedSettings.put("eSTATUS", rb.getString("o365.admin.schedule_reports.schedule_deleted"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return sharedSettings;
	}
}
