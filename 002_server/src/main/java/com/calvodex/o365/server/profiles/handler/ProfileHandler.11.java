package com.calvodex.o365.server.profiles.handler;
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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for report profiles: targets, conversion of temporary profiles, generation status,
 * rules, columns, filters and custom views.
 */
public class ProfileHandler
{
	private static Logger logger;
	
	public static ArrayList<JSONObject> getProfileTargets(long reportProfileId){
		ArrayList<JSONObject> targets = new ArrayList<>();
		Connection connection=null;
	 	DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfileVsTarget"));
			// The join type is passed as the constant 2 rather than a named Join constant.
			query.addJoin(new Join("O365ReportProfileVsTarget","O365Mailboxes",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"}, 2));
			Criteria criteria=new Criteria(Column.getColumn("O365ReportProfileVsTarget","REPORT_PROFILE_ID"),reportProfileId, QueryConstants.EQUAL);
			// Only managed mailboxes are returned as targets, and discovery mailboxes are excluded
			// by RECIPIENT_TYPE_DETAILS.
			criteria=criteria.and(new Criteria(Column.getColumn("O365Mailboxes","MANAGED"), true, QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("O365Mailboxes","RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", QueryConstants.NOT_EQUAL, false));
			query.addSelectColumn(Column.getColumn("O365ReportProfileVsTarget", "*"));
			query.addSelectColumn(Column.getColumn("O365Mailboxes","OBJECT_ID","MBX_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365Mailboxes","EXT_OBJECT_ID","MBX_EXT_OBJECT_ID"));
			query.setCriteria(criteria);
	    	RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
	        dataSet = relationalAPI.executeQuery(query, connection);
    	   	while(dataSet.next()) {
    	   	    JSONObject target = new JSONObject();
    	   	    String extObjectId = dataSet.getAsString("MBX_EXT_OBJECT_ID");
    		    String mailboxUpn = dataSet.getAsString("USER_PRINCIPAL_NAME");
    		    // OBJECT_ID in the result holds the mailbox EXT_OBJECT_ID, not the internal
    		    // OBJECT_ID used for the join.
    		    target.put("OBJECT_ID",extObjectId);
    		    target.put("USER_PRINCIPAL_NAME",mailboxUpn);
    		    target.put("OBJECT_TYPE",dataSet.getAsString("OBJECT_TYPE"));
    	        targets.add(target);
    	    }
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return targets;
	}
	
	public static JSONObject convertTempProfileToPermanent(JSONObject details) throws Exception {
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
		// The OR fetches the profile by id and any profile holding the requested name in one read,
		// so the name clash can be checked against the same DataObject.
		c = c.or(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL,false));
		DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfiles",c);
		// If no row matches either the id or the name, nothing is written and details comes back
		// without LHS_MENU.
		if(!dObj.isEmpty()) {
			Row r = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL,false));
			// A name match on a different REPORT_PROFILE_ID means another profile already owns the
			// name. A match on the same id is the profile being renamed to its current name and is
			// allowed.
			if(r != null && !r.get("REPORT_PROFILE_ID").equals(details.get("REPORT_PROFILE_ID"))){
				throw new Exception("Name already exists");
			}
			Row profileRow = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
			profileRow.set("REPORT_PROFILE_NAME",details.get("REPORT_PROFILE_NAME"));
			profileRow.set("IS_TEMPORARY",false);
			if(details.has("SCHEDULE_DETAILS")) {
				JSONObject scd = details.getJSONObject("SCHEDULE_DETAILS");
				scd.put("TASK_NAME", "O365ContentSearchTask");
				// The schedule name is derived from the profile name, for example "Finance"
				// becomes "MAIL_CONTENT_Finance".
				scd.put("SCHEDULE_NAME", "MAIL_CONTENT_"+details.optString("REPORT_PROFILE_NAME",null));
				scd.put("DESCRIPTION", details.optString("REPORT_PROFILE_NAME",null));
				DataObject schDo = new WritableDataObject();
				SchedulerUtil.populateScheduleTables(scd, schDo);
				// The schedule is persisted first so that its generated SCHEDULE_ID exists and can
				// be linked to the profile row before the profile is saved.
				CommonUtil.getPersistenceLite().update(schDo);
				profileRow.set("SCHEDULE_ID",(schDo.getRow("Schedule").get("SCHEDULE_ID")));
			}
			// The audit menu row and the updated profile row are written in one update call of the
			// same DataObject.
			Row lhsRow = createAuditLHSRow(profileRow, details.optString("CATEGORY_GROUP"), null, false);
			dObj.addRow(lhsRow);
			dObj.updateRow(profileRow);
			CommonUtil.getPersistenceLite().update(dObj);
			
			JSONObject lhs = DBUtil.rowToJson(lhsRow);
			// MODEL_ID carries the profile id so the returned menu entry refers back to this
			// profile.
			lhs.put("MODEL_ID", profileRow.get("REPORT_PROFILE_ID"));
			details.put("LHS_MENU", lhs);
		}
		return details;
	}
	
