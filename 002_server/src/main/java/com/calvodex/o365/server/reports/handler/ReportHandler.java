/*
 * Static helpers that drive report generation and its upkeep. executeReport takes a report id,
 * swaps in the proxy report, reuses a live job of a sibling report, chooses the listener class,
 * writes a Started generation row and queues the request; createJob then launches dependent
 * reports level by level and records their generation ids. Other groups prune
 * O365ReportGenerationDetails and O365ObjectReportResult rows, build paged selection popups,
 * assemble chained REST API requests and transformers, and run one-off duplicate-removal passes.
 * Shared static state: the lazy proxy map, per-account-and-report semaphores, per-account held
 * base tables and the cached archive report list.
 */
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
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ConcurrentSkipListMap;
import org.json.JSONArray;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import java.lang.reflect.Constructor;
import java.util.Collection;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import java.util.stream.Collectors;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import java.util.Set;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.rules.RuleUtil;
import java.util.Collections;
import com.adventnet.ds.query.Range;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.o365.server.db.DBColumn;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import org.apache.commons.codec.digest.DigestUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import com.calvodex.o365.server.rules.Operator;

/**
 * Every member shown is static, so callers use the class as a holder of report helpers, and the
 * static maps below are shared by every thread that calls in.
 */
public class ReportHandler extends Thread {

    /**
     * Account id to the lower-cased base table names held while a duplicate-removal pass rewrites
     * them. setOrRemoveBaseTableList, synchronized on the class, adds names without repeats and
     * drops an account's entry once its list is empty; the inner ArrayList has no locking of its
     * own.
     */
    public static volatile Map<Long, List<String>> baseTableList = new ConcurrentHashMap<>();

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Report name to the id of the report named in its PROXY_REPORT_NAME. Null until
     * getProxyReportMap first runs; populateProxyReports assigns a fresh map before querying, so a
     * failed load leaves an empty or partial map that is not reloaded.
     */
    public static HashMap<String, Long> proxyReportMap = null;

    /**
     * Filled by getArchiveSupportedReportIds on first use and then reused; an exception during the
     * fill stores an empty list, which is kept as well.
     */
    private static List<Long> archiveSupportedReportIds = null;

    /**
     * Values of the TYPE column of O365ReportRelation; getParentReport only looks at rows whose
     * TYPE is VIEW_RELATION.
     */
    public static final Integer GENERATION_RELATION = 0;
    public static final Integer VIEW_RELATION = 1;

    public static final String REPORT_TABLE = "O365Reports";

    /**
     * Account id to report id to a one-permit semaphore. executeReport holds it for its whole
     * call, so two calls for the same requested report and account queue behind each other; the
     * entry is removed when the releasing caller sees the permit free again.
     */
    private static Map<Long, ConcurrentHashMap<Long, Semaphore>> accountVsReports = new ConcurrentHashMap<>();

    /**
     * Synchronized so the first concurrent callers cannot run populateProxyReports twice;
     * afterwards the same map object is handed out and read without locking.
     */
    public static synchronized HashMap<String, Long> getProxyReportMap(){
        if(proxyReportMap == null){
            populateProxyReports();
        }
        return proxyReportMap;
    }

    /**
     * Builds the job for one generation and starts its dependent reports. request must hold
     * GENERATION_ID and REPORT_ID, which are read before the try block, so a missing key throws
     * JSONException to the caller. Each O365ReportRelation row of the report becomes a call to
     * executeReport, the returned jobs are grouped by LEVEL in a multimap, and
     * populateGenerationDependentDetails then writes their generation ids into the generation row.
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
        // Every relation TYPE is read here, VIEW_RELATION rows included, so every related report
        // is launched.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(dependencyTable));
        selectQuery.addSelectColumn(Column.getColumn(dependencyTable, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(dependencyTable, "REPORT_ID"), reportId, QueryConstants.EQUAL));
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            ArrayListMultimap<Integer, Job> dependentJobs = ArrayListMultimap.create();

            // Sorting by LEVEL ascending launches lower levels first and keeps each level's list
            // in launch order inside the multimap.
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
                // Each dependent goes through the full executeReport path, so when that report is
                // already running for the account the existing job comes back instead of a new
                // one; a null return (no credentials, missing module, failure) is left out of
                // dependentJobs.
                Job dJob = executeReport(props);
                if (dJob != null) {
                    // Only logs the clash; the dependent job is still added under its level.
                    if(job.getJobId().equals(dJob.getJobId())){
                        logger.log(Level.SEVERE, "Job Id: "+job.getJobId()+" for the dependent job is same as the parent job, ReportId: "+((ReportsJob) dJob).getReportId());
                    }
                    dependentJobs.put(level, dJob);
                }
            }
            job.setDependentJobs(dependentJobs);
        } catch (Exception e) {
            // A failure while reading or launching leaves setDependentJobs uncalled, so the job is
            // returned without dependents while jobs already launched keep running.
            logger.log(Level.SEVERE, "Exception while constructing job, ", e);
        }
        // Runs after setDependentJobs so the pre, current and post level lists are filled when the
        // generation row is updated.
        populateGenerationDependentDetails(reportGenerationId,job);
        return  job;
    }

    /**
     * Merges a DEPENDENT_REPORT_GENERATION_IDS object, report id text to generation id, into the
     * DETAILS JSON of the generation row. Jobs are read from the pre, current and post levels in
     * that order, so a report found in two levels keeps the id from the later list. Nothing is
     * written when no dependent job exists, and a missing generation row makes the call a no-op.
     */
    private static void populateGenerationDependentDetails (Long reportGenerationId, ReportsJob reportJob) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenerationId, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(query);
            if (!dataObject.isEmpty()) {
                Row genRow = dataObject.getRow("O365ReportGenerationDetails");
                String details = (String)genRow.get("DETAILS");
                JSONObject updatedDetails = new JSONObject();
                if(details!=null) {
                    // Unparseable DETAILS text is logged at FINEST and replaced by an empty
                    // object, so when dependents exist the stored text is overwritten by an object
                    // holding only the new key.
                    try {
                        updatedDetails = new JSONObject(details);
                    } catch (JSONException je) {
                        logger.log(Level.FINEST, "JSONException in populateGenerationDependentDetails:", je  );
                    }
                }
                JSONObject dependentReportDetails = new JSONObject();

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


    /**
     * Self-joins O365Reports: each report whose PROXY_REPORT_NAME equals another report's
     * REPORT_NAME yields an entry from its own name to that other report's id. For example a
     * report named A whose PROXY_REPORT_NAME is P, where P has id 42, maps A to 42; several names
     * can share one proxy id, which getProxiedReports reverses.
     */
    private static void populateProxyReports() {
        // Assigned before the query runs, so getProxyReportMap never returns null after the first
        // call, even when loading fails.
        proxyReportMap = new HashMap<>();
        Connection connection = null;
        DataSet dataset = null;
        try {
            Table baseTable = Table.getTable(REPORT_TABLE);
            Table baseProxyTable = Table.getTable(REPORT_TABLE, "O365baseProxy");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(REPORT_TABLE));
            selectQuery.addJoin(new Join(baseTable, baseProxyTable, new String[]{"PROXY_REPORT_NAME"}, new String[]{"REPORT_NAME"}, Join.INNER_JOIN));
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
            // Closes the dataset and the connection whether or not the loop finished.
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
        // Both reads unbox IS_SAVED_REPORT, so the row must carry a non-null value there.
        Boolean isSavedReport = (Boolean) repRow.get("IS_SAVED_REPORT");
        // A saved report is looked up under its PARENT_REPORT_NAME, so it shares its parent's
        // proxy.
        String currentReportName = (Boolean)repRow.get("IS_SAVED_REPORT") ? (String)repRow.get("PARENT_REPORT_NAME") : ((String)repRow.get("REPORT_NAME"));

        if(getProxyReportMap().containsKey(currentReportName)){
            Row proxyReportRow = getReportDetails(getProxyReportMap().get(currentReportName)).getRow("O365Reports");
            String proxyListener = proxyReportRow.get("CLASS_NAME").toString();
            //cannot use proxy listener object class if rest api is not available for account
            JSONObject account = Office365Handler.getAccountsCache(accId);
            String azureADAppStatus = account.optString("AZURE_AD_APP_STATUS");
            // The proxy row wins when the account's AZURE_AD_APP_STATUS enables the REST API, when
            // the proxy's CLASS_NAME fails isRestAPIListener's substring test, or when
            // ReportConfiguration marks the given row as group dependent; otherwise the code falls
            // through as if there were no proxy.
            if(MSRestAPIHandler.restAPIEnabled(azureADAppStatus) || !isRestAPIListener(proxyListener) || ReportConfiguration.isGroupDependent(repRow)){
                return proxyReportRow;
            }
        }

        // Without a usable proxy, a saved report resolves to its parent report's row and any other
        // report to the row passed in.
        if (isSavedReport) {
            return getReportDetails(currentReportName).getRow("O365Reports");
        } else {
            return repRow;
        }
    }

    /**
     * Returns DEPENDENT_REPORT_ID of a VIEW_RELATION row whose REPORT_ID is in the list, or null
     * when none exists or the query fails. With several matching rows getRow takes whichever the
     * DataObject holds first, since no sort is applied.
     */
    public static Long getParentReport(List<Long> reportIds){
        try {
            SelectQuery relationQuery = new SelectQueryImpl(Table.getTable("O365ReportRelation"));
            relationQuery.setCriteria(new Criteria(Column.getColumn("O365ReportRelation", "REPORT_ID"), reportIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("O365ReportRelation", "TYPE"), VIEW_RELATION, QueryConstants.EQUAL)));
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
     * Lists DEPENDENT_REPORT_ID of every relation row of the report, of any TYPE; an empty list
     * stands for both no rows and a failed query.
     */
    public static List<Long> dependencyReports(Long reportId){
        List<Long> dependencies = new ArrayList<>();
        try {
            SelectQuery relationQuery = new SelectQueryImpl(Table.getTable("O365ReportRelation"));
            relationQuery.setCriteria(new Criteria(Column.getColumn("O365ReportRelation", "REPORT_ID"), reportId, QueryConstants.EQUAL));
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
     * Reverse lookup of the proxy map: for each id, the names of the reports whose proxy is that
     * id. Returns null for an empty input list and otherwise a list, possibly empty; names repeat
     * when an id appears twice in the input.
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
     * Matching is by substring, so any class name containing RestAPIListener counts, such as
     * DeltaSyncRestAPIListener or DBSourceRestAPIListener, and so does a comma-separated
     * CLASS_NAME pair when either part matches; executeReport relies on this to spot pairs before
     * splitting them.
     */
    public static boolean isRestAPIListener(String listenerClass){
        return listenerClass.contains("RestAPIListener") || listenerClass.contains("ObjectRelationshipListener") || 
            listenerClass.contains("GraphAPIDeltaSyncListener") || listenerClass.contains("M365UserVsLicenseRestAPIListener") ||
            listenerClass.contains("RestAPIPeriodicListener");
    }
    /**
     * The leading dots tie each name to the start of a simple class name, so package-qualified
     * names ending in these classes match, including inside a comma-separated pair.
     */
    public static boolean isExchangeRestAPIListener(String listenerClass){
    	return listenerClass.contains(".ExchangeRestAPIObjectSyncListener") || listenerClass.contains(".SoftDeletedMailboxListener") || isExchangeRestAPIObjectListener(listenerClass);
    }
    
    public static boolean isExchangeRestAPIObjectListener(String listenerClass){
    	return listenerClass.contains(".ExchangeRestAPIObjectListener") || listenerClass.contains(".MailboxPermissionsRestAPIObjectListener") || listenerClass.contains(".MailboxWithoutRulesRestAPIObjectListener");
    }
    


    /**
     * True for Exchange REST listeners and for three report names, which are compared without
     * case.
     */
    public static boolean canAddToAdvancedRESTAPIQueue(String listenerClass, String reportName){
    	return isExchangeRestAPIListener(listenerClass) || reportName.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") || reportName.equalsIgnoreCase("O365_ALL_GROUPS_PROXY_REPORT") || reportName.equalsIgnoreCase("LICENSE_DETAILS");
    }

    /**
     * Codes of the GENERATION_TYPE column of O365Reports. They differ from the values 1, 2 and 3
     * that addReportGenerationDetails writes into the GENERATION_TYPE of generation rows.
     */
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
         * Returns null for any code not listed, and for null, which HashMap.get accepts as a key.
         */
        public static GenerationType getGenerationType(Integer type) {
            return LOOKUP.get(type);
        }
        public int getGenerationType() {
            return this.type;
        }

        /**
         * Only DELTA_SUPPORTED counts; PARALLEL_GENERATION_ALLOWED does not make a report delta
         * here.
         */
        public boolean isDeltaSupported() {
            return DELTA_SUPPORTED == this;
        }
    }

    /**
     * Checks, resolves and queues one report run, returning its job, an already running job of a
     * sibling report, or null. props must carry O365_ACCOUNT_ID, USER_ID and REPORT_ID and is
     * filled in place with everything the listener needs, so this same object is what the thread
     * pool receives. Every exception is logged and turns into a null return.
     */
    public static ReportsJob executeReport(JSONObject props){

        Long reportId = null;
        Long semReportId = null;
        ReportsJob reportsJob = null;
        Long accountId = null;
        Semaphore sem = null;
        try{
            accountId = props.getLong("O365_ACCOUNT_ID");
            Long loginId = props.getLong("USER_ID");
            reportId = props.getLong("REPORT_ID") ;
            // The semaphore is keyed by the id as requested, before the proxy swap, so calls for
            // two reports sharing one proxy are not serialised against each other here.
            semReportId = reportId;

            // computeIfAbsent on both levels makes concurrent first calls share one inner map and
            // one semaphore.
            accountVsReports.computeIfAbsent(accountId, key -> new ConcurrentHashMap<>());
            sem = accountVsReports.get(accountId).computeIfAbsent(semReportId, key -> new Semaphore(1));

            // Blocks until an earlier call for the same account and report leaves executeReport;
            // it guards the check-and-queue steps, not the generation that runs later in the pool.
            sem.acquire();

            Row row = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow("O365Reports");

            // ACTUAL_REPORT_ID and ACTUAL_REPORT_DISPLAY_NAME keep the requested report's identity
            // before REPORT_ID is overwritten with the proxy's id.
            props.put("ACTUAL_REPORT_ID", reportId);
            props.put("ACTUAL_REPORT_DISPLAY_NAME", row.get("DISPLAY_NAME"));
            JSONObject restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
            // From here on reportId may be the proxy report's id, and every later lookup uses it.
            Row rowOfProxyReport = getProxyReportRow(row,accountId);

            reportId = (Long) rowOfProxyReport.get("REPORT_ID");
            props.put("REPORT_ID", reportId);
            // Reports that only use app tokens may run without stored credentials; see the
            // credentials branch below.
            boolean onlyAppBasedReport = isOnlyAppTokenBasedReport(reportId);
            O365CredentialProvider.O365Credential credentials = null;
            credentials = Office365Handler.getCredential(accountId);
            if(!props.has("IS_GRAPH")){
                props.put("IS_GRAPH", false);
            }
            // avoidBaseReport true skips the VIEW parent lookup and executingReport true adds
            // reports sharing the same proxy, so the running check below covers every report that
            // writes the same data.
            List<Long> siblingReportIds = Arrays.asList(ReportHandler.getParentAndSiblingReports(reportId,true,true));
            DataObject dataObject = getReportDetails(reportId);

            Row reportRow = dataObject.getFirstRow("O365Reports");
            // A code that GenerationType does not list gives null here.
            GenerationType generationType = GenerationType.getGenerationType((Integer)reportRow.get("GENERATION_TYPE"));
            // Reuses a live job when any sibling is running for any user on this account, unless
            // the report takes user-dependent input: then only this user's own run counts. Graph
            // requests (IS_GRAPH) skip the user test. The suffix _GRAPH or _REPORT selects which
            // running registry is consulted.
            if(AbstractListener.isReportsRunningForAnyUser(accountId, siblingReportIds,props.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT",generationType) && ( (!ReportsActionHandler.hasUserDependentInput(reportId)|| props.getBoolean("IS_GRAPH") || AbstractListener.isReportRunningForUser(loginId,accountId,reportId,props.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT",generationType)))){
                // Looks among live jobs for a sibling that is running, waiting, or finished within
                // the last 1000 × 60 × 30 = 1,800,000 ms, that is 30 minutes.
                reportsJob = getReportJob(siblingReportIds, accountId, 1000 * 60 * 30L);
                logger.log(Level.INFO, "Returning already running report: " + reportsJob.getReportDisplayName() + " for account id: " + reportsJob.getAccountId() + ", start time: " + new Date(((reportsJob.getCollectionStartTime()!=null? reportsJob.getCollectionStartTime() : reportsJob.getStartTime())).longValue()));
            }
            else if(credentials == null && !onlyAppBasedReport){
                // Ordinary reports need stored credentials, so nothing is queued and null is
                // returned.
                logger.log(Level.INFO, "Invalid Credentials");
            }
            else {
                JSONObject rowJSON = DBUtil.rowToJson(reportRow);

                String listenerClass = rowJSON.optString("CLASS_NAME",null);
                String objectIdentifierAttrib = rowJSON.optString("OBJECT_IDENTIFIER_ATTRIB_NAME",null);
                String reportName = rowJSON.optString("REPORT_NAME",null);
                String objectTypeDetails = rowJSON.optString("OBJECT_TYPE_DETAILS",null);

                // Graph report types keep their CLASS_NAME as stored; the split below applies only
                // to REST listeners that also have cmdlet properties.
                if(!(((String)rowJSON.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT"))){
                    if(isRestAPIListener(listenerClass)){
                        // A REST report with rows in O365ReportCmdletProperties stores two choices
                        // as comma-separated pairs in CLASS_NAME and
                        // OBJECT_IDENTIFIER_ATTRIB_NAME: the first part is the REST path, the
                        // second the cmdlet path.
                        if(!com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ReportCmdletProperties",new Criteria(Column.getColumn("O365ReportCmdletProperties","REPORT_ID"),reportId,QueryConstants.EQUAL)).isEmpty()){
                            Boolean runByCmdlet = false;
                            JSONObject accountStatus = Office365Handler.getAccountsCache(accountId);
                if (accountStatus.has("ACCOUNT_STATUS") && !accountStatus.isNull("ACCOUNT_STATUS")) {
                    // ACCOUNT_STATUS holds JSON text; an account flagged IS_EXCHANGE_AUTH_ACCOUNT
                    // is pushed onto the cmdlet part, except for app-token-only reports.
                    runByCmdlet = !onlyAppBasedReport && new JSONObject(accountStatus.get("ACCOUNT_STATUS").toString()).optBoolean("IS_EXCHANGE_AUTH_ACCOUNT");
                }
                            // Java's && binds tighter than ||, so this reads: REST details exist,
                            // and either the app status enables the REST API or the listener is an
                            // MSOnline or AzureAD one on an account without ACCOUNT_NAME, and the
                            // account is not pushed to cmdlets.
                            if( restAPIDetails != null && (MSRestAPIHandler.restAPIEnabled(restAPIDetails.optString("AZURE_AD_APP_STATUS", null))
                                    || (listenerClass.contains("com.calvodex.o365.server.reports.listener.MSOnlineListener") ||  listenerClass.contains("com.calvodex.o365.server.reports.listener.AzureADListener"))
                                    && !Office365Handler.getAccountsCache(accountId).has("ACCOUNT_NAME")) && !runByCmdlet){
                                listenerClass = listenerClass.split(",")[0];
                                objectIdentifierAttrib = objectIdentifierAttrib.split(",")[0];
                            }
                            else {
                                // The cmdlet part needs credentials even for reports that passed
                                // the earlier check as app-token-only; returning here still
                                // releases the semaphore in the finally block.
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
                // Exchange REST listeners always take the first part of a pair; a CLASS_NAME
                // without a comma is kept whole because split returns the full string at index 0.
                if(isExchangeRestAPIListener(listenerClass)){
                    listenerClass = listenerClass.split(",")[0];
                }
                // getProfilesForReport also writes QUERY_PROFILE_ID into props when the report has
                // a query profile, and both tests below read that key.
                ArrayList<Long> profileIdsList = getProfilesForReport(row, props);
                // With Elasticsearch enabled, a report that has a query profile always runs
                // through LogsReportListener.
                if(ProductHandler.isESEnabled && props.has("QUERY_PROFILE_ID")){
                        props.put("PROFILE_ID_LIST", profileIdsList);
                        listenerClass = "com.calvodex.o365.server.reports.listener.LogsReportListener";
                    logger.log(Level.INFO, "Redirecting report Id ::  " + reportId + " to audit to run profile(s)" + profileIdsList);
                }
                // Without a query profile, a non-integrated product chooses per run between the
                // report's own listener and LogsReportListener. A report missing from the
                // LOG_REPORT_FLOW_DECIDER list, or with no such param, keeps normalFlow false and
                // therefore always goes to LogsReportListener.
                if (!ProductHandler.isIntegratedProduct && profileIdsList.size() > 0 && !props.has("QUERY_PROFILE_ID")) {
                    Boolean isSavedReport = (Boolean) row.get("IS_SAVED_REPORT");
                    String report = isSavedReport ? (String) row.get("PARENT_REPORT_NAME") : (String) row.get("REPORT_NAME");
                    boolean hasLogReport = false;
                    boolean normalFlow = false;
                    // The param is JSON with a LOG_REPORTS array of report names, compared without
                    // case against the name, or the parent name for a saved report.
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
                        // With a prior success, profiles are checked in order. A single profile
                        // never run, or any profile last run before the report's last success,
                        // sends this run to audit and removes the log-report entry; a profile run
                        // after it picks the normal flow. Example: last success 1000, profiles
                        // null then 1500: the null is counted, then 1500 > 1000 picks normal.
                        // Equal times match neither test, so if every profile ties, the run goes
                        // to audit without removing the entry.
                        int profileNotRunCount = 0;
                        for (int itr = 0; itr < profileIdsList.size() && !normalFlow; itr++) {
                            Long profilelastgenTime = ProfileHandler.getLatestProfileGenTime(profileIdsList.get(itr), accountId);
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
                        // Every profile never run, reachable only with two or more profiles since
                        // a single one breaks out earlier, sends the run to audit and removes the
                        // entry. In the first-run case the loop is skipped and the count stays 0,
                        // so normalFlow stays true.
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
                        // The normal flow hands the report name on under
                        // REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM for the code that handles the
                        // queued request.
                        props.put("REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM",report);
                    }
                }

                // Checked after every listener substitution, so the final class is the one tested;
                // returning null here still releases the semaphore.
                if(!isModuleAvailable(listenerClass,reportId,reportName))
                {
                    logger.log(Level.INFO, "Report Queue : Required Module is not available, hence preventing report from adding to queue. Report Id : " + reportId + " Report Name : " + reportName );
                    return null;
                }

                // For these report names, when a success already exists and the matching cache is
                // not loaded, the cache is loaded synchronously before queueing. The two ifs are
                // independent even though the second starts on the same line.
                if((reportName.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") || reportName.equalsIgnoreCase("ALL_USERS")) && ReportsActionHandler.getLatestSuccessGenDetail(reportId, accountId) != null && (CacheUtil.getCacheProvider(CacheUtil.CacheType.USER_CACHE, "Users_"+accountId, accountId) == null)) {
                    CacheUtil.loadUserCache("Users_"+accountId, accountId, null, null, null);
                } if(reportName.equalsIgnoreCase("EX_RECIPIENTS") && ReportsActionHandler.getLatestSuccessGenDetail(reportId, accountId) != null && (CacheUtil.getCacheProvider(CacheUtil.CacheType.RECIPIENTS_CACHE, "Recipients_"+accountId, accountId) == null)) {
                    CacheUtil.loadRecipientCache("Recipients_"+accountId, accountId, null, null, null);
                }

                // These keys are what the queued listener reads. REPORT_ID is set again from the
                // row, which already holds the proxy id, and CLASS_NAME and
                // OBJECT_IDENTIFIER_ATTRIB_NAME carry the chosen parts, not the stored pairs.
                // JSONObject.put with a null value removes the key, so empty columns become absent
                // keys.
                props.put("REPORT_NAME", rowJSON.get("REPORT_NAME"));
                props.put("CLASS_NAME", listenerClass);
                props.put("CREDENTIALS", credentials);
                props.put("BASE_TABLE_NAME", rowJSON.optString("BASE_TABLE_NAME", null));
                props.put("RESULT_TABLE_NAME", rowJSON.get("RESULT_TABLE_NAME"));
                props.put("REPORT_ID", rowJSON.get("REPORT_ID"));
                props.put("DISPLAY_NAME", rowJSON.get("DISPLAY_NAME"));
                props.put("RESULT_TABLE_INDEX_NAME", rowJSON.opt("RESULT_TABLE_INDEX_NAME"));
                props.put("OBJECT_IDENTIFIER_COLUMN_NAME", rowJSON.get("OBJECT_IDENTIFIER_COLUMN_NAME"));
                props.put("OBJECT_IDENTIFIER_ATTRIB_NAME", objectIdentifierAttrib);
                props.put("OBJECT_TYPE",rowJSON.get("OBJECT_TYPE"));
                props.put("OBJECT_TYPE_DETAILS",objectTypeDetails);
                props.put("PARENT_REPORT_NAME", rowJSON.opt("PARENT_REPORT_NAME"));
                props.put("POST_DB_UPDATION", rowJSON.opt("POST_DB_UPDATION_CLASS_NAME"));
                // The GenerationType enum value itself is stored; addReportGenerationDetails casts
                // it back.
                props.put("GENERATION_TYPE",generationType);

                // EXTENDED_PROPERTIES is stored as JSON text and parsed here; malformed text
                // throws and the run is not queued.
                if (rowJSON.has("EXTENDED_PROPERTIES")) {
                    props.put("EXTENDED_PROPERTIES", new JSONObject(rowJSON.getString("EXTENDED_PROPERTIES")));
                }
                logger.log(Level.INFO, "Executing report-" + reportName + "; Report ID:" + reportId + "; Account ID:" + accountId);
                // The generation row is written before queueing so GENERATION_ID is already in
                // props when the pool receives them; a failed insert gives null, which put turns
                // into an absent key.
                Long generationId = addReportGenerationDetails(props);
                props.put("GENERATION_ID",generationId);
                // The job is read back from props under JOB after queueing; opt gives null when
                // that key is absent.
                ReportsThreadPool.addReportToQueue(props);
                reportsJob = (ReportsJob) props.opt("JOB");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "REPORT_ID" + "=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        finally {
            // Release runs on every path, the early returns included. One available permit after
            // release means nobody holds it, so the entry is removed; remove(key, value) removes
            // only this exact semaphore and leaves any replacement alone.
            if (sem != null) {
                sem.release();
                if (sem.availablePermits() == 1) {
                    accountVsReports.get(accountId).remove(semReportId, sem);
                }
            }
        }
        return reportsJob;
    }

    /**
     * Hands the removal to the thread pool; any exception is logged at INFO and swallowed.
     */
    public static void stopReport(Long reportId, Long accountId){
        try{
            ReportsThreadPool.removeReportFromQueue(reportId,accountId);
        }
        catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Polls every second until no run of this report is registered for the user and account, then
     * returns true; it never returns false and blocks its caller for as long as the run lasts. The
     * null GenerationType argument goes to AbstractListener unchanged.
     */
    public static boolean isReportGenerated(JSONObject reportDetails) throws Exception {
        Long userId = reportDetails.getLong("USER_ID");
        Long accountId = reportDetails.getLong("O365_ACCOUNT_ID");
        Long reportId = reportDetails.getLong("REPORT_ID");

        while (AbstractListener.isReportRunningForUser(userId, accountId, reportId, "_REPORT",null)) {
            Thread.sleep(1000);
        }
        return true;
    }

    /**
     * Same as the three-argument form with both flags false: the VIEW parent is looked up and
     * reports sharing the proxy are not added.
     */
    public static Long[] getParentAndSiblingReports(Long reportId){
        return getParentAndSiblingReports(reportId,false,false);
    }


    /**
     * The array always has at least one id: if the helper added nothing, which only happens when
     * it fails before its first add, the array is just reportId.
     */
    public static Long[] getParentAndSiblingReports(Long reportId, boolean avoidBaseReport,boolean executingReport){
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        getParentAndSiblingReports(reportId, parentAndSiblingReports, avoidBaseReport,executingReport);
        return parentAndSiblingReports.size() == 0 ? new Long[]{reportId} : parentAndSiblingReports.toArray(new Long[parentAndSiblingReports.size()]);
    }
    /**
     * Unlike the array form, a failure here gives an empty set rather than the id itself.
     */
    public static HashSet<Long> getParentAndSiblingReportSet(Long reportId, boolean avoidBaseReport){
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        getParentAndSiblingReports(reportId, parentAndSiblingReports, avoidBaseReport,false);
        return parentAndSiblingReports;
    }


    /**
     * Fills parentAndSiblingReports with the report (or its VIEW parent), its proxy, and every
     * report sharing OBJECT_TYPE and OBJECT_TYPE_DETAILS with those. Example: saved report 7 whose
     * parent name maps to proxy 50 and which has no VIEW parent gives {50, 7} before the query,
     * which then adds each report with the same object type pair as 50 or 7. Exceptions are logged
     * and leave the set partly filled.
     */
    private static void getParentAndSiblingReports(Long reportId, HashSet<Long> parentAndSiblingReports, boolean avoidBaseReport,boolean executingReport){
        Connection connection = null;
        DataSet dataset = null;
        try {
            Table baseTable = Table.getTable("O365Reports");
            Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
            SelectQuery query = new SelectQueryImpl(baseTable);
            // The inner self-join pairs each base row with every report of the same object type
            // pair, and the distinct alias REPORT_ID gives the sibling ids.
            query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE","OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID").distinct());
            Row row = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports",new Criteria(Column.getColumn("O365Reports","REPORT_ID"),reportId,QueryConstants.EQUAL)).getFirstRow("O365Reports");
            // The candidate list holds the id found under the resolved name and, when one exists,
            // its proxy id; getParentReport checks both.
            String reportName = ((Boolean)row.get("IS_SAVED_REPORT")) ? (String)row.get("PARENT_REPORT_NAME") : (String)row.get("REPORT_NAME");
            List<Long> reports = new ArrayList<>();
            reports.add(getReportId(reportName));
            if(getProxyReportMap().containsKey(reportName)){
                Long proxyRepId = getProxyReportMap().get(reportName);
                reports.add(proxyRepId);
            }
            Long parentRepId = null;
            // A VIEW parent replaces reportId, so the report itself then enters the set only if
            // the query returns it as a sibling.
            if(!avoidBaseReport){
                parentRepId = getParentReport(reports);
                if(parentRepId != null) {
                    reportId = parentRepId;
                }
            }
            // The proxy id is added here only when no parent was found.
            if(parentRepId == null && getProxyReportMap().containsKey(reportName)){
                parentAndSiblingReports.add(getProxyReportMap().get(reportName));
            }
            parentAndSiblingReports.add(reportId);
            Criteria c = new Criteria(Column.getColumn("O365Reports","REPORT_ID"), parentAndSiblingReports.toArray(), QueryConstants.IN);
            // When executing, reports that share the same proxy are also matched by name, so they
            // block each other in executeReport's running check.
            if(executingReport) {
                c = c.or(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), getProxiedReports(reports).toArray(), QueryConstants.IN));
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

    /**
     * Walks live jobs from the highest key down and returns the first ReportsJob of one of the ids
     * and the account that is running, waiting, or completed with an end time within
     * offsetInMillis of now. A null offset accepts only running or waiting jobs; null comes back
     * when nothing matches.
     */
    public static ReportsJob getReportJob(List<Long> reportIds, Long accountId, Long offsetInMillis){
        ConcurrentSkipListMap<Long, Job> jobs = JobManager.getAllLiveJobs();
        Job job = null;
        for(Long id : jobs.descendingKeySet()){
            job = jobs.get(id);
            if(job instanceof ReportsJob && reportIds.contains(((ReportsJob) job).getReportId()) && (accountId.equals(((ReportsJob) job).getAccountId())) && (job.isRunning() || job.isWaiting() || (offsetInMillis != null && job.isCompleted() && job.getEndTime() >= (System.currentTimeMillis() - offsetInMillis)))){
                return (ReportsJob) job;
            }
        }
        return null;
    }

    /**
     * Builds a raw list that starts with reportId, followed by DEPENDENT_REPORT_ID of every
     * O365DependentReports row whose PRIMARY_REPORT_ID is reportId; on error the list collected so
     * far is returned.
     */
    private static ArrayList getMultiReportMap(Long reportId) {
        ArrayList reportIds = new ArrayList<>();
        reportIds.add(reportId);
        Criteria crit = new Criteria(Column.getColumn("O365DependentReports", "PRIMARY_REPORT_ID"), reportId, QueryConstants.EQUAL);
        try {
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365DependentReports", crit);
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365DependentReports");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    int repId = (int) r.get("DEPENDENT_REPORT_ID");
                    reportIds.add(repId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID"+ "=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return reportIds;
    }
	
	/**
	 * Inserts a Started generation row and returns its generated REPORT_GENERATION_ID, or null on
	 * any exception. The row's GENERATION_TYPE is 1 for a full run, 2 for delta, 3 when the report
	 * has a VIEW parent. props must hold REPORT_ID, O365_ACCOUNT_ID, USER_ID and a non-null
	 * GenerationType under GENERATION_TYPE, and CLASS_NAME for delta-supported reports.
	 */
	public static Long addReportGenerationDetails(JSONObject reportProps)
	{
		Long ret = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Long reportId = reportProps.getLong("REPORT_ID");
			Long accountId = reportProps.getLong("O365_ACCOUNT_ID");
			Row r = new Row("O365ReportGenerationDetails");
			r.set("USER_ID", reportProps.get("USER_ID"));
			r.set("REPORT_ID", reportId);
			r.set("GENERATION_TIME", Long.valueOf(System.currentTimeMillis()));
			r.set("STATUS", "Started");
			// Version 1 marks rows written here; cleanReportsGenerationTable, getSelectLicenses
			// and getPopupReport treat rows with a null REPORT_GENERATION_VERSION differently.
			r.set("REPORT_GENERATION_VERSION", Integer.valueOf(1));			int generationType = 1;
			reportProps.getString("BASE_TABLE_NAME");
			reportProps.getString("REPORT_NAME");
			JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
			// A full sync is forced by the request's FORCE_FULL_SYNC or by INITIATE_FULL_SYNC in
			// the execution policy; either keeps the type at 1.
			boolean fullSync = reportProps.optBoolean("FORCE_FULL_SYNC") ||
								executionPolicy.optBoolean("INITIATE_FULL_SYNC");
			if(((GenerationType)(reportProps.get("GENERATION_TYPE"))).isDeltaSupported() && !fullSync) {
				String listenerClass = reportProps.getString("CLASS_NAME");
				// REST listeners go delta only when O365DeltaQueryDetails has a row for this
				// account and report.
				if(listenerClass.contains("RestAPIListener")) {
					Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
					deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
					DataObject deltaQueryDO = CommonUtil.getPersistenceLite().get("O365DeltaQueryDetails", deltaQueryCrit);
					if(!deltaQueryDO.isEmpty()){
						generationType = 2; 
					}
				}
				// Sync-style listeners go delta when isDeltaGeneration finds a successful full run
				// without FORCE_FULL_SYNC_ONCE; this test may also set 2 after the REST test
				// already did.
				if((listenerClass.contains("ExchangeObjectSyncListener") || listenerClass.contains("ObjectRelationshipListener") || listenerClass.contains("ExchangeRestAPIObjectSyncListener") || listenerClass.contains("SoftDeletedMailboxListener") || listenerClass.contains("EventRestAPIListener")) && isDeltaGeneration(reportId, accountId)){
					generationType = 2;
				}
			}
			
			// CURRENT_GENERATION_TYPE is stored before the VIEW-parent override, so props keep 1
			// or 2 while the row may record 3.
			reportProps.put("CURRENT_GENERATION_TYPE", generationType);	
			List<Long> reports = new ArrayList<Long>();
			reports.add(reportId);
			// A report with a VIEW parent is recorded as type 3 whatever the delta tests decided.
			if(getParentReport(reports)!= null) {
				generationType = 3;
			}
			
			r.set("GENERATION_TYPE", generationType);
			// IS_GRAPH defaults to false; when it is true, GRAPH_ID must be present or the insert
			// is abandoned and null returned.
			r.set("IS_GRAPH", reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"));
			if(reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"))
			{
				r.set("GRAPH_ID", reportProps.getLong("GRAPH_ID"));
			}
			r.set("O365_ACCOUNT_ID", accountId);
			dataObj.addRow(r);
			CommonUtil.getPersistence().add(dataObj);
			// The persistence layer fills the generated key into the row on add, and it is read
			// back here.
			ret = (Long)r.get("REPORT_GENERATION_ID");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_ID=" + reportProps.opt("REPORT_ID") + " Exception Message=" + e.getMessage(), e);
		}
		return ret;
	}

	
	
	/**
	 * True when the newest successful full (GENERATION_TYPE 1) generation of the report for the
	 * account exists and its DETAILS does not set FORCE_FULL_SYNC_ONCE. No such generation, or any
	 * failure, gives false, so the caller keeps a full generation.
	 */
	public static boolean isDeltaGeneration(Long reportId, Long accountId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "DETAILS"));

			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));

			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL));

			selectQuery.setCriteria(criteria);
			// Descending id order makes getRow below return the newest matching generation.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));

			DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);

			if (obj.isEmpty()) {
				return false;
			}

			Row row = obj.getRow("O365ReportGenerationDetails");

			// DETAILS is parsed as JSON; a null column counts as no flag.
			JSONObject details = row.get("DETAILS") == null ? null : new JSONObject((String)row.get("DETAILS"));

			return (details == null || !details.optBoolean("FORCE_FULL_SYNC_ONCE")) ;

		} catch (Exception e) {

			logger.log(Level.SEVERE, "ReportHandler.isDeltaGeneration()", e);
		}
		return false;
	}



	/**
	 * Returns the O365Reports DataObject for the name, empty when nothing matches, or null when
	 * the query throws.
	 */
	public static DataObject getReportDetails(String reportName)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_NAME");
			Criteria criteria = new Criteria(col, reportName, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_ID=" + reportName + " Exception Message=" + e.getMessage(), e);
		}
		return dataObj;
	}

	
	/**
	 * Same as the name form, keyed by REPORT_ID; callers that call getFirstRow on the result rely
	 * on the row existing.
	 */
	public static DataObject getReportDetails(Long reportId)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
		}
		return dataObj;
	}

	/**
	 * Fetches every listed report with one IN query; null on failure.
	 */
	public static DataObject getReportsDetails(List<Long> reportIds)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportIds.toArray(), QueryConstants.IN);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_IDs=" + reportIds + " Exception Message=" + e.getMessage(), e);
		}
		return dataObj;
	}
	
