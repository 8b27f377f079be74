package com.calvodex.o365.server.cache;

import java.util.Iterator;

/**
 * Reads the objects of an {@link IndexedDiskCache} in index order.
 */
public class CacheReader {

	private final IndexedDiskCache cache;
	/**
	 * Taken when the reader is made, so objects set later under new indexes are not read.
	 */
	private final Iterator<Integer> indexes;

	CacheReader(IndexedDiskCache cache, Iterator<Integer> indexes) {
		this.cache = cache;
		this.indexes = indexes;
	}

	public boolean hasNext() {
		return indexes.hasNext();
	}

	/**
	 * Null for an index that is no longer held, e.g. after clearCacheSpace.
	 */
	public Object next() throws Exception {
		return cache.getObject(indexes.next());
	}
}
