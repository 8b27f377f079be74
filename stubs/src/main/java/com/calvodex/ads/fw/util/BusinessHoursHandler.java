// Stand-in for the maker's business-hours settings: a user's business hours (DAYS, FROM_TIME, TO_TIME, TIME_ZONE) as JSON in product parameter "BUSINESS_HOURS.<userId>", else "BUSINESS_HOURS"; null when none is set.
package com.calvodex.ads.fw.util;

import org.json.JSONObject;

public class BusinessHoursHandler {

    public static JSONObject getBusinessHours(Long userId) {
        String value = CommonUtil.getProductParamValue("BUSINESS_HOURS." + userId);
        if (value == null) {
            value = CommonUtil.getProductParamValue("BUSINESS_HOURS");
        }
        return value == null ? null : new JSONObject(value);
    }
}
