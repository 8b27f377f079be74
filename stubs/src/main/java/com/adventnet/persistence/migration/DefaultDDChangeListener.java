// Stand-in for the maker's persistence migration: the default schema-change hook. Every change goes ahead; a revert drops the tables the pack added, whose rows it removed.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import java.util.logging.Logger;

public class DefaultDDChangeListener implements DDChangeListener {
    private static final Logger LOGGER = Logger.getLogger(DefaultDDChangeListener.class.getName());
    protected MigrationType migrationType = MigrationType.INSTALL;

    @Override
    public void setMigrationType(MigrationType type) {
        migrationType = type;
    }

    @Override
    public boolean preInvokeForCreateTable(TableDefinition tabDef) throws Exception {
        return true;
    }

    @Override
    public void postInvokeForCreateTable(TableDefinition tabDef) {
        LOGGER.info("Created table " + tabDef.getTableName());
    }

    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
        return true;
    }

    @Override
    public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
        LOGGER.info("Altered table " + atq.getTableName());
    }

    @Override
    public boolean preInvokeForDropTable(TableDefinition tabDef) throws Exception {
        return true;
    }
}
