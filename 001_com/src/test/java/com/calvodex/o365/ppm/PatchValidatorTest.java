/*
 * Tests the validator that decides whether a web update may go ahead, through applyPatch's result
 * codes: 1 when accepted and 7 when refused, with the reason in UPDATE_FAILURE_MESSAGE. Each test
 * runs on a fresh home whose product.conf carries the build number under test.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchValidatorTest {
    @TempDir
    Path home;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("IsWebUpdate", "true");
        System.setProperty("server.home", home.toString());
        System.setProperty("o365.data.dir", home.resolve("data").toString());
        Files.createDirectories(home.resolve("data"));
        Files.createDirectories(home.resolve("conf"));
        // The third test deletes this database file to get the refusal for a product never
        // started.
        Files.writeString(home.resolve("data/o365.mv.db"), "");
    }

    @AfterEach
    void clear() {
        // These are cleared so one test's flags and failure message do not reach the next test in
        // the same JVM.
        for (String key : new String[] {"IsWebUpdate", "UPDATE_FAILURE_MESSAGE", "UPDATE_MANAGER_INSTALLER_INVOKED", "o365.data.dir"}) {
            System.clearProperty(key);
        }
    }

    private int apply(int buildNumber) throws Exception {
        Files.writeString(home.resolve("conf/product.conf"), "product.name=CalvoDex Office365 Manager Plus\nproduct.build_number=" + buildNumber + "\n");
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("validator", PatchValidator.class.getName());
        return UpdateManager.applyPatch(props, null, true);
    }

    @Test
    void aBuildOneStepBehindIsUpgradedOnceAJvm() throws Exception {
        assertEquals(1, apply(4800));
        // The same build is refused on a second run in the same JVM, with a message asking for a
        // restart.
        assertEquals(7, apply(4800));
        assertTrue(System.getProperty("UPDATE_FAILURE_MESSAGE").startsWith("Please restart Update Manager"));
    }

    @Test
    void anOlderBuildMustTakeTheIntermediatePackFirst() throws Exception {
        // Build 4750 is refused and told to take the 4800 pack first, with a contact address in
        // the message.
        assertEquals(7, apply(4750));
        assertTrue(System.getProperty("UPDATE_FAILURE_MESSAGE").contains("update to 4800"));
        assertTrue(System.getProperty("UPDATE_FAILURE_MESSAGE").contains("support-a@mail.example"));
    }

    @Test
    void aProductNeverStartedIsNotUpgraded() throws Exception {
        Files.delete(home.resolve("data/o365.mv.db"));
        assertEquals(7, apply(4800));
        assertTrue(System.getProperty("UPDATE_FAILURE_MESSAGE").contains("started at-least once"));
    }
}
