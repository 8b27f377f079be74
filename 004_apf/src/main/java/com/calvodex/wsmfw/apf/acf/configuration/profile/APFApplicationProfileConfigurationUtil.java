/*
 * Turns an application profile given as JSON into rows for an app and its child tables. These are
 * app metadata, an optional endpoint mapping, properties, capabilities and category, then
 * authorization types, OAuth flows and UI credential fields. Callers pass the app's ExtensionRow
 * and, for UI fields, the ExtensionDataObject that holds the new rows. The methods here only read
 * the database to look up capabilities and otherwise just add rows or set columns. Child keys are
 * built from the app id plus a suffix: either the last five characters of a related id or a value
 * passed through APFConfigurationprofileHandler.getPKWithExtensionUHV.
 */
package com.calvodex.wsmfw.apf.acf.configuration.profile;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionDataObject;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionRow;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIGetConfigurationUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIRequestValidator;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It holds the function for creating App Profile related table entries.
 */

public class APFApplicationProfileConfigurationUtil {

    /**
     * Add the App Meta data from App Profile file.
     * @param appRow
     * @param appMeta
     * @param isAppAddition
     * @throws Exception
     */

    public static void addAppMetaFromProfile(ExtensionRow appRow, JSONObject appMeta, boolean isAppAddition) throws Exception {
        // Validation runs before any column is set, so a rejected profile leaves appRow untouched.
        APFAPIRequestValidator.validateAppData(appMeta, isAppAddition);

        // The id string is used as given for APP_ID and as the prefix of each child key built in
        // this class.
        String appId = appMeta.getString("id");
        appRow.setPK("APP_ID", appId);
        appRow.set("APP_NAME", appMeta.getString("app_name"));
        appRow.set("DISPLAY_NAME", appMeta.getString("app_name"));
        appRow.set("APP_TYPE", "2");
        // optString with a null default leaves DESCRIPTION null when the profile has no
        // description.
        appRow.set("DESCRIPTION", appMeta.optString("description", null));

        Long serviceEndpointId = APFCommonUtil.getServiceEndpointId();
        // A value of -1 means there is no service endpoint, and then no APFApplicationsVsEndpoints
        // row is added.
        if (serviceEndpointId != -1L) {
            ExtensionRow appMappingRow = appRow.newChildRow("APFApplicationsVsEndpoints");
            // The key takes the last 5 digits of the endpoint id, for example endpoint 1200345 and
            // app 42 give "42_00345". As with the category key below, ids of 5 digits or fewer
            // are used whole.
            appMappingRow.setPK("APF_APPLICATION_VS_ENDPOINT_ID", appId + "_" + (serviceEndpointId.toString().length() > 5 ? serviceEndpointId.toString().substring(serviceEndpointId.toString().length() - 5) : serviceEndpointId.toString()));
            appMappingRow.set("ENDPOINT_ID", serviceEndpointId.toString());
        }

        ExtensionRow propsRow = appRow.newChildRow("APFAppProps");
        // The id is read again here as a number, so a non-numeric id fails at this point even
        // though it was already used as APP_ID.
        propsRow.setExtnFK("APP_ID", "APFApplications", String.valueOf(appMeta.getLong("id")));
        propsRow.set("IS_VISIBLE", "true");
        propsRow.set("EXCLUDE_DOMAIN_NAME_BY_DEF", "false");
        propsRow.set("IS_CUSTOM_APP", "true");
        propsRow.set("IS_DELTA_SYNC_SUPPORTED", "false");

        // capabilities is required, because getJSONArray throws when it is absent.
        JSONArray capabilities = appMeta.getJSONArray("capabilities");
        addProfileAppCapabilities(capabilities, appRow, appId);

        // The category name is resolved to its id. The row key uses at most the id's last five
        // characters, so app 42 with category 7 gives "42_7".
        String categoryId = String.valueOf(APFAPIGetConfigurationUtil.getCategoryId(appMeta.getString("category")));
        ExtensionRow appVsCategoryRow = appRow.newChildRow("APFApplicationVsCategory");
        appVsCategoryRow.setPK("UNIQUE_ID", appId + "_" + (categoryId.length() > 5 ? categoryId.substring(categoryId.length() - 5) : categoryId) );
        appVsCategoryRow.set("CATEGORY_ID", categoryId);

    }

