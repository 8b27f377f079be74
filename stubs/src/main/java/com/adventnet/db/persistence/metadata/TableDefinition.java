// Stand-in for the maker's persistence framework: a table as the database catalog (or a data-dictionary file) describes it.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Cloneable, Serializable {
    private String tableName;
    private String displayName;
    private String description;
    private String moduleName;
    private boolean createTable = true;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.add(column);
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String name) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        uniqueKeys.add(uk);
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }
}
