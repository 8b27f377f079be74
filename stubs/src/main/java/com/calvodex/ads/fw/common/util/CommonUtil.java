// Stand-in for the maker's framework utilities (common package): the same helpers as com.calvodex.ads.fw.util.CommonUtil, plus the ones only this name's callers use.
package com.calvodex.ads.fw.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommonUtil extends com.calvodex.ads.fw.util.CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void closeSilently(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Exception while closing", e);
                }
            }
        }
    }

    /** Who sent the request: address, host and browser. */
    public static JSONObject getClientDetails(HttpServletRequest request) {
        JSONObject details = new JSONObject();
        details.put("CLIENT_IP", request.getRemoteAddr());
        details.put("CLIENT_HOST", request.getRemoteHost());
        details.put("USER_AGENT", request.getHeader("User-Agent"));
        return details;
    }
}
