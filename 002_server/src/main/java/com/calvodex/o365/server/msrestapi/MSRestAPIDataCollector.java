/*
 * Fetches JSON from REST endpoints through a Retrofit-backed RestAPIService that is cached on each
 * RestAPIRequest, follows OData paging links, and hands each page to a RestAPIDataListener.
 * collectData sends object responses to the paging getObjects loop. That loop uses handleError to
 * pull out an error message and decide whether to return early, and isRetryNeeded to decide
 * whether to retry, how long to wait, and whether to renew the bearer token or shrink the page
 * size. The request is shared mutable state: its URL, query map, headers and service are rewritten
 * between pages and retries, so a later use of the same request sees those changes. The simpler
 * getObjects and getObject variants collect a whole list or a single object and only renew the
 * token on a 401, while isTokenError sorts messages by their text.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.reports.listener.ExchangeObjectListener;
import com.calvodex.o365.server.restapi.RestAPIAbstractCollector;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Collect data from server using given request
 *
 */
public class MSRestAPIDataCollector extends RestAPIAbstractCollector {


    /**
     * Floor for page-size halving in isRetryNeeded: a smaller page is tried only while half the
     * current odata.maxpagesize is above 14. For example 120 goes to 60, then 30, then 15, and 15
     * stays because 7 is not above 14.
     */
    private static final int MINIMUM_PAGE_SIZE = 14;
    
