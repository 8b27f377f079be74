/*
 * Validates an application configuration, given as JSON, before it is added or updated. The
 * constructor resolves the application ID and loads that application's UI fields, capabilities and
 * modules from the database into three maps keyed by name. isMandatoryFieldsPresent checks
 * required values against the UI field map, or against fixed rules for custom apps.
 * isCapabilityValid fills the shared configuredCapabilities set from the request (and, on update,
 * from stored rows), runs the product capability check, then calls isModuleValid, which reads that
 * same set.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class acts as a validator for add or update application configuration
 * while adding or updating the application. This class provides necessary
 * utility methods to do validation for the app update page
 */
public class APFApplicationValidationHandler {
	/*
	 * Declaring logger for logging
	 */
	private static final Logger LOGGER = Logger.getLogger(APFApplicationValidationHandler.class.getName());

	/**
	 * Key read both from the incoming parameters and from the stored configuration properties.
	 */
	private static final String   MODULES = "MODULES";
	/*
	 * Declaring application ID.
	 */
	private long appID;

	/*
	 * Declaring isUpdateConfig for checking application for add or update.
	 */
	private boolean isUpdateConfig;

	/*
	 * Declaring configuredCapabilities as Set
	 */
	private Set<String> configuredCapabilities = new HashSet();

	/*
	 * Declaring configUIMap, configCapabilityMap, configModulesMap as Map
	 */
	Map<String, JSONObject> configUIMap         = new HashMap<String, JSONObject>();

	/**
	 * Keyed by CAPABILITY_NAME; each value is the row JSON holding CAPABILITY_ID and
	 * CAPABILITY_NAME.
	 */
	Map<String, JSONObject> configCapabilityMap = new HashMap<String, JSONObject>();

	/**
	 * Keyed by MODULE_NAME; isModuleValid reads MODULE_ID from these values to match the enabled
	 * module list.
	 */
	Map<String, JSONObject> configModulesMap    = new HashMap<String, JSONObject>();
	/*
	 * Declaring appConfigParams as JSONObject
	 */
	private JSONObject appConfigParams;


	/**
	 * Only mandatory fields tagged with one of these modules are checked. A credential field with
	 * no module mapping has a null module and is never checked.
	 */
	private static  Set<String> validationSupportedModule = new HashSet<String>();

