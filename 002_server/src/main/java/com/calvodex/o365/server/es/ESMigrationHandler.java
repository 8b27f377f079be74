package com.calvodex.o365.server.es;

/**
 * State of the migration of stored data into the search indices: whether one is running, and
 * whether the product is stopping so that a running migration ends at its next batch.
 */
public class ESMigrationHandler {

	private static final ESMigrationHandler INSTANCE = new ESMigrationHandler();

	private volatile boolean migrationRunning;
	private volatile boolean productStopTriggered;

	public static ESMigrationHandler getInstance() {
		return INSTANCE;
	}

	public boolean isMigrationRunning() {
		return migrationRunning && !productStopTriggered;
	}

	public void setProductStopTriggered() {
		productStopTriggered = true;
	}
}
