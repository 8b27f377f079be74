/*
 * Checks the free-edition limits against an in-memory H2 database and a local M365StandIn server.
 * A licensed tenant is inserted and ManageLicenseHandler.manageTenants switches its licence flag
 * off. An ALL_USERS report then collects the tenant's users, and both management calls must fail
 * with licence message keys as their exception text. The database and Microsoft URLs reach the
 * server code through system properties, set before any server call.
 */
package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The free edition switches a stored tenant off and refuses to manage its collected users, with the licence messages. */
class FreeEditionLimitsTest {

    @Test
    void switchesTenantsOffAndRefusesToManageUsers() throws Exception {
        // A named in-memory H2 database, in PostgreSQL mode with case-insensitive identifiers;
        // DB_CLOSE_DELAY=-1 keeps it for the life of the JVM, and its name keeps it apart from the
        // other tests' databases.
        System.setProperty("o365.db.url", "jdbc:h2:mem:freelimits;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Port 0 lets the server pick a free port, read back through getPort; its tenant data file
        // lives in a fresh temporary directory.
        M365StandIn microsoft = M365StandIn.start(0, Files.createTempDirectory("m365").resolve("tenants.json").toFile());
        try {
            System.setProperty("o365.ms.url", "http://localhost:" + microsoft.getPort());
            DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_AD_APP_STATUS, LICENSE_STATUS, TENANT_GUID) VALUES (7, 'contoso.onmicrosoft.com', 'SUCCESS', TRUE, '8a7c9b2e-1f3d-4c5a-9e6b-2d4f6a8c0e11')");
            DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (7, '8a7c9b2e-0000-4000-8000-0000000000a2', 'Contoso-App-Secret-1')");
            // With a null argument, manageTenants is expected to turn the stored tenant's
            // LICENSE_STATUS from TRUE to FALSE.
            ManageLicenseHandler.manageTenants(null);
            assertEquals("FALSE", value("SELECT LICENSE_STATUS FROM O365AccountConfiguration"));

            // The report runs asynchronously as the default admin, so the returned job is polled
            // below.
            ReportsJob job = ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", 7L).put("USER_ID", RoleHandler.getDefaultAdminUserId())
                    .put("REPORT_ID", ReportHandler.getReportId("ALL_USERS")));
            // Waits at most 100 polls of 100 ms, ten seconds, ending early once the job completes;
            // the assertions run even if it timed out.
            for (int i = 0; i < 100 && !job.isCompleted(); i++) {
                Thread.sleep(100);
            }
            // value reads only the first row, so this checks that the first collected user who is
            // disabled, not deleted and not managed is the expected one.
            assertEquals("bob@contoso.com", value("SELECT USER_PRINCIPAL_NAME FROM O365Users WHERE ACCOUNT_DISABLED AND NOT IS_DELETED AND NOT MANAGED"));
            // Managing every user of account 7 is refused with the upgrade key.
            assertEquals("o365.admin.licenseMgmt.upgrade_to_manage_more", assertThrows(IllegalStateException.class, () -> ManageLicenseHandler.manageAllUsers(7L)).getMessage());
            // Managing a single named user is refused as well, with the licence-count-reached key.
            assertEquals("o365.admin.license_warning_text_license_count_reached", assertThrows(IllegalStateException.class,
                    () -> ManageLicenseHandler.updateUsersStatus(7L, new JSONArray().put("alice@contoso.com"), new JSONObject(), true)).getMessage());
        } finally {
            // Stops the server even when an assertion fails.
            microsoft.stop();
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows; try-with-resources closes the result set, statement and connection in reverse order.
     */
    private static String value(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
