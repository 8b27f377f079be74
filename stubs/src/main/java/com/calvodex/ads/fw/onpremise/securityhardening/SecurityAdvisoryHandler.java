// Stand-in for the maker's security advisory service: it would send this build's details to the maker's advisory server, which can't be had; the build is only logged.
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAdvisoryHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void updateBuildInfo() {
        LOGGER.log(Level.INFO, "Security advisory server not available: build {0} not reported", CommonUtil.getBuildNumber());
    }
}
