/*
 * Manages the configured Microsoft 365 tenant accounts held in O365AccountConfiguration, together
 * with their REST API application rows in O365RestAPIDetails and their domains in O365Domains.
 * Static methods add, test, refresh, update and delete tenant accounts. Connectivity is checked
 * through REST calls, PowerShell MSOnline sessions and Exchange sessions, and their failures are
 * turned into resource-bundle message keys. A shared, lazily rebuilt map of account rows without
 * passwords serves lookups by account id or tenant name; several writers reset or prune it, along
 * with MSRestAPIHandler's REST API caches, after changing a row. Domain rows are refreshed one
 * account at a time under a per-account lock, and account deletion cascades through schedules,
 * reports, delegation, technicians and caches in a fixed order.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import java.util.Map;
import java.util.Set;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import org.json.JSONException;
import com.calvodex.o365.server.restapi.RestAPIException;
import java.io.IOException;
import java.net.URISyntaxException;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import java.util.Collection;

public class Office365Handler
{
    /**
     * Fallback environment name; getOptAzureEnvironment returns the same literal when no
     * AZURE_ENVIRONMENT value is given.
     */
    public static final String DEFAULT_AZURE_ENVIRONMENT = "AzureCloud";
    private static Logger logger = Logger.getLogger("O365Logger");

     /**
      * Null until the first load and again after updateAccountsCache. getAccountsCache rebuilds it
      * lazily and merges rows into it. A reload never removes entries; only clearAccountCache and
      * deleteAccount remove single ids.
      */
     private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;
    public static final String O365_ACCOUNT_CONFIGURATION = "O365AccountConfiguration";
    public static final String O365_REST_API_DETAILS = "O365RestAPIDetails";
    /**
     * addTenantAndApp writes the same value, as a literal, into EXTENDED_PROPERTIES.VERSION of
     * each new application row.
     */
    public static final int REST_API_DETAILS_VERSION = 3;
    public static final String O365_DOMAINS = "O365Domains";

    public static final String O365_ACCOUNT = "O365_ACCOUNT";
    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String AZURE_ENVIRONMENT = "AZURE_ENVIRONMENT";
    private static final String ACCOUNT_STATUS = "ACCOUNT_STATUS";
    private static final String EXCHANGE_URI = "EXCHANGE_URI";
    private static final String IS_DEFAULT_ACCOUNT = "IS_DEFAULT_ACCOUNT";
    private static final String HOST_NAME = "HOST_NAME";
    private static final String USER_NAME = "USER_NAME";
    /**
     * getURISettings and addTenantAndApp use this same URI, written as a literal, when no stored
     * or sovereign-cloud URI applies.
     */
    private static final String DEFAULT_EXCHANGE_URI = "https://outlook.office365.com/powershell-liveid/";
    /**
     * Guards the first computation of envDetails in getEnvironmentDetails, so concurrent first
     * callers do not all run the install-requirement check.
     */
    private static final Object ENV_DETAILS_LOCK = new Object();
    /**
     * Keyed by Azure environment name and filled once in the static block; the plain AzureCloud
     * environment has no entry.
     */
    private static HashMap<String, String> exchangeUris = new HashMap<>();
    /**
     * Computed once by getEnvironmentDetails and then returned as is; nothing in this class resets
     * it.
     */
    private static JSONObject envDetails = null;
    /**
     * A shared pool of five threads. testAllSessions submits its Exchange session check here and
     * blocks until it finishes.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Three-state cache for isRestAPIAuthEnabled: null means not yet decided.
     * resetRestApiEnabledStatus sets it back to null.
     */
    private static Boolean isO365AuthForTechnician = null;
    private static HashMap<Long, Boolean> privacySettingStatus = new HashMap<>();
    private static final String LICENSE_STATUS = "LICENSE_STATUS";
    private static final String EMPTY_STRING = "";
    /**
     * One lock object per account id, so updateDomains never refreshes the same account's domains
     * twice at once while different accounts proceed in parallel.
     */
    private static ConcurrentHashMap<Long, Object> accountLockMap = new ConcurrentHashMap<>();

    // Exchange PowerShell endpoints of the sovereign Azure clouds
    static
    {
        // AzureCloud has no entry, so global-cloud lookups miss. Callers then use a stored URI,
        // the Environment default or the default URI. Only addAccount, testAllSessions and
        // addTenantAndApp read this map.
        exchangeUris.put("AzureGermanyCloud", "https://outlook.office.de/powershell-liveid/");
        exchangeUris.put("AzureChinaCloud", "https://partner.outlook.cn/PowerShell");
        exchangeUris.put("AzureUSGovernment", "https://outlook.office365.us/powershell-liveid/");
    }

    /**
     * Counts rows with LICENSE_STATUS true for this account id. An unknown id and an unlicensed
     * account both give false, and the boxed result is never null.
     */
    public static Boolean isManagedTenant(Long accountId)
    {
        Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, LICENSE_STATUS), true, 0);
        managedTenant = managedTenant.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), accountId, 0));
        return DBUtil.getCount(O365_ACCOUNT_CONFIGURATION, managedTenant) > 0;
    }

    /**
     * Sets the map to null rather than clearing it, so the next getAccountsCache call creates a
     * fresh map and reloads every row. The REST API, directory role and named location caches of
     * every account are cleared in the same call.
     */
    public static void updateAccountsCache()
    {
        accountsCache = null;
        MSRestAPIHandler.clearRestApiCache();
        MSRestAPIHandler.clearDirectoryRoleCache();
        MSRestAPIHandler.clearNamedLocationCache();
    }

    /**
     * Removes one account's entry together with its per-account REST API, directory role and named
     * location caches. When the account map has not been loaded yet, nothing at all is cleared,
     * including the MSRestAPIHandler caches.
     */
    public static void clearAccountCache(Long accounId)
    {
        if(accountsCache!=null)
        {
            accountsCache.remove(accounId);
            MSRestAPIHandler.clearRestApiCache(accounId);
            MSRestAPIHandler.clearDirectoryRoleCache(accounId);
            MSRestAPIHandler.clearNamedLocationCache(accounId);
        }
    }

    /* accountsCache - account id to the O365AccountConfiguration row as JSON, without the password
    **/
    public static ConcurrentHashMap<Long, JSONObject> getAccountsCache() {
        // Every call queries all account rows and merges them into the shared map, so each call
        // costs a full table read. Rows deleted in the database stay in the map until
        // clearAccountCache, deleteAccount or updateAccountsCache removes them.
        return getAccountsCache((Criteria)null);
    }

    /**
     * Loads the rows matching criteria, or all rows when criteria is null, and puts each into the
     * shared map, creating the map first if needed. Entries that the criteria does not match are
     * left as they were.
     */
    private static ConcurrentHashMap<Long, JSONObject> getAccountsCache(Criteria criteria)
    {
        try
        {
            if(accountsCache == null)
            {
                accountsCache = new ConcurrentHashMap<>();
            }

            DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
            if(!dObj.isEmpty())
            {
                Iterator<Row> it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
                while(it.hasNext())
                {
                    Row accRow = it.next();
                    List<String> columns = accRow.getColumns();
                    JSONObject account = new JSONObject();

                    for(String column : columns)
                    {
                        // PASSWORD is skipped in any letter case, so no cached entry handed to
                        // callers carries the service account password.
                        if(!column.equalsIgnoreCase(PASSWORD))
                            account.put(column, accRow.get(column));
                    }
                    account.put("CLIENT_VALUE", account.get(O365_ACCOUNT));
                    account.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));

                    // A reloaded row replaces the earlier entry for the same id, which is how
                    // changed rows reach the cache.
                    accountsCache.put(account.getLong("O365_ACCOUNT_ID"), account);
                }
            }
        }
        catch(Exception e)
        {
            // A failure anywhere above, even partway through the row loop, is only logged. The
            // returned map may then be empty or partly filled, but it is never null.
            logger.log(Level.SEVERE,"Exception while initializing accountsCache -> ",e);
        }
        return accountsCache;
    }

    /**
     * Loads lazily in two ways: with no map yet, it reads every row; with a map that lacks this
     * id, it reads only that row. An id with no database row returns null, and because the map is
     * then non-null, each later call for that id repeats the single-row query.
     */
    public static JSONObject getAccountsCache(Long id) 
    {
        if(Office365Handler.accountsCache == null)
        {
            getAccountsCache();
        } else if(Office365Handler.accountsCache.get(id)==null) {
            getAccountsCache(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), id, QueryConstants.EQUAL));
        }
        return Office365Handler.accountsCache.get(id);
    }

    /**
     * Uses the logged-in user's id, or null when there is no credential; a null user id skips all
     * delegation filtering in getAccounts.
     */
    public static JSONArray getAccounts()
    {
        Credential cred = AuthUtil.getUserCredential();
        return getAccounts(cred!=null ? cred.getUserId() : null);
    }

    public static JSONArray getAccounts(Long userId)
    {
        return getAccounts(userId, null);
    }

    public static JSONArray getAccounts(Long userId, HashSet<Long> delegatedAccountIds)
    {
        return getAccounts(userId, delegatedAccountIds, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the detail list of licensed accounts visible to a user. Each entry combines the
     * account columns without the password, consent flags derived from the app status, a localized
     * ERRORS array, masked REST application details, domains, enabled virtual tenants and optional
     * hybrid details. Returns null, not an empty array, when no account matches. On an exception
     * it returns whatever was built before the failure.
     */
    public static JSONArray getAccounts(Long userId, HashSet<Long> delegatedAccountIds, ADSResourceBundle rb)
    {
        JSONArray accounts = null;
        JSONObject accountDetails = null;
        try
        {

            Criteria crit = null;
            HashSet allowedTenants = new HashSet();
            // Without a user id, both the delegated-name and the allowed-tenant restrictions are
            // skipped.
            if(userId != null)
            {
                // A non-null list of delegated tenant names limits the query to those names; a
                // null list leaves names unrestricted.
                JSONArray delegatedAccounts = TechnicianUserHandler.getDelegatedAccounts(userId);
                if(delegatedAccounts!=null)
                {
                    crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT"), JSONUtil.getStringArray(delegatedAccounts), 8);
                }
                // The user's authorization object replaces the empty default set. Its entries are
                // compared with O365_ACCOUNT_ID below and reused for domain delegation; an empty
                // set adds no restriction.
                allowedTenants = HDTAuthObject.getHDTAuthObject(userId).allowedTenants;
            }
            // LICENSE_STATUS true is required in every case, so unlicensed accounts never appear
            // in this list.
            Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, LICENSE_STATUS), true, 0);
            if(crit != null)
            {
                crit = crit.and(managedTenant);
            }
            else
            {
                crit = managedTenant;
            }
            if(allowedTenants.size()>0)
            {
                crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), allowedTenants.toArray(), 8));
            }

            // A -1 entry stands for all accounts, so the id restriction applies only to an
            // explicit list without that marker. Example: {3, 7} limits to ids 3 and 7; {-1, 3}
            // adds nothing.
            if(delegatedAccountIds != null && !delegatedAccountIds.contains(-1L))
            {
                crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), delegatedAccountIds.toArray(), 8));
            }

            ArrayList tables = new ArrayList();
            tables.add(O365_ACCOUNT_CONFIGURATION);
            tables.add(O365_REST_API_DETAILS);
            ArrayList optionalTables = new ArrayList();
            optionalTables.add(O365_REST_API_DETAILS);
            DataObject dObj;
            // O365RestAPIDetails is optional in the fetch, so accounts without an application row
            // still come back; restRow is then null for them and they get the app_not_configured
            // error.
            dObj = CommonUtil.getPersistence().get(tables, optionalTables, crit);
            SortColumn sortCol = new SortColumn(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "IS_DEFAULT_ACCOUNT"), false);
            dObj.sortRows(O365_ACCOUNT_CONFIGURATION, new SortColumn[]{sortCol});
            if(!dObj.isEmpty())
            {
                accounts = new JSONArray();
                Iterator it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
                while(it.hasNext())
                {
                    accountDetails = new JSONObject();
                    Row accRow = (Row) it.next();
                    Long accountId = (Long) accRow.get("O365_ACCOUNT_ID");
                    // Picks this account's application row out of the combined data object, since
                    // one fetch returned the rows of all matched accounts together.
                    Row restRow = dObj.getRow(O365_REST_API_DETAILS, new Criteria(Column.getColumn(O365_REST_API_DETAILS, "O365_ACCOUNT_ID"), accountId, 0));
                    String azureEnv = (String) accRow.get(AZURE_ENVIRONMENT);
                    JSONArray errors = new JSONArray();
                    String accountName = (String) accRow.get(ACCOUNT_NAME);
                    // Message arguments for the global error texts: the tenant name, then the
                    // service account name, with an empty string for an account that has none.
                    String[] params = new String[]{(String) accRow.get("O365_ACCOUNT"),accountName != null ? accountName : ""};

                    // A missing application row always adds one APPLICATION error with the
                    // configureApp action, independent of what ACCOUNT_STATUS says.
                    if(restRow == null)
                    {
                        JSONObject o = new JSONObject();
                        o.put("ERROR_MSG", rb.getString("aad.config.error.app_not_configured"));
                        o.put("GLOBAL_ERROR_MSG", rb.handleGetObject("aad.config.error.app_not_configured.global_error",params));
                        o.put("ERROR_OBJECT","APPLICATION");
                        o.put("ACTION","configureApp");
                        o.put("ACTION_TEXT",rb.getString("aad.config.action.configure_app"));

                        errors.put(o);
                    }

                    List<String> columns = accRow.getColumns();
                    for(String column: columns)
                    {
                        if(column.equalsIgnoreCase("AZURE_AD_APP_STATUS"))
                        {
                            if(restRow != null)
                            {
                                if(accRow.get("AZURE_AD_APP_STATUS") != null)
                                {
                                    // Maps the stored status to one flag per state. Example:
                                    // SUCCESS sets AAD_APP_ENABLED and AZURE_AD_APP_ENABLED true
                                    // and copies the status; UPDATE_CONSENT sets
                                    // AAD_APP_UPDATE_CONSENT, AZURE_AD_APP_ENABLED false and
                                    // copies the status; REQUIRE_CONSENT sets only
                                    // AAD_APP_GRANT_CONSENT and leaves AZURE_AD_APP_STATUS out of
                                    // the result. Any unrecognised status sets NO_AAD_APP.
                                    String appStatus = (String) accRow.get("AZURE_AD_APP_STATUS");
                                    if(appStatus.equalsIgnoreCase("REQUIRE_CONSENT"))
                                    {
                                        accountDetails.put("AAD_APP_GRANT_CONSENT", true);
                                    }
                                    else if(appStatus.equalsIgnoreCase("UPDATE_CONSENT"))
                                    {
                                        accountDetails.put("AAD_APP_UPDATE_CONSENT", true);
                                    }
                                    else if(appStatus.equalsIgnoreCase("UPDATE_CONSENT_BY_LOGIN"))
                                    {
                                        accountDetails.put("AAD_APP_UPDATE_CONSENT_BY_LOGIN", true);
                                    }
                                    else if(appStatus.equalsIgnoreCase("UPDATE_CERTIFICATE"))
                                    {
                                        accountDetails.put("AAD_APP_UPDATE_CERTIFICATE", true);
                                    }
                                    else if(appStatus.equalsIgnoreCase("SUCCESS"))
                                    {
                                        accountDetails.put("AAD_APP_ENABLED", true);
                                    }
                                    else
                                    {
                                        accountDetails.put("NO_AAD_APP", true);
                                    }

                                    if(appStatus.equalsIgnoreCase("SUCCESS"))
                                    {
                                        accountDetails.put("AZURE_AD_APP_ENABLED", true);
                                        accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                                    }
                                    else if(appStatus.equalsIgnoreCase("UPDATE_CONSENT"))
                                    {
                                        accountDetails.put("AZURE_AD_APP_ENABLED", false);
                                        accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                                    }
                                }
                                else
                                {
                                    // With an application row but no stored status, NO_AAD_APP is
                                    // set. Putting the null status into the org.json object
                                    // removes the key rather than storing a null.
                                    accountDetails.put("NO_AAD_APP", true);
                                    accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                                }
                            }
                            else
                            {
                                // Without an application row the account is always reported as
                                // having no app, whatever the status column holds.
                                accountDetails.put("NO_AAD_APP", true);
                            }
                        }
                        else if(column.equals("ACCOUNT_STATUS"))
                        {
                            if(accRow.get(column) != null)
                            {
                                String value = (String) accRow.get(column);
                                JSONObject accountStatus = new JSONObject(value);
                                if(!accountStatus.optBoolean("SUCCESS") && accountStatus.has("ERRORS"))
                                {
                                    JSONObject tenantErrors = accountStatus.getJSONObject("ERRORS");
                                    if(tenantErrors.has("APPLICATION_ERRORS"))
                                    {
                                        JSONArray applicationErrors = tenantErrors.getJSONArray("APPLICATION_ERRORS");
                                        // Each application error code becomes one entry, except
                                        // APP_NOT_CONFIGURED, which is skipped here; a missing
                                        // application row is reported separately above.
                                        for(int itr=0;itr<applicationErrors.length(); ++itr)
                                        {
                                            JSONObject o = new JSONObject();
                                            int errorCode = applicationErrors.getInt(itr);
                                            if(errorCode != TokenVendor.getCustomErrorCode("APP_NOT_CONFIGURED"))
                                            {
                                                String customErrorMsg = TokenVendor.getCustomErrorMsg(errorCode);
                                                // Prefers the "<key>_only_text" resource. When the
                                                // text returned for it still contains the bare key,
                                                // the text of the plain key is used instead.
                                                String errMsg =  rb.getString(customErrorMsg+"_only_text");
                                                if(errMsg.contains(customErrorMsg)) errMsg = rb.getString(customErrorMsg);
                                                o.put("ERROR_MSG",errMsg);
                                                o.put("GLOBAL_ERROR_MSG",rb.handleGetObject(customErrorMsg+".global_error",params));
                                                o.put("ERROR_OBJECT","APPLICATION");
                                                // Certificate-not-found, certificate-expired and
                                                // application-disabled codes get a help link and
                                                // help text. A reply-URL issue gets neither help nor
                                                // action, and any other code gets the configureApp
                                                // action.
                                                if(errorCode == TokenVendor.getCustomErrorCode("CERTIFICATE_NOT_FOUND"))
                                                {
                                                    o.put("HELP",rb.getString("aad.config.certificate_not_configured_link"));
                                                    o.put("HELP_TEXT",rb.getString("aad.config.action.configure_now"));
                                                }
                                                else if(errorCode == TokenVendor.getCustomErrorCode("CERTIFICATE_EXPIRED"))
                                                {
                                                    o.put("HELP",rb.getString("aad.config.error.certificate_expired_link"));
                                                    o.put("HELP_TEXT",rb.getString("aad.config.action.configure_now"));
                                                }
                                                else if(errorCode == TokenVendor.getCustomErrorCode("APPLICATION_DISABLED"))
                                                {
                                                    o.put("HELP",rb.getString("aad.config.application_disabled_help_link"));
                                                    o.put("HELP_TEXT",rb.getString("aad.config.application_enable_access"));
                                                }
                                                else if(errorCode != TokenVendor.getCustomErrorCode("APP_REPLY_URL_ISSUE"))
                                                {
                                                    o.put("ACTION","configureApp");
                                                    o.put("ACTION_TEXT",rb.getString("aad.config.action.configure_app"));
                                                }
                                                errors.put(o);
                                            }

                                        }
                                    }
                                    // Only the first account error code is reported, and nothing
                                    // when that code is ACCOUNT_NOT_CONFIGURED; the entry is
                                    // tagged SERVICE_ACCOUNT instead of APPLICATION.
                                    if(tenantErrors.has("ACCOUNT_ERRORS"))
                                    {
                                        JSONArray accountErrors = tenantErrors.getJSONArray("ACCOUNT_ERRORS");
                                        if(accountErrors.length() > 0)
                                        {
                                            JSONObject o = new JSONObject();
                                            int errorCode = accountErrors.getInt(0);
                                            if(errorCode != TokenVendor.getCustomErrorCode("ACCOUNT_NOT_CONFIGURED"))
                                            {
                                                String customErrorMsg = TokenVendor.getCustomErrorMsg(errorCode);
                                                String errMsg =  rb.getString(customErrorMsg+"_only_text");
                                                if(errMsg.contains(customErrorMsg)) errMsg = rb.getString(customErrorMsg);
                                                o.put("ERROR_MSG", errMsg);
                                                o.put("GLOBAL_ERROR_MSG",rb.handleGetObject(customErrorMsg+".global_error",params));
                                                o.put("ERROR_OBJECT","SERVICE_ACCOUNT");
                                                if(errorCode == TokenVendor.getCustomErrorCode("APP_SIGN_IN_DISABLED"))
                                                {
                                                    o.put("HELP",rb.getString("aad.config.application_disabled_help_link"));
                                                    o.put("HELP_TEXT",rb.getString("aad.config.action.configure_now"));
                                                }
                                                errors.put(o);
                                            }
                                        }
                                    }

                                }
                            }
                            // ERRORS is set even when empty and also carries the
                            // app_not_configured entry added earlier. String.valueOf turns a null
                            // status into the text "null".
                            accountDetails.put("ERRORS", errors);
                            accountDetails.put(column, String.valueOf(accRow.get(column)));
                        }
                        else
                        {
                            // The other columns are copied only when non-null, and the PASSWORD
                            // check keeps the credential out of the result.
                            if (accRow.get(column) != null && !column.equals(PASSWORD)) {
                                accountDetails.put(column, accRow.get(column));
                            }
                        }
                    }

                    accountDetails.put("CLIENT_VALUE", accRow.get(O365_ACCOUNT));
                    accountDetails.put("SERVER_VALUE", accRow.get("O365_ACCOUNT_ID"));
                    accountDetails.put("SERVICE_ACCOUNT", accRow.get("ACCOUNT_NAME"));
                    accountDetails.put("TENANT_NAME", accRow.get(O365_ACCOUNT));
                    // Login URL of the account's Azure environment, as resolved by Environment
                    // from the stored environment name.
                    accountDetails.put("LOGIN_ENDPOINT", Environment.getEnvironmentName(azureEnv).loginUrl());

                    if(restRow != null)
                    {
                        List<String> cols = restRow.getColumns();
                        JSONObject restDetail = new JSONObject();
                        for(String column : cols)
                        {
                            // EXTENDED_PROPERTIES is parsed into a nested object. The secret and
                            // the certificate password become a fixed mask when set and an empty
                            // string when not, and the certificate itself is signalled only by a
                            // placeholder file name.
                            if(column.equalsIgnoreCase("EXTENDED_PROPERTIES"))
                            {
                                restDetail.put(column, new JSONObject((String)restRow.get(column)));
                            }
                            else if(column.equalsIgnoreCase("APPLICATION_SECRET") || column.equalsIgnoreCase("APPLICATION_CERTIFICATE_PWD"))
                            {
                                restDetail.put(column, restRow.get(column) != null ? "********************" : "");
                            }
                            else if(column.equalsIgnoreCase("APPLICATION_CERTIFICATE"))
                            {
                                if(restRow.get("APPLICATION_CERTIFICATE")!=null) {
                                    restDetail.put("CERTIFICATE_NAME",
                                            "****.pfx");
                                }
                            }
                            else if(!column.equalsIgnoreCase("APPLICATION_SECRET") && !column.equalsIgnoreCase("APPLICATION_PROPERTIES"))
                            {
                                restDetail.put(column, restRow.get(column));
                            }
                        }
                        // APP_DETAILS is attached only when at least one application column
                        // produced a key.
                        if(restDetail.keys().hasNext())
                        {
                            accountDetails.put("APP_DETAILS", restDetail);
                        }
                    }

                    // Domain visibility per user: without virtual tenant support, the domains
                    // delegated for this account; with it, only domain-group delegation yields a
                    // list, built from the allowed tenants. Otherwise domains stays null.
                    JSONArray domains = null;
                    if(userId != null)
                    {
                        if(!VirtualTenantsHandler.isVirtualTenantSupported())
                        {
                        domains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
                        }
                        else
                        {
                            if(LicenseManager.getInstance().isDomainGroupDelegation())
                            {
                                domains = TechnicianUserHandler.getDelegatedDomains(allowedTenants);
                            }
                        }
                    }
                    // A null or empty name list means no name filter, and a null status means
                    // domains of any status, so unrestricted users see every domain. The call
                    // returns null when the account has no matching domain.
                    domains = getAccountDomains(accountId, domains, null);
                    accountDetails.put("DOMAINS", domains);
                    // Joins the domain names with ", ". For domains a.com and b.com the result is
                    // "a.com, b.com"; it stays empty when there are none.
                    String domainsToDisplay = "";
                    if(domains != null)
                    {
                        for(int i=0; i<domains.length(); i++)
                        {
                            domainsToDisplay += domains.getJSONObject(i).optString("DOMAIN_NAME", null);
                            if(i+1 < domains.length())
                            {
                                domainsToDisplay += ", ";
                            }
                        }
                    }
                    accountDetails.put("DISPLAY_DOMAINS", domainsToDisplay);
                    if(domains != null)
                    {
                        // A display count such as "3 Domains", set only when domains were found.
                        accountDetails.put("DOMAINS_COUNT", domains.length() + " Domains");
                    }
                    // Enabled virtual tenants of this account or of no specific account
                    Criteria vtAccountId = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), accountId, 0).or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, 0));
                    // Only enabled virtual tenants are listed. Those with no account id are shared
                    // and therefore appear under every account.
                    vtAccountId = vtAccountId.and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), true, 0));
                    DataObject vTObject = CommonUtil.getPersistence(true).get("O365VirtualTenantDetails",vtAccountId);
                    if(!vTObject.isEmpty()){
            
                        Iterator<Row> rows = vTObject.getRows("O365VirtualTenantDetails");
                        JSONArray vTArray = VirtualTenantsHandler.getVTAndItsObjectTypes(rows);
                        accountDetails.put("vTENANTS",vTArray);

                    }
                    // An integration parameter may name a class whose static
                    // addHybridAccountDetails(JSONObject, Long, ADSResourceBundle) method is
                    // invoked reflectively to add fields to accountDetails in place. A failure
                    // from Class.forName or getMethod is thrown, caught below, and ends the whole
                    // listing.
                    String getTenantIntercept = ProductHandler.getIntegrationParam("ADD_HYBRID_ACCOUNT_DETAILS",null);
                    if (StringUtils.isNotBlank(getTenantIntercept)) {
                        Class<?> getTenantInterceptHandler = Class.forName(getTenantIntercept);
                        Class<?>[] argTypes = new Class<?>[]{JSONObject.class,Long.class,ADSResourceBundle.class};
                        Method getTenantInterceptHandleMethod = getTenantInterceptHandler.getMethod("addHybridAccountDetails",argTypes);
                        if (getTenantInterceptHandleMethod != null) {
                            getTenantInterceptHandleMethod.invoke(null,accountDetails,accountId,rb);
                        }
                    }
                    accounts.put(accountDetails);
                }
            }
        }
        catch(Exception e)
        {
            // Any failure is logged at INFO. The accounts collected so far are returned, or null
            // if none were collected.
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return accounts;
    }

  /**
   * Unlike getAccounts, returns every row including unlicensed accounts and the stored PASSWORD
   * column, and an empty array rather than null when there are none.
   */
  public static JSONArray getAccountDetails() {
    JSONArray accountDetails = new JSONArray();
    try {
      DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration",
          (Criteria) null);
      if (!dObj.isEmpty()) {
        Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
        while (it.hasNext()) {
          Row accRow = it.next();
          List<String> columns = accRow.getColumns();
          JSONObject account = new JSONObject();
          for (String column : columns) {
            account.put(column, accRow.get(column));
          }
          accountDetails.put(account);
        }
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception in Office365Handler::getAccountDetails", e);
    }
    return accountDetails;
  }

  /**
   * Single-row counterpart that also includes PASSWORD. An unknown id or a failure yields an empty
   * object, never null.
   */
  public static JSONObject getAccountDetails(Long accountId) {
    JSONObject accountDetails = new JSONObject();
    try {
      Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
          accountId, QueryConstants.EQUAL);
      DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
      if (!dObj.isEmpty()) {
        accountDetails = new JSONObject();
        Row accRow = dObj.getFirstRow("O365AccountConfiguration");
        List<String> columns = accRow.getColumns();
        for (String column : columns) {
          accountDetails.put(column, accRow.get(column));
        }
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return accountDetails;
  }

  /**
   * accountVTIds maps account ids to virtual tenant ids, with -1 as a wildcard in either place.
   * Example: {-1:[-1]} returns every licensed account with its own and shared enabled virtual
   * tenants; {-1:[4,6]} returns every licensed account with tenants 4 and 6; {5:[-1]} returns
   * account 5 with its own and shared tenants; {5:[7]} returns account 5 with tenant 7 only.
   */
  public static JSONArray getAccountDetails(Map<Long, Set<Long>> accountVTIds) {
    JSONArray accounts = new JSONArray();
    try {
      Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"),
          true, 0);
      if (!accountVTIds.containsKey(-1L)) {
        criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
            accountVTIds.keySet().toArray(), 8));
      }
      // Both result sets are fetched once; virtual tenants are then filtered per account in memory
      // by vTCriteria rather than queried once per account.
      DataObject accountDO = CommonUtil.getPersistence(true).get("O365AccountConfiguration", criteria);

      DataObject vTenantDO = CommonUtil.getPersistence(true).get("O365VirtualTenantDetails",
          new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"),
              true, 0));
      if (!accountDO.isEmpty()) {
        Iterator<Row> rows = accountDO.getRows("O365AccountConfiguration");
        while (rows.hasNext()) {
          Row row = rows.next();
          JSONObject account = new JSONObject();
          // Each entry carries only the value pair and its virtual tenants, not the other account
          // columns.
          account.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
          account.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
          Criteria vTCriteria = null;
          new HashSet<>();
          LicenseManager.getInstance();
          // When the license does not support the virtual tenant module, only shared tenants (no
          // account id) are listed, whatever the map requests.
          if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT")) {
            vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null,
                0);
          } else if (accountVTIds.containsKey(-1L) && accountVTIds.get(-1L).contains(-1L)) {
            vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"),
                account.getLong("SERVER_VALUE"), 0)
                .or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null,
                    0));
          } else if (accountVTIds.containsKey(-1L)) {
            vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"),
                accountVTIds.get(-1L).toArray(), 8);
          } else if (accountVTIds.get(account.getLong("SERVER_VALUE")).contains(-1L)) {
            vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"),
                account.getLong("SERVER_VALUE"), 0)
                .or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null,
                    0));
          } else {
            vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"),
                accountVTIds.get(account.getLong("SERVER_VALUE")).toArray(), 8);
          }
          Iterator<Row> vtRows = vTenantDO.getRows("O365VirtualTenantDetails", vTCriteria);
          JSONArray vtArray = VirtualTenantsHandler.getVTAndItsObjectTypes(vtRows);
          account.put("vTENANTS", vtArray);
          accounts.put(account);
        }
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return accounts;
  }

  /**
   * Builds a credential through getO365TempCredential from the stored service account name and
   * password, with the environment defaulting to AzureCloud. An unknown id makes getLong throw,
   * because getAccountDetails then returns an empty object.
   */
  public static O365CredentialProvider.O365Credential getTempCredential(Long accountId) {
    JSONObject accountDetails = null;
    accountDetails = getAccountDetails(accountId);
    String environment = getOptAzureEnvironment(accountDetails);
    return O365CredentialProvider.getO365TempCredential(accountDetails.optString("ACCOUNT_NAME", null),
        accountDetails.optString("PASSWORD", null), environment,
        accountDetails.getLong("O365_ACCOUNT_ID"));
  }

  /**
   * Returns the cached credential of the account when one exists. Otherwise it creates one from
   * the stored row and adds the Exchange URI, the tenant's initial domain, any per-tenant Exchange
   * session cap and the account id. Failures are logged, and the credential as prepared so far,
   * possibly null, is returned.
   */
  public static O365CredentialProvider.O365Credential getCredential(Long accountId) {
    O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForAccountID(accountId);
    if (credential != null) {
      return credential;
    }
    JSONObject accountDetails = null;
    try {
      logger.log(Level.FINE, "First time setting the json object");
      accountDetails = getAccountDetails(accountId);
      if (accountDetails == null) {
        return credential;
      }
      logger.log(Level.INFO, "Using admin credentials");
      String environment = getOptAzureEnvironment(accountDetails);
      credential = O365CredentialProvider.getO365CredentialOrCreate(accountDetails.optString("ACCOUNT_NAME", null),
          accountDetails.optString("PASSWORD", null), environment,
          accountDetails.getLong("O365_ACCOUNT_ID"));
      // A stored URI is used unless it is empty or the literal text "null"; otherwise the
      // environment's default remote PowerShell URI applies.
      if (accountDetails.has("EXCHANGE_URI") && !accountDetails.optString("EXCHANGE_URI", null).isEmpty()
          && !accountDetails.optString("EXCHANGE_URI", null).trim().equalsIgnoreCase("null")) {
        credential.getCreds().setProperty("EXCHANGE_URI", accountDetails.optString("EXCHANGE_URI", null));
      } else {
        credential.getCreds().setProperty("EXCHANGE_URI", Environment.getEnvironmentName(environment).exoRPSConnectionURI());
      }
      // The initial domain is added as TENANT_DOMAIN only when one is flagged in O365Domains.
      String initialDomain = getAccountInitialDomain(accountId);
      if (initialDomain != null) {
        credential.getCreds().setProperty("TENANT_DOMAIN", initialDomain);
      }
      int maxExchangeSessions = credential.maxExchangeSessions;
      String account = accountDetails.optString("O365_ACCOUNT", null);
      try {
        JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
        // An execution-policy entry EXO_MAX_SESSIONS keyed by tenant name overrides the Exchange
        // session cap. Example: {"EXO_MAX_SESSIONS":{"tenant.onmicrosoft.com":3}} with a current
        // cap of 5 calls setMaxSessions(EXCHANGE, 3); an equal value changes nothing. Errors here
        // are logged and do not stop the remaining steps.
        if (executionPolicy.has("EXO_MAX_SESSIONS")) {
          JSONObject accountVsLimit = executionPolicy.getJSONObject("EXO_MAX_SESSIONS");
          if (accountVsLimit != null && accountVsLimit.has(account)) {
            maxExchangeSessions = accountVsLimit.getInt(account);
            if (maxExchangeSessions != credential.maxExchangeSessions) {
              credential.setMaxSessions(O365SessionHandler.SessionType.EXCHANGE, maxExchangeSessions);
            }
          }
        }
      } catch (Exception e) {
        logger.log(Level.INFO, "Exception while fetching EXO_MAX_SESSIONS for account " + account, e);
      }
      credential.getCreds().put("O365_ACCOUNT_ID", accountId.toString());
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception in Office365Handler::getCredential()", e);
    }
    return credential;
  }

  /**
   * Returns four fields of the first account row whose given column equals value. columnName must
   * be a real column of O365AccountConfiguration, and no match gives an empty object.
   */
  public static JSONObject getO365ConfigurationDetails(String columnName, String value) {
    JSONObject details = new JSONObject();
    try {
      Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", columnName), value,
          QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
      if (!dataObj.isEmpty()) {
        Row r = dataObj.getRow("O365AccountConfiguration");
        details.put("ACCOUNT_NAME", r.get("ACCOUNT_NAME"));
        details.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
        details.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
        details.put("ACCOUNT_STATUS", r.get("ACCOUNT_STATUS"));
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, ex.getMessage(), ex);
    }
    return details;
  }

  @Deprecated
  public static JSONObject addAccount(JSONObject accountDetails) throws Exception {
    return addAccount(accountDetails, HDTAuthHandler.getDefaultADSResourceBundle());
  }

  /**
   * Adds or updates an account through the PowerShell path. It checks PowerShell and .NET
   * readiness, tests connectivity, saves the row, registers an Azure AD application and returns a
   * consent URL. Any eSTATUS from the checks stops everything before saving.
   */
  @Deprecated
  public static JSONObject addAccount(JSONObject accountDetails, ADSResourceBundle rb) throws Exception {
    JSONObject status = new JSONObject();
    JSONObject envDetails = getEnvironmentDetails();
    // Each of the three failing combinations of the two readiness flags gives its own message key.
    // Only when both are met is the connection tested, and its ACCOUNT_STATUS is then stored as a
    // string, or empty when missing.
    if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
      status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.win_ps_5_1_must"));
    } else if (envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
      status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.requires_dot_version_four"));
    } else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
      status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.require_dot_net_and_powershell"));
    } else {
      status = testConnection(accountDetails);
      accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.optString("ACCOUNT_STATUS", null) : "");
    }
    if (!status.has("eSTATUS")) {
      Row accRow = null;
      DataObject dObj = null;
      // With an O365_ACCOUNT_ID the existing row is updated. Otherwise a new row is built, and it
      // becomes the default only when getAccounts() finds no licensed account visible to the
      // caller.
      if (accountDetails.has("O365_ACCOUNT_ID")) {
        Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
            accountDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
        dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
        accRow = dObj.getRow("O365AccountConfiguration");
      } else {
        dObj = CommonUtil.getPersistence().constructDataObject();
        accRow = new Row("O365AccountConfiguration");
        accountDetails.put("IS_DEFAULT_ACCOUNT", getAccounts() == null);
      }
      // Sovereign clouds always get their fixed Exchange endpoint, overriding any URI passed in.
      if (exchangeUris.containsKey(getOptAzureEnvironment(accountDetails))) {
        accountDetails.put("EXCHANGE_URI", exchangeUris.get(getOptAzureEnvironment(accountDetails)));
      }
      List<String> columns = accRow.getColumns();
      for (String column : columns) {
        if (accountDetails.has(column)) {
          // Values are converted from their string form to the column's type. Columns absent from
          // accountDetails keep the row's existing or default values.
          accRow.set(column,
              MetaDataUtil.convert(accountDetails.optString(column, null), accRow.getColumnType(column)));
        }
      }
      // A freshly constructed data object is empty, so new accounts are added and existing ones
      // updated.
      if (dObj.isEmpty()) {
        dObj.addRow(accRow);
      } else {
        dObj.updateRow(accRow);
      }
      CommonUtil.getPersistence().update(dObj);
      // Registration failures are only logged. The account stays saved without an application row
      // and without the REQUIRE_CONSENT status.
      try {
        accountDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        JSONObject napp = MSRestAPIHandler.registerApp(accountDetails);
        DataObject appObj = new WritableDataObject();
        Row appRow = new Row("O365RestAPIDetails");
        appRow.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        appRow.set("APPLICATION_NAME", napp.opt("displayName"));
        appRow.set("APPLICATION_OBJECT_ID", napp.optString("objectId", null));
        appRow.set("APPLICATION_ID", napp.optString("appId", null));
        appRow.set("APPLICATION_SECRET", napp.optString("SECRET", null));
        appRow.set("APPLICATION_URI", napp.optString("identifierUris", null));
        appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls", null));
        appRow.set("APPLICATION_PROPERTIES", napp.toString());
        status.put("CONSENT_URL", "https://login.microsoftonline.com/"
            + accountDetails.optString("USER_NAME", null).substring(accountDetails.optString("USER_NAME", null).indexOf("@") + 1)
            + "/adminconsent?client_id=" + napp.optString("appId", null) + "&state=12345&login_hint="
            + accountDetails.optString("USER_NAME", null)
            + "&redirect_uri=http://localhost:8365/webclient/index.html#/admin/o365Settings");
        status.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        accRow.set("AZURE_AD_APP_STATUS", "REQUIRE_CONSENT");
        appObj.addRow(appRow);
        CommonUtil.getPersistence().update(appObj);
      } catch (Exception e) {
        logger.log(Level.INFO, e.getMessage(), e);
      }
      // The row is saved again so the AZURE_AD_APP_STATUS set after registration is stored; the
      // first save came before registration, which reads O365_ACCOUNT_ID from accRow.
      if (dObj.isEmpty()) {
        dObj.addRow(accRow);
      } else {
        dObj.updateRow(accRow);
      }
      CommonUtil.getPersistence().update(dObj);
      // Audit is enabled by default on every successful add; monitoring is too, unless the product
      // runs integrated.
      AuditHandler.enableAuditByDefault(true);
      if (!ProductHandler.isIntegratedProduct) {
        MonitorHandler.enableMonitorByDefault(true);
      }
      new PostConfiguration(accountDetails);
      // When accountDetails carries a TENANT value at this point, it replaces the stored tenant
      // name with a third save.
      if (accountDetails.optString("TENANT", null) != null) {
        accRow.set("O365_ACCOUNT", accountDetails.get("TENANT"));
        dObj.updateRow(accRow);
        CommonUtil.getPersistence().update(dObj);
      }
      // Cache reset so later lookups see the new or changed row and its application.
      accountsCache = null;
      MSRestAPIHandler.clearRestApiCache();
    }
    return status;
  }

  /**
   * Clears the account and REST API caches before PostConfiguration runs for the account and user,
   * so the follow-up reads the freshly stored rows.
   */
  public static void postConfiguration(Long accountId, Long userId, boolean restEnabled) throws Exception {
    accountsCache = null;
    MSRestAPIHandler.clearRestApiCache();
    if (!ProductHandler.isIntegratedProduct) {
      MonitorHandler.enableMonitorByDefault(true);
    }
    new PostConfiguration(accountId, userId, restEnabled, true);
  }

  @Deprecated
  public static JSONObject updateAccount(JSONObject accountDetails) throws Exception {
    JSONObject status = testConnection(accountDetails);
    accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.optString("ACCOUNT_STATUS", null) : "");
    if (!status.has("eSTATUS") || accountDetails.optBoolean("IS_REFRESH_ACCOUNT")) {
      if (accountDetails.has("FORCE_EXCHANGE")) {
        JSONObject exchangeSession = status.getJSONObject("EXCHANGE_SESSION");
        if (exchangeSession.has("eSTATUS")) {
          return exchangeSession;
        } else {
          updateAccountConfigDetails(accountDetails);
        }
      } else {
        updateAccountConfigDetails(accountDetails);
      }
    }
    return status;
  }

  /**
   * Saves the supplied columns of an existing account, then realigns cached credentials and
   * sessions. The old name, password and environment must be non-null, or toString throws before
   * anything is saved.
   */
  public static void updateAccountConfigDetails(JSONObject accountDetails) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
        accountDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
    DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
    Row accRow = dObj.getRow("O365AccountConfiguration");
    // The old values are read before the row is overwritten, because clearUserCredentialFor and
    // updateO365Account below need them.
    String oldUserName = accRow.get("ACCOUNT_NAME").toString();
    String oldPassword = accRow.get("PASSWORD").toString();
    String oldEnvironment = accRow.get("AZURE_ENVIRONMENT").toString();
    List<String> columns = accRow.getColumns();
    for (String column : columns) {
      // ACCOUNT_STATUS is never overwritten here; every other supplied column is converted and
      // set.
      if (accountDetails.has(column) && !column.equalsIgnoreCase("ACCOUNT_STATUS")) {
        accRow.set(column,
            MetaDataUtil.convert(accountDetails.optString(column, null), accRow.getColumnType(column)));
      }
    }
    dObj.updateRow(accRow);
    CommonUtil.getPersistence().update(dObj);
    // After the save, the cached credentials of the old user name and of the account are dropped,
    // and updateO365Account receives both the old and the new name, password and environment.
    CredentialManager.clearUserCredentialFor(oldUserName);
    O365CredentialProvider.clearCredentialForAccountID(accountDetails.getLong("O365_ACCOUNT_ID"));
    O365SessionHandler.updateO365Account(oldUserName, oldPassword, oldEnvironment,
        accountDetails.optString("ACCOUNT_NAME", null), accountDetails.optString("PASSWORD", null),
        getOptAzureEnvironment(accountDetails), Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID")));
  }


    /**
     * Deletes an account and everything tied to it. The account row and REST API cache are read
     * first, because later steps need the tenant name, the service account name and the
     * application credential after the rows are gone. Schedule, dashboard and report cleanup only
     * logs its failures; the later steps throw.
     */
    public static void deleteAccount(Long accountId) throws Exception {
        List<String> tableList = new ArrayList<>();
        tableList.add("O365AccountConfiguration");
        Criteria accCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", accCrit);

        // Taken before any deletion; clearAppCredentialFor uses it near the end, after the REST
        // API cache of the account has been cleared.
        JSONObject restApiCache = MSRestAPIHandler.getRestApiCache(accountId);

        // Delete schedules, dashboard graphs and custom reports of the account -- begin
        try {
            List<String> schTableList = new ArrayList<>();
            List<String> schOptionalTableList = new ArrayList<>();

            schTableList.add("Schedule");
            schTableList.add("O365ScheduleReports");
            schTableList.add("O365AuditConfiguration");
            schTableList.add("O365MonitorTenantConfiguration");
            schTableList.add("O365Automations");
            schTableList.add("O365ManageLicenseConfig");
            schTableList.add("O365ReportProfiles");

            schOptionalTableList.add("O365ScheduleReports");
            schOptionalTableList.add("O365AuditConfiguration");
            schOptionalTableList.add("O365MonitorTenantConfiguration");
            schOptionalTableList.add("O365Automations");
            schOptionalTableList.add("O365ManageLicenseConfig");
            schOptionalTableList.add("O365ReportProfiles");

            // One OR criteria over six left-joined tables deletes every Schedule row linked to
            // this account through any of them.
            Criteria schAccCrit = new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365Automations", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

            DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
            deleteQuery.addJoin(new Join("Schedule", "O365ScheduleReports",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365AuditConfiguration",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365MonitorTenantConfiguration",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365Automations",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365ManageLicenseConfig",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365ReportProfiles",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));

            deleteQuery.setCriteria(schAccCrit);
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            logger.info("Deleted Schedules Associated with the accountId: " + accountId);


            // Deletes dashboard components whose graph is based on a saved report with
            // account-specific parameters for this account; the join chain runs component, graph,
            // graph model, report parameters and report.
            deleteQuery = new DeleteQueryImpl("ADSModuleVsComponent");
            deleteQuery.addJoin(new Join("ADSModuleVsComponent", "O365DashboardGraphs",
                    new String[]{"COMPONENT_NAME"}, new String[]{"GRAPH_NAME"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports",
                    new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365GraphModelsVsReports", "O365ReportCustomparams",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365ReportCustomparams", "O365Reports",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

            Criteria c1 = new Criteria(Column.getColumn("O365ReportCustomparams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).
                    and(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"), "GRAPH_NAME", QueryConstants.EQUAL).
                    and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL).
                    and(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL);

            deleteQuery.setCriteria(c1);
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            // The account's graph cache rows go next; deleteGraphCachesForAccount logs its own
            // failures.
            deleteGraphCachesForAccount(accountId);

            logger.info("Deleted Dashboard Cache for the report while deleting account: " + accountId);



            //delete criteria for the custom object report based graphs
            deleteQuery = new DeleteQueryImpl("O365GraphModels");
            deleteQuery.addJoin(new Join("O365GraphModels", "O365GraphModelsVsReports",
                    new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365GraphModelsVsReports", "O365ReportCustomParams",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365ReportCustomParams", "O365Reports",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

            // Only reports with IS_SAVED_REPORT true are matched, here and in the report deletion
            // below.
            Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));

            deleteQuery.setCriteria(c);

            logger.info("Deleted GraphModels Associated for the custom reports associated with the accountId: " + accountId);

            CommonUtil.getPersistenceLite().delete(deleteQuery);

            schTableList = new ArrayList<>();
            schTableList.add("O365Reports");
            schTableList.add("O365ReportCustomParams");

            // The saved reports themselves go last in this block, after the graph rows and models
            // whose criteria join through these report rows.
            deleteQuery = new DeleteQueryImpl("O365Reports");
            deleteQuery.addJoin(new Join("O365Reports", "O365ReportCustomParams",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL)));

            CommonUtil.getPersistenceLite().delete(deleteQuery);

            logger.log(Level.INFO, "Deleted custom reports associated with the accountId: " + accountId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Deleting Configured Schedule/Reports/GraphModels for the accountId:" + accountId, e);
        }
        // Delete schedules, dashboard graphs and custom reports of the account -- end

        JSONObject accountJSON = JSONUtil.getTableDataAsJSON(dataObject, "O365AccountConfiguration").getJSONObject(0);
        // The tenant name keys the delegation, technician-object and template tables below, which
        // store it rather than the numeric id.
        String accountName = accountJSON.optString("O365_ACCOUNT", null);

        Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), accountName, QueryConstants.EQUAL);
        // User ids are collected before their delegation rows are deleted, so those technicians
        // can be republished and their authorization objects rebuilt afterwards.
        List<Long> userIdList = DBUtil.getColumnValuesAsArray("O365DelegatedVTenants", "USER_ID", crit);

        CommonUtil.getPersistenceLite().delete(crit);

        crit = new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "DELEGATED_TENANT"), accountName, QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(crit);

        // Technician data is republished right after their delegated tenant rows are gone.
        TechnicianUserHandler.publishTechnicianDataOnTenantDeletion(userIdList);

        crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), accountName, QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(crit);

        crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "DOMAIN_NAME"), accountName, QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(crit);

        // Verified domains of the account select the technicians to remove: logins whose domain is
        // one of them and who hold the O365_USER role, found through the login, account and role
        // joins.
        crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false);
        // An account with no verified domains yields an empty name list for the login-domain
        // condition.
        crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), DBUtil.getColumnValuesAsArray("O365Domains", "DOMAIN_NAME", crit).toArray(), QueryConstants.IN);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        crit = crit.and(Column.getColumn("AaaRole", "NAME"), "O365_USER", QueryConstants.EQUAL, false);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        DataObject dobj = CommonUtil.getPersistenceLite().get(sql);

        Iterator itr = dobj.getRows("AaaLogin");
        JSONArray techDetails = new JSONArray();
        List<String> techNames = new ArrayList<>();
        Row r = null;
        while (itr.hasNext()) {
            r = (Row) itr.next();
            String techName = (String) r.get("NAME");
            JSONObject tech = new JSONObject();
            tech.put("LOGIN_ID", (Long) r.get("USER_ID"));
            tech.put("LOGIN_NAME", techName);
            tech.put("O365_ACCOUNT_ID", accountId);
            tech.put("USER_AUTH_TYPE", "O365_USER");
            tech.put("DOMAIN_NAME", r.get("DOMAINNAME"));
            techDetails.put(tech);
            techNames.add(techName);
        }

        JSONObject technicianDetails = new JSONObject();
        technicianDetails.put("TECHNICIAN_DETAILS", techDetails);
        technicianDetails.put("ACTION", "auto_delete");

        // Removal uses the auto_delete action. A non-empty error array is only logged, and
        // deletion continues.
        JSONArray error = TechnicianUserHandler.manageActions(technicianDetails);
        if(error.length() > 0) {
            logger.log(Level.INFO, "Failed to Remove Technician on M365 Tenant Deletion:" + error);
        } else {
            logger.log(Level.INFO, "Technician Removed on M365 Tenant Deletion: " + techNames);
        }

        DeleteQuery deleteQuery = new DeleteQueryImpl("AaaUser");
        deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        // Reuses the same criteria, verified domain plus the O365_USER role, to delete the
        // matching AaaUser rows through the login, account and role joins.
        deleteQuery.setCriteria(crit);

        CommonUtil.getPersistenceLite().delete(deleteQuery);

        // Management templates and automation flows of the account are deleted through their
        // owning ADSUITemplates and ADSFlowDetails rows.
        DeleteQuery mgmtTemplateQuery = new DeleteQueryImpl("ADSUITemplates");
        mgmtTemplateQuery.addJoin(new Join("ADSUITemplates", "O365MgmtTemplates", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        mgmtTemplateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTemplates", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(mgmtTemplateQuery);

        DeleteQuery flowDelete = new DeleteQueryImpl("ADSFlowDetails");
        flowDelete.addJoin(new Join("ADSFlowDetails", "O365AutomationPolicies", new String[]{"FLOW_ID"}, new String[]{"FLOW_ID"}, Join.INNER_JOIN));
        flowDelete.setCriteria(new Criteria(Column.getColumn("O365AutomationPolicies", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

        CommonUtil.getPersistenceLite().delete(flowDelete);

        // The account row itself is deleted only now, after every step that looked it up; a
        // database sync labelled as a tenant deletion follows.
        CommonUtil.getPersistence().delete(accCrit);
        DBSyncUtil.synchronizeNow("Tenant Deleted");

        // Records a tenant delete activity in the delegation audit, with the tenant name as
        // target.
        JSONObject activity = new JSONObject();
        activity.put("TARGET", accountName);
        activity.put("O365_ACCOUNT_NAME", accountName);
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        // Authorization objects of the users collected earlier are rebuilt, and the job manager
        // drops the account.
        HDTAuthObject.reinitHDTAuthObject(userIdList);
        JobManager.getInstance().removeJobAccount(accountId);

        // The cached user credential, account credential, cache entry, application credential and
        // REST API caches are dropped, so no credential or token of the deleted account stays in
        // memory.
        CredentialManager.clearUserCredentialFor(accountJSON.optString("ACCOUNT_NAME"));
        O365CredentialProvider.clearCredentialForAccountID(accountId);
        if (accountsCache != null) {
            accountsCache.remove(accountId);
        }
        logger.log(Level.INFO, "Account deletion completed for the accountId:" + accountId);

        CredentialManager.clearAppCredentialFor(restApiCache);

        MSRestAPIHandler.clearRestApiCache(accountId);
        MSRestAPIHandler.clearDirectoryRoleCache(accountId);

        // Remove the object report caches.
        ReportHandler.removeAllObjectReportResult(accountId);
        logger.log(Level.INFO, "Object Report Result deletion completed for the accountId:" + accountId);


        // If no remaining licensed account is marked default, the first one returned becomes the
        // default; with no licensed account left, no default is set.
        JSONArray accounts = getAccounts(null);
        if (accounts != null) {
            boolean isDefaultAccountAvail = false;
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getBoolean("IS_DEFAULT_ACCOUNT")) {
                    isDefaultAccountAvail = true;
                    break;
                }
            }
            if (isDefaultAccountAvail == false) {
                setAsDefault(accounts.getJSONObject(0).getLong("O365_ACCOUNT_ID"));
            }
        }
        // getInstance runs before the static nonProductLicense flag is read. Tenants are
        // re-managed for such licenses, and deleteESData runs when ProductHandler.isESEnabled is
        // set.
        LicenseManager.getInstance();
        if (LicenseManager.nonProductLicense) {
            ManageLicenseHandler.manageTenants(null);
        }
        if (ProductHandler.isESEnabled) {
            deleteESData(accountId);
        }
        // The account's CacheUtil entries are deleted last.
        CacheUtil.deleteCache(accountId);
    }

    /**
     * Sets IS_DEFAULT_ACCOUNT true on the matching row and false on all others in one update; an
     * id that matches no row leaves every account non-default.
     */
    public static void setAsDefault(Long accountId) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
        if (!dObj.isEmpty()) {
            Row accRow;
            Iterator it = dObj.getRows("O365AccountConfiguration");
            while (it.hasNext()) {
                accRow = (Row) it.next();
                Boolean isDefaultAccount = accountId.equals(accRow.get("O365_ACCOUNT_ID"));
                accRow.set("IS_DEFAULT_ACCOUNT", isDefaultAccount);
                dObj.updateRow(accRow);
            }
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Returns the default account's id, else the first licensed account's id, else null; errors
     * also give null. The fallback does not mark that account as default.
     */
    public static Long getDefaultAccountId() {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"), true, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("O365AccountConfiguration");
                return (Long) row.get("O365_ACCOUNT_ID");
            } else {
                crit = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
                dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
                // No licensed account at all gives null.
                if (dObj.isEmpty()) return null;

                Row row = dObj.getFirstRow("O365AccountConfiguration");
                return (Long) row.get("O365_ACCOUNT_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds the domain query. The account id is always applied, the name list only when
     * non-empty, and onlyVerifiedDomains acts as a three-way switch: null for any status, true for
     * Verified only, false for anything not Verified. Rows are sorted on STATUS and then on
     * DOMAIN_NAME.
     */
    private static DataObject getAccountDomainDO(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if (domainNames != null && domainNames.length() > 0) {
            String ids[] = JSONUtil.getStringArray(domainNames);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), ids, QueryConstants.IN, false));
        }
        if (onlyVerifiedDomains != null) {
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", onlyVerifiedDomains ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL, false));
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn("O365Domains", "*"));
        SortColumn sortCol = new SortColumn("O365Domains", "STATUS", false);
        selectQuery.addSortColumn(sortCol);
        sortCol = new SortColumn("O365Domains", "DOMAIN_NAME", true);
        selectQuery.addSortColumn(sortCol);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Verified domains of the account, with id, name, status, authentication and a value pair;
     * null when there are none.
     */
    public static JSONArray getAccountDomains(Long accountId) {
        return getAccountDomains(accountId, null, true);
    }

    /**
     * Returns null, not an empty array, when nothing matches or the query fails. CLIENT_VALUE is
     * the domain name and SERVER_VALUE the domain id.
     */
    public static JSONArray getAccountDomains(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        JSONArray domains = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Row domainRow;
                for (Iterator itr = domainDO.getRows("O365Domains"); itr.hasNext(); ) {
                    domainRow = (Row) itr.next();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
                    domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("CLIENT_VALUE", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("STATUS", domainRow.get("STATUS"));
                    domainDetails.put("AUTHENTICATION", domainRow.get("AUTHENTICATION"));
                    domainDetails.put("SERVER_VALUE", domainRow.get("O365_DOMAIN_ID"));
                    domains.put(domainDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    /**
     * Same filters as getAccountDomains, returning only the names; null when none match.
     */
    public static JSONArray getAccountDomainNames(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        JSONArray domains = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    domains.put(domainRow.get("DOMAIN_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    /**
     * Same filters as getAccountDomains, returning only the domain ids; null when none match.
     */
    public static ArrayList getAccountDomainIds(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        ArrayList domainIds = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domainIds = new ArrayList();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    domainIds.add(domainRow.get("O365_DOMAIN_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domainIds;
    }

    /**
     * Returns the account's domain flagged IS_INITIAL, or null when none is flagged or the read
     * fails; getCredential stores it as TENANT_DOMAIN.
     */
    public static String getAccountInitialDomain(Long accountId) {
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).and(Column.getColumn("O365Domains", "IS_INITIAL"), true, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                return null;
            }
            Row row = dObj.getFirstRow("O365Domains");
            return (String) row.get("DOMAIN_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns one page of verified domains, optionally narrowed by a name substring. The
     * navigation counters go under NAVIGATION_DOMAIN and the rows under DOMAIN_NAMES, which is
     * null for an empty page.
     */
    public static JSONObject getAccountDomains(JSONObject requestDetails) {
        JSONObject dataModel = new JSONObject();
        JSONArray domains = null;
        try {
            Long accountId = requestDetails.getLong("ACCOUNT_ID");
            Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false));
            if (requestDetails.has("SEARCH_VALUE")) {
                // SEARCH_VALUE narrows by substring of DOMAIN_NAME, on top of the verified-only
                // condition.
                c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), requestDetails.optString("SEARCH_VALUE", null), QueryConstants.CONTAINS, false));
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Domains"));
            query.addSelectColumn(Column.getColumn("O365Domains", "*"));
            query.setCriteria(c);
            int recPerPage = 10;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            // Page size and page number arrive as strings and default to 10 and 1. A non-numeric
            // value throws, is logged, and yields an empty model.
            recPerPage = (requestDetails.has("DOMAIN_RECORDS_PER_PAGE")) ? Integer.parseInt(requestDetails.optString("DOMAIN_RECORDS_PER_PAGE", null)) : 10;
            pageNav = (requestDetails.has("DOMAIN_PAGE_NAVIGATION")) ? Integer.parseInt(requestDetails.optString("DOMAIN_PAGE_NAVIGATION", null)) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            // Example: 23 domains, 10 per page, page -1. maxPageNav is 2 and 23 % 10 is 3, so page
            // 3 is chosen; startCount = 1 + 30 - 10 = 21, so the range starts at 21 for 10 rows,
            // and END_COUNT = 30 - 10 + 3 = 23.
            int maxPageNav = totalCount / recPerPage;
            // -1 or a page past the end falls back to the last page
            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = 1 + recPerPage * pageNav - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            query.addSortColumn(new SortColumn(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), false));
            DataObject domainDO = CommonUtil.getPersistence().get(query);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
                    domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("STATUS", domainRow.get("STATUS"));
                    domains.put(domainDetails);
                    ++endCount;
                }
            }
            JSONObject navigation = new JSONObject();
            // With no rows, START_COUNT and END_COUNT are forced to 0, since the page arithmetic
            // would otherwise report a start below 1.
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("DOMAIN_RECORDS_PER_PAGE", recPerPage);
            navigation.put("DOMAIN_PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION_DOMAIN", navigation);
            dataModel.put("DOMAIN_NAMES", domains);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    /**
     * Returns one page of rows from the requested table for an account, selecting the requested
     * columns plus a unique id column and filtering by per-column searches. For users and groups
     * it also filters by report visibility, report generation and deletion state.
     */
    public static JSONObject getAccountObjects(JSONObject requestDetails) {
        JSONObject dataModel = new JSONObject();
        JSONArray objects = null;
        try {
            Long accountId = requestDetails.getLong("ACCOUNT_ID");
            String tableName = requestDetails.optString("TABLE_NAME", null);
            // TABLE_NAME, the SERVER_VALUE names in COLUMNS, UNIQUE_ID and SORT_COLUMN come from
            // the request. They must name an existing table that has an O365_ACCOUNT_ID column,
            // and columns of that table.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            Criteria searchCrit = null;
            Criteria search;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            JSONArray columns = requestDetails.getJSONArray("COLUMNS");
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                query.addSelectColumn(Column.getColumn(tableName, column.optString("SERVER_VALUE", null)));
                // Each non-blank SEARCH_VALUE adds a condition on its column, and all such
                // conditions must hold together.
                if (column.has("SEARCH_VALUE") && !StringUtils.isBlank(column.optString("SEARCH_VALUE", null))) {
                    search = new Criteria(Column.getColumn(tableName, column.optString("SERVER_VALUE", null)), column.get("SEARCH_VALUE"), 12, false);
                    if (searchCrit == null) {
                        searchCrit = search;
                    } else {
                        searchCrit = searchCrit.and(search);
                    }
                }
            }
            if (searchCrit != null) {
                criteria = criteria.and(searchCrit);
            }
            String reportName = null;
            Criteria deletedCriteria = null;
            // deletedCriteria compares IS_DELETED with true for users; for groups a null
            // IS_DELETED is accepted as well.
            if (tableName.equalsIgnoreCase("O365Users")) {
                reportName = "ALL_USERS";
                deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, 1);
            } else if (tableName.equalsIgnoreCase("O365Groups")) {
                reportName = "ALL_GROUPS";
                deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, 1);
                deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"), null, 0));
            }
            if (reportName != null) {
                // For users and groups, the ALL_USERS or ALL_GROUPS report adds the columns hidden
                // for this user and the user's generation of that report for the account. USER_ID
                // defaults to the default admin.
                Row reportRow = ReportHandler.getReportDetails(reportName).getFirstRow("O365Reports");
                Long reportId = (Long) reportRow.get("REPORT_ID");
                Long reportGenId = null;
                Long userId = requestDetails.optLong("USER_ID", RoleHandler.getDefaultAdminUserId());
                criteria = criteria.and(ReportsActionHandler.getHiddenCriteria(reportId, ReportsActionHandler.getReportColumnsDO(reportId), userId, ProductHandler.isESEnabled && ReportsActionHandler.isESReport(reportId), accountId));
                Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null, true);
                if (reportGenRow != null) {
                    reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                }
                Criteria objectReportCrit;
                Join objectReportResultJoin = null;
                if (reportGenId != null) {
                    String objectColumn = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                    // Without a REPORT_GENERATION_VERSION, rows are matched through
                    // O365ObjectReportResult on the report's object identifier column. With one,
                    // the table's own GENERATION_ID is compared with the generation id instead.
                    if (reportGenRow.get("REPORT_GENERATION_VERSION") == null) {
                        objectReportCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
                        criteria = criteria.and(objectReportCrit);
                        objectReportResultJoin = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{objectColumn}, new String[]{objectColumn}, 2);
                        if (objectReportResultJoin != null) {
                            query.addJoin(objectReportResultJoin);
                        }
                    } else {
                        objectReportCrit = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4);
                        criteria = criteria.and(objectReportCrit);
                    }
                }
            }
            criteria = DBUtil.andCriteria(criteria, deletedCriteria);
            query.addSelectColumn(Column.getColumn(tableName, requestDetails.optString("UNIQUE_ID", null)));
            // Users are further limited to those ManageLicenseHandler counts as manageable.
            if (tableName.equalsIgnoreCase("O365Users")) {
                criteria = criteria.and(ManageLicenseHandler.getManageableUsersCriteria(tableName));
            }
            query.setCriteria(criteria);
            int recPerPage = 10;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            // The default page size is 25 here; the page arithmetic is the same as in
            // getAccountDomains.
            recPerPage = (requestDetails.has("RECORDS_PER_PAGE")) ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25;
            pageNav = (requestDetails.has("PAGE_NAVIGATION")) ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // -1 or a page past the end falls back to the last page
            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = 1 + recPerPage * pageNav - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            // The sort column comes from the request. Groups add GROUP_ID as a second sort key, so
            // rows with equal values keep a fixed order across pages.
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, requestDetails.optString("SORT_COLUMN", null)), true));
            if (tableName.equalsIgnoreCase("O365Groups")) {
                query.addSortColumn(new SortColumn(Column.getColumn(tableName, "GROUP_ID"), true));
            }
            logger.info("getAccountObjecs query -> " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject domainDO = CommonUtil.getPersistence().get(query);
            if (!domainDO.isEmpty()) {
                objects = new JSONArray();
                Iterator<Row> itr = domainDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < columns.length(); i++) {
                        object.put(columns.getJSONObject(i).optString("SERVER_VALUE", null), domainRow.get(columns.getJSONObject(i).optString("SERVER_VALUE", null)));
                    }
                    // The unique id is always returned as a string and must be non-null on every
                    // row, or toString throws and the whole page is lost.
                    object.put(requestDetails.optString("UNIQUE_ID", null), domainRow.get(requestDetails.optString("UNIQUE_ID", null)).toString());
                    objects.put(object);
                    ++endCount;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("OBJECTS", objects);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    /**
     * Lists the account's user licenses that are not Suspended, as objects with the SKU as
     * SERVER_VALUE, the available units, a localized display name and the services the license
     * contains.
     */
    public static JSONArray getLicenseServiceDetails(Long userId, Long accId, ArrayList licenseList, ADSResourceBundle rb) {
        JSONArray array = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("o365servicelicensedetails", "TARGET_CLASS"), "User", QueryConstants.EQUAL, false));
            crit = crit.and(new Criteria(Column.getColumn("o365servicelicensedetails", "STATUS"), "Suspended", QueryConstants.NOT_EQUAL, false));
            // The license report's generation for the user, or for the default admin when the user
            // is null, limits rows to GENERATION_ID at or above it.
            Row reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("LICENSE_DETAILS"), userId != null ? userId : RoleHandler.getDefaultAdminUserId(), accId, false, null, true);
            if (reportGenRow != null) {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                crit = crit.and(Column.getColumn("o365servicelicensedetails", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL, false);
            }
            // A non-null licenseList keeps only SKUs containing any of its entries as a substring.
            if (licenseList != null) {
                Criteria searchCrit = null;
                for (Object license : licenseList) {
                    searchCrit = DBUtil.orCriteria(searchCrit, new Criteria(Column.getColumn("o365servicelicensedetails", "OBJECT_ID"), license, QueryConstants.CONTAINS, false));
                }
                crit = crit.and(searchCrit);
            }
            DataObject dataObject = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", crit);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("o365servicelicensedetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject object = new JSONObject();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    object.put("SERVER_VALUE", accountSKU);
                    object.put("AVAILABLE_UNITS", (Long) row.get("AVAILABLE_UNITS"));
                    // The display name lookup uses the part after the last colon, upper-cased.
                    // Example: "x:plan_a" looks up "PLAN_A"; an id without a colon is used whole.
                    object.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(accountSKU.substring(accountSKU.lastIndexOf(":") + 1).toUpperCase())));
                    if (row.get("SUBSCRIPTIONS") != null) {
                        // SUBSCRIPTIONS is a JSON object whose keys are the service names; a row
                        // without it gets an empty service list.
                        object.put("SERVICE_DETAILS", getServiceDetails(new JSONObject(row.get("SUBSCRIPTIONS").toString()), rb));
                    } else {
                        object.put("SERVICE_DETAILS", new JSONArray());
                    }
                    array.put(object);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    /**
     * Maps every SKU of the account, whatever its status or generation, to its service names
     * upper-cased and trimmed; a SKU without subscriptions maps to an empty set.
     */
    public static HashMap<String, Set<String>> getLicenseVsServices(Long accId, ADSResourceBundle rb) {
        HashMap<String, Set<String>> map = new HashMap<>();
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("o365servicelicensedetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    if (row.get("SUBSCRIPTIONS") != null) {
                        map.put(accountSKU, getServices(new JSONObject(row.get("SUBSCRIPTIONS").toString())));
                    } else {
                        Set<String> services = new HashSet();
                        map.put(accountSKU, services);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return map;
    }

    /**
     * One entry per subscription key: SERVER_VALUE is the key upper-cased and trimmed, and
     * CLIENT_VALUE is localized from the raw key.
     */
    private static JSONArray getServiceDetails(JSONObject subscriptions, ADSResourceBundle rb) {
        JSONArray array = new JSONArray();
        try {
            Iterator iterator = subscriptions.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject object = new JSONObject();
                object.put("SERVER_VALUE", key.toUpperCase().trim());
                object.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(key)));
                array.put(object);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    /**
     * Reports which requested names the account holds, either as a SKU or as a service inside one.
     * Found names map to true and absent ones are omitted; null is returned on failure.
     */
    public static JSONObject isLicenseAvailable(Long accId, String[] licenses, Boolean checkEnabledState) {
        JSONObject result = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            // With checkEnabledState, only SKUs with status Enabled or Warning count, and services
            // must also show SUCCESS.
            if (checkEnabledState) {
                crit = crit.and(Column.getColumn("o365servicelicensedetails", "STATUS"), new Object[]{"Enabled", "Warning"}, QueryConstants.IN, false);
            }
            Row reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("LICENSE_DETAILS"), RoleHandler.getDefaultAdminUserId(), accId, false, null, true);
            if (reportGenRow != null) {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                crit = crit.and(Column.getColumn("o365servicelicensedetails", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL, false);
            }
            Criteria licCriteria = null;
            // The database pre-filter accepts rows where any name appears in OBJECT_ID or anywhere
            // in the SUBSCRIPTIONS text; the loop below then checks each match precisely.
            for (Object lic : licenses) {
                licCriteria = DBUtil.orCriteria(licCriteria,
                        new Criteria(Column.getColumn("o365servicelicensedetails", "OBJECT_ID"), lic, QueryConstants.CONTAINS, false)
                                .or(Column.getColumn("o365servicelicensedetails", "SUBSCRIPTIONS"), lic, QueryConstants.CONTAINS,
                                        false));
            }
            crit = crit.and(licCriteria);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", crit);
            if (!dataObject.isEmpty()) {
                List<String> licenseList = new ArrayList<>();
                for (String s : licenses) {
                    licenseList.add(s);
                }
                Iterator<Row> iterator = dataObject.getRows("o365servicelicensedetails");
                // Stops reading rows once every requested name is found. Example: names PLAN_A and
                // SVC_B, row x:PLAN_A with SUBSCRIPTIONS {"svc_b":"Success"}. PLAN_A matches the
                // SKU, the subscriptions upper-case to {"SVC_B":"SUCCESS"}, so SVC_B matches too
                // and the loop ends.
                while (iterator.hasNext() && !licenseList.isEmpty()) {
                    Row row = iterator.next();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    for (String s : licenses) {
                        // At most one name is matched against the SKU per row, the first in the
                        // requested order.
                        if (StringUtils.containsIgnoreCase(accountSKU, s)) {
                            result.put(s, true);
                            licenseList.remove(s);
                            break;
                        }
                    }
                    if ((row.get("SUBSCRIPTIONS") != null) && !licenseList.isEmpty()) {
                        // The whole subscription text is upper-cased, so keys and statuses compare
                        // without regard to case.
                        JSONObject subscriptions = new JSONObject(row.get("SUBSCRIPTIONS").toString().toUpperCase());
                        for (String s : licenses) {
                            String status = subscriptions.optString(s.toUpperCase());
                            // An absent key gives an empty string and never matches; without
                            // checkEnabledState, any status counts.
                            if (!status.equals("") && ((checkEnabledState && status.equals("SUCCESS")) || !checkEnabledState)) {
                                licenseList.remove(s);
                                result.put(s, true);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    private static Set<String> getServices(JSONObject subscriptions) {
        Set<String> services = new HashSet();
        try {
            Iterator iterator = subscriptions.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                services.add(key.toUpperCase().trim());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return services;
    }

    /**
     * Authenticates the service account over REST and reports, as a message key, whether it is a
     * global administrator. Every failure reaches the caller as MSRestAPIException.
     */
    public static String testRestAPIConnection(final JSONObject accountDetails) throws Exception {
        try {
            String accountStatus;
            Boolean isGlobalAdmin = false;

            // USER_NAME and AZURE_ENVIRONMENT are written into the caller's object itself, which
            // later steps then see.
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT",getOptAzureEnvironment(accountDetails));

            MSRestAPIAuthentication.authenticateUser(accountDetails);
            isGlobalAdmin = MSRestAPIHandler.isGlobalAdmin(accountDetails);
            accountStatus = isGlobalAdmin ? "o365.admin.office_365_stgs.success" : "o365.admin.office_365_stgs.not_global_admin";
            return accountStatus;
        } catch (Exception e) {
            if (e instanceof MSRestAPIException) {
                throw e;
            }
            // Other exception types are wrapped with status code 0 and the original message.
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Tests every connection path for an account and returns a combined status. An MFA check over
     * MSOnline decides whether the REST test runs, and an Exchange session test runs on the shared
     * executor. Their results merge into sSTATUS or eSTATUS, MESSAGE_LIST and ACCOUNT_STATUS.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject testAllSessions(final JSONObject accountDetails) throws Exception {
        JSONObject status = new JSONObject();

        try {
            if (!accountDetails.optBoolean("IS_UPDATE")) {
                // For new accounts, an existing tenant with the same name throws here, and the
                // catch below turns it into eSTATUS.
                isAccountAllowedToAdd(accountDetails);
            }
            accountDetails.put("TENANT_NAME", accountDetails.optString("O365_ACCOUNT", null));
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            // Properties for the Exchange login. A URI given in the request wins, then the
            // sovereign-cloud endpoint; for the global cloud none is set here.
            final Properties credentials = new Properties();
            credentials.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            credentials.put("PASSWORD", accountDetails.get("PASSWORD"));
            if (accountDetails.has("EXCHANGE_URI")) {
                credentials.put("EXCHANGE_URI", accountDetails.get("EXCHANGE_URI"));
                logger.log(Level.FINE, "CUSTOM URI : " + accountDetails.get("EXCHANGE_URI"));
            } else if (exchangeUris.containsKey(accountDetails.optString("AZURE_ENVIRONMENT", null))) {
                credentials.put("EXCHANGE_URI", exchangeUris.get(accountDetails.optString("AZURE_ENVIRONMENT", null)));
                logger.log(Level.FINE, "CUSTOM URI : " + exchangeUris.get(accountDetails.optString("AZURE_ENVIRONMENT", null)));

            }
            credentials.put("FORCE_EXCHANGE", accountDetails.optBoolean("FORCE_EXCHANGE"));
            credentials.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            credentials.put("EXO_MODULE_PATH", PSNativeHandler.getEXOModulePath());
            Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
            // This local shadows the static field and holds the cached row of this account, whose
            // stored tenant name is preferred for TENANT.
            JSONObject accountsCache = getAccountsCache(accountId);
            JSONObject restApiCache = MSRestAPIHandler.getRestApiCache(accountId);
            // When the stored application has a certificate, its application id, certificate and
            // key are passed and USE_APP_FOR_EXCHANGE_MODULE is "true"; otherwise the flag is
            // "false".
            if(restApiCache != null && restApiCache.has("APPLICATION_CERTIFICATE")){
                credentials.put("APPLICATION_ID", restApiCache.optString("APPLICATION_ID", null));
                credentials.put("CERTIFICATE_BASE64", restApiCache.optString("APPLICATION_CERTIFICATE", null));
                credentials.put("CERTIFICATE_KEY", restApiCache.optString("APPLICATION_CERTIFICATE_PWD", null));
                credentials.put("USE_APP_FOR_EXCHANGE_MODULE", "true");
            }else {
                credentials.put("USE_APP_FOR_EXCHANGE_MODULE", "false");
            }
            credentials.put("TENANT", (accountsCache != null ? accountsCache : accountDetails).optString("O365_ACCOUNT", null));
            O365CredentialProvider.O365Credential credential = null;
            // The temporary credential is the one whose sessions the MFA check opens and
            // destroyAllSessions closes at the end.
            credential = O365CredentialProvider.getO365TempCredential(accountDetails.optString("ACCOUNT_NAME", null),
                    accountDetails.optString("PASSWORD", null), getOptAzureEnvironment(accountDetails), accountDetails.getLong("O365_ACCOUNT_ID"));
            // The temporary credential gets the same Exchange URI choice as the credentials above:
            // custom URI first, then the per-environment default, and none on the global cloud.
            if (credentials.containsKey("EXCHANGE_URI")) {
                credential.getCreds().setProperty("EXCHANGE_URI", String.valueOf(credentials.get("EXCHANGE_URI")));
            }
            // MFA detection picks the path: with MFA, the REST and Exchange tests are skipped and
            // only an MFA error is reported.
            Boolean isMFAEnabled = getMFAStatus(credential);
            // Wraps authenticateExchange, and getAccountCustomErrorMsg translates its failure
            // details. An exception leaves an empty status without an EXCHANGE_SESSION key.
            Callable exchangeSessionTask = new Callable<JSONObject>() {
                @Override
                public JSONObject call() {
                    JSONObject status = new JSONObject();
                    try {
                            NativeException ne = new NativeException();
                            Boolean isSuccess = PSNativeHandler.authenticateExchange(credentials, ne);
                            if(isSuccess) {
                                status.put("EXCHANGE_SESSION",new JSONObject().put("sSTATUS", "SUCCESS"));
                            }else{
                                status.put("EXCHANGE_SESSION",getAccountCustomErrorMsg(ne.getErrorMessage()));
                            }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Office365Handler::Exception while Checking Exchange Session : ", e);
                    }
                    return status;
                }
            };
            JSONObject restApiSessionStatus = new JSONObject();
            // The REST test runs only for accounts without MFA, and IS_GLOBAL_ADMIN is copied when
            // the test determined it.
            if (isMFAEnabled == null || !isMFAEnabled.equals(true)) {
                restApiSessionStatus = testRestApiSession(accountDetails);
                status.put("REST_API", restApiSessionStatus.getJSONObject("REST_API"));
                if (restApiSessionStatus.has("IS_GLOBAL_ADMIN")) {
                    status.put("IS_GLOBAL_ADMIN", restApiSessionStatus.getBoolean("IS_GLOBAL_ADMIN"));
                }
            }
            JSONObject accountStatusObj = new JSONObject();
            if (!isMFAEnabled) {
                final HashSet callables = new HashSet();
                callables.add(exchangeSessionTask);
                // Exchange runs whenever this is not a test-only call; in a test-only call it runs
                // only if the REST test failed. Example: IS_TEST_CONNECTION_ONLY true and REST
                // returned sSTATUS, so Exchange is skipped.
                if ((!status.has("REST_API") || !status.getJSONObject("REST_API").has("sSTATUS")) && accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY") || !accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")) {
                    // invokeAll blocks until the single task finishes; the task's keys are then
                    // merged into status.
                    List<Future<JSONObject>> futuresList = executor.invokeAll(callables);
                    Boolean testConnectionSuccess = false;
                    for (Future<JSONObject> future : futuresList) {
                        JSONObject statusOf = future.get();
                        for(final Iterator iterator= statusOf.keys(); iterator.hasNext();){
                            String key = (String) iterator.next();
                            status.put(key, statusOf.get(key));
                            // In a test-only call, a successful Exchange session ends the merge
                            // early.
                            if(key.equalsIgnoreCase("EXCHANGE_SESSION") && statusOf.getJSONObject(key).has("sSTATUS") && accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")){
                                testConnectionSuccess = true;
                                break;
                            }
                        }
                        if(testConnectionSuccess){
                            break;
                        }
                    }
                }
                JSONObject restAPIStatusObj = status.has("REST_API") ? status.getJSONObject("REST_API") : new JSONObject();
                JSONObject exchangeStatusObj = status.has("EXCHANGE_SESSION") ? status.getJSONObject("EXCHANGE_SESSION") : new JSONObject();
                Boolean restApiStatus = restAPIStatusObj.has("sSTATUS");
                Boolean exchangeStatus = exchangeStatusObj.has("sSTATUS");
                JSONArray errArray = new JSONArray();
                JSONArray moreDetail = new JSONArray();
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                String accountStatus = null;
                // Example: REST fails and Exchange succeeds, so the REST error item asks for the
                // REST application to be created, sSTATUS becomes connection_established and
                // MESSAGE_LIST holds one item. When both fail, eSTATUS takes the REST error.
                if (status.has("REST_API")) {
                    if (!restApiStatus) {
                        JSONObject errorItem = new JSONObject();
                        errorItem.put("KEY", "o365.admin.office_365_stg.session_rest_api_status");
                        if(exchangeStatus){
                            errorItem.put("VALUE", "o365.admin.office_365_stgs.create_rest_application");
                        }else {
                            errorItem.put("VALUE", restAPIStatusObj.optString("eSTATUS", null));
                        }
                        errArray.put(errorItem);
                    } else {
                        // Only a successful REST test supplies the account STATUS; otherwise it
                        // stays null.
                        accountStatus = restAPIStatusObj.optString("sSTATUS", null);
                    }
                }
                if (status.has("EXCHANGE_SESSION") && !exchangeStatus) {
                    JSONObject errorItem = new JSONObject();
                    errorItem.put("KEY", "o365.admin.office_365_stg.session_exchange_status");
                    errorItem.put("VALUE", exchangeStatusObj.optString("eSTATUS", null));
                    errArray.put(errorItem);
                    moreDetail.put(errorItem);
                }
                if (!restApiStatus && !exchangeStatus) {
                    if(status.has("REST_API")) {
                        status.put("eSTATUS", restAPIStatusObj.optString("eSTATUS", null));
                    }else if (status.has("EXCHANGE_SESSION")) {
                        status.put("eSTATUS", exchangeStatusObj.optString("eSTATUS", null));
                    }else{
                        status.put("eSTATUS", "o365.o365_settings.add_tenant.failed_all");
                    }
                }else {
                    status.put("sSTATUS", "o365.o365_settings.add_tenant.connection_established");
                }
                if (errArray.length() > 0) {
                    status.put("MESSAGE_LIST", errArray);
                }
                accountStatusObj.put("STATUS", accountStatus);
                JSONArray moreDetails =  new JSONArray(moreDetail.toString());
                // When there are errors and the global-admin check ran, MORE_DETAILS gains a
                // localized yes or no. The string copy above keeps MESSAGE_LIST apart from that
                // addition.
                if (errArray.length() > 0 && status.has("IS_GLOBAL_ADMIN")) {
                    moreDetails.put(new JSONObject().put("KEY","o365.admin.o365_settings.is_global_account").put("VALUE", (status.getBoolean("IS_GLOBAL_ADMIN") ? rb.getString("o365.common.button.yes") : rb.getString("o365.common.button.no")).toString()));
                }
                accountStatusObj.put("MORE_DETAILS", moreDetails);
            } else {
                // On MFA accounts restApiSessionStatus is still the empty object built above, so
                // the MFA account error is filled in as its REST_API status.
                if (!restApiSessionStatus.has("REST_API")) {
                    restApiSessionStatus.put("REST_API", new JSONObject().put("eSTATUS", "o365.admin.o365_settings.mfa_account_err").put("IS_MFA", true));
                }
                JSONArray errArray = new JSONArray();
                // For MFA accounts, both eSTATUS and the account STATUS carry the REST error key.
                status.put("eSTATUS", restApiSessionStatus.getJSONObject("REST_API").optString("eSTATUS"));
                accountStatusObj.put("STATUS", restApiSessionStatus.getJSONObject("REST_API").optString("eSTATUS"));
                if (restApiSessionStatus.getJSONObject("REST_API").has("eSTATUS")) {
                    JSONObject errorItem = new JSONObject();
                    errorItem.put("KEY", "o365.admin.office_365_stg.session_rest_api_status");
                    errorItem.put("VALUE", restApiSessionStatus.getJSONObject("REST_API").optString("eSTATUS", null));
                    errArray.put(errorItem);
                }
            }
            status.put("ACCOUNT_STATUS",accountStatusObj);
            // On the normal path, sessions opened for the temporary credential are closed before
            // returning.
            credential.destroyAllSessions();
            return status;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", e.getMessage());
            return status;
        } finally {
            // The finally block sees the status about to be returned. After a successful real
            // update, it drops the cached user and account credentials so the next use rebuilds
            // them from the new details.
            if (!status.has("eSTATUS")) {
                if (accountDetails.optBoolean("IS_UPDATE") && !accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")) {
                    CredentialManager.clearUserCredentialFor(accountDetails.optString("ACCOUNT_NAME"));
                    O365CredentialProvider.clearCredentialForAccountID(accountDetails.getLong("O365_ACCOUNT_ID"));
                }
            }
        }
    }

    /**
     * Runs the REST test and returns REST_API holding sSTATUS or a translated error, plus
     * IS_GLOBAL_ADMIN when known. On update, the stored app status and id are first read by
     * service account name, so a failed user test can still check global admin through a consented
     * application.
     */
    public static JSONObject testRestApiSession(final JSONObject accountDetails) {
        JSONObject status = new JSONObject();
        Boolean isGlobalAdmin = false;
        try {
            // Looks the account up by ACCOUNT_NAME and copies its AZURE_AD_APP_STATUS and id into
            // the caller's object.
            if (accountDetails.optBoolean("IS_UPDATE")) {
                DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), accountDetails.optString("ACCOUNT_NAME", null), QueryConstants.EQUAL));
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row accRow = dataObject.getRow("O365AccountConfiguration");
                    accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                    accountDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
                }
            }
            try {
                String msg = testRestAPIConnection(accountDetails);
                status.put("REST_API", new JSONObject().put("sSTATUS", msg));
                if (msg.equalsIgnoreCase("o365.admin.office_365_stgs.success")) {
                    status.put("IS_GLOBAL_ADMIN", true);
                }
            } catch (MSRestAPIException e) {
                status.put("REST_API", getAccountCustomErrorMsg(e));
                // Only an application in SUCCESS state is asked for the global-admin check after a
                // user-level failure.
                if ("SUCCESS".equalsIgnoreCase(accountDetails.optString("AZURE_AD_APP_STATUS"))) {
                    isGlobalAdmin = MSRestAPIHandler.checkGlobalAdminWithApp(accountDetails);
                    status.put("IS_GLOBAL_ADMIN", isGlobalAdmin);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Wraps testAllSessions with a duplicate check for new accounts and a required ACCOUNT_NAME;
     * any thrown message becomes eSTATUS.
     */
    public static JSONObject testConnection(final JSONObject accountDetails) throws Exception {
        JSONObject status = new JSONObject();
        try {
            if (!accountDetails.has("IS_UPDATE") || (accountDetails.getBoolean("IS_UPDATE") == false)) {
                isAccountAllowedToAdd(accountDetails);
            }
            if (!accountDetails.has("ACCOUNT_NAME")) {
                // The exception message is a resource key, so callers receive a translatable
                // eSTATUS.
                throw new Exception("aad.config.error.account_not_configured_only_text");
            }
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT",getOptAzureEnvironment(accountDetails));
            status = testAllSessions(accountDetails);
        } catch (Exception e) {
            status.put("eSTATUS", e.getMessage());
        }
        return status;
    }

    public static boolean restApiAuthentication(JSONObject accountDetails) throws MSRestAPIException {
        return MSRestAPIAuthentication.authenticateUser(accountDetails);
    }

    public static boolean psAuthentication(Properties credentials) throws NativeException {
        NativeException ne = new NativeException();
        boolean isAuthenticated = PSNativeHandler.authenticateOffice365User(credentials, ne);
        if (!isAuthenticated) {
            throw ne;
        }
        return isAuthenticated;
    }

    public static boolean authenticate(JSONObject accountDetails) throws Exception {
        boolean isAuthenticated = false;
        try {
            accountDetails.put("USER_NAME", accountDetails.get("USER_NAME") + "@" + accountDetails.get("HOST_NAME"));
            accountDetails.put("DOMAIN", accountDetails.get("HOST_NAME"));
            isAuthenticated = restApiAuthentication(accountDetails);
        } catch (MSRestAPIException me) {
            // Only status code -1 falls back to PowerShell, which throws NativeException on
            // failure; any other REST failure is rethrown.
            if (me.getStatusCode() != -1) {
                throw me;
            } else {
                Properties credentials = new Properties();
                credentials.put("USER_NAME", accountDetails.get("USER_NAME"));
                credentials.put("PASSWORD", accountDetails.get("PASSWORD"));
                credentials.put("AZURE_ENVIRONMENT",getOptAzureEnvironment(accountDetails));
                isAuthenticated = psAuthentication(credentials);
            }
        }
        return isAuthenticated;
    }

    public static JSONObject getAccountStatus(NativeException ne) {
        JSONObject status = new JSONObject();
        try {
            ne.getErrorMessage();
        } catch (Exception e) {
        }
        return status;
    }

    public static JSONObject getAccountStatus(MSRestAPIException ex) {
        return new JSONObject();
    }

    /**
     * Lists the members of the Company Administrator role through MSOnline and checks whether the
     * configured user is among them. Returns the success, not_global_admin or module_not_found
     * key; other severe PowerShell errors are thrown, logged below, and give an empty string.
     */
    public static String getAccountStatus(O365CredentialProvider.O365Credential credentials) {
        String accountStatus = "";
        try {
            String columnList[] = {"EmailAddress"};
            NativeException nativeExeption = new NativeException();
            String command = "$role = Get-MsolRole -RoleName 'Company Administrator';Get-MsolRoleMember -RoleObjectId $role.ObjectId -MemberObjectTypes 'user' -All|%{$_ | Add-Member NoteProperty ('EmailAddress') (\"'\"+$_.EmailAddress+\"'\") -Force; $_ | select EmailAddress}";
            // With no MSOL session the command is not run, data stays null and the account is
            // treated as not a global administrator.
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
            List data = null;
            if(sessionInfo != null) {
                data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                logger.log(Level.INFO, "Executing global admin check" + sessionInfo);
            }
            logger.log(Level.INFO, "Is Valid Account data::" + data);
            boolean isGlobalAdmin = false;
            if (data != null && !data.isEmpty()) {
                String configuredAccountName = (String)credentials.getCreds().get("USER_NAME");
                for (int i = 0; i < data.size(); i++) {
                    Hashtable temp = (Hashtable) data.get(i);
                    if (temp.containsKey("EmailAddress")) {
                        String accnt = temp.get("EmailAddress").toString().replace("\"", "").replace("'", "");
                        if (accnt.equalsIgnoreCase(configuredAccountName.toLowerCase())) {
                            isGlobalAdmin = true;
                        }
                    }
                }
            }
            if (!isGlobalAdmin) {
                // A missing module is recognized from the NoModule category of the error, before
                // the severity check.
                String severity = nativeExeption.getSeverityLevel("POWERSHELL");
                if (severity != null && nativeExeption.getErrorMessage().optString("CATEGORY",null).equalsIgnoreCase("NoModule")) {
                    accountStatus = "o365.admin.office_365_stgs.module_not_found";
                } else if (severity != null && severity.equals("SEVERE")) {
                    throw nativeExeption;
                } else {
                    //account is not a global admin
                    accountStatus = "o365.admin.office_365_stgs.not_global_admin";
                }
                // Sessions are destroyed only when the account is not a global administrator and
                // no error was thrown.
                credentials.destroyAllSessions();
            } else {
                //authentication successful
                accountStatus = "o365.admin.office_365_stgs.success";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accountStatus;
    }

    /**
     * Reads the user's StrongAuthenticationRequirements through MSOnline; any returned row means
     * MFA is required. No session, no rows or any error gives false, so the method never returns
     * null.
     */
    public static Boolean getMFAStatus(O365CredentialProvider.O365Credential credentials) {
        try {
            String columnList[] = {"State","ExtensionData"};
            NativeException nativeExeption = new NativeException();
            // quote the user name for PowerShell, doubling any single-quote characters it contains
            String userPrincipalName = String.valueOf(credentials.getUsername()).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
            String command = "$mfaStatus=Get-MsolUser -UserPrincipalName '" + userPrincipalName + "'|Select -ExpandProperty StrongAuthenticationRequirements;$mfaStatus";
            
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
            List data = null;
            if(sessionInfo != null) {
                data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                logger.log(Level.INFO, "Executing MFA account status check" + sessionInfo);
                if (data != null && !data.isEmpty()) {
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject dataObject = new JSONObject(data.get(i).toString());
                        if (dataObject.optString("State") != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Throws the account_already_exist key when a licensed account already has this tenant name,
     * or when the new tenant name equals the domain part of an existing service account.
     */
    public static boolean isAccountAllowedToAdd(JSONObject accountDetails) throws Exception {
        String accountName = accountDetails.optString("O365_ACCOUNT", null);
        JSONArray accounts = getAccounts(null);
        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                String username = account.optString("ACCOUNT_NAME", null);
                if ((accountName.equalsIgnoreCase(account.optString("O365_ACCOUNT", null))) || (accountName.equalsIgnoreCase(username.substring(username.indexOf("@") + 1)))) {
                    throw new Exception("o365.admin.office_365_stgs.account_already_exist");
                }
            }
        }
        return true;
    }

    public static JSONObject getInternetStatus() {
        JSONObject status = new JSONObject();
        try{
            status.put("HAS_INTERNET_CONNECTION", com.calvodex.o365.server.util.CommonUtil.hasInternetConnection());
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Reports which PowerShell modules a report needs for the given account. REQUIRES_MSOL_MODULE
     * is always false here, Skype and Teams follow the listener class name, and Azure AD is
     * decided below.
     */
    public static JSONObject getMsolModuleStatus(JSONObject module) {
        JSONObject status = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), module.getLong("REPORT_ID"), QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("O365Reports", c);
            if (!obj.isEmpty()) {
                Row repRow = obj.getFirstRow("O365Reports");
                Boolean requiresMsolModule = false, requiresAzureADModule = false, requiresSkypeModule = false, requiresTeamsModule = false;
                JSONObject account = getAccountsCache(module.getLong("O365_ACCOUNT_ID"));
                String azureADAppStatus = account.optString("AZURE_AD_APP_STATUS");
                Row proxyReportRow = ReportHandler.getProxyReportRow(repRow, module.getLong("O365_ACCOUNT_ID"));
                String listenerClass = (String) proxyReportRow.get("CLASS_NAME");
                boolean requireLatestMsolModule = false;
                // The proxy report's EXTENDED_PROPERTIES may ask for the latest MSOnline module.
                if(proxyReportRow.get("EXTENDED_PROPERTIES") != null) {
                    JSONObject extProps = new JSONObject((String) proxyReportRow.get("EXTENDED_PROPERTIES"));
                    requireLatestMsolModule = extProps.optBoolean("REQUIRES_LATEST_MSOL_MODULE", false);
                }
                // The Azure AD module is needed for an Azure AD listener when REST cannot be used
                // for the account's app status, or when the listener is not a REST one.
                if (listenerClass.contains("AzureADListener") && (!MSRestAPIHandler.restAPIEnabled(azureADAppStatus) || !ReportHandler.isRestAPIListener(listenerClass))) {
                    requiresAzureADModule = true;
                }
                if (listenerClass.contains("SkypeListener")) {
                    requiresSkypeModule = true;
                }
                if (listenerClass.contains("TeamsListener")) {
                    requiresTeamsModule = true;
                }
                status.put("REQUIRES_MSOL_MODULE", requiresMsolModule)
                        .put("REQUIRES_LATEST_MSOL_MODULE", requireLatestMsolModule)
                        .put("REQUIRES_AZUREAD_MODULE", requiresAzureADModule)
                        .put("REQUIRES_SKYPE_MODULE", requiresSkypeModule)
                        .put("REQUIRES_TEAMS_MODULE", requiresTeamsModule);
            }
        } catch (Exception e) {
            Office365Handler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Computes the PowerShell environment details once and keeps them for the process lifetime,
     * checking under ENV_DETAILS_LOCK so concurrent first callers run checkInstallRequirements
     * only once. An empty check result caches an empty object. Only JSONException is caught here;
     * number parsing failures reach the caller.
     */
    public static JSONObject getEnvironmentDetails() {
        try {
            if (Office365Handler.envDetails != null) {
                return Office365Handler.envDetails;
            }
            synchronized (ENV_DETAILS_LOCK) {
                if (Office365Handler.envDetails == null) {
                    JSONObject envDetailsTemp = new JSONObject();
                    final List data = PSNativeHandler.checkInstallRequirements();
                    if (!data.isEmpty()) {
                        // Only the first row of the requirement check is read.
                        final JSONObject obtainedDetails = new JSONObject((Hashtable) data.get(0));
                        Long psMajorVersion = Long.parseLong(obtainedDetails.optString("PSMajorVersion", null));
                        Long psMinorVersion = Long.parseLong(obtainedDetails.optString("PSMinorVersion", null));
                        // Requires major at least 5 and minor at least 1, so 5.1 passes and 5.0
                        // does not.
                        boolean checkPSVersion = (psMajorVersion >= 5 && psMinorVersion >= 1);
                        // .NET is judged by the first character of its version. Example: "4.8"
                        // gives 4, which passes.
                        envDetailsTemp.put("HAS_REQUIRED_DOT_NET", Long.parseLong(obtainedDetails.optString("dotNetVersion", null).substring(0, 1)) >= 4)
                                .put("HAS_REQUIRED_PSVERSION", checkPSVersion)
                                .put("HAS_MSOL_MODULE", obtainedDetails.has("hasMsolModule") && obtainedDetails.getBoolean("hasMsolModule"))
                                .put("HAS_SKYPE_MODULE", obtainedDetails.has("hasSkypeModule") && obtainedDetails.getBoolean("hasSkypeModule") && PSNativeHandler.canUseSkypeModule())
                                .put("HAS_TEAMS_MODULE", obtainedDetails.has("hasTeamsModule") && obtainedDetails.getBoolean("hasTeamsModule") && checkPSVersion && PSNativeHandler.canUseTeamsModule())
                                .put("HAS_AZUREAD_MODULE", obtainedDetails.has("hasAzureADModule") && obtainedDetails.getBoolean("hasAzureADModule") && PSNativeHandler.canUseAzureADModule())
                                .put("IS_32_BIT_PRODUCT", (ProductHandler.BUILD_ARCHITECTURE).equalsIgnoreCase("32"))
                                .put("HAS_SIGNIN_ASSISTANT", obtainedDetails.getBoolean("hasSignInAssistant"))
                                .put("MSOL_MODULE_VERSION", obtainedDetails.has("msolVersion") ? Double.valueOf(obtainedDetails.optString("msolVersion", null)) : null);
                        String teamsVersionStr = obtainedDetails.optString("teamsVersion", "0");
                        // A missing or blank Teams version counts as 0. Example: "4.1" passes the
                        // at-least-4 test and "3.9" does not.
                        Double teamsVersion = Double.valueOf(StringUtils.isNotBlank(teamsVersionStr) ? teamsVersionStr : "0");
                        envDetailsTemp.put("HAS_REQUIRED_TEAMS_MODULE_VERSION", (teamsVersion) >= 4);
                    }
                    Office365Handler.envDetails = envDetailsTemp;
                }
            }
        } catch (JSONException e) {
            Office365Handler.logger.log(Level.INFO, "Office365Handler::getEnvironmentDetails() -> envDetails = " + Office365Handler.envDetails, e);
        }
        return Office365Handler.envDetails;
    }

    @Deprecated
    public static JSONObject refreshAccount(Long accountId) throws Exception {
        return refreshAccount(accountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Refuses while reports are running for the account. Otherwise it re-tests and saves the
     * stored details as a refresh, runs PostConfiguration whatever the outcome, and generates REST
     * reports when the account's application status is SUCCESS.
     */
    @Deprecated
    public static JSONObject refreshAccount(Long accountId, ADSResourceBundle rb) throws Exception {
        JSONObject status = new JSONObject();
        // The running reports and current session info are logged before the refusal.
        if (AbstractListener.isReportsRunningForAccount(accountId)) {
            logger.info(AbstractListener.getRunningReportString());
            O365CredentialProvider.logSessionInfo(true);
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_running"));
        } else {
            // IS_UPDATE skips the duplicate-tenant check, and IS_REFRESH_ACCOUNT makes
            // updateAccount save even after a failed test.
            JSONObject accountDetails = getAccountDetails(accountId).put("IS_UPDATE", true);
            accountDetails.put("IS_REFRESH_ACCOUNT", true);
            status = updateAccount(accountDetails);
            new PostConfiguration(accountDetails);
            if (!status.has("eSTATUS")) {
                status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_successfully"));
            }
            if ("SUCCESS".equalsIgnoreCase(accountDetails.optString("AZURE_AD_APP_STATUS"))) {
                ReportHandler.generateRestAPIReports(accountId);
            }
        }
        return status;
    }

    public static JSONObject checkAndEnableUnifiedAuditLog(Long o365AccountId) {
        return checkAndEnableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject checkAndEnableUnifiedAuditLog(Long o365AccountId, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            status = enableUnifiedAuditLog(o365AccountId);
        } catch (Exception e) {
            Office365Handler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    public static JSONObject enableUnifiedAuditLog(Long o365AccountId) {
        return enableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Runs a script over Exchange that turns on unified audit log ingestion if it is off, waits
     * five seconds and reads the setting back. The status holds sSTATUS or eSTATUS as localized
     * text.
     */
    public static JSONObject enableUnifiedAuditLog(Long o365AccountId, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            String command = "$aalc=get-AdminAuditLogConfig; if($aalc.UnifiedAuditLogIngestionEnabled -eq $false){Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True;Start-Sleep -Seconds 5; $aalc  = Get-AdminAuditLogConfig; };$aalc|select UnifiedAuditLogIngestionEnabled;";
            NativeException ne = new NativeException();
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
            O365SessionHandler.SessionInfo sessionInfo =
                    PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            List result = null;
            // Without a session, result stays null and the method reports failure.
            if (sessionInfo != null) {
                result =
                        PSNativeHandler.execExchangeCommandSyncList(command, new String[]{"UnifiedAuditLogIngestionEnabled"}, sessionInfo, ne);
            }
            // A severe PowerShell error sets eSTATUS and then throws, so it is logged below and
            // the failure status is returned. No session, or a first row whose flag reads false,
            // is also a failure; an empty result counts as success.
            String severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
                throw new Exception(ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null));
            } else if (sessionInfo == null || (result != null && !result.isEmpty() && !Boolean.valueOf((String) ((Hashtable) result.get(0)).get("UnifiedAuditLogIngestionEnabled")))) {
                status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
            } else {
                status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enabled"));
            }
        } catch (Exception e) {
            Office365Handler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Enables unified audit ingestion and mailbox auditing for every mailbox. A missing session or
     * a severe error is only logged, so callers get no result.
     */
    public static void enableMailBoxAudit(Long o365AccountId) {
        try {
            String command = "Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True;"
                    + "Get-Mailbox -ResultSize unlimited |Set-Mailbox -AuditEnabled $true -AuditOwner Create,HardDelete,MailboxLogin,Move,MoveToDeletedItems,SoftDelete,Update -AuditAdmin   Copy, Create, FolderBind, HardDelete, MessageBind, Move, MoveToDeletedItems, SendAs, SendOnBehalf, SoftDelete, Update - AuditDelegate Create, FolderBind, SendAs, SendOnBehalf, SoftDelete, HardDelete, Update, Move, MoveToDeletedItems;";
            NativeException ne = new NativeException();
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
            O365SessionHandler.SessionInfo sessionInfo =
                    PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            if (sessionInfo != null) {
                PSNativeHandler.execExchangeCommandSyncHashtable(command, new String[]{}, sessionInfo, ne);
            } else {
                throw new Exception("Session unavailable");
            }
            String severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                throw new Exception(ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null));
            }
        } catch (Exception e) {
            Office365Handler.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Lists licensed accounts visible to the current user with each one's Exchange URI, using the
     * global default when none is stored, and marks the default account as SELECTED_ACCOUNT.
     */
    public static JSONObject getURISettings() throws Exception {
        JSONObject retObj = new JSONObject();
        JSONObject o365AccountURI = new JSONObject();
        JSONArray o365Accounts = new JSONArray();
        JSONArray tempArr = getAccounts();
        for (int i = 0; tempArr != null && i < tempArr.length(); i++) {
            JSONObject tempObj = tempArr.getJSONObject(i);
            if (tempObj.has("O365_ACCOUNT_ID")) {
                JSONObject account = new JSONObject();
                account.put("CLIENT_VALUE", tempObj.optString("O365_ACCOUNT", null)).put("SERVER_VALUE", tempObj.getLong("O365_ACCOUNT_ID"));
                // An empty or "null" stored value counts as unset, as in getCredential.
                if (tempObj.has("EXCHANGE_URI") && !tempObj.optString("EXCHANGE_URI", null).isEmpty() && !tempObj.optString("EXCHANGE_URI", null).trim().equalsIgnoreCase("null")) {
                    o365AccountURI.put(tempObj.get("O365_ACCOUNT_ID").toString(), tempObj.optString("EXCHANGE_URI", null));
                } else {
                    o365AccountURI.put(tempObj.get("O365_ACCOUNT_ID").toString(), "https://outlook.office365.com/powershell-liveid/");
                }
                o365Accounts.put(account);
                if (tempObj.getBoolean("IS_DEFAULT_ACCOUNT")) {
                    retObj.put("SELECTED_ACCOUNT", tempObj.getLong("O365_ACCOUNT_ID"));
                }
            }
        }
        retObj.put("O365_ACCOUNTS", o365Accounts);
        retObj.put("O365_ACCOUNT_URI", o365AccountURI);
        return retObj;
    }

    /**
     * Fills every column missing from the request with its stored value, then runs the full
     * updateAccount test and save, so only the supplied fields change.
     */
    public static JSONObject updateURISettings(JSONObject accountDetails) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
        Row accRow = dObj.getRow("O365AccountConfiguration");
        List<String> columns = accRow.getColumns();
        for (String column : columns) {
            if (!accountDetails.has(column)) {
                accountDetails.put(column, accRow.get(column));
            }
        }
        return updateAccount(accountDetails);
    }

    public static JSONObject getSystemDetails() {
        return ProductHandler.getSystemRequirementStatus();
    }

    /**
     * Maps a REST failure to a message key and the settings to check (REASONS). The first matching
     * substring wins, and anything unmatched keeps the exception's custom message with AZURE_ENV
     * as the reason. The tokens are lower case, so only lower-case text in the message matches.
     */
    public static JSONObject getAccountCustomErrorMsg(MSRestAPIException ex) {
        JSONObject statusReasons = new JSONObject();
        try {
            String message = ex.getErrorMessage();
            statusReasons.put("eSTATUS", ex.getCustomMessage());
            // Checked in order: wrong-environment codes, unknown user, unknown tenant,
            // interaction-required codes, unreachable host, socket errors or an early end of
            // stream, then TLS trust failures.
            if (message.contains("aadsts90038") || message.contains("aadsts900383")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.incorrect_environment");
                statusReasons.put("REASONS", new JSONArray().put("AZURE_ENV"));
            } else if (message.contains("aadsts50034")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.user_not_found");
                statusReasons.put("REASONS", new JSONArray().put("AZURE_ENV"));
            } else if (message.contains("aadsts90002")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.tenant_not_found");
                statusReasons.put("REASONS", new JSONArray().put("AZURE_ENV"));
            } else if (message.contains("interaction_required") || message.contains("aadsts50076") || message.contains("aadsts50079")) {
                statusReasons.put("eSTATUS", "o365.admin.o365_settings.mfa_account_err");
                statusReasons.put("IS_MFA", true);
            } else if (message.contains("noroutetohostexception") || message.contains("unknownhostexception")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_settings.internet_connection_check");
                statusReasons.put("REASONS", new JSONArray().put("PROXY_SETTING"));
            } else if (message.contains("socketexception") || message.contains("unexpected end of file from server")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_settings.rest_api_fail");
                statusReasons.put("REASONS", new JSONArray().put("PROXY_SETTING"));
            } else if (message.contains("sslhandshakeexception") || message.contains("unable to find valid certification path")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_settings.rest_api_fail");
                statusReasons.put("REASONS", new JSONArray().put("AZURE_ENV"));
            } else {
                statusReasons.put("REASONS", new JSONArray().put("AZURE_ENV"));
            }
        } catch (Exception e) {
            Office365Handler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return statusReasons;
    }

    /**
     * Maps a PowerShell error to a message key by testing the error text, error code and category
     * in a fixed order; the first match wins. CATEGORY, ERROR_CODE and UNMODIFIED_ERROR_MSG must
     * all be present strings, or the failure is logged and an empty object returned.
     */
    public static JSONObject getAccountCustomErrorMsg(JSONObject errorObject) {
        String category = null;
        String fqid = null;
        String error = null;
        JSONObject statusReasons = new JSONObject();
        if(errorObject == null) {
            logger.log(Level.INFO,"input errorObject null.. No error messages found");
            return statusReasons;
        }
        try {
            category = (String)errorObject.get("CATEGORY");
            fqid = (String)errorObject.get("ERROR_CODE");
            error = (String)errorObject.get("UNMODIFIED_ERROR_MSG");

            // Reaching the Exchange connection limit is reported as a successful session.
            if(error.toLowerCase().contains("fail to create a runspace because you have exceeded the maximum number of connections allowed")){
                statusReasons.put("sSTATUS","SUCCESS"); //No I18N
            }
            else if(error.toLowerCase().contains("could not load file or assembly")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.install_correct_msol_version");   //No i18N;
            }
            else if(error.toLowerCase().contains("aadsts700027")){ //No i18N
                // An aadsts700027 error that carries neither certificate message sets no eSTATUS
                // at all.
                if(error.toLowerCase().contains("the certificate with identifier used to sign the client assertion is not registered on application")){  //No i18N
                    statusReasons.put("eSTATUS", "o365.native.exception.certifcate_not_found_app"); //No i18N
                }
                else if(error.toLowerCase().contains("the certificate with identifier used to sign the client assertion is expired on application")) {
                    statusReasons.put("eSTATUS", "aad.config.error.certificate_expired");   //No i18N
                }
            }
            else if(error.toLowerCase().contains("incorrect") || fqid.contains("0x80048821") || error.toLowerCase().contains("bad username or password") || error.toLowerCase().contains("invalid username or password")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.invalid_username_password"); //No i18N
            }
            else if(error.toLowerCase().contains("unable to authenticate")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.check_username_format");  //No i18N
                statusReasons.put("REASONS",new JSONArray().put("PROXY_SETTING")); //No i18N
            }
            else if(error.toLowerCase().contains("blocked")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.account_blocked"); //No i18N
            }
            else if(error.toLowerCase().contains("password must be changed")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.change_password");  //No i18N
            }
            else if(error.toLowerCase().contains("credentials could not be authenticated")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.multi_factor_auth");  //No i18N
            }
            else if(fqid.toLowerCase().contains("accessdenied") || error.toLowerCase().contains("access denied") || error.toLowerCase().contains("access is denied")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.access_denied");  //No i18N
            }
            else if(error.toLowerCase().contains("password expired")) { //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.password_expired"); //No i18N
            }
            else if (error.toLowerCase().contains("logon failure") || error.toLowerCase().contains("unknown username") || error.toLowerCase().contains("bad password")) { //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.logon_failure"); //No i18N
            }
            else if(error.toLowerCase().contains("your request is too frequent")) { //No i18N
                statusReasons.put("eSTATUS", "o365.native.exception.too_frequent"); //No i18N
            }
            else if(error.toLowerCase().contains("hostname could not be parsed") || fqid.toLowerCase().contains("computernotfound") || error.toLowerCase().contains("server name cannot be resolved")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.account_computer_not_found"); //No i18N
                statusReasons.put("REASONS", new JSONArray().put("PROXY_SETTING").put("EXCHANGE_URI")); //No i18N
            }
            else if(fqid.toLowerCase().contains("winrmoperationtimeout")) { //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.operation_timeout"); //No i18N
                statusReasons.put("REASONS", new JSONArray().put("PROXY_SETTING")); //No i18N
            }
            else if(fqid.toLowerCase().contains("pssessionopenfailed")  || category.toLowerCase().contains("openerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.open_error"); //No i18N
                statusReasons.put("REASONS", new JSONArray().put("PROXY_SETTING")); //No i18N
            }

            else if(category.toLowerCase().contains("invaliddata")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.invalid_data"); //No i18N
            }
            else if(category.toLowerCase().contains("permissiondenied")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.permission_denied"); //No i18N
            }
            else if(category.toLowerCase().contains("connectionerror")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.connection_error");  //No i18N
                statusReasons.put("REASONS",new JSONArray().put("PROXY_SETTING"));
            }
            else if(category.toLowerCase().contains("authenticationerror")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.exception.authentication_error");  //No i18N
            }
            else if(category.toLowerCase().contains("invalidargument")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_argument"); //No i18N
            }
            else if(category.toLowerCase().contains("invalidoperation")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_operation"); //No i18N
            }
            else if(category.toLowerCase().contains("invalidresult")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_result");//No i18N
            }
            else if(category.toLowerCase().contains("invalidtype")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_type"); //No i18N
            }
            else if(category.toLowerCase().contains("notenabled")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_enabled"); //No i18N
            }
            else if(category.toLowerCase().contains("notimplemented")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_implemented"); //No i18N
            }
            else if(category.toLowerCase().contains("notinstalled")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_installed"); //No i18N
            }
            else if(category.toLowerCase().contains("notspecified")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_specified"); //No i18N
            }
            else if(category.toLowerCase().contains("objectnotfound")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.object_not_found"); //No i18N
            }
            else if(category.toLowerCase().contains("operationstopped")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.operation_stopped"); //No i18N
            }
            else if(category.toLowerCase().contains("operationtimeout")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.operation_timeout"); //No i18N
            }
            else if(category.toLowerCase().contains("protocolerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.protocol_error"); //No i18N
            }
            else if(category.toLowerCase().contains("readerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.read_error"); //No i18N
            }
            else if(category.toLowerCase().contains("resourcebusy")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.resource_busy"); //No i18N
            }
            else if(category.toLowerCase().contains("resourceexists")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.resource_exists"); //No i18N
            }
            else if(category.toLowerCase().contains("resourceunavailable")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.resource_unavailable"); //No i18N
            }
            else if(category.toLowerCase().contains("securityerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.security_error"); //No i18N
            }
            else if(category.toLowerCase().contains("syntaxerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.syntax_error"); //No i18N
            }
            else if(category.toLowerCase().contains("parsererror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.parser_error"); //No i18N
            }
            else if(category.toLowerCase().contains("metadataerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.meta_data_error"); //No i18N
            }
            else if(category.toLowerCase().contains("limitsexceeded")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.limits_exceeded"); //No i18N
            }
            else if(category.toLowerCase().contains("closeerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.close_error"); //No i18N
            }
            else if(category.toLowerCase().contains("deadlockdetected")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.dead_lock_detected"); //No i18N
            }
            else if(category.toLowerCase().contains("deviceerror")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.device_error"); //No i18N
            }
            else if(category.toLowerCase().contains("fromstderr")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.from_std_err"); //No i18N
            }
            else if(error.contains("AADSTS500011")){ //No i18N
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_uri");
            }
            else{
                // The fallback returns the untranslated PowerShell text rather than a message key.
                statusReasons.put("eSTATUS", error); //No i18N
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return statusReasons;
    }



    /**
     * Fetches the tenant's domains over REST. On a REST failure it falls back to MSOnline, then to
     * Exchange accepted domains when that yields nothing. Each fallback result is reshaped to the
     * REST field names id, authenticationType, isVerified and isInitial.
     */
    public static JSONArray getDomains(JSONObject accountDetails) throws Exception {
        JSONArray domains = null;
        try {
            domains = MSRestAPIHandler.getDomains(accountDetails,false);
            logger.log(Level.INFO, "Office365Handler::getDomains-> Successfully fetched domains using Rest API");//NO I18N
        } catch (MSRestAPIException e) {
            NativeException nativeExeption = new NativeException();
            O365CredentialProvider.O365Credential credentials = getCredential(accountDetails.getLong("O365_ACCOUNT_ID"));
            String[] columnList;
            String command;

            columnList = new String[]{"Name", "Status", "Authentication", "IsInitial", "passwordPolicy"};
            // Lists every domain and, for verified managed ones, attaches the validity period and
            // notification days of the root domain's password policy as JSON.
            command = "Get-MsolDomain |%{$pwdPol = @{};if($_.status -eq 'Verified' -and $_.Authentication -eq 'Managed'){$pwdPol = New-Object -TypeName psobject;if($_.RootDomain -eq $null){$Id=$_.name;}else{$Id=$_.RootDomain;}$pol = Get-MsolPasswordPolicy -DomainName $Id;$pwdPol|Add-Member -MemberType NoteProperty -Name \"validityPeriod\" -Value $pol.validityperiod;$pwdPol|Add-Member -MemberType NoteProperty -Name \"notificationDays\" -Value $pol.NotificationDays;} $_| Add-Member -Name \"passwordPolicy\" -Value (ConvertTo-Json($pwdPol)) -MemberType NoteProperty;$_|select Name,Status,Authentication,IsInitial,passwordPolicy}"; //No I18N
            logger.log(Level.INFO, "Office365Handler::getDomains->MSRestAPIException- trying msonline", e); //No I18N

            try {
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
                List data = null;
                if (sessionInfo != null) {
                    data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                }
                // MSOnline errors are logged and leave an empty array, which triggers the Exchange
                // fallback; Exchange errors propagate to the caller.
                domains = new JSONArray();
                if (data != null && !data.isEmpty()) {
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject nativeObj = new JSONObject();
                        Hashtable tableObj = (java.util.Hashtable) data.get(i);
                        for (Object key : tableObj.keySet()) {
                            nativeObj.put((String) key, tableObj.get(key));
                        }
                        nativeObj.put("id", tableObj.get("Name")); //No I18N
                        nativeObj.put("authenticationType", tableObj.get("Authentication")); //No I18N
                        // Status must be present; only "Verified", in any case, counts as
                        // verified.
                        if (((String) tableObj.get("Status")).equalsIgnoreCase("Verified")) { //No I18N
                            nativeObj.put("isVerified", true); //No I18N
                        } else {
                            nativeObj.put("isVerified", false); //No I18N
                        }
                        nativeObj.put("isInitial", tableObj.get("IsInitial")); //No I18N
                        domains.put(nativeObj);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Office365Handler::getDomains()", ex); //No I18N
            }
            if (domains == null || domains.length() == 0) {
                columnList = new String[]{"DomainName", "InitialDomain"}; //No I18N
                command = "Get-AcceptedDomain"; //No I18N
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
                List data = null;
                if (sessionInfo != null) {
                    data = PSNativeHandler.execExchangeCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                }

                domains = new JSONArray();
                if (data != null && !data.isEmpty()) {
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject domain = new JSONObject(data.get(i).toString());
                        domain.put("id", domain.get("DomainName")); //No I18N
                        // Accepted domains carry no authentication type or verification state, so
                        // they are recorded with "-" and as verified.
                        domain.put("authenticationType", "-"); //No I18N
                        domain.put("isVerified", true); //No I18N
                        domain.put("isInitial", domain.optBoolean("InitialDomain")); //No I18N
                        domains.put(domain);
                    }
                }
            }
        }

        return domains;
    }

    public static void updateDomains() {
        updateDomains((JSONArray) null);
    }

    /**
     * getAccountDetails(Long) returns a JSONObject, so this call reaches the single-account
     * overload, not the array one.
     */
    public static void updateDomains(Long accountId) {
        updateDomains(getAccountDetails(accountId));
    }

    /**
     * A null list means every account row. Each gets USER_NAME from its service account and the
     * default admin as USER_ID before its refresh.
     */
    public static void updateDomains(JSONArray accounts) {
        try {
            if(accounts == null) {
                accounts = getAccountDetails();
            }
            Long userId = RoleHandler.getDefaultAdminUserId();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                account.put("USER_NAME", account.optString("ACCOUNT_NAME", null));
                account.put("USER_ID",userId);
                updateDomains(account);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Deprecated
    public static String verifyServiceAccount(String userName, String password) throws JSONException, IOException, URISyntaxException, RestAPIException {
        JSONObject exoAuthToken = TokenVendor.getExoAuthToken(userName, password);
        String error = exoAuthToken.optString("ERROR_CODE",null);
        if (error != null) {
            updateServiceAccountError(userName, error);
        }
        return error;
    }

    /**
     * Refreshes the stored domains of one account from getDomains, one refresh per account at a
     * time. New domains are inserted, known ones updated and ones no longer returned dropped. It
     * also records the tenant's onmicrosoft.com name in TENANT and whether the service account's
     * domain is federated.
     */
    public static void updateDomains(JSONObject accountDetails) {
        Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");//No I18N
        // Lock objects are per account, created on demand and removed when the refresh ends.
        Object lock = accountLockMap.computeIfAbsent(accountId,k->new Object());
        synchronized(lock) {
            try {
                String account = accountDetails.optString("ACCOUNT_NAME", null);
                if (account != null) {
                    int index = account.indexOf("@");
                    account = account.substring(index + 1);
                }
                Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);//No I18N
                DataObject domainsDO = CommonUtil.getPersistenceLite().get("O365Domains", c);//No I18N

                Row r;
                JSONObject domain;
                accountDetails.put("USER_NAME", accountDetails.optString("ACCOUNT_NAME", null));
                JSONArray domains = getDomains(accountDetails);
                List<String> domainList = new ArrayList<>();
                String tenant = null;
                for (int i = 0; i < domains.length(); i++) {
                    domain = domains.getJSONObject(i);

                    r = domainsDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), QueryConstants.EQUAL, false));//No I18N

                    // The tenant name is a verified *.onmicrosoft.com domain that is not a
                    // *.mail.onmicrosoft.com one; a domain without isVerified counts as verified
                    // for this check.
                    if (domain.optString("id").contains(".onmicrosoft.com") && !domain.optString("id").contains(".mail.onmicrosoft.com") && domain.optBoolean("isVerified", true)) {
                        tenant = domain.optString("id", null);
                    }

                    if (r != null) {
                        r.set("DOMAIN_NAME", domain.get("id"));//No I18N
                        r.set("DOMAIN_DN", domain.get("id"));//No I18N
                        r.set("AUTHENTICATION", domain.get("authenticationType"));//No I18N
                        r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");//No I18N
                        r.set("IS_INITIAL", domain.optBoolean("isInitial"));//No I18N
                        r.set("PWD_POLICY", domain.opt("passwordPolicy"));//No I18N
                        r.set("O365_ACCOUNT_ID", accountId);//No I18N
                        domainsDO.updateRow(r);
                    } else {
                        r = new Row("O365Domains");//No I18N
                        r.set("DOMAIN_NAME", domain.get("id"));//No I18N
                        r.set("DOMAIN_DN", domain.get("id"));//No I18N
                        r.set("AUTHENTICATION", domain.get("authenticationType"));//No I18N
                        r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");//No I18N
                        r.set("IS_INITIAL", domain.optBoolean("isInitial"));//No I18N
                        r.set("PWD_POLICY", domain.opt("passwordPolicy"));//No I18N
                        r.set("O365_ACCOUNT_ID", accountId);//No I18N
                        domainsDO.addRow(r);
                    }
                    try {
                        // Only the service account's own domain updates IS_FEDERATED_DOMAIN, and
                        // failures there are logged without stopping the domain loop.
                        if (account != null && account.equalsIgnoreCase(domain.optString("id", null))) {
                            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));//NO i18N
                            Row row = dataObject.getFirstRow("O365AccountConfiguration");//NO i18N
                            row.set("IS_FEDERATED_DOMAIN", domain.optString("authenticationType", null).equalsIgnoreCase("Federated"));//NO i18N

                            dataObject.updateRow(row);
                            CommonUtil.getPersistenceLite().update(dataObject);
                        }
                    } catch(Exception e) {
                        logger.log(Level.INFO,"Exception ",e);
                    }
                    domainList.add(domain.optString("id", null));
                }
                // TENANT is written into the caller's accountDetails; when no domain qualified,
                // putting null removes any TENANT key.
                accountDetails.put("TENANT", tenant);

                // drop stored domains of this account that were not returned any more
                if (!domainList.isEmpty()) {
                    // If getDomains returned nothing, no rows are deleted, so a fetch that found
                    // nothing keeps the stored domains.
                    domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]), QueryConstants.NOT_IN)));//No I18N
                }
                CommonUtil.getPersistenceLite().update(domainsDO);//No I18N
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            } finally {
                // The lock entry is removed once the refresh ends, whether it succeeded or not, so
                // the map does not keep one entry per account.
                accountLockMap.remove(accountId);
            }
        }
    }

    /**
     * Caches its answer in isO365AuthForTechnician: false when the execution policy sets
     * DISABLE_OAUTH_LOGIN, true once any account exists.
     */
    public static boolean isRestAPIAuthEnabled() {
        try {
            if (isO365AuthForTechnician == null) {
                JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                // The disabled answer stays cached until resetRestApiEnabledStatus.
                if (executionPolicy.optBoolean("DISABLE_OAUTH_LOGIN", false)) {
                    isO365AuthForTechnician = false;
                    return isO365AuthForTechnician;
                }

                DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);//NO i18N
                // With no accounts yet, false is returned without caching, so the check repeats on
                // the next call.
                if (dObj.isEmpty()) {
                    return false;
                }

                isO365AuthForTechnician = true;

            }
        }catch(Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return isO365AuthForTechnician;
    }

    public static void resetRestApiEnabledStatus() {
        isO365AuthForTechnician = null;
    }

    /**
     * Sets REST_API_AUTH_ENABLED on the account and then clears all account caches; an unknown id
     * still clears them.
     */
    public static void enableRestAPIAuth(Long accountId, boolean isEnabled) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);//No I18N
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);//No I18N
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365AccountConfiguration");//No I18N
            r.set("REST_API_AUTH_ENABLED", isEnabled);//No I18N
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        }
        updateAccountsCache();
    }

    /**
     * True when any licensed account has an application in SUCCESS or in one of the three update
     * states.
     */
    @Deprecated
    public static boolean isRestAPIEnabledAnyTenant(){
        boolean isRestAPIEnabledTenant = false;
        try{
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
     * Finds the Azure environment of the account owning the given domain; an unknown domain or any
     * read failure is logged and gives null.
     */
    public static String getAzureEnvironment(String domainName){
        List<String> tables = new ArrayList<>();
        String azureEnvironment = null;
        try{
            tables.add("O365AccountConfiguration");
            tables.add("O365Domains");
            Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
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
     * Properties win over the JSON object when both are given; a missing JSON key throws, is
     * logged, and the default is used. Example: {} gives AzureCloud, and
     * {"AZURE_ENVIRONMENT":"AzureChinaCloud"} gives AzureChinaCloud.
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
     * Reads IS_FEDERATED_DOMAIN from the cached account row; null when the flag was never stored
     * or the account is unknown.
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
     * Deletes O365DatabaseCache rows linked to the account's dashboard graphs; errors are only
     * logged.
     */
    private static void deleteGraphCachesForAccount(Long accountId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            Join join = new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365DatabaseCache");
            deleteQuery.addJoin(join);
            deleteQuery.setCriteria(c);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
        } catch (Exception exception) {
            logger.log(Level.INFO, "error deleting graph caches while deleting account ID:: ", exception);
        }
    }

    /**
     * Deletes the account's rows from the base tables matching o365* through the report query
     * layer.
     */
    private static void deleteESData(Long accountId) {
        ReportQuery reportQuery = QueryUtil.getReportQuery(true);
        reportQuery.setBaseTable("o365*");
        reportQuery.setCriteria(new Criteria(Column.getColumn("o365*","O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        reportQuery.getQueryResult().deleteData(reportQuery);
    }

    /**
     * Creates an account row whose name, service account and password fields all hold
     * processDetails' TENANT value, plus its domains, in one add. On success the new account id is
     * put into processDetails.
     */
    public static String addTenant(String tenant, JSONObject processDetails) throws DataAccessException, JSONException {
        Row accRow = new Row("O365AccountConfiguration");
        accRow.set("O365_ACCOUNT", processDetails.optString("TENANT", null));
        accRow.set("ACCOUNT_NAME", processDetails.optString("TENANT", null));

        accRow.set("PASSWORD", processDetails.optString("TENANT", null));
        accRow.set("ADDED_TIME", Long.valueOf(System.currentTimeMillis()));

        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), processDetails.optString("TENANT", null), QueryConstants.EQUAL, false);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", c);
        // A stored row with this tenant name returns the duplicate key without writing; otherwise
        // the fetched, empty object is reused to hold the new rows.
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
            // Domain rows take O365_ACCOUNT_ID from accRow before anything is added. The domain
            // JSON here uses the key name, not id.
            r.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
            dataObject.addRow(r);
        }
        CommonUtil.getPersistenceLite().add(dataObject);
        processDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        return "SUCCESS";
    }

    /**
     * Upserts the domains of an account and saves them; stored domains missing from the list are
     * kept.
     */
    public static void addOrUpdateDomains(JSONArray domains, Object accId) throws DataAccessException, JSONException {
        DataObject dO = CommonUtil.getPersistenceLite().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
        addOrUpdateDomains(domains, accId, dO);
        CommonUtil.getPersistenceLite().update(dO);
    }

    /**
     * Matches existing rows by DOMAIN_NAME and changes only the given data object; the caller
     * saves it.
     */
    public static void addOrUpdateDomains(JSONArray domains, Object accId, DataObject dO) throws DataAccessException, JSONException {
        for (int i = 0; i < domains.length(); i++) {
            boolean newRow = false;
            JSONObject domain = domains.getJSONObject(i);
            Row r = dO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), QueryConstants.EQUAL, false));
            if (r == null) {
                newRow = true;
                r = new Row("O365Domains");
            }
            r.set("DOMAIN_NAME", domain.get("id"));
            r.set("DOMAIN_DN", domain.get("id"));
            r.set("AUTHENTICATION", domain.get("authenticationType"));
            r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
            r.set("IS_INITIAL", Boolean.valueOf(domain.optBoolean("isInitial")));
            r.set("PWD_POLICY", domain.opt("passwordPolicy"));
            r.set("O365_ACCOUNT_ID", accId);
            if (newRow) {
                dO.addRow(r);
            } else {
                dO.updateRow(r);
            }
        }
    }

    /**
     * Stores a new tenant with its service account, domains and Azure AD application, and syncs.
     * It then records the application's roles, adds the OMP entry and application credentials when
     * the product is not integrated, and runs postConfiguration. An existing tenant name returns
     * the duplicate key without writing.
     */
    public static String addTenantAndApp(JSONObject processDetails) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");
        JSONObject tenant = processDetails.getJSONObject("TENANT_INFO");
        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant.optString("TENANT", null), QueryConstants.EQUAL, false);
        // The default account is fetched too, so the count below shows whether any default exists.
        // Example: on the first tenant ever, no rows match, so the new row becomes the default.
        Criteria crit = c.or(new Criteria(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"), true, QueryConstants.EQUAL));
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
        // Sovereign clouds get their own endpoint, every other environment the global URI.
        String exchangeURI = exchangeUris.containsKey(environment)? exchangeUris.get(environment)
                :"https://outlook.office365.com/powershell-liveid/";
        accRow.set("EXCHANGE_URI",exchangeURI);
        if (dataObject.size("O365AccountConfiguration") < 1) {
            accRow.set("IS_DEFAULT_ACCOUNT", true);
        }
        JSONObject status = new JSONObject();
        // A new tenant starts with SUCCESS true and an empty ERRORS object.
        status.put("SUCCESS", true);
        status.put("ERRORS", new JSONObject());
        accRow.set("ACCOUNT_STATUS", status.toString());
        accRow.set("ADDED_TIME", Long.valueOf(System.currentTimeMillis()));
        dO.addRow(accRow);
        addOrUpdateDomains(tenant.getJSONArray("DOMAINS"), accRow.get("O365_ACCOUNT_ID"), dO);

        Row appRow = new Row("O365RestAPIDetails");
        appRow.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        appRow.set("APPLICATION_NAME", app.opt("displayName"));
        appRow.set("APPLICATION_OBJECT_ID", app.optString("objectId",app.optString("id")));
        appRow.set("APPLICATION_ID", app.optString("appId", null));
        // APPLICATION_SECRET is copied from app before it is removed below.
        appRow.set("APPLICATION_SECRET", app.optString("APPLICATION_SECRET", null));
        JSONObject certificate = app.getJSONObject("CERTIFICATE");
        appRow.set("APPLICATION_CERTIFICATE", certificate.optString("KEYSTORE_ENCODED", null));
        appRow.set("APPLICATION_CERTIFICATE_PWD", certificate.optString("KEYSTORE_PASSWORD", null));
        appRow.set("APPLICATION_CERTIFICATE_THUMBPRINT", certificate.optString("THUMBPRINT", null));
        appRow.set("APPLICATION_URI", app.optString("identifierUris",null));
        // Without replyUrls, the redirect URIs come from web.redirectUris, which must then exist.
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
        // Equal to REST_API_DETAILS_VERSION.
        extProps.put("VERSION", 3);
        appRow.set("EXTENDED_PROPERTIES", extProps.toString());
        dO.addRow(appRow);
        // The rows are added and synced first. getApplicationAccountRoles then receives the app
        // JSON, which is stored again with a second update.
        CommonUtil.getPersistence().add(dO);
        DBSyncUtil.synchronizeNow("Tenant Added");
        processDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
        MSRestAPIHandler.getApplicationAccountRoles(app, (Long) accRow.get("O365_ACCOUNT_ID"));
        appRow.set("APPLICATION_PROPERTIES",app.toString());
        dO.updateRow(appRow);
        CommonUtil.getPersistence().update(dO);
        if(!ProductHandler.isIntegratedProduct) {
            // Only a non-integrated product adds the OMP entry with the tenant, service account
            // and cloud type, and passes the new account id to addAppIdAndAppSecret.
            TenantConfigurationServer.addO365AccountEntryForOMP(Long.parseLong(accRow.get("O365_ACCOUNT_ID").toString()), tenant.optString("TENANT"),
                    tenant.optString("SERVICE_ACCOUNT"), tenant.optString("SERVICE_ACCOUNT_PWD"), "Success", 1
                    ,RMPIntegrationHandler.getAzureCloudType(environment));
            RMPIntegrationHandler.addAppIdAndAppSecret(new JSONArray().put(Long.parseLong(accRow.get("O365_ACCOUNT_ID").toString())));
        }
        try{
            boolean restEnabled = app.optString("CONSENT_STATUS", "REQUIRE_CONSENT").equalsIgnoreCase("SUCCESS");
            // The consent status decides restEnabled. postConfiguration errors are logged and the
            // add still reports SUCCESS; a logged-in user credential is required.
            postConfiguration((Long) accRow.get("O365_ACCOUNT_ID"), AuthUtil.getUserCredential().getUserId(), restEnabled);
        }catch (Exception e){
            logger.log(Level.INFO,"POST_CONFIGURATION_ERROR:",e);
        }
        return "SUCCESS";
    }

    /**
     * Replaces the account errors in ACCOUNT_STATUS with the single given code, leaving
     * application errors and other keys as they are. Example:
     * {"ERRORS":{"APPLICATION_ERRORS":[1]}} with code X becomes
     * {"ERRORS":{"APPLICATION_ERRORS":[1],"ACCOUNT_ERRORS":["X"]}}.
     */
    @Deprecated
    public static void updateServiceAccountError(String username, String errorCode) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), username, QueryConstants.EQUAL, false));
            if(!dO.isEmpty()) {
                Row r = dO.getFirstRow("O365AccountConfiguration");
                String s = (String)r.get("ACCOUNT_STATUS");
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

    /**
     * Same as updateServiceAccountError for APPLICATION_ERRORS, finding the row by tenant name
     * instead of service account name.
     */
    @Deprecated
    public static void updateApplicationError(String tenant, String errorCode) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false));
            if(!dO.isEmpty()) {
                Row r = dO.getFirstRow("O365AccountConfiguration");
                String s = (String)r.get("ACCOUNT_STATUS");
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

    /**
     * Refuses while reports run for the account; otherwise it refreshes the stored status and
     * turns it into a localized result. Only the first application error and the first account
     * error are listed.
     */
    public static JSONObject refreshTenant(Long accountId, ADSResourceBundle rb, boolean hardRefresh) throws Exception {
        JSONObject status = new JSONObject();
        if(AbstractListener.isReportsRunningForAccount(accountId)){
            logger.info(AbstractListener.getRunningReportString());
            O365CredentialProvider.logSessionInfo(true);
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_running"));
        }else{
            JSONObject tenantStatus = refreshAndUpdateTenantStatus(accountId, hardRefresh);
            // On success PostConfiguration runs for the account and the logged-in user.
            if(tenantStatus.optBoolean("SUCCESS")){
                status.put("sSTATUS", rb.getString("aad.config.refresh_tenant.success"));
                new PostConfiguration(accountId,AuthUtil.getUserCredential().getUserId());
            } else {
                JSONArray errors = new JSONArray();
                JSONObject accntErrors = tenantStatus.getJSONObject("ERRORS");
                JSONArray applicationErrors = accntErrors.optJSONArray("APPLICATION_ERRORS");
                if(applicationErrors != null && !applicationErrors.isEmpty()){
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
                    // A specific ERROR_MSG from authentication replaces the generic text for the
                    // account error code.
                    if(tenantStatus.has("ERROR_MSG")){
                        err.put("VALUE",rb.getString(tenantStatus.getString("ERROR_MSG")));
                    }else {
                        err.put("VALUE", rb.getString(TokenVendor.getCustomErrorMsg(appErr)));
                    }
                    errors.put(err);
                }
                status.put("MESSAGE_LIST", errors);
                status.put("eSTATUS", rb.getString("aad.config.refresh_tenant.error"));
                // PostConfiguration still runs when only the service account failed, since the
                // application can still be used.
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
    

    /**
     * Re-validates one account and stores the outcome. It checks the application, authenticates
     * the service account, refreshes domains and checks the client secret, then writes
     * ACCOUNT_STATUS and the application properties and flags whether Exchange should use the
     * certificate. Returns the status written, or an empty object on failure or an unknown id.
     */
    public static JSONObject refreshAndUpdateTenantStatus(Long accountId, boolean hardRefresh) throws Exception {
        JSONObject status = new JSONObject();
        try {
            List<String> tables = new ArrayList<String>();
            tables.add("O365AccountConfiguration");
            tables.add("O365RestAPIDetails");
            tables.add("O365Domains");
            List<String> optionals = new ArrayList<String>();
            optionals.add("O365RestAPIDetails");
            optionals.add("O365Domains");
            // One data object holds the account row with its optional application and domain rows;
            // fillDomainsDO later changes this same object before the single update.
            DataObject dObj =  CommonUtil.getPersistenceLite().get(tables,optionals, new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL));
            if(!dObj.isEmpty())
            {
                Row app =  dObj.getRow("O365RestAPIDetails");
                Row account =  dObj.getFirstRow("O365AccountConfiguration");
                JSONObject application = app == null ? null : DBUtil.rowToJson(app);
                JSONObject serviceAccount = DBUtil.rowToJson(account);
                JSONObject appStatus = null;
                if(app == null)
                {
                    // With no application row the status carries APP_NOT_CONFIGURED instead of a
                    // validation result.
                    appStatus = new JSONObject().put("ERROR_CODE", TokenVendor.getCustomErrorCode("APP_NOT_CONFIGURED"));
                }
                else
                {
                    // A failed validation returns ERROR_CODE; a successful one carries GRAPH_TOKEN
                    // and may carry APP_DETAILS.
                    appStatus = AzureADTenantConfiguration.validateAzureApp(serviceAccount.optString("O365_ACCOUNT", null), application.optString("APPLICATION_ID", null),application.optString("APPLICATION_OBJECT_ID", null),application.optString("APPLICATION_SECRET", null),serviceAccount.optString("AZURE_ENVIRONMENT","AzureCloud"),application.optString("APPLICATION_CERTIFICATE", null),application.optString("APPLICATION_CERTIFICATE_PWD", null),false);
                }
                JSONArray appErrors = new JSONArray();
                JSONArray accntErrors = new JSONArray();
                JSONObject accountInfo = new JSONObject();
                String environment = serviceAccount.optString("AZURE_ENVIRONMENT","AzureCloud");
                String tenant = serviceAccount.getString("O365_ACCOUNT");
                // Only accounts with a service account are authenticated; otherwise the account
                // error list stays empty.
                if(serviceAccount.has("ACCOUNT_NAME")) {
                    accountInfo = AzureADTenantConfiguration.authenticateUser(serviceAccount.optString("ACCOUNT_NAME", null), serviceAccount.optString("PASSWORD", null), environment, tenant);
                    if(accountInfo.has("ERROR_CODE")) {
                        logger.log(Level.INFO, "Error Info: {0}", String.valueOf(accountInfo));
                        accntErrors.put(accountInfo.getInt("ERROR_CODE"));
                        if(accntErrors.getInt(0) == 50126 && account.get("IS_MFA_ENABLED") != null && (Boolean) account.get("IS_MFA_ENABLED")) { // handling false 50126 error for MFA enabled accounts
                            accntErrors.put(0, 50076);
                        }
                    }
                }
                // A failing application falls back to updateDomains with its own REST, MSOnline or
                // Exchange path. A valid one refreshes domains with its Graph token into the data
                // object saved below.
                if(appStatus.has("ERROR_CODE"))
                {
                    appErrors.put(appStatus.getInt("ERROR_CODE"));
                    Office365Handler.updateDomains(accountId);
                }
                else
                {
                    JSONArray domains = AzureADTenantConfiguration.getDomains(appStatus.getJSONObject("GRAPH_TOKEN").optString("access_token", null),environment);
                    Office365Handler.fillDomainsDO(accountId, domains, dObj);
                }
                
                String msGraph = Environment.getEnvironmentName(environment).msGraph();
                // Without an application or a secret, the secret check is skipped. A secret error
                // code is removed from appErrors through removeElementFromArray and appended at
                // the end.
                JSONObject clientSecretToken = application == null || application.optString("APPLICATION_SECRET", null) == null ? new JSONObject() : TokenVendor.getAppToken(tenant,application.optString("APPLICATION_ID", null),application.optString("APPLICATION_SECRET", null),msGraph, environment);
                if(clientSecretToken.has("ERROR_CODE")){
                    int clientSecretErrorCode = clientSecretToken.getInt("ERROR_CODE");
                    com.calvodex.o365.server.common.JSONUtil.removeElementFromArray(appErrors, clientSecretErrorCode, false);
                    appErrors.put(clientSecretErrorCode);
                }
                JSONObject errors  = new JSONObject().put("APPLICATION_ERRORS", appErrors).put("ACCOUNT_ERRORS", accntErrors);
                status.put("ERRORS", errors);
                // SUCCESS holds only when both error lists are empty.
                status.put("SUCCESS", accntErrors.isEmpty() && appErrors.isEmpty());
                if(accountInfo.has("IS_EXCHANGE_AUTH_ACCOUNT")) {
                    status.put("IS_EXCHANGE_AUTH_ACCOUNT", true);
                }
                if(accountInfo.has("ERROR_MSG")) {
                    status.put("ERROR_MSG", accountInfo.get("ERROR_MSG"));
                }
                // The status object is set on the row here and saved with the update below.
                account.set("ACCOUNT_STATUS", status);
                JSONObject appProps = null;
                // New application details gain any missing role through
                // checkAndAddRoleToApplicationForAccount, falling back to those details; otherwise
                // the stored APPLICATION_PROPERTIES are reused. The roles in the resulting
                // properties are then read for the account.
                if (appStatus.has("APP_DETAILS")) {
                    appProps = MSRestAPIHandler.checkAndAddRoleToApplicationForAccount(serviceAccount, application);
                    if(appProps == null){
                        appProps = appStatus.getJSONObject("APP_DETAILS");
                    }
                }
                else if (application != null) {
                    appProps = new JSONObject((String) application.get("APPLICATION_PROPERTIES"));
                }
                if (appProps != null) {
                    MSRestAPIHandler.getApplicationAccountRoles(appProps, accountId);
                }
                if(app!=null) {
                    app.set("APPLICATION_PROPERTIES",appProps);
                    dObj.updateRow(app);
                }
                // flags whether the Exchange module should connect with the application certificate
                O365CredentialProvider.O365Credential credential= O365CredentialProvider.getCredentialForAccountID(accountId);
                if(credential != null){
                    // The certificate is used when one is stored and one more condition holds: the
                    // app has the listed Exchange Administrator role, there is no service account,
                    // or the service account failed. Only an already cached credential is updated.
                    boolean useCertificate = application != null && application.has("APPLICATION_CERTIFICATE") && (MSRestAPIHandler.checkAppAccountPermissions(String.valueOf(appProps),new String[]{"Exchange Administrator"}, new String[]{"dc50a0fb-09a3-484d-be87-e023b12c6440"}) || !serviceAccount.has("ACCOUNT_NAME") || !accntErrors.isEmpty());
                    credential.getCreds().put("USE_APP_FOR_EXCHANGE_MODULE",String.valueOf(useCertificate));
                }
                dObj.updateRow(account);
                CommonUtil.getPersistenceLite().update(dObj);
                // A hard refresh also drops the cached application credential, so the next token
                // is built from the new details.
                if(hardRefresh) {
                    CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
                }
                // The account cache entry is cleared after the save so the next read reloads the
                // new status.
                clearAccountCache(accountId);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return status;
    }

    /**
     * Runs refreshAndUpdateTenantStatus for every stored account, licensed or not, one after
     * another.
     */
    public static void validateTenants() throws Exception{
        JSONArray accounts = getAccountDetails();
        for (int i = 0; i < accounts.length(); i++)
        {
            JSONObject account = accounts.getJSONObject(i);
            Long accountId = account.getLong("O365_ACCOUNT_ID");
            refreshAndUpdateTenantStatus(accountId);
           
        }
    }
    
    /**
     * Upserts the given domains into domainsDO without saving it, converting the password policy
     * fields. Stored domains of the account missing from the list are then marked for deletion; a
     * null list changes nothing.
     */
    public static void fillDomainsDO(Long accountId, JSONArray domains, DataObject domainsDO) throws Exception
    {
        if(domains == null)
        {
            return;
        }
        List<String> domainList = new ArrayList<String>();
        for (int i = 0; i < domains.length(); i++)
        {
            JSONObject domain = domains.getJSONObject(i);
            Row r = domainsDO.getRow("O365Domains", new Criteria(Column
                    .getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"),QueryConstants.EQUAL,false));
            // Example: passwordValidityPeriodInDays 90 and passwordNotificationWindowInDays 14
            // become passwordPolicy {"validityPeriod":90,"notificationDays":14}.
            if(domain.has("passwordValidityPeriodInDays")) {
                JSONObject pwdPolicy = new JSONObject();
                pwdPolicy.put("validityPeriod",domain.get("passwordValidityPeriodInDays"));
                pwdPolicy.put("notificationDays",domain.opt("passwordNotificationWindowInDays"));
                domain.put("passwordPolicy",pwdPolicy);
            }
            if(r != null)
            {
                r.set("DOMAIN_NAME", domain.get("id"));
                r.set("DOMAIN_DN", domain.get("id"));
                r.set("AUTHENTICATION", domain.get("authenticationType"));
                r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
                r.set("IS_INITIAL", domain.optBoolean("isInitial"));
                r.set("PWD_POLICY",domain.opt("passwordPolicy"));
                r.set("O365_ACCOUNT_ID", accountId);
                domainsDO.updateRow(r);
            }
            else
            {
                r = new Row("O365Domains");
                r.set("DOMAIN_NAME", domain.get("id"));
                r.set("DOMAIN_DN", domain.get("id"));
                r.set("AUTHENTICATION", domain.get("authenticationType"));
                r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
                r.set("IS_INITIAL", domain.optBoolean("isInitial"));
                r.set("PWD_POLICY",domain.opt("passwordPolicy"));
                r.set("O365_ACCOUNT_ID", accountId);
                domainsDO.addRow(r);
            }
            domainList.add(domain.optString("id", null));
        }
        Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL);
        // The deletions are applied to domainsDO only; the caller's later update removes them from
        // the database.
        domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]),QueryConstants.NOT_IN)));
    }

    /**
     * Finds an account id by tenant name, ignoring case; null when none matches. Each call reloads
     * all rows through getAccountsCache().
     */
    public static Long getAccountId(String tenantName)
    {
        Long accountId = null;
        try
        {
            Collection<JSONObject> values = Office365Handler.getAccountsCache().values();
            for(JSONObject value :values)
            {
                if(tenantName.equalsIgnoreCase(value.optString("O365_ACCOUNT", null)))
                {
                    return value.getLong("O365_ACCOUNT_ID");
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Office365handler::getAccountId :: ", e);
        }
        return accountId;
    }

    /**
     * Replaces the tenant's service account only when its domain is a stored, not Unverified,
     * domain of that tenant; otherwise returns the unrecognised_domain key. Account errors are
     * cleared, and SUCCESS follows the remaining application errors.
     */
    public static String updateServiceAccount(String tenant, String serviceAccount, String serviceAccountPwd, Boolean isBasicAuthAccount) throws DataAccessException, JSONException
    {
        String domain = serviceAccount.substring(serviceAccount.indexOf("@")+1);
        Criteria domainCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false);
        domainCrit = domainCrit.and( new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain, QueryConstants.EQUAL, false));
        domainCrit = domainCrit.and( new Criteria(Column.getColumn("O365Domains", "STATUS"), "Unverified", QueryConstants.NOT_EQUAL, false));
        List<String> tables = new ArrayList<String>();
        tables.add("O365AccountConfiguration");
        tables.add("O365Domains");
        DataObject dObj =  CommonUtil.getPersistenceLite().get(tables, domainCrit);
        if(!dObj.isEmpty())
        {
            Row firstRow = dObj.getFirstRow("O365AccountConfiguration");
            Long accountId = (Long) firstRow.get("O365_ACCOUNT_ID");
            String oldUserName = (String) firstRow.get("ACCOUNT_NAME");
            String oldPassword = (String) firstRow.get("PASSWORD");
            String oldEnvironment = (String) firstRow.get("AZURE_ENVIRONMENT");
            firstRow.set("ACCOUNT_NAME", serviceAccount);
            firstRow.set("PASSWORD", serviceAccountPwd);
            firstRow.set("IS_MFA_ENABLED", false);

            String accountStatus = (String) firstRow.get("ACCOUNT_STATUS");
            JSONObject status;
            if (accountStatus != null) {
                status = new JSONObject(accountStatus);
            }
            else {
                status = new JSONObject();
            }
            JSONArray accntErrors = new JSONArray();
            JSONObject errors = status.has("ERRORS") ? status.getJSONObject("ERRORS") : new JSONObject();
            JSONArray appErrors = errors.has("APPLICATION_ERRORS") ? errors.getJSONArray("APPLICATION_ERRORS") : new JSONArray();
            JSONObject accntStatus = new JSONObject();
            // errors is changed in place: ACCOUNT_ERRORS becomes an empty array and
            // APPLICATION_ERRORS is kept.
            accntStatus.put("ERRORS", errors.put("ACCOUNT_ERRORS", accntErrors).put("APPLICATION_ERRORS", appErrors));
            accntStatus.put("SUCCESS", appErrors.isEmpty());
            if(isBasicAuthAccount) {
                accntStatus.put("IS_EXCHANGE_AUTH_ACCOUNT", true);
            }
            firstRow.set("ACCOUNT_STATUS", accntStatus.toString());

            dObj.updateRow(firstRow);
            CommonUtil.getPersistenceLite().update(dObj);
            // With a previous service account, its credential is dropped and sessions get the new
            // name and password in the old environment; with none, sessions are updated by account
            // id.
            if (oldUserName != null) {
                CredentialManager.clearUserCredentialFor(oldUserName);
                O365SessionHandler.updateO365Account(oldUserName,oldPassword,oldEnvironment,serviceAccount,serviceAccountPwd,oldEnvironment,accountId);
            }
            else {
                O365SessionHandler.updateO365Account(getAccountId(tenant),serviceAccount,serviceAccountPwd);
            }
            updateAccountsCache();
            return "SUCCESS";
        }
        else
        {
            return "aad.config.service_account.unrecognised_domain";
        }
    }
    /**
     * Removes the tenant's service account: clears the name, password and MFA flag, empties the
     * account errors and updates sessions with empty credentials. The tenant must exist.
     */
    public static String deleteServiceAccount(String tenant) throws DataAccessException, JSONException
    {
        Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false);
        DataObject dObj =  CommonUtil.getPersistenceLite().get("O365AccountConfiguration", crit);
        Row firstRow = dObj.getFirstRow("O365AccountConfiguration");
        String oldUserName = (String) firstRow.get("ACCOUNT_NAME");
        firstRow.set("ACCOUNT_NAME", null);
        firstRow.set("PASSWORD", null);
        firstRow.set("IS_MFA_ENABLED", false);

        String accountStatus = (String) firstRow.get("ACCOUNT_STATUS");
        JSONObject status;
        if (accountStatus != null) {
            status = new JSONObject(accountStatus);
        }
        else {
            status = new JSONObject();
        }

        JSONObject errors = status.has("ERRORS") ? status.getJSONObject("ERRORS") : new JSONObject();
        JSONArray appErrors = errors.has("APPLICATION_ERRORS") ? errors.getJSONArray("APPLICATION_ERRORS") : new JSONArray();
        JSONObject accntStatus = new JSONObject();
        // ACCOUNT_ERRORS becomes an empty array while the application errors stay, and SUCCESS
        // follows them.
        accntStatus.put("ERRORS", errors.put("APPLICATION_ERRORS", appErrors).put("ACCOUNT_ERRORS", new JSONArray()));
        accntStatus.put("SUCCESS", appErrors.isEmpty());
        firstRow.set("ACCOUNT_STATUS",accntStatus.toString());

        dObj.updateRow(firstRow);
        CommonUtil.getPersistenceLite().update(dObj);
        CredentialManager.clearUserCredentialFor(oldUserName);
        // Sessions of the account receive an empty user name and password.
        O365SessionHandler.updateO365Account(getAccountId(tenant),"","");
        updateAccountsCache();
        return "SUCCESS";
    }

    /**
     * Tests the service account against Exchange and returns IS_EXCHANGE_AUTH_ACCOUNT on success
     * or a normalized error object on failure. The tenant's stored Exchange URI is used when set,
     * otherwise the environment's default.
     */
    public static JSONObject authenticateUserByExchange(String serviceAccount, String serviceAccountPwd, String environment, String tenant) throws Exception
    {
        JSONObject status = new JSONObject();
        Properties credentials = new Properties();
        credentials.put("USER_NAME",serviceAccount);
        credentials.put("PASSWORD",serviceAccountPwd);
        credentials.put("AZURE_ENVIRONMENT",environment);
        credentials.put("TENANT",tenant);
        ConcurrentHashMap<Long,JSONObject> accountsCache = getAccountsCache();
        Long accountID = Office365Handler.getAccountId(tenant);
        if(accountID != null){
            JSONObject account = accountsCache.get(accountID);
            // A stored EXCHANGE_URI holding JSON null is ignored, and the environment default is
            // used.
            if(account.has("EXCHANGE_URI") && !account.isNull("EXCHANGE_URI")){
                credentials.put("EXCHANGE_URI", account.getString("EXCHANGE_URI"));
            }
        }
        if(!credentials.containsKey("EXCHANGE_URI")){
            credentials.put("EXCHANGE_URI",Environment.getEnvironmentName(environment).exoRPSConnectionURI());
        }
        credentials.put("EXO_MODULE_PATH",PSNativeHandler.getEXOModulePath());

        NativeException ne = new NativeException();
        if(!PSNativeHandler.authenticateExchange(credentials, ne))
        {
            // Missing fields get fallbacks: unknown_error as the message and a fixed fallback
            // code. ERROR_MSG copies the native message before parseTokenResponse processes the
            // object.
            status = ne.getErrorMessage();

            if(status == null){
                status = new JSONObject();
                status.put("NATIVE_ERROR_MESSAGE", "o365.native.exception.unknown_error");
            }
            else if(!status.has("NATIVE_ERROR_MESSAGE") || status.isNull("NATIVE_ERROR_MESSAGE")){
                status.put("NATIVE_ERROR_MESSAGE", "o365.native.exception.unknown_error");
            }
            if(!status.has("ERROR_CODE") || status.isNull("ERROR_CODE")){
                status.put("ERROR_CODE", -99);
            }
            status.put("ERROR_MSG",status.get("NATIVE_ERROR_MESSAGE"));
            TokenVendor.parseTokenResponse(status);
            logger.log(Level.INFO,"Exchange Authentication failed : "+status.toString());
        }
        else
        {
            logger.log(Level.INFO,"Basic Auth succeeded");
            status.put("IS_EXCHANGE_AUTH_ACCOUNT",true);
        }
        return status;
    }

    /**
     * Returns the account owning the given verified domain, or null; with several matches, the
     * first row's account wins.
     */
    public static Long getAccountIDIfDomainExists(String domain) throws DataAccessException
    {
        Long acctId = null;
        DataObject dO = null;
        Criteria criteria = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),domain, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Domains", "STATUS"),"Verified", QueryConstants.EQUAL, false));
        dO = CommonUtil.getPersistenceLite().get("O365Domains", criteria);
        if(dO.size("O365Domains")>0)
        {
            Row row = dO.getRow("O365Domains");
            acctId = (Long)row.get("O365_ACCOUNT_ID");
            return acctId;
        }
        return null;
    }

    /**
     * Returns the cached tenant GUID, fetching and storing it when it is missing. When it cannot
     * be fetched, the tenant name is returned instead and nothing is stored.
     */
    public static String getTenantGuid(Long accountId){
        JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
        String tenantGuid = accountsCache.optString("TENANT_GUID", null);
        if(tenantGuid != null){
            return tenantGuid;
        }
        return getAndUpdateTenantGuid(accountId);
    }

    /**
     * Synchronized, and the cache is re-checked after the lock is taken, so concurrent first calls
     * fetch from Graph only once. Storing the GUID clears the account cache, so the next read
     * reloads it.
     */
    private synchronized static String getAndUpdateTenantGuid(Long accountId){
        JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
        String tenantGuid = accountsCache.optString("TENANT_GUID", null);
        if (tenantGuid != null){
            return tenantGuid;
        }
        Environment environment = Environment.getEnvironmentName(getOptAzureEnvironment(accountsCache));
        String tenantName = accountsCache.getString("O365_ACCOUNT");
        try{
            AppCredential appCredential = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
            tenantGuid = AzureADTenantConfiguration.getTenantIdFromGraph(appCredential.getToken(environment.msGraph()), environment.getEnvironmentName());
            if(tenantGuid == null){
                return tenantName;
            }
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration",criteria);
            if(!dO.isEmpty()){
                Row row = dO.getRow("O365AccountConfiguration");
                row.set("TENANT_GUID",tenantGuid);
                dO.updateRow(row);
                CommonUtil.getPersistenceLite().update(dO);
                logger.log(Level.INFO, "Successfully updated tenant GUID for account: "+accountId);
                Office365Handler.clearAccountCache(accountId);
            }
            return tenantGuid;
        }
        catch (Exception e){
            logger.log(Level.INFO,"Exception while getAndUpdateTenantGUID(): Hence returning tenantName as tenantID ",e);
            return tenantName;
        }
    }
}
