/*
 * Tests the queued table writers on an in-memory H2 database with a scratch table
 * O365TestMailboxes created in @BeforeAll. register gets a DBTable from DBQueue by lowercase name
 * and instance id and sets all its columns as updating columns. A test then attaches either a
 * FileToDBUpdater, whose load is finished by close, or a DefaultDBUpdater fed through
 * DBQueue.addTableRow and updateTable. Rows are counted with DBUtil.getCount.
 */
package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableUpdaterTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("o365.db.url", "jdbc:h2:mem:tableupdater;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		System.setProperty("o365.data.dir", Files.createTempDirectory("o365test").toString());
		DBUtil.executeQuery("CREATE TABLE O365TestMailboxes (HASH_ID VARCHAR(64) PRIMARY KEY, DISPLAY_NAME VARCHAR(10), ITEM_COUNT BIGINT, O365_ACCOUNT_ID BIGINT)");
	}

	private static DBTable register(String instance) {
		// The lowercase name is resolved to the table's actual name and primary key, as the first
		// test's checks show.
		DBTable table = DBQueue.getInstance().registerTableWithInstance("o365testmailboxes", instance);
		List<DBTable.DBTableColumn> columns = new ArrayList<>(table.getDbTableColumns());
		// Every column from getDbTableColumns is set as an updating column, so writes touch all of
		// them.
		table.setUpdatingColumn(columns);
		return table;
	}

	private static long count(String criteriaColumn, Object value) {
		return DBUtil.getCount("O365TestMailboxes", new Criteria(Column.getColumn("O365TestMailboxes", criteriaColumn), value, QueryConstants.EQUAL));
	}

	@Test
	void fileUpdaterLoadsNewRowsAndUpdatesStoredOnes() {
		DBTable table = register("load_1");
		assertEquals("O365TestMailboxes", table.getTableName());
		assertEquals("HASH_ID", table.getPkColumn());
		// Property 2 on ITEM_COUNT is what makes a null in the second load keep the stored 5.
		table.getDbTableColumnsMap().get("ITEM_COUNT").setProperty(2);
		FileToDBUpdater updater = new FileToDBUpdater(table);
		table.setDbTableUpdater(updater);
		// A name with a comma and quotes checks that such values reach the table unchanged.
		table.addRowDBUpdater(new DBTable.DBTableRow("a", new Object[]{"a", "Alice, \"A\"", 5L, 1L}), "a");
		// Values are cut to the column size as the listeners do before adding a row.
		Object name = table.trimValue("DISPLAY_NAME", "a very long name", ColumnDataType.NCHAR);
		// The trimmed value is "a very lon", the 10 characters that fit DISPLAY_NAME VARCHAR(10).
		table.addRowDBUpdater(new DBTable.DBTableRow("b", new Object[]{"b", name, 7L, 1L}), "b");
		// The rows are counted only after close ends the load.
		updater.close();
		assertFalse(updater.isError());
		assertEquals(2L, count("O365_ACCOUNT_ID", 1L));
		assertEquals(1L, count("DISPLAY_NAME", "Alice, \"A\""));
		assertEquals(1L, count("DISPLAY_NAME", "a very lon"));

		// A second load updates "a"; a null ITEM_COUNT keeps the stored 5 (skip overwrite on null).
		updater = new FileToDBUpdater(table);
		table.setDbTableUpdater(updater);
		table.addRowDBUpdater(new DBTable.DBTableRow("a", new Object[]{"a", "Alicia", null, 1L}), "a");
		updater.close();
		assertFalse(updater.isError());
		assertEquals(1L, count("DISPLAY_NAME", "Alicia"));
		assertEquals(1L, count("ITEM_COUNT", 5L));
		DBQueue.getInstance().deRegisterTableWithInstance(table.getInstanceId());
	}

	@Test
	void defaultUpdaterKeepsStoredValuesOfEmptyColumns() {
		DBTable table = register("queue_1");
		table.setDbTableUpdater(new DefaultDBUpdater());
		DBQueue queue = DBQueue.getInstance();
		queue.addTableRow(table, new DBTable.DBTableRow("q", new Object[]{"q", "Quinn", 3L, 2L}), "q");
		queue.updateTable(table);
		// DBTable.EMPTY in DISPLAY_NAME keeps the stored name, while ITEM_COUNT 3 is overwritten
		// by 4.
		queue.addTableRow(table, new DBTable.DBTableRow("q", new Object[]{"q", DBTable.EMPTY, 4L, 2L}), "q");
		queue.updateTable(table);
		// updateTable drains the queued rows from the table after writing them.
		assertTrue(table.getRows().isEmpty());
		assertEquals(1L, count("DISPLAY_NAME", "Quinn"));
		assertEquals(1L, count("ITEM_COUNT", 4L));
		queue.deRegisterTableWithInstance(table.getInstanceId());
	}

	@Test
	void loadIntoMissingTableIsReportedAsError() {
		// Registered with explicit columns ID and NAME and primary key ID for a table the database
		// lacks.
		DBTable table = DBQueue.getInstance().registerTableWithInstance("O365NoSuchTable", "missing_1", List.of("ID", "NAME"));
		table.setPkColumn("ID");
		FileToDBUpdater updater = new FileToDBUpdater(table);
		table.setDbTableUpdater(updater);
		table.addRowDBUpdater(new DBTable.DBTableRow("1", new Object[]{"1", "x"}), "1");
		updater.close();
		// The failed load is reported through isError and a message key, and close does not throw.
		assertTrue(updater.isError());
		assertEquals("o365.reports.error.exception_during_db_update", updater.getCustomErrorMessage());
	}
}
