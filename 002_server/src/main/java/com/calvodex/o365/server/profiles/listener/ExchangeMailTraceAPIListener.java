/*
 * Pulls message trace records for one Office 365 account from a REST API over a time window and
 * feeds each record through updateData. run() builds the authenticated request, splits the window
 * into fragments of AUDIT_FRAGMENT_HOURS, and calls collectData for each fragment. collectData
 * spreads page ranges over ForkedDataCollector tasks on a fixed thread pool. Each record's
 * Received time pulls endTime back to the earliest time seen, so a search that reaches 100000
 * records is repeated on the narrowed window. After each full fragment, completeCurrentBatch
 * flushes tables and the search index, queues alerts and stores the next start time; one shared
 * NativeException carries any error and stops later fragments.
 */
package com.calvodex.o365.server.profiles.listener;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.util.CommonUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeMailTraceAPIListener extends ExchangePeriodicListener {
    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    /**
     * Bounds of the fragment being collected, in epoch milliseconds; updateData lowers endTime
     * while records arrive, and collectData reads it again when it repeats a search.
     */
    private Long startTime = null;
    private Long endTime = null;
    /**
     * threadCount sizes the pool and caps how many collectors run at once; recordsPerThread is the
     * record range handed to each collector, split into pages of recordsPerRequest.
     */
    private Integer threadCount = 5; // default
    private Integer recordsPerThread = 20000; // default
    /**
     * Record cap for one search over one time range; reaching it makes collectData repeat the
     * search on a narrower window.
     */
    private static final int MAX_RECORDS_PER_SEARCH = 100000;
    private Integer recordsPerRequest = 5000;
    private ExecutorService threadPool = null;
    /**
     * Records counted over all searches of the current fragment, including repeated ones; reset
     * before each fragment.
     */
    private int totalCount = 0;
    @Override
    public void run() {
        NativeException ne = new NativeException();
        try {

            // The pool is created once per run and shared by every fragment; the finally block
            // shuts it down.
            this.threadPool = Executors.newFixedThreadPool(this.threadCount);
            Long accountId = this.auditProps.getLong("O365_ACCOUNT_ID");
            JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
            RestAPIRequest request = ProfileHandler.getRestAPIRequestByProfileId(this.auditProps.getLong("PROFILE_ID"), accountId);
            request.getTokenClass().getToken(request.getEndpoint()); // fetches the token before the collector threads start
            String tenantId = Office365Handler.getTenantGuid(accountsCache.getLong("O365_ACCOUNT_ID"));
            // The tenant GUID is put into the URL path once here, and every collector's clone of
            // the request inherits it.
            request.updateURLPathByValue("{tenant}", tenantId);
            if(request.getTokenClass() instanceof CBAAppCredential) {
                request.setHeader("X-AnchorMailbox", "APP:SystemMailbox{bb558c35-97f1-4cb9-8ff7-d53741dc928c}@" + tenantId);
            }
            getQueueProps();
            Long cmdletStartTime = this.auditProps.getLong("CMDLET_START_TIME");
            // Without CMDLET_END_TIME the window runs up to the moment the listener starts.
            Long cmdletEndTime = this.auditProps.has("CMDLET_END_TIME") ? this.auditProps.getLong("CMDLET_END_TIME") : System.currentTimeMillis();
            this.cmdletStartTime = cmdletStartTime;
            this.cmdletEndTime = cmdletEndTime;

            LOGGER.log(Level.INFO, "ExchangeMailTraceAPIListener:: Profile ID: " + this.auditProps.getLong("PROFILE_ID") + ", Account ID: " + this.auditProps.getLong("O365_ACCOUNT_ID") + ", start time: " + new Date(cmdletStartTime) + ", end time: " + new Date(cmdletEndTime) + " , thread count: "+this.threadCount + " , recordsPerRequest: "+this.recordsPerRequest + " , recordsPerThread: "+this.recordsPerThread);

            JSONObject executionPolicy=ProductHandler.getExecutionPolicy();
            Double defaultThreshold=6D;
            // Fragment length in hours, clamped to the range 0.1 to 24; with the default 6 it
            // becomes 21600000 ms below.
            Double customThreshold=executionPolicy.optDouble("AUDIT_FRAGMENT_HOURS",defaultThreshold);
            if(customThreshold<0.1){
                customThreshold=0.1D;
            }
            if(customThreshold>24){
                customThreshold=24D;
            }
            if(!customThreshold.equals(defaultThreshold)){
                LOGGER.log(Level.FINE,"ExchangeMailTraceAPIListener:: Audit fragmentation is set as "+customThreshold +" hours");
            }
            customThreshold=customThreshold*60*60*1000D;
            Long periodThreshold=customThreshold.longValue();
            // Example with 6-hour fragments over a 15-hour window: fragments 0-6 and 6-12 run in
            // this loop, and the remaining 3 hours (12-15) are collected after it. A remainder
            // exactly equal to the threshold also goes to the tail.
            while ((cmdletEndTime - cmdletStartTime) > periodThreshold) {
                // startDate and lastEventDate are cleared per fragment so completeCurrentBatch
                // only reports event dates seen in this fragment.
                this.startDate = null;
                this.lastEventDate = null;
                this.startTime = cmdletStartTime;
                this.endTime = cmdletStartTime + periodThreshold;
                cmdletStartTime += periodThreshold; // advance by one fragment
                this.totalCount = 0;

                collectData(request, ne);
                // An error or a stopped job abandons the remaining fragments, and the cleared
                // dates keep the partial fragment from being reported as complete.
                if(ne.getErrorMessage() != null || this.profileJob.isStopped()) {
                    this.startDate = null;
                    this.lastEventDate = null;
                    break;
                }

                // Only whole fragments are committed here; the tail fragment below is left to
                // completeAudit in the finally block.
                completeCurrentBatch(ne);
            }
            if (ne.getErrorMessage() == null && !this.profileJob.isStopped()) {
                // Runs the last partial fragment only if some time is left, so an empty tail makes
                // no API call.
                if ((cmdletEndTime - cmdletStartTime) > 0) {
                    this.startDate = null;
                    this.lastEventDate = null;
                    this.startTime = cmdletStartTime;
                    this.endTime = cmdletEndTime;
                    this.totalCount = 0;
                    collectData(request, ne);
                }
            }

            // The return still runs the finally block, so table instances are updated and the
            // audit is completed on both success and failure.
            return;

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in ExchangeMailTraceAPIListener", e);
        } finally {
            try {
                // Every table named in TABLE_DETAILS gets its instance updated, whether or not
                // collection succeeded.
                JSONObject tables=this.auditProps.getJSONObject("TABLE_DETAILS");
                Iterator <String> it=tables.keys();
                while(it.hasNext()){
                    String tableName=it.next();
                    JSONObject tableDetails=tables.getJSONObject(tableName);
                    this.queue.updateTableInstance(tableDetails.optString("DB_TABLE_INSTANCE_ID",null));
                } 
                if(threadPool!=null) {
                    threadPool.shutdown();
                }

            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "Update Table", e);
            }
            // completeAudit receives the shared NativeException, so errors recorded by collectData
            // reach it here.
            completeAudit(ne);
        }
    }
    /**
     * Runs one search over startTime..endTime. It starts a ForkedDataCollector for each free pool
     * slot, each taking the next recordsPerThread range, then polls every 100 ms, adding up
     * finished counts until no collector is left. Errors are written into ne rather than thrown.
     */
    private void collectData(RestAPIRequest request, NativeException ne) {
        // The time strings are fixed at entry, so later changes to this.endTime by updateData only
        // take effect when the search is repeated.
        String startTimeString = getFormattedDate(this.startTime);
        String endTimeString = getFormattedDate(this.endTime);
        int batchCount = 0;
        Long startTime = System.currentTimeMillis();
        try {
            HashMap<Future, ForkedDataCollector> collectors = new HashMap<Future, ForkedDataCollector>();
            int processedRecords = 0;
            boolean searchCompleted = false;
            boolean exceedsMaxRecordsPerBatch = false;
            boolean collectNextBatch = true;
            boolean hasError =  false;
            Exception exception = null;
            LOGGER.log(Level.INFO,"ExchangeMailTraceAPIListener :: Collecting data for StartTime : "+startTimeString +" and EndTime : "+endTimeString );
            while (!searchCompleted) {
                // Finished futures are removed through the iterator, so the map only ever holds
                // collectors still running.
                if (collectors.size() > 0) {
                    Iterator <Future> futures = collectors.keySet().iterator();
                    while(futures.hasNext()){
                        Future future = futures.next();
                        ForkedDataCollector c = collectors.get(future);
                        if (future.isDone()) {
                            batchCount += c.getCount();
                            totalCount+=c.getCount();
                            if(c.hasError) {
                                hasError = true;
                                exception = c.getException();
                            }
                            // A collector has hasNext when it filled every page of its range,
                            // which means more records may lie past it.
                            if (c.hasNext()) {
                                if (c.getEnd() == processedRecords) { // making sure all batches completed till now
                                    collectNextBatch = true;
                                }
                            }
                            futures.remove();
                        }
                    }
                }
                // On the first failure, every running collector is asked to stop, the loop waits
                // for all of them to end, and then the collector's exception is thrown to the
                // catch block, which records it in ne.
                if(hasError) {
                    for(Future future : collectors.keySet()) {
                        if(!future.isDone()) {
                            ForkedDataCollector c = collectors.get(future);
                            c.stopTask();
                        }
                    }
                    for(Future future : collectors.keySet()) {
                        while(!future.isDone()) {
                            Thread.sleep(100);
                        }
                    }
                    throw exception;
                }

                if (batchCount < MAX_RECORDS_PER_SEARCH && collectNextBatch) {
                    // Slots are counted from the current map size, so no more than threadCount
                    // collectors run at once. With the defaults, five collectors cover records
                    // 0-100000 at once, after which processedRecords has reached the cap and no
                    // more are started.
                    for (int i = collectors.size() + 1; i <= this.threadCount && processedRecords < MAX_RECORDS_PER_SEARCH; i++) {
                        ForkedDataCollector c = new ForkedDataCollector(request.clone());
                        c.setTimePeriod(startTimeString, endTimeString);
                        // Ranges follow on from each other: 0-20000, 20000-40000 and so on.
                        c.setLimits(processedRecords, processedRecords + this.recordsPerThread);
                        c.setThreadId(String.valueOf(getId()));
                        processedRecords += this.recordsPerThread;
                        Future future = this.threadPool.submit(c);
                        collectors.put(future, c);
                        collectNextBatch = false;
                    }
                }
                // The search is done when no collector is left. If the last range ended on a
                // multiple of the cap and was full, more records may exist beyond the cap.
                if (collectors.size() == 0) {
                    if (processedRecords % MAX_RECORDS_PER_SEARCH == 0 && collectNextBatch) {
                        exceedsMaxRecordsPerBatch = true;
                    }
                    searchCompleted = true;
                }
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e){
                    CommonConstants.logger.log(Level.INFO,"ExchangeMailTraceAPIListener :: Unexpected error occurred - "+ e.getMessage());
                }
            }
            if(exceedsMaxRecordsPerBatch) { // search limit reached; collect again up to the earliest received time seen
                LOGGER.log(Level.INFO,"ExchangeMailTraceAPIListener :: Partial data collected for StartTime : "+startTimeString +" and EndTime : "+endTimeString+" :: Count : "+batchCount + " :: Total Count : "+totalCount + " :: Time Taken : "+CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime));
                // This.endTime now holds the earliest Received time seen; one second is added so
                // that the repeated search still covers records at that boundary time.
                this.endTime = this.endTime + 1000;
                collectData(request, ne);
            }
            else {
                LOGGER.log(Level.INFO,"ExchangeMailTraceAPIListener :: All data collected for StartTime : "+startTimeString +" and EndTime : "+endTimeString+" :: Count : "+batchCount + " :: Total Count : "+totalCount + " :: Time Taken : "+CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
            // NullPointerException is given a fixed message, which keeps the recorded error text
            // from being null.
            ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI",
                    e instanceof NullPointerException ? "NullPointerException occurred" : e.getMessage());
            LOGGER.log(Level.SEVERE,"ExchangeMailTraceAPIListener :: Error occurred while collecting data for StartTime : "+startTimeString +" and EndTime : "+endTimeString+" :: Count : "+batchCount + " :: Total Count : "+totalCount + " :: Time Taken : "+CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime),e);
        }
    }
    @Override
    public String getFormattedDate(Long millis) {
        // Formats in UTC, for example epoch 0 becomes 01/01/1970 00:00:00 Z; this is the form the
        // API's StartDate and EndDate parameters receive.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return sdf.format(new Date(millis));
    }
    /**
     * Commits one whole fragment. It writes the queued tables, flushes and refreshes the search
     * index when it is enabled, queues alerts for the fragment's event-date range, and stores the
     * next start time through ProfileHandler.
     */
    private void completeCurrentBatch(NativeException ne) {
        try {
            String errorMessage = null;
            for (DBTable table : this.dbTables) {
                this.queue.updateTable(table);
            }
            if (ProductHandler.isESEnabled && this.esIndexer != null) {
                this.esIndexer.flush();
                this.esIndexer.waitForCompletion();
                for (DBTable table : this.dbTables) {
                    this.esIndexer.refreshIndices(new String[]{table.getTableIndexName().toLowerCase()});
                }
                // An indexing failure is passed on as ES_FAILURE and stops the job, so run
                // collects no further fragments.
                if (this.esIndexer.isFailed()) {
                    errorMessage = "ES_FAILURE";
                    LOGGER.severe("Error while indexing profile docs : " + this.auditProps.getLong("PROFILE_ID") + " " + this.esIndexer.getFailureMessage());
                    this.profileJob.stopJob();
                }
            }
            // Alerts are queued only when both dates were recorded; a fragment with no events
            // leaves NEXT_START_TIME unchanged.
            if(this.lastEventDate != null && this.startDate!=null) {
                JSONObject clonedAuditProps = JSONUtil.clone(this.auditProps);
                clonedAuditProps.put("MIN_EVENT_DATE",this.lastEventDate);
                clonedAuditProps.put("MAX_EVENT_DATE",this.startDate);
                // SKIP_ALERTS only suppresses the alert for this profile; child profiles still get
                // their own copy below.
                if(!clonedAuditProps.optBoolean("SKIP_ALERTS", false)) {
                    AlertListener.getInstance().addToQueue(clonedAuditProps);
                }
                if(this.auditProps.has("CHILD_PROFILES")){
                    HashSet<Long> childProfiles = (HashSet<Long>)this.auditProps.get("CHILD_PROFILES");
                    for(Long childProfileId : childProfiles){
                        // Each child profile gets its own clone with only PROFILE_ID replaced, so
                        // the queued entries share no mutable state.
                        JSONObject clonedChildProfileProp = JSONUtil.clone(clonedAuditProps);
                        clonedChildProfileProp.put("PROFILE_ID",childProfileId);
                        AlertListener.getInstance().addToQueue(clonedChildProfileProp);
                    }
                }    
                this.auditProps.put("NEXT_START_TIME", this.startDate);
            }
            // Copies endTime as a new Long, keeping null as null.
            Long endDate = this.endTime == null ? null : Long.parseLong(this.endTime.toString());
            // Gets the stop flag as well, so a job stopped by an indexing failure is recorded as
            // such.
            ProfileHandler.updateNextStartDate(this.generationId, this.startDate, endDate, this.auditProps, ne, errorMessage, this.profileJob.isStopped());
        } catch(Exception e) {
            // Failures here are only logged, so the next fragment still runs.
            LOGGER.log(Level.INFO,e.getMessage(), e);
        }

    }
    @Override
    public void updateData(Object data) {
        try {
            JSONObject obj = (JSONObject) data;
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS").withZone(ZoneId.of("UTC"));
            LocalDateTime localDateTime = LocalDateTime.parse(obj.getString("Received"), dateTimeFormatter);
            Timestamp timestamp = Timestamp.from(localDateTime.toInstant(ZoneOffset.UTC));
            Long receivedTime = timestamp.getTime();
            if(this.endTime == null || this.endTime > receivedTime) {
                this.endTime = receivedTime;
            }
            obj.put("Received",receivedTime);
            updateData(obj);
        }catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in ExchangePeriodicListener --> updateData()",e);
		}
    }
    /**
     * Fetches the pages of one record range for the current time window on a pool thread. Results
     * and errors are kept in fields that collectData reads once the future is done.
     */
    public class ForkedDataCollector implements Callable {
        int count = 0;
        Integer start = null;
        Integer end = null;
        Integer maxSkipToken = null;
        Integer minSkipToken = null;
        String startTime = null;
        String endTime = null;
        String threadId = null;
        Exception exception = null;
        boolean hasError = false;

        boolean hasNext = false;
        boolean completed = false;

        boolean cancel = false;
        RestAPIRequest request;
        public ForkedDataCollector(RestAPIRequest request){
            this.request = request;
        }

        public void setLimits(int start, int end){
            this.start = start;
            this.end = end;
            // With 5000 records per page, range 0-20000 covers pages 1-4 and range 20000-40000
            // covers pages 5-8; pages are numbered from 1.
            this.minSkipToken = start == 0 ? 1 : (start / recordsPerRequest) + 1 ;
            this.maxSkipToken = end / recordsPerRequest;
        }
        public void setTimePeriod(String startTime, String endTime){
            this.startTime = startTime;
            this.endTime = endTime;
        }
        public void setThreadId(String threadId) {
            this.threadId = threadId;
        }

        /**
         * Only sets a flag; the collector stops before its next page request, not during the
         * request in progress.
         */
        public void stopTask() {
            LOGGER.log(Level.INFO,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector cancelled for StartTime : "+ this.startTime + " and EndTime : "+this.endTime + " :: Start : "+this.start + " and End : "+this.end+ " with count : "+this.count);
            this.cancel = true;
        }

        public int getCount(){
            return this.count;
        }
        public boolean hasNext(){
            return this.hasNext;
        }
        public boolean completed(){
            return this.completed;
        }
        public int getEnd() {
            return this.end;
        }
        public Exception getException(){ return this.exception; }
        public boolean hasError(){ return this.hasError; }

        @Override
        public Object call() throws Exception {
            try {
                LOGGER.log(Level.FINEST,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector started for StartTime : "+ this.startTime + " and EndTime : "+this.endTime + " :: Start : "+this.start + " and End : "+this.end);
                collectData(minSkipToken);
                this.completed = true;
                LOGGER.log(Level.FINEST,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector completed for StartTime : "+ this.startTime + " and EndTime : "+this.endTime + " :: Start : "+this.start + " and End : "+this.end+ " with count : "+this.count);
            }
            catch(Exception e) {
                this.exception = e;
                this.hasError = true;
                // A null message can only be checked safely for NullPointerException, so that case
                // is tested first; messages containing Unauthorized get a permissions hint
                // instead.
                if(e instanceof NullPointerException || !e.getMessage().contains("Unauthorized")) {
                    LOGGER.log(Level.SEVERE,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector - unexpected error occurred - "+e.getMessage());
                }
                else{
                    LOGGER.log(Level.SEVERE,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector - Unauthorized. Please check permissions");
                }
            }
            return true;
        }

        /**
         * Fetches one page, then recurses for the next until the range's last page is done, a page
         * comes back empty, or the task is cancelled. Each page is tried up to four times, with
         * 500 ms between tries.
         */
        private void collectData(int skipToken) throws Exception {
            try {
                if (!this.cancel && !profileJob.isStopped()) {
                    LOGGER.log(Level.FINEST,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector collecting data for " + this.startTime + " to " + this.endTime + " with  Page " + minSkipToken + " & PageSize " + recordsPerRequest);
                    int retryCount = 0;
                    boolean fetchNextPage = false;
                    do {
                        try {
                            // The window, page size and page number are written into the request
                            // payload, which is then sent as the POST body.
                            JsonObject restApiPayload = request.getPayload();
                            CommandHandler.addPayloadParameter(restApiPayload, "StartDate", this.startTime);
                            CommandHandler.addPayloadParameter(restApiPayload, "EndDate", this.endTime);
                            CommandHandler.addPayloadParameter(restApiPayload, "PageSize", String.valueOf(recordsPerRequest));
                            CommandHandler.addPayloadParameter(restApiPayload, "Page", String.valueOf(skipToken));

                            // The timeout is in seconds (default 30) and applies to connecting,
                            // leasing a connection and reading the socket.
                            int timeout = (int) ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT",30);
                            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout * 1000).setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();


                            HttpResponse get = RequestHandler.makeRequest(request.getUrl(), request.getTokenClass().getToken(request.getEndpoint()), "POST", new StringEntity(request.getPayload().toString()), request.getQueryMap(), request.getHeadersMap(), requestConfig);
                            if (get.getStatusLine().getStatusCode() == 200) {
                                // A success resets retryCount to 0, which ends the do-while; each
                                // failure raises it, and the loop keeps retrying up to three
                                // times.
                                retryCount = 0;
                                JSONObject obj = new JSONObject(EntityUtils.toString(get.getEntity()));
                                JSONArray data = obj.getJSONArray("value");
                                // An empty page sets neither hasNext nor fetchNextPage, so the
                                // range ends without asking for more batches.
                                if(!data.isEmpty()) {
                                    this.count += data.length();
                                    for (int i = 0; i < data.length(); i++) {
                                        updateData(data.get(i));
                                    }
                                    this.minSkipToken++;
                                    if (this.minSkipToken > this.maxSkipToken) {
                                        this.hasNext = true; // so that it knows to collect next batch
                                    } else {
                                        fetchNextPage = true;
                                    }
                                }
                            } else {
                                String error = EntityUtils.toString(get.getEntity());
                                // After three retries the fourth failure throws, using the
                                // response body as the message.
                                if(retryCount >= 3) {
                                    throw new Exception(error);
                                }
                                retryCount++;
                                LOGGER.log(Level.INFO,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector , Retry attempt : "+ retryCount + " : " + this.startTime + " to " + this.endTime + " with  Page " + minSkipToken + " & PageSize " + recordsPerRequest + " , Error : "+error);
                                Thread.sleep(500);
                            }
                        }
                        catch(NullPointerException e) {
                            throw e;
                        }
                        catch (Exception e) {
                            if(retryCount >= 3) {
                                throw e;
                            }
                            retryCount++;
                            LOGGER.log(Level.INFO,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector , Retry attempt : "+ retryCount + " : " + this.startTime + " to " + this.endTime + " with  Page " + minSkipToken + " & PageSize " + recordsPerRequest + " , Error : "+e.getMessage());
                            Thread.sleep(500);
                        }
                    } while (retryCount > 0 && retryCount <= 3);
                    // Recursing after the retry loop fetches the next page with a fresh retry
                    // count and checks cancel and the job's stop flag again.
                    if (fetchNextPage) {
                        collectData(this.minSkipToken);
                    }
                }
                else{
                    LOGGER.log(Level.INFO,"Thread Id :: "+this.threadId+" :: ExchangeMailTraceAPIListener :: ForkedDataCollector stopped for StartTime : "+ this.startTime + " and EndTime : "+this.endTime + " :: Start : "+this.start + " and End : "+this.end+ " with count : "+this.count);
                }
            }
            catch(Exception e){
                throw e;
            }
        }

    }
}
