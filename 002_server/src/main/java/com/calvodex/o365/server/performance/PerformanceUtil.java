/*
 * init starts one daemon scheduler that calls log at a fixed rate. log derives the CPU share from
 * the process CPU time since the previous sample, logs it with heap use, and stores both through
 * trendRow. The previous sample's times are static state touched only by that scheduler thread.
 */
package com.calvodex.o365.server.performance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Samples the server's CPU (percent of all processors) and heap use (MB) at a fixed interval (setting
 * o365.performance.log.minutes, default 15; 0 turns it off): logged, and kept as the JVM
 * performance counters (FwPerfCounterTrend) that ProductStatistics prints.
 */
public class PerformanceUtil {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Set once by init; being non-null makes later init calls do nothing.
	 */
	private static ScheduledExecutorService scheduler;
	/**
	 * Nanoseconds of CPU at the previous sample; starting at 0 with the JVM start time makes the
	 * first sample cover the whole run so far.
	 */
	private static long lastCpuTime = 0;
	private static long lastSampleTime = ManagementFactory.getRuntimeMXBean().getStartTime();

	public static synchronized void init() {
		// Read from a system property, for example -Do365.performance.log.minutes=5; zero or a
		// negative value leaves sampling off.
		long minutes = Long.getLong("o365.performance.log.minutes", 15);
		if (scheduler != null || minutes <= 0) {
			return;
		}
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "PerformanceLogger");
			// A daemon thread does not keep the JVM running at shutdown.
			t.setDaemon(true);
			return t;
		});
		// The first sample is taken at once, then one every interval.
		scheduler.scheduleAtFixedRate(PerformanceUtil::log, 0, minutes, TimeUnit.MINUTES);
	}

	private static void log() {
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		// the process's CPU time since the last sample (the first: since the JVM started), in percent of all processors
		long cpuTime = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime(), now = System.currentTimeMillis();
		// Nanoseconds divided by 1e4 and by milliseconds gives percent. For example, 2e9 ns over
		// 10,000 ms on 4 processors is 2e9/1e4/10000/4 = 5%. Math.max avoids dividing by zero for
		// two samples in the same millisecond.
		double cpu = (cpuTime - lastCpuTime) / 1e4 / Math.max(1, now - lastSampleTime) / Runtime.getRuntime().availableProcessors();
		lastCpuTime = cpuTime;
		lastSampleTime = now;
		// Shifting by 20 turns bytes into whole megabytes, rounding down.
		long heapUsed = memory.getHeapMemoryUsage().getUsed() >> 20;
		logger.log(Level.INFO, "Performance: cpu {0}%, heap used {1} MB of {2} MB, threads {3}", new Object[]{
				String.format("%.2f", cpu), heapUsed, memory.getHeapMemoryUsage().getMax() >> 20,
				ManagementFactory.getThreadMXBean().getThreadCount()});
		// An exception escaping the task would make scheduleAtFixedRate stop running it, so
		// storage failures are only logged.
		try {
			DataObject trend = CommonUtil.getPersistenceLite().constructDataObject();
			trend.addRow(trendRow("JVM", "CPU_USAGE", now, cpu));
			trend.addRow(trendRow("JVM", "MEMORY_USAGE", now, (double) heapUsed));
			CommonUtil.getPersistenceLite().add(trend);
		} catch (Exception e) {
			logger.log(Level.INFO, "Performance counters not saved", e);
		}
	}

	private static Row trendRow(String category, String attribute, long time, double value) throws Exception {
		// Names are resolved to ids on each call: category, then attribute, then their mapping
		// row, whose id the trend row stores.
		Object categoryId = CommonUtil.getPersistenceLite().get("FwPerfCounterCategories", new Criteria(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME"), category, QueryConstants.EQUAL)).getFirstRow("FwPerfCounterCategories").get("CATEGORY_ID");
		Object attributeId = CommonUtil.getPersistenceLite().get("FwPerfCounterAttributes", new Criteria(Column.getColumn("FwPerfCounterAttributes", "ATTRIBUTE_NAME"), attribute, QueryConstants.EQUAL)).getFirstRow("FwPerfCounterAttributes").get("ATTRIBUTE_ID");
		Criteria mapping = new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), attributeId, QueryConstants.EQUAL));
		Row row = new Row("FwPerfCounterTrend");
		row.set("CATEGORY_ATTRIBUTE_ID", CommonUtil.getPersistenceLite().get("FwPerfCounterCategoryAttributeMapping", mapping).getFirstRow("FwPerfCounterCategoryAttributeMapping").get("CATEGORY_ATTRIBUTE_ID"));
		row.set("TIME", time);
		row.set("VALUE", value);
		return row;
	}
}
