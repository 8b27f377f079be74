package com.calvodex.o365.server.util;

import com.calvodex.o365.server.admin.ProductHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work that follows a build update: what data of older builds still needs, and clean-up after
 * a database migration.
 */
public class PostBuildUpdateUtil {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Managed-object criteria by sequence id (license column) need data collected by this build,
	 * so they apply to periods that start at or after the product was installed
	 * (PRODUCT_INSTALLATION_TIME); older periods use the caller criteria.
	 */
	public static class ManageCriteriaChangeHandler {

		/**
		 * A start time before PRODUCT_INSTALLATION_TIME gets false. With no installation time
		 * stored, every period gets true. A stored value that is not a number makes Long.parseLong
		 * throw NumberFormatException. Example: installed 1000, start 999 gives false, and start
		 * 1000 gives true.
		 */
		public static Boolean useSequenceIdCriteria(long startTime) {
			String installed = ProductHandler.getParam("PRODUCT_INSTALLATION_TIME");
			return installed == null || startTime >= Long.parseLong(installed);
		}

		/** As {@link #useSequenceIdCriteria(long)} for the start of the DB_TIME_PERIOD component; without one the period is unbounded. */
		public static Boolean useSequenceIdCriteria(JSONArray uiComponents) {
			for (int i = 0; uiComponents != null && i < uiComponents.length(); i++) {
				JSONObject component = uiComponents.getJSONObject(i);
				// The name is read from COMPONENT_NAME, or from COMPONENT_TYPE when that key is
				// absent, and compared ignoring case. Only the first such component that has
				// START_TIME counts.
				if ("DB_TIME_PERIOD".equalsIgnoreCase(component.optString("COMPONENT_NAME", component.optString("COMPONENT_TYPE", ""))) && component.has("START_TIME")) {
					return useSequenceIdCriteria(component.getLong("START_TIME"));
				}
			}
			// Start 0 lies before any stored installation time, so this gives true only when no
			// installation time is stored.
			return useSequenceIdCriteria(0L);
		}
	}

	/**
	 * Removes the database folder an earlier build used before the database moved (the folder the
	 * setting o365.db.old.folder names, default <server.home>/pgsql_old).
	 */
	public static class PostPGMigrationHandler {

		public static void deleteOldPGSQLFolder() {
			// o365.db.old.folder overrides the path. server.home falls back to the working
			// directory.
			File folder = new File(System.getProperty("o365.db.old.folder", System.getProperty("server.home", ".") + File.separator + "pgsql_old"));
			if (folder.isDirectory()) {
				logger.log(Level.INFO, "Deleting old database folder {0}", folder);
				// deleteQuietly throws nothing, so a folder it cannot remove stays without any
				// error being raised.
				FileUtils.deleteQuietly(folder);
			}
		}
	}

	/**
	 * Automations, automation policies and task values set up with the legacy per-user MFA
	 * settings, which must be configured again before they can be enabled. They are listed in the
	 * product parameter LEGACY_MFA_MIGRATION ({"AUTOMATIONS":[..], "POLICIES":[..],
	 * "TASK_VALUES":[..]}); an item leaves the list when it is removed.
	 */
	public static class LegacyMfaMigrationHandler {

		private static final String PARAM = "LEGACY_MFA_MIGRATION";

		private static JSONObject getPending() {
			String value = ProductHandler.getParam(PARAM);
			return value != null ? new JSONObject(value) : new JSONObject();
		}

		/**
		 * A null id is never pending. optLong reads a non-numeric entry as 0.
		 */
		private static boolean isPending(String kind, Long id) {
			JSONArray ids = getPending().optJSONArray(kind);
			for (int i = 0; ids != null && id != null && i < ids.length(); i++) {
				if (ids.optLong(i) == id) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Synchronized so that two removals in this JVM cannot both read the parameter and each
		 * write back their own copy, losing the other's change.
		 */
		private static synchronized void remove(String kind, Long id) {
			JSONObject pending = getPending();
			JSONArray ids = pending.optJSONArray(kind);
			if (ids == null) {
				return;
			}
			// Walks backwards so that removing an index does not shift entries not yet checked.
			// Every copy of the id is removed.
			for (int i = ids.length() - 1; i >= 0; i--) {
				if (ids.optLong(i) == id) {
					ids.remove(i);
				}
			}
			// The whole object is written back, so the other kinds stay as they were. The write
			// happens even when nothing was removed.
			ProductHandler.setParam(PARAM, null, null, pending.toString());
		}

		private static void markAction(JSONObject action, String kind) {
			action.put("ACTION", "migrateLegacyMfa");
			action.put("TOOLTIP", "o365.automation.legacy_mfa." + kind + ".migration_required");
		}

		/** A disabled automation that still needs migration offers the migration instead of enable. */
		public static void updateAutomationList(Long automationId, JSONObject childAction) {
			if (isPending("AUTOMATIONS", automationId)) {
				markAction(childAction, "automation");
			}
		}

		public static void updateAutomationPolicyList(Long flowId, JSONObject childAction) {
			if (isPending("POLICIES", flowId)) {
				markAction(childAction, "policy");
			}
		}

		public static void updateAutomationDetails(JSONObject automation) {
			// A missing AUTOMATION_ID reads as 0, which is pending only if 0 is listed.
			automation.put("LEGACY_MFA_MIGRATION_REQUIRED", isPending("AUTOMATIONS", automation.optLong("AUTOMATION_ID")));
		}

		public static void updateAutomationPolicyDetails(Long flowId, JSONObject policy) {
			policy.put("LEGACY_MFA_MIGRATION_REQUIRED", isPending("POLICIES", flowId));
		}

		public static void updateTaskDetails(Long taskValueId, JSONObject task) {
			task.put("LEGACY_MFA_MIGRATION_REQUIRED", isPending("TASK_VALUES", taskValueId));
		}

		public static void removeAutomation(Long automationId, Long userId) {
			remove("AUTOMATIONS", automationId);
		}

		public static void removeAutomationPolicy(Long flowId, Long userId) {
			remove("POLICIES", flowId);
		}
	}
}
