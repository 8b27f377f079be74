package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread
{
	private static Logger logger = Logger.getLogger("O365Logger");

	
	public static enum GenerationType{
		
		NORMAL(1),
		DELTA_SUPPORTED(11),
		PARALLEL_GENERATION_ALLOWED(21);
		
		
		private static final Map<Integer, GenerationType> LOOKUP = new HashMap<Integer, GenerationType>();
		static {
			for (GenerationType r : GenerationType.values()) {
				LOOKUP.put(r.getGenerationType(), r);
			}
		}
		private static volatile HashSet<Integer> enums;

		int type;
		
		private GenerationType(int m) {
			type = m;
		}
		public static GenerationType getGenerationType(Integer generationType) {
			return LOOKUP.get(generationType);
		}
		public int getGenerationType() {
			return this.type;
		}
		public boolean isDeltaSupported(){
			return GenerationType.DELTA_SUPPORTED == this; 
		}
	}
	
	public static Long addReportGenerationDetails(JSONObject reportProps)
	{
		Long ret = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Long reportId = reportProps.getLong("REPORT_ID");
			Long accountId = reportProps.getLong("O365_ACCOUNT_ID");
			Row r = new Row("O365ReportGenerationDetails");
			r.set("USER_ID", reportProps.get("USER_ID"));
			r.set("REPORT_ID", reportId);
			r.set("GENERATION_TIME", Long.valueOf(System.currentTimeMillis()));
			r.set("STATUS", "Started");
			// Generation type starts at 1 (full run); it may become 2 (delta) or 3 (child of a
			// parent report) below, and only the final value is stored in the row.
			r.set("REPORT_GENERATION_VERSION", Integer.valueOf(1));			int generationType = 1;
			// These two reads return nothing used here, but getString throws when the key is
			// absent, so a report without a base table or name fails before any row is written.
			reportProps.getString("BASE_TABLE_NAME");
			reportProps.getString("REPORT_NAME");
			JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
			boolean fullSync = reportProps.optBoolean("FORCE_FULL_SYNC") ||
								executionPolicy.optBoolean("INITIATE_FULL_SYNC");
			// The cast assumes GENERATION_TYPE holds a GenerationType enum, not the raw Integer
			// from the table; a missing or wrong value throws and is caught below, so no row is
			// written and null is returned. Delta (2) is only considered when no full sync is
			// forced by the caller or by the execution policy.
			if(((GenerationType)(reportProps.get("GENERATION_TYPE"))).isDeltaSupported() && !fullSync) {
				String listenerClass = reportProps.getString("CLASS_NAME");
				// For REST API listeners, delta is possible only once a delta state row exists for
				// this account and report.
				if(listenerClass.contains("RestAPIListener")) {
					Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, 0);
					deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, 0));
					DataObject deltaQueryDO = CommonUtil.getPersistenceLite().get("O365DeltaQueryDetails", deltaQueryCrit);
					if(!deltaQueryDO.isEmpty()){
						generationType = 2; 
					}
				}
				// For these listeners, delta needs a previous successful full generation that did
				// not ask for a forced full sync.
				if((listenerClass.contains("ExchangeObjectSyncListener") || listenerClass.contains("ObjectRelationshipListener") || listenerClass.contains("ExchangeRestAPIObjectSyncListener") || listenerClass.contains("SoftDeletedMailboxListener") || listenerClass.contains("EventRestAPIListener")) && isDeltaGeneration(reportId, accountId)){
					generationType = 2;
				}
			}
			
			// Callers see 1 or 2 here; the later change to 3 for child reports is stored in the
			// row but not in reportProps.
			reportProps.put("CURRENT_GENERATION_TYPE", generationType);	
			List<Long> reports = new ArrayList<Long>();
			reports.add(reportId);
			// A report with a parent is recorded as type 3, overriding any delta decision made
			// above.
			if(getParentReport(reports)!= null) {
				generationType = 3;
			}
			
			r.set("GENERATION_TYPE", generationType);
			r.set("IS_GRAPH", reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"));
			if(reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH"))
			{
				r.set("GRAPH_ID", reportProps.getLong("GRAPH_ID"));
			}
			r.set("O365_ACCOUNT_ID", accountId);
			dataObj.addRow(r);
			CommonUtil.getPersistence().add(dataObj);
			// The id is read back after add, so it is only set once persistence has filled the
			// generated key; on any failure the method returns null.
			ret = (Long)r.get("REPORT_GENERATION_ID");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_ID=" + reportProps.opt("REPORT_ID") + " Exception Message=" + e.getMessage(), e);
		}
		return ret;
	}

	
	
	/**
	 * Returns true only when the newest successful full (type 1) generation for this report and
	 * account exists and its DETAILS do not set FORCE_FULL_SYNC_ONCE. Missing history or any error
	 * gives false, which means a full run.
	 */
	public static boolean isDeltaGeneration(Long reportId, Long accountId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "DETAILS"));

			// STATUS is matched against "SUCCESS" with case sensitivity turned off.
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0));

			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), 0));

			selectQuery.setCriteria(criteria);
			// Sorted newest first so getRow below reads the latest successful full run.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));

			DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);

			if (obj.isEmpty()) {
				return false;
			}

			Row row = obj.getRow("O365ReportGenerationDetails");

			// A null DETAILS counts the same as a flag-free DETAILS, so the run may be delta.
			JSONObject details = row.get("DETAILS") == null ? null : new JSONObject((String)row.get("DETAILS"));

			return (details == null || !details.optBoolean("FORCE_FULL_SYNC_ONCE")) ;

		} catch (Exception e) {

			logger.log(Level.SEVERE, "ReportHandler.isDeltaGeneration()", e);
		}
		return false;
	}



	public static DataObject getReportDetails(String reportName)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_NAME");
			Criteria criteria = new Criteria(col, reportName, 0);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_ID=" + reportName + " Exception Message=" + e.getMessage(), e);
		}
		return dataObj;
	}

	
	public static DataObject getReportDetails(Long reportId)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, 0);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
		}
		return dataObj;
	}

	public static DataObject getReportsDetails(List<Long> reportIds)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			// Matches any of the given ids; an empty list is passed straight to the query.
			Criteria criteria = new Criteria(col, reportIds.toArray(), 8);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_IDs=" + reportIds + " Exception Message=" + e.getMessage(), e);
		}
		return dataObj;
	}
	
	/**
	 * Copies the report row into the given object, creating one if it is null. When no report
	 * matches or an error occurs, the object comes back unchanged, so it can still be null.
	 */
	public static JSONObject getReportDetails(Long reportId, JSONObject object)
	{
		DataObject dataObj = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, 0);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
			if (!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("O365Reports");
				if (object == null)
				{
					object = new JSONObject();
				}
				DBUtil.rowToJson(r, object);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return object;
	}
	public static Long getReportId(String reportName)
	{
		DataObject dataObj = null;
		Long reportId = null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_NAME");
			Criteria criteria = new Criteria(col, reportName, 0);
			dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
			if (!dataObj.isEmpty())
			{
				Row reportRow = dataObj.getFirstRow("O365Reports");
				reportId = (Long)reportRow.get("REPORT_ID");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return reportId;
	}

	/**
	 * Adds only the guids not already stored for this generation, so repeated calls with
	 * overlapping sets leave no duplicate rows. OBJECT_TYPE is set on new rows only.
	 */
	public static void addReportResultList(Long generationId, String resultTableName, Collection<String> guids, String tableKey, String objectType)
	{
		try
		{
			String[] objectIds = guids.toArray(new String[guids.size()]);
			Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, 8));
			DataObject checkObj = CommonUtil.getPersistenceLite().get(resultTableName, criteria);
			DataObject dataObject = new WritableDataObject();
			for (String guid : guids)
			{
				Row row = checkObj.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, 0));
				if (row == null)
				{
					Row r = new Row(resultTableName);
					r.set("REPORT_GENERATION_ID", generationId);
					r.set(tableKey, guid);
					r.set("OBJECT_TYPE", objectType);
					dataObject.addRow(r);
				}
			}
			CommonUtil.getPersistenceLite().update(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Same duplicate check as addReportResultList, but new rows are added to the fetched
	 * DataObject and no OBJECT_TYPE is set.
	 */
	public static void checkAndAddReportResultList(Long generationId, String resultTableName, String tableKey, HashSet<String> guids)
	{
		try
		{
			String[] objectIds = guids.toArray(new String[guids.size()]);
			Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, 8);
			Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			c = c.and(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, c);
			for (String guid : guids)
			{
				Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey), guid, 0));
				if (r == null)
				{
					Row row = new Row(resultTableName);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set(tableKey, guid);
					dataObject.addRow(row);
				}
			}
			CommonUtil.getPersistenceLite().update(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			logger.log(Level.INFO, " Error while updating the SID Report Result : " + e.getMessage());
		}
	}

	public static Row getGeneratedReportDetails(Long generationId)
	{
		Row desc = null;
		try
		{
			Column col = Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col, generationId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
			// Returns null when the generation id matches no row or the lookup fails.
			desc = dataObj.getRow("O365ReportGenerationDetails");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "REPORT_GENERATION_ID=" + generationId + " Exception Message=" + e.getMessage(), e);
		}
		return desc;
	}
	public static Boolean isDataAvailable(Long generationId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("O365ObjectReportResult", crit);
			if (!dObj.isEmpty())
			{
				return Boolean.valueOf(true);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return Boolean.valueOf(false);
	}

	/**
	 * Returns the latest generation id for this account, report and user, or null if none exists.
	 */
	public static Long getGenerationId(Long reportId, Long userId, Long accountId)
	{
		Long generationId = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0);
			crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, 0));
			DataObject dObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", crit);
			SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails",
					"REPORT_GENERATION_ID"), false);
			// Sorted descending so the first row is the newest generation.
			dObj.sortRows("O365ReportGenerationDetails", new SortColumn[] { sort });
			if (!dObj.isEmpty())
			{
				Row row = dObj.getRow("O365ReportGenerationDetails");
				generationId = (Long)row.get("REPORT_GENERATION_ID");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return generationId;
	}


	
	public static void syncOffice365Accounts() throws Exception{
		syncOffice365Accounts(null);
	}
	
	/**
	 * With no accounts passed, every configured account is synced; an empty list does nothing.
	 * Reports run one after another, each under the default admin user.
	 */
	public static void syncOffice365Accounts(JSONArray accounts) throws Exception
	{
		if(accounts == null) {
			accounts = Office365Handler.getAccounts();
		}
		
		if(accounts == null || accounts.length()==0){
			return ;
		}
		
		Long adminUserId = RoleHandler.getDefaultAdminUserId();
		String[] reportNames = new String[] { "O365_MAILBOXES", "LICENSE_DETAILS","MOBILE_DEVICES", 
										      "ALL_USERS", "ALL_GROUPS", 
										      "DISTRIBUTION_LIST_LAST_ACTIVITY", 
										      "EXCHANGE_USERS", "DISTRIBUTION_MAIL_STATISTICS", 
									 	      "DISTRIBUTION_GROUP", "O365_GROUPS", 
									 	      "DYNAMIC_DISTRIBUTION_GROUPS", "MAIL_TRAFFIC_SUMMARY", 
									 	      "GROUP_MEMBERS", "MAILBOX_RETENTION_POLICY_DETAILS",
									 	      "DELETED_USERS", "CUSTOM_ALL_USERS" };
		
		for (int i = 0; i < accounts.length(); i++)
		{
			Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
			for (int j = 0; j < reportNames.length; j++)
			{
				JSONObject reportProps = new JSONObject();
				reportProps.put("O365_ACCOUNT_ID", accountId);
				reportProps.put("USER_ID", adminUserId);
				reportProps.put("IS_GRAPH",false);
				reportProps.put("REPORT_ID", getReportId(reportNames[j]));
				// Waits 5 seconds before each report, so one account takes at least 80 seconds for
				// the 16 reports listed.
				java.lang.Thread.sleep(5000);
				executeReport(reportProps);
			}
			String azureAdAppStatus = accounts.getJSONObject(i).optString("AZURE_AD_APP_STATUS");
			// REST API reports run only for accounts whose Azure AD app status allows them, after
			// the fixed list has been started.
			if(MSRestAPIHandler.restAPIEnabled(azureAdAppStatus)) {
				generateRestAPIReports(accountId);
			}
		}
	}
	
	/**
	 * Runs the immutable id report for users, or the directory sync groups report for any other
	 * object class, then blocks until it is no longer marked running. Errors are logged and not
	 * rethrown.
	 */
	public static void refreshImmutableIds(Long accountId, String objectClass)
	{
		try
		{
			JSONObject reportProps = new JSONObject();
			reportProps.put("O365_ACCOUNT_ID", accountId);
			Long adminUserId = RoleHandler.getDefaultAdminUserId();
			reportProps.put("USER_ID", adminUserId);
			reportProps.put("IS_GRAPH",false);
			// Any class name other than "User", compared without case, selects the groups report.
			Long reportId = objectClass.equalsIgnoreCase("User") ? getReportId("IMMUTABLE_IDS") : getReportId("GROUPS_DIR_SYNC");
			reportProps.put("REPORT_ID", reportId);
			O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId);
			if(credentials!=null) {
				reportProps.put("CREDENTIALS", credentials);
				DataObject dataObject = getReportDetails(reportId);
				Row reportRow = dataObject.getFirstRow("O365Reports");
				String reportName = (String)reportRow.get("REPORT_NAME");
				String listenerClass = (String)reportRow.get("CLASS_NAME");
				reportProps.put("CLASS_NAME", listenerClass);
				reportProps.put("OBJECT_TYPE_DETAILS", reportRow.get("OBJECT_TYPE_DETAILS"));
				reportProps.put("BASE_TABLE_NAME", reportRow.get("BASE_TABLE_NAME"));
				// Saved reports are generated under their parent report name.
				String currentReportName = (Boolean)reportRow.get("IS_SAVED_REPORT") ? (String) reportRow.get("PARENT_REPORT_NAME") : (String) reportRow.get("REPORT_NAME");
				reportProps.put("REPORT_NAME", currentReportName);
				GenerationType generationType = GenerationType.getGenerationType((Integer)reportRow.get("GENERATION_TYPE"));
				reportProps.put("GENERATION_TYPE", generationType);
				// A null id here means the generation row could not be written; it is still passed
				// on to the listener.
				Long generationId = addReportGenerationDetails(reportProps);
				reportProps.put("GENERATION_ID", generationId);
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials);
				reportProps.put("SESSION_INFO",sessionInfo);
				reportProps.put("SESSION_TYPE", O365SessionHandler.SessionType.RESTAPI);
				reportProps.put("OBJECT_CLASS", objectClass);
				// The listener is created by reflection, so CLASS_NAME must name a ReportTask
				// subclass with a public no-argument constructor.
				Class classToInvoke = Class.forName(listenerClass);
				Constructor constructor = classToInvoke.getConstructor();
				ReportTask listener = (ReportTask)constructor.newInstance();
				listener.setGenerationId(generationId);
				listener.setAccountId(accountId);
				listener.setLoginId(adminUserId);
				JSONObject reportJSON = DBUtil.rowToJson(reportRow);
				ReportsJob reportsJob = new ReportsJob(reportJSON.optString("DISPLAY_NAME", null),reportId,adminUserId,accountId,false,generationId,reportName);
				listener.setReportJob(reportsJob);
				listener.init(reportJSON);
				listener.executeTask(reportProps);
				reportsJob.setRunning(true);
				boolean isCompleted = false;
				// The report is registered as running after executeTask returns, and the loop
				// below polls that registration.
				AbstractListener.addRunningReportForUser(adminUserId,accountId,reportId,false,reportsJob.getJobId());
				// Polls every 200 ms with no timeout, so this call waits as long as the report
				// stays registered as running.
				while(!isCompleted) {
					if (!AbstractListener.isReportRunningForUser(adminUserId, accountId, reportId, "_REPORT",
							generationType)) {
						isCompleted = true;
						continue;
					}
					java.lang.Thread.sleep(200);
				}
			} else {
				logger.log(Level.INFO, "Invalid Credentials to refresh immutable Ids");
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}
	
	
}
