package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import com.calvodex.o365.server.rules.Operator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class ReportHandler extends Thread {

	public static volatile Map<Long, List<String>> baseTableList = new ConcurrentHashMap<>(); //List to maintain the baseTables for each account
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Removes duplicate user email activity rows for one account on the UTC day starting at
	 * dayInMillis, keeping one row per recipient, and returns true when it finishes without error.
	 */
	private static boolean handleDuplicateForUserEmailActivity(Long dayInMillis, Long accountId, ESIndexer indexer) throws Exception {
		int loopCount = 0;
		int loopRange = 1000;
		boolean status = false;

		ReportQuery duplicateQuery = QueryUtil.getReportQuery(true);
		duplicateQuery.setBaseTable("o365useremailactivity", "HASH_ID");

		Calendar startCal = Calendar.getInstance();
		startCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		startCal.setTimeInMillis(dayInMillis);

		Calendar endCal = Calendar.getInstance();
		endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		// End of range is the last second of the day; with dayInMillis at midnight UTC, 86400000
		// minus 1000 ms is added.
		endCal.setTimeInMillis(dayInMillis + (TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1)));// Last second of the day

		logger.log(Level.INFO, "Duplicate removal starts for date :: " + startCal.getTime());

		Criteria commonCriteria = new Criteria(Column.getColumn("o365useremailactivity", "DATE"), new Date[] {startCal.getTime(), endCal.getTime()}, 14);
		commonCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365useremailactivity", "O365_ACCOUNT_ID"), accountId, 0));
		duplicateQuery.setCriteria(commonCriteria);

		DBColumn groupByCol = new DBColumn("o365useremailactivity", "DATE");
		groupByCol.setDataType(ColumnDataType.GMT_DATE);
		groupByCol.setAggFunction(Operator.DATE_INTERVAL_DAY_UTC);
		groupByCol.setTimeZoneOffset(false);
		duplicateQuery.setGroupByColumn(groupByCol);

		groupByCol = new DBColumn("o365useremailactivity", "RECIPIENT");
		groupByCol.setDataType(ColumnDataType.MAIL_ID);
		duplicateQuery.setGroupByColumn(groupByCol);

		DBColumn selectCol = new DBColumn("o365useremailactivity", "RECIPIENT","DATA_COUNT");
		selectCol.setDataType(ColumnDataType.MAIL_ID);
		selectCol.setAggFunction(Operator.COUNT);
		duplicateQuery.addSelectColumn(selectCol);

		boolean flag = true;
		List<String>duplicateRecipientList = new ArrayList<>();
		while(flag) {
			flag = false;
			// Paging ends on the first page that returns no rows; each pass requests 1000 grouped
			// recipient rows.
			duplicateQuery.setRange(loopCount * loopRange, loopRange);
			duplicateQuery.setPageOperation(Operator.NEXT);
			QueryResult result = duplicateQuery.execute();
			while (result.next()) {
				if (!flag) {
					flag = true;
				}
				// A count above one means this recipient has more than one row on the same UTC
				// day.
				if(result.getAsLong("DATA_COUNT")>1L) {
					duplicateRecipientList.add(result.getAsString("RECIPIENT"));
				}
			}
			loopCount++;
		}
		status = true;
		if(!duplicateRecipientList.isEmpty()) {
			int size = duplicateRecipientList.size();
			int maxLimit = 10000;

			logger.log(Level.INFO, "Duplicate recipient count :: "+size);

			List<String>hashToBeDeleted = new ArrayList<>();

			int counter = size/maxLimit;
			for(int itr = 0;itr<=counter;itr++) {
				// Splits recipients into chunks of 10000 for the IN criteria; with size 20000,
				// counter is 2 and the third chunk is empty, which the break below handles.
				List<String>subList = duplicateRecipientList.subList(itr*maxLimit, (itr < counter)?(itr*maxLimit)+(maxLimit): size);
				if(subList.isEmpty()) {
					break;
				}
				ReportQuery duplicateRecipientQuery = QueryUtil.getReportQuery(true);
				duplicateRecipientQuery.setBaseTable("o365useremailactivity","HASH_ID");

				Criteria duplicateRecipientCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365useremailactivity", "RECIPIENT"), subList.toArray(), 8));
				duplicateRecipientQuery.setCriteria(duplicateRecipientCriteria);

				DBColumn sortCol = new DBColumn("o365useremailactivity","RECIPIENT");
				sortCol.setDataType(ColumnDataType.MAIL_ID);
				sortCol.setSortAsc(true);
				duplicateRecipientQuery.addSortColumn(sortCol);

				HashMap<String, HashMap<String, Object>> duplicateMap = new HashMap<>();
				int totalCount = duplicateRecipientQuery.getResultSize();
				int processed = 0;
				Long inboundCount = 0L;
				Long outBoundCount = 0L;
				while (totalCount > processed) {
					// The range start here is one-based, unlike the zero-based start used in the
					// grouping loop above.
					duplicateRecipientQuery.setRange(processed+1, loopRange);
					duplicateRecipientQuery.setPageOperation(Operator.NEXT);
					QueryResult result = duplicateRecipientQuery.execute();
					while(result.next()) {
						// Recipients are lower-cased so case variants of the same address count as
						// the same recipient.
						String recipient = result.getAsString("RECIPIENT").toLowerCase();

						inboundCount = result.getAsLong("INBOUND_COUNT");
						outBoundCount = result.getAsLong("OUTBOUND_COUNT");

						// Missing counts are treated as zero so the comparison below never unboxes
						// null.
						inboundCount = inboundCount!=null?inboundCount:0L;
						outBoundCount = outBoundCount!=null?outBoundCount:0L;

						if (duplicateMap.containsKey(recipient)) {
							HashMap<String, Object> data = duplicateMap.get(recipient);
							// When a recipient repeats, the row with lower counts is marked for
							// deletion and the first-seen row stays in the map even if it loses,
							// so a later third row is compared against that kept entry, not
							// against the row just seen.
							if ((Long) data.get("INBOUND_COUNT") > inboundCount
									|| (Long) data.get("OUTBOUND_COUNT") > outBoundCount) {
								hashToBeDeleted.add(result.getAsString("HASH_ID"));
							}else {
								hashToBeDeleted.add((String) data.get("HASH_ID"));
							}
						}else {
							HashMap<String, Object> data = new HashMap<>();
							data.put("HASH_ID", result.getValue("HASH_ID"));
							data.put("INBOUND_COUNT", inboundCount);
							data.put("OUTBOUND_COUNT", outBoundCount);
							duplicateMap.put(recipient, data);
						}
						processed++;
					}
				}
			}
			ReportQuery deleteQuery = QueryUtil.getReportQuery(true);
			deleteQuery.setBaseTable("o365useremailactivity","HASH_ID");

			deleteQuery.setCriteria(new Criteria(Column.getColumn("o365useremailactivity", "HASH_ID"), hashToBeDeleted.toArray(), 8));

			long deleted = indexer.deleteByQuery(ESQueryBuilder.toESCriteria(deleteQuery.getCriteria()),  new String[]{deleteQuery.getBaseTable().toLowerCase()});

			logger.log(Level.INFO, "Deleted count :"+deleted);

			// A non-empty deletion list that deletes nothing is treated as a failure, and the
			// exception reaches the caller.
			if(deleted == 0) {
				throw new Exception("Unable to delete data.. Stopping duplicate removal");
			}

			status = true;
			logger.log(Level.INFO, "Duplicates removed for day :: " + startCal.getTime());
		}else {
			logger.log(Level.INFO, "No duplicates present for day :: " + startCal.getTime());
		}
		return status;
	}

	/**
	 * Adds the base table to the account's list when the flag is true, or removes it otherwise;
	 * the account's entry is dropped once its list becomes empty. Synchronized because the lists
	 * inside the map are plain ArrayLists.
	 */
	public static synchronized void setOrRemoveBaseTableList(Long accountId, String baseTable, boolean setOrRemove){
		if(setOrRemove){
			if(baseTableList.containsKey(accountId)){
				if(!baseTableList.get(accountId).contains(baseTable)){
					baseTableList.get(accountId).add(baseTable);
				}
			}
			else{
				List<String> list = new ArrayList<>();
				list.add(baseTable);
				baseTableList.put(accountId, list);
			}
		}else{
			if(baseTableList.containsKey(accountId) && baseTableList.get(accountId).contains(baseTable)){
				baseTableList.get(accountId).remove(baseTable);
				if(baseTableList.get(accountId).size() == 0){
					baseTableList.remove(accountId);
				}
			}
		}
	}

	private static DataObject getEAAGenerationDetails() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
		selectQuery.addJoin(new Join("O365Reports", "O365ReportGenerationDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
		// Selects generation details of reports generated at or after a fixed epoch-millisecond
		// instant.
		Criteria genCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), 1583778600000L, 4);
		selectQuery.setCriteria(genCrit);
		return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
	}

	/**
	 * Removes duplicate Exchange admin activity rows for the account in pages of 500, then drops
	 * that table from the account's base table list whatever the outcome.
	 */
	private static void removeExchangeAdminActivityDuplicates(Long accountId) {
		List<String> baseTables = baseTableList.get(accountId);
		String resultTableIndexName = "O365ExchangeAdminActivity";

		try {
			Criteria accountCrit = new Criteria(Column.getColumn(resultTableIndexName, "O365_ACCOUNT_ID"), accountId, 0);
			ReportQuery reportQuery = QueryUtil.getReportQuery(true);
			reportQuery.setBaseTable(resultTableIndexName);
			Criteria criteria = accountCrit;
			reportQuery.setCriteria(criteria);
			logger.log(Level.INFO, "Total no. of rows in "+resultTableIndexName+" = "+reportQuery.getResultSize());
			reportQuery.addSelectColumn(new DBColumn(resultTableIndexName, "OBJECT_ID"));
			reportQuery.addSelectColumn(new DBColumn(resultTableIndexName, "AUDIT_LOG_ID", resultTableIndexName+"/AUDIT_LOG_ID"));
			DBColumn sortCol = new DBColumn(resultTableIndexName, "AUDIT_LOG_ID", resultTableIndexName+"/AUDIT_LOG_ID");
			reportQuery.addSortColumn(sortCol);

			int startIndex = 0;
			boolean flag = true;
			int rangeCount = 500;
			// The primary key column is _id when Elasticsearch is enabled, OBJECT_ID otherwise.
			String pkCol = ProductHandler.isESEnabled ? "_id" : "OBJECT_ID";
			while(flag) {
				int count = 0;
				reportQuery.setRange(startIndex, rangeCount);
				reportQuery.setPageOperation(Operator.NEXT);
				QueryResult result = reportQuery.execute();

				if(result.next()) {
					List objectIdsToBeDeleted = new ArrayList();
					int deletedCount = 0;
					try {
						do {
							count++;
							String auditLogId = result.getAsString(resultTableIndexName+"/AUDIT_LOG_ID");
							String objectId = result.getAsString(pkCol);
							// Only the row whose id equals the SHA-256 hex of the lower-cased
							// audit log id is taken as a candidate, and it is removed only when
							// another row shares its audit log id in the same account.
							if (DigestUtils.sha256Hex(auditLogId.toLowerCase()).equals(objectId)) {
								ReportQuery reportQuery1 = QueryUtil.getReportQuery(true);
								reportQuery1.setBaseTable(resultTableIndexName);
								reportQuery1.addSelectColumn(new DBColumn(resultTableIndexName, "OBJECT_ID", resultTableIndexName+"/OBJECT_ID"));
								reportQuery1.setCriteria(new Criteria(Column.getColumn(resultTableIndexName, "AUDIT_LOG_ID"), auditLogId, 0).and(accountCrit));
								if (reportQuery1.getResultSize() > 1) {
									objectIdsToBeDeleted.add(objectId);
								}
							}
						} while (result.next());

						if(objectIdsToBeDeleted.size() >0) {
							ReportQuery reportQuery2 = QueryUtil.getReportQuery(true);
							reportQuery2.setBaseTable(resultTableIndexName);
							reportQuery2.setCriteria(new Criteria(Column.getColumn(resultTableIndexName, pkCol), objectIdsToBeDeleted.toArray(), 8));
							QueryResult result2 = reportQuery2.getQueryResult();
							result2.deleteData(reportQuery2);
						}
						deletedCount = objectIdsToBeDeleted.size();
					} catch (Exception e) {
						// On failure the batch size is halved and the same start index is retried;
						// once halving reaches zero the batch is skipped by advancing past it with
						// no deletions counted.
						rangeCount = count / 2;
						if (rangeCount > 0) {
							logger.log(Level.SEVERE, "ES :: Exception in batch : " + startIndex + " -> " + (startIndex + count) + ". Hence retrying with low range count : " + startIndex + " -> " + (startIndex + rangeCount), e);
							continue;
						} else {
							deletedCount = 0;
							logger.log(Level.SEVERE, "ES :: Exception in batch : " + startIndex + " -> " + (startIndex + count), e);
						}
					}
					// Deleted rows no longer occupy positions in the sorted result, so the next
					// page starts only count minus deleted further on, which keeps surviving rows
					// from being skipped.
					startIndex += (count - deletedCount);

					logger.log(Level.INFO, "Exchange Admin Activity :: No. of rows processed in " + resultTableIndexName + " = " + count);
					logger.log(Level.INFO, "Exchange Admin Activity :: No. of duplicate rows removed in " + resultTableIndexName + " = " + deletedCount);

					rangeCount = 500;
				}else{
					flag = false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exchange Admin Activity :: Exception while handling duplicates for account id -> "+accountId, e);
		}
		// Throws NullPointerException if the account has no entry in baseTableList.
		baseTables.remove(resultTableIndexName.toLowerCase());
	}

	/**
	 * Returns false when the lookup fails with DataAccessException.
	 */
	public static boolean isSavedReport(Long reportId) {
		boolean isSaved = false;
		try {
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0);
			DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("O365Reports", c);
			Row row = dobj.getFirstRow("O365Reports");
			// Throws NullPointerException if the row or its IS_SAVED_REPORT value is missing,
			// since only DataAccessException is caught.
			isSaved = (Boolean) row.get("IS_SAVED_REPORT");
		} catch (DataAccessException dae) {
			logger.log(Level.INFO, "Exception while getting isSavedReport: " + dae.getMessage(), dae);
		}
		return isSaved;
	}

	/**
	 * Returns the GENERATION_TIME of the successful run with the latest end time, or null when
	 * none exists or the query fails.
	 */
	public static Long getLastSuccessGenerationTime(Long reportID, Long accountID) {
		Long generationTime = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountID, 0));
			// Matches STATUS SUCCESS ignoring case.
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
			selectQuery.setCriteria(criteria);

			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_END_TIME"), false));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// Range starts at 1, so only the newest row is fetched.
			selectQuery.setRange(new Range(1, 1));
			DataObject genObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);

			if (!genObj.isEmpty()) {
				Row generationRow = genObj.getFirstRow("O365ReportGenerationDetails");
				generationTime = (Long) generationRow.get("GENERATION_TIME");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in  getLastSuccessGenerationTime", e);
		}
		return generationTime;
	}


	/*
	Checks whether the report results are affected by privacy settings
	 */
	public static boolean isReportAffectedByPrivacySettings(Long reportId) throws DataAccessException {
		DataObject dobj = getReportDetails(reportId);
		Row reportRow = dobj.getRow("O365Reports");
		if (reportRow != null) {
			String reportName = (String) reportRow.get("REPORT_NAME");
			return isReportAffectedByPrivacySettings(reportName);
		}
		return false;
	}

	/**
	 * Only the two listed report names are affected; the match is exact and case sensitive.
	 */
	public static boolean isReportAffectedByPrivacySettings(String reportName) {
		List<String> enforcedReports = Arrays.asList(new String[] {"O365_GROUP_DAILY_ACTIVITY", "TEAM_USER_DAILY_ACTIVITY"});
		return enforcedReports.contains(reportName);
	}
}
