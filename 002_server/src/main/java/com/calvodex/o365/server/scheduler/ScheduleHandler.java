/*
 * Manages report schedules from end to end. It reads and saves a schedule's definition across the
 * scheduler tables and the O365ScheduleReports, mapping, parameter and custom-column tables. It
 * also copies, shares, enables, disables and deletes schedules, and builds the paged grids, menus
 * and categories the UI shows. A save validates first, then fills one DataObject in a fixed order
 * (time rows, report row, mapping rows, then parameter and column rows tied to mapping rows) and
 * persists it in a single add or update. Runs go through executeSchedule, which picks a
 * module-specific executor, while the audit, mail and download methods record and deliver each
 * run's results.
 */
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
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import java.io.File;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.io.FileUtils;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import java.util.Map;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.calvodex.o365.server.authentication.account.UserHandler;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import com.calvodex.o365.server.db.ColumnDataType;
import com.adventnet.ds.query.GroupByClause;
import com.google.common.collect.BiMap;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.scheduler.ScheduleConstants.Module;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ScheduleType;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ShareType;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.license.LicenseManager;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.FilenameUtils;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import javax.mail.AuthenticationFailedException;

public class ScheduleHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Menu names hidden from the REPORT schedule menu; getScheduleMenu passes this array to a
     * NOT_IN on MENU_NAME, so every name listed here disappears from the report picker.
     */
    private static String[] unsupportedReportMenus = new String[0];
    /**
     * Ids of the six grids served by getReportData, resolved once by name in the static block.
     * getTableData, getTableQuery and the action builders compare against them with equals to
     * choose the query shape, the cell layout and the row keys, so they must be loaded before any
     * listing call.
     */
    private static Long scheduleListTableSetterId = null;
    private static Long scheduleHistoryTableSetterId = null;
    private static Long scheduleHistoryDetailsTableSetterId = null;
    private static Long productSchedulersTableSetterId = null;
    private static Long productSchedulersHistoryTableSetterId = null;
    private static Long productSchedulersHistoryDetailsTableSetterId = null;
    /**
     * Feature keys switched off through an integration parameter; setGlobalFilter checks it for
     * GLOBAL_FILTERS before offering the filter menu on the schedule list.
     */
    private static List<String> unsupportedScheduleFeatures = new ArrayList<>();

    static
    {
        try
        {
            // REPORT_FROM_CSV is always excluded, followed by any comma-separated names from the
            // UNSUPPORTED_SCH_REPORT_MENUS parameter, so a parameter of A,B gives the array
            // REPORT_FROM_CSV, A, B.
            String unsupportedSchMenus = StringUtils.join(new String[]{"REPORT_FROM_CSV", ProductHandler.getIntegrationParam("UNSUPPORTED_SCH_REPORT_MENUS", "")}, ",");
            unsupportedReportMenus = unsupportedSchMenus.split(",");
            // Lookups run in order inside one try block, so if one throws, it and every id
            // resolved after it keep their initial null and the failure is only logged.
            scheduleListTableSetterId = TableSetterHandler.getTableIDFromName("SCHEDULE_LIST");
            scheduleHistoryTableSetterId = TableSetterHandler.getTableIDFromName("SCHEDULE_HISTORY");
            scheduleHistoryDetailsTableSetterId = TableSetterHandler.getTableIDFromName("SCHEDULE_HISTORY_DETAILS");
            productSchedulersTableSetterId = TableSetterHandler.getTableIDFromName("PRODUCT_SCHEDULERS");
            productSchedulersHistoryTableSetterId = TableSetterHandler.getTableIDFromName("PRODUCT_SCHEDULERS_HISTORY");
            productSchedulersHistoryDetailsTableSetterId = TableSetterHandler.getTableIDFromName("PRODUCT_SCHEDULERS_HISTORY_DETAILS");
            // Arrays.asList returns a fixed-size view; the class only calls contains on it.
            unsupportedScheduleFeatures = Arrays.asList(ProductHandler.getIntegrationParam("UNSUPPORTED_SCHEDULE_FEATURES", "").split(","));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while fetching table Setter Id ",e);
        }
    }

    /**
     * Finds the module stored on the schedule's O365ScheduleReports row and delegates to the
     * three-argument form with no user id, which then reaches SchedulerUtil.toScheduleDetails as
     * null. executeSchedule uses this form to load the full definition before a run.
     */
    public static JSONObject getScheduleDetails(Long scheduleId) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("O365ScheduleReports");
        DataObject obj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL));
        // MODULE is kept as an Integer code in the table and turned back into the enum with
        // Module.getModule.
        ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) obj.getFirstRow("O365ScheduleReports").get("MODULE"));
        return getScheduleDetails(module, scheduleId, null);
    }

    /**
     * Every exception is logged at INFO and swallowed, so a missing schedule or a failed read
     * returns an empty or partly filled object; callers see missing keys rather than an error.
     */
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
            // The module decides which mapping table links the schedule report to its chosen
            // reports or profiles, so this one loader serves REPORT, AUDIT, ALERT and MONITOR
            // schedules alike.
            tables.add(module.getMappingTable());

            // The time and task tables are listed as optional so a schedule lacking one of them
            // still loads; Schedule, O365ScheduleReports and the module's mapping table are not in
            // this list.
            List<String> optionals = new ArrayList<>();
            optionals.add("Calendar");
            optionals.add("Periodic");
            optionals.add("Task_Input");
            optionals.add("Default_Task_Input");
            optionals.add("Scheduled_Task");

            Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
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
                // The id list and the id-to-export-name map are filled from the same mapping rows,
                // one entry per chosen report; a mapping row without EXPORT_NAME puts a null value
                // in the map.
                JSONArray selectedReportIds = new JSONArray();
                HashMap<Long, String> reportVsExportNames = new HashMap<>();
                Iterator mappedTableRows = dObj.getRows(module.getMappingTable());
                while (mappedTableRows.hasNext()) {
                    Row mappedTableRow = (Row) mappedTableRows.next();
                    selectedReportIds.put(mappedTableRow.get(module.getKeyColumn()));
                    reportVsExportNames.put((Long)mappedTableRow.get(module.getKeyColumn()), (String) mappedTableRow.get("EXPORT_NAME"));
                }
                scheduleDetails.put("SELECTED_REPORT_IDS", selectedReportIds);
                // The cast selects put(String, Object), so the HashMap is stored as it is, with
                // its Long keys, instead of being converted into a JSONObject.
                scheduleDetails.put("REPORT_DETAILS", (Object) reportVsExportNames);

                // START_TIME from the report row is handed to SchedulerUtil along with the loaded
                // time tables; the result becomes the SCHEDULE_TIME sub-object, the same shape
                // saveScheduler expects back when a schedule is edited.
                JSONObject scheduleBean = SchedulerUtil.toScheduleDetails(dObj, userId, (Long) scheduleReportRow.get("START_TIME"));
                scheduleDetails.put("SCHEDULE_TIME", scheduleBean);
                // Template properties only, without mail properties and without a user;
                // getMailTemplates returns null on error.
                scheduleDetails.put("MAIL_TEMPLATES", getMailTemplates((Long)scheduleReportRow.get("SCHEDULE_REPORT_ID"), false,  null));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return scheduleDetails;
    }

    /**
     * Validates and then inserts or updates one schedule from the client JSON, returning a status
     * holding either sSTATUS or eSTATUS with a localized message. The presence of SCHEDULE_ID
     * alone selects update mode, in which SCHEDULE_REPORT_ID is also needed for the duplicate
     * check. USER_ID is read before the try block, so a request without it throws JSONException to
     * the caller instead of yielding a status object.
     */
    public static JSONObject saveScheduler(JSONObject scheduleDetails) throws JSONException
    {
        JSONObject status = new JSONObject();
        Boolean isUpdate=scheduleDetails.has("SCHEDULE_ID");
        Long userId = scheduleDetails.getLong("USER_ID");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        try
        {
            // MODULE must be one of the enum names; valueOf on an unknown or missing name throws
            // and ends in the generic add or update failure message.
            ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
            // Looks for another O365ScheduleReports row with the same SCHEDULE_NAME; on update the
            // row being edited is excluded by SCHEDULE_REPORT_ID, so saving under the current name
            // is allowed.
            Criteria duplicateCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_NAME"), scheduleDetails.get("SCHEDULE_NAME"), QueryConstants.EQUAL, false);
            duplicateCriteria = isUpdate ? duplicateCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), scheduleDetails.get("SCHEDULE_REPORT_ID"), QueryConstants.NOT_EQUAL)) : duplicateCriteria;
            DataObject duplicateObj = CommonUtil.getPersistenceLite().get("O365ScheduleReports", duplicateCriteria);
            // Checks run in a fixed order and the first failing branch writes eSTATUS: deprecated
            // selections, then a name already in use, then the storage path. Any failure skips the
            // whole save.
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
                // Both path checks run every time; when both fail, the permission message written
                // second replaces the restricted-path message in eSTATUS.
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
                // On update, the current rows of every related table are loaded into one
                // DataObject so the populate methods below can find, change or delete rows in
                // place rather than inserting duplicates.
                if (isUpdate)
                {
                    // Throws for a non-admin who does not own the schedule; the generic catch
                    // turns that into the update failure message, and nothing is written.
                    isModifyPermissionAllowed(scheduleDetails.getLong("SCHEDULE_ID"), userId);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
                    query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("Task_Input", "Default_Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
                    // Only the mapping join is inner; parameter and custom-column rows hang off
                    // each mapping row through the module's mapping column and may be absent.
                    query.addJoin(new Join("O365ScheduleReports", module.getMappingTable(), new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.INNER_JOIN));
                    query.addJoin(new Join(module.getMappingTable(), module.getParamTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, Join.LEFT_JOIN));
                    query.addJoin(new Join(module.getMappingTable(), module.getCustomColumnsTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, Join.LEFT_JOIN));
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
                    query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
                    scheduleDo = CommonUtil.getPersistenceLite().get(query);
                }
                else
                {
                    // A new empty DataObject; the populate methods link its rows by reading keys
                    // back from rows they have already added.
                    scheduleDo = new WritableDataObject();
                }

                // SCHEDULE_TIME is changed in place with the fields SchedulerUtil needs. The
                // internal Schedule row gets a generated Schedule_<millis> name, while the name
                // the user typed lives only in O365ScheduleReports.
                JSONObject scheduleTimeProps = scheduleDetails.getJSONObject("SCHEDULE_TIME");
                scheduleTimeProps.put("SCHEDULE_ID", scheduleDetails.opt("SCHEDULE_ID"));
                scheduleTimeProps.put("TASK_NAME", "ScheduleReportsTask");
                scheduleTimeProps.put("SCHEDULE_NAME", "Schedule_" + System.currentTimeMillis());
                scheduleTimeProps.put("USER_ID", userId);
                // The order is required: the Schedule row must exist before the report row copies
                // its SCHEDULE_ID, the report row before mapping rows copy SCHEDULE_REPORT_ID, and
                // the mapping rows before the parameter and column steps look up their mapping
                // column value.
                SchedulerUtil.populateScheduleTables(scheduleTimeProps, scheduleDo);
                populateScheduleReportTable(scheduleDetails, scheduleDo);
                populateScheduleMappingTable(scheduleDetails, scheduleDo, isUpdate);
                populateScheduleParamTable(scheduleDetails, scheduleDo, isUpdate);
                populateScheduleColumnsTable(scheduleDetails, scheduleDo);
                if (isUpdate)
                {
                    // A single update or add persists every touched table together.
                    CommonUtil.getPersistence(new boolean[0]).update(scheduleDo);
                    status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.schedule_update_success"));
                }
                else
                {
                    CommonUtil.getPersistence(new boolean[0]).add(scheduleDo);
                    status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.schedule_add_success"));
                }
                // SCHEDULE_REPORT_ID is read again after persisting so a new schedule uses the key
                // assigned to its row; String.valueOf followed by parseLong accepts whatever
                // numeric type the row holds.
                Long scheduleReportId = Long.parseLong(String.valueOf(scheduleDo.getFirstRow("O365ScheduleReports").get("SCHEDULE_REPORT_ID")));
                // When notification is off, null is passed in place of the submitted list;
                // otherwise MAIL_TEMPLATES must be present in the request or getJSONArray throws.
                if(ScheduleConstants.NotificationType.DONT_NOTIFY.getValue() != scheduleDetails.getInt("NOTIFICATION_TYPE"))
                {
                    manageMailTemplates(scheduleReportId, scheduleDetails.getJSONArray("MAIL_TEMPLATES"));
                }
                else
                {
                    manageMailTemplates(scheduleReportId, null);
                }
                // The activity audit is written only on success, with the account name taken from
                // the account cache for O365_ACCOUNT_ID.
                addScheduleHDTAudit(module, isUpdate ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED, scheduleDetails.optString("SCHEDULE_NAME", null), Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null), "o365.common.text.success");
            }
        }
        catch (DataAccessException dataAccessException)
        {
            // Database errors are turned into a message by DBUtil; any other error gets the
            // generic add or update failure text chosen by isUpdate.
            status.put("eSTATUS", DBUtil.getCustomDBErrorMessage(dataAccessException.getMessage()));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", isUpdate ? rb.getString("o365.admin.schedule_reports.schedule_update_failure") : rb.getString("o365.admin.schedule_reports.schedule_add_failure") );
        }
        return status;
    }

    /**
     * Returns true, and fills status with eSTATUS plus a LIST of localized names, when any chosen
     * item has a DEPRECATION_STATUS other than 0. REPORT checks O365Reports directly, MONITOR
     * checks monitor profiles through O365MonitorProfileDetails, and every other module checks
     * report profiles through O365ProfileDetails.
     */
    private static boolean checkDeprecatedReportsSelected(JSONObject scheduleDetails, JSONObject status) throws Exception
    {
        boolean exists = false;
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
        SelectQuery selectQuery = null;
        String tableName = null;
        String columnName = null;
        // The chosen ids feed an IN clause after JSONUtil.toLongArray; for REPORT they are report
        // ids, for the other modules report or monitor profile ids.
        JSONArray selectedReportIds = scheduleDetails.optJSONArray("SELECTED_REPORT_IDS");
        if(module == ScheduleConstants.Module.REPORT)
        {
            tableName = "O365Reports";
            columnName = "DISPLAY_NAME";
            selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), Integer.valueOf(0), QueryConstants.NOT_EQUAL)
                    .and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), JSONUtil.toLongArray(selectedReportIds), QueryConstants.IN)));
        }
        else if(module == ScheduleConstants.Module.MONITOR)
        {
            tableName = "O365MonitorReportProfiles";
            columnName = "REPORT_PROFILE_NAME";
            selectQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            selectQuery.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), Integer.valueOf(0), QueryConstants.NOT_EQUAL)
                    .and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), JSONUtil.toLongArray(selectedReportIds), QueryConstants.IN)));
        }
        else
        {
            tableName = "O365ReportProfiles";
            columnName = "REPORT_PROFILE_NAME";
            selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            selectQuery.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), Integer.valueOf(0), QueryConstants.NOT_EQUAL)
                    .and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), JSONUtil.toLongArray(selectedReportIds), QueryConstants.IN)));
        }
        // Every column of the base table is selected so the display-name column chosen above is
        // present on each returned row.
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
            // Each stored name is a resource key, turned into text with the default bundle rather
            // than the requesting user's.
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

    /**
     * Fills the single O365ScheduleReports row, reusing the loaded row on update (isOld) or
     * creating one, by walking every column the table defines. Columns not named in the switch are
     * copied from a key of the same name in scheduleDetails when present, which is how
     * SCHEDULE_NAME, DESCRIPTION, FILE_FORMAT, O365_ACCOUNT_ID and the other plain fields reach
     * the row.
     */
    private static void populateScheduleReportTable(JSONObject scheduleDetails, DataObject scheduleDo) throws JSONException, DataAccessException
    {
        Boolean isOld = scheduleDo.containsTable("O365ScheduleReports");
        Row scheduleReportRow = isOld ? scheduleDo.getFirstRow("O365ScheduleReports") : new Row("O365ScheduleReports");
        List<String> columns = scheduleReportRow.getColumns();
        for (String column : columns)
        {
            switch (column)
            {
                // MODIFICATION_TIME is stamped on every save; CREATION_TIME only on insert.
                case "MODIFICATION_TIME":
                    scheduleReportRow.set(column, System.currentTimeMillis());
                    break;
                case "CREATION_TIME":
                    if (!isOld)
                    {
                        scheduleReportRow.set(column, System.currentTimeMillis());
                    }
                    break;
                // Set only on insert, from the Schedule row populateScheduleTables has just added;
                // an existing report row keeps its link.
                case "SCHEDULE_ID":
                    if (!isOld)
                    {
                        scheduleReportRow.set("SCHEDULE_ID", scheduleDo.getFirstRow("Schedule").get("SCHEDULE_ID"));
                    }
                    break;
                // The owner is fixed when the schedule is created, so an edit by another user
                // leaves USER_ID unchanged.
                case "USER_ID":
                    if(!isOld && scheduleDetails.has(column)) {
                        scheduleReportRow.set(column, scheduleDetails.get(column));
                    }
                    break;
                case "MODULE":
                    scheduleReportRow.set(column, ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null)).getValue());
                    break;
                // Derived rather than copied: FILE_FORMAT NONE gives RUN_ONLY and any other format
                // gives RUN_AND_EXPORT.
                case "SCHEDULER_TYPE":
                    scheduleReportRow.set(column, scheduleDetails.optString("FILE_FORMAT", null).equalsIgnoreCase("NONE") ? ScheduleConstants.ScheduleType.RUN_ONLY.getValue() : ScheduleConstants.ScheduleType.RUN_AND_EXPORT.getValue());
                    break;
                case "START_TIME":
                    // Without START_DATE the column keeps its stored value on update and stays
                    // unset on insert.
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
        // updateRow marks the loaded row as changed; addRow queues a new row for insert.
        if (isOld)
        {
            scheduleDo.updateRow(scheduleReportRow);
        }
        else
        {
            scheduleDo.addRow(scheduleReportRow);
        }
    }

    // ========== populateScheduleMappingTable ==========
    private static void populateScheduleMappingTable(JSONObject scheduleDetails, DataObject scheduleDo, final Boolean isUpdate) throws JSONException, DataAccessException {
        // Upserts one mapping row per id in SELECTED_REPORT_IDS, keyed by SCHEDULE_REPORT_ID and
        // the module's key column. SELECTED_COMPONENT_VALUES is required even when empty, since
        // getJSONObject throws without it. On update, stored ids 1, 2 and 3 with a selection of 2
        // and 4 leave 2 updated, add 4 and remove 1 and 3.
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
        final Object scheduleReportId = scheduleDo.getFirstRow("O365ScheduleReports").get("SCHEDULE_REPORT_ID");

        final JSONArray selectedReportIds = scheduleDetails.getJSONArray("SELECTED_REPORT_IDS");
        final JSONObject selectedComponentValues = scheduleDetails.getJSONObject("SELECTED_COMPONENT_VALUES");
        for (int index = 0; index < selectedReportIds.length(); index++) {
            final Long reportId = selectedReportIds.getLong(index);

            // Per-report settings are keyed by the id written as a string; a report with no entry,
            // or with no EXPORT_NAME, keeps any stored export name because EXPORT_NAME is set only
            // when non-null.
            final String exportName = selectedComponentValues.has(String.valueOf(reportId))
                    ? selectedComponentValues.getJSONObject(String.valueOf(reportId)).optString("EXPORT_NAME", null)
                    : null;
            Boolean isOld = true;
            // The lookup searches scheduleDo only, which on update holds this schedule's loaded
            // rows and on insert holds none yet.
            Row reportTableRow = scheduleDo.getRow(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), reportId, QueryConstants.EQUAL)));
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
        if (isUpdate) {
            // drop mappings of reports that are no longer selected
            scheduleDo.deleteRows(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), CollectionUtil.getJSONToLongArray(selectedReportIds).toArray(), QueryConstants.NOT_IN));
        }
    }

    /**
     * For each report in SELECTED_COMPONENT_VALUES that carries PARAM_VALUE_MAP, upserts one
     * parameter row per name, keyed by the mapping row's mapping column and PARAM_NAME. The report
     * must already have a mapping row in scheduleDo, or getRow returns null and the save fails. On
     * update, stored A and B with a new map of B and C update B, add C and remove A.
     */
    private static void populateScheduleParamTable(JSONObject scheduleDetails, DataObject scheduleDo, Boolean isUpdate) throws JSONException, DataAccessException {
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));
        final JSONObject selectedComponentValues = scheduleDetails.getJSONObject("SELECTED_COMPONENT_VALUES");
        final Iterator reportIds = selectedComponentValues.keys();
        while (reportIds.hasNext()) {
            String reportId = (String) reportIds.next();
            if (selectedComponentValues.getJSONObject(reportId).has("PARAM_VALUE_MAP")) {
                // The mapping column value comes from the mapping row populateScheduleMappingTable
                // has just filled; on insert it is whatever that new row holds.
                Object scheduleMappingId = scheduleDo.getRow(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), Long.parseLong(reportId), QueryConstants.EQUAL)).get(module.getMappingColumn());
                JSONObject paramValueMap = selectedComponentValues.getJSONObject(reportId).getJSONObject("PARAM_VALUE_MAP");
                Iterator paramValueIterator = paramValueMap.keys();
                List<String> paramNames = new ArrayList<String>();
                while (paramValueIterator.hasNext()) {
                    String paramName = (String) paramValueIterator.next();
                    paramNames.add(paramName);
                    final Criteria paramValueCriteria = new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), scheduleMappingId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(module.getParamTable(), "PARAM_NAME"), paramName, QueryConstants.EQUAL));
                    Row paramTableRow = scheduleDo.getRow(module.getParamTable(), paramValueCriteria);
                    Boolean isOld = true;
                    if (paramTableRow == null) {
                        paramTableRow = new Row(module.getParamTable());
                        isOld = false;
                    }
                    paramTableRow.set(module.getMappingColumn(), scheduleMappingId);
                    paramTableRow.set("PARAM_NAME", paramName);
                    // The value is stored as given; getParamDetails later turns it back into a
                    // typed value by PARAM_NAME.
                    paramTableRow.set("PARAM_VALUE", paramValueMap.get(paramName));
                    if (isOld) {
                        scheduleDo.updateRow(paramTableRow);
                    } else {
                        scheduleDo.addRow(paramTableRow);
                    }
                }
                // Reports whose entry has no PARAM_VALUE_MAP are skipped completely, so their
                // stored parameters stay as they were.
                if (isUpdate) {
                    scheduleDo.deleteRows(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), scheduleMappingId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(module.getParamTable(), "PARAM_NAME"), paramNames.toArray(), QueryConstants.NOT_IN)));
                }
            }
        }
    }

    /**
     * The same upsert-and-prune pattern for custom columns: each SELECTED_COLUMNS entry becomes a
     * row keyed by mapping column and COLUMN_ID, with its COLUMN_INDEX and sort flag. Unlike the
     * parameter step, the prune runs on insert too, where the new DataObject has no stored columns
     * to remove.
     */
    private static void populateScheduleColumnsTable(JSONObject scheduleDetails, DataObject scheduleDo) throws JSONException, DataAccessException {
        ScheduleConstants.Module module = ScheduleConstants.Module.valueOf(scheduleDetails.optString("MODULE", null));

        final JSONObject selectedComponentValues = scheduleDetails.getJSONObject("SELECTED_COMPONENT_VALUES");
        final Iterator reportIds = selectedComponentValues.keys();
        while (reportIds.hasNext()) {
            String reportId = (String) reportIds.next();
            if (selectedComponentValues.getJSONObject(reportId).has("SELECTED_COLUMNS")) {
                Object scheduleMappingId = scheduleDo.getRow(module.getMappingTable(), new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), Long.parseLong(reportId), QueryConstants.EQUAL)).get(module.getMappingColumn());
                final JSONArray selectedColumns = selectedComponentValues.getJSONObject(reportId).getJSONArray("SELECTED_COLUMNS");
                final List<Long> columnIds = new ArrayList<Long>();
                for (int i = 0; i < selectedColumns.length(); i++) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    columnIds.add(column.getLong("COLUMN_ID"));
                    final Criteria customColumnCriteria = new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), scheduleMappingId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_ID"), column.get("COLUMN_ID"), QueryConstants.EQUAL));
                    Row customColumnRow = scheduleDo.getRow(module.getCustomColumnsTable(), customColumnCriteria);
                    Boolean isOld = true;
                    if (customColumnRow == null) {
                        customColumnRow = new Row(module.getCustomColumnsTable());
                        isOld = false;
                    }
                    customColumnRow.set(module.getMappingColumn(), scheduleMappingId);
                    customColumnRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                    customColumnRow.set("COLUMN_INDEX", column.get("COLUMN_INDEX"));
                    // A SORT_ASC of asc in any letter case stores true, any other text stores
                    // false, and a missing key stores null.
                    customColumnRow.set("SORT_ASC", column.has("SORT_ASC") ? Boolean.valueOf("asc".equalsIgnoreCase(column.optString("SORT_ASC"))) : null);
                    if (isOld) {
                        scheduleDo.updateRow(customColumnRow);
                    } else {
                        scheduleDo.addRow(customColumnRow);
                    }
                }
                // Columns left out of the new selection are removed, limited to this one mapping
                // row by the mapping column term.
                scheduleDo.deleteRows(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), scheduleMappingId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN)));
            }
        }
    }

    // ========== copyScheduler ==========
    public static JSONObject copyScheduler(final Long scheduleId, final String newScheduleName, final Long userId) throws Exception {
        // Clones a schedule under a new name with new keys: the Schedule row, one time row, the
        // task input with its CUSTOM_TIME_PERIOD default, the scheduled task, the report row, its
        // mapping, parameter and custom-column rows, and the notification template links. Share
        // rows are read but not copied and VISIBILITY is set to NONE. Errors other than database
        // ones are only logged, leaving status without a message.
        JSONObject status = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // The new name must not match any existing schedule name.
            DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_NAME"), newScheduleName, QueryConstants.EQUAL, false));
            if (!obj.isEmpty()) {
                status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.schedule_name_exists"));
            } else {
                // Only the owner or the default admin may copy; the exception thrown for anyone
                // else goes to the generic catch.
                isModifyPermissionAllowed(scheduleId, userId);
                final ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("O365ScheduleReports").get("MODULE"));
                SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
                query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("Task_Input", "Default_Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
                // This is the only inner join. The others are left joins, so the optional tables
                // (param, columns, share, templates, time rows) may be absent without dropping the
                // schedule.
                query.addJoin(new Join("O365ScheduleReports", module.getMappingTable(), new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join(module.getMappingTable(), module.getParamTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, Join.LEFT_JOIN));
                query.addJoin(new Join(module.getMappingTable(), module.getCustomColumnsTable(), new String[]{module.getMappingColumn()}, new String[]{module.getMappingColumn()}, Join.LEFT_JOIN));
                query.addJoin(new Join("O365ScheduleReports", "O365ScheduleShare", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("O365ScheduleReports", "O365ScheduleReportVsNotificationTemplates", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN));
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
                query.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                // oldDO holds one row set per joined table; rows are matched back to their parents
                // below by key values, not by join position.
                DataObject oldDO = CommonUtil.getPersistenceLite().get(query);
                if (oldDO.isEmpty()) {
                    status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.schedule_not_found"));
                } else {
                    DataObject newDO = new WritableDataObject();
                    final Long accountId = (Long) oldDO.getFirstRow("O365ScheduleReports").get("O365_ACCOUNT_ID");
                    Long currentTimeinMillis = System.currentTimeMillis();
                    Row scheduleRow = new Row("Schedule");
                    // The internal Schedule name is regenerated from the clock, as in
                    // saveScheduler; DESCRIPTION is carried over.
                    scheduleRow.set("SCHEDULE_NAME", "Schedule_" + System.currentTimeMillis());
                    scheduleRow.set("DESCRIPTION", oldDO.getFirstValue("Schedule", "DESCRIPTION"));
                    newDO.addRow(scheduleRow);
                    // Read right after addRow and used as the foreign key of every copied time,
                    // task input and report row.
                    Object newScheduleId = scheduleRow.get("SCHEDULE_ID");
                    // A Calendar row with a REPEAT_FREQUENCY marks a calendar schedule; otherwise
                    // the Periodic row holds the timing. Only one of the two is copied, and the
                    // same test picks the new row's table on the next line.
                    Row timeRow = oldDO.getRows("Calendar").hasNext() && oldDO.getFirstValue("Calendar", "REPEAT_FREQUENCY") != null ? oldDO.getFirstRow("Calendar") : oldDO.getFirstRow("Periodic");
                    Row newTimeRow = oldDO.getRows("Calendar").hasNext() && oldDO.getFirstValue("Calendar", "REPEAT_FREQUENCY") != null ? new Row("Calendar") : new Row("Periodic");
                    // Primary key columns are skipped so the new row gets its own key, and
                    // SCHEDULE_ID is pointed at the new schedule.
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
                        // Only the CUSTOM_TIME_PERIOD default input is copied, linked by
                        // INSTANCE_ID to the new task input row.
                        Row defaultTaskInputRow = oldDO.getRow("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "CUSTOM_TIME_PERIOD", QueryConstants.EQUAL));
                        if (defaultTaskInputRow != null) {
                            Row newDefaultTaskInputRow = new Row("Default_Task_Input");
                            for (String colName : defaultTaskInputRow.getColumns()) {
                                if (colName.equalsIgnoreCase("INSTANCE_ID")) {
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
                    // TASK_ID is overwritten from the old task input row after every column has
                    // been copied.
                    newTaskRow.set("TASK_ID", taskInputRow.get("TASK_ID"));
                    newDO.addRow(newTaskRow);
                    Row schedulerRow = new Row("O365ScheduleReports");
                    Row schRow = oldDO.getFirstRow("O365ScheduleReports");
                    // All columns except SCHEDULE_REPORT_ID are copied, then the identity, timing,
                    // owner, sharing and name fields are reset below.
                    for (final String column : schRow.getColumns()) {
                        if (!column.equalsIgnoreCase("SCHEDULE_REPORT_ID")) {
                            schedulerRow.set(column, schRow.get(column));
                        }
                    }
                    schedulerRow.set("SCHEDULE_ID", newScheduleId);
                    // A start time already past becomes now: with now at 5,000, a stored 1,000
                    // turns into 5,000, while a future 9,000 stays.
                    if ((Long) schedulerRow.get("START_TIME") < currentTimeinMillis) {
                        schedulerRow.set("START_TIME", currentTimeinMillis);
                    }
                    schedulerRow.set("CREATION_TIME", currentTimeinMillis);
                    // The copy's owner is the logged-in credential, not the userId argument used
                    // for the permission check.
                    schedulerRow.set("USER_ID", AuthUtil.getUserCredential().getUserId());
                    schedulerRow.set("MODIFICATION_TIME", currentTimeinMillis);
                    schedulerRow.set("VISIBILITY", Integer.valueOf(ScheduleConstants.ShareType.NONE.getValue()));
                    schedulerRow.set("SCHEDULE_NAME", newScheduleName);
                    newDO.addRow(schedulerRow);
                    Iterator iterator = oldDO.getRows(module.getMappingTable());
                    while (iterator.hasNext()) {
                        final Row repData = (Row) iterator.next();
                        Row reportRow = new Row(module.getMappingTable());
                        // The mapping column is skipped so each copied mapping row gets a new key,
                        // which the parameter and custom-column copies then read back from
                        // reportRow.
                        for (final String column : repData.getColumns()) {
                            if (column.equalsIgnoreCase("SCHEDULE_REPORT_ID")) {
                                reportRow.set("SCHEDULE_REPORT_ID", schedulerRow.get("SCHEDULE_REPORT_ID"));
                            } else if (!column.equalsIgnoreCase(module.getMappingColumn())) {
                                reportRow.set(column, repData.get(column));
                            }
                        }
                        newDO.addRow(reportRow);
                        // Only the parameter rows of this mapping row are copied, each pointed at
                        // the new mapping key.
                        Iterator itRows = oldDO.getRows(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), repData.get(module.getMappingColumn()), QueryConstants.EQUAL));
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
                        itRows = oldDO.getRows(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), repData.get(module.getMappingColumn()), QueryConstants.EQUAL));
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
                    // Only NOTIFICATION_TEMPLATE_ID is carried over to the new schedule report.
                    iterator = oldDO.getRows("O365ScheduleReportVsNotificationTemplates");
                    while (iterator.hasNext()) {
                        final Row templateRow = (Row) iterator.next();
                        final Row newTemplateRow = new Row("O365ScheduleReportVsNotificationTemplates");
                        newTemplateRow.set("SCHEDULE_REPORT_ID", schedulerRow.get("SCHEDULE_REPORT_ID"));
                        newTemplateRow.set("NOTIFICATION_TEMPLATE_ID", templateRow.get("NOTIFICATION_TEMPLATE_ID"));
                        newDO.addRow(newTemplateRow);
                    }
                    // All copied rows are inserted by one add.
                    CommonUtil.getPersistenceLite().add(newDO);
                    status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.copy_success"));
                    addScheduleHDTAudit(module, HDTAuditHandler.COPIED, newScheduleName, Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null), "o365.common.text.success");
                }
            }
        } catch (DataAccessException dataAccessException) {
            status.put("eSTATUS", DBUtil.getCustomDBErrorMessage(dataAccessException.getMessage()));
            logger.log(Level.INFO, dataAccessException.getMessage(), dataAccessException);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Builds the menu tree a user picks from when scheduling, limited to one category (CATEGORY)
     * and one account (O365_ACCOUNT_ID). The category menu and its children are matched by nested
     * MENU_ID subqueries, then module rules filter the items: unsupported menus, deprecated items
     * not already chosen, account, profile type, enabled state and ownership. The tree from
     * TabHandler is reduced to the menus whose children are leaves.
     */
    public static JSONArray getScheduleMenu(ScheduleConstants.Module module, Long userId, JSONObject params) throws Exception {
        JSONArray requiredMenus = new JSONArray();
        String category = params.optString("CATEGORY", null);
        Long accountId = params.getLong("O365_ACCOUNT_ID");

        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

        // Three nested levels below the category menu are matched: category 10 with a child 11, a
        // grandchild 12 and a great-grandchild 13 all match, while a menu one level below 13 does
        // not.
        int maxDepth = 3;
        String menuTableName = null;
        String tabName = null;
        // Ids the user may schedule for this account; passed as the allowed-action list for REPORT
        // and MONITOR, and used as an id list for non-admin AUDIT and ALERT.
        HashSet supportedActions = getDelegatedActions(module, userId, accountId);
        Join[] joins = null;

        //setting menuTableName and tabName based on the module
        switch (module) {
            case REPORT:
                menuTableName = "O365ReportLHSPanelMenus";
                tabName = "REPORTS";
                break;
            case AUDIT:
            case ALERT:
                menuTableName = "O365ProfileLHSPanelMenus";
                tabName = "AUDIT";
                break;
            case MONITOR:
                menuTableName = "O365MonitorLHSPanelMenus";
                tabName = "MONITORING";
                break;
        }

        //Intializing query for getting MENU_ID for menu structure
        SelectQuery query = new SelectQueryImpl(Table.getTable(menuTableName));
        query.addSelectColumn(Column.getColumn(menuTableName, "MENU_ID"));
        query.setCriteria(new Criteria(Column.getColumn(menuTableName, "MENU_NAME"), category, QueryConstants.EQUAL));
        DerivedColumn menuIds = new DerivedColumn("MENU_IDS", query);

        Criteria criteria = new Criteria(Column.getColumn(menuTableName, "MENU_ID"), menuIds, QueryConstants.IN);

        //From the MENU_ID (initially top most Parent Menu), recursively get the MENU_ID for all the child menus or subfolders
        for (int i = 0; i < maxDepth; i++) {
            query = new SelectQueryImpl(Table.getTable(menuTableName));
            query.addSelectColumn(Column.getColumn(menuTableName, "MENU_ID"));
            // The current level's subquery is cloned for the next level, so the instance already
            // placed in criteria is not also nested inside the new subquery.
            query.setCriteria(new Criteria(Column.getColumn(menuTableName, "PARENT_MENU_ID"), menuIds.clone(), QueryConstants.IN));
            menuIds = new DerivedColumn("MENU_IDS", query);
            criteria = criteria.or(new Criteria(Column.getColumn(menuTableName, "MENU_ID"), menuIds, QueryConstants.IN));
        }

        DataObject dObj = null;
        switch (module) {
            case REPORT: {
                // OTHER_SERVICES is always added whatever the category, and the unsupported menu
                // names are then removed from the whole result.
                criteria = criteria.or(new Criteria(Column.getColumn(menuTableName, "MENU_NAME"), "OTHER_SERVICES", QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "MENU_NAME"), unsupportedReportMenus, QueryConstants.NOT_IN));

                //Deprecated reports that are not among the selected reports are left out
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
                selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), JSONUtil.toLongArray(params.optJSONArray("SELECTED_REPORT_IDS")), QueryConstants.NOT_IN)));

                DerivedColumn dc = new DerivedColumn("REPORT_ID", selectQuery);

                // Menu rows whose REPORT_ID is null pass this deprecation test.
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "REPORT_ID"), dc, QueryConstants.NOT_IN)
                                .or(new Criteria(Column.getColumn(menuTableName, "REPORT_ID"), null, QueryConstants.EQUAL)));

                //My Reports: only custom reports of the selected account with a filter value
                if (category.equals("MY_REPORTS")) {
                    joins = new Join[1];
                    // The left join pulls in O365ReportCustomparams so its account and filter
                    // columns can be tested in the criteria below.
                    joins[0] = new Join(menuTableName, "O365ReportCustomparams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN);

                    // These three calls wrap everything built so far: the two ANDs keep custom
                    // reports of this account that have a DB_FILTER_VALUE, and the final OR admits
                    // again any menu row with a null REPORT_ID.
                    criteria = criteria.and(Column.getColumn("O365ReportCustomparams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    criteria = criteria.and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
                    criteria = criteria.or(Column.getColumn(menuTableName, "REPORT_ID"), null, QueryConstants.EQUAL);
                }
                // joins stays null except for MY_REPORTS, where it carries the custom-parameter
                // join.
                dObj = TabHandler.getLHSMenuDO(userId, tabName, criteria, new ArrayList(supportedActions), joins, false);
                break;
            }

            case AUDIT:
            case ALERT: {
                //Selected profile ids
                SelectQuery sq1 = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
                sq1.addSelectColumn(Column.getColumn("O365ReportProfiles", "PROFILE_ID").distinct());
                sq1.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), JSONUtil.toLongArray(params.optJSONArray("SELECTED_REPORT_IDS")), QueryConstants.IN));

                //Deprecated profile ids that are not selected
                SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("O365ProfileDetails"));
                selectQuery1.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), new DerivedColumn("PROFILE_ID", sq1), QueryConstants.NOT_IN)));

                selectQuery1.addSelectColumn(Column.getColumn("O365ProfileDetails", "PROFILE_ID"));

                // Both branches give the module's own code; AUDIT and ALERT share one menu table
                // and are told apart by PROFILE_TYPE.
                int profileType = (module == ScheduleConstants.Module.AUDIT) ? ScheduleConstants.Module.AUDIT.getValue() : ScheduleConstants.Module.ALERT.getValue();

                // For non-admins, the ownership test: the menu row has no USER_ID or the profile
                // was created by this user. The default admin gets no ownership test.
                Criteria crit = !authObject.isDefaultAdmin ? new Criteria(Column.getColumn(menuTableName, "USER_ID"), null, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL)) : null;

                //menus (profiles) belong to the selected Account alone
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn(menuTableName, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL)));

                //menus(profiles) will be of specific PROFILE_TYPE (Audit / Alert) module
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "PROFILE_TYPE"), profileType, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn(menuTableName, "PROFILE_TYPE"), null, QueryConstants.EQUAL)));

                /*
                 * add all system defined profiles which are enabled and the profile should not be deprecated and are specific to Account and PROFILE_TYPE
                 */
                SelectQuery defaultProfilesQuery = new SelectQueryImpl(Table.getTable(menuTableName));
                // An inner join is used so the ownership and enabled checks on O365ReportProfiles
                // can be applied to the menu rows.
                defaultProfilesQuery.addJoin(new Join(menuTableName, "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));

                // The profile subquery gathers REPORT_PROFILE_IDs that pass ownership, account,
                // type, enabled and non-deprecated checks; deprecated profiles already among the
                // chosen ids stay allowed through selectQuery1's NOT_IN.
                crit = DBUtil.andCriteria(crit,
                        new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profileType, QueryConstants.EQUAL))
                                .and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL))
                                .and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), new DerivedColumn("PROFILE_ID", selectQuery1), QueryConstants.NOT_IN)));

                defaultProfilesQuery.setCriteria(crit);
                defaultProfilesQuery.addSelectColumn(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"));
                DerivedColumn defaultReportProfileIds = new DerivedColumn("DEFAULT_REPORT_PROFILE_IDS", defaultProfilesQuery);
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"), defaultReportProfileIds, QueryConstants.IN));

                if (!authObject.isDefaultAdmin) {
                    // Non-admins are further limited to the profile ids returned by
                    // getDelegatedActions.
                    criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"), supportedActions.toArray(), QueryConstants.IN));
                }

                // This OR wraps the whole criteria, so any menu row without a REPORT_PROFILE_ID is
                // kept whatever the conditions above say.
                criteria = criteria.or(new Criteria(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));

                // No allowed-action list is passed here; profile access is already part of the
                // criteria.
                dObj = TabHandler.getLHSMenuDO(userId, tabName, criteria, null, joins, false);
                break;
            }

            case MONITOR: {
                //Selected Monitor profile ids
                SelectQuery monitorSq1 = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
                monitorSq1.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_PROFILE_ID").distinct());
                monitorSq1.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), JSONUtil.toLongArray(params.optJSONArray("SELECTED_REPORT_IDS")), QueryConstants.IN));

                //Deprecated Monitor profile ids that are not selected
                SelectQuery monitorSq2 = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                monitorSq2.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), new DerivedColumn("MONITOR_PROFILE_ID", monitorSq1), QueryConstants.NOT_IN)));

                monitorSq2.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));

                // The same ownership rule as AUDIT and ALERT, checked against monitor report
                // profiles.
                Criteria crit = !authObject.isDefaultAdmin ? new Criteria(Column.getColumn(menuTableName, "USER_ID"), null, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("O365MonitorReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL)) : null;

                //menus (Monitor profiles) belong to the selected Account alone
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn(menuTableName, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL)));

                /*
                 * add all Monitor profiles which are enabled and the profile should not be deprecated and are specific to Account
                 */
                SelectQuery enabledMonitorReportProfileQuery = new SelectQueryImpl(Table.getTable(menuTableName));
                enabledMonitorReportProfileQuery.addJoin(new Join(menuTableName, "O365MonitorReportProfiles", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.INNER_JOIN));

                crit = DBUtil.andCriteria(crit,
                        new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL),
                        new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true, QueryConstants.EQUAL),
                        new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_PROFILE_ID"), new DerivedColumn("MONITOR_PROFILE_ID", monitorSq2), QueryConstants.NOT_IN));

                enabledMonitorReportProfileQuery.setCriteria(crit);
                enabledMonitorReportProfileQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));

                DerivedColumn enabledMonitorReportProfiles = new DerivedColumn("MONITOR_REPORT_PROFILE_IDS", enabledMonitorReportProfileQuery);
                // Menu rows without a MONITOR_REPORT_PROFILE_ID bypass only this test, whereas the
                // AUDIT branch's final OR wraps all earlier conditions.
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "MONITOR_REPORT_PROFILE_ID"), enabledMonitorReportProfiles, QueryConstants.IN)
                        .or(new Criteria(Column.getColumn(menuTableName, "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL)));

                dObj = TabHandler.getLHSMenuDO(userId, tabName, criteria, new ArrayList(supportedActions), joins, false);
                break;
            }
        }

        // The flat tree is passed to resolveRequiredMenus, which collects the menus handed back to
        // the caller.
        JSONArray menus = TabHandler.getLHSMenu(dObj, -1);
        resolveRequiredMenus(menus, requiredMenus);
        return requiredMenus;
    }

    //Collects the menus whose sub menus have no further sub menus
    private static void resolveRequiredMenus(JSONArray menus, JSONArray requiredMenus) throws Exception {
        // Depth first: a menu with SUB_MENU is collected when its first child has no SUB_MENU of
        // its own; otherwise the search descends into its children. Only the first child is
        // tested, so a menu whose first child is a leaf is collected even if a later child has
        // children. Menus without SUB_MENU are never collected.
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            if (menu.has("SUB_MENU")) {
                JSONArray childMenus = menu.getJSONArray("SUB_MENU");
                if (!childMenus.getJSONObject(0).has("SUB_MENU")) {
                    requiredMenus.put(menu);
                } else {
                    resolveRequiredMenus(childMenus, requiredMenus);
                }
            }
        }
    }

    /**
     * Deletes the O365ScheduleReports rows of this module that have no mapping row left, except
     * those whose CATEGORY is ES_MIGRATION. Only O365ScheduleReports is named in the delete.
     */
    public static void removeEmptySchedules(ScheduleConstants.Module module) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(module.getMappingTable()));
        query.addSelectColumn(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"));

        // The subquery lists every SCHEDULE_REPORT_ID that still has at least one row in the
        // module's mapping table.
        DerivedColumn nonEmptyScheduleReportIds = new DerivedColumn("SCHEDULE_REPORT_IDS", query);
        DeleteQuery deleteQuery = new DeleteQueryImpl("O365ScheduleReports");
        Criteria deleteCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), nonEmptyScheduleReportIds, QueryConstants.NOT_IN);
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "CATEGORY"), "ES_MIGRATION", QueryConstants.NOT_EQUAL));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "MODULE"), module.getValue(), QueryConstants.EQUAL));

        deleteQuery.setCriteria(deleteCriteria);
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }


    /**
     * This method is used to move the files of the particular schedulereport with the given SCHEDULE_ID to the given path.
     *
     * @param scheduleId
     * @param newPath
     */
    public static void moveExistingFiles(Long scheduleId, String newPath) {
        // Moves the exported files of every run of the schedule into newPath and rewrites
        // DIRECTORY_NAME, FILE_PATH and DIRECTORY_PATH to match, saving all row changes with one
        // update at the end. A failure for one audit id is logged and the loop moves on; a failure
        // outside the loop is logged and nothing is persisted.
        try {
            List<String> tables = new ArrayList<String>();
            tables.add("Schedule_Audit");
            tables.add("O365ScheduleReports");
            tables.add("O365ScheduleReportAudit");
            tables.add("O365ScheduleAuditStatus");
            List<String> optionals = new ArrayList<>();
            optionals.add("O365ScheduleAuditStatus");

            // Only report audit rows with a FILE_PATH are loaded; O365ScheduleAuditStatus is
            // fetched as optional.
            DataObject dObj = CommonUtil.getPersistence().get(tables, optionals, new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ScheduleReportAudit", "FILE_PATH"), null, QueryConstants.NOT_EQUAL)));
            String scheduleName = (String) dObj.getFirstRow("O365ScheduleReports").get("SCHEDULE_NAME");
            // A set, because one audit id can own several report files while its directory must be
            // moved once.
            Set<Long> auditIds = new HashSet<>();

            Iterator iterator = dObj.getRows("O365ScheduleReportAudit");

            while (iterator.hasNext()) {
                Row auditRow = (Row) iterator.next();
                Long auditId = (Long) auditRow.get("AUDIT_ID");
                auditIds.add(auditId);
            }

            for (Long auditId : auditIds) {
                Boolean filesMoved = false;
                try {
                    Iterator auditRows = dObj.getRows("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
                    while (auditRows.hasNext()) {
                        Row auditRow = (Row) auditRows.next();
                        String directoryPath = (String) auditRow.get("DIRECTORY_NAME");
                        String filePath = (String) auditRow.get("FILE_PATH");
                        // The parent of the run directory is replaced by newPath: directory
                        // /exports/Run1 and file /exports/Run1/a.csv with newPath /archive give
                        // file /archive/Run1/a.csv and directory /archive/Run1.
                        String newFilePath = filePath.replace(new File(directoryPath).getParent(), newPath);
                        String newDirectoryPath = new File(newFilePath).getParent();
                        // Only the first row of each audit moves the directory; the whole
                        // directory moves at once, so later files of that audit only need their
                        // rows rewritten.
                        if (!filesMoved) {
                            FileUtils.moveDirectoryToDirectory(new File(directoryPath), new File(newPath), true);
                            new File(filePath).delete();
                            // The old directory is deleted afterwards only when its name contains
                            // the schedule name.
                            if (new File(directoryPath).getName().contains(scheduleName)) {
                                FileUtils.deleteDirectory(new File(directoryPath));
                            }
                            // The status row for this audit must exist; if it does not, the
                            // exception skips the rest of this audit's rows.
                            Row row = dObj.getRow("O365ScheduleAuditStatus", new Criteria(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
                            row.set("DIRECTORY_PATH", newDirectoryPath);
                            dObj.updateRow(row);
                            filesMoved = true;
                        }
                        if (filePath != null) {
                            auditRow.set("DIRECTORY_NAME", newDirectoryPath);
                            auditRow.set("FILE_PATH", newFilePath);
                            dObj.updateRow(auditRow);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, String.format("An unexpected error occurred while migrating files for audit id %s", auditId));
                }
            }
            // Every row changed in the loop is written here in one update.
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Schedule : Move Existing files task completed for schedule id - " + scheduleId);
    }

    /**
     * Creates a Schedule_Audit row for the schedule, marked SUCCESS with a start of now and a
     * finish 100 ms later, and returns its AUDIT_ID, or null when the schedule is not found. The
     * task input and task ids are copied from the loaded rows.
     */
    public static Long addScheduleAudit(Long scheduleId) throws Exception {
        Long auditId = null;

        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("Scheduled_Task");
        tables.add("Task_Input");

        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, criteria);

        if (!dObj.isEmpty()) {
            Row taskInputRow = dObj.getFirstRow("Task_Input");
            Row scheduleRow = dObj.getFirstRow("Schedule");

            Row scheduleAuditRow = new Row("Schedule_Audit");
            scheduleAuditRow.set("SCHEDULE_ID", scheduleId);
            scheduleAuditRow.set("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME"));
            scheduleAuditRow.set("TASK_INPUT_ID", taskInputRow.get("INSTANCE_ID"));
            scheduleAuditRow.set("SCHEDULE_START_TIME", new Timestamp(System.currentTimeMillis()));
            scheduleAuditRow.set("SCHEDULE_FINISH_TIME", new Timestamp(System.currentTimeMillis() + 100));
            scheduleAuditRow.set("TASK_EXECUTION_STATUS", "SUCCESS");
            scheduleAuditRow.set("TASK_ID", taskInputRow.get("TASK_ID"));
            scheduleAuditRow.set("TASK_NAME", "ScheduleReportsTask");
            dObj.addRow(scheduleAuditRow);

            // The new row is persisted through update on the loaded DataObject, and AUDIT_ID is
            // then read back from the same Row object.
            CommonUtil.getPersistenceLite().update(dObj);
            auditId = (Long) scheduleAuditRow.get("AUDIT_ID");
        }
        return auditId;
    }

    /**
     * Uses the default bundle, not a particular user's.
     */
    public static JSONObject getScheduleJobDetails(Long auditId) {
        return getScheduleJobDetails(auditId, HDTAuthHandler.getDefaultADSResourceBundle());

    }


    /**
     * Summarizes one run: localized report names are split into those with STATUS SUCCESS and all
     * others, and each non-empty group becomes an ERRORS entry with its names, COUNT and a status
     * label. Three successes and one failure give two entries with COUNT 3 and 1. An audit with no
     * rows, or any error, yields an empty object.
     */
    public static JSONObject getScheduleJobDetails(Long auditId, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            DataObject dObj = CommonUtil.getPersistence().get("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
            if (!dObj.isEmpty()) {
                JSONArray successReports = new JSONArray();
                JSONArray failedReports = new JSONArray();

                Iterator it = dObj.getRows("O365ScheduleReportAudit");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String repName = rb.getString(row.get("REPORT_NAME").toString());

                    if (row.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                        successReports.put(repName);
                    } else {
                        failedReports.put(repName);
                    }
                }
                JSONArray details = new JSONArray();
                if (!successReports.isEmpty()) {
                    details.put(new JSONObject().put("OBJECTS", successReports).put("COUNT", successReports.length()).put("STATUS", rb.getString("o365.common.text.success")));
                }
                if (!failedReports.isEmpty()) {
                    details.put(new JSONObject().put("OBJECTS", failedReports).put("COUNT", failedReports.length()).put("STATUS", rb.getString("o365.common.text.failure")));
                }
                status.put("ERRORS", details);
                // STATUS is always an empty object in this result.
                status.put("STATUS", new JSONObject());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Disables the schedulers of the given module.
     *
     * @param module
     */
    public static void disableSchedulers(ScheduleConstants.Module module) {
        disableSchedulers(module, null, null);
    }

    public static void disableSchedulers(ScheduleConstants.Module module, Long accountId) {
        disableSchedulers(module, accountId, null);
    }

    public static void disableSchedulers(ScheduleConstants.Module module, HashSet servicesToSkip) {
        disableSchedulers(module, null, servicesToSkip);
	}

  
  /**
   * Sets ADMIN_STATUS to disabled on Scheduled_Task for every schedule id getSchedulers selects;
   * errors are only logged. manageActions writes ADMIN_STATUS on Task_Input instead.
   */
  public static void disableSchedulers(ScheduleConstants.Module module,Long accountId, HashSet servicesToSkip)
  {
    try
    {
      DerivedColumn scheduleIds = getSchedulers(module,accountId,servicesToSkip);
      UpdateQuery updateQuery =  new UpdateQueryImpl("Scheduled_Task");
      updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleIds,QueryConstants.IN));
      updateQuery.setUpdateColumn("ADMIN_STATUS", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
      CommonUtil.getPersistenceLite().update(updateQuery);
      
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
  }
  
  public static void enableSchedulers(ScheduleConstants.Module module,Long accountId)
  {
    enableSchedulers(module, accountId,null);
  }
  
  /**
   * Same as disableSchedulers but writes the enabled status to Scheduled_Task.
   */
  public static void enableSchedulers(ScheduleConstants.Module module,Long accountId,HashSet servicesToSkip)
  {
    try
    {
      DerivedColumn scheduleIds = getSchedulers(module,accountId,servicesToSkip);
      UpdateQuery updateQuery =  new UpdateQueryImpl("Scheduled_Task");
      updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleIds,QueryConstants.IN));
      updateQuery.setUpdateColumn("ADMIN_STATUS",com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE);
      CommonUtil.getPersistenceLite().update(updateQuery);
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
  }
  
  /**
   * Builds a subquery of SCHEDULE_ID values for use as an IN operand in the enable
   * and disable updates.
   */
  public static DerivedColumn getSchedulers(ScheduleConstants.Module module,Long accountId,HashSet servicesToSkip)
  {
    // With servicesToSkip given, schedule ids come from the module's mapping table joined to its
    // profiles and filtered by service, and accountId is not used. Without it, every schedule of
    // the module, optionally of one account, is taken from O365ScheduleReports.
    SelectQuery query=null;
    if(servicesToSkip!=null)
    {
      switch (module) {
      case AUDIT:
      case ALERT:
        {
          query = new SelectQueryImpl(Table.getTable(module.getMappingTable()));
          query.addJoin(new Join(module.getMappingTable(),"O365ScheduleReports",new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},Join.LEFT_JOIN));
          query.addJoin(new Join(module.getMappingTable(),"O365ReportProfiles",new String[]{module.getKeyColumn()},new String[]{"REPORT_PROFILE_ID"},Join.INNER_JOIN));
          query.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
          // NOT_IN is applied to the skipped services array, selecting schedules
          // whose linked profile service falls outside that set, so the services passed in are the
          // ones left untouched.
          query.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"), servicesToSkip.toArray(), QueryConstants.NOT_IN));
          query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
          break;
        }
      case MONITOR:
        {
          query = new SelectQueryImpl(Table.getTable(module.getMappingTable()));
          query.addJoin(new Join(module.getMappingTable(),"O365ScheduleReports",new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},Join.LEFT_JOIN));
          query.addJoin(new Join(module.getMappingTable(),"O365MonitorReportProfiles",new String[]{module.getKeyColumn()},new String[]{"MONITOR_REPORT_PROFILE_ID"},Join.INNER_JOIN));
          query.addJoin(new Join("O365MonitorReportProfiles","O365MonitorProfileDetails",new String[]{"MONITOR_PROFILE_ID"},new String[]{"MONITOR_PROFILE_ID"},Join.INNER_JOIN));
          // MONITOR filters on the service column of O365MonitorReportProfiles, not of the details
          // table.
          query.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles","O365_SERVICE"), servicesToSkip.toArray(), QueryConstants.NOT_IN));
          query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
          break;
        }
     default:
       break;
      }
    }
    else
    {
    query = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
    query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
    query.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "MODULE"), Integer.valueOf(module.getValue()), QueryConstants.EQUAL));
    if(accountId != null)
    {
      // The account filter is ANDed onto the module filter already set on the query.
      query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL))); 
    }
    }
    return new DerivedColumn("SCHEDULE_REPORT_IDS",query);
  }
  
  /**
   * Returns the top-level categories a user can choose for a module and account, as SERVER_VALUE
   * (menu name) and CLIENT_VALUE (display name) pairs. AUDIT and ALERT return nothing when audit
   * is off for the account, and MONITOR nothing when monitoring is off. Errors are logged and
   * return whatever was built before them.
   */
  public static JSONArray getCategories(Long userId,Long accountId,ScheduleConstants.Module module)
  {    
    JSONArray categories = new JSONArray();
    try
    {
      Criteria criteria = null;
      Join[] joins = null;
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      String tabName = null;
      DataObject dObj = null;
      HashSet delegatedActions = new HashSet();
      boolean isOtherRequired = false;
      switch (module) {
      
      
      case REPORT:
      {
        tabName = "REPORTS";
        // One menu name is excluded from report categories; non-admins are limited to their
        // delegated reports through the action list passed to TabHandler.
        criteria=new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME"),"SKYPE",QueryConstants.NOT_EQUAL);
        if(!authObject.isDefaultAdmin) 
        {
          delegatedActions = authObject.getDelegatedReports(accountId);
        }
        dObj = TabHandler.getLHSMenuDO(userId,tabName,criteria,new ArrayList(delegatedActions),joins,isOtherRequired);
        break;
      }
      case AUDIT:
      case ALERT:
      {
        boolean isAuditEnabled = AuditHandler.isAuditEnabled(accountId);
        if(isAuditEnabled)
        {
          // Rows with a null PROFILE_TYPE, ENABLED or O365_ACCOUNT_ID are kept alongside the
          // matching ones, since the left join below yields nulls for menu entries with
          // no report profile.
          criteria=new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PROFILE_TYPE"), module == ScheduleConstants.Module.ALERT ? ProfileConstants.ALERT_PROFILE : ProfileConstants.AUDIT_PROFILE,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PROFILE_TYPE"),null,QueryConstants.EQUAL));
          // Profiles must be enabled, or absent from the join.
          criteria=criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"),null,QueryConstants.EQUAL)));
          criteria=criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","O365_ACCOUNT_ID"),null,QueryConstants.EQUAL)));
          criteria=criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "MENU_NAME"),"MICROSOFT_STREAMS_AUDIT",QueryConstants.NOT_EQUAL));
          if(!authObject.isDefaultAdmin)
          {
            delegatedActions = authObject.getDelegatedReportProfile(accountId);
            // For non-admins, only delegated profile ids; the following OR wraps the whole
            // criteria, so any row without a REPORT_PROFILE_ID is kept anyway.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"),delegatedActions.toArray(),QueryConstants.IN));
            criteria = criteria.or(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"),null,QueryConstants.EQUAL));
          }
          joins = new Join[1];
          joins[0] = new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles", new String[] {"REPORT_PROFILE_ID"},new String[] {"REPORT_PROFILE_ID"}, Join.LEFT_JOIN);
          tabName = "AUDIT";
          dObj = TabHandler.getLHSMenuDO(userId,tabName,criteria,null,joins,isOtherRequired);
        }
        else
        {
          logger.log(Level.FINE,"getCategories: Audit disabled for the account! Hence empty categories returned. "+accountId);
        }
        break;
      }
      case MONITOR:
      {
        boolean isMonitoringEnabled = MonitorHandler.isMonitoringEnabled(accountId);
        if(isMonitoringEnabled)
        {
          criteria=new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"),null,QueryConstants.EQUAL));
          criteria=criteria.and(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus","O365_ACCOUNT_ID"),null,QueryConstants.EQUAL)));
          // Monitor profiles whose MONITOR_REPORT_TYPE is -1 or 2 are excluded, while rows with no
          // monitor profile remain.
          criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"),new Long[]{-1L,2L}, QueryConstants.NOT_IN).or(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"),null,QueryConstants.EQUAL)));
          if(!authObject.isDefaultAdmin)
          {
            delegatedActions = authObject.getDelegatedMonitors(accountId);
          }
          joins = new Join[1];
          joins[0] = new Join("O365MonitorLHSPanelMenus", "O365MonitorReportProfiles", new String[] {"MONITOR_REPORT_PROFILE_ID"},new String[] {"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN);
          tabName = "MONITORING";
          dObj = TabHandler.getLHSMenuDO(userId,tabName,criteria,new ArrayList(delegatedActions),joins,isOtherRequired);
        }
        else
        {
          logger.log(Level.FINE,"getCategories: Monitoring disabled for the account! Hence empty categories returned. "+accountId);
        }
        break;
      }
      default:
        break;
      }
      
      if(dObj!=null)
      {
        JSONArray menus=TabHandler.getLHSMenu(dObj,-1);
        for(int i=0;i<menus.length();i++)
        {
          JSONObject menu=menus.getJSONObject(i);
          // OTHER_SERVICES is not offered itself; each of its sub-menus is listed instead, so
          // menus X and OTHER_SERVICES(A, B) yield X, A and B.
          if(module == ScheduleConstants.Module.REPORT && menu.optString("MENU_NAME",null).equals("OTHER_SERVICES"))
          {
            JSONArray subMenus = menu.getJSONArray("SUB_MENU");
            for(int j=0;j<subMenus.length();j++)
            {
              JSONObject subMenu = subMenus.getJSONObject(j);
              JSONObject category = new JSONObject();
              category.put("SERVER_VALUE", subMenu.optString("MENU_NAME",null));
              category.put("CLIENT_VALUE",subMenu.optString("MENU_DISPLAY_NAME",null));
              categories.put(category);
            }
          }
          else
          {
            JSONObject category = new JSONObject();
            category.put("SERVER_VALUE", menu.optString("MENU_NAME",null));
            category.put("CLIENT_VALUE",menu.optString("MENU_DISPLAY_NAME",null));
            categories.put(category);
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,"ScheduleHandler:: getCategories: "+e.getMessage(),e);
    }
    return categories;
    
  }

  /**
   * Combines the input form definition for one report or profile with, when editing (scheduleId
   * not null), the values saved for it in that schedule. Errors are logged and return a partial
   * object.
   */
  public static JSONObject getReportDetails(Long userId,ScheduleConstants.Module module,Long id,Long scheduleId)
  {
    JSONObject reportdetails=new JSONObject();
    try
    {
      reportdetails.put("INPUT_COMPONENTS", getInputComponents(userId,module,id));
      if(scheduleId!=null)
      {
        reportdetails.put("COMPONENT_VALUES",getComponentValues(userId,module,id,scheduleId));
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
    return reportdetails;
  }
  
  /**
   * Builds what the schedule form shows for one report or profile id: its UI components, column
   * details, the accounts with their allowed VT ids, and a default export-name pattern. Each
   * handled module uses %Report_Name% as DEFAULT_EXPORT_NAME.
   */
  public static JSONObject getInputComponents(Long userId,ScheduleConstants.Module module,Long id)
  {
    JSONObject reportDetails = new JSONObject();
    try {
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

      Map<Long, Set<Long>> delegatedVts = null;
      String defaultExportName = null;
      switch (module) {

        case REPORT: {
          // For REPORT, SchedulerUtil writes the UI components into reportDetails itself.
          SchedulerUtil.setReportUIComponents(userId, id, reportDetails);

          reportDetails.put("COLUMN_DETAILS", SchedulerUtil.getColumnDetails(userId, module, id));
          delegatedVts = authObject.getAccountsVTsReports(id);
          defaultExportName = "%Report_Name%";
          break;
        }
        case AUDIT:
        case ALERT:
        {
          JSONObject details = new JSONObject(); 
          details.put("REPORT_PROFILE_ID",id);
          ProfileHandler.getUIComponents(details);
          reportDetails.put("UI_COMPONENTS", details.getJSONArray("UI_COMPONENTS"));
          // Profiles, like monitors, send SHOW_BY_DEFAULT as true.
          reportDetails.put("SHOW_BY_DEFAULT", true); 
          reportDetails.put("COLUMN_DETAILS",SchedulerUtil.getColumnDetails(userId,module,id));
          delegatedVts = authObject.getAccountsVTsReportProfiles(id);
          defaultExportName = "%Report_Name%";
          break;
        }
        case MONITOR: {

          JSONArray uiComponents = new JSONArray();
          // Monitors get two fixed components, a business-hours toggle and a DB_TIME_PERIOD
          // defaulting to 30, labelled in days through the user's bundle.
          uiComponents.put(new JSONObject().put("COMPONENT_LABEL_PREFIX", rb.getString("o365.reports.ui_component.prefix_generate_for_last")).put("COMPONENT_LABEL_SUFFIX", rb.getString("o365.reports.ui_component.suffix_days")).put("CRITERIA_NAME", "COMP_BUSINESS_HOURS").put("COMPONENT_NAME", "COMP_BUSINESS_HOURS").put("COMPONENT_TYPE", "COMP_BUSINESS_HOURS").put("COMP_BUSINESS_HOURS", true));
          uiComponents.put(new JSONObject().put("COMPONENT_LABEL_PREFIX", rb.getString("o365.reports.ui_component.period")).put("COMPONENT_LABEL_SUFFIX", rb.getString("o365.reports.ui_component.suffix_days")).put("DEFAULT_VALUE", 30).put("CRITERIA_NAME", "DATE_RANGE").put("CRITERIA_TYPE", 0).put("COMPONENT_NAME", "DB_TIME_PERIOD").put("COMPONENT_TYPE", "DB_TIME_PERIOD").put("COUNT", true));
          reportDetails.put("UI_COMPONENTS", uiComponents);
          reportDetails.put("SHOW_BY_DEFAULT", true);
          reportDetails.put("COLUMN_DETAILS", SchedulerUtil.getColumnDetails(userId, module, id));
          delegatedVts = authObject.getAccountsVTsMonitors(id);
          defaultExportName = "%Report_Name%";
          break;
        }
        default:
          break;
      }
      //Preparing the delegated ac vts
      JSONObject accountVts = new JSONObject();
      // The map from account id to VT id set becomes a JSON object keyed by the account id as a
      // string, for example {"5": [11, 12]}.
      for (Long account : delegatedVts.keySet()) {
        JSONArray vts = new JSONArray();
        for (Long vt : delegatedVts.get(account)) {
          vts.put(vt);
        }
        accountVts.put(account.toString(), vts);
      }
      reportDetails.put("ACCOUNT_VTS", accountVts);
      reportDetails.put("DEFAULT_EXPORT_NAME", defaultExportName);
      reportDetails.put("ID", id);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
  
    }
  return reportDetails;
  }
  
  /**
   * Loads what was saved for one report or profile id in a schedule: EXPORT_NAME from the mapping
   * row, PARAM_VALUE_MAP through SchedulerUtil from the parameter rows, and SELECTED_COLUMNS from
   * the custom-column rows sorted by COLUMN_INDEX ascending. When the schedule does not map that
   * id the result is empty.
   */
  private static JSONObject getComponentValues(Long userId,ScheduleConstants.Module module,Long id, Long scheduleId)
  {
    JSONObject inputParams=new JSONObject();
    
    try
    {
      SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
      query.addJoin(new Join("Schedule","O365ScheduleReports",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
      query.addJoin(new Join("O365ScheduleReports",module.getMappingTable(),new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},Join.INNER_JOIN));
      query.addSelectColumn(Column.getColumn(module.getMappingTable(),"*"));
      Criteria criteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
      criteria = criteria.and(new Criteria(Column.getColumn(module.getMappingTable(),module.getKeyColumn()),id,QueryConstants.EQUAL));
      query.setCriteria(criteria);
      DataObject obj = CommonUtil.getPersistenceLite().get(query);
      if (!obj.isEmpty()) {
        Row reportRow = obj.getFirstRow(module.getMappingTable());
        inputParams.put("EXPORT_NAME", reportRow.get("EXPORT_NAME"));
        // The mapping column value ties the parameter and custom-column rows to this one mapping
        // row.
        Long scheduleMappingId = (Long) reportRow.get(module.getMappingColumn());
        DataObject paramValueObj = CommonUtil.getPersistenceLite().get(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), scheduleMappingId, QueryConstants.EQUAL));

        DataObject customColumnsObj = CommonUtil.getPersistenceLite().get(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), scheduleMappingId, QueryConstants.EQUAL));
        customColumnsObj.sortRows(module.getCustomColumnsTable(), new SortColumn[] {new SortColumn(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_INDEX"), true)});
        inputParams.put("PARAM_VALUE_MAP", SchedulerUtil.getScheduleInputParams(paramValueObj, module.getParamTable()));
        JSONArray selectedColumns = new JSONArray();
        Iterator customColumnRows = customColumnsObj.getRows(module.getCustomColumnsTable());
        while(customColumnRows.hasNext()){
          Row customColumnRow = (Row) customColumnRows.next();
          JSONObject column = new JSONObject();
          column.put("COLUMN_ID", customColumnRow.get("COLUMN_ID"));
          column.put("COLUMN_INDEX", customColumnRow.get("COLUMN_INDEX"));
          column.put("SORT_ASC", customColumnRow.get("SORT_ASC"));
          selectedColumns.put(column);
        }
        inputParams.put("SELECTED_COLUMNS", selectedColumns);
      }
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
    return inputParams;
  }
  
  /**
   * Entry point for all six schedule grids: maps sourceType to its table setter id, saves column
   * or sort changes when the request carries them, then builds the page with getTableData. USER_ID
   * in details is always replaced by the logged-in credential's id. An unknown sourceType leaves
   * the id null.
   */
  public static JSONObject getReportData(JSONObject details, String sourceType){
    JSONObject data = new JSONObject();
    try{
      details.put("USER_ID", AuthUtil.getUserCredential().getUserId());
      Long tableSetterId = null;
      switch(sourceType){
        case "SCHEDULE_LIST": tableSetterId = scheduleListTableSetterId; break;
        case "SCHEDULE_HISTORY": tableSetterId = scheduleHistoryTableSetterId; break;
        case "SCHEDULE_HISTORY_DETAILS": tableSetterId = scheduleHistoryDetailsTableSetterId; break;
        case "PRODUCT_SCHEDULERS": tableSetterId = productSchedulersTableSetterId; break;
        case "PRODUCT_SCHEDULERS_HISTORY": tableSetterId = productSchedulersHistoryTableSetterId; break;
        case "PRODUCT_SCHEDULERS_HISTORY_DETAILS": tableSetterId = productSchedulersHistoryDetailsTableSetterId; break;
        default: break;
      }
      // Column settings are saved only when CUSTOMIZE_COLUMNS.CUSTOMIZE_COLUMNS is true or
      // SORT_COLUMNS is non-empty, and never for a preview.
      if(((details.has("CUSTOMIZE_COLUMNS") && details.getJSONObject("CUSTOMIZE_COLUMNS").getBoolean("CUSTOMIZE_COLUMNS")) || (details.has("SORT_COLUMNS") && details.getJSONArray("SORT_COLUMNS").length() > 0)) && !details.optBoolean("IS_PREVIEW")) {
        customizeColumns(details,tableSetterId);
      }
      data = getTableData(details,tableSetterId);
    }
    catch(Exception e){
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return data;
  }

	/**
	 * Merges the client's column and sort changes into the user's stored column list for a grid
	 * and saves it. Each stored column is matched by COLUMN_ID against
	 * CUSTOMIZE_COLUMNS.COLUMN_DETAILS and SORT_COLUMNS, and matched keys overwrite stored ones.
	 * Errors are logged; one thrown before the save leaves the stored layout as it was.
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
							// COLUMN_INDEX from a sort entry is ignored, so a sort request cannot
							// reorder columns.
							if(key.equalsIgnoreCase("COLUMN_INDEX")) {
								continue;
							}
							column.put(key, sortProperty.get(key));
						}
					}else{
						// When a sort list is sent, every column missing from it loses SORT_ASC
						// and SORT_TYPE, so only listed columns stay sorted: sending only column 7
						// clears a sort held on column 3.
						if(columnsToSort != null) {
							column.remove("SORT_ASC");
							column.remove("SORT_TYPE");
						}
					}
				}
			}
			TableSetterHandler.modifyColumnProperties(columns, true);
			TableSetterHandler.saveColumnConfigurationForUser(userId, tableSetterId, columns);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}
	}

	/**
	 * Runs the grid query for one page and turns each row into an array of cells: an LHS action
	 * cell when the grid has one, a cell per visible column in COLUMN_ID_MAP order, then the RHS
	 * action cells; row keys such as PK depend on the grid. Navigation, column descriptors and the
	 * optional filter menu are added around the rows. The connection and data set are closed in
	 * finally, and errors are logged, leaving a partial or empty result.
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
			// COLUMN_OBJECT must be in details before getTableQuery, which reads the select and
			// sort columns from it.
			details.put("COLUMN_OBJECT", getRequiredColumnDetails(details, tableSetterId));
			SelectQuery query = getTableQuery(details, tableSetterId);
			// The total is counted on the query before the page range is applied.
			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			// RECORDS_PER_PAGE defaults to 25 and PAGE to 1; a non-numeric value throws and yields
			// an empty result.
			int recPerPage = navigation.has("RECORDS_PER_PAGE")
					? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))
					: 25;

			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
			// Example: 53 rows at 25 per page give maxPageNav 2; PAGE 5 is out of range and, with
			// 3 rows left over, becomes page 3; startCount is 1 + 75 - 25 = 51, and END below
			// becomes 50 + 3 = 53.
			int maxPageNav = (totalCount / recPerPage);
			// PAGE 0 means the first page here, while negative pages move to the last page.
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
			int startCount = (1 + (recPerPage * pageNav)) - recPerPage;
			// The range length is capped at the total, so 10 rows at 25 per page request a length
			// of 10.
			Range r = new Range(startCount, (recPerPage < totalCount ? recPerPage : totalCount));
			query.setRange(r);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// The generated SQL is logged at INFO on every grid request.
			logger.info("Scheduler query : "+relationalAPI.getSelectSQL(query));
			dataset = relationalAPI.executeQuery(query, connection);
			// The raw LinkedHashMap stored by getRequiredColumnDetails is read back, fixing cell
			// order to the order of the visible columns.
			LinkedHashMap<Long, String> columnIdMap = (LinkedHashMap) details.getJSONObject("COLUMN_OBJECT").get("COLUMN_ID_MAP");
			SimpleDateFormat dateFormat = TimeZoneHandler.getDateFormat(userId);
			SimpleDateFormat timeFormat = TimeZoneHandler.getTimeFormat(userId);
			// Date-time cells use the user's date and time patterns joined by a space, in the
			// bundle's locale and the time format's zone.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern(),
					rb.getLocale());
			dateTimeFormat.setTimeZone(timeFormat.getTimeZone());
			// The highest number of RHS cells any row received; that many column descriptors are
			// appended later so headers line up with the widest row.
			int addedRHSActions = 0;
			while (dataset.next()) {
				Iterator columnNames = columnIdMap.values().iterator();
				JSONArray data = new JSONArray();
				// The LHS action cell, when the grid has one, comes before the data cells.
				setLHSActions(tableSetterId, dataset, data, userId);
				while (columnNames.hasNext()) {
					String columnName = (String) columnNames.next();
					Object columnValue = dataset.getValue(columnName);
					// Null or blank values become -, except TO_MAIL_ADDRESS, which lists the
					// schedule's notification template names when there are any.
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
								// continue skips the - placeholder once the template names are
								// added.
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
						// User and account ids are shown through the user and account caches
						// rather than as raw numbers.
						data.put(UserHandler.getUserCache((Long)columnValue));
						break;
					case "START_TIME":
						// On the two list grids START_TIME shows the schedule's timing text; on
						// every other grid it falls through to the END_TIME formatting.
						if (tableSetterId.equals(scheduleListTableSetterId) || tableSetterId.equals(productSchedulersTableSetterId)) {
							data.put(SchedulerUtil.getCustomizedScheduleTime(dataset.getAsLong("SCHEDULE_ID"), dataset.getAsLong("START_TIME"),dateFormat,timeFormat,rb));
							break;
						}
						// other tables show the start time like the end time
					case "END_TIME":
						// The product scheduler grid shows the latest audit's start time here,
						// read by the alias getTableQuery gives it.
						if (tableSetterId.equals(productSchedulersTableSetterId)) {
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
						// EXPORT_COUNT is drawn by setColumnActions, which adds a cell only on the
						// schedule history and the two product grids.
						setColumnActions(tableSetterId,dataset,data,rb,columnName);
						break;
					// These values are resource keys and are shown as localized text.
					case "REPORT_NAME":
					case "MESSAGE":
					case "DESCRIPTION":
						data.put(rb.getString((String) columnValue));
						break;
					case "O365_ACCOUNT_ID":
						data.put(Office365Handler.getAccountsCache((Long)columnValue).get("O365_ACCOUNT"));
						break;
					case "MAIL_PRIORITY":
						// The MAIL_PRIORITY column displays the names of the reports configured in
						// the schedule.
						data.put(getConfiguredReports(dataset.getAsLong("SCHEDULE_ID"), rb));
						break;
					case "FILE_FORMAT":
						// A FILE_FORMAT of NONE, which saveScheduler uses for run-only schedules,
						// is shown as -.
						data.put("NONE".equalsIgnoreCase((String) columnValue) ? "-" : columnValue);
						break;
					case "SCHEDULE_NAME":
						if (tableSetterId.equals(productSchedulersTableSetterId) || tableSetterId.equals(productSchedulersHistoryTableSetterId)) {
							// Product schedule names are tried as
							// o365.admin.schedule_reports.<lower-cased name> first, then the name
							// itself is used as a key: DAILY_SYNC tries
							// o365.admin.schedule_reports.daily_sync.
							String key = new StringBuilder("o365.admin.schedule_reports.").append(columnValue.toString().toLowerCase()).toString();
							data.put(rb.containsKey(key) ? rb.getString(key): rb.getString(columnValue.toString()));
						}else{
							data.put(columnValue);
						}
						break;
					case "RUN_TYPE":
						// RUN_TYPE holds an Integer code mapped through RunType to its resource
						// key.
						data.put(rb.getString(ScheduleConstants.RunType.getRunType(((Integer) columnValue).intValue()).getKey()));
						break;
					case "STATUS":
						// STATUS must be a ScheduleStatus name; RUNNING adds a loader image before
						// the localized text.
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
						// A MESSAGE starting with [ is a JSON array of stage objects, while any
						// other message is a single resource key. Stage details are built only
						// once the run is no longer RUNNING.
						if (message.startsWith("[")) {
							if (status != ScheduleConstants.ScheduleStatus.RUNNING) {
								JSONArray stages = new JSONArray(message);
								JSONArray modifiedStages = new JSONArray();
								for (int i1 = 0; i1 < stages.length(); i1++) {
									JSONObject modifiedStage;
									JSONObject stage = stages.getJSONObject(i1);
									ScheduleConstants.ScheduleStage scheduleStage = ScheduleConstants.ScheduleStage.valueOf(stage.optString("SCHEDULE_STAGE", null));
									// Each stage becomes a display object: start time and date in
									// the user's formats, raw start millis, end millis and an icon
									// only when COMPLETED, and a success or failure label chosen
									// by HAS_ERROR, or a running label while incomplete.
									modifiedStages.put(modifiedStage = new JSONObject().put("START_TIME", timeFormat.format(new Date(stage.getLong("START_TIME")))).put("START_DATE", dateFormat.format(new Date(stage.getLong("START_TIME")))).put("START_TIME_IN_MILLIS", stage.getLong("START_TIME")).put("END_TIME_IN_MILLIS", stage.optBoolean("COMPLETED") ? Long.valueOf(stage.getLong("END_TIME")) : null).put("ICON", stage.optBoolean("COMPLETED") ? (stage.optBoolean("HAS_ERROR") ? "icn-license-failure o365-mr-4" : "icn-license-success o365-mr-4") : null).put("TITLE", rb.getString(scheduleStage.getKey())).put("STATUS", stage.optBoolean("COMPLETED") ? (stage.optBoolean("HAS_ERROR") ? rb.getString("o365.common.text.failure") : rb.getString("o365.common.text.success")) : "<img src=\"images/loader-dotted-sm.gif\" class=\"o365-mr-4 mCS_img_loaded\">" + rb.getString("o365.common.text.running")).put("TOOLTIP_POSITION", "bottom"));
									if (stage.has("MESSAGE")) {
										String msg = stage.optString("MESSAGE", null);
										// A stage message may itself be a JSON array of errors;
										// their texts are concatenated with no separator.
										if (msg.startsWith("[")) {
											JSONArray errors = new JSONArray(msg);
											String errorMsg = "";
											msg = "";
											for (int j = 0; j < errors.length(); j++) {
												JSONObject errorObj = null;
												// Entries that parse as objects containing
												// REPORT_NAME are formatted with the report's name,
												// using PARTIAL_SUCCESS_ERROR when present or ERROR
												// wrapped in the dependency message; any other entry
												// is treated as a resource key.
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
				addedRHSActions = currentRHSActions > addedRHSActions ? currentRHSActions : addedRHSActions;
				JSONObject row = new JSONObject();
				row.put("DATA", data);
				// Row metadata depends on the grid: the lists key rows by SCHEDULE_ID, the history
				// grids by AUDIT_ID, and the detail grids by the report audit ID.
				if (tableSetterId.equals(scheduleListTableSetterId)) {
					row.put("PK", dataset.getValue("SCHEDULE_ID"));
					row.put("UNIQUE_DISPLAY_VALUE", dataset.getValue("SCHEDULE_NAME"));
					row.put("AUDIT_ID", dataset.getValue("AUDIT_ID"));
					row.put("STATUS", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE.equals(dataset.getValue("ADMIN_STATUS")));
					row.put("SCHEDULE_LIST", true);
					// Non-admins see rows they do not own marked disabled.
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
			// START and END are 0 for an empty result; otherwise END is startCount - 1 plus the
			// number of rows returned.
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			navigation.put("END", totalCount == 0 ? 0 : ((startCount - 1) + dataArray.length()));
			navigation.put("TOTAL", totalCount);
			navigation.put("PAGE", pageNav);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			JSONArray columnDetails = details.getJSONObject("COLUMN_OBJECT").getJSONArray("COLUMN_ARRAY");
			// One visible descriptor with COLUMN_TYPE -1 is appended for each RHS action cell
			// counted above.
			for (int i = 0; i < addedRHSActions; i++) {
				columnDetails.put(new JSONObject().put("VISIBLE", true).put("COLUMN_TYPE", -1));
			}
			tableData.put("DATA", dataArray);
			tableData.put("COLUMNS", columnDetails);
			tableData.put("NAVIGATION", navigation);
			// Adds the filter menu only for grids that support it.
			setGlobalFilter(tableSetterId, tableData, details, rb);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}finally{
			DBUtil.safeClose(connection,dataset);
		}
		return tableData;

	}

	/**
	 * Adds the All, Created by me, Shared by me and Shared to me filter menu to the schedule list
	 * grid only, unless GLOBAL_FILTERS is listed as unsupported. SELECTED_VALUE shows the chosen
	 * filter's label or the showing-all text; FILTER_APPLIED is set whenever SELECTED_FILTER_BY is
	 * present, even when its value is ALL.
	 */
	private static void setGlobalFilter(Long tableSetterId, JSONObject data, JSONObject details, ADSResourceBundle rb) throws Exception {
		JSONArray globalFilters = new JSONArray();
		if (tableSetterId.equals(scheduleListTableSetterId)
				&& !unsupportedScheduleFeatures.contains("GLOBAL_FILTERS")) {
			JSONObject filter = new JSONObject();
			filter.put("TEXT", rb.getString("o365.common.text.all"));
			filter.put("ACTION", "filterBy");
			// The PARAMS value returns as SELECTED_FILTER_BY, which getTableQuery turns into
			// criteria.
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

	/**
	 * Adds the leading action cell for the two list grids and nothing for the others. The user's
	 * schedule list gets an enable or disable toggle, edit, delete, a copy component and a share
	 * component; the product scheduler grid gets a frequency component. ES_MIGRATION schedules get
	 * es-migration in place of the copy or frequency component.
	 */
	private static void setLHSActions(Long tableSetterId,DataSet dataSet,JSONArray data,Long userId) throws Exception {
		JSONArray actions = new JSONArray();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		if (tableSetterId.equals(scheduleListTableSetterId)) {
			// The toggle follows the current ADMIN_STATUS: an enabled schedule shows icn-ok and
			// offers Disable.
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
			childAction.put("COMPONENT_NAME", ((dataSet.getAsString("CATEGORY") != null) && (dataSet.getAsString("CATEGORY").equalsIgnoreCase("ES_MIGRATION"))) ? "es-migration" : "o365-copy-settings");
			childAction.put("COMPONENT_CLASS", "o365-display-webkit-inline-box");
			JSONObject properties = new JSONObject();
			properties.put("TOOLTIP", rb.getString("o365.admin.schedule_reports.copy_Schedule"));
			properties.put("PLACE_HOLDER", rb.getString("o365.admin.schedule_reports.new_schedule_name"));
			properties.put("DONT_SAVE_SPL_CHARS", true);
			// The copy box limits new names to 150 characters and asks the client not to save
			// special characters.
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
			// DELTA_REPORT_FULL_SYNC schedulers show the frequency component disabled.
			if(dataSet.getAsLong("SCHEDULER_TYPE").longValue() == ScheduleConstants.ScheduleType.DELTA_REPORT_FULL_SYNC.getValue()){
				childAction.put("DISABLED",true);
			}
			actions.put(childAction);
		}
		if (actions.length() > 0) {
			JSONObject LHSActions = new JSONObject();
			LHSActions.put("ACTION", true);
			LHSActions.put("ACTIONS", actions);
			// On the schedule list the whole cell is disabled, with a tooltip, for non-admins who
			// do not own the schedule.
			if(tableSetterId.equals(scheduleListTableSetterId)){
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
	 * Draws EXPORT_COUNT on the schedule history and the two product grids as a status action;
	 * other grids and columns get no cell. A run without END_TIME is either still running or ended
	 * without completing; a finished run shows its success and failure counts, or a skipped note
	 * when both are zero.
	 */
	private static void setColumnActions(Long tableSetterId,DataSet dataSet,JSONArray data,ADSResourceBundle rb,String columnName) throws Exception {
		JSONArray actions= new JSONArray();
		if(tableSetterId.equals(scheduleHistoryTableSetterId) || tableSetterId.equals(productSchedulersTableSetterId) || tableSetterId.equals(productSchedulersHistoryTableSetterId)){
			switch (columnName) {
			case "EXPORT_COUNT":
				if (dataSet.getValue("END_TIME") == null) {
					// No END_TIME and not running means the run stopped before completing, shown
					// with a help tooltip.
					if (ScheduleExecutorImpl.isScheduleRunningForAudit(dataSet.getAsLong("AUDIT_ID"))) {
						// While running, the product grid shows an empty action, and history shows
						// a loader with a details link.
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
					int successCount = ((int) dataSet.getValue("SUCCESS_COUNT"));
					int failureCount = ((int) dataSet.getValue("FAILURE_COUNT"));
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
						// Counts are joined by a comma with zero counts left out: 3 and 1 give "3
						// Success, 1 Failure", while 0 and 2 give "2 Failure", with labels
						// localized.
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
	 * Appends the trailing action cells and returns how many were added, which getTableData uses
	 * to size the extra column descriptors. The schedule list adds Run now plus a download cell
	 * (2), the product grid Run now only (1), and history and history details one download or
	 * empty cell each; ES_MIGRATION list rows add a single -.
	 */
	private static int setRHSActions(Long tableSetterId,DataSet dataSet,JSONArray data,ADSResourceBundle rb) throws Exception {
		int addedRHSActions = 0;
		if (tableSetterId.equals(scheduleListTableSetterId) || tableSetterId.equals(productSchedulersTableSetterId)) {
			if((dataSet.getAsString("CATEGORY") != null) && (dataSet.getAsString("CATEGORY").equalsIgnoreCase("ES_MIGRATION"))){
				data.put("-");
				addedRHSActions++;
			} else {
				// Run now is disabled for disabled schedules on the list; on the product grid it
				// is never disabled.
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
					// The download cell stays even with nothing to download, as an EMPTY action,
					// so every ordinary list row has two RHS cells.
					if (dataSet.getAsLong("EXPORT_COUNT") != null && dataSet.getAsLong("EXPORT_COUNT") > 0) {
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
			// History rows get a download link when the run exported something, else an empty
			// string that keeps the cell position.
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
			// Detail rows get a download link only when FILE_PATH is non-blank.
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
		// Only columns flagged IS_VISIBLE are selected and mapped; hidden ones stay in
		// COLUMN_ARRAY for the client but are not queried.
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
            if(columnObject.optBoolean("IS_VISIBLE"))
            {
                Column column = Column.getColumn(columnObject.optString("TABLE_NAME", null), columnObject.optString("COLUMN_NAME", null));
                columnIdMap.put(columnObject.getLong("COLUMN_ID"), columnObject.optString("COLUMN_NAME", null));
                if(columnObject.has("SORT_TYPE")) 
                {
                    // If several visible columns carry SORT_TYPE, the last one in array order
                    // wins.
                    sortColumn = new SortColumn(column, columnObject.getBoolean("SORT_TYPE")); // Sort the given column
                }
                if(columnObject.optBoolean("IS_DEFAULT_SORT")) 
                {
                    // The default direction is SORT_TYPE when set, else SORTED_ASC, else
                    // ascending.
                    defaultSortColumn = new SortColumn(column, columnObject.optBoolean("SORT_TYPE", columnObject.optBoolean("SORTED_ASC", true))); 
                    defaultSortColumnId = columnObject.getLong("COLUMN_ID");
                }
                selectColumns.add(column); // Columns to be Selected
            }
        }
		
		// With no explicit sort, the default sort column gets SORT_TYPE written into its array
		// entry so the client shows it as sorted.
		if(sortColumn == null && defaultSortColumnId != null)
        {
            JSONObject defaultSortedColumn = JSONUtil.getJSONObject(columnArray, "COLUMN_ID", defaultSortColumnId);
            defaultSortedColumn.put("SORT_TYPE", defaultSortColumn.isAscending());
        }
		TableSetterHandler.modifyColumnProperties(columnArray,false);
		columnDetails.put("COLUMN_ARRAY",columnArray);
		// SORT_COLUMN is put even when null; org.json drops keys given null, which makes
		// getTableQuery fall back to DEFAULT_SORT_COLUMN.
		columnDetails.put("SORT_COLUMN",sortColumn);
		columnDetails.put("DEFAULT_SORT_COLUMN",defaultSortColumn);
		// stored as raw objects, not converted to JSON
		columnDetails.put("COLUMN_ID_MAP",(Object) columnIdMap);
		columnDetails.put("SELECT_COLUMNS",(Object) selectColumns);
		return columnDetails;
	}

	/**
	 * Each key of SEARCH is a COLUMN_ID looked up in COLUMN_ARRAY, and the criteria for all keys
	 * are ANDed, so every searched column must match. An empty search object returns null.
	 */
	private static Criteria getSearchCriteria(JSONObject searchObject,JSONObject columnObject) throws Exception
	{
		Criteria searchCriteria = null;
		Object searchValue = null;
		Iterator<?> keys = searchObject.keys();
		JSONObject column = null;
		JSONArray columnArray = columnObject.getJSONArray("COLUMN_ARRAY");
		while(keys.hasNext())
		{
			Long key = Long.parseLong(keys.next().toString());
			column = JSONUtil.getJSONObject(columnArray, "COLUMN_ID", key);
			// A COLUMN_ID missing from COLUMN_ARRAY leaves column null and the search throws.
			ColumnDataType columnDataType = ColumnDataType.getColumnDataType(column.getInt("COLUMN_TYPE"));
			Column searchColumn = Column.getColumn(column.optString("TABLE_NAME",null),column.optString("COLUMN_NAME", null));
			searchValue = searchObject.get(key.toString());
			// comparator for plain values; date columns switch to a range comparator
			int queryConstants = 12;
			// Any type whose code is at or above DATETIME's is searched as a range: the value is a
			// JSON string with START_DATE and END_DATE, each passed through
			// TimeZoneHandler.getUTCDate.
			if(columnDataType.getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType())
			{
				queryConstants = 14;
				JSONObject searchJsonObject = new JSONObject(searchObject.get(key.toString()).toString());
				Long startTime = TimeZoneHandler.getUTCDate(searchJsonObject.getLong("START_DATE")).getTime();
				Long endTime = TimeZoneHandler.getUTCDate(searchJsonObject.getLong("END_DATE")).getTime();
				// DATETIME columns are compared with Date objects, other time columns with raw
				// millisecond Longs.
				if(searchColumn.getDefinition().getDataType().equals("DATETIME")){
					searchValue = new Date[]{new Date(startTime), new Date(endTime)};
				} else {
					searchValue = new Long[]{startTime, endTime};
				}
			} else if(columnDataType.equals(ColumnDataType.NCHAR)){
				// Backslashes in text searches are doubled, so a\b is sent as a\\b.
				searchValue = ((String) searchValue).replace("\\", "\\\\");
			}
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
	
	/**
	 * Builds the unpaged query for one grid from COLUMN_OBJECT and request fields, then ANDs
	 * search, visibility, module and grid-specific criteria and sets the sort. List grids start
	 * from Schedule, history grids from O365ScheduleAuditStatus and detail grids from
	 * O365ScheduleReportAudit. Columns that row drawing reads, such as ids, ADMIN_STATUS, counts
	 * and CATEGORY, are always selected.
	 */
	public static SelectQuery getTableQuery(JSONObject details, Long tableSetterId) throws Exception {
		
		Long userId = details.getLong("USER_ID");
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		Module module = details.has("MODULE") ? Module.valueOf(details.optString("MODULE", null)) : null;
		JSONObject columnObject = details.getJSONObject("COLUMN_OBJECT");
		Criteria searchCriteria = details.has("SEARCH") ? getSearchCriteria(details.getJSONObject("SEARCH"), columnObject) : null;
		// SORT_COLUMN is used when getRequiredColumnDetails stored one, else DEFAULT_SORT_COLUMN.
		SortColumn sortColumn = (SortColumn) columnObject.get(columnObject.has("SORT_COLUMN") ? "SORT_COLUMN" : "DEFAULT_SORT_COLUMN");
		
		Criteria userCriteria = null, moduleCriteria = null, tableSpecificCriteria = null;
		SelectQuery query = null;
		
		if (scheduleListTableSetterId.equals(tableSetterId) || productSchedulersTableSetterId.equals(tableSetterId)) {
			query = new SelectQueryImpl(Table.getTable("Schedule"));
			query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
			
			// Latest audit entry per schedule report
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ScheduleAuditStatus"));
			// The highest AUDIT_ID per SCHEDULE_REPORT_ID is taken as that schedule's latest run.
			subQuery.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID").maximum());
			ArrayList<Column> groupByColumns = new ArrayList<>();
			groupByColumns.add(Column.getColumn("O365ScheduleAuditStatus", "SCHEDULE_REPORT_ID"));
			subQuery.setGroupByClause(new GroupByClause(groupByColumns));
			DerivedColumn latestAuditIds = new DerivedColumn("LATEST_AUDIT_ID", subQuery);
			
			// The audit join matches only the latest run of each schedule report; as a left join
			// it keeps schedules that have never run, with empty audit columns.
			Criteria joinCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), Column.getColumn("O365ScheduleAuditStatus","SCHEDULE_REPORT_ID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), latestAuditIds, QueryConstants.IN);
			query.addJoin(new Join("O365ScheduleReports", "O365ScheduleAuditStatus", joinCriteria, Join.LEFT_JOIN));
			
			query.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULER_TYPE"));
			query.addSelectColumn(Column.getColumn("O365ScheduleReports", "CATEGORY"));
			
			if (tableSetterId.equals(scheduleListTableSetterId)) {
				// The user's list shows non-default schedules of accounts the user is delegated
				// for in this module.
				tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), false, QueryConstants.EQUAL);
				tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), getDelegatedAccountIds(module, userId).toArray(), QueryConstants.IN));
				// Filters from setGlobalFilter: CREATED_BY_ME means owned, SHARED_BY_ME owned with
				// VISIBILITY other than NONE, and SHARED_TO_ME owned by someone else and let
				// through by the visibility rule below; ALL adds nothing.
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
				
				moduleCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "MODULE"), module.getValue(), QueryConstants.EQUAL);
				
				query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"));
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "EXPORT_COUNT"));
				
				Column userIdColumn = Column.getColumn("O365ScheduleReports", "USER_ID");
				// USER_ID is added only when it is not already a visible column; row drawing reads
				// it for the ownership checks.
				if(!((List<Column>) columnObject.get("SELECT_COLUMNS")).contains(userIdColumn)){
					query.addSelectColumn(userIdColumn);
				}
			}else{
				// Product schedulers are the default schedules, except those of type
				// DELTA_REPORT_FULL_SYNC.
				tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), true, QueryConstants.EQUAL);
				tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULER_TYPE"), ScheduleType.DELTA_REPORT_FULL_SYNC.getValue(), QueryConstants.NOT_EQUAL));
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "SUCCESS_COUNT"));
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "FAILURE_COUNT"));
				// Aliased so it does not clash with START_TIME of O365ScheduleReports;
				// getTableData reads it by this alias.
				query.addSelectColumn(Column.getColumn("O365ScheduleAuditStatus", "START_TIME", "O365ScheduleAuditStatus/START_TIME"));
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
				// User history keeps only runs of schedules with an owner and an account the user
				// is delegated for.
				tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), null, QueryConstants.NOT_EQUAL);
			}
			if (productSchedulersHistoryTableSetterId.equals(tableSetterId)) {
				// Product history keeps only runs whose schedule has no account.
				tableSpecificCriteria = DBUtil.andCriteria(tableSpecificCriteria, new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
			}else{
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
			// Detail grids need AUDIT_ID in the request and show the per-report rows of that one
			// run.
			tableSpecificCriteria = new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), details.get("AUDIT_ID"), QueryConstants.EQUAL);
			if (scheduleHistoryDetailsTableSetterId.equals(tableSetterId)) {
				tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), null, QueryConstants.NOT_EQUAL));
				// The account restriction applies only when MODULE is given.
				if (module != null) {
					tableSpecificCriteria = tableSpecificCriteria.and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), getDelegatedAccountIds(module, userId).toArray(), QueryConstants.IN));
				}
			}
		}
		
		// Non-admin users see only their own schedules and those shared with them
		if ((scheduleListTableSetterId.equals(tableSetterId) || scheduleHistoryTableSetterId.equals(tableSetterId) || scheduleHistoryDetailsTableSetterId.equals(tableSetterId)) && authObject.isDefaultAdmin == false) {
			// Visibility rule for non-admins on the user grids: own schedules, schedules shared to
			// all, and RESTRICTED schedules that list this user in O365ScheduleShare. Product
			// grids get no owner filter.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ScheduleShare"));
			subQuery.addSelectColumn(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleShare", "SHARE_TO_USER"), userId, QueryConstants.EQUAL));
			DerivedColumn sharedScheduleReportIds = new DerivedColumn("SCHEDULE_IDS_1", subQuery);
			userCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ShareType.ALL.getValue(), QueryConstants.EQUAL));
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), sharedScheduleReportIds, QueryConstants.IN).and(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ShareType.RESTRICTED.getValue(), QueryConstants.EQUAL)));
		}
		
		// The visible columns are added after the grid's fixed columns.
		query.addSelectColumns((List<Column>) columnObject.get("SELECT_COLUMNS"));
		Criteria criteria = searchCriteria;
		criteria = DBUtil.andCriteria(criteria, userCriteria);
		criteria = DBUtil.andCriteria(criteria, moduleCriteria);
		criteria = DBUtil.andCriteria(criteria, tableSpecificCriteria);
		query.setCriteria(criteria);
		query.addSortColumn(sortColumn);
		return query;
	}
	
	/**
	 * For each column, sets SORTED from SORT_TYPE before any rename, renames keys as the map says,
	 * then sets SELECTABLE from the renamed VISIBLE key. With a map IS_VISIBLE to VISIBLE, a
	 * column {IS_VISIBLE: true} ends as {VISIBLE: true, SORTED: false, SELECTABLE: true}.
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
	 * Applies ENABLE, DISABLE or DELETE to a set of schedule ids and records an activity entry for
	 * each affected schedule with the outcome text. For non-admins the ids become a subquery
	 * filtered by USER_ID, so ids they do not own are left out without an error. Names, modules
	 * and accounts are read before acting, so even deleted schedules can be audited.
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
				ids = new DerivedColumn("ALLOWED_IDS", query);
			} else {
				ids = CollectionUtil.jsonArrayToList(scheduleIds).toArray();
			}
			
			// The same ids, raw or as the ownership subquery, pick the schedules to audit and then
			// the rows to change.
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
			
			switch (action) {
			case "ENABLE":
			case "DISABLE":
				// Enable and disable write ADMIN_STATUS on Task_Input.
				UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
				updateQuery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), ids, QueryConstants.IN));
				updateQuery.setUpdateColumn("ADMIN_STATUS", action.equals("ENABLE") ? SchedulerUtil.ADMIN_STATUS_ENABLE : SchedulerUtil.ADMIN_STATUS_DISABLE);
				CommonUtil.getPersistenceLite().update(updateQuery);
				status.put("sSTATUS", rb.getString(action.equalsIgnoreCase("ENABLE") ? "o365.admin.schedule_reports_schedule_enable_success" : "o365.admin.schedule_reports.schedule_disable_success"));
				break;
			case "DELETE":
				// Delete removes the Schedule rows for the ids.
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
		
		// Any action other than ENABLE or DISABLE is audited as a delete activity.
		Long hdtAction = action.equals("ENABLE") ? HDTAuditHandler.ENABLE : (action.equals("DISABLE") ? HDTAuditHandler.DISABLE : HDTAuditHandler.DELETE_ACTIVITY);
		for (int i = 0; i < schedules.length(); i++) {
			JSONObject schedule = schedules.getJSONObject(i);
			// Audits run after success or failure alike, carrying sSTATUS, else eSTATUS, as the
			// status text.
			addScheduleHDTAudit((Module) schedule.get("MODULE"), hdtAction, schedule.getString("SCHEDULE_NAME"), Office365Handler.getAccountsCache(schedule.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null), status.optString("sSTATUS", status.optString("eSTATUS")));
		}
		return status;
	}
	
	/**
	 * Returns SHARE_TYPE, the VISIBILITY code, for the schedule and, for RESTRICTED, the active
	 * users it is shared with as SERVER_VALUE id and CLIENT_VALUE name pairs. A schedule with no
	 * report row yields eSTATUS schedule_deleted.
	 */
	public static JSONObject getShareSettings(Long scheduleId) {
		JSONObject sharedSettings = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
			query.addJoin(new Join("O365ScheduleReports", "O365ScheduleShare", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN));
			// Left joins keep the schedule row when it is shared with nobody.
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
				int shareType = (int) scheduleReportRow.get("VISIBILITY");
				if (shareType == ShareType.RESTRICTED.getValue()) {
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray sharedUsers = new JSONArray();
					while (itr.hasNext()) {
						Row userRow = (Row) itr.next();
						Long currentUserId = (Long) userRow.get("USER_ID");
						// Users without an ACTIVE status row are left out of the list.
						if (dObj.getRow("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), currentUserId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaUserStatus","STATUS"), "ACTIVE", QueryConstants.EQUAL))) != null) {
							// Users of the O365_AUTHENTICATION domain show the bare NAME; others
							// show NAME@DOMAINNAME, for example user1@corp.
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

	/**
	 * Stores a schedule's share type and, for RESTRICTED, the exact user list, then audits the
	 * change. Only the owner or the default admin may change it; a permission failure or any other
	 * error gives the failure message. For other share types the stored share rows stay and only
	 * VISIBILITY changes.
	 */
	public static JSONObject saveShareSettings(JSONObject settings, Long userId)
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			Long scheduleId = settings.getLong("ID");

			isModifyPermissionAllowed(scheduleId, userId);

			Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("O365ScheduleReports");
			Long scheduleReportId = (Long) scheduleReportRow.get("SCHEDULE_REPORT_ID");
			Long accountId = (Long) scheduleReportRow.get("O365_ACCOUNT_ID");
			ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) scheduleReportRow.get("MODULE"));
			// SHARE_TYPE arrives as the integer code and is mapped with getShareType.
			ScheduleConstants.ShareType shareType = ScheduleConstants.ShareType.getShareType(settings.getInt("SHARE_TYPE"));

			if (ScheduleConstants.ShareType.RESTRICTED == shareType)
			{
				JSONArray sharedUserIds = settings.getJSONArray("SHARED_USER_IDS");
				Long[] ids = new Long[sharedUserIds.length()];
				for (int i = 0; i < sharedUserIds.length(); i++)
				{
					ids[i] = (sharedUserIds.getLong(i));
				}
				DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleShare", new Criteria(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
				// Stored shares missing from the new list are deleted and new ones added, so
				// stored users 1 and 2 with a new list of 2 and 3 end as 2 and 3.
				obj.deleteRows("O365ScheduleShare", new Criteria(Column.getColumn("O365ScheduleShare", "SHARE_TO_USER"), ids, QueryConstants.NOT_IN));
				for (int index = 0; index < ids.length; index++)
				{
					Row row = new Row("O365ScheduleShare");
					row.set("SCHEDULE_REPORT_ID", scheduleReportId);
					row.set("SHARE_TO_USER", ids[index]);
					// The lookup checks the rows already in obj so an existing pair is not added
					// twice.
					if (obj.getRow("O365ScheduleShare", row) == null)
					{
						obj.addRow(row);
					}
				}
				CommonUtil.getPersistenceLite().update(obj);
			}

			// VISIBILITY is written for every share type, after the share rows when RESTRICTED.
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleReports");
			updateQuery.setUpdateColumn("VISIBILITY", shareType.getValue());
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
			CommonUtil.getPersistenceLite().update(updateQuery);

			// The audit carries the share type key and, when sent, the user names for display.
			JSONObject extendedProperties = new JSONObject();
			extendedProperties.put("o365.admin.schedule_reports.share_type", shareType.getKey());
			if (settings.has("SHARED_USER_NAMES"))
			{
				JSONArray sharedUsers = settings.getJSONArray("SHARED_USER_NAMES");
				extendedProperties.put("o365.common.text.users", sharedUsers);
			}

			addScheduleHDTAudit(module, HDTAuditHandler.SHARED, settings.optString("NAME", null), Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null), "o365.common.text.success", extendedProperties);
			status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.share_settings_update_success"));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			try
			{
				status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.share_settings_update_failure"));	
			}
			catch (Exception e1)
			{
				//do nothing
			}
		}
		return status;
	}

	/**
	 * Lists, one page at a time, the active users a schedule can be shared with: holders of the
	 * SCHEDULE_REPORTS action for the schedule's account or for all accounts, excluding the
	 * current user, the default admin and the schedule's creator. An optional SEARCH narrows by
	 * login name.
	 */
	public static JSONObject getShareableUsers(String navigationDetails, Long scheduleId)
	{
		JSONObject delegatedUsers = new JSONObject();
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray data = new JSONArray();
			JSONObject navigation = navigationDetails != null ? new JSONObject(navigationDetails) : new JSONObject();

			Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("O365ScheduleReports");
			Long createdBy = (Long) scheduleReportRow.get("USER_ID");
			ScheduleConstants.Module.getModule((Integer) scheduleReportRow.get("MODULE"));
			Long accountId = (Long) scheduleReportRow.get("O365_ACCOUNT_ID");
			String accountName = Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null);
			ArrayList<String> allowedActions = new ArrayList<String>();
			allowedActions.add("SCHEDULE_REPORTS");

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addJoin(new Join("AaaLogin", "O365DelegatedVtenants", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DelegatedVtenants", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), allowedActions.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), createdBy, QueryConstants.NOT_EQUAL));
			// Rows delegated to this account's name or to the all-accounts key both qualify.
			criteria = criteria.and(new Criteria(Column.getColumn("O365DelegatedVtenants", "DELEGATED_TENANT"), accountName, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365DelegatedVtenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL)));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			if (navigation.has("SEARCH"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), navigation.optString("SEARCH", null), QueryConstants.CONTAINS, false));
			}

			query.setCriteria(criteria);

			query.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin", new String[] { "LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME" }));

			ArrayList<Column> groupByColumns = DBUtil.getSelectColumnList("AaaLogin", new String[] { "LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME" });
			groupByColumns.add(Column.getColumn("O365DelegatedVtenants", "ROLE_ID"));
			GroupByClause gr = new GroupByClause(groupByColumns);
			query.setGroupByClause(gr);
			// Sorted by login name, ascending unless SORT_TYPE says otherwise.
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), navigation.has("SORT_TYPE") ? navigation.getBoolean("SORT_TYPE") : true));
			query.setDistinct(true);

			int totalCount = DBUtil.getUnmodifiedQueryCount(query);

			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
			int maxPageNav = totalCount / recPerPage;
			// Unlike getTableData, PAGE 0 or below jumps to the last page: 30 users at 25 per page
			// with PAGE 0 give page 2, starting at 26.
			if (pageNav <= 0 || pageNav > maxPageNav)
			{
				if (totalCount % recPerPage == 0)
				{
					pageNav = maxPageNav;
				}
				else
				{
					pageNav = maxPageNav + 1;
				}
			}
			int startCount = (1 + (recPerPage * pageNav) - recPerPage);
			Range r = new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount);
			query.setRange(r);

			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator rows = obj.getRows("AaaLogin");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(row.get("DOMAINNAME"))? row.get("NAME") : row.get("NAME")+"@"+row.get("DOMAINNAME");
				data.put(new JSONObject().put("SERVER_VALUE", row.get("USER_ID")).put("CLIENT_VALUE",shareduserName));
			}
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			navigation.put("END", totalCount == 0 ? 0 : startCount - 1 + data.length());
			// The total goes out under TOTAL_COUNT here, not TOTAL as in getTableData.
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE", pageNav);

			delegatedUsers.put("ROWS", data);
			delegatedUsers.put("NAVIGATION", navigation);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return delegatedUsers;
	}

	/**
	 * Returns the ids of licensed accounts (LICENSE_STATUS true) the user may schedule for in this
	 * module; the default admin gets every licensed account. A non-admin needs the account, or -1,
	 * among both the SCHEDULE_REPORTS accounts and the module tab's accounts. Errors are logged
	 * and return the ids gathered so far.
	 */
	public static HashSet<Long> getDelegatedAccountIds(ScheduleConstants.Module module, Long userId)
	{
		HashSet<Long> delegatedAccountIds = new HashSet<Long>();
		try
		{
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			String tabName = null;
			// Unlike getScheduleMenu, ALERT is checked against its own ALERT tab here.
			switch (module)
			{
			case REPORT:
			{
				tabName = "REPORTS";
				break;
			}
			case AUDIT:
			{
				tabName = "AUDIT";
				break;
			}
			case ALERT:
			{
				tabName = "ALERT";
				break;
			}
			case MONITOR:
			{
				tabName = "MONITORING";
				break;
			}
			default:
			}

			for (Map.Entry<Long, JSONObject> account : Office365Handler.getAccountsCache().entrySet())
			{
				JSONObject o365Account = account.getValue();
				if (o365Account.has("LICENSE_STATUS") && o365Account.getBoolean("LICENSE_STATUS"))
				{
					// A non-admin is refused the account when it is missing from the
					// SCHEDULE_REPORTS accounts with no -1 there, or missing from the tab's
					// accounts with no -1 in the tab. Account 5 with SCHEDULE_REPORTS {-1} and a
					// tab of {7} is refused; with a tab of {5} it is kept.
					Long accID = o365Account.getLong("O365_ACCOUNT_ID");

					// -1 stands for all accounts
					if (!authObject.isDefaultAdmin && ((!((HashSet) authObject.getMenuVsAccounts().get("SCHEDULE_REPORTS")).contains(accID) && !((HashSet) authObject.getMenuVsAccounts().get("SCHEDULE_REPORTS")).contains(-1L)) || ((!authObject.accountVsTabs.containsKey(tabName) || !authObject.accountVsTabs.get(tabName).contains(accID)) && !authObject.accountVsTabs.get(tabName).contains(-1L))))
					{
						continue;
					}
					delegatedAccountIds.add(accID);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return delegatedAccountIds;
	}

	/**
	 * Streams the files of one run, or of one report in it when ID is given: a single file as it
	 * is with a content type from its extension, several files zipped into ScheduleReports.zip.
	 * eSTATUS is returned only when nothing could be sent or permission is denied.
	 */
	public static JSONObject downloadNow(JSONObject details, HttpServletResponse response)
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// The response is reset first, clearing any buffered body and headers.
		response.reset();
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), details.get("AUDIT_ID"), QueryConstants.EQUAL);

			if (details.has("ID"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("O365ScheduleReportAudit", "ID"), details.get("ID"), QueryConstants.EQUAL));
			}

			// Non-admins must be allowed to view the schedule that produced the run and get only
			// rows whose ID is among their delegated ids for the module and account;
			// updateScheduleReportAudit stores the report's id in ID.
			if (!authObject.isDefaultAdmin)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
				query.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), details.get("AUDIT_ID"), QueryConstants.EQUAL));
				query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
				DerivedColumn scheduleId = new DerivedColumn("SCHEDULE_IDS", query);

				Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.IN)).getFirstRow("O365ScheduleReports");
				Long accountId = (Long) scheduleReportRow.get("O365_ACCOUNT_ID");

				// Throws 00000008 for users who may not view; the catch below maps that message to
				// api_not_allowed_for_user.
				isViewPermissionAllowed((Long) scheduleReportRow.get("SCHEDULE_ID"), userId);

				// MODULE must be in details for this lookup.
				HashSet<Long> delegatedActions = getDelegatedActions(ScheduleConstants.Module.valueOf(details.optString("MODULE", null)), userId, accountId);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ScheduleReportAudit", "ID"), delegatedActions.toArray(), QueryConstants.IN));
			}

			DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleReportAudit", criteria);
			if (!obj.isEmpty())
			{
				ArrayList<File> files = new ArrayList<File>();
				Iterator rows = obj.getRows("O365ScheduleReportAudit");
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					String filePath = (String) row.get("FILE_PATH");
					if (filePath != null)
					{
						File file = new File(filePath);
						// Files missing on disk are skipped; only when none remain is
						// file_not_found returned.
						if (file.exists())
						{
							files.add(file);
						}
					}
				}
				if (files.size() == 0)
				{
					status.put("eSTATUS", rb.getString("o365.exception.file_not_found"));
				}
				else if (files.size() == 1)
				{
					File file = files.get(0);
					String encodedFilename = file.getName();
					try
					{
						// The name is URL-encoded with spaces as %20 instead of +, so Q1
						// report.csv becomes Q1%20report.csv; if encoding fails the plain name is
						// used.
						encodedFilename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
					}
					catch (Exception e)
					{
						//do nothing
					}
					String extension = FilenameUtils.getExtension(file.getAbsolutePath());
					switch (extension)
					{
					case "zip":
					{
						response.setContentType("application/zip");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "csv":
					{
						response.setContentType("application/msexcel-comma");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "pdf":
					{
						response.setContentType("application/pdf");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "xls":
					{
						response.setContentType("application/xls");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "xlsx":
					{
						response.setContentType("application/xlsx");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "html":
					{
						response.setContentType("text/html");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					// Other extensions get no content type or disposition header but are still
					// streamed.
					default:
					}
					Files.copy(Paths.get(file.getAbsolutePath()), response.getOutputStream());
				}
				else
				{
					// Several files go into a temporary file named by a random UUID in
					// java.io.tmpdir, deleted in finally whether or not streaming succeeds.
					File zipFile = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
					try
					{
						ZipUtil.makeZip(zipFile.getAbsoluteFile(), files, null);
						response.setContentType("application/zip");
						response.setHeader("content-disposition", "attachment;filename=\"ScheduleReports.zip\"");
						Files.copy(zipFile.toPath(), response.getOutputStream());
					}
					finally
					{
						zipFile.delete();
					}
				}
			}
			else
			{
				status.put("eSTATUS", rb.getString("o365.exception.file_not_found"));
			}
		}
		catch (Exception e)
		{
			// Any other error is only logged, leaving status empty.
			if ("00000008".equalsIgnoreCase(e.getMessage()))
			{
				status.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
			}
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return status;
	}

	/**
	 * Returns the report, profile or monitor ids usable for this user, module and account. The
	 * user's delegated ids narrow the query when non-empty; when licensing does not allow all
	 * services, ids are also limited to licensed services, or licensed categories for monitors.
	 * Profiles and monitors must also be enabled and belong to the account. Errors are logged and
	 * return an empty set.
	 */
	public static HashSet<Long> getDelegatedActions(ScheduleConstants.Module module, Long userId, Long accountId)
	{
		HashSet<Long> actions = new HashSet<Long>();
		try
		{
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			LicenseManager.getInstance();
			HashSet<Long> delegatedActionIds = null;
			List<String> tables = new ArrayList<String>();
			Criteria criteria = null;
			String targetColumn = null;

			switch (module)
			{

			case REPORT:
			{
				delegatedActionIds = authObject.getDelegatedReports(accountId);
				tables.add("O365Reports");
				targetColumn = "REPORT_ID";
				// The service filter applies only when licensing is restricted and the module's
				// service list has no ALL entry.
				if (!LicenseManager.allowAllServices && LicenseManager.moduleVsService.containsKey("REPORTS") && !LicenseManager.moduleVsService.get("REPORTS").contains("ALL"))
				{
					criteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), LicenseManager.moduleVsService.get("REPORTS").toArray(), 8);
				}
				break;
			}
			case AUDIT:
			case ALERT:
			{
				delegatedActionIds = authObject.getDelegatedReportProfile(accountId);
				tables.add("O365ReportProfiles");
				tables.add("O365ProfileDetails");
				targetColumn = "REPORT_PROFILE_ID";
				criteria = new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), Boolean.valueOf(true), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
				if (!LicenseManager.allowAllServices && LicenseManager.moduleVsService.containsKey("AUDIT") && !LicenseManager.moduleVsService.get("AUDIT").contains("ALL"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), LicenseManager.moduleVsService.get("AUDIT").toArray(), 8));
				}
				break;
			}
			case MONITOR:
			{
				delegatedActionIds = authObject.getDelegatedMonitors(accountId);
				tables.add("O365MonitorReportProfiles");
				tables.add("O365MonitorProfileDetails");
				targetColumn = "MONITOR_REPORT_PROFILE_ID";
				criteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), Boolean.valueOf(true), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
				if (!LicenseManager.allowAllServices && LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), 8));
				}
				break;
			}
			default:
			}

			// An empty delegated set adds no id condition, so the remaining filters decide alone;
			// REPORT with no license restriction then reads every O365Reports row.
			if (delegatedActionIds.size() > 0)
			{
				Criteria delegatedCriteria = new Criteria(Column.getColumn(tables.get(0), targetColumn), delegatedActionIds.toArray(), 8);
				criteria = criteria == null ? delegatedCriteria : criteria.and(delegatedCriteria);
			}

			// Ids are read from the first table, which holds targetColumn.
			DataObject obj = CommonUtil.getPersistenceLite().get(tables, criteria);
			if (!obj.isEmpty())
			{
				Iterator rows = obj.getRows(tables.get(0));
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					actions.add((Long) row.get(targetColumn));
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return actions;
	}

    /**
     * Lists the localized names of the reports or profiles mapped to a schedule by joining the
     * module's name table to its mapping table on the key column. getTableData shows this list in
     * the MAIL_PRIORITY column; errors give an empty or partial list.
     */
    private static JSONArray getConfiguredReports(Long scheduleId, ADSResourceBundle rb) {
        JSONArray reports = new JSONArray();
        try {
            Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("O365ScheduleReports");
            ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) scheduleReportRow.get("MODULE"));
            Long scheduleReportId = (Long) scheduleReportRow.get("SCHEDULE_REPORT_ID");
            String targetTable = null;
            String targetColumn = null;
            switch (module) {
                case REPORT:
                    targetTable = "O365Reports";
                    targetColumn = "DISPLAY_NAME";
                    break;
                case AUDIT:
                case ALERT:
                    targetTable = "O365ReportProfiles";
                    targetColumn = "REPORT_PROFILE_NAME";
                    break;
                case MONITOR:
                    targetTable = "O365MonitorReportProfiles";
                    targetColumn = "REPORT_PROFILE_NAME";
                    break;
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(targetTable));
            query.addJoin(new Join(targetTable, module.getMappingTable(), new String[]{module.getKeyColumn()}, new String[]{module.getKeyColumn()}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn(targetTable, module.getKeyColumn()));
            query.addSelectColumn(Column.getColumn(targetTable, targetColumn));

            DataObject dObj = CommonUtil.getPersistenceLite().get(query);
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows(targetTable);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    reports.put(rb.getString((String) row.get(targetColumn)));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reports;
    }

    public static void addScheduleHDTAudit(ScheduleConstants.Module module, Long action, String target, String account, String status) {
        addScheduleHDTAudit(module, action, target, account, status, null);
    }

    /**
     * Writes one activity record: the module picks the category and action the activity type. A
     * null extendedProperties leaves out the EXTENDED_PROPERTIES key, since org.json drops null
     * values. Failures are logged, never thrown.
     */
    public static void addScheduleHDTAudit(ScheduleConstants.Module module, Long action, String target, String account, String status, JSONObject extendedProperties) {
        JSONObject activity = new JSONObject();
        try {
            switch (module) {
                case REPORT:
                    activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULED);
                    break;
                case AUDIT:
                    activity.put("CATEGORY_ID", HDTAuditHandler.AUDIT_ACTIVITY_SCHEDULED);
                    break;
                case ALERT:
                    activity.put("CATEGORY_ID", HDTAuditHandler.ALERT_ACTIVITY_SCHEDULED);
                    break;
                case MONITOR:
                    activity.put("CATEGORY_ID", HDTAuditHandler.MONITOR_ACTIVITY_SCHEDULED);
                    break;
                default:
                    break;
            }

            activity.put("STATUS", status);
            activity.put("ACTIVITY_TYPE_ID", action);
            activity.put("TARGET", target);
            activity.put("O365_ACCOUNT_NAME", account);
            activity.put("EXTENDED_PROPERTIES", extendedProperties);

            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }


    public static void executeSchedule(long scheduleId, boolean isManualRun) throws Exception {
        executeSchedule(scheduleId, null, isManualRun);
    }

    /**
     * Refuses to start when the schedule is already running or no accounts are configured,
     * throwing the resource key as the message. Otherwise it loads the schedule, sets RUN_NOW when
     * no auditId is given, and hands it to the module's executor, calling init before
     * executeSchedule.
     */
    public static void executeSchedule(long scheduleId, Long auditId, boolean isManualRun) throws Exception {
        if (ScheduleExecutorImpl.isScheduleRunning(scheduleId)) {
            throw new Exception("o365.admin.schedule_reports.schedule_already_running");
        }

        if (Office365Handler.getAccountsCache().isEmpty()) {
            throw new Exception("o365.admin.schedule_reports.schedule_tenants_not_configured");
        }

        // A null auditId leaves AUDIT_ID out of the details, because org.json drops null values.
        JSONObject scheduleDetails = ScheduleHandler.getScheduleDetails(scheduleId);
        scheduleDetails.put("RUN_NOW", (auditId == null));
        scheduleDetails.put("AUDIT_ID", auditId);
        ScheduleConstants.Module module = ScheduleConstants.Module.getModule(scheduleDetails.getInt("MODULE"));

        ScheduleExecutorImpl executor = ScheduleHandler.getScheduleExecutor(module);
        executor.init(scheduleDetails);
        executor.executeSchedule(isManualRun);
    }

    /**
     * AUDIT and ALERT share the report-profile executor; any other module throws
     * module_not_implemented.
     */
    private static ScheduleExecutorImpl getScheduleExecutor(ScheduleConstants.Module module) throws Exception {
        switch (module) {
            case REPORT:
                return new ReportsScheduleExecutor();
            case AUDIT:
            case ALERT:
                return new ReportProfilesSchedulerExecutor();
            case MONITOR:
                return new MonitorProfilesSchedulerExecutor();
            default:
                throw new Exception("o365.admin.schedule_reports.module_not_implemented");
        }
    }


    /**
     * Writes a run's status row. isNew inserts a row built from every table column present in
     * auditDetails; otherwise an update by AUDIT_ID sets each present column except AUDIT_ID to
     * its raw value. Updates need AUDIT_ID in auditDetails.
     */
    public static void setScheduleAuditStatus(JSONObject auditDetails, boolean isNew) throws Exception {
        if (isNew) {
            Row auditRow = new Row("O365ScheduleAuditStatus");
            List<String> columns = auditRow.getColumns();
            for (String column : columns) {
                if (auditDetails.has(column)) {
                    // On insert each value is copied as its string form through optString.
                    auditRow.set(column, auditDetails.optString(column, null));
                }
            }
            DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
            dObj.addRow(auditRow);
            CommonUtil.getPersistenceLite().add(dObj);
        } else {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleAuditStatus");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), auditDetails.getLong("AUDIT_ID"), QueryConstants.EQUAL));
            List<String> columns = new Row("O365ScheduleAuditStatus").getColumns();
            for (String column : columns) {
                if (!column.equalsIgnoreCase("AUDIT_ID") && auditDetails.has(column)) {
                    updateQuery.setUpdateColumn(column, auditDetails.get(column));
                }
            }
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
    }

    /**
     * Updates the report audit row whose UNIQUE_ID equals scheduleReport.getAuditId(): STATUS
     * takes the status name and MESSAGE the text of statusToArray(), which getTableData later
     * splits into stages when it starts with [. FILE_PATH and ID are written together only when a
     * file was produced, which downloadNow relies on when filtering by ID. Failures are only
     * printed to standard error.
     */
    public static void updateScheduleReportAudit(ScheduleConstants.ScheduleStatus status, ScheduleReport scheduleReport) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleReportAudit");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportAudit", "UNIQUE_ID"), scheduleReport.getAuditId(), QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("STATUS", status.name());
            updateQuery.setUpdateColumn("MESSAGE", scheduleReport.statusToArray().toString());
            if (scheduleReport.getFilePath() != null) {
                updateQuery.setUpdateColumn("FILE_PATH", scheduleReport.getFilePath());
                updateQuery.setUpdateColumn("ID", scheduleReport.getId());
            }
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns stored parameter rows back into typed values by PARAM_NAME: FILTER_ARRAY into a
     * JSONArray, the named filters into JSONObjects, the business-hour flags into Booleans, and
     * other all-digit strings into Longs. Other text stays a String, so -5 or 1.5 remain strings
     * because StringUtils.isNumeric accepts digits only.
     */
    public static JSONObject getParamDetails(DataObject obj, String tableName) throws Exception {
        JSONObject paramDetails = new JSONObject();
        Iterator paramTableRows = obj.getRows(tableName);
        while (paramTableRows.hasNext()) {
            Row paramTableRow = (Row) paramTableRows.next();
            String paramName = (String) paramTableRow.get("PARAM_NAME");
            String paramValueString = (String) paramTableRow.get("PARAM_VALUE");
            Object paramValue;
            switch (paramName) {
                case "FILTER_ARRAY":
                    paramValue = new JSONArray(paramValueString);
                    break;

                case "UPN_FILTERS":
                case "VT_UPN_FILTER":
                case "VT_UPN_FILTER1":
                case "VT_GROUP_FILTER":
                case "VT_GROUP_FILTER1":
                case "VT_UPN_AND_GROUP_FILTER":
                case "VT_CONTACT_FILTER":
                case "VT_TEAM_FILTER":
                case "VT_SP_SITE_FILTER":
                    paramValue = new JSONObject(paramValueString);
                    break;

                case "BUSINESS_HOURS":
                case "COMP_BUSINESS_HOURS":
                    // ALL maps to null, and putting null into a JSONObject removes the key, so an
                    // ALL setting yields no entry; true parses to TRUE and any other text to
                    // FALSE.
                    paramValue = "ALL".equalsIgnoreCase(paramValueString) ? null : (Boolean.parseBoolean(paramValueString));
                    break;

                default:
                    if (StringUtils.isNumeric(paramValueString)) {
                        paramValue = Long.parseLong(paramValueString);
                    } else {
                        paramValue = paramValueString;
                    }
                    break;
            }
            paramDetails.put(paramName, paramValue);
        }
        return paramDetails;
    }

    public static JSONObject getDateObject(Object paramValue, Long offsetTime) throws Exception {
        return getDateObject(paramValue, null, offsetTime);
    }

    /**
     * Builds START_DATE and END_DATE in milliseconds, both shifted by offsetTime. A String is a
     * relative period resolved by CommonUtil.setRelativeTimePeriod and flagged IS_UTC. A Long or
     * Integer N means the last N days in UTC, from 00:00:00 N days back to 23:59:59 today, so 30
     * starts thirty days back at midnight.
     */
    public static JSONObject getDateObject(Object paramValue, TimeZone timeZone, Long offsetTime) throws Exception {
        JSONObject dateObject = new JSONObject();
        if (paramValue instanceof String) {
            dateObject.put("RELATIVE_TIME_PERIOD", paramValue);
            com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateObject, timeZone);

            dateObject.put("IS_UTC", true);
            dateObject.put("START_DATE", dateObject.getLong("START_DATE") + offsetTime);
            dateObject.put("END_DATE", dateObject.getLong("END_DATE") + offsetTime);
        } else {
            Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // A value that is neither Long nor Integer fails on this cast.
            startDate.add(Calendar.DATE, -(paramValue instanceof Long ? ((Long) paramValue).intValue() : (Integer) paramValue));
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            startDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.MINUTE, 59);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.SECOND, 59);

            dateObject.put("START_DATE", startDate.getTimeInMillis() + offsetTime);
            dateObject.put("END_DATE", endDate.getTimeInMillis() + offsetTime);
        }
        return dateObject;
    }

    /**
     * Sends each mail object on a new background thread and returns at once; the results reach
     * scheduleExecutor.updateMailSendStatus, called for each mail with null on success or a
     * resource key naming the failure. A failure on one mail does not stop the ones after it.
     */
    public static void sendMail(JSONArray mailArray, ScheduleReport schReport, ScheduleExecutorImpl scheduleExecutor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int index = 0; index < mailArray.length(); index++) {
                        JSONObject mailObject = mailArray.getJSONObject(index);
                        String errorMsg = null;
                        try {
                            // Compression of attachments happens before the first attempt, once
                            // per mail.
                            mailObject.put("DECODE_IMAGE_NAME", true);
                            AlertMailer.checkAndCompressAttachFiles(mailObject);
                            // Network failures are retried up to three times, ten seconds apart.
                            int retryCount = 0;
                            boolean retry;
                            do {
                                try {
                                    retry = false;
                                    MailAction.sendMail(mailObject);
                                } catch (SocketTimeoutException | SocketException e) {
                                    if (retryCount >= 3) {
                                        throw e;
                                    }
                                    retryCount++;
                                    retry = true;
                                    Thread.sleep(10 * 1000);
                                }
                            } while (retry);
                        } catch (AuthenticationFailedException ex) {
                            logger.log(Level.INFO, ex.getMessage());
                            errorMsg = "o365.admin.pass_exp.mail_exception.auth_fail";
                        } catch (Exception ex) {
                            logger.log(Level.INFO, ex.getMessage());
                            // Known failures are recognized by lower-cased text in the exception
                            // message and mapped to specific resource keys; anything else, or a
                            // null message, becomes send_mail_failure.
                            String err = ex.getMessage() != null ? ex.getMessage().toLowerCase() : null;
                            if (err != null) {
                                if (err.contains("concurrent connections limit exceeded")) {
                                    errorMsg = "o365.admin.schedule_reports.send_mail_concurrent_connections_failure";
                                } else if (err.contains("verify if the client id")) {
                                    errorMsg = "o365.admin.schedule_reports.send_mail_invalid_client_failure";
                                } else if (err.equalsIgnoreCase("ads.common.error.invalid_credential") || err.contains("invalid username or password")) {
                                    errorMsg = "o365.admin.schedule_reports.send_mail_invalid_user_or_pass_failure";
                                } else if (err.contains("verify whether the from address and the uploaded json private key are correct")) {
                                    errorMsg = "o365.admin.schedule_reports.send_mail_private_key_error";
                                } else {
                                    errorMsg = "o365.admin.schedule_reports.send_mail_failure";
                                }
                            } else {
                                errorMsg = "o365.admin.schedule_reports.send_mail_failure";
                            }
                        }
                        // Without an executor the outcome is only logged.
                        if (scheduleExecutor != null) {
                            scheduleExecutor.updateMailSendStatus(schReport, errorMsg);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Ends all running schedules with an InterruptedException whose message is the shutdown
     * resource key.
     */
    public static void shutdownSchedules() {
        ScheduleExecutorImpl.completeSchedules(new InterruptedException("o365.admin.schedule_reports.interrupted_due_to_shutdown"));
    }

    /**
     * withMailProperties selects full mail properties for the user or template properties only;
     * errors are logged and return null.
     */
    public static JSONArray getMailTemplates(Long scheduleReportId, Boolean withMailProperties, Long userId) {
        try {
            if (withMailProperties) {
                return NotificationTemplateHandler.getConfiguredMailProperties("SCHEDULE", scheduleReportId, userId, null, true);
            } else {
                return NotificationTemplateHandler.getOnlyTemplateProperties("SCHEDULE", scheduleReportId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "while getting Mail Templates SCHEDULE", e);
            return null;
        }
    }

    /**
     * saveScheduler passes null here when notification is turned off.
     */
    public static void manageMailTemplates(Long scheduleReportId, JSONArray mailTemplates) {
        NotificationTemplateHandler.manageConfiguredTemplates("SCHEDULE", scheduleReportId, mailTemplates);
    }

    /**
     * The three macros offered for schedule mail templates, each pairing a localized label with
     * its SERVER_VALUE token.
     */
    public static JSONArray getScheduleMacros() throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONArray macros = new JSONArray();

        JSONObject macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.admin.schedule_reports.schedule_name"));
        macro.put("SERVER_VALUE", "schedule_name");
        macros.put(macro);

        macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.common.text.generation_time"));
        macro.put("SERVER_VALUE", "generation_Time");
        macros.put(macro);

        macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.schedule.data_column.status"));
        macro.put("SERVER_VALUE", "schedule_status");
        macros.put(macro);

        return macros;
    }

    /**
     * Non-admins must own the schedule, matched by USER_ID, or an Exception with message 00000008
     * is thrown; otherwise it returns true, so callers depend on the throw, not the result.
     */
    public static boolean isModifyPermissionAllowed(Long scheduleId, Long userId) throws Exception {
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        if (!authObject.isDefaultAdmin) {
            Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject object = CommonUtil.getPersistenceLite().get("O365ScheduleReports", criteria);
            if (object.isEmpty()) {
                throw new Exception("00000008");
            }
        }
        return true;
    }

    /**
     * Same error contract as isModifyPermissionAllowed, but viewing is also allowed for schedules
     * shared to all and for RESTRICTED schedules shared with this user.
     */
    public static boolean isViewPermissionAllowed(Long scheduleId, Long userId) throws Exception {
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

        if (!authObject.isDefaultAdmin) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ScheduleShare"));
            subQuery.addSelectColumn(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleShare", "SHARE_TO_USER"), userId, QueryConstants.EQUAL));
            DerivedColumn sharedScheduleReportIds = new DerivedColumn("SCHEDULE_IDS_1", subQuery);

            Criteria userCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL);
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ScheduleConstants.ShareType.ALL.getValue(), QueryConstants.EQUAL));
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), sharedScheduleReportIds, QueryConstants.IN).and((new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ScheduleConstants.ShareType.RESTRICTED.getValue(), QueryConstants.EQUAL))));

            Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            criteria = criteria.and(userCriteria);
            DataObject object = CommonUtil.getPersistenceLite().get("O365ScheduleReports", criteria);
            if (object.isEmpty()) {
                throw new Exception("00000008");
            }
        }
        return true;
    }

    /**
     * The scheduleId argument is matched against SCHEDULE_REPORT_ID, so callers pass a schedule
     * report id. module is the enum name as text; REPORT, AUDIT or ALERT, and MONITOR each pick
     * their id table and column.
     */
    public static HashSet<Long> getScheduledReports(Long scheduleId, String module) throws DataAccessException {
        HashSet<Long> reports = new HashSet<>();
        String reportIdsTable = null;
        String reportCol = null;

        if (module.equals("REPORT")) {
            reportIdsTable = "O365ScheduleReportIds";
            reportCol = "REPORT_ID";

        } else if (module.equals("AUDIT") || module.equals("ALERT")) {
            reportIdsTable = "O365ScheduleReportProfileIds";
            reportCol = "REPORT_PROFILE_ID";

        } else if (module.equals("MONITOR")) {
            reportIdsTable = "O365ScheduleMonitorProfileIds";
            reportCol = "MONITOR_REPORT_PROFILE_ID";
        }

        Criteria c = new Criteria(Column.getColumn(reportIdsTable, "SCHEDULE_REPORT_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject dobj = CommonUtil.getPersistenceLite().get(reportIdsTable, c);
        Iterator itr = dobj.getRows(reportIdsTable);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long reportId = (Long) row.get(reportCol);
            reports.add(reportId);
        }
        return reports;
    }
}
