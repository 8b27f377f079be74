/*
 * Stores and serves the OAuth/OpenID Connect provider settings of configured applications through
 * the persistence layer. The tables cover config props, extra config params and redirect URIs,
 * signing keys, client token-endpoint keys, scope and claim mappings, buffered authorization
 * requests and request audits. addOrUpdateOauthConfigProps is the write path: it builds or loads
 * the APFOAuthConfigProps row, then calls addOrUpdateScopeMapping, addClientTokenEndpointKeys,
 * generateKey and addCallbackURI. Every getOauthConfigProps overload and getOAuthConfigProps end
 * in the DataObject overload, which also pulls in the current key and the callback URIs.
 * Authorization requests are buffered under an id, marked used once by validateOAuthRequest, and
 * audited in APFOAuthRequestAudit. Most methods catch every exception, log it and return an empty
 * object, null or false instead of throwing.
 */
package com.calvodex.wsmfw.apf.module.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.iamapps.server.APFAppResponseAttribute;
import com.calvodex.wsmfw.apf.integration.client.APFIntegrationAPI;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthConstants;
import com.calvodex.wsmfw.apf.module.oauth.util.APFOAuthUtils;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFOAuthHandler {
    public static final Logger LOGGER = Logger.getLogger(APFOAuthHandler.class.getName());

    /**
     * Creates or updates the APFOAuthConfigProps row of an app config from form JSON. It then
     * writes the scope mappings, client token keys, signing key, redirect URIs and extra config
     * params, in that order. isUpdate alone is not enough: the update branch runs only when a row
     * already exists, otherwise a new row is built. Any exception, including the no-scope case, is
     * logged and swallowed, so the caller gets no signal that the save failed.
     */
    public static void addOrUpdateOauthConfigProps(Long appConfigId, JSONObject oauthConfigProps, Boolean isUpdate) {
        try {
            DataObject oauthConfigPropsDO = null;
            Row oauthConfigPropRow = null;
            // The HS256 and 3600 defaults take effect only when the keys are absent. They are
            // written on create, and on update only when the key was sent (see the checks further
            // down).
            String keyAlgorithm = oauthConfigProps.optString("OAUTH_KEY_ALGORITHM", "HS256");
            Long accessTokenLifetime = oauthConfigProps.optLong("ACCESS_TOKEN_LIFE_TIME", 3600L);
            String clientId = null;
            String clientSecret = null;
            // Fetches any existing row for the config. An update requested for a config without a
            // row falls into the create branch, so every later decision depends on isOAuthUpdate,
            // not on isUpdate.
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            oauthConfigPropsDO = CommonUtil.getPersistence().get("APFOAuthConfigProps", crit);
            Boolean isOAuthUpdate = isUpdate && oauthConfigPropsDO.containsTable("APFOAuthConfigProps");
            if (isOAuthUpdate) {
                // On update the stored client id and secret are kept and any OAUTH_CLIENT_ID or
                // OAUTH_CLIENT_SECRET in the input is ignored. The id is still needed later for
                // the token-endpoint key.
                oauthConfigPropRow = oauthConfigPropsDO.getFirstRow("APFOAuthConfigProps");
                clientId = (String) oauthConfigPropRow.get("CLIENT_ID");
                clientSecret = (String) oauthConfigPropRow.get("CLIENT_SECRET");
            } else {
                oauthConfigPropsDO = CommonUtil.getPersistence().constructDataObject();
                oauthConfigPropRow = new Row("APFOAuthConfigProps");
                oauthConfigPropRow.set("APP_CONFIG_ID", appConfigId);
                // On create, a missing client id or secret becomes an empty string via optString.
                // OAUTH_CONFIG_IDENTIFIER is read with getString, so if it is missing the
                // exception aborts the whole save.
                clientId = oauthConfigProps.optString("OAUTH_CLIENT_ID");
                clientSecret = oauthConfigProps.optString("OAUTH_CLIENT_SECRET");
                oauthConfigPropRow.set("CLIENT_ID", clientId);
                oauthConfigPropRow.set("OAUTH_CONFIG_IDENTIFIER", oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
                oauthConfigPropRow.set("CLIENT_SECRET", clientSecret);
            }
            // The algorithm is written on create, or on update only when the caller sent it. An
            // update without the key therefore keeps the stored algorithm.
            if (oauthConfigProps.has("OAUTH_KEY_ALGORITHM") || !isOAuthUpdate) {
                oauthConfigPropRow.set("ALGORITHM", keyAlgorithm);
            }
            // Copies only the column names from OAUTH_UPDATE_CONFIG_PROPS that are present in the
            // input; columns for absent keys keep their current value.
            for (String oauthConfigProp : APFOAuthConstants.OAUTH_UPDATE_CONFIG_PROPS) {
                if (oauthConfigProps.has(oauthConfigProp))
                    oauthConfigPropRow.set(oauthConfigProp, oauthConfigProps.get(oauthConfigProp));
            }
            // Stores the flow choice as a boolean: "idp" in any letter case gives true, and any
            // other value gives false.
            if (oauthConfigProps.has("SELECTED_OAUTH_FLOW"))
                oauthConfigPropRow.set("IS_IDP_INITIATED_FLOW", (oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("idp")));
            // Unlike the fields around them, these two columns are set unconditionally with get.
            // Both keys must therefore be present on create and on update, or a JSONException
            // aborts the save.
            oauthConfigPropRow.set("IMPLICIT_CONFIG_BITS", oauthConfigProps.get("IMPLICIT_CONFIG_BITS"));
            oauthConfigPropRow.set("CLIENT_AUTHENTICATION_METHOD", oauthConfigProps.get("CLIENT_AUTHENTICATION_METHOD"));
            if (oauthConfigProps.has("IS_PKCE_ENABLED"))
                oauthConfigPropRow.set("IS_PKCE_ENABLED", oauthConfigProps.get("IS_PKCE_ENABLED"));
            // Keeps the previous scope in the input JSON before SCOPE may be overwritten, so
            // addOrUpdateScopeMapping can compare the old and new bit values.
            if (isOAuthUpdate) {
                oauthConfigProps.put("OLD_SCOPE", oauthConfigPropRow.get("SCOPE"));
            }
            // A nonzero OAUTH_SCOPE wins. Otherwise a custom app gets 7, written on create only
            // (an update keeps its stored scope), and OAUTH_SCOPE is set to 7 for the mapping
            // step. Anything else aborts the save. IS_CUSTOM_APP is read with getBoolean, so it
            // must be present whenever OAUTH_SCOPE is absent or zero.
            if (oauthConfigProps.has("OAUTH_SCOPE") && oauthConfigProps.getLong("OAUTH_SCOPE") != 0) {
                oauthConfigPropRow.set("SCOPE", oauthConfigProps.get("OAUTH_SCOPE"));
            } else if (oauthConfigProps.getBoolean("IS_CUSTOM_APP")) {
                if (!isOAuthUpdate) {
                    oauthConfigPropRow.set("SCOPE", 7L);
                }
                oauthConfigProps.put("OAUTH_SCOPE", 7L);
            } else {
                throw new Exception("No Scopes Selected for the configured application");
            }
            // Same rule as the algorithm: the lifetime is written on create, or on update only
            // when sent.
            if (oauthConfigProps.has("ACCESS_TOKEN_LIFE_TIME") || !isOAuthUpdate) {
                oauthConfigPropRow.set("ACCESS_TOKEN_LIFE_TIME", accessTokenLifetime);
            }
            if (oauthConfigProps.has("IS_REFRESH_TOKEN_ENABLED")) {
                oauthConfigPropRow.set("IS_REFRESH_TOKEN_ENABLED", oauthConfigProps.get("IS_REFRESH_TOKEN_ENABLED"));
            }
            // On update the row change is staged and the scope mappings are rebuilt before the
            // DataObject is persisted. On create the row is added first and then mapped with an
            // old value of -1, which addOrUpdateScopeMapping never reads outside an update.
            if (isOAuthUpdate) {
                oauthConfigPropsDO.updateRow(oauthConfigPropRow);
                addOrUpdateScopeMapping(appConfigId, oauthConfigProps.getLong("OAUTH_SCOPE"), oauthConfigProps.getLong("OLD_SCOPE"), isOAuthUpdate);
                CommonUtil.getPersistence().update(oauthConfigPropsDO);
            } else {
                oauthConfigPropsDO.addRow(oauthConfigPropRow);
                CommonUtil.getPersistence().add(oauthConfigPropsDO);
                addOrUpdateScopeMapping(appConfigId, oauthConfigProps.getLong("OAUTH_SCOPE"), -1L, isOAuthUpdate);
            }
            // CLIENT_AUTHENTICATION_METHOD is a bit set. A value that contains the whole
            // PRIVATE_KEY_JWT bit stores the client's public key for token-endpoint
            // authentication, replacing any earlier key for the same client id.
            Long tokenAuthMethodBitValue = oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD");
            if ((tokenAuthMethodBitValue & APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) == APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) {
                oauthConfigPropRow.set("JWKS_URL", oauthConfigProps.get("JWKS_URL"));
                // TOKEN_ENDPOINT_KID is read with getString, so it is required whenever
                // TOKEN_ENDPOINT_KEY is sent.
                if(oauthConfigProps.has("TOKEN_ENDPOINT_KEY"))
                addClientTokenEndpointKeys(oauthConfigProps.getString("TOKEN_ENDPOINT_KEY"), oauthConfigProps.getString("TOKEN_ENDPOINT_KID"),clientId,appConfigId);
            }
            // A signing key is generated on create. On update one is generated only when the
            // requested algorithm differs from the input's ALGORITHM value, ignoring case; that
            // key must then be present. generateKey itself does nothing for non-RS algorithms such
            // as HS256.
            if (!isOAuthUpdate || !(keyAlgorithm.equalsIgnoreCase(oauthConfigProps.getString("ALGORITHM")))) {
                generateKey(appConfigId, keyAlgorithm, isOAuthUpdate);
            }
            // Redirect URIs arrive as objects with a URL field; entries that are blank or have no
            // URL are dropped. The rest replace every stored URI of that kind. Sending only blank
            // entries still deletes the stored URIs, while omitting the key leaves them untouched.
            if (oauthConfigProps.has("LOGIN_REDIRECT_URI")) {
                JSONArray loginCallbackUris = new JSONArray();
                JSONArray loginRedirectUri = oauthConfigProps.getJSONArray("LOGIN_REDIRECT_URI");
                for (int i = 0; i < loginRedirectUri.length(); i++) {
                    JSONObject urlObj = loginRedirectUri.getJSONObject(i);
                    if (urlObj.has("URL") && !urlObj.getString("URL").trim().equals("")) {
                        loginCallbackUris.put(urlObj.getString("URL"));
                    }
                }
                addCallbackURI(appConfigId, "LOGIN_REDIRECT_URI", loginCallbackUris);
            }
            if (oauthConfigProps.has("LOGOUT_REDIRECT_URI")) {
                JSONArray logoutCallbackUris = new JSONArray();
                JSONArray logoutRedirectUri = oauthConfigProps.getJSONArray("LOGOUT_REDIRECT_URI");
                for (int i = 0; i < logoutRedirectUri.length(); i++) {
                    JSONObject urlObj = logoutRedirectUri.getJSONObject(i);
                    if (urlObj.has("URL") && !urlObj.getString("URL").trim().equals("")) {
                        logoutCallbackUris.put(urlObj.getString("URL"));
                    }
                }
                addCallbackURI(appConfigId, "LOGOUT_REDIRECT_URI", logoutCallbackUris);
            }
            // Each extra parameter listed in OAUTH_CONFIG_PARAMS and present in the input is
            // stored as text in APFOAuthConfigParams. An existing row for that config and name is
            // updated at once; new rows are collected in configDO and added together after the
            // loop. String.valueOf stores JSON arrays or objects as their JSON text.
            List oauthConfigParams = Arrays.asList(APFOAuthConstants.OAUTH_CONFIG_PARAMS);
            Iterator<String> paramsItr = oauthConfigParams.iterator();
            DataObject configDO = new WritableDataObject();
            while (paramsItr.hasNext()) {
                String param = paramsItr.next();
                if (oauthConfigProps.has(param)) {
                    Criteria appCrit = new Criteria(Column.getColumn("APFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
                    DataObject oauthParamsDo = CommonUtil.getPersistence().get("APFOAuthConfigParams", appCrit.and(new Criteria(Column.getColumn("APFOAuthConfigParams", "PARAM_NAME"), param, QueryConstants.EQUAL)));
                    if (oauthParamsDo.containsTable("APFOAuthConfigParams")) {
                        Row configRow = oauthParamsDo.getFirstRow("APFOAuthConfigParams");
                        configRow.set("PARAM_VALUE", String.valueOf(oauthConfigProps.get(param)));
                        oauthParamsDo.updateRow(configRow);
                        CommonUtil.getPersistence().update(oauthParamsDo);
                    } else {
                        Row configRow = new Row("APFOAuthConfigParams");
                        configRow.set("APP_CONFIG_ID", appConfigId);
                        configRow.set("PARAM_NAME", param);
                        configRow.set("PARAM_VALUE", String.valueOf(oauthConfigProps.get(param)));
                        configDO.addRow(configRow);
                    }
                }
            }
            // Skips the add when no new parameter rows were collected.
            if (!configDO.isEmpty()) {
                CommonUtil.getPersistence().add(configDO);
            }
            LOGGER.log(Level.INFO, "Addorupdate OAUTH config props completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at addOrUpdateOauthConfigProps :: ", e);
        }
    }

    /**
     * Wrapper that always returns a JSONObject, which is empty when the config has no row or the
     * read fails.
     */
    public static JSONObject getOauthConfigProps(Long appConfigId) {
        JSONObject oauthConfigProps = new JSONObject();
        try {
            getOauthConfigProps(appConfigId, oauthConfigProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
        }
        return oauthConfigProps;
    }

    /**
     * Fills the caller's configProps in place. When no row exists, the object is left as it was.
     */
    public static void getOauthConfigProps(Long appConfigId, JSONObject configProps) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get("APFOAuthConfigProps", crit);
            getOauthConfigProps(oauthConfigPropsDO, configProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
        }
    }

    /**
     * Looks up by CLIENT_ID. If several rows shared a client id, the DataObject overload would use
     * only the first row returned.
     */
    public static JSONObject getOauthConfigProps(String clientId) {
        JSONObject configProps = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
            DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get("APFOAuthConfigProps", crit);
            getOauthConfigProps(oauthConfigPropsDO, configProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
        }
        return configProps;
    }

    /**
     * Generic lookup by any APFOAuthConfigProps column; within this class it is used with
     * OAUTH_CONFIG_IDENTIFIER. The column name goes straight into Column.getColumn.
     */
    public static JSONObject getOauthConfigProps(String column, String value) {
        JSONObject configProps = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", column), value, QueryConstants.EQUAL);
            DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get("APFOAuthConfigProps", crit);
            getOauthConfigProps(oauthConfigPropsDO, configProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
        }
        return configProps;
    }

    /**
     * Matches only when the config id, config identifier and client id all agree. A client id that
     * does not belong to the addressed identifier yields an empty object.
     */
    public static JSONObject getOAuthConfigProps(Long configId, String oauthConfigIdentifier, String clientId) {
        JSONObject configProps = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APFOAuthConfigProps"));
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigProps", "OAUTH_CONFIG_IDENTIFIER"), oauthConfigIdentifier, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigProps", "CLIENT_ID"), clientId, QueryConstants.EQUAL));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("APFOAuthConfigProps", "*"));
            DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get(query);
            getOauthConfigProps(oauthConfigPropsDO, configProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOAuthConfigProps with configId, configIdentifier and clientId :: ", e);
        }
        return configProps;
    }

    /**
     * Returns the client's stored token-endpoint public key row as JSON via rowToJSON, or an empty
     * object when the client has none.
     */
    public static JSONObject getOauthJWKSProps(String clientId)
    {
      JSONObject configProps = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthClientTokenEndpointKeys", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
            DataObject keysDO = CommonUtil.getPersistence().get("APFOAuthClientTokenEndpointKeys", crit);
            if (keysDO.containsTable("APFOAuthClientTokenEndpointKeys")) {
                configProps = JSONUtil.rowToJSON(keysDO.getFirstRow("APFOAuthClientTokenEndpointKeys"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
        }
        return configProps;
    }
    /**
     * Central reader that turns the first APFOAuthConfigProps row into configProps keys. It
     * renames IS_IDP_INITIATED_FLOW to SELECTED_OAUTH_FLOW with the value "IDP" or "SP", the key
     * that addOrUpdateOauthConfigProps reads back with a case-insensitive "idp" test.
     */
    public static void getOauthConfigProps(DataObject oauthConfigPropsDO, JSONObject configProps) {
        try {
            // An empty DataObject adds nothing, which is how the public overloads end up returning
            // an empty JSON.
            if (!oauthConfigPropsDO.isEmpty()) {
                Row row = oauthConfigPropsDO.getFirstRow("APFOAuthConfigProps");
                Long appConfigId = (Long) row.get("APP_CONFIG_ID");
                configProps.put("APP_CONFIG_ID", appConfigId);
                configProps.put("CLIENT_ID", (String) row.get("CLIENT_ID"));
                configProps.put("CLIENT_SECRET", (String) row.get("CLIENT_SECRET"));
                configProps.put("OAUTH_CONFIG_IDENTIFIER", (String) row.get("OAUTH_CONFIG_IDENTIFIER"));
                configProps.put("ALGORITHM", (String) row.get("ALGORITHM"));
                configProps.put("SCOPE", (Long) row.get("SCOPE"));
                configProps.put("IDP_INITIATE_URL", (String) row.get("IDP_INITIATE_URL"));
                configProps.put("ACCESS_TOKEN_LIFE_TIME", (Long) row.get("ACCESS_TOKEN_LIFE_TIME"));
                configProps.put("JWKS_URL", (String) row.get("JWKS_URL"));
                configProps.put("CLIENT_AUTHENTICATION_METHOD", (Long) row.get("CLIENT_AUTHENTICATION_METHOD"));
                configProps.put("IS_PKCE_ENABLED", (Boolean) row.get("IS_PKCE_ENABLED"));
                configProps.put("IS_REFRESH_TOKEN_ENABLED", (Boolean) row.get("IS_REFRESH_TOKEN_ENABLED"));
                configProps.put("IMPLICIT_CONFIG_BITS", (Long) row.get("IMPLICIT_CONFIG_BITS"));
                configProps.put("SELECTED_OAUTH_FLOW", ((Boolean) row.get("IS_IDP_INITIATED_FLOW")) ? "IDP" : "SP");
                // For RS* algorithms the current public key and KID are added. getString requires
                // a CURRENT key row; without one the JSONException is caught, and the callback
                // URIs below are not read.
                if(((String)row.get("ALGORITHM")).toUpperCase().startsWith("RS")){
                    JSONObject keyInfo = getCurrentKeyInfo((Long) row.get("APP_CONFIG_ID"));
                    configProps.put("PUBLIC_KEY",keyInfo.getString("PUBLIC_KEY"));
                    configProps.put("KID",keyInfo.getString("KID"));
                }
                // Redirect URIs come back as arrays of {URL, ORDER} objects, the same shape the
                // write path accepts. The key is added only when at least one row exists.
                getCallbackURI(appConfigId, "LOGIN_REDIRECT_URI", configProps);
                getCallbackURI(appConfigId, "LOGOUT_REDIRECT_URI", configProps);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
        }
    }

    /**
     * Loads the props by config id and derives the endpoint details from them; an unknown id gives
     * an empty result.
     */
    public static JSONObject getOauthIdpDetails(Long appConfigId) {
        return getOauthIdpDetails(getOauthConfigProps(appConfigId));
    }

    /**
     * Builds every endpoint from the product access URL and the config identifier. With access URL
     * A and identifier abc, the issuer is A/sso/oauth/abc and the token endpoint is
     * A/sso/oauth/abc/token. An empty props object throws on the first getString, and the result
     * stays empty.
     */
    public static JSONObject getOauthIdpDetails(JSONObject authConfigProps) {
        JSONObject oauthIdPDetails = new JSONObject();
        try {
            oauthIdPDetails.put("OAUTH_CLIENT_ID", authConfigProps.getString("CLIENT_ID"));
            oauthIdPDetails.put("OAUTH_CLIENT_SECRET", authConfigProps.getString("CLIENT_SECRET"));
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            String accessUrl = integrationImpl.getProductAccessURL();
            oauthIdPDetails.put("OAUTH_ISSUER", accessUrl + "/sso/oauth/" + authConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
            String baseUrl = accessUrl + "/sso/oauth/" + authConfigProps.getString("OAUTH_CONFIG_IDENTIFIER") + "/";
            oauthIdPDetails.put("OAUTH_AUTHORIZATION_ENDPOINT", baseUrl + "authorize");
            oauthIdPDetails.put("OAUTH_TOKEN_ENDPOINT", baseUrl + "token");
            oauthIdPDetails.put("OAUTH_USER_ENDPOINT", baseUrl + "userinfo");
            oauthIdPDetails.put("OAUTH_KEY_ENDPOINT", baseUrl + "keys");
            oauthIdPDetails.put("OAUTH_TOKEN_REVOKE_ENDPOINT", baseUrl + "revoke");
            // The LINK variant is the path relative to the access URL; the URL variant below is
            // absolute.
            oauthIdPDetails.put("WELL_KNOWN_CONFIGURATION_LINK","/sso/oauth/" + authConfigProps.getString("OAUTH_CONFIG_IDENTIFIER") + "/"+".well-known/openid-configuration");
            oauthIdPDetails.put("WELL_KNOWN_CONFIGURATION_URL",baseUrl + ".well-known/openid-configuration");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting OAuth IDP details :: " + e.getMessage(), e);
        }
        return oauthIdPDetails;
    }

    /**
     * Builds an OpenID discovery document. For a real identifier the values follow that app's
     * stored settings. For "common" (any letter case) a template is returned that has the
     * placeholder ${app_oauth_id} in every path and lists all supported options.
     */
    public static JSONObject getWellKnowConfiguration(String oauthConfigIdentifier)
    {
        JSONObject configuration = new JSONObject();
        try{
            if(!oauthConfigIdentifier.equalsIgnoreCase("common")){
                // For an unknown identifier the props object is empty, so getBoolean throws and an
                // empty configuration is returned.
                JSONObject oauthConfigProps = getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
                Boolean refreshTokenStatus = oauthConfigProps.getBoolean("IS_REFRESH_TOKEN_ENABLED");
                // Reads the props again by APP_CONFIG_ID to get the endpoint URLs; the issuer
                // comes from APFOAuthUtils.getIssuer instead of from those details.
                JSONObject idpDetails = getOauthIdpDetails(oauthConfigProps.getLong("APP_CONFIG_ID"));
                configuration.put("issuer", APFOAuthUtils.getIssuer(oauthConfigIdentifier));
                configuration.put("authorization_endpoint", idpDetails.get("OAUTH_AUTHORIZATION_ENDPOINT"));
                configuration.put("token_endpoint", idpDetails.get("OAUTH_TOKEN_ENDPOINT"));
                configuration.put("userinfo_endpoint",idpDetails.get("OAUTH_USER_ENDPOINT"));
                configuration.put("token_revoke_endpoint",idpDetails.get("OAUTH_TOKEN_REVOKE_ENDPOINT"));
                configuration.put("jwks_uri",idpDetails.get("OAUTH_KEY_ENDPOINT"));
                // IMPLICIT_CONFIG_BITS is a bit set mapped to response types. Each ResponseTypeBit
                // that is fully contained adds its name in the fixed order code, token, id_token,
                // so a value holding CODE and ID_TOKEN gives ["code","id_token"].
                Long implicitConfigBits = oauthConfigProps.getLong("IMPLICIT_CONFIG_BITS");
                JSONArray responseTypes = new JSONArray();
                if ((implicitConfigBits & APFOAuthConstants.ResponseTypeBit.CODE) == APFOAuthConstants.ResponseTypeBit.CODE) {
                    responseTypes.put("code");
                }
            
                if ((implicitConfigBits & APFOAuthConstants.ResponseTypeBit.TOKEN) == APFOAuthConstants.ResponseTypeBit.TOKEN) {
                    responseTypes.put("token");
                }
            
                if ((implicitConfigBits & APFOAuthConstants.ResponseTypeBit.ID_TOKEN) == APFOAuthConstants.ResponseTypeBit.ID_TOKEN) {
                    responseTypes.put("id_token");
                }
                configuration.put("response_types_supported", responseTypes);
                // Response modes are fixed and are the same for every app.
                JSONArray responseModes = new JSONArray().put("query").put("form_post").put("fragment");
                configuration.put("response_modes_supported", responseModes);

                // authorization_code is always advertised; refresh_token only when the app has it
                // enabled.
                JSONArray grantTypes = new JSONArray().put("authorization_code");
                if(refreshTokenStatus){
                    grantTypes.put("refresh_token");
                }
                configuration.put("grant_types_supported", grantTypes);
                // Only the app's own signing algorithm is advertised.
                JSONArray algorithms = new JSONArray().put(oauthConfigProps.getString("ALGORITHM"));
                configuration.put("id_token_signing_alg_values_supported",algorithms);
                JSONArray scopes = new JSONArray().put("openid").put("email").put("profile");
                configuration.put("scopes_supported",scopes);
                JSONArray clientAuthMethod = new JSONArray();
                Long clientAuthBit = oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD");
                // One CLIENT_SECRET bit expands to the three secret-based methods. The
                // PRIVATE_KEY_JWT and NONE bits add one method each.
                if ((clientAuthBit & APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET) == APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET) {
                    clientAuthMethod.put("client_secret_basic");
                    clientAuthMethod.put("client_secret_post");
                    clientAuthMethod.put("client_secret_jwt");
                }
            
                if ((clientAuthBit & APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) == APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) {
                    clientAuthMethod.put("private_key_jwt");
                }
                if ((clientAuthBit & APFOAuthConstants.TokenConfiguredClientAuthType.NONE) == APFOAuthConstants.TokenConfiguredClientAuthType.NONE) {
                    clientAuthMethod.put("none");
                }
                // PKCE challenge methods are listed only when the app has PKCE enabled.
                if((Boolean)oauthConfigProps.get("IS_PKCE_ENABLED"))
                {
                    configuration.put("code_challenge_methods_supported",new JSONArray().put("S256").put("plain"));
                }
                configuration.put("token_endpoint_auth_methods_supported",clientAuthMethod);
            }else{
            // Template branch: lists every method without reading any stored settings.
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            String baseUrl =  integrationImpl.getProductAccessURL() + "/sso/oauth/" + "${app_oauth_id}/";
            configuration.put("issuer",APFOAuthUtils.getIssuer("${app_oauth_id}"));
            configuration.put("authorization_endpoint",baseUrl + "authorize");
            configuration.put("token_endpoint", baseUrl + "token");
            configuration.put("userinfo_endpoint",baseUrl + "userinfo");
            configuration.put("token_revoke_endpoint",baseUrl + "revoke");
            configuration.put("jwks_uri",baseUrl + "keys");
                JSONArray responseTypes = new JSONArray().put("code").put("token").put("id_token");
                configuration.put("response_types_supported", responseTypes);
                JSONArray responseModes = new JSONArray().put("query").put("form_post").put("fragment");
                configuration.put("response_modes_supported", responseModes);
                JSONArray grantTypes = new JSONArray().put("authorization_code").put("refresh_token");
                configuration.put("grant_types_supported", grantTypes);
                JSONArray algorithms = new JSONArray().put("HS256").put("RS256").put("RS384").put("RS512");
                configuration.put("id_token_signing_alg_values_supported",algorithms);
                JSONArray scopes = new JSONArray().put("openid").put("email").put("profile");
                configuration.put("scopes_supported",scopes);
                JSONArray clientAuthMethod = new JSONArray().put("client_secret_basic").put("client_secret_post").put("client_secret_jwt").put("private_key_jwt").put("none");
                configuration.put("code_challenge_methods_supported",new JSONArray().put("S256").put("plain"));
                configuration.put("token_endpoint_auth_methods_supported",clientAuthMethod);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return configuration; 
    
    }
    /**
     * Fills form fields the caller left out from the app's APFOAuthProps DEFAULT_* columns and
     * marks each filled field with a companion <name>_FIELD_FOR entry set to 8. ALGORITHM is
     * handled apart because the form field is OAUTH_KEY_ALGORITHM, the key
     * addOrUpdateOauthConfigProps reads. Values already present and null defaults are never
     * copied. When the app has no APFOAuthProps row, getOAuthProps returns null, the first isNull
     * call throws, and formData stays as it was.
     */
    public static void fillOAuthDefaultProps(Long appId, JSONObject formData){
        String[] defaultReplaceableProps = APFOAuthConstants.OAUTH_DEFAULT_REPLACEABLE_PROPS;
        try{
            JSONObject oauthProps = getOAuthProps(appId);
            for(String defaultReplaceableProp : defaultReplaceableProps) {
                if(defaultReplaceableProp.equals("ALGORITHM")){
                    if (!formData.has("OAUTH_KEY_ALGORITHM") && !oauthProps.isNull("DEFAULT_" + defaultReplaceableProp)) {
                        formData.put("OAUTH_KEY_ALGORITHM", oauthProps.get("DEFAULT_" + defaultReplaceableProp));
                        formData.put(defaultReplaceableProp + "_FIELD_FOR", 8);
                    }
                }else{
                    if (!formData.has(defaultReplaceableProp) && !oauthProps.isNull("DEFAULT_" + defaultReplaceableProp)) {
                        formData.put(defaultReplaceableProp, oauthProps.get("DEFAULT_" + defaultReplaceableProp));
                        formData.put(defaultReplaceableProp + "_FIELD_FOR", 8);
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
    }
    /**
     * Prepares a new configuration: a fresh client id, secret and unique config identifier, plus
     * endpoint URLs built the same way as in getOauthIdpDetails. Nothing is persisted here. The
     * OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET and OAUTH_CONFIG_IDENTIFIER keys are the ones
     * addOrUpdateOauthConfigProps reads on create.
     */
    public static void fillOAuthIDPDetails(JSONObject idpDetails){
        try {
            idpDetails.put("OAUTH_CLIENT_ID",APFOAuthUtils.generateClientID());
            idpDetails.put("OAUTH_CLIENT_SECRET",APFOAuthUtils.generateClientSecret());
            String configIdentifier = ProductUniqueSeqGenerator.generateUniqueIdentifier();
            idpDetails.put("OAUTH_CONFIG_IDENTIFIER",configIdentifier);
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            String accessUrl = integrationImpl.getProductAccessURL();
            idpDetails.put("OAUTH_ISSUER",accessUrl + "/sso/oauth/" + configIdentifier);
            String baseUrl = accessUrl + "/sso/oauth/" + configIdentifier + "/";
            idpDetails.put("OAUTH_AUTHORIZATION_ENDPOINT",baseUrl+"authorize");
            idpDetails.put("OAUTH_TOKEN_ENDPOINT",baseUrl+"token");
            idpDetails.put("OAUTH_USER_ENDPOINT",baseUrl+"userinfo");
            idpDetails.put("OAUTH_KEY_ENDPOINT", baseUrl+"keys");
            idpDetails.put("OAUTH_TOKEN_REVOKE_ENDPOINT",baseUrl+"revoke");
        } catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
        }
    }

    /**
     * Returns the app-level defaults row, keyed by APP_ID rather than APP_CONFIG_ID, as JSON. It
     * returns null when there is no row or the read fails, so callers must check for null.
     */
    public static JSONObject getOAuthProps(Long appId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthProps", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("APFOAuthProps", crit);
            return dataObj.isEmpty() ? null : JSONUtil.getTableFirstRowAsJSON(dataObj, "APFOAuthProps");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e);
            return null;
        }
    }

    /**
     * Only RS* algorithms get a stored key pair; for others, such as HS256, nothing happens. On
     * update every APFOAuthKeys row of the config is deleted before a fresh CURRENT key is added,
     * so earlier KIDs no longer resolve through getKeyInfo. Both keys are stored as Base64 text of
     * their encoded forms, and STATUS_MODIFIED_TIME is in epoch milliseconds.
     */
    public static void generateKey(Long appConfigId, String algorithm, Boolean isUpdate) {
        try {
            if (algorithm.startsWith("RS")) {
                if (isUpdate) {
                    Criteria crit = new Criteria(Column.getColumn("APFOAuthKeys", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
                    CommonUtil.getPersistence().delete(crit);
                }
                KeyPair keyPair = APFOAuthUtils.getKeyPair(algorithm);
                Base64.Encoder encoder = Base64.getEncoder();
                DataObject dO = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row("APFOAuthKeys");
                row.set("APP_CONFIG_ID", appConfigId);
                row.set("ALGORITHM", algorithm);
                row.set("PRIVATE_KEY", encoder.encodeToString(keyPair.getPrivate().getEncoded()));
                row.set("PUBLIC_KEY", encoder.encodeToString(keyPair.getPublic().getEncoded()));
                row.set("STATUS", "CURRENT");
                row.set("STATUS_MODIFIED_TIME", System.currentTimeMillis());
                row.set("KID", APFOAuthUtils.generateKeyID());
                dO.addRow(row);
                CommonUtil.getPersistence().add(dO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at generateKey :: ", e);
        }
    }

    /**
     * This method returns the "CURRENT" key information for the given
     * APP_CONFIG_ID.
     *
     * @param appConfigId - configId of the oauth application
     * @return JSONObject containing the "CURRENT" key data
     */
    public static JSONObject getCurrentKeyInfo(Long appConfigId) {
        try {
            // Passes no KID filter. The result is an empty object when no CURRENT key exists, and
            // null only when getKeyInfo fails.
            return getKeyInfo(appConfigId, null, "CURRENT");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getCurrentKeyInfo :: ", e);
            return null;
        }
    }

    /**
     * This method returns the any specific key information for the given
     * APP_CONFIG_ID. You can set the additional parameters to retreive the
     * desired key details
     *
     * @param appConfigId - configId of the oauth application
     * @param kid - key identifier
     * @param keyStatus - status of the key to be queried
     * @return JSONObject containing the key data
     */
    public static JSONObject getKeyInfo(Long appConfigId, String kid, String keyStatus) {
        JSONObject keyInfo = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("APFOAuthKeys", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        try {
            // Each filter is added only when its argument is non-null, so (id, null, null) returns
            // the first key row of any status for the config.
            if (kid != null) {
                crit = crit.and(new Criteria(Column.getColumn("APFOAuthKeys", "KID"), kid, QueryConstants.EQUAL));
            }
            if (keyStatus != null) {
                crit = crit.and(new Criteria(Column.getColumn("APFOAuthKeys", "STATUS"), keyStatus, QueryConstants.EQUAL));
            }
            // When several rows match, only the first one returned is used. The result carries the
            // private key as well as the public key, KID and algorithm.
            DataObject dO = CommonUtil.getPersistence().get("APFOAuthKeys", crit);
            if (!dO.isEmpty()) {
                Row row = dO.getFirstRow("APFOAuthKeys");
                keyInfo.put("PUBLIC_KEY", (String) row.get("PUBLIC_KEY"));
                keyInfo.put("KID", (String) row.get("KID"));
                keyInfo.put("ALGORITHM", (String) row.get("ALGORITHM"));
                keyInfo.put("PRIVATE_KEY", (String) row.get("PRIVATE_KEY"));
            }
            return keyInfo;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getKeyInfo :: ", e);
            return null;
        }
    }

    /**
     * Replaces every row of one parameter name for the config: the old rows are deleted first,
     * then one row is added for each non-null array entry. Entries must be strings; another type
     * fails the cast, and the catch leaves the parameter deleted with nothing added.
     */
    public static void addCallbackURI(Long appConfigId, String paramName, JSONArray uriArray) {
        try {
            deleteOAuthConfigParams(appConfigId, paramName);
            DataObject dO = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < uriArray.length(); i++) {
                String uri = (String) uriArray.get(i);
                if (uri != null) {
                    Row row = new Row("APFOAuthConfigParams");
                    row.set("APP_CONFIG_ID", appConfigId);
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", uri);
                    dO.addRow(row);
                }
            }
            CommonUtil.getPersistence().add(dO);
        
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at addCallbackURI :: ", e);
        }
    }

    /**
     * Adds paramName to oauthConfigProps only when rows exist, as an array of {URL, ORDER} objects
     * where ORDER is a 1-based index (three rows give 1, 2, 3). With no rows the key is left out
     * rather than set to an empty array.
     */
    public static void getCallbackURI(Long appConfigId, String paramName, JSONObject oauthConfigProps) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("APFOAuthConfigParams", crit);
            if (!dO.isEmpty()) {
                JSONArray callbackUris = new JSONArray();
                int key = 1; // ORDER follows the order in which the rows are returned
                Iterator it = dO.getRows("APFOAuthConfigParams");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject urlObj = new JSONObject();
                    urlObj.put("URL", (String) row.get("PARAM_VALUE"));
                    urlObj.put("ORDER",key++);
                    callbackUris.put(urlObj);
                }
                oauthConfigProps.put(paramName, callbackUris);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getCallbackURI :: ", e);
        }
    }

    /**
     * Rebuilds APFOAuthAppVsScope for a config from a scope bit set. On update an unchanged value
     * returns at once (the XOR is zero, as in 7 ^ 7); otherwise all existing mappings are deleted.
     * A zero bit set maps the scopes flagged IS_DEFAULT; a nonzero one maps the scopes named by
     * getDefaultOAuthScopeList.
     */
    public static void addOrUpdateScopeMapping(Long appConfigId, Long oauthScopeBit, Long oldOauthScopeBit, Boolean isUpdate) {
        if (isUpdate && ((oauthScopeBit ^ oldOauthScopeBit) == 0)) {
            return;
        }
        try {
            if (isUpdate) CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("APFOAuthAppVsScope", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            Criteria scopeListCriteria = new Criteria(Column.getColumn("APFOAuthScopes", "IS_DEFAULT"), true, QueryConstants.EQUAL);
            if (oauthScopeBit != 0) {
                String scopes = getDefaultOAuthScopeList(oauthScopeBit);
                // The name list is split on single spaces. The trailing space left by
                // getDefaultOAuthScopeList (for example "openid email ") produces no extra name,
                // because String.split drops trailing empty strings.
                scopeListCriteria = new Criteria(Column.getColumn("APFOAuthScopes", "SCOPE_NAME"), scopes.split(" "), QueryConstants.IN);
            }
            DataObject dataObject = CommonUtil.getPersistence().get("APFOAuthScopes", scopeListCriteria);
            if (dataObject.containsTable("APFOAuthScopes")) {
                DataObject scopeDO = new WritableDataObject();
                // Iterates with the same criteria, so only rows matching the chosen scopes become
                // mappings.
                Iterator<Row> rows = dataObject.getRows("APFOAuthScopes", scopeListCriteria);
                while (rows.hasNext()) {
                    Row scopeRow = rows.next();
                    Row appScopeMapping = new Row("APFOAuthAppVsScope");
                    appScopeMapping.set("SCOPE_ID", scopeRow.get("SCOPE_ID"));
                    appScopeMapping.set("APP_CONFIG_ID", appConfigId);
                    scopeDO.addRow(appScopeMapping);
                }
                CommonUtil.getPersistence().add(scopeDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at addDefaultScopeMapping :: ", e);
        }
    }

    /**
     * Deletes every row with this config and parameter name; the persistence delete finds the
     * table from the criteria columns.
     */
    public static void deleteOAuthConfigParams(Long appConfigId, String paramName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at deleteOAuthConfigParams :: ", e);
        }
    }

    /**
     * Reads app config, modules, capabilities and their mapping tables, filtered by IS_ENABLED =
     * enabledStatus, the OAUTH_SSO module and the SSO capability; a null configId checks every
     * config. The result is the IS_ENABLED of the last module-mapping row, ANDed with every
     * capability-mapping row. It is false when nothing matches or on error.
     */
    public static Boolean isOAuthSSOConfiguredForApp(Long configId, Boolean enabledStatus) {
        try {
            Criteria c = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), enabledStatus, QueryConstants.EQUAL);
            if (configId != null) c = c.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), "OAUTH_SSO", QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(), QueryConstants.EQUAL));
            List<String> appsTableList = new ArrayList<String>();
            appsTableList.add("APFAppConfig");
            appsTableList.add("APFModules");
            appsTableList.add("APFAppConfigVsModule");
            appsTableList.add("APFCapabilities");
            appsTableList.add("APFAppConfigVsCapability");
            DataObject dO = CommonUtil.getPersistence().get(appsTableList, c);
            if (dO.containsTable("APFAppConfig")) {
                boolean isSSOEnabled = false;
                Iterator<Row> appsRowIterator = dO.getRows("APFAppConfigVsModule");
                while (appsRowIterator.hasNext()) {
                    Row configVsModuleRow = appsRowIterator.next();
                    isSSOEnabled = (Boolean) configVsModuleRow.get("IS_ENABLED");
                }
                appsRowIterator = dO.getRows("APFAppConfigVsCapability");
                while (appsRowIterator.hasNext()) {
                    Row configVsModuleRow = appsRowIterator.next();
                    isSSOEnabled = isSSOEnabled && (Boolean) configVsModuleRow.get("IS_ENABLED");
                }
                return isSSOEnabled;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking SSO module is enabled or not :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * True only when the exact URI string is stored for this config and parameter name; no
     * normalisation is done here, so a trailing slash or different encoding does not match.
     */
    public static Boolean isValidCallbackURI(Long appConfigId, String paramName, String callbcakUri) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigParams", "PARAM_VALUE"), callbcakUri, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("APFOAuthConfigParams", crit);
            return !dO.isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at isValidCallbackURI :: ", e);
            return false;
        }
    }

    /**
     * True only when the client id belongs to that specific config.
     */
    public static Boolean isValidClientId(String clientId, Long configId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"),configId,QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("APFOAuthConfigProps", crit);
            return !dO.isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at  :: ", e);
            return false;
        }
    }

    /**
     * Checks a value against the [APP_CONFIG_ID, CLIENT_ID] list that isValidToOAuthLogin caches
     * under the config identifier. contains uses equals, so the type matters: the string "5" does
     * not match a cached Long 5. Any exception during the lookup gives false.
     */
    public static Boolean isValidTokenRequest(String oauthConfigIdentifier, Object value) {
        try {
            List<Object> oauthConfigIdentifierProps = (List<Object>) CacheHandler.get(oauthConfigIdentifier, false, false, false);
            return oauthConfigIdentifierProps.contains(value);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at  :: ", e);
            return false;
        }
    }

    /**
     * Same as isOAuthSSOConfiguredForApp with enabledStatus true. That method already catches and
     * returns false, so this catch is a second guard.
     */
    public static Boolean isOauthAppEnabled(Long appConfigId) {
        try {
            return isOAuthSSOConfiguredForApp(appConfigId, true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at isOauthAppEnabled :: ", e);
            return false;
        }
    }

    /**
     * This method checks whether the given configuration identifier is a valid
     * OAUTH login config
     *
     * @param oauthConfigId
     * @return is valid to login to oauth application
     */
    public static Boolean isValidToOAuthLogin(String oauthConfigId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthConfigProps", "OAUTH_CONFIG_IDENTIFIER"), oauthConfigId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("APFOAuthConfigProps", crit);
            if (dO.containsTable("APFOAuthConfigProps")) {
                // The first time an identifier is seen, its [APP_CONFIG_ID, CLIENT_ID] list is
                // cached for isValidTokenRequest. An existing entry is not refreshed by this
                // method.
                if (!CacheHandler.containsKey(oauthConfigId, false)) {
                    Row row = dO.getFirstRow("APFOAuthConfigProps");
                    List<Object> oauthConfigIdentifierProps = new LinkedList<>();
                    oauthConfigIdentifierProps.add(row.get("APP_CONFIG_ID"));
                    oauthConfigIdentifierProps.add(row.get("CLIENT_ID"));
                    CacheHandler.put(oauthConfigId, oauthConfigIdentifierProps, null, false, false, false);
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at isValidToOAuthLogin :: ", e);
            return false;
        }
    }

    /**
     * Parses the argument's string form as a JSON array and sums its integers, so ["1","4"] gives
     * 5. A repeated entry counts twice (["1","1"] gives 2). A parse error is logged and the sum so
     * far, possibly 0, is returned.
     */
    public static Long getImplicitConfigBitValue(Object grantTypes) {
        Long implicitConfigBitValue = 0L;
        try {
            JSONArray implicitConfigBitArray = new JSONArray(grantTypes.toString());
            for (int i = 0; i < implicitConfigBitArray.length(); i++) {
                implicitConfigBitValue = implicitConfigBitValue + implicitConfigBitArray.getInt(i);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getImplicitConfigBitValue :: ", e);
        }
        return implicitConfigBitValue;
    }

    /**
     * Sums client-auth bits the same way getImplicitConfigBitValue sums response-type bits;
     * getOAUTHAuthMethodArray turns a stored value back into an array.
     */
    public static Long getTokenAuthMethodBitValue(Object authMethods) {
        Long tokenAuthMethodBitValue = 0L;
        try {
            JSONArray authMethodArray = new JSONArray(authMethods.toString());
            for (int i = 0; i < authMethodArray.length(); i++) {
                tokenAuthMethodBitValue = tokenAuthMethodBitValue + authMethodArray.getInt(i);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getTokenAuthMethodBitValue :: ", e);
        }
        return tokenAuthMethodBitValue;
    }

    /**
     * Unlike its two siblings, this expects the argument itself to be a JSONArray. The JSON check
     * runs on its string form and the object is then cast, so a JSON string fails the cast, is
     * logged, and gives 0. Text rejected by APFIntegrationAPI.isJSONValid also gives 0.
     */
    public static Long getOAuthScopeBitValue(Object scopes) {
        Long scopeBitValue = 0L;
        try {
            if (APFIntegrationAPI.isJSONValid(scopes.toString())) {
                JSONArray scopeArray = (JSONArray) scopes;
                for (int i = 0; i < scopeArray.length(); i++) {
                    scopeBitValue = scopeBitValue + scopeArray.getInt(i);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getOAuthScopeBitValue :: ", e);
        }
        return scopeBitValue;
    }

    /**
     * Reverses getImplicitConfigBitValue. Each bit from OAUTH_TOKEN_GRANT_TYPE_BITS that is fully
     * contained in the value is emitted as a string, in that array's order. If the list held 1, 2
     * and 4, the value 5 would yield ["1","4"].
     */
    public static JSONArray getOAUTHGrantTypeArray(Long implicitConfigBit) {
        try {
            JSONArray implicitConfigBitArray = new JSONArray();
            for (Long grantTypeBit : APFOAuthConstants.OAUTH_TOKEN_GRANT_TYPE_BITS) {
                if ((implicitConfigBit & grantTypeBit) == grantTypeBit) {
                    implicitConfigBitArray.put(String.valueOf(grantTypeBit));
                }
            }
            return implicitConfigBitArray;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getOAUTHGrantTypeArray :: ", e);
            return null;
        }
    }

    /**
     * Same reversal for client auth bits from OAUTH_CLIENT_AUTH_MODE_BITS; the quoted strings it
     * emits are what parseOAuthClientAuthMethod scans for.
     */
    public static JSONArray getOAUTHAuthMethodArray(Long tokenAuthMethodBit) {
        try {
            JSONArray authMethodArray = new JSONArray();
            for (Long authModeBit : APFOAuthConstants.OAUTH_CLIENT_AUTH_MODE_BITS) {
                if ((tokenAuthMethodBit & authModeBit) == authModeBit) {
                    authMethodArray.put(String.valueOf(authModeBit));
                }
            }
            return authMethodArray;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at getOAUTHAuthMethodArray :: ", e);
            return null;
        }
    }

    /**
     * Builds a space-separated scope string in the fixed order openid, email, profile. Every name
     * except profile keeps a trailing space, so OPENID plus EMAIL gives "openid email " and zero
     * gives an empty string.
     */
    public static String getDefaultOAuthScopeList(Long scopeBit) {
        String scopesList = "";
        try {
            if ((scopeBit & APFOAuthConstants.ScopeBits.OPENID) == APFOAuthConstants.ScopeBits.OPENID) {
                scopesList += "openid ";
            }
            if ((scopeBit & APFOAuthConstants.ScopeBits.EMAIL) == APFOAuthConstants.ScopeBits.EMAIL) {
                scopesList += "email ";
            }
            if ((scopeBit & APFOAuthConstants.ScopeBits.PROFILE) == APFOAuthConstants.ScopeBits.PROFILE) {
                scopesList += "profile";
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred   at getOAuthScopeList :: ", e);
        }
        return scopesList;
    }

    /**
     * Loads a buffered request by AUTHORIZATION_ID and copies the row's columns. It then lifts
     * scope, response_type and redirect_uri from the REQUEST_PARAMS JSON into upper-case keys;
     * nonce keeps its lower-case key. An unknown id gives an empty object.
     */
    public static JSONObject getOauthRequestDetails(Long authorizationId) {
        JSONObject requestDetails = new JSONObject();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("APFOAuthAuthorizationReqBuffer", new Criteria(new Column("APFOAuthAuthorizationReqBuffer", "AUTHORIZATION_ID"), authorizationId, QueryConstants.EQUAL));
            if (dataObject.containsTable("APFOAuthAuthorizationReqBuffer")) {
                Row r = dataObject.getFirstRow("APFOAuthAuthorizationReqBuffer");
                requestDetails = JSONUtil.rowToJSON(r, requestDetails);
                JSONObject requestParams = new JSONObject(requestDetails.getString("REQUEST_PARAMS"));
                if (requestParams.has("scope")) {
                    requestDetails.put("SCOPE", (requestParams.getString("scope")));
                }
                if (requestParams.has("response_type")) {
                    requestDetails.put("RESPONSE_TYPE", requestParams.getString("response_type"));
                }
                if (requestParams.has("redirect_uri")) {
                    requestDetails.put("REDIRECT_URI", requestParams.getString("redirect_uri"));
                }
                if (requestParams.has("nonce")) {
                    requestDetails.put("nonce", requestParams.getString("nonce"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getOauthRequestDetails :: ", e);
        }
        return requestDetails;
    }

    /**
     * Unlike most methods in this class, this one rethrows after logging, so callers must handle
     * failures of the integration lookup.
     */
    public static JSONObject getUserClaims(Long userId, Long appConfigId, JSONObject requestedClaims, JSONObject appAttributeList) throws Exception {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).getOauthUserInfo(userId, appConfigId, requestedClaims, appAttributeList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getUserClaims :: ", e);
            throw e;
        }
        return userInfo;
    }

    /**
     * Keeps one key per client id: every earlier row for the client is deleted before the new one
     * is added. The created and modified times are epoch milliseconds taken in two separate calls.
     */
    public static void addClientTokenEndpointKeys(String publicKey, String kid, String clientId, Long appConfigId){
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthClientTokenEndpointKeys", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(crit);
            DataObject dataObject = new WritableDataObject();
            Row r = new Row("APFOAuthClientTokenEndpointKeys");
            r.set("APP_CONFIG_ID",appConfigId);
            r.set("CLIENT_ID",clientId);
            r.set("PUBLIC_KEY", publicKey);
            r.set("KID", kid);
            r.set("CREATED_TIME", System.currentTimeMillis());
            r.set("MODIFIED_TIME",System.currentTimeMillis());
            dataObject.addRow(r);
            CommonUtil.getPersistence().add(dataObject);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at addClientTokenEndpointKeys ::", e);
        }
    }
    /**
     * Stores the query parameters of an authorize request under a random UUID and returns that id,
     * or null on failure. The config identifier is the second-to-last path segment: path info
     * /abc/authorize splits into [abc, authorize], which gives abc.
     */
    public static String addAuthorizationReqBuffer(HttpServletRequest request, Long auditId){
        try {
            String oauthUniqueID = UUID.randomUUID().toString();
            String requestUrlPath = request.getPathInfo();
            requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());
            String[] urlPathList = requestUrlPath.split("/");
            int urlPathListLength = urlPathList.length;
            String configIdentifier = urlPathList[urlPathListLength - 2];
            String queryString = request.getQueryString();
            JSONObject requestParams = new JSONObject();
            // Each parameter is split at the first =, so values may contain =. Names without = are
            // dropped, a repeated name keeps its last value, and only values are URL-decoded. A
            // request without a query string throws here, and null is returned.
            String[] params = queryString.split("&");
            for(String param : params) {
                String[] keypairs = param.split("=", 2);
                if(keypairs.length > 1) {
                    requestParams.put(keypairs[0], URLDecoder.decode(keypairs[1], "UTF-8"));
                }
            }
            JSONObject appConfigDetails = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier);
            // An absent or empty scope falls back to the app's configured scope names, for example
            // "openid email " with the trailing space from getDefaultOAuthScopeList.
            if (requestParams.optString("scope", "").equals("")) {
                requestParams.put("scope", getDefaultOAuthScopeList(appConfigDetails.getLong("SCOPE")));
            }
            // The audit id travels inside the REQUEST_PARAMS JSON, not in a column of its own.
            requestParams.put("AUDIT_ID", auditId);
            DataObject authBufferDO = new WritableDataObject();
            Row authBufferRow = new Row("APFOAuthAuthorizationReqBuffer");
            authBufferRow.set("OAUTH_REQ_ID", oauthUniqueID);
            authBufferRow.set("APP_CONFIG_ID", appConfigDetails.getLong("APP_CONFIG_ID"));
            authBufferRow.set("REQUEST_PARAMS", requestParams.toString());
            authBufferDO.addRow(authBufferRow);
            CommonUtil.getPersistence().add(authBufferDO);
            return oauthUniqueID;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the row's columns combined via JSONUtil.appendJSON with the parsed REQUEST_PARAMS
     * object. It returns null when the id is unknown or the read fails.
     */
    public static JSONObject getOAuthRequestParams(String oauthRequestId){
        try {
            DataObject authBufferDO = CommonUtil.getPersistence().get("APFOAuthAuthorizationReqBuffer", new Criteria(new Column("APFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"), oauthRequestId, QueryConstants.EQUAL));
            if (!authBufferDO.containsTable("APFOAuthAuthorizationReqBuffer")) return null;
            Row authBufferRow = authBufferDO.getFirstRow("APFOAuthAuthorizationReqBuffer");
            JSONObject requestParams = JSONUtil.rowToJSON(authBufferRow);
            return JSONUtil.appendJSON(requestParams, new JSONObject(requestParams.getString("REQUEST_PARAMS")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * One-time check: returns the row's STATUS and, when it was true, sets it to false, so a
     * second call with the same id returns false. An unknown id also gives false.
     */
    public static boolean validateOAuthRequest(String oauthRequestId){
        boolean isValidRequest = false;
        try {
            Criteria criteria = new Criteria(new Column("APFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"), oauthRequestId, QueryConstants.EQUAL);
            DataObject authBufferDO = CommonUtil.getPersistence().get("APFOAuthAuthorizationReqBuffer", criteria);
            if (authBufferDO.containsTable("APFOAuthAuthorizationReqBuffer")) {
                Row authBufferRow = authBufferDO.getFirstRow("APFOAuthAuthorizationReqBuffer");
                isValidRequest = (Boolean) authBufferRow.get("STATUS");
                if (isValidRequest) {
                    authBufferRow.set("STATUS", false);
                    authBufferDO.updateRow(authBufferRow);
                    CommonUtil.getPersistence().update(authBufferDO);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return isValidRequest;
    }

    /**
     * Besides the user ids, records the authentication type "pwd" and the time in epoch seconds
     * (milliseconds / 1000). optLong turns a missing LOGIN_ID or ENTITY_ID into 0, and an unknown
     * request id is ignored.
     */
    public static void updateAuthorizationReqBuffer(HttpServletRequest request, String oauthRequestId){
        try {
            //Store the logged-in user's details on the buffered authorization request
            Criteria criteria = new Criteria(new Column("APFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"), oauthRequestId, QueryConstants.EQUAL);
            DataObject authBufferDO = CommonUtil.getPersistence().get("APFOAuthAuthorizationReqBuffer", criteria);
              if(authBufferDO.containsTable("APFOAuthAuthorizationReqBuffer"))
              {
            Row authBufferRow = authBufferDO.getFirstRow("APFOAuthAuthorizationReqBuffer");
            Long appConfigId = (Long) authBufferRow.get("APP_CONFIG_ID");
            APFIntegrationInterface apfApplicationImpl = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS"));
            JSONObject userDetails = apfApplicationImpl.getUserLoginDetails(appConfigId, request);
            authBufferRow.set("USER_ID", userDetails.optLong("LOGIN_ID"));
            authBufferRow.set("ENTITY_ID", userDetails.optLong("ENTITY_ID"));
            authBufferRow.set("AUTHENTICATED_TYPE", "pwd");
            authBufferRow.set("AUTHENTICATED_TIME", System.currentTimeMillis() / 1000);
            authBufferDO.updateRow(authBufferRow);
            CommonUtil.getPersistence().update(authBufferDO);
              }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Inserts a buffered request from values already collected and returns the AUTHORIZATION_ID
     * read from the row after the add. Every listed key must exist in requestDetails, or get
     * throws and null is returned.
     */
    public static Long addAuthorizationReqBuffer(JSONObject requestDetails){
        try {
            DataObject authDO = new WritableDataObject();
            Row authRow = new Row("APFOAuthAuthorizationReqBuffer");
            authRow.set("REQUEST_PARAMS", requestDetails.get("REQUEST_PARAMS"));
            authRow.set("APP_CONFIG_ID", requestDetails.get("APP_CONFIG_ID"));
            authRow.set("USER_ID", requestDetails.get("USER_ID"));
            authRow.set("ENTITY_ID", requestDetails.get("ENTITY_ID"));
            authRow.set("AUTHENTICATED_TIME", requestDetails.get("AUTHENTICATED_TIME"));
            authRow.set("AUTHENTICATED_TYPE", requestDetails.get("AUTHENTICATED_TYPE"));
            authDO.addRow(authRow);
            CommonUtil.getPersistence().add(authDO);
            return (Long) authRow.get("AUTHORIZATION_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    //Audits related to OAuth
    public static void auditOAuthRequest(HttpServletRequest request, JSONObject resultObj) {
        // Writes one audit row for a finished OAuth endpoint call; the "common" identifier is
        // never audited. STATUS is true when resultObj has no "error" key, and the failure reason
        // then comes from error.error_description.
        try {
            I18N.getInstance().getBundle();
            String requestUrlPath = request.getPathInfo();
            JSONObject urlPaths = APFOAuthRequestHandler.getURLPaths(requestUrlPath);
            String operationType = urlPaths.optString("OAUTH_ACTION");
            String configIdentifier = urlPaths.optString("CONFIG_IDENTIFIER");
            JSONObject auditDetails = new JSONObject();
            if (!configIdentifier.equalsIgnoreCase("common")) {
                JSONObject oauthAppConfigDetails = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier);
                Long appConfigId = oauthAppConfigDetails.getLong("APP_CONFIG_ID");
                auditDetails.put("APP_CONFIG_ID", appConfigId);
                auditDetails.put("APPLICATION_NAME",APFAppHandler.getAppConfigProperty(appConfigId,"APP_CONFIG_NAME"));
                auditDetails.put("OPERATION_TYPE", operationType.toLowerCase());
                auditDetails.put("STATUS", !resultObj.has("error"));
                if (resultObj.has("error")) {
                    auditDetails.put("FAILURE_REASON", resultObj.getJSONObject("error").getString("error_description"));
                }
                if (operationType.equalsIgnoreCase("token")) {
                    JSONObject requestDetails = new JSONObject();
                    int clientAuthType = APFOAuthRequestHandler.getAuthMethodType(request, oauthAppConfigDetails);
                    // Maps the detected client authentication type to a label. -1 means the client
                    // sent no credentials and is labelled as PKCE, and any other unmatched value
                    // gets a fallback label. Secret JWT and private key JWT share one type, so
                    // they share one label.
                    String clientAuthMethod = (clientAuthType == APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST) ? "Client Secret Post" : (clientAuthType == APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT) ? "Client Secret JWT / Private Key JWT" : (clientAuthType == APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC) ? "Client Secret Basic" : (clientAuthType == -1) ? "None (PKCE)" : "Client Auth Method not found";
                    requestDetails.put("idmf.idmapps.sso.oauth.titile.client_authentication_method", clientAuthMethod);
                    String grantType = request.getParameter("grant_type");
                    requestDetails.put("idmf.idmapps.sso.oauth.titile.grant_type", grantType);
                    auditDetails.put("REQUEST_DETAILS", requestDetails.toString());
                }
                try {
                    // A failure while looking up the user ends the method without writing any
                    // audit row. A user id of -1 means no user, and the user fields are then left
                    // out.
                    Long userId = APFOAuthRequestHandler.getOAuthRequestUser(request, operationType);
                    if (userId != -1) {
                        auditDetails.put("USER_ID", userId);
                        auditDetails.put("USERNAME", ObjectFactory.getInstance().getUserAdapter().getUserDisplayName(userId));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while geting user details for oauth audit :: ", e);
                    return;
                }
                auditDetails.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
                APFOAuthHandler.addOAuthAuditRow(auditDetails);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at auditOAuthRequest :: ", e);
        }
    }

    /**
     * Writes the first audit row for an authorize call with STATUS false, until
     * updateOAuthAuthorizationAudit records the outcome, and returns its AUDIT_ID or null on
     * failure. The path is parsed as in addAuthorizationReqBuffer: /abc/authorize gives operation
     * AUTHORIZE and identifier abc. The operation is upper-cased here, while auditOAuthRequest
     * stores it lower-cased.
     */
    public static Long auditOAuthAuthorizationRequest(HttpServletRequest request) {
        try {
            String requestUrlPath = request.getPathInfo();
            requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());
            String[] urlPathList = requestUrlPath.split("/");
            int urlPathListLength = urlPathList.length;
            String operationType = urlPathList[urlPathListLength - 1];
            String configIdentifier = urlPathList[urlPathListLength - 2];
            JSONObject oauthAppConfigDetails = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier);
            Long appConfigId = oauthAppConfigDetails.getLong("APP_CONFIG_ID");
            JSONObject auditDetails = new JSONObject();
            auditDetails.put("APP_CONFIG_ID", appConfigId);
            auditDetails.put("OPERATION_TYPE", operationType.toUpperCase());
            auditDetails.put("STATUS", false);
            Enumeration<String> enumeration = request.getParameterNames();
            JSONObject requestParams = new JSONObject();
            while (enumeration.hasMoreElements()) {
                String parameterName = enumeration.nextElement();
                // getParameter returns only the first value of a repeated parameter.
                requestParams.put(parameterName, request.getParameter(parameterName));
            }
            // Only the parameters named in AUTHORIZE_ENDPOINT_REQUIRED_PARAMS are recorded; the
            // others are dropped.
            String[] requiredParameters = APFOAuthConstants.AUTHORIZE_ENDPOINT_REQUIRED_PARAMS;
            JSONObject requestDetails = new JSONObject();
            for (String paramName : requiredParameters) {
                if (requestParams.has(paramName)) {
                    requestDetails.put(paramName, requestParams.getString(paramName));
                }
            }
            auditDetails.put("REQUEST_DETAILS", requestDetails.toString());
            auditDetails.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
            return APFOAuthHandler.addOAuthAuditRow(auditDetails);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at auditOAuthAuthorizationRequest :: ", e);
        }
        return null;
    }

    /**
     * Every key of auditDetails becomes a column of the same name, so the keys must match
     * APFOAuthRequestAudit columns. TIMESTAMP is set first, so a TIMESTAMP key in the input
     * replaces it. Returns the AUDIT_ID read from the row after the add, or null on error.
     */
    public static Long addOAuthAuditRow(JSONObject auditDetails) {
        try {
            DataObject auditDO = new WritableDataObject();
            Row auditRow = new Row("APFOAuthRequestAudit");
            auditRow.set("TIMESTAMP", System.currentTimeMillis());
            Iterator<String> auditParams = auditDetails.keys();
            while (auditParams.hasNext()) {
                String auditParam = auditParams.next();
                auditRow.set(auditParam, auditDetails.get(auditParam));
            }
            auditDO.addRow(auditRow);
            CommonUtil.getPersistence().add(auditDO);
            return (Long) auditRow.get("AUDIT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at addOAuthAuditRow :: ", e);
        }
        return null;
    }

    /**
     * Records the outcome on an existing audit row: the failure reason only when status is false,
     * plus the user id and LOGON_NAME from the integration layer (empty when missing, via
     * optString). The return value is always null.
     */
    public static Long updateOAuthAuthorizationAudit(Boolean status, Long userId, String errorMsg, Long auditId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("APFOAuthRequestAudit", new Criteria(Column.getColumn("APFOAuthRequestAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
            if (dataObject.containsTable("APFOAuthRequestAudit")) {
                Row auditRow = dataObject.getFirstRow("APFOAuthRequestAudit");
                if (!status) auditRow.set("FAILURE_REASON", errorMsg);
                auditRow.set("STATUS", status);
                auditRow.set("USER_ID", userId);
                auditRow.set("USERNAME", ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).getUserDetails(userId).optString("LOGON_NAME"));
                dataObject.updateRow(auditRow);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at updateOAuthAuthorizationAudit :: ", e);
        }
        return null;
    }

    /**
     * Copies an OAuth audit row into the general application-access audit through the integration
     * layer. The user comes from the current login, not from the audit row, and IS_IDP_INITIATED
     * is always false here. The return value is always null.
     */
    public static Long addAppAccessAudit(HttpServletRequest request, Long auditId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("APFOAuthRequestAudit", new Criteria(Column.getColumn("APFOAuthRequestAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
            if (dataObject.containsTable("APFOAuthRequestAudit")) {
                Row auditRow = dataObject.getFirstRow("APFOAuthRequestAudit");
                JSONObject auditObj = JSONUtil.rowToJSON(auditRow);
                JSONObject userDetails = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).getUserLoginDetails((Long) auditObj.get("APP_CONFIG_ID"), request);
                JSONObject auditParams = new JSONObject();
                auditParams.put("APP_CONFIG_ID", auditObj.get("APP_CONFIG_ID"));
                auditParams.put("USER_ID", userDetails.optLong("LOGIN_ID"));
                auditParams.put("USER_NAME", userDetails.optString("USERNAME"));
                auditParams.put("TIMESTAMP", System.currentTimeMillis());
                auditParams.put("ACCESS_STATUS", auditObj.get("STATUS"));
                auditParams.put("REMARKS", auditObj.opt("FAILURE_REASON"));
                auditParams.put("CLIENT_DETAILS", auditObj.opt("CLIENT_DETAILS"));
                auditParams.put("IS_IDP_INITIATED", false);
                auditParams.put("MODULE", "idmf.iamapps.module.sso.oauth");
                auditParams.put("MODULE_NAME", "OAUTH_SSO");
                ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).auditApplicationAccess(request, auditParams);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while adding OAuth authorization audit entry :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Turns requested scope names into the claims the app may release, grouped by attribute type.
     * The names become SCOPE_IDs, which are narrowed to those mapped to the config in
     * APFOAuthAppVsScope, and the claims of those scopes are loaded. For each claim, an
     * app-specific row in APFOAuthClaimAttributeMapping takes priority over the claim's own
     * ATTRIBUTE_ID.
     */
    public static JSONObject getScopeClaims(Long appConfigId, Long appId, String[] scopes) {
        JSONObject claims = new JSONObject();
        JSONObject directoryAttributes = new JSONObject();
        JSONObject namingFormatAttributes = new JSONObject();
        try {
            APFIntegrationInterface apfApplicationImpl = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS"));
            List<Long> scopeIds = new ArrayList<>();
            Criteria scopeCrit = new Criteria(Column.getColumn("APFOAuthScopes", "SCOPE_NAME"), scopes, QueryConstants.IN);
            DataObject scopeDO = CommonUtil.getPersistence().get("APFOAuthScopes", scopeCrit);
            if (scopeDO.containsTable("APFOAuthScopes")) {
                Iterator<Row> itr = scopeDO.getRows("APFOAuthScopes");
                while (itr.hasNext()) {
                    Row scopeRow = itr.next();
                    scopeIds.add((Long) scopeRow.get("SCOPE_ID"));
                }
            }
            List<Long> enabledScopes = new ArrayList<>();
            Criteria appCrit = new Criteria(Column.getColumn("APFOAuthAppVsScope", "SCOPE_ID"), scopeIds.toArray(), QueryConstants.IN);
            appCrit = appCrit.and(new Criteria(Column.getColumn("APFOAuthAppVsScope", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            DataObject appDO = CommonUtil.getPersistence().get("APFOAuthAppVsScope", appCrit);
            if (appDO.containsTable("APFOAuthAppVsScope")) {
                Iterator<Row> itr = appDO.getRows("APFOAuthAppVsScope");
                while (itr.hasNext()) {
                    Row appRow = itr.next();
                    enabledScopes.add((Long) appRow.get("SCOPE_ID"));
                }
            }
            SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("APFOAuthScopeVsClaim"));
            Join scopeJoin = new Join("APFOAuthScopeVsClaim", "APFOAuthClaims", new String[] { "CLAIM_ID" }, new String[] { "CLAIM_ID" }, Join.LEFT_JOIN);
            scopeQuery.addJoin(scopeJoin);
            scopeQuery.addSelectColumn(Column.getColumn("APFOAuthClaims", "*"));
            Criteria crit = new Criteria(Column.getColumn("APFOAuthScopeVsClaim", "SCOPE_ID"), enabledScopes.toArray(), QueryConstants.IN);
            scopeQuery.setCriteria(crit);
            DataObject scopeMappingDO = CommonUtil.getPersistence().get(scopeQuery);
            Iterator<Row> rows = scopeMappingDO.getRows("APFOAuthClaims");
            while (rows.hasNext()) {
                Row claim = rows.next();
                Criteria claimCrit = new Criteria(Column.getColumn("APFOAuthClaimAttributeMapping", "CLAIM_ID"), (Long) claim.get("CLAIM_ID"), QueryConstants.EQUAL);
                claimCrit = claimCrit.and(new Criteria(Column.getColumn("APFOAuthClaimAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
                DataObject claimAttrDO = CommonUtil.getPersistence().get("APFOAuthClaimAttributeMapping", claimCrit);
                if (claimAttrDO.containsTable("APFOAuthClaimAttributeMapping")) {
                    Row claimRow = claimAttrDO.getFirstRow("APFOAuthClaimAttributeMapping");
                    Long attributeID = (Long) claimRow.get("ATTRIBUTE_ID");
                    Long appAttributeType = (Long) claimRow.get("APP_ATTRIBUTE_TYPE");
                    // Directory (UD) attributes are stored by ATTRIBUTE_NAME from the integration
                    // layer. Any other type keeps the raw attribute id. Each claim name holds one
                    // attribute, so a later claim with the same name replaces an earlier one.
                    if (ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType().equals(appAttributeType)) {
                        JSONObject attributeDetails = apfApplicationImpl.getAttributeProps(attributeID);
                        directoryAttributes.put(claim.get("CLAIM_NAME").toString(), attributeDetails.getString("ATTRIBUTE_NAME"));
                    } else {
                        namingFormatAttributes.put(claim.get("CLAIM_NAME").toString(), attributeID);
                    }
                } else {
                    JSONObject attributeDetails = apfApplicationImpl.getAttributeProps((Long) claim.get("ATTRIBUTE_ID"));
                    directoryAttributes.put(claim.get("CLAIM_NAME").toString(), attributeDetails.getString("ATTRIBUTE_NAME"));
                }
            }
            // A group is added only when it is non-empty and is keyed by the type value as a
            // string, so an app with no releasable claims gives {}.
            if (!directoryAttributes.isEmpty()) {
                claims.put(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType().toString(), directoryAttributes);
            }
            if (!namingFormatAttributes.isEmpty()) {
                claims.put(ApplicationConstants.APFAppResponseAttributeType.NAMING_FORMAT.getAppAttributeType().toString(), namingFormatAttributes);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred at getScopeClaims :: ", e);
        }
        return claims;
    }

    /**
     * Returns the id of the first claim with that exact name, or null when there is none or the
     * read fails.
     */
    public static Long getClaimID(String claimName){
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthClaims", "CLAIM_NAME"), claimName, QueryConstants.EQUAL);
            DataObject attributesDO = CommonUtil.getPersistence().get("APFOAuthClaims", crit);
            if (!attributesDO.containsTable("APFOAuthClaims")) {
                return null;
            } else {
                Row r = attributesDO.getFirstRow("APFOAuthClaims");
                return (Long) r.get("CLAIM_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Gets claim details
     * @param claimID
     * @return JSONObject
     */
    public static JSONObject getClaimDetails(Long claimID) {
        // Returns the whole claim row as JSON, or null for an unknown id as well as on error.
        try {
            Criteria crit = new Criteria(Column.getColumn("APFOAuthClaims", "CLAIM_ID"), claimID, QueryConstants.EQUAL);
            DataObject attributesDO = CommonUtil.getPersistence().get("APFOAuthClaims", crit);
            if(!attributesDO.containsTable("APFOAuthClaims")) {
                return null;
            } else {
                Row r = attributesDO.getFirstRow("APFOAuthClaims");
                return JSONUtil.rowToJSON(r);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Builds a comma-separated label list by looking for the characters 0, 1, 2 and 4 anywhere in
     * the text. For example "[\"1\",\"4\"]" gives "openid,profile", while exactly "0" gives null.
     * The trailing comma is trimmed, and text containing none of these characters gives null.
     */
    public static String parseOAuthScope(String scopeBit){
        try{
            if(scopeBit.equals("0")){
                return null;
            }
            String scopeBitValue = scopeBit.toString();
            StringBuilder scopes = new StringBuilder();
            if(scopeBitValue.contains("0")){
                scopes.append("none,");
            }
            if(scopeBitValue.contains("1")){
                scopes.append("openid,");
            }
            if(scopeBitValue.contains("2")){
                scopes.append("email,");
            }
            if(scopeBitValue.contains("4")){
                scopes.append("profile,");
            }
            if(scopes.length() > 0){
                return scopes.substring(0,scopes.length() - 1);
            }
            return null;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting parseOAuthScope: "+e.getMessage(),e);
            return null;
        }
    }

    /**
     * Looks for the quoted tokens "1", "2" and "4", which matches the JSON text of
     * getOAUTHAuthMethodArray output; ["1","2"] gives "Client Secret,Private key JWT". Unquoted
     * numbers match nothing and give an empty string, not null.
     */
    public static String parseOAuthClientAuthMethod(String clientAuthBit){
        try{
            String tokenAuthString = clientAuthBit.toString();
            StringBuilder authMethod = new StringBuilder();
            if(tokenAuthString.contains("\"1\"")){
                authMethod.append("Client Secret,");
            }
            if(tokenAuthString.contains("\"2\"")){
                authMethod.append("Private key JWT,");
            }
            if(tokenAuthString.contains("\"4\"")){
                authMethod.append("none,");
            }
            String result = authMethod.toString();
            result = result.endsWith(",")? result.substring(0,result.length() - 1) : result;
            return result;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting parseOAuthClientAuthMethod: "+e.getMessage(),e);
            return null;
        }
    }

    /**
     * Uses the same quoted-token scan for response types. Labels always come out in the order
     * Code, ID_Token, Token whatever the input order, so ["2","1","4"] gives
     * "Code,ID_Token,Token".
     */
    public static String parseOAuthGrantTypes(String grantTypeBit){
        try{
        String responseTypeString = grantTypeBit.toString();
        StringBuilder responseType = new StringBuilder();
        if(responseTypeString.contains("\"1\"")){
            responseType.append("Code,");
        }
        if(responseTypeString.contains("\"4\"")){
            responseType.append("ID_Token,");
        }
        if(responseTypeString.contains("\"2\"")){
            responseType.append("Token,");
        }
        String result = responseType.toString();
        result = result.endsWith(",")? result.substring(0,result.length() - 1) : result;
        return result;
    }catch(Exception e){
        LOGGER.log(Level.SEVERE,"Error while getting getCustomAppAttributeName: "+e.getMessage(),e);
    }
    return null;
    }

    /**
     * Joins the URL fields of an array of objects with commas and skips entries without URL:
     * [{"URL":"a"},{"ORDER":2}] gives "a". Invalid JSON or an entry that is not an object gives
     * null.
     */
    public static String parseLoginRedirectUri(String loginRedirectUrl){
        try {
            String urls = "";
            JSONArray redirectUrls = new JSONArray(loginRedirectUrl);
            for(int i=0;i<redirectUrls.length();i++){
                JSONObject jsonObj = redirectUrls.getJSONObject(i);
                if(jsonObj.has("URL")){
                    urls+= jsonObj.getString("URL")+",";
                }
            }
            if(urls.length() > 0){
                urls = urls.substring(0,urls.length()-1);
            }
            return urls;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while getting getCustomAppAttributeName: "+e.getMessage(),e);
        }
        return null;
    }

    /**
     * Returns the claim-to-attribute list for a config's mapping form. With no saved mappings,
     * defaults are built from the claims of IS_DEFAULT scopes; sub and preferred_username are left
     * out, and every claim is typed as a UD attribute. With saved mappings, the claim names are
     * looked up by CLAIM_ID. APP_ATTRIBUTE_TYPE is the raw value in the default branch but a
     * string in the saved branch.
     */
    public static JSONArray getOAuthClaimAttributes(Long appConfigId) {
        JSONArray claimAttributesList = new JSONArray();
        try {
            APFIntegrationInterface apfApplicationImpl = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS"));
            Criteria crit = new Criteria(Column.getColumn("APFOAuthClaimAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("APFOAuthClaimAttributeMapping", crit);
            ArrayList<Long> enabledScopes = new ArrayList<>();
            if (dO.isEmpty()) {
                DataObject dataObject = CommonUtil.getPersistence().get("APFOAuthScopes", new Criteria(Column.getColumn("APFOAuthScopes", "IS_DEFAULT"),true ,QueryConstants.EQUAL));

                Iterator<Row> it = dataObject.getRows("APFOAuthScopes");
                while (it.hasNext()) {
                    Row r = it.next();
                    enabledScopes.add((Long) r.get("SCOPE_ID"));
                }
                SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("APFOAuthScopeVsClaim"));
                Join scopeJoin = new Join("APFOAuthScopeVsClaim", "APFOAuthClaims", new String[] { "CLAIM_ID" }, new String[] { "CLAIM_ID" }, Join.LEFT_JOIN);
                scopeQuery.addJoin(scopeJoin);
                scopeQuery.addSelectColumn(Column.getColumn("APFOAuthClaims", "*"));
                Criteria claimCrit = new Criteria(Column.getColumn("APFOAuthScopeVsClaim", "SCOPE_ID"), enabledScopes.toArray(), QueryConstants.IN);
                scopeQuery.setCriteria(claimCrit);
                DataObject scopeMappingDO = CommonUtil.getPersistence().get(scopeQuery);
                Iterator<Row> rows = scopeMappingDO.getRows("APFOAuthClaims");
                while (rows.hasNext()) {
                    Row r = rows.next();
                    if(!r.get("CLAIM_NAME").toString().equals("sub") && !r.get("CLAIM_NAME").toString().equals("preferred_username")){
                    JSONObject claimData = new JSONObject();
                    claimData.put("ATTRIBUTE_ID", r.get("ATTRIBUTE_ID"));
                    claimData.put("CLAIM_NAME", r.get("CLAIM_NAME").toString());
                    claimData.put("APP_ATTRIBUTE_TYPE", ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType());
                    claimAttributesList.put(claimData);
                    }
                }
            } else {
                Iterator<Row> it = dO.getRows("APFOAuthClaimAttributeMapping");
                int i = 0;
                while (it.hasNext()) {
                    Row r = it.next();
                    JSONObject claimData = new JSONObject();
                    claimData.put("ATTRIBUTE_ID", r.get("ATTRIBUTE_ID"));
                    claimData.put("CLAIM_NAME", getClaimDetails((Long) r.get("CLAIM_ID")).optString("CLAIM_NAME",null));
                    claimData.put("APP_ATTRIBUTE_TYPE", r.get("APP_ATTRIBUTE_TYPE").toString());
                    claimAttributesList.put(claimData);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return claimAttributesList;
    }

    /**
     * Adds one mapping row per entry, each in its own add call, and deletes nothing;
     * flushMappedClaimAttribDetails clears a config's rows when mappings are replaced. A missing
     * ATTRIBUTE_ID becomes 0, a missing APP_ATTRIBUTE_TYPE becomes 1, and an unknown CLAIM_NAME
     * gives a null CLAIM_ID. A failure stops the loop, and rows already added stay.
     */
    public static void setOAuthClaimAttribute(Long configId, JSONArray selAttributes) {
        try {
            for (int i = 0; i < selAttributes.length(); i++) {
                JSONObject selAttrData = selAttributes.getJSONObject(i);
                Row r = new Row("APFOAuthClaimAttributeMapping");
                r.set("APP_CONFIG_ID", configId);
                r.set("CLAIM_ID",getClaimID(selAttrData.optString("CLAIM_NAME",null)));
                r.set("ATTRIBUTE_ID", selAttrData.optLong("ATTRIBUTE_ID"));
                r.set("APP_ATTRIBUTE_TYPE", selAttrData.optLong("APP_ATTRIBUTE_TYPE", 1L));
                DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                dataobject.addRow(r);
                CommonUtil.getPersistence().add(dataobject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting default source attribute details :: {0} ", e);
        }
    }

    /**
     * Deletes every claim mapping of the config; getOAuthClaimAttributes then falls back to
     * defaults from the IS_DEFAULT scopes.
     */
    public static void flushMappedClaimAttribDetails(Long appConfigId) {
        try {
            Criteria attrMappingCriteria = new Criteria(Column.getColumn("APFOAuthClaimAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(attrMappingCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while flushing mappped claim attributes details :: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the app's DEFAULT_APP_ATTRIB_MAPPING JSON text when APFOAuthProps has a row, and
     * otherwise the built-in {"1":"sub"}. A row with an empty value fails to parse, and null is
     * returned.
     */
    public static JSONObject getOAuthAppAttributeList(Long appConfigId){
        try {
            Long appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
            JSONObject oauthProps = APFOAuthHandler.getOAuthProps(appId);
            return new JSONObject(oauthProps != null ? oauthProps.optString("DEFAULT_APP_ATTRIB_MAPPING") : getDefaultOAuthMappingAttribute());
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting getOAuthAppAttributeList: "+e.getMessage(),e);
        }
        return null;
    }

    public static String getDefaultOAuthMappingAttribute(){
        try {
            JSONObject appAttribute = new JSONObject();
            appAttribute.put("1","sub");
            return appAttribute.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while getting getDefaultOAuthMappingAttribute: "+e.getMessage(),e);
        }
        return null;
    }

    /**
     * Replaces each APFAppResponseAttribute value in place with a plain value. Multi-valued ones
     * become their elements' strings joined by single spaces, so ["a","b"] gives "a b";
     * single-valued ones keep their raw value. An empty array leaves value null, and org.json's
     * put with null removes the key. The keys are copied into a list first because the loop writes
     * into the same object. Any value that is not an APFAppResponseAttribute fails the cast and
     * throws to the caller.
     */
    public static JSONObject convertValueForAttributes(JSONObject userAttrObject){
        Set<String> attributes = userAttrObject.keySet();
        for(String attribute : new ArrayList<>(attributes)){
            APFAppResponseAttribute apfAppResponseAttribute = (APFAppResponseAttribute) userAttrObject.get(attribute);
            Object value = null;
            if(apfAppResponseAttribute.isMultiValued())
            {
                JSONArray attrArr = (JSONArray) apfAppResponseAttribute.getAttribValue();
                if(!attrArr.isEmpty()){
                    for(int j = 0;j<attrArr.length();j++){
                        value = (value == null) ? attrArr.get(j).toString() : value+" "+attrArr.get(j).toString();
                    }
                }
            }else{
                value = apfAppResponseAttribute.getAttribValue();
            }
            userAttrObject.put(attribute,value);
        }
        return userAttrObject;
    }
}
