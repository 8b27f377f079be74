// Stand-in for the maker's persistence framework: an ALTER TABLE as a list of operations (turned into H2 DDL by the SQL
// generator of RelationalAPI.getDBAdapter()).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    public static final int MODIFY_COLUMN = 2;
    public static final int ADD_FOREIGN_KEY = 3;
    public static final int MODIFY_FOREIGN_KEY = 4;
    public static final int DROP_FOREIGN_KEY = 5;
    public static final int ADD_UNIQUE_KEY = 6;
    public static final int DROP_UNIQUE_KEY = 7;
    public static final int ADD_INDEX = 8;
    public static final int DROP_INDEX = 9;
    public static final int MODIFY_PRIMARY_KEY = 10;
    public static final int RENAME_TABLE = 11;

    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    private void add(int type, Object object) {
        operations.add(new AlterOperation(tableName, type, object));
    }

    public String getTableName() {
        return tableName;
    }

    public List<AlterOperation> getAlterOperations() {
        return operations;
    }

    public void addColumn(ColumnDefinition column) {
        add(AlterOperation.ADD_COLUMN, column);
    }

    /** The column of that name takes the given definition (its name may differ: a rename). */
    public void modifyColumn(String columnName, ColumnDefinition column) {
        add(MODIFY_COLUMN, new Object[]{columnName, column});
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        add(ADD_FOREIGN_KEY, foreignKey);
    }

    public void modifyForeignKey(ForeignKeyDefinition foreignKey) {
        add(MODIFY_FOREIGN_KEY, foreignKey);
    }

    public void removeForeignKey(String name) {
        add(DROP_FOREIGN_KEY, name);
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
        add(ADD_UNIQUE_KEY, uniqueKey);
    }

    public void removeUniqueKey(String name) {
        add(DROP_UNIQUE_KEY, name);
    }

    public void addIndex(IndexDefinition index) {
        add(ADD_INDEX, index);
    }

    public void dropIndex(String name) {
        add(DROP_INDEX, name);
    }

    public void modifyPrimaryKey(String oldName, PrimaryKeyDefinition primaryKey) {
        add(MODIFY_PRIMARY_KEY, new Object[]{oldName, primaryKey});
    }

    public void renameTable(String newName) {
        add(RENAME_TABLE, newName);
    }
}
