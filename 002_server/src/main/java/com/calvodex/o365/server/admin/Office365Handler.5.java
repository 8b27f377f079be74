package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Office365Handler {

    private static Logger logger = Logger.getLogger("O365Logger");

    private static HashMap<String, String> exchangeUris = new HashMap<String, String>();

    private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;

    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    public static String testRestAPIConnection(final JSONObject accountDetails) throws Exception {
        try {
            String accountStatus;
            Boolean isGlobalAdmin = false;

            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT",getOptAzureEnvironment(accountDetails));

            MSRestAPIAuthentication.authenticateUser(accountDetails);
            isGlobalAdmin = MSRestAPIHandler.isGlobalAdmin(accountDetails);
            // Returns a resource-bundle key, not display text.
            accountStatus = isGlobalAdmin ? "o365.admin.office_365_stgs.success" : "o365.admin.office_365_stgs.not_global_admin";
            return accountStatus;
        } catch (Exception e) {
            if (e instanceof MSRestAPIException) {
                throw e;
            }
            // Wraps every other failure with status code 0 so callers only need to catch
            // MSRestAPIException.
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static JSONObject testAllSessions(final JSONObject accountDetails) throws Exception {
        JSONObject status = new JSONObject();

        try {
            // New accounts must not duplicate a configured tenant; updates skip this check.
            if (!accountDetails.optBoolean("IS_UPDATE")) {
                isAccountAllowedToAdd(accountDetails);
            }
            accountDetails.put("TENANT_NAME", accountDetails.optString("O365_ACCOUNT", null));
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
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
            JSONObject accountsCache = getAccountsCache(accountId);
            JSONObject restApiCache = MSRestAPIHandler.getRestApiCache(accountId);
            // A stored application certificate switches the Exchange module to app-based login
            // instead of the user's password.
            if(restApiCache.has("APPLICATION_CERTIFICATE")){
                credentials.put("APPLICATION_ID", restApiCache.optString("APPLICATION_ID", null));
                credentials.put("CERTIFICATE_BASE64", restApiCache.optString("APPLICATION_CERTIFICATE", null));
                credentials.put("CERTIFICATE_KEY", restApiCache.optString("APPLICATION_CERTIFICATE_PWD", null));
                credentials.put("USE_APP_FOR_EXCHANGE_MODULE", "true");
            }else {
                credentials.put("USE_APP_FOR_EXCHANGE_MODULE", "false");
            }
            credentials.put("TENANT", accountsCache.optString("O365_ACCOUNT", null));
            O365CredentialProvider.O365Credential credential = null;
            credential = O365CredentialProvider.getO365TempCredential(accountDetails.optString("ACCOUNT_NAME", null),
                    accountDetails.optString("PASSWORD", null), getOptAzureEnvironment(accountDetails), accountDetails.getLong("O365_ACCOUNT_ID"));
            // The temporary credential gets the same Exchange URI choice as the credentials above:
            // custom URI first, then the per-environment default.
            credential.getCreds().setProperty("EXCHANGE_URI", accountDetails.has("EXCHANGE_URI") ? accountDetails.getString("EXCHANGE_URI")
                    : exchangeUris.get(accountDetails.optString("AZURE_ENVIRONMENT", null)));
            Boolean isMFAEnabled = getMFAStatus(credential);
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
            // REST API login is only attempted for accounts without MFA; with MFA the else branch
            // below reads restApiSessionStatus as it was left here.
            if (isMFAEnabled == null || !isMFAEnabled.equals(true)) {
                restApiSessionStatus = testRestApiSession(accountDetails);
                status.put("REST_API", restApiSessionStatus.getJSONObject("REST_API"));
                if (restApiSessionStatus.has("IS_GLOBAL_ADMIN")) {
                    status.put("IS_GLOBAL_ADMIN", restApiSessionStatus.getBoolean("IS_GLOBAL_ADMIN"));
                }
            }
            JSONObject accountStatusObj = new JSONObject();
            // This unboxes the result of getMFAStatus, which never returns null, so the null check
            // above only guards the REST call.
            if (!isMFAEnabled) {
                final HashSet callables = new HashSet();
                callables.add(exchangeSessionTask);
                // The test-only path skips the Exchange task once REST_API already reports
                // success; a full add or update always runs it.
                if ((!status.has("REST_API") || !status.getJSONObject("REST_API").has("sSTATUS")) && accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY") || !accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")) {
                    // invokeAll blocks until the Exchange task finishes on the shared five-thread
                    // pool, so slow sessions queue behind other callers.
                    List<Future<JSONObject>> futuresList = executor.invokeAll(callables);
                    Boolean testConnectionSuccess = false;
                    for (Future<JSONObject> future : futuresList) {
                        JSONObject statusOf = future.get();
                        for(final Iterator iterator= statusOf.keys(); iterator.hasNext();){
                            String key = (String) iterator.next();
                            status.put(key, statusOf.get(key));
                            // When only testing, the first Exchange success ends the merge early;
                            // the outer break stops reading further futures.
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
                if (status.has("REST_API")) {
                    if (!restApiStatus) {
                        JSONObject errorItem = new JSONObject();
                        errorItem.put("KEY", "o365.admin.office_365_stg.session_rest_api_status");
                        // If Exchange works but REST does not, the message points the user to
                        // creating a REST application instead of the raw error.
                        if(exchangeStatus){
                            errorItem.put("VALUE", "o365.admin.office_365_stgs.create_rest_application");
                        }else {
                            errorItem.put("VALUE", restAPIStatusObj.optString("eSTATUS", null));
                        }
                        errArray.put(errorItem);
                    } else {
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
                // Overall success needs just one of REST API or Exchange; the REST error is
                // preferred as eSTATUS when both fail.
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
                // Copies the Exchange errors through a string round trip so the global-admin entry
                // added next stays out of moreDetail.
                JSONArray moreDetails =  new JSONArray(moreDetail.toString());
                if (errArray.length() > 0 && status.has("IS_GLOBAL_ADMIN")) {
                    moreDetails.put(new JSONObject().put("KEY","o365.admin.o365_settings.is_global_account").put("VALUE", (status.getBoolean("IS_GLOBAL_ADMIN") ? rb.getString("o365.common.button.yes") : rb.getString("o365.common.button.no")).toString()));
                }
                accountStatusObj.put("MORE_DETAILS", moreDetails);
            } else {
                // On MFA accounts restApiSessionStatus is still the empty object built above, so
                // getJSONObject("REST_API") throws and the outer catch reports its message as
                // eSTATUS.
                JSONArray errArray = new JSONArray();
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
            // Sessions are destroyed only on the success path; an exception before this point
            // leaves them open.
            credential.destroyAllSessions();
            return status;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", e.getMessage());
            return status;
        } finally {
            // Cached credentials for the account are cleared only after a successful real update,
            // never on a test-only call or on failure.
            if (!status.has("eSTATUS")) {
                if (accountDetails.optBoolean("IS_UPDATE") && !accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")) {
                    CredentialManager.clearUserCredentialFor(accountDetails.optString("ACCOUNT_NAME"));
                    O365CredentialProvider.clearCredentialForAccountID(accountDetails.getLong("O365_ACCOUNT_ID"));
                }
            }
        }
    }

    public static JSONObject testRestApiSession(final JSONObject accountDetails) {
        JSONObject status = new JSONObject();
        Boolean isGlobalAdmin = false;
        try {
            if (accountDetails.optBoolean("IS_UPDATE")) {
                // On update, the stored app status and account id are loaded by account name so
                // the fallback check below can use them.
                DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), accountDetails.optString("ACCOUNT_NAME", null), 0));
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row accRow = dataObject.getRow("O365AccountConfiguration");
                    accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                    accountDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
                }
            }
            try {
                String msg = testRestAPIConnection(accountDetails);
                status.put("REST_API", new JSONObject().put("sSTATUS", msg));
                // IS_GLOBAL_ADMIN is set only for the success key; the not-global-admin result
                // leaves it absent.
                if (msg.equalsIgnoreCase("o365.admin.office_365_stgs.success")) {
                    status.put("IS_GLOBAL_ADMIN", true);
                }
            } catch (MSRestAPIException e) {
                status.put("REST_API", getAccountCustomErrorMsg(e));
                // When user login fails but an Azure AD app is already set up, global-admin status
                // is checked through the app instead.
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

    public static JSONObject testConnection(final JSONObject accountDetails) throws Exception {
        JSONObject status = new JSONObject();
        try {
            if (!accountDetails.has("IS_UPDATE") || (accountDetails.getBoolean("IS_UPDATE") == false)) {
                isAccountAllowedToAdd(accountDetails);
            }
            if (!accountDetails.has("ACCOUNT_NAME")) {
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
        boolean isAuthenticated = MSRestAPIAuthentication.authenticateUser(accountDetails);
        return isAuthenticated;
    }

    public static boolean psAuthentication(Properties credentials) throws NativeException {
        NativeException ne = new NativeException();
        boolean isAuthenticated = PSNativeHandler.authenticateOffice365User(credentials, ne);
        if (!isAuthenticated) {
            // Carries the PowerShell error details filled in by the failed authentication call.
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
            // Status code -1 is the only one that falls back to PowerShell login; any other REST
            // failure is rethrown.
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
        JSONObject status = new JSONObject();
        return status;
    }

    public static String getAccountStatus(O365CredentialProvider.O365Credential credentials) {
        String accountStatus = "";
        try {
            String columnList[] = {"EmailAddress"};
            NativeException nativeExeption = new NativeException();
            String command = "$role = Get-MsolRole -RoleName 'Company Administrator';Get-MsolRoleMember -RoleObjectId $role.ObjectId -MemberObjectTypes 'user' -All|%{$_ | Add-Member NoteProperty ('EmailAddress') (\"'\"+$_.EmailAddress+\"'\") -Force; $_ | select EmailAddress}";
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
                        // Strips the quotes the command wraps around each address so they compare
                        // with the configured user name.
                        String accnt = temp.get("EmailAddress").toString().replace("\"", "").replace("'", "");
                        if (accnt.equalsIgnoreCase(configuredAccountName.toLowerCase())) {
                            isGlobalAdmin = true;
                        }
                    }
                }
            }
            if (!isGlobalAdmin) {
                String severity = nativeExeption.getSeverityLevel("POWERSHELL");
                // A missing PowerShell module is reported separately; only SEVERE errors are
                // rethrown, which the catch below turns into an empty status.
                if (severity != null && nativeExeption.getErrorMessage().optString("CATEGORY",null).equalsIgnoreCase("NoModule")) {
                    accountStatus = "o365.admin.office_365_stgs.module_not_found";
                } else if (severity != null && severity.equals("SEVERE")) {
                    throw nativeExeption;
                } else {
                    //account is not a global admin
                    accountStatus = "o365.admin.office_365_stgs.not_global_admin";
                }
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
                        // optString never returns null, so any row returned makes this true: MFA
                        // counts as enabled whenever requirements exist.
                        if (dataObject.optString("State") != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // Errors and missing sessions both count as MFA not enabled.
        return false;
    }

    public static boolean isAccountAllowedToAdd(JSONObject accountDetails) throws Exception {
        // A missing O365_ACCOUNT gives null here, which throws on the first comparison if any
        // accounts exist.
        String accountName = accountDetails.optString("O365_ACCOUNT", null);
        JSONArray accounts = getAccounts(null);
        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                String username = account.optString("ACCOUNT_NAME", null);
                // A match on either the tenant name or the domain part of an existing account's
                // user name, ignoring case, blocks the add.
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
}
