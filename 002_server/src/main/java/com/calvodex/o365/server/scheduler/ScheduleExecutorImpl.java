/*
 * Base class for one run of a schedule, parameterised by subclasses that check, generate and
 * export its items. init reads the schedule's JSON, executeSchedule registers the run in a static
 * map keyed by schedule id, opens its audit and creates one item per report and account, and the
 * subclass drives the rest. Items finish through completeReport, onExportCompleted or onException,
 * possibly on job threads; when the last one is completed, completeSchedule writes the run's
 * counts, mails the exported files and unregisters the run. A run-level flag makes completion
 * happen only once, whichever path reaches it.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One run of a schedule: each selected item for each account is checked, generated, exported and,
 * once every item has completed, the run is audited and mailed. The module's executor supplies
 * how items are checked, generated and exported; items complete from the report and export jobs'
 * notifiers, on the threads those jobs run on.
 */
public abstract class ScheduleExecutorImpl {

    protected static final Logger logger = Logger.getLogger("O365Logger");
    /** schedule id -> its running executor */
    private static final ConcurrentHashMap<Long, ScheduleExecutorImpl> RUNNING = new ConcurrentHashMap<>();

    protected JSONObject scheduleDetails;
    protected ScheduleConstants.Module module;
    protected ScheduleConstants.ScheduleType scheduleType;
    protected Long scheduleId;
    protected Long scheduleReportId;
    protected Long auditId;
    protected Long userId;
    protected String scheduleName;
    protected String fileFormat;
    protected String storagePath;
    protected ADSResourceBundle rb;
    protected SimpleDateFormat sdf;
    protected boolean isManualRun;
    /**
     * Items keyed by (report id, account id); entries are created once in executeSchedule and
     * later only their state changes.
     */
    protected final Table<Long, Long, ScheduleReport> reportAccountsMap = HashBasedTable.create();
    /**
     * Report id -> accounts that passed the checks; null until the first item is permitted.
     */
    protected HashMap<Long, HashSet<Long>> permittedReports = null;
    private final List<Long> reportIds = new ArrayList<>();
    private final Set<Long> accountIds = new HashSet<>();
    private final List<String> mailErrors = new ArrayList<>();
    /**
     * Guarded by a synchronized block in completeSchedule so the run completes once; volatile so
     * the flag is visible across threads.
     */
    private volatile boolean scheduleCompleted = false;

    public void init(JSONObject scheduleDetails) throws Exception {
        this.scheduleDetails = scheduleDetails;
        this.scheduleId = scheduleDetails.getLong("SCHEDULE_ID");
        this.scheduleReportId = scheduleDetails.optLong("SCHEDULE_REPORT_ID");
        this.scheduleName = scheduleDetails.optString("SCHEDULE_NAME", String.valueOf(scheduleId));
        this.module = ScheduleConstants.Module.getModule(scheduleDetails.getInt("MODULE"));
        // A missing SCHEDULER_TYPE means run-and-export; a code that matches no type leaves
        // scheduleType null, which isRunOnly treats as run-only.
        int type = scheduleDetails.optInt("SCHEDULER_TYPE", ScheduleConstants.ScheduleType.RUN_AND_EXPORT.getValue());
        for (ScheduleConstants.ScheduleType scheduleType : ScheduleConstants.ScheduleType.values()) {
            if (scheduleType.getValue() == type) {
                this.scheduleType = scheduleType;
            }
        }
        // A missing or JSON-null USER_ID runs the schedule as the default admin user.
        this.userId = scheduleDetails.has("USER_ID") && !scheduleDetails.isNull("USER_ID") ? scheduleDetails.getLong("USER_ID") : RoleHandler.getDefaultAdminUserId();
        // isNull also holds for an absent key, so without AUDIT_ID a new audit is created in
        // executeSchedule.
        this.auditId = scheduleDetails.isNull("AUDIT_ID") ? null : scheduleDetails.optLong("AUDIT_ID");
        this.fileFormat = scheduleDetails.optString("FILE_FORMAT", "CSV");
        this.rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        this.sdf = TimeZoneHandler.getSimpleDateFormat(userId);
        String base = scheduleDetails.optString("FILE_STORAGE_PATH", "");
        // The path is the base (or the exporter's default), the schedule name with \ / : * ? " < >
        // | replaced by _, and a yyyy-MM-dd_HH-mm-ss timestamp, so each run writes into its own
        // directory.
        this.storagePath = (base.isEmpty() ? ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION : base) + File.separator
                + scheduleName.replaceAll("[\\\\/:*?\"<>|]", "_") + File.separator + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        JSONArray selected = scheduleDetails.optJSONArray("SELECTED_REPORT_IDS");
        for (int i = 0; selected != null && i < selected.length(); i++) {
            reportIds.add(selected.getLong(i));
        }
        // Without O365_ACCOUNT_ID the run covers every account currently in the accounts cache.
        long accountId = scheduleDetails.optLong("O365_ACCOUNT_ID", -1L);
        if (accountId == -1L) {
            accountIds.addAll(Office365Handler.getAccountsCache().keySet());
        } else {
            accountIds.add(accountId);
        }
    }

