// Stand-in for the maker's credential framework: an OAuth 2 client with its tokens.
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

public class Oauth2Credentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    public Oauth2Credentials(Long id, String name, String type, JSONObject data, Long expiryTime) {
        super(id, name, type, data, expiryTime);
    }

    private String field(String key) {
        return credentialJson(Boolean.FALSE).optString(key, null);
    }

    public String getAccessToken() {
        return field("ACCESS_TOKEN");
    }

    public String getRefreshToken() {
        return field("REFRESH_TOKEN");
    }

    public String getClientKey() {
        return field("CLIENT_KEY");
    }

    public String getSecretKey() {
        return field("SECRET_KEY");
    }

    public String getUsername() {
        return field("USERNAME");
    }

    public String getPassword() {
        return field("PASSWORD");
    }
}
