package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.cache.objects.User;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Entry point to the caches: the database cache of the dashboard, and the per-account caches of
 * users and recipients that collectors resolve object ids with.
 */
public class CacheUtil {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final DatabaseCache DATABASE_CACHE = new DatabaseCache();
	/**
	 * Keyed "accountId/cacheName" (see key). Loading again under the same key replaces the earlier
	 * cache.
	 */
	private static final ConcurrentHashMap<String, MemoryCache> CACHES = new ConcurrentHashMap<>();

	public enum CacheType {
		DATABASE_CACHE, USER_CACHE, RECIPIENTS_CACHE
	}

	public static Cache getCacheProvider(CacheType cacheType) {
		// The other types are per account, so this overload cannot pick one of them.
		if (cacheType != CacheType.DATABASE_CACHE) {
			throw new IllegalArgumentException(cacheType + " needs a cache name and account");
		}
		return DATABASE_CACHE;
	}

	/** The loaded cache of that name for the account, or null when it is not loaded. */
	public static Cache getCacheProvider(CacheType cacheType, String cacheName, Long accountId) {
		// Null means the cache was never loaded or was dropped by deleteCache;
		// User.getUserObjectFor then reads O365Users instead.
		return cacheType == CacheType.DATABASE_CACHE ? DATABASE_CACHE : CACHES.get(key(cacheName, accountId));
	}

	private static String key(String cacheName, Long accountId) {
		// E.g. account 7 with "Users_7" gives "7/Users_7"; deleteCache relies on the "accountId/"
		// prefix.
		return accountId + "/" + cacheName;
	}

	/** Loads the users of the account (O365Users, narrowed by criteria), keyed by lower-case object id. */
	public static Cache loadUserCache(String cacheName, Long accountId, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
		return load(cacheName, accountId, "O365Users", criteria, keyColumn, valueColumn);
	}

	/** Loads the mail recipients of the account (O365Mailboxes, narrowed by criteria), keyed by lower-case object id. */
	public static Cache loadRecipientCache(String cacheName, Long accountId, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
		// Mailboxes default to MAILBOX_DISPLAY_NAME, so load's DISPLAY_NAME default never applies
		// here.
		return load(cacheName, accountId, "O365Mailboxes", criteria, keyColumn, valueColumn != null ? valueColumn : "MAILBOX_DISPLAY_NAME");
	}

	private static Cache load(String cacheName, Long accountId, String table, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
		keyColumn = keyColumn != null ? keyColumn : "OBJECT_ID";
		valueColumn = valueColumn != null ? valueColumn : "DISPLAY_NAME";
		// Always narrowed to the account; the caller's criteria are ANDed on and do not replace
		// it.
		Criteria c = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get(table, criteria != null ? c.and(criteria) : c);
		MemoryCache cache = new MemoryCache();
		Iterator<Row> rows = dataObject.getRows(table);
		while (rows.hasNext()) {
			Row row = rows.next();
			Object id = row.get(keyColumn);
			// Rows without a key value are skipped. A key that repeats keeps the last row.
			if (id != null) {
				// Lower-cased so look-ups ignore case; the User keeps the id as stored.
				cache.set(id.toString().toLowerCase(), new User(id.toString(), (String) row.get(valueColumn)));
			}
		}
		// Published only after it is filled, so no reader sees a partial cache. A reload replaces
		// the cache and its load time.
		CACHES.put(key(cacheName, accountId), cache);
		logger.log(Level.INFO, "Loaded cache {0} of account {1}", new Object[]{cacheName, accountId});
		return cache;
	}

	/** When the cache named for the report (e.g. ALL_USERS) was last loaded for the account, or null. */
	public static Long getLastGeneratedCacheTime(Long accountId, String reportName) {
		// Maps report names to the cache names used for users and recipients, e.g. ALL_USERS for
		// account 7 looks up "7/Users_7".
		String name = "ALL_USERS".equalsIgnoreCase(reportName) ? "Users_" + accountId : "EX_RECIPIENTS".equalsIgnoreCase(reportName) ? "Recipients_" + accountId : reportName;
		MemoryCache cache = CACHES.get(key(name, accountId));
		return cache != null ? cache.loadedTime : null;
	}

	/** Drops the loaded caches of the account. */
	public static void deleteCache(Long accountId) {
		// The trailing slash keeps account 1 from also dropping the caches of account 12.
		CACHES.keySet().removeIf(k -> k.startsWith(accountId + "/"));
	}

	/** Removes the disk cache spaces whose name starts with the prefix (all when null), left over by earlier runs. */
	public static void destroyCacheSpaces(String namePrefix) {
		File[] spaces = CacheSpace.getRoot().listFiles();
		// listFiles gives null when the root folder does not exist yet.
		for (int i = 0; spaces != null && i < spaces.length; i++) {
			if (namePrefix == null || spaces[i].getName().startsWith(namePrefix)) {
				FileUtils.deleteQuietly(spaces[i]);
			}
		}
	}
}
