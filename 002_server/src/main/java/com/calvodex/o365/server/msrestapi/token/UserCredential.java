/*
 * Supplies password-grant tokens for one service account through the given client id, which
 * TokenCredential caches per resource. CredentialManager builds one per user name and client.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The service account, signing in with its password through the given public client.
 */
public class UserCredential extends TokenVendor.TokenCredential {

    private final String clientId;
    private final String tenant;
    private final String userName;
    private final String password;

    UserCredential(String clientId, String tenant, String userName, String password, Environment environment) {
        super(environment);
        this.clientId = clientId;
        this.tenant = tenant;
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected JSONObject requestToken(String resource) throws IOException {
        // No client secret is sent, and a null tenant makes getUserToken use the user name's
        // domain.
        return TokenVendor.getUserToken(clientId, null, tenant, userName, password, resource, environment);
    }
}
