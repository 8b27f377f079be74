/*
 * Tests the listener that filters schema changes while MigrationUtil moves the database from an
 * old data dictionary to a new one. The helpers write small dictionary files into the temp dir and
 * read columns back through JDBC metadata. The build number the listener parses comes from
 * o365.build.number, which is cleared after each test so it does not reach other classes run in
 * the same JVM.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MigrationUtil;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class O365DDChangeListenerTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("o365.build.number");
    }

    /**
     * Every column is CHAR with max size 50; for example, table("T", "A") yields one table T
     * holding column A.
     */
    private static String table(String name, String... columns) {
        StringBuilder xml = new StringBuilder("<table name=\"" + name + "\"><columns>");
        for (String column : columns) {
            xml.append("<column name=\"").append(column).append("\"><data-type>CHAR</data-type><max-size>50</max-size></column>");
        }
        return xml.append("</columns></table>").toString();
    }

    private URL dd(String file, String tables) throws Exception {
        Path path = dir.resolve(file);
        Files.writeString(path, "<data-dictionary name=\"o365\">" + tables + "</data-dictionary>");
        return path.toUri().toURL();
    }

    private static boolean hasColumn(Connection con, String table, String column) throws Exception {
        // A null catalog and schema match any; a returned row means the column exists.
        try (ResultSet rs = con.getMetaData().getColumns(null, null, table, column)) {
            return rs.next();
        }
    }

    @Test
    void servicePackSchemaChangesSkipHashIdOnTheListedTables() throws Exception {
        // DATABASE_TO_UPPER=FALSE keeps unquoted names in the case written, so the metadata
        // lookups can use the mixed-case names.
        System.setProperty("o365.db.url", "jdbc:h2:mem:ppmdd;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("o365.build.number", "7100");
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE TABLE O365MailTraceDetails (MESSAGE_ID VARCHAR(50))");
            st.execute("CREATE TABLE PpmProbeTable (NAME VARCHAR(50))");
        }
        // Both tables exist in the database and in the old dictionary; the new one adds HASH_ID to
        // each and adds a third table.
        URL oldDD = dd("old.xml", table("O365MailTraceDetails", "MESSAGE_ID") + table("PpmProbeTable", "NAME"));
        URL newDD = dd("new.xml", table("O365MailTraceDetails", "MESSAGE_ID", "HASH_ID")
                + table("PpmProbeTable", "NAME", "HASH_ID") + table("PpmAddedTable", "NAME"));

        MigrationUtil.applyDDLChanges(new DataDictionariesInfo(new URL[] {oldDD}, new URL[] {newDD}), new O365DDChangeListener());

        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // HASH_ID is skipped for O365MailTraceDetails only; the other changes, the new column
            // on PpmProbeTable and the added table, still go through.
            assertFalse(hasColumn(con, "O365MailTraceDetails", "HASH_ID"));
            assertTrue(hasColumn(con, "PpmProbeTable", "HASH_ID"));
            assertTrue(hasColumn(con, "PpmAddedTable", "NAME"));
        }
    }

    @Test
    void aNonNumericBuildNumberStopsTheChange() throws Exception {
        System.setProperty("o365.build.number", "beta");
        URL oldDD = dd("old2.xml", table("PpmProbeTable", "NAME"));
        URL newDD = dd("new2.xml", table("PpmProbeTable", "NAME", "OTHER"));
        assertThrows(NumberFormatException.class,
                () -> MigrationUtil.applyDDLChanges(new DataDictionariesInfo(new URL[] {oldDD}, new URL[] {newDD}), new O365DDChangeListener()));
    }
}
