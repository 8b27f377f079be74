package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The community client's own properties (community/community.properties on the class path) and the one way its
 * handlers call the community server: the parameters, with the server path they are meant for, sealed into the
 * "params" query of the server's invoke URL.
 */
public class CommunityHandler {

    private static Logger logger = Logger.getLogger(CommunityHandler.class.getName());
    private static Properties communityProperties = null;

    /**
     * Loaded once and cached. A missing resource or a failed load leaves empty properties that are
     * not loaded again. Synchronized so concurrent first calls load only once.
     */
    private static synchronized Properties getProperties() {
        if (communityProperties == null) {
            Properties properties = new Properties();
            try (InputStream in = CommunityHandler.class.getResourceAsStream("/community/community.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while loading the community properties", e);
            }
            communityProperties = properties;
        }
        return communityProperties;
    }

    public static JSONObject getCommunityProperties() {
        // A new JSONObject each call, so changing it leaves the cached properties untouched.
        return new JSONObject(getProperties());
    }

    public static String getCommunityPropertyByKey(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * The URL that calls the community server's API apiKey (a "server." key of CommunityLinks.properties) with
     * method, when given, and params.
     */
    public static String getServerURL(String apiKey, String method, JSONObject params) throws Exception {
        // Called for its effect only, before the API path and URL are read.
        CommunityUtil.getCommunityLinksProperties();
        // Writes into the caller's params: afterwards they carry requestURL and, when given,
        // method. With method null, a method already in params is kept.
        params.put("requestURL", CommunityUtil.getApiPath(apiKey));
        if (method != null) {
            params.put("method", method);
        }
        // The whole params, path included, is encrypted into one query value, so the path travels
        // inside the sealed value rather than in the URL.
        return CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
    }

    /** The server's JSON answer to that call, or an error status when the server can't be reached or answers no JSON. */
    public static JSONObject callServer(String apiKey, String method, JSONObject params) {
        try {
            // Any failure, from building the URL to a body that isn't a JSON object, yields the
            // error status instead of an exception; callers check STATUS.
            return new JSONObject(CSURLConnection.getConnectionResult(getServerURL(apiKey, method, params)));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while calling the community server: " + apiKey + " " + method, e);
            return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "community.common.error_occurred.txt");
        }
    }
}
