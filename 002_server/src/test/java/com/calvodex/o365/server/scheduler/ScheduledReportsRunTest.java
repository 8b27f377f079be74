/*
 * Runs one report schedule end to end: a local Microsoft 365 service is started and its URL set,
 * account 8 gets application credentials, a notification template is saved, and a daily schedule
 * for the next minute is saved through ScheduleHandler. The task engine then writes the first run
 * time to Task_Input, the test pulls that time into the past and waits until the schedule's audit
 * status has an END_TIME. Afterwards it checks the success count, each report's audit status and
 * the contents of every written file. The value helper backs every database read and each polling
 * loop.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.ads.fw.onpremise.scheduler.TaskEngine;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A schedule of two reports, due within a minute, run by the task engine: both files written and audited; its name can't be taken twice. */
class ScheduledReportsRunTest {

    @Test
    void dueScheduleGeneratesAndExportsItsReports() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:scheduledreports;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // A one-second poll lets the engine notice the rewound run time below well inside the wait
        // loops.
        System.setProperty("o365.scheduler.poll.seconds", "1");
        // The port is read back with getPort rather than fixed, and o365.ms.url is pointed at it
        // so the account's calls reach this local service.
        M365StandIn microsoft = M365StandIn.start(0, Files.createTempDirectory("m365").resolve("tenants.json").toFile());
        System.setProperty("o365.ms.url", "http://localhost:" + microsoft.getPort());
        // Account 8 gets a successful app status and an active licence, and the next row gives
        // that account its application id and secret.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_AD_APP_STATUS, LICENSE_STATUS, TENANT_GUID) VALUES (8, 'contoso.onmicrosoft.com', 'SUCCESS', TRUE, '8a7c9b2e-1f3d-4c5a-9e6b-2d4f6a8c0e11')");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (8, '8a7c9b2e-0000-4000-8000-0000000000a2', 'Contoso-App-Secret-1')");
        Path folder = Files.createTempDirectory("schedules");
        Long admin = RoleHandler.getDefaultAdminUserId();
        JSONObject mail = new JSONObject().put("TEMPLATE_NAME", "Directory files").put("MODE", 1).put("MODULE", 1L)
                .put("MAIL_SEVERITY", 2).put("MAIL_SUBJECT", "Directory reports").put("MAIL_CONTENT", "The files are attached.").put("TO_MAIL_IDS", new JSONArray().put("it@contoso.com"));
        // sSTATUS in the reply marks a successful save; the template id is then looked up by name,
        // as the reply is only checked for that key.
        assertTrue(new NotificationTemplateHandler().saveTemplate(mail, admin).has("sSTATUS"));
        Long templateId = (Long) value("SELECT NOTIFICATION_TEMPLATE_ID FROM ADSNotificationTemplates WHERE TEMPLATE_NAME = ?", "Directory files");
        Calendar due = Calendar.getInstance();
        // Worked example: at 14:37:55 the thread sleeps (61 - 55) s = 6 s to 14:38:01 and due
        // becomes 14:39; before second 50 no sleep happens and due is one minute on, leaving at
        // least about ten seconds before that minute begins.
        if (due.get(Calendar.SECOND) >= 50) {
            // so the minute set below hasn't begun by the engine's first poll
            Thread.sleep((61 - due.get(Calendar.SECOND)) * 1000L);
            due = Calendar.getInstance();
        }
        // Calendar.add carries into the hour and day, so 23:59 plus one minute yields TIME_OF_DAY
        // 0 and MIN_OF_HOUR 0.
        due.add(Calendar.MINUTE, 1);
        JSONObject schedule = new JSONObject().put("USER_ID", admin).put("MODULE", "REPORT").put("SCHEDULE_NAME", "Directory")
                .put("DESCRIPTION", "Users and groups").put("O365_ACCOUNT_ID", 8L).put("FILE_FORMAT", "CSV").put("FILE_STORAGE_PATH", folder.toString())
                .put("NOTIFICATION_TYPE", ScheduleConstants.NotificationType.NOTIFY_ALWAYS.getValue()).put("MAIL_TEMPLATES", new JSONArray().put(new JSONObject().put("TEMPLATE_ID", templateId)))
                .put("SELECTED_REPORT_IDS", new JSONArray().put(ReportHandler.getReportId("ALL_USERS")).put(ReportHandler.getReportId("ALL_GROUPS")))
                .put("SELECTED_COMPONENT_VALUES", new JSONObject())
                .put("SCHEDULE_TIME", new JSONObject().put("SCHEDULE_FREQUENCY", "Daily").put("TIME_OF_DAY", (long) due.get(Calendar.HOUR_OF_DAY)).put("MIN_OF_HOUR", (long) due.get(Calendar.MINUTE)));
        // Each save gets a fresh parse of the same JSON text, so any change saveScheduler makes to
        // its argument cannot carry into the second call.
        JSONObject saved = ScheduleHandler.saveScheduler(new JSONObject(schedule.toString()));
        assertTrue(saved.has("sSTATUS"), saved.toString());
        // The same SCHEDULE_NAME a second time: eSTATUS in the reply marks the refusal.
        assertTrue(ScheduleHandler.saveScheduler(new JSONObject(schedule.toString())).has("eSTATUS"), "a second schedule of the same name is refused");

