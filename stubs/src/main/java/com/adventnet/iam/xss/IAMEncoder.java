// Stand-in for the maker's web security library: escapes text for SQL literals and HTML attributes.
package com.adventnet.iam.xss;

public class IAMEncoder {

    /** Doubles single quotes and backslashes, and puts a backslash before the LIKE/pattern characters _ % $ [. */
    public static String encodeSQL(String data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length() + 8);
        for (char c : data.toCharArray()) {
            switch (c) {
                case '\'': sb.append("''"); break;
                case '\\': sb.append("\\\\"); break;
                case '_': case '%': case '$': case '[': sb.append('\\').append(c); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encodeHTMLAttribute(String data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length() + 16);
        for (char c : data.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ',' || c == '.' || c == '-' || c == '_' || c > 127) {
                sb.append(c);
            } else {
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        }
        return sb.toString();
    }
}
