package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread {

    /**
     * One semaphore per account and report, so that concurrent requests for the same report on the
     * same account pass through executeReport one at a time. Different reports, or the same report
     * on other accounts, do not block each other.
     */
    private static Map<Long, ConcurrentHashMap<Long, Semaphore>> accountVsReports = new ConcurrentHashMap<>();
    private static Logger logger = Logger.getLogger("O365Logger");

    public enum GenerationType{
        NORMAL(1),
        DELTA_SUPPORTED(11),
        PARALLEL_GENERATION_ALLOWED(21);
        private static final Map<Integer,GenerationType> LOOKUP = new HashMap<Integer,GenerationType>();
        int type;
        private static volatile HashSet<Integer> enums = null;
        static {
            for(GenerationType r : GenerationType.values()) {
                LOOKUP.put(r.getGenerationType(), r);
            }
        }
        GenerationType(int type){
            this.type = type;
        }
        /**
         * Returns null for a value that no constant uses.
         */
        public static GenerationType getGenerationType(Integer type) {
            return LOOKUP.get(type);
        }
        public int getGenerationType() {
            return this.type;
        }

        public boolean isDeltaSupported() {
            return DELTA_SUPPORTED == this;
        }
    }

    public static ReportsJob executeReport(JSONObject props){

        Long reportId = null;
        ReportsJob reportsJob = null;
        Long accountId = null;
        Semaphore sem = null;
        try{
            accountId = props.getLong("O365_ACCOUNT_ID");
            Long loginId = props.getLong("USER_ID");
            reportId = props.getLong("REPORT_ID") ;

            accountVsReports.computeIfAbsent(accountId, key -> new ConcurrentHashMap<>());
            // computeIfAbsent on both levels means racing callers for the same pair always receive
            // the same single-permit semaphore.
            sem = accountVsReports.get(accountId).computeIfAbsent(reportId, key -> new Semaphore(1));

            // The permit is held for the whole decision and queueing sequence below. A second
            // caller therefore sees the job registered by the first and gets it back instead of
            // queueing a duplicate.
            sem.acquire();

            Row row = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0)).getFirstRow("O365Reports");

            // The requested report's id and display name are kept before reportId is replaced by
            // the proxy report's id.
            props.put("ACTUAL_REPORT_ID", reportId);
            props.put("ACTUAL_REPORT_DISPLAY_NAME", row.get("DISPLAY_NAME"));
            JSONObject restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
            Row rowOfProxyReport = getProxyReportRow(row,accountId);

            // From here on reportId and props REPORT_ID refer to the proxy row returned by
            // getProxyReportRow, not to the report the caller asked for.
            reportId = (Long) rowOfProxyReport.get("REPORT_ID");
            props.put("REPORT_ID", reportId);
            boolean onlyAppBasedReport = isOnlyAppTokenBasedReport(reportId);
            O365CredentialProvider.O365Credential credentials = null;
            credentials = Office365Handler.getCredential(accountId);
            if(!props.has("IS_GRAPH")){
                props.put("IS_GRAPH", false);
            }
            // The running check covers the parent and sibling reports. A run of any related report
            // can satisfy this request.
            List<Long> siblingReportIds = Arrays.asList(ReportHandler.getParentAndSiblingReports(reportId,true,true));
            DataObject dataObject = getReportDetails(reportId);

            Row reportRow = dataObject.getFirstRow("O365Reports");
            GenerationType generationType = GenerationType.getGenerationType((Integer)reportRow.get("GENERATION_TYPE"));
            // A running or recent related job is reused when either of these holds. The first case
            // is a report without user-dependent input, or a graph request. The second case is
            // this same user already running this report. Otherwise a report whose input depends
            // on the user gets its own run.
            if(AbstractListener.isReportsRunningForAnyUser(accountId, siblingReportIds,props.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT",generationType) && ( (!ReportsActionHandler.hasUserDependentInput(reportId)|| props.getBoolean("IS_GRAPH") || AbstractListener.isReportRunningForUser(loginId,accountId,reportId,props.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT",generationType)))){
                // The offset is 1000 * 60 * 30 = 1,800,000 ms. A related job that completed within
                // the last 30 minutes is returned as well as running or waiting ones.
                reportsJob = getReportJob(siblingReportIds, accountId, 1000 * 60 * 30L);
                logger.log(Level.INFO, "Returning already running report: " + reportsJob.getReportDisplayName() + " for account id: " + reportsJob.getAccountId() + ", start time: " + new Date(((reportsJob.getCollectionStartTime()!=null? reportsJob.getCollectionStartTime() : reportsJob.getStartTime())).longValue()));
            }
            else if(credentials == null && !onlyAppBasedReport){
                logger.log(Level.INFO, "Invalid Credentials");
            }
            else {
                JSONObject rowJSON = DBUtil.rowToJson(reportRow);

                String listenerClass = rowJSON.optString("CLASS_NAME",null);
                String objectIdentifierAttrib = rowJSON.optString("OBJECT_IDENTIFIER_ATTRIB_NAME",null);
                String reportName = rowJSON.optString("REPORT_NAME",null);
                String objectTypeDetails = rowJSON.optString("OBJECT_TYPE_DETAILS",null);

                // The listener choice below applies only to non-graph reports with a REST API
                // listener that also have cmdlet properties stored.
                if(!(((String)rowJSON.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT"))){
                    if(isRestAPIListener(listenerClass)){
                        if(!com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ReportCmdletProperties",new Criteria(Column.getColumn("O365ReportCmdletProperties","REPORT_ID"),reportId,0)).isEmpty()){
                            Boolean runByCmdlet = false;
                            JSONObject accountStatus = Office365Handler.getAccountsCache(accountId);
                if (accountStatus.has("ACCOUNT_STATUS") && !accountStatus.isNull("ACCOUNT_STATUS")) {
                    // An exchange-auth account runs the report through the cmdlet path unless the
                    // report needs nothing beyond the app token.
                    runByCmdlet = !onlyAppBasedReport && new JSONObject(accountStatus.get("ACCOUNT_STATUS").toString()).optBoolean("IS_EXCHANGE_AUTH_ACCOUNT");
                }
                            if( restAPIDetails != null && (MSRestAPIHandler.restAPIEnabled(restAPIDetails.optString("AZURE_AD_APP_STATUS", null))
                                    || (listenerClass.contains("com.calvodex.o365.server.reports.listener.MSOnlineListener") ||  listenerClass.contains("com.calvodex.o365.server.reports.listener.AzureADListener"))
                                    && !Office365Handler.getAccountsCache(accountId).has("ACCOUNT_NAME")) && !runByCmdlet){
                                // CLASS_NAME and OBJECT_IDENTIFIER_ATTRIB_NAME hold a
                                // comma-separated pair. Index 0 is the REST API choice and index 1
                                // the cmdlet choice, so both columns must hold two entries for
                                // this report.
                                listenerClass = listenerClass.split(",")[0];
                                objectIdentifierAttrib = objectIdentifierAttrib.split(",")[0];
                            }
                            else {
                                // The cmdlet path needs credentials, even though the app-token
                                // check above let this report through.
                                if(credentials == null) {
                                    logger.log(Level.INFO, "Invalid Credentials");
                                    return null;
                                }
                                listenerClass = listenerClass.split(",")[1];
                                objectIdentifierAttrib = objectIdentifierAttrib.split(",")[1];
                            }
                        }
                    }
                }
                if(isExchangeRestAPIListener(listenerClass)){
                    listenerClass = listenerClass.split(",")[0];
                }
                ArrayList<Long> profileIdsList = getProfilesForReport(row, props);
                // When ES is enabled and a query profile is given, the run always goes to the logs
                // listener with the profile list.
                if(ProductHandler.isESEnabled && props.has("QUERY_PROFILE_ID")){
                        props.put("PROFILE_ID_LIST", profileIdsList);
                        listenerClass = "com.calvodex.o365.server.reports.listener.LogsReportListener";
                    logger.log(Level.INFO, "Redirecting report Id ::  " + reportId + " to audit to run profile(s)" + profileIdsList);
                }
                // Otherwise a report listed under LOG_REPORT_FLOW_DECIDER is run through the logs
                // listener unless its normal flow is chosen. This applies only when profiles are
                // mapped and no query profile was given.
                if (!ProductHandler.isIntegratedProduct && profileIdsList.size() > 0 && !props.has("QUERY_PROFILE_ID")) {
                    Boolean isSavedReport = (Boolean) row.get("IS_SAVED_REPORT");
                    // Saved reports are matched by their parent report's name.
                    String report = isSavedReport ? (String) row.get("PARENT_REPORT_NAME") : (String) row.get("REPORT_NAME");
                    boolean hasLogReport = false;
                    boolean normalFlow = false;
                    String param = ProductHandler.getParam("LOG_REPORT_FLOW_DECIDER", accountId, null);
                    if (param != null) {
                        JSONObject obj = new JSONObject(param);
                        JSONArray reports = obj.getJSONArray("LOG_REPORTS");
                        for (int itr = 0; itr < reports.length(); itr++) {
                            if (reports.getString(itr).equalsIgnoreCase(report)) {
                                hasLogReport = true;
                                break;
                            }
                        }
                    }
                    if (hasLogReport) {
                        Row lastSuccessGenerationRow = ReportsActionHandler.getLatestSuccessGenDetail(reportId, accountId);
                        Long lastSuccessGenerationTime = (lastSuccessGenerationRow != null) ? (Long) lastSuccessGenerationRow.get("GENERATION_TIME"): null;
                        // if this report is run first time then we need to run using normal execution flow to populate the base table and others
                        // After that it will be decided based on profile previous run details

                        if (lastSuccessGenerationTime == null) {
                            normalFlow = true; // this report is running first time and so normal flow
                        }
                        int profileNotRunCount = 0;
                        // Profiles are checked in order, and the first decisive one ends the loop.
                        // A profile older than the last report run, or a single profile that has
                        // never run, sends the run to audit once and removes the log report entry.
                        // A profile newer than the last report run keeps the normal flow.
                        for (int itr = 0; itr < profileIdsList.size() && !normalFlow; itr++) {
                            Long profilelastgenTime = ProfileHandler.getLatestProfileGenTime(profileIdsList.get(itr), accountId);
                            // lastSuccessGenerationTime is not null here, because a null value
                            // sets normalFlow and the loop is skipped.
                            if ((profilelastgenTime == null && profileIdsList.size() == 1) || (profilelastgenTime != null && lastSuccessGenerationTime > profilelastgenTime)) {
                                ReportsActionHandler.removeLogReportEntryForFirstTimeRun(report, accountId);
                                normalFlow = false; // So audit will be executed for this report first time , Next it will be executed as normal flow but log report entry will be removed
                                break;
                            }
                            if (profilelastgenTime != null && lastSuccessGenerationTime < profilelastgenTime) {
                                normalFlow = true;
                                break;
                            }
                            if (profilelastgenTime == null) {
                                profileNotRunCount++;
                            }
                        }
                        // If every profile has never run, the count equals the list size. When the
                        // list has several profiles, this is reached only after the loop checked
                        // each one without deciding.
                        if (profileNotRunCount == profileIdsList.size()) {

                            ReportsActionHandler.removeLogReportEntryForFirstTimeRun(report, accountId);

                            normalFlow = false; // Profiles has not run at all and so we need to run as audit for the first time . Next Run as normal flow but log report entry will be removed
                        }
                    }
                    if (!normalFlow) {
                        props.put("PROFILE_ID_LIST", profileIdsList);
                        listenerClass = "com.calvodex.o365.server.reports.listener.LogsReportListener";
                        logger.log(Level.INFO, "Redirecting report Id ::  " + reportId + " to audit to run profile(s)" + profileIdsList);
                    }else
                    {
                        // In the normal flow, the report name is passed on so that the log report
                        // entry can be removed later.
                        props.put("REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM",report);
                    }
                }

                // Reports whose listener needs a module that is not available are never queued,
                // and the method returns null.
                if(!isModuleAvailable(listenerClass,reportId,reportName))
                {
                    logger.log(Level.INFO, "Report Queue : Required Module is not available, hence preventing report from adding to queue. Report Id : " + reportId + " Report Name : " + reportName );
                    return null;
                }

                // After a previous successful run, the user and recipient caches are reloaded if
                // they are missing, before the report runs again.
                if((reportName.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") || reportName.equalsIgnoreCase("ALL_USERS")) && ReportsActionHandler.getLatestSuccessGenDetail(reportId, accountId) != null && (CacheUtil.getCacheProvider(CacheUtil.CacheType.USER_CACHE, "Users_"+accountId, accountId) == null)) {
                    CacheUtil.loadUserCache("Users_"+accountId, accountId, null, null, null);
                } if(reportName.equalsIgnoreCase("EX_RECIPIENTS") && ReportsActionHandler.getLatestSuccessGenDetail(reportId, accountId) != null && (CacheUtil.getCacheProvider(CacheUtil.CacheType.RECIPIENTS_CACHE, "Recipients_"+accountId, accountId) == null)) {
                    CacheUtil.loadRecipientCache("Recipients_"+accountId, accountId, null, null, null);
                }

                props.put("REPORT_NAME", rowJSON.get("REPORT_NAME"));
                props.put("CLASS_NAME", listenerClass);
                props.put("CREDENTIALS", credentials);
                props.put("BASE_TABLE_NAME", rowJSON.optString("BASE_TABLE_NAME", null));
                props.put("RESULT_TABLE_NAME", rowJSON.get("RESULT_TABLE_NAME"));
                // REPORT_ID is taken from the proxy row's data, which matches the reassigned
                // reportId.
                props.put("REPORT_ID", rowJSON.get("REPORT_ID"));
                props.put("DISPLAY_NAME", rowJSON.get("DISPLAY_NAME"));
                props.put("RESULT_TABLE_INDEX_NAME", rowJSON.opt("RESULT_TABLE_INDEX_NAME"));
                props.put("OBJECT_IDENTIFIER_COLUMN_NAME", rowJSON.get("OBJECT_IDENTIFIER_COLUMN_NAME"));
                props.put("OBJECT_IDENTIFIER_ATTRIB_NAME", objectIdentifierAttrib);
                props.put("OBJECT_TYPE",rowJSON.get("OBJECT_TYPE"));
                props.put("OBJECT_TYPE_DETAILS",objectTypeDetails);
                props.put("PARENT_REPORT_NAME", rowJSON.opt("PARENT_REPORT_NAME"));
                props.put("POST_DB_UPDATION", rowJSON.opt("POST_DB_UPDATION_CLASS_NAME"));
                props.put("GENERATION_TYPE",generationType);

                if (rowJSON.has("EXTENDED_PROPERTIES")) {
                    props.put("EXTENDED_PROPERTIES", new JSONObject(rowJSON.getString("EXTENDED_PROPERTIES")));
                }
                logger.log(Level.INFO, "Executing report-" + reportName + "; Report ID:" + reportId + "; Account ID:" + accountId);
                // The generation row is created before queueing, so the queued job carries its
                // GENERATION_ID.
                Long generationId = addReportGenerationDetails(props);
                props.put("GENERATION_ID",generationId);
                ReportsThreadPool.addReportToQueue(props);
                // The queue is expected to store the created job under JOB. If it does not, this
                // is null.
                reportsJob = (ReportsJob) props.opt("JOB");
            }
        }
        catch(Exception e){
            // Errors are logged only. The caller receives whatever job was found before the
            // failure, or null.
            logger.log(Level.SEVERE, "REPORT_ID" + "=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        finally {
            // The permit is released on every exit, including the early returns and exceptions.
            // Once it is back to one permit the entry is dropped, so the map does not keep one
            // semaphore for every report ever run.
            if (sem != null) {
                sem.release();
                if (sem.availablePermits() == 1) {
                    accountVsReports.get(accountId).remove(reportId);
                }
            }
        }
        return reportsJob;
    }

    public static void stopReport(Long reportId, Long accountId){
        try{
            ReportsThreadPool.removeReportFromQueue(reportId,accountId);
        }
        catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static boolean isReportGenerated(JSONObject reportDetails) throws Exception {
        Long userId = reportDetails.getLong("USER_ID");
        Long accountId = reportDetails.getLong("O365_ACCOUNT_ID");
        Long reportId = reportDetails.getLong("REPORT_ID");

        // This polls once a second until the user's run ends, with no time limit. It always
        // returns true.
        while (AbstractListener.isReportRunningForUser(userId, accountId, reportId, "_REPORT",null)) {
            Thread.sleep(1000);
        }
        return true;
    }

    public static Long[] getParentAndSiblingReports(Long reportId){
        return getParentAndSiblingReports(reportId,false,false);
    }


    public static Long[] getParentAndSiblingReports(Long reportId, boolean avoidBaseReport,boolean executingReport){
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        getParentAndSiblingReports(reportId, parentAndSiblingReports, avoidBaseReport,executingReport);
        // When nothing was collected, for example after a lookup error, the report's own id is
        // returned alone.
        return parentAndSiblingReports.size() == 0 ? new Long[]{reportId} : parentAndSiblingReports.toArray(new Long[parentAndSiblingReports.size()]);
    }
    public static HashSet<Long> getParentAndSiblingReportSet(Long reportId, boolean avoidBaseReport){
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        getParentAndSiblingReports(reportId, parentAndSiblingReports, avoidBaseReport,false);
        return parentAndSiblingReports;
    }


    /**
     * This fills the given set with the report, or its parent when avoidBaseReport is false, and
     * its proxy report. It then adds every report id sharing the same OBJECT_TYPE and
     * OBJECT_TYPE_DETAILS. With executingReport, it also adds those sharing them with the reports
     * proxied by this one. Errors are logged and leave the set partly filled.
     */
    private static void getParentAndSiblingReports(Long reportId, HashSet<Long> parentAndSiblingReports, boolean avoidBaseReport,boolean executingReport){
        Connection connection = null;
        DataSet dataset = null;
        try {
            Table baseTable = Table.getTable("O365Reports");
            Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, 2));
            query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID").distinct());
            Row row = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports",new Criteria(Column.getColumn("O365Reports","REPORT_ID"),reportId,0)).getFirstRow("O365Reports");
            String reportName = ((Boolean)row.get("IS_SAVED_REPORT")) ? (String)row.get("PARENT_REPORT_NAME") : (String)row.get("REPORT_NAME");
            List<Long> reports = new ArrayList<>();
            // The lookup uses the saved report's parent name, so saved reports resolve to the same
            // family as their parent.
            reports.add(getReportId(reportName));
            if(getProxyReportMap().containsKey(reportName)){
                Long proxyRepId = (Long) getProxyReportMap().get(reportName);
                reports.add(proxyRepId);
            }
            Long parentRepId = null;
            if(!avoidBaseReport){
                parentRepId = getParentReport(reports);
                if(parentRepId != null) {
                    reportId = parentRepId;
                }
            }
            // When a parent report was found, it replaces the proxy report as the root of the
            // family.
            if(parentRepId == null && getProxyReportMap().containsKey(reportName)){
                parentAndSiblingReports.add(getProxyReportMap().get(reportName));
            }
            parentAndSiblingReports.add(reportId);
            Criteria c = new Criteria(Column.getColumn("O365Reports","REPORT_ID"), parentAndSiblingReports.toArray(), 8);
            if(executingReport) {
                c = c.or(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), getProxiedReports(reports).toArray(), 8));
            }
            query.setCriteria(c);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
                Long bR = (Long) dataset.getValue(1);
                parentAndSiblingReports.add(bR);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
    }

    public static ReportsJob getReportJob(List<Long> reportIds, Long accountId, Long offsetInMillis){
        ConcurrentSkipListMap<Long, Job> jobs = JobManager.getAllLiveJobs();
        Job job = null;
        // Keys are walked from highest to lowest, and the first match is returned.
        for(Long id : jobs.descendingKeySet()){
            job = jobs.get(id);
            if(job instanceof ReportsJob && reportIds.contains(((ReportsJob) job).getReportId()) && (accountId.equals(((ReportsJob) job).getAccountId())) && (job.isRunning() || job.isWaiting() || (offsetInMillis != null && job.isCompleted() && job.getEndTime() >= (System.currentTimeMillis() - offsetInMillis)))){
                return (ReportsJob) job;
            }
        }
        return null;
    }

    private static ArrayList getMultiReportMap(Long reportId) {
        ArrayList reportIds = new ArrayList<>();
        reportIds.add(reportId);
        Criteria crit = new Criteria(Column.getColumn("O365DependentReports", "PRIMARY_REPORT_ID"), reportId, 0);
        try {
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365DependentReports", crit);
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365DependentReports");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    // DEPENDENT_REPORT_ID is read as an int, so the returned list mixes one Long
                    // with Integer entries.
                    int repId = (int) r.get("DEPENDENT_REPORT_ID");
                    reportIds.add(repId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID"+ "=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return reportIds;
    }

}
