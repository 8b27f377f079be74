package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.scheduler.tasks.O365MonitoringTask;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

// Builds the monitor profile configuration and the report profile data model for the monitoring pages.
public class MonitorHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Applies no menu filter, so for a delegated user the account list comes from the "MONITORING"
     * tab entry only.
     */
    public static JSONObject getProfileConfiguation() throws Exception{
        return getProfileConfiguation(null);
    }

    public static JSONObject getProfileConfiguation(String menuName) throws Exception{
        return getProfileConfiguation(menuName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds one entry per monitored tenant, keyed by its account id, plus "ACCOUNTS" (id/name
     * pairs for a selector) and "DEFAULT_ACCOUNT". If the query yields no DataObject, the result
     * is an empty object without those two keys.
     */
    public static JSONObject getProfileConfiguation(String menuName,ADSResourceBundle rb) throws Exception{
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        JSONObject profileConfiguration = new JSONObject();
        SelectQuery configQuery = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
        configQuery.addJoin(new Join("O365MonitorTenantConfiguration","O365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},1));
        Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration","LICENSE_STATUS"),true,0);
        // The default admin sees every tenant that passes the license status filter. Other users
        // are further limited to the accounts granted to them.
        if(!authObject.isDefaultAdmin) {
            HashSet accIds = new HashSet();
            // With a menu name, the accounts granted for that menu are merged with those from the
            // tab map under the same name. Without one, only the "MONITORING" tab entry is used.
            if(menuName != null) {
                HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
                if (menuVsAccounts.containsKey(menuName)) {
                    accIds.addAll(menuVsAccounts.get(menuName));
                }
                if(authObject.accountVsTabs.containsKey(menuName)){
                    accIds.addAll(authObject.accountVsTabs.get(menuName));
                }
            }else if(authObject.accountVsTabs.containsKey("MONITORING")){
                accIds.addAll(authObject.accountVsTabs.get("MONITORING"));
            }
            // An id of -1 in the granted set stands for all accounts, so no account filter is
            // added. If nothing was granted, the set stays empty and is passed to the filter as it
            // is.
            if(!accIds.contains(-1L)) {
                managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accIds.toArray(), 8));
            }
        }
        configQuery.setCriteria(managedTenant);
        configQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration","*"));
        configQuery.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration","*"));
        DataObject dObj = CommonUtil.getPersistence().get(configQuery);
        // Dates are formatted in the time zone of the logged-in user.
        SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        JSONArray accounts = new JSONArray();
        if(dObj != null) {
            Iterator it = dObj.getRows("O365MonitorTenantConfiguration");
            Long  defaultAccount = null;
            while (it.hasNext()) {
                JSONObject data = new JSONObject();
                JSONObject account = new JSONObject();
                Row r = (Row) it.next();
                data.put("O365_ACCOUNT_ID",r.get("O365_ACCOUNT_ID"));
                data.put("SCHEDULE_ID",r.get("SCHEDULE_ID"));
                data.put("ENABLED",r.get("ENABLED"));
                data.put("POLLING_PERIOD",r.get("POLLING_PERIOD"));
                data.put("LAST_READ_TIME",r.get("LAST_READ_TIME")!=null ? dateFormat.format(r.get("LAST_READ_TIME")) : "-");
                // STATUS holds a resource key, which is shown translated; a null status shows as
                // "-".
                data.put("STATUS",r.get("STATUS") == null ? "-" : rb.getString(r.get("STATUS").toString()));
                // Reports whether a monitoring run is currently queued or running for this tenant.
                // Accounts absent from the queue report false.
                data.put("IS_MONITOR_RUNNING",O365MonitoringTask.monitoringQueue.optBoolean(r.get("O365_ACCOUNT_ID").toString(),false));
                data.put("DELETE_OLD_RECORD",r.get("DELETE_OLD_RECORD"));
                data.put("DELETE_THRESHOLD",r.get("DELETE_THRESHOLD"));
                data.put("DELETE_ONLY_HEALTHY",r.get("DELETE_ONLY_HEALTHY"));
                profileConfiguration.put(r.get("O365_ACCOUNT_ID").toString(),data);
                JSONObject accountDetails  = Office365Handler.getAccountDetails((Long) r.get("O365_ACCOUNT_ID"));
                account.put("SERVER_VALUE",accountDetails.get("O365_ACCOUNT_ID"));
                account.put("CLIENT_VALUE",accountDetails.get("O365_ACCOUNT"));
                accounts.put(account);
                // If several rows claim to be the default account, the last one read wins.
                if(accountDetails.optBoolean("IS_DEFAULT_ACCOUNT",false)){
                    defaultAccount = accountDetails.getLong("O365_ACCOUNT_ID");
                }
            }
            profileConfiguration.put("ACCOUNTS",accounts);
            // Falls back to the first listed account when none is marked as default, or null when
            // there are none. The fallback value is the id taken as a string, while a real default
            // is a Long.
            profileConfiguration.put("DEFAULT_ACCOUNT",defaultAccount != null ? (Object) defaultAccount :
                    accounts.length() > 0 ? (Object) accounts.getJSONObject(0).optString("SERVER_VALUE",null) : (Object) null);
        }
        return profileConfiguration;
    }

    public static JSONObject getReportProfiles(JSONObject navigationDetails, ArrayList monitorProfiles) {
        return getReportProfiles(navigationDetails, monitorProfiles, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one page of report profiles for an account, plus the services and categories used by
     * the filter controls. Any exception is logged and swallowed. Because every key is added to
     * the model only at the end, a failure yields an empty object.
     */
    public static JSONObject getReportProfiles(JSONObject navigationDetails, ArrayList delegatedMonitorProfiles, ADSResourceBundle rb) {
        JSONObject dataModel = new JSONObject();
        Connection connection = null;
        DataSet ds = null;
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            Long currentUserId = AuthUtil.getUserCredential().getUserId();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorLHSPanelMenus", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0);
            crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{MonitorConstants.SERVICE_PROFILE, MonitorConstants.ENDPOINT_PROFILE, MonitorConstants.ALL_SERVICE_PROFILE}, 8));
            crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 1, 1));
            // Called only for its side effect, so that moduleVsService is loaded before it is
            // read.
            LicenseManager.getInstance();
            // When the license does not cover "ALL" monitoring services, only profiles in licensed
            // categories are listed.
            if (LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL")) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), 8));
            }
            if (navigationDetails.has("O365_SERVICE")) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), navigationDetails.optString("O365_SERVICE", null), 0));
            }
            if (navigationDetails.has("MONITOR_TYPE")) {
                // Any MONITOR_TYPE other than the service type selects endpoint profiles. The
                // service type also includes the all-service profiles.
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), navigationDetails.getLong("MONITOR_TYPE") != MonitorConstants.SERVICE_PROFILE.intValue() ? (new Integer[]{MonitorConstants.ENDPOINT_PROFILE}) : (new Integer[]{MonitorConstants.SERVICE_PROFILE, MonitorConstants.ALL_SERVICE_PROFILE}), 8));
            }
            if (navigationDetails.has("PROFILE_FILTER")) {
                crit = crit.and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), navigationDetails.get("PROFILE_FILTER"), 0);
            }
            if (navigationDetails.has("SEARCH_QUERY")) {
                JSONArray searchQuery = navigationDetails.getJSONArray("SEARCH_QUERY");
                for (int i = 0; i < searchQuery.length(); i++) {
                    JSONObject searchObj = searchQuery.getJSONObject(i);
                    // Each search entry adds one more condition on its own column, so all the
                    // search terms must match.
                    crit = crit.and(Column.getColumn("O365MonitorReportProfiles", searchObj.optString("COLUMN_NAME", null)), searchObj.optString("SEARCH_VALUE", null), 12, false);
                }
            }
            String sortCol = navigationDetails.getJSONObject("SORT_COLUMN").optString("COLUMN_NAME", null);
            // O365_SERVICE lives in the profile details table, so sorting on it uses that table.
            // Every other sort column is taken from the report profile table. A missing
            // COLUMN_NAME fails here.
            sq.addSortColumn(new SortColumn(Column.getColumn(sortCol.equalsIgnoreCase("O365_SERVICE") ? "O365MonitorProfileDetails" : "O365MonitorReportProfiles", navigationDetails.getJSONObject("SORT_COLUMN").optString("COLUMN_NAME", null)), navigationDetails.getJSONObject("SORT_COLUMN").optBoolean("IS_ASCENDING", true)));
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            /** paging parameters */
            int startCount = 0, endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            // Users who are neither default admin nor super admin of the account see only two
            // kinds of profiles: ones delegated to them, and ones they created. Panel menu rows
            // must also be unowned or belong to this user and account.
            if (navigationDetails.has("O365_ACCOUNT_ID") && !authObject.isDefaultAdmin && !authObject.isSuperAdmin(navigationDetails.getLong("O365_ACCOUNT_ID"))) {
                Criteria createdCriteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "CREATED_BY"), currentUserId, 0);
                Criteria userSpecified = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors().toArray(), 8);
                Criteria userCrit = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), null, 0));
                userCrit = userCrit.or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), currentUserId, 0).and(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0)));
                userSpecified = userSpecified.or(createdCriteria);
                crit = crit.and(userSpecified).and(userCrit);
            }
            sq.setCriteria(crit);
            // The count is taken with the full criteria, but before the range is set, so it covers
            // every page.
            int totalUsers = DBUtil.getQueryResultCount(sq);
            // With 53 rows at 25 per page, maxPageNav is 2. A requested page of -1 (meaning the
            // last page) or beyond 2 becomes 3, because 53 % 25 leaves a partial page. A
            // RECORDS_PER_PAGE of 0 throws here.
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            // For page 3 at 25 per page, startCount is 51, the 1-based index of the first row on
            // the page.
            startCount = ((pageNav * recPerPage) - recPerPage) + 1;
            // With no rows, pageNav is 0 and startCount would be -24, so both are reset to page 1
            // and a start of 0.
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            // Loaded in full once, so each page row can look up its details and alert settings in
            // memory rather than querying per row.
            DataObject profileDObj = CommonUtil.getPersistence().get("O365MonitorProfileDetails", (Criteria) null);
            DataObject profileAlertDObj = CommonUtil.getPersistence().get("O365MonitorProfileAlertSettings", (Criteria) null);
            sq.setRange(new Range(startCount, recPerPage));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dObj.getRows("O365MonitorReportProfiles");
            JSONArray reportProfiles = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(navigationDetails.getLong("USER_ID"));
            while (it.hasNext()) {
                JSONObject data = new JSONObject();
                JSONObject alertData = new JSONObject();
                Row row = (Row) it.next();
                Row alertRow = profileAlertDObj.getRow("O365MonitorProfileAlertSettings", new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"), row.get("MONITOR_REPORT_PROFILE_ID"), 0));
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
                        // Profile names are stored as resource keys and are translated here.
                        data.put(column, rb.getString(row.get(column).toString()));
                    } else if (column.equalsIgnoreCase("MODIFIED_TIME")) {
                        data.put(column, sdf.format(row.get(column)));
                    }else if(column.equalsIgnoreCase("CREATED_BY") && !authObject.isDefaultAdmin && !authObject.getAccountVTsWithSuperAdminRole().containsKey(navigationDetails.getLong("O365_ACCOUNT_ID"))){
                        data.put("ACTIONS_NOT_ALLOWED", !row.get(column).equals(currentUserId));
                    } else {
                        data.put(column, row.get(column));
                    }
                }
                if (alertRow != null) {
                    List<String> alertColumns = alertRow.getColumns();
                    for (String column : alertColumns) {
                        alertData.put(column, alertRow.get(column));
                    }
                    data.put("NOTIFICATION_SETTINGS", alertData);
                }
                Row profileRow = profileDObj.getRow("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), row.get("MONITOR_PROFILE_ID"), 0));
                // Assumes every listed profile has a details row. The earlier join with the
                // details criteria ensures this for rows that pass the filter.
                data.put("O365_SERVICE", rb.getString(profileRow.get("SERVICE_DISPLAY_NAME").toString()));
                reportProfiles.put(data);
                ++endCount;
            }
            SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            serviceQuery.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorReportProfiles", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
            serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            List columns = new ArrayList();
            columns.add(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            columns.add(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
            serviceQuery.addGroupByColumns(columns);
            crit = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{MonitorConstants.SERVICE_PROFILE, MonitorConstants.ENDPOINT_PROFILE}, 8);
            crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, 0));
            LicenseManager.getInstance();
            if (LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL")) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), 8));
            }
            if (delegatedMonitorProfiles != null) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), delegatedMonitorProfiles.toArray(), 8));
            }
            serviceQuery.setCriteria(crit);
            // Cloned before the type column is added, so the service query stays grouped only by
            // service and display name.
            SelectQuery categoryQuery = (SelectQuery) serviceQuery.clone();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(serviceQuery, connection);
            JSONArray allServices = new JSONArray();
            while (ds.next()) {
                JSONObject obj = new JSONObject();
                obj.put("SERVER_VALUE", ds.getValue("O365_SERVICE"));
                obj.put("CLIENT_VALUE", rb.getString(ds.getValue("SERVICE_DISPLAY_NAME").toString()));
                allServices.put(obj);
            }
            // The result set is closed before the second query reuses the same connection.
            DBUtil.safeClose(ds);
            categoryQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            categoryQuery.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            ds = relationalAPI.executeQuery(categoryQuery, connection);
            JSONObject categories = new JSONObject();
            while (ds.next()) {
                // Groups category options by service. A service that has both profile types gets
                // two entries in its array.
                String service = ds.getAsString("O365_SERVICE");
                JSONObject categoryValue = new JSONObject();
                categoryValue.put("SERVER_VALUE", ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(MonitorConstants.ENDPOINT_PROFILE.intValue()) ? MonitorConstants.ENDPOINT_PARAMS : MonitorConstants.SERVICE_PARAMS);
                categoryValue.put("CLIENT_VALUE", ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(MonitorConstants.ENDPOINT_PROFILE.toString()) ? rb.getString("o365.monitoring.name.endpoints") : rb.getString("o365.monitoring.name.features"));
                if (categories.has(service)) {
                    categories.put(service, categories.getJSONArray(service).put(categoryValue));
                } else {
                    categories.put(service, new JSONArray().put(categoryValue));
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            // END_COUNT is the 1-based index of the last row on the page. For example, page 3 with
            // 3 rows read gives 50 + 3 = 53.
            navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("REPORT_PROFILES", reportProfiles);
            dataModel.put("AVAILABLE_SERVICES", allServices);
            dataModel.put("AVAILABLE_CATEGORIES", categories);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // Closes the connection and whichever result set is still open, on success and on
            // failure.
            DBUtil.safeClose(connection, ds);
        }
        return dataModel;
    }

}
