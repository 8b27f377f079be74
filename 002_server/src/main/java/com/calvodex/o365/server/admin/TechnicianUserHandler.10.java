package com.calvodex.o365.server.admin;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	public static JSONObject getTechniciansReportData(Long loginUserId, JSONObject requestObject, ADSResourceBundle rb) {
		JSONObject dataModel = new JSONObject();
		JSONArray technicians = null;
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// The column definitions are fetched first because the sort state of the first column
			// is filled in later.
			JSONArray columnsForHDT = getTechniciansReportDataColumn(loginUserId, rb);

			//Domains
			List<String> accountDomainTables = new ArrayList();
			accountDomainTables.add("O365AccountConfiguration");
			accountDomainTables.add("O365Domains");
			// The delegation, template and virtual tenant tables below are loaded once for every
			// technician and then filtered for each row, so each row avoids a query of its own for
			// them.
			DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, (Criteria) null);

			DataObject userTechnicianDomainDO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", 0, false));
			DataObject userTemplateDO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedTemplates", (Criteria) null);
			SelectQuery userVTenantQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, 1));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, 1));
			userVTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject userVTenantTech = CommonUtil.getPersistence().get(userVTenantQuery);
			
			//Needed for technician group
			DataObject grpTechnicianDomainDO = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedObjects", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", 0, false));
			DataObject grpTemplateDO = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedTemplates", (Criteria) null);
			SelectQuery grpVTenantQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicianDelegatedVTenants"));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365GroupTechnicians", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, 1));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, 1));
			grpVTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject grpVTenantTech = CommonUtil.getPersistence().get(grpVTenantQuery);
			
			// Join for users
			SelectQuery userSelectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			userSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			userSelectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			userSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
			userSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
			userSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
			
			// Join for Technician group
			SelectQuery groupSelectQuery = new SelectQueryImpl(new Table("O365GroupTechnicians"));

			setTechnicianColumnsForUnionQuery(userSelectQuery, groupSelectQuery, "ReportTechnician");


			Criteria userCriteria = null;

			if (requestObject.has("SEARCH")) {
				JSONObject search = requestObject.getJSONObject("SEARCH");
				
				if (search.has("1")) // No I18N
				{
					// When the search text holds an "@", the part before it is matched against the
					// login name and the part after it against the domain, each as a separate
					// criterion.
					String username = search.optString("1", null);
					String domain = null;
					
					if (username != null && username.contains("@")) {
						domain = username.substring(username.indexOf("@") + 1, username.length());
						username = username.substring(0, username.indexOf("@"));
					}

					userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, 12, false);
					
					if (domain != null) {
						userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, 12, false));
					}
					
				}
				
				if (search.has("2"))// No I18N
				{
					SelectQuery q1 = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
					q1.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
					Criteria c2 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), search.optString("2", null), 12, false);
					q1.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "USER_ID"));
					q1.setCriteria(c2);
					// The subquery selects the users whose delegated role name matches the search,
					// and the outer criterion keeps only those user IDs.
					DerivedColumn dc = new DerivedColumn("USER_ID", q1);
					userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8));
				}
			}
			
			// Product users must authenticate via O365; all other roles are included as they are
			Criteria productCriteria = (new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 0)).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0));
			productCriteria = productCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1));
			userCriteria= DBUtil.andCriteria(userCriteria, productCriteria);
			userSelectQuery.setCriteria(userCriteria);
			
			// Group Criteria
			Criteria groupCriteria = null;
			
			if (requestObject.has("SEARCH")) {
				JSONObject search = requestObject.getJSONObject("SEARCH");
				
				if (search.has("1")) {// No I18N
					
					// Groups have no login and domain split, so the whole search text is matched
					// against the group display name.
					groupCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME"), search.optString("1", null), 12, false); // No I18N
				}
				
				if (search.has("2"))// No I18N
				{
					SelectQuery q1 = new SelectQueryImpl(Table.getTable("O365GroupTechnicianDelegatedVTenants"));
					q1.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
					Criteria c2 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), search.optString("2", null), 12, false);
					q1.addSelectColumn(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "GROUP_ID"));
					q1.setCriteria(c2);
					DerivedColumn dc = new DerivedColumn("GROUP_ID", q1);
					groupCriteria = DBUtil.andCriteria(groupCriteria, new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), dc, 8));
				}
			}

			groupSelectQuery.setCriteria(groupCriteria);
			
			// Both branches must expose the same column list, which
			// setTechnicianColumnsForUnionQuery arranges, or the union cannot be executed.
			UnionQuery unionQuery = new UnionQueryImpl(userSelectQuery, groupSelectQuery, false);
			
			Boolean sortType = true;
			
			if (requestObject.has("SORT_COLUMNS")) {
				JSONArray sorts = requestObject.getJSONArray("SORT_COLUMNS");
				
				// Only the SORT_ASC flag of the last entry is kept; the union is always sorted by
				// login name, whatever column the request names.
				for (int i = 0; i < sorts.length(); i++) {
					JSONObject sort = sorts.getJSONObject(i);
					sortType = sort.optBoolean("SORT_ASC", true);
				}
			}

			// The first column is assumed to be the technician name, so it is always marked as the
			// sorted column to match the single sort applied below.
			JSONObject column = columnsForHDT.getJSONObject(0); //Tech name
			column.put("SORTED", true);
			column.put("IS_SORTED", true);
			column.put("SORT", true);
			column.put("SORT_ASC", sortType);
			
			SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), sortType);
			unionQuery.addSortColumn(sortCol);
			
			int startCount = 0;
			JSONObject navigation = requestObject.has("NAVIGATION") ? requestObject.getJSONObject("NAVIGATION") : new JSONObject();
			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;

			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
			
			// The total is the sum of both branch counts, taken before the union is built into a
			// range, so it stays equal to the row count of the union only while both queries keep
			// the same criteria set above.
			int totalCount = DBUtil.getQueryResultCount(userSelectQuery) + DBUtil.getQueryResultCount(groupSelectQuery);
			
			// maxPageNav counts only full pages; a partial last page is added below. With 53 rows
			// and 25 per page this gives 2, and the last page becomes 3. A RECORDS_PER_PAGE of 0
			// throws here and the caught exception returns an empty model.
			int maxPageNav = (int) totalCount / recPerPage;
			
			if (pageNav == 0) {
				pageNav = 1;
			}
			
			// A negative page means the last page
			if (pageNav < 0) {
				
				// A negative page is resolved against the total, so an exact multiple lands on
				// maxPageNav and any remainder on the extra partial page; with zero rows this
				// yields page 0 and a start offset of 1 - recPerPage.
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}

			// Row offsets are 1-based: page 1 starts at row 1, page 3 with 25 per page starts at 1
			// + 75 - 25 = 51.
			startCount = 1 + recPerPage * pageNav - recPerPage;
			
			// The fetch size is capped at totalCount, so a result smaller than one page asks only
			// for the rows that exist; for example 10 rows with 25 per page gives a range of 10.
			unionQuery.setRange(new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount));
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(unionQuery, connection);
			
			technicians = new JSONArray();
			
			while (dataSet.next()) {
				JSONObject technicianDetails = new JSONObject();
				JSONArray data = new JSONArray();

				setActionForTechnicianReportData(data, dataSet, rb);

				// USER_ID holds either a user ID or a group ID, depending on TYPE, because both
				// branches of the union share one column set.
				String userId = (String) dataSet.getValue("USER_ID");
				String type = (String) dataSet.getValue("TYPE");
				JSONArray extendedPropsArray = new JSONArray();

				setGroupOrUserSpecificDetailsForReportData(userId, type, extendedPropsArray, technicianDetails, dataSet, accDomainDO, data, rb);

				DataObject vTenantTech = null;
				DataObject templateDO = null;
				DataObject technicianDomainDO = null;
				String delegatedTemplates = null;
				String delegatedObjects = null;
				String delegatedVTenantTable = null;
				String ID = null;
				int LICENSE_TYPE = 0;

				// Every row that is not typed USER is treated as a technician group and is read
				// from the group delegation tables and ID column instead.
				if (type.equalsIgnoreCase("USER")) {
					vTenantTech = userVTenantTech;
					templateDO = userTemplateDO;
					technicianDomainDO = userTechnicianDomainDO;
					delegatedVTenantTable = "O365DelegatedVTenants";
					delegatedTemplates = "ADSTechnicianDelegatedTemplates";
					delegatedObjects = "ADSTechnicianDelegatedObjects";
					LICENSE_TYPE = 1;
					ID = "USER_ID";
				} else {
					vTenantTech = grpVTenantTech;
					templateDO = grpTemplateDO;
					technicianDomainDO = grpTechnicianDomainDO;
					delegatedTemplates = "O365GroupTechnicianDelegatedTemplates";
					delegatedObjects = "O365GroupTechnicianDelegatedObjects";
					delegatedVTenantTable = "O365GroupTechnicianDelegatedVTenants";
					LICENSE_TYPE = 4;
					ID = "GROUP_ID";
				}
				
				JSONArray vTenantRoles = new JSONArray();
				HashSet<String> roleNames = new HashSet();
				HashSet<Long> roleIds = new HashSet();
				setTechnicianDelegatedRolesForReportData(ID, userId, type, vTenantRoles, roleNames, roleIds, technicianDetails, vTenantTech, delegatedVTenantTable);
				setTechnicianDelegatedLicensesForReportData(ID, userId, type, LICENSE_TYPE, technicianDetails);
				setTechnicianDelegatedTemplatesForReportData(ID, userId, delegatedTemplates, templateDO, technicianDetails);
				setTechnicianDelegatedDomainsForReportData(ID, userId, delegatedObjects, technicianDomainDO, vTenantTech, technicianDetails);

				JSONArray role = new JSONArray(roleNames);
				// Only the first role name is shown, with "..." appended when more exist; since
				// the names come from a HashSet, which one shows first is not fixed.
				String roleName = role.optString(0);

				if (role.length() > 1) {
					roleName = roleName + "...";
				}
				technicianDetails.put("DELEGATED_ROLES_STRING", roleName);
				technicianDetails.put("DELEGATED_ROLES", role);
				technicianDetails.put("DELEGATED_ROLES_IDS", new JSONArray(roleIds));
				
				JSONObject roleJSON = getDataForRoleColumnInReportData(roleName, vTenantRoles, userId);

				JSONObject nameIcon = new JSONObject();
				nameIcon.put("SHOW_AS_STAGES", true);
				nameIcon.put("ICON", type.equalsIgnoreCase("USER") ? "icn-user-black" : "icn-group-black");
				nameIcon.put("STATUS", StringEscapeUtils.escapeHtml4(technicianDetails.getString("USER_NAME")));
				data.put(nameIcon);
				data.put(roleJSON);
				data.put(technicianDetails.getString("DESCRIPTION"));
				data.put(technicianDetails.get("AUTHENTICATION"));

				if (FeatureUtil.isAdGroupDelegationAllowed()) {
					//Adding extended properties popup
					JSONObject extendedProp = new JSONObject();
					extendedProp.put("SHOW_AS_POPUP", true);

					ArrayList<String> header = new ArrayList();
					header.add(rb.getString("o365.reports.col_name.properties"));
					header.add(rb.getString("o365.reports.col_name.values"));
					extendedProp.put("TITLE", rb.getString("o365.admin.technicians.extended_properties"));
					extendedProp.put("SUB_TITLE", technicianDetails.getString("USER_NAME"));
					extendedProp.put("HEADERS", header);
					extendedProp.put("DATA", extendedPropsArray);
					// A dash stands in for the popup when the row has no extended properties, so
					// the column count stays the same on every row.
					data.put(!extendedPropsArray.isEmpty() ? extendedProp : "-");
				}

				JSONObject technicianReportData = new JSONObject()
						.put("DATA", data)
						.put("PK", dataSet.getValue("USER_ID"))
						.put("LOGIN_NAME", technicianDetails.getString("USER_NAME"))
						.put("TECHNICIAN_DETAILS", technicianDetails)
						.put("selected", false)
						.put("DISABLED", technicianDetails.getString("USER_NAME").equalsIgnoreCase("admin"));
				technicians.put(technicianReportData);
			}

			// With no rows, START and END are both reported as 0 rather than the computed offsets.
			navigation.put("START", (totalCount == 0) ? 0 : startCount);
			navigation.put("END", (totalCount == 0) ? 0 : (startCount - 1 + technicians.length()));
			navigation.put("TOTAL", totalCount);
			navigation.put("PAGE", pageNav);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("DATA", technicians);
			dataModel.put("COLUMNS", columnsForHDT);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return dataModel;
		} finally {
			// The connection and data set are closed on every path, including the early return
			// from the catch block.
			DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}
	
	/**
	 * Builds the role cell: one row per delegated role with its name, its virtual tenant when
	 * virtual tenants are supported, and its O365 account, matching the order of the title keys.
	 */
	private static JSONObject getDataForRoleColumnInReportData(String roleName, JSONArray vTenantRoles, String userId) {
		JSONObject roleJSON = new JSONObject();
		roleJSON.put("SHOW_STAGES_WITH_DETAILS", true);
		roleJSON.put("MESSAGE", roleName);
		JSONArray roleTitles = new JSONArray();
		roleTitles.put("o365.delegation.hdt_config.role_name");

		// Title keys and body cells use the same condition so each row has as many cells as there
		// are titles.
		if (VirtualTenantsHandler.isVirtualTenantSupported()) {
			roleTitles.put("o365.admin.virtual_tenants.field");
		}
		roleTitles.put("o365.delegation.hdt_config.office_365_accounts");
		roleJSON.put("TITLE", roleTitles);

		JSONArray roleData = new JSONArray();

		for (int i = 0; i < vTenantRoles.length(); i++) {
			JSONArray roleD = new JSONArray();
			roleD.put(vTenantRoles.getJSONObject(i).getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE"));

			if (VirtualTenantsHandler.isVirtualTenantSupported()) {
				roleD.put(vTenantRoles.getJSONObject(i).getJSONObject("vTENANT_DETAIL").getString("CLIENT_VALUE"));
			}
			roleD.put(vTenantRoles.getJSONObject(i).getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
			roleData.put(roleD);
		}
		roleJSON.put("BODY", roleData);
		roleJSON.put("HANDLEACTION", "routeToDetailedView");
		roleJSON.put("ID", userId);

		return roleJSON;
	}

	/**
	 * The toggle action is always the first child of the action list and is rewritten to match the
	 * row's current status.
	 */
	private static void setActionForTechnicianReportData(JSONArray data, DataSet dataSet, ADSResourceBundle rb) throws Exception {
		JSONObject action = getActions(rb);
		data.put(action);
		JSONObject actionObj = data.getJSONObject(0);
		JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(0);

		if (dataSet.getAsString("STATUS").equalsIgnoreCase("ACTIVE")) {
			childAction.put("TOOLTIP", rb.getString("o365.delegation.hdt_config.disable"));
			childAction.put("ACTION", "disableTechnician");
			childAction.put("CLASS", "o365-icon icn-ok");
		} else {
			childAction.put("ACTION", "enableTechnician");
			childAction.put("CLASS", "o365-icon icn-cancel");
			childAction.put("TOOLTIP", "o365.delegation.hdt_config.enable");
		}
	}

	/**
	 * The action order is relied on: index 0 must stay the enable or disable toggle because
	 * setActionForTechnicianReportData edits it by position.
	 */
	private static JSONObject getActions(ADSResourceBundle rb) {
		JSONObject action = new JSONObject();
		action.put("ACTION", true);

		JSONArray actions = new JSONArray();
		JSONObject childAction = null;

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.delegation.hdt_config.disable"));
		childAction.put("ACTION", "disableTechnician");
		childAction.put("CLASS", "o365-icon icn-ok");
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.admin.technicians.change_role"));
		childAction.put("ACTION", "changeRole");
		childAction.put("CLASS", "o365-icon icn-edit");
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.user_selection.title.copy_tech"));
		childAction.put("ACTION", "triggerCopyTechnician");
		childAction.put("CLASS", "o365-icon icn-copy");
		actions.put(childAction);
		
		action.put("ACTIONS", actions);

		return action;
	}

}