        Long scheduleId = (Long) value("SELECT SCHEDULE_ID FROM O365ScheduleReports WHERE SCHEDULE_NAME = ?", "Directory");
        TaskEngine.start();
        try {
            Long next = null;
            // Waits up to 100 × 100 ms, about 10 s, for the engine to write the schedule's first
            // run time into Task_Input.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                next = (Long) value("SELECT SCHEDULE_TIME FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId);
            }
            assertNotNull(next);
            assertTrue(next - System.currentTimeMillis() <= 60_000, "due within a minute");
            // the minute passes
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                // Rewinding SCHEDULE_TIME to a second ago makes the schedule due at the engine's
                // next one-second poll instead of at the wall-clock minute.
                RelationalAPI.executeUpdate(c, "UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = ?", Arrays.asList(System.currentTimeMillis() - 1000, scheduleId));
            }
            Object end = null;
            // Waits up to 300 × 100 ms, about 30 s, for both reports to be generated and the audit
            // status closed with an END_TIME.
            for (int i = 0; i < 300 && end == null; i++) {
                Thread.sleep(100);
                end = value("SELECT s.END_TIME FROM O365ScheduleAuditStatus s JOIN Schedule_Audit a ON a.AUDIT_ID = s.AUDIT_ID WHERE a.SCHEDULE_ID = ?", scheduleId);
            }
            assertNotNull(end);
        } finally {
            // Stopped in finally so a failed assertion still leaves no engine thread or local
            // service running.
            TaskEngine.stop();
            microsoft.stop();
        }
        // Two selected reports, two successes.
        assertEquals(2L, ((Number) value("SELECT s.SUCCESS_COUNT FROM O365ScheduleAuditStatus s JOIN Schedule_Audit a ON a.AUDIT_ID = s.AUDIT_ID WHERE a.SCHEDULE_ID = ?", scheduleId)).longValue());
        List<String> statuses = new ArrayList<>();
        // Rows come back ordered by REPORT_NAME; each FILE_PATH must name a readable file whose
        // text contains the tenant's domain, showing it was filled from account 8's data.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = RelationalAPI.prepare(c, "SELECT r.STATUS, r.FILE_PATH FROM O365ScheduleReportAudit r JOIN Schedule_Audit a ON a.AUDIT_ID = r.AUDIT_ID WHERE a.SCHEDULE_ID = ? ORDER BY r.REPORT_NAME", Arrays.asList(scheduleId));
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                statuses.add(rs.getString(1));
                assertTrue(Files.readString(new File(rs.getString(2)).toPath()).contains("contoso"), rs.getString(2));
            }
        }
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS"), statuses);
    }

    /**
     * Returns the first column of the first row, or null when no row matches; the polling loops
     * rely on that null to keep waiting.
     */
    private static Object value(String sql, Object key) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = RelationalAPI.prepare(c, sql, Arrays.asList(key));
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
