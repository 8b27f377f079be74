/*
 * Keeps one scheduled task, found by its TASK_NAME, in line with a licence expiry notification
 * switch. On the first enable it creates the task's daily schedule, and afterwards it only changes
 * the schedule's status.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import org.json.JSONObject;

/**
 * Server-wide tasks of the product.
 */
public class ServerHandler {

    public static final String LICENSE_EXPIRY_TASK = "LicenseExpiryNotificationTask";

    /** Switches the daily licence expiry and usage notification on or off, creating its schedule the first time. */
    public static void updateLicenseExpiry(boolean enable) throws Exception {
        DataObject task = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "TASK_NAME"), LICENSE_EXPIRY_TASK, 0));
        if (task.isEmpty()) {
            // Disabling a task that was never created needs nothing.
            if (!enable) {
                return;
            }
            JSONObject props = new JSONObject();
            props.put("TASK_NAME", LICENSE_EXPIRY_TASK);
            props.put("SCHEDULE_NAME", LICENSE_EXPIRY_TASK);
            props.put("DESCRIPTION", "Licence expiry and usage notification");
            props.put("SCHEDULE_FREQUENCY", "Daily");
            // The new schedule runs daily at hour 9, minute 0.
            props.put("TIME_OF_DAY", 9L);
            props.put("MIN_OF_HOUR", 0L);
            DataObject schedule = new WritableDataObject();
            SchedulerUtil.populateScheduleTables(props, schedule);
            DataAccess.add(schedule);
            return;
        }
        // An existing task is toggled through its SCHEDULE_ID, "1" for on and "0" for off; a newly
        // created one returns earlier without this call.
        SchedulerUtil.changeStatus((Long) task.getFirstValue("Scheduled_Task", "SCHEDULE_ID"), enable ? "1" : "0");
    }
}