	/**
	 * Inserts a generation record stamped with the current time as START_TIME and returns its
	 * generated id for later status updates.
	 */
	public static Long getReportProfileGenerationId(JSONObject props) throws JSONException, DataAccessException {
		Row r = new Row("O365ReportProfileGenerationDetails");
		r.set("REPORT_PROFILE_ID",props.get("REPORT_PROFILE_ID"));
		r.set("START_TIME",new Timestamp(System.currentTimeMillis()));
		
		DataObject wDO = new WritableDataObject();
		wDO.addRow(r);
		CommonUtil.getPersistenceLite().update(wDO);
		// REPORT_PROFILE_GENERATION_ID is read from the row after update, which relies on the
		// persistence layer filling in the generated key on the row that was added.
		return (Long)r.get("REPORT_PROFILE_GENERATION_ID");
	}

	/**
	 * Stamps END_TIME and STATUS on the single generation record matched by generationId. Failures
	 * are logged and not rethrown, so callers never see an exception from here.
	 */
	public static void updateProfileGenerationStatus(Long reportProfileId, Long generationId, String status, Long lastModified)
	{
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfileGenerationDetails");
			Criteria c = new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			updateQuery.setCriteria(c);
			updateQuery.setUpdateColumn("END_TIME",new Timestamp(System.currentTimeMillis()));
			updateQuery.setUpdateColumn("STATUS",status);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"updateProfileGenerationStatus",e);
		}
	}

	/**
	 * Loads the profile with its columns and its rules, conditions and condition values through
	 * left joins, so a profile without rules still yields rows.
	 */
	public static void setConfiguredRules(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
		
		SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		
		ruleQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"),QueryConstants.EQUAL));
		
		ruleQuery.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365ProfileDetails","O365ProfileVsColumns",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365ProfileVsColumns","O365ProfileColumnDetails",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN));
		
		ruleQuery.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365Rules","O365RuleConditions",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365RuleConditions","O365Conditions",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
		
		ruleQuery.addJoin(new Join("O365Conditions","O365ConditionValues",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
		// Selecting all columns of every joined table lets RuleUtil read rules, conditions and
		// column details from one DataObject.
		ruleQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject dObj = CommonUtil.getPersistenceLite().get(ruleQuery);

		setConfiguredRules(profileDetails, rb, dObj);
	}

	public static void setConfiguredRules(JSONObject profileDetails, ADSResourceBundle rb, DataObject dObj) throws Exception{
		// RULES and CRITERIA_PATTERN are set only when the profile has at least one rule.
		// Otherwise profileDetails is left as it was.
		if(!dObj.isEmpty() && dObj.containsTable("O365Rules")) {
			HashMap<String, String> filterDetails = new HashMap<String, String>();
			filterDetails.put("TABLE_NAME", "O365ProfileColumnDetails");
			filterDetails.put("COLUMN_NAME", "COLUMN_NAME");
			filterDetails.put("COLUMN_TABLE_NAME", "TABLE_NAME");
			filterDetails.put("TYPE_COLUMN", "COLUMN_TYPE");
			JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails, rb);
			
			JSONArray filters = rule.getJSONArray("FILTERS");
			
			// The OR is built before the AND, so the profile id restricts both the TARGET and the
			// CALLER criteria.
			Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"TARGET",QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"CALLER",QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap","PROFILE_ID"),profileDetails.getLong("PROFILE_ID"),QueryConstants.EQUAL));
			DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
			
			if(!profileCriteriaObj.isEmpty()) {
				for(Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap"); itr.hasNext();) {
					Row r = (Row) itr.next();
					Long columnId = (Long)r.get("COLUMN_ID");
					for(int index = 0 ; index < filters.length(); index++) {
						JSONObject filter = filters.getJSONObject(index);
						// Filters on a column mapped as TARGET or CALLER are relabelled with the
						// targets or callers text and given the audit-targets column type.
						if(columnId.equals(filter.getLong("COLUMN_ID"))) {
							// Any CRITERIA_NAME other than TARGET is shown with the callers label,
							// which holds because the query selects only TARGET and CALLER.
							filter.put("COLUMN_DISPLAY_NAME",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));
							filter.put("COLUMN_TYPE",ColumnDataType.AUDIT_TARGETS.getColumnDataType());
						}
					}
				}
			}
			profileDetails.put("RULES", filters);
			profileDetails.put("CRITERIA_PATTERN", rule.get("PATTERN"));
		}
	}

	public static List<DBColumn> getProfileColumns(JSONObject profileDetails) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
		Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN);
		sq.addJoin(columnjoin);
		Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL);
		sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
		sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
		sq.setCriteria(c);
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		// The column list depends on the profile details as well as on the rows loaded for
		// PROFILE_ID.
		AuditReportHandler instance =  new AuditReportHandler(profileDetails);
		return instance.getColumns(profileDetails, dObj);
	}

	public static JSONArray getFilterColumnDetails(JSONObject requestDetails, ADSResourceBundle rb) throws Exception{
		// stored as the raw list so it can be read back as List<DBColumn>
		requestDetails.put("ALL_COLUMNS", (Object) getProfileColumns(requestDetails));

		JSONArray allColumnDetails = new JSONArray();
		List<DBColumn> allColumns = (List<DBColumn>) requestDetails.get("ALL_COLUMNS");
		for (DBColumn column : allColumns) {
			JSONObject obj = column.toJSON(rb);
			// Only columns flagged FILTERABLE are returned, so a TARGET or CALLER mapping on a
			// non-filterable column finds no match and is skipped.
			if(obj.optBoolean("FILTERABLE")) {
				// The mailbox owner UPN of Exchange user activities is always treated as an
				// audit-targets column, whether or not a criteria mapping exists.
				if((column.getTableAlias().equalsIgnoreCase("O365ExchangeUserActivities") && column.getColumnName().equalsIgnoreCase("MAILBOX_OWNER_UPN"))) {
					obj.put("COLUMN_TYPE",ColumnDataType.AUDIT_TARGETS.getColumnDataType());
				}
				allColumnDetails.put(obj);
			}
		}
		
		Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"TARGET",QueryConstants.EQUAL);
		c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"CALLER",QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap","PROFILE_ID"),requestDetails.getLong("PROFILE_ID"),QueryConstants.EQUAL));
		DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
		
		if(!profileCriteriaObj.isEmpty()) {
			for(Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap"); itr.hasNext();) {
				Row r = (Row) itr.next();
				Long columnId = (Long)r.get("COLUMN_ID");
				JSONObject column = JSONUtil.getJSONObject(allColumnDetails,"COLUMN_ID", columnId);
				if(column != null) {
					// CLIENT_VALUE and COLUMN_DISPLAY_NAME receive the same localized text.
					column.put("CLIENT_VALUE",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));
					column.put("COLUMN_DISPLAY_NAME",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));
					column.put("COLUMN_TYPE",ColumnDataType.AUDIT_TARGETS.getColumnDataType());
				}
			}
		}
			
		return allColumnDetails;
	}
	
	
 	/**
 	 * Adds a default view only when the profile has no custom view at all, so repeated calls do
 	 * not create duplicates.
 	 */
 	public static void createViewIfNotAvailable(Long reportProfileId, Long userId) throws Exception{
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

		DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		if(dObj.isEmpty()) {
			Row defaultView = new Row("O365ReportProfileCustomView");
			defaultView.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
			defaultView.set("REPORT_PROFILE_ID", reportProfileId);
			// VIEW_TYPE -1 marks the default view, which getViewDetailsIfAvail looks for.
			defaultView.set("VIEW_TYPE", -1L);
			dObj.addRow(defaultView);
			CommonUtil.getPersistenceLite().add(dObj);
		}
	 }
 	
	
	public static void getViewDetailsIfAvail(JSONObject details) throws Exception{
		Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
		DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		if(!dObj.isEmpty()) {
			// Sorting ascending by VIEW_TYPE makes getFirstRow below return the row with the
			// smallest VIEW_TYPE, for example 2 before 5.
			dObj.sortRows("O365ReportProfileCustomView", new SortColumn[] { new SortColumn(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), true) });
			// Only when no row has VIEW_TYPE -1 are VIEW_ID and VIEW_TYPE copied into details;
			// when a -1 row exists, details is left unchanged.
			Row row = dObj.getRow("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), -1, QueryConstants.EQUAL));
			if(row==null) {
				row = dObj.getFirstRow("O365ReportProfileCustomView");
				details.put("VIEW_ID", row.get("VIEW_ID"));
				details.put("VIEW_TYPE", row.get("VIEW_TYPE"));
			}
		}
	}
}
