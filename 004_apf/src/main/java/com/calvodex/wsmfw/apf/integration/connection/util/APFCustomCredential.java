/*
 * Each credential type carries its field names as a fixed list, looked up by the type's exact
 * name.
 */
package com.calvodex.wsmfw.apf.integration.connection.util;

import java.util.Arrays;
import java.util.List;

/**
 * The fields a custom (user-defined) connection of each credential type shows.
 */
public enum APFCustomCredential {
    BASIC("USERNAME"),
    KEYS("AUTH_TOKEN_HEADER"),
    OAUTH2("AUTHORIZATION_TYPE", "AUTHORIZE_URL", "TOKEN_URL", "SCOPES", "CLIENT_KEY", "REDIRECT_URI");

    private final List<String> fieldsList;

    APFCustomCredential(String... fields) {
        // Arrays.asList gives a fixed-size list, so add or remove on getFieldsList throws
        // UnsupportedOperationException.
        this.fieldsList = Arrays.asList(fields);
    }

    public static APFCustomCredential getCustomCredential(String authTypeName) {
        // valueOf matches only the exact constant name. "basic" or an unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        return valueOf(authTypeName);
    }

    public List<String> getFieldsList() {
        return fieldsList;
    }
}
