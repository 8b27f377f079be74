// Stand-in for the maker's OS check: 1 is Windows, 2 is Linux, 3 any other system.
package com.zoho.framework.utils;

public class OSCheckUtil {
    public static final int WINDOWS = 1;
    public static final int LINUX = 2;
    public static final int OTHER = 3;

    public static int getOS() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.startsWith("windows") ? WINDOWS : os.contains("linux") ? LINUX : OTHER;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }
}
