// Stand-in for the maker's persistence migration: the data dictionaries before and after a schema change.
package com.adventnet.persistence.migration;

import java.net.URL;

public class DataDictionariesInfo {
    private final URL[] oldDDs;
    private final URL[] newDDs;
    private DDLChanges.DDLOperationType operationType = DDLChanges.DDLOperationType.INSTALL;
    private boolean ignoreMaxSizeReduction;

    public DataDictionariesInfo(URL[] oldDDs, URL[] newDDs) {
        this.oldDDs = oldDDs;
        this.newDDs = newDDs;
    }

    public URL[] getOldDDs() {
        return oldDDs;
    }

    public URL[] getNewDDs() {
        return newDDs;
    }

    public void setDDLOperationType(DDLChanges.DDLOperationType type) {
        operationType = type;
    }

    public DDLChanges.DDLOperationType getDDLOperationType() {
        return operationType;
    }

    public void ignoreMaxSizeReductionOnRevert() {
        ignoreMaxSizeReduction = true;
    }

    public boolean isMaxSizeReductionIgnored() {
        return ignoreMaxSizeReduction;
    }
}
