/*
 * Runs one report collection on its own thread and writes every record the command returns into
 * one or more registered result tables. A caller hands over the ReportsJob, account and generation
 * ID, then calls init, which builds the DBTable list, column mappings, hash keys and lookup
 * caches. executeTask then stores the run properties, creates the DataHandler and starts the
 * thread. run executes the command with this object as the callback, so each record passes through
 * updateData and processData into a table updater, and completeReport and setErrorMessage settle
 * the outcome. A static registry keyed by user, account and report-plus-run-type tracks which jobs
 * are running across all instances.
 */
package com.calvodex.o365.server.reports.listener;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DataHandlerInterface;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.db.SynchronizedFileToDBUpdater;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.postdbupdation.PostDBUpdation;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one report run. Being a Thread, it can be started only once, so a new
 * instance is needed for every run.
 */
public class AbstractListener extends Thread implements NativeListener, ReportTask, RestAPIDataListener, RestAPILifeCycleListener
{
	/**
	 * Either suffix is appended to a report ID to form a registry key, so the report and graph
	 * runs of one report get separate entries; the IS_GRAPH flag picks which one is used.
	 */
	public static final String RUN_TYPE_REPORT = "_REPORT";
	public static final String RUN_TYPE_GRAPH = "_GRAPH";

	// Three level map keys: USER_ID: ACCOUNT_ID: REPORT_ID_REPORT_TYPE -- , value : jobID
	// REPORT_ID_REPORT_TYPE - Report_ID suffixed with RUN_TYPE_REPORT or RUN_TYPE_GRAPH- ex 4280010_REPORT || 4280010_GRAPH
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Same logger name as logger, but protected so subclasses can log report progress through it.
	 */
	protected static Logger reportLogger = Logger.getLogger("O365Logger");
	/**
	 * Used only by the static log methods, which prefix every message with the calling thread's
	 * ID.
	 */
	private static Logger nativeLogger = Logger.getLogger("NativeLogger");
	/**
	 * Static, so every listener and every static helper reads and writes one registry. Inner maps
	 * are created on first add and are never removed, only emptied key by key, so an empty inner
	 * map means nothing is running for that user and account.
	 */
	private static HashBasedTable<Long, Long, HashMap<String, Long>> runningReportsMap = HashBasedTable.create();

	/**
	 * Most methods use this without a null check, so setReportJob must run before init, run or any
	 * callback.
	 */
	public ReportsJob reportJob = null;
	protected String baseTableName = null;
	protected Long reportId = null;
	/**
	 * Used in each table instance name built by init, written into GENERATION_ID columns and added
	 * to every record that getId hashes, so it must be set before init.
	 */
	protected Long generationId = null;
	protected Long loginId = null;
	protected O365SessionHandler.SessionInfo sessionInfo;
	protected String title = null;
	protected String displayName = null;
	protected DBQueue dbQueue = DBQueue.getInstance();
	protected boolean isStopInvoked = false;
	protected Long accountId = null;
	/**
	 * Maps each lower-cased result table name to its unique-ID attribute names, in
	 * UNIQUE_ID_ATTRIB_INDEX order; getId hashes their values in this order.
	 */
	protected JSONObject uniqueKeys = new JSONObject();
	/**
	 * Parallel to uniqueKeys: position j holds the column data type code of the key at position j
	 * in the same table's array.
	 */
	protected JSONObject uniqueKeysDataType = new JSONObject();
	/**
	 * Starts empty and is replaced by the run properties in executeTask; completeReport and
	 * setErrorMessage read their optional keys from it.
	 */
	protected JSONObject reportProps = new JSONObject();
	protected Boolean isGraph = false;
	protected boolean isUnlimitedLicenseApplicable = false;
	protected O365SessionHandler.SessionType sessionType;

	/**
	 * Set by init; when present it rewrites each incoming record before the record is mapped to
	 * columns.
	 */
	JSONTransformer jsonTransformer = null;
	/**
	 * Built by reflection only when the run properties name a class under POST_DB_UPDATION;
	 * completeReport calls it after the tables are closed.
	 */
	PostDBUpdation postDBUpdation = null;
	/**
	 * Created in executeTask; processData and getId call it to turn a record attribute into the
	 * value stored in the database.
	 */
	public DataHandlerInterface dataHandler;

	/**
	 * One DBTable per result table of the report, built by init and read by processData,
	 * closeUpdaters and completeReport.
	 */
	protected ArrayList<DBTable> tables;
	/**
	 * Lookup data handed to every getDBCustomizedValues call: the account ID, the
	 * domain-name-to-ID map, the initial domain name and the DECODE_IMMUTABLE_ID flag, each filled
	 * only under the conditions in init.
	 */
	private JSONObject cacheDetails = new JSONObject();
	private boolean forceFullSync = false;
	protected String objectTypeDetails;
	/**
	 * Set by init for child reports and MFA details; while true, GENERATION_ID is neither mapped
	 * nor filled, except for the ALL_LISTS / O365SPLists pair.
	 */
	private boolean skipGenIDPopulation = false;
	/**
	 * When true, a hash column whose attribute is already in the record stores that value as it is
	 * instead of a computed SHA-256 ID.
	 */
	protected boolean skipHashIDGeneration = false;
	/**
	 * Chooses SynchronizedFileToDBUpdater over FileToDBUpdater for the file-backed tables that
	 * init creates.
	 */
	protected boolean isMultiThreadCollection = false;

	public void setForceFullSync(boolean forceFullSync)
	{
		// Pushes the flag to the job as well, so this throws if the job has not been set yet.
		reportJob.setFullSync(forceFullSync);
		this.forceFullSync = forceFullSync;
	}

	public boolean isForceFullSync()
	{
		return forceFullSync;
	}

	public O365SessionHandler.SessionType getSessionType()
	{
		return sessionType;
	}

	/**
	 * Set this before init and init creates the synchronized updaters directly. Called after init,
	 * it replaces the updater of every table whose updater is a FileToDBUpdater, and that test
	 * also matches SynchronizedFileToDBUpdater. Tables with an ES updater, or without a file
	 * updater, keep what they have.
	 */
	public void setMultiThreadCollection(boolean isMultiThreadCollection)
	{
		this.isMultiThreadCollection = isMultiThreadCollection;
		if (isMultiThreadCollection && tables != null)
		{
			for (DBTable table : tables)
			{
				if (table.getDbTableUpdater() instanceof FileToDBUpdater)
				{
					table.setDbTableUpdater(new SynchronizedFileToDBUpdater(table));
				}
			}
		}
	}

