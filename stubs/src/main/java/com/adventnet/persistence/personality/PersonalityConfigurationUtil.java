// Stand-in for the maker's persistence framework: the personality (table group) configuration files loaded per module.
package com.adventnet.persistence.personality;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class PersonalityConfigurationUtil {
    private static final Map<String, URL> PERSONALITIES = new LinkedHashMap<>();

    public static synchronized void initializePersonalityConfiguration(String moduleName, URL url) {
        if (url != null) {
            PERSONALITIES.put(moduleName, url);
        }
    }

    public static synchronized void unloadAllPersonalities() {
        PERSONALITIES.clear();
    }
}
