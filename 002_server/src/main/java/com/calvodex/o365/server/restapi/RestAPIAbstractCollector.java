package com.calvodex.o365.server.restapi;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.logging.Logger;

import okhttp3.ResponseBody;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * What every REST API collector shares: calling a request and reading a CSV response into
 * records.
 */
public abstract class RestAPIAbstractCollector {

    protected static final Logger logger = Logger.getLogger("O365Logger");

    /** Calls the request once and returns its JSON body; an error response throws. */
    protected static JSONObject getResponse(RestAPIRequest request) throws Exception {
        // The service is built on the first call and kept on the request for later calls.
        if (request.getRestApiService() == null) {
            request.setRestApiService(RestAPIUtil.getNewRestAPIService(request));
        }
        Response<ResponseBody> response = request.callRequest().execute();
        // Any error body throws, carrying the status code, the body text and the URL.
        if (response.errorBody() != null) {
            String error = response.errorBody().string();
            throw new RestAPIException(response.code(), error, new IOException(error), request.getUrl());
        }
        String body = response.body() == null ? "" : response.body().string();
        // A missing or empty body gives an empty object rather than a parse error.
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /** Other response types are collected by the subclass. */
    protected static JSONObject customCollectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) {
        // Returns null here.
        return null;
    }

    /**
     * Reads a CSV report (the first line names the columns) and hands each row to the listener as
     * one object, merged onto the parent result when there is one. With mergeParent false the
     * parent result is not merged.
     */
    protected static JSONObject parseCSVResponseToJSON(RestAPIRequest request, RestAPIDataListener listener, boolean mergeParent, JSONObject previousResult) throws Exception {
        JSONObject result = new JSONObject();
        if (listener.isStopped()) {
            return result;
        }
        if (request.getRestApiService() == null) {
            request.setRestApiService(RestAPIUtil.getNewRestAPIService(request));
        }
        Call<ResponseBody> call = request.callRequest();
        Response<ResponseBody> response = call.execute();
        if (response.errorBody() != null) {
            String error = response.errorBody().string();
            throw new RestAPIException(response.code(), error, new IOException(error), request.getUrl());
        }
        String csv = response.body() == null ? "" : response.body().string();
        // A leading byte-order mark is dropped. Otherwise it would start the first header name and
        // that column's key would not match.
        if (csv.startsWith("\uFEFF")) {
            csv = csv.substring(1);
        }
        try (CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(new StringReader(csv))) {
            for (CSVRecord record : parser) {
                // Stopping ends the loop between rows. Rows already handed over stay stored.
                if (listener.isStopped()) {
                    break;
                }
                // A fresh copy of the parent for each row, so rows never share or change
                // previousResult.
                JSONObject row = mergeParent && previousResult != null ? new JSONObject(previousResult.toString()) : new JSONObject();
                for (Map.Entry<String, String> column : record.toMap().entrySet()) {
                    row.put(column.getKey(), column.getValue());
                }
                listener.updateData(row);
            }
        }
        // Always empty; rows reach the caller only through the listener.
        return result;
    }
}
