// Stand-in for the maker's persistence OS check: 1 is Windows, 2 is Linux, 3 any other system.
package com.adventnet.persistence.util;

public class OSCheckUtil {
    public static int getOS() {
        return com.zoho.framework.utils.OSCheckUtil.getOS();
    }

    public static boolean isWindows(int os) {
        return com.zoho.framework.utils.OSCheckUtil.isWindows(os);
    }
}
