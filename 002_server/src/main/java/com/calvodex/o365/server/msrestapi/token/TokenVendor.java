/*
 * Builds the form for one of three OAuth grants, posts it to the environment's /oauth2/token
 * endpoint for the tenant and returns the JSON reply. A successful reply gains EXPIRES_AT. A
 * failed one gains ERROR_CODE and ERROR_MSG, derived from its AADSTS number through the ERRORS
 * table, so callers test for access_token and otherwise read those keys. Missing application or
 * account details produce the same error shape without any request. TokenCredential wraps these
 * calls in a per-resource cache that subclasses fill by implementing requestToken.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests OAuth tokens from the login endpoint of the account's Azure environment (client
 * credentials, client assertion or password grant) and maps the sign-in errors to the product's
 * error codes.
 */
public class TokenVendor {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    /**
     * Captures the digits after AADSTS; for example, "AADSTS50126: Error validating credentials"
     * yields 50126.
     */
    private static final Pattern AADSTS = Pattern.compile("AADSTS(\\d+)");

    /** Error name, its code and the AADSTS codes that mean it. */
    private static final Object[][] ERRORS = {
            {"UNKNOWN_ERROR", -99, new String[]{}},
            {"APP_NOT_CONFIGURED", 1, new String[]{}},
            {"ACCOUNT_NOT_CONFIGURED", 2, new String[]{}},
            {"INVALID_CLIENT_SECRET", 3, new String[]{"7000215"}},
            {"CLIENT_SECRET_EXPIRED", 4, new String[]{"7000222"}},
            {"APP_NOT_FOUND", 5, new String[]{"700016"}},
            {"APPLICATION_DISABLED", 6, new String[]{"7000112"}},
            {"CERTIFICATE_NOT_FOUND", 7, new String[]{"700027"}},
            {"CERTIFICATE_EXPIRED", 8, new String[]{"700024"}},
            {"APP_REPLY_URL_ISSUE", 9, new String[]{"50011"}},
            {"CONSENT_REQUIRED", 10, new String[]{"65001"}},
            {"TENANT_NOT_FOUND", 11, new String[]{"90002", "900023"}},
            {"INVALID_CREDENTIALS", 12, new String[]{"50126"}},
            {"USER_NOT_FOUND", 13, new String[]{"50034"}},
            {"MFA_ENABLED", 14, new String[]{"50076", "50079", "50158"}},
            {"PASSWORD_EXPIRED", 15, new String[]{"50055"}},
            {"ACCOUNT_DISABLED", 16, new String[]{"50057"}},
            {"ACCOUNT_LOCKED", 17, new String[]{"50053"}},
            {"APP_SIGN_IN_DISABLED", 18, new String[]{"7000112", "50105"}},
            {"CONDITIONAL_ACCESS", 19, new String[]{"53003", "53000"}},
    };

    /**
     * Linear search by name; an unknown name returns -99, the UNKNOWN_ERROR code.
     */
    public static int getCustomErrorCode(String errorName) {
        for (Object[] error : ERRORS) {
            if (error[0].equals(errorName)) {
                return (Integer) error[1];
            }
        }
        return -99;
    }

    /** The resource key of the error's message. */
    public static String getCustomErrorMsg(int errorCode) {
        for (Object[] error : ERRORS) {
            if ((Integer) error[1] == errorCode) {
                // Builds the key from the lower-cased name; for example, 12 gives
                // aad.config.error.invalid_credentials.
                return "aad.config.error." + ((String) error[0]).toLowerCase();
            }
        }
        return "aad.config.error.unknown_error";
    }

    /**
     * Adds ERROR_CODE and ERROR_MSG to a failed token response, from the AADSTS code found in its
     * error_description (or in ERROR_MSG when the response came from elsewhere). A response that
     * holds an access token is left as it is.
     */
    public static JSONObject parseTokenResponse(JSONObject response) {
        if (response.has("access_token")) {
            return response;
        }
        // Sign-in replies carry their text in error_description, while replies built here may only
        // have ERROR_MSG. With neither, the match fails.
        String description = response.optString("error_description", response.optString("ERROR_MSG", ""));
        int code = -99;
        Matcher m = AADSTS.matcher(description);
        if (m.find()) {
            String aadsts = m.group(1);
            for (Object[] error : ERRORS) {
                for (String known : (String[]) error[2]) {
                    // The code == -99 test keeps the first table entry that lists the AADSTS
                    // number, so 7000112 yields 6 rather than 18. Numbers missing from the table
                    // leave -99.
                    if (known.equals(aadsts) && code == -99) {
                        code = (Integer) error[1];
                    }
                }
            }
        } else if ("invalid_client".equals(response.optString("error"))) {
            code = getCustomErrorCode("INVALID_CLIENT_SECRET");
        }
        response.put("ERROR_CODE", code);
        // An unmatched reply keeps a message it already had. Otherwise ERROR_MSG becomes the
        // resource key; for example, AADSTS50126 gives code 12 and
        // aad.config.error.invalid_credentials.
        response.put("ERROR_MSG", code == -99 && response.has("ERROR_MSG") ? response.getString("ERROR_MSG") : getCustomErrorMsg(code));
        return response;
    }

    public static JSONObject getAppToken(String tenant, String clientId, String clientSecret, String resource, String environmentName) throws IOException {
        // No request is made without an id and secret. The reply has no access_token, so callers
        // treat it as a failure with code 1.
        if (clientId == null || clientSecret == null) {
            return new JSONObject().put("ERROR_CODE", getCustomErrorCode("APP_NOT_CONFIGURED")).put("ERROR_MSG", getCustomErrorMsg(getCustomErrorCode("APP_NOT_CONFIGURED")));
        }
        // LinkedHashMap keeps the parameters in insertion order in the posted body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("resource", resource);
        return requestToken(Environment.getEnvironmentName(environmentName), tenant, form);
    }

