// Stand-in for the maker's usage tracking (METrack), whose server can't be had: it collects and sends nothing and has no customer id.
package com.me.tools.zcutil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private final String productName;

    public METrack(String confDir, String homeDir, String dbName, String user, String password, boolean enabled, Object proxySettings, String productName) {
        this.productName = productName;
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "Usage tracking server not available: nothing sent for {0}", productName);
    }

    public static void ZCScheduler(Object proxySettings) {
    }

    public static String getCustomerID() {
        return null;
    }

    public static void shutdown(Object proxySettings) {
    }
}
