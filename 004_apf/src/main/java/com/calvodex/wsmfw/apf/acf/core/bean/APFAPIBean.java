package com.calvodex.wsmfw.apf.acf.core.bean;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The headers, query parameters (a flat name, value, name, value ... array) and body of a request.
 * Built on a URL bean, it takes the URL's APFAPIURLParams: PARAM_TYPE 1000 are headers, 2000 query
 * parameters and 3000 body fields (1500, the authorization headers, are added by the credential
 * processor); a defined parameter (IS_DEFINED) carries its
 * PARAM_VALUE, any other takes the value of its name from the given values.
 */
public class APFAPIBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<Object, Object> headers;
    private String[] queryParams;
    private Object bodyContent;

    public APFAPIBean(HashMap<Object, Object> headers, String[] queryParams, HashMap<Object, Object> bodyContent) {
        // Null headers and query parameters become empty. A null body stays null.
        this.headers = headers == null ? new HashMap<>() : headers;
        this.queryParams = queryParams == null ? new String[0] : queryParams;
        this.bodyContent = bodyContent;
    }

    public APFAPIBean(APFAPIURLBean urlBuilder) throws DataAccessException {
        // With no values given, only defined (IS_DEFINED) parameters get a value.
        this(urlBuilder, new HashMap<>(), null);
    }

    public APFAPIBean(APFAPIURLBean urlBuilder, HashMap<Object, Object> values) throws DataAccessException {
        this(urlBuilder, new HashMap<>(), values);
    }

    public APFAPIBean(APFAPIURLBean urlBuilder, HashMap<Object, Object> headers, HashMap<Object, Object> values) throws DataAccessException {
        // The given headers map is filled in place, not copied.
        this(headers, null, null);
        ArrayList<String> params = new ArrayList<>();
        HashMap<Object, Object> body = new HashMap<>();
        DataObject paramsDO = urlBuilder.getParamsDO();
        Iterator<Row> paramRows = paramsDO == null ? null : paramsDO.getRows("APFAPIURLParams");
        while (paramRows != null && paramRows.hasNext()) {
            Row paramRow = paramRows.next();
            String name = (String) paramRow.get("PARAM_NAME");
            // Boolean.TRUE.equals treats a null IS_DEFINED as not defined, so the value comes from
            // the given values.
            Object value = Boolean.TRUE.equals(paramRow.get("IS_DEFINED")) ? paramRow.get("PARAM_VALUE") : (values == null ? null : values.get(name));
            // A parameter without a name, type or value is left out of the request.
            if (name == null || value == null || paramRow.get("PARAM_TYPE") == null) {
                continue;
            }
            // The type is parsed from its text, so numeric and text column values both work.
            // Non-numeric text throws NumberFormatException.
            long type = Long.parseLong(paramRow.get("PARAM_TYPE").toString().trim());
            if (type == APFAMCommonUtil.HEADERS) {
                // Headers and query values become strings, while body values keep their type.
                this.headers.put(name, value.toString());
            } else if (type == APFAMCommonUtil.QUERY_PARAMS) {
                // Query parameters are flat pairs; for example, page=1 and size=50 give ["page",
                // "1", "size", "50"].
                params.add(name);
                params.add(value.toString());
            } else if (type == APFAMCommonUtil.BODY_CONTENT) {
                body.put(name, value);
            }
        }
        this.queryParams = params.toArray(new String[0]);
        // With no body fields the body stays null. Types other than the three above are ignored.
        this.bodyContent = body.isEmpty() ? null : body;
    }

    public void appendHeaders(HashMap<Object, Object> extraHeaders) {
        if (extraHeaders != null) {
            // Extra headers replace headers of the same name.
            headers.putAll(extraHeaders);
        }
    }

    public HashMap<Object, Object> getHeaders() {
        return headers;
    }

    public String[] getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(String[] queryParams) {
        this.queryParams = queryParams;
    }

    public Object getBodyContent() {
        return bodyContent;
    }

    /** The body as JSON: empty when there is none, a map as its entries. */
    public JSONObject getBodyContentAsJSON() {
        if (bodyContent instanceof JSONObject) {
            return (JSONObject) bodyContent;
        }
        // The body is only ever set as a HashMap or a JSONObject, so this cast holds.
        return bodyContent == null ? new JSONObject() : new JSONObject((HashMap<?, ?>) bodyContent);
    }

    public void setBodyContent(HashMap<Object, Object> bodyContent) {
        this.bodyContent = bodyContent;
    }

    public void setBodyContent(JSONObject bodyContent) {
        this.bodyContent = bodyContent;
    }
}
