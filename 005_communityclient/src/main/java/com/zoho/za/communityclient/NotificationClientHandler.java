package com.zoho.za.communityclient;

import org.json.JSONObject;

/**
 * The community server's banner notification for the signed-in user, and the reminder the user sets for it.
 */
public class NotificationClientHandler {

    private static final String NOTIFICATION_API = "server.notification";

    /**
     * Both calls add requestURL and method to the caller's params; failures come back as STATUS
     * "error", never thrown.
     */
    public static JSONObject getBannerNotificationStatus(JSONObject params) {
        return CommunityHandler.callServer(NOTIFICATION_API, "getBannerNotificationStatus", params);
    }

    public static JSONObject setNotificationReminder(JSONObject params) {
        return CommunityHandler.callServer(NOTIFICATION_API, "setNotificationReminder", params);
    }
}
