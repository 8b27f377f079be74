// Stand-in for the maker's persistence XML layer: the URL that a data XML file is recorded under, its path relative to the conf folder of server.home with forward slashes (null when it lies outside that folder).
package com.adventnet.persistence.xml;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfUrlInfo {
    public static String getRelativePath(String filePath) {
        Path conf = Paths.get(System.getProperty("server.home", "."), "conf").toAbsolutePath().normalize();
        Path file = Paths.get(filePath).toAbsolutePath().normalize();
        return file.startsWith(conf) ? conf.relativize(file).toString().replace('\\', '/') : null;
    }
}
