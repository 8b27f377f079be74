package com.calvodex.o365.server.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-memory cache of one loaded data set (the users or recipients of an account), with the time it was loaded.
 */
class MemoryCache implements Cache {

	private final ConcurrentHashMap<Object, Object> values = new ConcurrentHashMap<>();
	private final AtomicLong nextKey = new AtomicLong();
	/**
	 * Set when the cache is built. In CacheUtil.load that is after the rows are queried and before
	 * they are added.
	 */
	final long loadedTime = System.currentTimeMillis();

	@Override
	public Object put(Object value) {
		// Keys start at 1 and are Longs, so they never equal the lower-case String keys given to
		// set.
		long key = nextKey.incrementAndGet();
		values.put(key, value);
		return key;
	}

	@Override
	public void set(Object key, Object value) {
		values.put(key, value);
	}

	@Override
	public Object get(Object key) {
		return values.get(key);
	}

	@Override
	public void remove(Object key) {
		values.remove(key);
	}
}
