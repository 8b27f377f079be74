/*
 * Reads feature flags from the O365ProductParams table and answers per-feature checks against a
 * set of the names whose value is true. The set is loaded on the first check and kept for the life
 * of the process. Nested handler classes use these checks to hide or change management tasks,
 * menus, templates and role actions, to add exclusion filters to query criteria, to strip
 * temporary access pass parameters from MFA automation templates, and to pass task status on to an
 * integrated application. The main method is a standalone tool that starts persistence, inserts a
 * row enabling one named feature, and then stops the database.
 */
package com.calvodex.o365.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskStatusHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureUtil {

	private static Logger logger = Logger.getLogger("O365Logger");
	
	private static final String VIRTUAL_TENANT_V2_FEATURE_ENABLED = "VIRTUAL_TENANT_V2_FEATURE_ENABLED";
	private static final String MANAGEMENT_V2_FEATURE_ENABLED = "MANAGEMENT_V2_FEATURE_ENABLED";
	private static final String VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED = "VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED";
	private static final String APPLICATION_INTEGRATION_ENABLED = "APPLICATION_INTEGRATION_ENABLED";
	private static final String SINGLE_USER_MODIFICATION_ENABLED = "SINGLE_USER_MODIFICATION_ENABLED";
	private static final String RISK_DETECTION_AUDIT_ENABLED = "RISK_DETECTION_AUDIT_ENABLED";
	private static final String AD_GROUP_DELEGATION_ENABLED = "AD_GROUP_DELEGATION_ENABLED";
	private static final String SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED = "SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED";
	private static final String NESTED_GROUP_MEMBERS_SUPPORT_DISABLED = "NESTED_GROUP_MEMBERS_SUPPORT_DISABLED";
	private static final String NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED = "NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED";
	
	
	/**
	 * The only parameter names that getEnabledFeatures loads and that main accepts; a flag stored
	 * under any other name is ignored by every check here.
	 */
	static String[] availableFeatures = {VIRTUAL_TENANT_V2_FEATURE_ENABLED,MANAGEMENT_V2_FEATURE_ENABLED,VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED,APPLICATION_INTEGRATION_ENABLED,SINGLE_USER_MODIFICATION_ENABLED,RISK_DETECTION_AUDIT_ENABLED,AD_GROUP_DELEGATION_ENABLED,SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED,NESTED_GROUP_MEMBERS_SUPPORT_DISABLED,NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED};
	
	/**
	 * Null means not yet loaded. After the first call it holds the loaded names, and nothing in
	 * this class reloads it, so a flag changed in the table takes effect only in a new process.
	 */
	private static HashSet<String> enabledFeatures = null;
	
	public static HashSet<String> getEnabledFeatures()
	{
		try
		{
			// The set is assigned before the query runs. If the query throws, the empty or partly
			// filled set stays cached, and later calls return it without querying again.
			if(enabledFeatures == null)
			{
				enabledFeatures = new HashSet<>();
				DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), availableFeatures, QueryConstants.IN));
				if(!obj.isEmpty())
				{
					Iterator<Row> rows = obj.getRows("O365ProductParams");
					while(rows.hasNext())
					{
						Row row = rows.next();
						String paramName = (String)row.get("PARAM_NAME");
						// Boolean.parseBoolean accepts only "true" in any letter case; "TRUE"
						// enables the flag, while "1", "yes" or a null value leave it off.
						Boolean paramValue = Boolean.parseBoolean((String)row.get("PARAM_VALUE"));
						if(paramValue)
						{
							enabledFeatures.add(paramName);
						}
					}
				}
			}
		}catch(Exception e)
		{	
			logger.log(Level.SEVERE, "Unexpected error occurred when processing isFeatureSupported", e);
		}
		return enabledFeatures;
	}
	
	public static boolean isVTV2FeatureEnabled()
	{
		return getEnabledFeatures().contains(VIRTUAL_TENANT_V2_FEATURE_ENABLED);
	}
	
	public static boolean isManagementV2FeatureEnabled()
	{
		return getEnabledFeatures().contains(MANAGEMENT_V2_FEATURE_ENABLED);
	}
	
	public static boolean isSingleUserModificationEnabled()
	{
		return getEnabledFeatures().contains(SINGLE_USER_MODIFICATION_ENABLED);
	}
	
	public static boolean isLicenseV2FeatureEnabled()
	{
		return getEnabledFeatures().contains(VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED);
	}
	
	public static boolean isAppIntegrationEnable()
	{
		return getEnabledFeatures().contains(APPLICATION_INTEGRATION_ENABLED);
	}

	public static boolean isRiskDetectionAuditEnabled() {
		return getEnabledFeatures().contains(RISK_DETECTION_AUDIT_ENABLED);
	}

	public static boolean isAdGroupDelegationAllowed() {
		return getEnabledFeatures().contains(AD_GROUP_DELEGATION_ENABLED);
	}

	public static boolean isScheduleReportsRetryOnFailureEnabled() {
		return getEnabledFeatures().contains(SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED);
	}

	/**
	 * For the two names ending in _DISABLED, a stored true puts the name in the set, so these
	 * methods return true when the stored value says the support is disabled.
	 */
	public static boolean isNestedGroupMembersSupportDisabled() {
		return getEnabledFeatures().contains(NESTED_GROUP_MEMBERS_SUPPORT_DISABLED);
	}
	
	public static boolean isNestedGroupMembersDeltaSyncDisabled() {
		return getEnabledFeatures().contains(NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED);
	}
	
	/**
	 * Decides per report whether it is in the fixed V1 not-supported list, resolving saved reports
	 * to the report they were saved from.
	 */
	public static class VTV2FeatureHandler {
		
		/**
		 * Filled from the literal list on first use and reused after that.
		 */
		private static HashSet<String> v1VTNotSupportedReports = null;
		
		/**
		 * Returns PARENT_REPORT_NAME for a saved report and REPORT_NAME otherwise, so a saved copy
		 * is classified by its base report. Returns null when no row matches or the lookup fails.
		 * A null IS_SAVED_REPORT fails when it is unboxed; that failure is caught, so the method
		 * also returns null in that case.
		 */
		public static String getReferenceReportName(Long reportId)
		{
			try
			{
				DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				if(obj.isEmpty()) {
					return null;
				}
				Row row = obj.getFirstRow("O365Reports");
				return (Boolean)row.get("IS_SAVED_REPORT") ? (String)row.get("PARENT_REPORT_NAME") : (String)row.get("REPORT_NAME");
			}catch(Exception e)
			{	
				logger.log(Level.SEVERE, "Unexpected error occurred when processing getReferenceReportName", e);
			}
			return null;
		}
		
		/**
		 * An unknown id gives a null name, and contains(null) on the HashSet is false, so unknown
		 * reports count as supported.
		 */
		public static boolean isV1VTNotSupportedReport(Long reportId) {
			return isV1VTNotSupportedReport(getReferenceReportName(reportId));
		}
		
		public static boolean isV1VTNotSupportedReport(String reportName)
		{
			try
			{
				if(v1VTNotSupportedReports == null)
				{
					v1VTNotSupportedReports = new HashSet<>();
					// Some names appear twice in this literal; the set keeps one copy of each.
					String[] reports = new String[] {"AAD_APP_AUDIT_LOGS","AAD_EXTERNAL_AUDIT_LOGS","AAD_EXTERNAL_SIGNIN_LOGS","ADMIN_LICENSE_ACTIVITY","ADMIN_ROLE_USER_ADD","ADMIN_ROLE_USER_REMOVE","ADMIN_ROLES","ALL_TEAMS","APPLICATION_LOG","AZURE_ADMIN_ACTIVITY","CHANGED_PWD","CHANGED_PWD_FORCE","COMPANY_CONTACT_UPDATE","CONTACTS","CONTACTS_ADMIN_AUDIT_LOG","CONTACTS_ALL_ACTIVTY","CONTACTS_ALL_ACTIVTY","CONTACTS_CREATED_LOG","CONTACTS_INACTIVE","CONTACTS_MODIFIED_LOG","CONTACTS_REMOVED_LOG","CONTACTS_WITH_OWNER","CREATE_GROUP_SETTINGS","DELEGATE_CHANGES","DEVICE_POLICY_APP_STATUS","DISTRIBUTION_MAIL_STATISTICS","DISTRIBUTION_MAIL_SUBJECT","DISTRIBUTION_MAIL_SUBJECT","EXCHANGE_ADMIN_ACTIVITY","EXCHANGE_ADMIN_ROLES","EXCHANGE_USER_ACTIVITY","FOLDERS_SYNCED_DEVICES","GROUP_EMAIL_ACTIVITY","GROUP_GUEST_MEMBERS","GROUP_SEND_AS","GROUP_SEND_ON_BEHALF","GROUPS_WITHOUT_LICENSES","GUEST_USERS","INACTIVE_MOBILE_DEVICES","INACTIVE_SITES","INPLACE_HOLD_ACTIVITY","LITIGATION_HOLD_ACTIVITY","MAIL_CONTACTS","MAIL_ENABLED_SECURITY_MAIL_SUBJECT","MAIL_ENABLED_SECURITY_MAIL_SUBJECT","MAIL_PUBLIC_FOLDERS","MAIL_SENDAS_ACTIVITY","MAILBOX_CREATED","MAILBOX_DELETED","MAILBOX_FOLDER_BIND","MAILBOX_LOGIN_ACTIVITY","MAILBOX_PERMISSION_CHANGES","MAILBOX_QUOTA_CHANGES","MAILBOX_SIZE_CHANGES","MIGRATION_USER_STATISTICS","MOBILE_DEVICES","MOBILE_DEVICES_ACCESS_STATE","MOBILE_DEVICES_CLIENTS","MOBILE_DEVICES_MANUFACTURER","MOBILE_DEVICES_OS","MOBILE_DEVICES_POLICY","O365_CALENDAR_EVENTS","O365_GROUP_DAILY_ACTIVITY","OD_ACCESS_REQUEST","OD_ANONYMOUS_LINK","OD_COMPANY_LINK","OD_MANAGED_SYNC","OD_SHARING_INVITATION","OD_SHARING_REVOKED","OD_SHARING_SET","OD_UNMANAGED_SYNC","OD_USER_DAILY_ACTIVITY","OFFICE_ACTIVE_USER_DETAILS","OFFICE_LAST_USER_ACTIVITY","OFFICE_USER_APP_USAGE","ONEDRIVE_DOWNLOAD_SYNC","ONEDRIVE_EVENTSLOG","ONEDRIVE_FILEOPERATIONS","ONEDRIVE_FILESACCESSED","ONEDRIVE_FILESDELETED","ONEDRIVE_FILESDOWNLOADED","ONEDRIVE_FILESMODIFIED","ONEDRIVE_FILESMOVED","ONEDRIVE_FILESRENAMED","ONEDRIVE_FILEUPLOADS","ONEDRIVE_UPLOAD_SYNC","OUTLOOK_APP_PERIODIC_USAGE","OUTLOOK_DAILY_USER_ACTIVITY","PUBLIC_FOLDER_PERMISSION","PUBLIC_FOLDERS","PUBLIC_FOLDERS_ACTIVITY","PUBLIC_FOLDERS_ITEM_STATISTICS","PUBLIC_FOLDERS_SIZE_STATISTICS","QUARANTINE_MESSAGES","QUARANTINE_MESSAGES","RECENTLY_ADDED_GROUP_MEMBERS","RECENTLY_CREATED_GROUPS","RECENTLY_CREATED_SITES","RECENTLY_DELETED_GROUPS","RECENTLY_LOG_ON_FAILURES","RECENTLY_MODIFIED_GROUPS","RECENTLY_MODIFIED_SITES","RECENTLY_REMOVED_GROUP_MEMBERS","RECIPIENT_SEND_AS","RECIPIENT_SEND_ON_BEHALF","REMOVE_GROUP_SETTINGS","RESET_USERPWD","SHARED_MAIL_BOX_SECURITY","SHARED_MBX_ACTIVITIES","SHARED_MBX_FOLDER_BIND","SHARED_MBX_SENDAS","SHAREPOINT_SITEWISE_GROUPS","SHAREPOINT_SITEWISE_ROLES","SITE_STATISTICS","SITE_WITH_EMPTY_DRIVES","SITE_WITH_EMPTY_LISTS","SITE_WITH_EMPTY_SUBSITES","SKYPE_USER_DAILY_ACTIVITY","SKYPE_USER_DEVICE_USAGE","SKYPE_USER_PERIODIC_ACTIVITY","SP_SITE_COLLECTION","STALE_OFFICE_365_LICENSES","TEAM_CHANNEL_EXTERNAL_MEMBERS","TEAM_CHANNEL_MEMBERS","TEAM_CHANNEL_SIZE","TEAM_CHANNELS","TEAM_EXTERNAL_MEMBERS","TEAM_MEMBERS","TEAM_PRIVATE_CHANNEL_MEMBERS","TEAM_SIZES","TEAM_USER_DAILY_ACTIVITY","TEAMS_USER_DEVICE_USAGE","TEAMS_WITH_OWNERS","TEAMS_WITHOUT_OWNERS","UPDATE_GROUP_SETTINGS","UPDATE_USER_CRED","USER_LOGON_ACTIVITY","USER_LOGON_SUCCESS","USER_MAIL_BOX_SECURITY","USERS_SEND_AS","USERS_SEND_ON_BEHALF","YAMMER_EVENTSLOG","YAMMER_FILE_DOWNLOADED","YAMMER_FILECREATED","YAMMER_FILESHARED","YAMMER_FILEUPDATEDESCRIPTION","YAMMER_FILEUPDATENAME","YAMMER_FILEVISITED","YAMMER_GROUP_DAILY_ACTIVITY","YAMMER_GROUPCREATION","YAMMER_GROUPDELETION","YAMMER_MESSAGEDELETED","YAMMER_USER_DAILY_ACTIVITY","YAMMER_USER_DEVICE_USAGE"};
					for (String report : reports) {
						v1VTNotSupportedReports.add(report);
					}
				}
				return v1VTNotSupportedReports.contains(reportName);
			}catch(Exception e)
			{	
				logger.log(Level.SEVERE, "Unexpected error occurred when processing isV1VTNotSupportedReport", e);
			}
			return false;
		}
	}
	
	public static class TemporaryAccessPassFeatureHandler {

		/**
		 * Acts only when IS_AUTOMATION is present and true and TEMPLATE_NAME is MFA_SETTINGS; the
		 * result object is changed in place. getString throws if TEMPLATE_NAME is missing, and
		 * that exception is not caught here.
		 */
		public static void updateComponents(JSONObject taskDetails, JSONObject result) {
			if (taskDetails.has("IS_AUTOMATION") && taskDetails.getBoolean("IS_AUTOMATION")) {
				if (result.getString("TEMPLATE_NAME").equals("MFA_SETTINGS")) {
					// A template entry whose PARAM_NAME equals any of these names is removed
					// wherever it is nested in the result.
					List<String> removeParamList = new ArrayList<>();
					removeParamList.add("temporaryAccessPassEnable");
					removeParamList.add("activationDuration");
					removeParamList.add("oneTimeUse");
					removeParamList.add("temporaryAccessPassDelayStartTime");
					removeParamList.add("temporaryAccessPassStartDate");
					removeParamList.add("temporaryAccessPassStartTime");
					removeParamList.add("temporaryAccessPassStartTimePeriod");
					removeParamList.add("TimeZoneId");
					removeParamList.add("temporaryAccessPassStartTimeMinutes");
					removeTemplateByParamNames(result, removeParamList);
				}
			}
		}

		/**
		 * Removes a JSON element if its "PARAM_NAME" matches any in the provided list.
		 * Returns true if at least one removal occurred.
		 */
		private static boolean removeTemplateByParamNames(Object json, List<String> paramNames) {
			boolean removedAny = false;
			if (json instanceof JSONObject) {
				JSONObject obj = (JSONObject) json;
				if (obj.has("PARAM_NAME") && paramNames.contains(obj.getString("PARAM_NAME"))) {
					// A matching object cannot take itself out of its parent, so it is emptied
					// instead. The caller one level up then sees the empty object and drops it.
					obj.clear();
					return true;
				}

				// The keys are copied first because obj.remove runs inside the loop and would
				// otherwise change the key set while it is being read.
				List<String> keys = new ArrayList<>(obj.keySet());
				for (String key : keys) {
					Object value = obj.get(key);
					boolean removed = removeTemplateByParamNames(value, paramNames);
					if (removed) {
						removedAny = true;
						// A child is removed only if it became empty. For example,
						// {"a":{"PARAM_NAME":"oneTimeUse"}} loses key "a", but a child that still
						// holds other keys after a deeper match is kept.
						if (value instanceof JSONObject && ((JSONObject) value).isEmpty()) {
							obj.remove(key);
						}
					}
				}
			} else if (json instanceof JSONArray) {
				JSONArray arr = (JSONArray) json;
				for (int i = 0; i < arr.length(); i++) {
					Object element = arr.get(i);
					if (element instanceof JSONObject) {
						JSONObject obj = (JSONObject) element;
						if (obj.has("PARAM_NAME") && paramNames.contains(obj.getString("PARAM_NAME"))) {
							// A direct match is removed by index, and i is stepped back so the
							// element that shifts into slot i is checked next. For example, with
							// [match, Y], i goes 0 to -1 to 0, and Y is then checked.
							arr.remove(i);
							i--; // adjust index after removal
							removedAny = true;
							continue;
						}
					}
					// Any other element is searched recursively. If it was an object that ended up
					// empty, it is removed the same way.
					boolean removed = removeTemplateByParamNames(element, paramNames);
					if (removed) {
						removedAny = true;
						if (element instanceof JSONObject && ((JSONObject) element).isEmpty()) {
							arr.remove(i);
							i--; // adjust index
						}
					}
				}
			}
			return removedAny;
		}
	}
	
	public static class ManagementV2FeatureHandler {
		private static final String[] V2_MODIFIED_TASK_LIST = new String[] {"CREATE_TEAM","CREATE_CHANNEL_TEAM","SHAREPOINT_SITE_CREATION","CREATE_SHARED_MAILBOX","SINGLE_USER_MODIFICATION"};
		private static final String[] V2_NEW_TASK_LIST = new String[] {"USER_MODIFICATION","CONTACT_MODIFICATION","SHAREPOINT_SITE_CREATION","USER_MODIFICATION_TEMPLATES","SINGLE_CONTACT_MODIFICATION","SHAREPOINT_CREATION","SINGLE_TEAM_MODIFICATION","TEAM_MODIFICATION"};
		private static final String[] V2_ROLE_ACTION_LIST = new String[] {"SINGLE_TEAMS_MODIFICATION","SP_CREATION_MODULE","SINGLE_CONTACT_MODIFICATION","TASK_USER_MODIFICATION_MANAGEMENT","TASK_USER_MODIFICATION_TEMPLATES"};
		private static final String[] V2_NEW_TEMPLATES = new String[] {"SHARED_MAILBOX_CREATION","CREATE_TEAM","CREATE_TEAM_CHANNEL"};
		private static final String[] V1_AND_V2_TEMPLATE_LIST = new String[] {"CREATE_TEAM_CHANNEL"};
		
		
		/**
		 * When V2 is off, a task whose TASK_NAME is in the modified list gets UI_TYPE 0. With the
		 * single-user flag on, SINGLE_USER_MODIFICATION is taken out of that list first, so that
		 * task keeps its UI_TYPE; for example, "CREATE_TEAM" still gets 0.
		 */
		public static void updateTaskType(JSONObject task) {
			
			String[] modifiedTaskList = V2_MODIFIED_TASK_LIST;
			
			if(isSingleUserModificationEnabled()) {	//if true, remove user modification task from the list
				modifiedTaskList = removeUserModification(V2_MODIFIED_TASK_LIST);
			}
			
			if(!isManagementV2FeatureEnabled() && Arrays.asList(modifiedTaskList).contains(task.optString("TASK_NAME"))) {
				task.put("UI_TYPE", 0);
			}
		}
		
		/**
		 * Checks against the full list and ignores both feature flags.
		 */
		public static boolean isModifiedTask(String taskName) {
			return Arrays.asList(V2_MODIFIED_TASK_LIST).contains(taskName);
		}
		
		/**
		 * With V2 off, the new-task names are passed to CommonUtil.removeJsonObjectByKey keyed on
		 * MENU_NAME. When the single-user flag is on, USER_MODIFICATION and
		 * USER_MODIFICATION_TEMPLATES are taken out of that list first.
		 */
		public static void updateManagementMenus(JSONArray menus) {
			
			String[] newTaskList = V2_NEW_TASK_LIST;
			
			if(isSingleUserModificationEnabled()) {	//if true, remove user modification task from the list
				newTaskList = removeUserModification(V2_NEW_TASK_LIST);
			}
			
			if(!isManagementV2FeatureEnabled()) {
				CommonUtil.removeJsonObjectByKey(menus, newTaskList, "MENU_NAME");
			}
		}
		
		/**
		 * With V2 off, adds a NOT_IN on ADSActions.ACTION_NAME for the V2 role actions, minus the
		 * two TASK_USER_MODIFICATION names when the single-user flag is on. Callers should use the
		 * returned Criteria.
		 */
		public static Criteria setV2RoleActionCriteria(Criteria criteria) {
			
			String[] roleActionList = V2_ROLE_ACTION_LIST ;
			
			if(isSingleUserModificationEnabled()) {	//if true, remove user modification task from the list
				roleActionList = removeUserModification(V2_ROLE_ACTION_LIST);
			}
			
			if(!isManagementV2FeatureEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), roleActionList, QueryConstants.NOT_IN));				
			}
			return criteria;
		}
		
		/**
		 * The checks run in a fixed order. A name in V1_AND_V2_TEMPLATE_LIST is never skipped, so
		 * CREATE_TEAM_CHANNEL returns false even though it is also a V2 template. A true
		 * skipV2EnabledCheck skips every V2 template whatever the flag says, for example
		 * CREATE_TEAM. A null or false value falls back to the check that depends on the flag.
		 */
		public static boolean skipTemplate(String templateName,Boolean skipV2EnabledCheck)
		{
			if(Arrays.asList(V1_AND_V2_TEMPLATE_LIST).contains(templateName)) {
				return false;
			}
			if(skipV2EnabledCheck != null && skipV2EnabledCheck) {
				return Arrays.asList(V2_NEW_TEMPLATES).contains(templateName);
			}
			return skipTemplate(templateName);
		}

		public static boolean skipTemplate(String templateName) {
			return (!isManagementV2FeatureEnabled()) && (Arrays.asList(V2_NEW_TEMPLATES).contains(templateName));
		}
		/**
		 * Builds a new array and leaves the input untouched. Each of the five user-modification
		 * names is removed if present, and the other entries keep their order; for example,
		 * V2_ROLE_ACTION_LIST goes from five entries to three.
		 */
		public static String[] removeUserModification(String[] taskDetailsArray) {
			
			// remove the user modification tasks from the task list
			List<String> taskList = new ArrayList<>(Arrays.asList(taskDetailsArray));

			if (taskList.contains("USER_MODIFICATION")) {
				taskList.remove("USER_MODIFICATION");
			}

			if (taskList.contains("USER_MODIFICATION_TEMPLATES")) {
				taskList.remove("USER_MODIFICATION_TEMPLATES");
			}

			if (taskList.contains("TASK_USER_MODIFICATION_MANAGEMENT")) {
				taskList.remove("TASK_USER_MODIFICATION_MANAGEMENT");
			}

			if (taskList.contains("TASK_USER_MODIFICATION_TEMPLATES")) {
				taskList.remove("TASK_USER_MODIFICATION_TEMPLATES");
			}

			if (taskList.contains("SINGLE_USER_MODIFICATION")) {
				taskList.remove("SINGLE_USER_MODIFICATION");
			}

			String[] updatedTaskDetailsArray = taskList.toArray(new String[0]);

			return updatedTaskDetailsArray;

		}
	}
	
	/**
	 * Hides the application integration actions and menus when that feature is off, and, when it
	 * is on, reports management task status to the configured application.
	 */
	public static class ApplicationIntegration {
		private static final String[] APP_INTEGRATION_ACTIONS =  new String[]{"APP_CONFIGURATION_LHS", "TP_INTEGRATION"};
		
		/**
		 * A null menus array is allowed and left as is.
		 */
		public static void updateAutomationMenus(JSONArray menus) {
			if(!isAppIntegrationEnable() && menus != null)
			{
				CommonUtil.removeJsonObjectByKey(menus, APP_INTEGRATION_ACTIONS, "MENU_NAME");
			}
		}
		
		public static Criteria setAppIntegrationCriteria(Criteria criteria) {
			if(!isAppIntegrationEnable()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), APP_INTEGRATION_ACTIONS, QueryConstants.NOT_IN));				
			}
			return criteria;
		}
		
		/**
		 * Moves APP_DETAILS out of data into a one-element array [{"APP_DETAILS": ...}], the shape
		 * that the updateTaskStatus methods read at index 0. Returns null, and leaves data
		 * unchanged, when the feature is off or the key is absent.
		 */
		public static JSONArray getExtendedProperties(JSONObject data) {
			JSONArray extendedProperties = null;
			if(FeatureUtil.isAppIntegrationEnable()) {
				if (data.has("APP_DETAILS")) {
					Object appDetails = data.remove("APP_DETAILS");
					extendedProperties = new JSONArray();
					extendedProperties.put(new JSONObject().put("APP_DETAILS", appDetails));
				}
			}
			return extendedProperties;
		}
		
		/**
		 * Only the first row for the correlation id is used. An empty stored array or a missing
		 * APP_CONFIG_ID throws inside the try and is only logged.
		 */
		public static void updateTaskStatus(String correlationId,int statusCode) {
			if (FeatureUtil.isAppIntegrationEnable()) {
				try {
					DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs",
							new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs",
									"CORRELATION_ID"), correlationId, QueryConstants.EQUAL));
					if (!obj.isEmpty()) {
						Row row = obj.getFirstRow("O365MgmtTaskInputVsObjs");
						if (row.get("EXTENDED_PROPERTIES") != null) {
							JSONArray array = new JSONArray(row.get("EXTENDED_PROPERTIES").toString());
							if (array.getJSONObject(0).has("APP_DETAILS")) {
								JSONObject appDetails = array.getJSONObject(0).getJSONObject("APP_DETAILS");
								ApplicationUtil.getInstance(appDetails.getLong("APP_CONFIG_ID"))
										.updateTaskStatus(correlationId, appDetails,
												TaskStatus.getTaskStatus(statusCode));
								// org.json hands back the nested object itself, so appDetails is
								// part of array. Writing the array back saves any change the
								// application call made to appDetails.
								row.set("EXTENDED_PROPERTIES", array.toString());
								obj.updateRow(row);
								com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(obj);
							}
						}
					} else {
						logger.log(Level.SEVERE,"Unable to notify task status to application since no rows found for correlation id "+correlationId);
					}

				} catch (Exception e) {
					logger.log(Level.SEVERE,"FeatureUtil :: Unexpected error occurred while updating task status",e);
				}
			}
		}
		
		/**
		 * Uses the caller's array without reading or writing the database. A null or empty array
		 * fails inside the try and is only logged.
		 */
		public static void updateTaskStatus(String correlationId,Integer statusCode,JSONArray extendedProperties) {
			if (FeatureUtil.isAppIntegrationEnable()) {
				try {
						if (extendedProperties.getJSONObject(0).has("APP_DETAILS")) {
							JSONObject appDetails = extendedProperties.getJSONObject(0).getJSONObject("APP_DETAILS");
							ApplicationUtil.getInstance(appDetails.getLong("APP_CONFIG_ID"))
									.updateTaskStatus(correlationId, appDetails,
											TaskStatus.getTaskStatus(statusCode));
						}
				} catch (Exception e) {
					logger.log(Level.SEVERE,"FeatureUtil :: Unexpected error occurred while updating task status",e);
				}
			}
		}
		
		public static void updateTaskStatus(Long taskExecutionId,Long status) {
			if (FeatureUtil.isAppIntegrationEnable()) {
				try {
					// Notifies only for STOPPED or FINISHED. A null status throws on equals, and
					// that is caught and logged.
					if((status.equals(TaskStatusHandler.STOPPED)) || (status.equals(TaskStatusHandler.FINISHED))) {	// when task is finished or stopped, then sending last updated task status to application.
						SelectQuery query = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
						// The inner join on TASK_INPUT_ID ties each task input row to the given
						// execution id.
						query.addJoin(new Join("O365MgmtTaskInputVsObjs", "O365TaskExecutionDetails", new String[] {"TASK_INPUT_ID"}, new String[] {"TASK_INPUT_ID"}, Join.INNER_JOIN));
						Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
						// Limits the rows to those whose EXTENDED_PROPERTIES matches the
						// FEEDBACK_DETAILS pattern.
						criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"), "*FEEDBACK_DETAILS*", QueryConstants.LIKE));
						query.setCriteria(criteria);
						query.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "*"));
						DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(query);
						Iterator<Row> rows = obj.getRows("O365MgmtTaskInputVsObjs");
						while(rows.hasNext()) {
							Row row = rows.next();
							String correlationId = (String) row.get("CORRELATION_ID");
							JSONArray array = new JSONArray((String) row.get("EXTENDED_PROPERTIES"));
							// Each row reports its own stored STATUS_CODE, not the status
							// argument.
							int statusCode = (int) row.get("STATUS_CODE");
							if (array.getJSONObject(0).has("APP_DETAILS")) {
								JSONObject appDetails = array.getJSONObject(0).getJSONObject("APP_DETAILS");
								ApplicationUtil.getInstance(appDetails.getLong("APP_CONFIG_ID"))
										.updateTaskStatus(correlationId, appDetails,
												TaskStatus.getTaskStatus(statusCode));
								row.set("EXTENDED_PROPERTIES", array.toString());
								obj.updateRow(row);
							}
						}
						// A single update after the loop saves every changed row at once; it runs
						// even when no row was changed.
						com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(obj);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE,"FeatureUtil :: Unexpected error occurred while updating task status",e);
				}
			}
		}
	}
	
	/**
	 * Hides RISK_USER_DETECTIONS while the risk detection audit flag is off. One method filters on
	 * the action name and the other on the profile category group.
	 */
	public static class RiskDetectionAudit {
		public static Criteria setRiskDetectionAuditActionCriteria(Criteria criteria) {
			if (!isRiskDetectionAuditEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "RISK_USER_DETECTIONS", QueryConstants.NOT_EQUAL));
			}
			return criteria;
		}
		
		public static Criteria setRiskDetectionAuditCategoryCriteria(Criteria criteria) {
			if (!isRiskDetectionAuditEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "CATEGORY_GROUP"), "RISK_USER_DETECTIONS", QueryConstants.NOT_EQUAL));
			}
			return criteria;
		}
	}
	
	/**
	 * Expects the feature name as the only argument. With no argument it prints a message and
	 * exits with status 0.
	 */
	public static void main(String[] args) throws Exception {
        
		PrintWriter out = new PrintWriter(System.out, true);
		
		if (args.length == 0) {
			out.println("Please provide a feature to enable.");
			System.exit(0);
		}
		String featureName = args[0];
		
		out.println("Going to enable " + featureName);
		
		// The standalone server and the cache repository are set up before the first lookup in
		// this tool.
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		try {
			standAlonePersistence.startServer();
			CacheRepository cacheRespository = new CacheRepositoryImpl();
			cacheRespository.initialize(-1, true);
			CacheManager.setCacheRepository(cacheRespository);
			
			boolean validFeature = false;
			// Names are compared without regard to letter case, so any casing of a listed name
			// passes this check.
			for (String availableFeature : availableFeatures) {
				if(availableFeature.equalsIgnoreCase(featureName)) {
					validFeature = true;
					break;
				}
			}
			
			if(validFeature) {
				
				DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), featureName, QueryConstants.EQUAL));
				
				// A row is inserted only when none exists for the name. Any existing row is
				// reported as already enabled, whatever its PARAM_VALUE.
				if (obj.isEmpty()) {
					
					Row row = new Row("O365ProductParams");
					row.set("PARAM_NAME", featureName);
					row.set("PARAM_VALUE", true);
					obj.addRow(row);
					com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(obj);
					// A running server keeps its flags cached from the first check, so the new row
					// takes effect there only after a restart.
					out.println(featureName+" enabled successfully. Please restart the product.");
					
				} else {
					out.println(featureName+" is already enabled.");
				}
				
			} else {
				out.println(featureName+" is not valid.");
			}
		} catch (Exception e) {
			// Only a generic line is printed; the exception itself is neither printed nor logged.
			out.println("Error occurred while enabling " + featureName);
		} finally {
			try {
				// The database is stopped on every path, and a failure to stop it is logged at
				// INFO.
				standAlonePersistence.stopDB();
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
        // The tool exits with status 0 on every path, including failure.
        System.exit(0);
	}
	

}
