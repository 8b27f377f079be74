// Stand-in for the maker's proxy settings store: the HTTP proxy that outgoing connections go through, from the
// settings o365.proxy.server, o365.proxy.port, o365.proxy.user and o365.proxy.password (no server = no proxy).
package com.calvodex.ads.fw.proxy;

import org.json.JSONObject;

public class ProxyHandler {

    /** SERVER_NAME, PORT and, when a user is set, USER_NAME and PASSWORD; empty when no proxy is configured. */
    public static JSONObject getProxySettings() {
        JSONObject settings = new JSONObject();
        String server = System.getProperty("o365.proxy.server", "");
        if (server.isEmpty()) {
            return settings;
        }
        settings.put("SERVER_NAME", server);
        settings.put("PORT", System.getProperty("o365.proxy.port", "8080"));
        String user = System.getProperty("o365.proxy.user", "");
        if (!user.isEmpty()) {
            settings.put("USER_NAME", user);
            settings.put("PASSWORD", System.getProperty("o365.proxy.password", ""));
        }
        return settings;
    }
}
