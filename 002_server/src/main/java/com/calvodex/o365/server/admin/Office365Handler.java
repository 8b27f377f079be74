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

public class Office365Handler
{
    public static final String DEFAULT_AZURE_ENVIRONMENT = "AzureCloud";
    private static Logger logger = Logger.getLogger("O365Logger");

     private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;
    public static final String O365_ACCOUNT_CONFIGURATION = "O365AccountConfiguration";
    public static final String O365_REST_API_DETAILS = "O365RestAPIDetails";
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
    private static final String DEFAULT_EXCHANGE_URI = "https://outlook.office365.com/powershell-liveid/";
    private static final Object ENV_DETAILS_LOCK = new Object();
    private static HashMap<String, String> exchangeUris = new HashMap<>();
    private static JSONObject envDetails = null;
    /**
     * Shared pool capped at five threads for the whole class.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    private static Boolean isO365AuthForTechnician = null;
    private static HashMap<Long, Boolean> privacySettingStatus = new HashMap<>();
    private static final String LICENSE_STATUS = "LICENSE_STATUS";
    private static final String EMPTY_STRING = "";
    /**
     * One lock object per account id, shared across threads.
     */
    private static ConcurrentHashMap<Long, Object> accountLockMap = new ConcurrentHashMap<>();

    // Exchange PowerShell endpoints of the sovereign Azure clouds
    static
    {
        exchangeUris.put("AzureGermanyCloud", "https://outlook.office.de/powershell-liveid/");
        exchangeUris.put("AzureChinaCloud", "https://partner.outlook.cn/PowerShell");
        exchangeUris.put("AzureUSGovernment", "https://outlook.office365.us/powershell-liveid/");
    }

