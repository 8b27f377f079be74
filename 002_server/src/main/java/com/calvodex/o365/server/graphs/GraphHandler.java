/*
 * Builds chart data for dashboard and report graphs from graph models stored in O365GraphModels.
 * getGraphData is the main path: it resolves the graph model from a dashboard graph id or from a
 * report id, then either builds SQL over the result tables of each report linked to the model
 * (model types 1 and 2) or counts audit events (types 4 and 6). Each fetched row is flattened into
 * a JSON list of column cells, and the list goes to a processor class named by the model or to
 * parseToHighchartsColumnsFormat, which turns it into one array per column. The smaller lookup
 * methods read model, report and column metadata, while setGraphParams and updateDatePick store
 * the date range a real-time dashboard graph was last built for. Several methods log and swallow
 * exceptions, so callers can get defaults or partial data rather than an error.
 */
package com.calvodex.o365.server.graphs;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and the shared logger, except getGraphIdsForReport, which is an
 * instance method and so needs a GraphHandler object.
 */
public class GraphHandler
{
	private static Logger logger = Logger.getLogger("O365Logger"); 
	
	/**
	 * Copies one O365GraphModels row into the short keys getGraphData reads (type, axis_label,
	 * group_by, ag_type, row_count, axis_title, handler_class and the upper-case model fields).
	 * Returns an empty object when no row matches, so callers must test keys with has or opt.
	 * Optional columns are copied only when non-null, which is how later code tells, for example,
	 * that a model has no grouping or no custom processor.
	 */
	public static JSONObject getModel(Long modelId) throws Exception {
		JSONObject model = new JSONObject();
		
		Criteria c = new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"),modelId,QueryConstants.EQUAL);
		
		DataObject cols = CommonUtil.getPersistence().get("O365GraphModels",c);
		
		 
	
        if(!cols.isEmpty()) {
        	Row row = cols.getFirstRow("O365GraphModels");
        	
        	// TYPE and AXIS_LABEL_COLUMN are read with toString and no null check, so a matching
        	// row must have both set or this throws.
        	model.put("type", Long.parseLong(row.get("TYPE").toString()));
        	model.put("axis_label", row.get("AXIS_LABEL_COLUMN").toString());
        	// These go in as raw values; org.json drops the key when put is given null, so a null
        	// MODEL_TYPE leaves the key absent and getGraphData keeps its model type at -1.
        	model.put("MODEL_TYPE", row.get("MODEL_TYPE"));
        	model.put("MODEL_NAME", row.get("MODEL_NAME"));
        	model.put("IS_DEPRECATED", row.get("IS_DEPRECATED"));
        	
        	if(row.get("GROUP_BY") != null) {
        		model.put("group_by", row.get("GROUP_BY").toString());
        	}
        	if(row.get("AGGREGATE_TYPE") != null) {
        		model.put("ag_type", row.get("AGGREGATE_TYPE").toString());
        	}
        	if(row.get("ROW_COUNT") != null) {
        		// Stored as an Integer because getGraphData later reads it with a plain (int) cast
        		// of model.get, which only works on an Integer.
        		model.put("row_count", Integer.parseInt(row.get("ROW_COUNT").toString()));
        	}
        	if(row.get("AXIS_TITLE") != null) {
        		model.put("axis_title", row.get("AXIS_TITLE").toString());
        	}
        	if(row.get("DATA_PROCESSOR_CLASS") != null) {
        		model.put("handler_class", row.get("DATA_PROCESSOR_CLASS").toString());
        	}
        }
        return model;
	}
	
