/*
 * Holds one API URL definition. It is filled either by build(), which runs one left-joined query
 * over the URL, URL parameter, endpoint-mapping and endpoint tables using the criteria a
 * constructor prepared, or by the five-argument constructor with no database lookup. After that,
 * processBaseURL or processBaseURLWithData replaces each "{key}" placeholder listed in the
 * comma-separated URL keys and writes the result back into absoluteURL. Scopes are kept as a list
 * split from one comma-separated string.
 */
package com.calvodex.wsmfw.apf.acf.core.bean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * Bean to hold the API URL
 *
 */
public class APFAPIURLBean implements Serializable {

    private static final long serialVersionUID = 4L;

    private Long urlId = null;
    private Long endpointId = null;
    private String urlName = null;
    private String baseURL = null;
    private String absoluteURL = null;
    private String urlKeys = null;
    private String method = null;

    private String encodingCharset = null;
    private boolean isPayloadNeeded = false;

    /**
     * Stays null until loadScopes runs, so a bean built through the no-argument constructor
     * returns null from getScopes until scopes are loaded.
     */
    private ArrayList<String> scopesList = null;

    private Integer timeout = null;
    private DataObject paramsDO = null;
    /**
     * Selects the rows build() loads. Only the id and app/name constructors set it, so it is null
     * for the no-argument and five-argument constructors.
     */
    private Criteria urlCriteria = null;

    public APFAPIURLBean() {
    }

