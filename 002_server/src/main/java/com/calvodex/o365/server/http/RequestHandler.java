/*
 * Sends one HTTP request through a single shared client and returns the raw response. The two
 * shorter overloads fill in nulls, and the second wraps a string payload as a JSON entity, before
 * calling the full overload.
 */
package com.calvodex.o365.server.http;

import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP calls of the REST clients: the bearer token, query parameters, headers and body are
 * set on the request, and the response is returned for the caller to read.
 */
public class RequestHandler {

	/**
	 * Every call shares this one client; createSystem takes settings such as the proxy from the
	 * JVM system properties.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.createSystem();

	public static HttpResponse makeRequest(String url, String token, String method) throws Exception {
		return makeRequest(url, token, method, (StringEntity) null, null, null, null);
	}

	/**
	 * A null payload sends no body; otherwise the string is sent with the content type
	 * application/json.
	 */
	public static HttpResponse makeRequest(String url, String token, String method, String payload, Map<String, String> queryParams, Map<String, String> headers) throws Exception {
		return makeRequest(url, token, method, payload == null ? null : new StringEntity(payload, ContentType.APPLICATION_JSON), queryParams, headers, null);
	}

	public static HttpResponse makeRequest(String url, String token, String method, StringEntity payload, Map<String, String> queryParams, Map<String, String> headers, RequestConfig config) throws Exception {
		URIBuilder uri = new URIBuilder(new URI(url));
		if (queryParams != null) {
			for (Map.Entry<String, String> param : queryParams.entrySet()) {
				uri.addParameter(param.getKey(), param.getValue());
			}
		}
		// The method is upper-cased, so "get" works too. addParameter appends to any query already
		// in the url, so "...?a=1" with {b: 2} becomes "...?a=1&b=2".
		RequestBuilder builder = RequestBuilder.create(method.toUpperCase()).setUri(uri.build());
		if (token != null) {
			builder.setHeader("Authorization", "Bearer " + token);
		}
		// Accept and Authorization are set before the caller's headers, and setHeader replaces a
		// value, so the headers map can override both.
		builder.setHeader("Accept", "application/json");
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				builder.setHeader(header.getKey(), header.getValue());
			}
		}
		if (payload != null) {
			builder.setEntity(payload);
		}
		if (config != null) {
			builder.setConfig(config);
		}
		return CLIENT.execute(builder.build());
	}
}
