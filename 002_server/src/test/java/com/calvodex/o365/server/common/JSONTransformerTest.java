package com.calvodex.o365.server.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONTransformerTest {

	private static JSONTransformer transformer() {
		JSONObject model = new JSONObject();
		ArrayList<String> keyOrder = new ArrayList<>();
		JSONTransformer.updateTransformerModel("City", "address.city", model, keyOrder);
		JSONTransformer.updateTransformerModel("SkuIds", "assignedLicenses.*.skuId", model, keyOrder);
		JSONTransformer.updateTransformerModel("Ignored", " ", model, keyOrder);
		return new JSONTransformer(model, keyOrder);
	}

	@Test
	void flattensApiJsonIntoAttributes() {
		JSONObject data = new JSONObject("{\"address\":{\"city\":\"Pune\"},\"assignedLicenses\":[{\"skuId\":\"s1\"},{\"skuId\":\"s2\"}]}");
		transformer().transformInOld(data);
		assertEquals("Pune", data.getString("City"));
		assertEquals("[\"s1\",\"s2\"]", data.getJSONArray("SkuIds").toString());
		assertFalse(data.has("Ignored"));
	}

	@Test
	void buildsApiJsonFromAttributes() {
		JSONObject result = transformer().transformToNew(new JSONObject("{\"City\":\"Oslo\",\"Other\":1}"));
		assertEquals("Oslo", result.getJSONObject("address").getString("city"));
		assertEquals(1, result.getInt("Other"));
		assertFalse(result.has("City"));
	}
}
