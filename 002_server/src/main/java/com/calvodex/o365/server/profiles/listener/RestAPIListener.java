/*
 * Collects audit records for one profile from a REST API by splitting the time since
 * NEXT_START_TIME into windows and feeding each returned record, through rule checks and optional
 * chained child requests, into the AbstractListener data path. init must run before run: it caches
 * the account id, loads the transformer and column map, starts log forwarding and an ES indexer
 * when enabled, and registers the tables. run builds the request and calls collectData, which
 * hands each window to MSRestAPIDataCollector; that collector calls back processResponse and
 * updateData here. After every window except the last, completeCurrentBatch flushes tables, queues
 * alerts and saves the next start time, while errors gather in a NativeException that
 * completeAudit receives.
 */
package com.calvodex.o365.server.profiles.listener;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIListener extends AbstractListener implements RestAPIDataListener {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    /**
     * First lastUpdatedDateTime value seen in the current window; reset to null before each window
     * and read by run's finally block.
     */
    private Object lastLogTime = null;
    /**
     * Records received in the current window, reset per window and only used for logging.
     */
    private int batchCount = 0;
    private Long batchStartTime, batchEndTime;
    /**
     * Created at the start of run so both catch blocks and completeAudit can record into it.
     */
    private NativeException ne;

    public RestAPIListener() {
        this.dataHandler = new DataHandler(ProductHandler.isESEnabled);
        this.queue = DBQueue.getInstance();
        this.dataList = new ArrayList<JSONObject>();
    }

    /**
     * A failure while loading the transformer, log forwarding or ES indexer is only logged, so
     * table registration below still runs.
     */
    @Override
    public void init(JSONObject auditProps) {
        this.auditProps = auditProps;
        this.cacheDetails.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
        addRunningAudit();
        try {
            jsonTransformer = ProfileHandler.getJSONTransformer(this.auditProps.getLong("PROFILE_ID"));
            ProfileHandler.getColumnAttributeMap(this.auditProps.getLong("PROFILE_ID"), this.auditProps);
            if (LogForwardHandler.isEnabled) {
                logForwardThread = LogForwardListener.getInstance();
                logForwardThread.startThread();
            }
            if (ProductHandler.isESEnabled) {
                // The ES indexer name is "O365Auditing" followed by the profile id.
                esIndexer = ESHandler.getESIndexer("O365Auditing" + this.auditProps.optString("PROFILE_ID", null));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        try {
            JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
            dbTables = new ArrayList<DBTable>();
            Iterator<String> it = tables.keys();
            while (it.hasNext()) {
                String tableName = it.next();
                JSONObject tableDetails = tables.getJSONObject(tableName);
                updateTableDetails(tableName, tableDetails, true);
                // For custom generation profiles, each meta table linked to a declared table is
                // registered with that table's details as well.
                if (auditProps.optBoolean("CUSTOM_GENERATION_PROFILE") && DBMetaDataHandler.metaTables != null && DBMetaDataHandler.metaTables.containsKey(tableName)) {
                    ArrayList<DBMetaDataHandler.MetaTable> metaTables = DBMetaDataHandler.metaTables.get(tableName);
                    if (metaTables != null) {
                        for (DBMetaDataHandler.MetaTable metaTable : metaTables) {
                            updateTableDetails(metaTable.tableName, tableDetails);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        try {
            this.ne = new NativeException();
            generationId = ProfileHandler.addProfileExecutionDetails(auditProps);
            Long accountId = this.auditProps.getLong("O365_ACCOUNT_ID");
            RestAPIRequest request = ProfileHandler.getRestAPIRequestByProfileId(this.auditProps.getLong("PROFILE_ID"), accountId);
            // The request's token is copied into the BEARER_TOKEN header before any call is made.
            request.setHeader("BEARER_TOKEN", request.getToken());
            collectData(request);
        } catch (RestAPIException ex) {
            // API errors are wrapped in MSRestAPIException to get its custom message for the error
            // list.
            this.ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", new MSRestAPIException(ex).getCustomMessage());
        } catch (Exception ex) {
            // A NullPointerException gets fixed text because its message is often null.
            this.ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", (ex instanceof NullPointerException) ? "NullPointerException occurred" : ex.getMessage());
            LOGGER.log(Level.INFO, "Exception occurred in RestAPIListener", ex);
        } finally {
            // If the last window returned a record with lastUpdatedDateTime, startDate is replaced
            // by that ISO timestamp in millis before the audit completes; completeAudit runs on
            // success and failure alike.
            if (lastLogTime != null) {
                DateTime d = DateTime.parse(lastLogTime.toString());
                startDate = d.getMillis();
            }
            completeAudit(ne);
        }
    }

    private void collectData(RestAPIRequest request) throws Exception {
        double defaultThreshold = 24;
        boolean processBatch = true;
        double customThreshold = ProductHandler.getExecutionPolicy().optDouble("AUDIT_FRAGMENT_HOURS", defaultThreshold);
        // AUDIT_FRAGMENT_HOURS is clamped to 0.5 through 24: a setting of 48 becomes 24 and 0.2
        // becomes 0.5; 24 hours gives a window of 86,400,000 ms.
        if (customThreshold < 0.5) {
            customThreshold = 0.5;
        }
        if (customThreshold > defaultThreshold) {
            customThreshold = defaultThreshold;
        }
        if (customThreshold != defaultThreshold) {
            LOGGER.log(Level.FINE, "RestAPIListener :: Audit fragmentation is set as " + customThreshold + " hours");
        }
        customThreshold = customThreshold * 60 * 60 * 1000;
        long periodThreshold = (long) customThreshold;
        long lastEventTime = this.auditProps.getLong("NEXT_START_TIME");
        long endTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastEventTime);
        long startTime = cal.getTimeInMillis();
        startDate = startTime;
        LOGGER.log(Level.INFO, "Collecting data for PROFILE-" + this.auditProps.getString("PROFILE_DISPLAY_NAME") + " PROFILE_ID:" + this.auditProps.getLong("PROFILE_ID") + " ACCOUNT_ID " + this.auditProps.getLong("O365_ACCOUNT_ID") + " Duration - " + new Date(startTime) + " to " + new Date(endTime));

        String filterValue = null;

        if (request.getQueryMap().containsKey("$filter")) {
            filterValue = request.getQueryMap().get("$filter");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        // Example with a 24 hour window and 30 hours to collect: the first pass covers 0 to 24h
        // and completes its batch; the second covers 24h to 30h, clears processBatch and moves
        // startTime to 48h, which ends the loop. Stopping the job also ends it between windows.
        while ((endTime - startTime) > 0 && !profileJob.isStopped()) {
            long executionStartTime = System.currentTimeMillis();
            batchStartTime = startTime;
            if ((endTime - startTime) > periodThreshold) {
                batchEndTime = startTime + periodThreshold;
            } else {
                batchEndTime = endTime;
                processBatch = false;
            }
            // startTime always advances by a full window, even in the last pass, which is what
            // makes the loop condition fail.
            startTime = startTime + periodThreshold;
            LOGGER.log(Level.FINE, "RestAPIListener - Batch collection started for  PROFILE_ID:" + this.auditProps.getLong("PROFILE_ID") + " ACCOUNT_ID " + this.auditProps.getLong("O365_ACCOUNT_ID") + " Duration - " + new Date(batchStartTime) + " to " + new Date(batchEndTime));
            RestAPIRequest clone = null;
            // The $filter template's {0} and {1} are filled with the window bounds in UTC on a
            // clone, so the original template stays intact for the next window; without a $filter
            // the unchanged request is sent each time.
            if (filterValue != null) {
                clone = request.clone();
                clone.setQuery("$filter", filterValue.replace("{0}", sdf.format(new Date(batchStartTime))).replace("{1}", sdf.format(new Date(batchEndTime))));
            }
            batchCount = 0;
            lastLogTime = null;
            // The collector calls back processResponse and updateData on this listener for every
            // result.
            MSRestAPIDataCollector.collectData(filterValue == null ? request : clone, this, null);
            // The last window skips completeCurrentBatch; its results are finished by
            // completeAudit in run.
            if (processBatch) {
                completeCurrentBatch();
            }
            LOGGER.log(Level.FINE, "RestAPIListener - Batch collection completed for  PROFILE_ID:" + this.auditProps.getLong("PROFILE_ID") + " ACCOUNT_ID " + this.auditProps.getLong("O365_ACCOUNT_ID") + " Duration - " + new Date(batchStartTime) + " to " + new Date(batchEndTime) + " Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - executionStartTime) + " Count - " + batchCount);
        }
    }

    /**
     * Counts the record and keeps the first lastUpdatedDateTime of the window before passing the
     * record to the shared data handling.
     */
    @Override
    public void updateData(JSONObject data) {
        batchCount++;
        if (lastLogTime == null && data.has("lastUpdatedDateTime")) {
            lastLogTime = data.get("lastUpdatedDateTime");
        }
        super.updateData(data);
    }

    @Override
    public boolean isStopped() {
        return profileJob.isStopped();
    }

    /**
     * Every element is processed because the recursive call sits on the left of the OR. If none
     * yielded data, or the array was empty, an OPTIONAL_SIBLING request stores the parent result
     * itself.
     */
    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        boolean processed = false;
        for (int i = 0; i < values.length(); i++) {
            processed = processResponse(request, previousResult, values.optJSONObject(i)) || processed;
        }
        ReportHandler.RelationShipType type = ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType());
        boolean updateParentResult = type == ReportHandler.RelationShipType.OPTIONAL_SIBLING;
        if (!processed && updateParentResult) {
            updateData(previousResult);
        }
    }

    /**
     * Merges the parent result with this record; a null rule counts as passed. When passed, a leaf
     * request stores the merged record, while a child request is cloned, transformed, given the
     * token header and path and query values from the merged record, then collected recursively
     * with the merged record as parent. Returns true when the rule passed, even if the child
     * returns nothing.
     */
    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {

        JSONObject currentResult = previousResult == null ? r : JSONUtil.appendJSON(previousResult, r);
        Rule rule = request.getRule();
        RestAPIRequest childRequest = request.getChildRequest();
        boolean ruleValidated = rule == null || rule.validate(currentResult);
        ReportHandler.RelationShipType relationshipType = ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType());
        if (ruleValidated) {
            if (currentResult == null || isStopped()) {
                return false;
            }
            if (childRequest == null) {
                updateData(currentResult);
            } else {
                RestAPIRequest leadingRequest = childRequest.clone();
                if(leadingRequest.getJsonTransformer() != null) {
                    leadingRequest.getJsonTransformer().transformInOld(currentResult);
                }
                leadingRequest.setHeader("BEARER_TOKEN", leadingRequest.getToken());
                leadingRequest.updatePathValues(currentResult);
                leadingRequest.updateQueryMap(currentResult);
                MSRestAPIDataCollector.collectData(leadingRequest, this, currentResult);
            }
            return true;
        } else {
            // On rule failure an OPTIONAL_CHILD request still keeps the merged record without
            // calling its child.
            if (childRequest != null && relationshipType == ReportHandler.RelationShipType.OPTIONAL_CHILD) {
                updateData(currentResult);
                return true;
            }
            // rule is non-null here because a null rule always passes.
            LOGGER.finest("Rule validation failed : \n\tRule -> " + rule.toString() + "\n\tData -> " + currentResult);
        }

        return false;
    }

    /**
     * Pushes every table to the DB queue, then flushes the ES indexer, waits for it and refreshes
     * each table's lowercase index. An indexing failure sets ES_FAILURE and stops the job, which
     * also ends the window loop in collectData.
     */
    private void completeCurrentBatch() {
        try {
            String errorMessage = null;
            for (DBTable table : dbTables) {
                queue.updateTable(table);
            }
            if (ProductHandler.isESEnabled && esIndexer != null) {
                esIndexer.flush();
                esIndexer.waitForCompletion();
                for (DBTable table : dbTables) {
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName().toLowerCase()});
                }
                if (esIndexer.isFailed()) {
                    errorMessage = "ES_FAILURE";
                    LOGGER.severe("Error while indexing profile docs : " + this.auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
                    profileJob.stopJob();
                }
            }

            // Alerts cover lastEventDate to startDate; copies of the audit properties are queued
            // so later changes to auditProps do not reach the alert queue.
            if (lastEventDate != null && startDate != null) {
                JSONObject clonedAuditProps = com.calvodex.o365.server.common.JSONUtil.clone(this.auditProps);
                clonedAuditProps.put("MIN_EVENT_DATE", lastEventDate);
                clonedAuditProps.put("MAX_EVENT_DATE", startDate);
                // SKIP_ALERTS suppresses only this profile's alert; child profiles below are still
                // queued.
                if(!clonedAuditProps.optBoolean("SKIP_ALERTS", false)) {
                    AlertListener.getInstance().addToQueue(clonedAuditProps);
                }
                if (this.auditProps.has("CHILD_PROFILES")) {
                    // CHILD_PROFILES is stored as a HashSet<Long> object inside the JSON and cast
                    // back here; each child gets its own copy with its own PROFILE_ID.
                    HashSet<Long> childProfiles = (HashSet<Long>) this.auditProps.get("CHILD_PROFILES");
                    for (Long childProfileId : childProfiles) {
                        JSONObject clonedChildProfileProp = com.calvodex.o365.server.common.JSONUtil.clone(clonedAuditProps);
                        clonedChildProfileProp.put("PROFILE_ID", childProfileId);
                        AlertListener.getInstance().addToQueue(clonedChildProfileProp);
                    }
                }
                // Moves the in-memory NEXT_START_TIME forward so the saved progress matches the
                // alerted range.
                this.auditProps.put("NEXT_START_TIME", startDate);
            }
            // Passes the window end as a Long, or null when no window was set.
            Long endDate = batchEndTime == null ? null : Long.parseLong(batchEndTime.toString());
            ProfileHandler.updateNextStartDate(generationId, startDate, endDate, auditProps, ne, errorMessage, profileJob.isStopped());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }
}