    /**
     * Requests page after page until no next link remains, a non-retried error occurs or the
     * listener reports stop. Page data goes to the listener, not into the return value, which
     * carries at most DELTA_LINK or INITIATE_FULL_SYNC. Returns null when handleError marks the
     * error as a not-found style case. previousResult is the accumulator handed to the listener
     * and may be null on entry.
     */
    public static JSONObject getObjects(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject previousResult) throws Exception {

        JSONObject result = new JSONObject();
        // A listener already stopped gets an empty result and no call is made.
        if (restApiDataListener.isStopped()) {
            return result;
        }
        RestAPIService restApiService;
        // A service cached on the request is reused for every page and retry. Only the SSL
        // handshake branch below replaces it.
        if (request.getRestApiService() == null) {
            restApiService = RestAPIUtil.getNewRestAPIService(request);
            request.setRestApiService(restApiService);
        } else {
            restApiService = request.getRestApiService();
        }
        int count = 0;
        // retryCount counts error-driven retries and SSL rebuilds and resets after each successful
        // page. The other two counters limit network and temporary failures and reset whenever a
        // call returns any response.
        int retryCount = 0;
        int retryForNetworkIssues = 0;
        int retryForTemporaryIssue = 0;
        Boolean retry;
        String next;

        do {
            retry = false;
            next = null;
            Call<ResponseBody> call;
            // A non-empty payload selects POST, otherwise GET. Both use the current URL, query map
            // and headers, which earlier pages or retries may have rewritten.
            if (request.getPayload() != null && request.getPayload().size() > 0) {
                call = restApiService.post(request.getPayload(), request.getUrl(), request.getQueryMap(), request.getHeadersMap());
            } else {
           call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
        
            }
            try {
                Response<ResponseBody> execute = call.execute();
                // Resetting here makes the limit of three apply to failures in a row, not to the
                // whole run.
                retryForNetworkIssues = 0;
                retryForTemporaryIssue = 0;
                
                String errorMessage = "";
                String errorCode = "";
                ResponseBody errBody = execute.errorBody();
                int responseCode = execute.code();
                JSONObject errorObject = null;

                // Retrofit sets errorBody only for unsuccessful HTTP responses, so this branch is
                // the error path and the body is null there.
                if (errBody != null) {
                    String errorBody = errBody.string();
                    errorObject = handleError(errorBody, responseCode, request, result);

                    // handleError leaves ERROR_CODE out when it found no code, because org.json
                    // drops a key put with null. The HTTP status is then used as the code below.
                    if (errorObject.optString("ERROR_CODE", null) != null) {
                        errorCode = errorObject.optString("ERROR_CODE");
                    }

                    if (errorObject.optString("ERROR_MESSAGE", null) != null) {
                        errorMessage = errorObject.optString("ERROR_MESSAGE");
                    }

                    if (errorObject.optBoolean("RETURN_NULL")) {
                        return null;
                    }

                    // RETURN_RESULT comes with an expired delta token. result already holds
                    // INITIATE_FULL_SYNC, so the caller gets it instead of an exception.
                    if (errorObject.optBoolean("RETURN_RESULT")) {
                        return result;
                    }

                    errorCode = errorCode.isEmpty() ? String.valueOf(responseCode) : errorCode;
                    errorMessage = errorMessage.isEmpty() ? execute.message() : errorMessage;

                    // Passing true lets isRetryNeeded fetch and set a new bearer token for the
                    // statuses where it renews.
                    JSONObject retryObject = isRetryNeeded(responseCode, errorMessage, errorCode, request, execute.headers(), retryCount, true);

                    // bit 0: retry, bit 1: increase retry count
                    int retryBitArray = retryObject.optInt("RETRY_ARRAY", 0);
                    Long delayInMillis = retryObject.optLong("DELAY_IN_MS", 0);
                    // Bit 0 means retry and bit 1 means count the retry. A value of 3 does both;
                    // 1, used when a 504 halves the page size, retries without using up a count; 0
                    // means no retry and the error handling below runs.
                    if (CommonUtil.isNthBitSet(retryBitArray, 0)) {
                        retry = true;
                        if (CommonUtil.isNthBitSet(retryBitArray, 1))  {
                            retryCount++;
                        }
                        if (delayInMillis > 0) {
                            // The thread blocks for the whole delay before the log line is
                            // written.
                            Thread.sleep(delayInMillis);
                            logger.log(Level.INFO, "MSRestAPIDataCollector :: Error Code - " + errorCode + " Retry After in " + (delayInMillis / 1000) + " Seconds");
                        }
                    } else {
                        // The error is not retried, so its details are logged here and the
                        // exception is raised further down in the errBody branch.
                        String pathName = request.getPathName();
                        Map<String, String> queryMap = request.getQueryMap();

                        Level logLevel = getLogLevelForError(pathName, errorBody, responseCode);
                        // A body containing the text "Bearer" is left out of the log; the URL,
                        // status and headers are still written.
                        if (!errorBody.contains("Bearer")) {
                            logger.log(logLevel, "ErrorBody: " + errorBody);
                        }
                        logger.log(logLevel, "Request URL: " + request.getUrl());
                        logger.log(logLevel, "Error code: " + responseCode);
                        if (pathName.contains("INVOKE_COMMAND") && request.getPayload() != null) {
                            logger.log(logLevel, "Invoke payload::");
                            logger.log(logLevel, request.getPayload().toString());
                        }
                        if (queryMap != null && queryMap.get("$select") != null) {
                            logger.log(logLevel, "Select: " + queryMap.get("$select"));
                        }
                        StringBuilder sb = new StringBuilder();
                        // Every response header is written as name:values, separated by
                        // semicolons.
                        Map headers = execute.headers().toMultimap();
                        for (Object o : headers.keySet()) {
                            sb.append(o).append(":").append(headers.get(o)).append("; ");
                        }
                        logger.log(logLevel, "Headers:: " + sb.toString());
                    }
                }

                // In a do-while, continue jumps to the loop condition, which holds because retry
                // is true unless the listener has stopped. The same request is then sent again
                // with whatever isRetryNeeded changed.
                if (retry) {
                    continue;
                }

                if (errBody == null) {
                    retryCount = 0; //reset on success
                    // Path values are merged into the raw page object. They reach a record only
                    // when the page has no value array and the object itself is wrapped as the
                    // single record below.
                    JSONObject ob = new JSONObject(execute.body().string());
                    if (request.getPathValues() != null) {
                        JSONUtil.mergeJSON(new JSONObject(request.getPathValues()), ob, true);
                    }

                    JSONTransformer jsonTransformer = request.getJsonTransformer();
                    if (jsonTransformer != null) {
                        jsonTransformer.transformInOld(ob);
                    }
                    // Older paging form: the URL stays the same, and the text after "$skiptoken="
                    // (11 characters) in the link is sent as the $skipToken query parameter. For
                    // example, a link ending "?$skiptoken=abc" gives "abc".
                    if (ob.has("odata.nextLink")) {
                        next = request.getUrl();
                        String skipToken = ob.optString("odata.nextLink", null).substring(ob.optString("odata.nextLink", null).indexOf("$skiptoken=") + 11);
                        request.setQuery("$skipToken", skipToken);

                        // If the token class reports the token as not valid for the endpoint,
                        // request.getToken() is put into the header before the next page.
                        boolean isValidToken = request.getTokenClass().isValid(request.getEndpoint());
                        if (!isValidToken) {
                            String token = request.getToken();
                            request.setHeader("BEARER_TOKEN", token);
                        }
                    } else if (ob.has("@odata.nextLink")) {
                        // Newer paging form: the link is a complete URL carrying its own query, so
                        // the query map is emptied and its parameters are not sent a second time.
                        next = ob.optString("@odata.nextLink", null);
                        request.setQueryMap(new HashMap<String,String>());
                        
                        boolean isValidToken = request.getTokenClass().isValid(request.getEndpoint());
                        if (!isValidToken) {
                            String token = request.getToken();
                            request.setHeader("BEARER_TOKEN", token);
                        }
                    } else if (ob.has("@odata.deltaLink")) {
                        // A delta link ends paging and is returned so the caller can keep it for
                        // the next sync.
                        result.put("DELTA_LINK", ob.optString("@odata.deltaLink", null));
                        request.setQueryMap(new HashMap<String,String>());
                        next = null;
                    } else {
                        next = null;
                    }

                    // A response without "value" is treated as a single record.
                    JSONArray values = ob.has("value") ? ob.getJSONArray("value") : new JSONArray().put(ob);

                    if(previousResult == null) {
                        // Created once and then reused for all later pages, so every page is
                        // processed against the same accumulator.
                        previousResult = new JSONObject();
                    }
                    if (request.getPathValues() != null) {
                        JSONUtil.mergeJSON(new JSONObject(request.getPathValues()), previousResult, true);
                    }
                    //Check whether the request URL containes createdObjects & registeredUsers. If so, append the values of the respective keys to previousResult
                    if(request.getRawUrl().contains("createdObjects") || request.getRawUrl().contains("registeredUsers")) {
                        // createdObjects wins when the raw URL contains both words.
                        String key = request.getRawUrl().contains("createdObjects") ? "createdObjects" : "registeredUsers";
                        if(previousResult.has(key)) {
                            previousResult.put(key, com.calvodex.o365.server.common.JSONUtil.appendJSONArray(previousResult.getJSONArray(key), values));
                        } else {
                            // org.json removes a key put with null. An empty page therefore leaves
                            // the key absent, and if every page is empty, updateData is never
                            // called.
                            previousResult.put(key, values.length() > 0 ? values : null);
                        }
                        if(next==null && previousResult.has(key)) {
                            // only when all pages have been read.
                            restApiDataListener.updateData(previousResult);
                        }
                    } else {
                        // Other requests are delivered page by page rather than accumulated.
                        restApiDataListener.processResponse(request, previousResult, values);
                    }
                    
                    // next is null on the last page, which clears the URL. $top is removed so it
                    // limits only the first request.
                    request.setUrl(next);
                    request.removeQuery("$top");
                                        
                } else {
                    // A non-retried error with a message listed as ignored returns the partial
                    // result quietly. Any other error becomes MSRestAPIException with the status,
                    // code and message.
                    if (!ExchangeObjectListener.isIgnoredErrorMessage(errorMessage)) {
                        throw new MSRestAPIException(responseCode, errorCode, errorMessage, new Exception(errorMessage));
                    }
                    return result;
                }
                
            } 
            catch (ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
                // Each network exception waits 5 s and retries. The fourth failure in a row (after
                // retries 1, 2 and 3) is wrapped in IOException.
                if(retryForNetworkIssues == 3) {
                    throw new IOException(e);
                }
                retryForNetworkIssues++; //retry call after 5 seconds for only 3 times.
                logger.log(Level.INFO, "Retrying due to temporary network issues! retryCount: " + retryForNetworkIssues);
                Thread.sleep(5000);
                retry = true;
            } catch (SSLHandshakeException e) {
                // Handled only when CertificateUtil says this handshake failure can be retried and
                // fewer than 3 retries are counted. The service is then rebuilt with the extra
                // flag and cached on the request.
                if(CertificateUtil.retrySSLHandshakeException(e) && retryCount < 3 ) {
                    restApiService = RestAPIUtil.getNewRestAPIService(request,true);
                    request.setRestApiService(restApiService);
                    retryCount++;
                    retry = true;
                } else {
                    throw e;
                }
			} catch (Exception e) {
				// Also catches the MSRestAPIException thrown above. Only a message containing
				// "ID1ID2" is retried, up to three times 5 s apart; anything else is rethrown
				// unchanged.
				if (e.getMessage() != null && e.getMessage().contains("ID1ID2") && retryForTemporaryIssue < 3) {
					logger.log(Level.INFO, "Retrying due to temporary issue from MS Side " + e.getMessage());
				    retryForTemporaryIssue++;
					Thread.sleep(5000);
					retry = true;
				}  else {
				    throw e;
				}
			}        
        } while ((next != null || retry) && !restApiDataListener.isStopped());
        
         // Reached when paging ends, the listener stops, or the loop condition fails after a retry
         // once the listener has stopped.
         return result;   
    }
    
