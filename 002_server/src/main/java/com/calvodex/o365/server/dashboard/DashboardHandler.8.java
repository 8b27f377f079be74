package com.calvodex.o365.server.dashboard;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.cache.Cache;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHandler {

	public static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Keeps one database-cache entry per account and graph pair. The first call stores the data
	 * and records the new cache id in the mapping table. Later calls overwrite the same cache id,
	 * so the id returned stays the same for the pair.
	 */
	public static Long updateCache(Long o365_account_id, Long graph_id, String data) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), o365_account_id, QueryConstants.EQUAL);
		cr = DBUtil.andCriteria(cr, new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graph_id, QueryConstants.EQUAL));
		DataObject cacheDo = CommonUtil.getPersistenceLite().get("O365DashboardGraphsVsCache", cr);
		Cache databaseCache = CacheUtil.getCacheProvider(CacheUtil.CacheType.DATABASE_CACHE);
		Long cacheId;
		// Without a mapping row a new cache entry is created. The pair has no uniqueness guard
		// here, so two concurrent first calls could each insert a mapping.
		if (cacheDo.isEmpty()) {
			cacheId = (Long) databaseCache.put(data);
			cacheDo = new WritableDataObject();
			Row newRow = new Row("O365DashboardGraphsVsCache");
			newRow.set("O365_ACCOUNT_ID", o365_account_id);
			newRow.set("DASHBOARD_GRAPH_ID", graph_id);
			newRow.set("CACHE_ID", cacheId);
			cacheDo.addRow(newRow);
			CommonUtil.getPersistenceLite().add(cacheDo);
		} else {
			Row newRow = cacheDo.getRow("O365DashboardGraphsVsCache");
			cacheId = (Long) newRow.get("CACHE_ID");
			databaseCache.set(cacheId, data);
		}
		return cacheId;
 	}
	
	/**
	 * Marks the cached data of the given graphs as not valid, across all accounts, rather than
	 * deleting it. Database errors are only logged, and the caller is not told.
	 */
	public static void invalidateGraphCaches(List<Long> graphIds) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN));
			query.setUpdateColumn("IS_VALID", false);
			query.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphIds.toArray(), QueryConstants.IN));
			CommonUtil.getPersistenceLite().update(query);
		} catch (com.adventnet.persistence.DataAccessException e) {
			logger.log(Level.INFO, "invalidateGraphCaches() " + e.getMessage(), e);
		}
	}

	/**
	 * Starting from a report, this walks the joins cache → graph → graph model → report. It
	 * invalidates, for one account only, every graph fed by the report or by the reports that
	 * getParentAndSiblingReports returns for it.
	 */
	public static void invalidateReportGraphCaches(Long o365AccountId, Long reportId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			//Joins Which helps to move from reports to the graphs
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] { "DASHBOARD_GRAPH_ID" }, new String[] { "DASHBOARD_GRAPH_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), ReportHandler.getParentAndSiblingReports(reportId,true,true), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));		
			query.setCriteria(criteria);
			//Updating Status
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);			
		} catch (DataAccessException ex) {
			logger.log(Level.INFO, "invalidateReportGraphCache: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Like the per-account version, but it matches only this exact report id and covers every
	 * account.
	 */
	public static void invalidateReportGraphCache(Long reportId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			//Joins Which helps to move from reports to the graphs
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] { "DASHBOARD_GRAPH_ID" }, new String[] { "DASHBOARD_GRAPH_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			//Updating Status
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);			
		} catch (DataAccessException ex) {
			logger.log(Level.INFO, "invalidateReportGraphCache: " + ex.getMessage(), ex);
		}
	}
	
	public static void invalidateGraphCachesForUsers(Long userId) {
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		invalidateGraphCachesForUsers(userIds);
	}
	
	/**
	 * The inner join to AaaUser limits the change to graphs whose USER_ID still matches an
	 * existing user row.
	 */
	public static void invalidateGraphCachesForUsers(List<Long> userIds) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] {"DASHBOARD_GRAPH_ID"}, new String[] {"DASHBOARD_GRAPH_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userIds.toArray(), QueryConstants.IN);
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);
		} catch(DataAccessException ex) {
			logger.log(Level.INFO, "invalidateGraphCachesForUsers: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes the cache rows themselves, reached through the mapping table. The mapping rows are
	 * not removed here. Any exception is logged and swallowed.
	 */
	private static void deleteCachesForGraph(Long graphId) {
		try {
			DeleteQuery query = new DeleteQueryImpl("O365DatabaseCache");
			query.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphId, QueryConstants.EQUAL));
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN));
			CommonUtil.getPersistenceLite().delete(query);
		} catch (Exception ex) {
			logger.log(Level.INFO, "error while removing graph caches:: removeGraph", ex);
		}
	}

	/**
	 * Invalidates only the service-health tile caches of one account.
	 */
	public static void invalidateMonitorServiceTileCache(Long accountId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] {"DASHBOARD_GRAPH_ID"}, new String[] {"DASHBOARD_GRAPH_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.INNER_JOIN));

			// The trailing false makes the model-name match case-insensitive.
			Criteria cri = new Criteria(Column.getColumn("O365GraphModels", "MODEL_NAME"), "MONITOR_SERVICE_HEALTH_TILE", QueryConstants.EQUAL, false);
			cri = cri.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			query.setCriteria(cri);
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);
		} catch (Exception ex) {
			logger.log(Level.INFO, "invalidateMonitorServiceTileCache): ", ex);
		}
	}

	/**
	 * Builds a two-column table ("COLUMNS" plus "ROWS") from a graph data model. If "repData" is
	 * empty, the result holds empty COLUMNS and ROWS. Any failure is logged and the partly filled
	 * response is returned, which may lack "RAW_DATA" altogether.
	 */
	public static JSONObject generateRawDataFromDataModel(JSONObject dataModel, ADSResourceBundle rb, Long userID) {
		JSONObject responseModel = new JSONObject();
		JSONObject rawDataModel = new JSONObject();
		JSONArray rows;
		JSONArray columns;
		try {
			rows = new JSONArray();
			columns = new JSONArray();
			boolean isEmpty = false;
			if (dataModel.getJSONArray("repData").length() > 0) {
				isEmpty = false;
			} else {
				isEmpty = true;
			}
			if (isEmpty) {
				rawDataModel.put("COLUMNS", columns);
				rawDataModel.put("ROWS", rows);
				responseModel.put("RAW_DATA", rawDataModel);
				return responseModel;
			}
			String chartType = dataModel.getString("gtype");
			// This model is always drawn as a line table, whatever "gtype" says.
			if (dataModel.getJSONObject("GRAPH_DATA_MODEL").optString("MODEL_NAME").equals("TOP_SENDERS_RECEIPIENTS")) {
				chartType = "line";
			}
			switch (chartType) {

				case "line":
					if (dataModel.getJSONObject("GRAPH_DATA_MODEL").optString("MODEL_NAME").equals("MAILTRAFFIC_SUMMARY")) {
						columns.put(rb.getString("o365.reports.col_name.date"));
					} else {
						columns.put("");

					}
					columns.put(dataModel.optString("axis_title"));

					JSONArray repData = dataModel.getJSONArray("repData");
					JSONArray row;
					JSONArray xArray = new JSONArray(), zArray;

					for (int x = 0; x < repData.length(); x++) {
						row = new JSONArray();
						zArray = new JSONArray();
						// The first cell of each repData entry is its series label (zValue). The
						// remaining cells are copied in reverse order, so for an entry of length
						// 4, y=1..3 reads indexes 3, 2, 1.
						String zValue = repData.getJSONArray(x).getString(0);
						int len = repData.getJSONArray(x).length();
						for (int y = 1; y < repData.getJSONArray(x).length(); y++) {
							// When the label is the GMT date column, every value becomes today's
							// date as "dd-MMM" in the user's time zone, rather than a copied cell.
							if (zValue.equals(rb.getString("o365.reports.col_name.date_gmt"))) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
								sdf.setTimeZone(TimeZoneHandler.getTimeZone(userID));
								Date date = new Date(System.currentTimeMillis());
								zArray.put(sdf.format(date));
							} else {
								zArray.put(repData.getJSONArray(x).opt(len - y));
							}
						}
						// This appends a column-name string to the caller's repData entry, so the
						// input model is changed in place. Because len was read before this step,
						// the appended value is never copied into zArray.
						repData.getJSONArray(x).put(rb.getString("o365.reports.col_name.date"));
						// Entry 0 only supplies the shared x values and never becomes a row. Each
						// later entry produces one row of [x values, its own values, its label].
						if (x == 0) {
							xArray = zArray;
						} else {
							row.put(xArray);
							row.put(zArray);
							row.put(zValue);
							rows.put(row);
						}
					}
					rawDataModel.put("COLUMNS", columns);
					rawDataModel.put("ROWS", rows);
					responseModel.put("RAW_DATA", rawDataModel);
					break;
				default:

					JSONArray rData = dataModel.getJSONArray("repData");
					dataModel.getJSONObject("GRAPH_DATA_MODEL");
					// The default branch expects at least two repData entries. Entry 0 holds the
					// labels and entry 1 holds the values, and index 0 of each is a header. So x
					// starts at 1, and entry 1's first cell becomes the second column title.
					// Missing values become 0 through optInt.
					xArray = rData.getJSONArray(0);
					JSONArray yArray = rData.getJSONArray(1);

					rows = new JSONArray();
					columns = new JSONArray();
					for (int x = 1; x < xArray.length(); x++) {
						row = new JSONArray();
						row.put(xArray.optString(x));
						row.put(yArray.optInt(x));
						rows.put(row);
					}
					columns.put("");
					columns.put(dataModel.getJSONArray("repData").optJSONArray(1).optString(0));
					rawDataModel.put("COLUMNS", columns);
					rawDataModel.put("ROWS", rows);
					responseModel.put("RAW_DATA", rawDataModel);
					break;

			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Raw Data Creation Failed", e);
		}
		return responseModel;
	}

	
	/**
	 * Given a default graph, returns the user's own graph that has the same graph model, if there
	 * is one, and otherwise -1. A single query loads both the default row and all of the user's
	 * graphs, and both lookups then filter that in memory. If the default graph id is not found,
	 * defaultRow is null, and the resulting exception is logged before -1 is returned.
	 */
	public static Long getGraphIdForWidgetBasedOnUser(Long userId, Long defaultGraphId, ADSResourceBundle rb) {
		try {
			Criteria criteriaForDefaultGraphId = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), defaultGraphId, QueryConstants.EQUAL);
			Criteria userCriteria = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria defaultOrUserCriteria = criteriaForDefaultGraphId.or(userCriteria);
			DataObject graphDo = CommonUtil.getPersistenceLite().get("O365DashboardGraphs", defaultOrUserCriteria);
			Row defaultRow = graphDo.getRow("O365DashboardGraphs", criteriaForDefaultGraphId);
			Long graphModelId = (Long) defaultRow.get("GRAPH_MODEL_ID");
			Criteria graphCriteria = new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
			Row userCustomizedRow = graphDo.getRow("O365DashboardGraphs", graphCriteria.and(userCriteria));
			if (userCustomizedRow != null) {
				return (Long) userCustomizedRow.get("DASHBOARD_GRAPH_ID");
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in obtaining graphId", e);
		}
		return -1L;
	}

	/**
	 * Maps the generated value of each listed UVH pattern back to its pattern string. The key is
	 * the generated value, so patterns that share a value keep only the last one read. Patterns
	 * that are absent are simply left out.
	 */
	public static HashMap<Long, String> getGraphIdList() {
		HashMap<Long, String> uvhVSGraphId = new HashMap<>();
		try {
			String[] o365GraphUVHPatterns = new String[] {"O365DashboardGraphs:DASHBOARD_GRAPH_ID:1", "O365DashboardGraphs:DASHBOARD_GRAPH_ID:6",
					"O365DashboardGraphs:DASHBOARD_GRAPH_ID:2", "O365DashboardGraphs:DASHBOARD_GRAPH_ID:3", "O365DashboardGraphs:DASHBOARD_GRAPH_ID:5"};
			Criteria o365GraphUVHListCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), o365GraphUVHPatterns,
					QueryConstants.IN);
			DataObject o365GraphUVHDataObject = CommonUtil.getPersistenceLite().get("UVHValues", o365GraphUVHListCriteria);
			if (!o365GraphUVHDataObject.isEmpty()) {
				Iterator<Row> rowList = o365GraphUVHDataObject.getRows("UVHValues");
				Row row;
				while (rowList.hasNext()) {
					row = (Row) rowList.next();
					String pattern = (String) row.get("PATTERN");
					Long value = (Long) row.get("GENVALUES");
					uvhVSGraphId.put(value, pattern);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting graph id list");
		}
		return uvhVSGraphId;
	}


}
