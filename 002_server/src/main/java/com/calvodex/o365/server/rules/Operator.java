package com.calvodex.o365.server.rules;

/**
 * The conditions of filters and rules, by the query constant the UI and the stored rules use.
 * Codes up to 15 are those of the query API; the higher ones are the product's own (empty
 * checks, pattern matches, paging directions and aggregate functions).
 */
public enum Operator {
	EQUAL(0), NOT_EQUAL(1), LIKE(2), NOT_LIKE(3), GREATER_EQUAL(4), GREATER_THAN(5), LESS_EQUAL(6), LESS_THAN(7),
	IN(8), NOT_IN(9), CONTAINS(12), BETWEEN(14), NOT_BETWEEN(15),
	IS_EMPTY(16), IS_NOT_EMPTY(17), MATCHES(20), REGEX_MATCH(21), DATE_INTERVAL_DAY_UTC(22),
	/**
	 * The codes are not contiguous; a number in a gap, such as 10 or 13, has no operator.
	 */
	NEXT(30), PREV(31), NEXT_ALL(32),
	COUNT(40), SUM(41), AVG(42);

	private final int operator;

	Operator(int operator) {
		this.operator = operator;
	}

	public int getOperator() {
		return operator;
	}

	/** The operator of the query constant, or null for an unknown one. */
	public static Operator getOperator(int operator) {
		// An unknown code gives null, so a stored condition with such a code has no operator.
		for (Operator o : values()) {
			if (o.operator == operator) {
				return o;
			}
		}
		return null;
	}
}
