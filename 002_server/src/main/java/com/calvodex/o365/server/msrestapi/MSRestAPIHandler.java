/*
 * Manages the per-account Azure AD application used to call Microsoft Graph, and reads directory
 * data with it. registerApp runs createNewApp, linkServicePrincipal and updateApp in that order;
 * createAzureADApp stores the result in O365RestAPIDetails; validateAzureAdApp and
 * updateAzureADApp accept an app supplied by an admin. Account state is recorded through
 * azureAppAccessGranted and Office365Handler.enableRestAPIAuth. Static ConcurrentHashMap caches
 * keyed by account id hold REST details, directory roles, named locations and sensitivity labels;
 * each fills lazily on a miss and is reset by its clear methods. Outbound calls go through
 * makeRestCall or RestAPIUtil, or through Retrofit services built on createOkHttpClient, all of
 * which honour the product proxy settings.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.restapi.RestMethod;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every field and method is static, so the caches below are shared by all callers in the JVM, and
 * any method can reload or clear them for everyone.
 */
public class MSRestAPIHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static String[] redirectUris = { "/webclient/GrantAccess","/webclient/VerifyUser","/AADAppGrant.do" };
    /**
     * A null map means not loaded yet: getRestApiCache then loads every account, and
     * clearRestApiCache sets it back to null so the next lookup reloads everything. Entries come
     * from getRestAPIDetailsByAccoundId with secrets included.
     */
    private static ConcurrentHashMap<Long, JSONObject> restApiCache = null;
    /**
     * For each account, this maps a role template id to a JSON object holding OBJECT_ID and
     * DISPLAY_NAME. A null map makes getDirectoryRoleCache rebuild it for all accounts.
     */
    private static ConcurrentHashMap<Long, JSONObject> directoryRoleCache = null;
    /**
     * This map starts non-null, unlike the other caches, so clearNamedLocationCache swaps in an
     * empty map instead of setting it to null. Each entry maps a location id to its display name.
     */
    private static ConcurrentHashMap<Long, JSONObject> namedLocationCache = new ConcurrentHashMap<>();
    /**
     * For each account, this maps a label id to its name, with child labels written as
     * "parent/child". It stays null until the first lookup.
     */
    private static ConcurrentHashMap<Long, JSONObject> sensitivityLabels = null;

    /**
     * The "default" array under app_scope_and_roles is the permission set that createNewApp and
     * updateAppPermissions PATCH onto the app. If either key is missing, getJSONObject or
     * getJSONArray throws JSONException.
     */
    public static JSONArray getRequiredResourceAccess() throws Exception {
        JSONObject allAppScopeAndRoles = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_and_roles");
        JSONArray requiredResourceAccess = null;
        requiredResourceAccess = allAppScopeAndRoles.getJSONArray("default");
        return requiredResourceAccess;
    }

    /**
     * Uses the account's delegated user credential and lists the signed-in user's memberOf. The
     * result is true when any entry is a DirectoryRole whose display name is "Company
     * Administrator", compared ignoring case. Every failure is wrapped in MSRestAPIException with
     * code 0, including a response without a value array.
     */
    public static boolean isGlobalAdmin(JSONObject credential) throws Exception {
        boolean isGlobalAdmin = false;
        try {
            UserCredential cred = CredentialManager.getUserCredentialFor(credential);
            String endPoint =  Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(credential)).msGraph();
            String token = cred.getToken(endPoint);
            String url = endPoint+"/myorganization/me/memberOf?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONObject value;
            JSONArray logs = obj.optJSONArray("value");
            // The loop never breaks, so it scans every entry; once isGlobalAdmin is true it stays
            // true.
            for (int i = 0; i < logs.length(); i++) {
                value = logs.getJSONObject(i);
                if(value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") && value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
                    isGlobalAdmin = true;
                }
            }
        }catch(Exception e){
            throw new MSRestAPIException(0,e.getMessage(),e);
        }
        return isGlobalAdmin;
    }

    /**
     * Same role test as isGlobalAdmin, but it authenticates with the account's stored app
     * credential and queries the user named by ACCOUNT_NAME in the passed credential, not the
     * signed-in user.
     */
    public static boolean checkGlobalAdminWithApp(JSONObject credential) throws Exception {
        boolean isGlobalAdmin = false;
        try {
            Long accountId = credential.getLong("O365_ACCOUNT_ID");
            JSONObject account = Office365Handler.getAccountDetails(accountId);
            String graphEndpoint =  Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(account)).msGraph();

            account.put("USER_NAME", account.get("ACCOUNT_NAME"));
            // The app credential comes from getRestApiCache, so the account needs an
            // O365RestAPIDetails row; without one the cache lookup returns null.
            AppCredential credentials = CredentialManager.getAppCredentialFor(getRestApiCache(accountId));
            String token = credentials.getToken(graphEndpoint);
            String url = graphEndpoint+"myorganization/users/"+credential.optString("ACCOUNT_NAME",null)+ "/memberOf?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONObject value;
            JSONArray logs = obj.optJSONArray("value");
            for (int i = 0; i < logs.length(); i++) {
                value = logs.getJSONObject(i);
                if(value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") && value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
                    isGlobalAdmin = true;
                }
            }
        }catch(Exception e){
            throw new MSRestAPIException(0,e.getMessage(),e);
        }
        return isGlobalAdmin;
    }

    /**
     * Returns the ids in grpList that Graph reports among the user's memberOf groups, following
     * every page. A fresh client-credential token is taken from TokenVendor using the stored
     * application id and secret.
     */
    public static ArrayList<String> getGroupsUserMemberOf(Long grpUserId,Long accountId, String userPrincipalName,List<String> grpList, String exactDomainName) throws Exception {
        ArrayList<String> memberOfGroupsList = new ArrayList<>();
        try {
            JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
            JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId,true);
            Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT",null));
            String endpoint = environment.msGraph();
            JSONObject appToken = TokenVendor.getAppToken(accountDetails.optString("TENANT",null), restAPIDetails.optString("APPLICATION_ID",null), restAPIDetails.optString("APPLICATION_SECRET",null) , environment.msGraph(), environment.getEnvironmentName());

            String token = appToken.optString("access_token");
            // URL-encoding keeps characters such as '@' valid in the path; '@' becomes %40.
            userPrincipalName = URLEncoder.encode(userPrincipalName, "UTF-8");
            // Builds an "id in (...)" filter. For example, grpList [g1, g2] gives
            // $filter=id+in+('g1','g2'), where '+' stands for a space. An empty list gives ('').
            String queryParameter = "?$count=true&$filter=id+in+('" + StringUtils.join(grpList, "','") + "')&$select=id,displayname";

            String url = endpoint +"v1.0/users/"+userPrincipalName+"/memberOf/microsoft.graph.group" + queryParameter;

            boolean moreElements = true;
            while(moreElements) {
                String response = makeRestCall(url, token, "GET", null);

                JSONObject obj = new JSONObject(response);
                // Graph returns failures as a JSON error object. Turning it into an exception lets
                // the catch below inspect the message text.
                if(obj.optJSONObject("error") !=null) {
                    throw new Exception(obj.optJSONObject("error").optString("message"));
                }
                JSONObject value;
                JSONArray logs = obj.optJSONArray("value");
                for (int i = 0; i < logs.length(); i++) {
                    value = logs.getJSONObject(i);
                    memberOfGroupsList.add(value.optString("id"));
                }
                // nextLink already carries the filter and select, so it replaces the URL as it is.
                if (obj.has("@odata.nextLink")) {
                    url = obj.optString("@odata.nextLink", null);
                }else {
                    moreElements = false;
                }
            }
        }catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            // Three specific messages become the resource key o365.security.error.contact_support.
            // This happens only when grpUserId is set, or when exactDomainName is not a known
            // domain.
            if((e.getMessage().contains("The $filter is too long") || e.getMessage().contains("Invalid client secret provided") || e.getMessage().contains("was not found in the directory")) && (grpUserId!=null || !ADDomainHandler.isDomainExists(exactDomainName))) {
                throw new Exception("o365.security.error.contact_support");
            }
        }
        return memberOfGroupsList;
    }

    /**
     * Lists the tenant's domains with the account's app credential. When verifiedOnly is true,
     * entries whose isVerified is false or missing are dropped.
     */
    public static JSONArray getDomains(JSONObject credential,boolean verifiedOnly) throws Exception {
        try {
            JSONObject restApiDetails = getRestAPIDetailsByAccoundId(credential.getLong("O365_ACCOUNT_ID"),true);
            AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
            Environment environment = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(credential));
            String url = environment.msGraph() + "v1.0/domains";
            String response = makeRestCall(url, appCredential.getToken(environment.msGraph()), "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONArray domains = obj.optJSONArray("value");
            JSONArray customDomains = new JSONArray();
            JSONObject domain;
            for (int i = 0; i < domains.length(); i++) {
                domain = domains.getJSONObject(i);
                // Writes id back as a string. When id is absent, put with a null value leaves the
                // key absent.
                domain.put("id",domain.optString("id",null));
                // Adds a passwordPolicy sub-object with validityPeriod and notificationDays. A
                // missing notification window gives a null value, so that key is left out of the
                // policy.
                if(domain.has("passwordValidityPeriodInDays")){
                    JSONObject pwdPolicy = new JSONObject();
                    pwdPolicy.put("validityPeriod",domain.get("passwordValidityPeriodInDays"));
                    pwdPolicy.put("notificationDays",domain.opt("passwordNotificationWindowInDays"));
                    domain.put("passwordPolicy",pwdPolicy);
                }
                Boolean isVerified = domain.optBoolean("isVerified");
                if(!verifiedOnly || isVerified){
                	customDomains.put(domain);
                }
            }
            return customDomains;
        } catch (Exception e) {
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Runs a Graph delta query for users or groups and hands each returned object to
     * listener.updateData. The resume point is kept per (O365_ACCOUNT_ID, REPORT_ID) in
     * O365DeltaQueryDetails. With no stored row it starts a full delta; otherwise it resumes from
     * the stored deltaLink. The new deltaLink is saved after the last page.
     */
    public static void refreshImmutableIds(JSONObject accountDetails, ArrayList<String> attributeNames, NativeListener listener) throws Exception {
        Criteria deltaQueryCrit = null;
        try {
            JSONObject restApiDetails = getRestAPIDetailsByAccoundId(accountDetails.getLong("O365_ACCOUNT_ID"), true);
            AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
            String endPoint = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails)).msGraph();
            String selectToken = StringUtils.join(attributeNames, ",");
            // For example, attributeNames [id, onPremisesImmutableId] gives
            // "$select=id,onPremisesImmutableId".
            selectToken = "$select=" + selectToken;

            String token = appCredential.getToken(endPoint);
            String objectClass = accountDetails.optString("OBJECT_CLASS", null);
            Long accountId=accountDetails.getLong("O365_ACCOUNT_ID");
            Long reportId=accountDetails.getLong("REPORT_ID");
            Row deltaQueryRow=null;
            deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("O365DeltaQueryDetails", deltaQueryCrit);
            // An empty result means this account and report have no stored deltaLink, so the query
            // starts from scratch.
            boolean isInitialQuery = dataObj.isEmpty();

            String url = "";
            if (isInitialQuery) {
                // An OBJECT_CLASS other than User or Group leaves the URL empty.
                if (objectClass.equalsIgnoreCase("User")) {
                    url = endPoint + "/v1.0/users/delta?" + selectToken;
                } else if (objectClass.equalsIgnoreCase("Group")) {
                    url = endPoint + "/v1.0/groups/delta?" + selectToken;
                }
            } else {
                deltaQueryRow = dataObj.getRow("O365DeltaQueryDetails");
                url = (String) deltaQueryRow.get("DELTALINK_URL");
                // Inserts the select right after '?'. For example, a stored "X?$deltatoken=T"
                // becomes "X?$select=id&$deltatoken=T", so the resumed query returns the same
                // attributes.
                url = url.substring(0, url.indexOf("?") + 1) + selectToken + "&" + url.substring(url.indexOf("?") + 1);
            }

            boolean moreElements = true;
            String response = "";
            JSONObject user;
            while (moreElements) {
                try {
                    response = makeRestCall(url, token, "GET", null);
                }catch(MSRestAPIException ex) {
                    CommonUtil.getPersistence().delete(deltaQueryCrit);
                    throw new MSRestAPIException(0,ex.getMessage(),ex);
                }

                JSONObject obj = new JSONObject(response);
                // getJSONArray throws when a page has no value array; the outer catch wraps that
                // as MSRestAPIException.
                JSONArray users = obj.getJSONArray("value");
                for (int i = 0; i < users.length(); i++) {
                    user = (JSONObject) users.get(i);
                    listener.updateData(user);
                }
                if (obj.has("@odata.nextLink")) {
                    url = obj.optString("@odata.nextLink", null);
                } else {
                    // Only the final page carries a deltaLink. The row is written once, after
                    // every page has been passed to the listener, so a failure in the middle never
                    // stores a partial link.
                    if (obj.has("@odata.deltaLink")) {
                        if (isInitialQuery) {
                            deltaQueryRow = new Row("O365DeltaQueryDetails");
                            deltaQueryRow.set("O365_ACCOUNT_ID", accountId);
                            deltaQueryRow.set("REPORT_ID", reportId);
                            deltaQueryRow.set("DELTALINK_URL", obj.optString("@odata.deltaLink", null));
                            // On the first run the row is new and has to be added; on later runs
                            // the row fetched earlier is updated in place.
                            dataObj.addRow(deltaQueryRow);
                        } else {
                            deltaQueryRow.set("DELTALINK_URL", obj.optString("@odata.deltaLink", null));
                            dataObj.updateRow(deltaQueryRow);
                        }
                        CommonUtil.getPersistence().update(dataObj);
                    }
                    moreElements = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Creates the app, links a service principal, then adds a new password credential whose value
     * is also returned as SECRET. Outside the global Azure cloud no app is created and the result
     * is null.
     */
    public static JSONObject registerApp(JSONObject accountDetails) throws Exception {
        // createNewApp, linkServicePrincipal and updateApp all build their Graph URLs from TENANT,
        // so it must be set before any of them runs.
        accountDetails.put("TENANT", accountDetails.optString("O365_ACCOUNT", null));
        // A null result means the account is not in the global Azure cloud; nothing has been
        // created at that point.
        JSONObject napp = createNewApp(accountDetails);
        if (napp == null) {
            return null;
        }
        // linkServicePrincipal also records servicePrincipalId on napp when the principal is
        // created.
        linkServicePrincipal(napp, accountDetails);
        // Builds a new password credential with a random keyId. Its value is a random UUID, also
        // stored as SECRET so createAzureADApp can persist it as APPLICATION_SECRET.
        JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
        UUID uuid = UUID.randomUUID();
        String guid = uuid.toString();
        key.put("keyId", guid);
        key.remove("customKeyIdentifier");
        key.put("startDate", "2017-06-09T07:13:10.4881411Z");
        String keyValue = UUID.randomUUID().toString();
        napp.put("SECRET", keyValue);
        key.put("value", keyValue);
        JSONObject appDetails = new JSONObject();
        appDetails.put("objectId", napp.get("objectId"));
        // When the app already has password credentials, the key is appended to that array;
        // otherwise a new array holding only the key is used.
        if (napp.get("passwordCredentials") != null && (napp.getJSONArray("passwordCredentials").length() != 0)) {
            appDetails.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
            napp.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
        } else {
            appDetails.put("passwordCredentials", (new JSONArray()).put(key));
            napp.put("passwordCredentials", (new JSONArray()).put(key));
        }
        // The PATCH body holds only objectId and passwordCredentials. updateApp authenticates with
        // the account's certificate-based app credential.
        updateApp(appDetails, accountDetails);
        return napp;
    }

    /**
     * Creates a multi-tenant application through the Graph REST endpoint with api-version 1.6. On
     * HTTP 201 it PATCHes the configured requiredResourceAccess onto the app, then GETs and
     * returns the app's JSON.
     */
    public static JSONObject createNewApp(JSONObject accountDetails) throws Exception {
        JSONObject app = null;
        UUID uuid = UUID.randomUUID();
        // The display name is the product display name, a dash and a non-negative random number,
        // for example "Product-12345".
        String appName = ProductHandler.getProductDefaults().getProductDisplayName() + "-" + Math.abs(new SecureRandom().nextInt());
        Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails));
        // A delegated user credential for the account, obtained with the client id string passed
        // here. linkServicePrincipal, isAzureAppPresent and updateAppPermissions use the same
        // string.
        UserCredential credentials = CredentialManager.getUserCredentialFor(accountDetails, "1b730954-1685-4b74-9bfd-dac224a7b894");

        // Only the global Azure Graph endpoint passes this check. Every other environment returns
        // null before any token is requested.
        if (!Environment.azure.msGraph().equalsIgnoreCase(env.msGraph())){
            return null;
        }
        String authToken = credentials.getToken(env.msGraph());

        // Retrofit needs a base URL ending in '/', which holds because this ends with
        // "/applications/". Each call still passes its full URL explicitly.
        String urlString = env.msGraph() +accountDetails.optString("TENANT",null)+"/applications/";

        Map<String, String> headers = new HashMap<String,String>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        OkHttpClient httpClient = createOkHttpClient();
        // Each call builds its own Retrofit instance on a proxy-aware OkHttp client, with an
        // RxJava call adapter and a Gson converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestAPIService service = retrofit.create(RestAPIService.class);

        Map<String, String> query = new HashMap<String,String>();
        query.put("api-version", "1.6");

        JSONObject newApp = new JSONObject();
        newApp.put("displayName", appName);
        JSONArray array = new JSONArray();
        // The random UUID makes the identifier URI unique even when the same tenant registers
        // several apps.
        array.put("http://"+accountDetails.optString("TENANT",null)+"/ManageEngineO365ManagerPlus"+uuid);
        newApp.put("identifierUris", array);
        JsonParser parser = new JsonParser();
        // Marks the app as usable by other tenants.
        newApp.put("availableToOtherTenants", true);
        JSONArray replyUrls = getReplyURLs();
        newApp.put("replyUrls", replyUrls);
        // RestAPIService takes a Gson JsonObject body, so the org.json object is reparsed through
        // its text.
        JsonObject appDetails = parser.parse(newApp.toString()).getAsJsonObject();

        Call<ResponseBody> call = service.post(appDetails, urlString, query, headers);

        Response<ResponseBody> response = call.execute();
        String keyValue=null;
        // 201 means the app was created. The new objectId is then appended to urlString, so both
        // the PATCH and the final GET target the single app.
        if(response.code() == 201) {
            JsonObject appResponse = parser.parse(response.body().string()).getAsJsonObject();
            app = new JSONObject(appResponse.toString());
            String objectid = appResponse.get("objectId").getAsString();
            urlString = urlString + objectid + "/";
            JSONObject tObject = new JSONObject();
            tObject.put("requiredResourceAccess",getRequiredResourceAccess());
            tObject.put("objectId",objectid);
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
            UUID id = UUID.randomUUID();
            String guid = id.toString();
            key.put("keyId", guid);
            key.remove("customKeyIdentifier");
            key.put("startDate", "2017-06-09T07:13:10.4881411Z");
            keyValue = UUID.randomUUID().toString();
            key.put("value",keyValue);
            call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
            // The PATCH response is not checked; the GET below shows whether
            // requiredResourceAccess was applied.
            call.execute();
        }else{
            logger.log(Level.INFO, response.raw().toString());
            logger.log(Level.INFO, response.errorBody().string());
        }
        // The app is read again so the returned object reflects the requiredResourceAccess PATCH.
        call = service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response2 = call.execute();
        return new JSONObject(response2.body().string());
    }

    public static JSONArray getReplyURLs(){
        JSONArray replyUrls = new JSONArray();
        try {
            HashSet<String> uniqueUrls = new HashSet<>();
            JSONObject serverDetails = ProductHandler.getConnectionSettings();
            // The scheme and port follow the SSL flag. A missing port field makes the literal text
            // "null" appear in every URL.
            String port = serverDetails.optBoolean("SSL") ? serverDetails.optString("HTTPS", null) : serverDetails.optString("HTTP", null);
            String http = (serverDetails.optBoolean("SSL") ? "https" : "http");
            uniqueUrls.add(http + "://localhost" + ":" + port);
            InetAddress[] myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (InetAddress host : myHost) {
                try {
                    // Resolving the textual address again lets IPv6 addresses be skipped. A
                    // failure here skips only this address, not the whole list.
                    InetAddress address = InetAddress.getByName(host.getHostAddress());
                    if (address instanceof Inet4Address) {
                        uniqueUrls.add(http + "://" + host.getHostAddress() + ":" + port);
                        uniqueUrls.add(http + "://" + host.getHostName() + ":" + port);
                        uniqueUrls.add(http + "://" + host.getCanonicalHostName() + ":" + port);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }
            // The HashSet removes duplicates, for example when the host name already came from the
            // address loop. Its iteration order is not fixed, so entry order may vary between
            // runs.
            uniqueUrls.add(http + "://" + InetAddress.getLocalHost().getHostName() + ":" + port);
            if (HAHandler.isHAEnabled()) {
                JSONObject haDetails = HAHandler.getSettings(CommonUtil.getProductName());
                uniqueUrls.add(http + "://" + haDetails.optString("MASTER_SERVER_NAME") + ":" + port);
                uniqueUrls.add(http + "://" + haDetails.optString("SLAVE_SERVER_NAME") + ":" + port);
                uniqueUrls.add(http + "://" + haDetails.optString("PUBLIC_IP") + ":" + port);
                List<String> ipList = new ArrayList<>();
                // The virtual host is added only when it is not blank. The other HA names are
                // added even when empty.
                if (StringUtils.isNotBlank(haDetails.optString("VIRTUAL_HOST_NAME"))) {
                    uniqueUrls.add(http + "://" + haDetails.optString("VIRTUAL_HOST_NAME") + ":" + port);
                }
            }
            // These three paths, not the redirectUris field, are the ones appended to each base.
            String[] redirectUris ={ "/webclient/GrantAccess","/webclient/VerifyUser","/AADAppGrantSuccess.do"};
            for (String redirectUri : redirectUris) {
                for (String uniqueUrl : uniqueUrls) {
                    replyUrls.put((uniqueUrl + redirectUri));
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "GetReplyURLs() : Reply Urls  : " + replyUrls);
        return replyUrls;
    }

    /**
     * Creates the service principal for the app's appId by POST to servicePrincipals. On HTTP 201
     * it writes servicePrincipalId into appDetails (the caller's object), PATCHes the principal,
     * and adds a random KEY_VALUE to the returned principal. The result is the parsed response
     * body, or null when there is none.
     */
    public static JSONObject linkServicePrincipal(JSONObject appDetails, JSONObject accountDetails) throws Exception {
        Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails));
        UserCredential credentials = CredentialManager.getUserCredentialFor(accountDetails, "1b730954-1685-4b74-9bfd-dac224a7b894");

        String authToken = credentials.getToken(env.msGraph());

        // baseUrl ends in '/', so baseUrl plus "servicePrincipals/" forms a valid Retrofit base.
        String baseUrl = env.msGraph() +accountDetails.optString("TENANT",null)+"/";
        String urlString =baseUrl+ "servicePrincipals/";

        Map<String, String> headers = new HashMap<String,String>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        JsonParser parser = new JsonParser();
        RestAPIService service = retrofit.create(RestAPIService.class);

        Map<String, String> query = new HashMap<String,String>();
        query.put("api-version", "1.6");
        JSONObject tObject = new JSONObject();
        tObject.put("appId",appDetails.optString("appId",null));
        Call<ResponseBody> call3=service.post(parser.parse(tObject.toString()).getAsJsonObject(),urlString, query, headers);
        Response<ResponseBody> response = call3.execute();
        JSONObject principal=null;
        // Retrofit gives a body only for successful responses. On an error, principal stays null
        // and the error body is not read.
        if(response.body()!=null)
            principal = new JSONObject(response.body().string());
        String keyValue =  UUID.randomUUID().toString();
        // The objectId of the new principal is read from the 201 response body.
        if(response.code() == 201) {
            String objectid = principal.optString("objectId",null);
            appDetails.put("servicePrincipalId",objectid);
            urlString = baseUrl+"servicePrincipals/"+objectid+"/";
            tObject = new JSONObject();
            tObject.put("objectId",objectid);
            UUID uuid = UUID.randomUUID();
            String guid = uuid.toString();
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
            key.put("keyId", guid);
            key.remove("customKeyIdentifier");
            key.put("startDate", "2017-06-09T07:13:10.4881411Z");
            key.put("value",keyValue);
            call3 = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
            call3.execute();

            tObject.put("objectId",appDetails.optString("objectId",null));
            query.put("api-version", "1.6");
            principal.put("KEY_VALUE",keyValue);
        }
        return principal;
    }

    /**
     * PATCHes the whole appDetails object onto applications/{objectId}/ using the account's
     * certificate-based app credential from getRestApiCache. Errors are logged, not thrown, and
     * the method always returns an empty JSONObject.
     */
    public static JSONObject updateApp(JSONObject appDetails, JSONObject accountDetails) throws Exception {
        String objectid = appDetails.optString("objectId",null);
        Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails));
        CBAAppCredential credentials = CredentialManager.getCBAAppCredentialFor(getRestApiCache(accountDetails.getLong("O365_ACCOUNT_ID")));

        String authToken = credentials.getToken(env.msGraph());
        String urlString = env.msGraph() +accountDetails.optString("TENANT",null)+"/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        JsonParser parser = new JsonParser();
        RestAPIService service = retrofit.create(RestAPIService.class);
        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");
        urlString = urlString + objectid + "/";

        Call<ResponseBody> call3=service.patch(parser.parse(appDetails.toString()).getAsJsonObject(),urlString, query, headers);
        Response<ResponseBody> response = call3.execute();
        JSONObject res = new JSONObject();
        // A non-null error body means Graph rejected the PATCH. Then the stored reply URLs are
        // left as they are.
        if(response.errorBody()!=null){
            logger.log(Level.INFO,"Reply URLS not updated for account id "+accountDetails.getLong("O365_ACCOUNT_ID")+": "+response.errorBody().string());
        }else if(appDetails.has("replyUrls")){
            UpdateQueryImpl update = new UpdateQueryImpl("O365RestAPIDetails");
            update.setCriteria(new Criteria(Column.getColumn("O365RestAPIDetails", "APPLICATION_OBJECT_ID"), objectid, QueryConstants.EQUAL));
            // optString on a JSON array returns its JSON text, so the column holds a value such as
            // ["a","b"]. The row is matched by APPLICATION_OBJECT_ID, not by account id.
            update.setUpdateColumn("APPLICATION_REPLY_URLS", appDetails.optString("replyUrls"));
            CommonUtil.getPersistence().update(update);
        }
        return res;
    }

    /**
     * Returns true when a GET of the app by object id succeeds with a body. Any non-2xx status
     * gives false; I/O errors propagate to the caller. The tenant is taken from O365_ACCOUNT
     * rather than TENANT.
     */
    public static boolean isAzureAppPresent(String objectId,JSONObject accountDetails) throws Exception {
        boolean isAppPresent = false;
        Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails));
        UserCredential credentials = CredentialManager.getUserCredentialFor(accountDetails,"1b730954-1685-4b74-9bfd-dac224a7b894");
        String authToken = credentials.getToken(env.msGraph());
        String urlString = env.msGraph() +accountDetails.optString("O365_ACCOUNT",null)+"/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RestAPIService service = retrofit.create(RestAPIService.class);
        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");
        urlString = urlString + objectId + "/";
        Call<ResponseBody> call3=service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response = call3.execute();

        if(response.isSuccessful() && response.body()!=null){
            isAppPresent=true;
        }
        return isAppPresent;
    }

    /**
     * Finds REST details with secrets for a user name. It first tries the domain after '@' among
     * Verified O365Domains rows, then the exact name among O365Users. It returns null when neither
     * matches or when a lookup fails.
     */
    public static JSONObject getRestApiDetailsByUser(String userName){
        JSONObject restDetails = null;
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365AccountConfiguration");
            tables.add("O365Domains");
            // Without an '@', indexOf gives -1, so substring(0) uses the whole name as the domain.
            Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), userName.substring(userName.indexOf("@") + 1), QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false));
            DataObject account = CommonUtil.getPersistence().get(tables, c);
            if(!account.isEmpty()){
                restDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId((Long) account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT_ID"),true);
            }else {
                tables = new ArrayList<>();
                tables.add("O365AccountConfiguration");
                tables.add("O365Users");
                c = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), userName, QueryConstants.EQUAL, false);
                account = CommonUtil.getPersistence().get(tables, c);
                if(!account.isEmpty()){
                    restDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId((Long) account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT_ID"),true);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return restDetails;
    }

    /**
     * Returns the cached details, or registers a new app when the account has none. A new app's
     * result has IS_NEW_APP true and a CONSENT_URL. Outside the global cloud the result is null.
     */
    public static JSONObject checkAndCreateAzureADApp(Long accountId) throws Exception {
        JSONObject restAPIDetails = getRestApiCache(accountId);
        if (restAPIDetails == null) {
            restAPIDetails = MSRestAPIHandler.createAzureADApp(accountId);
        }
        return restAPIDetails;
    }

    /**
     * Goes over every account. Accounts with REST details get their app probed with
     * isAzureAppPresent. Accounts without details get AZURE_AD_APP_STATUS set to null and REST
     * auth disabled; no reports are generated for them. One try wraps the whole loop, so an
     * exception stops the remaining accounts.
     */
    public static void checkAndUpdateAppStatus(){
        try {
            JSONArray accounts = Office365Handler.getAccountDetails();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                Long accountId = account.getLong("O365_ACCOUNT_ID");
                JSONObject restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
                if(restAPIDetails !=null) {
                    isAzureAppPresent(restAPIDetails.optString("APPLICATION_OBJECT_ID",null),account);
                }else{
                    restAPIDetails = new JSONObject();
                    restAPIDetails.put("O365_ACCOUNT_ID",accountId);
                    MSRestAPIHandler.azureAppAccessGranted(restAPIDetails,null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Goes over every account with REST details and PATCHes the reply URLs configured for its
     * environment, using a fresh client-credential token. A missing token is logged and that
     * account is skipped. An exception ends the whole loop.
     */
    public static void updateReplyURLS(){
        try {
            JSONArray accounts = Office365Handler.getAccountDetails();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                Long accountId = account.getLong("O365_ACCOUNT_ID");
                account.put("TENANT",account.get("O365_ACCOUNT"));
                Environment environment = Environment.getEnvironmentName(account.optString("AZURE_ENVIRONMENT",null));
                JSONObject restAPIDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
                if(restAPIDetails !=null) {
                    JSONArray replyURLs = AzureADTenantConfiguration.getReplyURLs(environment.getEnvironmentName());
                    JSONObject appToken = TokenVendor.getAppToken(account.optString("TENANT",null), restAPIDetails.optString("APPLICATION_ID",null), restAPIDetails.optString("APPLICATION_SECRET",null) , environment.msGraph(), environment.getEnvironmentName());
                    if(appToken.optString("access_token",null) ==null){
                        logger.log(Level.INFO,"updateReplyURLS Failed. Empty App token for "+account.get("TENANT"));
                    }else {
                        AzureADTenantConfiguration.patchReplyURLS(environment, appToken.optString("access_token", null), restAPIDetails.optString("APPLICATION_OBJECT_ID", null), replyURLs);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Registers a new app, stores its row, and returns details with a consent URL. The account is
     * marked as a new app with REST auth not yet enabled. Outside the global Azure cloud no app is
     * registered and the result is null.
     */
    public static JSONObject createAzureADApp(long accountId) throws Exception {
        JSONObject account = Office365Handler.getAccountDetails(accountId);
        // The consent URL below takes login_hint from USER_NAME, set here from ACCOUNT_NAME.
        account.put("USER_NAME", account.get("ACCOUNT_NAME"));
        JSONObject restAPIDetails = new JSONObject();
        JSONObject napp = MSRestAPIHandler.registerApp(account);
        if (napp == null) {
            return null;
        }
        DataObject appObj = new WritableDataObject();
        // Inserts a new O365RestAPIDetails row. Array fields such as identifierUris and replyUrls
        // are stored as their JSON text, and SECRET is the password value registerApp generated.
        Row appRow = new Row("O365RestAPIDetails");
        appRow.set("O365_ACCOUNT_ID", accountId);
        appRow.set("APPLICATION_NAME", napp.opt("displayName"));
        appRow.set("APPLICATION_OBJECT_ID", napp.optString("objectId",null));
        appRow.set("APPLICATION_ID", napp.optString("appId",null));
        appRow.set("APPLICATION_SECRET", napp.optString("SECRET",null));
        appRow.set("APPLICATION_URI", napp.optString("identifierUris",null));
        appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls",null));
        appRow.set("APPLICATION_PROPERTIES", napp.toString());
        appObj.addRow(appRow);
        CommonUtil.getPersistence().update(appObj);
        restAPIDetails.put("APPLICATION_NAME",  napp.opt("displayName"));
        restAPIDetails.put("APPLICATION_OBJECT_ID",  napp.optString("objectId",null));
        restAPIDetails.put("APPLICATION_ID", napp.optString("appId",null));
        restAPIDetails.put("APPLICATION_REPLY_URLS", napp.optString("replyUrls",null));
        restAPIDetails.put("O365_ACCOUNT_ID", accountId);
        restAPIDetails.put("O365_ACCOUNT",  account.optString("O365_ACCOUNT",null));
        restAPIDetails.put("USER_NAME", account.optString("ACCOUNT_NAME",null));
        // A new app cannot be used until an admin grants consent, so both flags start false.
        restAPIDetails.put("REST_API_AUTH_ENABLED", false);
        restAPIDetails.put("REST_API_AUTH_STATUS", false);
        restAPIDetails.put("PASSWORD", account.optString("PASSWORD",null));
        String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT",null);
        Environment azureEnvironment = Environment.getEnvironmentName(env);
        restAPIDetails.put("ENDPOINT",azureEnvironment.azureAD());
        // The consent URL is the environment's Azure AD endpoint, then the tenant, then
        // /adminconsent with the new appId as client_id and USER_NAME as login_hint.
        restAPIDetails.put("CONSENT_URL", azureEnvironment.azureAD() + account.optString("O365_ACCOUNT",null) + "/adminconsent?client_id=" + napp.optString("appId",null) + "&login_hint=" + account.optString("USER_NAME",null));
        restAPIDetails.put("IS_NEW_APP", true);
        return restAPIDetails;
    }

    /**
     * Same lookup without APPLICATION_SECRET and the certificate fields.
     */
    private static JSONObject getRestAPIDetailsByAccoundId(Long accountID) throws Exception {
        return MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountID, false);
    }

    /**
     * Returns null when the account does not exist or has no O365RestAPIDetails row. Secrets and certificate fields are included
     * only with withSecret. VERSION defaults to 1 when no extended properties are stored.
     */
    public static JSONObject getRestAPIDetailsByAccoundId(Long accountID, boolean withSecret) throws Exception {
        JSONObject restDetails = null;
        List<String> tables = new ArrayList<String>();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");
        Column accountIdColumn=Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID");
        // The query joins the account table with O365RestAPIDetails; an account with no app row
        // leaves the second table without a first row.
        Criteria c = new Criteria(accountIdColumn, accountID, QueryConstants.EQUAL, false);
        DataObject account = CommonUtil.getPersistence().get(tables, c);
        if (!account.isEmpty() && account.getFirstRow("O365RestAPIDetails") != null) {
            restDetails = new JSONObject();
            Row r = account.getFirstRow("O365RestAPIDetails");
            Row accountRow = account.getFirstRow("O365AccountConfiguration");
            restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
            restDetails.put("APPLICATION_NAME", r.get("APPLICATION_NAME"));
            restDetails.put("APPLICATION_OBJECT_ID", r.get("APPLICATION_OBJECT_ID"));
            restDetails.put("APPLICATION_REPLY_URLS", r.get("APPLICATION_REPLY_URLS"));
            restDetails.put("APPLICATION_PROPERTIES", r.get("APPLICATION_PROPERTIES"));
            restDetails.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));
            restDetails.put("REST_API_AUTH_ENABLED", accountRow.get("REST_API_AUTH_ENABLED"));
            restDetails.put("REST_API_AUTH_STATUS", accountRow.get("REST_API_AUTH_ENABLED"));
            restDetails.put("IS_NEW_APP", false);
            restDetails.put("AZURE_AD_APP_STATUS", accountRow.get("AZURE_AD_APP_STATUS"));
            restDetails.put("ACCOUNT_STATUS", accountRow.get("ACCOUNT_STATUS"));
            restDetails.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
            restDetails.put("O365_ACCOUNT_ID", accountID);
            restDetails.put("USER_NAME", accountRow.get("ACCOUNT_NAME"));
            restDetails.put("APPLICATION_NAME", r.get("APPLICATION_NAME"));
            restDetails.put("AZURE_ENVIRONMENT", accountRow.get("AZURE_ENVIRONMENT"));
            restDetails.put("PASSWORD", accountRow.get("PASSWORD"));
            if (withSecret) {
                restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
                restDetails.put("APPLICATION_CERTIFICATE", r.get("APPLICATION_CERTIFICATE"));
                restDetails.put("APPLICATION_CERTIFICATE_PWD", r.get("APPLICATION_CERTIFICATE_PWD"));
            }
            String properties = (String) r.get("EXTENDED_PROPERTIES");
            if (properties != null) {
                JSONObject extProperties = new JSONObject(properties);
                // When stored extended properties lack VERSION, optInt gives 0; the default of 1
                // applies only when the column itself is null.
                restDetails.put("VERSION", extProperties.optInt("VERSION"));
            } else {
                restDetails.put("VERSION", 1);
            }
            // The environment comes from the accounts cache. This consent URL also carries a state
            // parameter, unlike the one built in createAzureADApp.
            String env = Office365Handler.getAccountsCache(accountID).optString("AZURE_ENVIRONMENT",null);
            Environment azureEnvironment = Environment.getEnvironmentName(env);
            restDetails.put("ENDPOINT", azureEnvironment.azureAD());
            restDetails.put("CONSENT_URL", azureEnvironment.azureAD() + accountRow.get("O365_ACCOUNT") + "/adminconsent?client_id=" + r.get("APPLICATION_ID") + "&state=12345&login_hint=" + accountRow.get("ACCOUNT_NAME"));
        }

        return restDetails;
    }

    /**
     * appPermissions is the app's properties as JSON text. Every resourceAccess id under every
     * resource goes into one set, and each entry of scopes must be in it. Each entry of roles must
     * appear among the names in directoryRoles. For example, scopes [s1] against ids {s1, s2}
     * pass, but roles ["Helpdesk Administrator"] with no directoryRoles fail. Any parsing error
     * returns false.
     */
    public static boolean checkAppAccountPermissions(String appPermissions, String[] roles, String[] scopes){
        try {
            HashSet<String> availableScopes = new HashSet<>();
            HashSet<String> availableRoles = new HashSet<>();
            JSONObject appProps = new JSONObject(appPermissions);
            JSONArray requiredResourceAccess = appProps.getJSONArray("requiredResourceAccess");
            for (int i = 0; i < requiredResourceAccess.length(); i++) {
                JSONArray resourceAccess = requiredResourceAccess.getJSONObject(i).getJSONArray("resourceAccess");
                for (int j = 0; j < resourceAccess.length(); j++) {
                    availableScopes.add(resourceAccess.getJSONObject(j).getString("id"));
                }
            }
            for (String scope : scopes) {
                if (!availableScopes.contains(scope)) {
                    return false;
                }
            }
            if (appProps.has("directoryRoles")) {
                JSONArray directoryRoles = appProps.optJSONArray("directoryRoles");
                for (int i = 0; i < directoryRoles.length(); i++) {
                    availableRoles.add(directoryRoles.optString(i));
                }
            }
            for (String role : roles) {
                if (!availableRoles.contains(role)) {
                    return false;
                }
            }
            // Empty scopes and roles arrays return true as long as the properties parse.
            return true;
        }catch(Exception e){
            logger.log(Level.INFO, "Error while checkAppAccountPermissions", e);
        }
        return false;
    }

    /**
     * Validation runs first, so a bad app fails before any database write. With no cached details,
     * it inserts the app row and marks the account REQUIRE_CONSENT; otherwise it updates the
     * existing row from restAppDetails. After either branch, REST auth is enabled and the status
     * is set to SUCCESS, which also triggers report generation.
     */
    public static void updateAzureADApp(JSONObject restAppDetails) throws Exception {
        validateAzureAdApp(restAppDetails);
        if (MSRestAPIHandler.getRestApiCache(restAppDetails.getLong("O365_ACCOUNT_ID")) == null) {
            Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            Row accRow = dataObject.getRow("O365AccountConfiguration", crit);
            // getJSONObject works here because validateAzureAdApp stored the fetched app as a
            // JSONObject under APPLICATION_PROPERTIES.
            JSONObject napp = restAppDetails.getJSONObject("APPLICATION_PROPERTIES");
            Row appRow = new Row("O365RestAPIDetails");
            appRow.set("O365_ACCOUNT_ID", restAppDetails.get("O365_ACCOUNT_ID"));
            appRow.set("APPLICATION_NAME", napp.opt("displayName"));
            appRow.set("APPLICATION_OBJECT_ID", napp.optString("objectId",null));
            appRow.set("APPLICATION_ID", napp.optString("appId",null));
            appRow.set("APPLICATION_SECRET", restAppDetails.optString("APPLICATION_SECRET",null));
            appRow.set("APPLICATION_URI", napp.optString("identifierUris",null));
            appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls",null));
            appRow.set("APPLICATION_PROPERTIES", napp.toString());
            accRow.set("AZURE_AD_APP_STATUS", "REQUIRE_CONSENT");
            dataObject.addRow(appRow);
            dataObject.updateRow(accRow);
            CommonUtil.getPersistence().update(dataObject);
        } else {
            Criteria c = new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            CommonUtil.updateRow("O365RestAPIDetails",c, restAppDetails);
        }
        // This runs after the row is written, and azureAppAccessGranted below replaces
        // REQUIRE_CONSENT with SUCCESS.
        Office365Handler.enableRestAPIAuth(restAppDetails.getLong("O365_ACCOUNT_ID"), true);
        MSRestAPIHandler.azureAppAccessGranted(restAppDetails, "SUCCESS");
    }

    /**
     * Gets a token with the supplied app credentials, GETs the app by APPLICATION_OBJECT_ID, and
     * requires at least one non-localhost reply URL of this server to be registered on it,
     * compared ignoring case. On success it copies the app's properties, name, reply URLs and
     * identifier URIs into restAppDetails.
     */
    private static void validateAzureAdApp(JSONObject restAppDetails) throws Exception {
        try{
            JSONObject account = Office365Handler.getAccountDetails(restAppDetails.getLong("O365_ACCOUNT_ID"));
            Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(account));
            account.put("USER_NAME",account.get("ACCOUNT_NAME"));
            AppCredential credentials = CredentialManager.getAppCredentialFor(restAppDetails);
            String authToken = credentials.getToken(env.msGraph());

            JSONArray replyURLS = getReplyURLs();

            String urlString = env.msGraph() +account.optString("O365_ACCOUNT",null)+"/applications/";

            Map<String, String> headers = new HashMap<String,String>();
            headers.put("authorization", "Bearer " + authToken);
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");

            OkHttpClient httpClient = createOkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlString)
                    .client(httpClient)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            RestAPIService service = retrofit.create(RestAPIService.class);
            Map<String, String> query = new HashMap<String,String>();
            query.put("api-version", "1.6");
            urlString = urlString + restAppDetails.optString("APPLICATION_OBJECT_ID",null) + "/";

            Call<ResponseBody> call3=service.getRawjson(urlString, query, headers);
            Response<ResponseBody> response = call3.execute();
            if(response.isSuccessful() && response.body()!=null){
                JSONObject app = new JSONObject(response.body().string());
                // getJSONArray throws when the app has no replyUrls, which ends in the generic
                // update-error key.
                JSONArray appReplyUrls = app.getJSONArray("replyUrls");
                logger.log(Level.INFO, "validateAzureAdApp() : appReplyUrls  : " + appReplyUrls);
                boolean urlMatched = false;
                for (int i = 0; i < replyURLS.length(); i++) {
                    for(int j=0;j<appReplyUrls.length();j++) {
                        // A localhost match does not count, because only another tenant-facing
                        // address proves the app is set up for this server.
                        if (appReplyUrls.optString(j,null).equalsIgnoreCase(replyURLS.optString(i,null)) && !urlMatched) {
                            if(!replyURLS.optString(i,null).toLowerCase().contains("://localhost:")) {
                                urlMatched = true;
                                break;
                            }
                        }
                    }
                    if(urlMatched){
                        break;
                    }
                }
                if(!urlMatched ){
                    String message;
                    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                    int len = replyURLS.length();
                    if (len > 0) {
                        // For example, two URLs u1 and u2 give "u1, u2, " with a trailing
                        // separator, passed as the message argument.
                        String urls = "";
                        for (int i = 0; i < len; i++) {
                            urls += replyURLS.optString(i, null) + ", ";
                        }
                        message = rb.handleGetObject("o365.admin.office_365_stgs.restapi_details_reply_url_must_match_following", new String[]{urls});
                    }else{
                        message = rb.getString("o365.admin.office_365_stgs.restapi_details_reply_url_must_match");
                    } 
                    // A RestAPIException carries the localized message; the catch below rethrows
                    // it unchanged so the generic handler does not replace it.
                    throw new RestAPIException(-1,message,null);
                }
                restAppDetails.put("APPLICATION_PROPERTIES", app);
                restAppDetails.put("APPLICATION_NAME",  app.get("displayName"));
                restAppDetails.put("APPLICATION_REPLY_URLS",  app.get("replyUrls"));
                restAppDetails.put("APPLICATION_URI",  app.get("identifierUris"));
            }else{
                throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
            }
        }catch(IOException io){
            logger.log(Level.INFO, io.getMessage(), io);
            throw new Exception("o365.admin.office_365_stgs.restapi_details_credential_error");
        }catch(RestAPIException re){
            throw re;
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
        }
    }

    /**
     * Writes status, which may be null, to AZURE_AD_APP_STATUS. REST auth is enabled only for
     * "SUCCESS", ignoring case. Reports are regenerated for any non-null status, so
     * "REQUIRE_CONSENT" disables auth but still generates reports.
     */
    public static void azureAppAccessGranted(JSONObject restDetails, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365AccountConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
        Office365Handler.enableRestAPIAuth(restDetails.getLong("O365_ACCOUNT_ID"), "SUCCESS".equalsIgnoreCase(status));
        if(status!=null) {
            ReportHandler.generateRestAPIReports(restDetails.getLong("O365_ACCOUNT_ID"));
        }
    }

    /**
     * Builds an OkHttp client that goes through the configured HTTP proxy, if any. With a proxy
     * user name, an authenticator answers proxy 407 challenges with basic Proxy-Authorization. Any
     * error, such as a missing PORT, is logged and rethrown as a plain Exception with the same
     * message.
     */
    public static OkHttpClient createOkHttpClient() throws Exception {
        try {
            if (ProductHandler.isProxyConfigured()) {
                JSONObject proxySettings = ProductHandler.getProxySettingsCache();

                final String username = proxySettings.optString("USER_NAME",null);
                final String password = proxySettings.optString("PASSWORD",null);
                Authenticator proxyAuthenticator = null;
                if (username != null) {
                    proxyAuthenticator = new Authenticator() {
                        @Override
                        public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                            String credential = Credentials.basic(username, password);
                            return response.request().newBuilder()
                                    .header("Proxy-Authorization", credential)
                                    .build();
                        }
                    };
                }
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder().
                        proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME",null), proxySettings.getInt("PORT"))));
                if (proxyAuthenticator != null) {
                    return builder.proxyAuthenticator(proxyAuthenticator).build();
                } else {
                    return builder.build();
                }
            } else {
                return new OkHttpClient().newBuilder().build();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The proxy settings are passed only when a proxy is configured; otherwise RestAPIUtil gets
     * null.
     */
    public static String makeRestCall(String url,String token,String method,String content) throws Exception{
        if(ProductHandler.isProxyConfigured()){
           return RestAPIUtil.makeRestCall(url, token, method, content, ProductHandler.getProxySettingsCache());
        }else {
            return RestAPIUtil.makeRestCall(url, token, method, content, null);
        }
    }

    /**
     * When the account has no app, a new one is registered and returned as from createAzureADApp.
     * Otherwise, in the global cloud only, it PATCHes the configured requiredResourceAccess onto
     * the existing app and re-reads it. The result merges the app JSON with the cached REST
     * details, and IS_NEW_APP is set to true. Both paths return null outside the global cloud.
     */
    public static JSONObject updateAppPermissions(Long accountId) throws Exception {
        JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
        JSONObject restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
        accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
        accountDetails.put("TENANT",accountDetails.optString("O365_ACCOUNT",null));
        // This check comes before the environment test, so creation also goes through
        // createAzureADApp's own global-cloud check.
        if (restAPIDetails == null) {
            restAPIDetails = MSRestAPIHandler.createAzureADApp(accountId);
            return restAPIDetails;
        }
        JSONObject updatedApp=null;
        UserCredential credentials;
        Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails));
        credentials = CredentialManager.getUserCredentialFor(accountDetails, "1b730954-1685-4b74-9bfd-dac224a7b894");
        if (!Environment.azure.msGraph().equalsIgnoreCase(env.msGraph())){
            return null;
        }
        String authToken = credentials.getToken(env.msGraph());

        String urlString = env.msGraph() + accountDetails.optString("TENANT",null) + "/applications/";
        String objectid = restAPIDetails.optString("APPLICATION_OBJECT_ID",null);
        urlString = urlString + objectid + "/";
        Map<String, String> headers = new HashMap<String,String>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RestAPIService service = retrofit.create(RestAPIService.class);
        Map<String, String> query = new HashMap<String,String>();
        query.put("api-version", "1.6");
        JSONObject tObject = new JSONObject();
        tObject.put("requiredResourceAccess", getRequiredResourceAccess());
        tObject.put("objectId",objectid);
        JsonParser parser = new JsonParser();
        Call<ResponseBody> call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
        call.execute();
        // The GET runs after the PATCH so the returned properties include the new permissions. The
        // PATCH response itself is not inspected.
        call = service.getRawjson(urlString,query,headers);
        Response<ResponseBody> response2 = call.execute();
        updatedApp = new JSONObject(response2.body().string());

        updatedApp.put("APPLICATION_NAME", updatedApp.optString("displayName",null));
        updatedApp.put("APPLICATION_OBJECT_ID",  updatedApp.optString("objectId",null));
        updatedApp.put("APPLICATION_ID",  updatedApp.optString("appId",null));
        // get throws JSONException when the returned app has no replyUrls.
        updatedApp.put("APPLICATION_REPLY_URLS", updatedApp.get("replyUrls"));
        updatedApp.put("O365_ACCOUNT_ID", restAPIDetails.get("O365_ACCOUNT_ID"));
        updatedApp.put("REST_API_AUTH_ENABLED", restAPIDetails.get("REST_API_AUTH_ENABLED"));
        updatedApp.put("REST_API_AUTH_STATUS", restAPIDetails.get("REST_API_AUTH_STATUS"));
        updatedApp.put("IS_NEW_APP", true);
        updatedApp.put("AZURE_AD_APP_STATUS", restAPIDetails.optString("AZURE_AD_APP_STATUS",null));
        updatedApp.put("O365_ACCOUNT",  accountDetails.optString("TENANT",null));
        updatedApp.put("USER_NAME", accountDetails.optString("USER_NAME",null));
        updatedApp.put("AZURE_ENVIRONMENT", restAPIDetails.get("AZURE_ENVIRONMENT"));
        updatedApp.put("ENDPOINT", restAPIDetails.get("ENDPOINT"));

        return updatedApp;
    }

    /**
     * Assigns a directory role to the app only when its stored APPLICATION_PROPERTIES contain
     * ADD_APPLICATION_TO_DIRECTORY_ROLE. It returns the app properties with directoryRoles, or
     * null when nothing was done or the assignment failed.
     */
    public static JSONObject checkAndAddRoleToApplicationForAccount(JSONObject account, JSONObject restApiDetails) throws Exception {
        JSONObject app = null;
        if (restApiDetails != null) {
            // APPLICATION_PROPERTIES must be a String here. A JSONObject value, as
            // validateAzureAdApp stores, would throw ClassCastException.
            JSONObject appProps = new JSONObject((String) restApiDetails.get("APPLICATION_PROPERTIES"));
            if (appProps.has("ADD_APPLICATION_TO_DIRECTORY_ROLE")) {
                account.put("USER_NAME", account.get("ACCOUNT_NAME"));
                account.put("AZURE_ENVIRONMENT", Office365Handler.getOptAzureEnvironment(account));
                // The private overload's appId parameter receives APPLICATION_OBJECT_ID, which is
                // what its beta/applications/{id} path takes.
                app = MSRestAPIHandler.checkAndAddRoleToApplicationForAccount(restApiDetails.optString("APPLICATION_NAME", null), restApiDetails.optString("APPLICATION_OBJECT_ID", null), account);
            }
            appProps.remove("ADD_APPLICATION_TO_DIRECTORY_ROLE");
        }
        return app;
    }

    /**
     * Uses the delegated user credential against the beta Graph API. It finds the app's service
     * principal by display name, reads the application, and lists the principal's memberOf names.
     * If none is Helpdesk Administrator, Privileged Authentication Administrator or Company
     * Administrator, it finds or activates the Helpdesk Administrator role and adds the principal
     * to it. On any failure it clears this account's app credential and the whole REST cache and
     * returns null.
     */
    private static JSONObject checkAndAddRoleToApplicationForAccount(String appDisplayName, String appId, JSONObject accountDetails) {
        JsonObject requestContent = new JsonObject();
        RestAPIRequest restAPIRequest = null;
        HashMap<String, String> queryMap = new HashMap<>();
        JSONObject response = new JSONObject();
        Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
        UserCredential cred;
        try {
            Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accountDetails));
            String baseUrl = env.msGraph();
            logger.info("Adding role to application -> " + appDisplayName);
            cred = CredentialManager.getUserCredentialFor(accountDetails);
            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/servicePrincipals");
            queryMap.put("filter", "displayName eq '" + appDisplayName + "'");
            queryMap.put("select", "id");
            restAPIRequest.setQueryMap(queryMap);
            String token = cred.getToken(baseUrl);
            RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);

            // The first principal with a matching display name is used. An empty result throws,
            // which ends in the catch.
            String appServicePrincipalId = response.getJSONArray("value").getJSONObject(0).optString("id", null);
            logger.info("Service principal -> " + appServicePrincipalId);

            JSONObject appProps = new JSONObject();
            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/applications/" + appId);
            RestAPIUtil.makeRestCall(token, appProps, restAPIRequest, accountId);
            logger.fine("Application Properties -> " + appProps);

            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/servicePrincipals/" + appServicePrincipalId + "/memberOf");
            queryMap.put("select", "displayName");
            queryMap.remove("filter");
            restAPIRequest.setQueryMap(queryMap);
            token = cred.getToken(baseUrl);
            RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
            JSONArray directoryRolesAssignedToApplication = response.getJSONArray("value");
            JSONArray directoryRoles = new JSONArray();
            boolean roleAlreadyAssigned = false;
            for (int i = 0; i < directoryRolesAssignedToApplication.length(); i++) {
                String roleDisplayName = directoryRolesAssignedToApplication.getJSONObject(i).optString("displayName", null);
                directoryRoles.put(roleDisplayName);
                if ("Helpdesk Administrator".equals(roleDisplayName) || "Privileged Authentication Administrator".equals(roleDisplayName) || "Company Administrator".equals(roleDisplayName)) {
                    roleAlreadyAssigned = true;
                }
            }
            // The same restAPIRequest is reused for the next calls, so its URL, query map, payload
            // and method must all be reset before each call.
            if (!roleAlreadyAssigned) {
                restAPIRequest.setUrl(baseUrl + "beta/directoryRoles");
                queryMap.put("select", "id");
                queryMap.put("filter", "displayName eq 'Helpdesk Administrator'");
                restAPIRequest.setQueryMap(queryMap);
                token = cred.getToken(baseUrl);
                RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                String roleId;
                if (response.getJSONArray("value").length() > 0) {
                    roleId = response.getJSONArray("value").getJSONObject(0).optString("id", null);
                } else {
                    logger.info("Helpdesk Administrator role is not activated by default. So activating the role.");
                    restAPIRequest.setUrl(baseUrl + "beta/directoryRoles");
                    // Activating a role takes a POST to directoryRoles with its template id and an
                    // empty query map. The new role's id is read from that POST response.
                    restAPIRequest.setQueryMap(new HashMap<String, String>());
                    String roleTemplateId = "729827e3-9c14-49f7-bb1b-9608f156bbb8";
                    requestContent.addProperty("roleTemplateId", roleTemplateId);
                    restAPIRequest.setPayload(requestContent);
                    restAPIRequest.setType(RestMethod.POST);
                    token = cred.getToken(baseUrl);
                    RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                    roleId = response.optString("id", null);
                    // The payload is replaced so the membership POST below sends only @odata.id,
                    // not the roleTemplateId.
                    requestContent = new JsonObject();
                }
                logger.info("Role id -> " + roleId);
                requestContent.addProperty("@odata.id", (baseUrl + "beta/servicePrincipals/" + appServicePrincipalId));
                restAPIRequest.setPayload(requestContent);
                restAPIRequest.setQueryMap(new HashMap<String, String>());
                restAPIRequest.setType(RestMethod.POST);
                // POSTing a reference to members/$ref adds the service principal to the role.
                restAPIRequest.setUrl(baseUrl + "beta/directoryRoles/" + roleId + "/members/$ref");
                token = cred.getToken(baseUrl);
                RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                directoryRoles.put("Helpdesk Administrator");
            }
            appProps.put("directoryRoles", directoryRoles);
            return appProps;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while adding roles to application : ",e);
            // Clearing both makes the next use rebuild the credential and reload REST details from
            // the database.
            CredentialManager.clearAppCredentialFor(getRestApiCache(accountId));
            MSRestAPIHandler.clearRestApiCache();
        }
        return null;
    }

    /**
     * Waits for permission replication, then fills appProps with servicePrincipalId and
     * directoryRoles (role display names). Both requests come from named templates whose {id}
     * placeholder is replaced. If the second request fails, servicePrincipalId may already be set
     * while directoryRoles is missing; errors are only logged.
     */
    public static void getApplicationAccountRoles(JSONObject appProps, Long accountId){
        RestAPIRequest restAPIRequest = null;
        JSONObject response = new JSONObject();
        String appId = appProps.optString("appId");
        try {
            RestAPIUtil.waitForPermissionReplication(accountId);
            restAPIRequest = RestAPIUtil.getRestAPIRequest("GET_SERVICE_PRINICPAL_ID", accountId);
            // The template filter holds an {id} placeholder, which is replaced with the app's
            // appId.
            restAPIRequest.getQueryMap().put("$filter", restAPIRequest.getQueryMap().get("$filter").replace("{id}", appId));
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
            String appServicePrincipalId = response.getJSONArray("value").getJSONObject(0).optString("id", null);
            appProps.put("servicePrincipalId", appServicePrincipalId);
            restAPIRequest = RestAPIUtil.getRestAPIRequest("SERVICE_PRINCIPAL_ROLES", accountId);
            restAPIRequest.setUrl(restAPIRequest.getRawUrl().replace("{id}", appServicePrincipalId));
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
            // A missing value array gives an empty role list instead of an exception.
            JSONArray directoryRolesAssignedToApplication = response.optJSONArray("value", new JSONArray());
            JSONArray directoryRoles = new JSONArray();
            for (int i = 0; i < directoryRolesAssignedToApplication.length(); i++) {
                String displayName = directoryRolesAssignedToApplication.getJSONObject(i).optString("displayName", null);
                directoryRoles.put(displayName);
            }
            appProps.put("directoryRoles", directoryRoles);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting roles to application : ",e);
        }
    }

    /**
     * Makes sure the app's service principal is a member of every role template in roleTemplates.
     * A null list returns true without any call. Templates already assigned are skipped, and true
     * is returned only if the remaining ones all come back assigned. For example, templates [A, B,
     * C] with B assigned sends [A, C] and needs two results back.
     */
    public static boolean updateRoleToApplication(JSONObject app, String token, JSONArray roleTemplates){
        try{
            if(roleTemplates == null){
                return true; //No need to configure role
            }
            // The environment and app id are read from the ENVIRONMENT and APP_ID keys, not the
            // keys used by the other methods.
            Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));
            String baseUrl = environment.msGraph();
            String servicePrincipalId = AzureADTenantConfiguration.getServicePrincipalID(app.getString("APP_ID"), token, baseUrl);
            if(servicePrincipalId == null){
                logger.log(Level.INFO, "Unable to get Service Principal while updating Role to Application");
                return false;
            }
            logger.info("Service principal -> " + servicePrincipalId);

            HashMap queryMap = new HashMap<>();
            queryMap.put("select", "roleTemplateId");
            String servicePrincipalEndpoint = baseUrl + "v1.0/servicePrincipals/" + servicePrincipalId + "/memberOf";
            HttpResponse getAppRole = RequestHandler.makeRequest(servicePrincipalEndpoint,token,"GET");
            // Any status other than 200 on the memberOf read stops the update with false.
            if(getAppRole.getStatusLine().getStatusCode()!=200){
                logger.log(Level.INFO, "Unable to get existing App Roles while updating new Roles to Application");
                return false;
            }
            String s = EntityUtils.toString(getAppRole.getEntity());
            JSONObject appResp = new JSONObject(s);

            JSONArray existingRoles = appResp.getJSONArray("value");
            List roleTemplateList = CollectionUtil.jsonArrayToList(roleTemplates);
            for(int itr=0;itr<existingRoles.length();itr++){
                // An entry without roleTemplateId makes getString throw, and the method returns
                // false from the catch.
                String roleTemplateId = existingRoles.getJSONObject(itr).getString("roleTemplateId");
                if(roleTemplateList.contains(roleTemplateId)){
                    // remove takes out one occurrence, so a template listed twice, as in [A, A]
                    // with A assigned, still leaves one A to assign.
                    roleTemplateList.remove(roleTemplateId);
                }
            }

            if(roleTemplateList.size() == 0){
                logger.log(Level.INFO, "All roles already assigned to Application");
                return true; //All roles already assigned to Application
            }

            String odataId = environment.msGraph() + "beta/servicePrincipals/" + servicePrincipalId;
            JSONArray updatedRoles = AzureADTenantConfiguration.updateRolesByTemplates(token, baseUrl, odataId, CollectionUtil.listToJsonArray(roleTemplateList));
            return updatedRoles!=null && updatedRoles.length() == roleTemplateList.size();

        }catch(Exception e){
           logger.log(Level.INFO, "Exception while updating roles to Application");
        }
        return false;
    }

    /**
     * Four statuses count as enabled, compared ignoring case; null or any other value gives false.
     */
    public static boolean restAPIEnabled(String azureAppStatus){
        return "SUCCESS".equalsIgnoreCase(azureAppStatus) || "UPDATE_CONSENT".equalsIgnoreCase(azureAppStatus)
                || "UPDATE_CONSENT_BY_LOGIN".equalsIgnoreCase(azureAppStatus) || "UPDATE_CERTIFICATE".equalsIgnoreCase(azureAppStatus);
    }

    /**
     * Returns null unless the details exist and the app status counts as enabled. SCOPE lists
     * every resourceAccess id in the app properties, and ROLE lists the directoryRoles names. If
     * parsing fails after the object is created, an empty or partly filled object is returned.
     */
    public static JSONObject getScopesOwnedByAppication(JSONObject restAPIDetails){
        JSONObject permissions = null;
        try {
            if (restAPIDetails != null && MSRestAPIHandler.restAPIEnabled(restAPIDetails.optString("AZURE_AD_APP_STATUS", null))) {
                permissions = new JSONObject();
                List<String> scopes = new ArrayList<>();
                List<String> roles = new ArrayList<>();
                JSONObject appProps = new JSONObject(restAPIDetails.optString("APPLICATION_PROPERTIES", null));
                JSONArray requiredResourceAccess = appProps.getJSONArray("requiredResourceAccess");
                for (int i = 0; i < requiredResourceAccess.length(); i++) {
                    JSONArray resourceAccess = requiredResourceAccess.getJSONObject(i).getJSONArray("resourceAccess");
                    for (int j = 0; j < resourceAccess.length(); j++) {
                        scopes.add(resourceAccess.getJSONObject(j).optString("id", null));
                    }
                }
                permissions.put("SCOPE", (Object) scopes);
                if (appProps.has("directoryRoles")) {
                    JSONArray directoryRoles = appProps.optJSONArray("directoryRoles");
                    for (int i = 0; i < directoryRoles.length(); i++) {
                        roles.add(directoryRoles.optString(i, null));
                    }
                }
                permissions.put("SCOPE", (Object) scopes);
                permissions.put("ROLE", (Object) roles);
            }
        }catch(Exception e){
            logger.log(Level.INFO,"MSRestAPIHandler -> getScopesOwnedByAppication : ",e);
        }
        return permissions;
    }

    /**
     * The first call loads every account with a null criteria; later misses load only the
     * requested account. An account with no app row stays missing, so every lookup for it queries
     * the database again and returns null.
     */
    public static JSONObject getRestApiCache(Long accountId) {
        if (restApiCache == null) {
            updateRestApiCache((Criteria) null);
        } else if (restApiCache.get(accountId) == null) {
            updateRestApiCache(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        }
        return restApiCache.get(accountId);
    }

    /**
     * Forces a full reload on the next getRestApiCache call.
     */
    public static void clearRestApiCache() {
        restApiCache = null;
    }

    public static void clearRestApiCache(Long id) {
        if (restApiCache != null) {
            restApiCache.remove(id);
        }
    }

    /**
     * Each account row is turned into details with secrets through getRestAPIDetailsByAccoundId;
     * accounts without an app row are skipped. A failure sets the map to null, so the next lookup
     * attempts a full load again.
     */
    private static void updateRestApiCache(Criteria criteria) {
        try {
            if (restApiCache == null) {
                restApiCache = new ConcurrentHashMap<>();
            }
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
                while (it.hasNext()) {
                    Row accRow = it.next();
                    JSONObject restApiDetails = getRestAPIDetailsByAccoundId((Long) accRow.get("O365_ACCOUNT_ID"), true);
                    if (restApiDetails != null) {
                        restApiCache.put(restApiDetails.getLong("O365_ACCOUNT_ID"), restApiDetails);
                    }
                }
            }
        } catch (Exception e) {
            restApiCache = null;
            logger.log(Level.INFO,"Exception while updating rest api cache", e);
        }
    }

    /**
     * The first call after a clear builds entries for every account in the accounts cache. The
     * result is null for an account with no stored roles.
     */
    public static JSONObject getDirectoryRoleCache(Long accountId) {
        if (directoryRoleCache == null) {
            updateDirectoryRoleCache();
        }
        return directoryRoleCache.get(accountId);
    }

    public static void clearDirectoryRoleCache() {
        directoryRoleCache = null;
    }

    public static void clearNamedLocationCache() {
        namedLocationCache = new ConcurrentHashMap<>();
    }

    public static void clearDirectoryRoleCache(Long id) {
        if (directoryRoleCache != null) {
            directoryRoleCache.remove(id);
        }
    }

    /**
     * A failure for any account discards the whole map, so the next lookup rebuilds all accounts.
     */
    private static void updateDirectoryRoleCache() {
        directoryRoleCache = new ConcurrentHashMap<>();
        try {
            for (Long accId : Office365Handler.getAccountsCache().keySet()) {
                updateDirectoryRoleCache(accId);
            }
        } catch (Exception e) {
            directoryRoleCache = null;
            logger.log(Level.INFO,"Exception while updating directory role cache", e);
        }
    }

    /**
     * Maps each stored ROLE_TEMPLATE_ID to its OBJECT_ID and DISPLAY_NAME. If two rows share a
     * template id, the later row wins. An account with no rows gets no entry.
     */
    private static void updateDirectoryRoleCache(Long accountId) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365DirectoryRoles", new Criteria(Column.getColumn("O365DirectoryRoles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Iterator<Row> it = dObj.getRows("O365DirectoryRoles");
            JSONObject directoryRoleDetails = new JSONObject();
            Row row;
            JSONObject roleDetails;
            while (it.hasNext()) {
                roleDetails = new JSONObject();
                row = it.next();
                roleDetails.put("OBJECT_ID", row.get("OBJECT_ID"));
                roleDetails.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                directoryRoleDetails.put((String) row.get("ROLE_TEMPLATE_ID"), roleDetails);
            }
            directoryRoleCache.put(accountId, directoryRoleDetails);
        }
    }

    /**
     * Fetches the tenant's directory roles and adds a row for each role whose OBJECT_ID is not yet
     * stored. Existing rows are never changed or removed, and a null result writes nothing. The
     * lookup loads the whole table, not only this account's rows.
     */
    private static void updateDirectoryRoles(String token, String endpoint, Long accountId) throws Exception {
        JSONArray roles = AzureADTenantConfiguration.getDirectoryRoles(token, endpoint);
        if (roles != null) {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365DirectoryRoles", (Criteria) null);
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                String id = role.optString("id", null);
                Row r = dO.getRow("O365DirectoryRoles", new Criteria(Column.getColumn("O365DirectoryRoles", "OBJECT_ID"), id, QueryConstants.EQUAL));
                if (r == null) {
                    r = new Row("O365DirectoryRoles");
                    r.set("OBJECT_ID", role.get("id"));
                    r.set("ROLE_TEMPLATE_ID", role.get("roleTemplateId"));
                    r.set("DISPLAY_NAME", role.get("displayName"));
                    r.set("DESCRIPTION", role.get("description"));
                    r.set("O365_ACCOUNT_ID", accountId);
                    dO.addRow(r);
                }
            }
            CommonUtil.getPersistenceLite().update(dO);
        }
    }

    /**
     * Returns the role's display name, or the template id itself when it cannot be resolved. A
     * miss takes an app token and runs updateRoleCache. If the account still has no cached roles
     * afterwards, the has call throws and the catch returns the template id.
     */
    public static String getDirectoryRoleDisplayName(String roleTemplateId, Long accountId) {
        String o = roleTemplateId;
        try {
            JSONObject directoryRoleDetails = MSRestAPIHandler.getDirectoryRoleCache(accountId);
            if (directoryRoleDetails == null || !directoryRoleDetails.has(roleTemplateId)) {
                AppCredential appCredential = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
                JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
                Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
                String endpoint = environment.msGraph();
                String token = appCredential.getToken(endpoint);
                updateRoleCache(roleTemplateId, token, accountId);
                directoryRoleDetails = MSRestAPIHandler.getDirectoryRoleCache(accountId);
            }
            if (directoryRoleDetails.has(roleTemplateId)) {
                o = ((JSONObject) directoryRoleDetails.get(roleTemplateId)).optString("DISPLAY_NAME");
            }
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "MSRestAPIHandler : Exception getting directory role id for role getDirectoryRoleDisplayName -> " + roleTemplateId, e);
        }
        return o;
    }

    /**
     * Same flow as getDirectoryRoleDisplayName but returns OBJECT_ID and uses the caller's token.
     * Unresolved ids fall back to the template id.
     */
    public static Object getDirectoryRoleId(String roleTemplateId, String token, Long accountId) {
        Object o = roleTemplateId;
        try {
            JSONObject directoryRoleDetails = MSRestAPIHandler.getDirectoryRoleCache(accountId);
            if (directoryRoleDetails == null || !directoryRoleDetails.has(roleTemplateId)) {
                updateRoleCache(roleTemplateId, token, accountId);
                directoryRoleDetails = MSRestAPIHandler.getDirectoryRoleCache(accountId);
            }
            if (directoryRoleDetails.has(roleTemplateId)) {
                o = ((JSONObject) directoryRoleDetails.get(roleTemplateId)).get("OBJECT_ID");
            }
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "MSRestAPIHandler : Exception getting directory role id for role templateid -> " + roleTemplateId, e);
        }
        return o;
    }

    /**
     * Synchronized on the class, so concurrent misses warm up and store roles one at a time. The
     * order matters: the role is warmed up first, then rows are stored from Graph, then this
     * account's cache entry is rebuilt from those rows.
     */
    synchronized private static void updateRoleCache(String roleTemplateId, String token, Long accountId) {
        try {
            JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
            Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
            String endpoint = environment.msGraph();
            logger.info("Warming up role for template -> " + roleTemplateId);
            AzureADTenantConfiguration.warmUpRole(token, endpoint, roleTemplateId);
            MSRestAPIHandler.updateDirectoryRoles(token, endpoint, accountId);
            MSRestAPIHandler.updateDirectoryRoleCache(accountId);
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "MSRestAPIHandler : Exception getting directory role id for role templateid -> " + roleTemplateId, e);
        }
    }

    /**
     * Reads one attribute of a user by id or principal name with $select. It returns the Gson
     * element, or null when the attribute is absent or any step fails.
     */
    public static Object getExistingDataForUser(String identity, Long accountId, String baseUrl, String attribName) {
        try {
            JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
            Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
            AppCredential appCredential = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
            String token = appCredential.getToken(baseUrl);
            RestAPIRequest request = new RestAPIRequest(environment.msGraph(), environment.msGraph() + "v1.0/users/" + RestAPIUtil.encodeURL(identity));
            request.setQuery("$select", attribName);
            if (ProductHandler.isProxyConfigured()) {
                request.setProxy(ProductHandler.getProxySettingsCache());
            }
            JSONObject resultObj = new JSONObject();
            RestAPIUtil.makeRestCall(token, resultObj, request, accountId);
            // Reparsing into Gson keeps the attribute's JSON shape (string, array or object) in
            // what is returned.
            JsonObject obj = new JsonParser().parse(resultObj.toString()).getAsJsonObject();
            return obj.get(attribName);
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing data for user -> ", e);
        }
        return null;
    }

    /**
     * Collects every page of a relationship, for example objectType "users" with relationShipName
     * "memberOf", as one Gson array. A non-200 status throws MSRestAPIException with that status
     * and Graph's error message. Other failures, such as an unparsable body, return an empty
     * array.
     */
    public static Object getExistingRelationShip(String identity, Long accountId, String baseUrl, String objectType, String relationShipName) throws Exception {
        try {
            JsonArray finalResult = new JsonArray();
            JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
            Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
            String endpoint = environment.msGraph();
            JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
            AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
            String token = appCredential.getToken(baseUrl);
            String url = endpoint + "v1.0/" + objectType + "/" + RestAPIUtil.encodeURL(identity) + "/" + relationShipName;
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("$select", "id,displayName,groupTypes,mailEnabled,securityEnabled,resourceProvisioningOptions");
            do {
                HttpResponse resp = RequestHandler.makeRequest(url, token, "GET", (String) null, queryMap, null);
                String s = EntityUtils.toString(resp.getEntity());
                // The body is parsed before the status check so the error message can be taken
                // from it.
                JsonObject obj = new JsonParser().parse(s).getAsJsonObject();
                if (resp.getStatusLine().getStatusCode() != 200) {
                    throw new MSRestAPIException(resp.getStatusLine().getStatusCode(), obj.getAsJsonObject("error").get("message").getAsString(), null);
                }
                finalResult.addAll(obj.get("value").getAsJsonArray());
                if (obj.has("@odata.nextLink")) {
                    url = obj.get("@odata.nextLink").getAsString();
                    // nextLink already includes $select, so the query map is dropped for the
                    // following pages.
                    queryMap = null;
                } else {
                    url = null;
                }
            } while (url != null);
            return finalResult;
        } catch (MSRestAPIException e) {
            TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing relationship for user -> ", e);
            throw e;
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing relationship for user -> ", e);
        }
        return new JsonArray();
    }

    /**
     * POSTs an authorization-code grant as form data to the provider URL and returns the parsed
     * JSON reply. The code is URL-encoded, and Content-Length is the UTF-8 byte count. An
     * IOException, which HttpURLConnection also throws when reading an error status, is logged and
     * null is returned.
     */
    public static JSONObject getToken(String provider,String code) throws Exception {
        JSONObject resp=null;
        try{
            String urlParameters = "client_id=YOUR_CLIENT_ID&scope=user.read+offline_access&redirect_uri=http://localhost:8365/OAuth.do&grant_type=authorization_code&code=" + URLEncoder.encode(String.valueOf(code), "UTF-8");
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;

            URL url = new URL(provider);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setDoOutput( true );
            // Redirects are not followed, so a 3xx reply is read as it is.
            conn.setInstanceFollowRedirects( false );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty( "charset", "utf-8");
            conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
            conn.setUseCaches( false );
            try( DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write( postData );
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            resp = new JSONObject(content.toString());
        }catch(IOException io){
            logger.log(Level.INFO,"",io);
        }
        return resp;
    }

    /**
     * Finds the account by tenant name (O365_ACCOUNT) and inserts or updates its app row from
     * processDetails. O365RestAPIDetails is joined as optional, so accounts without an app row are
     * still found. An unknown tenant writes nothing. restApiCache is not touched here.
     */
    public static void addAADApp(String tenant, JSONObject processDetails) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");
        List<String> optionals = new ArrayList<String>();
        optionals.add("O365RestAPIDetails");
        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        if(!dObj.isEmpty()){
            // Only the first matching account row is used.
            Row r = dObj.getRow("O365AccountConfiguration");
            Long accountId = (Long)r.get("O365_ACCOUNT_ID");
            boolean isAdd=false;
            Row appRow=dObj.getRow("O365RestAPIDetails");
            if(appRow==null){
                appRow=new Row("O365RestAPIDetails");
                isAdd=true;
            }
            appRow.set("O365_ACCOUNT_ID", accountId);
            appRow.set("APPLICATION_NAME", processDetails.opt("displayName"));
            appRow.set("APPLICATION_OBJECT_ID", processDetails.optString("objectId",null));
            appRow.set("APPLICATION_ID", processDetails.optString("appId",null));
            appRow.set("APPLICATION_SECRET", processDetails.optString("APPLICATION_SECRET",null));
            appRow.set("APPLICATION_URI", processDetails.optString("identifierUris",null));
            appRow.set("APPLICATION_REPLY_URLS", processDetails.optString("replyUrls",null));
            appRow.set("APPLICATION_PROPERTIES", processDetails.toString());
            if(isAdd){
                dObj.addRow(appRow);
            }else {
                dObj.updateRow(appRow);
            }
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Returns the SharePoint root URL, preferring a value cached on the account's REST details.
     * Otherwise it reads webUrl of the root site and appends '/'. The result is stored back on the
     * cached entry, so a missing webUrl caches just "/".
     */
    public static String getSharePointEndPoint(Long accountID) {
        JSONObject result = new JSONObject();
        JSONObject appDetails = getRestApiCache(accountID);
        String env = appDetails.optString("AZURE_ENVIRONMENT");
        Environment environment = Environment.getEnvironmentName(env);
        if (appDetails.has("SHAREPOINT_ENDPOINT")) {
            return appDetails.getString("SHAREPOINT_ENDPOINT");
        }
        String endPoint = null;
        try {
            RestAPIRequest restAPIRequest = new RestAPIRequest(environment.msGraph(), environment.msGraph() + "/v1.0/sites/root");
            restAPIRequest.setType(RestMethod.GET);
            AppCredential credential = CredentialManager.getAppCredentialFor(appDetails);
            RestAPIUtil.makeRequest(credential.getToken(restAPIRequest.getEndpoint()), result, restAPIRequest, appDetails.getLong("O365_ACCOUNT_ID"));
            endPoint = result.optString("webUrl") + "/";
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while fetching tenant ID using API", e);
            String subDomain = appDetails.getString("O365_ACCOUNT");
            endPoint = environment.sharePoint();
            if (env.equalsIgnoreCase("AzureCloud")) {
                endPoint = endPoint.replace("{0}", subDomain.replace(".onmicrosoft.com", ""));
            } else if (env.equalsIgnoreCase("AzureChinaCloud")) {
                endPoint = endPoint.replace("{0}", subDomain.replace(".partner.onmschina.cn",""));
            } else if (env.equalsIgnoreCase("AzureGermanyCloud")) {
                endPoint = endPoint.replace("{0}", subDomain.replace(".onmicrosoft.us", ""));
            }
        }
        if (restApiCache.get(accountID) != null) {
            restApiCache.get(accountID).put("SHAREPOINT_ENDPOINT", endPoint);
        }
        return endPoint;
    }

    /**
     * Returns a label's name, reloading this account's labels whenever the id is not yet known. An
     * unknown id or any error returns the id itself. Each lookup of an unknown id triggers a new
     * reload.
     */
    public static String getSensitivityLabels(Long accountId, String sensitivityLabelId) {
        try {
        	if(sensitivityLabels == null || !sensitivityLabels.containsKey(accountId) || !sensitivityLabels.get(accountId).has(sensitivityLabelId)) {
        		updateSensitivityLabelName(accountId);
        	}
            return sensitivityLabels.get(accountId).optString(sensitivityLabelId, sensitivityLabelId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting sensitivity label name ", e);
            return sensitivityLabelId;
        }
    }

    /**
     * Rebuilds the whole label map for one account. A label with a parent gets the name
     * "parent/child", for example "Confidential/Finance". If the fetch fails it returns an empty
     * list, and the account's map is replaced by an empty one.
     */
    private static void updateSensitivityLabelName(Long accountId){
    	if(sensitivityLabels == null) {
    		sensitivityLabels = new ConcurrentHashMap<>();
    	}
    	try {
    		JSONObject sensitivityLabelData = new JSONObject();
    		JSONArray valueList = getSPSensitiveLableValueList(accountId);
    		Iterator<Object> it = valueList.iterator();
    		while (it.hasNext()) {
    			JSONObject sensitivityList = (JSONObject) it.next();
    			// isNull is true both when parent is absent and when it is JSON null, so both
    			// cases count as top-level labels.
    			if (sensitivityList.isNull("parent")) {
    				sensitivityLabelData.put(sensitivityList.getString("id"), sensitivityList.getString("name"));
    			} else {
    				JSONObject parent = sensitivityList.getJSONObject("parent");	
    				sensitivityLabelData.put(sensitivityList.getString("id"), (parent.getString("name") + "/" + sensitivityList.getString("name")));
    			}
    		}
    		sensitivityLabels.put(accountId, sensitivityLabelData);
    	} catch (Exception e) {
    		logger.log(Level.INFO, "Exception while updating sensitivity label name list", e);
    	}
    }

    /**
     * Fetches labels through the named GET_SENSITIVE_LABEL request. On any error it returns an
     * empty array and logs only the message.
     */
    public static JSONArray getSPSensitiveLableValueList(Long accountId) {
        JSONArray lableList = new JSONArray();
        try {
            RestAPIRequest req = RestAPIUtil.getRestAPIRequest("GET_SENSITIVE_LABEL", accountId);
            JSONObject resultObj = new JSONObject();
            RestAPIUtil.makeRestCall(req.getToken(), resultObj, req, accountId);
            lableList = resultObj.getJSONArray("value");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
        }
        return lableList;
    }

    private static JSONObject getNamedLocationCache(Long accountId) {
        return namedLocationCache.get(accountId);
    }

    /**
     * Replaces the account's entry with every named location's id and display name. A fixed extra
     * entry labelled "Multifactor authentication trusted IPs" is always added, so even a failed
     * fetch caches that entry.
     */
    private static void updateNamedLocationCache(Long accountId){
        JSONArray location  = getApiValue("BETA_NAMED_LOCATIONS", accountId); 
        JSONObject namedLocationDetails = new JSONObject();
        for(int i=0;i<location.length();i++) {
            namedLocationDetails.put(location.getJSONObject(i).getString("id"),location.getJSONObject(i).getString("displayName") );
        }
        namedLocationDetails.put("00000000-0000-0000-0000-000000000000","Multifactor authentication trusted IPs");
        namedLocationCache.put(accountId,namedLocationDetails);
    }

    public static void clearNamedLocationCache(Long accountId) {
        if (namedLocationCache != null) {
            namedLocationCache.remove(accountId);
        }
    }

    /**
     * Runs the named request template for the account and returns its value array, or an empty
     * array on any error.
     */
    private static JSONArray getApiValue(String apiName, Long accountId) {
        JSONArray lableList = new JSONArray();
        try {
            RestAPIRequest req = RestAPIUtil.getRestAPIRequest(apiName, accountId);
            JSONObject resultObj = new JSONObject();
            RestAPIUtil.makeRestCall(req.getToken(), resultObj, req, accountId);
            lableList = resultObj.getJSONArray("value");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
        }
        return lableList;
    }

    /**
     * Returns the location's display name, or the id itself when it is unknown or a step fails. A
     * miss reloads the account's full list, so an id that stays unknown causes a reload on every
     * call.
     */
    public static String getNamedLocationDisplayName(String locationId, Long accountId) {
    	String o = locationId;
    	try {
    		JSONObject namedLocationDetails = getNamedLocationCache(accountId);
    		if (namedLocationDetails == null || !namedLocationDetails.has(locationId)) {
    			updateNamedLocationCache(accountId);
    			namedLocationDetails = getNamedLocationCache(accountId);
    		}
    		if (namedLocationDetails.has(locationId)) {
    			o = namedLocationDetails.getString(locationId);
    		}
    	} catch(Exception e) {
            logger.log(Level.INFO, "Exception while getNamedLocationDisplayName RestAPIDataHandler",e);
    	}

        return o;
    }
}
