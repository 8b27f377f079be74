// Stand-in for the maker's persistence migration: the extended (customer) data dictionaries before and after an update; they changed when a file was added or removed or its content differs.
package com.adventnet.persistence.migration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDDAggregator {
    private static List<URL> oldDDs = new ArrayList<>();
    private static List<URL> newDDs = new ArrayList<>();

    public static synchronized void initialize(List<URL> oldExtendedDDs, List<URL> newExtendedDDs, String oldHome, String newHome) {
        oldDDs = new ArrayList<>(oldExtendedDDs);
        newDDs = new ArrayList<>(newExtendedDDs);
    }

    private static Map<String, byte[]> contents(List<URL> dds) throws IOException {
        Map<String, byte[]> contents = new HashMap<>();
        for (URL url : dds) {
            try (InputStream in = url.openStream()) {
                contents.put(url.getPath().replaceFirst(".*/", ""), in.readAllBytes());
            }
        }
        return contents;
    }

    public static synchronized boolean isExtendedDDModified() throws IOException {
        Map<String, byte[]> before = contents(oldDDs);
        Map<String, byte[]> after = contents(newDDs);
        if (!before.keySet().equals(after.keySet())) {
            return true;
        }
        for (Map.Entry<String, byte[]> e : before.entrySet()) {
            if (!Arrays.equals(e.getValue(), after.get(e.getKey()))) {
                return true;
            }
        }
        return false;
    }

    static synchronized DataDictionariesInfo getDataDictionariesInfo() {
        return new DataDictionariesInfo(oldDDs.toArray(new URL[0]), newDDs.toArray(new URL[0]));
    }
}
