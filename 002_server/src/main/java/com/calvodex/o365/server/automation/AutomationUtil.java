/*
 * Serves the automation screens: it builds paged, searchable and sortable table data for
 * automations, policies and their run history, and it creates, updates, enables, disables and
 * deletes automation rows together with their linked task or policy, data source, schedule and
 * notification rows. The list methods all follow one pattern. They load the user's saved column
 * layout, AND search terms into a criteria and pick sort columns with a default. They then turn
 * NAVIGATION into a page range, run the query on a connection closed in finally, and emit one DATA
 * array plus PK per row. The writers collect rows in one DataObject and save it with a single
 * persistence call, so related rows are written together. createAutomation and updateAutomation
 * call verifyAutomation first, and its exceptions carry resource keys that are shown as messages.
 */
package com.calvodex.o365.server.automation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.flow.FlowObjectType;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has the business logic of the ManageO365 automation
 */
public class AutomationUtil extends CommonConstants {

    /**
     * Builds the row action menu for an automation. The entries are disable, edit and delete, plus
     * a run-now entry when the product execution policy allows on-demand runs. The disable toggle
     * is always entry 0, and getAutomationTasks relies on that position when it rewrites the
     * toggle per row. A disabled automation still gets the run entry, but with the extra freeze
     * class. The enabled argument is unboxed, so it must not be null.
     */
    public static JSONObject getActions(ADSResourceBundle rb, Boolean enabled) throws Exception {
        JSONObject action = new JSONObject();
        action.put("ACTION", true);
        JSONArray actions = new JSONArray();
        JSONObject childAction = null;
        childAction = new JSONObject();
        childAction.put("TOOLTIP", rb.getString("o365.automation.disable_automation")); // No I18N
        childAction.put("ACTION", "disableAutomation");
        childAction.put("CLASS", "o365-icon icn-ok");
        actions.put(childAction);
        childAction = new JSONObject();
        childAction.put("TOOLTIP", rb.getString("o365.automation.edit_task"));		// No I18N
        childAction.put("ACTION", "editAutomation");		// No I18N
        childAction.put("CLASS", "o365-icon icn-edit");		// No I18N
        actions.put(childAction);
        childAction = new JSONObject();
        childAction.put("TOOLTIP", rb.getString("o365.automation.delete_task"));		// No I18N
        childAction.put("ACTION", "deleteAutomation");		// No I18N
        childAction.put("CLASS", "o365-icon icn-trash");		// No I18N
        actions.put(childAction);
        // The execution policy is read on every call, so a change to
        // ON_DEMAND_AUTOMATION_EXECUTION shows on the next table load. A missing flag counts as
        // false and leaves the run entry out.
        JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
        if(executionPolicy.optBoolean("ON_DEMAND_AUTOMATION_EXECUTION",false)){
            childAction = new JSONObject();
            childAction.put("TOOLTIP", rb.getString("o365.common.text.run_now")); // No I18N
            childAction.put("ACTION", "runAutomation");
            if(enabled){
                childAction.put("CLASS", "o365-icon icn-refresh");
            }
            else{
                childAction.put("CLASS", "o365-icon icn-refresh freeze");
            }
            actions.put(childAction);
        }
        action.put("ACTIONS", actions);		// No I18N
        return action;
    }
    /**
     * Same structure as getActions, but for policy rows and with no run entry. Index 0 is the
     * disable toggle, which getAutomationPolicies rewrites into an enable toggle for disabled
     * policies. Tooltips here are translated through rb, so rb must not be null.
     */
    public static JSONObject getPolicyActions(ADSResourceBundle rb) throws Exception {
        JSONObject action = new JSONObject();
        action.put("ACTION", true);		// No I18N
        JSONArray actions = new JSONArray();
        JSONObject childAction = null;
        childAction = new JSONObject();
        childAction.put("TOOLTIP", rb.getString("o365.automation.disable_policy")); // No I18N
        childAction.put("ACTION", "disablePolicy");
        childAction.put("CLASS", "o365-icon icn-ok");
        actions.put(childAction);
        childAction = new JSONObject();
        childAction.put("TOOLTIP", rb.getString("o365.automation.edit_policy"));		// No I18N
        childAction.put("ACTION", "editPolicy");		// No I18N
        childAction.put("CLASS", "o365-icon icn-edit");		// No I18N
        actions.put(childAction);
        childAction = new JSONObject();
        childAction.put("TOOLTIP", rb.getString("o365.automation.delete_policy"));		// No I18N
        childAction.put("ACTION", "deletePolicy");		// No I18N
        childAction.put("CLASS", "o365-icon icn-trash");		// No I18N
        actions.put(childAction);
        action.put("ACTIONS", actions);		// No I18N
        return action;
    }

