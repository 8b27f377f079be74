/*
 * Pulls one tenant's audit events for one content type from the Office 365 Management Activity
 * API, one day-sized window at a time, and stores them in per-record-type tables (and
 * Elasticsearch when enabled). executeTask loads the account and profile settings and starts the
 * thread; run() pages through the content listing for each window, records each content blob's
 * progress in O365MgmtAPIContentExecutionDetails, and hands every event to updateData. updateData
 * normalises the event, maps its RecordType to a table through recordtypeVsTables and queues a row
 * on the shared DBQueue. After each window completeCurrentBatch flushes the queue, saves the next
 * start date and queues alerts; completeAudit does the same once at the end and releases the
 * running-audit registrations. Instance fields carry the window, event-time range and token
 * between these steps, so each instance serves one audit run.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.O365OrgSettingsHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of a single audit run: the window, token, event-time range and table instances
 * live in instance fields and are reset or overwritten as run() moves from one window to the next.
 */
public class ManagementAPIListener extends AbstractListener {
    private static Logger logger = CommonConstants.logger;

    // RecordType -> target table, key column and index name
    public static JSONObject recordtypeVsTables = null;

    static {
        // Built once per class load; if parsing fails, only a log entry is written and the field
        // stays null, so every later lookup in updateData throws and is caught there.
        try {
            if (recordtypeVsTables == null) {
                // Keys are RecordType values written as decimal strings, matching
                // String.valueOf(data.getLong("RecordType")) in updateData; TABLE picks the target
                // table and KEY_COLUMN its primary-key column. Several record types share one
                // table, but each still gets its own DBTable instance because the instance id
                // includes the record type; record types not listed here are never stored.
                recordtypeVsTables = new JSONObject("{\"2\":{\"VALUE\":\"ExchangeItem\",\"TABLE\":\"O365ExchangeUserActivities\",\"KEY_COLUMN\":\"OBJECT_ID\"},\"3\":{\"VALUE\":\"ExchangeItemGroup\",\"TABLE\":\"O365ExchangeUserActivities\",\"KEY_COLUMN\":\"OBJECT_ID\"},\"50\":{\"VALUE\":\"ExchangeItemAggregated\",\"TABLE\":\"O365ExchangeUserActivities\",\"KEY_COLUMN\":\"OBJECT_ID\"},\"4\":{\"VALUE\":\"SharePoint\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"6\":{\"VALUE\":\"SharePointFileOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"7\":{\"VALUE\":\"OneDrive\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"8\":{\"VALUE\":\"AzureActiveDirectory\",\"TABLE\":\"O365AzureADAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"9\":{\"VALUE\":\"AzureActiveDirectoryAccountLogon\",\"TABLE\":\"O365AzureADAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"15\":{\"VALUE\":\"AzureActiveDirectoryStsLogon\",\"TABLE\":\"O365AzureADAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"10\":{\"VALUE\":\"DataCenterSecurityCmdlet\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"11\":{\"VALUE\":\"ComplianceDLPSharePoint\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"12\":{\"VALUE\":\"Sway\",\"TABLE\":\"O365SwayAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"13\":{\"VALUE\":\"ComplianceDLPExchange\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"14\":{\"VALUE\":\"SharePointSharingOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"18\":{\"VALUE\":\"SecurityComplianceCenterEOPCmdlet\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"20\":{\"VALUE\":\"PowerBIAudit\",\"TABLE\":\"O365PowerBiAudit\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"22\":{\"VALUE\":\"Yammer\",\"TABLE\":\"O365YammerAudit\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"24\":{\"VALUE\":\"Discovery\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"25\":{\"VALUE\":\"MicrosoftTeams\",\"TABLE\":\"O365MicrosoftTeamsAuditLog\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"30\":{\"VALUE\":\"MicrosoftFlow\",\"TABLE\":\"O365PowerAutomateAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"31\":{\"VALUE\":\"Compliance\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"32\":{\"VALUE\":\"MicrosoftStream\",\"TABLE\":\"O365StreamsAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"36\":{\"VALUE\":\"SharePointListOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"37\":{\"VALUE\":\"SharePointCommentOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"45\":{\"VALUE\":\"PowerAppsApp\",\"TABLE\":\"O365PowerAppsAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"66\":{\"VALUE\":\"MicrosoftForms\",\"TABLE\":\"O365FormsAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"54\":{\"VALUE\":\"SharePointListItemOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"55\":{\"VALUE\":\"SharePointContentTypeOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"56\":{\"VALUE\":\"SharePointFieldOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"82\":{\"VALUE\":\"SensitivityLabelPolicyMatch\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"83\":{\"VALUE\":\"SensitivityLabelAction\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"84\":{\"VALUE\":\"SensitivityLabeledFileAction\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"}}");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * STARTED is the status of a window that has not yet had a successful listing response;
     * completeCurrentBatch treats it like SUCCESS and records no error.
     */
    private static final String STARTED =  "Started";
    private static final String SUCCESS =  "SUCCESS";
    /**
     * Values written to EXECUTION_STATUS: STARTED_KEY when a content blob is first seen, then
     * SUCCESS_KEY once its events are read or INVALID_KEY when the service reports it as expired.
     */
    private static final int STARTED_KEY =  0;
    private static final int SUCCESS_KEY =  1;
    private static final int INVALID_KEY =  2;
    /**
     * Shared limit for the listing, content and subscription retry loops; a 401 pushes the counter
     * past this limit so only one retry follows a token refresh.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final long WAIT_TIME_IN_MILLIS = 5000;
    /**
     * Content type name sent in the API query and used in the Elasticsearch indexer name and the
     * table instance ids.
     */
    private String contentType = null;
    private Long accountId = null;
    /**
     * UTC parser for the seconds-precision CreationTime values; it is created at the start of
     * run(), so updateData and modifyExchangeAdminActivityLogs need run() to have reached that
     * point first.
     */
    private SimpleDateFormat runDate = null;
    /**
     * Child profile ids from CHILD_PROFILES; one alert request is queued for each of them whenever
     * a window yields events.
     */
    private Set<Long> profileIds = null;
    /**
     * Running minimum and maximum CreationTime of the current window; the MAX_VALUE/MIN_VALUE
     * sentinels mean no event has been seen, and run() restores them before and after every
     * window.
     */
    private Long minEventTime = Long.MAX_VALUE;
    private Long maxEventTime = Long.MIN_VALUE;
    private long lowerDateTimeLimit = -6847804800000L; // 1753-01-01T00:00:00Z in epoch millis
    private long upperDateTimeLimit = 253402300799000L; // 9999-12-31T23:59:59Z in epoch millis
    /**
     * Bounds of the window being processed, copied from run()'s locals; completeCurrentBatch and
     * completeAudit pass endTime as the next start date.
     */
    private Long startTime = null, endTime = null;
    private static final Long ONE_DAY = 86400000L;
    /**
     * Every table instance that received rows during this run, keyed by instance id; it is never
     * cleared, so each flush covers all instances seen so far.
     */
    private ConcurrentHashMap<String, DBTable> dbTableHashMap = new ConcurrentHashMap<>();
    /**
     * Token read by processContent and replaced there on a 401; the listing and subscription calls
     * in run() use a separate local copy, and each refresh updates only its own copy.
     */
    private String authToken = null;
    /**
     * End of the latest window; sent as NEXT_START_TIME in the alert requests that
     * completeCurrentBatch queues.
     */
    private Long lastFetched = null;
    /**
     * Execution-details id returned by ProfileHandler.addProfileExecutionDetails; every later
     * status update for this run refers to it.
     */
    private Long generationId = null;

    /**
     * Rows go into the shared DBQueue singleton; the DataHandler is told whether Elasticsearch is
     * on so it can shape values for it.
     */
    public ManagementAPIListener() {
        this.dataHandler = new DataHandler(ProductHandler.isESEnabled);
        this.queue = DBQueue.getInstance();
        this.dataList = new ArrayList<>();
        this.dbTables = new ArrayList<>();
    }

    /**
     * Must run after executeTask has set contentType and accountId, because the indexer name is
     * built from them.
     */
    private void init() {
        if (ProductHandler.isESEnabled) {
            // One indexer per content type and account, e.g. contentType "Audit.General" with
            // account 12 gives "O365Auditing_Audit.General_12".
            this.esIndexer = ESHandler.getESIndexer("O365Auditing_" + contentType + "_" + accountId);
        }
        // The log-forward thread is started here so that forwardLogs in updateData has a running
        // consumer.
        if (LogForwardHandler.isEnabled) {
            this.logForwardThread = LogForwardListener.getInstance();
            this.logForwardThread.startThread();
        }
    }

    /**
     * Entry point: reads the profile properties, registers the audit as running, then calls
     * start(), which runs run() on this listener's own thread. Any exception before start(), such
     * as a missing key or CHILD_PROFILES not being a HashSet, is only logged, so run() and
     * completeAudit never execute for that call.
     */
    @Override
    public void executeTask(JSONObject auditProps) {
        try {
            this.contentType = AuditLogSourceType.getAuditLogSoureType(auditProps.getInt("PROFILE_SOURCE_TYPE")).getValue();
            this.accountId = auditProps.getLong("O365_ACCOUNT_ID");
            // cacheDetails carries the account id into DataHandler.getDBCustomizedValues when
            // column values are built in updateData.
            cacheDetails.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
            this.profileIds = (HashSet<Long>) auditProps.get("CHILD_PROFILES");
            this.auditProps = auditProps;
            init();
            addRunningAudit();
            start();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Reads the events of every content blob in one listing page that was not already stored, then
     * records its outcome on the row that updateStartedStatus added to the same DataObject. The
     * row changes are saved only by the single update after the loop, so an exception from
     * processContent leaves every blob of the page at STARTED in the store.
     */
    private void processAllContent(JSONArray jsonArray, DataObject dataObject, AppCredential credentials, String endpoint) throws Exception {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String contentUri = object.getString("contentUri");
            String contentId = object.getString("contentId");
            Long contentExpiration = DateTime.parse(object.getString("contentExpiration")).getMillis();

            // contentAlreadyProcessed is set by markAlreadySuccessfulContent; such blobs have no
            // row here and are skipped, which keeps a rerun from storing the same events twice.
            if (!object.optBoolean("contentAlreadyProcessed", false)) {
                Criteria c = new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "CONTENT_ID"), contentId, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                Row row = dataObject.getRow("O365MgmtAPIContentExecutionDetails", c);
                // true means the events were read and queued; false means the service answered 400
                // with one of the expired-content codes.
                if (processContent(contentUri, credentials, endpoint)) {
                    row.set("EXECUTION_STATUS", SUCCESS_KEY);
                } else { //URI is Invalid
                    logger.info("Invalid URI with contentId : "+contentId+" and contentExpiration : "+contentExpiration);
                    row.set("EXECUTION_STATUS", INVALID_KEY);
                }
                dataObject.updateRow(row);
            }
        }
        CommonUtil.getPersistenceLite().update(dataObject);
        logger.log(Level.INFO, "Successfully processed all content. accountID: "+accountId+" contentType: "+contentType);
    }

    /**
     * Starts the content fetch with a fresh retry budget of zero.
     */
    private boolean processContent(String contentUri, AppCredential credential, String endPoint) throws Exception {
        return processContent(contentUri, credential, endPoint, 0);
    }

    /**
     * Downloads one content blob and passes each event in its JSON array to updateData. A 500 or
     * 503 is retried after a 5-second wait, up to five times by recursion; a 401 with reason
     * "Unauthorized" refreshes the field token and sets the counter past the limit, so exactly one
     * more attempt is made. Once the budget is used up, or on any other status except the expired
     * case, it throws.
     */
    private boolean processContent(String contentUri, AppCredential credential, String endPoint, int retryCount) throws Exception {
        HttpResponse response = RequestHandler.makeRequest(contentUri, this.authToken, "GET");
        if (response.getStatusLine().getStatusCode() == 200) {
            JSONArray data = new JSONArray(EntityUtils.toString(response.getEntity()));
            for (int j = 0; j < data.length(); j++) {
                updateData(data.getJSONObject(j));
            }
            return true;
        } else if(response.getStatusLine().getStatusCode() == 500 || response.getStatusLine().getStatusCode() == 503 || ((response.getStatusLine().getStatusCode() == 401) && "Unauthorized".equalsIgnoreCase(response.getStatusLine().getReasonPhrase()))) {
            if (retryCount < MAX_RETRY_COUNT) {
                if (response.getStatusLine().getStatusCode() == 401) {
                    logger.log(Level.INFO, "Unauthorized. Retrying with new app token");
                    this.authToken = credential.getToken(endPoint);
                    retryCount = MAX_RETRY_COUNT;
                }
                retryCount++;
                logger.log(Level.INFO, "Retrying API " + contentUri + ". Retry Count - " + retryCount + " with wait time " + WAIT_TIME_IN_MILLIS + " milliseconds.");
                Thread.sleep(WAIT_TIME_IN_MILLIS);
                return processContent(contentUri, credential, endPoint, retryCount);
            } else {
                String error = EntityUtils.toString(response.getEntity());
                logger.log(Level.INFO, "Error occurred ::" + error);
                throw new Exception("Error in Processing content");
            }
        } else { // non-retryable error
            // The error body must be JSON with an error.code field; a non-JSON body makes the
            // parse throw, which also ends the window.
            String error = EntityUtils.toString(response.getEntity());
            JSONObject errObj = new JSONObject(error);
            JSONObject err = errObj.getJSONObject("error");
            String code = err.getString("code");
            // Only these two codes on a 400 are taken as expired content; any other 400 throws.
            if (response.getStatusLine().getStatusCode() == 400 && (code.equalsIgnoreCase("AF20051") || code.equalsIgnoreCase("AF20055"))) {
                // Content has expired and cannot be retrieved.
                logger.log(Level.INFO, contentUri + "has already expired. Content older than 7 days cannot be retrieved.");
                return false;
            } else {
                logger.log(Level.INFO, "Error occurred ::" + error);
                throw new Exception("Error in Processing content");
            }
        }
    }

    /**
     * Inserts a STARTED row for each blob not already stored, with its expiration time in epoch
     * milliseconds, and saves them before any content is fetched. A blob that fails partway
     * through therefore stays visible as STARTED.
     */
    private void updateStartedStatus(JSONArray jsonArray, DataObject dataObject) throws Exception {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String contentId = object.getString("contentId");
            Long contentExpiration = DateTime.parse(object.getString("contentExpiration")).getMillis();
            if (!object.optBoolean("contentAlreadyProcessed", false)) {
                Row row = new Row("O365MgmtAPIContentExecutionDetails");
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("CONTENT_ID", contentId);
                row.set("EXPIRATION_TIME", contentExpiration);
                row.set("EXECUTION_STATUS", STARTED_KEY);
                dataObject.addRow(row);
            } else {
                logger.log(Level.INFO, "Content already processed. hence skipping " + contentId);
            }
        }
        CommonUtil.getPersistenceLite().update(dataObject);
    }

    /**
     * Works out the first window, checks that the tenant has unified audit logging, gets a
     * Management API token and then loops over day-sized windows up to the last user-cache refresh
     * time. Each window's listing is paged through NextPageUri, and completeCurrentBatch runs in a
     * finally after each window, whether it succeeds or fails. Any exception ends the whole run,
     * and completeAudit always runs last with that exception.
     */
    @Override
    public void run() {
        Exception exception = null;
        try {
            logger.log(Level.INFO, "Audit started for content type: {0}, Account ID: {1}", new Object[]{contentType, accountId});

            // SimpleDateFormats
            this.runDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // The API returns CreationTime without an offset, so both formats are pinned to UTC to
            // keep window strings and parsed event times consistent.
            runDate.setTimeZone(new SimpleTimeZone(0, "UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));

            // Date Preparation with Input Parameters
            Long currentTime = System.currentTimeMillis();
            // Windows never go past the last ALL_USERS cache refresh, presumably so events are not
            // stored before the user data they refer to; when no refresh time exists, the current
            // time is used instead.
            Long lastCacheUpdateTime = CacheUtil.getLastGeneratedCacheTime(accountId, "ALL_USERS");
            lastCacheUpdateTime = lastCacheUpdateTime != null ? lastCacheUpdateTime : currentTime;
            // With no NEXT_START_TIME the window starts one day back. A saved start is used as it
            // stands unless it is more than seven days old, in which case it is moved up to seven
            // days back, e.g. a start ten days ago becomes now minus 604800000 ms.
            Long sevenDays = currentTime - (7 * ONE_DAY); //One week
            Long startTime = currentTime - ONE_DAY;
            if(auditProps.has("NEXT_START_TIME")) {
            	if(auditProps.getLong("NEXT_START_TIME") < sevenDays) {
            		logger.info("next start time is behind 7days criteria. This case only occurs when MGMT_API_ONLY flow enabled");
            		startTime = sevenDays;
            	}else {
            		logger.info("using next startTime");
            		startTime = auditProps.getLong("NEXT_START_TIME");
            	}
            }
            // Example: start 2 days ago at 10:00 gives end 1 day ago at 10:00; if the cache was
            // last refreshed 30 hours ago, end is cut back to that time.
            Long endTime = startTime + ONE_DAY;
            if(endTime > lastCacheUpdateTime) {
            	endTime = lastCacheUpdateTime;
            }
            // Stored as Timestamps so addProfileExecutionDetails can record the planned range of
            // this run.
            auditProps.put("START_TIME", new Timestamp(startTime));
            auditProps.put("END_TIME", new Timestamp(endTime));

            generationId = ProfileHandler.addProfileExecutionDetails(auditProps);

            // Unified Audit Log Enabled check
            if (Boolean.FALSE.equals(O365OrgSettingsHandler.isUnifiedAuditLogEnabled(accountId))) {
                // Thrown before any token is fetched; completeAudit records the message as the
                // run's error.
                throw new Exception("Unified Audit Log not enabled for tenant");
            }
            JSONObject accDetail = Office365Handler.getAccountsCache(accountId);
            JSONObject restApiDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
            Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accDetail));
            String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
            // When REST access is not set up or the app status does not allow it, the loop is
            // skipped and the run ends without an error.
            if(restApiDetails != null && MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
                AppCredential credentials = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
                String endpoint = env.managementEndpoint();
                // The trailing slash is needed both as the token resource and as the base for the
                // "api/v1.0/..." paths built below.
                endpoint = endpoint + "/";
                String authToken = credentials.getToken(endpoint);
                // IllegalStateException is caught separately in run() and logged at SEVERE before
                // completeAudit.
                if (authToken == null) {
                    throw new IllegalStateException("Auth token null");
                }
                this.authToken = authToken;
                String tenantId = Office365Handler.getTenantGuid(accDetail.getLong("O365_ACCOUNT_ID"));
                // The loop stops once a window is empty or reaches past now; after the first
                // window, the end is capped at lastCacheUpdateTime, which usually ends the loop
                // after one or two windows.
                while (startTime < endTime && endTime <= currentTime && startTime < currentTime) {
                    Date q1 = new Date(startTime);
                    Date q2 = new Date(endTime);
                    String startTimeString = sdf.format(q1);
                    String endTimeString = sdf.format(q2);
                    logger.log(Level.INFO, "ManagementAPIListener :: Getting data for contentType :: " + contentType + " b/w " +startTimeString+ " " +endTimeString);
                    // sdf keeps only minutes, so e.g. 10:00:15 and 10:00:50 both format as 10:00;
                    // the window is dropped and this.endTime is set to its start, so the saved
                    // next start does not move forward.
                    if(startTimeString.equals(endTimeString)) {
                        this.endTime = startTime;
                        break; // start and end fall in the same minute; querying would only repeat the same batch
                    }

                    // Reset so the event range sent with alerts covers only this window.
                    minEventTime = Long.MAX_VALUE;
                    maxEventTime = Long.MIN_VALUE;
                    this.startTime = startTime;
                    this.endTime = endTime;
                    lastFetched = endTime;
                    boolean doContinue;
                    String status;
                    // The listing query; NextPageUri, when present, later replaces this url with
                    // the next page's full address.
                    String url = endpoint + "api/v1.0/" + tenantId + "/activity/feed/subscriptions/content?contentType=" + contentType + "&startTime=" + startTimeString + "&endTime=" + endTimeString;
                    doContinue = true;
                    status = STARTED;
                    logger.log(Level.INFO, "ManagementAPIListener URL :: " + url);
                    HttpResponse get;
                    try {
                        // Shared by all pages of the window; set back to zero after each 200 so
                        // every page gets its own retry budget.
                        int retryCount = 0;
                        do {
                            get = RequestHandler.makeRequest(url, authToken, "GET");
                            // On success the page is handled in three ordered steps: flag blobs
                            // already stored, insert STARTED rows for the rest, then fetch and
                            // mark them.
                            if (get.getStatusLine().getStatusCode() == 200) {
                                retryCount = 0;
                                status = SUCCESS;
                                String response = EntityUtils.toString(get.getEntity());
                                JSONArray json = new JSONArray(response);
                                // The ids feed one IN query for the whole page instead of a lookup
                                // per blob.
                                List<String> contentIds = new ArrayList<String>();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject object2 = json.getJSONObject(i);
                                    contentIds.add(object2.getString("contentId"));
                                }

                                // The returned DataObject holds the SUCCESS rows found; the next
                                // two calls add to and update rows in this same object.
                                DataObject dataObject = markAlreadySuccessfulContent(json, contentIds);
                                updateStartedStatus(json, dataObject);
                                processAllContent(json, dataObject, credentials, endpoint);

                                // No NextPageUri header sets url to null, which ends the do-while
                                // for this window.
                                if (get.containsHeader("NextPageUri")) {
                                    url = get.getFirstHeader("NextPageUri").getValue();
                                } else {
                                    url = null;
                                }
                            } else if (get.getStatusLine().getStatusCode() == 500 || get.getStatusLine().getStatusCode() == 503 || ((get.getStatusLine().getStatusCode() == 401) && "Unauthorized".equalsIgnoreCase(get.getStatusLine().getReasonPhrase()))) {
                                if (retryCount < MAX_RETRY_COUNT) {
                                    if (get.getStatusLine().getStatusCode() == 401) {
                                        logger.log(Level.INFO, "Unauthorized. Retrying with new app token");
                                        authToken = credentials.getToken(endpoint);
                                        retryCount = MAX_RETRY_COUNT;
                                    }
                                    retryCount++;
                                    logger.log(Level.INFO, "Retrying API " + url + ". Retry Count - " + retryCount + " with wait time " + WAIT_TIME_IN_MILLIS + " milliseconds.");
                                    Thread.sleep(WAIT_TIME_IN_MILLIS);
                                    doContinue = true;
                                } else {
                                    // Retries used up: the thrown status reaches the outer catch,
                                    // which turns it into FAILURE for the window and ends the run.
                                    doContinue = false;
                                    status = "Unknown Error occured";
                                    String error = EntityUtils.toString(get.getEntity());
                                    logger.log(Level.INFO, "ManagementAPIListener :: " + "Account Id " + accountId + " :: " + contentType + " :: " + error);
                                    throw new Exception(status);
                                }
                            } else {
                                // Any other status is not retried here; the error body decides
                                // between skipping, subscribing and failing.
                                retryCount = 0;
                                doContinue = false;
                                status = "Unknown Error occured";
                                String error = EntityUtils.toString(get.getEntity());
                                logger.log(Level.INFO, "ManagementAPIListener :: " + "Account Id " + accountId + " :: " + contentType + " :: " + error);
                                // Every exception in this block, including the throttling one,
                                // lands in the catch below, which stops paging but keeps status,
                                // so the check after it can still rethrow.
                                try {
                                    JSONObject errObj = new JSONObject(error);
                                    JSONObject err = errObj.getJSONObject("error");
                                    String code = err.getString("code");
                                    logger.log(Level.SEVERE, "Error occurred on ManagementAPI:: " + "Code=" + err.getString("code") + " Message=" + err.getString("message"));
                                    // Throttling sets a message key as status; the throw only
                                    // moves control to the catch below, which ends the window.
                                    if (code.equalsIgnoreCase("AF429")) {
                                        status = "o365.rest_api.exception.tenant_throttled";
                                        throw new Exception("Throttling occurred");
                                    } else if (code.equalsIgnoreCase("AF20051") || code.equalsIgnoreCase("AF20055")) {
                                        // expired content - skip this step
                                        status = SUCCESS;
                                        // Expired content leaves status SUCCESS, so the check
                                        // below does not throw; paging stops and the loop moves on
                                        // to the next window.
                                        logger.log(Level.INFO, "skipping " + code);
                                        doContinue = false;
                                    } else if (code.equalsIgnoreCase("AF20022") || code.equalsIgnoreCase("AF20023")) {
                                        // start a new subscription
                                        int subscriptionRetryCount = 0;
                                        // The POST that starts the subscription has its own retry
                                        // counter with the same 5-second wait and the
                                        // one-retry-after-401 rule.
                                        boolean retrySubscription = false;
                                        do {
                                            // Starts the Management API subscription for this
                                            // content type after one of the two codes routed here.
                                            String subsUrl = endpoint + "api/v1.0/" + tenantId + "/activity/feed/subscriptions/start?contentType=" + contentType;
                                            logger.log(Level.INFO, "Starting new subscription for " + contentType + "\n Url::" + subsUrl);
                                            HttpResponse post = RequestHandler.makeRequest(subsUrl, authToken, "POST");
                                            if (post.getStatusLine().getStatusCode() == 200) {
                                                subscriptionRetryCount = 0;
                                                retrySubscription = false;
                                                // After a subscription is started, doContinue stays
                                                // true and url is unchanged, so the outer do-while
                                                // repeats the same listing request.
                                                doContinue = true;
                                                logger.log(Level.INFO, "Subscription done");
                                            } else if (post.getStatusLine().getStatusCode() == 500 || post.getStatusLine().getStatusCode() == 503 || ((post.getStatusLine().getStatusCode() == 401) && "Unauthorized".equalsIgnoreCase(post.getStatusLine().getReasonPhrase()))) {
                                                if (subscriptionRetryCount < MAX_RETRY_COUNT) {
                                                    if (post.getStatusLine().getStatusCode() == 401) {
                                                        logger.log(Level.INFO, "Unauthorized. Retrying with new app token");
                                                        authToken = credentials.getToken(endpoint);
                                                        subscriptionRetryCount = MAX_RETRY_COUNT;
                                                    }
                                                    subscriptionRetryCount++;
                                                    retrySubscription = true;
                                                    logger.log(Level.INFO, "Retrying API " + subsUrl + ". Retry Count - " + subscriptionRetryCount + " with wait time " + WAIT_TIME_IN_MILLIS + " milliseconds.");
                                                    Thread.sleep(WAIT_TIME_IN_MILLIS);
                                                } else {
                                                    // Retries used up: the window fails with the
                                                    // subscription-failed message key.
                                                    status = "o365.native.exception.mgmt_api_subscription_failed";
                                                    logger.log(Level.INFO, "Subscription failed" + EntityUtils.toString(post.getEntity()));
                                                    doContinue = false;
                                                    retrySubscription = false;
                                                }
                                            } else {
                                                subscriptionRetryCount = 0;
                                                status = "o365.native.exception.mgmt_api_subscription_failed";
                                                logger.log(Level.INFO, "Subscription failed" + EntityUtils.toString(post.getEntity()));
                                                doContinue = false;
                                                retrySubscription = false;
                                            }
                                        } while (retrySubscription);
                                    } else if (code.equalsIgnoreCase("AF10001")) {
                                        // The forbidden key is kept as status and doContinue stays
                                        // false, so the check below throws it.
                                        status = "o365.rest_api.exception.forbidden";
                                    } else {
                                        status = "o365.native.exception.not_specified";
                                    }
                                } catch (Exception e) {
                                    // This catch also receives JSON errors from a non-JSON error
                                    // body; status then stays at the generic message and the
                                    // window is rethrown below.
                                    doContinue = false;
                                    logger.log(Level.INFO, e.getMessage(), e);
                                    logger.log(Level.INFO, "Due to previous error, we are skiping the current batch");
                                }
                                // Only the expired-content case leaves status at the SUCCESS
                                // constant; every other stopped case throws its status text.
                                if (!doContinue && status != null && status != SUCCESS) {
                                    throw new Exception(status);
                                }
                            }
                        } while (url != null && doContinue);
                    }catch (Exception e){
                        // Whatever the cause, the batch is recorded as FAILURE before the
                        // exception leaves the loop and ends the run.
                        status = "FAILURE";
                        throw e;
                    } finally {
                        // Runs on success and failure alike, so rows already queued for this
                        // window are flushed and the next start date is saved.
                        completeCurrentBatch(status); // per day update
                        minEventTime = Long.MAX_VALUE;
                        maxEventTime = Long.MIN_VALUE;
                    }
                    // The next window begins where this one ended; the cap keeps it within the
                    // last cache refresh.
                    startTime = endTime;
                    endTime = startTime + ONE_DAY;
                    if(endTime > lastCacheUpdateTime) {
                    	endTime = lastCacheUpdateTime;
                    }
                    logger.info(contentType + " Next batch stated");
                }
            }
            logger.log(Level.INFO, "Audit completed for contentType: {0}, Account ID: {1}", new Object[]{contentType, accountId});
        } catch (IllegalStateException ie) {
            exception = ie;
            logger.log(Level.SEVERE, "ManagementAPIListener :: "+ ie.getMessage(), ie);
        } catch (NullPointerException ne){
            exception = ne;
            logger.log(Level.INFO, "ManagementAPIListener :: NullPointerException occurred", ne);
        } catch (Exception e) {
            exception = e;
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            completeAudit(exception);
        }
    }

