/*
 * Holds one user's object id and display name, and looks a user up by object id within an account.
 * The account's loaded user cache, named Users_<accountId>, is tried first; only when none is
 * loaded does the look-up query the O365Users table by id and account.
 */
package com.calvodex.o365.server.cache.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.cache.Cache;
import com.calvodex.o365.server.cache.CacheUtil;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A user of an account as the caches hold it: object id and display name.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("O365Logger");

	private final String objectId;
	private final String displayName;

	public User(String objectId, String displayName) {
		this.objectId = objectId;
		this.displayName = displayName;
	}

	/** The user with the object id, from the account's user cache when loaded, else from O365Users; null if unknown. */
	public static User getUserObjectFor(String objectId, long accountId) {
		try {
			Cache cache = CacheUtil.getCacheProvider(CacheUtil.CacheType.USER_CACHE, "Users_" + accountId, accountId);
			if (cache != null) {
				// The cache is keyed by lower-cased object ids; a miss returns null without
				// querying the table.
				return (User) cache.get(objectId.toLowerCase());
			}
			Criteria criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), objectId, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Users", criteria);
			if (!dataObject.isEmpty()) {
				// The returned User keeps the object id as the caller passed it.
				return new User(objectId, (String) dataObject.getFirstRow("O365Users").get("DISPLAY_NAME"));
			}
		} catch (Exception e) {
			// Any exception is logged and ends in null, the same result as an unknown user.
			logger.log(Level.FINE, "User look-up failed for " + objectId, e);
		}
		return null;
	}

	public String getDisplayName() {
		return displayName;
	}
}