    public static Boolean isManagedTenant(Long accountId)
    {
        // An account counts as managed only when LICENSE_STATUS is true; the same filter limits
        // getAccounts.
        Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, LICENSE_STATUS), true, 0);
        managedTenant = managedTenant.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), accountId, 0));
        return DBUtil.getCount(O365_ACCOUNT_CONFIGURATION, managedTenant) > 0;
    }

    public static void updateAccountsCache()
    {
        // Dropping the reference makes the next getAccountsCache call rebuild the map from the
        // database; the REST API, directory role and named location caches are cleared with it so
        // none of them holds data for a removed or changed account.
        accountsCache = null;
        MSRestAPIHandler.clearRestApiCache();
        MSRestAPIHandler.clearDirectoryRoleCache();
        MSRestAPIHandler.clearNamedLocationCache();
    }

    public static void clearAccountCache(Long accounId)
    {
        // With no cache built yet there is nothing per account to evict, so the MSRestAPIHandler
        // caches are left untouched too.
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
        return getAccountsCache((Criteria)null);
    }

    private static ConcurrentHashMap<Long, JSONObject> getAccountsCache(Criteria criteria)
    {
        try
        {
            // The map is created only when absent and rows are merged into it, so a filtered
            // reload never drops entries for other accounts.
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
                        // The password column is left out so cached account JSON can be handed to
                        // callers without it.
                        if(!column.equalsIgnoreCase(PASSWORD))
                            account.put(column, accRow.get(column));
                    }
                    // CLIENT_VALUE and SERVER_VALUE are the tenant name and the numeric id, the
                    // pair a selection list shows and submits.
                    account.put("CLIENT_VALUE", account.get(O365_ACCOUNT));
                    account.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));

                    accountsCache.put(account.getLong("O365_ACCOUNT_ID"), account);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while initializing accountsCache -> ",e);
        }
        return accountsCache;
    }

    public static JSONObject getAccountsCache(Long id) 
    {
        // A null cache triggers a full reload of every account row, so the first lookup after
        // updateAccountsCache reads the whole table.
        if(Office365Handler.accountsCache == null)
        {
            getAccountsCache();
        } else if(Office365Handler.accountsCache.get(id)==null) {
            getAccountsCache(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), id, 0));
        }
        return Office365Handler.accountsCache.get(id);
    }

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
     * Builds the account list shown to a user. A null userId applies no delegation filter, only
     * the licensed-account filter. Returns null, not an empty array, when no account matches or
     * any step throws, so callers must check for null.
     */
    public static JSONArray getAccounts(Long userId, HashSet<Long> delegatedAccountIds, ADSResourceBundle rb)
    {
        JSONArray accounts = null;
        JSONObject accountDetails = null;
        try
        {

            Criteria crit = null;
            HashSet allowedTenants = new HashSet();
            if(userId != null)
            {
                // A null result from getDelegatedAccounts leaves the tenant-name filter off, so
                // the user sees every licensed account.
                JSONArray delegatedAccounts = TechnicianUserHandler.getDelegatedAccounts(userId);
                if(delegatedAccounts!=null)
                {
                    crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT"), JSONUtil.getStringArray(delegatedAccounts), 8);
                }
                allowedTenants = HDTAuthObject.getHDTAuthObject(userId).allowedTenants;
            }
            Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, LICENSE_STATUS), true, 0);
            if(crit != null)
            {
                crit = crit.and(managedTenant);
            }
            else
            {
                crit = managedTenant;
            }
            // An empty allowed-tenant set adds no filter rather than matching nothing.
            if(allowedTenants.size()>0)
            {
                crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), allowedTenants.toArray(), 8));
            }

            // A -1 entry in delegatedAccountIds means all accounts, so the id filter is skipped;
            // null skips it as well.
            if(delegatedAccountIds != null && !delegatedAccountIds.contains(-1L))
            {
                crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), delegatedAccountIds.toArray(), 8));
            }

            ArrayList tables = new ArrayList();
            tables.add(O365_ACCOUNT_CONFIGURATION);
            tables.add(O365_REST_API_DETAILS);
            // O365RestAPIDetails is optional so accounts with no app configured still come back,
            // with a null restRow and an app_not_configured error.
            ArrayList optionalTables = new ArrayList();
            optionalTables.add(O365_REST_API_DETAILS);
            DataObject dObj;
            dObj = CommonUtil.getPersistence().get(tables, optionalTables, crit);
            // IS_DEFAULT_ACCOUNT sorts descending, so the default account (true) comes first in
            // the returned array.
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
                    Row restRow = dObj.getRow(O365_REST_API_DETAILS, new Criteria(Column.getColumn(O365_REST_API_DETAILS, "O365_ACCOUNT_ID"), accountId, 0));
                    String azureEnv = (String) accRow.get(AZURE_ENVIRONMENT);
                    JSONArray errors = new JSONArray();
                    String accountName = (String) accRow.get(ACCOUNT_NAME);
                    String[] params = new String[]{(String) accRow.get("O365_ACCOUNT"),accountName != null ? accountName : ""};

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
                        // Only SUCCESS sets AZURE_AD_APP_ENABLED true and only UPDATE_CONSENT sets
                        // it false; other statuses leave the key absent.
                        if(column.equalsIgnoreCase("AZURE_AD_APP_STATUS"))
                        {
                            if(restRow != null)
                            {
                                if(accRow.get("AZURE_AD_APP_STATUS") != null)
                                {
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
                                    accountDetails.put("NO_AAD_APP", true);
                                    accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                                }
                            }
                            else
                            {
                                accountDetails.put("NO_AAD_APP", true);
                            }
                        }
                        else if(column.equals("ACCOUNT_STATUS"))
                        {
                            if(accRow.get(column) != null)
                            {
                                String value = (String) accRow.get(column);
                                // ACCOUNT_STATUS holds a JSON string; errors are collected only
                                // when SUCCESS is not true and an ERRORS object is present.
                                JSONObject accountStatus = new JSONObject(value);
                                if(!accountStatus.optBoolean("SUCCESS") && accountStatus.has("ERRORS"))
                                {
                                    JSONObject tenantErrors = accountStatus.getJSONObject("ERRORS");
                                    if(tenantErrors.has("APPLICATION_ERRORS"))
                                    {
                                        JSONArray applicationErrors = tenantErrors.getJSONArray("APPLICATION_ERRORS");
                                        for(int itr=0;itr<applicationErrors.length(); ++itr)
                                        {
                                            JSONObject o = new JSONObject();
                                            int errorCode = applicationErrors.getInt(itr);
                                            // APP_NOT_CONFIGURED is skipped here because a missing
                                            // app is already reported from the absent restRow.
                                            if(errorCode != TokenVendor.getCustomErrorCode("APP_NOT_CONFIGURED"))
                                            {
                                                String customErrorMsg = TokenVendor.getCustomErrorMsg(errorCode);
                                                String errMsg =  rb.getString(customErrorMsg+"_only_text");
                                                // When the "_only_text" key has no entry the bundle
                                                // returns a string that still contains the key, and
                                                // that is the cue to fall back to the full message.
                                                if(errMsg.contains(customErrorMsg)) errMsg = rb.getString(customErrorMsg);
                                                o.put("ERROR_MSG",errMsg);
                                                o.put("GLOBAL_ERROR_MSG",rb.handleGetObject(customErrorMsg+".global_error",params));
                                                o.put("ERROR_OBJECT","APPLICATION");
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
                                    if(tenantErrors.has("ACCOUNT_ERRORS"))
                                    {
                                        JSONArray accountErrors = tenantErrors.getJSONArray("ACCOUNT_ERRORS");
                                        if(accountErrors.length() > 0)
                                        {
                                            JSONObject o = new JSONObject();
                                            // Only the first account error is shown, and
                                            // ACCOUNT_NOT_CONFIGURED yields no entry.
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
                            // ERRORS is set only when an ACCOUNT_STATUS column exists, and the
                            // status is stored with String.valueOf, so a null becomes the text
                            // "null".
                            accountDetails.put("ERRORS", errors);
                            accountDetails.put(column, String.valueOf(accRow.get(column)));
                        }
                        else
                        {
                            if (accRow.get(column) != null && !column.equals(PASSWORD)) {
                                accountDetails.put(column, accRow.get(column));
                            }
                        }
                    }

                    accountDetails.put("CLIENT_VALUE", accRow.get(O365_ACCOUNT));
                    accountDetails.put("SERVER_VALUE", accRow.get("O365_ACCOUNT_ID"));
                    accountDetails.put("SERVICE_ACCOUNT", accRow.get("ACCOUNT_NAME"));
                    accountDetails.put("TENANT_NAME", accRow.get(O365_ACCOUNT));
                    accountDetails.put("LOGIN_ENDPOINT", Environment.getEnvironmentName(azureEnv).loginUrl());

                    if(restRow != null)
                    {
                        List<String> cols = restRow.getColumns();
                        JSONObject restDetail = new JSONObject();
                        for(String column : cols)
                        {
                            if(column.equalsIgnoreCase("EXTENDED_PROPERTIES"))
                            {
                                restDetail.put(column, new JSONObject((String)restRow.get(column)));
                            }
                            else if(column.equalsIgnoreCase("APPLICATION_SECRET") || column.equalsIgnoreCase("APPLICATION_CERTIFICATE_PWD"))
                            {
                                // Secrets are replaced by a fixed mask when set and by an empty
                                // string when not, so the client learns only whether a value
                                // exists.
                                restDetail.put(column, restRow.get(column) != null ? "********************" : "");
                            }
                            else if(column.equalsIgnoreCase("APPLICATION_CERTIFICATE"))
                            {
                                // The certificate bytes are never copied out; only a masked file
                                // name is added when one is stored.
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
                        // APP_DETAILS is added only when at least one column was copied.
                        if(restDetail.keys().hasNext())
                        {
                            accountDetails.put("APP_DETAILS", restDetail);
                        }
                    }

                    JSONArray domains = null;
                    if(userId != null)
                    {
                        // Without virtual tenant support domains follow the user's per-account
                        // delegation; with it, they follow the allowed tenants, and only under
                        // domain group delegation.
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
                    domains = getAccountDomains(accountId, domains, null);
                    accountDetails.put("DOMAINS", domains);
                    String domainsToDisplay = "";
                    if(domains != null)
                    {
                        for(int i=0; i<domains.length(); i++)
                        {
                            // Each name is appended with ", " between entries, so three domains
                            // give "a, b, c"; a missing DOMAIN_NAME adds the text "null".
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
                        // The count is a display string, for example 3 domains give "3 Domains".
                        accountDetails.put("DOMAINS_COUNT", domains.length() + " Domains");
                    }
                    // Enabled virtual tenants of this account or of no specific account
                    Criteria vtAccountId = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), accountId, 0).or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, 0));
                    vtAccountId = vtAccountId.and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), true, 0));
                    DataObject vTObject = CommonUtil.getPersistence(true).get("O365VirtualTenantDetails",vtAccountId);
                    if(!vTObject.isEmpty()){
            
                        Iterator<Row> rows = vTObject.getRows("O365VirtualTenantDetails");
                        JSONArray vTArray = VirtualTenantsHandler.getVTAndItsObjectTypes(rows);
                        accountDetails.put("vTENANTS",vTArray);

                    }
                    // An integration class named by ADD_HYBRID_ACCOUNT_DETAILS may add to each
                    // account through a static addHybridAccountDetails(JSONObject, Long,
                    // ADSResourceBundle); if loading or the call fails, the catch below drops the
                    // whole result.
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
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return accounts;
    }

}
