/*
 * Counts, for each object key in a membership table, how many member rows of each ObjectType it
 * has, then writes those counts into a statistics table for one report and account. update runs
 * three steps in order. populateStatisticsCache pages through the membership rows sorted by key,
 * gives each key string a small integer id through the bidirectional lookup, and stores one
 * ObjectStatistics per key in a disk cache. processStatisticsCache reads the cache back and queues
 * one row per key through a FileToDBUpdater-backed DBTable. resetNullValues then sets the count
 * columns to zero on rows where they are still null. setReportTask must be called, and
 * memberShipKeyColumn, objectKeyColumn, memberShipTableColumns and a non-empty columnVsType must
 * be set, before update runs.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.IndexedDiskCache;
import com.calvodex.o365.server.cache.objects.ObjectStatistics;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class ObjectStatisticsUpdation extends PostDBUpdation {

    /**
     * Progress is logged only when the processed count is an exact multiple of this, so with 5000
     * the counts 5000 and 10000 log and 4999 does not.
     */
    protected static int logBatchCount = 5000;

    /**
     * Page size for the membership query. Page starts advance by this amount, so with 500000 the
     * ranges start at 1, 500001, 1000001 and so on.
     */
    protected static int recordsPerPage = 500000;

    protected static int batchQuerySize = 5000;

    /**
     * Maps each key string to the integer id stored in ObjectStatistics. Because the map is
     * bidirectional, addStatistics can turn the id back into the key string with getKey.
     */
    protected DualHashBidiMap<String, Integer> lookup = new DualHashBidiMap();

    /**
     * Last id handed out; ids are pre-incremented, so the first key gets 1.
     */
    protected int lookupIndex = 0;

    protected DBQueue dbQueue = DBQueue.getInstance();

    /**
     * Built anew by populateStatisticsData for each run, keyed by the integer index that the cache
     * assigns.
     */
    IndexedDiskCache cache;

    /**
     * Its table alias names the membership table that is queried, and its column alias is the
     * value rows are grouped by; it must stay the first sort column.
     */
    protected Column memberShipKeyColumn;

    /**
     * Its table alias names the statistics table that is written, and its column alias is the
     * column that receives the key string.
     */
    protected Column objectKeyColumn;

    /**
     * When set, rows flagged deleted still create an entry for their key but add no count.
     */
    protected Column memberShipDeletedColumn = null;

    /**
     * When set, used as a second sort column so rows within one key keep a fixed order across page
     * queries.
     */
    protected Column memberShipHashIdColumn = null;

    /**
     * Columns selected from the membership table; they must include the key column and whatever
     * getObjectType reads.
     */
    protected List<Column> memberShipTableColumns = new ArrayList<>();

    /**
     * Maps each statistics column name to the type whose count it receives; every key becomes a
     * BIGINT updating column.
     */
    protected HashMap<String, ObjectType> columnVsType = new HashMap<>();

    /**
     * When non-null, only membership rows with GENERATION_ID at or above it are read.
     */
    protected Long generationId = null;

    protected String defaultLog = "";

    @Override
    public void setReportTask(ReportTask reportTask) {
        this.reportTask = reportTask;
        // Built once here, so any log call made before setReportTask uses an empty prefix.
        this.defaultLog = this.getClass().getSimpleName() + " :  Account Id - " + reportTask.getAccountId() + " : Report Id - " + reportTask.getReportId() + " : ";
        setBasicDetails();
    }

    public void setBasicDetails() {
        this.generationId = this.reportTask.getGenerationId();
    }

    protected void logStart(String processName) {
        logger.log(Level.INFO, defaultLog + processName + " started.");
    }

    protected void logProgress(String processName, Integer processedCount) {
        if (processedCount % logBatchCount == 0) {
            logger.log(Level.FINE, defaultLog + processName + " :  Processed Count - " + processedCount);
        }
    }

    protected void logError(String processName, Exception e) {
        if (e instanceof NullPointerException) {
            logger.log(Level.SEVERE, defaultLog + processName + " :  Null Pointer Exception Occurred.", e);
        } else {
            logger.log(Level.SEVERE, defaultLog + processName + " : " + e.getMessage(), e);
        }
    }

    protected void logEnd(String processName, Integer count, Long startTime, boolean success) {
        // A null count marks a step that has no total to report.
        if (count == null) {
            logger.log(Level.INFO, defaultLog + processName + " : Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime) + " : Success - " + success);
        } else {
            logger.log(Level.INFO, defaultLog + processName + " : Total Count - " + count + " : Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime) + " : Success - " + success);
        }
    }

    /**
     * Each typeId is the slot used by ObjectStatistics.addCount and getCount for that type.
     */
    public enum ObjectType {
        Unknown(0),
        Member(1),
        User(2),
        Guest(3),
        Group(4),
        Contact(5),
        Device(6),
        Owner(7),
        Site(8),
        List(9),
        Drive(10),
        ServicePrincipal(11);
        int typeId;

        private ObjectType(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }

        /**
         * Names match without regard to case, so "guest" gives Guest; null or any unmatched text
         * gives Unknown.
         */
        public static ObjectType getValue(String type) {
            for (ObjectType objectType : ObjectType.values()) {
                if (objectType.name().equalsIgnoreCase(type)) {
                    return objectType;
                }
            }
            return Unknown;
        }
    }

    @Override
    public void update() throws Exception {
        populateStatisticsData();
    }

    public void populateStatisticsData() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Statistics Update";
        logStart(processName);
        boolean success = true;
        try {
            CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration();
            cacheConfiguration.setKeyClass(Integer.class).setValueClass(ObjectStatistics.class);
            // Putting the report id and account id in the cache name keeps runs for different
            // reports or accounts in separate caches.
            this.cache = new IndexedDiskCache("STATISTICS_CACHE_" + reportTask.getReportId() + "_" + reportTask.getAccountId(), cacheConfiguration);
            populateStatisticsCache();
            processStatisticsCache();
            // Nulls are reset only after processStatisticsCache has written the rows, so the reset
            // sees the new data.
            resetNullValues();
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            // cache is still null if its constructor threw; otherwise its space is cleared whether
            // the run succeeded or failed.
            if (cache != null) {
                this.cache.clearCacheSpace();
            }
            logEnd(processName, null, startTime, success);
        }
    }

    private void populateStatisticsCache() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Cache Population";
        logStart(processName);
        boolean success = true;
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(this.memberShipKeyColumn.getTableAlias()));
            Criteria criteria = new Criteria(Column.getColumn(this.memberShipKeyColumn.getTableAlias(), "O365_ACCOUNT_ID"), this.reportTask.getAccountId(), QueryConstants.EQUAL);
            // With generationId 12, rows from generations 12, 13 and later are kept.
            if (this.generationId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(this.memberShipKeyColumn.getTableAlias(), "GENERATION_ID"), this.generationId, QueryConstants.GREATER_EQUAL));
            }
            query.setCriteria(criteria);
            for (Column column : this.memberShipTableColumns) {
                query.addSelectColumn(column);
            }
            if (this.memberShipDeletedColumn != null) {
                query.addSelectColumn(this.memberShipDeletedColumn);
            }
            // Grouping depends on this sort: all rows for one key must arrive together.
            query.addSortColumn(new SortColumn(this.memberShipKeyColumn, true));
            if (this.memberShipHashIdColumn != null) {
                query.addSortColumn(new SortColumn(this.memberShipHashIdColumn, true));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ObjectStatistics objectStats = null;
            String lastId = null;
            // Ranges here are 1-based.
            int startIndex = 1;
            boolean hasNext;
            do {
                // The loop stops after a page returns no rows, so one extra empty query always
                // runs. lastId and objectStats live outside the loop, so a key that spans two
                // pages keeps counting into the same object.
                hasNext = false;
                query.setRange(new Range(startIndex, recordsPerPage));
                startIndex += recordsPerPage;
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    hasNext = true;
                    count++;
                    logProgress(processName, count);
                    String id = dataSet.getAsString(this.memberShipKeyColumn.getColumnAlias());
                    // The first row for a key assigns it the next integer id; later rows reuse
                    // that id.
                    if (!this.lookup.containsKey(id)) {
                        this.lookup.put(id, ++this.lookupIndex);
                    }
                    int referenceId = this.lookup.get(id);
                    ObjectType objectType = getObjectType(dataSet);
                    // Rows are sorted by key, so a new key means the previous object's counts are complete
                    if (!id.equals(lastId)) {
                        // The previous key's object is stored only when a new key appears. It is
                        // null on the very first row.
                        if (objectStats != null) {
                            this.cache.setObject(objectStats.getIndex(), objectStats);
                            this.cache.indexField(objectStats.getIndex(), String.valueOf(objectStats.getId()));
                        }
                        int index = this.cache.getNextIndex();
                        objectStats = new ObjectStatistics(referenceId);
                        objectStats.setIndex(index);
                        lastId = id;
                    }
                    // Deleted rows still pass through the key-change logic above, so a key whose
                    // rows are all deleted ends up stored with zero counts.
                    if (this.memberShipDeletedColumn == null || !dataSet.getAsBoolean(this.memberShipDeletedColumn.getColumnAlias())) {
                        objectStats.addCount(objectType.getTypeId());
                    }
                    // Called for every row, deleted or not, after the counts are updated.
                    notifyStatisticsData(dataSet);
                }
                // Each page is closed before the next query runs; the finally block covers a page
                // left open by an exception.
                dataSet.close();
            } while (hasNext);
            // The last key never sees a key change, so it is stored here after the loop.
            if (objectStats != null) {
                this.cache.indexField(objectStats.getIndex(), String.valueOf(objectStats.getId()));
                this.cache.setObject(objectStats.getIndex(), objectStats);
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            DBUtil.safeClose(connection, dataSet);
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * By default the type comes from the MEMBER_TYPE value, so that column must be among the
     * selected columns unless a subclass overrides this.
     */
    protected ObjectType getObjectType(DataSet dataSet) throws Exception {
        return ObjectType.getValue(dataSet.getAsString("MEMBER_TYPE"));
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void notifyStatisticsData(DataSet dataSet) throws Exception {
    }

    private void processStatisticsCache() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Cache Processor";
        logStart(processName);
        boolean success = true;
        int count = 0;
        try {
            DBTable table = registerTable();
            CacheReader reader = this.cache.getCacheReader();
            while (reader.hasNext()) {
                count++;
                logProgress(processName, count);
                ObjectStatistics stats = (ObjectStatistics) reader.next();
                addStatistics(table, stats);
            }
            // The updater is closed and the table deregistered before its error flag is checked,
            // so a write failure surfaces here as an exception carrying the updater's message.
            FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) table.dbTableUpdater;
            fileToDBUpdater.close();
            dbQueue.deRegisterTableWithInstance(table.getInstanceId());
            if (fileToDBUpdater.isError()) {
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            logEnd(processName, count, startTime, success);
        }
    }

    private DBTable registerTable() {
        String tableName = this.objectKeyColumn.getTableAlias();
        // For report 7, account 3, table T and generation 12 this gives "7_3_T_REPORT_12".
        String instance = this.reportTask.getReportId() + "_" + this.reportTask.getAccountId() + "_" + tableName + "_REPORT_" + this.reportTask.getGenerationId();
        DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID", this.reportTask.getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID", this.reportTask.getAccountId());
        FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);
        List<DBTable.DBTableColumn> columns = new ArrayList<>();
        Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
        DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(this.objectKeyColumn.getColumnAlias());
        // The key column is typed NCHAR, and the account and count columns BIGINT. The list order
        // set here is the order addStatistics walks; count columns follow HashMap key order.
        dbTable.setColumnType(this.objectKeyColumn.getColumnAlias(), ColumnDataType.NCHAR);
        columns.add(dbTableColumn);
        dbTableColumn = dbTableColumnsMap.get("O365_ACCOUNT_ID");
        dbTable.setColumnType("O365_ACCOUNT_ID", ColumnDataType.BIGINT);
        columns.add(dbTableColumn);
        for (String columnName : this.columnVsType.keySet()) {
            dbTableColumn = dbTableColumnsMap.get(columnName);
            dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
            columns.add(dbTableColumn);
        }
        dbTable.setUpdatingColumn(columns);
        return dbTable;
    }

    private void addStatistics(DBTable table, ObjectStatistics stats) {
        // Turns the integer id back into the original key string.
        String id = this.lookup.getKey(stats.getId());
        List<DBTable.DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();
        // Sized to all table columns, so any column outside the updating list stays null in the
        // row.
        Object[] values = new Object[table.getColumns().size()];
        for (int j = 0; j < dbTableUpdatingColumns.size(); j++) {
            DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
            String columnName = dbTableColumn.getName();
            if (this.objectKeyColumn.getColumnAlias().equals(columnName)) {
                values[dbTableColumn.index] = id;
            } else if (columnName.equals("O365_ACCOUNT_ID")) {
                values[dbTableColumn.index] = reportTask.getAccountId();
            } else if (this.columnVsType.containsKey(columnName)) {
                values[dbTableColumn.index] = stats.getCount(this.columnVsType.get(columnName).getTypeId());
            }
        }
        // The row's guid is whatever value was placed in the primary-key column's slot, or null if
        // that column is not an updating column.
        Object guid = values[table.getPkDBColumn().index];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
        table.addRowDBUpdater(dbTableRow, guid);
    }

    private void resetNullValues() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Null Values Update";
        logStart(processName);
        boolean success = true;
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(this.objectKeyColumn.getTableAlias());
            Criteria updateCriteria = new Criteria(Column.getColumn(this.objectKeyColumn.getTableAlias(), "O365_ACCOUNT_ID"), this.reportTask.getAccountId(), QueryConstants.EQUAL);
            // Only the first count column in key order is tested for null. Every matching row of
            // the account then has all count columns set to 0. An empty columnVsType makes next()
            // throw NoSuchElementException.
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn(this.objectKeyColumn.getTableAlias(), this.columnVsType.keySet().iterator().next()), null, QueryConstants.EQUAL));
            updateQuery.setCriteria(updateCriteria);
            for (String columnName : this.columnVsType.keySet()) {
                updateQuery.setUpdateColumn(columnName, 0);
            }
            // The update covers every row of the account in the table, not only rows from this
            // generation.
            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            logEnd(processName, null, startTime, success);
        }
    }

    protected Long getLastSuccessfulGenerationId(Long reportId, int generationType) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        // Only generations whose status is SUCCESS or Started count.
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), new String[]{"SUCCESS", "Started"}, QueryConstants.IN, false));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), this.reportTask.getAccountId(), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), generationType, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        // Sorting by generation id descending and keeping one row returns the newest matching
        // generation.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));
        selectQuery.setRange(new Range(0, 1));
        selectQuery.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", new String[]{"REPORT_GENERATION_ID", "REPORT_GENERATION_VERSION"}));
        DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(selectQuery);
        // getRow returns nothing when no generation matches, in which case null is returned.
        Row row = dataObject.getRow("O365ReportGenerationDetails");
        return row == null ? null : (Long) row.get("REPORT_GENERATION_ID");
    }
}
