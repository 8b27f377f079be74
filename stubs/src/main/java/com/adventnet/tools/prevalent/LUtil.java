// Stand-in for the maker's licence framework: where the licence file lives (<server.home>/license).
package com.adventnet.tools.prevalent;

public class LUtil {

    public static String getDir() {
        return System.getProperty("server.home", ".");
    }

    public static String getLicenseDir() {
        return "license";
    }
}
