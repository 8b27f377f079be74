// Stand-in for the maker's persistence startup: whether modules are populated concurrently at startup (the concurrent.module.population system property).
package com.adventnet.persistence;

public class ConcurrentStartupUtil {
    public static boolean isConcurrentModulesEnabled() {
        return Boolean.getBoolean("concurrent.module.population");
    }

    public static void setConcurrentModulePopulation(boolean enabled) {
        System.setProperty("concurrent.module.population", String.valueOf(enabled));
    }
}
