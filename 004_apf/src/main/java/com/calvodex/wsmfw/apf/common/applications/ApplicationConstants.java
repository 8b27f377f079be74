/*
 * Holds the fixed vocabularies for applications as nested enums, most of which pair each constant
 * with a string or numeric code. Each enum with a code fills a private static map from values()
 * when that enum class initializes. Where the enum has a static lookup method, it resolves an
 * incoming code through that map and throws when nothing matches. Callers turn stored or received
 * codes into constants that way and turn constants back into codes through the getters. The maps
 * are filled once and only read after that.
 */
package com.calvodex.wsmfw.apf.common.applications;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Map;

public class ApplicationConstants {

	public static enum APFAppType {
		/**
		 * Stored names are not written in one case: the first seven match their constant names,
		 * and the later ones are mostly lower case, so a name must be passed exactly as stored to
		 * be found.
		 */
		AD_DIRECTORY("AD_DIRECTORY"),
		AZURE_DIRECTORY("AZURE_DIRECTORY"),
		SLACK_DIRECTORY("SLACK_DIRECTORY"),
		ZENDESK_DIRECTORY("ZENDESK_DIRECTORY"),
		GOOGLE("GOOGLE"),
		ZOHO_DIRECTORY("ZOHO_DIRECTORY"),
		SALESFORCE("SALESFORCE"),
		FRESHSERVICE("freshservice"),
		FRESHDESK("freshdesk"),
		ZOHO_PEOPLE("zoho_people"),
		serviceOnDemand("serviceOnDemand"),
		JIRA("jira"),
		ULTIPRO("ultipro"),
		HUBSPOT("hubspot"),
		VELPIC("velpic"),
		SERVICE_NOW("service_now"),
		BAMBOOHR("bamboohr"),
		BONUSLY("bonusly"),
		INSIGHTLY("insightly"),
		JUMP_CLOUD("jump_cloud"),
		SAGE_HR("sage_hr");
		/**
		 * Declared after the constants, so they already exist when the static block below walks
		 * values(). A repeated stored name would leave only the later constant reachable.
		 */
		private final static Map<String, APFAppType> LOOKUP = new HashMap<>();
		static {
			for (APFAppType entityType : APFAppType.values()) {
				LOOKUP.put(entityType.getAppTypeName(), entityType);
			}
		}
		private final String appType;

		APFAppType(String appType) {
			this.appType = appType;
		}

		public String getAppTypeName() {
			return appType;
		}

		/**
		 * Matching is exact and case-sensitive. An unknown name, or null (no null key is ever
		 * stored), throws a plain Exception instead of returning null.
		 */
		public static APFAppType getAppType(String appType) throws Exception {
			APFAppType currentAppType =  LOOKUP.get(appType);
			if(currentAppType == null) {
				throw new Exception("No App Type found");
			}
			return currentAppType;
		}
	}

	/**
	 * Stored names follow no single style: lower case, camelCase, capitalized words and even
	 * spaces. So getEntityType("Permission Set") returns PERMISSION_SET, while "permissionSet"
	 * throws.
	 */
	public static enum APFEntityType {
		USER("user"),
		GROUP("group"),
		DOMAIN("domain"),
		LICENSE("license"),
		MAILBOX("mailbox"),
		DIRECTORY_ROLE("directoryRole"),
		ADDRESS_BOOK_POLICY("addressBookPolicy"),
		RETENTION_POLICY("retentionPolicy"),
		SHARING_POLICY("sharingPolicy"),
		ROLE_ASSIGNMENT_POLICY("roleAssignmentPolicy"),
		ORGANIZATION("organization"),
		APPLICATION("application"),
		SERVICE_PRINCIPAL("servicePrincipal"),
		APPLICATION_ROLE("applicationRole"),
		PROFILE("Profile"),
		ROLE("Role"),
		USER_ROLE("UserRole"),
		PERMISSION_SET("Permission Set"),
		PERMISSION_SET_ASSIGNMENT("Permission Set Assignment"),
		EXCHANGE("exchange"),
		MEMBER("member"),
		PRIVILEGE("Privilege"),
		ROLE_ASSIGNMENT("RoleAssignment"),
		DEPARTMENT("department"),
		DESIGNATION("designation"),
		ACCOUNT("account"),
		TEAM("team"),
		CONTACT("contact"),
		PROJECT("project"),
		PROJECT_ROLES("projectRole"),
		PERMISSION_SCHEME("permissionScheme"),
		FILE("file"),
		MANUAL_PEOPLE_SET("ManualPeopleSet"),
		SKILL("skill"),
		DIVISION("division"),
		LOCATION("location"),
		JOB_TITLE("jobTitle"),
		TICKET("ticket"),
		DYNAMIC_PRIORITY("dynamic_priority"),
		DYNAMIC_IMPACT("dynamic_impact"),
		DYNAMIC_URGENCY("dynamic_urgency"),
		POSITION("position");


