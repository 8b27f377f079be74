/*
 * Wraps the cache storage implementation that ObjectFactory returns for "APF_CACHE_STORAGE_IMPL",
 * looking it up again on every call. Each wrapper catches any exception, logs it at SEVERE and
 * falls back: null from put, get and both getList forms, 0 from getListLength, and nothing from
 * the void methods. Callers therefore cannot tell a failure from a missing key or an empty list by
 * the return value alone.
 */
package com.calvodex.wsmfw.apf.acf.util.storage;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFCacheStorageInterface;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFCacheStorageUtil {

	private static final Logger LOGGER = Logger.getLogger(APFCacheStorageUtil.class.getName());

	/**
	 * Unlike the wrappers, this lookup lets exceptions propagate to its caller.
	 */
	public static APFCacheStorageInterface getCacheStorageImpl() throws Exception {
		return (APFCacheStorageInterface)ObjectFactory.getInstance().getImpl("APF_CACHE_STORAGE_IMPL");
	}
	
	/**
	 * Returns whatever the implementation returns for the put, or null if the lookup or the put
	 * threw.
	 */
	public static String put(String key, String data) {
		try	{
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			return storageImpl.put(key, data);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred putting data :: " + e.getMessage(), e);
		}
		return null;
	}
	
	public static String get(String key) {
		try {
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			return storageImpl.get(key);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred getting data :: " + e.getMessage(), e);
		}
		return null;
	}
	
	public static void putList(String key, List<Object> data) {
		
		try {
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			storageImpl.putList(key, data);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in putList :: " + e.getMessage(), e);
		}
	}
	
	public static List<Object> getList(String key) {
		
		try	{
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			return storageImpl.getList(key);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getList :: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * The start and end range values are passed through unchanged; how they bound the list is left
	 * to the implementation.
	 */
	public static List<Object> getList(String key, long startRange, long endRange) {
		
		try {
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			return storageImpl.getList(key, startRange, endRange);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getList with range :: " + e.getMessage(), e);
		}
		return null;
	}
	
	public static long getListLength(String key) {
		
		try {
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			return storageImpl.getListLength(key);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getListLength :: " + e.getMessage(), e);
		}
		// A failure reports length 0, the same as an empty or absent list.
		return 0;
	}
	
	public static void remove(String key) {
		
		try {
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			storageImpl.remove(key);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred removing Key :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Errors from the whole batch are logged once, with a single exception.
	 */
	public static void removeKeys(String[] keys) {
		
		try	{
			APFCacheStorageInterface storageImpl = getCacheStorageImpl();
			storageImpl.removeKeys(keys);
			}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred removing Keys :: " + e.getMessage(), e);
		}
	}
}
