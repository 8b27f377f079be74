package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.msrestapi.token.TokenVendor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Checks a service account's user name and password by signing it in to Microsoft Graph.
 */
public class MSRestAPIAuthentication {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /**
     * True when the sign-in gives a token; otherwise an MSRestAPIException carries the error's
     * message key.
     */
    public static boolean authenticateUser(JSONObject accountDetails) throws MSRestAPIException {
        // A missing or unknown environment signs in to the global cloud.
        Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
        JSONObject token;
        try {
            token = TokenVendor.getUserToken("1b730954-1685-4b74-9bfd-dac224a7b894", null, accountDetails.optString("TENANT", null),
                    accountDetails.optString("USER_NAME", null), accountDetails.optString("PASSWORD", null), environment.msGraph(), environment);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "MSRestAPIAuthentication -> authenticateUser : ", e);
            // Failures to reach the sign-in at all are reported with code 0, apart from the 401 of
            // a refused sign-in.
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
        if (!token.has("access_token")) {
            // The sign-in's own text (with its AADSTS code) is what MSRestAPIException maps to the product's message.
            String message = token.optString("error_description", token.optString("ERROR_MSG", "aad.config.error.unknown_error"));
            throw new MSRestAPIException(401, String.valueOf(token.opt("ERROR_CODE")), message, new Exception(message));
        }
        return true;
    }
}
