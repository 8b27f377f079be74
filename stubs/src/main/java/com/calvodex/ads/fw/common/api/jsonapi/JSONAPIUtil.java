// Stand-in for the maker's JSON:API helper: builds the "data", "errors" and "meta" members of JSON:API responses.
package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAPIUtil {

    public static JSONObject getResourceObject(JSONObject resource) {
        return new JSONObject().put("data", resource);
    }

    public static JSONObject getResourceObject(JSONArray resources) {
        return new JSONObject().put("data", resources);
    }

    /** A resource identifier object. */
    public static JSONObject getResourceObject(String type, String id) {
        return new JSONObject().put("type", type).put("id", id);
    }

    /** An error about the whole request data, titled by its message key. */
    public static JSONObject getBaseErrorObject(String messageKey) {
        return new JSONObject().put("title", messageKey).put("detail", messageKey)
                .put("source", new JSONObject().put("pointer", JSONAPIConstants.DATA_PATH));
    }

    public static JSONObject getErrorObject(JSONArray errors) {
        return new JSONObject().put("errors", errors);
    }

    public static JSONObject getErrorObject(String messageKey) {
        return getErrorObject(new JSONArray().put(getBaseErrorObject(messageKey)));
    }

    /** Fills meta with the page details and returns it. */
    public static JSONObject getPaginationMeta(JSONObject meta, Integer pageNumber, Integer pageSize, Integer totalCount) {
        meta.put("page_number", pageNumber);
        meta.put("page_size", pageSize);
        meta.put("total_count", totalCount);
        meta.put("total_pages", pageSize == null || pageSize <= 0 ? 1 : (totalCount + pageSize - 1) / pageSize);
        return meta;
    }
}