    /**
     * Gets the Range object for browsing the data
     * @param navigation JSONObject of where the navigation is currently at
     * @param totalCount The count of total records there are
     * @return range object
     * @throws JSONException exception while getting the values from navigation
     */
    public static Range getRange(JSONObject navigation, int totalCount) throws JSONException{
        // A null navigation is treated as empty, so both defaults apply: 25 records per page and
        // page 1.
        if(navigation == null){
            navigation = new JSONObject();
        }
        // Values are read as strings and parsed, so both numeric and string JSON values work. A
        // non-numeric value throws NumberFormatException.
        int recPerPage = navigation.has("RECORDS_PER_PAGE")	?	 	Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))		:	25;//No I18N
        int pageNav  = navigation.has("PAGE")					?		Integer.parseInt(navigation.optString("PAGE", null))					:	1;//No I18N
        // Counts only full pages. For example, 53 records at 25 per page gives 2. The trailing
        // partial page is added back by the clamp below.
        int maxPageNav = totalCount / recPerPage;
        if (pageNav == 0)
            pageNav = 1;
        // Pages below zero or past the full-page count are clamped to the last page. With 53
        // records at 25 per page, a request for page 5 fails 5 > 2, and 53 % 25 is 3, so the page
        // becomes 3. Page 3 also enters this branch and comes out unchanged. With 50 records the
        // remainder is 0, so the page becomes 2.
        if (pageNav < 0 || pageNav > maxPageNav)
        {
            if(totalCount % recPerPage == 0)
                pageNav = maxPageNav;
            else
                pageNav = maxPageNav + 1;
        }
        // Converts the page to a 1-based first record number. Page 3 at 25 per page gives 75 - 25
        // + 1 = 51.
        int startCount = ((recPerPage * pageNav) - recPerPage) + 1;
        // The row count is the page size, capped at totalCount when there are fewer records. For
        // example, 10 records at 25 per page gives Range(1, 10), and page 3 of 53 gives Range(51,
        // 25).
        return new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);
    }
    /**
     * Turns a search object keyed by column id into an AND of conditions. DATETIME columns get
     * BETWEEN over the nested START_DATE and END_DATE values. Every other type gets CONTAINS on
     * the raw value. Column names come from COLUMN_ID_MAP, and types come from the COLUMN_ARRAY
     * entry whose COLUMN_ID equals the key. An empty search object returns null.
     */
    private static Criteria getSearchCriteria(String tableName, JSONObject searchObject, JSONObject columnObject) throws Exception{
        Criteria searchCriteria = null;
        Iterator keys = searchObject.keys();
        // An unchecked cast: COLUMN_ID_MAP must be a LinkedHashMap stored directly as a value in
        // the JSONObject, not a nested JSON object.
        LinkedHashMap<Long, String> columnIdMap = (LinkedHashMap<Long, String>)columnObject.get("COLUMN_ID_MAP");
        JSONArray columnArray = columnObject.getJSONArray("COLUMN_ARRAY");
        while(keys.hasNext()){
            // Keys must be numeric column ids. A non-numeric key throws NumberFormatException, and
            // a key with no COLUMN_ARRAY entry fails when its type is read.
            Long key = Long.parseLong(keys.next().toString());
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(JSONUtil.getJSONObject(columnArray, "COLUMN_ID", key).getInt("COLUMN_TYPE"));
            // For DATETIME the value is a two-element Long array taken from the nested object. The
            // history view below builds Timestamps instead.
            Object searchValue = columnDataType==ColumnDataType.DATETIME ? new Long[]{searchObject.getJSONObject(key.toString()).getLong("START_DATE"),searchObject.getJSONObject(key.toString()).getLong("END_DATE")} : searchObject.get(key.toString());
            int queryConstants = columnDataType==ColumnDataType.DATETIME ? QueryConstants.BETWEEN : QueryConstants.CONTAINS;
            // The first key seeds the criteria, and the line after it ANDs the same condition onto
            // it again. The rows matched stay the same, because a condition ANDed with itself adds
            // no restriction.
            if(searchCriteria==null){
                searchCriteria = new Criteria(Column.getColumn(tableName, columnIdMap.get(key)), searchValue, queryConstants, false);
            }
            searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(tableName, columnIdMap.get(key)), searchValue, queryConstants, false));
        }
        return searchCriteria;
    }

    /**
     * Gets the execution history of an automation in the UI as expected in JSONObject format
     * @param automationId Id of the automation to get the history of
     * @param userId Id of the user account
     * @param details instruction for where to search and how
     * @return JSONObject table data of the automation history
     * @throws Exception if tables doesn't have those column names
     */
    public static JSONObject getAutomationHistory(Long automationId, Long userId, JSONObject details) throws Exception {
        JSONObject tableData = new JSONObject();
        JSONArray dataArray = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365AutomationHistory"));
        // The column layout comes from the user's saved settings for the AUTOMATION_HISTORY table.
        // Each entry supplies TABLE_NAME, COLUMN_NAME, SERVER_VALUE, COLUMN_TYPE and the
        // visibility flags used below.
        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_HISTORY");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);
        // Rows are always limited to the given automation. Search terms are ANDed onto this base,
        // so c is never null here.
        Criteria c = new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_ID"), automationId,QueryConstants.EQUAL);
        // Only columns in the user's layout can be searched. SEARCH is keyed by COLUMN_ID written
        // as a string, and keys that match no layout column are ignored.
        if(details.has("SEARCH")){
            JSONObject search = details.getJSONObject("SEARCH");
            for(int i=0;i<columnsJ.length();i++){
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if(search.has(colId)){
                    ColumnDataType columnDataType = ColumnDataType.getColumnDataType(col.getInt("COLUMN_TYPE"));
                    Object searchValue = search.get(colId);
                    if(columnDataType==ColumnDataType.DATETIME){
                        // A DATETIME search value may be an object or its JSON text, holding
                        // START_DATE and END_DATE in milliseconds. Both are turned into Timestamps
                        // for a BETWEEN match.
                        JSONObject dateTimeObject = new JSONObject(search.get(colId).toString());
                        searchValue = new Timestamp[]{new Timestamp(dateTimeObject.getLong("START_DATE")), new Timestamp(dateTimeObject.getLong("END_DATE"))};
                    }
                    int queryConstants = columnDataType==ColumnDataType.DATETIME ? QueryConstants.BETWEEN : QueryConstants.CONTAINS;
                    Criteria s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)), searchValue, queryConstants,false);
                    c =c != null ? c.and(s) : s;
                }
            }
        }

        // Holds only columns that are visible and not hidden. It sets both the order of values in
        // each DATA array and the COLUMNS sent back, so headers and cells stay aligned.
        JSONArray selectedColumns = new JSONArray();

        List<SortColumn> sortColumns =new ArrayList<SortColumn>();
        // Sort columns are taken in the client's order and all are applied to the query. Only the
        // first one is marked in the column metadata below.
        if (details.has("SORT_COLUMNS")) {
            JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
            for (int i = 0; i < sorts.length(); i++) {
                JSONObject sort = sorts.getJSONObject(i);
                SortColumn sortColumn = new SortColumn(Column.getColumn(sort.optString("TABLE_NAME", null), sort.optString("COLUMN_NAME", null)), sort.optBoolean("SORT_ASC", true));

                sortColumns.add(sortColumn);
            }
        }
        // With no sort requested, the newest runs come first, by START_TIME descending.
        if(sortColumns.size()<1){
            sortColumns.add(new SortColumn(Column.getColumn("O365AutomationHistory","START_TIME"),false));
        }
        SortColumn sortColumn = sortColumns.get(0);
        // Every layout column is selected, hidden ones too, so later SERVER_VALUE reads find their
        // values. Sort markers are removed from every column except the primary sort column, so at
        // most one column carries SORT_ASC and SORT_TYPE.
        for(int j=0;j<columnsJ.length();j++){
            JSONObject colmn = columnsJ.getJSONObject(j);
            query.addSelectColumn(Column.getColumn(colmn.optString("TABLE_NAME", null), colmn.optString("SERVER_VALUE", null)));
            // COLUMN_NAME must be present on every layout entry. Otherwise optString returns null
            // and the equals call throws NullPointerException.
            if(colmn.optString("COLUMN_NAME", null).equals(sortColumn.getColumnName())){
                colmn.put("SORT_TYPE", sortColumn.isAscending());
                colmn.put("SORT_ASC", sortColumn.isAscending());
            }
            else{
                colmn.remove("SORT_ASC");
                colmn.remove("SORT_TYPE");
            }
            if(!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }
        }
        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        if(c !=null)
        query.setCriteria(c);
        // Counted before the range is set, so totalCount covers all matching runs rather than one
        // page.
        int totalCount = DBUtil.getUnmodifiedQueryCount(query);
        // Same paging arithmetic as getRange, written inline because pageNav, recPerPage and
        // startCount are written back into NAVIGATION after the query.
        int recPerPage = navigation.has("RECORDS_PER_PAGE")	?	 	Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))		:	25;//No I18N
        int pageNav  = navigation.has("PAGE")					?		Integer.parseInt(navigation.optString("PAGE", null))					:	1;//No I18N
        int maxPageNav = totalCount / recPerPage;
        if (pageNav == 0)
            pageNav = 1;
        if (pageNav < 0 || pageNav > maxPageNav)
        {
            if(totalCount % recPerPage == 0)
                pageNav = maxPageNav;
            else
                pageNav = maxPageNav + 1;
        }
        int startCount = ((recPerPage * pageNav) - recPerPage) + 1;
        Range r = new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);
        query.setRange(r);
        query.addSortColumns(sortColumns);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query,connection);
            // Each result row becomes one DATA array in selectedColumns order. Null values and
            // blank strings are shown as a dash instead of being formatted.
            while (ds.next()){
                JSONArray data = new JSONArray();
                for(int j=0;j<selectedColumns.length();j++){
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.optString("SERVER_VALUE", null);
                    Object columnValue = ds.getValue(columnName);
                    if ((columnValue instanceof String && StringUtils.isBlank((String)columnValue)) || columnValue == null) {
                        columnValue = "-";
                        data.put(columnValue);
                    }
                    else {
                        switch (columnName) {
                            case "START_TIME":
                            case "END_TIME":
                                // Start and end times are formatted with the requesting user's
                                // time zone format.
                                SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                                columnValue=dateFormat.format(columnValue);
                                data.put(columnValue);
                                break;
                            case "STATUS":
                                // STATUS holds a code such as COMPLETED or WAITING.
                                // getDisplayValue maps it to a resource key, and an unmapped code
                                // is passed to getString as the key unchanged.
                                columnValue = rb.getString(getDisplayValue((String) columnValue));
                                data.put(columnValue);
                                break;
                            case "TASK_PERFORMED":
                                // TASK_PERFORMED already holds a resource key, so it only needs
                                // translating.
                                columnValue = rb.getString((String) columnValue);
                                data.put(columnValue);
                                break;
                            case "EXTENDED_PROPERTIES":
                                if(columnValue!=null){
                                    columnValue = new JSONObject();
                                    data.put(columnValue);
                                    break;
                                }
                                columnValue = new JSONObject((String) columnValue);
                                data.put(columnValue);
                                break;
                            default:
                                data.put(columnValue);
                                break;
                        }
                    }
                }
                // PK is the run's AUTOMATION_EXECUTION_ID, the key that getAutomationHistoryRow
                // and getAutomationHistoryDetails look runs up by.
                JSONObject d = new JSONObject().put("DATA",data).put("PK",ds.getValue("AUTOMATION_EXECUTION_ID"));
                dataArray.put(d);
            }
            // START and END give the records shown. With 53 records on page 3, START is 51 and END
            // is 50 + 3 = 53. With no records both are 0, whatever page was computed.
            navigation.put("START", totalCount == 0 ? 0 : startCount);
            navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + dataArray.length());
            navigation.put("TOTAL", totalCount);
            navigation.put("PAGE", pageNav);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            tableData.put("DATA", dataArray);
            TableSetterHandler.modifyColumnProperties(selectedColumns, false);
            tableData.put("COLUMNS", selectedColumns);
            tableData.put("NAVIGATION", navigation);
        }
        catch (Exception e){
            // Query failures are logged at INFO and not rethrown. The caller then gets a tableData
            // holding only the keys set before the failure, often none.
            logger.log(Level.INFO, "", e);
        }
        finally {
            // Closes the connection and data set on every path, including after the logged failure
            // above.
            DBUtil.safeClose(connection, ds);
        }
        return tableData;
    }
    /**
     * Gets the automation tasks details in the UI as expected in JSONObject format
     * @param userId Id of the user account
     * @param isDefaultAdmin boolean value telling whether if this account's login is admin or not
     * @param delegatedAccounts Ids of the delegated accounts. If it contains -1, all accounts are available.
     * @param details instruction for where to search and how
     * @return JSONObject object of the automation
     * @throws Exception if tables doesn't have those column names
     */
    public static JSONObject getAutomationTasks(Long userId, boolean isDefaultAdmin, HashSet<Long> delegatedAccounts, JSONObject details) throws Exception {
        // The outer try catches every exception, including layout and count failures, and prints
        // the trace. The method then returns an empty or partial tableData rather than throwing,
        // despite its throws clause.
        JSONObject tableData = new JSONObject();
        try
        {
            JSONArray dataArray = new JSONArray();
            Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_TASKS");
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);
            Criteria c = null;
            // Non-admin users see only automations they created. An admin starts with no
            // restriction.
            if (!isDefaultAdmin) {
                c = new Criteria(Column.getColumn("O365Automations", "CREATED_BY"), userId, QueryConstants.EQUAL);
            }
            if (details.has("SEARCH")) {
                JSONObject search = details.getJSONObject("SEARCH");
                for (int i = 0; i < columnsJ.length(); i++) {
                    JSONObject col = columnsJ.getJSONObject(i);
                    String colId = String.valueOf(col.getLong("COLUMN_ID"));
                    if (search.has(colId)) {
                        // Every searched column uses CONTAINS here. Unlike the history view, there
                        // is no DATETIME range handling.
                        Criteria s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)), search.get(colId), QueryConstants.CONTAINS, false);
                        c = c != null ? c.and(s) : s;
                    }
                }
            }
            JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
            // Type 1 automations link to a task row and type 2 automations to a policy row. The
            // LEFT joins keep both kinds, and the side with no match comes back null.
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Automations"));
            query.addJoin(new Join("O365Automations", "O365AutomationVsPolicy", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365AutomationVsPolicy", "O365AutomationPolicies", new String[]{"AUTOMATION_POLICY_ID"}, new String[]{"AUTOMATION_POLICY_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365AutomationPolicies", "ADSFlowDetails", new String[]{"FLOW_ID"}, new String[]{"FLOW_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365Automations", "O365AutomationVsTasks", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365AutomationVsTasks", "O365MgmtTasks", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            JSONArray selectedColumns = new JSONArray();

            List<SortColumn> sortColumns = new ArrayList<SortColumn>();
            if (details.has("SORT_COLUMNS")) {
                JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
                for (int i = 0; i < sorts.length(); i++) {
                    JSONObject sort = sorts.getJSONObject(i);

                    SortColumn sortColumn = new SortColumn(Column.getColumn(sort.optString("TABLE_NAME", null), sort.optString("COLUMN_NAME", null)), sort.optBoolean("SORT_ASC", true));
                    sortColumns.add(sortColumn);
                }
            }
            if (sortColumns.size() < 1) {
                // With no sort requested, automations are listed by name in ascending order.
                sortColumns.add(new SortColumn(Column.getColumn("O365Automations", "AUTOMATION_NAME"), true));
            }
            SortColumn sortColumn = sortColumns.get(0);
            for (int j = 0; j < columnsJ.length(); j++) {
                JSONObject colmn = columnsJ.getJSONObject(j);
                query.addSelectColumn(Column.getColumn(colmn.optString("TABLE_NAME", null), colmn.optString("SERVER_VALUE", null)));
                if (colmn.optString("COLUMN_NAME", null).equals(sortColumn.getColumnName())) {
                    colmn.put("SORT_TYPE", sortColumn.isAscending());
                    colmn.put("SORT_ASC", sortColumn.isAscending());
                } else {
                    colmn.remove("SORT_ASC");
                    colmn.remove("SORT_TYPE");
                }
                if (!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                    selectedColumns.put(colmn);
                }
            }
            // An empty delegation set, or one holding -1, means every account is visible, so no
            // account filter is added. Otherwise only automations whose O365_ACCOUNT_ID is in the
            // set match.
            if (delegatedAccounts.size() > 0 && !delegatedAccounts.contains(-1L)) {
                Criteria s = new Criteria(Column.getColumn("O365Automations", "O365_ACCOUNT_ID"), delegatedAccounts.toArray(), QueryConstants.IN);
                c = c != null ? c.and(s) : s;
            }
            if (c != null) {
                query.setCriteria(c);
            }
            // The count runs on the query with its criteria set but before the range, so paging
            // sees the full filtered total.
            int totalCount = DBUtil.getUnmodifiedQueryCount(query);
            int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;//No I18N
            int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;//No I18N
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == 0)
                pageNav = 1;
            if (pageNav < 0 || pageNav > maxPageNav) {
                if (totalCount % recPerPage == 0)
                    pageNav = maxPageNav;
                else
                    pageNav = maxPageNav + 1;
            }
            int startCount = ((recPerPage * pageNav) - recPerPage) + 1;
            Range r = new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);
            query.setRange(r);
            query.addSortColumns(sortColumns);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            Connection connection = null;
            DataSet ds = null;
            try {
                connection = relationalAPI.getConnection();
                ds = relationalAPI.executeQuery(query, connection);
                while (ds.next()) {
                    JSONArray data = new JSONArray();
                    // The action cell is always the first element of each DATA array, so column
                    // values start at index 1. The selectedColumns metadata does not include that
                    // cell.
                    JSONObject action = getActions(rb, ds.getAsBoolean("ENABLED"));
                    data.put(action);
                    JSONObject actionObj = data.getJSONObject(0);
                    // Entry 0 is the toggle built by getActions, rewritten here from ENABLED. The
                    // tooltips set here are resource keys, while getActions stores already
                    // translated text.
                    JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(0);
                    if (ds.getAsBoolean("ENABLED")) {
                        childAction.put("ACTION", "disableAutomation");
                        childAction.put("CLASS", "o365-icon icn-ok");
                        childAction.put("TOOLTIP", "o365.automation.click_to_disable");
                    } else {
                        childAction.put("ACTION", "enableAutomation");
                        childAction.put("CLASS", "o365-icon icn-cancel");
                        childAction.put("TOOLTIP", "o365.automation.click_to_enable");
                        // For disabled rows the toggle is also handed to
                        // LegacyMfaMigrationHandler.updateAutomationList with the automation id,
                        // which can change it further.
                        PostBuildUpdateUtil.LegacyMfaMigrationHandler.updateAutomationList(ds.getAsLong("AUTOMATION_ID"), childAction);
                    }
                    for (int j = 0; j < selectedColumns.length(); j++) {
                        JSONObject column = selectedColumns.getJSONObject(j);
                        String columnName = column.optString("SERVER_VALUE", null);
                        Object columnValue = ds.getValue(columnName);
                        // TASK_TITLE is exempt from the dash rule. Its text is chosen below from
                        // FLOW_NAME or TASK_TITLE by AUTOMATION_TYPE, so a policy automation with
                        // a null TASK_TITLE still gets a title.
                        if(!columnName.equalsIgnoreCase("TASK_TITLE") && ((columnValue instanceof String && StringUtils.isBlank((String) columnValue)) || columnValue == null)){
                            data.put("-");
                }
                else {
                    switch (columnName) {
                        case "O365_ACCOUNT_ID":
                            if(columnValue!=null){
                                // Account ids are replaced with the O365_ACCOUNT value from the
                                // accounts cache.
                                JSONObject account = Office365Handler.getAccountsCache((Long) columnValue);
                                columnValue = account.get("O365_ACCOUNT");
                                data.put(columnValue);
                            }
                          else {
                                columnValue="-";
                                data.put(columnValue);
                            }
                            break;
                        case "TASK_TITLE":
                            // Type 2 is a policy automation, titled by the linked flow's
                            // FLOW_NAME, which is translated. Type 1 uses the task's TASK_TITLE.
                            // Both columns come from the LEFT joins above, so the matching side
                            // must be present for getString to receive a key.
                            if(2==((Integer) ds.getValue("AUTOMATION_TYPE"))){
                                    columnValue =  rb.getString(ds.getAsString("FLOW_NAME"));
                                data.put(columnValue);
                            }else {
                                columnValue =  rb.getString(ds.getAsString("TASK_TITLE"));
                                data.put(columnValue);
                            }
                            break;
                            case "CREATED_BY":
                            case "MODIFIED_BY":
                                // CREATED_BY and MODIFIED_BY hold user ids. Each is replaced with
                                // whatever UserHandler.getUserCache returns for that id.
                                columnValue = UserHandler.getUserCache((Long) columnValue);
                                data.put(columnValue);
                                break;
                            case "AUTOMATION_TYPE":
                                // AUTOMATION_TYPE is shown as a translated label: 2 means policy,
                                // and any other value means task.
                                if(2==((Integer) columnValue)){
                                    columnValue = rb.getString("o365.automation.type.policy");
                                    data.put(columnValue);
                                }
                                else {
                                    columnValue = rb.getString("o365.automation.type.task");
                                    data.put(columnValue);
                                }
                                break;
                            case "CREATION_ON":
                            case "CREATED_ON":
                            case "MODIFIED_ON":
                                // Created and modified times are formatted in the user's time
                                // zone, as in the history view.
                                SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                                columnValue = dateFormat.format(columnValue);
                                data.put(columnValue);
                                break;
                            default:
                                data.put(columnValue);
                                break;
                        }
                    }
                }
                // PK is the AUTOMATION_ID that the row's edit, enable, disable and delete actions
                // act on.
                JSONObject d = new JSONObject().put("DATA", data).put("PK", ds.getValue("AUTOMATION_ID"));
                dataArray.put(d);
            }
                navigation.put("START", totalCount == 0 ? 0 : startCount);
                navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + dataArray.length());
                navigation.put("TOTAL", totalCount);
                navigation.put("PAGE", pageNav);
                navigation.put("RECORDS_PER_PAGE", recPerPage);
                tableData.put("DATA", dataArray);
                TableSetterHandler.modifyColumnProperties(selectedColumns, false);
                tableData.put("COLUMNS", selectedColumns);
                tableData.put("NAVIGATION", navigation);
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
            } finally {
                DBUtil.safeClose(connection, ds);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
            return tableData;
    }
    /**
     * Gets the automation task as expected in JSONObject format by its id
     * @param id The Id of the automation to get the details of
     * @return returns the automation details
     * @throws DataAccessException with incorrect id or tables doesn't exists
     * @throws JSONException with tables doesn't have columns;
     */
    public static JSONObject getAutomationTaskById(Long id) throws DataAccessException, JSONException{
        return getAutomationTask(id, false);
    }

    /**
     * Gets the automation task as expected in JSONObject format by scheduleId
     * @param id The Id of the schedule to get the automation from
     * @return automation details
     * @throws DataAccessException with incorrect id or tables doesn't exists
     * @throws JSONException with tables doesn't have columns;
     */
    public static JSONObject getAutomationTaskByScheduleId(Long id) throws DataAccessException, JSONException{
        return getAutomationTask(id, true);
    }
    /**
     * Looks up the history row written for a flow execution and returns its automation's details
     * through getAutomationTaskById. The execution id must have a history row, and the first row
     * found decides the automation.
     */
    public static JSONObject getAutomationTaskByFlowExecutionId(Long executionId) throws DataAccessException, JSONException{
        Criteria c = new Criteria(Column.getColumn("O365AutomationHistory","FLOW_EXECUTION_ID"), executionId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AutomationHistory", c);
        Row r = dataObject.getFirstRow("O365AutomationHistory");
        return getAutomationTaskById((Long)r.get("AUTOMATION_ID"));
    }
    /**
     * Gets the automation task as expected in JSONObject format by either AutomationId or scheduleId
     * @param id either be AutomationId or schedulerId
     * @param isSchedule boolean value telling if this id is of schedulerId or not
     * @return automation details
     * @throws DataAccessException with incorrect id or tables doesn't exists
     * @throws JSONException with tables doesn't have columns;
     */
    public static JSONObject getAutomationTask(Long id, boolean isSchedule) throws DataAccessException, JSONException {
        // Tables in optionals are ones an automation may have no row in, such as the task or
        // policy link on the other branch. O365AutomationVsDatasource is not listed as optional.
        List<String> tables = new ArrayList<String>();
        tables.add("O365Automations");
        tables.add("O365AutomationVsPolicy");
        tables.add("O365AutomationVsTasks");
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("O365MgmtTasks");
        tables.add("O365AutomationVsDatasource");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365AutomationVsPolicy");
        optionals.add("O365AutomationVsTasks");
        optionals.add("O365AutomationPolicies");
        optionals.add("ADSFlowDetails");
        optionals.add("O365MgmtTasks");
        Criteria c;
        if (isSchedule) {
            c = new Criteria(Column.getColumn("O365Automations", "SCHEDULE_ID"), id, QueryConstants.EQUAL);
        } else {
            c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), id, QueryConstants.EQUAL);
        }
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        JSONObject automation = DBUtil.rowToJson(dObj.getFirstRow("O365Automations"));
        // A disabled automation returns only its O365Automations columns. Task or policy details
        // and the data source link are merged only for enabled automations.
        if (!automation.optBoolean("ENABLED")) {
            return automation;
        }

        // Type 1 merges the task link and the task definition. Any other type merges the policy
        // link, then copies only FLOW_TYPE, FLOW_ID and FLOW_NAME from the flow.
        if (1 == automation.getInt("AUTOMATION_TYPE")) {
            DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsTasks"), automation);
            DBUtil.rowToJson(dObj.getFirstRow("O365MgmtTasks"), automation);
        } else {
            DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsPolicy"), automation);
            ArrayList<String> columns = new ArrayList<String>();
            columns.add("FLOW_TYPE");
            columns.add("FLOW_ID");
            columns.add("FLOW_NAME");
            Row policy = dObj.getFirstRow("ADSFlowDetails");
            // The flow's own ENABLED value is stored as POLICY_ENABLED, so callers can see the
            // policy's state next to the automation's ENABLED flag.
            automation.put("POLICY_ENABLED", policy.get("ENABLED"));
            DBUtil.rowToJson(policy, automation, columns);
        }
        DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsDatasource"), automation);
        return automation;
    }
    /**
     * Creates a policy. FlowUtil.createFlow fills the DataObject with flow rows, then a policy row
     * links the flow to the account, and each action object gets an O365FlowObjectTaskMap row.
     * Everything is added with one persistence call, and the resulting FLOW_ID is written back
     * into policyDetails for the caller.
     */
    public static void createAutomationPolicy(JSONObject policyDetails) throws Exception{

        WritableDataObject dataObject = new WritableDataObject();
        FlowUtil.createFlow(policyDetails, dataObject);
        Row flow = dataObject.getFirstRow("ADSFlowDetails");
        Row r = new Row("O365AutomationPolicies");
        r.set("FLOW_ID", flow.get("FLOW_ID"));
        // O365_ACCOUNT_ID is read as text and parsed. A missing value reaches parseLong as null
        // and throws NumberFormatException.
        Long accountId = Long.parseLong(policyDetails.optString("O365_ACCOUNT_ID", null));
        r.set("O365_ACCOUNT_ID", accountId);
        dataObject.addRow(r);

        // Request objects are paired with the ADSFlowObjects rows by position: the i-th row goes
        // with the i-th FLOW_OBJECTS entry. The rows must therefore come back in the order
        // createFlow built them, and there must be at least as many JSON entries as rows.
        JSONArray flowObjects = policyDetails.getJSONObject("FLOW").getJSONArray("FLOW_OBJECTS");
        Iterator<Row> objects = dataObject.getRows("ADSFlowObjects");
        int i =0;
        while(objects.hasNext()){
            JSONObject flowObject = flowObjects.getJSONObject(i);
            Row fObj = objects.next();
            // Only flow action objects get a task mapping. Other object types just advance the
            // index, which keeps the positional pairing intact.
            if(FlowObjectType.FLOW_ACTION.getFlowObjectType() == flowObject.getInt("FLOW_OBJECT_TYPE")){
                Row taskFO = new Row("O365FlowObjectTaskMap");
                taskFO.set("UNIQUE_FLOW_OBJECT_ID", fObj.get("UNIQUE_FLOW_OBJECT_ID"));
                taskFO.set("TASK_ID", flowObject.get("TASK_ID"));
                // When a template is set and LAYOUT_DATA is present, the field values are saved
                // first and their id is stored as TASK_VALUE_ID. A template without layout data
                // stores only TEMPLATE_ID.
                if(flowObject.has("TEMPLATE_ID")){
                    if(flowObject.has("LAYOUT_DATA")){
                        JSONArray fieldvalues = flowObject.getJSONObject("LAYOUT_DATA").getJSONArray("FIELD_VALUES");
                        Long valueId = Template.addFieldValues(flowObject.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                        taskFO.set("TASK_VALUE_ID", valueId);
                    }
                    taskFO.set("TEMPLATE_ID", flowObject.getLong("TEMPLATE_ID"));
                }
                dataObject.addRow(taskFO);
            }
            i++;
        }
        CommonUtil.getPersistenceLite().add(dataObject);
        policyDetails.put("FLOW_ID", r.get("FLOW_ID"));
    }

    /**
     * Gets the automation dataObject
     * @param automationId Id of the automation to get the details of
     * @return dataObject of the automation
     * @throws DataAccessException when executing SQL query
     */
    public static DataObject getAutomationDO(Long automationId) throws DataAccessException{
        // Loads the automation with every row updateAutomation may rewrite: the task or policy
        // link, the data source config and its type-specific rows, the notification templates and
        // the scheduler tables. O365Automations and Schedule are the only tables not marked
        // optional.
        List<String> tables = new ArrayList<String>();
        tables.add("O365Automations");
        tables.add("O365AutomationVsPolicy");
        tables.add("O365AutomationVsTasks");
        tables.add("O365AutomationVsDatasource");
        tables.add("O365DataSourceConfig");
        tables.add("O365FileDataSource");
        tables.add("O365ReportDataSource");
        tables.add("O365DataSourceDefinition");
        tables.add("O365ReportDataSourceVsFilterRule");
        tables.add("O365AutomationVsNotificationTemplates");
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        tables.add("Task_Input");
        tables.add("Default_Task_Input");
        tables.add("Scheduled_Task");
        tables.add("O365AppDataSource");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365AutomationVsPolicy");
        optionals.add("O365AutomationVsTasks");
        optionals.add("O365AutomationVsDatasource");
        optionals.add("O365DataSourceConfig");
        optionals.add("O365FileDataSource");
        optionals.add("O365ReportDataSource");
        optionals.add("O365DataSourceDefinition");
        optionals.add("O365ReportDataSourceVsFilterRule");
        optionals.add("O365AutomationVsNotificationTemplates");
        optionals.add("Periodic");
        optionals.add("Calendar");
        optionals.add("Task_Input");
        optionals.add("Default_Task_Input");
        optionals.add("Scheduled_Task");
        optionals.add("O365AppDataSource");
        // The false argument is passed to the criteria as the fourth parameter for the
        // AUTOMATION_ID match.
        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL, false);
        return CommonUtil.getPersistenceLite().get(tables, optionals, c);
    }
    /**
     * verifyAutomation checks if file exists and has the mandatory headers for csv automation, checks the application
     * configuration for application automation and checks if automation with same name exists.
     * This is used both when adding automation and updating automations.
     * If file doesn't exists then it will throw Exception.
     * @param automation automation details in the form of JSON for it to then create it in the table
     * @param automationId Id of the automation
     * @throws Exception if file not exists or Automation with same name already exists.
     */

    public static void verifyAutomation(JSONObject automation, Long automationId) throws Exception{
        // A CSV source must name a file that exists on the server. Its headers are then checked
        // for mandatory fields unless HAS_CREATE_TASK is set.
        if(DataSourceConstants.DataSourceType.CSV.getDataSourceType() == automation.getInt("DATA_SOURCE_TYPE")){
            File f = new File(automation.optString("FILE_URL",null));
            boolean exists =  f.exists();
            if(!exists){
                throw new FileNotFoundException("o365.exception.file_not_found");
            }
            else if (!automation.optBoolean("HAS_CREATE_TASK")) {
                    // Type 1 checks the headers for the single task in TASK_POLICY. Type 2 passes
                    // TASK_POLICY to getTaskIds, which matches it against ADSFlowObjects.FLOW_ID
                    // and returns every mapped task. Both failures throw
                    // o365.automation.error.csv_mandatory_missing.
                    if (automation.getInt("AUTOMATION_TYPE") == 1) {
                        Long taskId = automation.getLong("TASK_POLICY");
                        ArrayList tasks = new ArrayList();
                        tasks.add(taskId);
                        if (!TaskUtils.validateCSVHeadersForTask(tasks, automation.optString("FILE_URL", null))) {
                            throw new IllegalStateException("o365.automation.error.csv_mandatory_missing");
                        }
                    }
                    else if (automation.getInt("AUTOMATION_TYPE")== 2)
                        if (!TaskUtils.validateCSVHeadersForTask(getTaskIds(automation.getLong("TASK_POLICY")), automation.optString("FILE_URL", null))) {
                            throw new IllegalStateException("o365.automation.error.csv_mandatory_missing");
                        }
                }
        }
         // A DB source needs the application named by APPLICATION_ID to have an entry in the app
         // integration options file. When TASK_ID is non-zero, that task must also have its own
         // entry there with at least one object identifier attribute.
         if(DataSourceConstants.DataSourceType.DB.getDataSourceType() == automation.getInt("DATA_SOURCE_TYPE")){
             try{
                 String appName = (String)(APFAppHandler.getAppPropertyFromAppConfig(automation.optLong("APPLICATION_ID"), "APP_NAME"));
                 JSONObject appConfigDetails = com.calvodex.o365.server.common.JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath());
                 JSONObject ticketDetails = appConfigDetails.has(appName) ? appConfigDetails.getJSONObject(appName) : null;
                 if(ticketDetails == null)
                     throw new IllegalStateException("o365.automation.error.app_config_missing");
                 if(automation.optLong("TASK_ID") != 0)
                 {
                     Row taskRow = CommonUtil.getPersistenceLite().get("O365MgmtTasks",new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"),automation.optLong("TASK_ID"),QueryConstants.EQUAL)).getFirstRow("O365MgmtTasks");
                     String taskName = (String) taskRow.get("TASK_NAME");
                     // OBJECT_IDENTIFIER_ATTRIB_NAME is a comma-separated list, and one configured
                     // name is enough. For example, with the list "a, b" and only b under
                     // ATTRIBUTES or COMMON_TASK ATTRIBUTES, the trimmed "b" matches and the check
                     // passes.
                     String[] objectIdentifies = ((String)taskRow.get("OBJECT_IDENTIFIER_ATTRIB_NAME")).split(",");
                     boolean isIdentifierAvailable = false;
                     if(!ticketDetails.has(taskName))
                         throw new IllegalStateException("o365.automation.error.task_entry_missing");
                     JSONObject taskData = ticketDetails.getJSONObject(taskName);
                     JSONObject attributes = taskData.optJSONObject("ATTRIBUTES",new JSONObject());
                     JSONObject commonTask = ticketDetails.optJSONObject("COMMON_TASK",new JSONObject()).optJSONObject("ATTRIBUTES");
                     for(String identifier : objectIdentifies){
                         identifier = identifier.trim();
                         if(attributes.has(identifier) || (commonTask != null && commonTask.has(identifier)))
                         {
                             isIdentifierAvailable = true;
                             break;
                         }
                     }
                     if(!isIdentifierAvailable)
                         throw new IllegalStateException("o365.automation.error.mandatory_missing");
                 }
                 // Last, the chosen application must exist in APFAppConfig with IS_ENABLED true,
                 // or the user is asked to select a valid application.
                 Criteria c = new Criteria(Column.getColumn("APFAppConfig","IS_ENABLED"), true, QueryConstants.EQUAL);
                 c = c.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), automation.optLong("APPLICATION_ID"),QueryConstants.EQUAL));
                 DataObject dObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("APFAppConfig",c);
                 if(dObj.isEmpty())
                     throw new IllegalStateException("o365.automation.error.select_valid_application");
             }catch (JSONException e){
                 // A JSONException whose message mentions a duplicate key becomes the
                 // o365.automation.error.duplicate_key message. Other JSON errors and all other
                 // exceptions are rethrown unchanged.
                 if(e.getMessage().toLowerCase().contains("duplicate key"))
                     throw new IllegalStateException("o365.automation.error.duplicate_key");
                 else
                     throw e;
             }
             catch (Exception e){
                 throw e;
             }

         }
            // Name uniqueness check. A row with the same AUTOMATION_NAME is allowed only if it is
            // the automation being edited. That automation is identified first by AUTOMATION_ID in
            // the JSON, else by the automationId argument. With neither, as in createAutomation
            // without an id, any match throws name_exists.
            Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_NAME"), automation.get("AUTOMATION_NAME"), QueryConstants.EQUAL, false);
            DataObject nameDo = CommonUtil.getPersistenceLite().get("O365Automations", c);
            if(!nameDo.isEmpty()){
                Row old = nameDo.getRow("O365Automations");
                if(automation.has("AUTOMATION_ID")){
                    if(!((Long)old.get("AUTOMATION_ID")).equals(automation.getLong("AUTOMATION_ID")))
                        throw new Exception("o365.automation.error.name_exists");
                }
                else if(automationId!=null){
                    if(!automationId.equals(old.get("AUTOMATION_ID")))
                        throw new Exception("o365.automation.error.name_exists");
                }
                else throw new Exception("o365.automation.error.name_exists");
            }
    }
    /**
     * updateAutomation updates the automation with its task or policy, data source, schedule and notifications in the tables
     * @param automation automation details in the form of JSON for it to then update it in the table
     * @throws Exception while executing sql queries
     */
    public static void updateAutomation(JSONObject automation) throws Exception{
        // Verification runs before anything is loaded or changed, so a failing check leaves every
        // table untouched.
        verifyAutomation(automation, automation.getLong("AUTOMATION_ID"));
        DataObject prevDO = getAutomationDO(automation.getLong("AUTOMATION_ID"));
        // SCHEDULE_DETAILS is reused as the scheduler input. It takes the current time in millis
        // as the schedule name, a fixed task name, the existing SCHEDULE_ID and the acting user,
        // and populateScheduleTables works against prevDO.
        JSONObject sch = automation.getJSONObject("SCHEDULE_DETAILS");
        sch.put("SCHEDULE_NAME", System.currentTimeMillis());
        sch.put("TASK_NAME", "O365AutomationTask");
        sch.put("SCHEDULE_ID", automation.get("SCHEDULE_ID"));
        sch.put("USER_ID", automation.getLong("CREATED_BY"));
        SchedulerUtil.populateScheduleTables(sch, prevDO);
        Row r = prevDO.getFirstRow("O365Automations");
        // The old type and account are read before setAutomationRow overwrites the row. Together
        // with the task or policy comparison below, they decide RESET_CSV.
        int oldType = (Integer)r.get("AUTOMATION_TYPE");
        int newTYpe = automation.getInt("AUTOMATION_TYPE");
        // The long from getLong is compared with the Long from the row. Java unboxes the Long for
        // this, so values are compared, and a null stored account id throws NullPointerException.
        boolean accountChanged = automation.getLong("O365_ACCOUNT_ID")!=(Long)r.get("O365_ACCOUNT_ID");
        setAutomationRow(automation, prevDO, r);
        Long accountId = automation.getLong("O365_ACCOUNT_ID");
        r.set("O365_ACCOUNT_ID",accountId);
        prevDO.updateRow(r);
        automation.put("RULE_NAME", automation.get("AUTOMATION_NAME"));
        boolean isTaskModified = false;
        boolean isPolicyModified = false;
        if(1 == automation.getInt("AUTOMATION_TYPE")){
            Row task = prevDO.getRow("O365AutomationVsTasks");
            boolean isAdd = false;
            if(task == null){
                task = new Row("O365AutomationVsTasks");
                isAdd=true;
            }
            // isTaskModified marks a different task on an existing link; the comparison unboxes as
            // above. A new link row, created when switching from a policy, is covered by the type
            // change instead.
            if(!isAdd && automation.getLong("TASK_POLICY")!=(Long)task.get("TASK_ID"))
                isTaskModified = true;
            // modified stays true unless the link already holds the same task. Then the stored
            // field values are updated in place under the existing TASK_VALUE_ID. A different or
            // new task gets a fresh value set and a new TASK_VALUE_ID.
            boolean modified = true;
            if (automation.has("TEMPLATE_ID")) {
                if(task.get("TASK_ID")!=null && ((Long)task.get("TASK_ID")).equals(automation.getLong("TASK_POLICY")))
                    modified = false;
                Long templateId = automation.getLong("TEMPLATE_ID");
                if(automation.has("FIELD_VALUES")) {
                    JSONArray fieldvalues = automation.getJSONArray("FIELD_VALUES");
                    if(modified){
                        Long valueId = Template.addFieldValues(automation.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                        task.set("TASK_VALUE_ID", valueId);
                    }
                    else{
                        Template.updateFieldValues(templateId,(Long)(task.get("TASK_VALUE_ID")),fieldvalues);
                    }
                }
                task.set("TEMPLATE_ID", automation.getLong("TEMPLATE_ID"));
            }else{
                // Without a template, TASK_VALUE_ID is cleared so the link no longer points at
                // stored field values. TEMPLATE_ID keeps its previous value.
                task.set("TASK_VALUE_ID", null);
            }
            task.set("TASK_ID",automation.get("TASK_POLICY"));
            task.set("AUTOMATION_ID",r.get("AUTOMATION_ID"));
            // A new task link means the automation was a policy before, so the old policy link row
            // is deleted in prevDO. The policy branch below does the reverse.
            if(isAdd) {
                prevDO.addRow(task);
                prevDO.deleteRow(prevDO.getFirstRow("O365AutomationVsPolicy"));
            }
            else
                prevDO.updateRow(task);
        }
        else{ // Policy
            Row policy = prevDO.getRow("O365AutomationVsPolicy");
            boolean isNew=false;
            if(policy == null){
                policy = new Row("O365AutomationVsPolicy");
                isNew=true;
            }
            if(!isNew && automation.getLong("TASK_POLICY")!=(Long)policy.get("AUTOMATION_POLICY_ID"))
                isPolicyModified = true;
            // TASK_POLICY holds a policy id for type 2, the same key getAutomationDetails fills
            // from AUTOMATION_POLICY_ID.
            policy.set("AUTOMATION_POLICY_ID",automation.get("TASK_POLICY"));
            policy.set("AUTOMATION_ID",r.get("AUTOMATION_ID"));
            if(isNew) {
                prevDO.addRow(policy);
                prevDO.deleteRow(prevDO.getFirstRow("O365AutomationVsTasks"));
            }
            else
                prevDO.updateRow(policy);
        }
        // A change of type, task, policy or account sets RESET_CSV. The flag reaches
        // DataSourceUtil.saveDataSource inside the automation JSON.
        boolean isResetCSV = oldType != newTYpe || isPolicyModified || isTaskModified || accountChanged;
        automation.put("RESET_CSV", isResetCSV);
        Row ds = DataSourceUtil.saveDataSource(automation, prevDO);
        // The existing data source link is repointed at the config row returned by saveDataSource.
        // The automation must already have this link row, because none is created here.
        Row autoDsConfig = prevDO.getFirstRow("O365AutomationVsDatasource");
        autoDsConfig.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
        autoDsConfig.set("DATA_SOURCE_CONFIG_ID", ds.get("DATA_SOURCE_CONFIG_ID"));
        prevDO.updateRow(autoDsConfig);
        // Notification rows are reused in order: the i-th template goes into the i-th existing
        // row, extra templates get new rows, and leftover rows are removed. For example, 3
        // existing rows and 1 template update row 1 and remove rows 2 and 3. Once a new row is
        // needed, every later template also gets a new row.
        if (automation.optBoolean("ADMIN_NOTIFICATION")) {
            Iterator rows = prevDO.getRows("O365AutomationVsNotificationTemplates");
            JSONArray adminmails = automation.getJSONArray("ADMIN_MAIL_TEMPLATES");
            Row mail;
            boolean isNew = false;
            for(int i=0;i<adminmails.length();i++) {
                JSONObject t = adminmails.getJSONObject(i);
                if(rows.hasNext()){
                    mail = (Row) rows.next();
                }
                else{
                    mail = new Row("O365AutomationVsNotificationTemplates");
                    isNew = true;
                }
                mail.set("TEMPLATE_ID", t.get("TEMPLATE_ID"));
                mail.set("NOTIFICATION_TYPE", Integer.valueOf(1));
                mail.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
                if(isNew)
                    prevDO.addRow(mail);
                else
                    prevDO.updateRow(mail);
            }
            while(rows.hasNext()){
                rows.next();
                rows.remove();
            }
        }
        else{
            // With admin notification off, every linked template row is removed.
            Iterator rows = prevDO.getRows("O365AutomationVsNotificationTemplates");
            while(rows.hasNext()){
                rows.next();
                rows.remove();
            }
        }
        // All changes collected in prevDO are written with one update call on getPersistence, not
        // the lite instance used for the reads.
        CommonUtil.getPersistence().update(prevDO);
        // Reached only after the update succeeds, since any exception above skips it.
        // AUTOMATION_ID and CREATED_BY must be present in the request.
        PostBuildUpdateUtil.LegacyMfaMigrationHandler.removeAutomation(automation.getLong("AUTOMATION_ID"), automation.getLong("CREATED_BY"));
    }
    /**
     * Copies the fields shared by create and update into r, creating a new O365Automations row
     * when r is null. MODIFIED_BY is set from the request's CREATED_BY value, MODIFIED_ON to now,
     * and ENABLED defaults to true when absent.
     */
    public static Row setAutomationRow(JSONObject automation, DataObject dataObject,Row r) throws Exception{
        if(r == null){
            r =  new Row("O365Automations");
        }
        r.set("AUTOMATION_NAME",automation.get("AUTOMATION_NAME"));
        r.set("DESCRIPTION",automation.opt("DESCRIPTION"));
        r.set("O365_ACCOUNT_ID", automation.get("O365_ACCOUNT_ID"));
        r.set("MODIFIED_BY",automation.get("CREATED_BY"));
        r.set("MODIFIED_ON", new Timestamp(System.currentTimeMillis()));
        // START_TIME_IN_MILLIS comes from SCHEDULE_DETAILS.START_DATE and is 0 when that key is
        // absent. SCHEDULE_DETAILS itself must be present, or getJSONObject throws.
        r.set("START_TIME_IN_MILLIS", automation.getJSONObject("SCHEDULE_DETAILS").optLong("START_DATE"));
        r.set("SCHEDULE_SUMMARY", automation.opt("SCHEDULE_SUMMARY"));
        r.set("ENABLED",automation.optBoolean("ENABLED", true));
        r.set("AUTOMATION_TYPE", automation.getInt("AUTOMATION_TYPE"));
        return r;
    }
    /**
     * createAutomation creates the automation with its task or policy, data source, schedule and notifications in the tables
     * @param automation automation details in the form of JSON for it to then create it in the table
     * @throws Exception while executing sql queries
     */
    public static void createAutomation(JSONObject automation) throws Exception{
        // A null automationId is passed, so an existing automation with the same name fails the
        // check unless the JSON itself carries that automation's AUTOMATION_ID.
        verifyAutomation(automation, null);
        DataObject dataObject = new WritableDataObject();
        Row r = setAutomationRow(automation, dataObject, null);
        r.set("CREATED_BY",automation.get("CREATED_BY"));
        r.set("CREATED_ON", new Timestamp(System.currentTimeMillis()));
        JSONObject sch = automation.getJSONObject("SCHEDULE_DETAILS");
        // Schedule names get the current time in millis appended to the trimmed automation name,
        // so two automations with the same name still get distinct schedule names. AUTOMATION_NAME
        // must be present, or trim throws.
        sch.put("SCHEDULE_NAME", automation.optString("AUTOMATION_NAME", null).trim() + "_" + System.currentTimeMillis());
        sch.put("TASK_NAME", "O365AutomationTask");
        sch.put("USER_ID", automation.getLong("CREATED_BY"));
        Long accountId = automation.getLong("O365_ACCOUNT_ID");
        r.set("O365_ACCOUNT_ID", accountId);
        // The schedule rows are built first so the automation row can take their SCHEDULE_ID
        // before it is added to the DataObject.
        Row schedule = SchedulerUtil.populateScheduleTables(sch, dataObject);
        r.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        dataObject.addRow(r);
        // Type 1 links a task, with an optional template and saved field values. Any other type
        // links the policy id held in TASK_POLICY.
        if(1 == automation.getInt("AUTOMATION_TYPE")){
            Row task = new Row("O365AutomationVsTasks");
            if(automation.has("TEMPLATE_ID")) {
                Long templateId = automation.getLong("TEMPLATE_ID");
                task.set("TEMPLATE_ID",templateId);
                if(automation.has("FIELD_VALUES")) {
                    JSONArray fieldvalues = automation.getJSONArray("FIELD_VALUES");
                    Long valueId = Template.addFieldValues(automation.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                    task.set("TASK_VALUE_ID", valueId);
                }
            }
            task.set("TASK_ID",automation.get("TASK_POLICY"));
            task.set("AUTOMATION_ID",r.get("AUTOMATION_ID"));
            dataObject.addRow(task);
        }else{
            Row policy = new Row("O365AutomationVsPolicy");
            policy.set("AUTOMATION_POLICY_ID",automation.get("TASK_POLICY"));
            policy.set("AUTOMATION_ID",r.get("AUTOMATION_ID"));
            dataObject.addRow(policy);
        }
        automation.put("RULE_NAME", automation.get("AUTOMATION_NAME"));
        // saveDataSource adds its rows to the same DataObject and returns the config row whose
        // DATA_SOURCE_CONFIG_ID the link row takes.
        Row ds = DataSourceUtil.saveDataSource(automation, dataObject);
        Row autoDsConfig = new Row("O365AutomationVsDatasource");
        autoDsConfig.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
        autoDsConfig.set("DATA_SOURCE_CONFIG_ID", ds.get("DATA_SOURCE_CONFIG_ID"));
        dataObject.addRow(autoDsConfig);
        if(automation.optBoolean("ADMIN_NOTIFICATION")) {
            JSONArray adminmails = automation.getJSONArray("ADMIN_MAIL_TEMPLATES");
            Row mail;
            for(int i=0;i<adminmails.length();i++) {
                JSONObject t = adminmails.getJSONObject(i);

                mail = new Row("O365AutomationVsNotificationTemplates");
                mail.set("TEMPLATE_ID", t.get("TEMPLATE_ID"));
                mail.set("NOTIFICATION_TYPE", Integer.valueOf(1));
                mail.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
                dataObject.addRow(mail);
            }
        }
        // One update writes the automation, schedule, link, data source and notification rows
        // together.
        CommonUtil.getPersistence().update(dataObject);
    }
    public static JSONObject getAutomationDetails(Long id) throws Exception{
        // Overload with no user: null is passed on to the resource bundle lookup and the schedule
        // conversion.
        return getAutomationDetails(id,null);
    }
    /**
     * Builds the edit form model for one automation. It holds chosen columns of the automation,
     * data source config and schedule, plus task or policy details and fields specific to the data
     * source type. An unknown id throws o365.automation.not_found.
     */
    public static JSONObject getAutomationDetails(Long id,Long userId) throws Exception{
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONObject automation = null;
        List<String> tables = new ArrayList<String>();
        tables.add("O365Automations");
        tables.add("O365AutomationVsTasks");
        tables.add("O365AutomationVsPolicy");
        tables.add("O365AutomationVsDatasource");
        tables.add("O365DataSourceConfig");
        tables.add("O365ReportDataSource");
        tables.add("O365Reports");
        tables.add("O365FileDataSource");
        tables.add("O365MgmtTasks");
        tables.add("O365MgmtTaskVsTemplates");
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("O365AutomationVsNotificationTemplates");
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Task_Input");
        tables.add("Default_Task_Input");
        tables.add("Scheduled_Task");
        tables.add("Calendar");
        tables.add("O365AppDataSource");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365AutomationVsTasks");
        optionals.add("O365AutomationVsPolicy");
        optionals.add("O365ReportDataSource");
        optionals.add("O365Reports");
        optionals.add("O365FileDataSource");
        optionals.add("O365MgmtTasks");
        optionals.add("O365AutomationPolicies");
        optionals.add("ADSFlowDetails");
        optionals.add("Calendar");
        optionals.add("Periodic");
        optionals.add("Task_Input");
        optionals.add("Default_Task_Input");
        optionals.add("Scheduled_Task");
        optionals.add("O365AutomationVsNotificationTemplates");
        optionals.add("O365MgmtTaskVsTemplates");
        optionals.add("O365AppDataSource");
        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), id, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,optionals,c);
        if(!dObj.isEmpty()){
            automation = new JSONObject();
            Row r = dObj.getFirstRow("O365Automations");
            // Only the listed columns are copied, so keys such as SCHEDULE_SUMMARY are not part of
            // the reply.
            DBUtil.rowToJson(r, automation, CollectionUtil.toList(new String[]{"AUTOMATION_ID", "AUTOMATION_NAME", "DESCRIPTION", "O365_ACCOUNT_ID", "SCHEDULE_ID", "AUTOMATION_TYPE", "ENABLED", "CREATED_BY", "CREATED_ON", "MODIFIED_BY", "MODIFIED_ON", "START_TIME_IN_MILLIS"}));
            DBUtil.rowToJson(dObj.getFirstRow("O365DataSourceConfig"), automation, CollectionUtil.toList(new String[]{"DATA_SOURCE_CONFIG_ID", "DATA_SOURCE_TYPE", "CONFIG_NAME"}));
            JSONObject sch = SchedulerUtil.toScheduleDetails(dObj, userId, automation.optLong("START_TIME_IN_MILLIS"));
            automation.put("SCHEDULE_DETAILS", sch);
            // ADMIN_NOTIFICATION is set to false before the legacy migration handler receives the
            // object.
            automation.put("ADMIN_NOTIFICATION", false);
            PostBuildUpdateUtil.LegacyMfaMigrationHandler.updateAutomationDetails(automation);
            if(1 == automation.getInt("AUTOMATION_TYPE")){
                DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsTasks"), automation, CollectionUtil.toList(new String[]{"TASK_ID", "TEMPLATE_ID", "TASK_VALUE_ID"}));
                DBUtil.rowToJson(dObj.getFirstRow("O365MgmtTasks"), automation, CollectionUtil.toList(new String[]{"TASK_NAME", "TASK_TITLE", "TASK_TYPE", "IS_TEMPLATE_TASK"}));
                // TASK_POLICY is filled from TASK_ID for tasks and from AUTOMATION_POLICY_ID for
                // policies, matching the key that createAutomation and updateAutomation read.
                automation.put("TASK_POLICY", automation.get("TASK_ID"));
                // Stored field values are loaded only when the task link references a value set.
                if(automation.has("TASK_VALUE_ID") && automation.get("TASK_VALUE_ID")!=null){
                    automation.put("FIELD_VALUES", Template.getFieldValues(automation.getLong("TASK_VALUE_ID")));
                }
            }
            else{
                DBUtil.rowToJson(dObj.getFirstRow("O365AutomationPolicies"), automation, CollectionUtil.toList(new String[]{"AUTOMATION_POLICY_ID", "FLOW_ID"}));
                automation.put("TASK_POLICY", automation.get("AUTOMATION_POLICY_ID"));
            }
            // A report source returns the report as both SINGLE_SELECTED_OBJECT and
            // DATA_SOURCE_DETAILS, with PK and a translated display name.
            if(DataSourceConstants.DataSourceType.REPORT.getDataSourceType() == automation.getInt("DATA_SOURCE_TYPE")){
                DBUtil.rowToJson(dObj.getFirstRow("O365ReportDataSource"), automation, CollectionUtil.toList(new String[]{"REPORT_CONFIG_ID", "REPORT_ID"}));
                JSONObject report = new JSONObject();
                DBUtil.rowToJson(dObj.getFirstRow("O365Reports"), report, CollectionUtil.toList(new String[]{"REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "EXTENDED_PROPERTIES"}));
                report.put("PK",report.getLong("REPORT_ID"));
                report.put("UNIQUE_DISPLAY_VALUE",rb.getString(report.optString("DISPLAY_NAME", null)));
                if(report.has("EXTENDED_PROPERTIES")){
                    JSONObject extProps = new JSONObject((String)report.get("EXTENDED_PROPERTIES"));
                    // The warning flag is set when the account's cache entry has no ACCOUNT_NAME
                    // and the report's extended properties carry SERVICE_ACCOUNT_WARNING_MESSAGE.
                    // The raw properties are then dropped from the reply.
                    if(!Office365Handler.getAccountsCache(automation.getLong("O365_ACCOUNT_ID")).has("ACCOUNT_NAME") && extProps.has("SERVICE_ACCOUNT_WARNING_MESSAGE")){
                        report.put("SHOW_SERVICE_ACCOUNT_WARNING",true);
                    }
                    report.remove("EXTENDED_PROPERTIES");
                }
                automation.put("SINGLE_SELECTED_OBJECT",report);
                automation.put("DATA_SOURCE_DETAILS",report);
            }
            else if(DataSourceConstants.DataSourceType.CSV.getDataSourceType() == automation.getInt("DATA_SOURCE_TYPE")){
                DBUtil.rowToJson(dObj.getFirstRow("O365FileDataSource"), automation, CollectionUtil.toList(new String[]{"FILE_CONFIG_ID", "SAMPLE_FILE_URL", "FILE_URL", "FILE_TYPE", "NEW_DATA_ONLY"}));
            }
            else if (DataSourceConstants.DataSourceType.DB.getDataSourceType() == automation.getInt("DATA_SOURCE_TYPE") && FeatureUtil.isAppIntegrationEnable()) {
                DBUtil.rowToJson(dObj.getFirstRow("O365AppDataSource"), automation, CollectionUtil.toList(new String[]{"APP_CONFIG_ID"}));
                automation.put("APP_CONFIG_NAME", ApplicationUtil.getIntegratedApps());
                automation.put("SELECTED_APPLICATION", automation.optLong("APP_CONFIG_ID",0));
            }
        }
        else
            throw new Exception("o365.automation.not_found");
        return automation;
    }

    /**
     * Deletes an automation's saved-report data sources, then its Schedule row, found through the
     * automation's SCHEDULE_ID.
     */
    public static void deleteAutomation(Long automationId) throws DataAccessException {
       //Delete saved report data sources of the automation

        DeleteQuery dq = new DeleteQueryImpl("O365ReportDatasource");
        // The joins limit the delete to report sources linked to this automation whose report has
        // IS_SAVED_REPORT true. Other report rows are kept.
        dq.addJoin(new Join("O365ReportDatasource", "O365AutomationVsDatasource", new String[]{"REPORT_CONFIG_ID"},new String[]{"DATA_SOURCE_CONFIG_ID"},Join.INNER_JOIN));
        dq.addJoin(new Join("O365ReportDatasource", "O365Reports", new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.INNER_JOIN));
        dq.addJoin(new Join("O365ReportDatasource", "O365DataSourceConfig", new String[]{"REPORT_CONFIG_ID"},new String[]{"DATA_SOURCE_CONFIG_ID"},Join.INNER_JOIN));
        Criteria c = new Criteria(Column.getColumn("O365Reports","IS_SAVED_REPORT"),true,QueryConstants.EQUAL);
        c = c.and(Column.getColumn("O365AutomationVsDatasource","AUTOMATION_ID"),automationId,QueryConstants.EQUAL);
        dq.setCriteria(c);
        CommonUtil.getPersistenceLite().delete(dq);

        //Delete Schedule for Automation
        c = new Criteria(Column.getColumn("O365Automations","AUTOMATION_ID"),automationId,QueryConstants.EQUAL);
        // The automation row is read after the report delete, only to get its SCHEDULE_ID. An
        // unknown id leaves r without a row to read from.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Automations", c);
        Row r = dataObject.getFirstRow("O365Automations");
        c = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),r.get("SCHEDULE_ID"),QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(c);
    }
    /**
     * Sets ENABLED on the automation and ADMIN_STATUS on its scheduled task in one update, as
     * disableAutomations and disableAssociatedAutomations also do. Enabling an automation whose
     * policy is disabled throws o365.automation.task.policy_disabled_error and writes nothing.
     */
    public static void enableDisableAutomation(Long automationId,Boolean isEnable)throws Exception {
        List<String> tables = new ArrayList<String>();
        tables.add("O365Automations");
        tables.add("Schedule");
        tables.add("Scheduled_Task");
        tables.add("O365AutomationVsPolicy");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365AutomationVsPolicy");
        Criteria c = new Criteria(Column.getColumn("O365Automations","AUTOMATION_ID"),automationId,QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        Row r = dataObject.getFirstRow("O365Automations");
        JSONObject automation   = DBUtil.rowToJson(r);
        Row policy;
        // getRow returns null for task automations, so the policy check runs only when enabling a
        // policy automation. The assignment inside the condition keeps the row for the lookup.
        if(isEnable && (policy = dataObject.getRow("O365AutomationVsPolicy"))!=null){ // Checks if task is associated to a disabled policy
            JSONObject automationPolicy = AutomationUtil.getAutomationPolicy((Long) policy.get("AUTOMATION_POLICY_ID"));
            if(!automationPolicy.optBoolean("ENABLED")){
                automation.put("FLOW_NAME", automationPolicy.getString("FLOW_NAME"));
                throw new IllegalStateException("o365.automation.task.policy_disabled_error");
            }
        }
        r.set("ENABLED",isEnable); // Enabling or disabling automation
        dataObject.updateRow(r);
        // The automation must have a Scheduled_Task row, since that table is not optional in the
        // fetch above.
        Row s = dataObject.getFirstRow("Scheduled_Task");
        s.set("ADMIN_STATUS",isEnable ?  com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE : com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
        dataObject.updateRow(s);
        CommonUtil.getPersistenceLite().update(dataObject);
    }
    /**
     * Lists the per-object results of one run. The automationId argument is matched against
     * AUTOMATION_EXECUTION_ID, and the run's TASK_INPUT_ID selects the O365MgmtTaskInputVsObjs
     * rows. Those rows are then searched, sorted and paged like the other tables. An unknown run
     * id returns an empty object.
     */
    public static JSONObject getAutomationHistoryDetails(Long automationId,Long userId, JSONObject details, ADSResourceBundle adsrb) throws Exception{
        List<String> tables = new ArrayList<String>();
        JSONObject tableData = new JSONObject();
        tables.add("O365AutomationHistory");
        tables.add("O365TaskExecutionDetails");
        tables.add("ADSFlowExecutionDetails");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365TaskExecutionDetails");
        optionals.add("ADSFlowExecutionDetails");
        Criteria c = new Criteria(
                Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"),
                automationId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        if(dataObject.isEmpty())
            return tableData;
        // Task runs have an O365TaskExecutionDetails row holding TASK_INPUT_ID. When that row is
        // absent, the history row supplies the id instead.
        Row r = dataObject.getRow("O365TaskExecutionDetails");
        boolean isPolicyAutomation = false;
        Long taskInputId;
        if(r==null){
            r = dataObject.getRow("O365AutomationHistory");
            taskInputId = (Long) r.get("TASK_INPUT_ID");
            isPolicyAutomation = true;
        }
        else {
            taskInputId = (Long) r.get("TASK_INPUT_ID");
        }
        DataObject inputDo = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
        inputDo.getRow("O365MgmtInputDetails");
        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_HISTORY_DETAILS");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
        c = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL);

        if(details.has("SEARCH")){
            JSONObject search = details.getJSONObject("SEARCH");
            for(int i=0;i<columnsJ.length();i++){
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if(search.has(colId)){
                    Criteria s;
                    // A STATUS_CODE search takes a choice from 0 to 4, each mapped to a group of
                    // status codes through TaskStatus.getStatusArray and matched with IN. Any
                    // other number skips the column through continue, so no criterion is added for
                    // it.
                    if(col.optString("COLUMN_NAME").equals("STATUS_CODE")) {
                        switch (search.getInt(colId)){
                            case 0 : s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)),TaskStatus.getStatusArray("NOT_PROCESSED"), QueryConstants.IN); break;
                            case 1 : s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)),TaskStatus.getStatusArray("UNDER_EXECUTION"), QueryConstants.IN); break;
                            case 2 : s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)),TaskStatus.getStatusArray("PARTIAL_SUCCESS"), QueryConstants.IN); break;
                            case 3 : s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)),TaskStatus.getStatusArray("SUCCESS"), QueryConstants.IN); break;
                            case 4 : s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)),TaskStatus.getStatusArray("FAILURE"), QueryConstants.IN); break;
                            default : continue;
                        }
                    }
                    else
                        s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)), search.get(colId), QueryConstants.CONTAINS, false);
                    c =c != null ? c.and(s) : s;
                }
            }
        }
        JSONArray selectedColumns = new JSONArray();
        List<SortColumn> sortColumns =new ArrayList<SortColumn>();
        if (details.has("SORT_COLUMNS")) {
            JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
            for (int i = 0; i < sorts.length(); i++) {
                JSONObject sort = sorts.getJSONObject(i);
                SortColumn sortColumn = new SortColumn(Column.getColumn(sort.optString("TABLE_NAME", null), sort.optString("COLUMN_NAME", null)), sort.optBoolean("SORT_ASC", true));
                sortColumns.add(sortColumn);
            }
        }
        if(sortColumns.size()<1){
            sortColumns.add(new SortColumn(Column.getColumn("O365MgmtTaskInputVsObjs","OBJECT_NAME"),true));
        }
        SortColumn sortColumn = sortColumns.get(0);
        for(int j=0;j<columnsJ.length();j++){
            JSONObject colmn = columnsJ.getJSONObject(j);
            selectQuery.addSelectColumn(Column.getColumn(colmn.optString("TABLE_NAME", null), colmn.optString("SERVER_VALUE", null)));
            if(colmn.optString("COLUMN_NAME", null).equals(sortColumn.getColumnName())){
                colmn.put("SORT_TYPE", sortColumn.isAscending());
                colmn.put("SORT_ASC", sortColumn.isAscending());
            }
            else{
                colmn.remove("SORT_ASC");
                colmn.remove("SORT_TYPE");
            }
            if(!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }
        }
        // These keys are written into the caller's details object, so they are visible to the
        // caller after return. The execution and input ids come from whichever row r ended up as
        // above.
        details.put("USER_ID", AuthUtil.getUserCredential().getUserId());
        details.put("TASK_EXECUTION_ID", r.get("TASK_EXECUTION_ID"));
        details.put("TASK_INPUT_ID", (r.get("TASK_INPUT_ID")));
        details.put("HAS_INPUT_PREVIEW", false);
        selectQuery.setCriteria(c);
        selectQuery.addSortColumns(sortColumns);
        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        // Counted with the criteria and sort set but before the range, so the total covers every
        // matching object.
        int totalCount = DBUtil.getQueryResultCount(selectQuery);
        int recPerPage = navigation.has("RECORDS_PER_PAGE")	?	 	Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))		:	25;//No I18N
        int page  = navigation.has("PAGE")					?		Integer.parseInt(navigation.optString("PAGE", null))					:	1;//No I18N
        int maxPageNav = totalCount / recPerPage;
        if (page == 0) page = 1;
        if (page < 0 || page > maxPageNav) {
            if (totalCount % recPerPage == 0) page = maxPageNav;
            else page = maxPageNav + 1;
        }
        int startCount = ((recPerPage * page) - recPerPage) + 1;
        com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(startCount,
                (recPerPage < totalCount) ? recPerPage : totalCount);
        selectQuery.setRange(range);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        JSONArray data = new JSONArray();
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery,connection);
            JSONArray dataArray = new JSONArray();
            while (ds.next()) {
                dataArray = new JSONArray();

                for (int j = 0; j < selectedColumns.length(); j++) {
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.optString("SERVER_VALUE", null);
                    Object columnValue = ds.getValue(columnName);
                    if ((columnValue instanceof String && StringUtils.isBlank((String) columnValue)) || columnValue == null) {
                        columnValue = "-";
                        dataArray.put(columnValue);
                    } else {
                        switch (columnName) {
                            case "IS_PROCESSED":
                                // IS_PROCESSED is shown as a translated true or false.
                                columnValue = rb.getString((Boolean) columnValue ? "o365.mgmt.input.common.true" : "o365.mgmt.input.common.false");
                                dataArray.put(columnValue);
                                break;
                            case "STATUS_CODE":
                                // A FAILURE code with a STATUS text shows that text as a resource
                                // key. Every other code shows the key from TaskStatus.getMessage.
                                // STATUS is read from the result set, so it must be among the
                                // selected columns.
                                columnValue = (Integer) columnValue == TaskStatus.getStatusCode(TaskStatus.FAILURE) && ds.getValue("STATUS") != null ? rb.getString((String) ds.getValue("STATUS")) : rb.getString(TaskStatus.getMessage((Integer) columnValue));
                                dataArray.put(columnValue);
                                break;
                            case "START_TIME":
                            case "END_TIME":
                                SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                                columnValue = dateFormat.format(columnValue);
                                dataArray.put(columnValue);
                                break;
                            case "EXTENDED_PROPERTIES":
                                if(columnValue!=null){
                                    columnValue ="-";
                                    dataArray.put(columnValue);
                                    break;
                                }
                                columnValue = new JSONObject((String) columnValue);
                                dataArray.put(columnValue);
                                break;
                            default:
                                dataArray.put(columnValue);
                                break;
                        }
                    }
                }
                // PK is the object's OBJECT_GENERATION_ID.
                JSONObject d = new JSONObject().put("DATA", dataArray).put("PK", ds.getValue("OBJECT_GENERATION_ID"));
                data.put(d);
            }
        }
        catch (Exception e) {
            // Query errors are printed, and the reply is still built below, with DATA holding
            // whatever rows were read before the failure.
            e.printStackTrace();
        }
        finally {
            DBUtil.safeClose(connection, ds);
        }
        navigation.put("START", totalCount == 0 ? 0 : startCount);
        navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + data.length());
        navigation.put("TOTAL", totalCount);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recPerPage);
        tableData.put("DATA", data);
        TableSetterHandler.modifyColumnProperties(selectedColumns, false);
        tableData.put("COLUMNS", selectedColumns);
        tableData.put("NAVIGATION", navigation);
        return tableData;
    }
    /**
     * Lists policies page by page. ADSFlowDetails is inner-joined to O365AutomationPolicies, so
     * only flows registered as automation policies appear. Non-admins see only flows they created,
     * and delegation narrows the list to the listed accounts.
     */
    public static JSONObject getAutomationPolicies(Long userId, JSONObject details,HashSet<Long> delegatedAccounts) throws Exception{
        JSONObject tableData = new JSONObject();
        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_POLICIES");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("ADSFlowDetails"));
        selectQuery.addJoin(new Join("ADSFlowDetails", "O365AutomationPolicies", new String[]{"FLOW_ID"},new String[]{"FLOW_ID"}, Join.INNER_JOIN));
        Criteria c = null;
        if(!RoleHandler.isDefaultAdmin(userId)){
            c = new Criteria(Column.getColumn("ADSFlowDetails", "CREATED_BY"), userId,QueryConstants.EQUAL);
        }
        if(details.has("SEARCH")){
            JSONObject search = details.getJSONObject("SEARCH");
            for(int i=0;i<columnsJ.length();i++){
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if(search.has(colId)){
                    Criteria s = new Criteria(Column.getColumn(col.optString("TABLE_NAME", null), col.optString("COLUMN_NAME", null)), search.get(colId), QueryConstants.CONTAINS, false);
                    c =c != null ? c.and(s) : s;
                }
            }
        }
        List<SortColumn> sortColumns =new ArrayList<SortColumn>();
        if (details.has("SORT_COLUMNS")) {
            JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
            for (int i = 0; i < sorts.length(); i++) {
                JSONObject sort = sorts.getJSONObject(i);
                SortColumn sortColumn = new SortColumn(Column.getColumn(sort.optString("TABLE_NAME", null), sort.optString("COLUMN_NAME", null)), sort.optBoolean("SORT_ASC", true));
                sortColumns.add(sortColumn);
            }
        }
        if(sortColumns.size()<1){
            sortColumns.add(new SortColumn(Column.getColumn("ADSFlowDetails","FLOW_NAME"),true));
        }
        SortColumn sortColumn = sortColumns.get(0);
        JSONArray selectedColumns = new JSONArray();
        for(int j=0;j<columnsJ.length();j++){
            JSONObject colmn = columnsJ.getJSONObject(j);
            selectQuery.addSelectColumn(Column.getColumn(colmn.optString("TABLE_NAME", null), colmn.optString("SERVER_VALUE", null)));
            if(colmn.optString("COLUMN_NAME", null).equals(sortColumn.getColumnName())){
                colmn.put("SORT_TYPE", sortColumn.isAscending());
                colmn.put("SORT_ASC", sortColumn.isAscending());
            }
            else{
                colmn.remove("SORT_ASC");
                colmn.remove("SORT_TYPE");
            }
            if(!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }
        }
        if (delegatedAccounts.size() > 0 && !delegatedAccounts.contains(-1L)) {
            Criteria s = new Criteria(Column.getColumn("O365AutomationPolicies","O365_ACCOUNT_ID"), delegatedAccounts.toArray(), QueryConstants.IN);
            c = c != null ? c.and(s) : s;
        }
        selectQuery.setCriteria(c);

        // Only the first requested sort column is applied here, unlike the other lists, which
        // apply all of them.
        selectQuery.addSortColumn(sortColumn);
        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        int totalCount = DBUtil.getQueryResultCount(selectQuery);
        int recPerPage = navigation.has("RECORDS_PER_PAGE")	?	 	Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))		:	25;//No I18N
        int page  = navigation.has("PAGE")					?		Integer.parseInt(navigation.optString("PAGE", null))					:	1;//No I18N
        int maxPageNav = totalCount / recPerPage;
        if (page == 0) page = 1;
        if (page < 0 || page > maxPageNav) {
            if (totalCount % recPerPage == 0) page = maxPageNav;
            else page = maxPageNav + 1;
        }
        int startCount = ((recPerPage * page) - recPerPage) + 1;
        com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(startCount,
                (recPerPage < totalCount) ? recPerPage : totalCount);
        // FLOW_NAME ascending is appended after the primary sort, so rows with equal sort values
        // come out ordered by name.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSFlowDetails","FLOW_NAME"),true));
        selectQuery.setRange(range);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        // The date format is fetched once per call and shared by every date column in every row.
        SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
        JSONArray data = new JSONArray();
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery,connection);
            while (ds.next()) {
                JSONArray dataArray = new JSONArray();
                JSONObject action = getPolicyActions(rb);
                dataArray.put(action);
                JSONObject actionObj = dataArray.getJSONObject(0);
                // Entry 0 is the toggle from getPolicyActions, rewritten from the flow's ENABLED.
                // Unlike the automation list, the tooltips here are translated.
                JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(0);
                if (ds.getAsBoolean("ENABLED")) {
                    childAction.put("ACTION", "disablePolicy");
                    childAction.put("CLASS", "o365-icon icn-ok");
                    childAction.put("TOOLTIP", rb.getString("o365.automation.policy.click_to_disable"));
                } else {
                    childAction.put("ACTION", "enablePolicy");
                    childAction.put("CLASS", "o365-icon icn-cancel");
                    childAction.put("TOOLTIP", rb.getString("o365.automation.policy.click_to_enable"));
                    // Disabled policies also pass their toggle and FLOW_ID to the legacy migration
                    // handler, which can change it further.
                    PostBuildUpdateUtil.LegacyMfaMigrationHandler.updateAutomationPolicyList(ds.getAsLong("FLOW_ID"), childAction);
                }
                for (int j = 0; j < selectedColumns.length(); j++) {
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.optString("SERVER_VALUE", null);
                    Object columnValue = ds.getValue(columnName);
                    if ((columnValue instanceof String && StringUtils.isBlank((String) columnValue)) || columnValue == null) {
                        columnValue = "-";
                        dataArray.put(columnValue);
                    } else {
                        switch (columnName) {
                            case "START_TIME":
                            case "END_TIME":
                                columnValue = dateFormat.format(columnValue);
                                dataArray.put(columnValue);
                                break;
                            case "STATUS":
                                columnValue = rb.getString((String) columnValue);
                                dataArray.put(columnValue);
                                break;
                            case "CREATED_BY":
                            case "MODIFIED_BY":
                                columnValue = UserHandler.getUserCache((Long) columnValue);
                                dataArray.put(columnValue);
                                break;
                            case "CREATION_ON":
                            case "CREATED_ON":
                            case "MODIFIED_ON":
                                columnValue = dateFormat.format(columnValue);
                                dataArray.put(columnValue);
                                break;
                            case "O365_ACCOUNT_ID":
                                if(columnValue!=null){
                                    JSONObject account = Office365Handler.getAccountsCache((Long) columnValue);
                                    columnValue = account.get("O365_ACCOUNT");
                                    dataArray.put(columnValue);
                                }
                                else {
                                    columnValue="-";
                                    dataArray.put(columnValue);
                                }
                                break;
                            case "EXTENDED_PROPERTIES":
                                if(columnValue!=null){
                                    columnValue = "-";
                                    dataArray.put(columnValue);
                                    break;
                                }
                                columnValue = new JSONObject((String) columnValue);
                                dataArray.put(columnValue);
                                break;
                            default:
                                dataArray.put(columnValue);
                                break;
                        }
                    }
                }
                JSONObject d = new JSONObject();
                d.put("DATA", dataArray);
                // PK is the AUTOMATION_POLICY_ID. FLOW_ID is sent beside it so the client has both
                // ids for a row.
                d.put("PK", ds.getValue("AUTOMATION_POLICY_ID"));
                d.put("FLOW_ID", ds.getValue("FLOW_ID"));
                data.put(d);
            }
        }
        catch (Exception e) {
            // Failures are logged as SEVERE and the reply is still built below, with DATA holding
            // the rows read so far.
            logger.log(Level.SEVERE, "Exception while fetching Automation Policies", e);
        }
        finally {
            DBUtil.safeClose(connection, ds);
        }
        navigation.put("START", totalCount == 0 ? 0 : startCount);
        navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + data.length());
        navigation.put("TOTAL", totalCount);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recPerPage);
        tableData.put("DATA", data);
        TableSetterHandler.modifyColumnProperties(selectedColumns, false);
        tableData.put("COLUMNS", selectedColumns);
        tableData.put("NAVIGATION", navigation);
        return tableData;
    }
    /**
     * Loads a policy and its flow graph, then returns FlowUtil.getFlowDetails output enriched for
     * each task object. Each gets its task id, stored values or template, and the task's
     * translated title and OBJECT_TYPE. The resource bundle belongs to the current login, taken
     * from AuthUtil.
     */
    public static JSONObject getAutomationPolicy(Long policyId) throws DataAccessException, JSONException{
        List<String> tables = new ArrayList<String>();
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectTypes");
        tables.add("ADSFlowObjectData");
        tables.add("O365MgmtTasks");
        tables.add("O365FlowObjectTaskMap");
        List<String> optionals = new ArrayList<String>();
        optionals.add("ADSFlowObjectConnections");
        optionals.add("ADSFlowObjectData");
        optionals.add("O365MgmtTasks");
        optionals.add("O365FlowObjectTaskMap");
        Criteria c = new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), policyId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,optionals,c);
        Row r = dObj.getFirstRow("O365AutomationPolicies");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        JSONObject details = FlowUtil.getFlowDetails((Long)r.get("FLOW_ID"), dObj,rb);
        JSONArray objects = details.getJSONArray("FLOW_OBJECTS");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            Long id =  object.getLong("UNIQUE_FLOW_OBJECT_ID");
            // Objects of FLOW_OBJECT_TYPE 1 are looked up in O365FlowObjectTaskMap by
            // UNIQUE_FLOW_OBJECT_ID. Each must have a row there, and its task must be among the
            // loaded O365MgmtTasks rows.
            if(object.getInt("FLOW_OBJECT_TYPE") == 1){
                Row objRow = dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap","UNIQUE_FLOW_OBJECT_ID"), id, QueryConstants.EQUAL));
                object.put("TASK_ID", objRow.get("TASK_ID"));
                PostBuildUpdateUtil.LegacyMfaMigrationHandler.updateTaskDetails((Long)objRow.get("TASK_VALUE_ID"), object);
                JSONObject data= object.getJSONObject("DATA");
                data.put("TASK_ID", objRow.get("TASK_ID"));
                // DATA gets exactly one of TASK_VALUE_ID, TEMPLATE_ID or NO_INPUT, checked in that
                // order. A mapping with both a value set and a template reports only
                // TASK_VALUE_ID.
                if(objRow.get("TASK_VALUE_ID") != null){
                    data.put("TASK_VALUE_ID", objRow.get("TASK_VALUE_ID"));
                }
                else if(objRow.get("TEMPLATE_ID") != null){
                    data.put("TEMPLATE_ID",objRow.get("TEMPLATE_ID"));
                }
                else {
                    data.put("NO_INPUT",true);
                }
                Row task = dObj.getRow("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks","TASK_ID"),objRow.get("TASK_ID"),QueryConstants.EQUAL));
                data.put("FLOW_OBJECT_NAME",rb.getString((String) task.get("TASK_TITLE")));
                data.put("TASK_CATEGORY", task.get("OBJECT_TYPE"));
            }
        }
        details.put("AUTOMATION_POLICY_ID", policyId);
        details.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
        return details;
    }
    /**
     * Merges a flow row and its policy row into one JSON object. An unknown flow id returns an
     * empty object.
     */
    public static JSONObject getAutomationPolicyDetailsByFlowId(Long flowId) throws DataAccessException{
        JSONObject flow = new JSONObject();
        List<String> tables = new ArrayList<String>();
        tables.add("ADSFlowDetails");
        tables.add("O365AutomationPolicies");
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("ADSFlowDetails","FLOW_ID"),flowId,QueryConstants.EQUAL));
        if(!dataObject.isEmpty()){
            Row row = dataObject.getRow("ADSFlowDetails");
            Row policy = dataObject.getRow("O365AutomationPolicies");
            flow= DBUtil.rowToJson(row);
            DBUtil.rowToJson(policy,flow);
        }
        return flow;
    }
    /**
     * Returns the TASK_ID of each task-mapped object in the flow whose FLOW_ID is given. The query
     * sorts by FLOW_OBJECT_ID, and the inner join drops objects with no mapping. A task used twice
     * appears twice.
     */
    public static ArrayList<Long> getTasks(long aLong) throws DataAccessException{
        ArrayList<Long> tasks = new ArrayList<Long>();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("ADSFlowObjects"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFlowObjects", "*"));
        selectQuery.addSelectColumn(Column.getColumn("O365FlowObjectTaskMap", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSFlowObjects","FLOW_OBJECT_ID"),true));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"),aLong,QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("ADSFlowObjects","O365FlowObjectTaskMap", new String[]{"UNIQUE_FLOW_OBJECT_ID"},new String[]{"UNIQUE_FLOW_OBJECT_ID"},Join.INNER_JOIN));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("O365FlowObjectTaskMap");
            while (iterator.hasNext()) {
                Row r = iterator.next();
                tasks.add((Long) r.get("TASK_ID"));
            }
        }
        return tasks;
    }

    /**
     * Rewrites a policy. FlowUtil.updateFlow applies the new flow to the loaded rows, and the
     * policy row takes the new account. Then every task mapping is removed and rebuilt from the
     * request. An unknown policy id skips all of this, but the final update and the legacy handler
     * call still run.
     */
    public static void updateAutomationPolicy(JSONObject policy) throws Exception{
        List<String> tables = new ArrayList<String>();
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectTypes");
        tables.add("ADSFlowObjectData");
        tables.add("O365MgmtTasks");
        tables.add("O365FlowObjectTaskMap");
        List<String> optionals = new ArrayList<String>();
        optionals.add("ADSFlowObjectConnections");
        optionals.add("ADSFlowObjectData");
        optionals.add("O365MgmtTasks");
        optionals.add("O365FlowObjectTaskMap");
        Long policyId = policy.getLong("AUTOMATION_POLICY_ID");
        Criteria c = new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), policyId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,optionals,c);
        if(!dObj.isEmpty()) {
            FlowUtil.updateFlow(policy, dObj);

            Row flow = dObj.getFirstRow("ADSFlowDetails");
            Row r = dObj.getFirstRow("O365AutomationPolicies");
            r.set("FLOW_ID", flow.get("FLOW_ID"));
            Long accountId = Long.parseLong(policy.optString("O365_ACCOUNT_ID", null));
            r.set("O365_ACCOUNT_ID", accountId);
            r.set("AUTOMATION_POLICY_ID", policy.getLong("AUTOMATION_POLICY_ID"));
            dObj.updateRow(r);
            // Old mappings are deleted, and that deletion is saved together with the flow and
            // policy changes. Only then are the new mapping rows added, to be inserted by the
            // update at the end.
            dObj.deleteRows("O365FlowObjectTaskMap", (Criteria) null);
            CommonUtil.getPersistenceLite().update(dObj);
            JSONArray flowObjects = policy.getJSONObject("FLOW").getJSONArray("FLOW_OBJECTS");
            // Objects are paired with the request's FLOW_OBJECTS by position, with the same
            // ordering and length requirement as in createAutomationPolicy.
            Iterator<Row> objects = dObj.getRows("ADSFlowObjects");
            int i = 0;
            while (objects.hasNext()) {
                JSONObject flowObject = flowObjects.getJSONObject(i);
                Row fObj = objects.next();
                if (FlowObjectType.FLOW_ACTION.getFlowObjectType() == flowObject.getInt("FLOW_OBJECT_TYPE")) {
                    Row taskFO = new Row("O365FlowObjectTaskMap");
                    taskFO.set("UNIQUE_FLOW_OBJECT_ID", fObj.get("UNIQUE_FLOW_OBJECT_ID"));
                    taskFO.set("TASK_ID", flowObject.get("TASK_ID"));
                    if (flowObject.has("TEMPLATE_ID")) {
                        if (flowObject.has("LAYOUT_DATA")) {
                            JSONArray fieldvalues = flowObject.getJSONObject("LAYOUT_DATA").getJSONArray("FIELD_VALUES");
                            Long valueId = Template.addFieldValues(flowObject.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                            taskFO.set("TASK_VALUE_ID", valueId);
                        }
                        taskFO.set("TEMPLATE_ID", flowObject.getLong("TEMPLATE_ID"));
                    }
                    else if(flowObject.has("TASK_VALUE_ID")){
                        taskFO.set("TASK_VALUE_ID", flowObject.get("TASK_VALUE_ID"));
                    }
                    dObj.addRow(taskFO);
                }
                i++;
            }
        }
        CommonUtil.getPersistenceLite().update(dObj);
        // FLOW_ID and CREATED_BY must be in the request, or getLong throws JSONException after the
        // data has already been saved.
        PostBuildUpdateUtil.LegacyMfaMigrationHandler.removeAutomationPolicy(policy.getLong("FLOW_ID"), policy.getLong("CREATED_BY"));
    }
    /**
     * Appends the account's selectable policies to list as picker entries, creating the list when
     * it is null. Each entry gets SERVER_VALUE and PK formed as "POLICY_" plus the id,
     * HAS_CREATE_TASK, the first task's id and the data source types that task allows under
     * delegation. Non-admins see only flows they created.
     */
    public static JSONArray getAutomationPolicyList(Long userId, Long accountId, ADSResourceBundle rb, JSONArray list, Long automationId) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365AutomationPolicies");
        tables.add("O365AutomationVsPolicy");
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("O365FlowObjectTaskMap");
        tables.add("O365MgmtTasks");
        tables.add("O365MgmtTaskVsDataSource");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365FlowObjectTaskMap");
        optionals.add("O365MgmtTasks");
        optionals.add("O365MgmtTaskVsDataSource");
        optionals.add("O365AutomationVsPolicy");
        Criteria c = new Criteria(Column.getColumn("O365AutomationPolicies", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if(!RoleHandler.isDefaultAdmin(userId)){
            c = c.and(new Criteria(Column.getColumn("ADSFlowDetails", "CREATED_BY"), userId, QueryConstants.EQUAL));
        }
        // Only enabled flows are offered, except the policy already linked to automationId, which
        // stays selectable when disabled. Editing such an automation therefore still lists its
        // current policy.
        Criteria enabled = new Criteria(Column.getColumn("ADSFlowDetails", "ENABLED"), true, QueryConstants.EQUAL);
        enabled = enabled.or(new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
        c  = c.and(enabled);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,optionals,c);
        SortColumn sortColumn = new SortColumn(Column.getColumn("ADSFlowObjects","FLOW_OBJECT_ID"),true);
        // Flow objects are sorted by FLOW_OBJECT_ID in memory, so firstTask below is the action
        // with the lowest object id in each flow.
        dObj.sortRows("ADSFlowObjects", new SortColumn[]{sortColumn});
        if(list==null){
            list = new JSONArray();
        }
        // INDEX values start at list.length() - 1 and rise by one for each policy added.
        int i=list.length()-1;
        if(!dObj.isEmpty()){
            Iterator<Row> rowIterator = dObj.getRows("O365AutomationPolicies");
            while (rowIterator.hasNext()) {
                Row r = rowIterator.next();
                JSONObject o = new JSONObject();
                o.put("SERVER_VALUE", "POLICY_"+r.get("AUTOMATION_POLICY_ID"));
                o.put("AUTOMATION_POLICY_ID", r.get("AUTOMATION_POLICY_ID"));
                Row f = dObj.getRow("ADSFlowDetails", new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), r.get("FLOW_ID"), QueryConstants.EQUAL));
                o.put("CLIENT_VALUE", rb.getString((String) f.get("FLOW_NAME")));
                o.put("TASK_POLICY_NAME",rb.getString((String) f.get("FLOW_NAME")));
                PostBuildUpdateUtil.LegacyMfaMigrationHandler.updateAutomationPolicyDetails((Long)f.get("FLOW_ID"), o);
                Criteria t = new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), r.get("FLOW_ID"), QueryConstants.EQUAL);
                t = t.and(new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_TYPE"), FlowObjectType.FLOW_ACTION.getFlowObjectType(), QueryConstants.EQUAL));
                Iterator<Row> objects = dObj.getRows("ADSFlowObjects", t);
                boolean hasCreateTask = false;
                Row firstTask = null;
                while (objects.hasNext()){
                    Row row = objects.next();
                    Row taskmap = dObj.getRow("O365FlowObjectTaskMap",
                            new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), row.get("UNIQUE_FLOW_OBJECT_ID"), QueryConstants.EQUAL));
                    Row m = dObj.getRow("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskmap.get("TASK_ID"), QueryConstants.EQUAL));
                    if(firstTask==null){
                        firstTask = m;
                    }
                    // HAS_CREATE_TASK is true when any action in the flow has TASK_TYPE 1. When a
                    // request carries that flag, verifyAutomation skips the CSV header check.
                    if(((Integer)m.get("TASK_TYPE"))==1){
                        hasCreateTask = true;
                    }
                }
                o.put("HAS_CREATE_TASK", hasCreateTask);
                // Every listed policy needs at least one action object, since firstTask is read
                // here without a null check.
                o.put("TASK_ID", firstTask.get("TASK_ID"));
                o.put("IS_POLICY", true);
                o.put("AUTOMATION_TYPE", 2);
                o.put("TYPE", rb.getString("o365.automation.policy_type"));
                o.put("INDEX", i++);
                // restrictedDataSources holds the data source ids withheld from this user for the
                // account. Only the first task's sources outside that set are kept.
                HashSet<Long> restrictedDataSources = HDTAuthObject.getHDTAuthObject(userId).getDelegatedTaskDataSources(accountId);
                Iterator<Row> ds = dObj.getRows("O365MgmtTaskVsDataSource", new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"), firstTask.get("TASK_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365MgmtTaskVsDataSource", "UNIQUE_ID"), restrictedDataSources.toArray(), QueryConstants.NOT_IN));
                JSONObject allowedDS = new JSONObject();
                while(ds.hasNext()){
                    Row d = ds.next();
                    JSONObject dsProps =  new JSONObject();
                    dsProps.put("DATA_SOURCE_TYPE", d.get("DATA_SOURCE_TYPE"));
                    // While app integration is enabled, DB data sources are left out of a policy's
                    // allowed sources.
                    if(((Integer)d.get("DATA_SOURCE_TYPE"))==DataSourceConstants.DataSourceType.DB.getDataSourceType() && FeatureUtil.isAppIntegrationEnable())
                        continue;
                    allowedDS.put(DataSourceConstants.DataSourceType.getDataSource((Integer) d.get("DATA_SOURCE_TYPE")).name(), dsProps);
                }
                o.put("PK", "POLICY_"+r.get("AUTOMATION_POLICY_ID"));
                o.put("UNIQUE_DISPLAY_VALUE", rb.getString((String) f.get("FLOW_NAME")));
                // DATA holds the translated policy name and the policy type label, which are the
                // two cells shown in the picker.
                o.put("DATA", new JSONArray().put(rb.getString((String) f.get("FLOW_NAME"))).put(rb.getString("o365.automation.policy_type")));
                if(allowedDS.length()>0){
                    o.put("DATA_SOURCES", allowedDS);
                }
                list.put(o);
            }
        }
        return list;
    }
    /**
     * Refuses to delete a policy that any automation still links to, throwing
     * o365.automation_policy.associated_to_task. Otherwise the second argument is passed to
     * FlowUtil.deleteFlow as the flow id.
     */
    public static void deleteAutomationPolicy(Long automationPolicyId, Long id) throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365AutomationVsPolicy", new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_POLICY_ID"), automationPolicyId, QueryConstants.EQUAL));
        if(dObj.size("O365AutomationVsPolicy")>0){
            throw new IllegalStateException("o365.automation_policy.associated_to_task");
        }
        FlowUtil.deleteFlow(id);
    }

    /**
     * Returns the automation row as JSON with the account's O365_ACCOUNT added. Errors are logged,
     * not thrown, so a failed row lookup returns null. If the account lookup fails instead, the
     * row comes back without O365_ACCOUNT.
     */
    public static JSONObject getAutomation(Long automationId){
        JSONObject automation = null;
        try {
                automation = JSONUtil.getTableFirstRowASJSON("O365Automations", new Criteria(Column.getColumn("O365Automations","AUTOMATION_ID"),automationId,QueryConstants.EQUAL));
                automation.put("O365_ACCOUNT", Office365Handler.getAccountsCache(automation.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT",null));
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return automation;
    }

    /**
     * Disables every automation. First ADMIN_STATUS is set on each scheduled task joined to an
     * automation, then ENABLED is cleared on every automation row. Neither update has a filter. A
     * failure is only logged, so if the second update fails, schedules stay disabled while ENABLED
     * keeps its old values.
     */
    public static void  disableAutomations(){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
            updateQuery.addJoin(new Join("Scheduled_Task", "O365Automations", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            updateQuery.setUpdateColumn("ADMIN_STATUS", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
            CommonUtil.getPersistenceLite().update(updateQuery);

            UpdateQuery automationUpdate = new UpdateQueryImpl("O365Automations");
            automationUpdate.setUpdateColumn("ENABLED",false);
            CommonUtil.getPersistenceLite().update(automationUpdate);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    /**
     * Maps a stored history STATUS code to its resource key. Any other value is returned
     * unchanged, so rb.getString receives it as the key. A null value throws NullPointerException
     * from the string switch, which is why callers replace nulls with a dash first.
     */
    public static String getDisplayValue(String value){
        switch (value){
            case "DELEGATION_REVOKED_ERROR" : return "o365.automation.status.delegation_revoked_error";
            case "POLICY_DELEGATION_REVOKED_ERROR" : return "o365.automation.status.policy_delegation_revoked_error";
            case "POLICY_MODIFIED_ERROR" : return "o365.automation.status.policy_modified_error";
            case "COMPLETED_ERROR" : return "o365.automation.status.completed_error";
            case "COMPLETED" : return "o365.automation.status.completed";
            case "WAITING" : return "o365.automation.status.waiting";
            case "FUTURE" : return "o365.automation.status.future";
            case "STOPPED" : return "o365.automation.status.disabled_and_stopped";
            case "POLICY_DISABLED" : return "o365.automation.status.policy_disabled";
            case "FILE_NOT_FOUND" : return "o365.automation.status.file_not_found";
            case "ERROR" : return "o365.automation.status.error";
            case "APP_ERROR" : return "o365.automation.status.application_not_available";
            case "MANDATORY_MISSING" : return "o365.mgmt.error_msg.error.csv_mandatory_attib_missing";
            case "EOF_ERROR" : return "o365.mgmt.error_msg.error.csv_eof_error";
            default: return value;
        }
    }

    /**
     * Builds the task and policy picker. getAutomationPolicyList receives the tasks array as its
     * list and appends to it. VALUES therefore holds all tasks followed by all policies, and both
     * OPTIONS entries refer to that same array. NAVIGATION is parsed from a constant string rather
     * than computed from the entries.
     */
    public static JSONObject getTasksAndPolicies(Long accountId,Long automationId,Long userId) throws JSONException, DataAccessException {
        JSONObject status = new JSONObject();
        JSONArray taskPolicies = new JSONArray();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONObject task = new JSONObject();
        task.put("CLIENT_VALUE", "o365.automation.select_task");
        task.put("SERVER_VALUE", 1);
        JSONArray tasks = getTasksAndCategories(userId,accountId);
        task.put("OPTIONS", tasks);
        taskPolicies.put(tasks);
        JSONArray policies = getAutomationPolicyList(userId, accountId,rb,tasks,automationId);
        JSONObject policy = new JSONObject();
        policy.put("CLIENT_VALUE", "o365.automation.select_policy");
        policy.put("SERVER_VALUE", 2);
        policy.put("OPTIONS",policies);
        taskPolicies.put(policy);
        status.put("VALUES", tasks);
        status.put("NAVIGATION", new JSONObject("{START_COUNT: 1, RECORDS_PER_PAGE: 25, TOTAL_COUNT: 18, END_COUNT: 18, PAGE_NAVIGATION: 1}"));
        return status;
    }

    /**
     * Lists the tasks a user may automate for an account, each with the data source types it
     * allows. Non-admins get only their delegated tasks, and tasks named in taskNames are always
     * excluded. Any failure is printed, and the tasks gathered so far are returned.
     */
    public  static JSONArray getTasksAndCategories(Long userId,Long accountId){
        JSONArray tasks = new JSONArray();
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            List<String> tables = new ArrayList<>();
            tables.add("O365MgmtTasks");            //No I18N
            tables.add("O365MgmtTaskVsDataSourceConfig"); //No I18N
            tables.add("O365DataSourceConfig");         //No I18N
            tables.add("O365FileDataSource");       //No I18N
            List<String> options = new ArrayList<>();
            options.add("O365FileDataSource");      //No I18N
            HDTAuthObject authObject  = HDTAuthObject.getHDTAuthObject(userId);
            HashSet<Long> t = authObject.getDelegatedTasks(accountId);
            Criteria c = null;
            if(!authObject.isDefaultAdmin)
            {
                // For non-admins the task list is limited to the delegated task ids held in t.
                c = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"),t.toArray(),QueryConstants.IN);
            }
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            HashSet<Long> restrictedDataSources = HDTAuthObject.getHDTAuthObject(userId).getDelegatedTaskDataSources(accountId);
            DataObject tasksDO = persistence.get(tables, options, c);
            String[] taskNames = {"GRP_BASED_LICENSE_MODIFICATION","SINGLE_CONTACT_MODIFICATION","SINGLE_TEAM_CHANNEL_MODIFICATION","SHAREPOINT_SITE_CREATION","SINGLE_USER_MODIFICATION"}; // Tasks Not supported for automations
            Criteria c1 =  new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), taskNames, QueryConstants.NOT_IN);
            Iterator<Row> rows = tasksDO.getRows("O365MgmtTasks",c1);
            int i = 0;
            JSONArray integratedApps = ApplicationUtil.getIntegratedApps();
            Office365Handler.getAccountsCache(accountId);
            while (rows.hasNext()) {
                Row r = rows.next();
                JSONObject task = new JSONObject();
                task.put("SERVER_VALUE", "TASK_"+r.get("TASK_ID"));
                task.put("TASK_POLICY_NAME", rb.getString((String) r.get("TASK_TITLE")));
                task.put("CLIENT_VALUE", rb.getString((String) r.get("TASK_TITLE")));
                task.put("TASK_TYPE", r.get("TASK_TYPE"));
                task.put("TASK_ID", r.get("TASK_ID"));
                task.put("IS_TEMPLATE_TASK", r.get("IS_TEMPLATE_TASK"));
                task.put("IS_POLICY", false);
                task.put("AUTOMATION_TYPE", 1);
                task.put("TYPE", rb.getString("o365.automation.task_type"));
                task.put("OBJECT_TYPE", r.get("OBJECT_TYPE"));
                // INDEX numbers the tasks from 0 upward, and getAutomationPolicyList continues
                // from the end of this list.
                task.put("INDEX", i++);
                // The allowed types are the task's O365MgmtTaskVsDataSource types, minus the
                // sources withheld by delegation. One query runs per task.
                List<Integer> dataSourceTypes = DBUtil.getColumnValuesAsArray("O365MgmtTaskVsDataSource",
                        "DATA_SOURCE_TYPE",
                        new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"), r.get("TASK_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365MgmtTaskVsDataSource", "UNIQUE_ID"), restrictedDataSources.toArray(), QueryConstants.NOT_IN));
                Criteria dsCrit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), r.get("TASK_ID"), QueryConstants.EQUAL);
                Iterator<Row> ds = tasksDO.getRows("O365MgmtTaskVsDataSourceConfig", dsCrit);
                JSONObject allowedDS = new JSONObject();
                while (ds.hasNext()) {
                    Row s = ds.next();
                    dsCrit = new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), s.get("DATA_SOURCE_CONFIG_ID"), QueryConstants.EQUAL);
                    Row dsRow = tasksDO.getRow("O365DataSourceConfig", dsCrit);
                    // A configured source is offered only when its type is in the allowed list, so
                    // a task can end up with no DATA_SOURCES key at all.
                    if(dataSourceTypes.contains((Integer) dsRow.get("DATA_SOURCE_TYPE"))) {
                        JSONObject dsProps = new JSONObject();
                        dsProps.put("DATA_SOURCE_TYPE", dsRow.get("DATA_SOURCE_TYPE"));
                        // CSV sources add the config name, the sample file URL and the task's help
                        // document.
                        if ((Integer) dsRow.get("DATA_SOURCE_TYPE") == DataSourceConstants.DataSourceType.CSV.getDataSourceType()) {
                            dsCrit = new Criteria(Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"), dsRow.get("DATA_SOURCE_CONFIG_ID"), QueryConstants.EQUAL);
                            Row fileSource = tasksDO.getRow("O365FileDataSource", dsCrit);
                            dsProps.put("CONFIG_NAME", dsRow.get("CONFIG_NAME"));
                            dsProps.put("SAMPLE_FILE_URL", fileSource.get("SAMPLE_FILE_URL"));
                            dsProps.put("HELP_DOC", r.get("HELP_DOC"));
                        }
                        // DB sources carry the integrated app list only when integration is
                        // enabled and at least one app is integrated.
                        if ((Integer) dsRow.get("DATA_SOURCE_TYPE") == DataSourceConstants.DataSourceType.DB.getDataSourceType() && FeatureUtil.isAppIntegrationEnable() && !integratedApps.isEmpty()) {
                            dsProps.put("APP_CONFIG_NAME", integratedApps);
                        }
                        // Keyed by the type's enum name, so when two configs share a type, only
                        // the last one's properties remain.
                        allowedDS.put(DataSourceConstants.DataSourceType.getDataSource((Integer) dsRow.get("DATA_SOURCE_TYPE")).name(), dsProps);
                    }
                }
                task.put("PK", "TASK_"+r.get("TASK_ID"));
                task.put("UNIQUE_DISPLAY_VALUE", rb.getString((String) r.get("TASK_TITLE")));
                task.put("DATA", new JSONArray().put(rb.getString((String) r.get("TASK_TITLE"))).put(rb.getString("o365.automation.task_type")));
                if(allowedDS.length()>0){
                    task.put("DATA_SOURCES", allowedDS);
                }
                tasks.put(task);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
         return tasks;
    }
    /**
     * Returns the history row for a run id as JSON. On any failure, including no matching row, the
     * error is logged and the object returned may be empty or partly filled.
     */
    public static JSONObject getAutomationHistoryRow(Long automationExecutionId){
        JSONObject historyRow = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AutomationHistory",new Criteria(Column.getColumn("O365AutomationHistory","AUTOMATION_EXECUTION_ID"),automationExecutionId, QueryConstants.EQUAL));
            DBUtil.rowToJson(dO.getFirstRow("O365AutomationHistory"), historyRow);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting automation history row using automation execution id",e);
        }
        return historyRow;
    }
    /**
     * Collects the TASK_ID of every mapping row loaded with the flow's objects. The argument is
     * compared with ADSFlowObjects.FLOW_ID. A database error is logged and gives an empty list.
     */
    public static ArrayList getTaskIds(Long policyId) {
        ArrayList taskIds = new ArrayList();
        List<String> tables = new ArrayList();
        tables.add("ADSFlowObjects");
        tables.add("O365FlowObjectTaskMap");
        DataObject dO = null;
        try {
            dO = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), policyId, QueryConstants.EQUAL));
            Iterator<Row> rows = dO.getRows("O365FlowObjectTaskMap");
            while (rows.hasNext()) {
                taskIds.add(rows.next().get("TASK_ID"));
            }
        } catch (DataAccessException dE) {
            logger.log(Level.INFO,"Error while getting task ids from flow id",dE);

        }
        return taskIds;
    }
    /**
     * Admins may modify any automation, others only ones they created. An unknown id throws
     * AUTOMATION_NOT_FOUND, but only for non-admins, because admins return true before any lookup.
     */
    public static boolean isAllowedToModifyAutomationTask(Long userId, Long automationId) throws Exception {
        if(!RoleHandler.isDefaultAdmin(userId)){
            Criteria c = new Criteria(Column.getColumn("O365Automations","AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Automations", c);
            if(!dataObject.isEmpty()){
                // CREATED_BY is checked in memory on the loaded row. A null result means another
                // user created the automation, so false is returned.
                Row row = dataObject.getRow("O365Automations", new Criteria(Column.getColumn("O365Automations","CREATED_BY"), userId, QueryConstants.EQUAL));
                return row != null;
            }
            throw new Exception("AUTOMATION_NOT_FOUND");
        }
        return true;
    }
    /**
     * Applies the same ownership rule to policies, using ADSFlowDetails.CREATED_BY. isFlow chooses
     * whether id is matched as a FLOW_ID or as an AUTOMATION_POLICY_ID.
     */
    public static boolean isAllowedToModifyAutomationPolicy(Long userId, Long id, boolean isFlow) throws Exception {
        if(!RoleHandler.isDefaultAdmin(userId)){
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFlowDetails"));
            selectQuery.addJoin(new Join("ADSFlowDetails","O365AutomationPolicies",new String[]{"FLOW_ID"},new String[]{"FLOW_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ADSFlowDetails","*"));
            selectQuery.addSelectColumn(Column.getColumn("O365AutomationPolicies","*"));
            Criteria c = null;
            if(isFlow){
                c = new Criteria(Column.getColumn("ADSFlowDetails","FLOW_ID"),id, QueryConstants.EQUAL);
            }
            else {
                c = new Criteria(Column.getColumn("O365AutomationPolicies","AUTOMATION_POLICY_ID"),id, QueryConstants.EQUAL);
            }
            selectQuery.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getRow("ADSFlowDetails", new Criteria(Column.getColumn("ADSFlowDetails","CREATED_BY"), userId, QueryConstants.EQUAL));
                return row != null;
            }
            throw new Exception("AUTOMATION_NOT_FOUND");
        }
        return true;
    }

    /**
     * Disables every automation linked to a policy, matching the argument against
     * O365AutomationPolicies.FLOW_ID. ENABLED is cleared and the scheduled task's ADMIN_STATUS is
     * set to disabled, and the automations' names are returned. The inner joins leave out
     * automations that have no Scheduled_Task row.
     */
    public static List<String> disableAssociatedAutomations(Long automationPolicyId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
        selectQuery.addJoin(new Join("Scheduled_Task", "O365Automations", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("O365Automations", "O365AutomationVsPolicy", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("O365AutomationVsPolicy", "O365AutomationPolicies", new String[]{"AUTOMATION_POLICY_ID"}, new String[]{"AUTOMATION_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationPolicies", "FLOW_ID"), automationPolicyId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("O365Automations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        Iterator<Row> rows = dataObject.getRows("O365Automations");
        List <String> disabledAutomations = new ArrayList<>();
        while (rows.hasNext()){
            Row automation = rows.next();
            Long scheduleId = (Long) automation.get("SCHEDULE_ID");
            // Each automation's scheduled task is found among the loaded rows by SCHEDULE_ID, with
            // no further query.
            Row schedule = dataObject.getRow("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            automation.set("ENABLED", false);
            schedule.set("ADMIN_STATUS", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
            disabledAutomations.add((String) automation.get("AUTOMATION_NAME"));
            dataObject.updateRow(automation);
            dataObject.updateRow(schedule);
        }
        // One update saves every changed automation and schedule row together.
        CommonUtil.getPersistenceLite().update(dataObject);
        logger.log(Level.INFO,"Disabled the automations associated with the policy Id: {0}", automationPolicyId);
        return disabledAutomations;
    }

    /**
     * Disables the enabled scheduler entries of flow timers that belong to executions of the given
     * flow. Then updatedDisabledTimerTaskStatus marks the pending history rows and input objects
     * of those executions. The ADMIN_STATUS filter limits the update to timers that are still
     * enabled.
     */
    public static void disableAutomationFlowTimers(Long flowId) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
        updateQuery.addJoin(new Join("Scheduled_Task", "ADSFlowTimers", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("ADSFlowTimers", "ADSFlowExecutionDetails", new String[]{"FLOW_EXECUTION_ID"}, new String[]{"FLOW_EXECUTION_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ADSFlowExecutionDetails", "FLOW_ID"), flowId,QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"), com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE, QueryConstants.EQUAL)));
        updateQuery.setUpdateColumn("ADMIN_STATUS",com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
        CommonUtil.getPersistenceLite().update(updateQuery);
        updatedDisabledTimerTaskStatus(flowId);
    }

    /**
     * History rows of the flow still in FUTURE become POLICY_MODIFIED_ERROR, which getDisplayValue
     * maps to a message. Input objects of those executions that are in PAUSE or FUTURE are then
     * set to STOPPED, with a resource key as their STATUS text.
     */
    public static void updatedDisabledTimerTaskStatus(Long flowId) throws DataAccessException{
        UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
        updateQuery.addJoin(new Join("O365AutomationHistory","ADSFlowExecutionDetails",new String[]{"FLOW_EXECUTION_ID"},new String[]{"FLOW_EXECUTION_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ADSFlowExecutionDetails","FLOW_ID"),flowId,QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("O365AutomationHistory", "STATUS"), "FUTURE",QueryConstants.EQUAL)));
        updateQuery.setUpdateColumn("STATUS","POLICY_MODIFIED_ERROR"); // No I18N
        CommonUtil.getPersistenceLite().update(updateQuery);
        // This second update filters only on the flow and the object status codes, not on history
        // STATUS, so running the history update first does not change which objects it matches.
        updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        updateQuery.addJoin(new Join("O365MgmtTaskInputVsObjs","O365MgmtInputDetails",new String[]{"TASK_INPUT_ID"},new String[]{"TASK_INPUT_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("O365MgmtInputDetails","O365AutomationHistory",new String[]{"TASK_INPUT_ID"},new String[]{"TASK_INPUT_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("O365AutomationHistory","ADSFlowExecutionDetails",new String[]{"FLOW_EXECUTION_ID"},new String[]{"FLOW_EXECUTION_ID"}, Join.INNER_JOIN));
        criteria = new Criteria(Column.getColumn("ADSFlowExecutionDetails","FLOW_ID"),flowId,QueryConstants.EQUAL);
        Criteria paused = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"), TaskStatus.getStatusCode(TaskStatus.PAUSE), QueryConstants.EQUAL);
        Criteria future = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"), TaskStatus.getStatusCode(TaskStatus.FUTURE), QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria.and(paused.or(future)));
        updateQuery.setUpdateColumn("STATUS_CODE",TaskStatus.getStatusCode(TaskStatus.STOPPED));
        updateQuery.setUpdateColumn("STATUS","o365.common.text.stopped");
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
}
