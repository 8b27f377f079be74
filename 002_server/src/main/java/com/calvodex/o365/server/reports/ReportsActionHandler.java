/*
 * Builds report queries and turns their results into the JSON that a report view shows. getReport
 * is the main path. It checks for running generation jobs and picks the generation to read through
 * getReportGenDetails. It then starts from getReportBaseQuery and adds criteria from
 * getReportCriteria: filters, search, business hours, DB filters, hidden, domain and
 * virtual-tenant filters. After applying selection, sorting and interceptor changes, it pages and
 * formats the rows. The criteria builders share an O365ReportColumnDetails DataObject that maps
 * each COLUMN_ID to its result table, column and data type, so it must hold every column id a
 * request names.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.util.UserAgentUtil;
import java.sql.Time;
import java.text.ParseException;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.authentication.util.AuthUtil;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.query.ReportQuery;
import java.sql.Timestamp;
import org.apache.commons.lang3.StringEscapeUtils;
import com.adventnet.ds.query.Join;
import com.calvodex.o365.server.common.CollectionUtil;
import com.adventnet.ds.query.CaseExpression;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import org.apache.commons.lang3.tuple.Pair;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.util.HashMap;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.templates.components.ComponentUtils;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.SimpleTimeZone;
import java.util.Stack;

/**
 * Every member shown here is static, so callers use these report query builders directly and never
 * need to create an instance.
 */
public class ReportsActionHandler extends Thread{
	
	/**
	 * OBJECT_TYPE values for which getReport enters its data-building block even when the latest
	 * generation lookup found no generation id. The static block below fills it once. The set is
	 * public and mutable, so other code can add types to it.
	 */
	public static HashSet<String> fetchAllReports = new HashSet<>();
    private static Logger logger=Logger.getLogger("O365Logger");
	/**
	 * Fully qualified name of an optional class whose static getCustomizedData method
	 * post-processes every cell in getReport. It stays null when the
	 * EXTENDED_REPORT_DATA_CUSTOMIZER integration parameter is absent or reading it throws.
	 */
	private static String extendedDataCustomizerClassname = null;
	