    /** Sets the run up: registers it, opens its audit and creates an item per report and account. */
    public void executeSchedule(boolean isManualRun) throws Exception {
        this.isManualRun = isManualRun;
        // putIfAbsent atomically refuses a second run of the same schedule; the refused run never
        // replaces the running one's entry.
        if (RUNNING.putIfAbsent(scheduleId, this) != null) {
            throw new Exception("o365.admin.schedule_reports.schedule_already_running");
        }
        if (auditId == null) {
            auditId = ScheduleHandler.addScheduleAudit(scheduleId);
        }
        JSONObject audit = new JSONObject();
        audit.put("AUDIT_ID", auditId);
        audit.put("SCHEDULE_REPORT_ID", scheduleReportId);
        audit.put("START_TIME", System.currentTimeMillis());
        ScheduleHandler.setScheduleAuditStatus(audit, true);
        // Items are the cross product of the lists, e.g. 2 reports and 3 accounts give 6 items.
        for (Long reportId : reportIds) {
            for (Long accountId : accountIds) {
                reportAccountsMap.put(reportId, accountId, scheduleReport(reportId, accountId));
            }
        }
        // With no reports or no accounts there is nothing for an item to complete, so the run
        // completes at once.
        if (reportAccountsMap.isEmpty()) {
            completeSchedule();
        }
    }

    public abstract ScheduleReport scheduleReport(Long reportId, Long accountId);

    public abstract void setReportDetails() throws Exception;

    public abstract void checkPreRequisites() throws Exception;

    public abstract void processPermittedReports() throws Exception;

    public abstract void generateReport(Long reportId, Long accountId);

    public abstract void onReportSuccess(Job job, Long reportId);

    public abstract void onReportFailed(Job job, Long reportId);

    public abstract void exportReport(Long reportId, Long accountId, Long generationId);

    public abstract void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception;

    public Set<Long> getReportIds() {
        // Returns a copy as a set, so duplicate selected ids collapse and callers cannot change
        // the run's list.
        return new HashSet<>(reportIds);
    }

    public Set<Long> getAccountIds() {
        // Returns the run's own set, not a copy.
        return accountIds;
    }

    /**
     * Synchronized so the map is created once and filled consistently by concurrent callers.
     */
    protected synchronized void addPermittedReports(Long reportId, Long accountId) {
        if (permittedReports == null) {
            permittedReports = new HashMap<>();
        }
        permittedReports.computeIfAbsent(reportId, k -> new HashSet<>()).add(accountId);
    }

    /** Ends an item; the run completes with its last item. */
    protected void completeReport(ScheduleReport report, boolean hasError) {
        // The run completes only when this call actually completes the item and every item is then
        // completed; completeSchedule ignores repeated calls.
        if (report.complete(hasError) && reportAccountsMap.values().stream().allMatch(ScheduleReport::isCompleted)) {
            completeSchedule();
        }
    }

