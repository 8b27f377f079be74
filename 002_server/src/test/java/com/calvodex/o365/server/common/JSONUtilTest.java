package com.calvodex.o365.server.common;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONUtilTest {

	// The form of the customizable option files' schemas: "regex<pattern>" keys, enum, required, uniqueKeys.
	private static final JSONObject SCHEMA = new JSONObject("{\"type\":\"array\",\"uniqueKeys\":[\"MODULE\"],\"items\":{\"type\":\"object\",\"required\":[\"MODULE\"],"
			+ "\"properties\":{\"MODULE\":{\"type\":\"string\",\"enum\":[\"AUDIT\",\"REPORT\"]},\"regex[A-Z_]+_LIMIT\":{\"type\":\"integer\"}}}}");

	private static void validate(String data) {
		JSONUtil.arraySchemaValidation(SCHEMA.getJSONObject("items"), new JSONArray(data), "", SCHEMA.optJSONArray("uniqueKeys"));
	}

	@Test
	void optionFileIsCheckedAgainstItsSchema() {
		validate("[{\"MODULE\":\"AUDIT\",\"SESSION_LIMIT\":3},{\"MODULE\":\"REPORT\"}]");
		assertThrows(JSONException.class, () -> validate("[{\"MODULE\":\"AUDIT\"},{\"MODULE\":\"AUDIT\"}]"));
		assertThrows(JSONException.class, () -> validate("[{\"MODULE\":\"MAIL\"}]"));
		assertThrows(JSONException.class, () -> validate("[{\"SESSION_LIMIT\":3}]"));
		assertThrows(JSONException.class, () -> validate("[{\"MODULE\":\"AUDIT\",\"SESSION_LIMIT\":\"3\"}]"));
		assertThrows(JSONException.class, () -> validate("[{\"MODULE\":\"AUDIT\",\"session\":1}]"));
	}
}
