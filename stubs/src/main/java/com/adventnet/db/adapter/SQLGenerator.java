// Stand-in for the maker's persistence framework: turns query objects into SQL text for the database adapter.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Map;

/** Implemented by the database adapter of the persistence stand-in (RelationalAPI.getDBAdapter().getSQLGenerator()). */
public interface SQLGenerator {

    String getDBType();

    String getSQLForCreateTable(TableDefinition tableDefinition);

    String getSQLForUpdate(String tableName, Map updateColumns, Criteria criteria);

    String getSQLForDelete(String tableName, Join join, Criteria criteria);

    String getSQLForAlterTable(AlterTableQuery alterTableQuery);
}
