// Stand-in for the maker's high-availability (fail-over pair) handler: this product runs as a single server with no second node, so HA is off, this node is the primary and may change the database.
package com.calvodex.ads.fw.ha;

import java.util.Properties;

import org.json.JSONObject;

public class HAHandler {

    private static String productHome = System.getProperty("server.home", ".");

    public static void setProductHome(String home) {
        productHome = home;
    }

    public static boolean isHAEnabled() {
        return false;
    }

    public static String getHAServerType() {
        return "STANDALONE";
    }

    public static boolean isMasterServer() {
        return true;
    }

    public static boolean canMakeDBChange() {
        return true;
    }

    public static void startDBChange() {
    }

    /** There is no other node. */
    public static Properties getOtherNodeDetails() {
        return null;
    }

    /** No HA settings exist for a single server. */
    public static JSONObject getSettings(String productName) {
        return new JSONObject();
    }
}
