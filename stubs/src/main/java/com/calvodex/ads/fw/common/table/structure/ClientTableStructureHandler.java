// Stand-in for the maker's client table framework: the cache of client table structures; an entry is dropped so the structure is built again on next use.
package com.calvodex.ads.fw.common.table.structure;

import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientTableStructureHandler {

    private static final Map<TableUniqueIdentifier, Object> STRUCTURES = new ConcurrentHashMap<>();

    public static void removeTableStructureFromCache(TableUniqueIdentifier identifier) {
        STRUCTURES.remove(identifier);
    }
}
