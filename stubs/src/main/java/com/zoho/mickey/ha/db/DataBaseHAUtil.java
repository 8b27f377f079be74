// Stand-in for the maker's database HA: the peer's database status (e.g. reClone) in the HA node records, and a mark that this node's database HA settings were added.
package com.zoho.mickey.ha.db;

import com.zoho.mickey.ha.DBUtil;
import java.io.IOException;

public class DataBaseHAUtil {

    public static void updateStatus(String statusName, String ipaddr, String status) throws IOException {
        DBUtil.put(ipaddr + "." + statusName, status);
    }

    public static void addPGConfigurations() throws IOException {
        DBUtil.put("db.ha.configured", String.valueOf(System.currentTimeMillis()));
    }
}
