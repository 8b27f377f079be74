/*
 * Checks DashboardHandler's graph cache on an in-memory database. A second updateCache for the
 * same pair (7, 70) returns the same cache id and replaces the value, so only one entry is kept.
 * invalidateGraphCaches then removes the entry from what getDashboardCache returns, and a later
 * update stores it again, this time as a JSON array.
 */
package com.calvodex.o365.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.o365.server.dashboard.DashboardHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseCacheTest {

	@BeforeAll
	static void database() {
		System.setProperty("o365.db.url", "jdbc:h2:mem:dbcache;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
	}

	@Test
	void dashboardCacheKeepsOneValidEntryPerGraph() throws Exception {
		Long cacheId = DashboardHandler.updateCache(7L, 70L, "{\"COUNT\":1}");
		assertEquals(cacheId, DashboardHandler.updateCache(7L, 70L, "{\"COUNT\":2}"));
		JSONObject cached = DashboardHandler.getDashboardCache(7L, List.of(70L));
		assertEquals(2, cached.getJSONObject("70").getInt("COUNT"));
		DashboardHandler.invalidateGraphCaches(List.of(70L));
		assertFalse(DashboardHandler.getDashboardCache(7L, List.of(70L)).has("70"));
		DashboardHandler.updateCache(7L, 70L, "[3]");
		// The value comes back as the same JSON type it was stored as: an object before, an array
		// here.
		assertEquals(3, DashboardHandler.getDashboardCache(7L, List.of(70L)).getJSONArray("70").getInt(0));
	}
}
