// Stand-in for the maker's persistence data-type migration (CHAR columns to case-insensitive text on Postgres). The H2 store compares as the schema declares, so it only reports the CHAR columns it found, and records the step as done.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.update.state.StateKeeper;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

public class DataTypeHandler {
    private static final Logger LOGGER = Logger.getLogger(DataTypeHandler.class.getName());

    public static void start() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND DATA_TYPE LIKE 'CHAR%'")) {
            rs.next();
            LOGGER.info(rs.getInt(1) + " CHAR columns keep their type on the H2 store");
        }
        StateKeeper.set("CHAR_CONVERTED_TO_NCHAR");
    }
}
