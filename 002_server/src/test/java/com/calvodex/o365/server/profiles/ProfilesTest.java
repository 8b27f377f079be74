/*
 * Serves a token and two directory audit entries from a local HttpServer, then walks account 7
 * through profile handling. It adds two audit profiles and one alert profile, and checks that a
 * second alert whose name differs only in case is refused. It runs the tenant's audit schedule to
 * store the entries and raise the alert, reads the audit report, then disables and deletes the
 * three profiles. The admin credential is set on AuthUtil before profiles are added and cleared in
 * stop(). profiles() counts the listed profiles of one kind for account 7 as seen by the admin.
 */
package com.calvodex.o365.server.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.scheduler.tasks.O365AuditTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Audit and alert profiles added, listed, refused twice, collected by the tenant's audit schedule, disabled and deleted. */
class ProfilesTest {

    /**
     * Started in start() before the test and stopped in stop(); it answers the token and
     * directory-audit calls the audit task makes.
     */
    private static HttpServer server;

    /**
     * Sends body as a 200 JSON response with its exact UTF-8 byte length; closing the stream ends
     * the exchange.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Dated 600 seconds before now instead of a fixed time, so the entry is recent whenever the
     * test runs; all entries share one initiating user.
     */
    private static JSONObject audit(String id) {
        return new JSONObject().put("id", id).put("activityDateTime", Instant.now().minusSeconds(600).toString()).put("activityDisplayName", "Add user")
                .put("loggedByService", "Core Directory").put("initiatedBy", new JSONObject().put("user", new JSONObject().put("userPrincipalName", "admin@contoso.onmicrosoft.com")));
    }

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("o365.db.url", "jdbc:h2:mem:profiles;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        System.setProperty("o365.ms.url", "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/AzureCloud/login/contoso.onmicrosoft.com/oauth2/token", ex -> reply(ex, "{\"access_token\":\"tok\",\"expires_in\":3600}"));
        server.createContext("/AzureCloud/graph/v1.0/auditLogs/directoryAudits", ex -> reply(ex, new JSONObject().put("value", new JSONArray().put(audit("a1")).put(audit("a2"))).toString()));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Clears the credential set during the test so it does not carry into other test classes.
        AuthUtil.setUserCredential(null);
    }

    /**
     * getProfiles writes PROFILES into the passed object, so that array's length is the count of
     * profiles of the requested kind.
     */
    private static long profiles(boolean alert) throws Exception {
        JSONObject list = new JSONObject().put("IS_ALERT", alert).put("O365_ACCOUNT_ID", 7L).put("USER_ID", RoleHandler.getDefaultAdminUserId());
        ProfileHandler.getProfiles(list);
        return list.getJSONArray("PROFILES").length();
    }

    @Test
    void profilesAreKeptAndTheScheduledCollectionRaisesTheAlert() throws Exception {
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS, IS_DEFAULT_ACCOUNT) VALUES (7, 'contoso.onmicrosoft.com', TRUE, TRUE)");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (7, 'app', 'secret')");
        // Profiles are added under the admin credential set here.
        AuthUtil.setUserCredential(new Credential(RoleHandler.getDefaultAdminUserId(), "admin", "-", "localhost"));
        // The O365AuditConfiguration row whose schedule id is read below is expected to exist
        // after this call.
        AuditHandler.enableAuditByDefault(true);

        JSONArray ids = new JSONArray();
        for (String name : new String[]{"Directory changes", "Directory changes 2"}) {
            ids.put(ProfileHandler.addReportProfile(new JSONObject().put("REPORT_PROFILE_NAME", name).put("PROFILE_NAME", "AZURE_AD_AUDIT_LOGS")
                    .put("PROFILE_TYPE", ProfileConstants.AUDIT_PROFILE).put("O365_ACCOUNT_ID", 7L).put("CATEGORY_GROUP", "AZURE_AD")).getLong("REPORT_PROFILE_ID"));
        }
        JSONObject alert = new JSONObject().put("REPORT_PROFILE_NAME", "Directory alert").put("PROFILE_NAME", "AZURE_AD_AUDIT_LOGS").put("PROFILE_TYPE", ProfileConstants.ALERT_PROFILE)
                .put("O365_ACCOUNT_ID", 7L).put("CATEGORY_GROUP", "ALERTS").put("IS_ALERT", true).put("ALERT_MESSAGE", "Directory changed").put("SEVERITY", 3L).put("EMAIL_ALERT", true).put("EMAIL_ADDRESS", "admin@contoso.onmicrosoft.com");
        ids.put(ProfileHandler.addReportProfile(alert).getLong("REPORT_PROFILE_ID"));
        // Copies the alert and changes only the case of its name; the copy is expected to throw,
        // so names are expected to clash regardless of case.
        assertThrows(Exception.class, () -> ProfileHandler.addReportProfile(new JSONObject(alert.toString()).put("REPORT_PROFILE_NAME", "directory ALERT")));
        // Two audit profiles and one alert profile; the refused copy added none.
        assertEquals(2, profiles(false));
        assertEquals(1, profiles(true));

        // Only one audit configuration exists here, so the first schedule id belongs to account 7.
        Long scheduleId = (Long) DBUtil.getColumnValuesAsArray("O365AuditConfiguration", "SCHEDULE_ID", (Criteria) null).get(0);
        new O365AuditTask().executeTask(scheduleId);
        // The alert row may appear only after executeTask returns, so this polls up to 100 × 100
        // ms until the first alert message exists.
        for (int i = 0; i < 100 && DBUtil.getCount("O365AlertMessages", (Criteria) null) == 0; i++) {
            Thread.sleep(100);
        }
        // Both served entries, a1 and a2, are expected to be stored.
        assertEquals(2L, DBUtil.getCount("O365AzureADAuditLogs", (Criteria) null));
        assertEquals("Directory changed", DBUtil.getColumnValuesAsArray("O365AlertMessages", "ALERT_MESSAGE", (Criteria) null).get(0));
        // The report reads the first audit profile by its REPORT_PROFILE_ID and the PROFILE_ID
        // looked up from it; both stored entries are expected as data rows.
        JSONObject report = new JSONObject().put("REPORT_PROFILE_ID", ids.getLong(0)).put("PROFILE_ID", ProfileHandler.getProfileId(ids.getLong(0)))
                .put("USER_ID", RoleHandler.getDefaultAdminUserId()).put("O365_ACCOUNT_ID", 7L);
        assertEquals(2, new AuditReportHandler(report).getData(report).getJSONArray("DATA").length());

        ProfileHandler.enableDisableProfiles(ids, false);
        // Expects no profile row to remain enabled after the disable call.
        assertEquals(0L, DBUtil.getCount("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, 0)));
        ProfileHandler.deleteProfiles(ids, new JSONObject());
        // Deleting all three ids is expected to leave both the audit list and the alert list
        // empty.
        assertEquals(0, profiles(false) + profiles(true));
    }
}
