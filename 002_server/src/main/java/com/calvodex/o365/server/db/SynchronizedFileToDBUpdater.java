package com.calvodex.o365.server.db;

/**
 * A {@link FileToDBUpdater} that several collector threads can write into at once.
 */
public class SynchronizedFileToDBUpdater extends FileToDBUpdater {

	public SynchronizedFileToDBUpdater(DBTable dbTable) {
		super(dbTable);
	}

	/**
	 * Both methods lock this updater, so close never runs while another thread is in the middle of
	 * adding a row.
	 */
	@Override
	public synchronized void addRow(DBTable table, DBTable.DBTableRow row, Object pk) {
		super.addRow(table, row, pk);
	}

	@Override
	public synchronized void close() {
		super.close();
	}
}
