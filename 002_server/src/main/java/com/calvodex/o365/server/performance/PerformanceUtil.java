package com.calvodex.o365.server.performance;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the server's heap use and thread count at a fixed interval (setting
 * o365.performance.log.minutes, default 15; 0 turns it off).
 */
public class PerformanceUtil {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static ScheduledExecutorService scheduler;

	public static synchronized void init() {
		long minutes = Long.getLong("o365.performance.log.minutes", 15);
		if (scheduler != null || minutes <= 0) {
			return;
		}
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "PerformanceLogger");
			t.setDaemon(true);
			return t;
		});
		scheduler.scheduleAtFixedRate(PerformanceUtil::log, 0, minutes, TimeUnit.MINUTES);
	}

	private static void log() {
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		logger.log(Level.INFO, "Performance: heap used {0} MB of {1} MB, threads {2}", new Object[]{
				memory.getHeapMemoryUsage().getUsed() >> 20, memory.getHeapMemoryUsage().getMax() >> 20,
				ManagementFactory.getThreadMXBean().getThreadCount()});
	}
}
