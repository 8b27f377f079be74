/*
 * Runs a schedule of report profiles whose items need no generation step, so each permitted item
 * goes straight to export. executeSchedule sets the order: the base set-up creates one item per
 * report and account, setReportDetails names each item from its profile row or marks it
 * deprecated, checkPreRequisites fails items on licence or delegation and fills permittedReports
 * with the rest, and processPermittedReports exports those. An export streams the rows of the
 * profile's report query into the exporter, and the job's outcome completes the item through the
 * base class. The profile table, id column and licence module come from three overridable methods.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Runs an audit or alert schedule: the profiles collect their events all the time, so each
 * delegated profile of each account is exported straight away, from its report query.
 */
public class ReportProfilesSchedulerExecutor extends ScheduleExecutorImpl {

    /** O365ReportProfiles, REPORT_PROFILE_ID, REPORT_PROFILE_NAME and the licence module, for this kind of profile. */
    protected String profileTable() {
        return "O365ReportProfiles";
    }

    /**
     * Column of profileTable() that is matched against the schedule's selected item ids.
     */
    protected String idColumn() {
        return "REPORT_PROFILE_ID";
    }

    /**
     * Licence module checked in checkPreRequisites, against the PROFESSIONAL edition.
     */
    protected String licenseModule() {
        return "AUDIT";
    }

    @Override
    public ScheduleReport scheduleReport(Long reportId, Long accountId) {
        // Items start with only their ids; setReportDetails fills in their names afterwards.
        return new ScheduleReport(reportId, accountId);
    }

    @Override
    public void setReportDetails() throws Exception {
        // One IN query loads every selected profile at once, and each item then looks up its own
        // row in that result instead of querying again.
        DataObject profiles = DataAccess.get(profileTable(), new Criteria(Column.getColumn(profileTable(), idColumn()), getReportIds().toArray(), QueryConstants.IN));
        for (ScheduleReport report : reportAccountsMap.values()) {
            Row row = profiles.getRow(profileTable(), new Criteria(Column.getColumn(profileTable(), idColumn()), report.getId(), QueryConstants.EQUAL));
            if (row != null) {
                // The profile name also serves as display name and description; the display name
                // is later used as a resource key for the export title and file name.
                report.name = (String) row.get("REPORT_PROFILE_NAME");
                report.displayName = report.name;
                report.description = report.name;
            } else {
                // A profile that no longer exists is only flagged here; checkPreRequisites turns
                // the flag into a failure with its own message.
                report.isDeprecated = true;
            }
        }
    }

