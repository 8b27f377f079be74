package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread {

	private static Logger logger = Logger.getLogger("O365Logger");

	public static JSONObject getPopupReport(String targetType, JSONObject params) {
		JSONObject result = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			Long userId = params.getLong("USER_ID");
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
			Object[] dependantReportIds = null;
			JSONArray columns = params.has("ALL_COLUMNS") ? params.getJSONArray("ALL_COLUMNS")
					: TableSetterHandler.getUserColumnDetailsForTableId(TableSetterHandler.getTableIDFromName(targetType),
							null, false, false, rb);
			Boolean getAlternateData = false;
			if (targetType.equals("USERS")) {
				getAlternateData = !ManageLicenseHandler.getTableName()
						.equalsIgnoreCase(columns.getJSONObject(0).optString("TABLE_NAME", null));
			}
			String reportNameKey 	  = getAlternateData ? "ALTERNATE_REPORT_NAME" : "REPORT_NAME";
			String columnNameKey 	  = getAlternateData ? "ALTERNATE_COLUMN_NAME" : "COLUMN_NAME";
			String tableNameKey  	  = getAlternateData ? "ALTERNATE_TABLE_NAME" 	: "TABLE_NAME";
			String queryConstantKey   = getAlternateData ? "ALTERNATE_QUERY_CONSTANT"  	: "QUERY_CONSTANT";
			String criteriaValueKey 	  = getAlternateData ? "ALTERNATE_VALUE" 	: "VALUE";

			String reportName = params.optString(reportNameKey, null);
			Long reportId = (reportName == null ? null : getReportId(params.optString(reportNameKey, null)));
			if (params.has("DEPENDANT_REPORT_IDS")) {
				dependantReportIds = CollectionUtil.toArray(params.getJSONArray("DEPENDANT_REPORT_IDS"));
			}
			else {
				dependantReportIds = new Object[] { reportId };
			}

			if (params.optBoolean("GENERATE_REPORT")) {

				if (reportName.equalsIgnoreCase("O365_DOMAINS")) {
					Office365Handler.updateDomains(Office365Handler.getAccountDetails(accountId));
				}
				else {
					for (Object dependantReportId : dependantReportIds) {
						JSONObject reportProps = new JSONObject();
						reportProps.put("O365_ACCOUNT_ID", accountId);
						reportProps.put("USER_ID", userId);
						reportProps.put("IS_GRAPH", false);
						reportProps.put("REPORT_ID", Long.valueOf(dependantReportId.toString()));
						executeReport(reportProps);
					}
				}
			}

			String tableName = columns.getJSONObject(0).optString(tableNameKey, null);
			JSONObject previewColumn = null;
			JSONObject uniqueColumn = null;
			JSONObject defaultSortColumn = null;
			ArrayList<Column> selectColumns = new ArrayList<Column>();
			ArrayList<String> visibleColumns = new ArrayList<>();

			for (int index = 0; index < columns.length(); index++) {
				JSONObject column = columns.getJSONObject(index);

				if (column.optBoolean("IS_PREVIEW")) {
					previewColumn = column;
				}
				if (column.optBoolean("IS_UNIQUE")) {
					uniqueColumn = column;
				}
				if (column.optBoolean("IS_DEFAULT_SORT")) {
					defaultSortColumn = column;
				}
				if (column.optBoolean(params.optBoolean("IS_PREVIEW") ? "IS_PREVIEW" : "IS_VISIBLE")
						|| column.optBoolean("IS_UNIQUE")) {
					selectColumns.add(Column.getColumn(tableName, column.optString(columnNameKey, null)));
				}
				if (column.optBoolean("IS_VISIBLE")) {
					visibleColumns.add(column.getString("COLUMN_NAME"));
				}
			}

			DBUtil.getSelectColumnList(tableName, CollectionUtil.toArray(columns, columnNameKey));
			Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId,
					QueryConstants.EQUAL);
			Criteria defaultCriteria = null;

			if (params.has("DEFAULT_CRITERIA_MAP")) {
				JSONArray defaultCriteriaMap = params.getJSONArray("DEFAULT_CRITERIA_MAP");
				for (int i = 0; i < defaultCriteriaMap.length(); i++) {
					JSONObject criteriaDetails = defaultCriteriaMap.getJSONObject(i);
					int queryConstant = criteriaDetails.getInt(queryConstantKey);
					Criteria c = new Criteria(Column.getColumn(tableName, criteriaDetails.optString(columnNameKey, null)),
							(queryConstant == QueryConstants.IN || queryConstant == QueryConstants.NOT_IN)
							? criteriaDetails.optString(criteriaValueKey, null).split(",")
									: criteriaDetails.get(criteriaValueKey),
									queryConstant);
					defaultCriteria = (defaultCriteria == null ? c : defaultCriteria.and(c));
				}
			}

			Criteria searchCriteria = null;
			if (params.has("SEARCH")) {
				JSONObject search = params.getJSONObject("SEARCH");
				for (Iterator keys = search.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					JSONObject column = JSONUtil.getJSONObject(columns, "COLUMN_ID", key);
					Criteria c = new Criteria(Column.getColumn(tableName, column.optString(columnNameKey, null)),
							search.get(key), QueryConstants.CONTAINS, false);
					searchCriteria = (searchCriteria == null ? c : searchCriteria.and(c));
				}
			}

			Criteria generationCriteria = null;
			Boolean isGenerating = false;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

			if (!reportName.equalsIgnoreCase("O365_DOMAINS")) {
				for (Object runningReportId : dependantReportIds) {
					if (AbstractListener.isReportRunningForUser(userId, accountId, Long.valueOf(runningReportId.toString()), "_REPORT", null)) {
						isGenerating = true;
						break;
					}
				}

				Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null,
						!isGenerating);

				if (reportGenRow != null) {
					Long reportGenerationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
					if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
						generationCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"),
								reportGenerationId, 4);
					}
					else {
						generationCriteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
								reportGenerationId, QueryConstants.EQUAL);
						query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
								new String[] { uniqueColumn.optString(columnNameKey, null) },
								new String[] { uniqueColumn.optString(columnNameKey, null) }, 2));
					}
				}
			}

			Criteria delegatedCriteria = null;
			JSONArray delegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
			HashSet<Long> delegatedVts = new HashSet<Long>();
			if ((FeatureUtil.isVTV2FeatureEnabled() && params.has("VT_UPN_FILTER")) || !params.has("DELEGATED_vTENANTS")) {
				if (!FeatureUtil.isVTV2FeatureEnabled() && (targetType.equalsIgnoreCase("DOMAINS") || targetType.equalsIgnoreCase("UPN_FILTER")) && params.has("SELECTED_VTENANT") && params.get("SELECTED_VTENANT") instanceof Long) {
					delegatedVts = new HashSet<Long>();
					delegatedVts.add(params.getLong("SELECTED_VTENANT"));
				}
			}else {
				delegatedVts = CollectionUtil.jsonArrayToLongHashSet(params.getJSONArray("DELEGATED_vTENANTS"));
			}

			if (VirtualTenantsHandler.isVirtualTenantSupported() && delegatedVts.size() > 0
					&& !delegatedVts.contains(VirtualTenantsHandler.getDefaultVTenantId()) && !delegatedVts.contains(VirtualTenantsHandler.getDefaultVTenantId().intValue())) {
				if (targetType.equalsIgnoreCase("UPN_FILTER") || targetType.equalsIgnoreCase("DOMAINS")|| targetType.equalsIgnoreCase("DOMAIN_FILTER")) {
					delegatedCriteria = VirtualTenantsHandler.getVTDomainCriteria(delegatedVts, Column.getColumn(tableName, uniqueColumn.optString(columnNameKey, null)));
				}
				else if (targetType.equalsIgnoreCase("MAILBOXES")) {
					delegatedCriteria = VirtualTenantsHandler.getVTUserCriteria(delegatedVts, Column.getColumn(tableName, previewColumn.optString(columnNameKey, null)));
				}else {
					delegatedCriteria = VirtualTenantsHandler.getVTGroupCriteria(delegatedVts, Column.getColumn(tableName, uniqueColumn.optString(columnNameKey, null)));
				}
			}
			else if(!VirtualTenantsHandler.isVirtualTenantSupported() && (delegatedDomains.length() > 0)) {
				String columnForDomainDelegation = params.has("COLUMN_NAME_FOR_DOMAIN_DELEGATION") ? params.optString("COLUMN_NAME_FOR_DOMAIN_DELEGATION", null) : previewColumn.optString(columnNameKey, null);
				if (targetType.equalsIgnoreCase("UPN_FILTER") || targetType.equalsIgnoreCase("DOMAINS") || targetType.equalsIgnoreCase("DOMAIN_FILTER")) {
					delegatedCriteria = new Criteria(Column.getColumn(tableName, columnForDomainDelegation), JSONUtil.getStringArray(delegatedDomains), QueryConstants.IN, false);
				}
				else {
					delegatedCriteria = new Criteria(Column.getColumn(tableName,columnForDomainDelegation), null,QueryConstants.EQUAL);
					for (int index = 0; index < delegatedDomains.length(); index++) {
						delegatedCriteria = delegatedCriteria.or(new Criteria(Column.getColumn(tableName, columnForDomainDelegation), "@" + delegatedDomains.optString(index, null), QueryConstants.ENDS_WITH, false));
					}
				}
			}

			Criteria managedCriteria = null;
			if (!params.optString("SOURCE").equals("MANAGE_LICENSE_FEATURE") && (targetType.equalsIgnoreCase("USERS") || targetType.equalsIgnoreCase("MAILBOXES"))) {
				managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"),
						true, QueryConstants.EQUAL);
				if ("O365Mailboxes".equalsIgnoreCase(tableName)) {
					managedCriteria = DBUtil.andCriteria(managedCriteria, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"DiscoveryMailbox", QueryConstants.NOT_EQUAL,false));
				}
			}

			Criteria deletedCriteria = null;
			String delColName = getDeleteColumnName(tableName);
			if (delColName != null) {
			    deletedCriteria = new Criteria(Column.getColumn(tableName, delColName), false, QueryConstants.EQUAL);
			}

			Criteria criteria = DBUtil.andCriteria(accountCriteria, defaultCriteria);
			criteria = DBUtil.andCriteria(criteria, searchCriteria);
			criteria = DBUtil.andCriteria(criteria, generationCriteria);
			criteria = DBUtil.andCriteria(criteria, delegatedCriteria);
			criteria = DBUtil.andCriteria(criteria, managedCriteria);
			criteria = DBUtil.andCriteria(criteria, deletedCriteria);

			if(FeatureUtil.isVTV2FeatureEnabled()){
				Criteria vtCriteria = ReportsActionHandler.getVTCriteria(params,ReportsActionHandler.getReportColumnsDO(reportId));
				criteria = DBUtil.andCriteria(criteria, vtCriteria);
			}


			query.addSelectColumns(selectColumns);
			if (defaultSortColumn != null) {
				query.addSortColumn(new SortColumn(Column.getColumn(tableName, defaultSortColumn.optString(columnNameKey, null)), true));
			}
			query.setCriteria(criteria);

			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			int recPerPage = navigation.has("RECORDS_PER_PAGE")
					? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))
							: 25;
					int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
					int maxPageNav = totalCount / recPerPage;
					if (pageNav == 0) {
						pageNav = 1;
					}
					if (pageNav < 0 || pageNav > maxPageNav) {
						if ((totalCount % recPerPage) == 0) {
							pageNav = maxPageNav;
						} else {
							pageNav = maxPageNav + 1;
						}
					}

					int startCount = ((1 + (recPerPage * pageNav)) - recPerPage);
					Range r = new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount);
					query.setRange(r);

					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query, connection);

					JSONArray dataArray = new JSONArray();
					while (dataSet.next()) {
						JSONArray data = new JSONArray();
						JSONObject row = new JSONObject();
						for (Column column : selectColumns) {
							String columnName = column.getColumnName();
							Object columnValue = dataSet.getAsString(columnName);

							if (uniqueColumn.optString(columnNameKey, null).equals(columnName)) {
								row.put("PK", columnValue);
								if (uniqueColumn.has("REFERENCE_OBJECT_NAME")) {
									JSONObject refernceObject = new JSONObject();
									refernceObject.put(tableNameKey, uniqueColumn.optString(tableNameKey, null));
									refernceObject.put(columnNameKey, uniqueColumn.optString(columnNameKey, null));
									refernceObject.put("COLUMN_VALUE", columnValue);
									refernceObject.put("TARGET_TYPE",targetType);
									row.put(uniqueColumn.optString("REFERENCE_OBJECT_NAME", null), refernceObject);
								}
								if (visibleColumns.contains(columnName)) {
									data.put(columnValue);
								} else if (params.has("SHOW_UNIQUE_COLUMN") && params.optBoolean("SHOW_UNIQUE_COLUMN")) {
									data.put(columnValue);
								}
							} else if (previewColumn.optString(columnNameKey, null).equals(columnName)) {
								row.put("UNIQUE_DISPLAY_VALUE", columnValue);
								data.put(columnValue);
							} else {
								data.put(columnValue);
							}
						}
						row.put("DATA", data);
						row.put("TARGET_TYPE",targetType);
						dataArray.put(row);
					}

					navigation.put("START", (totalCount < 1 ? 0 : startCount));
					navigation.put("END", (totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + dataArray.length()));
					navigation.put("TOTAL", totalCount);
					navigation.put("RECORDS_PER_PAGE", recPerPage);
					navigation.put("PAGE", pageNav);

					result.put("DATA", dataArray);
					result.put("NAVIGATION", navigation);
					result.put("IS_REPORT_RUNNING", isGenerating);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		} finally{
			DBUtil.safeClose(connection, dataSet);
		}
		return result;
	}

	/**
	 * Retrieves name of the column that is used to mark a row as deleted.
	 * @param tableName Table Name
	 * @return Name of the delete column, or null if the table has none
	 */
	public static String getDeleteColumnName(String tableName) {
		if (tableName.equalsIgnoreCase("O365Users") || tableName.equalsIgnoreCase("O365UserLicenseAssignmentDetails") || (tableName.equalsIgnoreCase("O365Contacts")) || (tableName.equalsIgnoreCase("O365Groups")) || (tableName.equalsIgnoreCase("O365GroupMembers"))) {
			return "IS_DELETED";
		} else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
			return "DELETED";
		}
		return null;
	}

	/**
	 * Builds a criteria on the report base table names from the product params of the account.
	 * <ul>
	 * 	<li><tt>DUPLICATES_PROCESSED_TABLES</tt> - tables listed here are excluded.</li>
	 * 	<li><tt>TABLES_SELECTED_FOR_DUPLICATES_PROCESSING</tt> - only tables listed here are included.</li>
	 * </ul>
	 * @param paramObj Product Param data object
	 * @param accountId Office 365 Account ID
	 * @return Criteria, or null if no such params exist.
	 * @throws Exception
	 */
	private static Criteria getCriteriaExcludingProcessedTables(DataObject paramObj, Long accountId) throws Exception {
		Criteria criteria = null;
		if(!paramObj.isEmpty()) {
			Criteria paramCrit = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			paramCrit = paramCrit.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "DUPLICATES_PROCESSED_TABLES", QueryConstants.EQUAL));
			Row row = paramObj.getRow("O365ProductParams", paramCrit);
			if (row != null) {
				String paramValue = (String) row.get("PARAM_VALUE");
				if(paramValue != null) {
					List<String> processedTables = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
					criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), processedTables.toArray(), QueryConstants.NOT_IN, false),criteria);
				}
			}

			paramCrit = new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			paramCrit = paramCrit.and(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "TABLES_SELECTED_FOR_DUPLICATES_PROCESSING", QueryConstants.EQUAL));
			row = paramObj.getRow("O365ProductParams", paramCrit);
			if (row != null) {
				String paramValue = (String) row.get("PARAM_VALUE");
				if(paramValue != null) {
					List<String> processedTables = CollectionUtil.jsonArrayToList(new JSONArray(paramValue));
					criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), processedTables.toArray(), QueryConstants.IN, false),criteria);
				}
			}
		}
		return criteria;
	}
}
