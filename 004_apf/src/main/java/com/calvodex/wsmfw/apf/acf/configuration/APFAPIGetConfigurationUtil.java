/*
 * Builds JSON views of stored application configuration: a list of custom applications, a full
 * application record, per-entity actions, and events with their mapped actions. Most methods read
 * an already loaded DataObject, usually the one from APFAPIConfigurationDOHandler, and look up
 * related rows inside it by criteria. A few methods run their own queries through DBUtil or the
 * persistence layer. getApplicationData is the main assembler: it calls getAppSpecificData, the
 * capability, category, authorization, endpoint and entity readers on the same DataObject, and
 * merges their results into one object. Optional sections such as authorization and endpoints are
 * logged and skipped or emptied when they fail, but a missing application row fails the whole
 * call; the only shared state is the static logger.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.api.action.APFActionsHandler;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAPIGetConfigurationUtil
{
	/**
	 * Used only for SEVERE entries written when an optional section of an application cannot be
	 * built; those errors are not rethrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(APFAPIGetConfigurationUtil.class.getName());

	/**
	 * This method is used to get data regarding all the custom applications with less info
	 */
	public static JSONArray getBulkCustomAppAPIData() throws Exception
	{
		// Each matching application becomes one {id, app_name} object; the array stays empty when
		// no application is flagged as custom.
		JSONArray appBulkData = new JSONArray();
		// The comparison value true with EQUAL selects only rows flagged as custom
		// apps; the join in the next line is an inner join, and only rows of APFApplications are read
		// back.
		Criteria appCriteria = new Criteria(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"), true, QueryConstants.EQUAL);
		SelectQuery appSq = DBUtil.getJoinQuery("APFApplications", "APFAppProps", "APP_ID", "APP_ID", Join.INNER_JOIN, appCriteria);
		appSq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
		appSq.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
		appSq.addSelectColumn(Column.getColumn("APFAppProps", "APP_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"));
		// Receives the query before it runs, so anything it adds to appSq takes part in the fetch
		// below; moving it after the get would change nothing in the result.
		APFCommonUtil.appendServiceEndpoint(appSq);
		
		DataObject appDo = CommonUtil.getPersistence().get(appSq);
		// When the query matches nothing the DataObject holds no APFApplications table, so this
		// guard turns that case into an empty array.
		if(appDo.containsTable("APFApplications"))
		{
			Iterator<Row> appRowIterator = appDo.getRows("APFApplications");
			while(appRowIterator.hasNext())
			{
				JSONObject appOb = new JSONObject();
				
				Row appRow = appRowIterator.next();
				appOb.put("id", appRow.get("APP_ID"));
				appOb.put("app_name", appRow.get("APP_NAME"));
				
				appBulkData.put(appOb);
			}
		}
		
		return appBulkData;
	}
	
	/**
	 * This method is used to get data about a particular application
	 */
	public static JSONObject getApplicationData(Long appId) throws Exception
	{
		// This single DataObject feeds every helper below, which search it in memory instead of
		// querying again; the OAuth flow lookup in getAppAuthoraizationData is the one extra
		// database read.
		DataObject applicationDo = APFAPIConfigurationDOHandler.getApplicationDo(appId);
		// Runs first because it throws ADSException when no APFApplications row is loaded, so an
		// unknown appId fails before any other section is built.
		JSONObject applicationData = getAppSpecificData(applicationDo);
		applicationData.put("capabilities", getAppCapabilities(applicationDo));
		// When no category row is loaded the value is null, and org.json's put with a null value
		// removes the key, so "category" is absent rather than null.
		applicationData.put("category", getAppCategoryName(applicationDo));
		
		JSONArray appEntities = new JSONArray();
		// Entity names are collected here only for the "entities" list, which is added just when
		// at least one APFEntity row exists.
		if(applicationDo.containsTable("APFEntity"))
		{
			Iterator<Row> appEntityRows = applicationDo.getRows("APFEntity");
			while(appEntityRows.hasNext())
			{
				appEntities.put(appEntityRows.next().get("ENTITY_NAME"));
			}
		}
		if(!appEntities.isEmpty())
		{
			applicationData.put("entities", appEntities);
		}
		
		// Authorization is optional: any exception, including the ADSException thrown when no auth
		// type is loaded, is logged and the "authorization" key is left out.
		try
		{
			JSONObject authData = getAppAuthoraizationData(applicationDo);
			if(authData != JSONObject.NULL)
			{
				applicationData.put("authorization", authData);
			}
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "No auth type found while getting configuration details for the application : "+appId);
		}
		
		// Only ADSException is caught here; in that case "endpoints" is still set, to an empty
		// array, while any other exception propagates to the caller.
		try
		{
			JSONArray endpointsDetails = getApplicationEndpoints(applicationDo);
			applicationData.put("endpoints", endpointsDetails);
		}
		catch(ADSException e)
		{
			LOGGER.log(Level.SEVERE, "No endpoints found while getting application data for application : "+appId);
			applicationData.put("endpoints", new JSONArray());
		}
		// Keyed by entity name, each value holding that entity's action list, built by
		// getApplicationEntityData from the same DataObject.
		applicationData.put("entity_actions", getApplicationEntityData(applicationDo));
		return applicationData;
	}
	
	/**
	 * This method is used to retrieve the category row for the app
	 */
	public static Row getAppCategoryRow(Long appId) throws Exception
	{
		// Reads the database directly rather than a loaded DataObject, returning the first mapping
		// row whose APP_ID equals appId.
		return DBUtil.getFirstRow("APFApplicationVsCategory", 
				new Criteria(Column.getColumn("APFApplicationVsCategory", "APP_ID"), appId, QueryConstants.EQUAL));
	}
	
	/**
	 * This method is used to retrieve category name of the given application DataObject
	 */
	public static String getAppCategoryName(DataObject appDo) throws Exception
	{
		// Expects the category table to be part of the loaded DataObject; only its first row's
		// name is returned.
		if(appDo.containsTable("APFAppCategory"))
		{
			return (String) appDo.getFirstRow("APFAppCategory").get("CATEGORY_NAME");
		}
		else
		{
			return null;
		}
	}
	
	public static Long getCategoryId(String categoryName) throws Exception
	{
		// Exact-name match on CATEGORY_NAME; an unknown name raises ADSException with
		// INVALID_ATTRIBUTE_VALUE instead of returning null.
		Row categoryRow = DBUtil.getFirstRow("APFAppCategory", 
				new Criteria(Column.getColumn("APFAppCategory", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL));
		if(categoryRow == null)
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "could not find the given category : "+categoryName+" for the service");
		}
		return (Long) categoryRow.get("CATEGORY_ID");
	}
	
	public static JSONArray getAppCapabilities(Long appId) throws Exception
	{
		// Loads a separate DataObject meant for capabilities, then reuses the same private reader
		// that getApplicationData applies to the full application DataObject.
		DataObject appDo = APFAPIConfigurationDOHandler.getAppCapabilitiesDo(appId);
		return getAppCapabilities(appDo);
	}
	
	/**
	 * This method is used to retrieve the application capabilites from the DataObject
	 */
	private static JSONArray getAppCapabilities(DataObject appDo) throws Exception
	{	
		JSONArray appCapabilities = new JSONArray();
		// One entry per APFCapabilities row, in the order the DataObject returns them.
		Iterator<Row> capabilityRows = appDo.getRows("APFCapabilities");
		while(capabilityRows.hasNext())
		{
			Row capabilityRow = capabilityRows.next();
			appCapabilities.put(capabilityRow.get("CAPABILITY_NAME"));
		}
		return appCapabilities;
	}
	
	/**
	 * This method is used to retrieve specific data/metadata of the given application
	 * @return data of the application
	 */
	public static JSONObject getAppSpecificData(DataObject appDo) throws Exception
	{
		JSONObject appData = new JSONObject();
		
		// With no criteria the first APFApplications row is taken, so the DataObject is treated as
		// holding a single application.
		Row appRow = appDo.getRow("APFApplications", (Criteria) null);
		if(appRow != null)
		{
			appData.put("id", appRow.get("APP_ID"));
			appData.put("app_name", appRow.get("APP_NAME"));
			appData.put("description", appRow.get("DESCRIPTION"));
		}
		else
		{
			// A DataObject without an application row is reported as an invalid attribute value
			// rather than as an empty result.
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "could not find any application with the given applicationId");
		}
		return appData;
	}
	
	public static JSONArray getBulkActionData(Long appId, String entityName) throws Exception
	{
		DataObject actionDo = APFAPIConfigurationDOHandler.getEntityActionDo(null, appId, entityName);
		// The APFAppVsEntity row in this DataObject supplies the APP_ENTITY_ID that scopes the
		// action lookup.
		Long appEntityId = (Long) actionDo.getRow("APFAppVsEntity").get("APP_ENTITY_ID");
		// A null action id makes getActionData return every action of the entity instead of a
		// single one.
		return APFAPIGetConfigurationUtil.getActionData(actionDo, appEntityId, null);
	}
	
	/**
	 * This method is used to retrieve the application entity specific data. 
	 */
	public static JSONObject getApplicationEntityData(DataObject appDo) throws Exception
	{
		JSONObject entities = new JSONObject();
		// Result maps entity name to {actions: [...]}; two entities with the same name would leave
		// only the later one.
		Iterator<Row> entityRowIterator = appDo.getRows("APFEntity");
		while(entityRowIterator.hasNext())
		{
			Row entityRow = entityRowIterator.next();
			JSONObject entityData = new JSONObject();
			
			Long entityId = (Long) entityRow.get("ENTITY_ID");
			String entityName = (String) entityRow.get("ENTITY_NAME");
			
			try
			{
				// The APP_ENTITY_ID linking this entity to the application is found inside appDo
				// by ENTITY_ID, then used to filter APFEntityActions.
				Long appEntityId = (Long) appDo.getRow("APFAppVsEntity", 
						new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"), entityId, QueryConstants.EQUAL)).get("APP_ENTITY_ID");
				
				JSONArray actionData = APFAPIGetConfigurationUtil.getActionData(appDo, appEntityId, null);
				entityData.put("actions", actionData);
			}
			catch(ADSException e)
			{
				LOGGER.log(Level.SEVERE, "No entity actions found for the entity name "+entityName+" and application "+appDo.getRow("APFApplications").get("APP_ID")+"skipping their details");
				// On ADSException the entity is still listed, with an empty actions array, so one
				// failing entity does not drop the others.
				entityData.put("actions", new JSONArray());
			}
			entities.put(entityName, entityData);
		}
		return entities;
	}
	
	public static DataObject getAdditionalAuthFieldDo(Long appId) throws Exception
	{
		// Inner join on FIELD_ID, so only mappings that have a matching APFUIFields definition are
		// returned for appId.
		Criteria fieldCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
		SelectQuery uiFields = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, fieldCriteria);
		uiFields.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
		uiFields.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
		uiFields.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
		uiFields.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));
		uiFields.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
		uiFields.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
		uiFields.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
		uiFields.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
		uiFields.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));
		
		// Returns the raw DataObject holding both mapping and field rows; callers read FIELD_SIZE
		// from the mapping table and the rest from APFUIFields.
		return CommonUtil.getPersistence().get(uiFields);
	}
	
	/**
	 * This method is used to retrieve Additional Auth Fields of the given application.
	 */
	public static JSONArray getAdditionalAuthUiFields(Long appId) throws Exception
	{	
		// Reuses the full application DataObject, which is expected to include the UI field tables
		// read below.
		return getAdditionalAuthUiFields(APFAPIConfigurationDOHandler.getApplicationDo(appId));
	}
	
	/**
	 * This method is used to retrieve Additional Auth Fields of the given application from the DataObject
	 */
	private static JSONArray getAdditionalAuthUiFields(DataObject appDo) throws Exception
	{	
		JSONArray additionalUiFields = new JSONArray();
		// No APFUIFields table in the DataObject means no extra fields, and an empty array is
		// returned.
		if(appDo.containsTable("APFUIFields"))
		{
			Iterator<Row> uiFieldsIterator = appDo.getRows("APFUIFields");
			while(uiFieldsIterator.hasNext())
			{
				JSONObject uiFieldDetails = new JSONObject();
				
				Row uiFieldRow = uiFieldsIterator.next();
				Long fieldId = (Long) uiFieldRow.get("FIELD_ID");
				
				uiFieldDetails.put("field_name", uiFieldRow.get("FIELD_NAME"));
				uiFieldDetails.put("display_name", uiFieldRow.get("FIELD_DISPLAY_NAME"));
				// The stored integer code is turned into its client value by
				// APFAPIConfigurationAdditionUtil.getFieldTypeValue.
				uiFieldDetails.put("field_type", APFAPIConfigurationAdditionUtil.getFieldTypeValue((Integer)uiFieldRow.get("FIELD_TYPE")));
				uiFieldDetails.put("is_mandatory", uiFieldRow.get("IS_MANDATORY"));
				
				// FIELD_SIZE lives on the per-application mapping row, not the field definition,
				// so it is fetched by the same FIELD_ID.
				Row appUiFieldRow = appDo.getRow("APFAppVsUIFields", 
						new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
				uiFieldDetails.put("field_size", appUiFieldRow.get("FIELD_SIZE"));
				
				additionalUiFields.put(uiFieldDetails);
			}
		}
		return additionalUiFields;
	}
	/**
	 * This method is used to retrieve application auth data
	 */
	public static JSONObject getAppAuthoraizationData(DataObject appDo) throws Exception
	{
		JSONObject authorizationData = new JSONObject();
		
		// getApplicationData catches this exception and leaves "authorization" out of its result.
		if(!appDo.containsTable("ADSAuthCredentialTypes"))
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "No authType found for the given appId");
		}
		// Only the first auth type row is used, even if the DataObject holds several.
		Row authTypeRow = appDo.getFirstRow("ADSAuthCredentialTypes");
		String authType = (String) authTypeRow.get("AUTH_TYPE_NAME");
		authorizationData.put("auth_type", authType);
		
		// processor_name is added only when a credential processor row is loaded.
		Row credentialProcessorRow = appDo.getFirstRow("APFCredentialProcessors");
		if(credentialProcessorRow != null)
		{
			authorizationData.put("processor_name", credentialProcessorRow.get("PROCESSOR_NAME"));
		}
		
		// Only for OAUTH2 is the flow looked up in the database, keyed by the
		// APP_AUTH_CREDENTIAL_TYPE_ID of the first credential-type mapping row.
		if(authType.equals("OAUTH2"))
		{
			Row authCredentialTypeRow = appDo.getFirstRow("APFAppVsAuthCredentialType");
			Row oauthTypeRow = DBUtil.getFirstRow("APFOAuthAppCredentialVsOAuthType", 
					new Criteria(Column.getColumn("APFOAuthAppCredentialVsOAuthType", "APP_AUTH_CREDENTIAL_TYPE_ID"), authCredentialTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"), QueryConstants.EQUAL));
			if(oauthTypeRow != null)
			{
				// The stored OAUTH_FLOW integer is converted to its client value by
				// getOauthTypeClientValue.
				authorizationData.put("oauth_flow", APFAPIConfigurationAdditionUtil.getOauthTypeClientValue(((Integer)oauthTypeRow.get("OAUTH_FLOW"))));
				
				// A null SCOPES column is reported as an empty string, so "scopes" is always
				// present once an OAuth type row exists.
				String scope = (String) oauthTypeRow.get("SCOPES");
				if(scope != null)
				{
					authorizationData.put("scopes", scope);
				}
				else
				{
					authorizationData.put("scopes", "");
				}
			}
		}
		
		// additional_fields is added only when the application has at least one UI field, so
		// clients must treat it as optional.
		JSONArray additionalParams = getAdditionalAuthUiFields(appDo);
		if(!additionalParams.isEmpty())
		{	
			authorizationData.put("additional_fields", additionalParams);
		}
		
		return authorizationData;
	}
	
	public static JSONArray getApplicationEndpoints(DataObject appDo) throws Exception
	{
		JSONArray endpointsData = new JSONArray();
		
		// One JSON object per APFAPIURLs row, each carrying its own parameters and structures
		// looked up by URL_ID.
		Iterator<Row> endpointRows = appDo.getRows("APFAPIURLs");
		while(endpointRows.hasNext())
		{
			Row endpointRow = endpointRows.next();
			
			JSONObject endpointDetails = new JSONObject();
			JSONArray paramsArray = new JSONArray();
			JSONObject structures = new JSONObject();
			
			Long urlId = (Long) endpointRow.get("URL_ID");
			endpointDetails.put("id", urlId);
			endpointDetails.put("application_id", endpointRow.get("APP_ID"));
			endpointDetails.put("base_url", endpointRow.get("BASE_URL"));
			endpointDetails.put("endpoint_name", endpointRow.get("URL_NAME"));
			endpointDetails.put("url_path", endpointRow.get("URL_PATH"));
			endpointDetails.put("scopes", endpointRow.get("SCOPES"));
			endpointDetails.put("method", endpointRow.get("METHOD"));
			endpointDetails.put("url_keys", endpointRow.get("URL_KEYS"));
			endpointDetails.put("has_payload", endpointRow.get("IS_PAYLOAD_NEEDED"));
			endpointDetails.put("timeout_duration", endpointRow.get("TIMEOUT_DURATION"));
			
			// Parameters are filtered inside appDo by this endpoint's URL_ID; "parameters" is set
			// only when the iterator is non-null and may then be an empty array.
			Iterator<Row> paramRows = appDo.getRows("APFAPIURLParams", 
					new Criteria(Column.getColumn("APFAPIURLParams", "URL_ID"), urlId, QueryConstants.EQUAL));
			if(paramRows != null)
			{
				while(paramRows.hasNext())
				{
					Row paramDetails = paramRows.next();
			
					JSONObject endpointParam = new JSONObject();
					endpointParam.put("id", paramDetails.get("PARAM_ID"));
					endpointParam.put("param_name", paramDetails.get("PARAM_NAME"));
					
					endpointParam.put("param_value", paramDetails.get("PARAM_VALUE"));
					// PARAM_TYPE goes through toString and Long.valueOf so any numeric column type
					// is accepted; for example a stored 1500 becomes "authHeader".
					endpointParam.put("param_type", getParamTypeString(Long.valueOf(paramDetails.get("PARAM_TYPE").toString())));
					endpointParam.put("data_type", getDataTypeString((Integer)paramDetails.get("DATA_TYPE")));
					paramsArray.put(endpointParam);
				}
				endpointDetails.put("parameters", paramsArray);	
			}
			
			// The structures block is attached only when an APFAPIValues row exists for this
			// URL_ID.
			Row structureRow = appDo.getRow("APFAPIValues",
					new Criteria(Column.getColumn("APFAPIValues", "URL_ID"), urlId, QueryConstants.EQUAL));
			if(structureRow != null)
			{
				structures.put("success_structure", structureRow.get("SUCCESS_RESPONSE_STRUCTURE"));
				structures.put("failure_structure", structureRow.get("FAILURE_RESPONSE_STRUCTURE"));
				structures.put("request_structure", structureRow.get("REQUEST_STRUCTURE"));
				
				String nextTokenRequestStructure = (String) structureRow.get("NEXT_TOKEN_REQUEST_STRUCTURE");
				String nextTokenResponseStructure = (String) structureRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE");
				// Pagination is added when either token structure is set; token_identifier takes
				// the response structure and token_format the request structure, and the missing
				// one is dropped by org.json's null put.
				if(nextTokenRequestStructure != null || nextTokenResponseStructure != null)
				{
					JSONObject pagination = new JSONObject();
					pagination.put("token_identifier", nextTokenResponseStructure);
					pagination.put("token_format", nextTokenRequestStructure);
					structures.put("pagination", pagination);
				}
				endpointDetails.put("structures", structures);	
			}
			endpointsData.put(endpointDetails);
		}
		
		return endpointsData;
	}
	
	// Maps the stored parameter type code to its client-facing name
	public static String getParamTypeString(Long paramType)
	{
		// A null code gives null, and so does any code outside the four cases; for example 2000
		// maps to "queryParam", 1200 to null.
		if(paramType == null)
		{
			return null;
		}
		switch(paramType.intValue())
		{
			case 1000:
			{
				return "header";
			}
			case 2000:
			{
				return "queryParam";
			}
			case 1500:
			{
				return "authHeader";
			}
			case 3000:
			{
				return "body";
			}
		}
		return null;
	}
	
	// Maps the stored data type code to its client-facing name
	public static String getDataTypeString(Integer dataType)
	{
		// Codes 0 to 3 map to char, integer, boolean and double; null or any other code, such as
		// 4, gives null.
		if(dataType == null)
		{
			return null;
		}
		switch(dataType)
		{
			case 0:
			{
				return "char";
			}
			
			case 1:
			{
				return "integer";
			}
			
			case 2:
			{
				return "boolean";
			}
			
			case 3:
			{
				return "double";
			}
		}
		return null;
	}
	
	/**
	 * With entityActionId null, every action of appEntityId is returned; otherwise only that
	 * action, or ADSException when appDo has no such row.
	 */
	public static JSONArray getActionData(DataObject appDo, Long appEntityId, Long entityActionId) throws Exception
	{
		JSONArray actionDetails = new JSONArray();
		if(entityActionId == null)
		{
			Iterator<Row> entityActionRows = appDo.getRows("APFEntityActions", 
					new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));
			
			while(entityActionRows.hasNext())
			{
				Row entityActionRow = entityActionRows.next();
				// Each action is rendered by APFActionsHandler.getActionDetails, which receives
				// the whole DataObject so it can read related rows.
				actionDetails.put(APFActionsHandler.getActionDetails(entityActionRow, appDo));
			}
		}
		else
		{
			Row entityActionRow = appDo.getRow("APFEntityActions", 
					new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), entityActionId, QueryConstants.EQUAL));
			if(entityActionRow == null)
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Invalid actionId provided");				
			}
			actionDetails.put(APFActionsHandler.getActionDetails(entityActionRow, appDo));
		}
		
		return actionDetails;
	}
	
	public static ArrayList<Row> getEntityActionRows(Long appId, String entityName) throws Exception
	{	
		ArrayList<Row> entityActionRows = new ArrayList<Row>();
		
		Criteria appEntityCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL);
		// The value APFAPIRequestValidator.isEntityExist returns for entityName is matched against
		// ENTITY_ID, so both it and appId must match a mapping row.
		appEntityCriteria = appEntityCriteria.and(new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"), APFAPIRequestValidator.isEntityExist(entityName), QueryConstants.EQUAL));
		
		Row appEntityRow = DBUtil.getFirstRow("APFAppVsEntity", appEntityCriteria);
		
		if(appEntityRow != null)
		{
			Long appEntityId = (Long) appEntityRow.get("APP_ENTITY_ID");
			// Actions come from a fresh database query, not a loaded DataObject, so the returned
			// rows are read straight from APFEntityActions.
			Iterator<Row> entityActionRowsIterator = DBUtil.getRows("APFEntityActions", 
					new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));
			// A null iterator raises ADSException, while a non-null iterator with no rows yields
			// an empty list.
			if(entityActionRowsIterator != null)
			{
				while(entityActionRowsIterator.hasNext())
				{
					entityActionRows.add(entityActionRowsIterator.next());
				}
				return entityActionRows;
			}
			else
			{
				// Both branches raise INVALID_ATTRIBUTE_VALUE, so callers cannot tell an unknown
				// mapping from missing actions by error code alone.
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find any actions assocciated with the provided applicationId and entity");
			}
		}
		else
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "invalid appId or entity name given");
		}
	}
	
	public static JSONArray getEventData(Long appId, Long eventId) throws Exception
	{
		ArrayList<Row> eventRows = new ArrayList<Row>();
		
		// A given eventId takes priority and appId is then not used in the filter; with eventId
		// null every event of appId is selected.
		Criteria eventActionCriteria = (eventId == null) ? 
				new Criteria(Column.getColumn("APFEvents", "APP_ID"), appId, QueryConstants.EQUAL):
					new Criteria(Column.getColumn("APFEvents", "EVENT_ID"), eventId, QueryConstants.EQUAL);
				
		// Inner join with APFEventsVsActions, so an event with no mapped actions is excluded and,
		// if it is the only one, reported as not found.
		SelectQuery eventSq = DBUtil.getJoinQuery("APFEvents", "APFEventsVsActions", "EVENT_ID", "EVENT_ID", 
				Join.INNER_JOIN, eventActionCriteria);
		eventSq.addSelectColumn(Column.getColumn("APFEvents", "EVENT_ID"));
		eventSq.addSelectColumn(Column.getColumn("APFEvents", "EVENT_NAME"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "MAPPING_ID"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "EVENT_ID"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "APP_ENTITY_ACTION_ID"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "PRIORITY"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "DELAY_DURATION"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "SUCCESS_OF_ENTITY_ACTION_ID"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "FAILURE_OF_ENTITY_ACTION_ID"));
		eventSq.addSelectColumn(Column.getColumn("APFEventsVsActions", "PARAMS_CRITERIA"));
		
		DataObject eventActionDo = CommonUtil.getPersistence().get(eventSq);
		// The message depends on whether a single event or a whole application was requested.
		if(eventActionDo.containsTable("APFEventsVsActions"))
		{	
			Iterator<Row> eventRowsIterator = eventActionDo.getRows("APFEvents");
			while(eventRowsIterator.hasNext())
			{
				eventRows.add(eventRowsIterator.next());
			}
			return getEventDetailsStructure(eventRows, eventActionDo);
		}
		else
		{
			String errorMsg = (eventId == null) ? "No Events can be found for the given application" : "No event can be found for the given eventId";
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, errorMsg);
		}
	}
	
	public static Long getEventActionMappingId(Object actionId, Long eventId) throws Exception
	{
		// Both the action id and the event id must match, so an action mapped only to other events
		// raises ADSException here.
		Criteria criteria = new Criteria(Column.getColumn("APFEventsVsActions", "APP_ENTITY_ACTION_ID"), actionId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFEventsVsActions", "EVENT_ID"), eventId, QueryConstants.EQUAL));
		
		Row actionRow = DBUtil.getFirstRow("APFEventsVsActions", criteria);
		if(actionRow == null)
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "no event action found for the given action Id : "+actionId+". Action must be configured with events to be used as parent Actions");
		}
		return (Long)actionRow.get("MAPPING_ID");
	}
	
	/**
	 * A null mapping id passes through as null instead of reaching the database.
	 */
	public static Long getActionIdByEventAction(Long eventActionID) throws Exception
	{
		if(eventActionID == null)
		{
			return null;
		}
		Row eventActionRow = DBUtil.getFirstRow("APFEventsVsActions", 
				new Criteria(Column.getColumn("APFEventsVsActions", "MAPPING_ID"), eventActionID, QueryConstants.EQUAL));
	
		// Reads the action id from the mapping row whose MAPPING_ID equals eventActionID.
		return (Long)eventActionRow.get("APP_ENTITY_ACTION_ID");
	}
	
	public static JSONArray getEventDetailsStructure(ArrayList<Row> eventRows, DataObject eventActionDo) throws Exception
	{
		// An empty list is rejected with ADSException rather than returning an empty array.
		if(eventRows.isEmpty())
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "No events can be found for the given application/event Id");
		}
		
		JSONArray eventDetails = new JSONArray();
		for(Row eventRow : eventRows)
		{
			JSONObject eventDetail = new JSONObject();
			eventDetail.put("event_id", eventRow.get("EVENT_ID"));
			eventDetail.put("event_name", eventRow.get("EVENT_NAME"));
			
			// Each event's mapping rows are filtered by EVENT_ID within the joined DataObject and
			// rendered by APFActionsHandler.getEventActionDetails.
			Iterator<Row> eventActionMappingRow = eventActionDo.getRows("APFEventsVsActions", 
					new Criteria(Column.getColumn("APFEventsVsActions", "EVENT_ID"), eventRow.get("EVENT_ID"), QueryConstants.EQUAL));
			eventDetail.put("actions", APFActionsHandler.getEventActionDetails(eventActionMappingRow));			
			
			eventDetails.put(eventDetail);
		}
		return eventDetails;
	}
}
