package com.calvodex.o365.server.scheduler.tasks;

import com.calvodex.ads.fw.onpremise.scheduler.Task;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

/**
 * The task of a report schedule (TASK_NAME "ScheduleReportsTask"): records the run in Schedule_Audit
 * and generates the schedule's reports.
 */
public class ScheduleReportsTask implements Task {

    public void executeTask(Long scheduleId) throws Exception {
        // The audit entry is added before the reports are generated, because it is an argument of
        // the call. The run is therefore recorded even when generation throws.
        ScheduleHandler.executeSchedule(scheduleId, ScheduleHandler.addScheduleAudit(scheduleId), false);
    }
}
