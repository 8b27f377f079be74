// Stand-in for the maker's framework feature switches: a feature is on when product parameter "FEATURE.<name>" is "true".
package com.calvodex.ads.fw.util;

import org.json.JSONObject;

public class FeatureUtil {

    private static String paramName(String feature) {
        return "FEATURE." + feature;
    }

    public static boolean isFeatureEnabled(String feature) {
        return Boolean.parseBoolean(CommonUtil.getProductParamValue(paramName(feature)));
    }

    public static JSONObject getFeatureDetails(String feature) {
        return new JSONObject().put("FEATURE_NAME", feature).put("IS_ENABLED", isFeatureEnabled(feature));
    }

    public static void enableFeature(String feature) {
        CommonUtil.setProductParamValue(paramName(feature), "true");
    }

    public static void disableFeature(String feature) {
        CommonUtil.setProductParamValue(paramName(feature), "false");
    }
}
