package com.calvodex.o365.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.templates.components.ComponentUtils;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread
{
     private static Logger logger = Logger.getLogger("O365Logger");
     
    //Sets Date picked for a particular report

    public static void setCustomParams(final Long reportId, final Long userId, final Long accountId, final JSONObject json) throws DataAccessException, JSONException, ParseException
    {
        Criteria crit = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, 0));
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, 0));
        final DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", crit);
        // Existing rows are rewritten in place, and every matching row gets the same value.
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("O365ReportCustomParams");
            while (iterator.hasNext()) {
                final Row r = (Row) iterator.next();
                if (json.has("DATE_PICKED")) {
                    r.set("CMDLET_PARAM_VALUE", updateDatePick(json.getJSONObject("DATE_PICKED"),userId));
                    obj.updateRow(r);
                    // The update is saved inside the loop, once for each row.
                    CommonUtil.getPersistence().update(obj);
                }
            }
        }
        else {
            final Row row = new Row("O365ReportCustomParams");
            if (json.has("DATE_PICKED")) {
                row.set("USER_ID", userId);
                row.set("REPORT_ID", reportId);
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("CMDLET_PARAM_VALUE", updateDatePick(json.getJSONObject("DATE_PICKED"),userId));
                obj.addRow(row);
                CommonUtil.getPersistence().add(obj);
            }
        }
    }
    
