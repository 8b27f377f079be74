package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What every sub operation shares: its parameters, the rules that decide whether it runs on an
 * input and whether the input's values are allowed, the technician's delegated values, and the
 * shape of its result.
 */
public abstract class SubOperationImpl implements SubOperationInterface {

    protected static final Logger LOGGER = Logger.getLogger("O365Logger");

    /** What a sub operation does, by its TYPE; OTHER stands for any TYPE not listed. */
    public enum Type {
        /**
         * The numbers are the stored TYPE values.
         */
        OTHER(0), CREATE(1), MODIFY(2), DELETE(3), ADD(4), REMOVE(5), REPLACE(6), CREATE_WITHOUT_PASSWORD(7), CLEAR(8);

        private final int type;

        Type(int type) {
            this.type = type;
        }

        /**
         * Never returns null; an unknown number gives OTHER.
         */
        public static Type get(int type) {
            for (Type t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return OTHER;
        }

        /** Creation that sets a password, e.g. a new user. */
        public static boolean isCreateType(int type) {
            return type == CREATE.type;
        }

        public static boolean isCreateTypeWithoutPassword(int type) {
            return type == CREATE_WITHOUT_PASSWORD.type;
        }

        /** Tasks whose output attributes (e.g. a created object's id) are kept with the input. */
        public static boolean isOutputAttribSupportedType(int type) {
            return isCreateType(type) || isCreateTypeWithoutPassword(type);
        }
    }

    /** An input's values break the sub operation's value rule; consider() tells whether that counts as a failure. */
    public static class TaskRuleValidationException extends Exception {
        private final boolean consider;

        public TaskRuleValidationException(String message, boolean consider) {
            super(message);
            this.consider = consider;
        }

        public boolean consider() {
            return consider;
        }
    }

    private final Long subOperationId;
    private Long accountId;
    private boolean breakOnFailure;
    private JSONObject inputProperties;
    private List<Parameter> parameterList = new ArrayList<>();
    private JSONTransformer jsonTransformer;
    private Rule availabilityRule;
    private Rule valueRule;
    private int subOperationType;
    /**
     * validate looks values up by the lower-cased parameter name, so the keys must be lower case.
     */
    private HashMap<String, HashSet<String>> delegatedParamsVsValues = new HashMap<>();

    protected SubOperationImpl(Long subOperationId) {
        this.subOperationId = subOperationId;
    }

    /** Runs the step without the rule and delegation checks. */
    public abstract JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result) throws Exception;

    @Override
    public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception {
        // When validate throws, the step does not run and the exception goes to the caller.
        validate(inputObj, result);
        // A skipped step returns the result without STATUS or STATUS_LEVEL.
        if (result.optBoolean("OPERATION_SKIPPED")) {
            return result;
        }
        return executeOperationWithOutValidation(inputObj, result);
    }

    /**
     * Marks the result OPERATION_SKIPPED when the availability rule does not hold for the input;
     * throws IllegalArgumentException when a value is outside the technician's delegated values,
     * and TaskRuleValidationException when the value rule does not hold.
     */
    public void validate(JSONObject inputObj, JSONObject result) throws TaskRuleValidationException {
        // The availability check comes first, so a step that is not available is never checked for
        // delegation or values.
        if (availabilityRule != null && !availabilityRule.validate(inputObj)) {
            result.put("OPERATION_SKIPPED", true);
            return;
        }
        for (Parameter param : parameterList) {
            // A null or empty set allows any value.
            HashSet<String> allowed = delegatedParamsVsValues.get(param.getName().toLowerCase());
            Object value = inputObj.opt(param.getName());
            // Only the lower-cased value is looked up, so the delegated sets must hold lower-case
            // values. JSON null always passes.
            if (allowed != null && !allowed.isEmpty() && value != null && value != JSONObject.NULL && !allowed.contains(value.toString().toLowerCase())) {
                // The flag is set before the throw, so the caller's result still shows the
                // delegation error.
                result.put("IS_DELEGATION_ERROR", true);
                // The message is a JSON array of [parameter, message key] pairs.
                throw new IllegalArgumentException(new JSONArray().put(new JSONArray().put(param.getName()).put("o365.mgmt.error_msg.error.non_delegated_values_found")).toString());
            }
        }
        if (valueRule != null && !valueRule.validate(inputObj)) {
            // Recorded before the throw. updateResult keeps these attributes because it fills
            // ATTRIBUTES only when they are absent.
            result.put("ATTRIBUTES", (Object) getAppliedAttributes(inputObj));
            throw new TaskRuleValidationException(new JSONArray().put("o365.mgmt.error_msg.value_rule_not_satisfied").toString(), true);
        }
    }

