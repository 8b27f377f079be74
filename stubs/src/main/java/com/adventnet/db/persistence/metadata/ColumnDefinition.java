// Stand-in for the maker's persistence framework: a column of a table as the database catalog describes it.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Cloneable, Serializable {
    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ColumnDefinition c = (ColumnDefinition) super.clone();
        if (uniqueValueGeneration != null) {
            c.uniqueValueGeneration = (UniqueValueGeneration) uniqueValueGeneration.clone();
        }
        return c;
    }
}
