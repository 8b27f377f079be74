package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.ArrayListMultimap;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHandler extends Thread {

    /**
     * Shared across threads, so a concurrent map is used and the reference is volatile.
     */
    public static volatile Map<Long, List<String>> baseTableList = new ConcurrentHashMap<>();

    private static Logger logger = Logger.getLogger("O365Logger");

    public static HashMap<String, Long> proxyReportMap = null;

    private static List<Long> archiveSupportedReportIds = null;

    public static final Integer GENERATION_RELATION = 0;
    public static final Integer VIEW_RELATION = 1;

    public static final String REPORT_TABLE = "O365Reports";

    /**
     * Per account, a semaphore per report id.
     */
    private static Map<Long, ConcurrentHashMap<Long, Semaphore>> accountVsReports = new ConcurrentHashMap<>();

    /**
     * Synchronized so the map is built once; if loading fails, an empty or partial map stays
     * cached and is not rebuilt.
     */
    public static synchronized HashMap<String, Long> getProxyReportMap(){
        if(proxyReportMap == null){
            populateProxyReports();
        }
        return proxyReportMap;
    }

    /**
     * GENERATION_ID and REPORT_ID must be present in the request, or getLong throws before any job
     * is created.
     */
    public static ReportsJob createJob(JSONObject request, Long id, String displayName, Long userId, Long accountId, boolean pause, boolean hideJob, String reportName) {
        Long reportGenerationId = request.getLong("GENERATION_ID");
        ReportsJob job = new ReportsJob(displayName, id, userId, accountId, request.optBoolean("IS_USER_GENERATED"), reportGenerationId , reportName);
        if (hideJob) {
            job.hideJob();
        }
        if (pause) {
            job.pause();
        }
        String dependencyTable = "O365ReportRelation";
        Long reportId = request.getLong("REPORT_ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(dependencyTable));
        selectQuery.addSelectColumn(Column.getColumn(dependencyTable, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(dependencyTable, "REPORT_ID"), reportId, 0));
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            ArrayListMultimap<Integer, Job> dependentJobs = ArrayListMultimap.create();

            // Rows are sorted by LEVEL ascending so dependent jobs are created and grouped lowest
            // level first; level 0 jobs start running, level 1 and above start paused.
            dataObject.sortRows(dependencyTable, new SortColumn[]{new SortColumn(Column.getColumn(dependencyTable, "LEVEL"), true)});
            Iterator<Row> jobs = dataObject.getRows(dependencyTable);
            while (jobs.hasNext()) {
                Row r = jobs.next();
                Long dependentReportId = (Long) r.get("DEPENDENT_REPORT_ID");

                JSONObject props = new JSONObject();
                props.put("REPORT_ID", dependentReportId);
                props.put("USER_ID", userId);
                props.put("O365_ACCOUNT_ID", accountId);
                Integer level = (Integer) r.get("LEVEL");
//                dependent report jobs of level 1 and above start in paused state
                props.put("PAUSE", level>=1);
//                dependent report jobs are hidden from the job list
                props.put("HIDE_JOB", true);
                Job dJob = executeReport(props);
                if (dJob != null) {
                    // A dependent job that shares the parent's id is only logged, and it is still
                    // added to the dependent jobs.
                    if(job.getJobId().equals(dJob.getJobId())){
                        logger.log(Level.SEVERE, "Job Id: "+job.getJobId()+" for the dependent job is same as the parent job, ReportId: "+((ReportsJob) dJob).getReportId());
                    }
                    dependentJobs.put(level, dJob);
                }
            }
            job.setDependentJobs(dependentJobs);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while constructing job, ", e);
        }
        // This runs after setDependentJobs so the level lists read below already hold the
        // dependent jobs and their generation ids.
        populateGenerationDependentDetails(reportGenerationId,job);
        return  job;
    }

    /**
     * Stores the generation ids of the dependent jobs under DEPENDENT_REPORT_GENERATION_IDS in
     * this generation's DETAILS, keyed by report id.
     */
    private static void populateGenerationDependentDetails (Long reportGenerationId, ReportsJob reportJob) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenerationId, 0);
            query.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(query);
            if (!dataObject.isEmpty()) {
                Row genRow = dataObject.getRow("O365ReportGenerationDetails");
                String details = (String)genRow.get("DETAILS");
                JSONObject updatedDetails = new JSONObject();
                if(details!=null) {
                    try {
                        // Unparsable DETAILS text is dropped and replaced by a fresh object
                        // holding only the dependent generation ids.
                        updatedDetails = new JSONObject(details);
                    } catch (JSONException je) {
                        logger.log(Level.FINEST, "JSONException in populateGenerationDependentDetails:", je  );
                    }
                }
                JSONObject dependentReportDetails = new JSONObject();

                // Each level list may be null, so every one is checked before iterating; a report
                // id repeated across levels keeps the generation id of the last level seen.
                if(reportJob.getPreLevel()!=null) {
                    for (Job job : reportJob.getPreLevel()) {
                        ReportsJob currJob = (ReportsJob) job;
                        dependentReportDetails.put(currJob.getReportId().toString(),currJob.getGenId());
                    }
                }
                if(reportJob.getCurrentLevel()!=null) {
                    for (Job job : reportJob.getCurrentLevel()) {
                        ReportsJob currJob = (ReportsJob) job;
                        dependentReportDetails.put(currJob.getReportId().toString(),currJob.getGenId());
                    }
                }

                if(reportJob.getPostLevel()!=null) {
                    for (Job job : reportJob.getPostLevel()) {
                        ReportsJob currJob = (ReportsJob) job;
                        dependentReportDetails.put(currJob.getReportId().toString(),currJob.getGenId());
                    }
                }
                // The row is written back only when at least one dependent job exists, so reports
                // without dependents leave DETAILS untouched.
                if(!dependentReportDetails.isEmpty()){
                    updatedDetails.put("DEPENDENT_REPORT_GENERATION_IDS",dependentReportDetails);
                    genRow.set("DETAILS", updatedDetails) ;
                    dataObject.updateRow(genRow);
                    com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(dataObject);
                }
            }
        } catch (DataAccessException dae) {
            logger.log(Level.INFO, "Exception during populateGenerationDetails:: "+dae.getMessage(), dae);
        }
    }


    private static void populateProxyReports() {
        // The map is assigned before the query runs, so callers see it as loaded even when the
        // query throws.
        proxyReportMap = new HashMap<>();
        Connection connection = null;
        DataSet dataset = null;
        try {
            Table baseTable = Table.getTable(REPORT_TABLE);
            Table baseProxyTable = Table.getTable(REPORT_TABLE, "O365baseProxy");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(REPORT_TABLE));
            // Self join of O365Reports: PROXY_REPORT_NAME of a report matches REPORT_NAME of its
            // proxy, giving report name to proxy report id.
            selectQuery.addJoin(new Join(baseTable, baseProxyTable, new String[]{"PROXY_REPORT_NAME"}, new String[]{"REPORT_NAME"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(REPORT_TABLE, "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365baseProxy", "REPORT_ID", "PROXY_REPORT_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(selectQuery, connection);
            while (dataset.next()) {
                proxyReportMap.put(dataset.getAsString("REPORT_NAME"), dataset.getAsLong("PROXY_REPORT_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while loading proxy reports.", e);
        } finally {
            // Connection and dataset are closed on both the success and failure paths.
            DBUtil.safeClose(connection, dataset);
        }
    }


    /**
     * Returns proxy report row for the specified report
     * @param repRow
     * @param accId
     * @return the proxy report row if one can be used, otherwise the parent report row for a saved report or the given row
     * @throws Exception
     */
    public static Row getProxyReportRow(Row repRow, Long accId) throws Exception {
        Boolean isSavedReport = (Boolean) repRow.get("IS_SAVED_REPORT");
        // Saved reports are looked up by their parent report name, so a saved report shares its
        // parent's proxy mapping.
        String currentReportName = (Boolean)repRow.get("IS_SAVED_REPORT") ? (String)repRow.get("PARENT_REPORT_NAME") : ((String)repRow.get("REPORT_NAME"));

        if(getProxyReportMap().containsKey(currentReportName)){
            Row proxyReportRow = getReportDetails(getProxyReportMap().get(currentReportName)).getRow("O365Reports");
            String proxyListener = proxyReportRow.get("CLASS_NAME").toString();
            //cannot use proxy listener object class if rest api is not available for account
            JSONObject account = Office365Handler.getAccountsCache(accId);
            String azureADAppStatus = account.optString("AZURE_AD_APP_STATUS");
            // The proxy row is used when the account can call the REST API, when the proxy's
            // listener does not need it, or when the report is group dependent; otherwise the code
            // falls through to the non-proxy path.
            if(MSRestAPIHandler.restAPIEnabled(azureADAppStatus) || !isRestAPIListener(proxyListener) || ReportConfiguration.isGroupDependent(repRow)){
                return proxyReportRow;
            }
        }

        if (isSavedReport) {
            return getReportDetails(currentReportName).getRow("O365Reports");
        } else {
            return repRow;
        }
    }

    public static Long getParentReport(List<Long> reportIds){
        try {
            SelectQuery relationQuery = new SelectQueryImpl(Table.getTable("O365ReportRelation"));
            // Matches any of the given report ids with a VIEW_RELATION type; when several rows
            // match, only the first row's dependent id is returned.
            relationQuery.setCriteria(new Criteria(Column.getColumn("O365ReportRelation", "REPORT_ID"), reportIds.toArray(), 8).and(new Criteria(Column.getColumn("O365ReportRelation", "TYPE"), VIEW_RELATION, 0)));
            relationQuery.addSelectColumn(Column.getColumn("O365ReportRelation", "*"));
            DataObject reportRelationsDO = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(relationQuery);
            if(reportRelationsDO.isEmpty()){
                return null;
            }
            return (Long) reportRelationsDO.getRow("O365ReportRelation").get("DEPENDENT_REPORT_ID");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking parent report for "+reportIds, e);
        }
        return null;
    }

    /**
     * Returns dependents of every relation type, in no set order; an empty list means either no
     * relations or a query failure.
     */
    public static List<Long> dependencyReports(Long reportId){
        List<Long> dependencies = new ArrayList<>();
        try {
            SelectQuery relationQuery = new SelectQueryImpl(Table.getTable("O365ReportRelation"));
            relationQuery.setCriteria(new Criteria(Column.getColumn("O365ReportRelation", "REPORT_ID"), reportId, 0));
            relationQuery.addSelectColumn(Column.getColumn("O365ReportRelation", "*"));
            DataObject reportRelationsDO = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(relationQuery);
            if(!reportRelationsDO.isEmpty()){
                Iterator<Row> rows = reportRelationsDO.getRows("O365ReportRelation");
                while(rows.hasNext()){
                    dependencies.add((Long) rows.next().get("DEPENDENT_REPORT_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking preLevelDependencyReports for "+reportId, e);
        }
        return dependencies;
    }

    /**
     * Returns null for an empty input list, otherwise a list of every report name whose proxy id
     * is in the input.
     */
    public static List<String> getProxiedReports(List<Long> reports) {
        List<String> proxiedReps = null;
        for (Long rId : reports) {
            List<String> l = CollectionUtil.getKeys(getProxyReportMap(), rId);
            if (proxiedReps == null) {
                proxiedReps = new ArrayList<>();
            }
            proxiedReps.addAll(l);

        }
        return proxiedReps;
    }

    /**
     * Matching is by substring of the class name, so any class whose name contains one of these
     * fragments counts.
     */
    public static boolean isRestAPIListener(String listenerClass){
        return listenerClass.contains("RestAPIListener") || listenerClass.contains("ObjectRelationshipListener") || 
            listenerClass.contains("GraphAPIDeltaSyncListener") || listenerClass.contains("M365UserVsLicenseRestAPIListener") ||
            listenerClass.contains("RestAPIPeriodicListener");
    }
    /**
     * The leading dots match only at the start of a simple class name after the package part.
     */
    public static boolean isExchangeRestAPIListener(String listenerClass){
    	return listenerClass.contains(".ExchangeRestAPIObjectSyncListener") || listenerClass.contains(".SoftDeletedMailboxListener") || isExchangeRestAPIObjectListener(listenerClass);
    }
    
    public static boolean isExchangeRestAPIObjectListener(String listenerClass){
    	return listenerClass.contains(".ExchangeRestAPIObjectListener") || listenerClass.contains(".MailboxPermissionsRestAPIObjectListener") || listenerClass.contains(".MailboxWithoutRulesRestAPIObjectListener");
    }
    


    /**
     * Report names are compared ignoring case; a null listener class or report name throws.
     */
    public static boolean canAddToAdvancedRESTAPIQueue(String listenerClass, String reportName){
    	return isExchangeRestAPIListener(listenerClass) || reportName.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") || reportName.equalsIgnoreCase("O365_ALL_GROUPS_PROXY_REPORT") || reportName.equalsIgnoreCase("LICENSE_DETAILS");
    }
}
