/*
 * Each constant ties a stored numeric code to a message key and a filter group. Lookups by code
 * scan values(), and an unknown code maps to ERROR. getTaskStatus(List) folds the statuses of an
 * operation's steps into one, using the groups and the delegation variants. MessageType maps
 * stored message-type numbers the same way and falls back to STRING.
 */
package com.calvodex.o365.server.management;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a management task on one object, as stored in the STATUS_CODE columns, with the
 * resource key of its message.
 */
public enum TaskStatus {
    NOT_PROCESSED(0, "o365.mgmt.status.not_processed", "NOT_PROCESSED"),
    SUCCESS(1, "o365.mgmt.status.success", "SUCCESS"),
    FAILURE(2, "o365.mgmt.status.failure", "FAILURE"),
    PARTIAL_SUCCESS(3, "o365.mgmt.status.partial_success", "PARTIAL_SUCCESS"),
    /**
     * PAUSE shares the UNDER_EXECUTION group with PENDING_DELAYED_TASK and FUTURE, so that filter
     * returns codes 4, 5 and 7.
     */
    PAUSE(4, "o365.mgmt.status.paused", "UNDER_EXECUTION"),
    PENDING_DELAYED_TASK(5, "o365.mgmt.status.pending_delayed_task", "UNDER_EXECUTION"),
    /**
     * STOPPED sits in the NOT_PROCESSED group, so the NOT_PROCESSED filter returns codes 0 and 6.
     */
    STOPPED(6, "o365.mgmt.status.stopped", "NOT_PROCESSED"),
    FUTURE(7, "o365.mgmt.status.future", "UNDER_EXECUTION"),
    DELEGATION_ERROR(8, "o365.mgmt.status.delegation_error", "FAILURE"),
    FAILURE_WITH_DELEGATION_ERROR(9, "o365.mgmt.status.failure_with_delegation_error", "FAILURE"),
    FAILURE_WITH_DELEGATION_EXCLUSION(10, "o365.mgmt.status.failure_with_delegation_exclusion", "FAILURE"),
    SUCCESS_WITH_DELEGATION_EXCLUSION(11, "o365.mgmt.status.success_with_delegation_exclusion", "SUCCESS"),
    PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION(12, "o365.mgmt.status.partial_success_with_delegation_exclusion", "PARTIAL_SUCCESS"),
    PARTIAL_SUCCESS_WITH_DELEGATION_ERROR(13, "o365.mgmt.status.partial_success_with_delegation_error", "PARTIAL_SUCCESS"),
    PREVENT_DUPLICATION_FAILURE(14, "o365.mgmt.status.prevent_duplication_failure", "FAILURE"),
    /**
     * Any code without a constant, such as 15, resolves to ERROR through getTaskStatus(int).
     */
    ERROR(19, "o365.mgmt.status.error", "FAILURE"),
    /**
     * This constant shares its message key with FAILURE, so getMessage(-99) and getMessage(2)
     * return the same key.
     */
    INPUT_VALIDATION_FAILURE(-99, "o365.mgmt.status.failure", "FAILURE");

    private final int statusCode;
    private final String message;
    private final String group;

