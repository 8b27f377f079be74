package com.calvodex.o365.server.scheduler;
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
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.util.FileUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static String[] unsupportedReportMenus = new String[0];
    private static Long scheduleListTableSetterId = null;
    private static Long scheduleHistoryTableSetterId = null;
    private static Long scheduleHistoryDetailsTableSetterId = null;
    private static Long productSchedulersTableSetterId = null;
    private static Long productSchedulersHistoryTableSetterId = null;
    private static Long productSchedulersHistoryDetailsTableSetterId = null;
    private static List<String> unsupportedScheduleFeatures = new ArrayList<>();

    static
    {
        try
        {
            String unsupportedSchMenus = StringUtils.join(new String[]{"REPORT_FROM_CSV", ProductHandler.getIntegrationParam("UNSUPPORTED_SCH_REPORT_MENUS", "")}, ",");
            unsupportedReportMenus = unsupportedSchMenus.split(",");
            scheduleListTableSetterId = TableSetterHandler.getTableIDFromName("SCHEDULE_LIST");
            scheduleHistoryTableSetterId = TableSetterHandler.getTableIDFromName("SCHEDULE_HISTORY");
            scheduleHistoryDetailsTableSetterId = TableSetterHandler.getTableIDFromName("SCHEDULE_HISTORY_DETAILS");
            productSchedulersTableSetterId = TableSetterHandler.getTableIDFromName("PRODUCT_SCHEDULERS");
            productSchedulersHistoryTableSetterId = TableSetterHandler.getTableIDFromName("PRODUCT_SCHEDULERS_HISTORY");
            productSchedulersHistoryDetailsTableSetterId = TableSetterHandler.getTableIDFromName("PRODUCT_SCHEDULERS_HISTORY_DETAILS");
            unsupportedScheduleFeatures = Arrays.asList(ProductHandler.getIntegrationParam("UNSUPPORTED_SCHEDULE_FEATURES", "").split(","));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while fetching table Setter Id ",e);
        }
    }

    public static JSONObject getScheduleDetails(Long scheduleId) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("O365ScheduleReports");
        DataObject obj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId, 0));
        ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) obj.getFirstRow("O365ScheduleReports").get("MODULE"));
        return getScheduleDetails(module, scheduleId, null);
    }

    public static JSONObject getScheduleDetails(ScheduleConstants.Module module, Long scheduleId, Long userId) throws Exception
    {
        JSONObject scheduleDetails = new JSONObject();
        try
        {
            List<String> tables = new ArrayList<>();
            tables.add("Schedule");
            tables.add("Periodic");
            tables.add("Calendar");
            tables.add("Task_Input");
            tables.add("Default_Task_Input");
            tables.add("Scheduled_Task");
            tables.add("O365ScheduleReports");
            tables.add(module.getMappingTable());

            List<String> optionals = new ArrayList<>();
            optionals.add("Calendar");
            optionals.add("Periodic");
            optionals.add("Task_Input");
            optionals.add("Default_Task_Input");
            optionals.add("Scheduled_Task");

            Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports","SCHEDULE_ID"), scheduleId, 0);
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, criteria);
            if(!dObj.isEmpty())
            {
                Row scheduleRow = dObj.getFirstRow("Schedule");
                Row scheduleReportRow = dObj.getFirstRow("O365ScheduleReports");

                scheduleDetails.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                scheduleDetails.put("SCHEDULE_REPORT_ID", scheduleReportRow.get("SCHEDULE_REPORT_ID"));
                scheduleDetails.put("SCHEDULE_NAME", scheduleReportRow.get("SCHEDULE_NAME"));
                scheduleDetails.put("DESCRIPTION", scheduleReportRow.get("DESCRIPTION"));
                scheduleDetails.put("MODULE", scheduleReportRow.get("MODULE"));
                scheduleDetails.put("SCHEDULER_TYPE", scheduleReportRow.get("SCHEDULER_TYPE"));
                scheduleDetails.put("O365_ACCOUNT_ID", scheduleReportRow.get("O365_ACCOUNT_ID"));
                scheduleDetails.put("CATEGORY", scheduleReportRow.get("CATEGORY"));
                scheduleDetails.put("FILE_FORMAT", scheduleReportRow.get("FILE_FORMAT"));
                scheduleDetails.put("FILE_STORAGE_PATH", scheduleReportRow.get("FILE_STORAGE_PATH"));
                scheduleDetails.put("COMPRESS_FILE", scheduleReportRow.get("COMPRESS_FILE"));
                scheduleDetails.put("NOTIFICATION_TYPE", scheduleReportRow.get("NOTIFICATION_TYPE"));
                scheduleDetails.put("IS_DEFAULT", scheduleReportRow.get("IS_DEFAULT"));
                scheduleDetails.put("DONT_SEND_EMPTY_REPORTS", scheduleReportRow.get("DONT_SEND_EMPTY_REPORTS"));
                scheduleDetails.put("USER_ID",scheduleReportRow.get("USER_ID"));
                JSONArray selectedReportIds = new JSONArray();
                HashMap<Long, String> reportVsExportNames = new HashMap<>();
                Iterator mappedTableRows = dObj.getRows(module.getMappingTable());
                while (mappedTableRows.hasNext()) {
                    Row mappedTableRow = (Row) mappedTableRows.next();
                    selectedReportIds.put(mappedTableRow.get(module.getKeyColumn()));
                    reportVsExportNames.put((Long)mappedTableRow.get(module.getKeyColumn()), (String) mappedTableRow.get("EXPORT_NAME"));
                }
                scheduleDetails.put("SELECTED_REPORT_IDS", selectedReportIds);
                scheduleDetails.put("REPORT_DETAILS", (Object) reportVsExportNames);

                JSONObject scheduleBean = SchedulerUtil.toScheduleDetails(dObj, userId, (Long) scheduleReportRow.get("START_TIME"));
                scheduleDetails.put("SCHEDULE_TIME", scheduleBean);
                scheduleDetails.put("MAIL_TEMPLATES", getMailTemplates((Long)scheduleReportRow.get("SCHEDULE_REPORT_ID"), false,  null));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return scheduleDetails;
    }

    public static JSONObject saveScheduler(JSONObject scheduleDetails) throws JSONException
    {
        JSONObject status = new JSONObject();
        Boolean isUpdate=scheduleDetails.has("SCHEDULE_ID");
        Long userId = scheduleDetails.getLong("USER_ID");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        try
        {
            ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
            Criteria duplicateCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_NAME"), scheduleDetails.get("SCHEDULE_NAME"), 0, false);
            duplicateCriteria = isUpdate ? duplicateCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), scheduleDetails.get("SCHEDULE_REPORT_ID"), 1)) : duplicateCriteria;
            DataObject duplicateObj = CommonUtil.getPersistenceLite().get("O365ScheduleReports", duplicateCriteria);
            boolean preValidationSucess = true;
            if (checkDeprecatedReportsSelected(scheduleDetails, status))
            {
                preValidationSucess = false;
            }
            else if (!duplicateObj.isEmpty())
            {
                status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.schedule_name_exists"));
                preValidationSucess = false;
            }
            else if(!scheduleDetails.optString("FILE_FORMAT", null).equalsIgnoreCase("NONE"))
            {
                if(FileUtil.isPathRestricted(scheduleDetails.optString("FILE_STORAGE_PATH",null)))
                {
                    logger.log(Level.INFO, "File Storage path is restricted. ");
                    status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.file_path_restricted"));
                    preValidationSucess = false;
                }
                if(!FileUtil.checkFolderPermission(scheduleDetails.optString("FILE_STORAGE_PATH",null)))
                {
                    logger.log(Level.INFO, "Unable to create file in the given storage path");
                    status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.file_permission_error"));
                    preValidationSucess = false;
                }
            }
            if (preValidationSucess)
            {
                DataObject scheduleDo = null;
                if (isUpdate)
                {
                    isModifyPermissionAllowed(scheduleDetails.getLong("SCHEDULE_ID"), userId);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
                    query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                    query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                    query.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                    query.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                    query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
                    query.addJoin(new Join("Task_Input", "Default_Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1));
                    query.addJoin(new Join("O365ScheduleReports", module.getMappingTable(), new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, 2));
                    query.addJoin(new Join(module.getMappingTable(), module.getParamTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, 1));
                    query.addJoin(new Join(module.getMappingTable(), module.getCustomColumnsTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, 1));
                    query.addSelectColumn(Column.getColumn("Schedule", "*"));
                    query.addSelectColumn(Column.getColumn("Calendar", "*"));
                    query.addSelectColumn(Column.getColumn("Periodic", "*"));
                    query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
                    query.addSelectColumn(Column.getColumn("Default_Task_Input", "*"));
                    query.addSelectColumn(Column.getColumn("Task_Input", "*"));
                    query.addSelectColumn(Column.getColumn("O365ScheduleReports", "*"));
                    query.addSelectColumn(Column.getColumn(module.getMappingTable(), "*"));
                    query.addSelectColumn(Column.getColumn(module.getParamTable(), "*"));
                    query.addSelectColumn(Column.getColumn(module.getCustomColumnsTable(), "*"));
                    query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleDetails.getLong("SCHEDULE_ID"), 0));
                    scheduleDo = CommonUtil.getPersistenceLite().get(query);
                }
                else
                {
                    scheduleDo = new WritableDataObject();
                }

                JSONObject scheduleTimeProps = scheduleDetails.getJSONObject("SCHEDULE_TIME");
                scheduleTimeProps.put("SCHEDULE_ID", scheduleDetails.opt("SCHEDULE_ID"));
                scheduleTimeProps.put("TASK_NAME", "ScheduleReportsTask");
                scheduleTimeProps.put("SCHEDULE_NAME", "Schedule_" + System.currentTimeMillis());
                scheduleTimeProps.put("USER_ID", userId);
                SchedulerUtil.populateScheduleTables(scheduleTimeProps, scheduleDo);
                populateScheduleReportTable(scheduleDetails, scheduleDo);
                populateScheduleMappingTable(scheduleDetails, scheduleDo, isUpdate);
                populateScheduleParamTable(scheduleDetails, scheduleDo, isUpdate);
                populateScheduleColumnsTable(scheduleDetails, scheduleDo);
                if (isUpdate)
                {
                    CommonUtil.getPersistence(new boolean[0]).update(scheduleDo);
                    status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.schedule_update_success"));
                }
                else
                {
                    CommonUtil.getPersistence(new boolean[0]).add(scheduleDo);
                    status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.schedule_add_success"));
                }
                Long scheduleReportId = Long.parseLong(String.valueOf(scheduleDo.getFirstRow("O365ScheduleReports").get("SCHEDULE_REPORT_ID")));
                if(ScheduleConstants.NotificationType.DONT_NOTIFY.getValue() != scheduleDetails.getInt("NOTIFICATION_TYPE"))
                {
                    manageMailTemplates(scheduleReportId, scheduleDetails.getJSONArray("MAIL_TEMPLATES"));
                }
                else
                {
                    manageMailTemplates(scheduleReportId, null);
                }
                addScheduleHDTAudit(module, isUpdate ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED, scheduleDetails.optString("SCHEDULE_NAME", null), Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null), "o365.common.text.success");
            }
        }
        catch (DataAccessException dataAccessException)
        {
            status.put("eSTATUS", DBUtil.getCustomDBErrorMessage(dataAccessException.getMessage()));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", isUpdate ? rb.getString("o365.admin.schedule_reports.schedule_update_failure") : rb.getString("o365.admin.schedule_reports.schedule_add_failure") );
        }
        return status;
    }

    private static boolean checkDeprecatedReportsSelected(JSONObject scheduleDetails, JSONObject status) throws Exception
    {
        boolean exists = false;
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
        SelectQuery selectQuery = null;
        String tableName = null;
        String columnName = null;
        JSONArray selectedReportIds = scheduleDetails.optJSONArray("SELECTED_REPORT_IDS");
        if(module == ScheduleConstants.Module.REPORT)
        {
            tableName = "O365Reports";
            columnName = "DISPLAY_NAME";
            selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), Integer.valueOf(0), 1)
                    .and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), JSONUtil.toLongArray(selectedReportIds), 8)));
        }
        else if(module == ScheduleConstants.Module.MONITOR)
        {
            tableName = "O365MonitorReportProfiles";
            columnName = "REPORT_PROFILE_NAME";
            selectQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            selectQuery.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), Integer.valueOf(0), 1)
                    .and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), JSONUtil.toLongArray(selectedReportIds), 8)));
        }
        else
        {
            tableName = "O365ReportProfiles";
            columnName = "REPORT_PROFILE_NAME";
            selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            selectQuery.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), Integer.valueOf(0), 1)
                    .and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), JSONUtil.toLongArray(selectedReportIds), 8)));
        }
        selectQuery.addSelectColumn(Column.getColumn(tableName,"*"));
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONArray messages = new JSONArray();
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        Iterator<Row> rows = dataObject.getRows(tableName);
        while(rows.hasNext())
        {
            Row row = rows.next();
            exists = true;
            JSONObject reason = new JSONObject();
            reason.put("VALUE", rb.getString((String) row.get(columnName)));
            messages.put(reason);
        }
        if(exists)
        {
            status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.deprecated_reports_warning"));
            status.put("LIST", messages);
        }
        return exists;
    }

    private static void populateScheduleReportTable(JSONObject scheduleDetails, DataObject scheduleDo) throws JSONException, DataAccessException
    {
        Boolean isOld = scheduleDo.containsTable("O365ScheduleReports");
        Row scheduleReportRow = isOld ? scheduleDo.getFirstRow("O365ScheduleReports") : new Row("O365ScheduleReports");
        List<String> columns = scheduleReportRow.getColumns();
        for (String column : columns)
        {
            switch (column)
            {
                case "MODIFICATION_TIME":
                    scheduleReportRow.set(column, System.currentTimeMillis());
                    break;
                case "CREATION_TIME":
                    if (!isOld)
                    {
                        scheduleReportRow.set(column, System.currentTimeMillis());
                    }
                    break;
                case "SCHEDULE_ID":
                    if (!isOld)
                    {
                        scheduleReportRow.set("SCHEDULE_ID", scheduleDo.getFirstRow("Schedule").get("SCHEDULE_ID"));
                    }
                    break;
                case "USER_ID":
                    if(!isOld && scheduleDetails.has(column)) {
                        scheduleReportRow.set(column, scheduleDetails.get(column));
                    }
                    break;
                case "MODULE":
                    scheduleReportRow.set(column, ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null)).getValue());
                    break;
                case "SCHEDULER_TYPE":
                    scheduleReportRow.set(column, scheduleDetails.optString("FILE_FORMAT", null).equalsIgnoreCase("NONE") ? ScheduleConstants.ScheduleType.RUN_ONLY.getValue() : ScheduleConstants.ScheduleType.RUN_AND_EXPORT.getValue());
                    break;
                case "START_TIME":
                    if (scheduleDetails.getJSONObject("SCHEDULE_TIME").has("START_DATE"))
                    {
                        // shift the start date from the user's time zone to the server's
                        Long offsetInSeconds = TimeZoneHandler.getOffsetInMintes(TimeZoneHandler.getSimpleDateFormat(scheduleDetails.getLong("USER_ID")).getTimeZone(), TimeZone.getDefault()) * 60L * 1000L;
                        scheduleReportRow.set(column, scheduleDetails.getJSONObject("SCHEDULE_TIME").getLong("START_DATE") + offsetInSeconds);
                    }
                    break;
                default:
                    if (scheduleDetails.has(column))
                    {
                        scheduleReportRow.set(column, scheduleDetails.get(column));
                    }
                    break;
            }
        }
        if (isOld)
        {
            scheduleDo.updateRow(scheduleReportRow);
        }
        else
        {
            scheduleDo.addRow(scheduleReportRow);
        }
    }
}