	static 
	{
		validationSupportedModule.add("GENERAL");
		validationSupportedModule.add("SAML_SSO");
		validationSupportedModule.add("OAUTH_SSO");
		validationSupportedModule.add("BOOKMARK");
	}
	/**
	 * Resolves the application ID and loads the UI field configuration.
	 * 
	 * @param appConfigParams -
	 *            application configuration parameters
	 * @param isUpdateConfig -
	 *            true when an existing configuration is updated
	 */
	public APFApplicationValidationHandler(JSONObject appConfigParams, boolean isUpdateConfig)
	{
		this.isUpdateConfig = isUpdateConfig;
		// On update the request must carry APP_CONFIG_ID, on add it must carry APP_ID; org.json
		// getLong throws when the key is absent.
		if (isUpdateConfig)
		{
			this.appID = APFAppHandler.getAppIdFromAppConfigId(appConfigParams.getLong("APP_CONFIG_ID"));
		} 
		else 
		{
			if (appConfigParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE))
			{
				// Runs before APP_ID is read from the same JSON object.
				APFAppHandler.addOrUpdateCustomAppData(appConfigParams, isUpdateConfig);
			}
			this.appID = appConfigParams.getLong("APP_ID");
		}
		this.appConfigParams = appConfigParams;
		// Must follow the ID resolution, because the query filters on this.appID.
		loadUIFieldConfig();
	}

	/*
	 * Method to load UI Fields configuration
	 */
	private void loadUIFieldConfig() 
	{
		Criteria uiFieldCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), this.appID, QueryConstants.EQUAL);
		// The UI field joins are left joins, so a field with no module mapping still yields its
		// row. The capability and module joins are inner joins.
		SelectQuery uiFieldQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsUIFields", "APP_ID", "APP_ID" , Join.LEFT_JOIN, uiFieldCriteria);
		uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, Join.LEFT_JOIN));	
		uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[] { "FIELD_MAPPING_ID" }, new String[] {
			"FIELD_MAPPING_ID" }, Join.LEFT_JOIN));
		// Since the capability and module joins are inner, an application with no capability or no
		// module mapping returns no rows, and all three maps stay empty.
		uiFieldQuery.addJoin(new Join("APFApplications", "APFAppVsCapability", new String[] { "APP_ID" }, new String[] {
			"APP_ID" }, Join.INNER_JOIN));
		uiFieldQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[] { "CAPABILITY_ID" }, new String[] {
			"CAPABILITY_ID" }, Join.INNER_JOIN));
		uiFieldQuery.addJoin(new Join("APFApplications", "APFAppVsModule", new String[] { "APP_ID" }, new String[] {
			"APP_ID" }, Join.INNER_JOIN));
		uiFieldQuery.addJoin(new Join("APFAppVsModule", "APFModules", new String[] { "MODULE_ID" }, new String[] {
			"MODULE_ID" }, Join.INNER_JOIN));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "APP_FIELD_MODULE_MAPPING_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "MODULE_ID"));
		uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "FIELD_MAPPING_ID"));
		try 
		{
			DataObject uiFieldsObject = CommonUtil.getPersistence().get(uiFieldQuery);
			// All module rows are loaded separately so that a mapped MODULE_ID can be turned into
			// its MODULE_NAME.
			DataObject moduleDObj=DBUtil.getDataObject("APFModules",null,null);
			for (Iterator<Row> itr = uiFieldsObject.getRows("APFUIFields"); itr.hasNext();) 
			{
				Row r = itr.next();
				// getRow returns the first matching row, so one mapping row per field is used.
				Row appVsFieldRow = uiFieldsObject.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), r.get("FIELD_ID"), QueryConstants.EQUAL));
				Row appUIVsModuleRow = uiFieldsObject.getRow("APFAppUIFieldVsModule", new Criteria(Column.getColumn("APFAppUIFieldVsModule", "FIELD_MAPPING_ID"), appVsFieldRow.get("FIELD_MAPPING_ID"), QueryConstants.EQUAL));
				JSONObject uiFieldObj = JSONUtil.rowToJSON(r);
				// A non-credential field defaults to GENERAL and a credential field to null; a
				// module mapping below overrides either. For example, a credential field mapped to
				// the SAML_SSO module ends up with MODULE "SAML_SSO".
				uiFieldObj.put("MODULE",!uiFieldObj.optBoolean("IS_CREDENTIAL_FIELD") ? "GENERAL":null);
				if (appUIVsModuleRow !=null && appUIVsModuleRow.get("MODULE_ID")!=null)
				{
					Row moduleRow=moduleDObj.getRow("APFModules",new Criteria(Column.getColumn("APFModules","MODULE_ID"),appUIVsModuleRow.get("MODULE_ID"),QueryConstants.EQUAL));
					uiFieldObj.put("MODULE",moduleRow.get("MODULE_NAME"));
				}
				// Keyed by FIELD_NAME, so a later row with the same name replaces the earlier one.
				configUIMap.put((String) r.get("FIELD_NAME"), uiFieldObj);
			}
			for (Iterator<Row> itr = uiFieldsObject.getRows("APFCapabilities"); itr.hasNext();) 
			{
				Row r = itr.next();
				configCapabilityMap.put((String) r.get("CAPABILITY_NAME"), JSONUtil.rowToJSON(r));
			}
			for (Iterator<Row> itr = uiFieldsObject.getRows("APFModules"); itr.hasNext();) 
			{
				Row r = itr.next();
				configModulesMap.put((String) r.get("MODULE_NAME"), JSONUtil.rowToJSON(r));
			}
		} 
		catch (Exception e) 
		{
			// Errors are only logged, so the maps keep whatever was added before the failure and
			// construction still succeeds.
			LOGGER.log(Level.SEVERE, "Error occurred while preparing configList :: ", e);
		}
	}

	/**
	 * Checks if mandatory field exist in configuration
	 * 
	 * @return boolean
	 */
	public boolean isMandatoryFieldsPresent() 
	{
		if (appConfigParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE)) 
		{
			return isCustomAppMandatoryFieldsPresent();
		}
		boolean isFieldPresent = true;
		// On update only the fields sent in the request are checked, so a partial update is not
		// rejected for fields it leaves out. On add, every configured UI field is checked.
		Set<String> iterableSet = isUpdateConfig ? appConfigParams.keySet() : configUIMap.keySet();
		for (String fieldName : iterableSet) 
		{
			JSONObject obj = configUIMap.get(fieldName);
			// A field fails when it is mandatory, its module is supported, and its value is empty.
			// On add, a non-GENERAL module is also required to be enabled. For example, a
			// mandatory SAML_SSO field with IS_SAML_SSO_ENABLED false is skipped, but with it true
			// and an empty value the result is false. On update the enabled flags are not
			// consulted.
			if (obj !=null && obj.optBoolean("IS_MANDATORY") && validationSupportedModule.contains(obj.optString("MODULE"))
					&& (isUpdateConfig || appConfigParams.optBoolean("IS_" + obj.optString("MODULE") + "_ENABLED") || obj.optString("MODULE").equals("GENERAL")) && appConfigParams.optString(fieldName).length()<1) 
			{
				isFieldPresent = false;
				break;
			}
		}
		return isFieldPresent;
	}

	/**
	 * Checks if mandatory field exist in custom app configuration
	 * 
	 * @return boolean
	 */
	private boolean isCustomAppMandatoryFieldsPresent()
	{
		boolean isFieldPresent = true;
		boolean isSamlSSOEnabled = appConfigParams.optBoolean("IS_SAML_SSO_ENABLED");
		boolean isOauthSSOEnabled = appConfigParams.optBoolean("IS_OAUTH_SSO_ENABLED");
		boolean isBookmarkEnabled = appConfigParams.optBoolean("IS_BOOKMARK_ENABLED");
		boolean isIDPInitiatedSAML = appConfigParams.optBoolean("IS_IDP_INITIATED_FLOW");
		boolean isIDPOauthFlow = appConfigParams.optString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("IDP"); 
		// Every branch yields false, so the first rule that fails decides. APP_CONFIG_NAME is
		// always required. SAML SP-initiated needs SAML_URL, while IdP-initiated needs ACS_URL and
		// ENTITY_ID. LOGIN_REDIRECT_URI is needed whenever SAML SSO is off. OAuth with the IDP
		// flow (matched case-insensitively) needs IDP_INITIATE_URL, and bookmark needs
		// APP_BASE_LOGIN_URL.
		if (appConfigParams.optString("APP_CONFIG_NAME").length() < 1) 
		{
			isFieldPresent = false;
		} 
		else if (appConfigParams.optString("SAML_URL").length() < 1  && isSamlSSOEnabled && !isIDPInitiatedSAML) 
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("ACS_URL").length() < 1 && isSamlSSOEnabled && isIDPInitiatedSAML) 
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("ENTITY_ID").length() < 1 && isSamlSSOEnabled && isIDPInitiatedSAML) 
		{
			isFieldPresent = false;
		}
		else if ( appConfigParams.optString("LOGIN_REDIRECT_URI").length() < 1 && !isSamlSSOEnabled )
		{
			isFieldPresent = false;
		}
		else if ( appConfigParams.optString("IDP_INITIATE_URL").length() < 1 && (isOauthSSOEnabled && isIDPOauthFlow) )
		{
			isFieldPresent = false;
		}
		else if( appConfigParams.optString("APP_BASE_LOGIN_URL").length() < 1 && isBookmarkEnabled) {
			isFieldPresent = false;
		}

		return isFieldPresent;
	}

	/**
	 * Checks if capability exist in configuration
	 * 
	 * @return boolean
	 * @throws DataAccessException 
	 */
	public boolean isCapabilityValid() throws DataAccessException 
	{
		boolean isCapabilityValid = false;
		if (appConfigParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE)) 
		{
			// Custom apps skip the capability, product and module checks; the IS_SSO_ENABLED flag
			// alone decides.
			return appConfigParams.optBoolean("IS_SSO_ENABLED");
		}
		if (isUpdateConfig) 
		{
			// Update starts from the capabilities stored as enabled for this APP_CONFIG_ID and
			// replaces the set built so far.
			configuredCapabilities = getConfiguredCapabilitiesSet();
			for(String capabilityName : configCapabilityMap.keySet()) 
			{
				JSONObject obj = configCapabilityMap.get(capabilityName);
				// With default true, only an explicit false removes; with default false, only an
				// explicit true adds; an absent flag keeps the stored state. Example: stored {A},
				// request IS_A_ENABLED false and IS_B_ENABLED true, result {B}.
				if( !appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED",true) ) 
				{
					configuredCapabilities.remove(capabilityName);
				}
				else if(appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED",false)) 
				{
					configuredCapabilities.add(capabilityName);
				}

			}

			// An empty set fails without calling the product check.
			isCapabilityValid = !configuredCapabilities.isEmpty() && checkProductCapabilityValidation();
		} 
		else 
		{
			for(String capabilityName : configCapabilityMap.keySet()) 
			{
				JSONObject obj = configCapabilityMap.get(capabilityName);
				// True once any capability flag is true. Every capability flagged true is also
				// collected, because the product and module checks read configuredCapabilities.
				isCapabilityValid = isCapabilityValid || appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED");
				if(appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED")) 
				{
					configuredCapabilities.add(capabilityName);
				}

			}
			// Short-circuit: the product check is skipped when no capability is enabled.
			isCapabilityValid = isCapabilityValid && checkProductCapabilityValidation();
		}
		// Module validation runs only if the capability checks passed.
		return isCapabilityValid && isModuleValid();
	}

	/*
	 * Method to validate capability check
	 */
	private boolean checkProductCapabilityValidation() 
	{
		try {
			// The implementation is looked up under the APF_APPLICATIONS key. Any exception from
			// the lookup, the cast or the check yields false.
			APFIntegrationInterface integrationImpl= (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			return integrationImpl.validateCapabilityCheck(configuredCapabilities, Boolean.FALSE);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while validating product capability check :: ", e);
			return false;
		}
	}

	/**
	 * Checks if module exist in configuration
	 * 
	 * @return boolean
	 */
	private boolean isModuleValid() 
	{
		try 
		{
			JSONArray enabledModulesArray = new JSONArray();
			// Enabled modules come from the request's MODULES when present, otherwise from the
			// stored configuration properties on update. On add without MODULES the result is
			// false.
			if(appConfigParams.has(MODULES) || isUpdateConfig) 
			{
				if( appConfigParams.has(MODULES) ) 
				{
					enabledModulesArray = appConfigParams.getJSONArray(MODULES);
				}
				else
				{
					enabledModulesArray = APFAppHandler.getConfigProps(appConfigParams.getLong("APP_CONFIG_ID")).getJSONArray(MODULES);
				}
				List enabledModules = JSONUtil.convertJSONArrayToList(enabledModulesArray);
				// Each configured capability needs at least one associated module that is known to
				// configModulesMap and listed as enabled. An empty capability set passes.
				for(String capabilityName : configuredCapabilities) 
				{
					boolean isModuleValid = false;
					ApplicationConstants.APFCapability capability = ApplicationConstants.APFCapability.getCapability(capabilityName);
					for( String module : capability.getAssociatedModules() ) 
					{
						// The ID is compared both as stored and as a string, since the JSON array
						// may hold numbers or strings; MODULE_ID 5 matches [5] or ["5"].
						if( configModulesMap.containsKey(module) && ( enabledModules.contains(configModulesMap.get(module).get("MODULE_ID")) || enabledModules.contains(configModulesMap.get(module).get("MODULE_ID").toString()) ) ) 
						{
							isModuleValid = true;
						}		
					}
					if( !isModuleValid ) 
					{
						return false;
					}
				}
			} 
			else 
			{
				return false;
			}
			return true;
		} 
		catch (Exception e) 
		{
			// Any exception, such as MODULES missing from the stored properties, makes the module
			// check fail.
			LOGGER.log(Level.SEVERE, "Error occurred while preparing configList :: ", e);
			return false;
		}

	}

	/*
	 * Fetch all the configured capabilities
	 *
	 */
	private Set<String> getConfiguredCapabilitiesSet() throws DataAccessException
	{
		// Builds a new set of names of the capabilities marked IS_ENABLED for the request's
		// APP_CONFIG_ID, found by joining the config-capability rows to the capability table.
		Set<String> configuredCapability = new HashSet<String>();
		SelectQuery configuredAppCapabilityQuery = DBUtil.getJoinQuery("APFAppConfigVsCapability", "APFCapabilities", "CAPABILITY_ID", "CAPABILITY_ID" , Join.INNER_JOIN, null);
		configuredAppCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		configuredAppCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
		// org.json get throws when APP_CONFIG_ID is missing, and that exception propagates to the
		// caller.
		Criteria configuredAppCapabilityCriteria = new Criteria(Column.getColumn("APFAppConfigVsCapability","APP_CONFIG_ID" ),appConfigParams.get("APP_CONFIG_ID") , QueryConstants.EQUAL);
		configuredAppCapabilityCriteria = configuredAppCapabilityCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability","IS_ENABLED" ),true, QueryConstants.EQUAL));
		configuredAppCapabilityQuery.setCriteria(configuredAppCapabilityCriteria);
		DataObject configuredAppCapabilityDO = CommonUtil.getPersistence().get(configuredAppCapabilityQuery);
		for (Iterator<Row> itr = configuredAppCapabilityDO.getRows("APFCapabilities"); itr.hasNext();) 
		{
			Row r = itr.next();
			configuredCapability.add((String) r.get("CAPABILITY_NAME"));
		}
		return configuredCapability;
	}
}
