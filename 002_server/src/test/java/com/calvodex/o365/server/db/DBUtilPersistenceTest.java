/*
 * Exercises persistence calls made through product code on one in-memory H2 database shared by the
 * class. ArchiveUtil.getArchiveSettings joins accounts to their archive configuration.
 * DelayTaskUtil.createDelayedTask either creates a schedule or takes a given one, and links the
 * execution's paused objects to it. DBUtil.deleteRows is called with a compound Criteria. The
 * query helper renders each result row as comma-joined strings, so results compare as plain lists.
 */
package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.management.DelayTaskUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each kind of persistence call, made by the product's own code and checked in the database. */
class DBUtilPersistenceTest {

	@BeforeAll
	static void database() {
		System.setProperty("o365.db.url", "jdbc:h2:mem:dbutilpersistence;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
	}

	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC columns are 1-based; a null column appends as the text null, as in
				// "running,null" below.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	void archiveSettingsReadLicensedAccountsWithTheirLeftJoinedConfiguration() throws Exception {
		// Account 13 is unlicensed and must be left out; 12 is licensed but has no archive row, so
		// its settings come from the left join with defaults.
		DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (11, 'a.example', TRUE), (12, 'b.example', TRUE), (13, 'c.example', FALSE)");
		DBUtil.executeQuery("INSERT INTO O365ArchiveConfiguration (O365_ACCOUNT_ID, ARCHIVE_DAYS_THRESHOLD, ARCHIVE_ENABLED, ARCHIVE_PASSWORD, ARCHIVE_ZIP_FILE_NAME) VALUES (11, 30, TRUE, 'secret', 'acc11')");
		JSONObject settings = ArchiveUtil.getArchiveSettings();
		assertEquals(2, settings.length());
		assertFalse(settings.has("13"));
		JSONObject configured = settings.getJSONObject("11");
		assertEquals(30L, configured.getLong("ARCHIVE_DAYS_THRESHOLD"));
		assertEquals("acc11", configured.getString("ARCHIVE_ZIP_FILE_NAME"));
		// The stored password is returned masked, not as stored.
		assertEquals("********", configured.getString("ARCHIVE_PASSWORD"));
		assertEquals("a.example", configured.getString("O365_ACCOUNT"));
		JSONObject unconfigured = settings.getJSONObject("12");
		assertFalse(unconfigured.getBoolean("ARCHIVE_ENABLED"));
		// With no row, the zip file name defaults to the account name with its dot turned into an
		// underscore: b.example becomes b_example.
		assertEquals("b_example", unconfigured.getString("ARCHIVE_ZIP_FILE_NAME"));
	}

	@Test
	void delayedTaskGetsTheGeneratedScheduleKey() throws Exception {
		DBUtil.executeQuery("INSERT INTO O365TaskExecutionDetails (TASK_EXECUTION_ID, TASK_INPUT_ID) VALUES (21, 210)");
		// A null schedule id makes createDelayedTask create a Schedule row and return its
		// generated key.
		Long scheduleId = DelayTaskUtil.createDelayedTask(21L, null);
		assertNotNull(scheduleId);
		// LEFT(..., 15) keeps exactly DELAYED_TASK_21, the 15-character prefix built from
		// execution 21; whatever follows in the name is not checked.
		assertEquals(List.of("DELAYED_TASK_21"), query("SELECT LEFT(SCHEDULE_NAME, 15) FROM Schedule WHERE SCHEDULE_ID = " + scheduleId));
		assertEquals(List.of(scheduleId + ",21"), query("SELECT SCHEDULE_ID, TASK_EXECUTION_ID FROM O365DelayedTask"));
	}

	@Test
	void delayedTaskLinksOnlyTheExecutionsUnscheduledPausedObjects() throws Exception {
		DBUtil.executeQuery("INSERT INTO O365TaskExecutionDetails (TASK_EXECUTION_ID, TASK_INPUT_ID) VALUES (31, 310), (32, 320)");
		// Only 'paused' meets all three conditions: task input 310 of execution 31, status code 4
		// and no schedule; each of the other three objects fails one of them.
		DBUtil.executeQuery("INSERT INTO O365MgmtTaskInputVsObjs (OBJECT_NAME, TASK_INPUT_ID, STATUS_CODE, SCHEDULE_ID) VALUES"
				+ " ('paused', 310, 4, NULL), ('running', 310, 2, NULL), ('scheduled', 310, 4, 5), ('other input', 320, 4, NULL)");
		// Given schedule 77, the method returns it as is and writes it only to the matching
		// object.
		assertEquals(77L, DelayTaskUtil.createDelayedTask(31L, 77L));
		assertEquals(List.of("other input,null", "paused,77", "running,null", "scheduled,5"),
				query("SELECT OBJECT_NAME, SCHEDULE_ID FROM O365MgmtTaskInputVsObjs ORDER BY OBJECT_NAME"));
	}

	@Test
	void deleteRowsRemovesOnlyTheMatchingRows() throws Exception {
		DBUtil.executeQuery("INSERT INTO ArchivePolicy (ARCHIVE_POLICY_NAME, TABLENAME, THRESHOLD) VALUES ('small', 'X', 5), ('large', 'X', 20), ('other', 'Y', 20)");
		// TABLENAME X and THRESHOLD above 10 match only 'large'; 'small' fails the threshold and
		// 'other' fails the table.
		assertTrue(DBUtil.deleteRows(new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"), "X", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ArchivePolicy", "THRESHOLD"), 10L, QueryConstants.GREATER_THAN))));
		assertEquals(List.of("other", "small"), query("SELECT ARCHIVE_POLICY_NAME FROM ArchivePolicy ORDER BY ARCHIVE_POLICY_NAME"));
	}
}
