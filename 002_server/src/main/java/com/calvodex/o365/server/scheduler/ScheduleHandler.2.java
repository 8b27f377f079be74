package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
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

    // ========== populateScheduleMappingTable ==========
    private static void populateScheduleMappingTable(JSONObject scheduleDetails, DataObject scheduleDo, final Boolean isUpdate) throws JSONException, DataAccessException {
        // MODULE must name a constant of ScheduleConstants.Module. valueOf throws when it does not
        // match, and also when the key is missing and optString returns null.
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
        final Object scheduleReportId = scheduleDo.getFirstRow("O365ScheduleReports").get("SCHEDULE_REPORT_ID");

        final JSONArray selectedReportIds = scheduleDetails.getJSONArray("SELECTED_REPORT_IDS");
        final JSONObject selectedComponentValues = scheduleDetails.getJSONObject("SELECTED_COMPONENT_VALUES");
        for (int index = 0; index < selectedReportIds.length(); index++) {
            final Long reportId = selectedReportIds.getLong(index);

            // The export name comes from the per-report component values, keyed by the report id
            // in string form. A report with no entry there gets null, and then any stored
            // EXPORT_NAME is left as it was.
            final String exportName = selectedComponentValues.has(String.valueOf(reportId))
                    ? selectedComponentValues.getJSONObject(String.valueOf(reportId)).optString("EXPORT_NAME", null)
                    : null;
            // Existing rows are found in scheduleDo by schedule report id plus report key. They
            // are updated in place, so their mapping id stays stable for the parameter and column
            // rows that point at it.
            Boolean isOld = true;
            Row reportTableRow = scheduleDo.getRow(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, 0)
                    .and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), reportId, 0)));
            if (reportTableRow == null) {
                isOld = false;
                reportTableRow = new Row(module.getMappingTable());
            }
            reportTableRow.set("SCHEDULE_REPORT_ID", scheduleReportId);
            reportTableRow.set(module.getKeyColumn(), reportId);
            if (exportName != null) {
                reportTableRow.set("EXPORT_NAME", exportName);
            }
            if (isOld) {
                scheduleDo.updateRow(reportTableRow);
            } else {
                scheduleDo.addRow(reportTableRow);
            }
        }
        // On update, mapping rows whose report key is outside SELECTED_REPORT_IDS are removed from
        // the DataObject.
        if (isUpdate) {
            // drop mappings of reports that are no longer selected
            scheduleDo.deleteRows(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), CollectionUtil.getJSONToLongArray(selectedReportIds).toArray(), 9));
        }
    }

    private static void populateScheduleParamTable(JSONObject scheduleDetails, DataObject scheduleDo, Boolean isUpdate) throws JSONException, DataAccessException {
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
        final JSONObject selectedComponentValues = scheduleDetails.getJSONObject("SELECTED_COMPONENT_VALUES");
        final Iterator reportIds = selectedComponentValues.keys();
        while (reportIds.hasNext()) {
            String reportId = (String) reportIds.next();
            if (selectedComponentValues.getJSONObject(reportId).has("PARAM_VALUE_MAP")) {
                // This expects the mapping row for this report to be in scheduleDo already, so
                // populateScheduleMappingTable must run first. A key in SELECTED_COMPONENT_VALUES
                // that is not among the selected reports finds no row, and get() on that null
                // fails. The lookup matches on the report key only, so it relies on scheduleDo
                // holding one schedule's mappings.
                Object scheduleMappingId = scheduleDo.getRow(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), Long.parseLong(reportId), 0)).get(module.getMappingColumn());
                JSONObject paramValueMap = selectedComponentValues.getJSONObject(reportId).getJSONObject("PARAM_VALUE_MAP");
                Iterator paramValueIterator = paramValueMap.keys();
                List<String> paramNames = new ArrayList<String>();
                while (paramValueIterator.hasNext()) {
                    String paramName = (String) paramValueIterator.next();
                    paramNames.add(paramName);
                    final Criteria paramValueCriteria = new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), scheduleMappingId, 0).and(new Criteria(Column.getColumn(module.getParamTable(), "PARAM_NAME"), paramName, 0));
                    Row paramTableRow = scheduleDo.getRow(module.getParamTable(), paramValueCriteria);
                    Boolean isOld = true;
                    if (paramTableRow == null) {
                        paramTableRow = new Row(module.getParamTable());
                        isOld = false;
                    }
                    paramTableRow.set(module.getMappingColumn(), scheduleMappingId);
                    paramTableRow.set("PARAM_NAME", paramName);
                    paramTableRow.set("PARAM_VALUE", paramValueMap.get(paramName));
                    if (isOld) {
                        scheduleDo.updateRow(paramTableRow);
                    } else {
                        scheduleDo.addRow(paramTableRow);
                    }
                }
                if (isUpdate) {
                    // This prunes parameters only under the same mapping id, and only for reports
                    // whose entry carries PARAM_VALUE_MAP. A report listed without PARAM_VALUE_MAP
                    // keeps its stored parameters untouched.
                    scheduleDo.deleteRows(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), scheduleMappingId, 0).and(new Criteria(Column.getColumn(module.getParamTable(), "PARAM_NAME"), paramNames.toArray(), 9)));
                }
            }
        }
    }

    private static void populateScheduleColumnsTable(JSONObject scheduleDetails, DataObject scheduleDo) throws JSONException, DataAccessException {
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));

        final JSONObject selectedComponentValues = scheduleDetails.getJSONObject("SELECTED_COMPONENT_VALUES");
        final Iterator reportIds = selectedComponentValues.keys();
        while (reportIds.hasNext()) {
            String reportId = (String) reportIds.next();
            if (selectedComponentValues.getJSONObject(reportId).has("SELECTED_COLUMNS")) {
                // As in the parameter table, this needs the mapping row added earlier in the same
                // DataObject. Its mapping column value may still be the placeholder the DataObject
                // gives new rows until they are persisted.
                Object scheduleMappingId = scheduleDo.getRow(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), Long.parseLong(reportId), 0)).get(module.getMappingColumn());
                final JSONArray selectedColumns = selectedComponentValues.getJSONObject(reportId).getJSONArray("SELECTED_COLUMNS");
                final List<Long> columnIds = new ArrayList<Long>();
                for (int i = 0; i < selectedColumns.length(); i++) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    columnIds.add(column.getLong("COLUMN_ID"));
                    final Criteria customColumnCriteria = new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), scheduleMappingId, 0).and(new Criteria(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_ID"), column.get("COLUMN_ID"), 0));
                    Row customColumnRow = scheduleDo.getRow(module.getCustomColumnsTable(), customColumnCriteria);
                    Boolean isOld = true;
                    if (customColumnRow == null) {
                        customColumnRow = new Row(module.getCustomColumnsTable());
                        isOld = false;
                    }
                    customColumnRow.set(module.getMappingColumn(), scheduleMappingId);
                    customColumnRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                    customColumnRow.set("COLUMN_INDEX", column.get("COLUMN_INDEX"));
                    // SORT_ASC is stored as true only for "asc", matched case-insensitively. Any
                    // other present value becomes false, and an absent key stores null.
                    customColumnRow.set("SORT_ASC", column.has("SORT_ASC") ? Boolean.valueOf("asc".equalsIgnoreCase(column.optString("SORT_ASC"))) : null);
                    if (isOld) {
                        scheduleDo.updateRow(customColumnRow);
                    } else {
                        scheduleDo.addRow(customColumnRow);
                    }
                }
                // Custom-column rows for this mapping whose COLUMN_ID is not in the submitted list
                // are dropped on every call, not only on update. An empty SELECTED_COLUMNS array
                // therefore leaves columnIds empty, and the exclusion list sent to the delete is
                // empty.
                scheduleDo.deleteRows(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), scheduleMappingId, 0).and(new Criteria(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_ID"), columnIds.toArray(), 9)));
            }
        }
    }

    // ========== copyScheduler ==========
    public static JSONObject copyScheduler(final Long scheduleId, final String newScheduleName, final Long userId) throws Exception {
        JSONObject status = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // The name check passes false as the fourth argument, so it differs from the equality
            // checks that use the default form.
            DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_NAME"), newScheduleName, 0, false));
            if (!obj.isEmpty()) {
                status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.schedule_name_exists"));
            } else {
                // A permission failure here throws an exception. It ends up in the generic catch,
                // which only logs, so the returned status then has neither sSTATUS nor eSTATUS.
                isModifyPermissionAllowed(scheduleId, userId);
                // The module is read from the stored schedule rather than from the request. This
                // makes the joins below use that module's mapping, param and custom-column tables.
                final ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0)).getFirstRow("O365ScheduleReports").get("MODULE"));
                SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
                query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                query.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                query.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                query.addJoin(new Join("Task_Input", "Default_Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1));
                // This is the only join with type 2. The other joins use 1, so the optional tables
                // (param, columns, share, templates, time rows) may be absent without dropping the
                // schedule.
                query.addJoin(new Join("O365ScheduleReports", module.getMappingTable(), new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, 2));
                query.addJoin(new Join(module.getMappingTable(), module.getParamTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, 1));
                query.addJoin(new Join(module.getMappingTable(), module.getCustomColumnsTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, 1));
                query.addJoin(new Join("O365ScheduleReports", "O365ScheduleShare", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, 1));
                query.addJoin(new Join("O365ScheduleReports", "O365ScheduleReportVsNotificationTemplates", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, 1));
                query.addSelectColumn(Column.getColumn("Schedule", "*"));
                query.addSelectColumn(Column.getColumn("Calendar", "*"));
                query.addSelectColumn(Column.getColumn("Periodic", "*"));
                query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
                query.addSelectColumn(Column.getColumn("Task_Input", "*"));
                query.addSelectColumn(Column.getColumn("Default_Task_Input", "*"));
                query.addSelectColumn(Column.getColumn("O365ScheduleReports", "*"));
                query.addSelectColumn(Column.getColumn(module.getMappingTable(), "*"));
                query.addSelectColumn(Column.getColumn(module.getParamTable(), "*"));
                query.addSelectColumn(Column.getColumn(module.getCustomColumnsTable(), "*"));
                query.addSelectColumn(Column.getColumn("O365ScheduleShare", "*"));
                query.addSelectColumn(Column.getColumn("O365ScheduleReportVsNotificationTemplates", "*"));
                query.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0));
                DataObject oldDO = CommonUtil.getPersistenceLite().get(query);
                // An unknown scheduleId usually fails earlier, at the module lookup. This branch
                // covers a query that still returns nothing.
                if (oldDO.isEmpty()) {
                    status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.schedule_not_found"));
                } else {
                    DataObject newDO = new WritableDataObject();
                    final Long accountId = (Long) oldDO.getFirstRow("O365ScheduleReports").get("O365_ACCOUNT_ID");
                    Long currentTimeinMillis = System.currentTimeMillis();
                    Row scheduleRow = new Row("Schedule");
                    // The internal Schedule name is made unique with the current time. The
                    // user-facing name goes on O365ScheduleReports instead.
                    scheduleRow.set("SCHEDULE_NAME", "Schedule_" + System.currentTimeMillis());
                    scheduleRow.set("DESCRIPTION", oldDO.getFirstValue("Schedule", "DESCRIPTION"));
                    newDO.addRow(scheduleRow);
                    // Reading SCHEDULE_ID after addRow gives the id assigned to the new Schedule
                    // row inside newDO. Every dependent row below links through this value, so it
                    // must come after the addRow.
                    Object newScheduleId = scheduleRow.get("SCHEDULE_ID");
                    // The Calendar row is copied when one is present with a REPEAT_FREQUENCY.
                    // Otherwise the Periodic row is used. Line 194 must repeat the same test so
                    // the new row's table matches the source row.
                    Row timeRow = oldDO.getRows("Calendar").hasNext() && oldDO.getFirstValue("Calendar", "REPEAT_FREQUENCY") != null ? oldDO.getFirstRow("Calendar") : oldDO.getFirstRow("Periodic");
                    Row newTimeRow = oldDO.getRows("Calendar").hasNext() && oldDO.getFirstValue("Calendar", "REPEAT_FREQUENCY") != null ? new Row("Calendar") : new Row("Periodic");
                    // Primary key columns are skipped so the new row gets fresh keys. SCHEDULE_ID
                    // is handled first because it is re-pointed to the new schedule rather than
                    // left out.
                    List<String> pkColumns = timeRow.getPKColumns();
                    for (String colName : timeRow.getColumns()) {
                        if (colName.equalsIgnoreCase("SCHEDULE_ID")) {
                            newTimeRow.set(colName, newScheduleId);
                        } else if (!pkColumns.contains(colName)) {
                            newTimeRow.set(colName, timeRow.get(colName));
                        }
                    }
                    newDO.addRow(newTimeRow);
                    Row taskInputRow = oldDO.getFirstRow("Task_Input");
                    Row newTaskInputRow = new Row("Task_Input");
                    pkColumns = taskInputRow.getPKColumns();
                    for (String colName : taskInputRow.getColumns()) {
                        if (colName.equalsIgnoreCase("SCHEDULE_ID")) {
                            newTaskInputRow.set(colName, newScheduleId);
                        } else if (!pkColumns.contains(colName)) {
                            newTaskInputRow.set(colName, taskInputRow.get(colName));
                        }
                    }
                    newDO.addRow(newTaskInputRow);
                    if (oldDO.containsTable("Default_Task_Input")) {
                        // Only the CUSTOM_TIME_PERIOD default input is carried over. Other
                        // Default_Task_Input rows of the source are not copied.
                        Row defaultTaskInputRow = oldDO.getRow("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "CUSTOM_TIME_PERIOD", 0));
                        if (defaultTaskInputRow != null) {
                            Row newDefaultTaskInputRow = new Row("Default_Task_Input");
                            for (String colName : defaultTaskInputRow.getColumns()) {
                                if (colName.equalsIgnoreCase("INSTANCE_ID")) {
                                    // The default input is re-pointed to the new Task_Input row's
                                    // INSTANCE_ID. That works only because newTaskInputRow was
                                    // added to newDO before this point.
                                    newDefaultTaskInputRow.set(colName, newTaskInputRow.get("INSTANCE_ID"));
                                } else {
                                    newDefaultTaskInputRow.set(colName, defaultTaskInputRow.get(colName));
                                }
                            }
                            newDO.addRow(newDefaultTaskInputRow);
                        }
                    }
                    Row taskRow = oldDO.getFirstRow("Scheduled_Task");
                    Row newTaskRow = new Row("Scheduled_Task");
                    for (String colName : taskRow.getColumns()) {
                        if (colName.equalsIgnoreCase("SCHEDULE_ID")) {
                            newTaskRow.set("SCHEDULE_ID", newScheduleId);
                        } else {
                            newTaskRow.set(colName, taskRow.get(colName));
                        }
                    }
                    // TASK_ID is taken from the source Task_Input row, so the copy runs the same
                    // task as the original.
                    newTaskRow.set("TASK_ID", taskInputRow.get("TASK_ID"));
                    newDO.addRow(newTaskRow);
                    Row schedulerRow = new Row("O365ScheduleReports");
                    Row schRow = oldDO.getFirstRow("O365ScheduleReports");
                    for (final String column : schRow.getColumns()) {
                        // SCHEDULE_REPORT_ID is left unset so the new row receives its own id.
                        // Mapping rows and template links below read that id back from
                        // schedulerRow.
                        if (!column.equalsIgnoreCase("SCHEDULE_REPORT_ID")) {
                            schedulerRow.set(column, schRow.get(column));
                        }
                    }
                    schedulerRow.set("SCHEDULE_ID", newScheduleId);
                    // A start time already in the past is moved to now, so the copy does not begin
                    // before it was created. For example, a START_TIME of 1000 with now at 5000
                    // becomes 5000.
                    if ((Long) schedulerRow.get("START_TIME") < currentTimeinMillis) {
                        schedulerRow.set("START_TIME", currentTimeinMillis);
                    }
                    schedulerRow.set("CREATION_TIME", currentTimeinMillis);
                    schedulerRow.set("USER_ID", AuthUtil.getUserCredential().getUserId());
                    schedulerRow.set("MODIFICATION_TIME", currentTimeinMillis);
                    // The copy starts unshared: VISIBILITY is NONE, and O365ScheduleShare rows are
                    // fetched but not copied.
                    schedulerRow.set("VISIBILITY", Integer.valueOf(ScheduleConstants.ShareType.NONE.getValue()));
                    schedulerRow.set("SCHEDULE_NAME", newScheduleName);
                    newDO.addRow(schedulerRow);
                    Iterator iterator = oldDO.getRows(module.getMappingTable());
                    while (iterator.hasNext()) {
                        final Row repData = (Row) iterator.next();
                        Row reportRow = new Row(module.getMappingTable());
                        for (final String column : repData.getColumns()) {
                            if (column.equalsIgnoreCase("SCHEDULE_REPORT_ID")) {
                                reportRow.set("SCHEDULE_REPORT_ID", schedulerRow.get("SCHEDULE_REPORT_ID"));
                            } else if (!column.equalsIgnoreCase(module.getMappingColumn())) {
                                reportRow.set(column, repData.get(column));
                            }
                        }
                        newDO.addRow(reportRow);
                        // Child rows are selected by the source mapping id. This keeps each
                        // report's parameters and columns with its own copied mapping.
                        Iterator itRows = oldDO.getRows(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), repData.get(module.getMappingColumn()), 0));
                        while (itRows.hasNext()) {
                            final Row repParamData = (Row) itRows.next();
                            Row reportParamRow = new Row(module.getParamTable());
                            for (final String column : repParamData.getColumns()) {
                                if (column.equalsIgnoreCase(module.getMappingColumn())) {
                                    reportParamRow.set(column, reportRow.get(column));
                                } else {
                                    reportParamRow.set(column, repParamData.get(column));
                                }
                            }
                            newDO.addRow(reportParamRow);
                        }
                        itRows = oldDO.getRows(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), repData.get(module.getMappingColumn()), 0));
                        while (itRows.hasNext()) {
                            final Row repParamData = (Row) itRows.next();
                            Row row = new Row(module.getCustomColumnsTable());
                            for (final String column : repParamData.getColumns()) {
                                if (column.equalsIgnoreCase(module.getMappingColumn())) {
                                    row.set(column, reportRow.get(column));
                                } else {
                                    row.set(column, repParamData.get(column));
                                }
                            }
                            newDO.addRow(row);
                        }
                    }
                    iterator = oldDO.getRows("O365ScheduleReportVsNotificationTemplates");
                    while (iterator.hasNext()) {
                        final Row templateRow = (Row) iterator.next();
                        final Row newTemplateRow = new Row("O365ScheduleReportVsNotificationTemplates");
                        newTemplateRow.set("SCHEDULE_REPORT_ID", schedulerRow.get("SCHEDULE_REPORT_ID"));
                        newTemplateRow.set("NOTIFICATION_TEMPLATE_ID", templateRow.get("NOTIFICATION_TEMPLATE_ID"));
                        newDO.addRow(newTemplateRow);
                    }
                    // All copied rows are written in one add of newDO. The audit entry is recorded
                    // only after that call returns.
                    CommonUtil.getPersistenceLite().add(newDO);
                    status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.copy_success"));
                    addScheduleHDTAudit(module, HDTAuditHandler.COPIED, newScheduleName, Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null), "o365.common.text.success");
                }
            }
        } catch (DataAccessException dataAccessException) {
            // Database errors become a user-facing eSTATUS message and are logged at INFO. Other
            // exceptions are logged without setting any status.
            status.put("eSTATUS", DBUtil.getCustomDBErrorMessage(dataAccessException.getMessage()));
            logger.log(Level.INFO, dataAccessException.getMessage(), dataAccessException);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }
}