    private List<String> getAppliedAttributes(JSONObject inputObj) {
        List<String> attributes = new ArrayList<>();
        for (Parameter param : parameterList) {
            // A parameter counts once its key is present, even when the value is JSON null.
            if (!param.isIgnored() && !param.isForOutput() && inputObj.has(param.getName())) {
                attributes.add(param.getName());
            }
        }
        return attributes;
    }

    /**
     * Writes the step's status into the result: STATUS (title, message type, message), STATUS_LEVEL,
     * the ATTRIBUTES it set and HAS_ERROR when it did not succeed.
     */
    public void updateResult(JSONObject result, Object msg, TaskStatus status, int messageType) {
        JSONObject statusObj = new JSONObject();
        statusObj.put("SUB_OPERATION_TITLE", getSubOperationTitle());
        statusObj.put("STATUS_TYPE", messageType);
        statusObj.put("MESSAGE", msg);
        // MESSAGE_KEY is set only for string messages.
        if (msg instanceof String) {
            statusObj.put("MESSAGE_KEY", msg);
        }
        result.put("STATUS", statusObj);
        result.put("STATUS_LEVEL", status);
        // Attributes that are already set are kept. Otherwise they come from INPUT_ROW of the
        // input properties, or the list is empty.
        if (!result.has("ATTRIBUTES")) {
            result.put("ATTRIBUTES", (Object) getAppliedAttributes(inputProperties != null && inputProperties.has("INPUT_ROW") ? inputProperties.getJSONObject("INPUT_ROW") : new JSONObject()));
        }
        // Every other status, PAUSE included, marks an error.
        if (status != TaskStatus.SUCCESS && status != TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION) {
            result.put("HAS_ERROR", true);
        }
    }

    /** A value that is sent as a null. */
    public boolean isNull(Object value) {
        // buildCommand treats JSON null as null on its own, apart from this check.
        return value == null;
    }

    @Override
    public Long getSubOperationId() {
        return subOperationId;
    }

    /** The parameters the step sets, as shown against its status. */
    @Override
    public String getSubOperationTitle() {
        // E.g. a step with Department, Title and an identity parameter shows "Department, Title".
        List<String> names = new ArrayList<>();
        for (Parameter param : parameterList) {
            if (!param.isForOutput() && !param.isIdentity()) {
                names.add(param.getName());
            }
        }
        return String.join(", ", names);
    }

    @Override
    public boolean isBreakOnFailure() {
        return breakOnFailure;
    }

    @Override
    public void setBreakOnFailure(boolean breakOnFailure) {
        this.breakOnFailure = breakOnFailure;
    }

    public Long getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public JSONObject getInputProperties() {
        return inputProperties;
    }

    @Override
    public void setInputProperties(JSONObject inputProperties) {
        this.inputProperties = inputProperties;
    }

    @Override
    public List<Parameter> getParameterList() {
        return parameterList;
    }

    @Override
    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList;
    }

    public JSONTransformer getJsonTransformer() {
        return jsonTransformer;
    }

    @Override
    public void setJsonTransformer(JSONTransformer jsonTransformer) {
        this.jsonTransformer = jsonTransformer;
    }

    @Override
    public Rule getAvailabilityRule() {
        return availabilityRule;
    }

    @Override
    public void setAvailabilityRule(Rule availabilityRule) {
        this.availabilityRule = availabilityRule;
    }

    @Override
    public void setValueRule(Rule valueRule) {
        this.valueRule = valueRule;
    }

    public int getSubOperationType() {
        return subOperationType;
    }

    @Override
    public void setSubOperationType(int subOperationType) {
        this.subOperationType = subOperationType;
    }

    @Override
    public void setDelegatedParamsVsValues(HashMap<String, HashSet<String>> delegatedParamsVsValues) {
        // A null map becomes an empty one, so validate then checks no delegation.
        this.delegatedParamsVsValues = delegatedParamsVsValues == null ? new HashMap<>() : delegatedParamsVsValues;
    }
}
