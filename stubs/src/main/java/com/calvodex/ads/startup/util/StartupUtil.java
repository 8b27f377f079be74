// Stand-in for the maker's startup helper: the product has never started while its database file (o365.mv.db under the o365.data.dir setting) does not exist yet.
package com.calvodex.ads.startup.util;

import java.nio.file.Files;
import java.nio.file.Paths;

public class StartupUtil {
    public static boolean isFirstTimeStartup() {
        return !Files.exists(Paths.get(System.getProperty("o365.data.dir", "./data"), "o365.mv.db"));
    }
}
