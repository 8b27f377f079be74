/*
 * Serves the monitoring views: it turns stored monitor profile metadata into joined select queries
 * over generation runs and per-profile result tables, filters them by account, period, business
 * hours, search, filter and severity inputs, and pages the rows into JSON for tables, graphs and
 * exports. A single JSONObject of profile details carries state between the steps.
 * getProfileTables writes TABLE_DETAILS, getProfileColumnDetails writes the column lists and index
 * map, and getBaseQuery and constructCriteria then read them, so that order must hold. Other
 * methods set up per-account schedules and default report profiles, save, enable and delete
 * profiles with audit entries, and run one generation cycle that records its outcome in the tenant
 * configuration.
 */
package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.util.DelegationUtil;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.google.common.base.MoreObjects;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.rules.Operator;
import java.util.Iterator;
import java.util.Properties;
import org.apache.commons.lang3.StringUtils;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.scheduler.tasks.O365MonitoringTask;
import java.util.HashMap;
import java.util.HashSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.adventnet.ds.query.DerivedColumn;
import java.util.Map;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.adventnet.persistence.DataAccessException;

/**
 * Holds only static members. Apart from the cached all-service profile id and the logger it keeps
 * no state; every method works through the persistence layer or the JSON objects that callers pass
 * in.
 */
public class MonitorHandler {

    /**
     * Id of the profile-details row whose MONITOR_PROFILE_TYPE is ALL_SERVICE_PROFILE; it stays
     * null until getAllServiceProfileId has read it successfully.
     */
    public static Long allServiceProfileId= null;

    private static Logger logger = Logger.getLogger("O365Logger");

