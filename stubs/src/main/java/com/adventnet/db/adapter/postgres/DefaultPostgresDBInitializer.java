// Stand-in for the maker's Postgres initializer: tells the store's version and whether a database server answers.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.Properties;

public class DefaultPostgresDBInitializer {
    private Properties dbProps = new Properties();

    public void initialize(Properties props) {
        if (props != null) {
            dbProps = props;
        }
    }

    public String getVersion() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            return con.getMetaData().getDatabaseProductVersion();
        }
    }

    /** True when a server listens on host:port. */
    public boolean checkServerStatus(String host, int port, String userName) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), Integer.parseInt(dbProps.getProperty("connect.timeout", "2000")));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
