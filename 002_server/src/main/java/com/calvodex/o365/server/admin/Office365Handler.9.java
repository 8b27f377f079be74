package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office365Handler
{
    private static Logger logger = Logger.getLogger("O365Logger");
    private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;
    

    /**
     * Rebuilds the stored ACCOUNT_STATUS for one account from a fresh check of its Azure
     * application and service account, refreshes its domains and application roles, and persists
     * everything in one update. Any exception is logged and swallowed, leaving status empty or
     * partly filled.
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
            // O365RestAPIDetails and O365Domains are optional, so an account with no application
            // or no domains still yields a DataObject.
            DataObject dObj =  CommonUtil.getPersistenceLite().get(tables,optionals, new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"),accountId,0));
            if(!dObj.isEmpty())
            {
                Row app =  dObj.getRow("O365RestAPIDetails");
                Row account =  dObj.getFirstRow("O365AccountConfiguration");
                JSONObject application = app == null ? null : DBUtil.rowToJson(app);
                JSONObject serviceAccount = DBUtil.rowToJson(account);
                JSONObject appStatus = null;
                if(app == null)
                {
                    // A missing application is reported as an application error instead of
                    // stopping the refresh.
                    appStatus = new JSONObject().put("ERROR_CODE", TokenVendor.getCustomErrorCode("APP_NOT_CONFIGURED"));
                }
                else
                {
                    appStatus = AzureADTenantConfiguration.validateAzureApp(serviceAccount.optString("O365_ACCOUNT", null), application.optString("APPLICATION_ID", null),application.optString("APPLICATION_OBJECT_ID", null),application.optString("APPLICATION_SECRET", null),serviceAccount.optString("AZURE_ENVIRONMENT","AzureCloud"),application.optString("APPLICATION_CERTIFICATE", null),application.optString("APPLICATION_CERTIFICATE_PWD", null),false);
                }
                JSONArray appErrors = new JSONArray();
                JSONArray accntErrors = new JSONArray();
                JSONObject accountInfo = new JSONObject();
                String environment = serviceAccount.optString("AZURE_ENVIRONMENT","AzureCloud");
                String tenant = serviceAccount.getString("O365_ACCOUNT");
                if(serviceAccount.has("ACCOUNT_NAME")) {
                    accountInfo = AzureADTenantConfiguration.authenticateUser(serviceAccount.optString("ACCOUNT_NAME", null), serviceAccount.optString("PASSWORD", null), environment, tenant);
                    if(accountInfo.has("ERROR_CODE")) {
                        logger.log(Level.INFO, "Error Info: {0}", String.valueOf(accountInfo));
                        accntErrors.put(accountInfo.getInt("ERROR_CODE"));
                        // Only index 0 is checked and replaced, which holds because accntErrors
                        // was just created and received exactly one code. The stored
                        // IS_MFA_ENABLED value must be non-null before the Boolean cast.
                        if(accntErrors.getInt(0) == 50126 && account.get("IS_MFA_ENABLED") != null && (Boolean) account.get("IS_MFA_ENABLED")) { // handling false 50126 error for MFA enabled accounts
                            accntErrors.put(0, 50076);
                        }
                    }
                }
                if(appStatus.has("ERROR_CODE"))
                {
                    appErrors.put(appStatus.getInt("ERROR_CODE"));
                    // Without a valid application no Graph token is available, so domains come
                    // from updateDomains instead.
                    Office365Handler.updateDomains(accountId);
                }
                else
                {
                    JSONArray domains = AzureADTenantConfiguration.getDomains(appStatus.getJSONObject("GRAPH_TOKEN").optString("access_token", null),environment);
                    Office365Handler.fillDomainsDO(accountId, domains, dObj);
                }
                
                String msGraph = Environment.getEnvironmentName(environment).msGraph();
                JSONObject clientSecretToken = TokenVendor.getAppToken(tenant,application.optString("APPLICATION_ID", null),application.optString("APPLICATION_SECRET", null),msGraph, environment);
                if(clientSecretToken.has("ERROR_CODE")){
                    int clientSecretErrorCode = clientSecretToken.getInt("ERROR_CODE");
                    // Any existing copy of the client-secret error code is removed before it is
                    // appended, so the code appears once and always last in the application
                    // errors.
                    com.calvodex.o365.server.common.JSONUtil.removeElementFromArray(appErrors, clientSecretErrorCode, false);
                    appErrors.put(clientSecretErrorCode);
                }
                JSONObject errors  = new JSONObject().put("APPLICATION_ERRORS", appErrors).put("ACCOUNT_ERRORS", accntErrors);
                status.put("ERRORS", errors);
                // SUCCESS is true only when neither the account nor the application reported an
                // error.
                status.put("SUCCESS", accntErrors.isEmpty() && appErrors.isEmpty());
                if(accountInfo.has("IS_EXCHANGE_AUTH_ACCOUNT")) {
                    status.put("IS_EXCHANGE_AUTH_ACCOUNT", true);
                }
                if(accountInfo.has("ERROR_MSG")) {
                    status.put("ERROR_MSG", accountInfo.get("ERROR_MSG"));
                }
                account.set("ACCOUNT_STATUS", status);
                JSONObject appProps;
                // APP_DETAILS present means fresh application details were fetched; otherwise the
                // stored APPLICATION_PROPERTIES string is parsed.
                if (appStatus.has("APP_DETAILS")) {
                    appProps = MSRestAPIHandler.checkAndAddRoleToApplicationForAccount(serviceAccount, application);
                    if(appProps == null){
                        appProps = appStatus.getJSONObject("APP_DETAILS");
                    }
                }
                else {
                    appProps = new JSONObject((String) application.get("APPLICATION_PROPERTIES"));
                }
                MSRestAPIHandler.getApplicationAccountRoles(appProps, accountId);
                if(app!=null) {
                    app.set("APPLICATION_PROPERTIES",appProps);
                    dObj.updateRow(app);
                }
                // flags whether the Exchange module should connect with the application certificate
                O365CredentialProvider.O365Credential credential= O365CredentialProvider.getCredentialForAccountID(accountId);
                if(credential != null){
                    // The certificate is used for Exchange only when the application has one and
                    // either the app holds the listed role, there is no service account, or the
                    // service account just failed to authenticate.
                    boolean useCertificate = application.has("APPLICATION_CERTIFICATE") && (MSRestAPIHandler.checkAppAccountPermissions(String.valueOf(appProps),new String[]{"Exchange Administrator"}, new String[]{"dc50a0fb-09a3-484d-be87-e023b12c6440"}) || !serviceAccount.has("ACCOUNT_NAME") || !accntErrors.isEmpty());
                    credential.getCreds().put("USE_APP_FOR_EXCHANGE_MODULE",String.valueOf(useCertificate));
                }
                // The account row is staged last so that ACCOUNT_STATUS and any domain and
                // application changes go out together in the single update below.
                dObj.updateRow(account);
                CommonUtil.getPersistenceLite().update(dObj);
                // A hard refresh also drops the cached application credential so the next call
                // fetches a new token.
                if(hardRefresh) {
                    CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
                }
                // The account cache entry is cleared after the database update so later readers
                // see the new status.
                clearAccountCache(accountId);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return status;
    }

    public static void validateTenants() throws Exception{
        JSONArray accounts = getAccountDetails();
        for (int i = 0; i < accounts.length(); i++)
        {
            JSONObject account = accounts.getJSONObject(i);
            Long accountId = account.getLong("O365_ACCOUNT_ID");
            refreshAndUpdateTenantStatus(accountId);
           
        }
    }
    
    public static void fillDomainsDO(Long accountId, JSONArray domains, DataObject domainsDO) throws Exception
    {
        // A null list leaves the stored domains untouched, while an empty array reaches the delete
        // below with an empty name list.
        if(domains == null)
        {
            return;
        }
        List<String> domainList = new ArrayList<String>();
        for (int i = 0; i < domains.length(); i++)
        {
            JSONObject domain = domains.getJSONObject(i);
            // Domain names are matched against the fetched "id" with the last Criteria argument
            // set to false, and both DOMAIN_NAME and DOMAIN_DN take that id.
            Row r = domainsDO.getRow("O365Domains", new Criteria(Column
                    .getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"),0,false));
            // The password policy is folded into one JSON object so it can be stored in the single
            // PWD_POLICY column. Domains without a validity period store whatever "passwordPolicy"
            // they already carry, or null.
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
        Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId,0);
        // Every domain row of this account whose name was not in the fetched list is deleted, so
        // the table mirrors the latest domain list. Updates and deletes are only staged in
        // domainsDO; the caller persists them.
        domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]),9)));
    }

    /**
     * Returns the ID of the cached account whose tenant name matches ignoring case, or null when
     * none matches or the cache lookup fails.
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

    public static String updateServiceAccount(String tenant, String serviceAccount, String serviceAccountPwd, Boolean isBasicAuthAccount) throws DataAccessException, JSONException
    {
        // Everything after the first "@" is taken as the domain; an account name without "@"
        // yields the whole string.
        String domain = serviceAccount.substring(serviceAccount.indexOf("@")+1);
        Criteria domainCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, 0, false);
        domainCrit = domainCrit.and( new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain, 0, false));
        // The domain must belong to this tenant and not be Unverified; otherwise no row is found
        // and the unrecognised-domain key is returned.
        domainCrit = domainCrit.and( new Criteria(Column.getColumn("O365Domains", "STATUS"), "Unverified", 1, false));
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
            // A new service account starts with MFA off; the next status refresh sets the flag
            // again.
            firstRow.set("IS_MFA_ENABLED", false);

            String accountStatus = (String) firstRow.get("ACCOUNT_STATUS");
            JSONObject status;
            if (accountStatus != null) {
                status = new JSONObject(accountStatus);
            }
            else {
                status = new JSONObject();
            }
            // Account errors are reset to empty while existing application errors are kept, so
            // SUCCESS depends only on the application errors until the next refresh.
            JSONArray accntErrors = new JSONArray();
            JSONObject errors = status.has("ERRORS") ? status.getJSONObject("ERRORS") : new JSONObject();
            JSONArray appErrors = errors.has("APPLICATION_ERRORS") ? errors.getJSONArray("APPLICATION_ERRORS") : new JSONArray();
            JSONObject accntStatus = new JSONObject();
            accntStatus.put("ERRORS", errors.put("ACCOUNT_ERRORS", accntErrors).put("APPLICATION_ERRORS", appErrors));
            accntStatus.put("SUCCESS", appErrors.isEmpty());
            if(isBasicAuthAccount) {
                accntStatus.put("IS_EXCHANGE_AUTH_ACCOUNT", true);
            }
            firstRow.set("ACCOUNT_STATUS", accntStatus.toString());

            dObj.updateRow(firstRow);
            CommonUtil.getPersistenceLite().update(dObj);
            // When a previous service account existed, its cached user credential is dropped and
            // the session switches from the old login to the new one, keeping the old environment.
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
     * Clears the service account of a tenant while keeping application errors in the status. The
     * tenant row is assumed to exist.
     */
    public static String deleteServiceAccount(String tenant) throws DataAccessException, JSONException
    {
        Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, 0, false);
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
        accntStatus.put("ERRORS", errors.put("APPLICATION_ERRORS", appErrors).put("ACCOUNT_ERRORS", new JSONArray()));
        accntStatus.put("SUCCESS", appErrors.isEmpty());
        firstRow.set("ACCOUNT_STATUS",accntStatus.toString());

        dObj.updateRow(firstRow);
        CommonUtil.getPersistenceLite().update(dObj);
        CredentialManager.clearUserCredentialFor(oldUserName);
        // Empty strings, not null, are passed to signal that the session has no service account.
        O365SessionHandler.updateO365Account(getAccountId(tenant),"","");
        updateAccountsCache();
        return "SUCCESS";
    }

    public static JSONObject authenticateUserByExchange(String serviceAccount, String serviceAccountPwd, String environment, String tenant) throws Exception
    {
        JSONObject status = new JSONObject();
        Properties credentials = new Properties();
        credentials.put("USER_NAME",serviceAccount);
        credentials.put("PASSWORD",serviceAccountPwd);
        credentials.put("AZURE_ENVIRONMENT",environment);
        credentials.put("TENANT",tenant);
        // A stored EXCHANGE_URI for the tenant takes precedence; otherwise the environment's
        // default connection URI is used.
        ConcurrentHashMap<Long,JSONObject> accountsCache = getAccountsCache();
        Long accountID = Office365Handler.getAccountId(tenant);
        if(accountID != null){
            JSONObject account = accountsCache.get(accountID);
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
            status = ne.getErrorMessage();

            // Whatever the native call reports, the returned status always carries
            // NATIVE_ERROR_MESSAGE, ERROR_CODE (-99 when unknown) and ERROR_MSG before it is
            // parsed.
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
     * Returns the account owning a Verified domain of that name, or null. If several rows match,
     * the first row is used.
     */
    public static Long getAccountIDIfDomainExists(String domain) throws DataAccessException
    {
        Long acctId = null;
        DataObject dO = null;
        Criteria criteria = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),domain, 0, false);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Domains", "STATUS"),"Verified", 0, false));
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
     * Unsynchronized fast path: a GUID already in the account cache is returned without locking.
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
     * Synchronized and re-reading the cache so that concurrent callers who all missed the GUID
     * fetch and store it only once.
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
            // When no GUID can be obtained, the tenant name is returned in its place and nothing
            // is stored, so the next call tries again.
            if(tenantGuid == null){
                return tenantName;
            }
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),accountId,0);
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration",criteria);
            if(!dO.isEmpty()){
                Row row = dO.getRow("O365AccountConfiguration");
                row.set("TENANT_GUID",tenantGuid);
                dO.updateRow(row);
                CommonUtil.getPersistenceLite().update(dO);
                logger.log(Level.INFO, "Successfully updated tenant GUID for account: "+accountId);
                // The cached account entry is cleared so the stored GUID is read on the next
                // lookup.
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
