/*
 * Tests of report queries against a small event table created once in an in-memory database. The
 * table has four rows: events 1 to 3 belong to account 1 (two Exchange and one SharePoint), and
 * event 4 belongs to account 2. ReportQuery objects come from QueryUtil, get a base table,
 * criteria and columns, and are run through execute or getResultSize. Further tests cover the time
 * period, inclusive date and business hours criteria that QueryUtil builds, the failure of an
 * index query, and DBQuery paging over a SelectQuery.
 */
package com.calvodex.o365.server.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.Range;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.rules.Operator;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every test reads the same event table; only the business hours test adds rows elsewhere, and
 * those are for user 7.
 */
class ReportQueryTest {

	private static final String T = "O365TestEvents";

	/**
	 * Runs once before all tests, so the table and its four events are shared and never reset
	 * between tests.
	 */
	@BeforeAll
	static void database() throws Exception {
		System.setProperty("o365.db.url", "jdbc:h2:mem:reportquery;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		DBUtil.executeQuery("CREATE TABLE " + T + " (EVENT_ID BIGINT PRIMARY KEY, WORKLOAD VARCHAR(20), O365_ACCOUNT_ID BIGINT, EVENT_TIME TIMESTAMP)");
		DBUtil.executeQuery("INSERT INTO " + T + " VALUES (1, 'Exchange', 1, TIMESTAMP '2024-01-01 10:00:00'), (2, 'SharePoint', 1, TIMESTAMP '2024-01-02 10:00:00'),"
				+ " (3, 'Exchange', 1, TIMESTAMP '2024-01-03 10:00:00'), (4, 'Exchange', 2, TIMESTAMP '2024-01-03 10:00:00')");
	}

	/**
	 * Equality on O365_ACCOUNT_ID; for example, account 1 matches events 1, 2 and 3.
	 */
	private static Criteria account(long id) {
		return new Criteria(Column.getColumn(T, "O365_ACCOUNT_ID"), id, QueryConstants.EQUAL);
	}

	@Test
	void groupedQueryCountsEachGroup() throws Exception {
		ReportQuery query = QueryUtil.getReportQuery();
		query.setBaseTable(T);
		query.disableDefaultSort();
		query.setCriteria(account(1));
		DBColumn workload = new DBColumn(T, "WORKLOAD", T + "/WORKLOAD");
		query.setGroupByColumn(workload);
		query.addSelectColumn(workload);
		query.addSortColumn(workload);
		QueryResult result = query.execute();
		Map<String, Long> counts = new HashMap<>();
		while (result.next()) {
			// Each grouped row carries WORKLOAD under its alias and the group's count under
			// ReportQuery.COUNT_COLUMN.
			counts.put(result.getAsString(workload.getColumnAlias()), result.getAsLong(ReportQuery.COUNT_COLUMN));
		}
		assertEquals(Map.of("Exchange", 2L, "SharePoint", 1L), counts);
		// The result size counts groups, which gives 2, not the three events behind them.
		assertEquals(2, query.getResultSize());
	}

	@Test
	void pagesFollowTheKeyColumnAndTimePeriodNarrows() throws Exception {
		ReportQuery query = QueryUtil.getReportQuery();
		// EVENT_ID is named as the key column, and the paging below follows it.
		query.setBaseTable(T, "EVENT_ID");
		query.addSelectColumn(new DBColumn(T, "EVENT_ID", "ID"));
		Map<Long, DBColumn> columns = new HashMap<>();
		// The period component refers to its column by the id -1, which this map resolves.
		columns.put(-1L, new DBColumn(T, "EVENT_TIME"));
		// The period runs from the start of the second event day to the start of the fourth, so
		// together with account 1 it keeps events 2 and 3.
		JSONObject period = new JSONObject().put("COMPONENT_NAME", "DB_TIME_PERIOD").put("COLUMN_ID", -1L)
				.put("START_TIME", java.sql.Timestamp.valueOf("2024-01-02 00:00:00").getTime()).put("END_TIME", java.sql.Timestamp.valueOf("2024-01-04 00:00:00").getTime());
		query.setCriteria(DBUtil.andCriteria(account(1), QueryUtil.getComponentsCriteria(new JSONArray().put(period), columns, null)));
		// The range starts at 2 and takes one row, which is the second matching event by EVENT_ID,
		// event 3.
		query.setRange(2, 1);
		QueryResult result = query.execute();
		assertTrue(result.next());
		assertEquals(3L, result.getAsLong("ID"));
		assertFalse(result.next());
		// The result size ignores the range and counts both matching events.
		assertEquals(2, query.getResultSize());
	}

	@Test
	void inclusiveDateFiltersKeepThePickedDay() throws Exception {
		// start and end bound a single day, the one of event 2.
		long start = java.sql.Timestamp.valueOf("2024-01-02 00:00:00").getTime();
		long end = java.sql.Timestamp.valueOf("2024-01-02 23:59:59").getTime();
		// GREATER_EQUAL from the day's start keeps events 2 and 3, and LESS_EQUAL up to its end
		// keeps events 1 and 2; both counts come to 2 only if event 2, on the boundary day, is
		// included.
		for (Operator operator : new Operator[]{Operator.GREATER_EQUAL, Operator.LESS_EQUAL}) {
			ReportQuery query = QueryUtil.getReportQuery();
			query.setBaseTable(T, "EVENT_ID");
			query.setCriteria(account(1).and(QueryUtil.getDateCriteria(Column.getColumn(T, "EVENT_TIME"), start, end, operator, false, null, false)));
			assertEquals(2, query.getResultSize(), operator.name());
		}
	}

	@Test
	void businessHoursShiftByTheOffsetsWithDaylightSaving() throws Exception {
		// A zone in daylight saving time now: Berlin in the northern summer, else Sydney.
		TimeZone zone = TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new java.util.Date()) ? "Europe/Berlin" : "Australia/Sydney");
		long now = System.currentTimeMillis();
		// The offsets are in milliseconds, and dividing by 3600000 gives whole hours; for example,
		// a user zone two hours ahead of the server makes from 12.
		int from = 10 + (zone.getOffset(now) - TimeZone.getDefault().getOffset(now)) / 3600000; // the hour of event 1 (10:00 server time) in the user's zone
		// Settings for user 7, the same id that is passed to getBusinessHoursCriteria below.
		DBUtil.executeQuery("INSERT INTO O365PersonalizeSettings (USER_ID, TIME_ZONE) VALUES (7, '" + zone.getID() + "')");
		// Every day of the week, with a one-hour window starting at from, so event 1 falls inside
		// it only once its time is shifted into the user's zone.
		DBUtil.executeQuery("INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (1, 'BUSINESS_HOURS.7', '{\"DAYS\":[1,2,3,4,5,6,7],\"FROM_TIME\":" + from + ",\"TO_TIME\":" + (from + 1) + "}')");
		ReportQuery query = QueryUtil.getReportQuery();
		query.setBaseTable(T, "EVENT_ID");
		query.setCriteria(new Criteria(Column.getColumn(T, "EVENT_ID"), 1L, QueryConstants.EQUAL)
				.and(QueryUtil.getBusinessHoursCriteria(true, new DBColumn(T, "EVENT_TIME"), 7L, false)));
		// Event 1 matches only if the criteria apply the zone difference that from was built with.
		assertEquals(1, query.getResultSize());
	}

	@Test
	void indexQueryThatFailsIsNotAnEmptyResult() {
		ReportQuery query = QueryUtil.getReportQuery(true);
		query.setBaseTable(T);
		query.setCriteria(new Criteria(Column.getColumn(T, "WORKLOAD"), "Ex", 13)); // does not contain: no index query
		// A failed index query surfaces as an exception instead of an empty result.
		assertThrows(IllegalStateException.class, query::execute);
	}

	@Test
	void dbQueryPagesThroughTheDatabaseBuilder() throws Exception {
		SelectQuery select = new SelectQueryImpl(Table.getTable(T));
		select.addSelectColumn(Column.getColumn(T, "EVENT_ID"));
		select.addSelectColumn(Column.getColumn(T, "WORKLOAD"));
		// Sorting descending by EVENT_ID puts account 1's events in the order 3, 2, 1.
		select.addSortColumn(new SortColumn(Column.getColumn(T, "EVENT_ID"), false));
		select.setCriteria(account(1));
		DBQuery dbQuery = new DBQuery(select);
		// The range starts at 2 with length 2, which skips event 3 and keeps 2 and 1, as the
		// string below expects.
		dbQuery.setRange(new Range(2, 2));
		// getCount counts all three matching rows and ignores the range.
		assertEquals(3, dbQuery.getCount());
		StringBuilder ids = new StringBuilder();
		com.adventnet.db.api.RelationalAPI relAPI = com.adventnet.db.api.RelationalAPI.getInstance();
		try (java.sql.Connection c = relAPI.getConnection()) {
			com.adventnet.ds.query.DataSet rs = relAPI.executeQuery(dbQuery.getSelectSQL(), c);
			while (rs.next()) {
				ids.append(rs.getValue("EVENT_ID")).append(' ');
			}
		}
		assertEquals("2 1 ", ids.toString());
		// Converting to a DBQuery and back keeps the criteria, so the count is still three.
		assertEquals(3, DBUtil.getQueryResultCount(DBUtil.dbQueryToSelectQuery(DBUtil.selectQueryToDBQuery(select))));
	}
}
