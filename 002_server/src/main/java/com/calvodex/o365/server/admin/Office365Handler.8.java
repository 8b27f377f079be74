package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office365Handler {
    private static Logger logger = Logger.getLogger("O365Logger");
    private static HashMap<String,String> exchangeUris = new HashMap<String,String>();

    @Deprecated
    public static boolean isRestAPIEnabledAnyTenant(){
        boolean isRestAPIEnabledTenant = false;
        try{
            // Counts tenants whose licence flag is set and whose app status is one of the listed
            // values, matched case-insensitively. Any query error is logged and reported as false.
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, 0);
            String[] status = {"SUCCESS", "UPDATE_CONSENT", "UPDATE_CONSENT_BY_LOGIN", "UPDATE_CERTIFICATE"};
            criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "AZURE_AD_APP_STATUS"), status, 8,false));
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
            if (!dObj.isEmpty()) {
                isRestAPIEnabledTenant = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return isRestAPIEnabledTenant;
    }

    /**
     * Looks up the account owning a domain by a case-insensitive name match; returns null when no
     * domain matches or the environment column is null, since the exception is logged and
     * swallowed.
     */
    public static String getAzureEnvironment(String domainName){
        List<String> tables = new ArrayList<>();
        String azureEnvironment = null;
        try{
            tables.add("O365AccountConfiguration");
            tables.add("O365Domains");
            Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),domainName,0,false);
            DataObject dObj = CommonUtil.getPersistence().get(tables, c);
            azureEnvironment = dObj.getFirstRow("O365AccountConfiguration").get("AZURE_ENVIRONMENT").toString();
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return  azureEnvironment;
    }

    public static String getOptAzureEnvironment(JSONObject object){
        return getOptAzureEnvironment(object,null);
    }

    public static String getOptAzureEnvironment(Properties properties){
        return getOptAzureEnvironment(null,properties);
    }

    /**
     * Both sources may be given in principle; properties is read last and so wins. A missing key,
     * a failed cast or any other error yields "AzureCloud".
     */
    private static String getOptAzureEnvironment(JSONObject object,Properties properties){
        String azureEnvironment = null;
        try{
            if(object != null){
                azureEnvironment = (String) object.get("AZURE_ENVIRONMENT");
            }
            if(properties != null){
                azureEnvironment = (String) properties.get("AZURE_ENVIRONMENT");
            }
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.FINE,"Exception while getting Azure Environment, Hence switching to default Azure Environmnet");
        }
        return (azureEnvironment!=null)?azureEnvironment:"AzureCloud";
    }

    /**
     * Returns null rather than false when the cached account details lack the flag or the lookup
     * fails, so callers must handle three states.
     */
    public static Boolean isFederatedDomain(Long accountId){
        Boolean isFederated = null;
        try{
            JSONObject accDetails = Office365Handler.getAccountsCache(accountId);
            if (accDetails.has("IS_FEDERATED_DOMAIN")) {
                isFederated = accDetails.getBoolean("IS_FEDERATED_DOMAIN");
            }
            return isFederated;
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
        return isFederated;
    }

    /**
     * Deletes cache entries through their join to the dashboard graph mapping for this account;
     * failures are logged and do not stop the caller.
     */
    private static void deleteGraphCachesForAccount(Long accountId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, 0);
            Join join = new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, 2);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365DatabaseCache");
            deleteQuery.addJoin(join);
            deleteQuery.setCriteria(c);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
        } catch (Exception exception) {
            logger.log(Level.INFO, "error deleting graph caches while deleting account ID:: ", exception);
        }
    }

    /**
     * Applies the account criteria to every index matching the o365* pattern, removing that
     * account's data across all report indices at once.
     */
    private static void deleteESData(Long accountId) {
        ReportQuery reportQuery = QueryUtil.getReportQuery(true);
        reportQuery.setBaseTable("o365*");
        reportQuery.setCriteria(new Criteria(Column.getColumn("o365*","O365_ACCOUNT_ID"), accountId, 0));
        reportQuery.getQueryResult().deleteData(reportQuery);
    }

    /**
     * Rejects a tenant that already exists, matched case-insensitively on O365_ACCOUNT. The
     * account row and all its domain rows are written in one add, with each domain tied to the
     * account id generated for accRow.
     */
    public static String addTenant(String tenant, JSONObject processDetails) throws DataAccessException, JSONException {
        Row accRow = new Row("O365AccountConfiguration");
        accRow.set("O365_ACCOUNT", processDetails.optString("TENANT", null));
        accRow.set("ACCOUNT_NAME", processDetails.optString("TENANT", null));

        accRow.set("PASSWORD", processDetails.optString("TENANT", null));
        accRow.set("ADDED_TIME", Long.valueOf(System.currentTimeMillis()));

        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), processDetails.optString("TENANT", null), 0, false);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", c);
        // The fetched DataObject is reused for the insert only when it holds no matching account,
        // so no existing row is rewritten.
        if(dataObject.size("O365AccountConfiguration")>0) {
            return "aad.tenant.config.status.duplicate_error";
        }

        dataObject.addRow(accRow);
        JSONArray domains = processDetails.getJSONArray("DOMAINS");
        for (int i = 0; i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            Row r = new Row("O365Domains");
            r.set("DOMAIN_NAME", domain.get("name"));
            r.set("DOMAIN_DN", domain.get("name"));
            r.set("AUTHENTICATION", domain.get("authenticationType"));
            r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
            r.set("IS_INITIAL", Boolean.valueOf(domain.optBoolean("isInitial")));
            r.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
            dataObject.addRow(r);
        }
        CommonUtil.getPersistenceLite().add(dataObject);
        processDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        return "SUCCESS";
    }

    /**
     * Loads only this account's domains, merges the incoming list into them and writes the result
     * back; domains missing from the list are left untouched, not deleted.
     */
    public static void addOrUpdateDomains(JSONArray domains, Object accId) throws DataAccessException, JSONException {
        DataObject dO = CommonUtil.getPersistenceLite().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accId, 0));
        addOrUpdateDomains(domains, accId, dO);
        CommonUtil.getPersistenceLite().update(dO);
    }

    public static void addOrUpdateDomains(JSONArray domains, Object accId, DataObject dO) throws DataAccessException, JSONException {
        for (int i = 0; i < domains.length(); i++) {
            boolean newRow = false;
            JSONObject domain = domains.getJSONObject(i);
            // Matches an existing domain row by its id, case-insensitively; a domain already
            // stored is updated in place and a new one is added, so repeating the call does not
            // create duplicates.
            Row r = dO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), 0, false));
            if (r == null) {
                newRow = true;
                r = new Row("O365Domains");
            }
            r.set("DOMAIN_NAME", domain.get("id"));
            r.set("DOMAIN_DN", domain.get("id"));
            r.set("AUTHENTICATION", domain.get("authenticationType"));
            r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
            r.set("IS_INITIAL", Boolean.valueOf(domain.optBoolean("isInitial")));
            // opt returns null when passwordPolicy is absent, which clears any stored policy for
            // an existing domain.
            r.set("PWD_POLICY", domain.opt("passwordPolicy"));
            r.set("O365_ACCOUNT_ID", accId);
            if (newRow) {
                dO.addRow(r);
            } else {
                dO.updateRow(r);
            }
        }
    }

    public static String addTenantAndApp(JSONObject processDetails) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");
        JSONObject tenant = processDetails.getJSONObject("TENANT_INFO");
        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant.optString("TENANT", null), 0, false);
        // The OR brings in the current default account as well, so the size check below can tell
        // whether any default exists; the duplicate test still uses only the tenant criteria c.
        Criteria crit = c.or(new Criteria(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"), true, 0));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, crit);
        Row oldRow = dataObject.getRow("O365AccountConfiguration", c);
        DataObject dO = CommonUtil.getPersistence().constructDataObject();
        if(oldRow != null){
            return "aad.tenant.config.status.duplicate_error";
        }
        JSONObject app =processDetails.getJSONObject("APP");
        Row accRow = new Row("O365AccountConfiguration");
        accRow.set("O365_ACCOUNT", tenant.optString("TENANT", null));
        accRow.set("ACCOUNT_NAME", tenant.opt("SERVICE_ACCOUNT"));
        accRow.set("PASSWORD", tenant.opt("SERVICE_ACCOUNT_PWD"));
        accRow.set("TENANT_GUID", tenant.optString("TENANT_GUID", null));
        accRow.set("AZURE_AD_APP_STATUS", app.optString("CONSENT_STATUS", "REQUIRE_CONSENT"));
        String environment = processDetails.optString("ENVIRONMENT",null);
        accRow.set("AZURE_ENVIRONMENT",environment);
        // Unknown or null environments fall back to the public-cloud Exchange endpoint; the lookup
        // map is static and filled nowhere in this class.
        String exchangeURI = exchangeUris.containsKey(environment)? exchangeUris.get(environment)
                :"https://outlook.office365.com/powershell-liveid/";
        accRow.set("EXCHANGE_URI",exchangeURI);
        // With no duplicate found, the only rows left are default accounts, so an empty result
        // means no default exists yet and this tenant becomes the default.
        if (dataObject.size("O365AccountConfiguration") < 1) {
            accRow.set("IS_DEFAULT_ACCOUNT", true);
        }
        JSONObject status = new JSONObject();
        status.put("SUCCESS", true);
        status.put("ERRORS", new JSONObject());
        accRow.set("ACCOUNT_STATUS", status.toString());
        accRow.set("ADDED_TIME", Long.valueOf(System.currentTimeMillis()));
        dO.addRow(accRow);
        // Domains go into the same new DataObject as the account row, so both are written by one
        // add and share the account id generated for accRow.
        addOrUpdateDomains(tenant.getJSONArray("DOMAINS"), accRow.get("O365_ACCOUNT_ID"), dO);

        Row appRow = new Row("O365RestAPIDetails");
        appRow.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        appRow.set("APPLICATION_NAME", app.opt("displayName"));
        appRow.set("APPLICATION_OBJECT_ID", app.optString("objectId",app.optString("id")));
        appRow.set("APPLICATION_ID", app.optString("appId", null));
        appRow.set("APPLICATION_SECRET", app.optString("APPLICATION_SECRET", null));
        JSONObject certificate = app.getJSONObject("CERTIFICATE");
        appRow.set("APPLICATION_CERTIFICATE", certificate.optString("KEYSTORE_ENCODED", null));
        appRow.set("APPLICATION_CERTIFICATE_PWD", certificate.optString("KEYSTORE_PASSWORD", null));
        appRow.set("APPLICATION_CERTIFICATE_THUMBPRINT", certificate.optString("THUMBPRINT", null));
        appRow.set("APPLICATION_URI", app.optString("identifierUris",null));
        // Two app payload shapes are accepted: a flat replyUrls value, or redirectUris nested
        // under web; the second form throws if web or redirectUris is absent.
        if(app.has("replyUrls")){
            appRow.set("APPLICATION_REPLY_URLS",app.optString("replyUrls",null));
        }else{
            appRow.set("APPLICATION_REPLY_URLS",app.getJSONObject("web").getJSONArray("redirectUris"));
        }
        // the secret is kept out of the stored application properties
        String secret = (String) app.remove("APPLICATION_SECRET");
        appRow.set("APPLICATION_PROPERTIES", app.toString());
        appRow.set("APPLICATION_STATUS", app.optString("CONSENT_STATUS", "REQUIRE_CONSENT"));
        JSONObject extProps = new JSONObject();
        extProps.put("VERSION", 3);
        appRow.set("EXTENDED_PROPERTIES", extProps.toString());
        dO.addRow(appRow);
        CommonUtil.getPersistence().add(dO);
        DBSyncUtil.synchronizeNow("Tenant Added");
        // The generated account id is exposed to the caller only after the first add has
        // succeeded; a failed add throws before processDetails is touched.
        processDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        MSRestAPIHandler.getApplicationAccountRoles(app, (Long) accRow.get("O365_ACCOUNT_ID"));
        // The stored properties are rewritten after getApplicationAccountRoles has run on the same
        // app object, so whatever it adds is persisted; the secret is still absent because it was
        // removed before the first write.
        appRow.set("APPLICATION_PROPERTIES",app.toString());
        dO.updateRow(appRow);
        CommonUtil.getPersistence().update(dO);
        // The account entry and app credentials are pushed to the integrated product only when
        // this build is not itself running integrated.
        if(!ProductHandler.isIntegratedProduct) {
            TenantConfigurationServer.addO365AccountEntryForOMP(Long.parseLong(accRow.get("O365_ACCOUNT_ID").toString()), tenant.optString("TENANT"),
                    tenant.optString("SERVICE_ACCOUNT"), tenant.optString("SERVICE_ACCOUNT_PWD"), "Success", 1
                    ,RMPIntegrationHandler.getAzureCloudType(environment));
            RMPIntegrationHandler.addAppIdAndAppSecret(new JSONArray().put(Long.parseLong(accRow.get("O365_ACCOUNT_ID").toString())));
        }
        // Post-configuration failures are logged only; the tenant and app rows are already stored,
        // so the call still reports SUCCESS.
        try{
            boolean restEnabled = app.optString("CONSENT_STATUS", "REQUIRE_CONSENT").equalsIgnoreCase("SUCCESS");
            postConfiguration((Long) accRow.get("O365_ACCOUNT_ID"), AuthUtil.getUserCredential().getUserId(), restEnabled);
        }catch (Exception e){
            logger.log(Level.INFO,"POST_CONFIGURATION_ERROR:",e);
        }
        return "SUCCESS";
    }

    @Deprecated
    public static void updateServiceAccountError(String username, String errorCode) {
        try {
            // Only the first account whose service-account name matches, case-insensitively, is
            // updated.
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), username, 0, false));
            if(!dO.isEmpty()) {
                Row r = dO.getFirstRow("O365AccountConfiguration");
                String s = (String)r.get("ACCOUNT_STATUS");
                // An empty or missing status starts a fresh object; other error groups already
                // under ERRORS are kept, and only ACCOUNT_ERRORS is replaced by a list holding
                // just this code.
                JSONObject status = (s == null || s.length() == 0) ? new JSONObject() : new JSONObject(s);
                JSONObject errorObj = status.has("ERRORS") ? status.getJSONObject("ERRORS") : new JSONObject();
                JSONArray errors = new JSONArray();
                errors.put(errorCode);
                errorObj.put("ACCOUNT_ERRORS", errors);
                status.put("ERRORS", errorObj);
                r.set("ACCOUNT_STATUS", status.toString());
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            }
        } catch (DataAccessException | JSONException e) {
            logger.log(Level.INFO, "", e);
        }
    }

    @Deprecated
    public static void updateApplicationError(String tenant, String errorCode) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, 0, false));
            if(!dO.isEmpty()) {
                Row r = dO.getFirstRow("O365AccountConfiguration");
                String s = (String)r.get("ACCOUNT_STATUS");
                // Same merge as the service-account variant, but it replaces APPLICATION_ERRORS
                // and selects the account by tenant name.
                JSONObject status = (s == null || s.length() == 0) ? new JSONObject() : new JSONObject(s);
                JSONObject errorObj = status.has("ERRORS") ? status.getJSONObject("ERRORS") : new JSONObject();
                JSONArray errors = new JSONArray();
                errors.put(errorCode);
                errorObj.put("APPLICATION_ERRORS", errors);
                status.put("ERRORS", errorObj);
                r.set("ACCOUNT_STATUS", status.toString());
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            }
        } catch (DataAccessException | JSONException e) {
            logger.log(Level.INFO, "", e);
        }
    }

    public static JSONObject refreshTenant(Long accountId, Long userId, boolean hardRefresh) throws Exception {
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        return refreshTenant(accountId, resourceBundle, hardRefresh);
    }

    public static JSONObject refreshTenant(Long accountId, ADSResourceBundle rb, boolean hardRefresh) throws Exception {
        JSONObject status = new JSONObject();
        // A refresh is refused while reports run for the account; the caller then gets only
        // eSTATUS and no refresh is attempted.
        if(AbstractListener.isReportsRunningForAccount(accountId)){
            logger.info(AbstractListener.getRunningReportString());
            O365CredentialProvider.logSessionInfo(true);
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_running"));
        }else{
            JSONObject tenantStatus = refreshAndUpdateTenantStatus(accountId, hardRefresh);
            if(tenantStatus.optBoolean("SUCCESS")){
                status.put("sSTATUS", rb.getString("aad.config.refresh_tenant.success"));
                new PostConfiguration(accountId,AuthUtil.getUserCredential().getUserId());
            } else {
                JSONArray errors = new JSONArray();
                // A failed refresh is expected to carry an ERRORS object; getJSONObject throws if
                // it is absent.
                JSONObject accntErrors = tenantStatus.getJSONObject("ERRORS");
                JSONArray applicationErrors = accntErrors.optJSONArray("APPLICATION_ERRORS");
                if(applicationErrors != null && !applicationErrors.isEmpty()){
                    // Only the first error code in each list is turned into a message shown to the
                    // user.
                    int errorCode = applicationErrors.getInt(0);
                    JSONObject err = new JSONObject();
                    err.put("KEY", rb.getString("aad.config.application"));
                    err.put("VALUE",rb.getString(TokenVendor.getCustomErrorMsg(errorCode)));
                    errors.put(err);
                }
                JSONArray accountErrors = accntErrors.optJSONArray("ACCOUNT_ERRORS");
                if(accountErrors != null && !accountErrors.isEmpty()) {
                    int appErr = accountErrors.getInt(0);
                    JSONObject err = new JSONObject();
                    err.put("KEY", rb.getString("aad.config.service_account"));
                    // A specific ERROR_MSG resource key takes precedence over the message derived
                    // from the account error code.
                    if(tenantStatus.has("ERROR_MSG")){
                        err.put("VALUE",rb.getString(tenantStatus.getString("ERROR_MSG")));
                    }else {
                        err.put("VALUE", rb.getString(TokenVendor.getCustomErrorMsg(appErr)));
                    }
                    errors.put(err);
                }
                status.put("MESSAGE_LIST", errors);
                status.put("eSTATUS", rb.getString("aad.config.refresh_tenant.error"));
                // Post-configuration still runs when only the service account failed, but is
                // skipped whenever application errors exist.
                if(applicationErrors == null || applicationErrors.isEmpty()){
                    new PostConfiguration(accountId,AuthUtil.getUserCredential().getUserId());
                }
            }
        }
        return status;
    }

    public static JSONObject refreshAndUpdateTenantStatus(Long accountId) throws Exception {
        return refreshAndUpdateTenantStatus(accountId, false);
    }

}
