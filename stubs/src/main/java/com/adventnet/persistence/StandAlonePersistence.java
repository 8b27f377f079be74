// Stand-in for the maker's persistence framework: the persistence service of a stand-alone (embedded) database; each call
// goes to DataAccess on the H2 database.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class StandAlonePersistence implements Persistence {
    /** Opens the database, loading the schema on a cold start. */
    public void startServer() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.isValid(1);
        }
    }

    /** Closes the database. */
    public void stopDB() {
        RelationalAPI.getInstance().closeDB();
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    public DataObject get(List<String> tableNames, List<String> optionalTables, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, optionalTables, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    public void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        DataAccess.fillGeneratedValues(dataObject);
    }

    public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException {
        DataAccess.createTable(moduleName, tableDefinition);
    }

    public void alterTable(AlterTableQuery query) throws DataAccessException {
        DataAccess.alterTable(query);
    }
}
