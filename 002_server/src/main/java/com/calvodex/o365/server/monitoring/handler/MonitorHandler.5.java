package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.scheduler.tasks.O365MonitoringTask;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class act as the front middle end for monitoring.
 */
public class MonitorHandler {

    private static Logger logger=Logger.getLogger("O365Logger");

    /**
     * Method used to Update Monitor service Configuration
     * @param profileDetails JSON Object contains trigger value
     * @throws Exception on failure while updating
     */
    public static void updateMonitorConfiguration(JSONObject profileDetails) throws Exception {
        Long accountId = profileDetails.getLong("O365_ACCOUNT_ID");
        Boolean isNowEnabled = profileDetails.getBoolean("ENABLED");
        // The scheduler status is set from ENABLED here, and again below if the stored flag
        // differs.
        SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), profileDetails.getBoolean("ENABLED") ? "1" : "0");
        if (!isNowEnabled) {
            ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR, accountId);
        } else {
            ScheduleHandler.enableSchedulers(ScheduleConstants.Module.MONITOR, accountId);
        }
        // The polling period is always stored as a number of minutes.
        Long minOfHour = profileDetails.getLong("POLLING_PERIOD");
        String unitOfTime = "Minutes";

        Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),
                profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
        DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
        // Assumes exactly one Periodic row and one tenant configuration row exist for SCHEDULE_ID.
        // A missing row fails here.
        Row r = periodicDO.getRow("Periodic");
        r.set("TIME_PERIOD", minOfHour);
        r.set("UNIT_OF_TIME", unitOfTime);
        periodicDO.updateRow(r);
        CommonUtil.getPersistence().update(periodicDO);
        DataObject tenantConfObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
        Row tenantRow = tenantConfObj.getRow("O365MonitorTenantConfiguration");
        if ((Boolean) tenantRow.get("ENABLED") != isNowEnabled) {
            SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), isNowEnabled ? "1" : "0");
        }
        tenantRow.set("ENABLED", profileDetails.get("ENABLED"));
        tenantRow.set("POLLING_PERIOD", profileDetails.get("POLLING_PERIOD"));
        // Absent delete options are stored as null, so each save overwrites them rather than
        // keeping the old values.
        tenantRow.set("DELETE_OLD_RECORD", profileDetails.has("DELETE_OLD_RECORD") ? profileDetails.get("DELETE_OLD_RECORD") : null);
        tenantRow.set("DELETE_THRESHOLD", profileDetails.has("DELETE_THRESHOLD") ? profileDetails.get("DELETE_THRESHOLD") : null);
        tenantRow.set("DELETE_ONLY_HEALTHY", profileDetails.has("DELETE_ONLY_HEALTHY") ? profileDetails.get("DELETE_ONLY_HEALTHY") : null);
        tenantConfObj.updateRow(tenantRow);
        CommonUtil.getPersistence().update(tenantConfObj);
        // The dashboard tile cache is cleared only when the enabled state differs from
        // ALREADY_ENABLED, which counts as false when absent.
        if(isNowEnabled.booleanValue() != profileDetails.optBoolean("ALREADY_ENABLED"))
        {
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
        }
    }

    public static void enableMonitorProfiles(JSONArray profileIds, Boolean isEnable, Long accId) throws Exception {
        // Updates every listed profile in one query, then writes one audit entry per profile that
        // matched.
        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),
                CollectionUtil.getJSONToLongArray(profileIds).toArray(), QueryConstants.IN);
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorReportProfiles");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ENABLED", isEnable);
        CommonUtil.getPersistence().update(updateQuery);
        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).optString("O365_ACCOUNT", null);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("STATUS", "o365.admin.monitor_config.success_update");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
    }
    
    public static void deleteMonitorProfiles(JSONArray profileIds, Long accId)throws Exception {
        	Long[] ids = CollectionUtil.getJSONToLongArray(profileIds).toArray(new Long[0]);
            // Profiles of the all-service-health type are excluded, so they are never deleted even
            // when listed.
            Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),
                    ids, QueryConstants.IN).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_HEALTH, QueryConstants.NOT_EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
            Iterator it = dObj.getRows("O365MonitorReportProfiles");
            String accountName = Office365Handler.getAccountDetails(accId).optString("O365_ACCOUNT", null);
            while (it.hasNext()){
                Row row = (Row) it.next();
                JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
                activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
                activity.put("STATUS", "o365.delegation.hdt_audit.success");
                activity.put("O365_ACCOUNT_NAME", accountName);
                // Audit entries are written before the delete, while the profile names can still
                // be read.
                HDTAuditHandler.updateHDDAudit(activity, false);
            }

            CommonUtil.getPersistence().delete(c);
            // Schedules left without profiles after the delete are removed.
            ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.MONITOR);
    		
    		//SanityCheck
            dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", 
            		new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),
            	                    ids, QueryConstants.IN).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_HEALTH, QueryConstants.EQUAL));
    		// Confirms that any listed all-service-health profile still exists after the delete.
    		// It throws if one matches, even though the delete criteria excluded that type.
    		if (dObj!=null && !dObj.isEmpty())
    		{
    			throw (new Exception("Should not delete ALl Service Health"));
    		}
    }



    /**
     * Start monitoring in new Thread.
     * @param accountId current accountId
     */
    public static void startMonitoring(Long accountId) {
        // Runs on a separate thread so the caller does not wait. Failures are only logged.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    logger.info("Monitoring schedule started.");
                    generateMonitors(accountId);
                } catch (Exception e) {
                    logger.info("Monitoring schedule fail.");
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    /**
     * Generate Service and Endpoint Monitoring.
     * @param accountId current accountId
     * @throws Exception when the generation details cannot be stored
     */
    public static void generateMonitors(Long accountId) throws Exception {
        Row genRow = new Row("O365MonitorGenerationDetails");
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Timestamp generationTime = new Timestamp(System.currentTimeMillis());
        String statusMessage = "o365.common.text.success";
        try {
            // The account is flagged as running in the shared monitoring queue. The finally block
            // clears the flag on every outcome.
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), true);
            genRow.set("GENERATION_TIME", generationTime);
            genRow.set("O365_ACCOUNT_ID", accountId);
            genRow.set("GENERATION_STATUS", "STARTED");
            dataObject.addRow(genRow);
            // The STARTED row is stored first so that GENERATION_ID exists before the data steps
            // use it.
            CommonUtil.getPersistence().add(dataObject);
            if(com.calvodex.o365.server.util.CommonUtil.hasInternetConnection())
            {
                MonitoringDataHandler.generateEndPointData(accountId, genRow.get("GENERATION_ID"));
                MonitoringDataHandler.generateServiceData(genRow.get("GENERATION_ID"), accountId);
                MonitoringDataHandler.updateOverviewTable(accountId, generationTime, (Long) genRow.get("GENERATION_ID"));
                // Old records are deleted only after the overview is updated from the new
                // generation.
                MonitoringDataHandler.deleteOldRecord(accountId);
                MonitoringDataHandler.sendRealTimeAlert(accountId, (Long) genRow.get("GENERATION_ID"));
                genRow.set("GENERATION_STATUS", "SUCCESS");
            }
            else
            {
                genRow.set("GENERATION_STATUS", "NO_INTERNET");
                statusMessage = "o365.monitoring.endpoint.no_internet";
            }
        } catch (Exception e) {
            // On failure the exception message itself is stored as the generation status.
            genRow.set("GENERATION_STATUS", e.getMessage());
            // Known failure messages are mapped to specific status keys. Any other failure,
            // including one with a null message, gets the generic failure key.
            if(e.getMessage() != null && e.getMessage().contains("o365.rest_api.exception.forbidden")){
                statusMessage = "o365.monitoring.failure.update_consent";
            }
            else if(e.getMessage() != null && e.getMessage().contains("o365.admin.sch_rep.restapi_disabled")){	
                statusMessage = "o365.admin.sch_rep.restapi_disabled";	
            }
            else{
                statusMessage = "o365.common.text.failure";
            }
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), false);
            // The tenant status and dashboard cache are refreshed before the generation row is
            // saved with its final status.
            updateProfileGeneration(accountId, generationTime, statusMessage);
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
            // If the first add failed, this update of the same data object also fails. That
            // exception replaces any earlier one.
            dataObject.updateRow(genRow);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    public static void updateProfileGeneration(Long accountId, Timestamp generationTime, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorTenantConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("LAST_READ_TIME", generationTime);
        updateQuery.setUpdateColumn("STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

    public static JSONObject getGraph(JSONObject profileDetails) {
        return getGraph(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds a line graph of response time per monitoring generation for one profile.
     */
    public static JSONObject getGraph(JSONObject profileDetails, ADSResourceBundle rb) {
    	Connection connection=null;
    	RelationalAPI relationalAPI = RelationalAPI.getInstance();
        JSONArray repData = new JSONArray();
        JSONObject graphData = new JSONObject();
    	JSONObject graph = new JSONObject();

        DataSet ds=null;

        try {
            // IS_GRAPH makes the data query return criteria only, so this method adds its own
            // columns and grouping.
            profileDetails.put("IS_GRAPH", true);
            SelectQuery sq = getMonitorData(profileDetails);
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            // Points are sorted by generation time in ascending order, oldest first, for the time
            // axis.
            sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), true));

            connection = relationalAPI.getConnection();

            JSONArray dateArray = new JSONArray("[\"DATE\"]"), valueArray;

            String gType = "line";
            Integer type = 4;
            Boolean isDateTime = true;
            String operationColumn = "", operationTable = "";
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE) {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.avg_response_time") + "\"]");
                operationTable = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).optString("TABLE_NAME", null);
                operationColumn = "RESPONSE_TIME";
            } else {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"]");
                operationTable = tables.getJSONObject(0).optString("TABLE_NAME", null);
                operationColumn = "RESPONSE_TIME";
            }
            String axisTitle = rb.getString("o365.monitoring.graph.monitoring_time");
            sq.addGroupByColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            Column avgColumn = Column.getColumn(operationTable, operationColumn);
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorConstants.ENDPOINT_PROFILE) {
                // For endpoint graphs, only positive response times are counted, so zero values do
                // not pull the average down.
                sq.setCriteria(sq.getCriteria().and(Column.getColumn(operationTable, operationColumn), 0, QueryConstants.GREATER_THAN));
                // Endpoint points are the average response time per generation. Service points are
                // the maximum.
                avgColumn = avgColumn.average();
            } else {
                avgColumn = avgColumn.maximum();
            }
            avgColumn.setColumnAlias(operationColumn);
            sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            sq.addSelectColumn(avgColumn);
            ds = relationalAPI.executeQuery(sq, connection);
            while (ds.next()) {
                Date date = (Timestamp) ds.getValue("GENERATION_TIME");
                dateArray.put(date.getTime());
                valueArray.put(ds.getValue(operationColumn));
            }
            // Each array starts with a header entry, so length 1 means no data rows. repData is
            // then left empty.
            if (valueArray.length() > 1) {
                repData.put(dateArray);
                repData.put(valueArray);
            }
            graphData.put("gtype", gType);
            graphData.put("repData", repData);
            graphData.put("isDateTime", isDateTime);
            graphData.put("axis_title", axisTitle);
            graphData.put("GRAPH_DATA_MODEL", new JSONObject("{\"axis_title\":\""+axisTitle+"\",\"axis_label\":\"HEALTH_TYPE\",\"type\":"+type+"}"));

			String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			graph = DashboardHandler.generateGraph(genClass, graphData);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return graph;
    }

    /**
     * Builds the overview query for a profile. Graph and export callers receive the query. Paged
     * callers receive null, and the page data is written into profileDetails.
     */
    public static SelectQuery getOverviewData(JSONObject profileDetails) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        DataSet dataSet = null;
        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);
        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        SortColumn sortColumn = null;

        // With neither an explicit nor a default sort, the first visible column is sorted
        // descending unless SORT_ASCENDING says otherwise.
        if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").optString(0, null)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.optString("TABLE_NAME", null), columnObj.optString("COLUMN_NAME", null), columnObj.optString("COLUMN_ALIAS", columnObj.optString("COLUMN_NAME", null))), profileDetails.optBoolean("SORT_ASCENDING", false));
            // A default sort is written back as SORT_COLUMN with descending order, so the caller
            // sees which sort was applied.
            if(!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }

        query.setCriteria(crit);
        // Graph callers add their own select, group-by and sort columns, so the query is returned
        // with criteria only. The chosen sort column is not applied.
        if (profileDetails.has("IS_GRAPH")) {
            return query;
        }
        // The select columns are removed from the profile after use, so a second call with the
        // same profile object fails here.
        query.addSelectColumns((ArrayList) profileDetails.get("SELECT_COLUMN_LISTS"));
        profileDetails.remove("SELECT_COLUMN_LISTS");
        query.addSortColumn(sortColumn);
        // Export takes the full sorted query with no page range.
        if (profileDetails.has("IS_EXPORT")) {
            return query;
        }

        JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();
        try {
            int startCount = 0, endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            int totalUsers = DBUtil.getQueryResultCount(query);

            // Integer division gives the count of full pages only. Example: 53 rows at 25 per page
            // gives 2, so a request for page 3 or for -1 (last page) is moved to 3 because 53 % 25
            // leaves a partial page.
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            // Start index is 1-based in the Range. Example: page 3 at 25 per page gives 1 + (75 -
            // 25) = 51.
            startCount = 1 + (recPerPage * pageNav - recPerPage);
            // With zero rows the last-page rule yields page 0 and a start of -24, so both are
            // reset to page 1 and start 0.
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            query.setRange(new Range(startCount, recPerPage));
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(profileDetails.getLong("USER_ID"));

            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); i++) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    Object value = dataSet.getValue(column.optString("COLUMN_ALIAS", null));
                    // A null or empty value is shown as "-" so every row keeps one cell per
                    // selected column.
                    if (value == null || value.toString().isEmpty()) {
                        rowObj.put("-");
                    } else if (column.getLong("COLUMN_TYPE") >= 4000) {
                        rowObj.put(sdf.format(value));
                    } else if (value != null) {
                        rowObj.put(value);
                    }
                }
                dataRow.put(rowObj);
                endCount += 1;
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (Object) startCount);
            // End index counts rows actually returned on this page. Example: page 3 at 25 per page
            // with 3 rows gives 50 + 3 = 53.
            navigation.put("END_COUNT", (Object) (recPerPage * pageNav - recPerPage + endCount));
            navigation.put("TOTAL_COUNT", (Object) totalUsers);
            navigation.put("RECORDS_PER_PAGE", (Object) recPerPage);
            navigation.put("PAGE_NAVIGATION", (Object) pageNav);
            profileDetails.put("NAVIGATION", (Object) navigation);
            profileDetails.put("DATA_ARRAY", (Object) dataRow);
        } catch (Exception e) {
            // A failure while paging is only logged. The profile then lacks NAVIGATION and
            // DATA_ARRAY.
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }

        // The page results are returned through the profile as NAVIGATION and DATA_ARRAY. The
        // return value is null on this path.
        return null;
    }
}
