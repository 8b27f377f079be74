// Stand-in for the maker's licence framework: this install holds no licence key, so it reports the free edition ("F") with no licensed components and no licence properties.
package com.calvodex.ads.fw.license;

import org.json.JSONObject;

public class LicenseManager {

    public static final String FREE_EDITION = "F";

    /** "F" (free), as for an install with no licence key; "T" (trial) and "R" (registered) need a key. */
    public static String getLicenseCode() {
        return FREE_EDITION;
    }

    public static JSONObject getLicenseDetails() {
        JSONObject details = new JSONObject();
        details.put("LICENSE_TYPE_CODE", getLicenseCode());
        details.put("LICENSE_TYPE", "Free");
        details.put("COMPONENT_DETAILS", new JSONObject());
        return details;
    }

    /** A property of a licence module; there is no licence file, so none is set. */
    public static String getPropertyValue(String moduleName, String propertyName) {
        return null;
    }
}