    public static JSONArray getObjects(RestAPIRequest request) throws Exception {
        int retryCount = 0;
        JSONArray objects = new JSONArray();
        try {
            RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
            request.setRestApiService(restApiService);
            String next = null;
            boolean retry;

            do {
                retry = false;
                request.callRequest();
                Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
                Response<ResponseBody> execute = call.execute();
                ResponseBody errBody = execute.errorBody();
                String errorMessage = "";
                String errorBody = "";
                if (errBody != null) {
                    errorBody = errBody.string();
                    logger.info("MSRestAPIDataCollector::getObjects() errorBody:: " + errorBody);
                    errorMessage = execute.message();
                    try {
                        JSONObject errorObject = new JSONObject(errorBody);
                        if (errorObject.has("error")) {
                            errorMessage = errorObject.getJSONObject("error").getString("message");
                        }
                        // A 401 renews the token from the token class, waits 2 s and retries, at
                        // most three times in a row. Other statuses fall through and throw below.
                        if (execute.code() == 401 && retryCount < 3) {
                            retry = true;
                            retryCount++;
                            Thread.sleep(2000);
                            request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
                            logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired new token successfully set and retry::");
                            // continue goes to the loop condition, which holds because retry is
                            // true.
                            continue; //DataCollector Retry and renew access token
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON becomes the message itself.
                        errorMessage = errorBody;
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                    } catch (Exception exception) {
                        // A failure while renewing the token is only logged. errorMessage is
                        // already set, so the call still throws below.
                        logger.log(Level.INFO, " Exception while getting Token: ", exception);
                    }
                }
                // A non-empty message ends the call with code -1. A success leaves it empty.
                if (!errorMessage.isEmpty()) {
                    throw new MSRestAPIException(-1, errorMessage, new Exception(errorMessage));
                }
                JSONObject ob = new JSONObject(execute.body().string());
                retryCount = 0; //reset on  success
                next = ob.has("@odata.nextLink") ? ob.optString("@odata.nextLink", null) : null;
                if (next != null) {
                    request.setQueryMap(new HashMap<String,String>());
                }
                // getJSONArray throws when "value" is missing, so such a page fails the whole call
                // through the outer catch.
                JSONArray values = ob.getJSONArray("value");
                for (int i = 0; i < values.length(); i++) {
                    objects.put(values.getJSONObject(i));
                }
                request.setUrl(next);
                request.removeQuery("$top");
            }
            while (next != null || retry);

          return objects;

        } catch (UnknownHostException e) {
            // Only an UnknownHostException thrown directly, for example from execute, gets this
            // fixed message.
            throw new MSRestAPIException(-1, "unknownhostexception", new Exception(e.getMessage()));
        } catch (Exception exception) {
            // Everything else, including the MSRestAPIException raised above, is wrapped again
            // with code -1, keeping only the message text.
            logger.log(Level.INFO, " getObjects:", exception);
            throw new MSRestAPIException(-1, exception.getMessage(), new Exception(exception.getMessage()));
        }
    }


    /**
     * Makes one request, POST when a payload is present, and returns the whole parsed body. A new
     * service is built on every attempt, and a 401 is retried up to three times with a new token
     * after 2 s, as in the list variant.
     */
    public static JSONObject getObject(RestAPIRequest request) throws Exception {
        int retryCount = 0;
        JSONObject object = new JSONObject();
        try {
            boolean retry;

            do {
                retry = false;
                RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
                request.setRestApiService(restApiService);
                request.callRequest();

                Call<ResponseBody> call;
                if (request.getPayload() != null && request.getPayload().size() > 0) {
                    call = restApiService.post(request.getPayload(), request.getUrl(), request.getQueryMap(), request.getHeadersMap());
                } else {
                    call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
                }
                Response<ResponseBody> execute = call.execute();
                ResponseBody errBody = execute.errorBody();
                String errorMessage = "";
                String errorBody = "";
                if (errBody != null) {
                    errorBody = errBody.string();
                    logger.info("MSRestAPIDataCollector getObject() errorBody:: " + errorBody);
                    errorMessage = execute.message();
                    try {
                        JSONObject errorObject = new JSONObject(errorBody);
                        if (errorObject.has("error")) {
                            errorMessage = errorObject.getJSONObject("error").getString("message");
                        }
                        if (execute.code() == 401 && retryCount < 3) {
                            //DataCollector Retry and renew access token
                            retry = true;
                            retryCount++;
                            Thread.sleep(2000);
                            request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
                            logger.info("MSRestAPIDataCollector::getObject() -- Access token expired new token successfully set and retry::");
                            // continue re-evaluates while (retry), which is true here, so the
                            // request is rebuilt and sent again.
                            continue;
                        }
                    } catch (JSONException e) {
                        errorMessage = errorBody;
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                    } catch (Exception exception) {
                        logger.log(Level.INFO, " Exception while getting Token: ", exception);
                    }
                }
                // Any error that is not retried ends here with code -1.
                if (!errorMessage.isEmpty()) {
                    throw new MSRestAPIException(-1, errorMessage, new Exception(errorMessage));
                }
                object = new JSONObject(execute.body().string());
                retryCount = 0; //reset on success
            }
            while (retry);

            return object;

        } catch (UnknownHostException e) {
            throw new MSRestAPIException(-1, "unknownhostexception", new Exception(e.getMessage()));
        } catch (Exception exception) {
            // Skips logging only for an MSRestAPIException whose custom message contains "Exchange
            // enabled live check". The exception is still wrapped and thrown.
            boolean canPrintLogger = true;
            if (exception instanceof MSRestAPIException) {
                if (((MSRestAPIException) exception).getCustomMessage() != null && ((MSRestAPIException) exception).getCustomMessage().contains("Exchange enabled live check")) {
                    canPrintLogger = false;
                } else {
                    canPrintLogger = true;
                }
            }
            if (canPrintLogger) {
                logger.log(Level.INFO, " getObject:", exception);
            }
            throw new MSRestAPIException(-1, exception.getMessage(), new Exception(exception.getMessage()));
        }

    }


    /**
     * Reads only the first page of the request and pushes each value record to the listener. After
     * each record it sends leadingRequest once and parses its body, which is then discarded.
     * Nothing is returned and no error body or paging is handled.
     */
    public static void getObjects(RestAPIRequest request, RestAPIRequest leadingRequest, RestAPIDataListener restApiDataListener) throws Exception {
        RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
        request.setRestApiService(restApiService);
        request.callRequest();
        getResponse(request);
        Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
        Response<ResponseBody> execute = call.execute();
        JSONObject ob = new JSONObject(execute.body().string());
        JSONArray values = ob.getJSONArray("value");
        for (int i = 0; i < values.length(); i++) {
            restApiDataListener.updateData(values.getJSONObject(i));
            leadingRequest.setPathValue("", "");
            Call<ResponseBody> Leadingcall = restApiService.getRawjson(leadingRequest.getUrl(), leadingRequest.getQueryMap(), leadingRequest.getHeadersMap());
            Response<ResponseBody> Leadingexecute = Leadingcall.execute();
            new JSONObject(Leadingexecute.body().string());
        }
    }

    
    /**
     * Fallback for response types the switch does not name; it returns null.
     */
    protected static JSONObject customCollectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) {
        return null;
    }

    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) throws Exception {
        return collectData(request, restAPIDataListener, null);
    }
    
    /**
     * Dispatches on the response type. Only JSONObject and CSV collect data; JSONArray and IMAGE
     * return null. data is passed through as the accumulator.
     */
    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject data) throws Exception {

        switch (request.getResponseType()) {
            case JSONObject:
                return getObjects(request, restApiDataListener, data);
            case JSONArray:
                return null;
            case IMAGE:
                return null;
            case CSV:
                return parseCSVResponseToJSON(request, restApiDataListener, true, data);
            default:
                return customCollectData(request, restApiDataListener);
        }
    }


    /**
     * Reduces an error body to ERROR_CODE and ERROR_MESSAGE and may add RETURN_NULL or
     * RETURN_RESULT. On a delta-token expiry it also writes INITIATE_FULL_SYNC into the caller's
     * result. Without a match, the message stays the raw body.
     */
    public static JSONObject handleError(String errorBody, int code, RestAPIRequest request, JSONObject result) {

        String errorMessage = errorBody;
        String errorCode = null;
        JSONObject resultError = new JSONObject();
        String rawUrl = request.getRawUrl();
        try {
            // The parse helper may return null; the raw body is then kept as the message and only
            // the classification below runs.
            JSONObject errorObject = com.calvodex.o365.server.common.JSONUtil.parseToJSONObject(errorBody);
            if (errorObject != null) {
                // A top-level "code" is read first, and an "error" object overrides it.
                errorCode = errorObject.optString("code", errorCode);
                if (errorObject.has("error")) {
                    errorMessage = errorObject.getJSONObject("error").getString("message");
                    errorCode = errorObject.getJSONObject("error").getString("code");

                    // A nested innererror.internalexception.message replaces the top-level
                    // message.
                    if (errorObject.getJSONObject("error").has("innererror")) {
                        JSONObject innerError = errorObject.getJSONObject("error").getJSONObject("innererror");
                        if (innerError.has("internalexception") && innerError.getJSONObject("internalexception").has("message")) {
                            errorMessage = innerError.getJSONObject("internalexception").getString("message");
                        }
                    }

                    // details can be an object or an array. For
                    // {"error":{"code":"X","message":"A","details":[{"message":"B"}]}},
                    // getJSONObject fails, the first array element is read, and the message
                    // becomes "B". A details entry without a message keeps "A".
                    if (errorObject.getJSONObject("error").has("details")) {
                        String detailedMessage = null;
                        try {
                            detailedMessage = errorObject.getJSONObject("error").getJSONObject("details").optString("message", null);
                        } catch (JSONException je) {
                            try {
                                detailedMessage = errorObject.getJSONObject("error").getJSONArray("details").getJSONObject(0).optString("message", null);
                            } catch (JSONException ignored) {
                            }
                        }
                        errorMessage = detailedMessage != null ? detailedMessage : errorMessage;
                    }
                } else if (errorObject.has("odata.error")) {
                    // In this form the message is an object whose text is under "value".
                    errorMessage = errorObject.getJSONObject("odata.error").getJSONObject("message").getString("value");
                } else if (errorObject.has("error_description")) {
                    errorMessage = errorObject.getString("error_description");
                } else if (errorObject.has("message")) {
                    errorMessage = errorObject.getString("message");
                }
            }

            if (errorMessage != null) {
                String requestPathName = request.getPathName();
                // A missing object makes the caller return null instead of throwing.
                if (errorMessage.contains("does not exist or one of its queried reference-property objects are not present")) {
                    resultError.put("RETURN_NULL", true);
                } else if (errorMessage.equalsIgnoreCase("Access to this site has been blocked. Please contact the administrator to resolve this problem.")
                        || (code == 403 && ("GET_SITE_COLLECTION".equals(requestPathName) || "SHAREPOINT_SITE_USERS".equals(requestPathName) || "SHAREPOINT_SITE_GROUPS".equals(requestPathName)
                        || "ROLE_DEFINITION".equals(requestPathName) || "GET_SITE_COLLECTION_NATIVE".equals(requestPathName) || "INACTIVE_SITES".equals(requestPathName) || "ALL_LISTS".equals(requestPathName)))) {
                    // A blocked site, or a 403 on one of the listed SharePoint requests, is logged
                    // and turned into a null result.
                    logger.info("Ignoring and returning this error code: " + code + " ,error message: " + errorMessage + " request name: " + requestPathName);
                    resultError.put("RETURN_NULL", true);
                } else if (code == 404 && ("LIST_CHANNEL_MEMBERS".equals(requestPathName) || "LIST_CHANNELS".equals(requestPathName) || "GET_TEAM".equals(requestPathName)
                        || "GET_SITE_COLLECTION".equals(requestPathName) || "SHAREPOINT_SITE_USERS".equals(requestPathName) || "SHAREPOINT_SITE_GROUPS".equals(requestPathName)
                        || "ROLE_DEFINITION".equals(requestPathName) || "GET_SITE_COLLECTION_NATIVE".equals(requestPathName) || "INACTIVE_SITES".equals(requestPathName)
                        || "ALL_LISTS".equals(requestPathName) || "SITE_COLLECTION_DETAILS".equals(requestPathName))) {
                    // A 404 on the listed Teams or SharePoint requests is treated the same way.
                    logger.info("Requested information can't be retrieved. Request PathName: " + requestPathName + " Request URL: " + request.getPathValues());
                    resultError.put("RETURN_NULL", true);
                } else if ("PUBLIC_FOLDERS_INVOKE_COMMAND".equals(requestPathName) && errorMessage.contains("No active public folder mailboxes were found for organization")) {
                    resultError.put("RETURN_NULL", true);
                } else if (rawUrl.contains("deltatoken") && (code == 410 || errorMessage.toLowerCase().contains("the delta token is expired and data must be synchronized again") || errorMessage.toLowerCase().contains("deltalink older than 30 days is not supported") || errorMessage.toLowerCase().contains("delta query is not supported by this resource"))) {
                    // Applies only when the raw URL contains "deltatoken" and the status is 410 or
                    // one of three expiry messages matches. The caller then returns its result
                    // carrying the full-sync flag.
                    logger.info("Old delta link expired. Hence toggling full sync.");
                    result.put("INITIATE_FULL_SYNC", true);
                    resultError.put("RETURN_RESULT", true);
                }
            }

        } catch (JSONException e) {
            // Any missing key read with getString or getJSONObject lands here, and the message
            // falls back to the raw body. A code already read is kept.
            logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
            errorMessage = errorBody;
        }
        // put with a null value removes the key, so a missing code leaves ERROR_CODE out of the
        // object.
        resultError.put("ERROR_CODE", errorCode);
        resultError.put("ERROR_MESSAGE", errorMessage);
        return resultError;
    }

    
  
    /**
     * errorCode is the HTTP status. The first matching branch decides the outcome, and a branch
     * whose inner limit fails returns 0 with no delay. The result holds RETRY_ARRAY, read as bits
     * by getObjects, and DELAY_IN_MS. Several branches renew the token or change the request's
     * headers or URL.
     */
    public static JSONObject isRetryNeeded(int errorCode, String errorMessage, String errorMessageCode, RestAPIRequest request, Object responseHeaders, int retryCount, boolean changeToken) throws Exception {

        int retryBitArray = 0;
        Long delayInMillis = 0L;
        String plainErrorMessage = errorMessage.toLowerCase();
        // 440, 401 or an expired pagination 400 is retried at once and counted. Once three are
        // counted, the status falls through to the later branches.
        if (((errorCode == 440) || (errorCode == 401) || (errorCode == 400 && (plainErrorMessage.contains("expired or invalid pagination request")
                || plainErrorMessage.contains("skip token is null. it may have a typo or it has expired"))))
                && retryCount < 3)
        {
            logger.info("isRetryNeeded() -- Access token expired!");
            if (changeToken) {
                String token = request.getTokenClass().getNewToken(request.getEndpoint());
                request.setHeader("BEARER_TOKEN", token);
                logger.info("isRetryNeeded() -- new token successfully set::");
            }
            retryBitArray = 3;
        } else if (errorCode == 504) {
            // On a 504 with a page-size preference, the page is halved and retried at once without
            // counting. A page already at the floor is not retried. Without the preference, the
            // delay grows as 5 s × (count + 1), from 5 s at count 0 to 25 s at count 4.
            String preference = request.getHeadersMap().get("Prefer");
            if (preference != null && preference.contains("odata.maxpagesize=")) {
                // The header value has to start with the prefix, because exactly that many
                // characters are cut off; "odata.maxpagesize=100" gives 100.
                int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
                if (maxPageSize / 2 > MINIMUM_PAGE_SIZE) {
                    request.setHeader("Prefer", "odata.maxpagesize=" + (maxPageSize / 2));
                    logger.info("Gate Way Timeout Error Occured. Page Size Reduced : " + request.getHeadersMap().get("Prefer") + " and retry::");
                    retryBitArray = 1;
                }
            } else if (retryCount < 5) {
                logger.info("Gateway timeout error occurred! Retry in 5 seconds!");
                delayInMillis = (5000L * (retryCount + 1));
                retryBitArray = 3;
            }
        } else if (errorCode == 502) {
            // A 502 waits a fixed 5 s, renews the token and, when the page is above the floor,
            // halves it too, all in one counted retry.
            if (retryCount < 5) {
                logger.info("Bad Gateway error! Retry in 5 seconds!");
                delayInMillis = 5000L;
                retryBitArray = 3;
                if (changeToken) {
                    String token = request.getTokenClass().getNewToken(request.getEndpoint());
                    request.setHeader("BEARER_TOKEN", token);
                    logger.info("isRetryNeeded() -- new token successfully set::");
                }
                String preference = request.getHeadersMap().get("Prefer");
                if (preference != null && preference.contains("odata.maxpagesize=")) {
                    int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
                    if (maxPageSize / 2 > MINIMUM_PAGE_SIZE) {
                        request.setHeader("Prefer", "odata.maxpagesize=" + (maxPageSize / 2));
                        logger.info("Bad Gate Way Error Occurred. Page Size Reduced : " + request.getHeadersMap().get("Prefer"));
                    }
                }
            }

        } else if ((errorCode == 429) || (errorCode == 503) || (errorCode == 509)) {
            if (retryCount < 5) {
                // For throttling or unavailable statuses the delay is 30 s × (count + 1), so count
                // 2 waits 90 s. A numeric Retry-After header replaces it, with "20" giving 20000
                // ms. Only the JSONObject form keeps the computed delay when the value is not a
                // number.
                retryBitArray = 3;
                delayInMillis = 30000L * (retryCount + 1);
                if (responseHeaders != null) {
                    if (responseHeaders instanceof Headers) {
                        Headers headers = ((Headers) responseHeaders);
                        if (headers.get("Retry-After") != null) {
                            delayInMillis = (Long.parseLong(headers.get("Retry-After")) * 1000);
                        }
                    } else if (responseHeaders instanceof JSONObject) {
                        JSONObject headers = ((JSONObject) responseHeaders);
                        if (headers.has("Retry-After")) {
                            try {
                                delayInMillis = (Long.parseLong(headers.getString("Retry-After")) * 1000);
                            } catch (NumberFormatException nfe) {
                                logger.log(Level.FINEST, "MSRestAPIDataCollector :: NumberFormatException in Retry After header.", nfe);
                            }
                        }
                    }
                }
            }
        } else if ((((errorCode == 500) && !ExchangeObjectListener.isIgnoredErrorMessage(errorMessage)) || (plainErrorMessage.contains("is not present in the role definition of the current user")))
                && retryCount < 3) {
            // A 500 whose message is not ignored, or the role-definition message, waits 5 s,
            // renews the token and retries up to three times.
            logger.info("MSRestAPIDataCollector:: Error code: " + errorCode + " Error message: " + errorMessage + " Request Path Name : " + request.getPathName() + ". Retrying in 5 seconds.");
            delayInMillis = 5000L;
            retryBitArray = 3;
            if (changeToken) {
                String token = request.getTokenClass().getNewToken(request.getEndpoint());
                request.setHeader("BEARER_TOKEN", token);
                logger.info("isRetryNeeded() -- new token successfully set::");
            }
        } else if ((errorCode == 403) && (request.getPathName().contains("GET_TEAM") || request.getPathName().contains("LIST_CHANNELS") || request.getPathName().contains("LIST_CHANNEL_MEMBERS"))) {
            if (retryCount < 3) {
                logger.info("MSRestAPIDataCollector::getObjects() -- Unexpected error from MS will retry after 0.5 seconds");
                // 7 also sets bit 2, which getObjects does not read. The delay is half a second.
                retryBitArray = 7;
                if (changeToken) {
                    String token = request.getTokenClass().getNewToken(request.getEndpoint());
                    request.setHeader("BEARER_TOKEN", token);
                    logger.info("isRetryNeeded() -- new token successfully set::");
                }
                delayInMillis = 500L;
            }
        } else if (errorCode == 400 && plainErrorMessage.contains("the specified page token value has expired and can no longer be included in your request")) {
            // An expired page token removes the skip token from both the query and the URL, so the
            // retry starts again from the first page after 5 s.
            logger.info("MSRestAPIDataCollector::getObjects() -- Page Token Invalid from MS will retry after 5 seconds");
            retryBitArray = 3;

            if (request.getQueryMap().containsKey("$skipToken")) {
                request.removeQuery("$skipToken");
            }
            if (request.getRawUrl().contains("$skipToken")) {
                // The cut starts one character before "$skipToken" to drop the '?' or '&' as well;
                // "items?$skipToken=abc" becomes "items".
                request.setUrl(request.getRawUrl().substring(0, request.getRawUrl().indexOf("$skipToken") - 1));
            }
            delayInMillis = 5000L;
        }
                


        JSONObject object = new JSONObject();
        object.put("RETRY_ARRAY", retryBitArray);
        object.put("DELAY_IN_MS", delayInMillis);
        return object;
    }

    private static java.util.logging.Level getLogLevelForError(String requestPathName, String responseMessage, int responseCode) {
        // && binds tighter than ||, so three cases lower the log level to FINE: forbidden
        // subscriptions, a 404 or ignored message on command invocations, and blocked subscription
        // requests. responseMessage receives the error body from the caller.
        if (requestPathName.equalsIgnoreCase("SUBSCRIPTIONS") && responseMessage.equalsIgnoreCase("Forbidden") ||
                (requestPathName.contains("INVOKE_COMMAND") && (responseCode==404 || ExchangeObjectListener.isIgnoredErrorMessage(responseMessage)))
                || (requestPathName.equalsIgnoreCase("SUBSCRIPTIONS") && responseMessage.contains("The request is blocked")))
        {
            return Level.FINE;
        }
        return Level.INFO;
    }
    
    

    /**
     * Matches the message against a fixed list of token-related phrases, ignoring case. A null
     * message is not a token error.
     */
    public static boolean isTokenError(String message) {
        if (message != null) {
            message = message.toLowerCase();
            return (message.contains("access token has expired") ||
                    message.contains("the token is expired") ||
                    message.contains("the token has expired") ||
                    message.contains("access token missing") || 
                    message.contains("token is invalid") ||
                    message.contains("token contains invalid signature") ||
                    message.contains("identity required") ||
                    message.contains("unauthorized") || 
                    message.contains("oauthresponsepayload"));
        }
        return false;
    }

}
