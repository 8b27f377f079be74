package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Turns a credential into the authorization headers of a request. The URL's authorization headers
 * (APFAPIURLParams of PARAM_TYPE 1500) name the header and its value, in which {AUTH_TOKEN} and any
 * other {KEY} of the credential details are filled in; without them the token goes in an
 * "Authorization" header (Bearer for OAuth 2, Basic otherwise). Subclasses change how the details
 * and the token are made.
 */
public class APFBaseCredentialProcessor {

    protected final Row appAuthCredentialTypeRow;

    public APFBaseCredentialProcessor(Row appAuthCredentialTypeRow) {
        this.appAuthCredentialTypeRow = appAuthCredentialTypeRow;
    }

    /** The connection details a request works with; the base takes them as they are. */
    public JSONObject preProcess(JSONObject credentialObject) {
        return credentialObject;
    }

    /** Adds the credential's fields the details do not already hold. */
    public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject) {
        JSONObject credentialJson = credential.credentialJson(Boolean.FALSE);
        for (String key : credentialJson.keySet()) {
            // Values already in the connection details win over the credential's own fields of the
            // same name.
            if (!credentialObject.has(key)) {
                credentialObject.put(key, credentialJson.get(key));
            }
        }
        return preProcess(credentialObject);
    }

    /** The access token of an OAuth 2 credential, the Base64 "user:password" of a basic one, else AUTH_TOKEN. */
    public String getAuthorizationToken(BaseCredential credential, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) {
        if (credential instanceof Oauth2Credentials) {
            return ((Oauth2Credentials) credential).getAccessToken();
        }
        // The details are copied first, so preProcess never changes the caller's connectionProps.
        JSONObject details = preProcess(credential, connectionProps == null ? new JSONObject() : new JSONObject(connectionProps.toString()));
        // USERNAME and PASSWORD must both be present. With only one of them, AUTH_TOKEN is used,
        // and the result is null when that is missing too.
        if (details.has("USERNAME") && details.has("PASSWORD")) {
            return APFCredentialUtil.getBase64EncodedToken(details.getString("USERNAME"), details.getString("PASSWORD"));
        }
        return details.optString("AUTH_TOKEN", null);
    }

    public HashMap<Object, Object> getAuthorizationHeaderMap(BaseCredential credential, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) throws DataAccessException {
        JSONObject details = preProcess(credential, connectionProps == null ? new JSONObject() : new JSONObject(connectionProps.toString()));
        // The details already hold the credential fields, so the base preProcess run inside adds
        // nothing new.
        String token = getAuthorizationToken(credential, details, apiBean, apiUrlBean);
        // The placeholder {AUTH_TOKEN} becomes empty text when there is no token, not "null". The
        // local token stays null for the fallback check below.
        details.put("AUTH_TOKEN", token == null ? "" : token);
        HashMap<Object, Object> headers = new HashMap<>();
        DataObject paramsDO = apiUrlBean == null ? null : apiUrlBean.getParamsDO();
        Iterator<Row> paramRows = paramsDO == null ? null : paramsDO.getRows("APFAPIURLParams");
        while (paramRows != null && paramRows.hasNext()) {
            Row paramRow = paramRows.next();
            Object type = paramRow.get("PARAM_TYPE");
            // The trimmed text is compared, so a PARAM_TYPE stored as a number or as a padded
            // string both match.
            if (type != null && APFAMCommonUtil.AUTH_HEADERS.toString().equals(type.toString().trim())) {
                String value = String.valueOf(paramRow.get("PARAM_VALUE"));
                // Every detail key is tried as a placeholder. For example, "Bearer {AUTH_TOKEN}"
                // with AUTH_TOKEN "abc" gives "Bearer abc". A placeholder with no matching key
                // stays as written.
                for (String key : details.keySet()) {
                    value = value.replace("{" + key + "}", String.valueOf(details.get(key)));
                }
                headers.put(paramRow.get("PARAM_NAME"), value);
            }
        }
        // The default header is used only when no URL header was configured. A token that already
        // contains a space, such as "Bearer abc", is sent as the whole value.
        if (headers.isEmpty() && token != null) {
            headers.put("Authorization", token.contains(" ") ? token : (credential instanceof Oauth2Credentials ? "Bearer " : "Basic ") + token);
        }
        return headers;
    }

    /** After a credential action: a failed run is reported as an authorization failure. */
    public void postProcess(BaseCredential credential, JSONObject authProps, APFActionResult actionResult) throws APFAuthException {
        // Only an Exception held as the result counts as a failure, and its message becomes the
        // key.
        if (actionResult.getResult() instanceof Exception) {
            throw new APFAuthException(((Exception) actionResult.getResult()).getMessage());
        }
    }
}
