/*
 * Provides the helpers that build and send REST calls for the server and turn each response into a
 * flat result object. getRestAPIRequest reads a stored API definition from the database: base URL,
 * path, HTTP method, headers, query parameters and which credential signs it. It returns a
 * RestAPIRequest, and getNewRestAPIService then wraps that request in a Retrofit service built on
 * a shared OkHttp client. The makeRestCall and makeRequest overloads send a request, retry once on
 * a rejected token, and pass the body or error to updateResult. That method writes IS_ERROR and
 * MESSAGE into the caller's result. The remaining helpers decode JWT payloads, poll until
 * permissions or roles appear in fresh tokens, and check which cmdlets an endpoint exports.
 */
package com.calvodex.o365.server.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.msrestapi.token.UserCredential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAPIUtil {
	static Logger LOGGER = Logger.getLogger("O365Logger");

	/**
	 * Values stored in REST_API_URL_TYPE that choose the credential in getRestAPIRequest.
	 * USER_TOKEN_URL and USER_TOKEN_EXO_APP share the value 3, so both go to the EXO branch there.
	 */
	public static final int APPLICATION_TOKEN_URL = 1;
	public static final int APPLICATION_CERT_TOKEN_URL = 4;
	public static final int USER_TOKEN_URL = 3;
	public static final int USER_TOKEN_DEFAULT_URL = 2;
	public static final int USER_TOKEN_EXO_APP = 3;

	/**
	 * Maps a URL type to a credential class name: type 2 gives the user-token class, and type 1 or
	 * any other value gives the application-token class.
	 */
	@Deprecated
	private static String getTokenClassName(int urlType){
		String  tokenClassName;
		switch(urlType){
			case APPLICATION_TOKEN_URL :
				tokenClassName = "com.calvodex.o365.server.msrestapi.WrappedApplicationTokenCredential";
				break;
			case USER_TOKEN_DEFAULT_URL :
				tokenClassName = "com.calvodex.o365.server.msrestapi.WrappedUserTokenCredentials";
				break;
			default:
				tokenClassName = "com.calvodex.o365.server.msrestapi.WrappedApplicationTokenCredential";
		}
		return tokenClassName;
	}

	public static RestAPIRequest getRestAPIRequest(Long apiId) throws Exception {
		return getRestAPIRequest(apiId, null, null);
	}

	public static RestAPIRequest getRestAPIRequest(String apiName) throws Exception {
		return getRestAPIRequest(null, apiName, null);
	}

	public static RestAPIRequest getRestAPIRequest(Long apiId, Long accountId) throws Exception {
		return getRestAPIRequest(apiId, null, accountId);
	}

	public static RestAPIRequest getRestAPIRequest(String apiName, Long accountId) throws Exception {
		return getRestAPIRequest(null, apiName, accountId);
	}
	
    /**
     * Either apiId or apiName selects the path row, and apiId wins when both are given. accountId
     * picks the credential and the account's environment. Returns null when no path row matches.
     */
    public static RestAPIRequest getRestAPIRequest(Long apiId, String apiName, Long accountId) throws Exception {
        // Left joins keep a path row that has no common params or path params, so those iterators
        // simply come back empty.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365RestAPIURLPaths"));
        sq.addJoin(new Join("O365RestAPIURLPaths", "O365RestAPIURLs", new String[] {"REST_API_URL_ID"}, new String[] {"REST_API_URL_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365RestAPIURLs", "O365RestAPIURLCommonParams", new String[] {"REST_API_URL_ID"}, new String[] {"REST_API_URL_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365RestAPIURLPaths", "O365RestAPIURLPathParams", new String[] {"REST_API_URL_PATH_ID"}, new String[] {"REST_API_URL_PATH_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria c = null;
        if (apiId != null) {
        	c = new Criteria(Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), apiId, QueryConstants.EQUAL);	
        } else {
        	c = new Criteria(Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_NAME"), apiName, QueryConstants.EQUAL);
        }
        sq.setCriteria(c);
        // One query returns the path, its base URL and every param row, so all later reads come
        // from this DataObject.
        DataObject dO = CommonUtil.getPersistenceLite().get(sq);
        RestAPIRequest request = null;
        if (!dO.isEmpty()) {
        	Row baseRow = dO.getFirstRow("O365RestAPIURLs");
        	Row pathRow = dO.getFirstRow("O365RestAPIURLPaths");
        	String baseUrl = (String) baseRow.get("REST_API_URL_ENDPOINT");
        	String path = (String) pathRow.get("REST_API_URL_PATH");
        	String url = (String) baseRow.get("REST_API_URL");
        	String httpMethod = (String) pathRow.get("REST_API_URL_PATH_METHOD");
        	// Seperate valid QUERY String from URL
        	if (path.contains("?")) {
        		// Splits at the first '?'. For example, "users?$top=5&$select=id" gives path
        		// "users" and the queries $top=5 and $select=id.
        		String paramString = path.substring(path.indexOf("?") + 1);
        		path = path.substring(0, path.indexOf("?"));
        		request = new RestAPIRequest(baseUrl, url, path);
				// Each pair must contain '=', because indexOf would return -1 and substring would
				// throw. A value keeps any later '=': "a=b=c" sets a to "b=c".
				String[] params = paramString.split("&");
				for (String param : params) {
					request.setQuery(param.substring(0, param.indexOf("=")), param.substring(param.indexOf("=")+1));
				}
        	} else {
        		request = new RestAPIRequest(baseUrl, url, path);
        	}
			// Without an accountId no token class is set, so callers must supply the token
			// themselves.
			if (accountId != null) {
				// REST_API_URL_TYPE is unboxed for the comparisons below, so the row must hold a
				// value.
				Long urlType = (Long)baseRow.get("REST_API_URL_TYPE");
				if(urlType == APPLICATION_TOKEN_URL){
					AppCredential appCredential = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
					request.setTokenClass(appCredential);
				}else if (urlType == USER_TOKEN_DEFAULT_URL){
					UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountId), "1b730954-1685-4b74-9bfd-dac224a7b894");
					request.setTokenClass(userCredential);
				}else if (urlType == USER_TOKEN_EXO_APP){
					JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
					// The certificate is preferred when the app's roles pass
					// checkAppAccountPermissions or when no service-account USER_NAME is cached.
					boolean useCertificate = MSRestAPIHandler.checkAppAccountPermissions(String.valueOf(restApiDetails.get("APPLICATION_PROPERTIES")), new String[]{"Exchange Administrator"}, new String[]{"dc50a0fb-09a3-484d-be87-e023b12c6440"}) || !restApiDetails.has("USER_NAME");
					// A stored service account is still bypassed when its ACCOUNT_STATUS lists any
					// ACCOUNT_ERRORS. Unparseable status JSON is only logged at FINE and leaves
					// the choice unchanged.
					if (!useCertificate && restApiDetails.has("USER_NAME") && restApiDetails.has("ACCOUNT_STATUS")) {
						try {
							JSONObject accountStatus = new JSONObject(restApiDetails.getString("ACCOUNT_STATUS"));
							if (accountStatus.has("ERRORS") && accountStatus.getJSONObject("ERRORS").has("ACCOUNT_ERRORS") && !accountStatus.getJSONObject("ERRORS").getJSONArray("ACCOUNT_ERRORS").isEmpty()) {
								useCertificate = true;
							}
						} catch (JSONException je) {
							CommonConstants.logger.log(Level.FINE, "O365CredentialProvider:: JSONException!", je);
						}
					}
					// The certificate credential is used only for URL names starting with EXO_API.
					// Every other type-3 URL signs with the service account even when
					// useCertificate is true.
					if (String.valueOf(baseRow.get("REST_API_URL_NAME")).startsWith("EXO_API") && useCertificate) {
						// use Certificate
						CBAAppCredential appCredential = CredentialManager.getCBAAppCredentialFor(restApiDetails);
						request.setTokenClass(appCredential);
					} else {
						// if app has no admin roles, use Service account
						UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountId), "fb78d390-0c51-40cd-8e17-fdbfab77341b");
						request.setTokenClass(userCredential);
					}
				}else if(urlType == APPLICATION_CERT_TOKEN_URL){
					CBAAppCredential cbaAppCredential = CredentialManager.getCBAAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
					request.setTokenClass(cbaAppCredential);
				}else{
					UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
					request.setTokenClass(userCredential);
				}
        	}
        	// The stored method text must match a RestMethod constant exactly, or valueOf throws
        	// IllegalArgumentException.
        	request.setType(RestMethod.valueOf(httpMethod));
        	request.setName((String) baseRow.get("REST_API_URL_NAME"));
        	request.setPathName((String) pathRow.get("REST_API_URL_PATH_NAME"));
        	// A PARAM_TYPE of 1 makes a header and 2 makes a query parameter; other values are
        	// skipped. These are added after the query pairs parsed from the path.
        	Iterator<Row> baseParams = dO.getRows("O365RestAPIURLCommonParams");
        	while (baseParams.hasNext()) {
        		Row q = baseParams.next();
        		if ((Long)q.get("PARAM_TYPE") == 1) {
        			request.setHeader((String)q.get("PARAM_NAME"), (String)q.get("PARAM_VALUE"));
        		} else if ((Long)q.get("PARAM_TYPE") == 2){
        			request.setQuery((String)q.get("PARAM_NAME"), (String)q.get("PARAM_VALUE"));
        		}
        	}
        	// Path-specific params use the same 1/2 rule and are applied after the common ones.
        	Iterator<Row> q = dO.getRows("O365RestAPIURLPathParams");
        	while (q.hasNext()) {
        		Row tmp = q.next();
        		if ((Long)tmp.get("PATH_PARAM_TYPE") == 1) {
        			request.setHeader((String)tmp.get("PATH_PARAM_NAME"), (String)tmp.get("PATH_PARAM_VALUE"));
        		} else if ((Long)tmp.get("PATH_PARAM_TYPE") == 2){
        			request.setQuery((String)tmp.get("PATH_PARAM_NAME"), (String)tmp.get("PATH_PARAM_VALUE"));
        		}
        	}
			// The product proxy is attached here. getNewRestAPIService also falls back to it when
			// the request carries none.
			if(ProductHandler.isProxyConfigured()) {
    			request.setProxy(ProductHandler.getProxySettingsCache());
    		}
			// RESPONSE_TYPE is stored as a Long and narrowed to int for the request.
			request.setResponseType((int)(long)(Long)pathRow.get("RESPONSE_TYPE"));
			JSONObject accountCache = Office365Handler.getAccountsCache(accountId);
			// The endpoint is swapped for its equivalent in the account's AZURE_ENVIRONMENT. A
			// missing value is passed on as null.
			String env = accountCache.optString("AZURE_ENVIRONMENT", null);
			String endpoint = Environment.getEquivalentEndpointFor(env, request.getEndpoint());
			request.setEndpoint(endpoint);
        }
    	return request;
    }

	/**
	 * Sends one plain HttpURLConnection call and returns the body text. The SSL retry counter
	 * starts at 0.
	 */
	public static String makeRestCall(String urlString, String authToken, String reqMethod, String reqContent, JSONObject proxySettings) throws RestAPIException {
		return makeRestCall(urlString, authToken, reqMethod, reqContent, proxySettings, 0);
	}
	
	/**
	 * retryCount counts earlier SSL handshake retries, so with the limit of 3 there are at most
	 * four attempts in all. Every outcome disconnects the connection in finally.
	 */
	public static String makeRestCall(String urlString, String authToken, String reqMethod, String reqContent, JSONObject proxySettings, int retryCount) throws RestAPIException {
		HttpURLConnection con = null;
		int statusCode = 0;
		try{
			URL url = new URL(urlString);
			// proxySettings may be null, which gives a direct connection.
			con = createConnection(url, proxySettings);
			con.setRequestMethod(reqMethod);
			// The bearer token and the JSON Accept and Content-Type headers are set on every call,
			// whatever the method.
			con.setRequestProperty ("authorization", "Bearer " + authToken);
			con.setRequestProperty ("Accept", "application/json");
			con.setRequestProperty ("Content-Type", "application/json");
			// A body is written only when reqContent is non-null. getBytes uses the platform
			// default charset.
			if(reqContent != null){
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(reqContent.getBytes());
				out.close();
			}
			// statusCode is saved before the body is read, so the generic catch can report it. It
			// stays 0 when the failure happens before any response.
			statusCode = con.getResponseCode();
			InputStream is = null;
			// A 4xx status has its body read from the error stream, so client errors come back as
			// text instead of throwing.
			if (statusCode >= 400 && statusCode < 500) {
				is = con.getErrorStream();
			} else {
				is = con.getInputStream();
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuilder response = new StringBuilder();
			// Lines are joined with '\n', so the returned text ends with a newline when the body
			// is non-empty.
			while((line = rd.readLine()) != null){
				response.append(line);
				response.append('\n');
			}
			return response.toString();	
		} catch (SSLHandshakeException ex) {
			try {
				// If certificate fails, retry to check again immediately
				if (CertificateUtil.retrySSLHandshakeException(ex) && retryCount < 3) { // Retry for 3 times
					return makeRestCall(urlString, authToken, reqMethod, reqContent, proxySettings, retryCount+1);
				} else {
					throw new RestAPIException(500, ex.getMessage(), ex);
				}
			} catch (SSLHandshakeException e) {
				throw new RestAPIException(500, ex.getMessage(), ex);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "RestAPIUtil -> makeRestCall() : ", ex);
			throw new RestAPIException(statusCode, ex.getMessage(), ex, urlString);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Opens an HTTP proxy connection when settings are given. SERVER_NAME and PORT are read, and
	 * PORT must be present, since getInt throws otherwise.
	 */
	public static HttpURLConnection createConnection(URL url, JSONObject proxySettings) throws Exception {
		HttpURLConnection con = null;
		if(proxySettings != null) {
			con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null), proxySettings.getInt("PORT"))));
			// Proxy Basic auth is sent only when USER_NAME is set. For example, user "u" and
			// password "p" encode "u:p" as "dTpw".
			if (proxySettings.optString("USER_NAME", null) != null) {
				String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME") + ":" + (String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
				con.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
			}
		} else {
			con = (HttpURLConnection) url.openConnection();
		}
		return con;
	}
	
	/**
	 * Base OkHttp client shared by every service. Each call to getNewRestAPIService derives its
	 * own client from it with newBuilder.
	 */
	private static OkHttpClient client = null;
	
	public static RestAPIService getNewRestAPIService(RestAPIRequest restAPIRequest) {
		return getNewRestAPIService(restAPIRequest, false);
	}

	/**
	 * newClient forces the shared client to be rebuilt with timeouts read from the current
	 * execution policy. The defaults are 600 s write, 600 s read and 10 s connect.
	 */
	public static RestAPIService getNewRestAPIService(RestAPIRequest restAPIRequest, boolean newClient) {
		if (client == null || newClient) {
			client = new OkHttpClient().newBuilder()
							.writeTimeout(ProductHandler.getExecutionPolicy().optLong("REST_API_WRITE_TIMEOUT", 600), TimeUnit.SECONDS)
							.readTimeout(ProductHandler.getExecutionPolicy().optLong("REST_API_READ_TIMEOUT", 600), TimeUnit.SECONDS)
							.connectTimeout(ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 10), TimeUnit.SECONDS).build();
		}
		// The interceptor reads the request's header map each time a call is sent, not when the
		// service is built. A BEARER_TOKEN set later, such as on a token retry, therefore takes
		// effect on the same cached service.
		Interceptor interceptor = new Interceptor(){

			@Override
			public Response intercept(Interceptor.Chain chain) throws IOException {
				if(restAPIRequest.getHeadersMap().get("BEARER_TOKEN") != null){
					Request newRequest = chain.request().newBuilder()
					.header("Authorization", "Bearer " + restAPIRequest.getHeadersMap().get("BEARER_TOKEN"))
					.header("Accept", "application/json")
					.header("Content-Type", "application/json").build();
					return chain.proceed(newRequest);
				}else{
					Request newRequest = chain.request().newBuilder()
					.header("Accept", "application/json")
					.header("Content-Type", "application/json").build();
					return chain.proceed(newRequest);
				}
			}
		};
		// Proxy settings on the request take priority. The product proxy is used only when the
		// request has none.
		JSONObject proxySettings = restAPIRequest.getProxy();
		if (proxySettings == null && ProductHandler.isProxyConfigured()) { // fall back to the product proxy
			proxySettings = ProductHandler.getProxySettingsCache();
		}
		OkHttpClient okHttpClient;
		if(proxySettings != null) {
			String username = proxySettings.optString("USER_NAME", null);
			String password = proxySettings.optString("PASSWORD", null);
			Authenticator proxyAuthenticator = null;
			// The authenticator is registered only with a USER_NAME and is called when the proxy
			// challenges, adding a Basic Proxy-Authorization header.
			if(username != null) {
				proxyAuthenticator = new Authenticator() {
					@Override
					public Request authenticate(Route route, Response response) throws IOException {
						String credential = Credentials.basic(username, password);
						return response.request().newBuilder().header("Proxy-Authorization", credential).build();
					}
				};
			}
			// Both branches add the same interceptor. Only the proxy and its authenticator differ.
			OkHttpClient.Builder builder = client.newBuilder().addInterceptor(interceptor).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null), proxySettings.getInt("PORT"))));
			okHttpClient = proxyAuthenticator != null ? builder.proxyAuthenticator(proxyAuthenticator).build() : builder.build();
		} else {
			okHttpClient = client.newBuilder().addInterceptor(interceptor).build();
		}
		// getEndpoint becomes the Retrofit base URL. Retrofit requires a base URL ending in '/'.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(restAPIRequest.getEndpoint()).client(okHttpClient)
						.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
						.addConverterFactory(GsonConverterFactory.create()).build();
		return retrofit.create(RestAPIService.class);
	}
    
    /**
     * Sends restApi through its Retrofit service and merges the outcome into result. The token
     * retry is still allowed.
     */
    public static void makeRestCall(String token, JSONObject result, RestAPIRequest restApi, Long accountId) throws Exception {
		makeRestCall(token, result, restApi, accountId, false);
    }

    /**
     * retried stops a second token refresh, so a rejected token leads to at most one extra call.
     */
    private static void makeRestCall(String token, JSONObject result, RestAPIRequest restApi, Long accountId, boolean retried) throws Exception {
		JSONObject partial = null;
		JSONObject error = null;
		// The interceptor turns this header entry into the Authorization header.
		restApi.setHeader("BEARER_TOKEN", token);
		// The service is built once per request object and kept. Later calls, including the retry,
		// reuse it.
		if(restApi.getRestApiService() == null){
			RestAPIService restApiService = getNewRestAPIService(restApi);
			restApi.setRestApiService(restApiService);
		}
		Call<ResponseBody> call = restApi.callRequest();
		retrofit2.Response<ResponseBody> execute = call.execute();
		// An error body must be JSON, since it is parsed straight into a JSONObject.
		if (execute.errorBody() != null) {
			String errorString = execute.errorBody().string();
			LOGGER.info("execute.errorBody() -> " + errorString);
			error = new JSONObject(errorString);
			// An InvalidAuthenticationToken error gets one retry with a new application token for
			// the same endpoint. The retry writes result itself, so this call returns right away.
			if (!retried && "InvalidAuthenticationToken".equalsIgnoreCase(error.getJSONObject("error").optString("code", null))) {
				LOGGER.info("retrying with new token");
				JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
				AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);

				makeRestCall(appCredential.getNewToken(restApi.getEndpoint()), result, restApi, accountId, true);
				return;
			}
			// STATUS_CODE is required by updateResult to build the error message.
			error.put("STATUS_CODE", execute.code());
		}
		// Only 200 and 201 bodies are merged. An empty body counts as an empty object, so a
		// created-with-no-content reply still reports success.
		if (execute.code() == 200 || execute.code() == 201) {
			String responseBodyString = execute.body().string();
			partial = responseBodyString.isEmpty() ? new JSONObject() : new JSONObject(responseBodyString);
		}
    	updateResult(partial, error, result);
    }

    /**
     * Sends restApi through RequestHandler instead of Retrofit and merges the outcome into result,
     * with the token retry still allowed.
     */
    public static void makeRequest(String token, JSONObject result, RestAPIRequest restApi, Long accountId) throws Exception {
    	makeRequest(token, result, restApi, accountId, false);
    }

    /**
     * retried blocks repeat token refreshes and the SET_TAP_METHOD repeat. The SharePoint polling
     * repeat goes through the public overload, so it restarts with retried false.
     */
    private static void makeRequest(String token, JSONObject result, RestAPIRequest restApi, Long accountId, boolean retried) throws Exception {
    	JSONObject partial = null;
        // The payload is sent as its JSON text, along with the request's query and header maps.
        HttpResponse response =  RequestHandler.makeRequest(restApi.getUrl(), token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), restApi.getQueryMap(), restApi.getHeadersMap());
        JSONObject res = null;
        JSONObject errorObj = null;
        int statusCode = response.getStatusLine().getStatusCode();
        // 202 and 204 bodies are never read. With res left null, such calls end as success with
        // nothing merged.
        if (statusCode != 204 && statusCode != 202) {
			String s = EntityUtils.toString(response.getEntity());
			try {
				res = new JSONObject(s);
			} catch (JSONException jsonException) {
				LOGGER.log(Level.INFO, "Unable to parse http response as JSON");
			}
        }
        // Any parsed body with an "error" key is treated as an error, whatever its status.
        if (res != null && res.has("error")) {
        	errorObj = res;
        	JSONObject error = res.getJSONObject("error");
        	// An object message is flattened to its "value" text. For example,
        	// {"lang":"en","value":"Denied"} becomes "Denied".
        	if (error.get("message") instanceof JSONObject && error.getJSONObject("message").has("value")) {
        		error.put("message", error.getJSONObject("message").getString("value"));
        	}
        	LOGGER.info("execute.errorBody() -> " + error);
        	// A rejected token gets one retry with a fresh application token, which writes result
        	// itself.
        	if (!retried && "InvalidAuthenticationToken".equalsIgnoreCase(error.optString("code", null))) {
        		LOGGER.info("retrying with new token");
        		JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
        		AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
        		
        		makeRequest(appCredential.getNewToken(restApi.getEndpoint()), result, restApi, accountId, true);
        		return;
        	}
        	// This body-derived error survives for 5xx and other statuses. A 401 or 404 replaces
        	// it below with the reason phrase.
        	errorObj.put("STATUS_CODE", statusCode);
        }
        // For SET_TAP_METHOD, a 404 whose code is not resourceNotFound, or one already retried,
        // keeps the body error built above.
        if (res != null && statusCode == 404 && restApi.getPathName().equals("SET_TAP_METHOD")) {
        	JSONObject error = res.getJSONObject("error");
        	if (!retried && "resourceNotFound".equalsIgnoreCase(error.optString("code", null))) {
        		// For SET_TAP_METHOD, a resourceNotFound waits 3 seconds and repeats the request once.
        		// The repeated call writes result itself, so the error is dropped here.
        		Thread.sleep(3000);
        		makeRequest(token, result, restApi, accountId, true);
        		errorObj = null;
        		return;
        	}
        } else if (statusCode == 200 || statusCode == 201) {
        	if (res != null && res.has("d")) {
        		res = res.getJSONObject("d");
        		// A SiteStatus of 3 or 4 is reported as an error while the body is still merged. A
        		// SiteStatus of 0 or 1 repeats the request after 3 seconds.
        		if (restApi.getPathName().equals("SHAREPOINT_SITE_CREATION") && res != null && res.has("Create") && (res.getJSONObject("Create").getInt("SiteStatus") == 4 || res.getJSONObject("Create").getInt("SiteStatus") == 3)) {
        			// errorObj holds the same shape the body errors use, an "error" object with
        			// "message" plus STATUS_CODE, so updateResult can read it.
        			errorObj = new JSONObject();
        			errorObj.put("error", new JSONObject().put("message","Site Creation status " + res.getJSONObject("Create").getInt("SiteStatus")));
        			errorObj.put("STATUS_CODE", statusCode);
        		}
        		// For SiteStatus 0 or 1 the request repeats after each 3-second wait until the
        		// status changes. The repeat writes result itself.
        		if (restApi.getPathName().equals("SHAREPOINT_SITE_CREATION") && res != null && res.has("Create") && (res.getJSONObject("Create").getInt("SiteStatus") == 0 || res.getJSONObject("Create").getInt("SiteStatus") == 1)) {
        			Thread.sleep(3000);
        			makeRequest(token, result, restApi, accountId);
        			return;
				}
        	}
        	// For bodies without "d", the parsed JSON is merged as is. A 200 whose body was not
        	// JSON merges nothing.
        	partial = res;
        } else if (statusCode == 401 || statusCode == 404 || (errorObj == null && statusCode >= 400)) {
        	// This branch always builds the error from the reason phrase. It covers 401 and 404,
        	// and any other 4xx or 5xx that had no JSON error body.
        	StatusLine statusLine = response.getStatusLine();
        	LOGGER.log(Level.INFO, "Success status not present. Considering as error status. Status Info :: " + statusLine.toString());
        	errorObj = new JSONObject();
        	errorObj.put("error", new JSONObject().put("message", statusLine.getReasonPhrase()));
        	errorObj.put("STATUS_CODE", statusCode);
		}
        // A status such as 203 or 3xx matches no branch and ends as success with nothing merged.
        updateResult(partial, errorObj, result);
    }

    /**
     * partial is merged first, so error fields are written on top of the response data. errorObj
     * must hold an "error" object and an int STATUS_CODE, or getJSONObject and getInt throw.
     */
    public static void updateResult(JSONObject partial, JSONObject errorObj, JSONObject result) throws Exception {
    	boolean error = false;
    	String msg = "o365.mgmt.common.success";
    	// The third mergeJSON argument is passed as false.
    	if (partial != null) {
            JSONUtil.mergeJSON(partial, result, false);
        }
        // On success MESSAGE is the raw key "o365.mgmt.common.success", not the bundle text.
        if (errorObj != null) {
    		error = true;
    		JSONObject errObj = errorObj.getJSONObject("error");
    		int statusCode = errorObj.getInt("STATUS_CODE");
    		String message = errObj.optString("message");
    		// MSRestAPIException maps the status, message, API_NAME and any details array to a
    		// resource key, plus optional parameters.
    		JSONObject customizedErrObj = new MSRestAPIException(statusCode, message, new Exception(message), null, result.optString("API_NAME"), errObj.optJSONArray("details")).getCustomizedErrorObj();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			// RB_PARAMS must be a String array, since it is cast directly for the parameterised
			// lookup.
			if(customizedErrObj.has("RB_PARAMS")){
				msg = rb.handleGetObject(customizedErrObj.optString("MESSAGE", null), (String []) customizedErrObj.get("RB_PARAMS"));
			} else {
				msg = rb.getString(customizedErrObj.optString("MESSAGE", null));
			}
			// ORIGINAL_MESSAGE keeps the resource key, and MESSAGE gets the localised text.
			result.put("ORIGINAL_MESSAGE", customizedErrObj.optString("MESSAGE", null));
    	}
        // IS_ERROR and MESSAGE are always written, overwriting any same-named keys merged from the
        // response.
        result.put("IS_ERROR", error);
		result.put("MESSAGE", msg);
    }

	/**
	 * Percent-encodes only these five characters, and every other character passes through. For
	 * example, "a#b&c" becomes "a%23b%26c".
	 */
	public static String encodeURL(String url) {
    	return url.replace("#", "%23").replace("^", "%5E").replace("&", "%26").replace("}", "%7D").replace("{", "%7B");
	}

	/**
	 * A null token gives an empty object, so callers check has("payload") before use.
	 */
	public static JSONObject parseJWTToken (String token) {
		JSONObject parsedToken = new JSONObject();
		if (token != null) {
			// The first part becomes "header", the second "payload" and the third the raw
			// "signature" text. Any further parts are ignored.
			String[] tokenParts = token.split("\\.");
			for (int itr = 0; itr < tokenParts.length; itr++) {
				// Each part is decoded as base64url. An invalid segment makes the decoder throw
				// IllegalArgumentException.
				String decodedPart = new String(Base64.getUrlDecoder().decode(tokenParts[itr]));
				if (itr == 0) {
					parsedToken.put("header", new JSONObject(decodedPart));
				} else if (itr == 1) {
					parsedToken.put("payload", new JSONObject(decodedPart));
				} else if (itr == 2) {
					parsedToken.put("signature", decodedPart);
				} 
			}
		}
		return parsedToken;
	}

	/**
	 * Removes each matched role from requiredRoles, so the caller's list is changed. Returns false
	 * when the list starts empty, the token has no payload, or there is no "wids" array.
	 */
	public static boolean hasTokenContainRoles(String token, List<Object> requiredRoles, boolean requireAllRolesToBePresent) {
		int initialRequiredRolesSize = requiredRoles.size();
		
		JSONObject parsedToken = parseJWTToken(token);

		if (parsedToken.has("payload") && initialRequiredRolesSize > 0) {
			JSONArray roleArray = parsedToken.getJSONObject("payload").optJSONArray("wids", null);
			if (roleArray != null) {
				for (int itr = 0; itr < roleArray.length(); itr++) {
					if (requiredRoles.contains(roleArray.getString(itr))) {
						requiredRoles.remove(roleArray.getString(itr));
					}
				}
				// For example, required [A, B] and wids [B, C] leave [A]. The call then returns
				// false when all roles are required and true when any will do.
				return requireAllRolesToBePresent ? (requiredRoles.size() == 0) : (requiredRoles.size() < initialRequiredRolesSize);
			}
		} 

		return false;
	}

	/**
	 * Polls app validation until the Graph token carries a "roles" claim. It stops early on a
	 * certificate error or when consent is still required. All exceptions are logged and
	 * swallowed.
	 */
	public static void waitForPermissionReplication(long accountId) {
		try {
			// The do-while runs the body 10 times. Each failed attempt sleeps 15 seconds,
			// including the last, so the wait is at most 150 seconds.
			int retry = 10;
			JSONObject accountCache = Office365Handler.getAccountsCache(accountId);
			// Both caches are read once before the loop, so the consent status checked inside
			// never changes between attempts.
			JSONObject restAPICache = MSRestAPIHandler.getRestApiCache(accountId);

			do {
				JSONObject token = AzureADTenantConfiguration.validateAzureApp(accountCache.optString("O365_ACCOUNT", null), restAPICache.optString("APPLICATION_ID", null), restAPICache.optString("APPLICATION_OBJECT_ID", null), restAPICache.optString("APPLICATION_SECRET", null), accountCache.optString("AZURE_ENVIRONMENT"), restAPICache.optString("APPLICATION_CERTIFICATE", null), restAPICache.optString("APPLICATION_CERTIFICATE_PWD", null), false);
				// A certificate error cannot clear by waiting, so polling ends at once.
				if (token.has("HAS_CERT_ERROR") && token.getBoolean("HAS_CERT_ERROR")) {
					LOGGER.log(Level.INFO, "Permission wait cancelled due to Certificate error thrown...");
					break;
				}
				if (token.has("GRAPH_TOKEN") && token.getJSONObject("GRAPH_TOKEN").has("access_token")) {
					String accessToken = token.getJSONObject("GRAPH_TOKEN").getString("access_token");
					JSONObject parsedToken = parseJWTToken(accessToken);
					if (parsedToken.has("payload") && parsedToken.getJSONObject("payload").has("roles")) {
						LOGGER.log(Level.INFO, "Permission updated in App.");
						break;
				 	} else {
						// App consent is not given
						if ("REQUIRE_CONSENT".equals(restAPICache.optString("AZURE_AD_APP_STATUS"))) {
							LOGGER.log(Level.INFO, "Permission wait cancelled due to Consent Not Given in App");
							break;
						}
					}
				}
				LOGGER.log(Level.INFO, "Permission not updated in App. Retrying in 15 seconds...");
				Thread.sleep(15000);
			} while(--retry > 0);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while waiting for permission replication", e);
		}
	}

	/**
	 * Polls for the service account's user token to carry at least one required role template. It
	 * gives up silently after five attempts or on any exception.
	 */
	public static void waitForRoleReplicationInUserToken(long accountId) {
		try {
			int retry = 5;
			// requiredRoles is passed to hasTokenContainRoles, which removes the entries matched
			// on each attempt.
			List<Object> requiredRoles = AzureADTenantConfiguration.getConfigProps().getJSONArray("account_role_templates").toList();
			JSONObject restAPICache = MSRestAPIHandler.getRestApiCache(accountId);
			JSONArray serviceAccErrors = new JSONArray();
			Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", c);
			// With no configuration row, the error list stays empty and the role check goes ahead.
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getRow("O365AccountConfiguration");
				JSONObject object = new JSONObject((String)row.get("ACCOUNT_STATUS"));
				// ACCOUNT_ERRORS is read from under ERRORS in the stored status.
				serviceAccErrors = object.optJSONObject("ERRORS") != null ? object.getJSONObject("ERRORS").optJSONArray("ACCOUNT_ERRORS", new JSONArray()) : new JSONArray();
			}
			// Role checks run only when a service account is stored and its error list is
			// empty.
			if (!restAPICache.has("USER_NAME") || !serviceAccErrors.isEmpty()) {
				LOGGER.log(Level.INFO, "Service account not configured / Service account errors found. Hence skipping role checks: accountId: " + accountId);
				return;
			}
			// There are 5 attempts 15 seconds apart, so at most 75 seconds of waiting. A break
			// skips the sleep.
			do {
				JSONObject token = TokenVendor.getUserToken("fb78d390-0c51-40cd-8e17-fdbfab77341b", null, restAPICache.optString("O365_ACCOUNT", null), restAPICache.optString("USER_NAME", null), restAPICache.optString("PASSWORD", null), Environment.azure.exoRPSEndpoint(), Environment.getEnvironmentName(restAPICache.optString("AZURE_ENVIRONMENT","DEFAULT_AZURE_ENVIRONMENT")));
				// false asks for any one required role, not all of them.
				if (token.has("access_token") && hasTokenContainRoles(token.getString("access_token"), requiredRoles, false)) {
					LOGGER.log(Level.INFO, "Roles updated in User.");
					break;
				 } else {
					LOGGER.log(Level.INFO, "Roles were not updated in User. Retrying in 15 seconds...");
					Thread.sleep(15000);
				}
			} while(--retry > 0);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while waiting for Roles replication in User", e);
		}
	}

	/**
	 * Returns an object mapping each requested cmdlet name to whether the module entry exports it.
	 * The result is null when the call fails or anything throws, and empty when no entry matches.
	 */
	public static JSONObject isEXOCmdletSupported(long accountId, String ...cmdlets) {
		JSONObject result = null;
		try {
			RestAPIRequest request = RestAPIUtil.getRestAPIRequest("EXO_CMDLET_LIST", accountId); 
			RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
			String tenantId = Office365Handler.getTenantGuid(accountId);
			// The stored path holds a {tenant} placeholder, replaced here with the account's
			// tenant GUID.
			request.updateURLPathByValue("{tenant}", tenantId);
            // The token comes from the credential chosen in getRestAPIRequest, so the request must
            // have been built with an accountId.
            request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
			Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
			retrofit2.Response<ResponseBody> execute = call.execute();
			ResponseBody errBody = execute.errorBody();
			// Only a response without an error body is parsed. Its "value" array must exist, or
			// getJSONArray throws.
			if (errBody == null) {
				JSONObject jobj = new JSONObject(execute.body().string());
				JSONArray data = jobj.getJSONArray("value");
				result = new JSONObject();
				if(!data.isEmpty()) {
					for (int i = 0; i < data.length(); i ++) {
						JSONObject value = data.getJSONObject(i);
						if(value.getString("fileName").equals("ExchangeOnline.psm1")) {
							// Names are split on ',' with no trimming, so a cmdlet matches only
							// when spelled exactly as in the list. For example, exports
							// "Get-A,Set-B" with cmdlets Get-A and New-C give
							// {"Get-A":true,"New-C":false}.
							String[] exportedCmdlets = value.getString("exportedCmdlets").split(",");
							List<String> cmdletList = Arrays.asList(exportedCmdlets);
							for (String cmdletName : cmdlets) {
									result.put(cmdletName, cmdletList.contains(cmdletName));
							}
						}
					}
				}
			} else {
				// The error body object is logged as the log parameter, not read as text.
				CommonConstants.logger.log(Level.SEVERE, "Check Cmdlet Availability for cmdlet failed for " + Arrays.toString(cmdlets), " Error Body : " + errBody);
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Unexpected error in checkEXOCmdletAvailability", e);
		}
		return result;
	}
}
