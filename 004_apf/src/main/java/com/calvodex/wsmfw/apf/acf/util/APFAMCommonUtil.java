/*
 * Static helpers for scheduling jobs and keeping per-reference flags in a shared cache. The first
 * five methods each ask ObjectFactory for the "APF_AMF_IMPL" implementation and delegate to it.
 * The scheduling methods turn caller JSON into scheduler parameters through setJobValues, which
 * may also save job inputs to cache storage under a key built from the schedule name. If a
 * one-time job is not reported as created, the cache entry named by its schedule name is removed.
 * The remaining key builders and flag methods place a Boolean true in CacheHandler and test only
 * whether the key exists.
 */
package com.calvodex.wsmfw.apf.acf.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAMCommonUtil {

	private static final Logger LOGGER = Logger.getLogger(APFAMCommonUtil.class.getName());

	public static final Long HEADERS = 1000L;
	
	public static final Long AUTH_HEADERS = 1500L;
	
	public static final Long QUERY_PARAMS = 2000L; 
	
	public static final Long BODY_CONTENT = 3000L;
	
	public static final String APF_DS_PREFIX = "apf-ds-";

	public static final Long DEFAULT_TIMEOUT = 86400L;

	public static final String JOB_INPUTS = "JOB_INPUTS";
	
	/**
	 * If the plain lookup returns null, the lookup is retried with the extra true argument before
	 * delegating; the same two-step lookup is repeated in the next four methods.
	 */
	public static String getCommonSpaceName() throws Exception {

		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");

		if (amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}

		return amfInterface.getCommonSpaceName();
	}

	public static Persistence getCommonDBPersistence() throws Exception {

		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");

		if (amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}

		return amfInterface.getCommonDBPersistence();
	}
	
	public static String getThreadPoolName(String moduleName) throws Exception {
		
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");

		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}

		return amfInterface.getThreadPoolName(moduleName);
	}
	
	public static boolean stopQueue(boolean isRetry) throws Exception {
		
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");

		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}

		return amfInterface.stopQueue(isRetry);
	}
	
	public static boolean processCleaning(long referenceActionId, boolean isEvent) throws Exception {
		
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");

		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}

		return amfInterface.processCleaning(referenceActionId, isEvent);
	}
	
	/**
	 * Returns the scheduler's result, or an empty JSONObject if any step threw, since the
	 * exception is logged and not rethrown.
	 */
	public static JSONObject createOneTimeScheduler(JSONObject oneTimeTaskParams) {
		
		JSONObject jobResult = new JSONObject();
		JSONObject jobParams = new JSONObject();
		
		try{
			
			// MODULE_NAME may be absent, in which case null is passed as the module to
			// getThreadPoolName.
			jobParams.put("THREAD_POOL", getThreadPoolName(oneTimeTaskParams.optString("MODULE_NAME", null)));
			
			setJobValues(oneTimeTaskParams, jobParams);
			jobResult = ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(jobParams, null);
			
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while creating a one time scheduler", e);
		}
		// An empty result from a failed attempt has no JobCreated key, so optBoolean gives false
		// and the cache entry is removed. SCHEDULE_NAME is read outside the try, so a missing name
		// throws JSONException to the caller.
		if(!jobResult.optBoolean("JobCreated")) {
			CacheHandler.removeCache(oneTimeTaskParams.getString("SCHEDULE_NAME"), true);
		}
		
		return jobResult;
	}
	
	/**
	 * Expects a "VALUE" array of per-job parameter objects and a "MODULE_NAME" that picks one
	 * thread pool for the whole batch.
	 */
	public static void createBulkOneTimeSchedulers(JSONObject oneTimeTaskParamsObj) {
		
		LinkedList <JSONObject> jobParamsList = new LinkedList <JSONObject> ();
		JSONArray oneTimeTaskParamsArray = oneTimeTaskParamsObj.getJSONArray("VALUE");
		
		try {
			
			for(int itr = 0; itr < oneTimeTaskParamsArray.length(); itr++) {
				
				JSONObject jobParams = new JSONObject();
				setJobValues(oneTimeTaskParamsArray.getJSONObject(itr), jobParams);
				// push adds at the head, so the list holds the jobs in reverse order: input [a, b,
				// c] is passed on as [c, b, a].
				jobParamsList.push(jobParams);
			}
			
			ObjectFactory.getInstance().getScheduler().bulkAddOneTimeJobs(jobParamsList, getThreadPoolName(oneTimeTaskParamsObj.getString("MODULE_NAME")));
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while creating one time schedulers in bulk", e);
		}
		
		// The jobCreated flag is read back from the same objects given to bulkAddOneTimeJobs. If
		// the loop or the bulk call threw, every entry already in the list lacks the flag and has
		// its cache entry removed.
		for(JSONObject jobParams : jobParamsList) {
			if(!jobParams.optBoolean("jobCreated")) 
				
				CacheHandler.removeCache(jobParams.getString("SCHEDULE_NAME"), true);			
		}
	}
	
	/**
	 * Copies the schedule name and class into jobParams. The time defaults to the current epoch
	 * milliseconds when SCHEDULE_TIME is missing.
	 */
	private static void setJobValues(JSONObject oneTimeTaskParams, JSONObject jobParams) {
		
		jobParams.put("SCHEDULE_NAME", oneTimeTaskParams.get("SCHEDULE_NAME"));
		jobParams.put("SCHEDULE_CLASS", oneTimeTaskParams.get("SCHEDULE_CLASS"));
		jobParams.put("SCHEDULE_TIME", oneTimeTaskParams.optLong("SCHEDULE_TIME", System.currentTimeMillis()));
		
		HashMap<String,String> jobInputs = null;
		
		// Job inputs are stored only when QUEUE_REF_NAME is present; otherwise nothing is written
		// to cache storage.
		if(oneTimeTaskParams.has("QUEUE_REF_NAME")) {
			
			jobInputs = new HashMap<String,String>();
			jobInputs.put("QUEUE_ID", oneTimeTaskParams.optString("QUEUE_ID", null));
			jobInputs.put("QUEUE_REF_NAME", oneTimeTaskParams.getString("QUEUE_REF_NAME"));
			
			if(oneTimeTaskParams.has("USER_ID"))
				jobInputs.put("USER_ID", oneTimeTaskParams.getString("USER_ID"));
			
			// Absent MODULE_NAME, ACTION_TYPE or QUEUE_ID are stored as null values, while USER_ID
			// is left out entirely when absent.
			jobInputs.put("MODULE_NAME", oneTimeTaskParams.optString("MODULE_NAME", null));
			jobInputs.put("ACTION_TYPE", oneTimeTaskParams.optString("ACTION_TYPE", null));
			
			// The key joins the constant and the schedule name, so schedule "sync42" is stored
			// under "JOB_INPUTS_sync42".
			APFCacheStorageUtil.put(APFAMCommonUtil.JOB_INPUTS + "_" + oneTimeTaskParams.getString("SCHEDULE_NAME"), CacheUtil.serializeObject(jobInputs));
		}
	}
	
	/**
	 * Failures are logged and yield an empty JSONObject. Unlike the one-time paths, no cache entry
	 * is removed on failure.
	 */
	public static JSONObject createRepetitiveJob(JSONObject repetitiveJobProps) { 
		
		JSONObject jobDetails = new JSONObject();
		
		try {
		
			JSONObject scheduleDetails = new JSONObject();
	
	    	scheduleDetails.put("SCHEDULE_NAME", repetitiveJobProps.getString("SCHEDULE_NAME"));
			scheduleDetails.put("SCHEDULE_CLASS", repetitiveJobProps.getString("SCHEDULE_CLASS"));
			scheduleDetails.put("TIME", repetitiveJobProps.opt("TIME"));
			scheduleDetails.put("REPETITION_TYPE", repetitiveJobProps.optString("REPETITION_TYPE"));
			// Repetitive jobs always run on the thread pool resolved for the module name
			// "DEFAULT".
			scheduleDetails.put("THREAD_POOL", getThreadPoolName("DEFAULT"));
			scheduleDetails.put("FREQUENCY", repetitiveJobProps.opt("FREQUENCY"));
					
			jobDetails = ObjectFactory.getInstance().getScheduler().addCalenderRepetitiveSchedule(scheduleDetails, null);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while creating repetitive scheduler", e);
		}
		
		return jobDetails;
	}
	
	public static String getLimitedDataSyncKey(String refId) {
		return "LIMITED_DATA_SYNC-" + refId;
	}
	
	/**
	 * Only key presence matters to hasLimitedDataSyncKey; the stored true value is never read
	 * here.
	 */
	public static void addLimitedDataSyncKey(String refId) {
		CacheHandler.put(getLimitedDataSyncKey(refId), true);
	}
	
	public static void removeLimitedDataSyncKey(String refId) {
		CacheHandler.removeCache(getLimitedDataSyncKey(refId));
	}
	
	public static boolean hasLimitedDataSyncKey(String refId) {
		return CacheHandler.containsKey(getLimitedDataSyncKey(refId));
	}
	
	/**
	 * For refId "7" the key is "STOP_SIGNAL_7".
	 */
	private static String getStopSignalKey(String refId) {
		return "STOP_SIGNAL_" + refId;
	}
	
	public static void addStopSignal(String refId){
		
		String stopSignalKey = getStopSignalKey(refId);
		CacheHandler.put(stopSignalKey, true);
	}
	
	public static boolean hasStopSignal(String refId){
		
		String stopSignalKey = getStopSignalKey(refId);
		return CacheHandler.containsKey(stopSignalKey);
	}
	
	public static void removeStopSignal(String refId){
		
		String stopSignalKey = getStopSignalKey(refId);
		CacheHandler.removeCache(stopSignalKey);
	}
	
	public static String getRefIdKey(long eventOrActionGroupId) {
		// An id of 15 yields "REF_ID_15".
		return "REF_ID_" + eventOrActionGroupId;
	}
}
