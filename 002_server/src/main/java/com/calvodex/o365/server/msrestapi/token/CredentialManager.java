/*
 * Caches token credentials in one map shared by three kinds, each key prefixed APP:, CBA: or
 * USER:, so the casts on the cached values match the kind asked for. The first call for a key
 * builds the credential from the details given. Later calls return that instance and ignore
 * changed secrets or passwords until a clear method drops it.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps one credential per application and per service account and client, so their tokens are
 * reused until they expire.
 */
public class CredentialManager {

    /**
     * Client id used when a caller does not name one; it is part of each user credential's key.
     */
    private static final String DEFAULT_CLIENT_ID = "1b730954-1685-4b74-9bfd-dac224a7b894";
    private static final Map<String, TokenVendor.TokenCredential> credentials = new ConcurrentHashMap<>();

    private static String tenantOf(JSONObject details) {
        String tenant = details.optString("TENANT", details.optString("O365_ACCOUNT", null));
        String userName = details.optString("USER_NAME", null);
        if (tenant == null && userName != null && userName.contains("@")) {
            tenant = userName.substring(userName.indexOf('@') + 1);
        }
        return tenant;
    }

    private static Environment environmentOf(JSONObject details) {
        return Environment.getEnvironmentName(details.optString("AZURE_ENVIRONMENT", null));
    }

    public static AppCredential getAppCredentialFor(JSONObject restApiDetails) {
        // Keyed by application and tenant, not by secret, so a new secret needs
        // clearAppCredentialFor first.
        String key = "APP:" + restApiDetails.optString("APPLICATION_ID") + ":" + tenantOf(restApiDetails);
        return (AppCredential) credentials.computeIfAbsent(key, k -> new AppCredential(tenantOf(restApiDetails),
                restApiDetails.optString("APPLICATION_ID", null), restApiDetails.optString("APPLICATION_SECRET", null), environmentOf(restApiDetails)));
    }

    public static CBAAppCredential getCBAAppCredentialFor(JSONObject restApiDetails) {
        String key = "CBA:" + restApiDetails.optString("APPLICATION_ID") + ":" + tenantOf(restApiDetails);
        return (CBAAppCredential) credentials.computeIfAbsent(key, k -> new CBAAppCredential(tenantOf(restApiDetails),
                restApiDetails.optString("APPLICATION_ID", null), restApiDetails.optString("APPLICATION_CERTIFICATE", null),
                restApiDetails.optString("APPLICATION_CERTIFICATE_PWD", null), environmentOf(restApiDetails)));
    }

    public static UserCredential getUserCredentialFor(JSONObject details) {
        return getUserCredentialFor(details, DEFAULT_CLIENT_ID);
    }

    public static UserCredential getUserCredentialFor(JSONObject details, String clientId) {
        String userName = details.optString("USER_NAME", null);
        // Tenant and password are not in the key, so the first password seen for a user name and
        // client stays in use until clearUserCredentialFor.
        String key = "USER:" + userName + ":" + clientId;
        return (UserCredential) credentials.computeIfAbsent(key, k -> new UserCredential(clientId, tenantOf(details), userName,
                details.optString("PASSWORD", null), environmentOf(details)));
    }

    /** Drops the service account's credentials for every client, e.g. after its password changed. */
    public static void clearUserCredentialFor(String userName) {
        // The trailing colon keeps user bob from clearing bobby's entries.
        credentials.keySet().removeIf(k -> k.startsWith("USER:" + userName + ":"));
    }

    /** Drops the application's secret and certificate credentials. */
    public static void clearAppCredentialFor(JSONObject restApiDetails) {
        if (restApiDetails != null) {
            String suffix = ":" + restApiDetails.optString("APPLICATION_ID") + ":" + tenantOf(restApiDetails);
            credentials.remove("APP" + suffix);
            credentials.remove("CBA" + suffix);
        }
    }
}
