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

public class MonitorHandler {

    public static Long allServiceProfileId= null;

    private static Logger logger = Logger.getLogger("O365Logger");

    // Looked up once and cached; stays null while the lookup fails
    public static Long getAllServiceProfileId() {
        if (allServiceProfileId == null) {
            try {
                allServiceProfileId = (Long) CommonUtil.getPersistenceLite().get("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), MonitorConstants.ALL_SERVICE_PROFILE, 0)).getFirstRow("O365MonitorProfileDetails").get("MONITOR_PROFILE_ID");
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting allServiceProfileId:: " + e.getMessage(), e);
            }
        }
        return allServiceProfileId;
    }

    public static void getMonitorProfileDetails(JSONObject profileDetails) throws Exception {
        getMonitorProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profileDetails in place with the monitor and report profile rows, localized display
     * names, a default 30-day window, license and deprecation state, and it audits access for
     * users who are not the default admin.
     */
    public static void getMonitorProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception{
        Long userId=profileDetails.getLong("USER_ID");
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        ArrayList tables = new ArrayList();
        tables.add("O365MonitorReportProfiles");
        tables.add("O365MonitorProfileDetails");
        DataObject profileObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), (Object)profileDetails.getLong("REPORT_PROFILE_ID"), 0));
        Row r=profileObj.getFirstRow("O365MonitorProfileDetails");
        for(String column:r.getColumns()){
            // These three columns store resource keys and are replaced by their localized text.
            if(!column.equalsIgnoreCase("DISPLAY_NAME") && !column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") && !column.equalsIgnoreCase("SERVICE_DISPLAY_NAME"))
            profileDetails.put(column,r.get(column));
            else 
                profileDetails.put(column,rb.getString(r.get(column).toString()));
        }
        r=profileObj.getFirstRow("O365MonitorReportProfiles");
        for(String column:r.getColumns()){
            profileDetails.put(column,r.get(column));
        }
        Long startTime=System.currentTimeMillis()-TimeUnit.DAYS.toMillis(30);
        Long endTime=System.currentTimeMillis();
        int offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
        // Dates are shifted by the user's UTC offset. For example, +330 minutes adds 19,800,000
        // ms.
        profileDetails.put("END_DATE",endTime+offsetMinutes*60*1000);
        profileDetails.put("START_DATE",startTime+offsetMinutes*60*1000);
        
        boolean monitoringEnabled = isMonitoringEnabled(profileDetails.getLong("O365_ACCOUNT_ID"));
        profileDetails.put("MONITORING_ENABLED", monitoringEnabled);
        
        JSONObject errorObject=LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL", profileDetails.optString("CATEGORY",null));
        if(errorObject.optString("ERROR_MESSAGE",null)!=null){
            
            String s = errorObject.optString("ERROR_MESSAGE",null);
            profileDetails.put("lSTATUS",rb.handleGetObject(s, new String[]{LicenseManager.getInstance().licenseName}));
            profileDetails.put("PROMOTION_URL",errorObject.optString("PROMOTION_URL",null));
            profileDetails.put("PROMOTION_TEXT",errorObject.optString("PROMOTION_TEXT",null));
            profileDetails.put("ENABLED", false);
        }else if(profileDetails.optInt("DEPRECATION_STATUS",0)==3)
        {
            profileDetails.put("IS_DEPRECATED", true);
            String extendedProps = profileDetails.optString("EXTENDED_PROPERTIES",null);
            if(extendedProps!=null){
                JSONObject extendedJSON=new JSONObject(extendedProps);
                profileDetails.put("DEPRECATION_MESSAGE", extendedJSON.optString("DEPRECATION_MESSAGE"));
            }
        }
        
        profileDetails.put("REDIRECT_TO_MONITOR_CONF_ALLOWED", DelegationUtil.isMenuAllowedForUser(userId, profileDetails.getLong("O365_ACCOUNT_ID"), "MONITORING_CONFIGURATION"));
        if(!authObject.isDefaultAdmin){
                JSONObject activity= new JSONObject();
                // r now points at the report profile row, so the target name and account come from
                // that row.
                activity.put("TARGET", r.get("REPORT_PROFILE_NAME"));
                activity.put("CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
                activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.ACCESS);
                activity.put("STATUS","o365.monitoring.view.access_report");
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                HDTAuditHandler.updateHDDAudit(activity,false);
            }
     return;
    }
    
