/*
 * Runs one scheduled batch of Office 365 reports across several accounts and exports the results
 * to files. executeSchedule drives a fixed order of steps. setReportDetails loads report metadata
 * into the per-(report, account) Report objects held in the inherited reportAccountsMap.
 * checkPreRequisites rejects and audits pairs that fail a delegation, configuration, module,
 * license or environment check. setSiblingReports attaches related report ids, and
 * processPermittedReports either reuses a recent successful generation or starts a new one.
 * Generation outcomes arrive in onReportSuccess or onReportFailed, either inline or through a
 * ScheduleNotifier, and success leads to exportReport, which turns saved schedule parameters into
 * export filters through toFilter.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.Table;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.O365OrgSettingsHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ScheduleExecutorImpl and reads its fields (reportAccountsMap, permittedReports, module,
 * userId, scheduleType, storagePath, rb, sdf, fileFormat, auditId, scheduleReportId) without
 * declaring them. Every value read from reportAccountsMap is cast to the Report type returned by
 * scheduleReport.
 */
public class ReportsScheduleExecutor extends ScheduleExecutorImpl {
    
    /**
     * Serves two purposes. It is the reuse window for earlier generations, where 30 minutes
     * becomes 1,800,000 ms in getLatestGenerationDetails. It is also the fallback period handed to
     * ScheduleHandler.getDateObject when a customizable cmdlet has no saved period parameter.
     */
    private final static int GENERATION_OFFSET_IN_MINS = 30;
    /**
     * Per-run cache of delegated domains keyed by account id. It is created lazily on the first
     * export and filled only by getDelegatedDomains, so each account's domains are fetched at most
     * once per executor instance.
     */
    private HashMap<Long,JSONArray> accountDelegatedDomainsMap = null;

    @Override
    public void executeSchedule(boolean isManualRun) {
        try {
            super.executeSchedule(isManualRun);
            setReportDetails();
            checkPreRequisites();
            // permittedReports can still be null after the checks, for example when every pair was
            // rejected. In that case sibling lookup and generation are skipped entirely. Rejected
            // pairs have already been completed and audited by checkPreRequisites.
            if (permittedReports != null) {
                setSiblingReports();
                processPermittedReports();
            }
        } catch(Exception e) {
            onException(e);
        }
    }

    @Override
    public Report scheduleReport(Long reportId, Long accountId) {
        return new Report(reportId, accountId);
    }

