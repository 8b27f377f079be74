// Stand-in for the maker's HA cluster (a host program): the node's configuration, its peer, and which node served last, from the node records that DBUtil keeps.
package com.zoho.mickey.ha;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HAImpl implements HA {
    private HAConfig config;

    public void initialize() throws IOException {
        config = new HAConfig();
    }

    public HAConfig getHAConfig() {
        return config;
    }

    public String getOtherNode() {
        return config.getPeerIP();
    }

    /** This node served last when the peer has no later serving time. */
    public boolean isLastServingNode() throws IOException {
        String peer = getOtherNode();
        return peer == null || DBUtil.getServingTime(config.ipaddr()) >= DBUtil.getServingTime(peer);
    }

    @Override
    public String getType() {
        return "HA";
    }

    /** True when the peer's server answers on its peer.http.port (conf/ha.conf). */
    public static boolean standAloneMasterHealthCheck() throws IOException {
        HAConfig conf = new HAConfig();
        String port = conf.replConf().getProperty("peer.http.port");
        if (conf.getPeerIP() == null || port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(conf.getPeerIP(), Integer.parseInt(port)), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
