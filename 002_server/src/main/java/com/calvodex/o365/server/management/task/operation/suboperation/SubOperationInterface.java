package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.rules.Rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * One step of an operation: a cmdlet or a REST API call with its parameters.
 */
public interface SubOperationInterface {

    /** Runs the step on one input row and returns its result (STATUS, STATUS_LEVEL, ATTRIBUTES...). */
    JSONObject executeOperation(JSONObject inputRow, JSONObject result) throws Exception;

    Long getSubOperationId();

    String getSubOperationTitle();

    /**
     * A per-step flag. TaskImpl decides whether to stop the remaining operations from the
     * operation's breakOnFailure.
     */
    boolean isBreakOnFailure();

    void setBreakOnFailure(boolean breakOnFailure);

    void setAccountId(Long accountId);

    /** The whole input object of the task (INPUT_ROW, ACCOUNT_ID...). */
    void setInputProperties(JSONObject inputProperties);

    List<Parameter> getParameterList();

    /**
     * Command building follows this list's order when it appends parameters and fills macros.
     */
    void setParameterList(List<Parameter> parameterList);

    void setJsonTransformer(JSONTransformer jsonTransformer);

    Rule getAvailabilityRule();

    void setAvailabilityRule(Rule availabilityRule);

    void setValueRule(Rule valueRule);

    void setSubOperationType(int subOperationType);

    /**
     * Lower-case parameter names mapped to their delegated values; a null or empty set allows any
     * value.
     */
    void setDelegatedParamsVsValues(HashMap<String, HashSet<String>> delegatedParamsVsValues);
}
