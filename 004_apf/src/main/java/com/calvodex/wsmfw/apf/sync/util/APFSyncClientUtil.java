package com.calvodex.wsmfw.apf.sync.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFSyncClientUtil {

    /**
     * Select options ({"text", "value"}) from model objects: modelKeys[0] names the text field and
     * modelKeys[1] the value field.
     */
    public static JSONArray getAsAPFSelectOptions(List<JSONObject> models, String[] modelKeys) {
        JSONArray options = new JSONArray();
        for (JSONObject model : models) {
            // modelKeys needs at least two entries. A model lacking a field gives an option
            // without that key, because org.json drops keys put with null.
            options.put(new JSONObject().put("text", model.opt(modelKeys[0])).put("value", model.opt(modelKeys[1])));
        }
        return options;
    }
}