    // Looked up once and cached; stays null while the lookup fails
    public static Long getAllServiceProfileId() {
        if (allServiceProfileId == null) {
            try {
                // The field is set only after the whole chain succeeds, so a failed read leaves it
                // null and the next call tries the lookup again.
                allServiceProfileId = (Long) CommonUtil.getPersistenceLite().get("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), MonitorConstants.ALL_SERVICE_PROFILE, QueryConstants.EQUAL)).getFirstRow("O365MonitorProfileDetails").get("MONITOR_PROFILE_ID");
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting allServiceProfileId:: " + e.getMessage(), e);
            }
        }
        return allServiceProfileId;
    }

    /**
     * Same as the two-argument form, translating display names with the default resource bundle.
     */
    public static void getMonitorProfileDetails(JSONObject profileDetails) throws Exception {
        getMonitorProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profileDetails in place for one report profile and needs USER_ID and
     * REPORT_PROFILE_ID. It copies the profile and report-profile rows into the object and adds a
     * 30-day window, the account's monitoring flag, license or deprecation state and a menu
     * permission. Users who are not the default admin also get an access audit entry.
     */
    public static void getMonitorProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception{
        Long userId=profileDetails.getLong("USER_ID");
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        ArrayList tables = new ArrayList();
        tables.add("O365MonitorReportProfiles");
        tables.add("O365MonitorProfileDetails");
        // One read over both tables, keyed by the report profile id; the profile-details row is
        // then taken from the same DataObject.
        DataObject profileObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        Row r=profileObj.getFirstRow("O365MonitorProfileDetails");
        // Only the three display-name columns hold resource keys and are translated; every other
        // column is copied unchanged, so a null display name fails at toString.
        for(String column:r.getColumns()){
            if(!column.equalsIgnoreCase("DISPLAY_NAME") && !column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") && !column.equalsIgnoreCase("SERVICE_DISPLAY_NAME"))
            profileDetails.put(column,r.get(column));
            else 
                profileDetails.put(column,rb.getString(r.get(column).toString()));
        }
        // Report-profile columns are written after the profile-details columns, so a column name
        // present in both ends up with the report-profile value. r keeps pointing at this row for
        // the audit entry below.
        r=profileObj.getFirstRow("O365MonitorReportProfiles");
        for(String column:r.getColumns()){
            profileDetails.put(column,r.get(column));
        }
        // The window spans the last 30 days. Both ends are shifted by the user's zone offset in
        // milliseconds; for example, an offset of 330 minutes adds 330*60*1000 = 19,800,000 ms to
        // each end.
        Long startTime=System.currentTimeMillis()-TimeUnit.DAYS.toMillis(30);
        Long endTime=System.currentTimeMillis();
        int offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
        profileDetails.put("END_DATE",endTime+offsetMinutes*60*1000);
        profileDetails.put("START_DATE",startTime+offsetMinutes*60*1000);
        
        // O365_ACCOUNT_ID here is the value copied from the report-profile row, so the flag
        // reflects the account the profile belongs to.
        boolean monitoringEnabled = isMonitoringEnabled(profileDetails.getLong("O365_ACCOUNT_ID"));
        profileDetails.put("MONITORING_ENABLED", monitoringEnabled);
        
        // A license error for the MONITORING module and this profile's CATEGORY takes precedence
        // over deprecation. The profile is marked disabled, the message key is formatted with the
        // license name, and the promotion link and text are added.
        JSONObject errorObject=LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL", profileDetails.optString("CATEGORY",null));
        if(errorObject.optString("ERROR_MESSAGE",null)!=null){
            
            String s = errorObject.optString("ERROR_MESSAGE",null);
            profileDetails.put("lSTATUS",rb.handleGetObject(s, new String[]{LicenseManager.getInstance().licenseName}));
            profileDetails.put("PROMOTION_URL",errorObject.optString("PROMOTION_URL",null));
            profileDetails.put("PROMOTION_TEXT",errorObject.optString("PROMOTION_TEXT",null));
            profileDetails.put("ENABLED", false);
        }else if(profileDetails.optInt("DEPRECATION_STATUS",0)==3)
        {
            // DEPRECATION_STATUS 3 is checked only when there is no license error. The deprecation
            // message comes from the EXTENDED_PROPERTIES JSON string when one is stored; otherwise
            // only IS_DEPRECATED is set.
            profileDetails.put("IS_DEPRECATED", true);
            String extendedProps = profileDetails.optString("EXTENDED_PROPERTIES",null);
            if(extendedProps!=null){
                JSONObject extendedJSON=new JSONObject(extendedProps);
                profileDetails.put("DEPRECATION_MESSAGE", extendedJSON.optString("DEPRECATION_MESSAGE"));
            }
        }
        
        // Tells the UI whether this user may open the monitoring configuration menu for the
        // profile's account.
        profileDetails.put("REDIRECT_TO_MONITOR_CONF_ALLOWED", DelegationUtil.isMenuAllowedForUser(userId, profileDetails.getLong("O365_ACCOUNT_ID"), "MONITORING_CONFIGURATION"));
        // The default admin's views are not audited. For other users the access entry names the
        // report profile, because r was last set to the report-profile row.
        if(!authObject.isDefaultAdmin){
                JSONObject activity= new JSONObject();
                activity.put("TARGET", r.get("REPORT_PROFILE_NAME"));
                activity.put("CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
                activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.ACCESS);
                activity.put("STATUS","o365.monitoring.view.access_report");
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                HDTAuditHandler.updateHDDAudit(activity,false);
            }
     return;
    }
    
    /**
     * Delegates with the default resource bundle.
     */
    public static SelectQuery getMonitorData(JSONObject profileDetails) throws Exception{
        return getMonitorData(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Serves three callers through flags in profileDetails. With IS_GRAPH it returns the query
     * with joins and criteria only. With IS_EXPORT it returns the query with select columns and
     * sort but no range. Otherwise it runs one page, writes DATA_ARRAY, NAVIGATION, severity
     * percentages and CUSTOM_PERIOD into profileDetails, and returns null.
     */
    public static SelectQuery getMonitorData(JSONObject profileDetails, ADSResourceBundle rb) throws Exception{
        Long userId = profileDetails.getLong("USER_ID");
        
        DecimalFormat decimalFormat= new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        // These two calls must run before getBaseQuery, which reads TABLE_DETAILS, COLUMN_DETAILS,
        // COLUMN_INDEX_MAP and VISIBLE_COLUMN_LIST from the same object.
        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);

        JSONObject accDetails=null;

        accDetails = Office365Handler.getAccountsCache(profileDetails.getLong("O365_ACCOUNT_ID"));
        // Stored so that constructCriteria can rewrite search values against the account name
        // without reading the account cache again.
        profileDetails.put("ACCOUNT_NAME",accDetails.getString("CLIENT_VALUE"));

        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        SortColumn sortColumn = null;
        // SORT_COLUMN wins over DEFAULT_SORT; with neither, the first visible column id is used.
        // Descending is the default direction when SORT_ASCENDING is missing.
        if ((!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT"))) {
            // VISIBLE_COLUMN_LIST holds column ids. COLUMN_INDEX_MAP turns an id string into its
            // position in COLUMN_DETAILS; for example, id "12" mapped to 0 picks the first column
            // object.
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").optString(0, null)));
            // The sort column uses the TABLE/COLUMN alias from getProfileColumnDetails so it
            // matches the aliased select columns; without an alias the plain column name is used.
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = (profileDetails.has("SORT_COLUMN")) ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
            // When only the default sort applied, it is written back as SORT_COLUMN with
            // descending order, so the response shows which column the rows are sorted by.
            if (!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }
        query.setCriteria(crit);
        if (profileDetails.has("IS_GRAPH")) {
            return query;
        }
        // Cloned before select columns and sort are added, so the clone holds only joins and
        // criteria and can be regrouped by severity below.
        SelectQuery countQuery = (SelectQuery)query.clone();
        query.addSelectColumns((ArrayList)profileDetails.get("SELECT_COLUMN_LISTS"));
        // Removed once added to the query, so the raw list of Column objects does not stay in the
        // details object handed back to the caller.
        profileDetails.remove("SELECT_COLUMN_LISTS");
        query.addSortColumn(sortColumn);
        if (profileDetails.has("IS_EXPORT")) {
            return query;
        }
        // Paging defaults to page 1 with 25 rows when NAVIGATION_DETAILS or its keys are absent.
        JSONObject navigationDetails = (profileDetails.has("NAVIGATION_DETAILS")) ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();
        try {
            int endCount = 0;
            int startCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            // The total comes from the full query, before a range is set. Worked example: 60 rows
            // at 25 per page give maxPageNav 2. A request for page 3, or for -1 meaning the last
            // page, exceeds that; since 60 % 25 = 10, the page becomes 3 and startCount becomes
            // 3*25-25+1 = 51.
            int totalUsers = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = ((totalUsers % recPerPage == 0) ? maxPageNav : (maxPageNav + 1));
            }
            startCount = recPerPage * pageNav - recPerPage + 1;
            // With no rows, maxPageNav is 0, the page becomes 0 and startCount becomes -24. This
            // branch resets to page 1 starting at 0 so the range stays valid.
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            // The range start is 1-based, and at most recPerPage rows are fetched.
            query.setRange(new Range(startCount, recPerPage));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            // Dates are formatted with the logged-in user's time zone, taken from the current
            // credential rather than from USER_ID in profileDetails.
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); ++i) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    // Values are looked up by the TABLE/COLUMN alias that getBaseQuery gave each
                    // select column, in SELECTED_COLUMNS order, so each row array lines up with
                    // the visible headers.
                    Object value = dataSet.getValue(column.optString("COLUMN_ALIAS", null));
                    if (value != null && !value.toString().isEmpty()) {
                        // COLUMN_TYPE values from 4000 upward are rendered as dates.
                        // PARAMETER_VALUE text has its %domain% placeholder replaced by the first
                        // label of the account domain, so acme.example.com gives acme. Type 3000
                        // values are read as Boolean and shown as localized true or false.
                        if (column.getLong("COLUMN_TYPE") >= 4000L) {
                            rowObj.put(sdf.format(value));
                        } else if (column.optString("COLUMN_NAME", null).equalsIgnoreCase("PARAMETER_VALUE")) {
                            rowObj.put(value.toString().replace("%domain%", accDetails.optString("O365_ACCOUNT", null).split("\\.")[0]));
                        } else if (column.getLong("COLUMN_TYPE") == 3000L) {
                            Boolean val = (Boolean)value;
                            rowObj.put(val ? rb.getString("o365.input_fields.true") : rb.getString("o365.input_fields.false"));
                        } else if (value != null) {
                            rowObj.put(value);
                        }
                    } else if (column.optString("COLUMN_NAME", null).equalsIgnoreCase("STATUS") && column.optString("TABLE_NAME", null).equalsIgnoreCase("O365ServiceIncidents")) {
                        rowObj.put(rb.getString("o365.monitoring.view.service_healthy"));
                    } else {
                        // Every other missing value shows as a dash, which getCriteria also treats
                        // as a blank filter value.
                        rowObj.put("-");
                    }
                }
                dataRow.put(rowObj);
                ++endCount;
            }
            // Closed here because the same connection is reused for the severity count query
            // below.
            DBUtil.safeClose(dataSet);
            // Health overview profiles skip the severity breakdown; the other profiles count rows
            // per SEVERITY of the first profile table.
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") != MonitorConstants.HEALTH_OVERVIEW.intValue()) {
                Column column2 = Column.getColumn(profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).optString("TABLE_NAME", null), "SEVERITY");
                countQuery.addGroupByColumn(column2);
                Column countCol = column2.count();
                countCol.setColumnAlias("COUNT_COLUMN");
                countQuery.addSelectColumn(countCol);
                countQuery.addSelectColumn(column2);
                // countObject is the same object as profileDetails, so SEVERITY_FILTER is dropped
                // from the caller's details as well. The count criteria then include every
                // severity, so the three percentages share one total.
                JSONObject countObject = profileDetails;
                countObject.remove("SEVERITY_FILTER");
                countQuery.setCriteria(constructCriteria(countObject));
                DataSet ds = relationalAPI.executeQuery(countQuery, connection);
                Long total = 0L;
                while (ds.next()) {
                    // SEVERITY equal to the INCIDENT constant counts as INCIDENT, equal to
                    // ADVISORY counts as ADVISORY, and any other value counts as HEALTHY.
                    String level = ds.getValue("SEVERITY").equals(MonitorConstants.INCIDENT) ? "INCIDENT" : ds.getValue("SEVERITY").equals(MonitorConstants.ADVISORY) ? "ADVISORY" : "HEALTHY";
                    profileDetails.put(level, ds.getValue("COUNT_COLUMN"));
                    total += ds.getAsLong("COUNT_COLUMN");
                }
                // Counts become percentages of the total with at most two decimals. For example, 3
                // incident, 1 advisory and 6 healthy rows give "30", "10" and "60", and 1 of 3
                // gives "33.33". A level with no rows gets 0.
                profileDetails.put("INCIDENT", profileDetails.has("INCIDENT") ? decimalFormat.format((double)profileDetails.getLong("INCIDENT") / (double)total * 100.0) : 0);
                profileDetails.put("ADVISORY", profileDetails.has("ADVISORY") ? decimalFormat.format((double)profileDetails.getLong("ADVISORY") / (double)total * 100.0) : 0);
                profileDetails.put("HEALTHY", profileDetails.has("HEALTHY") ? decimalFormat.format((double)profileDetails.getLong("HEALTHY") / (double)total * 100.0) : 0);
                DBUtil.safeClose(ds);
            }
            // Supplies a default period only when none with START_DATE was given. CUSTOM_PERIOD
            // gets the last 30 days shifted by the user's offset, while the top-level START_DATE
            // and END_DATE get the unshifted milliseconds.
            if (!profileDetails.has("CUSTOM_PERIOD") || (profileDetails.has("CUSTOM_PERIOD") && !profileDetails.getJSONObject("CUSTOM_PERIOD").has("START_DATE"))) {
                JSONObject customPeriod = new JSONObject();
                Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
                Long endTime = System.currentTimeMillis();
                int offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
                customPeriod.put("START_DATE", startTime + offsetMinutes * 60 * 1000);
                customPeriod.put("END_DATE", endTime + offsetMinutes * 60 * 1000);
                profileDetails.put("CUSTOM_PERIOD", customPeriod);
                profileDetails.put("END_DATE", endTime);
                profileDetails.put("START_DATE", startTime);
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            // END_COUNT is the 1-based position of the last row shown; page 3 with 25 per page and
            // 10 rows fetched gives 75-25+10 = 60.
            navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        // The paged path reports its results only through profileDetails.
        return null;
    }
    
    /**
     * Builds the filter for the view builders by AND-ing pieces in this order: the account of the
     * generation run, period, business hours, search, column filters, severity, and for health
     * overview profiles the service and account on the first profile table. It reads TABLE_DETAILS
     * and USER_ID, so getProfileTables must have run first.
     */
    public static Criteria constructCriteria(JSONObject profileDetails) throws Exception{
        JSONObject table = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0);
        Long userId=profileDetails.getLong("USER_ID");
        Criteria criteria = null;
        // The account condition is always applied; when O365_ACCOUNT_ID is missing, the default
        // account id is used.
        criteria=new Criteria(Column.getColumn("O365MonitorGenerationDetails","O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
        if (profileDetails.has("CUSTOM_PERIOD")) {
            Criteria localCrit = null;
            JSONObject customePeriod = profileDetails.getJSONObject("CUSTOM_PERIOD");
            // DATEADD shifts GENERATION_TIME by the user's offset in minutes, so custom START_DATE
            // and END_DATE values are compared against the shifted time.
            int minute = TimeZoneHandler.getOffsetInMintes(userId);
            Column filCol= Column.createFunction("DATEADD",
                    new Object[]{
                    Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"),
                    new Function.ReservedParameter(minute + ""),
                    new Function.ReservedParameter("minute")});
            filCol.setDataType("TIMESTAMP");
            // A period object without START_DATE falls back to the last 30 days, compared with the
            // unshifted GENERATION_TIME.
            if (!customePeriod.has("START_DATE")) {
                long daysInMillis = TimeUnit.DAYS.toMillis(30);
                long currentMilli = System.currentTimeMillis();
                Date startDate = new Timestamp(currentMilli - daysInMillis);
                Date endDate = new Timestamp(currentMilli);
                localCrit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"),
                        new Date[]{startDate, endDate}, QueryConstants.BETWEEN);
            } else {
                Date startDate = new Timestamp(customePeriod.getLong("START_DATE"));
                Date endDate = new Timestamp(customePeriod.getLong("END_DATE"));
                localCrit = new Criteria(filCol,
                        new Date[]{startDate, endDate}, QueryConstants.BETWEEN, false);
            }
            criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
        }
        // Applied only when BUSINESS_HOUR_ENABLED is true. IS_BUSINESS_HOURS is passed to
        // QueryUtil.getBusinessHoursCriteria, which builds the time condition on GENERATION_TIME
        // for this user.
        if (profileDetails.has("BUSINESS_HOURS") && profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("BUSINESS_HOUR_ENABLED")) {
            Criteria localCrit = QueryUtil.getBusinessHoursCriteria(profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("IS_BUSINESS_HOURS"), new DBColumn("O365MonitorGenerationDetails","GENERATION_TIME"), userId, false);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        // Search values may need the account name for %domain% rewriting, so when a caller has not
        // set it, the name is read from the account cache and kept in profileDetails.
        if(profileDetails.has("SEARCH_QUERY")) {
            if (!profileDetails.has("ACCOUNT_NAME")) {
                JSONObject accDetails = Office365Handler.getAccountsCache(profileDetails.getLong("O365_ACCOUNT_ID"));
                profileDetails.put("ACCOUNT_NAME",accDetails.getString("CLIENT_VALUE"));
            }
            String acctName = profileDetails.getString("ACCOUNT_NAME");
            Criteria localCrit = getCriteria(profileDetails.getJSONArray("SEARCH_QUERY"), userId, acctName);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        if (profileDetails.has("FILTER_ARRAY")) {
            // Column filters are built without an account name, so PARAMETER_VALUE filters are
            // matched only against their raw text.
            Criteria localCrit = getCriteria(profileDetails.getJSONArray("FILTER_ARRAY"), userId);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        // Entries of SEVERITY_FILTER are read as ints and matched with IN against SEVERITY of the
        // first profile table. getMonitorData removes this key before counting, so the counts
        // ignore it.
        if (profileDetails.has("SEVERITY_FILTER")) {
            List<Integer> severityFil = new ArrayList<Integer>();
            JSONArray filArray = profileDetails.getJSONArray("SEVERITY_FILTER");
            for (int i = 0; i < filArray.length(); ++i) {
                severityFil.add(filArray.getInt(i));
            }
            Criteria localCrit = new Criteria(Column.getColumn(table.optString("TABLE_NAME", null), "SEVERITY"), severityFil.toArray(), QueryConstants.IN);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        
        // For health overview profiles, the first table's own O365_SERVICE and O365_ACCOUNT_ID
        // columns are also constrained, in addition to the account of the generation run.
        if (profileDetails.has("REPORT_PROFILE_TYPE") && profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.HEALTH_OVERVIEW.intValue() && profileDetails.has("O365_SERVICE")) {
            Criteria localCrit = new Criteria(Column.getColumn(table.optString("TABLE_NAME", null), "O365_SERVICE"), profileDetails.optString("O365_SERVICE", null), QueryConstants.EQUAL);
            criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
        }
        
        if (profileDetails.has("REPORT_PROFILE_TYPE") && profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.HEALTH_OVERVIEW.intValue() && profileDetails.has("O365_ACCOUNT_ID")) {
            Criteria localCrit = new Criteria(Column.getColumn(table.optString("TABLE_NAME", null), "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
        }
        return criteria;
    }

	/**
	 * Same as the three-argument form with no account name, so no %domain% rewriting of
	 * PARAMETER_VALUE filters takes place.
	 */
	public static Criteria getCriteria(JSONArray filterArray, Long userId)  throws Exception
	{
		return getCriteria(filterArray, userId, null);
	}

	/**
	 * Turns an array of filter objects into one Criteria. Each entry carries TABLE_NAME,
	 * COLUMN_NAME and COLUMN_TYPE. An entry is used only when it has a non-blank FILTER_VALUE, a
	 * DATE_TIME range, or QUERY_CONSTANT 16 or 17; other entries are skipped. The result is null
	 * when no entry is used.
	 */
	public static Criteria getCriteria(JSONArray filterArray, Long userId, String acctName)  throws Exception
	{
		Criteria filterCrit = null;
		Criteria crit = null;
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		for (int i = 0; i < filterArray.length(); i++)
		{
			JSONObject filter = filterArray.getJSONObject(i);
			crit = null;

			// QUERY_CONSTANT 16 and 17 are accepted without a value and then take the blank-value
			// branches below.
			if ((filter.has("FILTER_VALUE") && StringUtils.isNotBlank(filter.optString("FILTER_VALUE"))) || filter.has("DATE_TIME") || filter.optInt("QUERY_CONSTANT") == 16 ||filter.optInt("QUERY_CONSTANT") == 17 )
			{
				Column col = Column.getColumn(filter.optString("TABLE_NAME", null), filter.optString("COLUMN_NAME", null));
				if (filter.has("DATE_TIME"))
				{
					JSONObject dateObj = filter.getJSONObject("DATE_TIME");
					// Date filters pass the START_DATE and END_DATE millis and the operator,
					// BETWEEN by default, to QueryUtil.getDateCriteria together with the user id.
					crit = QueryUtil.getDateCriteria(col, dateObj.getLong("START_DATE"), dateObj.getLong("END_DATE"), Operator.getOperator(filter.optInt("QUERY_CONSTANT", QueryConstants.BETWEEN)), false, userId, false);

				}
				else
				{
					List<Object> vals = new ArrayList<>();
					String[] param = null;
					// A dash counts as blank, matching the dash that getMonitorData shows for
					// empty cells.
					if(!StringUtils.isBlank(filter.optString("FILTER_VALUE")) && !filter.optString("FILTER_VALUE").equals("-")) {
						// Stored PARAMETER_VALUE text uses a %domain% placeholder for the
						// account's name, so the typed value is also tried with the account name
						// replaced. With account name acme, "acme-portal" adds "%domain%-portal",
						// "acme.example.com" adds "%domain%.example.com", and "acm", which "acme"
						// contains, adds "%domain%".
						if(filter.optString("COLUMN_NAME", null).equalsIgnoreCase("PARAMETER_VALUE")) {
							String optString = filter.optString("FILTER_VALUE");
							// The split on "-" is tried before the split on "."; String.replace
							// swaps every occurrence of the first part, not only the leading one.
							if (optString.contains("-")) {
								param = optString.split("-");
								if (acctName != null && param.length > 0 && param[0].equals(acctName)) {
									vals.add(optString.replace(param[0], "%domain%"));
								} else {
									vals.add(optString);
								}
							} else if (optString.contains(".")) {
								param = optString.split("\\.");
								if (acctName != null && param.length > 0 && param[0].equals(acctName)) {
									vals.add(optString.replace(param[0], "%domain%"));
								} else {
									vals.add(optString);
								}
							} else {
								if (acctName != null && acctName.contains(optString)) {
									vals.add("%domain%");
								}
							}
						} else if (filter.optString("COLUMN_NAME", null).equalsIgnoreCase("STATUS") && filter.optString("TABLE_NAME", null).equalsIgnoreCase("O365ServiceIncidents") && rb.getString("o365.monitoring.view.service_healthy").contains(filter.optString("FILTER_VALUE"))) {
							vals.add(null);
							vals.add("");
						}
						// The raw filter value is always one of the candidates, added after any
						// rewritten or healthy forms.
						vals.add(filter.optString("FILTER_VALUE"));
					} else if(filter.getLong("COLUMN_TYPE") == 1101L || (filter.getLong("COLUMN_TYPE") >= 1000L && filter.getLong("COLUMN_TYPE") < 2000L)){
						vals.add(null);
					} else {
						vals.add(null);
						vals.add("-");
						vals.add("");
					}

					// Operator code used when no FILTER_CRITERIA is given: QUERY_CONSTANT if
					// present, otherwise EQUAL for COLUMN_TYPE 1101 and CONTAINS for any other type.
					int originalCriteriaType = filter.optInt("FILTER_CRITERIA", filter.optInt("QUERY_CONSTANT", (filter.getLong("COLUMN_TYPE") == 1101L) ? QueryConstants.EQUAL : QueryConstants.CONTAINS));
					// The operator actually applied to each value. For negative codes this is the
					// positive code, and the negation is applied once to the OR of all values.
					int modifiedCriteriaType = originalCriteriaType;
					// Negated criteria types are built from their positive form and negated afterwards
					switch (originalCriteriaType) {
						// Mapping: 1 to 0, 3 to 2, 9 to 8, 13 to 12, and both 16 and 17 to 0.
						// Codes 1, 3, 9, 13 and 17 are negated afterwards, while 16 is not.
						case 1:
							modifiedCriteriaType = 0;
							break;
						case 3:
							modifiedCriteriaType = 2;
							break;
						case 9:
							modifiedCriteriaType = 8;
							break;
						case 13:
							modifiedCriteriaType = 12;
							break;
						case 16:
						case 17:
							modifiedCriteriaType = 0;
							break;
						default:
							break;
					}

					Criteria modifiedValuesCriteria = null;
					Criteria tempCri;
					for (Object val : vals) {
						// Code 2 wraps the value in asterisks, so "mail" becomes "*mail*" and a
						// null becomes "**". Code 8 turns a JSON array string into an array and
						// any other text into its comma-separated parts, so "a,b" becomes
						// ["a","b"].
						switch (modifiedCriteriaType) {
							case 2:
								val = "*" + MoreObjects.firstNonNull(val, "") + "*";
								break;
							case 8:
								val = MoreObjects.firstNonNull(val, "");
								String value = val.toString();
								val = value.startsWith("[") ? CollectionUtil.toArray(new JSONArray(value)) : value.split(",");
								break;
							default:
								break;
						}

						tempCri = new Criteria(Column.getColumn(filter.optString("TABLE_NAME", null), filter.optString("COLUMN_NAME",
								null)), val, modifiedCriteriaType, false);
						// Values are OR-ed: a blank text filter with code 0 yields column = null
						// OR column = "-" OR column = "". With code 1 the same OR is negated, so
						// none of the three may match.
						modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, tempCri);
					}
					if(modifiedValuesCriteria != null) {
						switch(originalCriteriaType) {
							case 1:
							case 3:
							case 9:
							case 13:
							case 17:
								crit = modifiedValuesCriteria.negate();
								break;
							default:
								crit = modifiedValuesCriteria;
								break;
						}
					}
				}
				// Filters combine strictly left to right. FILTER_CONDITION 0, or the first filter
				// used, joins with AND; any other condition joins with OR. Filters A (0), B (1), C
				// (0) give (A OR B) AND C.
				if(filter.optInt("FILTER_CONDITION", 0) == 0 || filterCrit == null) {
					filterCrit = DBUtil.andCriteria(filterCrit, crit);
				}else{
					filterCrit = DBUtil.orCriteria(filterCrit, crit);
				}
			}
		}
		return filterCrit;
	}

	/**
	 * Reads the table list of the monitor profile given by PROFILE_ID, sorted by PRIORITY
	 * ascending, into TABLE_DETAILS; that order is the join chain that getBaseQuery builds. The
	 * row flagged IS_BASE_TABLE also sets BASE_TABLE and KEY_COLUMN. With no rows nothing is
	 * written, and later reads of TABLE_DETAILS throw.
	 */
	public static void getProfileTables(JSONObject profileDetails) throws Exception
	{
		DataObject tableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL));
		if (!tableObj.isEmpty())
		{
			tableObj.sortRows("O365MonitorProfileVsTables", new SortColumn[] {new SortColumn(Column.getColumn("O365MonitorProfileVsTables", "PRIORITY"), true)});
			Iterator<Row> it = tableObj.getRows("O365MonitorProfileVsTables");
			JSONArray tables = new JSONArray();
			while (it.hasNext()) {
				Row r = it.next();
				JSONObject columnDetails = new JSONObject();
				for (String column : r.getColumns()) {
					columnDetails.put(column, r.get(column));
					if(r.get("IS_BASE_TABLE") != null) {
						if ((Boolean) r.get("IS_BASE_TABLE")) {
							profileDetails.put("BASE_TABLE", r.get("TABLE_NAME"));
							profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
						}
					}
				}
				tables.put(columnDetails);
			}
			profileDetails.put("TABLE_DETAILS", tables);
		}
	}

	/**
	 * Delegates with the default resource bundle.
	 */
	public static SelectQuery getBaseQuery(JSONObject profileDetails)
	{
		return getBaseQuery(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Builds the FROM side of every profile view: O365MonitorGenerationDetails joined to each
	 * profile table in TABLE_DETAILS order, extra parameter and incident joins by report type, and
	 * the select columns for the visible ids. Errors are only logged, so callers may receive a
	 * query with fewer joins, or null.
	 */
	public static SelectQuery getBaseQuery(JSONObject profileDetails, ADSResourceBundle rb)
	{
		SelectQuery sq = null;
		try
		{
			//Tables
			JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
			sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
			String prevTable = "O365MonitorGenerationDetails";
			String prevColumn = "GENERATION_ID";
			JSONArray newColumns = new JSONArray();
			List<String> visibleColumns = new ArrayList<>();
			JSONArray visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");

			// Each table joins the previous one on the previous table's KEY_COLUMN, starting from
			// GENERATION_ID. With T1 (JOIN_COLUMN GENERATION_ID, KEY_COLUMN X) and T2 (JOIN_COLUMN
			// Y), the chain is generation.GENERATION_ID = T1.GENERATION_ID, then T1.X = T2.Y.
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				Join join = new Join(Table.getTable(prevTable), Table.getTable(table.optString("TABLE_NAME", null)), new String[]
						{prevColumn}, new String[]{table.optString("JOIN_COLUMN", null)}, table.getInt("JOIN_TYPE"));
				sq.addJoin(join);
				prevTable = table.optString("TABLE_NAME", null);
				prevColumn = table.optString("KEY_COLUMN", null);
			}

			// For endpoint and service profiles, inner joins through
			// O365MonitorProfileVsParameters and o365MonitorReportProfileVsParameters, restricted
			// to this REPORT_PROFILE_ID, keep only result rows whose parameter is selected in this
			// report profile. Endpoint profiles also left-join the parameter details, other
			// non-overview profiles left-join O365ServiceIncidents, and health overview profiles
			// get no extra joins.
			if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE)
			{
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.INNER_JOIN);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[] { "MONITOR_PROFILE_PARAM_ID" }, new String[] { "MONITOR_PROFILE_PARAM_ID" }, Join.INNER_JOIN);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), QueryConstants.EQUAL));
				sq.addJoin(new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
			}
			else if (profileDetails.getInt("REPORT_PROFILE_TYPE") != MonitorConstants.HEALTH_OVERVIEW)
			{
				Join join = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN);
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, Join.INNER_JOIN);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), QueryConstants.EQUAL));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
				sq.addJoin(join);
			}

			JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
			JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
			List<Column> selectColumns = new ArrayList<>();
			for (int i = 0; i < visibleIds.length(); i++) {
				JSONObject columnObj = null;
				// A visible entry is either a column id, resolved through COLUMN_INDEX_MAP, or an
				// object with TABLE_NAME and COLUMN_NAME, found by scanning COLUMN_DETAILS.
				if (visibleIds.optJSONObject(i) != null) {
					for (int k=0; k<allColumns.length(); k++) {
						JSONObject col = allColumns.getJSONObject(k);
						if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) {
							columnObj = col;
							break;
						}
					}
				} else {
					columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
				}
				// columnObj is the same object held inside COLUMN_DETAILS, so these puts, and the
				// alias set below, also change the entry there.
				columnObj.put("CLIENT_VALUE", rb.getString(columnObj.optString("CLIENT_VALUE", "")));
				columnObj.put("COLUMN_DISPLAY_NAME", rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME", "")));
				// The alias has the form TABLE/COLUMN, the same form that getProfileColumnDetails
				// stores and getMonitorData uses to read values back.
				String columnAlias = columnObj.optString("TABLE_NAME", null) + "/" + columnObj.optString("COLUMN_NAME", null);
				Column column = Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnAlias);
				columnObj.put("COLUMN_ALIAS", columnAlias);
				newColumns.put(columnObj);
				selectColumns.add(column);
				visibleColumns.add(columnObj.optString("COLUMN_NAME", null));
			}
			// Three parallel outputs in visible order: Column objects for the select list, the
			// JSON column metadata used to render each cell, and the plain column names.
			profileDetails.put("SELECT_COLUMN_LISTS", (Object) selectColumns);
			profileDetails.put("SELECTED_COLUMNS", newColumns);
			profileDetails.put("VISIBLE_COLUMNS", (Object) visibleColumns);
		} catch (Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return sq;
	}

	/**
	 * Variant for scheduled reports that builds the same joins as getBaseQuery. Only when
	 * SELECT_COLUMNS is not already present does it load the column details itself and store
	 * SELECT_COLUMNS and EXPORT_COLUMNS. The select columns are not added to the returned query.
	 */
	public static SelectQuery getSchBaseQuery(JSONObject profileDetails, ADSResourceBundle rb)
	{
		SelectQuery sq = null;
		try
		{
			//Tables
			JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
			sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
			String prevTable = "O365MonitorGenerationDetails";
			String prevColumn = "GENERATION_ID";

			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				Join join = new Join(Table.getTable(prevTable), Table.getTable(table.optString("TABLE_NAME", null)), new String[]
						{prevColumn}, new String[]{table.optString("JOIN_COLUMN", null)}, table.getInt("JOIN_TYPE"));
				sq.addJoin(join);
				prevTable = table.optString("TABLE_NAME", null);
				prevColumn = table.optString("KEY_COLUMN", null);
			}

			if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE)
			{
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.INNER_JOIN);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[] { "MONITOR_PROFILE_PARAM_ID" }, new String[] { "MONITOR_PROFILE_PARAM_ID" }, Join.INNER_JOIN);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), QueryConstants.EQUAL));
				sq.addJoin(new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
			}
			else if (profileDetails.getInt("REPORT_PROFILE_TYPE") != MonitorConstants.HEALTH_OVERVIEW)
			{
				Join join = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN);
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, Join.INNER_JOIN);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), QueryConstants.EQUAL));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
				sq.addJoin(join);
			}

			if(!profileDetails.has("SELECT_COLUMNS")) {
				getProfileColumnDetails(profileDetails, rb);

				JSONArray visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
				JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
				JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");

				List<Column> selectColumns = new ArrayList<>();
				List<Properties> exportColumns = new ArrayList<>();
				for (int i = 0; i < visibleIds.length(); i++) {
					JSONObject columnObj = null;
					if (visibleIds.optJSONObject(i) != null) {
						for (int k = 0; k < allColumns.length(); k++) {
							JSONObject col = allColumns.getJSONObject(k);
							if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) {
								columnObj = col;
								break;
							}
						}
					} else {
						columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
					}
					// Each export column is a Properties object carrying the id, translated
					// display name, untranslated key, table, column, type as a string, and the
					// TABLE/COLUMN alias.
					Properties properties = new Properties();
					properties.put("COLUMN_ID", columnObj.get("COLUMN_ID"));
					properties.put("COLUMN_DISPLAY_NAME", rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME", "")));
					properties.put("COLUMN_DISPLAY_NAME_KEY", columnObj.optString("COLUMN_DISPLAY_NAME", ""));
					properties.put("TABLE_NAME", columnObj.get("TABLE_NAME"));
					properties.put("COLUMN_NAME", columnObj.get("COLUMN_NAME"));
					properties.put("COLUMN_TYPE", columnObj.get("COLUMN_TYPE").toString());
					String columnAlias = columnObj.optString("TABLE_NAME", null) + "/" + columnObj.optString("COLUMN_NAME", null);
					properties.put("COLUMN_ALIAS", columnAlias);
					exportColumns.add(properties);
					Column column = Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnAlias);
					selectColumns.add(column);
				}
				profileDetails.put("SELECT_COLUMNS", (Object) selectColumns);
				profileDetails.put("EXPORT_COLUMNS", (Object) exportColumns);
			}
		} catch (Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return sq;
	}

	/**
	 * Delegates with the default resource bundle.
	 */
	public static void getProfileColumnDetails(JSONObject columnProps)
	{
		getProfileColumnDetails(columnProps, HDTAuthHandler.getDefaultADSResourceBundle());
	}

  /**
   * Builds COLUMN_DETAILS, VISIBLE_COLUMN_LIST and COLUMN_INDEX_MAP for PROFILE_ID. Non-hidden
   * profile columns are read with their details. When per-user custom rows exist for
   * REPORT_PROFILE_ID, limited to USER_ID when given, they decide order and visibility, and
   * columns they do not cover are appended afterwards. Errors are only logged, leaving the keys
   * unset.
   */
  public static void getProfileColumnDetails(JSONObject columnProps, ADSResourceBundle rb) {
    try {
      JSONArray allColumns = new JSONArray();
      Long profileId = columnProps.getLong("PROFILE_ID");
      Long reportProfileId = columnProps.getLong("REPORT_PROFILE_ID");
      final SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsColumns"));
      sq.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails",
          new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));

      Criteria crit =
          new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"),
              profileId, QueryConstants.EQUAL);
      // The custom-columns join carries its own criteria, so a custom row matches only this report
      // profile, this column and, when USER_ID is set, this user. As a left join it keeps profile
      // columns that have no custom rows.
      if (reportProfileId != null) {
        Criteria c1 = new Criteria(
            Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),
            reportProfileId, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"),
            Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), QueryConstants.EQUAL));
        if (columnProps.has("USER_ID")) {
          c1 = c1.and(
              new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),
                  columnProps.getLong("USER_ID"), QueryConstants.EQUAL));
        }
        Join profileColumn = new Join("O365MonitorProfileColumnDetails",
            "O365MonitorProfileCustomColumns", new String[] {"COLUMN_ID"},
            new String[] {"COLUMN_ID"}, Join.LEFT_JOIN);
        profileColumn.setCriteria(c1);
        sq.addJoin(profileColumn);
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileCustomColumns", "*"));
      }
      crit = crit.and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"),
          Boolean.valueOf(false), QueryConstants.EQUAL);
      sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsColumns", "*"));
      sq.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "*"));
      sq.setCriteria(crit);
      DataObject columnObj = CommonUtil.getPersistence().get(sq);
      Boolean isCustomColAvail = false;
      String table = "O365MonitorProfileVsColumns";
      // A size other than -1 is taken to mean custom rows are present. They then drive the order
      // by their own COLUMN_INDEX; otherwise the profile's COLUMN_INDEX does.
      if (columnObj.size("O365MonitorProfileCustomColumns") != -1) {
        columnObj.sortRows("O365MonitorProfileCustomColumns", new SortColumn[] {new SortColumn(
            Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_INDEX"), true)});
        isCustomColAvail = true;
        table = "O365MonitorProfileCustomColumns";
      } else {
        columnObj.sortRows("O365MonitorProfileVsColumns", new SortColumn[] {
            new SortColumn(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"), true)});
      }

      Iterator<Row> it = columnObj.getRows(table);
      Row visibleRow;
      int index = 0;
      ArrayList<String> tables = new ArrayList<String>();
      ArrayList<Long> columnIds = new ArrayList<Long>();
      JSONArray visibleColumnIds = new JSONArray();
      JSONObject columnIndexMap = new JSONObject();
      ArrayList ids = new ArrayList();
      while (it.hasNext()) {
        visibleRow = it.next();
        Row detailRow = null;
        // When iterating custom rows, the profile row for the same COLUMN_ID supplies the column's
        // defaults, while IS_VISIBLE is taken from the custom row.
        if (table.equalsIgnoreCase("O365MonitorProfileVsColumns")) {
          detailRow = visibleRow;
        } else {
          detailRow = columnObj.getRow("O365MonitorProfileVsColumns",
              new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"),
                  visibleRow.get("COLUMN_ID"), QueryConstants.EQUAL));
        }


        JSONObject columnObject = new JSONObject();
        List<String> keys = detailRow.getColumns();
        for (String column : keys) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(detailRow.get(column).toString()));
          } else {
            columnObject.put(column, detailRow.get(column));
          }
        }
        // A column is hidden only when it is neither visible nor mandatory, so mandatory columns
        // are always listed as visible. Visible ids are kept in display order.
        if (!((Boolean) visibleRow.get("IS_VISIBLE")) && !((Boolean) detailRow.get("IS_MANDATORY"))) {
          columnObject.put("IS_VISIBLE", false);
        } else {
          visibleColumnIds.put(detailRow.get("COLUMN_ID"));
          columnObject.put("IS_VISIBLE", true);
        }
        // Details from O365MonitorProfileColumnDetails are written last and override same-named
        // keys from the profile row.
        Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(
            Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"),
            QueryConstants.EQUAL));
        for (String column : col.getColumns()) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(col.get(column).toString()));
          } else {
            columnObject.put(column, col.get(column));
          }
        }
        if (!tables.contains(col.get("TABLE_NAME"))
            && ((Boolean) visibleRow.get("IS_VISIBLE") || ((Boolean) detailRow.get("IS_MANDATORY")))) {
          tables.add((String) col.get("TABLE_NAME"));
        }

        // The last column flagged IS_DEFAULT_SORT wins; getMonitorData uses it when no SORT_COLUMN
        // is requested.
        if ((detailRow.get("IS_DEFAULT_SORT") != null) && (Boolean) detailRow.get("IS_DEFAULT_SORT")) {
          columnProps.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
        }
        ids.add(detailRow.get("COLUMN_ID"));
        columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));
        columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
        columnObject.put("CLIENT_VALUE",
            rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
        // Positions follow display order across both loops; ids 12, 7 and 30 give
        // {"12":0,"7":1,"30":2} and COLUMN_INDEX values 0, 1 and 2.
        columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
        columnObject.put("COLUMN_INDEX", index++);
        allColumns.put(columnObject);
      }

      // Remaining profile columns not already covered above
      if (ids.size() > 0) {
        // NOT_IN excludes the ids already emitted; with no ids the criteria is null and
        // every profile column is taken.
        crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"),
            ids.toArray(), QueryConstants.NOT_IN);
      } else {
        crit = null;
      }
      // Rows come from the DataObject already in memory, so no second database read is made.
      Iterator<Row> leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
      while (leftColumns.hasNext()) {
        Row detailRow = leftColumns.next();
        JSONObject columnObject = new JSONObject();
        List<String> keys = detailRow.getColumns();
        for (String column : keys) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(detailRow.get(column).toString()));
          } else {
            columnObject.put(column, detailRow.get(column));
          }
        }
        // In this loop, visibility comes from the profile row itself, since these columns have no
        // custom row.
        if (!((Boolean) detailRow.get("IS_VISIBLE")) && !((Boolean) detailRow.get("IS_MANDATORY"))) {
          columnObject.put("IS_VISIBLE", false);
        } else {
          visibleColumnIds.put(detailRow.get("COLUMN_ID"));
          columnObject.put("IS_VISIBLE", true);
        }
        Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(
            Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"),
            QueryConstants.EQUAL));
        for (String column : col.getColumns()) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(col.get(column).toString()));
          } else {
            columnObject.put(column, col.get(column));
          }
        }
        if (!tables.contains(col.get("TABLE_NAME"))
            && ((Boolean) detailRow.get("IS_VISIBLE") || ((Boolean) detailRow.get("IS_MANDATORY")))) {
          tables.add((String) col.get("TABLE_NAME"));
        }

        if ((detailRow.get("IS_DEFAULT_SORT") != null) && (Boolean) detailRow.get("IS_DEFAULT_SORT")) {
          columnProps.put("IS_DEFAULT_SORT", columnObject.get("COLUMN_ID"));
        }
        columnObject.put("COLUMN_ALIAS", columnObject.get("TABLE_NAME") + "/" + columnObject.get("COLUMN_NAME"));
        columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
        columnObject.put("CLIENT_VALUE",
            rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
        columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
        columnObject.put("COLUMN_INDEX", index++);
        allColumns.put(columnObject);
      }
      columnProps.put("COLUMN_DETAILS", allColumns);
      columnProps.put("VISIBLE_COLUMN_LIST", visibleColumnIds);
      columnProps.put("COLUMN_INDEX_MAP", columnIndexMap);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }

  /**
   * For every account without a tenant monitoring configuration, creates one through
   * enableMonitorConfiguration. When isAdd is false, the new schedule's status is set to "0"
   * again, using the SCHEDULE_ID that call writes back. Errors are only logged, and an exception
   * ends the loop, leaving later accounts without configuration.
   */
  public static void enableMonitorByDefault(Boolean isAdd) {
    try {
      DataObject dObj =
          CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
      DataObject monitorConfig = CommonUtil.getPersistence()
          .get("O365MonitorTenantConfiguration", (Criteria) null);
      if (!dObj.isEmpty()) {
        Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
        while (it.hasNext()) {
          Row r = it.next();
          Long accountId = (Long) r.get("O365_ACCOUNT_ID");
          if (monitorConfig.getRow("O365MonitorTenantConfiguration",
              new Criteria(
                  Column.getColumn("O365MonitorTenantConfiguration",
                      "O365_ACCOUNT_ID"),
                  accountId, QueryConstants.EQUAL)) == null) {
            JSONObject account = new JSONObject();
            account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
            account.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
            account.put("IS_ADD", isAdd);
            enableMonitorConfiguration(account);
            if(!isAdd){
              SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"), "0");
            }
          }
        }
        logger.info("Monitor schedule enabled by default");
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }

  /**
   * Sets up monitoring for one account: an hourly schedule at minute 30 named from the account id
   * and name, a disabled tenant configuration row tied to it, and the default report profiles. For
   * account 5 with name acme.example.com, the schedule name is "Monitoring -5acme.example.com".
   * The schedule id is written back into monitorProps.
   */
  public static void enableMonitorConfiguration(JSONObject monitorProps) throws Exception {
    DataObject dObj = CommonUtil.getPersistence().constructDataObject();
    monitorProps.put("TASK_NAME", "MonitoringTask");
    monitorProps.put("SCHEDULE_NAME", "Monitoring -"
        + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.optString("O365_ACCOUNT"));
    monitorProps.put("DESCRIPTION", "Desc Monitoring -"
        + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.optString("O365_ACCOUNT"));
    monitorProps.put("SCHEDULE_FREQUENCY", "Hourly");
    monitorProps.put("TIME_OF_DAY", 0L);
    monitorProps.put("MIN_OF_HOUR", 30L);
    // SchedulerUtil fills the schedule tables into dObj. The tenant row takes its SCHEDULE_ID from
    // the Schedule row added there, and both are stored in one add.
    SchedulerUtil.populateScheduleTables(monitorProps, dObj);
    Row scheduleRow = new Row("O365MonitorTenantConfiguration");
    scheduleRow.set("O365_ACCOUNT_ID", monitorProps.getLong("O365_ACCOUNT_ID"));
    scheduleRow.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
    scheduleRow.set("ENABLED", false);
    dObj.addRow(scheduleRow);
    CommonUtil.getPersistence().add(dObj);
    // The configuration is read back to get the stored SCHEDULE_ID, whose status is then set to
    // "0".
    Row scheduleIdRow =
        CommonUtil.getPersistence()
            .get("O365MonitorTenantConfiguration",
                new Criteria(
                    Column
                        .getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"),
                    monitorProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
            .getFirstRow("O365MonitorTenantConfiguration");
    SchedulerUtil.changeStatus((Long) scheduleIdRow.get("SCHEDULE_ID"), "0");
    monitorProps.put("SCHEDULE_ID", scheduleIdRow.get("SCHEDULE_ID"));
    // New profiles are owned by the logged-in user, or by the default admin when no credential is
    // present.
    Long userId =
        AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;
    userId = userId != null ? userId : RoleHandler.getDefaultAdminUserId();
    populateDefaultMonitorProfiles(userId, monitorProps.getLong("O365_ACCOUNT_ID"));
  }

  /**
   * Copies every default report profile, in ascending id order, into a new report profile for the
   * account, together with a left-menu row and its default parameter links, and saves all of them
   * in one update. Name and description are resource keys translated with the product's default
   * locale.
   */
  public static void populateDefaultMonitorProfiles(Long userId, Long accountId) throws Exception {
    final ADSResourceBundle rb =
        I18N.getInstance().getBundle(I18NUtil.getLocale(ProductHandler.getProductDefaultLocale()));
    List<String> tableList = new ArrayList<>();
    tableList.add("O365MonitorProfileDetails");
    tableList.add("O365MonitorDefaultReportProfiles");
    tableList.add("O365MonitorDefaultReportProfileVsParameters");

    List<String> optTableList = new ArrayList<>();
    optTableList.add("O365MonitorDefaultReportProfileVsParameters");
    Criteria crit = null;
    // The parameter table is optional, so default profiles without parameter links are still
    // returned.
    DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
    Date tN = new Date();
    Timestamp timeNow = new Timestamp(tN.getTime());
    dobj.sortRows("O365MonitorDefaultReportProfiles", new SortColumn[] {
        new SortColumn(Column.getColumn("O365MonitorDefaultReportProfiles",
            "MONITOR_REPORT_PROFILE_ID"), true)});
    Iterator<Row> defaultProfileRows =
        dobj.getRows("O365MonitorDefaultReportProfiles");
    while (defaultProfileRows.hasNext()) {
      Row defaultProfileRow = defaultProfileRows.next();
      Row profileRow = new Row("O365MonitorReportProfiles");
      List<String> profileColNames = defaultProfileRow.getColumns();
      for (String profileColName : profileColNames) {
        // The default id and CATEGORY_GROUP are not copied: the new row gets its own generated id,
        // and CATEGORY_GROUP only picks the parent menu.
        if (!profileColName.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")
            && !profileColName.equalsIgnoreCase("CATEGORY_GROUP")) {
          if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME")
              || profileColName.equalsIgnoreCase("DESCRIPTION")) {
            profileRow.set(profileColName,
                rb.getString((String) defaultProfileRow.get(profileColName)));
          } else {
            profileRow.set(profileColName, defaultProfileRow.get(profileColName));
          }
        }
      }

      profileRow.set("CREATED_TIME", timeNow);
      profileRow.set("MODIFIED_TIME", timeNow);
      profileRow.set("CREATED_BY", userId);
      profileRow.set("MODIFIED_BY", userId);
      profileRow.set("O365_ACCOUNT_ID", accountId);
      dobj.addRow(profileRow);
      // Generated values are filled for each profile before its id is read below and used by the
      // menu and parameter rows.
      CommonUtil.getPersistence().fillGeneratedValues(dobj);
      // Passing dobj makes createMonitoringLHSRow compute priorities against menu rows added
      // earlier in this loop and leaves USER_ID unset on the menu row.
      dobj.addRow(createMonitoringLHSRow(dobj, profileRow,
          (String) (defaultProfileRow.get("CATEGORY_GROUP")), false));

      Long reportProfileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
      // Only parameter links of the matching default profile are copied, each pointing to the new
      // report profile id.
      Iterator<Row> defProfileParameterRows = dobj.getRows(
          "O365MonitorDefaultReportProfileVsParameters",
          new Criteria(
              Column.getColumn(
                  "O365MonitorDefaultReportProfileVsParameters",
                  "MONITOR_REPORT_PROFILE_ID"),
              defaultProfileRow.get("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL));
      while (defProfileParameterRows.hasNext()) {
        Row defProfileParameterRow = defProfileParameterRows.next();
        Row profileParamRow =
            new Row("O365MonitorReportProfileVsParameters");
        List<String> profileParamColumnNames = defProfileParameterRow.getColumns();
        for (String profileParamColumn : profileParamColumnNames) {
          if (!profileParamColumn.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")) {
            profileParamRow.set(profileParamColumn,
                defProfileParameterRow.get(profileParamColumn));
          } else {
            profileParamRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
          }
        }
        dobj.addRow(profileParamRow);
      }
    }
    CommonUtil.getPersistence().update(dobj);
  }

  /**
   * Builds the left-menu row for a report profile under the menu whose CATEGORY_GROUP matches. The
   * row's PRIORITY is one above the highest child of that parent, or 0 for the ALL_SERVICE_HEALTH
   * group. When dObj is null, the menus are read from the database and USER_ID is set to the
   * profile's CREATED_BY. On error it logs and returns null or a partly filled row.
   */
  public static Row createMonitoringLHSRow(DataObject dObj, Row profileDetails, String categoryGroup,
      Boolean isEdit) throws Exception {
    Row row = null;
    try {
      Boolean isDefault = dObj != null;
      Criteria c = new Criteria(
          Column.getColumn("O365MonitorLHSPanelMenus", "CATEGORY_GROUP"),
          categoryGroup, QueryConstants.EQUAL);
      if (dObj == null) {
        dObj = CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria) null);
      } else {
        // Menus are merged only once, so repeated calls on the same DataObject see the rows added
        // by earlier calls.
        if (!dObj.containsTable("O365MonitorLHSPanelMenus")) {
          dObj.merge(CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria) null));
        }
      }
      SortColumn sort =
          new SortColumn(Column.getColumn("O365MonitorLHSPanelMenus", "PRIORITY"), false);
      // Sorting by PRIORITY descending makes the first child found under the parent the one with
      // the highest priority. Children at 1, 2 and 4 give 4, so the new row gets 5; with no child
      // the priority is 1.
      dObj.sortRows("O365MonitorLHSPanelMenus", new SortColumn[] {sort});
      Row parentRow = dObj.getRow("O365MonitorLHSPanelMenus", c);
      Long parentMenuId = parentRow != null ? (Long) parentRow.get("MENU_ID") : null;
      Row highestPri = dObj.getRow("O365MonitorLHSPanelMenus",
          new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "PARENT_MENU_ID"),
              parentMenuId, QueryConstants.EQUAL));
      Integer highestPriority = highestPri != null ? (Integer) highestPri.get("PRIORITY") : 0;
      // In edit mode, the existing menu row of this report profile is updated instead of a new one
      // being created.
      if (isEdit) {
        row =
            CommonUtil.getPersistence()
                .get("O365MonitorLHSPanelMenus",
                    new Criteria(Column.getColumn("O365MonitorLHSPanelMenus",
                        "MONITOR_REPORT_PROFILE_ID"), profileDetails.get("MONITOR_REPORT_PROFILE_ID"),
                        QueryConstants.EQUAL))
                .getFirstRow("O365MonitorLHSPanelMenus");
      } else {
        row = new Row("O365MonitorLHSPanelMenus");
      }
      row.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
      row.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
      row.set("PRIORITY", (highestPriority + 1));
      // ALL_SERVICE_HEALTH menus are pinned to priority 0, overriding the computed value.
      if(categoryGroup.equalsIgnoreCase("ALL_SERVICE_HEALTH")){
        row.set("PRIORITY", 0);
      }
      row.set("LINK_TO", "monitoring.viewMonitoring");
      // saveMonitorProfile's edit path also passes a DataObject, so USER_ID is left as stored when
      // a profile is edited.
      if (!isDefault) {
        row.set("USER_ID", profileDetails.get("CREATED_BY"));
      }
      // The tab comes from the parent menu; without a parent, it comes from the first menu row in
      // the sorted DataObject.
      row.set("TAB_ID",
          parentRow != null ? parentRow.get("TAB_ID")
              : dObj.getFirstRow("O365MonitorLHSPanelMenus").get("TAB_ID"));
      row.set("PARENT_MENU_ID", parentMenuId);
      row.set("MONITOR_REPORT_PROFILE_ID", profileDetails.get("MONITOR_REPORT_PROFILE_ID"));
      row.set("MONITOR_PROFILE_ID", profileDetails.get("MONITOR_PROFILE_ID"));
      row.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
    } catch (Exception e) {
      logger.info("Error occurred during createAuditLHSRow");
      logger.info("profileDetails:" + profileDetails.toString());
      logger.info("catGroup:" + categoryGroup.toString());
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return row;
  }

    public static JSONObject getProfileConfiguation() throws Exception{
        return getProfileConfiguation(null);
    }

    public static JSONObject getProfileConfiguation(String menuName) throws Exception{
        return getProfileConfiguation(menuName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one entry per accessible account with monitoring configuration, keyed by account id,
     * plus ACCOUNTS and DEFAULT_ACCOUNT for a selector. Only accounts whose LICENSE_STATUS is true
     * are included.
     */
    public static JSONObject getProfileConfiguation(String menuName,ADSResourceBundle rb) throws Exception{
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        JSONObject profileConfiguration = new JSONObject();
        SelectQuery configQuery = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
        configQuery.addJoin(new Join("O365MonitorTenantConfiguration","O365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},Join.LEFT_JOIN));
        Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration","LICENSE_STATUS"),true,QueryConstants.EQUAL);
        // Non-default admins are limited to accounts granted through the named menu or its tab, or
        // through the MONITORING tab when no menu is named. An id of -1 in the collected set lifts
        // the limit.
        if(!authObject.isDefaultAdmin) {
            HashSet accIds = new HashSet();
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
            if(!accIds.contains(-1L)) {
                managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accIds.toArray(), QueryConstants.IN));
            }
        }
        configQuery.setCriteria(managedTenant);
        configQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration","*"));
        configQuery.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration","*"));
        DataObject dObj = CommonUtil.getPersistence().get(configQuery);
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
                // Missing read times and statuses are shown as a dash. A status is a resource key
                // stored by generateMonitors and is translated here.
                data.put("LAST_READ_TIME",r.get("LAST_READ_TIME")!=null ? dateFormat.format(r.get("LAST_READ_TIME")) : "-");
                data.put("STATUS",r.get("STATUS") == null ? "-" : rb.getString(r.get("STATUS").toString()));
                // Reads the in-memory flag that generateMonitors sets while a run for this account
                // is in progress.
                data.put("IS_MONITOR_RUNNING",O365MonitoringTask.monitoringQueue.optBoolean(r.get("O365_ACCOUNT_ID").toString(),false));
                data.put("DELETE_OLD_RECORD",r.get("DELETE_OLD_RECORD"));
                data.put("DELETE_THRESHOLD",r.get("DELETE_THRESHOLD"));
                data.put("DELETE_ONLY_HEALTHY",r.get("DELETE_ONLY_HEALTHY"));
                profileConfiguration.put(r.get("O365_ACCOUNT_ID").toString(),data);
                JSONObject accountDetails  = Office365Handler.getAccountDetails((Long) r.get("O365_ACCOUNT_ID"));
                account.put("SERVER_VALUE",accountDetails.get("O365_ACCOUNT_ID"));
                account.put("CLIENT_VALUE",accountDetails.get("O365_ACCOUNT"));
                accounts.put(account);
                if(accountDetails.optBoolean("IS_DEFAULT_ACCOUNT",false)){
                    defaultAccount = accountDetails.getLong("O365_ACCOUNT_ID");
                }
            }
            profileConfiguration.put("ACCOUNTS",accounts);
            // DEFAULT_ACCOUNT is the account flagged as default; otherwise it is the first
            // account's id as a string, or null when there is none.
            profileConfiguration.put("DEFAULT_ACCOUNT",defaultAccount != null ? defaultAccount :
                    accounts.length() > 0 ? accounts.getJSONObject(0).optString("SERVER_VALUE",null) : null);
        }
        return profileConfiguration;
    }

    public static JSONObject getReportProfiles(JSONObject navigationDetails, ArrayList monitorProfiles) {
        return getReportProfiles(navigationDetails, monitorProfiles, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds one page of report profiles for an account, plus the lists of services and categories
     * used by the filter controls. Errors are only logged, and the result may be empty or partial.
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
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorLHSPanelMenus", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
            // Profiles shown are of service, endpoint or all-service type and do not have
            // DEPRECATION_STATUS 1. When the license limits MONITORING to some categories, only
            // profiles of those categories are shown.
            Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{MonitorConstants.SERVICE_PROFILE, MonitorConstants.ENDPOINT_PROFILE, MonitorConstants.ALL_SERVICE_PROFILE}, QueryConstants.IN));
            crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 1, QueryConstants.NOT_EQUAL));
            LicenseManager.getInstance();
            if (LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL")) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), QueryConstants.IN));
            }
            if (navigationDetails.has("O365_SERVICE")) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), navigationDetails.optString("O365_SERVICE", null), QueryConstants.EQUAL));
            }
            if (navigationDetails.has("MONITOR_TYPE")) {
                // MONITOR_TYPE equal to SERVICE_PROFILE selects service and all-service profiles;
                // any other value selects endpoint profiles only.
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), navigationDetails.getLong("MONITOR_TYPE") != MonitorConstants.SERVICE_PROFILE.intValue() ? (new Integer[]{MonitorConstants.ENDPOINT_PROFILE}) : (new Integer[]{MonitorConstants.SERVICE_PROFILE, MonitorConstants.ALL_SERVICE_PROFILE}), QueryConstants.IN));
            }
            if (navigationDetails.has("PROFILE_FILTER")) {
                crit = crit.and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), navigationDetails.get("PROFILE_FILTER"), QueryConstants.EQUAL);
            }
            // Each search entry adds a CONTAINS condition on its own column of
            // O365MonitorReportProfiles, and all of them are combined with AND.
            if (navigationDetails.has("SEARCH_QUERY")) {
                JSONArray searchQuery = navigationDetails.getJSONArray("SEARCH_QUERY");
                for (int i = 0; i < searchQuery.length(); i++) {
                    JSONObject searchObj = searchQuery.getJSONObject(i);
                    crit = crit.and(Column.getColumn("O365MonitorReportProfiles", searchObj.optString("COLUMN_NAME", null)), searchObj.optString("SEARCH_VALUE", null), QueryConstants.CONTAINS, false);
                }
            }
            String sortCol = navigationDetails.getJSONObject("SORT_COLUMN").optString("COLUMN_NAME", null);
            // Sorting by O365_SERVICE reads that column from the profile details table; every
            // other column name is taken from the report profiles table. Ascending is the default.
            sq.addSortColumn(new SortColumn(Column.getColumn(sortCol.equalsIgnoreCase("O365_SERVICE") ? "O365MonitorProfileDetails" : "O365MonitorReportProfiles", navigationDetails.getJSONObject("SORT_COLUMN").optString("COLUMN_NAME", null)), navigationDetails.getJSONObject("SORT_COLUMN").optBoolean("IS_ASCENDING", true)));
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            /** paging parameters */
            int startCount = 0, endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            // Users without admin or super-admin rights on the account see only profiles delegated
            // to them or created by them. The profile's menu row must also be shared (no user or
            // no account) or belong to them for this account.
            if (navigationDetails.has("O365_ACCOUNT_ID") && !authObject.isDefaultAdmin && !authObject.isSuperAdmin(navigationDetails.getLong("O365_ACCOUNT_ID"))) {
                Criteria createdCriteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "CREATED_BY"), currentUserId, QueryConstants.EQUAL);
                Criteria userSpecified = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors().toArray(), QueryConstants.IN);
                Criteria userCrit = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
                userCrit = userCrit.or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), currentUserId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL)));
                userSpecified = userSpecified.or(createdCriteria);
                crit = crit.and(userSpecified).and(userCrit);
            }
            sq.setCriteria(crit);
            // Paging follows the same rule as getMonitorData: page -1 or a page beyond the last
            // goes to the last page, and an empty result falls back to page 1 starting at 0.
            int totalUsers = DBUtil.getQueryResultCount(sq);
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            startCount = ((pageNav * recPerPage) - recPerPage) + 1;
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            // Both tables are read whole once and matched per row in memory, rather than queried
            // per profile.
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
                Row alertRow = profileAlertDObj.getRow("O365MonitorProfileAlertSettings", new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"), row.get("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL));
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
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
                    // Alert settings are nested under NOTIFICATION_SETTINGS only for profiles that
                    // have them.
                    data.put("NOTIFICATION_SETTINGS", alertData);
                }
                Row profileRow = profileDObj.getRow("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), row.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL));
                data.put("O365_SERVICE", rb.getString(profileRow.get("SERVICE_DISPLAY_NAME").toString()));
                reportProfiles.put(data);
                ++endCount;
            }
            // The service list is grouped by service and display name over service and endpoint
            // profiles with DEPRECATION_STATUS 0. It is limited by licensed categories and, when
            // given, by the delegated monitor profile ids.
            SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            serviceQuery.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorReportProfiles", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.LEFT_JOIN));
            serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
            serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            List columns = new ArrayList();
            columns.add(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            columns.add(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
            serviceQuery.addGroupByColumns(columns);
            crit = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{MonitorConstants.SERVICE_PROFILE, MonitorConstants.ENDPOINT_PROFILE}, QueryConstants.IN);
            crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.EQUAL));
            LicenseManager.getInstance();
            if (LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL")) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), QueryConstants.IN));
            }
            if (delegatedMonitorProfiles != null) {
                crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), delegatedMonitorProfiles.toArray(), QueryConstants.IN));
            }
            serviceQuery.setCriteria(crit);
            // Cloned before the profile type is added to the grouping, so the service query keeps
            // one row per service while the clone yields one row per service and type.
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
            DBUtil.safeClose(ds);
            categoryQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            categoryQuery.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            ds = relationalAPI.executeQuery(categoryQuery, connection);
            JSONObject categories = new JSONObject();
            while (ds.next()) {
                String service = ds.getAsString("O365_SERVICE");
                JSONObject categoryValue = new JSONObject();
                categoryValue.put("SERVER_VALUE", ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(MonitorConstants.ENDPOINT_PROFILE.intValue()) ? MonitorConstants.ENDPOINT_PARAMS : MonitorConstants.SERVICE_PARAMS);
                categoryValue.put("CLIENT_VALUE", ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(MonitorConstants.ENDPOINT_PROFILE.toString()) ? rb.getString("o365.monitoring.name.endpoints") : rb.getString("o365.monitoring.name.features"));
                // Categories are grouped per service key; JSONArray.put returns the same array, so
                // the existing list grows in place.
                if (categories.has(service)) {
                    categories.put(service, categories.getJSONArray(service).put(categoryValue));
                } else {
                    categories.put(service, new JSONArray().put(categoryValue));
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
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
            DBUtil.safeClose(connection, ds);
        }
        return dataModel;
    }

    /**
     * Method used to Update Monitor service Configuration
     * @param profileDetails JSON Object contains trigger value
     * @throws Exception on failure while updating
     */
    public static void updateMonitorConfiguration(JSONObject profileDetails) throws Exception {
        // Applies the tenant's monitoring settings. The schedule and module schedulers follow
        // ENABLED, and the periodic interval becomes POLLING_PERIOD minutes, so 15 runs every 15
        // minutes. The tenant row takes the enable, polling and record-cleanup values, with
        // missing cleanup keys stored as null. The dashboard tile cache is cleared when ENABLED
        // differs from ALREADY_ENABLED.
        Long accountId = profileDetails.getLong("O365_ACCOUNT_ID");
        Boolean isNowEnabled = profileDetails.getBoolean("ENABLED");
        SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), profileDetails.getBoolean("ENABLED") ? "1" : "0");
        if (!isNowEnabled) {
            ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR, accountId);
        } else {
            ScheduleHandler.enableSchedulers(ScheduleConstants.Module.MONITOR, accountId);
        }
        Long minOfHour = profileDetails.getLong("POLLING_PERIOD");
        String unitOfTime = "Minutes";

        Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),
                profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
        DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
        Row r = periodicDO.getRow("Periodic");
        r.set("TIME_PERIOD", minOfHour);
        r.set("UNIT_OF_TIME", unitOfTime);
        periodicDO.updateRow(r);
        CommonUtil.getPersistence().update(periodicDO);
        DataObject tenantConfObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
        Row tenantRow = tenantConfObj.getRow("O365MonitorTenantConfiguration");
        // The stored flag is compared before it is overwritten; when it differs, the schedule
        // status is set once more to the requested value.
        if ((Boolean) tenantRow.get("ENABLED") != isNowEnabled) {
            SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), isNowEnabled ? "1" : "0");
        }
        tenantRow.set("ENABLED", profileDetails.get("ENABLED"));
        tenantRow.set("POLLING_PERIOD", profileDetails.get("POLLING_PERIOD"));
        tenantRow.set("DELETE_OLD_RECORD", profileDetails.has("DELETE_OLD_RECORD") ? profileDetails.get("DELETE_OLD_RECORD") : null);
        tenantRow.set("DELETE_THRESHOLD", profileDetails.has("DELETE_THRESHOLD") ? profileDetails.get("DELETE_THRESHOLD") : null);
        tenantRow.set("DELETE_ONLY_HEALTHY", profileDetails.has("DELETE_ONLY_HEALTHY") ? profileDetails.get("DELETE_ONLY_HEALTHY") : null);
        tenantConfObj.updateRow(tenantRow);
        CommonUtil.getPersistence().update(tenantConfObj);
        if(isNowEnabled.booleanValue() != profileDetails.optBoolean("ALREADY_ENABLED"))
        {
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
        }
    }

    /**
     * Sets ENABLED on all the given report profiles in one update, then reads them back to write
     * one enable or disable audit entry per profile under the account's name.
     */
    public static void enableMonitorProfiles(JSONArray profileIds, Boolean isEnable, Long accId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),
                CollectionUtil.getJSONToLongArray(profileIds).toArray(), QueryConstants.IN);
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorReportProfiles");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ENABLED", isEnable);
        CommonUtil.getPersistence().update(updateQuery);
        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).optString("O365_ACCOUNT", null);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("STATUS", "o365.admin.monitor_config.success_update");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
    }
    
    /**
     * Deletes the given report profiles except those whose MONITOR_REPORT_TYPE is
     * ALL_SERVICE_HEALTH, auditing each one first, then drops monitor schedules left empty.
     * Excluded rows remain, so the final check throws whenever one of the ids names such a
     * profile, after the others have already been deleted.
     */
    public static void deleteMonitorProfiles(JSONArray profileIds, Long accId)throws Exception {
        	Long[] ids = CollectionUtil.getJSONToLongArray(profileIds).toArray(new Long[0]);
            Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),
                    ids, QueryConstants.IN).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_HEALTH, QueryConstants.NOT_EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
            Iterator it = dObj.getRows("O365MonitorReportProfiles");
            String accountName = Office365Handler.getAccountDetails(accId).optString("O365_ACCOUNT", null);
            while (it.hasNext()){
                Row row = (Row) it.next();
                JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
                activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
                activity.put("STATUS", "o365.delegation.hdt_audit.success");
                activity.put("O365_ACCOUNT_NAME", accountName);
                HDTAuditHandler.updateHDDAudit(activity, false);
            }

            // Deletion is by criteria, so it covers the same rows that were audited above.
            CommonUtil.getPersistence().delete(c);
            ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.MONITOR);
    		
    		//SanityCheck
            dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", 
            		new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),
            	                    ids, QueryConstants.IN).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_HEALTH, QueryConstants.EQUAL));
    		if (dObj!=null && !dObj.isEmpty())
    		{
    			throw (new Exception("Should not delete ALl Service Health"));
    		}
    }



    /**
     * Start monitoring in new Thread.
     * @param accountId current accountId
     */
    public static void startMonitoring(Long accountId) {
        // The run happens on a new thread so the caller returns at once; failures are only logged.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    logger.info("Monitoring schedule started.");
                    generateMonitors(accountId);
                } catch (Exception e) {
                    logger.info("Monitoring schedule fail.");
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    /**
     * Generate Service and Endpoint Monitoring.
     * @param accountId current accountId
     * @throws Exception when the generation details cannot be stored
     */
    public static void generateMonitors(Long accountId) throws Exception {
        // Runs one monitoring cycle for an account. A generation row is stored first as STARTED so
        // the data steps can reference its GENERATION_ID. The finally block writes the outcome
        // (SUCCESS, NO_INTERNET or the exception message) to that row and a resource key
        // describing it to the tenant configuration.
        Row genRow = new Row("O365MonitorGenerationDetails");
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Timestamp generationTime = new Timestamp(System.currentTimeMillis());
        String statusMessage = "o365.common.text.success";
        try {
            // The running flag is set before any work and cleared in the finally block, so
            // getProfileConfiguation reports the run as in progress only while this method
            // executes.
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), true);
            genRow.set("GENERATION_TIME", generationTime);
            genRow.set("O365_ACCOUNT_ID", accountId);
            genRow.set("GENERATION_STATUS", "STARTED");
            dataObject.addRow(genRow);
            CommonUtil.getPersistence().add(dataObject);
            if(com.calvodex.o365.server.util.CommonUtil.hasInternetConnection())
            {
                // The steps run in this order: endpoint data, service data, the overview summary
                // for this generation, removal of old records, then real-time alerts. An exception
                // skips the remaining steps.
                MonitoringDataHandler.generateEndPointData(accountId, genRow.get("GENERATION_ID"));
                MonitoringDataHandler.generateServiceData(genRow.get("GENERATION_ID"), accountId);
                MonitoringDataHandler.updateOverviewTable(accountId, generationTime, (Long) genRow.get("GENERATION_ID"));
                MonitoringDataHandler.deleteOldRecord(accountId);
                MonitoringDataHandler.sendRealTimeAlert(accountId, (Long) genRow.get("GENERATION_ID"));
                genRow.set("GENERATION_STATUS", "SUCCESS");
            }
            else
            {
                genRow.set("GENERATION_STATUS", "NO_INTERNET");
                statusMessage = "o365.monitoring.endpoint.no_internet";
            }
        } catch (Exception e) {
            // getAllServiceHealth reads only generations with status SUCCESS, so a run that failed
            // or had no internet is never shown as the latest state.
            genRow.set("GENERATION_STATUS", e.getMessage());
            // The tenant status key depends on the message: a forbidden REST response maps to a
            // request for updated consent, a disabled REST API keeps its own key, and anything
            // else is a generic failure.
            if(e.getMessage() != null && e.getMessage().contains("o365.rest_api.exception.forbidden")){
                statusMessage = "o365.monitoring.failure.update_consent";
            }
            else if(e.getMessage() != null && e.getMessage().contains("o365.admin.sch_rep.restapi_disabled")){	
                statusMessage = "o365.admin.sch_rep.restapi_disabled";	
            }
            else{
                statusMessage = "o365.common.text.failure";
            }
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), false);
            // Called even on failure, so LAST_READ_TIME advances to this run's start time in every
            // case.
            updateProfileGeneration(accountId, generationTime, statusMessage);
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
            dataObject.updateRow(genRow);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Updates every tenant configuration row of the account with the run time and status key.
     */
    public static void updateProfileGeneration(Long accountId, Timestamp generationTime, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorTenantConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("LAST_READ_TIME", generationTime);
        updateQuery.setUpdateColumn("STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

    public static JSONObject getGraph(JSONObject profileDetails) {
        return getGraph(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Draws a response-time line over generation times for the profile. Setting IS_GRAPH makes
     * getMonitorData return its query with joins and criteria only, and the key stays set on
     * profileDetails afterwards. Errors are only logged, and an empty object is returned.
     */
    public static JSONObject getGraph(JSONObject profileDetails, ADSResourceBundle rb) {
    	Connection connection=null;
    	RelationalAPI relationalAPI = RelationalAPI.getInstance();
        JSONArray repData = new JSONArray();
        JSONObject graphData = new JSONObject();
    	JSONObject graph = new JSONObject();

        DataSet ds=null;

        try {
            profileDetails.put("IS_GRAPH", true);
            // getMonitorData is called without rb, so its translations use the default bundle.
            SelectQuery sq = getMonitorData(profileDetails);
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), true));

            connection = relationalAPI.getConnection();

            // Each series array starts with its label, followed by one value per generation time,
            // such as ["DATE", t1, t2] paired with [label, 120, 95].
            JSONArray dateArray = new JSONArray("[\"DATE\"]"), valueArray;

            String gType = "line";
            Integer type = 4;
            Boolean isDateTime = true;
            String operationColumn = "", operationTable = "";
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE) {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.avg_response_time") + "\"]");
                operationTable = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).optString("TABLE_NAME", null);
                operationColumn = "RESPONSE_TIME";
            } else {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"]");
                operationTable = tables.getJSONObject(0).optString("TABLE_NAME", null);
                operationColumn = "RESPONSE_TIME";
            }
            String axisTitle = rb.getString("o365.monitoring.graph.monitoring_time");
            // Rows are grouped per generation time. Endpoint profiles average RESPONSE_TIME over
            // rows greater than 0; other profiles take the maximum.
            sq.addGroupByColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            Column avgColumn = Column.getColumn(operationTable, operationColumn);
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE) {
                sq.setCriteria(sq.getCriteria().and(Column.getColumn(operationTable, operationColumn), 0, QueryConstants.GREATER_THAN));
                avgColumn = avgColumn.average();
            } else {
                avgColumn = avgColumn.maximum();
            }
            avgColumn.setColumnAlias(operationColumn);
            sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            sq.addSelectColumn(avgColumn);
            ds = relationalAPI.executeQuery(sq, connection);
            while (ds.next()) {
                Date date = (Timestamp) ds.getValue("GENERATION_TIME");
                dateArray.put(date.getTime());
                valueArray.put(ds.getValue(operationColumn));
            }
            // Series are added only when at least one point was read, since each array already
            // holds its label.
            if (valueArray.length() > 1) {
                repData.put(dateArray);
                repData.put(valueArray);
            }
            graphData.put("gtype", gType);
            graphData.put("repData", repData);
            graphData.put("isDateTime", isDateTime);
            graphData.put("axis_title", axisTitle);
            // The graph model is built as a JSON string; this method always sends type 4 with
            // gtype line.
            graphData.put("GRAPH_DATA_MODEL", new JSONObject("{\"axis_title\":\""+axisTitle+"\",\"axis_label\":\"HEALTH_TYPE\",\"type\":"+type+"}"));

			String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			graph = DashboardHandler.generateGraph(genClass, graphData);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return graph;
    }

    /**
     * Builds the paged table for overview profiles with the same steps as getMonitorData, but
     * without the account name, severity counts or a default period. Cells show a dash for missing
     * values, a date for COLUMN_TYPE 4000 and up, and the raw value otherwise. IS_GRAPH and
     * IS_EXPORT return the query early, and paging errors are logged, leaving DATA_ARRAY unset.
     */
    public static SelectQuery getOverviewData(JSONObject profileDetails) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);
        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        SortColumn sortColumn = null;

        if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").optString(0, null)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
            if(!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }

        query.setCriteria(crit);
        if (profileDetails.has("IS_GRAPH")) {
            return query;
        }
        query.addSelectColumns((ArrayList) profileDetails.get("SELECT_COLUMN_LISTS"));
        profileDetails.remove("SELECT_COLUMN_LISTS");
        query.addSortColumn(sortColumn);
        if (profileDetails.has("IS_EXPORT")) {
            return query;
        }

        JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();
        try {
            int startCount = 0, endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            int totalUsers = DBUtil.getQueryResultCount(query);

            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            startCount = 1 + (recPerPage * pageNav - recPerPage);
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            query.setRange(new Range(startCount, recPerPage));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            // Unlike getMonitorData, dates here use USER_ID from profileDetails.
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(profileDetails.getLong("USER_ID"));

            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); i++) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    Object value = dataSet.getValue(column.optString("COLUMN_ALIAS", null));
                    if (value == null || value.toString().isEmpty()) {
                        rowObj.put("-");
                    } else if (column.getLong("COLUMN_TYPE") >= 4000) {
                        rowObj.put(sdf.format(value));
                    } else if (value != null) {
                        rowObj.put(value);
                    }
                }
                dataRow.put(rowObj);
                endCount += 1;
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (Object) startCount);
            navigation.put("END_COUNT", (Object) (recPerPage * pageNav - recPerPage + endCount));
            navigation.put("TOTAL_COUNT", (Object) totalUsers);
            navigation.put("RECORDS_PER_PAGE", (Object) recPerPage);
            navigation.put("PAGE_NAVIGATION", (Object) pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }

        return null;
    }

    /*
     * Builds the overall service health summary for an account: per service the open
     * incidents and advisories of the latest successful generation, plus the counts.
     */
    public static JSONObject getAllServiceHealth(Long accountId, Long incidentFilter, Long userId) throws Exception
    {
        JSONObject allServices = new JSONObject();
        JSONArray healthOverView = new JSONArray();
        RelationalAPI relationalAPI=RelationalAPI.getInstance();
        // The connection is opened before the try so the finally block always closes it; if
        // opening throws, the method throws.
        Connection connection= relationalAPI.getConnection();
        DataSet ds=null;
        try
        {
            Long healthy = 0L, advisory = 0L, incident = 0L;
            // A null account id falls back to the default account.
            accountId = accountId != null ? accountId : Office365Handler.getDefaultAccountId();

            // Yields the highest GENERATION_ID among successful runs of the account. Used as a
            // derived column, it makes every query below read the latest successful generation.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            subQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                    .and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", QueryConstants.EQUAL));
            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());
            if (DBUtil.getQueryResultCount(subQuery) > 0)
            {
                Criteria delegatedServicesCriteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), MonitorConstants.SERVICE_PROFILE, QueryConstants.EQUAL);
                // Users other than the default admin see only the services of report profiles
                // delegated to them for this account, through a subquery on those profiles'
                // O365_SERVICE.
                if (!RoleHandler.getDefaultAdminUserId().equals(userId) )
                {
                    HDTAuthObject authObject=HDTAuthObject.getHDTAuthObject(userId);
                    SelectQuery delegatedServicesQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
                    delegatedServicesQuery.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.LEFT_JOIN));
                    delegatedServicesQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors(accountId).toArray(), QueryConstants.IN));
                    delegatedServicesQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
                    DerivedColumn delegatedServices = new DerivedColumn("DELEGATED_SERVICES", delegatedServicesQuery);
                    delegatedServicesCriteria=delegatedServicesCriteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), delegatedServices, QueryConstants.IN));
                }
                DerivedColumn genIdColumn = new DerivedColumn("GENERATION_ID", subQuery);
                HashMap<String, JSONObject> map = new HashMap<>();

                SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                // The left join yields one row per service profile and table, so each table of a
                // profile is queried separately.
                serviceQuery.addJoin(new Join("O365MonitorProfileDetails","O365MonitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.LEFT_JOIN));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
                serviceQuery.setCriteria(delegatedServicesCriteria);
                DataSet serviceDatSet = relationalAPI.executeQuery(serviceQuery,connection);
                while (serviceDatSet.next()){
                    String serviceName = serviceDatSet.getAsString("O365_SERVICE");
                    String tableName = serviceDatSet.getAsString("TABLE_NAME");

                    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                    sq.addJoin(new Join(tableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join(tableName, "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("O365MonitorReportProfileVsParameters", "o365MonitorReportProfiles", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
                    List columns = new ArrayList();
                    columns.add(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
                    columns.add(new SortColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true));
                    sq.addSortColumns(columns);
                    // Rows must belong to this profile's parameters, the latest successful
                    // generation and report profiles of this account. incidentCriteria then keeps
                    // only incidents not yet resolved, sorted by newest update first.
                    Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), serviceDatSet.getValue("MONITOR_PROFILE_ID"), QueryConstants.EQUAL)
                            .and(Column.getColumn(tableName, "GENERATION_ID"), genIdColumn, QueryConstants.EQUAL);
                    Criteria incidentCriteria = new Criteria(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"), false, QueryConstants.EQUAL);
                    Criteria accountCriteria = new Criteria(Column.getColumn("o365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    Criteria finalCriteria = criteria.and(accountCriteria).and(incidentCriteria);
                    sq.setCriteria(finalCriteria);
                    sq.addSelectColumn(Column.getColumn(tableName, "*"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_TENANTS_COUNT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_USERS_COUNT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_REGIONS"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "EVENT_ID"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "START_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "END_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "USER_IMPACT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "TITLE"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS_ID"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "POST_INCIDENT_URL"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "MESSAGES"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "REPORT_PROFILE_NAME"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
                    ds = relationalAPI.executeQuery(sq,connection);
                    // The count of unresolved incident rows decides the branch; the dataset opened
                    // just above is read only when there are some.
                    if (DBUtil.getUnmodifiedQueryCount(sq) > 0) {
                        ArrayList<String> eventIds = new ArrayList();
                        while (ds.next()){
                            JSONObject temp = new JSONObject();
                            temp.put("EVENT_ID", ds.getValue("EVENT_ID"));
                            temp.put("TITLE", ds.getValue("TITLE"));
                            temp.put("STATUS", ds.getValue("STATUS"));
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("USER_IMPACT",ds.getAsString("USER_IMPACT"));
                            temp.put("START_TIME", TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString("START_TIME")),userId));
                            temp.put("END_TIME", ds.getAsString("END_TIME")!=null?TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString("END_TIME")), userId):"-");
                            temp.put("LAST_UPDATED_TIME", TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString("LAST_UPDATED_TIME")), userId));
                            temp.put("MONITORING_ID", "MONITORING_ID");
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("MESSAGES", ds.getValue("MESSAGES"));

                            // The first row of a service creates its entry; later rows are added
                            // only if their EVENT_ID has not been seen in this table, since one
                            // event can reach several report profiles through the joins. SEVERITY
                            // 0 goes to ADVISORY and 1 goes to INCIDENT.
                            if (map.get(serviceName) == null) {
                                JSONObject values = new JSONObject();
                                values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                // eventIds is recreated for each service table, so de-duplication
                                // does not span tables.
                                eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                map.put(serviceName, values);
                            } else if (!eventIds.contains(temp.optString("EVENT_ID", null))) {
                                JSONObject values = map.get(serviceName);
                                values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? values.getJSONArray("ADVISORY").put(temp) : values.getJSONArray("ADVISORY"));
                                values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? values.getJSONArray("INCIDENT").put(temp) : values.getJSONArray("INCIDENT"));
                                values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                map.put(serviceName, values);
                            }

                        }
                    } else {
                        // Without unresolved incidents, the service is marked healthy when the
                        // latest generation has HEALTHY rows for it. This replaces any entry that
                        // an earlier table stored for the same service.
                        sq.setCriteria(criteria.and(accountCriteria).and(Column.getColumn(tableName, "SEVERITY"), MonitorConstants.HEALTHY, QueryConstants.EQUAL));
                        if (DBUtil.getUnmodifiedQueryCount(sq) > 0) {
                            JSONObject values = new JSONObject();
                            values.put("ADVISORY", new JSONArray());
                            values.put("INCIDENT", new JSONArray());
                            values.put("HEALTHY", new JSONArray());
                            values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                            map.put(serviceName,values);
                        }
                    }
                    DBUtil.safeClose(ds);
                }
                DBUtil.safeClose(serviceDatSet);
                // incidentFilter null lists every service with its issues, and -1 lists only
                // healthy services. 1 lists services with incidents and empties their advisories;
                // 0 lists services with advisories and empties their incidents. Totals are summed
                // before that emptying, so they always cover all services.
                for (Map.Entry<String, JSONObject> data : map.entrySet()) {
                    JSONObject service = new JSONObject();
                    service.put("SERVICE_NAME", data.getKey());
                    JSONObject incidents= data.getValue();
                    incident+=incidents.getJSONArray("INCIDENT").length();
                    advisory+=incidents.getJSONArray("ADVISORY").length();
                    if (incidents.has("HEALTHY")) {
                        // HEALTHY counts services, while INCIDENT and ADVISORY count individual
                        // events.
                        healthy++;
                        if(incidentFilter==null || incidentFilter ==-1) {
                            service.put("SERVICE_ERRORS", incidents);
                            healthOverView.put(service);
                        }
                    }

                    if ((incidents.getJSONArray("INCIDENT")).length() != 0 && (incidentFilter==null || incidentFilter==1)){
                        JSONObject errors = incidents;
                        if (incidentFilter != null) {
                            errors.put("ADVISORY", new JSONArray());
                        }
                        service.put("SERVICE_ERRORS",errors);
                        healthOverView.put(service);
                    }
                    // With no filter, a service that has both incidents and advisories is listed
                    // once, by the incident branch.
                    if ((incidents.getJSONArray("ADVISORY")).length() != 0 && (incidentFilter==null && (incidents.getJSONArray("INCIDENT")).length()==0 || incidentFilter!=null && incidentFilter==0)) {
                        JSONObject errors = incidents;
                        if (incidentFilter != null) {
                            errors.put("INCIDENT", new JSONArray());
                        }
                        service.put("SERVICE_ERRORS",errors);
                        healthOverView.put(service);
                    }
                }
                // The same derived column fetches the latest successful generation, so its time
                // can be reported in the user's format and in milliseconds.
                DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorGenerationDetails", new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), genIdColumn, QueryConstants.EQUAL));
                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                allServices.put("LAST_UPDATED_TIME", sdf.format(dataObject.getFirstRow("O365MonitorGenerationDetails").get("GENERATION_TIME")));
                allServices.put("LAST_UPDATED_TIME_MILLIS", ((Date)dataObject.getFirstRow("O365MonitorGenerationDetails").get("GENERATION_TIME")).getTime());
                allServices.put("HEALTH_OVERVIEW", healthOverView);
                allServices.put("HEALTHY", healthy);
                allServices.put("ADVISORY", advisory);
                allServices.put("INCIDENT", incident);
            }
         } catch (Exception e) {
             logger.log(Level.INFO, e.getMessage(),e);
             // On error, the partly filled object is returned.
             return allServices;
        } finally {
            DBUtil.safeClose(connection,ds);
        }
        return allServices;
    }

    /**
     * Delegates with the default resource bundle.
     */
    public static JSONObject getOverviewGraph(JSONObject graphDetails){
        return getOverviewGraph(graphDetails,HDTAuthHandler.getDefaultADSResourceBundle());
    }

	/**
	 * Draws an overview graph chosen by GRAPH_TYPE. Health-status types give a pie of the averaged
	 * percentage columns of O365ServiceHealthOverview; other types give lines of the chosen
	 * columns per OVERVIEW_DATE. The query reuses the profile's base joins and criteria. Errors
	 * are only logged, and an empty object is returned.
	 */
	public static JSONObject getOverviewGraph(JSONObject request,ADSResourceBundle resourceBundle)
	{
		JSONObject data = new JSONObject();
		DataSet ds = null;
		Connection conn = null;
		RelationalAPI relAPI = null;

		try
		{
			JSONObject graphData = new JSONObject();
			// Maps each graph type, keyed by its constant as a string, to the overview columns it
			// plots and the resource keys of their labels, in matching order.
			JSONObject graphTypes = new JSONObject("{"
					+ "\""+MonitorConstants.FEATURE_HEALTH_STATUS+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\":[\"ADVISORY_FEATURES_PERCENT\", \"INCIDENT_FEATURES_PERCENT\", \"HEALTHY_FEATURES_PERCENT\"],"
					+ "\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]"
					+ "},"
					+ " \""+MonitorConstants.ENDPOINTS_PERFORMANCE+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\":[\"AVERAGE_RESPONSE_TIME\"],"
					+ "\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.col_name.avg_response_time\"]"
					+ "}, "
					+ "\""+MonitorConstants.FEATURE_PERFORMANCE+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\": [\"ADVISORY_FEATURES_COUNT\", \"INCIDENT_FEATURES_COUNT\", \"HEALTHY_FEATURES_COUNT\"],"
					+ "\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]"
					+ "}, "
					
					+ "\""+MonitorConstants.ENDPOINTS_HEALTH_STATUS+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\": [\"HEALTHY_ENDPOINTS_PERCENT\", \"ADVISORY_ENDPOINTS_PERCENT\",\"INCIDENT_ENDPOINTS_PERCENT\"], "
					+ "\"GRAPH_COLUMN_NAME\": [\"o365.monitoring.health.healthy\", \"o365.monitoring.health.advisory\",\"o365.monitoring.health.incident\"] "
					+ "} "
					+ "}");

			JSONArray dataArray = new JSONArray();

			getProfileTables(request);
			getProfileColumnDetails(request);
			SelectQuery sq = getBaseQuery(request);

			/*Criteria*/
			Criteria cri = constructCriteria(request);

			
			String yTitle = resourceBundle.getString("o365.charts.axis_title.response_time");
			boolean isDateTime = false;
			String gType = "pie";
			relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			int graphType;
			// Each percentage column is averaged over all matching overview rows, giving a single
			// result row.
			if (request.getInt("GRAPH_TYPE") == MonitorConstants.FEATURE_HEALTH_STATUS || request.getInt("GRAPH_TYPE") == MonitorConstants.ENDPOINTS_HEALTH_STATUS) {
				gType = "pie";
				isDateTime = false;
				graphType = 3;
				JSONArray columns;
				JSONArray columnsDisplayName;
				JSONObject graphTypeObj =  graphTypes.getJSONObject(request.optString("GRAPH_TYPE",null));
				columns =  graphTypeObj.getJSONArray("GRAPH_COLUMNS");
				columnsDisplayName =  graphTypeObj.getJSONArray("GRAPH_COLUMN_NAME");
				for(int i = 0;i<columns.length();i++){
					Column col = Column.getColumn("O365ServiceHealthOverview",columns.optString(i,null)).average();
					col.setColumnAlias(columns.optString(i,null));
					sq.addSelectColumn(col);
				}
				sq.setCriteria(cri);
				ds = relAPI.executeQuery(sq, conn);
				
				JSONArray yArray = new JSONArray("[\"HEALTH\"]");
				JSONArray xArray = new JSONArray("[\"" + resourceBundle.getString("o365.monitoring.graph.percentage") + "\"]");
				graphData.put("IS_PERCENTAGE",true);
				while(ds.next()) 
				{
					for(int i = 0;i<columns.length();i++)
					{
						// Slices are read as longs and kept only when above 0, so a level with no
						// share does not appear. The label and value arrays stay aligned because
						// both are filled together.
						if(ds.getAsLong(columns.optString(i,null))>0)
						{
							xArray.put(ds.getAsLong(columns.optString(i,null)));
							yArray.put(resourceBundle.getString(columnsDisplayName.optString(i,null)));
						}
					}
				}
				// The pie is sent only when at least one slice was found.
				if(yArray.length() > 1){
					dataArray.put(yArray);
					dataArray.put(xArray);
				}
			}else {

				// Feature performance plots counts, so its axis title changes; the other line type
				// keeps the response-time title.
				if(request.getInt("GRAPH_TYPE") == MonitorConstants.FEATURE_PERFORMANCE){
					yTitle = resourceBundle.getString("o365.charts.axis_title.count");
				}
				JSONArray activestatsColumns = graphTypes.getJSONObject(request.optString("GRAPH_TYPE",null)).getJSONArray("GRAPH_COLUMNS");
				JSONArray activestatsColumnsDisplayName = graphTypes.getJSONObject(request.optString("GRAPH_TYPE",null)).getJSONArray("GRAPH_COLUMN_NAME");
				gType = "line";
				isDateTime = true;
				graphType = 4;
				JSONArray xArray = new JSONArray("[\"DATE\"]");
				JSONObject yArrays = new JSONObject();

				sq.addSelectColumn(Column.getColumn("O365ServiceHealthOverview", "*"));
				sq.addSortColumn(new SortColumn(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), true));
				sq.setCriteria(cri);

				ds = relAPI.executeQuery(sq, conn);

				while(ds.next()) 
				{
					xArray.put(ds.getAsTimestamp("OVERVIEW_DATE").getTime());
					for (int i = 0; i < activestatsColumns.length(); i++) {
						if(!yArrays.has(activestatsColumns.optString(i,null))){
							yArrays.put(activestatsColumns.optString(i,null), new JSONArray("[\""+resourceBundle.getString(activestatsColumnsDisplayName.optString(i,null))+"\"]"));
						}
						// Each column gets one array holding its translated label, then one value
						// per overview row in date order, aligned with the DATE array.
						yArrays.put(activestatsColumns.optString(i,null),yArrays.getJSONArray(activestatsColumns.optString(i,null)).put(ds.getValue(activestatsColumns.optString(i,null))));
					}
				} 
				if (xArray.length()>1) {
					dataArray.put(xArray);
					for (int i = 0; i < activestatsColumns.length(); i++) {
						dataArray.put(yArrays.get(activestatsColumns.optString(i,null)));
					}
				}
			}

			graphData.put("gtype",gType);
			graphData.put("repData", dataArray);
			graphData.put("isDateTime",isDateTime);
			graphData.put("axis_title",yTitle);			
			graphData.put("GRAPH_DATA_MODEL",new JSONObject("{\"axis_title\":\""+yTitle+"\",\"type\":"+graphType+"}"));

			String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			data = DashboardHandler.generateGraph(genClass,graphData);

		} catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		} finally
		{
			DBUtil.safeClose(conn,ds);
		}

		return data;
	}

	/**
	 * Lists the result rows of one severity in one generation for a service into INCIDENT_ARRAY.
	 * The feature details map gives, per service, the table for the service or endpoint profile
	 * type, and service rows are joined to their incidents, newest first. Errors are only logged.
	 */
	public static void getOverviewIncidentDetails(JSONObject obj,Long userId)
	{
		RelationalAPI relAPI = null;
		Connection conn = null;
		DataSet ds = null;

		JSONArray data = new JSONArray();
		try
		{
			relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			Boolean isService = obj.getBoolean("IS_SERVICE");
			Long severity = obj.getLong("SEVERITY");
			Long generationId = obj.getLong("GENERATION_ID");
			String service = obj.optString("O365_SERVICE",null);
			HashMap featureDetails = MonitoringDataHandler.getFeatureDetails();
			String profileTable = ((JSONObject)featureDetails.get(service)).optString((isService ? MonitorConstants.SERVICE_PROFILE : MonitorConstants.ENDPOINT_PROFILE).toString(),null);

			SelectQuery query = new SelectQueryImpl(Table.getTable(profileTable));
			Criteria cri = new Criteria(Column.getColumn(profileTable, "SEVERITY"), severity, QueryConstants.EQUAL).and(Column.getColumn(profileTable, "GENERATION_ID"), generationId, QueryConstants.EQUAL);
			
			if(obj.get("REPORT_PROFILE_TYPE") == MonitorConstants.SERVICE_PROFILE) {
				cri = cri.and(Column.getColumn(profileTable, "O365_SERVICE"), service, QueryConstants.EQUAL);
			}
			query.addSelectColumn(Column.getColumn(profileTable, "*"));
			query.setCriteria(cri);
			if(isService) {
				query.addJoin(new Join(profileTable, "O365ServiceIncidents", new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.LEFT_JOIN));
				query.addSelectColumn(Column.getColumn("O365ServiceIncidents", "*"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"),false));
			}
			ds = relAPI.executeQuery(query,conn);

			JSONObject incident ;

			while (ds.next()) {
				incident = new JSONObject();
				int len = ds.getColumnCount();
				for (int i = 1; i <= len; i++) 
				{
					String column = ds.getColumnName(i);


					// The three incident time columns are passed through TimeZoneHandler's UTC
					// parsing and per-user formatting; a missing value becomes an empty string.
					if(column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) 
					{
						incident.put(column,ds.getValue(column) != null ? TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString(column)),userId) : "");
					}


					else
						incident.put(column, ds.getValue(column));
				}
				data.put(incident);
			}

			obj.put("INCIDENT_ARRAY",data);
		}catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			DBUtil.safeClose(conn,ds);
		}
	}

	/**
	 * Saves one user's column layout for a report profile. Each entry in the COLUMN_DETAILS JSON
	 * string updates the stored row for its COLUMN_ID, or adds a new one, with IS_VISIBLE and
	 * COLUMN_INDEX. getProfileColumnDetails then orders columns by these rows. All changes are
	 * written in one update.
	 */
	public static void customizeColumns(JSONObject obj)throws Exception{
		Long userId = obj.getLong("USER_ID");
		Long profileId = obj.getLong("MONITOR_REPORT_PROFILE_ID");
		JSONArray userColumns = new JSONArray(obj.optString("COLUMN_DETAILS",null));
		Criteria cri1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),profileId,QueryConstants.EQUAL);
		Criteria cri2 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,QueryConstants.EQUAL);
		Criteria cri3 = cri1.and(cri2);
		DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileCustomColumns", cri3);
		JSONObject userColumn;
		Row row;
		for(int i=0;i<userColumns.length();i++){
			userColumn = userColumns.getJSONObject(i);
			Criteria cri4 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"),userColumn.get("COLUMN_ID"),QueryConstants.EQUAL);
			Row storedRow = dataObject.getRow("O365MonitorProfileCustomColumns", cri4);
			if(storedRow != null){
				storedRow.set("IS_VISIBLE", userColumn.get("IS_VISIBLE"));
				storedRow.set("COLUMN_INDEX", Long.valueOf(userColumn.getLong("COLUMN_INDEX")));
				dataObject.updateRow(storedRow);
			}
			else{
				row = new Row("O365MonitorProfileCustomColumns");
				row.set("MONITOR_REPORT_PROFILE_ID", profileId);
				row.set("USER_ID", userId);
				row.set("COLUMN_ID", Long.valueOf(userColumn.getLong("COLUMN_ID")));
				row.set("IS_VISIBLE", userColumn.get("IS_VISIBLE"));
				row.set("COLUMN_INDEX", Long.valueOf(userColumn.getLong("COLUMN_INDEX")));
				dataObject.addRow(row);
			}

		}
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * Deletes every custom column row of the user for the report profile, so
	 * getProfileColumnDetails falls back to the profile's default order and visibility.
	 */
	public static void resetcustomizeColumns(JSONObject obj)throws Exception{
		Long userId = obj.getLong("USER_ID");
		Criteria cri1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),obj.getLong("MONITOR_REPORT_PROFILE_ID"),QueryConstants.EQUAL);
		Criteria cri2 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,QueryConstants.EQUAL);
		cri1 = cri1.and(cri2);
		CommonUtil.getPersistence().delete(cri1);
	}

	/**
	 * Returns the most recently updated incident row for the event id, with every column of the
	 * table and the three time columns converted for the user; an unknown id returns an empty
	 * object.
	 */
	public static JSONObject getMessageByEventId(String eventId,Long userId)throws Exception
	{
		JSONObject responseObj = new JSONObject();

		DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceIncidents", new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventId, QueryConstants.EQUAL));
		if(!dataObject.isEmpty()) 
		{
			dataObject.sortRows("O365ServiceIncidents", new SortColumn[]{new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false)});
			Iterator iterator = dataObject.getRows("O365ServiceIncidents");
			// The column list comes from an empty row of the table, so every defined column is
			// included even when its value is null.
			List<String> colNames = new Row("O365ServiceIncidents").getColumns();

			Row row = (Row) iterator.next();
			for (String colName : colNames)
			{
				if(colName.equalsIgnoreCase("START_TIME") || colName.equalsIgnoreCase("END_TIME") || colName.equalsIgnoreCase("LAST_UPDATED_TIME")) {
					responseObj.put(colName, row.get(colName) != null ? TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(row.get(colName).toString()),userId) : "");
				}
				else
					responseObj.put(colName, row.get(colName));


			}
		}
		return responseObj;
	}

	
	/**
	 * Inserts the report profile row when none exists for the id and otherwise updates it from
	 * json; returns true when the helper reports success.
	 */
	public static Boolean setExportSettings(Long reportProfileId ,JSONObject json)throws Exception{
		json.put("MONITOR_REPORT_PROFILE_ID", reportProfileId);
		Criteria cri = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),reportProfileId,QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getPersistence().get("O365MonitorReportProfiles", cri);
		Boolean status = false;
		if(dO.isEmpty()) 
		{
			if(CommonUtil.addJSONToTable("O365MonitorReportProfiles","REPORT_PROFILE_ID", json) != null)
				status= true;
		}
		else 
		{
			if(CommonUtil.updateRow("O365MonitorReportProfiles", cri, json))
				status=true;
		}
		return status;
	}

	/**
	 * Turns monitoring off for every tenant. All scheduled tasks linked to a tenant configuration
	 * get the disabled admin status, every tenant row gets ENABLED false, and the module's
	 * schedulers are disabled.
	 */
	public static void disableMonitoring() throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
		updateQuery.addJoin(new Join("Scheduled_Task","O365MonitorTenantConfiguration",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
		CommonUtil.getPersistence().update(updateQuery);
		UpdateQuery updateTenant = new UpdateQueryImpl("O365MonitorTenantConfiguration");
		updateTenant.setUpdateColumn("ENABLED",false);
		CommonUtil.getPersistence().update(updateTenant);
		ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR);
	}
	
	/**
	 * Lists, one page at a time, the parameters a report profile can monitor for a service, with
	 * each value's %domain% placeholder replaced by the account's first domain label. For
	 * ALL_SERVICE_HEALTH the list starts from the parameters table; otherwise it goes through the
	 * service's profile. Paging follows the same rule as getMonitorData.
	 */
	public static JSONObject getMonitorComponents(JSONObject compDetails, ArrayList delegatedMonitorProfiles) throws Exception {
		
		HDTAuthObject authObject		=	HDTAuthHandler.getAuthObject();

		String	o365Service		=	compDetails.optString("O365_SERVICE",null);
		Long	paramType		=	Long.parseLong(compDetails.optString("MONITOR_REPORT_TYPE",null));

		JSONObject navigationDetails	=	compDetails.has("NAVIGATION") ? new JSONObject(compDetails.optString("NAVIGATION",null).toString()):new JSONObject();
		JSONObject componentDetails	=	new JSONObject();
		
		JSONObject	accDetails	=	Office365Handler.getAccountDetails(compDetails.getLong("O365_ACCOUNT_ID"));

		Connection			connection		=	null;
		RelationalAPI		relationalAPI	=	null;
		
		SelectQuery query	=	null;
		
		if(!(compDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH"))) {
			query	= new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
			query.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters", new String[] { "MONITOR_PROFILE_ID" }, new String[] { "MONITOR_PROFILE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
		}
		else {
			query	= new SelectQueryImpl(Table.getTable("O365MonitorParameters"));
			query.addJoin(new Join("O365MonitorParameters", "O365MonitorProfileVsParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
		}


		query.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"));
		query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
		query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));

		// For ALL_SERVICE_HEALTH the parameter type is the ENDPOINT_PROFILE constant; otherwise it
		// is MONITOR_REPORT_TYPE from the request. ENDPOINT_PARAMS also admits
		// ENDPOINT_URI_PARAMS.
		Criteria crit	=	new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), Long.valueOf(compDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH") ? MonitorConstants.ENDPOINT_PROFILE.intValue() : paramType.longValue()), QueryConstants.EQUAL);
		if(paramType ==	MonitorConstants.ENDPOINT_PARAMS) {
			crit = crit.or(Column.getColumn("O365MonitorParameters","PARAMETER_TYPE"), MonitorConstants.ENDPOINT_URI_PARAMS, QueryConstants.EQUAL);
		}
		
		// Delegated users are limited to their delegated monitor profiles and to the parameters
		// delegated to them on this account.
		if(delegatedMonitorProfiles != null) {
			crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"),delegatedMonitorProfiles.toArray(),QueryConstants.IN);
			crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "PARAMETER_ID"),authObject.getDelegatedMonitorParams(compDetails.getLong("O365_ACCOUNT_ID")).toArray(),QueryConstants.IN);
		}
		
		

		if(!compDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH")) {
			crit =	crit.and(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), o365Service, QueryConstants.EQUAL);
		}

		
		// Filter components by the searched parameter value
		if(compDetails.has("COMPONENT_SEARCH")) {
			Criteria		searchCrit		=	null;
			JSONObject	searchValue			=	compDetails.getJSONObject("COMPONENT_SEARCH");
			
			String value			=	searchValue.optString("PARAMETER_VALUE",null);
			
			if(StringUtils.isNotBlank(value)) {
				// When the search text is part of the account's first domain label, it is matched
				// only in its %domain% form. For account acme.example.com and search "acm", both
				// rewrites give "%domain%", so CONTAINS "%domain%" is used and the raw text is not
				// searched. Any other text is searched as typed.
				if(accDetails.optString("O365_ACCOUNT",null).split("\\.")[0].contains(value) && StringUtils.isNotBlank(value)) {
					
					String[] param	=	value.split("\\.");
					// The criteria use CONTAINS with case sensitivity off, matching the
					// stored value against the rewritten search text.
					searchCrit		=	new Criteria(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"),value.replace(param[0], "%domain%"),QueryConstants.CONTAINS,false);
					
					param				=	value.split("-");
					searchCrit	=	searchCrit.or(new Criteria(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"),value.replace(param[0], "%domain%"),QueryConstants.CONTAINS,false));
				}
				else {
					searchCrit	=	new Criteria(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"),value,QueryConstants.CONTAINS,false);
				}
				crit =	crit.and(searchCrit);
			}
		}
		
		query.setCriteria(crit);
		query.addSortColumn(new SortColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), true));

		int	startCount		=	0;
		int	endCount	=	0;
			
		int	recPerPage		=	navigationDetails.optInt("RECORDS_PER_PAGE",25);
		int	pageNav		=	navigationDetails.optInt("PAGE_NAVIGATION",1);
		
		int	totalUsers	=	DBUtil.getQueryResultCount(query);
		
		int maxPageNav		=	totalUsers/recPerPage;
		
		if(pageNav==-1 || pageNav>maxPageNav)
		{
			pageNav = (totalUsers % recPerPage == 0) ? maxPageNav : maxPageNav + 1;
		}
		
		startCount		= ((recPerPage*pageNav)-recPerPage)+1;
				
		if(pageNav<=0) {
			pageNav		=	1;
			startCount		=	0;
		}

		// The range start is 1-based; an empty result starts at 0 on page 1.
		query.setRange(new Range(startCount, recPerPage));

		
		DataSet	ds	=	null;
		try {
			
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, connection);	
			
			JSONArray		components				=	new JSONArray();
			
			while(ds.next()) {

				JSONObject	component		=	new JSONObject();
				component.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
				// Stored values keep the placeholder; only the returned text shows the account's
				// label.
				component.put("PARAMETER_VALUE", ds.getAsString("PARAMETER_VALUE").replace("%domain%",accDetails.optString("O365_ACCOUNT",null).split("\\.")[0]));
				component.put("PORT", ds.getValue("PORT"));
				
				components.put(component);
				endCount++;
			}

			JSONObject	navigation	=	new JSONObject();
			navigation.put("START_COUNT", startCount);
			navigation.put("END_COUNT", ((recPerPage*pageNav)-recPerPage)+endCount);
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			
			componentDetails.put("NAVIGATION", navigation);
			componentDetails.put("DATA_ARRAY", components);
		
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			DBUtil.safeClose(connection,ds);
		}

		return componentDetails;
	}

	/**
	 * Creates a report profile, or replaces it when MONITOR_REPORT_PROFILE_ID is given, with its
	 * alert settings, advanced polling thresholds, selected parameters and left-menu row. It then
	 * configures mail templates and writes an audit entry. Edits are allowed only to the creator,
	 * the default admin or a super admin of the account, and a duplicate name in the same account
	 * throws.
	 */
	public static void saveMonitorProfile(JSONObject profileDetails) throws Exception {
		
		if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
			Criteria criteria =	new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorReportProfiles","CREATED_BY"),profileDetails.getLong("USER_ID"),QueryConstants.EQUAL));
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(profileDetails.getLong("USER_ID"));
			if(CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles", criteria).isEmpty() && !authObject.isDefaultAdmin && !(authObject.getAccountVTsWithSuperAdminRole().containsKey(profileDetails.getLong("O365_ACCOUNT_ID")))) {
				throw new IllegalAccessException("o365.admin.profiles.actions_not_allowed");
			}
		}

		// ALL_SERVICE_HEALTH uses the ALL_SERVICE profile type; other services take
		// MONITOR_PROFILE_TYPE from the request. The first matching profile-details row supplies
		// the profile id, type and CATEGORY_GROUP.
		Long	profileType =	profileDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH") ? MonitorConstants.ALL_SERVICE.longValue() : profileDetails.getLong("MONITOR_PROFILE_TYPE");
		
		DataObject	dataObject	=	CommonUtil.getPersistence()
				.get("O365MonitorProfileDetails", 
						new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), profileDetails.optString("O365_SERVICE",null), QueryConstants.EQUAL)
						.and(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"),profileType,QueryConstants.EQUAL));
		
		Row	profileDetailRow		=	dataObject.getFirstRow("O365MonitorProfileDetails");
		
				
		// Names are compared after trimming and collapsing spaces, so "  Mail   Check " is checked
		// as "Mail Check"; an edit excludes its own row. The stored name is the value as sent.
		Criteria nameCrit	=	new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.optString("REPORT_PROFILE_NAME",null).trim().replaceAll(" +", " "), QueryConstants.EQUAL,false)
								.and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);

		if(profileDetails.has("MONITOR_REPORT_PROFILE_ID"))
		{
			nameCrit	=	nameCrit.and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),profileDetails.get("MONITOR_REPORT_PROFILE_ID"),QueryConstants.NOT_EQUAL);
		}

		DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", nameCrit);
		
		if(dataObj.isEmpty()){
			
			DataObject dObj		=	CommonUtil.getPersistence().constructDataObject();
			Row	profileRow		=	new Row("O365MonitorReportProfiles");
			
			if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
				profileRow.set("MONITOR_REPORT_PROFILE_ID", profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
			}
			
			profileRow.set("MONITOR_PROFILE_ID", profileDetailRow.get("MONITOR_PROFILE_ID"));
			profileRow.set("REPORT_PROFILE_NAME", profileDetails.optString("REPORT_PROFILE_NAME",null));
			profileRow.set("ENABLED", Boolean.TRUE);
			profileRow.set("MONITOR_REPORT_TYPE", profileDetailRow.get("MONITOR_PROFILE_TYPE"));
			Long userId =	profileDetails.getLong("USER_ID");
			Date tN = new Date();
			Timestamp timeNow = new Timestamp(tN.getTime());
			profileRow.set("CREATED_BY", userId);
			profileRow.set("MODIFIED_BY", userId);
			profileRow.set("CREATED_TIME",timeNow);
			profileRow.set("MODIFIED_TIME",timeNow);
			profileRow.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
			
			if(profileDetails.has("CUSTOM_DESCRIPTION")) {
				profileRow.set("CUSTOM_DESCRIPTION", profileDetails.get("CUSTOM_DESCRIPTION"));
			}
			
			dObj.addRow(profileRow);
			
			// The same value is set on every child row below, so those rows refer to this profile
			// row.
			Object reportProfileId = profileRow.get("MONITOR_REPORT_PROFILE_ID");
			
			// The alert row is written whenever ALERT_ENABLED is present. Notify options are read,
			// and must be present, only when alerts are on.
			if(profileDetails.has("ALERT_ENABLED")) {
				
				Row notifyRow	=	new Row("O365MonitorProfileAlertSettings");
				
				notifyRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
				
				if(profileDetails.optBoolean("ALERT_ENABLED")) {
					notifyRow.set("ALERT_ENABLED", Boolean.valueOf(profileDetails.getBoolean("ALERT_ENABLED")));
					notifyRow.set("NOTIFY_ON", Long.valueOf(profileDetails.getLong("NOTIFY_ON")));
					notifyRow.set("NOTIFY_FOR", Long.valueOf(profileDetails.getLong("NOTIFY_FOR")));
					notifyRow.set("INCLUDE_EVENT_DETAILS", Boolean.valueOf(profileDetails.getBoolean("INCLUDE_EVENT_DETAILS")));
				}
				else {
					notifyRow.set("ALERT_ENABLED", Boolean.FALSE);
				}
				dObj.addRow(notifyRow);
			}
			
			// Polling thresholds are stored only for advanced configuration, and all six keys are
			// then required.
			if(profileDetails.optBoolean("IS_ADVANCE_CONFIG")) {

				Row		pollRow		=	new Row("O365MonitorProfilePollingSettings");

				pollRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
				pollRow.set("INCIDENT_THRESHOLD_GT", profileDetails.getLong("INCIDENT_THRESHOLD_GT"));
				pollRow.set("ADVISORY_THRESHOLD_GT", profileDetails.getLong("ADVISORY_THRESHOLD_GT"));
				pollRow.set("HEALTHY_THRESHOLD_LT", profileDetails.getLong("HEALTHY_THRESHOLD_LT"));
				pollRow.set("UP_TO_DOWN_FREQUENCY", profileDetails.getLong("UP_TO_DOWN_FREQUENCY"));
				pollRow.set("DOWN_TO_UP_FREQUENCY", profileDetails.getLong("DOWN_TO_UP_FREQUENCY"));
				pollRow.set("POLLING_TIMEOUT", profileDetails.getLong("POLLING_TIMEOUT"));

				
				dObj.addRow(pollRow);
			}
			
			// SELECTED_COMPONENTS holds MONITOR_PROFILE_PARAM_ID values, the SERVER_VALUE that
			// getMonitorComponents returns.
			JSONArray	components = profileDetails.getJSONArray("SELECTED_COMPONENTS");
			
			for(int i=0; i < components.length();	i++) {
				
				Row	reportVsParams	=	new Row("O365MonitorReportProfileVsParameters");
				
				reportVsParams.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
				reportVsParams.set("MONITOR_PROFILE_PARAM_ID",components.getLong(i));

				dObj.addRow(reportVsParams);
			}
			
			if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
				// The menu read also includes rows with no report profile, which are the group
				// parents, so createMonitoringLHSRow can find the parent and the priorities. The
				// edit is then saved through updateReportProfile as a diff.
				Criteria c =  new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL);
				c = c.or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
				Row lhsRow = createMonitoringLHSRow(CommonUtil.getPersistenceLite().get("O365MonitorLHSPanelMenus", c), profileRow,profileDetailRow.get("CATEGORY_GROUP").toString(),profileDetails.has("MONITOR_REPORT_PROFILE_ID"));
				dObj.addRow(lhsRow);
				updateReportProfile(dObj,profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
			}else {
				Row lhsRow = createMonitoringLHSRow(null, profileRow,profileDetailRow.get("CATEGORY_GROUP").toString(),profileDetails.has("MONITOR_REPORT_PROFILE_ID"));
				dObj.addRow(lhsRow);
				CommonUtil.getPersistence().add(dObj);
			}
			
			Long monitorReportProfileId	=	null;
			
			if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
				monitorReportProfileId	=	profileDetails.getLong("MONITOR_REPORT_PROFILE_ID");
			}
			else {
				// A new profile's id is read back by name and account after the add.
				monitorReportProfileId	=	(Long) CommonUtil.getPersistence()
						.get("O365MonitorReportProfiles",
								new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL)
								.and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
							.getFirstRow("O365MonitorReportProfiles")
							.get("MONITOR_REPORT_PROFILE_ID");
			}
			
			if(profileDetails.optBoolean("ALERT_ENABLED")) {
				NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, profileDetails.getJSONArray("MAIL_TEMPLATES"));
			}
			else {
				NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, null);
			}
			
			
			JSONObject	activity	=	new JSONObject();
			
			activity.put("TARGET", profileDetails.get("REPORT_PROFILE_NAME"));
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("ACTIVITY_TYPE_ID", profileDetails.has("MONITOR_REPORT_PROFILE_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
			activity.put("STATUS", "o365.delegation.hdt_audit.success");
			
			activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(profileDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
			
			HDTAuditHandler.updateHDDAudit(activity,false);
			
			HDTAuthObject.removeOldAuthObject(profileDetails.getLong("USER_ID"));
			
		}
		else {
			throw new Exception("Profile Name Already Exists");
		}
	}

	/**
	 * Replaces a report profile's stored rows with newDO by writing only the differences across
	 * the profile, its parameters, alert, polling and menu rows. The new profile row carries the
	 * editor and the current time as creator, so the original CREATED_TIME and CREATED_BY are
	 * restored on it before the update.
	 */
	public static void updateReportProfile(DataObject newDO, Long reportProfileId) throws Exception {
		
		Criteria crit	=	new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
		
		List<String>	tableList		=	new ArrayList<String>();
		tableList.add("O365MonitorReportProfiles");
		tableList.add("O365MonitorReportProfileVsParameters");
		tableList.add("O365MonitorProfileAlertSettings");
		tableList.add("O365MonitorProfilePollingSettings");
		tableList.add("O365MonitorLHSPanelMenus");

		
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add("O365MonitorProfileAlertSettings");
		optionalTables.add("O365MonitorProfilePollingSettings");
		optionalTables.add("O365MonitorReportProfileVsParameters");
		
		DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
		
		DataObject	diffDO	=	oldDO.diff(newDO);
		if(diffDO.size("O365MonitorReportProfiles")>0) {
			Row monitorReportO = oldDO.getFirstRow("O365MonitorReportProfiles");
			Row monitorReportN = diffDO.getFirstRow("O365MonitorReportProfiles");
			monitorReportN.set("CREATED_TIME", monitorReportO.get("CREATED_TIME"));
			monitorReportN.set("CREATED_BY", monitorReportO.get("CREATED_BY"));
			diffDO.updateRow(monitorReportN);
		}
		CommonUtil.getPersistence().update(diffDO);
	}

	public static JSONObject getReportProfileDetails(Long reportProfileId) throws Exception {
		return getReportProfileDetails(reportProfileId, null);
	}

    /**
     * Returns one report profile's settings as flat JSON: its own columns, category and service,
     * alert and polling settings, selected parameters with their comma-joined display text, and
     * mail templates. ACTIONS_NOT_ALLOWED is set for users without admin or super-admin rights
     * when userId is not the creator. Errors are only logged, and the object may be partial.
     */
    public static JSONObject getReportProfileDetails(Long reportProfileId, Long userId) throws Exception {
        JSONObject reportDetails = new JSONObject();
        Connection con = null;
        DataSet ds = null;
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            Join reportVsProfile = new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.LEFT_JOIN);
            Join reportVsAlert = new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN);
            Join reportVsPolling = new Join("O365MonitorReportProfiles", "O365MonitorProfilePollingSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN);
            sq.addJoin(reportVsProfile);
            sq.addJoin(reportVsAlert);
            sq.addJoin(reportVsPolling);
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            String[] columnList = {"ALERT_ENABLED", "MAIL_ID", "MAIL_SUBJECT", "MAIL_BODY", "MAIL_PRIORITY", "NOTIFY_ON", "NOTIFY_FOR", "INCLUDE_EVENT_DETAILS"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365MonitorProfileAlertSettings", columnList));
            columnList = new String[]{"INCIDENT_THRESHOLD_GT", "ADVISORY_THRESHOLD_GT", "HEALTHY_THRESHOLD_LT", "UP_TO_DOWN_FREQUENCY", "DOWN_TO_UP_FREQUENCY", "POLLING_TIMEOUT"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365MonitorProfilePollingSettings", columnList));
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(sq, con);
            int columnCount = ds.getColumnCount();
            Long createdBy = null;
            // Columns from all joined tables are written under their own names, so a name shared
            // by two tables keeps the last value read.
            while (ds.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    reportDetails.put(ds.getColumnName(i), ds.getValue(i));
                    if (ds.getColumnName(i).equalsIgnoreCase("CREATED_BY")) {
                        createdBy = (Long) ds.getValue(i);
                    }
                }
            }
            if (createdBy != null && !authObject.isDefaultAdmin && !authObject.getAccountVTsWithSuperAdminRole().containsKey(reportDetails.getLong("O365_ACCOUNT_ID"))) {
                reportDetails.put("ACTIONS_NOT_ALLOWED", !createdBy.equals(userId));
            }
            DBUtil.safeClose(ds);
            JSONObject accDetails = Office365Handler.getAccountDetails(reportDetails.getLong("O365_ACCOUNT_ID"));
            SelectQuery componentsQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfileVsParameters"));
            componentsQuery.addJoin(new Join("O365MonitorReportProfileVsParameters", "O365MonitorProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, Join.LEFT_JOIN));
            componentsQuery.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN));
            componentsQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfileVsParameters", "*"));
            componentsQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
            componentsQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
            componentsQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"),
                    reportProfileId, QueryConstants.EQUAL));
            ds = relationalAPI.executeQuery(componentsQuery, con);
            JSONArray params = new JSONArray();
            String components="";
            // For all-service profiles this loop reads nothing. For other profiles, each selected
            // parameter is listed with %domain% replaced, and its translated text is added
            // followed by a comma, as in "a,b,".
            while (ds.next()&& reportDetails.getLong("MONITOR_REPORT_TYPE")!=MonitorConstants.ALL_SERVICE_PROFILE.intValue()) {
                JSONObject data = new JSONObject();
                data.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
                data.put("PORT", ds.getValue("PORT"));
                String paramValue = ds.getAsString("PARAMETER_VALUE").replace("%domain%", accDetails.optString("O365_ACCOUNT", null).split("\\.")[0]);
                data.put("PARAMETER_VALUE", paramValue);
                params.put(data);
                components = components + rb.getString(paramValue)+",";
            }
            reportDetails.put("SELECTED_COMPONENTS", params);
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorParameters", new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), MonitorConstants.FEATURE_PARAMETER, QueryConstants.EQUAL));
            Iterator parameters = dObj.getRows("O365MonitorParameters");
            // All-service profiles instead list every FEATURE_PARAMETER, translated and separated
            // by commas, with no trailing comma.
            while (parameters.hasNext()&&reportDetails.getLong("MONITOR_REPORT_TYPE")==MonitorConstants.ALL_SERVICE_PROFILE.intValue()) {
                Row param = (Row) parameters.next();
                components = components + rb.getString(param.get("PARAMETER_VALUE").toString());
                if (parameters.hasNext()) {
                    components= components+",";
                }
            }
            reportDetails.put("SELECTED_COMPONENTS_VALUE", components);
            reportDetails.put("MAIL_TEMPLATES", NotificationTemplateHandler.getOnlyTemplateProperties("MONITORING", reportProfileId));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return reportDetails;
    }

    /**
     * Lists the non-hidden columns of the monitor profile for a service and profile type as value
     * and label pairs, for use as macros.
     */
    public static JSONArray getMonitorProfileMacros(JSONObject profileDetails) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), profileDetails.optString("O365_SERVICE", null), QueryConstants.EQUAL).
                and(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), profileDetails.getLong("MONITOR_PROFILE_TYPE"), QueryConstants.EQUAL));
        Row profileRow = dataObject.getFirstRow("O365MonitorProfileDetails");
        JSONArray macros = new JSONArray();
        List<String> tables = new ArrayList<>();
        tables.add("O365MonitorProfileVsColumns");
        tables.add("O365MonitorProfileColumnDetails");
        Criteria c = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"), profileRow.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL)
                .and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get(tables, c);
        if (!dObj.isEmpty()) {
            Iterator<Row> it = dObj.getRows("O365MonitorProfileColumnDetails");
            while (it.hasNext()) {
                JSONObject macro = new JSONObject();
                Row r = it.next();
                macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macros.put(macro);
            }
        }
        return macros;
    }


    /**
     * Lists macros for all feature and endpoint profiles, grouped under a translated header per
     * profile type; the grouping makes each column appear once per type. Errors are only logged,
     * and an empty or partial array is returned.
     */
    public static JSONArray getMonitorProfileMacros() {
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorProfileColumnDetails"));
            query.addJoin(new Join("O365MonitorProfileColumnDetails", "O365MonitorProfileVsColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            // profile types 0 (features) and 1 (endpoints)
            query.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new int[]{0, 1}, QueryConstants.IN)));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONObject macroHeaderMap = new JSONObject();
            while (dataSet.next()) {
                String headerValue = null;
                // Rows of any other type get no header and are skipped.
                switch (Integer.parseInt(dataSet.getAsString("MONITOR_PROFILE_TYPE"))) {
                    case 0:
                        headerValue = "o365.lhs_menus.monitoring.features";
                        break;
                    case 1:
                        headerValue = "o365.lhs_menus.monitoring.endpoints";
                        break;
                }
                if (headerValue != null) {
                    if (!macroHeaderMap.has(headerValue)) {
                        macroHeaderMap.put(headerValue, new JSONArray());
                    }
                    JSONObject macro = new JSONObject();
                    macro.put("CLIENT_VALUE", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    macro.put("SERVER_VALUE", dataSet.getValue("COLUMN_NAME"));
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }
            }
            Iterator keys = macroHeaderMap.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER", rb.getString(key)).put("CHILD_MACROS", macroHeaderMap.get(key)));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching Macros", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return macros;
    }

    /**
     * Returns the id of the account's ALL_SERVICE_PROFILE report profile; failures are logged and
     * give null.
     */
    public static Long getProfileIdByName(String profileName, Long accId) {
        Long profileId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_PROFILE, QueryConstants.EQUAL)
                    .and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            Row profileRow = dataObj.getFirstRow("O365MonitorReportProfiles");
            profileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return profileId;
    }

    /**
     * Returns MONITOR_REPORT_TYPE of the report profile, or null when it does not exist or the
     * read fails.
     */
    public static Long getMonitorProfileType(Long monitorReportProfileId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), monitorReportProfileId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles", c);
            if (dataObject.isEmpty()) {
                return null;
            }
            return ((Long) dataObject.getRow("O365MonitorReportProfiles").get("MONITOR_REPORT_TYPE"));
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception getting profile type::: ", e);
            return null;
        }
    }

    /**
     * Returns the account's ENABLED flag; a missing configuration or a failed read gives false.
     */
    public static boolean isMonitoringEnabled(Long accountId) {
        try {
            Row confRow = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).getRow("O365MonitorTenantConfiguration");
            if (confRow == null) {
                return false;
            }
            return (Boolean) confRow.get("ENABLED");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in isAuditEnabled", e);
            return false;
        }
    }
}
