package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class ReportHandler extends Thread {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Generation type codes kept in the report tables; LOOKUP maps a stored code back to its
     * constant and returns null for unknown codes.
     */
    public enum GenerationType {
        NORMAL(1),
        DELTA_SUPPORTED(11),
        PARALLEL_GENERATION_ALLOWED(21);

        private static final Map<Integer, GenerationType> LOOKUP = new HashMap<>();

        static {
            for (GenerationType r : GenerationType.values()) {
                LOOKUP.put(r.getGenerationType(), r);
            }
        }

        int type;
        private static volatile HashSet<Integer> enums;

        GenerationType(int generationType) {
            type = generationType;
        }

        public static GenerationType getGenerationType(Integer generationType) {
            return LOOKUP.get(generationType);
        }

        public int getGenerationType() {
            return type;
        }

        public boolean isDeltaSupported(){
            return DELTA_SUPPORTED == this;
        }
    }

    /**
     * Removes a report with its dashboard graph wiring and graph model, audits the deletion, then
     * drops schedules left empty.
     */
    public static boolean deleteReport(Long reportId) throws Exception {
        Criteria c = null;
        JSONObject graphModelForReport = ReportsActionHandler.getGraphModelForReport(reportId);
        if (graphModelForReport.has("model_id")) {
            DeleteQuery dq = new DeleteQueryImpl("ADSModuleVsComponent");
            // The component rows are reached through graph name and graph model, so only the
            // components bound to this report's graph are deleted.
            dq.addJoin(new Join("ADSModuleVsComponent", "O365DashboardGraphs", new String[]{"COMPONENT_NAME"}, new String[]{"GRAPH_NAME"}, Join.INNER_JOIN));
            dq.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
            c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            c = c.and(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"), "GRAPH_NAME", QueryConstants.EQUAL);
            dq.setCriteria(c);
            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(dq);
            Long graphModelId = graphModelForReport.getLong("model_id");
            // All graph model rows are loaded, but only the row with this model id is deleted when
            // the object is written back.
            DataObject graphObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365GraphModels", (Criteria) null);
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
            graphObj.deleteRows("O365GraphModels", c);
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(graphObj);
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
        sql.addJoin(new Join("O365Reports", "O365ReportCustomparams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        // The inner join and the non-null DB_FILTER_VALUE together require a custom-param row,
        // since its account id is needed for the audit entry; without one getRow returns no row.
        c = c.and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("O365Reports", "*"));
        sql.addSelectColumn(Column.getColumn("O365ReportCustomparams", "*"));
        DataObject repObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sql);
        Long accId = (Long) repObj.getRow("O365ReportCustomparams").get("O365_ACCOUNT_ID");
        String reportName = (String) repObj.getRow("O365Reports").get("REPORT_NAME");
        // The report row is deleted after its name and account are read, since both go into the
        // audit record.
        repObj.deleteRows("O365Reports", (Criteria) null);
        com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(repObj);
        JSONObject activity = new JSONObject();
        activity.put("TARGET", reportName);
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        activity.put("O365_ACCOUNT_ID", accId);
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(accId).optString("O365_ACCOUNT", null));
        activity.put("STATUS", "o365.common.text.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        // Runs after the delete, so schedules whose last report was this one are caught.
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.REPORT);
        return true;
    }

    // A report counts as configured when it has a data source or belongs to a schedule.
    public static boolean isReportConfigured(Long reportId) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
        // Left joins keep the report row even when neither table has a match, so an empty iterator
        // means no link.
        sql.addJoin(new Join("O365Reports", "O365ReportDataSource", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("O365Reports", "O365ScheduleReportIds", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("O365ReportDataSource", "*"));
        sql.addSelectColumn(Column.getColumn("O365ScheduleReportIds", "*"));
        Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        sql.setCriteria(c);
        DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sql);
        Iterator itr = dobj.getRows("O365ReportDataSource");
        Iterator itr2 = dobj.getRows("O365ScheduleReportIds");
        return itr.hasNext() || itr2.hasNext();
    }

    /**
     * Counts the rows a query would return by wrapping it as a derived table and selecting
     * COUNT(*) over it.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // The query is cloned so the caller's query keeps its sort columns; sorting is removed
            // from the copy because an ORDER BY inside a derived table is not needed for a count.
            SelectQuery derivedQuery = (SelectQuery) query.clone();
            Iterator<SortColumn> sortColumns = query.getSortColumns().iterator();
            while (sortColumns.hasNext()) {
                derivedQuery.removeSortColumn(sortColumns.next());
            }
            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", derivedQuery);
            SelectQuery sq = new SelectQueryImpl(derivedTable);
            Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            // Only one row is expected from COUNT(*); on any failure the count so far, 0, is
            // returned after logging.
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return count;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * Deletes superseded rows of O365ReportGenerationDetails for one report and account after a
     * generation finishes; query errors are logged, not rethrown.
     */
    public static void cleanReportsGenerationTable(Long generationId, String status, Long reportId, Long userId, Long accountId, Integer generationType) {
        try {
            logger.log(Level.FINEST, "cleaning ReportsGenerationTable has started");
            Criteria crit = null;
            // For a type 1 call on a NORMAL report only generations with a lower id are removed,
            // so newer runs survive; otherwise every generation but the current one is a
            // candidate.
            crit = (generationType == 1 && isNormalGeneration(reportId)) ? new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.LESS_THAN) : new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL);
            crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            sql.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"));
            DerivedColumn isGraph = new DerivedColumn("IS_GRAPH", sql);
            isGraph.setDataType("BOOLEAN");
            // Only rows whose IS_GRAPH matches the current generation qualify, so graph and
            // tabular results of one report are cleaned independently.
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL));
            if (status.equalsIgnoreCase("SUCCESS")) {
                if(generationType != 3) {
                    // Reports mapped to this report id in the proxy report map share its results,
                    // so their older generations are also swept on success; type 3 skips this
                    // widening.
                    List<String> reports = getProxyReportMap().entrySet().stream().filter(entry -> entry.getValue().equals(reportId)).map(entry -> entry.getKey()).collect(Collectors.toList());
                    if (!reports.isEmpty()) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Reports"));
                        sq.setCriteria(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reports.toArray(), QueryConstants.IN));
                        sq.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
                        DerivedColumn dc = new DerivedColumn("REPORT_ID", sq);
                        dc.setDataType("BIGINT");
                        crit1 = crit1.or(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), dc, QueryConstants.IN);
                    }
                }
                crit = DBUtil.andCriteria(crit, crit1);
                if (generationType == 2) {
                    // For type 2, a row is deleted only when it is not a type 1 generation or has
                    // no version set.
                    Criteria crit3 = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.NOT_EQUAL).or(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_VERSION"), null, QueryConstants.EQUAL);
                    crit = DBUtil.andCriteria(crit, crit3);
                } else {
                    Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents","REPORT_ID"), reportId, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents","COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL,false));
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
                    query.setCriteria(criteria);
                    query.addSelectColumn(Column.getColumn("O365ReportUIComponents","REPORT_ID"));
                    DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(query);
                    // Reports with a TIME_PERIOD UI component hold results per user, so only this
                    // user's older rows are removed.
                    if (!dObj.isEmpty()) {
                        crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
                    }
                }
                // Successful rows of any user qualify, but unsuccessful rows only when they belong
                // to this user, so other users' failed or running entries stay.
                Criteria crit2 = DBUtil.orCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL), new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL));
                crit = DBUtil.andCriteria(crit, crit2);

            } else {
                // After a failed or non-success run only this user's non-success rows are deleted;
                // earlier successful results are kept.
                crit = DBUtil.andCriteria(crit, crit1);
                crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL);
                crit = crit.and(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
            }
            logger.log(Level.FINEST, "o365ReportsGenerationTableDetails Delete Query -> " + RelationalAPI.getInstance().getDeleteSQL("O365ReportGenerationDetails", crit));
            com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().delete(crit);
        } catch (DataAccessException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reads the GENERATION_TYPE stored on the report; a value with no matching enum gives null and
     * so counts as not NORMAL.
     */
    private static Boolean isNormalGeneration(Long reportId) throws DataAccessException {
        DataObject reportDetails= getReportDetails(reportId);
        Row reportRow= reportDetails.getFirstRow("O365Reports");
        GenerationType generationType = GenerationType.getGenerationType(((Integer)reportRow.get("GENERATION_TYPE")));
        return generationType == GenerationType.NORMAL;
    }

    /**
     * Keeps, per account, only the newest generation within each family of reports that share an
     * object type, and drops results made stale by newer dependent reports.
     */
    public static void cleanObjectReportBasedResults() {
        Connection connection = null;
        DataSet dataset = null;
        DataSet reportSet = null;
        try {
            logger.log(Level.FINEST, "cleanObjectReportBasedResults");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            // Grouping gives one row per distinct object type pair, so each report family is
            // cleaned once, not once per report.
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE"));
            selectQuery.addGroupByColumn(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            reportSet = relationalAPI.executeQuery(selectQuery, connection);
            while (reportSet.next()) {
                try {
                    Criteria criteria = null;
                    // OBJECT_TYPE_DETAILS is only added when OBJECT_TYPE is non-null; if
                    // OBJECT_TYPE is null, criteria stays null here and the details check below
                    // throws, which the per-row catch logs before moving to the next group.
                    if (reportSet.getValue(1)!=null) {
                        criteria = new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"), reportSet.getValue(1).toString(), QueryConstants.EQUAL);
                    }
                    if (reportSet.getValue(2) != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE_DETAILS"), reportSet.getValue(2).toString(), QueryConstants.EQUAL));
                    }
                    if (criteria != null) {
                        //BASE_REPORT
                        Table baseTable = Table.getTable("O365Reports");
                        Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
                        //L1_REPORT
                        Table L1PRTable = Table.getTable("O365ReportRelation", "O365L1PR");
                        Table L1ReportsTable = Table.getTable("O365Reports", "O365L1Reports");
                        Table L1SCRTable = Table.getTable("O365Reports", "O365L1SCR");
                        //L2_REPORT
                        Table L2PRTable = Table.getTable("O365ReportRelation", "O365L2PR");
                        Table L2ReportsTable = Table.getTable("O365Reports", "O365L2Reports");
                        Table L2SCRTable = Table.getTable("O365Reports", "O365L2SCR");

                        // Starting from each base report, this walks dependents two levels deep
                        // through O365ReportRelation; each level is widened to every report
                        // sharing its OBJECT_TYPE and OBJECT_TYPE_DETAILS.
                        SelectQuery query = new SelectQueryImpl(baseTable);
                        query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
                        query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"DEPENDENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

                        query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"DEPENDENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

                        query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

                        query.addGroupByColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
                        query.addGroupByColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

                        query.addSortColumn(new SortColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"), false));

                        query.setCriteria(criteria);
                        logger.log(Level.FINE, "cleanObjectReportBasedResults Query : {0}", relationalAPI.getSelectSQL(query));
                        dataset = relationalAPI.executeQuery(query, connection);
                        // Base, first-level and second-level report ids are collected separately,
                        // because cleanup treats each level as one group per account.
                        HashSet<Long> child = new HashSet();
                        HashSet<Long> parent1 = new HashSet();
                        HashSet<Long> parent2 = new HashSet();
                        while (dataset.next()) {
                            Long bR = (Long) dataset.getValue(1);
                            Long L1 = null;
                            Long L2 = null;
                            child.add(bR);
                            if (dataset.getValue(2) != null) {
                                L1 = (Long) dataset.getValue(2);
                                parent1.add(L1);
                            }
                            if (dataset.getValue(3) != null) {
                                L2 = (Long) dataset.getValue(3);
                                parent2.add(L2);
                            }
                        }
                        HashMap childGen = getMaxGenTimeForReports(child, connection);
                        HashMap parent1Gen = getMaxGenTimeForReports(parent1, connection);
                        HashMap parent2Gen = getMaxGenTimeForReports(parent2, connection);
                        Iterator childAcc = childGen.keySet().iterator();
                        while (childAcc.hasNext()) {
                            Long accId = (Long) childAcc.next();
                            Long val1 = (Long) childGen.get(accId);
                            Long val2 = -1L;
                            Long val3 = -1L;
                            if (parent1Gen.containsKey(accId)) {
                                val2 = (Long) parent1Gen.get(accId);
                            }
                            if (parent2Gen.containsKey(accId)) {
                                val3 = (Long) parent2Gen.get(accId);
                            }
                            // Missing parent times default to -1, so a parent level without a
                            // generation for this account never wins over the base report's time.
                            Long max = Math.max(Math.max(val1, val2), val3);
                            // Whichever level holds the most recent generation for the account
                            // keeps only its latest run; every level below it is cleared outright,
                            // and levels above keep their own latest run.
                            if (max.equals(val1)) {
                                keepLatestReportGeneration(accId, child, val1);
                                keepLatestReportGeneration(accId, parent1, val2);
                                keepLatestReportGeneration(accId, parent2, val3);
                            } else if (max.equals(val2)) {
                                // A dependent report generated later than the base report makes
                                // the base results stale, so all base generations for the account
                                // are removed.
                                clearAllReportGeneration(accId, child);
                                keepLatestReportGeneration(accId, parent1, val2);
                                keepLatestReportGeneration(accId, parent2, val3);
                            } else {
                                clearAllReportGeneration(accId, child);
                                clearAllReportGeneration(accId, parent1);
                                keepLatestReportGeneration(accId, parent2, val3);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                } finally {
                    // The inner dataset is closed after every group, since it is reassigned on the
                    // next pass; the shared connection stays open until the outer loop ends.
                    DBUtil.safeClose(dataset);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, reportSet);
        }
    }
}
