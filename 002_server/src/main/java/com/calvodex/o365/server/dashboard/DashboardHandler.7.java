package com.calvodex.o365.server.dashboard;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.DatabaseCache;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.graphs.GraphHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardHandler {

    public static Logger logger = Logger.getLogger("O365Logger");

    public static boolean hasTimePeriodInput(long modelId) throws Exception {
        boolean has = false;
        JSONArray reports = GraphHandler.getReportsList(modelId);
        for(int i=0;i<reports.length();i++){
            long reportId = reports.getJSONObject(i).getLong("report_id");
            DataObject ui = CommonUtil.getPersistence().get("O365ReportUIComponents", new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0));
            if(!ui.isEmpty()){
                Row r = ui.getFirstRow("O365ReportUIComponents");
                if(r.get("COMPONENT_TYPE").toString().equalsIgnoreCase("TIME_PERIOD")){
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    private static boolean graphDataNeverGenerated(Long modelId) {
        boolean alreadyGenerated = true;
        try {
            JSONArray reportsList = GraphHandler.getReportsList(modelId);
            Long[] reportsArray = new Long[reportsList.length()];
            for(int i=0;i<reportsList.length();i++){
                reportsArray[i] = reportsList.getJSONObject(i).getLong("report_id");
            }
            DataObject ui = CommonUtil.getPersistence().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportsArray, 8));


            if (!ui.isEmpty() ) {
                for (int i = 0; i < reportsArray.length; i++) {
                    Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportsArray[i], 0);
                    c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
                    Row r = ui.getRow("O365ReportGenerationDetails", c);
                    if (r == null){
                        alreadyGenerated = false;
                        break;
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return !alreadyGenerated;
    }

    public static JSONObject getExportedRecentAlerts(Long export_Id) throws Exception {
        return getExportedRecentAlerts(export_Id, null);
    }

    public static JSONObject getExportedRecentAlerts(Long export_id, HttpServletRequest request) throws Exception {
		JSONObject dashboard = new JSONObject();
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, 0));
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("O365EmbedWidgetDetails");
            dashboard.put("O365_ACCOUNT_ID", Long.parseLong(row.get("O365_ACCOUNT_ID").toString()));
            Long userId = Long.parseLong(row.get("USER_ID").toString());
            Long accId = Long.parseLong(row.get("O365_ACCOUNT_ID").toString());
            if(!isEmbedDashboardCategoryDelegated(userId,accId, "AUDIT_DASHBOARD")
            ) {
                return new JSONObject().put("eSTATUS", "o365.embed.error.not_delegated");
            }
            dashboard.put("USER_ID", userId);
            dashboard.put("refresh_interval", row.get("REFRESH_INTERVAL"));
            java.util.Locale locale = PersonalizeHandler.getLocaleForUser(Long.parseLong(row.get("USER_ID").toString()), request);
            dashboard.put("LOCALE", locale);
            dashboard.put("BASE_NAME", CommonUtil.getProductParamValue("JS_RESOURCE_BUNDLE_NAME"));
            dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));
        } else {
            return new JSONObject().put("eSTATUS", "o365.embed.error.invalid_link");
        }
        return dashboard;
    }

    public static JSONArray getTilesDisplayList(Long userId,Long accId,Long modelType) throws Exception{
        SelectQuery displayTiles = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
        displayTiles.addJoin(new Join("O365DashboardGraphs","O365GraphModels",
                new String[]{"GRAPH_MODEL_ID"},
                new String[]{"GRAPH_MODEL_ID"},
                1));
        Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs","USER_ID"),userId,0).and(Column.getColumn("O365GraphModels","MODEL_TYPE"),modelType,0);
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        if(!(authObject.isDefaultAdmin || authObject.isSuperAdmin(accId))) {
            crit = crit.and(Column.getColumn("O365GraphModels", "MODEL_NAME"), "MONITOR_SERVICE_HEALTH_TILE", 1);
        }
        displayTiles.setCriteria(crit);
        displayTiles.addSelectColumn(Column.getColumn("O365DashboardGraphs","GRAPH_MODEL_ID"));
        DerivedColumn dc = new DerivedColumn("GRAPH_MODEL_ID",displayTiles);


        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        // graph models of this type matched against the user's dashboard graphs subquery
        DataObject dObj = CommonUtil.getPersistence().get("O365GraphModels",new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"), dc,9)
                .and(Column.getColumn("O365GraphModels","MODEL_TYPE"),modelType,0));

        Iterator it = dObj.getRows("O365GraphModels");
        JSONArray tiles = new JSONArray();
        while(it.hasNext()){
            JSONObject tile = new JSONObject();
            Row row = (Row)it.next();
            tile.put("CLIENT_VALUE", rb.getString(row.get("NAME").toString()));
            tile.put("SERVER_VALUE",row.get("GRAPH_MODEL_ID"));
            tiles.put(tile);
        }

        return tiles;
    }

    public static void addTile(JSONObject tileDetail) throws Exception{
        JSONArray tiles = tileDetail.getJSONArray("TILES_TO_ADD");
        List<Long> graphCaches = new ArrayList<>();
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.getJSONObject(i);
            graphCaches.add(tile.getLong("DASHBOARD_GRAPH_ID"));
            Row graphModel = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), tile.getLong("GRAPH_MODEL_ID"), 0)).getRow("O365GraphModels");
            UpdateQuery updateQuery = new UpdateQueryImpl("O365DashboardGraphs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), tile.getLong("DASHBOARD_GRAPH_ID"), 0));
            updateQuery.setUpdateColumn("GRAPH_MODEL_ID", graphModel.get("GRAPH_MODEL_ID"));
            updateQuery.setUpdateColumn("GRAPH_NAME", graphModel.get("NAME"));
            CommonUtil.getPersistence().update(updateQuery);
        }
        DashboardHandler.invalidateGraphCaches(graphCaches);
    }
    private static Criteria getDominCriteria(Column column,  HashSet domain){
        Criteria criteria = null;
        Iterator iterator = domain.iterator();
        while (iterator.hasNext()){

            Object next = iterator.next();
            Criteria c = new Criteria(column,next.toString(),12);
        if(criteria == null) {
            criteria = c;
        }
        else {
            criteria = criteria.or(c);
        }
    }
       return criteria;
    }

    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb ) throws JSONException{
        return getGraphModelReportDetail(graphModelId ,  authObj,  delegatedReports  ,  rb ,  null,null);
    }
    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb , JSONArray filterArray) throws JSONException {
        return getGraphModelReportDetail(graphModelId ,  authObj,  delegatedReports  ,  rb ,  filterArray,null);
    }

    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb , Long graphId)  throws JSONException{
        return getGraphModelReportDetail(graphModelId ,  authObj,  delegatedReports  ,  rb ,  null ,graphId);
    }

    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb , JSONArray filterArray , Long graphId) throws JSONException {
        Connection connection = null;
        JSONArray reportsData = null;
        DataSet dataset = null;
        try {
            reportsData = new JSONArray();
            RelationalAPI relationalApi = RelationalAPI.getInstance();
            connection = relationalApi.getConnection();
            boolean isAdmin = authObj != null ? authObj.isDefaultAdmin : false;
            SelectQuery query = new SelectQueryImpl(new Table("O365GraphModelsVsReports"));
            query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2));
            if(graphModelId == null) {
                query.addJoin(new Join("O365GraphModelsVsReports", "O365DashboardGraphs", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, 2));
                query.setCriteria(new Criteria(new Column("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), graphId, 0));
            }
            else{
                query.setCriteria(new Criteria(new Column("O365GraphModelsVsReports", "GRAPH_MODEL_ID"), graphModelId, 0));
            }
            query.addSelectColumn(new Column("O365GraphModelsVsReports", "REPORT_ID"));
            query.addSelectColumn(new Column("O365Reports", "DISPLAY_NAME"));
            dataset = relationalApi.executeQuery(query, connection);
            JSONObject reportData;
            int index=0;
            while (dataset.next()) {
                reportData = new JSONObject();
                long reportId = dataset.getAsLong("REPORT_ID");
                if (delegatedReports.contains(dataset.getAsLong("REPORT_ID")) || isAdmin) {
                    reportData.put("DISPLAY_NAME", rb.getString(dataset.getAsString("DISPLAY_NAME")));
                    reportData.put("REPORT_ID", reportId);
                    if(filterArray != null)
                    reportData.put("FILTER", getTileFilter(filterArray,index, reportId, relationalApi, connection, rb));
                }
                else{
                    // reports not delegated to the user are added as empty entries
                    reportData.remove("REPORT_ID");
                }
                index++;
                reportsData.put(reportData);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            return reportsData;
        } finally {
            DBUtil.safeClose(connection,dataset);
        }
        return reportsData;
    }

    public static JSONObject getTileFilter(JSONArray filterArray,int index,Long reportID,RelationalAPI relationalApi, Connection connection, ADSResourceBundle rb) throws JSONException {
        DataSet dataset = null;
        JSONObject filterObject = null;
        try {
            filterObject = filterArray.getJSONObject(index);
            String columnName = filterObject.optString("COLUMN_NAME", null);
            SelectQuery filterColumndetail = new SelectQueryImpl(new Table("O365ReportColumnDetails"));
            filterColumndetail.setCriteria(new Criteria(new Column("O365ReportColumnDetails","RESULT_COLUMN_NAME"), columnName, 0).and(new Criteria(new Column("O365ReportColumnDetails","REPORT_ID"),reportID,0)));
            filterColumndetail.addSelectColumn(Column.getColumn("O365ReportColumnDetails","*"));
            dataset = relationalApi.executeQuery(filterColumndetail, connection);
            while (dataset.next()) {
                filterObject.put("COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
                filterObject.put("FILTER_COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
                filterObject.put("COLUMN_TYPE", dataset.getAsLong("COLUMN_DATA_TYPE"));
                filterObject.put("COLUMN_DISPLAY_NAME", rb.getString(dataset.getAsString("COLUMN_DISPLAY_NAME")));
                filterObject.put("TABLE_NAME", dataset.getAsString("RESULT_TABLE_NAME"));
            }
        }
        catch(Exception e){
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            return filterObject;
        } finally {
            DBUtil.safeClose(dataset);
        }
        return filterObject;
    }

    public static JSONObject getDashboardCache(Long accountId, List graphIds) {
        Criteria criteria = new Criteria(
                Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"),
                graphIds.toArray(),
                8);
        return getDashboardCache(accountId, criteria);
    }

    public static JSONObject getDashboardCache(Long accountId, DerivedColumn column) {
        Criteria criteria = new Criteria(
                Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"),
                column,
                8);
        return getDashboardCache(accountId, criteria);
    }

    public static JSONObject getDashboardCache(Long accountId, Criteria getGraphsCriteria) {
        JSONObject cacheData = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(
                  "O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"),
                  accountId, 0);
            criteria = DBUtil.andCriteria(criteria, getGraphsCriteria);
            criteria = DBUtil.andCriteria(criteria, DatabaseCache.getValidCriteria());

            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365DashboardGraphsVsCache"));
            Join join = new Join("O365DashboardGraphsVsCache", "O365DatabaseCache",
                  new String[]{"CACHE_ID"}, new String[]{"CACHE_ID"}, 2);
            sql.addJoin(join);
            sql.setCriteria(criteria);
            sql.addSelectColumn(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"));
            sql.addSelectColumn(Column.getColumn("O365DatabaseCache", "VALUE"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sql, connection);
            while (dataSet.next()) {
                String value = dataSet.getAsString("VALUE");
                Long graphId = dataSet.getAsLong("DASHBOARD_GRAPH_ID");
                if (value.startsWith("{")) {  // NO I18N
                    cacheData.put(graphId.toString(), new JSONObject(value));
                } else if (value.startsWith("[")) { // NO I18N
                    cacheData.put(graphId.toString(), new JSONArray(value));
                } else {
                    cacheData.put(graphId.toString(), value);
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "DashboardHandler::getDashboardCache() ", e);
        } finally {
            DBUtil.safeClose(connection,dataSet);
        }
        return cacheData;
    }
}
