package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	
	public static JSONObject getMonitorComponents(JSONObject compDetails, ArrayList delegatedMonitorProfiles) throws Exception {
		
		HDTAuthObject authObject		=	HDTAuthHandler.getAuthObject();

		String	o365Service		=	compDetails.optString("O365_SERVICE",null);
		Long	paramType		=	Long.parseLong(compDetails.optString("MONITOR_REPORT_TYPE",null));

		JSONObject navigationDetails	=	compDetails.has("NAVIGATION") ? new JSONObject(compDetails.optString("NAVIGATION",null).toString()):new JSONObject();
		JSONObject componentDetails	=	new JSONObject();
		
		JSONObject	accDetails	=	Office365Handler.getAccountDetails(compDetails.getLong("O365_ACCOUNT_ID"));

		Connection			connection		=	null;
		RelationalAPI		relationalAPI	=	null;
		
		SelectQuery query	=	null;
		
		// ALL_SERVICE_HEALTH reads every endpoint parameter straight from O365MonitorParameters
		// with no profile table, so no MONITOR_PROFILE_ID is selected and no O365_SERVICE filter
		// is applied further down.
		if(!(compDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH"))) {
			query	= new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
			query.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters", new String[] { "MONITOR_PROFILE_ID" }, new String[] { "MONITOR_PROFILE_ID" }, 1));
			query.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 1));
			query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
		}
		else {
			query	= new SelectQueryImpl(Table.getTable("O365MonitorParameters"));
			query.addJoin(new Join("O365MonitorParameters", "O365MonitorProfileVsParameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 1));
		}


		query.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"));
		query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
		query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));

		// For ALL_SERVICE_HEALTH the parameter type is always ENDPOINT_PROFILE, whatever
		// MONITOR_REPORT_TYPE says; otherwise the requested type is used.
		Criteria crit	=	new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), Long.valueOf(compDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH") ? MonitorConstants.ENDPOINT_PROFILE.intValue() : paramType.longValue()), QueryConstants.EQUAL);
		// The Long values are compared with ==, so this branch matches only when both refer to the
		// same Long object, not just an equal value.
		if(paramType ==	MonitorConstants.ENDPOINT_PARAMS) {
			crit = crit.or(Column.getColumn("O365MonitorParameters","PARAMETER_TYPE"), MonitorConstants.ENDPOINT_URI_PARAMS, QueryConstants.EQUAL);
		}
		
		// A non-null list limits the results to the caller's delegated profiles and parameters;
		// null means no delegation limit.
		if(delegatedMonitorProfiles != null) {
			crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"),delegatedMonitorProfiles.toArray(),QueryConstants.IN);
			crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "PARAMETER_ID"),authObject.getDelegatedMonitorParams(compDetails.getLong("O365_ACCOUNT_ID")).toArray(),QueryConstants.IN);
		}
		
		

		if(!compDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH")) {
			crit =	crit.and(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), o365Service, QueryConstants.EQUAL);
		}

		
		// Filter components by the searched parameter value
		if(compDetails.has("COMPONENT_SEARCH")) {
			Criteria		searchCrit		=	null;
			JSONObject	searchValue			=	compDetails.getJSONObject("COMPONENT_SEARCH");
			
			String value			=	searchValue.optString("PARAMETER_VALUE",null);
			
			if(StringUtils.isNotBlank(value)) {
				// When the search text appears in the first label of the account's domain, that
				// part is swapped for the %domain% placeholder stored in PARAMETER_VALUE. Both the
				// text before the first dot and the text before the first hyphen are tried, so
				// "contoso.mail" and "contoso-files" both become "%domain%...".
				if(accDetails.optString("O365_ACCOUNT",null).split("\\.")[0].contains(value) && StringUtils.isNotBlank(value)) {
					
					String[] param	=	value.split("\\.");
					// The criteria use comparator 12 with case sensitivity off, matching the
					// stored value against the rewritten search text.
					searchCrit		=	new Criteria(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"),value.replace(param[0], "%domain%"),12,false);
					
					param				=	value.split("-");
					searchCrit	=	searchCrit.or(new Criteria(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"),value.replace(param[0], "%domain%"),12,false));
				}
				else {
					searchCrit	=	new Criteria(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"),value,12,false);
				}
				crit =	crit.and(searchCrit);
			}
		}
		
		query.setCriteria(crit);
		query.addSortColumn(new SortColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), true));

		int	startCount		=	0;
		int	endCount	=	0;
			
		int	recPerPage		=	navigationDetails.optInt("RECORDS_PER_PAGE",25);
		int	pageNav		=	navigationDetails.optInt("PAGE_NAVIGATION",1);
		
		// Counts the rows before the range is set, so the total covers every match and not just
		// one page.
		int	totalUsers	=	DBUtil.getQueryResultCount(query);
		
		// Example: 60 rows at 25 per page gives maxPageNav 2, and a third, partial page exists.
		int maxPageNav		=	totalUsers/recPerPage;
		
		// A page of -1, or one past the end, moves to the last page. With 60 rows and 25 per page
		// that is page 3; with 50 rows it is page 2.
		if(pageNav==-1 || pageNav>maxPageNav)
		{
			pageNav = (totalUsers % recPerPage == 0) ? maxPageNav : maxPageNav + 1;
		}
		
		// The start is 1-based. Example: page 3 at 25 per page starts at row 51.
		startCount		= ((recPerPage*pageNav)-recPerPage)+1;
				
		// With no rows the last page works out to 0, so the page is reset to 1 and the start to 0.
		if(pageNav<=0) {
			pageNav		=	1;
			startCount		=	0;
		}

		// recPerPage is used as the divisor above, so a RECORDS_PER_PAGE of 0 throws before this
		// point.
		query.setRange(new Range(startCount, recPerPage));

		
		DataSet	ds	=	null;
		try {
			
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, connection);	
			
			JSONArray		components				=	new JSONArray();
			
			while(ds.next()) {

				JSONObject	component		=	new JSONObject();
				component.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
				// Fills the %domain% placeholder back in with the first dot label of the account
				// name, the reverse of the search rewrite.
				component.put("PARAMETER_VALUE", ds.getAsString("PARAMETER_VALUE").replace("%domain%",accDetails.optString("O365_ACCOUNT",null).split("\\.")[0]));
				component.put("PORT", ds.getValue("PORT"));
				
				components.put(component);
				endCount++;
			}

			JSONObject	navigation	=	new JSONObject();
			navigation.put("START_COUNT", startCount);
			// The end is computed from the page start plus the rows actually read, so a short last
			// page reports its true end. Example: 60 rows on page 3 gives 50 + 10 = 60.
			navigation.put("END_COUNT", ((recPerPage*pageNav)-recPerPage)+endCount);
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			
			componentDetails.put("NAVIGATION", navigation);
			componentDetails.put("DATA_ARRAY", components);
		
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			DBUtil.safeClose(connection,ds);
		}

		return componentDetails;
	}

	public static void saveMonitorProfile(JSONObject profileDetails) throws Exception {
		
		// An edit is refused unless the user created the profile, is the default admin, or holds
		// the super admin role on the account.
		if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
			Criteria criteria =	new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorReportProfiles","CREATED_BY"),profileDetails.getLong("USER_ID"),QueryConstants.EQUAL));
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(profileDetails.getLong("USER_ID"));
			if(CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles", criteria).isEmpty() && !authObject.isDefaultAdmin && !(authObject.getAccountVTsWithSuperAdminRole().containsKey(profileDetails.getLong("O365_ACCOUNT_ID")))) {
				throw new IllegalAccessException("o365.admin.profiles.actions_not_allowed");
			}
		}

		// ALL_SERVICE_HEALTH profiles always use the ALL_SERVICE type; other services read
		// MONITOR_PROFILE_TYPE from the input.
		Long	profileType =	profileDetails.optString("O365_SERVICE",null).equalsIgnoreCase("ALL_SERVICE_HEALTH") ? MonitorConstants.ALL_SERVICE.longValue() : profileDetails.getLong("MONITOR_PROFILE_TYPE");
		
		DataObject	dataObject	=	CommonUtil.getPersistence()
				.get("O365MonitorProfileDetails", 
						new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), profileDetails.optString("O365_SERVICE",null), QueryConstants.EQUAL)
						.and(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"),profileType,QueryConstants.EQUAL));
		
		Row	profileDetailRow		=	dataObject.getFirstRow("O365MonitorProfileDetails");
		
				
		// The name check trims the name, collapses repeated spaces and ignores case, within one
		// account. When editing, the profile itself is left out of the check so it does not clash
		// with its own name.
		Criteria nameCrit	=	new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.optString("REPORT_PROFILE_NAME",null).trim().replaceAll(" +", " "), QueryConstants.EQUAL,false)
								.and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);

		if(profileDetails.has("MONITOR_REPORT_PROFILE_ID"))
		{
			nameCrit	=	nameCrit.and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"),profileDetails.get("MONITOR_REPORT_PROFILE_ID"),QueryConstants.NOT_EQUAL);
		}

		DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", nameCrit);
		
		if(dataObj.isEmpty()){
			
			DataObject dObj		=	CommonUtil.getPersistence().constructDataObject();
			Row	profileRow		=	new Row("O365MonitorReportProfiles");
			
			if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
				profileRow.set("MONITOR_REPORT_PROFILE_ID", profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
			}
			
			// profileDetailRow comes from getFirstRow on the service/type lookup; this line and
			// the CATEGORY_GROUP reads below assume that lookup found a row.
			profileRow.set("MONITOR_PROFILE_ID", profileDetailRow.get("MONITOR_PROFILE_ID"));
			profileRow.set("REPORT_PROFILE_NAME", profileDetails.optString("REPORT_PROFILE_NAME",null));
			profileRow.set("ENABLED", Boolean.TRUE);
			profileRow.set("MONITOR_REPORT_TYPE", profileDetailRow.get("MONITOR_PROFILE_TYPE"));
			Long userId =	profileDetails.getLong("USER_ID");
			Date tN = new Date();
			Timestamp timeNow = new Timestamp(tN.getTime());
			profileRow.set("CREATED_BY", userId);
			profileRow.set("MODIFIED_BY", userId);
			profileRow.set("CREATED_TIME",timeNow);
			profileRow.set("MODIFIED_TIME",timeNow);
			profileRow.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
			
			if(profileDetails.has("CUSTOM_DESCRIPTION")) {
				profileRow.set("CUSTOM_DESCRIPTION", profileDetails.get("CUSTOM_DESCRIPTION"));
			}
			
			dObj.addRow(profileRow);
			
			// For a new profile no id was set, so this is whatever the persistence layer gives the
			// row. The child rows refer to it, which ties them to the parent when everything is
			// added together.
			Object reportProfileId = profileRow.get("MONITOR_REPORT_PROFILE_ID");
			
			if(profileDetails.has("ALERT_ENABLED")) {
				
				Row notifyRow	=	new Row("O365MonitorProfileAlertSettings");
				
				notifyRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
				
				// Notification settings are stored only when alerts are on; when they are off,
				// only the ALERT_ENABLED=false flag is saved.
				if(profileDetails.optBoolean("ALERT_ENABLED")) {
					notifyRow.set("ALERT_ENABLED", Boolean.valueOf(profileDetails.getBoolean("ALERT_ENABLED")));
					notifyRow.set("NOTIFY_ON", Long.valueOf(profileDetails.getLong("NOTIFY_ON")));
					notifyRow.set("NOTIFY_FOR", Long.valueOf(profileDetails.getLong("NOTIFY_FOR")));
					notifyRow.set("INCLUDE_EVENT_DETAILS", Boolean.valueOf(profileDetails.getBoolean("INCLUDE_EVENT_DETAILS")));
				}
				else {
					notifyRow.set("ALERT_ENABLED", Boolean.FALSE);
				}
				dObj.addRow(notifyRow);
			}
			
			if(profileDetails.optBoolean("IS_ADVANCE_CONFIG")) {

				Row		pollRow		=	new Row("O365MonitorProfilePollingSettings");

				pollRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
				pollRow.set("INCIDENT_THRESHOLD_GT", profileDetails.getLong("INCIDENT_THRESHOLD_GT"));
				pollRow.set("ADVISORY_THRESHOLD_GT", profileDetails.getLong("ADVISORY_THRESHOLD_GT"));
				pollRow.set("HEALTHY_THRESHOLD_LT", profileDetails.getLong("HEALTHY_THRESHOLD_LT"));
				pollRow.set("UP_TO_DOWN_FREQUENCY", profileDetails.getLong("UP_TO_DOWN_FREQUENCY"));
				pollRow.set("DOWN_TO_UP_FREQUENCY", profileDetails.getLong("DOWN_TO_UP_FREQUENCY"));
				pollRow.set("POLLING_TIMEOUT", profileDetails.getLong("POLLING_TIMEOUT"));

				
				dObj.addRow(pollRow);
			}
			
			JSONArray	components = profileDetails.getJSONArray("SELECTED_COMPONENTS");
			
			for(int i=0; i < components.length();	i++) {
				
				Row	reportVsParams	=	new Row("O365MonitorReportProfileVsParameters");
				
				reportVsParams.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
				reportVsParams.set("MONITOR_PROFILE_PARAM_ID",components.getLong(i));

				dObj.addRow(reportVsParams);
			}
			
			if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
				Criteria c =  new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL);
				// Reads both the profile's own LHS menu row and the rows with no profile id, and
				// hands them to createMonitoringLHSRow.
				c = c.or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
				Row lhsRow = createMonitoringLHSRow(CommonUtil.getPersistenceLite().get("O365MonitorLHSPanelMenus", c), profileRow,profileDetailRow.get("CATEGORY_GROUP").toString(),profileDetails.has("MONITOR_REPORT_PROFILE_ID"));
				dObj.addRow(lhsRow);
				// An edit is saved as a diff against the stored rows rather than added, so
				// existing child rows are updated or removed to match dObj.
				updateReportProfile(dObj,profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
			}else {
				Row lhsRow = createMonitoringLHSRow(null, profileRow,profileDetailRow.get("CATEGORY_GROUP").toString(),profileDetails.has("MONITOR_REPORT_PROFILE_ID"));
				dObj.addRow(lhsRow);
				CommonUtil.getPersistence().add(dObj);
			}
			
			Long monitorReportProfileId	=	null;
			
			if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
				monitorReportProfileId	=	profileDetails.getLong("MONITOR_REPORT_PROFILE_ID");
			}
			else {
				// A new profile's generated id is found again by its exact name within the
				// account. This relies on the uniqueness check above.
				monitorReportProfileId	=	(Long) CommonUtil.getPersistence()
						.get("O365MonitorReportProfiles",
								new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL)
								.and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
							.getFirstRow("O365MonitorReportProfiles")
							.get("MONITOR_REPORT_PROFILE_ID");
			}
			
			// Turning alerts off passes null templates, which handles the templates already
			// configured for this profile.
			if(profileDetails.optBoolean("ALERT_ENABLED")) {
				NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, profileDetails.getJSONArray("MAIL_TEMPLATES"));
			}
			else {
				NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, null);
			}
			
			
			JSONObject	activity	=	new JSONObject();
			
			activity.put("TARGET", profileDetails.get("REPORT_PROFILE_NAME"));
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("ACTIVITY_TYPE_ID", profileDetails.has("MONITOR_REPORT_PROFILE_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
			activity.put("STATUS", "o365.delegation.hdt_audit.success");
			
			activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(profileDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
			
			HDTAuditHandler.updateHDDAudit(activity,false);
			
			// Drops the user's cached auth object so later checks see the changed profile.
			HDTAuthObject.removeOldAuthObject(profileDetails.getLong("USER_ID"));
			
		}
		else {
			throw new Exception("Profile Name Already Exists");
		}
	}

	/**
	 * Diffs the stored profile and its child tables against newDO, then applies only the changes.
	 * The three optional tables let the load succeed when those child rows are absent.
	 */
	public static void updateReportProfile(DataObject newDO, Long reportProfileId) throws Exception {
		
		Criteria crit	=	new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
		
		List<String>	tableList		=	new ArrayList<String>();
		tableList.add("O365MonitorReportProfiles");
		tableList.add("O365MonitorReportProfileVsParameters");
		tableList.add("O365MonitorProfileAlertSettings");
		tableList.add("O365MonitorProfilePollingSettings");
		tableList.add("O365MonitorLHSPanelMenus");

		
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add("O365MonitorProfileAlertSettings");
		optionalTables.add("O365MonitorProfilePollingSettings");
		optionalTables.add("O365MonitorReportProfileVsParameters");
		
		DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
		
		DataObject	diffDO	=	oldDO.diff(newDO);
		if(diffDO.size("O365MonitorReportProfiles")>0) {
			Row monitorReportO = oldDO.getFirstRow("O365MonitorReportProfiles");
			Row monitorReportN = diffDO.getFirstRow("O365MonitorReportProfiles");
			// The new row has its own creation time and user, so the originals are copied back and
			// an edit keeps the first creator and time.
			monitorReportN.set("CREATED_TIME", monitorReportO.get("CREATED_TIME"));
			monitorReportN.set("CREATED_BY", monitorReportO.get("CREATED_BY"));
			diffDO.updateRow(monitorReportN);
		}
		CommonUtil.getPersistence().update(diffDO);
	}

	public static JSONObject getReportProfileDetails(Long reportProfileId) throws Exception {
		return getReportProfileDetails(reportProfileId, null);
	}

}
