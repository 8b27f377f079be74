// Stand-in for the maker's scheduler framework: stores schedules in its tables (Schedule, Calendar, Periodic, Scheduled_Task), switches them on and off and deletes them; running the tasks is the scheduler host's part.
package com.calvodex.ads.fw.onpremise.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class SchedulerUtil {

    /** Scheduled_Task.ADMIN_STATUS as the product reads it: 3 enabled, 4 disabled (DelayTaskUtil, PasswordExpiryHandler). */
    public static final Integer ADMIN_STATUS_ENABLE = 3;
    public static final Integer ADMIN_STATUS_DISABLE = 4;
    private static final String[] SCHEDULE_TABLES = {"Calendar", "Periodic", "Scheduled_Task", "Schedule"};

    private static Criteria byScheduleId(String table, Object scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    }

    /**
     * Adds to dataObject the rows of the schedule that scheduleProps describes (SCHEDULE_NAME, DESCRIPTION,
     * TASK_NAME; REPEAT_FREQUENCY "MINUTES" with REPEAT_VALUE, or SCHEDULE_FREQUENCY "Hourly", for a periodic
     * schedule; else SCHEDULE_FREQUENCY with TIME_OF_DAY hours, MIN_OF_HOUR and DAY_OF_WEEK for a calendar one).
     * The Schedule row gets its SCHEDULE_ID now and is returned (scheduleProps keeps none: its callers read a SCHEDULE_ID
     * there as an edit of a stored schedule).
     */
    public static Row populateScheduleTables(JSONObject scheduleProps, DataObject dataObject) throws Exception {
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", scheduleProps.optString("SCHEDULE_NAME", null));
        schedule.set("DESCRIPTION", scheduleProps.optString("DESCRIPTION", null));
        DataAccess.generateValues(schedule);
        Object scheduleId = schedule.get("SCHEDULE_ID");
        dataObject.addRow(schedule);

        String frequency = scheduleProps.optString("SCHEDULE_FREQUENCY", null);
        if ("MINUTES".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null)) || "Hourly".equalsIgnoreCase(frequency)) {
            Row periodic = new Row("Periodic");
            periodic.set("SCHEDULE_ID", scheduleId);
            periodic.set("TIME_PERIOD", scheduleProps.has("REPEAT_VALUE") ? scheduleProps.getLong("REPEAT_VALUE") : 60L);
            periodic.set("UNIT_OF_TIME", "Minutes");
            dataObject.addRow(periodic);
        } else {
            Row calendar = new Row("Calendar");
            calendar.set("SCHEDULE_ID", scheduleId);
            calendar.set("REPEAT_FREQUENCY", frequency);
            calendar.set("TIME_OF_DAY", scheduleProps.optLong("TIME_OF_DAY") * 60 + scheduleProps.optLong("MIN_OF_HOUR"));
            calendar.set("UNIT_OF_TIME", "Minutes");
            calendar.set("DAY_OF_WEEK", scheduleProps.has("DAY_OF_WEEK") ? String.valueOf(scheduleProps.get("DAY_OF_WEEK")) : null);
            dataObject.addRow(calendar);
        }

        Row task = new Row("Scheduled_Task");
        task.set("SCHEDULE_ID", scheduleId);
        task.set("TASK_NAME", scheduleProps.optString("TASK_NAME", null));
        task.set("ADMIN_STATUS", ADMIN_STATUS_ENABLE);
        dataObject.addRow(task);

        return schedule;
    }

    public static void deleteScheduler(Long scheduleId) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        for (String table : SCHEDULE_TABLES) {
            persistence.delete(byScheduleId(table, scheduleId));
        }
    }

    /** "1" switches the schedule on, anything else off. */
    public static void changeStatus(Long scheduleId, String status) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject tasks = persistence.get("Scheduled_Task", byScheduleId("Scheduled_Task", scheduleId));
        Iterator<?> it = tasks.getRows("Scheduled_Task");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            row.set("ADMIN_STATUS", "1".equals(status) ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
            tasks.updateRow(row);
        }
        persistence.update(tasks);
    }
}
