package com.calvodex.o365.server.dbsync;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What the product publishes to the product it is integrated into: the changes a
 * synchronization carries, and the properties of the users deleted since the last one (kept
 * here because the user rows are gone by then).
 */
public class O365PublisherImpl {

	private static Logger logger = Logger.getLogger("O365Logger");
	public static final ConcurrentHashMap<Long, JSONObject> deletedUsers = new ConcurrentHashMap<>();

	/** The changes of one synchronization: the reason and the deleted users, which are then cleared. */
	static JSONObject publish(String reason) {
		// The entries are copied first, and then only the copied keys are removed. A user added
		// between these two steps therefore stays for the next publish instead of being lost.
		Map<Long, JSONObject> users = new HashMap<>(deletedUsers);
		deletedUsers.keySet().removeAll(users.keySet());
		JSONObject changes = new JSONObject().put("REASON", reason).put("DELETED_USERS", users);
		logger.log(Level.INFO, "Published for synchronization: {0}", changes);
		return changes;
	}
}
