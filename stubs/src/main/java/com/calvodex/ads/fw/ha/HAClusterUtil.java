// Stand-in for the maker's HA cluster (a host program): it is handed the file replication settings, and keeps them in conf/ha_replication.json under server.home for the cluster to read.
package com.calvodex.ads.fw.ha;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class HAClusterUtil {
    private static final Logger LOGGER = Logger.getLogger(HAClusterUtil.class.getName());

    public static void setReplicationsettings(JSONObject settings) {
        Path file = Paths.get(System.getProperty("server.home", "."), "conf", "ha_replication.json");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, settings.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to store replication settings", e);
        }
    }
}
