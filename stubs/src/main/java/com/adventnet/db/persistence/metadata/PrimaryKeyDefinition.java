// Stand-in for the maker's persistence framework: the primary key of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Cloneable, Serializable {
    private String name;
    private String tableName;
    private ArrayList<String> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumnList() {
        return columns;
    }

    public void addColumnName(String column) {
        columns.add(column);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        PrimaryKeyDefinition c = (PrimaryKeyDefinition) super.clone();
        c.columns = (ArrayList<String>) columns.clone();
        return c;
    }
}
