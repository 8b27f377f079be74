package com.calvodex.o365.server.templates;

import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of a management template: each rule checks the task input and runs its success or
 * failure action, which sets an input value (PARAM_NAME to PARAM_VALUE, with %macros% of the
 * input) or reports an error (ERROR_MSG).
 */
public class TemplateRules {

	/** The rules of the template (see TaskUtils.getTemplateRules); none without a template. */
	public static JSONArray getRulesArray(Long templateId, Long userId) {
		return templateId == null ? new JSONArray() : TaskUtils.getTemplateRules(templateId);
	}

	/** Checks each rule against the input and applies its action; values set are recorded in modifiedValues. */
	public static void validate(JSONArray rules, JSONObject input, Hashtable<String, String> modifiedValues) {
		for (int i = 0; i < rules.length(); i++) {
			JSONObject ruleJson = rules.getJSONObject(i);
			// Rules whose id does not resolve are skipped.
			Rule rule = RuleUtil.getRuleById(ruleJson.optLong("RULE_ID"));
			if (rule == null) {
				continue;
			}
			// The rule's result picks the success or the failure action. A rule with no action for
			// that outcome changes nothing.
			JSONObject action = ruleJson.optJSONObject(rule.validate(input) ? "SUCEESS_ACTION" : "FAILURE_ACTION");
			if (action == null) {
				continue;
			}
			// Rules run in array order and write into the input, so each later rule sees the
			// values that earlier rules set.
			if (action.has("PARAM_NAME") && action.has("PARAM_VALUE")) {
				String value = PowerShellUtil.getMacrosReplaced(action.getString("PARAM_VALUE"), input);
				input.put(action.getString("PARAM_NAME"), value);
				modifiedValues.put(action.getString("PARAM_NAME"), value);
			}
			if (action.has("ERROR_MSG")) {
				// Only the last ERROR_MSG set survives, because each one overwrites the one
				// before.
				input.put("ERROR_MSG", action.getString("ERROR_MSG"));
			}
		}
	}
}
