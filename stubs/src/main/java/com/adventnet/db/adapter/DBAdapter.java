// Stand-in for the maker's database adapter layer: what the code asks of the adapter of the configured database.
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface DBAdapter {
    Properties getDBProps();

    void setUpDB(String url, String userName, String password) throws Exception;

    boolean isTablePresentInDB(Connection conn, String schema, String tableName) throws SQLException;

    List<String> getTables(Connection conn, String dbName) throws SQLException;

    Map<String, Object> splitConnectionURL(String url);

    void stopDB(String url, String userName, String password) throws Exception;

    int executeUpdate(Statement statement, String sql) throws SQLException;

    SQLGenerator getSQLGenerator();

    DefaultPostgresDBInitializer getDBInitializer();
}
