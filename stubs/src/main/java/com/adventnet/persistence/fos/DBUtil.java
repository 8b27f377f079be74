// Stand-in for the maker's failover service: records a node's build number in the HA node records.
package com.adventnet.persistence.fos;

public class DBUtil {
    public static void updateBuildNumber(String ipaddr, long buildNumber) throws Exception {
        com.zoho.mickey.ha.DBUtil.updateBuildNumber(ipaddr, buildNumber);
    }
}
