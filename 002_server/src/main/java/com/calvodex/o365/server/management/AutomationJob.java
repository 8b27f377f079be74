package com.calvodex.o365.server.management;

/**
 * The job of a task run by an automation, tied to the automation's execution.
 */
public class AutomationJob extends ManagementJob {

    protected final Long automationExecutionId;

    /**
     * Both execution ids pass to ManagementJob; only the automation's execution is kept here.
     */
    public AutomationJob(String title, Long userId, Long accountId, Long taskId, Long taskExecutionId, Long automationExecutionId, boolean isNewExecution) {
        super(title, userId, accountId, taskId, taskExecutionId, isNewExecution);
        this.automationExecutionId = automationExecutionId;
    }

    @Override
    public String toString() {
        // The automation execution is appended after the task details.
        return super.toString() + "{automation execution=" + automationExecutionId + "}";
    }
}
