// Stand-in for the maker's query API: one operation of an AlterTableQuery (type 1 adds a column, whose ColumnDefinition is the alter object).
package com.adventnet.ds.query;

public class AlterOperation {
    public static final int ADD_COLUMN = 1;

    private final String tableName;
    private final int operationType;
    private final Object alterObject;

    public AlterOperation(String tableName, int operationType, Object alterObject) {
        this.tableName = tableName;
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getAlterObject() {
        return alterObject;
    }
}
