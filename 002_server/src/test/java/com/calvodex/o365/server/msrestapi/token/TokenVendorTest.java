package com.calvodex.o365.server.msrestapi.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The mapping of sign-in errors to the product's error codes that the tenant status shows. */
class TokenVendorTest {

    @Test
    void signInErrorsMapToTheirCodes() {
        JSONObject expiredSecret = TokenVendor.parseTokenResponse(new JSONObject().put("error", "invalid_client").put("error_description", "AADSTS7000222: The provided client secret keys are expired."));
        assertEquals(TokenVendor.getCustomErrorCode("CLIENT_SECRET_EXPIRED"), expiredSecret.getInt("ERROR_CODE"));
        assertEquals("aad.config.error.client_secret_expired", expiredSecret.getString("ERROR_MSG"));

        JSONObject mfa = TokenVendor.parseTokenResponse(new JSONObject().put("ERROR_MSG", "AADSTS50076: Due to a configuration change made by your administrator, you must use multi-factor authentication."));
        assertEquals(TokenVendor.getCustomErrorCode("MFA_ENABLED"), mfa.getInt("ERROR_CODE"));

        JSONObject unknown = TokenVendor.parseTokenResponse(new JSONObject().put("ERROR_MSG", "o365.native.exception.unknown_error"));
        assertEquals(-99, unknown.getInt("ERROR_CODE"));
        assertEquals("o365.native.exception.unknown_error", unknown.getString("ERROR_MSG"));
    }
}
