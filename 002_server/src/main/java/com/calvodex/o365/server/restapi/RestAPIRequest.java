/*
 * Holds everything needed to issue one HTTP call through a Retrofit RestAPIService and to derive
 * per-parent copies of it. The raw URL keeps its {name} placeholders. updatePathValues fills
 * pathValues (URL-encoded) from a parent result, and updateQueryMap writes result attributes into
 * the query values. getUrl splices the path values in only when callRequest builds the call. clone
 * copies the maps and payload, so a template request can be specialised per parent result without
 * altering the template.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.rules.Rule;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * One REST API call: its endpoint (the token resource and the base of the URL), the URL with
 * {name} placeholders filled from the path values, the query parameters, headers, payload and
 * the credential that supplies its token. A child request is called once per result of this one.
 */
public class RestAPIRequest implements Cloneable {

    /** How the response is read, as O365RestAPIURLPaths.RESPONSE_TYPE numbers it. */
    public enum ResponseType {
        JSONObject, JSONArray, IMAGE, CSV, CUSTOM;

        /**
         * Relies on the declaration order above. 1 to 4 map to JSONObject, JSONArray, IMAGE and
         * CSV through values()[type - 1], so 3 gives IMAGE. Any other number, such as 0, 5 or a
         * negative one, gives CUSTOM.
         */
        static ResponseType get(int type) {
            return type >= 1 && type <= 4 ? values()[type - 1] : CUSTOM;
        }
    }

    /**
     * Group 1 is the name between one pair of braces, nested braces excluded. "users/{id}" yields
     * "id"; in "{{x}}" only the inner "{x}" matches.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private String endpoint;
    private String url;
    private String name;
    private String pathName;
    /**
     * callRequest's default branch also sends a GET for any method it does not list.
     */
    private RestMethod type = RestMethod.GET;
    private HashMap<String, String> headers = new HashMap<>();
    private HashMap<String, String> queryMap = new HashMap<>();
    private HashMap<String, String> pathValues = new HashMap<>();
    private HashMap<String, String> attributesMap = new HashMap<>();
    /**
     * setPayload may replace this with null; callRequest then sends an empty object instead.
     */
    private JsonObject payload = new JsonObject();
    private TokenVendor.TokenCredential tokenClass;
    private RestAPIService restApiService;
    private JSONObject proxy;
    private ResponseType responseType = ResponseType.JSONObject;
    private JSONTransformer jsonTransformer;
    private Rule rule;
    private RestAPIRequest childRequest;
    private Integer relationShipType;

    public RestAPIRequest(String endpoint, String url) {
        this.endpoint = endpoint;
        this.url = url;
    }

