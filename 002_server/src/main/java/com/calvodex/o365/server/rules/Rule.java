package com.calvodex.o365.server.rules;

import java.util.List;

import org.json.JSONObject;

/**
 * A stored rule: its conditions in their index order, joined left to right as each condition's
 * filter condition says (the way AuditReportHandler builds the criteria of a rule).
 */
public class Rule {

	private final Object ruleId;
	private final String ruleName;
	private final String pattern;
	private final List<Condition> conditions;

	Rule(Object ruleId, String ruleName, String pattern, List<Condition> conditions) {
		this.ruleId = ruleId;
		this.ruleName = ruleName;
		this.pattern = pattern;
		this.conditions = conditions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	Object getRuleId() {
		return ruleId;
	}

	String getRuleName() {
		return ruleName;
	}

	String getPattern() {
		return pattern;
	}

	/** Whether the values (by column name) meet the rule; a rule without conditions is met. */
	public boolean validate(JSONObject values) {
		Boolean result = null;
		for (Condition condition : conditions) {
			boolean satisfied = condition.isSatisfied(values.opt(condition.getColumnName()));
			if (result == null) {
				result = satisfied;
			} else {
				// Conditions are joined strictly left to right with no precedence: A OR B AND C
				// means (A OR B) AND C. The first condition's filter condition is never used.
				result = condition.getFilterCondition() ? result || satisfied : result && satisfied;
			}
		}
		// A rule with no conditions is met.
		return result == null || result;
	}
}
