package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.rules.Operator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds filter criteria and the base select queries for monitor report profiles,
 * and prepares their column details.
 */
public class MonitorHandler
{
	private static Logger logger = Logger.getLogger("O365Logger");

	public static Criteria getCriteria(JSONArray filterArray, Long userId)  throws Exception
	{
		return getCriteria(filterArray, userId, null);
	}

	public static Criteria getCriteria(JSONArray filterArray, Long userId, String acctName)  throws Exception
	{
		Criteria filterCrit = null;
		Criteria crit = null;
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		for (int i = 0; i < filterArray.length(); i++)
		{
			JSONObject filter = filterArray.getJSONObject(i);
			crit = null;

			// A filter is used only when it has a non-blank FILTER_VALUE, a DATE_TIME range, or
			// QUERY_CONSTANT 16 or 17; every other entry is skipped and does not affect the AND/OR
			// chain.
			if ((filter.has("FILTER_VALUE") && StringUtils.isNotBlank(filter.optString("FILTER_VALUE"))) || filter.has("DATE_TIME") || filter.optInt("QUERY_CONSTANT") == 16 ||filter.optInt("QUERY_CONSTANT") == 17 )
			{
				Column col = Column.getColumn(filter.optString("TABLE_NAME", null), filter.optString("COLUMN_NAME", null));
				if (filter.has("DATE_TIME"))
				{
					JSONObject dateObj = filter.getJSONObject("DATE_TIME");
					crit = QueryUtil.getDateCriteria(col, dateObj.getLong("START_DATE"), dateObj.getLong("END_DATE"), Operator.getOperator(filter.optInt("QUERY_CONSTANT", 14)), false, userId, false);

				}
				else
				{
					List<Object> vals = new ArrayList<>();
					String[] param = null;
					if(!StringUtils.isBlank(filter.optString("FILTER_VALUE")) && !filter.optString("FILTER_VALUE").equals("-")) {
						if(filter.optString("COLUMN_NAME", null).equalsIgnoreCase("PARAMETER_VALUE")) {
							String optString = filter.optString("FILTER_VALUE");
							// For PARAMETER_VALUE the leading segment before the first "-" (or
							// else ".") is swapped for "%domain%" when it equals acctName. For
							// example, with acctName "abc", "abc-x" becomes "%domain%-x". The raw
							// value is still added below, so both forms match.
							if (optString.contains("-")) {
								param = optString.split("-");
								if (acctName != null && param.length > 0 && param[0].equals(acctName)) {
									// String.replace swaps every occurrence of the segment, not
									// only the first one.
									vals.add(optString.replace(param[0], "%domain%"));
								} else {
									vals.add(optString);
								}
							} else if (optString.contains(".")) {
								param = optString.split("\\.");
								if (acctName != null && param.length > 0 && param[0].equals(acctName)) {
									vals.add(optString.replace(param[0], "%domain%"));
								} else {
									vals.add(optString);
								}
							} else {
								// A value with no separator adds "%domain%" when acctName contains
								// it. This is a substring test, so "ab" matches acctName "abc".
								if (acctName != null && acctName.contains(optString)) {
									vals.add("%domain%");
								}
							}
						} else if (filter.optString("COLUMN_NAME", null).equalsIgnoreCase("STATUS") && filter.optString("TABLE_NAME", null).equalsIgnoreCase("O365ServiceIncidents") && rb.getString("o365.monitoring.view.service_healthy").contains(filter.optString("FILTER_VALUE"))) {
							vals.add(null);
							vals.add("");
						}
						vals.add(filter.optString("FILTER_VALUE"));
					} else if(filter.getLong("COLUMN_TYPE") == 1101L || (filter.getLong("COLUMN_TYPE") >= 1000L && filter.getLong("COLUMN_TYPE") < 2000L)){
						vals.add(null);
					} else {
						vals.add(null);
						vals.add("-");
						vals.add("");
					}

					// Operator code used when no FILTER_CRITERIA is given: QUERY_CONSTANT if
					// present, otherwise 0 for COLUMN_TYPE 1101 and 12 for any other type.
					int originalCriteriaType = filter.optInt("FILTER_CRITERIA", filter.optInt("QUERY_CONSTANT", (filter.getLong("COLUMN_TYPE") == 1101L) ? 0 : 12));
					int modifiedCriteriaType = originalCriteriaType;
					// Negated criteria types are built from their positive form and negated afterwards
					switch (originalCriteriaType) {
						case 1:
							modifiedCriteriaType = 0;
							break;
						case 3:
							modifiedCriteriaType = 2;
							break;
						case 9:
							modifiedCriteriaType = 8;
							break;
						case 13:
							modifiedCriteriaType = 12;
							break;
						// Types 16 and 17 are matched with operator 0; 17 is then negated and 16
						// is not.
						case 16:
						case 17:
							modifiedCriteriaType = 0;
							break;
						default:
							break;
					}

					Criteria modifiedValuesCriteria = null;
					Criteria tempCri;
					for (Object val : vals) {
						switch (modifiedCriteriaType) {
							case 2:
								// Operator 2 wraps each value in "*" wildcards; null becomes "**".
								val = "*" + MoreObjects.firstNonNull(val, "") + "*";
								break;
							case 8:
								val = MoreObjects.firstNonNull(val, "");
								String value = val.toString();
								// Operator 8 takes a list: text starting with "[" is read as a
								// JSON array, anything else is split on commas. For example, "a,b"
								// becomes {"a","b"}.
								val = value.startsWith("[") ? CollectionUtil.toArray(new JSONArray(value)) : value.split(",");
								break;
							default:
								break;
						}

						tempCri = new Criteria(Column.getColumn(filter.optString("TABLE_NAME", null), filter.optString("COLUMN_NAME",
								null)), val, modifiedCriteriaType, false);
						modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, tempCri);
					}
					if(modifiedValuesCriteria != null) {
						// Every value is OR-ed first and the whole group is negated once, so a
						// negated filter on values {null, "-", ""} means "none of these", not "not
						// null OR not dash OR not empty".
						switch(originalCriteriaType) {
							case 1:
							case 3:
							case 9:
							case 13:
							case 17:
								crit = modifiedValuesCriteria.negate();
								break;
							default:
								crit = modifiedValuesCriteria;
								break;
						}
					}
				}
				// Each filter joins the running result by its own FILTER_CONDITION, evaluated left
				// to right without grouping: 0 or absent means AND, anything else means OR. The
				// first criteria is always AND-ed onto null. A null crit leaves the running result
				// as it is, assuming the DBUtil helpers pass the other operand through.
				if(filter.optInt("FILTER_CONDITION", 0) == 0 || filterCrit == null) {
					filterCrit = DBUtil.andCriteria(filterCrit, crit);
				}else{
					filterCrit = DBUtil.orCriteria(filterCrit, crit);
				}
			}
		}
		return filterCrit;
	}

	/**
	 * Fills TABLE_DETAILS with the profile's table rows sorted by ascending PRIORITY. Each row
	 * whose IS_BASE_TABLE is true also sets BASE_TABLE and KEY_COLUMN. Nothing is added when the
	 * profile has no rows.
	 */
	public static void getProfileTables(JSONObject profileDetails) throws Exception
	{
		DataObject tableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0));
		if (!tableObj.isEmpty())
		{
			tableObj.sortRows("O365MonitorProfileVsTables", new SortColumn[] {new SortColumn(Column.getColumn("O365MonitorProfileVsTables", "PRIORITY"), true)});
			Iterator<Row> it = tableObj.getRows("O365MonitorProfileVsTables");
			JSONArray tables = new JSONArray();
			while (it.hasNext()) {
				Row r = it.next();
				JSONObject columnDetails = new JSONObject();
				for (String column : r.getColumns()) {
					columnDetails.put(column, r.get(column));
					// This check runs once per column of the row; the result is the same each
					// time.
					if(r.get("IS_BASE_TABLE") != null) {
						if ((Boolean) r.get("IS_BASE_TABLE")) {
							profileDetails.put("BASE_TABLE", r.get("TABLE_NAME"));
							profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
						}
					}
				}
				tables.put(columnDetails);
			}
			profileDetails.put("TABLE_DETAILS", tables);
		}
	}

	public static SelectQuery getBaseQuery(JSONObject profileDetails)
	{
		return getBaseQuery(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Builds the query from O365MonitorGenerationDetails through TABLE_DETAILS in order. It stores
	 * SELECT_COLUMN_LISTS, SELECTED_COLUMNS and VISIBLE_COLUMNS into profileDetails. Any exception
	 * is logged and whatever query was built so far is returned. If the exception happens before
	 * the query object is created, the result is null.
	 */
	public static SelectQuery getBaseQuery(JSONObject profileDetails, ADSResourceBundle rb)
	{
		SelectQuery sq = null;
		try
		{
			//Tables
			JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
			sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
			String prevTable = "O365MonitorGenerationDetails";
			String prevColumn = "GENERATION_ID";
			JSONArray newColumns = new JSONArray();
			List<String> visibleColumns = new ArrayList<>();
			JSONArray visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");

			// Tables form a chain: each one joins on the previous table's KEY_COLUMN, starting
			// from GENERATION_ID. The order of TABLE_DETAILS decides the join path.
			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				Join join = new Join(Table.getTable(prevTable), Table.getTable(table.optString("TABLE_NAME", null)), new String[]
						{prevColumn}, new String[]{table.optString("JOIN_COLUMN", null)}, table.getInt("JOIN_TYPE"));
				sq.addJoin(join);
				prevTable = table.optString("TABLE_NAME", null);
				prevColumn = table.optString("KEY_COLUMN", null);
			}

			// Parameter joins hang off the first table in TABLE_DETAILS, so that list must not be
			// empty for these profile types. Their join criteria limit rows to the parameters of
			// REPORT_PROFILE_ID.
			if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE)
			{
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[] { "MONITOR_PROFILE_PARAM_ID" }, new String[] { "MONITOR_PROFILE_PARAM_ID" }, 2);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), 0));
				sq.addJoin(new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 1));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
			}
			else if (profileDetails.getInt("REPORT_PROFILE_TYPE") != MonitorConstants.HEALTH_OVERVIEW)
			{
				Join join = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1);
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), 0));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
				sq.addJoin(join);
			}

			JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
			JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
			List<Column> selectColumns = new ArrayList<>();
			for (int i = 0; i < visibleIds.length(); i++) {
				JSONObject columnObj = null;
				// A visible entry is either an object matched by TABLE_NAME and COLUMN_NAME, or an
				// id looked up through COLUMN_INDEX_MAP. An object with no match leaves columnObj
				// null, which ends the loop with an exception.
				if (visibleIds.optJSONObject(i) != null) {
					for (int k=0; k<allColumns.length(); k++) {
						JSONObject col = allColumns.getJSONObject(k);
						if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) {
							columnObj = col;
							break;
						}
					}
				} else {
					columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
				}
				// These keys are replaced in place by localized text, so running this twice on the
				// same COLUMN_DETAILS would look up already-translated strings.
				columnObj.put("CLIENT_VALUE", rb.getString(columnObj.optString("CLIENT_VALUE", "")));
				columnObj.put("COLUMN_DISPLAY_NAME", rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME", "")));
				// The alias is "TABLE/COLUMN", for example "O365ServiceIncidents/STATUS". It is
				// stored as COLUMN_ALIAS so result readers can find each value.
				String columnAlias = columnObj.optString("TABLE_NAME", null) + "/" + columnObj.optString("COLUMN_NAME", null);
				Column column = Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnAlias);
				columnObj.put("COLUMN_ALIAS", columnAlias);
				newColumns.put(columnObj);
				selectColumns.add(column);
				visibleColumns.add(columnObj.optString("COLUMN_NAME", null));
			}
			profileDetails.put("SELECT_COLUMN_LISTS", (Object) selectColumns);
			profileDetails.put("SELECTED_COLUMNS", newColumns);
			profileDetails.put("VISIBLE_COLUMNS", (Object) visibleColumns);
		} catch (Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return sq;
	}

	/**
	 * Same joins as getBaseQuery. Column lists are built only when SELECT_COLUMNS is absent, so a
	 * repeat call reuses the columns from the first call. It also records untranslated display
	 * keys for export.
	 */
	public static SelectQuery getSchBaseQuery(JSONObject profileDetails, ADSResourceBundle rb)
	{
		SelectQuery sq = null;
		try
		{
			//Tables
			JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
			sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
			String prevTable = "O365MonitorGenerationDetails";
			String prevColumn = "GENERATION_ID";

			for (int i = 0; i < tables.length(); i++) {
				JSONObject table = tables.getJSONObject(i);
				Join join = new Join(Table.getTable(prevTable), Table.getTable(table.optString("TABLE_NAME", null)), new String[]
						{prevColumn}, new String[]{table.optString("JOIN_COLUMN", null)}, table.getInt("JOIN_TYPE"));
				sq.addJoin(join);
				prevTable = table.optString("TABLE_NAME", null);
				prevColumn = table.optString("KEY_COLUMN", null);
			}

			if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE)
			{
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[] { "MONITOR_PROFILE_PARAM_ID" }, new String[] { "MONITOR_PROFILE_PARAM_ID" }, 2);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), 0));
				sq.addJoin(new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 1));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
			}
			else if (profileDetails.getInt("REPORT_PROFILE_TYPE") != MonitorConstants.HEALTH_OVERVIEW)
			{
				Join join = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1);
				Join paramJoin = new Join(tables.getJSONObject(0).optString("TABLE_NAME", null), "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
				Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
				paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), 0));
				sq.addJoin(paramJoin);
				sq.addJoin(paramVsProfileJoin);
				sq.addJoin(join);
			}

			if(!profileDetails.has("SELECT_COLUMNS")) {
				// Loads COLUMN_DETAILS, VISIBLE_COLUMN_LIST and COLUMN_INDEX_MAP, which the
				// lookups below read.
				getProfileColumnDetails(profileDetails, rb);

				JSONArray visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
				JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
				JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");

				List<Column> selectColumns = new ArrayList<>();
				List<Properties> exportColumns = new ArrayList<>();
				for (int i = 0; i < visibleIds.length(); i++) {
					JSONObject columnObj = null;
					if (visibleIds.optJSONObject(i) != null) {
						for (int k = 0; k < allColumns.length(); k++) {
							JSONObject col = allColumns.getJSONObject(k);
							if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) {
								columnObj = col;
								break;
							}
						}
					} else {
						columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
					}
					Properties properties = new Properties();
					properties.put("COLUMN_ID", columnObj.get("COLUMN_ID"));
					properties.put("COLUMN_DISPLAY_NAME", rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME", "")));
					properties.put("COLUMN_DISPLAY_NAME_KEY", columnObj.optString("COLUMN_DISPLAY_NAME", ""));
					properties.put("TABLE_NAME", columnObj.get("TABLE_NAME"));
					properties.put("COLUMN_NAME", columnObj.get("COLUMN_NAME"));
					properties.put("COLUMN_TYPE", columnObj.get("COLUMN_TYPE").toString());
					String columnAlias = columnObj.optString("TABLE_NAME", null) + "/" + columnObj.optString("COLUMN_NAME", null);
					properties.put("COLUMN_ALIAS", columnAlias);
					exportColumns.add(properties);
					Column column = Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnAlias);
					selectColumns.add(column);
				}
				profileDetails.put("SELECT_COLUMNS", (Object) selectColumns);
				profileDetails.put("EXPORT_COLUMNS", (Object) exportColumns);
			}
		} catch (Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return sq;
	}

	public static void getProfileColumnDetails(JSONObject columnProps)
	{
		getProfileColumnDetails(columnProps, HDTAuthHandler.getDefaultADSResourceBundle());
	}

}
