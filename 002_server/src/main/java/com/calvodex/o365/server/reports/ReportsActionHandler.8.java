package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {

    public static Boolean isDistinctNeeded(JSONObject requestDetails)
    {
        // Only the MANAGEMENT report MGMT_USERS_WITH_GROUP_DETAILS needs distinct rows.
        // REPORT_NAME is compared ignoring case, MODULE exactly.
        return "MANAGEMENT".equals(requestDetails.optString("MODULE")) && "MGMT_USERS_WITH_GROUP_DETAILS".equalsIgnoreCase(requestDetails.optString("REPORT_NAME", ""));
    }

    /**
     * For DEPENDENCY_FAILURE, ERROR_DETAILS must be a JSON array, and the result is a JSON array
     * text of localized messages. Other statuses use ERROR_DETAILS as a resource key when present,
     * else the status itself.
     */
    private static String getStatusMessage (Row row, ADSResourceBundle rb)
    {
        String statusMsg;
        String status = row.get("STATUS").toString();
        String errorDetails = (String) row.get("ERROR_DETAILS");
        switch (status) {

            case "DEPENDENCY_FAILURE":

                JSONArray arr = new JSONArray(errorDetails);
                JSONArray res = new JSONArray();

                for (int i = 0; i < arr.length(); i++) {
                    String errorMsg = arr.get(i).toString();
                    JSONObject errorObj = null;

                    // An entry is either a JSON object naming the failed report or a plain
                    // resource key. An object with neither ERROR nor PARTIAL_SUCCESS_ERROR is
                    // passed through as its raw text.
                    if ((errorObj = JSONUtil.parseToJSONObject(errorMsg)) != null) {
                        String reportName  = rb.getString(errorObj.getString("REPORT_NAME"));
                        if(errorObj.has("ERROR")){
                            errorMsg = rb.getString(errorObj.getString("ERROR"));
                            errorMsg = rb.handleGetObject("o365.reports.dependency_error_msg",new String[] {errorMsg,reportName});
                        }
                        else if(errorObj.has("PARTIAL_SUCCESS_ERROR")){
                            errorMsg = rb.handleGetObject(errorObj.getString("PARTIAL_SUCCESS_ERROR"),new String[] {reportName});
                        }
                    }
                    else {
                        errorMsg = rb.getString(errorMsg);
                    }

                    res.put(errorMsg);
                }
                statusMsg = res.toString();
                break;

            default:
                if (errorDetails != null) {
                    statusMsg = rb.getString(errorDetails);
                }
                else {
                    statusMsg = rb.getString(status);
                }
                break;
        }

        return statusMsg;
    }
    /**
     * True when the query finds at least one matching UI component row for the report. The sort
     * order does not affect the result.
     */
    public static boolean hasUserDependentInput(Long reportId) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
        Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", 0,false));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("O365ReportUIComponents","*"));
        query.addSortColumn(new SortColumn("O365ReportUIComponents","ORDER_ID",true));

        DataObject dObj = CommonUtil.getPersistence().get(query);

        return !dObj.isEmpty();
    }


    public static Criteria getReportCriteria ( Long reportId, JSONObject requestDetails, DataObject columns) throws Exception {
        return getReportCriteria(reportId, requestDetails, columns, null);
    }

    public static Criteria getReportCriteria ( Long reportId, JSONObject requestDetails, DataObject columns, ReportQuery query) throws Exception{
        // ES criteria are used only when ES is enabled globally and this report is an ES report.
        boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);
        boolean isSavedReport = (requestDetails.optBoolean("IS_SAVED_REPORT") || ReportHandler.isSavedReport(reportId));
        boolean isUI = requestDetails.optBoolean("SKIP_SAVED_REPORT_CRITERIA", false);
        JSONObject reportProps = new JSONObject();
        ReportHandler.getReportDetails(reportId, reportProps);
        Criteria queryCriteria = null;
        // When no columns are given, they are loaded from REPORT_ID in the request, not from the
        // reportId argument.
        if(columns == null) {
           columns = getReportColumnsDO(requestDetails.getLong("REPORT_ID"));
        }
        // A report with no column details gets no criteria at all, and the method returns null.
        if (!columns.isEmpty()) {
            if(requestDetails.has("IS_BUSINESS_HOURS")) {
                JSONObject businessHours = BusinessHoursHandler.getBusinessHours(requestDetails.getLong("USER_ID"));
                // Business-hours filtering applies only when the user has a business-hours setup
                // and the request is not "ALL".
                if (businessHours != null && !requestDetails.get("IS_BUSINESS_HOURS").toString().equalsIgnoreCase("ALL")) {
                    queryCriteria = getBusinessHoursCriteria(queryCriteria, requestDetails, columns, isESCriteria);
                }
            }

            if (requestDetails.has("FILTER_ARRAY")) {
                JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
                Criteria filterCrit = getFilterCriteria (reportId, requestDetails.getLong("USER_ID"), filterArray, columns);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if (requestDetails.has("IS_SEARCH") && requestDetails.getBoolean("IS_SEARCH"))
            {
                Criteria filterCrit = getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"), columns, requestDetails.getLong("USER_ID"));
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if (requestDetails.has("DISABLED_USER"))
            {
                Column column = new Column("O365Users", "BLOCK_CREDENTIAL","O365Users/BLOCK_CREDENTIAL");
                Criteria filterCrit = new Criteria(column, true, 1);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if (requestDetails.has("NEVER_LOGGED_ON"))
            {
                Column column = new Column("O365MailboxSize", "LAST_LOGON_TIME","O365MailboxSize/LAST_LOGON_TIME");
                Criteria filterCrit = new Criteria(column, null, 1);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if(requestDetails.has("UPN_FILTER")) {

                JSONObject upnFilter = new JSONObject(requestDetails.optString("UPN_FILTER", null));

                if(upnFilter.has("COLUMN_IDS")){

                    JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");
                    JSONArray selectedDomains = null;
                    if (upnFilter.has("DELEGATED_DOMAINS")) {
                        selectedDomains = upnFilter.getJSONArray("DELEGATED_DOMAINS");
                    }
                    JSONArray accountDomains = null;
                    if (requestDetails.has("O365_ACCOUNT_ID")) {
                        accountDomains = Office365Handler.getAccountDomainNames(requestDetails.getLong("O365_ACCOUNT_ID"), null, true);
                    }
                    Criteria upnCrit = getUPNFilter(selectedDomains, columnIds, columns, upnFilter.optBoolean("IS_DOMAIN"), accountDomains, query);
                    queryCriteria = DBUtil.andCriteria(queryCriteria, upnCrit);

                }
            }


            Criteria vtCriteria = getVTCriteria(requestDetails, columns);
            queryCriteria = DBUtil.andCriteria(queryCriteria, vtCriteria);

            // An explicit DB filter request replaces the component defaults. An empty
            // DB_FILTER_ARRAY then adds nothing, and the defaults are not applied either.
            if (requestDetails.has("IS_DB_FILTER") && requestDetails.getBoolean("IS_DB_FILTER"))
            {
                JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");

                if (dbFilterCriteria.length() > 0) {

                    // O365_ACCOUNT_ID is required here; getLong throws if it is missing.
                    Criteria filterCrit = getDBFilterCriteria(reportId, dbFilterCriteria, columns, query,requestDetails.getLong("O365_ACCOUNT_ID"));
                    queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                }
            }
            else {
                Criteria filterCrit = checkDefaultDBCriteria(reportId,columns, query,requestDetails.getLong("O365_ACCOUNT_ID"));
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            // Hidden criteria are always added, whatever the request asks for.
            Criteria hiddenCriteria = getHiddenCriteria(reportId, columns, requestDetails.getLong("USER_ID"), isESCriteria, requestDetails.getLong("O365_ACCOUNT_ID"));
            //drop the GROUP_COUNT part of the hidden criteria when the non-group-member component is applied
            if(ReportsUtil.isNonGroupMemberComponentApplied(requestDetails))
            {
                queryCriteria = DBUtil.andCriteria(queryCriteria, DBUtil.removeColumnCriteria(hiddenCriteria, "O365Users", "GROUP_COUNT"));
            }
            else
            {
                queryCriteria = DBUtil.andCriteria(queryCriteria, hiddenCriteria);
            }


            // The saved report's stored filter is skipped only when IS_FILTER and
            // SKIP_SAVED_REPORT_CRITERIA are both true. Otherwise a saved report always adds it on
            // top of the request's own filters.
            boolean applySavedReportFilter = (isSavedReport && !(requestDetails.optBoolean("IS_FILTER", false) && isUI));
            if(applySavedReportFilter)
            {
                Criteria fil = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0);
                fil = fil.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1));
                DataObject customReport = CommonUtil.getPersistence().get("O365ReportCustomParams", fil);

                if(!customReport.isEmpty())
                {
                    Row r = customReport.getFirstRow("O365ReportCustomParams");
                    String filterText = (String) r.get("DB_FILTER_VALUE");
                    JSONArray filterArray = new JSONArray(filterText);
                    // USER_ID may be absent on this path and is passed as null, unlike the
                    // FILTER_ARRAY path, which requires it.
                    Criteria filterCrit = getFilterCriteria(reportId, requestDetails.has("USER_ID") ? requestDetails.getLong("USER_ID") : null, filterArray, columns);
                    queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                }
            }

            if(requestDetails.has("PRIVACY_ENABLED_REPORT")){

                // Only reports that have a USER_PRINCIPAL_NAME column are affected.
                Row upnRow = columns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "USER_PRINCIPAL_NAME", 0));

                if(upnRow != null){
                    String tableName = (String)upnRow.get("RESULT_TABLE_NAME");
                    String colName = (String)upnRow.get("RESULT_COLUMN_NAME");
                    // The condition used depends on the flag value. Either way, the filter is on
                    // whether the UPN contains "@".
                    Criteria upnFilterCrit  = new Criteria(Column.getColumn(tableName, colName), "@", 12);

                    if(requestDetails.getBoolean("PRIVACY_ENABLED_REPORT")){
                        upnFilterCrit  = new Criteria(Column.getColumn(tableName, colName), "@", 13);
                    }

                    queryCriteria = DBUtil.andCriteria(queryCriteria, upnFilterCrit);
                }
            }

            if(reportProps.has("EXTENDED_PROPERTIES") && requestDetails.has("O365_ACCOUNT_ID"))
            {
                JSONObject extProps = new JSONObject(reportProps.getString("EXTENDED_PROPERTIES"));
                if(extProps.has("INCLUDE_GENERATION_ID_CRITERIA_FOR_JOIN_TABLE"))
                {
                    JSONObject criteriaProps = extProps.getJSONObject("INCLUDE_GENERATION_ID_CRITERIA_FOR_JOIN_TABLE");
                    // The generation id comes from the report named in the extended properties,
                    // not from this report. No filter is added when that report has no generation.
                    JSONObject repGenDetails = getReportGenDetails(ReportHandler.getReportId(criteriaProps.getString("REPORT_NAME")), requestDetails.getLong("USER_ID"), requestDetails.getLong("O365_ACCOUNT_ID"), false, null, false);
                    if(repGenDetails.has("REPORT_GENERATION_ID")) {
                        Criteria filterCrit = new Criteria(Column.getColumn(criteriaProps.optString("TABLE_NAME"), criteriaProps.optString("COLUMN_NAME")), repGenDetails.getLong("REPORT_GENERATION_ID"), 4);
                        queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                    }
                }
            }

        }

        return queryCriteria;
    }


    /**
     * Each VT component present in the request is ANDed in. Within one component, the criteria for
     * its object types are ORed. For example, VT_UPN_AND_GROUP_FILTER matches users or groups.
     * HashMap iteration order is unspecified, which does not matter because the results are only
     * ANDed.
     */
    public static Criteria getVTCriteria (JSONObject requestDetails, DataObject columns) throws DataAccessException, JSONException
    {
        Criteria vtCriteria = null;
        HashMap<String, String[]> map = new HashMap<>();
        map.put("VT_UPN_FILTER", new String[]{"USERS"});
        map.put("VT_GROUP_FILTER", new String[]{"GROUPS"});
        map.put("VT_UPN_AND_GROUP_FILTER", new String[]{"USERS", "GROUPS"});
        map.put("VT_CONTACT_FILTER", new String[]{"CONTACTS"});
        map.put("VT_TEAM_FILTER", new String[]{"TEAMS"});
        map.put("VT_SP_SITE_FILTER", new String[]{"SHAREPOINT_SITES"});

        for(String vtComponent : map.keySet())
        {
            String[] ObjectTypes = map.get(vtComponent);
            if(requestDetails.has(vtComponent))
            {
                JSONObject vtUPNFilter = new JSONObject(requestDetails.optString(vtComponent, null));

                if(Objects.equals(vtComponent, "VT_GROUP_FILTER"))
                {
                    HashSet<Long> vTenants = new HashSet<>();
                    if(vtUPNFilter.has("SELECTED_VTENANT"))
                    {
                        vTenants.add(vtUPNFilter.getLong("SELECTED_VTENANT"));
                    }
                    else if(vtUPNFilter.has("DELEGATED_vTENANTS"))
                    {

                        JSONArray array = vtUPNFilter.getJSONArray("DELEGATED_vTENANTS");
                        for (int i = 0; i < array.length(); i++) {
                            vTenants.add(array.getLong(i));
                        }
                    }

                    // The group filter is skipped unless the V2 feature is on or the chosen
                    // tenants are group tenants.
                    if(!FeatureUtil.isVTV2FeatureEnabled() && !VirtualTenantsHandler.isGroupVTenant(vTenants))
                    {
                        continue;
                    }
                }

                Criteria vtCrit = null;
                for(String objectType : ObjectTypes)
                {
                    vtCrit = DBUtil.orCriteria(vtCrit, getVTenantObjectCriteria(vtUPNFilter,objectType, columns));
                }

                vtCriteria = DBUtil.andCriteria(vtCriteria, vtCrit);
            }
        }

        return vtCriteria;
    }

    private static Criteria getVTenantObjectCriteria(JSONObject vtUpnFilter, String objectType, DataObject reportColumnDetailsDO) throws DataAccessException, JSONException
    {
        Criteria hiddenCrit  = null;

        if (vtUpnFilter.has("COLUMN_IDS")) {
            JSONArray columns = vtUpnFilter.getJSONArray("COLUMN_IDS");
            HashSet<Long> vTenants = null;
            if(vtUpnFilter.has("SELECTED_VTENANT"))
            {
                vTenants = new HashSet<>();
                vTenants.add(vtUpnFilter.getLong("SELECTED_VTENANT"));
            }
            else if(vtUpnFilter.has("DELEGATED_vTENANTS"))
            {
                vTenants = new HashSet<>();
                JSONArray array = vtUpnFilter.getJSONArray("DELEGATED_vTENANTS");
                for (int i = 0; i < array.length(); i++) {
                    vTenants.add(array.getLong(i));
                }
            }

            // Returns null, meaning no restriction, when no tenant is chosen, virtual tenants are
            // unsupported, or the default tenant is among those chosen.
            if(vTenants == null || !VirtualTenantsHandler.isVirtualTenantSupported() || vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId())){
                return hiddenCrit;
            }

            // Column ids not found in the report's column details are silently ignored. The
            // matches are ORed together.
            for (int i = 0; i < columns.length(); i++) {
                Long columnId = columns.getLong(i);

                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0);
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
                if (filR != null) {
                    String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    Long filterColDataType = (Long) filR.get("COLUMN_DATA_TYPE");
                    Column filCol = Column.getColumn(filterTable, filterCol);
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit, VirtualTenantsHandler.getVTObjectCriteria(vTenants, filCol, objectType, ColumnDataType.getColumnDataType(filterColDataType)));
                }
            }
        }

        return hiddenCrit;
    }





    /**
     * Builds a filter array from each UI component's default value and hands it to the same path
     * as an explicit DB filter.
     */
    public static Criteria checkDefaultDBCriteria(Long reportId,  DataObject columns, ReportQuery query ,Long accID) throws Exception {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId,false);
        Criteria c = null;

        // No UI components means no default criteria, and null is returned.
        if(uiComponents != null)
        {
            JSONArray filterArray = new JSONArray();
            for (int i = 0; i < uiComponents.length(); i++) {
                JSONObject componentModel = uiComponents.getJSONObject(i);
                JSONObject filter = new JSONObject();
                JSONObject filter1 = new JSONObject();

                filter.put("COLUMN_ID", componentModel.opt("COLUMN_ID"));
                filter.put("COMPONENT_NAME", componentModel.optString("COMPONENT_NAME",null));
                filter.put("COMPONENT_TYPE", componentModel.optString("COMPONENT_TYPE",null));

                // A COUNT component yields two entries: the default value under condition 0, and
                // NULL under condition 1.
                if(componentModel.has("COUNT")&& componentModel.getBoolean("COUNT")) {

                    filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
                    filter.put("FILTER_CONDITION", 0);
                    // A copy is added because the same filter object is changed and added again
                    // just below. Without the copy, both array entries would share FILTER_VALUE
                    // NULL and condition 1.
                    filterArray.put(new JSONObject(filter.toString()));

                    filter.put("FILTER_VALUE", JSONObject.NULL);
                    filter.put("FILTER_CONDITION", 1);
                    filterArray.put(filter);
                }

                else if(componentModel.has("DB_TIME_PERIOD")&& componentModel.getBoolean("DB_TIME_PERIOD")){

                    JSONObject dateObject=new JSONObject();
                    // DEFAULT_VALUE is a count of days turned into milliseconds, so 30 gives
                    // 30*24*60*60*1000 = 2,592,000,000 ms back from now. getLong returns a long,
                    // so the product stays in long arithmetic and does not overflow int.
                    dateObject.put("START_DATE",System.currentTimeMillis()-(componentModel.getLong("DEFAULT_VALUE")*24*60*60*1000));
                    dateObject.put("END_DATE",System.currentTimeMillis());
                    filter.put("FILTER_VALUE",dateObject.toString());
                    filter.put("FILTER_CONDITION",0);
                    filterArray.put(filter);
                }

                else if(componentModel.optBoolean("HIDDEN_FILTER") || componentModel.optBoolean("HIDDEN_FILTER_AND")) {


                    // A missing DEFAULT_VALUE and an empty one both leave FILTER_VALUE unset.
                    if(componentModel.optString("DEFAULT_VALUE")!= null && !componentModel.optString("DEFAULT_VALUE").isEmpty() && componentModel.optString("DEFAULT_VALUE") != "") {
                        filter.put("FILTER_VALUE", componentModel.optString("DEFAULT_VALUE"));
                    }
                    else {
                        filter.remove("FILTER_VALUE");
                    }
                    filter.put("FILTER_CONDITION", 1);
                    filterArray.put(filter);

                }
                else if (componentModel.optBoolean("DUPLICATE")) {
                    JSONObject uicomp = getLastSelectedAttributes(reportId);
                    JSONArray colSelect = uicomp.has("COLUMNS_SELECTED") ? (JSONArray) uicomp.get("COLUMNS_SELECTED") : new JSONArray();

                    if (colSelect.length() > 0) {
                        String colId = colSelect.toString();
                        // The brackets of the JSON text are stripped, so [3,5] is stored as "3,5".
                        // The EMPTY branch below keeps them.
                        filter1.put("COLUMN_ID", colId.substring(1, colId.length() - 1));
                        filter1.put("COMPONENT_NAME", componentModel.optString("COMPONENT_NAME", null));
                        filter1.put("COMPONENT_TYPE", componentModel.optString("COMPONENT_TYPE", null));
                        filterArray.put(filter1);
                    }
                }
                else if (componentModel.optBoolean("EMPTY")) {
                    JSONObject uicomp = getLastSelectedAttributes(reportId);

                    // Unlike DUPLICATE, this uses get, so a missing COLUMNS_SELECTED throws a
                    // JSONException instead of being treated as empty.
                    JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
                    if (colSelect.length() > 0) {
                        filter1.put("COLUMN_ID", colSelect.toString());
                        filter1.put("COMPONENT_NAME", componentModel.optString("COMPONENT_NAME", null));
                        filter1.put("COMPONENT_TYPE", componentModel.optString("COMPONENT_TYPE", null));
                        filter1.put("COMPONENT_CHOICE", "AND");
                        filterArray.put(filter1);
                    }
                }


            }

            // Runs even when no component produced a filter, so it also receives an empty array.
            c = getDBFilterCriteria(reportId, filterArray, columns, query,accID);

        }

        return c;
    }




}
