// Stand-in for the maker's database sync between products: the publisher of this server. A standalone install has no subscribing products, so existing data is published to nobody.
package com.calvodex.ads.fw.dbsync;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBSyncModulesContainer {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static Publisher getPublisher() {
        return new Publisher();
    }

    public static void publishExistingData(String[] modules) {
        LOGGER.log(Level.INFO, "No subscribing products: sync modules {0} not published", Arrays.toString(modules));
    }
}
