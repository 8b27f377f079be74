package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHandler {
	
	private static Long scheduleListTableSetterId;
	private static Long scheduleHistoryTableSetterId;
	private static Long scheduleHistoryDetailsTableSetterId;
	private static Long productSchedulersTableSetterId;
	private static Long productSchedulersHistoryTableSetterId;

	/**
	 * Builds the left-hand action cell for one row and appends it to data only when the table has
	 * actions, so rows of other tables get no cell here.
	 */
	private static void setLHSActions(Long tableSetterId,DataSet dataSet,JSONArray data,Long userId) throws Exception {
		JSONArray actions = new JSONArray();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		if (tableSetterId.equals(scheduleListTableSetterId)) {
			Boolean status = com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE.equals(dataSet.getValue("ADMIN_STATUS"));
			
			JSONObject childAction = new JSONObject();
			childAction.put("TOOLTIP", rb.getString(status ? "o365.admin.schedule_reports.disable" : "o365.admin.schedule_reports.enable"));
			childAction.put("ACTION", "enableDisableSchedule");
			childAction.put("CLASS", status ? "o365-icon icn-ok" : "o365-icon icn-cancel");
			actions.put(childAction);
			
			childAction = new JSONObject();
			childAction.put("TOOLTIP", rb.getString("o365.admin.schedule_reports.edit_schedule"));
			childAction.put("ACTION", "editSchedule");
			childAction.put("CLASS", "o365-icon icn-edit");
			actions.put(childAction);
			
			childAction = new JSONObject();
			childAction.put("TOOLTIP", rb.getString("o365.admin.schedule_reports.delete_schedule"));
			childAction.put("ACTION", "deleteSchedule");
			childAction.put("CLASS", "o365-icon icn-trash");
			actions.put(childAction);
			
			childAction = new JSONObject();
			childAction.put("COMPONENT", true);
			// ES_MIGRATION schedules use their own copy component; a null CATEGORY falls through
			// to the ordinary copy component.
			childAction.put("COMPONENT_NAME", ((dataSet.getAsString("CATEGORY") != null) && (dataSet.getAsString("CATEGORY").equalsIgnoreCase("ES_MIGRATION"))) ? "es-migration" : "o365-copy-settings");
			childAction.put("COMPONENT_CLASS", "o365-display-webkit-inline-box");
			JSONObject properties = new JSONObject();
			properties.put("TOOLTIP", rb.getString("o365.admin.schedule_reports.copy_Schedule"));
			properties.put("PLACE_HOLDER", rb.getString("o365.admin.schedule_reports.new_schedule_name"));
			properties.put("DONT_SAVE_SPL_CHARS", true);
			properties.put("MAX_LENGTH", 150);
			childAction.put("PROPERTIES", properties);
			actions.put(childAction);
			
			childAction = new JSONObject();
			childAction.put("COMPONENT", true);
			childAction.put("COMPONENT_NAME","o365-share-settings");
			childAction.put("COMPONENT_CLASS", "o365-display-webkit-inline-box");
			properties = new JSONObject();
			properties.put("TOOLTIP", rb.getString("o365.admin.schedule_reports.share_schedule"));
			properties.put("TITLE",rb.getString("o365.admin.schedule_reports.scheduler_name"));
			properties.put("HELP_TEXT", rb.getString("o365.admin.schedule_reports.tech_share_info"));
			properties.put("NO_USERS_AVAILABLE", rb.getString("o365.admin.schedule_reports.no_schedule_enabled_user"));
			childAction.put("PROPERTIES",properties);
			actions.put(childAction);
		} else if (tableSetterId.equals(productSchedulersTableSetterId)) {
			JSONObject childAction = new JSONObject();
			childAction.put("COMPONENT", true);
			childAction.put("COMPONENT_NAME", ((dataSet.getAsString("CATEGORY") != null) && (dataSet.getAsString("CATEGORY").equalsIgnoreCase("ES_MIGRATION"))) ? "es-migration" : "schedule-frequency-wrapped");
			childAction.put("COMPONENT_CLASS", "o365-display-webkit-inline-box");
			JSONObject properties = new JSONObject();
			properties.put("SCHEDULE_TIME",SchedulerUtil.toScheduleDetails(dataSet.getAsLong("SCHEDULE_ID"),userId));
			childAction.put("PROPERTIES",properties);
			// Delta report full sync schedules show their frequency but cannot be edited from this
			// row.
			if(dataSet.getAsLong("SCHEDULER_TYPE").longValue() == ScheduleConstants.ScheduleType.DELTA_REPORT_FULL_SYNC.getValue()){
				childAction.put("DISABLED",true);
			}
			actions.put(childAction);
		}
		if (actions.length() > 0) {
			JSONObject LHSActions = new JSONObject();
			LHSActions.put("ACTION", true);
			LHSActions.put("ACTIONS", actions);
			if(tableSetterId.equals(scheduleListTableSetterId)){
				// On the schedule list, a schedule owned by another user has its actions disabled
				// unless the viewer is the default admin.
				if(!userId.equals(dataSet.getAsLong("USER_ID"))){
					if(!authObject.isDefaultAdmin){
						LHSActions.put("DISABLED",true);
						LHSActions.put("TOOLTIP",rb.getString("o365.admin.schedule_reports_actions_not_allowed"));
					}
				}
			}
			data.put(LHSActions);
		}
	}

	/**
	 * Only EXPORT_COUNT on the history and product scheduler tables gets a status cell; any other
	 * column or table appends nothing.
	 */
	private static void setColumnActions(Long tableSetterId,DataSet dataSet,JSONArray data,ADSResourceBundle rb,String columnName) throws Exception {
		JSONArray actions= new JSONArray();
		if(tableSetterId.equals(scheduleHistoryTableSetterId) || tableSetterId.equals(productSchedulersTableSetterId) || tableSetterId.equals(productSchedulersHistoryTableSetterId)){
			switch (columnName) {
			case "EXPORT_COUNT":
				// A missing END_TIME means the run has not finished; it is shown as running only
				// while the executor still reports that audit as active, otherwise as failed to
				// complete.
				if (dataSet.getValue("END_TIME") == null) {
					if (ScheduleExecutorImpl.isScheduleRunningForAudit(dataSet.getAsLong("AUDIT_ID"))) {
						if(tableSetterId.equals(productSchedulersTableSetterId)){
							JSONObject childAction = new JSONObject();
							childAction.put("ACTION", true);
							childAction.put("EMPTY", true);
							actions.put(childAction);
						}else{
							JSONObject childAction = new JSONObject();
							childAction.put("ACTION", "showScheduleHistroryDetails");
							childAction.put("CLASS", "o365-nm-font o365-lh-18p");
							childAction.put("TEXT", "<img src=\"images/loader-dotted-sm.gif\" class=\"o365-mr-4 mCS_img_loaded\">" +
									rb.getString("o365.common.text.running_dotted") + "<span class=\"o365-space-1\"></span>" +
									"<span class=\"o365-link o365-clear-underline o365-link-cursor\">" +
									rb.getString("o365.common.text.details") + "</span>");
							actions.put(childAction);
						}
					} else {
						JSONObject childAction = new JSONObject();
						childAction.put("ACTION", true);
						childAction.put("CLASS", "o365-nm-font o365-lh-18p");
						childAction.put("TEXT", rb.getString("o365.admin.sch_rep.failed_to_complete_schedule") +
								"<a class=\"sch-tooltip\" data-toggle=\"tooltip\" title=\"" + rb.getString("o365.admin.sch_rep.failed_to_complete_sch_tooltip") + "\" data-placement=\"left\" data-container=\"body\" data-template='<div class=\"tooltip affix\" role=\"tooltip\"><div class=\"tooltip-arrow\"></div><div class=\"tooltip-inner\"></div></div>'>" +
								"<i class=\"o365-ml-5 o365-inline-icon icn-circle-help page-header-help link-cursor\"></i>");
						actions.put(childAction);
					}
				} else {
					// These casts assume both counts are present as Integer once END_TIME is set;
					// a null count would throw here.
					int successCount = ((int) dataSet.getValue("SUCCESS_COUNT"));
					int failureCount = ((int) dataSet.getValue("FAILURE_COUNT"));
					// A finished run with zero successes and zero failures counts as skipped; the
					// product schedulers table shows an empty cell instead of the skipped text.
					if ((successCount == 0) && (failureCount == 0)) {
						if(tableSetterId.equals(productSchedulersTableSetterId)){
							JSONObject childAction = new JSONObject();
							childAction.put("ACTION", true);
							childAction.put("EMPTY", true);
							actions.put(childAction);
						}else{
							JSONObject childAction = new JSONObject();
							childAction.put("ACTION", true);
							childAction.put("CLASS", "o365-nm-font o365-lh-18p");
							childAction.put("TEXT", rb.getString("o365.admin.sch_rep.task_skipped") +
									"<a class=\"sch-tooltip\" data-toggle=\"tooltip\" title=\"" + rb.getString("o365.admin.sch_rep.skipped_tooltip") + "\" data-placement=\"left\" data-container=\"body\" data-template='<div class=\"tooltip affix\" role=\"tooltip\"><div class=\"tooltip-arrow\"></div><div class=\"tooltip-inner\"></div></div>'>" +
									"<i class=\"o365-ml-5 o365-inline-icon icn-circle-help page-header-help link-cursor\"></i>");
							actions.put(childAction);
						}
					} else {
						// Only non-zero parts are shown, joined by a comma, e.g. 3 successes and 2
						// failures gives "3 success, 2 failure" and 0 and 2 gives "2 failure".
						String text = successCount > 0 ? (successCount + " " + rb.getString("o365.common.text.success")) : "";
						text = failureCount > 0 ? (text + (text.equals("") ? "" : ", ") + (failureCount + " " + rb.getString("o365.common.text.failure"))) : text;
						JSONObject childAction = new JSONObject();
						childAction.put("ACTION", "showScheduleHistroryDetails");
						childAction.put("CLASS", "o365-link o365-nm-font o365-clear-underline o365-link-cursor o365-lh-18p");
						childAction.put("TEXT", text);
						childAction.put("STATUS", true);
						actions.put(childAction);
					}
				}
				break;
			default:
				break;
			}
		}
		if (actions.length() > 0) {
			JSONObject columnActions = new JSONObject();
			columnActions.put("ACTION", true);
			columnActions.put("STATUS_COLUMN", true);
			columnActions.put("ACTIONS", actions);
			data.put(columnActions);
		}
	}

	/**
	 * Returns how many cells were appended to data, so the caller can keep the row's column count
	 * in step.
	 */
	private static int setRHSActions(Long tableSetterId,DataSet dataSet,JSONArray data,ADSResourceBundle rb) throws Exception {
		int addedRHSActions = 0;
		if (tableSetterId.equals(scheduleListTableSetterId) || tableSetterId.equals(productSchedulersTableSetterId)) {
			// ES_MIGRATION rows get a single "-" cell, and on the schedule list no download cell
			// follows, so such rows add one cell where others add two.
			if((dataSet.getAsString("CATEGORY") != null) && (dataSet.getAsString("CATEGORY").equalsIgnoreCase("ES_MIGRATION"))){
				data.put("-");
				addedRHSActions++;
			} else {
				// Run now is disabled only for schedules switched off on the schedule list;
				// product scheduler rows always allow it.
				Boolean disabled = tableSetterId.equals(scheduleListTableSetterId) ? com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE.equals(dataSet.getValue("ADMIN_STATUS")) : (false);
				JSONObject action = new JSONObject();
				action.put("ACTION", "runNow");
				action.put("CLASS", "o365-link o365-clear-underline o365-nm-font o365-link-cursor o365-lh-18p");
				action.put("TEXT", rb.getString("o365.common.text.run_now"));
				action.put("RUN_NOW", true);
				action.put("DISABLED", disabled);
				JSONObject actions = new JSONObject();
				actions.put("ACTION", true);
				actions.put("RUN_NOW_COLUMN", true);
				actions.put("ACTIONS", new JSONArray().put(action));
				data.put(actions);
				addedRHSActions++;
				if (tableSetterId.equals(scheduleListTableSetterId)) {
					if (dataSet.getAsLong("EXPORT_COUNT") > 0) {
						action = new JSONObject();
						action.put("ACTION", "downloadNow");
						action.put("CLASS", "o365-link o365-nm-font o365-clear-underline o365-link-cursor o365-lh-18p");
						action.put("TEXT", "<span class=\"o365-inline-icon icn-sm-download-dark\"></span>" + rb.getString("o365.common.text.download"));
						action.put("DOWNLOAD", true);
						actions = new JSONObject();
						actions.put("ACTION", true);
						actions.put("DOWNLOAD_NOW_COLUMN", true);
						actions.put("ACTIONS", new JSONArray().put(action));
						data.put(actions);
						addedRHSActions++;
					} else {
						action = new JSONObject();
						action.put("ACTION", true);
						action.put("EMPTY", true);
						actions = new JSONObject();
						actions.put("ACTION", true);
						actions.put("DOWNLOAD_NOW_COLUMN", true);
						actions.put("ACTIONS", new JSONArray().put(action));
						data.put(actions);
						addedRHSActions++;
					}
				}
			}
		} else if (tableSetterId.equals(scheduleHistoryTableSetterId)) {
			if (((int) dataSet.getValue("EXPORT_COUNT")) > 0) {
				JSONObject action = new JSONObject();
				action.put("ACTION", "downloadNow");
				action.put("CLASS", "o365-link o365-nm-font o365-clear-underline o365-link-cursor o365-lh-18p");
				action.put("TEXT", "<span class=\"o365-inline-icon icn-sm-download-dark\"></span>" + rb.getString("o365.common.text.download"));
				JSONObject actions = new JSONObject();
				actions.put("ACTION", true);
				actions.put("ACTIONS", new JSONArray().put(action));
				data.put(actions);
				addedRHSActions++;
			} else {
				data.put("");
				addedRHSActions++;
			}
		} else if (tableSetterId.equals(scheduleHistoryDetailsTableSetterId)) {
			// The null check comes first so getAsString is only read for a present path; a blank
			// path counts as no file.
			if (dataSet.getValue("FILE_PATH") != null && StringUtils.isNotBlank(dataSet.getAsString("FILE_PATH"))) {
				JSONObject action = new JSONObject();
				action.put("ACTION", "downloadNow");
				action.put("CLASS", "o365-link o365-nm-font o365-clear-underline o365-link-cursor o365-lh-18p");
				action.put("TEXT", "<span class=\"o365-inline-icon icn-sm-download-dark\"></span>" + rb.getString("o365.common.text.download"));
				JSONObject actions = new JSONObject();
				actions.put("ACTION", true);
				actions.put("ACTIONS", new JSONArray().put(action));
				data.put(actions);
				addedRHSActions++;
			} else {
				data.put("");
				addedRHSActions++;
			}
		}
		return addedRHSActions;
	}
	
	/**
	 * Used to get the required column details from user details.
	 * @param details JSONObject has the table setter details for getting the required columns.
	 * @param tableSetterId - Table Setter ID of the table 
	 * @return JSONObject has the column array, sort column, default sort column, column id map and select columns
	 * @throws Exception
	 */

	private static JSONObject getRequiredColumnDetails(JSONObject details,Long tableSetterId) throws Exception {
		JSONObject columnDetails = new JSONObject();
		Long userId = details.getLong("USER_ID");
		LinkedHashMap<Long,String> columnIdMap = new LinkedHashMap<Long,String>();
		SortColumn sortColumn = null;
		SortColumn defaultSortColumn = null;
		List<Column> selectColumns = new ArrayList<Column>();
		Long defaultSortColumnId = null;
		JSONArray columnArray = TableSetterHandler.getUserColumnDetailsForTableId(tableSetterId,userId,false);
		for(int index=0; index < columnArray.length(); index++)
        {
            JSONObject columnObject = columnArray.getJSONObject(index);
            // Hidden columns are left out of the select list, the id map and the sort choice, so a
            // hidden column can never be the sort column.
            if(columnObject.optBoolean("IS_VISIBLE"))
            {
                Column column = Column.getColumn(columnObject.optString("TABLE_NAME", null), columnObject.optString("COLUMN_NAME", null));
                columnIdMap.put(columnObject.getLong("COLUMN_ID"), columnObject.optString("COLUMN_NAME", null));
                if(columnObject.has("SORT_TYPE")) 
                {
                    // If several visible columns carry SORT_TYPE, the last one in the array wins.
                    sortColumn = new SortColumn(column, columnObject.getBoolean("SORT_TYPE")); // Sort the given column
                }
                if(columnObject.optBoolean("IS_DEFAULT_SORT")) 
                {
                    // Direction falls back from SORT_TYPE to SORTED_ASC and finally to ascending.
                    defaultSortColumn = new SortColumn(column, columnObject.optBoolean("SORT_TYPE", columnObject.optBoolean("SORTED_ASC", true))); 
                    defaultSortColumnId = columnObject.getLong("COLUMN_ID");
                }
                selectColumns.add(column); // Columns to be Selected
            }
        }
		
		// When the user has sorted nothing, the default sort direction is written back onto its
		// column so the returned column array shows which column the rows are ordered by.
		if(sortColumn == null && defaultSortColumnId != null)
        {
            JSONObject defaultSortedColumn = JSONUtil.getJSONObject(columnArray, "COLUMN_ID", defaultSortColumnId);
            defaultSortedColumn.put("SORT_TYPE", defaultSortColumn.isAscending());
        }
		TableSetterHandler.modifyColumnProperties(columnArray,false);
		columnDetails.put("COLUMN_ARRAY",columnArray);
		columnDetails.put("SORT_COLUMN",sortColumn);
		columnDetails.put("DEFAULT_SORT_COLUMN",defaultSortColumn);
		// stored as raw objects, not converted to JSON
		columnDetails.put("COLUMN_ID_MAP",(Object) columnIdMap);
		columnDetails.put("SELECT_COLUMNS",(Object) selectColumns);
		return columnDetails;
	}

	private static Criteria getSearchCriteria(JSONObject searchObject,JSONObject columnObject) throws Exception
	{
		Criteria searchCriteria = null;
		Object searchValue = null;
		Iterator<?> keys = searchObject.keys();
		JSONObject column = null;
		JSONArray columnArray = columnObject.getJSONArray("COLUMN_ARRAY");
		while(keys.hasNext())
		{
			// Keys must be numeric column ids present in COLUMN_ARRAY; a non-numeric key throws
			// here and an unknown id leaves column null, which fails on the next line.
			Long key = Long.parseLong(keys.next().toString());
			column = JSONUtil.getJSONObject(columnArray, "COLUMN_ID", key);
			ColumnDataType columnDataType = ColumnDataType.getColumnDataType(column.getInt("COLUMN_TYPE"));
			Column searchColumn = Column.getColumn(column.optString("TABLE_NAME",null),column.optString("COLUMN_NAME", null));
			searchValue = searchObject.get(key.toString());
			// comparator for plain values; date columns switch to a range comparator
			int queryConstants = 12;
			// Any type whose code is at or above DATETIME is taken as a date range, so new
			// ColumnDataType values numbered above DATETIME will also land in this branch.
			if(columnDataType.getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType())
			{
				queryConstants = 14;
				// A date search value must be a JSON object holding START_DATE and END_DATE; a
				// missing key or a plain string makes getLong or the parse throw, and the whole
				// search fails.
				JSONObject searchJsonObject = new JSONObject(searchObject.get(key.toString()).toString());
				Long startTime = TimeZoneHandler.getUTCDate(searchJsonObject.getLong("START_DATE")).getTime();
				Long endTime = TimeZoneHandler.getUTCDate(searchJsonObject.getLong("END_DATE")).getTime();
				// The pair's element type follows the column's stored definition, so a DATETIME
				// column gets Date objects while any other date-like column gets epoch
				// milliseconds.
				if(searchColumn.getDefinition().getDataType().equals("DATETIME")){
					searchValue = new Date[]{new Date(startTime), new Date(endTime)};
				} else {
					searchValue = new Long[]{startTime, endTime};
				}
			} else if(columnDataType.equals(ColumnDataType.NCHAR)){
				// Backslashes are doubled so a literal backslash typed by the user reaches the
				// query as text rather than acting as an escape.
				searchValue = ((String) searchValue).replace("\\", "\\\\");
			}
			// Each search key adds one condition joined by AND, so a row must satisfy every field;
			// an empty search object returns null and the caller gets no criteria.
			if(searchCriteria == null)
			{
				searchCriteria = new Criteria(searchColumn, searchValue, queryConstants,false);
			}else
			{
				searchCriteria = searchCriteria.and(new Criteria(searchColumn, searchValue, queryConstants,false));
			}
		}
		return searchCriteria;
	}
}
