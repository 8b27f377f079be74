// Stand-in for the maker's HA file replication: the hook that copies pending files to the peer.
package com.zoho.mickey.ha.filereplication;

import com.zoho.mickey.ha.HAConfig;
import java.util.Properties;

public interface FileReplicationHandler {
    void initialize(HAConfig config, Properties replConf) throws Exception;

    void completePendingReplication() throws Exception;
}
