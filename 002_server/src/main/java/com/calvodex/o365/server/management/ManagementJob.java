package com.calvodex.o365.server.management;

import com.calvodex.o365.server.jobs.Job;

/**
 * The job of one execution of a management task: how many of its objects succeeded or failed.
 */
public class ManagementJob extends Job {

    protected final Long taskId;
    protected final Long taskExecutionId;
    /** False when a delayed execution resumes under its first execution id. */
    protected final boolean isNewExecution;

    /**
     * isNewExecution is false only when a delayed execution resumes under its first id.
     */
    public ManagementJob(String title, Long userId, Long accountId, Long taskId, Long taskExecutionId, boolean isNewExecution) {
        super(title, userId, accountId);
        this.taskId = taskId;
        this.taskExecutionId = taskExecutionId;
        this.isNewExecution = isNewExecution;
    }

    @Override
    public String toString() {
        // "resumed" appears only for a resumed execution.
        return super.toString() + "{task=" + taskId + ", execution=" + taskExecutionId + (isNewExecution ? "" : ", resumed") + "}";
    }
}