    /** Only the licence's modules, and profiles delegated to the schedule's owner on the account, run. */
    @Override
    public void checkPreRequisites() throws Exception {
        // The licence result applies to every item, so when it carries an error no item is
        // permitted.
        JSONObject licenseError = LicenseManager.getErrorObject(licenseModule(), "PROFESSIONAL");
        // The delegated accounts are read once, while the delegated actions are read per item,
        // because they depend on the item's account.
        HashSet<Long> delegatedAccounts = ScheduleHandler.getDelegatedAccountIds(module, userId);
        DataObject auditDO = new WritableDataObject();
        for (ScheduleReport report : reportAccountsMap.values()) {
            // The checks run in a fixed order (licence, missing profile, delegation) and the first
            // that fails supplies the item's message key.
            String errorMessage = null;
            if (licenseError.has("ERROR_MESSAGE")) {
                errorMessage = licenseError.getString("ERROR_MESSAGE");
            } else if (report.isDeprecated()) {
                errorMessage = "o365.admin.schedule_reports.profile_not_found";
            } else if (!delegatedAccounts.contains(report.getAccountId()) || !ScheduleHandler.getDelegatedActions(module, userId, report.getAccountId()).contains(report.getId())) {
                errorMessage = "o365.admin.sch_rep.no_delegated_reports";
            } else {
                // An item passing every check is added to permittedReports; duplicates of the same
                // pair collapse in its set.
                addPermittedReports(report.getId(), report.getAccountId());
            }
            // A failed item's GENERATION status is already complete and carries END_TIME; a
            // passing item's status stays open, with COMPLETED false, until its export ends.
            JSONObject status = new JSONObject().put("START_TIME", System.currentTimeMillis()).put("COMPLETED", errorMessage != null).put("HAS_ERROR", errorMessage != null);
            if (errorMessage != null) {
                status.put("MESSAGE", errorMessage).put("END_TIME", System.currentTimeMillis());
            }
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, status);
            Row auditRow = new Row("O365ScheduleReportAudit");
            // generateValues assigns the row's UNIQUE_ID now, before the batch is stored, so the
            // item can keep its audit id.
            DataAccess.generateValues(auditRow);
            auditRow.set("AUDIT_ID", auditId);
            auditRow.set("REPORT_NAME", report.getDisplayName());
            auditRow.set("DIRECTORY_NAME", storagePath);
            // The status is stored by enum name, RUNNING for a passing item and FAILURE for a
            // failed one.
            auditRow.set("STATUS", (errorMessage == null ? ScheduleConstants.ScheduleStatus.RUNNING : ScheduleConstants.ScheduleStatus.FAILURE).name());
            auditRow.set("MESSAGE", report.statusToArray().toString());
            auditDO.addRow(auditRow);
            report.setAuditId((Long) auditRow.get("UNIQUE_ID"));
        }
        // All audit rows of the run are stored in one batch.
        DataAccess.add(auditDO);
        // Failed items are completed only after their audit rows are stored; if every item failed,
        // the last completeReport call completes the whole run.
        for (ScheduleReport report : new ArrayList<>(reportAccountsMap.values())) {
            if (report.statusToArray().getJSONObject(0).optBoolean("HAS_ERROR")) {
                completeReport(report, true);
            }
        }
    }

    @Override
    public void executeSchedule(boolean isManualRun) {
        // Any exception from these steps, including the base class's refusal of a second run of
        // the same schedule, goes to onException, which fails every open item and completes the
        // run.
        try {
            super.executeSchedule(isManualRun);
            setReportDetails();
            checkPreRequisites();
            // permittedReports stays null when no item passed its checks, and then nothing is
            // exported.
            if (permittedReports != null) {
                processPermittedReports();
            }
        } catch (Exception e) {
            onException(e);
        }
    }

    @Override
    public void processPermittedReports() {
        // Each permitted (report, account) pair is exported in turn, in the map's iteration order.
        permittedReports.forEach((reportId, accountIds) -> accountIds.forEach(accountId -> generateReport(reportId, accountId)));
    }

    /** Nothing is generated: the collected events are exported. */
    @Override
    public void generateReport(Long reportId, Long accountId) {
        // The generation id is null because no generation job exists for these items.
        exportReport(reportId, accountId, null);
    }

    @Override
    public void onReportSuccess(Job job, Long reportId) {
        // A successful report job also leads straight to export.
        exportReport(reportId, job.getAccountId(), null);
    }

    @Override
    public void onReportFailed(Job job, Long reportId) {
        // A failed report job marks the item's GENERATION stage with the job's errors, audits it
        // as FAILURE and completes it with an error.
        ScheduleReport report = reportAccountsMap.get(reportId, job.getAccountId());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "HAS_ERROR", true);
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "MESSAGE", job.readErrors().toString());
        ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, report);
        completeReport(report, true);
    }

    /** The details that make the profile's report query, with the schedule's saved inputs. */
    protected JSONObject getProfileDetails(ScheduleReport report) throws Exception {
        // The profile row is read again for each item, because the query details need its linked
        // profile id.
        DataObject profile = DataAccess.get(profileTable(), new Criteria(Column.getColumn(profileTable(), idColumn()), report.getId(), QueryConstants.EQUAL));
        JSONObject details = new JSONObject();
        details.put("REPORT_PROFILE_ID", report.getId());
        // The linked id comes from PROFILE_ID for O365ReportProfiles and from MONITOR_PROFILE_ID
        // for any other table an override returns.
        details.put("PROFILE_ID", profile.getFirstValue(profileTable(), profileTable().equals("O365ReportProfiles") ? "PROFILE_ID" : "MONITOR_PROFILE_ID"));
        details.put("O365_ACCOUNT_ID", report.getAccountId());
        details.put("USER_ID", userId);
        // The saved parameters are merged last, so a parameter with the same key as one of the
        // entries above replaces it.
        setExportFilter(details, report.getId());
        return details;
    }

    /** The profile's rows, read through its report query; its selected columns are the export's. */
    protected void setDataProvider(ScheduleReport report, ReportExporter.ExportConfig config) throws Exception {
        // The query is built from the profile details, but it only runs once the exporter calls
        // onStart.
        JSONObject details = getProfileDetails(report);
        AuditReportHandler handler = new AuditReportHandler(details);
        ReportQuery query = handler.getQuery(details);
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        // Hidden or unselected query columns are skipped, and each kept column's index is the
        // count already kept; with columns A (hidden), B and C, B gets index 0 and C gets index 1.
        for (DBColumn column : query.getSelectColumns()) {
            if (!column.isHidden() && column.isSelected()) {
                columns.add(new ReportExporter.ExportColumn(column.getColumnAlias(), rb.getString(column.getDisplayKey()), columns.size()));
            }
        }
        config.setExportColumns(columns);
        config.dataProvider = new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                QueryResult result = query.execute();
                try {
                    while (result.next()) {
                        // Each row array is filled by column index, so values come out in the
                        // order of the export columns, not the result's own order.
                        Object[] vals = new Object[columns.size()];
                        for (ReportExporter.ExportColumn column : columns) {
                            vals[column.columnIndex] = result.getValue(column.columnName);
                        }
                        exportConfig.getReportExporter().onNext(vals);
                    }
                } finally {
                    // The result's connection is closed even when onNext throws; onComplete is
                    // reached only after every row was passed on.
                    result.closeConnection();
                }
                exportConfig.getReportExporter().onComplete();
            }

            @Override
            public void onException(Exception e) {
                // Data-provider errors are only logged at INFO here, with the item's report and
                // account.
                log(Level.INFO, e, report);
            }
        };
    }

    @Override
    public void exportReport(Long reportId, Long accountId, Long generationId) {
        // A run-only schedule ends the item as SUCCESS without writing a file.
        ScheduleReport report = reportAccountsMap.get(reportId, accountId);
        try {
            if (ScheduleConstants.ScheduleType.isRunOnly(scheduleType)) {
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.SUCCESS, report);
                completeReport(report, false);
                return;
            }
            // The export's START_TIME is recorded before any setup that could fail, so the failure
            // path below still has a start.
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
            // The display name is used as a resource key for the export title, as it is for the
            // file name.
            ReportExporter.ExportConfig config = new ReportExporter.ExportConfig(rb.getString(report.getDisplayName()), userId, true, true);
            config.setExportType(fileFormat).setUserId(userId).setSdf(sdf).setResourceBundle(rb).setFilePath(storagePath, getExportName(report));
            setDataProvider(report, config);
            ExportJob exportJob = config.getExportJob();
            // onExportCompleted finds the item by the job's account id and the report id held by
            // the notifier, so both are set before the job starts.
            exportJob.setAccountId(accountId);
            exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, reportId));
            // The item is audited as RUNNING before the export starts, so an export that fails
            // later overwrites this status.
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, report);
            config.export();
        } catch (Exception e) {
            // Any setup or export failure ends the EXPORT stage with a generic message key, audits
            // FAILURE and completes the item with an error.
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "HAS_ERROR", true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, report);
            completeReport(report, true);
            log(Level.SEVERE, e, report);
        }
    }

    /** The saved inputs become the report's UI components and parameters. */
    @Override
    public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception {
        // Each saved parameter is copied under its own name, overwriting an existing entry with
        // the same key.
        JSONObject params = ScheduleHandler.getParamDetails(obj, paramTableName);
        for (String name : params.keySet()) {
            exportDetails.put(name, params.get(name));
        }
    }
}
