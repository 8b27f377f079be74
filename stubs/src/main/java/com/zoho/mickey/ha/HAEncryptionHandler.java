// Stand-in for the maker's HA cluster: its part when an update changes the crypt tag (the EncryptionHandler configuration names it): the replication password
// of the HA configuration (repl.password of conf/ha.conf, or of the file its repl.conf names) is encrypted again under the new tag, on install and on revert.
package com.zoho.mickey.ha;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.framework.utils.crypto.EncryptionHandler;
import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

public class HAEncryptionHandler implements EncryptionHandler {

    @Override
    public void handleConfigurationDuringInstall(String oldCryptTag, String newCryptTag) throws Exception {
        encryptAgain(oldCryptTag, newCryptTag);
    }

    @Override
    public void handleConfigurationDuringRevert(String oldCryptTag, String newCryptTag) throws Exception {
        encryptAgain(oldCryptTag, newCryptTag);
    }

    /** The HA cluster keeps no passwords or data in the database. */
    @Override
    public void handlePasswordDuringInstall(String oldCryptTag, String newCryptTag) {
    }

    @Override
    public void handleDataDuringInstall(String oldCryptTag, String newCryptTag) {
    }

    @Override
    public void handlePasswordDuringRevert(String oldCryptTag, String newCryptTag) {
    }

    @Override
    public void handleDataDuringRevert(String oldCryptTag, String newCryptTag) {
    }

    private static void encryptAgain(String oldCryptTag, String newCryptTag) throws Exception {
        File file = Paths.get(System.getProperty("server.home", "."), "conf", "ha.conf").toFile();
        if (!file.exists()) {
            return;
        }
        Properties props = FileUtils.readPropertyFile(file);
        String replConf = props.getProperty("repl.conf");
        if (replConf != null && Paths.get(System.getProperty("server.home", "."), replConf).toFile().exists()) {
            file = Paths.get(System.getProperty("server.home", "."), replConf).toFile();
            props = FileUtils.readPropertyFile(file);
        }
        String password = props.getProperty("repl.password");
        if (password == null) {
            return;
        }
        String tag = EnDecryptUtil.getCryptTag();
        try {
            EnDecryptUtil.setCryptTag(oldCryptTag);
            String plain = CryptoUtil.decrypt(password);
            EnDecryptUtil.setCryptTag(newCryptTag);
            props.setProperty("repl.password", CryptoUtil.encrypt(plain));
        } finally {
            EnDecryptUtil.setCryptTag(tag);
        }
        FileUtils.writeToFile(file, props, "HA configuration");
    }
}
