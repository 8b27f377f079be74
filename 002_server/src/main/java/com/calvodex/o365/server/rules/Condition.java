package com.calvodex.o365.server.rules;

import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One condition of a rule: a column, an operator and its value or values. The filter condition
 * tells how it joins the conditions before it: OR when true, AND when false.
 */
public class Condition {

	private final Object conditionId;
	private final String tableName;
	private final String columnName;
	private final String name;
	private final ColumnDataType dataType;
	private final Operator operator;
	private final ArrayList<String> values;
	private final boolean filterCondition;

	Condition(Object conditionId, String tableName, String columnName, String name, ColumnDataType dataType, Operator operator, ArrayList<String> values, boolean filterCondition) {
		this.conditionId = conditionId;
		this.tableName = tableName;
		this.columnName = columnName;
		this.name = name;
		this.dataType = dataType;
		this.operator = operator;
		this.values = values;
		this.filterCondition = filterCondition;
	}

	/** Whether the value meets the condition (values compared as text, ignoring case; numbers for the order and range operators). */
	public boolean isSatisfied(Object value) {
		String actual = value == null || value == JSONObject.NULL ? null : value.toString();
		boolean empty = actual == null || actual.isEmpty();
		switch (operator) {
		case IS_EMPTY:
			return empty;
		case IS_NOT_EMPTY:
			return !empty;
		case NOT_EQUAL:
		case NOT_IN:
			return empty || !matchesAny(actual, false);
		case NOT_LIKE:
			return empty || !matchesAny(actual, true);
		case NOT_BETWEEN:
			return empty || !isBetween(actual);
		default:
			break;
		}
		if (empty) {
			return false;
		}
		switch (operator) {
		case EQUAL:
		case IN:
			return matchesAny(actual, false);
		case LIKE:
		case CONTAINS:
			return matchesAny(actual, true);
		case MATCHES:
		case REGEX_MATCH:
			for (String v : values) {
				if (Pattern.compile(v, Pattern.CASE_INSENSITIVE).matcher(actual).find()) {
					return true;
				}
			}
			return false;
		case GREATER_THAN:
			return compare(actual) > 0;
		case GREATER_EQUAL:
			return compare(actual) >= 0;
		case LESS_THAN:
			return compare(actual) < 0;
		case LESS_EQUAL:
			return compare(actual) <= 0;
		case BETWEEN:
			return isBetween(actual);
		default:
			throw new IllegalStateException("Operator " + operator + " can not be checked against a value");
		}
	}

	private boolean matchesAny(String actual, boolean contains) {
		for (String v : values) {
			String expected = v.replace("*", "");
			if (contains ? actual.toLowerCase().contains(expected.toLowerCase()) : actual.equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}

	private int compare(String actual) {
		return Double.compare(Double.parseDouble(actual), Double.parseDouble(values.get(0)));
	}

	/** Whether the number lies in the range of the first and second values, both included. */
	private boolean isBetween(String actual) {
		double number = Double.parseDouble(actual);
		return number >= Double.parseDouble(values.get(0)) && number <= Double.parseDouble(values.get(1));
	}

	Object getConditionId() {
		return conditionId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	String getName() {
		return name;
	}

	public ColumnDataType getDataType() {
		return dataType;
	}

	public Operator getOperator() {
		return operator;
	}

	public boolean isMultiValue() {
		return values.size() > 1;
	}

	/** The value, or the list of values of a multi-value condition. */
	public Object getValue() {
		return isMultiValue() ? values : values.isEmpty() ? null : values.get(0);
	}

	public boolean getFilterCondition() {
		return filterCondition;
	}
}
