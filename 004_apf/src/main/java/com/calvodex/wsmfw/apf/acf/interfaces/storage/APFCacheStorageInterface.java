package com.calvodex.wsmfw.apf.acf.interfaces.storage;

import java.util.List;

/**
 * Interface for actions that can be performed in APF cache storage.
 */
public interface APFCacheStorageInterface {

    /**
     * Stores a string value under the key and returns what was stored.
     */
    public String put(String key, String value);

    public String get(String key);

    /**
     * Appends the values to the list kept under the key.
     */
    public void putList(String key, List<Object> value);

    public List<Object> getList(String key);

    /**
     * Returns the entries from startRange to endRange, inclusive.
     */
    public List<Object> getList(String key, long startRange, long endRange);

    public long getListLength(String key);

    public void remove(String key);

    public void removeKeys(String[] keys);
}
