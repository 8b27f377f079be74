/*
 * Collects Exchange message trace records for one audit profile through a REST endpoint that runs
 * the Get-MessageTraceV2 cmdlet, and hands each record to the inherited storage path. The run
 * method splits the audit period into fragments of a configurable number of hours. For each
 * fragment, collectData fans the work out as 15 minute slices to a fixed thread pool of
 * ForkedDataCollector tasks, and each task pages through its slice with retries. All tasks share
 * one throttle gate, guarded by throttleLock, so that a rate-limit reply from one task pauses
 * every task. After each full fragment, completeCurrentBatch flushes tables and the search index,
 * queues alerts and records the next start time.
 */
package com.calvodex.o365.server.profiles.listener;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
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
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeMailTraceV2APIListener extends ExchangePeriodicListener {
	
	private static final Logger LOGGER = Logger.getLogger("O365Logger");
	/**
	 * Start of the fragment being collected, in epoch milliseconds; set by run before each
	 * collectData call.
	 */
	private Long startTime = null;
	/**
	 * End of the current fragment; updateData also lowers it to the earliest Received time it
	 * sees, and completeCurrentBatch passes it on as the end date.
	 */
	private Long endTime = null;
	/**
	 * Size of the fixed thread pool, so at most five slices are fetched at once.
	 */
	private Integer threadCount = 5;
	/**
	 * Sent as ResultSize; a page holding exactly this many rows is taken to mean more rows remain.
	 */
	private Integer recordsPerRequest = 5000;
	
	private java.util.concurrent.ExecutorService threadPool = null;
	/**
	 * Record count summed over the fragments of one run; only the polling thread in collectData
	 * adds to it.
	 */
	private int totalCount = 0;
	/**
	 * Volatile so collector threads see the flag, though both reads and writes happen under
	 * throttleLock.
	 */
	private volatile boolean isThrottled = false;
	private final Object throttleLock = new Object();
	private long throttleUntil = 0;
	
	/**
	 * Opens the shared gate: every collector that next calls waitForThrottle blocks until now plus
	 * retryAfterMillis.
	 */
	private void applyThrottle(long retryAfterMillis, int thresholdCount) {
        synchronized (throttleLock) {
            isThrottled = true;
            throttleUntil = System.currentTimeMillis() + retryAfterMillis;
            LOGGER.log(Level.FINE, "ExchangeMailTraceV2APIListener ::  Throttle reached waiting for " + retryAfterMillis + " ms.No of threshold breaches : " + thresholdCount);
        }
    }

    /**
     * Blocks the calling collector until the shared throttle deadline passes. The first thread to
     * wake past the deadline clears the flag and calls notifyAll so the other waiters leave as
     * well. An interrupt re-sets the thread's flag and the loop keeps waiting.
     */
    private void waitForThrottle() {
        synchronized (throttleLock) {
            while (isThrottled) {
                long now = System.currentTimeMillis();
                if (now >= throttleUntil) {
                    isThrottled = false;
                    throttleLock.notifyAll();
                    break;
                }
                try {
                    throttleLock.wait(throttleUntil - now);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
	
	

	@Override
	public void run() {
		NativeException ne = new NativeException();
		try {
			// The pool is created on every run and shut down in the finally block.
			this.threadPool = java.util.concurrent.Executors.newFixedThreadPool(threadCount);
			Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
			Long profileId = auditProps.getLong("PROFILE_ID");
			RestAPIRequest request = ProfileHandler.getRestAPIRequestByProfileId(profileId, accountId);
			// Fetches a token once up front, so a credential failure surfaces here before any
			// collectors start.
			request.getTokenClass().getToken(request.getEndpoint());
			JSONObject accountJson = Office365Handler.getAccountsCache(accountId);
			String tenantId = Office365Handler.getTenantGuid(accountJson.getLong("O365_ACCOUNT_ID"));
			request.updateURLPathByValue("{tenant}", tenantId);
			if(request.getTokenClass() instanceof CBAAppCredential){
				// Certificate-based app credentials also need an X-AnchorMailbox header, built
				// from a fixed system mailbox name and the tenant ID.
				String anchorMailbox = "APP:SystemMailbox{bb558c35-97f1-4cb9-8ff7-d53741dc928c}@" + tenantId;
				request.setHeader("X-AnchorMailbox",anchorMailbox);
			}
			getQueueProps();
			Long cmdletStartTime = auditProps.getLong("CMDLET_START_TIME"); 
			// With no stored end time, collection runs up to the current moment.
			Long cmdletEndTime = auditProps.has("CMDLET_END_TIME") ? auditProps.getLong("CMDLET_END_TIME") : System.currentTimeMillis();
			super.cmdletStartTime = cmdletStartTime;
			super.cmdletEndTime = cmdletEndTime;
			LOGGER.log(Level.INFO, "ExchangeMailTraceV2APIListener:: Profile ID: " + auditProps.getLong("PROFILE_ID") + ", Account ID: " + auditProps.getLong("O365_ACCOUNT_ID") + ", start time: " + new Date(cmdletStartTime) + ", end time: " + new Date(cmdletEndTime));
			JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
			Double defaultThreshold = Double.valueOf(6.0);
	    	// AUDIT_FRAGMENT_HOURS is clamped to 0.1–24, so 0.05 becomes 0.1 and 30 becomes 24.
	    	Double customThreshold = Double.valueOf(executionPolicy.optDouble("AUDIT_FRAGMENT_HOURS",defaultThreshold));
	    	if (customThreshold < 0.1d) customThreshold = 0.1d;
	    	if(customThreshold > 24d)  customThreshold = 24d;
	    	if(!customThreshold.equals(defaultThreshold)) {
	    		LOGGER.log(Level.FINE, "ExchangeMailTraceV2APIListener:: Audit fragmentation is set as "+ customThreshold+" hours");
	    	}
			// The default of 6 hours gives 6 × 3,600,000 = 21,600,000 ms.
			Long periodThreshold = (long) (customThreshold.doubleValue() * 60d * 60d * 1000d);
			// With a 14 hour range and a 6 hour threshold, the loop collects 0–6 h and 6–12 h,
			// then the block below collects the 2 hour remainder.
			while (cmdletEndTime - cmdletStartTime > (periodThreshold)) {
				// The inherited event-date bounds are cleared so each fragment's alert window
				// covers only its own events.
				this.startDate = null;
				lastEventDate = null;
				this.startTime = cmdletStartTime;
				this.endTime = cmdletStartTime + (periodThreshold);
				cmdletStartTime = cmdletStartTime + (periodThreshold);
				collectData(request, ne);
				// An error recorded in ne or a stopped job ends the loop without completing this
				// fragment's batch.
				if(ne.getErrorMessage() != null || profileJob.isStopped()){
					this.startDate = null;
					lastEventDate = null;
					break;
				}
				completeCurrentBatch(ne);
			}
			// The remainder is at most one threshold long; no completeCurrentBatch call follows it
			// here, only completeAudit in the finally block.
			if(ne.getErrorMessage() == null && ! profileJob.isStopped() && cmdletEndTime - cmdletStartTime > 0) {
				this.startDate = null;
				lastEventDate = null;
				this.startTime = cmdletStartTime;
				this.endTime = cmdletEndTime;
				totalCount = 0;
				collectData(request, ne);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred in ExchangeMailTraceV2APIListener", e);
			// NullPointerException often has no message, so a fixed text is recorded in its place.
			ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", e instanceof NullPointerException ? "NullPointerException occurred" : e.getMessage());
		} finally {
			try {
				JSONObject tableDetails = null;
				// Whatever the outcome, each table instance listed under TABLE_DETAILS is updated
				// before the audit is completed.
				JSONObject allTables = auditProps.getJSONObject("TABLE_DETAILS");
				Iterator<String> iterator = allTables.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					tableDetails = allTables.getJSONObject(key);
					queue.updateTableInstance(tableDetails.optString ("DB_TABLE_INSTANCE_ID", null));
				}
				if (this.threadPool != null) {
					this.threadPool.shutdown();
				}
			}
			catch (JSONException exe) {
				LOGGER.log (Level.INFO, "ExchangeMailTraceV2APIListener :: Update Table", (Throwable)exe);
			}
			// Runs after the table updates so the audit is closed even when those updates throw a
			// JSONException.
			completeAudit(ne);
		}
	}

	/**
	 * Runs one fragment: it submits a collector per slice, then polls until all are done, adding
	 * their counts to batchCount and totalCount. The first failed collector stops the rest and its
	 * exception is recorded in ne instead of being thrown.
	 */
	private void collectData(RestAPIRequest request, NativeException ne) {
		String startTimeString = getFormattedDate(this.startTime);
		String endTimeString = getFormattedDate(this.endTime);
		int batchCount = 0;
		long jobStartTime = System.currentTimeMillis();
		try {
			LOGGER.log(Level.FINE, "ExchangeMailTraceV2APIListener :: Started Batchwise ...  Collecting data for StartTime : {0} and EndTime : {1}", new Object[]{ new Date(startTime), new Date(endTime) });
			HashMap<java.util.concurrent.Future, ForkedDataCollector> fetchResult = new HashMap<>();
			// The period is split into 15 minute slices, each fetched by its own collector
			Long batchWindowMillis = 15 * 60 * 1000L;
			// A 40 minute fragment gives slices of 15, 15 and 10 minutes, since Math.min clips the
			// last one to endTime.
			Long current = startTime;
			boolean hasError = false;
			Exception exception = null;
			while (current < endTime) {
				Long nextEnd = Math.min(current + batchWindowMillis, endTime);
				// Each collector gets its own clone of the request, because its collectData sets
				// the payload on it for every page.
				ForkedDataCollector forkedDataCollector = new ForkedDataCollector(request.clone());
				forkedDataCollector.setTimePeriod(getFormattedDate(current), getFormattedDate(nextEnd));
				forkedDataCollector.setThreadId (String.valueOf (getId ()));
				java.util.concurrent.Future result = this.threadPool.submit(forkedDataCollector);
				fetchResult.put(result, forkedDataCollector);
				current = nextEnd;
			}
			// Finished futures are removed through the iterator, so the map holds only tasks still
			// running.
			while (! fetchResult.isEmpty()) {
				Iterator<Map.Entry<java.util.concurrent.Future, ForkedDataCollector>> iterator = fetchResult.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<java.util.concurrent.Future, ForkedDataCollector> entry = iterator.next();
					java.util.concurrent.Future result = entry.getKey();
					ForkedDataCollector task = entry.getValue();
					if (result.isDone()) {
						batchCount += task.getCount();
						totalCount += task.getCount();
						if(task.hasError){
							hasError = true;
							exception = task.getException();
						}
						iterator.remove();
					}
				}
				// Unfinished collectors are only flagged; each one sees the flag at its next page
				// check and returns.
				if(hasError){
					for(java.util.concurrent.Future fu : fetchResult.keySet()){
						if(!fu.isDone()){
							fetchResult.get(fu).stopTask();
						}
					}
					throw exception;
				}
				// Polls every 100 ms instead of blocking on a single future, so a failure in any
				// slice is seen early.
				Thread.sleep(100L);
			}
			LOGGER.log(Level.FINE, "ExchangeMailTraceV2APIListener :: All data collected for StartTime : {0} and EndTime : {1} :: Count : {2} :: Total Count : {3} :: Time Taken : {4}", new Object[]{startTimeString, endTimeString, batchCount, totalCount, CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - jobStartTime)});
		} catch (Exception e) {
			ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", e instanceof NullPointerException ? "NullPointerException occurred" : e.getMessage());
			LOGGER.log(Level.SEVERE, "ExchangeMailTraceV2APIListener :: Error occurred while collecting data for StartTime : " + startTimeString + " and EndTime : " + endTimeString, e);
		}
	}
	
	@Override
    public String getFormattedDate(Long timeInMillis) {
        // Builds the date text the cmdlet parameters use, always in UTC; for example, epoch 0
        // gives "01/01/1970 00:00:00.000 Z".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS 'Z'");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return dateFormat.format(new Date(timeInMillis));
    }
	
	/**
	 * Reverses getFormattedDate with the same pattern and UTC zone; it is used only to turn slice
	 * bounds back into dates for log messages.
	 */
	public long parseFormattedDate(String formattedDate) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS 'Z'");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        Date date = dateFormat.parse(formattedDate);
        return date.getTime();
	}
	
	/**
	 * Fetches one time slice on a pool thread. Its results reach the caller only through fields
	 * that the polling loop reads after the future is done: count, hasError and exception.
	 */
	public class ForkedDataCollector implements Callable<Boolean> {
		
		int count = 0;
		Integer start = null;
		Integer end = null;
		String startTime = null;
		String endTime = null;
		String threadId = null;
		Exception exception = null;
		boolean hasError = false;
		boolean completed = false;
		boolean cancel = false;
		RestAPIRequest request ;
		
		
		public ForkedDataCollector(RestAPIRequest request){
			this.request = request;
		}
		
		public void setLimits(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		public void setTimePeriod(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		public void setThreadId (String threadId) {
			this.threadId = threadId;
		}
		
		public void stopTask(){
			LOGGER.log(Level.INFO, "Thread Id :: " + threadId + " :: ExchangeMailTraceV2APIListener :: ForkedDataCollector cancelled for StartTime : " + startTime + " and EndTime : " + endTime + " :: Start : " + this.start + " and End : " + this.end + " with count : " + count);
			// The flag is read only between pages, so a request already in progress runs to
			// completion.
			this.cancel = true;
		}
		
		public int getCount() {
			return this.count;
		}
		
		public boolean completed() {
			return this.completed;
		}
		
		public int getEnd(){
			return this.end;
		}
		
		public Exception getException(){
			return this.exception;
		}
		
		public boolean hasError(){
			return this.hasError;
		}
		
		@Override
		public Boolean call() throws Exception {
			try {
				LOGGER.log(Level.FINEST, "Thread Id :: " + threadId + " :: ExchangeMailTraceV2APIListener :: ForkedDataCollector started for StartTime : " + new Date(parseFormattedDate(startTime)) + " and EndTime " + new Date(parseFormattedDate(endTime)));
				collectData();
				this.completed = true;
			} catch (Exception e) {
				this.exception = e;
				this.hasError = true;
				// A message containing "Unauthorized" gets a permissions hint in the log; all
				// other errors log their message.
				if(!(e instanceof NullPointerException) && e.getMessage() != null && e.getMessage().contains("Unauthorized")) {
					LOGGER.log(Level.SEVERE, "Thread Id :: " + threadId + " :: ExchangeMailTraceV2APIListener :: ForkedDataCollector - Unauthorized. Please check permissions");
				}else {
					LOGGER.log(Level.SEVERE, "Thread Id :: " + threadId + " :: ExchangeMailTraceV2APIListener :: ForkedDataCollector - unexpected error occurred - " + e.getMessage());
				}
			}
			return true;
		}
		
		/**
		 * Pages through one slice. Each request asks for up to recordsPerRequest rows between
		 * startTimeString and endTimeString. When a page comes back full, the next request moves
		 * EndDate back to the last row's Received time and starts from that row's recipient.
		 * Non-throttle failures are retried up to three times, 500 ms apart, and rate-limit
		 * replies wait on the shared gate.
		 */
		private void collectData() throws Exception {
			int batchCount = 0;
			int thresholdCount = 0;
	        long retryAfter = 60000;
			long methodStartTime = System.currentTimeMillis();
			String startTimeString = this.startTime;
	        String endTimeString = this.endTime;
			try {
				boolean continuePaging = false;
				String startingRecipient = null;
	            do {
	            	// Checked before every page, so a cancel or a job stop takes effect within one
	            	// request.
	            	if (this.cancel || profileJob.isStopped()) {
	            		LOGGER.log(Level.INFO, "Thread Id :: " + threadId + " :: ExchangeMailTraceV2APIListener :: ForkedDataCollector stopped for StartTime : " + this.startTime + " and EndTime : " + this.endTime + " :: Start : " + this.start + " and End : " + this.end + " with count : " + count);
						return;
					}
	                JsonObject restApiPayload = new JsonObject();
	                JsonObject cmdletInput = new JsonObject();
	                cmdletInput.addProperty("CmdletName", "Get-MessageTraceV2");
	                JsonObject parameters = new JsonObject();
	                cmdletInput.add("Parameters", parameters);
	                restApiPayload.add("CmdletInput", cmdletInput);
	                CommandHandler.addPayloadParameter(restApiPayload, "StartDate", startTimeString);
	                CommandHandler.addPayloadParameter(restApiPayload, "EndDate", endTimeString);
	                CommandHandler.addPayloadParameter(restApiPayload, "ResultSize", String.valueOf(recordsPerRequest));
	                // Absent on the first page, so the first request covers the whole slice.
	                if (startingRecipient != null) {
	                    CommandHandler.addPayloadParameter(restApiPayload, "StartingRecipientAddress", startingRecipient);
	                }
	                request.setPayload(restApiPayload);
	                int retryCount = 0;
	                do {
	                    try {
	                        // Blocks here whenever another collector has hit the rate limit.
	                        waitForThrottle();
	                        // REST_API_CONNECTION_TIMEOUT is in seconds (default 30) and is
	                        // applied to connect, pool-lease and socket timeouts alike.
	                        int timeoutSeconds = (int) ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 30);
	                        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutSeconds * 1000).setConnectionRequestTimeout(timeoutSeconds * 1000).setSocketTimeout(timeoutSeconds * 1000).build();
	                        HttpResponse response = RequestHandler.makeRequest(request.getUrl(), request.getTokenClass().getToken(request.getEndpoint()), "POST", new StringEntity(request.getPayload().toString()), request.getQueryMap(), request.getHeadersMap(), config);
	                        if ( response.getStatusLine().getStatusCode() == 200) {
	                            // A success resets the backoff and both counters, which ends the
	                            // inner retry loop.
	                            retryAfter = 60000;
	                            retryCount = 0;
	                            thresholdCount = 0;
	                            String jsonString = EntityUtils.toString(response.getEntity());
	                            JSONObject resultJson = new JSONObject(jsonString);
	                            JSONArray data = resultJson.getJSONArray("value");
	                            if (!data.isEmpty()) {
	                            	batchCount = data.length();
	                                this.count += batchCount;
	                                for (int i = 0; i < data.length(); i++) {
	                                    Object entry = data.get(i);
	                                	// updateData replaces each row's Received string with
	                                	// epoch milliseconds, in the same JSONObject the array
	                                	// holds.
	                                	updateData(entry);
	                                }
	                                // For example, 5000 rows out of 5000 asks for another page;
	                                // 4999 ends the slice.
	                                if (batchCount == recordsPerRequest) {
	                                    JSONObject last = data.getJSONObject(data.length() - 1);
	                                    startingRecipient = last.getString("RecipientAddress");
	                                    // Read as a long because updateData has already converted
	                                    // it; if that conversion failed, this getLong throws and
	                                    // the page counts as a failed attempt.
	                                    long receivedMillis = last.getLong("Received");
	                                    endTimeString = getFormattedDate(receivedMillis);
	                                    continuePaging = true;
	                                } else {
	                                    continuePaging = false;
	                                }
	                            } else {
	                                continuePaging = false;
	                            }
	                        } else {
	                            String error = EntityUtils.toString(response.getEntity());
	                            // A rate-limit reply does not count as a retry; thresholdCount
	                            // alone keeps the loop going.
	                            if (error.contains("recent queries have surpassed")) {
	                                thresholdCount++;
	                                // Starting at 60,000 ms: the first breach waits 60,000, the
	                                // second 120,000, the third min(360,000, 360,000), and later
	                                // ones stay at the 360,000 ms cap.
	                                retryAfter = Math.min(retryAfter * thresholdCount, 360000);
	                                applyThrottle(retryAfter, thresholdCount);
	                                waitForThrottle();
	                            } else {
	                                // The post-increment throws on the fourth failure, after three
	                                // retries.
	                                if (retryCount++ >= 3) {
	                                    throw new Exception(error);
	                                }
	                                LOGGER.log(Level.FINE, "ExchangeMailTraceV2APIListener :: Retry attempt : " + retryCount + " : "+ new Date (parseFormattedDate (startTimeString))+" to "+ new Date (parseFormattedDate (endTimeString)) + " ResultSize : " + recordsPerRequest +" , Error : "+ error);
	                                Thread.sleep(500);
	                            }
	                        }
	                    } catch (Exception e) {
	                        // Exceptions share retryCount with error responses, so mixed failures
	                        // together still allow only three retries.
	                        if (retryCount++ >= 3) {
	                            throw e;
	                        }
	                        LOGGER.log(Level.FINE, "ExchangeMailTraceV2APIListener, Retry attempt : " + retryCount + " : " + new Date(parseFormattedDate(this.startTime)) + " to " + new Date(parseFormattedDate(this.endTime)) + " with  & ResultSize " + recordsPerRequest + " , Error : " + e);
	                        Thread.sleep(500);
	                    }
	                } while (retryCount > 0 || thresholdCount > 0);
	            } while (continuePaging);
				LOGGER.log(Level.FINEST, "ExchangeMailTraceV2APIListener :: Completed collection  : "+ new Date (parseFormattedDate (startTimeString))+" and EndTime : "+ new Date (parseFormattedDate (endTimeString)) + " :: Count : " + this.count + " :: Time Taken : "+CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - methodStartTime));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ExchangeMailTraceV2APIListener :: Error occurred while collecting data for StartTime : "+ new Date (parseFormattedDate (startTimeString)) + " and EndTime : "+ new Date (parseFormattedDate (endTimeString)) + " :: Count : " + this.count + ":: Time Taken : "+CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - methodStartTime) , e);
				throw e;
			}
		}
		
	}
	
/**
 * Finishes one fragment. It writes each table through the queue, then flushes, waits for and
 * refreshes the search index when indexing is on. An indexing failure marks the job ES_FAILURE and
 * stops it. When both event bounds are set it queues alerts for the profile and each child
 * profile. It always ends by storing the next start date.
 */
private void completeCurrentBatch(NativeException ne) {
		
		try {
			String stopStatus = null;
			for (DBTable dbTable : dbTables) {
				queue.updateTable(dbTable);
			}
			if (ProductHandler.isESEnabled && esIndexer != null) {
				esIndexer.flush();
				esIndexer.waitForCompletion();
				for (DBTable dbTable : dbTables) {
					esIndexer.refreshIndices(new String[] { dbTable.getTableIndexName().toLowerCase() });
				}
				if (esIndexer.isFailed()) {
					stopStatus = "ES_FAILURE";
					LOGGER.severe("Error while indexing profile docs : " + auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
					profileJob.setError(stopStatus, true);
					profileJob.stopJob();
				}
			}
			if (lastEventDate != null && startDate != null) {
				// Alerts get a cloned props object so MIN_EVENT_DATE and MAX_EVENT_DATE don't leak
				// into auditProps.
				JSONObject alertPropJson = JSONUtil.clone(auditProps);
				alertPropJson.put("MIN_EVENT_DATE", lastEventDate);
				alertPropJson.put("MAX_EVENT_DATE", startDate); 
				if(!alertPropJson.optBoolean("SKIP_ALERTS", false)) AlertListener.getInstance().addToQueue(alertPropJson);
				if(auditProps.has("CHILD_PROFILES")){
					// CHILD_PROFILES is expected to hold a HashSet of profile IDs; any other type
					// fails the cast and lands in the catch below.
					HashSet<Long> child = (HashSet<Long>) auditProps.get("CHILD_PROFILES");
					for (Long profile : child ){
						JSONObject alertProp = JSONUtil.clone(alertPropJson);
						// Child alerts are queued without the SKIP_ALERTS check applied to the
						// parent alert above.
						alertProp.put("PROFILE_ID", profile);
						AlertListener.getInstance().addToQueue(alertProp);
					}
				}
				auditProps.put("NEXT_START_TIME", startDate); 
			}
			// endTime, possibly lowered by updateData, becomes the end date handed to
			// updateNextStartDate.
			Long endDate = this.endTime == null ? null : Long.parseLong(this.endTime.toString());
			ProfileHandler.updateNextStartDate(generationId, startDate, endDate, auditProps, ne, stopStatus, profileJob.isStopped());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
	}

/**
 * Turns one trace row's Received text, which has seven fractional digits, into epoch milliseconds
 * in UTC. It tracks the earliest such time in endTime, writes the millis back into the row and
 * passes the row on. A parse failure is only logged, which leaves Received as text.
 */
@Override
public void updateData(Object object) {
	try {
		JSONObject obj = (JSONObject)object;
		// The trailing X accepts a zone designator such as Z; the parsed LocalDateTime is then
		// read as UTC.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX").withZone(ZoneId.of("UTC"));
		LocalDateTime dateTime = LocalDateTime.parse(obj.getString("Received"),formatter);
		Timestamp timestamp = Timestamp.from(dateTime.toInstant(ZoneOffset.UTC));
		Long eventTime = timestamp.getTime();
		// Keeps the earliest event time; rows arrive from several collector threads.
		if (endTime == null || endTime > eventTime) {
			endTime = eventTime;
		}
		obj.put("Received", eventTime);
		// Called with the row typed as JSONObject, so the overload chosen depends on the parent
		// class's updateData signatures.
		updateData(obj);
	} catch (Exception e) {
		LOGGER.log(Level.INFO, "ExchangeMailTraceV2APIListener :: Exception in ExchangePeriodicListener --> updateData()", e);
	}

	
}

}
