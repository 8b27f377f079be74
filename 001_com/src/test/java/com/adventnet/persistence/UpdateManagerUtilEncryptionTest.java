/*
 * Checks the step that moves encrypted persistence settings from the old algorithm to the
 * configured one. Each test points server.home, customer.config and backUpDir into a fresh temp
 * dir. It then writes a persistence-configurations.xml with a CryptTag, aes256 and an LVInstance
 * value, and records the old tag and algorithm as product stats before calling
 * handleEncryptionAlgorithm.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.mickey.crypto.DESUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateManagerUtilEncryptionTest {
    @TempDir
    Path home;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("server.home", home.toString());
        System.setProperty("customer.config", home.resolve("conf/customer-config.xml").toString());
        System.setProperty("backUpDir", home.resolve("Patch/SP1/ctx").toString());
        com.adventnet.tools.update.UpdateManagerUtil.setHomeDirectory(home.toString());
        Files.createDirectories(home.resolve("conf/Persistence"));
        Files.createDirectories(home.resolve("Patch/SP1/ctx"));
    }

    private void configure(String cryptTag, String lvInstance) throws Exception {
        Files.writeString(home.resolve("conf/Persistence/persistence-configurations.xml"),
                "<persistence-configurations><configuration name=\"CryptTag\" value=\"" + cryptTag + "\"/>"
                        + "<configuration name=\"cryptAlgo\" value=\"aes256\"/>"
                        + "<configuration name=\"LVInstance\" value=\"" + lvInstance + "\"/></persistence-configurations>");
        // The stored old tag is SITE_TAG and the old algorithm des; with
        // ENCRYPTED_KEY_HANDLED_ONCE false, the conversion is still due.
        UpdateManager.setProductStats("oldCryptTag", "SITE_TAG");
        UpdateManager.setProductStats("oldCryptAlgo", "des");
        UpdateManager.setProductStats("ENCRYPTED_KEY_HANDLED_ONCE", "false");
    }

    @Test
    void desValuesAreReEncryptedWithTheNewAlgorithmOnce() throws Exception {
        EnDecryptUtil.setCryptTag("SITE_TAG");
        // LVInstance is DES-encrypted here, so it is the value the conversion must re-encrypt.
        configure("SITE_TAG", DESUtil.encrypt("lv-secret"));

        UpdateManagerUtil.handleEncryptionAlgorithm();

        ConfigurationParser written = new ConfigurationParser(System.getProperty("customer.config"));
        String lvInstance = written.getConfigurationValue("LVInstance");
        // The rewritten value lands in customer-config.xml and decrypts back to lv-secret through
        // CryptoUtil.
        assertEquals("lv-secret", CryptoUtil.decrypt(lvInstance, 2));
        assertEquals("true", UpdateManager.getProductStat("ENCRYPTED_KEY_HANDLED_ONCE"));
        // With the flag now true, a second call must not write the deleted file again.
        Files.delete(home.resolve("conf/customer-config.xml"));
        UpdateManagerUtil.handleEncryptionAlgorithm();
        assertFalse(Files.exists(home.resolve("conf/customer-config.xml")));
    }

    @Test
    void anInstallationSpecificCryptTagMayNotChange() throws Exception {
        // A CryptTag that differs from the stored SITE_TAG is rejected with
        // IllegalArgumentException.
        configure("OTHER_TAG", "plain");
        assertThrows(IllegalArgumentException.class, UpdateManagerUtil::handleEncryptionAlgorithm);
    }
}
