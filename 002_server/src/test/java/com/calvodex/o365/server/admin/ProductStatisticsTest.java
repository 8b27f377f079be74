package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.performance.PerformanceUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The statistics print the CPU and memory samples that the product keeps while it runs. */
class ProductStatisticsTest {

    @Test
    void cpuAndMemoryOfTheProductArePrinted() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:statistics;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        PerformanceUtil.init();
        for (int i = 0; i < 100 && DBUtil.getCount("FwPerfCounterTrend", null) < 2; i++) {
            Thread.sleep(100);
        }

        String statistics = ProductStatistics.printStatistics(new JSONObject().put("LOG_TYPES", "CPU,MEMORY"));

        assertTrue(statistics.matches("(?s).*Product CPU Statistics for last 1 days:</b>\n<table><tr><th>S.No.</th><th>Time</th><th>Value</th></tr><tr><td>1</td>.*"), statistics);
        assertTrue(statistics.matches("(?s).*Product Memory Statistics for last 1 days:</b>\n<table><tr><th>S.No.</th><th>Time</th><th>Value</th></tr><tr><td>1</td>.*"), statistics);
    }
}
