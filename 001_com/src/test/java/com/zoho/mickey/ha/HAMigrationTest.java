/*
 * Applies a service pack through UpdateManager.applyPatch with the HA pre- and post-processors
 * against a temporary home. It runs first on a lone node and then with a peer configured in
 * ha.conf. The o365.db.url and server.home system properties point the code under test at an
 * in-memory H2 database in PostgreSQL mode and at that home. clear removes them after each test,
 * because system properties are shared by the whole JVM. applyPack builds the installer's
 * properties and returns applyPatch's result, which the test compares.
 */
package com.zoho.mickey.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HAMigrationTest {
    @TempDir
    Path home;

    @AfterEach
    void clear() {
        System.clearProperty("o365.db.url");
        System.clearProperty("server.home");
    }

    private int applyPack() throws Exception {
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", "O365-4811");
        props.setProperty("context", "O365");
        props.setProperty("preprocessors", HAPreProcessor.class.getName());
        props.setProperty("postprocessors", HAPostProcessor.class.getName());
        return UpdateManager.applyPatch(props, null, true);
    }

    @Test
    void anHANodeRecordsItsBuildAndCannotReachItsPeer() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:hamigration;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("server.home", home.toString());
        // The paths are relative to the working directory, so the test expects the shipped conf
        // folder one level above it; copyFile creates the missing conf and Persistence folders
        // under the home.
        for (String shipped : new String[] {"product.conf", "module.xml", "Persistence/persistence-configurations.xml"}) {
            org.apache.commons.io.FileUtils.copyFile(Paths.get("..", "conf", shipped).toFile(), home.resolve("conf").resolve(shipped).toFile());
        }
        Files.writeString(home.resolve("conf/Persistence/module-startstop-processors.xml"),
                "<ModuleStartStopProcessors><ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"" + HAImpl.class.getName() + "\"/></ModuleStartStopProcessors>");
        // The key checked below is this ha.ipaddr value followed by .buildnumber.
        Files.writeString(home.resolve("conf/ha.conf"), "ha.ipaddr=node-a\n");

        assertEquals(1, applyPack());
        assertEquals("4800", FileUtils.readPropertyFile(home.resolve("conf/ha_nodes.properties").toFile()).getProperty("node-a.buildnumber"));

        // with a peer node, the installer pushes the install to it, which no peer answers here
        Files.createDirectories(home.resolve("Patch/O365-4811/O365"));
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("Patch/O365-4811/inf.xml"), "<Update><Context name=\"O365\"/></Update>");
        // The peer password is stored as CryptoUtil.encrypt output, and the Patch folder's inf.xml
        // names context O365 to match the patchversion and context that applyPack passes.
        Files.writeString(home.resolve("conf/ha.conf"), "ha.ipaddr=node-a\npeer.ip=node-b\nrepl.remoteinstallationDir=o365\nrepl.username=o365\nrepl.password="
                + CryptoUtil.encrypt("peer-secret") + "\n");
        assertEquals(9, applyPack());
        assertTrue(Files.readString(home.resolve("sync.sh")).contains("node-b"));
    }
}
