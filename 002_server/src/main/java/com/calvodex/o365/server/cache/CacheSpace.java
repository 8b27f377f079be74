package com.calvodex.o365.server.cache;

import java.io.File;

/**
 * The folder of the disk caches (under o365.data.dir) and the configuration a disk cache is made with.
 */
public class CacheSpace {

	static File getRoot() {
		// Relative to the working directory when o365.data.dir is not set.
		return new File(System.getProperty("o365.data.dir", "data"), "cache");
	}

	public static CacheConfiguration newCacheConfiguration() {
		return new CacheConfiguration();
	}

	/**
	 * A null valueClass lets IndexedDiskCache.setObject accept a value of any class.
	 */
	public static class CacheConfiguration {
		Class<?> keyClass;
		Class<?> valueClass;

		public CacheConfiguration setKeyClass(Class<?> keyClass) {
			this.keyClass = keyClass;
			return this;
		}

		public CacheConfiguration setValueClass(Class<?> valueClass) {
			this.valueClass = valueClass;
			return this;
		}
	}
}
