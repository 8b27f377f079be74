package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.input.TaskInputProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a template field unique within the account: a value is a duplicate when the table and
 * column of the duplicate configuration (TABLE_NAME, COLUMN_NAME) already hold it. It can then
 * be made unique by a numeric suffix, or by the first of the configuration's NAMING_FORMATS
 * (texts with %field% macros of the input) that is free. Components named in a template may
 * extend this class.
 */
public class PreventDuplicationComponent {

	public String fieldName;
	protected TaskInputProvider taskInputProvider;
	/**
	 * Chosen values are held here until updateInputObjects writes them. The instance therefore
	 * carries state between calls.
	 */
	private final Map<String, String> newValues = new HashMap<>();

	public void setTaskInputProvider(TaskInputProvider taskInputProvider) {
		this.taskInputProvider = taskInputProvider;
	}

	protected boolean isTaken(Long accountId, JSONObject details, String value) {
		String table = details.optString("TABLE_NAME", null);
		String column = details.optString("COLUMN_NAME", null);
		// Without a table, a column or a value, nothing counts as taken.
		if (table == null || column == null || value == null) {
			return false;
		}
		// The match is limited to the account, so the configured table needs an O365_ACCOUNT_ID
		// column.
		Criteria criteria = new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		return DBUtil.getCount(table, criteria) > 0;
	}

	public boolean isDuplicateAttribute(Long accountId, JSONObject details, JSONObject inputObj, String paramName, HashMap<String, HashSet<String>> delegatedValues) {
		fieldName = paramName;
		// A value that PowerShell treats as null is never a duplicate. fieldName is recorded even
		// when the result is false.
		return !PowerShellUtil.isPowerShellNullString(inputObj.opt(paramName)) && isTaken(accountId, details, inputObj.get(paramName).toString());
	}

	/** Takes the value with the smallest number appended that is free. */
	public void appendNumericSuffix(Long accountId, JSONObject details, JSONObject inputObj, String paramName, HashMap<String, HashSet<String>> delegatedValues) {
		String value = inputObj.get(paramName).toString();
		int suffix = 1;
		// Counting starts at 1 and the bare value is not tried again. For example, with "jdoe1"
		// taken, "jdoe" becomes "jdoe2". There is one count query per attempt.
		while (isTaken(accountId, details, value + suffix)) {
			suffix++;
		}
		newValues.put(paramName, value + suffix);
	}

	/** Takes the first naming format whose value is free; the value stays when none is. */
	public void applyNamingFormat(Long accountId, JSONObject details, JSONObject inputObj, String paramName, HashMap<String, HashSet<String>> delegatedValues) {
		Object formats = details.opt("NAMING_FORMATS");
		// NAMING_FORMATS may be an array or its text form. When it is missing, the list is empty
		// and the value stays.
		JSONArray list = formats instanceof JSONArray ? (JSONArray) formats : formats == null ? new JSONArray() : new JSONArray(formats.toString());
		for (int i = 0; i < list.length(); i++) {
			String value = PowerShellUtil.getMacrosReplaced(list.getString(i), inputObj);
			// A result that still holds a % is skipped, so a format with a macro left unreplaced
			// is never used.
			if (!value.contains("%") && !isTaken(accountId, details, value)) {
				newValues.put(paramName, value);
				return;
			}
		}
	}

	/** Writes the values chosen into the input. */
	public void updateInputObjects(JSONObject inputObj) {
		for (Map.Entry<String, String> entry : newValues.entrySet()) {
			inputObj.put(entry.getKey(), entry.getValue());
		}
		// Cleared so the next input does not receive these values.
		newValues.clear();
	}
}
