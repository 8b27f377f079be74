// Stand-in for the maker's persistence framework: a foreign key from a slave table's columns to a master table's columns.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Cloneable, Serializable {
    private String name;
    private String slaveTableName;
    private String masterTableName;
    private String deleteRule;
    private ArrayList<String> fkColumns = new ArrayList<>();
    private ArrayList<String> fkRefColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    /** The ON DELETE rule (CASCADE, SET NULL, RESTRICT...), or null. */
    public String getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(String deleteRule) {
        this.deleteRule = deleteRule;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }

    public List<String> getFkRefColumns() {
        return fkRefColumns;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        ForeignKeyDefinition c = (ForeignKeyDefinition) super.clone();
        c.fkColumns = (ArrayList<String>) fkColumns.clone();
        c.fkRefColumns = (ArrayList<String>) fkRefColumns.clone();
        return c;
    }
}
