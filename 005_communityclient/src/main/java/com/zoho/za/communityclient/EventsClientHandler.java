package com.zoho.za.communityclient;

import com.zoho.za.communityclient.util.CommunityUtil;

import org.json.JSONObject;

/**
 * The promotions (events, webinars) the community server shows for a product and the products integrated with it.
 */
public class EventsClientHandler {

    public static JSONObject getPromotionData(String key) {
        // The caller's key is first mapped to the integrated-products key; the server receives
        // only that.
        return CommunityHandler.callServer("server.events", "getPromotionData",
                new JSONObject().put("key", CommunityUtil.getIntegratedProductsKey(key)));
    }
}
