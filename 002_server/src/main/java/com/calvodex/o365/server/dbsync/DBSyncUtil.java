package com.calvodex.o365.server.dbsync;

import com.calvodex.o365.server.admin.ProductHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronization of the product's shared data (accounts, technicians, roles) with the product
 * it is integrated into. A standalone install has no such product, so there is nothing to send.
 */
public class DBSyncUtil {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * A single daemon thread runs the publishes one at a time, in the order they were submitted.
	 * Because it is a daemon, it does not keep the JVM alive, so publishes still queued at
	 * shutdown never run.
	 */
	private static final ExecutorService SYNC = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DBSync");
		t.setDaemon(true);
		return t;
	});

	/** Publishes the changes made for the reason, in the background and in the order asked. */
	public static void synchronizeNow(String reason) {
		if (!ProductHandler.isIntegratedProduct) {
			logger.log(Level.FINE, "Standalone install, no synchronization for {0}", reason);
			// With nothing to publish to, the deleted users are dropped here so they do not pile
			// up across calls.
			O365PublisherImpl.deletedUsers.clear();
			return;
		}
		SYNC.execute(() -> O365PublisherImpl.publish(reason));
	}
}