    /** Client credentials with a signed client assertion instead of a secret. */
    public static JSONObject getAppTokenByAssertion(String tenant, String clientId, String clientAssertion, String resource, Environment environment) throws IOException {
        // Nothing is checked for null here; requestToken sends a null value as an empty string.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", clientId);
        form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        form.put("client_assertion", clientAssertion);
        form.put("resource", resource);
        return requestToken(environment, tenant, form);
    }

    public static JSONObject getUserToken(String clientId, String clientSecret, String tenant, String userName, String password, String resource, Environment environment) throws IOException {
        // An empty or missing user name gives ACCOUNT_NOT_CONFIGURED (2) without a request. A null
        // password is still sent, as an empty string.
        if (userName == null || userName.isEmpty()) {
            return new JSONObject().put("ERROR_CODE", getCustomErrorCode("ACCOUNT_NOT_CONFIGURED")).put("ERROR_MSG", getCustomErrorMsg(getCustomErrorCode("ACCOUNT_NOT_CONFIGURED")));
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "password");
        form.put("client_id", clientId);
        // The secret is optional for the password grant and is left out entirely when null.
        if (clientSecret != null) {
            form.put("client_secret", clientSecret);
        }
        form.put("username", userName);
        form.put("password", password == null ? "" : password);
        form.put("resource", resource);
        if (tenant == null) {
            tenant = userName.substring(userName.indexOf('@') + 1);
        }
        return requestToken(environment, tenant, form);
    }

    /** A user token for Exchange Online, for the service account's own tenant. */
    public static JSONObject getExoAuthToken(String userName, String password) throws IOException {
        // Uses a fixed client id and always the azure environment, whatever the account's own
        // environment, with the tenant taken from the user name.
        return getUserToken("fb78d390-0c51-40cd-8e17-fdbfab77341b", null, null, userName, password, Environment.azure.exoRPSEndpoint(), Environment.azure);
    }

    private static JSONObject requestToken(Environment environment, String tenant, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        // Values are URL-encoded as UTF-8; the keys are fixed literals and go in as they are.
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        // A null tenant falls back to the common endpoint.
        HttpURLConnection con = (HttpURLConnection) new URL(environment.loginUrl() + (tenant == null ? "common" : tenant) + "/oauth2/token").openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Accept", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // A status of 400 and up is read from the error stream, which holds the sign-in's JSON
            // error. A missing stream leaves an empty body.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(buf);
                in.close();
            }
            JSONObject response;
            try {
                response = new JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
            } catch (JSONException je) {
                // A body that is not JSON, including an empty one, becomes an invalid_response
                // error naming the HTTP status, so callers still get the usual shape.
                // parseTokenResponse then gives it -99 and the unknown error key.
                response = new JSONObject().put("error", "invalid_response").put("error_description", "HTTP " + status);
            }
            if (!response.has("access_token")) {
                LOGGER.log(Level.INFO, "Token request failed: " + response.optString("error") + " " + response.optString("error_description"));
                parseTokenResponse(response);
            } else {
                // EXPIRES_AT is an absolute time in milliseconds; for example, expires_in 3599
                // gives now plus 3,599,000. A reply without expires_in is assumed to last 3599
                // seconds.
                long expiresIn = response.optLong("expires_in", 3599);
                response.put("EXPIRES_AT", System.currentTimeMillis() + expiresIn * 1000);
            }
            return response;
        } finally {
            // The connection is released whether the request succeeded or threw.
            con.disconnect();
        }
    }

    /**
     * A credential that hands out tokens per resource and keeps each one until a minute before it
     * expires.
     */
    public abstract static class TokenCredential {

        protected final Environment environment;
        /**
         * Successful replies by resource; isValid reads their EXPIRES_AT.
         */
        private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

        protected TokenCredential(Environment environment) {
            this.environment = environment;
        }

        /**
         * Performs one uncached request. On success the reply must hold access_token and
         * EXPIRES_AT, because the cache reads both.
         */
        protected abstract JSONObject requestToken(String resource) throws IOException;

        public Environment getEnvironment() {
            return environment;
        }

        public boolean isValid(String resource) {
            JSONObject token = tokens.get(resource);
            // A token counts as valid only with more than a minute left. For example, one expiring
            // in 3,599 s is reused for about 3,539 s and then renewed.
            return token != null && token.getLong("EXPIRES_AT") - 60000 > System.currentTimeMillis();
        }

        public String getToken(String resource) throws Exception {
            // Goes to the network only when isValid fails for the resource.
            return isValid(resource) ? tokens.get(resource).getString("access_token") : getNewToken(resource);
        }

        public String getNewToken(String resource) throws Exception {
            JSONObject token = requestToken(resource);
            if (!token.has("access_token")) {
                // A failed renewal also drops the old token, so the next call requests again
                // instead of reusing it.
                tokens.remove(resource);
                String message = token.optString("error_description", token.optString("ERROR_MSG", "token request failed"));
                // The OAuth error field, when present, becomes the exception's code; the text
                // prefers the sign-in's description.
                throw new MSRestAPIException(401, token.optString("error", null), message, new Exception(message));
            }
            tokens.put(resource, token);
            return token.getString("access_token");
        }
    }
}
