// Stand-in for the maker's persistence framework: a store of cached values.
package com.adventnet.persistence.cache;

public interface CacheRepository {

    void initialize(int size, boolean cachingEnabled);
}
