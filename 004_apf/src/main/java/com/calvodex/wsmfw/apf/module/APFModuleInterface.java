package com.calvodex.wsmfw.apf.module;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sign-in module of an application (OAuth, SAML ...); APFModules.IMPL_CLASS names the class.
 */
public interface APFModuleInterface {

    /** The configuration parameters the module keeps in APFAppConfigParams. */
    String[] getModuleConfigParams();

    /** The module's part of a configuration before an update, for the update audit. */
    JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject oldConfiguration, JSONObject attributes, List<String> oldAttributeKeys) throws Exception;

    void handleEntityAssignment(long appConfigId, String entity, JSONArray entityIds, JSONObject additionalAttributes, JSONArray errors) throws Exception;

    void handleEntityUnAssignment(long appConfigId, String entity, JSONArray entityIds, JSONArray errors) throws Exception;

    /**
     * preAdd runs without a configuration id, and postAdd receives the saved one. The base postAdd
     * then clears the cache on update.
     */
    void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception;
    void validateFormDetails(JSONObject configParams) throws Exception;
    void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId);
    void clearAppConfigCache(Long configId);
    /**
     * This method returns void, so what it gathers has to go into the passed attributes object.
     */
    void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps);
    /**
     * Also void: the details are written into idpDetails.
     */
    void getIDPConfigDetails(JSONObject request, JSONObject idpDetails);
    void handleAdvConfiguration(long appId, long appConfigId);
    String getDefaultAttribForModule(long appId, String defaultAttribColumn);
    void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mapperUsername);
    boolean isAppAllowedForUserAccess(Long appConfigId);
}
