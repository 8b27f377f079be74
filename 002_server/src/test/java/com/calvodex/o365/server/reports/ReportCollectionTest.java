package com.calvodex.o365.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A tenant's users collected over Graph into the report table, listed with a search, a sort and a page, and exported to CSV. */
class ReportCollectionTest {

    private static HttpServer server;

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeAll
    static void tenant() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:reportcollection;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        System.setProperty("o365.ms.url", "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/AzureCloud/login/", ex -> reply(ex, "{\"access_token\":\"t\",\"expires_in\":3600}"));
        server.createContext("/AzureCloud/graph/v1.0/users", ex -> reply(ex, new JSONObject().put("value", new JSONArray()
                .put(new JSONObject().put("id", "U1").put("displayName", "Alex Wilber").put("userPrincipalName", "alex@contoso.com").put("mail", "alex@contoso.com").put("userType", "Member"))
                .put(new JSONObject().put("id", "U2").put("displayName", "Megan Bowen").put("userPrincipalName", "megan@contoso.com").put("mail", "megan@contoso.com").put("userType", "Member"))
                .put(new JSONObject().put("id", "U3").put("displayName", "Adele Vance").put("userPrincipalName", "adele@contoso.com").put("mail", "adele@contoso.com").put("userType", "Member"))
                .put(new JSONObject().put("id", "U4").put("displayName", "Guest One").put("userPrincipalName", "guest@fabrikam.com").put("userType", "Guest"))).toString()));
        server.start();
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_AD_APP_STATUS, LICENSE_STATUS, TENANT_GUID) VALUES (7, 'contoso.onmicrosoft.com', 'SUCCESS', TRUE, 'g-7')");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (7, 'app', 'secret')");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void collectsUsersAndListsThemFilteredSortedPagedAndAsCsv() throws Exception {
        Long admin = RoleHandler.getDefaultAdminUserId();
        Long reportId = ReportHandler.getReportId("ALL_USERS");
        System.out.println("DBG attrs " + com.calvodex.o365.server.reports.handler.AttributeHandler.getTableAttributes(reportId, "o365users", "ATTRIB_NAME"));
        System.out.println("DBG cols " + com.calvodex.o365.server.reports.handler.AttributeHandler.getTableColumns("o365users", reportId, false, null));
        System.out.println("DBG tables " + com.calvodex.o365.server.reports.handler.AttributeHandler.getTableDetails(reportId, false));
        ReportsJob job = ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", 7L).put("USER_ID", admin).put("REPORT_ID", reportId));
        for (int i = 0; i < 100 && !job.isCompleted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(job.isCompleted());

        JSONObject page = ReportsActionHandler.getReport(new JSONObject().put("REPORT_ID", reportId).put("O365_ACCOUNT_ID", 7L).put("USER_ID", admin)
                .put("PAGE", 1).put("ROW_COUNT", 2).put("SEARCH_STRING", "contoso").put("IS_ASCENDING", true));
        System.out.println(page.toString(2));
        assertEquals(3, page.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"));
        assertEquals(2, page.getJSONArray("ROWS").length());

        Path dir = Files.createTempDirectory("export");
        JSONObject export = new JSONObject().put("REPORT_ID", reportId).put("O365_ACCOUNT_ID", 7L).put("USER_ID", admin);
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("All Users", admin, 7L);
        config.setExportType("csv").setFilePath(dir.toString(), "users");
        config.setResourceBundle(HDTAuthHandler.getDefaultADSResourceBundle(admin));
        new ReportsExportHandler().exportAsFile(export, config);
        for (int i = 0; i < 100 && !config.getExportJob().isCompleted(); i++) {
            Thread.sleep(100);
        }
        String csv = Files.readString(dir.resolve("users.csv"));
        System.out.println(csv);
        assertTrue(csv.contains("Megan Bowen"));
    }
}
