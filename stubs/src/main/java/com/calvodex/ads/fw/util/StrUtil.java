// Stand-in for the maker's framework utilities: LDAP filter escaping (RFC 4515) and mail address checks.
package com.calvodex.ads.fw.util;

import org.apache.commons.validator.routines.EmailValidator;

public class StrUtil {

    public static String ldapEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isValidEmailID(String mailId) {
        return mailId != null && EmailValidator.getInstance().isValid(mailId.trim());
    }
}