	/**
	 * Registers the run under the report ID of the request and, when the job belongs to another
	 * report ID, under that one too, with the same job ID. For example, report 5 running inside
	 * the job for report 4280010 adds keys "5_REPORT" and "4280010_REPORT".
	 */
	public static void addRunningReportsForUser(ReportsThreadPool.Report report)
	{
		addRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request
				.getBoolean("IS_GRAPH"), report.reportJob.getJobId());
		if (!report.reportJob.getReportId().equals(report.reportId))
		{
			addRunningReportForUser(report.request.getLong("USER_ID"), report.accountId,
					report.reportJob.getReportId(), report.request.getBoolean("IS_GRAPH"), report.reportJob.getJobId());
		}

	}

	public static void addRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph, Long jobId)
	{
		String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
		addRunningReportForUser(userId, accountId, repId, type, jobId);
	}

	public static void log(Level level, String message)
	{
		nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
	}

	/**
	 * Levels 1 to 4 map to FINE, INFO, WARNING and SEVERE; any other number logs nothing.
	 */
	public static void log(int level, String message)
	{
		if (level == 1)
		{
			nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 2)
		{
			nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 3)
		{
			nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
		else if (level == 4)
		{
			nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
		}
	}

	/**
	 * Sets the generation status.
	 *
	 * @param status the new generation status
	 */
	public static void setGenerationStatus(Long generationId, String status, String errorDetails)
	{
		// Loads the generation row, sets its status, error text and an end time of now, and writes
		// it back. Any exception here is only logged at INFO, so callers get no sign that the
		// write failed.
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"),
					generationId, QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
			sq.setCriteria(c);
			sq.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
			DataObject dobj = CommonUtil.getPersistenceLite().get(sq);

			Row row = dobj.getRow("O365ReportGenerationDetails");
			row.set("STATUS", status);
			row.set("ERROR_DETAILS", errorDetails);
			row.set("GENERATION_END_TIME", System.currentTimeMillis());
			dobj.updateRow(row);
			CommonUtil.getPersistenceLite().update(dobj);

			// The cleanup takes its report, user, account and generation type from the row just
			// updated, so it runs only after the status write succeeded.
			if (ProductHandler.getExecutionPolicy().optBoolean("CLEAN_REPORT_GENERATION_DATA"))
			{
				ReportHandler.cleanReportsGenerationTable(generationId, status, (Long) row.get("REPORT_ID"),
						(Long) row.get("USER_ID"), (Long) row.get("O365_ACCOUNT_ID"),
						(Integer) row.get("GENERATION_TYPE"));
			}

		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Update HDD audit.
	 */
	public static void updateAuditDetails(JSONObject activity, String status)
	{
		try
		{
			// Writes STATUS into the caller's own activity object, so the caller sees the change
			// too.
			activity.put("STATUS", status);
			HDTAuditHandler.updateHDDAudit(activity, false);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public static boolean isReportRunningForUser(Long userId, Long accountId, Long reportId, String runningType,
			ReportHandler.GenerationType generationType)
	{
		// When parallel generation is allowed, only the exact suffix counts, so a graph run and a
		// report run of the same report can both be registered. Otherwise either suffix blocks.
		// With only "42_GRAPH" present, a parallel check for "_REPORT" gives false and a
		// non-parallel check gives true.
		if (generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED)
		{
			return runningReportsMap.contains(userId, accountId)
					&& runningReportsMap.get(userId, accountId).containsKey(reportId + runningType);
		}
		return runningReportsMap.contains(userId, accountId) && (runningReportsMap.get(userId, accountId)
				.containsKey(reportId + RUN_TYPE_REPORT) || runningReportsMap.get(userId, accountId).containsKey(
						reportId + RUN_TYPE_GRAPH));
	}

	public static String getRunningReportString()
	{
		return runningReportsMap.toString();
	}

	public static boolean isReportsRunningForAnyUser(Long accountId, List<Long> reportIds, String runningType,
			ReportHandler.GenerationType generationType)
	{
		// Walks every user row but looks only at the given account, and returns on the first hit;
		// an empty reportIds list gives false.
		for (Long userItr : runningReportsMap.rowKeySet())
		{
			for (Long reportId : reportIds)
			{
				if (isReportRunningForUser(userItr, accountId, reportId, runningType, generationType))
				{
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isReportsRunningForAnyUser(Long accountId, HashSet<Long> reportIds, String runningType,
			ReportHandler.GenerationType generationType)
	{
		// Same scan as the List overload, for callers that hold a HashSet.
		for (Long userItr : runningReportsMap.rowKeySet())
		{
			for (Long reportId : reportIds)
			{
				if (isReportRunningForUser(userItr, accountId, reportId, runningType, generationType))
				{
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isReportRunningForAnyUser(Long accountId, Long reportId, String runningType,
			ReportHandler.GenerationType generationType)
	{
		// Single-report form of the scan: true as soon as any user has the report registered for
		// this account.
		for (Long userItr : runningReportsMap.rowKeySet())
		{
			if (isReportRunningForUser(userItr, accountId, reportId, runningType, generationType))
			{
				return true;
			}
		}

		return false;
	}

	public static Long getJobIDForRunningReport(Long accountId, HashSet<Long> reportIds, String runningType,
			ReportHandler.GenerationType generationType)
	{
		// Returns the job ID of the first match, in the iteration order of the users and the set,
		// or null when nothing matches.
		for (Long userItr : runningReportsMap.rowKeySet())
		{
			for (Long reportId : reportIds)
			{
				if (isReportRunningForUser(userItr, accountId, reportId, runningType, generationType))
				{
					if (generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED)
					{
						return runningReportsMap.get(userItr, accountId).get(reportId + runningType);
					}
					else
					//No distinction of graph vs non graph if execution is not parallel.
					{
						//Check which job id from either of reportId_REPORT or reportId_GRAPH is valid map value
						//and return the job id.
						Long jobId = runningReportsMap.get(userItr, accountId).get(reportId + RUN_TYPE_REPORT);
						// In the non-parallel case the _REPORT entry wins over the _GRAPH entry
						// when both are present.
						if (jobId != null)
						{
							return jobId;
						}
						return runningReportsMap.get(userItr, accountId).get(reportId + RUN_TYPE_GRAPH);
					}
				}
			}
		}
		return null;
	}

	public static void removeRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType)
	{
		if (!runningReportsMap.contains(userId, accountId))
		{
			return;
		}

		// Removes only the one key and leaves the inner map in place even when it becomes empty; a
		// missing key changes nothing.
		runningReportsMap.get(userId, accountId).remove(reportId + runningType);
	}

	public static void addRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType, Long jobId)
	{
		if (!runningReportsMap.contains(userId, accountId))
		{
			runningReportsMap.put(userId, accountId, new HashMap<String, Long>());
		}

		// Registering a key that already exists replaces its job ID with the new one.
		runningReportsMap.get(userId, accountId).put(reportId + runningType, jobId);
	}

	public static boolean isReportsRunningForAccount(Long accountId)
	{
		boolean result = false;
		for (Long userItr : runningReportsMap.rowKeySet())
		{

			// Empty inner maps left behind by removals count as not running, hence the isEmpty
			// check next to the null check.
			if (runningReportsMap.get(userItr, accountId) != null && !runningReportsMap.get(userItr, accountId).isEmpty())
			{
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void executeTask(JSONObject prop)
	{
		try
		{
			// Everything from here to start() sits in one try, so a missing required key such as
			// IS_GRAPH means the thread is never started and the job is never completed; only a
			// log entry remains.
			reportProps = prop;
			accountId = prop.getLong("O365_ACCOUNT_ID");
			reportId = prop.getLong("REPORT_ID");
			if(prop.has("SESSION_INFO")) {
				// The session objects are carried inside the JSON as Java objects and cast back
				// here; both stay null when absent.
				sessionInfo = (O365SessionHandler.SessionInfo) prop.get("SESSION_INFO");
			}
			if(prop.has("SESSION_TYPE")) {
				sessionType = (O365SessionHandler.SessionType) prop.get("SESSION_TYPE");
			}
			isGraph = prop.getBoolean("IS_GRAPH");
			setPostDBUpdation();

			// The name includes title, which is set by init, so calling init first gives a
			// readable thread name.
			setName("RId : " + reportId + " :" + title + " SId :" + sessionInfo);

			reportLogger.log(Level.INFO,
					"Collecting data for report-" + title + " REPORT_ID:" + reportId + " , ACCOUNT_ID: " + accountId);

			// The handler runs in ES mode only when the run properties name a result index and ES
			// is enabled for the product.
			dataHandler = new DataHandler(accountId,
					prop.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled);
			// From here run() continues on the new thread, and this call returns at once.
			start();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public void init(JSONObject reportDetails)
	{
		try
		{
			JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
			// A full sync is forced by the report flag, the execution policy, or a current
			// generation type of 1. This is the first statement of the try, so without a job the
			// exception skips the rest of init and no tables are built.
			setForceFullSync(
					reportDetails.optBoolean("FORCE_FULL_SYNC") || executionPolicy.optBoolean("INITIATE_FULL_SYNC")
							|| reportDetails.optInt("CURRENT_GENERATION_TYPE") == 1);

			baseTableName = reportDetails.optString("BASE_TABLE_NAME", null);
			reportId = reportDetails.getLong("REPORT_ID");
			title = reportDetails.optString("REPORT_NAME", null);
			displayName = reportDetails.optString("ACTUAL_REPORT_DISPLAY_NAME", null);
			objectTypeDetails = reportDetails.optString("OBJECT_TYPE_DETAILS", null);
			jsonTransformer = ReportHandler.getJSONTransformer(reportId, true);
			JSONArray tableDetails = AttributeHandler.getTableDetails(reportId, false);
			boolean domainColFound = false;
			HashMap<String, Hashtable> attributesMap = new HashMap<>();
			// One try covers the whole first pass, so a failure on one table stops loading keys
			// and attributes for the tables after it, while init goes on with the domain and table
			// setup.
			try
			{
				// Names the column of O365AttributeDetails that holds attribute names. It defaults
				// to ATTRIB_NAME, and the value is read back from the result set, so it has to be
				// one of the selected columns.
				String attribColumnName = reportDetails.optString("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
				for (int i = 0; i < tableDetails.length(); i++)
				{
					JSONObject tableDetail = tableDetails.getJSONObject(i);
					String tableName = tableDetail.optString("RESULT_TABLE_NAME", null).toLowerCase();
					String keyCol = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ?
							tableDetail.optString("OBJECT_IDENTIFIER_COLUMN_NAME", null) : 
							reportDetails.optString("OBJECT_IDENTIFIER_COLUMN_NAME", null);

					JSONArray tableUniqueKeys = new JSONArray();
					JSONArray tableUniqueKeysDataType = new JSONArray();
					DataSet ds = null;
					Connection conn = null;
					try
					{
						SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
						query.addJoin(new Join(Table.getTable("O365ReportColumnDetails"),
								Table.getTable("O365AttributeDetails"), new String[] { "ATTRIB_ID" },
								new String[] { "ATTRIB_ID" }, Join.INNER_JOIN));
						// The finished filter is: this report, AND ((this table AND unique-ID
						// attribute) OR attribute name equals the report's
						// OBJECT_IDENTIFIER_ATTRIB_NAME), AND a non-null name in either name
						// column. The OR branch is not limited to this table.
						Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId,
								QueryConstants.EQUAL);
						Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
								tableName, QueryConstants.EQUAL, false);
						crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"),
								true, QueryConstants.EQUAL));
						crit1 = crit1.or(new Criteria(Column.getColumn("O365AttributeDetails", attribColumnName),
								reportDetails.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null), QueryConstants.EQUAL));
						crit = crit.and(crit1);
						Criteria attribCrit = new Criteria(Column.getColumn("O365AttributeDetails", attribColumnName),
								null, QueryConstants.NOT_EQUAL);
						attribCrit = attribCrit.or(new Criteria(
								Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"), null, QueryConstants.NOT_EQUAL));
						crit = crit.and(attribCrit);
						query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
						query.addSelectColumn(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"));
						query.addSelectColumn(
								Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
						query.addSelectColumn(
								Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"));
						// Ascending UNIQUE_ID_ATTRIB_INDEX fixes the order of key values in the
						// hash input, so changing the index order changes every generated ID.
						query.addSortColumn(new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true));
						query.setCriteria(crit);

						RelationalAPI relationalAPI = RelationalAPI.getInstance();
						conn = relationalAPI.getConnection();
						ds = relationalAPI.executeQuery(query, conn);

						while (ds.next())
						{
							// Falls back to ATTRIB_NAME when the chosen name column is null for a
							// row, which the NOT_EQUAL filter above allows.
							String attribName = ds.getValue(attribColumnName) != null
									? ds.getAsString(attribColumnName)
									: ds.getAsString("ATTRIB_NAME");
							Long type = ds.getAsLong("COLUMN_DATA_TYPE");
							if (ds.getAsBoolean("IS_UNIQUE_ID_ATTRIB"))
							{
								tableUniqueKeys.put(attribName);
								tableUniqueKeysDataType.put(type);
							}
							// A row matched only as the identifier attribute contributes no hash
							// key; when it is this table's identifier attribute, its data type is
							// written into the table detail.
							if(tableDetail.has("OBJECT_IDENTIFIER_ATTRIB_NAME") && 
									attribName.equals(tableDetail.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null))) {
								tableDetail.put("OBJECT_IDENTIFIER_ATTRIB_TYPE", ColumnDataType.getColumnDataType(type));
							}
						}
					}
					catch (Exception e)
					{
						logger.log(Level.INFO, e.getMessage(), e);
					}
					finally
					{
						// Closing in finally releases the connection even when the query fails; in
						// that case this table's key arrays stay empty.
						DBUtil.safeClose(conn, ds);
					}
					// Stored lower-cased because getId looks the arrays up by the lower-cased
					// DBTable name.
					uniqueKeys.put(tableName.toLowerCase(), tableUniqueKeys);
					uniqueKeysDataType.put(tableName.toLowerCase(), tableUniqueKeysDataType);

					attributesMap.put(tableName.toLowerCase(),
							AttributeHandler.getTableAttributes(reportId, tableName, attribColumnName));

					JSONArray columnDetails = AttributeHandler.getTableColumns(tableName, reportId, false, null);
					JSONObject columnMap = new JSONObject();

					for (int j = 0; j < columnDetails.length(); j++)
					{
						JSONObject columnObj = columnDetails.getJSONObject(j);
						String columnName = columnObj.optString("COLUMN_NAME", null);
						ColumnDataType columnDataType = ColumnDataType
								.getColumnDataType(columnObj.getLong("COLUMN_TYPE"));
						// For an IMMUTABLE_ID column, when an integration handler class is
						// configured, its static isDecodeImmutableId(Long, String) is called
						// reflectively with the account ID and object type. The result goes into
						// cacheDetails; with no handler configured, the key is never set.
						if(columnName.equalsIgnoreCase("IMMUTABLE_ID")) {
							String extDBCustomValueHandlerClassname = ProductHandler.getIntegrationParam("DB_CUSTOMIZED_VALUE_HANDLER", null);
							if(StringUtils.isNotBlank(extDBCustomValueHandlerClassname)) {
								Class<?> extHDTDBCustomValueHandlerClass = Class.forName(extDBCustomValueHandlerClassname);
								Class<?>[] argTypes = new Class[] {Long.class, String.class};
								Method extDBCustomValueHandlerMethod = extHDTDBCustomValueHandlerClass.getMethod("isDecodeImmutableId",argTypes);
								if(extDBCustomValueHandlerMethod != null) {
									Boolean decodeImmutableId = (Boolean) extDBCustomValueHandlerMethod.invoke(null, accountId, reportDetails.optString("OBJECT_TYPE",null));
									cacheDetails.put("DECODE_IMMUTABLE_ID", decodeImmutableId);
								}
								else {
									cacheDetails.put("DECODE_IMMUTABLE_ID", false);
								}
							}
						}
						// Any domain-ID column in any table switches on the domain lookup below.
						if (ColumnDataType.O365_DOMAIN_ID.equals(columnDataType)
								|| ColumnDataType.O365_DOMAIN_ID_DOMAIN.equals(columnDataType))
						{
							domainColFound = true;
						}
						columnMap.put(columnName, columnObj);
					}
				}
			}
			catch (Exception e)
			{

				logger.log(Level.INFO, e.getMessage(), e);
			}

			String parentReportName = reportDetails.optString("PARENT_REPORT_NAME");

			// Domains are loaded when a domain column was found or the report, or its parent, is
			// one of the license reports.
			if (domainColFound || title.equalsIgnoreCase("LICENSE_DETAILS")
					|| title.equalsIgnoreCase("SOON_TO_EXPIRE_LICENSES")
					|| parentReportName.equalsIgnoreCase("LICENSE_DETAILS")
					|| parentReportName.equalsIgnoreCase("SOON_TO_EXPIRE_LICENSES")
					|| title.equalsIgnoreCase("LICENSES_VS_USERS"))
			{
				Criteria crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId,
						QueryConstants.EQUAL);
				JSONObject domains = new JSONObject();
				try
				{
					DataObject obj = CommonUtil.getPersistenceLite().get("O365Domains", crit);
					if (!obj.isEmpty())
					{
						Iterator itr = obj.getRows("O365Domains");
						while (itr.hasNext())
						{
							Row row = (Row) itr.next();
							// Domain names are lower-cased as keys, mapping to their IDs; if
							// several rows are flagged initial, the last one read is kept.
							domains.put(((String) row.get("DOMAIN_NAME")).toLowerCase(), row.get("O365_DOMAIN_ID"));
							if (row.get("IS_INITIAL") != null && (Boolean) row.get("IS_INITIAL"))
							{
								cacheDetails.put("INITIAL_DOMAIN_NAME", (String) row.get("DOMAIN_NAME"));
							}
						}
					}
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, e.getMessage(), e);
				}
				cacheDetails.put("O365_DOMAINS", domains);
			}
			cacheDetails.put("O365_ACCOUNT_ID", accountId);

			try
			{
				for (int i = 0; i < tableDetails.length(); i++)
				{
					JSONObject tableDetail = tableDetails.getJSONObject(i);
					String tableName = tableDetail.optString("RESULT_TABLE_NAME", null).toLowerCase();
					// Creates any missing result table before the second pass registers it with
					// the queue.
					DBUtil.createTableIfMissing(tableName);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
			}
			try
			{
				// Unlimited-license handling applies only when the user license count is -1 and
				// the account's LICENSE_MANAGED parameter is "false", which is also its default.
				isUnlimitedLicenseApplicable = (LicenseHandler.getUserLicenseCount() == -1)
						&& ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false")
								.equals("false");
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
			}

			// Child reports and MFA details do not populate GENERATION_ID
			try
			{
				List<Long> reports = new ArrayList<>();
				reports.add(reportId);
				// A non-null parent means this is a child report.
				if (ReportHandler.getParentReport(reports) != null || "USER_MFA_DETAILS".equalsIgnoreCase(objectTypeDetails))
				{
					skipGenIDPopulation = true;
				}
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
			}

			tables = new ArrayList<DBTable>();
			for (int tableIdx = 0; tableIdx < tableDetails.length(); tableIdx++)
			{
				JSONObject tableDetail = tableDetails.getJSONObject(tableIdx);
				boolean isESReport = tableDetail.optString("RESULT_TABLE_INDEX_NAME", null) != null
						&& ProductHandler.isESEnabled;
				String tableName = tableDetail.optString("RESULT_TABLE_NAME", null).toLowerCase();
				// The ALL_LISTS report writing O365SPLists keeps its generation IDs even when the
				// skip flag is set.
				boolean needGenerationIdPopulation = "ALL_LISTS".equalsIgnoreCase(title)
						&& "O365SPLists".equalsIgnoreCase(tableName);

				// For example, report 4280010, account 7, table o365users and generation 99 give
				// "4280010_7_o365users_REPORT_99"; the name is also stored on the table detail.
				String instance = reportId + "_" + accountId + "_" + tableName + "_REPORT_" + generationId;
				tableDetail.put("TABLE_INSTANCE", instance);
				DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);

				if (isESReport)
				{
					ESDataUpdater esDataUpdater = new ESDataUpdater();

					// ES tables get two extra schema columns and an ESDataUpdater that writes to
					// the named index instead of the database.
					dbTable.updateSchema("BH_MINUTE_OF_DAY", true);
					dbTable.updateSchema("BH_DAY_OF_WEEK", true);
					dbTable.setDbTableUpdater(esDataUpdater);
					dbTable.setTableIndexName(tableDetail.optString("RESULT_TABLE_INDEX_NAME", null));
				}
				else
				{
					// When the duplicate-handling rule applies, no FileToDBUpdater is attached
					// here; the table keeps the updater registration gave it and carries the
					// handling properties set by duplicateHandlingRequired.
					boolean duplicateHandlingReq = duplicateHandlingRequired(dbTable);
					if(duplicateHandlingReq) {
						reportLogger.info("duplicateHandlingRequired -> "+duplicateHandlingReq);
					}
					else {
						dbTable.setProperty("REPORT_ID", reportId);
						dbTable.setProperty("O365_ACCOUNT_ID", accountId);
						FileToDBUpdater fileToDBUpdater = isMultiThreadCollection ?
								new SynchronizedFileToDBUpdater(dbTable) : new FileToDBUpdater(dbTable);
						dbTable.setDbTableUpdater(fileToDBUpdater);
					}
				}

				JSONArray columnDetails = AttributeHandler.getTableColumns(tableName, reportId, false, null);
				List<DBTable.DBTableColumn> columns = new ArrayList<DBTable.DBTableColumn>();
				Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
				Hashtable attributeMap = attributesMap.get(tableName);
				// Maps only columns that exist in the registered table, each once, in the order of
				// the column details: each gets its type, a hashing flag if it is a unique-ID
				// column, the attribute name from the first pass and an optional property.
				for (int j = 0; j < columnDetails.length(); j++)
				{
					JSONObject columnObj = columnDetails.getJSONObject(j);
					ColumnDataType columnDataType = ColumnDataType
							.getColumnDataType(columnObj.getLong("COLUMN_TYPE"));
					String columnName = columnObj.optString("COLUMN_NAME", null);
					DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
					if (dbTableColumn == null || columns.contains(dbTableColumn))
					{
						continue;
					}

					columns.add(dbTableColumn);
					dbTable.setColumnType(columnName, columnDataType);
					if (columnObj.getBoolean("IS_UNIQUE_ID_ATTRIB"))
					{
						dbTableColumn.setUseForHashing(true);
					}
					dbTableColumn.setAttribute((String) attributeMap.get(columnName));
					if(columnObj.has("COLUMN_PROPERTY")) {
						dbTableColumn.setProperty(columnObj.getInt("COLUMN_PROPERTY"));
					}
				}

				// GENERATION_ID is appended automatically unless the column details already mapped
				// it or the skip flag rules it out.
				DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get("GENERATION_ID");
				if (dbTableColumn != null && !columns.contains(dbTableColumn))
				{
					if(!skipGenIDPopulation || needGenerationIdPopulation) {
						dbTable.setColumnType("GENERATION_ID", ColumnDataType.GENERATION_ID);
						columns.add(dbTableColumn);
					}
				}

				// O365_ACCOUNT_ID is always typed as the account column, even when mapped from the
				// details, so processData fills it from the listener's accountId rather than from
				// the record.
				dbTableColumn = dbTableColumnsMap.get("O365_ACCOUNT_ID");
				if (dbTableColumn != null)
				{
					if (!columns.contains(dbTableColumn))
					{
						columns.add(dbTableColumn);
					}
					dbTable.setColumnType("O365_ACCOUNT_ID", ColumnDataType.O365_ACCOUNT_ID);
					dbTableColumn.setAttribute("O365_ACCOUNT_ID");
				}
				// Under unlimited licensing, the user and mailbox tables get a MANAGED column that
				// processData sets to true on every row.
				if (isUnlimitedLicenseApplicable && (tableName.equalsIgnoreCase("O365Users")
						|| tableName.equalsIgnoreCase("O365Mailboxes")))
				{
					dbTableColumn = dbTableColumnsMap.get("MANAGED");
					if (dbTableColumn != null && !columns.contains(dbTableColumn))
					{
						dbTable.setColumnType("MANAGED", ColumnDataType.MANAGED);
						columns.add(dbTableColumn);
					}
				}

				// processData fills only these updating columns; every other column of the table
				// receives the DBTable.EMPTY marker.
				dbTable.setUpdatingColumn(columns);
				tables.add(dbTable);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public void updateData(Object data)
	{
		try
		{
			// The native path delivers a Hashtable; anything else fails the cast and is only
			// logged.
			updateData(new JSONObject((Hashtable) data));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public void updateData(JSONObject data)
	{
		try
		{
			// The account ID is injected before transforming so transformers and column mappings
			// can read it. A transformer failure is logged and the untransformed record is still
			// processed.
			data.put("O365_ACCOUNT_ID", accountId);
			try
			{
				if (jsonTransformer != null)
				{
					jsonTransformer.transformInOld(data);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "", e);
			}
			processData(data);
			// The job count grows for every record that reaches this line, including records for
			// which processData skipped every table.
			reportJob.increaseCount();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public boolean isStopped()
	{
		return reportJob.isStopped();
	}

	/**
	 * No-op REST callbacks; the REST variant returns false and stores nothing.
	 */
	@Override
	public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception
	{

	}

	@Override
	public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception
	{
		return false;
	}

	private boolean isHashColumn(ColumnDataType columnDataType)
	{
		return columnDataType == ColumnDataType.HASH_ID;
	}

	protected ArrayList<DBTable> getTables() {
		return tables;
	}
	
	public void processData(JSONObject dataObject)
	{
		try
		{
			// Each table gets its own value array per record, indexed by each column's index. A
			// skip for one table abandons only that table's row, and the other tables still
			// receive theirs.
			for (int i = 0; i < tables.size(); i++)
			{
				DBTable dbTable = tables.get(i);
				Object values[] = new Object[dbTable.getColumns().size()];
				boolean skip = false;
				String tableName = dbTable.getTableName();
				boolean needGenerationIdPopulation = "ALL_LISTS".equalsIgnoreCase(title)
						&& "O365SPLists".equalsIgnoreCase(tableName);
				List<DBTable.DBTableColumn> dbTableColumns = dbTable.getDbTableColumns();
				List<DBTable.DBTableColumn> dbTableUpdatingColumns = dbTable.getUpdatingColumns();
				for (int j = 0; j < dbTableColumns.size(); j++)
				{
					DBTable.DBTableColumn dbTableColumn = dbTableColumns.get(j);
					// Columns outside the updating list get DBTable.EMPTY, not null.
					if (dbTableUpdatingColumns.contains(dbTableColumn))
					{
						ColumnDataType columnDataType = dbTableColumn.getColumnDataType();
						String columnName = dbTableColumn.getName();
						String attributeName = dbTableColumn.getAttribute();
						// A value is taken from the record only for a non-hash column whose
						// attribute the record carries; hash columns and absent attributes go to
						// the else branch below.
						if (!isHashColumn(columnDataType) && dataObject.has(attributeName))
						{
							Object dbValue = dataHandler.getDBCustomizedValues(attributeName, columnDataType, dataObject, cacheDetails);
							dbValue = dbTable.trimValue(columnName, dbValue, columnDataType);
							if (dbValue == null || dbValue.toString().length() == 0)
							{
								// An empty value in a hashing column of a nullable ID, nchar or
								// ACCOUNT_SKU_1 type drops this table's row, since its ID could
								// not be built reliably; the break leaves the rest of the array
								// unfilled.
								if (dbTableColumn.useForHashing()
										&& (       columnDataType == ColumnDataType.OBJECT_ID_NULLABLE
												|| columnDataType == ColumnDataType.NCHAR_NULLABLE
												|| columnDataType == ColumnDataType.ACCOUNT_SKU_1)
										)
								{
									skip = true;
									break;
								}
							}
							if (dbValue == null || dbValue.toString().length() == 0)
							{
								// Type code 2502, the mailbox-size table and the three group
								// activity-time columns are exempt here, so for them the slot is
								// simply not assigned.
								if (columnDataType.getColumnDataType() != 2502L
										&& !tableName.equalsIgnoreCase("O365MailboxSize")
										&& !(tableName.equalsIgnoreCase("O365Groups")
												&& (columnName.equalsIgnoreCase("LAST_ACTIVITY_TIME")
														|| columnName.equalsIgnoreCase("LAST_SEND_TIME")
														|| columnName.equalsIgnoreCase("LAST_RECEIVED_TIME"))))
								{
									values[dbTableColumn.index] = null;
								}
							}
							else
							{
								if (tableName.equalsIgnoreCase("O365MailboxSize"))
								{
									// For the mailbox-size table, a value is kept if its column is
									// one of the three named ones, or if it is neither an empty
									// String nor a Long zero. For example, 0L in
									// DAYS_SINCE_LAST_LOGON is stored, while 0L in any other
									// column leaves the slot unassigned.
									if (columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED")
											|| columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")
											|| ((!(dbValue instanceof String) || !dbValue.toString().isEmpty())
													&& (!(dbValue instanceof Long) || !dbValue.equals(0L)))
											|| columnName.equalsIgnoreCase("PERCENTAGE_QUOTA_USED"))
									{
										values[dbTableColumn.index] = dbValue;
									}
								}
								else
								{
									values[dbTableColumn.index] = dbValue;
								}
							}
						}
						else
						{
							if (isHashColumn(columnDataType))
							{
								// A hash column takes the record's own value when
								// skipHashIDGeneration is set and the attribute is present;
								// otherwise getId computes it from the table's unique keys.
								values[dbTableColumn.index] = (skipHashIDGeneration && dataObject.has(attributeName)) ?
										dataObject.opt(attributeName) : 
											getId(dataObject, dbTable.getTableName(), dbTable.getPkColumn());
							}
							else if (columnDataType == ColumnDataType.O365_ACCOUNT_ID)
							{
								values[dbTableColumn.index] = accountId;
							}
							else if (columnDataType == ColumnDataType.GENERATION_ID)
							{
								if(!skipGenIDPopulation || needGenerationIdPopulation) {
									values[dbTableColumn.index] = generationId;
								}
							}
							else if (dbTableColumn.useForHashing()
									&& (columnDataType == ColumnDataType.OBJECT_ID_NULLABLE
											|| columnDataType == ColumnDataType.NCHAR_NULLABLE))
							{
								skip = true;
								break;
							}
							else if (columnDataType == ColumnDataType.MANAGED)
							{
								values[dbTableColumn.index] = true;
							}
						}
					}
					else
					{
						values[dbTableColumn.index] = DBTable.EMPTY;
					}
				}
				if (!skip)
				{
					// The primary-key slot doubles as the row key handed to the updater, so a null
					// ID there still produces a row with a null key.
					Object guid = values[dbTable.getPkDBColumn().index];
					DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
					dbTable.addRowDBUpdater(dbTableRow, guid);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception abandons the remaining tables for this record and is logged with the
			// report ID.
			logger.log(Level.INFO, "Report id -> " + reportId + ":", e);
		}
	}

	/**
	 * Builds the row ID as the SHA-256 hex of this table's unique-key values joined in order. With
	 * keys ["Id", "o365accountid"], Id "abc" and account 7, the input is "abc7". A missing value
	 * is appended as the text "null"; any exception yields null.
	 */
	protected String getId(JSONObject data, String baseTable, String keyColumn)
	{
		String id = null;
		try
		{
			JSONArray tableUniqueKeys = uniqueKeys.getJSONArray(baseTable.toLowerCase());
			JSONArray tableUniqueKeyDataType = uniqueKeysDataType.getJSONArray(baseTable.toLowerCase());
			StringBuilder sb = new StringBuilder();
			// Writes account and generation IDs into the caller's record under these names so they
			// can be used as unique keys.
			data.put("o365accountid", accountId);
			data.put("GenerationId", generationId);
			for (int j = 0; j < tableUniqueKeys.length(); j++)
			{
				String uniqueKey = tableUniqueKeys.optString(j, null);
				String value = data.optString(uniqueKey, null);
				ColumnDataType columnDataType = ColumnDataType.getColumnDataType(tableUniqueKeyDataType.getLong(j));
				// SKU and license-path keys are converted through the data handler first, so the
				// hash uses the stored form rather than the raw attribute.
				if((value != null) &&
						(ColumnDataType.ACCOUNT_SKU   == columnDataType ||
						 ColumnDataType.ACCOUNT_SKU_1 == columnDataType ||
						 ColumnDataType.LICENSE_ASSIGNMENT_PATH_ID == columnDataType)) {
					Object customValue = dataHandler.getDBCustomizedValues(uniqueKey, columnDataType, data, cacheDetails);
					value = (customValue == null) ? null : customValue.toString();
				}
				// A missing DATE key makes the whole ID null, so no hash is produced for the row.
				if (uniqueKey.equalsIgnoreCase("DATE") && (value == null || value.equalsIgnoreCase("")))
				{
					return null;
				}
				// A missing Site Type defaults to "OneDrive", both in the hash input and in the
				// record itself.
				if (uniqueKey.equalsIgnoreCase("Site Type") && (value == null || value.equalsIgnoreCase("")))
				{
					value = "OneDrive";
					data.put(uniqueKey, value);
				}
				sb.append(value);
			}
			id = DigestUtils.sha256Hex(sb.toString());
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "AbstractListenr::getId()", e);
		}
		return id;
	}

	@Override
	public Long getGenerationId()
	{
		return generationId;
	}

	@Override
	public void setGenerationId(Long id)
	{
		generationId = id;
	}

	public String getErrorMessage()
	{
		return null;
	}

	@Override
	public Long getAccountId()
	{
		return accountId;
	}

	@Override
	public void setAccountId(Long id)
	{
		accountId = id;
	}

	@Override
	public void setLoginId(Long id)
	{
		loginId = id;
	}

	/**
	 * Does nothing before init. File updaters are closed, and any error marks the generation and
	 * the job as failed. Other updaters are flushed through the queue. Every table instance is
	 * then deregistered.
	 */
	public void closeUpdaters()
	{
		if (tables != null)
		{
			for (int i = 0; i < tables.size(); i++)
			{
				DBTable dbTable = tables.get(i);
				if (dbTable.getDbTableUpdater() instanceof FileToDBUpdater)
				{
					FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) dbTable.dbTableUpdater;
					fileToDBUpdater.close();
					if (fileToDBUpdater.isError())
					{
						String error = fileToDBUpdater.getCustomErrorMessage();
						setGenerationStatus(generationId, "FAILURE", error);
						reportJob.setError(error, true);
					}
				}
				else
				{
					dbQueue.updateTable(dbTable);
				}
				dbQueue.deRegisterTableWithInstance(dbTable.getInstanceId());
			}
		}
	}

	/** A run that throws before its job completed marks the generation and the job failed, and completes the job. */
	protected void failJob(Exception e)
	{
		// An already completed job keeps the status it was given.
		if (!reportJob.isCompleted())
		{
			setGenerationStatus(generationId, "FAILURE", e.getMessage());
			reportJob.setError(e.getMessage(), true);
			reportJob.completeJob();
		}
	}

	public void completeReport()
	{
		// Closing first means all rows are written and any updater error is on the job before the
		// post-update step checks isHasError.
		closeUpdaters();
		if (reportJob != null)
		{
			try
			{
				String postDBupdationError = null;
				// The error check runs once, before the post-update step, so graph caches are
				// invalidated even when that step fails.
				if (!reportJob.isHasError())
				{
					if (postDBUpdation != null)
					{
						try
						{
							reportLogger.info("Post db updation is taking place for the report " + title
									+ " for the account " + accountId);
							postDBUpdation.update();
							reportLogger.info("Post db updation is completed for the report " + title
									+ " for the account " + accountId);
						}
						catch (Exception e)
						{
							postDBupdationError = "o365.reports.error.exception_during_post_db_updation";
							setGenerationStatus(generationId, "FAILURE", postDBupdationError);
							reportJob.setError(postDBupdationError, true);
						}
					}
					DashboardHandler.invalidateReportGraphCaches(reportJob.getAccountId(), reportJob.getReportId());
				}
				reportJob.setGenId(generationId);
				// For ES runs, pending documents are flushed and awaited, then the ES-backed
				// indices are refreshed so the new data can be searched.
				if (ProductHandler.isESEnabled && reportProps.has("RESULT_TABLE_INDEX_NAME"))
				{
					ESHandler.flushDefaultIndexer();
					ESStartupHandler.esIndexer.waitForCompletion();
					for (DBTable table : tables)
					{
						if (table.dbTableUpdater instanceof ESDataUpdater)
						{
							ESStartupHandler.esIndexer.refreshIndices(new String[] { table.getTableIndexName() });
						}
					}
				}

				// For the mailbox base table outside the integrated product, the RMP tables are
				// filled on a separate executor with this run's generation ID, so this method does
				// not wait for it.
				if(!ProductHandler.isIntegratedProduct
						&& baseTableName.equalsIgnoreCase("o365mailboxes"))
				{
					RMPIntegrationHandler handler = RMPIntegrationHandler.getInstance();
					handler.getExecutorService()
							.execute(() -> RMPIntegrationHandler.populateRMPTables(getAccountId(),reportJob.getGenId()));
				}
			}
			catch (Exception e)
			{
				// Any failure in this block is logged only at FINE and does not change the job
				// status.
				log(Level.FINE, "Exception in completeReport ::" + e.getMessage());
			}
		}
	}

	@Override
	public void stopReport()
	{
		isStopInvoked = true;
		reportJob.stopJob();
	}

	@Override
	public void setErrorMessage(Long generationId, JSONObject error)
	{
		try
		{
			String errorDetails = null;
			String status;
			// The status follows a fixed precedence: a native error gives FAILURE with a JSON job
			// message of ERROR and REPORT_NAME; a stop gives STOPPED; an error already on the job
			// gives null, keeping the stored status; otherwise SUCCESS.
			if (error != null)
			{
				status = "FAILURE";
				errorDetails = error.optString("NATIVE_ERROR_MESSAGE", null);
				String jobMessage = new JSONObject().put("ERROR", errorDetails)
						.put("REPORT_NAME", reportJob.getName()).toString();
				reportJob.setError(jobMessage, true);
			}
			else if (isStopped())
			{
				status = "STOPPED";
				reportJob.setError(status, true);
			}
			else if (reportJob.isHasError())
			{
				status = null;
			}
			else
			{
				status = "SUCCESS";
				try
				{
					// Under unlimited licensing, virtual tenant users are refreshed. Otherwise, a
					// license-managed account with a license code other than "F" refreshes them
					// too, and all remaining cases manage all users.
					if (title.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") || title.equalsIgnoreCase("O365_MAILBOX_PROXY_REPORT"))
					{
						if (!isUnlimitedLicenseApplicable)
						{
							if(!ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false")){
								LicenseManager.getInstance();
								if(!LicenseManager.licenseCode.equalsIgnoreCase("F")) {
									VirtualTenantsHandler.updateVTenantUsers(accountId);
								}else {
									ManageLicenseHandler.manageAllUsers(accountId);
								}
							}else
							{
								ManageLicenseHandler.manageAllUsers(accountId);
							}
						}
						else
						{
							VirtualTenantsHandler.updateVTenantUsers(accountId);
						}
					}
					else if(title.equalsIgnoreCase("O365_GROUP_MEMBERS_PROXY_REPORT")){
						VirtualTenantsHandler.updateVTenantUsers(accountId);
					} else if (FeatureUtil.isVTV2FeatureEnabled()) {
						if (title.equalsIgnoreCase("O365_ALL_GROUPS_PROXY_REPORT") || title.equalsIgnoreCase("ALL_GROUPS") || title.equalsIgnoreCase("DYNAMIC_DISTRIBUTION_GROUPS")) {
							VirtualTenantsHandler.updateVTenantObjects(accountId, "GROUPS");
						} else if (title.equalsIgnoreCase("O365_GROUP_MEMBERS_PROXY_REPORT")) {
							VirtualTenantsHandler.updateVTenantObjects(accountId, "USERS");
						} else if (title.equalsIgnoreCase("O365_ALL_CONTACTS_PROXY_REPORT") || title.equalsIgnoreCase("MAIL_CONTACTS")) {
							VirtualTenantsHandler.updateVTenantObjects(accountId, "CONTACTS");
						} else if (title.equalsIgnoreCase("ALL_TEAMS")) {
							VirtualTenantsHandler.updateVTenantObjects(accountId, "TEAMS");
						} else if (title.equalsIgnoreCase("SP_SITE_COLLECTION")) {
							VirtualTenantsHandler.updateVTenantObjects(accountId, "SHAREPOINT_SITES");
						}
					} else {
						if (title.equalsIgnoreCase("O365_ALL_GROUPS_PROXY_REPORT") || title.equalsIgnoreCase("ALL_GROUPS") || title.equalsIgnoreCase("DYNAMIC_DISTRIBUTION_GROUPS"))
						{
							if (!isUnlimitedLicenseApplicable)
							{
								if(!ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false")){
									LicenseManager.getInstance();
									if(!LicenseManager.licenseCode.equalsIgnoreCase("F")) {
										VirtualTenantsHandler.updateVTenantUsers(accountId);
									}else {
										ManageLicenseHandler.manageAllUsers(accountId);
									}
								}else
								{
									ManageLicenseHandler.manageAllUsers(accountId);
								}
							}
							else
							{
								VirtualTenantsHandler.updateVTenantUsers(accountId);
							}
						}
					}
					if (title.equalsIgnoreCase("O365_MAILBOX_PROXY_REPORT"))
					{
						ManageLicenseHandler.updateManagedMailboxes(accountId, true);
					}
					
					if (title.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") && FeatureUtil.isLicenseV2FeatureEnabled())
					{
						TechnicianUserHandler.updateUsedCountForVT(accountId);
					}
					
					// A fresh LICENSE_DETAILS run resets the data handler's SKU-to-plan mapping.
					if (title.equalsIgnoreCase("LICENSE_DETAILS"))
					{
						DataHandler.resetSkuIdVsPlan();
					}
				}
				catch (IllegalStateException e)
				{
					// An IllegalStateException is logged without its stack trace; either way, a
					// failed follow-up step does not change the SUCCESS status.
					logger.log(Level.INFO, "Unable to manage users - " + e.getMessage());
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, e.getMessage(), e);
				}
				if (reportProps.has("REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM"))
				{
					ReportsActionHandler.removeLogReportEntryForFirstTimeRun(
							reportProps.optString("REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM", null), accountId);
				}
			}
			// A null status leaves whatever status an earlier step already wrote.
			if (status != null)
			{
				setGenerationStatus(this.generationId, status, errorDetails);
			}
			if (reportProps.has("ACTIVITY_DETAILS"))
			{
				JSONObject activity = reportProps.getJSONObject("ACTIVITY_DETAILS");
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				// The audit target uses the localized display name when the resource bundle has
				// it, otherwise the raw name.
				activity.put("TARGET",
						rb.containsKey(displayName) ? rb.getString(displayName) : displayName);
				updateAuditDetails(activity,
						isStopped() ? "o365.delegation.hdt_audit.stopped"
								: !reportJob.isHasError() ? "o365.delegation.hdt_audit.success"
										: "o365.delegation.hdt_audit.failure");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		// Outside the try, so the job is completed even when status or audit handling throws.
		reportJob.completeJob();
	}

	@Override
	public State getReportStatus()
	{
		// Reports the thread's own lifecycle state, not the job's outcome.
		return getState();
	}

	@Override
	public void setReportJob(ReportsJob reportJob)
	{
		this.reportJob = reportJob;
	}

	@Override
	public Long getLoginId()
	{
		return loginId;
	}

	/*
	 * Thread start point.
	 */
	@Override
	public void run()
	{
		// The handler receives this listener for record callbacks and fills ne with any native
		// error; the error is read after the call returns. completeReport runs before
		// setErrorMessage, so updater and post-update errors are already on the job when the final
		// status is chosen.
		try
		{
			reportLogger.log(Level.INFO, "Using Cmdlet");
			String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
			NativeException ne = new NativeException();
			PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(reportId), sessionInfo, sessionType,
					ne, this);
			JSONObject errorMessage = ne.getErrorMessage();
			completeReport();
			setErrorMessage(generationId, errorMessage);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			failJob(e);
		}
		finally
		{
			// Runs on every exit: failures are counted, and the registry entry is cleared only if
			// the job completed.
			updateMETrack(reportId, reportJob);
			removeRunningReport();
		}
	}

	void removeRunningReport()
	{
		// A run that ends without completing its job stays registered as running.
		if (!reportJob.isCompleted())
		{
			return;
		}

		ReportsThreadPool.removeFinishedReports(loginId, accountId, reportId);
	}

	void setPostDBUpdation() throws Exception
	{
		if (reportProps.has("POST_DB_UPDATION"))
		{
			// The named class must have a public no-argument constructor and is bound to this task
			// before use.
			postDBUpdation = (PostDBUpdation) Class.forName(reportProps.optString("POST_DB_UPDATION", null))
					.getConstructor().newInstance();
			postDBUpdation.setReportTask(this);
		}
	}

	@Override
	public Long getReportId()
	{
		return reportId;
	}

	public static void updateMETrack(final Long reportId, final ReportsJob reportJob)
	{
		// Adds one to FAILED_COUNT on the metric row of the job's report ID, but only for jobs
		// with an error; a failure here is logged at FINE.
		if (reportJob.isHasError())
		{
			try
			{
				METrackHandler.getInstance().updateReportRow(reportJob.getReportId(), new Function<Row, Row>()
				{
					@Override
					public Row apply(Row row)
					{
						Long failureCount = (Long) row.get("FAILED_COUNT");
						row.set("FAILED_COUNT", ++failureCount);
						return row;
					}
				});
			}
			catch (Exception e)
			{
				reportLogger.log(Level.FINE,
						"Exception while updating failure count in report metrack -> " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Decides per table whether a time-limited duplicate-handling rule applies, and copies its
	 * settings onto the table as properties.
	 */
	public static boolean duplicateHandlingRequired(DBTable dbTable)
    {
        boolean duplicateHandlingRequired = false;
        String tableName = dbTable.getTableName();
        if (tableName.contains("_"))
        {
            // Only the part before the first underscore is matched, so a table named "abc_1" uses
            // the rules for "abc".
            tableName = tableName.substring(0, tableName.indexOf("_"));
        }
        try
        {
            String o365DBTableUpdaters = "O365DBTableUpdaters";
            // The table name is matched case-insensitively, and only enabled rules are read.
            Criteria c = new Criteria(Column.getColumn(o365DBTableUpdaters, "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn(o365DBTableUpdaters, "ENABLED"), true, QueryConstants.EQUAL));

            DataObject tableUpdaters = CommonUtil.getPersistenceLite().get(o365DBTableUpdaters, c);
            if (!tableUpdaters.isEmpty())
            {
                Iterator<Row> rows = tableUpdaters.getRows(o365DBTableUpdaters);
                Integer currentBuild = Integer.valueOf(CommonUtil.getBuildNumber());

                while (rows.hasNext())
                {
                    Row row = rows.next();
                    Integer updatedBuild = (Integer) row.get("UPDATED_BUILD");

                    Integer fromBuild = (Integer) row.get("FROM_BUILD");
                    Integer toBuild = (Integer) row.get("TO_BUILD");
                    // A rule applies only when its updated build lies within FROM_BUILD..TO_BUILD
                    // and differs from the running build.
                    if (fromBuild <= updatedBuild && updatedBuild <= toBuild && !updatedBuild.equals(currentBuild))
                    {
                        Date updatedTime = (Date) row.get("UPDATED_TIME");

                        Integer days = (Integer) row.get("DAYS");
                        long elapsedDays = System.currentTimeMillis() - updatedTime.getTime();
                        // Elapsed time is truncated to whole days: 3.5 days counts as 3, so a rule
                        // with DAYS 5 still applies.
                        elapsedDays = TimeUnit.MILLISECONDS.toDays(elapsedDays);
                        if (elapsedDays < days)
                        {
                            String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
                            JSONObject props = new JSONObject(extendedProperties);
                            // HANDLING is set before the ES check, so an ES table skipped for
                            // DUPLICATE_HASH_EAA still carries the HANDLING property.
                            dbTable.setProperty("HANDLING", props.optString("HANDLING"));
                            if (dbTable.getDbTableUpdater() instanceof ESDataUpdater && "DUPLICATE_HASH_EAA".equals(props.optString("HANDLING")))
                            {
                                continue;
                            }
                            // When several rules apply, later rows overwrite the earlier
                            // properties.
                            dbTable.setProperty("HANDLING_REQUIRED", true);
                            dbTable.setProperty("OLD_HASH_COLUMNS", props.optJSONArray("OLD_HASH_COLUMNS"));
                            dbTable.setProperty("NEW_HASH_COLUMNS", props.optJSONArray("NEW_HASH_COLUMNS"));
                            dbTable.setProperty("COLUMNS_TO_COMPARE", props.optJSONArray("COLUMNS_TO_COMPARE"));
                            duplicateHandlingRequired = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while handling duplicates for mailtrace.", e);
        }
		// Exceptions are logged as warnings, and the result gathered up to that point is returned.
		return duplicateHandlingRequired;
	}

}
