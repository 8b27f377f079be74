// Stand-in for the maker's client table framework: its cache of client table structures. No client table structure is
// built here (the web layer is not part of this server), so there is no cached entry to drop.
package com.calvodex.ads.fw.common.table.structure;

import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

public class ClientTableStructureHandler {

    public static void removeTableStructureFromCache(TableUniqueIdentifier identifier) {
    }
}
