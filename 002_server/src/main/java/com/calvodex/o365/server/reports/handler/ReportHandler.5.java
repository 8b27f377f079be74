package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread {
    private static Logger logger = Logger.getLogger("O365Logger");
	
    // Removes object report results of the account's generations older than gentTime.
    public static void keepLatestReportGeneration(Long accId, Set reports, Long gentTime) {
        try {
            // Both guards stop an empty report set or a gentTime of -1 from building the delete at
            // all.
            if (reports.size() > 0 && gentTime != -1) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                // Generations at gentTime itself are not selected, so the results of that
                // generation survive.
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), gentTime, 7));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                // The results are deleted through a sub-select of generation ids. Only
                // O365ObjectReportResult rows are removed; the generation detail rows stay.
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Deletes the object report results of every generation of the given reports for this account,
     * whatever its time.
     */
    public static void clearAllReportGeneration(Long accId, Set reports) {
        try {
            // An empty report set skips the delete, because an IN with no values cannot be built
            // into a sensible query.
            if (reports.size() > 0) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Deletes object report results for reports whose table details have JOIN_TYPE -1 and a join
     * table that is either O365ObjectReportResult or null. This applies across all accounts.
     */
    public static void cleanLogBasedReportGen() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), -1L, QueryConstants.EQUAL);
            // The OR is grouped on its own, so JOIN_TYPE -1 must hold for both join-table cases.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), "O365ObjectReportResult", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), null, QueryConstants.EQUAL)));
            query.setCriteria(criteria);
            DerivedColumn derivedColumn = new DerivedColumn("REPORT_ID", query);
            SelectQuery reportGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            reportGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            reportGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), derivedColumn, QueryConstants.IN));
            derivedColumn = new DerivedColumn("REPORT_GENERATION_ID", reportGen);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), derivedColumn, QueryConstants.IN));
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Deletes the object report results of every generation of the account, across all reports.
     */
    public static void removeAllObjectReportResult(Long accId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            subQuery.setCriteria(c);
            subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
            DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Maps each account id to its newest successful generation time among the given reports.
     * Accounts with no successful generation are absent from the map. Errors are logged, and
     * whatever was read so far is returned.
     */
    public static HashMap<Long, Long> getMaxGenTimeForReports(Set reports, Connection connection) {
        HashMap<Long, Long> reportGen = new HashMap<>();
        DataSet dataSet = null;
        try {
            SelectQuery childGen = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_GEN_TIME");
            childGen.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.addSelectColumn(col);
            childGen.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            childGen.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 12).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reports.toArray(), QueryConstants.IN)));
            dataSet = RelationalAPI.getInstance().executeQuery(childGen, connection);
            while (dataSet.next()) {
                // Rows with a null account or time are skipped, so the map never holds null keys
                // or values.
                if (dataSet.getValue("O365_ACCOUNT_ID") != null && dataSet.getValue("MAX_GEN_TIME") != null) {
                    reportGen.put(dataSet.getAsLong("O365_ACCOUNT_ID"), dataSet.getAsLong("MAX_GEN_TIME"));
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        } finally {
            // Only the dataset is closed here; the caller owns the connection.
            DBUtil.safeClose(dataSet);
        }
        return reportGen;
    }
    
    // For every report, user and account, drops the object report results of all but the latest successful generation.
    public static void cleanObjectReportResults() {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            String[] columnList = {"REPORT_ID", "USER_ID", "O365_ACCOUNT_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Column col = new Column("O365ReportGenerationDetails", "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_VAL");
            query.addSelectColumn(col);
            query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", columnList));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "USER_ID"));
            query.addGroupByColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
              // Only successful generations set the maximum. A newer failed run therefore cannot
              // cause the last good results to be deleted.
              query.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 12));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                // Each group gets its own delete. It is scoped by user, report and account, so one
                // user's newer generation never removes another user's results.
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), dataSet.getValue("USER_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), dataSet.getValue("REPORT_ID"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), dataSet.getValue("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                // MAX_VAL is the newest successful generation of this group. The comparison
                // against it keeps that generation's results.
                c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), dataSet.getValue("MAX_VAL"), 7));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                subQuery.setCriteria(c);
                subQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc, QueryConstants.IN));
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
            }
            // These run after the per-group loop so that every group's older generations are
            // removed before the report-level and log-based clean-ups. An exception in the loop
            // skips them, since they share the same try block.
            cleanObjectReportBasedResults();
            cleanLogBasedReportGen();
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally {
             // Both the connection and the dataset opened for the grouping query are released
             // here, even if a delete fails.
             DBUtil.safeClose(connection, dataSet);
        }
    }
    
    public static JSONObject getSelectUIAttributes(JSONObject params) {
        return getSelectUIAttributes(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Lists the selectable columns of the report's base table, sorted by display name and
     * localised through rb. The list is filtered by the last SEARCH_VALUE found in ALL_COLUMNS and
     * returned with paging details in NAVIGATION.
     */
    public static JSONObject getSelectUIAttributes(JSONObject params, ADSResourceBundle rb) {
        JSONObject result = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Long reportId = params.getLong("REPORT_ID");
            // A missing NAVIGATION object is created empty, so the defaults of 25 records per page
            // and page 1 apply.
            JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365Reports",new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            String tableName = "O365ReportColumnDetails", baseTable = dObj.getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "RESULT_TABLE_NAME"), baseTable, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_SELECTABLE"), true, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"), true);
            query.addSortColumn(sortCol);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, new String[] {"COLUMN_ID","COLUMN_DISPLAY_NAME"}));
              query.setCriteria(crit);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray dataArray = new JSONArray();
            while (dataSet.next()) {
                // Display names are stored as resource keys and translated here. Both the sort
                // order and the search use different text: sorting is done on the stored key,
                // while the search matches the translated name.
                String columnName = rb.getString((String) dataSet.getValue("COLUMN_DISPLAY_NAME"));
                Long columnId = dataSet.getAsLong("COLUMN_ID");
                JSONArray data = new JSONArray();
                data.put(columnName);
                JSONObject row = new JSONObject();
                row.put("PK", columnId);
                row.put("UNIQUE_DISPLAY_VALUE", columnName);
                row.put("DATA", data);
                dataArray.put(row);
            }
            String searchValue = null;
            if(params.has("ALL_COLUMNS")) {
                JSONArray tableColumns = new JSONArray(params.optString("ALL_COLUMNS", null));
                for (int i = 0; i < tableColumns.length(); i++) {
                    // If several columns carry a SEARCH_VALUE, the last one wins.
                    if(tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
                        searchValue = tableColumns.getJSONObject(i).optString("SEARCH_VALUE", null);
                    }
                }
            }
            if (searchValue != null) {
                JSONArray searchedData = new JSONArray();
                for (int index = 0; index < dataArray.length(); ++index) {
                    JSONObject obj = dataArray.getJSONObject(index);
                    // The match is a case-insensitive substring test on the translated name.
                    if (obj.optString("UNIQUE_DISPLAY_VALUE", null).toLowerCase().contains(searchValue.toLowerCase())) {
                        searchedData.put(obj);
                    }
                }
                dataArray = searchedData;
            }
            int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)): 25;
            int pageNav =  navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)): 1;
            // Integer division gives the number of full pages only. A partial last page is added
            // back in the clamp below. A RECORDS_PER_PAGE of 0 throws here; the exception is
            // logged and an empty result is returned.
            int totalCount = dataArray.length(), maxPageNav = totalCount/recPerPage, startCount;
            // Page 0 is treated as the first page; negative pages fall through to the clamp.
            if(pageNav == 0) {
                pageNav = 1;
            }
            // Out-of-range pages are clamped to the last page. With 60 records at 25 per page,
            // maxPageNav is 2 and the remainder is 10, so the last page is 3. With 50 records the
            // remainder is 0, so the last page is 2.
            if(pageNav < 0 || pageNav > maxPageNav) {
                // When there are no records, this yields page 0. START and END are then forced to
                // 0 below rather than taken from startCount.
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }
                else {
                    pageNav = maxPageNav+1;
                }
            }
            // The page is 1-based, so with 25 per page, page 3 starts at record 51 (25*3 + 1 -
            // 25).
            startCount = recPerPage * pageNav + 1 - recPerPage;
            navigation.put("START", (totalCount<1) ? 0: startCount);
            navigation.put("END", (totalCount<1) ? 0: (startCount + dataArray.length())-1);
            navigation.put("TOTAL", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE", pageNav);
            result.put("DATA", dataArray);
            result.put("NAVIGATION", navigation);
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally {
            DBUtil.safeClose(connection,dataSet);
        }
        return result;
    }
    
    /**
     * Saves which columns the user has selected for the report and returns the ids and names of
     * the last selected attributes as a JSON string.
     */
    public static String addOrUpdatedSelChoice(final Long reportId, final Long userId, final String selListString, final String type) {
        JSONObject dataModel = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final JSONArray selList = new JSONArray(selListString);
            Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365ReportCustomColumns", crit);
            // For these two types, every saved selection for this report and user is cleared
            // first. The branches below then only set the chosen columns back to true.
            if (type.equalsIgnoreCase("DUPLICATE") || type.equalsIgnoreCase("EMPTY")) {
                dObj.set("O365ReportCustomColumns", "IS_ATTRIB_SELECTED", false);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
            }
            // If no saved choice exists, the clear above touched nothing. All selectable
            // base-table columns are then created here in one step, with their selection taken
            // from selListString.
            if(dObj.isEmpty()) {
                // No saved choice yet: create rows for all selectable columns of the report's base table.
                String defaultTableName = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"),reportId,QueryConstants.EQUAL)).getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();
                Criteria repCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), defaultTableName, QueryConstants.EQUAL));
                repCrit = repCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_SELECTABLE"), true, QueryConstants.EQUAL));
                String[] columnList = {"COLUMN_ID", "IS_VISIBLE", "COLUMN_INDEX"};
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList));
                query.setCriteria(repCrit);
                final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    Row r = new Row("O365ReportCustomColumns");
                    r.set("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
                    r.set("REPORT_ID", reportId);
                    r.set("USER_ID", userId);
                    // A column counts as selected when its id appears in the raw list text
                    // followed by ',' or ']'. For example, in "[12,5]" both 12 and 5 match.
                    r.set("IS_ATTRIB_SELECTED", selListString.contains(String.valueOf(dataSet.getAsString("COLUMN_ID")+',')) || selListString.contains(String.valueOf(dataSet.getAsString("COLUMN_ID")+']')));
                    r.set("COLUMN_INDEX", dataSet.getAsLong("COLUMN_INDEX"));
                    r.set("IS_VISIBLE", dataSet.getAsBoolean("IS_VISIBLE"));
                    dObj.addRow(r);
                }
            }
            else {
                // Existing rows are only switched on here, never off. Columns left out of selList
                // keep their stored value unless the type cleared them above.
                for (int i = 0; i < selList.length(); i++) {
                    Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), selList.get(i), QueryConstants.EQUAL);
                    Row r1 = dObj.getRow("O365ReportCustomColumns", cnew);
                    r1.set("IS_ATTRIB_SELECTED", true);
                    dObj.updateRow(r1);
                }
            }
            // One update covers both the freshly added rows and the modified existing rows.
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
            dataModel = new JSONObject();
            final JSONObject reportDetails = ReportsActionHandler.getLastSelectedAttributes(reportId);
            dataModel.put("SEL_COL_IDS", reportDetails.get("COLUMNS_SELECTED"));
            dataModel.put("SEL_COL_NAMES", reportDetails.get("NAMES_SELECTED"));
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
        // dataModel is only assigned once the update has succeeded.
        return dataModel.toString();
    }
    
    public static int getreportStatus(long reportId,long accountId ) {
        return ReportsThreadPool.getreportStatus(reportId,accountId);
    }
    
    public static JSONObject getSelectLicenses(JSONObject params) {
        return getSelectLicenses(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }
}
