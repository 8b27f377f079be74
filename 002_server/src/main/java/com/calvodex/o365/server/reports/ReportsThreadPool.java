/*
 * Tracks report generation requests in one shared synchronized list and sends each to an execution
 * path. addReportToQueue builds a Report, may reject it when an Elasticsearch check fails, appends
 * it to the list, and then hands it either to a REST API queue with a listener created by
 * reflection or to the native execution queue. The native queue later calls back onSessionPrepared
 * or onFailed. The static methods stop, poll, prune and summarize entries by scanning the same
 * list while holding its monitor. Report also answers the native queue's hold and concurrency
 * questions by scanning that list.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIQueue;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle reports and its listeners
 */
public class ReportsThreadPool {
    /**
     * Shared by the static methods and the Report callbacks. The synchronized wrapper guards
     * single calls only, so every loop over it first holds the list's own monitor.
     */
    private static List<Report> queue = Collections.synchronizedList(new ArrayList<>());
    private static List<String> auditReports = null;
    private static Logger logger = Logger.getLogger("O365Logger");

    public ReportsThreadPool() {
    }

    /**
     * Building the Report can throw, for example for an unknown listener class or a missing
     * REPORT_ID, and then nothing is queued. When the request names a result index and
     * Elasticsearch is enabled, a non-null message from the readiness check marks the generation
     * FAILURE and completes the job with that error before returning, so the report never enters
     * the list.
     */
    public static void addReportToQueue(JSONObject request) throws Exception {
        Report report = new Report(request);
        if (request.optString("RESULT_TABLE_INDEX_NAME", null) != null && ProductHandler.isESEnabled) {
            String errorMessage = ProductHandler.checkForESProcess();
            if (errorMessage != null) {
                AbstractListener.setGenerationStatus(report.reportJob.getGenId(),"FAILURE",errorMessage);
                report.reportJob.completeJobWithError(errorMessage,true);
                logger.info("Elasticsearch not ready, so report not added to queue. Reason : "+errorMessage+" Report Id : "+report.reportId+" Account id : "+report.accountId);
                return;
            }
        }
        // The report is added before dispatch, so status lookups and getRunningCount already see
        // it while it waits.
        queue.add(report);
        // Only the first required session decides the route. RESTAPI reports skip the native queue
        // and run on the listener, which is cast to Thread and stored so removeReportFromQueue can
        // stop it later.
        if (report.requiredSessions.length > 0 && report.requiredSessions[0].equals(O365SessionHandler.SessionType.RESTAPI)) {
            // CLASS_NAME cannot be null here, because getRequiredSessions in the Report
            // constructor has already dereferenced it.
            String listenerClass = request.optString("CLASS_NAME",null).trim();
            Class classToInvoke = Class.forName(listenerClass);
            RestAPILifeCycleListener listener = (RestAPILifeCycleListener)classToInvoke.newInstance();
            request.put("JOB", report.reportJob);
            // The queue is chosen in order: Exchange object listeners get their own queue,
            // listeners that canAddToAdvancedRESTAPIQueue accepts for this report name get the
            // advanced queue, and all others get the default queue.
            RestAPIQueue.RestAPIQueueType queueType = RestAPIQueue.RestAPIQueueType.REST_API_QUEUE;
            if(ReportHandler.isExchangeRestAPIObjectListener(listenerClass)) {
                queueType = RestAPIQueue.RestAPIQueueType.EXCHANGE_OBJECTS_REST_API_QUEUE;
            } else if(ReportHandler.canAddToAdvancedRESTAPIQueue(listenerClass,request.optString("REPORT_NAME"))) {
                queueType = RestAPIQueue.RestAPIQueueType.ADVANCED_REST_API_QUEUE;
            }
            RestAPIQueue.addToQueue(listener, request,queueType);
            report.executingThread = (Thread)listener;
        }
        else {
            NativeExecutionQueue.getInstance().addToQueue(report);
        }
        // The report is registered as running for its user on both routes.
        AbstractListener.addRunningReportsForUser(report);
    }

