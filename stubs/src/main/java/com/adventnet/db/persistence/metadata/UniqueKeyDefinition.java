// Stand-in for the maker's persistence framework: a unique key of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition implements Cloneable, Serializable {
    private String name;
    private ArrayList<String> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        UniqueKeyDefinition c = (UniqueKeyDefinition) super.clone();
        c.columns = (ArrayList<String>) columns.clone();
        return c;
    }
}
