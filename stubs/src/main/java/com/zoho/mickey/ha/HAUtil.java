// Stand-in for the maker's HA cluster: the HA configuration of this node.
package com.zoho.mickey.ha;

import java.io.IOException;

public class HAUtil {
    public static HAConfig getHAConfig() throws IOException {
        return new HAConfig();
    }
}
