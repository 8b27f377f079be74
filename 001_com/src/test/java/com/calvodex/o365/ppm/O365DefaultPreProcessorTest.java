/*
 * Runs a whole pack through UpdateManager.applyPatch with only the product's preprocessor
 * configured. It then checks the state left in system properties, even though the pack fails.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class O365DefaultPreProcessorTest {
    @TempDir
    Path home;

    @AfterEach
    void clear() {
        System.clearProperty("o365.build.number");
    }

    @Test
    void preprocessorPreparesPersistenceAndRecordsTheDatabaseVersion() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:ppmpre;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("server.home", home.toString());
        // o365.build.number is cleared after the test so it does not reach other test classes in
        // the JVM.
        System.setProperty("o365.build.number", "4800");
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", "SP1");
        props.setProperty("context", "ctx");
        props.setProperty("preprocessors", O365DefaultPreProcessor.class.getName());

        // the home has no conf/module.xml, so the framework's preprocessor fails, and so does the pack
        assertEquals(9, UpdateManager.applyPatch(props, null, true));
        // The run reached update step 4 before failing.
        assertEquals("4", System.getProperty("UPDATE_STEP"));
        assertTrue(System.getProperty("db.version").startsWith("2."));
        // The two paths are compared in canonical form, which resolves any symbolic link in the
        // temp dir's path.
        assertEquals(home.toFile().getCanonicalPath(), System.getProperty("server.dir"));
    }
}
