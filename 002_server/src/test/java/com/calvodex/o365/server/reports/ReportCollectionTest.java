/*
 * Exercises the report pipeline end to end against an in-memory H2 database and a local Microsoft
 * 365 server. tenant() points both at test URLs and seeds one account with its app credentials,
 * and collect() runs a report job and polls until it finishes. The tests then read the results
 * back through the report listing API, the CSV exporter or plain SQL on the report tables. All
 * tests share the one database and account 7, so a test that changes shared rows, like the
 * interceptor test, must undo them. Two smaller tests check cmdlet parsing and duration formatting
 * without touching the database.
 */
package com.calvodex.o365.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A tenant's users collected over Graph into the report table, listed with a search, a sort and a page, and exported to CSV;
 * the password expiry report adds their last password change; groups' members counted by type, nested ones expanded. */
class ReportCollectionTest {

    private static M365StandIn microsoft;

    @BeforeAll
    static void tenant() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for the whole
        // run, so rows written over one connection stay visible to the next; the property is set
        // before any DBUtil call in this class.
        System.setProperty("o365.db.url", "jdbc:h2:mem:reportcollection;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Port 0 lets the server pick a free port, which is read back on the next line, so the
        // server has to start before the Graph URL property can be set.
        microsoft = M365StandIn.start(0, Files.createTempDirectory("m365").resolve("tenants.json").toFile());
        System.setProperty("o365.ms.url", "http://localhost:" + microsoft.getPort());
        // the sample's Contoso tenant and its app; the licence of the tenant is the test's to set
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_AD_APP_STATUS, LICENSE_STATUS, TENANT_GUID) VALUES (7, 'contoso.onmicrosoft.com', 'SUCCESS', TRUE, '8a7c9b2e-1f3d-4c5a-9e6b-2d4f6a8c0e11')");
        // Account id 7 links these credentials to the account row above, and every request in the
        // tests uses that same id.
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (7, '8a7c9b2e-0000-4000-8000-0000000000a2', 'Contoso-App-Secret-1')");
    }

    @AfterAll
    static void stop() {
        microsoft.stop();
    }

    /** Collects the report for Contoso as the admin and waits up to ten seconds for the job. */
    private static ReportsJob collect(Long reportId) throws Exception {
        ReportsJob job = ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", 7L).put("USER_ID", RoleHandler.getDefaultAdminUserId()).put("REPORT_ID", reportId));
        // At most 100 polls of 100 ms each; the loop stops early once the job reports completion,
        // and an unfinished job is returned as is, so a caller that cares must assert isCompleted
        // itself.
        for (int i = 0; i < 100 && !job.isCompleted(); i++) {
            Thread.sleep(100);
        }
        return job;
    }

    @Test
    void collectsUsersAndListsThemFilteredSortedPagedAndAsCsv() throws Exception {
        Long admin = RoleHandler.getDefaultAdminUserId();
        Long reportId = ReportHandler.getReportId("ALL_USERS");
        assertTrue(collect(reportId).isCompleted());

        // Column ids are looked up by name from the report's column metadata rather than written
        // in, since they come from the database.
        JSONArray columns = ReportsActionHandler.getColumnParams(reportId, admin);
        JSONObject request = new JSONObject().put("REPORT_ID", reportId).put("O365_ACCOUNT_ID", 7L).put("USER_ID", admin).put("ROW_COUNT", 2)
                .put("FILTER_ARRAY", new JSONArray().put(new JSONObject().put("COLUMN_ID", columnId(columns, "DISPLAY_NAME")).put("COLUMN_TYPE", 2000).put("FILTER_CRITERIA", 1).put("FILTER_VALUE", "Contoso Admin")))
                .put("SORT_COLUMN", String.valueOf(columnId(columns, "DISPLAY_NAME"))).put("IS_ASCENDING", true);
        // Each page request copies the shared request with getNames, so the PAGE and IS_NEXT set
        // for one call do not leak into the next.
        JSONObject first = ReportsActionHandler.getReport(new JSONObject(request, JSONObject.getNames(request)).put("PAGE", 1));
        // TOTAL_COUNT counts every row that passes the filter, not just this page: three users
        // remain once the admin's display name is filtered, while ROW_COUNT 2 caps the page at
        // two.
        assertEquals(3, first.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"));
        assertEquals("Alice Walker|Bob Stone", names(first));
        JSONObject second = ReportsActionHandler.getReport(new JSONObject(request, JSONObject.getNames(request)).put("PAGE", 2).put("IS_NEXT", true));
        // With two rows per page, page 2 holds only the third filtered row, in ascending display
        // name order.
        assertEquals("Carol Diaz", names(second));

        Path dir = Files.createTempDirectory("export");
        JSONObject export = new JSONObject().put("REPORT_ID", reportId).put("O365_ACCOUNT_ID", 7L).put("USER_ID", admin);
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("All Users", admin, 7L);
        config.setExportType("csv").setFilePath(dir.toString(), "users");
        config.setResourceBundle(HDTAuthHandler.getDefaultADSResourceBundle(admin));
        new ReportsExportHandler().exportAsFile(export, config);
        // The export runs as its own job and is polled the same way as collect, up to ten seconds.
        for (int i = 0; i < 100 && !config.getExportJob().isCompleted(); i++) {
            Thread.sleep(100);
        }
        // The path matches what setFilePath was given: the temp folder and the base name users,
        // with the csv extension.
        String csv = Files.readString(dir.resolve("users.csv"));
        assertTrue(csv.contains("Display Name,User Principal Name,Email Address,User Type"), csv);
        assertTrue(csv.contains("Contoso Admin,admin@contoso.onmicrosoft.com,admin@contoso.onmicrosoft.com,Member"), csv);
        // a file that cannot be opened (its folder is a file) fails the export's job rather than leaving it running
        ReportExporter.ExportConfig unwritable = new ReportExporter.ExportConfig("All Users", admin, 7L);
        // The temp file's path is passed where a folder is expected, so the export cannot create
        // its output there.
        unwritable.setExportType("csv").setFilePath(Files.createTempFile("export", ".txt").toString(), "users");
        new ReportsExportHandler().exportAsFile(export, unwritable);
        for (int i = 0; i < 100 && !unwritable.getExportJob().isCompleted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(unwritable.getExportJob().isCompleted() && unwritable.getExportJob().isHasError());

        // the password expiry report keeps each user's last password change, which the expiry notification mails
        collect(ReportHandler.getReportId("PASSWORD_EXPIRY_USERS"));
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(LAST_PWD_CHANGE_TIME) FROM O365Users WHERE O365_ACCOUNT_ID = 7")) {
            rs.next();
            // COUNT of a column skips nulls, so 4 means every one of the account's four users got
            // a last change time.
            assertEquals(4, rs.getInt(1));
        }
    }

    @Test
    void countsEachGroupsMembersByType() throws Exception {
        for (String report : new String[]{"ALL_GROUPS", "GROUP_MEMBERS"}) {
            // Neither job's completion is asserted here; the counts read below show the outcome of
            // both.
            collect(ReportHandler.getReportId(report));
        }
        // All Staff holds three users and the IT Security group, which holds two users and a device
        StringBuilder counts = new StringBuilder();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT DISPLAY_NAME, MEMBERS_COUNT, USER_COUNT, GROUP_COUNT, (SELECT COUNT(*) FROM O365NestedGroupMembers n WHERE n.PARENT_GROUP_ID = g.GROUP_ID)"
                        + " FROM O365Groups g WHERE O365_ACCOUNT_ID = 7 AND IS_DELETED = FALSE ORDER BY DISPLAY_NAME")) {
            while (rs.next()) {
                // The four counts are appended with no separator, so each must stay a single digit
                // to be readable; for example All Staff 4313 is four members, three users, one
                // group and three nested rows for IT Security's two users and device.
                counts.append(rs.getString(1)).append(' ').append(rs.getInt(2)).append(rs.getInt(3)).append(rs.getInt(4)).append(rs.getInt(5)).append('|');
            }
        }
        // Rows come in display name order, each one ending in a bar.
        assertEquals("All Staff 4313|IT Security 3200|Sales Team 2200|", counts.toString());
    }

    @Test
    void listsNoRowsWhenTheReportsInterceptorCannotBeLoaded() throws Exception {
        Long admin = RoleHandler.getDefaultAdminUserId();
        Long reportId = ReportHandler.getReportId("ALL_USERS");
        collect(reportId);
        JSONObject request = new JSONObject().put("REPORT_ID", reportId).put("O365_ACCOUNT_ID", 7L).put("USER_ID", admin).put("ROW_COUNT", 10).put("PAGE", 1);
        // Checks that the report has rows before any interceptor exists, so the empty result below
        // comes from the interceptor alone.
        assertTrue(ReportsActionHandler.getReport(new JSONObject(request, JSONObject.getNames(request))).getJSONArray("ROWS").length() > 0);
        // a row-level restriction whose class is not installed must not let the report list every row
        DBUtil.executeQuery("INSERT INTO O365ReportInterceptors (REPORT_ID, HANDLER_CLASS_NAME, PRIORITY) VALUES (" + reportId + ", 'com.calvodex.o365.server.reports.OUScopeInterceptor', 1)");
        try {
            // The finally block removes the interceptor row whether or not this assertion passes,
            // so other tests sharing the database are unaffected.
            assertEquals(0, ReportsActionHandler.getReport(request).getJSONArray("ROWS").length());
        } finally {
            DBUtil.executeQuery("DELETE FROM O365ReportInterceptors WHERE REPORT_ID = " + reportId);
        }
    }

    @Test
    void turnsAnExchangeCmdletIntoItsPayload() {
        JsonObject cmdlet = CommandHandler.getCmdletAsPayload("Get-MessageTrace -Subject \"Message\" -StartDate 2024-01-01").getAsJsonObject("CmdletInput");
        assertEquals("Get-MessageTrace", cmdlet.get("CmdletName").getAsString());
        // The cmdlet name is the first word, and each dash-prefixed name with its value becomes
        // one parameter, with the dash and the quotes dropped and the input order kept.
        assertEquals("{\"Subject\":\"Message\",\"StartDate\":\"2024-01-01\"}", cmdlet.get("Parameters").toString());
    }

    private static long columnId(JSONArray columns, String name) {
        for (int i = 0; i < columns.length(); i++) {
            if (name.equals(columns.getJSONObject(i).getString("COLUMN_NAME"))) {
                return columns.getJSONObject(i).getLong("COLUMN_ID");
            }
        }
        // The exception carries the missing column name, so a failing test shows which lookup
        // failed.
        throw new IllegalArgumentException(name);
    }

    private static String names(JSONObject page) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page.getJSONArray("ROWS").length(); i++) {
            // Puts a bar before every display name but the first; a page with no rows gives an
            // empty string.
            sb.append(i == 0 ? "" : "|").append(page.getJSONArray("ROWS").getJSONObject(i).getJSONObject("VALUES").getString("DISPLAY_NAME"));
        }
        return sb.toString();
    }

    @Test
    void durationsShowEveryPartThatIsNotZero() throws Exception {
        DataHandler.DataCustomizer customizer = new DataHandler.DataCustomizer();
        // 86700000 ms is 86400000 for one day plus 300000 for five minutes; the zero hours and
        // seconds are left out.
        assertEquals("1 Day 5 Minutes", customizer.getCustomizedData(86700000L, ColumnDataType.DURATION, null));
        // 7209000 ms is 7200000 for two hours plus 9000 for nine seconds, with no day or minute
        // part.
        assertEquals("2 Hours 9 Seconds", customizer.getCustomizedData(7209000L, ColumnDataType.DURATION, null));
    }
}
