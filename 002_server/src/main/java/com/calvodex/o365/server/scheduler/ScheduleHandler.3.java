package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHandler {
    private static Logger logger = Logger.getLogger("O365Logger");
    //Report menus left out of the schedule menu
    private static String[] unsupportedReportMenus;

    public static JSONArray getScheduleMenu(ScheduleConstants.Module module, Long userId, JSONObject params) throws Exception {
        JSONArray requiredMenus = new JSONArray();
        String category = params.optString("CATEGORY", null);
        Long accountId = params.getLong("O365_ACCOUNT_ID");

        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

        int maxDepth = 3;
        String menuTableName = null;
        String tabName = null;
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

        // Starts with the category menu itself; the loop below widens this with OR so every level
        // found is kept.
        Criteria criteria = new Criteria(Column.getColumn(menuTableName, "MENU_ID"), menuIds, QueryConstants.IN);

        //From the MENU_ID (initially top most Parent Menu), recursively get the MENU_ID for all the child menus or subfolders
        for (int i = 0; i < maxDepth; i++) {
            query = new SelectQueryImpl(Table.getTable(menuTableName));
            query.addSelectColumn(Column.getColumn(menuTableName, "MENU_ID"));
            // Each pass selects the children of the previous level's ids, so after maxDepth passes
            // the criteria covers the category menu and up to three levels of descendants; deeper
            // menus are not returned. The subquery is cloned because menuIds is reassigned and was
            // already used inside the criteria built in the previous pass.
            query.setCriteria(new Criteria(Column.getColumn(menuTableName, "PARENT_MENU_ID"), menuIds.clone(), QueryConstants.IN));
            menuIds = new DerivedColumn("MENU_IDS", query);
            criteria = criteria.or(new Criteria(Column.getColumn(menuTableName, "MENU_ID"), menuIds, QueryConstants.IN));
        }

        DataObject dObj = null;
        switch (module) {
            case REPORT: {
                criteria = criteria.or(new Criteria(Column.getColumn(menuTableName, "MENU_NAME"), "OTHER_SERVICES", QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "MENU_NAME"), unsupportedReportMenus, QueryConstants.NOT_IN));

                //Deprecated reports that are not among the selected reports are left out
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
                selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
                // A report is hidden only when it is deprecated (status other than 0) and the
                // caller has not already selected it, so schedules that hold deprecated reports
                // still show them for editing.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), JSONUtil.toLongArray(params.optJSONArray("SELECTED_REPORT_IDS")), QueryConstants.NOT_IN)));

                DerivedColumn dc = new DerivedColumn("REPORT_ID", selectQuery);

                // Menu rows with no REPORT_ID are folders, so they are kept even when the NOT_IN
                // subquery would exclude them; a NOT_IN against a null column would otherwise drop
                // them.
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "REPORT_ID"), dc, QueryConstants.NOT_IN)
                                .or(new Criteria(Column.getColumn(menuTableName, "REPORT_ID"), null, QueryConstants.EQUAL)));

                //My Reports: only custom reports of the selected account with a filter value
                if (category.equals("MY_REPORTS")) {
                    joins = new Join[1];
                    // Join type 1 pulls in O365ReportCustomparams so its account and filter
                    // columns can be tested in the criteria below.
                    joins[0] = new Join(menuTableName, "O365ReportCustomparams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1);

                    criteria = criteria.and(Column.getColumn("O365ReportCustomparams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    criteria = criteria.and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
                    // The trailing OR keeps folder rows (null REPORT_ID), which have no matching
                    // custom params row and would otherwise fail the account and filter checks.
                    criteria = criteria.or(Column.getColumn(menuTableName, "REPORT_ID"), null, QueryConstants.EQUAL);
                }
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
                // Profiles already in the current selection are excluded from the deprecated set
                // so an existing schedule keeps them.
                selectQuery1.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), new DerivedColumn("PROFILE_ID", sq1), QueryConstants.NOT_IN)));

                selectQuery1.addSelectColumn(Column.getColumn("O365ProfileDetails", "PROFILE_ID"));

                // The profile type is the module's own value, so an AUDIT schedule never lists
                // ALERT profiles and the other way round.
                int profileType = (module == ScheduleConstants.Module.AUDIT) ? ScheduleConstants.Module.AUDIT.getValue() : ScheduleConstants.Module.ALERT.getValue();

                // For a default admin crit stays null and DBUtil.andCriteria then builds the
                // profile criteria without the ownership check; other users see only shared rows
                // (null USER_ID) or profiles they created.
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
                // Join type 2 is used so the ownership and enabled checks on O365ReportProfiles
                // can be applied to the menu rows.
                defaultProfilesQuery.addJoin(new Join(menuTableName, "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 2));

                crit = DBUtil.andCriteria(crit,
                        new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profileType, QueryConstants.EQUAL))
                                .and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL))
                                .and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), new DerivedColumn("PROFILE_ID", selectQuery1), QueryConstants.NOT_IN)));

                defaultProfilesQuery.setCriteria(crit);
                defaultProfilesQuery.addSelectColumn(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"));
                DerivedColumn defaultReportProfileIds = new DerivedColumn("DEFAULT_REPORT_PROFILE_IDS", defaultProfilesQuery);
                // Only profiles that are enabled for the account, of this profile type, visible to
                // the user and not deprecated-and-unselected pass this IN test.
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"), defaultReportProfileIds, QueryConstants.IN));

                if (!authObject.isDefaultAdmin) {
                    // Non default admins are further limited to the profile ids returned by
                    // getDelegatedActions; admins skip this so they see every enabled profile.
                    criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"), supportedActions.toArray(), QueryConstants.IN));
                }

                // Keeps folder rows, which have no REPORT_PROFILE_ID, after the profile filters
                // above.
                criteria = criteria.or(new Criteria(Column.getColumn(menuTableName, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));

                // No action list is passed here because the delegation check for this module is
                // already applied through REPORT_PROFILE_ID above.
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
                // Same rule as for audit profiles: deprecated monitor profiles stay visible only
                // when already selected.
                monitorSq2.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), new DerivedColumn("MONITOR_PROFILE_ID", monitorSq1), QueryConstants.NOT_IN)));

                monitorSq2.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));

                Criteria crit = !authObject.isDefaultAdmin ? new Criteria(Column.getColumn(menuTableName, "USER_ID"), null, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("O365MonitorReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL)) : null;

                //menus (Monitor profiles) belong to the selected Account alone
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn(menuTableName, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL)));

                /*
                 * add all Monitor profiles which are enabled and the profile should not be deprecated and are specific to Account
                 */
                SelectQuery enabledMonitorReportProfileQuery = new SelectQueryImpl(Table.getTable(menuTableName));
                enabledMonitorReportProfileQuery.addJoin(new Join(menuTableName, "O365MonitorReportProfiles", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 2));

                crit = DBUtil.andCriteria(crit,
                        new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL),
                        new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true, QueryConstants.EQUAL),
                        new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_PROFILE_ID"), new DerivedColumn("MONITOR_PROFILE_ID", monitorSq2), QueryConstants.NOT_IN));

                enabledMonitorReportProfileQuery.setCriteria(crit);
                enabledMonitorReportProfileQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));

                DerivedColumn enabledMonitorReportProfiles = new DerivedColumn("MONITOR_REPORT_PROFILE_IDS", enabledMonitorReportProfileQuery);
                // The null check keeps folder rows, which carry no MONITOR_REPORT_PROFILE_ID.
                criteria = criteria.and(new Criteria(Column.getColumn(menuTableName, "MONITOR_REPORT_PROFILE_ID"), enabledMonitorReportProfiles, QueryConstants.IN)
                        .or(new Criteria(Column.getColumn(menuTableName, "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL)));

                dObj = TabHandler.getLHSMenuDO(userId, tabName, criteria, new ArrayList(supportedActions), joins, false);
                break;
            }
        }

        // The -1 argument is handed to TabHandler.getLHSMenu as is; the flat list is then cut down
        // by resolveRequiredMenus.
        JSONArray menus = TabHandler.getLHSMenu(dObj, -1);
        resolveRequiredMenus(menus, requiredMenus);
        return requiredMenus;
    }

    //Collects the menus whose sub menus have no further sub menus
    private static void resolveRequiredMenus(JSONArray menus, JSONArray requiredMenus) throws Exception {
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            if (menu.has("SUB_MENU")) {
                JSONArray childMenus = menu.getJSONArray("SUB_MENU");
                // Only the first child is checked, so a menu whose first child is a leaf is taken
                // whole even if later children have sub menus. A SUB_MENU array that is empty
                // throws here.
                if (!childMenus.getJSONObject(0).has("SUB_MENU")) {
                    requiredMenus.put(menu);
                } else {
                    resolveRequiredMenus(childMenus, requiredMenus);
                }
            }
        }
    }

    /**
     * Deletes schedules of this module that have no row in the module's mapping table.
     * ES_MIGRATION schedules are never deleted here even when they are empty.
     */
    public static void removeEmptySchedules(ScheduleConstants.Module module) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(module.getMappingTable()));
        query.addSelectColumn(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"));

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
        try {
            List<String> tables = new ArrayList<String>();
            tables.add("Schedule_Audit");
            tables.add("O365ScheduleReports");
            tables.add("O365ScheduleReportAudit");
            tables.add("O365ScheduleAuditStatus");
            List<String> optionals = new ArrayList<>();
            optionals.add("O365ScheduleAuditStatus");

            // Only audit rows that have a FILE_PATH are read; O365ScheduleAuditStatus is optional
            // so a missing status row does not drop the audit rows.
            DataObject dObj = CommonUtil.getPersistence().get(tables, optionals, new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ScheduleReportAudit", "FILE_PATH"), null, QueryConstants.NOT_EQUAL)));
            // getFirstRow fails when no rows match; the outer catch then logs it and nothing is
            // updated.
            String scheduleName = (String) dObj.getFirstRow("O365ScheduleReports").get("SCHEDULE_NAME");
            Set<Long> auditIds = new HashSet<>();

            Iterator iterator = dObj.getRows("O365ScheduleReportAudit");

            while (iterator.hasNext()) {
                Row auditRow = (Row) iterator.next();
                Long auditId = (Long) auditRow.get("AUDIT_ID");
                auditIds.add(auditId);
            }

            // Ids are collected first so each audit's directory is moved once, even when the audit
            // has several file rows.
            for (Long auditId : auditIds) {
                Boolean filesMoved = false;
                try {
                    Iterator auditRows = dObj.getRows("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
                    while (auditRows.hasNext()) {
                        Row auditRow = (Row) auditRows.next();
                        String directoryPath = (String) auditRow.get("DIRECTORY_NAME");
                        String filePath = (String) auditRow.get("FILE_PATH");
                        // The parent of the audit directory is swapped for newPath. For example,
                        // with DIRECTORY_NAME /a/b/run1 and FILE_PATH /a/b/run1/r.pdf, moving to
                        // /c gives /c/run1/r.pdf.
                        String newFilePath = filePath.replace(new File(directoryPath).getParent(), newPath);
                        String newDirectoryPath = new File(newFilePath).getParent();
                        // The directory move and the status row update run only for the first file
                        // row of an audit; every file row still gets its new paths below.
                        if (!filesMoved) {
                            FileUtils.moveDirectoryToDirectory(new File(directoryPath), new File(newPath), true);
                            new File(filePath).delete();
                            if (new File(directoryPath).getName().contains(scheduleName)) {
                                FileUtils.deleteDirectory(new File(directoryPath));
                            }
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
                    // The failure is logged and the loop goes on, so one audit that fails does not
                    // stop the others. Rows already changed in dObj for that audit are still
                    // written by the update below.
                    logger.log(Level.SEVERE, String.format("An unexpected error occurred while migrating files for audit id %s", auditId));
                }
            }
            // Writes every change in a single update after all directories have been moved.
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Schedule : Move Existing files task completed for schedule id - " + scheduleId);
    }

    /**
     * Adds a Schedule_Audit row marked SUCCESS for the schedule and returns its generated
     * AUDIT_ID, or null when the schedule is not found.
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
            // Finish time is set 100 ms after start so the row shows a non-zero duration.
            scheduleAuditRow.set("SCHEDULE_FINISH_TIME", new Timestamp(System.currentTimeMillis() + 100));
            scheduleAuditRow.set("TASK_EXECUTION_STATUS", "SUCCESS");
            scheduleAuditRow.set("TASK_ID", taskInputRow.get("TASK_ID"));
            scheduleAuditRow.set("TASK_NAME", "ScheduleReportsTask");
            dObj.addRow(scheduleAuditRow);

            CommonUtil.getPersistenceLite().update(dObj);
            // AUDIT_ID is read after the update, once the persistence layer has filled in the
            // generated value.
            auditId = (Long) scheduleAuditRow.get("AUDIT_ID");
        }
        return auditId;
    }

    public static JSONObject getScheduleJobDetails(Long auditId) {
        return getScheduleJobDetails(auditId, HDTAuthHandler.getDefaultADSResourceBundle());

    }


    /**
     * Returns an empty object when the audit has no report rows or the lookup fails. Otherwise
     * ERRORS holds one group each for successful and failed report names, and only the groups that
     * are non-empty.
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
                    // REPORT_NAME holds a resource key and is turned into display text here.
                    String repName = rb.getString(row.get("REPORT_NAME").toString());

                    // Any status other than SUCCESS, matched without regard to case, is counted as
                    // a failure.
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
        // Disables the schedules of every account, with no services skipped.
        disableSchedulers(module, null, null);
    }

    public static void disableSchedulers(ScheduleConstants.Module module, Long accountId) {
        disableSchedulers(module, accountId, null);
    }

    public static void disableSchedulers(ScheduleConstants.Module module, HashSet servicesToSkip) {
        disableSchedulers(module, null, servicesToSkip);
	}

}
