/*
 * Fills an APFActionBuilderBean with a URL bean and an API request bean in one of three ways. The
 * first uses the stored URL definition plus resolved credentials, the second uses a JSON of
 * explicit values, and the third uses a serialized configuration cached under the executable
 * action id. Each path catches any exception, logs it and stores it on the builder bean instead of
 * throwing it. Callers must therefore check the bean for an exception rather than rely on the
 * declared throws. Authorization headers are always appended after the request bean exists,
 * because the credential handler receives that bean and the URL bean.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl;

import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAuthBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderInterface;
import com.calvodex.wsmfw.apf.acf.core.payload.APFAPIPayloadHandler;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 * Implementation to build REST API requests
 *
 */
public class APFActionRESTAPIBuilderImpl implements APFActionBuilderInterface {

    private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIBuilderImpl.class.getName());

    /**
     * Builds API URL
     * 
     * @param APFActionBuilderBean
     *@throws Exception
     */
    @Override
    public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception {
        try {
            APFActionInput actionInput = actionBuilderBean.getActionInput();
            APFAPIURLBean builderURL = new APFAPIURLBean(actionInput.getURLId()).build();
            BaseCredential baseCredential;
            // A credential already on the input is used as given. Otherwise one is resolved,
            // scoped to the URL's endpoint when build() found an endpoint mapping.
            if (actionInput.getBaseCredential() == null) {
                APFAuthBean apfAuthBean = new APFAuthBean(actionInput.getAppId(), actionInput.getAppConfigId(), actionInput.getCredentialId());
                if(builderURL.getEndpointId() != null) {
                	apfAuthBean.initCredentials(builderURL.getEndpointId());
                } else {
                	apfAuthBean.initCredentials();
                }
                baseCredential = apfAuthBean.getCredential();
            }
            else {
                baseCredential = actionInput.getBaseCredential();
            }

            // Overwrites the input's credential id with the resolved one, so the URL-key lookup
            // below and later steps use the same credential.
            actionInput.setCredentialId(baseCredential.getAuthCredentialId());

            // The same JSON fills the URL placeholders and is later merged into the headers.
            JSONObject urlKeys = APFCredentialUtil.getURLKeys(actionInput.getCredentialId(), actionInput.getAppConfigId());
            HashMap<Object, Object> urlValues = actionInput.getURLValues();
            if (urlValues == null) {
                builderURL.processBaseURL(urlKeys);
            }
            else {
                // Keys missing from urlKeys are filled from the action's URL values and written
                // back into urlKeys, so they also reach the headers below.
                builderURL.processBaseURLWithData(urlKeys, urlValues);
            }

            // When the caller supplied headers, that same map is changed in place.
            HashMap<Object, Object> headers = (actionInput.getHeaderValues() == null) ? new HashMap<>() : actionInput.getHeaderValues();
            // URL-key entries overwrite any caller header with the same name.
            headers.putAll(APFCommonUtil.convertJSONToHashMap(urlKeys));
            APFAPIBean apfAPIBean = new APFAPIBean(builderURL, headers, actionInput.getParamValues());
            APFAPIPayloadHandler.constructAPIPayload(actionInput, builderURL, apfAPIBean);
            apfAPIBean.appendHeaders(APFCredentialModuleHandler.getAuthorizationHeaderMap(actionInput, baseCredential, null, urlKeys, apfAPIBean, builderURL));
            actionBuilderBean.setURLBuilder(builderURL);
            actionBuilderBean.setApiBuilder(apfAPIBean);
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred in builder", exception);
            actionBuilderBean.setException(exception);
        }
    }
    // Builds the request from explicitly given builder values
    @Override
    public void doBuild(APFActionBuilderBean actionBuilderBean, JSONObject builderValues) throws Exception {
		try {
			
			// No database lookup happens here, so the URL keys, endpoint and parameter rows stay
			// unset.
			APFAPIURLBean builderURL = new APFAPIURLBean();
			builderURL.setAbsoluteURL(builderValues.getString("ABSOLUTE_URL"));
			builderURL.setMethod(builderValues.getString("METHOD"));
			// getString throws when SCOPES is absent, so this path needs ABSOLUTE_URL, METHOD and
			// SCOPES to be present.
			builderURL.loadScopes(builderValues.getString("SCOPES"));

			if (builderValues.has("CREDENTIAL_LINK_NAME")) {
				// Query parameters are flattened into alternating name and value entries. For
				// example, {"a":"1","b":"2"} becomes ["a","1","b","2"], in the JSON's key order.
				ArrayList<String> queryParams = new ArrayList<>();
				JSONObject queryParamsObject = builderValues.getJSONObject("QUERY_PARAMS");
				for (String key : queryParamsObject.keySet()) {
					queryParams.add(key);
					queryParams.add(queryParamsObject.getString(key));
				}

				APFAPIBean apiBuilder = new APFAPIBean(
						APFCommonUtil.convertJSONToHashMap((JSONObject) builderValues.get("HEADER_VALUES")),
						queryParams.toArray(new String[0]),
						APFCommonUtil.convertJSONToHashMap((JSONObject) builderValues.get("BODY_CONTENT")));
				apiBuilder.appendHeaders(APFCredentialModuleHandler.getAuthorizationHeaderMap(
						builderValues.getString("CREDENTIAL_LINK_NAME"), apiBuilder, builderURL));
				// The credential id is derived from the link name, so later steps see the
				// credential that signed this request.
				actionBuilderBean.getActionInput().setCredentialId(APFCredentialUtil.getAuthCredentialId(builderValues.getString("CREDENTIAL_LINK_NAME")));
				actionBuilderBean.setApiBuilder(apiBuilder);
			} else {
				// A missing link name is raised here and caught below, so the URL builder is never
				// set on that path.
				throw new NullPointerException("No credential Link name found in builder values");
			}
			actionBuilderBean.setURLBuilder(builderURL);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in builder",e);
			actionBuilderBean.setException(e);
		}
	}
    
	/**
     * Builds API URL from cached configuration
     * 
     * @param APFActionBuilderBean
     */
    @SuppressWarnings("unchecked")
    @Override
    public void reBuild(APFActionBuilderBean actionBuilderBean) throws Exception {
        try {
            APFActionInput actionInput = actionBuilderBean.getActionInput();
            // The cache key is "BUILDER_CONFIG_" followed by the executable action id. When
            // nothing is cached, the method sets nothing and records no exception, so the builder
            // bean stays as it was.
            HashMap<Object, Object> builderConfig = (HashMap<Object, Object>) CacheUtil.deSerializeObject(APFCacheStorageUtil.get("BUILDER_CONFIG_" + actionInput.getExecutableActionId()));
            if (builderConfig != null) {
                APFAPIBean apfAPIBean = new APFAPIBean((HashMap<Object, Object>) builderConfig.get("HEADERS"), (String[]) builderConfig.get("QUERY_PARAMS"), (HashMap<Object, Object>) builderConfig.get("BODY"));

                // The URL is loaded from the database for its other fields, then its absolute URL
                // and method are replaced by the cached values. No placeholder substitution runs
                // on this path.
                APFAPIURLBean builderURL = new APFAPIURLBean(actionInput.getURLId()).build();
                builderURL.setAbsoluteURL((String) builderConfig.get("ABSOLUTE_URL"));
                builderURL.setMethod((String) builderConfig.get("METHOD"));
                JSONObject urlKeys = APFCredentialUtil.getURLKeys(actionInput.getCredentialId(), actionInput.getAppConfigId());
                // Passes the credential id already on the input instead of resolving a
                // BaseCredential as doBuild does.
                apfAPIBean.appendHeaders(APFCredentialModuleHandler.getAuthorizationHeaderMap(actionInput, actionInput.getCredentialId(), null, urlKeys, apfAPIBean, builderURL));
                actionBuilderBean.setApiBuilder(apfAPIBean);
                actionBuilderBean.setURLBuilder(builderURL);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in builder", e);
            actionBuilderBean.setException(e);
        }
    }

}
