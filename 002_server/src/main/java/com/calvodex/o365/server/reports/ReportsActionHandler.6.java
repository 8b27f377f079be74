package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.util.UserAgentUtil;
import java.text.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {

	/**
	 * Builds one Criteria from every search entry: entries are ANDed together, and the values
	 * inside one entry are ORed. Returns null when searchArray is empty.
	 */
	public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray, DataObject columns, Long userId) throws JSONException, ParseException, DataAccessException {
		Criteria searchCrit = null;
		// Elasticsearch-style criteria are used only when the product flag is on and this report
		// qualifies; the result changes which operators are chosen below.
		boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);
		for (int i = 0; i < searchArray.length(); i++) {
			JSONObject search = searchArray.getJSONObject(i);
			// A DATE_ARRAY entry carries several date conditions, and each one is ANDed in on its
			// own.
			if (search.has("DATE_ARRAY")) {
				JSONArray dateArray = search.getJSONArray("DATE_ARRAY");
				for (int j = 0; j < dateArray.length(); j++) {
					JSONObject dateObj = dateArray.getJSONObject(j);
					Long colId = Long.parseLong(dateObj.get("COLUMN_ID").toString());
					searchCrit = DBUtil.andCriteria(searchCrit, getDateCriteria(columns, dateObj, colId, isESCriteria));
				}
			}
			else {
				Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
				Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
				// The column id must match a row in columns; the fields read from filR are never
				// null-checked here.
				Row filR = columns.getRow("O365ReportColumnDetails", cf);
				String searchTable = (String) filR.get("RESULT_TABLE_NAME");
				String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
				Long dataType = (Long) filR.get("COLUMN_DATA_TYPE");
				JSONObject extendedProperties = filR.get("EXTENDED_PROPERTIES") != null ? new JSONObject((String) filR.get("EXTENDED_PROPERTIES")) : null;
				ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
				Column criteriaColumn = Column.getColumn(searchTable, searchCol);
				// Starts at 12 for the CLIENT and reverse-lookup calls; each value in the loop
				// below resets it, so the value for one element does not carry over to the next.
				int queryCond = 12;
				if (columnDataType.isDaysPseudoColumn()) {
					searchCrit = DBUtil.andCriteria(searchCrit, getDaysPseudoColumnCrit(searchTable, searchCol,0, search.get("SEARCH_VALUE"), columnDataType, userId));
				} else if (columnDataType.equals(ColumnDataType.CLIENT)) {
					searchCrit = UserAgentUtil.getUserAgentMappedValueCriteria(criteriaColumn, searchCrit, search.getString("SEARCH_VALUE"), queryCond, isESCriteria);
				} else {
					Object[] val = DataHandler.getReverseCustomData(dataType, search.get("SEARCH_VALUE"),extendedProperties, queryCond, HDTAuthHandler.getDefaultADSResourceBundle(), isESCriteria);
					Criteria reverseCriteria = null;
					// One search value can map back to several stored values; each becomes its own
					// condition.
					for (Object element : val) {
						if (element == null) {
							queryCond = 0;
						} else if (dataType >= 3000L && dataType < 3100L) {
							queryCond = 0;
							element = Boolean.parseBoolean(element.toString());
						} else if (isESCriteria && (dataType >= 1000L && dataType < 2000L)) {
							queryCond = 0;
						} else if (ColumnDataType.isEnumDataType(dataType)) {
							queryCond = 0;
						} else if(dataType == 1000L){
							queryCond = 0;
						}else{
							queryCond = 12;
						}
						Criteria crit = new Criteria(criteriaColumn, element, queryCond, false);
						if (isESCriteria && (dataType >= 2300L && dataType < 2400L)) {
							// Elasticsearch: also accept a MATCHES hit for the same value
							crit = DBUtil.orCriteria(crit, new Criteria(criteriaColumn, element, Operator.MATCHES.getOperator(), false));
						}
						// The ORed values form one group, which is then ANDed with the other
						// search entries.
						reverseCriteria = DBUtil.orCriteria(reverseCriteria, crit); // checking for multiple values
					}
					searchCrit = DBUtil.andCriteria(searchCrit, reverseCriteria);
				}
			}
		}
		return searchCrit;
	}

	public static JSONObject getReport(JSONObject requestDetails) throws JSONException {
		Long userId = (Long) requestDetails.get("USER_ID");
		return getReport(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}
}
