package com.calvodex.o365.server.restapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives what a REST API collector pages through.
 */
public interface RestAPIDataListener {

    boolean isStopped();

    /**
     * Receives each object to store.
     */
    void updateData(JSONObject data);

    /** One page of values, with the merged result of the parent requests. */
    void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception;

    /** One value; true when it was taken. */
    boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject value) throws Exception;
}
