package com.calvodex.o365.server.management;

import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.QueueObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The management and automation tasks of this run, from queued until finished; they wait for
 * their sessions in the NativeExecutionQueue.
 */
public class ManagementThreadPool {

    public static final List<QueueObject> tasks = Collections.synchronizedList(new ArrayList<>());

    public static void addTaskToQueue(QueueObject task) {
        // The task is listed before it is queued, so it can be counted among the waiting tasks
        // before it can start.
        tasks.add(task);
        NativeExecutionQueue.getInstance().addToQueue(task);
    }

    public static void removeFinishedTasks() {
        // A null completed flag counts as unfinished.
        tasks.removeIf(task -> Boolean.TRUE.equals(task.getCompleted()));
    }

    private static Long accountOf(QueueObject task) {
        if (task instanceof ManagementTask) {
            // Only these two task types have an account; for any other type this gives null, and
            // the task is never counted.
            return ((ManagementTask) task).managementJob.getAccountId();
        }
        return task instanceof AutomationMgmtTask ? ((AutomationMgmtTask) task).job.getAccountId() : null;
    }

    /** The tasks of the account that are executing. */
    public static int getRunningCount(Long accountId) {
        // A synchronizedList must be locked by hand while it is streamed or iterated.
        synchronized (tasks) {
            // runningStatus 0 is executing. A null account counts nothing, and completed tasks
            // still count until removeFinishedTasks runs.
            return (int) tasks.stream().filter(t -> t.runningStatus == 0 && accountId != null && accountId.equals(accountOf(t))).count();
        }
    }

    /** The tasks executing (true) or still waiting for their sessions (false). */
    public static List<String> getRunningTasks(boolean executing) {
        List<String> result = new ArrayList<>();
        synchronized (tasks) {
            for (QueueObject task : tasks) {
                if ((task.runningStatus == 0) == executing && !Boolean.TRUE.equals(task.getCompleted())) {
                    result.add(task.toString());
                }
            }
        }
        return result;
    }
}
