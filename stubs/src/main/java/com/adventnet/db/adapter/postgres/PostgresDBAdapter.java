// Stand-in for the maker's Postgres adapter: the product's store is H2 in PostgreSQL mode, so each call is answered from H2's own catalog and commands.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDBAdapter implements DBAdapter {
    private static final Pattern TCP_URL = Pattern.compile("jdbc:h2:(?:tcp|ssl)://([^:/]+)(?::(\\d+))?/(.*?)(?:;.*)?");
    private final SQLGenerator sqlGenerator;

    /** The persistence stand-in hands in its SQL generator. */
    public PostgresDBAdapter(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    @Override
    public Properties getDBProps() {
        return PersistenceInitializer.getDBProps();
    }

    @Override
    public void setUpDB(String url, String userName, String password) throws Exception {
        DriverManager.getConnection(url, userName, password).close();
    }

    @Override
    public boolean isTablePresentInDB(Connection conn, String schema, String tableName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?) AND (? IS NULL OR UPPER(TABLE_SCHEMA) = UPPER(?))")) {
            ps.setString(1, tableName);
            ps.setString(2, schema);
            ps.setString(3, schema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    @Override
    public List<String> getTables(Connection conn, String dbName) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE", "BASE TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /** Server, Port (H2's 9092 when the URL names none, -1 for an embedded database) and DBName of an H2 URL. */
    @Override
    public Map<String, Object> splitConnectionURL(String url) {
        Map<String, Object> parts = new HashMap<>();
        Matcher m = TCP_URL.matcher(url);
        if (m.matches()) {
            parts.put("Server", m.group(1));
            parts.put("Port", m.group(2) == null ? 9092 : Integer.parseInt(m.group(2)));
            parts.put("DBName", m.group(3));
        } else {
            parts.put("Server", "localhost");
            parts.put("Port", -1);
            parts.put("DBName", url.replaceFirst("^jdbc:h2:(?:file:|mem:)?", "").replaceFirst(";.*$", ""));
        }
        return parts;
    }

    @Override
    public void stopDB(String url, String userName, String password) throws Exception {
        try (Connection con = DriverManager.getConnection(url, userName, password); Statement st = con.createStatement()) {
            st.execute("SHUTDOWN");
        }
    }

    @Override
    public int executeUpdate(Statement statement, String sql) throws SQLException {
        return statement.executeUpdate(sql);
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    @Override
    public DefaultPostgresDBInitializer getDBInitializer() {
        DefaultPostgresDBInitializer initializer = new DefaultPostgresDBInitializer();
        initializer.initialize(getDBProps());
        return initializer;
    }

    /** Whether the database user exists; every H2 user may log in, so any role attribute asked for holds. */
    public boolean isRole(Connection conn, String roleAttribute, String userName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE UPPER(USER_NAME) = UPPER(?)")) {
            ps.setString(1, userName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
}
