package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import java.util.HashSet;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that build technician report data: extended properties, delegated roles, licenses,
 * templates and domains.
 */
public class TechnicianUserHandler
{
	public static JSONArray getExtendedProperties(String userId, String type, JSONArray extendedPropsArray,
			JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {

		// Types other than USER or GROUP add nothing and leave EXTENDED_PROPERTIES unset.
		if (type.equalsIgnoreCase("USER")) {
			JSONObject extProps = getExtendedPropertiesForInheritedUser(Long.valueOf(userId));
			if (!extProps.isEmpty()) {
				technicianDetails.put("EXTENDED_PROPERTIES", extProps);
				JSONObject extKey = new JSONObject();
				extKey.put("DATA", rb.getString("o365.login.user.inherited.groups"));
				JSONObject extData = new JSONObject();
				// The inherited-groups value is looked up under the localized label, so the keys
				// in extProps must use the same bundle text.
				extData.put("DATA", extProps.get(rb.getString("o365.login.user.inherited.groups")));
				JSONArray extPropObj = new JSONArray();
				extPropObj.put(extKey);
				extPropObj.put(extData);
				// Each entry is a two-element row of key cell then value cell.
				extendedPropsArray.put(extPropObj);
			} else
				technicianDetails.put("EXTENDED_PROPERTIES", "-");
		} else if (type.equalsIgnoreCase("GROUP")) {
			JSONObject extProps = new JSONObject();
			// Group IDs are shown lowercased.
			extProps.put(rb.getString("o365.reports.col_name.group_id"), userId.toLowerCase());
			technicianDetails.put("EXTENDED_PROPERTIES", extProps);
			JSONObject extKey = new JSONObject();
			extKey.put("DATA", rb.getString("o365.reports.col_name.group_id"));
			JSONObject extData = new JSONObject();
			extData.put("DATA", userId.toLowerCase());
			JSONArray extPropObj = new JSONArray();
			extPropObj.put(extKey);
			extPropObj.put(extData);
			extendedPropsArray.put(extPropObj);
		}

		return extendedPropsArray;
	}

	public static void setGroupOrUserSpecificDetailsForReportData(String userId, String type,
			JSONArray extendedPropsArray, JSONObject technicianDetails, DataSet dataSet, DataObject accDomainDO,
			JSONArray data, ADSResourceBundle rb) throws Exception {
		// The NAME column is used as a resource-bundle key, so stored names must exist in the
		// bundle.
		String loginName = rb.getString(dataSet.getAsString("NAME"));
		String domainName = null;
		String authenType = null;
		technicianDetails.put("NAME", loginName);
		technicianDetails.put("USER_ID", userId);
		technicianDetails.put("CLIENT_VALUE", loginName);
		technicianDetails.put("SERVER_VALUE", userId);
		technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));

