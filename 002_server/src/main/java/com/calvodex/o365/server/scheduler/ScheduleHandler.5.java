package com.calvodex.o365.server.scheduler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static Long scheduleListTableSetterId;
	private static Long scheduleHistoryTableSetterId;
	private static Long scheduleHistoryDetailsTableSetterId;
	private static Long productSchedulersTableSetterId;
	private static Long productSchedulersHistoryTableSetterId;
	private static List<String> unsupportedScheduleFeatures;

	/**
	 * Applies one user's column overrides and sort choices to the table's column list and saves
	 * the result for that user. Failures are logged and swallowed, so callers get no signal that
	 * nothing was saved.
	 */
	public static void customizeColumns(JSONObject details, Long tableSetterId) {
		try {
			Long userId = details.getLong("USER_ID");
			JSONArray columns = TableSetterHandler.getUserColumnDetailsForTableId(tableSetterId, userId, false);
			if (details.has("CUSTOMIZE_COLUMNS") || details.has("SORT_COLUMNS")) {
				JSONArray columnsToCustmize = details.has("CUSTOMIZE_COLUMNS")
						? details.getJSONObject("CUSTOMIZE_COLUMNS").getJSONArray("COLUMN_DETAILS")
						: null;
				
				JSONArray columnsToSort = details.has("SORT_COLUMNS") ? details.getJSONArray("SORT_COLUMNS"): null;
				// Only columns already known to the table are updated. Override or sort entries
				// whose COLUMN_ID matches no column are ignored.
				for (int index = 0; index < columns.length(); index++) {
					JSONObject column = columns.getJSONObject(index);
					JSONObject columnProperty = columnsToCustmize == null ? null
							: JSONUtil.getJSONObject(columnsToCustmize, "COLUMN_ID", column.get("COLUMN_ID"));
					JSONObject sortProperty = columnsToSort == null ? null
							: JSONUtil.getJSONObject(columnsToSort, "COLUMN_ID", column.get("COLUMN_ID"));
					if (columnProperty != null) {
						Iterator keys = columnProperty.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							column.put(key, columnProperty.get(key));
						}
					}
					if (sortProperty != null) {
						Iterator keys = sortProperty.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// COLUMN_INDEX in a sort entry is not copied, so a sort request cannot
							// move a column.
							if(key.equalsIgnoreCase("COLUMN_INDEX")) {
								continue;
							}
							column.put(key, sortProperty.get(key));
						}
					}else{
						// Once any sort list is sent, it replaces the previous sort. Columns
						// missing from it lose their SORT_ASC and SORT_TYPE.
						if(columnsToSort != null) {
							column.remove("SORT_ASC");
							column.remove("SORT_TYPE");
						}
					}
				}
			}
			// Runs even when neither CUSTOMIZE_COLUMNS nor SORT_COLUMNS is present, so the stored
			// columns are always rewritten from the current ones.
			TableSetterHandler.modifyColumnProperties(columns, true);
			TableSetterHandler.saveColumnConfigurationForUser(userId, tableSetterId, columns);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}
	}

	/**
	 * Builds one page of rows, the column headers and the navigation block for any of the
	 * scheduler tables. The table is chosen by tableSetterId. On an exception the partly filled
	 * object is returned as is.
	 */
	public static JSONObject getTableData(JSONObject details, Long tableSetterId) {
		JSONObject tableData = new JSONObject();
		DataSet dataset = null;
		Connection connection = null;
		try {
			JSONArray dataArray = new JSONArray();
			Long userId = details.getLong("USER_ID");
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
			// Must come before getTableQuery and the COLUMN_ID_MAP read below, which both depend
			// on COLUMN_OBJECT.
			details.put("COLUMN_OBJECT", getRequiredColumnDetails(details, tableSetterId));
			SelectQuery query = getTableQuery(details, tableSetterId);
			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			int recPerPage = navigation.has("RECORDS_PER_PAGE")
					? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))
					: 25;

			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
			// With 53 records and 25 per page this gives 2 full pages. The remainder of 3 makes
			// the real last page 3.
			int maxPageNav = (totalCount / recPerPage);
			// Page 0 is treated as the first page.
			if (pageNav == 0) {
				pageNav = 1;
			}
			// an out-of-range page falls back to the last page
			if (pageNav < 0 || pageNav > maxPageNav) {
				if ((totalCount % recPerPage) == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			// The first record is numbered from 1. Page 3 at 25 per page starts at 1 + 75 - 25 =
			// 51.
			int startCount = (1 + (recPerPage * pageNav)) - recPerPage;
			// The page length is capped by the total count, so a table smaller than one page asks
			// for only that many rows.
			Range r = new Range(startCount, (recPerPage < totalCount ? recPerPage : totalCount));
			query.setRange(r);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			logger.info("Scheduler query : "+relationalAPI.getSelectSQL(query));
			dataset = relationalAPI.executeQuery(query, connection);
			// The LinkedHashMap keeps insertion order, and cells are appended in that order. Each
			// row's DATA must line up with COLUMN_ARRAY.
			LinkedHashMap<Long, String> columnIdMap = (LinkedHashMap) details.getJSONObject("COLUMN_OBJECT").get("COLUMN_ID_MAP");
			SimpleDateFormat dateFormat = TimeZoneHandler.getDateFormat(userId);
			SimpleDateFormat timeFormat = TimeZoneHandler.getTimeFormat(userId);
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern(),
					rb.getLocale());
			dateTimeFormat.setTimeZone(timeFormat.getTimeZone());
			int addedRHSActions = 0;
			while (dataset.next()) {
				Iterator columnNames = columnIdMap.values().iterator();
				JSONArray data = new JSONArray();
				// Left-side action cells go in before the column values, so they always lead the
				// row.
				setLHSActions(tableSetterId, dataset, data, userId);
				while (columnNames.hasNext()) {
					String columnName = (String) columnNames.next();
					Object columnValue = dataset.getValue(columnName);
					// A blank or null value shows as "-". The one exception is TO_MAIL_ADDRESS
					// when the report has mail templates: then the cell holds the list of template
					// names instead.
					if ((columnValue instanceof String && StringUtils.isBlank((String) columnValue))
							|| columnValue == null) {
						switch (columnName) {
						case "TO_MAIL_ADDRESS":
							JSONArray mailTemplates = getMailTemplates(dataset.getAsLong("SCHEDULE_REPORT_ID"), false,
									userId);
							if (mailTemplates.length() > 0) {
								JSONArray values = new JSONArray();
								for (int i = 0; i < mailTemplates.length(); i++) {
									values.put(mailTemplates.getJSONObject(i).get("TEMPLATE_NAME"));
								}
								data.put(values);
								continue;
							}
							break;
						default:
							break;
						}
						data.put("-");
						continue;
					}
					switch (columnName) {
					case "USER_ID":
						data.put(UserHandler.getUserCache((Long)columnValue));
						break;
					case "START_TIME":
						if (tableSetterId.equals(scheduleListTableSetterId) || tableSetterId.equals(productSchedulersTableSetterId)) {
							data.put(SchedulerUtil.getCustomizedScheduleTime(dataset.getAsLong("SCHEDULE_ID"), dataset.getAsLong("START_TIME"),dateFormat,timeFormat,rb));
							break;
						}
						// other tables show the start time like the end time
					case "END_TIME":
						if (tableSetterId.equals(productSchedulersTableSetterId)) {
							// On the product schedulers table this cell shows the audit status
							// START_TIME, not this column's own value.
							data.put(dateTimeFormat.format(dataset.getValue("O365ScheduleAuditStatus/START_TIME")));
						}else{
							data.put(dateTimeFormat.format(columnValue));
						}
						break;
					case "MODIFICATION_TIME":
					case "CREATION_TIME":
					case "SCHEDULE_TIME":
						data.put(dateTimeFormat.format(columnValue));
						break;
					case "EXPORT_COUNT":
						setColumnActions(tableSetterId,dataset,data,rb,columnName);
						break;
					case "REPORT_NAME":
					case "MESSAGE":
					case "DESCRIPTION":
						data.put(rb.getString((String) columnValue));
						break;
					case "O365_ACCOUNT_ID":
						data.put(Office365Handler.getAccountsCache((Long)columnValue).get("O365_ACCOUNT"));
						break;
					case "MAIL_PRIORITY":
						// The MAIL_PRIORITY column is used to show the configured reports of the
						// schedule, not a priority.
						data.put(getConfiguredReports(dataset.getAsLong("SCHEDULE_ID"), rb));
						break;
					case "FILE_FORMAT":
						// A NONE format shows as "-", whatever its letter case.
						data.put("NONE".equalsIgnoreCase((String) columnValue) ? "-" : columnValue);
						break;
					case "SCHEDULE_NAME":
						if (tableSetterId.equals(productSchedulersTableSetterId) || tableSetterId.equals(productSchedulersHistoryTableSetterId)) {
							// For product schedulers a localized key is built from the lower-cased
							// name. If that key is missing, the raw name itself is looked up as a
							// key.
							String key = new StringBuilder("o365.admin.schedule_reports.").append(columnValue.toString().toLowerCase()).toString();
							data.put(rb.containsKey(key) ? rb.getString(key): rb.getString(columnValue.toString()));
						}else{
							data.put(columnValue);
						}
						break;
					case "RUN_TYPE":
						data.put(rb.getString(ScheduleConstants.RunType.getRunType(((Integer) columnValue).intValue()).getKey()));
						break;
					case "STATUS":
						ScheduleConstants.ScheduleStatus status = ScheduleConstants.ScheduleStatus.valueOf(dataset.getAsString("STATUS"));
						JSONObject obj = new JSONObject();
						obj.put("SHOW_AS_STAGES", true);
						switch (status) {
						case RUNNING:
							obj.put("RUNNING", true);
							obj.put("STATUS", "<img src=\"images/loader-dotted-sm.gif\" class=\"o365-mr-4 mCS_img_loaded\">" + rb.getString("o365.common.text.running"));
							break;
						case FAILURE:
							obj.put("STATUS", rb.getString("o365.common.text.failure"));
							obj.put("ICON", "icn-license-failure o365-mr-4");
							break;
						case PARTIAL_SUCCESS:
							obj.put("STATUS", rb.getString("o365.common.text.partial_success"));
							obj.put("ICON", "icn-license-partial o365-mr-4");
							break;
						case SUCCESS:
							obj.put("STATUS", rb.getString("o365.common.text.success"));
							obj.put("ICON", "icn-license-success o365-mr-4");
							break;
						default:
							break;
						}
						String message = dataset.getAsString("MESSAGE");
						// A message starting with "[" is a JSON array of stages, shown as stage
						// details. While the schedule is RUNNING no details are built and no
						// MESSAGE is set. Any other message is a resource key.
						if (message.startsWith("[")) {
							if (status != ScheduleConstants.ScheduleStatus.RUNNING) {
								JSONArray stages = new JSONArray(message);
								JSONArray modifiedStages = new JSONArray();
								for (int i1 = 0; i1 < stages.length(); i1++) {
									JSONObject modifiedStage;
									JSONObject stage = stages.getJSONObject(i1);
									ScheduleConstants.ScheduleStage scheduleStage = ScheduleConstants.ScheduleStage.valueOf(stage.optString("SCHEDULE_STAGE", null));
									// END_TIME and the icon are filled only for completed stages.
									// An unfinished stage shows the running loader as its status.
									modifiedStages.put(modifiedStage = new JSONObject().put("START_TIME", timeFormat.format(new Date(stage.getLong("START_TIME")))).put("START_DATE", dateFormat.format(new Date(stage.getLong("START_TIME")))).put("START_TIME_IN_MILLIS", stage.getLong("START_TIME")).put("END_TIME_IN_MILLIS", stage.optBoolean("COMPLETED") ? Long.valueOf(stage.getLong("END_TIME")) : null).put("ICON", stage.optBoolean("COMPLETED") ? (stage.optBoolean("HAS_ERROR") ? "icn-license-failure o365-mr-4" : "icn-license-success o365-mr-4") : (Object) null).put("TITLE", rb.getString(scheduleStage.getKey())).put("STATUS", stage.optBoolean("COMPLETED") ? (stage.optBoolean("HAS_ERROR") ? rb.getString("o365.common.text.failure") : rb.getString("o365.common.text.success")) : "<img src=\"images/loader-dotted-sm.gif\" class=\"o365-mr-4 mCS_img_loaded\">" + rb.getString("o365.common.text.running")).put("TOOLTIP_POSITION", "bottom"));
									if (stage.has("MESSAGE")) {
										String msg = stage.optString("MESSAGE", null);
										if (msg.startsWith("[")) {
											JSONArray errors = new JSONArray(msg);
											String errorMsg = "";
											msg = "";
											for (int j = 0; j < errors.length(); j++) {
												JSONObject errorObj = null;
												// An array entry that parses as an object and
												// mentions REPORT_NAME is a per-report error. It
												// yields either the partial-success text or a
												// dependency error naming the report. Any other
												// entry is a plain resource key. All texts are
												// joined with no separator.
												if ((errorObj = com.calvodex.o365.server.common.JSONUtil.parseToJSONObject(errors.get(j).toString())) != null && errors.get(j).toString().contains("REPORT_NAME")) {
													if (errorObj.has("PARTIAL_SUCCESS_ERROR")){
														errorMsg = rb.handleGetObject(errorObj.getString("PARTIAL_SUCCESS_ERROR"),new String[]{rb.getString(errorObj.getString("REPORT_NAME"))});
													}else {
														errorMsg = rb.getString(errorObj.getString("ERROR"));
														errorMsg = rb.handleGetObject("o365.reports.dependency_error_msg", new String[] { errorMsg, rb.getString(errorObj.getString("REPORT_NAME")) });
													}
												} else {
													errorMsg = rb.getString((String) errors.get(j));
												}
												msg = msg + errorMsg;
											}
											modifiedStage.put("MESSAGE", msg);
										} else {
											modifiedStage.put("MESSAGE", rb.getString(msg));
										}
									}
								}
								obj.put("DETAILS", new JSONObject().put("TITLE", rb.getString(dataset.getAsString("REPORT_NAME"))).put("SUB_TITLE", obj.optString("STATUS", null)).put("STAGES", modifiedStages));
							}
						} else {
							obj.put("MESSAGE", rb.getString(message));
						}
						data.put(obj);
						break;
					default:
						data.put(columnValue);
						break;
					}
				}
				int currentRHSActions = setRHSActions(tableSetterId, dataset, data, rb);
				// Rows may carry different numbers of right-side actions. The widest row decides
				// how many extra columns are added below.
				addedRHSActions = currentRHSActions > addedRHSActions ? currentRHSActions : addedRHSActions;
				JSONObject row = new JSONObject();
				row.put("DATA", data);
				if (tableSetterId.equals(scheduleListTableSetterId)) {
					row.put("PK", dataset.getValue("SCHEDULE_ID"));
					row.put("UNIQUE_DISPLAY_VALUE", dataset.getValue("SCHEDULE_NAME"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("STATUS", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE.equals(dataset.getValue("ADMIN_STATUS")));
					row.put("SCHEDULE_LIST", true);
					// Rows owned by another user are disabled unless the viewer is the default
					// admin.
					if (!userId.equals(dataset.getAsLong("USER_ID")) && !authObject.isDefaultAdmin) {
						row.put("DISABLED", true);
					}
				} else if (tableSetterId.equals(scheduleHistoryTableSetterId)) {
					row.put("PK", dataset.getValue("AUDIT_ID"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("SCHEDULE_HISTORY", true);
				} else if (tableSetterId.equals(scheduleHistoryDetailsTableSetterId)) {
					row.put("PK", dataset.getValue("ID"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("UNIQUE_DISPLAY_VALUE", rb.getString(dataset.getAsString("REPORT_NAME")));
					row.put("SCHEDULE_HISTORY_DETAILS", true);
				} else if (tableSetterId.equals(productSchedulersTableSetterId)) {
					row.put("PK", dataset.getValue("SCHEDULE_ID"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("UNIQUE_DISPLAY_VALUE", dataset.getValue("SCHEDULE_NAME"));
					row.put("PRODUCT_SCHEDULERS", true);
				} else if (tableSetterId.equals(productSchedulersHistoryTableSetterId)) {
					row.put("PK", dataset.getValue("AUDIT_ID"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("PRODUCT_SCHEDULERS_HISTORY", true);
				}else {
					row.put("PK", dataset.getValue("ID"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("UNIQUE_DISPLAY_VALUE", rb.getString(dataset.getAsString("REPORT_NAME")));
					row.put("PRODUCT_SCHEDULERS_HISTORY_DETAILS", true);
				}
				dataArray.put(row);
			}
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			// END is the number of the last record shown. Starting at 51 with 3 rows, END is 53.
			navigation.put("END", totalCount == 0 ? 0 : ((startCount - 1) + dataArray.length()));
			navigation.put("TOTAL", totalCount);
			navigation.put("PAGE", pageNav);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			JSONArray columnDetails = details.getJSONObject("COLUMN_OBJECT").getJSONArray("COLUMN_ARRAY");
			// Placeholder columns with COLUMN_TYPE -1 give the right-side action cells a header
			// slot, so the header width matches the widest row.
			for (int i = 0; i < addedRHSActions; i++) {
				columnDetails.put(new JSONObject().put("VISIBLE", true).put("COLUMN_TYPE", -1));
			}
			tableData.put("DATA", dataArray);
			tableData.put("COLUMNS", columnDetails);
			tableData.put("NAVIGATION", navigation);
			setGlobalFilter(tableSetterId, tableData, details, rb);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}finally{
			// Closes the connection and dataset even when building the page failed.
			DBUtil.safeClose(connection,dataset);
		}
		return tableData;

	}

	/**
	 * Global filters are offered only on the schedule list, and only when GLOBAL_FILTERS is not an
	 * unsupported feature. Other tables get no GLOBAL_FILTERS key at all.
	 */
	private static void setGlobalFilter(Long tableSetterId, JSONObject data, JSONObject details, ADSResourceBundle rb) throws Exception {
		JSONArray globalFilters = new JSONArray();
		if (tableSetterId.equals(scheduleListTableSetterId)
				&& !unsupportedScheduleFeatures.contains("GLOBAL_FILTERS")) {
			JSONObject filter = new JSONObject();
			filter.put("TEXT", rb.getString("o365.common.text.all"));
			filter.put("ACTION", "filterBy");
			filter.put("PARAMS", "ALL");
			globalFilters.put(filter);

			filter = new JSONObject();
			filter.put("TEXT", rb.getString("o365.common.text.created_by_me"));
			filter.put("ACTION", "filterBy");
			filter.put("PARAMS", "CREATED_BY_ME");
			globalFilters.put(filter);

			filter = new JSONObject();
			filter.put("TEXT", rb.getString("o365.common.text.shared_by_me"));
			filter.put("ACTION", "filterBy");
			filter.put("PARAMS", "SHARED_BY_ME");
			globalFilters.put(filter);

			filter = new JSONObject();
			filter.put("TEXT", rb.getString("o365.common.text.shared_to_me"));
			filter.put("ACTION", "filterBy");
			filter.put("PARAMS", "SHARED_TO_ME");
			globalFilters.put(filter);
		}

		if (globalFilters.length() > 0) {
			JSONObject globalFilter = new JSONObject();
			String selectedValue = rb.getString("o365.common.text.showing_all");
			if (details.has("SELECTED_FILTER_BY")) {
				// An unrecognized SELECTED_FILTER_BY keeps the "showing all" text, but
				// FILTER_APPLIED is still set.
				switch (details.optString("SELECTED_FILTER_BY", null)) {
				case "CREATED_BY_ME":
					selectedValue = rb.getString("o365.common.text.created_by_me");
					break;
				case "SHARED_BY_ME":
					selectedValue = rb.getString("o365.common.text.shared_by_me");
					break;
				case "SHARED_TO_ME":
					selectedValue = rb.getString("o365.common.text.shared_to_me");
					break;
				default:
					break;
				}
				globalFilter.put("FILTER_APPLIED", true);
			}
			globalFilter.put("SELECTED_VALUE", selectedValue);
			globalFilter.put("FILTERS", globalFilters);
			data.put("GLOBAL_FILTERS", globalFilter);
		}
	}

}
