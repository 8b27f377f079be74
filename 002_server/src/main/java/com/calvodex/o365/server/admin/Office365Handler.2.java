package com.calvodex.o365.server.admin;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Office365Handler {
  private static Logger logger = Logger.getLogger("O365Logger");

  private static HashMap<String, String> exchangeUris = new HashMap<String, String>();

  private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;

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
   * Returns an empty object, never null, when no row matches or the query fails, so callers must
   * check for keys rather than null.
   */
  public static JSONObject getAccountDetails(Long accountId) {
    JSONObject accountDetails = new JSONObject();
    try {
      Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
          accountId, 0);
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

  public static JSONArray getAccountDetails(Map<Long, Set<Long>> accountVTIds) {
    JSONArray accounts = new JSONArray();
    try {
      Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"),
          true, 0);
      // A -1 key means no account filter: every licensed account is loaded, otherwise only the
      // account ids given as keys are fetched.
      if (!accountVTIds.containsKey(-1L)) {
        criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
            accountVTIds.keySet().toArray(), 8));
      }
      DataObject accountDO = CommonUtil.getPersistence(true).get("O365AccountConfiguration", criteria);

      // Enabled virtual tenants are read once for all accounts and filtered per account in memory
      // below, so the loop makes no extra queries.
      DataObject vTenantDO = CommonUtil.getPersistence(true).get("O365VirtualTenantDetails",
          new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"),
              true, 0));
      if (!accountDO.isEmpty()) {
        Iterator<Row> rows = accountDO.getRows("O365AccountConfiguration");
        while (rows.hasNext()) {
          Row row = rows.next();
          JSONObject account = new JSONObject();
          account.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
          account.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
          Criteria vTCriteria = null;
          new HashSet<>();
          LicenseManager.getInstance();
          // Without the virtual tenant module, only tenants with no owning account are listed,
          // whatever ids were asked for.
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
   * Unlike getCredential, this has no cache lookup or null handling. An unknown id throws at
   * getLong.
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
   * A credential cached by the provider is returned as is. The exchange URI, tenant domain and
   * session limit below are applied only when the credential is built here.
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
      // This null check never fires, because getAccountDetails always returns an object. An
      // unknown id instead fails at getLong below and is logged, leaving credential null.
      if (accountDetails == null) {
        return credential;
      }
      logger.log(Level.INFO, "Using admin credentials");
      String environment = getOptAzureEnvironment(accountDetails);
      credential = O365CredentialProvider.getO365CredentialOrCreate(accountDetails.optString("ACCOUNT_NAME", null),
          accountDetails.optString("PASSWORD", null), environment,
          accountDetails.getLong("O365_ACCOUNT_ID"));
      // The stored URI is used only when it is non-empty and not the literal text "null".
      // Otherwise the connection URI of the account's Azure environment is used.
      if (accountDetails.has("EXCHANGE_URI") && !accountDetails.optString("EXCHANGE_URI", null).isEmpty()
          && !accountDetails.optString("EXCHANGE_URI", null).trim().equalsIgnoreCase("null")) {
        credential.getCreds().setProperty("EXCHANGE_URI", accountDetails.optString("EXCHANGE_URI", null));
      } else {
        credential.getCreds().setProperty("EXCHANGE_URI", Environment.getEnvironmentName(environment).exoRPSConnectionURI());
      }
      String initialDomain = getAccountInitialDomain(accountId);
      if (initialDomain != null) {
        credential.getCreds().setProperty("TENANT_DOMAIN", initialDomain);
      }
      // A per-account limit in the execution policy's EXO_MAX_SESSIONS, keyed by O365_ACCOUNT,
      // overrides the credential's default. It is applied only when the value differs.
      int maxExchangeSessions = credential.maxExchangeSessions;
      String account = accountDetails.optString("O365_ACCOUNT", null);
      try {
        JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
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

  public static JSONObject getO365ConfigurationDetails(String columnName, String value) {
    JSONObject details = new JSONObject();
    try {
      Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", columnName), value,
          0);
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

  @Deprecated
  public static JSONObject addAccount(JSONObject accountDetails, ADSResourceBundle rb) throws Exception {
    JSONObject status = new JSONObject();
    JSONObject envDetails = getEnvironmentDetails();
    // The PowerShell and .NET checks report which prerequisite is missing. The connection is
    // tested only when both are met.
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
      if (accountDetails.has("O365_ACCOUNT_ID")) {
        Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
            accountDetails.getLong("O365_ACCOUNT_ID"), 0);
        dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
        accRow = dObj.getRow("O365AccountConfiguration");
      } else {
        dObj = CommonUtil.getPersistence().constructDataObject();
        accRow = new Row("O365AccountConfiguration");
        // The first account ever added becomes the default, when getAccounts returns null.
        accountDetails.put("IS_DEFAULT_ACCOUNT", getAccounts() == null);
      }
      if (exchangeUris.containsKey(getOptAzureEnvironment(accountDetails))) {
        accountDetails.put("EXCHANGE_URI", exchangeUris.get(getOptAzureEnvironment(accountDetails)));
      }
      List<String> columns = accRow.getColumns();
      for (String column : columns) {
        if (accountDetails.has(column)) {
          accRow.set(column,
              MetaDataUtil.convert(accountDetails.optString(column, null), accRow.getColumnType(column)));
        }
      }
      // This first write is needed so that a new row receives its generated O365_ACCOUNT_ID before
      // app registration uses it.
      if (dObj.isEmpty()) {
        dObj.addRow(accRow);
      } else {
        dObj.updateRow(accRow);
      }
      CommonUtil.getPersistence().update(dObj);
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
        // The status is set on the in-memory row only. It is saved by the second write below,
        // which also runs when registration fails.
        accRow.set("AZURE_AD_APP_STATUS", "REQUIRE_CONSENT");
        appObj.addRow(appRow);
        CommonUtil.getPersistence().update(appObj);
      } catch (Exception e) {
        logger.log(Level.INFO, e.getMessage(), e);
      }
      if (dObj.isEmpty()) {
        dObj.addRow(accRow);
      } else {
        dObj.updateRow(accRow);
      }
      CommonUtil.getPersistence().update(dObj);
      AuditHandler.enableAuditByDefault(true);
      if (!ProductHandler.isIntegratedProduct) {
        MonitorHandler.enableMonitorByDefault(true);
      }
      new PostConfiguration(accountDetails);
      // TENANT, when given, replaces O365_ACCOUNT after post configuration and needs a third
      // write.
      if (accountDetails.optString("TENANT", null) != null) {
        accRow.set("O365_ACCOUNT", accountDetails.get("TENANT"));
        dObj.updateRow(accRow);
        CommonUtil.getPersistence().update(dObj);
      }
      // Cached account and REST data are dropped so that later reads see the new or changed
      // account.
      accountsCache = null;
      MSRestAPIHandler.clearRestApiCache();
    }
    return status;
  }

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
    // IS_REFRESH_ACCOUNT saves the details even when the connection test failed. With
    // FORCE_EXCHANGE, a failed Exchange session blocks the save and its status is returned.
    if (!status.has("eSTATUS") || accountDetails.optBoolean("IS_REFRESH_ACCOUNT")) {
      if (accountDetails.has("FORCE_EXCHANGE")) {
        // getJSONObject throws when the test result has no EXCHANGE_SESSION.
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

  public static void updateAccountConfigDetails(JSONObject accountDetails) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
        accountDetails.getLong("O365_ACCOUNT_ID"), 0);
    DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
    Row accRow = dObj.getRow("O365AccountConfiguration");
    // The old credentials are captured before the row changes, so that cached credentials and live
    // sessions keyed by them can be found and replaced afterwards. A null stored value throws
    // here.
    String oldUserName = accRow.get("ACCOUNT_NAME").toString();
    String oldPassword = accRow.get("PASSWORD").toString();
    String oldEnvironment = accRow.get("AZURE_ENVIRONMENT").toString();
    List<String> columns = accRow.getColumns();
    for (String column : columns) {
      // ACCOUNT_STATUS from the input is never written back by this update.
      if (accountDetails.has(column) && !column.equalsIgnoreCase("ACCOUNT_STATUS")) {
        accRow.set(column,
            MetaDataUtil.convert(accountDetails.optString(column, null), accRow.getColumnType(column)));
      }
    }
    dObj.updateRow(accRow);
    CommonUtil.getPersistence().update(dObj);
    // The caches are cleared only after the database write succeeds, so a failed update leaves the
    // cached credentials in place.
    CredentialManager.clearUserCredentialFor(oldUserName);
    O365CredentialProvider.clearCredentialForAccountID(accountDetails.getLong("O365_ACCOUNT_ID"));
    O365SessionHandler.updateO365Account(oldUserName, oldPassword, oldEnvironment,
        accountDetails.optString("ACCOUNT_NAME", null), accountDetails.optString("PASSWORD", null),
        getOptAzureEnvironment(accountDetails), Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID")));
  }

}
