package com.calvodex.o365.server.scheduler.tasks;

import com.calvodex.ads.fw.onpremise.scheduler.Task;
import com.calvodex.o365.server.management.DelayTaskUtil;

/**
 * The task of a delayed-task schedule (TASK_NAME "O365DelayedTask", made by DelayTaskUtil.createDelayedTask for the
 * objects a task run paused): runs the task again on those objects, as DelayTaskUtil.retryDelayedTask counts retries.
 */
public class O365DelayedTask implements Task {

    public void executeTask(Long scheduleId) throws Exception {
        // Reading the paused objects, rerunning and counting retries all happen in
        // DelayTaskUtil.retryDelayedTask. Its exceptions reach the scheduler.
        DelayTaskUtil.retryDelayedTask(scheduleId);
    }
}
