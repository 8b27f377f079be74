// Stand-in for the maker's jump-to framework: the other products integrated with this one, as listed in the
// setting o365.jumpto.products (a JSON array of products with DISPLAY_NAME, IS_ENABLED, IS_PRIMARY_PRODUCT ...;
// empty = none integrated).
package com.calvodex.ads.fw.util.jumpto;

import org.json.JSONArray;
import org.json.JSONObject;

public class JumpToHandler {

    /** The value of attribute for each integrated product, only the enabled ones when enabledOnly, the primary one only when includePrimary. */
    public static JSONArray getProductAttribute(boolean enabledOnly, boolean includePrimary, String attribute) {
        JSONArray products = new JSONArray(System.getProperty("o365.jumpto.products", "[]"));
        JSONArray values = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if ((enabledOnly && !product.optBoolean("IS_ENABLED", true))
                    || (!includePrimary && product.optBoolean("IS_PRIMARY_PRODUCT", false)) || !product.has(attribute)) {
                continue;
            }
            values.put(product.get(attribute));
        }
        return values;
    }
}
