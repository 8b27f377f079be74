/*
 * Gives the community pages their starting data and checks whether the community server can be
 * reached. Local data comes from CommunityUtil and ProductClientUtil, together with the signed-in
 * e-mail taken from a cookie. Server data is fetched through CommunityHandler.callServer, which
 * reports failures as a status object instead of throwing.
 */
package com.zoho.za.communityclient;

import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.net.HttpURLConnection;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * What the community pages of the product start from: the local state, the user's products and fields on the
 * community server, and whether that server can be reached at all.
 */
public class CommunityClientHandler {

    private static Logger logger = Logger.getLogger(CommunityClientHandler.class.getName());

    public static JSONObject getInitData(HttpServletRequest request) {
        JSONObject initData = new JSONObject();
        boolean signedIn = CommunityUtil.isUserSessionExist(request);
        Cookie emailCookie = CommunityUtil.getCookie(request.getCookies(), "adcommunityEmail");
        initData.put("isUserSignedIn", signedIn);
        // The e-mail is read from the "adcommunityEmail" cookie only when CommunityUtil reports a
        // user session; otherwise an empty string is sent.
        initData.put("email", signedIn ? emailCookie.getValue() : "");
        initData.put("productName", ProductClientUtil.getProductName());
        initData.put("country", CommunityUtil.getCountry());
        initData.put("licenseType", CommunityUtil.getLicenseType());
        initData.put("isRegistered", CommunityUtil.isRegisteredEdition());
        initData.put("hasPremiumSupport", CommunityUtil.hasPremiumSupport());
        initData.put("versionNumber", CommunityUtil.VERSION_NUMBER);
        initData.put("buildNumber", CommunityUtil.BUILD_NUMBER);
        return initData;
    }

    public static JSONObject getUserProducts(String communityID) {
        return CommunityHandler.callServer("server.product_details", "getUserProducts", new JSONObject().put("communityID", communityID));
    }

    public static JSONObject getCommunityFields() {
        // No method is passed, so the sealed parameters carry only the request path of the
        // "server.community_fields" API.
        return CommunityHandler.callServer("server.community_fields", null, new JSONObject());
    }

    /** {"status":"success"} when the community server answers, else {"status":"failure"}. */
    public static JSONObject checkNetworkConnection(Principal user) {
        // The status stays "failure" unless a response code is read below, so any exception on the
        // way leaves it unchanged.
        String status = "failure";
        try {
            // The CommunityLinks properties are loaded before the base URL is read from
            // CommunityUtil.
            CommunityUtil.getCommunityLinksProperties();
            HttpURLConnection connection = CSURLConnection.getURLConnection(CommunityUtil.getBaseUrl());
            try {
                // Any positive HTTP status, including an error such as 404 or 500, counts as
                // reachable; getResponseCode gives -1 only when the reply is not valid HTTP.
                status = connection.getResponseCode() > 0 ? "success" : "failure";
            } finally {
                // The connection is released even when reading the response code throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            // The caller may pass a null Principal, so the name is looked up only when one is
            // given.
            logger.log(Level.INFO, "Community server not reachable for " + (user != null ? user.getName() : null) + ": " + e);
        }
        return new JSONObject().put("status", status);
    }
}