    /**
     * Stops the first queued report in the account whose id equals reportId or the id mapped from
     * its report name. If the native queue still held it, removing it there means it never starts,
     * and it is dropped from the list. Otherwise its listener is stopped and its status set to
     * STOPPED, while the entry stays in the list for removeFinishedReports. In both cases the job
     * completes with the stopped-by-user key.
     */
    public static void removeReportFromQueue(long reportId, long accountId) throws Exception {
        synchronized (queue) {
            Iterator<Report> itr = queue.iterator();
            while(itr.hasNext()) {
                Report report = itr.next();
                JSONObject repDets = ReportHandler.getReportDetails(reportId, null);
                // When PARENT_REPORT_NAME is present it is used in place of REPORT_NAME to resolve
                // the alternate id.
                String reportName = repDets.optString("PARENT_REPORT_NAME", repDets.optString("REPORT_NAME",null));
                Long rId = null;
                // Taking care of proxy reports
                if (ReportHandler.getProxyReportMap().containsKey(reportName)) {
                    rId = ReportHandler.getProxyReportMap().get(reportName);
                } else {
                    // Normal flow
                    rId = ReportHandler.getReportId(reportName);
                }
                // Example: stopping id 10, whose name maps to 25, also matches a queued report
                // with reportId 25 in the same account.
                if ((report.reportId == reportId || (rId!=null && (report.reportId == rId))) && report.accountId == accountId) {
                    AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
                    // The job can carry a different report id, ACTUAL_REPORT_ID, than the queued
                    // entry, so the running registration is cleared under both ids.
                    if (!report.reportJob.getReportId().equals(report.reportId)) {
                        AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportJob.getReportId(), report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
                    }
                    if(NativeExecutionQueue.getInstance().removeFromQueue(report)) {
                        itr.remove();
                    }
                    else {
                        // This is null when no listener has been created yet; then only the
                        // generation status changes.
                        AbstractListener listener = (AbstractListener)report.executingThread;
                        if(listener != null) {
                            listener.stopReport();
                            // REST listeners hold no PowerShell sessions, so only native ones stop
                            // operations on the primary sessionInfo and on each entry of
                            // sessionInfos.
                            if(listener.getSessionType() != O365SessionHandler.SessionType.RESTAPI) {
                                if(report.sessionInfo != null) {
                                    PSNativeHandler.stopOperationsForSession(report.sessionInfo);
                                }
                                for (O365SessionHandler.SessionInfo sessionInfo : report.sessionInfos) {
                                    PSNativeHandler.stopOperationsForSession(sessionInfo);
                                }
                            }
                        }
                        AbstractListener.setGenerationStatus(report.reportJob.getGenId(), "STOPPED", null);
                    }
                    report.reportJob.completeJobWithError("o365.reports.stopped_by_user", true);
                    // Only one matching entry is handled per call.
                    break;
                }
            }
        }
    }

    /**
     * Scans from the end, so the most recently added entry for the report and account wins.
     * Returns -1 when no entry matches.
     */
    public static int getreportStatus(long reportId, long accountId) {
        synchronized (queue) {
            for(int i=queue.size()-1; i >= 0; i--) {
                Report report = queue.get(i);
                if(report.reportId == reportId && report.accountId == accountId) {
                    return report.runningStatus;
                }
            }
            return -1;
        }
    }

