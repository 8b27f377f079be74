package com.calvodex.o365.server.management.task;

import com.calvodex.o365.server.management.task.operation.OperationInterface;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A management task built for one execution: its operations, run in order on each input object.
 */
public interface TaskInterface {

    /**
     * Operations run in the order they are added. A failed one whose breakOnFailure is true stops
     * every operation added after it.
     */
    void addOperation(OperationInterface operation);

    void setTaskName(String taskName);

    void setObjectType(String objectType);

    void setTaskType(int taskType);

    int getTaskType();

    Long getAccountId();

    /**
     * Runs the operations on one input object (INPUT_ROW). The result holds STATUS (the status
     * code), SUB_OPERATION_DETAILS (each operation's status), ATTRIBUTES (the attributes changed),
     * RESULT_ATTRIBUTES (the values applied and returned) and JOB_ERROR.
     */
    Hashtable executeOperation(JSONObject inputObj);
}
