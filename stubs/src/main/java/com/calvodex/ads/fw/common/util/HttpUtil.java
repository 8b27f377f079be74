// Stand-in for the maker's HTTP helper: sends requests with Apache HttpClient and returns the status, body and headers as an HttpResult.
package com.calvodex.ads.fw.common.util;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtil {

    /** Seconds; used when a request names no timeout. */
    private static final int DEFAULT_TIMEOUT = 60;

    public static class HttpResult {
        private final int status;
        private final String content;
        private final JSONObject headers;
        private final InputStream stream;

        public HttpResult(int status, String content, JSONObject headers, InputStream stream) {
            this.status = status;
            this.content = content;
            this.headers = headers;
            this.stream = stream;
        }

        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }

        public int getStatus() {
            return status;
        }

        public String getContent() {
            return content;
        }

        /** Response headers, names in lower case. */
        public JSONObject getHeaders() {
            return headers;
        }

        /** The open response body of a streamed request; null otherwise. */
        public InputStream getInputStream() {
            return stream;
        }

        public JSONObject getContentAsJSONObject() {
            return content == null || content.isEmpty() ? new JSONObject() : new JSONObject(content);
        }

        @Override
        public String toString() {
            return "HttpResult[status=" + status + ", content=" + content + "]";
        }
    }

    /** Appends name/value pairs given as a flat array (name, value, name, value ...) as a query string. */
    public static String constructUrl(String url, String[] queryParams) throws Exception {
        if (queryParams == null || queryParams.length == 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < queryParams.length; i += 2) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(queryParams[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(queryParams[i + 1] == null ? "" : queryParams[i + 1], "UTF-8"));
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    public static HttpResult processHttpRequest(String url, String method, JSONObject headers, JSONObject body) throws Exception {
        return processHttpRequest(url, method, headers, body, null);
    }

    /** Sends the JSON body (for POST, PUT and PATCH) with the given headers. */
    public static HttpResult processHttpRequest(String url, String method, JSONObject headers, JSONObject body, Integer timeout) throws Exception {
        HttpRequestBase request = getHttpRequestBase(method, body);
        request.setURI(java.net.URI.create(url));
        if (headers != null) {
            for (String name : headers.keySet()) {
                request.setHeader(name, String.valueOf(headers.get(name)));
            }
        }
        return getHttpResponse(request, timeout);
    }

    public static HttpRequestBase getHttpRequestBase(String method, JSONObject body) {
        HttpRequestBase request;
        switch (method == null ? "GET" : method.toUpperCase(Locale.ROOT)) {
            case "POST": request = new HttpPost(); break;
            case "PUT": request = new HttpPut(); break;
            case "PATCH": request = new HttpPatch(); break;
            case "DELETE": request = new HttpDelete(); break;
            default: request = new HttpGet();
        }
        if (request instanceof HttpEntityEnclosingRequestBase && body != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        return request;
    }

    public static CloseableHttpClient getProxyClient(Integer timeout) {
        int millis = (timeout == null ? DEFAULT_TIMEOUT : timeout) * 1000;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis).build();
        return HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties().build();
    }

    public static HttpResult getHttpResponse(HttpRequestBase request, Integer timeout) throws Exception {
        try (CloseableHttpClient client = getProxyClient(timeout); CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            String content = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            return new HttpResult(response.getStatusLine().getStatusCode(), content, headers(response), null);
        }
    }

    /** Leaves the body open for the caller to read; the caller closes the client. */
    public static HttpResult getHttpResponseStream(HttpRequestBase request, CloseableHttpClient client, Integer timeout) throws Exception {
        CloseableHttpResponse response = client.execute(request);
        HttpEntity entity = response.getEntity();
        return new HttpResult(response.getStatusLine().getStatusCode(), null, headers(response), entity == null ? null : entity.getContent());
    }

    private static JSONObject headers(CloseableHttpResponse response) {
        JSONObject headers = new JSONObject();
        for (Header header : response.getAllHeaders()) {
            headers.put(header.getName().toLowerCase(Locale.ROOT), header.getValue());
        }
        return headers;
    }
}
