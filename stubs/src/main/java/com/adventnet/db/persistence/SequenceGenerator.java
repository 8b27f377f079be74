// Stand-in for the maker's persistence framework: a named number sequence, kept as a database sequence.
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SequenceGenerator {

    private final String sequenceName;

    public SequenceGenerator(String name) throws Exception {
        this.sequenceName = "SEQ_" + name.replaceAll("[^A-Za-z0-9_]", "_");
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + sequenceName);
        }
    }

    public Object nextValue() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequenceName)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
