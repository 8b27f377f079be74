package com.calvodex.o365.server.profiles.handler;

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
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    static JSONObject tableColumns;
    private static Logger logger;

    public static JSONObject getAccountUsers(JSONObject targetProps) {
        return getAccountUsers(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject getMailboxes(JSONObject targetProps) {
        return getMailboxes(targetProps,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /*
     * Account-user lookup: builds the query for users, mailboxes or groups, applies search,
     * navigation and group filters, pages the results and assembles the JSON response.
     */
    public static JSONObject getAccountUsers(JSONObject targetProps, ADSResourceBundle rb) {
        JSONObject dataModel = new JSONObject();
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject = null;
        try {
            Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
            String tableName = targetProps.optString("TABLE_NAME", null);
            String tableColumn = targetProps.optString("TABLE_COLUMN", null);
            String deletedCol = "DELETED";
            // O365Users is swapped for the table ManageLicenseHandler reports. The key and
            // deleted-flag columns are then picked for that table.
            if(tableName.equalsIgnoreCase("O365Users")) {
                tableName = ManageLicenseHandler.getTableName();
                tableColumn = "OBJECT_ID";
                deletedCol = tableName.equalsIgnoreCase("O365Mailboxes")?"DELETED":"IS_DELETED";
            } else if(tableName.equalsIgnoreCase("O365Groups")){
                deletedCol = "IS_DELETED";
            }
            String selectTable = targetProps.optString("SELECT_TABLE", null);
            JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
            JSONObject navigation = targetProps.has("NAVIGATION") ? targetProps.getJSONObject("NAVIGATION") : null;
            JSONObject filterObj = targetProps.has("GROUP_FILTERS") ? targetProps.getJSONObject("GROUP_FILTERS") : null;

            // Mailboxes always use the MAILBOX column map. Other tables use the map keyed by
            // TARGET_TYPE, which must be present in tableColumns or getJSONObject throws.
            if(tableName.equalsIgnoreCase("O365Mailboxes")){
                columnObject = ProfileHandler.tableColumns.getJSONObject("MAILBOX");
            } else {
                columnObject = ProfileHandler.tableColumns.getJSONObject(targetProps.optString("TARGET_TYPE", null));
            }

            //Based on type and tableName
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;

            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.optString("BASE_TABLE", null), 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            // Throws if no O365Reports row matches BASE_TABLE. The catch below then returns
            // whatever dataModel holds at that point.
            long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
            Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
            Join join = null;
            // A versioned generation filters by the table's own GENERATION_ID with operator 4. An
            // unversioned one is filtered through a join on O365ObjectReportResult, and that join
            // is added to both the count and the page query.
            if (reportGenRow != null) {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));
                    join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{tableColumn}, new String[]{tableColumn}, 2);
                }
            }
            // Excludes rows whose deleted flag is true. The flag column is DELETED for mailboxes
            // and IS_DELETED for users and groups.
            crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn(tableName, deletedCol), Boolean.valueOf(true), 1));
            Boolean usersTableUpdated = true;
            Boolean isSearch = false;
            Criteria searchC = null;
            // Each column carrying SEARCH_VALUE adds one condition, and all of them must match.
            // SERVER_VALUE names the column when present, otherwise COLUMN_NAME does.
            if(targetProps.has("TARGET_COLUMNS")) {
               JSONArray tableColumns = new JSONArray(targetProps.optString("TARGET_COLUMNS", null));
               for(int i =0;i < tableColumns.length();i++){
                   if((tableColumns.getJSONObject(i)).has("SEARCH_VALUE")){
                       Criteria searchNew = new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).has("SERVER_VALUE") ? tableColumns.getJSONObject(i).optString("SERVER_VALUE", null) : tableColumns.getJSONObject(i).optString("COLUMN_NAME", null)), tableColumns.getJSONObject(i).get("SEARCH_VALUE"), 12, false);
                       searchC = searchC != null ? searchC.and(searchNew) : searchNew;
                   }
               }
            }
            if(searchC != null){
                isSearch = true;
                crit = crit.and(searchC);
            }
            // Skipped for groups and for account id -1. Otherwise only rows with the UPN column
            // matching the empty string through operator 12 are kept, and unless ALLOW_ALL is true
            // only managed rows are kept.
            if (!tableName.equalsIgnoreCase("O365Groups") && accountId != -1) {
                HDTAuthHandler.getAuthObject();
                String prefix = Office365Handler.getAccountDetails(accountId).optString("O365_ACCOUNT", null);
                crit = crit.and(new Criteria(Column.getColumn(tableName,columnObject.optString( "UPN", null)), "", 12));
                if(targetProps.optBoolean("ALLOW_ALL") == false) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), 0));
                }
            }
            int selectedCount;
            if(navigation != null ) {
                recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")) : 25;
                pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")) : 1;
                // With navigation present, the column map is always chosen by TARGET_TYPE, even
                // for mailboxes. This replaces the MAILBOX map picked earlier.
                columnObject = ProfileHandler.tableColumns.getJSONObject(targetProps.optString("TARGET_TYPE", null));
                if(navigation.has("SEARCH_QUERY")) {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    if(searchQuery.has("USER_NAME") && !searchQuery.optString("USER_NAME", null).equalsIgnoreCase("")){
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("USER_NAME", null)), searchQuery.optString("USER_NAME", null), 12, false));
                    }if(searchQuery.has("UPN") && !searchQuery.optString("UPN", null).equalsIgnoreCase("")){
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), searchQuery.optString("UPN", null), 12, false));
                    }
                }
                if(navigation.has("FILTER_BY_MANAGED")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"),12));
                }
                // The managed count is only recomputed when a filter or search is present, or when
                // the client sent no SELECTED_COUNT. Otherwise the client's value is echoed back
                // unchanged.
                if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
                    Criteria countCriteria = crit;
                    // This compares against "O365groups" ignoring case, so it matches the
                    // O365Groups table too. Groups are therefore counted without the managed
                    // condition.
                    if (!tableName.equalsIgnoreCase("O365groups"))
                        countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), 0));
                    selectedCount = getCount(tableName, join, countCriteria).intValue();
                } else{
                    selectedCount = navigation.getInt("SELECTED_COUNT");
                }
            } else{
                int totalCount = getCount(tableName, join, crit).intValue();
                Criteria countCriteria = crit;
                if (!tableName.equalsIgnoreCase("O365Groups"))
                    countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), 0));
                selectedCount = getCount(tableName, join, countCriteria).intValue();
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if ((profileDetails != null) && (profileDetails.has("REPORT_PROFILE_ID"))) {
                Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), Long.valueOf(profileDetails.getLong("REPORT_PROFILE_ID")), 0);
                // The profile join is inner when IS_ENABLED is true, so it lists only rows in the
                // profile. Otherwise it is an outer join, which lists all rows with
                // REPORT_PROFILE_ID set where a row belongs to the profile.
                Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable), new String[]{tableColumn}, new String[]{"OBJECT_ID"}, targetProps.optBoolean("IS_ENABLED") ? 2 : 1);
                Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn), Column.getColumn(selectTable, "OBJECT_ID"), 0);
                profileJoin.setCriteria(c1.and(c2));
                query.addJoin(profileJoin);
                query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
            }
            query.addJoin(join);
            String[] columnList = null;
            String upn = "";
            if(tableName.equalsIgnoreCase("O365Users")) {
                columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED", "IS_DELETED","RECIPIENT_TYPE_DETAILS"};
                upn = "USER_PRINCIPAL_NAME";
                query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
            } else if(tableName.equalsIgnoreCase("O365Mailboxes")) {
                columnList = new String[]{"OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED","RECIPIENT_TYPE_DETAILS"};
                upn = "MAILBOX_UPN";
                query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
            } else if(tableName.equalsIgnoreCase("O365Groups")){
              columnList = new String[]{tableColumn,"DISPLAY_NAME","EMAIL_ADDRESS","GROUP_TYPE"};
              upn = "EMAIL_ADDRESS";
              query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            if(filterObj != null){
                if(filterObj.has("GROUPS")){
                    // Joining members by address can repeat a row once per matching group, so
                    // distinct keeps each row once.
                    query.setDistinct(true);
                    String[] groupIds =  JSONUtil.getStringArray(filterObj.getJSONArray("GROUPS"));
                    query.addJoin(new Join(Table.getTable(tableName),Table.getTable("O365GroupMembers"), new String[]{upn}, new String[]{"EMAIL_ADDRESS"}, 2));
                    // The group filter is added to crit only after query.setCriteria(crit) has run
                    // earlier, so query.setCriteria(crit) must be called again below for it to
                    // take effect.
                    crit = crit.and(Column.getColumn("O365GroupMembers","GROUP_ID"),groupIds,8);
                    crit = crit.and(Column.getColumn("O365GroupMembers","O365_ACCOUNT_ID"),accountId,0);
                    crit = crit.and(Column.getColumn("O365GroupMembers","IS_DELETED"), false, 0);
                    reportId = ReportHandler.getReportId("GROUP_MEMBERS");
                    Row reportMemGenRow = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
                    if(reportMemGenRow != null){
                        Long groupMembersGenId = (Long) reportMemGenRow.get("REPORT_GENERATION_ID");
                        if (reportMemGenRow.get("REPORT_GENERATION_VERSION") != null) {
                            crit = crit.and(Column.getColumn("O365GroupMembers","GENERATION_ID"), groupMembersGenId, 4);
                        } else {
                            crit = crit.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), groupMembersGenId, 0);
                            query.addJoin(new Join("O365GroupMembers", "O365ObjectReportResult", new String[]{ "HASH_ID" }, new String[]{ "HASH_ID" }, 2));
                        }
                        // This check sits inside the reportMemGenRow != null branch, so it only
                        // fires when the row exists but holds no generation id.
                        if(groupMembersGenId == null) {
                            dataModel.put("eSTATUS", rb.getString("o365.component.users_selection.generate_report"));
                        }
                    }
                    query.setCriteria(crit);
                } else if(filterObj.has("USERS")){
                    String[] userId =  JSONUtil.getStringArray(filterObj.getJSONArray("USERS"));
                    crit = crit.and(Column.getColumn(tableName,"OBJECT_ID"), userId, 8);
                    query.setCriteria(crit);
                }
            }
            // The total is counted on the final query, so it includes the group or user filter and
            // the search criteria. selectedCount is counted before those filters are applied.
            int totalUsers = ReportHandler.getQueryResultCount(query);
            // Page count from the filtered total. Example: 53 rows at 25 per page gives 53/25 = 2
            // full pages, and the remainder of 3 makes the last page 3.
            int maxPageNav = totalUsers / recPerPage;
            // A page of -1, or one past the end, is clamped to the last page. When there are no
            // rows, maxPageNav is 0, so pageNav becomes 0 and startCount becomes 1 - 25 = -24.
            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalUsers % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // The range start is 1-based. Example: page 3 at 25 per page gives 25*3 - 25 + 1 = 51.
            startCount = (recPerPage * pageNav - recPerPage + 1);
            query.setRange(new Range(startCount, recPerPage));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();
            // USERS and VALUES are put only when at least one row comes back. An empty page leaves
            // both keys absent.
            if(dataSet.next()) {
                do {
                    JSONObject usersDetails = new JSONObject();
                    // columnList index 0 is the key, 1 the display name and 2 the address. The row
                    // mapping here depends on that order in every branch above.
                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
                    String upnValue = dataSet.getAsString(columnList[2]);
                    if (upnValue != null && !upnValue.equals("")) {
                        usersDetails.put(columnList[2], upnValue);
                        usersDetails.put("CLIENT_VALUE", upnValue);
                    }else{
                        usersDetails.put(columnList[2], "-");
                    }
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));

                    // ENABLED is read from navigation's REPORT_PROFILE_ID key, not from
                    // PROFILE_DETAILS, which is where the profile join takes its id.
                    if(navigation != null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID") != null){
                        usersDetails.put("ENABLED",true);
                    } else {
                        usersDetails.put("ENABLED", false);
                    }
                    if(tableName.equalsIgnoreCase("O365Users")){
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else if(!tableName.equalsIgnoreCase("O365Groups")){
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else {
                        usersDetails.put("GROUP_TYPE", dataSet.getValue("GROUP_TYPE"));
                        usersDetails.put("TARGET_TYPE", "GROUPS");
                    }
                    JSONObject conditionValue = new JSONObject();
                    conditionValue.put("COLUMN_VALUE", dataSet.getValue(columnList[0]));
                    conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
                    conditionValue.put("TABLE_NAME", tableName);
                    conditionValue.put("COLUMN_NAME",columnList[0]);
                    usersDetails.put("CONDITION_VALUE",conditionValue);
                    users.put(usersDetails);
                    endCount++;
                }
                while (dataSet.next());
                // Recipient types are rewritten only for the O365Users table, after all rows have
                // been collected.
                if(tableName.equalsIgnoreCase("O365Users")) {
                    users = updateRecipientTypes(users, accountId);
                }
                dataModel.put("USERS", users);
                dataModel.put("VALUES",users);
            }
            if(navigation==null)
                navigation = new JSONObject();
            navigation.put("START_COUNT", totalUsers < 1 ? 0 : startCount);
            // END_COUNT adds the rows actually read to the rows on earlier pages. Example: page 3
            // with 3 rows read gives 50 + 3 = 53. With no matches both counts are reported as 0
            // instead of the derived values.
            navigation.put("END_COUNT", totalUsers < 1 ? 0 : (recPerPage * pageNav - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);
            dataModel.put("IS_SEARCH", isSearch);
            JSONArray targetColumns = null;
            // The column headers are built by string concatenation into single-quoted JSON. A
            // resource string containing a quote would break the parse.
            if(targetProps.optString("TARGET_TYPE", null).equalsIgnoreCase("USERS")){
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'USER_PRINCIPAL_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
            } else {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.mail_address")+"','SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.group_type")+"','SERVER_VALUE':'GROUP_TYPE'}]");
            }
            // Mailboxes override the headers chosen above with mailbox column names.
            if (tableName.equalsIgnoreCase("O365Mailboxes")) {
              targetColumns = new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'MAILBOX_UPN'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
            }
            dataModel.put("TARGET_COLUMNS", targetColumns);

        } catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
          // Closes the connection and data set on every path, including when a failure happens
          // before they were opened.
          DBUtil.safeClose(connection, dataSet);
        }
      return dataModel;
    }

}
