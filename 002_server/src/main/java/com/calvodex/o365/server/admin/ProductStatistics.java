/*
 * Builds an HTML diagnostic report about the running server and returns it, after also writing it
 * to the log. printStatistics is the entry point: it turns the comma-separated LOG_TYPES parameter
 * into flags on the caller's JSONObject, and then Feature checks decide which of four sections go
 * into one shared StringBuilder. The four sections are job and queue state, per-tenant object and
 * audit counts, Elasticsearch index health and size, and CPU and memory trends. Tenant figures are
 * gathered in two passes: update methods fill each TenantDetails value map through REST calls, and
 * print methods read that map back by enum name. The environment, Elasticsearch and performance
 * sections each catch and log their own exceptions, so a failure there leaves the other sections
 * in the report.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.management.ManagementThreadPool;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.ResponseBody;

import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ProductStatistics {
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Category codes stored in TenantStatistics.type. objectType marks Graph object counts and
	 * auditType marks the unfiltered unified and mail trace counts. Each of the remaining codes
	 * ties audit record types to the Feature flag that enables them in TenantStatistics.isAllowed.
	 */
	private static int objectType = 1;
	private static int auditType = 2;
	private static int azureAuditType = 3;
	private static int exchangeAuditType = 4;
	private static int sharePointAuditType = 5;
	private static int teamsAuditType = 6;
	private static int otherAuditType = 7;
	
	/**
	 * Route codes for TenantStatistics.apiType. graphAPIType entries are batched together in
	 * updateObjectStatistics using their url. exchangeAPIType entries are posted one at a time in
	 * updateAuditStatistics using their payload.
	 */
	private static int graphAPIType = 1;
	private static int exchangeAPIType = 2;
	
	/**
	 * Feature kinds. The ALL log type switches on every DEFAULT feature. A CUSTOM feature must be
	 * named itself, except that the specific audit features also come in through
	 * ALL_AUDIT_STATISTICS.
	 */
	public static final int DEFAULT = 1;
	public static final int CUSTOM = 2;

	/**
	 * Report sections a caller can request through LOG_TYPES. isValid matches the names
	 * case-insensitively, and printStatistics then stores them as upper-case keys that isAllowed
	 * looks up, so renaming a constant changes the accepted log type. Six constants are DEFAULT
	 * and nine are CUSTOM.
	 */
	enum Feature {
		ALL(DEFAULT),
		JOB(DEFAULT),
		QUEUE(CUSTOM),
		ES_HEALTH(DEFAULT),
		ES_SIZE(DEFAULT),
		CPU(DEFAULT),
		MEMORY(DEFAULT),
		OBJECT_STATISTICS(CUSTOM),
		ALL_AUDIT_STATISTICS(CUSTOM),
		AUDIT_STATISTICS(CUSTOM),
		AZURE_AUDIT_STATISTICS(CUSTOM),
		EXCHANGE_AUDIT_STATISTICS(CUSTOM),
		TEAMS_AUDIT_STATISTICS(CUSTOM),
		SHAREPOINT_AUDIT_STATISTICS(CUSTOM),
		OTHER_AUDIT_STATISTICS(CUSTOM);

		private int type;

		Feature(int type) {
			this.type = type;
		}

		/**
		 * Decides only from whether keys are present (has, not the stored value) if this section
		 * is requested. JOB is also on when the parameters hold exactly one key, whatever that key
		 * is. For example, LOG_TYPES "bogus" leaves only LOG_TYPES in the object, so JOB is on,
		 * while an empty object turns JOB off. The six specific audit features pass through their
		 * own key or ALL_AUDIT_STATISTICS. Every other feature needs its own key, or the ALL key
		 * when it is DEFAULT.
		 */
		public boolean isAllowed(JSONObject parameters) {
			boolean allowed = false;
			switch (this) {
			case JOB:
				allowed = parameters.has(this.name()) || (type == DEFAULT && parameters.has(ALL.name())) || parameters.length() == 1;
				break;
			case AUDIT_STATISTICS:
			case AZURE_AUDIT_STATISTICS:
			case EXCHANGE_AUDIT_STATISTICS:
			case TEAMS_AUDIT_STATISTICS:
			case SHAREPOINT_AUDIT_STATISTICS:
			case OTHER_AUDIT_STATISTICS:
				allowed = parameters.has(this.name()) || parameters.has(ALL_AUDIT_STATISTICS.name());
				break;
			default:
				allowed = parameters.has(this.name()) || (type == DEFAULT && parameters.has(ALL.name()));
			}
			return allowed;
		}

		/**
		 * The result does not depend on the constant it is called on. It is true when any of the
		 * seven audit keys is present, ALL_AUDIT_STATISTICS or one of the six specific ones. This
		 * is the test that gates audit collection in printStatistics and
		 * printEnvironmentStatistics.
		 */
		public boolean isAnyAuditAllowed(JSONObject parameters) {
			return ALL_AUDIT_STATISTICS.isAllowed(parameters) || AUDIT_STATISTICS.isAllowed(parameters)
					|| AZURE_AUDIT_STATISTICS.isAllowed(parameters)
					|| EXCHANGE_AUDIT_STATISTICS.isAllowed(parameters)
					|| TEAMS_AUDIT_STATISTICS.isAllowed(parameters)
					|| SHAREPOINT_AUDIT_STATISTICS.isAllowed(parameters)
					|| OTHER_AUDIT_STATISTICS.isAllowed(parameters);
		}

		/**
		 * Compares case-insensitively and does not trim, so " CPU" with a leading space is
		 * rejected. A null name also returns false, because equalsIgnoreCase(null) is false.
		 */
		public static boolean isValid(String featureName) {
			for (Feature feature : Feature.values()) {
				if (feature.name().equalsIgnoreCase(featureName)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Each constant is one figure shown per tenant: a column header, a category code, a route
	 * code, and either a Graph relative URL or a cmdlet request template. updateAuditStatistics
	 * fills the template's %startDate% and %endDate% placeholders. The constant name also serves
	 * as the batch request id and as the key in TenantDetails.values, so the print methods find
	 * values by name().
	 */
	enum TenantStatistics {
		/**
		 * The only object entry whose response is not a bare count. updateObjectStatistics reads
		 * directorySizeQuota.used from the first returned organization record instead.
		 */
		DIRECTORY_OBJECTS("Objects", objectType, graphAPIType, "/organization/?$select=directorySizeQuota", null),
		USERS("Users", objectType, graphAPIType, "/users/$count", null),
		CONTACTS("Contacts", objectType, graphAPIType, "/contacts/$count", null),
		APPLICATIONS("Applications", objectType, graphAPIType, "/applications/$count", null),
		DEVICES("Devices", objectType, graphAPIType, "/devices/$count", null),
		GROUPS("Groups", objectType, graphAPIType, "/groups/$count", null),
		/**
		 * The group counts are split by OData filters on groupTypes, mailEnabled, securityEnabled
		 * and onPremisesSyncEnabled. The Cloud and Onpremise filters are independent of the mail
		 * and security filters, so one group can be counted in several columns and the columns
		 * need not add up to Groups.
		 */
		M365_GROUPS("M365 Groups", objectType, graphAPIType, "/groups/$count?$filter=(groupTypes/any(t:t eq 'unified'))", null),
		DISTRIBUTION_GROUPS("Distribution Groups", objectType, graphAPIType, "/groups/$count?$filter=((not groupTypes/any(t:t eq 'unified')) and mailEnabled eq true and securityEnabled eq false)", null),
		SECURITY_GROUPS("Security Groups", objectType, graphAPIType, "/groups/$count?$filter=(mailEnabled eq false and securityEnabled eq true)", null),
		MAIL_ENABLED_SECURITY_GROUPS("Mail-Enabled Security Groups", objectType, graphAPIType, "/groups/$count?$filter=((not groupTypes/any(t:t eq 'unified')) and mailEnabled eq true and securityEnabled eq true)", null),
		CLOUD_GROUPS("Cloud Groups", objectType, graphAPIType, "/groups/$count?$filter=(onPremisesSyncEnabled ne true)", null),
		ONPREMISE_GROUPS("Onpremise Groups", objectType, graphAPIType, "/groups/$count?$filter=(onPremisesSyncEnabled eq true)", null),
		DYNAMIC_GROUPS("Dynamic Groups", objectType, graphAPIType, "/groups/$count?$filter=(groupTypes/any(c:c+eq+'DynamicMembership'))", null),
		
		/**
		 * auditType entries have no Feature flag of their own, so TenantStatistics.isAllowed
		 * returns true for them whenever audit collection runs. This payload sets no RecordType,
		 * so it covers every record type in the window.
		 */
		UNIFIED_LOGS("Unified Logs", auditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\"}}}"),
		/**
		 * Uses a different cmdlet and sets no ResultSize. For this entry updateAuditStatistics
		 * sums MessageCount over all returned rows instead of reading ResultCount.
		 */
		MAIL_TRACE_AUDIT_LOGS("Mail Trace", auditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Get-MailFlowStatusReport\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"EndDate\":\"%endDate%\"}}}"),
		
		/**
		 * From here on, each payload limits Search-UnifiedAuditLog to one RecordType and asks for
		 * one result. The update method reads that result's ResultCount as the figure, and the
		 * category code decides which Feature flag shows the column.
		 */
		AZURE_LOGS("Azure Active Directory", azureAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"AzureActiveDirectory\"}}}"),
		AZURE_STS_LOGS("Azure Active Directory StsLogon", azureAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"AzureActiveDirectoryStsLogon\"}}}"),
		
		COMPLIANCE_DLP_EXCHANGE_LOGS("Compliance DLP Exchange", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ComplianceDLPExchange\"}}}"),
		COMPLIANCE_DLP_SHAREPOINT_LOGS("Compliance DLP SharePoint", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ComplianceDLPSharePoint\"}}}"),
		DATA_SECURITY_CMDLET_LOGS("Data Center Security Cmdlet", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"DataCenterSecurityCmdlet\"}}}"),
		DISCOVERY_LOGS("Discovery", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"Discovery\"}}}"),
		EXCHANGE_ITEM_LOGS("Exchange Item", exchangeAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeItem\"}}}"),
		EXCHANGE_ITEM_AGGREGATED_LOGS("Exchange Item Aggregated", exchangeAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeItemAggregated\"}}}"),
		EXCHANGE_ITEM_GROUP_LOGS("Exchange Item Group", exchangeAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeItemGroup\"}}}"),
		EXCHANGE_ADMIN_LOGS("Exchange Admin", exchangeAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeAdmin\"}}}"),
		MICROSOFT_FLOW_LOGS("Microsoft Flow", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftFlow\"}}}"),
		MICROSOFT_FORMS_LOGS("Microsoft Forms", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftForms\"}}}"),
		MICROSOFT_STREAM_LOGS("Microsoft Stream", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftStream\"}}}"),
		MICROSOFT_TEAMS_LOGS("Microsoft Teams", teamsAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftTeams\"}}}"),
		ONEDRIVE_LOGS("OneDrive", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"OneDrive\"}}}"),
		POWER_APPS_APP("Power AppsApp", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"PowerAppsApp\"}}}"),
		POWERBI_AUDIT_LOGS("PowerBI Audit", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"PowerBIAudit\"}}}"),
		SECURITY_COMPLIANCE_CENTER_EOP_CMDLET_LOGS("Security Compliance Center EOP Cmdlet", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SecurityComplianceCenterEOPCmdlet\"}}}"),
		SENSITIVITY_LABEL_ACTION_LOGS("Sensitivity Label Action", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SensitivityLabelAction\"}}}"),
		SENSITIVITY_LABELED_FILE_ACTION_LOGS("Sensitivity Labeled File Action", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SensitivityLabeledFileAction\"}}}"),
		SENSITIVITY_LABEL_POLICY_MATCH_LOGS("Sensitivity Label Policy Match", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SensitivityLabelPolicyMatch\"}}}"),
		SHAREPOINT_LOGS("SharePoint", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePoint\"}}}"),
		SHAREPOINT_COMMENT_OPERATION_LOGS("SharePoint Comment Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointCommentOperation\"}}}"),
		SHAREPOINT_CONTENT_TYPE_OPERATION_LOGS("SharePoint ContentType Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointContentTypeOperation\"}}}"),
		SHAREPOINT_FIELD_OPERATION_LOGS("SharePoint Field Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointFieldOperation\"}}}"),
		SHAREPOINT_FILE_OPERATION_LOGS("SharePoint File Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointFileOperation\"}}}"),
		SHAREPOINT_LIST_ITEM_OPERATION_LOGS("SharePoint List Item Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointListItemOperation\"}}}"),
		SHAREPOINT_LIST_OPERATION_LOGS("SharePoint List Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointListOperation\"}}}"),
		SHAREPOINT_SHARING_OPERATION_LOGS("SharePoint Sharing Operation", sharePointAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointSharingOperation\"}}}"),
		YAMMER_LOGS("Yammer", otherAuditType, exchangeAPIType, null, "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"Yammer\"}}}");;
	
		/**
		 * Filled once by the static block below, in declaration order, which is also the column
		 * order of the printed tables. They are declared before the block, so they already exist
		 * when it runs.
		 */
		static List<TenantStatistics> objectStatisticsTypes = new ArrayList<>();
		static List<TenantStatistics> auditStatisticsTypes = new ArrayList<>();
		static List<TenantStatistics> graphAPITypes = new ArrayList<>();
		static List<TenantStatistics> exchangeAPITypes = new ArrayList<>();

		private String displayName;
		private int apiType;
		private int type;

		/**
		 * url is set only for Graph entries and payload only for Exchange-route entries, and the
		 * other one stays null. Each update method iterates only its own route list, so it reads
		 * only the field that is set.
		 */
		private String url;
		private String payload;

		static {
			// Sorts the constants into lists: the 13 object entries, which all use the Graph
			// route, and the 32 audit entries, which all use the Exchange route. Each constant
			// lands in one category list and one route list.
			for (TenantStatistics statistics : values()) {
				if (statistics.type == objectType) {
					objectStatisticsTypes.add(statistics);
				}
				if (statistics.type == auditType || statistics.type == azureAuditType
						|| statistics.type == exchangeAuditType || statistics.type == teamsAuditType
						|| statistics.type == sharePointAuditType || statistics.type == otherAuditType) {
					auditStatisticsTypes.add(statistics);
				}
				if (statistics.apiType == graphAPIType) {
					graphAPITypes.add(statistics);
				} else if (statistics.apiType == exchangeAPIType) {
					exchangeAPITypes.add(statistics);
				}
			}
		}

		TenantStatistics(String displayName, int type, int apiType, String url, String payLoad) {
			this.displayName = displayName;
			this.type = type;
			this.apiType = apiType;
			this.url = url;
			this.payload = payLoad;
		}

		/**
		 * Unlike Feature.isAllowed, this reads the stored values with optBoolean, so a key holding
		 * false counts as off. printStatistics stores true, which both checks accept.
		 * ALL_AUDIT_STATISTICS enables every entry; otherwise the category's own flag decides, and
		 * object and plain audit entries are always allowed. For example, with only
		 * TEAMS_AUDIT_STATISTICS true, Unified Logs, Mail Trace and Microsoft Teams pass.
		 */
		public boolean isAllowed(JSONObject parameters) {
			boolean allowed = false;
			if (parameters.optBoolean("ALL_AUDIT_STATISTICS")) {
				allowed = true;
			} else if (type == azureAuditType) {
				allowed = parameters.optBoolean("AZURE_AUDIT_STATISTICS");
			} else if (type == exchangeAuditType) {
				allowed = parameters.optBoolean("EXCHANGE_AUDIT_STATISTICS");
			} else if (type == teamsAuditType) {
				allowed = parameters.optBoolean("TEAMS_AUDIT_STATISTICS");
			} else if (type == sharePointAuditType) {
				allowed = parameters.optBoolean("SHAREPOINT_AUDIT_STATISTICS");
			} else if (type == otherAuditType) {
				allowed = parameters.optBoolean("OTHER_AUDIT_STATISTICS");
			} else {
				allowed = true;
			}
			return allowed;
		}
	}

	/**
	 * Holds one tenant's figures between the update and print passes, keyed by TenantStatistics
	 * names. The map is a plain HashMap, and printEnvironmentStatistics fills it and reads it back
	 * in sequential loops.
	 */
	static class TenantDetails {
		long accountId;
		String name;

		Map<String, Object> values = new HashMap<>();

		TenantDetails(long accountId, String name) {
			this.accountId = accountId;
			this.name = name;
		}

		public void setValue(String key, Object value) {
			values.put(key, value);
		}

		public Object getValue(String key) {
			// Returns "-" for any figure never stored, so a failed or skipped request shows a dash
			// in the HTML instead of null.
			return values.getOrDefault(key, "-");
		}
	}

	/**
	 * Changes the caller's parameters: each valid LOG_TYPES entry becomes an upper-case key set to
	 * true. For example, "cpu,queue" adds CPU and QUEUE, so the performance and job sections run
	 * but JOB itself is off, because three keys are present. "all" adds ALL, JOB, ES_HEALTH,
	 * ES_SIZE, CPU and MEMORY, but no QUEUE, object or audit keys. Without LOG_TYPES, the caller
	 * must supply the flags directly.
	 */
	public static String printStatistics(JSONObject parameters) {
		if (parameters.has("LOG_TYPES")) {
			String logTypes = parameters.getString("LOG_TYPES");
			String[] types = logTypes.split(",");
			for (String type : types) {
				if (Feature.isValid(type)) {
					// The flag is stored under the upper-case name, which is the exact enum
					// name that isAllowed looks up.
					parameters.put(type.toUpperCase(Locale.ROOT), true);
				}
				// ALL is itself a valid name, so the loop above has already stored it.
				// Feature.isAllowed would accept DEFAULT features through that key anyway, and
				// storing them here also makes each name present on its own.
				if (type.equalsIgnoreCase(Feature.ALL.name())) {
					for (Feature feature : Feature.values()) {
						if (feature.type == DEFAULT) {
							parameters.put(feature.name(), true);
						}
					}
				}
			}
		}
		
		// The style tag is always written, so when no section is enabled, for example with an
		// empty parameters object, the result is only this tag.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<style>table, th, td {border:1px solid black;border-collapse: collapse;text-align:left;padding:0px 5px;}</style>");
		
		// A section is entered when either of its features is on, and the section method checks
		// each feature again to decide what to print. Sections are always appended in this order:
		// jobs, tenants, Elasticsearch, performance.
		if (Feature.JOB.isAllowed(parameters) || Feature.QUEUE.isAllowed(parameters)) {
			printJobStatistics(stringBuilder, parameters);
		}
		// AUDIT_STATISTICS only serves as the receiver here, because isAnyAuditAllowed checks all
		// seven audit keys whatever it is called on.
		if (Feature.OBJECT_STATISTICS.isAllowed(parameters) || Feature.AUDIT_STATISTICS.isAnyAuditAllowed(parameters)) {
			printEnvironmentStatistics(stringBuilder, parameters);
		}
		if (Feature.ES_HEALTH.isAllowed(parameters) || Feature.ES_SIZE.isAllowed(parameters)) {
			printElasticsearchStatistics(stringBuilder, parameters);
		}
		if (Feature.CPU.isAllowed(parameters) || Feature.MEMORY.isAllowed(parameters)) {
			printPerformanceStatistics(stringBuilder, parameters);
		}
		// The logged copy swaps &nbsp; for spaces, but the returned HTML keeps them.
		logger.info(stringBuilder.toString().replace("&nbsp;", " "));
		return stringBuilder.toString();
	}

	/**
	 * Appends plain text lines, not a table, from state exposed by ReportsThreadPool,
	 * ManagementThreadPool, both AbstractListener classes, AlertListener, ArchiveUtil and
	 * ESDataDeletionHandler. The session info is logged on every call, even when only QUEUE is
	 * requested. The queue line needs QUEUE and every other line needs JOB. There is no try block
	 * here, so an exception from one of these calls propagates out of printStatistics.
	 */
	private static void printJobStatistics(StringBuilder stringBuilder, JSONObject parameters) {
		// Session Pool
		O365CredentialProvider.logSessionInfo(true);
		
		stringBuilder.append("<b>Job Statistics : </b>");
		if (Feature.QUEUE.isAllowed(parameters)) {
			stringBuilder.append("\nQueue Info ::").append(NativeExecutionQueue.getQueueInfo());
		}
		if (Feature.JOB.isAllowed(parameters)) {
			stringBuilder.append("\nReports collecting data ::").append(ReportsThreadPool.getRunningReports());
			stringBuilder.append("\nReports in queue ::").append(AbstractListener.getRunningReportString());
	
			stringBuilder.append("\nTasks executing ::").append(ManagementThreadPool.getRunningTasks(true));
			stringBuilder.append("\nTasks in queue ::").append(ManagementThreadPool.getRunningTasks(false));
	
			stringBuilder.append("\nProfiles collecting data ::").append(com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesCollectingData());
			stringBuilder.append("\nProfiles in queue ::").append(com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue());

			stringBuilder.append("\nReport Status :: isArchiveSupportedReportsRunning - ").append(ReportsThreadPool.isArchiveSupportedReportsRunning());
			stringBuilder.append("\nProfile Status :: isAuditCollectingData - ").append(com.calvodex.o365.server.profiles.listener.AbstractListener.isAuditCollectingData());
			stringBuilder.append("\nAlert Status :: isAlertRunning - ").append(AlertListener.isAlertRunning);
			
			stringBuilder.append("\nArchiving Status :: isArchiveWaitingForNativeQueue - ").append(ArchiveUtil.isArchiveWaitingForNativeQueue).append(" ; isMigratingData - ").append(ArchiveUtil.isMigratingData).append(" ; isDataArchiveInProgress - ").append(ArchiveUtil.isDataArchiveInProgress()).append(" ; isArchiveToFileInProgress - ").append(ArchiveUtil.isArchiveToFileInProgress()).append(" ; isESDataDeletionInProgress - ").append(ESDataDeletionHandler.isDeleteRunning());
		}
	}

	/**
	 * Writes only a "not started" line until ProductHandler.isESInitCompleted is set. Otherwise it
	 * sorts every index matching o365* by health. The ES_HEALTH flag adds a health summary, and
	 * the ES_SIZE flag adds a per-root size table, two per-index tables and a projected disk usage
	 * table. Any exception stops the rest of this section and is logged, and the HTML appended
	 * before it stays in the report.
	 */
	private static void printElasticsearchStatistics(StringBuilder stringBuilder, JSONObject parameters) {
		try {
			if (ProductHandler.isESInitCompleted) {
				List<String> redIndices = new ArrayList<>();
				List<String> yellowIndices = new ArrayList<>();
				List<String> greenIndices = new ArrayList<>();
				List<String> indices = ESHandler.getIndices("o365*");
				// An index whose health is none of the three known values is counted only in the
				// Total row. The size tables below label such an index YELLOW.
				for (String index : indices) {
					ClusterHealthStatus status = ESHandler.getIndicesHealth(index.toLowerCase());
					if (status == ClusterHealthStatus.RED) {
						redIndices.add(index);
					} else if (status == ClusterHealthStatus.YELLOW) {
						yellowIndices.add(index);
					} else if (status == ClusterHealthStatus.GREEN) {
						greenIndices.add(index);
					}
				}

				if (Feature.ES_HEALTH.isAllowed(parameters)) {
					stringBuilder.append("\n<b>Elasticsearch Health Status :</b> \n");
					stringBuilder.append("<table><tr><th>Status</th><th>Count</th></tr>");

					stringBuilder.append("<tr><td>Red</td><td style=\"text-align:right\">").append(redIndices.size()).append("</td></tr>");
					stringBuilder.append("<tr><td>Green</td><td style=\"text-align:right\">").append(greenIndices.size()).append("</td></tr>");
					stringBuilder.append("<tr><td>Yellow</td><td style=\"text-align:right\">").append(yellowIndices.size()).append("</td></tr>");
					stringBuilder.append("<tr><td>Total</td><td style=\"text-align:right\">").append(indices.size()).append("</td></tr>");
					stringBuilder.append("</table>");
					if (!redIndices.isEmpty()) {
						stringBuilder.append("\nRed Indices :: ").append(redIndices);
					}
					if (!yellowIndices.isEmpty()) {
						stringBuilder.append("\nYellow Indices :: ").append(yellowIndices);
					}
				}

				if (Feature.ES_SIZE.isAllowed(parameters)) {
					// Loads every non-deleted ADSESIndexSplitting row once. The per-index event
					// time lookup below is then an in-memory getRow on this DataObject instead of
					// one query per index.
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSESIndexSplitting"));
					query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "INDEX_UNIQUE_ID"));
					query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"));
					query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "MIN_EVENT_TIME_IN_MILLS"));
					query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "MAX_EVENT_TIME_IN_MILLS"));
					query.setCriteria(new Criteria(Column.getColumn("ADSESIndexSplitting", "IS_DELETED"), false, QueryConstants.EQUAL));
					DataObject dObj = CommonUtil.getPersistenceLite().get(query);
					
					JSONArray esIndexStatistics = new JSONArray();
					long totalSize = 0;
					long totalDocsCount = 0;
					
					// Maps each root index name to its position in rootIndexStatistics. The loop
					// reads that array through these positions before the array is sorted. The
					// same positions later place entries in rootIndexVsDayWiseStatistics.
					HashMap<String, Integer> indexMap = new HashMap<>();
					JSONArray rootIndexStatistics = new JSONArray();
					
					for (String index : indices) {
						// getIndicesStats must supply SIZE_IN_BYTES and DOCS_COUNT. The object
						// then receives health, name, event range and per-day rates, and becomes
						// one row of the per-index tables.
						JSONObject obj = ESHandler.getIndicesStats(index);
						
						ClusterHealthStatus clusterHealthStatus = greenIndices.contains(index) ? ClusterHealthStatus.GREEN : (redIndices.contains(index) ? ClusterHealthStatus.RED : ClusterHealthStatus.YELLOW);
						obj.put("CLUSTER_HEALTH_STATUS", clusterHealthStatus.name());
						obj.put("INDEX_NAME", index);
						
						// The root is the text before the first underscore; for example,
						// o365outlookmails_2 gives o365outlookmails. All splits of one index
						// family therefore share one root entry.
						String rootIndex = index.split("_")[0];
						long sizeInBytes = obj.getLong("SIZE_IN_BYTES");
						long docsCount = obj.getLong("DOCS_COUNT");
						
						totalSize += sizeInBytes;
						totalDocsCount += docsCount;
						
						// The first time a root appears, a zeroed entry is appended at the end of
						// the array. Its position is recorded before the put, so length() equals
						// the new entry's index.
						if (!indexMap.containsKey(rootIndex)) {
							JSONObject indexObj = new JSONObject();
							indexObj.put("SIZE_IN_BYTES", 0);
							indexObj.put("DOCS_COUNT", 0);
							indexObj.put("ROOT_INDEX_NAME", rootIndex);
							indexMap.put(rootIndex, rootIndexStatistics.length());
							rootIndexStatistics.put(indexObj);
						}
						
						JSONObject indexObj = rootIndexStatistics.getJSONObject(indexMap.get(rootIndex));
						indexObj.put("SIZE_IN_BYTES", indexObj.getLong("SIZE_IN_BYTES") + sizeInBytes);
						indexObj.put("DOCS_COUNT", indexObj.getLong("DOCS_COUNT") + docsCount);
						
						// The event range comes from the splitting table when the index has a row
						// there. Otherwise, and only if the index holds documents, it is computed
						// from the data with a stats aggregation. An empty index with no row keeps
						// no event times and shows "-".
						Row row = dObj.getRow("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), index, QueryConstants.EQUAL));
						if (row != null) {
							obj.put("MIN_EVENT_TIME_IN_MILLS", row.get("MIN_EVENT_TIME_IN_MILLS"));
							obj.put("MAX_EVENT_TIME_IN_MILLS", row.get("MAX_EVENT_TIME_IN_MILLS"));
						} else if (docsCount > 0) {
							try {
								ESRetriever retriever = ESHandler.getESRetriever(new String[0]);
								retriever.setRange(0);
								
								// The date field comes from DAYS_COLUMN of the
								// ADSESIndexSplittingPolicy row for the root name. Without a
								// policy row, four known roots have fixed fields, and any other
								// root leaves dateField null, which only logs a message.
								Row policyRow = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), index.split("_")[0], QueryConstants.EQUAL)).getRow("ADSESIndexSplittingPolicy");
								String dateField = null;
								if (policyRow == null) {
									switch (rootIndex.toLowerCase()) {
									case "o365outlookmails":   dateField = "RECEIVED_DATE_TIME";          break ;
						  			case "o365calendarevents": dateField = "START_TIME";                  break ;
						  			case "o365useremailactivity":
						  			case "o365usertouseremailactivity":
						  									   dateField = "DATE";                    break ;
									}
								} else {
									dateField = (String) policyRow.get("DAYS_COLUMN");
								}
								
								if (dateField != null) {
									// The aggregation is named after the index, so aggs.get(index)
									// retrieves it, and the min and max doubles are truncated to
									// long milliseconds. Any failure here is logged, and the index
									// is then reported without event times.
									retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index, dateField));
									retriever.search();
									Aggregations aggs = retriever.getAggregations();
									ParsedStats extendedStats = aggs.get(index);
									obj.put("MAX_EVENT_TIME_IN_MILLS", (long) extendedStats.getMax());
									obj.put("MIN_EVENT_TIME_IN_MILLS", (long) extendedStats.getMin());
								} else {
									logger.log(Level.INFO, "CustomOptionsHandler - Unable to fetch dateField for " + index);
								}
							} catch (Exception e) {
								logger.log(Level.INFO, "CustomOptionsHandler - Unexpected error occurred occurred while feting statistics for " + index);
							}
						}
						
						// Per-day rates are derived only when the event range spans at least one
						// whole day. days is the truncated day count, so it is at least 1 and the
						// divisions never see zero. For example, a range of 302,400,000 ms (3.5
						// days) gives days = 3, so 6 GB and 900 docs become 2 GB and 300 docs per
						// day.
						if (obj.has("MIN_EVENT_TIME_IN_MILLS") && obj.has("MAX_EVENT_TIME_IN_MILLS")) {
							Long minEvent = obj.getLong("MIN_EVENT_TIME_IN_MILLS");
							Long maxEvent = obj.getLong("MAX_EVENT_TIME_IN_MILLS");
							long diff = maxEvent - minEvent;
							
							// 24*60*60*1000 is 86,400,000, which fits in an int, so this int
							// product does not overflow before it is widened to long.
							long oneDayInMillis = 24 * 60 * 60 * 1000;
							if (diff >= oneDayInMillis) {
								long days = diff / oneDayInMillis;
								long sizePerDay = sizeInBytes / days;
								long docsPerDay = docsCount / days;
								obj.put("SIZE_PER_DAY_IN_BYTES", sizePerDay);
								obj.put("DOCS_PER_DAY", docsPerDay);
							}
						}
						
						esIndexStatistics.put(obj);
					}
					
					// The total row uses totalSize and totalDocsCount, which are summed over every
					// index, so they equal the sum of the root rows.
					stringBuilder.append("\n<b>Elasticsearch Statistics by Size:</b>\n");
					stringBuilder.append("<table><tr><th>S.No.</th><th>Index</th><th>Count</th><th>Size</th></tr>");
					JSONUtil.sortJSONArray(rootIndexStatistics, "SIZE_IN_BYTES", false);
					int sNo = 1;
					
					for (int i = 0; i < rootIndexStatistics.length(); i++) {
						JSONObject rootIndex = rootIndexStatistics.getJSONObject(i);
		
						String rootIndexName = rootIndex.getString("ROOT_INDEX_NAME");
						Long docsCount = rootIndex.getLong("DOCS_COUNT");
						long size = rootIndex.getLong("SIZE_IN_BYTES");
						// Only the text before the first "(" of the formatted size is shown. Every
						// size cell in this section is trimmed the same way.
						String customizedSize = DataHandler.getUICustomizedSize(size).split("\\(")[0];

						stringBuilder.append("<tr>");
						stringBuilder.append("<td>").append(sNo++).append("</td>");
						stringBuilder.append("<td>").append(rootIndexName).append("</td>");
						stringBuilder.append("<td>").append(docsCount).append("</td>");
						stringBuilder.append("<td>").append(customizedSize).append("</td>");
						stringBuilder.append("</tr>");
					}
					String customizedTotalSize = DataHandler.getUICustomizedSize(totalSize).split("\\(")[0];
					stringBuilder.append("<tr>");
					stringBuilder.append("<td>").append("</td>");
					stringBuilder.append("<td>").append("</td>");
					stringBuilder.append("<td>").append(totalDocsCount).append("</td>");
					stringBuilder.append("<td>").append(customizedTotalSize).append("</td>");
					stringBuilder.append("</tr>");
					stringBuilder.append("</table>");
					
					// Two passes over the same per-index rows: the first ordered by SIZE_IN_BYTES,
					// the second by MAX_EVENT_TIME_IN_MILLS with the opposite boolean flag. Each
					// pass restarts the serial number at 1.
					for (int j = 0; j < 2; j++) {
						String headerName = null;
						JSONArray sortedValues = null;
						switch (j) {
							case 0 : headerName = "\n<b>Elasticsearch Statistics Sorted By Size :</b>\n";
								sortedValues = JSONUtil.sortJSONArray(esIndexStatistics, "SIZE_IN_BYTES", false);
								break;
							case 1 : headerName = "\n<b>Elasticsearch Statistics Sorted By Max Event Time :</b>\n";
								sortedValues = JSONUtil.sortJSONArray(esIndexStatistics, "MAX_EVENT_TIME_IN_MILLS", true);
								break;
						}
						
						stringBuilder.append(headerName);
						stringBuilder.append("<table><tr><th>S.No.</th><th>Index</th><th>Status</th><th>Docs Count</th><th>Size</th><th>Min Event Time</th><th>Max Event Time</th></tr>");
						
						sNo = 1;
						for (int i = 0; i < sortedValues.length(); i++) {
							JSONObject obj = sortedValues.getJSONObject(i);
							
							String indexName = obj.getString("INDEX_NAME");
							String clusterHealthStatus = obj.getString("CLUSTER_HEALTH_STATUS");
							Long docsCount = obj.getLong("DOCS_COUNT");
							long sizeInBytes = obj.getLong("SIZE_IN_BYTES");
							String customizedSize = DataHandler.getUICustomizedSize(sizeInBytes).split("\\(")[0];
							// Event times are rendered with Date.toString in the server's default
							// time zone. An index without a recorded range shows "-".
							String customizedMinEventTime = obj.has("MIN_EVENT_TIME_IN_MILLS") ? new Date(obj.getLong("MIN_EVENT_TIME_IN_MILLS")).toString() : "-";
							String customizedMaxEventTime = obj.has("MAX_EVENT_TIME_IN_MILLS") ? new Date(obj.getLong("MAX_EVENT_TIME_IN_MILLS")).toString() : "-";
							
							stringBuilder.append("<tr>");
							stringBuilder.append("<td>").append(sNo++).append("</td>");
							stringBuilder.append("<td>").append(indexName).append("</td>");
							stringBuilder.append("<td>").append(clusterHealthStatus).append("</td>");
							stringBuilder.append("<td>").append(docsCount).append("</td>");
							stringBuilder.append("<td>").append(customizedSize).append("</td>");
							stringBuilder.append("<td>").append(customizedMinEventTime).append("</td>");
							stringBuilder.append("<td>").append(customizedMaxEventTime).append("</td>");
							stringBuilder.append("</tr>");
						}
						stringBuilder.append("</table>");
					}
					
					// Each root gets one entry, placed at its indexMap position. Those positions
					// are exactly 0 to n-1, so every slot is filled, and
					// getJSONObject(indexMap.get(root)) below finds the matching entry.
					JSONArray rootIndexVsDayWiseStatistics = new JSONArray(indexMap.size());
					for (String index : indexMap.keySet()) {
						JSONObject props = new JSONObject();
						props.put("SIZE_PER_DAY_IN_BYTES", 0L);
						props.put("DOCS_PER_DAY", 0L);
						props.put("INDEX_NAME", index);
						rootIndexVsDayWiseStatistics.put(indexMap.get(index), props);
					}
					
					for (int i = 0; i < esIndexStatistics.length(); i++) {
						JSONObject obj = esIndexStatistics.getJSONObject(i);
						// Only indexes that received a per-day rate contribute. A root whose
						// indexes all lack a rate keeps 0 and shows 0 throughout the projection
						// row.
						if (obj.has("SIZE_PER_DAY_IN_BYTES")) {
							long sizePerDay = obj.getLong("SIZE_PER_DAY_IN_BYTES");
							long docsPerDay = obj.getLong("DOCS_PER_DAY");
							String esIndex = obj.getString("INDEX_NAME");
							String rootIndex = esIndex.split("_")[0];
							
							JSONObject props = rootIndexVsDayWiseStatistics.getJSONObject(indexMap.get(rootIndex));
							
							// A root's daily figure is the largest rate among its indexes, not
							// their sum. For example, splits at 1 GB and 3 GB per day give the
							// root 3 GB per day.
							props.put("SIZE_PER_DAY_IN_BYTES", Math.max(props.getLong("SIZE_PER_DAY_IN_BYTES"), sizePerDay));
							props.put("DOCS_PER_DAY", Math.max(props.getLong("DOCS_PER_DAY"), docsPerDay));
						}
					}
					
					JSONUtil.sortJSONArray(rootIndexVsDayWiseStatistics, "SIZE_PER_DAY_IN_BYTES", false);
					
					stringBuilder.append("\n<b>Elasticsearch Disk Space Analysis:</b>\n");
					stringBuilder.append("<table><tr><th>S.No.</th><th>Index</th><th>Count for 1 Day</th><th>Size for 1 Day</th><th>Size for 1 Month</th><th>Size for 50 Days</th><th>Size for 3 Months</th><th>Size for 6 Months</th><th>Size for 1 Year</th></tr>");
					sNo = 1;
					
					long totalDocsPerDay = 0;
					long totalSizePerDay = 0;
					long totalSizePerMonth = 0;
					long totalSizePer50Days = 0;
					long totalSizePer3Month = 0;
					long totalSizePer6Month = 0;
					long totalSizePerYear = 0;
					
					for (int i = 0; i < rootIndexVsDayWiseStatistics.length(); i++) {
						JSONObject props = rootIndexVsDayWiseStatistics.getJSONObject(i);
						String index = props.getString("INDEX_NAME");
						long docsPerDay = props.getLong("DOCS_PER_DAY");
						long sizePerDay = props.getLong("SIZE_PER_DAY_IN_BYTES");
						// Projections multiply the daily size by fixed day counts: 30 for a month,
						// then 50, 90, 180 and 365. For example, 2 GB per day projects to 60 GB,
						// 100 GB, 180 GB, 360 GB and 730 GB.
						long sizePerMonth = sizePerDay * 30;
						long sizePer50Days = sizePerDay * 50;
						long sizePer3Month = sizePerDay * 90;
						long sizePer6Month = sizePerDay * 180;
						long sizePerYear = sizePerDay * 365;
						String customizedSizePerDay = DataHandler.getUICustomizedSize(sizePerDay).split("\\(")[0];
						String customizedSizePerMonth = DataHandler.getUICustomizedSize(sizePerMonth).split("\\(")[0];
						String customizedSizePer3Month = DataHandler.getUICustomizedSize(sizePer3Month).split("\\(")[0];
						String customizedSizePer50Days = DataHandler.getUICustomizedSize(sizePer50Days).split("\\(")[0];
						String customizedSizePer6Month = DataHandler.getUICustomizedSize(sizePer6Month).split("\\(")[0];
						String customizedSizePerYear = DataHandler.getUICustomizedSize(sizePerYear).split("\\(")[0];
						
						totalDocsPerDay += docsPerDay;
						totalSizePerDay += sizePerDay;
						totalSizePerMonth += sizePerMonth;
						totalSizePer50Days += sizePer50Days;
						totalSizePer3Month += sizePer3Month;
						totalSizePer6Month += sizePer6Month;
						totalSizePerYear += sizePerYear;
						
						stringBuilder.append("<tr>");
						stringBuilder.append("<td>").append(sNo++).append("</td>");
						stringBuilder.append("<td>").append(index).append("</td>");
						stringBuilder.append("<td>").append(docsPerDay).append("</td>");
						stringBuilder.append("<td>").append(customizedSizePerDay).append("</td>");
						stringBuilder.append("<td>").append(customizedSizePerMonth).append("</td>");
						stringBuilder.append("<td>").append(customizedSizePer50Days).append("</td>");
						stringBuilder.append("<td>").append(customizedSizePer3Month).append("</td>");
						stringBuilder.append("<td>").append(customizedSizePer6Month).append("</td>");
						stringBuilder.append("<td>").append(customizedSizePerYear).append("</td>");
						stringBuilder.append("</tr>");
					}
					// The total row adds up the projected sizes of every root. Each root
					// contributes its largest index rate, so the totals are not a sum over all
					// indexes.
					stringBuilder.append("<tr>");
					stringBuilder.append("<td>").append("</td>");
					stringBuilder.append("<td>").append("</td>");
					stringBuilder.append("<td>").append(totalDocsPerDay).append("</td>");
					stringBuilder.append("<td>").append(DataHandler.getUICustomizedSize(totalSizePerDay).split("\\(")[0]).append("</td>");
					stringBuilder.append("<td>").append(DataHandler.getUICustomizedSize(totalSizePerMonth).split("\\(")[0]).append("</td>");
					stringBuilder.append("<td>").append(DataHandler.getUICustomizedSize(totalSizePer50Days).split("\\(")[0]).append("</td>");
					stringBuilder.append("<td>").append(DataHandler.getUICustomizedSize(totalSizePer3Month).split("\\(")[0]).append("</td>");
					stringBuilder.append("<td>").append(DataHandler.getUICustomizedSize(totalSizePer6Month).split("\\(")[0]).append("</td>");
					stringBuilder.append("<td>").append(DataHandler.getUICustomizedSize(totalSizePerYear).split("\\(")[0]).append("</td>");
					stringBuilder.append("</tr>");
					stringBuilder.append("</table>");
				}
			} else {
				stringBuilder.append("\n<b>Elasticsearch not started</b>");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occurred while checking index status", e);
		}
	}
	
	/**
	 * LOG_DAYS defaults to 1 here, while the audit methods default it to 7, so without LOG_DAYS
	 * the two sections cover different spans. Four trend series ids are resolved in three steps:
	 * category ids for JVM and ES, attribute ids for CPU_USAGE and MEMORY_USAGE, then the mapping
	 * rows that pair them. The JVM category is the one labelled Product in the output. If any
	 * lookup finds no row, the exception is logged and no table is written.
	 */
	private static void printPerformanceStatistics(StringBuilder stringBuilder, JSONObject parameters) {
		try {
			long days = parameters.optLong("LOG_DAYS", 1);
			
			// Each of these tables is loaded whole with a null criteria and then filtered in
			// memory through getRow.
			DataObject perfCategories = CommonUtil.getPersistenceLite().get("FwPerfCounterCategories", (Criteria) null);
			long PRODUCT = (long) perfCategories.getRow("FwPerfCounterCategories", new Criteria(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME"), "JVM", QueryConstants.EQUAL)).get("CATEGORY_ID");
			long ES = (long) perfCategories.getRow("FwPerfCounterCategories", new Criteria(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME"), "ES", QueryConstants.EQUAL)).get("CATEGORY_ID");
			
			DataObject perfAttributes = CommonUtil.getPersistenceLite().get("FwPerfCounterAttributes", (Criteria) null);
			long CPU = (long) perfAttributes.getRow("FwPerfCounterAttributes", new Criteria(Column.getColumn("FwPerfCounterAttributes", "ATTRIBUTE_NAME"), "CPU_USAGE", QueryConstants.EQUAL)).get("ATTRIBUTE_ID");
			long MEMORY = (long) perfAttributes.getRow("FwPerfCounterAttributes", new Criteria(Column.getColumn("FwPerfCounterAttributes", "ATTRIBUTE_NAME"), "MEMORY_USAGE", QueryConstants.EQUAL)).get("ATTRIBUTE_ID");
			
			DataObject perfAttributeMapping = CommonUtil.getPersistenceLite().get("FwPerfCounterCategoryAttributeMapping", (Criteria) null);
			long PRODUCT_CPU = (long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), PRODUCT, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), CPU, QueryConstants.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");
			long PRODUCT_MEMORY = (long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), PRODUCT, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), MEMORY, QueryConstants.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");
			long ES_CPU = (long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), ES, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), CPU, QueryConstants.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");
			long ES_MEMORY = (long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), ES, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), MEMORY, QueryConstants.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");
			
			// days is a long, so the product is computed in long arithmetic. For example, LOG_DAYS
			// 3 starts the window 259,200,000 ms before now.
			Long startTime = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000);
			Long endTime = System.currentTimeMillis();
			
			if (Feature.CPU.isAllowed(parameters)) {
				stringBuilder.append("\n<b>Product CPU Statistics for last ").append(days).append(" days:</b>\n");
				printPerformanceStatistics(startTime, endTime, PRODUCT_CPU, stringBuilder);
				stringBuilder.append("\n<b>Elasticsearch CPU Statistics for last ").append(days).append(" days:</b>\n");
				printPerformanceStatistics(startTime, endTime, ES_CPU, stringBuilder);
			}
			if (Feature.MEMORY.isAllowed(parameters)) {
				stringBuilder.append("\n<b>Product Memory Statistics for last ").append(days).append(" days:</b>\n");
				printPerformanceStatistics(startTime, endTime, PRODUCT_MEMORY, stringBuilder);
				stringBuilder.append("\n<b>Elasticsearch Memory Statistics for last ").append(days).append(" days:</b>\n");
				printPerformanceStatistics(startTime, endTime, ES_MEMORY, stringBuilder);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CustomOptionsHandler - Exception occurred while printing Performance Trend", e);
		}
	}

	/**
	 * Appends one table of time and value rows for a single series, limited to rows at or after
	 * startTime and matching the endTime criterion. Values print with two decimals in the default
	 * locale. An empty result still writes the header row and the closing tag, giving a table with
	 * no data rows.
	 */
	private static void printPerformanceStatistics(Long startTime, Long endTime, Long categoryAttributeId, StringBuilder stringBuilder) {
		try {
			stringBuilder.append("<table><tr><th>S.No.</th><th>Time</th><th>Value</th></tr>");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwPerfCounterTrend"));
			Criteria c = new Criteria(Column.getColumn("FwPerfCounterTrend", "CATEGORY_ATTRIBUTE_ID"), categoryAttributeId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), startTime, QueryConstants.GREATER_EQUAL));
			c = c.and(new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), endTime, 6));
			
			selectQuery.setCriteria(c);
			selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "TIME"));
			selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "VALUE"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwPerfCounterTrend", "TIME"), false));
			
			DataObject perfTrendObj = CommonUtil.getPersistenceLite().get(selectQuery);
			
			int sNo = 1;
			if (!perfTrendObj.isEmpty()) {
				Iterator<Row> rows = perfTrendObj.getRows("FwPerfCounterTrend");
				while (rows.hasNext()) {
					Row row = rows.next();
					
					Long time = (Long) row.get("TIME");
					Double value = ((Double) row.get("VALUE")).doubleValue();
					
					stringBuilder.append("<tr><td>").append(sNo++).append("</td>");
					stringBuilder.append("<td>").append(new Date(time)).append("</td>");
					stringBuilder.append("<td style=\"text-align:right\">").append(String.format("%.2f", value)).append("</td></tr>");
				}
			}
			stringBuilder.append("</table>");
		} catch (Exception e) {
			logger.log(Level.INFO, "CustomOptionsHandler - Exception occurred while printing Performance Trend", e);
		}
	}
	
	/**
	 * Builds the tenant list from the cached accounts, optionally narrowed by TENANT_NAME, then
	 * runs each enabled pass. Object counts come first and audit counts second. Each pass fetches
	 * data for every tenant before printing its tables, and then logs the elapsed time. The same
	 * TenantDetails objects carry both passes' values under distinct enum names.
	 */
	private static void printEnvironmentStatistics(StringBuilder stringBuilder, JSONObject parameters) {
		try {
			List<TenantDetails> tenants = new ArrayList<>();
			
			ConcurrentHashMap<Long, JSONObject> accounts = Office365Handler.getAccountsCache();
			List<String> selectedTenants = null;
			
			// TENANT_NAME is a comma-separated list matched exactly against O365_ACCOUNT: the
			// match is case-sensitive and the names are not trimmed. Names that match no cached
			// account are ignored. If nothing matches, the tables still print, with headers and a
			// count of 0.
			if (parameters.has("TENANT_NAME")) {
				String[] tenantList = parameters.getString("TENANT_NAME").split(",");
				selectedTenants = new ArrayList<>(Arrays.asList(tenantList));
			}
				
			// Row order follows the key order of the ConcurrentHashMap, so tenants appear in no
			// particular order.
			for (Long accountId : accounts.keySet()) {
				String tenantName = accounts.get(accountId).getString("O365_ACCOUNT");
				
				if (selectedTenants != null && !selectedTenants.contains(tenantName)) {
					continue;
				}
				
				TenantDetails tenant = new TenantDetails(accountId, tenantName);
				tenants.add(tenant);
			}
			
			if (Feature.OBJECT_STATISTICS.isAllowed(parameters)) {
				long sTime = System.currentTimeMillis();
				for (TenantDetails tenant : tenants) {
					ProductStatistics.updateObjectStatistics(tenant);
				}
				
				ProductStatistics.printTenantObjectStatistics(tenants, stringBuilder);
				logger.log(Level.INFO, "CustomOptionsHandler :: Time taken to print object statistics - " + com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - sTime));
			}
			if (Feature.ALL_AUDIT_STATISTICS.isAnyAuditAllowed(parameters)) {
				long sTime = System.currentTimeMillis();
				for (TenantDetails tenant : tenants) {
					ProductStatistics.updateAuditStatistics(tenant, parameters);
				}
			
				ProductStatistics.printTenantAuditStatistics(tenants, stringBuilder, parameters);
				logger.log(Level.INFO, "CustomOptionsHandler :: Time taken to print audit statistics - " + com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - sTime));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CustomOptionsHandler - Exception occurred in getEnvironmentStatistics", e);
		}
	}

	/**
	 * Header columns and row cells both iterate objectStatisticsTypes, which keeps them aligned. A
	 * tenant whose batch request failed shows "-" in the missing cells, and the heading shows how
	 * many tenants are listed.
	 */
	public static void printTenantObjectStatistics(List<TenantDetails> tenants, StringBuilder stringBuilder) {
		stringBuilder.append("\n<b>Tenant Object Statistics (").append(tenants.size()).append(") :</b>\n");
		stringBuilder.append("<table><tr><th>Tenant Name</th>");
		for (TenantStatistics statistics : TenantStatistics.objectStatisticsTypes) {
			stringBuilder.append("<th>").append(statistics.displayName).append("</th>");
		}
		stringBuilder.append("</tr>");

		for (TenantDetails tenant : tenants) {
			stringBuilder.append("<tr>");
			stringBuilder.append("<td>").append(tenant.name).append("</td>");
			for (TenantStatistics statistics : TenantStatistics.objectStatisticsTypes) {
				stringBuilder.append("<td>").append(tenant.getValue(statistics.name())).append("</td>");
			}
			stringBuilder.append("</tr>");
		}
		stringBuilder.append("</table>");
	}

	/**
	 * Sends all 13 Graph count requests for one tenant in a single batch POST. Each request's id
	 * is its enum name, so each response is stored under the same key by matching its id rather
	 * than its position. The token is set as the BEARER_TOKEN header before the post, and the
	 * service is attached first if the request has none.
	 */
	public static void updateObjectStatistics(TenantDetails tenant) {
		try {
			JsonArray requests = new JsonArray();
			for (TenantStatistics statistics : TenantStatistics.graphAPITypes) {
				JsonObject request = new JsonObject();
				request.addProperty("id", statistics.name());
				request.addProperty("method", "GET");
				request.addProperty("url", statistics.url);

				JsonObject headers = new JsonObject();
				// Each sub-request carries ConsistencyLevel eventual, a header that Graph's $count
				// and advanced filter queries depend on.
				headers.addProperty("ConsistencyLevel", "eventual");
				request.add("headers", headers);
				requests.add(request);
			}

			RestAPIRequest batchAPIRequest = RestAPIUtil.getRestAPIRequest("GRAPH_BATCH_API", tenant.accountId);
			batchAPIRequest.setHeader("BEARER_TOKEN", batchAPIRequest.getToken());
			// The REST service is created only when the request object has none, and it is then
			// stored on that request.
			if (batchAPIRequest.getRestApiService() == null) {
				RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(batchAPIRequest);
				batchAPIRequest.setRestApiService(restApiService);
			}
			JsonObject payload = new JsonObject();
			payload.add("requests", requests);
			batchAPIRequest.setPayload(payload);

			Call<ResponseBody> call = batchAPIRequest.getRestApiService().post(batchAPIRequest.getPayload(),
					batchAPIRequest.getUrl(), batchAPIRequest.getQueryMap(), batchAPIRequest.getHeadersMap());
			Response<ResponseBody> execute = call.execute();

			// If the body is missing or is not JSON, the method ends through the catch and all of
			// this tenant's object cells stay at "-".
			JSONObject response = new JSONObject(execute.body().string());
			JSONArray responses = response.getJSONArray("responses");

			for (int j = 0; j < responses.length(); j++) {
				JSONObject currentResponse = responses.getJSONObject(j);
				String id = currentResponse.optString("id");

				// The match is case-insensitive, but the value is stored under the id exactly as
				// returned, which equals the enum name that was sent.
				if (id.equalsIgnoreCase(TenantStatistics.DIRECTORY_OBJECTS.name())) {
					JSONObject body = currentResponse.getJSONObject("body");
					JSONArray value = body.getJSONArray("value");
					Long usedQuota = value.getJSONObject(0).getJSONObject("directorySizeQuota").getLong("used");
					tenant.setValue(id, usedQuota);
				} else {
					// The other bodies are a bare count, and getLong accepts a number or a numeric
					// string. A sub-response that carries an error object throws here; the catch
					// ends the loop, and figures for later responses stay at "-".
					Long value = currentResponse.getLong("body");
					tenant.setValue(id, value);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CustomOptionsHandler - Exception occurred in updateObjectStatistics", e);
		}
	}

	/**
	 * Posts one cmdlet request for each allowed Exchange-route statistic. A single request object
	 * is reused and its payload replaced before each post, so the calls run one after another. The
	 * window runs LOG_DAYS back from now, defaulting to 7. That default must match
	 * printTenantAuditStatistics so the per-day scaling divides by the same span.
	 */
	public static void updateAuditStatistics(TenantDetails tenant, JSONObject parameters) {
		try {
			// Formats in the JVM's default time zone, and the quoted Z is appended as literal
			// text.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'Z'");
			
			long days = parameters.optLong("LOG_DAYS", 7);
			long endTime = System.currentTimeMillis();
			long startTime = endTime - (days * 24 * 60 * 60 * 1000);

			String startTimeString = sdf.format(new Date(startTime));
			String endTimeString = sdf.format(new Date(endTime));
			
			RestAPIRequest request = RestAPIUtil.getRestAPIRequest("TOP_SENDER", tenant.accountId);
			request.setHeader("BEARER_TOKEN", request.getToken());
			// Replaces {tenant} in the TOP_SENDER route with the tenant GUID from Office365Handler
			// before any call is made.
			request.updateURLPathByValue("{tenant}", Office365Handler.getTenantGuid(tenant.accountId));
			
			if (request.getRestApiService() == null) {
				RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
				request.setRestApiService(restApiService);
			}

			for (TenantStatistics statistics : TenantStatistics.exchangeAPITypes) {
				if (!statistics.isAllowed(parameters)) {
					continue;
				}

				// %startDate% becomes the time exactly LOG_DAYS days before %endDate%, and both
				// are in the MM/dd/yyyy HH:mm:ss Z form produced above.
				String payLoadString = statistics.payload;
				payLoadString = payLoadString.replace("%startDate%", startTimeString);
				payLoadString = payLoadString.replace("%endDate%", endTimeString);

				JsonObject payload = JsonParser.parseString(payLoadString).getAsJsonObject();
				request.setPayload(payload);
				Call<ResponseBody> call = request.getRestApiService().post(request.getPayload(), request.getUrl(), request.getQueryMap(), request.getHeadersMap());

				Response<ResponseBody> execute = call.execute();
				// Only status 200 stores a value. Any other status is logged with its error body
				// and leaves the figure at "-".
				if (execute.code() == 200) {
					JSONObject response = new JSONObject(execute.body().string());
					JSONArray values = response.getJSONArray("value");

					if (!values.isEmpty()) {
						// Each Mail Trace row carries a MessageCount, so the figure is their sum;
						// for example, rows of 40, 25 and 10 give 75.
						if (statistics == TenantStatistics.MAIL_TRACE_AUDIT_LOGS) {
							long count = 0;
							for (int i = 0; i < values.length(); i++) {
								JSONObject value = values.getJSONObject(i);
								count += value.getLong("MessageCount");
							}
							tenant.setValue(statistics.name(), count);
						} else {
							// The other entries asked for one result, and its ResultCount is the
							// figure. If ResultIndex is -1, -1 is stored instead, and the print
							// step shows it unscaled.
							JSONObject value = values.getJSONObject(0);
							long resultIndex = value.getLong("ResultIndex");
							Long resultCount = (resultIndex == -1) ? resultIndex : value.getLong("ResultCount");
							tenant.setValue(statistics.name(), resultCount);
						}
					} else {
						// An empty value array stores an Integer 0, not a Long, so the print step
						// shows 0 directly without per-day scaling.
						tenant.setValue(statistics.name(), 0);
					}
				} else {
					logger.log(Level.INFO, "CustomOptionsHandler - Error occurred while fetching audit statistics for " + statistics.displayName + ". Error - " + execute.errorBody().string());
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "CustomOptionsHandler - Exception occurred in updateAuditStatistics", e);
		}
	}

	/**
	 * Prints totals for the whole LOG_DAYS window, then a second table scaled to one day unless
	 * the window is already one day. For example, LOG_DAYS 7 produces a "7 day" table and a "per
	 * day" table.
	 */
	public static void printTenantAuditStatistics(List<TenantDetails> tenants, StringBuilder stringBuilder, JSONObject parameters) {
		long days = parameters.optLong("LOG_DAYS", 7);
		printTenantAuditStatistics(tenants, stringBuilder, parameters, days, days);
		
		if (days != 1) {
			printTenantAuditStatistics(tenants, stringBuilder, parameters, days, 1);
		}
	}
	
	/**
	 * Columns are the allowed auditStatisticsTypes, checked the same way for headers and cells so
	 * they stay aligned. When printDays differs from totalDays, Long counts other than 0 and -1
	 * are scaled by dividing first. For example, a count of 100 over 7 days gives 100/7 = 14,
	 * times 1 = 14, and a count of 5 gives 0. Non-Long values such as "-" print unchanged.
	 */
	public static void printTenantAuditStatistics(List<TenantDetails> tenants, StringBuilder stringBuilder, JSONObject parameters, long totalDays, long printDays) {
		// A printDays of 1 reads as "per day"; any other value prints the number, as in "for 7
		// day".
		stringBuilder.append("\n<b>Tenant Audit Statistics for ").append(printDays == 1 ? "per" : printDays).append(" day (").append(tenants.size()).append(") :</b>\n");
		stringBuilder.append("<table><tr><th>Tenant Name</th>");
		for (TenantStatistics statistics : TenantStatistics.auditStatisticsTypes) {
			if (statistics.isAllowed(parameters)) {
				stringBuilder.append("<th>").append(statistics.displayName).append("</th>");
			}
		}
		stringBuilder.append("</tr>");

		for (TenantDetails tenant : tenants) {
			stringBuilder.append("<tr>");
			stringBuilder.append("<td>").append(tenant.name).append("</td>");
			for (TenantStatistics statistics : TenantStatistics.auditStatisticsTypes) {
				if (statistics.isAllowed(parameters)) {
					Object value = tenant.getValue(statistics.name());
					
					if (value instanceof Long) {
						long count = (long) value;
						if (count != 0 && count != -1 && totalDays != printDays) {
							count = (count / totalDays) * printDays;
							value = count;
						}
					}
					stringBuilder.append("<td>").append(value).append("</td>");
				}
			}
			stringBuilder.append("</tr>");
		}
		stringBuilder.append("</table>");
	}
}
