// Stand-in for the maker's persistence framework: changes to one table's columns, keys, indexes or name.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.util.List;

public interface AlterTableQuery {
    String getTableName();

    /** The changes in order, as AlterOperation objects. */
    List<AlterOperation> getAlterOperations();

    void addColumn(ColumnDefinition column);

    void modifyColumn(String columnName, ColumnDefinition column);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void modifyForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String name);

    void addUniqueKey(UniqueKeyDefinition uniqueKey);

    void removeUniqueKey(String name);

    void addIndex(IndexDefinition index);

    void dropIndex(String name);

    void modifyPrimaryKey(String oldName, PrimaryKeyDefinition primaryKey);

    void renameTable(String newName);
}
