// Stand-in for the maker's persistence framework: the JDBC entry point. It opens the embedded H2 database (a file, or memory
// for tests), loads every db/schema.sql of the classpath and the .sql files beside it into an empty database (a cold start), and runs queries with their
// values as parameters.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.UpdateQuery;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    /** SQL text handed out by bind, with its values; an entry goes when its text is no longer held. */
    private final Map<String, List<Object>> boundParams = Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private final TransactionManager transactionManager = new TransactionManager();
    private String url;
    private Connection keeper;
    private boolean coldStart;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** The JDBC URL: setting o365.db.url, else an H2 file o365 under the folder of setting o365.data.dir (default ./data). */
    public static String getURL() {
        return System.getProperty("o365.db.url", "jdbc:h2:file:" + System.getProperty("o365.data.dir", "./data")
                + "/o365;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    }

    /** Opens the database on first use and, when it holds no table, loads the schema (a cold start). */
    private synchronized void open() throws SQLException {
        if (keeper != null && url.equals(getURL())) {
            return;
        }
        closeDB();
        MetaDataUtil.clearCache();
        boolean reopened = getURL().equals(url);
        url = getURL();
        keeper = DriverManager.getConnection(url);
        try (Statement st = keeper.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            rs.next();
            boolean empty = rs.getInt(1) == 0;
            // a database reopened in the same run stays a cold start
            coldStart = empty || reopened && coldStart;
            if (empty) {
                loadSchema();
            }
        }
    }

    /** Runs every db/schema.sql of the classpath, each followed by the other .sql files beside it; statements end with ';' at a line end. Statements that fail for want of
     * a table of another part are retried after the others. */
    private void loadSchema() throws SQLException {
        List<String> pending = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> resources = (loader != null ? loader : RelationalAPI.class.getClassLoader()).getResources("db/schema.sql");
            List<URL> files = new ArrayList<>();
            for (URL schema : Collections.list(resources)) {
                files.add(schema);
                files.addAll(dataFiles(schema));
            }
            for (URL resource : files) {
                try (InputStream in = resource.openStream()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";[ \\t]*\\r?(\\n|$)")) {
                        if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                            pending.add(sql);
                        }
                    }
                }
                LOGGER.log(Level.INFO, "Schema loaded from {0}", resource);
            }
        } catch (java.io.IOException e) {
            throw new SQLException("cannot read db/schema.sql", e);
        }
        SQLException last = null;
        while (!pending.isEmpty()) {
            List<String> failed = new ArrayList<>();
            for (String sql : pending) {
                try (Statement st = keeper.createStatement()) {
                    st.execute(sql);
                } catch (SQLException e) {
                    failed.add(sql);
                    last = e;
                }
            }
            if (failed.size() == pending.size()) {
                throw last;
            }
            pending = failed;
        }
        restartIdentities();
    }

    /** Rows shipped with their keys leave the generated keys behind them: each identity column goes on after its largest value. */
    private void restartIdentities() throws SQLException {
        List<String[]> identities = new ArrayList<>();
        try (Statement st = keeper.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE IS_IDENTITY = 'YES' AND TABLE_SCHEMA = 'PUBLIC'")) {
            while (rs.next()) {
                identities.add(new String[]{"\"" + rs.getString(1) + "\"", "\"" + rs.getString(2) + "\""});
            }
        }
        for (String[] identity : identities) {
            try (Statement st = keeper.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(" + identity[1] + ") FROM " + identity[0])) {
                long next = rs.next() ? rs.getLong(1) + 1 : 1;
                if (next > 1) {
                    st.execute("ALTER TABLE " + identity[0] + " ALTER COLUMN " + identity[1] + " RESTART WITH " + next);
                }
            }
        }
    }

    /** The other .sql files beside a db/schema.sql (in its folder or jar), by name: the definition data of that part. */
    private static List<URL> dataFiles(URL schema) throws java.io.IOException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(schema.getProtocol())) {
            java.net.JarURLConnection connection = (java.net.JarURLConnection) schema.openConnection();
            connection.setUseCaches(false);
            try (java.util.jar.JarFile jar = connection.getJarFile()) {
                for (java.util.jar.JarEntry entry : Collections.list(jar.entries())) {
                    names.add(entry.getName());
                }
            }
        } else {
            String[] listed = new java.io.File(schema.getPath()).getParentFile().list();
            for (String name : listed == null ? new String[0] : listed) {
                names.add("db/" + name);
            }
        }
        List<URL> files = new ArrayList<>();
        names.stream().filter(n -> n.matches("db/[^/]+\\.sql") && !n.equals("db/schema.sql")).sorted()
                .forEach(n -> files.add(newURL(schema, n.substring(3))));
        return files;
    }

    private static URL newURL(URL schema, String sibling) {
        try {
            return new URL(schema, sibling);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(sibling, e);
        }
    }

    /** True when this run found the database empty and loaded the schema into it. */
    public boolean isColdStart() throws SQLException {
        open();
        return coldStart;
    }

    /** A connection to the database; inside a transaction of DataAccess.getTransactionManager() it is the transaction's
     * own, which closing leaves open. */
    public Connection getConnection() throws SQLException {
        Connection tx = transaction.get();
        if (tx != null) {
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                    (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(tx, args));
        }
        open();
        return DriverManager.getConnection(url);
    }

    /** Closes the database (the last connection of an embedded H2 file database closes it). */
    public synchronized void closeDB() {
        try {
            if (keeper != null) {
                keeper.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "closing the database", e);
        }
        keeper = null;
    }

    public DBAdapter getDBAdapter() {
        return new PostgresDBAdapter(new H2SQLGenerator());
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        return query.toSQL(null);
    }

    /** The select as SQL with '?' for its values, which are added to params. */
    public String getSelectSQL(Query query, List<Object> params) throws QueryConstructionException {
        return query.toSQL(params);
    }

    /** Hands out SQL text whose '?' values stay bound to it: executeQuery(sql, connection) sends them as parameters. */
    public String bind(String sql, List<Object> params) {
        boundParams.put(sql, params);
        return sql;
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        return ((UpdateQueryImpl) query).toSQL(null);
    }

    public String getDeleteSQL(DeleteQuery query) throws QueryConstructionException {
        return ((DeleteQueryImpl) query).toSQL(null);
    }

    public String getDeleteSQL(String tableName, Criteria criteria) throws QueryConstructionException {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return getDeleteSQL(query);
    }

    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        return executeQuery(query.toSQL(params), params, connection);
    }

    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        return executeQuery(sql, boundParams.getOrDefault(sql, Collections.emptyList()), connection);
    }

    private DataSet executeQuery(String sql, List<Object> params, Connection connection) throws SQLException {
        PreparedStatement ps = prepare(connection, sql, params);
        try {
            return new DataSet(ps.executeQuery());
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }

    /** Runs SQL given as text (DDL, or DML the code builds itself). */
    public void execute(String sql) throws SQLException {
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        } finally {
            MetaDataUtil.clearCache();
        }
    }

    /** Runs an INSERT/UPDATE/DELETE with its values as parameters; returns the count of rows. */
    public static int executeUpdate(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }

    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Column.jdbcValue(params.get(i)));
        }
        return ps;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /** The thread's transaction: operations of this thread between begin and commit/rollback share one connection. */
    public class TransactionManager {
        private final ThreadLocal<Integer> timeout = new ThreadLocal<>();

        public void setTransactionTimeout(int seconds) {
            timeout.set(seconds);
        }

        public void begin() throws SQLException {
            if (transaction.get() != null) {
                throw new SQLException("a transaction is already running on this thread");
            }
            Connection c = getConnection();
            c.setAutoCommit(false);
            Integer seconds = timeout.get();
            if (seconds != null && seconds > 0) {
                try (Statement st = c.createStatement()) {
                    st.execute("SET LOCK_TIMEOUT " + seconds * 1000L);
                }
            }
            transaction.set(c);
        }

        public void commit() throws SQLException {
            end(true);
        }

        public void rollback() throws SQLException {
            end(false);
        }

        private void end(boolean commit) throws SQLException {
            Connection c = transaction.get();
            if (c == null) {
                return;
            }
            transaction.remove();
            try {
                if (commit) {
                    c.commit();
                } else {
                    c.rollback();
                }
            } finally {
                c.close();
            }
        }
    }

    /** Turns query and table definitions into H2 SQL (PostgreSQL mode); values are written inline, as the SQL is text. */
    private static class H2SQLGenerator implements SQLGenerator {
        public String getDBType() {
            return "postgres";
        }

        public String getSQLForCreateTable(TableDefinition td) {
            String table = q(td.getTableName());
            StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
            String sep = "";
            for (ColumnDefinition cd : td.getColumnList()) {
                sb.append(sep).append(column(cd));
                sep = ", ";
            }
            PrimaryKeyDefinition pk = td.getPrimaryKey();
            if (pk != null && !pk.getColumnList().isEmpty()) {
                sb.append(", ").append(constraint(pk.getName())).append("PRIMARY KEY (").append(list(pk.getColumnList())).append(')');
            }
            for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
                sb.append(", ").append(constraint(uk.getName())).append("UNIQUE (").append(list(uk.getColumns())).append(')');
            }
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                sb.append(", ").append(foreignKey(fk));
            }
            sb.append(')');
            for (IndexDefinition idx : td.getIndexes()) {
                sb.append(";\n").append(index(td.getTableName(), idx));
            }
            return sb.toString();
        }

        public String getSQLForUpdate(String tableName, Map updateColumns, Criteria criteria) {
            UpdateQueryImpl query = new UpdateQueryImpl(tableName);
            for (Object e : updateColumns.entrySet()) {
                query.setUpdateColumn((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
            }
            query.setCriteria(criteria);
            return query.toSQL(null);
        }

        public String getSQLForDelete(String tableName, Join join, Criteria criteria) {
            DeleteQueryImpl query = new DeleteQueryImpl(tableName);
            if (join != null) {
                query.addJoin(join);
            }
            query.setCriteria(criteria);
            return query.toSQL(null);
        }

        public String getSQLForAlterTable(AlterTableQuery query) {
            String alter = "ALTER TABLE " + q(query.getTableName()) + " ";
            List<String> statements = new ArrayList<>();
            for (AlterOperation op : query.getAlterOperations()) {
                Object o = op.getAlterObject();
                switch (op.getOperationType()) {
                    case AlterOperation.ADD_COLUMN:
                        statements.add(alter + "ADD COLUMN " + column((ColumnDefinition) o));
                        break;
                    case AlterTableQueryImpl.MODIFY_COLUMN:
                        String old = (String) ((Object[]) o)[0];
                        ColumnDefinition cd = (ColumnDefinition) ((Object[]) o)[1];
                        if (!old.equalsIgnoreCase(cd.getColumnName())) {
                            statements.add(alter + "ALTER COLUMN " + q(old) + " RENAME TO " + q(cd.getColumnName()));
                        }
                        statements.add(alter + "ALTER COLUMN " + q(cd.getColumnName()) + (cd.isNullable() ? " SET NULL" : " SET NOT NULL"));
                        break;
                    case AlterTableQueryImpl.ADD_FOREIGN_KEY:
                        statements.add(alter + "ADD " + foreignKey((ForeignKeyDefinition) o));
                        break;
                    case AlterTableQueryImpl.MODIFY_FOREIGN_KEY:
                        statements.add(alter + "DROP CONSTRAINT IF EXISTS " + q(((ForeignKeyDefinition) o).getName()));
                        statements.add(alter + "ADD " + foreignKey((ForeignKeyDefinition) o));
                        break;
                    case AlterTableQueryImpl.DROP_FOREIGN_KEY:
                    case AlterTableQueryImpl.DROP_UNIQUE_KEY:
                        statements.add(alter + "DROP CONSTRAINT IF EXISTS " + q((String) o));
                        break;
                    case AlterTableQueryImpl.ADD_UNIQUE_KEY:
                        UniqueKeyDefinition uk = (UniqueKeyDefinition) o;
                        statements.add(alter + "ADD " + constraint(uk.getName()) + "UNIQUE (" + list(uk.getColumns()) + ")");
                        break;
                    case AlterTableQueryImpl.ADD_INDEX:
                        statements.add(index(query.getTableName(), (IndexDefinition) o));
                        break;
                    case AlterTableQueryImpl.DROP_INDEX:
                        statements.add("DROP INDEX IF EXISTS " + q((String) o));
                        break;
                    case AlterTableQueryImpl.MODIFY_PRIMARY_KEY:
                        PrimaryKeyDefinition pk = (PrimaryKeyDefinition) ((Object[]) o)[1];
                        statements.add(alter + "DROP CONSTRAINT IF EXISTS " + q((String) ((Object[]) o)[0]));
                        statements.add(alter + "ADD " + constraint(pk.getName()) + "PRIMARY KEY (" + list(pk.getColumnList()) + ")");
                        break;
                    case AlterTableQueryImpl.RENAME_TABLE:
                        statements.add(alter + "RENAME TO " + q((String) o));
                        break;
                    default:
                        throw new IllegalArgumentException("alter operation " + op.getOperationType());
                }
            }
            return String.join(";\n", statements);
        }

        private static String q(String identifier) {
            return '"' + identifier.replace("\"", "\"\"") + '"';
        }

        private static String list(List<String> columns) {
            StringBuilder sb = new StringBuilder();
            for (String c : columns) {
                sb.append(sb.length() > 0 ? ", " : "").append(q(c));
            }
            return sb.toString();
        }

        private static String constraint(String name) {
            return name == null ? "" : "CONSTRAINT " + q(name) + " ";
        }

        private static String foreignKey(ForeignKeyDefinition fk) {
            String rule = fk.getDeleteRule();
            rule = rule == null ? "" : rule.toUpperCase().replace("ON-DELETE-", "").replace('-', ' ').replace('_', ' ');
            return constraint(fk.getName()) + "FOREIGN KEY (" + list(fk.getFkColumns()) + ") REFERENCES " + q(fk.getMasterTableName())
                    + " (" + list(fk.getFkRefColumns()) + ")"
                    + (rule.matches("CASCADE|SET NULL|SET DEFAULT|RESTRICT") ? " ON DELETE " + rule : "");
        }

        private static String index(String table, IndexDefinition idx) {
            return "CREATE INDEX " + q(idx.getName()) + " ON " + q(table) + " (" + list(idx.getColumns()) + ")";
        }

        private static String column(ColumnDefinition cd) {
            String type = cd.getDataType() == null ? "CHAR" : cd.getDataType().toUpperCase();
            boolean text = false;
            switch (type) {
                case "CHAR": case "NCHAR": case "SCHAR": case "VARCHAR":
                    type = cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "VARCHAR";
                    text = true;
                    break;
                case "TINYINT":
                    type = "SMALLINT";
                    break;
                case "DATETIME": case "TIMESTAMP":
                    type = "TIMESTAMP";
                    break;
                case "DOUBLE":
                    type = "DOUBLE PRECISION";
                    break;
                case "FLOAT":
                    type = "REAL";
                    break;
                case "BLOB": case "SBLOB":
                    type = "VARBINARY";
                    break;
                default:
            }
            StringBuilder sb = new StringBuilder(q(cd.getColumnName())).append(' ').append(type);
            if (cd.getUniqueValueGeneration() != null) {
                sb.append(" GENERATED BY DEFAULT AS IDENTITY");
            } else if (cd.getDefaultValue() != null) {
                String v = cd.getDefaultValue().toString();
                sb.append(" DEFAULT ").append(text ? "'" + v.replace("'", "''") + "'" : v);
            }
            if (!cd.isNullable()) {
                sb.append(" NOT NULL");
            }
            return sb.toString();
        }
    }
}
