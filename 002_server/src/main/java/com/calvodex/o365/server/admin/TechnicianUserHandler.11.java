package com.calvodex.o365.server.admin;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	public static void getUserDetailsForUpdatingGroupMappings(ArrayList<Long> userIdList) throws Exception {
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
			selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
			selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1));
			selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIdList.toArray(), 8, false);
			String[] AAALOGINCOLUMNS = { "USER_ID", "NAME", "DOMAINNAME" };
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin", AAALOGINCOLUMNS));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME", "AAA_ROLE_NAME"));
			selectQuery.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				Long userId = dataSet.getAsLong("USER_ID");
				String userName = dataSet.getAsString("NAME");
				String domain = dataSet.getAsString("DOMAINNAME");
				// The user name passed on is login NAME joined to DOMAINNAME, for example "jdoe"
				// and "corp" become "jdoe@corp". The domain is also passed separately.
				userName = userName + "@" + domain;
				String userType = dataSet.getAsString("AAA_ROLE_NAME");
				// Only the two "no groups" message keys are tolerated per user, so one user
				// without groups does not stop the loop. Any other failure is rethrown, and the
				// outer catch then logs it and ends processing for all remaining users.
				try {
					TechnicianGroupHandler.addUserToGroups(null, userId, userName, domain, userType, null, false);
				} catch (Exception e) {
					// Users without associated or enabled groups are skipped
					if (!e.getMessage().equalsIgnoreCase("o365.login.no_groups_associated")
							&& !e.getMessage().equalsIgnoreCase("o365.login.associated_groups_disabled")) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged at INFO and the method returns normally, so callers are
			// never told that group mappings were left partly updated.
			logger.log(Level.INFO, e.getMessage(), e);
			return;
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
	}

	public static void createFinalizedDelegatedDomainsForUser(HashMap<String, Boolean> allDomainsDelegatedInTenant, HashMap<String, HashSet<String>> delegatedDomainsList, JSONObject technicians) {

		JSONArray delegatedDomains = new JSONArray();
		JSONObject domain;
		HashSet<String> value;
		JSONArray id;
		for(Map.Entry<String,HashSet<String>> set : delegatedDomainsList.entrySet())
		{
			// The map value is unboxed here, so a tenant key missing from
			// allDomainsDelegatedInTenant throws NullPointerException. Tenants delegated all
			// domains get no entry, and only partially delegated tenants list their domains.
			if(allDomainsDelegatedInTenant.get(set.getKey())){
			}
			else {
				domain = new JSONObject();
				domain.put("TENANT_NAME", set.getKey());
				value = set.getValue();
				id = new JSONArray();
				for (String s : value) {
					id.put(s);
				}
				domain.put("DOMAINS", id);
				delegatedDomains.put(domain);
			}
		}
		technicians.put("DELEGATED_DOMAINS",delegatedDomains);
	}

	public static void createFinalizedDelegatedTemplatesForUser(HashMap<String, HashSet<Long>> delegatedTemplatesList, HashMap<String, Boolean> allTemplatesDelegatedInTenant, JSONObject technicians) {

		JSONArray delegatedTemplates = new JSONArray();
		JSONObject template;
		HashSet<Long> value;
		JSONArray id;
		for (Map.Entry<String, HashSet<Long>> set : delegatedTemplatesList.entrySet()) {
			// As with domains, a tenant missing from allTemplatesDelegatedInTenant throws
			// NullPointerException when unboxed, and tenants delegated all templates are left out
			// of DELEGATED_TEMPLATES.
			if(allTemplatesDelegatedInTenant.get(set.getKey())){
			}
			else {
				template = new JSONObject();
				template.put("TENANT_NAME", set.getKey());
				value = set.getValue();
				id = new JSONArray();
				for (Long s : value) {
					id.put(s);
				}
				template.put("TEMPLATES", id);
				delegatedTemplates.put(template);
			}
		}
		technicians.put("DELEGATED_TEMPLATES", delegatedTemplates);
	}

	public static void createFinalizedDelegatedRolesForUser(Long grpUserId, JSONArray delegatedRows, HashBasedTable<String, String, HashSet<String>> groupUpdateUniqueDelegatedRows,HashMap<String,Long> roleNameVsId, JSONObject technicians) {
		// With a group user id, the unique cells of the tenant by role table are appended to
		// delegatedRows and stored as DELEGATED_TENANTS. Without one, delegatedRows is stored
		// untouched under DELEGATION_ROWS.
		if (grpUserId != null) {
			JSONObject delegatedRow;
			String tenantName,roleName;
			HashSet<String> vtenantIds;
			for (com.google.common.collect.Table.Cell<String, String, HashSet<String>> cell : groupUpdateUniqueDelegatedRows.cellSet()) {
				delegatedRow = new JSONObject();
				tenantName = cell.getRowKey();
				roleName = cell.getColumnKey();
				vtenantIds = cell.getValue();
				delegatedRow.put("ACCOUNT_NAME", tenantName);
				delegatedRow.put("ROLE_NAME", roleName);
				// A role name absent from roleNameVsId puts a null ROLE_ID, and org.json drops a
				// key whose value is null.
				delegatedRow.put("ROLE_ID", roleNameVsId.get(roleName));
				JSONArray vtArray = new JSONArray();
				for (String id : vtenantIds) {
					vtArray.put(id);
				}
				delegatedRow.put("vTENANT_ID", vtArray);
				delegatedRows.put(delegatedRow);
			}
			technicians.put("DELEGATED_TENANTS", delegatedRows);
		} else {
			technicians.put("DELEGATION_ROWS", delegatedRows);
		}
	}

	public static void deleteUser(Long userId, boolean isCentralisedRequest) throws Exception {
		// Assigned notification templates are handed to the default admin before the user row is
		// deleted, so they keep an owner afterwards.
		NotificationTemplateHandler.changeAssignedTemplatesOwner(userId, RoleHandler.getDefaultAdminUserId());
		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
		ADSTwoFactorHandler.deleteUserEnrollment(crit);
		deleteUserCreatedTemplates(userId);
		deleteUserSchedulers(userId);
		// This delete runs after the two-factor, template and schedule cleanup, which look rows up
		// by this user's id.
		CommonUtil.getPersistence(isCentralisedRequest).delete(crit);
		
		// Centralised requests skip the immediate sync, so only locally started deletes trigger
		// "Delete Technician" synchronisation here.
		if(!isCentralisedRequest) {
			DBSyncUtil.synchronizeNow("Delete Technician");
		}
		HDTAuthObject.reinitHDTAuthObject(userId);
	}

	public static void deleteUserCreatedTemplates(Long userId) throws Exception {
		Criteria usersTemplateCriteria = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, 0);
		List<Long> templateIdList = DBUtil.getColumnValuesAsArray("ADSUITemplates", "TEMPLATE_ID", usersTemplateCriteria);
		for (Long templateId : templateIdList) {
			Template.deleteTemplate(templateId);
		}

	}

	public static void deleteUserSchedulers(Long userId) throws Exception {
		List<String> tables = new ArrayList<String>();
		tables.add("O365ScheduleReports");
		tables.add("O365PasswordExpScheduleDetails");
		tables.add("O365Automations");
		List<Long> scheduleIdList = new ArrayList<Long>();
		for (int i = 0; i < tables.size(); i++) {
			// The first two tables key schedules by USER_ID and the third, O365Automations, by
			// CREATED_BY. The index test depends on this list order.
			Criteria usersScheduleCriteria = new Criteria(Column.getColumn(tables.get(i), i > 1 ? "CREATED_BY" : "USER_ID"), userId, 0);
			scheduleIdList.addAll(DBUtil.getColumnValuesAsArray(tables.get(i), "SCHEDULE_ID", usersScheduleCriteria));
		}
		DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
		// Schedule ids from all three tables are removed with one IN delete, so the list may be
		// empty when the user owns no schedules.
		deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIdList.toArray(), 8));
		CommonUtil.getPersistenceLite().delete(deleteQuery);
	}

	public static JSONObject getExtendedPropertiesForInheritedUser(Long userId) throws DataAccessException {
		return getExtendedPropertiesForInheritedUser(userId, null);
	}

	public static JSONObject getExtendedPropertiesForInheritedUser(Long userId, List<String> groupIdsForUser) throws DataAccessException {
		JSONObject extProps = new JSONObject();
		// A null list means the caller did not supply one, so the group ids are looked up. A
		// supplied empty list skips both the lookup and the output.
		if (groupIdsForUser == null) {
			groupIdsForUser = GroupHandler.getGroupIdsForUser(userId);
		}

		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		if (groupIdsForUser != null && groupIdsForUser.size() > 0) {
			Criteria c = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupIdsForUser.toArray(), 8, false);
			DataObject groupBasedHDTDO = CommonUtil.getPersistenceLite().get("O365GroupTechnicians", c);
			Iterator rows = groupBasedHDTDO.getRows("O365GroupTechnicians");

			StringBuffer sb = new StringBuffer();
			while (rows.hasNext()) {
				Row rowGrp = (Row) rows.next();
				String name = (String) rowGrp.get("DISPLAY_NAME");
				String gId = ((String) rowGrp.get("GROUP_ID")).toLowerCase();
				sb.append(name).append(" (").append(gId).append("), ");
			}
			// This trims the trailing ", " after the last group. If no O365GroupTechnicians row
			// matches, the buffer is empty and the delete is given a negative start index.
			sb.delete(sb.length() - 2, sb.length());

			extProps.put(rb.getString("o365.login.user.inherited.groups"), sb);
		}
		return extProps;
	}

	public static Criteria getCriteriaForRemovingInheritedTechnician() {
		// Users without a property, or SSO-created users that are not inherited from a group
		Criteria criteria = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), null, 0);
		Criteria subCriteria = null;

		// Get the user ids for Inherited technicians.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaUserProperty"));
		subQuery.addSelectColumn(Column.getColumn("AaaUserProperty", "USER_ID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), "INHERITED_FROM_GROUP", 0));

		DerivedColumn dc = new DerivedColumn("USER_ID", subQuery);
		subCriteria = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), dc, 9);

		// The result matches rows with no property name, or CREATED_FOR_SSO_BY rows whose user is
		// not among the users with an INHERITED_FROM_GROUP property value.
		criteria = criteria.or(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "CREATED_FOR_SSO_BY", 0).and(subCriteria));

		return criteria;
	}

	public static JSONObject getmetrackDetailsForTechniciansCount() {
		JSONObject techniciansCountDetails = new JSONObject();
		RelationalAPI relationalAPI = null;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			// Initializing the variable
			int totalUserCount = 0;
			int adUserCount = 0;
			int totalGroupCount = 0;
			int adGroupCount = 0;
			int inheritedUserCount = 0;

			// Getting the user technicians count
			SelectQuery userQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			userQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
			userQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1));
			userQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
			// Both built-in authentication domains are excluded with two not-equal criteria joined
			// by AND, so only other domains' logins are counted.
			Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "Office365 Manager Plus Authentication", 1);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "M365 Security Plus Authentication", 1));
			userQuery.setCriteria(userCriteria);
			userQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(userQuery, connection);
			Row row = null;
			while (dataSet.next()) {
				totalUserCount++;
				// A role row with a null NAME would throw NullPointerException, and the catch
				// would then return only the counts already put in the object, which may be none.
				if (((String) dataSet.getValue("NAME")).equalsIgnoreCase("AD_USER")) {
					adUserCount++;
				}
			}

			// Getting the group technicians count
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicians"));
			groupQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject groupDO = CommonUtil.getPersistenceLite().get(groupQuery);
			Iterator<Row> rows = groupDO.getRows("O365GroupTechnicians");
			while (rows.hasNext()) {
				totalGroupCount++;
				row = rows.next();
				// A group counts as an AD group only when AD_DOMAIN_ID is set.
				if (row.get("AD_DOMAIN_ID") != null) {
					adGroupCount++;
				}
			}

			// Getting the inherited user technicians count
			Criteria criteria = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "USER_TYPE", 0, false)
					.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), "INHERITED_FROM_GROUP", 0, false));
			inheritedUserCount = DBUtil.getCount("AaaUserProperty", criteria).intValue();

			// Setting all the count in json object
			techniciansCountDetails.put("TECHNICIANS", totalUserCount + totalGroupCount);
			techniciansCountDetails.put("USERS", totalUserCount);
			techniciansCountDetails.put("GROUPS", totalGroupCount);
			techniciansCountDetails.put("AD_USERS", adUserCount);
			techniciansCountDetails.put("AD_GROUPS", adGroupCount);
			techniciansCountDetails.put("INHERITED_USERS", inheritedUserCount);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurred in getmetrackDetailsForTechniciansCount: ", ex);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return techniciansCountDetails;
	}

	/**
	 * @param licenseDetails, Available Licenses
	 * @param licenses License Object Id's
	 * @return License, Available Units
	 */

	public static JSONObject getLicenseAvailableCount(JSONObject licenseDetails, ArrayList<String> licenses) throws DataAccessException {
		JSONObject avaiableLicenseCount = new JSONObject();
		SelectQuery licenseCount = new SelectQueryImpl(Table.getTable("O365ServiceLicenseDetails"));
		licenseCount.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "AVAILABLE_UNITS"));
		licenseCount.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"));
		ArrayList<String> licenseName = new ArrayList<>();
		if (licenses != null) {
			licenseName.addAll(licenses);
		}
		if (licenseDetails != null) {
			for (String key : licenseDetails.keySet()) {
				JSONObject license = licenseDetails.getJSONObject(key);
				licenseName.add(license.getString("LICENSE_NAME"));
			}
		}
		// Explicit object ids and the LICENSE_NAME from each licenseDetails entry are matched
		// together. If both inputs are null or empty, the IN list is empty.
		Criteria crit = new Criteria(new Column("O365ServiceLicenseDetails", "OBJECT_ID"), licenseName.toArray(), 8);
		licenseCount.setCriteria(crit);
		DataObject dObj = CommonUtil.getPersistenceLite().get(licenseCount);
		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("O365ServiceLicenseDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// AVAILABLE_UNITS is cast to Long, so the result maps each found OBJECT_ID to its
				// units. Ids with no matching row are absent from the result.
				avaiableLicenseCount.put((String) row.get("OBJECT_ID"), (Long) row.get("AVAILABLE_UNITS"));
			}
		}

		return avaiableLicenseCount;
	}

	private static HashMap<String, Long> getVTUsedLicenseCount(Long virtualTenantId, Long accid) {
		HashMap<String, Long> usedLicenseCount = new HashMap<>();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Column col = Column.getColumn("O365Users", "USER_PRINCIPAL_NAME");
			Row row = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_USERS"), RoleHandler.getDefaultAdminUserId(), accid, false, null, false);
			HashSet<Long> virtualTenantIdList = new HashSet<Long>();
			virtualTenantIdList.add(virtualTenantId);
			Criteria criteria = VirtualTenantsHandler.getVTUserCriteria(virtualTenantIdList, col);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
			criteria = criteria.and(new Criteria(new Column("O365Users", "O365_ACCOUNT_ID"), accid, 0));
			// Only users from the current ALL_USERS report generation or later are counted, taken
			// from the default admin's generation row for this account.
			selectQuery.setCriteria(criteria.and(new Criteria(new Column("O365Users", "GENERATION_ID"), (Long) row.get("REPORT_GENERATION_ID"), 4)));
			Column licenseDetails = new Column("O365Users", "LICENSE_DETAILS");
			selectQuery.addSelectColumn(licenseDetails);
			selectQuery.addSelectColumn(col);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				String license = (String) dataSet.getAsString("LICENSE_DETAILS");
				if (license != null) {
					// Every key in a user's LICENSE_DETAILS JSON counts as one use of that
					// license, so each user adds at most one per license. Any failure returns the
					// partial map built so far.
					JSONObject licenseName = new JSONObject(license);
					for (String key : licenseName.keySet()) {
						if (usedLicenseCount.containsKey(key)) {
							usedLicenseCount.put(key, usedLicenseCount.get(key) + 1);
						} else {
							usedLicenseCount.put(key, 1L);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.info("Unexpected Error while getting the VT Licensed Users" + e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}

		return usedLicenseCount;
	}

	/**
	 * @param accountId
	 *            To update the used count for Licenses Delegated to Virtual Tenants
	 */
	public static void updateUsedCountForVT(Long accountId) {
		try {
			JSONArray VTenants = VirtualTenantsHandler.getAllVTenants(accountId);
			HashMap<String, Long> VTBasedConsumedLicenses = null;
			DataObject VTLicenseDo = getVTLicenseDO(accountId);
			for (int i = 0; i < VTenants.length(); i++) {
				JSONObject temp = VTenants.getJSONObject(i);
				VTBasedConsumedLicenses = getVTUsedLicenseCount(temp.getLong("VIRTUAL_TENANT_ID"), accountId);
				// Rows are filtered from the DataObject already loaded by getVTLicenseDO, not
				// fetched again, so each tenant's rows must be present in that single load.
				Iterator<Row> licenseRows = VTLicenseDo.getRows("O365TechnicianDelegatedLicenses", new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), Long.valueOf(temp.getLong("VIRTUAL_TENANT_ID")), 0));
				while (licenseRows.hasNext()) {
					Row row = licenseRows.next();
					String license = (String) row.get("LICENSE_OBJECT_ID");
					// LICENSE_OBJECT_ID is expected to hold a colon-separated value, and the
					// upper-cased part after the first colon is matched against the keys counted
					// from the users' LICENSE_DETAILS. A value with no colon throws
					// ArrayIndexOutOfBounds, which the outer catch swallows, so the remaining rows
					// and tenants are left unchanged.
					Long usedCount = VTBasedConsumedLicenses.getOrDefault(license.split(":")[1].toUpperCase(), 0L);
					row.set("USED_COUNT", usedCount);
					VTLicenseDo.updateRow(row);
				}
				// The whole DataObject is written back once per virtual tenant, so rows from
				// tenants already handled are sent again. Only rows changed through updateRow
				// carry new USED_COUNT values.
				CommonUtil.getPersistenceLite().update(VTLicenseDo);
			}
		} catch (Exception e) {
			logger.info("Exception is while updating the used count for VT based LicenseDelegation " + e);
		}
	}

}
