// Stand-in for the maker's credential framework: the handler of one credential type (which fields it needs, when it has expired).
package com.calvodex.ads.fw.common.credentials.handler;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class BaseCredentialHandler {

    private static final List<String> ENCRYPTED_KEYS = Arrays.asList("PASSWORD", "SECRET_KEY", "CLIENT_SECRET", "ACCESS_TOKEN", "REFRESH_TOKEN", "AUTH_TOKEN");

    protected final String authTypeName;

    public BaseCredentialHandler(String authTypeName) {
        this.authTypeName = authTypeName;
    }

    /** The keys whose values are secrets of a credential. */
    public static List<String> getEncryptedKeyNames() {
        return ENCRYPTED_KEYS;
    }

    public boolean isCredentialExpired(BaseCredential credential) {
        return credential.getExpiryTime() != null && credential.getExpiryTime() <= System.currentTimeMillis();
    }

    /** The fields a credential of this type must hold. */
    protected String[] getRequiredKeys() {
        switch (authTypeName) {
            case "BASIC": return new String[] {"USERNAME", "PASSWORD"};
            case "KEYS": return new String[] {"AUTH_TOKEN"};
            default: return new String[0];
        }
    }

    public boolean isValid(JSONObject credentialData) {
        for (String key : getRequiredKeys()) {
            if (credentialData.optString(key, "").isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
