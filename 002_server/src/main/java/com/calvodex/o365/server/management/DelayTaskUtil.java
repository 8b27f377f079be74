/*
 * Lists, creates and retries delayed management tasks, where each row of O365DelayedTask ties a
 * scheduler entry to a task execution. createDelayedTask builds a schedule that repeats every 5
 * minutes, plus the link row; the seven-argument form also writes the execution row, and the
 * two-argument form moves the execution's paused objects onto the schedule. retryDelayedTask runs
 * for a schedule: it counts the attempt, disables the schedule once the count passes two, and
 * otherwise resets processed flags and queues a resuming ManagementTask. getDelayedTask pages
 * through the objects of delayed tasks for display, and getExtProperties turns each object's
 * stored execution history into table rows.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DelayTaskUtil {

	private static Logger logger = CommonConstants.logger;

	/**
	 * Needs USER_ID in requestDetails. Any exception is logged and swallowed, so the caller then
	 * gets an object with whatever keys were set before the failure, often none.
	 */
	public static JSONObject getDelayedTask(JSONObject requestDetails) {
		JSONObject details = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Long userId = requestDetails.getLong("USER_ID");
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(userId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DelayedTask"));
			// The inner joins keep only delayed tasks that have both a scheduler row and a task
			// input row. The left joins then reach down from the execution to the objects of its
			// input.
			selectQuery.addJoin(new Join("O365DelayedTask", "Scheduled_Task",
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" },
					Join.INNER_JOIN));
			selectQuery
					.addJoin(new Join("Scheduled_Task", "Task_Input",
							new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" },
							Join.INNER_JOIN));
			selectQuery
					.addJoin(new Join("O365DelayedTask", "O365TaskExecutionDetails",
							new String[] { "TASK_EXECUTION_ID" }, new String[] { "TASK_EXECUTION_ID" },
							Join.LEFT_JOIN));
			selectQuery
					.addJoin(new Join("O365TaskExecutionDetails", "O365MgmtInputDetails",
							new String[] { "TASK_INPUT_ID" }, new String[] { "TASK_INPUT_ID" },
							Join.LEFT_JOIN));
			selectQuery
					.addJoin(new Join("O365MgmtInputDetails", "O365MgmtTaskInputVsObjs",
							new String[] { "TASK_INPUT_ID" }, new String[] { "TASK_INPUT_ID" },
							Join.LEFT_JOIN));
			// OBJECT_NAME, SCHEDULE_ID, EXTENDED_PROPERTIES, OBJECT_GENERATION_ID and
			// TASK_INPUT_ID, read from the result below, all come from this "*" on the object
			// table.
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"));
			selectQuery.addSortColumn(new SortColumn("O365DelayedTask", "SCHEDULE_ID", true));
			// Objects whose status is one of the three failure codes are left out of the delayed list.
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"),
					new Object[] { TaskStatus.FAILURE.getStatusCode(),
							TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION.getStatusCode(),
							TaskStatus.FAILURE_WITH_DELEGATION_ERROR.getStatusCode() },
					QueryConstants.NOT_IN));

			// The search is ANDed onto the criteria already set, so the failure-status exclusion
			// still applies.
			if (requestDetails.has("SEARCH_OBJECT")) {
				JSONObject searchObj = requestDetails.getJSONObject("SEARCH_OBJECT");
				if (searchObj.has("OBJECT_NAME")) {
					selectQuery
							.setCriteria(DBUtil
									.andCriteria(
											selectQuery.getCriteria(), new Criteria(
													Column.getColumn("O365MgmtTaskInputVsObjs",
															"OBJECT_NAME"),
													searchObj.optString("OBJECT_NAME", null), QueryConstants.CONTAINS, false)));

				}
			}
			// Other users see only executions they started, further limited to their MANAGEMENT
			// accounts unless that list holds -1.
			if (!authObject.isDefaultAdmin) {
				Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "USER_ID"),
						userId, QueryConstants.EQUAL);
				if (!authObject.accountVsTabs.get("MANAGEMENT").contains(-1L)) {
					criteria = criteria
							.and(new Criteria(
									Column.getColumn("O365TaskExecutionDetails",
											"O365_ACCOUNT_ID"),
									(authObject.accountVsTabs.get("MANAGEMENT")).toArray(), QueryConstants.IN));
				} // -1 means every account is allowed
				selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), criteria));
			}

			int startCount = 0;
			int endCount = 0;
			// Defaults are 25 rows per page and page 1. A non-numeric value throws inside the try,
			// so the caller gets an empty result.
			int recPerPage = requestDetails.has("RECORDS_PER_PAGE")
					? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null))
					: 25;
			int pageNav = requestDetails.has("PAGE_NAVIGATION")
					? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null))
					: 1;

			// The count is taken before setRange, so it covers every matching row rather than one
			// page.
			int totalCount = DBUtil.getQueryResultCount(selectQuery);
			int maxPageNav = totalCount / recPerPage;

			// A page number of -1 asks for the last page. With 60 rows and 25 per page, maxPageNav
			// is 2 and the remainder is 10, so the page becomes 3. With 50 rows the remainder is 0
			// and the page stays 2.
			if (pageNav == -1) {
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			// Gives the 1-based first row of the page; for page 3 with 25 per page, 1 + 75 - 25 =
			// 51.
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			selectQuery.setRange(new Range(startCount, recPerPage));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			JSONArray array = new JSONArray();
			while (dataSet.next()) {
				JSONObject object = new JSONObject();
				object.put("OBJECT_NAME", dataSet.getValue("OBJECT_NAME"));
				object.put("SCHEDULE_ID", dataSet.getValue("SCHEDULE_ID"));
				if (dataSet.getValue("EXTENDED_PROPERTIES") != null) {
					object.put("EXTENDED_PROPERTIES", getExtProperties(
							new JSONArray(dataSet.getAsString("EXTENDED_PROPERTIES")), userSDF, rb));
				}
				object.put("OBJECT_GENERATION_ID", dataSet.getValue("OBJECT_GENERATION_ID"));
				object.put("TASK_INPUT_ID", dataSet.getValue("TASK_INPUT_ID"));
				object.put("IS_ENABLED", dataSet.getInt("ADMIN_STATUS") == 3);
				// The next run time is shown only for enabled schedules. It is parsed from the
				// stored text with a 1-24 hour pattern, then reformatted with the user's time-zone
				// format.
				if (object.optBoolean("IS_ENABLED")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					Date date = sdf.parse(dataSet.getAsString("SCHEDULE_TIME"));
					object.put("NEXT_SCHEDULE_TIME", userSDF.format(date));
				}
				array.put(object);
			}

			JSONObject navigation = new JSONObject();
			// END_COUNT counts the rows actually returned, so a last page of 10 rows at page 3
			// gives 50 + 10 = 60. Both counts are 0 when nothing matches.
			navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
			navigation.put("END_COUNT",
					(totalCount < 1) ? 0 : (recPerPage * pageNav) - recPerPage + array.length());
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			details.put("NAVIGATION", navigation);
			details.put("DELAYED_TASKS", array);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return details;
	}

	/**
	 * Returns COLUMNS, the localized header labels, and ROWS. Each row is a list of cells carrying
	 * VALUE, KEY and ROW_SPAN, so the caller can render merged cells. The history array is
	 * reversed in place before it is walked.
	 */
	private static JSONObject getExtProperties(JSONArray taskDetails, SimpleDateFormat userSDF,ADSResourceBundle adsrb) {
		JSONObject obj = new JSONObject();
		JSONUtil.reverseJSONArray(taskDetails);
		JSONArray result = new JSONArray(taskDetails.length());
		try {
			for (int i = 0; i < taskDetails.length(); i++) {
				JSONObject task = taskDetails.getJSONObject(i);

				// Stays "-" when the history entry has no EXECUTED_TIME.
				String executedTime = "-";
				if (task.has("EXECUTED_TIME")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					Date date = sdf.parse(task.optString("EXECUTED_TIME", null));
					executedTime = userSDF.format(date);
				}

				// Reset for each history entry, so only the first row built for that entry carries
				// the executed-time cell.
				boolean executedTimeAdded = false;
				if (task.has("DETAILS")) {
					JSONArray extProps = new JSONArray(task.optString("DETAILS", null));

					for (int itr = 0; itr < extProps.length(); itr++) {
						JSONObject extProp = extProps.getJSONObject(itr);
						String operationTitle = adsrb.getString(extProp.optString("OPERATION_TITLE", null));
						JSONArray executions = extProp.getJSONArray("STATUS");

						int noOfExecutions = executions.length();

						for (int j = 0; j < noOfExecutions; j++) {
							JSONArray columns = new JSONArray();
							JSONObject columnObj = new JSONObject();

							JSONObject resultObj = new JSONObject();
							JSONObject subOperation = executions.getJSONObject(j);

							StringBuilder attribs = new StringBuilder();
							if (subOperation.has("ATTRIBUTES")) {
								JSONArray attributesArr = subOperation.getJSONArray("ATTRIBUTES");

								for (int l = 0; l < attributesArr.length(); l++) {
									String attrib = attributesArr.getString(l);
									// Splits camel case into a resource key suffix. "displayName"
									// becomes "display_Name", then "display_name", and is looked
									// up as o365.audit.param_name.display_name.
									String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();

									attribs.append(adsrb.getString("o365.audit.param_name." + text));
									// Puts a comma between labels, with none after the last.
									if (l != attributesArr.length() - 1) {
										attribs.append(',');
									}
								}
							}

							if (!executedTimeAdded) {
								executedTimeAdded = true;
								columnObj.put("VALUE", executedTime);
								columnObj.put("KEY", "EXECUTED_TIME");
								int l=0;
								
								// The executed-time cell spans every status row of every operation
								// in this entry. For example, two operations with 2 and 3 statuses
								// give a span of 5.
								for(int m=0;m<extProps.length();m++) {
									JSONArray statusArr=extProps.getJSONObject(m).getJSONArray("STATUS");
									l+=statusArr.length();
								}								
								columnObj.put("ROW_SPAN", l);
								columns.put(columnObj);
								columnObj = new JSONObject();
							}

							// The operation title appears once, on its first status row, and spans
							// all of that operation's statuses.
							if (j == 0) {
								columnObj.put("VALUE", operationTitle);
								columnObj.put("KEY", "OPERATION_TITLE");
								columnObj.put("ROW_SPAN", noOfExecutions);
								columns.put(columnObj);
								columnObj = new JSONObject();
							}

							columnObj.put("VALUE", attribs.length() == 0 ? "-" : attribs);
							columnObj.put("KEY", "ATTRIBUTES");
							columnObj.put("ROW_SPAN", 1);
							columns.put(columnObj);
							columnObj = new JSONObject();

							// STATUS_TYPE must be present. Otherwise getInt throws, the outer
							// catch runs, and obj is returned without COLUMNS and ROWS, since
							// those are put only after the loop.
							columnObj.put("VALUE",
									InputHandlerImpl.constructMessage(subOperation.opt("MESSAGE"),
											subOperation.getInt("STATUS_TYPE"), adsrb,
											subOperation.opt("MESSAGE_RB_PARAMS")));
							columnObj.put("KEY", "MESSAGE");
							columnObj.put("ROW_SPAN", 1);
							columns.put(columnObj);

							resultObj.put("COLUMNS", columns);
							result.put(resultObj);
						}
					}
				}
			}
			JSONObject extPropColumns = new JSONObject();
			extPropColumns.put("EXECUTED_TIME",adsrb.getString("o365.common.text.executed_time"));
			extPropColumns.put("OPERATION_TITLE",adsrb.getString("o365.mgmt.name.opn_title"));
			extPropColumns.put("ATTRIBUTES",adsrb.getString("o365.mgmt.name.attribs"));
			extPropColumns.put("MESSAGE",adsrb.getString("o365.mgmt.name.msg"));
			obj.put("COLUMNS", extPropColumns);
			obj.put("ROWS", result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Delayed task -> getExtendedProps", e);
		}

		return obj;
	}

	public static void getDelayedTask(Long scheduleId) {
	}

	public static void doOperation(JSONObject requestDetails) {
	}

	/**
	 * Persists records only when scheduleId is null: an execution row owned by the default admin,
	 * the scheduler rows and the link row, all added in a single call. When scheduleId is given it
	 * returns that id unchanged. It returns null if anything throws.
	 */
	public static Long createDelayedTask(Long executionId, Long taskId, Long valueMapId, Long taskInputId,
			Long templateId, Long accountId, Long scheduleId) {
		Long schedId = null;
		try {
			JSONObject schedule = new JSONObject();
			if (scheduleId != null) {
				schedule.put("SCHEDULE_ID", scheduleId);
			}
			// The current time is appended so that repeated calls for the same execution get
			// different names, unless they fall in the same millisecond.
			schedule.put("SCHEDULE_NAME",
					"DELAYED_TASK_" + executionId + "_" + System.currentTimeMillis());
			schedule.put("DESCRIPTION", "Delayed task for automation");
			// A custom frequency repeating every 5 minutes; retryDelayedTask's log message relies
			// on this interval.
			schedule.put("REPEAT_FREQUENCY", "MINUTES");
			schedule.put("REPEAT_VALUE", 5);
			schedule.put("TASK_NAME", "O365DelayedTask");
			schedule.put("FREQUENCY",
					new JSONObject().put("SERVER_VALUE", "CUSTOM"));

			// The execution row, the scheduler rows filled in by populateScheduleTables and the
			// link row share one DataObject, so the add call stores them together.
			DataObject dataObject = new WritableDataObject();
			if (scheduleId == null) {
			Row execRow = new Row("O365TaskExecutionDetails");
			execRow.set("TASK_ID", taskId);
			execRow.set("VALUE_MAP_ID", valueMapId);
			execRow.set("TASK_INPUT_ID", taskInputId);
			execRow.set("TEMPLATE_ID", templateId);
			execRow.set("O365_ACCOUNT_ID", accountId);
			execRow.set("USER_ID", RoleHandler.getDefaultAdminUserId());
			execRow.set("TECHNICIAN_NAME", "admin");
			execRow.set("GENERATION_TIME", new Timestamp(System.currentTimeMillis()));
			execRow.set("STATUS_CODE", TaskStatusHandler.PROCESSED_INPUT);
			dataObject.addRow(execRow);

			Row scheduleRow = SchedulerUtil.populateScheduleTables(schedule, dataObject);
			Row row = new Row("O365DelayedTask");
			row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			row.set("TASK_EXECUTION_ID", execRow.get("TASK_EXECUTION_ID"));
			dataObject.addRow(row);

			CommonUtil.getPersistenceLite().add(dataObject);
			// The schedule id is read back from the schedule row after the add, and that is the
			// value returned.
			scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
			}
				schedId = scheduleId;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return schedId;
	}
	
	/**
	 * Links an existing execution to a new schedule, or reuses the schedule passed in. Either way
	 * it attaches the execution's paused objects to that schedule. When the schedule is new, the
	 * log line below still shows a null id. The id is returned even if the later update throws.
	 */
	public static Long createDelayedTask(Long executionId,Long scheduleId) {
		try {
			JSONObject schedule = new JSONObject();
			if (scheduleId != null) {
				schedule.put("SCHEDULE_ID", scheduleId);
			}
			String scheduleName = "DELAYED_TASK_" + executionId + "_" + System.currentTimeMillis();
			schedule.put("SCHEDULE_NAME", scheduleName);
			logger.info("Delayed schedule created for task execution id - "+executionId+". Schedule id - "+scheduleId+" , Schedule Name - "+scheduleName );
			schedule.put("DESCRIPTION","Delayed task for execution id:" + executionId);
			schedule.put("REPEAT_FREQUENCY", "MINUTES");
			schedule.put("REPEAT_VALUE", 5);
			schedule.put("TASK_NAME", "O365DelayedTask");
			schedule.put("FREQUENCY",new JSONObject().put("SERVER_VALUE", "CUSTOM"));

			DataObject dataObject = new WritableDataObject();
			if (scheduleId == null) {
			Row scheduleRow = SchedulerUtil.populateScheduleTables(schedule, dataObject);
			Row row = new Row("O365DelayedTask");
			row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			row.set("TASK_EXECUTION_ID", executionId);
			dataObject.addRow(row);

			CommonUtil.getPersistenceLite().add(dataObject);
			scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
			}
			
			// A subquery yields the execution's TASK_INPUT_ID, so the update can match that
			// input's objects without a separate read.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365TaskExecutionDetails"));

			subQuery.setCriteria(new Criteria(
					Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), executionId,
					QueryConstants.EQUAL));
			subQuery.addSelectColumn(
					Column.getColumn("O365TaskExecutionDetails", "TASK_INPUT_ID"));
			
			DerivedColumn column=new DerivedColumn("TASK_INPUT_ID", subQuery);
			
			UpdateQuery updateQuery=new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
			
			// Only objects of this input that are paused and have no schedule yet are moved onto
			// this schedule. Objects already held by another delayed schedule keep it.
			updateQuery.setCriteria(new Criteria(
					Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"),
					TaskStatus.getStatusCode(TaskStatus.PAUSE), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"),
							column,QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "SCHEDULE_ID"),null,QueryConstants.EQUAL)));
			
			updateQuery.setUpdateColumn("SCHEDULE_ID", scheduleId);
			
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return scheduleId;
	}

	/**
	 * Passes "" to enable and "0" to disable, through the framework scheduler's changeStatus.
	 */
	public static void enableDisableSchedule(Long scheduleId, Boolean isEnable) throws Exception {
		 com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleId,
					isEnable ? "" : "0");
	}

	/**
	 * Expects one delayed task row and its execution row for the schedule, and reads the first of
	 * each.
	 */
	public static void retryDelayedTask(Long scheduleId) throws Exception {
		List<String> tables = new ArrayList<String>();
		tables.add("O365DelayedTask");
		tables.add("O365TaskExecutionDetails");
		DataObject dObj = CommonUtil.getPersistenceLite().get(tables,
				new Criteria(Column.getColumn("O365DelayedTask", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Row execRow = dObj.getFirstRow("O365TaskExecutionDetails");

		logger.info("Checking task execution status while retrying delayed task. TASK_EXECUTION_ID="
				+ execRow.get("TASK_EXECUTION_ID") + "; STATUS_CODE=" + execRow.get("STATUS_CODE"));

		// If the execution is still running, this run returns before touching the retry count, and
		// the next 5-minute run checks again.
		if(TaskStatusHandler.RUNNING.equals(execRow.get("STATUS_CODE"))){
			logger.info("The retry delayed task schedule is postponed as the task is still executing. The schedule will retry after 5 minutes without increasing the retry count.");
			return;
		}

		Row row = dObj.getFirstRow("O365DelayedTask");
		// The increment is saved before the limit check. A count stored as 0 becomes 1 and then 2
		// on runs that requeue the task; on the next run it becomes 3, passes 2, and the schedule
		// is disabled without requeuing.
		Long retryCount = (Long) row.get("RETRY_COUNT");
		retryCount++;
		row.set("RETRY_COUNT", retryCount);
		dObj.updateRow(row);
		CommonUtil.getPersistenceLite().update(dObj);
		if (retryCount > 2) {
			DelayTaskUtil.enableDisableSchedule(scheduleId, false);
			return;
		}
		Long taskId = (Long) execRow.get("TASK_ID");
		Long accId = (Long) execRow.get("O365_ACCOUNT_ID");
		Long userId = (Long) execRow.get("USER_ID");

		// Rebuilds the task's properties from its definition and the stored execution. IS_RESUME
		// and SCHEDULE_ID let the ManagementTask continue the same execution for this schedule's
		// objects.
		JSONObject taskProps = TaskUtils.getTask(taskId);
		taskProps.put("OPERATION_DETAILS",
				TaskUtils.getOperationDetailsForTask(taskId, accId, true, userId));
		taskProps.put("TASK_EXECUTION_ID", execRow.get("TASK_EXECUTION_ID"));
		taskProps.put("TASK_INPUT_ID", execRow.get("TASK_INPUT_ID"));
		taskProps.put("VALUE_MAP_ID", execRow.get("VALUE_MAP_ID"));
		taskProps.put("O365_ACCOUNT_ID", accId);
		taskProps.put("TEMPLATE_ID", execRow.get("TEMPLATE_ID"));
		taskProps.put("TASK_ID", execRow.get("TASK_ID"));
		taskProps.put("USER_ID", execRow.get("USER_ID"));
		taskProps.put("IS_RESUME", true);
		taskProps.put("SCHEDULE_ID", scheduleId);
		
		// Clears IS_PROCESSED on this input's objects held by this schedule, so the resumed task
		// picks them up again. This must run before the task is queued.
		UpdateQuery updateQuery=new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
		updateQuery.setUpdateColumn("IS_PROCESSED", false);
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), true,QueryConstants.EQUAL)
				.and((new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), execRow.get("TASK_INPUT_ID"),QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL))));
		
		CommonUtil.getPersistenceLite().update(updateQuery);
		
		// The task is handed to the management thread pool's queue rather than run on this thread.
		ManagementTask mgmtTask = new ManagementTask(taskProps);
		ManagementThreadPool.addTaskToQueue(mgmtTask);
	}
}
