package com.calvodex.o365.server.cache;

/**
 * A store of values under keys. {@link #put(Object)} stores a value under a new key and returns it.
 */
public interface Cache {

	/**
	 * Returns the new key; the caller needs it to get, set or remove the value later.
	 */
	Object put(Object value) throws Exception;

	void set(Object key, Object value) throws Exception;

	Object get(Object key) throws Exception;

	void remove(Object key) throws Exception;
}
