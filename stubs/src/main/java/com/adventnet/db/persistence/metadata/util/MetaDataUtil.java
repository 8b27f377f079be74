// Stand-in for the maker's persistence framework: table metadata, read from the live H2 catalog (INFORMATION_SCHEMA) with
// names in the case the DDL wrote them.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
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
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, DataDictionary> DATA_DICTIONARIES = new ConcurrentHashMap<>();

    private MetaDataUtil() {
    }

    /** The definition of a table from the catalog, or null when the database has no such table (any case). */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        TableDefinition td = CACHE.get(tableName.toLowerCase());
        if (td != null) {
            return td;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            td = read(c, tableName);
        } catch (SQLException e) {
            throw new MetaDataException("cannot read the metadata of " + tableName, e);
        }
        if (td != null) {
            CACHE.put(tableName.toLowerCase(), td);
        }
        return td;
    }

    /** The definition of a table, for callers that cannot take a checked exception. */
    public static TableDefinition getDefinition(String tableName) {
        try {
            return getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Every table of the database. */
    public static List<TableDefinition> getTableDefinitions() throws MetaDataException {
        List<TableDefinition> list = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String name : strings(c, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
                list.add(getDefinition(name));
            }
        } catch (SQLException e) {
            throw new MetaDataException("cannot list the tables", e);
        }
        return list;
    }

    /** Forgets what was read of the catalog; called after the schema changes. */
    public static void clearCache() {
        CACHE.clear();
    }

    public static void addDataDictionaryConfiguration(DataDictionary dd) {
        DATA_DICTIONARIES.put(dd.getName(), dd);
    }

    /** Reads data-dictionary files of extra attributes and registers them. */
    public static void loadCustomAttributes(List<URL> urls, boolean validate, boolean createTables) throws MetaDataException {
        for (URL url : urls) {
            addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        }
    }

    /** A value given as text turned into the Java type of a column type (as Row.getColumnType names it). */
    public static Object convert(String value, String dataType) {
        return convert((Object) value, dataType);
    }

    /** A value turned into the Java type that the database hands back for a column type. */
    public static Object convert(Object v, String dataType) {
        if (v == null || dataType == null) {
            return v;
        }
        if (v instanceof String && ((String) v).isEmpty() && !"CHAR".equals(dataType)) {
            return null;
        }
        String s = v.toString();
        switch (dataType) {
            case "BIGINT":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v instanceof String ? (Object) Long.valueOf(s.trim()) : v;
            case "INTEGER":
                return v instanceof Number ? (Object) ((Number) v).intValue() : v instanceof String ? (Object) Integer.valueOf(s.trim()) : v;
            case "TINYINT":
                return v instanceof Number ? (Object) ((Number) v).shortValue() : v instanceof String ? (Object) Short.valueOf(s.trim()) : v;
            case "BOOLEAN":
                return v instanceof String ? (Object) Boolean.valueOf(s.trim()) : v instanceof Number ? (Object) (((Number) v).intValue() != 0) : v;
            case "DOUBLE":
                return v instanceof Number || v instanceof String ? (Object) Double.valueOf(s.trim()) : v;
            case "FLOAT":
                return v instanceof Number || v instanceof String ? (Object) Float.valueOf(s.trim()) : v;
            case "DECIMAL":
                return v instanceof Number || v instanceof String ? new BigDecimal(s.trim()) : v;
            case "DATETIME":
                return v instanceof Long ? new Timestamp((Long) v) : v instanceof String ? Timestamp.valueOf(s.trim()) : v;
            case "CHAR":
                return v instanceof String || v instanceof byte[] || v instanceof java.util.Date ? v : s;
            default:
                return v;
        }
    }

    /** The framework's name of an H2 catalog type. */
    public static String typeName(String h2Type) {
        switch (h2Type) {
            case "BIGINT": case "INTEGER": case "BOOLEAN": case "DATE": case "TIME": case "DECIMAL":
                return h2Type;
            case "SMALLINT": case "TINYINT":
                return "TINYINT";
            case "TIMESTAMP": case "TIMESTAMP WITH TIME ZONE":
                return "DATETIME";
            case "DOUBLE PRECISION":
                return "DOUBLE";
            case "REAL":
                return "FLOAT";
            case "NUMERIC":
                return "DECIMAL";
            case "BINARY LARGE OBJECT": case "BINARY VARYING": case "BINARY":
                return "BLOB";
            default:
                return "CHAR";
        }
    }

    private static List<String> strings(Connection c, String sql, Object... params) throws SQLException {
        List<String> list = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(rs.getString(1));
                }
            }
        }
        return list;
    }

    private static TableDefinition read(Connection c, String requested) throws SQLException {
        List<String> names = strings(c, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?)", requested);
        if (names.isEmpty()) {
            return null;
        }
        String table = names.contains(requested) ? requested : names.get(0);
        TableDefinition td = new TableDefinition();
        td.setTableName(table);
        td.setDisplayName(table);
        try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, IS_IDENTITY, COLUMN_DEFAULT"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setTableName(table);
                    cd.setColumnName(rs.getString(1));
                    cd.setDataType(typeName(rs.getString(2)));
                    long len = rs.getLong(3);
                    cd.setMaxLength(rs.wasNull() || len > Integer.MAX_VALUE / 2 ? -1 : (int) len);
                    cd.setNullable("YES".equals(rs.getString(4)));
                    if ("YES".equals(rs.getString(5))) {
                        UniqueValueGeneration uvg = new UniqueValueGeneration();
                        uvg.setGeneratorName(table + "." + cd.getColumnName());
                        cd.setUniqueValueGeneration(uvg);
                    }
                    String def = rs.getString(6);
                    if (def != null && def.length() >= 2 && def.startsWith("'") && def.endsWith("'")) {
                        def = def.substring(1, def.length() - 1).replace("''", "'");
                    }
                    cd.setDefaultValue(def);
                    td.addColumnDefinition(cd);
                }
            }
        }
        Map<String, List<String>> keyColumns = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT tc.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
                + " WHERE tc.TABLE_SCHEMA = 'PUBLIC' AND tc.TABLE_NAME = ? ORDER BY tc.CONSTRAINT_NAME, k.ORDINAL_POSITION")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    keyColumns.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(3));
                    types.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        for (Map.Entry<String, String> e : types.entrySet()) {
            String name = e.getKey();
            List<String> cols = keyColumns.get(name);
            switch (e.getValue()) {
                case "PRIMARY KEY":
                    PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                    pk.setName(name);
                    pk.setTableName(table);
                    cols.forEach(pk::addColumnName);
                    td.setPrimaryKey(pk);
                    break;
                case "UNIQUE":
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(name);
                    uk.getColumns().addAll(cols);
                    td.addUniqueKey(uk);
                    break;
                case "FOREIGN KEY":
                    td.addForeignKey(foreignKey(c, table, name, cols));
                    break;
                default:
            }
        }
        // as in the maker's framework, every table has a primary key definition: an empty one when the table has no key
        if (td.getPrimaryKey() == null) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setTableName(table);
            td.setPrimaryKey(pk);
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT i.INDEX_NAME, ic.COLUMN_NAME FROM INFORMATION_SCHEMA.INDEXES i JOIN INFORMATION_SCHEMA.INDEX_COLUMNS ic"
                + " ON ic.INDEX_SCHEMA = i.INDEX_SCHEMA AND ic.INDEX_NAME = i.INDEX_NAME WHERE i.TABLE_SCHEMA = 'PUBLIC' AND i.TABLE_NAME = ?"
                + " AND i.INDEX_TYPE_NAME <> 'PRIMARY KEY' AND NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc"
                + " WHERE tc.INDEX_SCHEMA = i.INDEX_SCHEMA AND tc.INDEX_NAME = i.INDEX_NAME) ORDER BY i.INDEX_NAME, ic.ORDINAL_POSITION")) {
            ps.setString(1, table);
            Map<String, IndexDefinition> indexes = new LinkedHashMap<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    indexes.computeIfAbsent(rs.getString(1), n -> {
                        IndexDefinition idx = new IndexDefinition();
                        idx.setName(n);
                        return idx;
                    }).getColumns().add(rs.getString(2));
                }
            }
            indexes.values().forEach(td::addIndex);
        }
        return td;
    }

    private static ForeignKeyDefinition foreignKey(Connection c, String table, String name, List<String> cols) throws SQLException {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(name);
        fk.setSlaveTableName(table);
        fk.getFkColumns().addAll(cols);
        try (PreparedStatement ps = c.prepareStatement("SELECT u.TABLE_NAME, k.COLUMN_NAME, r.DELETE_RULE FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r"
                + " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS u ON u.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA AND u.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = u.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = u.CONSTRAINT_NAME"
                + " WHERE r.CONSTRAINT_SCHEMA = 'PUBLIC' AND r.CONSTRAINT_NAME = ? ORDER BY k.ORDINAL_POSITION")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    fk.setMasterTableName(rs.getString(1));
                    fk.getFkRefColumns().add(rs.getString(2));
                    fk.setDeleteRule(rs.getString(3));
                }
            }
        }
        return fk;
    }
}
