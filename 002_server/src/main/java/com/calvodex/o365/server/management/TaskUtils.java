/*
 * Static helpers for the management task module. They read task, operation, sub-operation,
 * parameter, data-source and template-component definitions from the database, and turn them into
 * JSON objects, maps and executable task objects. The operation list from
 * getOperationDetailsForTask is the central input. getModules and checkModules use it for module
 * checks, the per-parameter lookups (aliases, output and summary parameters, column names,
 * delegation filters) work from it, and getTaskObject uses it to build a TaskImpl with operations
 * and sub-operation executors. Each operation is routed to either REST API or cmdlet tables, and
 * getTableObject supplies the table and column names for that choice. Shared mutable state is
 * limited to two static per-account value caches and a reflectively loaded OU-filter method set
 * when the class loads.
 */
package com.calvodex.o365.server.management;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.file.FileConfigImpl;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskImpl;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationImpl;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.AzureCmdletImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.ExchangeCmdletImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.MsolCmdletImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.restapi.RestImpl;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUtils
{
	/**
	 * Named logger used by every catch block in this class; most of those blocks log and then
	 * return a default or partial result instead of rethrowing.
	 */
	public static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Resolved once in the static initializer from the OU_FILTER_HANDLER integration parameter. It
	 * stays null when the parameter is blank or loading fails. getTask invokes it with a null
	 * target, so the resolved method has to be static.
	 */
	public static Method extOUFilterHandlerMethod = null;

	/**
	 * Per-account cache used by getServerValue: the key is the account id and the inner map goes
	 * from a template component client value to its server value. Entries are added lazily, and
	 * nothing in this class removes them.
	 */
	public static HashMap<Long, HashMap<Object, Object>> tempComponentDefaultServerValues = new HashMap<>();

	/**
	 * Reverse of tempComponentDefaultServerValues, filled by getClientValue: the account id maps
	 * to an inner map from server value to client value.
	 */
	public static HashMap<Long, HashMap<Object, Object>> tempComponentDefaultClientValues = new HashMap<>();

	/**
	 * Runs once at class load. Any failure, such as a missing class or no matching method, is
	 * logged at INFO and leaves extOUFilterHandlerMethod null. getTask then reports SHOW_OU_FILTER
	 * as false.
	 */
	static
	{
		try
		{
			String ouFilterHandler = ProductHandler.getIntegrationParam("OU_FILTER_HANDLER", null);
			
			if(StringUtils.isNotBlank(ouFilterHandler))
			{
				Class<?> extOUFilterHandler = Class.forName(ouFilterHandler);
				// getMethod matches parameter types exactly, so the handler must declare a public
				// isOUFilterVisible(java.lang.Long); a primitive long parameter would not be
				// found.
				Class<?>[] argTypes = {
					Long.class
				};
				extOUFilterHandlerMethod = extOUFilterHandler.getMethod("isOUFilterVisible", argTypes);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	/**
	 * Integer codes 0, 1 and 2 for how task input is previewed. getTask returns the stored code
	 * under INPUT_PREVIEW, and getPreviewOption turns such a code back into a constant.
	 */
	public enum TaskInputPreviewOption
	{
		HIDE(0),
		SHOW_PREVIEW_USING_UI_INPUTS(1),
		SHOW_PREVIEW_USING_SUMMARY_TABLE(2);

		/**
		 * Filled from each constant's code in the static block below. A code with no constant
		 * looks up to null rather than throwing.
		 */
		private static final Map<Integer, TaskInputPreviewOption> LOOKUP = new HashMap();

		static
		{
			for (TaskInputPreviewOption c : values())
			{
				LOOKUP.put(c.getColumnDataType(), c);
			}
		}

		int previewOption;

		private TaskInputPreviewOption(int datatype)
		{
			previewOption = datatype;
		}

		public static TaskInputPreviewOption getPreviewOption(int type)
		{
			return LOOKUP.get(type);
		}

		/**
		 * Narrows the Long with intValue(), so a null argument throws NullPointerException. A
		 * stored value such as 2L maps to SHOW_PREVIEW_USING_SUMMARY_TABLE.
		 */
		public static TaskInputPreviewOption getPreviewOption(Long type)
		{
			return LOOKUP.get(type.intValue());
		}

		/**
		 * Despite its name, this returns the preview code passed to the constructor; the LOOKUP
		 * map is keyed by this value.
		 */
		public int getColumnDataType()
		{
			return previewOption;
		}
	}

	/**
	 * Delegates with a null user id, so the localisation bundle and rule lookups are resolved
	 * without a specific technician.
	 */
	public static JSONObject getTask(Long taskId)
	{
		return getTask(taskId, null);
	}
	
	/**
	 * Collects PARAM_VALUE from every duplicate-configuration property row whose PARAM_NAME equals
	 * paramName, across all configurations. The array comes back empty when nothing matches.
	 */
	public static JSONArray getDuplicateConfigurationPropValues(String paramName) throws DataAccessException
	{		
		JSONArray preventDuplicateDetails = new JSONArray();
		
		Criteria c = new Criteria(Column.getColumn("O365TemplateCompDuplicateConfigProperties", "PARAM_NAME"), paramName,
				QueryConstants.EQUAL);
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365TemplateCompDuplicateConfigProperties"));
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

		Iterator templateProperties = dataObject.getRows("O365TemplateCompDuplicateConfigProperties");
		
        while (templateProperties.hasNext()) {
            Row r = (Row) templateProperties.next();
            preventDuplicateDetails.put(r.get("PARAM_VALUE"));
        }
		
		return preventDuplicateDetails;
	}
	
	/**
	 * The query starts from O365TemplateCompVsDuplicateConfig and is filtered on the
	 * extended-component TEMPLATE_ID. As a result, only extended components of the template that
	 * some duplicate configuration refers to contribute their TEMPLATE_COMPONENT_ID.
	 */
	public static JSONArray getTemplateExtendCompIds(Long templateId) throws DataAccessException
	{
		JSONArray templateCompIds = new JSONArray();
		
		Criteria c = new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365TemplateCompVsDuplicateConfig"));
		
		Join dependantTableJoin = new Join("O365TemplateCompVsDuplicateConfig", "ADSTemplateCompExtended",
				new String[]{"TEMPLATE_COMP_UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN);
		
		selectQuery.addJoin(dependantTableJoin);
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator templateCompExtended = dataObject.getRows("ADSTemplateCompExtended");
        while (templateCompExtended.hasNext()) {
            Row r = (Row) templateCompExtended.next();
            templateCompIds.put(r.get("TEMPLATE_COMPONENT_ID"));
        }
		
		return templateCompIds;
	}
	
	/**
	 * Returns naming-format rows in the order the ids appear in formatIdList, for example "[3, 1]"
	 * yields format 3 and then format 1. Ids with no row are skipped, and a repeated id is
	 * returned twice. A non-numeric piece makes Long.parseLong throw; the error is logged and the
	 * array built so far is returned.
	 */
	public static JSONArray getFormatList(String formatIdList)
	{
		JSONArray format = new JSONArray();
		
		try
		{
			// Strips '[', ']' and all whitespace, then splits on commas. "[3, 1]" becomes the
			// string ids "3" and "1" for the IN criteria.
			Criteria c = new Criteria(Column.getColumn("ADSTemplateNamingFormats", "FORMAT_ID"), formatIdList.replaceAll("[\\[\\]\\s]", "").split(","), QueryConstants.IN);

			DataObject dO = CommonUtil.getPersistenceLite().get("ADSTemplateNamingFormats", c);
			Iterator<Row> iterator = dO.getRows("ADSTemplateNamingFormats");
			// The IN query gives no useful order, so rows are keyed by FORMAT_ID here and
			// re-emitted in the caller's order by the loop below.
			Map<Long, JSONObject> formatMap = new HashMap<>();
			
			while(iterator.hasNext())
			{
				JSONObject result = new JSONObject();
				Row row = iterator.next();

				result.put("FORMAT_ID", row.get("FORMAT_ID"));
				result.put("FORMAT_VALUE", row.get("FORMAT_VALUE"));
				result.put("FORMAT_CASE", row.get("FORMAT_CASE"));
				result.put("REMOVE_SPACE", row.get("REMOVE_SPACE"));
				result.put("TRIM_SPACES_DOTS", row.get("TRIM_SPACES_DOTS"));
				result.put("RESTRICTED_LENGTH", row.get("RESTRICTED_LENGTH"));
				result.put("REMOVE_CHARACTERS", row.get("REMOVE_CHARACTERS"));
				result.put("REMOVE_UMLAUTS", row.get("REMOVE_UMLAUTS"));

				formatMap.put((Long) row.get("FORMAT_ID"), result);
			}

			for(String idStr : formatIdList.replaceAll("[\\[\\]\\s]", "").split(","))
			{
				if(formatMap.containsKey(Long.parseLong(idStr)) )
				{
					format.put(formatMap.get(Long.parseLong(idStr)));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return format;
	}
	
	/**
	 * Returns TYPE plus one PARAM_NAME to PARAM_VALUE entry per property row of the duplicate
	 * configuration. The property table is inner-joined, so a configuration without any property
	 * rows yields an empty result and the exception below. A property literally named TYPE would
	 * overwrite the configuration type.
	 */
	public static JSONObject getDuplicateConfiguration(long preventDuplicateUniqueId) throws Exception
	{
		JSONObject preventDuplicateDetails = new JSONObject();
		Criteria c = new Criteria(Column.getColumn("O365TemplateCompVsDuplicateConfig", "UNIQUE_ID"),
				preventDuplicateUniqueId, QueryConstants.EQUAL);
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365TemplateCompVsDuplicateConfig"));
		selectQuery.addJoin(new Join("O365TemplateCompVsDuplicateConfig", "O365TemplateCompDuplicateConfigProperties",
				new String[] { "UNIQUE_ID" }, new String[] { "DUPLICATE_CONFIG_UNIQUE_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		
		if (!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow("O365TemplateCompVsDuplicateConfig");
			
			preventDuplicateDetails.put("TYPE", row.get("TYPE"));
			
			dataObject.getRows("O365TemplateCompDuplicateConfigProperties");
		
	 		Iterator templateProperties = dataObject.getRows("O365TemplateCompDuplicateConfigProperties");
	 		
	        while (templateProperties.hasNext()) 
	        {
	            Row r = (Row) templateProperties.next();
	            preventDuplicateDetails.put((String) r.get("PARAM_NAME"), r.get("PARAM_VALUE"));
	        }
		}
		else
		{
			// The exception message is a resource-bundle key, not display text; callers are
			// expected to localise it.
			throw new Exception("o365.mgmt.error_msg.template_config_not_found");
		}

		return preventDuplicateDetails;
	}
	
	/**
	 * Builds the task descriptor from one query over O365MgmtTasks left-joined to its rules, and
	 * only the first result row is used. An unknown task id returns an empty JSONObject. Any
	 * exception is logged and whatever was filled so far is returned, and the connection and data
	 * set are closed in the finally block.
	 */
	public static JSONObject getTask(Long taskId, Long userId)
	{
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		
		JSONObject result = new JSONObject();
		
		Criteria taskIdCriteria = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, QueryConstants.EQUAL);
		
		Connection connection = null;
		DataSet dataSet = null;
		
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasks"));
			
			Join dependantTableJoin = new Join("O365MgmtTasks", "O365MgmtTaskVsRules",
					new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.LEFT_JOIN);
			
			selectQuery.addJoin(dependantTableJoin);
			selectQuery.setCriteria(taskIdCriteria);
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasks", "*"));
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskVsRules", "*"));
			
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			
			if(dataSet.next())
			{
				result.put("TASK_ID", taskId);

				String taskName = dataSet.getAsString("TASK_NAME");

				result.put("TASK_NAME", taskName);
				result.put("TASK_TYPE", dataSet.getAsString("TASK_TYPE"));
				result.put("CUSTOM_DESC", dataSet.getAsString("CUSTOM_DESC"));
				result.put("IS_TEMPLATE_TASK", dataSet.getAsBoolean("IS_TEMPLATE_TASK"));
				
				result.put("UI_TYPE", dataSet.getValue("UI_TYPE"));

				// TASK_TITLE and TASK_DESC hold resource keys, so the localised text comes from
				// the user's bundle.
				result.put("TASK_TITLE", rb.getString(dataSet.getAsString("TASK_TITLE")));
				
				// For modified tasks under the management V2 feature, the key with a ".v2" suffix
				// is preferred when the bundle contains it; otherwise the plain description key is
				// used.
				if(FeatureUtil.isManagementV2FeatureEnabled() && FeatureUtil.ManagementV2FeatureHandler.isModifiedTask(taskName))
				{
					String taskDesc;

					if(rb.containsKey(dataSet.getAsString("TASK_DESC")+".v2"))
					{
						taskDesc = rb.getString(dataSet.getAsString("TASK_DESC") + ".v2");
					}
					else
					{
						taskDesc = rb.getString(dataSet.getAsString("TASK_DESC"));
					}
					result.put("TASK_DESC",taskDesc);
				}
				else
				{
					result.put("TASK_DESC", rb.getString(dataSet.getAsString("TASK_DESC")));
				}
				
				// TARGET_OBJECT_TYPE must be non-null here, because getObjectTypeDisplayName
				// upper-cases it. An unmapped type is passed through and then used as the bundle
				// key itself.
				String objectTypeDisplayName = getObjectTypeDisplayName(dataSet.getAsString("TARGET_OBJECT_TYPE"));
				
				result.put("OBJECT_TYPE_DISPLAY_NAME",rb.getString(objectTypeDisplayName));	
				// Keeps the text before the first "(" of the localised name, for example
				// "Mailbox(es)" becomes "Mailbox". A name without "(" is kept whole.
				result.put("OBJECT_TYPE_DISPLAY_NAME_WITHOUT_PLURAL",rb.getString(objectTypeDisplayName).split("\\(")[0]);
				
				result.put("OBJECT_IDENTIFIER_ATTRIB_NAME",dataSet.getAsString("OBJECT_IDENTIFIER_ATTRIB_NAME"));
				
				result.put("O365_SERVICE", dataSet.getAsString("O365_SERVICE"));
				result.put("DATA_TABLE_NAME", dataSet.getAsString("DATA_TABLE_NAME"));
				
				// The stored rule ids are resolved into Rule objects for this user; later code
				// calls validate on TASK_RULE and OPERATION_RULE entries.
				result.put("DATA_SOURCE_RULE", RuleUtil.getRuleById(dataSet.getAsLong("DATA_SOURCE_RULE"), userId));
				result.put("INPUT_VALIDATION_RULE", RuleUtil.getRuleById(dataSet.getAsLong("INPUT_VALIDATION_RULE"), userId));
				
				result.put("UI_CONTROL_DURING_EXECUTION", dataSet.getAsBoolean("UI_CONTROL_DURING_EXECUTION"));
				
				result.put("HELP_DOC", dataSet.getAsString("HELP_DOC"));
				result.put("INPUT_PREVIEW",dataSet.getAsLong("INPUT_PREVIEW"));
				// Under a non-product license that does not allow all services, a task whose
				// O365_SERVICE is not listed for the MANAGEMENT module gets a localised lSTATUS
				// message and PRODUCT_NAME. The task itself is still returned.
				if(LicenseManager.getInstance().nonProductLicense && !LicenseManager.getInstance().allowAllServices)
				{
					HashMap<String,HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
					if(!moduleVsServices.containsKey("MANAGEMENT") || !moduleVsServices.get("MANAGEMENT").contains(dataSet.getAsString("O365_SERVICE")))
					{
						result.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[] {LicenseManager.getInstance().licenseName}));
						result.put("PRODUCT_NAME", LicenseManager.getInstance().licenseName);
					}
				}

				if(dataSet.getValue("TARGET_OBJECT_TYPE") != null)
				{
					result.putOpt("TARGET_OBJECT_TYPE", dataSet.getAsString("TARGET_OBJECT_TYPE"));
				}

				if(dataSet.getValue("OBJECT_TYPE") != null)
				{
					result.putOpt("OBJECT_TYPE", dataSet.getAsString("OBJECT_TYPE"));
				}

				// Uses the task's own label key, or the default find-object key when the column is
				// null, formatted with the localised object type display name as its argument.
				result.put("OBJECT_SELECT_BOX_LABEL", rb.handleGetObject( Optional.fromNullable(
							dataSet.getAsString("OBJECT_SELECT_BOX_LABEL")).or("o365.mgmt.input.find_obj_to_modify"), new String[] {rb.getString(objectTypeDisplayName)}));
				
				// The reflective handler decides per task whether the OU filter is shown; without
				// a handler the filter is always hidden.
				if(extOUFilterHandlerMethod!=null)
				{
					result.put("SHOW_OU_FILTER",extOUFilterHandlerMethod.invoke(null, taskId));
				}
				else
				{
					result.put("SHOW_OU_FILTER", false);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"TaskUtils -> getDataSource()",e);
		}
		finally
		{
			// Closes the connection and data set on every path, including early failures where
			// either may still be null.
			DBUtil.safeClose(connection, dataSet);
		}
		
		return result;
	}
	
	/**
	 * Overwrites DATA_COLUMNS of the single input-details row with the JSON text of selectColumns.
	 */
	public static void updateDataColumns(JSONArray selectColumns,Long taskInputId) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtInputDetails");
		
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"),
				taskInputId, QueryConstants.EQUAL));

		updateQuery.setUpdateColumn("DATA_COLUMNS",selectColumns.toString());
		CommonUtil.getPersistenceLite().update(updateQuery);
	}
	
	/**
	 * Appends one {TABLE, COLUMN, PARAMETER} entry per distinct header from getHeaders. org.json
	 * drops a key put with a null value, so TABLE is absent when the task has no DATA_TABLE_NAME
	 * and COLUMN is absent when the mapping lacks that header. Header order comes from a HashSet
	 * and is unspecified.
	 */
	public static void constructDataColumn(JSONArray dataColumns, Map<String,String> attribColNameMapping, JSONObject configuration,JSONArray uiEle,Long taskId,Long userId)
	{
		try
		 {
			// Child fields that share a parent contribute only the parent name, so each logical
			// parameter produces one data column.
			String optionalHeaders[] = getHeaders(uiEle);
			
			JSONObject taskDetails = getTask(taskId,userId);
			String dataTableName = taskDetails.optString("DATA_TABLE_NAME",null);
			
			for(int i=0;i<optionalHeaders.length;i++)
			{
				String optionalHeader = optionalHeaders[i];
				JSONObject optionalObj = new JSONObject();

				optionalObj.put("TABLE", dataTableName);
				optionalObj.put("COLUMN", attribColNameMapping.get(optionalHeader));
				optionalObj.put("PARAMETER", optionalHeader);

				dataColumns.put(optionalObj);
			 }
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "InputHandlerImpl::constructDataColumn :: ", e);
		}
	}
	
	/**
	 * For each UI element, prefers EXTENDED_PROPERTIES.PARENT_PARAM_NAME and falls back to
	 * PARAM_NAME; elements with neither are skipped. The set removes duplicates, so two fields
	 * with parent "Address" yield one "Address".
	 */
	private static String[] getHeaders(JSONArray uiEle)
	{
		Set<String> set = new HashSet<>();

		for(int i=0;i<uiEle.length();i++)
		{
			JSONObject field = uiEle.getJSONObject(i);

			if(field.has("EXTENDED_PROPERTIES") && field.getJSONObject("EXTENDED_PROPERTIES").has("PARENT_PARAM_NAME"))
			{
				set.add(field.getJSONObject("EXTENDED_PROPERTIES").getString("PARENT_PARAM_NAME"));
			}
			else if(field.has("PARAM_NAME"))
			{
				set.add(field.getString("PARAM_NAME"));
			}
		}

		return set.toArray(new String[0]);
	}
	
	/**
	 * Case-insensitive mapping from object type to display-name resource key. Several types share
	 * a key, for example DELETED_USER and USER. An unknown type is returned unchanged, and a null
	 * argument throws NullPointerException.
	 */
	private static String getObjectTypeDisplayName(String targetObjectType)
	{
		String objectTypeDisplayName = null;
		
		switch(targetObjectType.toUpperCase())
		{
			case "MAILBOX" :
				objectTypeDisplayName = "o365.mgmt.input.object_type.mailboxes";
				break;
			case "MAILBOX_FOLDER" :
				objectTypeDisplayName = "o365.mgmt.input.object_type.mbx_folders";
				break;
			case "SHARED_MAILBOX" :
				objectTypeDisplayName = "o365.mgmt.input.object_type.shared_mailboxes";
				break;
			case "USER":
			case "DELETED_USER":
				objectTypeDisplayName = "o365.mgmt.input.object_type.users";
				break;
			case "USER_GROUP":
			case "USER_GROUP_SHAREPOINT_GROUP":
				objectTypeDisplayName = "o365.mgmt.input.object_type.users_groups";
				break;
			case "GROUP_MEMBERS":
				objectTypeDisplayName = "o365.mgmt.input.object_type.groups_members";
				break;
			case "GROUP":
			case "GROUP_MS_GRAPH_REPORT_TEAM":
				objectTypeDisplayName = "o365.mgmt.input.object_type.groups";
				break;
			case "MS_GRAPH_REPORT_TEAM":
				objectTypeDisplayName = "o365.mgmt.input.object_type.teams";
				break;
			case "MS_GRAPH_REPORT_TEAM_CHANNEL":
				objectTypeDisplayName = "o365.mgmt.input.object_type.team_channel";
				break;
			case "CONTACT":
				objectTypeDisplayName = "o365.mgmt.input.object_type.contacts";
				break;
			case "MOBILE_DEVICE":
				objectTypeDisplayName = "o365.mgmt.input.object_type.mobile_devices";
				break;
			case "CALENDAR":
			case "CALENDAR_FOLDER" :
				objectTypeDisplayName = "o365.mgmt.input.object_type.calendars";
				break;
			case "PUBLIC_FOLDER":
			case "MAIL_ENABLED_PUBLIC_FOLDER" :
				objectTypeDisplayName = "o365.mgmt.input.object_type.public_folders";
				break;
			case "SITE_USER":
				objectTypeDisplayName = "o365.mgmt.input.object_type.sp_sites";
				break;
			case "SHAREPOINT_GROUP":
				objectTypeDisplayName = "o365.mgmt.input.object_type.sp_groups";
				break;
			default:
				objectTypeDisplayName = targetObjectType;
				break;
		}
		
		return objectTypeDisplayName;
	}
	
	/**
	 * Attaches MODULE_DEPENDENCY to the task: the modules the operations need and whether
	 * execution must be blocked. Any failure, including a missing TASK_NAME, is logged and leaves
	 * MODULE_DEPENDENCY unset.
	 */
	public static void getModuleDetails(JSONArray opDetails, Long o365AccountId, JSONObject task)
	{
		try
		{
			JSONObject account= Office365Handler.getAccountsCache(o365AccountId);
			boolean restApiEnabled = MSRestAPIHandler.restAPIEnabled(account.optString("AZURE_AD_APP_STATUS"));
			List<SessionType> modules = getModules(opDetails);
			task.put("O365_ACCOUNT", account.optString("O365_ACCOUNT", null));
			// Stays false in this method, so checkModules never takes its MSOL-only message branch
			// when called from here.
			boolean msolOnlyOperationIncluded = false;
			boolean restrictOnRestApiDisabled = false;
			for(int i=0;i<opDetails.length();i++)
			{
				JSONObject obj = opDetails.getJSONObject(i);
				String operationName = obj.optString("OPERATION_NAME");
				// These operation names are blocked outright when the REST API is disabled,
				// through the restrictOnRestApiDisabled input of checkModules.
				if("ASSIGN_LICENSE".equals(operationName) || "REMOVE_LICENSE".equals(operationName) ||
					"MODIFY_LICENSE".equals(operationName) || "REMOVE_ALL_LICENSE".equals(operationName) ||
						"REPLACE_ALL_LICENSE".equals(operationName) || "REMOVE_UNIFIEDGROUP".equals(operationName) ||
							"REMOVE_AZUREAD_GROUP".equals(operationName) || "REMOVE_DISTRIBUTIONGROUP".equals(operationName))
				{
					restrictOnRestApiDisabled = true;
				}
			}
			JSONObject moduleDependency = checkModules(modules,restApiEnabled,msolOnlyOperationIncluded,account,isCBABasedTask(opDetails),restrictOnRestApiDisabled,task.getString("TASK_NAME"));
			task.put("MODULE_DEPENDENCY",moduleDependency);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting Required Modules in TaskUtils : ",e);
		}
	}
	
	/**
	 * Returns true as soon as any sub-operation's REST request uses a CBAAppCredential token
	 * class. Operations without SUB_OPERATION_DETAILS are skipped, and errors yield false.
	 */
	private static boolean isCBABasedTask(JSONArray opDetails) {
		try
		{
			for(int i=0;i<opDetails.length();i++)
			{
				JSONObject obj = opDetails.getJSONObject(i);
				
				JSONArray subOps = obj.optJSONArray("SUB_OPERATION_DETAILS");
				
				if(subOps!=null) {
					for(int itr=0;itr<subOps.length();itr++)
					{
						JSONObject op = subOps.getJSONObject(itr);
						if(op.has("REST_API_REQUEST")) 
						{
							// REST_API_REQUEST holds the RestAPIRequest object stored by
							// getRestAPIInformation, not JSON, so it is cast directly.
							RestAPIRequest request = (RestAPIRequest) op.get("REST_API_REQUEST");
							if(request.getTokenClass() instanceof CBAAppCredential) {
								return true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting Required Modules in TaskUtils : ",e);
		}
		return false;
	}

	/**
	 * Lists the selectable data sources for a task, ordered by PRIORITY, each with its
	 * configurations built by a reflectively created DataSourceConfig handler. Returns null when
	 * no data source type remains after filtering. SELECTED_DATA_SOURCE is the last IS_DEFAULT row
	 * in priority order, or the first listed type when none is marked default.
	 */
	public static JSONObject getDataSourcesForTask(Long taskId, Long userId, Long accountId, ADSResourceBundle rb) throws Exception
	{
		JSONObject dataSources = new JSONObject();
		JSONArray dataSourceTypes = new JSONArray();
		JSONObject configuration = new JSONObject();
		
		List<String> tables = new ArrayList<>();
		List<String> configTables = new ArrayList<>();
		// These five tables are also listed as optional for the configuration lookup, while the
		// task mapping, configuration and type tables are always required.
		List<String> optionalConfigTables = new ArrayList<>();
		
		tables.add("O365MgmtTaskVsDataSource");
		tables.add("O365DataSourceTypes");
		
		configTables.add("O365MgmtTaskVsDataSourceConfig");
		configTables.add("O365DataSourceConfig");
		configTables.add("O365ReportDataSource");
		configTables.add("O365ReportDataSourceColumn");
		configTables.add("O365ReportDataSourceVsFilterRule");
		configTables.add("O365FileDataSource");
		configTables.add("O365ThirdPartyDataSource");
		configTables.add("O365DataSourceTypes");
		
		optionalConfigTables.add("O365ReportDataSource");
		optionalConfigTables.add("O365ReportDataSourceColumn");
		optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
		optionalConfigTables.add("O365FileDataSource");
		optionalConfigTables.add("O365ThirdPartyDataSource");
		
		Persistence persistence = CommonUtil.getPersistence();
		
		HashSet<Long> restrictedDataSources = new HashSet<>();
		
		// Without a user there is no delegation filter; with one, the data sources this technician
		// is restricted from for the account are excluded by UNIQUE_ID.
		if(userId != null)
		{
			restrictedDataSources = HDTAuthObject.getHDTAuthObject(userId).getDelegatedTaskDataSources(accountId);
		}
		
		// Besides delegation, rows of the DB data source type are always excluded from this list.
		DataObject dO = persistence.get(tables, 
				new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"), taskId, QueryConstants.EQUAL)
						.and(Column.getColumn("O365MgmtTaskVsDataSource", "UNIQUE_ID"), restrictedDataSources.toArray(), QueryConstants.NOT_IN)
						.and(new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "DATA_SOURCE_TYPE"), DataSourceConstants.DataSourceType.DB.getDataSourceType(), QueryConstants.NOT_EQUAL)));

		Criteria configCrit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, QueryConstants.EQUAL);
		DataObject configDO = persistence.get(configTables, optionalConfigTables, configCrit);

		dO.sortRows("O365MgmtTaskVsDataSource", new SortColumn[] {new SortColumn("O365MgmtTaskVsDataSource", "PRIORITY", true)});
		Iterator<Row> itr = dO.getRows("O365MgmtTaskVsDataSource");

		while(itr.hasNext())
		{
			Row r = itr.next();
			Row r1 = dO.getRow("O365DataSourceTypes", new Criteria(Column.getColumn("O365DataSourceTypes", "DATA_SOURCE_TYPE"), r.get("DATA_SOURCE_TYPE"), QueryConstants.EQUAL));
			JSONObject dataSourceType = new JSONObject();
			
			dataSourceType.put("CLIENT_VALUE", rb.getString((String) r1.get("DISPLAY_NAME")));
			dataSourceType.put("SERVER_VALUE", r1.get("NAME"));
			
			// IS_DEFAULT is unboxed here, so a null value in that column would throw and abort the
			// whole call.
			if((Boolean) r.get("IS_DEFAULT"))
			{
				dataSources.put("SELECTED_DATA_SOURCE", r1.get("NAME"));
			}
			
			// Configuration rows are re-sorted by PRIORITY and then filtered to the current data
			// source type, so each type's CONFIGURATIONS array follows configuration priority.
			configDO.sortRows("O365MgmtTaskVsDataSourceConfig",  new SortColumn[] {new SortColumn(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "PRIORITY"), true)});
			Iterator<Row> iterator = configDO.getRows("O365MgmtTaskVsDataSourceConfig", 
					new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), r1.get("DATA_SOURCE_TYPE"), QueryConstants.EQUAL));
			
			JSONObject configObj = new JSONObject();
			JSONArray configs = new JSONArray();
			
			while(iterator.hasNext())
			{
				Row taskVsConfigRow = iterator.next();
				Row configRow = configDO.getRow("O365DataSourceConfig", taskVsConfigRow);

				// A configuration-level HANDLER_CLASS overrides the type-level one, so one data
				// source type can use different handlers per configuration.
				String implClassName = (String) ((configRow.get("HANDLER_CLASS") != null) ? configRow.get("HANDLER_CLASS") : r1.get("HANDLER_CLASS"));
				
				// The handler class needs a public constructor taking exactly an
				// ADSResourceBundle; otherwise reflection throws and the exception propagates to
				// the caller.
				DataSourceConfig dataSourceConfig =  (DataSourceConfig)Class.forName(implClassName)
						.getConstructor(new Class[] {ADSResourceBundle.class}).newInstance(new Object[] {rb});

				// The handler receives only the slice of configDO related to this configuration
				// row. CONFIG_NAME and STYLE_CLASS are added only when non-null, because putOpt
				// skips nulls.
				JSONObject config = dataSourceConfig.getConfiguration(configDO.getDataObject(configTables, configRow)).put("HANDLER_CLASS", implClassName);
				config.putOpt("CONFIG_NAME", taskVsConfigRow.get("TITLE"));
				config.putOpt("STYLE_CLASS", taskVsConfigRow.get("STYLE_CLASS"));
				configs.put(config);
			}
			
			configObj.put("DISPLAY_NAME", r1.get("DISPLAY_NAME"));
			configObj.put("NAME", r1.get("NAME"));
			configObj.put("CONFIGURATIONS", configs);

			configuration.put((String) r1.get("NAME"), configObj);
			dataSourceTypes.put(dataSourceType);
		}
		
		// With one or more types, the result holds the selection, the type list (SERVER_VALUE
		// name, CLIENT_VALUE localised name) and configurations keyed by type NAME.
		if(dataSourceTypes.length()>0)
		{
			if(!dataSources.has("SELECTED_DATA_SOURCE"))
			{
				dataSources.put("SELECTED_DATA_SOURCE", dataSourceTypes.getJSONObject(0).optString("SERVER_VALUE", null));
			}

			dataSources.put("DATA_SOURCE_TYPE", dataSourceTypes);
			dataSources.put("DATA_SOURCE_CONFIGURATION", configuration);

			return dataSources;
		}

		return null;
	}

	/**
	 * Fetches the task's CSV-type configuration and, when a file data source row exists, builds it
	 * through FileConfigImpl from the whole fetched object; otherwise returns null.
	 */
	public static JSONObject getCSVDataSourceForTask(Long taskId) throws Exception
	{
		List<String> configTables = new ArrayList<>();

		configTables.add("O365MgmtTaskVsDataSourceConfig");
		configTables.add("O365DataSourceConfig");
		configTables.add("O365DataSourceTypes");
		configTables.add("O365FileDataSource");

		// Indexes 0, 1 and 3 refer to the mapping, configuration and file tables in the order they
		// were added above, so reordering the adds would break these criteria.
		Criteria configCrit = new Criteria(Column.getColumn(configTables.get(0), "TASK_ID"), taskId, QueryConstants.EQUAL);

		configCrit = configCrit.and(new Criteria(Column.getColumn(configTables.get(1), "DATA_SOURCE_TYPE"), DataSourceConstants.DataSourceType.CSV.getDataSourceType(), QueryConstants.EQUAL));

		DataObject configDO = CommonUtil.getPersistenceLite().get(configTables, configCrit);

		if(configDO.size(configTables.get(3)) > 0)
		{
			FileConfigImpl fileDataSourceConfig = new FileConfigImpl();
			return fileDataSourceConfig.getConfiguration(configDO);
		}

		return null;
	}

	/**
	 * Collects the distinct session types named by MODULE across all sub-operations, in first-seen
	 * order. Sub-operations without MODULE are skipped, and every operation must carry a
	 * SUB_OPERATION_DETAILS array or a JSONException is thrown.
	 */
	public static List<SessionType> getModules(JSONArray opDetails) throws Exception
	{
		List<SessionType> modules = new ArrayList<>();

		for(int i = 0; i < opDetails.length(); i++)
		{
			JSONArray executionDetails = opDetails.getJSONObject(i).getJSONArray("SUB_OPERATION_DETAILS");

			for(int j=0;j<executionDetails.length();j++)
			{
				if(executionDetails.getJSONObject(j).has("MODULE"))
				{
					// REST sub-operations carry MODULE 4, which getRestAPIInformation sets, so
					// they contribute whatever session type 4 maps to.
					SessionType module = SessionType.getSessionType(executionDetails.getJSONObject(j).optInt("MODULE"));

					if(!modules.contains(module))
					{
						modules.add(module);
					}
				}
			}
		}

		return modules;
	}

	/**
	 * Checks that at least one listed module can actually run and returns the list without
	 * RESTAPI. An empty list is returned unchanged. Example: [MSOL, RESTAPI] with no MSOL module
	 * installed returns [MSOL], because RESTAPI counts as usable; [MSOL] alone throws with the
	 * MSOL-not-installed message.
	 */
	public static List<SessionType> getRequiredModules(List<SessionType> modules) throws IllegalStateException
	{
		ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
		boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
		boolean hasAzureADModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");

		boolean hasModule = false;
		// The empty case returns before any environment check, so a task with no modules is never
		// rejected here.
		if(modules.isEmpty())
		{
			return modules;
		}
		
		for(SessionType module: modules)
		{
			hasModule = hasModule || module.equals(SessionType.EXCHANGE) || (module.equals(SessionType.MSOL) && hasMsolModule)
																		||  (module.equals(SessionType.AZURE) && hasAzureADModule);
		}

		// Removes RESTAPI from the caller's own list, not a copy. Only the first occurrence is
		// removed, which is enough for lists from getModules because they hold no duplicates.
		if (modules.remove(SessionType.RESTAPI))
		{
			hasModule = true;
		}

		// When nothing is usable, the localised message names the most specific cause: MSOL first,
		// then AZURE, otherwise REST API disabled.
		if(!hasModule)
		{
			String key = null;

			if(modules.contains(SessionType.MSOL))
			{
				key = "o365.admin.office_365_settings.msol_not_installed_affect";
			}
			else if(modules.contains(SessionType.AZURE))
			{
				key = "o365.reports.no_azuread_module";
			}
			else
			{
				key = "o365.admin.sch_rep.restapi_disabled";
			}

			throw new IllegalStateException(resourceBundle.getString(key));
		}

		return modules;

	}

	/**
	 * Produces DEPENDENCY_ERRORS entries of {MESSAGE key, MODULE} and a BLOCK_EXECUTION flag. The
	 * REST-not-enabled error is added at most once, guarded by restApiErrorAdded. Example: modules
	 * [EXCHANGE, MSOL] with no MSOL module and REST disabled give one REST error; 1 error for 2
	 * modules does not block unless the REST restriction flag applies.
	 */
	public static JSONObject checkModules(List<SessionType> modules, boolean restApiEnabled, boolean msolOnlyOperationIncluded, JSONObject account, boolean isCBABasedTask, boolean restrictOnRestApiDisabled, String taskName)
	{
		boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
		boolean hasAzureADModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");

		JSONObject moduleDependency = new JSONObject();
		JSONArray moduleErrors = new JSONArray();

		int errors = 0;
		boolean restApiErrorAdded = false;
		boolean serviceAccountNotConfigured = false;
		boolean certificateNotConfigured = false;

		for(SessionType module: modules)
		{
			String key = null;

			// Without an installed MSOL module, the MSOL-only case reports MSOL itself. Otherwise
			// the module is reported as RESTAPI with the REST key, but only while REST is
			// disabled.
			if(module.equals(SessionType.MSOL) && !hasMsolModule)
			{
				if(msolOnlyOperationIncluded)
				{
					key = "o365.admin.office_365_settings.msol_not_installed_affect";
				}

				else if(!restApiErrorAdded && !restApiEnabled)
				{
					restApiErrorAdded = true;
					module = SessionType.RESTAPI;
					key = "o365.rest_api.not_enabled";
				}
			}

			// AZURE without the AzureAD module is also reported with the REST-not-enabled key
			// under the RESTAPI module name. The guard keeps it from duplicating an error already
			// added for MSOL.
			if(!restApiErrorAdded && ((module.equals(SessionType.RESTAPI) && !restApiEnabled) 
					|| (module.equals(SessionType.AZURE) && !hasAzureADModule)))
			{
				restApiErrorAdded = true;
				module = SessionType.RESTAPI;
				key = "o365.rest_api.not_enabled";
			}
			
			if(key != null)
			{
				JSONObject o = new JSONObject();
				o.put("MESSAGE", key);
				o.put("MODULE", module.toString());
				moduleErrors.put(o);
				errors++;
			}
		}
		
		// A certificate-based task with REST enabled needs APPLICATION_CERTIFICATE in the
		// account's REST cache. This error is not counted in errors, but it always forces
		// blocking.
		if(restApiEnabled && isCBABasedTask) {
			JSONObject restApiCache = MSRestAPIHandler.getRestApiCache(account.optLong("O365_ACCOUNT_ID"));	
			if(!restApiCache.has("APPLICATION_CERTIFICATE")) {
				certificateNotConfigured = true;
				JSONObject o = new JSONObject();
				o.put("MESSAGE", "o365.rest_api.certificate_not_configured");
				o.put("MODULE", "RESTAPI");
				moduleErrors.put(o);
			}
		}
		
		// Blocks when a certificate is missing, when every module produced an error, or when a
		// restricted operation meets a disabled REST API. An empty module list gives 0 == 0 and
		// therefore blocks.
		moduleDependency.put("BLOCK_EXECUTION",(certificateNotConfigured || serviceAccountNotConfigured || (errors==modules.size()) || (restrictOnRestApiDisabled && !restApiEnabled) ? true : false) );
		moduleDependency.put("DEPENDENCY_ERRORS", moduleErrors);

		return moduleDependency;
	}
	
	/**
	 * Overloads that fetch all operations (not only delayed ones) without a user, or with one,
	 * through the four-argument form.
	 */
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId)
	{
		return getOperationDetailsForTask(taskId, accountId, false, null);
	}
	
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId, Long userId)
	{
		return getOperationDetailsForTask(taskId, accountId, false,userId);
	}
	
	/**
	 * Translates a template component client value to its server value, caching per account. A
	 * null input or any failure yields null, with the failure logged. A value found neither in
	 * ADSTemplateCompDefaultValues nor in the label list is not cached, so each later call repeats
	 * the lookup.
	 */
	public static Object getServerValue(Object clientValue, Long accountId)
	{
		Object object = null;

		if (clientValue != null)
		{
			try {
				// On a cache hit no database or REST call is made.
				if (tempComponentDefaultServerValues.containsKey(accountId) && tempComponentDefaultServerValues.get(accountId).containsKey(clientValue))
				{
					HashMap defaultValues = tempComponentDefaultServerValues.get(accountId);

					object = defaultValues.get(clientValue);
				}
				else
				{
					// Reuses the account's existing map so earlier entries survive; the map is
					// stored back at the end, which also registers a new account's map.
					HashMap<Object, Object> defaultValues = tempComponentDefaultServerValues.get(accountId) != null ? tempComponentDefaultServerValues.get(accountId) : new HashMap<>();

					DataObject adsTemplateDefaultValues = CommonUtil.getPersistence().get("ADSTemplateCompDefaultValues",
							new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "CLIENT_VALUE"), clientValue,
									QueryConstants.EQUAL));

					// When the table has no row for this value, the account's SharePoint
					// sensitivity label list is loaded through MSRestAPIHandler, and every label
					// name is cached against its id, with an empty id when id is missing.
					if (adsTemplateDefaultValues.isEmpty())
					{
						JSONArray jsonArray = MSRestAPIHandler.getSPSensitiveLableValueList(accountId);

						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject temp = jsonArray.getJSONObject(i);
							defaultValues.put(temp.optString("name"), temp.optString("id",""));
						}
					}
					else
					{
						// Only one row is taken, so if several rows share a client value, one of
						// their server values is used.
						Row row = adsTemplateDefaultValues.getRow("ADSTemplateCompDefaultValues");

						defaultValues.put(clientValue, row.get("SERVER_VALUE"));
					}

					if (defaultValues.containsKey(clientValue))
					{
						object = defaultValues.get(clientValue);
					}

					// The cache is updated even when the lookup found nothing, so label entries
					// loaded as a side effect are kept.
					tempComponentDefaultServerValues.put(accountId, defaultValues);	
				}	
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage());
			}

		}
		return object;
	}
	
	/**
	 * Mirror of getServerValue: server value to client value, with label ids mapped to names and
	 * the same per-account caching.
	 */
	public static Object getClientValue(Object serverValue, Long accountId)
	{		
		Object object = null;

		if (serverValue != null)
		{
			try {
				if (tempComponentDefaultClientValues.containsKey(accountId) && tempComponentDefaultClientValues.get(accountId).containsKey(serverValue))
				{
					HashMap defaultValues = tempComponentDefaultClientValues.get(accountId);

					object = defaultValues.get(serverValue);
				}
				else
				{
					HashMap<Object, Object> defaultValues = tempComponentDefaultClientValues.get(accountId) != null ? tempComponentDefaultClientValues.get(accountId) : new HashMap<>();

					DataObject adsTemplateDefaultValues = CommonUtil.getPersistence().get("ADSTemplateCompDefaultValues",
							new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), serverValue,
									QueryConstants.EQUAL));

					if (adsTemplateDefaultValues.isEmpty())
					{
						JSONArray jsonArray = MSRestAPIHandler.getSPSensitiveLableValueList(accountId);

						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject temp = jsonArray.getJSONObject(i);
							defaultValues.put(temp.optString("id",""),temp.optString("name"));
						}
					}
					else
					{
						Row row = adsTemplateDefaultValues.getRow("ADSTemplateCompDefaultValues");

						defaultValues.put(serverValue, row.get("CLIENT_VALUE"));
					}

					if (defaultValues.containsKey(serverValue))
					{
						object = defaultValues.get(serverValue);
					}

					tempComponentDefaultClientValues.put(accountId, defaultValues);	
				}	
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage());
			}

		}
		return object;
	}
	
	/**
	 * Builds the task criteria, narrowed to DELAY_OPERATION rows when requested, and delegates to
	 * the criteria-based query. delayOperationsOnly is unboxed, so it must not be null.
	 */
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId, Boolean delayOperationsOnly, Long userId)
	{
		Criteria taskVsOpnsCrit = new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId, QueryConstants.EQUAL);
		
		// Lets a caller rebuild only the operations flagged to run later.
		if(delayOperationsOnly)
		{
			taskVsOpnsCrit = taskVsOpnsCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "DELAY_OPERATION"), true, QueryConstants.EQUAL));
		}
		
		logger.log(Level.INFO,taskVsOpnsCrit.toString());
		
		return getOperationDetailsForTask(taskVsOpnsCrit, accountId, userId);
	}
	
	/**
	 * Runs one joined query for operations, their cmdlet and REST mappings, and URL paths, then
	 * builds one entry per operation. For each operation, validateApplicationScopeForOperation
	 * picks METHOD RESTAPI or CMDLET, and SUB_OPERATION_DETAILS comes from that method's tables.
	 * Operations without sub-operations for the chosen method are dropped. Any exception is logged
	 * and null is returned, not an empty array.
	 */
	private static JSONArray getOperationDetailsForTask(Criteria taskCrit, Long accountId, Long userId)
	{
		try
		{
			JSONArray operationsForTask = new JSONArray();

			SelectQuery operationSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskVsOperations"));
			operationSelectQuery.setCriteria(taskCrit);

			// Added to order operations according to the priority
			SortColumn operationPrioritySortColumn = new SortColumn(Column.getColumn("O365MgmtTaskVsOperations", "OPERATION_PRIORITY"), true);
			operationSelectQuery.addSortColumn(operationPrioritySortColumn);

			operationSelectQuery.addJoin(new Join("O365MgmtTaskVsOperations", "O365MgmtOperations",
					new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN));

			operationSelectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationsVsCmdlets",
					new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.LEFT_JOIN));
			
			operationSelectQuery.addJoin(new Join("O365MgmtOperationsVsCmdlets", "O365MgmtCmdlets",
					new String[] { "MGMT_CMDLET_ID" }, new String[] { "UNIQUE_ID" }, Join.LEFT_JOIN));

			operationSelectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationVsRestAPIs",
					new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.LEFT_JOIN));
			
			operationSelectQuery.addJoin(new Join("O365MgmtOperationVsRestAPIs", "O312KilbOinaDPPt",
					new String[] { "MGMT_REST_API_ID" }, new String[] { "UNIQUE_ID" }, Join.LEFT_JOIN));

			operationSelectQuery.addJoin(new Join("O365MgmtCmdlets", "O365Cmdlets", new String[] { "CMDLET_ID" },
					new String[] { "CMDLET_ID" }, Join.LEFT_JOIN));

			// Matches either the main or the leading URL path id, so a REST API row brings in both
			// of its URL paths.
			Criteria joinCrit = (new Criteria(Column.getColumn("O312KilbOinaDPPt", "REST_API_URL_PATH_ID"), Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("O312KilbOinaDPPt", "REST_API_LEADING_URL_PATH_ID"), Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), QueryConstants.EQUAL));
			
			operationSelectQuery.addJoin(new Join("O365MgmtOperationVsRestAPIs", "O365RestAPIURLPaths", joinCrit, Join.LEFT_JOIN));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskVsOperations", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperations", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsCmdlets", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtCmdlets", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365Cmdlets", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationVsRestAPIs", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O312KilbOinaDPPt", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLPaths", "*"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO,"Mgmt Task vs Operation Query -> " + relationalAPI.getSelectSQL(operationSelectQuery));
			DataObject dO = CommonUtil.getPersistenceLite().get(operationSelectQuery);
			// The application's granted scopes and roles are read once per call and reused for
			// every operation.
			JSONObject appPermissions = MSRestAPIHandler.getScopesOwnedByAppication(MSRestAPIHandler.getRestApiCache(accountId));

			if (!dO.isEmpty())
			{
				Iterator<Row> operations = dO.getRows("O365MgmtTaskVsOperations");

				while (operations.hasNext())
				{
					JSONObject currRow = new JSONObject();
					Row operation = operations.next();
					// OPERATION_ID is read as a Long because the following criteria and the scope
					// check compare it against Long columns.
					Long operationId = (Long) operation.get("OPERATION_ID");
					currRow.put("OPERATION_ID", operation.get("OPERATION_ID"));
					currRow.put("TASK_RULE", RuleUtil.getRuleById((Long) operation.get("RULE_ID")));
					currRow.put("IS_MANDATORY", operation.get("IS_MANDATORY"));
					currRow.put("TASK_ID", operation.get("TASK_ID"));
					currRow.put("DELAY_OPERATION", operation.get("DELAY_OPERATION"));
					Row operationRow = dO.getRow("O365MgmtOperations",
							new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
					currRow.put("OPERATION_TITLE", operationRow.get("OPERATION_TITLE"));
					currRow.put("OPERATION_NAME", operationRow.get("OPERATION_NAME"));
					currRow.put("OPERATION_CATEGORY", operationRow.get("OPERATION_CATEGORY"));
					// true routes the operation through the REST API tables; false routes it
					// through the cmdlet tables.
					boolean scope = validateApplicationScopeForOperation(operationId, appPermissions);
					currRow.put("SUB_OPERATION_DETAILS", getSubOperationDetails(dO, operationId, accountId, (scope ? "RESTAPI" : "CMDLET"),userId));
					currRow.put("METHOD", (scope ? "RESTAPI" : "CMDLET"));

					// An operation whose chosen method has no mapped sub-operations is left out of
					// the result entirely.
					if(currRow.getJSONArray("SUB_OPERATION_DETAILS").length()>0)
						operationsForTask.put(currRow); // adding operations vs execution details to the response array
				}
			}
			return operationsForTask; // return operations array for the task
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,"Get Operations for Task -> ",e);
		}
		return null;
	}
	
	/**
	 * Reads the sub-operation rows for one operation from the already fetched DataObject, so no
	 * new query is run. Rows come in mapping PRIORITY order. Each entry carries its rules,
	 * mandatory flag and type, plus either cmdlet details or a REST request.
	 */
	private static JSONArray getSubOperationDetails(DataObject dO, Long operationId, Long accountId, String method, Long userId) throws Exception
	{
		JSONObject tableObj = getTableObject(method);

		String operationMap = tableObj.optString("OPERATION_MAP_TABLE", null);
		String executionTable = tableObj.optString("SUB_OPERATION_TABLE", null);

		JSONArray executionDetails = new JSONArray();
		
		// Sorting the shared DataObject affects later readers of this table, but each operation
		// re-sorts the same way before reading.
		dO.sortRows(operationMap, new SortColumn[] {new SortColumn(Column.getColumn(operationMap, "PRIORITY"), true)});
		Iterator<Row> rows = dO.getRows(operationMap,
				new Criteria(Column.getColumn(operationMap, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
		
		while(rows.hasNext())
		{
			JSONObject currRow = new JSONObject(); // creating Operation details object for each row fetched from Database
			Row subOperation = rows.next();
			// The sub-operation id comes from the mapping column named by getTableObject:
			// MGMT_CMDLET_ID or MGMT_REST_API_ID.
			Long subOperationId = (Long) subOperation.get(tableObj.optString("OPERATION_MAP_COLUMN", null));
			currRow.put("OPERATION_RULE", RuleUtil.getRuleById((Long) subOperation.get("OPERATION_RULE")));
			currRow.put("IS_MANDATORY", subOperation.get("IS_MANDATORY"));
			currRow.put("SUB_OPERATION_ID", subOperationId);
			
			// subOperation now refers to the execution-table row (O365MgmtCmdlets or
			// O312KilbOinaDPPt) found by UNIQUE_ID.
			subOperation = dO.getRow(executionTable,
					new Criteria(Column.getColumn(executionTable, tableObj.optString("SUB_OPERATION_COLUMN", null)), subOperationId,
							QueryConstants.EQUAL));
			
			currRow.put("TYPE", subOperation.get("TYPE"));
			currRow.put("SUB_OPERATION_IMPLEMENTATION_CLASS" , subOperation.get("SUB_OPERATION_IMPLEMENTATION_CLASS"));
			currRow.put("VALUE_RULE", RuleUtil.getRuleById((Long) subOperation.get("VALUE_RULE"),userId));
			currRow.put("AVAILABILITY_RULE", RuleUtil.getRuleById((Long) subOperation.get("AVAILABILITY_RULE"),userId));

			// Cmdlet entries get CMDLET, IS_DEFAULT_APPEND and MODULE; REST entries get
			// REST_API_REQUEST and MODULE 4.
			if ("CMDLET".equals(method))
			{
				getCmdletInformation(currRow, subOperationId, dO);
			}
			else
			{
				getRestAPIInformation(currRow, dO, subOperationId, accountId);
			}

			executionDetails.put(currRow);
		}

		return executionDetails;
	}
	
	/**
	 * Decides whether an operation uses the REST API. Example: an operation mapped only to cmdlets
	 * whose scopes do not match returns false (CMDLET). An operation with no mappings at all
	 * returns true and is later dropped for having no sub-operations. Exceptions are logged and
	 * the current result is returned.
	 */
	private static boolean validateApplicationScopeForOperation(Long operationId, JSONObject appPermissions)
	{
		boolean result = false;
		try
		{
			if(appPermissions!=null)
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOperationVsRestAPIs"));
				
				selectQuery.addJoin(new Join("O365MgmtOperationVsRestAPIs", "O312KilbOinaDPPt",
						new String[] { "MGMT_REST_API_ID" }, new String[] { "UNIQUE_ID" }, Join.LEFT_JOIN));
				
				Criteria joinCrit = (new Criteria(Column.getColumn("O312KilbOinaDPPt", "REST_API_URL_PATH_ID"), Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("O312KilbOinaDPPt", "REST_API_LEADING_URL_PATH_ID"), Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), QueryConstants.EQUAL));
				selectQuery.addJoin(new Join("O312KilbOinaDPPt", "O365RestAPIURLPaths", joinCrit, Join.LEFT_JOIN));
				selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtOperationVsRestAPIs", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
				selectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLPaths", "*"));
				
				DataObject dO = CommonUtil.getPersistenceLite().get(selectQuery);
				if(!dO.isEmpty())
				{
					// Only URL paths with a PERMISSIONS JSON are considered. Each path that has
					// SCOPE overwrites result, so the outcome is that of the last such path
					// checked.
					Iterator<Row> urls = dO.getRows("O365RestAPIURLPaths", new Criteria(Column.getColumn("O365RestAPIURLPaths", "PERMISSIONS"), null, QueryConstants.NOT_EQUAL));
					while(urls.hasNext())
					{
						Row url = urls.next();
						JSONObject requiredPermissions = new JSONObject((String)url.get("PERMISSIONS"));
						if(requiredPermissions.has("SCOPE"))
						{
							// Scopes are split on commas without trimming, so "a,b" yields "a" and
							// "b" while "a, b" yields " b". Any single common entry with the
							// application's SCOPE list is enough.
							result = !Collections.disjoint(Arrays.asList(requiredPermissions.optString("SCOPE",null).split(",")),(List<String>)appPermissions.get("SCOPE"));
						}
						// A ROLE requirement is checked only when the scope check passed, and it
						// needs at least one role in common with the application's roles.
						if(result && requiredPermissions.has("ROLE"))
						{
							result = !Collections.disjoint(Arrays.asList(requiredPermissions.optString("ROLE",null).split(",")),(List<String>)appPermissions.get("ROLE"));
						}
					}
				}
			}
			
			// When the scope check fails, the operation still uses REST if it has no cmdlet
			// mapping or has any REST API mapping; only operations with cmdlets and no REST
			// mapping stay false.
			if(!result)
			{
				DataObject dO = CommonUtil.getPersistenceLite().get("O365MgmtOperationsVsCmdlets", new Criteria(Column.getColumn("O365MgmtOperationsVsCmdlets", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
				if(dO.isEmpty())
				{	
					result = true;
				}

				DataObject dO1 = CommonUtil.getPersistenceLite().get("O365MgmtOperationVsRestAPIs", new Criteria(Column.getColumn("O365MgmtOperationVsRestAPIs", "OPERATION_ID"), operationId, QueryConstants.EQUAL));

				if(!dO1.isEmpty())
				{
					result = true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"TaskUtils -> validateApplicationScopeForOperation : ",e);
		}

		return result;
	}

	/**
	 * Returns the single O365MgmtInputDetails row as JSON. A missing row throws, so callers such
	 * as getTaskObject fail rather than run without input details.
	 */
	public static JSONObject getTaskInputDetail(Long taskInputId) throws Exception
	{
		DataObject taskExecutionDetails = CommonUtil.getPersistence()
				.get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
		
		if(taskExecutionDetails.isEmpty())
		{
			throw new Exception("Task Execution details is Empty");
		}
		
		Row row = taskExecutionDetails.getRow("O365MgmtInputDetails");
		
		return DBUtil.rowToJson(row);
	}

	public static JSONObject getTaskExecutionDetail(Long taskExecutionId) throws Exception
	{
		DataObject taskExecutionDetails = CommonUtil.getPersistence()
				.get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));

		if(taskExecutionDetails.isEmpty())
		{
			throw new Exception("Task Execution details is Empty");
		}

		Row row = taskExecutionDetails.getRow("O365TaskExecutionDetails");
		
		return DBUtil.rowToJson(row);
	}
	
	/**
	 * True for a null value or a String that is blank after trimming. Non-string values are never
	 * treated as empty. Null arguments throw through Preconditions.
	 */
	public static boolean isNullOrEmpty(DataSet dataSet, String column) throws SQLException
	{
		Preconditions.checkNotNull(dataSet);		
		Preconditions.checkNotNull(column);
		
		return dataSet.getValue(column)==null || 
				(dataSet.getValue(column) instanceof String && ((String) dataSet.getValue(column)).trim().isEmpty());
	}
	
	/**
	 * Deletes on a new thread per call and returns at once, so the row may still exist when the
	 * caller continues, and callers never see the outcome.
	 */
	public static void deleteTaskExecutionDetails(Long taskExeId) 
	{
		
		Thread deleteTaskExeThread = new Thread(new Runnable() 
		{
			
			@Override
			public void run()
			{
				DeleteQuery deleteCSVDetails = new DeleteQueryImpl("O365TaskExecutionDetails");
				Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExeId, QueryConstants.EQUAL);
				deleteCSVDetails.setCriteria(criteria);
				DBUtil.deleteRows(deleteCSVDetails);
			}
		});
		deleteTaskExeThread.start();	
	}

	/**
	 * Returns null when no task has this name or the lookup fails; either case raises an exception
	 * that is caught and logged here.
	 */
	public static Long getTaskId(String taskName)
	{
		DataObject dataObj = null;
		Long taskId = null;

		try
		{
			dataObj = CommonUtil.getPersistence().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), taskName, QueryConstants.EQUAL));
			Row taskRow = dataObj.getFirstRow("O365MgmtTasks");
			taskId = (Long) taskRow.get("TASK_ID");
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}

		return taskId;
	}

	/**
	 * Groups every operation by OPERATION_CATEGORY. CATEGORIES lists each category once in
	 * first-seen order, using the raw category for both values, and OPERATIONS maps each category
	 * to its {SERVER_VALUE id, CLIENT_VALUE title} list. On failure the partly filled object is
	 * returned.
	 */
	public static JSONObject getOperationsAndCategories()
	{
		JSONObject operationsAndCategories = new JSONObject();
		JSONObject operations = new JSONObject();
		JSONArray categories = new JSONArray();

		try
		{
			Persistence persistence = CommonUtil.getPersistence();

			DataObject tasksDO = persistence.get("O365MgmtOperations", (Criteria) null);

			Iterator<Row> rows = tasksDO.getRows("O365MgmtOperations");
			
			List<String> categ = new ArrayList<>();

			while(rows.hasNext())
			{
				Row r = rows.next();

				JSONObject category = new JSONObject();
				
				// The list keeps categories unique; the JSON object below creates each group on
				// first use.
				if(!categ.contains((String) r.get("OPERATION_CATEGORY")))
				{
					category.put("SERVER_VALUE", r.get("OPERATION_CATEGORY"));
					category.put("CLIENT_VALUE", r.get("OPERATION_CATEGORY"));

					categories.put(category);
					categ.add((String) r.get("OPERATION_CATEGORY"));
				}

				JSONObject operation = new JSONObject();

				operation.put("SERVER_VALUE", (Long) r.get("OPERATION_ID"));
				operation.put("CLIENT_VALUE", (String) r.get("OPERATION_TITLE"));

				if(!operations.has((String) r.get("OPERATION_CATEGORY")))
				{
					operations.put((String) r.get("OPERATION_CATEGORY"), new JSONObject().put("TASKS", new JSONArray()));
				}

				operations.getJSONObject((String) r.get("OPERATION_CATEGORY")).getJSONArray("TASKS").put(operation);
				operations.getJSONObject((String) r.get("OPERATION_CATEGORY")).put("OPERATION_CATEGORY",(String) r.get("OPERATION_CATEGORY"));
				operations.getJSONObject((String) r.get("OPERATION_CATEGORY")).put("OPERATION_CATEGORY_DISPLAY_NAME",(String) r.get("OPERATION_CATEGORY"));
			}

			operationsAndCategories.put("CATEGORIES", categories);

			operationsAndCategories.put("OPERATIONS", operations);

			return operationsAndCategories;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
			return operationsAndCategories;
		}
	}
	
	/**
	 * Lists management tasks for the picker, grouped by OBJECT_TYPE. Unless addAll is set, only
	 * tasks in delegatedTasks appear, so delegatedTasks must be non-null in that case. ALL_TASKS
	 * holds the same task objects as the groups. On failure the partly filled object is returned.
	 */
	public static JSONObject getTasksAndCategories(Long accountId, Long userId, HashSet<Long> delegatedTasks, boolean addAll, ADSResourceBundle rb )
	{	
		JSONObject tasksAndCategories = new JSONObject();
		JSONObject tasks = new JSONObject();
		JSONArray alltasks = new JSONArray();
		JSONArray categories = new JSONArray();
		Iterator<Row> t;
		
		try
		{
			JSONObject account = Office365Handler.getAccountsCache(accountId);
			
			boolean serviceAccountWarning = !account.has("ACCOUNT_NAME");

			List<String> tables = new ArrayList<>();
			
			tables.add("O365MgmtTasks");
			tables.add("O365MgmtTaskVsObjectType");
			
			// Keeps UI_TYPE 0, 3 or 5, object-type rows whose FOR_RTM is null, and excludes the
			// two named tasks.
			Criteria criteria = new Criteria(Column.getColumn("O365MgmtTasks", "UI_TYPE"),new Object[] {0,3,5},QueryConstants.IN).and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "FOR_RTM"), null, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), "GRP_BASED_LICENSE_MODIFICATION", QueryConstants.NOT_EQUAL))
					.and(new Criteria(Column.getColumn("O365MgmtTasks","TASK_NAME"), "SHAREPOINT_SITE_CREATION", QueryConstants.NOT_EQUAL))
						);
			
			DataObject tasksDO = CommonUtil.getPersistenceLite().get(tables, criteria);

			Iterator<Row> rows = tasksDO.getRows("O365MgmtTasks");
			
			List<String> categ = new ArrayList<>();

			while(rows.hasNext())
			{
				Row r = rows.next();
				
				// Task ids in the row are Longs, so delegatedTasks must hold Long values for the
				// check to match.
				if(!addAll && !delegatedTasks.contains(r.get("TASK_ID")))
				{
					continue;
				}

				JSONObject category = new JSONObject();
				
				if(!categ.contains((String) r.get("OBJECT_TYPE")))
				{
					category.put("SERVER_VALUE", r.get("OBJECT_TYPE"));
					category.put("CLIENT_VALUE", rb.getString(getObjectTypeDisplayName((String)r.get("OBJECT_TYPE"))));

					categories.put(category);
					categ.add((String) r.get("OBJECT_TYPE"));
				}

				JSONObject task = new JSONObject();
				task.put("IS_TEMPLATE_TASK", r.get("IS_TEMPLATE_TASK"));

				task.put("SERVER_VALUE", (Long) r.get("TASK_ID"));
				task.put("CLIENT_VALUE", rb.getString((String) r.get("TASK_TITLE")));
				
				// TYPES uses OBJECT_TYPE_DETAILS when present, otherwise OBJECT_TYPE, for every
				// object-type row of this task.
				t = tasksDO.getRows("O365MgmtTaskVsObjectType", new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "TASK_ID"), r.get("TASK_ID"), QueryConstants.EQUAL));
				
				JSONArray types = new JSONArray();
				
				while(t.hasNext())
				{
					Row tRow = t.next();
					
					if(tRow.get("OBJECT_TYPE_DETAILS") != null)
					{
						types.put(tRow.get("OBJECT_TYPE_DETAILS"));
					}
					else
					{
						types.put(tRow.get("OBJECT_TYPE"));
					}
				}
				
				task.put("TYPES", types);
				task.put("TASK_TYPE",r.get("TASK_TYPE"));
				task.put("OBJECT_TYPE",r.get("OBJECT_TYPE"));
				alltasks.put(task);
				
				if(!tasks.has((String) r.get("OBJECT_TYPE")))
				{
					tasks.put((String) r.get("OBJECT_TYPE"), new JSONObject().put("TASKS", new JSONArray()));
				}
				
				tasks.getJSONObject((String) r.get("OBJECT_TYPE")).getJSONArray("TASKS").put(task);
				tasks.getJSONObject((String) r.get("OBJECT_TYPE")).put("OBJECT_TYPE",r.get("OBJECT_TYPE"));
				// The group's display name is recomputed from each task's TARGET_OBJECT_TYPE, so
				// the last task added to a group decides it.
				tasks.getJSONObject((String) r.get("OBJECT_TYPE")).put("OBJECT_TYPE_DISPLAY_NAME",rb.getString(getObjectTypeDisplayName((String)r.get("TARGET_OBJECT_TYPE"))));
				
			}
			
			tasksAndCategories.put("CATEGORIES", categories);
			tasksAndCategories.put("TASKS", tasks);
			tasksAndCategories.put("ALL_TASKS", alltasks);
			
			return tasksAndCategories;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
			return tasksAndCategories;
		}
	}

	/**
	 * Copies OPERATION_ID from each entry in array order, producing an Object[] suitable for IN
	 * criteria. A missing key throws JSONException.
	 */
	public static Object[] getOperationIds(JSONArray executionDetails) throws Exception
	{
		int length = executionDetails.length();
		Object[] operationIds = new Object[length];

		for(int i=0; i<length;i++)
		{
			operationIds[i] = executionDetails.getJSONObject(i).getLong("OPERATION_ID");
		}

		return operationIds;
	}

	/**
	 * Same as getOperationIds but for SUB_OPERATION_ID, used throughout to scope parameter queries
	 * to specific sub-operations.
	 */
	public static Object[] getSubOperationIds(JSONArray executionDetails) throws Exception
	{
		int length = executionDetails.length();
		Object[] operationIds = new Object[length];

		for(int i=0; i<length;i++)
		{
			operationIds[i] = executionDetails.getJSONObject(i).getLong("SUB_OPERATION_ID");
		}

		return operationIds;
	}

	/**
	 * Returns each rule of the template as JSON, with its success and failure action rows attached
	 * when those actions exist. All rule actions are loaded once up front. On error, the rules
	 * gathered so far are returned.
	 */
	public static JSONArray getTemplateRules(Long templateId)
	{
		JSONArray rules = new JSONArray();
		
		try
		{
			DataObject ruleActionsDO = CommonUtil.getPersistence().get("O365MgmtTemplateRuleActions",
					(Criteria) null);
			
			DataObject rulesDO = CommonUtil.getPersistence().get("O365MgmtTemplateVsRules", new Criteria(Column.getColumn("O365MgmtTemplateVsRules", "TEMPLATE_ID"), 
					templateId, QueryConstants.EQUAL));
			
			Iterator<Row> rows = rulesDO.getRows("O365MgmtTemplateVsRules");
			
			while(rows.hasNext())
			{
				Row r = rows.next();
				
				JSONObject rule = RuleUtil.getRuleAsJSONObject((Long) r.get("RULE_ID"));
				
				Row successRow = ruleActionsDO.getRow("O365MgmtTemplateRuleActions",new Criteria(Column.getColumn("O365MgmtTemplateRuleActions", "ACTION_ID"), 
						r.get("SUCCESS_ACTION") , QueryConstants.EQUAL));
				
				if(successRow != null)
				{
					// The key is spelled SUCEESS_ACTION, and readers of this JSON must use that
					// exact key.
					rule.put("SUCEESS_ACTION", DBUtil.rowToJson(successRow));
				}
				
				Row failureRow = ruleActionsDO.getRow("O365MgmtTemplateRuleActions",new Criteria(Column.getColumn("O365MgmtTemplateRuleActions", "ACTION_ID"), r.get("FAILURE_ACTION"), QueryConstants.EQUAL));
				
				if(failureRow != null)
				{
					rule.put("FAILURE_ACTION", DBUtil.rowToJson(failureRow));
				}
				
				rules.put(rule);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception: ",e);
		}
		
		return rules;
	}


	/**
	 * Maps each parameter name to its allowed server values, lower-cased. Keys and values compare
	 * case-insensitively, so "Mode" and "mode" share one key. Boolean-typed values lose "$", for
	 * example "$True" becomes "true". A failure mid-way is logged and the entries gathered so far
	 * are returned.
	 */
	public static TreeMultimap<String, String> getAttribVsFeasibleValues(Object[] subOperationIds, String method)
			throws Exception
	{
		// TreeMultimap keeps keys and values sorted and drops values equal under the comparator.
		TreeMultimap<String, String> attributeVsFeasibleValues = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER,
				String.CASE_INSENSITIVE_ORDER);
		Connection connection = null;
		DataSet dataSet = null;

		JSONObject tableObject = getTableObject(method);
		String paramMapTable = tableObject.optString("PARAM_MAP_TABLE", null);

		try
		{
			Criteria crit = new Criteria(
					Column.getColumn(paramMapTable, tableObject.optString("PARAM_MAP_COLUMN", null)), subOperationIds,
					QueryConstants.IN);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompDefaultValues"));
			
			selectQuery.addJoin(new Join("ADSTemplateCompDefaultValues", "O365Parameters", new String[] { "PARAM_NAME" },
					new String[] { "PARAMETER_NAME" }, Join.LEFT_JOIN));
			
			selectQuery.addJoin(new Join("O365Parameters", "O365MgmtOperationsVsParams", new String[] { "PARAMETER_ID" },
					new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
			
			selectQuery.addJoin(new Join("O365MgmtOperationsVsParams", paramMapTable,
					new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, Join.LEFT_JOIN));
			
			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTemplateCompDefaultValues", "*"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next())
			{
				// A null SERVER_VALUE or DATA_TYPE throws here and ends the loop; the exception is
				// logged and the partial map is returned.
				attributeVsFeasibleValues.put(dataSet.getAsString("PARAM_NAME"),
						getProcessedValue(dataSet.getAsString("SERVER_VALUE").toLowerCase(),
								ColumnDataType.getColumnDataType(dataSet.getAsLong("DATA_TYPE").intValue())));

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Sub Operation Ids - " + Arrays.toString(subOperationIds) + "method - " + method, e);
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return attributeVsFeasibleValues;
	}

	/**
	 * Maps each named parameter to its data type. When the same parameter appears in several
	 * operation mappings, the last row read wins. Errors are logged and the partial map is
	 * returned.
	 */
	public static HashMap<String, ColumnDataType> getParamVsType(String[] params)
	{
		HashMap<String, ColumnDataType> paramVsType = new HashMap<>();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOperationsVsParams"));
			selectQuery.addJoin(new Join("O365MgmtOperationsVsParams", "O365Parameters", new String[] { "PARAMETER_ID" },
					new String[] { "PARAMETER_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365Parameters", "PARAMETER_NAME"), params, QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_TYPE"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next())
			{
				// This passes DATA_TYPE as a Long to the getColumnDataType overload, whereas other
				// methods pass an int.
				paramVsType.put(dataSet.getAsString("PARAMETER_NAME"),
						ColumnDataType.getColumnDataType(dataSet.getAsLong("DATA_TYPE")));

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Params - " + Arrays.toString(params), e);
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return paramVsType;
	}

	/**
	 * Returns the parameter names and feasible values a technician may use for the given
	 * sub-operations. Input map: operation parameter id to non-delegated value ids, where an empty
	 * set withholds the whole parameter. Example with forUI: parameter Enabled has values "$True"
	 * (id 7) and "$False" (id 8), and 7 is withheld, giving Enabled mapped to ["False"]; without
	 * forUI it gives enabled mapped to ["$false", "false"].
	 */
	public static HashMap<String, HashSet<String>> getDelegatedAttribVsFeasibleValuesForOperation(
			HashMap<Long, HashSet<Long>> nonDelegatedAttribVsFeasibleValueIds, Object[] subOperationIds, String method,
			boolean forUI) throws Exception
	{
		HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValues = new HashMap<>();
		Connection connection = null;
		DataSet dataSet = null;

		JSONObject tableObject = getTableObject(method);
		String paramMapTable = tableObject.optString("PARAM_MAP_TABLE", null);

		try
		{
			Criteria crit = new Criteria(
					Column.getColumn(paramMapTable, tableObject.optString("PARAM_MAP_COLUMN", null)), subOperationIds,
					QueryConstants.IN);
			// All withheld value ids are merged into one set for the SQL filter; the per-parameter
			// check below narrows it again.
			Set<Long> nonDelegatedOpnParamIds = nonDelegatedAttribVsFeasibleValueIds.keySet();
			Set<Long> nonDelegatedValueIds = new HashSet<>();
			for (Long nonDelegatedOpnParamId : nonDelegatedOpnParamIds)
			{
				nonDelegatedValueIds.addAll(nonDelegatedAttribVsFeasibleValueIds.get(nonDelegatedOpnParamId));
			}

			// Rows of parameters that have no restriction at all.
			Criteria notInOpnParamIdsCrit = new Criteria(
					Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"),
					nonDelegatedOpnParamIds.toArray(), QueryConstants.NOT_IN);
			// Rows of restricted parameters whose value id is not among the withheld ids. Because
			// the set is a union across parameters, the Java check below is still needed.
			Criteria notInFeasibleValuesCrit = new Criteria(
					Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"),
					nonDelegatedOpnParamIds.toArray(), QueryConstants.IN)
							.and(Column.getColumn("ADSTemplateCompDefaultValues", "DEFAULT_VALUE_ID"),
									nonDelegatedValueIds.toArray(), QueryConstants.NOT_IN);
			crit = crit.and((notInOpnParamIdsCrit).or(notInFeasibleValuesCrit));

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOperationsVsParams"));
			selectQuery.addJoin(new Join("O365MgmtOperationsVsParams", paramMapTable,
					new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("O365MgmtOperationsVsParams", "O365Parameters", new String[] { "PARAMETER_ID" },
					new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("O365Parameters", "ADSTemplateCompDefaultValues",
					new String[] { "PARAMETER_NAME" }, new String[] { "PARAM_NAME" }, Join.LEFT_JOIN));
			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTemplateCompDefaultValues", "*"));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next())
			{
				Long operationParamId = dataSet.getAsLong("OPERATION_PARAM_ID");
				Long feasibleValueId = dataSet.getAsLong("DEFAULT_VALUE_ID");
				// Skips rows of fully withheld parameters (empty set) and rows whose value id is
				// withheld for this specific parameter.
				if (nonDelegatedAttribVsFeasibleValueIds.containsKey(operationParamId)
						&& ((nonDelegatedAttribVsFeasibleValueIds.get(operationParamId).size() <= 0)
								|| nonDelegatedAttribVsFeasibleValueIds.get(operationParamId).contains(feasibleValueId)))
				{
					continue;
				}
				// The UI form keeps the stored case; the execution form is lower-cased so it can
				// be compared with lower-cased inputs.
				String paramName = forUI ? dataSet.getAsString("PARAMETER_NAME")
						: dataSet.getAsString("PARAMETER_NAME").toLowerCase();
				if (!delegatedAttribVsFeasibleValues.containsKey(paramName))
				{
					delegatedAttribVsFeasibleValues.put(paramName, new HashSet<>());
				}
				// Rows with no real feasible value (none, or id 0 or below) only register the parameter
				// name. For the UI, the placeholder server value "n_a" is also not offered as a
				// choice.
				if (feasibleValueId == null || feasibleValueId <= 0  || (forUI && dataSet.getAsString("SERVER_VALUE").equals("n_a")))
				{
					continue;
				}
				// For execution, both the raw lower-cased value and its processed form are added,
				// so "$false" and "false" both match.
				if (!forUI)
				{
					delegatedAttribVsFeasibleValues.get(paramName).add(dataSet.getAsString("SERVER_VALUE").toLowerCase());
				}
				delegatedAttribVsFeasibleValues.get(paramName)
						.add(getProcessedValue(forUI? dataSet.getAsString("SERVER_VALUE") : dataSet.getAsString("SERVER_VALUE").toLowerCase(),
								ColumnDataType.getColumnDataType(dataSet.getAsLong("DATA_TYPE").intValue())));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,
					"Exception in getDelegatedAttribVsFeasibleValuesForOperation() -> Sub Operation Ids - "
							+ Arrays.toString(subOperationIds) + "method - " + method,
					e);
			return delegatedAttribVsFeasibleValues;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return delegatedAttribVsFeasibleValues;
   }

	/**
	 * Returns null when the user has no withheld parameters for this task, meaning no restriction
	 * applies. Otherwise it returns the UI-form names and values merged across all operations,
	 * with values of a name shared by several operations combined.
	 */
	public static JSONObject getDelegatedAttribVsFeasibleValuesForTask(Long userId, Long accId, Long vTenantId,
			Long taskId, JSONArray opDetails) throws Exception
	{
		JSONObject delegatedAttribVsFeasibleValues;
		HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValuesMap = new HashMap<>();
		HashMap<Long, HashSet<Long>> nonDelegatedAttribVsFeasibleValueIds = HDTAuthObject
				.getNonDelegatedOperationParamsForTask(userId, accId, vTenantId, taskId);
		// Without restrictions there is nothing to merge, and callers treat null as everything
		// being allowed.
		if (!nonDelegatedAttribVsFeasibleValueIds.isEmpty())
		{
			for (int i = 0; i < opDetails.length(); i++)
			{
				JSONObject operation = opDetails.getJSONObject(i);
				Object[] executionIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				String method = operation.optString("METHOD", null);
				HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValuesForOperation = getDelegatedAttribVsFeasibleValuesForOperation(
						nonDelegatedAttribVsFeasibleValueIds, executionIds, method, true);
				for (String attrib : delegatedAttribVsFeasibleValuesForOperation.keySet())
				{
					if (delegatedAttribVsFeasibleValuesMap.containsKey(attrib))
					{
						delegatedAttribVsFeasibleValuesMap.get(attrib)
								.addAll(delegatedAttribVsFeasibleValuesForOperation.get(attrib));
					}
					else
					{
						delegatedAttribVsFeasibleValuesMap.put(attrib,
								delegatedAttribVsFeasibleValuesForOperation.get(attrib));
					}
				}
			}
			// The HashSet values are converted to JSON arrays by the JSONObject map constructor.
			delegatedAttribVsFeasibleValues = new JSONObject(delegatedAttribVsFeasibleValuesMap);
			return delegatedAttribVsFeasibleValues;
		}
		return null;
	}

	/**
	 * Strips every "$" only for boolean-typed values, for example "$True" becomes "True"; other
	 * types are returned unchanged. type must not be null.
	 */
	public static String getProcessedValue(String value, ColumnDataType type)
	{
		if (type.isBooleanColumn())
		{
			value = value.replace("$", "");
		}
		return value;
	}

	/**
	 * Returns the first file data source row of the task's CSV configuration as JSON, or null when
	 * the task has none.
	 */
	public static JSONObject getDefaultCSVConfig(Long taskId) throws DataAccessException, JSONException
	{
		JSONObject result = null;
		List<String> tables = new ArrayList<>();
		tables.add( "O365MgmtTaskVsDataSourceConfig");
		tables.add( "O365DataSourceConfig");
		tables.add( "O365FileDataSource");
		Criteria c = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), DataSourceConstants.DataSourceType.CSV.getDataSourceType(), QueryConstants.EQUAL));
		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, c);
		if(!dObj.isEmpty())
		{
			Row r = dObj.getFirstRow("O365FileDataSource");
			return DBUtil.rowToJson(r);
		}
		return null;
	}
	
	/**
	 * Joins the MANDATORY_HEADERS and OPTIONAL_HEADERS of all CSV configurations of the given
	 * tasks with commas, keeping duplicates. Example: rows "a,b" and "b,c" give "a,b,b,c". When a
	 * list is empty its key is left out, because org.json drops keys put with null.
	 */
	public static JSONObject getDefaultCSVConfig(List tasks) throws DataAccessException, JSONException
	{
		JSONObject cofig = new JSONObject();
		
		List<String> tables = new ArrayList<>();
		tables.add("O365MgmtTaskVsDataSourceConfig");
		tables.add("O365DataSourceConfig");
		tables.add("O365FileDataSource");

		Criteria c = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), tasks.toArray(), QueryConstants.IN);
		c = c.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), DataSourceConstants.DataSourceType.CSV.getDataSourceType(), QueryConstants.EQUAL));

		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, c);
		List<String> optionals = new ArrayList<>();
		List<String> mandatory = new ArrayList<>();

		String mandatoryVal = null;
		String optionalsVal = null;

		if(!dObj.isEmpty())
		{
			Iterator<Row> rows = dObj.getRows("O365FileDataSource");

			while(rows.hasNext())
			{
				Row row = rows.next();

				if(row.get("MANDATORY_HEADERS")!=null)
				{
					String m = (String)row.get("MANDATORY_HEADERS");
					String[] values = m.split(",");
					mandatory.addAll(Arrays.asList(values));
				}

				if(row.get("OPTIONAL_HEADERS")!=null)
				{
					String m = (String) row.get("OPTIONAL_HEADERS");
					String[] values = m.split(",");
					optionals.addAll(Arrays.asList(values));
				}
			}
		}

		// The size check guarantees at least one element, so the do-while's first next() cannot
		// fail.
		if(optionals.size() > 0)
		{
			Iterator<String> it = optionals.iterator();
			do
			{
				optionalsVal = (optionalsVal == null) ? it.next() : optionalsVal + "," + it.next();
			}
			while(it.hasNext());
		}

		if(mandatory.size() > 0)
		{
			Iterator<String> it = mandatory.iterator();
			do
			{
				mandatoryVal = (mandatoryVal == null) ? it.next() : mandatoryVal + "," + it.next();
			}
			while(it.hasNext());
		}

		for(String s : optionals){}

		// optionalsVal or mandatoryVal may still be null here, in which case that key is absent
		// from the result.
		cofig.put("OPTIONAL_HEADERS", optionalsVal);
		cofig.put("MANDATORY_HEADERS", mandatoryVal);

		return cofig;
	}

	/**
	 * Gives the mapping, execution and parameter table names plus join columns for a sub-operation
	 * method. Only "RESTAPI" and "CMDLET" are known. Any other method yields an empty object, so
	 * every optString lookup on it returns null; a null method throws in the switch.
	 */
	public static JSONObject getTableObject(String method) throws Exception
	{
		JSONObject tableObject = new JSONObject();

		switch (method)
		{
			case "RESTAPI":
				tableObject.put("OPERATION_MAP_TABLE", "O365MgmtOperationVsRestAPIs");
				tableObject.put("SUB_OPERATION_TABLE", "O312KilbOinaDPPt");
				tableObject.put("PARAM_MAP_TABLE", "O365MgmtRestAPIVsParam");
				tableObject.put("OPERATION_MAP_COLUMN", "MGMT_REST_API_ID");
				tableObject.put("SUB_OPERATION_COLUMN", "UNIQUE_ID");
				tableObject.put("PARAM_MAP_COLUMN", "MGMT_REST_API_ID");
				break;
			case "CMDLET":
				tableObject.put("OPERATION_MAP_TABLE", "O365MgmtOperationsVsCmdlets");
				tableObject.put("SUB_OPERATION_TABLE", "O365MgmtCmdlets");
				tableObject.put("PARAM_MAP_TABLE", "O365MgmtCmdletVsParam");
				tableObject.put("OPERATION_MAP_COLUMN", "MGMT_CMDLET_ID");
				tableObject.put("SUB_OPERATION_COLUMN", "UNIQUE_ID");
				tableObject.put("PARAM_MAP_COLUMN", "MGMT_CMDLET_ID");
				break;
		}

		return tableObject;
	}

	/**
	 * Maps each parameter name to its data table column for the given sub-operations. Errors are
	 * logged and the partial map is returned.
	 */
	public static Map<String, String> getDataTableColNameMap(Object[] subOperationIds, String method)
			throws Exception
	{
		// Case-insensitive keys let callers look up "userprincipalname" and "UserPrincipalName"
		// alike. Later rows overwrite earlier ones.
		Map<String, String> colNameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		DataSet ds = null;
		Connection con = null;
		JSONObject tableObj = getTableObject(method);

		String paramMapTable = tableObj.optString("PARAM_MAP_TABLE", null);

		try
		{
			Criteria criteria = new Criteria(
					Column.getColumn(paramMapTable, tableObj.optString("PARAM_MAP_COLUMN", null)), subOperationIds,
					QueryConstants.IN);

			SelectQuery sq = new SelectQueryImpl(Table.getTable(paramMapTable));

			sq.addJoin(new Join(Table.getTable(paramMapTable), Table.getTable("O365MgmtOperationsVsParams"),
					new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"),
					new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.INNER_JOIN));

			sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));

			sq.setCriteria(criteria);

			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, con);

			while(ds.next())
			{
				colNameMap.put(ds.getAsString("PARAMETER_NAME"),ds.getAsString("DATA_COLUMN_NAME"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"getColVsParamName()",e);
		}
		finally
		{
			DBUtil.safeClose(con,ds);
		}
		
		return colNameMap;
	}
	
	/**
	 * Maps each data column name to its parameter display-name key, which is not localised here.
	 * Keys are case-sensitive, and later rows overwrite earlier ones.
	 */
	public static HashMap<String, String> getDataTableColDisplayNameMap(Object[] subOperationIds, String method) throws Exception {
		HashMap<String,String> colNameMap = new HashMap<>();

		DataSet ds = null;
		Connection con = null;
		JSONObject tableObj = getTableObject(method);

		String paramMapTable = tableObj.optString("PARAM_MAP_TABLE", null);

		try
		{
			Criteria criteria = new Criteria(
					Column.getColumn(paramMapTable, tableObj.optString("PARAM_MAP_COLUMN", null)), subOperationIds,
					QueryConstants.IN);

			SelectQuery sq = new SelectQueryImpl(Table.getTable(paramMapTable));

			sq.addJoin(new Join(Table.getTable(paramMapTable), Table.getTable("O365MgmtOperationsVsParams"),
					new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"),
					new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.INNER_JOIN));

			sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_DISPLAY_NAME"));

			sq.setCriteria(criteria);

			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, con);

			while(ds.next())
			{
				colNameMap.put(ds.getAsString("DATA_COLUMN_NAME"),ds.getAsString("PARAMETER_DISPLAY_NAME"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"getColVsParamName()",e);
		}
		finally
		{
			DBUtil.safeClose(con,ds);
		}

		return colNameMap;
	}

	/**
	 * Builds CSV options for summary-view parameters that appear among the uploaded headers. It
	 * returns null when none match; otherwise the defaults are to append values and not clear on
	 * empty.
	 */
	public static JSONObject getCSVOptions(JSONArray executionDetails, Long userId, HashSet<String> headers) throws Exception
	{
		JSONArray csvNullableParameter = new JSONArray();
		List paramList = new ArrayList();

		for(int i=0; i<executionDetails.length(); i++)
		{
			JSONObject operation = executionDetails.getJSONObject(i);
			Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
			String method = operation.optString("METHOD", null);

			// paramList is shared across operations, so a parameter found in two operations is
			// listed only once, the first time it is seen.
			getCSVOptions(subOperationIds, userId, headers, csvNullableParameter, method,paramList);
		}

		// Each listed attribute starts CHECKED; DISABLED marks parameters that cannot be cleared.
		if(csvNullableParameter.length() > 0)
		{
			JSONObject result = new JSONObject();

			result.put("APPEND_VALUES", true);
			result.put("CLEAR_IF_EMPTY", false);
			result.put("CSV_ATTRIBUTES", csvNullableParameter);
			return result;
		}

		return null;
	}

	/**
	 * Appends one CSV option per summary-view parameter of these sub-operations whose name exactly
	 * matches an uploaded header and is not yet in paramList. Rows are read in OPERATION_PARAM_ID
	 * order. The query is built before the try, so a bad method fails straight to the caller.
	 */
	public static void getCSVOptions(Object[] subOperationIds, Long userId, HashSet<String> headers, JSONArray csvNullableParameter,String method,List paramList)
			throws Exception
	{
		Connection connection = null;
		DataSet dataSet = null;
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

		JSONObject tableObj = getTableObject(method);
		String table = tableObj.optString("PARAM_MAP_TABLE", null);

		SelectQuery sQ = new SelectQueryImpl(Table.getTable(table));
		sQ.addJoin(new Join(Table.getTable(table), Table.getTable("O365MgmtOperationsVsParams"),
				new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, Join.INNER_JOIN));
		sQ.addJoin(
				new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"),
						new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.INNER_JOIN));

		sQ.setCriteria(new Criteria(Column.getColumn(table, tableObj.optString("PARAM_MAP_COLUMN", null)),
				subOperationIds, QueryConstants.IN)
						.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "INCLUDE_SUMMARY_VIEW"), true,
								QueryConstants.EQUAL)));

		sQ.addSortColumn(new SortColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID", true));

		sQ.addSelectColumn(Column.getColumn(table, "*"));
		// The aliased columns give distinct labels next to the mapping table's "*" columns, and
		// the loop reads these labels rather than plain column names.
		sQ.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_ID", "PK_PARAMETER_ID"));
		sQ.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME", "PARAM_PARAMETER_NAME"));
		sQ.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_DISPLAY_NAME", "PARAM_PARAMETER_DISPLAY_NAME"));
		sQ.addSelectColumn(
				Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID", "PK_OPERATION_PARAM_ID"));
		sQ.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "IS_NULLABLE_PARAMETER",
				"ATTRIB_NULLABLE_PARAMETER"));

		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sQ, connection);
			while (dataSet.next())
			{
				final String paramName = dataSet.getAsString("PARAM_PARAMETER_NAME");
				final Boolean isNullable = dataSet.getAsBoolean("ATTRIB_NULLABLE_PARAMETER");
				// Header matching is case-sensitive because headers is a plain HashSet of strings.
				if (headers.contains(paramName) && !paramList.contains(paramName))
				{
					paramList.add(paramName);
					JSONObject nullableParamter = new JSONObject();
					nullableParamter.put("PARAMETER_NAME", paramName);
					nullableParamter.put("PARAMETER_DISPLAY_NAME", rb.getString(dataSet.getAsString("PARAM_PARAMETER_DISPLAY_NAME")));
					nullableParamter.put("CHECKED", true);
					// A non-nullable parameter cannot be unchecked to clear values, so the UI
					// greys it out.
					nullableParamter.put("DISABLED", !isNullable);
					csvNullableParameter.put(nullableParamter);
				}
			}

		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while getting CSV Options:: ", e);
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}	
	}

	/**
	 * Parses stored CSV options and splits the attributes into nullable and ignored sets. Checked
	 * attributes become nullable only when CLEAR_IF_EMPTY is on and they are not disabled;
	 * unchecked attributes are ignored. A null option leaves everything unchanged.
	 */
	private static void setCSVOptions(Object csvOption, Set<String> nullableAttributes, Set<String> ignoredAttributes, JSONObject uiInputs) throws JSONException
	{
		if(csvOption != null)
		{
			JSONObject csvOptions = new JSONObject(csvOption.toString());
			// getBoolean requires CLEAR_IF_EMPTY to be present; stored options produced by
			// getCSVOptions always include it.
			boolean clearIfEmpty = csvOptions.getBoolean("CLEAR_IF_EMPTY");
			// APPEND_VALUES is copied into the UI inputs; when it is missing, put with null
			// removes any existing key.
			uiInputs.put("appendcsvvalues", csvOptions.optString("APPEND_VALUES",null));
			JSONArray attributes = csvOptions.getJSONArray("CSV_ATTRIBUTES");

			for(int i=0; i<attributes.length(); i++)
			{
				JSONObject attribute = attributes.getJSONObject(i);

				if(attribute.getBoolean("CHECKED"))
				{
					if(clearIfEmpty && !attribute.optBoolean("DISABLED"))
					{
						nullableAttributes.add(attribute.optString("PARAMETER_NAME",null));
					}
				}
				else
				{
					ignoredAttributes.add(attribute.optString("PARAMETER_NAME",null));
				}
			}
		}
	}
	
	/**
	 * Turns required modules into sessions to open. Without a credential the result is empty. MSOL
	 * is included only when installed and the credential has a non-empty USER_NAME, or when MSOL
	 * is the only required module. AZURE is included only when its module is installed, and any
	 * other module is passed through. The set removes duplicates, and its order is unspecified.
	 */
	public static SessionType[] getRequiredSessions(List<SessionType> requiredModules, O365CredentialProvider.O365Credential credential) throws Exception
	{
		HashSet<SessionType> result = new HashSet<>();

		boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
		boolean hasAzureModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
		
		if(credential != null)
		{
			for(SessionType module : requiredModules)
			{
				if(module.equals(SessionType.MSOL))
				{
					// Example: [MSOL] alone with an empty USER_NAME still opens MSOL, while [MSOL,
					// EXCHANGE] with an empty USER_NAME opens only EXCHANGE.
					if(hasMsolModule && ((credential.getCreds().get("USER_NAME") != null && !credential.getCreds().get("USER_NAME").toString().isEmpty()) || requiredModules.size() == 1) )
					{
						result.add(SessionType.MSOL);
					}
				}
				else if(module.equals(SessionType.AZURE))
				{
					if(hasAzureModule)
					{
						result.add(SessionType.AZURE);
					}
				}
				else
				{
					result.add(SessionType.valueOf(module.toString())); 
				}
			}
		}

		return result.toArray(new SessionType[0]);
	}

	/**
	 * Returns the names of unchecked CSV attributes from the stored input options. Missing options
	 * give an empty set, and errors are logged with the partial set returned.
	 */
	public static Set<String> getIgnoredAttributes(Long taskInputId)
	{
		Set<String> ignoredAttributes = new HashSet<>();

		try
		{
			JSONObject taskInputDetails = getTaskInputDetail(taskInputId);

			Object csvOptions = taskInputDetails.opt("CSV_OPTIONS");

			if (csvOptions != null)
			{
				JSONObject csvOptionsObj = new JSONObject(csvOptions.toString());

				JSONArray attributes = csvOptionsObj.getJSONArray("CSV_ATTRIBUTES");

				for (int i = 0; i < attributes.length(); i++)
				{
					JSONObject attribute = attributes.getJSONObject(i);

					if (!attribute.getBoolean("CHECKED"))
					{
						ignoredAttributes.add(attribute.optString("PARAMETER_NAME",null));
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"TaskUtils -> getIgnoredAttributes",e);
		}

		return ignoredAttributes;
	}

	/**
	 * Merges the identity-parameter aliases of every operation, each using its own METHOD tables.
	 * Errors are logged and the partial map is returned.
	 */
	public static SetMultimap<String, String> getParamsAliases(JSONArray operationDetails)
	{
		SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();
		
		try
		{
			for(int i=0; i<operationDetails.length(); i++)
			{
				JSONObject operation = operationDetails.getJSONObject(i);
				Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				String method = operation.optString("METHOD", null);
				paramVsAliases.putAll(getParamsAliases(subOperationIds, method));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "paramVsAliases()", e);
		}
		
		return paramVsAliases;
	}

	/**
	 * Maps each identity parameter's cmdlet name to its parameter names, so several parameters may
	 * share one alias. Keys are sorted in natural, case-sensitive order.
	 */
	public static SetMultimap<String, String> getParamsAliases(Object[] subOperationIds, String method)
	{
		SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();

		DataSet ds = null;
		Connection con = null;

		try
		{
			JSONObject tableObj = getTableObject(method);

			String tableName = tableObj.optString("PARAM_MAP_TABLE", null);

			Criteria criteria = new Criteria(Column.getColumn(tableName, tableObj.optString("PARAM_MAP_COLUMN", null)), subOperationIds, QueryConstants.IN);

			// Only identity attributes with a non-null cmdlet parameter name are included.
			criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "IS_IDENTITY_ATTRIB"), true, QueryConstants.EQUAL);

			criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"), null, QueryConstants.NOT_EQUAL);

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

			sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365MgmtOperationsVsParams"),
					new String[]{"OPERATION_PARAM_ID"}, new String[]{"OPERATION_PARAM_ID"}, Join.INNER_JOIN));

			sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"),
					new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));

			sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"));
			sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));

			sq.setCriteria(criteria);

			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, con);

			while (ds.next())
			{
				paramVsAliases.put(ds.getAsString("CMDLET_PARAM_NAME"), ds.getAsString("PARAMETER_NAME"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "paramVsAliases()", e);
		}
		finally
		{
			DBUtil.safeClose(con, ds);
		}
		return paramVsAliases;
	}

	/**
	 * Assembles the executable task. The task JSON needs TASK_ID, USER_ID, O365_ACCOUNT_ID,
	 * TASK_INPUT_ID, OPERATION_DETAILS, TASK_TYPE and UI_CONTROL_DURING_EXECUTION. Nullable and
	 * ignored attributes and INPUTS_CONSIDERED must be stored on the task first, because the
	 * builders below read them back. Any failure is logged, and callers receive a new Exception
	 * with a fixed message.
	 */
	public static TaskInterface getTaskObject(JSONObject task, UIInputHandler uiInputs,
											  SessionInfo sessionInfo) throws Exception
	{
		try
		{
			TaskInterface taskObject = new TaskImpl(task.getLong("TASK_ID"), task.getLong("USER_ID"), task.getLong("O365_ACCOUNT_ID"), task.has("VTENANT_ID") ? task.getLong("VTENANT_ID") : null);

			JSONArray opDetails = task.getJSONArray("OPERATION_DETAILS");

			// Withheld parameters are loaded once and passed down to every sub-operation executor;
			// a missing VTENANT_ID is passed as -1.
			HashMap<Long,HashSet<Long>> nonDelegatedAttribVsFeasibleValueIds = HDTAuthObject.getNonDelegatedOperationParamsForTask(task.getLong("USER_ID"), task.getLong("O365_ACCOUNT_ID"), task.optLong("VTENANT_ID", -1L), task.getLong("TASK_ID"));

			Set<String> nullables = new HashSet<String>();
			Set<String> ignored = new HashSet<String>();

			JSONObject inputs = uiInputs.getUIInputs();

			// The input details row must exist; getTaskInputDetail throws otherwise and the task
			// build fails.
			setCSVOptions(getTaskInputDetail(task.getLong("TASK_INPUT_ID")).opt("CSV_OPTIONS"), nullables, ignored,inputs);

			// org.json wraps these sets as JSON arrays, which fillWithParamListAndJSONTransformer
			// later reads with getJSONArray.
			task.put("NULLABLE_ATTRIBUTES", nullables);
			task.put("IGNORED_ATTRIBUTES", ignored);

			// Ignored attributes are removed from the inputs before rules are evaluated, so rules
			// never see their values.
			for(String s : ignored)
			{
				inputs.remove(s);
			}

			task.put("INPUTS_CONSIDERED", inputs);
			for(int i=0; i<opDetails.length();i++)
			{
				JSONObject operationProps = opDetails.getJSONObject(i);
				Rule taskRule = (Rule) operationProps.opt("TASK_RULE");

				// An operation runs when it has no rule, when its rule accepts the inputs, or when
				// UI control during execution is off, in which case rules are not applied here.
				if(taskRule == null || taskRule.validate(inputs)  || !task.getBoolean("UI_CONTROL_DURING_EXECUTION"))
				{
					taskObject.addOperation(getOperationObject(operationProps, uiInputs, sessionInfo, task, nonDelegatedAttribVsFeasibleValueIds));
					// These setters run only inside the loop, so they take effect only when at
					// least one operation passes.
					taskObject.setTaskName(task.optString("TASK_NAME",null));
					taskObject.setObjectType(task.optString("OBJECT_TYPE",null));
					taskObject.setTaskType(task.getInt("TASK_TYPE"));
				}
			}

			return taskObject;
		}
		catch(Exception e)
		{
			String msg = "Error while initializing task object";
			logger.log(Level.SEVERE, msg, e);
			throw new Exception(msg);
		}
	}

	/**
	 * Creates the operation from OPERATION_IMPLEMENTATION_CLASS, which needs a (Long) constructor,
	 * or from OperationImpl. It then adds the sub-operation executors that pass the same rule test
	 * as getTaskObject. IS_MANDATORY is required and becomes break-on-failure.
	 */
	public static OperationInterface getOperationObject(JSONObject operationProps, UIInputHandler uiInputs,
														SessionInfo sessionInfo, JSONObject task, HashMap<Long, HashSet<Long>> nonDelegatedAttribVsFeasibleValueIds) throws Exception
	{
		try
		{
			Long operationId = operationProps.getLong("OPERATION_ID");
			OperationInterface operationObject = operationProps.has("OPERATION_IMPLEMENTATION_CLASS") ? (OperationInterface) Class.forName(operationProps.optString("OPERATION_IMPLEMENTATION_CLASS",null)).getConstructor(Long.class).newInstance(operationId) : new OperationImpl(operationId);
			operationObject.setOperationTitle(operationProps.optString("OPERATION_TITLE",null));
			operationObject.setOperationName(operationProps.optString("OPERATION_NAME",null));
			operationObject.setOperationCategory(operationProps.optString("OPERATION_CATEGORY",null));
			operationObject.setBreakOnFailure(operationProps.getBoolean("IS_MANDATORY"));
			operationObject.setDelayOperation(operationProps.optBoolean("DELAY_OPERATION"));

			JSONArray subOperations = operationProps.getJSONArray("SUB_OPERATION_DETAILS");

			JSONObject inputs = task.getJSONObject("INPUTS_CONSIDERED");

			for(int i=0; i<subOperations.length();i++)
			{
				Rule operationRule = (Rule) subOperations.getJSONObject(i).opt("OPERATION_RULE");
 
				// OPERATION_RULE is checked against the filtered INPUTS_CONSIDERED, not the raw UI
				// inputs.
				if(operationRule ==  null || operationRule.validate(inputs)  || !task.getBoolean("UI_CONTROL_DURING_EXECUTION"))
				{
					operationObject.addExecutor(getSubOperationObject(subOperations.getJSONObject(i), uiInputs,
							sessionInfo, task, operationProps.optString("METHOD",null), nonDelegatedAttribVsFeasibleValueIds));
				}
			}

			return operationObject;
		}
		catch(Exception e)
		{
			String msg = "Error while initializing operation object";
			logger.log(Level.SEVERE, msg, e);
			throw new Exception(msg);
		}
	}

	/**
	 * Creates one executor. REST uses a (Long, RestAPIRequest, String url) constructor and cmdlets
	 * use (Long, String, SessionInfo, Boolean), for either a custom class or the default
	 * implementation. Unknown methods or modules leave executorObject null, so the setup below
	 * fails and is reported as the generic initialisation exception.
	 */
	private static SubOperationInterface getSubOperationObject(JSONObject subOperation, UIInputHandler uiInputs, SessionInfo sessionInfo, JSONObject task, String method, HashMap<Long, HashSet<Long>> nonDelegatedAttribVsFeasibleValueIds) throws Exception
	{
		SubOperationInterface executorObject = null;
		String module = null;

		try
		{
			Long subOperationId = subOperation.getLong("SUB_OPERATION_ID");

			switch(method)
			{
				case "RESTAPI":
					module		= "RESTAPI";
					RestAPIRequest request = (RestAPIRequest) subOperation.get("REST_API_REQUEST");
					executorObject = subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS") ? (SubOperationInterface) Class.forName(subOperation.optString("SUB_OPERATION_IMPLEMENTATION_CLASS",null)).getConstructor(Long.class, RestAPIRequest.class, String.class).newInstance(subOperationId,request,request.getUrl()) : new RestImpl(subOperationId,request,request.getUrl());
					break;
				case "CMDLET":
					module		= "CMDLET";
					String cmdlet = subOperation.optString("CMDLET",null);
					// For shared-mailbox tasks, every non-create cmdlet is prefixed with a lookup
					// of %identity% that stops with ObjectNotFound unless the mailbox is a
					// SharedMailbox.
					if(task.optString("OBJECT_TYPE",null).equalsIgnoreCase("SHARED_MAILBOX") && !SubOperationImpl.Type.isCreateType(subOperation.getInt("TYPE")))
					{
						cmdlet = "$mailbox = Get-Mailbox -Identity %identity%;if($mailbox -eq $null -or $mailbox.RecipientTypeDetails -ne 'SharedMailbox'){Write-Error \"user not found\" -ErrorId \"ObjectNotFound\"; break; };"+cmdlet;
					}
					// IS_DEFAULT_APPEND is required here; when it is false, the cmdlet text is
					// treated as containing macros.
					boolean containsMacro = !subOperation.getBoolean("IS_DEFAULT_APPEND");
					// The MODULE code decides which PowerShell session type runs the cmdlet.
					switch (SessionType.valueOf(SessionType.getSessionType(subOperation.getInt("MODULE")).toString()))
					{
						case EXCHANGE:
							executorObject = subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS") ? (SubOperationInterface) Class.forName(subOperation.optString("SUB_OPERATION_IMPLEMENTATION_CLASS", null)).getConstructor(Long.class, String.class, SessionInfo.class, Boolean.class).newInstance(subOperationId, cmdlet, sessionInfo, containsMacro) : new ExchangeCmdletImpl(subOperationId, cmdlet, sessionInfo, containsMacro);
							break;
						case MSOL:
							executorObject = subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS") ? (SubOperationInterface) Class.forName(subOperation.optString("SUB_OPERATION_IMPLEMENTATION_CLASS", null)).getConstructor(Long.class, String.class, SessionInfo.class, Boolean.class).newInstance(subOperationId, cmdlet, sessionInfo, containsMacro) : new MsolCmdletImpl(subOperationId, cmdlet, sessionInfo, containsMacro);
							break;
						case AZURE:
							executorObject = subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS") ? (SubOperationInterface) Class.forName(subOperation.optString("SUB_OPERATION_IMPLEMENTATION_CLASS", null)).getConstructor(Long.class, String.class, SessionInfo.class, Boolean.class).newInstance(subOperationId, cmdlet, sessionInfo, containsMacro) : new AzureCmdletImpl(subOperationId, cmdlet, sessionInfo, containsMacro);
							break;
					}
					break;
			}

			// IS_MANDATORY is optional here, unlike at operation level, and defaults to false.
			executorObject.setAccountId(task.getLong("O365_ACCOUNT_ID"));
			executorObject.setBreakOnFailure(subOperation.optBoolean("IS_MANDATORY"));
			// module holds "RESTAPI" or "CMDLET" and is passed as the method, which picks the
			// parameter mapping table.
			fillWithParamListAndJSONTransformer(executorObject, subOperationId, module, uiInputs, task);
			executorObject.setValueRule((Rule) subOperation.get("VALUE_RULE"));
			executorObject.setAvailabilityRule((Rule) subOperation.get("AVAILABILITY_RULE"));
			executorObject.setSubOperationType(subOperation.getInt("TYPE"));
			// Uses the execution form, with lower-cased names and values, for this single
			// sub-operation.
			executorObject.setDelegatedParamsVsValues(
					getDelegatedAttribVsFeasibleValuesForOperation(nonDelegatedAttribVsFeasibleValueIds,
							 new Object[]{subOperationId}, method, false)
			);
			return executorObject;
		}
		catch(Exception e)
		{
			String msg = "Error while initializing operation object";
			logger.log(Level.SEVERE, msg, e);
			throw new Exception(msg);
		}
	}

	/**
	 * Returns true when at least one task has all of its mandatory headers present in the CSV's
	 * header map; an empty task list returns false. Header names are split on commas and matched
	 * exactly, without trimming. Each task must have a CSV file configuration; otherwise props is
	 * null and the resulting exception reaches the caller. The reader is released on every path.
	 */
	public static boolean validateCSVHeadersForTask(ArrayList tasks, String file) throws Exception
	{
		CSVProcessor reader = null;
		try 
		{	
			reader = new CSVProcessor(file);
			final Map headers = reader.getHeaderMap();		
			boolean mandatoryMissing = false;		
			boolean atleastOne = false;
			
			for(Object task : tasks) 
			{
				mandatoryMissing = false;
				// The cast selects the single-task overload, which returns one file data source
				// row or null.
				JSONObject props = getDefaultCSVConfig((Long)task);
				logger.info(props.toString());
				List<String> mandatoryHeaders = props.has("MANDATORY_HEADERS") ? Arrays.asList(props.optString("MANDATORY_HEADERS",null).split(",")) : null;
				List<String> optionalHeaders = props.has("OPTIONAL_HEADERS") ? Arrays.asList(props.optString("OPTIONAL_HEADERS",null).split(",")) : null;
	
				// A task without mandatory headers counts as matching.
				if(mandatoryHeaders!=null)
				{
					for(final String mandatoryHeader: mandatoryHeaders)
					{
						if(!headers.containsKey(mandatoryHeader))
						{					
							mandatoryMissing = true;
							break;
						}
					}			
				}
				// a task whose mandatory headers are all present is enough
				if(!mandatoryMissing)
				{
					atleastOne = true;
					break;
				}
			}
			return atleastOne;		
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally 
		{
			if(reader != null) reader.releaseResources();
		}
	}
	
	/**
	 * Finds the sub-operation's row in O312KilbOinaDPPt by UNIQUE_ID and builds the request from
	 * its REST_API_URL_PATH_ID. Returns null when the row is absent.
	 */
	public static RestAPIRequest getRestAPIRequest(DataObject dO, Long subOperationId, Long accountId) throws Exception
	{
		RestAPIRequest restApi = null;
		
		Criteria c = new Criteria(Column.getColumn("O312KilbOinaDPPt", "UNIQUE_ID"), subOperationId,QueryConstants.EQUAL);
		Row r = dO.getRow("O312KilbOinaDPPt",c);
		
		if(r!=null)
		{
			restApi = RestAPIUtil.getRestAPIRequest((Long) r.get("REST_API_URL_PATH_ID"),accountId);
		
			// For the two SharePoint native API names, compared case-insensitively, the endpoint
			// is replaced by the account's SharePoint endpoint.
			if(restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API_1") || restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API")) {
				restApi.setEndpoint(MSRestAPIHandler.getSharePointEndPoint(accountId));
			}
		}
		
		return restApi;
	}
	
	/**
	 * Stores the request for the executor builder and isCBABasedTask.
	 */
	public static void getRestAPIInformation(JSONObject object, DataObject dO, Long subOperationId, Long accountId) throws Exception 
	{
		object.put("REST_API_REQUEST", getRestAPIRequest(dO,subOperationId, accountId));
		
		// put with a null request removes the key, so MODULE 4 is set only when a request was
		// found.
		if(object.has("REST_API_REQUEST"))
		{
			object.put("MODULE", 4);
		}
	}
	
	/**
	 * Maps parameter names to display-name keys with case-insensitive lookup. Only
	 * DataAccessException is caught; other runtime errors propagate.
	 */
	public static Map<String, String> getParamVsDisplayNames(List<String> params)
	{
		Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_NAME"), params.toArray(), QueryConstants.IN, false);
			
            DataObject dO = CommonUtil.getPersistenceLite().get("O365Parameters", c);

            Iterator<Row> rows = dO.getRows("O365Parameters");

            while (rows.hasNext()) {
                Row r = rows.next();
                map.put((String) r.get("PARAMETER_NAME"), (String) r.get("PARAMETER_DISPLAY_NAME"));
            }
		}
		catch(DataAccessException e) 
		{
			logger.log(Level.SEVERE,"",e);
		}
		
		return map;
	}
	
	/**
	 * Copies CMDLET and IS_DEFAULT_APPEND from the O365Cmdlets row and MODULE from the
	 * O365MgmtCmdlets row linked to this sub-operation. When no row matches, the object is left
	 * unchanged.
	 */
	public static void getCmdletInformation(JSONObject object, Long subOperationId, DataObject dataObject) throws Exception
	{
		if(!dataObject.isEmpty())
		{
			Row r = dataObject.getRow("O365Cmdlets", new Criteria(Column.getColumn("O365MgmtCmdlets", "UNIQUE_ID"), subOperationId, QueryConstants.EQUAL));
		
			if(r != null) 
			{
				object.put("CMDLET", r.get("CMDLET"));
				object.put("IS_DEFAULT_APPEND", r.get("IS_DEFAULT_APPEND"));
				object.put("MODULE",dataObject.getRow("O365MgmtCmdlets",new Criteria(Column.getColumn("O365MgmtCmdlets", "UNIQUE_ID"), subOperationId, QueryConstants.EQUAL)).get("MODULE"));
			}
		}
	}
	
	/**
	 * Loads the parameter mappings of one sub-operation, with their parameter and definition rows,
	 * and fills the executor. method must be "RESTAPI" or "CMDLET".
	 */
	public static void fillWithParamListAndJSONTransformer(SubOperationInterface executionObject, Long subOperationId, String method, UIInputHandler uiInputs, JSONObject task) throws Exception
	{
		List<String> tables = new ArrayList<>();
		
		JSONObject tableObject = getTableObject(method);
		
		String tableName = tableObject.optString("PARAM_MAP_TABLE", null);

		tables.add(tableName);
		tables.add("O365MgmtOperationsVsParams");
		tables.add("O365Parameters");
		
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn(tableName, tableObject.optString("PARAM_MAP_COLUMN", null)), subOperationId, QueryConstants.EQUAL));
		
		fillWithParamListAndJSONTransformer(executionObject, dataObject, uiInputs, task, tableName);
	}
	
	/**
	 * Builds one Parameter per mapping row in UNIQUE_ID order and collects transformer models. If
	 * any row fails, the error is logged; the executor then gets the parameters built so far and a
	 * null transformer.
	 */
	private static void fillWithParamListAndJSONTransformer(SubOperationInterface executionObject, DataObject dO, UIInputHandler uiInputHandler, JSONObject task, String tableName) 
	{
		JSONObject paramVsValue = uiInputHandler.getUIInputs();
		JSONObject paramVsDisplayValue = uiInputHandler.getParamVsValueDisplayNames();
		List<Parameter> parameterList = new ArrayList<>();
		JSONTransformer jsonTransformer = null;
		Parameter parameter = null;
		Row r = null;
		try 
		{
			JSONArray nullables = task.getJSONArray("NULLABLE_ATTRIBUTES");
			JSONArray ignored = task.getJSONArray("IGNORED_ATTRIBUTES");
			
			// Sorting by mapping UNIQUE_ID fixes the order parameters are passed to the executor.
			dO.sortRows(tableName, new SortColumn[] {new SortColumn(tableName, "UNIQUE_ID", true)});
			
			JSONObject model  = new JSONObject();
			ArrayList<String> keyOrder = new ArrayList<>();

			for(Iterator<Row> rows = dO.getRows(tableName); rows.hasNext();)
			{
				final Row paramMapRow = rows.next(); 
				final Row paramRow = dO.getRow("O365MgmtOperationsVsParams", 
						new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"), paramMapRow.get("OPERATION_PARAM_ID"), QueryConstants.EQUAL));
				r = dO.getRow("O365Parameters", 
						new Criteria(Column.getColumn("O365Parameters", "PARAMETER_ID"), paramRow.get("PARAMETER_ID"), QueryConstants.EQUAL));
				
				String paramName = (String) r.get("PARAMETER_NAME");
				
				parameter = new Parameter();
				
				parameter.setNameWithCase((String) r.get("PARAMETER_NAME"));
				
				// A parameter is nullable only when its definition allows null and either the user
				// ticked it in CSV options or its input is "-". For example, input "-" on a
				// nullable parameter clears the value.
				parameter.setNullable((Boolean) paramRow.get("IS_NULLABLE_PARAMETER") && (JSONUtil.hasObject(nullables, paramName) || "-".equalsIgnoreCase(paramVsValue.optString(paramName))));
				
				parameter.setCloseWithQuotes((Boolean) paramRow.get("CLOSE_WITH_QUOTES"));
				parameter.setIdentity((Boolean) paramRow.get("IS_IDENTITY_ATTRIB"));
				parameter.setMandatory((Boolean) paramRow.get("IS_MANDATORY"));

				// With UI control during execution, an optional parameter without a default is
				// ignored whenever the inputs lack it; otherwise only the CSV-ignored list
				// decides.
				if(task.getBoolean("UI_CONTROL_DURING_EXECUTION") && !parameter.isMandatory() && paramRow.get("DEFAULT_VALUE") == null)
				{
					parameter.setIgnored( !paramVsValue.has(paramName) );
				}
				else
				{
					parameter.setIgnored(JSONUtil.hasObject(ignored, paramName));
				}

				// Value precedence: the input value, then the stored default, then JSONObject.NULL
				// for CSV-nullable parameters, else null.
				parameter.setDefaultValue(paramVsValue.has(paramName) ? paramVsValue.optString(paramName) : paramRow.get("DEFAULT_VALUE") != null ? (String) paramRow.get("DEFAULT_VALUE") :
					JSONUtil.hasObject(nullables, paramName) ? JSONObject.NULL : null);

				parameter.setValueDisplayName(paramVsDisplayValue.has(paramName) ? paramVsDisplayValue.optString(paramName) : (String) paramRow.get("DEFAULT_VALUE"));

				// DATA_TYPE is stored as text and parsed as an int; a non-numeric value throws and
				// stops parameter building.
				parameter.setDataType(ColumnDataType.getColumnDataType(Integer.valueOf((String) paramRow.get("DATA_TYPE")).intValue()));

				parameter.setRuleId((Long)paramRow.get("RULE_ID"));
				
				parameter.setCmdletParamName(paramRow.get("CMDLET_PARAM_NAME") != null ? (String) paramRow.get("CMDLET_PARAM_NAME") : paramName);
				
				parameter.setRestApiParamName(paramRow.get("REST_API_PARAM_NAME") != null ? (String) paramRow.get("REST_API_PARAM_NAME") : paramName);
				
				parameter.setName(paramName);
				
				parameter.setIncludeInSummaryView((Boolean) paramRow.get("INCLUDE_SUMMARY_VIEW"));
				
				parameter.setForOutput(paramRow.get("IS_FOR_OUTPUT") == null ? false : ((Boolean) paramRow.get("IS_FOR_OUTPUT")).booleanValue());
				
				parameter.setMacroReplacementOnly((Boolean) paramRow.get("MACRO_REPLACEMENT_ONLY"));
				
				parameterList.add(parameter);
				
				// Parameters with a transformer model add to the shared model, and keyOrder
				// records the order the transformer uses.
				String transformerModel = (String) paramRow.get("TRANSFORMER_MODEL");
				if(transformerModel != null)
				{
					JSONTransformer.updateTransformerModel(paramName, transformerModel, model, keyOrder);
				}
			}
			
			jsonTransformer = new JSONTransformer(model,keyOrder);
			
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"TaskUtils -> getParameterList : ",e);
		}

		// This runs even after a failure, so the executor always receives a list, possibly
		// partial, and a transformer that may be null.
		executionObject.setParameterList(parameterList);
		executionObject.setJsonTransformer(jsonTransformer);
	}
	
	/**
	 * Names of parameters flagged IS_FOR_OUTPUT across the given sub-operations.
	 */
	public static List<String> getOutputParams(Object[] subOperationIds, String method) throws Exception
	{
		JSONObject tableObject = getTableObject(method);
		
		String tableName = tableObject.optString("PARAM_MAP_TABLE", null);
		
		Criteria criteria = new Criteria(Column.getColumn(tableName, tableObject.optString("PARAM_MAP_COLUMN", null)), subOperationIds, QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_FOR_OUTPUT"), true, QueryConstants.EQUAL));
		
		return getParams(tableName, criteria);
	}
	
	public static List<String> getOutputParams(Long subOperationId, String method) throws Exception
	{
		JSONObject tableObject = getTableObject(method);
		
		String tableName = tableObject.optString("PARAM_MAP_TABLE", null);
		
		Criteria criteria = new Criteria(Column.getColumn(tableName, tableObject.optString("PARAM_MAP_COLUMN", null)), subOperationId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_FOR_OUTPUT"), true, QueryConstants.EQUAL));
		
		return getParams(tableName, criteria);
	}
	
	/**
	 * Summary-view parameters, where a null INCLUDE_SUMMARY_VIEW also counts as included.
	 */
	public static List<String> getSummaryParams(Object[] subOperationIds, String method) throws Exception
	{
		JSONObject tableObject = getTableObject(method);
		
		String tableName = tableObject.optString("PARAM_MAP_TABLE", null);
		
		Criteria criteria = new Criteria(Column.getColumn(tableName, tableObject.optString("PARAM_MAP_COLUMN", null)), subOperationIds, QueryConstants.IN);
		// The or-condition is nested inside the and, so both flag tests stay limited to the given
		// sub-operations.
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "INCLUDE_SUMMARY_VIEW"), true, QueryConstants.EQUAL).
									or(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "INCLUDE_SUMMARY_VIEW"), null, QueryConstants.EQUAL)));
		
		return getParams(tableName, criteria);
	}
	
	/**
	 * Returns PARAMETER_NAME for each parameter row fetched with the mapping and definition tables
	 * under the given criteria, or an empty list when nothing matches.
	 */
	private static List<String> getParams(String tableName, Criteria criteria) throws Exception
	{
		List<String> result = new ArrayList<>();
		List<String> tables = new ArrayList<>();
		
		tables.add(tableName);
		tables.add("O365MgmtOperationsVsParams");
		tables.add("O365Parameters");
		
		DataObject dO = CommonUtil.getPersistenceLite().get(tables, criteria);
	
		if(!dO.isEmpty())
		{
			Iterator<Row> rows = dO.getRows("O365Parameters");
	
			while(rows.hasNext()) 
			{
				result.add((String) rows.next().get("PARAMETER_NAME"));
			}
		}
		
		return result;
	}

	/**
	 * Merges every operation's parameter-to-column map into a case-sensitive HashMap; later
	 * operations overwrite earlier ones. Errors are logged and the partial map is returned.
	 */
	public static HashMap<String, String> getDataColNameMap(JSONArray opDetails) {

		HashMap<String,String> attribColNameMapping = new HashMap<>();

		try{

			for(int i=0;i<opDetails.length();i++)
			{
				JSONObject operation = opDetails.getJSONObject(i);
				Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				attribColNameMapping.putAll(getDataTableColNameMap(subOperationIds,operation.optString("METHOD",null)));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"TaskUtils -> getDataColNameMap : ",e);
		}

		return attribColNameMapping;
	}
	
	/**
	 * Concatenates output parameters of all operations in order, duplicates included. Exceptions
	 * propagate to the caller.
	 */
	public static List<String> getOutputParams(JSONArray opDetails) throws Exception
	{
		List<String> result = new ArrayList<>();
		
		for(int i=0;i<opDetails.length();i++)
		{
			JSONObject operation = opDetails.getJSONObject(i);
			Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
			result.addAll(getOutputParams(subOperationIds,operation.optString("METHOD",null)));
		}
		
		return result;
	}

	/**
	 * Merges every operation's column-to-display-name map; later operations overwrite. Errors are
	 * logged and the partial map is returned.
	 */
	public static HashMap<String, String> getDataColDisplayNameMap(JSONArray opDetails) {

		HashMap<String,String> attribColNameMapping = new HashMap<>();

		try{

			for(int i=0;i<opDetails.length();i++)
			{
				JSONObject operation = opDetails.getJSONObject(i);
				Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				attribColNameMapping.putAll(getDataTableColDisplayNameMap(subOperationIds,operation.optString("METHOD",null)));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"TaskUtils -> getDataColNameMap : ",e);
		}

		return attribColNameMapping;
	}
	
	/**
	 * Copies an uploaded CSV into the webapp upload folder, parses it into task input through
	 * InputHandlerImpl, and returns TASK_INPUT_ID and any stored CSV_OPTIONS. All failures become
	 * a localised ERROR entry instead of an exception. The copied file is deleted in every case.
	 */
	public static JSONObject readCSV(JSONObject req, JSONObject fileObject, ADSResourceBundle rb) throws Exception
	{
		File csvFile = null;
		final JSONObject responseObj = new JSONObject();

		try
		{

			// An absent file or a size of 0 is reported as an empty CSV without copying anything.
			if(fileObject.has("FILE") && fileObject.getLong("FILE_SIZE") != 0)
			{
				final File file = (File)fileObject.get("FILE");
			
				String serverHome = ProductHandler.INSTALL_LOCATION;
				String directory = serverHome+ProductHandler.getRelativeWebappDirectory()+"uploaded";
				Long curr = System.currentTimeMillis();
				// The millisecond prefix keeps two uploads of the same file name from overwriting
				// each other.
				String name = curr + file.getName();
				PersonalizeHandler.storeFile(file, directory, name);
				String fileDir = directory + File.separator + name;
				csvFile = new File(fileDir);
			
				req.put("CSV_PATH",fileDir);
				InputHandlerImpl fileInputHandler = new InputHandlerImpl(req);
				// A file that yields no input objects is rejected. The message is a resource key
				// that the IllegalStateException handler localises.
				if (fileInputHandler.getAddedObjects() < 1) {
					throw new IllegalStateException("o365.mgmt.invalid_csv.no_data");
				}
				
				responseObj.put("TASK_INPUT_ID",fileInputHandler.getTaskInputId());
				req.put("TASK_INPUT_ID",fileInputHandler.getTaskInputId());
				req.put("DATA_SOURCE_TYPE_NAME","FILE");

				// The managed-objects check runs unless the request explicitly sets
				// checkAndUpdateManagedObjects to false.
				if(!req.has("checkAndUpdateManagedObjects") || req.getBoolean("checkAndUpdateManagedObjects"))
				{
					fileInputHandler.checkAndUpdateManagedObjects(req);
				}

				TaskStatusHandler.addInputProcessedList(req);
				JSONObject taskInputDetail = getTaskInputDetail(fileInputHandler.getTaskInputId());

				if(taskInputDetail.has("CSV_OPTIONS"))
				{
					// Stored CSV options are returned as parsed JSON so the UI can show the append
					// and clear choices.
					responseObj.put("CSV_OPTIONS", new JSONObject(taskInputDetail.optString("CSV_OPTIONS",null)));
				}
			}
			else
			{
				responseObj.put("ERROR", rb.getString("o365.admin.manage_license.csv_empty"));
			}

		}
		catch(IllegalStateException iE)
		{
			responseObj.remove("TASK_EXECUTION_ID");
			// IllegalStateException messages are treated as resource keys, so anything thrown in
			// this block must use a key as its message.
			responseObj.put("ERROR", rb.getString(iE.getMessage()));
			logger.log(Level.INFO,"exception in",iE);
		}
		catch(DataAccessException dE)
		{
			// Database errors about value size or check constraints become an invalid-input
			// message; any other database error gets a generic one.
			boolean isValueValidationError = dE.getMessage().contains("The size of the value") || dE.getMessage().contains("violates check constraint");
			responseObj.put("ERROR", rb.getString(isValueValidationError ? "o365.inputs.please_enter_valid_inputs" : "o365.native.exception.from_std_err"));
			responseObj.remove("TASK_EXECUTION_ID");
			logger.log(Level.INFO,"DataAccessException occurred in TaskUtils.readCSV ",dE);
		}
		catch(Exception e)
		{
			responseObj.remove("TASK_EXECUTION_ID");
			responseObj.put("ERROR",rb.getString("o365.mgmt.invalid_csv.no_data"));
			logger.log(Level.INFO,"exception in",e);
		}
		finally
		{
			// deleteQuietly accepts null, so nothing is deleted when no copy was made.
			FileUtils.deleteQuietly(csvFile);
		}

		return responseObj;
	}

	public static String getDomainNameFromInputRow(JSONObject inputRow, Long accountId) throws Exception
	{
		String domainName = null;
		Iterator<String> itr = inputRow.keys();
		String key = null;

		while(itr.hasNext())
		{
			String attribute = itr.next();

			if(attribute.equalsIgnoreCase("UserPrincipalName"))
			{
				key = attribute;
				String upn = inputRow.optString(attribute,null);
				if(upn!=null)
				{
					// A UserPrincipalName key, matched case-insensitively, ends the scan
					// immediately and takes priority over identity keys.
					domainName = upn.substring(upn.indexOf("@")+1);
				}
				break;
			}
			else if(attribute.equalsIgnoreCase("ObjectId") || attribute.equalsIgnoreCase("Identity"))
			{
				key = attribute;
			}
		}

		// Falls back to looking up the user by the identity attribute found during the scan.
		if(domainName==null && key!=null && (key.equalsIgnoreCase("ObjectId") || key.equalsIgnoreCase("Identity")))
		{
			JSONObject userDetailArgs = new JSONObject();
			userDetailArgs.put("IDENTITY_ATTRIBUTE",key);
			userDetailArgs.put("IDENTITY",inputRow.get(key));
			userDetailArgs.put("OBJECT_TYPE","USER");

			String upn = getOffice365ObjectDetail(userDetailArgs,accountId).optString("USER_PRINCIPAL_NAME",null);
			domainName = upn.substring(upn.indexOf("@")+1);
		}

		return domainName;
	}

	/**
	 * Picks the virtual tenant that an input row belongs to, or returns null when virtual tenants
	 * are unsupported, nothing matches, or an error occurs. An empty delegated list means the
	 * technician may use every tenant. Creation tasks match the row's attributes against each
	 * tenant's user filter; other tasks find the tenants that already contain the user.
	 */
	public static JSONObject getVTenantForTaskInput(JSONObject inputObj,boolean isCreationTask) throws Exception
	{
		try
		{
			if(VirtualTenantsHandler.isVirtualTenantSupported())
			{
				Long accountId = inputObj.getLong("ACCOUNT_ID");
				Long userId = inputObj.getLong("USER_ID");
				Long selectedVTenantId = inputObj.getLong("VTENANT_ID");
				Long defaultVTId = VirtualTenantsHandler.getDefaultVTenantId();

				JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");

				List<Long> delgatedVTenants = TechnicianUserHandler.getDelegatedVTenants(accountId,userId);
				JSONArray allVtenants = VirtualTenantsHandler.getAllVTenants(accountId);

				if(isCreationTask)
				{
					// A technician delegated to exactly one tenant always creates objects in that
					// tenant, when it exists.
					if(delgatedVTenants.size()==1)
					{
						for(int i=0;i<allVtenants.length();i++)
						{
							JSONObject vTenant = allVtenants.getJSONObject(i);
							if(delgatedVTenants.contains(vTenant.getLong("VIRTUAL_TENANT_ID")))
							{
								return vTenant;
							}
						}
					}

					JSONObject vTenantFilters = VirtualTenantsHandler.getVTenantUserFilters(accountId,null);
					JSONObject colVsValue = new JSONObject();
					// Input attributes are matched in lower case to the report columns of the
					// CUSTOM_ALL_USERS_VT report, so the tenant filter rule can be evaluated
					// against column values.
					HashMap<String, String> attribVsColumns = ReportHandler.getAttribVsColumns(ReportHandler.getReportId("CUSTOM_ALL_USERS_VT"),true);

					for(String attrib : JSONUtil.getJSONKeys(inputRow))
					{
						if(attribVsColumns.containsKey(attrib.toLowerCase()))
						{
							colVsValue.put(attribVsColumns.get(attrib.toLowerCase()),inputRow.get(attrib));
						}
					}

					for(int i=0;i<allVtenants.length();i++)
					{
						JSONObject vTenant = allVtenants.getJSONObject(i);
						Long vTenantId = vTenant.getLong("VIRTUAL_TENANT_ID");
						// The first allowed tenant whose filter rule accepts the row wins, in the
						// order getAllVTenants returns them.
						if((delgatedVTenants.isEmpty() || delgatedVTenants.contains(vTenantId)) && vTenantFilters.has(vTenantId.toString()))
						{
							JSONObject vTenantFilter = vTenantFilters.getJSONObject(vTenantId.toString());
							vTenantFilter.put("RULE_NAME","VT_MATCH_RULE");
							Rule r = RuleUtil.getRuleFromDO(RuleUtil.updateFilterToRuleDO(vTenantFilter,vTenantFilter.getJSONArray("FILTERS"),null),HDTAuthHandler.getDefaultADSResourceBundle());
							if(r.validate(colVsValue))
							{
								return vTenant;
							}
						}
					}
				}
				else
				{
					// For existing users, the UPN comes directly from the row or is looked up by
					// Identity, which is preferred over ObjectId.
					String upn = null;

					if(inputRow.has("UserPrincipalName"))
					{
						upn = inputRow.optString("UserPrincipalName",null);
					}
					else if(inputRow.has("ObjectId") || inputRow.has("Identity"))
					{
						// If both keys exist, Identity is used.
						String key = inputRow.has("Identity") ? "Identity" : "ObjectId";
						JSONObject userDetailArgs = new JSONObject();
						userDetailArgs.put("IDENTITY_ATTRIBUTE",key);
						userDetailArgs.put("IDENTITY",inputRow.get(key));
						userDetailArgs.put("OBJECT_TYPE","USER");

						upn = getOffice365ObjectDetail(userDetailArgs,accountId).optString("USER_PRINCIPAL_NAME",null);
					}

					List<Long> vTenantsForUser = VirtualTenantsHandler.getVTenantsForUser(upn);

					// A specific, non-default selection (not -1) that contains the user is
					// honoured. If that tenant is not delegated, null is returned without trying
					// other tenants.
					if(selectedVTenantId!=null && selectedVTenantId != -1 && !selectedVTenantId.equals(defaultVTId) && vTenantsForUser.contains(selectedVTenantId))
					{
						for(int i=0;i<allVtenants.length();i++)
						{
							JSONObject vTenant = allVtenants.getJSONObject(i);
							Long vTenantId = vTenant.getLong("VIRTUAL_TENANT_ID");
							if((delgatedVTenants.isEmpty() || delgatedVTenants.contains(vTenantId)) && selectedVTenantId.equals(vTenant.getLong("VIRTUAL_TENANT_ID")))
							{
								return vTenant;
							}
						}
					}
					else
					{
						for(int i=0;i<allVtenants.length();i++)
						{
							JSONObject vTenant = allVtenants.getJSONObject(i);
							Long vTenantId = vTenant.getLong("VIRTUAL_TENANT_ID");
							if((delgatedVTenants.isEmpty() || delgatedVTenants.contains(vTenantId)) && vTenantsForUser.contains(vTenant.getLong("VIRTUAL_TENANT_ID")))
							{
								return vTenant;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception ",e);
		}
		return null;
	}

	/**
	 * Finds one stored USER or GROUP row for the account and returns it as JSON, or null. Deleted
	 * objects are excluded, rows are limited to the latest report generation of ALL_USERS or
	 * ALL_GROUPS, and users are also limited to manageable users. Unknown object types or identity
	 * attributes return null without a query, and errors are logged.
	 */
	public static JSONObject getOffice365ObjectDetail(JSONObject requestDetails, Long accountId)
	{
		JSONObject dataModel = null;

		try
		{
			String objectType = requestDetails.optString("OBJECT_TYPE",null);
			String identity = requestDetails.optString("IDENTITY",null);
			String identityAttribute = requestDetails.optString("IDENTITY_ATTRIBUTE",null);
			String tableName = null;
			String reportName = null;

			Criteria searchCrit = null;
			Criteria deletedCriteria = null;

			// Users can be matched by UserPrincipalName, ObjectId or Identity, each compared
			// case-insensitively against the attribute name.
			if(objectType.equalsIgnoreCase("USER"))
			{
				reportName = "ALL_USERS";
				tableName = "O365Users";
				
				if(identityAttribute.equalsIgnoreCase("UserPrincipalName"))
				{
					searchCrit = new Criteria(Column.getColumn(tableName,"USER_PRINCIPAL_NAME"),identity,QueryConstants.EQUAL);
				}
				else if(identityAttribute.equalsIgnoreCase("ObjectId"))
				{
					searchCrit = new Criteria(Column.getColumn(tableName,"OBJECT_ID"),identity,QueryConstants.EQUAL);
				}
				else if(identityAttribute.equalsIgnoreCase("Identity"))
				{
					searchCrit = new Criteria(Column.getColumn(tableName,"IDENTITY"),identity,QueryConstants.EQUAL);
				}
				deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
			}
			else if(objectType.equalsIgnoreCase("GROUP"))
			{
				reportName = "ALL_GROUPS";
				tableName = "O365Groups";

				// Groups accept only the Identity attribute, which matches the group id, display
				// name or email address.
				if(identityAttribute.equalsIgnoreCase("Identity"))
				{
					searchCrit = new Criteria(Column.getColumn(tableName,"GROUP_ID"),identity,QueryConstants.EQUAL);
					searchCrit = searchCrit.or(Column.getColumn(tableName,"DISPLAY_NAME"),identity,QueryConstants.EQUAL);
					searchCrit = searchCrit.or(Column.getColumn(tableName,"EMAIL_ADDRESS"),identity,QueryConstants.EQUAL);
				}
				// Groups accept an IS_DELETED of null as not deleted.
				deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
				deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"),null, QueryConstants.EQUAL));
			}
			
			if(searchCrit!=null)
			{
				searchCrit = DBUtil.andCriteria(searchCrit, deletedCriteria);
				Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				query.addSelectColumn(Column.getColumn(null, "*"));
				criteria = criteria.and(searchCrit);

				// The report generation is looked up for the current user, or the default admin
				// when there is no logged-in credential.
				if (reportName != null)
				{
					Row reportRow = ReportHandler.getReportDetails(reportName).getFirstRow("O365Reports");
					Long reportId = (Long) reportRow.get("REPORT_ID");
					Row reportGen = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
					Join objectReportResultJoin = null;

					if (reportGen != null)
					{
						// Generations without a version filter through O365ObjectReportResult
						// joined on the report's identifier column; versioned generations compare
						// GENERATION_ID on the object table itself.
						if(reportGen.get("REPORT_GENERATION_VERSION")==null){
							String objectColumn = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
							Criteria objectReportCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGen.get("REPORT_GENERATION_ID"), QueryConstants.IN);
							criteria = criteria.and(objectReportCrit);
							objectReportResultJoin = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{objectColumn}, new String[]{objectColumn}, Join.INNER_JOIN);
							if(objectReportResultJoin != null) query.addJoin(objectReportResultJoin);
						}
						else {
							Criteria objectReportCrit = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGen.get("REPORT_GENERATION_ID"), QueryConstants.GREATER_EQUAL);
							criteria = criteria.and(objectReportCrit);
						}
					}
				}

				// Users are additionally restricted to those that license management considers
				// manageable.
				if(tableName.equalsIgnoreCase("O365Users")) {
					criteria = criteria.and(ManageLicenseHandler.getManageableUsersCriteria(tableName));
				}

				query.setCriteria(criteria);

				DataObject domainDO = CommonUtil.getPersistence().get(query);
				if(!domainDO.isEmpty())
				{
					Row domainRow = domainDO.getRow(tableName);
					dataModel = DBUtil.rowToJson(domainRow);
				}
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return dataModel;
	}

	/**
	 * Returns the distinct OBJECT_SOURCE_CONFIG_IDs of the given components for the template type,
	 * in first-seen order. Errors are logged and the partial list is returned.
	 */
	public static List<Long> getObjectSourceConfigIds(List<String> componentIds, Long templateTypeId)
	{
		List<Long> objectSourceConfigIds = new ArrayList<>();
		
		try
		{
			 String[] componentIdArray = componentIds.toArray(new String[0]);
			 
			 Criteria criteria = new Criteria(Column.getColumn("O365TemplateComponentVsDataSource","TEMPLATE_COMPONENT_ID"), componentIdArray, QueryConstants.IN);
			 criteria = criteria.and(new Criteria(Column.getColumn("O365TemplateComponentVsDataSource","TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));
			 
			 DataObject dO = CommonUtil.getPersistenceLite().get("O365TemplateComponentVsDataSource", criteria);
			 
			 if(!dO.isEmpty())
			 {	
				 Iterator<Row> rows = dO.getRows("O365TemplateComponentVsDataSource");
				 
				 while(rows.hasNext())
				 {
					 Row row = rows.next();
					 
					 if(objectSourceConfigIds.isEmpty())
					 {
						 objectSourceConfigIds.add((Long) row.get("OBJECT_SOURCE_CONFIG_ID"));
					 }
					 else if(!objectSourceConfigIds.contains((Long)row.get("OBJECT_SOURCE_CONFIG_ID")))
					 {
						 objectSourceConfigIds.add((Long)row.get("OBJECT_SOURCE_CONFIG_ID"));
					 }
				 }
			 }
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		
		return objectSourceConfigIds;
	}

	/**
	 * Returns the handler class name of the template component, or null when no such component
	 * exists.
	 */
	public static String getComponentHandlerClass(long tempCompId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"),tempCompId, QueryConstants.EQUAL);
		
		DataObject dO = CommonUtil.getPersistenceLite().get("ADSTemplateComponents",criteria);
				
		if(!dO.isEmpty())
		{
			return dO.getFirstRow("ADSTemplateComponents").get("COMPONENT_HANDLER_CLASS").toString();
		}
		
		return null;
	}

	/**
	 * Returns the UNIQUE_ID of the duplicate configuration attached to the component's extended
	 * row for this template, or null. The left join keeps extended rows without a configuration,
	 * which then give a size of 0.
	 */
	public static Long getDuplicateUniqueId(long tempCompId, long templateId) throws DataAccessException
	{
		Criteria c = new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_COMPONENT_ID"), tempCompId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompExtended"));
		
		Join dependantTableJoin = new Join("ADSTemplateCompExtended", "O365TemplateCompVsDuplicateConfig", new String[] { "UNIQUE_ID" },
				new String[] { "TEMPLATE_COMP_UNIQUE_ID" }, Join.LEFT_JOIN);
		
		selectQuery.addJoin(dependantTableJoin);
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject dO = CommonUtil.getPersistence().get(selectQuery);
		
		// When more than one configuration exists, the first row returned is used.
		if (dO.size("O365TemplateCompVsDuplicateConfig") > 0)
		{
			return (Long) dO.getFirstRow("O365TemplateCompVsDuplicateConfig").get("UNIQUE_ID");
		}
		
		return null;
	}

	/**
	 * Returns the PARAM_NAME of every definition mapped to the component, skipping null names. The
	 * criteria on the mapping table leaves out unmapped definitions despite the left join.
	 */
	public static JSONArray getComponentDefParamNames(long tempCompId) throws DataAccessException
	{	
		JSONArray templateCompDefParamNames = new JSONArray();
		Criteria c = new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), tempCompId, QueryConstants.EQUAL);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompDefinition"));
		Join dependantTableJoin = new Join("ADSTemplateCompDefinition", "ADSTemplateCompMapping", new String[] { "UNIQUE_ID" },
				new String[] { "TEMPLATE_COMP_UNIQUE_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(dependantTableJoin);
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject dO = CommonUtil.getPersistence().get(selectQuery);
		
		Iterator templateCompDefinition = dO.getRows("ADSTemplateCompDefinition");
        while (templateCompDefinition.hasNext()) 
        {
            Row r = (Row) templateCompDefinition.next();
            if(r.get("PARAM_NAME") != null) templateCompDefParamNames.put(r.get("PARAM_NAME"));
        }
		
		return templateCompDefParamNames;
	}
}