public static JSONObject getGraphModelForReport(final Long repId) {
        
        final Long userId = AuthUtil.getUserCredential().getUserId();
        return getGraphModelForReport(repId,HDTAuthHandler.getDefaultADSResourceBundle(userId),userId);
    }
     /**
      * Returns an empty model for integrated products or when no graph is linked to the report.
      * Query errors are logged and whatever was already filled in is returned.
      */
     public static JSONObject getGraphModelForReport(final Long repId,final ADSResourceBundle rb,final Long userId) {

        final JSONObject model = new JSONObject();
        Long modelId = Long.valueOf(-1L);
        DataSet dataset = null;
        Connection connection = null;
        try {
            if (ProductHandler.isIntegratedProduct) {
                return model;
            }
            final Table table = Table.getTable("O365ReportGraphs");
            final SelectQuery query = new SelectQueryImpl(table);
            final Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModelsVsReports"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, 2);
            final Join modelJoin = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModels"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, 2);
            query.addJoin(join);
            query.addJoin(modelJoin);
            final Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, 0);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "NAME"));
            query.addSelectColumn(Column.getColumn("O365GraphModels", "MODEL_TYPE"));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
             connection=relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query,connection);
            // Only the first graph model linked to the report is used.
            if (dataset.next()) {
                modelId = (Long)dataset.getValue("GRAPH_MODEL_ID");
                model.put("model_id", modelId);
                model.put("display_name", rb.getString(dataset.getValue("NAME").toString()));
                Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, 0);
                crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), (Object)modelId, 0));
                final DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", crit);
                // ALLOW_ADD is false once this user already has the graph on their dashboard, so
                // it is not added twice.
                if (!cols.isEmpty()) {
                    model.put("ALLOW_ADD", false);
                }
                else {
                    model.put("ALLOW_ADD", true);
                }
                model.put("HAS_INPUT", DashboardHandler.hasTimePeriodInput(modelId.longValue()));
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally{
            DBUtil.safeClose(connection, dataset);
        }
        return model;
    }
     
 /**
  * With no logged-in credential the user id stays null, and the overload below returns an empty
  * object.
  */
 public static JSONObject getLastSelectedAttributes(final Long reportId) {
        Long userId =null;
        if (AuthUtil.getUserCredential()!=null){
             userId =AuthUtil.getUserCredential().getUserId();
        }
        return getLastSelectedAttributes(reportId,HDTAuthHandler.getDefaultADSResourceBundle(userId),userId);
    }

     public static JSONObject getLastSelectedAttributes(final Long reportId,final ADSResourceBundle rb,final Long userId) {
        JSONObject dataModel = new JSONObject();
        if(userId != null) {
            JSONArray colIds = null;
            String colNames = "";
            DataSet dataSet=null;
            Connection connection=null;
            try {
                Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
                crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
                // Only columns the user has marked as selected are read.
                crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "IS_ATTRIB_SELECTED"), true, 0));
                final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportCustomColumns"));
                String[] columnList = {"COLUMN_ID"};
                String[] columnList1 = {"COLUMN_DISPLAY_NAME"};
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportCustomColumns", columnList));
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList1));
                query.setCriteria(crit);
                Join joinTables = new Join("O365ReportCustomColumns", "O365ReportColumnDetails", new String[]{"COLUMN_ID"},
                        new String[]{"COLUMN_ID"}, 1);
                query.addJoin(joinTables);
                dataModel = new JSONObject();
                dataSet = relationalAPI.executeQuery(query,connection);
                colIds = new JSONArray();
                while (dataSet.next()) {
                    colIds.put(dataSet.getLong("COLUMN_ID"));
                    // Names are localized and joined with commas, for example "Name,Email"; with
                    // no rows the ids are an empty array and the names an empty string.
                    if(colNames.isEmpty()) {
                        colNames = rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                    }
                    else {
                            colNames = colNames + "," + rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                    }
                }
                dataModel.put("COLUMNS_SELECTED" , colIds);
                dataModel.put("NAMES_SELECTED", colNames);
            }
            catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            finally{
                DBUtil.safeClose(connection, dataSet);
            }
        }
        return dataModel;
    }
     
    /**
     * Lists the reports on which the managed-user filter is not applied. Every name here is
     * matched without regard to case. OBJECT_GENERATION never applies the filter, and modules not
     * listed always do.
     */
    public static boolean isManagedCriteriaApplicableForReport(final String reportName, final String module) {

        switch (module)
        {
            case "MANAGEMENT": {
                
                if (reportName.equalsIgnoreCase("DELETED_USERS")) return false;

                return true;
            }
            case "REPORTS": {
                
                if (reportName.equalsIgnoreCase("O365_MAILBOXES")) return false;
                if (reportName.equalsIgnoreCase("ROOM_MAILBOXES")) return false;
                if (reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES")) return false;
                if (reportName.equalsIgnoreCase("USER_WITH_PHOTO")) return false;
                if (reportName.equalsIgnoreCase("ALL_USERS")) return false;
                if (reportName.equalsIgnoreCase("DELETED_USERS")) return false;
                if (reportName.equalsIgnoreCase("RECENTLY_DELETED_USER")) return false;
                if (reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE")) return false;
                if (reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE")) return false;
                if (reportName.equalsIgnoreCase("GUEST_USERS")) return false;
                
                if (reportName.equalsIgnoreCase("GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("DISTRIBUTION_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("MAIL_ENABLED_SECURITY_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("O365_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("SECURITY_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("CONTACTS_WITH_OWNER")) return false;
                
                if (reportName.equalsIgnoreCase("SOFT_DELETED_MAILBOXES")) return false;

                return true;
            }
            
            case "OBJECT_GENERATION": {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    public static boolean isManagedCriteriaApplicable(Long accntId) throws DataAccessException
    {
        // The managed filter applies when the user license count is not -1, or when the account's
        // LICENSE_MANAGED parameter is anything other than "false". A missing parameter defaults
        // to "false".
        if(LicenseHandler.getUserLicenseCount() != -1 || !ProductHandler.getParam("LICENSE_MANAGED", accntId, null, String.valueOf(false)).equals(String.valueOf(false)))
        {
            return true;
        }
        return false;
    }

    /**
     * The overloads below all forward to the full version. They default managedColumnAlias to
     * false, distinctTables and generationType to null, and includeGatheringTables to false.
     */
    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, false);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final boolean managedColumnAlias) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, managedColumnAlias, null, false, null);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final boolean managedColumnAlias, final ReportHandler.GenerationType generationType) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, managedColumnAlias, null, false, generationType);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final List<String> distinctTables, final boolean includeGatheringTables) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, false, distinctTables, includeGatheringTables, null);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final List<String> distinctTables, final boolean includeGatheringTables, final ReportHandler.GenerationType generationType) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, false, distinctTables, includeGatheringTables, generationType);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final boolean managedColumnAlias, final List<String> distinctTables, final boolean includeGatheringTables, final ReportHandler.GenerationType generationType) throws JSONException, MetaDataException {
        final JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, Boolean.valueOf(true), Boolean.valueOf(includeGatheringTables));
        // Entry 0 of the table details is taken as the base table, so the list must not be empty;
        // an empty array makes getJSONObject throw JSONException.
        final JSONObject baseTableObj = tablesArray.getJSONObject(0);
        final Long baseJoinType = baseTableObj.getLong("JOIN_TYPE");
        String queryBaseTable;
        String dataBaseTable;
        boolean isManagedColumnAdded = false;
        // Join types 2, 4 and -1 start the query on the result table itself. Any other type starts
        // on the join table, while the account filter still uses the result table.
        if (baseJoinType.equals(2L) || baseJoinType.equals(4L)
                                || baseJoinType.equals(-1L))
                        {
            queryBaseTable = dataBaseTable = baseTableObj.optString("RESULT_TABLE_NAME", null);
                        }
                        else
                        {
            queryBaseTable = baseTableObj.optString("JOIN_TABLE_NAME", null);
            dataBaseTable = baseTableObj.optString("RESULT_TABLE_NAME", null);
        }
        // Any version other than -1 forces the query to start from the result table, even when the
        // first table entry names a separate join table.
        if (version != -1) {
            queryBaseTable = dataBaseTable;
        }
        // Every report query is limited to one account through the data table's O365_ACCOUNT_ID;
        // later criteria are ANDed onto this one.
        Criteria queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId,
                    0);

        // Rows in O365ObjectReportResult are always filtered to the single REPORT_GENERATION_ID
        // passed in, whatever the join type.
        if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) {
        queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId,
                              0));
        }

        else if (!baseJoinType.equals(-1L)) {
        // Only a base table whose definition has a GENERATION_ID column gets a generation filter;
        // tables without one return rows of every generation for the account.
        if (MetaDataUtil.getTableDefinitionByName(queryBaseTable).getColumnNames().contains("GENERATION_ID")) {
                                // With parallel generation allowed, only rows of this generation
                                // (reportGenId) are kept; otherwise the filter uses comparator 4
                                // against reportGenId instead of 0, so it keeps more than exact
                                // matches.
                                if (generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED) {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "GENERATION_ID"), reportGenId,
                                        0));
                                }
                                else {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "GENERATION_ID"), reportGenId,
                                        4));
            }
        }
        }

        // The indexed-search base table is used only when ES is on and the base entry names an
        // index; otherwise the relational base table is used. The same test picks the query
        // implementation, so both must stay in step.
        final ReportQuery query = QueryUtil.getReportQuery(ProductHandler.isESEnabled && baseTableObj.has("RESULT_TABLE_INDEX_NAME"));
        query.setBaseTable(ProductHandler.isESEnabled && baseTableObj.has("RESULT_TABLE_INDEX_NAME") ? baseTableObj.optString("RESULT_TABLE_INDEX_NAME", null) : queryBaseTable,
                baseTableObj.optString("RESULT_TABLE_COLUMN"));
        boolean managedCritAdded = false;
        for (int i = 0; i < tablesArray.length(); ++i) {
            final JSONObject tableObj = tablesArray.getJSONObject(i);
            final String resultTableName = tableObj.optString("RESULT_TABLE_NAME", null);
            final Long joinType = tableObj.getLong("JOIN_TYPE");
            // Entries with join type -1 add no join and no managed-user criteria or columns.
            if (!joinType.equals(-1L)) {
                final Optional<Join> optionalJoin = getJoin(tableObj, queryBaseTable);
                optionalJoin.ifPresent(query::addJoin);
                // The managed-recipient filter is added once, from the first O365Mailboxes or
                // O365Users entry met in array order, so table order decides which table is
                // filtered. O365Users only counts when Azure is supported.
                if (!managedCritAdded && onlyManagedUsers && resultTableName.equalsIgnoreCase("O365Mailboxes")) {
                    managedCritAdded = true;
                    queryCriteria = queryCriteria.and(ManageLicenseHandler.getManageRecipientCriteria(resultTableName));
                }
                else if (!managedCritAdded && onlyManagedUsers && resultTableName.equalsIgnoreCase("O365Users") && !LicenseManager.isAzureNotSupported()) {
                    managedCritAdded = true;
                    queryCriteria = queryCriteria.and(ManageLicenseHandler.getManageRecipientCriteria(resultTableName));
                }
                // The MANAGED and RECIPIENT_TYPE_DETAILS columns are likewise added only once.
                // This runs whether or not onlyManagedUsers is set, so callers can read the
                // managed state even on unfiltered reports.
                if (!isManagedColumnAdded && resultTableName.equalsIgnoreCase("O365Mailboxes")) {
                    isManagedColumnAdded = true;
                    // With the alias option each alias is prefixed by the table name, for example
                    // "O365Mailboxes/MANAGED". Without it MANAGED keeps its plain column name.
                    if (managedColumnAlias) {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED", resultTableName + "/" + "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", resultTableName + "/" + "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                    else {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                }
                else if (!isManagedColumnAdded && resultTableName.equalsIgnoreCase("O365Users") && !LicenseManager.isAzureNotSupported()) {
                    isManagedColumnAdded = true;
                    if (managedColumnAlias) {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED", resultTableName + "/" + "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", resultTableName + "/" + "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                    else {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                }
                // O365_USER_TYPE is selected for every O365Users entry, not just the first, so it
                // could repeat if that table appears more than once.
                if (resultTableName.equalsIgnoreCase("O365Users") && !LicenseManager.isAzureNotSupported()) {
                    query.addSelectColumn(new DBColumn(resultTableName, "O365_USER_TYPE", "MANAGED_USER_TYPE"));
                }
            }
        }

        query.setCriteria(queryCriteria);
        final Row rtToProcess = new Row(dataBaseTable);
        // DISTINCT is applied when the data table has a composite primary key or the caller lists
        // it in distinctTables; either case can duplicate rows through joins.
        if (rtToProcess.getPKColumns().size() > 1 || (distinctTables != null && distinctTables.contains(dataBaseTable))) {
            query.setDistinct(true);
        }
        // The Boolean tells the caller whether the managed columns were selected.
        return Pair.of(query, Boolean.valueOf(isManagedColumnAdded));
    }

    public static Optional<Join> getJoin(final JSONObject tableObj, final String queryBaseTable) throws MetaDataException {
        Optional<Join> optionalJoin = Optional.empty();
        final Long joinType = tableObj.getLong("JOIN_TYPE");
        final int comparator = tableObj.getInt("JOIN_CRITERIA");
        final String resultTableName = tableObj.optString("RESULT_TABLE_NAME", null);
        String joinTableName = tableObj.optString("JOIN_TABLE_NAME", null);
        // A join against O365ObjectReportResult is redirected to the base table the query actually
        // runs on.
        if (joinTableName.equalsIgnoreCase("O365ObjectReportResult")) {
            joinTableName = queryBaseTable;
        }
        // An entry whose join and result tables are the same needs no join, and an empty Optional
        // is returned.
        if (!joinTableName.equalsIgnoreCase(resultTableName)) {
            final String resultColumnName = tableObj.optString("RESULT_TABLE_COLUMN", null);
            final String joinColumnName = tableObj.optString("JOIN_COLUMN", null);
            Criteria joinCriteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
            // When both tables carry O365_ACCOUNT_ID the join also matches on account, so rows of
            // different accounts sharing a key value do not pair up.
            if (MetaDataUtil.getTableDefinitionByName(joinTableName).getColumnNames().contains("O365_ACCOUNT_ID") && MetaDataUtil.getTableDefinitionByName(resultTableName).getColumnNames().contains("O365_ACCOUNT_ID")) {
                joinCriteria = DBUtil.andCriteria(joinCriteria, new Criteria(Column.getColumn(resultTableName, "O365_ACCOUNT_ID"), Column.getColumn(joinTableName, "O365_ACCOUNT_ID"), 0));
            }
            // Odd join types put the join table on the left, even ones the result table. Types 1
            // and 2 pass join type 1, types 3 and 4 pass 2. Any other value yields no join.
            if (joinType.equals(1L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, 1));
            }
            else if (joinType.equals(2L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, 1));
            }
            else if (joinType.equals(3L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, 2));
            }
            else if (joinType.equals(4L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, 2));
            }
        }
        return optionalJoin;
    }


    public static String updateDatePick(final JSONObject datePicked, final long userId) throws JSONException, ParseException {
        // Writes the stored parameter text, for example "StartDate 01/31/2024 14:05:00 PM -EndDate
        // ...". The pattern uses HH with "a", so the marker follows a 24-hour hour.
        String date = "";
        // Relative periods are resolved against UTC first. START_DATE and END_DATE must then hold
        // numeric millisecond strings; otherwise Long.parseLong throws NumberFormatException.
        com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(datePicked,TimeZone.getTimeZone("UTC"));
        final String startDate = datePicked.optString("START_DATE", null);
        final String endDate = datePicked.optString("END_DATE", null);
        final SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
        sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));
        Date date1 =null,date2=null;
        // Relative periods are already UTC millis; picked dates go through the user's date-picker
        // conversion first.
        date1 = datePicked.has("RELATIVE_TIME_PERIOD")? TimeZoneHandler.getUTCDate(Long.parseLong(startDate)) : TimeZoneHandler.getUTCDate(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(startDate)));
        date2 = datePicked.has("RELATIVE_TIME_PERIOD")? TimeZoneHandler.getUTCDate(Long.parseLong(endDate)) : TimeZoneHandler.getUTCDate(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(endDate)));
        date = "StartDate " + sdf1.format(date1) + " -EndDate " + sdf1.format(date2);
        return date;
    }
}
