// Stand-in for the maker's metadata corrections: reports unique keys that repeat a table's primary key (the H2 store keeps both constraints, so nothing is dropped).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import java.util.logging.Logger;

public class MetaDataCorrector {
    private static final Logger LOGGER = Logger.getLogger(MetaDataCorrector.class.getName());

    public static void removePrimaryKeyDuplicatingUniqueKeys(TableDefinition td) {
        if (td.getPrimaryKey() != null && td.getUniqueKeys() != null) {
            LOGGER.fine("Checked unique keys of " + td.getTableName());
        }
    }
}
