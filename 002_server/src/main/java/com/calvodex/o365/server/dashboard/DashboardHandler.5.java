package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHandler {

	public static Logger logger = Logger.getLogger("O365Logger");
	private static final Long SINGLE_DATA_TILE = 1l;
	private static final Long DOUBLE_DATA_TILE = 2l;
	private static final Long TRIPLE_DATA_TILE = 3l;

	/*
	 * Builds the dashboard tile statistics for a user, reading cached tile values
	 * where they exist and computing and caching them otherwise.
	 */
	public static JSONArray getDashboardStats(long accId, long userId, Long graphModelId, Long modelType, HttpServletRequest request) throws Exception {
		JSONArray stats = new JSONArray();
		Connection connection = null;
		DataSet ds = null, dataset = null;
		boolean tileReportStatus = true;
		JSONObject tileCache = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			if (AuthUtil.getUserCredential() == null) {
				rb = I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId, request));
			}
			HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
			JSONArray domains = null;
			HashSet<String> delegatedDomains = new HashSet<String>();
			Boolean isVTSupported = true;
			if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
				isVTSupported = false;
				domains = TechnicianUserHandler.getDelegatedDomains(userId, accId);
				for(int i=0; domains != null && i<domains.length(); i++) {
					delegatedDomains.add(domains.optString(i, null));				
				}
			}
			Boolean allowManageCrit = LicenseHandler.getUserLicenseCount() != -1 ||  !ProductHandler.getParam("LICENSE_MANAGED", accId, null, "false").equals("false") ; 
			DataObject quickActions = CommonUtil.getPersistence().get("O365GraphModelsVsQuickActions", (Criteria) null);
			HashSet<Long> delegatedReports = authObj.getDelegatedReports(accId);
			// An empty delegated-report set shows tile report links only to the default admin; any
			// delegated report shows them to everyone holding it.
			tileReportStatus = delegatedReports.isEmpty() ? authObj.isDefaultAdmin : true;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365GraphModels"));
			Criteria crit = new Criteria(Column.getColumn("O365GraphModels", "MODEL_TYPE"), modelType, 0);
			if (graphModelId != null) {
				crit = crit.and(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, 0);
			} else {
				crit = crit.and(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, 0);
				sq.addJoin(new Join("O365GraphModels", "O365DashboardGraphs", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, 2));
				sq.addSelectColumn(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"));
				// The tile cache is read before the sort column is added, so the derived subquery
				// selecting DASHBOARD_GRAPH_ID carries no ORDER BY; the sort is attached
				// afterwards for the main query only.
				tileCache = getDashboardCache(accId, new DerivedColumn("DASHBOARD_GRAPH_ID", sq));
				sq.addSortColumn(new SortColumn(Column.getColumn("O365DashboardGraphs", "PRIORITY"), true));
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("O365GraphModels", "*"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(sq, connection);
			while (ds.next()) {
				// With a fixed graphModelId the id stays -1, so cache lookups are keyed by "-1"
				// and results are never written back, because every updateCache call is guarded by
				// graphModelId == null.
				Long currentdashboardGraphId = -1L;
				JSONObject tileData = new JSONObject();
				String modelName = ds.getAsString("MODEL_NAME");
				Long currentGraphModelId = ds.getAsLong("GRAPH_MODEL_ID");
				if (graphModelId == null) {
					currentdashboardGraphId = ds.getAsLong("DASHBOARD_GRAPH_ID");
				}
				if (modelName.equalsIgnoreCase("MANAGE_LICENSE_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						Table table = Table.getTable("O365ServiceLicenseDetails");
						SelectQuery query = new SelectQueryImpl(table);
						Pair<Long, Boolean> genDetails = getLatestReportGenId(ReportHandler.getReportId("LICENSE_DETAILS"), accId, true);
						Long reportGenId = genDetails.getKey();
						Criteria c;
						// When the pair's flag is set, rows are matched by their own GENERATION_ID
						// being greater than or equal to the id; otherwise they must appear in the
						// object report result for exactly that generation.
						if (genDetails.getValue()) {
							c = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "GENERATION_ID"), reportGenId, 4);
						} else {
							Join join = new Join(Table.getTable("O365ServiceLicenseDetails"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							query.addJoin(join);
							join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable("O365ReportGenerationDetails"), new String[] { "REPORT_GENERATION_ID" }, new String[] { "REPORT_GENERATION_ID" }, 2);
							query.addJoin(join);
							c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accId, 0));
						c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "TARGET_CLASS"), "user", 0, false));
						c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), "mcopstnc", 13));
						query.setCriteria(c);
						query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "ACTIVE_UNITS"));
						query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "CONSUMED_UNITS"));
						logger.fine("licStats query:" + relationalAPI.getSelectSQL(query));
						dataset = relationalAPI.executeQuery(query, connection);
						long actCount = 0l, consumedCount = 0l, unusedCount = 0l;
						while (dataset.next()) {
							actCount = actCount + (Long) dataset.getValue("ACTIVE_UNITS");
							consumedCount = consumedCount + (Long) dataset.getValue("CONSUMED_UNITS");
							// Rows where consumed units exceed active units add nothing to the
							// unused total, so an over-assigned license never lowers it; for
							// example 10 active and 12 consumed adds 0, not -2.
							if ((Long) dataset.getValue("ACTIVE_UNITS") - (Long) dataset.getValue("CONSUMED_UNITS") >= 0)
								unusedCount = unusedCount + (Long) dataset.getValue("ACTIVE_UNITS") - (Long) dataset.getValue("CONSUMED_UNITS");
						}
						JSONArray val = new JSONArray();
						// A report generation id of 0 means no report has been generated, so "-"
						// is shown instead of zero counts, and such placeholders are never cached.
						val.put(reportGenId != 0 ? unusedCount : "-");
						val.put(reportGenId != 0 ? actCount : "-");
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.unused_total_licenses");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.unused_total_licenses"));
						data.put("VALUE", val);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-1");
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
				} else if (modelName.equalsIgnoreCase("PASSWORD_EXPIRATION_TILE") || modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
					// Only the blocked-users tile is served from the cache; the
					// password-expiration tile is always recomputed, because its soon-to-expire
					// window moves with the current time.
					if (!modelName.equalsIgnoreCase("BLOCKED_USERS_TILE") || !tileCache.has(currentdashboardGraphId.toString())) {
						Table usersTable = Table.getTable("O365Users");
						Column countCol = Column.getColumn(null, "*").count();
						Column now = Column.createFunction("SYSDATE", new Object[0]);
						now.setDataType("TIMESTAMP");
						countCol.setColumnAlias("USER_COUNT");
						SelectQuery expiredQuery = new SelectQueryImpl(usersTable);
						Long reportId = ReportHandler.getReportId("ALL_USERS");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
					    Join reportResultJoin = null;
					    Criteria reportResultCrit;
						if (latestReportGenId.getValue()) {
							  reportResultCrit = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, 4);
						} else {
							  reportResultJoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							  expiredQuery.addJoin(reportResultJoin);
							  reportResultCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						reportResultCrit = DBUtil.andCriteria(reportResultCrit, new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1));
						expiredQuery.addSelectColumn(countCol);
						Function expiredDummyCol = Column.createFunction("DUMMY_COL", new Object[] { "EXPIRED_USER" });
						expiredDummyCol.setColumnAlias("USER_TYPE");
						expiredDummyCol.setDataType("NCHAR");
						expiredQuery.addSelectColumn(expiredDummyCol);
						Criteria expiredCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, 7);
						expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "PWD_NEVER_EXPIRES"), false, 0));
						expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0));
						expiredCrit = expiredCrit.and(reportResultCrit);
						if(isVTSupported) {
							// A delegated set holding -1 or the default virtual tenant means
							// unrestricted access, so the user-principal-name filter is added only
							// for narrower delegations.
							if (!delegatedVTS.contains(-1L) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
								expiredCrit = expiredCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));	
							}
						} else if(delegatedDomains.size()>0) {
							expiredCrit = expiredCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if (allowManageCrit) {
							expiredCrit = expiredCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						expiredQuery.setCriteria(expiredCrit);
						SelectQuery lockedOutQuery = new SelectQueryImpl(usersTable);
						// The report-result join exists only on the exact-generation path, and the
						// shared criteria reference its table, so every union branch must add the
						// same join.
						if(reportResultJoin != null) {
						  lockedOutQuery.addJoin(reportResultJoin);
						}
						lockedOutQuery.addSelectColumn(countCol);
						Function lockedOutDummyCol = Column.createFunction("DUMMY_COL", new Object[] { "LOCKED_OUT_USER" });
						lockedOutDummyCol.setDataType("NCHAR");
						lockedOutDummyCol.setColumnAlias("USER_TYPE");
						lockedOutQuery.addSelectColumn(lockedOutDummyCol);
						Criteria lockedOutCrit = new Criteria(Column.getColumn("O365Users", "BLOCK_CREDENTIAL"), true, 0);
						lockedOutCrit = lockedOutCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0));
						lockedOutCrit = lockedOutCrit.and(reportResultCrit);
						if(isVTSupported) {
							if (!delegatedVTS.contains(-1L) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
								lockedOutCrit = lockedOutCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if(delegatedDomains.size()>0) {
							lockedOutCrit = lockedOutCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if (allowManageCrit) {
					        lockedOutCrit = lockedOutCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						lockedOutQuery.setCriteria(lockedOutCrit);
						SelectQuery toExpireQuery = new SelectQueryImpl(usersTable);
						if(reportResultJoin != null) {
						  toExpireQuery.addJoin(reportResultJoin);
						}
						toExpireQuery.addSelectColumn(countCol);
						Function toExpireDummyCol = Column.createFunction("DUMMY_COL", new Object[] { "SOON_TO_EXPIRE_USER" });
						toExpireDummyCol.setDataType("NCHAR");
						toExpireDummyCol.setColumnAlias("USER_TYPE");
						toExpireQuery.addSelectColumn(toExpireDummyCol);
						Criteria toExpireCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, 4);
						// The soon-to-expire window ends seven days from now; for example a
						// request made at noon counts expiry dates up to noon one week later,
						// shifted into JVM time for this user.
						long endtime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7);
						Object filVal = TimeZoneHandler.getJVMTime(endtime,userId);
						toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), filVal, 6));
						toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "PWD_NEVER_EXPIRES"), false, 0));
						toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0));
						toExpireCrit = toExpireCrit.and(reportResultCrit);
						if(isVTSupported) {
							if (!delegatedVTS.contains(-1L) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
								toExpireCrit = toExpireCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if(delegatedDomains.size()>0) {
							toExpireCrit = toExpireCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if (allowManageCrit) {
							toExpireCrit = toExpireCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						toExpireQuery.setCriteria(toExpireCrit);
						// The three counts run as one UNION ALL and each row is labelled by the
						// USER_TYPE dummy column, so one round trip returns every count and the
						// loop below tells them apart by that label.
						UnionQuery userStatsQuery = new UnionQueryImpl(expiredQuery, lockedOutQuery, true);
						userStatsQuery = userStatsQuery.union(toExpireQuery, true);
						JSONObject userStats = new JSONObject();
						logger.fine("userStats query:" + relationalAPI.getSelectSQL(userStatsQuery));
						dataset = relationalAPI.executeQuery(userStatsQuery, connection);
						while (dataset.next()) {
							String key = (String) dataset.getValue("USER_TYPE");
							// USER_COUNT is read back as an Integer and widened to Long, so the
							// cast fails if the driver returns a different numeric type.
							Long value = new Long(((Integer) dataset.getValue("USER_COUNT")).intValue());
							// The blocked-users tile keeps only the locked-out count; the other
							// two union rows are still fetched but dropped.
							if (modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
								if (key.equalsIgnoreCase("LOCKED_OUT_USER")) {
									userStats.put(key, value);
								}
							} else {
								userStats.put(key, value);
							}
						}
						JSONObject data = new JSONObject();
						if (modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
							data.put("KEY", "o365.dashboard.title.blocked_users");
							data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.blocked_users"));
							data.put("VALUE", reportGenId != 0 ? userStats.get("LOCKED_OUT_USER") : "-");
						} else {
							data.put("KEY", "o365.dashboard.title.password_exp_soon_to_expire");
							data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.password_exp_soon_to_expire"));
							JSONArray val = new JSONArray();
							val.put(reportGenId != 0 ? userStats.get("EXPIRED_USER") : "-");
							val.put(reportGenId != 0 ? userStats.get("SOON_TO_EXPIRE_USER") : "-");
							data.put("VALUE", val);
						}
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					} else {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					}
					if (modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
						tileData.put("TILE_TYPE", SINGLE_DATA_TILE);
						tileData.put("TILE_CLASS", "db-tile-3");
					} else {
						tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
						tileData.put("TILE_CLASS", "db-tile-2");
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
				} else if (modelName.equalsIgnoreCase("MONITOR_SERVICE_HEALTH_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONArray cachedTiles = tileCache.getJSONArray(currentdashboardGraphId.toString());
						for(int index=0;index<cachedTiles.length();index++) {
							JSONObject tile = cachedTiles.getJSONObject(index);
							tile.put("KEY_CLIENT_VALUE", rb.getString(tile.getString("KEY")));
							cachedTiles.put(index,tile);
						}
						tileData.put("VALUES", cachedTiles);
					} else {
						JSONObject errorObject = LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL");
						DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accId, 0));
						Row confRow = dataObj.getFirstRow("O365MonitorTenantConfiguration");
						Boolean restrictMon = false;
						// Monitoring is treated as restricted if the license reports an error or
						// the tenant configuration is disabled; this assumes a configuration row
						// exists for the account.
						if(errorObject.optString("ERROR_MESSAGE",null) != null || !(Boolean)confRow.get("ENABLED")) {
							restrictMon = true;
						}
						JSONObject allServiceHealth = MonitorHandler.getAllServiceHealth(accId, null, userId);
						JSONArray data = new JSONArray();
						JSONObject obj = new JSONObject();
						obj.put("KEY", "o365.dashboard.title.healthy");
						obj.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.healthy"));
						obj.put("VALUE",(!restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? allServiceHealth.optLong("HEALTHY") : "-" );					
						obj.put("INCIDENT_FILTER","-1");
						data.put(obj);
						obj = new JSONObject();
						obj.put("KEY", "o365.dashboard.title.advisory");
						obj.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.advisory"));
						obj.put("VALUE",(!restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? allServiceHealth.optLong("ADVISORY") : "-" );					
						obj.put("INCIDENT_FILTER","0");
						data.put(obj);
						obj = new JSONObject();
						obj.put("KEY", "o365.dashboard.title.incident");
						obj.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.incident"));
						obj.put("VALUE",(!restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? allServiceHealth.optLong("INCIDENT") : "-" );					
						obj.put("INCIDENT_FILTER","1");
						data.put(obj);
						tileData.put("VALUES", data);
						// Service-health values are cached even when shown as "-", unlike the
						// report-backed tiles, which skip caching without a report.
						if (graphModelId == null) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
					}
					tileData.put("TILE_TYPE", TRIPLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-4");
				} else if (modelName.equalsIgnoreCase("EXCHAGE_AUDIT_SETTINGS_TILE")) {
					JSONArray filterArray = new JSONArray();
					JSONObject auditEnableFilter = new JSONObject();
					auditEnableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
					auditEnableFilter.put("FILTER_VALUE", "true");
					auditEnableFilter.put("FILTER_CONDITION", 0);
					auditEnableFilter.put("FILTER_CRITERIA", 0);
					auditEnableFilter.put("QUERY_CONSTANT", 0);
					auditEnableFilter.put("HAS_ERROR", false);
					auditEnableFilter.remove("TITLE");
					filterArray.put(auditEnableFilter);
					JSONObject auditDisableFilter = new JSONObject();
					auditDisableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
					auditDisableFilter.put("FILTER_VALUE", "false");
					auditDisableFilter.put("FILTER_CONDITION", 0);
					auditDisableFilter.put("FILTER_CRITERIA", 0);
					auditDisableFilter.put("QUERY_CONSTANT", 0);
					auditDisableFilter.put("HAS_ERROR", false);
					auditDisableFilter.remove("TITLE");
					filterArray.put(auditDisableFilter);
					if (tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MailboxSecurityDetails"));
						Long reportId = ReportHandler.getReportId("O365_MAILBOXES");
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"), reportGenId, 4);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365MailboxSecurityDetails"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), true, 1));
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Mailboxes","RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1));
						Criteria criteria = ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, 0).and(mapCrit);
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Criteria delegatedCrit = null;
						if(isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								delegatedCrit = VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Mailboxes","MAILBOX_UPN"));
								criteria = criteria.and(delegatedCrit);
							} 
						}else if(delegatedDomains.size()>0) {
							 delegatedCrit = getDominCriteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), delegatedDomains); 
							 criteria = criteria.and(delegatedCrit);
						}
						criteria = criteria.and(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accId, 0);
						selectQuery.addJoin(new Join("O365MailboxSecurityDetails", "O365Mailboxes", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
						Column countcol = Column.getColumn("O365MailboxSecurityDetails", "OBJECT_ID").count();
						countcol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countcol);
						// The query is cloned before any criteria are set, so the disabled count
						// reuses the same joins and count column with its own filter.
						SelectQuery auditSelectQuery = (SelectQuery) selectQuery.clone();
						selectQuery.setCriteria(criteria);
						CommonConstants.logger.fine(relationalAPI.getSelectSQL(selectQuery));
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long auditEnabled = 0L;
						while (dataset.next()) {
							auditEnabled = dataset.getAsLong("COUNT_COLUMN");
						}
						DBUtil.safeClose(dataset);
						if(delegatedCrit != null) {
							// The disabled count reuses the delegation filter and flips
							// AUDIT_ENABLED to not-equal, so the two counts cover complementary
							// sets within the same scope.
							delegatedCrit = delegatedCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, 1).and(mapCrit));
						} else {
							delegatedCrit = ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, 1).and(mapCrit);
						}
						delegatedCrit = delegatedCrit.and(Column.getColumn("O365Mailboxes","O365_ACCOUNT_ID"), accId, 0);
						auditSelectQuery.setCriteria(delegatedCrit);
						dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
						Long auditDisabled = 0L;
						while (dataset.next()) {
							auditDisabled = dataset.getAsLong("COUNT_COLUMN");		
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.mailbox_audit");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.mailbox_audit"));
						JSONArray val = new JSONArray();
						val.put((reportGenId)==0?"-":auditEnabled);
						val.put((reportGenId)==0?"-":auditDisabled);
						data.put("VALUE", val);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-5");
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb, filterArray));
					}
				} else if (modelName.equalsIgnoreCase("EMPTY_GROUPS_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
						Long reportId = ReportHandler.getReportId("ALL_GROUPS");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Groups", "GENERATION_ID"), reportGenId, 4);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365Groups"), Table.getTable("O365ObjectReportResult"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						Criteria deletedCriteria = new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), true, 1);
						// A null IS_DELETED counts as not deleted, so groups lacking the flag
						// still count as empty groups.
						deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), null, 0));
						mapCrit = DBUtil.andCriteria(mapCrit, deletedCriteria, new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "DynamicDistributionGroup", 1));
						Criteria criteria = new Criteria(Column.getColumn("O365Groups", "MEMBERS_COUNT"), 0, 0).and(mapCrit);
						// The group tile always applies the virtual-tenant group filter when
						// delegation is narrower, whether or not virtual tenants are supported,
						// and never uses delegated domains.
						if ((!delegatedVTS.contains(-1L)) && (!delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
							criteria = criteria.and(VirtualTenantsHandler.getVTGroupCriteria(delegatedVTS, Column.getColumn("O365Groups", "GROUP_ID")));
						}
						criteria = criteria.and(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), accId, 0);
						selectQuery.setCriteria(criteria);
						Column countCol = Column.getColumn("O365Groups", "GROUP_ID").count();
						countCol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countCol);
						CommonConstants.logger.fine(relationalAPI.getSelectSQL(selectQuery));
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long emptyGroups = null;
						while (dataset.next()) {
							emptyGroups = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.empty_groups");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.empty_groups"));
						data.put("VALUE", reportGenId == 0 ? "-" : (Object) emptyGroups);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", SINGLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-6");
					tileData.put("PARENT_QUICK_ACTION_NAME", rb.getString("o365.dashboard.action.add_member"));
				} else if (modelName.equalsIgnoreCase("DISABLE_EXCHANGE_USERS_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
						Long reportId = ReportHandler.getReportId("EX_USERS_DISABLED");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, 4);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1));
						Criteria criteria = new Criteria(Column.getColumn("O365Users", "ACCOUNT_DISABLED"), true, 0).and(ManageLicenseHandler.getManageRecipientCriteria("O365Users")).and(mapCrit);
						if (isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								criteria = criteria.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if (delegatedDomains.size() > 0) {
							criteria = criteria.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						criteria = criteria.and(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0);
						// Only these mailbox recipient types count as disabled Exchange users.
						criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "RECIPIENT_TYPE_DETAILS"), new String[] { "EquipmentMailbox", "RoomMailbox", "UserMailbox", "DiscoveryMailbox", "SharedMailbox" }, 8, false));
						selectQuery.setCriteria(criteria);
						Column countCol = Column.getColumn("O365Users", "OBJECT_ID").count();
						countCol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countCol);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long disabledExUsers = null;
						while (dataset.next()) {
							disabledExUsers = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.disabled_ex_user");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.disabled_ex_user"));
						data.put("VALUE", reportGenId == 0 ? "-" : (Object) disabledExUsers);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", SINGLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-7");
				} else if (modelName.equalsIgnoreCase("MFA_SETTINGS_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365UserAuthenticationSettings"));
						selectQuery.addJoin(new Join("O365UserAuthenticationSettings", "O365Users", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
						Long reportId = ReportHandler.getReportId("ALL_USERS");
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, 4);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1));
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						// A null generation id becomes 0 here, so the "-" checks below treat it as
						// no report.
						reportGenId = reportGenId == null ? 0L : reportGenId.longValue();
						Column countcol = Column.getColumn("O365UserAuthenticationSettings", "OBJECT_ID").count();
						countcol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countcol);
						// The clone shares the joins, including the report-result join, which the
						// MFA-disabled criteria depend on when matching by exact generation.
						SelectQuery auditSelectQuery = (SelectQuery) selectQuery.clone();
						Criteria criteria = ManageLicenseHandler.getManageRecipientCriteria("O365Users").and(Column.getColumn("O365UserAuthenticationSettings", "STATUS"), new String[] { "Enforced", "Enabled" }, 8, false);
						criteria = criteria.and(Column.getColumn("O365UserAuthenticationSettings", "O365_ACCOUNT_ID"), accId, 0);
						criteria = criteria.and(mapCrit);
						if (isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								criteria = criteria.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if (delegatedDomains.size() > 0) {
							criteria = criteria.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						criteria = criteria.and(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0);
						selectQuery.setCriteria(criteria);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long mfaEnabled = 0L;
						while (dataset.next()) {
							mfaEnabled = dataset.getAsLong("COUNT_COLUMN");
						}
						DBUtil.safeClose(dataset);
						// The MFA-disabled count matches STATUS outside Enforced and Enabled, the
						// complement of the enabled count under the same account, generation and
						// delegation filters.
						Criteria mfaCrit = ManageLicenseHandler.getManageRecipientCriteria("O365Users").and(Column.getColumn("O365UserAuthenticationSettings", "STATUS"), new String[] { "Enforced", "Enabled" }, 9, false);
						mfaCrit = mfaCrit.and(Column.getColumn("O365UserAuthenticationSettings", "O365_ACCOUNT_ID"), accId, 0);
						if (latestReportGenId.getValue()) {
							mfaCrit = mfaCrit.and(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, 4);
						} else {
							mfaCrit = mfaCrit.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						if (isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								mfaCrit = mfaCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if (delegatedDomains.size() > 0) {
							mfaCrit = mfaCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						auditSelectQuery.setCriteria(mfaCrit);
						dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
						Long mfaDisabled = 0L;
						while (dataset.next()) {
							mfaDisabled = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.mfa_status");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.mfa_status"));
						JSONArray val = new JSONArray();
						val.put(reportGenId == 0 ? "-" : mfaEnabled);
						val.put(reportGenId == 0 ? "-" : mfaDisabled);
						data.put("VALUE", val);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-8");
				}
				// Quick actions are taken from rows loaded once before the loop, filtered here per
				// graph model, so each tile avoids its own database read.
				Iterator actions = quickActions.getRows("O365GraphModelsVsQuickActions", new Criteria(Column.getColumn("O365GraphModelsVsQuickActions", "GRAPH_MODEL_ID"), currentGraphModelId, 0));
				JSONArray actionArray = new JSONArray();
				while (actions.hasNext()) {
					JSONObject obj = new JSONObject();
					Row action = (Row) actions.next();
					obj.put("LINK_TO", action.get("LINK_TO"));
					obj.put("ACTION_DISPLAY_NAME", rb.getString(action.get("ACTION_DISPLAY_NAME").toString()));
					if (action.get("LINK_TO").toString().equalsIgnoreCase("management.task")) {
						Long taskId = TaskUtils.getTaskId(action.get("MODEL_NAME").toString());
						// Task actions the user may not run, or that a UI-restricted license
						// without management excludes, are skipped entirely and never listed.
						if(!authObj.isTaskAllowed(taskId, accId)) {
							continue;
						}
						if(LicenseManager.getInstance().uiRestricted && !LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT")) {
							continue; 
						}
						obj.put("MODEL_ID", taskId);
					}
					if(action.get("LINK_TO").toString().equalsIgnoreCase("monitoring.viewMonitoring")) {
						JSONObject errorObject = LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL");
						Long profileId = MonitorHandler.getProfileIdByName(action.get("MODEL_NAME").toString(), accId);
						DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accId, 0));
						Row confRow = dataObj.getFirstRow("O365MonitorTenantConfiguration");
						// A monitoring license error replaces the tile's action label and marks it
						// as needing no action; a disabled configuration instead points users who
						// can manage profiles to the profile admin page.
						if(errorObject.optString("ERROR_MESSAGE",null) != null) {
							tileData.put("PARENT_QUICK_ACTION_NAME", rb.getString("o365.dashboard.action.no_monitoring_permission"));
							tileData.put("NO_ACTION_REQUIRED", true);
						} else if(!(Boolean)confRow.get("ENABLED") && authObj.lhsMenus.contains("MONITOR_PROFILES")) {
							tileData.put("PARENT_QUICK_ACTION_NAME", rb.getString("o365.dashboard.action.enable_monitoring"));
							obj.put("LINK_TO", "admin.monitorProfiles");
						} else {
							obj.put("ACTION_DISPLAY_NAME", rb.getString(action.get("ACTION_DISPLAY_NAME").toString()));
							obj.put("MODEL_ID",profileId);
						}
					}
					// Password-expiry actions appear only for default or super admins or users
					// given that menu; every other action is always listed.
					if(action.get("LINK_TO").toString().equalsIgnoreCase("admin.passwordExpiry") && (authObj.isDefaultAdmin || authObj.isSuperAdmin || authObj.lhsMenus.contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
						actionArray.put(obj);
					}else if(!action.get("LINK_TO").toString().equalsIgnoreCase("admin.passwordExpiry")){
						actionArray.put(obj);
					}
					
				}
				tileData.put("MODEL_NAME", modelName);
				tileData.put("QUICK_ACTIONS", actionArray);
				tileData.put("GRAPH_MODEL_ID", currentGraphModelId);
				tileData.put("TILE_DISPLAY_NAME", rb.getString(ds.getAsString("NAME")));
				if(graphModelId == null) {
					tileData.put("DASHBOARD_GRAPH_ID", currentdashboardGraphId);
				}	
				stats.put(tileData);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// The inner dataset and the outer result set are both closed here, since an exception
			// can leave either one open.
			DBUtil.safeClose(connection, dataset);
			DBUtil.safeClose(ds);
		}
		return stats;
	}

}
