// Stand-in for the maker's schema browser: once ready, loads the data dictionary of every module in the Module table (conf/<module>/data-dictionary.xml under server.home).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataAccess;
import java.io.File;
import java.nio.file.Paths;
import java.util.Iterator;

public class SchemaBrowserUtil {
    private static boolean ready;

    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
    }

    /**
     * Does nothing until setReady(true) has been called. A module without a data-dictionary.xml is
     * skipped.
     */
    public static void loadAllDDs() throws Exception {
        if (!ready) {
            return;
        }
        Iterator modules = UpdateManagerUtil.getAllModuleDO().getRows("Module");
        while (modules.hasNext()) {
            // With server.home unset, this resolves against the working directory. For example,
            // module O365 gives <home>/conf/O365/data-dictionary.xml.
            File dd = Paths.get(System.getProperty("server.home", "."), "conf", (String) ((Row) modules.next()).get("MODULENAME"), "data-dictionary.xml").toFile();
            if (dd.exists()) {
                MetaDataAccess.loadDataDictionary(dd.toURI().toURL(), false);
            }
        }
    }
}
