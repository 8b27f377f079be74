package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {
	private static Logger logger;
	static JSONObject tableColumns;
	

	/**
	 * Builds one page of mailboxes for a profile, with paging data, the managed count and the
	 * column headers to show.
	 */
	public static JSONObject getMailboxes(JSONObject targetProps, ADSResourceBundle rb) {

		JSONObject dataModel=new JSONObject();
		JSONArray users=null;

		DataSet dataSet=null;
		Connection connection=null;

		JSONObject columnObject=null;
		
		try {

			Long accountId=targetProps.getLong("O365_ACCOUNT_ID");
			String tableName="O365Mailboxes", tableColumn="OBJECT_ID", selectTable=targetProps.optString("SELECT_TABLE", null);

			JSONObject profileDetails=targetProps.optJSONObject("PROFILE_DETAILS");
			JSONObject navigation=targetProps.has("NAVIGATION")? targetProps.getJSONObject("NAVIGATION"):null;

			columnObject=tableColumns.getJSONObject("MAILBOX");

			Criteria crit= new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

			int recPerPage=25,pageNav=1,startCount=0,endCount=0;

			// Look up the report that backs the base table
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.optString("BASE_TABLE", null), QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
			long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());

			Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
			Join join=null;
			// A generation with a version filters the base table by GENERATION_ID directly; an
			// older one needs the join to the per-generation result table.
			if(reportGenRow!=null) {
				Long reportGenId= (Long)reportGenRow.get("REPORT_GENERATION_ID");
				if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
					crit = crit.and(new Criteria(Column.getColumn(tableName,"GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL));
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
					join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String [] { tableColumn }, new String [] { tableColumn }, Join.INNER_JOIN);

				}
			}

			crit=DBUtil.andCriteria(crit,new Criteria(Column.getColumn(tableName,"DELETED"), true,QueryConstants.NOT_EQUAL));
			Boolean isFilterApplied= true;
			Boolean isSearch= false;
			Criteria searchC=null;
			if(targetProps.has("TARGET_COLUMNS")){

				// This local array hides the static tableColumns field inside the loop only; the
				// field is used again further down for the navigation column lookup.
				JSONArray tableColumns=new JSONArray(targetProps.optString("TARGET_COLUMNS", null));
				for(int i=0; i<tableColumns.length(); i++){

					if(tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
						// Each target column that carries a SEARCH_VALUE adds a CONTAINS match on
						// its SERVER_VALUE column, and all such matches are ANDed together.
						Criteria searchNew= new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).optString("SERVER_VALUE",null)), tableColumns.getJSONObject(i).get("SEARCH_VALUE"), QueryConstants.CONTAINS,false);
						searchC=searchC!=null?searchC.and(searchNew):searchNew;
					}
				}
			}
			if(searchC!=null){
				isSearch=true;
				crit=crit.and(searchC);
			}

			// Restrict to entries with a UPN and, unless ALLOW_ALL is set, to managed ones

			if(!tableName.equalsIgnoreCase("O365Groups")&&(accountId !=-1)) {

				HDTAuthHandler authHandler= HDTAuthHandler.getAuthObject();
				JSONObject accDetail= Office365Handler.getAccountDetails(accountId);
				String domain= accDetail.optString("O365_ACCOUNT", null);

				// A CONTAINS match on the empty string keeps only rows whose UPN column holds a
				// value.
				crit=crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), "", QueryConstants.CONTAINS));
				if(!targetProps.optBoolean("ALLOW_ALL"))
					crit=crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
			}

			int selectedCount;

			if(navigation!=null) {
				recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")):25;
				pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")):1;
				// From here on column names come from the entry for TARGET_TYPE, not from the
				// MAILBOX entry chosen above.
				columnObject=tableColumns.getJSONObject(targetProps.optString("TARGET_TYPE", null));

				if(navigation.has("SEARCH_QUERY")) {

					JSONObject searchQuery=navigation.getJSONObject("SEARCH_QUERY");
					if(searchQuery.has("USER_NAME") && !searchQuery.optString("USER_NAME", null).equalsIgnoreCase(""))
						crit=crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("USER_NAME", null)), searchQuery.optString("USER_NAME", null), QueryConstants.CONTAINS,false));
					if(searchQuery.has("UPN") && !searchQuery.optString("UPN", null).equalsIgnoreCase(""))
						crit=crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), searchQuery.optString("UPN", null), QueryConstants.CONTAINS,false));
				}

				if(navigation.has("FILTER_BY_MANAGED"))
					crit= crit.and((new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), QueryConstants.CONTAINS)) );

				// The managed count is recomputed whenever filters or search change or the caller
				// sent no SELECTED_COUNT; otherwise the caller's count is reused to save a query.
				if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT")||!navigation.has("SELECTED_COUNT")) {
					Criteria countCriteria=crit;
					if(!tableName.equalsIgnoreCase("O365groups"))
						countCriteria=countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
					selectedCount = getCount(tableName,join,countCriteria).intValue();
				}
				else
					selectedCount=navigation.getInt("SELECTED_COUNT");
			}
			else {
				// This first count is replaced by the one below, which adds the MANAGED
				// restriction.
				selectedCount = getCount(tableName,join,crit).intValue();
				Criteria countCriteria=crit;
				if(!tableName.equalsIgnoreCase("O365Groups"))
					countCriteria=countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
				selectedCount = getCount(tableName,join,countCriteria).intValue();
			}

			SelectQuery  query = new SelectQueryImpl(Table.getTable(tableName));

			if(profileDetails!=null && profileDetails.has("REPORT_PROFILE_ID")) {
				Criteria c1=new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"),QueryConstants.EQUAL);
				// With IS_ENABLED the inner join keeps only objects already in the profile;
				// otherwise the left join keeps every object and REPORT_PROFILE_ID is null for
				// those not in it.
				Join profileJoin=new Join(Table.getTable(tableName), Table.getTable(selectTable), new String [] { tableColumn }, new String [] { "OBJECT_ID" },targetProps.optBoolean("IS_ENABLED")?Join.INNER_JOIN:Join.LEFT_JOIN);

				Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn),  Column.getColumn(selectTable, "OBJECT_ID"), QueryConstants.EQUAL);
				profileJoin.setCriteria(c1.and(c2));
				query.addJoin(profileJoin);
				query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
			}
			// join stays null when there is no generation row or the generation has a version.
			query.addJoin(join);
			String [] columnList = null;
			String upn = "";
			if (tableName.equalsIgnoreCase("O365Users")) {
				columnList = new String [] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED","IS_DELETED","RECIPIENT_TYPE_DETAILS" };
				upn = "USER_PRINCIPAL_NAME";
				query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
			}
			else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
				columnList = new String [] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED", "RECIPIENT_TYPE_DETAILS" };
				upn = "MAILBOX_UPN";
				query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
			}
			else if (tableName.equalsIgnoreCase("O365Groups")) {
				columnList = new String [] { tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS","GROUP_TYPE" };
				upn = "EMAIL_ADDRESS";
				query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
			}
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			query.setCriteria(crit);

			// The total is taken before the range is set, so it counts all matching rows rather
			// than one page.
			int totalUsers=ReportHandler.getQueryResultCount(query);

			// Clamp the page number to the last page and fetch only that page
			int maxPageNav = totalUsers / recPerPage;
			// A page of -1 or one past the end is moved to the last page. Example: 53 rows at 25
			// per page gives maxPageNav 2 and a remainder of 3, so the last page is 3; with 50
			// rows the last page is 2. With no rows the page becomes 0.
			if (pageNav == -1 || pageNav > maxPageNav) {
				if (totalUsers % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			// Range start is 1-based: page 3 at 25 per page starts at row 51. When the clamp above
			// yields page 0, this comes out as 1 - recPerPage.
			startCount = (((pageNav * recPerPage) - recPerPage) + 1);
			query.setRange(new Range(startCount, recPerPage));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(query, connection);
			users=new JSONArray();

			// When no row is read, USERS and VALUES are left out of the result entirely rather
			// than set to empty arrays.
			if(dataSet.next()) {

				do {

					JSONObject usersDetails=new JSONObject();
					usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
					usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
					// columnList is ordered id, display name, UPN, so indexes 0, 1 and 2 rely on
					// that order in every branch above.
					String upnValue=dataSet.getValue(columnList[2])!=null?dataSet.getValue(columnList[2]).toString():null;
					if(upnValue!=null && !upnValue.equals("")) {
						usersDetails.put("USER_PRINCIPAL_NAME", upnValue);
						usersDetails.put("CLIENT_VALUE", upnValue);
					}
					else
						usersDetails.put("USER_PRINCIPAL_NAME", "-");
					usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));

					// ENABLED needs REPORT_PROFILE_ID in the navigation object, while the profile
					// join above depends on PROFILE_DETAILS.
					if(navigation!=null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID")!=null)
						usersDetails.put("ENABLED", true);
					else
						usersDetails.put("ENABLED", false);
                    if(tableName.equalsIgnoreCase("O365Users")) {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    }else if(tableName.equalsIgnoreCase("O365Groups")) {
						usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("GROUP_TYPE"));
						usersDetails.put("TARGET_TYPE", "GROUPS");
					}else{
						usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
						usersDetails.put("TARGET_TYPE", "USERS");
					}
					JSONObject conditionValue = new JSONObject();
					conditionValue.put("COLUMN_VALUE",dataSet.getValue(columnList[0]));
					conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
					conditionValue.put("TABLE_NAME", tableName);
					conditionValue.put("COLUMN_NAME", columnList[0]);
					usersDetails.put("CONDITION_VALUE",conditionValue);

					users.put(usersDetails);
					endCount++;
				}while(dataSet.next());
				if(tableName.equalsIgnoreCase("O365Users")){
					users = updateRecipientTypes(users,accountId);
				}

				dataModel.put("USERS", users);
				dataModel.put("VALUES", users);
			}

			if(navigation==null) {
				navigation=new JSONObject();
			}

			navigation.put("START_COUNT", totalUsers<1?0:startCount);
			// END_COUNT is the offset of the page plus the rows actually read, so a short last
			// page reports its true end: page 3 with 3 rows gives 53. Both counts are 0 when
			// nothing matched.
			navigation.put("END_COUNT", totalUsers<1?0:recPerPage*pageNav - recPerPage + endCount);
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);

			dataModel.put("NAVIGATION", navigation);
			dataModel.put("TABLE_NAME", tableName);
			dataModel.put("REPORT_ID", reportId);
			dataModel.put("MANAGED_USERS", selectedCount);
			dataModel.put("IS_SEARCH", isSearch);
			
			JSONArray targetColumns;
			// Throws if TARGET_TYPE is absent; the exception is caught below and the partly built
			// model is returned.
			if(targetProps.optString("TARGET_TYPE", null).equalsIgnoreCase("USERS")) { 
				targetColumns=new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'USER_PRINCIPAL_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			}else {
				targetColumns=new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.mail_address")+"','SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.group_type")+"','SERVER_VALUE':'GROUP_TYPE'}]");
			}
			// Mailbox tables override the column set chosen above, since their names differ.
			if(tableName.equalsIgnoreCase("O365Mailboxes")){
				targetColumns=new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'MAILBOX_UPN'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			}
			dataModel.put("TARGET_COLUMNS", targetColumns);
		} catch (Exception e) {

			logger.log(Level.INFO,e.getMessage(),e);
		}
		finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}

	/**
	 * Copies the chosen custom view onto profileDetails. VIEW_TYPE -1 selects the profile's
	 * default view by profile ID; otherwise VIEW_ID selects it. Failures are only logged.
	 */
	public static void getViewDetails(JSONObject profileDetails) {

		try {
			Criteria c=null;
			// equals(-1) matches only an Integer -1, so a Long -1 goes to the VIEW_ID branch.
			if(profileDetails.has("VIEW_TYPE") && profileDetails.get("VIEW_TYPE").equals(-1))
			{
				c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
						profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
				c =  c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),(long)-1, QueryConstants.EQUAL));
			}
			else
				c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"),
						profileDetails.getLong("VIEW_ID"), QueryConstants.EQUAL);
					
			DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);

			if(!dObj.isEmpty()) {

				Row r=dObj.getFirstRow("O365ReportProfileCustomView");

				List<String> columns=r.getColumns();

				for(String column:columns) {

					if(column.equalsIgnoreCase("VIEW_COLUMNS")) {
						// A null column list or filter clears the matching flag and leaves the
						// JSON key unset.
						if(r.get(column)==null) {
							profileDetails.put("SUMMARY_VIEW", false);
							continue;
						}
						profileDetails.put(column, new JSONArray(r.get(column).toString()));
						profileDetails.put("SUMMARY_VIEW", true);
					}
					else
						if(column.equalsIgnoreCase("VIEW_FILTER")) {
							if(r.get(column)==null) {
								profileDetails.put("FILTER_VIEW", false);
								continue;
							}
							profileDetails.put(column, new JSONArray(r.get(column).toString()));
							profileDetails.put("FILTER_VIEW", true);
						}
						else if (!column.equalsIgnoreCase("USER_ID")) 
							profileDetails.put(column, r.get(column));
					}
				}
		} catch (Exception e) {

			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	public static JSONArray getCustomViews(JSONObject auditData) throws Exception {
		return getCustomViews(auditData, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Lists views of a profile owned by the current user, shared ones with no owner, and default
	 * views of type -1, ordered by VIEW_TYPE ascending.
	 */
	public static JSONArray getCustomViews(JSONObject auditData, ADSResourceBundle rb) throws Exception {

		Long reportProfileId=auditData.getLong("REPORT_PROFILE_ID");
		Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
				reportProfileId, QueryConstants.EQUAL);

		Criteria userCrit = new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"),
			AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
		userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"),
			null, QueryConstants.EQUAL));
		userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),
			-1, QueryConstants.EQUAL));
		
		c = c.and(userCrit);
		
		DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);
		JSONArray views= new JSONArray();
		dObj.sortRows("O365ReportProfileCustomView",new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),true)});
		if(!dObj.isEmpty()) {

			// Rows are read back through the same criteria after the sort.
			Iterator<Row> it=dObj.getRows("O365ReportProfileCustomView", c);
			while(it.hasNext()) {

				Row r=it.next();

				JSONObject view=new JSONObject();
				view.put("VIEW_ID", r.get("VIEW_ID"));
				view.put("VIEW_NAME", r.get("VIEW_NAME"));
				view.put("VIEW_TYPE", r.get("VIEW_TYPE"));
				view.put("IS_SUMMARY_VIEW", (r.get("VIEW_COLUMNS")!=null?true:false));
				views.put(view);
			}
		}

		return views;
	}

	/**
	 * Copies every column of the profile row into reportDetails; nothing is added when no row
	 * matches.
	 */
	public static void getReportProfileDetails(JSONObject reportDetails) throws Exception {

		DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
				reportDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));

		if(!dObj.isEmpty()) {

			Row r=dObj.getFirstRow("O365ReportProfiles");
			List<String> columns=r.getColumns();

			for(String column:columns) {

				reportDetails.put(column, r.get(column));
			}
		}
	}

	/**
	 * Throws when no profile has this name, as getFirstRow finds no row.
	 */
	public static Long getProfileId(String name) throws Exception {

		Row r = CommonUtil.getPersistence().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), name, QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		return (Long)r.get("PROFILE_ID");
	}
	
	public static JSONObject getProfileDetails(String profileName) throws Exception {

		Row r = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		return DBUtil.rowToJson(r);
	}
	
	public static JSONObject getProfileDetails(Long profileId) throws Exception {

		Row r = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		return DBUtil.rowToJson(r);
	}
}