    TaskStatus(int statusCode, String message, String group) {
        this.statusCode = statusCode;
        this.message = message;
        this.group = group;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static int getStatusCode(TaskStatus status) {
        return status.statusCode;
    }

    /**
     * The scan never returns null; an unknown code gives ERROR, so getMessage always has a key to
     * return.
     */
    public static TaskStatus getTaskStatus(int statusCode) {
        for (TaskStatus status : values()) {
            if (status.statusCode == statusCode) {
                return status;
            }
        }
        return ERROR;
    }

    /** The message key of the status code. */
    public static String getMessage(int statusCode) {
        return getTaskStatus(statusCode).message;
    }

    /** The codes of the statuses that a filter group (SUCCESS, FAILURE, PARTIAL_SUCCESS, NOT_PROCESSED, UNDER_EXECUTION) shows. */
    public static Integer[] getStatusArray(String group) {
        // For example, "PARTIAL_SUCCESS" gives [3, 12, 13] in declaration order. An unknown or
        // null group matches nothing and gives an empty array.
        List<Integer> codes = new ArrayList<>();
        for (TaskStatus status : values()) {
            if (status.group.equals(group)) {
                codes.add(status.statusCode);
            }
        }
        return codes.toArray(new Integer[0]);
    }

    /**
     * The status of an operation from those of its steps: all succeeded is SUCCESS, all failed is
     * FAILURE, a mix is PARTIAL_SUCCESS; a pause wins, and delegation exclusions or errors carry
     * into the result. No step is NOT_PROCESSED.
     */
    public static TaskStatus getTaskStatus(List<TaskStatus> statusList) {
        if (statusList.isEmpty()) {
            return NOT_PROCESSED;
        }
        boolean success = false, failure = false, exclusion = false, delegationError = false;
        for (TaskStatus status : statusList) {
            // A pause anywhere returns PAUSE at once, even when earlier steps failed, and the
            // flags gathered so far are dropped.
            if (status == PAUSE || status == PENDING_DELAYED_TASK) {
                return PAUSE;
            }
            exclusion |= status == SUCCESS_WITH_DELEGATION_EXCLUSION || status == FAILURE_WITH_DELEGATION_EXCLUSION || status == PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION;
            delegationError |= status == DELEGATION_ERROR || status == FAILURE_WITH_DELEGATION_ERROR || status == PARTIAL_SUCCESS_WITH_DELEGATION_ERROR;
            // A partial status sets both the success and the failure flag, so a single
            // PARTIAL_SUCCESS step yields PARTIAL_SUCCESS.
            success |= status.group.equals("SUCCESS") || status.group.equals("PARTIAL_SUCCESS");
            failure |= status.group.equals("FAILURE") || status.group.equals("PARTIAL_SUCCESS");
        }
        if (success && failure) {
            // A delegation error outranks an exclusion. For example, [SUCCESS,
            // FAILURE_WITH_DELEGATION_ERROR] sets both flags and delegationError, giving
            // PARTIAL_SUCCESS_WITH_DELEGATION_ERROR.
            return delegationError ? PARTIAL_SUCCESS_WITH_DELEGATION_ERROR : exclusion ? PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION : PARTIAL_SUCCESS;
        }
        if (success) {
            // The delegation-error statuses all belong to the FAILURE or PARTIAL_SUCCESS groups,
            // so only an exclusion can mark a pure success. For example, [SUCCESS,
            // SUCCESS_WITH_DELEGATION_EXCLUSION] gives SUCCESS_WITH_DELEGATION_EXCLUSION.
            return exclusion ? SUCCESS_WITH_DELEGATION_EXCLUSION : SUCCESS;
        }
        if (failure) {
            return delegationError ? FAILURE_WITH_DELEGATION_ERROR : exclusion ? FAILURE_WITH_DELEGATION_EXCLUSION : FAILURE;
        }
        // This is reached only when every step is NOT_PROCESSED, STOPPED or FUTURE, and the last
        // step decides. For example, [NOT_PROCESSED, STOPPED] gives STOPPED.
        return statusList.get(statusList.size() - 1);
    }

    /** How a step's MESSAGE is stored: a key, rule errors, [object, key] pairs or formatted keys. */
    public enum MessageType {
        /**
         * STRING is the only type that is not array-typed.
         */
        STRING(1, false), RULE_VALIDATION(2, true), ARRAY_OF_OBJECTS(3, true), ARRAY_OF_OBJECTS_STRINGS(4, true);

        private final int messageType;
        private final boolean arrayType;

        MessageType(int messageType, boolean arrayType) {
            this.messageType = messageType;
            this.arrayType = arrayType;
        }

        public int getMessageType() {
            return messageType;
        }

        public boolean isArrayType() {
            return arrayType;
        }

        public static MessageType getMessageType(int messageType) {
            for (MessageType type : values()) {
                if (type.messageType == messageType) {
                    return type;
                }
            }
            // An unknown stored number falls back to STRING, so callers always get a type.
            return STRING;
        }
    }
}
