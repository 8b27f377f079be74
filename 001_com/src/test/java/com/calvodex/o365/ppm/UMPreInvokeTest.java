/*
 * Tests the preprocessors that gate a pack on the installed build number, through applyPatch's
 * result codes: 1 accepted, 7 refused with a reason in UPDATE_FAILURE_MESSAGE, and 9 failed.
 * pack() rewrites product.conf on each call, so one test can apply several packs.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UMPreInvokeTest {
    @TempDir
    Path home;

    @AfterEach
    void clear() {
        // Cleared after each test, so the third test's first call runs without the web-update flag
        // whatever ran before it.
        System.clearProperty("IsWebUpdate");
        System.clearProperty("UPDATE_FAILURE_MESSAGE");
    }

    private Properties pack(int buildNumber, String preprocessor) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/product.conf"), "product.name=CalvoDex M365 Security Plus\nproduct.build_number=" + buildNumber + "\n");
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("preprocessors", preprocessor);
        return props;
    }

    @Test
    void packIsRefusedBelowTheRequiredBuildAndTheReasonHandedBack() throws Exception {
        System.setProperty("IsWebUpdate", "true");
        // Build 4350 is below the required 4400, so the pack is refused and the message names the
        // build to reach and a contact address.
        assertEquals(7, UpdateManager.applyPatch(pack(4350, UMPreInvoke.class.getName()), null, true));
        assertTrue(System.getProperty("UPDATE_FAILURE_MESSAGE").contains("update to 4400"));
        assertTrue(System.getProperty("UPDATE_FAILURE_MESSAGE").contains("support-team-a@mail.example"));
    }

    @Test
    void packIsAcceptedOnACurrentBuild() throws Exception {
        System.setProperty("IsWebUpdate", "true");
        assertEquals(1, UpdateManager.applyPatch(pack(4400, UMPreInvoke.class.getName()), null, true));
        // An accepted pack reaches update step 2 here.
        assertEquals("2", System.getProperty("UPDATE_STEP"));
    }

    @Test
    void webUpdateDoesNotLaunchTheUpdateManagerScript() throws Exception {
        Properties props = pack(4400, UMPreInvokeExtended.class.getName());
        props.setProperty("um.bat", "false");
        // With um.bat false, the extended preprocessor fails outside a web update and succeeds
        // inside one.
        assertEquals(9, UpdateManager.applyPatch(props, null, true));
        System.setProperty("IsWebUpdate", "true");
        props.setProperty("um.bat", "false");
        assertEquals(1, UpdateManager.applyPatch(props, null, true));
    }
}
