package com.zoho.za.communityclient;

import com.zoho.za.communityclient.util.CommunityUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Signing the product's user in to and out of the community: the one-time-password login runs on the community
 * server; the client keeps the signed-in user in three cookies tied to the servlet session.
 */
public class UserClientHandler {

    private static final String USER_API = "server.user";

    /** {"no":0,"email":...} while the cookies belong to this session, else the stale cookies are removed and {"no":1}. */
    public static JSONObject checkUser(Cookie[] cookies, String sessionID, HttpServletResponse response) {
        Cookie emailCookie = CommunityUtil.getCookie(cookies, "adcommunityEmail");
        Cookie idCookie = CommunityUtil.getCookie(cookies, "adcommunityID");
        // The id cookie must hold this servlet session's ID; cookies left from another session
        // count as stale even with a valid email.
        if (emailCookie != null && idCookie != null && idCookie.getValue().equals(sessionID)) {
            return new JSONObject().put("no", 0).put("email", emailCookie.getValue());
        }
        // Removed whenever a cookie is missing or doesn't match.
        CommunityUtil.removeCookies(response);
        return new JSONObject().put("no", 1);
    }

    public static JSONObject signOutFromCommunity(String email, String communityID, HttpServletResponse response) {
        JSONObject result = CommunityHandler.callServer(USER_API, "signOut",
                new JSONObject().put("email", email).put("communityID", communityID));
        // The cookies are removed even if the server call failed, so the user is signed out
        // locally either way.
        CommunityUtil.removeCookies(response);
        return result;
    }

    public static JSONObject initializeLoginTxn(JSONObject params) {
        return CommunityHandler.callServer(USER_API, "initializeLoginTxn", params);
    }

    public static JSONObject invalidateLoginTxn(JSONObject params) {
        return CommunityHandler.callServer(USER_API, "invalidateLoginTxn", params);
    }

    public static JSONObject sendLoginOTP(JSONObject params) {
        return CommunityHandler.callServer(USER_API, "sendLoginOTP", params);
    }

    /** When the server accepts the password it returns the user's communityID, and the user is signed in for this session. */
    public static JSONObject verifyLoginOTP(HttpServletRequest request, HttpServletResponse response, JSONObject params) {
        JSONObject result = CommunityHandler.callServer(USER_API, "verifyLoginOTP", params);
        // An empty or absent communityID, the error status included, means the password was
        // refused, and no cookie is set.
        String communityID = result.optString("communityID", "");
        if (!communityID.isEmpty()) {
            // The email the server returns wins over the one sent. getSession creates a session if
            // none exists, and its ID ties the cookies to it.
            CommunityUtil.setCommunityCookies(response, result.optString("email", params.optString("email")),
                    request.getSession().getId(), communityID);
        }
        return result;
    }
}
