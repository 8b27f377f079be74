/*
 * Checks the task engine on a password expiry schedule created through PasswordExpiryHandler. Once
 * started, the engine writes a future run time to Task_Input while LAST_RUN_ON stays empty. The
 * test then moves that run time a second into the past and waits for LAST_RUN_ON to be set and for
 * the next run time to lie in the future again. Every read goes through the value helper.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.onpremise.scheduler.TaskEngine;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A password expiry schedule saved by the product gets its first run time from the task engine, and runs once due. */
class TaskEngineRunTest {

    @Test
    void dueScheduleRunsItsRegisteredTask() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:taskengine;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("o365.scheduler.poll.seconds", "1");
        JSONObject props = new JSONObject().put("SCHEDULE_NAME", "Expiry").put("SCHEDULE_FREQUENCY", PasswordExpiryHandler.DAILY)
                .put("TIME_OF_DAY", 9L).put("MIN_OF_HOUR", 0L).put("NOTIFICATION_TYPE", 1L).put("O365_ACCOUNT_ID", new JSONArray().put(1L))
                .put("SCHEDULE_MAIL_ATTRIBUTES", new JSONObject());
        // Each list attribute is present but empty; only the name, the daily time, the
        // notification type and the account id carry values.
        for (String list : new String[]{"SCHEDULE_MAIL_DAYS", "SCHEDULE_MAIL_SUBJECT", "SCHEDULE_MAIL_BODY", "SCHEDULE_MAIL_PRIORITY",
                "SCHEDULE_MAIL_ATTACHMENTS", "SELECTED_DOMAINS", "SELECTED_GROUPS"}) {
            props.put(list, new JSONArray());
        }
        // The schedule is looked up afterwards by SCHEDULE_NAME, as the result of createSchedule
        // is not used.
        PasswordExpiryHandler.createSchedule(null, props);
        Long scheduleId = (Long) value("SELECT SCHEDULE_ID FROM O365PasswordExpScheduleDetails WHERE SCHEDULE_NAME = ?", "Expiry");
        TaskEngine.start();
        try {
            Long next = null;
            // Waits up to about 10 s (100 × 100 ms) for the engine's first run time.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                next = (Long) value("SELECT SCHEDULE_TIME FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId);
            }
            assertNotNull(next);
            // The first run time must lie ahead, and no run may have happened yet.
            assertTrue(next > System.currentTimeMillis());
            assertNull(value("SELECT LAST_RUN_ON FROM O365PasswordExpScheduleDetails WHERE SCHEDULE_ID = ?", scheduleId));

            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                // Moving the run time a second into the past lets the one-second poll run the task
                // now rather than at 09:00.
                RelationalAPI.executeUpdate(c, "UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = ?",
                        Arrays.asList(System.currentTimeMillis() - 1000, scheduleId));
            }
            Object lastRun = null;
            for (int i = 0; i < 100 && lastRun == null; i++) {
                Thread.sleep(100);
                lastRun = value("SELECT LAST_RUN_ON FROM O365PasswordExpScheduleDetails WHERE SCHEDULE_ID = ?", scheduleId);
            }
            assertNotNull(lastRun);
            // After the run the engine has rescheduled it, so the daily schedule's next time is in
            // the future again.
            assertTrue((Long) value("SELECT SCHEDULE_TIME FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId) > System.currentTimeMillis());
        } finally {
            TaskEngine.stop();
        }
    }

    /**
     * Returns the first column of the first row, or null when nothing matches, which keeps the
     * polling loops waiting.
     */
    private static Object value(String sql, Object key) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = RelationalAPI.prepare(c, sql, Arrays.asList(key));
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
