package com.calvodex.o365.server.management.task.operation;

import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One operation of a task (e.g. create the user, assign a licence): its sub operations run in
 * order on each input object.
 */
public interface OperationInterface {

    /**
     * Interface fields are implicitly static and final, so all implementations share this logger.
     */
    Logger LOGGER = Logger.getLogger("O365Logger");

    Long getOperationId();

    String getOperationTitle();

    String getOperationName();

    String getOperationCategory();

    /**
     * When true and this operation fails, TaskImpl skips every operation after it.
     */
    boolean breakOnFailure();

    void setOperationTitle(String operationTitle);

    void setOperationName(String operationName);

    void setOperationCategory(String operationCategory);

    void setBreakOnFailure(boolean breakOnFailure);

    /** The operation's result for one input object, or null when no sub operation ran. */
    JSONObject executeOperation(JSONObject inputObj);

    JSONObject constructResult();

    /**
     * The sub operations in run order. TaskImpl reads their output parameters back from the
     * result.
     */
    List<SubOperationInterface> getExecutors();

    void addExecutor(SubOperationInterface executor);

    void setDelayOperation(Boolean delayOperation);

    Boolean isDelayOperation();
}
