// Stand-in for the maker's persistence migration: the kinds of schema change run.
package com.adventnet.persistence.migration;

public class DDLChanges {
    public enum DDLOperationType {
        INSTALL,
        REVERT
    }
}
