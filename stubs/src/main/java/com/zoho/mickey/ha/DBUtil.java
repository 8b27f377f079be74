// Stand-in for the maker's HA cluster: the per-node records (build number, serving time, status), kept in conf/ha_nodes.properties under server.home.
package com.zoho.mickey.ha;

import com.zoho.framework.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;

public class DBUtil {

    private static File nodesFile() {
        return Paths.get(System.getProperty("server.home", "."), "conf", "ha_nodes.properties").toFile();
    }

    static synchronized Properties load() throws IOException {
        return nodesFile().exists() ? FileUtils.readPropertyFile(nodesFile()) : new Properties();
    }

    public static synchronized void put(String key, String value) throws IOException {
        Properties nodes = load();
        if (value == null) {
            nodes.remove(key);
        } else {
            nodes.setProperty(key, value);
        }
        FileUtils.writeToFile(nodesFile(), nodes, "HA nodes");
    }

    public static void updateBuildNumber(String ipaddr, long buildNumber) throws IOException {
        put(ipaddr + ".buildnumber", String.valueOf(buildNumber));
    }

    public static void updateServingTime(String ipaddr) throws IOException {
        put(ipaddr + ".servingtime", String.valueOf(System.currentTimeMillis()));
    }

    static long getServingTime(String ipaddr) throws IOException {
        return Long.parseLong(load().getProperty(ipaddr + ".servingtime", "0"));
    }
}
