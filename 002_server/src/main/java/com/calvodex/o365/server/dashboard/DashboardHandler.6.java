package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardHandler {
    public static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns the newest generation id for the report in this account and whether that row carries
     * a generation version. With getPrevReport set, it returns the first row whose STATUS is not
     * SUCCESS instead of the newest row. Falls back to (0, true) when nothing matches or any step
     * fails.
     */
    private static Pair<Long,Boolean> getLatestReportGenId(Long reportId, Long accntId, boolean getPrevReport) {
        Pair<Long,Boolean> pair = null;
        Long reportGenId = null;
        DataObject genDetailsObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, 0);

            Long[] sameClassReports = ReportHandler.getParentAndSiblingReports(reportId);
            // Sibling and parent reports count only when their status is not SUCCESS; the report
            // itself is matched whatever its status, because the OR below is applied after the
            // AND.
            Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), sameClassReports, 8);
            enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0));
            criteria = criteria.and(enhCrit);

            Criteria typeCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), 0);
            // Rows with no GENERATION_TYPE are treated the same as type 1.
            typeCrit = typeCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), null, 0));
            criteria = criteria.and(typeCrit);

            // Descending by generation id, so the first row after sorting is the newest one.
            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
            genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
            genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        try {
            // If the query above failed, genDetailsObj is still null and this throws; the catch
            // below then returns the (0, true) default.
            if (!genDetailsObj.isEmpty()) {
                Row repGenRow = genDetailsObj.getFirstRow("O365ReportGenerationDetails");
                if (repGenRow != null) {
                    if (getPrevReport) {
                        Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false);
                        Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", c);
                        // When no successful run exists the id falls back to 0 rather than null,
                        // so callers always get a number.
                        reportGenId = successRow != null ? ((Long) successRow.get("REPORT_GENERATION_ID")).longValue() : 0L;
                        pair = Pair.of(reportGenId, successRow != null && successRow.get("REPORT_GENERATION_VERSION") != null);
                    } else {
                        reportGenId = (Long) repGenRow.get("REPORT_GENERATION_ID");
                        pair = Pair.of(reportGenId, repGenRow.get("REPORT_GENERATION_VERSION") != null);
                    }
                }
            }
            if (pair == null) {
                pair = Pair.of(0L, true);
            }
        } catch (Exception e) {
            pair = Pair.of(0L, true);
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return pair;
    }

    /**
     * Collects the graph model id behind every container on every tab of the user's layout for
     * this group. The dashboard graph table is loaded once and filtered in memory for each
     * container. Any failure stops the loop and returns the models gathered so far.
     */
    public static JSONArray getDashboardGraphModels(Long userId, Long accountId,String layoutGroupName) {
        JSONArray graphModels = new JSONArray();
        try {
            Long layoutId = getLayout(userId, layoutGroupName);
            JSONArray tabs = getTabs(layoutId);
            DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", (Criteria) null);
            for (int j = 0; j < tabs.length(); j++) {
                JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()), accountId, userId);
                for (int k = 0; k < LHSContainers.length(); k++) {
                    JSONObject containerObj = LHSContainers.getJSONObject(k);
                    Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), containerObj.getLong("gId"), 0);
                    Row row = dashboardObj.getRow("O365DashboardGraphs", c);
                    // Throws if a container points at a graph id with no row; the catch then drops
                    // the rest of the list.
                    graphModels.put(row.get("GRAPH_MODEL_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return graphModels;
    }

    /**
     * Refreshes every account's dashboard for each login row. A failure for one user ends the
     * whole pass, because the try block encloses the loop.
     */
    public static void updateDashboard() {
        try {
            Long userId = null;
            DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator techRows = dObj.getRows("AaaLogin");
                while (techRows.hasNext()) {
                    Row techRow = (Row) techRows.next();
                    userId = (Long) techRow.get("USER_ID");
                    JSONArray accounts = Office365Handler.getAccounts(userId);
                    if (accounts != null) {
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject account = accounts.getJSONObject(i);
                            Long accountId = account.getLong("O365_ACCOUNT_ID");
                            DashboardHandler.updateDashboard(userId, accountId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Runs every report behind each dashboard graph on the user's layout for one account, over a
     * window ending now. Default admins then also get the summary statistics, skipping reports
     * already run here.
     */
    public static void updateDashboard(Long userId, Long accountId) {
        try {
            Long layoutId = getLayout(userId);
            JSONArray tabs = getTabs(layoutId);
            ArrayList<Long> runReports = new ArrayList<Long>();
            JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
            for (int j = 0; j < tabs.length(); j++) {
                JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()), accountId, userId);
                for (int k = 0; k < LHSContainers.length(); k++) {
                    JSONObject containerObj = LHSContainers.getJSONObject(k);
                    JSONObject graphInfo = GraphHandler.getDashboardGraphInfo(containerObj);
                    int nod = graphInfo.getInt("PERIOD");
                    Date endDate = new Date();
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(endDate);
                    // Start date is PERIOD days before now; for example, PERIOD 7 gives a window
                    // of the last seven days up to the current instant.
                    cal.add(Calendar.DATE, -nod);
                    Date startDate = cal.getTime();
                    Long dashGraphId = containerObj.getLong("gId");
                    Long dashGraphType = containerObj.getLong("gType");
                    String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
                    // Graphs of type 2 need the REST API to be enabled for the account
                    if (dashGraphType.longValue() == 2L && !(MSRestAPIHandler.restAPIEnabled(azureADAppStatus))) {
                        continue;
                    }
                    JSONArray reportList = DashboardHandler.getDashboardReports(dashGraphId);
                    for (int l = 0; l < reportList.length(); l++) {
                        Long reportId = reportList.getLong(l);
                        // Both bounds are sent as epoch milliseconds in string form.
                        String js = "{\"datePicked\":{\"startDate\":\"" + startDate.getTime() + "\",\"endDate\":\"" + endDate.getTime() + "\"}}";
                        JSONObject json = new JSONObject(js);
                        GraphHandler.setGraphParams(reportId, dashGraphId, userId, json);
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("REPORT_ID", reportId);
                        reportObj.put("O365_ACCOUNT_ID", accountId);
                        reportObj.put("USER_ID", userId);
                        reportObj.put("IS_GRAPH", true);
                        reportObj.put("GRAPH_ID", dashGraphId);
                        reportObj.put("IS_REAL_TIME", true);
                        reportObj.put("IS_DASHBOARD_UPDATER", true);
                        reportObj.put("MODEL_TYPE", dashGraphType);
                        ReportHandler.executeReport(reportObj);
                        // Recorded so that updateDashboardStats does not run the same report a
                        // second time.
                        runReports.add(reportId);
                    }
                }
            }
            if (RoleHandler.isDefaultAdmin(userId)) {
                updateDashboardStats(userId, accountId, runReports);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Runs the fixed list of statistics reports as non-graph reports, except those in
     * alreayRunReports. A null list means all of them run.
     */
    public static void updateDashboardStats(Long userId, Long accountId, ArrayList<Long> alreayRunReports) throws JSONException {
        ArrayList<String> reportNames = new ArrayList<String>();
        reportNames.add("MAIL_TRAFFIC_SUMMARY");
        for (int j = 0; j < reportNames.size(); j++) {
            long repId = ReportHandler.getReportId(reportNames.get(j));
            // repId is boxed to Long here, so contains compares by value against the Long entries.
            if (alreayRunReports == null || !alreayRunReports.contains(repId)) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", accountId);
                reportProps.put("USER_ID", userId);
                reportProps.put("IS_GRAPH", false);
                reportProps.put("REPORT_ID", repId);
                logger.log(Level.FINE, "DashboardSync Report Props:{0}", reportProps);
                ReportHandler.executeReport(reportProps);
            }
        }
    }

    /**
     * Returns the report ids for the graph model attached to one dashboard graph. The array is
     * empty when the graph is unknown or the lookup fails.
     */
    public static JSONArray getDashboardReports(Long dashBoardId) {
        JSONArray graphReportsArray = new JSONArray();
        JSONArray reportIds = new JSONArray();
        try {
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), dashBoardId, 0);
            DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", c);
            if (!dashboardObj.isEmpty()) {
                Row row = dashboardObj.getFirstRow("O365DashboardGraphs");
                graphReportsArray = GraphHandler.getReportsList((Long) row.get("GRAPH_MODEL_ID"));
                for (int i = 0; i < graphReportsArray.length(); i++) {
                    reportIds.put(graphReportsArray.getJSONObject(i).get("report_id"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportIds;
    }

    /**
     * Lists the graph models tied to saved reports whose LHS panel menus belong to users other
     * than the current one. The ids come from the logged-in credential, not from userId. The
     * result is empty, not null, when nothing matches.
     */
    public static Long[] getExemptedGraphModels(Long userId) throws Exception {
        Long[] exemptedGraphModels = null;
        JSONArray graphModelExemptions = new JSONArray();
        List<String> tableList = new ArrayList<String>();
        tableList.add("O365GraphModels");
        tableList.add("O365GraphModelsVsReports");
        tableList.add("O365Reports");
        tableList.add("O365ReportLHSPanelMenus");
        Criteria c = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 1));
        DataObject dObj = CommonUtil.getPersistence().get(tableList, c);
        if (!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("O365GraphModels");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                graphModelExemptions.put(row.get("GRAPH_MODEL_ID"));
            }
        }
        exemptedGraphModels = new Long[graphModelExemptions.length()];
        for (int i = 0; i < graphModelExemptions.length(); i++) {
            exemptedGraphModels[i] = graphModelExemptions.getLong(i);
        }
        return exemptedGraphModels;
    }

    /**
     * Uses the default resource bundle for the user to localise graph names.
     */
    public static JSONArray getGraphWidgetDisplayList(Long userId, JSONObject params) {
        return getGraphWidgetDisplayList(userId, params, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Builds the picker list of non-deprecated graph models of the requested type that are not yet
     * on the user's dashboard. Delegated technicians see only models tied to reports they hold,
     * and non-super-admins also lose models exempted for saved reports.
     */
    public static JSONArray getGraphWidgetDisplayList(Long userId, JSONObject params, ADSResourceBundle rb) {
        JSONArray graphList = new JSONArray();
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            HashSet<Long> reports = new HashSet<Long>();
            Long accountId = params.optLong("O365_ACCOUNT_ID");
            if (authObject.isDefaultAdmin) {
                // The marker -1 stands for unrestricted access to all reports.
                reports.add(-1L);
            } else {
                reports = authObject.getDelegatedReports();
            }
            Long modelType = params.getLong("MODEL_TYPE");
            Criteria grphCrit = new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), false, 0);
            grphCrit = grphCrit.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), modelType, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365GraphModels"));
            selectQuery.addSelectColumn(Column.getColumn("O365GraphModels", "*"));
            // The report restriction applies only to model types 1 and 2.
            if (!reports.contains(-1L) && (modelType == 1 || modelType == 2)) {
                // This column is on the mapping table, which is joined only when accountId is
                // non-null.
                grphCrit = grphCrit.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), reports.toArray(), 8));
            }
            // optLong returns 0 for a missing key and is boxed, so this branch always runs.
            if (accountId != null) {
                selectQuery.addJoin(new Join("O365GraphModels", "O365GraphmodelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, 1));
                selectQuery.addJoin(new Join("O365GraphmodelsVsReports", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
                selectQuery.addJoin(new Join("O365GraphmodelsVsReports", "O365ReportCustomParams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
                Criteria extC = new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, 0);
                Criteria valueCrit = new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1);
                valueCrit = DBUtil.orCriteria(valueCrit, new Criteria(Column.getColumn("O365ReportCustomParams", "CMDLET_PARAM_VALUE"), null, 1));
                extC = extC.and(valueCrit);
                // Custom params either belong to this account and carry a DB filter or cmdlet
                // value, or are not bound to any account.
                extC = extC.or(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), null, 0);
                LicenseManager.getInstance();
                if (LicenseManager.uiRestricted && LicenseManager.moduleVsService.containsKey("REPORTS") && !LicenseManager.moduleVsService.get("REPORTS").contains("ALL")) {
                    // Under a UI-restricted licence only reports of licensed services are offered,
                    // but model types 4 to 7 are always kept.
                    grphCrit = grphCrit.and(new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), LicenseManager.moduleVsService.get("REPORTS").toArray(), 8).or(new Criteria(Column.getColumn("O365GraphModels", "MODEL_TYPE"), new Object[]{4, 5, 6, 7}, 8)));
                }
                grphCrit = grphCrit.and(extC);
            }
            selectQuery.setCriteria(grphCrit);
            DataObject models = CommonUtil.getPersistence().get(selectQuery);
            JSONArray accounts = Office365Handler.getAccounts(userId);
            // A user with no accounts gets an empty list, even when models matched.
            if (accounts == null || accounts.length() <= 0) {
                return graphList;
            }
            accounts.getJSONObject(0);
            JSONArray dashBoardGraphs = getDashboardGraphModels(userId, accountId,getLayoutGroupName(modelType.intValue()));
            if (!models.isEmpty()) {
                Long[] array = new Long[dashBoardGraphs.length()];
                for (int i = 0; i < dashBoardGraphs.length(); i++) {
                    array[i] = dashBoardGraphs.getLong(i);
                }
                // Drops models already placed on the dashboard for the layout group of this model
                // type.
                Criteria c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), array, 9);
                if (!RoleHandler.isSuperAdmin(userId, accountId)) {
                    Long[] graphModelExemptions = getExemptedGraphModels(userId);
                    c = c.and(new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelExemptions, 9));
                }
                Iterator iterator = models.getRows("O365GraphModels", c);
                while (iterator.hasNext()) {
                    JSONObject graph = new JSONObject();
                    Row row = (Row) iterator.next();
                    graph.put("SERVER_VALUE", row.get("GRAPH_MODEL_ID"));
                    graph.put("CLIENT_VALUE", rb.getString((String) row.get("NAME")));
                    graph.put("HAS_INPUT", hasTimePeriodInput((Long) row.get("GRAPH_MODEL_ID")));
                    graph.put("MODEL_TYPE", row.get("MODEL_TYPE"));
                    graphList.put(graph);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return graphList;
    }
}
