/*
 * Runs one periodic Exchange audit fetch. It reads the queued profile properties and splits the
 * span from CMDLET_START_TIME to CMDLET_END_TIME (or now) into windows of a configurable number of
 * hours. For each window it runs the PowerShell cmdlet with %CustomTimePeriod% replaced by that
 * window's dates. Result records pass through updateData, which also narrows the window so that a
 * retry resumes from the last record seen. After each full window, completeCurrentBatch writes
 * tables, flushes the search index and queues alerts; the finally block releases the session,
 * updates table instances and calls completeAudit.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangePeriodicListener extends AbstractListener{
	
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Keep the originally requested span. run shadows them with locals that advance per window,
	 * and processNextStartDate reads the field cmdletEndTime.
	 */
	protected Long cmdletStartTime=null,cmdletEndTime=null;
	/**
	 * Window bounds in epoch milliseconds, typed Object because updateData stores raw record
	 * values here; getFinalCommand parses them through toString, so those values must print as a
	 * millisecond number.
	 */
	private Object startTime = null;
	private Object endTime = null;
	/**
	 * Retries made for the current window; executeCommand resets it to 0 once a window succeeds or
	 * after the third retry.
	 */
	private int retryCount=0;
	private String attribute;
	private String command;
	private String[] attributes;
	/**
	 * Chooses whether updateData moves endTime (true) or startTime (false); stays null if the
	 * command matched no branch in run.
	 */
	private Boolean backSeriesLog;
	private NativeException ne;
	/**
	 * Upper bound in hours for one window; run lowers it to 1 for Search-AdminAuditLog.
	 */
	private double defaultThreshold = 24d;

	@Override
	public void run() {
		ne = new NativeException();
		try {
			
			getQueueProps();
			
			command =  (String)auditProps.get("COMMAND");
			attributes = (String[])auditProps.get("ATTRIBUTES");
			// The column chosen here is read from every result record by updateData.
			if(command.contains("Search-UnifiedAuditLog"))
			{
				attribute = "CreationTime";
				backSeriesLog = true;
			}
			else if(command.contains("Search-AdminAuditLog"))
			{
				attribute = "RunDate";
				backSeriesLog = true;
				defaultThreshold = 1d;
			}
			else if(command.contains("Get-MessageTrace"))
			{
				attribute = "Received";
				backSeriesLog = true;
			}
			else if(command.contains("Get-MailDetailATPReport") || command.contains("Get-MailDetailSpamReport") || command.contains("Get-MailDetailDlpPolicyReport") || command.contains("Get-MailDetailTransportRuleReport"))
			{
				attribute = "Date";
				backSeriesLog = false;
			}
			
			Long cmdletStartTime = auditProps.getLong("CMDLET_START_TIME");							
			Long cmdletEndTime = auditProps.has("CMDLET_END_TIME") ? auditProps.getLong("CMDLET_END_TIME") : System.currentTimeMillis();
			this.cmdletStartTime=cmdletStartTime;
			this.cmdletEndTime=cmdletEndTime;
			logger.log(Level.INFO, "ExchangePeriodicListener:: Profile ID: " + auditProps.getLong("PROFILE_ID") + ", Account ID: " + auditProps.getLong("O365_ACCOUNT_ID") + ", Cmdlet start time: " + new Date(cmdletStartTime) + ", Cmdlet end time: " + new Date(cmdletEndTime));
		
			JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
			// AUDIT_FRAGMENT_HOURS is clamped to the range 0.5 to defaultThreshold, so 0.2 becomes
			// 0.5 and 48 becomes 24 (or 1 for the admin audit log).
			Double customThreshold = executionPolicy.optDouble("AUDIT_FRAGMENT_HOURS", defaultThreshold);
			if (customThreshold < 0.5) {
				customThreshold = 0.5d;
			}
			if (customThreshold > defaultThreshold) {
				customThreshold = defaultThreshold;
			}
			if (customThreshold != defaultThreshold) {
				logger.log(Level.FINE, "ExchangePeriodicListener:: Audit fragmentation is set as " + customThreshold + " hours");
			}
			// Hours to milliseconds, so 6 hours gives 6 * 3,600,000 = 21,600,000.
			customThreshold = customThreshold * 60 * 60 * 1000;

			// Split the requested period into fragments of at most periodThreshold milliseconds
			Long periodThreshold = customThreshold.longValue();
			// With a 24-hour threshold and a 30-hour span, the loop runs one window for the first
			// 24 hours and the block after it covers the remaining 6. A span exactly equal to the
			// threshold skips the loop and runs as one window.
			while(cmdletEndTime-cmdletStartTime > periodThreshold && !profileJob.isStopped())
			{
				// Event dates are cleared so completeCurrentBatch sees only dates from this
				// window.
				startDate = null;
				lastEventDate = null;
				startTime = cmdletStartTime;
				endTime = cmdletStartTime+periodThreshold;
				cmdletStartTime = cmdletStartTime+periodThreshold;
				executeCommand();
				O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
				// An invalid session is recorded as a stop-by-user error, so the check below ends
				// the loop.
				if(!sessionInfo.isValid()) {
					ne.setErrorList("POWERSHELL", "SEVERE", "0", "","", "o365.reports.stopped_by_user");
				}
				if (ne.getErrorMessage() != null || this.profileJob.isStopped()) {
					startDate = null;
					lastEventDate = null;
					break;
				}
				// Only loop windows go through completeCurrentBatch; the last window is followed
				// only by completeAudit in finally.
				completeCurrentBatch(ne);
			}
			// After the loop the remainder lies between just over 0 and periodThreshold. It is
			// skipped after an error or stop, or when the requested span was zero or negative.
			if(ne.getErrorMessage() == null && !profileJob.isStopped() && cmdletEndTime-cmdletStartTime > 0)
			{
				startDate = null;
				lastEventDate = null;
				startTime = cmdletStartTime;
				endTime = cmdletEndTime;
				executeCommand();
			}
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
			ne.setErrorList("POWERSHELL", "SEVERE", "0", "","", e.toString());
		}
		finally
		{
			// The JSONException catch lets completeAudit still run when table details cannot be
			// read.
			try {
				O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
				sessionInfo.releaseSession();
				
				JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
				Iterator<String> it = tables.keys();
				while (it.hasNext()) {
					String tableName = it.next();
					JSONObject tableDetails = tables.getJSONObject(tableName);
					// optString passes null when a table has no DB_TABLE_INSTANCE_ID.
					queue.updateTableInstance(tableDetails.optString("DB_TABLE_INSTANCE_ID", null));
				}
			}
			catch(JSONException e)
			{
				logger.log(Level.INFO,"Update Table",e);
			}
			// ne is the most recent NativeException, because executeCommand replaces it on each
			// retry.
			completeAudit(ne);
		} 
	}
	
	private void executeCommand()
	{
		String finalCmdlet = getFinalCommand();
		O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
		PSNativeHandler.executeCommandAsync(finalCmdlet, this.attributes, sessionInfo, this.sessionType, ne, this, false);
		// Allows up to three retries, four attempts in all. Each retry gets a fresh ne and cleared
		// event dates, while startTime and endTime keep any narrowing made by updateData, so the
		// retried command starts from the last record already received.
		if(ne.getErrors()!=null && retryCount<3)
		{	
			retryCount++;
			ne = new NativeException();
			startDate = null;
			lastEventDate = null;
			executeCommand();
		}
		else
		{
			retryCount=0;
		}
	}
	
	private String getFinalCommand()
	{
		String command = this.command;
		// The dollar signs are escaped because replaceAll treats $ in a replacement as a group
		// reference; the result holds literal $startDate=...;$endDate=... assignments.
		String replacement = "\\$startDate={0};\\$endDate={1}";
		Long endDate = Long.parseLong(endTime.toString());
		Long startDate = Long.parseLong(startTime.toString());
		replacement = MessageFormat.format(replacement, new String[]{getFormattedDate(startDate), getFormattedDate(endDate)});
		command = command.replaceAll("%CustomTimePeriod%", replacement);
		logger.log(Level.INFO, "ExchangePeriodicListener Final Audit Cmdlet for Profile ID: " + auditProps.getLong("PROFILE_ID") + ", Account ID: " + auditProps.getLong("O365_ACCOUNT_ID") + "  :: " + command);
		return command;
	}

	@Override
	public void updateData(Object data) {
		try {
			// A true flag pulls endTime back to the record's time, and false pushes startTime
			// forward. Any failure is only logged, and the record still reaches super.updateData.
			if(backSeriesLog)
				endTime = ((Hashtable)data).get(attribute);
			else
				startTime = ((Hashtable)data).get(attribute);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in ExchangePeriodicListener --> updateData()", e);
		}
		super.updateData(data);
	}

	public String getFormattedDate(Long millis) {
		// Formats in UTC as MM/dd/yyyy HH:mm:ss with a literal Z, then wraps the text in a
		// PowerShell [DateTime] cast.
		SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'Z'");
		sdf.setTimeZone(new SimpleTimeZone(0,"UTC"));
		return "([DateTime]'"+sdf.format(new Date(millis))+"')";
	}
	
	private void completeCurrentBatch(NativeException ne) {
		try
		{
			String errorMessage = null;
			// Table rows are written before indexing, so the index flush follows stored data.
			for(DBTable table : dbTables)
			{
				queue.updateTable(table);
			}
			// Flush and wait so that refreshIndices sees every document. An indexing failure stops
			// the job, which ends the window loop in run at its next check.
			if(ProductHandler.isESEnabled && esIndexer!=null){
				esIndexer.flush();
				esIndexer.waitForCompletion();
				
				for(DBTable table : dbTables)
				{
					esIndexer.refreshIndices(new String []{table.getTableIndexName().toLowerCase()});
				}
				if(esIndexer.isFailed()) {
					errorMessage = "ES_FAILURE";
					logger.severe("Error while indexing profile docs : "+auditProps.getLong("PROFILE_ID")+" "+esIndexer.getFailureMessage());
					this.profileJob.stopJob();
				}
			}
			// Alerts are queued only when this window recorded both dates; MIN_EVENT_DATE takes
			// lastEventDate and MAX_EVENT_DATE takes startDate.
			if (lastEventDate != null && startDate != null) {
				JSONObject clonedAuditProps = JSONUtil.clone(auditProps);
				clonedAuditProps.put("MIN_EVENT_DATE", lastEventDate);
				clonedAuditProps.put("MAX_EVENT_DATE", startDate);
				if (!clonedAuditProps.optBoolean("SKIP_ALERTS", false)) {
					AlertListener.getInstance().addToQueue(clonedAuditProps);
				}
				if (auditProps.has("CHILD_PROFILES")) {
					@SuppressWarnings("unchecked")
					HashSet<Long> childProfiles = (HashSet<Long>) auditProps.get("CHILD_PROFILES");
					// Child profiles are queued without the SKIP_ALERTS check, each under its own
					// PROFILE_ID.
					for (Long childProfileId : childProfiles) {
						JSONObject clonedChildProfileProp = JSONUtil.clone(clonedAuditProps);
						clonedChildProfileProp.put("PROFILE_ID", childProfileId);
						AlertListener.getInstance().addToQueue(clonedChildProfileProp);
					}
				}
				// Records where the next run should begin.
				auditProps.put("NEXT_START_TIME", startDate);
			}
			// endDate stays null when no window end has been set.
			Long endDate = (endTime == null) ? null : Long.valueOf(Long.parseLong(endTime.toString()));
			ProfileHandler.updateNextStartDate(generationId, startDate, endDate, auditProps, ne, errorMessage, profileJob.isStopped());
			
		}catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}
	
	@Override
	protected void processNextStartDate(NativeException ex) 
	{
		try 
		{
			// 48 hours before now: 3,600,000 * 48 = 172,800,000 ms.
			Long delayTime = System.currentTimeMillis()-(3600 * 1000) * 48;
			Date delayDate = new Date(delayTime);
			// Applies only to non-custom profiles whose run found no event start date, ended
			// without error, and covered time within the last 48 hours.
			if(!auditProps.optBoolean("CUSTOM_GENERATION_PROFILE") && startDate == null && (ne == null || ne.getErrorMessage() == null) && !new Date(cmdletEndTime).before(delayDate))
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
				Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails","O365_ACCOUNT_ID"), Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")), QueryConstants.EQUAL);
				c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365ProfileGenerationDetails","PROFILE_ID"), Long.valueOf(auditProps.getLong("PROFILE_ID")), QueryConstants.EQUAL));
				c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365ProfileGenerationDetails","AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
				// The current generation counts only if it already has a NEXT_START_TIME.
				c = DBUtil.andCriteria(c,( new Criteria(Column.getColumn("O365ProfileGenerationDetails","AUDIT_GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL).or( new Criteria(Column.getColumn("O365ProfileGenerationDetails","NEXT_START_TIME"),null, QueryConstants.NOT_EQUAL))));
				selectQuery.setCriteria(c); 

				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				// Descending START_TIME with Range(1, 1) keeps only the newest matching row.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "START_TIME"), false));
				selectQuery.setRange(new Range(1, 1));

				DataObject auditGenDetail = CommonUtil.getPersistenceLite().get(selectQuery);
				Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
				if (genRow != null) {
					Long nextStartDate = ((Long) genRow.get("NEXT_START_TIME"));
					// If that row has no next start, or one older than 48 hours, the next start
					// becomes 48 hours ago, so the following run reaches back no further than
					// that.
					if (nextStartDate == null || new Date(nextStartDate).before(delayDate)) {
						startDate = delayTime;
						logger.log(Level.INFO, "Next start time updated as 2 days before: " + delayDate + " Account id: " + auditProps.getLong("O365_ACCOUNT_ID") + " Profile id: " + auditProps.getLong("PROFILE_ID"));
					}
				}
				
			}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in processNextStartDate",e);
		}
	}
}
