// Stand-in for the community server's StringUtil: the empty-string checks and date parsing the client uses.
package com.zoho.za.community.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

    public static boolean isNullorEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isAnyNullOrEmpty(String[] values) {
        for (String value : values) {
            if (isNullorEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static Date stringToDate(String value, String pattern) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(value);
    }
}
