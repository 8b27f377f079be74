/*
 * Static helpers for the persistence layer and for plain JDBC: row counts, raw SQL execution with
 * numeric error codes, Row-to-JSON conversion, building and rewriting Criteria trees, and schema
 * maintenance such as cloning table definitions, creating and dropping temp tables, and renaming
 * keys, indexes and value generators. The static initializer picks the dialect-specific query
 * builder as soon as the class loads, and the SQL generator is fetched the first time it is
 * needed. Most JDBC helpers take a connection from RelationalAPI, run one statement and release
 * everything in finally through the safeClose overloads. Failures are mostly logged at INFO and
 * turned into a default result (0, false, null, -98 or -99) rather than thrown, except in methods
 * that declare throws. Table creation goes createTableIfMissing → createTableWithDiffKeys on
 * error; the second builds the table under a suffixed name through cloneTableDefiniton and then
 * renames it.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.io.Closeable;
import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: the builder, the generator, the logger and the date format are static
 * and shared by every caller.
 */
public class DBUtil {

    /**
     * Set once by getQueryBuilder, either from the static initializer or from the first caller; it
     * is public, so other code can read or replace it directly.
     */
    public static DBQueryBuilder dbQueryBuilder = null;
    public static SQLGenerator sqlGenerator = null;

    /**
     * Most methods here log through this logger; dropTable, createTempTable, encodeForSQL and the
     * table-creation trace lines use CommonConstants.logger instead.
     */
    public static Logger logger = Logger.getLogger("O365Logger");

    public static String getDBName() {
        return DBBaseQueryBuilder.dbName;
    }

    /**
     * Returns the database type string that getQueryBuilder compares against "mssql" to choose the
     * builder.
     */
    public static String getDBServer() {
        return DBBaseQueryBuilder.db;
    }

    /**
     * Double-checked creation under the class lock, so at most one builder is made. setDBProps
     * runs first because the choice below reads DBBaseQueryBuilder.db.
     */
    public static DBQueryBuilder getQueryBuilder() {
        if (dbQueryBuilder == null) {
            synchronized (DBUtil.class) {
                if (dbQueryBuilder == null) {
                    DBBaseQueryBuilder.setDBProps();
                    // The match ignores case, so "MSSQL" or "MsSql" selects the SQL Server
                    // builder; every other value, including an unexpected one, falls through to
                    // the Postgres builder.
                    if (DBBaseQueryBuilder.db.equalsIgnoreCase("mssql"))
                        dbQueryBuilder = new MsSQLQueryBuilder();
                    else
                        dbQueryBuilder = new PostgresQueryBuilder();

                }
            }
        }
        return dbQueryBuilder;
    }

    static {
        // Runs when the class loads, so setDBProps has already run and the builder exists before
        // any other member of this class is used.
        getQueryBuilder();
    }

    /**
     * Created on first use, also under the class lock; createTempTable relies on it to turn a
     * TableDefinition into CREATE TABLE text.
     */
    public static SQLGenerator getSqlGenerator() {
        if (sqlGenerator == null) {
            synchronized (DBUtil.class) {
                if (sqlGenerator == null) {
                    sqlGenerator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
                }
            }
        }
        return sqlGenerator;
    }

    /**
     * getCount.
     *
     * @param tableName
     * @param crit
     * @return Long
     */
    public static Long getCount(String tableName, Criteria crit) {
        Connection connection = null;
        DataSet dataSet = null;
        Long count = 0L;
        try {
            // Builds SELECT COUNT(*) FROM tableName with crit as the WHERE clause; the count
            // column has no table alias, so it renders as a bare *.
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            final Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // A COUNT query returns one row, so the loop keeps that row's value. If the query
            // fails, the method still returns 0, and callers cannot tell an empty table from an
            // error.
            while (dataSet.next()) {
                // The driver's value is read as Integer and widened to Long, so the result cannot
                // exceed the int range.
                count = Long.valueOf(((Integer) dataSet.getValue(1)).intValue());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * Qualifies each name (taken via toString) with tableName and keeps only the first copy of a
     * column, in input order. For example, ["ID","NAME","ID"] on table T gives [T.ID, T.NAME].
     * Duplicate detection depends on Column.equals.
     */
    public static ArrayList<Column> getSelectColumnList(final String tableName, final Object[] columnLists) {
        final ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
        for (int j = 0; j < columnLists.length; ++j) {
            final Column col = Column.getColumn(tableName, columnLists[j].toString());
            if (!addSelectColumnList.contains(col)) {
                addSelectColumnList.add(col);
            }
        }
        return addSelectColumnList;
    }

    /**
     * Runs the SQL text exactly as given, with no bind parameters. Any exception is saved instead
     * of thrown right away, so the statement and connection are closed first and the same
     * exception is then rethrown to the caller.
     */
    public static void executeQuery(final String query) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        Exception exception = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            stmt.execute();
        } catch (final Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            exception = ex;
        } finally {
            DBUtil.safeClose(null, stmt, conn);
            if (exception != null) {
                throw exception;
            }
        }
    }


    /**
     * Returns the driver's affected-row count. Any failure returns -99 instead, which is the same
     * failure code the three-argument executeQuery uses.
     */
    public static Integer executeUpdateQuery(final String query) {
        Connection conn = null;
        PreparedStatement stmt = null;
        Integer processedRow = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            processedRow = stmt.executeUpdate();
        } catch (final Exception ex) {
            processedRow = -99;
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            DBUtil.safeClose(null, stmt, conn);
        }
        return processedRow;
    }

