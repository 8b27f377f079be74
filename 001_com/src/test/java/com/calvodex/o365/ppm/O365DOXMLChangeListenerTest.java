/*
 * Tests the listener that adjusts data rows while MigrationUtil applies the differences between a
 * backed-up module folder and a current one. Each folder has a conf-files.xml naming features.xml,
 * whose ADSFeatures rows differ between the two, and the resulting table is read back through
 * JDBC.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.migration.MigrationUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class O365DOXMLChangeListenerTest {
    @TempDir
    Path dir;

    /**
     * Lays out root/o365 with both files; the returned path is the module folder itself.
     */
    private Path module(String root, String features) throws Exception {
        Path module = dir.resolve(root).resolve("o365");
        Files.createDirectories(module);
        Files.writeString(module.resolve("conf-files.xml"), "<conf-files><ConfFile URL=\"o365/features.xml\"/></conf-files>");
        Files.writeString(module.resolve("features.xml"), "<data>" + features + "</data>");
        return module;
    }

    @Test
    void servicePackDataKeepsSearchOffAndHighAvailabilityOn() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:ppmdoxml;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // The backup has REPORTS only; the current copy adds ELASTICSEARCH enabled and
        // HIGH_AVAILABILITY disabled.
        Path backup = module("backup", "<ADSFeatures FEATURE_NAME=\"REPORTS\" IS_ENABLED=\"true\"/>");
        Path current = module("conf", "<ADSFeatures FEATURE_NAME=\"REPORTS\" IS_ENABLED=\"true\"/>"
                + "<ADSFeatures FEATURE_NAME=\"ELASTICSEARCH\" IS_ENABLED=\"true\"/>"
                + "<ADSFeatures FEATURE_NAME=\"HIGH_AVAILABILITY\" IS_ENABLED=\"false\"/>");

        MigrationUtil.applyDOChanges(backup.toString(), current.toString(), new O365DOXMLChangeListener());

        Map<String, Boolean> features = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet rs = con.createStatement().executeQuery("SELECT FEATURE_NAME, IS_ENABLED FROM ADSFeatures")) {
            while (rs.next()) {
                features.put(rs.getString(1), rs.getBoolean(2));
            }
        }
        // The listener flips both new rows, and the count of two shows that REPORTS, unchanged
        // between the folders, is not in the table.
        assertEquals(Boolean.FALSE, features.get("ELASTICSEARCH"));
        assertEquals(Boolean.TRUE, features.get("HIGH_AVAILABILITY"));
        assertEquals(2, features.size());
    }
}