	static{
		// The audit and activity object types are registered during class initialisation, so they
		// are in place before any getReport call consults fetchAllReports.
		fetchAllReports.add("UNIFIED_AUDIT_LOG");
		fetchAllReports.add("CONTACT_AUDIT_LOG");
		fetchAllReports.add("GROUP_AUDIT_LOG");
		fetchAllReports.add("ADMIN_AUDIT_LOG");
		fetchAllReports.add("MAIL_ACTIVITY");
		// Reading the integration parameter may fail. The exception is only logged, so class
		// initialisation still completes; the customizer name then stays null and cells are left
		// uncustomised.
		try {
			extendedDataCustomizerClassname = ProductHandler.getIntegrationParam("EXTENDED_REPORT_DATA_CUSTOMIZER", null);
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}
	/**
     * JSONArray of column properties for the reportId based on table names
     * 
     * @see #getColumnParams(Long, Long, List) 
     * @param reportId report id
     * @param userId owner user id
     * @return JSONArray of columns for the reportId
     */
	public static JSONArray getColumnParams(Long reportId, Long userId) {
		// Passing null column ids selects the full mode of the four-argument overload. It returns
		// only the report's visible columns, applies this user's saved visibility, order and sort,
		// and labels them through the user's default resource bundle.
		return getColumnParams(reportId, userId, null, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
	
	 /**
     * JSONArray of customized column properties for given report, user and column id
     *
     * @param reportId report id
     * @param userId owner user id
     * @param columnIds List of column ids
     * @return JSONArray of columns for given report, user and column id
     */
	
	public static JSONArray getColumnParams(Long reportId, Long userId, List<Long> columnIds) {
		// With explicit column ids the result includes hidden columns and ignores the user's saved
		// customisation, because the four-argument overload ties both behaviours to columnIds
		// being null.
		return getColumnParams(reportId, userId, columnIds, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
        /**
         * Walks each result table of the report, reads its column metadata and emits one JSON
         * object per column. Any exception is logged and swallowed, so on a failure the caller
         * receives the columns collected so far rather than an error.
         */
        public static JSONArray getColumnParams(Long reportId, Long userId, List<Long> columnIds, ADSResourceBundle rb) {
		DataObject columns,customColumns=null;
                JSONArray cols = new JSONArray();
		boolean onlyVisibleColumns, includeCustomColumnConfig;
                // One flag drives two behaviours. With no ids, hidden columns are skipped and
                // saved per-user overrides are read; with ids, neither happens.
                onlyVisibleColumns = includeCustomColumnConfig = columnIds == null;
		List tableList = AttributeHandler.getReportTables(reportId, true, true);
		try {
			if (includeCustomColumnConfig) {
				// Saved overrides are loaded once for this user and report. Each column later
				// looks up its own row in this in-memory DataObject instead of querying the
				// database again.
				Criteria reportCustomColumnsCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL);
				reportCustomColumnsCriteria = reportCustomColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", reportCustomColumnsCriteria);
			}
			// Tables are handled one per pass, so the output is grouped by table in the order that
			// AttributeHandler.getReportTables returns them.
			for (int i = 0; i < tableList.size(); i++) {
				Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.get(i), QueryConstants.EQUAL, false);
				// Explicit ids restrict by COLUMN_ID alone, so a listed column is returned even
				// when it belongs to another report that uses the same table. Without ids, the
				// rows are limited to this report's REPORT_ID.
				if (!onlyVisibleColumns) {
					reportColumnsCriteria = reportColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
				} else {
					reportColumnsCriteria = reportColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				}
				columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColumnsCriteria);
				if (!columns.isEmpty()) {
					Iterator iterator = columns.getRows("O365ReportColumnDetails");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						JSONObject columnParams = new JSONObject();
						// Hidden columns are dropped only in the visible-only mode. A caller that
						// asks for specific ids gets those columns even when IS_HIDDEN is set.
						if ((Boolean)row.get("IS_HIDDEN") && onlyVisibleColumns) {
							continue;
						}
						Long columnDataType = (Long)row.get("COLUMN_DATA_TYPE");
						// SIZE columns receive a placeholder resource key, so the column filter
						// field can show that values are entered in bytes.
						if(ColumnDataType.SIZE.getColumnDataType() == columnDataType.intValue()){
							columnParams.put("PLACEHOLDER_TEXT", "o365.reports.column_filter.search_in_bytes");
						}
						columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
						columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
						columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
                        // COLUMN_DISPLAY_NAME in the metadata table is a resource key, resolved
                        // here through the bundle passed in.
                        columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
						columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
						columnParams.put("MANDATORY", row.get("IS_MANDATORY"));
						Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL);
						// customColumns was already limited to this user and report, so matching
						// COLUMN_ID is enough to find the override row. In explicit-id mode
						// customColumns is null, so r is null and the defaults in the else branch
						// apply.
						Row r = customColumns == null ? null : customColumns.getRow("O365ReportCustomColumns", c);
						if(r != null) {
							// A null SORT_ASC means the user saved no sort for this column, so
							// SORT_TYPE is left out instead of being given a default direction.
							if(r.get("SORT_ASC") != null) {
								columnParams.put("SORT_TYPE", (boolean)r.get("SORT_ASC") ? "asc" : "desc");
							}
							columnParams.put("VISIBLE", r.get("IS_VISIBLE"));
							columnParams.put("INDEX", r.get("COLUMN_INDEX"));
						}else{
							// Without a saved override, the column's default visibility and
							// position from O365ReportColumnDetails are reported.
							columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
							columnParams.put("INDEX", row.get("COLUMN_INDEX"));
						}
						columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
						// The data type code is sent as a string, unlike the other numeric fields
						// put into columnParams.
						columnParams.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE").toString());
						cols.put(columnParams);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged at INFO level only, and the partly filled array below is still
			// returned.
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return cols;
	}
        
        /**
     * restore default visibility and arrangement of columns in a report for a given user
     * @param reportId Long report id 
     * @param userId Long user id
     */
    public static void restCustomizeColumn(Long reportId, Long userId) {
        // Deletes every saved O365ReportCustomColumns row of this user for the report. This
        // includes rows flagged IS_ATTRIB_SELECTED, which getLastSelectedAttributes reads.
        // Afterwards getColumnParams falls back to the column defaults.
        Criteria criteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
        DBUtil.deleteRows(criteria);
    }
    
     /**
     * saves custom configuration of columns for a report by a user
     *
     * @param reportId Long report id
     * @param userId Long user id
     * @param json JSONObject containing custom configurations
     * @return true if the values are saved, otherwise return false
     */
    public static boolean customizeColumns(Long reportId, Long userId, JSONObject json) {
        // All rows are prepared in memory and written with a single update after the loop. If any
        // entry lacks COLUMN_ID, VISIBLE or INDEX, the JSON getter throws before that update, so
        // nothing is saved and false is returned.
        try {
            JSONArray columns = json.getJSONArray("COLUMNS");
            Criteria customColumnCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            customColumnCriteria = customColumnCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            // Existing rows are loaded first, so addOrUpdateRow can merge into them and the final
            // update covers changed rows as well as new ones.
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", customColumnCriteria);
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                Long columnId = column.getLong("COLUMN_ID");
                Boolean visible = column.getBoolean("VISIBLE");
                Long columnIndex = column.getLong("INDEX");
                // The fresh row carries the key columns COLUMN_ID, REPORT_ID and USER_ID, which
                // identify the matching stored row for this user, report and column.
                Row columnToCustomize = new Row("O365ReportCustomColumns");
                columnToCustomize.set("COLUMN_ID", columnId);
                columnToCustomize.set("REPORT_ID", reportId);
                columnToCustomize.set("USER_ID", userId);
                columnToCustomize.set("IS_VISIBLE", visible);
                columnToCustomize.set("COLUMN_INDEX", columnIndex);
                // A SORT_TYPE of "asc" in any letter case stores true, any other text stores
                // false, and an absent key stores null, which getColumnParams reads as no saved
                // sort.
                if(column.has("SORT_TYPE") && column.get("SORT_TYPE") != null) {
            	columnToCustomize.set("SORT_ASC", column.optString("SORT_TYPE",null).equalsIgnoreCase("asc"));
                }
                else {
            	columnToCustomize.set("SORT_ASC", null);
                }
                // The row is only merged into the loaded DataObject here. Persistence happens
                // once, after every column in COLUMNS has been processed.
                DBUtil.addOrUpdateRow(customColumns, columnToCustomize);
            }
            // One update writes all merged rows. A failure here is caught below and also makes the
            // method return false.
            CommonUtil.getPersistence().update(customColumns);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            return false;
        }
        return true;
    }
    
    /**
     * get report generation details of the given component
     *
     * @param reportId report Id
     * @param accountId Account id
     * @return DataObject of generation details
     * @throws DataAccessException if an error occurs while fetching DataObject
     */
    private static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean isGraph, Long graphId) throws DataAccessException {
        // Defaults to full generations only, so incremental generation rows are never candidates
        // through this overload.
        return getReportGenDataObject(reportId, accountId, isGraph, graphId,true);
    }
    
    /**
     * get report generation details of the given component
     *
     * @param reportId report Id
     * @param accountId Account id
     * @param fullGeneration specify to fetch full generation details or not
     * @return DataObject of generation details
     * @throws DataAccessException if an error occurs while fetching DataObject
     */
    public static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean isGraph, Long graphId, boolean fullGeneration) throws DataAccessException {
        // Leaves parentAndSCR null, so the six-argument overload looks up the parent and sibling
        // reports itself.
        return getReportGenDataObject(reportId, accountId, isGraph, graphId, fullGeneration, null);
    }
    /**
     * get report generation details of the given component
     * @param reportId report Id
     * @param accountId Account id
     * @param fullGeneration specify to fetch full generation details or not
     * @param parentAndSCR holds the parentId and siblingChildrenReportIds
     * @return DataObject of generation details
     * @throws DataAccessException if an error occurs while fetching DataObject
     */
    private static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean isGraph, Long graphId, boolean fullGeneration, Long[] parentAndSCR) throws DataAccessException {
        // Collects the candidate generation rows for an account: successful rows of the report,
        // its parent and its siblings, narrowed by generation type and graph flags. The rows are
        // then sorted with the newest REPORT_GENERATION_ID first, so later getRow calls take the
        // newest match.
        DataObject genDetailsObj = null;
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if(parentAndSCR == null){
            // Reports that share data with a parent or siblings can reuse their successful
            // generations, so the id list is widened unless the caller already computed it.
            parentAndSCR = ReportHandler.getParentAndSiblingReports(reportId);
        }
        Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), parentAndSCR, QueryConstants.IN);
        enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
        //Validate sync type
        if(fullGeneration){
            // Full-generation mode keeps rows whose GENERATION_TYPE is 1 or null, so rows that
            // never recorded a type still qualify as full generations.
            Criteria fullSyncCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            fullSyncCrit = fullSyncCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), null, QueryConstants.EQUAL));
            enhCrit = enhCrit.and(fullSyncCrit);
        }else{
            // Incremental mode also admits this report's own rows whose status is none of SUCCESS,
            // Started or STOPPED, so a failed latest run of this report can be found. For example,
            // a sibling SUCCESS row and this report's failed row both qualify, but this report's
            // Started row does not.
            Row row = CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow("O365Reports");
            // Saved or derived reports are looked up in the proxy map by their parent's name,
            // falling back to their own REPORT_NAME when PARENT_REPORT_NAME is null.
            String reportName = (String) (row.get("PARENT_REPORT_NAME") == null ? row.get("REPORT_NAME") : row.get("PARENT_REPORT_NAME") );
            List val = new ArrayList();
            val.add(reportId);
            // A proxy report's non-terminal generations also count for this report, so its id
            // joins the list when the name has an entry in the map.
            if (ReportHandler.proxyReportMap.containsKey((reportName))) {
                val.add(ReportHandler.getProxyReportMap().get(reportName));
            }
            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), val.toArray(), QueryConstants.IN)
            		.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), new String[]{"SUCCESS", "Started", "STOPPED"}, QueryConstants.NOT_IN, false)));
        }
        criteria = criteria.and(enhCrit);
        // Reports with a TIME_PERIOD input, fetched for a table view, only see non-graph rows. In
        // every other case a row qualifies when its IS_GRAPH flag equals isGraph or when its
        // status is a success.
        if (hasUserDependentInput(reportId) && !isGraph) {
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL));
            if (isGraph) {
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, QueryConstants.EQUAL));
            }
        } else {
        	Criteria graphCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL);
        	graphCrit = graphCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            criteria = criteria.and(graphCrit);
        }
        // Sorting by REPORT_GENERATION_ID descending puts the newest generation first.
        // getReportGenRow relies on this order when it takes the first row matching its criteria.
        SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
        genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
        genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
        return genDetailsObj;
    }
    
    /**
     * fetch report generation details Row for specified component and user
     *
     * @param reportId Report Id
     * @param userId User Id
     * @param accntId Account Id
     * @param isGraph pass true for fetching generation details of the latest
     * graphical report record, else pass false for non-graphical report
     * @param graphId Graph Id, pass <b>null</b> if isGraph is false
     * @return Row containing generation details
     * @throws DataAccessException if an error occurs while fetching Row
     */
    public static Row getReportGenRow(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport) throws DataAccessException {
        // getPrevReport is passed twice, the second time as checkPrevAvailReport. Asking for a
        // previous report here therefore neither falls back to the default admin's row nor marks
        // ERROR_SHOWN.
        return getReportGenRow(reportId, userId, getPrevReport,getReportGenDataObject(reportId, accntId, isGraph, graphId), getPrevReport, false, isGraph);
    }
    
    /**
     * fetch latest report generation details for specified component and  user
     *
     * @param reportId Report Id
     * @param userId User Id
     * @param accntId Account id
     * @param isGraph pass true for fetching generation details of the latest
     * graphical report record, else pass false for non-graphical report
     * @param graphId Graph Id, pass <b>null</b> if isGraph is false
     * @param getPrevReport pass true for fetching generation details of the
     * previous successfully generated report record of that user
     * @return JSONObject containing generation details
     * @throws DataAccessException if an error occurs while fetching Row
     */
    public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport) throws DataAccessException {
        // Uses full generations only and lets the overload chain compute the parent and sibling
        // ids.
        return getReportGenDetails(reportId, userId, accntId, isGraph, graphId, getPrevReport, true);
    }
    
    /**
     * fetch latest report generation details for specified component and  user
     *
     * @param reportId Report Id
     * @param userId User Id
     * @param accntId Account id
     * @param isGraph pass true for fetching generation details of the latest
     * graphical report record, else pass false for non-graphical report
     * @param graphId Graph Id, pass <b>null</b> if isGraph is false
     * @param getPrevReport pass true for fetching generation details of the
     * previous successfully generated report record of that user
     * @param fullGeneration pass true for fetching generation details of the
     * full generation report record
     * @return JSONObject containing generation details
     * @throws DataAccessException if an error occurs while fetching Row
     */
    public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport, boolean fullGeneration) throws DataAccessException {
        // Leaves parentAndSCR null, so getReportGenDataObject derives it from the report id.
        return getReportGenDetails(reportId, userId, accntId, isGraph, graphId, getPrevReport, fullGeneration, null);
    }
    
    /**
     * fetch latest report generation details for specified component and user
     *
     * @param reportId Report Id
     * @param userId User Id
     * @param accntId Account id
     * @param isGraph pass true for fetching generation details of the latest
     * graphical report record, else pass false for non-graphical report
     * @param graphId Graph Id, pass <b>null</b> if isGraph is false
     * @param getPrevReport pass true for fetching generation details of the
     * previous successfully generated report record of that user
     * @param fullGeneration pass true for fetching generation details of the
     * full generation report record
     * @param parentAndSCR ParentId and SiblingChildrenIds
     * @return JSONObject containing generation details
     * @throws DataAccessException if an error occurs while fetching Row
     */
    public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport, boolean fullGeneration, Long[] parentAndSCR) throws DataAccessException {
        // considerChildReport false keeps child-report rows of GENERATION_TYPE 3 out of the
        // lookup.
        return getReportGenDetails(reportId, userId, accntId, isGraph, graphId, getPrevReport, fullGeneration, parentAndSCR, false);
    }
    
    /**
     * fetch latest report generation details for specified component and user
     * 
     * @param reportId Report Id
     * @param userId User Id
     * @param accntId Account id
     * @param isGraph pass true for fetching generation details of the latest
     * graphical report record, else pass false for non-graphical report
     * @param graphId Graph Id, pass <b>null</b> if isGraph is false
     * @param getPrevReport pass true for fetching generation details of the
     * previous successfully generated report record of that user
     * @param fullGeneration pass true for fetching generation details of the
     * full generation report record
     * @param parentAndSCR ParentId and SiblingChildrenIds
     * @param considerChildReport specify whether to fetch generation details of the child/parent report record
     * @return JSONObject containing generation details
     * @throws DataAccessException if an error occurs while fetching Row
     */
    public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport, boolean fullGeneration, Long[] parentAndSCR, boolean considerChildReport) throws DataAccessException {
        // Picks the generation row to show and reports whether older successful data exists. The
        // result stays empty when no generation rows exist or when none matches the user's
        // criteria.
        JSONObject repGenDetails = new JSONObject();
        try {
            DataObject genDetailsObj = getReportGenDataObject(reportId, accntId, isGraph, graphId, fullGeneration, parentAndSCR);
            if (!genDetailsObj.isEmpty()) {
                // checkPrevAvailReport is false here, so the default admin fallback and the
                // ERROR_SHOWN update in getReportGenRow may both take effect on this call.
                Row reportGenRow = getReportGenRow(reportId, userId, getPrevReport,genDetailsObj, false, considerChildReport, isGraph);
                if (reportGenRow != null) {
                    Long repGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                    repGenDetails.put("REPORT_GENERATION_ID", repGenId);
                    repGenDetails.put("REPORT_GENERATION_VERSION", reportGenRow.get("REPORT_GENERATION_VERSION"));
                    repGenDetails.put("GENERATION_TYPE", reportGenRow.get("GENERATION_TYPE"));
                    if (!"SUCCESS".equals(reportGenRow.get("STATUS"))) {
                        // When the chosen row did not succeed, the same DataObject is searched
                        // again for the newest successful row. The availability flag is set, so
                        // this second lookup writes nothing and never falls back to the admin's
                        // rows.
                        Row prevGenRow = getReportGenRow(reportId, userId, true,genDetailsObj, true, considerChildReport, isGraph);
                        if (prevGenRow != null) {
                            Long prevGenId = (Long) prevGenRow.get("REPORT_GENERATION_ID");
                            // True only when a successful row exists and differs from the chosen
                            // one. Example: chosen id 42 failed and success id 40 exists, so the
                            // value is true. With no successful row the key stays absent.
                            repGenDetails.putOpt("PREV_REPORT_AVAILABLE", repGenId != null && !repGenId.equals(prevGenId));
                        }
                    } else {
                        repGenDetails.putOpt("PREV_REPORT_AVAILABLE", false);
                    }
                }
            }
        } catch (JSONException e) {
        	// Only JSONException is caught here. DataAccessException from the lookups propagates
        	// to the caller, as the signature declares.
        	logger.log(Level.SEVERE, "REPORT_ID="+reportId+" Exception Message="+e.getMessage(), e);
        }
        return repGenDetails;
    }
    
    /**
     * fetch report generation details Row for specified component and user from
     * specified DataObject
     *
     * @param reportId report id
     * @param userId user id
     * @param getPrevReport pass true for fetching generation details of the
     * previous successfully generated report record of that user
     * @param genDetailsObj DataObject (O365ReportGenerationDetails) for
     * fetching Row
     * @return Row containing report generation details
     * @throws DataAccessException if error occurs while fetching Row
     */
    public static Row getReportGenRow(Long reportId, Long userId, boolean getPrevReport, DataObject genDetailsObj, boolean checkPrevAvailReport) throws DataAccessException {
        // Excludes child generations (considerChildReport false) and treats the lookup as a table
        // view (isGraph false).
        return getReportGenRow(reportId, userId, getPrevReport, genDetailsObj, checkPrevAvailReport, false, false);
    }
    
    /**
     * fetch report generation details Row for specified component and user from
     * specified DataObject
     * @param reportId report id
     * @param userId user id
     * @param getPrevReport pass true for fetching generation details of the previous successfully generated report record of that user
     * @param genDetailsObj DataObject (O365ReportGenerationDetails) for fetching Row
     * @param considerChildReport specify whether to fetch generation details of the current report record, or the parent/the sibling/children record
     * @return Row containing report generation details
     * @throws DataAccessException if error occurs while fetching Row
     */
    public static Row getReportGenRow(Long reportId, Long userId, boolean getPrevReport, DataObject genDetailsObj, boolean checkPrevAvailReport, boolean considerChildReport, boolean isGraph) throws DataAccessException {
        
        // This is the same TIME_PERIOD lookup as hasUserDependentInput. It decides whether a
        // generation belongs to one user or can be shared with everyone.
        Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL, false));
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
        query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
        DataObject dObj = CommonUtil.getPersistence().get(query);
        
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
        // Without a TIME_PERIOD input, or for graphs, any successful row qualifies as well as the
        // user's own rows, so users can share data that someone else generated.
        if (dObj.isEmpty() || isGraph) {
            criteria = criteria.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
        }
        if(!considerChildReport){
            // GENERATION_TYPE 3 rows are skipped unless considerChildReport is set, so ordinary
            // lookups never return them.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));
        }
        // The rows were sorted newest id first in getReportGenDataObject, so the match is taken
        // from that order.
        Row repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
        Long defaultUserId = null;
        if(repGenRow == null){
            // A user with no row of their own sees the default admin's generation. This does not
            // happen when a previous report, or its availability, is being checked.
            defaultUserId = RoleHandler.getDefaultAdminUserId();
            if(defaultUserId != userId && !getPrevReport && !checkPrevAvailReport){
                repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails",  new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), defaultUserId, QueryConstants.EQUAL));
            }
        }
        // When a previous report is wanted, or this error row has already been shown once, the
        // newest successful row replaces it if one exists.
        if (repGenRow != null && (getPrevReport || ((Boolean)repGenRow.get("ERROR_SHOWN")))) {
            criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
            Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
            // The first time a failed row reaches a non-default user outside an availability
            // check, ERROR_SHOWN is persisted. The next request then shows the last successful
            // data instead of the same error. Example: the first view shows the failure, and a
            // refresh shows the previous success.
            if(userId != defaultUserId && !(Boolean)repGenRow.get("ERROR_SHOWN") && !checkPrevAvailReport){
                repGenRow.set("ERROR_SHOWN", true);
                genDetailsObj.updateRow(repGenRow);
                CommonUtil.getPersistence().update(genDetailsObj);
            }

            // With no successful row in the DataObject, the error row is returned unchanged.
            if (successRow != null) {
                repGenRow = successRow;
            }
        }
        return repGenRow;
    }
    
    /**
     * Column metadata for one report. Most criteria builders in this class use it as the lookup
     * from COLUMN_ID to table, column and data type.
     */
    public static DataObject getReportColumnsDO(Long reportId) throws DataAccessException {
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
    }
    
    /**
     * Metadata for explicit column ids regardless of report. columnIds must be non-null because
     * toArray is called on it.
     */
    public static DataObject getReportColumnsDO(List columnIds) throws DataAccessException {
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
        return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
    }
    
    /**
     * Union of the report's own columns and the listed ids, so display columns that come from
     * joined reports can be resolved as well.
     */
    public static DataObject getReportColumnsDO(Long reportId, List columnIds) throws DataAccessException {
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        critC = critC.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        return CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", critC);
    }

    /**
     * This method is used to fetch business hours criteria
     *<pre>
     *
     *@param queryCriteria Criteria to extend
     *@param requestDetails Request details
     *@param columns Column details
     *@param isElasticsearch Whether the criteria is built for Elasticsearch
     *@return Returns criteria which is applied to the query
     *</pre>
     */
    public static Criteria getBusinessHoursCriteria(Criteria queryCriteria, JSONObject requestDetails, DataObject columns, boolean isElasticsearch)
    {
        try
        {
            // FILTER_COLUMN_ID is read as a String here, unlike getFilterCriteria, which reads it
            // as a long.
            String colId = (String) requestDetails.get("FILTER_COLUMN_ID");
            // The Elasticsearch path delegates to QueryUtil, and its result replaces queryCriteria
            // instead of being AND-ed onto it. getReportCriteria calls this method while its own
            // criteria is still null.
            if(isElasticsearch)
            {
                String filtTable = null;
                String filtCol = null;
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                // If several metadata rows matched, the last one read decides the table and column
                // used for the time comparison.
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                    Row filR = (Row) iterator.next();
                    filtTable = (String) filR.get("RESULT_TABLE_NAME");
                    filtCol = (String) filR.get("RESULT_COLUMN_NAME");
                }
                queryCriteria = QueryUtil.getBusinessHoursCriteria(requestDetails.getBoolean("IS_BUSINESS_HOURS"), new DBColumn(filtTable, filtCol), requestDetails.getLong("USER_ID"), true);
            }
            else
            {
                JSONObject businessHours;
                TimeZone tz;
                // Hours passed with the request carry their own TIME_ZONE; otherwise the user's
                // stored hours and display zone are used. A missing TIME_ZONE makes getTimeZone
                // throw, and the catch below then returns the incoming criteria unchanged.
                if(requestDetails.has("BUSINESS_HOURS"))
                {
                    businessHours = new JSONObject(requestDetails.get("BUSINESS_HOURS").toString());
                    tz = TimeZone.getTimeZone(businessHours.optString("TIME_ZONE", null));
                }
                else
                {
                    Long userId = requestDetails.getLong("USER_ID");
                    businessHours = BusinessHoursHandler.getBusinessHours(userId);
                    tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
                }
                JSONArray daysArray = businessHours.getJSONArray("DAYS");
                // DAYS holds 1-based indexes into TimeZoneHandler.days, and an entry of 0 leaves a
                // null slot. For [2, 3] the array holds TimeZoneHandler.days[1] and
                // TimeZoneHandler.days[2].
                String[] days = new String[daysArray.length()];
                for (int i = 0; i < daysArray.length(); i++)
                {
                    if (daysArray.getInt(i) != 0)
                    {
                        days[i] = TimeZoneHandler.days[daysArray.getInt(i) - 1];
                    }
                }

                String filtTable = null;
                String filtCol = null;
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                    Row filR = (Row) iterator.next();
                    filtTable = (String) filR.get("RESULT_TABLE_NAME");
                    filtCol = (String) filR.get("RESULT_COLUMN_NAME");
                }

                // The shift is the difference between the business-hours zone and the server
                // default zone, using the offsets now, daylight saving time included.
                TimeZone tt = TimeZone.getDefault();
                int rawOffset = tz.getOffset(System.currentTimeMillis());
                int srawOffset = tt.getOffset(System.currentTimeMillis());
                rawOffset = rawOffset - srawOffset;
                int hour = rawOffset / (60 * 60 * 1000);
                // The added minutes are hour*60 plus the minute remainder, which keeps the
                // offset's sign. For a +5:30 difference this gives 330, for -5:30 it gives -330.
                int minute = (((rawOffset / (60 * 1000)) % 60) + (hour * 60));

                // The stored timestamp is shifted into the business-hours zone before its weekday
                // name and time of day are compared. Days and hours are therefore judged in that
                // zone rather than the server's.
                Function time = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filtTable, filtCol), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
                time.setDataType("TIMESTAMP");
                Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[]{time});
                // TRIM removes padding around the name that NAME_OF_DAY returns, so it can be
                // compared with the names collected in days.
                Function trimedName = Column.createFunction("TRIM", new Object[]{nameOfDay});
                trimedName.setDataType("NCHAR");

                Time[] times = new Time[2];
                // FROM_TIME and TO_TIME are whole hours. A TO_TIME of 24 becomes 23:59:59 so the
                // range stays within one day. For example, FROM 9 and TO 18 give 09:00:00 to
                // 18:00:00.
                times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
                int toTime = businessHours.getInt("TO_TIME");
                if (toTime == 24)
                {
                    times[1] = new Time(23, 59, 59);
                }
                else
                {
                    times[1] = new Time(toTime, 0, 0);
                }
                // Casting the shifted timestamp to TIME drops the date part, so only the time of
                // day is compared with the range.
                Function castTime = Column.createFunction("CAST", new Object[]{time, new Function.ReservedParameter("TIME")});
                castTime.setDataType("TIME");
                // Inside business hours means a listed day AND a time between the bounds. Outside
                // means an unlisted day OR a time outside them, using comparator 15, the
                // not-between constant named in getDateCriteria.
                if(requestDetails.getBoolean("IS_BUSINESS_HOURS"))
                {
                    queryCriteria = DBUtil.andCriteria(queryCriteria, new Criteria(trimedName, days, QueryConstants.IN, false), new Criteria(castTime, times, QueryConstants.BETWEEN, false));
                }
                else
                {
                    Criteria dateCrit = new Criteria(trimedName, days, QueryConstants.NOT_IN, false);
                    dateCrit = dateCrit.or(new Criteria(castTime, times, 15, false));
                    queryCriteria = DBUtil.andCriteria(queryCriteria, dateCrit);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the criteria passed in is returned, so the report still
            // runs, only without the business-hours restriction.
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.FINE, "busiess criteria::" + queryCriteria + "\n Exception in busiess hours criteria :" + e.getMessage());
        }
        return queryCriteria;
    }

    /**
     * This method is used to fetch the criteria matching members of the given Groups
     *<pre>
     *
     *@param groupIds Group ids
     *@param queryConst Query Constant
     *@param accountId Current Account Id
     *@return Returns criteria which is applied to the query
     *</pre>
     */
    private static Criteria getMemberOfCriteria(ArrayList groupIds, int queryConst, Long accountId)
    {
        // Builds a test of O365Users.OBJECT_ID against a subquery of the member object ids of the
        // given groups. Returns null when building fails.
        Criteria criteria = null;
        try
        {
            Criteria groupMembersCrit = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN,false);

            // Membership rows belong to a generation of the GROUP_MEMBERS report. getPrevReport
            // true makes the lookup prefer the newest successful generation of the default admin.
            Row reportGenRow = getReportGenRow(ReportHandler.getReportId("GROUP_MEMBERS"), RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
            if (reportGenRow != null)
            {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                // Versioned generations tag member rows with GENERATION_ID, so rows from that
                // generation onward are used. Otherwise rows are tied through their HASH_ID to the
                // O365ObjectReportResult entries of that generation.
                if (reportGenRow.get("REPORT_GENERATION_VERSION") != null && reportGenId != null)
                {
                    groupMembersCrit = groupMembersCrit.and(Column.getColumn("O365GroupMembers", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
                }
                else if (reportGenId != null)
                {
                    SelectQuery objResultQuery = new SelectQueryImpl(Table.getTable("O365ObjectReportResult"));
                    objResultQuery.addSelectColumn(Column.getColumn("O365ObjectReportResult", "HASH_ID"));
                    objResultQuery.setCriteria(new Criteria(new Column("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
                    DerivedColumn dcObjectReportResult = new DerivedColumn("HASH_ID", objResultQuery);
                    groupMembersCrit = groupMembersCrit.and(Column.getColumn("O365GroupMembers", "HASH_ID"), dcObjectReportResult, QueryConstants.IN, false);
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
            // Deleted memberships are excluded whether or not a generation row was found above.
            groupMembersCrit = DBUtil.andCriteria(groupMembersCrit, new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(groupMembersCrit);
            DerivedColumn dc = new DerivedColumn("OBJECT_ID", query);

            // queryConst comes from the filter (8 or 9 in getFilterCriteria), so the same subquery
            // serves both the positive and the negated membership test.
            criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), dc, queryConst, false);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return criteria;
    }

    private static Criteria getInCriteria(String tableName , String columnName , ArrayList values , int queryConst) throws JSONException
    {
        // Builds one criterion that applies the filter's comparator to all selected keys at once.
        // getFilterCriteria calls this only with comparator 8 or 9.
        return new Criteria(Column.getColumn(tableName, columnName), values.toArray(), queryConst, false); 
    }

    /**
     * This method is used to fetch the filter criteria for the given reportId along with filter details and column details table
     *<pre>
     *
     *@param reportId
     *@param filterArray Filter details
     *@param columns Column details
     *@return Filter criteria
     *</pre>
     */
    public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        // Passes a null user and a null account, so the date and day helpers receive null as
        // userId and membership filters get no account.
        return getFilterCriteria(reportId, null, filterArray, columns);
    }

    /**
     * This method is used to fetch the filter criteria for the given reportId along with filter details and column details table
     *<pre>
     *
     *@param reportId
     *@param userId Current User Id
     *@param filterArray Filter details
     *@param columns Column details
     *@return Filter criteria
     *</pre>
     */
    public static Criteria getFilterCriteria(Long reportId, Long userId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        // Passes a null account; only group-membership filters use the account.
        return getFilterCriteria(reportId, userId, null, filterArray, columns);
    }

    /**
     * This method is used to fetch the filter criteria for the given reportId along with filter details and column details table
     *<pre>
     *
     *@param reportId
     *@param userId Current User Id
     *@param accountId Current Account Id
     *@param filterArray Filter details
     *@param columns Column details
     *@return Filter criteria
     *</pre>
     */
    public static Criteria getFilterCriteria(Long reportId, Long userId, Long accountId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        // Converts UI filter objects into one Criteria. Each filter resolves its column from
        // FILTER_COLUMN_ID, COLUMN_ID or an inline TABLE_NAME and COLUMN_NAME. It is then routed
        // by data type to a specialised builder or to the generic value path, and joined to the
        // running result by FILTER_CONDITION.
        boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);
        Criteria filterCrit = null;
        for (int i = 0; i < filterArray.length(); i++)
        {
            Criteria reverseFilter = null;
            boolean applyNegate = false;
            JSONObject filter = filterArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (filter != null)
            {
                Long colId = null;
                if (filter.has("FILTER_COLUMN_ID"))
                {
                    colId = filter.getLong("FILTER_COLUMN_ID");
                }
                else if (filter.has("COLUMN_ID"))
                {
                    colId = filter.getLong("COLUMN_ID");
                    // The id is written back under FILTER_COLUMN_ID, so the caller's filter object
                    // is changed in place.
                    filter.put("FILTER_COLUMN_ID", colId);
                }
                String filterTable = null;
                String filterCol = null;
                // 2000 is the type assumed when the column cannot be resolved. It also lies within
                // the 2000 to 2999 range that the empty-value handling below checks.
                Long dataType = 2000L;
                JSONObject extendedProperties = null;
                if (colId != null)
                {
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                    Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                    // When several metadata rows share the id, the last one read wins.
                    while (iterator.hasNext())
                    {
                        Row filR = (Row) iterator.next();
                        filterTable = (String) filR.get("RESULT_TABLE_NAME");
                        filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                        dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                        extendedProperties = filR.get("EXTENDED_PROPERTIES") != null? new JSONObject((String) filR.get("EXTENDED_PROPERTIES")) : null;
                    }
                }
                else
                {
                    // Filters without a column id carry their own table and column names. Their
                    // type stays 2000 unless COLUMN_TYPE is given.
                    filterTable = filter.optString("TABLE_NAME", null);
                    filterCol = filter.optString("COLUMN_NAME", null);
                    if (filter.has("COLUMN_TYPE"))
                    {
                        dataType = filter.getLong("COLUMN_TYPE");
                    }
                }
                ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
                if (!filter.has("FILTER_CRITERIA"))
                {
                    // Older callers send QUERY_CONSTANT, which is copied into FILTER_CRITERIA. A
                    // filter with neither key throws JSONException here.
                    filter.put("FILTER_CRITERIA", filter.getLong("QUERY_CONSTANT"));
                }
                // Date columns go through getDateCriteria when the filter has FILTER_DATE,
                // DATE_TIME, or a START_DATE and END_DATE pair whose START_DATE is a string of
                // digits. Other date filters fall through to the generic value path.
                if (ColumnDataType.getColumnDataType(dataType).isDateColumn() && (filter.has("FILTER_DATE") || filter.has("DATE_TIME") || (filter.has("START_DATE") && filter.has("END_DATE") && ((filter.get("START_DATE") instanceof String) && Pattern.compile("^[0-9]*$").matcher(filter.getString("START_DATE")).matches()))))
                {
                    // Whichever date source is found receives the comparator as CONSTANT. Relative
                    // periods are resolved to absolute times in UTC before the date criteria is
                    // built.
                    JSONObject dateArray = filter.has("FILTER_DATE") ? filter.getJSONObject("FILTER_DATE") : filter.has("DATE_TIME") ? filter.getJSONObject("DATE_TIME") : new JSONObject().put("START_DATE", filter.get("START_DATE")).put("END_DATE", filter.get("END_DATE"));
                    dateArray.put("CONSTANT", filter.get("FILTER_CRITERIA"));
                    com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateArray, TimeZone.getTimeZone("UTC"));
                    reverseFilter = getDateCriteria(columns, dateArray, colId, userId, isESCriteria);
                }
                else if (columnDataType.isDaysPseudoColumn())
                {
                    // Day-count columns are stored as dates or millis, so the count the user typed
                    // is converted to a time window by getDaysPseudoColumnCrit.
                    reverseFilter = getDaysPseudoColumnCrit(filterTable, filterCol, filter.getInt("FILTER_CRITERIA"), filter.get("FILTER_VALUE"), columnDataType, userId);
                }
                else if((ColumnDataType.getColumnDataType(filter.optInt("COLUMN_TYPE"))).isSelectObjectColumn() && (filter.getInt("FILTER_CRITERIA") == 8 || filter.getInt("FILTER_CRITERIA") == 9))
                {
                    if (!(filter.get("FILTER_VALUE") instanceof JSONArray))
                    {
                        // FILTER_VALUE may arrive as JSON text. It is parsed and stored back, so
                        // the reading code below always sees an array.
                        filter.put("FILTER_VALUE", JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()));
                    }
                    JSONArray filterVal = filter.getJSONArray("FILTER_VALUE");
                    ArrayList selectedPKs = new ArrayList();
                    for (int index = 0; index < filterVal.length(); index++)
                    {
                        selectedPKs.add(filterVal.getJSONObject(index).optString("PK", null));
                    }
                    // Each picker type maps to the key column that its PK refers to. Types not
                    // listed here leave reverseFilter null, so such a filter adds nothing to the
                    // result.
                    switch(ColumnDataType.getColumnDataType(filter.optInt("COLUMN_TYPE")))
                    {
                        case MNG_LIC_GROUPS_IN_QUERY :
                            reverseFilter = getMemberOfCriteria(selectedPKs, filter.getInt("FILTER_CRITERIA"), accountId);
                            break;
                        case MNG_LIC_UPN_IN_QUERY :
                            reverseFilter = getInCriteria("O365Users" , "OBJECT_ID" , selectedPKs , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case DOMAIN_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "O365_DOMAIN_ID" , selectedPKs , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case GROUP_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "GROUP_ID" , selectedPKs , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case CONTACT_IN_QUERY :
                        case TEAM_IN_QUERY :
                        case DEVICE_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "OBJECT_ID" , selectedPKs , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case PUBLIC_FOLDER_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "ENTRY_ID" , selectedPKs , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case SHAREPOINT_SITE_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "WEB_URL" , selectedPKs , filter.getInt("FILTER_CRITERIA"));
                            break;
                    }
                }
                else if ((filter.getInt("COLUMN_TYPE") >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && filter.getInt("COLUMN_TYPE") <= ColumnDataType.LICENSE_DETAILS_2.getColumnDataType()
                        && filter.get("FILTER_VALUE") != null && (filter.get("FILTER_VALUE") instanceof JSONArray || JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()) != null))
                {
                    if (!(filter.get("FILTER_VALUE") instanceof JSONArray))
                    {
                        filter.put("FILTER_VALUE", JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()));
                    }
                    reverseFilter = getLicenseCriteria(filter, filterTable, filterCol);
                }
                else if (columnDataType.equals(ColumnDataType.CLIENT) && filter.has("FILTER_VALUE"))
                {
                    // Client columns map the typed value to stored user-agent values through
                    // UserAgentUtil, which also receives the comparator and the index flag.
                    reverseFilter = UserAgentUtil.getUserAgentMappedValueCriteria(Column.getColumn(filterTable, filterCol), reverseFilter, (filter.get("FILTER_VALUE").toString()), filter.getInt("FILTER_CRITERIA"), isESCriteria);
                }
                else
                {
                    Object filterValue;
                    if (filter.has("FILTER_VALUE"))
                    {
                        // The literal text "null", in any case, means a null value. A missing
                        // FILTER_VALUE becomes an empty string.
                        filterValue = filter.get("FILTER_VALUE").toString().equalsIgnoreCase("null") ? null : filter.get("FILTER_VALUE");
                    }
                    else
                    {
                        filterValue = "";
                    }
                    int originalCriteriaType = filter.getInt("FILTER_CRITERIA");
                    Boolean includeNullValues = true;

                    // Comparator 16 becomes equality with the type's empty marker: "[]" for JSON
                    // array columns, "-" for other types from 2001 to 2999, null elsewhere, and
                    // "none" for the two MFA method types. Comparator 17 below does the same with
                    // inequality and also excludes null rows.
                    if (originalCriteriaType == 16)
                    {
                        originalCriteriaType = 0;
                        if (dataType > 2000 && dataType < 3000)
                        {
                            if (ColumnDataType.JSONArray == columnDataType)
                            {
                                filterValue = "[]";
                            }
                            else
                            {
                                filterValue = "-";
                            }
                        }
                        else
                        {
                            filterValue = null;
                        }
                        if (dataType == ColumnDataType.DEFAULT_MFA_METHOD.getColumnDataType() || dataType == ColumnDataType.USER_PREFERRED_METHOD.getColumnDataType())
                        {
                            filterValue = "none";
                        }
                    }
                    else if (originalCriteriaType == 17)
                    {
                        includeNullValues = false;
                        originalCriteriaType = 1;
                        if (dataType > 2000 && dataType < 3000)
                        {
                            if (ColumnDataType.JSONArray == columnDataType)
                            {
                                filterValue = "[]";
                            }
                            else
                            {
                                filterValue = "-";
                            }
                        }
                        else
                        {
                            filterValue = null;
                        }
                        if (dataType == ColumnDataType.DEFAULT_MFA_METHOD.getColumnDataType() || dataType == ColumnDataType.USER_PREFERRED_METHOD.getColumnDataType())
                        {
                            filterValue = "none";
                        }
                    }
                    else if (originalCriteriaType == 19)
                    {
                        // Comparator 19 is evaluated as 10 and the result is negated after the
                        // value criteria is built.
                        originalCriteriaType = 10;
                        applyNegate = true;
                    }
                    else if (filterValue != null && (originalCriteriaType == 8 || originalCriteriaType == 9))
                    {
                        // Multi-value text such as ["a","b"] loses its brackets and quotes, giving
                        // a,b, which case 8 below splits on commas.
                        filterValue = filterValue.toString().replace("[", "").replace("]", "").replace("\"", "");
                    }
                    else if ((filterValue == null || StringUtils.isEmpty(filterValue.toString())) && (dataType < 2000 || dataType >= 3000))
                    {
                        // Outside the 2000 to 2999 range an empty value means null, so the
                        // comparison targets rows with a missing value.
                        filterValue = null;
                    }

                    // Negated criteria types are evaluated through their positive form and negated afterwards
                    int modifiedCriteriaType = originalCriteriaType;
                    switch (originalCriteriaType)
                    {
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
                        default:
                            break;
                    }
                    Criteria modifiedValuesCriteria = null;
                    // The displayed value is translated back to stored values. One input can yield
                    // several values; each gets its own criterion, and those criteria are OR-ed
                    // together.
                    Object[] filVal = DataHandler.getReverseCustomData(dataType, filterValue, extendedProperties, modifiedCriteriaType, HDTAuthHandler.getDefaultADSResourceBundle(), isESCriteria);
                    for (int j = 0; j < filVal.length; j++)
                    {
                        int tempCriteria = modifiedCriteriaType;
                        boolean isEmptyValue = filVal[j] == null || ("").equalsIgnoreCase(filVal[j] + "");
                        // An empty value with comparator 2, 12, 10, 4 or 5 switches to equality,
                        // so it matches empty cells instead of matching everything.
                        if ((modifiedCriteriaType == 2 || modifiedCriteriaType == 12 || modifiedCriteriaType == 10 || modifiedCriteriaType == 4 || modifiedCriteriaType == 5) && isEmptyValue)
                        {
                            tempCriteria = 0;
                        }
                        switch (tempCriteria)
                        {
                            case 2:
                                if (isESCriteria)
                                {
                                    filVal[j] = MoreObjects.firstNonNull(filVal[j], "");
                                    break;
                                }
                                // Comparator 2 becomes a wildcard match by wrapping the value in
                                // asterisks. The Elasticsearch path keeps the raw value.
                                filVal[j] = "*" + MoreObjects.firstNonNull(filVal[j], "") + "*";
                                break;
                            case 8:
                                filVal[j] = MoreObjects.firstNonNull(filVal[j], "");
                                // Comparator 8 takes an array, so the comma-separated text becomes
                                // a String array here.
                                filVal[j] = filVal[j].toString().split(",");
                                break;
                        }
                        Criteria crit = null;
                        // ACCOUNT_SKU columns use CONTAINS for non-empty values, while
                        // ACCOUNT_SKU_1 columns always use CONTAINS, even when the value is empty.
                        if ((!isEmptyValue && Long.valueOf(ColumnDataType.ACCOUNT_SKU.getColumnDataType()).equals(dataType)) || (Long.valueOf(ColumnDataType.ACCOUNT_SKU_1.getColumnDataType()).equals(dataType)))
                        {
                            crit = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], QueryConstants.CONTAINS, false);
                        }
                        else
                        {
                            crit = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], tempCriteria, false);
                        }

                        if (isESCriteria && dataType >= 2300 && dataType < 2400)
                        {
                            // For Elasticsearch text columns typed 2300 to 2399, a MATCHES test on
                            // the same value is added as an alternative.
                            crit = DBUtil.orCriteria(new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], Operator.MATCHES.getOperator(), false), crit);
                        }
                        modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, crit);
                    }
                    if (modifiedValuesCriteria != null)
                    {
                        switch (originalCriteriaType)
                        {
                            // Negated comparators 1, 3, 9 and 13 invert the positive result.
                            // Unless the original comparator was 17, rows with a null column are
                            // also kept, so "not equal x" also returns rows that have no value.
                            case 1:
                            case 3:
                            case 9:
                            case 13:
                                reverseFilter = modifiedValuesCriteria.negate();
                                if (includeNullValues)
                                {
                                    reverseFilter = DBUtil.orCriteria(reverseFilter, new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.EQUAL));
                                }
                                break;
                            default:
                                reverseFilter = modifiedValuesCriteria;
                        }
                    }
                    if (applyNegate)
                    {
                        // Comparator 19 replaces the result with the negation of the positive
                        // criteria that comparator 10 produced.
                        reverseFilter = modifiedValuesCriteria.negate();
                    }
                }
                // The first filter always starts the result. Later filters are AND-ed for
                // FILTER_CONDITION 0 and OR-ed for 1; a later filter with any other or no
                // FILTER_CONDITION is not added. Joining runs left to right, so A, B (OR), C (AND)
                // gives (A OR B) AND C.
                if ((filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0) || filterCrit == null)
                {
                    filterCrit = DBUtil.andCriteria(filterCrit, reverseFilter);
                }
                else if (filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 1)
                {
                    filterCrit = DBUtil.orCriteria(filterCrit, reverseFilter);
                }
            }
        }
        return filterCrit;
    }

    /**
     * Turns a day count typed by the user into a time window on a column that stores a date or
     * millis. Returns null for any other column type.
     */
    public static Criteria getDaysPseudoColumnCrit(String tableName, String columnName, int queryCondition, Object value, ColumnDataType columnDataType, Long userId) {
        Criteria criteria = null;

        if (columnDataType == ColumnDataType.DAYS_TO_EXPIRE || columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS) {

            Operator operator = Operator.getOperator(queryCondition);
            Object filVal = null;
            if (operator == Operator.IS_EMPTY || operator == Operator.IS_NOT_EMPTY) {
                // compare against null: 0 = equal, 1 = not equal
                queryCondition = operator == Operator.IS_EMPTY ? 0 : 1;
            } else {
                // Operators other than the empty checks need a numeric day count; a non-numeric
                // value throws NumberFormatException.
                Long filterValue = Long.parseLong(value.toString());
                if (operator == Operator.LESS_THAN || operator == Operator.GREATER_EQUAL) {
                    // LESS_THAN and GREATER_EQUAL keep their operator and compare with now plus N
                    // days. For N = 5, fewer than 5 days becomes column < now + 5 days.
                    long startTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue);
                    filVal = columnDataType == ColumnDataType.DAYS_TO_EXPIRE ? TimeZoneHandler.getJVMTime(startTime, userId) : TimeZoneHandler.getJVMTimeMillis(startTime, userId);

                } else if (operator == Operator.LESS_EQUAL || operator == Operator.GREATER_THAN) {
                    // LESS_EQUAL and GREATER_THAN move to the next day boundary. "At most 5 days"
                    // becomes column < now + 6 days, and "more than 5" becomes column >= now + 6
                    // days.
                    queryCondition = operator == Operator.LESS_EQUAL ? Operator.LESS_THAN.getOperator() : Operator.GREATER_EQUAL.getOperator();
                    long endtime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue + 1);
                    filVal = columnDataType == ColumnDataType.DAYS_TO_EXPIRE ? TimeZoneHandler.getJVMTime(endtime, userId) : TimeZoneHandler.getJVMTimeMillis(endtime, userId);
                } else if (operator == Operator.EQUAL || operator == Operator.NOT_EQUAL) {
                    // EQUAL and NOT_EQUAL use the one-day window from now + N days to now + N + 1
                    // days, inside or outside it.
                    queryCondition = Operator.EQUAL == operator ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator();
                    long startTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue);
                    long endtime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue + 1);
                    // DAYS_TO_EXPIRE columns are compared with dates and
                    // DAYS_TO_EXPIRE_FROM_MILLIS columns with millisecond values, both converted
                    // for the user.
                    filVal = columnDataType == ColumnDataType.DAYS_TO_EXPIRE ? new Date[] {TimeZoneHandler.getJVMTime(startTime, userId), TimeZoneHandler.getJVMTime(endtime, userId)} : new Long[] {TimeZoneHandler.getJVMTimeMillis(startTime, userId), TimeZoneHandler.getJVMTimeMillis(endtime, userId)};
                }
            }
            // For IS_EMPTY and IS_NOT_EMPTY, filVal stays null, so this compares the column with
            // null.
            criteria = new Criteria(Column.getColumn(tableName, columnName), filVal, queryCondition);
            if (columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS) {
                // Millisecond columns also require a value in the future, so items already past
                // their time never match a day-count filter.
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), System.currentTimeMillis(), Operator.GREATER_THAN.getOperator()));
            }
        } else if (columnDataType == ColumnDataType.DAYS_SINCE_FROM_DATE) {
            // Day-since columns count back from now, so the operators flip. With N = 5: LESS_THAN
            // becomes column > now - 5 days, LESS_EQUAL becomes column > now - 6 days,
            // GREATER_THAN becomes column <= now - 6 days, and EQUAL becomes the range from now -
            // 6 days to now - 5 days.
            Operator operator = Operator.getOperator(queryCondition);
            Object filVal = null;
            if (operator == Operator.IS_EMPTY || operator == Operator.IS_NOT_EMPTY) {
                // compare against null: 0 = equal, 1 = not equal
                queryCondition = operator == Operator.IS_EMPTY ? 0 : 1;
            } else {
                Long filterValue = Long.parseLong(value.toString());
                if (operator == Operator.LESS_THAN || operator == Operator.GREATER_EQUAL) {
                    queryCondition = operator == Operator.LESS_THAN ? Operator.GREATER_THAN.getOperator() : Operator.LESS_EQUAL.getOperator();
                    long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue);
                    filVal = TimeZoneHandler.getJVMTime(startTime, userId);
                } else if (operator == Operator.LESS_EQUAL || operator == Operator.GREATER_THAN) {
                    queryCondition = operator == Operator.LESS_EQUAL ? Operator.GREATER_THAN.getOperator() : Operator.LESS_EQUAL.getOperator();
                    long endtime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue + 1);
                    filVal = TimeZoneHandler.getJVMTime(endtime, userId);
                } else if (operator == Operator.EQUAL || operator == Operator.NOT_EQUAL) {
                    queryCondition = operator == Operator.EQUAL ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator();
                    long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue);
                    long endtime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue + 1);
                    // The earlier time goes first, so the bounds of the range are in ascending
                    // order.
                    filVal = new Date[] {TimeZoneHandler.getJVMTime(endtime, userId), TimeZoneHandler.getJVMTime(startTime, userId)};
                }
            }
            criteria = new Criteria(Column.getColumn(tableName, columnName), filVal, queryCondition);
        }
        return criteria;
    }

    /**
     * Builds LIKE patterns over a text column that holds license data. Each entry's OBJECT_ID has
     * the form plan;license. For "P1;L1" the patterns check that L1 is followed by P1 in the text
     * and that this pair is not marked Disabled.
     */
    public static Criteria getLicenseCriteria(JSONObject filter, String tableName, String columnName) {
        JSONArray licenses = filter.get("FILTER_VALUE") instanceof JSONArray ? filter.getJSONArray("FILTER_VALUE") : JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString());
        // QUERY_CONSTANT is preferred over FILTER_CRITERIA, and both are compared as text below.
        String filterCriteria = filter.optString("QUERY_CONSTANT", filter.optString("FILTER_CRITERIA", null));
        Column licenseColumn = Column.getColumn(tableName, columnName);
        Criteria licenseCriteria = null;
        for (int index = 0; index < licenses.length(); index++) {
            // OBJECT_ID must contain a semicolon; without one, licenseDetail[1] is out of range.
            String[] licenseDetail = licenses.getJSONObject(index).optString("OBJECT_ID", null).split(";");
            // the license entry must be present (like) and not marked as disabled (not like)
            Criteria criteria = new Criteria(licenseColumn, "*" + licenseDetail[1] + "\":*\"" + licenseDetail[0] + "\":*}*", QueryConstants.LIKE, false);
            criteria = criteria.and(new Criteria(licenseColumn, "*" + licenseDetail[1] + "\":*\"" + licenseDetail[0] + "\":\"Disabled\"*}*", 3, false));
            // With comparator 25 or 26 the entries are OR-ed, otherwise AND-ed. Comparators 26 and
            // 27 then negate the joined result and also keep null rows. So for two licenses, 25
            // means either, 26 neither, 27 not both, and any other value both.
            if (licenseCriteria == null) {
                licenseCriteria = criteria;
            } else if (!filterCriteria.equalsIgnoreCase("25") && !filterCriteria.equalsIgnoreCase("26")) {
                licenseCriteria = licenseCriteria.and(criteria);
            } else {
                licenseCriteria = licenseCriteria.or(criteria);
            }
        }
        if ((filterCriteria.equalsIgnoreCase("26") || filterCriteria.equalsIgnoreCase("27")) && licenseCriteria != null) {
            licenseCriteria = licenseCriteria.negate();
            licenseCriteria = DBUtil.orCriteria(licenseCriteria, new Criteria(licenseColumn, null, QueryConstants.EQUAL));
        }
        return licenseCriteria;
    }

    /**
     * Takes the user from the current session credential, or null outside a session.
     */
    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId, boolean isElasticsearch) throws DataAccessException, JSONException, ParseException {
        if (AuthUtil.getUserCredential() != null) {
            return getDateCriteria(columns, dateObj, colId, AuthUtil.getUserCredential().getUserId(), isElasticsearch);
        }
        return getDateCriteria(columns, dateObj, colId, null, isElasticsearch);
    }

    /**
     * Builds a date condition for one column. The Elasticsearch branch compares the raw field with
     * converted bounds. The SQL branch shifts the stored value into the user's zone with DATEADD,
     * then compares it with a range or a single day.
     */
    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId, Long userId, boolean isElasticSearch) throws DataAccessException, JSONException, ParseException {
        Criteria dateCrit = null;
        if (isElasticSearch) {
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
            // The column id must be present in columns; otherwise filR is null and the next line
            // throws.
            Row filR = columns.getRow("O365ReportColumnDetails", cf);
            String searchTable = (String) filR.get("RESULT_TABLE_NAME");
            String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
            Long dataType = (Long) filR.get("COLUMN_DATA_TYPE");
            Operator operator = Operator.BETWEEN;
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
            // CONSTANT holds an Operator code; BETWEEN is the default when it is absent.
            if (dateObj.has("CONSTANT")) {
                operator = Operator.getOperator(Integer.parseInt(dateObj.get("CONSTANT").toString()));
            }
            Object filterValue;
            // Greater-than and less-or-equal filters compare against END_DATE, less-than and
            // greater-or-equal filters against START_DATE, so the bounds of the chosen range are used.
            if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.LESS_EQUAL)) {
                // GMT columns store UTC, so their bounds are taken as UTC dates. Other columns
                // convert the bounds for the user.
                if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                    filterValue = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"), true);
                } else {
                    filterValue = TimeZoneHandler.getESTime(dateObj.getLong("END_DATE"), userId);
                }
            } else if (operator.equals(Operator.LESS_THAN) || operator.equals(Operator.GREATER_EQUAL)) {
                if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                    filterValue = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"), true);
                } else {
                    filterValue = TimeZoneHandler.getESTime(dateObj.getLong("START_DATE"), userId);
                }
            } else {
                if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                    filterValue = new Date[] {TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"), true), TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"), true)};
                } else {
                    filterValue = new Date[] {TimeZoneHandler.getESTime(dateObj.getLong("START_DATE"), userId), TimeZoneHandler.getESTime(dateObj.getLong("END_DATE"), userId)};
                }
                // A range can only be inside or outside. NOT_EQUAL and NOT_BETWEEN mean outside,
                // and every other operator means inside.
                operator = operator.equals(Operator.NOT_EQUAL) || operator.equals(Operator.NOT_BETWEEN) ? Operator.NOT_BETWEEN : Operator.BETWEEN;
            }
            return new Criteria(Column.getColumn(searchTable, searchCol), filterValue, operator.getOperator());
        } else {
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
            String searchTable = "";
            String searchCol = "";
            Long dataType = 2000L;
            Iterator it = columns.getRows("O365ReportColumnDetails", cf);
            // Defaults apply when no metadata row matches; otherwise the last match wins.
            while (it.hasNext()) {
                Row filR = (Row) it.next();
                searchTable = (String) filR.get("RESULT_TABLE_NAME");
                searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                dataType = (Long) filR.get("COLUMN_DATA_TYPE");
            }
            // 0 = equal, 1 = not equal, 14 = between, 15 = not between
            int constant = 14;
            if (dateObj.has("CONSTANT")) {
                constant = Integer.parseInt(dateObj.get("CONSTANT").toString());
            }
            // The shift is the user's zone offset minus the server's, using raw offsets without
            // daylight saving. GMT columns use only the negative of the server offset. A +5:30
            // user on a UTC server gives 330 minutes; a GMT column on a +2:00 server gives -120.
            TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
            TimeZone tt = TimeZone.getDefault();
            int rawOffset = tz.getRawOffset();
            int srawOffset = tt.getRawOffset();
            if (dataType.longValue() == ColumnDataType.GMT_DATE.getColumnDataType() || dataType.longValue() == ColumnDataType.GMT_DATETIME_UTC_STRING.getColumnDataType() || (dataType.longValue() == ColumnDataType.GMT_DATE_FUTURE.getColumnDataType())) {
                rawOffset = -srawOffset;
            } else {
                rawOffset = rawOffset - srawOffset;
            }
            int hour = rawOffset / (60 * 60 * 1000);
            // Integer division keeps the sign on both parts, so -5:30 gives hour -5 and min -30,
            // for a total of -330.
            int min = rawOffset / (60 * 1000) % 60;
            int minute = min + (hour * 60);
            Function dateInTZ = Column.createFunction("DATEADD", new Object[] {Column.getColumn(searchTable, searchCol), new Function.ReservedParameter(minute + ""), new Function.ReservedParameter("minute")});//NO I18N
            dateInTZ.setDataType("TIMESTAMP");

            dateInTZ.setDataType("TIMESTAMP");
            // START_DATE must be a millisecond value, which TimeZoneHandler.getUTCDate converts to
            // a Date.
            Date startDate = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"));
            // A range is used for constants 14 and 15, and for 0 and 1 when END_DATE differs from
            // START_DATE; then 0 becomes 14 and 1 becomes 15. When the dates are equal and the
            // constant is 0, the shifted value is cast to DATE and compared with the start day.
            if (dateObj.has("END_DATE") && (constant == 14 || constant == 15 || (constant == 0 || constant == 1) && !dateObj.get("START_DATE").equals(dateObj.get("END_DATE")))) {
                if (constant == 0) {
                    constant = 14;
                } else if (constant == 1) {
                    constant = 15;
                }
                Date endDate = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"));
                dateCrit = new Criteria(dateInTZ, new Date[] {startDate, endDate}, constant);
            } else {
                if (constant == 14 || constant == 15) {
                    // Without a usable END_DATE, a between request falls back to equality with the
                    // start day.
                    constant = 0;
                }
                Function castAsDate = Column.createFunction("CAST", new Object[] {dateInTZ, new Function.ReservedParameter("DATE")});//NO I18N
                castAsDate.setDataType("DATE");
                dateCrit = new Criteria(castAsDate, startDate, constant);
            }

            return dateCrit;
        }
    }

    /**
     * Turns DB filter components into criteria. COUNT and plain column components go into
     * filterCrit, joined by FILTER_CONDITION. EMPTY, DUPLICATE, STALE_LICENSES, UPN_GROUP_FILTER,
     * CSV_FILTER and LICENSES components go into attrSelCriteria. The two parts are AND-ed at the
     * end.
     */
    public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns, ReportQuery query, Long accID) throws Exception {
        Criteria filterCrit = null;

        Criteria attrSelCriteria = null;

        // Display zone returned for a null user. It is compared below with the server zone to
        // shift time-period columns.
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(null).getTimeZone();

        TimeZone tt = TimeZone.getDefault();

        for (int i = 0; i < filterArray.length(); i++) {
            JSONObject filter = filterArray.getJSONObject(i);

            String filterTable = "";
            String filterCol = "";

            int filterColType = 2000;

            // EMPTY: COLUMN_ID holds a JSON array as text. Each column is tested for null, or also
            // for an empty string on non-date columns. COMPONENT_CHOICE OR joins the tests with
            // OR, any other choice with AND. For [5, 7] with AND: (c5 empty) AND (c7 empty).
            if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")) {
                if (filter.has("COLUMN_ID")) {
                    String colidList = filter.get("COLUMN_ID").toString();
                    // Whitespace is stripped so that text such as "[5, 7]" parses cleanly as a
                    // JSON array.
                    colidList = colidList.replaceAll("\\s", "");
                    JSONArray colids = new JSONArray(colidList);

                    Criteria c = null;

                    for (int k = 0; k < colids.length(); k++) {

                        Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colids.getLong(k), QueryConstants.EQUAL);

                        Iterator it = columns.getRows("O365ReportColumnDetails", cf);

                        while (it.hasNext()) {
                            Row filR = (Row) it.next();

                            filterTable = (String) filR.get("RESULT_TABLE_NAME");
                            filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                            Long filterColDataType = (Long) filR.get("COLUMN_DATA_TYPE");

                            // EQUAL is used with null and "" here to build the "value
                            // is empty" test.
                            Criteria nullChecker = new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.EQUAL);

                            if (!ColumnDataType.getColumnDataType(filterColDataType).isDateColumn()) {
                                nullChecker = nullChecker.or(new Criteria(Column.getColumn(filterTable, filterCol), "", QueryConstants.EQUAL));
                            }

                            // COMPONENT_CHOICE is required here; optString returns null when it is
                            // missing.
                            if (filter.optString("COMPONENT_CHOICE", null).equalsIgnoreCase("OR")) {
                                c = DBUtil.orCriteria(c, nullChecker);
                            } else {
                                c = DBUtil.andCriteria(c, nullChecker);
                            }
                        }
                    }
                    attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, c);
                }
            } else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {

                if (filter.has("COLUMN_ID")) {
                    Long colId = filter.getLong("COLUMN_ID");
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);

                    // The column id must be in columns; otherwise filR is null.
                    Row filR = columns.getRow("O365ReportColumnDetails", cf);

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    Long filterColDataType = (Long) filR.get("COLUMN_DATA_TYPE");

                    Criteria notNull = new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.NOT_EQUAL);

                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable(filterTable));
                    subQuery.addSelectColumn(Column.getColumn(filterTable, filterCol));

                    Criteria subQueryCriteria = new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.NOT_EQUAL);

                    if (!ColumnDataType.getColumnDataType(filterColDataType).isDateColumn()) {
                        subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, filterCol), "", QueryConstants.NOT_EQUAL));
                        notNull = notNull.and(new Criteria(Column.getColumn(filterTable, filterCol), "", QueryConstants.NOT_EQUAL));
                    }

                    // The subquery is limited to the filter's O365_ACCOUNT_ID and to rows that are
                    // not deleted, so duplicates are counted among live rows of that account only.
                    subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, "O365_ACCOUNT_ID"), filter.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                    subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, "IS_DELETED"), false, QueryConstants.EQUAL));

                    subQuery.setCriteria(subQueryCriteria);

                    Column col = new Column(filterTable, filterCol).count();

                    List groupList = new ArrayList();
                    groupList.add(new Column(filterTable, filterCol));

                    // HAVING COUNT(col) with GREATER_THAN against 1 keeps the values that occur more
                    // than once, for example a value present in 3 rows.
                    GroupByClause gr = new GroupByClause(groupList, new Criteria(col, 1, QueryConstants.GREATER_THAN));

                    subQuery.setGroupByClause(gr);

                    DerivedColumn column = new DerivedColumn("ColList", subQuery);

                    // The outer column must be IN the duplicate values and must itself be
                    // non-empty.
                    attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, new Criteria(new Column(filterTable, filterCol), column, QueryConstants.IN, false));
                    attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, notNull);
                }
            } else if(filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("STALE_LICENSES")) {
            	
            	// STALE_LICENSES: FILTER_VALUE is a day count and the cutoff is now minus that
            	// many days. With 30, activity before 30 days ago counts as stale.
            	Long inactiveForDays = filter.getLong("FILTER_VALUE");
            	
            	Timestamp lastActivityDate = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(inactiveForDays));
                filterTable = "O365OfficeUserLastActivity";
                
                boolean isColSelected = false;
                boolean excludeUnlicensed = filter.optBoolean("EXCLUDE_UNLICENSED_USERS", true);
                boolean matchAll = filter.optBoolean("MATCH_ALL", false);
                JSONObject serviceLicenseSelection = ReportHandler.getServiceSelection();
                
                JSONArray filterColumns;
                
                // Columns chosen in the filter are plain names. Otherwise every service column
                // from the selection is used, read from its SERVER_VALUE.
                if(filter.has("FILTER_COLUMNS") && filter.getJSONArray("FILTER_COLUMNS").length() > 0) {
                	filterColumns = filter.getJSONArray("FILTER_COLUMNS");
                	isColSelected = true;
                }
                else {
                	filterColumns = serviceLicenseSelection.getJSONArray("FILTER_COLUMNS_SELECTION");
                }
                
                JSONObject filterColsVsHasCols = serviceLicenseSelection.getJSONObject("FILTER_COLUMN_VS_HAS_COLUMN");
                
                for(int index = 0; index < filterColumns.length(); index++) {
                	
                	String filterColumn = isColSelected ? filterColumns.optString(index, null) : filterColumns.getJSONObject(index).optString("SERVER_VALUE", null);
                	
                	// Each activity column is compared with the cutoff through comparator 6, or is
                	// null when the service was never used.
                	Criteria crit = new Criteria(Column.getColumn(filterTable, filterColumn), lastActivityDate, 6);
                	
                	crit = crit.or(Column.getColumn(filterTable, filterColumn), null, QueryConstants.EQUAL);
                	            	
                	// When unlicensed users are excluded (the default), the service's has-license
                	// column, looked up in FILTER_COLUMN_VS_HAS_COLUMN, must be true.
                	if(excludeUnlicensed) {
                		
                		crit = crit.and(Column.getColumn(filterTable, filterColsVsHasCols.optString(filterColumn, null)), true, QueryConstants.EQUAL);
                	}
                	
                	// MATCH_ALL requires every listed service column to be stale (AND); otherwise
                	// any one column suffices (OR).
                	if(matchAll) {
                		attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, crit);
                	}
                	else {
                		attrSelCriteria = DBUtil.orCriteria(attrSelCriteria, crit);
                	}
                }
                
            } else if(filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("UPN_GROUP_FILTER")) {
            	
            	// UPN_GROUP_FILTER: each object entry names a TARGET_TYPE and its selected
            	// OBJECT_IDS. Entries with values become domain, UPN or group criteria, and these
            	// are AND-ed together.
            	JSONArray columnIds = filter.getJSONArray("COLUMN_IDS");
            	JSONArray objects = filter.getJSONArray("OBJECTS");
            	
            	Criteria crit = null;
            	
            	for(int index = 0; index < objects.length(); index++) {
            		JSONObject obj = objects.getJSONObject(index);
            		
            		JSONArray values = obj.getJSONArray("OBJECT_IDS");
            		String targetType = obj.optString("TARGET_TYPE", null);
            		
                    JSONArray allDomains = null;
            		
                    // The account's domains allow getUPNFilter to exclude the unselected domains.
                    // Without O365_ACCOUNT_ID it matches the selection directly.
                    if(filter.has("O365_ACCOUNT_ID")) {                        
                        allDomains = Office365Handler.getAccountDomainNames(filter.getLong("O365_ACCOUNT_ID"), null, true);
                    }

            		if(values.length() > 0) {
            			if(filter.has("COMPONENT_NAME_VS_COLUMN_ID")) {
            				JSONObject componentNameVsColumnId = filter.getJSONObject("COMPONENT_NAME_VS_COLUMN_ID");	
            				
            				// When the target type is a key of COMPONENT_NAME_VS_COLUMN_ID, the
            				// columns become every mapped id whose component name starts with the
            				// target type. The replaced list stays in effect for later objects.
            				if(componentNameVsColumnId.has(targetType)) {
            					
            					columnIds = new JSONArray();
            					
            					for(String componentName : componentNameVsColumnId.keySet()) {
            						
            						if(componentName.startsWith(targetType)) {
            							columnIds.put(componentNameVsColumnId.getLong(componentName));
            						}
            					}
            				}
            			}
            			
            			if(targetType.equalsIgnoreCase("UPN_FILTER")) {
                            // UPN_FILTER passes isDomain false, so domains are matched with an "@"
                            // prefix. DOMAIN_FILTER passes true and also excludes the value
                            // Others.
                            Criteria upnCriteria = getUPNFilter(values, columnIds, columns, !targetType.contains("UPN_FILTER"), allDomains, query);
                            
    	            		crit = DBUtil.andCriteria(upnCriteria, crit);
            			}
            			else if(targetType.equalsIgnoreCase("DOMAIN_FILTER")) {
                            Criteria upnCriteria = getUPNFilter(values, columnIds, columns, !targetType.contains("UPN_FILTER"), allDomains, query, "Others");
                            
    	            		crit = DBUtil.andCriteria(upnCriteria, crit);
            			}
            			
            			else {
            				
            				// Any other target type is a group filter. A missing
            				// EXCLUDE_NESTED_GROUPS reads as false, so nested members are
            				// included.
            				Criteria groupCriteria = getGroupCriteria(values, columnIds, columns, targetType, filter.optBoolean("EXCLUDE_NESTED_GROUPS"), query, accID);
            				
            				crit = DBUtil.andCriteria(groupCriteria, crit);
            			}
            		}
            	}
            	attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, crit);
            } else if (filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("CSV_FILTER")) {
                // CSV_FILTER: a template of filter queries is filled from each stored CSV row and
                // evaluated with the pattern through formCriteria. SELECTED_CSV_ROW_OPERATION 1
                // (the default) ORs the rows; any other value ANDs them.
                JSONObject dbFilterCrits = filter.getJSONObject("DB_FILTER_CRITERIA");

                Long csvInputId = filter.getJSONObject("DB_FILTER_VALUES").getLong("CSV_INPUT_ID");

                Criteria csvCrit = null;

                String pattern = dbFilterCrits.optString("CRITERIA_PATTERN", null);

                JSONArray filterQueryArrayObj = dbFilterCrits.getJSONArray("FILTER_QUERY_ARRAY");

                int rowOperation = dbFilterCrits.optInt("SELECTED_CSV_ROW_OPERATION", 1);

                DataObject O365CSVInputForReportDO = CommonUtil.getPersistenceLite().get("O365CSVInputValuesForUserReport", new Criteria(new Column("O365CSVInputValuesForUserReport", "CSV_INPUT_ID"), csvInputId, QueryConstants.EQUAL));

                Iterator itr = O365CSVInputForReportDO.getRows("O365CSVInputValuesForUserReport");

                while (itr.hasNext()) {
                    Row csvInputValueRow = (Row) itr.next();

                    // The template is copied for each row, because the loop below writes
                    // FILTER_VALUE into its objects.
                    JSONArray filterQueryArray = new JSONArray(filterQueryArrayObj.toString());

                    for (int k = 0; k < filterQueryArray.length(); k++) {
                        JSONObject filterQuery = filterQueryArray.getJSONObject(k);

                        Long dataType = filterQuery.getLong("COLUMN_TYPE");

                        Object filterValue = csvInputValueRow.get(filterQuery.optString("COLUMN_NAME", null));

                        // Non-empty cells are HTML-unescaped. Empty cells of types from NCHAR up
                        // to BOOLEAN become the empty marker "-" with constant 0, and other empty
                        // cells drop FILTER_VALUE.
                        if(filterValue != null && !StringUtils.isEmpty(filterValue.toString())) {
                            filterQuery.put("FILTER_VALUE", StringEscapeUtils.unescapeHtml4(filterValue.toString()));
                        } else if(dataType >= Long.valueOf(ColumnDataType.NCHAR.getColumnDataType()) && dataType < Long.valueOf(ColumnDataType.BOOLEAN.getColumnDataType())) {
                            filterQuery.put("FILTER_VALUE", "-");
                            filterQuery.put("QUERY_CONSTANT", 0);
                        } else {
                            filterQuery.remove("FILTER_VALUE");
                        } 
                    }

                    if(rowOperation == 1) {
                        csvCrit = DBUtil.orCriteria(csvCrit, formCriteria(reportId, filterQueryArray, columns, pattern));
                    } else {
                        csvCrit = DBUtil.andCriteria(csvCrit, formCriteria(reportId, filterQueryArray, columns, pattern));
                    }
                }
                attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, csvCrit);
            } else if (filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")) {
                Criteria countCriteria = null;
                // COUNT: COLUMN_ID may be an array or JSON text. Each listed column yields one
                // comparison, and the columns are OR-ed.
                JSONArray colids = filter.get("COLUMN_ID") instanceof JSONArray ? new JSONArray(filter.get("COLUMN_ID").toString()) : JSONUtil.parseToJSONArray(filter.get("COLUMN_ID").toString());

                for (int itr = 0; itr < colids.length(); itr++) {

                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colids.getLong(itr), QueryConstants.EQUAL);

                    Iterator it = columns.getRows("O365ReportColumnDetails", cf);

                    while (it.hasNext()) {
                        Row filR = (Row) it.next();

                        filterTable = (String) filR.get("RESULT_TABLE_NAME");
                        filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                        filterColType = ((Long) filR.get("COLUMN_DATA_TYPE")).intValue();

                        // JSONObject.NULL is turned into a Java null, so the null checks below
                        // work.
                        Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : filter.opt("FILTER_VALUE");

                        ColumnDataType columnDataType = ColumnDataType.getColumnDataType(filterColType);

                        // The number is converted by type: codes from 4000 up become the date N
                        // days ago, DAYS_SINCE_FROM_DATE becomes N + 1 days ago, DAYS_TO_EXPIRE
                        // becomes N days ahead, and millisecond expiry becomes the range from now
                        // to now + N days.
                        if(filterColType >= 4000 && filVal != null) {
                            filVal = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString())));
                        } else if(columnDataType == ColumnDataType.DAYS_SINCE_FROM_DATE && filVal != null) {
                            filVal = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString()) + 1));
                        } else if(columnDataType == ColumnDataType.DAYS_TO_EXPIRE && filVal != null) {
                            filVal = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString())));
                        } else if(columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS && filVal != null) {
                            long currentTimeMillis = System.currentTimeMillis();

                            filVal = new Long[]{currentTimeMillis, currentTimeMillis + TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString()))};
                        } else if(filVal != null) {
                            // Other numbers may arrive as decimal text and are truncated, so "3.9"
                            // becomes 3.
                            filVal = Double.valueOf(filVal.toString()).longValue();
                        }

                        int filCriteria;

                        // LESS_THAN and WITHIN component names use comparator 6, or 14 with the
                        // millisecond range. Every other name uses 4.
                        if(filter.optString("COMPONENT_NAME").equalsIgnoreCase("LESS_THAN_NULL_EXCLUDED") || filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN_NULL_EXCLUDED") ||filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN") || filter.optString("COMPONENT_NAME").equalsIgnoreCase("LESS_THAN")) {
                            filCriteria = (columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS) ? 14 : 6;
                        } else {
                            filCriteria = 4;
                        }

                        if(filVal == null) {
                            // A null value switches to equality, which matches rows where the
                            // column is null.
                            filCriteria = 0;
                        }

                        countCriteria = DBUtil.orCriteria(countCriteria, new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false));
                    }
                }
                boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
                // FILTER_CONDITION 0 joins with AND, and any other or missing value joins with OR.
                Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0 && !ishiddenFilter;
                filterCrit = DBUtil.combineCriteria(isAnd ? " AND " : " OR ", filterCrit, countCriteria);
            } else if (!filter.has("COMPONENT_TYPE") || !filter.optString("COMPONENT_TYPE").equalsIgnoreCase("AD_DOMAIN_SELECTION")) {
                Long colId = filter.getLong("COLUMN_ID");
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);

                Iterator it = columns.getRows("O365ReportColumnDetails", cf);

                while (it.hasNext()) {
                    Row filR = (Row) it.next();

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    filterColType = ((Long) filR.get("COLUMN_DATA_TYPE")).intValue();
                }
                
                if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("LICENSES")) {

                    // The choice All is treated as Enabled.
                    if(filter.optString("COMPONENT_CHOICE", null).equalsIgnoreCase("All"))
                    {
                        filter.put("COMPONENT_CHOICE", "Enabled");
                    }

                    // With choice Enabled and no services, nothing is added. Otherwise every
                    // service entry adds a CONTAINS test, OR-ed into attrSelCriteria.
                    if(!filter.optString("COMPONENT_CHOICE", null).equalsIgnoreCase("Enabled") || ((filter.has("SERVICES") && new JSONArray(filter.optString("SERVICES", null)).length() > 0)) ) {

                        JSONArray services = new JSONArray();
                        if (filter.has("SERVICES") && new JSONArray(filter.optString("SERVICES", null)).length() > 0) {
                            String serviceList = filter.get("SERVICES").toString();
                            serviceList = serviceList.replaceAll("\\s", "");
                            services = new JSONArray(serviceList);
                        } else {

                            // When no services are given, all selectable licenses for the report
                            // are fetched. Their PKs are used unless the response carries eSTATUS.
                            JSONObject reqDetails = new JSONObject();
                            reqDetails.put("SORT_TYPE", true);
                            reqDetails.put("FETCH_ALL", true);
                            reqDetails.put("REPORT_ID", reportId);

                            JSONObject servList = ReportHandler.getSelectLicenses(reqDetails);

                            if (!servList.has("eSTATUS")) {

                                JSONArray sList = new JSONArray(servList.optString("DATA", null));
                                JSONArray serviceLicense = new JSONArray();
                                for (int k = 0; k < sList.length(); k++) {
                                    serviceLicense.put(sList.getJSONObject(k).optString("PK", null));
                                }
                                services = serviceLicense;
                            }

                        }

                        for (int k = 0; k < services.length(); k++) {
                            // Entries have the form plan;license. For "P1;L1" with choice
                            // Disabled, the column must contain a fragment with CapabilityStatus
                            // Disabled, LicenseName L1 and ServicePlanName P1.
                            String [] licenseName = services.optString(k, null).split(";");
                            attrSelCriteria = DBUtil.orCriteria(attrSelCriteria, new Criteria(Column.getColumn(filterTable, filterCol), "\"CapabilityStatus\":\"" + filter.optString("COMPONENT_CHOICE", null) + "\",\"LicenseName\":\"" + licenseName[1] + "\",\"ServicePlanName\":\"" + licenseName[0] + "\"", QueryConstants.CONTAINS));
                        }
                    }
                } else {
                    // The generic case uses FILTER_CRITERIA, defaulting to 0.
                    int filCriteria = filter.optInt("FILTER_CRITERIA", 0);

                    Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : filter.opt("FILTER_VALUE");

                    if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                        // DB_TIME_PERIOD: FILTER_VALUE is JSON text with START_DATE and END_DATE
                        // in millis. Missing bounds default to the last 30 days (2592000000 ms) up
                        // to now.
                        JSONObject dateObject = new JSONObject(filter.optString("FILTER_VALUE", "{}"));

                        boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);

                        if(isESCriteria && (filterColType == ColumnDataType.GMT_DATE.getColumnDataType() || filterColType == ColumnDataType.GMT_DATETIME_UTC_STRING.getColumnDataType() || filterColType == ColumnDataType.GMT_DATE_FUTURE.getColumnDataType())) {
                            // Elasticsearch GMT columns already hold UTC, so the bounds are taken
                            // as given instead of being converted.
                            dateObject.put("IS_UTC", true);
                        }

                        Date startDate = dateObject.optBoolean("IS_UTC") ? new Date(dateObject.optLong("START_DATE", System.currentTimeMillis() - 2592000000L)) : TimeZoneHandler.getUTCDate(dateObject.optLong("START_DATE", System.currentTimeMillis() - 2592000000L));

                        Date endDate = dateObject.optBoolean("IS_UTC") ? new Date((dateObject.optLong("END_DATE", System.currentTimeMillis()))) : TimeZoneHandler.getUTCDate(dateObject.optLong("END_DATE", System.currentTimeMillis()));

                        filVal = new Date[] {startDate, endDate};
                        // Comparator 14 compares the shifted column with the start and end range.
                        filCriteria = 14;
                    }

                    if (filVal == null) {
                        filCriteria = 0;
                    }

                    boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
                    // A COMPONENT_TYPE containing HIDDEN_FILTER always joins with OR; otherwise
                    // FILTER_CONDITION 0 joins with AND.
                    Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0 && !ishiddenFilter;

                    Column filCol = null;

                    if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                        // The shift in minutes is computed as in getDateCriteria: the user zone
                        // minus the server zone, or only the negative of the server zone for GMT
                        // columns.
                        int rawOffset = tz.getRawOffset();

                        int srawOffset = tt.getRawOffset();

                        // Shift the stored value by the offset between the display time zone and the server time zone
                        rawOffset = (filterColType == ColumnDataType.GMT_DATE.getColumnDataType() || filterColType == ColumnDataType.GMT_DATETIME_UTC_STRING.getColumnDataType() || filterColType == ColumnDataType.GMT_DATE_FUTURE.getColumnDataType()) ? -srawOffset : (rawOffset - srawOffset);

                        int hour = rawOffset / (60 * 60 * 1000);
                        int minute = (rawOffset / (60 * 1000)) % 60;

                        minute = minute + hour * 60;

                        filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filterTable, filterCol), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});

                        filCol.setDataType("TIMESTAMP");
                    } else {
                        filCol = Column.getColumn(filterTable, filterCol);
                    }

                    // Joined to earlier column components by AND or OR, as decided above.
                    filterCrit = DBUtil.combineCriteria(isAnd ? " AND " : " OR ", filterCrit, new Criteria(filCol, filVal, filCriteria, false));
                }
            }
        }

        // Column components and attribute components are AND-ed; either part may be null.
        return DBUtil.andCriteria(filterCrit, attrSelCriteria);
    }

    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO,Boolean isDomain) throws DataAccessException, JSONException {
        // No account domains and no query, so the selected domains are matched directly.
        return getUPNFilter(domains, columns, reportColumnDetailsDO,isDomain, null, null);
    }
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO,Boolean isDomain,JSONArray allDomains, ReportQuery query) throws DataAccessException, JSONException {
        // No value is excluded.
        return getUPNFilter(domains,columns,reportColumnDetailsDO,isDomain,allDomains,query,null);
    }
    /**
     * Builds a domain or UPN test for each listed column and ORs the columns together. In reverse
     * mode with a known domain list, it excludes every unselected domain instead of matching the
     * selected ones.
     */
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO,Boolean isDomain,JSONArray allDomains, ReportQuery query,Object excludeValue) throws DataAccessException, JSONException {
        Criteria hiddenCrit = null;
        for (int i = 0;i < columns.length();i++) {
            Long columnId = columns.getLong(i);
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL);
            Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails",cf);
            // Column ids that are not present in the metadata are skipped.
            if(filR != null) {
                String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                boolean applyReverseFilter = true;
                // An integrated product may redirect the domain filter to a table/column of its own
                if(ProductHandler.isIntegratedProduct && executionPolicy != null && executionPolicy.has("DOMAIN_FILTER_PROPS")) {
                    JSONObject domainFilterProps = executionPolicy.getJSONObject("DOMAIN_FILTER_PROPS");
                    JSONArray customFilterColumns = domainFilterProps.getJSONArray("FILTER_COLUMNS");
                    for(int j=0;j<customFilterColumns.length();j++){
                        boolean hasTable = false;
                        String customTableName = customFilterColumns.getJSONObject(j).getString("TABLE_NAME");
                        // With a query, the custom table must be one of the query's tables,
                        // matched by alias. Without a query, it must equal the column's own table.
                        if(query!=null) {
                            List<Table> tableList = query.getTableList();
                            for(Table table : tableList) {
                                if(customTableName.equalsIgnoreCase(table.getTableAlias())) {
                                    hasTable = true;
                                    break;
                                }
                            }
                        } else if(customTableName.equalsIgnoreCase(filterTable)){
                            hasTable = true;
                        }
                        if(hasTable){
                            filterTable = customTableName;
                            filterCol = customFilterColumns.getJSONObject(j).getString("COLUMN_NAME");
                            // A redirected column uses reverse mode only when its FILTER_TYPE is
                            // REVERSE; otherwise the selection is matched directly.
                            applyReverseFilter = "REVERSE".equalsIgnoreCase(customFilterColumns.getJSONObject(j).optString("FILTER_TYPE"));
                            break;
                        }
                    }
                }
                Column filCol = Column.getColumn(filterTable, filterCol);
                if(applyReverseFilter) {
                    Criteria tempCrit = null;
                    JSONArray reverseDomains = domains;
                    int queryConstant1 = 0;
                    int queryConstant2 = 12;
                    String critStr = " OR ";
                    // With a known domain list, exclude every other domain instead of matching the selected ones
                    if(domains.length()>0 && allDomains!=null) {
                        // Example: all domains [a.com, b.com, c.com] with [a.com] selected in UPN
                        // mode give col 13 "@b.com" AND col 13 "@c.com", OR the column is null.
                        reverseDomains = JSONUtil.removeAll(allDomains,domains);
                        queryConstant1 = 1;
                        queryConstant2 = 13;
                        critStr = " AND ";
                    }
                    for(int iter=0;reverseDomains!=null && iter<reverseDomains.length();iter++) {
                        String domainName = reverseDomains.optString(iter,null);
                        int constant = queryConstant1;
                        // UPN columns are matched on "@domain" with comparator 12, or 13 in
                        // exclude mode. Domain columns use equality, or 1 in exclude mode.
                        if (!isDomain) {
                            domainName = "@" + domainName;
                            constant = queryConstant2;
                        }
                        Criteria criteria = new Criteria(filCol,domainName,constant,false);
                        tempCrit = DBUtil.combineCriteria(critStr,tempCrit,criteria);
                    }
                    if(tempCrit != null) {
                        hiddenCrit = DBUtil.orCriteria(hiddenCrit, tempCrit);
                        // Rows with a null column are kept. A given excludeValue, such as Others
                        // for the domain filter, must then differ.
                        hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(filCol, null, QueryConstants.EQUAL));
                        if (excludeValue!=null) {
                            hiddenCrit = DBUtil.andCriteria(hiddenCrit, new Criteria(filCol,excludeValue,QueryConstants.NOT_EQUAL));
                        }
                    }
                } else {
                    Criteria tempCrit = null;
                    // Direct mode ORs the selected domains together without adding a null
                    // allowance.
                    for(int iter=0;domains!=null && iter<domains.length();iter++) {
                        String domainName = domains.getString(iter);
                        int constant = 0;
                        if (!isDomain) {
                            domainName = "@" + domainName;
                            constant = 12;
                        }
                        Criteria criteria = new Criteria(filCol,domainName,constant,false);
                        tempCrit = DBUtil.orCriteria(tempCrit, criteria);
                    }
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit,tempCrit);
                }
            }
        }
        return hiddenCrit;
    }

    /**
     * Builds a membership test for selected groups. The report columns are compared with group
     * ids, or with member addresses through subqueries on the group member tables. Nested members
     * are included unless excluded.
     */
    private static Criteria getGroupCriteria(JSONArray groups, JSONArray columns, DataObject reportColumnDetailsDO, String targetType, Boolean excludeNestedGroups, ReportQuery reportQuery,Long accID) throws DataAccessException, JSONException {
        Criteria hiddenCrit = null;
        Object[] groupIds = CollectionUtil.toArray(groups);
        HashSet<Long> columnSet = CollectionUtil.jsonArrayToLongHashSet(columns);
        // ALL_GROUP_MEMBERS_FILTER: the columns hold group ids, so they must match a selected
        // group or a nested group whose PARENT_GROUP_ID is selected.
        if(targetType.equalsIgnoreCase("ALL_GROUP_MEMBERS_FILTER")){
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
            subQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"));
            subQuery.setDistinct(true);
            Criteria grpCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), groupIds, QueryConstants.IN);
            subQuery.setCriteria(grpCriteria);
            DerivedColumn groupIdColumn = new DerivedColumn("GROUP_IDS",subQuery);
            for (Long columnId : columnSet) {
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
                hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), groupIds, QueryConstants.IN,false));
                if(!excludeNestedGroups) {
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), groupIdColumn, QueryConstants.IN));
                }
            }
        } else {
            // Other targets compare the columns with the email addresses of live direct members.
            Criteria groupMembersCriteria = new Criteria(Column.getColumn("O365GroupMembers","GROUP_ID"),groupIds,QueryConstants.IN);
            groupMembersCriteria = groupMembersCriteria.and(new Criteria(Column.getColumn("O365GroupMembers","IS_DELETED"),false,QueryConstants.EQUAL));
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            subQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
            subQuery.setCriteria(groupMembersCriteria);
            if(targetType.equalsIgnoreCase("EXCHANGE_GROUPS_EMAIL_FILTER")){
                // Exchange targets compare mailbox addresses instead. Member addresses are joined
                // to O365Mailboxes on MAILBOX_UPN, and MAILBOX_EMAIL is selected.
                Join directMembersJoin = new Join("O365GroupMembers","O365Mailboxes",new String[]{"EMAIL_ADDRESS"},new String[]{"MAILBOX_UPN"},Join.LEFT_JOIN);
                subQuery.removeSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
                subQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
                subQuery.addJoin(directMembersJoin);
            }
            DerivedColumn directMembers = new DerivedColumn("GROUP_MEMBERS_EMAIL_ADDRESS",subQuery);
            for(Long columnId : columnSet) {
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
                // NON_GROUP_MEMBER_UPN_FILTER needs the report query. It left-joins users to
                // memberships of the selected groups and keeps users that have no matching row.
                // Without a query it uses the IN test below.
                if(targetType.equalsIgnoreCase("NON_GROUP_MEMBER_UPN_FILTER") && reportQuery != null) {
                    // Join users to group members and keep only the rows without a match
                    Criteria joinCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), Column.getColumn("O365GroupMembers", "OBJECT_ID"), QueryConstants.EQUAL);
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"),accID , QueryConstants.EQUAL));
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365Users","IS_DELETED"),false,QueryConstants.EQUAL));
                    // Left join, so users with no matching membership still appear, with
                    // a null OBJECT_ID. The null check below keeps exactly those users.
                    Join directMembersJoin = new Join("O365Users", "O365GroupMembers", groupMembersCriteria.and(joinCriteria), Join.LEFT_JOIN);
                    reportQuery.addJoin(directMembersJoin);
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(new Column("O365GroupMembers", "OBJECT_ID"), null, QueryConstants.EQUAL));
                } else {
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit,new Criteria(new Column((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), directMembers, QueryConstants.IN, false));
                }
            }
            // Nested members are OR-ed in for ordinary targets. For the non-member target, a
            // second left join to nested memberships is added and its null check is AND-ed, so a
            // user must be in neither direct nor nested membership.
            if(!excludeNestedGroups) {
                if(!targetType.equalsIgnoreCase("NON_GROUP_MEMBER_UPN_FILTER")) {
                    Criteria nestedGroupMembersCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers","PARENT_GROUP_ID"),groupIds,QueryConstants.IN);
                    SelectQuery nestedSubQuery = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
                    nestedSubQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "EMAIL_ADDRESS"));
                    nestedSubQuery.setCriteria(nestedGroupMembersCriteria);
                    if (targetType.equalsIgnoreCase("EXCHANGE_GROUPS_EMAIL_FILTER")) {
                        Join directMembersJoin = new Join("O365NestedGroupMembers", "O365Mailboxes", new String[]{"EMAIL_ADDRESS"}, new String[]{"MAILBOX_UPN"}, Join.LEFT_JOIN);
                        nestedSubQuery.removeSelectColumn(Column.getColumn("O365NestedGroupMembers", "EMAIL_ADDRESS"));
                        nestedSubQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
                        nestedSubQuery.addJoin(directMembersJoin);
                    }
                    DerivedColumn indirectMembers = new DerivedColumn("EMAIL_ADDRESSES", nestedSubQuery);
                    for (Long columnId : columnSet) {
                        Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
                        hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(new Column((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), indirectMembers, QueryConstants.IN, false));
                    }
                } else {
                    Criteria nestedGroupMembersCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers","PARENT_GROUP_ID"),groupIds,QueryConstants.IN);
                    Criteria joinCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"), QueryConstants.EQUAL);
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"),accID , QueryConstants.EQUAL));
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365Users","IS_DELETED"),false,QueryConstants.EQUAL));
                    Join inDirectMembersJoin = new Join("O365Users", "O365NestedGroupMembers", joinCriteria.and(nestedGroupMembersCriteria), Join.LEFT_JOIN);
                    reportQuery.addJoin(inDirectMembersJoin);
                    hiddenCrit = DBUtil.andCriteria(hiddenCrit, new Criteria(new Column("O365NestedGroupMembers", "OBJECT_ID"), null, QueryConstants.EQUAL));
                }
            }
        }
        return hiddenCrit;
    }

    /**
     * Reads the report's fixed hidden filters in ORDER_ID order and combines them. Rows marked
     * HIDDEN_FILTER_OR collect into one OR group. The other rows form OR groups that rows marked
     * HIDDEN_FILTER_AND split apart, and those groups are AND-ed.
     */
    public static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO, Long userId,boolean isESCriteria,Long accountId) throws DataAccessException, JSONException {
        JSONArray components = null;
        Criteria hiddenCrit = null;
        Criteria hiddenCritOr = null;
        Criteria tempCrit = null;
        Criteria hiddenFilterCriteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
        query.setCriteria(hiddenFilterCriteria);
        query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
        query.addSortColumn(new SortColumn("O365ReportHiddenFilters","ORDER_ID",true));
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            components = new JSONArray();
            Iterator iterator = dObj.getRows("O365ReportHiddenFilters");
            while (iterator.hasNext()) {
                JSONObject componentDataModel = new JSONObject();
                Row comRow = (Row) iterator.next();
                List<String> columns = comRow.getColumns();
                // Every column is copied. The COMPONENT_TYPE value also becomes a key set to true,
                // which is how the HIDDEN_FILTER_OR and HIDDEN_FILTER_AND flags are read below.
                for (String column : columns) {
                    componentDataModel.put(column, comRow.get(column));
                    if(column.equals("COMPONENT_TYPE")) {
                        componentDataModel.put((String) comRow.get(column), true);
                    }
                }
                components.put(componentDataModel);
            }
        }
        if(components!=null) {
            for (int i = 0;i < components.length();i++) {
                JSONObject filter = components.getJSONObject(i);
                // COLUMN_ID must be a Long whose metadata row is in reportColumnDetailsDO.
                Long colId = (Long) filter.get("COLUMN_ID");
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"),colId,QueryConstants.EQUAL);
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails",cf);
                String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                Long filterColType = (Long) filR.get("COLUMN_DATA_TYPE");
                int filCriteria = filter.optInt("COMPARATOR",0);
                Object filVal = filter.opt("VALUE");
                // The value ValueProvider:getDomains is replaced by the account's domain names
                // joined with commas.
                filVal  = checkAndGetValueFromProvider(filVal, accountId);
                // Comparators 16 and 17 become equality checks against the column type's empty marker
                if (filCriteria == 16) {
                    filCriteria = 0;
                    // Works as in getFilterCriteria, except that COMMA_SEPERATED_VALUES columns
                    // compare with null and there is no MFA special case.
                    if(filterColType > 2000L && filterColType < 3000L && filterColType!=ColumnDataType.COMMA_SEPERATED_VALUES.getColumnDataType()) {
                        if(ColumnDataType.JSONArray.getColumnDataType() == filterColType) {
                            filVal = "[]";
                        } else {
                            filVal = "-";
                        }
                    } else {
                        filVal = null;
                    }
                } else if (filCriteria == 17) {
                    filCriteria = 1;
                    if(filterColType > 2000L && filterColType < 3000L && filterColType!=ColumnDataType.COMMA_SEPERATED_VALUES.getColumnDataType()) {
                        if(ColumnDataType.JSONArray.getColumnDataType() == filterColType) {
                            filVal = "[]";
                        } else {
                            filVal = "-";
                        }
                    } else {
                        filVal = null;
                    }
                } else if(filCriteria == 8 || filCriteria == 9){
                    // Comparators 8 and 9 take an array split from comma-separated text, such as
                    // the domain list from the value provider.
                    filVal = filVal.toString().split(",");
                } else { 
                    // For Elasticsearch with comparator 2, the value loses its double quotes and
                    // then its first and last characters, so "*abc*" becomes abc.
                    if (filVal != null && isESCriteria && filCriteria==2)
                    {
                        String val = filVal.toString().replace("\"","");
                        filVal = val.substring(1,val.length()-1);
                    }
                }
                Column filCol = Column.getColumn(filterTable, filterCol);
                // Columns typed 2300 to 2399 are compared through MAX_NVARCHAR, typed as NCHAR,
                // instead of through the raw column.
                if(filterColType >= 2300L && filterColType < 2400L) {
                    Function column = Column.createFunction("MAX_NVARCHAR",new Object[]{filCol});
                    column.setDataType("NCHAR");
                    filCol = column;
                }
                Criteria criteria = null;
                ColumnDataType columnDataType = ColumnDataType.getColumnDataType(filterColType);
                if(columnDataType.isDaysPseudoColumn()){
                    criteria = getDaysPseudoColumnCrit(filterTable,filterCol,filCriteria,filVal,columnDataType,userId);
                } else {
                    criteria = new Criteria(filCol, filVal, filCriteria,false);
                }
                // Example: rows A, B (AND), C and D (OR) give A AND (B OR C), which is then OR-ed
                // with D.
                if (filter.optBoolean("HIDDEN_FILTER_OR", false)) {
                    hiddenCritOr =  hiddenCritOr == null ? criteria : hiddenCritOr.or(criteria);
                } else if (tempCrit == null) {
                    tempCrit = criteria;
                } else if (filter.optBoolean("HIDDEN_FILTER_AND", false)) {
                    if(hiddenCrit != null) {
                        hiddenCrit = hiddenCrit.and((Criteria) tempCrit.clone());
                    } else {
                        hiddenCrit = (Criteria) tempCrit.clone();
                    }
                    tempCrit = criteria;
                } else {
                    tempCrit = tempCrit.or(criteria);
                }
            }
            if(hiddenCrit != null && tempCrit != null) {
                hiddenCrit = hiddenCrit.and(tempCrit);
            } else if(tempCrit != null) {
                hiddenCrit = tempCrit;
            }
            if(hiddenCrit != null && hiddenCritOr != null) {
                // An OR group with no left or right sub-criteria is a single condition and is
                // OR-ed with the rest. A group of several conditions is AND-ed.
                if((hiddenCritOr.getLeftCriteria() == null) && (hiddenCritOr.getRightCriteria() == null)){
                    hiddenCrit = hiddenCrit.or(hiddenCritOr);
                } else {
                    hiddenCrit = hiddenCrit.and(hiddenCritOr);
                }
            } else if(hiddenCritOr != null) {
                hiddenCrit = hiddenCritOr;
            }
        }
        return hiddenCrit;
    }

	/**
	 * Builds search criteria by AND-ing one criterion per search entry. Date entries use
	 * getDateCriteria. Other entries translate the typed value into stored values, usually
	 * compared with comparator 12.
	 */
	public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray, DataObject columns, Long userId) throws JSONException, ParseException, DataAccessException {
		Criteria searchCrit = null;
		boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);
		for (int i = 0; i < searchArray.length(); i++) {
			JSONObject search = searchArray.getJSONObject(i);
			if (search.has("DATE_ARRAY")) {
				JSONArray dateArray = search.getJSONArray("DATE_ARRAY");
				for (int j = 0; j < dateArray.length(); j++) {
					JSONObject dateObj = dateArray.getJSONObject(j);
					// Date entries take the user from the session credential, not from the userId
					// parameter.
					Long colId = Long.parseLong(dateObj.get("COLUMN_ID").toString());
					searchCrit = DBUtil.andCriteria(searchCrit, getDateCriteria(columns, dateObj, colId, isESCriteria));
				}
			}
			else {
				// COLUMN_ID may be a number or text, and its metadata row must be present.
				Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
				Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
				Row filR = columns.getRow("O365ReportColumnDetails", cf);
				String searchTable = (String) filR.get("RESULT_TABLE_NAME");
				String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
				Long dataType = (Long) filR.get("COLUMN_DATA_TYPE");
				JSONObject extendedProperties = filR.get("EXTENDED_PROPERTIES") != null ? new JSONObject((String) filR.get("EXTENDED_PROPERTIES")) : null;
				ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
				Column criteriaColumn = Column.getColumn(searchTable, searchCol);
				int queryCond = 12;
				if (columnDataType.isDaysPseudoColumn()) {
					// Day-count search uses equality, so typing 5 matches the one-day window for N
					// = 5.
					searchCrit = DBUtil.andCriteria(searchCrit, getDaysPseudoColumnCrit(searchTable, searchCol,0, search.get("SEARCH_VALUE"), columnDataType, userId));
				} else if (columnDataType.equals(ColumnDataType.CLIENT)) {
					// Client columns pass the current criteria in and take the returned criteria
					// as the new result.
					searchCrit = UserAgentUtil.getUserAgentMappedValueCriteria(criteriaColumn, searchCrit, search.getString("SEARCH_VALUE"), queryCond, isESCriteria);
				} else {
					Object[] val = DataHandler.getReverseCustomData(dataType, search.get("SEARCH_VALUE"),extendedProperties, queryCond, HDTAuthHandler.getDefaultADSResourceBundle(), isESCriteria);
					Criteria reverseCriteria = null;
					for (Object element : val) {
						// The comparator is chosen per value. Equality is used for null, boolean
						// types 3000 to 3099 (parsed to Boolean), enum types, type 1000, and
						// Elasticsearch types 1000 to 1999; all others use 12.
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
						reverseCriteria = DBUtil.orCriteria(reverseCriteria, crit); // checking for multiple values
					}
					searchCrit = DBUtil.andCriteria(searchCrit, reverseCriteria);
				}
			}
		}
		return searchCrit;
	}

	public static JSONObject getReport(JSONObject requestDetails) throws JSONException {
		// USER_ID must be stored as a Long; any other numeric type fails the cast.
		Long userId = (Long) requestDetails.get("USER_ID");
		return getReport(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	} 

    /**
     * Builds the JSON response for a report: status, paging, sorting, selection and rows.
     */
    public static JSONObject getReport(JSONObject requestDetails, ADSResourceBundle rb, Long userId)
    {
        // Main report read. The steps run in order: running-job status, generation lookup, license
        // check, error message parsing, query construction, selection handling, sort, interceptor,
        // paging and row formatting. Any exception is logged and the partly filled data is
        // returned.
        String dbgMessage = "";
        Long reportId = null;
        JSONObject data = new JSONObject();
        JSONArray allRows = new JSONArray();
        JSONObject navigation = new JSONObject();
        try
        {
            reportId = (Long) requestDetails.get("REPORT_ID");
            Long accntId = (Long) requestDetails.get("O365_ACCOUNT_ID");
            JSONObject rtm_init_info = requestDetails.optJSONObject("RTM_INIT_INFO");
            Boolean rtmInitCall = requestDetails.optBoolean("RTM_INIT_CALL");
            boolean isForPreview = requestDetails.optBoolean("IS_FOR_PREVIEW");
            String module = requestDetails.optString("MODULE", "REPORTS");

            JSONObject selectCritInfo = null;
            boolean isReportRunning = false;

            String dbgReportName = ""; //NO I18N
            String dbgTechName = ""; //NO I18N

            // Identity and display columns let the caller read each row's key and label as
            // SERVER_VALUE and CLIENT_VALUE.
            Long identityCol = requestDetails.has("IDENTITY_COLUMN") ? requestDetails.getLong("IDENTITY_COLUMN") : null;
            Long displayCol = requestDetails.has("DISPLAY_COLUMN") ? requestDetails.optLong("DISPLAY_COLUMN") : null;

            // Parent and sibling report ids. They are used both for running-job checks and for the
            // latest generation lookup.
            HashSet<Long> reportIds = ReportHandler.getParentAndSiblingReportSet(reportId,true);
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");//Report details row from the O365Reports table
                // GENERATION_TYPE must be an Integer. It decides how running jobs and generation
                // ids are matched.
                ReportHandler.GenerationType generationType = ReportHandler.GenerationType.getGenerationType((Integer) reportRow.get("GENERATION_TYPE"));
                if (requestDetails.optBoolean("IS_REAL_TIME"))
                {
                    boolean dataBeingGenerated = false;
                    // Reports with a TIME_PERIOD input skip the any-user check, because their data
                    // is generated for each user.
                    if(!hasUserDependentInput(reportId))
                    {
                        dataBeingGenerated = AbstractListener.isReportsRunningForAnyUser(accntId, reportIds, "_REPORT",generationType);
                    }
                    // While another run is in progress the response carries only a status message,
                    // and its two parameters are empty names here.
                    if (dataBeingGenerated)
                    {
                        dbgMessage = "o365.reports.data_being_generated"; //NO I18N
                        data.put("sSTATUS", rb.getString(dbgMessage));

                        JSONArray sStatusParams = new JSONArray();
                        sStatusParams.put(dbgReportName);
                        sStatusParams.put(dbgTechName);
                        data.put("sSTATUS_PARAMS", sStatusParams);
                    }
                    else
                    {
                        // A new real-time job starts only when the server has an internet
                        // connection. Otherwise no status is set and isReportRunning stays false.
                        if (com.calvodex.o365.server.util.CommonUtil.hasInternetConnection()) {
                            ReportsJob reportsJob = ReportHandler.executeReport(requestDetails);
                            data.put("REPORT_JOB_ID", reportsJob.getJobId());
                            data.put("COUNT", reportsJob.getCount());
                            data.put("COMPLETED", reportsJob.isCompleted());
                            isReportRunning = true;
                        }
                    }
                }
                else
                {
                    // Non-real-time requests attach to a job already running for this report, so
                    // the caller can poll COUNT and COMPLETED.
                    isReportRunning = AbstractListener.isReportRunningForAnyUser(accntId, reportId, "_REPORT",generationType);
                    if (isReportRunning) {
                        Long reportJobId = AbstractListener.getJobIDForRunningReport(accntId,reportIds, "_REPORT",generationType);
                        if (reportJobId != null) {
                            data.put("REPORT_JOB_ID", reportJobId);
                            Job job = JobManager.getInstance().getJob(reportJobId);
                            data.put("COUNT", job.getCount());
                            data.put("COMPLETED", job.isCompleted());
                        }
                    }
                }
            // Full-generation details decide which generation the data is read from.
            JSONObject repGenDetails = getReportGenDetails(reportId, userId, accntId, false, null, (requestDetails.has("GET_PREV_REPORT") && requestDetails.getBoolean("GET_PREV_REPORT")));
            Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            // -1 means no version. getReportBaseQuery then keeps the base table that the join type
            // chose.
            int repGenVersion = repGenDetails.optInt("REPORT_GENERATION_VERSION",-1);

            JSONObject generatedStatus = new JSONObject();

            // The report is served from an index only when the feature is enabled and the report
            // names an index.
            Boolean isESReport = ProductHandler.isESEnabled && reportRow.get("RESULT_TABLE_INDEX_NAME") != null;
            
            // An unsupported service puts lSTATUS into the response, which skips all the data work
            // below.
            if(!LicenseManager.getInstance().supportedModuleService("REPORTS", reportRow.get("O365_SERVICE").toString())){
            	data.put("lSTATUS" , rb.handleGetObject("o365.license.supported_product.not_supported", new String[] {LicenseManager.licenseName}));
            	data.put("PRODUCT_NAME", LicenseManager.licenseName);
        	}       
            
            String reportType = (String) reportRow.get("OBJECT_TYPE");
            boolean fetchAllData = fetchAllReports.contains(reportType);
            // The latest details also cover incremental and child generations of all related
            // reports. They drive the status block below, while reportGenId stays the data source
            // unless that latest run failed.
            JSONObject latestReportGenDet = getReportGenDetails(reportId, userId, accntId, false, null, (requestDetails.optBoolean("GET_PREV_REPORT")), false, (reportIds.size() == 0 ? new Long[]{reportId} : reportIds.toArray(new Long[reportIds.size()])), true);

            Long latestReportGenId = latestReportGenDet.has("REPORT_GENERATION_ID") ? latestReportGenDet.getLong("REPORT_GENERATION_ID") : null;
            // Data is built when a latest generation exists, for real-time index reports, or for
            // fetchAllReports types. Rows are actually read only if reportGenId is also set.
            if (!data.has("lSTATUS") && ((latestReportGenId != null) || (isESReport && requestDetails.optBoolean("IS_REAL_TIME") || fetchAllData))) {
                String reportName = (String) reportRow.get("REPORT_NAME");
                String baseTable = (String) reportRow.get("BASE_TABLE_NAME");

                // Status is computed only when no job is running, since a running job reports its
                // own progress.
                if (!isReportRunning) {
                    try {
                        Row genRow = ReportHandler.getGeneratedReportDetails(latestReportGenId);
                        data.put("PREV_REPORT_AVAILABLE", latestReportGenDet.optBoolean("PREV_REPORT_AVAILABLE",false));
                        if (genRow != null) {
                            // The end time is preferred; GENERATION_TIME is used when no end time
                            // was recorded.
                            Long lastGenTime = (((Long)genRow.get("GENERATION_END_TIME")) != null) ?  (Long)genRow.get("GENERATION_END_TIME") : (Long)genRow.get("GENERATION_TIME");
                            if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                                // A latest run still marked Started while no job is running was
                                // interrupted.
                                if (genRow.get("STATUS").toString().equalsIgnoreCase("Started")) {
                                    generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
                                } else {
                                    if(isESReport){
                                        String errorDetails = (String) genRow.get("ERROR_DETAILS");
                                        // Index errors are flagged with IS_ES_ERROR in the status
                                        // object.
                                        if(errorDetails != null && errorDetails.contains("o365.elasticsearch")){/*NO OUTPUTSTRING*/
                                            generatedStatus.put("IS_ES_ERROR",true);
                                        }
                                    }
                                    generatedStatus.put("eSTATUS", getStatusMessage(genRow,rb));//NO I18N
                                }
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", true);//NO I18N
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                                int deprecationStatus = (Integer) reportRow.get("DEPRECATION_STATUS");
                                // Deprecated reports, or statuses that mention cmdlet_deprecated,
                                // disable retry and the troubleshoot link.
                                boolean isDeprecated = genRow.get("STATUS").toString().contains("cmdlet_deprecated") || deprecationStatus != 0;
                                generatedStatus.put("TRY_AGAIN", !isDeprecated);
                                generatedStatus.put("SHOW_TROUBLESHOOT_LINK", !isDeprecated);
                                generatedStatus.put("isDeprecated", isDeprecated);

                                String errorDetails = (String) genRow.get("ERROR_DETAILS");

                                // ERROR_DETAILS must mention stopped_by_user for the stop to be
                                // reported as the user's own action.
                                if ((genRow.get("STATUS").toString().equalsIgnoreCase("STOPPED") || errorDetails!= null) && errorDetails != null && errorDetails.contains("o365.reports.stopped_by_user")) {
                                    generatedStatus.put("USER_STOPPED_GENERATION", true);
                                }
                                data.put("PREV_REPORT_AVAILABLE", true);
                                // The latest failed generation's id becomes the data source for
                                // the query below.
                                reportGenId=latestReportGenId;
                            } else {
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", false);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
                    }
                }

                if (generatedStatus.has("eSTATUS")) {
                    String errorString = generatedStatus.optString("eSTATUS",null);
                    if (errorString != null) {
                        JSONArray arr = null;
                        // Removes {{action ...}}...{{/action}} markup to get DETAILED_MSG. It is
                        // stored as an array when the remaining text parses as a JSON array.
                        String matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                        Pattern pat = Pattern.compile(matchString);
                        Matcher m = pat.matcher(errorString);
                        if (m.find()) {
                            String detailedMsg = errorString.replace(m.group(),"");
                            JSONArray msgArray = JSONUtil.parseToJSONArray(detailedMsg);
                            generatedStatus.put("DETAILED_MSG", msgArray != null ? msgArray : detailedMsg);
                        }
                        // A JSON array status comes from getStatusMessage and is already
                        // localised, so its parts are joined with spaces. A plain string is a
                        // resource key and is resolved through the bundle.
                        arr = JSONUtil.parseToJSONArray(errorString);
                        if(!generatedStatus.has("DETAILED_MSG")) {
                            generatedStatus.put("DETAILED_MSG", arr != null ? arr : errorString);
                        }
                        if(arr == null)
                        {
                            errorString = rb.getString(errorString);
                        }
                        else
                        {
                            StringBuilder errMsg = new StringBuilder();
                            for(int i =0;i<arr.length();i++)
                            {
                                errMsg.append(arr.getString(i)).append(" ");
                            }
                            errMsg.deleteCharAt(errMsg.length()-1);
                            errorString = errMsg.toString();

                        }
                        // The first anchor's href becomes TROUBLESHOOT_LINK and the anchor is
                        // removed. For "see <a href='x'>here</a>" the link is x and the text is
                        // "see ".
                        matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                        pat = Pattern.compile(matchString);
                        m = pat.matcher(errorString);
                        if (m.find()) {
                            generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                            errorString = errorString.replace(m.group(),"");
                        }

                        // Further anchors are scanned for single-quoted values in their href. The
                        // first value becomes TROUBLESHOOT_ACTION, the second
                        // TROUBLESHOOT_ACTION_PARAMETER, and each anchor is removed from the text.
                        m = pat.matcher(errorString);

                        while (m.find())
                        {
                            Matcher tmp = Pattern.compile("'(.*?)'").matcher(m.group(1));
                            JSONArray actionParams = new JSONArray();
                            while(tmp.find()) {
                                actionParams.put(tmp.group(1));
                            }
                            generatedStatus.put("TROUBLESHOOT_ACTION", actionParams.optString(0,null));
                            if(actionParams.length()>=2)
                            {
                                generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER", actionParams.optString(1,null));
                                if(actionParams.length()>=3)
                                {
                                    generatedStatus.put("TROUBLESHOOT_TEXT", m.group(2));
                                }
                            }
                            errorString = errorString.replace(m.group(),"");
                        }
                    }
                    generatedStatus.put("eSTATUS", errorString);

                }
            // Rows are read only when a generation id is known.
            if (reportGenId != null) {
                ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
                // The request's own OU_FILTER_OBJECT is used when present, so the keys added here
                // also appear in requestDetails.
                JSONObject ouFilterDetails = requestDetails.has("OU_FILTER_OBJECT") ? (JSONObject) requestDetails.get("OU_FILTER_OBJECT") : new JSONObject();
                ouFilterDetails.put("REPORT_NAME", reportName);
                ouFilterDetails.put("QUERY_TYPE", "REPORT_QUERY");
                ouFilterDetails.put("BASE_TABLE_NAME", baseTable);//NO I18N
                ouFilterDetails.put("REPORT_ID",reportId);
                // REPORT_NAME is added so that isDistinctNeeded and processSelectCriteria can read
                // it from the request.
                if(!requestDetails.has("REPORT_NAME"))
                    {
                        requestDetails.put("REPORT_NAME",reportName);
                    }
                if (requestDetails.has("TASK_ID")) {
                    ouFilterDetails.put("TASK_ID",requestDetails.get("TASK_ID"));
                }
                if (requestDetails.has("SESSION")) {
                    ouFilterDetails.put("SESSION",requestDetails.get("SESSION"));
                }
                if(requestDetails.has("DB_FILTER_ARRAY")) {
                    ouFilterDetails.put("DB_FILTER_ARRAY",requestDetails.get("DB_FILTER_ARRAY"));
                }
                List<Long> displayColumnIds = null;
                DataObject columnsObject = null;
                if (requestDetails.has("DISPLAY_COLUMNS")) {
                    // DISPLAY_COLUMNS must hold a java.util.List of Long, not a JSONArray. The
                    // identity column is appended to that list so its value is always present in
                    // the result.
                    displayColumnIds = (List<Long>) requestDetails.get("DISPLAY_COLUMNS");
                    if(identityCol != null && !displayColumnIds.contains(identityCol)) {  // the identity column is always fetched
                        displayColumnIds.add(identityCol);
                    }

                    columnsObject = getReportColumnsDO(displayColumnIds);
                } else {
                    columnsObject = getReportColumnsDO(reportId);
                }
                JSONObject columnDetails = AttributeHandler.getColumnDetails(reportId, userId, (displayColumnIds == null), columnsObject);

                String tasksVsObjectsTable = "O365MgmtTaskVsObjectType"; //NO OUTPUTSTRING
                ArrayList<Column> selectCols = (ArrayList<Column>) columnDetails.get("SELECT_COLUMNS");
                JSONArray idCols = new JSONArray();
                // Identity columns come from the management-task table for this object type and
                // its details, limited to rows with an ID_TABLE_NAME. Constants 0 and 1 mean equal
                // and not equal.
                Criteria idCrit = new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE"), reportRow.get("OBJECT_TYPE"), 0);
                idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE_DETAILS"), reportRow.get("OBJECT_TYPE_DETAILS"), 0));
                idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "ID_TABLE_NAME"), null, 1));
                DataObject mgmtTaskVsObjectTypeDO = CommonUtil.getPersistence().get(tasksVsObjectsTable, idCrit);//No OutputString

                Iterator<Row> idInfoRows = mgmtTaskVsObjectTypeDO.getRows(tasksVsObjectsTable);
                while (idInfoRows.hasNext()) {
                    Row idInfoRow = idInfoRows.next();
                    idCols.put(idInfoRow.getAsJSON());
                    // Each id column is selected under the alias table/column, the same form used
                    // later to read ID_VALUE from the result.
                    Column idCol = Column.getColumn((String) idInfoRow.get("ID_TABLE_NAME"), (String) idInfoRow.get("ID_COLUMN_NAME"), idInfoRow.get("ID_TABLE_NAME") + "/" + idInfoRow.get("ID_COLUMN_NAME"));//No OutputString
                    if (!selectCols.contains(idCol)) {
                        selectCols.add(idCol);
                    }
                }
                // The cast to Object makes org.json store the list itself instead of converting it
                // through its Collection overload. It is read back as a List.
                columnDetails.put("SELECT_COLUMNS", (Object) selectCols);
                columnDetails.put("IDENTITY_COLUMNS", idCols);

                Boolean isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
                requestDetails.put("IS_SAVED_REPORT",isSavedReport);

                // Saved reports check the managed criteria against their parent's name. Gathering
                // tables are included when display columns are chosen, except for GROUP_SIZE.
                Pair<ReportQuery,Boolean> baseQuery = getReportBaseQuery(reportId, accntId, reportGenId, repGenVersion, isManagedCriteriaApplicableForReport((isSavedReport) ? (String) reportRow.get("PARENT_REPORT_NAME") : reportName,module) && isManagedCriteriaApplicable(accntId), null, displayColumnIds != null && !reportName.equalsIgnoreCase("GROUP_SIZE"),generationType); //NO OUTPUTSTRING
                ReportQuery query = baseQuery.getLeft();
                Criteria queryCriteria = query.getCriteria();
                if(requestDetails.has("SEARCH_STRING"))
                {
                    // SEARCH_STRING searches the identifier columns among the display columns, or
                    // among all the report's columns when no display columns are given.
                    queryCriteria = DBUtil.andCriteria(queryCriteria, getSearchQueryForColumns(reportId, requestDetails.has("DISPLAY_COLUMNS") ? columnsObject : getReportColumnsDO(reportId),requestDetails.optString("SEARCH_STRING",null)));
                }
                // Filters and search are resolved against the report's columns plus any display
                // columns from other reports.
                Criteria reportCriteria = getReportCriteria(reportId, requestDetails, (displayColumnIds != null && !displayColumnIds.isEmpty()) ? getReportColumnsDO(reportId,displayColumnIds) : getReportColumnsDO(reportId),query);//criteria can be a combination of both filter and search

                query.setCriteria(DBUtil.andCriteria(queryCriteria, reportCriteria));
                query.addSelectColumns((List) columnDetails.get("SELECT_COLUMNS"));

                if(isDistinctNeeded(requestDetails))
                {
                    query.setDistinct(true);
                }
                ouFilterDetails.put("SELECT_COLUMNS", columnDetails.get("SELECT_COLUMNS"));
                ouFilterDetails.put("IS_REAL_TIME",requestDetails.optBoolean("IS_REAL_TIME"));
                boolean countOnly = (requestDetails.has("FOR_COUNT_ONLY"));
                try {
                    Integer rtmSelectedCount = null;
                    int selectedCount = 0;
                    boolean isSelectedColumnAvailable = false;
                    if (!countOnly) {
                        // RTM init info maps a table to a column to a list of ids. Each entry
                        // rewrites SELECT_CRITERIA_INFO as a SELECT of those identity values, so
                        // the last entry wins and rtmSelectedCount is its size.
                        if (rtm_init_info != null) {
                            Iterator<String> rtmInitInfoKeys = rtm_init_info.keys();
                            while (rtmInitInfoKeys.hasNext()) {
                                String tableName = rtmInitInfoKeys.next();
                                JSONObject tableRtmInitInfo = rtm_init_info.getJSONObject(tableName);
                                Iterator<String> tableRtmInitInfoKeys = tableRtmInitInfo.keys();
                                while (tableRtmInitInfoKeys.hasNext()) {
                                    String columnName = tableRtmInitInfoKeys.next();
                                    JSONArray ids = tableRtmInitInfo.getJSONArray(columnName);
                                    String idsArr[] = new String[ids.length()];
                                    for (int j = 0; j < ids.length(); j++) {
                                        idsArr[j] = ids.optString(j, null);
                                    }
                                    rtmSelectedCount = ids.length();
                                    JSONObject selectQueryBuilder = new JSONObject();
                                    selectQueryBuilder.put("IDENTITY_COLUMN_ID", identityCol);
                                    selectQueryBuilder.put("IDENTITY_COLUMN_VALUES", new JSONArray(Arrays.asList(idsArr)));
                                    selectQueryBuilder.put("ACTION", "SELECT");
                                    JSONObject selectCriteriaInfo = new JSONObject();
                                    selectCriteriaInfo.put("SELECT_CRITERIA", new JSONArray().put(selectQueryBuilder));
                                    requestDetails.put("SELECT_CRITERIA_INFO", selectCriteriaInfo);
                                }
                            }
                        }
                        if (requestDetails.has("SELECT_CRITERIA_INFO")) {
                            selectCritInfo = requestDetails.getJSONObject("SELECT_CRITERIA_INFO");
                            // The processed actions replace the stored ones, which drops any
                            // action before a later ALL.
                            JSONObject processedSelectCritInfo = processSelectCriteria(reportId, identityCol, selectCritInfo.getJSONArray("SELECT_CRITERIA"), userId, accntId, reportType, executor, requestDetails);// No I18N
                            JSONArray selectCritArray = processedSelectCritInfo.getJSONArray("SELECT_CRITERIA");
                            selectCritInfo.put("SELECT_CRITERIA", selectCritArray);

                            selectCritInfo.remove("RTM_EXCLUDED_COUNT");
                            Column isSelectedCol = null;
                            // A copy of the request without IS_SEARCH and IS_FILTER gives the
                            // criteria that the selection counts apply to, so the search on screen
                            // does not shrink the selected count.
                            JSONObject req = new JSONObject(requestDetails.toString());
                            req.remove("IS_SEARCH");// No I18N
                            req.remove("IS_FILTER");// No I18N
                            Criteria criteriaWithoutSearchArray = DBUtil.andCriteria(queryCriteria, getReportCriteria(reportId, req, getReportColumnsDO(reportId)));
                            // Partial selection: IS_SELECTED is a CASE that gives 1 for rows
                            // matching the selection criteria, and a second base query counts
                            // those rows.
                            if (!processedSelectCritInfo.optBoolean("SELECT_ALL") && !processedSelectCritInfo.optBoolean("DESELECT_ALL") && processedSelectCritInfo.has("SELECT_QUERY_CRITERIA_OBJECT")) {
                                isSelectedCol = new CaseExpression("IS_SELECTED");//NO OUTPUTSTRING
                                ((CaseExpression) isSelectedCol).addWhen((Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"), 1);
                                ((CaseExpression) isSelectedCol).elseVal(0);
                                Pair<ReportQuery,Boolean> tempbaseQuery = getReportBaseQuery(reportId, accntId, reportGenId, repGenVersion, isManagedCriteriaApplicableForReport(reportName,module) && isManagedCriteriaApplicable(accntId), null, displayColumnIds != null && !reportName.equalsIgnoreCase("GROUP_SIZE"), generationType);//No OutputString
                                ReportQuery query1 = tempbaseQuery.getLeft();

                                query1.addSelectColumns((List) columnDetails.get("SELECT_COLUMNS"));
                                Criteria c = DBUtil.andCriteria(criteriaWithoutSearchArray, (Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));
                                query1.setCriteria(c);
                                // When the selection used an OU filter, its O365Users joins are
                                // copied from a throwaway query that the interceptor modified.
                                if(processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false)) {
                                    JSONObject clonedOUFilter = JSONUtil.clone(ouFilterDetails);//No OutputString
                                    clonedOUFilter.put("SHOW_SPL_FILTER",false);//No OutputString
                                    clonedOUFilter.put("OU_TABLE_JOIN_REQUIRED",processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false));//No OutputString
                                    ouFilterDetails.put("OU_TABLE_JOIN_REQUIRED",processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false));//No OutputString
                                    ReportQuery dummyQuery = QueryUtil.getReportQuery();
                                    executor.modifyQuery(accntId, userId, reportType, clonedOUFilter, dummyQuery);
                                    for(Join join : dummyQuery.getJoins())
                                    {
                                        if(join.getBaseTable().getTableName().equalsIgnoreCase("O365Users"))//No OutputString
                                        {
                                            query1.addJoin(join);
                                        }
                                    }
                                }

                                if(isDistinctNeeded(requestDetails))
                                {
                                    query1.setDistinct(true);
                                }
                                logger.log(Level.FINEST, "Mgmt Select query  :: " + query1.getQueryAsString());//No OutputString
                                selectedCount = query1.getResultSize();

                                // In preview mode only the selected rows are shown.
                                if(isForPreview)
                                {
                                    query.setCriteria(DBUtil.andCriteria(criteriaWithoutSearchArray,(Criteria)processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT")));
                                }

                            } else {

                                // For select-all or deselect-all, IS_SELECTED is the constant 1 or
                                // 0. Select-all counts every unsearched row.
                                isSelectedCol = Column.createFunction("DUMMY_COL", new Object[]{processedSelectCritInfo.optBoolean("SELECT_ALL") ? 1 : 0});//No OutputString
                                isSelectedCol.setColumnAlias("IS_SELECTED");
                                selectedCount = 0;
                                if (processedSelectCritInfo.optBoolean("SELECT_ALL")) {
                                    ReportQuery sQ = (ReportQuery) query.clone();
                                    sQ.setCriteria(criteriaWithoutSearchArray);
                                    selectedCount = sQ.getResultSize();
                                    if(isForPreview)
                                    {
                                        query.setCriteria(criteriaWithoutSearchArray);
                                    }
                                }
                            }
                            isSelectedCol.setDataType("INTEGER");//No OutputString
                            selectCritInfo.put("SELECT_CRITERIA_COUNT", selectedCount);
                            if (rtmSelectedCount != null) {
                                // Counts requested RTM ids that did not match: 10 requested and 8
                                // selected give 2.
                                selectCritInfo.put("RTM_EXCLUDED_COUNT", (rtmSelectedCount - selectedCount));
                            }
                            query.addSelectColumn(new DBColumn(isSelectedCol));
                            isSelectedColumnAvailable = true;
                        }
                        if (!columnsObject.isEmpty()) {
                            Criteria sortC;
                            boolean isSortAsc = requestDetails.optBoolean("IS_ASCENDING");
                            // Sort column precedence: SORT_COLUMN from the request, then
                            // CUSTOM_SORT from the column details, then IS_DEFAULT_SORT. If none
                            // of these matches, a mandatory column is used.
                            if (requestDetails.has("SORT_COLUMN") && StringUtils.isNotBlank((String) requestDetails.get(("SORT_COLUMN")))) {
                                Long sortColId = Long.parseLong((String) requestDetails.get("SORT_COLUMN"));
                                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);//No OutputString
                            } else if (columnDetails.has("CUSTOM_SORT")) {
                                JSONObject customSortColumn = columnDetails.getJSONObject("CUSTOM_SORT");
                                isSortAsc = customSortColumn.optBoolean("SORT_TYPE");
                                Long sortColId = customSortColumn.getLong("COLUMN_ID");
                                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);//No OutputString
                            } else {
                                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL);//No OutputString
                            }
                            Row sortR = columnsObject.getRow("O365ReportColumnDetails", sortC);
                            sortR = (sortR != null) ? sortR : columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, QueryConstants.EQUAL));//No OutputString
                            if (sortR != null) {
                                String sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                                String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                                Long sortColId = (Long) sortR.get("COLUMN_ID");
                                // Columns whose data type code starts with 4 sort descending,
                                // unless the request chose a sort column.
                                if (!requestDetails.has("SORT_COLUMN")
                                        && sortR.get("COLUMN_DATA_TYPE").toString().startsWith("4")) {
                                    isSortAsc = false;
                                }
                                Column sortColumn = Column.getColumn(sortTable, sortCol, sortTable + "/" + sortCol);//No OutputString
                                DBColumn sort = new DBColumn(sortTable, sortCol, sortTable + "/" + sortCol);//No OutputString
                                // DAYS_SINCE_FROM_DATE stores a date, and more days means an
                                // earlier date, so the sort direction is flipped.
                                if (ColumnDataType.getColumnDataType(Long.valueOf(Long.parseLong(sortR.get("COLUMN_DATA_TYPE").toString()))) == ColumnDataType.DAYS_SINCE_FROM_DATE) {
                                    sort.setSortAsc(!isSortAsc);
                                } else {
                                    sort.setSortAsc(isSortAsc);
                                }
                                query.addSortColumn(sort);
                                navigation.put("SORT_TYPE", (isSortAsc) ? "asc" : "desc");
                                navigation.put("SORT_COLUMN_ID", sortColId);
                                // The sort column is added to the select list if it is missing.
                                if (!query.getSelectColumns().contains(sortColumn)) {
                                    query.addSelectColumn(sort);
                                }
                            }
                        }
                    }
                    //Interceptor - Row level control
                    if(!isForPreview) {
                        // The interceptor applies row-level restrictions. Preview mode only adds
                        // the OU join that the selection needed.
                        executor.modifyQuery(accntId, userId, reportType, ouFilterDetails, query);//No OutputString
                    } else if(ouFilterDetails.optBoolean("OU_TABLE_JOIN_REQUIRED",false)) {// No I18N
                        JSONObject clonedOUFilter = JSONUtil.clone(ouFilterDetails);//No OutputString
                        clonedOUFilter.put("SHOW_SPL_FILTER",false);// No I18N
                        clonedOUFilter.put("OU_TABLE_JOIN_REQUIRED",true);//No OutputString
                        executor.modifyQuery(accntId, userId, reportType, clonedOUFilter, query);
                    }

                    if(requestDetails.has("DB_FILTER_ARRAY")) {
                        JSONArray dbFilterArray = requestDetails.getJSONArray("DB_FILTER_ARRAY");
                        for (int size = 0; size < dbFilterArray.length(); size++) {
                            JSONObject filter = dbFilterArray.getJSONObject(size);
                            // The bounds of the first DB_TIME_PERIOD filter are given to the query
                            // as its time window.
                            if (filter.optString("COMPONENT_NAME", null).equalsIgnoreCase("DB_TIME_PERIOD")) {
                                JSONObject filterValue = JSONUtil.parseToJSONObject(filter.optString("FILTER_VALUE", null));
                                query.setMinMaxTime(filterValue.getLong("START_DATE"),filterValue.getLong("END_DATE"));
                                break;
                            }
                        }
                    }

                    // In preview mode the count is the selected count, since only selected rows
                    // are listed.
                    int count = isForPreview ? selectedCount : query.getResultSize();// in preview the select query set is to be displayed

                    int size = count;
                    count = (requestDetails.has("ROW_COUNT")) ? (int) requestDetails.get("ROW_COUNT") : count;

                    int page = (int) requestDetails.get("PAGE");
                    // Example: size 45 with ROW_COUNT 20 gives maxPage 2. A page of -1 or 5
                    // becomes 3, because 45 % 20 is 5. START_COUNT is then 41 and END_COUNT is 40
                    // plus the rows read. With size 40 the last page is 2. A zero count is treated
                    // as 1.
                    int maxPage = size / ((count != 0) ? count : 1);
                    if (page == -1 || page > maxPage) {
                        if (size % ((count != 0) ? count : 1) == 0) {
                            page = maxPage;
                        } else {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // An empty result gives START_COUNT 0.
                    navigation.put("START_COUNT", (size != 0) ? (((1 + (count * page)) - count)) : 0);
                    navigation.put("TOTAL_COUNT", size);
                    if(countOnly) {
                        data.put("NAVIGATION", navigation);//No OutputString
                        return data;
                    }
                    if (requestDetails.has("CURRENT_PAGE")){
                        JSONArray currentPageKey = new JSONArray(requestDetails.optString("CURRENT_PAGE",null));
                        query.setCurrentPageKey(currentPageKey);
                    }
                    if (requestDetails.has("NEXT_PAGE")){
                        JSONArray nextPageKey = new JSONArray(requestDetails.optString("NEXT_PAGE",null));
                        query.setNextPageKey(nextPageKey);
                    }
                    // Page 1 needs no page operation. A page of -1 asks for the last page;
                    // otherwise IS_NEXT chooses forward or back from the given page keys.
                    if (requestDetails.getInt("PAGE") != 1) {
                        query.setPageOperation((requestDetails.getInt("PAGE") == -1) ? Operator.NEXT_ALL : (requestDetails.optBoolean("IS_NEXT")) ? Operator.NEXT : Operator.PREV);
                    }
                    int startIndex = (1 + (count * page)) - count;
                    // A negative start, as with an empty result, is clamped to 0.
                    query.setRange((startIndex < 0) ? 0 : startIndex, count);
                    logger.finest("Report query for report-" + reportName + " : " + query.getQueryAsString());//No OutputString
                    QueryResult result = query.execute();
                    String identityColName = null;
                    String displayColName = null;
                    // Identity and display columns are read from the result by their table/column
                    // alias.
                    if (identityCol != null) {
                        Row col = columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), identityCol, QueryConstants.EQUAL));//No OutputString
                        identityColName = col.get("RESULT_TABLE_NAME") + "/" + col.get("RESULT_COLUMN_NAME");
                    }
                    if (displayCol != null) {
                        Row col = columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), displayCol, QueryConstants.EQUAL));//No OutputString
                        displayColName = col.get("RESULT_TABLE_NAME") + "/" + col.get("RESULT_COLUMN_NAME");
                    }
                    int k = 0;
                    JSONArray visibleColumns = columnDetails.getJSONArray("VISIBLE_COLUMNS");
                    JSONArray identityColumns = columnDetails.optJSONArray("IDENTITY_COLUMNS");
                    DataHandler.ReportDataCustomizer dataCustomizer = new DataHandler.ReportDataCustomizer(reportId, userId,isESReport);

                    while (result.next())
                    {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray row = new JSONArray();
                        JSONObject colNameVsValue = new JSONObject();
                        JSONArray idInfo = null;
                        Boolean isManaged = false;
                        for (int q = 0; q < visibleColumns.length(); q++)
                        {
                            JSONObject column = visibleColumns.getJSONObject(q);
                            String columAlias = column.optString("COLUMN_ALIAS", null);
                            Long columnDataType = column.getLong("COLUMN_DATA_TYPE");
                            String extendedPropertiesString = column.optString("EXTENDED_PROPERTIES", null);
                            JSONObject extendedProperties = extendedPropertiesString != null ? new JSONObject(extendedPropertiesString) : new JSONObject();

                            // Date-type columns from DATETIME to INFINITE_DATE_RANGE, except
                            // GMT_DATE, are read as Date; all others are read as raw values.
                            JSONObject columnData = (JSONObject) dataCustomizer.getCustomizedData((columnDataType.longValue() != ColumnDataType.GMT_DATE.getColumnDataType() && columnDataType.longValue() >= ColumnDataType.DATETIME.getColumnDataType() && columnDataType.longValue() <= ColumnDataType.INFINITE_DATE_RANGE.getColumnDataType()) ? result.getAsDate(columAlias) : result.getValue(columAlias), ColumnDataType.getColumnDataType(columnDataType.intValue()), extendedProperties);
                            // When a customizer class is set, it is loaded and its static
                            // getCustomizedData replaces COLUMN_DATA for every cell.
                            if(StringUtils.isNotBlank(extendedDataCustomizerClassname)) {
                                Class<?> extendedDataCustomizerClass = Class.forName(extendedDataCustomizerClassname);
                                Class<?>[] argTypes = {Object.class,Object.class,String.class,String.class,String.class,String.class,ColumnDataType.class, JSONObject.class,ADSResourceBundle.class};
                                Method extendedDataCustomizerMethod = extendedDataCustomizerClass.getMethod("getCustomizedData", argTypes);// No I18N
                                if(extendedDataCustomizerMethod != null) {
                                    columnData.put("COLUMN_DATA",extendedDataCustomizerMethod.invoke(null, columnData.get("COLUMN_DATA"),result.getValue(columAlias),column.optString("TABLE_NAME", null),column.optString("COLUMN_NAME", null),column.optString("COLUMN_ALIAS", null),column.optString("COLUMN_DISPLAY_NAME", null),ColumnDataType.getColumnDataType(columnDataType.intValue()),extendedProperties,rb));
                                }
                            }
                            columnData.put("COLUMN_INDEX",visibleColumns.getJSONObject(q).get("COLUMN_INDEX"));
                            row.put(columnData);
                            // VALUES keeps the raw values by column name alongside the formatted
                            // cells.
                            colNameVsValue.put(column.optString("COLUMN_NAME", null), result.getValue(columAlias));
                        }
                        try {
                            if (identityColumns != null) {
                                if (idInfo == null) {
                                    idInfo = new JSONArray();
                                }
                                for (int i = 0; i < identityColumns.length(); i++) {

                                    JSONObject idColumn = new JSONObject();
                                    idColumn.put("ID_TABLE_NAME", identityColumns.getJSONObject(i).get("id_table_name"));
                                    idColumn.put("ID_COLUMN_NAME", identityColumns.getJSONObject(i).get("id_column_name"));
                                    idColumn.put("ID_VALUE", result.getValue(idColumn.optString("ID_TABLE_NAME", null) + "/" + idColumn.optString("ID_COLUMN_NAME", null)));
                                    // org.json's put with a null value removes the key, so
                                    // has("ID_VALUE") is false when the result had no value.
                                    if (idColumn.has("ID_VALUE")) {
                                        // Identical table, column and value combinations are kept
                                        // only once.
                                        boolean alreadyPresent = false;
                                        for (int j = 0; j < idInfo.length(); j++) {
                                            JSONObject apIdColumn = idInfo.getJSONObject(j);
                                            if (apIdColumn.optString("ID_TABLE_NAME", null).equalsIgnoreCase(idColumn.optString("ID_TABLE_NAME", null)) && apIdColumn.optString("ID_COLUMN_NAME", null).equalsIgnoreCase(idColumn.optString("ID_COLUMN_NAME", null)) && apIdColumn.get("ID_VALUE").equals(idColumn.get("ID_VALUE"))) {
                                                alreadyPresent = true;
                                                break;
                                            }
                                        }
                                        if (!alreadyPresent) {
                                            idInfo.put(idColumn);
                                        }
                                    }else  if(result.getValue("OBJECT_ID") !=null){
                                        idColumn.put("ID_TABLE_NAME", identityColumns.getJSONObject(i).get("id_table_name"));
                                        idColumn.put("ID_COLUMN_NAME", "OBJECT_ID");
                                        idColumn.put("ID_VALUE", result.getValue("OBJECT_ID"));
                                        idInfo.put(idColumn);
                                    }
                                    rowDetails.putOpt("ID_INFO",idInfo);
                                }
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
                        }
                        rowDetails.put("COLUMNS", row);
                        if (isSelectedColumnAvailable) {
                            // IS_SELECTED is 1 for selected rows, as set by the column added
                            // above.
                            rowDetails.put("IS_SELECTED", result.getValue("IS_SELECTED").equals(1));
                        }
                        if (displayCol != null) {
                            rowDetails.put("CLIENT_VALUE", result.getAsString(displayColName));
                        }
                        if (identityCol != null) {
                            rowDetails.put("SERVER_VALUE", result.getAsString(identityColName));
                        }
                        rowDetails.put("VALUES", colNameVsValue);
                        // The base query selected the managed columns, so a row is managed when
                        // its recipient type is null or not a user type, its user type is Guest,
                        // its MANAGED flag is set, or the report is DELETED_USERS or GUEST_USERS.
                        if(baseQuery.getValue()) {
                            String recipientType = result.getAsString("MANAGED_RECIPIENT_TYPE_DETAILS");//No OutputString
                            String userType = LicenseManager.isAzureNotSupported() ? null : result.getAsString("MANAGED_USER_TYPE");
                            isManaged = recipientType == null ||
                                    !(recipientType.equalsIgnoreCase("User") ||
                                            recipientType.equalsIgnoreCase("UserMailbox") ||
                                            recipientType.equalsIgnoreCase("UserMail") ||
                                            recipientType.equalsIgnoreCase("DisabledUser")) || Objects.equals(userType, "Guest");
                            rowDetails.put("IS_MANAGED",isManaged || result.getAsBoolean("MANAGED") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("GUEST_USERS"));//No I18N
                        } else {
                            // Without managed columns, every row counts as managed.
                            rowDetails.put("IS_MANAGED",true);
                        }
                        allRows.put(rowDetails);
                        k++;
                    }
                    // END_COUNT is the page start minus one, plus the number of rows read.
                    navigation.put("END_COUNT", (size != 0) ? (((count * page) - count) + k) : 0);
                    if (query.getNextPageKey() != null)
                        navigation.put("NEXT_PAGE", query.getNextPageKey());
                    if (query.getCurrentPageKey() != null)
                        navigation.put("CURRENT_PAGE", query.getCurrentPageKey());

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
                }
            }
            }
            // These keys are set even when no rows were read.
            data.put("SELECTED_ACCOUNT", accntId);
            data.put("ROWS", allRows);
            data.put("RTM_INIT_CALL",rtmInitCall);
            data.put("NAVIGATION", navigation);
            data.put("IS_REPORT_RUNNING", isReportRunning);
            data.put("REPORT_STATUS", generatedStatus);
             data.put("DISPLAY_NAME", rb.getString((String)reportRow.get("DISPLAY_NAME")));
            data.put("SELECT_CRITERIA_INFO", selectCritInfo);
            logger.log(Level.FINEST, "is reportid::" + reportId + " Running::" + isReportRunning);
        }

        catch (Exception e)
        {
            // Errors are logged, and the caller receives whatever data was filled in before the
            // failure.
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return data;
    }

    public static Boolean isDistinctNeeded(JSONObject requestDetails)
    {
        // DISTINCT applies only to MGMT_USERS_WITH_GROUP_DETAILS in the MANAGEMENT module.
        return "MANAGEMENT".equals(requestDetails.optString("MODULE")) && "MGMT_USERS_WITH_GROUP_DETAILS".equalsIgnoreCase(requestDetails.optString("REPORT_NAME", ""));
    }

    private static String getStatusMessage (Row row, ADSResourceBundle rb)
    {
        String statusMsg;
        // Builds the localised status message for a generation that did not succeed.
        String status = row.get("STATUS").toString();
        String errorDetails = (String) row.get("ERROR_DETAILS");
        switch (status) {

            // DEPENDENCY_FAILURE stores a JSON array in ERROR_DETAILS. Each element is either a
            // resource key or an object that names the dependent report and its ERROR or
            // PARTIAL_SUCCESS_ERROR.
            case "DEPENDENCY_FAILURE":

                JSONArray arr = new JSONArray(errorDetails);
                JSONArray res = new JSONArray();

                for (int i = 0; i < arr.length(); i++) {
                    String errorMsg = arr.get(i).toString();
                    JSONObject errorObj = null;

                    if ((errorObj = JSONUtil.parseToJSONObject(errorMsg)) != null) {
                        String reportName  = rb.getString(errorObj.getString("REPORT_NAME"));
                        if(errorObj.has("ERROR")){
                            errorMsg = rb.getString(errorObj.getString("ERROR"));
                            errorMsg = rb.handleGetObject("o365.reports.dependency_error_msg",new String[] {errorMsg,reportName});
                        }
                        else if(errorObj.has("PARTIAL_SUCCESS_ERROR")){
                            errorMsg = rb.handleGetObject(errorObj.getString("PARTIAL_SUCCESS_ERROR"),new String[] {reportName});
                        }
                    }
                    else {
                        errorMsg = rb.getString(errorMsg);
                    }

                    res.put(errorMsg);
                }
                // The result is a JSON array as text, which getReport parses and joins with
                // spaces.
                statusMsg = res.toString();
                break;

            default:
                // Otherwise ERROR_DETAILS is the resource key, or STATUS when there are no
                // details.
                if (errorDetails != null) {
                    statusMsg = rb.getString(errorDetails);
                }
                else {
                    statusMsg = rb.getString(status);
                }
                break;
        }

        return statusMsg;
    }
    public static boolean hasUserDependentInput(Long reportId) throws DataAccessException
    {
        // True when the report has a TIME_PERIOD component, which means its data depends on the
        // period the user chooses.
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
        Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL,false));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("O365ReportUIComponents","*"));
        query.addSortColumn(new SortColumn("O365ReportUIComponents","ORDER_ID",true));

        DataObject dObj = CommonUtil.getPersistence().get(query);

        return !dObj.isEmpty();
    }


    public static Criteria getReportCriteria ( Long reportId, JSONObject requestDetails, DataObject columns) throws Exception {
        // Without a query, UPN filters cannot match custom tables by alias and group filters
        // cannot add joins.
        return getReportCriteria(reportId, requestDetails, columns, null);
    }

    public static Criteria getReportCriteria ( Long reportId, JSONObject requestDetails, DataObject columns, ReportQuery query) throws Exception{
        // Assembles every criteria for a report request and ANDs them in this order: business
        // hours, FILTER_ARRAY, search, user toggles, UPN filter, virtual tenant, DB filters or
        // their defaults, hidden filters, saved report filter, privacy, join generation id.
        // Returns null when the report has no columns.
        boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);
        // A report counts as saved if the request says so or if the report is one.
        boolean isSavedReport = (requestDetails.optBoolean("IS_SAVED_REPORT") || ReportHandler.isSavedReport(reportId));
        boolean isUI = requestDetails.optBoolean("SKIP_SAVED_REPORT_CRITERIA", false);
        JSONObject reportProps = new JSONObject();
        ReportHandler.getReportDetails(reportId, reportProps);
        Criteria queryCriteria = null;
        if(columns == null) {
           // Metadata is loaded from the request's REPORT_ID when the caller did not supply it.
           columns = getReportColumnsDO(requestDetails.getLong("REPORT_ID"));
        }
        if (!columns.isEmpty()) {
            if(requestDetails.has("IS_BUSINESS_HOURS")) {
                JSONObject businessHours = BusinessHoursHandler.getBusinessHours(requestDetails.getLong("USER_ID"));
                // Business hours apply only when the user has stored hours and the request value
                // is not ALL.
                if (businessHours != null && !requestDetails.get("IS_BUSINESS_HOURS").toString().equalsIgnoreCase("ALL")) {
                    queryCriteria = getBusinessHoursCriteria(queryCriteria, requestDetails, columns, isESCriteria);
                }
            }

            if (requestDetails.has("FILTER_ARRAY")) {
                JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
                // USER_ID is required whenever FILTER_ARRAY is present.
                Criteria filterCrit = getFilterCriteria (reportId, requestDetails.getLong("USER_ID"), filterArray, columns);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if (requestDetails.has("IS_SEARCH") && requestDetails.getBoolean("IS_SEARCH"))
            {
                Criteria filterCrit = getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"), columns, requestDetails.getLong("USER_ID"));
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            // Only the key's presence matters; blocked users are excluded.
            if (requestDetails.has("DISABLED_USER"))
            {
                Column column = new Column("O365Users", "BLOCK_CREDENTIAL","O365Users/BLOCK_CREDENTIAL");
                Criteria filterCrit = new Criteria(column, true, QueryConstants.NOT_EQUAL);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            // Only the key's presence matters; users who never logged on are excluded.
            if (requestDetails.has("NEVER_LOGGED_ON"))
            {
                Column column = new Column("O365MailboxSize", "LAST_LOGON_TIME","O365MailboxSize/LAST_LOGON_TIME");
                Criteria filterCrit = new Criteria(column, null, QueryConstants.NOT_EQUAL);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if(requestDetails.has("UPN_FILTER")) {

                // UPN_FILTER is JSON text. Without DELEGATED_DOMAINS, the selection passed on is
                // null.
                JSONObject upnFilter = new JSONObject(requestDetails.optString("UPN_FILTER", null));

                if(upnFilter.has("COLUMN_IDS")){

                    JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");
                    JSONArray selectedDomains = null;
                    if (upnFilter.has("DELEGATED_DOMAINS")) {
                        selectedDomains = upnFilter.getJSONArray("DELEGATED_DOMAINS");
                    }
                    JSONArray accountDomains = null;
                    if (requestDetails.has("O365_ACCOUNT_ID")) {
                        accountDomains = Office365Handler.getAccountDomainNames(requestDetails.getLong("O365_ACCOUNT_ID"), null, true);
                    }
                    Criteria upnCrit = getUPNFilter(selectedDomains, columnIds, columns, upnFilter.optBoolean("IS_DOMAIN"), accountDomains, query);
                    queryCriteria = DBUtil.andCriteria(queryCriteria, upnCrit);

                }
            }


            Criteria vtCriteria = getVTCriteria(requestDetails, columns);
            queryCriteria = DBUtil.andCriteria(queryCriteria, vtCriteria);

            // A true IS_DB_FILTER with an empty array adds nothing, not even the defaults.
            // Otherwise the defaults from checkDefaultDBCriteria apply.
            if (requestDetails.has("IS_DB_FILTER") && requestDetails.getBoolean("IS_DB_FILTER"))
            {
                JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");

                if (dbFilterCriteria.length() > 0) {

                    Criteria filterCrit = getDBFilterCriteria(reportId, dbFilterCriteria, columns, query,requestDetails.getLong("O365_ACCOUNT_ID"));
                    queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                }
            }
            else {
                Criteria filterCrit = checkDefaultDBCriteria(reportId,columns, query,requestDetails.getLong("O365_ACCOUNT_ID"));
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            Criteria hiddenCriteria = getHiddenCriteria(reportId, columns, requestDetails.getLong("USER_ID"), isESCriteria, requestDetails.getLong("O365_ACCOUNT_ID"));
            //drop the GROUP_COUNT part of the hidden criteria when the non-group-member component is applied
            if(ReportsUtil.isNonGroupMemberComponentApplied(requestDetails))
            {
                queryCriteria = DBUtil.andCriteria(queryCriteria, DBUtil.removeColumnCriteria(hiddenCriteria, "O365Users", "GROUP_COUNT"));
            }
            else
            {
                queryCriteria = DBUtil.andCriteria(queryCriteria, hiddenCriteria);
            }


            // The saved filter applies unless the request is a UI filter change marked to skip it.
            boolean applySavedReportFilter = (isSavedReport && !(requestDetails.optBoolean("IS_FILTER", false) && isUI));
            if(applySavedReportFilter)
            {
                // The first custom-params row with a DB_FILTER_VALUE for this report is used,
                // whichever user it belongs to.
                Criteria fil = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                fil = fil.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL));
                DataObject customReport = CommonUtil.getPersistence().get("O365ReportCustomParams", fil);

                if(!customReport.isEmpty())
                {
                    Row r = customReport.getFirstRow("O365ReportCustomParams");
                    String filterText = (String) r.get("DB_FILTER_VALUE");
                    JSONArray filterArray = new JSONArray(filterText);
                    Criteria filterCrit = getFilterCriteria(reportId, requestDetails.has("USER_ID") ? requestDetails.getLong("USER_ID") : null, filterArray, columns);
                    queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                }
            }

            if(requestDetails.has("PRIVACY_ENABLED_REPORT")){

                Row upnRow = columns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "USER_PRINCIPAL_NAME", QueryConstants.EQUAL));

                if(upnRow != null){
                    String tableName = (String)upnRow.get("RESULT_TABLE_NAME");
                    String colName = (String)upnRow.get("RESULT_COLUMN_NAME");
                    // Privacy mode uses comparator 13 with "@" on the user principal name.
                    // Otherwise the name must contain "@".
                    Criteria upnFilterCrit  = new Criteria(Column.getColumn(tableName, colName), "@", QueryConstants.CONTAINS);

                    if(requestDetails.getBoolean("PRIVACY_ENABLED_REPORT")){
                        upnFilterCrit  = new Criteria(Column.getColumn(tableName, colName), "@", 13);
                    }

                    queryCriteria = DBUtil.andCriteria(queryCriteria, upnFilterCrit);
                }
            }

            if(reportProps.has("EXTENDED_PROPERTIES") && requestDetails.has("O365_ACCOUNT_ID"))
            {
                JSONObject extProps = new JSONObject(reportProps.getString("EXTENDED_PROPERTIES"));
                // Some reports join a table from another report. Its rows are limited to that
                // report's current generation or later.
                if(extProps.has("INCLUDE_GENERATION_ID_CRITERIA_FOR_JOIN_TABLE"))
                {
                    JSONObject criteriaProps = extProps.getJSONObject("INCLUDE_GENERATION_ID_CRITERIA_FOR_JOIN_TABLE");
                    JSONObject repGenDetails = getReportGenDetails(ReportHandler.getReportId(criteriaProps.getString("REPORT_NAME")), requestDetails.getLong("USER_ID"), requestDetails.getLong("O365_ACCOUNT_ID"), false, null, false);
                    if(repGenDetails.has("REPORT_GENERATION_ID")) {
                        Criteria filterCrit = new Criteria(Column.getColumn(criteriaProps.optString("TABLE_NAME"), criteriaProps.optString("COLUMN_NAME")), repGenDetails.getLong("REPORT_GENERATION_ID"), QueryConstants.GREATER_EQUAL);
                        queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                    }
                }
            }

        }

        return queryCriteria;
    }


    /**
     * Each virtual tenant component in the request adds an OR over its object types, and the
     * components are AND-ed.
     */
    public static Criteria getVTCriteria (JSONObject requestDetails, DataObject columns) throws DataAccessException, JSONException
    {
        Criteria vtCriteria = null;
        HashMap<String, String[]> map = new HashMap<>();
        map.put("VT_UPN_FILTER", new String[]{"USERS"});
        map.put("VT_GROUP_FILTER", new String[]{"GROUPS"});
        map.put("VT_UPN_AND_GROUP_FILTER", new String[]{"USERS", "GROUPS"});
        map.put("VT_CONTACT_FILTER", new String[]{"CONTACTS"});
        map.put("VT_TEAM_FILTER", new String[]{"TEAMS"});
        map.put("VT_SP_SITE_FILTER", new String[]{"SHAREPOINT_SITES"});

        for(String vtComponent : map.keySet())
        {
            String[] ObjectTypes = map.get(vtComponent);
            if(requestDetails.has(vtComponent))
            {
                JSONObject vtUPNFilter = new JSONObject(requestDetails.optString(vtComponent, null));

                // The group component applies only with the V2 feature or when a chosen tenant is
                // a group tenant.
                if(Objects.equals(vtComponent, "VT_GROUP_FILTER"))
                {
                    HashSet<Long> vTenants = new HashSet<>();
                    if(vtUPNFilter.has("SELECTED_VTENANT"))
                    {
                        vTenants.add(vtUPNFilter.getLong("SELECTED_VTENANT"));
                    }
                    else if(vtUPNFilter.has("DELEGATED_vTENANTS"))
                    {

                        JSONArray array = vtUPNFilter.getJSONArray("DELEGATED_vTENANTS");
                        for (int i = 0; i < array.length(); i++) {
                            vTenants.add(array.getLong(i));
                        }
                    }

                    if(!FeatureUtil.isVTV2FeatureEnabled() && !VirtualTenantsHandler.isGroupVTenant(vTenants))
                    {
                        continue;
                    }
                }

                Criteria vtCrit = null;
                for(String objectType : ObjectTypes)
                {
                    vtCrit = DBUtil.orCriteria(vtCrit, getVTenantObjectCriteria(vtUPNFilter,objectType, columns));
                }

                vtCriteria = DBUtil.andCriteria(vtCriteria, vtCrit);
            }
        }

        return vtCriteria;
    }

    /**
     * Returns null when no tenants are given, virtual tenants are not supported, or the default
     * tenant is among those given, so no tenant restriction is added.
     */
    private static Criteria getVTenantObjectCriteria(JSONObject vtUpnFilter, String objectType, DataObject reportColumnDetailsDO) throws DataAccessException, JSONException
    {
        Criteria hiddenCrit  = null;

        if (vtUpnFilter.has("COLUMN_IDS")) {
            JSONArray columns = vtUpnFilter.getJSONArray("COLUMN_IDS");
            HashSet<Long> vTenants = null;
            if(vtUpnFilter.has("SELECTED_VTENANT"))
            {
                vTenants = new HashSet<>();
                vTenants.add(vtUpnFilter.getLong("SELECTED_VTENANT"));
            }
            else if(vtUpnFilter.has("DELEGATED_vTENANTS"))
            {
                vTenants = new HashSet<>();
                JSONArray array = vtUpnFilter.getJSONArray("DELEGATED_vTENANTS");
                for (int i = 0; i < array.length(); i++) {
                    vTenants.add(array.getLong(i));
                }
            }

            if(vTenants == null || !VirtualTenantsHandler.isVirtualTenantSupported() || vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId())){
                return hiddenCrit;
            }

            // For each listed column the handler's criteria are OR-ed.
            for (int i = 0; i < columns.length(); i++) {
                Long columnId = columns.getLong(i);

                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
                if (filR != null) {
                    String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    Long filterColDataType = (Long) filR.get("COLUMN_DATA_TYPE");
                    Column filCol = Column.getColumn(filterTable, filterCol);
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit, VirtualTenantsHandler.getVTObjectCriteria(vTenants, filCol, objectType, ColumnDataType.getColumnDataType(filterColDataType)));
                }
            }
        }

        return hiddenCrit;
    }





    /**
     * Builds default DB filters from the report's UI components and runs them through
     * getDBFilterCriteria. getReportCriteria uses this when the request has no DB filters.
     */
    public static Criteria checkDefaultDBCriteria(Long reportId,  DataObject columns, ReportQuery query ,Long accID) throws Exception {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId,false);
        Criteria c = null;

        if(uiComponents != null)
        {
            JSONArray filterArray = new JSONArray();
            for (int i = 0; i < uiComponents.length(); i++) {
                JSONObject componentModel = uiComponents.getJSONObject(i);
                JSONObject filter = new JSONObject();
                JSONObject filter1 = new JSONObject();

                filter.put("COLUMN_ID", componentModel.opt("COLUMN_ID"));
                filter.put("COMPONENT_NAME", componentModel.optString("COMPONENT_NAME",null));
                filter.put("COMPONENT_TYPE", componentModel.optString("COMPONENT_TYPE",null));

                if(componentModel.has("COUNT")&& componentModel.getBoolean("COUNT")) {

                    // COUNT components produce two filters: one with the default value joined by
                    // AND, and one with null joined by OR. The first is copied because the same
                    // object is changed for the second.
                    filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
                    filter.put("FILTER_CONDITION", 0);
                    filterArray.put(new JSONObject(filter.toString()));

                    filter.put("FILTER_VALUE", JSONObject.NULL);
                    filter.put("FILTER_CONDITION", 1);
                    filterArray.put(filter);
                }

                else if(componentModel.has("DB_TIME_PERIOD")&& componentModel.getBoolean("DB_TIME_PERIOD")){

                    JSONObject dateObject=new JSONObject();
                    // Time periods default to DEFAULT_VALUE days back from now; 7 gives now minus
                    // 604800000 ms.
                    dateObject.put("START_DATE",System.currentTimeMillis()-(componentModel.getLong("DEFAULT_VALUE")*24*60*60*1000));
                    dateObject.put("END_DATE",System.currentTimeMillis());
                    filter.put("FILTER_VALUE",dateObject.toString());
                    filter.put("FILTER_CONDITION",0);
                    filterArray.put(filter);
                }

                else if(componentModel.optBoolean("HIDDEN_FILTER") || componentModel.optBoolean("HIDDEN_FILTER_AND")) {


                    // Hidden filters keep their default value when it is not empty and join with
                    // OR.
                    if(componentModel.optString("DEFAULT_VALUE")!= null && !componentModel.optString("DEFAULT_VALUE").isEmpty() && componentModel.optString("DEFAULT_VALUE") != "") {
                        filter.put("FILTER_VALUE", componentModel.optString("DEFAULT_VALUE"));
                    }
                    else {
                        filter.remove("FILTER_VALUE");
                    }
                    filter.put("FILTER_CONDITION", 1);
                    filterArray.put(filter);

                }
                else if (componentModel.optBoolean("DUPLICATE")) {
                    // DUPLICATE uses the user's last selected columns with the brackets removed,
                    // so a single id [12] becomes 12.
                    JSONObject uicomp = getLastSelectedAttributes(reportId);
                    JSONArray colSelect = uicomp.has("COLUMNS_SELECTED") ? (JSONArray) uicomp.get("COLUMNS_SELECTED") : new JSONArray();

                    if (colSelect.length() > 0) {
                        String colId = colSelect.toString();
                        filter1.put("COLUMN_ID", colId.substring(1, colId.length() - 1));
                        filter1.put("COMPONENT_NAME", componentModel.optString("COMPONENT_NAME", null));
                        filter1.put("COMPONENT_TYPE", componentModel.optString("COMPONENT_TYPE", null));
                        filterArray.put(filter1);
                    }
                }
                else if (componentModel.optBoolean("EMPTY")) {
                    // EMPTY keeps the array text and joins its columns with AND.
                    JSONObject uicomp = getLastSelectedAttributes(reportId);

                    JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
                    if (colSelect.length() > 0) {
                        filter1.put("COLUMN_ID", colSelect.toString());
                        filter1.put("COMPONENT_NAME", componentModel.optString("COMPONENT_NAME", null));
                        filter1.put("COMPONENT_TYPE", componentModel.optString("COMPONENT_TYPE", null));
                        filter1.put("COMPONENT_CHOICE", "AND");
                        filterArray.put(filter1);
                    }
                }


            }

            c = getDBFilterCriteria(reportId, filterArray, columns, query,accID);

        }

        return c;
    }
     
    //Sets Date picked for a particular report

    public static void setCustomParams(final Long reportId, final Long userId, final Long accountId, final JSONObject json) throws DataAccessException, JSONException, ParseException
    {
        // Stores the picked date range for this user, report and account. Existing rows are
        // updated; otherwise a new row is inserted. Nothing happens without DATE_PICKED.
        Criteria crit = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        final DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", crit);
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("O365ReportCustomParams");
            while (iterator.hasNext()) {
                final Row r = (Row) iterator.next();
                if (json.has("DATE_PICKED")) {
                    r.set("CMDLET_PARAM_VALUE", updateDatePick(json.getJSONObject("DATE_PICKED"),userId));
                    obj.updateRow(r);
                    CommonUtil.getPersistence().update(obj);
                }
            }
        }
        else {
            final Row row = new Row("O365ReportCustomParams");
            if (json.has("DATE_PICKED")) {
                row.set("USER_ID", userId);
                row.set("REPORT_ID", reportId);
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("CMDLET_PARAM_VALUE", updateDatePick(json.getJSONObject("DATE_PICKED"),userId));
                obj.addRow(row);
                CommonUtil.getPersistence().add(obj);
            }
        }
    }
    
