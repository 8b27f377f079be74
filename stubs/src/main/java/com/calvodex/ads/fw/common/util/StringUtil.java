// Stand-in for the maker's string helpers.
package com.calvodex.ads.fw.common.util;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isValidEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    /** Escapes the LIKE wildcards of a value used with a pattern comparator (LIKE, CONTAINS ...). */
    public static String formatCriteriaValue(String value, int comparator) {
        return value == null ? null : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
