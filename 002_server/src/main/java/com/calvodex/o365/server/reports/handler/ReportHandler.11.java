package com.calvodex.o365.server.reports.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler extends Thread
{
	private static java.util.logging.Logger logger = Logger.getLogger("O365Logger");
	private static List<Long> archiveSupportedReportIds = null;
	
	public static ArrayList<Long> getProfilesForReport(Row reportRow, JSONObject props)
	{
		ArrayList<Long> profileList = new ArrayList<>();
		DataObject dataObject;
		Row queryProfileRow;
		Row row;
		Iterator<Row> rows;
		try
		{
			// Saved reports without a proxy take profiles from PARENT_REPORT_NAME. Any report with
			// a proxy uses PROXY_REPORT_NAME. Only the remaining reports use their own REPORT_ID.
			Long reportId = (Boolean) (reportRow.get("IS_SAVED_REPORT")) && reportRow.get("PROXY_REPORT_NAME") == null ? ReportHandler.getReportId((String) reportRow.get("PARENT_REPORT_NAME")) : reportRow.get("PROXY_REPORT_NAME") != null ? ReportHandler.getReportId((String) reportRow.get("PROXY_REPORT_NAME")) : (Long) (reportRow.get("REPORT_ID"));
			SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportVsProfiles"));
			// The join type argument 1 lets reports without a query-profile row still return their
			// profile rows.
			sql.addJoin(new Join("O365ReportVsProfiles", "O365ReportVsQueryProfiles", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("O365ReportVsProfiles", "REPORT_ID"), reportId, 0);
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(sql);
			if (!dataObject.isEmpty())
			{
				rows = dataObject.getRows("O365ReportVsProfiles");
				while (rows.hasNext())
				{
					row = rows.next();
					profileList.add((Long) row.get("PROFILE_ID"));
				}
				// Only the first query-profile row is used. QUERY_PROFILE_ID is written into the
				// caller's props, which is an output parameter.
				queryProfileRow = dataObject.getRow("O365ReportVsQueryProfiles");
				if (queryProfileRow != null)
				{
					props.put("QUERY_PROFILE_ID", (Long) queryProfileRow.get("QUERY_PROFILE_ID"));
				}
			}
		}
		catch (final Exception e)
		{
			// On any failure the profiles gathered so far, or an empty list, are returned. The
			// exception is not rethrown.
			logger.log(Level.INFO, "Exception while getting Profile list for report : " + reportRow.get("REPORT_ID"), e);
		}
		return profileList;
	}
	
	/**
	 * Builds the criteria and the old-to-new hash map used to find rows that were stored under
	 * earlier hash schemes. Returns null for any other HANDLING value or on error.
	 */
	public static JSONObject duplicateHandling(Hashtable<Object, DBTable.DBTableRow> rowsMap, DBTable table)
	{
		try
		{
			String tableName = table.getTableName();
			Hashtable<String, Integer> schema = table.getSchema();
			JSONObject retObj = new JSONObject();
			Criteria c = null;
			String handlingName = (String) table.getProperty("HANDLING");
			Set<Object> pks = rowsMap.keySet();
			switch (handlingName)
			{
				case "DUPLICATE_HASH":
					JSONObject oldHashVsNewHash = new JSONObject();
					List oldHashes = new ArrayList();
					JSONArray oldColumnsSet = (JSONArray) table.getProperty("OLD_HASH_COLUMNS");
					for (Object o : pks)
					{
						DBTable.DBTableRow r = rowsMap.get(o);
						Object[] values = r.getValues();
						for (int i = 0; i < oldColumnsSet.length(); i++)
						{
							JSONArray oldColumns = oldColumnsSet.getJSONArray(i);
							StringBuilder sb = new StringBuilder();
							for (int j = 0; j < oldColumns.length(); j++)
							{
								String oldCol = oldColumns.getString(j);
								if (oldCol.equals("DATE"))
								{
									String v = values[schema.get(oldCol)].toString();
									// Only the date part before the first space of the DATE value
									// is hashed. A value without a space makes indexOf return -1,
									// which throws and sends the method down the null return.
									v = v.substring(0, v.indexOf(" "));
									sb.append(v);
								}
								else
								{
									sb.append(values[schema.get(oldCol)]);
								}
							}
							String oldHash = DigestUtils.sha256Hex(sb.toString());
							oldHashes.add(oldHash);
							if (oldHashVsNewHash.has(oldHash))
							{
								// Several rows that produce the same old hash are kept as a
								// comma-separated list of their new HASH_IDs.
								String s = oldHashVsNewHash.getString(oldHash) + "," + values[schema.get("HASH_ID")];
								logger.info("multiple entries calculated same old hash -> " + oldHash + " " + s);
								oldHashVsNewHash.put(oldHash, s);
							}
							else
							{
								oldHashVsNewHash.put(oldHash, values[schema.get("HASH_ID")]);
							}
						}
					}
					c = DBUtil.orCriteria(c, new Criteria(Column.getColumn(tableName, "HASH_ID"), oldHashes.toArray(), 8));
					retObj.put("MATCHING_CRITERIA", c);
					retObj.put("OLD_HASH_VS_NEW_HASH", oldHashVsNewHash);
					retObj.put("COLUMNS_TO_COMPARE", table.getProperty("COLUMNS_TO_COMPARE"));
					return retObj;
				case "DUPLICATE_HASH_EAA":
					oldHashVsNewHash = new JSONObject();
					oldHashes = new ArrayList();
					oldColumnsSet = (JSONArray) table.getProperty("OLD_HASH_COLUMNS");
					for (Object o : pks)
					{
						DBTable.DBTableRow r = rowsMap.get(o);
						Object[] values = r.getValues();
						for (int i = 0; i < oldColumnsSet.length(); i++)
						{
							JSONArray oldColumns = oldColumnsSet.getJSONArray(i);
							String oldCol = oldColumns.getString(0);
							// Three candidate old ids map to each OBJECT_ID: the SHA-256 of the
							// lower-cased column, the raw column value, and the SHA-256 of
							// OBJECT_ID.
							String oldHash = DigestUtils.sha256Hex(values[schema.get(oldCol)].toString().toLowerCase());
							oldHashes.add(oldHash);
							oldHashVsNewHash.put(oldHash, values[schema.get("OBJECT_ID")]);
							oldHash = values[schema.get(oldCol)].toString();
							oldHashes.add(oldHash);
							oldHashVsNewHash.put(oldHash, values[schema.get("OBJECT_ID")]);
							oldHash = DigestUtils.sha256Hex(values[schema.get("OBJECT_ID")].toString());
							oldHashes.add(oldHash);
							oldHashVsNewHash.put(oldHash, values[schema.get("OBJECT_ID")]);
						}
					}
					c = DBUtil.orCriteria(c, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), oldHashes.toArray(), 8));
					retObj.put("MATCHING_CRITERIA", c);
					retObj.put("OLD_HASH_VS_NEW_HASH", oldHashVsNewHash);
					retObj.put("COLUMNS_TO_COMPARE", table.getProperty("COLUMNS_TO_COMPARE"));
					return retObj;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "ReportHandler.duplicateHandling() -> " + table, e);
		}
		return null;
	}
	
	/**
	 * The result is computed once and cached in a static field, with no synchronization. Later
	 * changes to the archive policy are not picked up, and after a failure the cached list stays
	 * empty.
	 */
	public static List<Long> getArchiveSupportedReportIds()
	{
		DataObject obj, obj1;
		Row row;
		Iterator rows;
		Long reportId;
		try
		{
			if (archiveSupportedReportIds == null)
			{
				/**
				 * Select TABLE_NAME from O365TableArchivePolicy
				 */
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365TableArchivePolicy"));
				subQuery.addSelectColumn(Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"));
				DerivedColumn dc = new DerivedColumn("TABLES", subQuery);
				/**
				 * SELECT REPORT_ID FROM O365Reports WHERE BASE_TABLE_NAME in (Select TABLE_NAME from O365TableArchivePolicy)
				 */
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "BASE_TABLE_NAME"), dc, 8, false));
				selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
				obj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
				archiveSupportedReportIds = new ArrayList<>();
				if (!obj.isEmpty())
					{
					rows = obj.getRows("O365Reports");
					while (rows.hasNext())
					{
						row = (Row) rows.next();
						reportId = (Long) row.get("REPORT_ID");
						archiveSupportedReportIds.add(reportId);
					}
				}
				/**
				 * SELECT REPORT_ID FROM O365ReportVsQueryProfiles WHERE REPORT_ID in (Report Ids found above)
				 */
				SelectQuery selectQueryReports = new SelectQueryImpl(Table.getTable("O365ReportvsQueryProfiles"));
				selectQueryReports.setCriteria(new Criteria(Column.getColumn("O365ReportvsQueryProfiles", "REPORT_ID"), archiveSupportedReportIds.toArray(), 8));
				selectQueryReports.addSelectColumn(Column.getColumn("O365ReportvsQueryProfiles", "REPORT_ID"));
				DerivedColumn derivedColumn = new DerivedColumn("O365ReportvsQueryProfiles",selectQueryReports);
				/**
				 * SELECT * FROM O365ReportvsProfiles WHERE REPORT_ID not in (Report Ids found in O365ReportVsQueryProfiles above)
				 */
				SelectQuery selectProfileReports = new SelectQueryImpl(Table.getTable("O365ReportvsProfiles"));
				// Criteria type 9 is NOT IN. Reports that have a query profile are kept, while
				// reports that have only plain profile rows are removed from the list.
				selectProfileReports.setCriteria(new Criteria(Column.getColumn("O365ReportvsProfiles", "REPORT_ID"), derivedColumn, 9));
				selectProfileReports.addSelectColumn(Column.getColumn("O365ReportvsProfiles", "*"));
				obj1 = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectProfileReports);
				if (!obj1.isEmpty())
				{
					rows = obj1.getRows("O365ReportvsProfiles");
					while (rows.hasNext())
					{
						row = (Row) rows.next();
						reportId = (Long) row.get("REPORT_ID");
						if (archiveSupportedReportIds.contains(reportId))
						{
							archiveSupportedReportIds.remove(reportId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			archiveSupportedReportIds = new ArrayList<>();
			logger.log(Level.INFO, "Unable to fetch Archive Supported Report Ids", e);
		}
		return archiveSupportedReportIds;
	}
	
	public static JSONObject getADDomainSelection(Long accId, Long userId)
	{
		JSONObject selectADDomains = null;
		try
		{
			selectADDomains = new JSONObject();
			String getIntegratedADDomains = ProductHandler.getIntegrationParam("GET_AD_DOMAIN_LIST", null);
			if (StringUtils.isNotBlank(getIntegratedADDomains))
			{
				Class<?> getADDomainstHandler = Class.forName(getIntegratedADDomains);
				Class<?>[] argTypes = new Class<?>[] {Long.class, Long.class};
				Method getADDomainstHandleMethod = getADDomainstHandler.getMethod("getADAccountDetails", argTypes);
				if (getADDomainstHandleMethod != null)
				{
					// The configured class must expose a static getADAccountDetails(Long, Long).
					// Its result replaces the default object.
					selectADDomains = (JSONObject) getADDomainstHandleMethod.invoke(null, accId, userId);
				}
			}
			else
			{
				selectADDomains.put("SHOW_AD_DOMAIN_LIST", false);
				selectADDomains.put("AD_DOMAIN_LIST", new JSONArray());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return selectADDomains;
	}
	
	public enum GenerationType
	{
		/**
		 * Codes 1, 11 and 21 are the values looked up through LOOKUP. Any other code gives null.
		 */
		NORMAL(1), DELTA_SUPPORTED(11), PARALLEL_GENERATION_ALLOWED(21);
		private static final Map<Integer, GenerationType> LOOKUP = new HashMap<>();

		static
		{
			for (GenerationType r : GenerationType.values())
			{
				LOOKUP.put(r.getGenerationType(), r);
			}
		}

		int type;
		
		GenerationType(int m)
		{
			this.type = m;
		}

		public static GenerationType getGenerationType(Integer generationType)
		{
			return LOOKUP.get(generationType);
		}

		public int getGenerationType()
		{
			return this.type;
		}
		
		public boolean isDeltaSupported()
		{
			return DELTA_SUPPORTED == this;
		}

		private static volatile HashSet<Integer> enums = null;
	}
	
	public static void holdUserEmailActivityReport()
	{
		try
		{
			DataObject hotfix = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", (new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4518_HOTFIX", 0)));
			if(!hotfix.isEmpty())
			{
				Iterator<Row> rows = hotfix.getRows("O365ProductParams");
				while(rows.hasNext())
				{
					Row row = rows.next();
					JSONObject object = new JSONObject((String) row.get("PARAM_VALUE"));
					// Accounts whose last day has not yet been processed get o365useremailactivity
					// held, so new reports do not run on the duplicated data.
					if(object.optBoolean("END_DAY_PROCESSED",false) == false)
					{
						setOrRemoveBaseTableList((Long) row.get("O365_ACCOUNT_ID"), "o365useremailactivity", true);
						logger.log(Level.INFO, "Holding report generation for 4518 duplication case for account :: "+ row.get("O365_ACCOUNT_ID"));
					}

				}

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "error while holding report generation for user email activity handling", e);
		}
	}
	
	public static void checkAndRemoveDuplicateForUserEmailActivity()
	{
		ESIndexer indexer = null; 
		try
		{
			DataObject hotfix = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", (new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4518_HOTFIX", 0)));
			if(!hotfix.isEmpty())
			{
				Iterator<Row> hotfixParams = hotfix.getRows("O365ProductParams");
				JSONArray rowsJSON = DBUtil.rowsToArrayOfObjects(hotfixParams);
				for(int itr = 0;itr < rowsJSON.length(); itr++)
				{
					JSONObject rowJSON = rowsJSON.getJSONObject(itr);
					JSONObject hotfixParam = new JSONObject((String)rowJSON.get("PARAM_VALUE"));
					rowJSON.put("PARAM_VALUE", hotfixParam);
					
				}
				indexer = ESHandler.getESIndexer("DuplicateDataReindexer");
				for(int itr = 0;itr < rowsJSON.length(); itr++)
				{
					JSONObject rowObject = rowsJSON.getJSONObject(itr);
					// Stops the whole first pass at the first account whose last day is already
					// processed. Accounts listed after it are skipped in this pass even if they
					// are unprocessed.
					if(rowObject.getJSONObject("PARAM_VALUE").optBoolean("END_DAY_PROCESSED",false) == true)
					{
						break;
					}
					Long accountId = rowObject.getLong("O365_ACCOUNT_ID");
					logger.log(Level.INFO, "Last day handling starts for account ID :: "+ accountId);
					JSONObject hotfixParam = rowObject.getJSONObject("PARAM_VALUE");
					
					Long startTime = hotfixParam.getLong("START_TIME");
					Long endTime = hotfixParam.getLong("END_TIME");
					// Truncates END_TIME down to a whole epoch day, since epoch millis count days
					// from UTC midnight. Example: 1700006400000 plus 5 hours becomes
					// 1700006400000, so each pass covers one UTC day from 00:00:00 to 23:59:59.
					endTime = endTime - endTime % TimeUnit.DAYS.toMillis(1);
					
					// Walks backwards one day at a time from the latest day toward START_TIME.
					// After every day END_TIME is saved, so a restart resumes from the last
					// persisted day and does not repeat finished days.
					while(endTime >= startTime)
					{
						// The first day whose handling returns true is treated as the last day.
						// That day keeps exactly one row, END_DAY_PROCESSED is set, and the loop
						// stops without going on to earlier days.
						if(handleDuplicateForUserEmailActivity(endTime, accountId, indexer))
						{
							Calendar cal = Calendar.getInstance();
							cal.setTimeZone(TimeZone.getTimeZone("UTC"));
							cal.setTimeInMillis(endTime);
							
							Calendar cal1 = Calendar.getInstance();
							cal1.setTimeZone(TimeZone.getTimeZone("UTC"));
							// The upper bound is one second before the next UTC midnight. Example:
							// 00:00:00 plus 86399000 ms gives 23:59:59, so the range stays inside
							// a single day.
							cal1.setTimeInMillis( endTime + (TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1)));
							ReportQuery query = QueryUtil.getReportQuery(true);
							query.setBaseTable("o365useremailactivity", "HASH_ID");
							Criteria criteria = new Criteria(Column.getColumn("o365useremailactivity", "O365_ACCOUNT_ID"), accountId, 0);
							criteria = criteria.and(new Criteria(Column.getColumn("o365useremailactivity", "DATE"), new Date[]{cal.getTime(),cal1.getTime()}, 14));
							query.setCriteria(criteria);
							// Only one surviving row is needed. Its HASH_ID and RECIPIENT decide
							// which document stays and which ones are deleted.
							query.setRange(0, 1);
							QueryResult result = query.execute();
							if(result.next())
							{
								String oldHash = (String)result.getValue("HASH_ID");
								LocalDate dt = Instant.ofEpochMilli(endTime).atZone(ZoneOffset.UTC).toLocalDate();
								StringBuilder newHashBuilder = new StringBuilder();
								newHashBuilder.append(dt.format(DateTimeFormatter.ISO_DATE));
								newHashBuilder.append(((String)result.getValue("RECIPIENT")).toLowerCase());
								// The new hash is the SHA-256 of the ISO date followed by the
								// lower-cased recipient, for example "2024-01-15" + "user@x". Rows
								// for the same recipient and day that differ only in case
								// therefore collapse to one id.
								String newHash = DigestUtils.sha256Hex(newHashBuilder.toString());
								logger.log(Level.INFO, "Recipient : " + result.getValue("RECIPIENT") + " old hash :: "+ oldHash + " new Hash :: "+ newHash);
								Criteria deleteCriteria = null;
								// When the hashes differ, the row is reindexed under the new hash
								// before anything is deleted. Flush, wait and refresh must finish
								// first, or the delete-by-query below could miss the new document
								// or the data could be lost.
								if(!oldHash.equals(newHash))
								{
									logger.log(Level.INFO, "Last day handling - Indexing new record and removing old data for account ID :: "+ accountId);
									Map<String, Object> resultMap = result.getAsMap();
									resultMap.put("HASH_ID", newHash);
									resultMap.remove("_id");
									ESDocument document = new ESDocument("o365useremailactivity", "_doc");
									document.setDocId(newHash);
									document.setDocSource(resultMap);
									indexer.indexRecord(document);
									indexer.flush();
									indexer.waitForCompletion();
									
									indexer.refreshIndices(new String[]{"o365useremailactivity"});
									// Deletes every row of that account and day except the one
									// under newHash.
									deleteCriteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("o365useremailactivity", "HASH_ID"), newHash,1));
								}
								else
								{
									logger.log(Level.INFO, "Last day handling - Leaving one row from deletion for account ID :: "+ accountId);
									// The kept row already carries the new-format hash, so only
									// its siblings are removed.
									deleteCriteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("o365useremailactivity", "HASH_ID"), oldHash,1));
								}
								ReportQuery deleteQuery = QueryUtil.getReportQuery(true);
								deleteQuery.setBaseTable("o365useremailactivity", "HASH_ID");
								deleteQuery.setCriteria(deleteCriteria);
								
								long deleted = indexer.deleteByQuery(ESQueryBuilder.toESCriteria(deleteQuery.getCriteria()), new String[] {deleteQuery.getBaseTable().toLowerCase()});
								logger.log(Level.INFO, "Deleted count :" + deleted);
								// Zero deletions stops the whole run with an exception.
								// END_DAY_PROCESSED is then not saved and the held base table is
								// not released.
								if(deleted == 0)
								{
									throw new Exception("Unable to delete data.. Stopping duplicate removal");
								}
								indexer.refreshIndices(new String[]{"o365useremailactivity"});
								
							}
							
							endTime = endTime - TimeUnit.DAYS.toMillis(1);
							hotfixParam.put("END_TIME",endTime);
							hotfixParam.put("END_DAY_PROCESSED", true);
							ProductHandler.setParam("4518_HOTFIX", accountId, null, hotfixParam.toString());
							// Report generation on o365useremailactivity was held for this account
							// by holdUserEmailActivityReport; releasing it here lets generation
							// resume once the last day is done.
							setOrRemoveBaseTableList(accountId, "o365useremailactivity", false);
							break;
						}
						endTime = endTime - TimeUnit.DAYS.toMillis(1);
						hotfixParam.put("END_TIME",endTime);
						ProductHandler.setParam("4518_HOTFIX", accountId, null, hotfixParam.toString());
					}
					logger.log(Level.INFO, "Last day handling ends for account ID :: "+ accountId);
				}
				
				// The second pass walks every account from its saved END_TIME down to START_TIME,
				// then removes the 4518_HOTFIX param. Once the param is removed, later runs do
				// nothing for that account.
				for(int itr = 0;itr < rowsJSON.length(); itr++)
				{
					JSONObject rowJSON = rowsJSON.getJSONObject(itr);
					Long accountId = rowJSON.getLong("O365_ACCOUNT_ID");
					JSONObject hotfixParam = rowJSON.getJSONObject("PARAM_VALUE");
					Long startTime = hotfixParam.getLong("START_TIME");
					Long endTime = hotfixParam.getLong("END_TIME");
					// Same day truncation as in the first pass. A value that is already on a UTC
					// midnight stays unchanged.
					endTime = endTime%TimeUnit.DAYS.toMillis(1) == 0 ? endTime : (endTime - endTime%TimeUnit.DAYS.toMillis(1)); 
					logger.log(Level.INFO, "Duplicates handling started for account :: "+ accountId + " b/w " + startTime + " and " + endTime);
					while(endTime >= startTime)
					{
						handleDuplicateForUserEmailActivity(endTime, accountId, indexer);
						endTime = endTime - TimeUnit.DAYS.toMillis(1);
						hotfixParam.put("END_TIME",endTime);
						ProductHandler.setParam("4518_HOTFIX", accountId, null, hotfixParam.toString());
					}
					ProductHandler.removeParam("4518_HOTFIX", accountId, null);
					logger.log(Level.INFO, "Duplicates handling ended for account :: "+ accountId + " b/w " + startTime + " and " + endTime);
				}
				indexer.flush();
				indexer.waitForCompletion();
				// The indexer is destroyed here and again in finally, so a second destroy must be
				// tolerated.
				indexer.destroy();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while handling duplicate for user email activity",e);
		}
		finally
		{
			if(indexer != null)
			{
				indexer.destroy();
			}
		}
	}
}
