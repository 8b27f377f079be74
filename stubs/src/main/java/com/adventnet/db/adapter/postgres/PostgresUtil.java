// Stand-in for the maker's Postgres helper: the superuser password recorded in DBCredentialsAudit.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PostgresUtil {
    public static String getSuperUserPasswordFromDB() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT PASSWORD FROM DBCredentialsAudit WHERE USERNAME = ?")) {
            ps.setString(1, "postgres");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
