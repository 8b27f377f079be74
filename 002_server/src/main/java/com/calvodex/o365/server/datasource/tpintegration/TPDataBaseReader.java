/*
 * Turns collected data buckets into a flat stream of JSON records. The constructor reads the
 * app-integration settings for the application's name and builds an attribute map from the common
 * task entry, with task-specific entries overriding it. It also picks up feedback details and then
 * processes every bucket at once. Each bucket id names a cache list of entry keys; successful
 * entries are mapped through the attribute map and tagged with ticket id, app config id and
 * feedback details. A failed entry deletes the directories of buckets not yet reached and throws.
 * hasNext and next then walk the nested arrays that result. processedBucket is shared by
 * processBuckets and deleteUnprocessedBuckets.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.applications.handler.ApplicationHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDataBaseReader extends DataSourceReader
{
    /**
     * Each element carries a "BUCKET_IDS" array and may carry a "TICKET_ID".
     */
    JSONArray buckets;
    /**
     * Counts buckets taken so far; it is incremented before a bucket is processed, so after a
     * failure deleteUnprocessedBuckets starts with the bucket after the failing one.
     */
    int processedBucket = 0;
    Iterator itr = null;
    Iterator itrArray = null;
    /**
     * An array of arrays, one inner array per bucket id that produced records.
     */
    JSONArray processedTickets;
    /**
     * Maps each output key to the field name read from a source ticket.
     */
    Map<String, String> attributesMap;
    JSONObject feedbackDetails = null;
    String appName = null;
    Long appConfigId = null;


    public TPDataBaseReader(JSONArray buckets, String taskName, Long appConfigId) throws Exception {
        this.buckets = buckets;
        processedTickets = new JSONArray();
        attributesMap = new HashMap<>();
        this.appConfigId = appConfigId;
        String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
        this.appName = appName;

        // Processing ticket details and attribute values
        JSONObject ticketDetails = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath()).optJSONObject(appName);
        JSONObject commonTask = ticketDetails.optJSONObject("COMMON_TASK");
        // The application's entry must be present in the settings file, and getJSONObject throws
        // when it has no entry for this task.
        JSONObject currentTask = ticketDetails.getJSONObject(taskName);

        // Add common task attributes
        if (commonTask != null && commonTask.has("ATTRIBUTES")) {
            JSONObject commonAttibs = commonTask.optJSONObject("ATTRIBUTES");
            for(String key : commonAttibs.keySet()){
                attributesMap.put(key, commonAttibs.getString(key));
            }
        }
        // These puts come after the common ones, so a key in both keeps the task's source field;
        // for example, common {"A":"x"} and task {"A":"y"} give A mapped to y.
        JSONObject attributeMapping = currentTask.getJSONObject("ATTRIBUTES");
        for(String key : attributeMapping.keySet()){
            attributesMap.put(key, attributeMapping.getString(key));
        }

        // Feedback details
        if(currentTask.has("FEEDBACK_DETAILS")){
            feedbackDetails = currentTask.getJSONObject("FEEDBACK_DETAILS");
        }
        else if(commonTask != null && commonTask.has("FEEDBACK_DETAILS")){
            feedbackDetails = commonTask.getJSONObject("FEEDBACK_DETAILS");
        }

        // All data is read here, so cache and application errors surface while the reader is being
        // built rather than while it is being iterated.
        processBuckets();
    }

    private void processBuckets() throws Exception {

        while (buckets != null && processedBucket < buckets.length()) {
            processedBucket++;
            JSONObject obj = buckets.getJSONObject(processedBucket - 1);
            JSONArray bucketIds = obj.getJSONArray("BUCKET_IDS");
            // optString yields an empty string when a bucket has no TICKET_ID.
            String ticketId = obj.optString("TICKET_ID");
            for (int i = 0; i < bucketIds.length(); i++) {
                JSONArray values = processBucket(bucketIds.getString(i));
                if(!values.isEmpty()){
                    for(int j = 0; j < values.length(); j++){

                        // Adding ticket id and app details to value
                        JSONObject value = values.getJSONObject(j);
                        JSONObject appDetails = new JSONObject();
                        appDetails.put("TICKET_ID", ticketId);
                        appDetails.put("APP_CONFIG_ID", appConfigId);
                        if(feedbackDetails != null){
                            appDetails.put("FEEDBACK_DETAILS", feedbackDetails);
                        }
                        value.put("APP_DETAILS", appDetails);
                    }
                    // Adds the bucket's records as one nested array; hasNext flattens them later.
                    processedTickets.put(values);
                }
            }
        }
        // The outer iterator is created only after every bucket has been processed, so iteration
        // sees the complete result.
        itrArray = processedTickets.iterator();
    }

    @Override
    public boolean hasNext()
    {
        // Move to the next ticket array only once the current one is exhausted
        while((itr == null || !itr.hasNext()) && itrArray != null && itrArray.hasNext()){
            // Example: with [[a,b],[c]], the first call moves itr onto [a,b]. Once b has been
            // returned, the next call moves itr onto [c]; empty inner arrays are skipped by the
            // loop.
            itr = ((JSONArray)itrArray.next()).iterator();
        }
        return itr != null && itr.hasNext();
    }

    @Override
    public Map<String, Object> nextAsMap() throws Exception
    {
        return null;
    }

    @Override
    public JSONObject next()
    {
        // Relies on hasNext having set itr; on a new reader itr is still null until hasNext runs.
        return (JSONObject) itr.next();
    }

    @Override
    public void close()
    {
    }

    /**
     * Reads the cache list stored under "apf-ds-" plus the id, where each element is the key of
     * one cached response. It returns the mapped records from the successful responses.
     */
    public JSONArray processBucket(String bucketId) throws Exception {

        JSONArray values = new JSONArray();
        String bucketName = "apf-ds-"+bucketId;
        List<Object> dataList = APFCacheStorageUtil.getList(bucketName);
        // The list entry is removed before its elements are read. Each element's own entry is
        // removed only after it is handled, so an element that fails is left in the cache.
        APFCacheStorageUtil.remove(bucketName);
        for(Object data : dataList){

            JSONObject dataObject = new JSONObject(APFCacheStorageUtil.get(data.toString()));
            // A response counts as successful when CODE is HTTP 200 or IS_SUCCESS is true.
            if((dataObject.has("CODE") && dataObject.optInt("CODE") == HttpURLConnection.HTTP_OK) || dataObject.optBoolean("IS_SUCCESS")) {
                // For this one application, RESULT is an object whose "requested_items" each hold
                // "custom_fields", and those fields are what get mapped. Other applications return
                // RESULT as an array of ticket objects.
                if (appName.equals("FRESHSERVICE")) {
                    JSONObject result = dataObject.optJSONObject("RESULT");
                    if (!result.optJSONArray("requested_items").isEmpty()) {
                        JSONArray requestedItems = result.getJSONArray("requested_items");
                        for (int i = 0; i < requestedItems.length(); i++) {
                            JSONObject requestedItem = requestedItems.getJSONObject(i);
                            JSONObject customFields = requestedItem.getJSONObject("custom_fields");
                            JSONObject value = processTicket(customFields);
                            values.put(value);
                        }
                    }
                } else {
                    JSONArray results = dataObject.getJSONArray("RESULT");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        JSONObject value = processTicket(result);
                        values.put(value);
                    }
                }
            }
            else if(!dataObject.optBoolean("IS_SUCCESS")) {
                int errRespCode = dataObject.optInt("CODE");
                String errorMessage = ApplicationHandler.AppErrorStatus.getAppErrorStatus(errRespCode).getStatusKey();
                JSONObject errResponse = dataObject.optJSONObject("RESULT",null);
                String errCode = errResponse != null ? errResponse.optString("code") : null;
                // If RESULT is an object that has a "code", the message becomes the
                // application-specific error key prefix followed by that code. Otherwise the
                // status key for the HTTP CODE is kept; for example, CODE 401 with no RESULT
                // object uses the status key for 401.
                errorMessage = errResponse != null ? (errResponse.optString("code",null) != null ) ? "appfw.application.freshservice.error."+errCode : errorMessage : errorMessage ;
                // Deletes the directories of the remaining buckets before throwing, so they are
                // not left behind.
                deleteUnprocessedBuckets();
                throw new Exception(errorMessage);
            }
            APFCacheStorageUtil.remove(data.toString());
        }
        return values;
    }

    public void deleteUnprocessedBuckets(){
        // Deletes the on-disk directories, under server.home/apf, of buckets not yet reached,
        // named "apf-ds-" plus each of their bucket ids.
        while (processedBucket < buckets.length()){
            processedBucket++;
            JSONArray bucketIds = buckets.getJSONObject(processedBucket-1).getJSONArray("BUCKET_IDS");
            for (int i = 0; i < bucketIds.length(); i++) {
                String bucketName =  "apf-ds-"+bucketIds.getString(i);
                String dirPath = System.getProperty("server.home") + File.separator + "apf" + File.separator + bucketName;
                FileUtil.deleteFile(dirPath);
            }
        }
    }

    /**
     * Builds a record keyed by output names; source fields that are absent or JSON null are
     * skipped. Arrays become strings via JSONUtil, Booleans become "true" or "false", and other
     * values pass through unchanged. Example: with the mapping {"STATUS":"state"}, the ticket
     * {"state":true} gives {"STATUS":"true"}.
     */
    public JSONObject processTicket(JSONObject ticket) throws Exception {
        JSONObject value = new JSONObject();
        for(String reference : attributesMap.keySet()){
            if(ticket.has(attributesMap.get(reference))) {
                Object val = ticket.get(attributesMap.get(reference));
                if(val != null && val != JSONObject.NULL){
                    if (val instanceof JSONArray) {
                        value.put(reference, JSONUtil.convertJSONArrayToString((JSONArray) val));
                    } else if (val instanceof Boolean) {
                        value.put(reference, String.valueOf(val));
                    }
                    else{
                        value.put(reference, val);
                    }
                }
            }
        }
        return value;
    }
    private static Logger logger = Logger.getLogger("O365Logger");
}
