/*
 * Checks ProductStatistics.printStatistics, which returns an HTML fragment chosen by the
 * comma-separated LOG_TYPES. The first test starts PerformanceUtil sampling and waits for rows in
 * FwPerfCounterTrend before asking for the CPU and memory tables. The second registers a tenant
 * and its app through Office365Handler against a local M365StandIn server, marks it licensed and
 * reloads the account cache, then reads that tenant's audit counts.
 */
package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.performance.PerformanceUtil;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The statistics print the CPU and memory samples that the product keeps while it runs, and a tenant's audit counts. */
class ProductStatisticsTest {

    /**
     * Both tests use this one named database, which DB_CLOSE_DELAY=-1 keeps alive between them.
     */
    private static final String DB = "jdbc:h2:mem:statistics;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    @Test
    void cpuAndMemoryOfTheProductArePrinted() throws Exception {
        System.setProperty("o365.db.url", DB);
        // Starts the sampling whose rows the statistics read.
        PerformanceUtil.init();
        // Polls up to 100 times at 100 ms, ten seconds, for at least two samples in
        // FwPerfCounterTrend.
        for (int i = 0; i < 100 && DBUtil.getCount("FwPerfCounterTrend", null) < 2; i++) {
            Thread.sleep(100);
        }

        String statistics = ProductStatistics.printStatistics(new JSONObject().put("LOG_TYPES", "CPU,MEMORY"));

        // (?s) lets .* cross newlines; the pattern needs the CPU heading, the three-column table
        // header and a first row numbered 1, so at least one sample must be printed.
        assertTrue(statistics.matches("(?s).*Product CPU Statistics for last 1 days:</b>\n<table><tr><th>S.No.</th><th>Time</th><th>Value</th></tr><tr><td>1</td>.*"), statistics);
        assertTrue(statistics.matches("(?s).*Product Memory Statistics for last 1 days:</b>\n<table><tr><th>S.No.</th><th>Time</th><th>Value</th></tr><tr><td>1</td>.*"), statistics);
    }

    @Test
    void auditCountsOfATenantComeFromTheExchangeAdminAPI(@TempDir Path dataDir) throws Exception {
        System.setProperty("o365.db.url", DB);
        // Port 0 picks a free port, and the tenant data file goes in JUnit's per-test temporary
        // directory.
        M365StandIn standIn = M365StandIn.start(0, new File(dataDir.toFile(), "tenants.json"));
        try {
            System.setProperty("o365.ms.url", "http://localhost:" + standIn.getPort());
            JSONObject tenant = new JSONObject().put("TENANT", "contoso.onmicrosoft.com").put("SERVICE_ACCOUNT", "admin@contoso.onmicrosoft.com")
                    .put("SERVICE_ACCOUNT_PWD", "Contoso#Admin1").put("DOMAINS", new JSONArray());
            JSONObject app = new JSONObject().put("id", "8a7c9b2e-0000-4000-8000-0000000000a1").put("appId", "8a7c9b2e-0000-4000-8000-0000000000a2")
                    .put("displayName", "Contoso M365 Reporting").put("APPLICATION_SECRET", "Contoso-App-Secret-1").put("CERTIFICATE", new JSONObject())
                    .put("replyUrls", new JSONArray()).put("CONSENT_STATUS", "SUCCESS");
            JSONObject details = new JSONObject().put("TENANT_INFO", tenant).put("APP", app).put("ENVIRONMENT", "AzureCloud");
            // addTenantAndApp answers with the string SUCCESS once the tenant and its consented
            // app are stored.
            assertEquals("SUCCESS", Office365Handler.addTenantAndApp(details));
            // The licence flag is set directly in the table, and the account cache is reloaded
            // after the change.
            DBUtil.executeQuery("UPDATE O365AccountConfiguration SET LICENSE_STATUS = TRUE WHERE O365_ACCOUNT = 'contoso.onmicrosoft.com'");
            Office365Handler.updateAccountsCache();

            // TENANT_NAME selects the tenant whose counts are printed.
            String statistics = ProductStatistics.printStatistics(new JSONObject().put("LOG_TYPES", "AUDIT_STATISTICS,AZURE_AUDIT_STATISTICS")
                    .put("TENANT_NAME", "contoso.onmicrosoft.com"));

            // the sample's seven audit records of the last days, two of them Azure AD sign-ins; its mail flow of 120 + 95 + 7 + 40 messages
            assertTrue(statistics.contains("Tenant Audit Statistics for 7 day (1) :</b>\n<table><tr><th>Tenant Name</th><th>Unified Logs</th><th>Mail Trace</th>"
                    + "<th>Azure Active Directory</th><th>Azure Active Directory StsLogon</th></tr><tr><td>contoso.onmicrosoft.com</td><td>7</td><td>262</td><td>0</td><td>2</td></tr>"), statistics);
        } finally {
            // Stops the server even when an assertion fails.
            standIn.stop();
        }
    }
}
