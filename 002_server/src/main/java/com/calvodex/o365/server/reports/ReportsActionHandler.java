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

public class ReportsActionHandler extends Thread{
	
	/**
	 * Names of the reports kept in this static set, filled once when the class loads.
	 */
	public static HashSet<String> fetchAllReports = new HashSet<>();
    private static Logger logger=Logger.getLogger("O365Logger");
	private static String extendedDataCustomizerClassname = null;
	
	static{
		fetchAllReports.add("UNIFIED_AUDIT_LOG");
		fetchAllReports.add("CONTACT_AUDIT_LOG");
		fetchAllReports.add("GROUP_AUDIT_LOG");
		fetchAllReports.add("ADMIN_AUDIT_LOG");
		fetchAllReports.add("MAIL_ACTIVITY");
		try {
			// If reading the integration parameter fails, the error is logged and the class name
			// stays null, so class loading still succeeds.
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
		// Uses the user's default resource bundle for display names, and no id filter, which means
		// visible columns plus saved settings.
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
		// Same as the four-argument form, with the user's default resource bundle.
		return getColumnParams(reportId, userId, columnIds, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
        public static JSONArray getColumnParams(Long reportId, Long userId, List<Long> columnIds, ADSResourceBundle rb) {
		DataObject columns,customColumns=null;
                JSONArray cols = new JSONArray();
		boolean onlyVisibleColumns, includeCustomColumnConfig;
                // A null columnIds list switches on two behaviours at once: hidden columns are
                // skipped, and the user's saved column settings are read. When ids are given, the
                // columns are matched by COLUMN_ID across every result table instead of by
                // REPORT_ID, hidden ones are kept, and saved settings are ignored.
                onlyVisibleColumns = includeCustomColumnConfig = columnIds == null;
		List tableList = AttributeHandler.getReportTables(reportId, true, true);
		try {
			if (includeCustomColumnConfig) {
				Criteria reportCustomColumnsCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL);
				reportCustomColumnsCriteria = reportCustomColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", reportCustomColumnsCriteria);
			}
			// Columns are appended table by table in the order getReportTables returns them, not
			// sorted by INDEX.
			for (int i = 0; i < tableList.size(); i++) {
				Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.get(i), QueryConstants.EQUAL, false);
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
						// Hidden columns are dropped only in the visible-only mode. An explicit id
						// list returns them too.
						if ((Boolean)row.get("IS_HIDDEN") && onlyVisibleColumns) {
							continue;
						}
						Long columnDataType = (Long)row.get("COLUMN_DATA_TYPE");
						// Size columns get a placeholder hint telling users to search in bytes.
						if(ColumnDataType.SIZE.getColumnDataType() == columnDataType.intValue()){
							columnParams.put("PLACEHOLDER_TEXT", "o365.reports.column_filter.search_in_bytes");
						}
						columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
						columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
						columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
                        // The stored display name is a resource key, resolved here through the
                        // given bundle.
                        columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
						columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
						columnParams.put("MANDATORY", row.get("IS_MANDATORY"));
						Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL);
						// A saved per-user row overrides the default visibility and index, and
						// supplies the sort direction. With no saved row, or in id-list mode, the
						// defaults from the column details are used.
						Row r = customColumns == null ? null : customColumns.getRow("O365ReportCustomColumns", c);
						if(r != null) {
							if(r.get("SORT_ASC") != null) {
								columnParams.put("SORT_TYPE", (boolean)r.get("SORT_ASC") ? "asc" : "desc");
							}
							columnParams.put("VISIBLE", r.get("IS_VISIBLE"));
							columnParams.put("INDEX", r.get("COLUMN_INDEX"));
						}else{
							columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
							columnParams.put("INDEX", row.get("COLUMN_INDEX"));
						}
						columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
						// The data type is sent as a string, unlike the other values, which keep
						// their stored types.
						columnParams.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE").toString());
						cols.put(columnParams);
					}
				}
			}
		} catch (Exception e) {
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
        // Removing every saved row for this user and report makes getColumnParams fall back to the
        // defaults in O365ReportColumnDetails.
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
        try {
            JSONArray columns = json.getJSONArray("COLUMNS");
            Criteria customColumnCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            customColumnCriteria = customColumnCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", customColumnCriteria);
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                Long columnId = column.getLong("COLUMN_ID");
                Boolean visible = column.getBoolean("VISIBLE");
                Long columnIndex = column.getLong("INDEX");
                Row columnToCustomize = new Row("O365ReportCustomColumns");
                columnToCustomize.set("COLUMN_ID", columnId);
                columnToCustomize.set("REPORT_ID", reportId);
                columnToCustomize.set("USER_ID", userId);
                columnToCustomize.set("IS_VISIBLE", visible);
                columnToCustomize.set("COLUMN_INDEX", columnIndex);
                // A SORT_TYPE other than "asc" (case-insensitive) is stored as descending. A
                // missing SORT_TYPE stores null, which clears any saved sort.
                if(column.has("SORT_TYPE") && column.get("SORT_TYPE") != null) {
            	columnToCustomize.set("SORT_ASC", column.optString("SORT_TYPE",null).equalsIgnoreCase("asc"));
                }
                else {
            	columnToCustomize.set("SORT_ASC", null);
                }
                // Each column is added to, or updated in, the one DataObject holding the user's
                // rows, and everything is written in the single update that follows. A missing key
                // or any error returns false before that write, so nothing is saved.
                DBUtil.addOrUpdateRow(customColumns, columnToCustomize);
            }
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
        DataObject genDetailsObj = null;
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if(parentAndSCR == null){
            parentAndSCR = ReportHandler.getParentAndSiblingReports(reportId);
        }
        // Successful generations of the report's parent and sibling reports count as well as those
        // of the report itself. When the caller passes no ids, they are looked up from reportId.
        Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), parentAndSCR, QueryConstants.IN);
        enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
        //Validate sync type
        if(fullGeneration){
            // A GENERATION_TYPE of 1 or null counts as a full generation. Any other successful
            // type is excluded.
            Criteria fullSyncCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            fullSyncCrit = fullSyncCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), null, QueryConstants.EQUAL));
            enhCrit = enhCrit.and(fullSyncCrit);
        }else{
            // The report row is assumed to exist. The name used is the parent report's name when
            // one is set, so proxy lookups are keyed by the parent.
            Row row = CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow("O365Reports");
            String reportName = (String) (row.get("PARENT_REPORT_NAME") == null ? row.get("REPORT_NAME") : row.get("PARENT_REPORT_NAME") );
            List val = new ArrayList();
            val.add(reportId);
            if (ReportHandler.proxyReportMap.containsKey((reportName))) {
                val.add(ReportHandler.getProxyReportMap().get(reportName));
            }
            // For an incremental lookup, rows of this report, or of its proxy report, whose status
            // is not SUCCESS, Started or STOPPED are also accepted. This lets the latest failed
            // run surface ahead of older successes.
            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), val.toArray(), QueryConstants.IN)
            		.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), new String[]{"SUCCESS", "Started", "STOPPED"}, QueryConstants.NOT_IN, false)));
        }
        criteria = criteria.and(enhCrit);
        // For reports with user-dependent input, non-graph lookups keep only non-graph rows.
        if (hasUserDependentInput(reportId) && !isGraph) {
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL));
            if (isGraph) {
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, QueryConstants.EQUAL));
            }
        } else {
        	// Otherwise a row qualifies when its IS_GRAPH matches, or when it succeeded whatever
        	// its graph flag.
        	Criteria graphCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL);
        	graphCrit = graphCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            criteria = criteria.and(graphCrit);
        }
        // Rows are sorted by REPORT_GENERATION_ID descending, so getRow on this DataObject returns
        // the newest matching generation first.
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
        // getPrevReport is passed as both the previous-report flag and checkPrevAvailReport, so
        // this path never marks ERROR_SHOWN and never falls back to the default admin.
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
        JSONObject repGenDetails = new JSONObject();
        try {
            DataObject genDetailsObj = getReportGenDataObject(reportId, accntId, isGraph, graphId, fullGeneration, parentAndSCR);
            if (!genDetailsObj.isEmpty()) {
                Row reportGenRow = getReportGenRow(reportId, userId, getPrevReport,genDetailsObj, false, considerChildReport, isGraph);
                if (reportGenRow != null) {
                    Long repGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                    repGenDetails.put("REPORT_GENERATION_ID", repGenId);
                    repGenDetails.put("REPORT_GENERATION_VERSION", reportGenRow.get("REPORT_GENERATION_VERSION"));
                    repGenDetails.put("GENERATION_TYPE", reportGenRow.get("GENERATION_TYPE"));
                    // When the newest row is not a success, a second lookup finds the last
                    // successful row. PREV_REPORT_AVAILABLE is true only when that row is a
                    // different generation from the newest one.
                    if (!"SUCCESS".equals(reportGenRow.get("STATUS"))) {
                        Row prevGenRow = getReportGenRow(reportId, userId, true,genDetailsObj, true, considerChildReport, isGraph);
                        if (prevGenRow != null) {
                            Long prevGenId = (Long) prevGenRow.get("REPORT_GENERATION_ID");
                            repGenDetails.putOpt("PREV_REPORT_AVAILABLE", repGenId != null && !repGenId.equals(prevGenId));
                        }
                    } else {
                        // A successful newest row is itself the report, so there is no earlier one
                        // to offer.
                        repGenDetails.putOpt("PREV_REPORT_AVAILABLE", false);
                    }
                }
            }
        } catch (JSONException e) {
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
        
        Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL, false));
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
        query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
        DataObject dObj = CommonUtil.getPersistence().get(query);
        
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
        // With no TIME_PERIOD component, or for a graph, a successful row generated by any user is
        // also accepted. Otherwise the row must belong to this user.
        if (dObj.isEmpty() || isGraph) {
            criteria = criteria.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
        }
        if(!considerChildReport){
            // Rows with GENERATION_TYPE 3 are left out unless considerChildReport is true.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));
        }
        Row repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
        Long defaultUserId = null;
        // If the user has no row of their own, the default admin's latest row is used. This
        // fallback is skipped when a previous or available report is being looked up, so those
        // lookups stay limited to the user's own history.
        if(repGenRow == null){
            defaultUserId = RoleHandler.getDefaultAdminUserId();
            if(defaultUserId != userId && !getPrevReport && !checkPrevAvailReport){
                repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails",  new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), defaultUserId, QueryConstants.EQUAL));
            }
        }
        // When the previous report is requested, or the error on the chosen row has already been
        // shown, the latest successful row replaces it. Because the DataObject is sorted newest
        // first, this is the most recent success. If there is no successful row, the original row
        // is returned.
        if (repGenRow != null && (getPrevReport || ((Boolean)repGenRow.get("ERROR_SHOWN")))) {
            criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
            Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
            // ERROR_SHOWN is set and saved only once per failed row, and never for the default
            // admin or while only checking for a previous report. The next call sees the flag and
            // falls through to the last successful row instead of the failure.
            if(userId != defaultUserId && !(Boolean)repGenRow.get("ERROR_SHOWN") && !checkPrevAvailReport){
                repGenRow.set("ERROR_SHOWN", true);
                genDetailsObj.updateRow(repGenRow);
                CommonUtil.getPersistence().update(genDetailsObj);
            }

            if (successRow != null) {
                repGenRow = successRow;
            }
        }
        return repGenRow;
    }
    
    public static DataObject getReportColumnsDO(Long reportId) throws DataAccessException {
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
    }
    
    public static DataObject getReportColumnsDO(List columnIds) throws DataAccessException {
        // Matches columns by id only, whatever report they belong to.
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
        return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
    }
    
    /**
     * Columns of the report and the listed columns are combined with OR, so either condition is
     * enough to match.
     */
    public static DataObject getReportColumnsDO(Long reportId, List columnIds) throws DataAccessException {
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        critC = critC.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        return CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", critC);
    }
}
