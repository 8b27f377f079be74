/*
 * Converts one weekly schedule time between the UTC server default and user 3's Asia/Kolkata zone
 * (UTC+5:30) in both directions, changing the JSON object in place.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.db.DBUtil;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A schedule's time is stored in the server's zone and shown in the user's, the day moving with it. */
class SchedulerUtilTest {

    static TimeZone serverZone;

    @BeforeAll
    static void database() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:schedulerutil;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // The JVM default zone is saved here and put back in restore(), since setDefault affects
        // every later test in the same JVM.
        serverZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DBUtil.executeQuery("INSERT INTO O365SystemDefaults (DATE_FORMAT) VALUES ('MMM dd, yyyy')");
        DBUtil.executeQuery("INSERT INTO O365PersonalizeSettings (USER_ID, TIME_ZONE, USER_LOCALE) VALUES (3, 'Asia/Kolkata', 1)");
    }

    @AfterAll
    static void restore() {
        TimeZone.setDefault(serverZone);
    }

    @Test
    void weeklyTimeCrossesMidnightBothWays() throws Exception {
        JSONObject schedule = new JSONObject().put("TIME_OF_DAY", 2L).put("MIN_OF_HOUR", 0L).put("DAY_OF_WEEK", 2);
        // With false the values are read as the user's time: 02:00 on day 2 in Kolkata minus 5:30
        // is 20:30 on day 1 in UTC.
        SchedulerUtil.getScheduleTimeByTimeZone(schedule, 3L, false);
        assertEquals(20L, schedule.getLong("TIME_OF_DAY"));
        assertEquals(30L, schedule.getLong("MIN_OF_HOUR"));
        assertEquals(1, schedule.getInt("DAY_OF_WEEK"));

        // With true the conversion runs the other way on the already-changed object: 20:30 UTC on
        // day 1 plus 5:30 returns to 02:00 on day 2.
        SchedulerUtil.getScheduleTimeByTimeZone(schedule, 3L, true);
        assertEquals(2L, schedule.getLong("TIME_OF_DAY"));
        assertEquals(0L, schedule.getLong("MIN_OF_HOUR"));
        assertEquals(2, schedule.getInt("DAY_OF_WEEK"));
    }
}
