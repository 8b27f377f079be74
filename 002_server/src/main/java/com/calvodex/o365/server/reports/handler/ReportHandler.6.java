package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Builds the selectable service/license rows for a report popup from stored license details.
	 * Any failure is logged and returns null, and the connection and data set are always closed.
	 */
	public static JSONObject getSelectLicenses(JSONObject params, ADSResourceBundle rb) {
		DataSet dataSet = null;
    	Connection connection = null;
    	Long reportId = null;
		try {
			reportId = params.optLong("REPORT_ID");
			Long userId = params.has("USER_ID") ? Long.valueOf(params.getLong("USER_ID")) :null;
			Long accountId = params.has("O365_ACCOUNT_ID") ? Long.valueOf(params.optLong("O365_ACCOUNT_ID")) : null;
			JSONObject navigation = params.has("NAVIGATION") ? params.getJSONObject("NAVIGATION") : new JSONObject();
			
			String tableName = "O365ServiceLicenseDetails";
			String[] columnList = {"OBJECT_ID","SUBSCRIPTIONS","O365_ACCOUNT_ID"};
			
			SelectQuery query  = new SelectQueryImpl(Table.getTable(tableName));
			Criteria licCrit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "SUBSCRIPTIONS"), null, 1);
			Criteria statusCrit = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "STATUS"), new String[] {"Enabled","Warning","Suspended"}, 8, false);
			// Rows without a status are kept as well.
			statusCrit = statusCrit.or(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "STATUS"), null, 0)); // rows without a status are kept as well
			
			licCrit = licCrit.and(statusCrit);
			if (accountId != null) licCrit = licCrit.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, 0));
			// Without a USER_ID, the default admin's report generation is used to pick the rows.
			Row reportGenRow = ReportsActionHandler.getReportGenRow(getReportId("LICENSE_DETAILS"), (userId != null) ? userId : RoleHandler.getDefaultAdminUserId(), accountId, false, null,true);
			if(reportGenRow != null) {
				Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
				// A versioned generation is filtered on the license table's own GENERATION_ID. An
				// unversioned one is filtered by joining to O365ObjectReportResult on OBJECT_ID.
				if( reportGenRow.get("REPORT_GENERATION_VERSION") != null){
					licCrit = licCrit.and(com.adventnet.ds.query.Column.getColumn("O365ServiceLicenseDetails", "GENERATION_ID"), reportGenId, 4, false);
				}
				else {
					licCrit = licCrit.and(com.adventnet.ds.query.Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
					query.addJoin(new Join(Table.getTable("O365ServiceLicenseDetails"), Table.getTable("O365ObjectReportResult"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 2));
				}
			}
			query.setCriteria(licCrit);
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			
			JSONObject dataModel = new JSONObject();
			ArrayList<String> services = new ArrayList<String>();
			// True only when SORT_COLUMN is present and equals 0.
			Boolean sortColumn = navigation.has("SORT_COLUMN") && navigation.getInt("SORT_COLUMN") == 0;
			
			JSONArray parentDataArray = new JSONArray();
			JSONArray dataArray = new JSONArray();
			// When the query returns no rows, an empty object with no DATA or NAVIGATION is
			// returned.
			if (dataSet.next()) {
				do {
					String objectId = dataSet.getAsString("OBJECT_ID");
					// The license name is the text after the last ':' of OBJECT_ID, upper-cased.
					// For example "x:abc" gives "ABC", and an id with no ':' is used whole.
					String licenseName = objectId.substring(objectId.lastIndexOf(":") + 1).toUpperCase();
					String formattedLicenseName = rb.getString(DataHandler.getDispNameForAccountSKU(licenseName));
					JSONObject subscriptions  = new JSONObject(dataSet.getAsString("SUBSCRIPTIONS"));					
					Iterator<String> sampleItr = subscriptions.keys();
					
					// One parent entry is added per license row, and one child row per key in its
					// SUBSCRIPTIONS JSON.
					parentDataArray.put(new JSONObject().put("PK", licenseName).put("UNIQUE_DISPLAY_VALUE", formattedLicenseName));
					while (sampleItr.hasNext()) {
						String serviceName = sampleItr.next();
						String formattedServiceName = rb.getString(DataHandler.getDispNameForAccountSKU(serviceName.toUpperCase()));
						// "service;license" is the unique key. The same service under two licenses
						// gives two distinct rows.
						String licenseId = serviceName + ";" + licenseName;
						JSONArray data = new JSONArray();
						
						data.put(formattedServiceName);
						data.put(formattedLicenseName);
						
						JSONObject row  = new JSONObject();
						row.put("PK", licenseId);//ServiceName;LicenseName as the unique key
						row.put("PARENT_PK", licenseName);
						row.put("OBJECT_ID", licenseId);
						row.put("SERVICE_NAME", formattedServiceName);
						row.put("LICENSE_NAME", formattedLicenseName);
						row.put("UNIQUE_DISPLAY_VALUE", formattedServiceName);
						row.put("CONDITION_VALUE", licenseId);
						row.put("TARGET_TYPE", params.optString("TARGET_TYPE", null));
						row.put("DATA", data);
						
						dataArray.put(row);
						
						if(sortColumn) {
							services.add(formattedServiceName);
						}
						else {
							services.add(formattedLicenseName);
						}
					}
				} while (dataSet.next());
				// FETCH_ALL returns every row plus the per-license parent rows with no paging.
				// Only the paged branch fills NAVIGATION, and it leaves PARENT_DATA out.
				if(params.has("FETCH_ALL")) {
					dataModel.put("DATA", dataArray);
					dataModel.put("PARENT_DATA", parentDataArray);
				}
				else {
					JSONArray searchedDataArray = new JSONArray();
					JSONObject searchObject = null;
					if(params.has("SEARCH")) {
						searchObject = new JSONObject();
						JSONArray allColumns = params.getJSONArray("ALL_COLUMNS");
						JSONObject search = params.getJSONObject("SEARCH");
						Iterator keys = search.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Search keys arrive as column ids and are mapped through ALL_COLUMNS
							// to the row field names used as keys in each row object.
							JSONObject column  = JSONUtil.getJSONObject(allColumns, "COLUMN_ID", key);
							searchObject.put(column.optString("COLUMN_NAME", null), search.optString(key, null));
						}	
					}
					// With no SEARCH parameter, every row goes to paging unfiltered.
					if( searchObject == null){
						searchedDataArray = dataArray;
					}
					else {
						ArrayList<String> servicetemp = new ArrayList<String>();
						for(int j = 0; j < dataArray.length(); j++) {
							JSONObject data = dataArray.getJSONObject(j);
							Boolean add = true;
							Iterator keys = searchObject.keys();
							while(keys.hasNext()) {
								String columnName = (String) keys.next(); 
								// A row is kept only if every searched column contains its search
								// text, ignoring case. The terms are ANDed, not ORed.
								add = add && (data.optString(columnName, null).toLowerCase().contains(searchObject.optString(columnName, null).toLowerCase()));
							}
							if(add){
								searchedDataArray.put(data);
							}
						}
						services = servicetemp;
					}
					int totalCount = searchedDataArray.length();	
					int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
					int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
					// Worked example: 60 matches at 25 per page gives maxPageNav 2. A requested
					// page 5 is above that, and 60 % 25 = 10, so it becomes page 3. Then
					// startCount = 1 + 75 - 25 = 51, and the page holds rows 51 to 60.
					int maxPageNav = totalCount / recPerPage;
					if (pageNav == 0) {
		                pageNav = 1;
		            }
		            // A negative or too-large page is pulled to the last page. With no matches
		            // this makes pageNav 0 and startCount 1 - recPerPage, so the copy loop below
		            // must stay behind the totalCount > 0 check.
		            if ((pageNav < 0) || (pageNav > maxPageNav)) {
		                if (totalCount % recPerPage == 0) {
		                    pageNav = maxPageNav;
		                } else {
		                    pageNav = maxPageNav + 1;
		                }
		            }
		            int startCount = 1 + (pageNav * recPerPage) - recPerPage;
		            dataArray = new JSONArray();
		            
		            if(totalCount > 0) {
			            // The upper bound is the smaller of the page end and totalCount, so the
			            // last page may be short.
			            for(int k = startCount-1; k < ((startCount + recPerPage - 1 > totalCount) ? totalCount : (startCount + recPerPage  - 1)); k++){
							dataArray.put(searchedDataArray.getJSONObject(k));
						}
		            }
		            
					// START and END are 1-based and inclusive. Both are reported as 0 when nothing
					// matched.
					navigation.put("START",(totalCount == 0) ? 0 : startCount);
					navigation.put("END", (totalCount == 0) ? 0 : (startCount-1) + dataArray.length());
					navigation.put("TOTAL", totalCount);
		            navigation.put("PAGE", pageNav);
		            navigation.put("RECORDS_PER_PAGE", recPerPage);
				
		            dataModel.put("NAVIGATION", navigation);
					dataModel.put("DATA", dataArray);
				}
			}
			return dataModel;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on fetching license popup details for Report ID:" + reportId, e);
			return null;
		} finally{
			DBUtil.safeClose(connection, dataSet);
		}
	}
	
	public static JSONObject getServiceSelection(){
		return getServiceSelection(HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	public static JSONObject getServiceSelection(ADSResourceBundle rb){
		JSONObject selectServiceLicense = null;
		try{
			selectServiceLicense = new JSONObject();
			JSONArray selectServices = new JSONArray();
			
			// Each entry pairs a localized label with the activity-date column it filters on.
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.exchange")+"\",\"SERVER_VALUE\":\"EXCHANGE_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.onedrive")+"\",\"SERVER_VALUE\":\"ONEDRIVE_LAST_ACTIVITY_DATE\"}"));			
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.sharepoint")+"\",\"SERVER_VALUE\":\"SHAREPOINT_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.skype")+"\",\"SERVER_VALUE\":\"SKYPE_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.yammer")+"\",\"SERVER_VALUE\":\"YAMMER_LAST_ACTIVITY_DATE\"}"));
			selectServices.put(new JSONObject("{\"CLIENT_VALUE\":\""+rb.getString("o365.reports.ui_component.license.teams")+"\",\"SERVER_VALUE\":\"TEAMS_LAST_ACTIVITY_DATE\"}"));
			
			selectServiceLicense.put("FILTER_COLUMNS_SELECTION", selectServices);
			// Maps each activity-date filter column to the flag column telling whether the user
			// holds that license.
			JSONObject filterColsVsHasCols = new JSONObject();
			filterColsVsHasCols.put("EXCHANGE_LAST_ACTIVITY_DATE", "HAS_EXCHANGE_LICENSE");
			filterColsVsHasCols.put("ONEDRIVE_LAST_ACTIVITY_DATE", "HAS_ONE_DRIVE_LICENSE");
			filterColsVsHasCols.put("SHAREPOINT_LAST_ACTIVITY_DATE", "HAS_SHARE_POINT_LICENSE");
			filterColsVsHasCols.put("SKYPE_LAST_ACTIVITY_DATE", "HAS_SKYPE_LICENSE");
			filterColsVsHasCols.put("YAMMER_LAST_ACTIVITY_DATE", "HAS_YAMMER_LICENSE");
			filterColsVsHasCols.put("TEAMS_LAST_ACTIVITY_DATE", "HAS_TEAMS_LICENSE");			
			selectServiceLicense.put("FILTER_COLUMN_VS_HAS_COLUMN", filterColsVsHasCols);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(),e);
		}
		return selectServiceLicense;	
	}

	/**
	 * Reports whether saved custom parameters exist for this report and account. The default admin
	 * matches entries of any user, and other users match only their own.
	 */
	public static boolean ifUserSpecifiedReport(Long reportId, Long userId, Long accId) throws Exception{
		Criteria c = new Criteria(Column.getColumn("O365ReportCustomparams", "REPORT_ID"), reportId,0);
		if(!RoleHandler.isDefaultAdmin(userId)){ c =c.and(Column.getColumn("O365ReportCustomparams", "USER_ID"), userId,0);	}
		c = c.and(Column.getColumn("O365ReportCustomparams", "O365_ACCOUNT_ID"), accId,0);
		c = c.and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, 1);
		// Returns true when at least one matching O365ReportCustomparams row exists.
		DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ReportCustomparams", c);
		return dobj.size("O365ReportCustomparams")>0;
	}
	
	public static HashSet<Long> getUserSavedReports(Long userId) throws DataAccessException
	{
		HashSet<Long> reports = new HashSet<Long>();
		Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"),null,1);
		// A super admin gets reports saved by every user, and anyone else gets only their own.
		if(!RoleHandler.isSuperAdmin(userId)){ 
			criteria = criteria.and(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"),userId,0);
		}
		DataObject dO =  com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365ReportLHSPanelMenus",criteria);
		if(dO.size("O365ReportLHSPanelMenus") > 0)
		{
			Iterator<Row> rows = dO.getRows("O365ReportLHSPanelMenus");
			while(rows.hasNext())
			{
				Row row = rows.next();
				// Menu rows without a REPORT_ID are skipped, so the set holds only report ids.
				if(row.get("REPORT_ID") != null) {
				reports.add((Long) row.get("REPORT_ID"));
				}
			}
		}
		return reports;		
	}
	
	/**
	 * The listed listeners always pass. For any other class, the result is false only when
	 * environment details are null. When they are present, every branch ends in true.
	 */
	private static Boolean isModuleAvailable(String className, Long reportId, String reportName)
	{	
		Boolean hasRequiredModule = false; 
		
		if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectListener") || 
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.RestAPIListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.LogsReportListener") || 
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangeObjectSyncListener") || className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ExchangePeriodicListener")  ||
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.DeltaSyncRestAPIListener") ||  className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.DBSourceRestAPIListener") ||
				className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.ObjectRelationshipListener"))
		{	//No module check for these listeners.
			hasRequiredModule = true;
		}
		else {
			JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
			if(environmentalDetails != null) {
				if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener") && environmentalDetails.optBoolean("HAS_MSOL_MODULE")) hasRequiredModule = true;
				else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener") && environmentalDetails.optBoolean("HAS_AZUREAD_MODULE")) hasRequiredModule = true;
				else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener") && environmentalDetails.optBoolean("HAS_SKYPE_MODULE")) hasRequiredModule = true;
				else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.TeamsListener") && environmentalDetails.optBoolean("HAS_TEAMS_MODULE")) hasRequiredModule = true;
				else  hasRequiredModule = true;
			}
		}
		return hasRequiredModule;
	}
	
	/**
	 * Runs on a separate thread and returns at once, so callers cannot wait for or see failures;
	 * those are only logged. Permission replication is awaited first, then each non-deprecated MS
	 * Graph report with restricted generation runs as the default admin.
	 */
	public static void generateRestAPIReports(Long accountId) throws Exception
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					RestAPIUtil.waitForPermissionReplication(accountId);
					Long adminUserId = RoleHandler.getDefaultAdminUserId();
					Criteria c  = new Criteria(Column.getColumn("O365Reports", "RESTRICT_GENERATION"),true, 0).and(new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"),"MS_GRAPH_REPORT", 0));
					c = c.and(new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, 0));
					DataObject reports = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365Reports",c);
					Iterator<Row> it = reports.getRows("O365Reports");
					logger.log(Level.INFO,"Generating Rest API reports for account {0}",accountId);
					while(it.hasNext())
					{
						Row r = it.next();
						JSONObject reportProps = new JSONObject();
						reportProps.put("O365_ACCOUNT_ID", accountId);
						reportProps.put("USER_ID", adminUserId);
						reportProps.put("IS_GRAPH", false);
						reportProps.put("REPORT_ID",r.get("REPORT_ID"));
						executeReport(reportProps);
					}
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,e.getMessage(),e);
				}
			}
		}).start();
	}
	
	/**
	 * Builds the chained REST request for a report. Rows are read in UNIQUE_ID order, and each
	 * path is mapped to its leading path.
	 */
	public static RestAPIRequest getRestAPIRequestByReportId(Long reportId,Long accountId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportRestAPIs"));
		query.addJoin(new Join("O365ReportRestAPIs","O365ReportRestAPIPathParamValues",new String[]{"UNIQUE_ID"},new String[]{"REPORT_REST_API_PATH_ID"},1));
		query.addJoin(new Join("O365ReportRestAPIPathParamValues",
				"O365AttributeDetails", new String[] { "ATTRIB_ID" },
				new String[] { "ATTRIB_ID" }, 1));
		query.addJoin(new Join("O365ReportRestAPIPathParamValues",
				"O365RestAPIURLPathParams", new String[] { "REST_API_URL_PATH_PARAM_ID" },
				new String[] { "REST_API_URL_PATH_PARAM_ID" }, 1));
		query.addJoin(new Join("O365ReportRestAPIs","O365ReportRestAPIRules",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
		query.setCriteria(new Criteria(Column.getColumn("O365ReportRestAPIs","REPORT_ID"), reportId,0));
		query.addSelectColumn(Column.getColumn("O365ReportRestAPIs", "*"));
		query.addSelectColumn(Column.getColumn("O365ReportRestAPIPathParamValues", "*"));
		query.addSelectColumn(Column.getColumn("O365AttributeDetails", "*"));
		query.addSelectColumn(Column.getColumn("O365RestAPIURLPathParams", "*"));
		query.addSelectColumn(Column.getColumn("O365ReportRestAPIRules", "*"));
		query.addSortColumn(new SortColumn("O365ReportRestAPIs", "UNIQUE_ID", true));
		DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(query);
		Iterator itr = dObj.getRows("O365ReportRestAPIs");
		HashMap<Long,Long> parentChildMap = new HashMap<Long,Long>();
		HashMap<Long, Integer> pathRelationshipMap = new HashMap<Long,Integer>();
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			Long leadingUrl = (Long) row.get("REST_API_LEADING_URL_PATH_ID");
			parentChildMap.put((Long)row.get("REST_API_URL_PATH_ID"),leadingUrl);
			if(row.get("RELATIONSHIP_TYPE") != null) {
				// The relationship type is keyed by the leading path, not by the path on that row.
				pathRelationshipMap.put((Long)row.get("REST_API_LEADING_URL_PATH_ID"), Integer.valueOf(row.get("RELATIONSHIP_TYPE").toString()));
			}
		}
		
		// start from the path that is not the leading path of any other path
		Long parentAPIPath = null;
		// If several paths qualify as the start, the last one in HashMap iteration wins. If none
		// qualify, null is passed on.
		Collection<Long> values = parentChildMap.values();
		for(Long pathId : parentChildMap.keySet()) {
			if(!values.contains(pathId)) {
				parentAPIPath = pathId; 
			}
		}
		return getRestApiRequest(parentAPIPath,dObj,reportId,parentChildMap, accountId, pathRelationshipMap);
	}
	
	public static void addSelectColumns(RestAPIRequest request,Long reportId)
	{
		// The %select% placeholder is removed from the URL and replaced by a $select query
		// parameter listing the report's columns, comma-joined.
		if(request.getUrl().contains("%select%"))
		{
			request.setUrl(request.getUrl().replace("%select%",""));
			request.setQuery("$select", StringUtils.join(getColumns(reportId),","));
		}
	}	
}