	/**
	 * Copies the report row's columns into object, creating it when null; when no row exists the
	 * argument comes back unchanged, which may be null.
	 */
	public static JSONObject getReportDetails(Long reportId, JSONObject object)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
			if (!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("O365Reports");
				if (object == null)
				{
					object = new JSONObject();
				}
				DBUtil.rowToJson(r, object);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return object;
	}
	/**
	 * Null when the name is unknown or the query fails.
	 */
	public static Long getReportId(String reportName)
	{
		DataObject dataObj = null;
		Long reportId = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_NAME");
			Criteria criteria = new Criteria(col, reportName, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
			if (!dataObj.isEmpty())
			{
				Row reportRow = dataObj.getFirstRow("O365Reports");
				reportId = (Long)reportRow.get("REPORT_ID");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return reportId;
	}

	/**
	 * Adds (generationId, guid) rows to the result table for guids not yet stored under that
	 * generation. One IN query fetches the stored rows and each guid is then checked in memory;
	 * the check covers stored rows only, not rows added earlier in the same loop. Exceptions are
	 * logged and nothing is written.
	 */
	public static void addReportResultList(Long generationId, String resultTableName, Collection<String> guids, String tableKey, String objectType)
	{
		try
		{
			String[] objectIds = guids.toArray(new String[guids.size()]);
			Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, QueryConstants.IN));
			DataObject checkObj = CommonUtil.getPersistenceLite().get(resultTableName, criteria);
			DataObject dataObject = new WritableDataObject();
			for (String guid : guids)
			{
				Row row = checkObj.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, QueryConstants.EQUAL));
				if (row == null)
				{
					Row r = new Row(resultTableName);
					r.set("REPORT_GENERATION_ID", generationId);
					r.set(tableKey, guid);
					r.set("OBJECT_TYPE", objectType);
					dataObject.addRow(r);
				}
			}
			CommonUtil.getPersistenceLite().update(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Same idea as addReportResultList but without OBJECT_TYPE: new rows are added to the fetched
	 * DataObject itself and the whole object is written through the lite persistence. A HashSet
	 * input cannot hold the same guid twice.
	 */
	public static void checkAndAddReportResultList(Long generationId, String resultTableName, String tableKey, HashSet<String> guids)
	{
		try
		{
			String[] objectIds = guids.toArray(new String[guids.size()]);
			Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, QueryConstants.IN);
			Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			c = c.and(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, c);
			for (String guid : guids)
			{
				Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, QueryConstants.EQUAL));
				if (r == null)
				{
					Row row = new Row(resultTableName);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set(tableKey, guid);
					dataObject.addRow(row);
				}
			}
			CommonUtil.getPersistenceLite().update(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			logger.log(Level.INFO, " Error while updating the SID Report Result : " + e.getMessage());
		}
	}

	/**
	 * Null when no row exists or the read fails.
	 */
	public static Row getGeneratedReportDetails(Long generationId)
	{
		Row desc = null;
		try
		{
			Column col = Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col, generationId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
			desc = dataObj.getRow("O365ReportGenerationDetails");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_GENERATION_ID=" + generationId + " Exception Message=" + e.getMessage(), e);
		}
		return desc;
	}
	/**
	 * True when at least one O365ObjectReportResult row belongs to the generation; a failed query
	 * reads as false.
	 */
	public static Boolean isDataAvailable(Long generationId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("O365ObjectReportResult", crit);
			if (!dObj.isEmpty())
			{
				return Boolean.valueOf(true);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return Boolean.valueOf(false);
	}

	/**
	 * Newest generation id of the report for the user and account, found by sorting the fetched
	 * rows by REPORT_GENERATION_ID descending in memory; null when none exist or on error.
	 */
	public static Long getGenerationId(Long reportId, Long userId, Long accountId)
	{
		Long generationId = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", crit);
			SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails",
					"REPORT_GENERATION_ID"), false);
			dObj.sortRows("O365ReportGenerationDetails", new SortColumn[] { sort });
			if (!dObj.isEmpty())
			{
				Row row = dObj.getRow("O365ReportGenerationDetails");
				generationId = (Long)row.get("REPORT_GENERATION_ID");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return generationId;
	}


	
	/**
	 * Runs the account sync over every account Office365Handler returns.
	 */
	public static void syncOffice365Accounts() throws Exception{
		syncOffice365Accounts(null);
	}
	
	/**
	 * Runs a hard-coded list of 16 reports as the default admin for each account, sleeping 5
	 * seconds before each, so one account takes at least 16 × 5 = 80 seconds in the calling
	 * thread. Accounts with the REST API enabled then get generateRestAPIReports, which returns at
	 * once and works in its own thread. A null or empty account list returns without work.
	 */
	public static void syncOffice365Accounts(JSONArray accounts) throws Exception
	{
		if(accounts == null) {
			accounts = Office365Handler.getAccounts();
		}
		
		if(accounts == null || accounts.length()==0){
			return ;
		}
		
		Long adminUserId = RoleHandler.getDefaultAdminUserId();
		String[] reportNames = new String[] { "O365_MAILBOXES", "LICENSE_DETAILS","MOBILE_DEVICES", 
										      "ALL_USERS", "ALL_GROUPS", 
										      "DISTRIBUTION_LIST_LAST_ACTIVITY", 
										      "EXCHANGE_USERS", "DISTRIBUTION_MAIL_STATISTICS", 
									 	      "DISTRIBUTION_GROUP", "O365_GROUPS", 
									 	      "DYNAMIC_DISTRIBUTION_GROUPS", "MAIL_TRAFFIC_SUMMARY", 
									 	      "GROUP_MEMBERS", "MAILBOX_RETENTION_POLICY_DETAILS",
									 	      "DELETED_USERS", "CUSTOM_ALL_USERS" };
		
		for (int i = 0; i < accounts.length(); i++)
		{
			Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
			for (int j = 0; j < reportNames.length; j++)
			{
				JSONObject reportProps = new JSONObject();
				reportProps.put("O365_ACCOUNT_ID", accountId);
				reportProps.put("USER_ID", adminUserId);
				reportProps.put("IS_GRAPH",false);
				// An unknown name gives a null id, which put treats as removing the key, so
				// executeReport fails its REPORT_ID read, logs and returns null for that entry.
				reportProps.put("REPORT_ID", getReportId(reportNames[j]));
				java.lang.Thread.sleep(5000);
				executeReport(reportProps);
			}
			String azureAdAppStatus = accounts.getJSONObject(i).optString("AZURE_AD_APP_STATUS");
			if(MSRestAPIHandler.restAPIEnabled(azureAdAppStatus)) {
				generateRestAPIReports(accountId);
			}
		}
	}
	
	/**
	 * Runs IMMUTABLE_IDS (objectClass User, any case) or GROUPS_DIR_SYNC synchronously in the
	 * calling thread instead of through the queue. The listener class is loaded by name and needs
	 * a public no-argument constructor and the ReportTask type; it gets a generation row, a fresh
	 * job and acquired sessions, is executed and registered as running, and the call then polls
	 * every 200 ms until AbstractListener no longer lists the run.
	 */
	public static void refreshImmutableIds(Long accountId, String objectClass)
	{
		try
		{
			JSONObject reportProps = new JSONObject();
			reportProps.put("O365_ACCOUNT_ID", accountId);
			Long adminUserId = RoleHandler.getDefaultAdminUserId();
			reportProps.put("USER_ID", adminUserId);
			reportProps.put("IS_GRAPH",false);
			// Any objectClass other than User selects the group report.
			Long reportId = objectClass.equalsIgnoreCase("User") ? getReportId("IMMUTABLE_IDS") : getReportId("GROUPS_DIR_SYNC");
			reportProps.put("REPORT_ID", reportId);
			O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId);
			if(credentials!=null) {
				reportProps.put("CREDENTIALS", credentials);
				DataObject dataObject = getReportDetails(reportId);
				Row reportRow = dataObject.getFirstRow("O365Reports");
				String reportName = (String)reportRow.get("REPORT_NAME");
				String listenerClass = (String)reportRow.get("CLASS_NAME");
				reportProps.put("CLASS_NAME", listenerClass);
				reportProps.put("OBJECT_TYPE_DETAILS", reportRow.get("OBJECT_TYPE_DETAILS"));
				reportProps.put("BASE_TABLE_NAME", reportRow.get("BASE_TABLE_NAME"));
				String currentReportName = (Boolean)reportRow.get("IS_SAVED_REPORT") ? (String) reportRow.get("PARENT_REPORT_NAME") : (String) reportRow.get("REPORT_NAME");
				reportProps.put("REPORT_NAME", currentReportName);
				GenerationType generationType = GenerationType.getGenerationType((Integer)reportRow.get("GENERATION_TYPE"));
				reportProps.put("GENERATION_TYPE", generationType);
				Long generationId = addReportGenerationDetails(reportProps);
				reportProps.put("GENERATION_ID", generationId);
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials);
				reportProps.put("SESSION_INFO",sessionInfo);
				reportProps.put("SESSION_TYPE", O365SessionHandler.SessionType.RESTAPI);
				reportProps.put("OBJECT_CLASS", objectClass);
				// CLASS_NAME is used as stored, without the comma-pair split that executeReport
				// performs.
				Class classToInvoke = Class.forName(listenerClass);
				Constructor constructor = classToInvoke.getConstructor();
				ReportTask listener = (ReportTask)constructor.newInstance();
				listener.setGenerationId(generationId);
				listener.setAccountId(accountId);
				listener.setLoginId(adminUserId);
				JSONObject reportJSON = DBUtil.rowToJson(reportRow);
				ReportsJob reportsJob = new ReportsJob(reportJSON.optString("DISPLAY_NAME", null),reportId,adminUserId,accountId,false,generationId,reportName);
				listener.setReportJob(reportsJob);
				listener.init(reportJSON);
				listener.executeTask(reportProps);
				reportsJob.setRunning(true);
				boolean isCompleted = false;
				// Registration happens after executeTask returns, and the loop below ends only
				// once the run is gone from the running registry for this user and account.
				AbstractListener.addRunningReportForUser(adminUserId,accountId,reportId,false,reportsJob.getJobId());
				while(!isCompleted) {
					if (!AbstractListener.isReportRunningForUser(adminUserId, accountId, reportId, "_REPORT",
							generationType)) {
						isCompleted = true;
						continue;
					}
					java.lang.Thread.sleep(200);
				}
			} else {
				logger.log(Level.INFO, "Invalid Credentials to refresh immutable Ids");
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}

    /**
     * Deletes a custom report and writes an audit entry. A graph model tied to the report has its
     * module-component links and its model row removed first. The report must have an
     * O365ReportCustomparams row with a non-null DB_FILTER_VALUE, which supplies the account for
     * the audit entry. Empty report schedules are removed afterwards; exceptions propagate,
     * otherwise true is returned.
     */
    public static boolean deleteReport(Long reportId) throws Exception {
        Criteria c = null;
        JSONObject graphModelForReport = ReportsActionHandler.getGraphModelForReport(reportId);
        if (graphModelForReport.has("model_id")) {
            // Removes ADSModuleVsComponent rows whose CRITERIA_COLUMN is GRAPH_NAME and whose
            // component is a dashboard graph of a model linked to this report.
            DeleteQuery dq = new DeleteQueryImpl("ADSModuleVsComponent");
            dq.addJoin(new Join("ADSModuleVsComponent", "O365DashboardGraphs", new String[]{"COMPONENT_NAME"}, new String[]{"GRAPH_NAME"}, Join.INNER_JOIN));
            dq.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
            c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            c = c.and(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"), "GRAPH_NAME", QueryConstants.EQUAL);
            dq.setCriteria(c);
            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(dq);
            Long graphModelId = graphModelForReport.getLong("model_id");
            // Loads every O365GraphModels row, drops the one with the model id in memory, and
            // writes the object back.
            DataObject graphObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365GraphModels", (Criteria) null);
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
            graphObj.deleteRows("O365GraphModels", c);
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(graphObj);
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
        sql.addJoin(new Join("O365Reports", "O365ReportCustomparams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        c = c.and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("O365Reports", "*"));
        sql.addSelectColumn(Column.getColumn("O365ReportCustomparams", "*"));
        DataObject repObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sql);
        Long accId = (Long) repObj.getRow("O365ReportCustomparams").get("O365_ACCOUNT_ID");
        String reportName = (String) repObj.getRow("O365Reports").get("REPORT_NAME");
        // Marks the O365Reports rows deleted in the fetched object; the update call then applies
        // the deletion.
        repObj.deleteRows("O365Reports", (Criteria) null);
        com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(repObj);
        JSONObject activity = new JSONObject();
        activity.put("TARGET", reportName);
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        activity.put("O365_ACCOUNT_ID", accId);
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(accId).optString("O365_ACCOUNT", null));
        activity.put("STATUS", "o365.common.text.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.REPORT);
        return true;
    }

    // A report counts as configured when it has a data source or belongs to a schedule.
    public static boolean isReportConfigured(Long reportId) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
        sql.addJoin(new Join("O365Reports", "O365ReportDataSource", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("O365Reports", "O365ScheduleReportIds", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        // Both tables are left joined so a report with neither still returns a row; only the
        // joined tables' rows are inspected.
        sql.addSelectColumn(Column.getColumn("O365ReportDataSource", "*"));
        sql.addSelectColumn(Column.getColumn("O365ScheduleReportIds", "*"));
        Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        sql.setCriteria(c);
        DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sql);
        Iterator itr = dobj.getRows("O365ReportDataSource");
        Iterator itr2 = dobj.getRows("O365ScheduleReportIds");
        return itr.hasNext() || itr2.hasNext();
    }

    /**
     * Counts the rows a query would return by wrapping a clone, stripped of sort columns, in a
     * derived table COUNT_TABLE and selecting COUNT(*). Ordering does not change a count, and some
     * databases reject ORDER BY inside a derived table. Returns 0 on any error.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Working on a clone leaves the caller's query unchanged.
            SelectQuery derivedQuery = (SelectQuery) query.clone();
            Iterator<SortColumn> sortColumns = query.getSortColumns().iterator();
            while (sortColumns.hasNext()) {
                derivedQuery.removeSortColumn(sortColumns.next());
            }
            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", derivedQuery);
            SelectQuery sq = new SelectQueryImpl(derivedTable);
            Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return count;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * Deletes generation rows that a finished generation makes obsolete. Candidates always match
     * the account and the IS_GRAPH flag of generationId's own row. generationType is unboxed and
     * must not be null; only DataAccessException and QueryConstructionException are caught. On
     * success other users' rows can go too, on failure only the user's own unfinished ones.
     */
    public static void cleanReportsGenerationTable(Long generationId, String status, Long reportId, Long userId, Long accountId, Integer generationType) {
        try {
            logger.log(Level.FINEST, "cleaning ReportsGenerationTable has started");
            Criteria crit = null;
            // A full run of a NORMAL report removes only older rows (ids below generationId);
            // other cases remove every other id, newer ones included. Example: generationId 120 of
            // a NORMAL report with type 1 matches ids below 120 only.
            crit = (generationType == 1 && isNormalGeneration(reportId)) ? new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.LESS_THAN) : new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL);
            crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            sql.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"));
            // IS_GRAPH of the finished generation comes from a single-value subquery, so graph and
            // report generations are cleaned separately.
            DerivedColumn isGraph = new DerivedColumn("IS_GRAPH", sql);
            isGraph.setDataType("BOOLEAN");
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL));
            if (status.equalsIgnoreCase("SUCCESS")) {
                // Except for view-type (3) runs, a success also cleans rows of reports whose proxy
                // is this report, found through the proxy map and matched by a REPORT_ID subquery.
                if(generationType != 3) {
                    List<String> reports = getProxyReportMap().entrySet().stream().filter(entry -> entry.getValue().equals(reportId)).map(entry -> entry.getKey()).collect(Collectors.toList());
                    if (!reports.isEmpty()) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Reports"));
                        sq.setCriteria(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reports.toArray(), QueryConstants.IN));
                        sq.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
                        DerivedColumn dc = new DerivedColumn("REPORT_ID", sq);
                        dc.setDataType("BIGINT");
                        crit1 = crit1.or(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), dc, QueryConstants.IN);
                    }
                }
                crit = DBUtil.andCriteria(crit, crit1);
                // Delta runs keep versioned full generations: only rows whose GENERATION_TYPE is
                // not 1, or whose REPORT_GENERATION_VERSION is null, are deleted.
                if (generationType == 2) {
                    Criteria crit3 = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.NOT_EQUAL).or(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_VERSION"), null, QueryConstants.EQUAL);
                    crit = DBUtil.andCriteria(crit, crit3);
                } else {
                    // Reports with a TIME_PERIOD UI component keep per-user results, so only this
                    // user's rows are cleaned.
                    Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents","REPORT_ID"), reportId, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents","COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL,false));
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
                    query.setCriteria(criteria);
                    query.addSelectColumn(Column.getColumn("O365ReportUIComponents","REPORT_ID"));
                    DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(query);
                    if (!dObj.isEmpty()) {
                        crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
                    }
                }
                // Among matched rows, successful ones of any user go, plus this user's rows in any
                // other status; other users' unfinished rows stay.
                Criteria crit2 = DBUtil.orCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL), new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL));
                crit = DBUtil.andCriteria(crit, crit2);

            } else {
                // On failure only the user's own non-success rows of this report are removed and
                // earlier successes stay.
                crit = DBUtil.andCriteria(crit, crit1);
                crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL);
                crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
            }
            // The SQL text is built for the FINEST log even when that level is off.
            logger.log(Level.FINEST, "o365ReportsGenerationTableDetails Delete Query -> " + RelationalAPI.getInstance().getDeleteSQL("O365ReportGenerationDetails", crit));
            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(crit);
        } catch (DataAccessException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * True when the report's GENERATION_TYPE code is NORMAL; the report row must exist.
     */
    private static Boolean isNormalGeneration(Long reportId) throws DataAccessException {
        DataObject reportDetails= getReportDetails(reportId);
        Row reportRow= reportDetails.getFirstRow("O365Reports");
        GenerationType generationType = GenerationType.getGenerationType(((Integer)reportRow.get("GENERATION_TYPE")));
        return generationType == GenerationType.NORMAL;
    }

    /**
     * For each distinct OBJECT_TYPE and OBJECT_TYPE_DETAILS pair, gathers the reports of that type
     * (child), their level-one relation targets and those targets' same-type siblings (parent1),
     * and likewise level two (parent2). Per account, the group with the newest successful
     * generation keeps only its latest results, groups above it do the same, and groups below lose
     * every O365ObjectReportResult row. Each pair has its own try block, so one failure doesn't
     * stop the others.
     */
    public static void cleanObjectReportBasedResults() {
        Connection connection = null;
        DataSet dataset = null;
        DataSet reportSet = null;
        try {
            logger.log(Level.FINEST, "cleanObjectReportBasedResults");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            reportSet = relationalAPI.executeQuery(selectQuery, connection);
            while (reportSet.next()) {
                try {
                    Criteria criteria = null;
                    if (reportSet.getValue(1)!=null) {
                        criteria = new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"), reportSet.getValue(1).toString(), QueryConstants.EQUAL);
                    }
                    if (reportSet.getValue(2) != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"), reportSet.getValue(2).toString(), QueryConstants.EQUAL));
                    }
                    if (criteria != null) {
                        //BASE_REPORT
                        Table baseTable = Table.getTable("O365Reports");
                        Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
                        //L1_REPORT
                        Table L1PRTable = Table.getTable("O365ReportRelation", "O365L1PR");
                        Table L1ReportsTable = Table.getTable("O365Reports", "O365L1Reports");
                        Table L1SCRTable = Table.getTable("O365Reports", "O365L1SCR");
                        //L2_REPORT
                        Table L2PRTable = Table.getTable("O365ReportRelation", "O365L2PR");
                        Table L2ReportsTable = Table.getTable("O365Reports", "O365L2Reports");
                        Table L2SCRTable = Table.getTable("O365Reports", "O365L2SCR");

                        SelectQuery query = new SelectQueryImpl(baseTable);
                        // Each level joins from a set of same-type reports through
                        // O365ReportRelation to the DEPENDENT_REPORT_ID report and then to its
                        // same-type siblings; left joins keep reports that have no relation.
                        query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
                        query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"DEPENDENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

                        query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"DEPENDENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

                        query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

                        query.addGroupByColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

                        // Grouping on the three id columns returns each distinct combination once.
                        query.addSortColumn(new SortColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"), false));

                        query.setCriteria(criteria);
                        logger.log(Level.FINE, "cleanObjectReportBasedResults Query : {0}", relationalAPI.getSelectSQL(query));
                        dataset = relationalAPI.executeQuery(query, connection);
                        HashSet<Long> child = new HashSet();
                        HashSet<Long> parent1 = new HashSet();
                        HashSet<Long> parent2 = new HashSet();
                        while (dataset.next()) {
                            Long baseReportId = (Long) dataset.getValue(1);
                            Long L1 = null;
                            Long L2 = null;
                            child.add(baseReportId);
                            if (dataset.getValue(2) != null) {
                                L1 = (Long) dataset.getValue(2);
                                parent1.add(L1);
                            }
                            if (dataset.getValue(3) != null) {
                                L2 = (Long) dataset.getValue(3);
                                parent2.add(L2);
                            }
                        }
                        // Each map holds, per account, the newest GENERATION_TIME whose STATUS
                        // contains SUCCESS; all three queries use the outer connection.
                        HashMap childGen = getMaxGenTimeForReports(child, connection);
                        HashMap parent1Gen = getMaxGenTimeForReports(parent1, connection);
                        HashMap parent2Gen = getMaxGenTimeForReports(parent2, connection);
                        Iterator childAcc = childGen.keySet().iterator();
                        // Only accounts with a child generation are visited; an account found only
                        // among the parents is left alone.
                        while (childAcc.hasNext()) {
                            Long accId = (Long) childAcc.next();
                            Long childGenTime = (Long) childGen.get(accId);
                            // -1 stands for no successful generation and makes
                            // keepLatestReportGeneration skip that group.
                            Long parent1GenTime = -1L;
                            Long parent2GenTime = -1L;
                            if (parent1Gen.containsKey(accId)) {
                                parent1GenTime = (Long) parent1Gen.get(accId);
                            }
                            if (parent2Gen.containsKey(accId)) {
                                parent2GenTime = (Long) parent2Gen.get(accId);
                            }
                            // Example: child 500, parent1 700, parent2 missing (-1): the maximum
                            // is 700, so every child result is cleared, parent1 keeps generations
                            // at 700 or later, and parent2 is skipped. When the child ties with a
                            // parent, the first branch wins.
                            Long max = Math.max(Math.max(childGenTime, parent1GenTime), parent2GenTime);
                            if (max.equals(childGenTime)) {
                                keepLatestReportGeneration(accId, child, childGenTime);
                                keepLatestReportGeneration(accId, parent1, parent1GenTime);
                                keepLatestReportGeneration(accId, parent2, parent2GenTime);
                            } else if (max.equals(parent1GenTime)) {
                                clearAllReportGeneration(accId, child);
                                keepLatestReportGeneration(accId, parent1, parent1GenTime);
                                keepLatestReportGeneration(accId, parent2, parent2GenTime);
                            } else {
                                clearAllReportGeneration(accId, child);
                                clearAllReportGeneration(accId, parent1);
                                keepLatestReportGeneration(accId, parent2, parent2GenTime);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                } finally {
                    // Closes the inner dataset per pair; the connection and the outer dataset stay
                    // open until the loop ends.
                    DBUtil.safeClose(dataset);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, reportSet);
        }
    }
	
    // Removes object report results of the account's generations older than gentTime.
    public static void keepLatestReportGeneration(Long accId, Set reports, Long gentTime) {
        try {
            // An empty set, or the -1 marker from cleanObjectReportBasedResults, means nothing to
            // compare against, so no delete runs. Only O365ObjectReportResult rows go; the
            // generation rows remain.
            if (reports.size() > 0 && gentTime != -1) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), gentTime, QueryConstants.LESS_THAN));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Deletes every O365ObjectReportResult row of the account's generations of the given reports,
     * leaving the generation rows; an empty set does nothing.
     */
    public static void clearAllReportGeneration(Long accId, Set reports) {
        try {
            if (reports.size() > 0) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Deletes all O365ObjectReportResult rows of every generation of reports whose table details
     * have JOIN_TYPE -1 and a join table that is O365ObjectReportResult or null, across all
     * accounts, through two nested subqueries.
     */
    public static void cleanLogBasedReportGen() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), -1L, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), "O365ObjectReportResult", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), null, QueryConstants.EQUAL)));
            query.setCriteria(criteria);
            DerivedColumn derivedColumn = new DerivedColumn("REPORT_ID", query);
            SelectQuery reportGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            reportGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            reportGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), derivedColumn, QueryConstants.IN));
            derivedColumn = new DerivedColumn("REPORT_GENERATION_ID", reportGen);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), derivedColumn, QueryConstants.IN));
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Deletes the object result rows of every generation of the account and leaves the generation
     * rows.
     */
    public static void removeAllObjectReportResult(Long accId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            subQuery.setCriteria(c);
            subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Per account, the greatest GENERATION_TIME among generations of the given reports whose
     * STATUS contains SUCCESS; groups with a null account or time are skipped. The caller owns the
     * connection, and only the dataset is closed here. Failures give a partial or empty map.
     */
    public static HashMap<Long, Long> getMaxGenTimeForReports(Set reports, Connection connection) {
        HashMap<Long, Long> reportGen = new HashMap<>();
        DataSet dataSet = null;
        try {
            SelectQuery childGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_GEN_TIME");
            childGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.addSelectColumn(col);
            childGen.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.CONTAINS).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN)));
            dataSet = RelationalAPI.getInstance().executeQuery(childGen, connection);
            while (dataSet.next()) {
                if (dataSet.getValue("O365_ACCOUNT_ID") != null && dataSet.getValue("MAX_GEN_TIME") != null) {
                    reportGen.put(dataSet.getAsLong("O365_ACCOUNT_ID"), dataSet.getAsLong("MAX_GEN_TIME"));
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        } finally {
            DBUtil.safeClose(dataSet);
        }
        return reportGen;
    }
    
    // For every report, user and account, drops the object report results of all but the latest successful generation.
    public static void cleanObjectReportResults() {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            String[] columnList = {"REPORT_ID", "USER_ID", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_VAL");
            // Groups successful generations (STATUS containing SUCCESS) by report, user and
            // account, with the newest GENERATION_TIME as MAX_VAL.
            query.addSelectColumn(col);
            query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", columnList));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "USER_ID"));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
              query.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.CONTAINS));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), dataSet.getValue("USER_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), dataSet.getValue("REPORT_ID"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), dataSet.getValue("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                // Each group deletes results of its own generations older than MAX_VAL, whatever
                // their status, one delete per group. Example: times 100, 200 and 300 where 300 is
                // the newest success: the results of 100 and 200 go.
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), dataSet.getValue("MAX_VAL"), QueryConstants.LESS_THAN));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
            }
            // The object-type and log-based cleaners run after the per-group pass inside the same
            // try, so an earlier exception skips them.
            cleanObjectReportBasedResults();
            cleanLogBasedReportGen();
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally {
             DBUtil.safeClose(connection, dataSet);
        }
    }
    
    /**
     * Uses the default resource bundle for column names.
     */
    public static JSONObject getSelectUIAttributes(JSONObject params) {
        return getSelectUIAttributes(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Lists the selectable columns of the report's base table as popup rows with PK COLUMN_ID and
     * the name localized through rb. Rows are ordered by the COLUMN_DISPLAY_NAME key before
     * localization, then filtered by the search value, and NAVIGATION is normalized and returned
     * with them. Errors leave whatever result was built so far.
     */
    public static JSONObject getSelectUIAttributes(JSONObject params, ADSResourceBundle rb) {
        JSONObject result = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Long reportId = params.getLong("REPORT_ID");
            JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365Reports",new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            // BASE_TABLE_NAME must be set: toString on null throws and the result stays empty.
            String tableName = "O365ReportColumnDetails", baseTable = dObj.getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "RESULT_TABLE_NAME"), baseTable, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_SELECTABLE"), true, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"), true);
            query.addSortColumn(sortCol);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, new String[] {"COLUMN_ID","COLUMN_DISPLAY_NAME"}));
              query.setCriteria(crit);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray dataArray = new JSONArray();
            while (dataSet.next()) {
                String columnName = rb.getString((String) dataSet.getValue("COLUMN_DISPLAY_NAME"));
                Long columnId = dataSet.getAsLong("COLUMN_ID");
                JSONArray data = new JSONArray();
                data.put(columnName);
                JSONObject row = new JSONObject();
                row.put("PK", columnId);
                row.put("UNIQUE_DISPLAY_VALUE", columnName);
                row.put("DATA", data);
                dataArray.put(row);
            }
            String searchValue = null;
            // ALL_COLUMNS is JSON text; the last column carrying SEARCH_VALUE supplies the filter,
            // which is matched without case against the localized name.
            if(params.has("ALL_COLUMNS")) {
                JSONArray tableColumns = new JSONArray(params.optString("ALL_COLUMNS", null));
                for (int i = 0; i < tableColumns.length(); i++) {
                    if(tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
                        searchValue = tableColumns.getJSONObject(i).optString("SEARCH_VALUE", null);
                    }
                }
            }
            if (searchValue != null) {
                JSONArray searchedData = new JSONArray();
                for (int index = 0; index < dataArray.length(); ++index) {
                    JSONObject obj = dataArray.getJSONObject(index);
                    if (obj.optString("UNIQUE_DISPLAY_VALUE", null).toLowerCase().contains(searchValue.toLowerCase())) {
                        searchedData.put(obj);
                    }
                }
                dataArray = searchedData;
            }
            // Paging defaults to 25 rows and page 1. Page 0 becomes 1 and a negative or too large
            // page becomes the last one. Example: 60 rows, 25 per page: maxPageNav is 2, page 5
            // turns into 3 because 60 % 25 is 10, and START is 25 × 3 + 1 − 25 = 51. With no rows
            // the page becomes 0 and START is reported as 0.
            int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)): 25;
            int pageNav =  navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)): 1;
            int totalCount = dataArray.length(), maxPageNav = totalCount/recPerPage, startCount;
            if(pageNav == 0) {
                pageNav = 1;
            }
            if(pageNav < 0 || pageNav > maxPageNav) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }
                else {
                    pageNav = maxPageNav+1;
                }
            }
            startCount = recPerPage * pageNav + 1 - recPerPage;
            navigation.put("START", (totalCount<1) ? 0: startCount);
            navigation.put("END", (totalCount<1) ? 0: (startCount + dataArray.length())-1);
            navigation.put("TOTAL", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE", pageNav);
            result.put("DATA", dataArray);
            result.put("NAVIGATION", navigation);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally {
            DBUtil.safeClose(connection,dataSet);
        }
        return result;
    }
    
    /**
     * Stores the user's column choice for a report in O365ReportCustomColumns and returns the
     * resulting selection as JSON text with SEL_COL_IDS and SEL_COL_NAMES, or {} on error. type
     * DUPLICATE or EMPTY first clears IS_ATTRIB_SELECTED and persists that. With no stored rows,
     * one row is created per selectable base-table column; otherwise the listed ids are marked
     * selected and other rows keep their flag.
     */
    public static String addOrUpdatedSelChoice(final Long reportId, final Long userId, final String selListString, final String type) {
        JSONObject dataModel = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final JSONArray selList = new JSONArray(selListString);
            Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365ReportCustomColumns", crit);
            if (type.equalsIgnoreCase("DUPLICATE") || type.equalsIgnoreCase("EMPTY")) {
                dObj.set("O365ReportCustomColumns", "IS_ATTRIB_SELECTED", false);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
            }
            if(dObj.isEmpty()) {
                // No saved choice yet: create rows for all selectable columns of the report's base table.
                String defaultTableName = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"),reportId,QueryConstants.EQUAL)).getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
                Criteria repCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), defaultTableName, QueryConstants.EQUAL));
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_SELECTABLE"), true, QueryConstants.EQUAL));
                String[] columnList = {"COLUMN_ID", "IS_VISIBLE", "COLUMN_INDEX"};
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList));
                query.setCriteria(repCrit);
                final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    Row r = new Row("O365ReportCustomColumns");
                    r.set("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
                    r.set("REPORT_ID", reportId);
                    r.set("USER_ID", userId);
                    // Selection is tested on the raw JSON text: an id followed by a comma or a
                    // closing bracket counts. For "[12,34]", 12 is found before the comma and 34
                    // before the bracket.
                    r.set("IS_ATTRIB_SELECTED", selListString.contains(String.valueOf(dataSet.getAsString("COLUMN_ID")+',')) || selListString.contains(String.valueOf(dataSet.getAsString("COLUMN_ID")+']')));
                    r.set("COLUMN_INDEX", dataSet.getAsLong("COLUMN_INDEX"));
                    r.set("IS_VISIBLE", dataSet.getAsBoolean("IS_VISIBLE"));
                    dObj.addRow(r);
                }
            }
            else {
                // Each listed id must already have a stored row, matched on COLUMN_ID with the
                // JSON value as given.
                for (int i = 0; i < selList.length(); i++) {
                    Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), selList.get(i), QueryConstants.EQUAL);
                    Row r1 = dObj.getRow("O365ReportCustomColumns", cnew);
                    r1.set("IS_ATTRIB_SELECTED", true);
                    dObj.updateRow(r1);
                }
            }
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
            dataModel = new JSONObject();
            // The returned names come from getLastSelectedAttributes, read after the update so
            // they include it.
            final JSONObject reportDetails = ReportsActionHandler.getLastSelectedAttributes(reportId);
            dataModel.put("SEL_COL_IDS", reportDetails.get("COLUMNS_SELECTED"));
            dataModel.put("SEL_COL_NAMES", reportDetails.get("NAMES_SELECTED"));
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel != null ? dataModel.toString() : new JSONObject().toString();
    }
    
    /**
     * Hands the status lookup to the thread pool.
     */
    public static int getreportStatus(long reportId,long accountId ) {
        return ReportsThreadPool.getreportStatus(reportId,accountId);
    }
    
    /**
     * Uses the default resource bundle for license and service names.
     */
    public static JSONObject getSelectLicenses(JSONObject params) {
        return getSelectLicenses(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

	/**
	 * Builds the service-license popup. O365ServiceLicenseDetails rows with subscriptions and an
	 * Enabled, Warning, Suspended or null status are read, limited to the latest LICENSE_DETAILS
	 * generation when one exists. Each row gives one parent entry per license and one child entry
	 * per service key of its SUBSCRIPTIONS JSON. With no rows the returned object is empty; on
	 * error it is null.
	 */
	public static JSONObject getSelectLicenses(JSONObject params, ADSResourceBundle rb) {
		DataSet dataSet = null;
    	Connection connection = null;
    	Long reportId = null;
		try {
			reportId = params.optLong("REPORT_ID");
			// A missing USER_ID falls back to the default admin for the generation lookup; a
			// missing account drops the account filter and passes null on.
			Long userId = params.has("USER_ID") ? Long.valueOf(params.getLong("USER_ID")) :null;
			Long accountId = params.has("O365_ACCOUNT_ID") ? Long.valueOf(params.optLong("O365_ACCOUNT_ID")) : null;
			JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
			
			String tableName = "O365ServiceLicenseDetails";
			String[] columnList = {"OBJECT_ID","SUBSCRIPTIONS","O365_ACCOUNT_ID"};
			
			SelectQuery query  = new SelectQueryImpl(Table.getTable(tableName));
			Criteria licCrit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "SUBSCRIPTIONS"), null, QueryConstants.NOT_EQUAL);
			Criteria statusCrit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "STATUS"), new String[] {"Enabled","Warning","Suspended"}, QueryConstants.IN, false);
			statusCrit = statusCrit.or(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "STATUS"), null, QueryConstants.EQUAL)); // rows without a status are kept as well
			
			licCrit = licCrit.and(statusCrit);
			if (accountId != null) licCrit = licCrit.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			Row reportGenRow = ReportsActionHandler.getReportGenRow(getReportId("LICENSE_DETAILS"), (userId != null) ? userId : RoleHandler.getDefaultAdminUserId(), accountId, false, null,true);
			if(reportGenRow != null) {
				Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
				// Versioned generations store GENERATION_ID on the license rows, so rows at or
				// after this generation are kept; unversioned ones are matched through an inner
				// join with O365ObjectReportResult.
				if( reportGenRow.get("REPORT_GENERATION_VERSION") != null){
					licCrit = licCrit.and(com.adventnet.ds.query.Column.getColumn("O365ServiceLicenseDetails", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL, false);
				}
				else {
					licCrit = licCrit.and(com.adventnet.ds.query.Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
					query.addJoin(new Join(Table.getTable("O365ServiceLicenseDetails"), Table.getTable("O365ObjectReportResult"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
				}
			}
			query.setCriteria(licCrit);
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			
			JSONObject dataModel = new JSONObject();
			ArrayList<String> services = new ArrayList<String>();
			Boolean sortColumn = navigation.has("SORT_COLUMN") && navigation.getInt("SORT_COLUMN") == 0;
			
			JSONArray parentDataArray = new JSONArray();
			JSONArray dataArray = new JSONArray();
			if (dataSet.next()) {
				do {
					String objectId = dataSet.getAsString("OBJECT_ID");
					// The license name is the text after the last colon of OBJECT_ID, upper-cased:
					// "x:enterprisepack" gives "ENTERPRISEPACK"; an id without a colon is used
					// whole.
					String licenseName = objectId.substring(objectId.lastIndexOf(":") + 1).toUpperCase();
					String formattedLicenseName = rb.getString(DataHandler.getDispNameForAccountSKU(licenseName));
					JSONObject subscriptions  = new JSONObject(dataSet.getAsString("SUBSCRIPTIONS"));					
					Iterator<String> sampleItr = subscriptions.keys();
					
					parentDataArray.put(new JSONObject().put("PK", licenseName).put("UNIQUE_DISPLAY_VALUE", formattedLicenseName));
					while (sampleItr.hasNext()) {
						String serviceName = sampleItr.next();
						String formattedServiceName = rb.getString(DataHandler.getDispNameForAccountSKU(serviceName.toUpperCase()));
						// PK and CONDITION_VALUE are service;LICENSE, so the same service under
						// two licenses stays distinct.
						String licenseId = serviceName + ";" + licenseName;
						JSONArray data = new JSONArray();
						
						data.put(formattedServiceName);
						data.put(formattedLicenseName);
						
						JSONObject row  = new JSONObject();
						row.put("PK", licenseId);//ServiceName;LicenseName as the unique key
						row.put("PARENT_PK", licenseName);
						row.put("OBJECT_ID", licenseId);
						row.put("SERVICE_NAME", formattedServiceName);
						row.put("LICENSE_NAME", formattedLicenseName);
						row.put("UNIQUE_DISPLAY_VALUE", formattedServiceName);
						row.put("CONDITION_VALUE", licenseId);
						row.put("TARGET_TYPE", params.optString("TARGET_TYPE", null));
						row.put("DATA", data);
						
						dataArray.put(row);
						
						if(sortColumn) {
							services.add(formattedServiceName);
						}
						else {
							services.add(formattedLicenseName);
						}
					}
				} while (dataSet.next());
				// FETCH_ALL returns every child and parent entry with no search or paging.
				if(params.has("FETCH_ALL")) {
					dataModel.put("DATA", dataArray);
					dataModel.put("PARENT_DATA", parentDataArray);
				}
				else {
					JSONArray searchedDataArray = new JSONArray();
					JSONObject searchObject = null;
					// SEARCH maps column ids to values; each id becomes its COLUMN_NAME through
					// ALL_COLUMNS, and a row is kept only when every named field contains its
					// value, case ignored.
					if(params.has("SEARCH")) {
						searchObject = new JSONObject();
						JSONArray allColumns = params.getJSONArray("ALL_COLUMNS");
						JSONObject search = params.getJSONObject("SEARCH");
						Iterator keys = search.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							JSONObject column  = JSONUtil.getJSONObject(allColumns, "COLUMN_ID", key);
							searchObject.put(column.optString("COLUMN_NAME", null), search.optString(key, null));
						}	
					}
					if( searchObject == null){
						searchedDataArray = dataArray;
					}
					else {
						ArrayList<String> servicetemp = new ArrayList<String>();
						for(int j = 0; j < dataArray.length(); j++) {
							JSONObject data = dataArray.getJSONObject(j);
							Boolean add = true;
							Iterator keys = searchObject.keys();
							while(keys.hasNext()) {
								String columnName = (String) keys.next(); 
								add = add && (data.optString(columnName, null).toLowerCase().contains(searchObject.optString(columnName, null).toLowerCase()));
							}
							if(add){
								searchedDataArray.put(data);
							}
						}
						services = servicetemp;
					}
					int totalCount = searchedDataArray.length();	
					int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
					int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
					// Same page correction as getSelectUIAttributes, then the page is copied out.
					// Example: 30 rows, 25 per page, page 2: START is 26, indexes 25 to 29 are
					// copied, and END is 25 + 5 = 30.
					int maxPageNav = totalCount / recPerPage;
					if (pageNav == 0) {
		                pageNav = 1;
		            }
		            if ((pageNav < 0) || (pageNav > maxPageNav)) {
		                if (totalCount % recPerPage == 0) {
		                    pageNav = maxPageNav;
		                } else {
		                    pageNav = maxPageNav + 1;
		                }
		            }
		            int startCount = 1 + (pageNav * recPerPage) - recPerPage;
		            dataArray = new JSONArray();
		            
		            if(totalCount > 0) {
			            for(int k = startCount-1; k < ((startCount + recPerPage - 1 > totalCount) ? totalCount : (startCount + recPerPage  - 1)); k++){
							dataArray.put(searchedDataArray.getJSONObject(k));
						}
		            }
		            
					navigation.put("START",(totalCount == 0) ? 0 : startCount);
					navigation.put("END", (totalCount == 0) ? 0 : (startCount-1) + dataArray.length());
					navigation.put("TOTAL", totalCount);
		            navigation.put("PAGE", pageNav);
		            navigation.put("RECORDS_PER_PAGE", recPerPage);
				
		            dataModel.put("NAVIGATION", navigation);
					dataModel.put("DATA", dataArray);
				}
			}
			return dataModel;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on fetching license popup details for Report ID:" + reportId, e);
			return null;
		} finally{
			DBUtil.safeClose(connection, dataSet);
		}
	}
	
	/**
	 * Uses the default resource bundle for service labels.
	 */
	public static JSONObject getServiceSelection(){
		return getServiceSelection(HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Returns six built-in services, each with a localized CLIENT_VALUE and a last-activity column
	 * as SERVER_VALUE, plus a map from each such column to its HAS_..._LICENSE column. On error a
	 * partly filled object comes back.
	 */
	public static JSONObject getServiceSelection(ADSResourceBundle rb){
		JSONObject selectServiceLicense = null;
		try{
			selectServiceLicense = new JSONObject();
			JSONArray selectServices = new JSONArray();
			
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.exchange")+"\",\"SERVER_VALUE\":\"EXCHANGE_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.onedrive")+"\",\"SERVER_VALUE\":\"ONEDRIVE_LAST_ACTIVITY_DATE\"}"));			
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.sharepoint")+"\",\"SERVER_VALUE\":\"SHAREPOINT_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.skype")+"\",\"SERVER_VALUE\":\"SKYPE_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.yammer")+"\",\"SERVER_VALUE\":\"YAMMER_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.teams")+"\",\"SERVER_VALUE\":\"TEAMS_LAST_ACTIVITY_DATE\"}"));
			
			selectServiceLicense.put("FILTER_COLUMNS_SELECTION", selectServices);
			JSONObject filterColsVsHasCols = new JSONObject();
			filterColsVsHasCols.put("EXCHANGE_LAST_ACTIVITY_DATE", "HAS_EXCHANGE_LICENSE");
			filterColsVsHasCols.put("ONEDRIVE_LAST_ACTIVITY_DATE", "HAS_ONE_DRIVE_LICENSE");
			filterColsVsHasCols.put("SHAREPOINT_LAST_ACTIVITY_DATE", "HAS_SHARE_POINT_LICENSE");
			filterColsVsHasCols.put("SKYPE_LAST_ACTIVITY_DATE", "HAS_SKYPE_LICENSE");
			filterColsVsHasCols.put("YAMMER_LAST_ACTIVITY_DATE", "HAS_YAMMER_LICENSE");
			filterColsVsHasCols.put("TEAMS_LAST_ACTIVITY_DATE", "HAS_TEAMS_LICENSE");			
			selectServiceLicense.put("FILTER_COLUMN_VS_HAS_COLUMN", filterColsVsHasCols);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(),e);
		}
		return selectServiceLicense;	
	}

	/**
	 * True when the account has custom params with a DB filter for the report; the default admin
	 * matches any user's row, other users only their own.
	 */
	public static boolean ifUserSpecifiedReport(Long reportId, Long userId, Long accId) throws Exception{
		Criteria c = new Criteria(Column.getColumn("O365ReportCustomparams", "REPORT_ID"), reportId,QueryConstants.EQUAL);
		if(!RoleHandler.isDefaultAdmin(userId)){ c =c.and(Column.getColumn("O365ReportCustomparams", "USER_ID"), userId,QueryConstants.EQUAL);	}
		c = c.and(Column.getColumn("O365ReportCustomparams", "O365_ACCOUNT_ID"), accId,QueryConstants.EQUAL);
		c = c.and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
		DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ReportCustomparams", c);
		return dobj.size("O365ReportCustomparams")>0;
	}
	
	/**
	 * Report ids from O365ReportLHSPanelMenus rows that have a user: super admins get every
	 * user's, others only their own. Rows without REPORT_ID are skipped.
	 */
	public static HashSet<Long> getUserSavedReports(Long userId) throws DataAccessException
	{
		HashSet<Long> reports = new HashSet<Long>();
		Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"),null,QueryConstants.NOT_EQUAL);
		if(!RoleHandler.isSuperAdmin(userId)){ 
			criteria = criteria.and(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"),userId,QueryConstants.EQUAL);
		}
		DataObject dO =  com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365ReportLHSPanelMenus",criteria);
		if(dO.size("O365ReportLHSPanelMenus") > 0)
		{
			Iterator<Row> rows = dO.getRows("O365ReportLHSPanelMenus");
			while(rows.hasNext())
			{
				Row row = rows.next();
				if(row.get("REPORT_ID") != null) {
				reports.add((Long) row.get("REPORT_ID"));
				}
			}
		}
		return reports;		
	}
	
	/**
	 * Listed listeners need no module. Any other class passes when environment details exist,
	 * except that the MSOnline, AzureAD, Skype and Teams listeners need their HAS_..._MODULE flag;
	 * when environment details are null every unlisted class is refused. Names are compared whole
	 * and without case.
	 */
	private static Boolean isModuleAvailable(String className, Long reportId, String reportName)
	{	
		Boolean hasRequiredModule = false; 
		
		if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectListener") || 
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.RestAPIListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.LogsReportListener") || 
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectSyncListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangePeriodicListener")  ||
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.DeltaSyncRestAPIListener") ||  className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.DBSourceRestAPIListener") ||
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ObjectRelationshipListener"))
		{	//No module check for these listeners.
			hasRequiredModule = true;
		}
		else {
			JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
			if(environmentalDetails != null) {
				if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener") && environmentalDetails.optBoolean("HAS_MSOL_MODULE")) hasRequiredModule = true;
				else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener") && environmentalDetails.optBoolean("HAS_AZUREAD_MODULE")) hasRequiredModule = true;
				else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener") && environmentalDetails.optBoolean("HAS_SKYPE_MODULE")) hasRequiredModule = true;
				else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.TeamsListener") && environmentalDetails.optBoolean("HAS_TEAMS_MODULE")) hasRequiredModule = true;
				else  hasRequiredModule = true;
			}
		}
		return hasRequiredModule;
	}
	
	/**
	 * Starts a background thread and returns at once. The thread waits for permission replication,
	 * then runs executeReport one by one for every MS_GRAPH_REPORT with RESTRICT_GENERATION true
	 * and DEPRECATION_STATUS 0, as the default admin; an exception ends the loop and is logged.
	 */
	public static void generateRestAPIReports(Long accountId) throws Exception
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					RestAPIUtil.waitForPermissionReplication(accountId);
					Long adminUserId = RoleHandler.getDefaultAdminUserId();
					Criteria c  = new Criteria(Column.getColumn("O365Reports", "RESTRICT_GENERATION"),true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"),"MS_GRAPH_REPORT", QueryConstants.EQUAL));
					c = c.and(new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, QueryConstants.EQUAL));
					DataObject reports = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports",c);
					Iterator<Row> it = reports.getRows("O365Reports");
					logger.log(Level.INFO,"Generating Rest API reports for account {0}",accountId);
					while(it.hasNext())
					{
						Row r = it.next();
						JSONObject reportProps = new JSONObject();
						reportProps.put("O365_ACCOUNT_ID", accountId);
						reportProps.put("USER_ID", adminUserId);
						reportProps.put("IS_GRAPH", false);
						reportProps.put("REPORT_ID",r.get("REPORT_ID"));
						executeReport(reportProps);
					}
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,e.getMessage(),e);
				}
			}
		}).start();
	}
	
	/**
	 * Assembles the chained REST request for a report. Each O365ReportRestAPIs row maps its
	 * REST_API_URL_PATH_ID to its REST_API_LEADING_URL_PATH_ID. Example: a row for path 20 led by
	 * 10 and a row for 10 with no leader give root 20, whose child request is then built for 10.
	 * If several paths qualify, the last in HashMap iteration order wins; with no rows the root is
	 * null.
	 */
	public static RestAPIRequest getRestAPIRequestByReportId(Long reportId,Long accountId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportRestAPIs"));
		query.addJoin(new Join("O365ReportRestAPIs","O365ReportRestAPIPathParamValues",new String[]{"UNIQUE_ID"},new String[]{"REPORT_REST_API_PATH_ID"},Join.LEFT_JOIN));
		query.addJoin(new Join("O365ReportRestAPIPathParamValues",
				"O365AttributeDetails", new String[] { "ATTRIB_ID" },
				new String[] { "ATTRIB_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("O365ReportRestAPIPathParamValues",
				"O365RestAPIURLPathParams", new String[] { "REST_API_URL_PATH_PARAM_ID" },
				new String[] { "REST_API_URL_PATH_PARAM_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("O365ReportRestAPIs","O365ReportRestAPIRules",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("O365ReportRestAPIs","REPORT_ID"), reportId,QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("O365ReportRestAPIs", "*"));
		query.addSelectColumn(Column.getColumn("O365ReportRestAPIPathParamValues", "*"));
		query.addSelectColumn(Column.getColumn("O365AttributeDetails", "*"));
		query.addSelectColumn(Column.getColumn("O365RestAPIURLPathParams", "*"));
		query.addSelectColumn(Column.getColumn("O365ReportRestAPIRules", "*"));
		query.addSortColumn(new SortColumn("O365ReportRestAPIs", "UNIQUE_ID", true));
		DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(query);
		Iterator itr = dObj.getRows("O365ReportRestAPIs");
		HashMap<Long,Long> parentChildMap = new HashMap<Long,Long>();
		HashMap<Long, Integer> pathRelationshipMap = new HashMap<Long,Integer>();
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			Long leadingUrl = (Long) row.get("REST_API_LEADING_URL_PATH_ID");
			parentChildMap.put((Long)row.get("REST_API_URL_PATH_ID"),leadingUrl);
			if(row.get("RELATIONSHIP_TYPE") != null) {
				// Relationship types are keyed by the leading path id, so in the example above
				// path 10, not 20, receives the type.
				pathRelationshipMap.put((Long)row.get("REST_API_LEADING_URL_PATH_ID"), Integer.valueOf(row.get("RELATIONSHIP_TYPE").toString()));
			}
		}
		
		// start from the path that is not the leading path of any other path
		Long parentAPIPath = null;
		Collection<Long> values = parentChildMap.values();
		for(Long pathId : parentChildMap.keySet()) {
			if(!values.contains(pathId)) {
				parentAPIPath = pathId; 
			}
		}
		return getRestApiRequest(parentAPIPath,dObj,reportId,parentChildMap, accountId, pathRelationshipMap);
	}
	
	/**
	 * The %select% placeholder is replaced by an empty string and the Graph attribute names go
	 * into a $select query parameter, joined with commas.
	 */
	public static void addSelectColumns(RestAPIRequest request,Long reportId)
	{
		if(request.getUrl().contains("%select%"))
		{
			request.setUrl(request.getUrl().replace("%select%",""));
			request.setQuery("$select", StringUtils.join(getColumns(reportId),","));
		}
	}

    /**
     * Distinct MS_GRAPH_ATTRIB_NAME values of the report's attributes in row order; attributes
     * without a Graph name are left out and a failed read gives an empty array.
     */
    public static String[] getColumns(Long reportId) {

        List<String> list = new ArrayList<>();

        List<String> attribList = CommandHandler.getAttributes(reportId, false);
        Long[] attribs = attribList.toArray(new Long[attribList.size()]);
        Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attribs, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"), null, QueryConstants.NOT_EQUAL));
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails", crit);
            if (!obj.isEmpty()) {
                String columns = "";
                Iterator iterator = obj.getRows("O365AttributeDetails");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    columns = (String) r.get("MS_GRAPH_ATTRIB_NAME");
                    if (!list.contains(columns)) {
                        list.add(columns);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return list.toArray(new String[list.size()]);

    }

    /**
     * Maps each attribute name, lower-cased when asked, to its RESULT_COLUMN_NAME; a later row
     * with the same name overwrites an earlier one. Errors are logged and the map built so far is
     * returned.
     */
    public static HashMap<String, String> getAttribVsColumns(Long reportId, boolean covertToLower) throws Exception {
        DataSet dataSet = null;
        Connection connection = null;

        HashMap<String, String> attribVsColumns = new HashMap<>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            query.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
            query.setCriteria(c);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                attribVsColumns.put(covertToLower ? dataSet.getAsString("ATTRIB_NAME").toLowerCase() : dataSet.getAsString("ATTRIB_NAME"), dataSet.getAsString("RESULT_COLUMN_NAME"));
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }

        return attribVsColumns;
    }

    /**
     * Builds the request for one path and, through parentChildMap, recursively its leading path as
     * the child request. Header and query params, attribute mappings, transformer models, a rule,
     * a payload and the relationship type come from dObj or are looked up by path id. Only the
     * last request of the chain, which has no leading path, gets $select; the others only lose the
     * placeholder.
     */
    public static RestAPIRequest getRestApiRequest(Long currentRestAPIPathId, DataObject dObj, Long reportId, HashMap<Long, Long> parentChildMap, Long accountId, HashMap<Long, Integer> pathRelationShipMap) throws Exception {

        RestAPIRequest request = RestAPIUtil.getRestAPIRequest(currentRestAPIPathId, accountId);

        // SharePoint native calls go to the account's own SharePoint endpoint.
        if (request.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API")) {
            request.setEndpoint(MSRestAPIHandler.getSharePointEndPoint(accountId));
        }

        Row ruleRow = dObj.getRow("O365ReportRestAPIRules", new Criteria(Column.getColumn("O365ReportRestAPIRules", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL));
        if (ruleRow != null) {
            request.setRule(RuleUtil.getRuleById((Long) ruleRow.get("RULE_ID")));
        }

        // The row is the first in dObj where this path is either the leading path or the row's own
        // path; its UNIQUE_ID selects the param rows.
        Row r = dObj.getRow("O365ReportRestAPIs", new Criteria(Column.getColumn("O365ReportRestAPIs", "REST_API_LEADING_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ReportRestAPIs", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL)));
        if (r != null) {
            Criteria paramCrit = new Criteria(Column.getColumn("O365ReportRestAPIPathParamValues", "REPORT_REST_API_PATH_ID"), r.get("UNIQUE_ID"), QueryConstants.EQUAL);
            // Sorting by UNIQUE_ID keeps the order of params, and so of headers, query values and
            // transformer keys, the same on every build.
            dObj.sortRows("O365ReportRestAPIPathParamValues", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportRestAPIPathParamValues", "UNIQUE_ID"), true)});
            Iterator params = dObj.getRows("O365ReportRestAPIPathParamValues", paramCrit);
            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();
            while (params.hasNext()) {
                Row param = (Row) params.next();

                Row attribRow = dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), param.get("ATTRIB_ID"), QueryConstants.EQUAL));
                String attribName = attribRow.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribRow.get("MS_GRAPH_ATTRIB_NAME") : (String) attribRow.get("ATTRIB_NAME");

                if (param.get("REST_API_URL_PATH_PARAM_ID") != null) {
                    Row reportPathParam = dObj.getRow("O365RestAPIURLPathParams", new Criteria(Column.getColumn("O365RestAPIURLPathParams", "REST_API_URL_PATH_PARAM_ID"), param.get("REST_API_URL_PATH_PARAM_ID"), QueryConstants.EQUAL));
                    String paramName = (String) reportPathParam.get("PATH_PARAM_NAME");
                    Long paramType = (Long) reportPathParam.get("PATH_PARAM_TYPE");
                    // type 4 goes to the headers, type 5 to the query string, others are attribute mappings
                    if (4L == paramType.longValue()) {
                        request.getHeadersMap().put(paramName, (String) reportPathParam.get("PATH_PARAM_VALUE"));
                    } else if (5L == paramType.longValue()) {
                        request.getQueryMap().put(paramName, (String) reportPathParam.get("PATH_PARAM_VALUE"));
                    } else {
                        request.setAttributesMap(paramName, attribName);
                    }
                }

                if (param.get("TRANSFORMER_MODEL") != null) {
                    String v = (String) param.get("TRANSFORMER_MODEL");
                    JSONTransformer.updateTransformerModel(attribName, v, model, keyOrder);
                }
            }

            // A transformer is built from param models only when some were found.
            if (model.length() > 0 || keyOrder.size() > 0) {
                request.setJsonTransformer(new JSONTransformer(model, keyOrder));
            }

            Criteria transformCrit = new Criteria(Column.getColumn("O365RestAPIPathTransformers", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL);
            Row jtransformer = CommonUtil.getPersistenceLite().get("O365RestAPIPathTransformers", transformCrit).getRow("O365RestAPIPathTransformers");
            // A path-level transformer replaces any transformer set from the param models above.
            if (jtransformer != null) {
                String transformer = (String) jtransformer.get("TRANSFORMER");
                JSONTransformer jsonTransformer = new JSONTransformer(new JSONObject(transformer));
                request.setJsonTransformer(jsonTransformer);
            }

            Criteria payloadCrit = new Criteria(Column.getColumn("O365RestAPIPathPayload", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL);
            Row payload = CommonUtil.getPersistenceLite().get("O365RestAPIPathPayload", payloadCrit).getRow("O365RestAPIPathPayload");
            if (payload != null) {
                String payloadString = (String) payload.get("PAYLOAD");
                JsonObject jsonObject = CommandHandler.getCmdletAsPayload(payloadString);
                request.setPayload(jsonObject);
            }
        }

        request.setRelationShipType(pathRelationShipMap.get(currentRestAPIPathId));

        if (parentChildMap.get(currentRestAPIPathId) != null) {
            request.setChildRequest(getRestApiRequest(parentChildMap.get(currentRestAPIPathId), dObj, reportId, parentChildMap, accountId, pathRelationShipMap));
            request.setUrl(request.getRawUrl().replace("%select%", ""));
        } else {
            addSelectColumns(request, reportId);
        }

        return request;
    }

    /**
     * Non-native form: every column with a SERVER_TRANSFORMER_MODEL is used.
     */
    public static JSONTransformer getJSONTransformer(Long reportId) throws Exception {
        return getJSONTransformer(reportId, false);
    }

    /**
     * Builds a transformer from SERVER_TRANSFORMER_MODEL of the report's columns in COLUMN_INDEX
     * order, naming each by its Graph attribute name when present. For native requests only the
     * business-hours day and minute column types and models containing resolveObjectID are used.
     * Returns null when no column qualifies.
     */
    public static JSONTransformer getJSONTransformer(Long reportId, boolean isNative) throws Exception {
        JSONTransformer jsonTransformer = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365ReportColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "SERVER_TRANSFORMER_MODEL"), null, QueryConstants.NOT_EQUAL));

        if (isNative) {
            c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), new Object[]{Integer.valueOf(ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType()), Integer.valueOf(ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType())}, QueryConstants.IN).or(new Criteria(Column.getColumn("O365ReportColumnDetails", "SERVER_TRANSFORMER_MODEL"), "resolveObjectID", QueryConstants.CONTAINS)));
        }

        // Fetching both tables in one call brings each column's attribute row along, which the
        // per-row lookup below relies on.
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c);
        dataObject.sortRows("O365ReportColumnDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true)});
        if (!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("O365ReportColumnDetails");

            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();

            while (rows.hasNext()) {
                Row r = rows.next();

                Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), QueryConstants.EQUAL));

                String attrib = attribute.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribute.get("MS_GRAPH_ATTRIB_NAME") : (String) attribute.get("ATTRIB_NAME");

                String transformerModel = (String) r.get("SERVER_TRANSFORMER_MODEL");

                JSONTransformer.updateTransformerModel(attrib, transformerModel, model, keyOrder);

            }

            // updateTransformerModel may leave null entries in the key order; they are dropped
            // before building.
            keyOrder.removeAll(Collections.singleton(null));

            jsonTransformer = new JSONTransformer(model, keyOrder);
        }
        return jsonTransformer;

    }

    /**
     * Codes stored in RELATIONSHIP_TYPE and passed on to RestAPIRequest; getRelationShipType
     * returns null for an unknown code.
     */
    public static enum RelationShipType {
        CHILD(0),
        OPTIONAL_SIBLING(1),
        OPTIONAL_CHILD(2),
        UPDATE_REMOVED_MAP(3),;

        private static final Map<Integer, RelationShipType> LOOKUP = new HashMap<>();

        static {
            for (RelationShipType r : RelationShipType.values()) {
                LOOKUP.put(r.getRelationShipType(), r);
            }
        }

        Integer type;

        RelationShipType(int m) {
            this.type = m;
        }

        public static RelationShipType getRelationShipType(Integer module) {
            return LOOKUP.get(module);
        }

        public Integer getRelationShipType() {
            return this.type;
        }

    }

	/**
	 * Serves a paged popup of rows from the target type's table for one account. It may first
	 * generate the backing reports, then ANDs criteria for defaults, search, latest generation,
	 * delegation, managed state and deletion, counts the rows and reads one page. Columns flagged
	 * IS_UNIQUE give PK, IS_PREVIEW the display value. reportName, a unique column and a preview
	 * column are required, since each is dereferenced. Errors leave an empty or partial result.
	 */
	public static JSONObject getPopupReport(String targetType, JSONObject params) {
		JSONObject result = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			Long userId = params.getLong("USER_ID");
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
			Object[] dependantReportIds = null;
			JSONArray columns = params.has("ALL_COLUMNS") ? params.getJSONArray("ALL_COLUMNS")
					: TableSetterHandler.getUserColumnDetailsForTableId(TableSetterHandler.getTableIDFromName(targetType),
							null, false, false, rb);
			Boolean getAlternateData = false;
			if (targetType.equals("USERS")) {
				// For USERS, a column list whose first TABLE_NAME is not the license table
				// switches every key to its ALTERNATE_ form.
				getAlternateData = !ManageLicenseHandler.getTableName()
						.equalsIgnoreCase(columns.getJSONObject(0).optString("TABLE_NAME", null));
			}
			String reportNameKey 	  = getAlternateData ? "ALTERNATE_REPORT_NAME" : "REPORT_NAME";
			String columnNameKey 	  = getAlternateData ? "ALTERNATE_COLUMN_NAME" : "COLUMN_NAME";
			String tableNameKey  	  = getAlternateData ? "ALTERNATE_TABLE_NAME" 	: "TABLE_NAME";
			String queryConstantKey   = getAlternateData ? "ALTERNATE_QUERY_CONSTANT"  	: "QUERY_CONSTANT";
			String criteriaValueKey 	  = getAlternateData ? "ALTERNATE_VALUE" 	: "VALUE";

			String reportName = params.optString(reportNameKey, null);
			Long reportId = (reportName == null ? null : getReportId(params.optString(reportNameKey, null)));
			// DEPENDANT_REPORT_IDS, when given, replaces the single report both for generation and
			// for the running check.
			if (params.has("DEPENDANT_REPORT_IDS")) {
				dependantReportIds = CollectionUtil.toArray(params.getJSONArray("DEPENDANT_REPORT_IDS"));
			}
			else {
				dependantReportIds = new Object[] { reportId };
			}

			if (params.optBoolean("GENERATE_REPORT")) {

				// O365_DOMAINS refreshes domains directly instead of running reports.
				if (reportName.equalsIgnoreCase("O365_DOMAINS")) {
					Office365Handler.updateDomains(Office365Handler.getAccountDetails(accountId));
				}
				else {
					for (Object dependantReportId : dependantReportIds) {
						JSONObject reportProps = new JSONObject();
						reportProps.put("O365_ACCOUNT_ID", accountId);
						reportProps.put("USER_ID", userId);
						reportProps.put("IS_GRAPH", false);
						reportProps.put("REPORT_ID", Long.valueOf(dependantReportId.toString()));
						executeReport(reportProps);
					}
				}
			}

			String tableName = columns.getJSONObject(0).optString(tableNameKey, null);
			JSONObject previewColumn = null;
			JSONObject uniqueColumn = null;
			JSONObject defaultSortColumn = null;
			ArrayList<Column> selectColumns = new ArrayList<Column>();
			ArrayList<String> visibleColumns = new ArrayList<>();

			for (int index = 0; index < columns.length(); index++) {
				JSONObject column = columns.getJSONObject(index);

				if (column.optBoolean("IS_PREVIEW")) {
					previewColumn = column;
				}
				if (column.optBoolean("IS_UNIQUE")) {
					uniqueColumn = column;
				}
				if (column.optBoolean("IS_DEFAULT_SORT")) {
					defaultSortColumn = column;
				}
				// Preview requests select preview columns and others visible ones; the unique
				// column is always selected so PK can be filled.
				if (column.optBoolean(params.optBoolean("IS_PREVIEW") ? "IS_PREVIEW" : "IS_VISIBLE")
						|| column.optBoolean("IS_UNIQUE")) {
					selectColumns.add(Column.getColumn(tableName, column.optString(columnNameKey, null)));
				}
				if (column.optBoolean("IS_VISIBLE")) {
					visibleColumns.add(column.getString("COLUMN_NAME"));
				}
			}

			DBUtil.getSelectColumnList(tableName, CollectionUtil.toArray(columns, columnNameKey));
			Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId,
					QueryConstants.EQUAL);
			Criteria defaultCriteria = null;

			if (params.has("DEFAULT_CRITERIA_MAP")) {
				JSONArray defaultCriteriaMap = params.getJSONArray("DEFAULT_CRITERIA_MAP");
				for (int i = 0; i < defaultCriteriaMap.length(); i++) {
					JSONObject criteriaDetails = defaultCriteriaMap.getJSONObject(i);
					// IN and NOT_IN values arrive as comma-separated text and are split; other
					// operators take the value as given.
					int queryConstant = criteriaDetails.getInt(queryConstantKey);
					Criteria c = new Criteria(Column.getColumn(tableName, criteriaDetails.optString(columnNameKey, null)),
							(queryConstant == QueryConstants.IN || queryConstant == QueryConstants.NOT_IN)
							? criteriaDetails.optString(criteriaValueKey, null).split(",")
									: criteriaDetails.get(criteriaValueKey),
									queryConstant);
					defaultCriteria = (defaultCriteria == null ? c : defaultCriteria.and(c));
				}
			}

			Criteria searchCriteria = null;
			if (params.has("SEARCH")) {
				JSONObject search = params.getJSONObject("SEARCH");
				for (Iterator keys = search.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					JSONObject column = JSONUtil.getJSONObject(columns, "COLUMN_ID", key);
					// Search is a substring match without case on each searched column, and all of
					// them are ANDed.
					Criteria c = new Criteria(Column.getColumn(tableName, column.optString(columnNameKey, null)),
							search.get(key), QueryConstants.CONTAINS, false);
					searchCriteria = (searchCriteria == null ? c : searchCriteria.and(c));
				}
			}

			Criteria generationCriteria = null;
			Boolean isGenerating = false;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

			if (!reportName.equalsIgnoreCase("O365_DOMAINS")) {
				for (Object runningReportId : dependantReportIds) {
					// If any dependent report is running for the user, IS_REPORT_RUNNING is set
					// and the generation lookup below gets false as its last flag.
					if (AbstractListener.isReportRunningForUser(userId, accountId, Long.valueOf(runningReportId.toString()), "_REPORT", null)) {
						isGenerating = true;
						break;
					}
				}

				Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null,
						!isGenerating);

				if (reportGenRow != null) {
					Long reportGenerationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
					// Versioned generations filter on GENERATION_ID at or after this generation;
					// unversioned ones join O365ObjectReportResult on the unique column.
					if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
						generationCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"),
								reportGenerationId, QueryConstants.GREATER_EQUAL);
					}
					else {
						generationCriteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
								reportGenerationId, QueryConstants.EQUAL);
						query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
								new String[] { uniqueColumn.optString(columnNameKey, null) },
								new String[] { uniqueColumn.optString(columnNameKey, null) }, Join.INNER_JOIN));
					}
				}
			}

			Criteria delegatedCriteria = null;
			JSONArray delegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
			HashSet<Long> delegatedVts = new HashSet<Long>();
			// delegatedVts stays empty unless DELEGATED_vTENANTS is used, or, without the VT v2
			// feature, a Long SELECTED_VTENANT is given for DOMAINS or UPN_FILTER targets.
			if ((FeatureUtil.isVTV2FeatureEnabled() && params.has("VT_UPN_FILTER")) || !params.has("DELEGATED_vTENANTS")) {
				if (!FeatureUtil.isVTV2FeatureEnabled() && (targetType.equalsIgnoreCase("DOMAINS") || targetType.equalsIgnoreCase("UPN_FILTER")) && params.has("SELECTED_VTENANT") && params.get("SELECTED_VTENANT") instanceof Long) {
					delegatedVts = new HashSet<Long>();
					delegatedVts.add(params.getLong("SELECTED_VTENANT"));
				}
			}else {
				delegatedVts = CollectionUtil.jsonArrayToLongHashSet(params.getJSONArray("DELEGATED_vTENANTS"));
			}

			// Tenant filtering applies only when virtual tenants are supported and the set lacks
			// the default tenant, which is checked with both a Long and an int key.
			if (VirtualTenantsHandler.isVirtualTenantSupported() && delegatedVts.size() > 0
					&& !delegatedVts.contains(VirtualTenantsHandler.getDefaultVTenantId()) && !delegatedVts.contains(VirtualTenantsHandler.getDefaultVTenantId().intValue())) {
				// Domain-type targets filter on the unique column, mailboxes on the preview
				// column, and everything else through group criteria.
				if (targetType.equalsIgnoreCase("UPN_FILTER") || targetType.equalsIgnoreCase("DOMAINS")|| targetType.equalsIgnoreCase("DOMAIN_FILTER")) {
					delegatedCriteria = VirtualTenantsHandler.getVTDomainCriteria(delegatedVts, Column.getColumn(tableName, uniqueColumn.optString(columnNameKey, null)));
				}
				else if (targetType.equalsIgnoreCase("MAILBOXES")) {
					delegatedCriteria = VirtualTenantsHandler.getVTUserCriteria(delegatedVts, Column.getColumn(tableName, previewColumn.optString(columnNameKey, null)));
				}else {
					delegatedCriteria = VirtualTenantsHandler.getVTGroupCriteria(delegatedVts, Column.getColumn(tableName, uniqueColumn.optString(columnNameKey, null)));
				}
			}
			else if(!VirtualTenantsHandler.isVirtualTenantSupported() && (delegatedDomains.length() > 0)) {
				// Without tenant support, delegated domains restrict rows: domain targets by IN on
				// the domain list, other targets by a column ending in @domain for any delegated
				// domain, with null values also kept.
				String columnForDomainDelegation = params.has("COLUMN_NAME_FOR_DOMAIN_DELEGATION") ? params.optString("COLUMN_NAME_FOR_DOMAIN_DELEGATION", null) : previewColumn.optString(columnNameKey, null);
				if (targetType.equalsIgnoreCase("UPN_FILTER") || targetType.equalsIgnoreCase("DOMAINS") || targetType.equalsIgnoreCase("DOMAIN_FILTER")) {
					delegatedCriteria = new Criteria(Column.getColumn(tableName, columnForDomainDelegation), JSONUtil.getStringArray(delegatedDomains), QueryConstants.IN, false);
				}
				else {
					delegatedCriteria = new Criteria(Column.getColumn(tableName,columnForDomainDelegation), null,QueryConstants.EQUAL);
					for (int index = 0; index < delegatedDomains.length(); index++) {
						delegatedCriteria = delegatedCriteria.or(new Criteria(Column.getColumn(tableName, columnForDomainDelegation), "@" + delegatedDomains.optString(index, null), QueryConstants.ENDS_WITH, false));
					}
				}
			}

			Criteria managedCriteria = null;
			// Users and mailboxes are limited to MANAGED rows, and O365Mailboxes also drops
			// DiscoveryMailbox recipients, unless the request comes from the manage-license
			// feature.
			if (!params.optString("SOURCE").equals("MANAGE_LICENSE_FEATURE") && (targetType.equalsIgnoreCase("USERS") || targetType.equalsIgnoreCase("MAILBOXES"))) {
				managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"),
						true, QueryConstants.EQUAL);
				if ("O365Mailboxes".equalsIgnoreCase(tableName)) {
					managedCriteria = DBUtil.andCriteria(managedCriteria, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"DiscoveryMailbox", QueryConstants.NOT_EQUAL,false));
				}
			}

			Criteria deletedCriteria = null;
			String delColName = getDeleteColumnName(tableName);
			if (delColName != null) {
			    deletedCriteria = new Criteria(Column.getColumn(tableName, delColName), false, QueryConstants.EQUAL);
			}

			// DBUtil.andCriteria treats a null part as absent, so only the filters actually built
			// are combined.
			Criteria criteria = DBUtil.andCriteria(accountCriteria, defaultCriteria);
			criteria = DBUtil.andCriteria(criteria, searchCriteria);
			criteria = DBUtil.andCriteria(criteria, generationCriteria);
			criteria = DBUtil.andCriteria(criteria, delegatedCriteria);
			criteria = DBUtil.andCriteria(criteria, managedCriteria);
			criteria = DBUtil.andCriteria(criteria, deletedCriteria);

			if(FeatureUtil.isVTV2FeatureEnabled()){
				Criteria vtCriteria = ReportsActionHandler.getVTCriteria(params,ReportsActionHandler.getReportColumnsDO(reportId));
				criteria = DBUtil.andCriteria(criteria, vtCriteria);
			}


			query.addSelectColumns(selectColumns);
			if (defaultSortColumn != null) {
				query.addSortColumn(new SortColumn(Column.getColumn(tableName, defaultSortColumn.optString(columnNameKey, null)), true));
			}
			query.setCriteria(criteria);

			// The total is counted before the range is set so the page can be corrected against
			// it.
			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			// Example: 60 rows, 25 per page, page 3: start 51, range length 25, and END is 50 plus
			// the 10 rows read, so 60. With fewer rows than a page, the range length is the row
			// count.
			int recPerPage = navigation.has("RECORDS_PER_PAGE")
					? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))
							: 25;
					int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
					int maxPageNav = totalCount / recPerPage;
					if (pageNav == 0) {
						pageNav = 1;
					}
					if (pageNav < 0 || pageNav > maxPageNav) {
						if ((totalCount % recPerPage) == 0) {
							pageNav = maxPageNav;
						} else {
							pageNav = maxPageNav + 1;
						}
					}

					int startCount = ((1 + (recPerPage * pageNav)) - recPerPage);
					Range r = new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount);
					query.setRange(r);

					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query, connection);

					JSONArray dataArray = new JSONArray();
					while (dataSet.next()) {
						JSONArray data = new JSONArray();
						JSONObject row = new JSONObject();
						for (Column column : selectColumns) {
							String columnName = column.getColumnName();
							Object columnValue = dataSet.getAsString(columnName);

							// The unique column fills PK and, when it names a
							// REFERENCE_OBJECT_NAME, a reference object; its value goes into DATA
							// only when the column is visible or SHOW_UNIQUE_COLUMN is true.
							if (uniqueColumn.optString(columnNameKey, null).equals(columnName)) {
								row.put("PK", columnValue);
								if (uniqueColumn.has("REFERENCE_OBJECT_NAME")) {
									JSONObject refernceObject = new JSONObject();
									refernceObject.put(tableNameKey, uniqueColumn.optString(tableNameKey, null));
									refernceObject.put(columnNameKey, uniqueColumn.optString(columnNameKey, null));
									refernceObject.put("COLUMN_VALUE", columnValue);
									refernceObject.put("TARGET_TYPE",targetType);
									row.put(uniqueColumn.optString("REFERENCE_OBJECT_NAME", null), refernceObject);
								}
								if (visibleColumns.contains(columnName)) {
									data.put(columnValue);
								} else if (params.has("SHOW_UNIQUE_COLUMN") && params.optBoolean("SHOW_UNIQUE_COLUMN")) {
									data.put(columnValue);
								}
							} else if (previewColumn.optString(columnNameKey, null).equals(columnName)) {
								row.put("UNIQUE_DISPLAY_VALUE", columnValue);
								data.put(columnValue);
							} else {
								data.put(columnValue);
							}
						}
						row.put("DATA", data);
						row.put("TARGET_TYPE",targetType);
						dataArray.put(row);
					}

					navigation.put("START", (totalCount < 1 ? 0 : startCount));
					navigation.put("END", (totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + dataArray.length()));
					navigation.put("TOTAL", totalCount);
					navigation.put("RECORDS_PER_PAGE", recPerPage);
					navigation.put("PAGE", pageNav);

					result.put("DATA", dataArray);
					result.put("NAVIGATION", navigation);
					result.put("IS_REPORT_RUNNING", isGenerating);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		} finally{
			DBUtil.safeClose(connection, dataSet);
		}
		return result;
	}

	/**
	 * Retrieves name of the column that is used to mark a row as deleted.
	 * @param tableName Table Name
	 * @return Name of the delete column, or null if the table has none
	 */
	public static String getDeleteColumnName(String tableName) {
		// Names compare without case; any other table has no delete column.
		if (tableName.equalsIgnoreCase("O365Users") || tableName.equalsIgnoreCase("O365UserLicenseAssignmentDetails") || (tableName.equalsIgnoreCase("O365Contacts")) || (tableName.equalsIgnoreCase("O365Groups")) || (tableName.equalsIgnoreCase("O365GroupMembers"))) {
			return "IS_DELETED";
		} else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
			return "DELETED";
		}
		return null;
	}

	/**
	 * Builds a criteria on the report base table names from the product params of the account.
	 * <ul>
	 * 	<li><tt>DUPLICATES_PROCESSED_TABLES</tt> - tables listed here are excluded.</li>
	 * 	<li><tt>TABLES_SELECTED_FOR_DUPLICATES_PROCESSING</tt> - only tables listed here are included.</li>
	 * </ul>
	 * @param paramObj Product Param data object
	 * @param accountId Office 365 Account ID
	 * @return Criteria, or null if no such params exist.
	 * @throws Exception
	 */
	private static Criteria getCriteriaExcludingProcessedTables(DataObject paramObj, Long accountId) throws Exception {
		Criteria criteria = null;
		// Both params may apply, and they are ANDed. Example: processed [O365Users] and selected
		// [O365Users, O365Groups] leave only O365Groups.
		if(!paramObj.isEmpty()) {
			Criteria paramCrit = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			paramCrit = paramCrit.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "DUPLICATES_PROCESSED_TABLES", QueryConstants.EQUAL));
			Row row = paramObj.getRow("O365ProductParams", paramCrit);
			if (row != null) {
				String paramValue = (String) row.get("PARAM_VALUE");
				if(paramValue != null) {
					List<String> processedTables = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
					criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), processedTables.toArray(), QueryConstants.NOT_IN, false),criteria);
				}
			}

			paramCrit = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			paramCrit = paramCrit.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "TABLES_SELECTED_FOR_DUPLICATES_PROCESSING", QueryConstants.EQUAL));
			row = paramObj.getRow("O365ProductParams", paramCrit);
			if (row != null) {
				String paramValue = (String) row.get("PARAM_VALUE");
				if(paramValue != null) {
					List<String> processedTables = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
					criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), processedTables.toArray(), QueryConstants.IN, false),criteria);
				}
			}
		}
		return criteria;
	}

    /**
     * Runs only when one of three flag params holds "true". Phase one holds every account's
     * candidate base tables in baseTableList and stores them as
     * TABLES_SELECTED_FOR_DUPLICATES_PROCESSING; phase two removes duplicates per account, then
     * Exchange admin activity duplicates when the account has generations after the cutoff, and
     * releases that account's holds. The flags are set to false at the end, so an exception leaves
     * them set.
     */
    public static void handlingToRemoveDuplicates()
    {
        try
        {
            Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"),
                new String[]{"4328_HOTFIX","4330_HOTFIX","4514_HOTFIX","TABLES_SELECTED_FOR_DUPLICATES_PROCESSING","DUPLICATES_PROCESSED_TABLES"}, QueryConstants.IN);
            DataObject paramObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", paramCriteria);

            String hotfix4328Value = null;
            String hotfix4330Value = null;
            String hotfix4514Value = null;
            if(!paramObj.isEmpty())
            {
                Row row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4328_HOTFIX", QueryConstants.EQUAL));
                if (row != null)
                {
                    hotfix4328Value = (String) row.get("PARAM_VALUE");
                }

                row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4330_HOTFIX", QueryConstants.EQUAL));
                if (row != null)
                {
                    hotfix4330Value = (String) row.get("PARAM_VALUE");
                }

                row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4514_HOTFIX", QueryConstants.EQUAL));
                if (row != null)
                {
                    hotfix4514Value = (String) row.get("PARAM_VALUE");
                }
            }

            // Any value other than the exact string true counts as off.
            if(!"true".equals(hotfix4328Value) && !"true".equals(hotfix4330Value) && !"true".equals(hotfix4514Value))
            {
                return;
            }

            Map<Long, JSONObject> accounts = Office365Handler.getAccountsCache();
            // Generation rows after a constant cutoff time, of any report; an account with at
            // least one also gets o365exchangeadminactivity held and processed.
            DataObject generationDetails = getEAAGenerationDetails();
            Map<Long, List<String>> heldTables = new HashMap<>();
            for (Long accountId : accounts.keySet())
            {
                SelectQuery selectQuery = getDuplicateTablesQuery(accountId,paramObj);
                DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
                List<String> baseTables = new ArrayList<>();
                Iterator<Row> reports = dataObject.getRows("O365Reports");
                while (reports.hasNext())
                {
                    // Names are lower-cased before holding, the same form the release calls pass.
                    String baseTable = ((String)reports.next().get("BASE_TABLE_NAME")).toLowerCase();
                    if(!baseTables.contains(baseTable))
                    {
                        baseTables.add(baseTable);
                        setOrRemoveBaseTableList(accountId,baseTable,true);
                    }
                }
                if (baseTables.size() > 0)
                {
                    // The list is written with List.toString, giving bracketed comma-separated
                    // text that getCriteriaExcludingProcessedTables later parses as a JSON array.
                    ProductHandler.setParam("TABLES_SELECTED_FOR_DUPLICATES_PROCESSING", accountId, null, baseTables.toString());
                }

                Row row = generationDetails.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                if(row != null)
                {
                    baseTables.add("o365exchangeadminactivity");
                }

                for (String table : baseTables)
                {
                    // Holding again has no further effect, since setOrRemoveBaseTableList skips
                    // names already present.
                    setOrRemoveBaseTableList(accountId, table, true);
                }
                heldTables.put(accountId, baseTables);
            }

            for (Long accountId : accounts.keySet())
            {
                logger.log(Level.INFO, "DB :: Duplicate handling for account -> " + accountId + " started.");
                // paramObj was read before phase one wrote its param, so this query matches the
                // one built in phase one.
                handlingToRemoveDuplicatesForAccount(accountId, getDuplicateTablesQuery(accountId,paramObj));

                Row row = generationDetails.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                if(row != null)
                {
                    removeExchangeAdminActivityDuplicates(accountId);
                }

                // The tables held for an account are released only after both its removal steps have finished.
                for (String table : heldTables.getOrDefault(accountId, new ArrayList<>()))
                {
                    setOrRemoveBaseTableList(accountId, table, false);
                }
                logger.log(Level.INFO, "DB :: Duplicate handling for account -> " + accountId + " completed.");
            }

            // Each flag is cleared only if it was on.
            if("true".equals(hotfix4328Value))
            {
                ProductHandler.setParam("4328_HOTFIX", null, null, "false");
            }

            if("true".equals(hotfix4330Value))
            {
                ProductHandler.setParam("4330_HOTFIX", null, null, "false");
            }

            if("true".equals(hotfix4514Value))
            {
                ProductHandler.setParam("4514_HOTFIX", null, null, "false");
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Exception while handling duplicates removal ->",e);
        }
    }

    /**
     * Selects visible reports identified by HASH_ID whose base table has unique-id attribute
     * columns of a given set of data type codes and which have a generation for the account at or
     * after a constant cutoff time, ordered by base table. The processed and selected table params
     * narrow the set, and Elasticsearch setups keep only reports without a result index.
     */
    private static SelectQuery getDuplicateTablesQuery(Long accountId,DataObject paramObj) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
        selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID", "BASE_TABLE_NAME"}, new String[]{"REPORT_ID", "RESULT_TABLE_NAME"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportGenerationDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "*"));

        Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, QueryConstants.EQUAL); // unique_id:true
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), new Object[]{4000, 4001, 4002, 2404}, QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "IS_HIDDEN"), false, QueryConstants.EQUAL)); // hidden_field:false
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "OBJECT_IDENTIFIER_COLUMN_NAME"), "HASH_ID", QueryConstants.EQUAL)); // identifier:hash_id

        Criteria genCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), 1583778600000L, QueryConstants.GREATER_EQUAL);
        genCrit = genCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        criteria = criteria.and(genCrit); // gen_time & account_id

        selectQuery.addSortColumn(new SortColumn("O365Reports", "BASE_TABLE_NAME", true));

        //criteria to remove the reports which are already processed
        criteria = DBUtil.andCriteria(criteria, getCriteriaExcludingProcessedTables(paramObj,accountId));
        if (ProductHandler.isESEnabled){
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"), null, QueryConstants.EQUAL));
        }

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
        Criteria subCrit = new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), "O365ObjectReportResult", QueryConstants.EQUAL);
        subCrit = subCrit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), -1, QueryConstants.NOT_EQUAL));
        subQuery.setCriteria(subCrit);
        subQuery.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
        DerivedColumn dc = new DerivedColumn("REPORT_ID", subQuery);
        // The NOT_IN test excludes the reports returned by the subquery from cleanup.
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), dc, QueryConstants.NOT_IN));
        selectQuery.setCriteria(criteria);

        return selectQuery;
    }
    
    /**
     * Removes or rehashes duplicate rows of each selected report's base table for one account. A
     * table already in DUPLICATES_PROCESSED_TABLES is skipped. Rows whose unique columns are all
     * non-null are read in HASH_ID order, 500 at a time; each row's unique values are hashed two
     * ways and dbHandlingForDateDataType decides whether it is deleted or its HASH_ID rewritten.
     * Finished tables are recorded in the param and released from baseTableList.
     */
    private static void handlingToRemoveDuplicatesForAccount(Long accountId, SelectQuery selectQuery) {
        Logger logger = Logger.getLogger("O365Logger");
        try {
            List<String> processedTableList = new ArrayList<>();
            Criteria c = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"),
                    accountId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"),
                    "DUPLICATES_PROCESSED_TABLES",
                    QueryConstants.EQUAL));
            DataObject paramObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", c);
            if (!paramObj.isEmpty()) {
                Row row = paramObj.getRow("O365ProductParams");
                if (row != null) {
                    String paramValue = (String) row.get("PARAM_VALUE");
                    if (paramValue != null) {
                        processedTableList = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
                    }
                }
            }
            logger.finest("Select query to select reports for duplicate handling for account :: " + accountId + " -> "
                    + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator<Row> rows = dO.getRows("O365Reports");
            List<String> processedMailTraceDetailReports = new ArrayList<>();
            while (rows.hasNext()) {
                Row r = rows.next();
                String baseTable = (String) r.get("BASE_TABLE_NAME");
                String reportName = (String) r.get("REPORT_NAME");
                String objectType = (String) r.get("OBJECT_TYPE");
                Object reportId = r.get("REPORT_ID");
                // Several reports can share a base table; once it is recorded below, later reports
                // of that table skip it.
                if (processedTableList.contains(baseTable)) {
                    continue;
                }
                if (baseTable.equalsIgnoreCase("O365MailTraceDetails")) {
                    processedMailTraceDetailReports.add(reportName);
                }
                logger.log(Level.INFO, "handling -> " + baseTable + " for report -> " + reportId);
                Criteria hashColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"),
                        reportId, QueryConstants.EQUAL);
                hashColCrit = hashColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"),
                        true, QueryConstants.EQUAL));
                DataObject columnsDo = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ReportColumnDetails",
                        hashColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
                        baseTable, QueryConstants.EQUAL)));
                try {
                    // The sign-in, directory and mail trace log tables are first trimmed,
                    // regenerated and checked for duplicates with a GROUP BY before any batch
                    // runs.
                    boolean aadCondition = baseTable.equals("O365AADSigninLogs") || baseTable.equals("O365AADDirectoryLogs")
                            || baseTable.equals("O365MailTrace");
                    Criteria accountCrit = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"),
                            accountId, QueryConstants.EQUAL);
                    // Sorting by UNIQUE_ID_ATTRIB_INDEX sets the order in which column values are
                    // concatenated into the hash strings.
                    columnsDo.sortRows("O365ReportColumnDetails", new SortColumn[]{new SortColumn("O365ReportColumnDetails",
                        "UNIQUE_ID_ATTRIB_INDEX", true)});
                    Iterator<Row> columnDetails = columnsDo.getRows("O365ReportColumnDetails");
                    SelectQuery baseTableQuery = new SelectQueryImpl(Table.getTable(baseTable));
                    List<DBColumn> uniqueColumns = new ArrayList<>();
                    Criteria criteria = accountCrit;
                    while (columnDetails.hasNext()) {
                        Row column = columnDetails.next();
                        String columnName = (String) column.get("RESULT_COLUMN_NAME");
                        Long type = (Long) column.get("COLUMN_DATA_TYPE");
                        DBColumn dbColumn = new DBColumn(baseTable, columnName);
                        dbColumn.setDataType(ColumnDataType.getColumnDataType(type));
                        uniqueColumns.add(dbColumn);
                        baseTableQuery.addSelectColumn(dbColumn);
                        criteria = criteria.and(new Criteria(dbColumn, null, QueryConstants.NOT_EQUAL));
                    }
                    logger.log(Level.INFO, "Total no. of rows in " + baseTable + " = "
                            + DBUtil.getCount(baseTable, criteria));
                    baseTableQuery.addSelectColumn(Column.getColumn(baseTable, "HASH_ID"));
                    baseTableQuery.addSortColumn(new SortColumn(Column.getColumn(baseTable, "HASH_ID"), true));
                    baseTableQuery.setCriteria(criteria);
                    int startIndex = 0;
                    boolean flag = true;
                    int rangeCount = 500;
                    boolean duplicatesFound = true;
                    // For the log tables, GROUP BY the unique columns with COUNT above 1 finds
                    // duplicate groups; an empty result skips the batch loop for that table.
                    if (aadCondition) {
                        SelectQuery sQ = new SelectQueryImpl(Table.getTable(baseTable));
                        Column countColumn = new Column(null, "*").count();
                        countColumn.setColumnAlias("COUNT");
                        GroupByClause groupByClause = new GroupByClause(uniqueColumns,
                                new Criteria(countColumn, 1, QueryConstants.GREATER_THAN));
                        sQ.setGroupByClause(groupByClause);
                        sQ.addSelectColumn(countColumn);
                        sQ.setCriteria(accountCrit);
                        DataSet ds = null;
                        Connection con = null;
                        // Old rows are deleted and the report regenerated before the duplicate
                        // check runs.
                        deleteData(baseTable, accountId);
                        if (baseTable.equals("O365MailTrace")) {
                            List<String> generatedReports = new ArrayList<>();
                            Criteria cri = new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"),
                                    "O365MailTrace", QueryConstants.EQUAL);
                            Iterator<Row> mailTraceRows = dO.getRows("O365Reports", cri);
                            DataObject mailTraceReportsObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports", cri);
                            while (mailTraceRows.hasNext()) {
                                Row mailTraceRow = mailTraceRows.next();
                                String mailTraceReportName = (String) mailTraceRow.get("REPORT_NAME");
                                if (mailTraceRow.get("PARENT_REPORT_NAME") != null) {
                                    mailTraceReportName = (String) mailTraceRow.get("PARENT_REPORT_NAME");
                                }
                                // Mail trace variants map to MAIL_TRAFFIC_SUBJECT, so each target
                                // report runs once.
                                String repName = getMailTraceReportToGenerate(mailTraceReportName);
                                if (generatedReports.contains(repName)) {
                                    continue;
                                }
                                Long reportIdToGenerate = (Long) mailTraceReportsObj.getRow("O365Reports",
                                        new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), repName,
                                        QueryConstants.EQUAL)).get("REPORT_ID");
                                JSONObject props = new JSONObject();
                                props.put("REPORT_ID", reportIdToGenerate);
                                props.put("O365_ACCOUNT_ID", accountId);
                                props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                                ReportsJob reportsJob = executeReport(props);
                                logger.info("Report generated via dupliate handling. Report id -> " + reportIdToGenerate
                                        + " :: Account id -> " + accountId);
                                logger.info("report job -> " + reportsJob);
                                generatedReports.add(repName);
                            }
                        } else {
                            JSONObject props = new JSONObject();
                            props.put("REPORT_ID", reportId);
                            props.put("O365_ACCOUNT_ID", accountId);
                            props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                            ReportsJob reportsJob = executeReport(props);
                            logger.info("Report generated via dupliate handling. Report id -> " + reportId + " :: Account id -> "
                                    + accountId);
                            logger.info("report job -> " + reportsJob);
                        }
                        try {
                            RelationalAPI relationalAPI = RelationalAPI.getInstance();
                            con = relationalAPI.getConnection();
                            logger.log(Level.INFO, "Group by query for " + baseTable + " -> " + relationalAPI.getSelectSQL(sQ));
                            ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
                            if (!ds.next()) {
                                logger.log(Level.INFO, "No duplicates for table -> " + baseTable);
                                duplicatesFound = false;
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while executing group by query for " + baseTable
                                    + " in duplicate handling.", e);
                        } finally {
                            DBUtil.safeClose(con, ds);
                        }
                    }
                    // Each pass reads up to rangeCount rows from startIndex, handles them, and
                    // writes deletions and rehashes in one update.
                    while (flag && duplicatesFound) {
                        Range range = new Range(startIndex, rangeCount);
                        baseTableQuery.setRange(range);
                        DataObject baseTableObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(baseTableQuery);
                        int count = baseTableObject.size(baseTable);
                        if (count <= 0) {
                            flag = false;
                            continue;
                        }
                        Iterator<Row> baseTableRows = baseTableObject.getRows(baseTable);
                        List hashToBeDeleted = new ArrayList();
                        int deletedCount = 0;
                        int updatedCount = 0;
                        try {
                            while (baseTableRows.hasNext()) {
                                Row baseTableRow = baseTableRows.next();
                                Criteria findDupCrit = null;
                                String oldHasHString = "";
                                String newHashString = "";
                                for (int t = 0; t < uniqueColumns.size(); ++t) {
                                    DBColumn col = uniqueColumns.get(t);
                                    ColumnDataType type = col.getColumnDataType();
                                    boolean condition = type == ColumnDataType.DATETIME || type == ColumnDataType.GMT_DATE
                                            || type == ColumnDataType.DATETIME_UTC_STRING;
                                    if (condition) {
                                        // Date columns go back to the form used by the older hash:
                                        // ToDate for Graph reports, ToMillis otherwise; other
                                        // columns are appended as they are. The new-style string
                                        // appends every raw value.
                                        if ("MS_GRAPH_REPORT".equals(objectType)) {
                                            oldHasHString += reverseDataCustomizer("ToDate", baseTableRow.get(col.getColumnName()).toString());
                                        } else {
                                            oldHasHString += reverseDataCustomizer("ToMillis", baseTableRow.get(col.getColumnName()).toString());
                                        }
                                    } else {
                                        oldHasHString += baseTableRow.get(col.getColumnName());
                                    }
                                    newHashString += baseTableRow.get(col.getColumnName());
                                    findDupCrit = DBUtil.andCriteria(findDupCrit, new Criteria(col,
                                            baseTableRow.get(col.getColumnName()),
                                            QueryConstants.EQUAL));
                                }
                                // The stored HASH_ID is compared with the SHA-256 hex of the
                                // raw-value string.
                                String newHash = DigestUtils.sha256Hex(newHashString);
                                updatedCount += dbHandlingForDateDataType(aadCondition, hashToBeDeleted, baseTable, newHash, oldHasHString,
                                        accountCrit, findDupCrit, baseTableObject, baseTableRow);
                            }
                            deletedCount = hashToBeDeleted.size();
                            if (deletedCount > 0) {
                                baseTableObject.deleteRows(baseTable, new Criteria(Column.getColumn(baseTable, "HASH_ID"),
                                        hashToBeDeleted.toArray(), QueryConstants.IN));
                            }
                            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(baseTableObject);
                        } catch (DataAccessException e) {
                            // A DataAccessException retries the same start with half the batch
                            // size. Example: a failed batch of 500 retries with 250, then 125, and
                            // so on; when the half reaches 0 the batch counts as handled with no
                            // changes.
                            rangeCount = count / 2;
                            if (rangeCount > 0) {
                                logger.log(Level.SEVERE, "Exception in batch : " + startIndex + " -> "
                                        + (startIndex + count) + ". Hence retrying with low range count : "
                                        + startIndex + " -> " + (startIndex + rangeCount), e);
                                continue;
                            }
                            deletedCount = 0;
                            updatedCount = 0;
                            logger.log(Level.SEVERE, "Exception in batch : " + startIndex + " -> " + (startIndex + count), e);
                        } catch (Exception e) {
                            deletedCount = 0;
                            updatedCount = 0;
                            logger.log(Level.SEVERE, "Exception in batch : " + startIndex + " -> " + (startIndex + count), e);
                        }
                        rangeCount = 500;
                        // Only rows left in place are stepped over: deleted rows leave the order
                        // and rehashed rows get new keys that sort elsewhere. Example: 500 read,
                        // 20 deleted and 30 rehashed advance startIndex by 450.
                        startIndex += count - (deletedCount + updatedCount);
                        logger.log(Level.INFO, "No. of rows processed in " + baseTable + " = " + count);
                        logger.log(Level.INFO, "No. of duplicate rows removed in " + baseTable + " = " + deletedCount);
                        logger.log(Level.INFO, "No. of duplicate rows updated in " + baseTable + " = " + updatedCount);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while handling duplicates for :: basetable -> " + baseTable
                            + " :: report id -> " + reportId);
                }
                Criteria cri = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),
                        processedMailTraceDetailReports.toArray(), QueryConstants.NOT_IN);
                cri = cri.and(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"),
                        "O365MailTraceDetails", QueryConstants.EQUAL));
                // O365MailTraceDetails counts as done only when no report of that table in dO is
                // outside the list handled so far; other tables are recorded at once.
                if (!processedTableList.contains(baseTable) && (!baseTable.equalsIgnoreCase("O365MailTraceDetails")
                        || dO.getRow("O365Reports", cri) == null)) {
                    processedTableList.add(baseTable);
                    if (processedTableList.size() > 0) {
                        ProductHandler.setParam(
                                "DUPLICATES_PROCESSED_TABLES",
                                accountId, null, processedTableList.toString());
                    }
                    // The hold is released with the lower-cased name it was set with.
                    setOrRemoveBaseTableList(accountId, baseTable.toLowerCase(), false);
                }
                logger.log(Level.INFO, "handled -> " + baseTable + " for report -> " + reportId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling duplicates for account id -> " + accountId, e);
        }
    }

    /**
     * Maps five mail trace report names to MAIL_TRAFFIC_SUBJECT; any other name comes back
     * unchanged.
     */
    private static String getMailTraceReportToGenerate(String repName) {
        String rName = null;
        switch (repName) {
            case "MAIL_TRAFFIC_SUBJECT":
            case "MAIL_SENT_BY_SHARED_MAILBOX":
            case "MAIL_RECEIVED_BY_SHARED_MAILBOX":
            case "UNDELIVERED":
            case "DISTRIBUTION_MAIL_SUBJECT": {
                rName = "MAIL_TRAFFIC_SUBJECT";
                break;
            }
            default: {
                rName = repName;
                break;
            }
        }
        return rName;
    }

    /**
     * Returns 1 when it rewrote the row's HASH_ID and 0 otherwise; rows to delete are appended to
     * hashToBeDeleted.
     */
    private static Long dbHandlingForDateDataType(boolean aadCondition, List hashToBeDeleted, String baseTable, String newHash, String oldHasHString,
            Criteria accountCrit, Criteria findDupCrit, DataObject baseTableObject, Row baseTableRow) throws Exception {
        // Rows whose stored hash is not the raw-value hash are left alone, except in the sign-in
        // and directory log tables, where every row is checked.
        if (!newHash.equals(baseTableRow.get("HASH_ID")) && (!aadCondition || baseTable.equals("O365MailTrace"))) {
            return Long.valueOf(0L);
        }
        Long updatedCount = 0L;
        // A duplicate is another row of the account with the same unique values, a different
        // HASH_ID, and not already marked in this batch; excluding marked rows keeps one copy of
        // each group.
        findDupCrit = findDupCrit.and(new Criteria(Column.getColumn(baseTable, "HASH_ID"),
                baseTableRow.get("HASH_ID"), QueryConstants.NOT_EQUAL));
        findDupCrit = findDupCrit.and(new Criteria(Column.getColumn(baseTable, "HASH_ID"),
                hashToBeDeleted.toArray(), QueryConstants.NOT_IN));
        DataObject dupCheckDo = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(baseTable, findDupCrit.and(accountCrit));
        if (!dupCheckDo.isEmpty()) {
            hashToBeDeleted.add(baseTableRow.get("HASH_ID"));
        } else if (!aadCondition) {
            ++updatedCount;
            baseTableRow.set("HASH_ID", DigestUtils.sha256Hex(oldHasHString));
            baseTableObject.updateRow(baseTableRow);
        }
        return updatedCount;
    }

    /**
     * Deletes the account's rows older than the table's window: 31 days on CREATED_DATETIME for
     * sign-in logs, 31 days on ACTIVITY_DATETIME for directory logs, 7 days on RECEIVED for mail
     * trace. Other tables are left untouched.
     */
    private static void deleteData(String baseTable, Long accountId) throws Exception {
        String critColumnName = null;
        Long days = null;
        switch (baseTable) {
            case "O365AADSigninLogs": {
                critColumnName = "CREATED_DATETIME";
                days = 31L;
                break;
            }
            case "O365AADDirectoryLogs": {
                critColumnName = "ACTIVITY_DATETIME";
                days = 31L;
                break;
            }
            case "O365MailTrace": {
                critColumnName = "RECEIVED";
                days = 7L;
                break;
            }
            default: {
                return;
            }
        }
        Object value = new Timestamp(System.currentTimeMillis() - CommandHandler.daysToMillisecs(days).longValue());
        Criteria c = new Criteria(Column.getColumn(baseTable, critColumnName), value, QueryConstants.LESS_THAN);
        c = c.and(new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"),
                accountId, QueryConstants.EQUAL));
        logger.log(Level.INFO, days + " days data going to be deleted in " + baseTable + ". Count to be deleted = "
                + DBUtil.getCount(baseTable, c));
        com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(c);
    }

    
    /**
     * Parses yyyy-MM-dd HH:mm:ss in the JVM's default zone. ToMillis returns epoch milliseconds as
     * text; ToDate returns the yyyy-MM-dd date in UTC, which can be a different day from the
     * parsed one near midnight. DateFormat.parse ignores trailing text such as fractional seconds.
     * Any other type returns null.
     */
    private static Object reverseDataCustomizer(String type, String data) throws Exception {
        Object rawData = null;
        switch (type) {
            case "ToMillis" : {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = dateFormat.parse(data);
                rawData = String.valueOf(date.getTime());
                break;
            }
            case "ToDate" : {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = dateFormat.parse(data);
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                rawData = formatter.format(date);
                break;
            }
        }
        return rawData;
    }

    /**
     * Returns the URL rows that a report's REST paths use, matched on either the path or its
     * leading path, together with the report's id and OBJECT_TYPE.
     */
    private static DataObject getAPPTokenBasedReportDO(Long reportId) throws Exception {
        String reportRestAPITable = "O365ReportRestAPIs";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(reportRestAPITable));
        Criteria joinCrit = new Criteria(
                Column.getColumn(reportRestAPITable, "REST_API_URL_PATH_ID"),
                Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"),
                QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(reportRestAPITable,
                        "REST_API_LEADING_URL_PATH_ID"),
                        Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"),
                        QueryConstants.EQUAL));
        selectQuery.addJoin(new Join(reportRestAPITable,
                "O365RestAPIURLPaths",
                joinCrit, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("O365RestAPIURLPaths",
                "O365RestAPIURLs",
                new String[]{
                        "REST_API_URL_ID"
                },
                new String[]{
                        "REST_API_URL_ID"
                }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(reportRestAPITable, "O365Reports",
                new String[]{
                        "REPORT_ID"
                },
                new String[]{
                        "REPORT_ID"
                }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
        Criteria criteria = new Criteria(Column.getColumn(reportRestAPITable, "REPORT_ID"), reportId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
    }

    /**
     * Gets whether only CBA App token based report or not
     *
     * @param reportId Report id
     * @return boolean value
     */
    public static boolean isOnlyCBAAppTokenBasedReport(Long reportId) {
        // An empty join means the report has no REST API rows, so false; otherwise true when any
        // URL is of the certificate token type.
        try {
            DataObject dataObject = getAPPTokenBasedReportDO(reportId);
            if (dataObject.isEmpty()) {
                return false;
            }
            return dataObject.getRow("O365RestAPIURLs",
                    new Criteria(Column.getColumn("O365RestAPIURLs", "REST_API_URL_TYPE"),
                            RestAPIUtil.APPLICATION_CERT_TOKEN_URL,
                            QueryConstants.EQUAL)) != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isOnlyCBAAppTokenBasedReport :: ", e);
            return false;
        }
    }

    /**
     * Gets whether only App token based report or not
     *
     * @param reportId Report id
     * @return boolean value
     */
    public static boolean isOnlyAppTokenBasedReport(Long reportId) {
        // True when the report has REST rows and none uses a user token URL; no REST rows, or an
        // error, gives false.
        try {
            DataObject dataObject = getAPPTokenBasedReportDO(reportId);
            if (dataObject.isEmpty()) {
                return false;
            }
            return dataObject.getRow("O365RestAPIURLs",
                    new Criteria(Column.getColumn("O365RestAPIURLs", "REST_API_URL_TYPE"),
                            RestAPIUtil.USER_TOKEN_URL,
                            QueryConstants.EQUAL)) == null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in RestAPIUtil.isAppTokenBasedReport()", e);
            return false;
        }
    }
	
	/**
	 * Lists profile ids linked to the report, resolved to the parent report for saved reports
	 * without a proxy, to the proxy report when PROXY_REPORT_NAME is set, or to itself. When a
	 * query profile row exists, its id is written into props as QUERY_PROFILE_ID, which
	 * executeReport reads. Errors give the list built so far.
	 */
	public static ArrayList<Long> getProfilesForReport(Row reportRow, JSONObject props)
	{
		ArrayList<Long> profileList = new ArrayList<>();
		DataObject dataObject;
		Row queryProfileRow;
		Row row;
		Iterator<Row> rows;
		try
		{
			Long reportId = (Boolean) (reportRow.get("IS_SAVED_REPORT")) && reportRow.get("PROXY_REPORT_NAME") == null ? ReportHandler.getReportId((String) reportRow.get("PARENT_REPORT_NAME")) : reportRow.get("PROXY_REPORT_NAME") != null ? ReportHandler.getReportId((String) reportRow.get("PROXY_REPORT_NAME")) : (Long) (reportRow.get("REPORT_ID"));
			SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportVsProfiles"));
			// The left join lets reports without a query-profile row still return their
			// profile rows.
			sql.addJoin(new Join("O365ReportVsProfiles", "O365ReportVsQueryProfiles", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365ReportVsProfiles", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			sql.setCriteria(criteria);
			// Column(null, "*") selects all columns of both joined tables.
			sql.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(sql);
			if (!dataObject.isEmpty())
			{
				rows = dataObject.getRows("O365ReportVsProfiles");
				while (rows.hasNext())
				{
					row = rows.next();
					profileList.add((Long) row.get("PROFILE_ID"));
				}
				queryProfileRow = dataObject.getRow("O365ReportVsQueryProfiles");
				if (queryProfileRow != null)
				{
					props.put("QUERY_PROFILE_ID", (Long) queryProfileRow.get("QUERY_PROFILE_ID"));
				}
			}
		}
		catch (final Exception e)
		{
			logger.log(Level.INFO, "Exception while getting Profile list for report : " + reportRow.get("REPORT_ID"), e);
		}
		return profileList;
	}
	
	/**
	 * Prepares matching data for rows about to be stored when the table's HANDLING property asks
	 * for it. DUPLICATE_HASH hashes each set of OLD_HASH_COLUMNS and maps every old hash to the
	 * row's HASH_ID; DUPLICATE_HASH_EAA maps three older identifier forms to OBJECT_ID. The result
	 * holds a criteria on those old keys, the map, and COLUMNS_TO_COMPARE. Other handling names,
	 * or any error, return null.
	 */
	public static JSONObject duplicateHandling(Hashtable<Object, DBTable.DBTableRow> rowsMap, DBTable table)
	{
		try
		{
			String tableName = table.getTableName();
			Hashtable<String, Integer> schema = table.getSchema();
			JSONObject retObj = new JSONObject();
			Criteria c = null;
			String handlingName = (String) table.getProperty("HANDLING");
			Set<Object> pks = rowsMap.keySet();
			switch (handlingName)
			{
				case "DUPLICATE_HASH":
					JSONObject oldHashVsNewHash = new JSONObject();
					List oldHashes = new ArrayList();
					JSONArray oldColumnsSet = (JSONArray) table.getProperty("OLD_HASH_COLUMNS");
					for (Object o : pks)
					{
						DBTable.DBTableRow r = rowsMap.get(o);
						Object[] values = r.getValues();
						for (int i = 0; i < oldColumnsSet.length(); i++)
						{
							JSONArray oldColumns = oldColumnsSet.getJSONArray(i);
							StringBuilder sb = new StringBuilder();
							for (int j = 0; j < oldColumns.length(); j++)
							{
								String oldCol = oldColumns.getString(j);
								// A column named DATE contributes only the text before its first
								// space.
								if (oldCol.equals("DATE"))
								{
									String v = values[schema.get(oldCol)].toString();
									v = v.substring(0, v.indexOf(" "));
									sb.append(v);
								}
								else
								{
									sb.append(values[schema.get(oldCol)]);
								}
							}
							String oldHash = DigestUtils.sha256Hex(sb.toString());
							oldHashes.add(oldHash);
							// When two rows produce the same old hash, their new hashes are stored
							// comma-joined under it.
							if (oldHashVsNewHash.has(oldHash))
							{
								String s = oldHashVsNewHash.getString(oldHash) + "," + values[schema.get("HASH_ID")];
								logger.info("multiple entries calculated same old hash -> " + oldHash + " " + s);
								oldHashVsNewHash.put(oldHash, s);
							}
							else
							{
								oldHashVsNewHash.put(oldHash, values[schema.get("HASH_ID")]);
							}
						}
					}
					c = DBUtil.orCriteria(c, new Criteria(Column.getColumn(tableName, "HASH_ID"), oldHashes.toArray(), QueryConstants.IN));
					retObj.put("MATCHING_CRITERIA", c);
					retObj.put("OLD_HASH_VS_NEW_HASH", oldHashVsNewHash);
					retObj.put("COLUMNS_TO_COMPARE", table.getProperty("COLUMNS_TO_COMPARE"));
					return retObj;
				case "DUPLICATE_HASH_EAA":
					oldHashVsNewHash = new JSONObject();
					oldHashes = new ArrayList();
					oldColumnsSet = (JSONArray) table.getProperty("OLD_HASH_COLUMNS");
					for (Object o : pks)
					{
						DBTable.DBTableRow r = rowsMap.get(o);
						Object[] values = r.getValues();
						for (int i = 0; i < oldColumnsSet.length(); i++)
						{
							JSONArray oldColumns = oldColumnsSet.getJSONArray(i);
							String oldCol = oldColumns.getString(0);
							// Three forms are collected: SHA-256 of the lower-cased column value,
							// the raw value, and SHA-256 of OBJECT_ID, each pointing to OBJECT_ID.
							String oldHash = DigestUtils.sha256Hex(values[schema.get(oldCol)].toString().toLowerCase());
							oldHashes.add(oldHash);
							oldHashVsNewHash.put(oldHash, values[schema.get("OBJECT_ID")]);
							oldHash = values[schema.get(oldCol)].toString();
							oldHashes.add(oldHash);
							oldHashVsNewHash.put(oldHash, values[schema.get("OBJECT_ID")]);
							oldHash = DigestUtils.sha256Hex(values[schema.get("OBJECT_ID")].toString());
							oldHashes.add(oldHash);
							oldHashVsNewHash.put(oldHash, values[schema.get("OBJECT_ID")]);
						}
					}
					c = DBUtil.orCriteria(c, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), oldHashes.toArray(), QueryConstants.IN));
					retObj.put("MATCHING_CRITERIA", c);
					retObj.put("OLD_HASH_VS_NEW_HASH", oldHashVsNewHash);
					retObj.put("COLUMNS_TO_COMPARE", table.getProperty("COLUMNS_TO_COMPARE"));
					return retObj;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "ReportHandler.duplicateHandling() -> " + table, e);
		}
		return null;
	}
	
	/**
	 * Computes once and caches report ids whose base table has an archive policy, then drops ids
	 * found among the O365ReportvsProfiles rows selected by the NOT_IN subquery. Nothing in this
	 * class clears the cache afterwards.
	 */
	public static List<Long> getArchiveSupportedReportIds()
	{
		DataObject archivableReportsDO, profileReportsDO;
		Row row;
		Iterator rows;
		Long reportId;
		try
		{
			if (archiveSupportedReportIds == null)
			{
				/**
				 * Select TABLE_NAME from O365TableArchivePolicy
				 */
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365TableArchivePolicy"));
				subQuery.addSelectColumn(Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"));
				DerivedColumn dc = new DerivedColumn("TABLES", subQuery);
				/**
				 * SELECT REPORT_ID FROM O365Reports WHERE BASE_TABLE_NAME in (Select TABLE_NAME from O365TableArchivePolicy)
				 */
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), dc, QueryConstants.IN, false));
				selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
				archivableReportsDO = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
				archiveSupportedReportIds = new ArrayList<>();
				if (!archivableReportsDO.isEmpty())
					{
					rows = archivableReportsDO.getRows("O365Reports");
					while (rows.hasNext())
					{
						row = (Row) rows.next();
						reportId = (Long) row.get("REPORT_ID");
						archiveSupportedReportIds.add(reportId);
					}
				}
				/**
				 * SELECT REPORT_ID FROM O365ReportVsQueryProfiles WHERE REPORT_ID in (Report Ids found above)
				 */
				SelectQuery selectQueryReports = new SelectQueryImpl(Table.getTable("O365ReportvsQueryProfiles"));
				selectQueryReports.setCriteria(new Criteria(Column.getColumn("O365ReportvsQueryProfiles", "REPORT_ID"), archiveSupportedReportIds.toArray(), QueryConstants.IN));
				selectQueryReports.addSelectColumn(Column.getColumn("O365ReportvsQueryProfiles", "REPORT_ID"));
				DerivedColumn derivedColumn = new DerivedColumn("O365ReportvsQueryProfiles",selectQueryReports);
				/**
				 * SELECT * FROM O365ReportvsProfiles WHERE REPORT_ID not in (Report Ids found in O365ReportVsQueryProfiles above)
				 */
				SelectQuery selectProfileReports = new SelectQueryImpl(Table.getTable("O365ReportvsProfiles"));
				// With NOT_IN, reports that have a query profile are kept, while
				// reports that have only plain profile rows are removed from the list.
				selectProfileReports.setCriteria(new Criteria(Column.getColumn("O365ReportvsProfiles", "REPORT_ID"), derivedColumn, QueryConstants.NOT_IN));
				selectProfileReports.addSelectColumn(Column.getColumn("O365ReportvsProfiles", "*"));
				profileReportsDO = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectProfileReports);
				if (!profileReportsDO.isEmpty())
				{
					rows = profileReportsDO.getRows("O365ReportvsProfiles");
					while (rows.hasNext())
					{
						row = (Row) rows.next();
						reportId = (Long) row.get("REPORT_ID");
						if (archiveSupportedReportIds.contains(reportId))
						{
							// List.remove(Object) is chosen because reportId is a Long, so the id
							// itself is removed, not an index.
							archiveSupportedReportIds.remove(reportId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			archiveSupportedReportIds = new ArrayList<>();
			logger.log(Level.INFO, "Unable to fetch Archive Supported Report Ids", e);
		}
		return archiveSupportedReportIds;
	}
	
	/**
	 * When the GET_AD_DOMAIN_LIST integration param names a class, its static
	 * getADAccountDetails(Long, Long) builds the answer through reflection; otherwise the list is
	 * reported hidden and empty. Errors return the empty object created first.
	 */
	public static JSONObject getADDomainSelection(Long accId, Long userId)
	{
		JSONObject selectADDomains = null;
		try
		{
			selectADDomains = new JSONObject();
			String getIntegratedADDomains = ProductHandler.getIntegrationParam("GET_AD_DOMAIN_LIST", null);
			if (StringUtils.isNotBlank(getIntegratedADDomains))
			{
				Class<?> getADDomainstHandler = Class.forName(getIntegratedADDomains);
				Class<?>[] argTypes = new Class<?>[] {Long.class, Long.class};
				Method getADDomainstHandleMethod = getADDomainstHandler.getMethod("getADAccountDetails", argTypes);
				if (getADDomainstHandleMethod != null)
				{
					selectADDomains = (JSONObject) getADDomainstHandleMethod.invoke(null, accId, userId);
				}
			}
			else
			{
				selectADDomains.put("SHOW_AD_DOMAIN_LIST", false);
				selectADDomains.put("AD_DOMAIN_LIST", new JSONArray());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return selectADDomains;
	}
	
	/**
	 * Holds o365useremailactivity for every account whose flag param has not recorded
	 * END_DAY_PROCESSED true; checkAndRemoveDuplicateForUserEmailActivity releases the hold after
	 * the last day is handled. PARAM_VALUE must be JSON text, and a parse error stops the loop for
	 * the remaining rows.
	 */
	public static void holdUserEmailActivityReport()
	{
		try
		{
			DataObject hotfix = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", (new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4518_HOTFIX", QueryConstants.EQUAL)));
			if(!hotfix.isEmpty())
			{
				Iterator<Row> rows = hotfix.getRows("O365ProductParams");
				while(rows.hasNext())
				{
					Row row = rows.next();
					JSONObject object = new JSONObject((String) row.get("PARAM_VALUE"));
					if(object.optBoolean("END_DAY_PROCESSED",false) == false)
					{
						setOrRemoveBaseTableList((Long) row.get("O365_ACCOUNT_ID"), "o365useremailactivity", true);
						logger.log(Level.INFO, "Holding report generation for 4518 duplication case for account :: "+ row.get("O365_ACCOUNT_ID"));
					}

				}

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "error while holding report generation for user email activity handling", e);
		}
	}
	
	/**
	 * Removes duplicate o365useremailactivity records in Elasticsearch per account, over days from
	 * END_TIME back to START_TIME of the flag param. Pass one handles the latest day, rewrites one
	 * record's key to the new hash format, marks END_DAY_PROCESSED and releases the hold; pass two
	 * walks the remaining days, saving END_TIME after each so a restart resumes, then removes the
	 * param. Any exception stops all work and is logged.
	 */
	public static void checkAndRemoveDuplicateForUserEmailActivity()
	{
		ESIndexer indexer = null; 
		try
		{
			DataObject hotfix = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", (new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4518_HOTFIX", QueryConstants.EQUAL)));
			if(!hotfix.isEmpty())
			{
				Iterator<Row> hotfixParams = hotfix.getRows("O365ProductParams");
				JSONArray rowsJSON = DBUtil.rowsToArrayOfObjects(hotfixParams);
				for(int itr = 0;itr < rowsJSON.length(); itr++)
				{
					JSONObject rowJSON = rowsJSON.getJSONObject(itr);
					// PARAM_VALUE is parsed once and kept as an object; pass two reads the same
					// objects, so an END_TIME changed in pass one carries over.
					JSONObject hotfixParam = new JSONObject((String)rowJSON.get("PARAM_VALUE"));
					rowJSON.put("PARAM_VALUE", hotfixParam);
					
				}
				indexer = ESHandler.getESIndexer("DuplicateDataReindexer");
				for(int itr = 0;itr < rowsJSON.length(); itr++)
				{
					JSONObject rowObject = rowsJSON.getJSONObject(itr);
					// Accounts whose last day is already processed are skipped in this pass;
					// accounts listed after them are still handled.
					if(rowObject.getJSONObject("PARAM_VALUE").optBoolean("END_DAY_PROCESSED",false) == true)
					{
						continue;
					}
					Long accountId = rowObject.getLong("O365_ACCOUNT_ID");
					logger.log(Level.INFO, "Last day handling starts for account ID :: "+ accountId);
					JSONObject hotfixParam = rowObject.getJSONObject("PARAM_VALUE");
					
					Long startTime = hotfixParam.getLong("START_TIME");
					Long endTime = hotfixParam.getLong("END_TIME");
					// Floors to the start of the UTC day: 277,200,000 ms, which is 3 days and 5
					// hours, becomes 259,200,000.
					endTime = endTime - endTime % TimeUnit.DAYS.toMillis(1);
					
					while(endTime >= startTime)
					{
						// handleDuplicateForUserEmailActivity returns true whenever it returns at
						// all, so this branch runs for the first day tried and the loop then
						// breaks.
						if(handleDuplicateForUserEmailActivity(endTime, accountId, indexer))
						{
							Calendar cal = Calendar.getInstance();
							cal.setTimeZone(TimeZone.getTimeZone("UTC"));
							cal.setTimeInMillis(endTime);
							
							Calendar cal1 = Calendar.getInstance();
							cal1.setTimeZone(TimeZone.getTimeZone("UTC"));
							cal1.setTimeInMillis( endTime + (TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1)));
							ReportQuery query = QueryUtil.getReportQuery(true);
							query.setBaseTable("o365useremailactivity", "HASH_ID");
							Criteria criteria = new Criteria(Column.getColumn("o365useremailactivity", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
							// Covers the day from its first millisecond to its last second in UTC.
							criteria = criteria.and(new Criteria(Column.getColumn("o365useremailactivity", "DATE"), new Date[]{cal.getTime(),cal1.getTime()}, QueryConstants.BETWEEN));
							query.setCriteria(criteria);
							query.setRange(0, 1);
							QueryResult result = query.execute();
							if(result.next())
							{
								String oldHash = (String)result.getValue("HASH_ID");
								LocalDate dt = Instant.ofEpochMilli(endTime).atZone(ZoneOffset.UTC).toLocalDate();
								StringBuilder newHashBuilder = new StringBuilder();
								// New key format: SHA-256 of the ISO date followed by the
								// lower-cased recipient.
								newHashBuilder.append(dt.format(DateTimeFormatter.ISO_DATE));
								newHashBuilder.append(((String)result.getValue("RECIPIENT")).toLowerCase());
								String newHash = DigestUtils.sha256Hex(newHashBuilder.toString());
								logger.log(Level.INFO, "Recipient : " + result.getValue("RECIPIENT") + " old hash :: "+ oldHash + " new Hash :: "+ newHash);
								Criteria deleteCriteria = null;
								// A differing key means the record is indexed again under the new
								// hash and the index refreshed so the delete sees it, and then
								// every other record of that account and day is deleted; otherwise
								// all but the record with the old key are deleted.
								if(!oldHash.equals(newHash))
								{
									logger.log(Level.INFO, "Last day handling - Indexing new record and removing old data for account ID :: "+ accountId);
									Map<String, Object> resultMap = result.getAsMap();
									resultMap.put("HASH_ID", newHash);
									resultMap.remove("_id");
									ESDocument document = new ESDocument("o365useremailactivity", "_doc");
									document.setDocId(newHash);
									document.setDocSource(resultMap);
									indexer.indexRecord(document);
									indexer.flush();
									indexer.waitForCompletion();
									
									indexer.refreshIndices(new String[]{"o365useremailactivity"});
									deleteCriteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("o365useremailactivity", "HASH_ID"), newHash,QueryConstants.NOT_EQUAL));
								}
								else
								{
									logger.log(Level.INFO, "Last day handling - Leaving one row from deletion for account ID :: "+ accountId);
									deleteCriteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("o365useremailactivity", "HASH_ID"), oldHash,QueryConstants.NOT_EQUAL));
								}
								ReportQuery deleteQuery = QueryUtil.getReportQuery(true);
								deleteQuery.setBaseTable("o365useremailactivity", "HASH_ID");
								deleteQuery.setCriteria(deleteCriteria);
								
								long deleted = indexer.deleteByQuery(ESQueryBuilder.toESCriteria(deleteQuery.getCriteria()), new String[] {deleteQuery.getBaseTable().toLowerCase()});
								logger.log(Level.INFO, "Deleted count :" + deleted);
								// Zero deletions abort the whole method through the exception,
								// leaving later accounts untouched.
								if(deleted == 0)
								{
									throw new Exception("Unable to delete data.. Stopping duplicate removal");
								}
								indexer.refreshIndices(new String[]{"o365useremailactivity"});
								
							}
							
							// END_TIME moves back one day and END_DAY_PROCESSED is saved before
							// the hold is released, so a rerun skips this pass.
							endTime = endTime - TimeUnit.DAYS.toMillis(1);
							hotfixParam.put("END_TIME",endTime);
							hotfixParam.put("END_DAY_PROCESSED", true);
							ProductHandler.setParam("4518_HOTFIX", accountId, null, hotfixParam.toString());
							setOrRemoveBaseTableList(accountId, "o365useremailactivity", false);
							break;
						}
						endTime = endTime - TimeUnit.DAYS.toMillis(1);
						hotfixParam.put("END_TIME",endTime);
						ProductHandler.setParam("4518_HOTFIX", accountId, null, hotfixParam.toString());
					}
					logger.log(Level.INFO, "Last day handling ends for account ID :: "+ accountId);
				}
				
				for(int itr = 0;itr < rowsJSON.length(); itr++)
				{
					JSONObject rowJSON = rowsJSON.getJSONObject(itr);
					Long accountId = rowJSON.getLong("O365_ACCOUNT_ID");
					JSONObject hotfixParam = rowJSON.getJSONObject("PARAM_VALUE");
					Long startTime = hotfixParam.getLong("START_TIME");
					Long endTime = hotfixParam.getLong("END_TIME");
					// Same floor as in pass one; a value already on a day boundary is kept.
					endTime = endTime%TimeUnit.DAYS.toMillis(1) == 0 ? endTime : (endTime - endTime%TimeUnit.DAYS.toMillis(1)); 
					logger.log(Level.INFO, "Duplicates handling started for account :: "+ accountId + " b/w " + startTime + " and " + endTime);
					while(endTime >= startTime)
					{
						handleDuplicateForUserEmailActivity(endTime, accountId, indexer);
						endTime = endTime - TimeUnit.DAYS.toMillis(1);
						hotfixParam.put("END_TIME",endTime);
						ProductHandler.setParam("4518_HOTFIX", accountId, null, hotfixParam.toString());
					}
					// The param is removed only after every day down to START_TIME is handled.
					ProductHandler.removeParam("4518_HOTFIX", accountId, null);
					logger.log(Level.INFO, "Duplicates handling ended for account :: "+ accountId + " b/w " + startTime + " and " + endTime);
				}
				indexer.flush();
				indexer.waitForCompletion();
				indexer.destroy();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while handling duplicate for user email activity",e);
		}
		finally
		{
			if(indexer != null)
			{
				indexer.destroy();
			}
		}
	}

	/**
	 * Finds recipients with more than one record on the UTC day and deletes all but one of each.
	 * Groups by day and recipient are read 1000 per page until a page is empty. Duplicate
	 * recipients are then processed in chunks of 10,000, with rows sorted by recipient and the
	 * first row seen per lower-cased recipient as the reference. Returns true whenever it returns;
	 * throws when duplicates exist but nothing was deleted.
	 */
	private static boolean handleDuplicateForUserEmailActivity(Long dayInMillis, Long accountId, ESIndexer indexer) throws Exception {
		int loopCount = 0;
		int loopRange = 1000;
		boolean status = false;

		ReportQuery duplicateQuery = QueryUtil.getReportQuery(true);
		duplicateQuery.setBaseTable("o365useremailactivity", "HASH_ID");

		Calendar startCal = Calendar.getInstance();
		startCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		startCal.setTimeInMillis(dayInMillis);

		Calendar endCal = Calendar.getInstance();
		endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		endCal.setTimeInMillis(dayInMillis + (TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1)));// Last second of the day

		logger.log(Level.INFO, "Duplicate removal starts for date :: " + startCal.getTime());

		Criteria commonCriteria = new Criteria(Column.getColumn("o365useremailactivity", "DATE"), new Date[] {startCal.getTime(), endCal.getTime()}, QueryConstants.BETWEEN);
		commonCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365useremailactivity", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		duplicateQuery.setCriteria(commonCriteria);

		DBColumn groupByCol = new DBColumn("o365useremailactivity", "DATE");
		groupByCol.setDataType(ColumnDataType.GMT_DATE);
		groupByCol.setAggFunction(Operator.DATE_INTERVAL_DAY_UTC);
		groupByCol.setTimeZoneOffset(false);
		duplicateQuery.setGroupByColumn(groupByCol);

		groupByCol = new DBColumn("o365useremailactivity", "RECIPIENT");
		groupByCol.setDataType(ColumnDataType.MAIL_ID);
		duplicateQuery.setGroupByColumn(groupByCol);

		DBColumn selectCol = new DBColumn("o365useremailactivity", "RECIPIENT","DATA_COUNT");
		selectCol.setDataType(ColumnDataType.MAIL_ID);
		selectCol.setAggFunction(Operator.COUNT);
		duplicateQuery.addSelectColumn(selectCol);

		boolean flag = true;
		List<String>duplicateRecipientList = new ArrayList<>();
		while(flag) {
			flag = false;
			duplicateQuery.setRange(loopCount * loopRange, loopRange);
			duplicateQuery.setPageOperation(Operator.NEXT);
			QueryResult result = duplicateQuery.execute();
			while (result.next()) {
				if (!flag) {
					flag = true;
				}
				// Only groups whose count exceeds 1 are kept.
				if(result.getAsLong("DATA_COUNT")>1L) {
					duplicateRecipientList.add(result.getAsString("RECIPIENT"));
				}
			}
			loopCount++;
		}
		status = true;
		if(!duplicateRecipientList.isEmpty()) {
			int size = duplicateRecipientList.size();
			int maxLimit = 10000;

			logger.log(Level.INFO, "Duplicate recipient count :: "+size);

			List<String>hashToBeDeleted = new ArrayList<>();

			// Chunk example: 25,000 recipients give counter 2 and chunks 0–10,000, 10,000–20,000
			// and 20,000–25,000; exactly 20,000 give a third, empty sublist that ends the loop.
			int counter = size/maxLimit;
			for(int itr = 0;itr<=counter;itr++) {
				List<String>subList = duplicateRecipientList.subList(itr*maxLimit, (itr < counter)?(itr*maxLimit)+(maxLimit): size);
				if(subList.isEmpty()) {
					break;
				}
				ReportQuery duplicateRecipientQuery = QueryUtil.getReportQuery(true);
				duplicateRecipientQuery.setBaseTable("o365useremailactivity","HASH_ID");

				Criteria duplicateRecipientCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365useremailactivity", "RECIPIENT"), subList.toArray(), QueryConstants.IN));
				duplicateRecipientQuery.setCriteria(duplicateRecipientCriteria);

				DBColumn sortCol = new DBColumn("o365useremailactivity","RECIPIENT");
				sortCol.setDataType(ColumnDataType.MAIL_ID);
				sortCol.setSortAsc(true);
				duplicateRecipientQuery.addSortColumn(sortCol);

				HashMap<String, HashMap<String, Object>> duplicateMap = new HashMap<>();
				int totalCount = duplicateRecipientQuery.getResultSize();
				int processed = 0;
				Long inboundCount = 0L;
				Long outBoundCount = 0L;
				while (totalCount > processed) {
					// The range start here is zero-based, like the start used in the grouping
					// loop above.
					duplicateRecipientQuery.setRange(processed, loopRange);
					duplicateRecipientQuery.setPageOperation(Operator.NEXT);
					QueryResult result = duplicateRecipientQuery.execute();
					while(result.next()) {
						String recipient = result.getAsString("RECIPIENT").toLowerCase();

						inboundCount = result.getAsLong("INBOUND_COUNT");
						outBoundCount = result.getAsLong("OUTBOUND_COUNT");

						inboundCount = inboundCount!=null?inboundCount:0L;
						outBoundCount = outBoundCount!=null?outBoundCount:0L;

						// Each later row is compared with the reference row's counts: if the
						// reference has a larger inbound or outbound count the later row is
						// marked, otherwise the reference row's hash is marked. The reference
						// entry itself is never replaced.
						if (duplicateMap.containsKey(recipient)) {
							HashMap<String, Object> data = duplicateMap.get(recipient);
							if ((Long) data.get("INBOUND_COUNT") > inboundCount
									|| (Long) data.get("OUTBOUND_COUNT") > outBoundCount) {
								hashToBeDeleted.add(result.getAsString("HASH_ID"));
							}else {
								hashToBeDeleted.add((String) data.get("HASH_ID"));
							}
						}else {
							HashMap<String, Object> data = new HashMap<>();
							data.put("HASH_ID", result.getValue("HASH_ID"));
							data.put("INBOUND_COUNT", inboundCount);
							data.put("OUTBOUND_COUNT", outBoundCount);
							duplicateMap.put(recipient, data);
						}
						processed++;
					}
				}
			}
			ReportQuery deleteQuery = QueryUtil.getReportQuery(true);
			deleteQuery.setBaseTable("o365useremailactivity","HASH_ID");

			// The marked hashes of every chunk go into one delete-by-query.
			deleteQuery.setCriteria(new Criteria(Column.getColumn("o365useremailactivity", "HASH_ID"), hashToBeDeleted.toArray(), QueryConstants.IN));

			long deleted = indexer.deleteByQuery(ESQueryBuilder.toESCriteria(deleteQuery.getCriteria()),  new String[]{deleteQuery.getBaseTable().toLowerCase()});

			logger.log(Level.INFO, "Deleted count :"+deleted);

			if(deleted == 0) {
				throw new Exception("Unable to delete data.. Stopping duplicate removal");
			}

			status = true;
			logger.log(Level.INFO, "Duplicates removed for day :: " + startCal.getTime());
		}else {
			logger.log(Level.INFO, "No duplicates present for day :: " + startCal.getTime());
		}
		return status;
	}

	/**
	 * Adds (true) or removes (false) a table name for the account, synchronized on the class so
	 * concurrent adds and removes see a consistent list. Adding skips names already present;
	 * removing the last name drops the account's entry.
	 */
	public static synchronized void setOrRemoveBaseTableList(Long accountId, String baseTable, boolean setOrRemove){
		if(setOrRemove){
			if(baseTableList.containsKey(accountId)){
				if(!baseTableList.get(accountId).contains(baseTable)){
					baseTableList.get(accountId).add(baseTable);
				}
			}
			else{
				List<String> list = new ArrayList<>();
				list.add(baseTable);
				baseTableList.put(accountId, list);
			}
		}else{
			if(baseTableList.containsKey(accountId) && baseTableList.get(accountId).contains(baseTable)){
				baseTableList.get(accountId).remove(baseTable);
				if(baseTableList.get(accountId).size() == 0){
					baseTableList.remove(accountId);
				}
			}
		}
	}

	/**
	 * All generation rows at or after a constant cutoff time, of any report and account;
	 * handlingToRemoveDuplicates looks up per account whether any exist.
	 */
	private static DataObject getEAAGenerationDetails() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
		selectQuery.addJoin(new Join("O365Reports", "O365ReportGenerationDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
		Criteria genCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), 1583778600000L, QueryConstants.GREATER_EQUAL);
		selectQuery.setCriteria(genCrit);
		return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
	}

	/**
	 * Removes duplicate Exchange admin activity records: records are read 500 at a time in
	 * AUDIT_LOG_ID order, and one whose key (_id under Elasticsearch, OBJECT_ID otherwise) equals
	 * SHA-256 of its lower-cased AUDIT_LOG_ID is deleted when the account has more than one record
	 * with that AUDIT_LOG_ID. A failed batch retries at the same start with half the size.
	 */
	private static void removeExchangeAdminActivityDuplicates(Long accountId) {
		List<String> baseTables = baseTableList.get(accountId);
		String resultTableIndexName = "O365ExchangeAdminActivity";

		try {
			Criteria accountCrit = new Criteria(Column.getColumn(resultTableIndexName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			ReportQuery reportQuery = QueryUtil.getReportQuery(true);
			reportQuery.setBaseTable(resultTableIndexName);
			Criteria criteria = accountCrit;
			reportQuery.setCriteria(criteria);
			logger.log(Level.INFO, "Total no. of rows in "+resultTableIndexName+" = "+reportQuery.getResultSize());
			reportQuery.addSelectColumn(new DBColumn(resultTableIndexName, "OBJECT_ID"));
			reportQuery.addSelectColumn(new DBColumn(resultTableIndexName, "AUDIT_LOG_ID", resultTableIndexName+"/AUDIT_LOG_ID"));
			DBColumn sortCol = new DBColumn(resultTableIndexName, "AUDIT_LOG_ID", resultTableIndexName+"/AUDIT_LOG_ID");
			reportQuery.addSortColumn(sortCol);

			int startIndex = 0;
			boolean flag = true;
			int rangeCount = 500;
			String pkCol = ProductHandler.isESEnabled ? "_id" : "OBJECT_ID";
			while(flag) {
				int count = 0;
				reportQuery.setRange(startIndex, rangeCount);
				reportQuery.setPageOperation(Operator.NEXT);
				QueryResult result = reportQuery.execute();

				if(result.next()) {
					List objectIdsToBeDeleted = new ArrayList();
					int deletedCount = 0;
					try {
						do {
							count++;
							String auditLogId = result.getAsString(resultTableIndexName+"/AUDIT_LOG_ID");
							String objectId = result.getAsString(pkCol);
							if (DigestUtils.sha256Hex(auditLogId.toLowerCase()).equals(objectId)) {
								ReportQuery reportQuery1 = QueryUtil.getReportQuery(true);
								reportQuery1.setBaseTable(resultTableIndexName);
								reportQuery1.addSelectColumn(new DBColumn(resultTableIndexName, "OBJECT_ID", resultTableIndexName+"/OBJECT_ID"));
								reportQuery1.setCriteria(new Criteria(Column.getColumn(resultTableIndexName, "AUDIT_LOG_ID"), auditLogId, QueryConstants.EQUAL).and(accountCrit));
								if (reportQuery1.getResultSize() > 1) {
									objectIdsToBeDeleted.add(objectId);
								}
							}
						} while (result.next());

						if(objectIdsToBeDeleted.size() >0) {
							ReportQuery reportQuery2 = QueryUtil.getReportQuery(true);
							reportQuery2.setBaseTable(resultTableIndexName);
							reportQuery2.setCriteria(new Criteria(Column.getColumn(resultTableIndexName, pkCol), objectIdsToBeDeleted.toArray(), QueryConstants.IN));
							QueryResult result2 = reportQuery2.getQueryResult();
							result2.deleteData(reportQuery2);
						}
						deletedCount = objectIdsToBeDeleted.size();
					} catch (Exception e) {
						rangeCount = count / 2;
						if (rangeCount > 0) {
							logger.log(Level.SEVERE, "ES :: Exception in batch : " + startIndex + " -> " + (startIndex + count) + ". Hence retrying with low range count : " + startIndex + " -> " + (startIndex + rangeCount), e);
							continue;
						} else {
							deletedCount = 0;
							logger.log(Level.SEVERE, "ES :: Exception in batch : " + startIndex + " -> " + (startIndex + count), e);
						}
					}
					// Deleted records leave the ordering, so the start moves past the remaining
					// ones only. Example: 500 read and 40 deleted advance by 460.
					startIndex += (count - deletedCount);

					logger.log(Level.INFO, "Exchange Admin Activity :: No. of rows processed in " + resultTableIndexName + " = " + count);
					logger.log(Level.INFO, "Exchange Admin Activity :: No. of duplicate rows removed in " + resultTableIndexName + " = " + deletedCount);

					rangeCount = 500;
				}else{
					flag = false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exchange Admin Activity :: Exception while handling duplicates for account id -> "+accountId, e);
		}
		// Removes the table from the account's held list directly; the later release call in
		// handlingToRemoveDuplicates then has nothing to remove for it.
		baseTables.remove(resultTableIndexName.toLowerCase());
	}

	/**
	 * Reads IS_SAVED_REPORT of the report; a DataAccessException gives false.
	 */
	public static boolean isSavedReport(Long reportId) {
		boolean isSaved = false;
		try {
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365Reports", c);
			Row row = dobj.getFirstRow("O365Reports");
			isSaved = (Boolean) row.get("IS_SAVED_REPORT");
		} catch (DataAccessException dae) {
			logger.log(Level.INFO, "Exception while getting isSavedReport: " + dae.getMessage(), dae);
		}
		return isSaved;
	}

	/**
	 * Returns GENERATION_TIME of the successful generation that ended last, found by
	 * GENERATION_END_TIME descending with a one-row range; null when none exists or on error.
	 */
	public static Long getLastSuccessGenerationTime(Long reportID, Long accountID) {
		Long generationTime = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
			selectQuery.setCriteria(criteria);

			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_END_TIME"), false));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setRange(new Range(1, 1));
			DataObject genObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);

			if (!genObj.isEmpty()) {
				Row generationRow = genObj.getFirstRow("O365ReportGenerationDetails");
				generationTime = (Long) generationRow.get("GENERATION_TIME");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in  getLastSuccessGenerationTime", e);
		}
		return generationTime;
	}


	/*
	Checks whether the report results are affected by privacy settings
	 */
	public static boolean isReportAffectedByPrivacySettings(Long reportId) throws DataAccessException {
		// A report id without a row reads as not affected.
		DataObject dobj = getReportDetails(reportId);
		Row reportRow = dobj.getRow("O365Reports");
		if (reportRow != null) {
			String reportName = (String) reportRow.get("REPORT_NAME");
			return isReportAffectedByPrivacySettings(reportName);
		}
		return false;
	}

	/**
	 * Only two hard-coded report names count, compared with case.
	 */
	public static boolean isReportAffectedByPrivacySettings(String reportName) {
		List<String> enforcedReports = Arrays.asList(new String[] {"O365_GROUP_DAILY_ACTIVITY", "TEAM_USER_DAILY_ACTIVITY"});
		return enforcedReports.contains(reportName);
	}
}
