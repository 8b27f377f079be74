// Stand-in for the maker's persistence migration: the default hook for the persistence configuration and database parameters over an update. The customer
// configuration is laid over the shipped one when it is read, so an install has nothing to carry over; a revert puts back the copies kept in the backup folder.
package com.adventnet.persistence.migration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class DefaultConfigurationUpdater implements ConfigurationUpdater {

    @Override
    public void applyPersistenceConfChanges(String confDir, String backupConfDir, String listener) {
    }

    @Override
    public void revertPersistenceConfChanges(String backupDir) throws Exception {
        restore(backupDir, Paths.get("conf", "Persistence", "persistence-configurations.xml"));
    }

    @Override
    public void revertDBParamsChanges(String backupDir) throws Exception {
        restore(backupDir, Paths.get("conf", "database_params.conf"));
    }

    private static void restore(String backupDir, Path file) throws Exception {
        Path home = Paths.get(System.getProperty("server.home", "."));
        if (Files.exists(home.resolve(backupDir).resolve(file))) {
            Files.copy(home.resolve(backupDir).resolve(file), home.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
