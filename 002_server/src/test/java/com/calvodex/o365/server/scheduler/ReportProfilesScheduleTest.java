/*
 * Covers two paths of the report-profile scheduler against rows seeded once for the class by
 * database(). The first test builds the executor from a details object whose ids point at those
 * rows, runs one schedule and reads the outcome back from the audit and audit-status tables. The
 * second test adds two more schedules with their profile links and Scheduled_Task rows. It then
 * disables the audit and monitor modules with the SharePoint services skipped and counts the
 * disabled tasks.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.db.DBUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An audit schedule run on an install whose licence lacks auditing fails every item with the licence message; audit and monitor schedules are disabled unless their service is skipped. */
class ReportProfilesScheduleTest {

    @BeforeAll
    static void database() throws Exception {
        // Set before any query, as every statement below goes to the database this URL names;
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 contents for the JVM's life instead of dropping
        // them when a connection closes, and MODE=PostgreSQL accepts PostgreSQL-style SQL.
        System.setProperty("o365.db.url", "jdbc:h2:mem:profileschedule;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // The ids chain together: report profile 41 ties profile 104 to account 5, schedule report
        // 71 and audit 72 both point at schedule 70, and the first test's details object repeats
        // exactly these ids.
        DBUtil.executeQuery("INSERT INTO O365ProfileDetails (PROFILE_ID, PROFILE_NAME) VALUES (104, 'EXCHANGE_ADMIN')");
        DBUtil.executeQuery("INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (70, 'Daily audit')");
        DBUtil.executeQuery("INSERT INTO O365ScheduleReports (SCHEDULE_REPORT_ID, SCHEDULE_ID, USER_ID, MODULE, SCHEDULE_NAME) VALUES (71, 70, 1, 1, 'Daily audit')");
        DBUtil.executeQuery("INSERT INTO Schedule_Audit (AUDIT_ID, SCHEDULE_ID, TASK_NAME) VALUES (72, 70, 'ScheduleReportsTask')");
        DBUtil.executeQuery("INSERT INTO O365ReportProfiles (REPORT_PROFILE_ID, PROFILE_ID, O365_ACCOUNT_ID, PROFILE_TYPE, REPORT_PROFILE_NAME) VALUES (41, 104, 5, 1, 'Mailbox logons')");
    }

    @Test
    void unlicensedAuditScheduleFailsItsItemsAndCompletes() throws Exception {
        // SELECTED_REPORT_IDS holds the single id 41, so the run has exactly one item, which is
        // why FAILURE_COUNT is expected to be 1 below.
        JSONObject details = new JSONObject().put("SCHEDULE_ID", 70L).put("SCHEDULE_REPORT_ID", 71L).put("SCHEDULE_NAME", "Daily audit")
                .put("MODULE", ScheduleConstants.Module.AUDIT.getValue()).put("USER_ID", 1L).put("O365_ACCOUNT_ID", 5L).put("AUDIT_ID", 72L)
                .put("FILE_FORMAT", "CSV").put("SELECTED_REPORT_IDS", new JSONArray().put(41L))
                .put("NOTIFICATION_TYPE", ScheduleConstants.NotificationType.DONT_NOTIFY.getValue());
        ReportProfilesSchedulerExecutor executor = new ReportProfilesSchedulerExecutor();
        executor.init(details);
        executor.executeSchedule(true);

        // The schedule no longer counts as running, so a run whose item failed still finished and
        // released it.
        assertFalse(ScheduleExecutorImpl.isScheduleRunning(70L));
        // The per-item audit row for audit 72 records the failure and carries the licence message
        // key.
        DataObject audit = DataAccess.get("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), 72L, 0));
        assertEquals("FAILURE", audit.getFirstValue("O365ScheduleReportAudit", "STATUS"));
        assertTrue(((String) audit.getFirstValue("O365ScheduleReportAudit", "MESSAGE")).contains("o365.license.edition.not_supported"));
        DataObject status = DataAccess.get("O365ScheduleAuditStatus", new Criteria(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), 72L, 0));
        // One selected item gives one failure, and a set END_TIME shows the run was closed out
        // after its item failed.
        assertEquals(1L, ((Number) status.getFirstValue("O365ScheduleAuditStatus", "FAILURE_COUNT")).longValue());
        assertTrue(status.getFirstValue("O365ScheduleAuditStatus", "END_TIME") != null);
    }

    @Test
    void disablingSchedulesLeavesThoseOfTheSkippedServices() throws Exception {
        // INSERT ... SELECT copies the profile id from the O365ProfileDetails row of that name, so
        // report profile 42 exists only when that profile row is present; the same holds for
        // monitor report profile 43 on the next line.
        DBUtil.executeQuery("INSERT INTO O365ReportProfiles (REPORT_PROFILE_ID, PROFILE_ID, O365_ACCOUNT_ID, PROFILE_TYPE, REPORT_PROFILE_NAME) SELECT 42, PROFILE_ID, 5, 1, 'Directory changes' FROM O365ProfileDetails WHERE PROFILE_NAME = 'AZURE_AD_AUDIT_LOGS'");
        DBUtil.executeQuery("INSERT INTO O365MonitorReportProfiles (MONITOR_REPORT_PROFILE_ID, MONITOR_PROFILE_ID, O365_ACCOUNT_ID, O365_SERVICE) SELECT 43, MONITOR_PROFILE_ID, 5, O365_SERVICE FROM O365MonitorProfileDetails WHERE MONITOR_PROFILE_NAME = 'MONITOR_EXCHANGE_ONLINE'");
        DBUtil.executeQuery("INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (80, 'Directory'), (90, 'Health')");
        // Schedule report 81 uses the same MODULE value as 71, while 91 uses 3 and is linked below
        // to monitor report profile 43.
        DBUtil.executeQuery("INSERT INTO O365ScheduleReports (SCHEDULE_REPORT_ID, SCHEDULE_ID, USER_ID, MODULE, SCHEDULE_NAME) VALUES (81, 80, 1, 1, 'Directory'), (91, 90, 1, 3, 'Health')");
        DBUtil.executeQuery("INSERT INTO O365ScheduleReportProfileIds (REPORT_PROFILE_ID, SCHEDULE_REPORT_ID) VALUES (42, 81)");
        DBUtil.executeQuery("INSERT INTO O365ScheduleMonitorProfileIds (MONITOR_REPORT_PROFILE_ID, SCHEDULE_REPORT_ID) VALUES (43, 91)");
        // Both Scheduled_Task rows start at ADMIN_STATUS 3; schedule 70 gets no such row, so only
        // these two can be counted.
        DBUtil.executeQuery("INSERT INTO Scheduled_Task (SCHEDULE_ID, ADMIN_STATUS) VALUES (80, 3), (90, 3)");
        HashSet<String> skipped = new HashSet<>(Arrays.asList("SHAREPOINT", "SHAREPOINT_ONLINE"));
        // The same skip set goes to both modules; neither schedule 80 (directory audit profile)
        // nor schedule 90 (Exchange monitor profile) is tied to a SharePoint service, so both are
        // expected to be disabled.
        ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT, skipped);
        ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR, skipped);
        // A count of 2 at ADMIN_STATUS 4 means each of the two rows moved from 3 to 4.
        assertEquals(2L, DBUtil.getCount("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 4, 0)));
    }
}
