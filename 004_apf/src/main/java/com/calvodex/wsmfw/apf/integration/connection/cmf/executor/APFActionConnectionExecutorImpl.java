/*
 * Sends an API request either as a JSON call through HttpUtil or as a URL-encoded form built here
 * with Apache HttpClient, choosing by the request's Content-Type header.
 * constructHttpReqAndGetResponse overrides the parent's hook and is the entry point for both
 * paths. The form path flattens the body into name/value pairs, picks a request class by HTTP
 * method, copies each header onto it and hands it to HttpUtil with the URL bean's timeout.
 */
package com.calvodex.wsmfw.apf.integration.connection.cmf.executor;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.executor.impl.APFActionRESTAPIExecutorImpl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APFActionConnectionExecutorImpl extends APFActionRESTAPIExecutorImpl {

    private static final Logger LOGGER = Logger.getLogger(APFActionConnectionExecutorImpl.class.getName());
    private static final String APPLICATION_JSON = "application/json";
    private static final String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";

    @Override
    public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        // A missing Content-Type defaults to JSON. Matching is exact string equality, so a value
        // such as "application/x-www-form-urlencoded; charset=UTF-8" is not a form match and takes
        // the JSON path, like any other unlisted type.
        String contentType = (String) apiBuilder.getHeaders().getOrDefault("Content-Type", APPLICATION_JSON);
        switch (contentType) {
            case APPLICATION_FORM_URL_ENCODED:
                return postHttpRequest(absoluteURL, urlBuilder, apiBuilder);
            case APPLICATION_JSON:
            default:
                return processHttpRequest(absoluteURL, urlBuilder, apiBuilder);
        }
    }

    /**
     * A null body is sent as an empty JSON object; a HashMap body is sent as its entries.
     */
    private HttpUtil.HttpResult processHttpRequest(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        return HttpUtil.processHttpRequest(absoluteURL, urlBuilder.getMethod(),
                new JSONObject(apiBuilder.getHeaders()), apiBuilder.getBodyContentAsJSON(), urlBuilder.getTimeout());
    }


    private HttpUtil.HttpResult postHttpRequest(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {

        // The absoluteURL argument is replaced by the URL bean's own absolute URL, so the caller's
        // value is not used on this path.
        absoluteURL = urlBuilder.getAbsoluteURL();

        // A null body becomes an empty form, a HashMap is wrapped as JSON, and any other body is
        // cast to JSONObject.
        JSONObject bodyContentAsJSON = apiBuilder.getBodyContent() == null ? new JSONObject() :
                (apiBuilder.getBodyContent() instanceof HashMap ? new JSONObject((HashMap) apiBuilder.getBodyContent())
                        : (JSONObject) apiBuilder.getBodyContent());

        // Keys and values are stored alternately, two slots per entry, so the length is even and
        // the pairing loop below can step by two without running past the end.
        String[] postParamStrings = new String[(bodyContentAsJSON.length() * 2)];

        int index = 0;
        for (Iterator<String> it = bodyContentAsJSON.keys(); it.hasNext(); ) {
            String key = it.next();
            postParamStrings[index++] = key;
            // Values go through toString, so a nested object is sent as its JSON text. For body
            // {"a":1,"b":"x"} the array becomes ["a","1","b","x"] (key order follows JSONObject
            // iteration), giving pairs a=1 and b=x.
            postParamStrings[index++] = bodyContentAsJSON.get(key).toString();
        }

        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        for (int i = 0; i < postParamStrings.length; i += 2) {
            postParameters.add(new BasicNameValuePair(postParamStrings[i], postParamStrings[i + 1]));
        }

        // UTF-8 is the default encoding, and a charset set on the URL bean replaces it.
        StringEntity entity = new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8);
        if (urlBuilder.getEncodingCharset() != null) {
            entity = new UrlEncodedFormEntity(postParameters, urlBuilder.getEncodingCharset());
        }

        JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());

        // For DELETE and GET no entity is attached, so the form body is dropped for those methods.
        HttpRequestBase httpRequestBase = getHttpRequestBase(urlBuilder.getMethod(), entity);

        httpRequestBase.setURI(URI.create(absoluteURL));
        Iterator<String> headerItr = headerProperties.keys();
        while (headerItr.hasNext()) {
            String headerKey = headerItr.next();
            httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
        }

        return HttpUtil.getHttpResponse(httpRequestBase, urlBuilder.getTimeout());

    }

    /**
     * Method names are matched case-sensitively, and any name other than POST, PUT, PATCH or
     * DELETE, including lowercase ones, yields a GET. The URI is left unset here and is filled in
     * by the caller.
     */
    private static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {
        switch (method) {
            case "POST": {
                HttpPost httpPost = new HttpPost();
                if (requestEntity != null) {
                    httpPost.setEntity(requestEntity);
                }
                return httpPost;
            }
            case "PUT": {
                HttpPut httpPut = new HttpPut();
                if (requestEntity != null) {
                    httpPut.setEntity(requestEntity);
                }
                return httpPut;
            }
            case "PATCH": {
                HttpPatch httpPatch = new HttpPatch();
                if (requestEntity != null) {
                    httpPatch.setEntity(requestEntity);
                }
                return httpPatch;
            }
            case "DELETE": {
                return new HttpDelete();
            }
            default:
                return new HttpGet();
        }
    }

}
