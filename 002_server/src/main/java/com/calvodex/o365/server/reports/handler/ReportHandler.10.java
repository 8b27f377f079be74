package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.ReportsJob;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread{

    private static Logger logger=Logger.getLogger("O365Logger");
    
    /**
     * Removes duplicate rows per base table for one account. Rows are deduplicated by the report's
     * unique-id columns, and it records which tables are finished so later runs skip them. Any
     * failure is logged and never thrown.
     */
    private static void handlingToRemoveDuplicatesForAccount(Long accountId, SelectQuery selectQuery) {
        Logger logger = Logger.getLogger("O365Logger");
        try {
            List<String> processedTableList = new ArrayList<>();
            Criteria c = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"),
                    accountId, 0);
            c = c.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"),
                    "DUPLICATES_PROCESSED_TABLES",
                    0));
            DataObject paramObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", c);
            if (!paramObj.isEmpty()) {
                Row row = paramObj.getRow("O365ProductParams");
                if (row != null) {
                    String paramValue = (String) row.get("PARAM_VALUE");
                    if (paramValue != null) {
                        processedTableList = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
                    }
                }
            }
            logger.finest("Select query to select reports for duplicate handling for account :: " + accountId + " -> "
                    + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator<Row> rows = dO.getRows("O365Reports");
            List<String> processedMailTraceDetailReports = new ArrayList<>();
            while (rows.hasNext()) {
                Row r = rows.next();
                String baseTable = (String) r.get("BASE_TABLE_NAME");
                String reportName = (String) r.get("REPORT_NAME");
                String objectType = (String) r.get("OBJECT_TYPE");
                Object reportId = r.get("REPORT_ID");
                // Tables already recorded in DUPLICATES_PROCESSED_TABLES for this account are
                // skipped. This makes the method resumable across runs.
                if (processedTableList.contains(baseTable)) {
                    continue;
                }
                if (baseTable.equalsIgnoreCase("O365MailTraceDetails")) {
                    processedMailTraceDetailReports.add(reportName);
                }
                logger.log(Level.INFO, "handling -> " + baseTable + " for report -> " + reportId);
                Criteria hashColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"),
                        reportId, 0);
                hashColCrit = hashColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"),
                        true, 0));
                DataObject columnsDo = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ReportColumnDetails",
                        hashColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
                        baseTable, 0)));
                try {
                    boolean aadCondition = baseTable.equals("O365AADSigninLogs") || baseTable.equals("O365AADDirectoryLogs")
                            || baseTable.equals("O365MailTrace");
                    Criteria accountCrit = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"),
                            accountId, 0);
                    // The unique columns are sorted by UNIQUE_ID_ATTRIB_INDEX, so the hash strings
                    // concatenate the values in a fixed order. A different order would produce
                    // different hashes.
                    columnsDo.sortRows("O365ReportColumnDetails", new SortColumn[]{new SortColumn("O365ReportColumnDetails",
                        "UNIQUE_ID_ATTRIB_INDEX", true)});
                    Iterator<Row> columnDetails = columnsDo.getRows("O365ReportColumnDetails");
                    SelectQuery baseTableQuery = new SelectQueryImpl(Table.getTable(baseTable));
                    List<DBColumn> uniqueColumns = new ArrayList<>();
                    Criteria criteria = accountCrit;
                    while (columnDetails.hasNext()) {
                        Row column = columnDetails.next();
                        String columnName = (String) column.get("RESULT_COLUMN_NAME");
                        Long type = (Long) column.get("COLUMN_DATA_TYPE");
                        DBColumn dbColumn = new DBColumn(baseTable, columnName);
                        dbColumn.setDataType(ColumnDataType.getColumnDataType(type));
                        uniqueColumns.add(dbColumn);
                        baseTableQuery.addSelectColumn(dbColumn);
                        // Only rows where every unique-id column is non-null are counted and
                        // scanned, so the duplicate criteria never compare against null.
                        criteria = criteria.and(new Criteria(dbColumn, null, 1));
                    }
                    logger.log(Level.INFO, "Total no. of rows in " + baseTable + " = "
                            + DBUtil.getCount(baseTable, criteria));
                    baseTableQuery.addSelectColumn(Column.getColumn(baseTable, "HASH_ID"));
                    // A stable HASH_ID order is what makes the Range offsets line up between
                    // batches.
                    baseTableQuery.addSortColumn(new SortColumn(Column.getColumn(baseTable, "HASH_ID"), true));
                    baseTableQuery.setCriteria(criteria);
                    int startIndex = 0;
                    boolean flag = true;
                    int rangeCount = 500;
                    boolean duplicatesFound = true;
                    if (aadCondition) {
                        SelectQuery sQ = new SelectQueryImpl(Table.getTable(baseTable));
                        Column countColumn = new Column(null, "*").count();
                        countColumn.setColumnAlias("COUNT");
                        // HAVING COUNT(*) > 1 on the unique columns. If no group is returned, the
                        // batch scan is skipped for this table.
                        GroupByClause groupByClause = new GroupByClause(uniqueColumns,
                                new Criteria(countColumn, 1, 5));
                        sQ.setGroupByClause(groupByClause);
                        sQ.addSelectColumn(countColumn);
                        sQ.setCriteria(accountCrit);
                        DataSet ds = null;
                        Connection con = null;
                        // Rows older than the retention window are purged before the report is
                        // regenerated and before the duplicate check. This keeps the GROUP BY and
                        // the batch scan to recent data only.
                        deleteData(baseTable, accountId);
                        if (baseTable.equals("O365MailTrace")) {
                            List<String> generatedReports = new ArrayList<>();
                            Criteria cri = new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"),
                                    "O365MailTrace", 0);
                            Iterator<Row> mailTraceRows = dO.getRows("O365Reports", cri);
                            DataObject mailTraceReportsObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports", cri);
                            while (mailTraceRows.hasNext()) {
                                Row mailTraceRow = mailTraceRows.next();
                                String mailTraceReportName = (String) mailTraceRow.get("REPORT_NAME");
                                if (mailTraceRow.get("PARENT_REPORT_NAME") != null) {
                                    mailTraceReportName = (String) mailTraceRow.get("PARENT_REPORT_NAME");
                                }
                                // Several mail-trace reports share one generated report, so each
                                // target report is run at most once per table pass.
                                String repName = getMailTraceReportToGenerate(mailTraceReportName);
                                if (generatedReports.contains(repName)) {
                                    continue;
                                }
                                // This assumes the mapped report name exists among the
                                // O365MailTrace reports. If it does not, getRow gives null and the
                                // lookup fails.
                                Long reportIdToGenerate = (Long) mailTraceReportsObj.getRow("O365Reports",
                                        new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), repName,
                                        0)).get("REPORT_ID");
                                JSONObject props = new JSONObject();
                                props.put("REPORT_ID", reportIdToGenerate);
                                props.put("O365_ACCOUNT_ID", accountId);
                                props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                                ReportsJob reportsJob = executeReport(props);
                                logger.info("Report generated via dupliate handling. Report id -> " + reportIdToGenerate
                                        + " :: Account id -> " + accountId);
                                logger.info("report job -> " + reportsJob);
                                generatedReports.add(repName);
                            }
                        } else {
                            JSONObject props = new JSONObject();
                            props.put("REPORT_ID", reportId);
                            props.put("O365_ACCOUNT_ID", accountId);
                            props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                            ReportsJob reportsJob = executeReport(props);
                            logger.info("Report generated via dupliate handling. Report id -> " + reportId + " :: Account id -> "
                                    + accountId);
                            logger.info("report job -> " + reportsJob);
                        }
                        try {
                            RelationalAPI relationalAPI = RelationalAPI.getInstance();
                            con = relationalAPI.getConnection();
                            logger.log(Level.INFO, "Group by query for " + baseTable + " -> " + relationalAPI.getSelectSQL(sQ));
                            ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
                            if (!ds.next()) {
                                logger.log(Level.INFO, "No duplicates for table -> " + baseTable);
                                duplicatesFound = false;
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while executing group by query for " + baseTable
                                    + " in duplicate handling.", e);
                        } finally {
                            DBUtil.safeClose(con, ds);
                        }
                    }
                    while (flag && duplicatesFound) {
                        Range range = new Range(startIndex, rangeCount);
                        baseTableQuery.setRange(range);
                        DataObject baseTableObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(baseTableQuery);
                        int count = baseTableObject.size(baseTable);
                        if (count <= 0) {
                            flag = false;
                            continue;
                        }
                        Iterator<Row> baseTableRows = baseTableObject.getRows(baseTable);
                        List hashToBeDeleted = new ArrayList();
                        int deletedCount = 0;
                        int updatedCount = 0;
                        try {
                            while (baseTableRows.hasNext()) {
                                Row baseTableRow = baseTableRows.next();
                                Criteria findDupCrit = null;
                                String oldHasHString = "";
                                String newHashString = "";
                                for (int t = 0; t < uniqueColumns.size(); ++t) {
                                    DBColumn col = uniqueColumns.get(t);
                                    ColumnDataType type = col.getColumnDataType();
                                    // Date columns are rewritten for the old-style hash, as epoch
                                    // millis, or as a UTC yyyy-MM-dd date for MS_GRAPH_REPORT
                                    // objects. The new hash always uses the raw values.
                                    boolean condition = type == ColumnDataType.DATETIME || type == ColumnDataType.GMT_DATE
                                            || type == ColumnDataType.DATETIME_UTC_STRING;
                                    if (condition) {
                                        if ("MS_GRAPH_REPORT".equals(objectType)) {
                                            oldHasHString += reverseDataCustomizer("ToDate", baseTableRow.get(col.getColumnName()).toString());
                                        } else {
                                            oldHasHString += reverseDataCustomizer("ToMillis", baseTableRow.get(col.getColumnName()).toString());
                                        }
                                    } else {
                                        oldHasHString += baseTableRow.get(col.getColumnName());
                                    }
                                    newHashString += baseTableRow.get(col.getColumnName());
                                    findDupCrit = DBUtil.andCriteria(findDupCrit, new Criteria(col,
                                            baseTableRow.get(col.getColumnName()),
                                            0));
                                }
                                String newHash = DigestUtils.sha256Hex(newHashString);
                                updatedCount += dbHandlingForDateDataType(aadCondition, hashToBeDeleted, baseTable, newHash, oldHasHString,
                                        accountCrit, findDupCrit, baseTableObject, baseTableRow);
                            }
                            deletedCount = hashToBeDeleted.size();
                            if (deletedCount > 0) {
                                baseTableObject.deleteRows(baseTable, new Criteria(Column.getColumn(baseTable, "HASH_ID"),
                                        hashToBeDeleted.toArray(), 8));
                            }
                            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(baseTableObject);
                        } catch (DataAccessException e) {
                            // When the batch update fails, the same startIndex is retried with
                            // half the batch size (500, 250, 125, ...). Once the half reaches 0
                            // the batch is logged as failed and skipped, which stops the loop from
                            // retrying forever.
                            rangeCount = count / 2;
                            if (rangeCount > 0) {
                                logger.log(Level.SEVERE, "Exception in batch : " + startIndex + " -> "
                                        + (startIndex + count) + ". Hence retrying with low range count : "
                                        + startIndex + " -> " + (startIndex + rangeCount), e);
                                continue;
                            }
                            deletedCount = 0;
                            updatedCount = 0;
                            logger.log(Level.SEVERE, "Exception in batch : " + startIndex + " -> " + (startIndex + count), e);
                        } catch (Exception e) {
                            deletedCount = 0;
                            updatedCount = 0;
                            logger.log(Level.SEVERE, "Exception in batch : " + startIndex + " -> " + (startIndex + count), e);
                        }
                        // Each new batch goes back to the full size of 500, even when the last one
                        // had to be halved.
                        rangeCount = 500;
                        // Rows removed or re-hashed in this batch are assumed to leave the HASH_ID
                        // order, so the offset only advances past rows that stayed in place.
                        // Example: count 500, 20 deleted and 30 updated moves startIndex by 450.
                        // When a batch fails, both counters are zeroed so the full batch is
                        // skipped.
                        startIndex += count - (deletedCount + updatedCount);
                        logger.log(Level.INFO, "No. of rows processed in " + baseTable + " = " + count);
                        logger.log(Level.INFO, "No. of duplicate rows removed in " + baseTable + " = " + deletedCount);
                        logger.log(Level.INFO, "No. of duplicate rows updated in " + baseTable + " = " + updatedCount);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while handling duplicates for :: basetable -> " + baseTable
                            + " :: report id -> " + reportId);
                }
                // O365MailTraceDetails is only marked processed once no other report on that table
                // remains outside the names handled so far in this run.
                Criteria cri = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),
                        processedMailTraceDetailReports.toArray(), 9);
                cri = cri.and(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"),
                        "O365MailTraceDetails", 0));
                // The table is marked processed even if its handling threw an exception above,
                // because that exception is only logged.
                if (!processedTableList.contains(baseTable) && (!baseTable.equalsIgnoreCase("O365MailTraceDetails")
                        || dO.getRow("O365Reports", cri) == null)) {
                    processedTableList.add(baseTable);
                    if (processedTableList.size() > 0) {
                        ProductHandler.setParam(
                                "DUPLICATES_PROCESSED_TABLES",
                                accountId, null, processedTableList.toString());
                    }
                    setOrRemoveBaseTableList(accountId, baseTable.toLowerCase(), false);
                }
                logger.log(Level.INFO, "handled -> " + baseTable + " for report -> " + reportId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling duplicates for account id -> " + accountId, e);
        }
    }

    /**
     * Maps the mail-traffic report variants to MAIL_TRAFFIC_SUBJECT. Any other name is returned
     * unchanged.
     */
    private static String getMailTraceReportToGenerate(String repName) {
        String rName = null;
        switch (repName) {
            case "MAIL_TRAFFIC_SUBJECT":
            case "MAIL_SENT_BY_SHARED_MAILBOX":
            case "MAIL_RECEIVED_BY_SHARED_MAILBOX":
            case "UNDELIVERED":
            case "DISTRIBUTION_MAIL_SUBJECT": {
                rName = "MAIL_TRAFFIC_SUBJECT";
                break;
            }
            default: {
                rName = repName;
                break;
            }
        }
        return rName;
    }

    /**
     * Returns 1 when the row's hash was rewritten and 0 otherwise. A duplicate row's HASH_ID is
     * added to hashToBeDeleted instead of being counted.
     */
    private static Long dbHandlingForDateDataType(boolean aadCondition, List hashToBeDeleted, String baseTable, String newHash, String oldHasHString,
            Criteria accountCrit, Criteria findDupCrit, DataObject baseTableObject, Row baseTableRow) throws Exception {
        // A row whose stored HASH_ID differs from the SHA-256 of the raw unique values is left
        // alone, unless the table is one of the two AAD log tables. For O365MailTrace and non-AAD
        // tables, only rows already hashed from raw values are checked for duplicates.
        if (!newHash.equals(baseTableRow.get("HASH_ID")) && (!aadCondition || baseTable.equals("O365MailTrace"))) {
            return Long.valueOf(0L);
        }
        Long updatedCount = 0L;
        // This looks for another row with the same unique values and a different HASH_ID that is
        // not already queued for deletion. Without the exclusion, both copies of a pair would each
        // see the other and both would be deleted.
        findDupCrit = findDupCrit.and(new Criteria(Column.getColumn(baseTable, "HASH_ID"),
                baseTableRow.get("HASH_ID"), 1));
        findDupCrit = findDupCrit.and(new Criteria(Column.getColumn(baseTable, "HASH_ID"),
                hashToBeDeleted.toArray(), 9));
        DataObject dupCheckDo = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(baseTable, findDupCrit.and(accountCrit));
        if (!dupCheckDo.isEmpty()) {
            hashToBeDeleted.add(baseTableRow.get("HASH_ID"));
        } else if (!aadCondition) {
            ++updatedCount;
            baseTableRow.set("HASH_ID", DigestUtils.sha256Hex(oldHasHString));
            baseTableObject.updateRow(baseTableRow);
        }
        return updatedCount;
    }

    /**
     * Deletes this account's rows older than the retention window: 31 days for the AAD log tables
     * and 7 days for O365MailTrace. Any other table is left untouched.
     */
    private static void deleteData(String baseTable, Long accountId) throws Exception {
        String critColumnName = null;
        Long days = null;
        switch (baseTable) {
            case "O365AADSigninLogs": {
                critColumnName = "CREATED_DATETIME";
                days = 31L;
                break;
            }
            case "O365AADDirectoryLogs": {
                critColumnName = "ACTIVITY_DATETIME";
                days = 31L;
                break;
            }
            case "O365MailTrace": {
                critColumnName = "RECEIVED";
                days = 7L;
                break;
            }
            default: {
                return;
            }
        }
        Object value = new Timestamp(System.currentTimeMillis() - CommandHandler.daysToMillisecs(days).longValue());
        Criteria c = new Criteria(Column.getColumn(baseTable, critColumnName), value, 5);
        c = c.and(new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"),
                accountId, 0));
        logger.log(Level.INFO, days + " days data going to be deleted in " + baseTable + ". Count to be deleted = "
                + DBUtil.getCount(baseTable, c));
        com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(c);
    }

    
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A type other than ToMillis or
     * ToDate yields null, which concatenates into the hash string as "null".
     */
    private static Object reverseDataCustomizer(String type, String data) throws Exception {
        Object rawData = null;
        switch (type) {
            case "ToMillis" : {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = dateFormat.parse(data);
                rawData = String.valueOf(date.getTime());
                break;
            }
            case "ToDate" : {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = dateFormat.parse(data);
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                rawData = formatter.format(date);
                break;
            }
        }
        return rawData;
    }

    /**
     * Fetches the REST API URLs a report uses. The path join matches either the path itself or its
     * leading path.
     */
    private static DataObject getAPPTokenBasedReportDO(Long reportId) throws Exception {
        String reportRestAPITable = "O365ReportRestAPIs";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(reportRestAPITable));
        Criteria joinCrit = new Criteria(
                Column.getColumn(reportRestAPITable, "REST_API_URL_PATH_ID"),
                Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"),
                0)
                .or(new Criteria(Column.getColumn(reportRestAPITable,
                        "REST_API_LEADING_URL_PATH_ID"),
                        Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"),
                        0));
        selectQuery.addJoin(new Join(reportRestAPITable,
                "O365RestAPIURLPaths",
                joinCrit, 2));
        selectQuery.addJoin(new Join("O365RestAPIURLPaths",
                "O365RestAPIURLs",
                new String[]{
                        "REST_API_URL_ID"
                },
                new String[]{
                        "REST_API_URL_ID"
                }, 2));
        selectQuery.addJoin(new Join(reportRestAPITable, "O365Reports",
                new String[]{
                        "REPORT_ID"
                },
                new String[]{
                        "REPORT_ID"
                }, 2));
        selectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
        Criteria criteria = new Criteria(Column.getColumn(reportRestAPITable, "REPORT_ID"), (Object) reportId, 0);
        selectQuery.setCriteria(criteria);
        return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
    }

    /**
     * Gets whether only CBA App token based report or not
     *
     * @param reportId Report id
     * @return boolean value
     */
    public static boolean isOnlyCBAAppTokenBasedReport(Long reportId) {
        try {
            DataObject dataObject = getAPPTokenBasedReportDO(reportId);
            if (dataObject.isEmpty()) {
                return false;
            }
            // True when any linked URL has REST_API_URL_TYPE 4.
            return dataObject.getRow("O365RestAPIURLs",
                    new Criteria(Column.getColumn("O365RestAPIURLs", "REST_API_URL_TYPE"),
                            (Object) 4,
                            0)) != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isOnlyCBAAppTokenBasedReport :: ", e);
            return false;
        }
    }

    /**
     * Gets whether only App token based report or not
     *
     * @param reportId Report id
     * @return boolean value
     */
    public static boolean isOnlyAppTokenBasedReport(Long reportId) {
        try {
            DataObject dataObject = getAPPTokenBasedReportDO(reportId);
            if (dataObject.isEmpty()) {
                return false;
            }
            // True when no linked URL has REST_API_URL_TYPE 3. A report with no linked URLs
            // returns false.
            return dataObject.getRow("O365RestAPIURLs",
                    new Criteria(Column.getColumn("O365RestAPIURLs", "REST_API_URL_TYPE"),
                            (Object) 3,
                            0)) == null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in RestAPIUtil.isAppTokenBasedReport()", e);
            return false;
        }
    }
}