    /**
     * An entry qualifies when its thread has terminated or its job is completed, or when it
     * matches the given user, account and report. It is removed only if its job is completed, so a
     * matching report that is still running stays in the list.
     */
    public static void removeFinishedReports(Long userId, Long accountId, Long reportId) {
        synchronized (queue) {
            Iterator<Report> itr = queue.iterator();
            while(itr.hasNext()) {
                Report report = itr.next();

                // && binds tighter than ||, so this reads as (thread set and (terminated or
                // completed)) or (same user, account and report). optLong yields 0 when USER_ID is
                // absent.
                if(report.executingThread != null && (report.executingThread.getState() == Thread.State.TERMINATED || report.reportJob.isCompleted()) || (report.request.optLong("USER_ID") == userId && report.accountId == accountId && report.reportId == reportId)) {
                    if (report.reportJob.isCompleted()) {
                        try {
                            AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"),report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
                            if (!reportId.equals(report.reportJob.getReportId())) {
                                AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportJob.getReportId(), report.request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
                            }
                        } catch (JSONException e) {
                            // A malformed USER_ID or IS_GRAPH is only logged, and the removal
                            // still goes ahead.
                            logger.log(Level.INFO, e.getMessage(), e);
                        }
                        // Copies the request's generation id back onto the job before the entry
                        // leaves the list.
                        if (report.request.has("GENERATION_ID")) {
                            report.reportJob.setGenId(report.request.optLong("GENERATION_ID"));
                        }
                        itr.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns true when any archive-supported report has a prepared session (runningStatus 0) and
     * needs at least one session. Reports with no required sessions are ignored, and any exception
     * is logged and gives false.
     */
    public static boolean isArchiveSupportedReportsRunning() {
        boolean isArchiveSupportedReportsRunning = false;
        try {
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    Report report = queue.get(i);
                    if (ReportHandler.getArchiveSupportedReportIds().contains(report.reportId) && report.runningStatus == 0 && report.requiredSessions.length > 0) {
                        isArchiveSupportedReportsRunning = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking whether archive supported reports are running");
        }
        return isArchiveSupportedReportsRunning;
    }

    /**
     * Groups the ids of entries with runningStatus 0 by account. For example, running reports 5
     * and 7 in account 3 give {3=[5,7]}, and duplicates collapse in the set. On an exception it
     * logs and returns whatever was gathered so far.
     */
    public static HashMap getRunningReports() {
        HashMap<Long, HashSet<Long>> runningReports = new HashMap<>();
        try {
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    Report report = queue.get(i);
                    if (report.runningStatus == 0) {
                        if (!runningReports.containsKey(report.accountId)) {
                            runningReports.put(report.accountId, new HashSet<Long>());
                        }
                        HashSet<Long> reports = runningReports.get(report.accountId);
                        reports.add(report.reportId);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting running reports");
        }
        return runningReports;
    }

    /**
     * Queue entry for the native execution queue, which calls the overrides below; it carries the
     * request, both ids, the job and the base table name.
     */
    public static class Report extends QueueObject {
        public JSONObject request;
        public long reportId;
        public long accountId;
        public ReportsJob reportJob = null;
        /**
         * Stored lower-cased and compared against the account's entries in
         * ReportHandler.baseTableList.
         */
        public String baseTableName;

        /**
         * Holds generation while the account's base table list contains this table. It also holds
         * while an archive waits for or runs on the native queue, but only for archive-supported
         * reports, because && binds before ||.
         */
        @Override
        public boolean holdReportGeneration() {
            boolean holdReportGeneration = false;
            List<String> duplicateBaseTables = ReportHandler.baseTableList.get(accountId);
            holdReportGeneration = duplicateBaseTables != null && duplicateBaseTables.contains(baseTableName);
            holdReportGeneration = holdReportGeneration || (ArchiveUtil.isArchiveWaitingForNativeQueue || ArchiveUtil.isDataArchiveInProgress()) && ReportHandler.getArchiveSupportedReportIds().contains(reportId);
            return holdReportGeneration;
        }


        /**
         * BASE_TABLE_NAME is required, since a missing value makes toLowerCase throw. SESSION_TYPE
         * and JOB are written back into the request so listeners receive them later.
         */
        public Report(JSONObject request) throws Exception {
            super(getModule(request), true, (O365CredentialProvider.O365Credential)request.opt("CREDENTIALS"),2, getRequiredSessions(request));
            boolean hideJob = request.optBoolean("HIDE_JOB",false);
            this.request = request;
            this.baseTableName = request.optString("BASE_TABLE_NAME",null).toLowerCase();
            if(requiredSessions.length > 0) {
                request.put("SESSION_TYPE",requiredSessions[0]);
            }
            reportId = request.getLong("REPORT_ID");
            accountId = request.getLong("O365_ACCOUNT_ID");
            // The job is created under ACTUAL_REPORT_ID, which may differ from reportId; the
            // removal paths clear both ids.
            reportJob = ReportHandler.createJob(request, request.getLong("ACTUAL_REPORT_ID"), request.optString("ACTUAL_REPORT_DISPLAY_NAME", null), request.getLong("USER_ID"), accountId, request.optBoolean("PAUSE",false), hideJob, request.optString("REPORT_NAME", null));
            // GENERATION_TYPE must hold a GenerationType object; a missing key makes get throw,
            // and a value of another type fails the cast.
            reportJob.setGenerationType((ReportHandler.GenerationType) request.get("GENERATION_TYPE"));
            // GRAPH_ID is read only when IS_GRAPH is true. The model type stays null when
            // MODEL_TYPE is absent.
            reportJob.setGraph(request.optBoolean("IS_GRAPH") ? request.getLong("GRAPH_ID") : null, request.has("MODEL_TYPE") ? request.optLong("MODEL_TYPE") : null);
            request.put("JOB", this.reportJob);
            setJob(reportJob);
        }

        /**
         * Counts running reports (runningStatus 0) in the same account and module whose first
         * session type matches this one's. A report holding several sessions adds one per session,
         * so running reports with three sessions and one session give 3 + 1 = 4. A report with no
         * required sessions always gets 0.
         */
        @Override
        public int getRunningCount() {
            int count = 0;
            try{
                O365SessionHandler.SessionType currentSessionType = requiredSessions.length > 0 ? requiredSessions[0] : null;
                synchronized (queue) {
                    for (int i = 0; i < queue.size(); i++) {
                        Report report = queue.get(i);
                        O365SessionHandler.SessionType sessionType = report.requiredSessions.length > 0 ? report.requiredSessions[0] : null;
                        if (report.runningStatus == 0 && currentSessionType != null && sessionType != null && currentSessionType == sessionType && module.equals(report.module) && report.accountId == accountId) {
                            if (report.sessionInfos.size() > 1) {
                                count+=report.sessionInfos.size();
                            }
                            else {
                                count++;
                            }
                        }
                    }
                }
            }catch(Exception e){
                logger.log(Level.INFO, "Exception while getting running reports count");
            }
            return count;
        }

        /**
         * Starts as "REPORT". When there is a first session, a credential and a module config, the
         * key becomes a prefix chosen from the class name plus "_" plus the credential's session
         * limit. For example, an ExchangeObjectListener with limit 3 gives "OBJECT_REPORT_3",
         * which falls back to "REPORT_3" when the config lacks that key.
         */
        private static String getModule(JSONObject request) throws Exception {
            String module = "REPORT";
            O365CredentialProvider.O365Credential credential = (O365CredentialProvider.O365Credential)request.opt("CREDENTIALS");
            O365SessionHandler.SessionType[] requiredSessions = getRequiredSessions(request);
            if(requiredSessions.length > 0 && credential != null) {
                int maxLimit = credential.getMaxSessionCount(requiredSessions[0]);

                if(PSNativeHandler.getModuleVsSessionConfig() != null) {
                    module = request.optString("CLASS_NAME").contains("ExchangeObjectListener") ? "OBJECT_REPORT" : request.optString("CLASS_NAME").contains("ExchangePeriodicListener") ? "AUDIT_REPORT" : "REPORT";
                    module = module + "_" + maxLimit;
                    if (!(PSNativeHandler.getModuleVsSessionConfig().containsKey(module))) {
                        module = "REPORT_" + maxLimit;
                    }
                }
            }
            return module;
        }

        /**
         * Maps substrings of CLASS_NAME to session types, and the first branch that matches wins.
         * An unmatched class throws, so the report cannot be built. A missing CLASS_NAME throws a
         * NullPointerException at the first contains call.
         */
        private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject request) throws Exception {
            String mClass = request.optString("CLASS_NAME",null);
            if(mClass.contains("ExchangeListener") || mClass.contains("ExchangeObjectSyncListener") || mClass.contains("ExchangePeriodicListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE};
            }
            else if(mClass.contains("ExchangeObjectListener")) {
                // Object reports ask for several EXCHANGE sessions, as many as the minimum
                // configured for OBJECT_REPORT. A result of -1 means one session.
                int requiredSessionCount = PSNativeHandler.getMinimumLimit("OBJECT_REPORT");
                requiredSessionCount = requiredSessionCount == -1 ? 1 : requiredSessionCount;
                O365SessionHandler.SessionType[] sessionTypes = new O365SessionHandler.SessionType[requiredSessionCount];
                for(int i=0;i<requiredSessionCount;i++) {
                    sessionTypes[i] = O365SessionHandler.SessionType.EXCHANGE;
                }
                return sessionTypes;
            }
            else if(mClass.contains("MSOnlineListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL};
            }
            else if(mClass.contains("AzureADListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE};
            }
            else if(mClass.contains("SkypeListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.SKYPE};
            }
            else if(mClass.contains("TeamsListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.TEAMS};
            }
            else if(mClass.contains("LogsReportListener") || mClass.contains("RoomUsageListener")) {
                // These reports need no session. getRunningCount treats their type as null and
                // never counts them, and isArchiveSupportedReportsRunning skips them.
                return new O365SessionHandler.SessionType[]{};
            }
            else if(ReportHandler.isRestAPIListener(mClass) || ReportHandler.isExchangeRestAPIListener(mClass)) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.RESTAPI};
            }
            throw new Exception("Invalid session type");
        }

        @Override
        public String toString() {
            return "Report{" + "native =" + super.toString() + ", reportId=" + reportId + ", accountId=" + accountId + '}';
        }

        /**
         * Runs once the sessions are ready. It marks the report running, passes the session info
         * in the request, and creates the listener by reflection; the listener must implement
         * ReportTask and extend Thread. It then sets the ids and job and calls init before
         * executeTask. executingThread is set before the task starts, so a stop issued meanwhile
         * can reach the listener.
         */
        @Override
        public void onSessionPrepared() throws Exception {
            runningStatus = 0;
            request.put("SESSION_INFO", this.sessionInfo);
            request.put("SESSION_INFOS",(Object) this.sessionInfos);
            // create listener object
            Class classToInvoke = Class.forName(request.optString("CLASS_NAME",null).trim());
            ReportTask listener = (ReportTask)classToInvoke.newInstance();
            listener.setGenerationId(request.getLong("GENERATION_ID"));
            listener.setAccountId(this.accountId);
            listener.setLoginId(request.getLong("USER_ID"));
            listener.setReportJob(reportJob);
            listener.init(request);
            this.executingThread = (Thread)listener;
            listener.executeTask(request);
            reportJob.setRunning(true);
        }

        /**
         * Drops this entry from the list and maps the exception to a status. A NativeException
         * gives SESSION_FAILURE, with an Exchange-specific message when any required session is
         * EXCHANGE; otherwise it uses the native error message, or "STOPPED." when there is none.
         * An IllegalStateException gives SESSION_FAILURE with its own message, and any other
         * exception gives STOPPED.
         */
        @Override
        public void onFailed(Exception e) {
            try {
                queue.remove(this);
                String status = "SESSION_FAILURE";
                String message = null;
                if(e instanceof NativeException) {
                    for(O365SessionHandler.SessionType type : requiredSessions) {
                        if(type == O365SessionHandler.SessionType.EXCHANGE) {
                            message = CommonUtil.getEXOErrorMessage((NativeException)e);
                            break;
                        }
                    }
                    if(message == null) {
                        message = ((NativeException)e).getErrorMessage() != null ? ((NativeException)e).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null) : "STOPPED.";
                    }
                }
                else if (e instanceof IllegalStateException){
                    message = e.getMessage();
                }
                else {
                    status = "STOPPED";
                }
                AbstractListener.setGenerationStatus(request.getLong("GENERATION_ID"), status, message);
                AbstractListener.removeRunningReportForUser(request.getLong("USER_ID"), accountId, reportId, request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
                // The same double cleanup as in removal: the job's report id may differ from the
                // queued id.
                if (reportId != reportJob.getReportId()) {
                    AbstractListener.removeRunningReportForUser(request.getLong("USER_ID"), accountId, reportJob.getReportId(), request.getBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT");
                }
                if("STOPPED".equalsIgnoreCase(status)){
                    reportJob.completeJobWithError("o365.reports.stopped_by_user", true);
                }
                else {
                    // The job error is stored as JSON holding ERROR and REPORT_NAME. With
                    // org.json, putting a null message leaves ERROR out.
                    String jobMessage = new JSONObject().put("ERROR",message).put("REPORT_NAME",reportJob.getName()).toString();
                    reportJob.completeJobWithError(jobMessage, true);
                }
            } catch (Exception ee) {
                // If any status or cleanup step throws, the job is still completed, without error
                // detail, so it does not stay open.
                reportJob.completeJob();
                logger.log(Level.INFO, ee.getMessage(), ee);
            }
            // Runs whether or not the steps above succeeded.
            AbstractListener.updateMETrack(reportId, reportJob);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }
    }
}
