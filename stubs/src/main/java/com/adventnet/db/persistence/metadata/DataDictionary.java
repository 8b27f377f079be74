// Stand-in for the maker's persistence framework: a named set of table definitions (a module's data dictionary).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataDictionary implements Serializable {
    private final String name;
    private final String description;
    private final Object templateMetaHandler;
    private final String dynamicColumnType;
    private final List<TableDefinition> tables = new ArrayList<>();

    public DataDictionary(String name, String description, Object templateMetaHandler, String dynamicColumnType) {
        this.name = name;
        this.description = description;
        this.templateMetaHandler = templateMetaHandler;
        this.dynamicColumnType = dynamicColumnType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Object getTemplateMetaHandler() {
        return templateMetaHandler;
    }

    public String getDynamicColumnType() {
        return dynamicColumnType;
    }

    public void addTableDefinition(TableDefinition table) {
        tables.add(table);
    }

    public List<TableDefinition> getTableDefinitions() {
        return tables;
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition t : tables) {
            if (t.getTableName().equalsIgnoreCase(tableName)) {
                return t;
            }
        }
        return null;
    }
}