    /** The export of an item ended: its file is recorded and the item completes. */
    public void onExportCompleted(ExportJob job, Long reportId) {
        ScheduleReport report = reportAccountsMap.get(reportId, job.getAccountId());
        // A job whose report and account match no item of this run is ignored.
        if (report == null) {
            return;
        }
        report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", job.getEndTime());
        report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "HAS_ERROR", job.isHasError());
        report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);
        // Only an export without errors records its file, so only those files are counted and
        // mailed.
        if (job.isHasError()) {
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", job.readErrors().toString());
        } else {
            report.setFilePath(job.getFilePath());
        }
        // An export error yields PARTIAL_SUCCESS, since generation had already succeeded.
        ScheduleHandler.updateScheduleReportAudit(job.isHasError() ? ScheduleConstants.ScheduleStatus.PARTIAL_SUCCESS : ScheduleConstants.ScheduleStatus.SUCCESS, report);
        completeReport(report, job.isHasError());
    }

    /** A failure of the run itself: every open item fails and the run completes. */
    public void onException(Exception e) {
        log(Level.SEVERE, e, null);
        for (ScheduleReport report : reportAccountsMap.values()) {
            if (!report.isCompleted()) {
                // A null exception message is replaced by the generic unexpected-error key.
                report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "MESSAGE", e.getMessage() == null ? "o365.admin.schedule_reports.unexpected_error" : e.getMessage());
                report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "HAS_ERROR", true);
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, report);
                // Items are completed directly rather than through completeReport, so the run
                // completes once, after the loop.
                report.complete(true);
            }
        }
        completeSchedule();
    }

    private void completeSchedule() {
        synchronized (this) {
            if (scheduleCompleted) {
                return;
            }
            scheduleCompleted = true;
        }
        // Every item counts as either a success or a failure, e.g. 4 items with 1 error and 3
        // files give SUCCESS_COUNT 3, FAILURE_COUNT 1, EXPORT_COUNT 3, and a mail sent with
        // hasFailure true.
        int success = 0;
        int failure = 0;
        List<String> files = new ArrayList<>();
        for (ScheduleReport report : reportAccountsMap.values()) {
            if (report.hasError()) {
                failure++;
            } else {
                success++;
            }
            if (report.getFilePath() != null) {
                files.add(report.getFilePath());
            }
        }
        try {
            JSONObject audit = new JSONObject();
            audit.put("AUDIT_ID", auditId);
            audit.put("END_TIME", System.currentTimeMillis());
            audit.put("SUCCESS_COUNT", success);
            audit.put("FAILURE_COUNT", failure);
            audit.put("EXPORT_COUNT", files.size());
            ScheduleHandler.setScheduleAuditStatus(audit, false);
            mail(files, failure > 0);
        } catch (Exception e) {
            // Audit or mail failures are only logged, so the run is still unregistered and its
            // completion is still logged.
            log(Level.INFO, e, null);
        } finally {
            // Removes the entry only if it still maps to this executor, so a refused duplicate run
            // cannot unregister the running one.
            RUNNING.remove(scheduleId, this);
        }
        log(Level.INFO, "Schedule completed: " + success + " succeeded, " + failure + " failed");
    }

    /** Mails the exported files through the schedule's templates, as its NOTIFICATION_TYPE asks. */
    private void mail(List<String> files, boolean hasFailure) throws Exception {
        int notification = scheduleDetails.optInt("NOTIFICATION_TYPE", ScheduleConstants.NotificationType.DONT_NOTIFY.getValue());
        // No mail is sent for DONT_NOTIFY, for NOTIFY_ON_FAILURE when every item succeeded, or
        // when no file was exported and DONT_SEND_EMPTY_REPORTS is set.
        if (notification == ScheduleConstants.NotificationType.DONT_NOTIFY.getValue()
                || (notification == ScheduleConstants.NotificationType.NOTIFY_ON_FAILURE.getValue() && !hasFailure)
                || (files.isEmpty() && scheduleDetails.optBoolean("DONT_SEND_EMPTY_REPORTS"))) {
            return;
        }
        JSONArray mails = ScheduleHandler.getMailTemplates(scheduleReportId, true, userId);
        if (mails == null || mails.length() == 0) {
            return;
        }
        JSONArray names = new JSONArray();
        for (String file : files) {
            // The mail carries only the file names; the shared run directory is given separately
            // as DIRECTORY_PATH.
            names.put(new File(file).getName());
        }
        for (int i = 0; i < mails.length(); i++) {
            JSONObject mail = mails.getJSONObject(i);
            mail.put("DIRECTORY_PATH", storagePath);
            mail.put("FILE_NAME", names);
            mail.put("ATTACHMENT_TYPE", "FILE");
            mail.put("COMPRESS_FILE", scheduleDetails.optBoolean("COMPRESS_FILE"));
        }
        // Passes this executor along, so send results can be reported back through
        // updateMailSendStatus.
        ScheduleHandler.sendMail(mails, null, this);
    }

    /** A mail of the run was sent (errorMsg null) or failed; failures are kept on the run's items. */
    public void updateMailSendStatus(ScheduleReport schReport, String errorMsg) {
        if (errorMsg == null) {
            return;
        }
        mailErrors.add(errorMsg);
        // A failure tied to one item marks only that item; with no item given, it marks every item
        // of the run.
        for (ScheduleReport report : schReport != null ? List.of(schReport) : reportAccountsMap.values()) {
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MAIL_ERROR", errorMsg);
            // Each affected item is re-audited as PARTIAL_SUCCESS.
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.PARTIAL_SUCCESS, report);
        }
    }

    /** The columns chosen for the item's export (DISPLAY_COLUMNS, in the chosen order), when any were. */
    protected void setExportColumns(JSONObject exportDetails, Long reportId) throws DataAccessException {
        Long mappingId = getMappingId(reportId);
        if (mappingId == null) {
            return;
        }
        DataObject columns = DataAccess.get(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), mappingId, QueryConstants.EQUAL));
        if (columns.isEmpty()) {
            return;
        }
        // Rows are sorted by COLUMN_INDEX ascending, so the ids follow the order the user chose.
        columns.sortRows(module.getCustomColumnsTable(), new SortColumn[]{new SortColumn(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_INDEX"), true)});
        List<Long> columnIds = new ArrayList<>();
        for (Iterator it = columns.getRows(module.getCustomColumnsTable()); it.hasNext(); ) {
            columnIds.add((Long) ((Row) it.next()).get("COLUMN_ID"));
        }
        // The cast to Object stores the List itself instead of letting the collection overload of
        // put turn it into a JSONArray.
        exportDetails.put("DISPLAY_COLUMNS", (Object) columnIds);
    }

    /** The item's saved inputs, turned into the export's filters by the module. */
    protected void setExportFilter(JSONObject exportDetails, Long reportId) throws Exception {
        Long mappingId = getMappingId(reportId);
        if (mappingId != null) {
            // Saved parameters are found through the item's mapping row; without one, the export
            // gets no filters.
            DataObject params = DataAccess.get(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), mappingId, QueryConstants.EQUAL));
            convertToFilter(exportDetails, params, module.getParamTable());
        }
    }

    private Long getMappingId(Long reportId) throws DataAccessException {
        Row mapping = getMappingRow(reportId);
        return mapping == null ? null : (Long) mapping.get(module.getMappingColumn());
    }

    private Row getMappingRow(Long reportId) throws DataAccessException {
        // The mapping row is selected by this schedule's SCHEDULE_REPORT_ID and the item's id in
        // the module's key column; if several match, the first is used.
        Criteria c = new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), reportId, QueryConstants.EQUAL));
        DataObject mapping = DataAccess.get(module.getMappingTable(), c);
        return mapping.isEmpty() ? null : mapping.getFirstRow(module.getMappingTable());
    }

    /** The item's file name: its EXPORT_NAME (default %Report_Name%) with %Report_Name% and %Account_Name% filled in. */
    protected String getExportName(ScheduleReport report) throws DataAccessException {
        Row mapping = getMappingRow(report.getId());
        // A missing mapping row or EXPORT_NAME falls back to the report name alone.
        String exportName = mapping == null || mapping.get("EXPORT_NAME") == null ? "%Report_Name%" : (String) mapping.get("EXPORT_NAME");
        JSONObject account = Office365Handler.getAccountsCache(report.getAccountId());
        // An account missing from the cache is named by its id; a cached account without
        // O365_ACCOUNT gives an empty name.
        String accountName = account == null ? String.valueOf(report.getAccountId()) : account.optString("O365_ACCOUNT", "");
        // E.g. default name, display name Logons, two accounts and account acct1: the name is
        // Logons, and the return adds _acct1 because the pattern has no %Account_Name%.
        String name = exportName.replace("%Report_Name%", rb.getString(report.getDisplayName())).replace("%Account_Name%", accountName);
        // one file per account when the schedule covers several
        return accountIds.size() > 1 && !exportName.contains("%Account_Name%") ? name + "_" + accountName : name;
    }

    protected void log(Level level, String message) {
        // Placeholders are filled by the logger's message formatting from the parameter array.
        logger.log(level, "Schedule {0} ({1}): {2}", new Object[]{scheduleName, scheduleId, message});
    }

    protected void log(Level level, String message, ScheduleReport report) {
        logger.log(level, "Schedule {0} ({1}), item {2} of account {3}: {4}", new Object[]{scheduleName, scheduleId, report.getId(), report.getAccountId(), message});
    }

    protected void log(Level level, Exception e, ScheduleReport report) {
        // Passing the exception as the thrown argument keeps its stack trace in the log.
        logger.log(level, "Schedule " + scheduleName + " (" + scheduleId + ")" + (report == null ? "" : ", item " + report.getId() + " of account " + report.getAccountId()), e);
    }

    public static boolean isScheduleRunning(Long scheduleId) {
        return RUNNING.containsKey(scheduleId);
    }

    public static boolean isScheduleRunningForAudit(Long auditId) {
        // A null audit id never counts as running.
        return auditId != null && RUNNING.values().stream().anyMatch(executor -> auditId.equals(executor.auditId));
    }

    /** Ends every running schedule with the given reason, as at shutdown. */
    public static void completeSchedules(Exception reason) {
        // Each executor's completeSchedule removes its own entry while this loop runs; the
        // concurrent map's iterator tolerates that removal.
        for (ScheduleExecutorImpl executor : RUNNING.values()) {
            executor.onException(reason);
        }
    }
}
