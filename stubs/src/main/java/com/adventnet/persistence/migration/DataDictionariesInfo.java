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

    public void ignoreMaxSizeReductionOnRevert() {
        ignoreMaxSizeReduction = true;
    }

    @Override
    public String toString() {
        return operationType + " of " + oldDDs.length + " dictionaries to " + newDDs.length
                + (ignoreMaxSizeReduction ? ", column size reductions ignored" : "");
    }
}