    /**
     * Runs a query and returns the int in the first column of the last row read, which for a COUNT
     * query is the count. It returns 0 when there are no rows or the query fails.
     */
    public static int getCount(final String query) {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int processedRow = 0;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                processedRow = rs.getInt(1);
            }
        } catch (final Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
        return processedRow;
    }

    /**
     * Passes isRetry=false, so a deadlock or connection-limit failure is retried once.
     */
    public static int executeQuery(final String query, final Boolean isUpdate) {
        return executeQuery(query, isUpdate, false);
    }

    /**
     * When isUpdate is true, returns the affected-row count. Otherwise the result set is opened
     * and then closed unread in finally, and the method returns 0 on success.
     */
    public static int executeQuery(final String query, final Boolean isUpdate, boolean isRetry) {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int processedRow = 0;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            if (isUpdate) {
                processedRow = stmt.executeUpdate();
            } else {
                rs = stmt.executeQuery();
            }
            logger.log(Level.FINEST, "Success query: {0}", query);
        } catch (final Exception ex) {
            final String message = ex.getMessage();
            // Only the first attempt may retry, and a retry opens its own connection through the
            // recursive call. Example: a deadlock on the first call leads to one retry; if that
            // retry also deadlocks, isRetry is true and the call falls to the branches below,
            // normally returning -99.
            if (!isRetry && message != null && (message.contains("deadlock detected") || message.contains("too many clients already"))) {
                processedRow = executeQuery(query, isUpdate, true);
            } else if (message != null && (message.contains("duplicate key value violates unique constraint") || message.contains("Violation of PRIMARY KEY constraint"))) {
                logger.log(Level.FINEST, message);
                processedRow = -98;
            } else {
                logger.log(Level.INFO, "Failed query: {0}", query);
                processedRow = -99;
            }
            // Every failure path, including one that has just retried, also logs the full
            // exception at INFO.
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
        return processedRow;
    }

    /**
     * Closes the connection first, then each DataSet in order. With no DataSets, only the
     * connection is closed.
     */
    public static void safeClose(Connection connection, final DataSet... dataSets) {
        safeClose(connection);
        for (final DataSet dataSet : dataSets) {
            safeClose(dataSet);
        }
    }

    public static void safeClose(final ResultSet rs, final Statement stmt, final Connection con) {
        DBUtil.safeClose(rs, null, stmt, null, con);
    }

    /**
     * The closes are independent: each overload swallows its own exception, so one failed close
     * does not skip the ones after it. Any argument may be null.
     */
    public static void safeClose(final ResultSet rs, final DataSet ds, final Statement stmt, final PreparedStatement pStmt, final Connection con) {
        safeClose(rs);
        safeClose(stmt);
        safeClose(pStmt);
        safeClose(con);
        safeClose(ds);
    }

    /**
     * Counts rows using only the query's first table, its joins and its criteria. Select columns,
     * sorting, grouping and range are dropped. For example, a grouped query over A joined to B
     * with criteria c becomes SELECT COUNT(*) FROM A join B WHERE c, which counts matching rows,
     * not groups.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            final SelectQuery sq = new SelectQueryImpl(query.getTableList().get(0));
            for (final Join j : query.getJoins()) {
                sq.addJoin(j);
            }
            sq.setCriteria(query.getCriteria());
            final Column countColumn = new Column((String) null, "*");
            // The alias only names the column in the SQL; the value is read back by position 1.
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            safeClose(connection, dataSet);
        }
        return count;

    }

    /**
     * Counts exactly the rows the query would return, grouping and range included, by wrapping a
     * copy of it as the derived table COUNT_TABLE and counting over that. The copy comes from
     * clone, so the caller's query keeps its sort columns.
     */
    public static int getUnmodifiedQueryCount(final SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;

        try {
            final SelectQuery select = (SelectQuery) query.clone();
            // Sort columns are removed from the copy before wrapping. SQL Server rejects ORDER BY
            // inside a derived table unless TOP or OFFSET is also given, and ordering does not
            // change a count.
            final List list = select.getSortColumns();
            final Iterator<SortColumn> iterator = list.iterator();
            while (iterator.hasNext()) {
                final SortColumn sortColumn = iterator.next();
                select.removeSortColumn(sortColumn);
            }
            final DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", select);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            final SelectQuery sq = new SelectQueryImpl(derivedTable);
            final Column countColumn = new Column((String) null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        } catch (final Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * Keys are column names, and null values are skipped. If every value is null, the method
     * returns null instead of an empty object, so rowsToArrayOfObjects can contain null entries.
     */
    public static JSONObject rowToJson(final Row row) throws JSONException {
        final JSONObject json = new JSONObject();
        final List values = row.getValues();
        final List columns = row.getColumns();
        for (int i = 0; i < values.size(); ++i) {
            if (values.get(i) != null) {
                json.put(columns.get(i).toString(), values.get(i));
            }
        }
        return json.length() == 0 ? null : json;
    }

    /**
     * Copies only the named columns. org.json removes a key when put is given null, so a column
     * whose value is null ends up absent, or erases a key already in jsonObject.
     */
    public static void rowToJson(final Row row, final JSONObject jsonObject, final List<String> columns) throws JSONException {
        for (String column : columns) {
            jsonObject.put(column, row.get(column));
        }
    }

    /**
     * Works like the single-argument rowToJson but writes into the caller's object, overwriting
     * keys with the same name. It never returns null, even when every value is null.
     */
    public static void rowToJson(final Row row, final JSONObject jsonObject) throws JSONException {
        final List values = row.getValues();
        final List columns = row.getColumns();
        for (int i = 0; i < values.size(); ++i) {
            if (values.get(i) != null) {
                jsonObject.put(columns.get(i).toString(), values.get(i));
            }
        }
    }

    /**
     * Prefixes each key with the row's table name, e.g. "Users/NAME", so rows from several tables
     * can share one JSON object without key clashes.
     */
    public static void rowToJsonUsingAlias(final Row row, final JSONObject jsonObject) throws JSONException {
        final List values = row.getValues();
        final List columns = row.getColumns();
        for (int i = 0; i < values.size(); ++i) {
            if (values.get(i) != null) {
                jsonObject.put(row.getTableName() + "/" + columns.get(i).toString(), values.get(i));
            }
        }
    }

    /**
     * Skips null values and any column named in exceptColumns. The name check uses List.contains,
     * so it is case-sensitive.
     */
    public static void rowToJsonExceptColumn(final Row row, final JSONObject jsonObject, final List<String> exceptColumns) throws JSONException {
        final List values = row.getValues();
        final List columns = row.getColumns();
        for (int i = 0; i < values.size(); ++i) {
            if (values.get(i) != null && !exceptColumns.contains(columns.get(i).toString())) {
                jsonObject.put(columns.get(i).toString(), values.get(i));
            }
        }
    }

    /**
     * Accepts null and swallows any exception thrown by close, so it can be called for several
     * resources in a row inside finally.
     */
    public static void safeClose(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ex) {
                closeable = null;
            }
        }
    }

    /**
     * Same contract as the AutoCloseable overload, for java.io.Closeable resources.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ex) {
                closeable = null;
            }
        }
    }

    /**
     * Same contract for DataSet. This overload is chosen whenever the static type is DataSet, as
     * in the varargs safeClose above.
     */
    public static void safeClose(DataSet closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ex) {
                closeable = null;
            }
        }
    }

    /**
     * Sets the value and then checks it against the original value. The test is identity or
     * equals, so null to null counts as equal. In that equal case markAsDirty is called explicitly
     * so the column is still treated as changed; for a different value the method relies on set
     * alone.
     */
    public static void updateNewRowBlindly(Row row, String columnName, Object value) {
        int columnIndex = row.findColumn(columnName);
        row.set(columnIndex, value);
        final Object originalValue = row.getOriginalValue(columnIndex);
        if (originalValue == value || (originalValue != null && originalValue.equals(value))) {
            row.markAsDirty(columnIndex);
        }
    }

    /**
     * Collects the column's value from each row of the table, nulls included, with an unchecked
     * cast to T. It returns an immutable empty list when the DataObject is empty or reading fails,
     * and a mutable ArrayList otherwise.
     */
    public static <T> List<T> getColumnValuesAsArray(String table, String column, DataObject dataObject) {
        if (!dataObject.isEmpty()) {
            try {
                final Iterator iterator = dataObject.getRows(table);
                ArrayList<T> result = new ArrayList<>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Object object = row.get(column);
                    result.add((T) object);
                }
                return result;
            } catch (final Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Loads the matching rows with the full persistence and delegates to the DataObject overload.
     * A DataAccessException gives the same immutable empty list.
     */
    public static <T> List<T> getColumnValuesAsArray(final String table, final String column, final Criteria criteria) {
        try {
            final DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
            return getColumnValuesAsArray(table, column, dataObject);
        } catch (final DataAccessException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * It Will delete the rows matching the criteria.
     *
     */
    public static boolean deleteRows(final Criteria criteria) {
        try {
            final Persistence per = CommonUtil.getPersistence();
            // true only means the delete call did not throw; it does not show that any row
            // matched.
            per.delete(criteria);
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * It Will delete the rows matching the query.
     *
     */
    public static boolean deleteRows(final DeleteQuery deleteQuery) {
        try {
            final Persistence per = CommonUtil.getPersistence();
            // Same contract as the Criteria overload: true means no exception was thrown, not that
            // rows were removed.
            per.delete(deleteQuery);
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            return false;
        }
    }

    public static Criteria andCriteria(Criteria... lCriteria) {
        // The separator must be exactly " AND ", spaces included, because combineCriteria compares
        // it with equals.
        return combineCriteria(" AND ", lCriteria);
    }

    public static Criteria orCriteria(Criteria... lCriteria) {
        return combineCriteria(" OR ", lCriteria);
    }

    /**
     * Folds the non-null criteria from left to right and skips nulls, returning null when none are
     * given or all are null. Any separator other than exactly " AND " is treated as OR. For
     * example, (null, a, b) with " AND " gives a.and(b), and (a) alone is returned unchanged.
     */
    public static Criteria combineCriteria(String condition, Criteria... lCriteria) {
        Criteria resultCriteria = null;
        for (Criteria criteria : lCriteria) {
            if (criteria != null) {
                if (resultCriteria == null) {
                    resultCriteria = criteria;
                } else {
                    if (condition.equals(" AND ")) {
                        resultCriteria = resultCriteria.and(criteria);
                    } else {
                        resultCriteria = resultCriteria.or(criteria);
                    }
                }
            }
        }
        return resultCriteria;
    }

    /**
     * true for a null value or a String made only of whitespace. Non-string values such as 0 or
     * false are never treated as empty.
     */
    public static boolean isEmptyValue(DataSet dataSet, String column) throws SQLException {
        return dataSet.getValue(column) == null || (dataSet.getValue(column) instanceof String && StringUtils.isBlank(dataSet.getValue(column).toString()));
    }

    /**
     * @return The full do of the table
     */
    public static DataObject getAllRowsAsDo(String tableName) {
        try {
            Persistence persistenceLite = CommonUtil.getPersistenceLite();
            // A null Criteria loads every row of the table through the lite persistence. On
            // failure the method returns null, not an empty DataObject, so callers must check for
            // null.
            return persistenceLite.get(tableName, (Criteria) null);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Looks for an existing row in the DataObject, using rowToAdd as the match. It adds the row
     * and returns true when nothing matches, and otherwise updates the row and returns false. Only
     * the in-memory DataObject changes; nothing is written until it is persisted. Null arguments
     * throw NullPointerException from Preconditions.
     */
    public static boolean addOrUpdateRow(DataObject dataObject, Row rowToAdd) throws DataAccessException {
        Preconditions.checkNotNull(rowToAdd);
        Preconditions.checkNotNull(dataObject);

        Row oldRow = dataObject.getRow(rowToAdd.getTableName(), rowToAdd);
        if (oldRow == null) {
            dataObject.addRow(rowToAdd);
            return true;
        } else {
            dataObject.updateRow(rowToAdd);
            return false;
        }
    }

    public static Object addArchivePolicy(String policyName, String tableName, String criteria, Long threshold) throws Exception {
        // Loads every existing ArchivePolicy row so the new row is persisted together with them in
        // the single add call below.
        DataObject dataObject = CommonUtil.getPersistence().get("ArchivePolicy", (Criteria) null);
        Row archivePolicyRow = new Row("ArchivePolicy");

        archivePolicyRow.set("ARCHIVE_POLICY_NAME", policyName);
        archivePolicyRow.set("TABLENAME", tableName);
        archivePolicyRow.set("THRESHOLD", threshold);
        archivePolicyRow.set("CRITERIA_STRING", criteria);

        // The id is read before the row is persisted. At that point it holds a UniqueValueHolder,
        // not a number, and that holder object is what gets returned; the cast throws if the
        // column holds anything else.
        UniqueValueHolder archivePolicyId = (UniqueValueHolder) archivePolicyRow.get("ARCHIVE_POLICY_ID");

        dataObject.addRow(archivePolicyRow);
        CommonUtil.getPersistence().add(dataObject);

        return archivePolicyId;
    }

    /**
     * Renames through the lite persistence's alterTable and returns false if anything throws.
     */
    public static boolean renameTable(String tableName, String newTableName) {
        boolean isSuccess = false;
        try {
            AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
            alterTableQuery.renameTable(newTableName);
            CommonUtil.getPersistenceLite().alterTable(alterTableQuery);
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    public static boolean modifyPKName(String tableName, PrimaryKeyDefinition pkDef, String oldPKName, String newPKName) {
        boolean isSuccess = false;
        try {
            AlterTableQuery alterPk = new AlterTableQueryImpl(tableName);
            // The caller's pkDef is renamed before the alter runs, so it keeps newPKName even when
            // the alter fails and this method returns false.
            pkDef.setName(newPKName);
            alterPk.modifyPrimaryKey(oldPKName, pkDef);
            CommonUtil.getPersistenceLite().alterTable(alterPk);
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    /**
     * Each definition is cloned before being renamed tableName_FK0, tableName_FK1 and so on in
     * list order, so the caller's list is unchanged. All keys go in one alter. A null or empty
     * list returns true without touching the table.
     */
    public static boolean addForeignKeys(String tableName, List<ForeignKeyDefinition> fkList) {
        boolean isSuccess = false;
        try {
            if (fkList != null && !fkList.isEmpty()) {
                final AlterTableQuery addConstraintsQuery = new AlterTableQueryImpl(tableName);
                int i = 0;
                for (ForeignKeyDefinition fkDef : fkList) {
                    ForeignKeyDefinition newFkDef = (ForeignKeyDefinition) fkDef.clone();
                    newFkDef.setName(tableName + "_FK" + i);
                    addConstraintsQuery.addForeignKey(newFkDef);
                    i++;
                }
                CommonUtil.getPersistenceLite().alterTable(addConstraintsQuery);
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    public static boolean modifyConstraintKeys(String tableName, String column, String newName) {
        boolean isSuccess = false;
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            tableDefinition.getColumnDefinitionByName(column);
            List fkList = tableDefinition.getForeignKeyList();
            // Returns true whenever nothing throws, including when the table definition has no
            // foreign keys at all.
            if (fkList != null && !fkList.isEmpty()) {
                Iterator iterator = fkList.iterator();
                AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
                while (iterator.hasNext()) {
                    ForeignKeyDefinition fkDef = (ForeignKeyDefinition) iterator.next();
                    fkDef.setName(newName + "_FK");
                    removeQuery.modifyForeignKey(fkDef);
                }
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    /**
     * Drops the keys by their current names in a single alter. A null or empty list counts as
     * success.
     */
    public static boolean dropForeignKeys(String tableName, List<ForeignKeyDefinition> fkList) {
        boolean isSuccess = false;
        try {
            if (fkList != null && !fkList.isEmpty()) {
                final AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
                for (ForeignKeyDefinition fkDef : fkList) {
                    removeQuery.removeForeignKey(fkDef.getName());
                }
                CommonUtil.getPersistenceLite().alterTable(removeQuery);
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    /**
     * Same scheme as addForeignKeys, with the names tableName_UK0, tableName_UK1 and so on taken
     * from clones of the given definitions.
     */
    public static boolean addUniqueKeys(String tableName, List<UniqueKeyDefinition> ukList) {
        boolean isSuccess = false;
        try {
            if (ukList != null && !ukList.isEmpty()) {
                final AlterTableQuery addConstraintsQuery = new AlterTableQueryImpl(tableName);
                int i = 0;
                for (UniqueKeyDefinition ukDef : ukList) {
                    UniqueKeyDefinition uniqueKeyDefinition = (UniqueKeyDefinition) ukDef.clone();
                    uniqueKeyDefinition.setName(tableName + "_UK" + i);
                    addConstraintsQuery.addUniqueKey(uniqueKeyDefinition);
                    i++;
                }
                CommonUtil.getPersistenceLite().alterTable(addConstraintsQuery);
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }


    /**
     * Drops each unique key by its current name in one alter; a null or empty list returns true.
     */
    public static boolean dropUniqueKeys(String tableName, List<UniqueKeyDefinition> ukList) {
        boolean isSuccess = false;
        try {
            if (ukList != null && !ukList.isEmpty()) {
                final AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
                for (UniqueKeyDefinition ukDef : ukList) {
                    removeQuery.removeUniqueKey(ukDef.getName());
                }
                CommonUtil.getPersistenceLite().alterTable(removeQuery);
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    /**
     * Clones and renames the indexes tableName_index0, tableName_index1 and so on, then adds them
     * all in one alter; a null or empty list returns true.
     */
    public static boolean addIndexes(String tableName, List<IndexDefinition> indexList) {
        boolean isSuccess = false;
        try {
            if (indexList != null && !indexList.isEmpty()) {
                final AlterTableQuery addConstraintsQuery = new AlterTableQueryImpl(tableName);
                int i = 0;
                for (IndexDefinition idxDef : indexList) {
                    IndexDefinition indexDefinition = (IndexDefinition) idxDef.clone();
                    indexDefinition.setName(tableName + "_index" + i);
                    addConstraintsQuery.addIndex(indexDefinition);
                    i++;
                }
                CommonUtil.getPersistenceLite().alterTable(addConstraintsQuery);
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    /**
     * Drops each index by name in one alter; a null or empty list returns true.
     */
    public static boolean dropIndexes(String tableName, List<IndexDefinition> indexList) {
        boolean isSuccess = false;
        try {
            if (indexList != null && !indexList.isEmpty()) {
                final AlterTableQuery removeQuery = new AlterTableQueryImpl(tableName);
                for (IndexDefinition idxDef : indexList) {
                    removeQuery.dropIndex(idxDef.getName());
                }
                CommonUtil.getPersistenceLite().alterTable(removeQuery);
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    /**
     * The table name is concatenated straight into DROP TABLE. A failure, for example a missing
     * table, is logged and not rethrown, so callers such as deleteTempTables go on to the next
     * table.
     */
    public static void dropTable(final String tableName) {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            final String delQuery = "drop table " + tableName;
            stmt = conn.prepareStatement(delQuery);
            stmt.executeUpdate();
            CommonConstants.logger.log(Level.FINEST, "Dropped table {0}", tableName);
        } catch (final Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            safeClose(rs, stmt, conn);
        }
    }

    /**
     * Clones every part: primary key, foreign keys, unique keys and indexes.
     */
    public static TableDefinition cloneTableDefiniton(String table, String cloneTableName, TableDefinition tableDefinition) throws Exception {
        return cloneTableDefiniton(table, cloneTableName, tableDefinition, true, true, true, true);
    }

    public static TableDefinition cloneTableDefiniton(String table, String cloneTableName, TableDefinition tableDefinition, boolean includePK, boolean cloneFK, boolean cloneUniqueKeys, boolean cloneIndexes)
            throws Exception {
        // The source definition is resolved in this order: the one passed in, then the metadata
        // registry, then a data-dictionary XML under server.home. The XML is report-result-dd.xml,
        // or profile-configuration-dd.xml when the table is O365AlertMessages.
        if (tableDefinition == null) {
            tableDefinition = MetaDataUtil.getTableDefinitionByName(table);
            if (tableDefinition == null) {
                String ddPath = System.getProperty("server.home") + "\\conf\\o365\\reports\\report-result-dd.xml";
                if (table.equalsIgnoreCase("O365AlertMessages")) {
                    ddPath = System.getProperty("server.home") + "\\conf\\o365\\profiles\\profile-configuration-dd.xml";
                }
                File file = new File(ddPath);
                DataDictionary dataDictionary = DataDictionaryParser.getDataDictionary(file.toURI().toURL());
                tableDefinition = dataDictionary.getTableDefinitionByName(table);
            }

        }
        // A null clone name makes the copy keep the source table's name.
        if (cloneTableName == null) {
            cloneTableName = tableDefinition.getTableName();
        }
        TableDefinition newTableDef = new TableDefinition();
        newTableDef.setTableName(cloneTableName);
        newTableDef.setDescription(tableDefinition.getDescription());
        newTableDef.setDisplayName(cloneTableName);
        newTableDef.setModuleName(tableDefinition.getModuleName());
        // The new definition carries createTable=true, and its display name is the clone name
        // rather than the source's display name.
        newTableDef.setCreateTable(true);
        List<ColumnDefinition> columns;
        if ((columns = tableDefinition.getColumnList()) != null) {
            for (ColumnDefinition definition : columns) {
                ColumnDefinition columnDefinition = (ColumnDefinition) definition.clone();
                columnDefinition.setTableName(cloneTableName);
                // A column with a generator gets a new generator named clone.COLUMN that copies
                // the source's class and type. This keeps the copy from sharing the source table's
                // generator, and it matches the "table.column" naming that getNextSequenceValue
                // looks up. Example: column ID of clone Rep_o365temp_7123 gets generator
                // "Rep_o365temp_7123.ID".
                UniqueValueGeneration uniqueValueGeneration = columnDefinition.getUniqueValueGeneration();
                if (uniqueValueGeneration != null) {
                    UniqueValueGeneration uniqueValueGeneration1 = new UniqueValueGeneration();
                    uniqueValueGeneration1.setGeneratorName(cloneTableName + "." + columnDefinition.getColumnName());
                    uniqueValueGeneration1.setGeneratorClass(uniqueValueGeneration.getGeneratorClass());
                    uniqueValueGeneration1.setGeneratorType(uniqueValueGeneration.getGeneratorType());
                    columnDefinition.setUniqueValueGeneration(uniqueValueGeneration1);
                }
                newTableDef.addColumnDefinition(columnDefinition);
            }
        }
        if (includePK) {
            // The cloned primary key is renamed clone_PK and pointed at the clone table.
            PrimaryKeyDefinition pkDef = (PrimaryKeyDefinition) tableDefinition.getPrimaryKey().clone();
            if (pkDef != null) {
                pkDef.setName(cloneTableName + "_PK");
                pkDef.setTableName(cloneTableName);
            }
            newTableDef.setPrimaryKey(pkDef);
        }
        if (cloneFK) {
            List<ForeignKeyDefinition> fkList = tableDefinition.getForeignKeyList();
            if (fkList != null) {
                int i = 0;
                // The index i counts only keys that were actually cloned, giving clone_FK0,
                // clone_FK1 and so on. The clone becomes the slave table, and the master side of
                // each key is left as it was.
                for (ForeignKeyDefinition definition : fkList) {
                    ForeignKeyDefinition fkDef = (ForeignKeyDefinition) definition.clone();
                    if (fkDef != null) {
                        fkDef.setName(cloneTableName + "_FK" + i);
                        fkDef.setSlaveTableName(cloneTableName);
                        newTableDef.addForeignKey(fkDef);
                        i++;
                    }
                }
            }
        }
        // Unique keys and indexes are cloned, renamed and added to the new definition.
        if (cloneUniqueKeys) {
            List<UniqueKeyDefinition> ukList = tableDefinition.getUniqueKeys();
            if (ukList != null) {
                int i = 0;
                for (UniqueKeyDefinition definition : ukList) {
                    UniqueKeyDefinition ukDef = (UniqueKeyDefinition) definition.clone();
                    if (ukDef != null) {
                        // Unique keys are renamed clone_UK<i>; unlike the primary and foreign
                        // keys, no table name is set on them here.
                        ukDef.setName(cloneTableName + "_UK" + i);
                        newTableDef.addUniqueKey(ukDef);
                        i++;
                    }
                }
            }
        }
        if (cloneIndexes) {
            List<IndexDefinition> idxDefList = tableDefinition.getIndexes();
            if (idxDefList != null) {
                int i = 0;
                for (IndexDefinition definition : idxDefList) {
                    IndexDefinition idxDef = (IndexDefinition) definition.clone();
                    if (idxDef != null) {
                        idxDef.getName();
                        // Indexes are numbered the same way, as clone_index0, clone_index1 and so
                        // on.
                        idxDef.setName(cloneTableName + "_index" + i);
                        newTableDef.addIndex(idxDef);
                        i++;
                    }
                }
            }
        }
        return newTableDef;
    }

    /**
     * Asks the DB adapter for the tables in the configured database and reports whether tableName
     * is absent. The match is exact and case-sensitive. On failure it returns false, meaning "not
     * missing", so callers then skip creating the table.
     */
    public static boolean isDBTableMissing(final String tableName) {
        Connection conn = null;
        ResultSet rs = null;
        Statement stm = null;
        try {
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            stm = conn.createStatement();
            final List tables = relationalAPI.getDBAdapter().getTables(conn, DBBaseQueryBuilder.getDBName());
            return !tables.contains(tableName);
        } catch (final Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            DBUtil.safeClose(rs, stm, conn);
        }
        return false;
    }

    public static String createTempTable(String tableName) throws Exception {
       // Public entry point; it allows one retry with a new name.
       return createTempTable(tableName, false);
    }

    /**
     * The temp table copies only the source table's columns: no primary key, foreign keys, unique
     * keys or indexes. It is created by running the generator's CREATE TABLE text directly, not
     * through Persistence.createTable.
     */
    private static String createTempTable(String tableName, boolean retry)
     throws Exception {
        String tempTableName = null;
        try {
            final TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            // nextInt(31) already returns 0 to 30, so the % 100 leaves the value unchanged.
            // Example: table "Rep", rand 17 and nanoTime 123456 give "Rep_o365temp_17123456". The
            // "_o365temp_" part is what deleteTempTables later matches.
            int rand = new SecureRandom().nextInt(31) % 100;
            TableDefinition tableDefinition = cloneTableDefiniton(tableName, tableName + "_o365temp_" + rand + System.nanoTime(), definition, false, false, false, false);

            String sqlForCreateTable = getSqlGenerator().getSQLForCreateTable(tableDefinition);
            tempTableName = tableDefinition.getTableName();
            DBUtil.executeQuery(sqlForCreateTable);
            CommonConstants.logger.log(Level.FINEST, "Temp table {0} created", tempTableName);
            return tempTableName;
        } catch (final Exception e) {
            CommonConstants.logger.log(Level.FINEST, "Temp table {0} creation error", tempTableName);
            // The first failure retries once with a new random and nano-time suffix. A second
            // failure is wrapped in a new Exception and thrown. tempTableName is still null in the
            // log if the clone step itself failed.
            if (retry) {
                throw new Exception(e);
            }
            CommonConstants.logger.log(Level.FINEST, "Retrying table {0}",tableName);
            return createTempTable(tableName, true);
        }

    }

    public static void createTableIfMissing(String tableName) {
        try {
            // Creates the table only if three checks all say it is missing: no metadata
            // definition, no TableDetails row, and no table in the database. It then loads the
            // definition from the data-dictionary XML and creates it under module "o365".
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (definition == null) {
                // Table missing
                logger.log(Level.INFO, "Table missing " + tableName);
                if (DBUtil.isMickeyTableMissing(tableName)) {
                    if (DBUtil.isDBTableMissing(tableName)) {
                        String ddPath = System.getProperty("server.home") + "\\conf\\o365\\reports\\report-result-dd.xml";
                        if (tableName.equalsIgnoreCase("O365AlertMessages")) {
                            ddPath = System.getProperty("server.home") + "\\conf\\o365\\profiles\\profile-configuration-dd.xml";
                        }
                        File file = new File(ddPath);
                        DataDictionary dataDictionary = DataDictionaryParser.getDataDictionary(file.toURI().toURL());
                        TableDefinition tableDefinition = dataDictionary.getTableDefinitionByName(tableName);
                        CommonUtil.getPersistence().createTable("o365", tableDefinition);
                        logger.log(Level.INFO, "Table created {0}", tableName);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including from createTable, falls back to createTableWithDiffKeys,
            // which runs the same missing checks again.
            logger.log(Level.INFO, ex.getMessage(), ex);
            createTableWithDiffKeys(tableName);
        }
    }

    public static void createTableWithDiffKeys(String tableName) {
        try {
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (definition == null) {
                // Table missing
                logger.log(Level.INFO, "Table missing " + tableName);
                if (DBUtil.isMickeyTableMissing(tableName)) {
                    if (DBUtil.isDBTableMissing(tableName)) {
                        String ddPath = System.getProperty("server.home") + "\\conf\\o365\\reports\\report-result-dd.xml";
                        if (tableName.equalsIgnoreCase("O365AlertMessages")) {
                            ddPath = System.getProperty("server.home") + "\\conf\\o365\\profiles\\profile-configuration-dd.xml";
                        }
                        File file = new File(ddPath);
                        DataDictionary dataDictionary = DataDictionaryParser.getDataDictionary(file.toURI().toURL());
                        TableDefinition tableDefinition = dataDictionary.getTableDefinitionByName(tableName);
                        // The table is first created under tableName_<millis>, so its key, index
                        // and generator names are built from that suffixed name, and then it is
                        // renamed to tableName. The table ends up with the right name, while those
                        // key names still carry the suffix, e.g. Rep_<millis>_PK on table Rep.
                        TableDefinition tableDefinition1 = cloneTableDefiniton(tableName, tableName + "_" + System.currentTimeMillis(), tableDefinition);
                        CommonUtil.getPersistence().createTable("o365", tableDefinition1);
                        DBUtil.renameTable(tableDefinition1.getTableName(), tableName);
                        logger.log(Level.INFO, "Table created {0} with different keys", tableName);
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * For each column that has a generator, clones the column definition, renames the generator to
     * newTableName.COLUMN and queues a modifyColumn. The alter runs only when at least one column
     * has a generator. The method returns true also for a null or empty column list.
     */
    public static boolean renameUVHGenerators(String newTableName, List<ColumnDefinition> columnList) {
        boolean isSuccess = false;
        try {
            if (columnList != null && !columnList.isEmpty()) {
                AlterTableQuery modUVHGenName = new AlterTableQueryImpl(newTableName);
                boolean hasUVH = false;
                for (ColumnDefinition _columnDefinition : columnList) {
                    ColumnDefinition columnDefinition = (ColumnDefinition) _columnDefinition.clone();
                    UniqueValueGeneration uvhGen = columnDefinition.getUniqueValueGeneration();
                    if (uvhGen != null) {
                        hasUVH = true;
                        uvhGen.setGeneratorName(newTableName + "." + columnDefinition.getColumnName());
                        modUVHGenName.modifyColumn(columnDefinition.getColumnName(), columnDefinition);
                    }
                }
                if (hasUVH) {
                    CommonUtil.getPersistence().alterTable(modUVHGenName);
                }
            }
            isSuccess = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return isSuccess;
    }

    public static boolean createNewTable(TableDefinition clonedTableDefinition) {
        boolean isSuccess = false;
        try {
            // The table is created in the module recorded on the definition. Failures return false
            // and are not rethrown.
            CommonUtil.getPersistence().createTable(clonedTableDefinition.getModuleName(), clonedTableDefinition);
            isSuccess = true;
        } catch (DataAccessException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (SQLException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return isSuccess;

    }

    public static boolean isMickeyTableMissing(String tableName) {
        boolean retVal = false;
        try {
            // Any lookup failure returns false, meaning "not missing".
            Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            // true only when the TableDetails lookup succeeds and finds no row with this
            // TABLE_NAME.
            DataObject dataObject = CommonUtil.getPersistence().get("TableDetails", criteria);
            if (dataObject.isEmpty()) {
                retVal = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return retVal;
    }

    /**
     * Reads at most one row (Range(1,1)) sorted by the first primary-key column, which it gets
     * from a throwaway Row built for the table. It returns true or false, or null on any failure,
     * such as a table with no primary key or an unknown table name.
     */
    public static Boolean isTableEmpty(String table) {

        Boolean isEmtpy = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Range range = new Range(1, 1);

            Row r = new Row(table);
            SortColumn sortColumn = new SortColumn(Column.getColumn(table, r.getPKColumns().get(0)), true);

            selectQuery.addSortColumn(sortColumn);
            selectQuery.setRange(range);

            Persistence p = CommonUtil.getPersistenceLite();
            DataObject dataObject = p.get(selectQuery);

            isEmtpy = dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return isEmtpy;
    }

    public static void validateTableKeys(String newTableName) {
        try {

            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(newTableName);
            PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
            // The primary key is renamed only when its name differs from newTableName_PK, ignoring
            // case.
            if (!pkDef.getName().toLowerCase().equalsIgnoreCase((newTableName + "_PK").toLowerCase())) {
                modifyPKName(newTableName, pkDef, pkDef.getName(), newTableName + "_PK");
            }

            List<ForeignKeyDefinition> fkKeys = tableDefinition.getForeignKeyList();
            if (fkKeys != null) {
                List<ForeignKeyDefinition> modFKkeys = new ArrayList<ForeignKeyDefinition>();
                for (ForeignKeyDefinition key : fkKeys) {
                    // A key counts as correctly named when its name contains the table name,
                    // ignoring case; the remaining keys are collected to be renamed.
                    if (key != null && !key.getName().toLowerCase().contains(newTableName.toLowerCase())) {
                        modFKkeys.add(key);
                    }
                }

                if (modFKkeys.size() > 0) {
                    // All keys are dropped by their current names before any renaming, because the
                    // drop needs the names that exist in the database. addForeignKeys then renames
                    // its clones newTableName_FK0, newTableName_FK1 and so on, so those are the
                    // final names whatever the loop in between produced.
                    dropForeignKeys(newTableName, fkKeys);
                    for (ForeignKeyDefinition modkey : modFKkeys) {
                        // Keeps the text from the first underscore on. Example: "Old_FK0" on table
                        // "Rep" becomes "Rep" + "_" + "_FK0" = "Rep__FK0".
                        modkey.setName(newTableName + "_" + modkey.getName().substring(modkey.getName().indexOf("_")));
                    }
                    addForeignKeys(newTableName, fkKeys);
                }
            }
            List<UniqueKeyDefinition> ukeys = tableDefinition.getUniqueKeys();
            if (ukeys != null) {
                List<UniqueKeyDefinition> modUkeys = new ArrayList<UniqueKeyDefinition>();

                for (UniqueKeyDefinition key : ukeys) {
                    if (key != null && !key.getName().toLowerCase().contains(newTableName.toLowerCase())) {
                        modUkeys.add(key);
                    }
                }
                if (modUkeys.size() > 0) {
                    // Same drop-then-re-add sequence for unique keys; addUniqueKeys renames them
                    // newTableName_UK<i>.
                    dropUniqueKeys(newTableName, ukeys);
                    for (UniqueKeyDefinition modkey : modUkeys) {

                        modkey.setName(newTableName + "_" + modkey.getName().substring(modkey.getName().indexOf("_")));
                    }
                    addUniqueKeys(newTableName, ukeys);
                }
            }
            List<IndexDefinition> indexkeys = tableDefinition.getIndexes();

            if (indexkeys != null) {
                List<IndexDefinition> modIndexkeys = new ArrayList<IndexDefinition>();

                for (IndexDefinition key : indexkeys) {
                    if (key != null && !key.getName().toLowerCase().contains(newTableName.toLowerCase())) {
                        modIndexkeys.add(key);
                    }
                }
                if (modIndexkeys.size() > 0) {
                    // Same sequence for indexes; addIndexes renames them newTableName_index<i>.
                    dropIndexes(newTableName, indexkeys);
                    for (IndexDefinition modkey : modIndexkeys) {
                        modkey.setName(newTableName + "_" + modkey.getName().substring(modkey.getName().indexOf("_")));
                    }
                    addIndexes(newTableName, indexkeys);
                }

            }
            // Generators are renamed last, to newTableName.COLUMN, matching the names
            // cloneTableDefiniton gives cloned tables.
            renameUVHGenerators(newTableName, tableDefinition.getColumnList());

        } catch (MetaDataException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    public static JSONArray rowsToArrayOfObjects(Iterator<Row> rows) throws JSONException {
        JSONArray array = new JSONArray();
        while (rows.hasNext()) {
            Row r = rows.next();
            // Each rowToJson result is appended as returned, so a row whose values are all null
            // becomes a null entry.
            array.put(DBUtil.rowToJson(r));
        }
        return array;
    }

    /**
     * All reads and edits go to a clone, so the caller's query is left unchanged. The base table
     * is the first table in the list, and criteria, sort columns, range and joins are carried
     * over. When a GROUP BY exists, its columns become both the group-by columns and the select
     * columns, and the original select columns are dropped.
     */
    public static DBQuery selectQueryToDBQuery(SelectQuery selectQuery) throws QueryConstructionException {
        SelectQuery clone = (SelectQuery) selectQuery.clone();
        List<Table> tables = clone.getTableList();

        DBQuery dbQuery = new DBQuery();
        dbQuery.setBaseTable(tables.get(0).getTableName());
        dbQuery.setCriteria(clone.getCriteria());
        if (clone.getSortColumns().size() > 0) {
            dbQuery.addSortColumns(clone.getSortColumns());
        }
        if (clone.getRange() != null) {
            dbQuery.setRange(clone.getRange());
        }
        if (clone.getGroupByClause() != null) {
            GroupByClause groupByClause = clone.getGroupByClause();

            ArrayList<Column> columns = (ArrayList<Column>) groupByClause.getGroupByColumns();
            dbQuery.setGroupByColumns(columns);
            dbQuery.setColumns(columns);
            clone.setGroupByClause(null);
            dbQuery.setGroupBy(true);

        } else if (clone.getSelectColumns().size() > 0) {
            dbQuery.setColumns((ArrayList<Column>) clone.getSelectColumns());
        }

        // When the DBQuery reports its primary key as absent, the base table's primary-key column
        // is added to the clone's selection.
        if (!dbQuery.isPkpresent()) {
            dbQuery.getPKColumn();
            clone.addSelectColumn(Column.getColumn(dbQuery.getBaseTable(), dbQuery.getPKColumn()));
        }
        if (clone.getJoins().size() > 0) {
            dbQuery.setJoins(clone.getJoins());
        }

        clone.setRange((com.adventnet.ds.query.Range) null);
        for (SortColumn sortColumn : (ArrayList<SortColumn>) clone.getSortColumns()) {
            clone.removeSortColumn(sortColumn);
        }
        return dbQuery;
    }

    /**
     * The reverse mapping: base table, columns, sort columns and joins, plus a GroupByClause only
     * when isGroupBy is set, then range and criteria. Tables other than the base table return only
     * through the joins.
     */
    public static SelectQuery dbQueryToSelectQuery(DBQuery dbQuery) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(dbQuery.getBaseTable()));
        sq.addSelectColumns(dbQuery.getColumns());
        sq.addSortColumns(dbQuery.getSortColumns());
        for (Join join : dbQuery.getJoins()) {
            sq.addJoin(join);
        }
        if (dbQuery.isGroupBy) {
            GroupByClause group = new GroupByClause(dbQuery.getGroupByColumns());
            sq.setGroupByClause(group);
        }
        sq.setRange(dbQuery.getRange());
        sq.setCriteria(dbQuery.getCriteria());
        return sq;
    }

    public static Column getSubStringColumn(final Column orgColumn, final String str) {
        final Function chatIndex = Column.createFunction("CHARINDEX", new Object[]{str, orgColumn});
        chatIndex.setDataType("NCHAR");
        chatIndex.setColumnAlias((orgColumn.getColumnAlias() != null) ? orgColumn.getColumnAlias() : orgColumn.getColumnName());
        final Column substringColumn = Column.createFunction("SUBSTRING", new Object[]{orgColumn, 0, chatIndex});
        substringColumn.setDataType("NCHAR");
        substringColumn.setColumnAlias(chatIndex.getColumnAlias());
        return substringColumn;
    }

    /**
     * Wraps the column in UPPER and keeps its alias, or its name when there is no alias, so the
     * result key stays the same.
     */
    public static Column toUpperCase(final Column orgColumn) {
        final Column column = Column.createFunction("UPPER", new Object[]{orgColumn});
        column.setDataType("NCHAR");
        column.setColumnAlias((orgColumn.getColumnAlias() != null) ? orgColumn.getColumnAlias() : orgColumn.getColumnName());
        return column;
    }

    /**
     * Same as toUpperCase but with LOWER; the alias is carried over the same way.
     */
    public static Column toLowerCase(final Column orgColumn) {
        final Column column = Column.createFunction("LOWER", new Object[]{orgColumn});
        column.setDataType("NCHAR");
        column.setColumnAlias((orgColumn.getColumnAlias() != null) ? orgColumn.getColumnAlias() : orgColumn.getColumnName());
        return column;
    }

    /**
     * false for the BH_DAY_OF_WEEK and BH_MINUTE_OF_DAY data types, and for THRESHOLD_PROPERTIES,
     * THRESHOLD_EVENT_ID and ALERT_TYPE when the table alias is O365AlertMessages (names compared
     * ignoring case). true for everything else.
     */
    public static boolean isValidDBColumn(final DBColumn column) {
        return column.getColumnDataType() != ColumnDataType.BH_DAY_OF_WEEK && column.getColumnDataType() != ColumnDataType.BH_MINUTE_OF_DAY && (!column.getTableAlias().equalsIgnoreCase("O365AlertMessages") || (!column.getColumnName().equalsIgnoreCase("THRESHOLD_PROPERTIES") && !column.getColumnName().equalsIgnoreCase("THRESHOLD_EVENT_ID") && !column.getColumnName().equalsIgnoreCase("ALERT_TYPE")));
    }

    /**
     * Only BIGINT columns are accepted, so dataType is always "BIGINT" by the time it is computed.
     * The generator is found, or created, under "tableAlias.COLUMN", the same naming
     * cloneTableDefiniton gives to copied generators.
     */
    public static Object getNextSequenceValue(final DBColumn column) throws Exception {
        if (column.getColumnDataType() == null) {
            throw new Exception("Data Type not Available");
        }
        if (!column.getColumnDataType().isBigIntColumn()) {
            throw new Exception("Unsupported DataType");
        }
        String generatorName = column.getTableAlias() + "." + column.getColumnName();
        String dataType = (column.getColumnDataType().isBigIntColumn()) ? "BIGINT" : "INTEGER";
        SequenceGenerator seqGenerator = SequenceGeneratorRepository.getOrCreate(generatorName, dataType);
        return seqGenerator.nextValue();
    }

    private static SimpleDateFormat dbDateFormat;

    /**
     * Created on the first call without locking; every later caller gets that same instance.
     */
    public static SimpleDateFormat getDBDateFormat() {
        if (dbDateFormat == null) {
            dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dbDateFormat;
    }

    /**
     * Loads the existing rows whose primary key is in pks, then merges in the rows that have a
     * non-blank primary-key value: a matched row gets the changed columns copied onto it, and an
     * unmatched row is added. Everything is written in a single update. pks must line up with rows
     * index by index, because the split after a failure slices both lists the same way.
     */
    public static void updateRowsToTable(String tableName, String pk, List<Row> rows, List pks) {
        try {
            final Object[] guids = pks.toArray(new String[pks.size()]);
            final Criteria crit = new Criteria(Column.getColumn(tableName, pk), guids, QueryConstants.IN, false);
            DataObject obj = CommonUtil.getPersistenceLite().get(tableName, crit);
            if (rows != null) {
                Row r;
                Object keyColumnValue;
                Row oldRow;
                Set<String> pkValues = new HashSet<String>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    r = rows.get(i);
                    keyColumnValue = r.get(pk);
                    if (keyColumnValue != null && !(keyColumnValue instanceof String && ((String) keyColumnValue).trim().isEmpty())) {
                        // The duplicate key is the lower-cased value, or for
                        // O365ExchangeAdminActivity its SHA-256 hex, which stays case-sensitive.
                        // Example: "ABC" then "abc" in an ordinary table is treated as a
                        // duplicate, so only the first is merged.
                        String tempKeyColumnValue = (tableName.equalsIgnoreCase("O365ExchangeAdminActivity")) ? DigestUtils.sha256Hex(keyColumnValue.toString()) : keyColumnValue.toString().toLowerCase();
                        if (pkValues.add(tempKeyColumnValue)) {
                            oldRow = obj.getRow(tableName, r);
                            if (oldRow == null) {
                                obj.addRow(r);
                            } else {
                                updateRowValues(oldRow, r);
                                obj.updateRow(oldRow);
                            }
                        } else {
                            logger.log(Level.FINE, "REPORTS::Duplicate row found :: {0}", keyColumnValue);
                        }
                    }
                }
                CommonUtil.getPersistenceLite().update(obj);
                logger.log(Level.FINE, "After adding the new Values to the table" + tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred while updating data", ex);
            int size = rows.size();
            logger.log(Level.FINE, "Rows size:{0}", size);
            // After a failure the batch is retried in chunks of size/10 rows, or 1 row when that
            // is 0, so a bad row only loses its own chunk. Example: 25 rows make 13 chunks, twelve
            // of 2 rows and a last one of 1 row. A single failing row is only logged.
            if (size > 1) {
                int end;
                for (int i = 0; i < size; i = end) {
                    end = i + size / 10;
                    if (end == i) {
                        end = i + 1;
                    }
                    end = (end > size) ? size : end;
                    logger.log(Level.FINE, "Updating from {0} to {1}", new Object[]{i, end});
                    updateRowsToTable(tableName, pk, rows.subList(i, end), pks.subList(i, end));
                }
            }
        }
    }

    /**
     * Copies only the columns that changed in newRow, by index position, onto oldRow. This assumes
     * both rows have the same column layout; errors are logged and the copy stops where it failed.
     */
    public static void updateRowValues(final Row oldRow, final Row newRow) {
        try {
            final int[] changedColumns = newRow.getChangedColumnIndex();
            for (int i = 0; i < changedColumns.length; ++i) {
                final Object obj = newRow.get(changedColumns[i]);
                oldRow.set(changedColumns[i], obj);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred while updating data", ex);
        }
    }

    /**
     * Walks the criteria tree: a compound node merges the lists from its left and right children,
     * and a leaf adds its column with the alias "TableAlias/COLUMN". For a column-to-column
     * comparison the value column is added as well. A null criteria gives an empty list.
     */
    public static List<com.adventnet.ds.query.Column> getColumns(final Criteria c) {
        final List<com.adventnet.ds.query.Column> columnsList = new ArrayList<com.adventnet.ds.query.Column>();
        if (c == null) {
            return columnsList;
        }
        CollectionUtil.mergeLists(columnsList, getColumns(c.getLeftCriteria()));
        CollectionUtil.mergeLists(columnsList, getColumns(c.getRightCriteria()));
        if (columnsList.isEmpty()) {
            com.adventnet.ds.query.Column column = c.getColumn();
            columnsList.add(com.adventnet.ds.query.Column.getColumn(column.getTableAlias(), column.getColumnName(), column.getTableAlias() + "/" + column.getColumnName()));
            Object v = c.getValue();
            if (v instanceof com.adventnet.ds.query.Column) {
                column = (com.adventnet.ds.query.Column) v;
                columnsList.add(com.adventnet.ds.query.Column.getColumn(column.getTableAlias(), column.getColumnName(), column.getTableAlias() + "/" + column.getColumnName()));
            }
        }
        return columnsList;
    }

    public static String encodeForSQL(String data) {
        try {
            if (!StringUtils.isEmpty(data)) {
                // After encodeSQL, strips the backslash before _, $, % and [. Example: "a\_b"
                // becomes "a_b". Null or empty input is returned as is, and if encoding throws,
                // the input is returned unchanged.
                data = IAMEncoder.encodeSQL(data).replaceAll("\\\\_", "_").replaceAll("\\\\\\$", "\\$").replaceAll("\\\\%", "%").replaceAll("\\\\\\[", "[");
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception while encoding for SQL", e);
        }
        return data;
    }

    public static String getCustomDBErrorMessage(String errorMessage) {
        // Maps the "transaction log is full due to LOG_BACKUP" error to its own message key; every
        // other message gets the generic DB-update key.
        if (errorMessage.contains("The transaction log for database") && errorMessage.contains("is full due to 'LOG_BACKUP'")) {
            return "o365.reports.error.log_backup_full";
        }
        return "o365.reports.error.exception_during_db_update";
    }

    /**
     * Rebuilds the tree so every leaf's column points at tableName, keeping column names, values
     * and comparators. A function column keeps its name, type and data type, and only its Column
     * arguments are moved to tableName. Column values on the right-hand side are not moved.
     * Operators other than exactly " AND " are rebuilt as OR.
     */
    public static Criteria alterTableInCriteria(Criteria criteria, String tableName) {
        Criteria left = criteria.getLeftCriteria();
        Criteria right = criteria.getRightCriteria();
        if (left != null) {
            left = alterTableInCriteria(left, tableName);
            if (right != null) {
                right = alterTableInCriteria(right, tableName);
            }
            criteria = (criteria.getOperator().equals(" AND ")) ? left.and(right) : left.or(right);

        } else {
            Column column = criteria.getColumn();
            if (column instanceof Function) {
                Function function = (Function) column;
                Object[] functionArgs = function.getFunctionArguments();
                for (int i = 0; i < functionArgs.length; i++) {
                    Object arg = functionArgs[i];
                    if (arg instanceof Column) {
                        arg = new Column(tableName, ((Column) arg).getColumnName());
                        functionArgs[i] = arg;
                    }
                }
                column = Column.createFunction(function.getFunctionName(), functionArgs);
                column.setType(function.getType());
                column.setDataType(function.getDataType());
            } else {
                column = new Column(tableName, column.getColumnName());
            }
            criteria = new Criteria(column, criteria.getValue(), criteria.getComparator());
        }

        return criteria;
    }

    public static void deleteTempTables() {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            logger.log(Level.INFO, "deleteTempTables Started");
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            stmt = connection.createStatement();
            // In LIKE, _ matches any single character, so this selects every name that contains
            // "o365temp" with at least one character on each side, which includes the names
            // createTempTable builds.
            final String sqlString = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE '%_o365temp_%'";
            rs = stmt.executeQuery(sqlString);
            while (rs.next()) {
                final String tableName = rs.getString(1);
                logger.log(Level.INFO, "Processing for " + tableName);
                // Each drop runs on its own connection through dropTable, and a failed drop is
                // logged without stopping the loop.
                dropTable(tableName);
                logger.log(Level.INFO, "Completed for " + tableName);
            }
            logger.log(Level.INFO, "deleteTempTables Completed");
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            // Closes the statement, then the connection, then the result set, each in its own try,
            // so one failure does not skip the rest.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ee) {
                ee.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ee) {
                ee.printStackTrace();
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Removes every leaf on the given table alias and column, ignoring case, and returns null when
     * nothing is left. When only the left side is removed, the right subtree takes the node's
     * place. Example: (T.C = 2 AND A.X = 1) with T and C removed leaves A.X = 1.
     */
    public static Criteria removeColumnCriteria(Criteria criteria, String tableName, String colName) {
        Criteria left = criteria.getLeftCriteria();
        Criteria right = criteria.getRightCriteria();
        if (left != null) {
            left = removeColumnCriteria(left, tableName, colName);
            if (right != null) {
                right = removeColumnCriteria(right, tableName, colName);
            }
            if (left == null) {
                criteria = right;
            } else {
                criteria = (criteria.getOperator().equals(" AND ")) ? left.and(right) : left.or(right);
            }
        } else {
            Column column = criteria.getColumn();
            if (column.getColumnName().equalsIgnoreCase(colName) && column.getTableAlias().equalsIgnoreCase(tableName)) {
                criteria = null;
            }
        }

        return criteria;
    }

    /**
     * Returns the first column of the table's primary key from the metadata, or null on any
     * failure, such as an unknown table or a table with no primary key.
     */
    public static String getPrimaryKeyColumnName(String tableName){
        String primaryKey = null;
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            primaryKey = tableDefinition.getPrimaryKey().getColumnList().get(0);
        }catch (Exception e){
            logger.log(Level.INFO, "DBUtil:: Exception while getPrimaryKeyColumnName: ",e);
        }
        return primaryKey;
    }
}
