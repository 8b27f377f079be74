// Stand-in for the maker's persistence framework: holds the cache store that persistence uses.
package com.adventnet.persistence.cache;

public class CacheManager {

    private static CacheRepository cacheRepository;

    public static void setCacheRepository(CacheRepository repository) {
        cacheRepository = repository;
    }
}