		if (type.equalsIgnoreCase("GROUP")) {
			technicianDetails.put("CLASS_TYPE", "GROUP");
			String authType = dataSet.getAsString("AAA_ROLE_NAME");
			// The STATUS value itself becomes a key set to true, so the client tests for the
			// status by key presence.
			technicianDetails.put(dataSet.getAsString("STATUS"), true);
			Long o365Id = dataSet.getAsLong("O365_ACCOUNT_ID");
			Long adId = dataSet.getAsLong("AD_DOMAIN_ID");
			if (authType.equalsIgnoreCase("O365")) {
				DataObject grpAccDomainDO = CommonUtil.getPersistence().get("O365AccountConfiguration",
						new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365Id, 0,
								false));
				Row accDomainDORow = grpAccDomainDO.getRow("O365AccountConfiguration");
				if (accDomainDORow != null) {
					technicianDetails.put("O365_TENANT_ID", accDomainDORow.get("O365_ACCOUNT_ID"));
					domainName = (String) accDomainDORow.get("O365_ACCOUNT");
				}
				authenType = rb.getString("o365.delegation.hdt_config.office365_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE", "O365_USER");
			} else if (authType.equalsIgnoreCase("AD")) {
				DataObject grpAccDomainDO = CommonUtil.getPersistence().get("ADSDomainConfiguration",
						new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), adId, 0, false));
				Row accDomainDORow = grpAccDomainDO.getRow("ADSDomainConfiguration");
				if (accDomainDORow != null) {
					technicianDetails.put("AD_DOMAIN_ID", accDomainDORow.get("DOMAIN_ID"));
					domainName = (String) accDomainDORow.get("DOMAIN_NAME");
				}
				authenType = rb.getString("o365.delegation.hdt_config.ad_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE", "AD_USER");
			}
			// If authType is neither O365 nor AD, or no config row is found, domainName stays null
			// and the name reads "name (null)".
			loginName = loginName + " (" + domainName + ")";
			technicianDetails.put("USER_NAME", loginName);
			technicianDetails.put("DOMAINNAME", domainName);
			technicianDetails.put("DESCRIPTION", dataSet.getValue("DESCRIPTION"));
			technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
			getExtendedProperties(userId, type, extendedPropsArray, technicianDetails, rb);
		}
		if (type.equalsIgnoreCase("USER")) {
			technicianDetails.put("CLASS_TYPE", "USER");
			String aaaRoleName = dataSet.getAsString("AAA_ROLE_NAME");
			technicianDetails.put(dataSet.getAsString("STATUS"), true);
			domainName = dataSet.getAsString("DOMAINNAME");
			technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
			// Only product-authenticated users whose login name has a resource-bundle description
			// key get that text; all others show "-".
			if (rb.containsKey("o365.hdt_user.text." + loginName + "_desc")
					&& domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
				technicianDetails.put("DESCRIPTION", rb.getString("o365.hdt_user.text." + loginName + "_desc"));
			} else {
				technicianDetails.put("DESCRIPTION", "-");
			}
			technicianDetails.put("DOMAINNAME", domainName);
			if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
				authenType = rb.getString("o365.delegation.hdt_config.product_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE", "PRODUCT_USER");
				technicianDetails.put("IS_PRODUCT_TECHNICIAN", true);
				if (loginName.equalsIgnoreCase("admin")) {
					technicianDetails.put("IS_DEFAULT_ADMIN", true);
					JSONObject actionObj = data.getJSONObject(0);
					// The loop bound is the number of keys in actionObj, not the length of its
					// ACTIONS array, so only that many actions are disabled; a shorter ACTIONS
					// array throws.
					for (int i = 0; i < actionObj.length(); i++) {
						JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(i);
						childAction.put("DISABLED", true);
					}
				}
			} else {
				// Non-product users are shown as login@domain.
				loginName = loginName + "@" + domainName;
				authenType = "AD_USER".equalsIgnoreCase(aaaRoleName)
						? rb.getString("o365.delegation.hdt_config.ad_auth")
						: rb.getString("o365.delegation.hdt_config.office365_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE",
						"AD_USER".equalsIgnoreCase(aaaRoleName) ? "AD_USER" : "O365_USER");
				technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
				// The tenant comes from a verified O365 domain matching the user's domain;
				// unverified domains leave O365_TENANT_ID unset.
				Row accDomainDORow = accDomainDO.getRow("O365AccountConfiguration",
						new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, 0, false)
								.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", 0, false)));
				if (accDomainDORow != null) {
					technicianDetails.put("O365_TENANT_ID", accDomainDORow.get("O365_ACCOUNT_ID"));
				}
			}
			technicianDetails.put("USER_NAME", loginName);
			if (GroupHandler.isUserGroupInherited(Long.valueOf(userId))) {
				technicianDetails.put("GROUP_INHERITED", true);
			}
			getExtendedProperties(userId, type, extendedPropsArray, technicianDetails, rb);
		}
	}

	public static void setTechnicianDelegatedRolesForReportData(String columnIdName, String userId, String type,
			JSONArray vTenantRoles, HashSet<String> roleNames, HashSet<Long> roleIds, JSONObject technicianDetails,
			DataObject vTenantTech, String delegatedVTenantTable) throws DataAccessException {
		Long delegatedDefaultAccountID = null;
		Long delegatedNonDefaultAccountID = null;
		Iterator<Row> rows = vTenantTech.getRows(delegatedVTenantTable,
				new Criteria(Column.getColumn(delegatedVTenantTable, columnIdName), userId, 0));
		while (rows.hasNext()) {
			Row row = rows.next();
			Long roleId = (Long) row.get("ROLE_ID");
			Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
			String delegatedTenant = (String) row.get("DELEGATED_TENANT");
			// Each delegation row must have matching ADSRoles and O365VirtualTenantDetails rows in
			// vTenantTech, or get(...) is called on null.
			String roleName = (String) vTenantTech.getRow("ADSRoles",
					new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0)).get("ROLE_NAME");
			String vTenantName = (String) vTenantTech
					.getRow("O365VirtualTenantDetails", new Criteria(
							Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, 0))
					.get("VIRTUAL_TENANT_NAME");
			JSONObject roleObj = new JSONObject()
					.put("ROLE_DETAIL",
							new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName))
					.put("vTENANT_DETAIL",
							new JSONObject().put("SERVER_VALUE", vTenantId).put("CLIENT_VALUE", vTenantName));
			roleNames.add(roleName);
			roleIds.add(roleId);
			// The all-accounts marker is stored as the tenant value itself and maps to
			// SERVER_VALUE -1 rather than an account ID.
			if (delegatedTenant.equalsIgnoreCase("o365.admin.technicians.delegated_object.all_accounts")) {
				roleObj.put("ACCOUNT_DETAIL",
						new JSONObject().put("SERVER_VALUE", -1).put("CLIENT_VALUE", delegatedTenant));
			} else {
				// A delegated tenant with no matching account row gets no ACCOUNT_DETAIL and does
				// not affect the default or non-default account IDs.
				if (vTenantTech.getRow("O365AccountConfiguration",
						new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, 0,
								false)) != null)
				{
					Row accRow=vTenantTech.getRow("O365AccountConfiguration",
							new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, 0,
							false));
					Long tenantId=(Long)accRow.get("O365_ACCOUNT_ID");
					roleObj.put("ACCOUNT_DETAIL",
							new JSONObject().put("SERVER_VALUE", tenantId).put("CLIENT_VALUE", delegatedTenant));
						
					// IS_DEFAULT_ACCOUNT must be non-null here, or the unboxing throws.
					if((Boolean)accRow.get("IS_DEFAULT_ACCOUNT")) {
						delegatedDefaultAccountID=tenantId;
					}
					else {
						delegatedNonDefaultAccountID=tenantId;
					}
				}
			}
			vTenantRoles.put(roleObj);
		}
		// An AD user with no delegated default account takes the non-default account as its
		// tenant; when several non-default rows exist the last one iterated wins, and when none
		// exist the tenant ID is set to null.
		if (type.equalsIgnoreCase("USER")&& technicianDetails.optString("USER_AUTH_TYPE").equalsIgnoreCase("AD_USER") && delegatedDefaultAccountID == null ) {
			technicianDetails.put("O365_TENANT_ID",delegatedNonDefaultAccountID); 	
		}
		technicianDetails.put("DELEGATION_ROWS", vTenantRoles);
	}
	
	
	public static void setDelegatedLicensesForReportData(boolean inheritedUser,Long accountId,String columnIdName, String userId, int lICENSE_TYPE, JSONObject technicianDetails)
			throws DataAccessException {
		JSONObject accountVsAllowedLicenseServices=null;
		// For an inherited user the map already built for earlier accounts is reused, so each call
		// adds one account's licenses instead of replacing the others.
		if (inheritedUser && technicianDetails.has("DELEGATED_LICENSE_SERVICE"))
		{
			accountVsAllowedLicenseServices=technicianDetails.getJSONObject("DELEGATED_LICENSE_SERVICE");
		}
		else
			accountVsAllowedLicenseServices=new JSONObject();
		Criteria crit=new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", columnIdName), userId, 0);
		crit=crit.and(Column.getColumn("O365TechnicianDelegatedLicenses","TYPE"),lICENSE_TYPE, 0);
		if (inheritedUser)
			crit=crit.and(Column.getColumn("O365TechnicianDelegatedLicenses","O365_ACCOUNT_ID"), accountId, 0);
		
		Iterator itr = CommonUtil.getPersistenceLite()
				.get("O365TechnicianDelegatedLicenses",crit)
				.getRows("O365TechnicianDelegatedLicenses");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			JSONObject licenseLimitDetail = new JSONObject();
			String licenseName = (String) row.get("LICENSE_OBJECT_ID");
			licenseLimitDetail.put("LICENSE_NAME", licenseName);
			Long maxLimit = (Long) row.get("MAX_LIMIT");
			Long usedCount = (Long) row.get("USED_COUNT");
			licenseLimitDetail.put("MAX_LIMIT", maxLimit);
			licenseLimitDetail.put("USED_COUNT", usedCount);
			// A MAX_LIMIT of zero or less gets no REMAINING_COUNT; a positive limit with
			// USED_COUNT 3 of 10 gives 7.
			if(maxLimit > 0) {
				licenseLimitDetail.put("REMAINING_COUNT", maxLimit-usedCount);
			}
			JSONArray servicesArray = new JSONArray((String) row.get("SERVICES"));
			// Service names are lowercased in place, so the stored JSON text keeps its casing but
			// the report sees lowercase.
			for(int i=0;i<servicesArray.length();i++) {
				servicesArray.put(i, servicesArray.getString(i).toLowerCase());
			}
			licenseLimitDetail.put("SERVICES", servicesArray);
			String accId=((Long)row.get("O365_ACCOUNT_ID")).toString();
			// Licenses are grouped by account ID as a string key, then by lowercased license name;
			// a repeated name for one account overwrites the earlier entry.
			if (accountVsAllowedLicenseServices.has(accId))
				accountVsAllowedLicenseServices.getJSONObject(accId).put(licenseName.toLowerCase(), licenseLimitDetail);
			else
				accountVsAllowedLicenseServices.put(accId, new JSONObject().put(licenseName.toLowerCase(),licenseLimitDetail));
			
		}
		technicianDetails.put("DELEGATED_LICENSE_SERVICE", accountVsAllowedLicenseServices);
	}
	public static void setTechnicianDelegatedLicensesForReportData(String columnIdName, String userId, String type, int lICENSE_TYPE, JSONObject technicianDetails)
			throws DataAccessException {
		if (type.equalsIgnoreCase("USER") && GroupHandler.isUserGroupInherited(Long.valueOf(userId))) {
			JSONArray delegatedAccounts = getDelegatedAccounts(Long.valueOf(userId));
			if (delegatedAccounts != null) {
				for (Object accountName : delegatedAccounts) {
					Long accountId = Office365Handler.getAccountId(String.valueOf(accountName));
					String groupId = TechnicianGroupHandler.getHighPrecedenceGroupIdForUser(Long.valueOf(userId),
							accountId);
					// Inherited users read group-delegated licenses of type 4 for each account,
					// ignoring lICENSE_TYPE, and use the highest-precedence group for that
					// account.
					setDelegatedLicensesForReportData(true,accountId,"GROUP_ID",groupId, 4,technicianDetails);
				}
			}
		} else
			setDelegatedLicensesForReportData(false,null,columnIdName, userId, lICENSE_TYPE, technicianDetails);
	}

	/**
	 * Puts the templates delegated to the technician into technicianDetails.
	 * 
	 * @param columnIdName
	 * @param userId
	 * @param delegatedTemplates
	 * @param templateDO
	 * @param technicianDetails
	 * @throws DataAccessException
	 */
	public static void setTechnicianDelegatedTemplatesForReportData(String columnIdName, String userId,
			String delegatedTemplates, DataObject templateDO, JSONObject technicianDetails) throws DataAccessException {
		JSONArray tempaltesArr = new JSONArray();
		Iterator<Row> templateItr = templateDO.getRows(delegatedTemplates,
				new Criteria(Column.getColumn(delegatedTemplates, columnIdName), userId, 0));
		while (templateItr.hasNext()) {
			Row row = templateItr.next();
			JSONObject template = new JSONObject();
			template.put("TENANT_NAME", row.get("DOMAIN_NAME"));
			template.put("TEMPLATE_ID", row.get("TEMPLATE_ID"));
			tempaltesArr.put(template);
		}
		technicianDetails.put("DELEGATED_TEMPLATES_ARRAY", tempaltesArr);
	}

	public static void setTechnicianDelegatedDomainsForReportData(String columnIdName, String userId,
			String delegatedObjects, DataObject technicianDomainDO, DataObject vTenantTech, JSONObject technicianDetails) throws DataAccessException 
	{
		JSONArray domainArray = new JSONArray();
		Iterator<Row> domainItr = technicianDomainDO.getRows(delegatedObjects,
				new Criteria(Column.getColumn(delegatedObjects, columnIdName), userId, 0));
		while (domainItr.hasNext()) {
			Row row = domainItr.next();
			Row vtAccountRow=vTenantTech
					.getRow("O365AccountConfiguration", new Criteria(
							Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), row.get("DOMAIN_NAME"), 0,
							false));
			// Domains whose tenant has no account row are left out of the report.
			if (vtAccountRow != null)
			{
				Long tenantId = (Long) vtAccountRow.get("O365_ACCOUNT_ID");
				JSONObject domainObj = new JSONObject();
				domainObj.put("TENANT_NAME", row.get("DOMAIN_NAME"));
				domainObj.put("O365_ACCOUNT_ID", tenantId);
				domainObj.put("DOMAIN", row.get("OBJECT_VALUE"));
				domainArray.put(domainObj);
			}
		}
		technicianDetails.put("DELEGATED_DOMAINS_ARRAY", domainArray);

	}

	public static JSONObject getTechniciansReportData(JSONObject requestObject)
	{
		// Without a login user the default resource bundle is used.
		return getTechniciansReportData(null, requestObject, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	public static JSONObject getTechniciansReportData(Long loginUserId, JSONObject requestObject)
	{
		return getTechniciansReportData(loginUserId, requestObject,
				HDTAuthHandler.getDefaultADSResourceBundle(loginUserId));
	}

}
