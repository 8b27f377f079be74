package com.calvodex.o365.server.management.input.validation;

import com.google.common.collect.TreeMultimap;
import com.calvodex.o365.server.rules.Rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks one input object of a task: the task's input rules, the values its parameters may take,
 * and what the technician is delegated to set.
 */
public class InputValidator {

    private final Set<Rule> inputRules;
    private final TreeMultimap<String, String> feasibleValues;
    private final HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValues;

    public InputValidator(Set<Rule> inputRules, TreeMultimap<String, String> feasibleValues, HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValues) {
        this.inputRules = inputRules;
        this.feasibleValues = feasibleValues;
        this.delegatedAttribVsFeasibleValues = delegatedAttribVsFeasibleValues;
    }

    /** The message key of the first problem of the input, or null when it is valid. */
    public String validate(JSONObject input) {
        // Rules run first, and the first failing rule decides the message; no value check follows.
        for (Rule rule : inputRules) {
            if (!rule.validate(input)) {
                return "o365.mgmt.error_msg.input_rule_not_satisfied";
            }
        }
        if (feasibleValues != null) {
            // Keys match attributes ignoring case, but values are compared exactly as given.
            for (String attribute : feasibleValues.keySet()) {
                for (String key : input.keySet()) {
                    Object value = input.opt(key);
                    // Null, JSON null and empty values are never checked against the feasible
                    // values.
                    if (key.equalsIgnoreCase(attribute) && value != null && value != JSONObject.NULL && !value.toString().isEmpty()
                            && !feasibleValues.containsEntry(attribute, value.toString())) {
                        // The attribute is lower-cased into the key, e.g. Department gives
                        // invalid_value_for_department.
                        return "o365.mgmt.error_msg.invalid_value_for_" + attribute.toLowerCase();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Delegation check of the input: a value outside the delegated values of its parameter is listed
     * in PARAMS_WITH_NON_DELEGATED_VALUES with ERROR_MESSAGE; a delegated parameter with no values
     * listed takes any value, and one the technician may not set is not in the map at all.
     */
    public JSONObject validateDelegatedInput(JSONObject input) {
        JSONObject result = new JSONObject();
        JSONArray nonDelegatedValues = new JSONArray();
        for (String key : new HashSet<>(input.keySet())) {
            // An exact key match is tried first, then the key's lower-case form.
            HashSet<String> allowed = delegatedAttribVsFeasibleValues.containsKey(key) ? delegatedAttribVsFeasibleValues.get(key) : delegatedAttribVsFeasibleValues.get(key.toLowerCase());
            // A parameter the technician may not set is not checked here.
            if (allowed == null) {
                continue;
            }
            Object value = input.opt(key);
            // An empty set allows any value. Otherwise a value passes if the set holds it as given
            // or in lower case; null and empty values always pass.
            if (!allowed.isEmpty() && value != null && value != JSONObject.NULL && !value.toString().isEmpty() && !allowed.contains(value.toString().toLowerCase()) && !allowed.contains(value.toString())) {
                nonDelegatedValues.put(key);
            }
        }
        if (nonDelegatedValues.length() > 0) {
            result.put("PARAMS_WITH_NON_DELEGATED_VALUES", nonDelegatedValues);
            result.put("ERROR_MESSAGE", "o365.mgmt.error_msg.error.non_delegated_values_found");
        }
        // An empty object means every value is delegated.
        return result;
    }
}
