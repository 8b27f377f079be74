package com.calvodex.wsmfw.apf.acf.core.bean;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

/**
 * The credential an action uses: the given credential, or the one mapped to the app configuration
 * (for the URL's endpoint when it has one).
 */
public class APFAuthBean {

    private final Long appId, appConfigId, credentialId;
    private BaseCredential credential = null;

    public APFAuthBean(Long appId, Long appConfigId, Long credentialId) {
        this.appId = appId;
        this.appConfigId = appConfigId;
        this.credentialId = credentialId;
    }

    public void initCredentials() throws Exception {
        // An explicit credential id wins over the app configuration's mapped credential.
        credential = credentialId != null ? APFCredentialUtil.getAuthCredential(credentialId) : APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId);
    }

    public void initCredentials(Long apiEndpointId) throws Exception {
        // The endpoint only matters when no credential id was given.
        credential = credentialId != null ? APFCredentialUtil.getAuthCredential(credentialId) : APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId, apiEndpointId);
    }

    /**
     * This is null until one of the initCredentials methods has run.
     */
    public BaseCredential getCredential() {
        return credential;
    }
}
