package com.calvodex.o365.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UserAgentUtilTest {

	@Test
	void parsesClientOsAndDeviceOfTheEventsUserAgent() {
		String edge = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Edg/120.0.2210.91";
		JSONArray clientObjects = new JSONArray().put(new JSONObject().put("Name", "ClientIP").put("Value", "10.0.0.1")).put(new JSONObject().put("Name", "UserAgent").put("Value", edge));
		Map<UserAgentUtil.UA_ATTR, String> parsed = UserAgentUtil.parseUserAgentAndGetMap(clientObjects, "raw");
		assertEquals("Edge", parsed.get(UserAgentUtil.UA_ATTR.CLIENT_NAME));
		assertEquals("Edge 120.0 - Windows 10 - Computer", UserAgentUtil.getParsedUserAgentMapString(parsed));
		Map<UserAgentUtil.UA_ATTR, String> iphone = UserAgentUtil.parseUserAgentAndGetMap("Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 Version/17.2 Mobile/15E148 Safari/604.1");
		assertEquals("Safari 17.2 - iOS 17.2 - iPhone", UserAgentUtil.getParsedUserAgentMapString(iphone));
		assertNull(UserAgentUtil.parseUserAgentAndGetMap(" "));
	}
}
