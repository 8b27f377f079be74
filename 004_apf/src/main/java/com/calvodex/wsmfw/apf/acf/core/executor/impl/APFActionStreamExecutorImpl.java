/*
 * Streaming variant of the REST executor. It inherits doExecute and reExecute and changes only how
 * the request is sent. It builds the request itself from the method and normalized body, copies
 * the headers onto it, and reads the response through HttpUtil.getHttpResponseStream on a proxy
 * client. The result is then passed to processHttpStreamResult, an empty hook that subclasses can
 * fill, and the client is closed afterwards.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

public class APFActionStreamExecutorImpl extends APFActionRESTAPIExecutorImpl {

    /**
     * The logger uses the parent class's name, so these messages appear under the REST executor's
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIExecutorImpl.class.getName());

    @Override
    public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        JSONObject bodyContent;
        if (apiBuilder.getBodyContent() == null) {
            bodyContent = new JSONObject();
        } else if (apiBuilder.getBodyContent() instanceof JSONObject) {
            bodyContent = (JSONObject) apiBuilder.getBodyContent();
        } else if (apiBuilder.getBodyContent() instanceof HashMap) {
            bodyContent = new JSONObject((Map) apiBuilder.getBodyContent());
        } else { //For request body beside json.
            bodyContent = new JSONObject(apiBuilder.getBodyContent());
        }
        HttpRequestBase httpRequestBase = HttpUtil.getHttpRequestBase(urlBuilder.getMethod(), bodyContent);
        httpRequestBase.setURI(URI.create(absoluteURL));
        JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());
        Iterator<String> headerItr = headerProperties.keys();
        while (headerItr.hasNext()) {
            String headerKey = headerItr.next();
            // setHeader replaces any earlier header with the same name.
            httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
        }
        HttpUtil.HttpResult result = null;
        CloseableHttpClient httpClient = null;
        try {
            // Get a proxy client with the configured timeout
            httpClient = HttpUtil.getProxyClient(urlBuilder.getTimeout());
            result = HttpUtil.getHttpResponseStream(httpRequestBase, httpClient, urlBuilder.getTimeout());
            // The hook runs before the client is closed, so a subclass can read the stream while
            // the connection is still open.
            processHttpStreamResult(result);
        } catch (ConnectionClosedException e) {
            LOGGER.log(Level.WARNING,"Connection closed unexpectedly from destination...");
        } catch (Exception e) {
            httpClient.close();
            throw e;
        }
        httpClient.close();
        return result;
    }

    /**
     * This does nothing here. Subclasses override it to consume the streamed result.
     */
    public void processHttpStreamResult(HttpUtil.HttpResult result) throws Exception {
    }
}
