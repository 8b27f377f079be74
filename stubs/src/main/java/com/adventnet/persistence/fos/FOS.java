// Stand-in for the maker's failover service (part of the HA cluster, a host program): this node's HA settings and its peer.
package com.adventnet.persistence.fos;

import com.zoho.mickey.ha.HAConfig;

public class FOS {
    private HAConfig config;

    public void initialize() throws Exception {
        config = new HAConfig();
    }

    public HAConfig getFOSConfig() {
        return config;
    }

    public String getOtherNode() {
        return config.getPeerIP();
    }
}
