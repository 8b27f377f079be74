// Stand-in for the maker's credential framework: OAuth 2 credentials, with the authorization-code flow (authorization URL with a stored state, code exchanged at TOKEN_URL) and refresh-token renewal.
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Oath2CredentialHandler extends BaseCredentialHandler {

    public Oath2CredentialHandler() {
        super("OAUTH2");
    }

    @Override
    protected String[] getRequiredKeys() {
        return new String[] {"CLIENT_KEY"};
    }

    public static Row getStateRow(String state) throws Exception {
        return CommonUtil.getPersistence().get("ADSOAuthStates", new Criteria(Column.getColumn("ADSOAuthStates", "STATE"), state, 0)).getFirstRow("ADSOAuthStates");
    }

    public JSONObject getAuthorizationInfo(JSONObject details, String[] queryParams, String consumerName, JSONObject tokenDetails) throws Exception {
        return getAuthorizationInfo(details, queryParams, consumerName, new JSONArray(), tokenDetails);
    }

    /**
     * Stores the details under a new state and returns the authorization URL (AUTHORIZATION_URL with
     * the code-flow parameters and the given query params) with that state.
     */
    public JSONObject getAuthorizationInfo(JSONObject details, String[] queryParams, String consumerName, JSONArray scopes, JSONObject tokenDetails) throws Exception {
        String state = details.optString("STATE", UUID.randomUUID().toString());
        JSONObject authDetails = new JSONObject(details.toString());
        authDetails.put("CONSUMER_NAME", consumerName);
        for (String key : tokenDetails.keySet()) {
            authDetails.put(key, tokenDetails.get(key));
        }
        Persistence persistence = CommonUtil.getPersistence();
        DataObject stateDO = persistence.constructDataObject();
        Row stateRow = new Row("ADSOAuthStates");
        stateRow.set("STATE", state);
        stateRow.set("AUTH_DETAILS", authDetails.toString());
        stateRow.set("CREATED_TIME", System.currentTimeMillis());
        stateDO.addRow(stateRow);
        persistence.add(stateDO);

        List<String> params = new ArrayList<>();
        String clientId = tokenDetails.optString("CLIENT_KEY", details.optString("CLIENT_KEY", details.optString("CLIENT_ID")));
        String[] fixed = {"response_type", "code", "client_id", clientId, "redirect_uri", details.optString("REDIRECT_URI"), "state", state};
        for (String value : fixed) {
            params.add(value);
        }
        List<String> scopeList = new ArrayList<>();
        for (int i = 0; i < scopes.length(); i++) {
            scopeList.add(scopes.getString(i));
        }
        if (!scopeList.isEmpty()) {
            params.add("scope");
            params.add(String.join(" ", scopeList));
        }
        if (queryParams != null) {
            for (String value : queryParams) {
                params.add(value);
            }
        }
        String url = HttpUtil.constructUrl(details.getString("AUTHORIZATION_URL"), params.toArray(new String[0]));
        return new JSONObject().put("AUTHORIZATION_URL", url).put("STATE", state);
    }

    /** Exchanges the code of an authorized state for tokens and stores them; -1 when none came back. */
    public Long fetchAndUpdateTokenFromAuthCode(JSONObject request, String moduleName) throws Exception {
        JSONObject authDetails = request.getJSONObject("AUTH_DETAILS");
        JSONObject tokens = requestToken(authDetails.getString("TOKEN_URL"), "grant_type", "authorization_code", "code", request.getString("code"),
                "redirect_uri", authDetails.optString("REDIRECT_URI"), "client_id", authDetails.optString("CLIENT_KEY"), "client_secret", authDetails.optString("SECRET_KEY"));
        if (!tokens.has("access_token")) {
            return -1L;
        }
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSOAuthStates", "STATE"), request.getString("state"), 0));
        JSONObject data = new JSONObject(authDetails.toString());
        putTokens(data, tokens);
        if (authDetails.has("AUTH_CREDENTIAL_ID")) {
            long credentialId = authDetails.getLong("AUTH_CREDENTIAL_ID");
            return CredentialHandler.updateCredentialEntry(credentialId, data, false, moduleName, null, false) ? credentialId : -1L;
        }
        Long credentialId = CredentialHandler.createNewCredentialEntry("OAUTH2", data, -1L, moduleName, false);
        return credentialId == null ? -1L : credentialId;
    }

    /** Gets a new access token with the refresh token (or the client credentials) and stores it. */
    public boolean renew(Oauth2Credentials credential) throws Exception {
        JSONObject data = credential.credentialJson(Boolean.FALSE);
        if (!data.has("TOKEN_URL")) {
            return false;
        }
        JSONObject tokens = credential.getRefreshToken() != null
                ? requestToken(data.getString("TOKEN_URL"), "grant_type", "refresh_token", "refresh_token", credential.getRefreshToken(), "client_id", credential.getClientKey(), "client_secret", credential.getSecretKey())
                : requestToken(data.getString("TOKEN_URL"), "grant_type", "client_credentials", "client_id", credential.getClientKey(), "client_secret", credential.getSecretKey());
        if (!tokens.has("access_token")) {
            return false;
        }
        putTokens(data, tokens);
        return CredentialHandler.updateCredentialEntry(credential.getAuthCredentialId(), data, false, null, null, false);
    }

    private static void putTokens(JSONObject data, JSONObject tokens) {
        data.put("ACCESS_TOKEN", tokens.getString("access_token"));
        if (tokens.has("refresh_token")) {
            data.put("REFRESH_TOKEN", tokens.getString("refresh_token"));
        }
        if (tokens.has("expires_in")) {
            data.put("EXPIRY_TIME", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L);
        }
    }

    private static JSONObject requestToken(String tokenUrl, String... form) throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < form.length; i += 2) {
            if (form[i + 1] != null) {
                pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
            }
        }
        HttpPost post = new HttpPost(tokenUrl);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        post.setHeader("Accept", "application/json");
        HttpUtil.HttpResult result = HttpUtil.getHttpResponse(post, null);
        return result.isSuccess() ? result.getContentAsJSONObject() : new JSONObject();
    }
}
