package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office365Handler {

    private static final Object ENV_DETAILS_LOCK = new Object();
    private static Logger logger = Logger.getLogger("O365Logger");
    private static JSONObject envDetails = null;

    /**
     * Builds module-requirement flags for one report of one account. The result is empty when the
     * report row is missing or any lookup throws, so callers have to treat missing keys as false.
     */
    public static JSONObject getMsolModuleStatus(JSONObject module) {
        JSONObject status = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), module.getLong("REPORT_ID"), 0);
            DataObject obj = CommonUtil.getPersistence().get("O365Reports", c);
            if (!obj.isEmpty()) {
                Row repRow = obj.getFirstRow("O365Reports");
                // requiresMsolModule is never set to true below, so REQUIRES_MSOL_MODULE is always
                // false.
                Boolean requiresMsolModule = false, requiresAzureADModule = false, requiresSkypeModule = false, requiresTeamsModule = false;
                JSONObject account = getAccountsCache(module.getLong("O365_ACCOUNT_ID"));
                String azureADAppStatus = account.optString("AZURE_AD_APP_STATUS");
                Row proxyReportRow = ReportHandler.getProxyReportRow(repRow, module.getLong("O365_ACCOUNT_ID"));
                String listenerClass = (String) proxyReportRow.get("CLASS_NAME");
                boolean requireLatestMsolModule = false;
                if(proxyReportRow.get("EXTENDED_PROPERTIES") != null) {
                    JSONObject extProps = new JSONObject((String) proxyReportRow.get("EXTENDED_PROPERTIES"));
                    requireLatestMsolModule = extProps.optBoolean("REQUIRES_LATEST_MSOL_MODULE", false);
                }
                // An Azure AD listener needs the PowerShell module unless the REST API is enabled
                // for the account and the listener is a REST API listener.
                if (listenerClass.contains("AzureADListener") && (!MSRestAPIHandler.restAPIEnabled(azureADAppStatus) || !ReportHandler.isRestAPIListener(listenerClass))) {
                    requiresAzureADModule = true;
                }
                if (listenerClass.contains("SkypeListener")) {
                    requiresSkypeModule = true;
                }
                if (listenerClass.contains("TeamsListener")) {
                    requiresTeamsModule = true;
                }
                // put returns the same JSONObject, which is what allows this chain.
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

    public static JSONObject getEnvironmentDetails() {
        try {
            // Fast path without the lock; once envDetails is set it is never replaced, so every
            // later call returns the same cached object.
            if (Office365Handler.envDetails != null) {
                return Office365Handler.envDetails;
            }
            synchronized (ENV_DETAILS_LOCK) {
                // Second check under the lock so that concurrent first callers run the
                // install-requirements probe only once.
                if (Office365Handler.envDetails == null) {
                    JSONObject envDetailsTemp = new JSONObject();
                    final List data = PSNativeHandler.checkInstallRequirements();
                    // When the probe returns no rows, an empty object is still cached, and every
                    // HAS_* lookup on it reads as absent until the process restarts.
                    if (!data.isEmpty()) {
                        final JSONObject obtainedDetails = new JSONObject((Hashtable) data.get(0));
                        // A missing PSMajorVersion or PSMinorVersion makes parseLong throw
                        // NumberFormatException, which the JSONException handler below does not
                        // catch, so the exception leaves this method.
                        Long psMajorVersion = Long.parseLong(obtainedDetails.optString("PSMajorVersion", null));
                        Long psMinorVersion = Long.parseLong(obtainedDetails.optString("PSMinorVersion", null));
                        // Both parts must be at least the threshold, so 5.1 passes but 7.0 fails
                        // because its minor part 0 is below 1.
                        boolean checkPSVersion = (psMajorVersion >= 5 && psMinorVersion >= 1);
                        // Only the first character of dotNetVersion is compared, so "4.8" gives 4
                        // and passes, while a two-digit major such as "10.0" gives 1 and fails.
                        envDetailsTemp.put("HAS_REQUIRED_DOT_NET", Long.parseLong(obtainedDetails.optString("dotNetVersion", null).substring(0, 1)) >= 4)
                                .put("HAS_REQUIRED_PSVERSION", checkPSVersion)
                                .put("HAS_MSOL_MODULE", obtainedDetails.has("hasMsolModule") && obtainedDetails.getBoolean("hasMsolModule"))
                                .put("HAS_SKYPE_MODULE", obtainedDetails.has("hasSkypeModule") && obtainedDetails.getBoolean("hasSkypeModule") && PSNativeHandler.canUseSkypeModule())
                                .put("HAS_TEAMS_MODULE", obtainedDetails.has("hasTeamsModule") && obtainedDetails.getBoolean("hasTeamsModule") && checkPSVersion && PSNativeHandler.canUseTeamsModule())
                                .put("HAS_AZUREAD_MODULE", obtainedDetails.has("hasAzureADModule") && obtainedDetails.getBoolean("hasAzureADModule") && PSNativeHandler.canUseAzureADModule())
                                .put("IS_32_BIT_PRODUCT", (ProductHandler.BUILD_ARCHITECTURE).equalsIgnoreCase("32"))
                                .put("HAS_SIGNIN_ASSISTANT", obtainedDetails.getBoolean("hasSignInAssistant"))
                                .put("MSOL_MODULE_VERSION", obtainedDetails.has("msolVersion") ? Double.valueOf(obtainedDetails.optString("msolVersion", null)) : null);
                        // optString falls back to "0" only when the key is missing; an explicit
                        // blank value is caught by the isNotBlank check on the next line.
                        String teamsVersionStr = obtainedDetails.optString("teamsVersion", "0");
                        Double teamsVersion = Double.valueOf(StringUtils.isNotBlank(teamsVersionStr) ? teamsVersionStr : "0");
                        // Only the whole value is compared, so "4.0" and "4.1" pass and "3.9"
                        // fails.
                        envDetailsTemp.put("HAS_REQUIRED_TEAMS_MODULE_VERSION", (teamsVersion) >= 4);
                    }
                    // The cache is assigned only after every field is filled, so readers on the
                    // fast path never see a half-built object. If a JSONException is thrown first,
                    // envDetails stays null and the next call probes again.
                    Office365Handler.envDetails = envDetailsTemp;
                }
            }
        } catch (JSONException e) {
            Office365Handler.logger.log(Level.INFO, "Office365Handler::getEnvironmentDetails() -> envDetails = " + Office365Handler.envDetails, e);
        }
        // Returns null if the first build failed with a JSONException.
        return Office365Handler.envDetails;
    }

    @Deprecated
    public static JSONObject refreshAccount(Long accountId) throws Exception {
        return refreshAccount(accountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    @Deprecated
    public static JSONObject refreshAccount(Long accountId, ADSResourceBundle rb) throws Exception {
        JSONObject status = new JSONObject();
        // A refresh is refused while reports are running for this account, and the current
        // running-report state is logged instead.
        if (AbstractListener.isReportsRunningForAccount(accountId)) {
            logger.info(AbstractListener.getRunningReportString());
            O365CredentialProvider.logSessionInfo(true);
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_running"));
        } else {
            // IS_UPDATE and IS_REFRESH_ACCOUNT mark the call as a refresh of an existing account
            // when it reaches updateAccount.
            JSONObject accountDetails = getAccountDetails(accountId).put("IS_UPDATE", true);
            accountDetails.put("IS_REFRESH_ACCOUNT", true);
            status = updateAccount(accountDetails);
            new PostConfiguration(accountDetails);
            // The success message is added only when updateAccount reported no error.
            if (!status.has("eSTATUS")) {
                status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_successfully"));
            }
            // REST API reports are regenerated only when the stored app status is SUCCESS,
            // compared without regard to case.
            if ("SUCCESS".equalsIgnoreCase(accountDetails.optString("AZURE_AD_APP_STATUS"))) {
                ReportHandler.generateRestAPIReports(accountId);
            }
        }
        return status;
    }

    public static JSONObject checkAndEnableUnifiedAuditLog(Long o365AccountId) {
        return checkAndEnableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * rb is not passed on; enableUnifiedAuditLog uses the default bundle, so messages come in the
     * default locale.
     */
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

    public static JSONObject enableUnifiedAuditLog(Long o365AccountId, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            // The script enables ingestion only when it is off, waits 5 seconds, and reads the
            // setting back, so the row returned shows the state after the change.
            String command = "$aalc=get-AdminAuditLogConfig; if($aalc.UnifiedAuditLogIngestionEnabled -eq $false){Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True;Start-Sleep -Seconds 5; $aalc  = Get-AdminAuditLogConfig; };$aalc|select UnifiedAuditLogIngestionEnabled;";
            NativeException ne = new NativeException();
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
            O365SessionHandler.SessionInfo sessionInfo =
                    PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            List result = null;
            // Without a session, result stays null and, if no severe error was recorded, the
            // method reports success.
            if (sessionInfo != null) {
                result =
                        PSNativeHandler.execExchangeCommandSyncList(command, new String[]{"UnifiedAuditLogIngestionEnabled"}, sessionInfo, ne);
            }
            String severity = ne.getSeverityLevel("POWERSHELL");
            // eSTATUS is set before the throw, so after the catch below logs it, the caller still
            // receives the failure message.
            if (severity != null && severity.equals("SEVERE")) {
                status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
                throw new Exception(ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null));
            } else if (result != null && !result.isEmpty() && !Boolean.valueOf((String) ((Hashtable) result.get(0)).get("UnifiedAuditLogIngestionEnabled"))) {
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
     * Failures, including a missing session, are only logged; the caller gets no sign of whether
     * auditing was enabled.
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
     * Builds the account list and a map from account id to Exchange URI for the settings page.
     * Entries without O365_ACCOUNT_ID are skipped.
     */
    public static JSONObject getURISettings() throws Exception {
        JSONObject retObj = new JSONObject();
        JSONObject o365AccountURI = new JSONObject();
        JSONArray o365Accounts = new JSONArray();
        JSONArray tempArr = getAccounts();
        for (int i = 0; i < tempArr.length(); i++) {
            JSONObject tempObj = tempArr.getJSONObject(i);
            if (tempObj.has("O365_ACCOUNT_ID")) {
                JSONObject account = new JSONObject();
                account.put("CLIENT_VALUE", tempObj.optString("O365_ACCOUNT", null)).put("SERVER_VALUE", tempObj.getLong("O365_ACCOUNT_ID"));
                // An empty value or the literal text "null" is treated as unset, and the default
                // PowerShell endpoint is used instead.
                if (tempObj.has("EXCHANGE_URI") && !tempObj.optString("EXCHANGE_URI", null).isEmpty() && !tempObj.optString("EXCHANGE_URI", null).trim().equalsIgnoreCase("null")) {
                    o365AccountURI.put(tempObj.get("O365_ACCOUNT_ID").toString(), tempObj.optString("EXCHANGE_URI", null));
                } else {
                    o365AccountURI.put(tempObj.get("O365_ACCOUNT_ID").toString(), "https://outlook.office365.com/powershell-liveid/");
                }
                o365Accounts.put(account);
                // getBoolean throws if IS_DEFAULT_ACCOUNT is missing. If no account is the
                // default, SELECTED_ACCOUNT is left out.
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
     * Fields the caller did not send are filled from the stored row, so updateAccount receives a
     * complete record and values the caller did send take precedence.
     */
    public static JSONObject updateURISettings(JSONObject accountDetails) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountDetails.getLong("O365_ACCOUNT_ID"), 0);
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
        // getRow returns null when no configuration row matches, and the getColumns call below
        // then throws.
        Row accRow = dObj.getRow("O365AccountConfiguration");
        List<String> columns = accRow.getColumns();
        for (String column : columns) {
            if (!accountDetails.has(column)) {
                accountDetails.put(column, accRow.get(column));
            }
        }
        JSONObject status = updateAccount(accountDetails);
        return status;
    }

    public static JSONObject getSystemDetails() {
        return ProductHandler.getSystemRequirementStatus();
    }

    /**
     * Maps a REST error to a resource key and a reason tag. Matches are made against lowercase
     * text, so the message is expected to be lowercase already; if nothing matches, the custom
     * message is kept as eSTATUS.
     */
    public static JSONObject getAccountCustomErrorMsg(MSRestAPIException ex) {
        JSONObject statusReasons = new JSONObject();
        try {
            String message = ex.getErrorMessage();
            statusReasons.put("eSTATUS", ex.getCustomMessage());
            // aadsts900383 also contains aadsts90038, so the second test is already covered by the
            // first. Order matters for the same reason elsewhere: an earlier branch takes any
            // message that matches several.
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

}
