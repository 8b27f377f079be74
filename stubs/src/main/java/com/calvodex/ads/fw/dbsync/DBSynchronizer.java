// Stand-in for the maker's database sync between products: a standalone install has no subscribing products to sync with.
package com.calvodex.ads.fw.dbsync;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBSynchronizer {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void syncWithSubscribers() {
        LOGGER.log(Level.FINE, "No subscribing products to sync with");
    }
}