		private final static Map<String, APFEntityType> LOOKUP = new HashMap<>();
		static {
			for (APFEntityType entityType : APFEntityType.values()) {
				LOOKUP.put(entityType.getEntityTypeName(), entityType);
			}
		}
		private final String entityType;

		APFEntityType(String entityType) {
			this.entityType = entityType;
		}

		public String getEntityTypeName() {
			return entityType;
		}

		public static APFEntityType getEntityType(String entityType) throws Exception {
			APFEntityType currentEntityType =  LOOKUP.get(entityType);
			if(currentEntityType == null) {
				throw new Exception("No Entity Type found");
			}
			return currentEntityType;
		}
		/**
		 * Overridden so that concatenation and logging give the stored name, such as "user" for
		 * USER, while name() still gives "USER".
		 */
		@Override
		public String toString(){
			return getEntityTypeName();
		}
	}

	/**
	 * Boxed Long codes 1 and 2; compare them with equals, since == on Long objects compares
	 * references.
	 */
	public final static Long DIRECTORY_APP_TYPE = 1L;
	public final static Long APPLICATION_APP_TYPE = 2L;

	public static enum DomainDeletionObjectChangeBehavior {
		DELETE_ALL_OBJECT,
		CHANGE_PRIMARY_SOURCE_ALONE
	}

	/**
	 * Codes rise from 0 to 3 in declaration order, so comparing getSyncLevelCode values orders the
	 * levels the same way ordinal() does.
	 */
	public enum APFSyncLevel {
		NOT_SUPPORTED(0),
		DISCOVERY_ONLY(1),
		UD_PROVISIONING(2),
		SYNC_SETTING_EDITABLE(3);

		private static final Map<Integer, APFSyncLevel> LOOKUP = new HashMap<>();
		static {
			for(APFSyncLevel syncLevel:  APFSyncLevel.values()) {
				LOOKUP.put(syncLevel.getSyncLevelCode(), syncLevel);
			}
		}

		private final int syncLevelCode;

		private APFSyncLevel(int syncLevelCode) {
			this.syncLevelCode = syncLevelCode;
		}

		public int getSyncLevelCode() {
			return syncLevelCode;
		}

		/**
		 * Unlike the other lookups in this class, this one throws APFException; any int outside 0
		 * to 3, such as 4 or -1, fails.
		 */
		public static APFSyncLevel getSyncLevel(int syncLevelCode) throws APFException {
			APFSyncLevel apfSyncLevel = LOOKUP.get(syncLevelCode);
			if(apfSyncLevel == null) {
				throw new APFException("Invalid sync level code");
			}
			return apfSyncLevel;
		}
	}

	/**
	 * Pairs a capability name with the module names tied to it, and one module name can belong to
	 * several capabilities, as "SCIM" does for PROVISIONING and ACCESS_MANAGEMENT. Lookup uses the
	 * capability name, which differs from the constant name for IMPORT_SYNC ("IMPORTSYNC").
	 */
	public static enum APFCapability {
		SSO("SSO", new String[] {"SAML_SSO", "OAUTH_SSO","BOOKMARK"}),
		PROVISIONING("PROVISIONING", new String[] {"SCIM"}),
		IMPORT_SYNC("IMPORTSYNC", new String[] {"IMPORT_SYNC"}),
		ACCESS_MANAGEMENT("ACCESS_MANAGEMENT", new String[] {"SCIM"}),
		TICKETING_TOOL("TICKETING_TOOL", new String[] {"TICKETING_TOOL"});
		private final static Map<String, APFCapability> LOOKUP = new HashMap<>();

		static {
			for (APFCapability capability : APFCapability.values()) {
				LOOKUP.put(capability.getCapabilityName(), capability);
			}
		}
		private final String capability;
		private final String[] associatedModules;

		APFCapability(String capability, String[] associatedModules) {
			this.capability = capability;
			this.associatedModules = associatedModules;
		}

		public String getCapabilityName() {
			return capability;
		}

		/**
		 * Returns the array held by the constant itself, not a copy, so writing into it changes
		 * what every later caller sees.
		 */
		public String[] getAssociatedModules() {
			return associatedModules;
		}

