// Stand-in for the maker's persistence framework: an in-memory cache store (size -1 = no limit).
package com.adventnet.persistence.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheRepositoryImpl implements CacheRepository {

    private Map<Object, Object> cache;
    private boolean cachingEnabled;

    @Override
    public void initialize(final int size, boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
        this.cache = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size > 0 && size() > size;
            }
        });
    }
}
