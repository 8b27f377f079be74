/*
 * Stamps the task's ids and names onto each input object and runs the operations in the order they
 * were added. The results are folded into one Hashtable: per-operation statuses, changed
 * attributes, and the values applied or read back. Operations that return null add nothing. A
 * SCHEDULE_TASK result ends the run as PAUSE. A failing operation marked breakOnFailure ends it
 * with the statuses gathered so far. A delegation error seen anywhere turns a FAILURE or
 * PARTIAL_SUCCESS into its delegation-error variant.
 */
package com.calvodex.o365.server.management.task;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a task's operations on one input object and sums up their results (the inputs they applied and the output
 * parameters they read back). An operation that asks for a delay pauses the object; a failed operation marked
 * mandatory stops the ones after it.
 */
public class TaskImpl implements TaskInterface {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /**
     * Fixed at construction. vTenantId may be null, since it is only added with putOpt.
     */
    private final Long taskId;
    private final Long userId;
    private final Long accountId;
    private final Long vTenantId;
    /**
     * Run in insertion order, so addOperation order is execution order.
     */
    private final List<OperationInterface> operations = new ArrayList<>();
    private String taskName;
    private String objectType;
    private int taskType;

    public TaskImpl(Long taskId, Long userId, Long accountId, Long vTenantId) {
        this.taskId = taskId;
        this.userId = userId;
        this.accountId = accountId;
        this.vTenantId = vTenantId;
    }

    @Override
    public void addOperation(OperationInterface operation) {
        operations.add(operation);
    }

    @Override
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    @Override
    public int getTaskType() {
        return taskType;
    }

    @Override
    public Long getAccountId() {
        return accountId;
    }

    @Override
    public Hashtable executeOperation(JSONObject inputObj) {
        // Modifies the caller's object, so operations and their sub operations read these ids from
        // the input itself.
        inputObj.put("TASK_ID", taskId);
        inputObj.put("USER_ID", userId);
        inputObj.put("ACCOUNT_ID", accountId);
        inputObj.putOpt("VTENANT_ID", vTenantId);
        inputObj.putOpt("TASK_NAME", taskName);
        inputObj.putOpt("OBJECT_TYPE", objectType);
        JSONArray details = new JSONArray();
        ArrayList<String> attributes = new ArrayList<>();
        Hashtable<String, Object> resultAttributes = new Hashtable<>();
        List<TaskStatus> statuses = new ArrayList<>();
        boolean paused = false;
        boolean delegationError = false;
        for (OperationInterface operation : operations) {
            JSONObject result = operation.executeOperation(inputObj);
            if (result == null) {
                continue;
            }
            // JSONObject.get throws if a key is missing, so every non-null result must carry
            // STATUS, STATUS_LEVEL and ATTRIBUTES. STATUS_LEVEL must be a TaskStatus.
            details.put(result.get("STATUS"));
            TaskStatus status = (TaskStatus) result.get("STATUS_LEVEL");
            statuses.add(status);
            for (Object attribute : (List<?>) result.get("ATTRIBUTES")) {
                attributes.add(String.valueOf(attribute));
            }
            JSONObject applied = result.optJSONObject("APPLIED_INPUTS_ROW");
            // On a key clash, a later operation's applied value overwrites an earlier one's.
            if (applied != null) {
                for (String key : applied.keySet()) {
                    resultAttributes.put(key, applied.get(key));
                }
            }
            // Output parameters (e.g. the Id of a created user) come back in the result under their names.
            for (SubOperationInterface executor : operation.getExecutors()) {
                for (Parameter parameter : executor.getParameterList()) {
                    if (parameter.isForOutput() && result.has(parameter.getName())) {
                        resultAttributes.put(parameter.getName(), result.get(parameter.getName()));
                    }
                }
            }
            // The flag is sticky: one flagged operation marks the whole run, even if later
            // operations succeed.
            delegationError |= result.optBoolean("IS_DELEGATION_ERROR") || result.optBoolean("IS_STOPPING_DELEGATION_ERROR");
            // The pausing operation's status is already recorded, but the final status is PAUSE
            // and later operations never run.
            if (result.optBoolean("SCHEDULE_TASK")) {
                paused = true;
                break;
            }
            // Wrapping one status in a list reuses the aggregate rule to classify this operation
            // alone.
            TaskStatus operationStatus = TaskStatus.getTaskStatus(List.of(status));
            // Only the three failure variants stop the run. A partial success lets the next
            // operation run.
            if (operation.breakOnFailure() && (operationStatus == TaskStatus.FAILURE || operationStatus == TaskStatus.FAILURE_WITH_DELEGATION_ERROR || operationStatus == TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION)) {
                LOGGER.log(Level.INFO, "Task " + taskName + " : mandatory operation " + operation.getOperationName() + " failed, the rest are skipped");
                break;
            }
        }
        TaskStatus status = paused ? TaskStatus.PAUSE : TaskStatus.getTaskStatus(statuses);
        // Other statuses, PAUSE included, are left as they are even when a delegation error was
        // seen.
        if (delegationError && status == TaskStatus.FAILURE) {
            status = TaskStatus.FAILURE_WITH_DELEGATION_ERROR;
        } else if (delegationError && status == TaskStatus.PARTIAL_SUCCESS) {
            status = TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_ERROR;
        }
        Hashtable<String, Object> result = new Hashtable<>();
        // The numeric code is stored, not the enum.
        result.put("STATUS", TaskStatus.getStatusCode(status));
        result.put("SUB_OPERATION_DETAILS", details);
        result.put("ATTRIBUTES", attributes);
        result.put("RESULT_ATTRIBUTES", resultAttributes);
        // JOB_ERROR is false only for SUCCESS, SUCCESS_WITH_DELEGATION_EXCLUSION and PAUSE. For
        // example, PARTIAL_SUCCESS gives true.
        result.put("JOB_ERROR", status != TaskStatus.SUCCESS && status != TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION && status != TaskStatus.PAUSE);
        return result;
    }
}
