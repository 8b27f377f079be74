package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler 
{
	private static Logger logger = Logger.getLogger("O365Logger");

	public static JSONObject getOverviewGraph(JSONObject request,ADSResourceBundle resourceBundle)
	{
		JSONObject data = new JSONObject();
		DataSet ds = null;
		Connection conn = null;
		RelationalAPI relAPI = null;

		try
		{
			JSONObject graphData = new JSONObject();
			JSONObject graphTypes = new JSONObject("{"
					+ "\""+MonitorConstants.FEATURE_HEALTH_STATUS+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\":[\"ADVISORY_FEATURES_PERCENT\", \"INCIDENT_FEATURES_PERCENT\", \"HEALTHY_FEATURES_PERCENT\"],"
					+ "\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]"
					+ "},"
					+ " \""+MonitorConstants.ENDPOINTS_PERFORMANCE+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\":[\"AVERAGE_RESPONSE_TIME\"],"
					+ "\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.col_name.avg_response_time\"]"
					+ "}, "
					+ "\""+MonitorConstants.FEATURE_PERFORMANCE+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\": [\"ADVISORY_FEATURES_COUNT\", \"INCIDENT_FEATURES_COUNT\", \"HEALTHY_FEATURES_COUNT\"],"
					+ "\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]"
					+ "}, "
					
					+ "\""+MonitorConstants.ENDPOINTS_HEALTH_STATUS+"\":"
					+ "{"
					+ "\"GRAPH_COLUMNS\": [\"HEALTHY_ENDPOINTS_PERCENT\", \"ADVISORY_ENDPOINTS_PERCENT\",\"INCIDENT_ENDPOINTS_PERCENT\"], "
					+ "\"GRAPH_COLUMN_NAME\": [\"o365.monitoring.health.healthy\", \"o365.monitoring.health.advisory\",\"o365.monitoring.health.incident\"] "
					+ "} "
					+ "}");

			JSONArray dataArray = new JSONArray();

			getProfileTables(request);
			getProfileColumnDetails(request);
			SelectQuery sq = getBaseQuery(request);

			/*Criteria*/
			Criteria cri = constructCriteria(request);

			
			String yTitle = resourceBundle.getString("o365.charts.axis_title.response_time");
			boolean isDateTime = false;
			String gType = "pie";
			relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			int graphType;
			// The pie branch averages the percentage or count columns across all matched overview
			// rows into a single row. The line branch instead plots one point per row, ordered by
			// OVERVIEW_DATE ascending.
			if (request.getInt("GRAPH_TYPE") == MonitorConstants.FEATURE_HEALTH_STATUS || request.getInt("GRAPH_TYPE") == MonitorConstants.ENDPOINTS_HEALTH_STATUS) {
				gType = "pie";
				isDateTime = false;
				graphType = 3;
				JSONArray columns;
				JSONArray columnsDisplayName;
				// The graphTypes keys are the constant values written as strings, so GRAPH_TYPE
				// must be one of the four constants. Any other value makes getJSONObject throw,
				// the catch logs it, and an empty JSONObject is returned.
				JSONObject graphTypeObj =  graphTypes.getJSONObject(request.optString("GRAPH_TYPE",null));
				columns =  graphTypeObj.getJSONArray("GRAPH_COLUMNS");
				columnsDisplayName =  graphTypeObj.getJSONArray("GRAPH_COLUMN_NAME");
				for(int i = 0;i<columns.length();i++){
					Column col = Column.getColumn("O365ServiceHealthOverview",columns.optString(i,null)).average();
					col.setColumnAlias(columns.optString(i,null));
					sq.addSelectColumn(col);
				}
				sq.setCriteria(cri);
				ds = relAPI.executeQuery(sq, conn);
				
				// Row zero of each series is its label ("HEALTH" or the percentage caption). So a
				// length of 1 means no value was added.
				JSONArray yArray = new JSONArray("[\"HEALTH\"]");
				JSONArray xArray = new JSONArray("[\"" + resourceBundle.getString("o365.monitoring.graph.percentage") + "\"]");
				graphData.put("IS_PERCENTAGE",true);
				while(ds.next()) 
				{
					for(int i = 0;i<columns.length();i++)
					{
						// Slices whose average is zero are left out, which keeps them off the pie.
						// If every average is zero, only the labels remain and the length check
						// below drops the whole series.
						if(ds.getAsLong(columns.optString(i,null))>0)
						{
							xArray.put(ds.getAsLong(columns.optString(i,null)));
							yArray.put(resourceBundle.getString(columnsDisplayName.optString(i,null)));
						}
					}
				}
				// With no slice added, dataArray stays empty and the generator gets an empty
				// repData rather than label-only arrays.
				if(yArray.length() > 1){
					dataArray.put(yArray);
					dataArray.put(xArray);
				}
			}else {

				if(request.getInt("GRAPH_TYPE") == MonitorConstants.FEATURE_PERFORMANCE){
					yTitle = resourceBundle.getString("o365.charts.axis_title.count");
				}
				JSONArray activestatsColumns = graphTypes.getJSONObject(request.optString("GRAPH_TYPE",null)).getJSONArray("GRAPH_COLUMNS");
				JSONArray activestatsColumnsDisplayName = graphTypes.getJSONObject(request.optString("GRAPH_TYPE",null)).getJSONArray("GRAPH_COLUMN_NAME");
				gType = "line";
				isDateTime = true;
				graphType = 4;
				JSONArray xArray = new JSONArray("[\"DATE\"]");
				JSONObject yArrays = new JSONObject();

				// The query selects every overview column, but only the GRAPH_COLUMNS of the
				// chosen type are read back, along with OVERVIEW_DATE for the x axis.
				sq.addSelectColumn(Column.getColumn("O365ServiceHealthOverview", "*"));
				sq.addSortColumn(new SortColumn(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), true));
				sq.setCriteria(cri);

				ds = relAPI.executeQuery(sq, conn);

				while(ds.next()) 
				{
					// The x values are epoch milliseconds, which matches isDateTime being true for
					// this branch.
					xArray.put(ds.getAsTimestamp("OVERVIEW_DATE").getTime());
					for (int i = 0; i < activestatsColumns.length(); i++) {
						// Each series array is created on the first row and starts with its
						// localized display name. Later rows append their value, so every series
						// is index-aligned with xArray.
						if(!yArrays.has(activestatsColumns.optString(i,null))){
							yArrays.put(activestatsColumns.optString(i,null), new JSONArray("[\""+resourceBundle.getString(activestatsColumnsDisplayName.optString(i,null))+"\"]"));
						}
						yArrays.put(activestatsColumns.optString(i,null),yArrays.getJSONArray(activestatsColumns.optString(i,null)).put(ds.getValue(activestatsColumns.optString(i,null))));
					}
				} 
				// xArray holds "DATE" plus one entry per row. A length above 1 means at least one
				// row matched; otherwise repData stays empty.
				if (xArray.length()>1) {
					dataArray.put(xArray);
					for (int i = 0; i < activestatsColumns.length(); i++) {
						dataArray.put(yArrays.get(activestatsColumns.optString(i,null)));
					}
				}
			}

			graphData.put("gtype",gType);
			graphData.put("repData", dataArray);
			graphData.put("isDateTime",isDateTime);
			graphData.put("axis_title",yTitle);			
			// yTitle is concatenated into JSON text without escaping, so a localized title
			// containing a double quote would make this parse throw.
			graphData.put("GRAPH_DATA_MODEL",new JSONObject("{\"axis_title\":\""+yTitle+"\",\"type\":"+graphType+"}"));

			String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			data = DashboardHandler.generateGraph(genClass,graphData);

		} catch (Exception e)
		{
			// Failures are swallowed: the caller receives an empty JSONObject, or whatever
			// generateGraph returned before the failure.
			logger.log(Level.INFO, e.getMessage(), e);
		} finally
		{
			DBUtil.safeClose(conn,ds);
		}

		return data;
	}

	public static void getOverviewIncidentDetails(JSONObject obj,Long userId)
	{
		RelationalAPI relAPI = null;
		Connection conn = null;
		DataSet ds = null;

		JSONArray data = new JSONArray();
		try
		{
			relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			Boolean isService = obj.getBoolean("IS_SERVICE");
			Long severity = obj.getLong("SEVERITY");
			Long generationId = obj.getLong("GENERATION_ID");
			String service = obj.optString("O365_SERVICE",null);
			HashMap featureDetails = MonitoringDataHandler.getFeatureDetails();
			// The profile table name comes from the per-service feature details, picking the
			// service or endpoint profile key by IS_SERVICE. If the service has no entry, the cast
			// result is null and the call throws into the catch.
			String profileTable = ((JSONObject)featureDetails.get(service)).optString((isService ? MonitorConstants.SERVICE_PROFILE : MonitorConstants.ENDPOINT_PROFILE).toString(),null);

			SelectQuery query = new SelectQueryImpl(Table.getTable(profileTable));
			Criteria cri = new Criteria(Column.getColumn(profileTable, "SEVERITY"), severity, QueryConstants.EQUAL).and(Column.getColumn(profileTable, "GENERATION_ID"), generationId, QueryConstants.EQUAL);
			
			// This compares with ==, so it holds only when the stored object is identical to the
			// constant. For boxed numbers that depends on value caching, not just on equal values.
			if(obj.get("REPORT_PROFILE_TYPE") == MonitorConstants.SERVICE_PROFILE) {
				cri = cri.and(Column.getColumn(profileTable, "O365_SERVICE"), service, QueryConstants.EQUAL);
			}
			query.addSelectColumn(Column.getColumn(profileTable, "*"));
			query.setCriteria(cri);
			// Only service profiles carry INCIDENT_ID. A left join keeps profile rows that have no
			// matching incident, and those rows are sorted newest update first.
			if(isService) {
				query.addJoin(new Join(profileTable, "O365ServiceIncidents", new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.LEFT_JOIN));
				query.addSelectColumn(Column.getColumn("O365ServiceIncidents", "*"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"),false));
			}
			ds = relAPI.executeQuery(query,conn);

			JSONObject incident ;

			while (ds.next()) {
				incident = new JSONObject();
				int len = ds.getColumnCount();
				for (int i = 1; i <= len; i++) 
				{
					String column = ds.getColumnName(i);


					// The three time columns are converted from the stored UTC text into the
					// user's time zone. A null time becomes an empty string rather than JSON null.
					if(column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) 
					{
						incident.put(column,ds.getValue(column) != null ? TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString(column)),userId) : "");
					}


					else
						incident.put(column, ds.getValue(column));
				}
				data.put(incident);
			}

			// Results are returned by mutating obj. On failure INCIDENT_ARRAY is never set.
			obj.put("INCIDENT_ARRAY",data);
		}catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			DBUtil.safeClose(conn,ds);
		}
	}

	public static void customizeColumns(JSONObject obj)throws Exception{
		Long userId = obj.getLong("USER_ID");
		Long profileId = obj.getLong("MONITOR_REPORT_PROFILE_ID");
		// COLUMN_DETAILS is required; if it is missing, the JSONArray constructor throws.
		JSONArray userColumns = new JSONArray(obj.optString("COLUMN_DETAILS",null));
		Criteria cri1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),profileId,QueryConstants.EQUAL);
		Criteria cri2 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,QueryConstants.EQUAL);
		Criteria cri3 = cri1.and(cri2);
		DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileCustomColumns", cri3);
		JSONObject userColumn;
		Row row;
		// This is an upsert per COLUMN_ID against the rows already stored for this profile and
		// user. The changes are written in one update at the end, so an exception midway persists
		// nothing.
		for(int i=0;i<userColumns.length();i++){
			userColumn = userColumns.getJSONObject(i);
			Criteria cri4 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"),userColumn.get("COLUMN_ID"),QueryConstants.EQUAL);
			Row row1 = dataObject.getRow("O365MonitorProfileCustomColumns", cri4);
			if(row1 != null){
				row1.set("IS_VISIBLE", userColumn.get("IS_VISIBLE"));
				row1.set("COLUMN_INDEX", Long.valueOf(userColumn.getLong("COLUMN_INDEX")));
				dataObject.updateRow(row1);
			}
			else{
				row = new Row("O365MonitorProfileCustomColumns");
				row.set("MONITOR_REPORT_PROFILE_ID", profileId);
				row.set("USER_ID", userId);
				row.set("COLUMN_ID", Long.valueOf(userColumn.getLong("COLUMN_ID")));
				row.set("IS_VISIBLE", userColumn.get("IS_VISIBLE"));
				row.set("COLUMN_INDEX", Long.valueOf(userColumn.getLong("COLUMN_INDEX")));
				dataObject.addRow(row);
			}

		}
		CommonUtil.getPersistence().update(dataObject);
	}

	public static void resetcustomizeColumns(JSONObject obj)throws Exception{
		Long userId = obj.getLong("USER_ID");
		Criteria cri1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),obj.getLong("MONITOR_REPORT_PROFILE_ID"),QueryConstants.EQUAL);
		Criteria cri2 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,QueryConstants.EQUAL);
		cri1 = cri1.and(cri2);
		// This removes every custom-column row for the profile and user, leaving the default
		// layout in effect.
		CommonUtil.getPersistence().delete(cri1);
	}

	public static JSONObject getMessageByEventId(String eventId,Long userId)throws Exception
	{
		JSONObject responseObj = new JSONObject();

		DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceIncidents", new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventId, QueryConstants.EQUAL));
		if(!dataObject.isEmpty()) 
		{
			// Several rows can share an EVENT_ID; only the most recently updated one is returned.
			dataObject.sortRows("O365ServiceIncidents", new SortColumn[]{new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false)});
			Iterator iterator = dataObject.getRows("O365ServiceIncidents");
			// The column list comes from a blank row of the table, so every table column appears
			// in the response, including null ones.
			List<String> colNames = new Row("O365ServiceIncidents").getColumns();

			Row row = (Row) iterator.next();
			for (String colName : colNames)
			{
				if(colName.equalsIgnoreCase("START_TIME") || colName.equalsIgnoreCase("END_TIME") || colName.equalsIgnoreCase("LAST_UPDATED_TIME")) {
					responseObj.put(colName, row.get(colName) != null ? TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(row.get(colName).toString()),userId) : "");
				}
				else
					responseObj.put(colName, row.get(colName));


			}
		}
		// An unknown eventId yields an empty object, not an exception.
		return responseObj;
	}

	
	public static Boolean setExportSettings(Long reportProfileId ,JSONObject json)throws Exception{
		// The profile id is written into the caller's json before it is stored, so the inserted or
		// updated row carries it.
		json.put("MONITOR_REPORT_PROFILE_ID", reportProfileId);
		Criteria cri = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),reportProfileId,QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getPersistence().get("O365MonitorReportProfiles", cri);
		Boolean status = false;
		if(dO.isEmpty()) 
		{
			if(CommonUtil.addJSONToTable("O365MonitorReportProfiles","REPORT_PROFILE_ID", json) != null)
				status= true;
		}
		else 
		{
			if(CommonUtil.updateRow("O365MonitorReportProfiles", cri, json))
				status=true;
		}
		return status;
	}

	public static void disableMonitoring() throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
		// The inner join limits the update to schedules referenced by a tenant configuration.
		updateQuery.addJoin(new Join("Scheduled_Task","O365MonitorTenantConfiguration",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
		CommonUtil.getPersistence().update(updateQuery);
		UpdateQuery updateTenant = new UpdateQueryImpl("O365MonitorTenantConfiguration");
		// This update has no criteria, so every tenant configuration is set to disabled.
		updateTenant.setUpdateColumn("ENABLED",false);
		CommonUtil.getPersistence().update(updateTenant);
		ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR);
	}

}
