package com.calvodex.wsmfw.apf.acf.util.lock;

import com.calvodex.ads.fw.common.cache.CacheHandler;

/**
 * A named lock shared through the cache: lock succeeds for exactly one caller until unlock.
 */
public class APFLockUtil {

    public static boolean lock(String lockKey) {
        // Only the caller whose putNx added the key gets 1.
        return CacheHandler.putNx(lockKey, Boolean.TRUE.toString(), true) == 1L;
    }

    public static void unlock(String lockKey) {
        // Removes the key no matter which caller took the lock.
        CacheHandler.removeCache(lockKey, true);
    }
}
