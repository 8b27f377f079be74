package com.calvodex.o365.server.db;

/**
 * Writes the rows collected for a {@link DBTable}. Rows reach the updater through
 * {@link DBTable#addRowDBUpdater}; {@link DBQueue#updateTable} asks it to write what is pending.
 */
public interface DBTableUpdater {

	void addRow(DBTable table, DBTable.DBTableRow row, Object pk);

	/**
	 * DBQueue.updateTable logs exceptions from update instead of passing them on.
	 */
	void update(DBTable table) throws Exception;
}