    public static SelectQuery getMonitorData(JSONObject profileDetails) throws Exception{
        return getMonitorData(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static SelectQuery getMonitorData(JSONObject profileDetails, ADSResourceBundle rb) throws Exception{
        Long userId = profileDetails.getLong("USER_ID");
        
        DecimalFormat decimalFormat= new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);

        JSONObject accDetails=null;

        accDetails = Office365Handler.getAccountsCache(profileDetails.getLong("O365_ACCOUNT_ID"));
        profileDetails.put("ACCOUNT_NAME",accDetails.getString("CLIENT_VALUE"));

        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        SortColumn sortColumn = null;
        // With no explicit or default sort, the first visible column is used, descending unless
        // SORT_ASCENDING is set.
        if ((!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT"))) {
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").optString(0, null)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = (profileDetails.has("SORT_COLUMN")) ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
            // A default sort is written back as SORT_COLUMN with descending order, so the client
            // sees which sort was applied.
            if (!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }
        query.setCriteria(crit);
        // Graph callers only need the filtered query. Exports get the columns and sort but no
        // paging.
        if (profileDetails.has("IS_GRAPH")) {
            return query;
        }
        // The clone is taken before select columns, sort and range are added. The count query can
        // therefore group by SEVERITY without the page's columns or its limit.
        SelectQuery countQuery = (SelectQuery)query.clone();
        // SELECT_COLUMN_LISTS is removed once used, so a second call with the same details would
        // fail here.
        query.addSelectColumns((ArrayList)profileDetails.get("SELECT_COLUMN_LISTS"));
        profileDetails.remove("SELECT_COLUMN_LISTS");
        query.addSortColumn(sortColumn);
        if (profileDetails.has("IS_EXPORT")) {
            return query;
        }
        JSONObject navigationDetails = (profileDetails.has("NAVIGATION_DETAILS")) ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();
        try {
            int endCount = 0;
            int startCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            int totalUsers = DBUtil.getQueryResultCount(query);
            // recPerPage comes from the request. A value of 0 would divide by zero here.
            int maxPageNav = totalUsers / recPerPage;
            // A page of -1, or one past the end, jumps to the last page. For example, 53 rows at
            // 25 per page gives maxPageNav 2, and since 53 % 25 != 0 the last page is 3.
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = ((totalUsers % recPerPage == 0) ? maxPageNav : (maxPageNav + 1));
            }
            // Range start is 1-based: page 3 at 25 per page starts at row 51.
            startCount = recPerPage * pageNav - recPerPage + 1;
            // With zero rows the last page works out as 0. That case is reset to page 1 with a
            // start of 0.
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            query.setRange(new Range(startCount, recPerPage));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); ++i) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    Object value = dataSet.getValue(column.optString("COLUMN_ALIAS", null));
                    if (value != null && !value.toString().isEmpty()) {
                        // Column types of 4000 and above are treated as dates and formatted in the
                        // logged-in user's time zone. 3000 is shown as a localized true/false.
                        if (column.getLong("COLUMN_TYPE") >= 4000L) {
                            rowObj.put(sdf.format(value));
                        } else if (column.optString("COLUMN_NAME", null).equalsIgnoreCase("PARAMETER_VALUE")) {
                            // Replaces the %domain% placeholder with the first label of the
                            // account domain, e.g. "contoso.onmicrosoft.com" becomes "contoso".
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
                        rowObj.put("-");
                    }
                }
                dataRow.put((Object)rowObj);
                ++endCount;
            }
            DBUtil.safeClose(dataSet);
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") != MonitorConstants.HEALTH_OVERVIEW.intValue()) {
                Column column2 = Column.getColumn(profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).optString("TABLE_NAME", null), "SEVERITY");
                countQuery.addGroupByColumn(column2);
                Column countCol = column2.count();
                countCol.setColumnAlias("COUNT_COLUMN");
                countQuery.addSelectColumn(countCol);
                countQuery.addSelectColumn(column2);
                JSONObject countObject = profileDetails;
                // countObject is the same object as profileDetails, not a copy, so SEVERITY_FILTER
                // is removed from the caller's details too. The severity breakdown then covers
                // every severity rather than only the filtered ones.
                countObject.remove("SEVERITY_FILTER");
                countQuery.setCriteria(constructCriteria(countObject));
                DataSet ds = relationalAPI.executeQuery(countQuery, connection);
                Long total = 0L;
                while (ds.next()) {
                    // Any severity that is neither INCIDENT nor ADVISORY is counted under HEALTHY,
                    // so several severity values can overwrite the same HEALTHY key, leaving only
                    // the last one's count.
                    String level = ds.getValue("SEVERITY").equals(MonitorConstants.INCIDENT) ? "INCIDENT" : ds.getValue("SEVERITY").equals(MonitorConstants.ADVISORY) ? "ADVISORY" : "HEALTHY";
                    profileDetails.put(level, ds.getValue("COUNT_COLUMN"));
                    total += ds.getAsLong("COUNT_COLUMN");
                }
                // Each severity count becomes a percentage of all counted rows with at most two
                // fraction digits, e.g. 3 incidents out of 8 rows gives "37.5".
                profileDetails.put("INCIDENT", profileDetails.has("INCIDENT") ? ((Object)decimalFormat.format((double)profileDetails.getLong("INCIDENT") / (double)total * 100.0)) : 0);
                // Division by total: if no severity rows came back, total stays 0 but none of the
                // three keys is set, so the fallback 0 is used instead of dividing.
                profileDetails.put("ADVISORY", profileDetails.has("ADVISORY") ? ((Object)decimalFormat.format((double)profileDetails.getLong("ADVISORY") / (double)total * 100.0)) : 0);
                profileDetails.put("HEALTHY", profileDetails.has("HEALTHY") ? ((Object)decimalFormat.format((double)profileDetails.getLong("HEALTHY") / (double)total * 100.0)) : 0);
                DBUtil.safeClose(ds);
            }
            // With no explicit start date, the period is the last 30 days. CUSTOM_PERIOD holds the
            // user-offset times for display, while START_DATE and END_DATE stay in raw epoch
            // milliseconds.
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
            // END_COUNT is the start of the page plus the rows actually read, so a short last page
            // reports its true end. For example, page 3 with 3 rows gives 53.
            navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        // The result is returned through profileDetails (DATA_ARRAY, NAVIGATION, severity
        // percentages), so paged calls return null.
        return null;
    }
    
    /**
     * Builds the filter as an AND of the account plus whichever of these are present: period,
     * business hours, search, filters, severity, and service/account for the health overview.
     */
    public static Criteria constructCriteria(JSONObject profileDetails) throws Exception{
        JSONObject table = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0);
        Long userId=profileDetails.getLong("USER_ID");
        Criteria criteria = null;
        // Falls back to the default account when no account id is given.
        criteria=new Criteria(Column.getColumn("O365MonitorGenerationDetails","O365_ACCOUNT_ID"), (Object)profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
        if (profileDetails.has("CUSTOM_PERIOD")) {
            Criteria localCrit = null;
            JSONObject customePeriod = profileDetails.getJSONObject("CUSTOM_PERIOD");
            int minute = TimeZoneHandler.getOffsetInMintes(userId);
            Column filCol= Column.createFunction("DATEADD",
                    new Object[]{
                    Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"),
                    new Function.ReservedParameter(minute + ""),
                    new Function.ReservedParameter("minute")});
            filCol.setDataType("TIMESTAMP");
            // Without a start date, raw GENERATION_TIME is compared with the last 30 days.
            // Explicit dates are compared against GENERATION_TIME shifted by the user's offset,
            // because those dates carry that offset.
            if (!customePeriod.has("START_DATE")) {
                long daysInMillis = TimeUnit.DAYS.toMillis(30);
                long currentMilli = System.currentTimeMillis();
                Date startDate = new Timestamp(currentMilli - daysInMillis);
                Date endDate = new Timestamp(currentMilli);
                localCrit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"),
                        new Date[]{startDate, endDate}, 14);
            } else {
                Date startDate = new Timestamp(customePeriod.getLong("START_DATE"));
                Date endDate = new Timestamp(customePeriod.getLong("END_DATE"));
                localCrit = new Criteria(filCol,
                        new Date[]{startDate, endDate}, 14, false);
            }
            criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
        }
        if (profileDetails.has("BUSINESS_HOURS") && profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("BUSINESS_HOUR_ENABLED")) {
            Criteria localCrit = QueryUtil.getBusinessHoursCriteria(profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("IS_BUSINESS_HOURS"), new DBColumn("O365MonitorGenerationDetails","GENERATION_TIME"), userId, false);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        if(profileDetails.has("SEARCH_QUERY")) {
            // ACCOUNT_NAME is cached into profileDetails for search criteria that reference the
            // account.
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
            Criteria localCrit = getCriteria(profileDetails.getJSONArray("FILTER_ARRAY"), userId);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        // An empty severity array still adds an IN criterion with no values.
        if (profileDetails.has("SEVERITY_FILTER")) {
            List<Integer> severityFil = new ArrayList<Integer>();
            JSONArray filArray = profileDetails.getJSONArray("SEVERITY_FILTER");
            for (int i = 0; i < filArray.length(); ++i) {
                severityFil.add(filArray.getInt(i));
            }
            Criteria localCrit = new Criteria(Column.getColumn(table.optString("TABLE_NAME", null), "SEVERITY"), (Object[])severityFil.toArray(), 8);
            if (localCrit != null) {
                criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
            }
        }
        
        if (profileDetails.has("REPORT_PROFILE_TYPE") && profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.HEALTH_OVERVIEW.intValue() && profileDetails.has("O365_SERVICE")) {
            Criteria localCrit = new Criteria(Column.getColumn(table.optString("TABLE_NAME", null), "O365_SERVICE"), (Object) profileDetails.optString("O365_SERVICE", null), 0);
            criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
        }
        
        if (profileDetails.has("REPORT_PROFILE_TYPE") && profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.HEALTH_OVERVIEW.intValue() && profileDetails.has("O365_ACCOUNT_ID")) {
            Criteria localCrit = new Criteria(Column.getColumn(table.optString("TABLE_NAME", null), "O365_ACCOUNT_ID"), (Object) profileDetails.getLong("O365_ACCOUNT_ID"), 0);
            criteria = ((criteria != null) ? criteria.and(localCrit) : localCrit);
        }
        return criteria;
    }
}
