/*
 * Converts between rule rows and Rule and Condition objects, and between rules and the UI filter
 * JSON. getRuleById reads the rule row, then its link rows, then the conditions and values of all
 * linked ids with IN queries; getRuleFromDO works on rows already in a DataObject. Both pass
 * through toRule, which orders the links by CONDITION_INDEX and builds each Condition.
 * updateFilterToRuleDO only adds rows for the caller to persist, linking them through the ids read
 * back from the new Row objects. Ids from different tables are matched by their string form.
 */
package com.calvodex.o365.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the stored rules: O365Rules, their O365RuleConditions (with CONDITION_INDEX
 * and how each joins the ones before, CONDITION_AND), the O365Conditions and their
 * O365ConditionValues. The filter form is the one the UI sends (FILTERS of COLUMN_NAME,
 * TABLE_NAME, COLUMN_TYPE, QUERY_CONSTANT, FILTER_VALUE, FILTER_CONDITION).
 */
public class RuleUtil {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * A table the DataObject lacks gives an empty list rather than an error.
	 */
	private static List<Row> rows(DataObject dataObject, String table) throws Exception {
		List<Row> rows = new ArrayList<>();
		if (dataObject.containsTable(table)) {
			for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
				rows.add(it.next());
			}
		}
		return rows;
	}

	private static List<Row> get(String table, String column, Object value) throws Exception {
		// An array such as conditionIds.toArray() becomes an IN query over all ids; a single Long
		// becomes EQUAL.
		int operator = value instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL;
		return rows(CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, column), value, operator)), table);
	}

	private static long toLong(Object value) {
		// Accepts a Number or numeric text with surrounding spaces, so " 12 " gives 12. Other
		// text, or null (read as "null"), throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
	}

	private static boolean same(Object a, Object b) {
		// Compares string forms, so Long 5 and "5" match; null never matches, not even another
		// null.
		return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
	}

	private static Condition toCondition(Row condition, Row ruleCondition, List<Row> valueRows) {
		ArrayList<String> values = new ArrayList<>();
		for (Row value : valueRows) {
			// Picks this condition's values out of all value rows, keeping row order and skipping
			// null values.
			if (same(value.get("CONDITION_ID"), condition.get("CONDITION_ID")) && value.get("CONDITION_VALUE") != null) {
				values.add(String.valueOf(value.get("CONDITION_VALUE")));
			}
		}
		Object dataType = condition.get("DATA_TYPE");
		// With no link row, as in getConditionById, the condition joins with AND.
		Object conditionAnd = ruleCondition != null ? ruleCondition.get("CONDITION_AND") : null;
		// CONDITION_OPERATOR is required, since toLong throws on null; an unknown code gives a
		// null operator. Only "OR", ignoring case and spaces, sets the OR flag; "AND", null or
		// anything else gives AND.
		return new Condition(condition.get("CONDITION_ID"), (String) condition.get("TABLE_NAME"), (String) condition.get("COLUMN_NAME"), (String) condition.get("CONDITION_NAME"),
				dataType == null ? null : ColumnDataType.getColumnDataType(toLong(dataType)), Operator.getOperator((int) toLong(condition.get("CONDITION_OPERATOR"))),
				values, conditionAnd != null && "OR".equalsIgnoreCase(String.valueOf(conditionAnd).trim()));
	}

	private static Rule toRule(Row rule, List<Row> ruleConditions, List<Row> conditions, List<Row> values) {
		List<Row> own = new ArrayList<>();
		for (Row ruleCondition : ruleConditions) {
			if (same(ruleCondition.get("RULE_ID"), rule.get("RULE_ID"))) {
				own.add(ruleCondition);
			}
		}
		// A missing index sorts as 0, before index 1, and List.sort is stable, so equal indexes
		// keep row order: indexes 2, null, 1 give null, 1, 2.
		own.sort(Comparator.comparingLong(r -> r.get("CONDITION_INDEX") == null ? 0 : toLong(r.get("CONDITION_INDEX"))));
		List<Condition> ruleConditionList = new ArrayList<>();
		for (Row ruleCondition : own) {
			// A link whose condition row is absent adds nothing, and each matching condition row
			// adds one Condition.
			for (Row condition : conditions) {
				if (same(condition.get("CONDITION_ID"), ruleCondition.get("CONDITION_ID"))) {
					ruleConditionList.add(toCondition(condition, ruleCondition, values));
				}
			}
		}
		return new Rule(rule.get("RULE_ID"), (String) rule.get("RULE_NAME"), (String) rule.get("RULE_CONDITION_INDEX_PATTERN"), ruleConditionList);
	}

	/** The stored rule, or null when there is none (a null id included). */
	public static Rule getRuleById(Long ruleId) {
		if (ruleId == null) {
			return null;
		}
		try {
			List<Row> rules = get("O365Rules", "RULE_ID", ruleId);
			if (rules.isEmpty()) {
				return null;
			}
			List<Row> ruleConditions = get("O365RuleConditions", "RULE_ID", ruleId);
			List<Object> conditionIds = new ArrayList<>();
			for (Row r : ruleConditions) {
				conditionIds.add(r.get("CONDITION_ID"));
			}
			// An empty id list skips both queries, so no IN query is run over an empty array.
			List<Row> conditions = conditionIds.isEmpty() ? new ArrayList<>() : get("O365Conditions", "CONDITION_ID", conditionIds.toArray());
			List<Row> values = conditionIds.isEmpty() ? new ArrayList<>() : get("O365ConditionValues", "CONDITION_ID", conditionIds.toArray());
			return toRule(rules.get(0), ruleConditions, conditions, values);
		} catch (Exception e) {
			logger.log(Level.INFO, "Rule " + ruleId + " not read", e);
			return null;
		}
	}

	/** The rule for a user's task; rules are not stored per user, so this is the stored rule. */
	public static Rule getRuleById(Long ruleId, Long userId) {
		// userId is not used.
		return getRuleById(ruleId);
	}

	/**
	 * Unlike getRuleById, this lets exceptions through; its condition joins with AND because no
	 * link row is passed.
	 */
	public static Condition getConditionById(long conditionId) throws Exception {
		List<Row> conditions = get("O365Conditions", "CONDITION_ID", conditionId);
		if (conditions.isEmpty()) {
			return null;
		}
		return toCondition(conditions.get(0), null, get("O365ConditionValues", "CONDITION_ID", conditionId));
	}

	/** The first rule of a data object holding the rule tables (e.g. one made by updateFilterToRuleDO). */
	public static Rule getRuleFromDO(DataObject dataObject, ADSResourceBundle rb) throws Exception {
		List<Row> rules = rows(dataObject, "O365Rules");
		// Only the first O365Rules row is used, and the link rows are filtered to its RULE_ID
		// inside toRule.
		return rules.isEmpty() ? null : toRule(rules.get(0), rows(dataObject, "O365RuleConditions"), rows(dataObject, "O365Conditions"), rows(dataObject, "O365ConditionValues"));
	}

	public static JSONObject getRuleAsJSONObject(Long ruleId) {
		Rule rule = getRuleById(ruleId);
		if (rule == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("RULE_ID", rule.getRuleId());
		json.put("RULE_NAME", rule.getRuleName());
		json.put("PATTERN", rule.getPattern());
		json.put("FILTERS", toFilters(rule, null, null));
		return json;
	}

	/**
	 * columnRows is null when called from getRuleAsJSONObject, so COLUMN_ID is then never added.
	 * filterDetails is only read once a column row matches.
	 */
	private static JSONArray toFilters(Rule rule, Map<String, Row> columnRows, Map<String, String> filterDetails) {
		JSONArray filters = new JSONArray();
		for (Condition condition : rule.getConditions()) {
			JSONObject filter = new JSONObject();
			filter.put("CONDITION_ID", condition.getConditionId());
			filter.put("TABLE_NAME", condition.getTableName());
			filter.put("COLUMN_NAME", condition.getColumnName());
			filter.put("COLUMN_DISPLAY_NAME", condition.getName());
			filter.put("COLUMN_TYPE", condition.getDataType() != null ? condition.getDataType().getColumnDataType() : JSONObject.NULL);
			filter.put("QUERY_CONSTANT", condition.getOperator() != null ? condition.getOperator().getOperator() : JSONObject.NULL);
			// A multi-value condition gives a JSONArray and a single value gives its text. No
			// value gives JSONObject.NULL, so the key stays present, because org.json's put with a
			// Java null removes it.
			filter.put("FILTER_VALUE", condition.isMultiValue() ? new JSONArray((List<?>) condition.getValue()) : condition.getValue() == null ? JSONObject.NULL : condition.getValue());
			filter.put("FILTER_CONDITION", condition.getFilterCondition() ? "OR" : "AND");
			// The key has the same "table/column" form built in convertRuleToFilter, for example
			// "Users/DISPLAY_NAME".
			Row column = columnRows == null ? null : columnRows.get(condition.getTableName() + "/" + condition.getColumnName());
			if (column != null) {
				filter.put("COLUMN_ID", column.get("COLUMN_ID"));
				// Replaces the COLUMN_TYPE taken from the condition's data type with the column
				// row's own type column.
				filter.put("COLUMN_TYPE", column.get(filterDetails.get("TYPE_COLUMN")));
			}
			filters.put(filter);
		}
		return filters;
	}

	/**
	 * The rule of the data object in filter form, each filter given the COLUMN_ID and type of its
	 * column row: filterDetails names the column table (TABLE_NAME) and its column name, table
	 * name and type columns (COLUMN_NAME, COLUMN_TABLE_NAME, TYPE_COLUMN).
	 */
	public static JSONObject convertRuleToFilter(DataObject dataObject, HashMap<String, String> filterDetails, ADSResourceBundle rb) throws Exception {
		Rule rule = getRuleFromDO(dataObject, rb);
		Map<String, Row> columnRows = new HashMap<>();
		for (Row column : rows(dataObject, filterDetails.get("TABLE_NAME"))) {
			columnRows.put(column.get(filterDetails.get("COLUMN_TABLE_NAME")) + "/" + column.get(filterDetails.get("COLUMN_NAME")), column);
		}
		JSONObject json = new JSONObject();
		// With no rule in the DataObject, FILTERS is empty and PATTERN is JSON null.
		json.put("FILTERS", rule == null ? new JSONArray() : toFilters(rule, columnRows, filterDetails));
		json.put("PATTERN", rule == null ? JSONObject.NULL : rule.getPattern());
		return json;
	}

	/**
	 * Adds a rule made of the filters to the data object (a new one when null) without storing it:
	 * the rule row (named by REPORT_PROFILE_NAME or NAME of the details, with their
	 * CRITERIA_PATTERN), a condition with its values per filter, and the links in filter order.
	 */
	public static DataObject updateFilterToRuleDO(JSONObject details, JSONArray filters, DataObject dataObject) throws Exception {
		if (dataObject == null) {
			dataObject = new WritableDataObject();
		}
		// The name falls back from REPORT_PROFILE_NAME to NAME, then to null.
		String name = details.optString("REPORT_PROFILE_NAME", details.optString("NAME", null));
		Row rule = new Row("O365Rules");
		rule.set("RULE_NAME", name);
		rule.set("RULE_DISPLAY_NAME", name);
		rule.set("RULE_DESCRIPTION", name);
		rule.set("RULE_CONDITION_INDEX_PATTERN", details.optString("CRITERIA_PATTERN", null));
		dataObject.addRow(rule);
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			Row condition = new Row("O365Conditions");
			// QUERY_CONSTANT is required, since get throws when it is missing; it is stored as
			// text, and toCondition parses it back with toLong.
			condition.set("CONDITION_OPERATOR", String.valueOf(filter.get("QUERY_CONSTANT")));
			condition.set("CONDITION_NAME", filter.optString("COLUMN_DISPLAY_NAME", filter.optString("COLUMN_NAME", null)));
			condition.set("COLUMN_NAME", filter.optString("COLUMN_NAME", null));
			condition.set("TABLE_NAME", filter.optString("TABLE_NAME", null));
			condition.set("DATA_TYPE", filter.has("COLUMN_TYPE") ? String.valueOf(filter.get("COLUMN_TYPE")) : null);
			dataObject.addRow(condition);
			Object value = filter.opt("FILTER_VALUE");
			// FILTER_VALUE ["a","b"] gives two value rows and "x" gives one; a missing value is
			// stored as the text "null".
			JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value == null ? "null" : value);
			for (int j = 0; j < values.length(); j++) {
				Row conditionValue = new Row("O365ConditionValues");
				conditionValue.set("CONDITION_ID", condition.get("CONDITION_ID"));
				conditionValue.set("CONDITION_VALUE", String.valueOf(values.get(j)));
				conditionValue.set("CONDITION_VALUE_TYPE", 1L);
				dataObject.addRow(conditionValue);
			}
			Row ruleCondition = new Row("O365RuleConditions");
			ruleCondition.set("RULE_ID", rule.get("RULE_ID"));
			ruleCondition.set("CONDITION_ID", condition.get("CONDITION_ID"));
			// Defaults to "AND"; on reading, only "OR" is treated as OR.
			ruleCondition.set("CONDITION_AND", filter.optString("FILTER_CONDITION", "AND"));
			// A 1-based index in filter order (i = 0 gives 1), so toRule reads the conditions back
			// in the same order.
			ruleCondition.set("CONDITION_INDEX", (long) i + 1);
			dataObject.addRow(ruleCondition);
		}
		return dataObject;
	}
}
