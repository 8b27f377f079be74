// Stand-in for the maker's persistence framework: one pending change (insert, update or delete) of a row in a WritableDataObject.
package com.adventnet.persistence;

public class ActionInfo {
    private final Row value;

    public ActionInfo(String operation, Row value) {
        this.value = value;
    }

    public Row getValue() {
        return value;
    }
}
