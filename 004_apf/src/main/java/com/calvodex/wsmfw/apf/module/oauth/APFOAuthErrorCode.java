/*
 * Lists the eight ways an OAuth module configuration can fail validation. Each constant carries an
 * i18n key that getI18nMsg hands to the caller, so callers resolve that key rather than the
 * constant's name.
 */
package com.calvodex.wsmfw.apf.module.oauth;

/**
 * Validation failures of the OAuth module configuration, with their message keys.
 */
public enum APFOAuthErrorCode {
    INVALID_ACCESSTOKEN_LIFETIME("appfw.oauth.error.invalid_accesstoken_lifetime"),
    INVALID_IDP_INITIATE_URL("appfw.oauth.error.invalid_idp_initiate_url"),
    PKCE_ENABLE_FOR_NONE_AUTH("appfw.oauth.error.pkce_required_for_none_auth"),
    INVALID_CALLBACK_URL("appfw.oauth.error.invalid_callback_url"),
    DUPLICATE_REDIRECT_URL("appfw.oauth.error.duplicate_redirect_url"),
    NOT_REACHABLE_JWKS_URI("appfw.oauth.error.jwks_uri_not_reachable"),
    INVALID_JWKS("appfw.oauth.error.invalid_jwks"),
    NO_KEY_FOUND_JWKS("appfw.oauth.error.no_key_in_jwks");

    /**
     * Set once per constant when it is declared, with no setter, so a key changes only by editing
     * the constant's argument.
     */
    private final String i18nMsg;

    APFOAuthErrorCode(String i18nMsg) {
        this.i18nMsg = i18nMsg;
    }

    public String getI18nMsg() {
        return i18nMsg;
    }
}
