package com.calvodex.o365.server.security;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The security (content search) profiles' side of notifications.
 */
public class SecurityHandler {

	/** The macros a content search notification can use: [{SERVER_VALUE, CLIENT_VALUE}]. */
	public static JSONArray getSecurityProfileMacros() throws Exception {
		// The labels come from the default bundle, not from the requesting user's language.
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// The first value is the macro name exactly as the server replaces it. The second is the
		// resource key of the label shown for it.
		String[][] macros = {{"search_name", "o365.common.text.name"}, {"generation_Time", "o365.common.text.generation_time"}, {"search_status", "o365.schedule.data_column.status"}};
		JSONArray result = new JSONArray();
		for (String[] macro : macros) {
			result.put(new JSONObject().put("SERVER_VALUE", macro[0]).put("CLIENT_VALUE", rb.getString(macro[1])));
		}
		return result;
	}
}
