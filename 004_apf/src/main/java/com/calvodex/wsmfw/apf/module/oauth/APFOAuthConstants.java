package com.calvodex.wsmfw.apf.module.oauth;

/**
 * Property names and bit values of the OAuth sign-in module (the server side of "Sign in with this
 * product" for an application).
 */
public class APFOAuthConstants {

    /** APFOAuthConfigProps columns copied from the request when they are sent. */
    public static final String[] OAUTH_UPDATE_CONFIG_PROPS = {"ACCESS_TOKEN_LIFE_TIME", "IS_REFRESH_TOKEN_ENABLED"};

    /** Name/value parameters kept in APFOAuthConfigParams. */
    public static final String[] OAUTH_CONFIG_PARAMS = {"SCOPE", "LOGIN_REDIRECT_URI", "LOGOUT_REDIRECT_URI", "IDP_INITIATE_URL"};

    /** Form fields filled from the app's DEFAULT_<name> OAuth property when not sent. */
    public static final String[] OAUTH_DEFAULT_REPLACEABLE_PROPS = {"ALGORITHM", "ACCESS_TOKEN_LIFE_TIME", "IMPLICIT_CONFIG_BITS", "CLIENT_AUTHENTICATION_METHOD", "IS_REFRESH_TOKEN_ENABLED", "IS_PKCE_ENABLED"};

    /** Configuration properties shown to administrators. */
    public static final String[] APP_CONFIG_PROPS = {"CLIENT_ID", "CLIENT_SECRET", "ALGORITHM", "ACCESS_TOKEN_LIFE_TIME", "IMPLICIT_CONFIG_BITS", "CLIENT_AUTHENTICATION_METHOD",
            "IS_REFRESH_TOKEN_ENABLED", "IS_PKCE_ENABLED", "IS_IDP_INITIATED_FLOW", "JWKS_URL", "OAUTH_CONFIG_IDENTIFIER", "SCOPE"};

    /** Configuration properties shown to the client application (no secret). */
    public static final String[] APP_CONFIG_CLIENT_PROPS = {"CLIENT_ID", "ALGORITHM", "IMPLICIT_CONFIG_BITS", "CLIENT_AUTHENTICATION_METHOD", "IS_PKCE_ENABLED", "OAUTH_CONFIG_IDENTIFIER", "SCOPE"};

    /** Request parameters of the authorize endpoint recorded in its audit. */
    public static final String[] AUTHORIZE_ENDPOINT_REQUIRED_PARAMS = {"client_id", "response_type", "redirect_uri", "scope", "state", "response_mode", "code_challenge_method"};

    /**
     * Single bits, so several response types fit in one long. For example, CODE | ID_TOKEN = 5.
     */
    public static class ResponseTypeBit {
        public static final long CODE = 1L;
        public static final long TOKEN = 2L;
        public static final long ID_TOKEN = 4L;
    }

    /**
     * Also single bits: CLIENT_SECRET | NONE = 5 allows both methods on one configuration.
     */
    public static class TokenConfiguredClientAuthType {
        public static final long CLIENT_SECRET = 1L;
        public static final long PRIVATE_KEY_JWT = 2L;
        public static final long NONE = 4L;
    }

    /** How a token request authenticated its client. */
    public static class TokenClientAuthType {
        /**
         * Plain numbers, not bits: a single token request uses exactly one method.
         * getAuthMethodType returns -1 when none applies.
         */
        public static final int CLIENT_SECRET_BASIC = 1;
        public static final int CLIENT_SECRET_POST = 2;
        public static final int CLIENT_SECRET_JWT = 3;
    }

    public static class ScopeBits {
        /**
         * Single bits: openid, email and profile together make 7.
         */
        public static final long OPENID = 1L;
        public static final long EMAIL = 2L;
        public static final long PROFILE = 4L;
    }

    /**
     * Each ResponseTypeBit once, lowest first. A stored mask of 3 holds CODE and TOKEN but not
     * ID_TOKEN.
     */
    public static final Long[] OAUTH_TOKEN_GRANT_TYPE_BITS = {ResponseTypeBit.CODE, ResponseTypeBit.TOKEN, ResponseTypeBit.ID_TOKEN};

    /**
     * Each TokenConfiguredClientAuthType bit once, lowest first. A mask of 6 holds PRIVATE_KEY_JWT
     * and NONE.
     */
    public static final Long[] OAUTH_CLIENT_AUTH_MODE_BITS = {TokenConfiguredClientAuthType.CLIENT_SECRET, TokenConfiguredClientAuthType.PRIVATE_KEY_JWT, TokenConfiguredClientAuthType.NONE};
}