    public APFAPIURLBean(Long urlId) {
        this.urlId = urlId;
        urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), urlId, QueryConstants.EQUAL);
    }

    public APFAPIURLBean(Long appId, String urlName) {
        urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), appId, QueryConstants.EQUAL);
        // Narrows the match from the whole app to the URL with this name inside it.
        urlCriteria = urlCriteria.and(new Criteria(Column.getColumn("APFAPIURLs", "URL_NAME"), urlName, QueryConstants.EQUAL, false));
    }
    
    public APFAPIURLBean (Long appId, String urlName, Long endpointId) {
        this(appId, urlName);
        // The endpoint filter is added only when an id is given. It targets the endpoints table,
        // which build() reaches through left joins via the mapping table.
        if (endpointId != null) {
        	this.endpointId = endpointId;
            urlCriteria = urlCriteria.and(new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"), endpointId, QueryConstants.EQUAL, false));
        }
    }
    // Builds the bean from given values without a database lookup
    public APFAPIURLBean (String absoluteURL, String urlKeys, String method, boolean isPayloadNeeded,String scopes) {
        this.absoluteURL = absoluteURL;
        this.urlKeys = urlKeys;
        this.method = method;
        this.isPayloadNeeded = isPayloadNeeded;
        // A null scopes string leaves an empty list rather than null.
        loadScopes(scopes);
    }

    /**
     * Builds the API URL bean
     * 
     * @return Bean APFAPIURLBean
     * @throws DataAccessException
     */
    public APFAPIURLBean build() throws DataAccessException {
    	// Left joins keep the URL row even when it has no parameters or no endpoint mapping, so a
    	// plain URL still loads.
    	SelectQuery urlQuery = DBUtil.getJoinQuery("APFAPIURLs", "APFAPIURLParams", "URL_ID", "URL_ID", Join.LEFT_JOIN, urlCriteria); // Join between API Url and API URL Params table
    	urlQuery.addJoin(new Join("APFAPIURLs", "APFAPIUrlVsAPFAPIEndpointMapping", new String[] {"URL_ID"}, new String[] {"URL_ID"}, Join.LEFT_JOIN));
    	urlQuery.addJoin(new Join("APFAPIUrlVsAPFAPIEndpointMapping", "APFAPIEndpoints", new String[] {"API_ENDPOINT_ID"}, new String[] {"API_ENDPOINT_ID"}, Join.LEFT_JOIN));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "APP_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_NAME"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "BASE_URL"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_PATH"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_KEYS"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "METHOD"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "SCOPES"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "ENCODING_CHARSET"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "IS_PAYLOAD_NEEDED"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "TIMEOUT_DURATION"));
        
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "URL_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_NAME"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_VALUE"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "DATA_TYPE"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "IS_DEFINED"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_URL"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "DEFAULT_ENDPOINT_INPUTS"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "IS_CUSTOM"));

        // One DataObject holds the rows of every joined table. It is kept whole as paramsDO, so
        // callers can read the parameter rows later.
        DataObject urlDO = CommonUtil.getPersistence().get(urlQuery);
        // Only the first URL row is used. If the criteria match nothing, the fields keep their
        // earlier values and build still returns this.
        Row urlRow =  urlDO.getFirstRow("APFAPIURLs");
        if (urlRow != null) {
            urlId = (Long) urlRow.get("URL_ID");
            urlName = (String) urlRow.get("URL_NAME");
            baseURL = (String) urlRow.get("BASE_URL");
            // The absolute URL is the base and the path joined as they are. For example, BASE_URL
            // "X" and URL_PATH "/items/{id}" give "X/items/{id}", with the placeholder left for
            // processBaseURL.
            absoluteURL = urlRow.get("BASE_URL") + (String) urlRow.get("URL_PATH");
            urlKeys = (String) urlRow.get("URL_KEYS");
            method = (String) urlRow.get("METHOD");
            timeout = (Integer) urlRow.get("TIMEOUT_DURATION");
            encodingCharset = ((urlRow.get("ENCODING_CHARSET") != null) ? (String) urlRow.get("ENCODING_CHARSET") : null);
            isPayloadNeeded = (Boolean) urlRow.get("IS_PAYLOAD_NEEDED");
            paramsDO = urlDO;
            loadScopes((String) urlRow.get("SCOPES"));
        }
        // A non-empty endpoint URL replaces only baseURL. absoluteURL was already formed from the
        // URL row's own base and is not rebuilt here.
        Row apiEndpointRow =  urlDO.getRow("APFAPIEndpoints");
        if(apiEndpointRow != null) {
        	endpointId = (Long) apiEndpointRow.get("API_ENDPOINT_ID");
        	if(!StringUtil.isNullOrEmpty((String) apiEndpointRow.get("API_ENDPOINT_URL"))) {
        		baseURL = (String) apiEndpointRow.get("API_ENDPOINT_URL");
            }
        }

        return this;
    }
    /**
     * Processes and constructs the URL
     * 
     * @param JSONObject urlValues
     */
    public void processBaseURL(JSONObject urlValues){
    	// Passes a throwaway details object, so the substituted values are not reported back to
    	// the caller.
    	processBaseURL(urlValues, new JSONObject());
    }
    
    /**
     * Splits the URL keys on commas without trimming, so "a,b" looks for "{a}" and "{b}", but "a,
     * b" looks for "{ b}". Each value must be in urlValues, because getString throws a
     * JSONException for a missing key. Each substituted value is also copied into details.
     */
    public void processBaseURL(JSONObject urlValues, JSONObject details) {
        String url = getAbsoluteURL();
        String urlKeys= getURLKeys();
        if (urlKeys != null) {
            String[] urlKeysArray = urlKeys.split(",");
            for (String urlKey : urlKeysArray) {
                url = url.replace("{" + urlKey + "}", urlValues.getString(urlKey));
                
                details.put(urlKey, urlValues.getString(urlKey)); 
            }
        }
        // Overwrites absoluteURL. A second call therefore finds no placeholders left and leaves
        // the URL unchanged.
        setAbsoluteURL(url);
    }
    /**
     * Processes and constructs the URL
     * 
     * @param JSONObject URL values,HashMap<Object,Object> additional details
     */

    public void processBaseURLWithData(JSONObject urlValues, HashMap<Object, Object> additionalDetails) {
        String url = getAbsoluteURL();
        String urlKeys = getURLKeys();
        if (urlKeys != null) {
            String[] urlKeysArray = urlKeys.split(",");
            for (String urlKey : urlKeysArray) {
                String value;
                if (urlValues.has(urlKey)) {
                    value = urlValues.getString(urlKey);
                }
                else {
                    Object objValue = additionalDetails.get(urlKey);
                    value =  objValue!= null ? objValue.toString() : null;
                    urlValues.put(urlKey, value);
                }
                // String.replace swaps every occurrence, so a key that appears twice in the path
                // is filled in both places.
                url = url.replace("{" + urlKey + "}", value);
            }
        }
        setAbsoluteURL(url);
    }
    /**
     * Loads the scope list
     * 
     * @param String URL scopes
     */
    public void loadScopes(String scopes) {
        // Each call replaces the earlier list instead of adding to it. Entries are not trimmed or
        // de-duplicated: "a,b,a" gives [a, b, a].
        scopesList = new ArrayList<>();
        if (scopes != null) {
            Collections.addAll(scopesList, scopes.split(","));
        }
    }
    public void setURLId(Long urlId) {
        this.urlId = urlId;
    }
    public void setEndpointId(Long endpointId) {
		this.endpointId = endpointId;
	}
    public void setURLName(String urlName) {
        this.urlName = urlName;
    }
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }
    public void setAbsoluteURL(String absoluteURL) {
        this.absoluteURL = absoluteURL;
    }
    public void setMethod(String method) {
        this.method = method;
    }
    public void setEncodingCharset(String charSet) {
        this.encodingCharset = charSet;
    }
    public void setPayloadNeeded(Boolean isPayloadNeeded) {
        this.isPayloadNeeded = isPayloadNeeded;
    }
    public void setURLKeys(String urlKeys) {
        this.urlKeys = urlKeys;
    }
    public void setParamsDO(DataObject paramsDO) {
        this.paramsDO = paramsDO;
    }
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
    public Long getURLId() {
        return urlId;
    }
    public String getURLName() {
        return urlName;
    }
    public String getBaseURL() {
        return baseURL;
    }
    public String getAbsoluteURL() {
        return absoluteURL;
    }
    public String getMethod() {
        return method;
    }
    public String getEncodingCharset() {
        return encodingCharset;
    }
    /**
     * Boxes the primitive field, so the result is never null. Before build() or the five-argument
     * constructor sets it, the result is false.
     */
    public Boolean IsPayloadNeeded() {
        return isPayloadNeeded;
    }
    public String getURLKeys() {
        return urlKeys;
    }
    /**
     * Returns the bean's own list, not a copy, so changes a caller makes show up in the bean.
     */
    public ArrayList<String> getScopes() {
    	return scopesList;
    }
    public Integer getTimeout() {
        return timeout;
    }
    public DataObject getParamsDO() {
        return paramsDO;
    }
	public Long getEndpointId() {
		return endpointId;
	}

}
