// Stand-in for the maker's persistence migration: the hook that carries persistence configuration and database-parameter changes over an update.
package com.adventnet.persistence.migration;

public interface ConfigurationUpdater {
    void applyPersistenceConfChanges(String oldConfFile, String newConfFile, String customerConfFile) throws Exception;

    void revertPersistenceConfChanges(String backupDir) throws Exception;

    void revertDBParamsChanges(String backupDir) throws Exception;
}
