// Stand-in for the maker's persistence framework: one pending change (insert, update or delete) of a row in a WritableDataObject.
package com.adventnet.persistence;

public class ActionInfo {
    private final String operation;
    private final Row value;

    public ActionInfo(String operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public String getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }
}
