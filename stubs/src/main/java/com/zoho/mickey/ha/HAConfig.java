// Stand-in for the maker's HA cluster: this node's HA settings, read from conf/ha.conf under server.home (ha.ipaddr, peer.ip, repl.enabled, repl.handler, repl.conf).
package com.zoho.mickey.ha;

import com.zoho.framework.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;

public class HAConfig {
    private final Properties props;

    public HAConfig() throws IOException {
        File file = Paths.get(System.getProperty("server.home", "."), "conf", "ha.conf").toFile();
        props = file.exists() ? FileUtils.readPropertyFile(file) : new Properties();
    }

    public String ipaddr() {
        return props.getProperty("ha.ipaddr", "127.0.0.1");
    }

    public String getPeerIP() {
        return props.getProperty("peer.ip");
    }

    public boolean replicationEnabled() {
        return Boolean.parseBoolean(props.getProperty("repl.enabled", "false"));
    }

    public String ReplicationHandler() {
        return props.getProperty("repl.handler");
    }

    public Properties replConf() throws IOException {
        String replConf = props.getProperty("repl.conf");
        File file = replConf == null ? null : Paths.get(System.getProperty("server.home", "."), replConf).toFile();
        return file != null && file.exists() ? FileUtils.readPropertyFile(file) : props;
    }
}
