/*
 * Removes aged records from the Elasticsearch-backed O365 report tables and from archived zip
 * files, following a JSON policy. A request passes the checks in deleteOldData(JSONObject), then a
 * background thread runs two steps in order: it prunes archive entries, then deletes documents in
 * age batches and force-merges each index it touched. The static isDeleteRunning flag is shared by
 * the locked entry point and that worker, and it stays set until the worker ends or fails.
 * Afterwards, indices left with no documents are dropped and flagged in ADSESIndexSplitting, and
 * the rest are refreshed. Tables come from ALLOWED_TABLES or from MODULE, through indexVsColumn.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeRequest;
import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeResponse;
import org.elasticsearch.client.RequestOptions;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESDataDeletionHandler {
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Maps each table or index name to the date column used to judge a record's age. It holds the
     * nine tables filled in the static block below.
     */
    private static Map<String, String> indexVsColumn = new HashMap<>();
    /**
     * Smallest DAYS_OLD_TO_BE_DELETED accepted unless OVERRIDE_DAYS_LIMIT is true.
     */
    public final static int DEFAULT_MIN_LIMIT = 30;
    /**
     * Shared between the request thread and the worker thread.
     */
    private static volatile Boolean isDeleteRunning = false;
    static {
        indexVsColumn.put("O365ExchangeUserActivities", "CREATION_TIME");
        indexVsColumn.put("O365ExchangeAdminActivity", "DATE");
        indexVsColumn.put("O365UnifiedAuditLogs", "CREATION_TIME");
        indexVsColumn.put("O365MailTrace", "RECEIVED");
        indexVsColumn.put("O365MailTraceDetails", "RECEIVED");
        indexVsColumn.put("O365AlertMessages", "CREATION_TIME");
        indexVsColumn.put("O365AADSigninLogs", "CREATED_DATETIME");
        indexVsColumn.put("O365AADDirectoryLogs", "ACTIVITY_DATETIME");
        indexVsColumn.put("O365RiskDetections", "DETECTED_DATE_TIME");
    }

    public static Boolean isDeleteRunning(){
        return isDeleteRunning;
    }
    /**
     * Entry point that reads the policy from its default file. It does nothing when the file is
     * absent, and it drops the status object that the JSON overload returns.
     */
    public static void deleteOldData() throws IOException{
        String filePath = CustomOptionsHandler.CustomOptionFiles.DELETE_OLD_DATA.getDefaultFilePath();
        if(new File(filePath).exists()){
            logger.log(Level.INFO, "Going to start ES Data Deletion");
            JSONObject esDataDeletionPolicy = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.DELETE_OLD_DATA.getDefaultFilePath());
            deleteOldData(esDataDeletionPolicy);
        }
    }
    public static synchronized JSONObject deleteOldData(JSONObject obj){
        JSONObject result = new JSONObject();
        try {
            // Checks run in a fixed order: enabled, Elasticsearch health, already running, day
            // range, tenant. The first one that fails sets eSTATUS and returns, so no thread is
            // started.
            if(!obj.optBoolean("ENABLED")){
                result.put("eSTATUS", "Data deletion process successfully disabled");
                return result;
            }
            else if(!ProductHandler.isESInitCompleted || ProductHandler.isESStartupFail || !ESStartupHandler.isESRunning() || !ESStartupHandler.isESResponding()){
                result.put("eSTATUS", "ElasticSearch not started");
                return result; 
            }
            else if( isDeleteRunning ) {
                result.put("eSTATUS", "Data deletion process already running");
                return result;
            }
           
            // getInt throws when the key is missing or not a number. The catch below turns that
            // into the "Exception Occured" status.
            int daysOldInteger = obj.getInt("DAYS_OLD_TO_BE_DELETED");
            boolean daysOverRide = obj.optBoolean("OVERRIDE_DAYS_LIMIT");
            // Without override the value must be at least 30. With override, any value from 1 up
            // is taken, so 5 passes with override and fails without it.
            if(!daysOverRide){
                if (daysOldInteger < DEFAULT_MIN_LIMIT) {
                    result.put("eSTATUS", "Enter DAYS_OLD_TO_BE_DELETED between " + DEFAULT_MIN_LIMIT + " and "
                        + Integer.MAX_VALUE);
                    return result;
                }
            }
            else if(daysOldInteger<=0){
                result.put("eSTATUS", "Enter DAYS_OLD_TO_BE_DELETED greater than 0 ");
                return result;
            }
            // "ALL", or a missing TENANT_NAME, targets every tenant through the sentinel accountId
            // -1. Any other value must match an O365_ACCOUNT row, or the call returns "Invalid
            // TENANT_NAME".
            String tenant_name = obj.optString("TENANT_NAME", "ALL");
            Long accountId;
            if(!tenant_name.equals("ALL")){
                DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT"),tenant_name,QueryConstants.EQUAL,false));
                        if (dataObject.isEmpty()) {
                            result.put("eSTATUS", "Invalid TENANT_NAME");
                            return result;
                        }
                Row accntRow = dataObject.getFirstRow("O365AccountConfiguration");
                accountId = (Long) accntRow.get("O365_ACCOUNT_ID");
            } else {
                accountId = -1L;
            }
                isDeleteRunning = true;
                new Thread(() ->{
                    // Archive pruning finishes before index deletion starts, both on this one
                    // worker thread. daysOldInteger+0L widens the int to the Long parameter, and
                    // MODULE and ALLOWED_TABLES are read again from the same policy object.
                    deleteOldArchiveFiles(daysOldInteger+0L, obj.optString("MODULE"), accountId, obj.optJSONArray("ALLOWED_TABLES"));
                    deleteOldData(obj.optString("MODULE"), daysOldInteger, accountId, obj.optJSONArray("ALLOWED_TABLES"), obj.optString("RUN_TYPE"));
                }).start();
                // The flag is set before start() while holding the class lock, so two callers
                // cannot both pass the running check above. The flag is only cleared by the worker.
                result.put("sSTATUS", "ES Data Deletion has started");
                return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "deleteOldData -> Exception : ", e);
            result.put("eSTATUS", "Exception Occured");
            return result;
        }
    }
    /**
     * Worker body. It deletes documents older than daysOld from each selected table, stepping the
     * cutoff down from 2000 days in steps of 50, so each batch removes only the slice newer than
     * the previous cutoff.
     */
    public static void deleteOldData(String module, int daysOld, Long accountId, JSONArray esIndicesList, String runType){
        JSONObject result = new JSONObject();
        result.put("SUCCESS", false);
        try {
                
                HashMap<String,String> requiredIndices = getRequiredIndicesList(esIndicesList, module);
                long deletionCount = 0L;
                if(!requiredIndices.isEmpty()) {
                // If daysOld is above 2000, the loop condition is false from the start and no
                // index is touched, though the flag reset and metadata update below still run.
                int currentDaysOld = 2000;
                int batchno = 1;
                // Example with daysOld 30: cutoffs go 2000, 1950, …, 50 (40 batches), then max(0,
                // 30) gives 30 for the 41st and last batch.
                while(currentDaysOld>=daysOld){
                    long currentDeletionCount = 0;
                    for (Map.Entry<String, String> entry : requiredIndices.entrySet()) {
                        ReportQuery reportQuery = QueryUtil.getReportQuery(true);
                        reportQuery.setBaseTable(entry.getKey());
                        Criteria c = new Criteria(Column.getColumn(entry.getKey(), entry.getValue()),
                                        (System.currentTimeMillis() - (86400000L * (currentDaysOld))), QueryConstants.LESS_THAN);
                        // The account filter is added only for a single tenant; -1 leaves the date
                        // criterion alone.
                        if(accountId!=-1L){
                            c = c.and(new Criteria(Column.getColumn(entry.getKey(), "O365_ACCOUNT_ID"),
                            (accountId), QueryConstants.EQUAL));
                        }
                        reportQuery.setCriteria(c);
                        logger.log(Level.INFO,"Index : " +entry.getKey().toLowerCase());
                        logger.log(Level.FINE,"Report Query: " + reportQuery.getQueryAsString());
                        QueryResult qr = reportQuery.getQueryResult();
                        // The count is taken before deleting, so currentDeletionCount and the
                        // totals report matching documents, not a confirmed number of deletions.
                        long resultSize = qr.getResultSize(reportQuery);
                        
                        logger.log(Level.FINE,"QueryResult Size: " + resultSize);
                        currentDeletionCount += resultSize;
                        // Empty slices skip both the delete and the force merge, which avoids a
                        // merge call on indices with nothing removed.
                        if(resultSize>0){
                        try{
                        logger.log(Level.INFO, "Old Data Deletion batch " + batchno+ " : ESIndex Name : "
                                + entry.getKey() + ", Deletion Count : "+resultSize);
                        // The delete uses the same criteria as the count, so it targets the same
                        // date slice and tenant.
                        reportQuery.getQueryResult().deleteData(reportQuery);

                            // The merge runs on the lowercased table name, since Elasticsearch
                            // index names are lowercase.
                            ForceMergeRequest request = new ForceMergeRequest(new String[]{entry.getKey().toLowerCase()});
                            // Execute the force merge request
                            ForceMergeResponse response = ESHandler.getRestClient().indices().forcemerge(request,
                        RequestOptions.DEFAULT);
                            // Log the response
                        logger.log(Level.INFO,"Force merge response for "+entry.getKey().toLowerCase()
                            + " -  successful shards : " + response.getSuccessfulShards()
                            + " unsuccessful shards : " + response.getFailedShards());
                        }catch(Exception e){
                            // A failure on one index is logged and the loop moves on to the other
                            // tables and later batches.
                            logger.log(Level.INFO, "Error occurred while deleting index  "+entry.getKey()+" ,Current Daysold : " + currentDaysOld , e);
                        }
                        }else{
                            logger.log(Level.FINE, "Old Data Deletion batch " + batchno+ " : ESIndex Name : "
                                        + entry.getKey() + "Skipped due to 0 count");
                        }
                    
                    }
                    logger.log(currentDeletionCount>0?Level.INFO:Level.FINE,"Old Data Deletion batch "+batchno+"Completed : module : " + module + ", DAYS_OLD_TO_BE_DELETED : "
                            + daysOld + ", Current Daysold : "+currentDaysOld+", Current Deletion Count : " + currentDeletionCount
                            + ", AccountId : " + (accountId));
                    deletionCount+=currentDeletionCount;
                    // Stops once the batch at exactly daysOld has run. Otherwise the cutoff steps
                    // down by 50, clamped at daysOld so the final cutoff is never passed.
                    if(daysOld==currentDaysOld){
                        break;
                    }else{
                        currentDaysOld = Math.max(currentDaysOld-50,daysOld);
                        batchno = batchno+1;
                    }
                }
            }else{
                logger.log(Level.INFO, "requiredIndices is empty,Check the inputs once");
            }
                logger.log(Level.INFO,"Overall Old Data Deletion Completed : MODULE : " + module + ", DAYS_OLD_TO_BE_DELETED : " + daysOld
                            + ", Total Deletion Count : " + deletionCount
                            + ", AccountId : " + (accountId));
                // Clearing the flag here lets the next deleteOldData(JSONObject) call pass its
                // running check.
                isDeleteRunning = false;
                result.put("SUCCESS", true);
                // For RUN_ONCE the policy is read again from disk and saved with ENABLED false. A
                // later deleteOldData() call then returns the disabled status without deleting.
                if("RUN_ONCE".equalsIgnoreCase(runType)){
                    JSONObject esDataDeletionPolicy = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.DELETE_OLD_DATA.getDefaultFilePath());
                    esDataDeletionPolicy.put("ENABLED", false);
                    JSONUtil.writeJSONObjectToFile(esDataDeletionPolicy, CustomOptionsHandler.CustomOptionFiles.DELETE_OLD_DATA.getDefaultFilePath());
                    logger.log(Level.INFO, "Data deletion process successfully disabled");
                }
                // Runs even when requiredIndices is empty; in that case no index name passes its
                // prefix filter.
                updateESMetaData(requiredIndices);

        } catch (Exception e) {
            // The failure path also clears the flag, so one failed run does not block all later
            // requests.
            isDeleteRunning = false;
            logger.log(Level.INFO, "Exception: "+e);
            result.put("MESSAGE", "An exception occurred while deletion please try again");
        }
    }
    /**
     * Removes zip entries whose archived period ended more than thresholdDays ago for the selected
     * tables, then deletes their O365ArchivedFiles rows.
     */
    public static void deleteOldArchiveFiles(Long thresholdDays, String module, Long accountId, JSONArray esIndicesList){
        List<String> tobeDeletedFiles = new ArrayList<>();
        Date now = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(now);
        // Subtracting the days on the calendar moves the threshold back; for example, 30 gives the
        // current time minus 30 days.
        cal.add(Calendar.DAY_OF_MONTH, (int)-(long)thresholdDays);
        Date thresholdDate = cal.getTime();
        Long thresholdMillis = thresholdDate.getTime();
        HashMap<String, String> requiredIndices = getRequiredIndicesList(esIndicesList, module);
        try {
                logger.log(Level.INFO, "Deleting Old Archive Data Process Started.....");
                // Selects rows whose END_TIME_IN_MILLIS is before the threshold and whose
                // ARCHIVED_FILE_PARENT_TABLE is one of the required tables, further narrowed to
                // one account unless accountId is -1.
                Criteria criteria = new Criteria(Column.getColumn("O365ArchivedFiles","END_TIME_IN_MILLIS"),
                                            (thresholdMillis), QueryConstants.LESS_THAN);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_PARENT_TABLE"),
                                    requiredIndices.keySet().toArray(), QueryConstants.IN));
                if(accountId!=-1L){
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ArchivedFiles", "O365_ACCOUNT_ID"),
                     (accountId), QueryConstants.EQUAL));
                }
                DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ArchivedFiles",criteria);
                boolean isArchiveFound = false;
                if(!dataObject.isEmpty()){
                    Iterator iterator = dataObject.getRows("O365ArchivedFiles");

                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();

                        String archivedFileName = (String) row.get("ARCHIVED_FILE_NAME");
                        String archiveFilePath = (String) row.get("ARCHIVED_FILE_PATH");
                        String archivedFileZipName = (String) row.get("ARCHIVED_FILE_ZIP_NAME");

                        File directory = new File(archiveFilePath);
                        // A row whose directory is missing is only logged; its database row is
                        // kept because its name is never collected.
                        if(directory.exists() && directory.isDirectory()){
                            File[] files = directory.listFiles();
                            if (files != null) {
                        for (File file : files) {
                            // Only the file whose name equals the row's zip name is opened. Within
                            // it, the entry named ARCHIVED_FILE_NAME is removed from the archive
                            // and the zip stays.
                            if (file.getName().equals(archivedFileZipName)) {
                               logger.log(Level.INFO, "Going to delete " +file.getAbsolutePath());
                               try{
                                ZipFile zipFile = new ZipFile(file);
                                zipFile.removeFile(archivedFileName);
                                isArchiveFound = true;
                                // A name is collected only after removeFile returns, so rows whose
                                // entry removal threw are kept.
                                tobeDeletedFiles.add(archivedFileName);
                                logger.log(Level.INFO, "Deletion Completed for "+archivedFileName);
                               }catch(Exception e){
                                logger.log(Level.INFO, "Exception while removing file: "+e.getMessage(),e);
                               }
                            }
                        }
                    }
                    } else{
                        logger.log(Level.INFO, "Archive file: " + archivedFileZipName + " is not available in the file path " + archiveFilePath);
                    }

                    }
                        if (isArchiveFound) {
                            // Rows are removed by ARCHIVED_FILE_NAME from the fetched data object,
                            // and update then writes those removals to the database.
                            Criteria crit = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_NAME"), tobeDeletedFiles.toArray(),QueryConstants.IN);
                            dataObject.deleteRows("O365ArchivedFiles",crit);
                            CommonUtil.getPersistenceLite().update(dataObject);
                            logger.log(Level.INFO, "Deleting Old Archive Data Process Ended.....");
                        }
                        else {
                            // Also reached when rows matched but no entry was removed.
                            logger.info("No Archive Directory Exist");
                        }
                 }
                 else{
                    logger.info("No Archive Directory Exist");
                 }
            } catch (Exception e) {
                logger.log(Level.INFO,e.getMessage(),e);
            }
            // Logged after the try block, on both the normal and the exception path.
            logger.log(Level.INFO, "Deleting Old Archive Data Process Completed.....");     
    }
    /**
     * For each index matching "o365*" that belongs to a required table, either drops it when it
     * holds no documents or hands it to ESIndexSplitterTask.updateSplittedIndex.
     */
    public static void updateESMetaData(HashMap<String,String> requiredIndices) {
        List<String> indices = ESHandler.getIndices("o365*");
        for (String index : indices) {
            try {
                // Only names containing "_" count, and the part before the first "_" must equal a
                // required table name ignoring case.
                if (index.contains("_") && requiredIndices.keySet().stream().anyMatch(k -> k.equalsIgnoreCase(index.split("_")[0]))){
                    JSONObject obj = ESHandler.getIndicesStats(index);
                    if(obj.getLong("DOCS_COUNT")== 0){
                        logger.log(Level.INFO,  index+" has 0 count");
                    // The index is deleted before its ADSESIndexSplitting row is marked
                    // IS_DELETED.
                    ESHandler.deleteIndex(new String[]{index});
                    updateIndexState(index, true);
                    logger.log(Level.INFO,  index+" has been deleted");
                    }
                    else{
                    logger.log(Level.INFO,  "Updating "+index+" index data in adsesindexsplitting");
                    ESIndexSplitterTask.updateSplittedIndex(index, null);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }
    /**
     * Sets IS_DELETED on the ADSESIndexSplitting rows whose INDEX_NAME equals indexName. Failures
     * are logged, not thrown.
     */
    public static void updateIndexState(String indexName, boolean isDeleted) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSESIndexSplitting");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"),
            indexName, QueryConstants.EQUAL, false));
            updateQuery.setUpdateColumn("IS_DELETED", isDeleted);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating splitted index status : " + indexName, e);
        }
    }
    public static HashMap<String, String> getRequiredIndicesList(JSONArray esIndicesList ,String module){
        HashMap<String, String> requiredIndices = new HashMap<>();
            // With no ALLOWED_TABLES, MODULE decides the set. "ALERT" gives only
            // O365AlertMessages, "AUDIT,ALERT" gives all nine tables, and any other value,
            // including an empty string, gives the eight tables other than alerts.
            if (esIndicesList == null) {
                switch (module) {
                    case "ALERT":
                        requiredIndices.put("O365AlertMessages", indexVsColumn.get("O365AlertMessages"));
                        break;
                    case "AUDIT,ALERT":
                        // A copy is made so that later removals do not change the shared static
                        // map.
                        requiredIndices = new HashMap<>(indexVsColumn);
                        break;
                    default:
                        requiredIndices = new HashMap<>(indexVsColumn);
                        requiredIndices.remove("O365AlertMessages");
                        break;
                }
            } 
            else{
                for(int i=0;i<esIndicesList.length();i++){
                    // Each listed name becomes a key taken as given. A name missing from
                    // indexVsColumn gets a null column value, and a duplicate name keeps a single
                    // entry.
                    requiredIndices.put(esIndicesList.get(i).toString(),indexVsColumn.get(esIndicesList.get(i).toString()));
                }
            }
        return requiredIndices;
    } 
    
}
