// Stand-in for the maker's crypto framework: holds the installation's crypt tag (the secret that CryptoUtil and DESUtil derive their keys from), names the algorithms, and finds the product's EncryptionHandler.
package com.zoho.framework.utils.crypto;

import com.adventnet.persistence.PersistenceInitializer;

public class EnDecryptUtil {
    private static String cryptTag = "MLITE_ENCRYPT_DECRYPT";

    public static synchronized void setCryptTag(String tag) {
        cryptTag = tag;
    }

    public static synchronized String getCryptTag() {
        return cryptTag;
    }

    /** des is 0, aes128 is 1, aes256 is 2. */
    public static int getIntValueForAlgorithm(String algorithm) {
        switch (String.valueOf(algorithm).toLowerCase()) {
            case "des":
                return 0;
            case "aes128":
                return 1;
            case "aes256":
                return 2;
            default:
                throw new IllegalArgumentException("Unknown crypt algorithm " + algorithm);
        }
    }

    /** The handler class named by the EncryptionHandler configuration, or null when none is configured. */
    public static EncryptionHandler getEncryptionHandler() throws Exception {
        String className = PersistenceInitializer.getConfigurationValue("EncryptionHandler");
        return className == null ? null : (EncryptionHandler) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
