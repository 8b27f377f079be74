package com.calvodex.o365.server.configuration;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Azure AD side of a tenant's set-up, through Microsoft Graph at the environment's endpoint:
 * checking the product's application and service account, the tenant's domains and id, the
 * application's reply URLs and its directory roles. The settings (client_id, reply_urls,
 * app_scope_and_roles, account_role_templates) are those of the AAD configuration file
 * (customized, else default, else the one shipped with the server).
 */
public class AzureADTenantConfiguration {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static JSONObject configProps;

	public static synchronized JSONObject getConfigProps() throws Exception {
		if (configProps == null) {
			CustomOptionsHandler.CustomOptionFiles file = CustomOptionsHandler.CustomOptionFiles.AAD_CONFIGURATION;
			for (String path : new String[]{file.getCustomizableFilePath(), file.getDefaultFilePath()}) {
				if (configProps == null && new File(path).isFile()) {
					configProps = new JSONObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
				}
			}
			if (configProps == null) {
				try (InputStream in = AzureADTenantConfiguration.class.getClassLoader().getResourceAsStream("conf/AADConfiguration.json")) {
					configProps = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
				}
			}
		}
		return configProps;
	}

	/** Reads the configuration again on next use (after the admin changed it). */
	public static synchronized void resetConfigProps() {
		configProps = null;
	}

	private static JSONObject call(String url, String token, String method, String payload) throws Exception {
		HttpResponse response = RequestHandler.makeRequest(url, token, method, payload, null, null);
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		int code = response.getStatusLine().getStatusCode();
		JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
		if (code >= 300) {
			logger.log(Level.INFO, "Graph {0} {1} answered {2}: {3}", new Object[]{method, url, code, body});
			json.put("HTTP_STATUS", code);
		}
		return json;
	}

	/** The application's Graph token (GRAPH_TOKEN), with its certificate when it has no secret, or the ERROR_CODE of getting it. */
	public static JSONObject validateAzureApp(String tenant, String appId, String appObjectId, String appSecret, String environmentName, String certificate, String certificatePassword, boolean isUserConsent) throws Exception {
		Environment environment = Environment.getEnvironmentName(environmentName);
		JSONObject token = appSecret == null && certificate != null ? new CBAAppCredential(tenant, appId, certificate, certificatePassword, environment).requestToken(environment.msGraph())
				: TokenVendor.getAppToken(tenant, appId, appSecret, environment.msGraph(), environmentName);
		JSONObject status = new JSONObject();
		if (token.has("ERROR_CODE")) {
			status.put("ERROR_CODE", token.get("ERROR_CODE"));
			status.put("HAS_CERT_ERROR", appSecret == null && certificate != null);
		} else {
			status.put("GRAPH_TOKEN", token);
		}
		return status;
	}

	/** The service account's token for the product's public client (client_id), or its ERROR_CODE. */
	public static JSONObject authenticateUser(String userName, String password, String environmentName, String tenant) throws Exception {
		Environment environment = Environment.getEnvironmentName(environmentName);
		return TokenVendor.getUserToken(getConfigProps().optString("client_id", null), null, tenant, userName, password, environment.msGraph(), environment);
	}

	public static JSONArray getDomains(String token, String environmentName) throws Exception {
		return call(Environment.getEnvironmentName(environmentName).msGraph() + "v1.0/domains", token, "GET", null).optJSONArray("value");
	}

	public static String getTenantIdFromGraph(String token, String environmentName) throws Exception {
		JSONArray organization = call(Environment.getEnvironmentName(environmentName).msGraph() + "v1.0/organization", token, "GET", null).optJSONArray("value");
		return organization == null || organization.isEmpty() ? null : organization.getJSONObject(0).optString("id", null);
	}

	/** The reply URLs of the product's application for the environment (reply_urls, by environment or for all). */
	public static JSONArray getReplyURLs(String environmentName) throws Exception {
		Object urls = getConfigProps().opt("reply_urls");
		if (urls instanceof JSONObject) {
			return ((JSONObject) urls).optJSONArray(environmentName) != null ? ((JSONObject) urls).getJSONArray(environmentName) : new JSONArray();
		}
		return urls instanceof JSONArray ? (JSONArray) urls : new JSONArray();
	}

	public static void patchReplyURLS(Environment environment, String token, String appObjectId, JSONArray replyURLs) throws Exception {
		JSONObject payload = new JSONObject().put("web", new JSONObject().put("redirectUris", replyURLs));
		call(environment.msGraph() + "v1.0/applications/" + appObjectId, token, "PATCH", payload.toString());
	}

	public static String getServicePrincipalID(String appId, String token, String baseUrl) throws Exception {
		JSONArray principals = call(baseUrl + "v1.0/servicePrincipals?$filter=appId%20eq%20'" + appId + "'", token, "GET", null).optJSONArray("value");
		return principals == null || principals.isEmpty() ? null : principals.getJSONObject(0).optString("id", null);
	}

	public static JSONArray getDirectoryRoles(String token, String endpoint) throws Exception {
		return call(endpoint + "v1.0/directoryRoles", token, "GET", null).optJSONArray("value");
	}

	/** Activates the directory role of the template in the tenant. */
	public static void warmUpRole(String token, String endpoint, String roleTemplateId) throws Exception {
		call(endpoint + "v1.0/directoryRoles", token, "POST", new JSONObject().put("roleTemplateId", roleTemplateId).toString());
	}

	/** Adds the member (odataId) to the directory role of each template; the templates done. */
	public static JSONArray updateRolesByTemplates(String token, String baseUrl, String odataId, JSONArray roleTemplateIds) throws Exception {
		Map<String, String> templateVsRole = new HashMap<>();
		JSONArray roles = getDirectoryRoles(token, baseUrl);
		for (int i = 0; roles != null && i < roles.length(); i++) {
			templateVsRole.put(roles.getJSONObject(i).optString("roleTemplateId"), roles.getJSONObject(i).optString("id"));
		}
		JSONArray updated = new JSONArray();
		for (int i = 0; i < roleTemplateIds.length(); i++) {
			String roleId = templateVsRole.get(roleTemplateIds.getString(i));
			if (roleId != null && !call(baseUrl + "v1.0/directoryRoles/" + roleId + "/members/$ref", token, "POST", new JSONObject().put("@odata.id", odataId).toString()).has("HTTP_STATUS")) {
				updated.put(roleTemplateIds.getString(i));
			}
		}
		return updated;
	}
}
