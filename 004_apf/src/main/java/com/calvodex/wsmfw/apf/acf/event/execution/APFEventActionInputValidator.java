/*
 * Evaluates a condition over numbered input parameters, written with "and", "or" and parentheses,
 * such as "1 and (2 or 3)". validate turns the infix text into postfix tokens with a shunting-yard
 * pass, then evaluatePostfix folds those tokens on a boolean stack. Each number is a parameter
 * position looked up in paramsDO, whose SOURCE_LOCATION selects either the event properties or the
 * previous action result as the map to search.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class APFEventActionInputValidator
{
	public static boolean validate(DataObject paramsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, String condition) throws Exception
	{
		List<String> postfixList = infixToPostfix(condition);

		return evaluatePostfix(paramsDO, properties, previousActionResult, postfixList);
	}

	/**
	 * Runs of digits become one operand token and runs of letters become one operator token, so
	 * "12 or 3" yields "12", "3", "or".
	 */
	public static List<String> infixToPostfix(String input)
	{
		List<String> postfix = new ArrayList<>();
		Deque<String> operationStack = new ArrayDeque<>();
		int index = 0;

		while(index < input.length())
		{
			char ch = input.charAt(index);
			if (Character.isWhitespace(ch))
			{
				index++;
				continue;
			}

			if (Character.isDigit(ch))
			{
				int start=index;
				while (index < input.length() && Character.isDigit(input.charAt(index)))
				{
					index++;
				}
				String number = input.substring(start, index);
				postfix.add(number);
			}
			else if (ch == '(')
			{
				operationStack.push(String.valueOf(ch));
				index++;
			}
			else if (ch == ')')
			{
				while (!"(".equals(operationStack.peek()))
				{
					postfix.add(operationStack.pop());
				}
				operationStack.pop(); // Pop '('
				index++;
			}
			else // Operator ("and", "or")
			{
				int start=index;
				while (index < input.length() && Character.isLetter(input.charAt(index)))
				{
					index++;
				}
				String operation = input.substring(start, index);
				// Popping on equal precedence makes operators left-associative, and "and" outranks
				// "or": "1 or 2 and 3" becomes 1 2 3 and or. A "(" on the stack scores -1, so
				// popping always stops there.
				while (!operationStack.isEmpty() && precedence(operation) <= precedence(operationStack.peek()))
				{
					postfix.add(operationStack.pop());
				}
				operationStack.push(operation);
			}
		}

		while (!operationStack.isEmpty())
		{
			postfix.add(operationStack.pop());
		}

		return postfix;
	}

	/**
	 * Any other token, including "(", gets -1, below both operators.
	 */
	private static int precedence(String operation)
	{
		switch (operation)
		{
			case "and" -> {return 2;}
			case "or" -> {return 1;}
		}
		return -1;
	}

	public static boolean evaluatePostfix(DataObject paramsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, List<String> postfixList) throws Exception
	{
		BooleanStack stack = new BooleanStack();

		for (String token : postfixList)
		{
			// Postfix tokens are either parameter positions, which start with a digit, or operator
			// words.
			if (Character.isDigit(token.charAt(0)))
			{
				Row paramRow = paramsDO.getRow("APFEventsVsActionInputParams", new Criteria(Column.getColumn("APFEventsVsActionInputParams", "PARAM_POSITION"), Integer.parseInt(token), QueryConstants.EQUAL));
				int sourceLocation = (int) paramRow.get("SOURCE_LOCATION");

				// 1: event properties, 2: result of the previous action
				HashMap<Object, Object> values = null;
				if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.EVENT_PROPERTIES)
				{
					values = properties;
				}
				else if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.PREV_ACTION_RESULT)
				{
					values = previousActionResult;
				}

				if (values != null)
				{
					Object result = JSONTransformerUtil.transform((String) paramRow.get("SOURCE_PARAM_NAME"), new JSONObject(values));

					// An operand is true only when SOURCE_PARAM_NAME resolves in the chosen map to
					// something other than JSON null or NOT_FOUND.
					stack.push(!(result.equals(JSONObject.NULL) || result.equals(JSONTransformerUtil.NOT_FOUND)));
				}
			}
			else
			{
				// Both operands are already evaluated, so every parameter is looked up; the pop
				// order is irrelevant because "and" and "or" are commutative.
				boolean operand1 = stack.pop();
				boolean operand2 = stack.pop();

				if ("and".equals(token))
				{
					stack.push(operand1 && operand2);
				}
				else if ("or".equals(token))
				{
					stack.push(operand1 || operand2);
				}
			}
		}

		return stack.pop();
	}

	/**
	 * A list-backed LIFO; pop on an empty stack throws IndexOutOfBoundsException from remove(-1).
	 */
	private static class BooleanStack
	{
		private final List<Boolean> list = new ArrayList<>();

		public void push(boolean value)
		{
			list.add(value);
		}

		public boolean pop()
		{
			return list.remove(list.size() - 1);
		}
	}
}