    /**
     * Turns one raw event into a table row and queues it. Steps run in a fixed order: Exchange
     * admin fields are filled, Client is cut from ClientInfoString, CreationTime updates the event
     * range and becomes epoch millis, sensitivity label names are added, the event is forwarded,
     * O365_ACCOUNT_ID is added, and only then is it transformed and mapped to columns. Any
     * exception is logged and skips just this event.
     */
    @Override
    public void updateData(JSONObject data) {
        try {
            // RecordType 1 events are given the field names the Exchange admin columns read before
            // any mapping.
            if (data.getLong("RecordType") == 1L) {
                modifyExchangeAdminActivityLogs(data);
            }
            // Client is the text from index 7 up to the first semicolon, or to the end when none
            // exists; a string that is too short makes substring throw and the event is skipped.
            if (data.has("ClientInfoString")) {
                String clientInfo = data.getString("ClientInfoString");
                int indexOfSemicolon = clientInfo.indexOf(";");
                data.put("Client", clientInfo.substring(7, indexOfSemicolon != -1 ? indexOfSemicolon : clientInfo.length()));
            }
            // Parsed with runDate, so run() must have set it before any content is fetched.
            if(data.has("CreationTime")) {
            	Date dt = runDate.parse(data.getString("CreationTime"));
            	Long t = dt.getTime();
            	if(t > lowerDateTimeLimit && t < upperDateTimeLimit) { // placeholder dates at the range limits are left out of the event window
                	// The first event in range seeds both bounds; later events widen them, e.g.
                	// times 500, 200 and 900 leave min 200 and max 900.
                	if(minEventTime == Long.MAX_VALUE) {
                		minEventTime = t;
                	}
                	if(maxEventTime == Long.MIN_VALUE) {
                		maxEventTime = t;
                	}
                	Long minTime = Math.min(maxEventTime, Math.min(minEventTime, t));
                	Long maxTime = Math.max(maxEventTime, Math.max(minEventTime, t));
                	maxEventTime = maxTime;
                	minEventTime = minTime;
                }
            	// Stored as epoch milliseconds in string form whether or not the time fell inside
            	// the limits.
            	data.put("CreationTime", String.valueOf(dt.getTime()));
            }
            // Each label id is resolved to a name through MSRestAPIHandler and stored next to the
            // id, for both the new and the old label.
            if (data.has("SensitivityLabelEventData")) {
                JSONObject sensitivityLabelEventData = data.getJSONObject("SensitivityLabelEventData");
                if (sensitivityLabelEventData.has("SensitivityLabelId")) {
                    sensitivityLabelEventData.put("SensitivityLabel", MSRestAPIHandler.getSensitivityLabels(accountId, String.valueOf(sensitivityLabelEventData.get("SensitivityLabelId"))));
                }
                if (sensitivityLabelEventData.has("OldSensitivityLabelId")) {
                    sensitivityLabelEventData.put("OldSensitivityLabel", MSRestAPIHandler.getSensitivityLabels(accountId, String.valueOf(sensitivityLabelEventData.get("OldSensitivityLabelId"))));
                }
                data.put("SensitivityLabelEventData", sensitivityLabelEventData);
            }

            // Forwarding happens before O365_ACCOUNT_ID is added and before the transformer runs,
            // so the forwarded copy has the event's own fields.
            if (LogForwardHandler.isEnabled) {
                data.put("O365_EVENT_DATE_COLUMN", "CreationTime");
                forwardLogs(data);
            }
            data.put("O365_ACCOUNT_ID", accountId);
            String recordType = String.valueOf(data.getLong("RecordType"));
            // Events whose RecordType has no entry in recordtypeVsTables are forwarded but not
            // stored or counted.
            if (recordtypeVsTables.has(recordType)) {
                JSONObject tableProps = recordtypeVsTables.getJSONObject(recordType);
                String tableName = tableProps.getString("TABLE");
                JSONObject tableDetails = ProfileHandler.getColumnAttributeForTable(tableName);
                // One table instance per table, content type, record type and account, e.g.
                // "O365SharePointAuditLogs_Audit.SharePoint_6_12".
                String instanceId = tableName + "_" + contentType + "_" + recordType + "_" + accountId;
                // The table's transformer changes the event in place before its attributes are
                // read for the columns.
                JSONTransformer jsonTransformer = (JSONTransformer) tableDetails.get("JSON_TRANSFORMER");
                jsonTransformer.transformInOld(data);
                DBTable dbTable;
                // The first event for an instance registers it on the shared queue with its column
                // attributes, column types and key column, and creates the table if it does not
                // exist; later events reuse the registered instance.
                if (!queue.isTableInstanceRegistered(tableName, instanceId)) {
                    JSONObject tableColumnDetails = tableDetails.getJSONObject("COLUMN_DETAILS");
                    JSONObject columnTypeDetails = tableDetails.getJSONObject("COLUMN_TYPE_DETAILS");
                    // Column names are passed only when Elasticsearch is on; otherwise null is
                    // passed.
                    dbTable = queue.registerTableWithInstance(tableName, instanceId, ProductHandler.isESEnabled ? (List<String>) tableDetails.get("TABLE_COLUMNS") : null);
                    // The index name comes from the table's column details, falling back to the
                    // table name.
                    dbTable.setTableIndexName(tableDetails.optString("TABLE_INDEX_NAME", tableName));
                    Iterator<String> columnDetails = tableColumnDetails.keys();
                    while (columnDetails.hasNext()) {
                        String column = columnDetails.next();
                        dbTable.setColumnAttribute(column, tableColumnDetails.optString(column, null));
                        dbTable.setColumnType(column, ColumnDataType.getColumnDataType(columnTypeDetails.getInt(column)));
                    }
                    ArrayList<String> uniqueColumns = (ArrayList<String>) tableDetails.get("UNIQUE_ATTRIBUTES");
                    for (int j = 0; j < uniqueColumns.size(); j++) {
                        uniqueColumns.set(j, uniqueColumns.get(j));
                    }
                    // KEY_COLUMN from recordtypeVsTables becomes the key column; getUniqueId below
                    // reads it back through getPkColumn.
                    dbTable.setPkColumn(tableProps.optString("KEY_COLUMN", null));
                    DBUtil.createTableIfMissing(tableName);
                } else {
                    dbTable = queue.getRegisteredTableWithInstance(tableName, instanceId);
                }

                // Recorded here so completeCurrentBatch and completeAudit know which instances to
                // flush.
                if (!dbTableHashMap.containsKey(instanceId)) {
                    dbTableHashMap.put(instanceId, dbTable);
                }
                // Set on every event, so the instance always uses this listener's table updater
                // even when it was registered earlier.
                dbTable.setDbTableUpdater(getProfileTableUpdater());
                Object id = getUniqueId(data, tableDetails, dbTable.getPkColumn(), dbTable.getTableName());
                Hashtable<String, Integer> schemaMap = dbTable.getSchema();
                Set<String> keys = schemaMap.keySet();
                // Values are placed by the schema's column index; a column whose attribute is
                // missing from the event gets DBTable.EMPTY rather than null.
                Object list[] = new Object[keys.size()];
                Hashtable<String, String> attributeMap = dbTable.getAttributeMap();
                Hashtable<String, ColumnDataType> type = dbTable.getColumnTypeMap();
                for (String column : keys) {
                    int index = schemaMap.get(column);
                    String attrib = attributeMap.get(column);
                    if (data.has(attrib)) {
                        list[index] = dataHandler.getDBCustomizedValues(attrib, type.get(column), data, cacheDetails);
                    } else {
                        list[index] = DBTable.EMPTY;
                    }
                }
                // The key column always holds the id from getUniqueId, replacing any value mapped
                // from the event.
                list[schemaMap.get(dbTable.getPkColumn())] = id;
                DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(id, list, false);
                // The id is passed with the row so the queue can key the row by it.
                queue.addTableRow(dbTable, dbTableRow, id);
                // Counts only events that reached a table, not every event read.
                profileJob.increaseCount();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "update data failed for data:: " + data, e);
        }
    }

