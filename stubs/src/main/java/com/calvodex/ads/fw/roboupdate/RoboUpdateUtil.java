// Stand-in for the maker's automatic update service (update server can't be had): no automatic update runs here, so none has failed.
package com.calvodex.ads.fw.roboupdate;

import org.json.JSONObject;

public class RoboUpdateUtil {

    public static boolean isPreviousUpgradeFailed(String productName) {
        return false;
    }

    public static JSONObject getFailedUpdateDetails(String productName) {
        return new JSONObject();
    }
}
