// Stand-in for the maker's persistence framework: which configuration values are kept encrypted, the database password provider (CryptoUtil under the crypt tag), and edits of the database parameters file.
package com.adventnet.persistence;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PersistenceUtil {

    public interface DBPasswordProvider {
        /** The plain password of an encrypted one, or of Properties holding "password" and its "algorithm". */
        String getPassword(Object encrypted) throws Exception;

        String getEncryptedPassword(String password) throws Exception;
    }

    private static final DBPasswordProvider PROVIDER = new DBPasswordProvider() {
        @Override
        public String getPassword(Object encrypted) throws Exception {
            if (encrypted instanceof Properties) {
                Properties p = (Properties) encrypted;
                return CryptoUtil.decrypt(p.getProperty("password", String.valueOf(p.get("password"))), (Integer) p.get("algorithm"));
            }
            return encrypted == null ? null : CryptoUtil.decrypt((String) encrypted);
        }

        @Override
        public String getEncryptedPassword(String password) throws Exception {
            return password == null ? null : CryptoUtil.encrypt(password);
        }
    };

    public static List<String> getEncryptedSqlServerProps() {
        return Arrays.asList("password", "masterkey.password");
    }

    public static List<String> getEncryptedConfigurations() {
        return Arrays.asList("LVInstance");
    }

    public static String generateRandomValue(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) {
            value.append(chars.charAt(random.nextInt(chars.length())));
        }
        return value.toString();
    }

    public static DBPasswordProvider getDBPasswordProvider(String dbType) {
        return PROVIDER;
    }

    private static void editDBConf(String key, String value) throws Exception {
        File file = new File(PersistenceInitializer.getDBParamsFilePath());
        Properties props = file.exists() ? FileUtils.readPropertyFile(file) : new Properties();
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        FileUtils.writeToFile(file, props, "database parameters");
    }

    public static void updatePasswordInDBConf(String encryptedPassword) throws Exception {
        editDBConf("password", encryptedPassword);
    }

    public static void removeKeyInDBConf(String key) throws Exception {
        editDBConf(key, null);
    }

    public static void addKeyInDBConf(String key, String value) throws Exception {
        editDBConf(key, value);
    }
}
