// Stand-in for the maker's credential framework: a user name and password credential.
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

public class BasicCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    public BasicCredentials(Long id, String name, String type, JSONObject data, Long expiryTime) {
        super(id, name, type, data, expiryTime);
    }
}
