// Stand-in for the maker's persistence framework: reads tables into data objects and writes data objects, update and
// delete queries to the H2 database, every value as a JDBC parameter; generated keys come from database sequences.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class DataAccess {
    /** Generated keys of rows already written, for rows of other data objects that copied the pending key. */
    private static final Map<UniqueValueHolder, Object> RESOLVED = Collections.synchronizedMap(new WeakHashMap<>());

    private DataAccess() {
    }

    public static RelationalAPI.TransactionManager getTransactionManager() {
        return RelationalAPI.getInstance().getTransactionManager();
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    // ---- reading ----

    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        WritableDataObject dobj = new WritableDataObject();
        dobj.querySort.addAll(query.getSortColumns());
        Map<String, String> aliases = new LinkedHashMap<>();
        for (Table t : query.getTableList()) {
            aliases.put(t.getTableAlias().toLowerCase(), t.getTableName());
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] tableOf = new String[n + 1];
            String[] columnOf = new String[n + 1];
            List<Column> selected = query.getSelectColumns();
            for (int i = 1; i <= n; i++) {
                tableOf[i] = md.getTableName(i);
                columnOf[i] = md.getColumnName(i);
                if ((tableOf[i] == null || tableOf[i].isEmpty()) && selected.size() == n) {
                    Column col = selected.get(i - 1);
                    if (col.getFunction() == 0 && col.getTableAlias() != null && !(col instanceof Function || col instanceof Operation
                            || col instanceof CaseExpression || col instanceof DerivedColumn)) {
                        tableOf[i] = aliases.getOrDefault(col.getTableAlias().toLowerCase(), col.getTableAlias());
                        columnOf[i] = col.getColumnName();
                    }
                }
                if (tableOf[i] != null && tableOf[i].isEmpty()) {
                    tableOf[i] = null;
                }
            }
            // Columns selected through a table alias (a self join) are held under that alias, as the query names them.
            List<String> aliasOf = new ArrayList<>();
            for (Column col : selected) {
                TableDefinition td = "*".equals(col.getColumnName()) && col.getTableAlias() != null
                        ? MetaDataUtil.getDefinition(aliases.getOrDefault(col.getTableAlias().toLowerCase(), col.getTableAlias())) : null;
                for (int k = 0; k < (td != null ? td.getColumnList().size() : 1); k++) {
                    aliasOf.add(col.getTableAlias());
                }
            }
            for (int i = 1; i <= n && aliasOf.size() == n; i++) {
                String alias = aliasOf.get(i - 1);
                if (tableOf[i] != null && alias != null && !alias.equalsIgnoreCase(tableOf[i]) && tableOf[i].equalsIgnoreCase(aliases.get(alias.toLowerCase()))) {
                    tableOf[i] = alias;
                }
            }
            Map<String, Map<List<Object>, Row>> stored = new LinkedHashMap<>();
            while (rs.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                Map<String, Boolean> hasValue = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    if (tableOf[i] == null) {
                        continue;
                    }
                    Row row = rows.computeIfAbsent(tableOf[i], t -> { Row r = new Row(t); Collections.fill(r.getValues(), null); return r; }); // columns not read stay unset
                    Object v = DataSet.value(rs, i);
                    row.load(columnOf[i], v);
                    hasValue.merge(tableOf[i], v != null, Boolean::logicalOr);
                }
                Map<String, Row> group = new HashMap<>();
                for (Map.Entry<String, Row> e : rows.entrySet()) {
                    Row row = e.getValue();
                    if (!hasValue.get(e.getKey())) {
                        continue;
                    }
                    Row first = stored.computeIfAbsent(e.getKey(), t -> new HashMap<>()).putIfAbsent(key(row), row);
                    group.put(e.getKey().toLowerCase(), first == null ? row : first);
                    if (first != null) {
                        continue;
                    }
                    row.markStored();
                    dobj.addStoredRow(row);
                }
                for (Row row : group.values()) {
                    (row.readWith == null ? row.readWith = new ArrayList<>() : row.readWith).add(group);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        return dobj;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Rows of a table whose values equal the non-null values of the given row. */
    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        Criteria criteria = null;
        for (String column : condition.getColumns()) {
            Object v = condition.get(column);
            if (v != null && !(v instanceof UniqueValueHolder)) {
                Criteria c = new Criteria(Column.getColumn(tableName, column), v, 0);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        return get(tableName, criteria);
    }

    /** Rows of several tables joined along their foreign keys, each table required (the callers name optional ones apart). */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, new ArrayList<>(), criteria);
    }

    /** Rows of several tables joined along their foreign keys (a left join for the optional ones). */
    public static DataObject get(List<String> tableNames, List<String> optionalTables, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        List<String> joined = new ArrayList<>();
        joined.add(tableNames.get(0));
        List<String> pending = new ArrayList<>(tableNames.subList(1, tableNames.size()));
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (String table : new ArrayList<>(pending)) {
                Join join = joinTo(table, joined, optionalTables.stream().anyMatch(table::equalsIgnoreCase) ? Join.LEFT_JOIN : Join.INNER_JOIN);
                if (join != null) {
                    query.addJoin(join);
                    query.addSelectColumn(Column.getColumn(table, "*"));
                    joined.add(table);
                    pending.remove(table);
                    progress = true;
                }
            }
            if (!progress) {
                throw new DataAccessException("No foreign key joins " + pending + " to " + joined);
            }
        }
        query.setCriteria(criteria);
        return get(query);
    }

    private static Join joinTo(String table, List<String> joined, int type) {
        TableDefinition td = MetaDataUtil.getDefinition(table);
        for (String other : joined) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(other)) {
                    return new Join(other, table, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), type);
                }
            }
            TableDefinition od = MetaDataUtil.getDefinition(other);
            for (ForeignKeyDefinition fk : od.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(table)) {
                    return new Join(other, table, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), type);
                }
            }
        }
        return null;
    }

    // ---- writing ----

    /** Inserts the rows of the data object that are not yet in the database. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, false);
        return dataObject;
    }

    /** Writes the data object's changes: deletes removed rows, inserts new rows and updates changed ones. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, true);
        return dataObject;
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(((UpdateQueryImpl) query).toSQL(params), params);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(((DeleteQueryImpl) query).toSQL(params), params);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return delete(query);
    }

    /** Deletes the rows of the table of the criteria's (first) column that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getLeftCriteria() != null) {
            leaf = leaf.getLeftCriteria();
        }
        return delete(leaf.getColumn().getTableAlias(), criteria);
    }

    public static int delete(Row row) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + quote(row.getTableName()) + where(row, params);
        return execute(sql, params);
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.executeUpdate(c, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Gives every pending generated key of the data object its value now (rows that copied the key get it too). */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            generate(c, dobj);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static void generateValues(Row row) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        dobj.addStoredRow(row);
        fillGeneratedValues(dobj);
    }

    private static void generate(Connection c, WritableDataObject dobj) throws SQLException {
        List<Row> all = new ArrayList<>();
        dobj.tables.values().forEach(all::addAll);
        for (Row row : all) {
            TableDefinition td = MetaDataUtil.getDefinition(row.getTableName());
            if (td == null) {
                continue;
            }
            for (ColumnDefinition cd : td.getColumnList()) {
                Object v = row.get(cd.getColumnName());
                if (v instanceof UniqueValueHolder && cd.getUniqueValueGeneration() != null && !RESOLVED.containsKey(v)) {
                    Object value = MetaDataUtil.convert(nextValue(c, cd.getUniqueValueGeneration().getGeneratorName(), td.getTableName(), cd.getColumnName()), cd.getDataType());
                    RESOLVED.put((UniqueValueHolder) v, value);
                }
            }
        }
        for (Row row : all) {
            for (Object v : new ArrayList<>(row.getValues())) {
                if (v instanceof UniqueValueHolder && RESOLVED.containsKey(v)) {
                    row.resolve(v, RESOLVED.get(v));
                }
            }
        }
    }

    /** The next key of a generated column: the database sequence SEQ_<generator> (generator <table>.<column>), kept above
     * the column's values. */
    private static synchronized long nextValue(Connection c, String generator, String table, String column) throws SQLException {
        String sequence = "SEQ_" + generator.replaceAll("[^A-Za-z0-9_]", "_");
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + sequence);
            long value;
            try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence)) {
                rs.next();
                value = rs.getLong(1);
            }
            // rows written with keys of their own (seed data, copies) must not be handed out again
            try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(" + quote(column) + "), 0) FROM " + quote(table))) {
                rs.next();
                long max = rs.getLong(1);
                if (value <= max) {
                    value = max + 1;
                    st.execute("ALTER SEQUENCE " + sequence + " RESTART WITH " + (max + 2));
                }
            }
            return value;
        }
    }

    private static void write(WritableDataObject dobj, boolean applyChanges) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                generate(c, dobj);
                if (applyChanges) {
                    List<Row> deleted = new ArrayList<>(dobj.deleted);
                    Collections.reverse(deleted);
                    for (Row row : deleted) {
                        List<Object> params = new ArrayList<>();
                        RelationalAPI.executeUpdate(c, "DELETE FROM " + quote(row.getTableName()) + where(row, params), params);
                    }
                }
                List<Row> inserts = new ArrayList<>();
                for (List<Row> rows : dobj.tables.values()) {
                    for (Row row : rows) {
                        if (!row.stored) {
                            inserts.add(row);
                        } else if (applyChanges && row.isChanged()) {
                            updateRow(c, row);
                        }
                    }
                }
                insertAll(c, inserts);
                if (auto) {
                    c.commit();
                }
            } catch (SQLException | RuntimeException e) {
                if (auto) {
                    c.rollback();
                }
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        } catch (SQLException e) {
            // the framework reports a row whose key is taken (SQL state 23505) as one that already exists
            throw new DataAccessException(("23505".equals(e.getSQLState()) ? "Row already exists: " : "") + e.getMessage(), e);
        }
        dobj.written();
    }

    /** Inserts rows; a row whose parent row is not in yet (a foreign key error) is tried again after the others. */
    private static void insertAll(Connection c, List<Row> rows) throws SQLException {
        while (!rows.isEmpty()) {
            List<Row> retry = new ArrayList<>();
            SQLException last = null;
            for (Row row : rows) {
                try {
                    insert(c, row);
                } catch (SQLException e) {
                    if (!"23506".equals(e.getSQLState()) && !"23503".equals(e.getSQLState())) {
                        throw e;
                    }
                    retry.add(row);
                    last = e;
                }
            }
            if (retry.size() == rows.size()) {
                throw last;
            }
            rows = retry;
        }
    }

    private static void insert(Connection c, Row row) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String column : row.getColumns()) {
            Object v = row.get(column);
            if (v instanceof UniqueValueHolder) {
                throw new SQLException("The key " + column + " of " + row.getTableName() + " refers to a row that is not written");
            }
            if (v != null) {
                columns.add(quote(column));
                params.add(v);
            }
        }
        String sql = "INSERT INTO " + quote(row.getTableName()) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        if (columns.isEmpty()) {
            sql = "INSERT INTO " + quote(row.getTableName()) + " DEFAULT VALUES";
        }
        try (PreparedStatement ps = c.prepareStatement(sql, row.getColumns().toArray(new String[0]))) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, Column.jdbcValue(params.get(i)));
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.load(md.getColumnName(i), DataSet.value(rs, i));
                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + row + "]", e.getSQLState(), e);
        }
        row.markStored();
    }

    private static void updateRow(Connection c, Row row) throws SQLException {
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(quote(row.getTableName())).append(" SET ");
        String sep = "";
        for (int index : row.getChangedColumnIndex()) {
            sb.append(sep).append(quote(row.getColumns().get(index - 1))).append(" = ?");
            params.add(row.get(index));
            sep = ", ";
        }
        sb.append(where(row, params));
        RelationalAPI.executeUpdate(c, sb.toString(), params);
        row.markStored();
    }

    /** WHERE of a stored row: its primary key as read, or all its values as read when the table has none or the key is not generated yet. */
    private static String where(Row row, List<Object> params) {
        List<String> columns = row.getPKColumns().isEmpty() || keyPending(row) ? row.getColumns() : row.getPKColumns();
        StringBuilder sb = new StringBuilder(" WHERE ");
        String sep = "";
        for (String column : columns) {
            int index = row.findColumn(column);
            Object v = row.keyValue(index);
            if (v instanceof UniqueValueHolder) {
                continue;
            }
            sb.append(sep).append(quote(column));
            if (v == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(v);
            }
            sep = " AND ";
        }
        return sb.toString();
    }

    // ---- schema ----

    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        if (!tableDefinition.isCreateTable()) {
            return;
        }
        runDDL(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDefinition));
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        runDDL(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(query));
    }

    private static void runDDL(String sql) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            for (String statement : sql.split(";\n")) {
                st.execute(statement);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        } finally {
            MetaDataUtil.clearCache();
        }
    }

    // ---- helpers for data objects ----

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** Whether the row's primary key is still to be generated. */
    static boolean keyPending(Row row) {
        return key(row).stream().anyMatch(v -> v instanceof UniqueValueHolder);
    }

    /** What tells a row from the others of its table: its primary key values, else all its values. */
    static List<Object> key(Row row) {
        List<Object> key = new ArrayList<>();
        for (String column : row.getPKColumns().isEmpty() ? row.getColumns() : row.getPKColumns()) {
            Object v = row.get(column);
            key.add(v instanceof Number ? new BigDecimal(v.toString()) : v);
        }
        return key;
    }

    /** True when every non-null value of the condition row is also the value of the row. */
    /** Whether the row holds the condition's non-null values; a condition row of another table is compared on the columns both have. */
    static boolean sameValues(Row condition, Row row) {
        for (String column : condition.getColumns()) {
            Object v = condition.get(column);
            if (v != null && !(v instanceof UniqueValueHolder) && (row.findColumn(column) > 0 || condition.getTableName().equalsIgnoreCase(row.getTableName()))
                    && !equalValues(v, row.get(column))) {
                return false;
            }
        }
        return true;
    }

    static boolean equalValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
