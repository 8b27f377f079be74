// Stand-in for the maker's persistence framework: the persistence service the code gets from CommonUtil.getPersistence().
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.SQLException;
import java.util.List;

public interface Persistence {
    DataObject constructDataObject() throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(List<String> tableNames, List<String> optionalTables, Criteria criteria) throws DataAccessException;

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    void fillGeneratedValues(DataObject dataObject) throws DataAccessException;

    void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException;

    void alterTable(AlterTableQuery query) throws DataAccessException;
}
