// Stand-in for the maker's persistence migration: the hook asked before and told after each schema change.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {
    enum MigrationType {
        INSTALL,
        UNINSTALL
    }

    void setMigrationType(MigrationType type);

    boolean preInvokeForCreateTable(TableDefinition tabDef) throws Exception;

    void postInvokeForCreateTable(TableDefinition tabDef) throws Exception;

    boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception;

    void postInvokeForAlterTable(AlterTableQuery atq) throws Exception;

    boolean preInvokeForDropTable(TableDefinition tabDef) throws Exception;
}
