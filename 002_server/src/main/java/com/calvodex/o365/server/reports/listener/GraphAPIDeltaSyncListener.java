/*
 * Refreshes on-premises immutable identifiers for one object class of an account. run builds the
 * account details (account name as user, default admin id, object class, report id), loads the
 * report's columns as attribute names and passes both, with this listener, to
 * MSRestAPIHandler.refreshImmutableIds. updateData keeps only items that have the class's
 * directory-sync attribute and are not removed, and forwards just the attributes whose names match
 * report columns. When run finishes, the running-report entry is removed only if the job has
 * completed.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphAPIDeltaSyncListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("O365Logger");
    private ArrayList<String> attribNames = new ArrayList<String>();
    /**
     * Default class; executeTask replaces it when prop has OBJECT_CLASS.
     */
    private String objectClass = "User";

    @Override
    public void executeTask(JSONObject prop) {
        try {
            if (prop.has("OBJECT_CLASS")) {
                this.objectClass = prop.optString("OBJECT_CLASS",null);
            }
            super.executeTask(prop);
        } catch (Exception ex) {
            logger.log(Level.INFO,ex.getMessage(),ex);
        }
    }

    @Override
    public Thread.State getReportStatus() {
        return getState();
    }

    @Override
    public void run() {
        try {
            JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
            accountDetails.put("USER_NAME", accountDetails.optString("ACCOUNT_NAME",null));
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            accountDetails.put("USER_ID", adminUserId);
            accountDetails.put("OBJECT_CLASS",this.objectClass);
            accountDetails.put("REPORT_ID",reportId);
            // Loaded before the refresh starts so that updateData can filter attributes against
            // them.
            attribNames = getAttributeNames();
            MSRestAPIHandler.refreshImmutableIds(accountDetails,attribNames,this);
           completeReport();
            // On success, clears any error message stored for this generation.
            setErrorMessage(generationId, null);
        }
        catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            failJob(e);
        }
        finally
        {
            removeRunningReport();
        }
    }

    @Override
    void removeRunningReport() {
        // A job that has not completed keeps its running-report entry.
        if(!reportJob.isCompleted()){
            return;
        }
        removeRunningReportForUser(this.loginId, this.accountId, this.reportId,"_REPORT");
    }

    @Override
    public void updateData(Object data) {
        try {
            // Users carry onPremisesImmutableId, and other classes carry
            // onPremisesSecurityIdentifier. Items without a value for it are not directory-synced,
            // so they are skipped, along with removed items.
            String dirSyncAttribute = this.objectClass.equalsIgnoreCase("User") ? "onPremisesImmutableId" : "onPremisesSecurityIdentifier";
        JSONObject userData = (JSONObject) data;
            // isNull is true both when the key is missing and when it holds JSON null.
            if (userData.isNull(dirSyncAttribute)) {
            return;
        }
        if (userData.has("@removed")) {
            return;
        }
        // Keys match columns ignoring case and are stored under the column's spelling, so
        // "DisplayName" matched to column "displayName" is stored as "displayName". Missing values
        // and the text "null" become "".
        Iterator attributes = userData.keys();
        Hashtable toBeUpdatedData = new Hashtable();
            while (attributes.hasNext()) {
            String attrib = (String) attributes.next();
                for(String attr : attribNames) {
                if (attr.equalsIgnoreCase(attrib)) {
                    String value = userData.optString(attrib,null);
                    if (value == null || value.equalsIgnoreCase("null")) {
                        value = "";
                    }
                    toBeUpdatedData.put(attr, value);
                }
            }
        }
        super.updateData(toBeUpdatedData);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    private ArrayList<String> getAttributeNames() {
        ArrayList<String> attributeNames = new ArrayList<String>();
        // The report's column names serve as the attribute names to keep.
        String[] attribNames = CommandHandler.getColumns(reportId);
        for (int j = 0; j < attribNames.length; j++) {
            attributeNames.add(attribNames[j]);
        }
        return attributeNames;
    }

}
