/*
 * Carries out credential operations as HTTP calls: OAuth2 token renewal, issue, introspection,
 * revocation and validation, key and basic credential checks, and two-factor login steps. The
 * OAuth2 methods build a JSON of auth properties and either store it under AUTH_PROPS in the
 * action input's URL values or, for introspection, hand it to APFCredentialModuleHandler. They
 * then run getHttpResult, which executes the action through APFExecutionService and lets a
 * credential processor post-process the result with those same properties. The two TFA methods
 * instead build the request body themselves and call HttpUtil directly. Action inputs and URL
 * beans arrive as Object and are cast to the APF types.
 */
package com.calvodex.wsmfw.apf.integration.connection.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.APFExecutionService;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseCredentialExecutionImpl implements CredentialExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(APFBaseCredentialExecutionImpl.class.toString());

    private static final String INTROSPECT_ACTION = "INTROSPECT";

    private static final String INTROSPECT_TOKEN_URL = "INTROSPECT_TOKEN_URL";

    /**
     * Writes the refresh token, client key and secret, username and password into the caller's
     * additionalProps object itself, then stores that object as AUTH_PROPS. The token endpoint's
     * reply is returned parsed as a JSON object.
     */
    public JSONObject renewOAuthToken(Object actionInputObject, Oauth2Credentials oauth2Credentials, JSONObject additionalProps) throws Exception {
        APFActionInput actionInput = (APFActionInput) actionInputObject;
        additionalProps.put("REFRESH_TOKEN", oauth2Credentials.getRefreshToken());
        additionalProps.put("CLIENT_ID", oauth2Credentials.getClientKey());
        additionalProps.put("CLIENT_SECRET", oauth2Credentials.getSecretKey());
        additionalProps.put("USERNAME", oauth2Credentials.getUsername());
        additionalProps.put("PASSWORD", oauth2Credentials.getPassword());

        HashMap<Object, Object> urlValues = actionInput.getURLValues();
        urlValues.put("AUTH_PROPS", additionalProps);

        HttpUtil.HttpResult result = getHttpResult(actionInput);
        return result.getContentAsJSONObject();
    }

    public JSONObject introspectOAuthToken(Oauth2Credentials oauth2Credentials, JSONObject credentialProps) throws Exception {
        // Copies credentialProps through its JSON text so the added token and client fields leave
        // the caller's object unchanged. The action input is built by the module handler for the
        // INTROSPECT action and the INTROSPECT_TOKEN_URL key rather than supplied by the caller.
        JSONObject authProps = new JSONObject(credentialProps.toString());
        authProps.put("ACCESS_TOKEN", oauth2Credentials.getAccessToken());
        authProps.put("CLIENT_ID", oauth2Credentials.getClientKey());
        authProps.put("CLIENT_SECRET", oauth2Credentials.getSecretKey());

        APFActionInput actionInput = APFCredentialModuleHandler.getActionInput(INTROSPECT_ACTION, INTROSPECT_TOKEN_URL, null, authProps, Boolean.TRUE, Boolean.TRUE);
        HttpUtil.HttpResult result = getHttpResult(actionInput);
        return result.getContentAsJSONObject();
    }

    public HttpUtil.HttpResult validateOAuth2Credentials(Object actionInputObject, Oauth2Credentials oauth2Credentials, JSONObject additionalProps) throws Exception {

        APFActionInput actionInput = (APFActionInput) actionInputObject;

        // Starts from the credential's own JSON (credentialJson called with FALSE), adds the
        // client id and secret, then combines it with additionalProps through JSONUtil.mergeJSON
        // before it becomes AUTH_PROPS. The raw HTTP result is returned unparsed.
        JSONObject authProps = oauth2Credentials.credentialJson(Boolean.FALSE);
        authProps.put("CLIENT_ID", oauth2Credentials.getClientKey());
        authProps.put("CLIENT_SECRET", oauth2Credentials.getSecretKey());
        JSONUtil.mergeJSON(additionalProps, authProps, Boolean.FALSE);

        HashMap<Object, Object> urlValues = actionInput.getURLValues();
        urlValues.put("AUTH_PROPS", authProps);

        return getHttpResult(actionInput);
    }

    public JSONObject getOAuthToken(Object actionInputObject, Oauth2Credentials oauth2Credential, JSONObject credentialProps) throws Exception {

        APFActionInput actionInput = (APFActionInput) actionInputObject;

        // With an AUTH_DETAILS entry, authProps is a copy of it. Without one, authProps is
        // credentialProps itself, so the merge, the AUTH_DETAILS removal and the CLIENT_ID and
        // CLIENT_SECRET writes below also change the caller's object.
        JSONObject authProps = credentialProps.has("AUTH_DETAILS") ? new JSONObject(credentialProps.getJSONObject("AUTH_DETAILS").toString()) : credentialProps;
        JSONUtil.mergeJSON(credentialProps, authProps, Boolean.FALSE);
        authProps.remove("AUTH_DETAILS");
        // CLIENT_KEY and SECRET_KEY in credentialProps take precedence over the stored credential.
        // For {"AUTH_DETAILS":{"scope":"x"},"CLIENT_KEY":"k"}, authProps starts as {"scope":"x"},
        // CLIENT_ID becomes "k", and CLIENT_SECRET comes from oauth2Credential.getSecretKey().
        authProps.put("CLIENT_ID", credentialProps.has("CLIENT_KEY") ? credentialProps.get("CLIENT_KEY") : oauth2Credential.getClientKey());
        authProps.put("CLIENT_SECRET", credentialProps.has("SECRET_KEY") ? credentialProps.get("SECRET_KEY") : oauth2Credential.getSecretKey());

        HashMap<Object, Object> urlValues = actionInput.getURLValues();
        urlValues.put("AUTH_PROPS", authProps);

        HttpUtil.HttpResult result = getHttpResult(actionInput);
        return result.getContentAsJSONObject();
    }

    /**
     * The credentials and additionalProps are not used, and the action input is run as already
     * built. The same holds for validateBasicCredential.
     */
    public HttpUtil.HttpResult validateKeyCredential(Object actionInput, KeyBasedCredentials keyBasedCredentials, JSONObject additionalProps) throws Exception {
        return getHttpResult((APFActionInput) actionInput);
    }

    public HttpUtil.HttpResult validateBasicCredential(Object actionInput, BasicCredentials basicCredentials, JSONObject additionalProps) throws Exception {
        return getHttpResult((APFActionInput) actionInput);
    }

    public HttpUtil.HttpResult revokeOAuthToken(Object actionInputObject, Oauth2Credentials oauth2Credentials, JSONObject additionalProps) throws Exception {
        APFActionInput actionInput = (APFActionInput) actionInputObject;

        JSONObject authProps = oauth2Credentials.credentialJson(Boolean.FALSE);
        // The refresh token, not the access token, is sent as TOKEN for revocation.
        authProps.put("TOKEN", oauth2Credentials.getRefreshToken());
        JSONUtil.mergeJSON(additionalProps, authProps, Boolean.FALSE);

        HashMap<Object, Object> urlValues = actionInput.getURLValues();
        urlValues.put("AUTH_PROPS", authProps);
        return getHttpResult(actionInput);
    }

    public HttpUtil.HttpResult executeCredentialTFARequest(Object urlBuilder, JSONObject additionalProps) throws Exception {
        Row authCredentialTypeRow = APFCredentialUtil.getAppAuthCredentialsRow(additionalProps.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"));
        // The processor class is named in the credential type row's CREDENTIAL_PROCESSOR_IMPL
        // column and needs a public constructor taking a Row. preProcess runs on additionalProps
        // before USERNAME and PASSWORD are read from it.
        APFBaseCredentialProcessor apfCredentialAuthProcessor = (APFBaseCredentialProcessor) Class.forName(authCredentialTypeRow.get("CREDENTIAL_PROCESSOR_IMPL").toString()).getConstructor(Row.class).newInstance(authCredentialTypeRow);
        apfCredentialAuthProcessor.preProcess(additionalProps);

        APFAPIURLBean authUrlBuilder = (APFAPIURLBean) urlBuilder;
        APFAPIBean apiBuilder = new APFAPIBean(authUrlBuilder, APFCommonUtil.convertJSONToHashMap(additionalProps));
        // The login body holds username, password and auth_type local_authentication. getString
        // throws a JSONException when USERNAME or PASSWORD is absent. The request goes straight to
        // HttpUtil as JSON and never passes through the executor's Content-Type switch.
        apiBuilder.setBodyContent(APFCommonUtil.convertJSONToHashMap(new JSONObject().put("username", additionalProps.getString("USERNAME")).put("password", additionalProps.getString("PASSWORD")).put("auth_type", "local_authentication")));

        return HttpUtil.processHttpRequest(authUrlBuilder.getAbsoluteURL(), authUrlBuilder.getMethod(),
                new JSONObject(apiBuilder.getHeaders()), apiBuilder.getBodyContentAsJSON(), ((APFAPIURLBean) urlBuilder).getTimeout());
    }

    public HttpUtil.HttpResult validateTFAResponseForCredential(Object urlBuilder, JSONObject additionalProps) throws Exception {

        APFAPIURLBean authUrlBuilder = (APFAPIURLBean) urlBuilder;
        APFAPIBean apiBuilder = new APFAPIBean(authUrlBuilder, APFCommonUtil.convertJSONToHashMap(additionalProps));
        // The verification body carries the lowercase uid key and OTP from additionalProps, with
        // rememberme_enabled always true. Unlike the first TFA step, no credential processor's
        // preProcess runs here.
        apiBuilder.setBodyContent(APFCommonUtil.convertJSONToHashMap(new JSONObject().put("uid", additionalProps.getString("uid")).put("otp", additionalProps.getString("OTP")).put("rememberme_enabled", Boolean.TRUE)));

        return HttpUtil.processHttpRequest(authUrlBuilder.getAbsoluteURL(), authUrlBuilder.getMethod(),
                new JSONObject(apiBuilder.getHeaders()), apiBuilder.getBodyContentAsJSON(), authUrlBuilder.getTimeout());
    }

    public void initProductCredentialSchedule(Long jobId) {

    }

    public void addCredentialRotationJob() {
        try {
            // Delegates to the implementation registered under APF_APPLICATIONS. Any exception is
            // logged at SEVERE and not rethrown, so callers are not told of a failure.
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            applicationsImpl.addCredentialRotationJob();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while adding rotational job for credential :: ", e);
        }
    }

    /**
     * The action result's payload is cast to HttpResult, so this relies on fetchObject having
     * stored one there.
     */
    private HttpUtil.HttpResult getHttpResult(APFActionInput actionInput) throws Exception {
        APFActionResult actionResult = new APFActionResult();
        executeAction(actionInput, actionResult);
        return (HttpUtil.HttpResult) actionResult.getResult();
    }

    private void executeAction(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
        HashMap<Object, Object> connectionDetailsMap = actionInput.getURLValues();
        // The URL-values map is taken before this call, and CREDENTIAL_PROCESSOR and AUTH_PROPS
        // are read from it afterwards.
        APFExecutionService.fetchObject(actionInput, actionResult);

        APFBaseCredentialProcessor credentialProcessor = (APFBaseCredentialProcessor) connectionDetailsMap.get("CREDENTIAL_PROCESSOR");

        // Without a stored processor, a base processor built with a null row does the
        // post-processing. It receives the base credential, AUTH_PROPS cast to JSONObject, and the
        // filled result.
        if (credentialProcessor == null) {
            credentialProcessor = new APFBaseCredentialProcessor(null);
        }

        credentialProcessor.postProcess(actionInput.getBaseCredential(), ((JSONObject) connectionDetailsMap.get("AUTH_PROPS")), actionResult);
    }

}