    /**
     * Closes one window: flushes the rows of every table instance seen so far, waits for
     * Elasticsearch indexing, and stops the job if indexing failed. It then saves this.endTime as
     * the next start date with any error, and queues one alert request per child profile when the
     * window had events. Exceptions are only logged, so a failed close does not stop run() from
     * moving on.
     */
    private void completeCurrentBatch(String status){
        try {
            String errorMessage = null;
            for (String instanceId : dbTableHashMap.keySet()) {
                DBTable table = dbTableHashMap.get(instanceId);
                logger.log(Level.INFO, "instanceid " + instanceId + " size:" + table.getRows().size() + " table:" + table.getTableName());
                queue.updateTable(dbTableHashMap.get(instanceId));
            }
            // flush and waitForCompletion come before the refresh so that the new documents are
            // searchable once the alerts are queued.
            if (ProductHandler.isESEnabled && esIndexer != null) {
                esIndexer.flush();
                esIndexer.waitForCompletion();
                for (String instanceId : dbTableHashMap.keySet()) {
                    DBTable table = dbTableHashMap.get(instanceId);
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName().toLowerCase()});
                }
                if (esIndexer.isFailed()) {
                    errorMessage = "ES_FAILURE";
                    logger.severe("Error while indexing profile docs : " + auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
                    profileJob.stopJob();
                }
            }
            NativeException ne = new NativeException();
            // Any status other than SUCCESS or STARTED, such as FAILURE or a message key, is
            // recorded as a REST_API error on the execution details.
            if(!((status.equals(SUCCESS)) || (status.equals(STARTED)))) {
                ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", status);
            }

            // endTime is passed as both arguments, so the next run starts where this window ended.
            ProfileHandler.updateNextStartDate(generationId,endTime,endTime,auditProps,ne,errorMessage, profileJob.isStopped());
            logger.log(Level.INFO, "minEvent and maxEvent :: " + minEventTime + " " + maxEventTime);
            // Both sentinels unchanged means no event in this window had a CreationTime inside the
            // limits, so no alert request is sent.
            if (minEventTime != Long.MAX_VALUE && maxEventTime != Long.MIN_VALUE) {  //execute alert condition only when data fetched is not null
                for (Long profileId : profileIds) {
                    JSONObject auditProp = new JSONObject();
                    auditProp.put("MIN_EVENT_DATE", minEventTime);
                    auditProp.put("MAX_EVENT_DATE", maxEventTime);
                    auditProp.put("O365_ACCOUNT_ID", accountId);
                    // lastFetched is the end of this window, telling the alert handler how far
                    // events have been collected.
                    auditProp.put("NEXT_START_TIME",lastFetched);
                    auditProp.put("PROFILE_ID", profileId);
                    auditProp.put("REST_API_GENERATION", true);
                    AlertListener.getInstance().addToQueue(auditProp);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Final step of every run, called from run()'s finally: flushes all table instances again,
     * waits for Elasticsearch, records the run's exception, saves the next start date and the
     * audit status, and may queue alert requests. The second try always runs, even if the first
     * one fails: it drops the running-audit and account-profile registrations, copies any error to
     * the job and completes the job.
     */
    @Override
    public void completeAudit(Exception ex) {
        logger.info("Complete Audit");
        NativeException ne = new NativeException();
        try {
            String errorMessage = null;
            // Repeats the per-window flush so rows queued after the last completeCurrentBatch are
            // also written.
            for (String instanceId : dbTableHashMap.keySet()) {
                DBTable table = dbTableHashMap.get(instanceId);
                logger.log(Level.INFO, "instanceid " + instanceId + " size:" + table.getRows().size() + " table:" + table.getTableName());
                queue.updateTable(dbTableHashMap.get(instanceId));
            }
            if (ProductHandler.isESEnabled && esIndexer != null) {
                esIndexer.flush();
                esIndexer.waitForCompletion();
                for (String instanceId : dbTableHashMap.keySet()) {
                    DBTable table = dbTableHashMap.get(instanceId);
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName().toLowerCase()});
                }
                if (esIndexer.isFailed()) {
                    errorMessage = "ES_FAILURE";
                    logger.severe("Error while indexing profile docs : " + auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
                    profileJob.stopJob();
                }
            }
            // A NullPointerException often has no message, so a fixed text is stored instead.
            if(ex!=null) {
                ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", (ex instanceof NullPointerException) ? "NullPointerException occurred" : ex.getMessage());
            }

            // endTime can still be null here when the run failed before its first window.
            ProfileHandler.updateNextStartDate(generationId,endTime,endTime,auditProps,ne,errorMessage, profileJob.isStopped());
            if (minEventTime != Long.MAX_VALUE && maxEventTime != Long.MIN_VALUE) {  //execute alert condition only when data fetched is not null
                for (Long profileId : profileIds) {
                    JSONObject auditProp = new JSONObject();
                    auditProp.put("MIN_EVENT_DATE", minEventTime);
                    auditProp.put("MAX_EVENT_DATE", maxEventTime);
                    auditProp.put("O365_ACCOUNT_ID", accountId);
                    auditProp.put("PROFILE_ID", profileId);
                    auditProp.put("REST_API_GENERATION", true);
                    AlertListener.getInstance().addToQueue(auditProp);
                }
            }
            // The last argument marks the audit as failed whenever run() ended with an exception.
            ProfileHandler.updateAuditStatus(auditProps,generationId,ex != null);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        try {
            removeRunningAudit();
            Long accId = auditProps.getLong("O365_ACCOUNT_ID");
            Long profileId = auditProps.getLong("PROFILE_ID");
            // Clears this account and profile from the listener's queue bookkeeping, whose state
            // AbstractListener keeps.
            AbstractListener.removeAccountProfileQueue(accId,profileId);
            if(ne.getErrorMessage()!=null) {
                profileJob.setError(ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE",null),true);
            }
            // Completed in every case, after the error text, if any, has been attached.
            profileJob.completeJob();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reports the state of this listener's thread.
     */
    @Override
    public Thread.State getThreadState() {
        return this.getState();
    }

    /**
     * Fills the Exchange admin field names from their general equivalents only where the event
     * lacks them, e.g. Caller from UserId and RunDate as epoch millis parsed from CreationTime.
     * FullCommand joins the operation with each parameter, so Operation "Set-Mailbox" with one
     * parameter Name "Identity", Value "x" gives "Set-Mailbox -Identity x". Any exception, such as
     * a missing ObjectId, is logged and leaves the fields already set in place.
     */
    private void modifyExchangeAdminActivityLogs(JSONObject data) {
        try {
            if (!data.has("Caller") && data.has("UserId")) {
                data.put("Caller", data.get("UserId"));
            }
            if (!data.has("CmdletName") && data.has("Operation")) {
                data.put("CmdletName", data.get("Operation"));
            }
            if (!data.has("Succeeded") && data.has("ResultStatus")) {
                data.put("Succeeded", data.get("ResultStatus"));
            }
            if (!data.has("CmdletParameters") && data.has("Parameters")) {
                data.put("CmdletParameters", data.get("Parameters"));
            }
            if (!data.has("RunDate") && data.has("CreationTime")) {
                data.put("RunDate", String.valueOf(runDate.parse(data.getString("CreationTime")).getTime()));
            }
            // These two are overwritten on every event, even when the fields are already present.
            data.put("ObjectModified", data.get("ObjectId"));
            data.put("Identity", data.get("Id"));
            if (data.has("Parameters")) {
                StringBuilder sb = new StringBuilder();
                JSONArray array = data.getJSONArray("Parameters");
                sb.append(data.getString("Operation"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    sb.append(" -" + obj.getString("Name") + " " + obj.getString("Value"));
                }
                data.put("FullCommand", sb.toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }
    
    /**
     * Builds one Elasticsearch document per queued row, keyed by the row's primary key, which must
     * be a String for the cast to work. Columns holding DBTable.EMPTY are left out of the
     * document, and JSON values are stored as their text form.
     */
    @Override
    @Deprecated
    protected void addESData(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
        // Lower-cased because Elasticsearch index names must be lower case; completeCurrentBatch
        // refreshes the same lower-cased name.
        String tableName = table.getTableIndexName().toLowerCase();
        Enumeration enu = rowsMap.keys();
        Hashtable<String, Integer> schema = table.getSchema();
        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            DBTable.DBTableRow dbTableRow = rowsMap.get(key);
            ESDocument document = new ESDocument(tableName, "_doc", (String) dbTableRow.getPk());
            Object row[] = dbTableRow.getValues();
            Map<String, Object> source = new HashMap<String, Object>();
            for (String column : schema.keySet()) {
                int index = schema.get(column);
                // EMPTY is compared by identity, matching the shared marker that updateData puts
                // into each row.
                if (DBTable.EMPTY != row[index]) {
                    if (row[index] instanceof JSONObject) {
                        source.put(column, ((JSONObject) row[index]).toString());
                    } else if (row[index] instanceof JSONArray) {
                        source.put(column, ((JSONArray) row[index]).toString());
                    } else {
                        source.put(column, row[index]);
                    }
                }
            }
            document.setDocSource(source);
            esIndexer.indexRecord(document);
        }
    }

    /**
     * Looks up which blobs of the listing page this account has already stored with SUCCESS and
     * flags them in the JSON with contentAlreadyProcessed, so the two following steps skip them.
     * Blobs that are STARTED or INVALID are not flagged and are processed again. On a query
     * failure it returns an empty DataObject, so nothing is flagged and the whole page is fetched
     * again.
     */
    private DataObject markAlreadySuccessfulContent(JSONArray jsonArray, List<String> contentIds) {
        try {
            // One IN query over all content ids of the page, limited to this account and to
            // SUCCESS rows.
            Criteria c = new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "CONTENT_ID"), contentIds.toArray(), QueryConstants.IN, false).and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "EXECUTION_STATUS"), SUCCESS_KEY, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365MgmtAPIContentExecutionDetails", c);
            // With no stored successes, nothing needs flagging and the per-blob loop is skipped.
            if(!dataObject.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String contentId = object.getString("contentId");
                    c = new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "CONTENT_ID"), contentId, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "EXECUTION_STATUS"), SUCCESS_KEY, QueryConstants.EQUAL));
                    // Each blob is matched against the rows already loaded, with no further
                    // database query.
                    Row row = dataObject.getRow("O365MgmtAPIContentExecutionDetails", c);
                    if(row != null) {
                        object.put("contentAlreadyProcessed", true);
                    }
                }
            }
            return dataObject;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getManagementAPIContentDO:: ", e);
            // The empty DataObject still takes the rows that updateStartedStatus adds, so
            // processing can go on.
            return new WritableDataObject();
        }
    }
}
