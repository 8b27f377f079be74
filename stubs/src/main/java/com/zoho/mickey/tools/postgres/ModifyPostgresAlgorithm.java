// Stand-in for the maker's Postgres password-algorithm tool: on this H2 store the user's password is set again (ALTER USER ... SET PASSWORD), which stores it under the database's own hashing.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Logger;

public class ModifyPostgresAlgorithm {
    private static final Logger LOGGER = Logger.getLogger(ModifyPostgresAlgorithm.class.getName());

    public static void modifyAlgorithmForUser(String superUser, String superUserPassword, String userName, String userPassword, String algorithm) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("ALTER USER \"" + userName.replace("\"", "\"\"") + "\" SET PASSWORD ?")) {
            ps.setString(1, userPassword);
            ps.execute();
        }
        LOGGER.info("Password of " + userName + " stored again for " + algorithm);
    }
}
