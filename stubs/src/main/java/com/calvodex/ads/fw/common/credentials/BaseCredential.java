// Stand-in for the maker's credential framework: a stored credential (a row of ADSAuthCredentials whose CREDENTIAL_DATA column holds its fields as JSON).
package com.calvodex.ads.fw.common.credentials;

import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Long authCredentialId;
    protected final String name;
    protected final String authTypeName;
    protected final String data;
    protected final Long expiryTime;

    public BaseCredential(Long authCredentialId, String name, String authTypeName, JSONObject data, Long expiryTime) {
        this.authCredentialId = authCredentialId;
        this.name = name;
        this.authTypeName = authTypeName;
        this.data = data.toString();
        this.expiryTime = expiryTime;
    }

    public Long getAuthCredentialId() {
        return authCredentialId;
    }

    public Long getExpiryTime() {
        return expiryTime;
    }

    /** The credential fields in plain text; with isEncrypted the secret fields are left out. */
    public JSONObject credentialJson(Boolean isEncrypted) {
        JSONObject json = new JSONObject(data);
        if (isEncrypted) {
            for (String key : BaseCredentialHandler.getEncryptedKeyNames()) {
                json.remove(key);
            }
        }
        return json;
    }

    /** Name, id and type with the non-secret fields, for listing. */
    public JSONObject getMinimalCredentialObject() {
        return credentialJson(true).put("AUTH_CREDENTIAL_ID", authCredentialId).put("AUTH_CREDENTIAL_NAME", name).put("AUTH_TYPE_NAME", authTypeName);
    }

    public BaseCredentialHandler getCredentialHandlerInstance() {
        return CredentialHandler.getInstanceFromType(authTypeName);
    }
}