    @Override
    public void setReportDetails() throws DataAccessException {

        List<String> tables = new ArrayList<>();
        tables.add("O365Reports");
        tables.add("O365ReportCmdletProperties");
        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("O365ReportCmdletProperties");
        Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), getReportIds().toArray(), QueryConstants.IN);
        DataObject obj = CommonUtil.getPersistenceLite().get(tables, optionalTables, criteria);
        // An empty result leaves every Report without details. Nothing is thrown here.
        if(!obj.isEmpty()) {
            Iterator rows = obj.getRows("O365Reports");
            while(rows.hasNext()) {
                Row reportRow = (Row) rows.next();
                Long reportId = (Long) reportRow.get("REPORT_ID");
                Criteria c = new Criteria(Column.getColumn("O365ReportCmdletProperties", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365ReportCmdletProperties", "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL));
                // Of the cmdlet property rows loaded for this report, only the one marked
                // IS_CUSTOMIZABLE is used. Reports without such a row pass no cmdlet row to
                // setDetails.
                Row reportCmdletRow = obj.getRow("O365ReportCmdletProperties", c);
                for (Long accountId : getAccountIds()) {
                    // Not every account is paired with every report, and Guava's Table.get returns
                    // null for a missing cell. The contains check keeps setDetails from being
                    // called on a null Report.
                    if (reportAccountsMap.contains(reportId, accountId)) {
                        Report report = (Report) reportAccountsMap.get(reportId, accountId);
                        report.setDetails(reportRow, reportCmdletRow);
                    }
                }
            }
        }
    }

    @Override
    public void checkPreRequisites() throws Exception {
        // Accounts this user is delegated to for the current module. A cell whose account is
        // missing here fails with no_delegated_reports, whatever its other checks would give.
        HashSet<Long> delegatedAccounts = ScheduleHandler.getDelegatedAccountIds(module, userId);
        HashMap<Long, HashSet<Long>> accountDelegatedActionsMap = new HashMap<>();
        ConcurrentHashMap<Long, JSONObject> accountsCache = Office365Handler.getAccountsCache();
        HashSet<Long> restAPIEnabledAccounts = new HashSet<>();
        HashSet<Long> serviceAccountEnabledAccounts = new HashSet<>();
        // Account-level facts are computed once per account rather than once per cell. Each
        // account must have an entry in the accounts cache. A missing entry throws here, before
        // any audit row exists, and the exception reaches onException through executeSchedule.
        for (Long accountId : getAccountIds()) {
            String azureADAppStatus = accountsCache.get(accountId).optString("AZURE_AD_APP_STATUS");
            String status = accountsCache.get(accountId).optString("ACCOUNT_STATUS");
            if (MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
                restAPIEnabledAccounts.add(accountId);
            }
            // An account counts as service-account ready when its cache entry has ACCOUNT_NAME and
            // its status does not contain the not-configured message key. Only reports that
            // require a service account are blocked when this is false.
            if (accountsCache.get(accountId).has("ACCOUNT_NAME") && status != null && !status.contains("aad.config.error.account_not_configured")) {
                serviceAccountEnabledAccounts.add(accountId);
            }
            // The delegated action set per account holds the report ids this user may run on that
            // account. It is checked against each cell's report id below.
            accountDelegatedActionsMap.put(accountId, ScheduleHandler.getDelegatedActions(module, userId, accountId));
        }
        
        // Module availability is a property of the whole environment, so it is read once and
        // applies to every account alike.
        JSONObject environmentDetails = Office365Handler.getEnvironmentDetails();
        boolean is32BitProduct = environmentDetails.optBoolean("IS_32_BIT_PRODUCT");
        boolean isMSOLSupported = environmentDetails.optBoolean("HAS_MSOL_MODULE");
        boolean isAzureSupported = environmentDetails.optBoolean("HAS_AZUREAD_MODULE");
        boolean isSkypeSupported = environmentDetails.optBoolean("HAS_SKYPE_MODULE");
        boolean isTeamsSupported = environmentDetails.optBoolean("HAS_TEAMS_MODULE");
        boolean isTeamsVersionSupported = environmentDetails.optBoolean("HAS_REQUIRED_TEAMS_MODULE_VERSION");
        
        // All audit rows collect in this DataObject and are persisted together after the loop. An
        // exception part-way through the loop therefore stores none of them.
        DataObject auditDO = CommonUtil.getPersistenceLite().constructDataObject();

        
        // The checks run in priority order, and only the first failure is reported. For example, a
        // report that needs both the REST API and the MSOL module, on an account without the REST
        // API, gets restapi_disabled. The MSOL message is never reached for that cell.
        for (Table.Cell<Long, Long, ScheduleReport> cell : reportAccountsMap.cellSet()) {
            Long reportId = cell.getRowKey();
            Long accountId = cell.getColumnKey();
            JSONObject accountCache = Office365Handler.getAccountsCache(accountId);
            // Lower-cased account name, written to the audit row's ACCOUNT_NAME column.
            String accountName = accountCache.optString("O365_ACCOUNT", null).toLowerCase();
            Report report = (Report) cell.getValue();
            String errorMessage = null;
            // Both conditions must hold: the account is delegated, and this report id is among
            // that account's delegated actions.
            if (delegatedAccounts.contains(accountId) && accountDelegatedActionsMap.get(accountId).contains(reportId)) {
                if (report.isRequiresRestAPI() && !restAPIEnabledAccounts.contains(accountId)) {
                    errorMessage = "o365.admin.sch_rep.restapi_disabled";
                } else if (report.isRequiresMsonlineModule() && !isMSOLSupported) {
                    errorMessage = is32BitProduct ? "o365.notification_center.no_32bit_msol_module" : "o365.notification_center.no_msol_module";
                } else if (report.isRequiresAzureModule() && !isAzureSupported) {
                    errorMessage = is32BitProduct ? "o365.notification_center.no_32bit_azuread_module" : "o365.notification_center.no_azuread_module";
                } else if (report.isRequiresSkypeModule() && !isSkypeSupported) {
                    errorMessage = is32BitProduct ? "o365.notification_center.no_32bit_skype_module" : "o365.notification_center.no_skype_module";
                } else if (report.isRequiresTeamsModule() &&!isTeamsSupported) {
                    errorMessage = is32BitProduct ? "o365.notification_center.no_32bit_teams_module" : "o365.notification_center.no_teams_module";
                } else if (report.isRequiresTeamsModule() &&!isTeamsVersionSupported) {
                    errorMessage = "o365.notification_center.update_teams_module";
                } else if (!serviceAccountEnabledAccounts.contains(accountId) && report.isRequiresServiceAccount()) {
                    errorMessage = "aad.config.error.account_not_configured";
                } else if (report.isDeprecated()) {
                    errorMessage = "o365.native.exception.cmdlet_deprecated";
                } else if (report.isAzureChinaNotSupported() && Environment.azureChina.getEnvironmentName().equalsIgnoreCase(accountCache.optString("AZURE_ENVIRONMENT"))) {
                    errorMessage = "o365.reports.azurechina_restriction";
                } else if (report.requiresPremiumLicense()) {
                    Boolean premiumLicenseNotAvailable = null;
                    Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), ReportHandler.getReportId("LICENSE_DETAILS"), QueryConstants.EQUAL);
                    criteria = criteria.and(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    criteria = criteria.and(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
                    if (!CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails", criteria).isEmpty()) {
                        JSONObject obj = Office365Handler.isLicenseAvailable(accountId, new String[] { "AAD_PREMIUM", "AAD_PREMIUM_P2" }, false);
                        premiumLicenseNotAvailable = obj == null ? null : !obj.optBoolean("AAD_PREMIUM") && !obj.optBoolean("AAD_PREMIUM_P2");
                    }
                    if (premiumLicenseNotAvailable != null && premiumLicenseNotAvailable) {
                        errorMessage = "o365.reports.require_aad_premium_license";
                    } else {
                        addPermittedReports(reportId, accountId);
                    }
                } else {
                    addPermittedReports(reportId, accountId);
                }
            } else {
                errorMessage = "o365.admin.sch_rep.no_delegated_reports";
            }
            // Every cell gets a GENERATION status stamped with its start time. Rejected cells are
            // closed at once, with COMPLETED and HAS_ERROR set to true. Permitted cells start with
            // COMPLETED false, and processPermittedReports or the job callbacks finish them later.
            JSONObject statusObj = new JSONObject();
            statusObj.put("START_TIME", System.currentTimeMillis());
            if (errorMessage != null) {
                statusObj.put("MESSAGE", errorMessage);
                statusObj.put("END_TIME", System.currentTimeMillis());
                statusObj.put("HAS_ERROR", true);
                statusObj.put("COMPLETED", true);
                completeReport(report, true);
            } else {
                statusObj.put("HAS_ERROR", false);
                statusObj.put("COMPLETED", false);
            }
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,statusObj);
            
            // UNIQUE_ID is read right after DataAccess.generateValues, before the batch add. Each
            // Report therefore carries its audit row id into the later updateScheduleReportAudit
            // calls.
            Row auditRow = new Row("O365ScheduleReportAudit");
            DataAccess.generateValues(auditRow);
            auditRow.set("AUDIT_ID", auditId);
            auditRow.set("REPORT_NAME", report.getDisplayName());
            auditRow.set("ACCOUNT_NAME", accountName);
            auditRow.set("DIRECTORY_NAME", storagePath);
            // The audit status is RUNNING for permitted cells and FAILURE for rejected ones.
            // MESSAGE stores the report's status list, in the JSON array form it has so far.
            auditRow.set("STATUS", errorMessage == null ? ScheduleConstants.ScheduleStatus.RUNNING.name() : ScheduleConstants.ScheduleStatus.FAILURE.name());
            auditRow.set("MESSAGE", report.statusToArray().toString());
            auditDO.addRow(auditRow);
            report.setAuditId((Long) auditRow.get("UNIQUE_ID"));
        }
        CommonUtil.getPersistenceLite().add(auditDO);
    }

    /**
     * Loads the sibling candidates for all permitted reports in one query, then works out each
     * report's sibling ids in memory. One HashSet instance per report id is shared by that
     * report's Report objects across all accounts. A change made through one account's Report is
     * therefore seen by the others.
     */
    private void setSiblingReports() throws DataAccessException {
        DataObject dObj = getPCRDataObject(permittedReports.keySet());
        for (Long reportId : permittedReports.keySet()) {
            // The report's own row in the aliased O365bSCR result provides OBJECT_TYPE,
            // OBJECT_TYPE_DETAILS and PROXY_REPORT_NAME, which getSiblingReportIds matches
            // against.
            Row reportRow = dObj.getRow("O365bSCR", new Criteria(Column.getColumn("O365bSCR", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            HashSet<Long> siblingReports = getSiblingReportIds(dObj, reportRow);
            // Only the accounts where that report was permitted are looked up, so each looked-up
            // pair has a cell in reportAccountsMap.
            for (Long accountId : permittedReports.get(reportId)) {
                Report report = (Report) reportAccountsMap.get(reportId, accountId);
                report.setSiblingReports(siblingReports);
            }
        }
    }

    @Override
    public void processPermittedReports() throws Exception {
        HashMap<Long, HashSet<Long>> accountsReportMap = new HashMap<>();
        for (Long reportId : permittedReports.keySet()) {
            HashSet<Long> accountIds = permittedReports.get(reportId);
            for (Long accountId : accountIds) {
                if (accountsReportMap.containsKey(accountId)) {
                    accountsReportMap.get(accountId).add(reportId);
                } else {
                    HashSet<Long> set = new HashSet<>();
                    set.add(reportId);
                    accountsReportMap.put(accountId, set);
                }
            }
        }
        
        for (Long accountId : accountsReportMap.keySet()) {
            HashSet<Long> reportIds = accountsReportMap.get(accountId);
            HashSet<Long> combinedSiblingReports = new HashSet<>();
            for (Long reportId : reportIds) {
                Report report = (Report) reportAccountsMap.get(reportId, accountId);
                combinedSiblingReports.addAll(report.getSiblingReports());
            }
            // A single query per account replaces one query per report. The union of sibling ids
            // makes sure every report's candidates are in generationDO.
            DataObject generationDO = getLatestGenerationDetails(accountId, combinedSiblingReports);
            for (Long reportId : reportIds) {
                Report report = (Report) reportAccountsMap.get(reportId, accountId);

                // A generation of any sibling, not only of the report itself, counts as recent
                // data. The first matching row returned is used.
                Row generationRow = generationDO.isEmpty() ? null : generationDO.getRow("O365ReportGenerationDetails",
                        new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), report.getSiblingReports().toArray(), QueryConstants.IN));

                // A DELTA_REPORT_FULL_SYNC schedule always regenerates, even when a recent
                // successful generation exists. The recently-generated branch closes the
                // GENERATION stage itself, because no job callback will run for it.
                if (generationRow != null && scheduleType != ScheduleConstants.ScheduleType.DELTA_REPORT_FULL_SYNC) {
                    Long generationId = (Long) generationRow.get("REPORT_GENERATION_ID");
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "END_TIME", System.currentTimeMillis());
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "MESSAGE", "o365.admin.schedule_reports.recently_generated");
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "HAS_ERROR", false);
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "COMPLETED", true);
                    exportReport(reportId, accountId, generationId);
                    log(Level.FINEST, "Report generated recently", report);
                } else {
                    generateReport(reportId, accountId);
                }
            }
        }
    }

    @Override
    public void generateReport(Long reportId, Long accountId) {
        Report report = (Report) reportAccountsMap.get(reportId, accountId);
        try {
            JSONObject reportProps = new JSONObject();
            reportProps.put("O365_ACCOUNT_ID", accountId);
            reportProps.put("USER_ID", userId);
            reportProps.put("IS_GRAPH", false);
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("SIBLING_REPORTS_LIST", (Object) CollectionUtil.toList(report.getSiblingReports()));
            if (report.isCmdletCustomizable()) {
                List<String> tables = new ArrayList<>();
                tables.add(module.getMappingTable());
                tables.add(module.getParamTable());
                Criteria criteria = new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), reportId, QueryConstants.EQUAL));
                // The saved period is looked up under any of three parameter names for this
                // schedule and report. The first row found in the parameter table is used.
                criteria = criteria.and(new Criteria(Column.getColumn(module.getParamTable(), "PARAM_NAME"), new String[] { "TIME_PERIOD", "INDIRECT_PERIOD", "PERIOD" }, QueryConstants.IN));
                DataObject obj = CommonUtil.getPersistenceLite().get(tables, criteria);
                Object paramValue = GENERATION_OFFSET_IN_MINS; // Default Value
                if (!obj.isEmpty()) {
                    Row paramRow = obj.getFirstRow(module.getParamTable());
                    String paramValueString = (String) paramRow.get("PARAM_VALUE");
                    // StringUtils.isNumeric accepts only unsigned digits. "7" becomes 7L, while
                    // "-5", "" and words like a named period stay strings for getDateObject to
                    // interpret. With no row at all, the Integer 30 is passed instead.
                    paramValue = StringUtils.isNumeric(paramValueString) ? Long.parseLong(paramValueString) : paramValueString;
                }
                JSONObject data = ScheduleHandler.getDateObject(paramValue, 0L);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a 'Z'");
                // Dates are formatted in UTC unless getDateObject marks its result with IS_UTC. In
                // that case the SimpleDateFormat keeps the JVM's default time zone.
                if (!data.has("IS_UTC")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date sDate = new Date(data.getLong("START_DATE"));
                Date eDate = new Date(data.getLong("END_DATE"));
                // The L suffix forces long arithmetic. 90 days is 7,776,000,000 ms, which would
                // overflow an int.
                Long ninetyDaysAgo = System.currentTimeMillis() - (90 * 24 * 60 * 60 * 1000L);
                // The range is clamped to the last 90 days. A start 120 days ago moves to 90 days
                // ago. An end earlier than 90 days ago is replaced by now, so a period lying
                // entirely outside the window becomes [90 days ago, now].
                if (sDate.before(new Date(ninetyDaysAgo)))
                    sDate = new Date(ninetyDaysAgo);
                if (eDate.before(new Date(ninetyDaysAgo)))
                    eDate = new Date(System.currentTimeMillis());
                String startDate = sdf.format(sDate);
                String endDate = sdf.format(eDate);
                // CUSTOM_PARAMETER carries both dates as one assignment string with
                // backslash-escaped dollar signs. The two plain formatted dates are also passed
                // separately.
                String date = "\\$startDate=([DateTime]'" + startDate + "');\\$endDate=([DateTime]'" + endDate + "')";
                Properties cmd = new Properties();
                cmd.put("CUSTOM_PARAMETER", date);
                cmd.put("CUSTOM_PARAMETER_START_DATE", startDate);
                cmd.put("CUSTOM_PARAMETER_END_DATE", endDate);
                reportProps.put("CMDLET_PARAMS", (Object) cmd);
            }
            if (scheduleType == ScheduleConstants.ScheduleType.DELTA_REPORT_FULL_SYNC) {
                reportProps.put("FORCE_FULL_SYNC", true);
            }
            ReportsJob reportJob = ReportHandler.executeReport(reportProps);
            // executeReport can hand back a job that has already finished. Its result is routed at
            // once, because a notifier added now would not be triggered by a completion that has
            // already happened.
            if (reportJob.isCompleted()) {
                if (reportJob.isHasError()) {
                    onReportFailed(reportJob, reportId);
                } else {
                    onReportSuccess(reportJob, reportId);
                }
            } else {
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING,report);
                reportJob.addJobNotifier(new ScheduleNotifier(this, reportJob, reportId));
                log(Level.INFO, "Report generation initiated",report);
            }
        } catch(Exception e) {
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "END_TIME", System.currentTimeMillis());
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "COMPLETED", true);
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "HAS_ERROR", true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE,report);
            completeReport(report, true);
            log(Level.SEVERE, e,report);
        }
    }

    @Override
    public void onReportSuccess(Job job, Long reportId) {
        ReportsJob reportJob=(ReportsJob) job;
        Report report=(Report) reportAccountsMap.get(reportId, reportJob.getAccountId());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "END_TIME", reportJob.getEndTime());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "HAS_ERROR", false);
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "COMPLETED", true);
        ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING,report);
        exportReport(reportId, reportJob.getAccountId(), reportJob.getGenId());
        log(Level.FINE, "Report success");
    }

    @Override
    public void onReportFailed(Job job, Long reportId) {
        ReportsJob reportJob=(ReportsJob) job;
        Report report=(Report) reportAccountsMap.get(reportId, reportJob.getAccountId());
        if (FeatureUtil.isScheduleReportsRetryOnFailureEnabled() && report != null && report.getRetryCount() < 2) {
            try {
                // The failed generation's REPORT_ID is looked up because it can differ from
                // reportId: the job may have run under a sibling report. That id is the one
                // cleared from ReportsThreadPool before the retry.
                Long reportJobsReportId = (Long)CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails",
                        new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportJob.getGenId(), QueryConstants.EQUAL)).getRow("O365ReportGenerationDetails").get("REPORT_ID");
                ReportsThreadPool.removeFinishedReports(userId, reportJob.getAccountId(), reportJobsReportId);
                Long retryInterval = 30 * 60 * 1000L;
                log(Level.INFO, "Retrying failed report. Retry Count - " + report.getRetryCount() + ". Retry Interval - " +
                        com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(retryInterval) + ". Report Id - " + reportId + ".  Account Id - " + reportJob.getAccountId());
                // Waits 30 minutes (1,800,000 ms) on the current thread before retrying.
                // generateReport is then called again and may come back here through its own
                // completion path.
                SchedulerUtil.safeSleep(retryInterval);
                report.retry();
                generateReport(reportId, reportJob.getAccountId());
            } catch (DataAccessException e) {
                completeFailedReport(reportJob, report);
                log(Level.INFO, e,report);
            }
        } else {
            completeFailedReport(reportJob, report);
            log(Level.INFO, "Report failed");
        }
    }

    /**
     * Closes the GENERATION stage using the job's end time and its error list as the message, sets
     * the audit to FAILURE, and completes the report with the error flag.
     */
    private void completeFailedReport(ReportsJob reportJob, Report report) {
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "END_TIME", reportJob.getEndTime());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "MESSAGE", reportJob.readErrors().toString());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "HAS_ERROR", true);
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION, "COMPLETED", true);
        ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE,report);
        completeReport(report, true);
    }

    @Override
    public void exportReport(Long reportId, Long accountId, Long generationId) {
        Report report=(Report) reportAccountsMap.get(reportId, accountId);
        try {
            log(Level.FINE, "Export Initiated");
            if (ScheduleConstants.ScheduleType.isRunOnly(scheduleType)) {
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.SUCCESS,report);
                completeReport(report, false);
            } else {
                report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
                report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", false);
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING,report);
                // Stays empty when the generation row is not found. The header then shows a blank
                // generation time instead of failing.
                String generationTime="";
                Row genRow=ReportHandler.getGeneratedReportDetails(generationId);
                if(genRow!=null)
                {
                    generationTime=TimeZoneHandler.getDateTime((Long)genRow.get("GENERATION_TIME"),userId);
                }
                JSONObject exportDetails = new JSONObject();
                exportDetails.put("REPORT_ID", reportId);
                exportDetails.put("O365_ACCOUNT_ID", accountId);
                exportDetails.put("USER_ID", userId);
                exportDetails.put("REPORT_NAME", report.getName());
                exportDetails.put("OBJECT_TYPE", report.getObjectType());
                exportDetails.put("BASE_TABLE_NAME", report.getBaseTableName());
                exportDetails.put("REPORT_GENERATION_ID", generationId);
                exportDetails.put("IS_SAVED_REPORT", report.isSavedReport());
                // getDelegatedDomains returns null for an empty list, and org.json's put with a
                // null value removes the key. The key is therefore absent when no domains are
                // delegated, and toFilter treats that as no domain delegation.
                exportDetails.put("DELEGATED_DOMAINS", getDelegatedDomains(accountId));
                if (ReportConfiguration.reportHasPrivacySetting(reportId)) {
                    boolean isPrivacyEnabled = O365OrgSettingsHandler.getPrivacyStatus(accountId);
                    exportDetails.put("PRIVACY_ENABLED_REPORT",isPrivacyEnabled);
                }
                setExportColumns(exportDetails, reportId);
                setExportFilter(exportDetails, reportId);

                // The report name, description and header labels are resolved through the resource
                // bundle. The description is customized against exportDetails, so it is built
                // after the columns and filters have been set.
                ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(report.getDisplayName()), userId, true, true);
                exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), ReportExportUtil.customizeDescription(rb.getString(report.description), exportDetails));
                exportConfig.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime);
                exportConfig.addHeaderProperty(rb.getString("o365.common.text.exported_time"), sdf.format(new Timestamp(System.currentTimeMillis())));
                exportConfig.setExportType(fileFormat);
                exportConfig.setUserId(userId);
                exportConfig.setSdf(sdf);
                exportConfig.setResourceBundle(rb);
                exportConfig.setFilePath(storagePath, getExportName(report));
                ExportJob exportJob = exportConfig.getExportJob();
                exportJob.setAccountId(accountId);
                exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, reportId));
                ReportsExportHandler exportHandler = new ReportsExportHandler();
                exportHandler.setSchedule(true);
                exportHandler.exportAsFile(exportDetails, exportConfig);
            }
        } catch (Exception e) {
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "HAS_ERROR", true);
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.PARTIAL_SUCCESS,report);
            completeReport(report, true);
            log(Level.SEVERE, e,report);
        }
    }

    /**
     * Caches each account's delegated domains on first use, empty arrays included, so repeated
     * exports for the same account do not call TechnicianUserHandler again. An empty array is
     * returned as null.
     */
    private JSONArray getDelegatedDomains(Long accountId) {
        if (accountDelegatedDomainsMap == null) {
            accountDelegatedDomainsMap = new HashMap<>();
        }
        if (!accountDelegatedDomainsMap.containsKey(accountId)) {
            JSONArray delegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
            accountDelegatedDomainsMap.put(accountId, delegatedDomains);
        }
        return accountDelegatedDomainsMap.get(accountId).length() > 0 ? accountDelegatedDomainsMap.get(accountId) : null;
    }

    @Override
    public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception {
        toFilter(exportDetails, obj, paramTableName);
    }

    /**
     * Reads the schedule's saved parameters and the report's UI components, and turns each
     * component into filter entries. Most types add entries to DB_FILTER_ARRAY and set
     * IS_DB_FILTER. UPN_FILTERS writes UPN_FILTER, and VT_UPN_FILTER writes an entry under its own
     * component name in details. Component types not listed produce nothing. The saved
     * FILTER_ARRAY, DISABLED_USER and NEVER_LOGGED_ON entries are copied over in every case.
     */
    public static void toFilter(JSONObject details, DataObject obj, String paramTableName) throws Exception {
        JSONObject paramDetails = ScheduleHandler.getParamDetails(obj, paramTableName);
        // Report UI components are turned into DB filters for the export.
        JSONArray reportInputs = ReportConfiguration.getUIComponents(details.getLong("REPORT_ID"), true);
        if(reportInputs != null) {
            JSONArray filterArray = new JSONArray();
            for (int i = 0; i < reportInputs.length(); i++) {
                JSONObject filter = null;
                JSONObject selParams = null;
                JSONObject reportInput = reportInputs.getJSONObject(i);
                String componentName = reportInput.optString("COMPONENT_NAME", null);
                String componentType = reportInput.optString("COMPONENT_TYPE", null);
                Object defaultValue = reportInput.has("DEFAULT_VALUE") ? reportInput.get("DEFAULT_VALUE") : null;
                // The saved value is looked up by component name first, then by component type. If
                // neither exists, a numeric DEFAULT_VALUE is used as a Long. For example,
                // DEFAULT_VALUE "7" with no saved value gives 7L, and a non-numeric default leaves
                // the value null.
                Object paramValue = paramDetails.has(componentName) ?paramDetails.get(componentName) : paramDetails.has(componentType) ? paramDetails.get(componentType) : null;
                paramValue = paramValue == null && StringUtils.isNumeric((String)defaultValue) ? Long.parseLong((String)defaultValue) : paramValue;
                switch (componentType) {
                    case "AD_DOMAIN_SELECTION":
                        if (paramValue != null) {
                            details.put("IS_DB_FILTER", true);
                            JSONArray domainValue = new JSONArray(paramValue.toString());
                            filter = new JSONObject();
                            filter.put("FILTER_VALUE", domainValue);
                            filter.put("COMPONENT_NAME", componentName);
                            filter.put("COMPONENT_TYPE", componentType);
                            filterArray.put(filter);
                        }
                        break;
                    // IS_DB_FILTER is set once a value is saved, but a filter entry is only added
                    // when the saved COLUMN_ID array has at least one element.
                    case "EMPTY":
                        if (paramValue != null) {
                            details.put("IS_DB_FILTER", true);
                            selParams = new JSONObject((String) paramValue);
                            JSONArray colSelect = selParams.getJSONArray("COLUMN_ID");
                            if (colSelect.length() > 0) {
                                filter = new JSONObject();
                                filter.put("COLUMN_ID", colSelect.toString());
                                filter.put("COMPONENT_CHOICE", selParams.optString("COMPONENT_CHOICE", null));
                                filter.put("FILTER_CRITERIA", 0);
                                filter.put("COMPONENT_NAME", componentName);
                                filter.put("COMPONENT_TYPE", componentType);
                                filterArray.put(filter);
                            }
                        }
                        break;
                    // IS_DB_FILTER is set even when nothing is saved. The entry itself, which
                    // includes the account id, is only added when a value exists.
                    case "DUPLICATE":
                        details.put("IS_DB_FILTER", true);
                        if (paramValue != null) {
                            selParams = new JSONObject((String) paramValue);
                            filter = new JSONObject();
                            filter.put("COLUMN_ID", selParams.get("COLUMN_ID"));
                            filter.put("FILTER_CRITERIA", 0);
                            filter.put("COMPONENT_NAME", componentName);
                            filter.put("COMPONENT_TYPE", componentType);
                            filter.put("O365_ACCOUNT_ID", details.getLong("O365_ACCOUNT_ID"));
                            filterArray.put(filter);
                        }
                        break;
                    // Expects a saved value holding FILTER_COLUMNS, MATCH_ALL and FILTER_VALUE.
                    // EXCLUDE_UNLICENSED_USERS defaults to true when absent.
                    case "STALE_LICENSES":
                        details.put("IS_DB_FILTER", true);
                        selParams = new JSONObject((String) paramValue);
                        JSONArray filterColumns = selParams.getJSONArray("FILTER_COLUMNS");
                        filter = new JSONObject();
                        filter.put("FILTER_COLUMNS", filterColumns);
                        filter.put("MATCH_ALL", selParams.getBoolean("MATCH_ALL"));
                        filter.put("FILTER_VALUE", selParams.getLong("FILTER_VALUE"));
                        filter.put("EXCLUDE_UNLICENSED_USERS", selParams.optBoolean("EXCLUDE_UNLICENSED_USERS", true));
                        filter.put("COMPONENT_NAME", componentName);
                        filter.put("COMPONENT_TYPE", componentType);
                        filterArray.put(filter);
                        break;
                    case "LICENSES":
                        if (paramValue != null) {
                            details.put("IS_DB_FILTER", true);
                            filter = new JSONObject();
                            JSONObject params = new JSONObject((String) paramValue);
                            // The column comes from the component definition. The saved value only
                            // supplies the choice and the services.
                            filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                            filter.put("COMPONENT_NAME", componentName);
                            filter.put("COMPONENT_TYPE", componentType);
                            filter.put("COMPONENT_CHOICE", params.optString("COMPONENT_CHOICE"));
                            filter.put("SERVICES", params.optString("SERVICES"));
                            filterArray.put(filter);
                        }
                        break;
                    case "UPN_FILTERS":
                    {
                        // Selected domains come from the saved UPN_FILTERS object, not from
                        // paramValue. Delegated domains are present only when exportDetails had
                        // any.
                        JSONArray delegatedDomains = details.has("DELEGATED_DOMAINS") ? details.getJSONArray("DELEGATED_DOMAINS") : null;
                        JSONArray selectedDomains = paramDetails.has("UPN_FILTERS") ? paramDetails.getJSONObject("UPN_FILTERS").getJSONArray("DELEGATED_DOMAINS") : null;
                        JSONArray filterableDomains = null;
                        if(delegatedDomains == null && selectedDomains == null) {
                            // no domain filters.
                            break;
                        }
                        if (delegatedDomains == null && selectedDomains != null) {
                            // no domain delegation, send all selected domains.
                            filterableDomains = selectedDomains;
                        } else if (delegatedDomains != null && selectedDomains == null) {
                            // none selected, send all delegated domains.
                            filterableDomains = delegatedDomains;
                        } else {
                            // send selected domains that are also delegated.
                            filterableDomains = new JSONArray();
                            List<String> delegatedDomainsList = CollectionUtil.getJSONToStringArray(delegatedDomains);
                            for (int index=0; index<selectedDomains.length(); index++) {
                                String domain = selectedDomains.getString(index);
                                if (delegatedDomainsList.contains(domain)) {
                                    filterableDomains.put(domain);
                                }
                            }
                        }
                        // An empty result is replaced by a single null entry, so the array is
                        // never empty. For example, delegated [a.com, b.com] with selected [b.com,
                        // c.com] gives [b.com], while selected [c.com] alone gives [null].
                        if (filterableDomains.length() == 0) {
                            filterableDomains.put((String)null);
                        }
                        JSONObject upnFilter = new JSONObject();
                        // IS_DOMAIN is true only when the component's default value is DOMAIN,
                        // compared without case.
                        upnFilter.put("IS_DOMAIN", "DOMAIN".equalsIgnoreCase((String)defaultValue));
                        upnFilter.put("COLUMN_IDS", reportInput.getJSONArray("COLUMN_ID"));
                        upnFilter.put("DELEGATED_DOMAINS", filterableDomains);
                        details.put("UPN_FILTER", upnFilter);
                        break;
                    }
                    case "VT_UPN_FILTER":
                    {
                        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(details.getLong("USER_ID"));
                        HashSet<Long> delegatedVts = authObject.getAccountsVTsReports(details.getLong("O365_ACCOUNT_ID"), details.getLong("REPORT_ID"));
                        // The saved vTenant selection is read under the component type first, then
                        // under the component name.
                        JSONArray selectedVts = paramDetails.has(componentType) && paramDetails.getJSONObject(componentType).has("DELEGATED_vTENANTS") ? paramDetails.getJSONObject(componentType).getJSONArray("DELEGATED_vTENANTS") : null;
                        if (selectedVts == null) { // fall back to the vt selection saved under the component name
                            selectedVts = paramDetails.has(componentName) && paramDetails.getJSONObject(componentName).has("DELEGATED_vTENANTS") ? paramDetails.getJSONObject(componentName).getJSONArray("DELEGATED_vTENANTS") : null;
                        }
                        JSONArray filterableVts = null;
                        if (selectedVts != null && selectedVts.length() > 0) {
                            // This limits the vts of delegated accounts to selected ones.
                            filterableVts = new JSONArray();
                            for (int index=0; index<selectedVts.length(); index++) {
                                Long vtenantId = selectedVts.getLong(index);
                                // A delegated set containing -1 accepts every selected vTenant.
                                // For example, delegated {5, -1} with selected [7, 9] keeps [7,
                                // 9], while delegated {5} with selected [5, 7] keeps [5].
                                if (delegatedVts.contains(vtenantId) || delegatedVts.contains(-1L)) {
                                    filterableVts.put(vtenantId);
                                }
                            }
                        } else if (delegatedVts.contains(-1L)) {
                            // if -1 is associated to the business user, no need to filter.
                            break;
                        } else if (delegatedVts.size() > 0) {
                            // if business user is delegated to few vts, pass them to download filtering.
                            filterableVts = new JSONArray();
                            for (Long vtenantId : delegatedVts) {
                                filterableVts.put(vtenantId);
                            }
                        }
                        // If delegated and selected is empty, filterableVts will be null.

                        JSONObject vtFilter = new JSONObject();
                        vtFilter.put("COLUMN_IDS", reportInput.getJSONArray("COLUMN_ID"));
                        // When filterableVts is null, org.json's put drops the key. The entry
                        // written to details then holds only COLUMN_IDS.
                        vtFilter.put("DELEGATED_vTENANTS", filterableVts);
                        details.put(componentName, vtFilter);
                        break;
                    }
                    case "UPN_GROUP_FILTER":
                    {
                        JSONArray delegatedDomains = details.has("DELEGATED_DOMAINS") ? details.getJSONArray("DELEGATED_DOMAINS"): null;
                        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(details.getLong("USER_ID"));
                        if (paramValue != null) {
                            selParams = new JSONObject((String) paramValue);
                            // This applies only to non-default admins with delegated domains and a
                            // TABS array on the component. A saved selection whose UPN_FILTER tab
                            // has no OBJECT_IDS is widened to the delegated domains. The tab's
                            // index is used to pick the matching element of OBJECTS.
                            if (!authObject.isDefaultAdmin && delegatedDomains != null && reportInput.get("TABS") instanceof JSONArray) {
                                int upnFilterIndex = -1;
                                JSONArray tabs = reportInput.getJSONArray("TABS");
                                for (int j = 0; j < tabs.length(); j++) {
                                    if(tabs.getJSONObject(j).optString("TARGET_TYPE").equalsIgnoreCase("UPN_FILTER")) {
                                        upnFilterIndex = j;
                                        break;
                                    }
                                }
                                if (upnFilterIndex != -1 && selParams.has("OBJECTS")) {
                                    JSONObject object = selParams.getJSONArray("OBJECTS").getJSONObject(upnFilterIndex);
                                    JSONArray selectedDomains = object.getJSONArray("OBJECT_IDS");
                                    if (selectedDomains.isEmpty()) {
                                        object.put("OBJECT_IDS", delegatedDomains);
                                    }
                                }
                            }
                            details.put("IS_DB_FILTER", true);
                            filter = new JSONObject();
                            Object columnIds = reportInput.get("COLUMN_ID");
                            // COLUMN_ID may be a single value or an array, and it is always sent
                            // as an array.
                            filter.put("COLUMN_IDS", columnIds instanceof JSONArray ? (JSONArray) columnIds : new JSONArray().put(columnIds));
                            filter.put("OBJECTS", selParams.opt("OBJECTS"));
                            filter.put("EXCLUDE_NESTED_GROUPS", selParams.opt("EXCLUDE_NESTED_GROUPS"));
                            filter.put("COMPONENT_NAME", componentName);
                            filter.put("COMPONENT_TYPE", componentType);
                            if (reportInput.has("COMPONENT_NAME_VS_COLUMN_ID")) {
                                filter.put("COMPONENT_NAME_VS_COLUMN_ID", reportInput.get("COMPONENT_NAME_VS_COLUMN_ID"));
                            }
                            filterArray.put(filter);
                        } else if (!authObject.isDefaultAdmin && delegatedDomains != null && reportInput.get("TABS") instanceof JSONArray) {
                            // If no filter is selected and a non default admin makes request, send all groups and delegated domains.
                            JSONArray tabs = reportInput.getJSONArray("TABS");
                            JSONArray objects = new JSONArray();
                            for (int j = 0; j < tabs.length(); j++) {
                                JSONObject object = new JSONObject();
                                String targetType = tabs.getJSONObject(j).optString("TARGET_TYPE");
                                object.put("TARGET_TYPE", targetType);
                                if (targetType.equalsIgnoreCase("UPN_FILTER")) {
                                    object.put("OBJECT_IDS", delegatedDomains);
                                } else {
                                    object.put("OBJECT_IDS", new JSONArray());
                                }
                                objects.put(object);
                            }
                            details.put("IS_DB_FILTER", true);
                            filter = new JSONObject();
                            Object columnIds = reportInput.get("COLUMN_ID");
                            filter.put("COLUMN_IDS", columnIds instanceof JSONArray ? (JSONArray) columnIds : new JSONArray().put(columnIds));
                            filter.put("OBJECTS", objects);
                            filter.put("EXCLUDE_NESTED_GROUPS", true);
                            filter.put("COMPONENT_NAME", componentName);
                            filter.put("COMPONENT_TYPE", componentType);
                            if (reportInput.has("COMPONENT_NAME_VS_COLUMN_ID")) {
                                filter.put("COMPONENT_NAME_VS_COLUMN_ID", reportInput.get("COMPONENT_NAME_VS_COLUMN_ID"));
                            }
                            filterArray.put(filter);
                        }
                        break;
                    }
                    case "DB_TIME_PERIOD":
                        details.put("IS_DB_FILTER", true);
                        filter = new JSONObject();
                        long offset = 0L;
                        // GMT-based column types shift the period by the user's offset in
                        // milliseconds. An offset of 330 minutes becomes 19,800,000 ms. All other
                        // types use 0.
                        if (reportInput.has("COLUMN_DATA_TYPE")) {
                            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(reportInput.getLong("COLUMN_DATA_TYPE"));
                            if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                                offset = TimeZoneHandler.getOffsetInMintes(details.getLong("USER_ID")) * 60L * 1000L;
                            }
                        }
                        filter.put("FILTER_VALUE", ScheduleHandler.getDateObject(paramValue, offset).toString());
                        filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                        filter.put("FILTER_CONDITION", 0);
                        filter.put("COMPONENT_NAME", componentName);
                        filter.put("COMPONENT_TYPE", componentType);
                        filterArray.put(filter);
                        break;
                    case "REPORT_PERIOD":
                        details.put("IS_DB_FILTER", true);
                        filter = new JSONObject();
                        // The saved period value is passed through unchanged, without going
                        // through getDateObject.
                        filter.put("FILTER_VALUE", paramValue);
                        filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                        filter.put("FILTER_CONDITION", 1);
                        filter.put("COMPONENT_NAME", componentName);
                        filter.put("COMPONENT_TYPE", componentType);
                        filterArray.put(filter);
                        break;
                    case "COUNT":
                        // COUNT entries depend on the component name. WITHIN and GREATER_THAN each
                        // add two entries: the value with condition 0, then a NULL value with
                        // condition 1, and WITHIN also sets FILTER_CRITERIA 6. The three names
                        // grouped below add a single condition-1 entry. Any other name adds
                        // nothing.
                        switch (componentName) {
                            case "WITHIN":
                                details.put("IS_DB_FILTER", true);
                                filter = new JSONObject();
                                filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filter.put("COMPONENT_NAME", componentName);
                                filter.put("COMPONENT_TYPE", componentType);
                                filter.put("FILTER_VALUE", paramValue);
                                filter.put("FILTER_CONDITION", 0);
                                filter.put("FILTER_CRITERIA", 6);
                                filterArray.put(filter);
                                filter = new JSONObject();
                                filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE", JSONObject.NULL);
                                filter.put("COMPONENT_NAME", componentName);
                                filter.put("COMPONENT_TYPE", componentType);
                                filter.put("FILTER_CONDITION", 1);
                                filterArray.put(filter);
                                break;
                            case "WITHIN_NULL_EXCLUDED":
                            case "LESS_THAN":
                            case "LESS_THAN_NULL_EXCLUDED":
                                details.put("IS_DB_FILTER", true);
                                filter = new JSONObject();
                                filter.put("COMPONENT_NAME", componentName);
                                filter.put("COMPONENT_TYPE", componentType);
                                filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE", paramValue);
                                filter.put("FILTER_CONDITION", 1);
                                filterArray.put(filter);
                                break;
                            case "GREATER_THAN":
                                details.put("IS_DB_FILTER", true);
                                filter = new JSONObject();
                                filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filter.put("COMPONENT_NAME", componentName);
                                filter.put("COMPONENT_TYPE", componentType);
                                filter.put("FILTER_VALUE", paramValue);
                                filter.put("FILTER_CONDITION", 0);
                                filterArray.put(filter);
                                filter = new JSONObject();
                                filter.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE", JSONObject.NULL);
                                filter.put("FILTER_CONDITION", 1);
                                filter.put("COMPONENT_NAME", componentName);
                                filter.put("COMPONENT_TYPE", componentType);
                                filterArray.put(filter);
                                break;
                        }
                        break;
                }
            }
            // Written whenever the report has UI components, even if no entry was produced, so the
            // key can hold an empty array.
            details.put("DB_FILTER_ARRAY",filterArray);
        }

        // These saved flags are copied whether or not the report has UI components.
        if (paramDetails.has("FILTER_ARRAY")) {
            details.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
            details.put("IS_FILTER", true);
        }
        if (paramDetails.has("DISABLED_USER")) {
            details.put("DISABLED_USER", true);
        }
        if (paramDetails.has("NEVER_LOGGED_ON")) {
            details.put("NEVER_LOGGED_ON", true);
        }
    }

    /**
     * Filters the preloaded alias rows in memory. A row counts as a sibling when it shares the
     * report's OBJECT_TYPE and OBJECT_TYPE_DETAILS, or when its REPORT_NAME equals the report's
     * PROXY_REPORT_NAME. This is the same condition used in the join in getPCRDataObject.
     */
    private static HashSet<Long> getSiblingReportIds(DataObject dObj, Row reportRow) throws DataAccessException{
        HashSet<Long> siblingReportIds = new HashSet<>();
        Criteria criteria = new Criteria(Column.getColumn("O365bSCR", "OBJECT_TYPE"), reportRow.get("OBJECT_TYPE"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365bSCR", "OBJECT_TYPE_DETAILS"), reportRow.get("OBJECT_TYPE_DETAILS"), QueryConstants.EQUAL));
        criteria = criteria.or(new Criteria(Column.getColumn("O365bSCR", "REPORT_NAME"), reportRow.get("PROXY_REPORT_NAME"), QueryConstants.EQUAL));
        Iterator siblingReports = dObj.getRows("O365bSCR", criteria);
        while (siblingReports.hasNext()) {
            Row siblingReport = (Row) siblingReports.next();
            siblingReportIds.add((Long) siblingReport.get("REPORT_ID"));
        }
        return siblingReportIds;
    }

    /**
     * Self-joins O365Reports with its alias O365bSCR, restricted to the given report ids. Alias
     * rows match on the same object type and details, or on the proxy report name. Only the alias
     * columns are selected, so the result holds every candidate sibling for any of the ids, and
     * getSiblingReportIds splits them by report.
     */
    private static DataObject getPCRDataObject(Set<Long> reportIds) throws DataAccessException{
        com.adventnet.ds.query.Table baseTable = com.adventnet.ds.query.Table.getTable("O365Reports");
        com.adventnet.ds.query.Table baseSCRTable = com.adventnet.ds.query.Table.getTable("O365Reports", "O365bSCR");
        SelectQueryImpl query = new SelectQueryImpl(baseTable);
        Criteria objectCriteria = new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"),
                Column.getColumn("O365bSCR", "OBJECT_TYPE"), QueryConstants.EQUAL);
        objectCriteria = objectCriteria.and(new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"), 
                Column.getColumn("O365bSCR", "OBJECT_TYPE_DETAILS"), QueryConstants.EQUAL));
        Criteria proxyReportCriteria = new Criteria(Column.getColumn("O365Reports", "PROXY_REPORT_NAME"), 
                Column.getColumn("O365bSCR", "REPORT_NAME"), QueryConstants.EQUAL);
        Criteria joinCriteria = objectCriteria.or(proxyReportCriteria);
        query.addJoin(new Join(baseTable, baseSCRTable, joinCriteria, Join.INNER_JOIN));
        Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportIds.toArray(), QueryConstants.IN);
        query.setCriteria(c);
        query.addSelectColumn(Column.getColumn("O365bSCR", "*"));
        return CommonUtil.getPersistenceLite().get(query);
    }

    /**
     * Returns successful generations for this account among the given report ids that ended in the
     * last 30 minutes (end time at least now minus 1,800,000 ms). Reports with a TIME_PERIOD UI
     * component are excluded through the NOT IN subquery. processPermittedReports therefore never
     * finds a row for them and always regenerates them.
     */
    private static DataObject getLatestGenerationDetails(Long accountId, HashSet<Long> optionalReportIds) throws DataAccessException{
        SelectQuery subQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("O365ReportUIComponents"));
        subQuery.addSelectColumn(Column.getColumn("O365ReportUIComponents", "REPORT_ID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL));
        DerivedColumn userDependantReports = new DerivedColumn("REPORT_IDS", subQuery);
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), optionalReportIds.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), userDependantReports, QueryConstants.NOT_IN));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_END_TIME"), System.currentTimeMillis() - (GENERATION_OFFSET_IN_MINS * 60 * 1000L), QueryConstants.GREATER_EQUAL));
        return CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
    }
}
