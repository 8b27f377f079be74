package com.calvodex.o365.server.db;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of the table instances that collectors fill. Each instance buffers its rows and is
 * written through its updater when the collector calls {@link #updateTable}.
 */
public class DBQueue {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * The single registry shared by all collectors.
	 */
	private static final DBQueue INSTANCE = new DBQueue();

	/**
	 * Keyed by instance id alone, so two tables cannot share an id.
	 */
	private final ConcurrentHashMap<String, DBTable> instances = new ConcurrentHashMap<>();

	public static DBQueue getInstance() {
		return INSTANCE;
	}

	public DBTable registerTableWithInstance(String tableName, String instanceId) {
		return registerTableWithInstance(tableName, instanceId, null);
	}

	/** Registers (or returns the registered) instance; columnNames stands for the catalog of an index-only table. */
	public DBTable registerTableWithInstance(String tableName, String instanceId, List<String> columnNames) {
		// A second registration with a known id returns the first table. Its tableName and
		// columnNames are then ignored.
		return instances.computeIfAbsent(instanceId, id -> new DBTable(tableName, id, columnNames));
	}

	public boolean isTableInstanceRegistered(String tableName, String instanceId) {
		DBTable table = instances.get(instanceId);
		// The name is compared ignoring case because DBTable replaces it with the catalog's
		// spelling.
		return table != null && table.getTableName().equalsIgnoreCase(tableName);
	}

	public DBTable getRegisteredTableWithInstance(String tableName, String instanceId) {
		return instanceId == null ? null : instances.get(instanceId);
	}

	public void deRegisterTableWithInstance(String instanceId) {
		if (instanceId != null) {
			instances.remove(instanceId);
		}
	}

	public void addTableRow(DBTable table, DBTable.DBTableRow row, Object pk) {
		table.addRow(row, pk);
	}

	/** Writes the rows buffered for the table through its updater (the default one when none is set). */
	public void updateTable(DBTable table) {
		if (table == null) {
			return;
		}
		// A new default updater for each call. It keeps no state of its own.
		DBTableUpdater updater = table.getDbTableUpdater() != null ? table.getDbTableUpdater() : new DefaultDBUpdater();
		try {
			updater.update(table);
		} catch (Exception e) {
			// Failures are only logged. Rows the default updater already took from the buffer are
			// not put back.
			logger.log(Level.INFO, "Error while updating table " + table.getTableName(), e);
		}
	}

	public void updateTableInstance(String instanceId) {
		if (instanceId != null) {
			updateTable(instances.get(instanceId));
		}
	}
}
