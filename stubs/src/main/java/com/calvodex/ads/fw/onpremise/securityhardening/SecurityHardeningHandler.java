// Stand-in for the maker's security hardening settings: product parameter "SECURITY_HARDENING_PARAMS" (JSON, e.g. IS_LICENSE_BANNER_ENABLED); empty when not set.
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class SecurityHardeningHandler {

    public static JSONObject getSecurityHardeningParams() {
        String params = CommonUtil.getProductParamValue("SECURITY_HARDENING_PARAMS");
        return params == null ? new JSONObject() : new JSONObject(params);
    }
}
