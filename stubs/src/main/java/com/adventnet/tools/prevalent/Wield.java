// Stand-in for the maker's licence framework: the licence of this install; it holds no licence key, so there is no licensee, no module property and no support expiry, and the type is the free edition's.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public String getUserName() {
        return null;
    }

    public Properties getModuleProperties(String moduleName) {
        return new Properties();
    }

    public String getLicenseTypeString() {
        return "Free";
    }

    public String getAMSExpiry() {
        return null;
    }
}
