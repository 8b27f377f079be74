package com.calvodex.o365.server.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuleUtilTest {

	@BeforeAll
	static void database() {
		System.setProperty("o365.db.url", "jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
	}

	private static JSONObject filter(String column, Operator operator, Object value, String join) {
		return new JSONObject().put("TABLE_NAME", "O365Users").put("COLUMN_NAME", column).put("COLUMN_TYPE", 2000)
				.put("QUERY_CONSTANT", operator.getOperator()).put("FILTER_VALUE", value).put("FILTER_CONDITION", join);
	}

	@Test
	void storedRuleFoldsItsConditionsInOrder() throws Exception {
		JSONArray filters = new JSONArray()
				.put(filter("DEPARTMENT", Operator.IN, new JSONArray().put("Sales").put("HR"), "AND"))
				.put(filter("CITY", Operator.LIKE, "pune", "OR"))
				.put(filter("AGE", Operator.GREATER_THAN, "30", "AND"));
		DataObject dataObject = RuleUtil.updateFilterToRuleDO(new JSONObject().put("NAME", "r1"), filters, null);
		dataObject = CommonUtil.getPersistenceLite().add(dataObject);
		Rule rule = RuleUtil.getRuleById((Long) dataObject.getFirstRow("O365Rules").get("RULE_ID"));
		assertEquals(3, rule.getConditions().size());
		assertTrue(rule.getConditions().get(0).isMultiValue());
		// ((DEPARTMENT in (Sales, HR)) OR CITY like pune) AND AGE > 30
		assertTrue(rule.validate(new JSONObject().put("DEPARTMENT", "hr").put("AGE", 31)));
		assertTrue(rule.validate(new JSONObject().put("DEPARTMENT", "IT").put("CITY", "Pune East").put("AGE", "40")));
		assertFalse(rule.validate(new JSONObject().put("DEPARTMENT", "Sales").put("AGE", 30)));
		assertFalse(rule.validate(new JSONObject().put("DEPARTMENT", "IT").put("AGE", 99)));
	}

	@Test
	void negativeAndEmptyOperators() throws Exception {
		JSONArray filters = new JSONArray().put(filter("MANAGER", Operator.IS_EMPTY, "null", "AND")).put(filter("CITY", Operator.NOT_EQUAL, "Oslo", "AND"));
		Rule rule = RuleUtil.getRuleFromDO(RuleUtil.updateFilterToRuleDO(new JSONObject(), filters, null), null);
		assertTrue(rule.validate(new JSONObject().put("CITY", "Pune")));
		assertTrue(rule.validate(new JSONObject()));
		assertFalse(rule.validate(new JSONObject().put("CITY", "oslo")));
		assertFalse(rule.validate(new JSONObject().put("MANAGER", "x")));
	}

	@Test
	void unknownRuleIsNull() {
		assertNull(RuleUtil.getRuleById(987654L));
		assertNull(RuleUtil.getRuleById((Long) null));
	}
}
