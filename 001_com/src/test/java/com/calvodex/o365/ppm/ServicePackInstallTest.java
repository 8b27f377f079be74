/*
 * Runs real packs from test resources through the installer's main method in a child JVM, then
 * checks the database and files it leaves. Each test copies shipped conf files from ../conf into a
 * temp home. It starts persistence once in this JVM to create the database, then stops it so the
 * child can open it. applyPack returns the child's exit code, 0 for success and 7 for a refusal,
 * and the child's output goes to update.log.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.installer.UpdateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's console run, in its own process started in the install folder, as the README applies a pack. */
class ServicePackInstallTest {
    @TempDir
    Path home;

    @AfterEach
    void restore() {
        // Stops any database this JVM still holds and clears the data dir, so the next test starts
        // on its own home.
        PersistenceInitializer.stopDB();
        System.clearProperty("o365.data.dir");
    }

    private int applyPack() throws Exception {
        return applyPack("pack");
    }

    private int applyPack(String name) throws Exception {
        // Paths.get on the resource URI needs the pack as a plain directory on the class path, not
        // inside a jar.
        Path pack = Paths.get(getClass().getResource("/servicepack/" + name).toURI());
        // The child uses the same Java and class path as the test, with the home as its working
        // directory. The data dir is passed as a -D option because the child does not inherit this
        // JVM's system properties.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Do365.data.dir=" + home.resolve("data"), UpdateManager.class.getName(), pack.toString())
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("update.log").toFile()).start();
        // Fails the test if the child has not exited within three minutes.
        assertTrue(run.waitFor(3, TimeUnit.MINUTES));
        return run.exitValue();
    }

    /**
     * Serves as a lazy assertion message: it reads the log only when an assertion fails, and
     * returns the error text instead of throwing.
     */
    private String log() {
        try {
            return Files.readString(home.resolve("update.log"));
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    @Test
    void aPackAddsItsTableColumnAndRowsOnceAndNeverWhileTheServerRuns() throws Exception {
        for (String shipped : new String[] {"product.conf", "database_params.conf", "system_properties.conf", "module.xml", "Persistence/persistence-configurations.xml", "O365/data-dictionary.xml"}) {
            FileUtils.copyFile(Paths.get("..", "conf", shipped).toFile(), home.resolve("conf").resolve(shipped).toFile());
        }
        // Removes any in-memory database URL another test class set in this JVM, so persistence
        // uses files under o365.data.dir.
        System.clearProperty("o365.db.url");
        System.setProperty("o365.data.dir", home.resolve("data").toString());
        // a first start, whose database is still open: the server runs
        assertTrue(PersistenceInitializer.isColdStart());
        // The child finds the database still open here and refuses with 7.
        assertEquals(7, applyPack());

        PersistenceInitializer.stopDB();
        assertEquals(0, applyPack(), () -> log());
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet notes = con.createStatement().executeQuery("SELECT COUNT(*) FROM O365SPNotes");
             ResultSet column = con.getMetaData().getColumns(null, null, "O365ProductParams", "PARAM_SOURCE")) {
            assertTrue(notes.next());
            // The first pack adds two O365SPNotes rows and the PARAM_SOURCE column, and raises the
            // build number to 4811.
            assertEquals(2, notes.getInt(1));
            assertTrue(column.next());
        }
        PersistenceInitializer.stopDB();
        assertTrue(Files.readString(home.resolve("conf/product.conf")).contains("product.build_number=4811"));

        // Applying the same pack again is refused, and the log says why.
        assertEquals(7, applyPack());
        assertTrue(Files.readString(home.resolve("update.log")).contains("already having the latest version"));

        // a second pack (the product's next build) withdraws a row and leaves the rows it does not change as they are
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // A user edit to row 1, which the second pack must leave alone.
            con.createStatement().executeUpdate("UPDATE O365SPNotes SET NOTE = 'kept' WHERE NOTE_ID = 1");
        }
        PersistenceInitializer.stopDB();
        Files.writeString(home.resolve("conf/patch.conf"), "sanity.test=FUTURE_PPM");
        assertEquals(0, applyPack("pack2"), () -> log());
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet notes = con.createStatement().executeQuery("SELECT STRING_AGG(NOTE_ID || NOTE, ',' ORDER BY NOTE_ID) FROM O365SPNotes")) {
            assertTrue(notes.next());
            assertEquals("1kept,3Service pack 4812 applied", notes.getString(1));
        }
    }

    @Test
    void aPackKeepsTheConfigurationPropertiesOfAnInstallWithoutSystemProperties() throws Exception {
        for (String shipped : new String[] {"product.conf", "database_params.conf", "module.xml", "Persistence/persistence-configurations.xml", "O365/data-dictionary.xml"}) {
            FileUtils.copyFile(Paths.get("..", "conf", shipped).toFile(), home.resolve("conf").resolve(shipped).toFile());
        }
        // This home has no system_properties.conf, and the custom key in configuration.properties
        // must survive the pack.
        Files.writeString(home.resolve("conf/configuration.properties"), "sys.props.removed.version=4800\nmy.setting=kept\n");
        System.clearProperty("o365.db.url");
        System.setProperty("o365.data.dir", home.resolve("data").toString());
        assertTrue(PersistenceInitializer.isColdStart());
        PersistenceInitializer.stopDB();
        assertEquals(0, applyPack(), () -> log());
        assertTrue(Files.readString(home.resolve("conf/configuration.properties")).contains("my.setting=kept"));
    }

    @Test
    void theUpgradeGrantsTheParentActionBesideARoleThatHoldsItAlready() throws Exception {
        for (String shipped : new String[] {"product.conf", "database_params.conf", "system_properties.conf", "module.xml", "Persistence/persistence-configurations.xml", "O365/data-dictionary.xml"}) {
            FileUtils.copyFile(Paths.get("..", "conf", shipped).toFile(), home.resolve("conf").resolve(shipped).toFile());
        }
        System.clearProperty("o365.db.url");
        System.setProperty("o365.data.dir", home.resolve("data").toString());
        assertTrue(PersistenceInitializer.isColdStart());
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // The generated ids are 9001 and 9004 for the two action patterns; role 9101 holds
            // both, and 9102 holds only 9001.
            con.createStatement().executeUpdate("INSERT INTO UVHValues (PATTERN, GENVALUES) VALUES ('ADSActions:ACTION_ID:MFA_SETTINGS_ENFORCE_CALL_MOB_NUM', 9001), ('ADSActions:ACTION_ID:MFA_SETTINGS_AUTH_METHODS', 9004)");
            con.createStatement().executeUpdate("INSERT INTO ADSRoles (ROLE_ID, ROLE_NAME) VALUES (9101, 'holds both'), (9102, 'holds the child')");
            con.createStatement().executeUpdate("INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) VALUES (9101, 9001), (9101, 9004), (9102, 9001)");
        }
        PersistenceInitializer.stopDB();
        assertEquals(0, applyPack(), () -> log());
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet roles = con.createStatement().executeQuery("SELECT STRING_AGG(ROLE_ID || '', ',' ORDER BY ROLE_ID) FROM ADSRoleVsActions WHERE ACTION_ID = 9004")) {
            assertTrue(roles.next());
            // Both roles now hold 9004, and 9101 appears once, so its existing grant is not
            // duplicated.
            assertEquals("9101,9102", roles.getString(1));
        }
    }
}
