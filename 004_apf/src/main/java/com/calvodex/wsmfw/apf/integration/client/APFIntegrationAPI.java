package com.calvodex.wsmfw.apf.integration.client;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFIntegrationAPI {

    /** True when the text is a JSON object or a JSON array. */
    public static boolean isJSONValid(String text) {
        // Text that is not a JSON object gets a second try as an array; anything else gives false.
        try {
            new JSONObject(text);
            return true;
        } catch (Exception notObject) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception notArray) {
                return false;
            }
        }
    }
}
