package com.calvodex.o365.server.msrestapi;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Microsoft endpoints of each Azure cloud. Every endpoint lies under the base URL that the
 * setting o365.ms.url names (default http://localhost:8400), one folder per cloud, and
 * AzureEnvironmentsCustom.json (loadEnvironment) can replace any of them.
 */
public enum Environment {
    azure("AzureCloud"),
    azureChina("AzureChinaCloud"),
    azureGermany("AzureGermanyCloud"),
    azureUSGovernment("AzureUSGovernment");

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static JSONObject customEnvironments = new JSONObject();

    /** The public URLs of the global cloud, in the order getEquivalentEndpointFor lists them. */
    private static final String[] PUBLIC_GLOBAL = {"https://graph.microsoft.com", "https://login.microsoftonline.com", "https://login.windows.net", "https://manage.office.com", "https://outlook.office365.com", "https://portal.azure.com"};

    private final String name;

    Environment(String name) {
        this.name = name;
    }

    public String getEnvironmentName() {
        return name;
    }

    private String endpoint(String key, String path) {
        JSONObject custom = customEnvironments.optJSONObject(name);
        // A custom value for the key replaces the built URL completely. A key that is absent or
        // null falls back to the base URL.
        if (custom != null && custom.optString(key, null) != null) {
            return custom.getString(key);
        }
        String base = System.getProperty("o365.ms.url", "http://localhost:8400");
        return (base.endsWith("/") ? base : base + "/") + name + "/" + path;
    }

    public String loginUrl() {
        return endpoint("LOGIN", "login/");
    }

    public String azureAD() {
        // Without a custom value this is the same URL as loginUrl.
        return endpoint("AZURE_AD", "login/");
    }

    public String msGraph() {
        return endpoint("MS_GRAPH", "graph/");
    }

    public String managementEndpoint() {
        return endpoint("MANAGEMENT_ENDPOINT", "manage/");
    }

    public String exoRPSEndpoint() {
        return endpoint("EXO_RPS_ENDPOINT", "outlook/");
    }

    public String exoRPSConnectionURI() {
        return endpoint("EXO_RPS_CONNECTION_URI", "outlook/powershell-liveid/");
    }

    public String portalEndpoint() {
        return endpoint("PORTAL_ENDPOINT", "portal/");
    }

    /** The SharePoint site URL template; {0} is the tenant's sub domain. */
    public String sharePoint() {
        return endpoint("SHAREPOINT", "sharepoint/{0}/");
    }

    /** The environment of that name; null or an unknown name gives the global cloud. */
    public static Environment getEnvironmentName(String environmentName) {
        for (Environment environment : values()) {
            // Either "AzureChinaCloud" or "azureChina" matches, ignoring case.
            if (environment.name.equalsIgnoreCase(environmentName) || environment.name().equalsIgnoreCase(environmentName)) {
                return environment;
            }
        }
        return azure;
    }

    /** Replaces the endpoints with the ones of AzureEnvironmentsCustom.json, keyed by environment name. */
    public static void loadEnvironment(JSONObject environments) {
        // The whole map is replaced, not merged; null clears every custom endpoint.
        customEnvironments = environments == null ? new JSONObject() : environments;
        LOGGER.log(Level.INFO, "Azure environments loaded: " + customEnvironments.keySet());
    }

    /**
     * The endpoint of the account's environment that stands where the given endpoint of the global
     * cloud stands, whether the stored endpoint is the global cloud's public URL or its configured
     * one. An endpoint that is neither is returned as it is.
     */
    public static String getEquivalentEndpointFor(String environmentName, String endpoint) {
        if (endpoint == null) {
            return null;
        }
        Environment target = getEnvironmentName(environmentName);
        // The order must match PUBLIC_GLOBAL index by index, and the first matching prefix wins.
        // Since loginUrl comes before azureAD, a shared login prefix maps to loginUrl.
        String[] global = {azure.msGraph(), azure.loginUrl(), azure.azureAD(), azure.managementEndpoint(), azure.exoRPSEndpoint(), azure.portalEndpoint()};
        String[] local = {target.msGraph(), target.loginUrl(), target.azureAD(), target.managementEndpoint(), target.exoRPSEndpoint(), target.portalEndpoint()};
        for (int i = 0; i < global.length; i++) {
            for (String known : new String[]{global[i], PUBLIC_GLOBAL[i]}) {
                if (endpoint.regionMatches(true, 0, known, 0, known.length())) {
                    return local[i] + endpoint.substring(known.length()).replaceFirst("^/", "");
                }
            }
        }
        return endpoint;
    }
}
