/*
 * Supplies client-credentials tokens for one application in one tenant, which
 * TokenVendor.TokenCredential caches per resource. CredentialManager builds one per application id
 * and tenant.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The account's Azure AD application, signing in with its client secret.
 */
public class AppCredential extends TokenVendor.TokenCredential {

    protected final String tenant;
    protected final String applicationId;
    private final String secret;

    AppCredential(String tenant, String applicationId, String secret, Environment environment) {
        super(environment);
        this.tenant = tenant;
        this.applicationId = applicationId;
        this.secret = secret;
    }

    @Override
    protected JSONObject requestToken(String resource) throws IOException {
        // A missing id or secret yields a reply without access_token, which getNewToken turns into
        // an exception.
        return TokenVendor.getAppToken(tenant, applicationId, secret, resource, environment.getEnvironmentName());
    }
}