	/**
	 * Lists the reports linked to a graph model that are not deprecated (DEPRECATION_STATUS 0),
	 * each as an object with report_id and, when stored, sort_column and isAscending. The inner
	 * join to O365Reports only filters; every value is read from the link table rows, and an
	 * unknown model yields an empty array.
	 */
	public static JSONArray getReportsList(Long modelId) throws Exception {
		JSONArray reports = new JSONArray();
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365GraphModelsVsReports"));
		// The null table with "*" selects all columns of both joined tables, so the link rows come
		// back complete.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join(Table.getTable("O365GraphModelsVsReports"), Table.getTable("O365Reports"), new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN));
		Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports","GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL);
		c=c.and(new Criteria(Column.getColumn("O365Reports","DEPRECATION_STATUS"), Integer.valueOf(0), QueryConstants.EQUAL));

		
		selectQuery.setCriteria(c);
		DataObject cols = CommonUtil.getPersistence().get(selectQuery);
		
	
        if(!cols.isEmpty()) {
        	Iterator iterator = cols.getRows("O365GraphModelsVsReports");
        	Row row=null;
        	while(iterator.hasNext()) {
            	JSONObject reportInfo = new JSONObject();
        		row = (Row) iterator.next();
        			
        		// The cast and unboxing need REPORT_ID to be a non-null Long on every link row.
        		long repId =(Long)row.get("REPORT_ID");
        		
        		reportInfo.put("report_id", repId);
        		if(row.get("SORT_COLUMN") != null) {
	            	reportInfo.put("sort_column", row.get("SORT_COLUMN").toString());
	            }
	        	
	        	if(row.get("SORT_ORDER") != null) {
	        		String order = row.get("SORT_ORDER").toString();
	        		// Only "asc" in any case gives true; any other stored order, such as "DESC",
	        		// gives false, and a null SORT_ORDER leaves the key absent, which getGraphData
	        		// also treats as descending.
	        		reportInfo.put("isAscending", (order.equalsIgnoreCase("asc"))?true:false);
	        	} 	
	        	
	        	reports.put(reportInfo);
        	}
        }	
		return reports;
	}
	
	/**
	 * Reads the dashboard graph named by dataModel's gId and returns GRAPH_ID, IS_REAL_TIME,
	 * GRAPH_MODEL_ID and PERIOD. gId must be present or getLong throws, so getGraphData calls this
	 * only after checking has("gId"). A missing graph row or model column leaves the model id at
	 * -1, which later makes getModel return an empty object.
	 */
	public static JSONObject getDashboardGraphInfo(JSONObject dataModel) throws Exception {
		JSONObject graphInfo = new JSONObject();

		Long gId = dataModel.getLong("gId");
		
		graphInfo.put("GRAPH_ID", gId);
		long modelId = -1;
		// Default period of 30; getGraphData subtracts this many days from the current time when
		// the request carries no TIME_PERIOD.
		int nod = 30;
		// The real-time flag comes from the request, not from the stored graph row.
		boolean isRealtime = dataModel.optBoolean("isRealtime", false);
		graphInfo.put("IS_REAL_TIME", isRealtime);
		//Getting the data model id and period
		Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs","DASHBOARD_GRAPH_ID"),gId,QueryConstants.EQUAL);
		DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs",c);
		if(!cols.isEmpty()) {
			Row row = cols.getFirstRow("O365DashboardGraphs");
			if(row.get("GRAPH_MODEL_ID") != null) {
				modelId =Long.parseLong(row.get("GRAPH_MODEL_ID").toString());
			}
			if(row.get("PERIOD") != null) {
				nod = Integer.parseInt(row.get("PERIOD").toString());
			}
		}
		
		graphInfo.put("GRAPH_MODEL_ID", modelId);
		graphInfo.put("PERIOD", nod);
		 
		return graphInfo;
	}
	
	/**
	 * Finds the graph model attached to a report by joining O365ReportGraphs to O365GraphModels
	 * and then to the model-to-report link table, filtered on report_id. Only the first result row
	 * is read; when nothing matches or the query fails, GRAPH_MODEL_ID stays -1 and
	 * AXIS_LABEL_COLUMN stays "-". The connection is taken directly from RelationalAPI, so it must
	 * be released in the finally block.
	 */
	public static JSONObject getReportGraphInfo(JSONObject dataModel) throws Exception {
		JSONObject graphInfo = new JSONObject();

		Long repId = dataModel.getLong("report_id");
		long modelId = -1;
		String alc="-";
		
		
		Connection connection = null;
		DataSet dataset = null;
		
		try
        {			
          
          Table table = Table.getTable("O365ReportGraphs");
          SelectQuery query = new SelectQueryImpl(table);
          Join join;
          
          join = new Join(Table.getTable("O365ReportGraphs"),Table.getTable("O365GraphModels"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN);
          query.addJoin(join);
          join = new Join(Table.getTable("O365GraphModels"),Table.getTable("O365GraphModelsVsReports"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN);
          query.addJoin(join);
          
          Criteria c = new Criteria( Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, QueryConstants.EQUAL );
          query.setCriteria(c);
          
          query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
          query.addSelectColumn(Column.getColumn("O365GraphModels", "AXIS_LABEL_COLUMN"));
          
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataset = relationalAPI.executeQuery(query, connection);
          if(dataset.next())
          {
              // The casts expect the driver to return GRAPH_MODEL_ID as a Long and the label as a
              // String; a different type throws and is logged, leaving the defaults in place.
              modelId = (Long)dataset.getValue("GRAPH_MODEL_ID");
              alc = (String)dataset.getValue("AXIS_LABEL_COLUMN");
          }
        }
        catch(Exception e)
        {
          logger.log(Level.INFO,e.getMessage(),e);
        }
        finally
        {
          try
          {
            // The dataset is closed before its connection; close failures are logged rather than
            // rethrown so the result object is still returned.
            if( dataset != null ) dataset.close();
            if( connection != null ) connection.close();
          }
          catch(Exception e)
          {
        	  logger.log(Level.INFO,e.getMessage(),e);
          }
	    }
		
		graphInfo.put("REPORT_ID", repId);
		graphInfo.put("AXIS_LABEL_COLUMN", alc);
		graphInfo.put("GRAPH_MODEL_ID", modelId);
		 
		return graphInfo;
	}
	
	/**
	 * Stores the date range of a real-time dashboard graph for one graph, report and user in
	 * O365DashboardGraphParams, rewriting existing rows or adding one. Nothing is written unless
	 * json has datePicked, and any failure is only logged, so graph generation continues
	 * regardless.
	 */
	public static void setGraphParams(Long reportId,Long graphId,Long userId,JSONObject json)
	{
		
		
		//Getting the graph parms details//
		Criteria crit=new Criteria(Column.getColumn("O365DashboardGraphParams","GRAPH_ID"),graphId,QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("O365DashboardGraphParams","REPORT_ID"),reportId,QueryConstants.EQUAL));
		crit=crit.and(new Criteria(Column.getColumn("O365DashboardGraphParams","USER_ID"),userId,QueryConstants.EQUAL));
		DataObject obj;
		try
		{
			obj = CommonUtil.getPersistence().get("O365DashboardGraphParams",crit);

			if( !obj.isEmpty() )
			{
				//if graph params already exists then update or else insert the row
				Iterator iterator = obj.getRows("O365DashboardGraphParams");
				// If several rows match the three keys, each is overwritten with the same text.
				while(iterator.hasNext())
				{
					Row r = (Row)iterator.next();
					
					// If the datePick value exists then update the saved graph params
					if(json.has("datePicked")) 
					{
					    // The value is the text built by updateDatePick, which is empty when the
					    // range cannot be parsed.
					    r.set("CMDLET_PARAM_VALUE", updateDatePick(json));
					    obj.updateRow(r);
					}
				}
			}
			else
			{
				Row row = new Row("O365DashboardGraphParams");
				
				if(json.has("datePicked")) 
				{
					// All three key columns are set only inside the datePicked check, so no
					// partial row is ever added.
					row.set("USER_ID", userId);
	            	row.set("GRAPH_ID", graphId);
					row.set("REPORT_ID", reportId);
					row.set("CMDLET_PARAM_VALUE", updateDatePick(json));
					obj.addRow(row);
				}
			}
			// One update on the fetched DataObject writes back both the rows changed in the first
			// branch and the row added in the second.
			CommonUtil.getPersistenceLite().update(obj);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		
	}
	
	/**
	 * Turns datePicked into the text "StartDate <start> -EndDate <end>", each part formatted with
	 * the pattern MM/dd/yyyy HH:mm:ss a in UTC. datePicked may be a JSON string or a nested
	 * object, because optString returns a nested object's JSON text, which is parsed again here.
	 * startDate and endDate must be epoch milliseconds, stored as strings or numbers. Returns ""
	 * when datePicked is absent or anything fails to parse.
	 */
	public static String updateDatePick(JSONObject json)
	{
		String date = "";
		try
		{
			if(json.has("datePicked"))
			{
				 String value = json.optString("datePicked",null);
				 JSONObject datePicked = new JSONObject(value);
				
				 String startDate = datePicked.optString("startDate",null);
				 String endDate = datePicked.optString("endDate",null);
				
				
				 SimpleDateFormat sdf1=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
				 // Formatting in UTC keeps the stored text independent of the server's own time
				 // zone.
				 sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));
				 // A missing startDate gives null, which makes Long.parseLong throw; the catch
				 // below then leaves date as "".
				 Date date1=new Date(Long.parseLong(startDate));
				 Date date2=new Date(Long.parseLong(endDate));
				 date="StartDate "+sdf1.format(date1)+" -EndDate "+sdf1.format(date2);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return date;
	}
	/**
	 * Fills requestDetails with chart data for one graph and returns that same object, or null
	 * when no userId is given and none can be read from the current credential. Without
	 * DATA_MODEL.gId the graph is treated as a report-page graph of DATA_MODEL.report_id. Results
	 * go to repData together with GRAPH_DATA_MODEL, IS_REPORT_RUNNING and USER_ID; delegation and
	 * audit problems set eSTATUS instead of throwing. Any exception is logged and whatever keys
	 * were set before it are returned.
	 */
	public static JSONObject getGraphData(JSONObject requestDetails,ADSResourceBundle rb) {
		Long userId = (long) -1;
		long gId=-1;
		Long reportGenId=null;
		Long accntId = (long) -1;
		boolean isRealtime = false;
		boolean isReportRunning = false;
		// These two flags pick alternative query modes from the model below: multi-count runs one
		// count query per graph column, JSON-column one count per license entry against a JSON
		// text column. Either flag makes the do-while loop further down repeat.
		boolean isMultiCount = false;
		boolean isJSONColumn = false;
		long GRAPH_MODEL_ID = -1;
		long modelType = -1;
		int nod = 30;
		boolean for_report = false;
				
		// Starts as "-", the same value that selects multi-count mode when the model's aggregate
		// is COUNT.
		String alc = "-";
		JSONArray allRows = new JSONArray();
		
		DataSet dataSet = null;
		Connection connection = null;
		
		try {
			JSONObject dataModel = requestDetails.getJSONObject("DATA_MODEL");
			
			//Getting graph id, gId will be present only in case of graphs that had been added to dashboard
			if(dataModel.has("gId")) {
				JSONObject graphInfo = getDashboardGraphInfo(dataModel);
				gId = graphInfo.getLong("GRAPH_ID");
				isRealtime = graphInfo.getBoolean("IS_REAL_TIME");
				GRAPH_MODEL_ID = graphInfo.getLong("GRAPH_MODEL_ID");
				nod = graphInfo.getInt("PERIOD");
			}
			else {
				// for_report marks a graph shown with a report rather than on the dashboard; it
				// changes which report generation is read, skips storing graph params and selects
				// the _REPORT run check.
				for_report = true;
				
				JSONObject graphInfo = getReportGraphInfo(dataModel);
				GRAPH_MODEL_ID = graphInfo.getLong("GRAPH_MODEL_ID");
				// This value is only used if the model lookup below finds no row, because a found
				// model always carries axis_label and overrides it.
				alc = graphInfo.optString("AXIS_LABEL_COLUMN",null);
			}
			
			
			if(dataModel.has("accId")) {
				accntId = dataModel.getLong("accId");
			}
			else {
				// Without an explicit account the default account is used, so every query below is
				// still scoped to one account.
				accntId = Office365Handler.getDefaultAccountId();
			}
			
			//Getting user id
			if(dataModel.has("userId")) {
				userId = dataModel.getLong("userId");
			}
			else {
				try {
					userId = AuthUtil.getUserCredential().getUserId();
				}
				catch(Exception e) {
					// Returns null rather than requestDetails, so callers must handle a null
					// result when no user id can be resolved.
					return(null);
				}
			}
			
			
			JSONObject model = getModel(GRAPH_MODEL_ID);
			// The deprecation flag is only passed back to the caller; chart data is still built
			// for a deprecated model.
			if(model.optBoolean("IS_DEPRECATED")) {
				requestDetails.put("IS_DEPRECATED", true);
			}
			if(model.has("MODEL_TYPE")) {
				modelType = model.getLong("MODEL_TYPE");
				// MODEL_TYPE stays -1 when the model row is missing, so neither the report branch
				// nor the audit branch runs and repData is built from an empty row list.
				requestDetails.put("MODEL_TYPE", modelType);
			}
			
			if(model.has("axis_label")){
				alc = model.optString("axis_label", null);
			}

			String agg_type = null;
			if(model.has("ag_type")){
				agg_type = model.optString("ag_type", null);
			}
			// agg_type is only non-null when the model row exists, so alc holds the model's axis
			// label here. COUNT with axis label "-" selects multi-count mode, COUNT with "*"
			// selects JSON-column mode, and every other combination builds a single grouped query.
			if(agg_type != null && agg_type.equalsIgnoreCase("COUNT") && alc.equalsIgnoreCase("-")){
				isMultiCount = true;
			}
			else if(agg_type != null && agg_type.equalsIgnoreCase("COUNT") && alc.equalsIgnoreCase("*")) {
				isJSONColumn = true;
			}
			// The user's time zone offset in minutes, used to shift requested times and some
			// result times.
			int offSetInMin = TimeZoneHandler.getOffsetInMintes(userId);
			
			Long startTime;
			Long endTime;
			
			if(dataModel.has("TIME_PERIOD"))
			{
				JSONObject time =dataModel.getJSONObject("TIME_PERIOD");
				// Requested times are moved back by the user's offset; for an offset of 330
				// minutes that is 330*60*1000 = 19,800,000 ms earlier. The product is computed in
				// int, which holds offsets of many hours without overflow.
				startTime = time.getLong("START_TIME") - (offSetInMin*60*1000);
				endTime = time.getLong("END_TIME") - (offSetInMin*60*1000);
			}
			else {
				// Without TIME_PERIOD the range is the last nod days up to now with no offset
				// shift; with the default 30 it starts 30 days before the current instant.
				Date endDate = new Date();
				Calendar cal = new GregorianCalendar();
				cal.setTime(endDate);
				cal.add(Calendar.DAY_OF_MONTH, -nod);
				startTime = cal.getTimeInMillis();
				endTime = endDate.getTime();
			}
			
			// True when a user license count is set (anything but -1) or the account's
			// LICENSE_MANAGED parameter is not "false"; it turns on the MANAGED = true filter
			// applied to user and mailbox tables below.
			Boolean allowManageCrit = ((LicenseHandler.getUserLicenseCount() != -1) || !(ProductHandler.getParam("LICENSE_MANAGED",accntId,null,"false").equals("false")));

			// Holds the user's delegation (admin flag, delegated reports, profiles, tabs and
			// virtual tenants) that every branch below checks before returning data.
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			
			//If Model Type=1 or 2 then Graph will be generated based on Report Data
			if(modelType == 1 || modelType == 2)
			{
				//Gets reports for which this graph model is applicable
				JSONArray reports = getReportsList(GRAPH_MODEL_ID);
				
				// Each linked report adds its own rows to allRows, so a model linked to several
				// reports yields the rows of all of them in report order.
				for(int r=0;r<reports.length();r++) {
					JSONObject report_obj = reports.getJSONObject(r);
					Long report_id = report_obj.getLong("report_id");
					
					// A report the user is not delegated for sets eSTATUS; the loop still goes on,
					// so a later delegated report can add rows while eSTATUS stays set.
					if(authObject.isDefaultAdmin || authObject.getDelegatedReports(accntId).contains(report_id)) {
			            // sortCol and sortTable track the last plain or non-summed column
			            // selected, and sortColObj the last aggregate column; they decide the
			            // ORDER BY when the model gives no usable sort_column.
			            String sortCol="", sortTable="";
			            Column sortColObj = null;
						
						logger.log(Level.FINE,"Graph data being generated for REPORT_ID:{0}",report_id);
						
						DataObject reportDetails = ReportHandler.getReportDetails(report_id);
						
						Row reportRow  = reportDetails.getFirstRow("O365Reports");
				        
				        ReportHandler.GenerationType generationType = ReportHandler.GenerationType.getGenerationType((Integer)reportRow.get("GENERATION_TYPE"));
				        
				        // A real-time graph regenerates the report for the requested range now:
				        // the range is stored for dashboard graphs, the report is executed as a
				        // graph run, cached graphs of this account and report are invalidated and
				        // the report is marked as running.
				        if(isRealtime) {
				        	// Times go in as strings so updateDatePick can read them back with
				        	// Long.parseLong.
				        	String js = "{\"datePicked\":{\"startDate\":\""+startTime+"\",\"endDate\":\""+endTime+"\"}}";
				        	
				        	JSONObject json = new JSONObject(js);
				        	
				        	if(!for_report) {
				        		//Setting the graph parms for dashboard graph in DB
				        		if(dataModel.has("userId"))
								{
							     setGraphParams(report_id,gId,dataModel.getLong("userId"),json);
								}
				        		else
				        			setGraphParams(report_id,gId,AuthUtil.getUserCredential().getUserId(),json);
				        	}
				        	
				        	JSONObject execReportDetails = new JSONObject();
			        		execReportDetails.put("REPORT_ID",report_id);
			        		execReportDetails.put("O365_ACCOUNT_ID", accntId);
							execReportDetails.put("USER_ID", userId);
			        		execReportDetails.put("IS_GRAPH", true);
			        		execReportDetails.put("GRAPH_ID", gId);
			        		execReportDetails.put("IS_REPORT_GRAPH", for_report);
			        		execReportDetails.put("IS_REAL_TIME", true);
			        		// Receives isRealtime, which is always true inside this branch.
			        		execReportDetails.put("IS_USER_GENERATED", isRealtime);
			        		execReportDetails.put("MODEL_TYPE", modelType);
			        		ReportHandler.executeReport(execReportDetails);
			        		
			        		DashboardHandler.invalidateReportGraphCaches(accntId, report_id);
			        		
			        		isReportRunning = true;
				        }
				        else if (!isReportRunning) {
			        		//Checks whether report is running for the same user,account,report
			        		isReportRunning = AbstractListener.isReportRunningForUser(userId,accntId,report_id,for_report?"_REPORT":"_GRAPH",generationType);
				        }
				        
						// The report's table list with its join metadata; it drives the joins and
						// per-table column lists below.
						JSONArray tableList = AttributeHandler.getTableDetails(report_id, true, false);
						
						ArrayList<String> allColumns = new ArrayList<>();
						
						// Default source is the shared result table filtered by report generation;
						// report kinds with their own table and versioned generations switch to
						// BASE_TABLE_NAME below.
						String queryBaseTable = "O365ObjectReportResult";
						Criteria queryCriteria = null;
						
						String resultCol = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
						String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
						String reportName = (String) reportRow.get("REPORT_NAME");
						int reportGenVersion = -1;
						
						if(for_report) {
				        	Boolean getPrevReport = false;
				        	
							if(dataModel.has("PARMS")) {
							    // GET_PREV_REPORT from PARMS, default false, is passed on to
							    // getReportGenDetails, which picks the generation to read.
							    getPrevReport = dataModel.getJSONObject("PARMS").has("GET_PREV_REPORT")?dataModel.getJSONObject("PARMS").getBoolean("GET_PREV_REPORT"):false;
							}
							JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(report_id, userId, accntId, false, gId, getPrevReport, true);
							// A missing generation gives a null id and version -1, which sends the
							// query down the REPORT_GENERATION_ID path.
							reportGenId = repGenDetails.has("REPORT_GENERATION_ID")?repGenDetails.getLong("REPORT_GENERATION_ID"):null;
							reportGenVersion = repGenDetails.optInt("REPORT_GENERATION_VERSION",-1);
				        }
				        else {
				        	// A dashboard graph reads the generation row for its graph id; a null
				        	// row leaves the id null and the version -1.
				        	Row reportGenRow = ReportsActionHandler.getReportGenRow(report_id, userId, accntId, true, gId,false);
				        	
				        	if(reportGenRow != null) {
				        		reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
				        		if(reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
				        			reportGenVersion = (Integer) reportGenRow.get("REPORT_GENERATION_VERSION");
				        		}
				        	}
				        }

						String reportType = (String) reportRow.get("OBJECT_TYPE");
						String reportTypeDetails = (String) reportRow.get("OBJECT_TYPE_DETAILS");
						
						// These report kinds read their own base table for the whole account with
						// no generation filter; OBJECT_TYPE and OBJECT_TYPE_DETAILS must both be
						// non-null for this test.
						if(reportType.equals("MS_GRAPH_REPORT") || reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG") || reportTypeDetails.equalsIgnoreCase("ADMIN_AUDIT_LOG") || (reportType.equalsIgnoreCase("MAIL_TRAFFIC") && reportTypeDetails.equalsIgnoreCase("MAIL_TRAFFIC_SUMMARY")) ||reportTypeDetails.equalsIgnoreCase("DOMAIN_TRAFFIC_SUMMARY"))
						{
							queryBaseTable = baseTable;
							queryCriteria = new Criteria(Column.getColumn(baseTable,"O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
						}
						else
						{
			       			// Version -1 filters the shared result table by REPORT_GENERATION_ID;
			       			// any other version reads the base table by GENERATION_ID, exactly for
			       			// reports that allow parallel generation and from this id upward for
			       			// the rest.
			       			if(reportGenVersion == -1) {
								queryCriteria = new Criteria(Column.getColumn("O365ObjectReportResult","REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
							}
			       			else {
			       				queryBaseTable = baseTable;
			       				
			       				if(generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED) {
			       					queryCriteria = new Criteria(Column.getColumn(baseTable,"GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
			       				}
			       				else {
			       					queryCriteria = new Criteria(Column.getColumn(baseTable,"GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
			       				}
			       			}
							
							// Every generation-based query is also limited to the requested
							// account on the base table.
							queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(baseTable,"O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL));
						
						}
						
						if(reportGenVersion != -1) {
							queryBaseTable = baseTable;
						}
						
						Table table = Table.getTable(queryBaseTable);
						SelectQuery query = new SelectQueryImpl(table);
						
						// Single-query mode builds all joins and select columns here once; the two
						// count modes skip this and build a fresh clone per column inside the
						// do-while loop through addJoins.
						if(!isMultiCount && !isJSONColumn) {
							for(int i = 0; i < tableList.length(); i++)
							{
								JSONObject tableObj = tableList.getJSONObject(i);
								
								Long joinType = tableObj.getLong("JOIN_TYPE");
								int comparator = tableObj.getInt("JOIN_CRITERIA");
								String resultTableName = tableObj.optString("RESULT_TABLE_NAME",null);
								String joinTableName = tableObj.optString("JOIN_TABLE_NAME",null);
								
								// JOIN_TYPE -1 adds no join for this table, but its graph columns
								// are still selected below.
								if(!joinType.equals(-1L))
								{
									// The generic result table name is a placeholder for whatever
									// table the query actually reads, so versioned reports join
									// against their base table instead.
									if(joinTableName.equalsIgnoreCase("O365ObjectReportResult"))
									{
										joinTableName = queryBaseTable;
									}
									
									// A table whose join partner is itself after the substitution
									// gets no join, which avoids joining the base table to itself.
									if(!joinTableName.equalsIgnoreCase(resultTableName))
									{
										Join join = null;
										String resultColumnName = tableObj.optString("RESULT_TABLE_COLUMN",null);
										String joinColumnName = tableObj.optString("JOIN_COLUMN",null);
										
										
										Criteria joinCriteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
										
										// When both tables have O365_ACCOUNT_ID the join also
										// matches on it, so rows of different accounts are never
										// paired.
										if(MetaDataUtil.getTableDefinitionByName(joinTableName).getColumnNames().contains("O365_ACCOUNT_ID") && MetaDataUtil.getTableDefinitionByName(resultTableName).getColumnNames().contains("O365_ACCOUNT_ID")) {
											joinCriteria = DBUtil.andCriteria(joinCriteria, new Criteria(Column.getColumn(resultTableName, "O365_ACCOUNT_ID"), Column.getColumn(joinTableName, "O365_ACCOUNT_ID"), QueryConstants.EQUAL));
										}
										
										// Types 1 and 3 put JOIN_TABLE_NAME first and
										// RESULT_TABLE_NAME second, types 2 and 4 swap them; 1 and
										// 2 are LEFT joins, 3 and 4 INNER joins.
										if(joinType.equals(1L))
										{
											join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, Join.LEFT_JOIN);
										}
										else if(joinType.equals(2L))
										{
											join = new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, Join.LEFT_JOIN);
										}
										else if(joinType.equals(3L))
										{
											join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, Join.INNER_JOIN);
										}
										else if(joinType.equals(4L))
										{
											join = new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, Join.INNER_JOIN);
										}
										query.addJoin(join);
									}
								}
								
								// Visible columns of this table flagged FOR_GRAPH for the report,
								// in stored row order.
								ArrayList<String> columns = getTableColumnsforGraph(report_id,resultTableName,true);
								
								for(int j=0; j< columns.size(); j++) {
									String columnName = columns.get(j); 
									
									Column selCol =null;
								
									// A DATE group-by column is selected as CAST(col AS DATE) with
									// alias DATE, so values on the same day share one group; the
									// same cast is used for GROUP BY and ORDER BY below so the
									// expressions match.
									if(model.has("group_by") && model.optString("group_by", null).equalsIgnoreCase(columnName) && columnName.equalsIgnoreCase("DATE")){
								        selCol = Column.createFunction("CAST",new Object[]{Column.getColumn(resultTableName, columnName),new Function.ReservedParameter("DATE")});
								        ((Function) selCol).setDataType("DATE");
								        ((Function) selCol).setColumnAlias("DATE");
									}
									else {
										selCol = Column.getColumn(resultTableName,columnName);
									}
									boolean dontAdd = false;
									
									
									// allAgg is false only for the model's group-by column; with
									// no group_by every column counts as aggregatable.
									boolean allAgg = model.has("group_by") ? !model.optString("group_by", null).equalsIgnoreCase(columnName) : true;
									String group_by = model.has("group_by") ? model.optString("group_by", null) : "";
									
									// A column is aggregated when the model has an aggregate and
									// the column is not the axis label, or is the axis label and
									// also the group-by column. Example: group_by DATE, axis DATE,
									// COUNT: DATE and any other column X each get a COUNT column
									// aliased <name>_COUNT and are also selected as they are.
									if(agg_type != null && 
											(!columnName.equalsIgnoreCase(alc) || (columnName.equalsIgnoreCase(alc) && alc.equalsIgnoreCase(group_by))) && 
												(allAgg || (!allAgg&&alc.equalsIgnoreCase(group_by)))) {
										Column agg_column = Column.getColumn(resultTableName,columnName);
										// SUM applies only to non-axis columns and selects only
										// the sum, aliased for example SIZE_SUM for a SIZE column.
										if(agg_type.equalsIgnoreCase("SUM") && !columnName.equalsIgnoreCase(alc)) {
											agg_column = Column.getColumn(resultTableName, columnName).summation();
											agg_column.setColumnAlias(columnName+"_"+agg_type);
										}
										else if(agg_type.equalsIgnoreCase("COUNT")) {
											if(selCol instanceof Column) {
												// Builds the count from the plain table column.
												agg_column = Column.getColumn(resultTableName, columnName).count();
											}
											else if(selCol instanceof Function){
												agg_column = ((Function)selCol).count();
											}
											agg_column.setColumnAlias(columnName+"_"+agg_type);
											query.addSelectColumn(selCol);
											if(!dontAdd)
												allColumns.add(columnName);
										}
										else {
											sortCol = columnName;
											sortTable = resultTableName;
										}
										query.addSelectColumn(agg_column);
										
										// The clone of the last aggregate is the fallback sort key
										// when no plain sort column is chosen.
										sortColObj = (Column)agg_column.clone();
										
										if(!dontAdd)
											allColumns.add(columnName+"_"+agg_type);	
									}
									else {
										// Non-aggregated columns are selected as they are and
										// become the sort candidate; with several such columns the
										// last one wins.
										query.addSelectColumn(selCol);
										sortCol = columnName;
										sortTable = resultTableName;
										
										if(!dontAdd)
											allColumns.add(columnName);
									}
									
								}
								//for manage/unmanage
								
								if(((resultTableName.equalsIgnoreCase("O365Mailboxes")&&!reportName.equalsIgnoreCase("O365_MAILBOXES")&&!reportName.equalsIgnoreCase("ROOM_MAILBOXES")&&!reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO")) ||
										(resultTableName.equalsIgnoreCase("O365Users")&&!reportName.equalsIgnoreCase("ALL_USERS")&&!reportName.equalsIgnoreCase("DELETED_USERS")&&!reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") ))&& 
										!(query.getSelectColumns().contains(Column.getColumn("O365Mailboxes","MANAGED")) || query.getSelectColumns().contains(Column.getColumn("O365Users","MANAGED"))) && allowManageCrit)
								{
									query.addSelectColumn(Column.getColumn(resultTableName,"MANAGED"));
									allColumns.add("MANAGED");
									queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(resultTableName,"MANAGED"), true, QueryConstants.EQUAL));
									if(model.has("group_by"))
					        		{
										// Builds on any grouping already set so MANAGED columns of
										// several tables are all kept; the model's own group-by
										// column is appended after them further down.
										List<Column> groupCol=query.getGroupByClause()!=null?query.getGroupByClause().getGroupByColumns():new ArrayList<Column>();
							        	groupCol.add(Column.getColumn(resultTableName,"MANAGED"));
							        	GroupByClause gr = new GroupByClause(groupCol);
							        	query.setGroupByClause(gr);
					        		}
								}
							}
						}
						JSONObject reqDet = null;
						
						// PARMS carries nested values as JSON text; they are parsed in place so
						// getReportCriteria receives real arrays and objects.
						if(dataModel.has("PARMS")) {
							reqDet = dataModel.getJSONObject("PARMS");
							
							if(reqDet.has("SEARCH_ARRAY")) {
								reqDet.put("SEARCH_ARRAY", new JSONArray(reqDet.optString("SEARCH_ARRAY",null)));
							}
							if(reqDet.has("DB_FILTER_ARRAY")) {
								JSONArray filterArray = new JSONArray(reqDet.optString("DB_FILTER_ARRAY",null));
								JSONArray dbFilterArray = new JSONArray();
								for(int i=0;i<filterArray.length();i++) {
									JSONObject filter = filterArray.getJSONObject(i);
									// DB_TIME_PERIOD filters get the offset-shifted request range,
									// but only when TIME_PERIOD was sent; otherwise their stored
									// values are kept.
									if(filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE",null).equalsIgnoreCase("DB_TIME_PERIOD"))
									{
										if(dataModel.has("TIME_PERIOD"))
										{
										filter.put("START_TIME",startTime);
										filter.put("END_TIME",endTime);
										}
									}
									dbFilterArray.put(filter);
								}
								
								reqDet.put("DB_FILTER_ARRAY", dbFilterArray);
							}
							if(reqDet.has("CUSTOM_PARAMS")) {
								reqDet.put("CUSTOM_PARAMS", new JSONObject(reqDet.optString("CUSTOM_PARAMS",null)));
							}
							if(reqDet.has("FILTER_ARRAY")) {
								reqDet.put("FILTER_ARRAY", new JSONArray(reqDet.optString("FILTER_ARRAY",null)));
							}
							if(reqDet.has("LICENSE_SERVICE_FILTER")) {
								reqDet.put("LICENSE_SERVICE_FILTER", new JSONObject(reqDet.optString("LICENSE_SERVICE_FILTER",null)));
							}
						}
						else {
							// Without PARMS only the saved-report flag is passed on.
							reqDet = new JSONObject();
							reqDet.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
						}
						reqDet.put("REPORT_ID", report_id);
						reqDet.put("USER_ID", userId);
						reqDet.put("O365_ACCOUNT_ID", accntId);
						
				         // The report's UI components decide the delegation filters (domain or
				         // virtual tenant) and the time filter that go into reqDet.
				         JSONArray reportInputs = ReportConfiguration.getUIComponentDetails(report_id, userId, accntId);
				         if(reportInputs != null && reportInputs.length()>0) {
				        	 JSONObject upnFilters = new JSONObject();
				        	 JSONObject vtFilters = new JSONObject();
				        	 
				        	 JSONObject dbFilter = new JSONObject();
				        	 JSONArray columnIds = new JSONArray();
				        	 
				        	 for(int i =0 ;i<reportInputs.length();i++) {
				        		 JSONObject component = reportInputs.getJSONObject(i);
				        		 // Without virtual tenant support, delegation is by domain; with
				        		 // it, by virtual tenant.
				        		 if(!VirtualTenantsHandler.isVirtualTenantSupported()){
				        			 if(component.optString("COMPONENT_TYPE",null).equalsIgnoreCase("UPN_FILTERS") || component.optString("COMPONENT_TYPE",null).equalsIgnoreCase("UPN_GROUP_FILTER") ) {
				        			JSONArray hdtDelegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accntId);
									JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(accntId, "DOMAIN_NAME");
									
							      	// Only non-admin users whose delegated domains are some but
							      	// not all of the account's domains get a UPN filter; for
							      	// example 2 of 5 domains adds it, 5 of 5 or 0 does not. A
							      	// DEFAULT_VALUE of DOMAIN marks it as domain based.
							      	if(!authObject.isDefaultAdmin && hdtDelegatedDomains.length() > 0 && hdtDelegatedDomains.length() < accountDomains.length()) {
						        		 columnIds = component.getJSONArray("COLUMN_ID");
						        		if(component.has("DEFAULT_VALUE") && component.optString("DEFAULT_VALUE",null).equalsIgnoreCase("DOMAIN")) {
						        			upnFilters.put("IS_DOMAIN", true);
						        		}
							
										upnFilters.put("DELEGATED_DOMAINS", hdtDelegatedDomains);
										upnFilters.put("COLUMN_IDS", columnIds);
										reqDet.put("UPN_FILTER", upnFilters);
										}   		   
									}
				        		 }
				        		 else {
				        			 if(component.optString("COMPONENT_TYPE",null).equalsIgnoreCase("VT_UPN_FILTER") && component.has("COLUMN_ID")) {
				        			
							      		 	JSONArray vTenants = new JSONArray();
							      		 	String componentName = component.optString("COMPONENT_NAME");
							      		 	
							      		 	// based on the previously selected or delegated virtual tenants
							      		 	if(reqDet.has(componentName) && reqDet.getJSONObject(componentName).has("SELECTED_VTENANT")) {
							      		 		vTenants.put(reqDet.getJSONObject(componentName).getLong("SELECTED_VTENANT"));
							      		 	}
							      		 	else if(!authObject.isDefaultAdmin) {
							      		 		HashSet<Long> vTs = authObject.getAccountsVTsReports(accntId, report_id);
												for(Long vtId:vTs) {
													vTenants.put(vtId);
												}
							      		 	}	

						      		 	vtFilters.put("COLUMN_IDS", component.getJSONArray("COLUMN_ID"));
						      		 	vtFilters.put("DELEGATED_vTENANTS", vTenants);

						      		 	// The filter is stored only when there are tenants, so
						      		 	// admins without a selection see every tenant; non-default
						      		 	// component names also need the VTV2 feature.
						      		 	if(!vTenants.isEmpty() && (componentName.equalsIgnoreCase("VT_UPN_FILTER") || FeatureUtil.isVTV2FeatureEnabled())){
						      		 		reqDet.put(componentName, vtFilters);
						      		 	}	
				        			 }
				        			 
				        		 }
				        		
			        			 // With TIME_PERIOD and no filter array from PARMS, the report's
			        			 // DB_TIME_PERIOD component is reused with START_DATE and END_DATE
			        			 // set to the shifted range. dbFilter refers to the component
			        			 // itself, so the component object is modified too.
			        			 if(component.has("COMPONENT_TYPE") && component.optString("COMPONENT_TYPE", null).equalsIgnoreCase("DB_TIME_PERIOD") && dataModel.has("TIME_PERIOD") && !reqDet.has("DB_FILTER_ARRAY")) {
				        			 dbFilter=component;
				        			 JSONObject data =new JSONObject();
				        			 data.put("START_DATE", startTime);
				        			 data.put("END_DATE", endTime);
				        			 dbFilter.put("FILTER_VALUE", data);
				        			 reqDet.put("IS_DB_FILTER", true);
				        		 }
			        			 
				         	   }
				        	 
				        	 // When PARMS gave no filter array, the array holds that single
				        	 // component, or an empty object when no DB_TIME_PERIOD component
				        	 // matched.
				        	 if(! reqDet.has("DB_FILTER_ARRAY")) {
				        		 reqDet.put("DB_FILTER_ARRAY", new JSONArray().put(dbFilter));
				        	 }
				         }
				         
				        reqDet.put("SKIP_SAVED_REPORT_CRITERIA",true);
				         
						// queryCriteria is always set by this point, since both branches above
						// assign it, so the report's own criteria can be ANDed onto it.
						Criteria reportCriteria = ReportsActionHandler.getReportCriteria(report_id, reqDet,null);
						if(reportCriteria != null) {
							queryCriteria = queryCriteria.and(reportCriteria);
						}
						query.setCriteria(queryCriteria);
						
						// DISTINCT is applied when the base table's primary key has more than one
						// column.
						if(new Row(baseTable).getPKColumns().size() > 1)
							query.setDistinct(true);
						
						Long sortColId = null;
						
						// Sorting and paging apply only to the single query; the count modes
						// return one count per pass and need neither.
						if(!isMultiCount && !isJSONColumn) {
							Criteria sortC=new Criteria(Column.getColumn("O365ReportColumnDetails","REPORT_ID"),report_id,QueryConstants.EQUAL);
							
							// Descending unless the model's link row stored "asc".
							boolean isSortAsc = Boolean.valueOf(report_obj.has("isAscending")) ? report_obj.getBoolean("isAscending") : false;
							
							// The model's sort_column is a COLUMN_ID in O365ReportColumnDetails;
							// when found, its table and column replace the sort candidates chosen
							// while selecting columns.
							if(report_obj.has("sort_column")) {
								sortC=sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails","COLUMN_ID"),(String) report_obj.get("sort_column"),QueryConstants.EQUAL));
								sortColId = Long.parseLong((String) report_obj.get("sort_column"));
							
								
								DataObject sortObj=CommonUtil.getPersistence().get("O365ReportColumnDetails",sortC);
								if(!sortObj.isEmpty())
								{
									Row sortR=sortObj.getFirstRow("O365ReportColumnDetails");
									sortCol=(String) sortR.get("RESULT_COLUMN_NAME");
									sortTable=(String) sortR.get("RESULT_TABLE_NAME");
									sortColId = (Long) sortR.get("COLUMN_ID");
									
									if(!report_obj.has("sort_column") && (Long) sortR.get("COLUMN_DATA_TYPE") >= 4000L) {
										isSortAsc = false;
									}
								}
							}
							
							SortColumn sort1 = null;

							// A chosen table and column sort by name; otherwise the last aggregate
							// column sorts, for example ordering by COUNT when every column was
							// aggregated.
							if(!sortTable.equalsIgnoreCase("") && !sortCol.equalsIgnoreCase("")) {
								// Sorting by the same CAST expression used in the select list and
								// GROUP BY keeps a grouped DATE query valid.
								if(model.has("group_by") && model.optString("group_by", null).equalsIgnoreCase(sortCol) && sortCol.equalsIgnoreCase("DATE")) {
									Function sortColFn = Column.createFunction("CAST",new Object[]{Column.getColumn(sortTable, sortCol),new Function.ReservedParameter("DATE")});					    
									sortColFn.setDataType("DATE");
									sort1 = new SortColumn(sortColFn, isSortAsc);
								}
								else {
									sort1 = new SortColumn(Column.getColumn(sortTable,sortCol),isSortAsc);
								}
							}
							else {
								sort1 = new SortColumn(sortColObj,isSortAsc);
							}
							
							query.addSortColumn(sort1);
						}
						
						//Added for group by operation//
						String columnTable = "O365ReportColumnDetails";
						
						
						Criteria c = new Criteria(Column.getColumn(columnTable,"REPORT_ID"),report_id,QueryConstants.EQUAL);
						
						// Column details of the report, used for the group-by table lookup here
						// and for display names and data types when rows are read.
						DataObject columnDetailsDO = CommonUtil.getPersistence().get(columnTable, c);
						
						if(model.has("group_by"))
		        		{
							// The model's group-by column is appended after any MANAGED columns
							// grouped earlier.
							List<Column> groupList=query.getGroupByClause()!=null?query.getGroupByClause().getGroupByColumns():new ArrayList<Column>();
							String gbc = model.optString("group_by", null);

							Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),gbc,QueryConstants.EQUAL);
							
							// The report must have a column details row whose RESULT_COLUMN_NAME
							// equals group_by, since its table name is read without a null check.
							Row defColRow = columnDetailsDO.getRow("O365ReportColumnDetails",cnew);
							
							Column gbcObj = new Column((String) defColRow.get("RESULT_TABLE_NAME"),gbc);
							if(gbc.equalsIgnoreCase("DATE"))
							{
								Function castDate = Column.createFunction("CAST",new Object[]{gbcObj,new Function.ReservedParameter("DATE")});
								castDate.setDataType("DATE");
								groupList.add(castDate);
							}
							else
								groupList.add(gbcObj);
							
				        	GroupByClause gr = new GroupByClause(groupList);
				        	query.setGroupByClause(gr);
		        		}
						if(!isMultiCount && !isJSONColumn) {
							// The full result count is computed first; a model row_count then
							// replaces it.
							int count=ReportHandler.getQueryResultCount(query);
							if(model.has("row_count")) {
								count = (int) model.get("row_count");
							}
					        int page = 1;
					        // With page fixed at 1 the range starts at 1+count-count = 1, so the
					        // first count rows are fetched; row_count 10 gives Range(1, 10).
					        Range ra=new Range(1+(count*page)-count,count);
					        query.setRange(ra);
						}
				        // j walks the graph columns across passes in the count modes; in
				        // single-query mode the loop runs exactly once.
				        int j=0;
						do {	
							// Each pass works on a clone so per-column select columns, grouping
							// and criteria never pile up on the shared query.
							SelectQuery squery = (SelectQueryImpl) query.clone();
							Criteria multiCountCrit = null;
					        UnionQuery uq = null;
					        SelectQuery prevQuery = null;
							
							if(isMultiCount) {
								// allColumns is reset every pass because each pass's query has its
								// own columns.
								allColumns = new ArrayList<>();
								// Joins and the managed filter are added to the clone here,
								// because the single-query join building above was skipped in this
								// mode.
								addJoins(squery,tableList,queryBaseTable,queryCriteria,reportName,allowManageCrit);
								ArrayList<String> columns = getTableColumnsforGraph(report_id,baseTable,true);
								// Running past the last graph column ends the loop; a report with
								// no graph columns on the base table runs no count query at all.
								if(j >= columns.size()) {
									break;
								}
								String columnName = columns.get(j); 
								
								Column selCol = Column.getColumn(baseTable,columnName);
								
								boolean dontAdd = false;
								
								boolean allAgg = model.has("group_by") ? !model.optString("group_by", null).equalsIgnoreCase(columnName) : true;
								
								// Each non-axis, non-group-by column becomes a query grouped by
								// that column and the object identifier column, kept only where
								// the column equals "True" or "Success". The outer COUNT(*) built
								// later then counts those groups, giving one number per column.
								if(agg_type != null && !columnName.equalsIgnoreCase(alc) && allAgg){
									Column agg_column = Column.getColumn(baseTable,columnName);
									// SUM selects only the summed column; COUNT also selects the
									// plain column, which the grouping requires.
									if(agg_type.equalsIgnoreCase("SUM")) {
										agg_column = Column.getColumn(baseTable, columnName).summation();
										agg_column.setColumnAlias(columnName+"_"+agg_type);
									}
									else if(agg_type.equalsIgnoreCase("COUNT")) {
										agg_column = Column.getColumn(baseTable, columnName).count();
										agg_column.setColumnAlias(columnName+"_"+agg_type);
										squery.addSelectColumn(selCol);
										if(!dontAdd)
											allColumns.add(columnName);
									}
									squery.addSelectColumn(agg_column);
									
									if(!dontAdd)
										allColumns.add(columnName+"_"+agg_type);
									
									List<Column> groupList=new ArrayList<>();
									String gbc = columnName;

									Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),gbc,QueryConstants.EQUAL);
									
									// The column must have a details row, since its table name is
									// read without a null check.
									Row defColRow = columnDetailsDO.getRow("O365ReportColumnDetails",cnew);
									groupList.add(new Column((String) defColRow.get("RESULT_TABLE_NAME"),gbc));
									groupList.add(Column.getColumn(baseTable,resultCol));
					        	
									GroupByClause gr = new GroupByClause(groupList);
									squery.setGroupByClause(gr);
									multiCountCrit = new Criteria(Column.getColumn((String)defColRow.get("RESULT_TABLE_NAME"), gbc), "True", QueryConstants.EQUAL,false);
									multiCountCrit = multiCountCrit.or(new Criteria(Column.getColumn((String)defColRow.get("RESULT_TABLE_NAME"), gbc), "Success", QueryConstants.EQUAL,false));
									squery.setCriteria(((Criteria) squery.getCriteria().clone()).and(multiCountCrit));
									j++;
								}
								else {
									// Columns that are not counted are selected as they are, so
									// that pass counts the rows of the plain query.
									squery.addSelectColumn(selCol);
									if(!dontAdd) {
										allColumns.add(columnName);
									}
									j++;
								}
								// The object identifier column is selected in every pass so it
								// matches the GROUP BY above.
								squery.addSelectColumn(Column.getColumn(baseTable,resultCol));
							}
							else if(isJSONColumn) {
								
								// JSON-column mode: per license service, counts rows whose JSON
								// text in the column mentions the license or service plan together
								// with the chosen capability status, each as a COUNT(*) over a
								// derived table, combined into one result with one row per
								// service.
								allColumns = new ArrayList<>();
								
								addJoins(squery,tableList,queryBaseTable,queryCriteria,reportName,allowManageCrit);
								
								String tableName = baseTable;
								
								ArrayList<String> columns = getTableColumnsforGraph(report_id, tableName,true);
								
								if(j >= columns.size()) {
									break;
								}
								String columnName = columns.get(j); 
								
								JSONArray services = new JSONArray(); 
								// Services come from the request's license filter when it lists
								// any, with whitespace removed before parsing; otherwise every
								// license the report offers is used through its PK value.
								if(reqDet.has("LICENSE_SERVICE_FILTER") && reqDet.getJSONObject("LICENSE_SERVICE_FILTER").has("SERVICES") && reqDet.getJSONObject("LICENSE_SERVICE_FILTER").getJSONArray("SERVICES").length()>0) {
									String serviceList  = reqDet.getJSONObject("LICENSE_SERVICE_FILTER").get("SERVICES").toString();
									serviceList=serviceList.replaceAll("\\s", "");
									services = new JSONArray(serviceList);
								}
								else
								{	
									JSONObject reqDetails = new JSONObject();
									reqDetails.put("SORT_TYPE", true);
									reqDetails.put("FETCH_ALL",true);
									reqDetails.put("REPORT_ID", report_id);
									
									if(accntId!=-1)
									{
										reqDetails.put("O365_ACCOUNT_ID",accntId);
									}
									JSONObject servList = ReportHandler.getSelectLicenses(reqDetails);
									if(!servList.has("eSTATUS") && servList.has("DATA")) {
										JSONArray sList=new JSONArray(servList.optString("DATA",null));
										JSONArray serviceLicense = new JSONArray();
										for(int k=0;k<sList.length();k++)
										{
											serviceLicense.put(sList.getJSONObject(k).optString("PK",null));
										}
										services = serviceLicense;
									}
								}
			            		
								// The capability status to match defaults to "Enabled" when the
								// filter or its choice is absent.
								String choice = reqDet.has("LICENSE_SERVICE_FILTER")?reqDet.getJSONObject("LICENSE_SERVICE_FILTER").has("COMPONENT_CHOICE")?reqDet.getJSONObject("LICENSE_SERVICE_FILTER").optString("COMPONENT_CHOICE", null):"Enabled":"Enabled";
								
								squery.addSelectColumn(Column.getColumn(tableName, columnName));
								
								for(int k=0;k<services.length();k++) {
									
									// Each service gets its own copy of the pass query so the
									// service criteria do not combine.
									SelectQuery sq1 = (SelectQueryImpl) squery.clone();
									
									// Each entry is split on ";" and needs at least two parts:
									// part 0 is matched as ServicePlanName and names the output
									// column, part 1 as LicenseName.
									String[] licenseName=services.optString(k, null).split(";");
									
								// Matches the literal key and value pair as a substring of the
								// stored JSON text.
								Criteria cInt = new Criteria(Column.getColumn(tableName,columnName), "\"LicenseName\":\""+licenseName[1]+"\"", QueryConstants.CONTAINS);
								cInt=cInt.or(new Criteria(Column.getColumn(tableName,columnName), "\"ServicePlanName\":\""+licenseName[0]+"\"", QueryConstants.CONTAINS));
									
                                    sq1.setCriteria(((Criteria) sq1.getCriteria().clone()).and(new Criteria(Column.getColumn(tableName, columnName), "\"CapabilityStatus\":\""+choice+"\"", QueryConstants.CONTAINS).and(cInt)));
									
									// Names are added in service order so row k of the combined
									// result can be labelled with allColumns.get(k).
									allColumns.add(DataHandler.getDispNameForAccountSKU(licenseName[0]));
									
									DerivedTable derivedTable = new DerivedTable("COUNT_TABLE",sq1);
									SelectQuery sq = new SelectQueryImpl(derivedTable);
									
									Column countColumn = new Column(null,"*");
									countColumn.setColumnAlias("COUNT_COLUMN");
									
									sq.addSelectColumn(countColumn.count());
									
									// The first query is only kept in prevQuery; at k 1 the first
									// two are combined and each later one is appended. One service
									// leaves uq null and prevQuery alone is run; no services run
									// squery itself.
									if(k==1)
									{
										uq = new UnionQueryImpl(prevQuery, sq, true);
									}
									else if(k>1)
									{
										uq = uq.union(sq, true);
									}
									prevQuery = (SelectQueryImpl) sq.clone();
								}
								j++;
							}

							
							RelationalAPI relationalAPI = RelationalAPI.getInstance();
				            // Each pass opens its own connection, and the finally block below
				            // closes it with that pass's dataset.
				            connection = relationalAPI.getConnection();

				            try
				            {	
					            Boolean isConvertToTUC = false;

				                
				                if(isMultiCount) {
					        		// Multi-count passes are wrapped in COUNT(*) over a derived
					        		// table, so each pass returns one row with one count.
					        		DerivedTable derivedTable = new DerivedTable("COUNT_TABLE",squery);
									SelectQuery sq = new SelectQueryImpl(derivedTable);
									
									Column countColumn = new Column(null,"*");
									countColumn.setColumnAlias("COUNT_COLUMN");
									
									sq.addSelectColumn(countColumn.count());
									
									logger.log(Level.FINEST,"Graph - SQL Query:{0}",relationalAPI.getSelectSQL(sq));
									dataSet = relationalAPI.executeQuery(sq, connection);
				                }
				                else if(isJSONColumn) {
				                	if(uq!=null) {
				                		logger.log(Level.FINEST,"SQL Query:{0}",relationalAPI.getSelectSQL(uq));
					                    dataSet = relationalAPI.executeQuery(uq, connection);
				                	}
				                	else if(prevQuery!=null)
				                	{
				                		logger.log(Level.FINEST,"SQL Query:{0}",relationalAPI.getSelectSQL(prevQuery));
					                    dataSet = relationalAPI.executeQuery(prevQuery, connection);
				                	}
				                	else
				                	{
				                		logger.log(Level.FINEST,"SQL Query:{0}",relationalAPI.getSelectSQL(squery));
					                    dataSet = relationalAPI.executeQuery(squery, connection);
				                	}
				                }
				                else
				                {
				                	logger.log(Level.FINEST, "SQL Query:{0}",relationalAPI.getSelectSQL(query));
				                	dataSet = relationalAPI.executeQuery(query, connection);
				                }
				                
				                // For these usage and traffic summary tables, the raw millisecond
				                // value of date columns is also shifted back by the user's offset;
				                // the formatted text is not.
				                if(baseTable.equalsIgnoreCase("O365MailTrafficSummary") || 
				                	baseTable.equalsIgnoreCase("O365SpamTrafficSummary") || 
				                	baseTable.equalsIgnoreCase("O365DomainTrafficSummary")|| 
				                	baseTable.equalsIgnoreCase("O365MailTrafficOverview") ||
				                	baseTable.equalsIgnoreCase("O365UserEmailActivity") ||
				                	baseTable.equalsIgnoreCase("O365OutlookUsage") ||
				                	baseTable.equalsIgnoreCase("O365OneDriveUsage") ||
				                	baseTable.equalsIgnoreCase("O365Office365Usage") ||
				                	baseTable.equalsIgnoreCase("O365SKypeUsage") ||
				                	baseTable.equalsIgnoreCase("O365MicrosoftTeamsUsage") ||
				                	baseTable.equalsIgnoreCase("O365YammerUsage")||
				                	baseTable.equalsIgnoreCase("O365OutlookUserDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365OfficeUserDailyActiveStatus") ||
				                	baseTable.equalsIgnoreCase("O365GroupDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365OneDriveUserDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365OneDriveSiteDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365SkypeUserDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365YammerUserDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365YammerGroupDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365TeamsUserDailyActivity") ||
				                	baseTable.equalsIgnoreCase("O365OfficeUserLastActivity") 
				                	) {
				                	isConvertToTUC = true;
				                }
				                
					            // k counts rows across the whole result; in JSON-column mode row k
					            // comes from the k-th service query, which is how
					            // allColumns.get(k) names it.
					            int k=0;
					            // Date columns are shown in the user's own date format.
					            SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);

					            while(dataSet.next())
					            {
					            	JSONObject rowDetails = new JSONObject();
					            	JSONArray rows = new JSONArray();
					            	
					            	for(int q=1;q<=dataSet.getColumnCount();q++) {
					            		// Falls back to the position in allColumns when the driver
					            		// returns no column name, which is why allColumns must
					            		// follow the select order.
					            		String columName = dataSet.getColumnName(q)!=null?dataSet.getColumnName(q):allColumns.get(q-1);
					            		JSONObject rowData = new JSONObject();
					            		
					            		// MANAGED is left out of the output, but COLUMN_INDEX
					            		// keeps the result position, so after it an index can
					            		// differ from the cell's place in COLUMNS.
					            		if(!columName.equalsIgnoreCase("MANAGED")) {
					            		
					            			Long columnDataType = null;
						            		rowData.put("COLUMN_NAME", columName);
						            		if(isJSONColumn) {
						            			columName = allColumns.get(k);
						            			rowData.put("COLUMN_NAME", columName);
						            			rowData.put("COLUMN_DISPLAY_NAME",columName);
						            		}
						            		else {
						            			// Display name and data type come from the report's
						            			// column details; columns without a row, such as
						            			// aggregate aliases, take the model's axis_title and
						            			// a type derived from SQL.
						            			Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),columName,QueryConstants.EQUAL);
						            			Row defColRow = columnDetailsDO.getRow("O365ReportColumnDetails",cnew);
						            			if(defColRow != null) {
						            				columnDataType = (Long) defColRow.get("COLUMN_DATA_TYPE");
						            				rowData.put("COLUMN_DISPLAY_NAME",defColRow.get("COLUMN_DISPLAY_NAME"));
						            			}
						            			else {
						            				rowData.put("COLUMN_DISPLAY_NAME",model.optString("axis_title",null));
						            			}
						            		}
						            		rowData.put("COLUMN_INDEX", q-1);
						            		
						            		// Without a stored type the SQL type is mapped: DATE
						            		// or TIMESTAMP to 4000, BOOLEAN to 3000, BIGINT,
						            		// INTEGER, FLOAT or DECIMAL to 1000, anything else to
						            		// 2000. A COUNT read as BIGINT therefore gets 1000 and
						            		// its raw value is shown.
						            		if(columnDataType == null) {
						            			int columnType = dataSet.getColumnType(q);
							            		if(columnType == Types.TIMESTAMP || columnType == Types.DATE) {
							            			columnDataType = 4000L;
							            		}
							            		else if(columnType == Types.BOOLEAN) {
							            			columnDataType = 3000L;
							            		}
							            		else if(columnType == Types.BIGINT || columnType == Types.INTEGER || columnType == Types.FLOAT || columnType == Types.DECIMAL) {
							            			columnDataType = 1000L;
							            		}
							            		else {
							            			//Column Data Type as String
							            			columnDataType = 2000L;
							            		}
						            		}
						            		rowData.put("COLUMN_DATA_TYPE", columnDataType);
						            		
						            		// Values that are null or empty text go to the
						            		// fallback branch below.
						            		if(dataSet.getValue(q) != null && !dataSet.getValue(q).toString().isEmpty() && dataSet.getValue(q).toString() != null && dataSet.getValue(q).toString() != "") {
								            	// Any code of 4000 or above is handled as a date:
								            	// the value must be a java.util.Date, COLUMN_DATA
								            	// holds user-formatted text, UNFORMATED_COLUMN_DATA
								            	// the epoch milliseconds, and isDateTime is set on
								            	// both the cell and requestDetails.
								            	if(columnDataType >= 4000L) {
								            		Long time = ((java.util.Date)dataSet.getValue(q)).getTime();
								        		  	requestDetails.put("isDateTime", true);
								        		  	rowData.put("isDateTime",true);
								        		  	rowData.put("COLUMN_DATA",userDateFormat.format((java.util.Date)dataSet.getValue(q)));
								        		  	rowData.put("UNFORMATED_COLUMN_DATA",(isConvertToTUC)? time - (offSetInMin*60*1000) : time);
								            	}
								            	else if (columnDataType.longValue() == 1001L) {
								            		requestDetails.put("isSize", true);
								            		rowData.put("isSize", true);
									            	Long sizeInBytes  = (Long) dataSet.getValue(q);
									            	String formatSize = DataHandler.getUICustomizedSize(sizeInBytes,rb);
									            	rowData.put("COLUMN_DATA",rb.getString(formatSize));
									            	rowData.put("UNFORMATED_COLUMN_DATA",dataSet.getValue(q));
								            	}
								            	else if(columnDataType.longValue() == 1004L) {
								            		// Code 1004 is read by column name rather than
								            		// position and formatted as a duration.
								            		Long sizeInMillisec  = (Long) dataSet.getValue(columName);
								            		String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
						            				rowData.put("COLUMN_DATA", rb.getString(formatDur));
								            	}
								            	else if(columnDataType.longValue() == 2004L) {
									            	// Code 2004 shows the display name for the stored
									            	// account SKU value.
									            	String accounSkuId=(String) dataSet.getValue(q);
									            	rowData.put("COLUMN_DATA",rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId)));
								            	}
								            	else if(columnDataType.longValue() == 1003L) {
								            		Long limit = (Long)dataSet.getValue(q);
								            		// Code 1003 shows the unlimited text for -1 and the
								            		// raw number otherwise.
								            		if(limit == -1) {
								            			rowData.put("COLUMN_DATA", rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited"));
								            		}
								            		else {
								            			rowData.put("COLUMN_DATA", dataSet.getValue(q));
								            		}
								            	}
								            	else if(columnDataType.longValue() == 1103L) {
								                	// Codes 1103 and 1104 map stored enum text to
								                	// display text through the resource bundle.
								                	rowData.put("COLUMN_DATA", DataHandler.getEnumDisplayValue(ColumnDataType.LOGON_TYPE,(String) dataSet.getValue(q),rb));
								                }
								            	else if(columnDataType.longValue() == 1104L) {
								                	rowData.put("COLUMN_DATA",DataHandler.getEnumDisplayValue(ColumnDataType.USER_TYPE,(String) dataSet.getValue(q),rb));
								                }
								            	//TO FORMAT THE MULTIVALUE COLUMNS
								                else if(columnDataType.longValue() == 2301L || columnDataType.longValue() == 2306L || columnDataType.longValue() == 2307L) {
					                				JSONArray dataAsArray = new JSONArray((String) dataSet.getValue(q)); 
							                		if(dataAsArray.length() > 0) {
							                			rowData.put("SHOW_AS_POPUP", true);
								                			JSONObject sampleObject =dataAsArray.getJSONObject(0);
								                			Iterator<String> sampleItr = sampleObject.keys();
								                			JSONArray headers = new JSONArray();
								                			while(sampleItr.hasNext()) {
								                				String key = sampleItr.next();
								                				headers.put(key);
								                			}
								                			
								                			JSONObject popupData = new JSONObject();
								                			popupData.put("HEADERS", headers);
								                			JSONArray tableData = new JSONArray();
								                			for(int i=0;i<dataAsArray.length();i++){
								                				JSONArray singleRow = new JSONArray();
								                				for(int ji=0;ji<headers.length();ji++) {
								                					singleRow.put(dataAsArray.getJSONObject(i).get(headers.optString(ji,null)));
								                				}
								                				tableData.put(singleRow);
								                			}
								                			popupData.put("DATA", tableData);
								                			rowData.put("COLUMN_DATA", popupData);
						                				}
							                		else {
					                					rowData.put("COLUMN_DATA", dataSet.getValue(q));
						                			}
								                }
								            	else {
				                					rowData.put("COLUMN_DATA", dataSet.getValue(q));
						                		}
								            }
								            else {
								            	// Empty values get display fallbacks: logon columns
								            	// show never-logged-on text, DOMAIN shows the
								            	// organization-level text, codes 1000 to 1999 show 0
								            	// and everything else "-".
								            	if(columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columName.equalsIgnoreCase("LAST_LOGON_TIME")) {
							            			rowData.put("COLUMN_DATA", (dataSet.getValue(q)!=null)?dataSet.getValue(q):rb.getString("o365.reports.inactive.never_logged_on"));
							            		}
							            		else if(columName.equalsIgnoreCase("DOMAIN")) {
							            			rowData.put("COLUMN_DATA", rb.getString("o365.reports.traffic.organization_level"));
							            		}
							            		else {
									            	if(columnDataType >= 1000L && columnDataType < 2000L)
									            		rowData.put("COLUMN_DATA", 0);
									            	else
									            		rowData.put("COLUMN_DATA", "-");
							            		}
								            }
							            	
						            		rows.put(rowData);
					            		}
					            	}
					            	
					            	rowDetails.put("ROW_INDEX", k);
					            	rowDetails.put("COLUMNS", rows);
					            	allRows.put(rowDetails);
					            	k++;
					            }
					            
							}
				            catch(Exception e)
				            {
				            	  logger.log(Level.INFO,e.getMessage(),e);
				            }
				            finally
				            {
				            	DBUtil.safeClose(connection, dataSet);
				            }
				            
						} while(isMultiCount || isJSONColumn);    
					}
					else {
						requestDetails.put("eSTATUS", rb.getString("o365.dashboard.error.not_delegated"));
					}
	       		}
			}
			else if(modelType == 4 || modelType == 6)
			{
				//Graph will be generated based on audit data
				String modelName = model.optString("MODEL_NAME", null);
				// Without auditing enabled for the account only eSTATUS is set and no rows are
				// produced.
				boolean isAuditEnabled = AuditHandler.isAuditEnabled(accntId);
				
				if(isAuditEnabled) {
					if(modelName.equals("ACTIVITIES_BY_SERVICE")) {
						// Delegated when the user is the default admin or the AUDIT tab list
						// contains -1 or this account id.
						boolean isAuditDelegated = authObject.isDefaultAdmin || (authObject.accountVsTabs.containsKey("AUDIT") && (authObject.accountVsTabs.get("AUDIT").contains(-1L) || authObject.accountVsTabs.get("AUDIT").contains(accntId)));
						
						if(isAuditDelegated) {
							alc = "SERVICE_NAME";
							
							//Tables from which the activity count of each service is taken
							JSONArray tableDetails = new JSONArray();
							if(ProductHandler.isESEnabled) {
								JSONObject tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365UnifiedAuditLogs");
								tableDetail.put("GROUP_BY_COLUMN", "WORKLOAD");
								tableDetail.put("COLUMN_TYPE", ColumnDataType.NCHAR);
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetail.put("IS_GROUP_BY", true);
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365ExchangeAdminActivity");
								tableDetail.put("SERVICE_NAME", "ExchangeOnline");
								tableDetail.put("DATE_COLUMN", "DATE");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365ExchangeUserActivities");
								tableDetail.put("SERVICE_NAME", "ExchangeOnline");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
							}
							else {
								JSONObject tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365AzureADAuditLogs");
								tableDetail.put("SERVICE_NAME", "AzureActiveDirectory");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365ExchangeAdminActivity");
								tableDetail.put("SERVICE_NAME", "ExchangeOnline");
								tableDetail.put("DATE_COLUMN", "DATE");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365ExchangeUserActivities");
								tableDetail.put("SERVICE_NAME", "ExchangeOnline");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365MicrosoftTeamsAuditLog");
								tableDetail.put("SERVICE_NAME", "MicrosoftTeams");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365PowerBiAudit");
								tableDetail.put("SERVICE_NAME", "PowerBI");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365SharePointAuditLogs");
								tableDetail.put("GROUP_BY_COLUMN", "WORKLOAD");
								tableDetail.put("COLUMN_TYPE", ColumnDataType.NCHAR);
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetail.put("IS_GROUP_BY", true);
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365StreamsAuditLogs");
								tableDetail.put("SERVICE_NAME", "MicrosoftStreams");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365SwayAuditLogs");
								tableDetail.put("SERVICE_NAME", "Sway");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
								
								tableDetail = new JSONObject();
								tableDetail.put("TABLE_NAME", "O365YammerAudit");
								tableDetail.put("SERVICE_NAME", "Yammer");
								tableDetail.put("DATE_COLUMN", "CREATION_TIME");
								tableDetails.put(tableDetail);
							}
							
							// Counts from several tables for one service are added; 5 rows in
							// O365ExchangeAdminActivity and 7 in O365ExchangeUserActivities give
							// ExchangeOnline 12.
							HashMap<String, Integer> serviceVsCount = new HashMap<>();
							for(int i=0;i<tableDetails.length();i++) {
								JSONObject tableDetail = tableDetails.getJSONObject(i);
								
								ReportQuery query = QueryUtil.getReportQuery();
								query.setBaseTable(tableDetail.optString("TABLE_NAME", null));
								query.disableDefaultSort();
								
								// A DB_TIME_PERIOD component with column id -1, mapped below to
								// the table's date column, scopes each table to the requested
								// range; the times are passed without the offset shift used for
								// report graphs.
								JSONObject uiComponent = new JSONObject();
								uiComponent.put("COMPONENT_NAME", "DB_TIME_PERIOD");
								uiComponent.put("COLUMN_ID", -1L);
								if(dataModel.has("TIME_PERIOD")) {
									JSONObject time = dataModel.getJSONObject("TIME_PERIOD");
									uiComponent.put("START_TIME", time.getLong("START_TIME"));
									uiComponent.put("END_TIME", time.getLong("END_TIME"));
								}
								Map<Long, DBColumn> columnIdMap = new HashMap<>();
								columnIdMap.put(-1L, new DBColumn(tableDetail.optString("TABLE_NAME", null), tableDetail.optString("DATE_COLUMN", null)));
								
								Criteria c = QueryUtil.getComponentsCriteria(new JSONArray().put(uiComponent), columnIdMap, userId);
								c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(tableDetail.optString("TABLE_NAME", null), "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL));
								// Every table, grouped or not, also requires a non-null WORKLOAD.
								c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(tableDetail.optString("TABLE_NAME", null), "WORKLOAD"), null, QueryConstants.NOT_EQUAL));
								query.setCriteria(c);
								
								if(tableDetail.optBoolean("IS_GROUP_BY")) {
									DBColumn groupByColumn = new DBColumn(tableDetail.optString("TABLE_NAME", null), tableDetail.optString("GROUP_BY_COLUMN", null), tableDetail.optString("TABLE_NAME", null) + "/" + tableDetail.optString("GROUP_BY_COLUMN", null));
									groupByColumn.setDataType((ColumnDataType) tableDetail.opt("COLUMN_TYPE"));
									groupByColumn.setSortBy(true);
									groupByColumn.setSortAsc(true);
									
									// The count per group is read from the result under the
									// COUNT_COLUMN alias.
									DBColumn countColumn = new DBColumn(null, "*", "COUNT_COLUMN");
									countColumn.setAggFunction(Operator.COUNT);
									
									query.setGroupByColumn(groupByColumn);
									query.addSelectColumn(groupByColumn);
									query.addSortColumn(groupByColumn);
									
									QueryResult result = query.execute();
									while(result.next()) {
										String serviceName = result.getAsString(groupByColumn.getColumnAlias());
										int count = Integer.parseInt(result.getValue(countColumn.getColumnAlias()).toString());
										if(serviceVsCount.containsKey(serviceName)) {
											serviceVsCount.put(serviceName, serviceVsCount.get(serviceName) + count);
											continue;
										}
										serviceVsCount.put(serviceName, count);
									}
								}
								else {
									// Ungrouped tables add their whole row count; zero adds no
									// entry, so services without activity never appear.
									int count = query.getResultSize();
									String serviceName = tableDetail.optString("SERVICE_NAME", null);
									if(count != 0) {
										if(serviceVsCount.containsKey(serviceName)) {
											serviceVsCount.put(serviceName, serviceVsCount.get(serviceName) + count);
										}
										else {
											serviceVsCount.put(serviceName, count);
										}
									}
								}
							}
							
							// Rows follow HashMap key order, which is not fixed, and start at
							// index 1.
							int rowIndex = 1;
							for(String serviceName : serviceVsCount.keySet()) {
								JSONObject row = new JSONObject();
								JSONArray columnDetails = new JSONArray();
								
								JSONObject columnDetail = new JSONObject();
								// Display names are resource keys; parseToHighchartsColumnsFormat
								// resolves them through rb.getString.
								columnDetail.put("COLUMN_DISPLAY_NAME", "o365.reports.col_name.service");
								columnDetail.put("COLUMN_NAME", "SERVICE_NAME");
								columnDetail.put("COLUMN_DATA_TYPE", ColumnDataType.NCHAR.getColumnDataType());
								// Both cells carry COLUMN_INDEX 0; the parser finds SERVICE_NAME
								// through alc at index 0 and takes position 1 as the count series.
								columnDetail.put("COLUMN_INDEX", 0);
								columnDetail.put("COLUMN_DATA", serviceName);
								columnDetails.put(columnDetail);
								
								columnDetail = new JSONObject();
								columnDetail.put("COLUMN_DISPLAY_NAME", "o365.reports.col_name.count");
								columnDetail.put("COLUMN_NAME", "COUNT_COLUMN");
								columnDetail.put("COLUMN_DATA_TYPE", ColumnDataType.NCHAR.getColumnDataType());
								columnDetail.put("COLUMN_INDEX", 0);
								columnDetail.put("COLUMN_DATA", serviceVsCount.get(serviceName));
								columnDetails.put(columnDetail);
								
								row.put("ROW_INDEX", rowIndex);
								row.put("COLUMNS", columnDetails);
								rowIndex++;
								allRows.put(row);
							}
						}
						else {
							requestDetails.put("eSTATUS", rb.getString("o365.dashboard.error.not_delegated"));
						}
					}
					else {
						String profileName = null;
						List<String> groupColumns = new ArrayList<>();
						String optionalColumnName = null;
						JSONArray filterDetails = null;
						DBColumn sortColumn = null;
						
						// Each model name picks the audit profile, the columns to group by and,
						// for some, a column to spread into series, fixed filters or a sort order.
						switch(modelName) {
							case "LOGON_ACTIVITIES": {
								profileName = "AZURE_STS_LOGON";
								groupColumns.add("OPERATION");
								break;
							}
							case "FAILED_LOGINS_BY_COUNTRY": {
								profileName = "AZURE_STS_LOGON";
								groupColumns.add("CLIENT_IP_COUNTRY_CODE");
								groupColumns.add("OPERATION");
								// The second group column becomes one series per distinct value,
								// with the first column as the axis.
								optionalColumnName = "OPERATION";
								// Sorts by the COUNT_COLUMN alias in descending order.
								sortColumn = new DBColumn(null, "*", "COUNT_COLUMN");
								sortColumn.setSortAsc(false);
								break;
							}
							case "MICROSOFT_TEAMS_ACTIVITIES": {
								profileName = "MICROSOFT_TEAMS";
								groupColumns.add("OPERATION");
								break;
							}
							case "MAILBOX_PERMISSION_CHANGES": {
								profileName = "MAILBOX_PERMISSION";
								groupColumns.add("CMDLET_NAME");
								break;
							}
							case "LICENSE_MODIFICATIONS": {
								profileName = "AZURE_AD_LICENSE";
								groupColumns.add("OPERATION");
								break;
							}
							case "ROLE_ADMINISTRATION_ACTIVITIES": {
								profileName = "AZURE_AD_ROLE_ADMINISTRATION";
								groupColumns.add("OPERATION");
								break;
							}
							case "EXCHANGE_NON_OWNER_ACTIVITIES": {
								profileName = "EXCHANGE_ACTIVITY";
								groupColumns.add("OPERATION");
								filterDetails = new JSONArray();
								JSONObject filterDetail = new JSONObject();
								filterDetail.put("COLUMN_NAME", "LOGON_TYPE");
								filterDetail.put("FILTER_VALUE", "0");
								filterDetail.put("QUERY_CONSTANT", 1);
								filterDetail.put("FILTER_TYPE", "AND");
								filterDetails.put(filterDetail);
								break;
							}
							case "OD_EXTERNAL_SHARING": {
								profileName = "OD_SHARING_ACTIVITIES";
								groupColumns.add("OPERATION");
								filterDetails = new JSONArray();
								JSONObject filterDetail = new JSONObject();
								filterDetail.put("COLUMN_NAME", "OPERATION");
								filterDetail.put("FILTER_VALUE", "SharingInvitationCreated,SharingInvitationAccepted,SharingInvitationRevoked,SharingInvitationBlocked");
								filterDetail.put("QUERY_CONSTANT", 8);
								filterDetail.put("FILTER_TYPE", "AND");
								filterDetails.put(filterDetail);
								break;
							}
							case "OD_ANONYMOUS_SHARING": {
								profileName = "OD_SHARING_ACTIVITIES";
								groupColumns.add("OPERATION");
								filterDetails = new JSONArray();
								JSONObject filterDetail = new JSONObject();
								filterDetail.put("COLUMN_NAME", "OPERATION");
								filterDetail.put("FILTER_VALUE", "AnonymousLinkCreated,AnonymousLinkRemoved,AnonymousLinkUpdated,AnonymousLinkUsed");
								filterDetail.put("QUERY_CONSTANT", 8);
								filterDetail.put("FILTER_TYPE", "AND");
								filterDetails.put(filterDetail);
								break;
							}
							case "RARE_LOGIN_BY_COUNTRY": {
								profileName = "AZURE_STS_LOGON";
								groupColumns.add("CLIENT_IP_COUNTRY_CODE");
								groupColumns.add("OPERATION");
								optionalColumnName = "OPERATION";
								break;
							}
							case "PASSWORD_CHANGES": {
								profileName = "AZURE_AD_PASSWORD";
								groupColumns.add("OPERATION");
								break;
							}
							default:
								break;
						}
						
						// All profile metadata is loaded into one DataObject by profile name, and
						// the rest of this branch reads it from memory.
						List<String> tables = new ArrayList<>();
						tables.add("O365ProfileDetails");
						tables.add("O365ActionVsParams");
						tables.add("O365ProfileVsColumns");
						tables.add("O365ProfileColumnDetails");
						tables.add("O365ProfileCriteriaMap");
						tables.add("O365ParameterValues");
						tables.add("O365ProfileVsTables");
						tables.add("O365ReportProfiles");
						List<String> optionalTables = new ArrayList<>();
						optionalTables.add("O365ProfileDetails");
						
						Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
						DataObject profileObj = CommonUtil.getPersistenceLite().get(tables, optionalTables, c);
						
						// The profile must be delegated to the user (or the user is the default
						// admin) and at least one O365ReportProfiles row must be enabled.
						boolean isProfileDelegated = authObject.isDefaultAdmin || authObject.getDelegatedProfiles(accntId).contains(profileObj.getFirstRow("O365ProfileDetails").get("PROFILE_ID"));
						boolean isReportProfilesEnabled = profileObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL)) != null;
						
						if(isReportProfilesEnabled && isProfileDelegated) {
							ReportQuery query = QueryUtil.getReportQuery();
							
							Row baseTableRow = profileObj.getFirstRow("O365ProfileVsTables");
							// The table read depends on isESEnabled: TABLE_INDEX_NAME when set,
							// otherwise TABLE_NAME.
							String baseTableName = (String) (ProductHandler.isESEnabled ? baseTableRow.get("TABLE_INDEX_NAME") : baseTableRow.get("TABLE_NAME"));
							
							HashMap<String, DBColumn> allColumns = new HashMap<>();
							DBColumn eventDateColumn = null;
							// Every profile column becomes a DBColumn keyed by column name with
							// alias "table/column"; the column flagged EVENT_DATE_COLUMN is used
							// for the time filter.
							Iterator<Row> columnRows = profileObj.getRows("O365ProfileColumnDetails");
							while(columnRows.hasNext()) {
								Row columnRow = columnRows.next();
								DBColumn column = new DBColumn(baseTableName, (String) columnRow.get("COLUMN_NAME"), baseTableName + "/" + (String) columnRow.get("COLUMN_NAME"));
								column.setDataType(ColumnDataType.getColumnDataType((Long) columnRow.get("COLUMN_TYPE")));
								column.setDisplayKey((String) columnRow.get("COLUMN_DISPLAY_NAME"));
								allColumns.put(column.getColumnName(), column);
								
								Row profileVsColumnRow = profileObj.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), columnRow.get("COLUMN_ID"), QueryConstants.EQUAL));
								// Each profile column needs a profile-vs-column row with a
								// non-null EVENT_DATE_COLUMN, since the value is cast and unboxed.
								if((Boolean) profileVsColumnRow.get("EVENT_DATE_COLUMN")) {
									eventDateColumn = column;
								}
							}
							
							Criteria criteria = null;
							Criteria parameterCriteria = null;
							
							// The column named by the CRITERIA_TYPE 1 row is where the profile's
							// parameter values are matched; such a row must exist.
							Long parameterCriteriaColumnId = (Long) profileObj.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL)).get("COLUMN_ID");
							String parameterCriteriaColumnName = (String) profileObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), parameterCriteriaColumnId, QueryConstants.EQUAL)).get("COLUMN_NAME");
							DBColumn parameterCriteriaColumn = new DBColumn(baseTableName, parameterCriteriaColumnName);
							
							//Managed object criteria
							Criteria managedCriteria = null;
							// Types 4 and 5 mark the caller column, 2 and 3 the target column, 8
							// the license column; if several rows share a role the last one wins.
							Iterator<Row> rows = profileObj.getRows("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), new Long[]{Long.valueOf(2L), Long.valueOf(3L), Long.valueOf(4L), Long.valueOf(5L), Long.valueOf(8L)}, QueryConstants.IN));
							DBColumn callerColumn = null;
							DBColumn targetColumn = null;
							DBColumn licenseColumn = null;
							while(rows.hasNext()) {
								Row r = rows.next();
								Long manageCriteriaColumnId = (Long) r.get("COLUMN_ID");
								String manageCriteriaColumnName = (String) profileObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), manageCriteriaColumnId, QueryConstants.EQUAL)).get("COLUMN_NAME");
								
								if(r.get("CRITERIA_TYPE").equals(4L) || r.get("CRITERIA_TYPE").equals(5L)) {
									callerColumn = new DBColumn(baseTableName, manageCriteriaColumnName);
								}
								else if(r.get("CRITERIA_TYPE").equals(2L) || r.get("CRITERIA_TYPE").equals(3L)) {
									targetColumn = new DBColumn(baseTableName, manageCriteriaColumnName);
								}
								if(r.get("CRITERIA_TYPE").equals(8L)) {
									licenseColumn = new DBColumn(baseTableName, manageCriteriaColumnName);
								}
							}
							
							// The managed-object filter is built only when a caller column exists,
							// scoped to the user's delegated virtual tenants (-1 for the default
							// admin) or delegated domains.
							if(callerColumn != null) {
								JSONObject details = new JSONObject();
								details.put("O365_ACCOUNT_ID", accntId);
								if(VirtualTenantsHandler.isVirtualTenantSupported()) {
									JSONArray delegatedVtenants = new JSONArray();
									if(authObject.isDefaultAdmin) {
										delegatedVtenants.put(-1L);
									}
									else {
										Set<Long> delegatedVts = authObject.getAccountsVTsTabs("AUDIT").get(accntId);
										for(Long vt : delegatedVts) {
											delegatedVtenants.put(vt);
										}
									}
									details.put("DELEGATED_vTENANTS", delegatedVtenants);
								}
								else {
									details.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomains(userId, Office365Handler.getAccountsCache(accntId).optString("O365_ACCOUNT", null)));
								}
								details.put("PROFILE_NAME", profileName);
								
								// The license column is used only when the start of the range
								// passes the sequence-id check; otherwise the filter uses target
								// and caller columns only.
								Boolean useIntCompare = PostBuildUpdateUtil.ManageCriteriaChangeHandler.useSequenceIdCriteria(startTime.longValue());
								if(useIntCompare && licenseColumn != null) {
									managedCriteria = AuditReportHandler.getManagedCriteria(targetColumn, callerColumn, details, licenseColumn);
								}
								else if(callerColumn != null) {
									managedCriteria = AuditReportHandler.getManagedCriteria(targetColumn, callerColumn, details, null);
								}
							}
							// criteria starts null and is built up step by step with
							// DBUtil.andCriteria.
							criteria = DBUtil.andCriteria(criteria, managedCriteria);
							
							//Time period criteria
							JSONObject uiComponent = new JSONObject();
							uiComponent.put("COMPONENT_NAME", "DB_TIME_PERIOD");
							uiComponent.put("COLUMN_ID", -1L);
							if(dataModel.has("TIME_PERIOD")) {
								JSONObject time = dataModel.getJSONObject("TIME_PERIOD");
								uiComponent.put("START_TIME", time.getLong("START_TIME"));
								uiComponent.put("END_TIME", time.getLong("END_TIME"));
							}
							Map<Long, DBColumn> columnIdMap = new HashMap<>();
							columnIdMap.put(-1L, eventDateColumn);
							Criteria dateCriteria = QueryUtil.getComponentsCriteria(new JSONArray().put(uiComponent), columnIdMap, userId);
							criteria = DBUtil.andCriteria(criteria, dateCriteria);
							
							Criteria accountCriteria = new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
							criteria = DBUtil.andCriteria(criteria, accountCriteria);
							
							Criteria defaultCriteria = null;
							if(filterDetails != null) {
								for(int i=0;i<filterDetails.length();i++) {
									JSONObject filterDetail = filterDetails.getJSONObject(i);
									int queryConstant = filterDetail.getInt("QUERY_CONSTANT");
									// IN and NOT_IN take the comma-separated FILTER_VALUE as a
									// String array; other constants use the value as stored.
									Object filterValue = (queryConstant != QueryConstants.IN && queryConstant != QueryConstants.NOT_IN) ? filterDetail.get("FILTER_VALUE") : filterDetail.optString("FILTER_VALUE", null).split(",");
									Criteria filterCriteria = new Criteria(Column.getColumn(baseTableName, filterDetail.optString("COLUMN_NAME", null)), filterValue, queryConstant);
									// FILTER_TYPE "AND" ANDs a filter onto the ones before it; any
									// other value ORs it.
									defaultCriteria = "AND".equals(filterDetail.optString("FILTER_TYPE", null)) ? DBUtil.andCriteria(defaultCriteria, filterCriteria) : DBUtil.orCriteria(defaultCriteria, filterCriteria);
								}
							}
							
							//Profile parameter criteria
							Iterator<Row> actionParamRows = profileObj.getRows("O365ActionVsParams");
							while(actionParamRows.hasNext()) {
								Row actionParamRow = actionParamRows.next();
								Row parameterRow = profileObj.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), actionParamRow.get("PARAM_ID"), QueryConstants.EQUAL));
								String parameterValue = (String) parameterRow.get("PARAMETER_VALUE");
								// VALUE_TYPE 2 matches the parameter value exactly, any other type
								// as a substring; the values are ORed, so an event matching any
								// one is counted.
								int queryConstants = parameterRow.get("VALUE_TYPE").equals(Long.valueOf(2L)) ? QueryConstants.EQUAL : QueryConstants.CONTAINS;
								parameterCriteria = DBUtil.orCriteria(parameterCriteria, new Criteria(parameterCriteriaColumn, parameterValue, queryConstants));
							}
							criteria = DBUtil.andCriteria(criteria, parameterCriteria);
							criteria = DBUtil.andCriteria(criteria, defaultCriteria);
							
							ArrayList<DBColumn> selectedColumns = new ArrayList<>();
							ArrayList<DBColumn> groupByColumns = new ArrayList<>();
							ArrayList<DBColumn> sortColumns = new ArrayList<>();
							// Group columns are selected and grouped in the listed order, each
							// indexed by its position; each must be a column of the profile.
							for(String columnName : groupColumns) {
								DBColumn column = allColumns.get(columnName);
								column.setIndex((long) groupColumns.indexOf(columnName));
								selectedColumns.add(column);
								groupByColumns.add(column);
							}
							if(sortColumn != null) {
								sortColumns.add(sortColumn);
							}
							
							query.setBaseTable(baseTableName);
							query.disableDefaultSort();
							query.addSelectColumns(selectedColumns);
							query.setGroupByColumns(groupByColumns);
							query.addSortColumns(sortColumns);
							query.setCriteria(criteria);
							query.setRange(0, 0);
							
							DBColumn countColumn = new DBColumn(null, "*", "COUNT_COLUMN");
							countColumn.setColumnId(-1L);
							countColumn.setDisplayKey("o365.reports.col_name.count");
							countColumn.setHidden(false);
							countColumn.setSortBy(false);
							countColumn.setSortable(true);
							countColumn.setIndex((long) (selectedColumns.size() - 1));
							countColumn.setSelected(true);
							countColumn.setDataType(ColumnDataType.NCHAR);
							countColumn.setMandatory(true);
							countColumn.getColumn();
							countColumn.setAggFunction(Operator.COUNT);
							// The count column is appended to selectedColumns so the row builders
							// below emit a count cell after the group columns.
							selectedColumns.add(countColumn);
							
							QueryResult queryResult = query.execute();
							
							int rowIndex = 0;
							DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer();
							// alc is set to the first group column so
							// parseToHighchartsColumnsFormat uses it as the axis.
							String mandatoryColumnName = alc = selectedColumns.get(0).getColumnName();
							String mandatoryColumnAlias = selectedColumns.get(0).getColumnAlias();
							HashMap<Object, Integer> mandatoryValuesVsIndex = new HashMap<>();
							List<Object> graphColumns = new ArrayList<>();
							graphColumns.add(mandatoryColumnName);
							// With a spread column, result rows sharing a first-column value merge
							// into one output row, and each distinct spread value gets a fixed
							// cell position in graphColumns (0 is the axis). Rows (X, op1, 4), (X,
							// op2, 9), (Y, op1, 2) give X: [X, op1=4, op2=9] and Y: [Y, op1=2],
							// and Y's missing op2 cell is filled with 0 after the loop.
							boolean hasOptionalColumns = optionalColumnName != null;
							
							while(queryResult.next()) {
								boolean isUpdate = false;
								JSONArray columnDetails = null;
								JSONObject row = null;
								
								if(hasOptionalColumns) {
									//Rows with the same mandatory column value are merged into one row
									Object mandatoryValue = queryResult.getValue(mandatoryColumnAlias);
									// The index recorded for a first-column value is the allRows
									// position of the row it started, so later result rows with
									// that value update the same row.
									isUpdate = mandatoryValuesVsIndex.containsKey(mandatoryValue);
									if(!mandatoryValuesVsIndex.containsKey(mandatoryValue)) {
										mandatoryValuesVsIndex.put(mandatoryValue, rowIndex);
									}
									row = isUpdate ? allRows.getJSONObject(mandatoryValuesVsIndex.get(mandatoryValue)) : new JSONObject();
									columnDetails = isUpdate ? row.getJSONArray("COLUMNS") : new JSONArray();
									
									DBColumn mandatoryColumn = allColumns.get(mandatoryColumnName);
									DBColumn optionalColumn = allColumns.get(optionalColumnName);
									for(DBColumn column1 : selectedColumns) {
										if(column1.equals(mandatoryColumn) && !isUpdate) {
											JSONObject columnDetail = new JSONObject();
											columnDetail.put("COLUMN_DISPLAY_NAME", column1.getDisplayKey());
											columnDetail.put("COLUMN_NAME", column1.getColumnName());
											columnDetail.put("COLUMN_DATA_TYPE", column1.getColumnDataType().getColumnDataType());
											columnDetail.put("COLUMN_INDEX", column1.getIndex());
											columnDetail.put("COLUMN_DATA", dataCustomizer.getCustomizedData(queryResult.getValue(column1.getColumnAlias()), column1.getColumnDataType(), null));
											columnDetails.put(columnDetail);
											continue;
										}
										if(column1.equals(optionalColumn)) {
											Object optionalColumnValue = queryResult.getValue(optionalColumn.getColumnAlias());
											if(!graphColumns.contains(optionalColumnValue)) {
												graphColumns.add(optionalColumnValue);
											}
											int optionalColumnIndex = graphColumns.indexOf(optionalColumnValue);
											JSONObject columnDetail = new JSONObject();
											columnDetail.put("COLUMN_DISPLAY_NAME", optionalColumnValue);
											columnDetail.put("COLUMN_NAME", optionalColumnValue);
											columnDetail.put("COLUMN_DATA_TYPE", countColumn.getColumnDataType());
											columnDetail.put("COLUMN_INDEX", column1.getIndex());
											columnDetail.put("COLUMN_DATA", queryResult.getValue(countColumn.getColumnAlias()));
											// The count cell goes to the fixed position of its
											// spread value, so every output row lists the series
											// in the same order.
											columnDetails.put(optionalColumnIndex, columnDetail);
										}
									}
								}
								else {
									row = new JSONObject();
									columnDetails = new JSONArray();
									for(DBColumn column1 : selectedColumns) {
										JSONObject columnDetail = new JSONObject();
										columnDetail.put("COLUMN_DISPLAY_NAME", column1.getDisplayKey());
										columnDetail.put("COLUMN_NAME", column1.getColumnName());
										columnDetail.put("COLUMN_DATA_TYPE", column1.getColumnDataType().getColumnDataType());
										columnDetail.put("COLUMN_INDEX", column1.getIndex());
										columnDetail.put("COLUMN_DATA", dataCustomizer.getCustomizedData(queryResult.getValue(column1.getColumnAlias()), column1.getColumnDataType(), null));
										columnDetails.put(columnDetail);
									}
								}
								
								// Merged updates already live in allRows; only newly started rows
								// are appended and get an index.
								if(!isUpdate) {
									row.put("ROW_INDEX", rowIndex);
									row.put("COLUMNS", columnDetails);
									allRows.put(row);
									rowIndex++;
								}
							}
							
							//Fill missing optional column values with zero
							if(hasOptionalColumns) {
								// Every row is padded to one cell per graph column with count 0,
								// so each series has a value for every axis entry.
								for(int index=0;index<allRows.length();index++) {
									JSONArray columnDetails = allRows.getJSONObject(index).getJSONArray("COLUMNS");
									for(int i=0;i<graphColumns.size();i++) {
										if(columnDetails.optJSONObject(i) == null) {
											JSONObject columnDetail = new JSONObject();
											columnDetail.put("COLUMN_DISPLAY_NAME", graphColumns.get(i));
											columnDetail.put("COLUMN_NAME", graphColumns.get(i));
											columnDetail.put("COLUMN_DATA_TYPE", countColumn.getColumnDataType());
											columnDetail.put("COLUMN_INDEX", allColumns.get(optionalColumnName).getIndex());
											columnDetail.put("COLUMN_DATA", 0L);
											columnDetails.put(i, columnDetail);
										}
									}
								}
							}
						}
						else {
							// Not delegated wins over disabled; a disabled profile names the
							// graph's dispName when the request carries one, otherwise a generic
							// skipped message is used.
							String error = !isProfileDelegated ? rb.getString("o365.dashboard.error.not_delegated")
									: requestDetails.getJSONObject("DATA_MODEL").has("dispName")
									? rb.handleGetObject("o365.dashboard.error.profile_disabled", new String[]{requestDetails.getJSONObject("DATA_MODEL").optString("dispName", null)})
									: rb.getString("o365.admin.sch_rep.skipped_disabled_audit");
							requestDetails.put("eSTATUS", error);
						}
					}
				}
				else {
					requestDetails.put("eSTATUS", rb.getString("o365.dashboard.error.audit_disabled"));
				}
			}
			if(dataModel.has("fullScreen")) {
				requestDetails.put("fullScreen", dataModel.getBoolean("fullScreen"));
			}
			
			requestDetails.put("GRAPH_DATA_MODEL", model);
			// A model-named processor replaces the default pivot: it needs a public no-argument
			// constructor and getProcessedData(JSONArray, ADSResourceBundle) returning a
			// JSONArray, otherwise the exception is logged and repData is not set.
			if(model.has("handler_class"))
			{
				Class<?> clazz = Class.forName(model.optString("handler_class",null));
		        Constructor<?> ctor = clazz.getConstructor();
		        Object dataProcessor = ctor.newInstance();
		        Method method = clazz.getMethod("getProcessedData", JSONArray.class, ADSResourceBundle.class);
		        requestDetails.put("repData", (JSONArray) method.invoke(dataProcessor,allRows,rb));
			}
			else
			{
				// JSON-column results have one count row per service, the same layout as
				// multi-count, so they use the multi-count pivot.
				if(isJSONColumn)
					isMultiCount = true;
				requestDetails.put("repData",parseToHighchartsColumnsFormat(allRows,alc,isMultiCount,rb));
			}
			
			requestDetails.put("IS_REPORT_RUNNING", isReportRunning);
			requestDetails.put("USER_ID", userId);
		}
		catch(Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return requestDetails;
	}
	
	/**
	 * Adds the report's table joins to one per-pass clone, choosing join direction and kind from
	 * JOIN_TYPE the same way as the single-query loop, but without the account match. For user and
	 * mailbox tables under managed filtering it replaces squery's criteria with queryCriteria plus
	 * MANAGED = true; those filters accumulate on the local queryCriteria across the tables of one
	 * call.
	 */
	private static void addJoins(SelectQuery squery, JSONArray tableList, String queryBaseTable, Criteria queryCriteria, String reportName, Boolean allowManageCrit) {
		for(int tlin = 0; tlin < tableList.length(); tlin++)
		{
			JSONObject tableObj = tableList.getJSONObject(tlin);
			
			Long joinType = tableObj.getLong("JOIN_TYPE");
					
			String resultTableName = tableObj.optString("RESULT_TABLE_NAME",null);
			String joinTableName = tableObj.optString("JOIN_TABLE_NAME",null);
			if(joinTableName.equalsIgnoreCase("O365ObjectReportResult"))
			{
				joinTableName = queryBaseTable;
			}
			if(!joinTableName.equalsIgnoreCase(resultTableName))
			{
				String resultColumnName = tableObj.optString("RESULT_TABLE_COLUMN",null);
				String joinColumnName = tableObj.optString("JOIN_COLUMN",null);
				int comparator = tableObj.getInt("JOIN_CRITERIA");
				Criteria joinCriteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
				Join join = null;
				if(joinType.equals(1L))
					join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, Join.LEFT_JOIN);
				else if(joinType.equals(2L))
					join = new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, Join.LEFT_JOIN);
				else if(joinType.equals(3L))
					join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, Join.INNER_JOIN);
				else if(joinType.equals(4L))
					join = new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, Join.INNER_JOIN);
				squery.addJoin(join);
				
				//for manage/unmanage
				if(((resultTableName.equalsIgnoreCase("O365Mailboxes")&&!reportName.equalsIgnoreCase("O365_MAILBOXES")&&!reportName.equalsIgnoreCase("ROOM_MAILBOXES")&&!reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO")) ||
						(resultTableName.equalsIgnoreCase("O365Users")&&!reportName.equalsIgnoreCase("ALL_USERS")&&!reportName.equalsIgnoreCase("DELETED_USERS")&&!reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") ))&& allowManageCrit)
				{
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(resultTableName,"MANAGED"), true, QueryConstants.EQUAL));
					squery.setCriteria(queryCriteria);
				}
			}
		}
	}

	/**
	 * Same pivot using the default resource bundle, for callers that have no user bundle.
	 */
	public static JSONArray parseToHighchartsColumnsFormat(JSONArray allRows, String alc, boolean isMultiCount) throws Exception {
		return parseToHighchartsColumnsFormat(allRows, alc, isMultiCount, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	/**
	 * Pivots row-wise cells into series arrays: the first array is the axis, a header followed by
	 * one value per row, and then one array per other column position, header first. Rows (a, 3)
	 * and (b, 5) with alc naming the first column give [[axisName, a, b], [countName, 3, 5]]. Cell
	 * positions are taken from the first row, so every row must have cells at the same positions.
	 */
	public static JSONArray parseToHighchartsColumnsFormat(JSONArray allRows, String alc, boolean isMultiCount, ADSResourceBundle rb) throws Exception {
		JSONArray HCCols = new JSONArray();
		
		if(isMultiCount) {
			if(allRows!=null && allRows.length()>0) {
				JSONArray rowData = null;
				JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");
				int alcInd = -1, innnerLen = tmpCols.length();
				for(int i = 0; i < innnerLen; i++) {
					// In multi-count mode the axis is the last cell whose data is a String in the
					// first row; with none, position 0 is read as the axis.
					if(tmpCols.getJSONObject(i).get("COLUMN_DATA").getClass().toString().contains("java.lang.String")) {
						alcInd = tmpCols.getJSONObject(i).getInt("COLUMN_INDEX");
					}
				}
				for(int i = 0; i < allRows.length(); i++) {
					JSONObject row = allRows.getJSONObject(i);
					JSONArray columns = row.getJSONArray("COLUMNS");
			    	JSONObject column = columns.getJSONObject((alcInd==-1) ? 0 : alcInd);
			    	if(rowData == null) {
			    		
			    		rowData = new JSONArray();
			    		// The multi-count axis header is the literal text "COLUMN_DISPLAY_NAME",
			    		// not a translated name.
			    		rowData.put("COLUMN_DISPLAY_NAME");
			    	}
			    	// Only rows with a positive count contribute, so zero counts are left out of
			    	// every series; counts 4 and 0 give axis ["COLUMN_DISPLAY_NAME", name1] and
			    	// series [countTitle, 4].
			    	if(column.getLong("COLUMN_DATA")>0L) {
			    		rowData.put(rb.getString(column.optString("COLUMN_DISPLAY_NAME",null)));
			    	}
				}
				HCCols.put(rowData);
				for(int j = 0; j < innnerLen; j++) {
					if(j!=alcInd) {
						rowData = null;
						for(int i = 0; i < allRows.length(); i++) {
							JSONObject row = allRows.getJSONObject(i);
							JSONArray columns = row.getJSONArray("COLUMNS");
							JSONObject column = columns.getJSONObject(j);
							if(rowData == null) {
								
					    		rowData = new JSONArray();
					    		// Every multi-count series is headed by the translated count axis
					    		// title.
					    		rowData.put(rb.getString("o365.charts.axis_title.count"));
					    	}
							if(column.getLong("COLUMN_DATA")>0L) {
								// The raw value is preferred when present, so dates are plotted as
								// milliseconds rather than as formatted text.
								rowData.put(column.has("UNFORMATED_COLUMN_DATA") ? column.get("UNFORMATED_COLUMN_DATA") :column.get("COLUMN_DATA"));
					    	}
						}
						HCCols.put(rowData);
					}
				}
			}
		}
		else {
			if(allRows!=null && allRows.length()>0) {
				JSONArray rowData = null;
				JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");
				int alcInd = -1, innnerLen = tmpCols.length();
				for(int i = 0; i < innnerLen; i++) {
					// alc must name a cell of the first row; otherwise alcInd stays -1 and
					// getJSONObject(-1) throws.
					if(tmpCols.getJSONObject(i).optString("COLUMN_NAME",null).equalsIgnoreCase(alc)) {
						alcInd = tmpCols.getJSONObject(i).getInt("COLUMN_INDEX");
					}
				}
				for(int i = 0; i < allRows.length(); i++) {
					JSONObject row = allRows.getJSONObject(i);
					JSONArray columns = row.getJSONArray("COLUMNS");
			    	JSONObject column = columns.getJSONObject(alcInd);
			    	if(rowData == null) {
			    		
			    		rowData = new JSONArray();
			    		// The axis header is the translated display name of the first row's axis
			    		// cell.
			    		rowData.put(rb.getString(column.optString("COLUMN_DISPLAY_NAME",null)));
			    	}
			    	rowData.put(column.has("UNFORMATED_COLUMN_DATA") ? column.get("UNFORMATED_COLUMN_DATA") :column.get("COLUMN_DATA"));
				}
				HCCols.put(rowData);
				for(int j = 0; j < innnerLen; j++) {
					if(j!=alcInd) {
						rowData = null;
						for(int i = 0; i < allRows.length(); i++) {
							JSONObject row = allRows.getJSONObject(i);
							JSONArray columns = row.getJSONArray("COLUMNS");
							JSONObject column = columns.getJSONObject(j);
							if(rowData == null) {
								
					    		rowData = new JSONArray();
					    		// Each series header is the translated display name of that column
					    		// in the first row.
					    		rowData.put(rb.getString(column.optString("COLUMN_DISPLAY_NAME",null)));
					    	}
							rowData.put(column.has("UNFORMATED_COLUMN_DATA") ? column.get("UNFORMATED_COLUMN_DATA") :column.get("COLUMN_DATA"));
				    	}
						HCCols.put(rowData);
					}
				}
			}
		}
		return HCCols;
	}

	/**
	 * Returns the RESULT_COLUMN_NAME values configured for a report and table. With isUI true it
	 * keeps visible columns flagged FOR_GRAPH; with false it keeps visible columns whose attribute
	 * is one of the report's attributes, plus every hidden column of that table and report. The
	 * order follows the DataObject rows, and a failure gives an empty or partly filled list.
	 */
	private static ArrayList<String> getTableColumnsforGraph(long reportId,String tableName,boolean isUI) {
		ArrayList<String> columns = new ArrayList<>();
		
		Criteria crit=new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"),tableName,QueryConstants.EQUAL,false);
		crit=crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","REPORT_ID"),reportId,QueryConstants.EQUAL));
		
		if(isUI) {
			crit=crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","IS_HIDDEN"),false,QueryConstants.EQUAL));
			crit=crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","FOR_GRAPH"),true,QueryConstants.EQUAL));
		}
		else {
			List<Long> attribList = CommandHandler.getAttributes(reportId,false);
			Long[] attribs = attribList.toArray(new Long[attribList.size()]);
			crit=crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","ATTRIB_ID"),attribs,QueryConstants.IN));
			crit=crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","IS_HIDDEN"),false,QueryConstants.EQUAL));
			
			Criteria crit1=new Criteria(Column.getColumn("O365ReportColumnDetails","IS_HIDDEN"),true,QueryConstants.EQUAL);
			crit1=crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails","REPORT_ID"),reportId,QueryConstants.EQUAL));
			crit1=crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"),tableName,QueryConstants.EQUAL,false));

			// The OR applies to the whole visible-attribute criteria, so hidden columns of the
			// table are included regardless of their attribute.
			crit=crit.or(crit1);
		}
		
		try {
			DataObject obj = CommonUtil.getPersistence().get("O365ReportColumnDetails",crit);
			if( !obj.isEmpty() )
	    	{
	    		Iterator iterator = obj.getRows("O365ReportColumnDetails");
	    		while(iterator.hasNext())
	    		{
	    			Row r = (Row)iterator.next();
	    			String columnName = (String) r.get("RESULT_COLUMN_NAME");
				
	    			columns.add(columnName);
	    		}
	    	}
		}
		catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return(columns);
	}
	
	/**
	 * Lists ids of the user's dashboard graphs whose graph model is linked to the report, through
	 * the model-to-report link table. Failures are logged and the ids read so far are returned;
	 * DBUtil.safeClose releases the connection and dataset in every case.
	 */
	public List<Long> getGraphIdsForReport(long user_id, long report_id)
	{
		List<Long> graphIds=new ArrayList<>();
		Connection connection=null;
		DataSet dataset=null;
		
		try
        {
          
          Table table = Table.getTable("O365DashboardGraphs");
          SelectQuery query = new SelectQueryImpl(table);
          Join join;

          join = new Join(Table.getTable("O365DashboardGraphs"),Table.getTable("O365GraphModelsVsReports"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN);
          query.addJoin(join);

          
          Criteria c = new Criteria( Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), report_id, QueryConstants.EQUAL );
          c=c.and(new Criteria( Column.getColumn("O365DashboardGraphs", "USER_ID"), user_id, QueryConstants.EQUAL ));
          query.setCriteria(c);
          query.addSelectColumn(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"));
          
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataset = relationalAPI.executeQuery(query, connection);
          while(dataset.next())
          {
              Long graphId = (Long) dataset.getValue("DASHBOARD_GRAPH_ID");
              graphIds.add(graphId);
          }
        }
        catch(Exception e)
        {
          logger.log(Level.INFO,e.getMessage(),e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataset);
	   }
       return graphIds;
	}
}
