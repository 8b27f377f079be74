package com.zoho.za.communityclient;

import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * The community home page: the support links of CommunityLinks.properties, and the content the community server
 * publishes for the page.
 */
public class CommunityHome {

    private static final String HOME_API = "server.home";

    /**
     * The "client.<group>.<name>" links grouped by group, each name shown in the user's language when the
     * bundle has it; the "Community" group says whether its name is customised (params "customName").
     */
    public static JSONObject getSupportLinks(ResourceBundle rb, JSONObject params) {
        JSONObject links = new JSONObject();
        CommunityUtil.getCommunityLinksProperties().forEach((key, value) -> {
            // Limit 3 keeps dots in the name: "client.Support.user.guide" gives group "Support"
            // and name "user.guide". Keys with fewer parts or another prefix are skipped.
            String[] parts = key.toString().split("\\.", 3);
            if (parts.length == 3 && parts[0].equals("client")) {
                String name = rb != null && rb.containsKey(parts[2]) ? rb.getString(parts[2]) : parts[2];
                JSONObject group = links.optJSONObject(parts[1]);
                // Two keys whose names translate alike share one entry, and the last one iterated
                // wins.
                links.put(parts[1], (group != null ? group : new JSONObject()).put(name, value));
            }
        });
        // The Community group is always present, even with no client links, and always carries
        // customName, "disable" unless params set it.
        JSONObject community = links.optJSONObject("Community");
        links.put("Community", (community != null ? community : new JSONObject())
                .put("customName", params != null ? params.optString("customName", "disable") : "disable"));
        return links;
    }

    public static JSONObject getHomeCustomizationData() {
        return CommunityHandler.callServer(HOME_API, "getHomeCustomizationData", new JSONObject());
    }

    public static JSONObject getComplianceCustomizationData() {
        return CommunityHandler.callServer(HOME_API, "getComplianceCustomizationData", new JSONObject());
    }

    public static JSONObject getForumData(JSONObject params) {
        return CommunityHandler.callServer(HOME_API, "getForumData", params);
    }

    public static JSONObject getProductInfo() {
        return CommunityHandler.callServer(HOME_API, "getProductInfo", new JSONObject().put("productName", ProductClientUtil.getProductName()));
    }
}