		/**
		 * getCapability("IMPORTSYNC") returns IMPORT_SYNC, while getCapability("IMPORT_SYNC")
		 * throws, because the map is keyed by capability name.
		 */
		public static APFCapability getCapability(String capability) throws Exception {
			APFCapability currentCapability = LOOKUP.get(capability);
			if(currentCapability == null) {
				throw new Exception("No Capability found");
			}
			return currentCapability;
		}

		@Override
		public String toString(){
			return getCapabilityName();
		}
	}

	public static enum APFDiscoveryDataFetchInitiationStatus {
		DATA_FETCH_INITIATED_SYNCHRONOUS,
		DATA_FETCH_INITIATED_ASYNCHRONOUS;
	}
	/**
	 * Carries a name and an int flag (1 for ENABLED, 0 for DISABLED). Only the name is indexed, so
	 * there is no lookup from the int here.
	 */
	public static enum APFApplicationStatus {
		ENABLED("ENABLED", 1),
		DISABLED("DISABLED", 0);
		private final static Map<String, APFApplicationStatus> LOOKUP = new HashMap<>();
		static {
			for (APFApplicationStatus statusValue : APFApplicationStatus.values()) {
				LOOKUP.put(statusValue.getStatusName(), statusValue);
			}
		}
		private final String statusName;
		private final int statusValue;
		APFApplicationStatus(String statusName, int statusValue) {
			this.statusName = statusName;
			this.statusValue = statusValue;
		}

		public static APFApplicationStatus getStatus(String statusName) throws Exception {
			APFApplicationStatus currentStatus =  LOOKUP.get(statusName);
			if(currentStatus == null) {
				throw new Exception("No Status found");
			}
			return currentStatus;
		}

		public String getStatusName() {
			return statusName;
		}

		public int getStatusValue() {
			return statusValue;
		}
	}
	/**
	 * Ids 0 to 3 currently equal each constant's ordinal, but lookups go through the id map, so an
	 * id keeps its meaning if the constants are reordered.
	 */
	public static enum APFEntityAction {
		CREATE(0),
		MODIFY(1),
		DELETE(2),
		DISABLE(3);
		private final static Map<Integer, APFEntityAction> LOOKUP = new HashMap<>();
		static {
			for (APFEntityAction action : APFEntityAction.values()) {
				LOOKUP.put(action.getActionId(), action);
			}
		}
		private final int actionId;

		APFEntityAction(int actionId) {
			this.actionId = actionId;
		}

		/**
		 * Unknown ids, for example 4, throw a plain Exception.
		 */
		public static APFEntityAction getAction(int actionId) throws Exception {
			APFEntityAction entityAction =  LOOKUP.get(actionId);
			if(entityAction == null) {
				throw new Exception("No action found");
			}
			return entityAction;
		}

		public int getActionId() {
			return actionId;
		}
	}

	public static enum APFApplicationModule {
		IMPORT(0),
		ORCHESTRATION(1);
		private final static Map<Integer, APFApplicationModule> LOOKUP = new HashMap<>();
		static {
			for (APFApplicationModule applicationModule : APFApplicationModule.values()) {
				LOOKUP.put(applicationModule.getModuleId(), applicationModule);
			}
		}
		private final int moduleId;

		APFApplicationModule(int moduleId) {
			this.moduleId = moduleId;
		}

		/**
		 * Resolves a module id, 0 or 1, through the id map; any other id throws.
		 */
		public static APFApplicationModule getAction(int moduleId) throws Exception {
			APFApplicationModule applicationModule =  LOOKUP.get(moduleId);
			if(applicationModule == null) {
				throw new Exception("No module found");
			}
			return applicationModule;
		}

		public int getModuleId() {
			return moduleId;
		}
	}

	public static enum APFAppResponseAttributeType {
		UD_ATTRIBUTE(1L),
		NAMING_FORMAT(2L);
		private final static Map<Long, APFAppResponseAttributeType> LOOKUP = new HashMap<>();
		static {
			for (APFAppResponseAttributeType appAttributeType : APFAppResponseAttributeType.values()) {
				LOOKUP.put(appAttributeType.getAppAttributeType(), appAttributeType);
			}
		}
		private Long type;

		APFAppResponseAttributeType(Long type) {
			this.type = type;
		}
		/**
		 * Returns the boxed code: 1 for UD_ATTRIBUTE, 2 for NAMING_FORMAT.
		 */
		public Long getAppAttributeType(){
			return type;
		}
	}
}
