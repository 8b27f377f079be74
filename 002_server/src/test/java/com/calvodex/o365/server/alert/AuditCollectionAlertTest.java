/*
 * Runs O365AuditTask against a local M365StandIn server for one licensed default tenant, account
 * 27, and checks the alert messages raised by an enabled Azure AD audit alert profile. collect
 * starts a run and waits in two stages: first for the account's audit collection to end, then for
 * the alert listener to go idle. The test calls it twice with the same schedule and expects the
 * second run to add no alert.
 */
package com.calvodex.o365.server.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.scheduler.tasks.O365AuditTask;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tenant's audit collection over Graph raises one alert spanning its new events, and none when nothing is new. */
class AuditCollectionAlertTest {

    /**
     * Started once for the class in setup and stopped in teardown.
     */
    private static M365StandIn microsoft;

    @BeforeAll
    static void tenant() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:auditcollectionalert;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Port 0 picks a free port, and the tenant data file lives in a fresh temporary directory.
        microsoft = M365StandIn.start(0, Files.createTempDirectory("m365").resolve("tenants.json").toFile());
        System.setProperty("o365.ms.url", "http://localhost:" + microsoft.getPort());
        // Account 27 is licensed and the default account; its app credentials go into
        // O365RestAPIDetails next.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS, IS_DEFAULT_ACCOUNT) VALUES (27, 'contoso.onmicrosoft.com', TRUE, TRUE)");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (27, '8a7c9b2e-0000-4000-8000-0000000000a2', 'Contoso-App-Secret-1')");
    }

    @AfterAll
    static void stop() {
        microsoft.stop();
        // Clears the credential the test sets, so later tests start without one.
        AuthUtil.setUserCredential(null);
    }

    /**
     * Starts one collection for the schedule, waits up to 200 polls of 100 ms for the account's
     * collecting flag to drop, then waits for isAlertRunning to turn false.
     */
    private static void collect(Long scheduleId) throws Exception {
        new O365AuditTask().executeTask(scheduleId);
        for (int i = 0; i < 200 && AbstractListener.isAuditDataCollectingForAccount(27L); i++) {
            Thread.sleep(100);
        }
        // The do-while sleeps at least once, giving the alert listener time to start before its
        // flag is first read.
        do {
            Thread.sleep(500);
        } while (AlertListener.isAlertRunning);
    }

    @Test
    void oneAlertSpansTheNewEvents() throws Exception {
        AuthUtil.setUserCredential(new Credential(RoleHandler.getDefaultAdminUserId(), "admin", "-", "localhost"));
        // Enables auditing by default before the schedule is read from O365AuditConfiguration
        // below.
        AuditHandler.enableAuditByDefault(true);
        // An enabled alert on AZURE_AD_AUDIT_LOGS for account 27 with severity 3 and the message
        // checked below.
        ProfileHandler.addReportProfile(new JSONObject().put("REPORT_PROFILE_NAME", "Directory alert").put("PROFILE_NAME", "AZURE_AD_AUDIT_LOGS").put("PROFILE_TYPE", ProfileConstants.ALERT_PROFILE)
                .put("O365_ACCOUNT_ID", 27L).put("CATEGORY_GROUP", "ALERTS").put("IS_ALERT", true).put("ALERT_MESSAGE", "Directory changed").put("SEVERITY", 3L));
        // the last collection ended 24.5 hours ago: the sample's two directory audits since then come in the first of two batches
        DBUtil.executeQuery("INSERT INTO O365ProfileGenerationDetails (O365_ACCOUNT_ID, PROFILE_ID, AUDIT_STATUS, NEXT_START_TIME, START_TIME) SELECT 27, PROFILE_ID, 'SUCCESS', "
                + (System.currentTimeMillis() - 88_200_000L) + ", CURRENT_TIMESTAMP FROM O365ProfileDetails WHERE PROFILE_NAME = 'AZURE_AD_AUDIT_LOGS'");
        // Takes the first schedule row found.
        Long scheduleId = (Long) DBUtil.getColumnValuesAsArray("O365AuditConfiguration", "SCHEDULE_ID", (Criteria) null).get(0);

        collect(scheduleId);
        // Both directory audits from the first batch are stored.
        assertEquals(2L, DBUtil.getCount("O365AzureADAuditLogs", (Criteria) null));
        List start = DBUtil.getColumnValuesAsArray("O365AlertMessages", "START_TIME", (Criteria) null);
        // The new events raise a single alert message rather than one per event.
        assertEquals(1, start.size());
        // Directory_C03 to Directory_C04
        assertEquals(83_700_000L, (Long) DBUtil.getColumnValuesAsArray("O365AlertMessages", "END_TIME", (Criteria) null).get(0) - (Long) start.get(0));

        // A second run over the same schedule finds nothing new, so the count stays at one.
        collect(scheduleId);
        assertEquals(1L, DBUtil.getCount("O365AlertMessages", (Criteria) null));
    }
}
