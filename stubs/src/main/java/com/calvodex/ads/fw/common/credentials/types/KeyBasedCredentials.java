// Stand-in for the maker's credential framework: a key (token) based credential.
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

public class KeyBasedCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    public KeyBasedCredentials(Long id, String name, String type, JSONObject data, Long expiryTime) {
        super(id, name, type, data, expiryTime);
    }

    /** The key fields; with isEncrypted the secret fields are left out. */
    public JSONObject credentialObject(boolean isEncrypted) {
        return credentialJson(isEncrypted);
    }
}
