/*
 * Builds the JSON a report screen needs and copies or renames reports when a user saves one. For
 * display, getReportDetails resolves the account and collects report metadata, warning flags and
 * input components (getUIComponentDetails over getUIComponents and updateComponentProperties), and
 * can add the allowed management-task menu from getReportsManagementMenu. For "save as new",
 * saveReport gathers every new row in one DataObject, which updateReportsMenu,
 * updateRestApiDetails, updateTable, processReportFilter (with updateGraph, updateUIComponents and
 * updateHiddenFilters) and updateReportInterceptor each add to. That DataObject is written with a
 * single update, and only then are old column ids mapped to new ones for the stored filter. The
 * only shared state is a static list of report ids, filled lazily by
 * getPrivacySettingAffectedReports; many read methods log and swallow exceptions and return empty
 * or partial results.
 */
package com.calvodex.o365.server.reports.config;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfiguration
{

    /**
     * Every exception this class catches and logs goes through this logger at INFO level, with its
     * stack trace.
     */
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Report ids whose REST API path names are in the fixed list in
     * getPrivacySettingAffectedReports. reportHasPrivacySetting fills it lazily. The shown code
     * only appends to it and never clears it.
     */
    private static List<Long> privacySettingAffectedReports = new ArrayList<Long>();

    /**
     * Uses the default resource bundle for translation. Otherwise the same as the two-argument
     * form.
     */
    public static JSONArray getAccountsList(HashSet accId)
    {
        return getAccountsList(accId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one {CLIENT_VALUE, SERVER_VALUE} pair per account that passes the filter.
     * CLIENT_VALUE is the account name run through the bundle, and SERVER_VALUE is its
     * O365_ACCOUNT_ID. If reading or building fails, the pairs collected so far are returned.
     */
    public static JSONArray getAccountsList(HashSet accId, ADSResourceBundle rb)
    {
        JSONArray accounts = new JSONArray();
        try
        {
            JSONArray O365Accounts = Office365Handler.getAccounts();
            for (int i = 0; i < O365Accounts.length(); i++)
            {
                JSONObject account = O365Accounts.getJSONObject(i);
                // A null or empty set, or one holding -1, selects every account. Otherwise only
                // listed ids pass. For example, {5L} keeps only account 5, and {5L, -1L} keeps
                // all. contains uses equals, so the set must hold the same boxed type as the ids
                // in the account JSON.
                if (accId == null || accId.isEmpty() || accId.contains(account.get("O365_ACCOUNT_ID")) || accId.contains(new Long(-1L)))
                {
                    JSONObject newAccnt = new JSONObject();
                    newAccnt.put("CLIENT_VALUE", rb.getString((String) account.get("O365_ACCOUNT")));
                    newAccnt.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
                    accounts.put(newAccnt);
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return accounts;
    }

    /**
     * Convenience overload with no delegated-account set. Account checks below are then skipped,
     * and only the user's allowed accounts drive the fallback.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId)
    {
        return getReportDetails(reportId, accountId, userId, null);
    }

    /**
     * Adds the default of including the management menu.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts)
    {
        return getReportDetails(reportId, accountId, userId, delegatedAccounts, true);
    }

    /**
     * Adds the default of null column ids, which is passed on to
     * ReportsActionHandler.getColumnParams.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, boolean includeRTMMenus)
    {
        return getReportDetails(reportId, accountId, userId, delegatedAccounts, includeRTMMenus, null);
    }

    /**
     * Adds the resource bundle of the given user, so texts come out in that user's language.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, boolean includeRTMMenus, List<Long> columnIds)
    {
       return getReportDetails(reportId, accountId, userId, delegatedAccounts, includeRTMMenus, columnIds, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Assembles REPORT_PARAMS, plus MANAGEMENT_MENU when requested, for one report as seen by one
     * user. The effective account is settled first, because the column, input, cache and warning
     * lookups that follow all depend on it. Any exception ends the work early and is logged. The
     * returned object may then be empty, or hold only the menu, since REPORT_PARAMS is stored
     * last.
     */
    public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, boolean includeRTMMenus, List<Long> columnIds, ADSResourceBundle rb)
    {
        JSONObject reportDetails = new JSONObject();
        try{
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // The account list is limited to the accounts that this user's delegation grants for
            // this report. Each entry carries SERVER_VALUE as its id, in the same shape
            // getAccountsList builds.
            JSONArray o365Accounts = Office365Handler.getAccountDetails(authObject.getAccountsVTsReports(reportId));
            // An empty but non-null set is filled in place with the allowed account ids. The
            // caller's own set is modified, and the check below then tests against it.
            if(delegatedAccounts != null && delegatedAccounts.size() == 0){
                for (int i = 0;i < o365Accounts.length(); i++) {
                    delegatedAccounts.add(o365Accounts.getJSONObject(i).getLong("SERVER_VALUE"));
                }
            }
            // A requested account outside the delegated set is dropped, unless -1 marks all
            // accounts as allowed. For example, delegated {3, 4} with accountId 7 gives null, so
            // the next line picks the first allowed account.
            if(delegatedAccounts !=null && !delegatedAccounts.contains(-1L) && accountId != null && !delegatedAccounts.contains(accountId))
            {
                accountId = null;
            }
            // Falls back to the first allowed account. With no allowed accounts, getJSONObject(0)
            // throws and the outer catch returns an empty result.
            accountId = accountId!=null? accountId :  o365Accounts.getJSONObject(0).getLong("SERVER_VALUE");
            DataObject dataObject = ReportHandler.getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");
            JSONObject reportParams = new JSONObject();
            reportParams.put("REPORT_TITLE", rb.getString((String) reportRow.get("DISPLAY_NAME")));
            reportParams.put("REPORT_DESC", rb.getString((String) reportRow.get("DESCRIPTION")));
            reportParams.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
            // A saved report always uses the account stored with its saved filter, which is the
            // custom-params row whose DB_FILTER_VALUE is not null. This overrides whatever account
            // was resolved above.
            if(reportParams.optBoolean("IS_SAVED_REPORT")){
                Criteria c = new Criteria(Column.getColumn("O365ReportCustomparams","REPORT_ID"), reportId, QueryConstants.EQUAL);
                c =  c.and(Column.getColumn("O365ReportCustomparams","DB_FILTER_VALUE"), null,QueryConstants.NOT_EQUAL);
                DataObject dobj = CommonUtil.getPersistenceLite().get("O365ReportCustomparams",c);
                Row row = dobj.getRow("O365ReportCustomparams");
                accountId =  (Long)row.get("O365_ACCOUNT_ID");
            }
            reportParams.put("O365_SERVICE", reportRow.get("O365_SERVICE"));
            // A DEPRECATION_STATUS of 2 or 3 marks the report deprecated. Such rows must carry
            // EXTENDED_PROPERTIES with a DEPRECATION_MESSAGE key. Otherwise parsing or getString
            // throws and the outer catch ends the method.
            if(reportRow.get("DEPRECATION_STATUS")!=null && (((int)reportRow.get("DEPRECATION_STATUS")==2) || (((int)reportRow.get("DEPRECATION_STATUS")==3))))
            {
                 reportParams.put("IS_DEPRECATED", true);
                 JSONObject extendedProperties = new JSONObject((String) reportRow.get("EXTENDED_PROPERTIES"));
                 String deprecationMessage = rb.getString(extendedProperties.getString("DEPRECATION_MESSAGE"));
                 String alternateReport = extendedProperties.optString("ALTERNATE_REPORT_NAME",null);
                 // The message may contain the placeholder $reportId$, which becomes the id of the
                 // named alternate report. For example, an alternate resolving to id 120 turns
                 // "$reportId$" into "120".
                 if(alternateReport!=null)
                 {
                     Long report_id = ReportHandler.getReportId(alternateReport);
                     deprecationMessage = deprecationMessage.replace("$reportId$",String.valueOf(report_id));
                 }
                 reportParams.put("DEPRECATION_MESSAGE",deprecationMessage);
            }
            // These four OBJECT_TYPE values mark audit-log reports. Any other type sets the flag
            // to false.
            List<String> unifiedAuditObjectType = Arrays.asList(new String[]{"UNIFIED_AUDIT_LOG", "ONEDRIVE_USER_ACTIVITY", "ADMIN_ACTIVITY_LOG", "YAMMER_AUDIT_LOG"});
            reportParams.put("IS_UNIFIED_AUDIT_REPORT", unifiedAuditObjectType.contains(reportRow.get("OBJECT_TYPE")));
            // Both calls use the final accountId, so they must stay after the account resolution
            // and the saved-report override above.
            JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId, columnIds);
            JSONArray reportInputs = getUIComponentDetails(reportId, userId, accountId);
            reportParams.put("HAS_GRAPH", reportRow.get("HAS_GRAPH"));
            if (reportInputs == null)
            {
                reportInputs = new JSONArray();
            }
            if(reportRow.get("CUSTOM_DESC")!=null)
            {
                reportParams.put("CUSTOM_DESC",reportRow.get("CUSTOM_DESC"));
            }
            // putOpt skips a null value. The fallback text from the bundle keeps ALL_HEADER
            // present when the row has none.
            reportParams.putOpt("ALL_HEADER", reportRow.get("ALL_HEADER") != null ? reportRow.get("ALL_HEADER") : rb.getString("o365.reports.export.browse_logo"));
            reportParams.put("REPORT_INPUTS", reportInputs);
            reportParams.put("ACCOUNTS", o365Accounts);
            reportParams.put("SELECTED_ACCOUNT", accountId);
            reportParams.put("COLUMN_DETAILS", columnParams);
            reportParams.put("RESTRICT_GENERATION", reportRow.get("RESTRICT_GENERATION"));
            String objectTypeDetails = (String)reportRow.get("OBJECT_TYPE_DETAILS");
            // optLong yields 0 when the cached account has no ADDED_TIME, and 0 turns the
            // data-availability note off. The note covers only the three last-activity and
            // inactivity object-type details listed here. It shows the tenant's added time in the
            // user's date format.
            Long tenantAddedTime = Office365Handler.getAccountsCache(accountId).optLong("ADDED_TIME");
            if(tenantAddedTime!=0 &&(objectTypeDetails.equalsIgnoreCase("DISTRIBUTION_LIST_LAST_ACTIVITY") ||objectTypeDetails.equalsIgnoreCase("INACTIVE_CONTACT")||objectTypeDetails.equalsIgnoreCase("INACTIVE_DISTRIBUTION_LIST_BY_TIME")))
            {
                reportParams.put("SHOW_TENANT_ADDED_TIME",true);
                String installedDate = TimeZoneHandler.getDateFormat(userId).format(new Date(tenantAddedTime));
                reportParams.put("DATA_AVAILABILITY",rb.getString("o365.report.mail_activity.data_available_from_date_of_tenant_added")+" ("+installedDate+").");
            }
            // Works out which report id the certificate check must look at. A report named in the
            // proxy map uses its proxy. For a saved report, the name looked up is the parent's. A
            // saved report without a proxy uses its parent's id, and any other report uses itself.
            Long proxyReportId = reportId;
            boolean isSavedReport = (boolean) reportRow.get("IS_SAVED_REPORT");
            String reportName = isSavedReport ? (String) reportRow.get("PARENT_REPORT_NAME") : (String) reportRow.get("REPORT_NAME");
            if(ReportHandler.getProxyReportMap().containsKey(reportName)){
                proxyReportId = ReportHandler.getProxyReportMap().get(reportName);
            }
            else if(isSavedReport){
                proxyReportId = ReportHandler.getReportId(reportName);
            }
            reportParams.put("ALLOW_FILTERED_REPORT",reportRow.get("ALLOW_FILTERED_REPORT"));

            JSONObject account = Office365Handler.getAccountsCache(accountId);
            JSONObject restApiCache = MSRestAPIHandler.getRestApiCache(accountId);
            // REST_REPORT is true when OBJECT_TYPE contains MS_GRAPH_REPORT. A null OBJECT_TYPE
            // would throw here.
            reportParams.put("REST_REPORT", ((String)reportRow.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT"));
            // A REST warning needs two things. First, the report must depend on the REST path: a
            // Graph report type, one of the named listener classes, a group-based report, or the
            // MSOnline listener when the environment lacks that module. Second, the account's
            // AZURE_AD_APP_STATUS must not enable REST calls. CLASS_NAME must be non-null for
            // these contains checks.
            boolean showRestWarning = (((String)reportRow.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT") ||
                    ((String)reportRow.get("CLASS_NAME")).contains("RoomUsageListener") ||
                    ((String)reportRow.get("CLASS_NAME")).contains("EventRestAPIListener") ||
                    isGroupDependent(reportRow) ||
                    (((String)reportRow.get("CLASS_NAME")).contains("MSOnlineListener") && !Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE")))
                    && !MSRestAPIHandler.restAPIEnabled(account.optString("AZURE_AD_APP_STATUS"));
            reportParams.put("SHOW_REST_WARNING", showRestWarning);
            if(reportParams.optBoolean("SHOW_REST_WARNING"))
            {
                // The enable option is offered when the account has no app status yet, or when its
                // status is REQUIRE_CONSENT in any case.
                reportParams.put("SHOW_REST_ENABLE", !account.has("AZURE_AD_APP_STATUS") || account.optString("AZURE_AD_APP_STATUS", null).equalsIgnoreCase("REQUIRE_CONSENT"));
                reportParams.put("O365_ACCOUNT", account.optString("O365_ACCOUNT", null));
                reportParams.put("HAS_GRAPH", false); //Section not required to be displayed on rest warning
            }
            else if(!restApiCache.has("APPLICATION_CERTIFICATE") && ReportHandler.isOnlyCBAAppTokenBasedReport(proxyReportId)) {
               reportParams.put("SHOW_APP_CERTIFICATE_WARNING", true);
            }
            // An account cache entry without ACCOUNT_NAME counts as having no service account.
            // This feeds the service-account warning further down.
            boolean noAccount = !account.has("ACCOUNT_NAME");
            if(includeRTMMenus)
            {
                // getReportsManagementMenu returns null when the user may run none of the tasks.
                // The key then holds null.
                reportDetails.put("MANAGEMENT_MENU", getReportsManagementMenu(reportRow.getAsJSON(), userId, accountId));
            }
                if (reportRow.get("EXTENDED_PROPERTIES") != null) {
                    JSONObject extProps = new JSONObject((String) reportRow.get("EXTENDED_PROPERTIES"));
                    // The premium-license warning is judged only after the LICENSE_DETAILS report
                    // has a generation row with status SUCCESS for this account. Before that, the
                    // flag is left out entirely rather than set to false.
                    if (extProps.optBoolean("REQUIRES_AAD_PREMIUM_LICENSE")) {
                        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), ReportHandler.getReportId("LICENSE_DETAILS"), QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
                        if (!CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria).isEmpty()) {
                            JSONObject obj = Office365Handler.isLicenseAvailable(accountId, new String[]{"AAD_PREMIUM", "AAD_PREMIUM_P2"}, false);
                            // The warning is shown only when a license result exists and holds
                            // neither AAD_PREMIUM nor AAD_PREMIUM_P2. A null result from
                            // isLicenseAvailable gives false.
                            reportParams.put("SHOW_AAD_PREMIUM_WARNING",(obj != null && !obj.optBoolean("AAD_PREMIUM") && !obj.optBoolean("AAD_PREMIUM_P2")));
                        }
                    }
                    if(extProps.optBoolean("AZURE_CHINA_NOT_SUPPORTED")){
                        // The account must carry AZURE_ENVIRONMENT when this property is set,
                        // because getString throws on a missing key.
                        if(account.getString("AZURE_ENVIRONMENT").equalsIgnoreCase(Environment.azureChina.getEnvironmentName())){
                            reportParams.put("SHOW_CHINA_TENANT_WARNING",true);
                        }
                    }
                    // The service-account message is added only when there is no service account.
                    // SERVICE_ACCOUNT_NEEDED, when present, replaces the generic
                    // SHOW_SERVICE_ACCOUNT_WARNING flag.
                    if (noAccount && extProps.has("SERVICE_ACCOUNT_WARNING_MESSAGE")) {
                        reportParams.put("SERVICE_ACCOUNT_WARNING_MESSAGE",rb.getString(extProps.getString("SERVICE_ACCOUNT_WARNING_MESSAGE")));
                        if (extProps.has("SERVICE_ACCOUNT_NEEDED")) {
                            reportParams.put("SERVICE_ACCOUNT_NEEDED", extProps.getBoolean("SERVICE_ACCOUNT_NEEDED"));
                        } else {
                            reportParams.put("SHOW_SERVICE_ACCOUNT_WARNING", true);
                        }
                    }
                }
                reportDetails.put("REPORT_PARAMS", reportParams);
            }
            catch(Exception e){
            out.log(Level.INFO, e.getMessage(), e);
        }
        return reportDetails;
    }
    
    /**
     * Tells whether a report depends on group data, recursively. It is true when the report's base
     * table is O365Groups or O365GroupMembers. It is also true when its proxy report, its parent
     * report, or any report listed as dependent on it in O365ReportRelation is group-based.
     * Recursion ends only where each chain of proxy, parent and dependent links ends.
     * BASE_TABLE_NAME must be non-null.
     */
    public static boolean isGroupDependent(Row reportRow) throws DataAccessException{

        if(reportRow.get("BASE_TABLE_NAME").equals("O365Groups") || reportRow.get("BASE_TABLE_NAME").equals("O365GroupMembers")){
            return true;
        }

        if(reportRow.get("PROXY_REPORT_NAME")!=null){
            DataObject dObj = ReportHandler.getReportDetails((String) reportRow.get("PROXY_REPORT_NAME"));
            Row row = dObj.getFirstRow("O365Reports");
            if(isGroupDependent(row)){
                return true;
            }

        }

        if(reportRow.get("PARENT_REPORT_NAME")!=null){
            DataObject dObj = ReportHandler.getReportDetails((String) reportRow.get("PARENT_REPORT_NAME"));
            Row row = dObj.getFirstRow("O365Reports");
            if(isGroupDependent(row)){
                return true;
            }
        }
        // Build Select query
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Reports"));
        sq.addSelectColumn(Column.getColumn("O365Reports","REPORT_ID"));
        sq.addSelectColumn(Column.getColumn("O365ReportRelation","DEPENDENT_REPORT_ID"));
        sq.addSelectColumn(Column.getColumn("O365ReportRelation","REPORT_ID"));
        // The inner join returns rows only for reports that have at least one relation row. A
        // report with none skips the loop and yields false.
        Join ReportRelationJoin = new Join("O365Reports", "O365ReportRelation", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        sq.addJoin(ReportRelationJoin);
        Criteria c = new Criteria(Column.getColumn("O365Reports","REPORT_ID"), reportRow.get("REPORT_ID"),QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);


        Iterator rows = dataObject.getRows("O365ReportRelation");
        boolean isDependent = false;
        while(rows.hasNext()){
            Row currRow = (Row)rows.next();
            DataObject childReport = ReportHandler.getReportDetails((Long) currRow.get("DEPENDENT_REPORT_ID"));
            Row row = childReport.getFirstRow("O365Reports");
            // Once isDependent is true, || short-circuits, so the remaining dependent reports are
            // not looked up.
            isDependent = isDependent || isGroupDependent(row);
        }
        return isDependent;
    }

    /**
     * The cache is loaded on first use. If the query finds nothing, the list stays empty and the
     * query runs again on every call.
     */
    public static boolean reportHasPrivacySetting(Long reportId)
    {
        if(privacySettingAffectedReports.isEmpty())
        {
            getPrivacySettingAffectedReports();
        }
        if(privacySettingAffectedReports.contains(reportId))
        {
            return true;
        }
        return false;
    }

    /**
     * Fills privacySettingAffectedReports with the ids of reports that call any REST API path
     * named in the list. Ids are appended, never replaced. A report linked to several matching
     * paths is added once per match, which does not change contains checks. Failures are logged
     * and leave whatever ids were added before the error.
     */
    public static void getPrivacySettingAffectedReports()
    {
        List<String> affectedApis = Arrays.asList("GET_EMAIL_ACTIVITY_USER_DETAIL","GET_EMAIL_APP_USAGE_USER_DETAIL","GET_O365_ACTIVE_USER_DETAIL_PERIOD_D180","GET_O365_ACTIVE_USER_DETAIL","GET_O365_ACTIVATIONS_USER_DETAIL","GET_ONE_DRIVE_ACTIVITY_USER_DETAIL","GET_ONE_DRIVE_USAGE_ACCOUNT_DETAIL","GET_SKYPE_ACTIVITY_USER_DETAIL","GET_SKYPE_ACTIVITY_USER_DETAIL","GET_SKYPE_DEVICE_USAGE_USER_DETAIL","GET_YAMMER_ACTIVITY_USER_DETAIL","GET_YAMMER_DEVICE_USAGE_USER_DETAIL","GET_YAMMER_GROUPS_ACTIVITY_DETAIL","GET_TEAMS_USER_ACTIVITY_USER_DETAIL","GET_TEAMS_DEVICE_USAGE_USER_DETAIL","GET_O365_GROUPS_ACTIVITY_DETAIL","GET_TEAMS_USER_ACTIVITY_USER_DETAIL");
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportRestAPIs"));

            // Even though this is a left join, the IN criterion on the joined path name drops
            // report rows that have no path. Only matching reports come back.
            query.addJoin(new Join("O365ReportRestAPIs","O365RestAPIURLPaths",new String[]{"REST_API_URL_PATH_ID"},new String[]{"REST_API_URL_PATH_ID"}, Join.LEFT_JOIN));

            query.addSelectColumn(Column.getColumn("O365ReportRestAPIs","REPORT_ID"));
            query.addSelectColumn(Column.getColumn("O365RestAPIURLPaths","REST_API_URL_PATH_NAME"));

            Criteria colCriteria = new Criteria(Column.getColumn("O365RestAPIURLPaths","REST_API_URL_PATH_NAME"), affectedApis.toArray(), QueryConstants.IN);
            query.setCriteria(colCriteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The raw connection and data set must be released. The finally block below does that
            // whether or not the query succeeds.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next())
            {
                privacySettingAffectedReports.add(dataSet.getAsLong("REPORT_ID"));
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Returns the report's management menus, ordered by execution count and priority, along with the frequent task menu
     *
     * @param reportDetails the report row as JSON
     * @param userId a long value of user id
     * @param accountId the O365 account id
     * @return a JSON object which contains the menus and the frequent task menu, or null if no task is allowed
     */
    public static JSONObject getReportsManagementMenu(JSONObject reportDetails,  Long userId,  Long accountId)
    {
        JSONObject rtmObj = null;
        JSONArray reportsMgmtMenu = null;
        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            // All menus are read once, for every object type. The join with O365ManagementTracking
            // supplies how often each task ran, and filtering happens in memory below.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportMgmtActionMenus"));
            sq.addJoin(new Join("O365ReportMgmtActionMenus", "O365MgmtTasks", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("O365MgmtTasks", "O365ManagementTracking", new String[]{"TASK_NAME"}, new String[]{"MGMT_NAME"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("O365ReportMgmtActionMenus", "O365MgmtTaskVsObjectType", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            // Tasks run most often come first (EXECUTED_COUNT descending), and ties fall back to
            // ascending PRIORITY. This order decides which task becomes FREQUENT_TASK_MENU.
            sq.addSortColumn(new SortColumn(Column.getColumn("O365ManagementTracking", "EXECUTED_COUNT"), false));
            sq.addSortColumn(new SortColumn(Column.getColumn("O365ReportMgmtActionMenus", "PRIORITY"), true));
            sq.addSelectColumn(Column.getColumn("O365ReportMgmtActionMenus", "*"));
            sq.addSelectColumn(Column.getColumn("O365MgmtTaskVsObjectType", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // The report's row JSON uses lower-case keys, hence object_type and
            // object_type_details. A menu row matches only when both values are equal.
            Criteria objTypeCrit = new Criteria(Column.getColumn("O365ReportMgmtActionMenus", "OBJECT_TYPE"), reportDetails.optString("object_type", null), QueryConstants.EQUAL);
            objTypeCrit = objTypeCrit.and(new Criteria(Column.getColumn("O365ReportMgmtActionMenus", "OBJECT_TYPE_DETAILS"), reportDetails.optString("object_type_details", null), QueryConstants.EQUAL));
            Iterator<Row> topMenuRows = dataObject.getRows("O365ReportMgmtActionMenus", objTypeCrit);
            while(topMenuRows.hasNext())
            {
                Row topMenuRow = topMenuRows.next();
                JSONObject topMenuObj = DBUtil.rowToJson(topMenuRow);
                JSONArray tasksArray = null;
                // A row's child task rows are the rows whose PARENT_MENU_ID is its MENU_ID, read
                // in the sort order above.
                Iterator<Row> taskRows = dataObject.getRows("O365ReportMgmtActionMenus", new Criteria(Column.getColumn("O365ReportMgmtActionMenus", "PARENT_MENU_ID"), topMenuRow.get("MENU_ID"), QueryConstants.EQUAL));
                while(taskRows.hasNext())
                {
                    Row taskRow = taskRows.next();
                    // Each task is checked against the current user's permissions for this
                    // account. The result containers are created only when the first task is
                    // allowed, so rtmObj stays null when no task passes.
                    if(HDTAuthHandler.getAuthObject().isTaskAllowed((Long) taskRow.get("TASK_ID"),accountId))
                    {
                        if(reportsMgmtMenu == null)
                        {
                            reportsMgmtMenu = new JSONArray();
                        }
                        if(rtmObj == null)
                        {
                            rtmObj = new JSONObject();
                        }
                        if(tasksArray == null)
                        {
                            tasksArray = new JSONArray();
                        }

                        JSONObject taskRowObj = DBUtil.rowToJson(taskRow);
                        Criteria idCrit = new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "OBJECT_TYPE"), reportDetails.optString("object_type", null), QueryConstants.EQUAL);
                        idCrit = idCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "OBJECT_TYPE_DETAILS"), reportDetails.optString("object_type_details", null), QueryConstants.EQUAL));
                        idCrit = idCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "TASK_ID"), taskRow.get("TASK_ID"), QueryConstants.EQUAL));
                        // Where a task has an entry for this object type in
                        // O365MgmtTaskVsObjectType, that entry adds the table and column that
                        // identify the target objects.
                        Row idInfoRow = dataObject.getRow("O365MgmtTaskVsObjectType", idCrit);
                        if(taskRowObj.has("MENU_DISPLAY_NAME")){
                            String i18nVal = taskRowObj.optString("MENU_DISPLAY_NAME", null);
                            taskRowObj.put("MENU_DISPLAY_NAME", rb.getString(i18nVal));
                        }
                        if(idInfoRow != null)
                        {
                            taskRowObj.put("ID_TABLE_NAME", idInfoRow.get("ID_TABLE_NAME"));
                            taskRowObj.put("ID_COLUMN_NAME", idInfoRow.get("ID_COLUMN_NAME"));
                        }
                        tasksArray.put(taskRowObj);
                        // The first allowed task in sort order becomes the frequent task. It is
                        // the same JSON object that sits in the task list, so later changes to one
                        // show in both.
                        if(!rtmObj.has("FREQUENT_TASK_MENU"))
                        {
                            rtmObj.put("FREQUENT_TASK_MENU", taskRowObj);
                        }
                    }
                }
                // A top menu is kept only if it has at least one allowed task. Any matching row
                // with no allowed children is left out here.
                if(tasksArray!=null && tasksArray.length()!=0) {
                    topMenuObj.putOpt("SUB_MENU", tasksArray);
                    reportsMgmtMenu.put(topMenuObj);
                }
            }
            if(rtmObj != null)
            {
                rtmObj.put("MENUS", reportsMgmtMenu);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return rtmObj;
    }

    /**
     * Adds START_TIME and END_TIME, in epoch milliseconds, to every time-period input of the
     * report. These values preset the date range. A failure part-way is logged, and the components
     * handled so far keep their times.
     */
    public static JSONArray getUIComponentDetails(Long reportId, Long userId, Long accountId)
    {
        JSONArray uiComponents = getUIComponents(reportId,  false);
        try {

            if (uiComponents != null) {
                for (int i = 0; i < uiComponents.length(); i++) {
                    JSONObject componentModel = uiComponents.getJSONObject(i);
                    // TIME_PERIOD inputs reuse the period of the last generation when it can be
                    // read. Otherwise DEFAULT_VALUE days back from today is used.
                    if (componentModel.has("TIME_PERIOD") && componentModel.getBoolean("TIME_PERIOD")) {
                        JSONObject dateTime = getLastGeneratedTimePeriod(reportId, userId, accountId);
                        if (dateTime != null) {
                            componentModel.put("START_TIME", dateTime.getLong("START_TIME"));
                            componentModel.put("END_TIME", dateTime.getLong("END_TIME"));
                        } else { // fall back to the component's default number of days
                            Long defaultValue = componentModel.getLong("DEFAULT_VALUE");
                            // Integer division by 86,400,000 cuts the current time down to UTC
                            // midnight, and DEFAULT_VALUE whole days are then subtracted. For
                            // example, 7 at 10:00 UTC gives midnight seven days earlier. Because
                            // DEFAULT_VALUE is a Long, the day product is computed in long
                            // arithmetic. END_TIME is set a full day ahead of now.
                            componentModel.put("START_TIME", System.currentTimeMillis() / (1000 * 60 * 60 * 24) * (1000 * 60 * 60 * 24) - defaultValue * (1000 * 60 * 60 * 24));
                            componentModel.put("END_TIME", System.currentTimeMillis() + 86400000); //86400000 represents 24 hours
                        }
                    } else if (componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")) {
                        Long defaultValue = componentModel.getLong("DEFAULT_VALUE");
                        componentModel.put("START_TIME", System.currentTimeMillis() / (1000 * 60 * 60 * 24) * (1000 * 60 * 60 * 24) - defaultValue * (1000 * 60 * 60 * 24));
                        componentModel.put("END_TIME", System.currentTimeMillis() + 86400000);
                    }
                    uiComponents.put(i, componentModel);
                }
            }
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage(), e);
        }
        return uiComponents;
    }

    /**
     * Reads the date range of the last generation from the stored command parameters. It returns
     * null when there is no row, the value is empty, or either StartDate or EndDate is missing.
     * Errors are logged.
     */
    private static JSONObject getLastGeneratedTimePeriod(Long reportId, Long userId, Long accountId) {

        JSONObject dateTime = null;
        try {
            String tableName = "O365ReportCustomParams";
            // When this user has no generation id for the report and account, the saved parameters
            // of the default admin user are read instead.
            userId =  ReportHandler.getGenerationId(reportId, userId, accountId) != null ? userId : RoleHandler.getDefaultAdminUserId();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow(tableName);
                if(r.get("CMDLET_PARAM_VALUE")!=null && !((String)r.get("CMDLET_PARAM_VALUE")).isEmpty()) {
                    String param = (String) r.get("CMDLET_PARAM_VALUE");
                    if(param.indexOf("StartDate")!=-1 && param.indexOf("EndDate")!=-1) {
                        dateTime = new JSONObject();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
                        // The pattern MM/dd/yyyy HH:mm:ss a is 22 characters long: 10 for the
                        // date, a space, 8 for the time, a space and 2 for the marker. Each value
                        // is read as the 22 characters that start one character after its key.
                        // That is offset 10 for StartDate (9 letters) and offset 8 for EndDate (7
                        // letters).
                        dateTime.put("START_TIME", sdf.parse(param.substring(param.indexOf("StartDate") + 10, param.indexOf("StartDate") + 32)).getTime());
                        dateTime.put("END_TIME", sdf.parse(param.substring(param.indexOf("EndDate") + 8, param.indexOf("EndDate") + 30)).getTime());
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return dateTime;

    }

    /**
     * Returns the saved filter of a saved report. This is DB_FILTER_VALUE of the first
     * custom-params row for the report that has a filter, parsed into a JSON array. Database
     * errors reach the caller.
     */
    public static JSONArray getSavedReportCriteria(Long reportId) throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams","REPORT_ID"), reportId, QueryConstants.EQUAL);
        c =  c.and(new Criteria(Column.getColumn("O365ReportCustomParams","DB_FILTER_VALUE"), null,QueryConstants.NOT_EQUAL));
        DataObject dobj = CommonUtil.getPersistenceLite().get("O365ReportCustomParams",c);
        Row row = dobj.getFirstRow("O365ReportCustomParams");
        return JSONUtil.parseToJSONArray(row.get("DB_FILTER_VALUE").toString());
    }

    /**
     * Uses the default resource bundle for the labels.
     */
    public static JSONArray getUIComponents(Long reportId, Boolean avoidUserData)
    {
    	return getUIComponents(reportId, avoidUserData, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds one JSON object per distinct COMPONENT_TYPE of a report. Rows are read in ORDER_ID,
     * then COMPONENT_NAME order. A null reportId reads the components of all reports. Errors are
     * logged, and the components built so far are returned.
     */
    public static JSONArray getUIComponents(Long reportId, Boolean avoidUserData, ADSResourceBundle rb)
    {
        JSONArray components = new JSONArray();
        try
        {
            Criteria crit = null;
            if(reportId!=null)
            {
                crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
            query.setCriteria(crit);
            // When the VT V2 feature is off and the report is not supported by V1, VT_UPN_FILTER
            // components are excluded. This relies on the report criterion already being set,
            // which reportId != null guarantees.
            if(reportId!=null && !FeatureUtil.isVTV2FeatureEnabled() && FeatureUtil.VTV2FeatureHandler.isV1VTNotSupportedReport(reportId))
            {
                query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "VT_UPN_FILTER", QueryConstants.NOT_EQUAL)));
            }
            // The left join supplies COLUMN_DATA_TYPE for components bound to a column. Components
            // without one still come back.
            query.addJoin(new Join("O365ReportUIComponents", "O365ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
            List<SortColumn> sortColumnList = new ArrayList<>();
            sortColumnList.add(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
            sortColumnList.add(new SortColumn("O365ReportUIComponents", "COMPONENT_NAME", true));
            query.addSortColumns(sortColumnList);
            DataObject dObj =  CommonUtil.getPersistence().get(query);
            if(!dObj.isEmpty())
            {
                Iterator iterator = dObj.getRows("O365ReportUIComponents");
                while (iterator.hasNext()) {
                    Row comRow = (Row) iterator.next();
                    // Rows that share a COMPONENT_TYPE merge into one component. The first row
                    // creates it, and each later row extends it below. For example, two
                    // UPN_FILTERS rows with columns 11 and 12 give one component with COLUMN_ID
                    // [11, 12] and one name-to-column entry per row.
                    JSONObject existingComponent = com.calvodex.ads.fw.util.JSONUtil.getJSONObject(components,"COMPONENT_TYPE",comRow.get("COMPONENT_TYPE"));
                    if (existingComponent == null) {
                        JSONObject currentComponent = DBUtil.rowToJson(comRow);
                        // Label prefix and suffix are translated through the bundle when present,
                        // and set to an empty string when absent.
                        currentComponent.put("COMPONENT_LABEL_PREFIX", currentComponent.has("COMPONENT_LABEL_PREFIX") ? rb.getString(currentComponent.optString("COMPONENT_LABEL_PREFIX", null)) : "");
                        currentComponent.put("COMPONENT_LABEL_SUFFIX", currentComponent.has("COMPONENT_LABEL_SUFFIX") ? rb.getString(currentComponent.optString("COMPONENT_LABEL_SUFFIX", null)) : "");
                        // For EMPTY and DUPLICATE inputs, the attributes the user last picked are
                        // preselected, unless avoidUserData is set. An empty JSON result means
                        // nothing was picked.
                        if((currentComponent.optString("COMPONENT_TYPE", null).equalsIgnoreCase("EMPTY") || currentComponent.optString("COMPONENT_TYPE", null).equalsIgnoreCase("DUPLICATE")) && !avoidUserData) {
                            JSONObject uicomp = ReportsActionHandler.getLastSelectedAttributes(reportId);
                            if(!uicomp.toString().equalsIgnoreCase("{}"))
                            {
                                currentComponent.put("SEL_COL_NAMES",uicomp.get("NAMES_SELECTED"));
                                currentComponent.put("SEL_COL_IDS", uicomp.get("COLUMNS_SELECTED"));
                            }
                        }
                        else if (currentComponent.optString("COMPONENT_TYPE", null).equalsIgnoreCase("UPN_FILTERS")) {
                            // For these types, COLUMN_ID becomes an array from the start, so later
                            // merged rows can append their ids with accumulate.
                            currentComponent.put("COLUMN_ID", new JSONArray().put(currentComponent.getLong("COLUMN_ID")));
                            currentComponent.put("COMPONENT_NAME", "UPN_FILTERS");
                        } else if (currentComponent.optString("COMPONENT_TYPE", null).equalsIgnoreCase("VT_UPN_FILTER")) {
                            currentComponent.put("COLUMN_ID", new JSONArray().put(currentComponent.getLong("COLUMN_ID")));
                            if(currentComponent.optString("COMPONENT_NAME", null).startsWith("VT_UPN_FILTER")) //if the component name is VT_UPN_FILTER or VT_UPN_FILTER1 or VT_UPN_FILTER2 everything same should be displayed
                            {
                                currentComponent.put("COMPONENT_NAME", "VT_UPN_FILTER");
                            }
                        } else if (currentComponent.optString("COMPONENT_TYPE", null).equalsIgnoreCase("COUNT")) {
                            currentComponent.put("COLUMN_ID", new JSONArray().put(currentComponent.getLong("COLUMN_ID")));
                        }
                        // A flag named after the type itself is set to true. For example, a
                        // LICENSES component also carries LICENSES: true.
                        currentComponent.put(currentComponent.optString("COMPONENT_TYPE", null), true);
                        if (comRow.get("COLUMN_ID") != null) {
                            Row propertiesRow = dObj.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), comRow.get("COLUMN_ID"), QueryConstants.EQUAL));
                            currentComponent.put("COLUMN_DATA_TYPE", propertiesRow.get("COLUMN_DATA_TYPE"));
                        }
                        // Adds the pop-up tabs, title and generation flag for the types that
                        // updateComponentProperties handles. Other types pass through unchanged.
                        updateComponentProperties(currentComponent, rb);
                        // Maps each COMPONENT_NAME to its COLUMN_ID. The merge path below adds one
                        // entry per further row of the same type.
                        currentComponent.put("COMPONENT_NAME_VS_COLUMN_ID", new JSONObject().put((String) comRow.get("COMPONENT_NAME"), comRow.get("COLUMN_ID")));
                        components.put(currentComponent);
                        continue;
                    }
                    // For a merged row, COMPONENT_NAME takes the latest row's name before
                    // updateComponentProperties runs, so that row's name picks the tab it may add.
                    // accumulate turns a single COLUMN_ID into an array holding both values, or
                    // appends to an existing array.
                    existingComponent.put("COMPONENT_NAME_VS_COLUMN_ID", existingComponent.getJSONObject("COMPONENT_NAME_VS_COLUMN_ID").put((String) comRow.get("COMPONENT_NAME"), comRow.get("COLUMN_ID")));
                    existingComponent.put("COMPONENT_NAME", comRow.get("COMPONENT_NAME"));
                    existingComponent.put("COMPONENT_LABEL_PREFIX", existingComponent.has("COMPONENT_LABEL_PREFIX") ? rb.getString(existingComponent.optString("COMPONENT_LABEL_PREFIX", null)) : "");
                    existingComponent.put("COMPONENT_LABEL_SUFFIX", existingComponent.has("COMPONENT_LABEL_SUFFIX") ? rb.getString(existingComponent.optString("COMPONENT_LABEL_SUFFIX", null)) : "");
                    updateComponentProperties(existingComponent, rb);
                    existingComponent.accumulate("COLUMN_ID", comRow.get("COLUMN_ID"));
                }
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return components;
    }

    /**
     * Adds pop-up selection settings to three kinds of component: UPN_GROUP_FILTER, LICENSES, and
     * EMPTY or DUPLICATE. Each gets tabs with request settings, columns and default criteria, plus
     * a TITLE and ALLOW_GENERATION. Any other type is left as it is.
     */
    public static void updateComponentProperties(JSONObject component, ADSResourceBundle rb) throws Exception {

        if(component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("UPN_GROUP_FILTER"))
        {
            // The target type is the component name up to its first digit. For example,
            // EXCHANGE_GROUPS_FILTER1 becomes EXCHANGE_GROUPS_FILTER.
            String targetType = component.optString("COMPONENT_NAME", null).split("[0-9]")[0];
            JSONArray tabs = component.has("TABS")?component.getJSONArray("TABS"):new JSONArray();
            // A tab is added only when none with the same name exists yet. DOMAIN_FILTER and
            // UPN_FILTER map to a DOMAINS tab, and anything else to GROUPS. This lets one merged
            // component gather one tab of each kind without duplicates.
            if((com.calvodex.ads.fw.util.JSONUtil.getJSONObject(tabs, "NAME", (targetType.equalsIgnoreCase("DOMAIN_FILTER") || targetType.equalsIgnoreCase("UPN_FILTER"))?"DOMAINS":"GROUPS"))==null) {
                JSONObject tab = new JSONObject();
                JSONObject params = new JSONObject();
                String tableSetterName = null;
                // The domains tab is the active tab. Its default criterion leaves out domains
                // whose STATUS is Unverified.
                if (targetType.equalsIgnoreCase("DOMAIN_FILTER") || targetType.equalsIgnoreCase("UPN_FILTER")) {
                    tab.put("ICON", "icn-domain");
                    tab.put("ACTIVE", true);
                    tab.put("NAME", "DOMAINS");
                    tab.put("URL", "/RestAPI/WC/Reports");
                    tab.put("OPERATION_NAME", "getPopUpSelection");
                    tab.put("TARGET_TYPE", targetType);
                    tab.put("DISPLAY_NAME", rb.getString("o365.common.popup_client_value.domains"));
                    tab.put("TABLE_HEIGHT", "265");
                    tab.put("PREVIEW_TABLE_HEIGHT", "322");
                    JSONObject criteria = new JSONObject();
                    criteria.put("COLUMN_NAME", "STATUS");
                    criteria.put("VALUE", "Unverified");
                    criteria.put("QUERY_CONSTANT", QueryConstants.NOT_EQUAL);
                    params.put("DEFAULT_CRITERIA_MAP", new JSONArray().put(criteria));
                    params.put("LOADING_CONTAINER_HEIGHT", "295");
                    params.put("NO_DATA_CONTAINER", "295");
                    params.put("TARGET_TYPE", targetType);
                    params.put("REPORT_NAME", "O365_DOMAINS");
                    params.put("ALLOW_REPORT_GENERATION", true);
                    tableSetterName = "DOMAIN_FILTER";
                } else {
                    tab.put("ICON", "icn-group-black");
                    tab.put("NAME", "GROUPS");
                    tab.put("URL", "/RestAPI/WC/Reports");
                    tab.put("OPERATION_NAME", "getPopUpSelection");
                    tab.put("TARGET_TYPE", targetType);
                    tab.put("DISPLAY_NAME", rb.getString("o365.common.popup_client_value.groups"));
                    tab.put("TABLE_HEIGHT", "250");
                    tab.put("PREVIEW_TABLE_HEIGHT", "296");
                    params.put("LOADING_CONTAINER_HEIGHT", "295");
                    params.put("NO_DATA_CONTAINER", "295");
                    params.put("TARGET_TYPE", targetType);
                    params.put("REPORT_NAME", "ALL_GROUPS");
                    params.put("COLUMN_NAME_FOR_DOMAIN_DELEGATION", "EMAIL_ADDRESS");
                    JSONArray dependantReportIds = new JSONArray();
                    Long allGroupReportId = ReportHandler.getReportId("ALL_GROUPS");
                    Long groupMembersReportId = ReportHandler.getReportId("GROUP_MEMBERS");
                    if (allGroupReportId != null) {
                        dependantReportIds.put(allGroupReportId);
                    }
                    if (groupMembersReportId != null) {
                        dependantReportIds.put(groupMembersReportId);
                    }
                    params.put("DEPENDANT_REPORT_IDS", dependantReportIds);
                    // The default group-type criterion depends on the target type.
                    // EXCHANGE_GROUPS_FILTER allows two mail group types, while the UPN and email
                    // variants also allow Microsoft 365 and security groups. Every other target
                    // leaves out dynamic distribution groups and uses the ALL_GROUPS table setter.
                    if (targetType.equalsIgnoreCase("EXCHANGE_GROUPS_FILTER")) {
                        JSONObject criteria = new JSONObject();
                        criteria.put("COLUMN_NAME", "GROUP_TYPE");
                        criteria.put("VALUE", "DistributionList,MailEnabledSecurity");
                        criteria.put("QUERY_CONSTANT", QueryConstants.IN);
                        params.put("DEFAULT_CRITERIA_MAP", new JSONArray().put(criteria));
                        tableSetterName = "EXCHANGE_GROUPS";

                    } else if (targetType.equalsIgnoreCase("EXCHANGE_GROUPS_UPN_FILTER") || targetType.equalsIgnoreCase("EXCHANGE_GROUPS_EMAIL_FILTER")) {
                        JSONObject criteria = new JSONObject();
                        criteria.put("COLUMN_NAME", "GROUP_TYPE");
                        criteria.put("VALUE", "DistributionList,MailEnabledSecurity,Microsoft 365 Group,Security");
                        criteria.put("QUERY_CONSTANT", QueryConstants.IN);
                        params.put("DEFAULT_CRITERIA_MAP", new JSONArray().put(criteria));
                        tableSetterName = "EXCHANGE_GROUPS";
                    }
                    else {
                        tableSetterName = "ALL_GROUPS";
                        JSONObject criteria = new JSONObject();
                        criteria.put("COLUMN_NAME", "GROUP_TYPE");
                        criteria.put("VALUE", "DynamicDistributionGroup");
                        criteria.put("QUERY_CONSTANT", QueryConstants.NOT_EQUAL);
                        params.put("DEFAULT_CRITERIA_MAP", new JSONArray().put(criteria));
                    }
                }
                // These three parameters apply to both tab kinds.
                params.put("HIDE_FILTER", true);
                params.put("HIDE_ADD_REMOVE", true);
                params.put("ALLOW_REPORT_GENERATION", true);

                // The tab's columns come from the table setter chosen above, either DOMAIN_FILTER,
                // EXCHANGE_GROUPS or ALL_GROUPS.
                JSONArray columns = TableSetterHandler.getUserColumnDetailsForTableId(Long.valueOf(TableSetterHandler.getTableIDFromName(tableSetterName)),null,false,false,rb);
                params.put("ALL_COLUMNS", columns);

                tab.put("PARAMS", params);
                tabs.put(tab);
            }
            component.put("TABS", tabs);
            // Only DOMAIN_FILTER gets the domains-only title. UPN_FILTER, although it uses the
            // domains tab, gets the domains-or-groups title. On merged components, the row handled
            // last decides the title.
            component.put("TITLE", rb.getString(targetType.equalsIgnoreCase("DOMAIN_FILTER")?"o365.common.popup_client_value.domains":"o365.common.popup_client_value.domains_or_groups"));
            component.put("ALLOW_GENERATION", true);
        }
        else if(component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("LICENSES"))
        {
            JSONObject tab = new JSONObject();
            tab.put("ACTIVE", true);
            tab.put("NAME", "LICENSE_DETAILS");
            tab.put("TARGET_TYPE", "LICENSES");
            tab.put("URL", "/RestAPI/WC/Reports");
            tab.put("OPERATION_NAME", "getPopUpSelection");
            tab.put("DISPLAY_NAME",  component.optString("COMPONENT_LABEL_PREFIX", null));
            tab.put("TABLE_HEIGHT", "274");

            JSONObject params = new JSONObject();
            params.put("HIDE_FILTER", true);
            params.put("HIDE_ADD_REMOVE", true);
            params.put("DEPENDANT_REPORT_IDS",new JSONArray().put(ReportHandler.getReportId("LICENSE_DETAILS")));
            params.put("REPORT_ID",component.get("REPORT_ID"));
            params.put("TARGET_TYPE", "LICENSES");

            JSONArray columns = new JSONArray();
            JSONObject column = new JSONObject();
            column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.reports.col_name.services"));
            column.put("COLUMN_NAME", "SERVICE_NAME");
            column.put("COLUMN_ID", 1);
            column.put("IS_SEARCH_COLUMN", true);
            column.put("IS_VISIBLE", true);
            column.put("IS_PREVIEW", true);
            column.put("CLIENT_VALUE", rb.getString("o365.reports.col_name.services"));
            columns.put(column);
            column = new JSONObject();
            column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.reports.col_name.licenses"));
            column.put("COLUMN_NAME", "LICENSE_NAME");
            column.put("COLUMN_ID", 2);
            column.put("IS_SEARCH_COLUMN", true);
            column.put("IS_VISIBLE", true);
            column.put("IS_PREVIEW", true);
            column.put("CLIENT_VALUE", rb.getString("o365.reports.col_name.licenses"));
            columns.put(column);
            params.put("ALL_COLUMNS", columns);

            tab.put("PARAMS", params);
            component.put("TABS", new JSONArray().put(tab));
            component.put("TITLE", component.optString("COMPONENT_LABEL_PREFIX", null));
            component.put("ALLOW_GENERATION", true);
        }
        else if(component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("EMPTY") || component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("DUPLICATE"))
        {
            JSONObject tab = new JSONObject();
            tab.put("ACTIVE", true);
            tab.put("NAME", component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("EMPTY")?"EMPTY_ATTRIBUTES":"DUPLICATE_ATTRIBUTES");
            tab.put("TARGET_TYPE", component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("EMPTY")?"EMPTY":"DUPLICATE");
            tab.put("URL", "/RestAPI/WC/Reports");
            tab.put("OPERATION_NAME", "getPopUpSelection");
            tab.put("DISPLAY_NAME",  component.optString("COMPONENT_LABEL_PREFIX", null));
            tab.put("TABLE_HEIGHT", "295");
            tab.put("PREVIEW_TABLE_HEIGHT", "335");

            JSONArray columns = new JSONArray();
            JSONObject column = new JSONObject();
            column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.common.text.attribute_name"));
            column.put("COLUMN_NAME", "COLUMN_NAME");
            column.put("COLUMN_ID", 1);
            column.put("IS_SEARCH_COLUMN", true);
            column.put("IS_VISIBLE", true);
            column.put("IS_PREVIEW", true);
            column.put("CLIENT_VALUE", rb.getString("o365.common.text.attribute_name"));
            columns.put(column);

            JSONObject params = new JSONObject();
            params.put("HIDE_FILTER", true);
            params.put("HIDE_ADD_REMOVE", true);
            params.put("REPORT_ID",component.get("REPORT_ID"));
            params.put("ALL_COLUMNS", columns);
            params.put("TARGET_TYPE", component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("EMPTY")? "EMPTY": "DUPLICATE");
            tab.put("PARAMS", params);
            component.put("TABS", new JSONArray().put(tab));
            component.put("TITLE", component.optString("COMPONENT_LABEL_PREFIX", null));
            component.put("ALLOW_GENERATION", false);
        }
    }

    /**
     * Saves a report in one of three ways. SAVE_AS_NEW copies it into a new saved report.
     * Otherwise, NEW_REPORT_NAME together with NEW_REPORT_DESC renames it, and failing that
     * FILTER_ARRAY replaces its stored filter. The returned id is the new report's id when copying
     * and the same id otherwise.
     */
    public static Long saveReport(Long userId, Long oldReportId, JSONObject reportDetails) throws Exception{
        Boolean isSavedReport = reportDetails.optBoolean("IS_SAVED_REPORT");
        Boolean saveAsNew = reportDetails.optBoolean("SAVE_AS_NEW");
        HDTAuthHandler.getDefaultADSResourceBundle(userId);
        Object newReport = null;
        DataObject repObject = null;
        Long newReportId = null;
        Long parentReportId = oldReportId;

        if (saveAsNew) {
            try {

                // Copying an already saved report starts from its parent. Joining O365Reports with
                // itself on PARENT_REPORT_NAME = REPORT_NAME finds that parent. For example, saved
                // report 300 whose parent is report 40 gives parentReportId 40.
                if (isSavedReport) {
                    Table rep = Table.getTable("O365Reports");
                    Table parent = Table.getTable("O365Reports", "O365ReportParent");
                    Join join = new Join(rep, parent, new String[]{"PARENT_REPORT_NAME"}, new String[]{"REPORT_NAME"}, Join.INNER_JOIN);
                    SelectQuery sql = new SelectQueryImpl(rep);
                    sql.addJoin(join);
                    Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
                    sql.setCriteria(c);
                    sql.addSelectColumn(Column.getColumn("O365ReportParent", "REPORT_ID"));
                    DataObject dobj = CommonUtil.getPersistenceLite().get(sql);
                    Row row = dobj.getFirstRow("O365ReportParent");
                    parentReportId = (Long) row.get("REPORT_ID");
                }

                Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), parentReportId, QueryConstants.EQUAL);
                String[] tables = new String[]{"O365ReportTableDetails", "O365ReportCmdletProperties", "O365ReportVsAttributes", "O365ReportColumnDetails", "O365ReportUIComponents", "O365ReportHiddenFilters", "O365ReportRestAPIRules"};
                // The DataObject loaded here collects every new row of the copy. Nothing is
                // written until the single update further down.
                repObject = CommonUtil.getPersistenceLite().get("O365Reports", c);
                Row repRow = repObject.getFirstRow("O365Reports");
                // HAS_GRAPH is copied into reportDetails here because processReportFilter reads it
                // with getBoolean. This step must therefore come before that call.
                reportDetails.put("HAS_GRAPH", repRow.get("HAS_GRAPH"));
                Row newRow = new Row("O365Reports");
                List<String> columns = repRow.getColumns();
                // Every column except REPORT_ID is copied from the parent. The name and
                // description are replaced and IS_SAVED_REPORT is forced to true, and the next
                // lines link the copy to its parent by name.
                for (String column : columns) {
                    if (column.equalsIgnoreCase("REPORT_NAME")) {
                        newRow.set(column, reportDetails.getString("NEW_REPORT_NAME"));
                    } else if (column.equalsIgnoreCase("DESCRIPTION")) {
                        newRow.set(column, reportDetails.getString("NEW_REPORT_DESC"));
                    } else if (column.equalsIgnoreCase("IS_SAVED_REPORT")) {
                        newRow.set(column, true);
                    } else if (!column.equalsIgnoreCase("REPORT_ID")) {
                        newRow.set(column, repRow.get(column));
                    }
                }
                newRow.set("PARENT_REPORT_NAME", repRow.get("REPORT_NAME"));
                newRow.set("DISPLAY_NAME", reportDetails.getString("NEW_REPORT_NAME"));
                repObject.addRow(newRow);
                // The DataObject now holds the parent row and the new row. Selecting the row whose
                // id differs from the parent's therefore yields the id held for the new row, which
                // the child rows added below refer to.
                Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), parentReportId, QueryConstants.NOT_EQUAL);
                newReport = repObject.getRow("O365Reports", crit).get("REPORT_ID");
                updateReportsMenu(newReport, reportDetails, repObject);
                updateRestApiDetails(newReport, oldReportId, repObject);
                // Child rows are copied from the report being saved (oldReportId), not from its
                // parent. This matters when a saved report is itself copied.
                for (int i = 0; i < tables.length; i++) {
                    Criteria ct = new Criteria(Column.getColumn(tables[i], "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
                    DataObject childRowsDO = CommonUtil.getPersistence().get(tables[i], ct);
                    updateTable(tables[i], oldReportId, newReport, childRowsDO.getRows(tables[i]), repObject);
                }

                // processReportFilter matches the column rows already copied into repObject. It
                // must therefore follow the table copy loop.
                processReportFilter(oldReportId, newReport, reportDetails, repObject, userId);
                updateReportInterceptor(newReport, oldReportId, repObject);
                // The final new id is read back from the result of the update, not from the
                // in-memory row used above.
                DataObject resObj = CommonUtil.getPersistence().update(repObject);
                newReportId = (Long) resObj.getRow("O365Reports", crit).get("REPORT_ID");
                // Maps old column ids to new ones now that both reports exist in the database.
                // Each filter's FILTER_COLUMN_ID is then rewritten as a string. For example, if
                // 501 maps to 902, a filter on 501 becomes "902".
                Hashtable colMap = getColumnMap(oldReportId, newReportId);
                JSONArray filterArray = reportDetails.getJSONArray("FILTER_ARRAY");
                JSONArray newFilterArray = new JSONArray();
                for (int i = 0; i < filterArray.length(); i++) {
                    JSONObject filColObject = filterArray.getJSONObject(i);
                    Long colId = filColObject.getLong("FILTER_COLUMN_ID");
                    Long newColId = (Long) colMap.get(colId);
                    filColObject.put("FILTER_COLUMN_ID", newColId.toString());
                    newFilterArray.put(filColObject);
                }
                saveReportFilter(newReportId, oldReportId, reportDetails.getLong("USER_ID"), reportDetails.getLong("O365_ACCOUNT_ID"), newFilterArray);
            } catch (DataAccessException | JSONException e) {
                DBUtil.deleteRows(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
                throw e;
            }
        } else {
            newReportId = oldReportId;
            // Renaming changes both REPORT_NAME and DISPLAY_NAME, along with the panel menu entry.
            // When the report has a graph, the graph model and graph names change too. The left
            // joins load all of these rows in one query.
            if (reportDetails.has("NEW_REPORT_NAME") && reportDetails.has("NEW_REPORT_DESC")) {
                SelectQuery query = new SelectQueryImpl(new Table("O365Reports"));
                query.addJoin(new Join("O365Reports", "O365ReportLHSPanelMenus", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("O365Reports", "O365GraphModelsVsReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("O365GraphModelsVsReports", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("O365GraphModelsVsReports", "O365ReportGraphs", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("O365Reports", "*"));
                query.addSelectColumn(Column.getColumn("O365ReportLHSPanelMenus", "*"));
                query.addSelectColumn(Column.getColumn("O365GraphModels", "*"));
                query.addSelectColumn(Column.getColumn("O365ReportGraphs", "*"));
                Criteria c1 = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
                query.setCriteria(c1);
                repObject = CommonUtil.getPersistenceLite().get(query);
                Row repRow = repObject.getFirstRow("O365Reports");
                boolean hasGraph = (boolean) repRow.get("HAS_GRAPH");
                repRow.set("DISPLAY_NAME", reportDetails.getString("NEW_REPORT_NAME"));
                repRow.set("REPORT_NAME", reportDetails.getString("NEW_REPORT_NAME"));
                repRow.set("DESCRIPTION", reportDetails.getString("NEW_REPORT_DESC"));
                repObject.updateRow(repRow);
                Row panelMenu = repObject.getFirstRow("O365ReportLHSPanelMenus");
                panelMenu.set("MENU_NAME", reportDetails.getString("NEW_REPORT_NAME"));
                panelMenu.set("MENU_DISPLAY_NAME", reportDetails.getString("NEW_REPORT_NAME"));
                repObject.updateRow(panelMenu);
                if (hasGraph) {
                    Row graphModel = repObject.getFirstRow("O365GraphModels");
                    graphModel.set("NAME", reportDetails.getString("NEW_REPORT_NAME"));
                    repObject.updateRow(graphModel);
                    Row reportGraph = repObject.getFirstRow("O365ReportGraphs");
                    reportGraph.set("NAME", reportDetails.getString("NEW_REPORT_NAME"));
                    repObject.updateRow(reportGraph);
                }
            } else if (reportDetails.has("FILTER_ARRAY")) {
                Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
                repObject = CommonUtil.getPersistenceLite().get("O365ReportCustomParams", c);
                Row newRow = repObject.getFirstRow("O365ReportCustomParams");
                newRow.set("DB_FILTER_VALUE", reportDetails.getJSONArray("FILTER_ARRAY"));
                repObject.updateRow(newRow);
            }
            CommonUtil.getPersistenceLite().update(repObject);
            // The graph cache of the report is cleared after the update, so the next load does not
            // show the old names or filter.
            DashboardHandler.invalidateReportGraphCache(newReportId);
        }
        return newReportId;
    }

    /**
     * Copies a report's REST API rows and their path-parameter rows into dobj under the new report
     * id. UNIQUE_ID is left unset on each copy. The parameter rows are re-linked to the new
     * UNIQUE_ID of their REST row.
     */
    private static void updateRestApiDetails(Object newReportId, Long oldReportId, DataObject dobj) throws DataAccessException,JSONException{
        String restTable = "O365ReportRestAPIs";
        String restParamTable = "O365ReportRestAPIPathParamValues";

        List<String> tableNames = new ArrayList<>();
        tableNames.add(restTable);
        tableNames.add(restParamTable);

        List<String> optional = new ArrayList<>();
        optional.add(restParamTable);

        // The parameter table is optional, so REST rows without parameter rows are still returned.
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tableNames,optional,new Criteria(Column.getColumn(restTable,"REPORT_ID"),oldReportId, QueryConstants.EQUAL));
        Iterator<Row> restParamRows = null;
        if (!dataObject.isEmpty()) {
            Iterator<Row> restRows = dataObject.getRows(restTable);
            while (restRows.hasNext()) {
                Row newRestRow = new Row(restTable);
                Row oldRestRow = restRows.next();
                List<String> restColumns = oldRestRow.getColumns();
                newRestRow.set("REPORT_ID", newReportId);
                for (String column : restColumns) {
                    if (!column.equalsIgnoreCase("REPORT_ID") && !column.equalsIgnoreCase("UNIQUE_ID")) {
                        newRestRow.set(column, oldRestRow.get(column));
                    }
                }
                dobj.addRow(newRestRow);
                // The row just added is looked up again to read the UNIQUE_ID now held for it. The
                // copied parameter rows point to that id.
                Object newUniqueId = dobj.getRow(restTable, newRestRow).get("UNIQUE_ID");


                restParamRows = dataObject.getRows(restParamTable, new Criteria(Column.getColumn(restParamTable, "REPORT_REST_API_PATH_ID"), oldRestRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
                while (restParamRows.hasNext()) {
                    Row newRestParamRow = new Row(restParamTable);
                    Row oldRestParamRow = restParamRows.next();
                    List<String> restParamColumns = oldRestParamRow.getColumns();
                    newRestParamRow.set("REPORT_REST_API_PATH_ID", newUniqueId);
                    for (String column : restParamColumns) {
                        if (!column.equalsIgnoreCase("REPORT_REST_API_PATH_ID") && !column.equalsIgnoreCase("UNIQUE_ID")) {
                            newRestParamRow.set(column, oldRestParamRow.get(column));
                        }
                    }
                    dobj.addRow(newRestParamRow);
                }
            }
        }
    }

    /**
     * Adds the left-panel menu entry of a copied report. It is placed under NEW_REPORT_PARENT with
     * a priority one above the highest found. For example, sibling priorities 3, 7 and 5 give the
     * new entry 8.
     */
    private static void updateReportsMenu(Object newReportId, JSONObject reportDetails, DataObject dobj) throws DataAccessException,JSONException{
        Criteria c = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "PARENT_MENU_NAME"), reportDetails.optString("NEW_REPORT_PARENT", null), QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportLHSPanelMenus",c);
        if(dataObject.isEmpty())
        {
            // With no entries under that parent, all menu entries are used instead. The priority
            // and TAB_ID then come from the highest-priority entry overall. At least one entry
            // must exist.
            dataObject = CommonUtil.getPersistenceLite().get("O365ReportLHSPanelMenus",(Criteria)null);
        }
        // Sorting PRIORITY in descending order puts the highest value first, and that first row
        // supplies the base priority and TAB_ID.
        SortColumn sort = new SortColumn(Column.getColumn("O365ReportLHSPanelMenus","PRIORITY"),false);
        dataObject.sortRows("O365ReportLHSPanelMenus", new SortColumn[]{sort});
        Row row = dataObject.getFirstRow("O365ReportLHSPanelMenus");
        int priority = (Integer)row.get("PRIORITY");
        Row newRow = new Row("O365ReportLHSPanelMenus");
        newRow.set("MENU_NAME",reportDetails.optString("NEW_REPORT_NAME",null));
        newRow.set("MENU_DISPLAY_NAME", reportDetails.optString("NEW_REPORT_NAME",null));
        newRow.set("PARENT_MENU_ID",TabHandler.getReportLHSMenuId(reportDetails.optString("NEW_REPORT_PARENT",null)));
        newRow.set("REPORT_ID", newReportId);
        newRow.set("LINK_TO","reports.viewReport");
        newRow.set("TAB_ID",row.get("TAB_ID"));
        newRow.set("PRIORITY",priority+1);
        newRow.set("USER_ID",reportDetails.getLong("USER_ID"));
        dobj.addRow(newRow);
    }

    /**
     * Returns a map from each old column id to the matching new column id. Columns are paired when
     * attribute, index, result table, result column, display name and data type all agree. It is
     * empty when neither report has column rows.
     */
    public static Hashtable getColumnMap(Long oldRepId, Long newRepId) throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails",c);
        Hashtable colMap = new Hashtable();
        if(!repObj.isEmpty())
        {
            Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportColumnDetails",crit);
            while(it.hasNext())
            {
                Row newRow = (Row)it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), newRow.get("ATTRIB_ID"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), newRow.get("COLUMN_INDEX"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"), newRow.get("COLUMN_DISPLAY_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), newRow.get("COLUMN_DATA_TYPE"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportColumnDetails",criteria);
                colMap.put(oldRow.get("COLUMN_ID"),newRow.get("COLUMN_ID"));
            }
        }
        return colMap;
    }

    /**
     * Stores the filter of a copied report as a new custom-params row for the given user and
     * account. When the old report has such a row, its CMDLET_PARAM_VALUE is carried over, so the
     * last generated date range is kept. The existing row is left unchanged.
     */
    public static void saveReportFilter(Long newReportId, Long oldReportId, Long userId, Long o365_account_id, JSONArray filterArray)throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
        c = DBUtil.andCriteria(c,new Criteria(Column.getColumn( "O365ReportCustomParams", "O365_ACCOUNT_ID"), o365_account_id, QueryConstants.EQUAL));
        c = DBUtil.andCriteria(c,new Criteria(Column.getColumn( "O365ReportCustomParams", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams",c);
        Row r = new Row("O365ReportCustomParams");
        if(!obj.isEmpty())
        {
            Row oldRow = obj.getRow("O365ReportCustomParams");
            String cmdletParamValue = (String)oldRow.get("CMDLET_PARAM_VALUE");
            r.set("CMDLET_PARAM_VALUE",cmdletParamValue);
        }
        r.set("REPORT_ID", newReportId);
        r.set("USER_ID", userId);
        r.set("O365_ACCOUNT_ID", o365_account_id);
        r.set("DB_FILTER_VALUE", filterArray.toString());
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
    }

    /**
     * Copies the given child rows into dobj with the new REPORT_ID. COLUMN_ID, TABLE_ID and
     * UNIQUE_ID are left unset on the copies. For UI components and hidden filters, the COLUMN_ID
     * is filled in again later by updateUIComponents and updateHiddenFilters.
     */
    public static void updateTable(String table, Long oldRepId, Object newRepId, Iterator it, DataObject dobj)throws DataAccessException
    {
        CommonUtil.getPersistenceLite().get(table,(Criteria)null);
        while(it.hasNext())
        {
            Row r = (Row)it.next();
            Row newRow = new Row(table);
            List<String> columns = r.getColumns();
            for (String column : columns) {
                if (column.equalsIgnoreCase("REPORT_ID")) {
                    newRow.set(column, newRepId);
                } else if (!column.equalsIgnoreCase("COLUMN_ID") && !column.equalsIgnoreCase("TABLE_ID") && !column.equalsIgnoreCase("UNIQUE_ID")) {
                    newRow.set(column, r.get(column));
                }
            }
            dobj.addRow(newRow);
        }
    }

    /**
     * Builds an old-to-new column map from the copies still in memory, and uses it to re-point
     * everything the copied report refers to by column. That covers the user's custom columns, the
     * graph when HAS_GRAPH is set, UI components and hidden filters. Nothing happens when the old
     * report has no column rows.
     */
    public static void processReportFilter(Long oldRepId, Object newRepId, JSONObject filterDetails, DataObject dobj, Long userId)throws DataAccessException,JSONException
    {
        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        DataObject repObj = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails",c);
        Hashtable colMap = new Hashtable();
        if(!repObj.isEmpty())
        {
            // The column rows in dobj are all copies made by updateTable, because dobj started
            // with only O365Reports rows. Each copy is paired with the old row that has the same
            // six attributes.
            Iterator it = dobj.getRows("O365ReportColumnDetails");
            while (it.hasNext()) {
                Row newRow = (Row) it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL,false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), newRow.get("ATTRIB_ID"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"), newRow.get("COLUMN_DISPLAY_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), newRow.get("COLUMN_DATA_TYPE"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), newRow.get("COLUMN_INDEX"),QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);
                colMap.put(oldRow.get("COLUMN_ID"), newRow.get("COLUMN_ID"));
            }
            // Only the custom columns of this user are copied, and each gets the new report id and
            // the mapped column id.
            Criteria ct = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"),oldRepId,QueryConstants.EQUAL);
            ct = ct.and(Column.getColumn("O365ReportCustomColumns","USER_ID"),userId,QueryConstants.EQUAL);
            DataObject dobj1 = CommonUtil.getPersistenceLite().get("O365ReportCustomColumns",ct);
            Iterator itr = dobj1.getRows("O365ReportCustomColumns");
            while(itr.hasNext()){
                Row oldRow = (Row)itr.next();
                Row newRow = new Row("O365ReportCustomColumns");
                List<String> columns = oldRow.getColumns();
                for (String column : columns) {
                    if(column.equals("REPORT_ID")){
                        newRow.set(column, newRepId);
                    }
                    else if(column.equals("COLUMN_ID")){
                        newRow.set(column,colMap.get(oldRow.get(column)));
                    }
                    else{
                        newRow.set(column, oldRow.get(column));
                    }
                }
                dobj.addRow(newRow);
            }
            // HAS_GRAPH must be present in filterDetails. saveReport puts it there before calling
            // this method.
            if(filterDetails.getBoolean("HAS_GRAPH")){
                updateGraph(oldRepId, newRepId, filterDetails.optString("NEW_REPORT_NAME",null), colMap, dobj);
            }
            updateUIComponents(oldRepId, newRepId, colMap, dobj);
            updateHiddenFilters(oldRepId, newRepId, colMap, dobj);
        }
    }

    /**
     * Gives each copied hidden filter the new id of its old filter's column, matched by
     * COMPONENT_NAME. Only old filters that have a COLUMN_ID are considered. Copies without a
     * match keep COLUMN_ID unset. Component names act as the join key, so they are expected to be
     * unique within a report.
     */
    public static void updateHiddenFilters(Long oldRepId, Object newRepId,Hashtable columnMap ,DataObject dobj)throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        DataObject repObj = CommonUtil.getPersistenceLite().get("O365ReportHiddenFilters",c);
        if(!repObj.isEmpty())
        {
            Iterator it = dobj.getRows("O365ReportHiddenFilters");
            while (it.hasNext()) {
                Row newRow = (Row) it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportHiddenFilters", criteria);
                if (oldRow != null) {
                    Long colId = (Long) oldRow.get("COLUMN_ID");
                    Object newColId = columnMap.get(colId);
                    newRow.set("COLUMN_ID", newColId);
                }
                dobj.updateRow(newRow);
            }
        }
    }

    /**
     * Does the same as updateHiddenFilters for UI components. For example, an old component bound
     * to column 501, with 501 mapped to 902, ends up bound to 902 in its copy.
     */
    public static void updateUIComponents(Long oldRepId, Object newRepId, Hashtable columnMap ,DataObject dobj)throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        DataObject repObj = CommonUtil.getPersistenceLite().get("O365ReportUIComponents",c);
        if(!repObj.isEmpty()){
            Iterator it = dobj.getRows("O365ReportUIComponents");
            while(it.hasNext())
            {
                Row newRow = (Row)it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
				Row oldRow = repObj.getRow("O365ReportUIComponents", criteria);
                if(oldRow!=null){
                    Long colId = (Long)oldRow.get("COLUMN_ID");
                    Object newColId = columnMap.get(colId);
                    newRow.set("COLUMN_ID",newColId);
                }
                dobj.updateRow(newRow);
            }
        }
    }

    /**
     * Copies the graph model of the old report under the new graph name. It then adds a report
     * link row and a graph row that point at the new model and the new report. Errors are logged
     * and do not stop the save.
     */
    public static void updateGraph(Long oldReportId, Object newReportId, String graphName, Hashtable columnMap, DataObject dobj) {
        try{
            Criteria c =null;
            Long graphModelId = (Long) CommonUtil.getPersistenceLite().get("O365GraphModelsVsReports", new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL)).getFirstRow("O365GraphModelsVsReports").get("GRAPH_MODEL_ID");
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
            DataObject graphModels = CommonUtil.getPersistenceLite().get("O365GraphModels", c);
            Row modelRow = graphModels.getFirstRow("O365GraphModels");
            Row newRow = new Row("O365GraphModels");
            List<String> columns = modelRow.getColumns();
            for (String column : columns) {
                if (column.equalsIgnoreCase("NAME")) {
                    newRow.set(column, graphName);
                } else if (!column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                    newRow.set(column, modelRow.get(column));
                }
            }
            dobj.addRow(newRow);
            // dobj now holds the old and the new model rows, so the one whose id differs from the
            // old model's id gives the new model id.
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.NOT_EQUAL);
            modelRow = dobj.getRow("O365GraphModels", c);
            Object newModelId = modelRow.get("GRAPH_MODEL_ID");
            List<String> tableList = new ArrayList<>();
            tableList.add("O365GraphModelsVsReports");
            tableList.add("O365ReportGraphs");
            for (int i = 0; i < tableList.size(); i++) {
                DataObject graphObj = CommonUtil.getPersistenceLite().get(tableList.get(i), (Criteria)null);
                c = new Criteria(Column.getColumn(tableList.get(i), "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
                Row graphReportRow = new Row(tableList.get(i));
                Row oldRow = graphObj.getRow(tableList.get(i), c);
                columns = graphReportRow.getColumns();
                for (String column : columns) {
                    if (column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                        graphReportRow.set(column, newModelId);
                    } else if (column.equalsIgnoreCase("REPORT_ID")) {
                        graphReportRow.set(column, newReportId);
                    } else if (column.equalsIgnoreCase("SORT_ORDER")) {
                        graphReportRow.set(column, oldRow.get(column));
                    } else if (column.equalsIgnoreCase("SORT_COLUMN") && oldRow.get(column) != null) {
                        // The sort column refers to a column of the old report, so it is
                        // translated through the column map to the copy's column.
                        graphReportRow.set(column, columnMap.get(oldRow.get(column)));
                    } else if (column.equalsIgnoreCase("UNIQUE_ID") && column.equalsIgnoreCase("REPORT_GRAPH_ID")) {
                        graphReportRow.set(column, oldRow.get(column));
                    } else if (column.equalsIgnoreCase("NAME")) {
                        graphReportRow.set(column, graphName);
                    }
                }
                dobj.addRow(graphReportRow);
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Copies each interceptor of the old report to the new one, keeping its handler class name,
     * class and priority. Errors are logged and do not stop the save.
     */
    public static void updateReportInterceptor(Object newReportId, Long oldReportId, DataObject dobj){

        try
        {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportInterceptors","REPORT_ID"),oldReportId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportInterceptors",criteria);
            Iterator rows = dataObject.getRows("O365ReportInterceptors");
            if(rows.hasNext())
            {
                while(rows.hasNext())
                {
                    Row row = (Row)rows.next();
                    Row newRow = new Row("O365ReportInterceptors");
                    newRow.set("REPORT_ID",newReportId);
                    newRow.set("HANDLER_CLASS_NAME",row.get("HANDLER_CLASS_NAME"));
                    newRow.set("HANDLER_CLASS",row.get("HANDLER_CLASS"));
                    newRow.set("PRIORITY",row.get("PRIORITY"));
                    dobj.addRow(newRow);
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

}
