/*
 * Fetches a report's objects from a REST endpoint, using a stored delta link so later runs get
 * only changes, and flags removed objects as deleted instead of storing them. processRequest
 * either reuses the DELTALINK_URL kept in O365DeltaQueryDetails for this account and report, or,
 * on a first or forced full sync, asks for the latest delta link and then fetches the full
 * collection from the non-delta URL. processResponse sends removed items through updateData, which
 * queues their ids and marks them deleted in batches, also in dependent tables, and completeReport
 * flushes the last batch. postRequest stages the new delta link in deltaQueryDetails, and run
 * writes it only after the job finishes without error.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaSyncRestAPIListener extends RestAPIListener {

    /**
     * Set by postRequest once a delta link has been staged; run writes deltaQueryDetails only when
     * this is true.
     */
    boolean persistDeltaUrl = false;
    /**
     * Rows of O365DeltaQueryDetails for this account and report: loaded or created empty in
     * processRequest, filled in postRequest and persisted in run.
     */
    DataObject deltaQueryDetails = null;
    /**
     * Ids of removed objects waiting for their deleted flag to be set; they are flushed at 50
     * entries or on completion.
     */
    List removedObjects = new ArrayList();
    boolean isPartialUpdation = false;

    /**
     * Id column of the base table used to match removed objects; when null, updateData does not
     * track removed items at all.
     */
    String critCol;

    /**
     * Returns the id column that the IN criteria in updateDeletedObjects matches ids against, or
     * null for any table not listed.
     */
    public static String getCritColForDelHand(String tableName) {
        switch (tableName) {
            case "O365Users":
            case "O365UserLicenseAssignmentDetails":
            case "O365Contacts":
            case "O365GroupMembers":
                return "OBJECT_ID";
            case "O365Mailboxes":
                return "EXT_OBJECT_ID";
            case "O365Groups":
                return "GROUP_ID";
            default:
                return null;
        }
    }

    @Override
    public void init(JSONObject prop) {
        super.init(prop);
        critCol = getCritColForDelHand(baseTableName);
    }

    @Override
    public void completeReport() {
        // Flushes the remaining ids (fewer than 50) before the superclass completes the report.
        if (removedObjects.size() > 0) {
            updateDeletedObjects(critCol, baseTableName, true);
        }
        super.completeReport();
    }

    @Override
    void processRequest(RestAPIRequest restApi) throws Exception{
        Row deltaQueryRow = null;
        // Selects the single delta-link row belonging to this account and report.
        Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        boolean isInitialQuery = false;
        // A forced full sync deletes the stored link and starts from an empty WritableDataObject,
        // so postRequest will add a new row rather than update one.
        if (isForceFullSync()){
            CommonUtil.getPersistenceLite().delete(deltaQueryCrit);
            isInitialQuery = true;
            deltaQueryDetails = new WritableDataObject();
        }else{
            deltaQueryDetails = CommonUtil.getPersistenceLite().get("O365DeltaQueryDetails", deltaQueryCrit);
            // No stored row means this report has never been synced for the account, so a full
            // fetch is needed.
            isInitialQuery = deltaQueryDetails.isEmpty();
            deltaQueryRow = deltaQueryDetails.getRow("O365DeltaQueryDetails");
        }
        String latestDelta = null;
        if(!isInitialQuery){
            reportLogger.info("Using delta query to fetch only incremental changes.");
            restApi.setUrl((String)deltaQueryRow.get("DELTALINK_URL"));
            setPartialUpdation(true);
        }else{
            // The latest delta link is fetched before the full data, and then "/delta" is
            // stripped, so the full fetch runs against the plain collection endpoint.
            latestDelta = getLatestDeltaUrl(restApi);
            restApi = modifyRequest(restApi);
        }
        JSONObject result = MSRestAPIDataCollector.collectData(restApi, this, null);
        // If the collector signals that the stored link can no longer be used, the generation type
        // is reset and the whole flow is rerun as a forced full sync, including its own
        // postRequest.
        if(result.has("INITIATE_FULL_SYNC")){
            updateGenerationType();
            setForceFullSync(true);
            processRequest(restApi);
        }
        // On the initial path this sets DELTA_LINK to the link fetched up front; when latestDelta
        // is null, org.json putOpt leaves result unchanged, so any DELTA_LINK the collector
        // returned is kept.
        result.putOpt("DELTA_LINK", latestDelta);
        postRequest(result);

    }

    /**
     * Strips the query and adds $deltaToken=latest plus any $select; for example
     * ".../users/delta?$top=10" with $select "id" gives
     * ".../users/delta?$deltaToken=latest&$select=id".
     */
    @Deprecated
    String urlToFetchLatestDeltaToken(RestAPIRequest request){
        String url = request.getUrl();
        if(url.indexOf("?") > -1) url = url.substring(0, url.indexOf("?"));
        url = url + "?$deltaToken=latest";
        if(request.getQueryMap().containsKey("$select")){
            url = url + "&$select=" + request.getQueryMap().get("$select");
        }
        return url;
    }

    /**
     * Failures are only logged, so the forced full sync still goes ahead.
     */
    void updateGenerationType(){
        try {
            reportLogger.log(Level.INFO, "DELTA_LINK_EXPIRY :: INITIATE_FULL_SYNC :: Updating generation type to NORMAL(1).");
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("GENERATION_TYPE", 1);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE,"Exception while updating generation type.");
        }
    }

    private RestAPIRequest modifyRequest(RestAPIRequest restApi){
        // Removes every "/delta" in the raw URL, for example ".../users/delta" becomes
        // ".../users".
        restApi.setUrl(restApi.getRawUrl().replace("/delta",""));
        return restApi;
    }

    public void setPartialUpdation(boolean partialUpdation) {
        isPartialUpdation = partialUpdation;
    }

    protected void updateDeletedObjects(String critCol, String tableName) {
        updateDeletedObjects(critCol, tableName, false);
    }

    /**
     * Sets the table's delete column to true and stamps the current generation on rows whose id is
     * in the list, limited to this account.
     */
    protected void updateDeletedObjects(String critCol, String tableName, boolean completed, List objects) {
        try {
            // updateData calls this after each id it adds, so the list flushes when it reaches
            // exactly 50.
            if(objects.size()==50 || completed) {
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setUpdateColumn(ReportHandler.getDeleteColumnName(tableName), true);
                updateQuery.setUpdateColumn("GENERATION_ID",generationId);
                Criteria updateCriteria = new Criteria(Column.getColumn(tableName, critCol), objects.toArray(), QueryConstants.IN);
                updateQuery.setCriteria(DBUtil.andCriteria(new Criteria[]{updateCriteria, new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)}));
                CommonUtil.getPersistenceLite().update(updateQuery);
                // Deleted users cascade to mailboxes and group members, and deleted groups cascade
                // to group members. The same id list is matched against each dependent table's own
                // id column.
                if (tableName.equals("O365Users")) {
                    updateDeletedObjects(getCritColForDelHand("O365Mailboxes"), "O365Mailboxes", completed);
                    updateDeletedObjects(getCritColForDelHand("O365GroupMembers"), "O365GroupMembers", completed);
                }else if ("O365Groups".equalsIgnoreCase(tableName)) {
                    updateDeletedObjects(getCritColForDelHand("O365GroupMembers"), "O365GroupMembers", completed);
                }
                // The list is cleared only by the base-table call, after the cascades have run, so
                // the nested calls reuse the same ids.
                if (baseTableName.equals(tableName)){
                    objects.clear();
                }
            }
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE,"Exception while updating deleted flag in o365groupmembers",e);
        }
    }

    protected void updateDeletedObjects(String critCol, String tableName, boolean completed) {
       updateDeletedObjects(critCol, tableName, completed, removedObjects);
    }

    @Override
    public void updateData(JSONObject data) {
        // Fills defaults for fields the endpoint can leave out for this report.
        if ("O365_ALL_USERS_PROXY_REPORT".equals(title)) {
            if (!data.has("passwordPolicies")) {
                data.put("passwordPolicies", "DisableStrongPassword");
            }
            if (!data.has("assignedLicenses")) {
                data.put("assignedLicenses",new JSONArray());
            }
        }
        // An item without displayName, or one carrying @removed, is treated as removed: its id is
        // queued and it is not stored. getString throws if "id" is missing.
        if (critCol != null && !"O365_USER_VS_LICENSES_PROXY_REPORT".equals(title)) {
            String id = data.getString("id");
            if (!data.has("displayName") || data.has("@removed")){
                removedObjects.add(id);
                updateDeletedObjects(critCol, baseTableName);
                return;
            }
        }
        data.put("O365_ACCOUNT_ID", accountId);
        super.updateData(data);
    }

    @Override
    public void run() {
        super.run();
        try{
            // A failed run leaves the old link in place, so the next run starts again from it.
            if(!reportJob.isHasError() && persistDeltaUrl){
                CommonUtil.getPersistenceLite().update(deltaQueryDetails);
            }
        }catch (Exception e){
            reportLogger.info("Exception while persisting delta url.");
        }
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception{
        // Items with @removed go only to updateData. Items whose members@delta text contains
        // "@removed" also go to updateData, then lose members@delta and are processed normally.
        // Null entries are passed on as they are.
        for(int i=0;i<values.length();){
            JSONObject item = values.optJSONObject(i);
            if(item!= null && (item.has("@removed") || item.optString("members@delta", "").contains("@removed"))){
                updateData(item);
                if(item.has("@removed")){
                    i++;
                    continue;
                }
                // membership changes were handled above; drop them before regular processing
                item.remove("members@delta");
            }
            processResponse(request, previousResult, item);
            i++;
        }
    }

    private void postRequest(JSONObject result) throws Exception {
        Row deltaQueryRow = null;
        List<String> licenseDepReports = new ArrayList<>();
        licenseDepReports.add("USER");
        licenseDepReports.add("GROUP");
        // Without license details, USER and GROUP reports do not stage a new link, so the stored
        // link stays unchanged.
        boolean restrictDeltaUrlUpdation = (((DataHandler)dataHandler).getLicenseDetails() == null && licenseDepReports.contains(reportProps.getString("OBJECT_TYPE_DETAILS")));
        if(!restrictDeltaUrlUpdation && result.has("DELTA_LINK")){
            String deltaUrl =  result.getString("DELTA_LINK");
            // An empty deltaQueryDetails (first run or forced sync) gets a new row; otherwise the
            // existing row's URL is replaced.
            if ( deltaQueryDetails.isEmpty()){
                deltaQueryRow = new Row("O365DeltaQueryDetails");
                deltaQueryRow.set("O365_ACCOUNT_ID", accountId);
                deltaQueryRow.set("REPORT_ID", reportId);
                deltaQueryRow.set("DELTALINK_URL", deltaUrl);
                deltaQueryDetails.addRow(deltaQueryRow);
            }else{
                deltaQueryRow = deltaQueryDetails.getRow("O365DeltaQueryDetails");
                deltaQueryRow.set("DELTALINK_URL", deltaUrl);
                deltaQueryDetails.updateRow(deltaQueryRow);
            }
            persistDeltaUrl = true;
        }
    }

    private String getLatestDeltaUrl(RestAPIRequest restApi){
        try {
            RestAPIRequest request = new RestAPIRequest(restApi.getEndpoint(), restApi.getRawUrl());
            request.setQuery("$deltaToken", "latest");
            if (restApi.getQueryMap().containsKey("$select")) {
                request.setQuery("$select", restApi.getQueryMap().get("$select"));
            }
            request.setProxy(restApi.getProxy());
            JSONObject resultObj = new JSONObject();
            RestAPIUtil.makeRestCall(restApi.getToken(),resultObj,request,accountId);
            return resultObj.getString("@odata.deltaLink");
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE,"Exception while getting latest delta token/url.",e);
        }
        return null;
    }

}