    /**
     * The path is appended as is, with no separator added: url "base/" and path "users" give
     * "base/users".
     */
    public RestAPIRequest(String endpoint, String url, String path) {
        this(endpoint, url + path);
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** Moves the request to another endpoint; a URL under the old endpoint moves with it. */
    public void setEndpoint(String endpoint) {
        // Uses the old endpoint, so it must run before the field is reassigned. With endpoint "A"
        // and url "A/x", setting "B" gives "B/x"; a URL that does not start with the old endpoint
        // stays unchanged.
        if (url != null && this.endpoint != null && url.startsWith(this.endpoint)) {
            url = endpoint + url.substring(this.endpoint.length());
        }
        this.endpoint = endpoint;
    }

    public String getRawUrl() {
        return url;
    }

    /** The URL with each {name} whose path value is known replaced by that value. */
    public String getUrl() {
        // A null URL returns null, and with no path values the raw URL is returned untouched.
        if (url == null || pathValues.isEmpty()) {
            return url;
        }
        Matcher m = PLACEHOLDER.matcher(url);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = pathValues.get(m.group(1));
            // An unknown name keeps its original "{name}" text. quoteReplacement stops a "$" or
            // "\" in a value from being read as a group reference. With {id: "42"},
            // "users/{id}/{kind}" becomes "users/42/{kind}".
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Replaces every literal occurrence in the raw URL and requires url to be set.
     */
    public void updateURLPathByValue(String placeholder, String value) {
        url = url.replace(placeholder, value);
    }

    public HashMap<String, String> getPathValues() {
        // Returns the live map, or null rather than an empty map, so callers must check for null.
        return pathValues.isEmpty() ? null : pathValues;
    }

    public void setPathValue(String key, String value) {
        pathValues.put(key, value);
    }

    /** Fills the URL's placeholders from the attributes of a parent result. */
    public void updatePathValues(JSONObject result) {
        // Scans the raw URL, so names filled earlier are looked up again in the new result. A name
        // that is missing or JSON null there keeps any previous value. URLEncoder form-encodes a
        // space as "+", which is turned into "%20" for a path segment: "Sales Team" becomes
        // "Sales%20Team". A literal plus was already encoded as %2B, so it is unaffected.
        Matcher m = PLACEHOLDER.matcher(url);
        while (m.find()) {
            Object value = result.opt(m.group(1));
            if (value != null && value != JSONObject.NULL) {
                pathValues.put(m.group(1), URLEncoder.encode(value.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
    }

    /** Fills the {name} placeholders inside query values from the attributes of a parent result. */
    public void updateQueryMap(JSONObject result) {
        // Rewrites the entries in place, so once a placeholder is replaced a later result has
        // nothing left to substitute; run it on a clone to keep the template. Values go in
        // unencoded and are left to Retrofit's @QueryMap encoding.
        for (Map.Entry<String, String> query : queryMap.entrySet()) {
            Matcher m = PLACEHOLDER.matcher(query.getValue());
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                Object value = result.opt(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(value != null && value != JSONObject.NULL ? value.toString() : m.group()));
            }
            m.appendTail(sb);
            query.setValue(sb.toString());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public RestMethod getType() {
        return type;
    }

    public void setType(RestMethod type) {
        this.type = type;
    }

    public HashMap<String, String> getHeadersMap() {
        return headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public HashMap<String, String> getQueryMap() {
        return queryMap;
    }

    public void setQueryMap(HashMap<String, String> queryMap) {
        this.queryMap = queryMap;
    }

    public void setQuery(String name, String value) {
        queryMap.put(name, value);
    }

    public void removeQuery(String name) {
        queryMap.remove(name);
    }

    public void setAttributesMap(String paramName, String attribName) {
        attributesMap.put(paramName, attribName);
    }

    public JsonObject getPayload() {
        return payload;
    }

    public void setPayload(JsonObject payload) {
        this.payload = payload;
    }

    public TokenVendor.TokenCredential getTokenClass() {
        return tokenClass;
    }

    public void setTokenClass(TokenVendor.TokenCredential tokenClass) {
        this.tokenClass = tokenClass;
    }

    /** A token for this request's endpoint from its credential, cached until it expires. */
    public String getToken() throws Exception {
        // tokenClass must be set; the endpoint is the key the token is requested for.
        return tokenClass.getToken(endpoint);
    }

    public RestAPIService getRestApiService() {
        return restApiService;
    }

    public void setRestApiService(RestAPIService restApiService) {
        this.restApiService = restApiService;
    }

    /** The call of this request's method, built on its REST API service. */
    public Call<ResponseBody> callRequest() {
        // The URL is resolved here, so path values set later do not affect the returned Call.
        String u = getUrl();
        JsonObject body = payload != null ? payload : new JsonObject();
        switch (type) {
            case POST:
                return restApiService.post(body, u, queryMap, headers);
            case PATCH:
                return restApiService.patch(body, u, queryMap, headers);
            case PUT:
                return restApiService.put(body, u, queryMap, headers);
            case DELETE:
                // DELETE is sent without the payload.
                return restApiService.delete(u, queryMap, headers);
            default:
                // Used for GET.
                return restApiService.getRawjson(u, queryMap, headers);
        }
    }

    public JSONObject getProxy() {
        return proxy;
    }

    public void setProxy(JSONObject proxy) {
        this.proxy = proxy;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = ResponseType.get(responseType);
    }

    public JSONTransformer getJsonTransformer() {
        return jsonTransformer;
    }

    public void setJsonTransformer(JSONTransformer jsonTransformer) {
        this.jsonTransformer = jsonTransformer;
    }

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }

    public RestAPIRequest getChildRequest() {
        return childRequest;
    }

    public void setChildRequest(RestAPIRequest childRequest) {
        this.childRequest = childRequest;
    }

    public Integer getRelationShipType() {
        return relationShipType;
    }

    public void setRelationShipType(Integer relationShipType) {
        this.relationShipType = relationShipType;
    }

    /** A copy whose URL, maps and payload can change without touching this request. */
    @Override
    public RestAPIRequest clone() {
        try {
            // super.clone copies references, so the service, credential, proxy, transformer, rule
            // and child request stay shared with this request.
            RestAPIRequest copy = (RestAPIRequest) super.clone();
            copy.headers = new HashMap<>(headers);
            copy.queryMap = new HashMap<>(queryMap);
            copy.pathValues = new HashMap<>(pathValues);
            copy.attributesMap = new HashMap<>(attributesMap);
            copy.payload = payload != null ? payload.deepCopy() : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is wrapped as unchecked
            // only to satisfy the signature.
            throw new IllegalStateException(e);
        }
    }
}