public static JSONObject getGraphModelForReport(final Long repId) {
        
        // A logged-in user credential is required here.
        final Long userId = AuthUtil.getUserCredential().getUserId();
        return getGraphModelForReport(repId,HDTAuthHandler.getDefaultADSResourceBundle(userId),userId);
    }
     public static JSONObject getGraphModelForReport(final Long repId,final ADSResourceBundle rb,final Long userId) {

        final JSONObject model = new JSONObject();
        Long modelId = Long.valueOf(-1L);
        DataSet dataset = null;
        Connection connection = null;
        try {
            // Integrated products return an empty model.
            if (ProductHandler.isIntegratedProduct) {
                return model;
            }
            final Table table = Table.getTable("O365ReportGraphs");
            final SelectQuery query = new SelectQueryImpl(table);
            final Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModelsVsReports"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN);
            final Join modelJoin = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModels"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(modelJoin);
            final Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "NAME"));
            query.addSelectColumn(Column.getColumn("O365GraphModels", "MODEL_TYPE"));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
             connection=relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query,connection);
            // Only the first graph model linked to the report is used.
            if (dataset.next()) {
                modelId = (Long)dataset.getValue("GRAPH_MODEL_ID");
                model.put("model_id", modelId);
                model.put("display_name", rb.getString(dataset.getValue("NAME").toString()));
                Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL));
                final DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", crit);
                // ALLOW_ADD is false when the user's dashboard already holds this model.
                if (!cols.isEmpty()) {
                    model.put("ALLOW_ADD", false);
                }
                else {
                    model.put("ALLOW_ADD", true);
                }
                model.put("HAS_INPUT", DashboardHandler.hasTimePeriodInput(modelId.longValue()));
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally{
            // The connection and the data set are closed even when an error occurs.
            DBUtil.safeClose(connection, dataset);
        }
        return model;
    }
     
 public static JSONObject getLastSelectedAttributes(final Long reportId) {
        // Without a credential, userId stays null and an empty object is returned.
        Long userId =null;
        if (AuthUtil.getUserCredential()!=null){
             userId =AuthUtil.getUserCredential().getUserId();
        }
        return getLastSelectedAttributes(reportId,HDTAuthHandler.getDefaultADSResourceBundle(userId),userId);
    }

     public static JSONObject getLastSelectedAttributes(final Long reportId,final ADSResourceBundle rb,final Long userId) {
        JSONObject dataModel = new JSONObject();
        // Returns the selected column ids, with their localised names joined by commas.
        if(userId != null) {
            JSONArray colIds = null;
            String colNames = "";
            DataSet dataSet=null;
            Connection connection=null;
            try {
                Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "IS_ATTRIB_SELECTED"), true, QueryConstants.EQUAL));
                final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportCustomColumns"));
                String[] columnList = {"COLUMN_ID"};
                String[] columnList1 = {"COLUMN_DISPLAY_NAME"};
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportCustomColumns", columnList));
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList1));
                query.setCriteria(crit);
                // The left join keeps selections whose column metadata is missing.
                Join joinTables = new Join("O365ReportCustomColumns", "O365ReportColumnDetails", new String[]{"COLUMN_ID"},
                        new String[]{"COLUMN_ID"}, Join.LEFT_JOIN);
                query.addJoin(joinTables);
                dataModel = new JSONObject();
                dataSet = relationalAPI.executeQuery(query,connection);
                colIds = new JSONArray();
                while (dataSet.next()) {
                    colIds.put(dataSet.getLong("COLUMN_ID"));
                    if(colNames.isEmpty()) {
                        colNames = rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                    }
                    else {
                            colNames = colNames + "," + rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                    }
                }
                dataModel.put("COLUMNS_SELECTED" , colIds);
                dataModel.put("NAMES_SELECTED", colNames);
            }
            catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            finally{
                DBUtil.safeClose(connection, dataSet);
            }
        }
        return dataModel;
    }
     
    public static boolean isManagedCriteriaApplicableForReport(final String reportName, final String module) {

        // module must not be null, because a switch on a null String throws NullPointerException.
        switch (module)
        {
            case "MANAGEMENT": {
                
                if (reportName.equalsIgnoreCase("DELETED_USERS")) return false;

                return true;
            }
            case "REPORTS": {
                
                // These report names are exempt from the managed filter in the REPORTS module.
                if (reportName.equalsIgnoreCase("O365_MAILBOXES")) return false;
                if (reportName.equalsIgnoreCase("ROOM_MAILBOXES")) return false;
                if (reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES")) return false;
                if (reportName.equalsIgnoreCase("USER_WITH_PHOTO")) return false;
                if (reportName.equalsIgnoreCase("ALL_USERS")) return false;
                if (reportName.equalsIgnoreCase("DELETED_USERS")) return false;
                if (reportName.equalsIgnoreCase("RECENTLY_DELETED_USER")) return false;
                if (reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE")) return false;
                if (reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE")) return false;
                if (reportName.equalsIgnoreCase("GUEST_USERS")) return false;
                
                if (reportName.equalsIgnoreCase("GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("DISTRIBUTION_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("MAIL_ENABLED_SECURITY_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("O365_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("SECURITY_GROUP_MEMBERS")) return false;
                if (reportName.equalsIgnoreCase("CONTACTS_WITH_OWNER")) return false;
                
                if (reportName.equalsIgnoreCase("SOFT_DELETED_MAILBOXES")) return false;

                return true;
            }
            
            case "OBJECT_GENERATION": {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    public static boolean isManagedCriteriaApplicable(Long accntId) throws DataAccessException
    {
        // Managed criteria apply when the user license count is not -1, or when LICENSE_MANAGED is
        // set to anything other than false.
        if(LicenseHandler.getUserLicenseCount() != -1 || !ProductHandler.getParam("LICENSE_MANAGED", accntId, null, String.valueOf(false)).equals(String.valueOf(false)))
        {
            return true;
        }
        return false;
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers) throws JSONException, MetaDataException {
        // Uses no alias for the managed columns.
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, false);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final boolean managedColumnAlias) throws JSONException, MetaDataException {
        // Uses no distinct tables, no gathering tables and no generation type.
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, managedColumnAlias, null, false, null);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final boolean managedColumnAlias, final ReportHandler.GenerationType generationType) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, managedColumnAlias, null, false, generationType);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final List<String> distinctTables, final boolean includeGatheringTables) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, false, distinctTables, includeGatheringTables, null);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final List<String> distinctTables, final boolean includeGatheringTables, final ReportHandler.GenerationType generationType) throws JSONException, MetaDataException {
        return getReportBaseQuery(reportId, accntId, reportGenId, version, onlyManagedUsers, false, distinctTables, includeGatheringTables, generationType);
    }

    public static Pair<ReportQuery, Boolean> getReportBaseQuery(final Long reportId, final Long accntId, final Long reportGenId, final int version, final boolean onlyManagedUsers, final boolean managedColumnAlias, final List<String> distinctTables, final boolean includeGatheringTables, final ReportHandler.GenerationType generationType) throws JSONException, MetaDataException {
        // Builds the base query from the table list that AttributeHandler returns. The first entry
        // is the base table. Later entries add joins, account and generation criteria, and the
        // managed user criteria and columns.
        final JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, Boolean.valueOf(true), Boolean.valueOf(includeGatheringTables));
        final JSONObject baseTableObj = tablesArray.getJSONObject(0);
        final Long baseJoinType = baseTableObj.getLong("JOIN_TYPE");
        String queryBaseTable;
        String dataBaseTable;
        boolean isManagedColumnAdded = false;
        // Join types 2, 4 and -1 make the result table the base; all other types use the join
        // table.
        if (baseJoinType.equals(2L) || baseJoinType.equals(4L)
                                || baseJoinType.equals(-1L))
                        {
            queryBaseTable = dataBaseTable = baseTableObj.optString("RESULT_TABLE_NAME", null);
                        }
                        else
                        {
            queryBaseTable = baseTableObj.optString("JOIN_TABLE_NAME", null);
            dataBaseTable = baseTableObj.optString("RESULT_TABLE_NAME", null);
        }
        if (version != -1) {
            // A versioned generation is read from the result table directly.
            queryBaseTable = dataBaseTable;
        }
        Criteria queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId,
                    QueryConstants.EQUAL);

        // O365ObjectReportResult rows are matched on the exact REPORT_GENERATION_ID.
        if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) {
        queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId,
                              QueryConstants.EQUAL));
        }

        else if (!baseJoinType.equals(-1L)) {
        // Other base tables filter on GENERATION_ID only when the table has such a column.
        if (MetaDataUtil.getTableDefinitionByName(queryBaseTable).getColumnNames().contains("GENERATION_ID")) {
                                // With parallel generation allowed, only rows of this generation
                                // (reportGenId) are kept; otherwise the filter uses GREATER_EQUAL
                                // against reportGenId instead of EQUAL, so it keeps more than exact
                                // matches.
                                if (generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED) {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "GENERATION_ID"), reportGenId,
                                        QueryConstants.EQUAL));
                                }
                                else {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "GENERATION_ID"), reportGenId,
                                        QueryConstants.GREATER_EQUAL));
            }
        }
        }

        // Index-backed reports query the index name instead of the table.
        final ReportQuery query = QueryUtil.getReportQuery(ProductHandler.isESEnabled && baseTableObj.has("RESULT_TABLE_INDEX_NAME"));
        query.setBaseTable(ProductHandler.isESEnabled && baseTableObj.has("RESULT_TABLE_INDEX_NAME") ? baseTableObj.optString("RESULT_TABLE_INDEX_NAME", null) : queryBaseTable,
                baseTableObj.optString("RESULT_TABLE_COLUMN"));
        boolean managedCritAdded = false;
        for (int i = 0; i < tablesArray.length(); ++i) {
            final JSONObject tableObj = tablesArray.getJSONObject(i);
            final String resultTableName = tableObj.optString("RESULT_TABLE_NAME", null);
            final Long joinType = tableObj.getLong("JOIN_TYPE");
            // Entries with join type -1 add no join.
            if (!joinType.equals(-1L)) {
                final Optional<Join> optionalJoin = getJoin(tableObj, queryBaseTable);
                optionalJoin.ifPresent(query::addJoin);
                // The managed recipient criteria is added only once, for the first O365Mailboxes
                // or O365Users table.
                if (!managedCritAdded && onlyManagedUsers && resultTableName.equalsIgnoreCase("O365Mailboxes")) {
                    managedCritAdded = true;
                    queryCriteria = queryCriteria.and(ManageLicenseHandler.getManageRecipientCriteria(resultTableName));
                }
                else if (!managedCritAdded && onlyManagedUsers && resultTableName.equalsIgnoreCase("O365Users") && !LicenseManager.isAzureNotSupported()) {
                    managedCritAdded = true;
                    queryCriteria = queryCriteria.and(ManageLicenseHandler.getManageRecipientCriteria(resultTableName));
                }
                // Managed columns are added only once. With managedColumnAlias they are named
                // table/column.
                if (!isManagedColumnAdded && resultTableName.equalsIgnoreCase("O365Mailboxes")) {
                    isManagedColumnAdded = true;
                    if (managedColumnAlias) {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED", resultTableName + "/" + "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", resultTableName + "/" + "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                    else {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                }
                else if (!isManagedColumnAdded && resultTableName.equalsIgnoreCase("O365Users") && !LicenseManager.isAzureNotSupported()) {
                    isManagedColumnAdded = true;
                    if (managedColumnAlias) {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED", resultTableName + "/" + "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", resultTableName + "/" + "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                    else {
                        query.addSelectColumn(new DBColumn(resultTableName, "MANAGED"));
                        query.addSelectColumn(new DBColumn(resultTableName, "RECIPIENT_TYPE_DETAILS", "MANAGED_RECIPIENT_TYPE_DETAILS"));
                    }
                }
                if (resultTableName.equalsIgnoreCase("O365Users") && !LicenseManager.isAzureNotSupported()) {
                    query.addSelectColumn(new DBColumn(resultTableName, "O365_USER_TYPE", "MANAGED_USER_TYPE"));
                }
            }
        }

        query.setCriteria(queryCriteria);
        final Row rtToProcess = new Row(dataBaseTable);
        // A composite primary key, or a table listed in distinctTables, makes the query DISTINCT.
        if (rtToProcess.getPKColumns().size() > 1 || (distinctTables != null && distinctTables.contains(dataBaseTable))) {
            query.setDistinct(true);
        }
        // The Boolean tells getReport whether the managed columns can be read from the result.
        return Pair.of(query, Boolean.valueOf(isManagedColumnAdded));
    }

    public static Optional<Join> getJoin(final JSONObject tableObj, final String queryBaseTable) throws MetaDataException {
        // Returns an empty Optional when the two tables are the same or the join type is not
        // recognised.
        Optional<Join> optionalJoin = Optional.empty();
        final Long joinType = tableObj.getLong("JOIN_TYPE");
        final int comparator = tableObj.getInt("JOIN_CRITERIA");
        final String resultTableName = tableObj.optString("RESULT_TABLE_NAME", null);
        String joinTableName = tableObj.optString("JOIN_TABLE_NAME", null);
        // References to O365ObjectReportResult point at the actual base table.
        if (joinTableName.equalsIgnoreCase("O365ObjectReportResult")) {
            joinTableName = queryBaseTable;
        }
        if (!joinTableName.equalsIgnoreCase(resultTableName)) {
            final String resultColumnName = tableObj.optString("RESULT_TABLE_COLUMN", null);
            final String joinColumnName = tableObj.optString("JOIN_COLUMN", null);
            Criteria joinCriteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
            // When both tables have O365_ACCOUNT_ID, an account match is added, so rows of
            // different accounts never join.
            if (MetaDataUtil.getTableDefinitionByName(joinTableName).getColumnNames().contains("O365_ACCOUNT_ID") && MetaDataUtil.getTableDefinitionByName(resultTableName).getColumnNames().contains("O365_ACCOUNT_ID")) {
                joinCriteria = DBUtil.andCriteria(joinCriteria, new Criteria(Column.getColumn(resultTableName, "O365_ACCOUNT_ID"), Column.getColumn(joinTableName, "O365_ACCOUNT_ID"), QueryConstants.EQUAL));
            }
            // Odd join types put the join table on the left, even ones the result table. Types 1
            // and 2 make a left join, types 3 and 4 an inner join. Any other value yields no join.
            if (joinType.equals(1L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, Join.LEFT_JOIN));
            }
            else if (joinType.equals(2L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, Join.LEFT_JOIN));
            }
            else if (joinType.equals(3L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, Join.INNER_JOIN));
            }
            else if (joinType.equals(4L)) {
                optionalJoin = Optional.of(new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, Join.INNER_JOIN));
            }
        }
        return optionalJoin;
    }


    public static String updateDatePick(final JSONObject datePicked, final long userId) throws JSONException, ParseException {
        // Writes the stored parameter text, for example "StartDate 01/31/2024 14:05:00 PM -EndDate
        // ...". The pattern uses HH with "a", so the marker follows a 24-hour hour.
        // Relative periods are resolved against UTC first. START_DATE and END_DATE must then hold
        // numeric millisecond strings; otherwise Long.parseLong throws NumberFormatException.
        com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(datePicked,TimeZone.getTimeZone("UTC"));
        final String startDate = datePicked.optString("START_DATE", null);
        final String endDate = datePicked.optString("END_DATE", null);
        final SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
        sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));
        Date date1 =null,date2=null;
        // Relative periods already hold UTC millis after setRelativeTimePeriod. Absolute picks are
        // converted from the user's picker time through ComponentUtils.
        date1 = datePicked.has("RELATIVE_TIME_PERIOD")? TimeZoneHandler.getUTCDate(Long.parseLong(startDate)) : TimeZoneHandler.getUTCDate(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(startDate)));
        date2 = datePicked.has("RELATIVE_TIME_PERIOD")? TimeZoneHandler.getUTCDate(Long.parseLong(endDate)) : TimeZoneHandler.getUTCDate(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(endDate)));
        return "StartDate " + sdf1.format(date1) + " -EndDate " + sdf1.format(date2);
    }

    /**
     * Returns the ids of reports whose service belongs to the REPORTS module.
     */
    public static HashSet supportedReports() throws DataAccessException {
        HashSet reports = new HashSet<>();
        // Called only for its side effect; moduleVsService is read on the next line.
        LicenseManager.getInstance();
        HashSet services = LicenseManager.moduleVsService.get("REPORTS");
        // Comparator 8 with an array, as used for the other multi-value filters in this class.
        Criteria criteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), services.toArray(), 8);
        DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365Reports", criteria);
        if (dataObject.size("O365Reports") > 0) {
            Iterator<Row> iterator = dataObject.getRows("O365Reports");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                reports.add(row.get("REPORT_ID"));
            }
        }
        return reports;
    }
    
    /**
     * Evaluates a pattern such as "1 AND (2 OR 3)" over 1-based filter positions, using two
     * stacks. AND and OR have equal precedence and apply left to right; brackets group.
     */
    public static Criteria formCriteria(Long reportId, JSONArray filters, DataObject columns, String pattern) throws Exception {
        // Stack For Operators
        Stack<Character> operator = new Stack<>();

        // Stack For Operands
        Stack<Criteria> values = new Stack<>();

        // AND and OR in any case become & and |, and whitespace is removed, so "1 and (2 OR 3)"
        // becomes "1&(2|3)".
        pattern = pattern.replaceAll("((a|A)(n|N)(d|D))", "&");
        pattern = pattern.replaceAll("((o|O)(r|R))", "|");
        pattern = pattern.replaceAll("\\s", "");
        int length = pattern.length();

        HashMap<Integer, Integer> positions = new HashMap<>();
        String regex = "[0-9]+";
        Pattern regPattern = Pattern.compile(regex);
        Matcher matcher = regPattern.matcher(pattern);

        // Records the start and end of every number, so multi-digit positions such as 12 are read
        // whole.
        while (matcher.find()) {
            positions.put(matcher.start(), matcher.end());
        }

        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);

            // Opening brackets
            if (c == '(') {
                operator.push(c);
            } else if (Character.isDigit(c)) {
                /**
                 * Digit represents filter position from which criteria needs to be generated and pushed to criteria stack
                 */
                if (positions.containsKey(i)) {
                    String str = pattern.substring(i, positions.get(i)); // 1 or 12
                    int index = Integer.parseInt(str) - 1; // array starts from 0 -> 1  or 12
                    // A position past the end of the filter list pushes null.
                    if (index < filters.length()) {
                        values.push(getFilterCriteria(reportId, new JSONArray().put(filters.getJSONObject(index)), columns));
                    } else {
                        values.push(null);
                    }
                    i = positions.get(i) - 1; // increment till second character i.e to read till 12 and not 1, 2
                }


            } else if (c == ')') {
                // A closing bracket applies operators until its opening bracket is reached.
                while (operator.peek() != '(') {
                    values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
                }
                operator.pop();

            } else if (c == '&' || c == '|') {
                // apply the stacked operators until an opening bracket is reached, then stack the current operator
                while (!operator.empty() && hasPrecedence(c, operator.peek())) {
                    values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
                }
                operator.push(c);
            }
        }

        // remaining operator left from equal precedence or low precedence
        while (!operator.empty()) {
            values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
        }

        // Trace of 1&(2|3): push C1, &, (, C2, |, C3. The closing bracket applies | to C3 and C2,
        // and the end applies & to that and C1. The result is C1 AND (C2 OR C3).
        return values.pop();
    }


    /**
     * All operators other than brackets are treated as having equal precedence.
     * @param op1 operator to be evaluated
     * @param op2 operator on top of the operator stack
     * @return true if the stacked operator is to be applied first, false if it is a bracket
     */
    private static boolean hasPrecedence(char op1, char op2) {
        // Only brackets stop the reduction, so 1|2&3 gives (1|2)&3.
        return op2 != '(' && op2 != ')';
    }

    private static Criteria applyOperation(char c, Criteria c1, Criteria c2) {
        // c1 is the later operand; the order does not change an AND or an OR.
        if (c == '&') {
            return DBUtil.andCriteria(c1, c2);
        } else if (c == '|') {
            return DBUtil.orCriteria(c1, c2);
        } else {
            throw new UnsupportedOperationException("Invalid Criteria");
        }
    }

    public static JSONObject processSelectCriteria(Long reportId, Long dependantColumnId, JSONArray selectActionsArray,Long userId, Long accntId,
            String reportType, ReportInterceptor.Executor executor,  JSONObject requestDetails) throws Exception {
        // Loads the report's own columns before processing.
        return processSelectCriteria(reportId, getReportColumnsDO(reportId), dependantColumnId,  selectActionsArray, userId, accntId, reportType, executor, requestDetails);
    }

    public static JSONObject processSelectCriteria(Long reportId, DataObject columns, Long dependantColumnId, JSONArray selectActionsArray,
            Long userId, Long accntId, String reportType, ReportInterceptor.Executor executor,JSONObject requestDetails) throws Exception {		
        // Turns select and deselect actions into one criteria. A SELECT ORs its criteria in, a
        // DESELECT ANDs its negation, and an ALL action resets everything.
        JSONObject selectCriteriaResult = new JSONObject();
        Criteria resultSelectCriteria = null;
        JSONArray newSelectActions = new JSONArray();
        Boolean isLastCriteriaDenotesAllObjects = false;
		Criteria idColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), dependantColumnId, QueryConstants.EQUAL);
        
        // The identity column must be present in columns.
        Row filR = columns.getRow("O365ReportColumnDetails", idColCrit);
        Column criteriaColumn = Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME"));
        
        
        for (int i = 0; i < selectActionsArray.length(); i++) {
            JSONObject selectAction = selectActionsArray.getJSONObject(i);
            Criteria selectActionCriteria = null;
            boolean isSelect = selectAction.optString("ACTION", "SELECT").equalsIgnoreCase("SELECT");
            // ALL drops earlier actions. Select-all means the column is not null; deselect-all
            // means it is null.
            if (selectAction.optBoolean("ALL")) {
                newSelectActions = new JSONArray();
                newSelectActions.put(selectAction);
                if (isSelect) {
                // SELECT ALL means the column is not null (NOT_EQUAL), and DESELECT ALL means
                // it is null (EQUAL).
                resultSelectCriteria = new Criteria(criteriaColumn, null,QueryConstants.NOT_EQUAL);
                }
                else {
                	 resultSelectCriteria = new Criteria(criteriaColumn, null,QueryConstants.EQUAL);
                }
                isLastCriteriaDenotesAllObjects = true;
            } else {
                // Search actions may also add an OU filter from the interceptor and a
                // FILTER_ARRAY.
                if (selectAction.has("SEARCH_ARRAY")) {
                    selectActionCriteria = getSearchCriteria(reportId, selectAction.getJSONArray("SEARCH_ARRAY"), columns, userId);
                                        
                    if(selectAction.has("OU_FILTER_OBJECT"))
                    {
                        // The OU filter is applied to a throwaway query. The right part of its
                        // O365Users join criteria joins this action's criteria, and
                        // OU_FILTER_ADDED tells getReport to copy the join.
                        JSONObject oufilterObject = new JSONObject(selectAction.optJSONObject("OU_FILTER_OBJECT").toString());
                        ReportQuery q = QueryUtil.getReportQuery();
                        oufilterObject.put("TASK_ID", requestDetails.get("TASK_ID")).put("REPORT_NAME", requestDetails.get("REPORT_NAME")).
                            put("SESSION", requestDetails.get("SESSION"))
                            .put("IS_REAL_TIME", requestDetails.get("IS_REAL_TIME"))
                            .put("REPORT_ID",requestDetails.get("REPORT_ID"))
                            .put("QUERY_TYPE","REPORT_QUERY");
                        executor.modifyQuery(accntId, userId, reportType, oufilterObject,q );
                        for(Join join : q.getJoins())
                        {
                            if (join.getBaseTable().getTableName().equalsIgnoreCase("O365Users") && selectActionCriteria != null)
                            {
                                selectActionCriteria = selectActionCriteria.and(join.getCriteria().getRightCriteria());
                                selectCriteriaResult.put("OU_FILTER_ADDED", true);
                        }
                    }
                    }
                    if (selectAction.has("FILTER_ARRAY") && selectActionCriteria != null) {
                        selectActionCriteria = selectActionCriteria.and(getFilterCriteria(reportId, selectAction.getJSONArray("FILTER_ARRAY"), columns));
                    }
                    newSelectActions.put(selectAction);
                } else if (selectAction.has("FILTER_ARRAY")) {
                        selectActionCriteria = getFilterCriteria(reportId, selectAction.getJSONArray("FILTER_ARRAY"), columns);
                     	newSelectActions.put(selectAction);
                        
                    if(selectAction.has("OU_FILTER_OBJECT"))
                    {
                        JSONObject oufilterObject = new JSONObject(selectAction.optJSONObject("OU_FILTER_OBJECT").toString());
                        ReportQuery q = QueryUtil.getReportQuery();
                        oufilterObject.put("TASK_ID", requestDetails.get("TASK_ID")).put("REPORT_NAME", requestDetails.get("REPORT_NAME")).
                            put("SESSION", requestDetails.get("SESSION"))
                            .put("IS_REAL_TIME", requestDetails.get("IS_REAL_TIME"))
                            .put("REPORT_ID",requestDetails.get("REPORT_ID"))
                            .put("QUERY_TYPE","REPORT_QUERY");
                        executor.modifyQuery(accntId, userId, reportType, oufilterObject,q );
                        for(Join join : q.getJoins())
                        {
                            if (join.getBaseTable().getTableName().equalsIgnoreCase("O365Users") && selectActionCriteria != null)
                            {
                                selectActionCriteria = selectActionCriteria.and(join.getCriteria().getRightCriteria());
                                selectCriteriaResult.put("OU_FILTER_ADDED", true);
                                break;
                            }
                        }
                     }
                    
                } else if (selectAction.has("IDENTITY_COLUMN_VALUES")) {
                	// Identity values use IN on the identity column, as strings.
                	newSelectActions.put(selectAction);
                    JSONArray idColValues = selectAction.getJSONArray("IDENTITY_COLUMN_VALUES");
                    String[] idColValuesArr = new String[idColValues.length()];
                    for (int j = 0; j < idColValues.length(); j++) {
                    	idColValuesArr[j] = idColValues.optString(j,null);
                    }
                    selectActionCriteria = new Criteria(criteriaColumn,idColValuesArr,QueryConstants.IN);
                    
                }
                else if (selectAction.has("OU_FILTER_OBJECT")) {
                    JSONObject oufilterObject = new JSONObject(selectAction.optJSONObject("OU_FILTER_OBJECT").toString());
                    ReportQuery q = QueryUtil.getReportQuery();
                    oufilterObject.put("TASK_ID", requestDetails.get("TASK_ID")).put("REPORT_NAME", requestDetails.get("REPORT_NAME")).
                        put("SESSION", requestDetails.get("SESSION"))
                        .put("IS_REAL_TIME", requestDetails.get("IS_REAL_TIME"))
                        .put("REPORT_ID",requestDetails.get("REPORT_ID"))
                        .put("QUERY_TYPE","REPORT_QUERY");
                    executor.modifyQuery(accntId, userId, reportType, oufilterObject,q );
                    for(Join join : q.getJoins())
                    {
                        if (join.getBaseTable().getTableName().equalsIgnoreCase("O365Users"))
                        {
                            selectActionCriteria = join.getCriteria().getRightCriteria();
                            selectCriteriaResult.put("OU_FILTER_ADDED", true);
                            break;
                        }
                    }
                    newSelectActions.put(selectAction);
                }
                // A deselect negates its criteria. Example: SELECT {a,b} then DESELECT {b} gives
                // col IN {a,b} AND NOT col IN {b}.
                if(!isSelect) {
                    selectActionCriteria = selectActionCriteria.negate();
                }
                
                if (isSelect) {
                    resultSelectCriteria = DBUtil.orCriteria(resultSelectCriteria, selectActionCriteria);
                }
                else {
                    resultSelectCriteria = DBUtil.andCriteria(resultSelectCriteria, selectActionCriteria);
                }
                isLastCriteriaDenotesAllObjects = false;
            }
        }
        selectCriteriaResult.put("SELECT_CRITERIA", newSelectActions);
        // SELECT_ALL or DESELECT_ALL is set only when the last action was ALL; otherwise the
        // criteria itself is returned.
        if (isLastCriteriaDenotesAllObjects) {
        	if(newSelectActions.getJSONObject(0).optString("ACTION", "SELECT").equalsIgnoreCase("SELECT")) {
        		selectCriteriaResult.put("SELECT_ALL", true);
        	}
        	else{
        		selectCriteriaResult.put("DESELECT_ALL", true);
            }
        } else {
                selectCriteriaResult.put("SELECT_QUERY_CRITERIA_OBJECT", resultSelectCriteria);
        }
        return selectCriteriaResult;
    }

    /**
     * Quick search: comma-separated terms, each tested with CONTAINS on every identifier-like
     * column, all OR-ed. "alice, bob" on two such columns gives four tests.
     */
    public static Criteria getSearchQueryForColumns(Long reportId, DataObject columns,String search_string) {
        Criteria searchCrit = null;
        try {
            String[] searchArray = search_string.split(",");
            if (searchArray.length != 0) {
                Iterator iterator = columns.getRows("O365ReportColumnDetails", (Criteria) null);
                while (iterator.hasNext()) {
                    Row filR = (Row) iterator.next();
                    String searchTable = (String) filR.get("RESULT_TABLE_NAME");
                    String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                    if (searchCol.contains("MAILBOX_EMAIL") || searchCol.contains("MAILBOX_UPN")
                            || searchCol.contains("DISPLAY_NAME") || searchCol.contains("IDENTITY")
                            || searchCol.contains("USER_PRINCIPAL_NAME") || searchCol.contains("USER_EMAIL")
                            || searchCol.contains("USER_CN") || searchCol.contains("DEVICE_NAME")
                            || searchCol.contains("EMPLOYEE_ID") || searchCol.equalsIgnoreCase("TITLE")
                            || searchCol.equalsIgnoreCase("LOGIN_NAME")) {
                        for (String searchStr : searchArray) {
                            // Empty pieces are skipped; the others are trimmed.
                            if(searchStr != null && !searchStr.isEmpty()) {
                                searchStr = searchStr.trim();
                                if(searchCrit == null) {
                                    searchCrit = new Criteria(Column.getColumn(searchTable, searchCol), searchStr, QueryConstants.CONTAINS, false);
                                }
                                else {
                                    searchCrit = searchCrit.or(Column.getColumn(searchTable, searchCol), searchStr, QueryConstants.CONTAINS,false);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID="+reportId+" Exception Message="+e.getMessage(), e);
        }
        return searchCrit;
    }
    
    /**
     * True when the report, or a report recorded as its dependent in O365ReportRelation, has an
     * index name. Errors give false.
     */
    public static boolean isESDependentReport(Long reportId) {
        boolean res = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Reports"));
            query.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            query.addSelectColumn(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"));

            // A left join is used so that reports without a relation row are still returned by the
            // query.
            query.addJoin(new Join("O365Reports", "O365ReportRelation", new String[]{"REPORT_ID"}, new String[]{"DEPENDENT_REPORT_ID"}, Join.LEFT_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("O365ReportRelation", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"), null, QueryConstants.NOT_EQUAL, false));
            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
            res = !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isESErrorReport REPORT_ID="+reportId, e);
        }
        return res;
    }
    
    
    /**
     * True when the report has an index name. Errors give false.
     */
    public static boolean isESReport(Long reportId) {
        boolean res = false;
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                    .and(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"), null, QueryConstants.NOT_EQUAL, false));
            res = !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isESReport REPORT_ID="+reportId, e);
        }
        return res;
    }
    
    /**
     * Returns the newest successful generation by GENERATION_TIME among the report, its parent and
     * its siblings. Null when there is none or on error.
     */
    public static Row getLatestSuccessGenDetail(long reportId,long accountId){
		Row row=null;
		
		try{
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),
							ReportHandler.getParentAndSiblingReports(Long.valueOf(reportId)), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), Long.valueOf(accountId), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(
					"O365ReportGenerationDetails", criteria);
			if (!dataObject.isEmpty()) {
				dataObject.sortRows("O365ReportGenerationDetails",
						new SortColumn[] { new SortColumn(Column.getColumn(
								"O365ReportGenerationDetails", "GENERATION_TIME"), false) });
				row = dataObject.getFirstRow("O365ReportGenerationDetails");
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getting latest generation time for report : "+reportId,e);
		}
		
		return row;
	}
    
    @Deprecated
    public static synchronized void removeLogReportEntryForFirstTimeRun(String reportName,long accountId){
		try{
			String param=ProductHandler.getParam("LOG_REPORT_FLOW_DECIDER", Long.valueOf(accountId), null);
			JSONObject obj=new JSONObject(param);
			JSONArray reports=obj.getJSONArray("LOG_REPORTS");
			int index=-1;
			for(int itr=0;itr<reports.length();itr++){
				if(reports.getString(itr).equalsIgnoreCase(reportName)){
					index=itr;
					break;
				}
			}
			if(index!=-1){
				reports.remove(index);
			}
			ProductHandler.setParam("LOG_REPORT_FLOW_DECIDER", Long.valueOf(accountId), null, obj.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in removing logReport entry from product params for report : "+reportName,e);
		}
	}
    
    private static Object checkAndGetValueFromProvider(Object value, Long accountId){
    	// Only the string ValueProvider:getDomains is replaced; other values pass through
    	// unchanged.
    	if(value instanceof String) {
    		String methodName = (String) value;
    	    switch(methodName) {
    	    case "ValueProvider:getDomains": value = getDomains(accountId);break;
    	    default: return value;
    	    }
    	}
    	return value;
    }
    
    private static Object getDomains(Long accountId){
    	// Domain names joined with commas: [a, b] gives "a,b", and no domains give "".
    	String domainList = "";
    	JSONArray domains = Office365Handler.getAccountDomains(accountId);
    	int itr=0;
		if (domains != null && domains.length() > 0) {
			for (; itr < domains.length()-1; itr++) {
				JSONObject domain = domains.getJSONObject(itr);
				domainList += domain.getString("DOMAIN_NAME")+",";
			}
			domainList += domains.getJSONObject(itr).getString("DOMAIN_NAME");
		}
		return domainList;
    }
}
