package com.calvodex.wsmfw.apf.module.oauth.handler;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthConstants;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Reads the parts of a request to the OAuth identity provider ("/sso/oauth/<identifier>/<action>").
 */
public class APFOAuthRequestHandler {

    /** CONFIG_IDENTIFIER and OAUTH_ACTION from a path "/<identifier>/<action...>". */
    public static JSONObject getURLPaths(String requestUrlPath) {
        JSONObject urlPaths = new JSONObject();
        // Only one leading slash is dropped, and the split stops after two parts, so the action
        // keeps its own slashes. For example, "/abc/token/x" gives identifier "abc" and action
        // "token/x".
        String[] parts = requestUrlPath == null ? new String[0] : requestUrlPath.replaceFirst("^/", "").split("/", 2);
        // A null, empty or "/" path gives an object with neither key.
        if (parts.length > 0 && !parts[0].isEmpty()) {
            urlPaths.put("CONFIG_IDENTIFIER", parts[0]);
        }
        // A trailing slash, as in "/abc/", gives an empty OAUTH_ACTION rather than none.
        if (parts.length > 1) {
            urlPaths.put("OAUTH_ACTION", parts[1]);
        }
        return urlPaths;
    }

    /** How a token request authenticated its client; -1 for a public client. */
    public static int getAuthMethodType(HttpServletRequest request, JSONObject oauthAppConfigDetails) {
        String authorization = request.getHeader("Authorization");
        // The header is checked first and its scheme matches in any case. A Basic header therefore
        // wins even when client_secret is also posted.
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC;
        }
        // client_assertion is checked before client_secret, so a request sending both counts as
        // CLIENT_SECRET_JWT.
        if (request.getParameter("client_assertion") != null) {
            return APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT;
        }
        if (request.getParameter("client_secret") != null) {
            return APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST;
        }
        return -1;
    }

    /** The signed-in product user behind the request; -1 when there is none. */
    public static Long getOAuthRequestUser(HttpServletRequest request, String operationType) {
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        Long userId = integrationImpl == null ? null : integrationImpl.getCurrentUserId();
        return userId == null ? -1L : userId;
    }
}
