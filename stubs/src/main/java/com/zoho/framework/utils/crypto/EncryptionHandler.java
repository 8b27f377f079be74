// Stand-in for the maker's crypto framework: a product's hook to re-encrypt its own values when the crypt tag changes.
package com.zoho.framework.utils.crypto;

public interface EncryptionHandler {
    void handleConfigurationDuringInstall(String oldCryptTag, String newCryptTag) throws Exception;

    void handlePasswordDuringInstall(String oldCryptTag, String newCryptTag) throws Exception;

    void handleDataDuringInstall(String oldCryptTag, String newCryptTag) throws Exception;

    void handleConfigurationDuringRevert(String oldCryptTag, String newCryptTag) throws Exception;

    void handlePasswordDuringRevert(String oldCryptTag, String newCryptTag) throws Exception;

    void handleDataDuringRevert(String oldCryptTag, String newCryptTag) throws Exception;
}
