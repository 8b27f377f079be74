package com.calvodex.o365.server.scheduler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    private static JSONArray getConfiguredReports(Long scheduleId, ADSResourceBundle rb) {
        JSONArray reports = new JSONArray();
        try {
            // Takes only the first schedule row; if none matches, getFirstRow yields nothing and
            // the exception is logged, so the result is an empty array.
            Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0)).getFirstRow("O365ScheduleReports");
            ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) scheduleReportRow.get("MODULE"));
            Long scheduleReportId = (Long) scheduleReportRow.get("SCHEDULE_REPORT_ID");
            String targetTable = null;
            String targetColumn = null;
            // Each module maps to the table holding its names; a module not listed leaves
            // targetTable null and the query fails into the catch block.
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
            query.addJoin(new Join(targetTable, module.getMappingTable(), new String[]{module.getKeyColumn()}, new String[]{module.getKeyColumn()}, 2));
            query.setCriteria(new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, 0));
            query.addSelectColumn(Column.getColumn(targetTable, module.getKeyColumn()));
            query.addSelectColumn(Column.getColumn(targetTable, targetColumn));

            DataObject dObj = CommonUtil.getPersistenceLite().get(query);
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows(targetTable);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // Stored names are resource keys and are returned translated through the given
                    // bundle.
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

    public static void addScheduleHDTAudit(ScheduleConstants.Module module, Long action, String target, String account, String status, JSONObject extendedProperties) {
        JSONObject activity = new JSONObject();
        try {
            // A module not listed leaves CATEGORY_ID unset; the entry is still written.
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
            // A null map removes the key from the JSON rather than storing a null.
            activity.put("EXTENDED_PROPERTIES", extendedProperties);

            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }


    public static void executeSchedule(long scheduleId, boolean isManualRun) throws Exception {
        executeSchedule(scheduleId, null, isManualRun);
    }

    public static void executeSchedule(long scheduleId, Long auditId, boolean isManualRun) throws Exception {
        // Refuses a second concurrent run of the same schedule; the message is a resource key for
        // the caller to translate.
        if (ScheduleExecutorImpl.isScheduleRunning(scheduleId)) {
            throw new Exception("o365.admin.schedule_reports.schedule_already_running");
        }

        // A schedule cannot run until at least one tenant account is cached.
        if (Office365Handler.getAccountsCache().isEmpty()) {
            throw new Exception("o365.admin.schedule_reports.schedule_tenants_not_configured");
        }

        JSONObject scheduleDetails = ScheduleHandler.getScheduleDetails(scheduleId);
        // A run without an audit id is treated as run-now; a scheduled run passes the id of its
        // existing audit record.
        scheduleDetails.put("RUN_NOW", (auditId == null));
        scheduleDetails.put("AUDIT_ID", auditId);
        ScheduleConstants.Module module = ScheduleConstants.Module.getModule(scheduleDetails.getInt("MODULE"));

        ScheduleExecutorImpl executor = ScheduleHandler.getScheduleExecutor(module);
        executor.init(scheduleDetails);
        executor.executeSchedule(isManualRun);
    }

    /**
     * AUDIT and ALERT share one executor; any module not listed is rejected.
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
     * A new audit row copies every matching key as a string; an update sets every matching column
     * except the key from the JSON value, matching rows by AUDIT_ID.
     */
    public static void setScheduleAuditStatus(JSONObject auditDetails, boolean isNew) throws Exception {
        if (isNew) {
            Row auditRow = new Row("O365ScheduleAuditStatus");
            List<String> columns = auditRow.getColumns();
            for (String column : columns) {
                if (auditDetails.has(column)) {
                    auditRow.set(column, auditDetails.optString(column, null));
                }
            }
            DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
            dObj.addRow(auditRow);
            CommonUtil.getPersistenceLite().add(dObj);
        } else {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleAuditStatus");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), auditDetails.getLong("AUDIT_ID"), 0));
            List<String> columns = new Row("O365ScheduleAuditStatus").getColumns();
            for (String column : columns) {
                // AUDIT_ID is only used to select the row and is never overwritten.
                if (!column.equalsIgnoreCase("AUDIT_ID") && auditDetails.has(column)) {
                    updateQuery.setUpdateColumn(column, auditDetails.get(column));
                }
            }
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
    }

    public static void updateScheduleReportAudit(ScheduleConstants.ScheduleStatus status, ScheduleReport scheduleReport) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleReportAudit");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportAudit", "UNIQUE_ID"), scheduleReport.getAuditId(), 0));
            updateQuery.setUpdateColumn("STATUS", status.name());
            updateQuery.setUpdateColumn("MESSAGE", scheduleReport.statusToArray().toString());
            // The file path and id are written only when a report file exists, so a failed run
            // leaves earlier values in place.
            if (scheduleReport.getFilePath() != null) {
                updateQuery.setUpdateColumn("FILE_PATH", scheduleReport.getFilePath());
                updateQuery.setUpdateColumn("ID", scheduleReport.getId());
            }
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
                    // "ALL" maps to null, which JSONObject.put treats as removing the key, so the
                    // parameter is absent rather than false. Any other text parses as a boolean,
                    // with anything but "true" becoming false.
                    paramValue = "ALL".equalsIgnoreCase(paramValueString) ? null : (Boolean.parseBoolean(paramValueString));
                    break;

                default:
                    // isNumeric accepts digits only, so a negative or decimal value stays a
                    // String; a digit run too long for a long makes parseLong throw and aborts the
                    // whole method.
                    if (StringUtils.isNumeric(paramValueString)) {
                        paramValue = Long.parseLong(paramValueString);
                    } else {
                        paramValue = paramValueString;
                    }
                    break;
            }
            // A later row with the same PARAM_NAME replaces the earlier value.
            paramDetails.put(paramName, paramValue);
        }
        return paramDetails;
    }

    public static JSONObject getDateObject(Object paramValue, Long offsetTime) throws Exception {
        return getDateObject(paramValue, null, offsetTime);
    }

    public static JSONObject getDateObject(Object paramValue, TimeZone timeZone, Long offsetTime) throws Exception {
        JSONObject dateObject = new JSONObject();
        if (paramValue instanceof String) {
            dateObject.put("RELATIVE_TIME_PERIOD", paramValue);
            // The helper fills START_DATE and END_DATE from the relative period name; the offset
            // is applied after it returns, so a null offsetTime throws here too.
            com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateObject, timeZone);

            // Marks the range as UTC for callers; the numeric branch below does not set this flag.
            dateObject.put("IS_UTC", true);
            dateObject.put("START_DATE", dateObject.getLong("START_DATE") + offsetTime);
            dateObject.put("END_DATE", dateObject.getLong("END_DATE") + offsetTime);
        } else {
            Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // A Long day count is narrowed with intValue and any other non-String is cast to
            // Integer, so other number types fail with ClassCastException. Example: 7 moves the
            // start back seven calendar days from today in UTC.
            startDate.add(Calendar.DATE, -(paramValue instanceof Long ? ((Long) paramValue).intValue() : (Integer) paramValue));
            // Only hour, minute and second are reset; milliseconds keep the current value, so the
            // window bounds are not exact to the millisecond.
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            // The end date stays on today, so a value of 7 spans from the start of the day seven
            // days ago through today at 23:59:59 UTC.
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            startDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.MINUTE, 59);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.SECOND, 59);

            // The offset is added to both bounds after the UTC window is built; a null offsetTime
            // throws on unboxing.
            dateObject.put("START_DATE", startDate.getTimeInMillis() + offsetTime);
            dateObject.put("END_DATE", endDate.getTimeInMillis() + offsetTime);
        }
        return dateObject;
    }

    public static void sendMail(JSONArray mailArray, ScheduleReport schReport, ScheduleExecutorImpl scheduleExecutor) {
        // Mails go out one after another on a new thread, so a failing mail does not stop the rest
        // and the method returns before any are sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int index = 0; index < mailArray.length(); index++) {
                        JSONObject mailObject = mailArray.getJSONObject(index);
                        String errorMsg = null;
                        try {
                            mailObject.put("DECODE_IMAGE_NAME", true);
                            AlertMailer.checkAndCompressAttachFiles(mailObject);
                            // Network failures are retried up to three times, ten seconds apart.
                            int retryCount = 0;
                            boolean retry;
                            // Each send is tried once and then up to three more times on socket
                            // errors, ten seconds apart, so at most four attempts and thirty
                            // seconds of waiting per mail.
                            do {
                                try {
                                    retry = false;
                                    MailAction.sendMail(mailObject);
                                } catch (SocketTimeoutException | SocketException e) {
                                    if (retryCount >= 3) {
                                        // After the last retry the socket error falls through to
                                        // the generic handler below and is reported as a send
                                        // failure.
                                        throw e;
                                    }
                                    retryCount++;
                                    retry = true;
                                    // The sleep happens on this background thread, so the caller
                                    // of sendMail is never delayed; an interrupt here lands in the
                                    // generic handler as a failure for this mail only.
                                    Thread.sleep(10 * 1000);
                                }
                            } while (retry);
                        } catch (AuthenticationFailedException ex) {
                            logger.log(Level.INFO, ex.getMessage());
                            errorMsg = "o365.admin.pass_exp.mail_exception.auth_fail";
                        } catch (Exception ex) {
                            logger.log(Level.INFO, ex.getMessage());
                            // Messages are matched in lower case, so each pattern must be written
                            // in lower case; the credential check compares the resource key in
                            // lower case too.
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
                        // The status is reported once per mail, with a null error meaning that
                        // mail was sent.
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

    public static void shutdownSchedules() {
        ScheduleExecutorImpl.completeSchedules(new InterruptedException("o365.admin.schedule_reports.interrupted_due_to_shutdown"));
    }

    public static JSONArray getMailTemplates(Long scheduleReportId, Boolean withMailProperties, Long userId) {
        try {
            // A null withMailProperties throws on unboxing, is logged, and yields null.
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

    public static void manageMailTemplates(Long scheduleReportId, JSONArray mailTemplates) {
        NotificationTemplateHandler.manageConfiguredTemplates("SCHEDULE", scheduleReportId, mailTemplates);
    }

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

    public static boolean isModifyPermissionAllowed(Long scheduleId, Long userId) throws Exception {
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        // The default admin skips the check; others must own the schedule, otherwise the
        // access-denied code is thrown.
        if (!authObject.isDefaultAdmin) {
            Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0);
            criteria = criteria.and(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, 0);
            DataObject object = CommonUtil.getPersistenceLite().get("O365ScheduleReports", criteria);
            if (object.isEmpty()) {
                throw new Exception("00000008");
            }
        }
        return true;
    }

    public static boolean isViewPermissionAllowed(Long scheduleId, Long userId) throws Exception {
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

        // Others may view a schedule they own, one shared with all, or a restricted one whose
        // report id appears in their shares.
        if (!authObject.isDefaultAdmin) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ScheduleShare"));
            subQuery.addSelectColumn(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleShare", "SHARE_TO_USER"), userId, 0));
            DerivedColumn sharedScheduleReportIds = new DerivedColumn("SCHEDULE_IDS_1", subQuery);

            Criteria userCriteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, 0);
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ScheduleConstants.ShareType.ALL.getValue(), 0));
            // The share list applies only when visibility is RESTRICTED, so shares left on a
            // schedule with another visibility grant nothing.
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), sharedScheduleReportIds, 8).and((new Criteria(Column.getColumn("O365ScheduleReports", "VISIBILITY"), ScheduleConstants.ShareType.RESTRICTED.getValue(), 0))));

            Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0);
            criteria = criteria.and(userCriteria);
            DataObject object = CommonUtil.getPersistenceLite().get("O365ScheduleReports", criteria);
            if (object.isEmpty()) {
                throw new Exception("00000008");
            }
        }
        return true;
    }

    public static HashSet<Long> getScheduledReports(Long scheduleId, String module) throws DataAccessException {
        HashSet<Long> reports = new HashSet<>();
        String reportIdsTable = null;
        String reportCol = null;

        // An unknown module leaves the table null and the query fails; the comparison is
        // case-sensitive.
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

        // The scheduleId argument is compared with SCHEDULE_REPORT_ID, so callers must pass the
        // schedule report id.
        Criteria c = new Criteria(Column.getColumn(reportIdsTable, "SCHEDULE_REPORT_ID"), scheduleId, 0);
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
