package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office365Handler{

    private static Logger logger = Logger.getLogger("O365Logger");
    private static Boolean isO365AuthForTechnician = null;


    private static ConcurrentHashMap<Long, Object> accountLockMap = new ConcurrentHashMap<>();

    /**
     * This maps a PowerShell or REST error to an i18n key under eSTATUS, with optional REASONS
     * hints for settings to check. The branches are tested in order, so message-text checks take
     * precedence over the category checks below them. An error matching several patterns takes the
     * first key.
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
        // A missing CATEGORY, ERROR_CODE or UNMODIFIED_ERROR_MSG makes get throw JSONException.
        // The catch then returns whatever was filled so far, usually an empty object.
        try {
            category = (String)errorObject.get("CATEGORY");
            fqid = (String)errorObject.get("ERROR_CODE");
            error = (String)errorObject.get("UNMODIFIED_ERROR_MSG");

            // The connection-limit error is reported as success rather than as a failure key.
            if(error.toLowerCase().contains("fail to create a runspace because you have exceeded the maximum number of connections allowed")){
                statusReasons.put("sSTATUS","SUCCESS"); //No I18N
            }
            else if(error.toLowerCase().contains("could not load file or assembly")){ //No i18N
                statusReasons.put("eSTATUS","o365.admin.office_365_stgs.install_correct_msol_version");   //No i18N;
            }
            else if(error.toLowerCase().contains("aadsts700027")){ //No i18N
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
                // With no match, the raw error text is returned in place of an i18n key.
                statusReasons.put("eSTATUS", error); //No i18N
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return statusReasons;
    }



    /**
     * Three sources are tried in order: the REST API, then MSOnline PowerShell, then Exchange
     * Get-AcceptedDomain. Each fallback maps its rows to the same keys (id, authenticationType,
     * isVerified, isInitial) that updateDomains reads.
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
            // For managed verified domains, the script attaches the password policy of the root
            // domain (or of the domain itself when it has no root) as a JSON string in
            // passwordPolicy. Other domains get an empty object.
            command = "Get-MsolDomain |%{$pwdPol = @{};if($_.status -eq 'Verified' -and $_.Authentication -eq 'Managed'){$pwdPol = New-Object -TypeName psobject;if($_.RootDomain -eq $null){$Id=$_.name;}else{$Id=$_.RootDomain;}$pol = Get-MsolPasswordPolicy -DomainName $Id;$pwdPol|Add-Member -MemberType NoteProperty -Name \"validityPeriod\" -Value $pol.validityperiod;$pwdPol|Add-Member -MemberType NoteProperty -Name \"notificationDays\" -Value $pol.NotificationDays;} $_| Add-Member -Name \"passwordPolicy\" -Value (ConvertTo-Json($pwdPol)) -MemberType NoteProperty;$_|select Name,Status,Authentication,IsInitial,passwordPolicy}"; //No I18N
            logger.log(Level.INFO, "Office365Handler::getDomains->MSRestAPIException- trying msonline", e); //No I18N

            try {
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
                List data = null;
                if (sessionInfo != null) {
                    data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                }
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
                        // A row without Status throws a NullPointerException here. The outer catch
                        // then leaves only the domains converted before it, and the Exchange
                        // fallback runs only if none were converted.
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
            // The Exchange path runs only when MSOnline produced no domains, whether because no
            // session was available, the command failed, or the result was empty.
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
                        // Get-AcceptedDomain gives no authentication type, so "-" is stored. Every
                        // accepted domain is treated as verified.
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

    public static void updateDomains(Long accountId) {
        updateDomains(getAccountDetails(accountId));
    }

    /**
     * A null argument means all accounts. Each one is refreshed under the default admin's user id.
     * An exception on one account stops the loop for the rest.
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
        // The token call is made only to check the credentials. Any ERROR_CODE is recorded against
        // the service account and returned, and null means success.
        JSONObject exoAuthToken = TokenVendor.getExoAuthToken(userName, password);
        String error = exoAuthToken.optString("ERROR_CODE",null);
        if (error != null) {
            updateServiceAccountError(userName, error);
        }
        return error;
    }

    public static void updateDomains(JSONObject accountDetails) {
        Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");//No I18N
        // The per-account lock serialises concurrent refreshes of one account, but the finally
        // block removes the entry while the lock is still held. A caller arriving after the
        // removal gets a fresh Object and can then run alongside a refresh still in progress.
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
                // getDomains and the session lookups expect USER_NAME, so it is copied from
                // ACCOUNT_NAME before fetching.
                accountDetails.put("USER_NAME", accountDetails.optString("ACCOUNT_NAME", null));
                JSONArray domains = getDomains(accountDetails);
                List<String> domainList = new ArrayList<>();
                String tenant = null;
                for (int i = 0; i < domains.length(); i++) {
                    domain = domains.getJSONObject(i);

                    // The lookup passes false as the last argument, which makes it
                    // case-insensitive, so a domain returned with different casing updates its
                    // existing row instead of adding a duplicate.
                    r = domainsDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), QueryConstants.EQUAL, false));//No I18N

                    // The tenant is the verified initial ".onmicrosoft.com" name, excluding the
                    // ".mail.onmicrosoft.com" routing domain. If several qualify, the last one in
                    // the list wins. A domain with no isVerified key counts as verified here.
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
                        // Only the domain matching the account's own suffix decides
                        // IS_FEDERATED_DOMAIN. A failure here is logged and does not stop the rest
                        // of the domain sync.
                        if (account != null && account.equalsIgnoreCase(domain.optString("id", null))) {
                            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));//NO i18N
                            Row row = dataObject.getFirstRow("O365AccountConfiguration");//NO i18N
                            // A missing authenticationType yields null from optString, and
                            // equalsIgnoreCase then throws. The surrounding catch absorbs that.
                            row.set("IS_FEDERATED_DOMAIN", domain.optString("authenticationType", null).equalsIgnoreCase("Federated"));//NO i18N

                            dataObject.updateRow(row);
                            CommonUtil.getPersistenceLite().update(dataObject);
                        }
                    } catch(Exception e) {
                        logger.log(Level.INFO,"Exception ",e);
                    }
                    domainList.add(domain.optString("id", null));
                }
                // The tenant is written back into the caller's JSONObject. It is null when no
                // initial domain was found.
                accountDetails.put("TENANT", tenant);

                // drop stored domains of this account that were not returned any more
                if (!domainList.isEmpty()) {
                    // The criteria c.and(...) combines the account filter with the name filter, so
                    // only this account's rows not returned in this pass are deleted. For example,
                    // if "a.com" and "b.com" are stored and only "a.com" comes back, "b.com" is
                    // dropped.
                    domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]), QueryConstants.NOT_IN)));//No I18N
                }
                CommonUtil.getPersistenceLite().update(domainsDO);//No I18N
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            } finally {
                // This runs inside the synchronized block, so a thread already waiting on the old
                // lock object wakes into a map that no longer holds that object.
                accountLockMap.remove(accountId);
            }
        }
    }

    /**
     * Only a true result is cached. When no account configuration exists, false is returned
     * uncached, so adding an account is picked up on the next call. The OAuth-disabled policy
     * caches false until resetRestApiEnabledStatus runs.
     */
    public static boolean isRestAPIAuthEnabled() {
        try {
            if (isO365AuthForTechnician == null) {
                JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                if (executionPolicy.optBoolean("DISABLE_OAUTH_LOGIN", false)) {
                    isO365AuthForTechnician = false;
                    return isO365AuthForTechnician;
                }

                DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);//NO i18N
                if (dObj.isEmpty()) {
                    return false;
                }

                isO365AuthForTechnician = true;

            }
        }catch(Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        // If the first lookup throws before the flag is set, the flag is still null and unboxing
        // it here throws a NullPointerException.
        return isO365AuthForTechnician;
    }

    public static void resetRestApiEnabledStatus() {
        isO365AuthForTechnician = null;
    }

    /**
     * The cache refresh runs even when no configuration row exists for the account.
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


}
