/*
 * The data file is created on the first row, in a dbupdate folder under the o365.data.dir property
 * (default data), and is encoded and formatted by the active query builder. DBQueue.updateTable
 * reaches close through update. The load bulk-copies the file into a staging table, updates stored
 * rows, then inserts keys not yet stored. Whether it succeeds or fails, it drops any staging table
 * it created and deletes the file. Failures are not thrown: they are logged and recorded in
 * isError and a custom message for callers to read.
 */
package com.calvodex.o365.server.db;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bulk loader of a result table. Rows are written to a data file as they come; {@link #close()}
 * copies the file into a staging table, updates the stored rows from it (the table's updating
 * columns only), inserts the new ones and drops the staging table.
 */
public class FileToDBUpdater implements DBTableUpdater {

	private static Logger logger = Logger.getLogger("O365Logger");

	protected final DBTable dbTable;
	protected final DBQueryBuilder queryBuilder;
	private File dataFile;
	private BufferedWriter writer;
	private int rowCount;
	private boolean isError;
	private String customErrorMessage;

	public FileToDBUpdater(DBTable dbTable) {
		this.dbTable = dbTable;
		this.queryBuilder = DBUtil.getQueryBuilder();
	}

	@Override
	public void addRow(DBTable table, DBTable.DBTableRow row, Object pk) {
		try {
			if (writer == null) {
				File folder = new File(System.getProperty("o365.data.dir", "data"), "dbupdate");
				folder.mkdirs();
				// createTempFile adds a unique part between the table-name prefix and .data, so
				// different tables and instances write to separate files.
				dataFile = File.createTempFile(table.getTableName() + "_", ".data", folder);
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile), Charset.forName(queryBuilder.getFileEncoding())));
			}
			// Each row becomes one record, and its values must follow the order of
			// dbTable.getColumns. copyFileToTable maps the fields to those columns by position.
			writer.write(queryBuilder.valuesToString(row.getValues()));
			writer.write(queryBuilder.getLineTerminator());
			rowCount++;
		} catch (IOException e) {
			setError(e);
		}
	}

	/** Rows are loaded by {@link #close()}. */
	@Override
	public void update(DBTable table) throws Exception {
		close();
	}

	/** Loads the written rows into the table. Errors are kept for {@link #isError()}. */
	public void close() {
		// If no row was written, or the updater is already closed, there is no file to load.
		if (writer == null) {
			return;
		}
		String tempTable = null;
		try {
			writer.close();
			// Clearing the writer before anything else makes a second close return at once.
			writer = null;
			if (isError) {
				return;
			}
			String tableName = dbTable.getTableName();
			String pk = dbTable.getPkColumn();
			tempTable = DBUtil.createTempTable(tableName);
			if (!queryBuilder.copyFileToTable(tempTable, dbTable.getColumns(), dataFile.getAbsolutePath(), queryBuilder.getFieldTerminator(), queryBuilder.getLineTerminator(), null, null, false)) {
				throw new Exception("Bulk copy of " + rowCount + " rows into " + tableName + " failed");
			}
			List<DBTable.DBTableColumn> updating = new ArrayList<>(dbTable.getUpdatingColumns());
			// The key is only used to match rows in the WHERE clause of the update, so it is left
			// out of the SET list. remove does nothing when the table has no key column.
			updating.remove(dbTable.getPkDBColumn());
			if (!updating.isEmpty()) {
				DBUtil.executeQuery(queryBuilder.updateToTableFromTable(tableName, updating, tempTable, pk));
			}
			List<String> columns = new ArrayList<>();
			for (DBTable.DBTableColumn column : dbTable.getUpdatingColumns()) {
				columns.add(column.getName());
			}
			// The insert copies only the updating columns, so the key is placed first to make sure
			// new rows carry it. The builder's insert skips keys already present in the table.
			if (!columns.contains(pk)) {
				columns.add(0, pk);
			}
			DBUtil.executeQuery(queryBuilder.insertIntoTable(tableName, columns, tempTable, columns, pk, pk));
			logger.log(Level.FINE, "{0} rows loaded into {1}", new Object[]{rowCount, tableName});
		} catch (Exception e) {
			setError(e);
		} finally {
			if (tempTable != null) {
				DBUtil.dropTable(tempTable);
			}
			if (dataFile != null) {
				dataFile.delete();
			}
			rowCount = 0;
		}
	}

	private void setError(Exception e) {
		logger.log(Level.INFO, "Error while updating " + dbTable.getTableName(), e);
		isError = true;
		// String.valueOf turns a null exception message into text before the custom message is
		// looked up.
		customErrorMessage = DBUtil.getCustomDBErrorMessage(String.valueOf(e.getMessage()));
	}

	public boolean isError() {
		return isError;
	}

	public String getCustomErrorMessage() {
		return customErrorMessage;
	}
}
