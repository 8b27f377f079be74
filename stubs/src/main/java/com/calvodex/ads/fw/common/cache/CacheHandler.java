// Stand-in for the maker's distributed cache (Redis-backed there): an in-process key/value store with optional expiry in seconds. The extra boolean flags of the maker's API pick cache spaces and serialisation there; one space serves them all here.
package com.calvodex.ads.fw.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHandler {

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, Long ttlSeconds) {
            this.value = value;
            this.expiresAt = ttlSeconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + ttlSeconds * 1000L;
        }
    }

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static Entry live(String key) {
        Entry entry = CACHE.get(key);
        if (entry != null && entry.expiresAt <= System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry;
    }

    public static boolean containsKey(String key, boolean... flags) {
        return live(key) != null;
    }

    public static Object get(String key, boolean... flags) {
        Entry entry = live(key);
        return entry == null ? null : entry.value;
    }

    public static void put(String key, Object value) {
        put(key, value, null);
    }

    public static void put(String key, Object value, Long ttlSeconds, boolean... flags) {
        CACHE.put(key, new Entry(value, ttlSeconds));
    }

    /** Sets the key only when it is absent; 1 when it was set, 0 when it was already there. */
    public static Long putNx(String key, String value, boolean... flags) {
        Entry fresh = new Entry(value, null);
        synchronized (CACHE) {
            if (live(key) != null) {
                return 0L;
            }
            CACHE.put(key, fresh);
            return 1L;
        }
    }

    public static void removeCache(String key, boolean... flags) {
        CACHE.remove(key);
    }
}
