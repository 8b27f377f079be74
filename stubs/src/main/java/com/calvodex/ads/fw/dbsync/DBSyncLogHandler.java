// Stand-in for the maker's database sync between products: logs each sync event (there are no subscribers to send it to).
package com.calvodex.ads.fw.dbsync;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBSyncLogHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void addEvent(JSONObject event) {
        if (event != null) {
            LOGGER.log(Level.INFO, "DB sync event (no subscribers): {0}", event);
        }
    }
}