    /**
     * Add the App Capabilities
     * @param capabilities
     * @param appRow
     * @param appId
     * @throws Exception
     */

    public static void addProfileAppCapabilities(JSONArray capabilities, ExtensionRow appRow, String appId) throws Exception {

        // Loads every APFCapabilities row whose CAPABILITY_NAME is one of the given names.
        DataObject capabilityDo = DBUtil.getDataObject("APFCapabilities", "CAPABILITY_NAME", JSONUtil.toArray(capabilities), 8);
        // The row count must equal the number of names. If three names are given and only two rows
        // are found, nothing is added and the exception below is thrown.
        if ((capabilityDo.containsTable("APFCapabilities")) && (capabilityDo.size("APFCapabilities") == capabilities.length())) {
            // Priorities start at 1000 and rise by one per row, in the order the data object
            // returns the rows. The first capability gets 1000 and the third gets 1002.
            int priority = 1000;
            Iterator<Row> capabilityIterator = capabilityDo.getRows("APFCapabilities");

            while (capabilityIterator.hasNext()) {
                Row capabilityRow = capabilityIterator.next();

                ExtensionRow appVsCapabilityRow = appRow.newChildRow("APFAppVsCapability");
                // The key joins the app id and the capability id, for example "42_5", before the
                // handler transforms it.
                appVsCapabilityRow.setPK("CAPABILITY_MAPPING_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appId + "_" + capabilityRow.get("CAPABILITY_ID")));
                appVsCapabilityRow.set("CAPABILITY_ID", String.valueOf(capabilityRow.get("CAPABILITY_ID")));
                appVsCapabilityRow.set("APP_ID", appRow.get("APP_ID"));
                appVsCapabilityRow.set("PRIORITY", String.valueOf(priority++));
            }
        } else {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find the provided capabilities");
        }
    }

    /**
     * Add the Auth Credential Data.
     * @param authConfigs
     * @param appRow
     * @param eDo
     * @param appId
     * @throws Exception
     */

    public static void addAuthorizationProfile(JSONObject authConfigs, ExtensionRow appRow, ExtensionDataObject eDo, String appId) throws Exception {
        APFAPIRequestValidator.validateCredentialRequest(authConfigs);
        String authType   = authConfigs.getString("auth_type");

        String authTypeId = String.valueOf(CredentialHandler.getAuthTypeId(authType));
        String processorName = authConfigs.optString("processor_name");
        // processor_name is optional. optString gives an empty string when it is missing, and that
        // value is still passed to the processor lookup.
        String processorId = String.valueOf(APFAPIConfigurationAdditionUtil.getProcessorId(authType, processorName));

        if (authTypeId != null) {
            ExtensionRow appAuthTypeRow = appRow.newChildRow("APFAppVsAuthCredentialType");
            // Uses the same five-character suffix rule as the endpoint and category keys, so app
            // 42 with auth type 3 gives "42_3".
            appAuthTypeRow.setPK("APP_AUTH_CREDENTIAL_TYPE_ID", appId + "_" + (authTypeId.length() > 5 ? authTypeId.substring(authTypeId.length() - 5) : authTypeId));
            appAuthTypeRow.set("AUTH_TYPE_ID", authTypeId);
            appAuthTypeRow.set("PROCESSOR_ID", processorId);
            // Only the exact string OAUTH2 gets a flow row, and then oauth_flow is required
            // because getString throws without it.
            if (authType.equals("OAUTH2")) {
                // Scopes stay null when absent, and addOauthFlowProfile then leaves the SCOPES
                // column unset.
                String scopes = authConfigs.has("scopes") ? authConfigs.getString("scopes") : null;
                addOauthFlowProfile(authConfigs.getString("oauth_flow"),scopes,appAuthTypeRow);
            }
            // Additional fields are optional. When present they are added as UI field rows in eDo.
            if (authConfigs.has("additional_fields")) {
                JSONArray additionalFields = authConfigs.getJSONArray("additional_fields");
                createAppAdditionalFieldsProfile( additionalFields,appRow,eDo);
            }
        } else {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Given auth type is not supported");
        }

    }

    /**
     * Add the OAuth Flow Data.
     * @param oauthFlow
     * @param scopes
     * @param appAuthTypeRow
     * @throws Exception
     */

    public static void addOauthFlowProfile(String oauthFlow,String scopes, ExtensionRow appAuthTypeRow) throws Exception{
        // The flow name is mapped to its stored value, which becomes both the OAUTH_FLOW column
        // and part of the key.
        String oauthFlowValue = String.valueOf(APFAPIConfigurationAdditionUtil.getOauthDbValue(oauthFlow));
        ExtensionRow oauthFlowRow = appAuthTypeRow.newChildRow("APFOAuthAppCredentialVsOAuthType");
        // The key is the parent auth credential type key plus the flow value. For example, "42_3"
        // with flow value 1 gives "42_3_1" before the handler transforms it.
        oauthFlowRow.setPK("OAUTH_APP_CREDENTIAL_VS_OAUTH_TYPE", APFConfigurationprofileHandler.getPKWithExtensionUHV(appAuthTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID") + "_" + oauthFlowValue));
        oauthFlowRow.set("OAUTH_FLOW", oauthFlowValue);
        if(scopes != null){
            oauthFlowRow.set("SCOPES", scopes);
        }
    }

    /**
     * Add the App Additional Fields Data.
     * @param additionalFields
     * @param appRow
     * @param eDo
     * @throws Exception
     */

    public static void createAppAdditionalFieldsProfile(JSONArray additionalFields, ExtensionRow appRow, ExtensionDataObject eDo) throws Exception {

        // Field keys come from the array index, so app 42's third field starts as "42_field_2".
        // Reordering the array changes which key each field gets.
        for (int i = 0; i < additionalFields.length(); i++) {
            JSONObject fieldData = additionalFields.getJSONObject(i);
            // Field rows are new rows of eDo, not children of appRow. Each one gets its own
            // mapping row as a child that links it back to the app.
            ExtensionRow fieldRow = eDo.newRow("APFUIFields");
            fieldRow.setPK("FIELD_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appRow.get("APP_ID") + "_field_" + i));
            fieldRow.set("FIELD_NAME", fieldData.getString("field_name"));
            fieldRow.set("FIELD_DISPLAY_NAME", fieldData.getString("display_name"));
            fieldRow.set("FIELD_TYPE", String.valueOf(APFAPIConfigurationAdditionUtil.getFieldType(fieldData.getString("field_type"))));
            // is_mandatory and field_size must both be present, since getBoolean and get throw for
            // a missing key.
            fieldRow.set("IS_MANDATORY", String.valueOf(fieldData.getBoolean("is_mandatory")));
            fieldRow.set("IS_CREDENTIAL_FIELD", "true");

            ExtensionRow appUiFields = fieldRow.newChildRow("APFAppVsUIFields");
            // The mapping key joins the transformed app id and the transformed field id with an
            // underscore.
            appUiFields.setPK("FIELD_MAPPING_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appRow.get("APP_ID")) + "_" + APFConfigurationprofileHandler.getPKWithExtensionUHV(fieldRow.get("FIELD_ID")));
            appUiFields.set("APP_ID", appRow.get("APP_ID"));
            appUiFields.set("FIELD_SIZE", String.valueOf(fieldData.get("field_size")));
        }
    }
}
