// Stand-in for the maker's metadata layer: the user-defined data types, one file each in conf/udt under server.home.
package com.adventnet.db.persistence.metadata;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DataTypeManager {
    private static final Logger LOGGER = Logger.getLogger(DataTypeManager.class.getName());
    private static final List<String> DATA_TYPES = new ArrayList<>();

    public static synchronized void initialize() {
        DATA_TYPES.clear();
        File[] files = Paths.get(System.getProperty("server.home", "."), "conf", "udt").toFile().listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            DATA_TYPES.add(file.getName().replaceFirst("\\.xml$", ""));
        }
        LOGGER.info("User-defined data types: " + DATA_TYPES);
    }
}
