/*
 * Reads the product license and controls how many tenant users or mailboxes are counted as
 * managed. getLicenseDetails and getAccountsDetails reshape the license JSON and add per-account
 * managed counts. getAccountUsers and the export methods page through or dump an account's users.
 * The updateUsersStatus overloads, updateUserStatus and updateManagedUsers set the MANAGED flag
 * within the purchased user and tenant limits, and keep O365Mailboxes in step with O365Users.
 * Nearly every query calls getcolumnObjectKey to pick a column map from tableColumns, narrows rows
 * to the account's latest report generation, and adds the guest, DiscoveryMailbox and
 * recipient-type filters. Technician and tenant limits, license-management schedules and license
 * alert settings are handled here too.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import com.calvodex.rmp.office365.O365Util;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageLicenseHandler { /* NO I18N */

	public static final String TASK_NAME = "LicenseManagementTask"; /* NO I18N */
	private static Logger out = Logger.getLogger("O365Logger");
	
	public static final String USERS_TABLE_NAME = "O365Users";
	
	/**
	 * Holds one column map per key: MAILBOX, USERS and USERS_MAILBOXES. Each map names, for its
	 * table, the display-name, object-id, UPN, delete-flag and recipient-type columns, plus the
	 * report whose generation the rows belong to. MAILBOX uses O365Mailboxes column names. The two
	 * user keys share O365Users names and differ only in REPORT_NAME, which is CUSTOM_ALL_USERS
	 * when mailboxes exist.
	 */
	public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"UPN\":\"MAILBOX_UPN\",\"REPORT_NAME\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"  },\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"REPORT_NAME\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\" },\"USERS_MAILBOXES\":{\"USER_NAME\":\"DISPLAY_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"REPORT_NAME\":\"CUSTOM_ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"}}"; /* NO I18N */
	/**
	 * Parsed once in the static block below. If parsing fails it stays null, and every later
	 * getJSONObject lookup through getcolumnObjectKey then throws.
	 */
	public static JSONObject tableColumns = null;
	/**
	 * Shared, mutable list of the four recipient types that count toward the user license. It is
	 * passed as an array value in the STANDARD-license recipient filter and in
	 * getManageRecipientCriteria, so adding a type changes all of those queries at once.
	 */
	public static List<String> managebleRecipients = new ArrayList<String>();
	static {
		try {
			tableColumns = new JSONObject(columnDetails);
			managebleRecipients.add("User"); /* NO I18N */
			managebleRecipients.add("MailUser"); /* NO I18N */
			managebleRecipients.add("UserMailbox");
			managebleRecipients.add("DisabledUser");	
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception -" + e); /* NO I18N */
		}
	}

	/**
	 * Returned as PURCHASED_USER_COUNT when the user license count is -1.
	 * getLicenseNotificationDetails compares against this same literal to turn off usage alerts.
	 */
	public static final String UNLIMITED = "Unlimited"; /* NO I18N */
	/**
	 * Compared case-insensitively with the license EXPIRY_DATE to detect a license that does not
	 * expire, both here and in getLicenseNotificationDetails.
	 */
	public static final String LICENSE_NEVER_EXPIRES = "never";
	
	/**
	 * Uses the default resource bundle, and passes userId on to the time-zone date-format lookups.
	 */
	public static JSONObject getLicenseDetails(Long userId) {
		return getLicenseDetails(HDTAuthHandler.getDefaultADSResourceBundle(), userId);
	}
	
	/**
	 * Same as above, but with a null userId for the date-format lookups.
	 */
	public static JSONObject getLicenseDetails() {
		return getLicenseDetails(HDTAuthHandler.getDefaultADSResourceBundle(), null);
	}

	/**
	 * Reads the license JSON from LicenseManager and rewrites COMPONENT_DETAILS into the keys the
	 * page reads: Users, O365_BACKUP_ADD_ON, TECHNICIANS, TENANTS and OWA. It then adds
	 * license-type flags, formatted dates, product names and versions. Any exception is logged at
	 * INFO and the partly built json is returned, which can lack LICENSE_DETAILS entirely. Callers
	 * must not assume every key is present.
	 */
	public static JSONObject getLicenseDetails(ADSResourceBundle rb, Long userId) {
		
		JSONObject json = new JSONObject();
		try {
			JSONObject licenseDetails = null;
			licenseDetails = LicenseManager.getLicenseDetails();

			JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS"); /* NO I18N */

			// A Mailboxes component is checked before Users and overwrites any Users entry. Its
			// NumberOfMailboxes is copied into NumberOfUsers. If NumberOfMailboxes is missing,
			// optString returns null, equalsIgnoreCase throws, and the whole method falls to the
			// catch.
			if (componentDetails.has("Mailboxes")) { /* NO I18N */
				JSONObject licenseObject = new JSONObject(componentDetails.optString("Mailboxes", null)); /* NO I18N */

				if (licenseObject.optString("NumberOfMailboxes", null).equalsIgnoreCase("unlimited")) { /* NO I18N */
					licenseObject.put("NumberOfUsers", rb.getString("o365.admin.manage_license.unlimited"));
				} else {
					licenseObject.put("NumberOfUsers", licenseObject.get("NumberOfMailboxes")); /* NO I18N */
				}

				// getManagedUsersCount runs getAccountsDetails, which issues report-generation and
				// count queries for every licensed account. Opening the license page therefore
				// costs one full managed-user count.
				licenseObject.put("NumberOfUsersManaged", getManagedUsersCount()); /* NO I18N */

				componentDetails.put("Users", licenseObject); /* NO I18N */
			} else if (componentDetails.has("Users")) { /* NO I18N */
				// Users-based license: only the literal unlimited is replaced with the localised
				// label. A numeric NumberOfUsers is left as the license gave it.
				JSONObject licenseObject = new JSONObject(componentDetails.optString("Users", null)); /* NO I18N */

				if (licenseObject.optString("NumberOfUsers", null).equalsIgnoreCase("unlimited")) { /* NO I18N */
					licenseObject.put("NumberOfUsers", rb.getString("o365.admin.manage_license.unlimited"));
				}

				licenseObject.put("NumberOfUsersManaged", getManagedUsersCount()); /* NO I18N */

				componentDetails.put("Users", licenseObject); /* NO I18N */
			}

			// The backup add-on carries either a tenant limit or a mailbox limit. In both cases
			// the used figure comes from O365Util.getUsedLicenseCount and the result is stored
			// under O365_BACKUP_ADD_ON. The original O365BackupAddon key stays in place.
			if (componentDetails.has("O365BackupAddon")) {
				JSONObject licenseObject = new JSONObject(componentDetails.getString("O365BackupAddon"));
				
				if(licenseObject.has("NumberOfTenants")) {
					if (licenseObject.getString("NumberOfTenants").equalsIgnoreCase("unlimited")) {
						licenseObject.put("NumberOfTenants", rb.getString("o365.admin.manage_license.unlimited"));
					} else {
						licenseObject.put("NumberOfTenants", licenseObject.get("NumberOfTenants"));
					}		
					
					licenseObject.put("NumberOfTenantsUsed", O365Util.getUsedLicenseCount());
				} else if(licenseObject.has("NumberOfMailboxes")) {
					if (licenseObject.getString("NumberOfMailboxes").equalsIgnoreCase("unlimited")) {
						licenseObject.put("NumberOfMailboxes", rb.getString("o365.admin.manage_license.unlimited"));
					} else {
						licenseObject.put("NumberOfMailboxes", licenseObject.get("NumberOfMailboxes"));
					}		
					
					licenseObject.put("NumberOfMailboxesUsed", O365Util.getUsedLicenseCount());
				}
				componentDetails.put("O365_BACKUP_ADD_ON", licenseObject);
			}
			
			// Technician figures come from the first source found: the Technicians component as it
			// is, then HelpDeskUsers mapped to NumberOfTechnicians, then LicenseHandler's
			// purchased count. For HelpDeskUsers, unlimited becomes the unlocalised UNLIMITED
			// literal, unlike the Users branch, and a non-numeric count makes getLong throw.
			if (componentDetails.has("Technicians")) { /* NO I18N */
				componentDetails.put("TECHNICIANS", new JSONObject(componentDetails.optString("Technicians", null))); /* NO I18N */
			} else if (componentDetails.has("HelpDeskUsers")) { /* NO I18N */
				JSONObject technicians = new JSONObject(componentDetails.optString("HelpDeskUsers", null)); /* NO I18N */

				if (technicians.optString("NumberOfUsers", null).equalsIgnoreCase("unlimited")) { /* NO I18N */
					technicians.put("NumberOfTechnicians", UNLIMITED);
				} else {
					technicians.put("NumberOfTechnicians", technicians.getLong("NumberOfUsers")); /* NO I18N */
				}

				technicians.put("NumberOfTechniciansUsed", TechnicianUserHandler.totalUsedLicense()); /* NO I18N */
				componentDetails.put("TECHNICIANS", technicians); /* NO I18N */
			} else {
				componentDetails.put("TECHNICIANS", new JSONObject() /* NO I18N */
						.put("NumberOfTechnicians", LicenseHandler.purchasedTechniciansCount()) /* NO I18N */
						.put("NumberOfTechniciansUsed", TechnicianUserHandler.totalUsedLicense())); /* NO I18N */
			}

			// A Domains component is exposed as TENANTS, with NumberOfTenants copied from
			// NumberOfDomains. When a tenant-based license has no Users component, Users gets the
			// localised unlimited label so the page shows no user cap.
			if (componentDetails.has("Domains")) { /* NO I18N */
				JSONObject tenants = new JSONObject(componentDetails.optString("Domains", null)); /* NO I18N */
				tenants.put("NumberOfTenants", tenants.getLong("NumberOfDomains")); /* NO I18N */
				componentDetails.put("TENANTS", tenants); /* NO I18N */

				if (!componentDetails.has("Users")) { /* NO I18N */
					componentDetails.put("Users", new JSONObject().put("NumberOfUsers", rb.getString("o365.report.value_size.unlimited"))); /* NO I18N */
				}
			} else {
				if (componentDetails.has("Tenants")) { /* NO I18N */
					componentDetails.put("TENANTS", new JSONObject(componentDetails.optString("Tenants", null))); /* NO I18N */

					if (!componentDetails.has("Users")) {
						componentDetails.put("Users", new JSONObject().put("NumberOfUsers", rb.getString("o365.report.value_size.unlimited"))); /* NO I18N */
					}
				}
			}

			if (componentDetails.has("OWA")) {
				componentDetails.put("OWA", new JSONObject(componentDetails.optString("OWA", null)));
			}

			licenseDetails.put("COMPONENT_DETAILS", componentDetails); /* NO I18N */

			

			// Each of the three flags is checked separately. IS_TRIAL and IS_FREE are only added
			// when true, while IS_REGISTERED is always written and is false for every code except
			// R.
			if (LicenseManager.getLicenseCode().equals("T")) {
				licenseDetails.put("IS_TRIAL", true);
			}
			if (LicenseManager.getLicenseCode().equals("F")) {
				licenseDetails.put("IS_FREE", true);
			}
			if (LicenseManager.getLicenseCode().equals("R")) {
				licenseDetails.put("IS_REGISTERED", true);
			} else {
				licenseDetails.put("IS_REGISTERED", false);
			}
		
			
			// When EXPIRY_DATE is the never value, it is removed and AMS_EXPIRY is shown instead.
			// If DAYS_TO_EXPIRE is present, the date string from Wield.getAMSExpiry is parsed with
			// Joda DateTime.parse and formatted in the user's date format. Otherwise the literal
			// Expired is shown.
			if(licenseDetails.has("EXPIRY_DATE") && licenseDetails.optString("EXPIRY_DATE", null).equalsIgnoreCase(LICENSE_NEVER_EXPIRES)) {
				if(licenseDetails.has("DAYS_TO_EXPIRE")) {
					licenseDetails.remove("EXPIRY_DATE");
					Wield licenseObj = Wield.getInstance();
					String amsDaysToExpire = licenseObj.getAMSExpiry();
					SimpleDateFormat sdf = TimeZoneHandler.getDateFormat(userId);
					DateTime dt = DateTime.parse(amsDaysToExpire);
					licenseDetails.put("AMS_EXPIRY", sdf.format(dt.toDate().getTime())); // NO I18N
				} else {
					licenseDetails.remove("EXPIRY_DATE");
					licenseDetails.put("AMS_EXPIRY", "Expired");
				}
				
			}else if(licenseDetails.has("EXPIRY_DATE")) {	
				// Reformats a dated expiry in the user's time-zone format. The raw string is
				// parsed with the Date(String) constructor. A parse failure is logged at FINE and
				// leaves the original string in EXPIRY_DATE.
				try {
					SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
		            licenseDetails.put("EXPIRY_DATE", sdf.format(new Date(licenseDetails.optString("EXPIRY_DATE", null)))); 
				} catch (Exception e) {
					out.log(Level.FINE, "Exception while parsing License Expiry Date : " + licenseDetails.optString("EXPIRY_DATE", null));
				}
			}
			
			// Boolean.valueOf gives false for a missing or non-true parameter, so LICENSE_TO is
			// removed only when IS_AWS_IMAGE is exactly true, case-insensitively.
			Boolean isAWSImage = Boolean.valueOf(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE"));
			if (isAWSImage) {
				licenseDetails.remove("LICENSE_TO");
			}
			
			licenseDetails.put("MODIFIED_PRODUCT_NAME", com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName);		
			// Two known license names are mapped to their renamed display forms. Any other license
			// name is shown unchanged.
			licenseDetails.put("PRODUCT_DISPLAY_NAME", com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName.equalsIgnoreCase("Office365 Manager Plus") ? "M365 Manager Plus" : 
				(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") ? "CalvoDex M365 Manager Plus" : com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName));

			// LICENSE_VERSION comes from the product version of the ID entry in the license XML
			// under the LUtil license directory. PRODUCT_VERSION is a localised string built from
			// VERSION and BUILD_NO, already in the license JSON. A missing or unreadable file
			// throws into the catch, so json is returned without LICENSE_DETAILS.
			String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml"; // NO I18N
			InputFileParser exp = new InputFileParser(licenseFile);
			DataClass data = exp.getDataClass();
			String version = data.getDetails("ID").getProductVersion(); // NO i18N
			String buildNo = licenseDetails.optString("BUILD_NO", null); /* NO I18N */
			String prodVersion = licenseDetails.optString("VERSION", null);/* NO I18N */
			
			String productVersion = rb.handleGetObject("o365.license_details.product_version", new String[] { prodVersion, buildNo});
			
			licenseDetails.put("PRODUCT_VERSION",productVersion ); /* NO i18N */
			licenseDetails.put("LICENSE_VERSION", version);  /* NO I18N */
			// True only for one exact license name, compared without case.
			licenseDetails.put("IS_NATIVE_LICENSE", com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName.equalsIgnoreCase("Office365 Manager Plus"));
			licenseDetails.put("IS_PREMIUM_SUPPORT", CommunityUtil.hasPremiumSupport());
			
			json.put("LICENSE_STATUS", LicenseHandler.getLicenseMessage()); /* NO I18N */
			json.put("LICENSE_DETAILS", licenseDetails); /* NO I18N */
			// The feature check short-circuits, so the hardening parameters are only read when
			// SECURITY_HARDENING is on. The banner also needs IS_LICENSE_BANNER_ENABLED, which
			// optBoolean treats as false when missing.
			json.put("IS_SECURITY_ALERT_ENABLED", FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") && SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_LICENSE_BANNER_ENABLED"));
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		
		return json;
	}

	

	public static JSONObject getAccountsDetails() {
		// With a null set, every account is reported with IS_DELEGATED true.
		return getAccountsDetails(null);
	}
	
	/**
	 * Lists each account with LICENSE_STATUS true, sorted by ascending O365_ACCOUNT_ID. For each
	 * it reports total and managed counts from its latest users or mailboxes report generation. It
	 * sums the managed counts into LICENSE_DETAILS with purchased and remaining figures.
	 * getManagedUsersCount reads both the per-account and total MANAGED_USER_COUNT from this
	 * result. On any exception the partly filled json is returned.
	 */
	public static JSONObject getAccountsDetails(HashSet<Long> delegatedAccountIds) {

		JSONObject json = new JSONObject();

		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		try {

			JSONObject licenseDetails = new JSONObject();
			JSONArray accountsDetails = new JSONArray();

			Long totalmanagedUserCount = 0L;

			int fromIndex = 0;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			String[] columnList = new String[] { "O365_ACCOUNT_ID", "O365_ACCOUNT" };
			sq.addSelectColumns(DBUtil.getSelectColumnList("O365AccountConfiguration", columnList));
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
					0);
			sq.setCriteria(criteria);
			SortColumn sortCol = new SortColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), true);
			sq.addSortColumn(sortCol);

			String tableName = getTableName(); // users , mailbox

			Long reportGenId = null;
			int reportVersion = -1;

			DataObject dataObject = CommonUtil.getPersistence().get(sq);

			if (!dataObject.isEmpty()) {

				// The report id is looked up by the REPORT_NAME of the table's column map. If that
				// report row is missing, getFirstRow returns null and the whole count ends in the
				// catch.
				JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));

				Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),
						columnObject.optString("REPORT_NAME", null), 0);
				DataObject dObj = CommonUtil.getPersistence().get("O365Reports", crit);
				Long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());

				Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");
				while (itr.hasNext()) {
					Row r = itr.next();
					Long accountId = (Long) r.get("O365_ACCOUNT_ID");

					// The USERS_MAILBOXES map names the CUSTOM_ALL_USERS report. Its generation
					// rows are taken from the ALL_USERS report instead, while the other maps use
					// their own report id.
					Long customReportId = columnObject.optString("REPORT_NAME", null)
							.equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").optString("REPORT_NAME", null))
							? ReportHandler.getReportId("ALL_USERS")
							: reportId;

					// The generation is fetched for the logged-in user, or for the default admin
					// when no credential is bound, as on scheduled runs.
					Row reportGenRow = ReportsActionHandler.getReportGenRow(customReportId,
							AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId()
									: RoleHandler.getDefaultAdminUserId(),
							accountId, false, null, true);

					if (reportGenRow != null) {
						reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
						if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
							reportVersion = (int) reportGenRow.get("REPORT_GENERATION_VERSION");
						}
					}

					// The map holds MANAGED_COUNT and UNMANAGED_COUNT only for groups that
					// returned rows, so a missing key is read as 0 below. Example: managed 40,
					// unmanaged 10 gives TOTAL_USER_COUNT 50 and MANAGED_USER_COUNT 40.
					HashMap countDetails = getUsersCountDetails(tableName, reportGenId, reportVersion, accountId);

					JSONObject accountMap = new JSONObject();

					Long managedUserCount = countDetails != null && countDetails.containsKey("MANAGED_COUNT")
							? (Long) countDetails.get("MANAGED_COUNT")
							: 0;
					Long totalUserCount = managedUserCount + (countDetails != null && countDetails.containsKey("UNMANAGED_COUNT")
							? (Long) countDetails.get("UNMANAGED_COUNT")
							: 0);

					accountMap.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
					accountMap.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
					accountMap.put("TOTAL_USER_COUNT", totalUserCount);
					accountMap.put("MANAGED_USER_COUNT", managedUserCount);
					// An account counts as delegated when no delegation set was passed or when its
					// id is in the set.
					accountMap.put("IS_DELEGATED", delegatedAccountIds == null || delegatedAccountIds.contains(r.get("O365_ACCOUNT_ID")));
					accountsDetails.put(accountMap);

					totalmanagedUserCount = totalmanagedUserCount + managedUserCount;
				}
			}

			Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
			Long purchasedTenants = LicenseHandler.getTenantLicenseCount();
			// A purchased count of -1 means unlimited, so remaining is held at 0 and replaced by
			// the localised unlimited label below. Example: 100 purchased with 40 and 35 managed
			// in two accounts gives 25 remaining. Over-managing gives a negative number, which is
			// reported as it is.
			Long remainingUserCount = (purchasedUserCount == -1) ? 0 : (purchasedUserCount - totalmanagedUserCount);

			// Tenant figures are only added for a tenant-limited license. Example: 3 purchased and
			// 2 licensed accounts gives REMAINING_TENANT_COUNT 1.
			if (purchasedTenants > 0) {
				Long usedTenant = (long) getManagedTenants().size();
				licenseDetails.put("PURCHASED_TENANT_COUNT", purchasedTenants);
				licenseDetails.put("REMAINING_TENANT_COUNT", (purchasedTenants - usedTenant)); // NO I18N
			}

			if (purchasedUserCount == -1) {
				licenseDetails.put("PURCHASED_USER_COUNT", UNLIMITED); /* NO I18N */
				licenseDetails.put("REMAINING_USER_COUNT", rb.getString("o365.admin.manage_license.unlimited")); /* NO I18N */
			} else {
				licenseDetails.put("PURCHASED_USER_COUNT", purchasedUserCount);
				licenseDetails.put("REMAINING_USER_COUNT", remainingUserCount);
			}

			licenseDetails.put("MANAGED_USER_COUNT", totalmanagedUserCount);

			json.put("ACCOUNT_DETAILS", accountsDetails); /* NO I18N */
			json.put("LICENSE_DETAILS", licenseDetails); /* NO I18N */
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return json;
	}
	
	/**
	 * Returns the criteria for rows that count as managed. Under nonProductLicense it is MANAGED
	 * true only, with DiscoveryMailbox excluded for the mailbox table. Otherwise it is rows whose
	 * recipient type passes the comparator-8 test against managebleRecipients (or is null) and are
	 * MANAGED, OR-ed with rows passing the comparator-9 test on the same list. For O365Users,
	 * guests are also included; for the mailbox table, DiscoveryMailbox is excluded.
	 */
	public static Criteria getManageRecipientCriteria(String tableName) {
		Criteria c = null;
		Criteria managedCriteria = null;
		if (com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
			c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
			if("O365Mailboxes".equalsIgnoreCase(tableName)) {
				c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1, false));
			}
		} else {
			/* Non manageable condition start */
			managedCriteria = (new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
					managebleRecipients.toArray(), 8, false)
							.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));
			managedCriteria = managedCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
			managedCriteria = managedCriteria.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
					managebleRecipients.toArray(), 9, false));
			if ("O365Users".equalsIgnoreCase(tableName)) {
				managedCriteria = DBUtil.orCriteria(managedCriteria, new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"), "Guest", 0, false));
			}else if("O365Mailboxes".equalsIgnoreCase(tableName)) {
				managedCriteria = DBUtil.andCriteria(managedCriteria, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1, false));
			}
			/* Non manageable condition end */
			c = managedCriteria;
		}
		return c;
	}
	
	/**
	 * Counts one account's non-deleted rows, grouped by MANAGED, for a report generation. It
	 * returns a map with MANAGED_COUNT and/or UNMANAGED_COUNT. A group with no rows has no key,
	 * and a failure leaves the map empty or partly filled. The connection and result set are
	 * closed in finally on every path.
	 */
	public static HashMap getUsersCountDetails(String tableName, Long reportGenId, int genVersion, Long accountId) {

		Connection connection = null;
		DataSet dataSet = null;
		HashMap userCount = new HashMap();
		Criteria mailboxJoinCriteria = null;
		
		try {
			JSONObject columnObject = null;
	
				columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
	
			Criteria c = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
	
			selectQuery.addSelectColumn(Column.getColumn(tableName, "MANAGED"));
	
			// With no generation id, c stays null here. That is why the next conditions are joined
			// with DBUtil.andCriteria rather than c.and.
			if (reportGenId != null) {
	
				/* Based on the version the query need to change for output column */
				if (genVersion == -1) {
					/* If version is not their then we need to make a join */
					selectQuery.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
							new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2));
					c = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId,
							0);
				} else {
					
					// For USERS_MAILBOXES the same generation test is also kept apart, because
					// getBaseJoinQuery needs it for the join to O365Mailboxes.
					if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
						mailboxJoinCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId,
								4);
					}
					
					c = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4);
	
				}
			}
			
			// The delete-flag column comes from the column map: DELETED for mailboxes and
			// IS_DELETED for users. It is tested against true with comparator 1.
			c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)),
					true, 1));
	
			
			c = DBUtil.andCriteria(c,
					new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0));
			
			// For O365Users, getManageableUsersCriteria is added so guest accounts do not enter
			// the counts.
			if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
				c = c.and(getManageableUsersCriteria(tableName));
			}
				
			// Both the users-with-mailboxes case and the plain mailbox table join the other table
			// through getBaseJoinQuery. Rows whose joined mailbox is a DiscoveryMailbox are left
			// out, while a null mailbox recipient type is kept.
			if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes")) {
				getBaseJoinQuery(tableName, mailboxJoinCriteria,  selectQuery, accountId);
				c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1, false)
						.or(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), null, 0)));
			}
			
			// Applies only on a STANDARD license that is not a nonProductLicense. The recipient
			// type must then pass the comparator-8 test against managebleRecipients or be null.
			// The same block is repeated in getAccountUsers, getCount, updateUserStatus and
			// updateManagedUsers, so all those counts and updates agree.
			if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && !com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
				/* Manageable/Non manageable condition */
				c = c.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
						managebleRecipients.toArray(), 8, false)
								.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));

			}
	
			selectQuery.setCriteria(c);
	
			// Counts OBJECT_ID under the alias COUNT_COLUMN. Grouping by MANAGED gives one result
			// row per distinct MANAGED value.
			Column countColumn = Column.getColumn(tableName, "OBJECT_ID").count();
			countColumn.setColumnAlias("COUNT_COLUMN");
	
			selectQuery.addSelectColumn(countColumn);
	
			List<Column> groupBy = new ArrayList<Column>();
			groupBy.add(Column.getColumn(tableName, "MANAGED"));
			selectQuery.setGroupByClause(new GroupByClause(groupBy));
	
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
						
			CommonConstants.logger.fine("Manage license count query : " + relationalAPI.getSelectSQL(selectQuery)); /* NO I18N */				
			dataSet = relationalAPI.executeQuery(selectQuery, connection);			

			// A true MANAGED value fills MANAGED_COUNT. Any other value fills UNMANAGED_COUNT.
			while (dataSet.next()) {
					if(dataSet.getAsBoolean("MANAGED")) {
						userCount.put("MANAGED_COUNT", dataSet.getAsLong("COUNT_COLUMN")); /* NO I18N */
					} else {
						userCount.put("UNMANAGED_COUNT", dataSet.getAsLong("COUNT_COLUMN")); /* NO I18N */
					}			
				}
			
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}

		return userCount;
	}
	
	/**
	 * Selects O365Users unless the license reports isAzureNotSupported, in which case
	 * O365Mailboxes is used. If that check throws, the default O365Users is kept.
	 */
	public static String getTableName() {

		String tableName = USERS_TABLE_NAME;

		try {
			if (com.calvodex.o365.server.license.LicenseManager.getInstance().isAzureNotSupported()) {
				tableName = "O365Mailboxes";
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return tableName;
	}

	public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails) {
		// Uses the table from getTableName.
		return getAccountUsers(accountId, reqDetails, getTableName());
	}
	
	/**
	 * Builds one page of an account's users or mailboxes for the license grid, with sort, search,
	 * managed and report filters. It returns USERS, COLUMN_DETAILS, NAVIGATION, TABLE_NAME,
	 * REPORT_ID and MANAGED_USERS. json is only created just before the page query. Any exception
	 * before that, such as a bad number or a missing SORT_TYPE, makes the method return null.
	 */
	public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails, String tableName) {

		JSONObject json = null;
		JSONArray users = null;

		DataSet dataSet = null;
		Connection connection = null;
		JSONObject columnObject =  null;
		Criteria mailboxJoinCriteria = null;
		try {

			JSONObject navigation = reqDetails.has("NAVIGATION_DETAILS") ? reqDetails.getJSONObject("NAVIGATION_DETAILS")
					: null; /* NO I18N */

			columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));

			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

			Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);

			// Defaults when the request has no NAVIGATION_DETAILS: 25 rows, page 1.
			int recPerPage = 25;
			int pageNav = 1;
			int startCount = 0;
			int endCount = 0;

			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),
					columnObject.optString("REPORT_NAME", null), 0);
			DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
			Row reportRow = dObj.getFirstRow("O365Reports");
			long reportId = Long.parseLong(reportRow.get("REPORT_ID").toString());			

			Long customReportId = columnObject.optString("REPORT_NAME", null)
					.equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").optString("REPORT_NAME", null))
							? ReportHandler.getReportId("ALL_USERS")
							: reportId;
									
			Row reportGenRow = ReportsActionHandler.getReportGenRow(customReportId,
					AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId()
							: RoleHandler.getDefaultAdminUserId(),
					accountId, false, null, true);
			Join join = null;
			
			// Same generation choice as getUsersCountDetails. The join is only built here. It is
			// passed to each getCount call on a cloned query and added to the page query after the
			// counts.
			if (reportGenRow != null) {
				Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
				if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
					if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {					
						mailboxJoinCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId,
								4);
					}
					crit = crit.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4));
				} else {
					crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
							reportGenId, 0));
					join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
							new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
					
				}
			}


			crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)),
					true, 1));
			

			// Without navigation details the page is sorted on the UPN column, with sortType true.
			String sortColumn = columnObject.optString("UPN", null);
			
			if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes") ) {
				getBaseJoinQuery(tableName, mailboxJoinCriteria,  query, accountId);
				crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1, false)
						.or(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), null, 0)));
				
			}
			
			Boolean sortType = true;
			int selectedCount; // enabled toggle
			int totalUsers; // all users
			
			if (navigation != null) {
				// Both values are sent as strings and parsed. A non-numeric value throws and the
				// method returns null. A JSON null PAGE_NAVIGATION means page 1.
				recPerPage = navigation.has("RECORDS_PER_PAGE")
						? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null))
						: 25;
				pageNav = !navigation.isNull("PAGE_NAVIGATION")
						? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", null))
						: 1;
				columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));

				// SORT_COLUMN is a logical key such as USER_NAME or UPN, mapped to the real column
				// through the column map. SORT_TYPE must be present, because optString returns
				// null and equalsIgnoreCase would then throw.
				sortColumn = columnObject.optString(navigation.optString("SORT_COLUMN", null), null);
				sortType = navigation.optString("SORT_TYPE", null).equalsIgnoreCase("asc");
				if (navigation.has("SEARCH_QUERY")) {
					JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY"); /* NO I18N */
					// Empty search strings are skipped. USER_NAME and UPN searches use comparator
					// 12 on the mapped display-name and UPN columns.
					if (searchQuery.has("USER_NAME")
							&& !searchQuery.optString("USER_NAME", null).equalsIgnoreCase("")) {
						crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("USER_NAME", null)),
								searchQuery.optString("USER_NAME", null), 12, false));
					}

					if (searchQuery.has("UPN") && !searchQuery.optString("UPN", null).equalsIgnoreCase("")) {
						crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)),
								searchQuery.optString("UPN", null), 12, false));
					}
					
					if (searchQuery.has("RECIPIENT_TYPE_DETAILS") && !searchQuery.optString("RECIPIENT_TYPE_DETAILS", null).equalsIgnoreCase("")) {
						// For O365Users, a recipient-type search also matches the joined
						// O365Mailboxes row of the same account, OR-ed with the user row's own
						// type. This relies on the O365Mailboxes join added by getBaseJoinQuery
						// above.
						if (tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
							// this is used to resolve dependent tables (Mailbox)
							Criteria mailboxCrit = new Criteria(Column.getColumn("O365Mailboxes", columnObject.optString("RECIPIENT_TYPE_DETAILS", null)),
									searchQuery.optString("RECIPIENT_TYPE_DETAILS", null), 12, false); //no i18n
							mailboxCrit = mailboxCrit.and(new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"),accountId, 0)); // no i18n
							mailboxCrit = mailboxCrit.or(new Criteria(Column.getColumn(tableName, columnObject.optString("RECIPIENT_TYPE_DETAILS", null)),
									searchQuery.optString("RECIPIENT_TYPE_DETAILS", null), 12, false)); // no i18n
							crit = crit.and(mailboxCrit);
						} else {
							crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("RECIPIENT_TYPE_DETAILS", null)),
								searchQuery.optString("RECIPIENT_TYPE_DETAILS", null), 12, false));
						}
					}
				}

				if (navigation.has("FILTER_BY_MANAGED") && navigation.get("FILTER_BY_MANAGED") != null	
						&& navigation.get("FILTER_BY_MANAGED") != "") {
					// The MANAGED value is read with getBoolean, so a string such as true or false
					// is also accepted.
					crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),
							navigation.getBoolean("FILTER_BY_MANAGED"), 12, false));
				}
				
				// When no filter or search key is present and the client sent back SELECTED_COUNT,
				// that count is reused instead of running a query. selectedCount is computed
				// before FILTER_ARRAY is applied, so MANAGED_USERS ignores those report filters,
				// while totalUsers below includes them.
				if (!navigation.has("FILTER_BY_MANAGED")
						&& !navigation.has("SEARCH_QUERY")
						&& !navigation.has("SEARCH_RECPIENT")
						&& navigation.has("SELECTED_COUNT")) {	
								
					selectedCount = navigation.getInt("SELECTED_COUNT");
				} else {
					Criteria countCriteria = crit;
					countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
					// Counts run on clones of query, so the columns, join and criteria added by
					// getCount do not leak into the page query.
					selectedCount = getCount(tableName, join, countCriteria, (SelectQuery) query.clone())
							.intValue();
				}
				
				// Report-column filters from the grid are added only when FILTER_ENABLED is true.
				// getCriteria returns null for an empty or unusable array, and crit is then left
				// as it is.
				if(reqDetails.optBoolean("FILTER_ENABLED", false)) { // apply the selected filters
					JSONArray filter = reqDetails.optJSONArray("FILTER_ARRAY");
					Criteria filterCrit = getCriteria(filter);
					crit = filterCrit != null ? crit.and(filterCrit) : crit;
				}
								
				if (!navigation.has("FILTER_BY_MANAGED")
						&& !navigation.has("SEARCH_QUERY")
						&& !navigation.has("SEARCH_RECPIENT")
						&& navigation.has("TOTAL_COUNT")) {
					// TOTAL_COUNT is reused under the same no-filter condition as SELECTED_COUNT.
					// Otherwise it is counted with all criteria, FILTER_ARRAY included.
					totalUsers = Integer.parseInt(navigation.optString("TOTAL_COUNT", null));
				}else {
					totalUsers = getCount(tableName,  join, crit, (SelectQuery) query.clone())
							.intValue();
				}
				
			} else {
				totalUsers = getCount(tableName, join, crit, (SelectQuery) query.clone())
						.intValue();
				Criteria countCriteria = crit;
				countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
				selectedCount = getCount(tableName, join, countCriteria, (SelectQuery) query.clone())
						.intValue();
			}
			
			// A page of -1 or past the end is clamped to the last page. Example: 60 rows at 25 per
			// page gives maxPageNav 2, and since 60 % 25 is 10 the page becomes 3. With 50 rows,
			// 50 % 25 is 0, so the page becomes 2. With no rows the page becomes 0. A page size of
			// 0 throws and the method returns null.
			int maxPageNav = totalUsers / recPerPage;

			if (pageNav == -1 || pageNav > maxPageNav) {
				if (totalUsers % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}

			// Start is 1-based: page 3 at 25 per page gives 25*3 - 25 + 1 = 51, then Range(51,
			// 25).
			startCount = ((recPerPage * pageNav) - recPerPage) + 1;
			
			query.addJoin(join);
			query.setRange(new Range(startCount, recPerPage));
			
			String[] columnList = null;
			
			// columnList is read back by position when rows are copied, so OBJECT_ID, display name
			// and UPN must stay in slots 0, 1 and 2.
			if (tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
				columnList = new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME","MANAGED", "RECIPIENT_TYPE_DETAILS" };
			} else {
				columnList = new String[] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN","MANAGED", "RECIPIENT_TYPE_DETAILS" };
			}
			
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), sortType));
			
			// The guest and STANDARD recipient filters are added only after all counts are taken,
			// because getCount appends the same two filters itself.
			if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
				crit = crit.and(getManageableUsersCriteria(tableName));
			}
				
			if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && !com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
				crit = crit.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
						managebleRecipients.toArray(), 8, false)
								.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));

			}
			query.setCriteria(crit);
			json = new JSONObject();

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			CommonConstants.logger.info("Manage license query : Select users " + relationalAPI.getSelectSQL(query)); /* NO I18N */

			dataSet = relationalAPI.executeQuery(query, connection);

			users = new JSONArray();

			// USERS is added only when the page has at least one row. An empty page leaves the key
			// out, and the navigation counts below become 0.
			if (dataSet.next()) {
				do {
					JSONObject usersDetails = new JSONObject();
					usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
					usersDetails.put("USER_PRINCIPAL_NAME", dataSet.getValue(columnList[2]));
					usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
					usersDetails.put("MANAGED", dataSet.getValue("MANAGED"));
					usersDetails.put("CURRENTLY_MANAGED", dataSet.getValue("MANAGED"));
					// A missing recipient type is shown as -. getCriteria's codes 16 and 17
					// include - among the blank values they match.
					usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS") != null ? dataSet.getValue("RECIPIENT_TYPE_DETAILS") : "-"); // no i18n
					users.put(usersDetails);					
					endCount++;
				} while (dataSet.next());
				
				if (tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
					// For O365Users the recipient type is replaced by the type of the account's
					// mailbox with the same UPN, where one exists.
					users = updateRecipientTypes(users,accountId);
				}
				json.put("USERS", users); /* NO I18N */
			}

			json.put("COLUMN_DETAILS", ReportsActionHandler.getColumnParams(reportId, null));

			if (navigation == null) {
				navigation = new JSONObject();
			}

			// The request's own navigation object is updated and returned. Example: start 51 with
			// 10 rows gives END_COUNT 51 + 10 - 1 = 60.
			navigation.put("START_COUNT", endCount > 0 ? startCount : 0);
			navigation.put("END_COUNT", endCount > 0 ? (startCount + endCount - 1) : 0);
			navigation.put("TOTAL_COUNT", endCount > 0 ? totalUsers : 0);

			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);

			json.put("NAVIGATION", navigation); /* NO I18N */
			json.put("TABLE_NAME", tableName);
			json.put("REPORT_ID", reportId);

			// The managed count shown with the grid: SELECTED_COUNT from the request or the
			// MANAGED-true count computed above.
			json.put("MANAGED_USERS", selectedCount); /* NO I18N */

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}

		return json;
	}

	/**
	 * Turns the grid's FILTER_ARRAY into one Criteria, chained left to right. Each entry after the
	 * first joins with and when FILTER_CONDITION is 0 and with or otherwise, so a, or b, and c
	 * gives (a or b) and c. An empty array returns null. An exception returns whatever was built
	 * before the failing entry.
	 */
	private static Criteria getCriteria(JSONArray filterContainer) {
		Criteria c = null;

		try {
			for (int j = 0; j < filterContainer.length(); j++) {
				JSONObject filter = filterContainer.getJSONObject(j);
				Column column = null;
				column = Column.getColumn(filter.optString("TABLE_NAME", null),
						filter.optString("COLUMN_NAME", null)); /* NO I18N */

				Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null; /* NO I18N */

				int filterType = filter.getInt("QUERY_CONSTANT"); /* NO I18N */

				// Codes 16 and 17 are rewritten to 8 and 9 over the values empty string, null and
				// -. The entry's own FILTER_VALUE is ignored for these codes.
				if (filterType == 16) {
					filterValue = new String[] { "", null, "-" };
					filterType = 8;
				} else if (filterType == 17) {
					filterValue = new String[] { "", null, "-" };
					filterType = 9;
				} else if ("DATETIME".equalsIgnoreCase(column.getDataType())) { 
					
					// Use only UTC time
					
					filterValue = new Date[] {
							TimeZoneHandler.getUTCDate(filter.optLong("START_DATE")), 
							TimeZoneHandler.getUTCDate(filter.optLong("END_DATE")) };

				} else if (filterValue != null && (filterType == 8 || filterType == 9)) {

					// For codes 8 and 9 a comma list becomes a value array: a,b gives [a, b].
					String[] values = filterValue.toString().split(","); /* NO I18N */
					filterValue = values;
				} else if (filterValue != null && (filterType == 2 || filterType == 3)) {

					// For codes 2 and 3 the value is wrapped in asterisks: smith becomes *smith*.
					filterValue = "*" + filterValue.toString() + "*"; /* NO I18N */
				}

				Criteria tempCrit = null;

				// License-detail column types in the LICENSE_DETAILS to LICENSE_DETAILS_2 range
				// whose FILTER_VALUE parses as a JSON array are delegated to
				// ReportsActionHandler.getLicenseCriteria. filter.get throws when FILTER_VALUE is
				// absent, which ends the loop in the catch.
				if ((filter.getInt("COLUMN_TYPE") >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()
						&& filter.getInt("COLUMN_TYPE") <= ColumnDataType.LICENSE_DETAILS_2.getColumnDataType())
						&& JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()) != null) {
					tempCrit = ReportsActionHandler.getLicenseCriteria(filter, filter.optString("TABLE_NAME", null),
							filter.optString("COLUMN_NAME", null));
				} else {
					tempCrit = new Criteria(column, filterValue, filterType, false);

					// For the ON_PREM_SYNC_ENABLED column, a false filter also matches rows where
					// the column is null.
					if (filter.getInt("COLUMN_TYPE") == ColumnDataType.ON_PREM_SYNC_ENABLED.getColumnDataType()
							&& filterValue.equals("false")) {
						tempCrit = tempCrit.or(new Criteria(column, null, 0));
					}
				}

				if (j == 0) {

					c = tempCrit;

				} else {

					if (filter.opt("FILTER_CONDITION").equals(0)) { /* NO I18N */
						c = c.and(tempCrit);
					} else {
						c = c.or(tempCrit);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return c;
	}
	
	/**
	 * Counts distinct OBJECT_ID for the given table, join and criteria. It adds the guest and
	 * STANDARD recipient filters that the callers leave out of their own criteria. It returns null
	 * when the count fails, so callers that unbox the result then throw.
	 */
	private static Long getCount(String tableName, Join join, Criteria crit, SelectQuery countQuery) {
		Long count = null;
		try {

			countQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID")); /* NO I18N */
			if (join != null) {
				countQuery.addJoin(join);
			}
			
			if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
				crit = crit.and(getManageableUsersCriteria(tableName));
			}
				
			if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && !com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
				crit = crit.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
						managebleRecipients.toArray(), 8, false)
								.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));

			}
			
			countQuery.setCriteria(crit);
			countQuery.setDistinct(true);
			count = (long) ReportHandler.getQueryResultCount(countQuery);

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return count;
	}

	public static void manageAllUsers(Long accountId) throws ParseException, DataAccessException, JSONException {
		// No params, so no schedule filter or OVERALL_COUNT override is used.
		updateUsersStatus(accountId, true, null);
	}

	public static void unmanageAllUsers(Long accountId, JSONObject params)
			throws ParseException, DataAccessException, JSONException {
		// A false flag never checks the license and unmanages every matching row.
		updateUsersStatus(accountId, false, params);
	}

	public static void manageAllUsers(Long accountId, JSONObject params)
			throws ParseException, DataAccessException, JSONException {
		updateUsersStatus(accountId, true, params);
	}

	public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params)
			throws ParseException, DataAccessException, JSONException {
		// Uses the table from getTableName and no automation criteria. A null accountId processes
		// every licensed account.
		updateUsersStatus(accountId, isManageable, params, getTableName(), null);
	}

	public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params, String tableName)
			throws ParseException, DataAccessException, JSONException {
		updateUsersStatus(accountId, isManageable, params, tableName, null);
	}

	
	public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params, String tableName, Criteria automationCrit) throws ParseException, DataAccessException, JSONException {
		updateUsersStatus(accountId, isManageable, params, tableName, automationCrit, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	/* This method handles all types of status change
	 * tableName param used to pass if any dynamic changes required
	 * params keys is used to pass additional criteria (considered when ML/UML automated)
	 * */
	public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params,
			String tableName, Criteria automationCrit, ADSResourceBundle rb)
			throws JSONException, DataAccessException, ParseException {

		JSONObject columnObject = null;		
		// Everything loaded here is computed once per call and shared by every account pass below:
		// the column map, licensed tenants, purchased user and tenant counts, schedule config,
		// report id and report columns.
		columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
		
		HashSet managedTenants = getManagedTenants();

		Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
		Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
		
		DataObject schedulerDO = null;	
		// The license-management schedule filters are applied only on a manual call with
		// INCLUDE_CRITERIA true. The whole O365ManageLicenseConfig table is loaded, and a row is
		// picked per account later.
		if (automationCrit == null && params != null && params.optBoolean("INCLUDE_CRITERIA")) {
			schedulerDO = CommonUtil.getPersistence().get("O365ManageLicenseConfig", (Criteria) null);
		}
		
		
		String reportName = null;
		
		// The report choice follows getcolumnObjectKey. O365Users uses CUSTOM_ALL_USERS when any
		// mailbox row exists and ALL_USERS otherwise. The mailbox table uses O365_MAILBOXES.
		if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
			if(DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
				reportName = "CUSTOM_ALL_USERS";
			} else {
				reportName = "ALL_USERS";
			}
		}else {
			reportName = "O365_MAILBOXES";
		}		

		Long reportId = ReportHandler.getReportId(reportName);

		DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);

		// With no account id, every licensed tenant is processed in turn. An IllegalStateException
		// from one tenant is kept so the rest still run, and only the last one is rethrown after
		// the loop. Any other exception stops the loop at once.
		if (accountId != null) {
			updateUserStatus(accountId, reportId, isManageable, schedulerDO, columns, tableName, params, 
					columnObject, purchasedUserCount, rb, automationCrit, managedTenants, purchasedTenantCount);
			
		} else {
			Iterator<Long> tenantIds = managedTenants.iterator();
			IllegalStateException exception = null;
			while (tenantIds.hasNext()) {
				Long accId = tenantIds.next();
				try {
					updateUserStatus(accId, reportId, isManageable, schedulerDO, columns, tableName, params, 
							columnObject, purchasedUserCount, rb, automationCrit, managedTenants, purchasedTenantCount);
				}catch(IllegalStateException e) {
					exception = e;
				}
			}
			if (exception != null) {
				throw exception;
			}
		}
	}

	/**
	 * Applies manage or unmanage to one account. It combines the account filter, optional schedule
	 * filters, report generation, delete flag and automation criteria, then checks the user
	 * license before managing.
	 */
	private static void updateUserStatus(Long accountId, Long reportId, boolean isManageable, DataObject schedulerDO, 
			DataObject columns, String tableName, JSONObject params, 
			JSONObject columnObject, Long purchasedUserCount, 
			ADSResourceBundle rb, Criteria automationCrit, HashSet managedTenants, Long purchasedTenantCount)
			throws JSONException, DataAccessException, ParseException {
	
			// A user count of 0 means the license is counted by tenants. The account is then
			// treated as unlimited (-1) if it is already licensed or a tenant slot is free.
			// Example: 3 tenants bought and 2 licensed gives remaining 1, so any account counts as
			// unlimited.
			if(purchasedUserCount == 0L) {
				Long remaining = purchasedTenantCount - managedTenants.size();					
				if(managedTenants.contains(accountId) || remaining > 0) {
				 purchasedUserCount = -1L;
			   }
			}
			
			Criteria accountCrit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId,
					0);
	
			Row scheduleRow = null;
			if(schedulerDO != null) {
				scheduleRow = schedulerDO.getRow("O365ManageLicenseConfig",
						new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId, 0));
			}
			
			// A schedule row supplies saved report filters. ML_CONTAINER is used when managing and
			// UML_CONTAINER when unmanaging, and each is turned into criteria against this
			// report's columns.
			if (scheduleRow != null) { // filter criteria added

				String filterParams = scheduleRow.get("FILTER_PARAMS").toString(); // NO I18N

				JSONObject critParams = new JSONObject(filterParams);

				if (isManageable && critParams.has("ML_CONTAINER")) { // NO I18N
					accountCrit = accountCrit.and(ReportsActionHandler.getFilterCriteria(reportId,
							critParams.getJSONArray("ML_CONTAINER"), columns));
				} else if (critParams.has("UML_CONTAINER") && !isManageable) { // NO I18N
					accountCrit = accountCrit.and(ReportsActionHandler.getFilterCriteria(reportId,
							critParams.getJSONArray("UML_CONTAINER"), columns));
				}
			}

			Criteria mbxCriteria = accountCrit;

			Join objectReportResultJoin = null;

			Criteria reportGenCrit = null;
			
			Criteria mailboxJoinCriteria = null;

			Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId,
					AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId()
							: RoleHandler.getDefaultAdminUserId(),
					accountId, false, null, true);

			// A versioned generation filters on GENERATION_ID and the delete flag. An unversioned
			// one filters through an O365ObjectReportResult join, and updateManagedUsers detects
			// that join by table name. With no generation only the delete flag is used.
			if (reportGenRow != null) {

				Object reportGenId = reportGenRow.get("REPORT_GENERATION_ID"); // NO I18N

				if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) { // NO I18N
					
					if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {					
						mailboxJoinCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId,
								4);
					}
					
					reportGenCrit = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4) //NO I18N
							.and(new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)), true, 1));
				} else {
					reportGenCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
							reportGenId, 0);

					objectReportResultJoin = new Join(Table.getTable(tableName),
							Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" },
							new String[] { "OBJECT_ID" }, 2); // NO I18N
				}

			} else {

				reportGenCrit = new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)),
						true, 1);
			}

			mbxCriteria = mbxCriteria.and(reportGenCrit);

			if (automationCrit != null) {
				mbxCriteria = mbxCriteria.and(automationCrit);
			}

			// Base query for the license counts. It carries the mailbox join and is cloned for
			// each count.
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes")) {
				getBaseJoinQuery(tableName, mailboxJoinCriteria,  query, accountId);
			}

			if (isManageable) {

				String licenseCode = LicenseManager.getLicenseCode();

				// For license codes other than R and F, or for an unlimited user count, every
				// matching row is managed without counting against the license.
				if ((!(licenseCode.equals("R") || licenseCode.equals("F")) || purchasedUserCount == -1) /* NO I18N */) {
					/* For unregistered version or Unlimited Users/Mailboxes we can manage all Users/Mailboxes */
					out.log(Level.SEVERE, "ManageAll Actions Triggered - Non-Registered version or Unlimited users/mailboxes: Managing Account"); // NO I18N
					updateManagedUsers(accountId, mbxCriteria, true, tableName, false);

				} else { // Registered Version
					
					// OVERALL_COUNT lets a caller pass the managed total and skip the full recount
					// through getAccountsDetails. remaining is what the license still allows
					// across all accounts.
					Long overallManagedUsers = (params != null && params.has("OVERALL_COUNT")) ? params.getLong("OVERALL_COUNT") : getManagedUsersCount();
					Long totalUsers = getCount(tableName, objectReportResultJoin, mbxCriteria, (SelectQuery) query.clone()); /* clone to keep the base query unchanged */
					
					Long remaining = purchasedUserCount - overallManagedUsers;
					
					// The unmanaged count reuses the same filters plus MANAGED false, on its own
					// clone of the base query.
					Long unmanagedUsers = getCount(tableName, objectReportResultJoin, mbxCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0)),
							(SelectQuery) query.clone());

					// Three outcomes. Example: 100 bought and 100 managed gives remaining 0, so
					// the call throws. With 90 managed and 25 unmanaged matches, 25 > 10, so 10
					// rows are managed and the call throws for the other 15. Otherwise all matches
					// are managed.
					if ((remaining <= 0) && (totalUsers > 0)) { // no license left to manage more users
						
						if(remaining < 0 || managedTenants.size() == 0) { /* Remaining < 0 happens when fewer users are licensed than are already managed;
							the excess managed users are unmanaged here */
							
							SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
							
							// Picks the currently managed, non-deleted rows of the same generation
							// that pass the usual guest, recipient and DiscoveryMailbox filters.
							// These are the rows that lose their license.
							Criteria c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
							c = c.and(reportGenCrit);

							if (objectReportResultJoin != null) {
								selectQuery.addJoin(objectReportResultJoin);
							}
							
							// Takes |remaining| rows in ascending UPN order. Example: 80 bought
							// and 100 managed gives remaining -20, so the first 20 managed UPNs
							// are set to unmanaged.
							selectQuery.setRange(new Range(0, Math.abs(remaining.intValue())));
							selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.optString("UPN", null))); // no i18n
							selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnObject.optString("UPN", null)),true)); //no i18n
							
							
							if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
								c = c.and(getManageableUsersCriteria(tableName));
							}
								
							if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && !com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
								c = c.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
										managebleRecipients.toArray(), 8, false)
												.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));
							}

							if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes")) {
								c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),
										"DiscoveryMailbox", 1, false).or(new Criteria(
												Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), null, 0)));
							}
							
							c = c.and(new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)), true, 1));
							
							selectQuery.setCriteria(c);
							// The limited selection is wrapped as a derived table. Its UPN column
							// then serves as the value list of the update criteria on the same
							// table.
							DerivedTable dtable = new DerivedTable(tableName, selectQuery);
							SelectQuery subQuery = new SelectQueryImpl(dtable);
							subQuery.addSelectColumn(Column.getColumn(tableName, columnObject.optString("UPN", null))); /* NO I18N */

							UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
							DerivedColumn dc = new DerivedColumn(columnObject.optString("UPN", null), subQuery); /* NO I18N */

							updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)),
									dc, 8, false)); /* NO I18N */

							updateQuery.setUpdateColumn("MANAGED", false); /* NO I18N */

							CommonUtil.getPersistenceLite().update(updateQuery);
							
							// Virtual tenant user lists are refreshed after the trim. For
							// O365Users, mailboxes of users that are now unmanaged are unmanaged
							// too.
							VirtualTenantsHandler.updateVTenantUsers(accountId);
							
							if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
								updateManagedMailboxes(accountId, false);
							}
							
						}					
						
						out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: No Licene to manage O365 Account"); // NO I18N

						String msg;
						// The message key depends on whether accountId is null. The purchased user
						// count is passed in as the message argument.
						if (accountId == null) {
							msg = rb.handleGetObject("o365.admin.licenseMgmt.success_upgrade_to_manage_more", new String[] { purchasedUserCount.toString() });
						} else {
							msg = rb.handleGetObject("o365.admin.licenseMgmt.upgrade_to_manage_more", new String[] { purchasedUserCount.toString() });
						}
						// Thrown in every case that reaches this branch, including after the
						// over-limit trim above has already been committed.
						throw new IllegalStateException(msg);
						
					} else if ((unmanagedUsers > remaining) && totalUsers != 0) { // Registered -> partial manage

						out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: Partially license applied for users/mailbox"); // NO I18N

						// Partial manage: picks the first remaining unmanaged matches in ascending
						// UPN order. The guest and STANDARD recipient filters are added to
						// mbxCriteria here, because the earlier counts got them from getCount.
						SelectQuery subQuery = new SelectQueryImpl(Table.getTable(tableName));
						if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes")) {
							getBaseJoinQuery(tableName, mailboxJoinCriteria,  subQuery, accountId);
							mbxCriteria = DBUtil.andCriteria(mbxCriteria, new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1, false)
									.or(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), null, 0)));
						} 					
						subQuery.addSelectColumn(Column.getColumn(tableName, columnObject.optString("UPN", null)));
						subQuery.addSelectColumn(Column.getColumn(tableName, columnObject.optString("OBJECT_ID", null))); // no i18n
						
						if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
							mbxCriteria = mbxCriteria.and(getManageableUsersCriteria(tableName));
						}
							
						if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && !com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
							mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
									managebleRecipients.toArray(), 8, false)
											.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));							
						}
						
						subQuery.setCriteria(
								mbxCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0)));
						subQuery.setRange(new Range(0, remaining.intValue()));
						subQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnObject.optString("UPN", null)),true));
						
						if (objectReportResultJoin != null) {
							subQuery.addJoin(objectReportResultJoin);
						}

						DataObject dataObject = CommonUtil.getPersistenceLite().get(subQuery);
						
						String pkColumn = columnObject.optString("UPN", null);
						Iterator<Row> rows = dataObject.getRows(tableName);
						ArrayList<String> objectIds = new ArrayList<String>();
						while (rows.hasNext()) {
							Row row = rows.next();
							objectIds.add((String) row.get(pkColumn));
							// The UPNs are updated in batches, so each update's value list holds
							// at most 25,000 entries. Example: 60,000 rows give updates of 25,000,
							// 25,000 and then the final 10,000 below.
							if (objectIds.size() == 25000) {
								UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
								Criteria criteria = new Criteria(new Column(tableName, pkColumn), objectIds.toArray(), 8);
								updateQuery.setCriteria(criteria);
								updateQuery.setUpdateColumn("MANAGED", true);
								CommonUtil.getPersistenceLite().update(updateQuery);
								objectIds = new ArrayList<String>();
							}
						}
						if (!objectIds.isEmpty()) {
							UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
							Criteria criteria = new Criteria(new Column(tableName, pkColumn), objectIds.toArray(), 8);
							updateQuery.setCriteria(criteria);
							updateQuery.setUpdateColumn("MANAGED", true);
							CommonUtil.getPersistenceLite().update(updateQuery);		
						}						
						
						// After users are managed, mailboxes whose UPN matches a managed user are
						// set managed as well.
						if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
							updateManagedMailboxes(accountId, true);
						}
						
						VirtualTenantsHandler.updateVTenantUsers(accountId);
						
						// Thrown after the partial manage is already saved, so callers get an
						// error even though some rows changed. The count is unmanagedUsers -
						// remaining, for example 25 - 10 = 15.
						throw new IllegalStateException(rb.handleGetObject(
							"o365.admin.license_warning_text_license_count_reached_unable_to_manage", new String[] { String.valueOf(unmanagedUsers - remaining) })); // NO I18N
						
					} else {
						out.log(Level.SEVERE,"ManageAll Actions Triggered - Registered version: License available to manage Account"); // NO I18N

						updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
						
						// An automated run whose criteria match no rows reports an error after the
						// empty update.
						if (automationCrit != null && totalUsers == 0) {
							throw new IllegalStateException(rb.getString("o365.license.schedule.criteria_no_match")); /* NO I18N */
						}
					}
				}
			} else {
				out.log(Level.SEVERE, "UnManageAll Actions Triggered - UnManaging Account"); // NO I18N
				
				// Unmanaging has no license limit and clears MANAGED on every matching row.
				updateManagedUsers(accountId, mbxCriteria, false, tableName, false);
			}
	}

	public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag) throws Exception {
		// Uses the default resource bundle.
		updateUsersStatus(accountId, userNames, params, flag, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	
	// Manages or unmanages the given UPNs
	/* params TABLE_NAME used to pass the table if any dynamic changes required
	 * */
	public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag, ADSResourceBundle rb) throws Exception {
		// params must not be null. TABLE_NAME picks the table, and getTableName is used when it is
		// absent. userNames holds UPNs, which are matched against the table's UPN column.
		String tableName = params.has("TABLE_NAME") ? params.optString("TABLE_NAME", null) : getTableName();
		JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
		String errorMessage = null;
		String[] list = com.calvodex.ads.fw.util.JSONUtil.getStringArray(userNames);

		Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId,
				0);

		String licenseType = LicenseManager.getLicenseCode();

		// The license is only checked when managing under code R or F. As in updateUserStatus, a
		// zero user count under a tenant license becomes unlimited when the account is licensed or
		// a tenant slot is free.
		if (flag && (licenseType.equals("R") || licenseType.equals("F"))) {
			Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
			
			if(purchasedUserCount == 0L) {
				HashSet managedTenants = getManagedTenants();
				Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
				Long remaining = purchasedTenantCount - managedTenants.size();					
				if(managedTenants.contains(accountId) || remaining > 0) {
				 purchasedUserCount = -1L;
			   }
			}
			
			Long overallManagedUsers = getManagedUsersCount();
			Long remaining = (purchasedUserCount - overallManagedUsers);
			
			Long totalManagedUsers = getManagedUsersCount(accountId);
			
			// Counts the given UPNs of this account whose MANAGED value, tested against true with
			// comparator 1, shows they still need a license.
			Criteria localCrit = accountCriteria.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), list, 8, false))			
					.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 1));
			
			Long selectedLength = DBUtil.getCount(tableName, localCrit);

			// Example: 100 bought and 95 managed gives remaining 5, with 30 managed in this
			// account and 8 selected. The first figure is 8 - (30 + 5) = -27. Since 8 > 5 it
			// becomes |8 - 5| = 3, so the list is cut to 5 names and the message reports 3.
			Long alertcount = selectedLength - (totalManagedUsers + remaining); 

			if (purchasedUserCount != -1 && (remaining < 0 || (selectedLength > remaining))) {
				alertcount = Math.abs(selectedLength - remaining);				
			}

			if (purchasedUserCount != -1 && alertcount > 0) {
				// The cut list takes the first remaining entries of userNames in request order,
				// whatever their current MANAGED state.
				list = new String[remaining.intValue()];
				
			for (int i = 0; i < remaining && i < userNames.length(); i++) {
					list[i] = userNames.optString(i, null);
				}

				errorMessage = rb.handleGetObject("o365.admin.license_warning_text_license_count_reached",
						new String[] { String.valueOf(alertcount) });				
			}	
		}
		
		// For O365Users, mailboxes with the same UPNs get the same flag directly.
		// updateManagedUsers is then told isSelected, so it skips its own mailbox sync.
		if (tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
			Criteria mailCrit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId,
					0);
			mailCrit = mailCrit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list,
					8, false));
			UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes"); // no i18n
			updateQuery.setUpdateColumn("MANAGED", flag); //no i18n
			updateQuery.setCriteria(mailCrit);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} 
				
		updateManagedUsers(accountId, accountCriteria.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), list,
				8, false)), flag, tableName, true);
	
		if (errorMessage != null) {
			// Thrown only after the reduced list has been saved.
			throw new IllegalStateException(errorMessage);
		}
		
	}

	/**
	 * Sets MANAGED to flag on rows of tableName whose UPN is returned by a sub-select built from
	 * c. The sub-select adds the mailbox join, DiscoveryMailbox, delete, guest and STANDARD
	 * recipient filters. After the update it syncs the mailbox table and refreshes virtual tenant
	 * users. A failed update is logged and rethrown as a DataAccessException with a localised
	 * message.
	 */
	public static void updateManagedUsers(Long accountId, Criteria c, boolean flag, String tableName, boolean isSelected)
			throws DataAccessException, ParseException, JSONException {
		
		JSONObject columnObject = null;
		columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes") ) {
			getBaseJoinQuery(tableName, null,  selectQuery, accountId);
			c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),
						"DiscoveryMailbox", 1, false).or(new Criteria(Column
								.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), null, 0)));
			
		} 
		
		// The O365ObjectReportResult join is added only when c names that table, as with an
		// unversioned generation. Otherwise rows whose delete flag equals false are required.
		if (c.toString().contains("O365ObjectReportResult")) { /* NO I18N */
			selectQuery.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
					new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2));
		} else {
			c = c.and(new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)), false, 0));
		}		
		
		if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
			c = c.and(getManageableUsersCriteria(tableName));
		}
			
		if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && !com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
			c = c.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
					managebleRecipients.toArray(), 8, false)
							.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));
		}
				
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.optString("UPN", null)));

		// The sub-select becomes a derived value list for the update criteria on the UPN column.
		DerivedColumn column = new DerivedColumn(columnObject.optString("UPN", null), selectQuery); /* NO I18N */

		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);

		updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), column,
				8, false)); /* NO I18N */
		updateQuery.setUpdateColumn("MANAGED", flag); /* NO I18N */

		try {
			CommonConstants.logger.log(Level.FINE, " updateManagedUsers Method Query :: " + RelationalAPI.getInstance().getUpdateSQL(updateQuery));
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			throw new DataAccessException(HDTAuthHandler.getDefaultADSResourceBundle()
					.getString("o365.admin.licensemgmt.o365.failed_manage")); // NO I18N
		}
		
		// When all users are unmanaged, the mailbox table is unmanaged through the mailbox path of
		// updateUsersStatus, and that call refreshes virtual tenant users itself.
		// updateManagedMailboxes(true) then sets managed again the mailboxes whose user is still
		// managed. When users are managed, mailboxes with managed users follow.
		if(tableName.equalsIgnoreCase(USERS_TABLE_NAME) && !isSelected) {
			if(flag == false) {
				updateUsersStatus(accountId, flag, null, "O365Mailboxes", null);
				updateManagedMailboxes(accountId, true);
			} else {
				updateManagedMailboxes(accountId, flag);
				VirtualTenantsHandler.updateVTenantUsers(accountId);
			}
		} else {			
			VirtualTenantsHandler.updateVTenantUsers(accountId);
		}
		
	}
	
	/**
	 * Copies a user flag to mailboxes. Mailboxes whose MAILBOX_UPN equals the UPN of an O365Users
	 * row with MANAGED equal to isManaged get that value, for one account or for all accounts when
	 * accountId is null. Mailboxes with no such user are left alone. Update errors are only
	 * logged.
	 */
	public static void updateManagedMailboxes(Long accountId, Boolean isManaged) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));

		Criteria c = new Criteria(Column.getColumn("O365Users", "MANAGED"), isManaged, 0);
		
		if(accountId != null) {
			c = c.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, 0));
		}
		
		selectQuery.setCriteria(c);
		selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")); //no i18n

		UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
		DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery); //no i18n
		
		try {
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), dc, 8, false));
			updateQuery.setUpdateColumn("MANAGED", isManaged); //no i18n
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}	
		
	}

	/**
	 * Throws only when a license is purchased, the user count is not -1, and the new total is over
	 * the limit. Example: 90 existing plus 15 new against 100 throws.
	 */
	public static void isLicenseExceeded(Long existingCount, Long newCount) throws Exception {
		if (LicenseHandler.isLicensePurchased()) {
			Long licensedCount = LicenseHandler.getUserLicenseCount();
			if (licensedCount != -1 && (existingCount + newCount) > licensedCount) {
				throw new Exception("License Count Exceeded");
			}
		}
	}
	
	public static Long getManagedUsersCount() {
		return getManagedUsersCount(null);
	}
	/* Managed users count for a particular account, or overall when accountId is null */
	public static Long getManagedUsersCount(Long accountId) {
		// Runs the full getAccountsDetails. A given account found among the licensed accounts
		// returns its own count. An unknown or unlicensed account falls through to the overall
		// total.
		JSONObject accDet = getAccountsDetails();
		if (accountId != null) {
			JSONArray accArr = accDet.optJSONArray("ACCOUNT_DETAILS");

			for (int i = accArr.length(); --i >= 0;) {
				JSONObject accObj = accArr.optJSONObject(i);
				if (accObj.optLong("O365_ACCOUNT_ID") == accountId) {
					return accObj.optLong("MANAGED_USER_COUNT");
				}
			}
		}

		return accDet.optJSONObject("LICENSE_DETAILS").optLong("MANAGED_USER_COUNT");
	}

	/**
	 * Counts non-deleted, unmanaged rows of the current table across all accounts. There is no
	 * generation, guest or recipient filter, so it can differ from the grid counts.
	 */
	public static Long getUnmanagedUsersCount() {

		Criteria c = null;
		String tableName = getTableName();

		try {
			
			JSONObject columnObject = null;	
			columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
			
			c = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
			c = c.and(new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)), true, 1));

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return DBUtil.getCount(tableName, c);
	}
	
	/**
	 * Sums, over every configured account whatever its LICENSE_STATUS, the non-guest, non-deleted
	 * O365Users rows. When the account has an ALL_USERS generation, rows are also narrowed to it.
	 * An exception mid-loop returns the sum so far. getLicenseUsageDetails reports this as the
	 * active user count.
	 */
	public static Long getTotalUsersCount() {
		final String tableName = USERS_TABLE_NAME;
		long count = 0;
		try {
			JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
			
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("O365AccountConfiguration"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
			query.setCriteria(null);

			DataObject accObject = CommonUtil.getPersistenceLite().get(query);
			Iterator<Row> accRows = accObject.getRows("O365AccountConfiguration");
			while(accRows.hasNext()){
				Row accRow = accRows.next();
				Long accountId = (Long) accRow.get("O365_ACCOUNT_ID");
				
				Row reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_USERS"),
						AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId()
								: RoleHandler.getDefaultAdminUserId(),
						accountId, false, null, true);

				Criteria c = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
				
				if (reportGenRow != null) {
					
					c = c.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenRow.get("REPORT_GENERATION_ID"), 4)); // no i18n
				}
				
				c = c.and(new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)), true, 1));
				
				c = c.and(getManageableUsersCriteria(tableName));
				
				count += DBUtil.getCount(tableName, c);
			}

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Collects the O365_ACCOUNT_ID of every account with LICENSE_STATUS true. The set is empty
	 * when the query fails. Its size is the number of tenants in use in the tenant license checks.
	 */
	public static HashSet getManagedTenants() {

		HashSet tenants = new HashSet<>();
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
					0);
			query.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				tenants.add(dataSet.getValue(1));
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}

		return tenants;
	}

	/**
	 * Keeps technician logins within license. First, technicians whose login domain is a verified
	 * domain of an unlicensed account are disabled. Then, if more technicians are used than
	 * purchased, the excess active ones are disabled. The default admin is never picked. The whole
	 * method is skipped for one product name, and errors are only logged.
	 */
	public static void manageTechnicians() {

		try {

			if (ProductHandler.productName.equalsIgnoreCase("CalvoDex ADManager Plus")) { // No i18n
				return;
			}

			List<Long> disabledAcnts = DBUtil.getColumnValuesAsArray("O365AccountConfiguration", "O365_ACCOUNT_ID",
					new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), false, 0));
			if (disabledAcnts.size() > 0) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Domains"));
				sq.addSelectColumn(Column.getColumn("O365Domains", "DOMAIN_NAME"));
				Criteria crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"),
						disabledAcnts.toArray(), 8);
				crit = crit.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", 0,
						false)); /* NO I18n */
				sq.setCriteria(crit);

				DerivedColumn domains = new DerivedColumn("O365_DOMAIN_ID", sq);

				UpdateQuery query = new UpdateQueryImpl("AaaUserStatus");
				query.addJoin(new Join("AaaUserStatus", "AaaLogin", new String[] { "USER_ID" },
						new String[] { "USER_ID" }, 2));
				// The verified domain names of unlicensed accounts serve as the value list for the
				// AaaLogin DOMAINNAME test.
				query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domains, 8));
				query.setUpdateColumn("STATUS", "DISABLED");
				CommonUtil.getPersistenceLite().update(query);
			}
			int usedLicense = TechnicianUserHandler.totalUsedLicense().intValue();
			int purchased = LicenseHandler.purchasedTechniciansCount().intValue();

			// Only runs when purchased is not -1. Example: 12 used and 10 purchased gives a range
			// of 2, so two technicians are disabled.
			if (purchased < usedLicense && purchased != -1) {

				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
				query.addJoin(new Join("AaaUserStatus", "AaaUserProperty", new String[] { "USER_ID" },
						new String[] { "USER_ID" }, 1));
				query.addJoin(new Join("AaaUserStatus", "AaaLogin", new String[] { "USER_ID" },
						new String[] { "USER_ID" }, 2));
				query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" },
						new String[] { "LOGIN_ID" }, 2));
				query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" },
						new String[] { "ACCOUNT_ID" }, 1));
				query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" },
						new String[] { "ROLE_ID" }, 1));

				Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"),
						RoleHandler.getDefaultAdminUserId(), 1);
				criteria = criteria.and(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0)); // NO i18n
				
				// Candidate technicians are users with no property row or one created for SSO.
				// Outside the license-specific branch, users with the AD_USER role are also
				// candidates. In that branch, SSO-created users qualify only when PROP_VALUE
				// differs from the named creator value.
				Criteria propertyNameCrit = (new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"),
						"CREATED_FOR_SSO_BY", 0)
								.or(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), null, 0)));
				
				if (com.calvodex.o365.server.license.LicenseManager.isLog360License()) {
					Criteria log360Crit = (new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "CREATED_FOR_SSO_BY", 0)
							.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), "CalvoDex Log360", 1)));
					criteria = criteria.and((log360Crit.or(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), null, 0))));
				} else {
					criteria = criteria.and(propertyNameCrit
							.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "AD_USER", 0)));
				}
				
				// A PRODUCT_USER role counts only when the login domain is the O365_AUTHENTICATION
				// domain. Any other role qualifies in every domain.
				Criteria productCriteria = (new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER",
						0)
								.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),
										AuthConstants.O365_AUTHENTICATION, 0)));

				productCriteria = productCriteria
						.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1));

				criteria = criteria.and(productCriteria);

				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));

				query.addSortColumn(new SortColumn(Column.getColumn("AaaUserProperty", "PROP_NAME"), false)); /* NO I18n */

				query.setRange(new Range(0, usedLicense - purchased));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator<Row> rows = dataObject.getRows("AaaUserStatus");
				while (rows.hasNext()) {
					// Each picked user's HDT auth object is rebuilt before the status change is
					// saved.
					HDTAuthObject.reinitHDTAuthObject((Long) rows.next().get("USER_ID"));
				}
				dataObject.set("AaaUserStatus", "STATUS", "DISABLED");
				CommonUtil.getPersistence().update(dataObject);

				// The status change is pushed to sync at once, with a reason string.
				DBSyncUtil.synchronizeNow("Disable technicians based on license");
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Disables every technician with a CREATED_FOR_SSO_BY property and pushes a sync. Any
	 * exception is dropped without logging.
	 */
	public static void disableAllTechniciansCreatedForSSO() {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserStatus");
			updateQuery.addJoin(new Join("AaaUserStatus", "AaaUserProperty", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			updateQuery.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "CREATED_FOR_SSO_BY", 0));
			updateQuery.setUpdateColumn("STATUS", "DISABLED");
			CommonUtil.getPersistence().update(updateQuery);
			DBSyncUtil.synchronizeNow("Disable all technicians");
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Brings the LICENSE_STATUS flags in line with the tenant limit, read from the license when
	 * tenantCount is null. With -1 every account is licensed. Over the limit, the excess accounts
	 * are unlicensed and their schedules disabled. Under the limit, unlicensed accounts are
	 * licensed until the free slots run out. The accounts cache is refreshed in both limited
	 * cases.
	 */
	public static void manageTenants(Long tenantCount) {

		try {
			Criteria criteria = null;
			if (tenantCount == null) {
				tenantCount = LicenseHandler.getTenantLicenseCount();
			}

			if (tenantCount != -1) {
				criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
						0);

				int count = getManagedTenants().size();

				int unmanageTenants = count - tenantCount.intValue();

				if (count > tenantCount.intValue()) {
					SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
					query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
					query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"));

					// Candidates for unlicensing are sorted on IS_DEFAULT_ACCOUNT, and only
					// unmanageTenants of them are fetched. Example: 5 licensed and a limit of 3
					// unlicenses 2.
					query.addSortColumn(new SortColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT", true));

					query.setCriteria(criteria);
					query.setRange(new Range(0, unmanageTenants));

					DataObject dataObject = CommonUtil.getPersistence().get(query);

					Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");

					List<Long> disabledTenants = new ArrayList<Long>();

					while (itr.hasNext() && unmanageTenants != 0) {
						Row account = itr.next();
						account.set("LICENSE_STATUS", false);
						disabledTenants.add((Long) account.get("O365_ACCOUNT_ID"));
						dataObject.updateRow(account);
						unmanageTenants--;
					}

					CommonUtil.getPersistenceLite().update(dataObject);
					SchedulerUtil.enableDisableSchedule(disabledTenants.toArray(), false);
				} else if (count != tenantCount.intValue()) {
					// Example: a limit of 5 with 3 licensed accounts and 4 unlicensed ones
					// licenses the first 2 rows the DataObject returns.
					count = tenantCount.intValue() - count;
					criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
							1);

					DataObject dO = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);

					Iterator<Row> accounts = dO.getRows("O365AccountConfiguration");

					while (accounts.hasNext() && count > 0) {
						Row row = accounts.next();
						row.set("LICENSE_STATUS", true);
						dO.updateRow(row);
						count--;
					}
					CommonUtil.getPersistenceLite().update(dO);
				}
				
				// Cache update
				Office365Handler.updateAccountsCache();
			} else {
				final DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null); // NO I18N
				dataObject.set("O365AccountConfiguration", "LICENSE_STATUS", true); // NO I18N
				CommonUtil.getPersistenceLite().update(dataObject);
				
				// Cache update
				Office365Handler.updateAccountsCache();
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Returns the license-management schedules for the requested report, one per account with a
	 * config row. Saved filters are kept when they name this report. They are converted through
	 * convertFilterParams when neither side is O365_MAILBOXES. Otherwise they are dropped, as are
	 * entries without REPORT_NAME. The run time is shown in the given user's time zone, or the
	 * default admin's when userId is null.
	 */
	public static JSONArray getScheduleDetails(String reportName, Long userId) {

		JSONArray jsonArray = new JSONArray();
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));

			Join accDetailJoin = new Join("O365AccountConfiguration", "O365ManageLicenseConfig", new String[] { "O365_ACCOUNT_ID" },
					new String[] { "O365_ACCOUNT_ID" }, 1);

			Join scheduleDetailJoin = new Join("O365ManageLicenseConfig", "Schedule", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 2);

			Join periodicJoin = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 1);

			Join scheduleJoin = new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 2);

			Join calendarJoin = new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 1);

			query.addJoin(accDetailJoin);
			query.addJoin(scheduleDetailJoin);

			query.addJoin(scheduleJoin);
			query.addJoin(periodicJoin);
			query.addJoin(calendarJoin);

			// All columns of all joined tables are selected, so the same DataObject can be handed
			// to getScheduleTimeByTimeZone.
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (!(dataObject.isEmpty())) {
				Iterator<Row> rows = dataObject.getRows("O365AccountConfiguration");

				while (rows.hasNext()) {
					JSONObject scheduleDetails = new JSONObject();
					Row row = rows.next();

					Long accId = (Long) row.get("O365_ACCOUNT_ID");

					Criteria accCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"),
							accId, 0);
					Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);

					if (scheduleRow != null) {

						Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");

						scheduleDetails.put("O365_ACCOUNT_ID", accId);

						JSONObject modifiedfilterParams = null;

						JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());

						if (filterParams.has("REPORT_NAME")) {

							if (filterParams.optString("REPORT_NAME", null).equalsIgnoreCase(reportName)) {
								modifiedfilterParams = filterParams;
							} else {
								if (!filterParams.optString("REPORT_NAME", null).equalsIgnoreCase("O365_MAILBOXES") &&
										!reportName.equalsIgnoreCase("O365_MAILBOXES")) {
									modifiedfilterParams = convertFilterParams(reportName, filterParams);
								}
							}

							if (modifiedfilterParams != null) {

								scheduleDetails.put("FILTER_PARAMS", modifiedfilterParams);
								scheduleDetails.put("SCHEDULE_ID", scheduleId);
								scheduleDetails.put("IS_SCHEDULED", true);
								SchedulerUtil.getScheduleTimeByTimeZone(scheduleDetails, userId != null ? userId : RoleHandler.getDefaultAdminUserId(), true, dataObject);
								jsonArray.put(scheduleDetails);
							}

						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return jsonArray;

	}

	/**
	 * Creates or replaces one account's license-management schedule and audits it. The schedule
	 * name gets a millisecond suffix to keep it unique, and the given name is kept as DESCRIPTION.
	 * The framework SchedulerUtil builds the schedule rows from scheduleProps.
	 */
	public static void addSchedule(JSONObject scheduleProps) throws Exception {

		JSONObject activity = new JSONObject();
		activity.put("TARGET", scheduleProps.optString("ACCOUNT_NAME", null)); // no i18n
		activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULE_MANAGE_LICENSE);

		DataObject newDo = CommonUtil.getPersistence().constructDataObject();

		String tempScheduleName = scheduleProps.optString("SCHEDULE_NAME", TASK_NAME);

		scheduleProps.put("TASK_NAME", TASK_NAME);

		scheduleProps.put("SCHEDULE_FREQUENCY", scheduleProps.optString("SCHEDULE_FREQUENCY", null));

		scheduleProps.put("SCHEDULE_NAME", tempScheduleName + "_" + System.currentTimeMillis());

		scheduleProps.put("DESCRIPTION", tempScheduleName);

		SchedulerUtil.getScheduleTimeByTimeZone(scheduleProps,
				AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId()
						: RoleHandler.getDefaultAdminUserId(),
				false);

		com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.populateScheduleTables(scheduleProps, newDo);

		// When editing, the old Schedule row is deleted before the new one is stored. If the later
		// update fails, the account is left without a schedule.
		if (scheduleProps.has("SCHEDULE_ID")) {
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),
					scheduleProps.getLong("SCHEDULE_ID"), 0));
		} else {
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
		}

		CommonUtil.getPersistenceLite().update(newDo);

		String scheduleId = newDo.getFirstValue("Schedule", "SCHEDULE_ID").toString();

		// insert into the license management schedule table
		Long accountId = scheduleProps.getLong("O365_ACCOUNT_ID");

		Criteria accountCrit = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId,
				0);

		DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", accountCrit);

		Row row = null;
		// One O365ManageLicenseConfig row per account. It is created on first use, and otherwise
		// its schedule id and filter text are replaced.
		if (dataObject.isEmpty()) {
			row = new Row("O365ManageLicenseConfig"); // NO I18N
		} else {
			row = dataObject.getFirstRow("O365ManageLicenseConfig"); // NO I18N
		}

		row.set("O365_ACCOUNT_ID", scheduleProps.get("O365_ACCOUNT_ID")); // NO I18N
		row.set("SCHEDULE_ID", Long.parseLong(scheduleId)); // NO I18N
		row.set("FILTER_PARAMS", scheduleProps.optString("FILTER_PARAMS", null)); // NO I18N

		if (dataObject.isEmpty()) {

			dataObject.addRow(row);
		} else {
			dataObject.updateRow(row);
		}

		CommonUtil.getPersistenceLite().update(dataObject);

		// The new schedule id is written back into scheduleProps for the caller.
		scheduleProps.put("SCHEDULE_ID", Long.parseLong(scheduleId));

		activity.put("STATUS", "o365.delegation.hdt_audit.success");

		HDTAuditHandler.updateHDDAudit(activity, false);

	}

	/**
	 * Writes the success audit entry first, then deletes the Schedule row by id.
	 */
	public static void deleteSchedule(Long scheduleId, String accName) throws Exception {
		JSONObject activity = new JSONObject();
		activity.put("TARGET", accName); // NO I18N
		activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
		activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULE_MANAGE_LICENSE);
		activity.put("STATUS", "o365.delegation.hdt_audit.success");
		HDTAuditHandler.updateHDDAudit(activity, false);
		CommonUtil.getPersistence().delete(
				new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
	}

	/**
	 * Returns true when the account has no O365ManageLicenseConfig row and false when it has one.
	 * A failed lookup also returns false.
	 */
	public static Boolean isAuctomatedForAccount(Long accountId) {

		Boolean isAutomated = false;

		try {
			Criteria accountCrit = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"),
					accountId, 0);

			DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", accountCrit);

			if (dataObject.isEmpty()) {
				isAutomated = true;
			}

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return isAutomated;
	}
	
	/**
	 * O365Users, matched without case, gives USERS_MAILBOXES when O365Mailboxes has any row and
	 * USERS otherwise. Every other table name gives MAILBOX. The result depends on a table count
	 * run on each call, so one request can call this many times.
	 */
	public static String getcolumnObjectKey(String tableName) {
		
		String key = "MAILBOX"; //default
		
		try {
			
			if(tableName.equalsIgnoreCase("o365Users")) {	
			
				if(DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
					key = "USERS_MAILBOXES";
				} else {
					key = "USERS";
				}
			}
			
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		
		return key;
	}

	/**
	 * Looks up, in one query, the account's non-deleted mailboxes whose UPN is on the current
	 * page. Each matching user's recipient type is overwritten with its mailbox's type, with UPNs
	 * compared without case. Users without a mailbox keep their own type or the - placeholder.
	 */
	private static JSONArray updateRecipientTypes(JSONArray users, Long accountId) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
            String[] list = new String[users.length()];
            for (int i=0; i < users.length(); i++ )
            	list[i] = users.getJSONObject(i).optString("USER_PRINCIPAL_NAME", null);

            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0); //no i18n
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8)); //no i18n
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, 0)); //no i18n
            
            String[] columnList = new String[]{"OBJECT_ID", "MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
    		query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
    		query.setCriteria(crit);
    		RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
    		dataSet = relationalAPI.executeQuery(query, connection);
            
    		if (dataSet.next()) {
				do {
					for (int i = 0; i < users.length(); i++) {
						if (users.getJSONObject(i).optString("USER_PRINCIPAL_NAME", null).equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN"))) { //no i18n
							users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS")); //no i18n
						}
					}						
				} while (dataSet.next());
			}	
						               
        } catch (Exception e) {
        	out.log(Level.INFO, e.getMessage(), e);
        } finally {
			DBUtil.safeClose(connection, dataSet);
		} 
      
         
		return users;
	}

	/**
	 * Moves a saved schedule filter onto another report. Each ML and UML filter entry gets the
	 * COLUMN_ID of the current report column with the same result table and column name, and
	 * REPORT_NAME is updated. The passed object is changed and returned. A column missing from the
	 * current report stops the conversion partway, and the failure is logged.
	 */
	private static JSONObject convertFilterParams(String currentReportName, JSONObject scheduleDetails) {

		try {
			DataObject columnObj = ReportsActionHandler.getReportColumnsDO(ReportHandler.getReportId(currentReportName));
			JSONArray mlFilterParams = scheduleDetails.has("ML_CONTAINER") ? scheduleDetails.getJSONArray("ML_CONTAINER")
					: null;
			JSONArray umlFilterParams = scheduleDetails.has("UML_CONTAINER")
					? scheduleDetails.getJSONArray("UML_CONTAINER")
					: null;

			if (mlFilterParams != null) {

				for (int i = 0; i < mlFilterParams.length(); i++) {
					Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"),
							mlFilterParams.getJSONObject(i).optString("COLUMN_NAME", null), 0, false);
					c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
							mlFilterParams.getJSONObject(i).optString("TABLE_NAME", null), 0, false)); /* NO I18N */
					Row row = columnObj.getRow("O365ReportColumnDetails", c);
					mlFilterParams.getJSONObject(i).put("COLUMN_ID", row.get("COLUMN_ID")); /* NO i18N */
				}
				scheduleDetails.put("ML_CONTAINER", mlFilterParams);
			}

			if (umlFilterParams != null) {
				for (int i = 0; i < umlFilterParams.length(); i++) {
					Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"),
							umlFilterParams.getJSONObject(i).optString("COLUMN_NAME", null), 0, false);
					c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
							umlFilterParams.getJSONObject(i).optString("TABLE_NAME", null), 0, false)); /* NO I18N */
					Row row = columnObj.getRow("O365ReportColumnDetails", c);
					umlFilterParams.getJSONObject(i).put("COLUMN_ID", row.get("COLUMN_ID")); /* NO i18N */
				}
				scheduleDetails.put("UML_CONTAINER", umlFilterParams);
			}
			scheduleDetails.put("REPORT_NAME", currentReportName);

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}

		return scheduleDetails;

	}

	/**
	 * Saves the license alert settings and returns sSTATUS on success or eSTATUS on failure.
	 * Expiry alerts enable only the ADSLicenseExpiration rows whose DAYS are in
	 * LICENSE_NOTIFY_DAYS. DAYS is matched both as text and as its raw value, so 7 and "7" both
	 * count. When both alert toggles are off, expiry notification is switched off. Otherwise
	 * ADMIN_ADDRESSES is saved. A missing boolean key throws into the catch.
	 */
	public static JSONObject setLicenseNotificationDetails(JSONObject licenseAlertDetails) throws Exception {
		
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		JSONObject status = new JSONObject();

		try {
			
			if (licenseAlertDetails.getBoolean("LICENSE_EXPIRY_ALERT_ENABLED") && licenseAlertDetails.getBoolean("NEED_EXPIRY_ALERT")) {
				JSONArray licenseNotifyDays = licenseAlertDetails.getJSONArray("LICENSE_NOTIFY_DAYS");
				List daysList = CollectionUtil.jsonArrayToList(licenseNotifyDays);
				
				DataObject dobj = CommonUtil.getPersistenceLite().get("ADSLicenseExpiration", (Criteria) null);
				for (Iterator itr = dobj.getRows("ADSLicenseExpiration"); itr.hasNext();) {
					Row r = (Row) itr.next();
					r.set("IS_ENABLED", (daysList.contains(String.valueOf(r.get("DAYS"))) || daysList.contains(r.get("DAYS"))));
					dobj.updateRow(r);
				}
				CommonUtil.getPersistenceLite().update(dobj);
				ProductHandler.setParam("LICENSE_EXPIRY_ALERT_ENABLED",null, null, "true");
			} else {
				ProductHandler.setParam("LICENSE_EXPIRY_ALERT_ENABLED", null, null, "false");
			}

			if (licenseAlertDetails.getBoolean("LICENSE_USAGE_ALERT_ENABLED") && licenseAlertDetails.getBoolean("NEED_USAGE_ALERT")) {
				// The usage limit is stored as sent, without checks.
				ProductHandler.setParam("LICENSE_USAGE_LIMIT", null, null, licenseAlertDetails.optString("LICENSE_USAGE_LIMIT", null));
				ProductHandler.setParam("LICENSE_USAGE_ALERT_ENABLED", null, null, "true");
			} else {
				ProductHandler.setParam("LICENSE_USAGE_ALERT_ENABLED", null, null, "false");
			}

			if (!licenseAlertDetails.getBoolean("LICENSE_EXPIRY_ALERT_ENABLED")
					&& !licenseAlertDetails.getBoolean("LICENSE_USAGE_ALERT_ENABLED")) {
				ServerHandler.updateLicenseExpiry(false);
				status.put("sSTATUS", rb.getString("o365.admin.manage_license.alert_disabled"));
			} else {
				ServerHandler.updateLicenseExpiry(true);
				NotificationSettingsHandler.setMailIdForNotification("LicenseExpiryNotification",
						licenseAlertDetails.optString("ADMIN_ADDRESSES", null), false, true);
				status.put("sSTATUS", rb.getString("o365.admin.manage_license.settings_saved"));
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			status.put("eSTATUS", rb.getString("o365.admin.manage_license.error_unexpected"));
		}
		return status;
	}

	/**
	 * Reads the alert settings for the page. On success the result is wrapped in ALERT_DETAILS. On
	 * failure the bare object with eSTATUS is returned, so callers must handle both shapes.
	 */
	public static JSONObject getLicenseNotificationDetails() throws Exception {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		JSONObject notifyDetails = new JSONObject();

		try {

			String purchasedUserCount = getAccountsDetails().getJSONObject("LICENSE_DETAILS").optString("PURCHASED_USER_COUNT", null); //no i18n
			
			// Usage alerts are not offered when the user license is unlimited, detected through
			// the UNLIMITED literal from getAccountsDetails.
			if (purchasedUserCount.equalsIgnoreCase("Unlimited")) { //no i18n
				notifyDetails.put("NEED_USAGE_ALERT", false);
			} else {
				notifyDetails.put("NEED_USAGE_ALERT", true);
				notifyDetails.put("LICENSE_USAGE_ALERT_ENABLED", Boolean.parseBoolean(ProductHandler.getParam("LICENSE_USAGE_ALERT_ENABLED",null, null)));
				notifyDetails.put("LICENSE_USAGE_LIMIT", ProductHandler.getParam("LICENSE_USAGE_LIMIT",null, null));
			}
			
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			
			// No expiry alert when DAYS_TO_EXPIRE is -1. Without DAYS_TO_EXPIRE, the EXPIRY_DATE
			// never value gives the same result.
			if(licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") == -1 : (licenseDetails.has("EXPIRY_DATE") && licenseDetails.optString("EXPIRY_DATE", null).equalsIgnoreCase(LICENSE_NEVER_EXPIRES))) { // No i18n
				notifyDetails.put("NEED_EXPIRY_ALERT", false);
			} else if(licenseDetails.has("EXPIRY_DATE")) {
				notifyDetails.put("NEED_EXPIRY_ALERT", true);
				JSONObject allDays = getAllNotificationDays(rb);
				// An empty ADSLicenseExpiration table gives an object without ALL_DAYS, so
				// getJSONArray throws here and eSTATUS is returned.
				if (allDays.getJSONArray("ALL_DAYS").length() > 0) {
					notifyDetails.put("LICENSE_EXPIRY_ALERT_ENABLED", Boolean.parseBoolean(ProductHandler.getParam("LICENSE_EXPIRY_ALERT_ENABLED",null, null)));
					notifyDetails.put("LICENSE_NOTIFY_DAYS", allDays.getJSONArray("ENABLED_DAYS"));
					notifyDetails.put("ALL_DAYS", allDays.getJSONArray("ALL_DAYS"));
				}
			}
			String adminAddresses = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification" ,false);
			if (adminAddresses != null && adminAddresses.length() > 0) {
				notifyDetails.put("ADMIN_ADDRESSES", adminAddresses);
			}
			return new JSONObject().put("ALERT_DETAILS", notifyDetails);

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			notifyDetails.put("eSTATUS", rb.getString("o365.admin.manage_license.error_unexpected"));
		}
		return notifyDetails;
	}

	/**
	 * Lists the configured expiry reminder days with their labels, in a descending sort on DAYS. 0
	 * is labelled expires today, -1 expired yesterday, 1 uses the singular day text and any other
	 * value the plural text with the number. Enabled days are collected as ints, so DAYS must hold
	 * Integer values for the cast.
	 */
	public static JSONObject getAllNotificationDays(ADSResourceBundle rb) throws Exception {
		JSONObject allDays = new JSONObject();
		JSONArray enabledDays = new JSONArray();
		JSONArray days = new JSONArray();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSLicenseExpiration"));
		sq.addSelectColumn(Column.getColumn("ADSLicenseExpiration", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("ADSLicenseExpiration", "DAYS"), false));

		DataObject dobj = CommonUtil.getPersistenceLite().get(sq);

		if (!dobj.isEmpty()) {
			for (Iterator itr = dobj.getRows("ADSLicenseExpiration"); itr.hasNext();) {
				Row r = (Row) itr.next();
				JSONObject day = new JSONObject();
				String eachDay = String.valueOf(r.get("DAYS"));

				switch (eachDay) {
				case "0":
					day.put("CLIENT_VALUE", rb.getString("o365.admin.manage_license.expires_today"));
					break;
				case "-1":
					day.put("CLIENT_VALUE", rb.getString("o365.admin.manage_license.expired_yesterday"));
					break;
				case "1":
					day.put("CLIENT_VALUE",
							rb.handleGetObject("o365.admin.manage_license.common.day", new String[] { "1" }));
					break;
				default:
					day.put("CLIENT_VALUE",
							rb.handleGetObject("o365.admin.manage_license.common.days", new String[] { eachDay }));
				}
				day.put("SERVER_VALUE", eachDay);
				days.put(day);

				if ((boolean) r.get("IS_ENABLED")) {
					enabledDays.put((int) r.get("DAYS"));
				}
			}
			allDays.put("ALL_DAYS", days);
			allDays.put("ENABLED_DAYS", enabledDays);
		} else {
			out.log(Level.FINE, "ADSLicenseExpiration table is empty ");
		}
		return allDays;
	}
	

	/**
	 * Builds the same account, generation, delete and mailbox filters as getAccountUsers, sorted
	 * by ascending UPN. It adds the optional FILTER_BY_MANAGED test and the guest and recipient
	 * filters, but no search or report-column filters. A non-positive maxRowsPerCall sets no
	 * range, so every row is returned. On an error the query is returned as far as it was built,
	 * or null.
	 */
	public static SelectQuery getExportQuery(JSONObject config, int startCount, int maxRowsPerCall) {
		
		JSONObject columnObject =  null;
		SelectQuery query = null;
		try {
			
			String tableName = config.getString("TABLE_NAME"); 
			int endCount = 0;
			
			columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
			
			Long accountId = config.getLong("O365_ACCOUNT_ID");
			Criteria mailboxJoinCriteria = null;
			Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);

			Long customReportId = columnObject.optString("REPORT_NAME", null)
					.equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").optString("REPORT_NAME", null))
					? ReportHandler.getReportId("ALL_USERS")
					: ReportHandler.getReportId(columnObject.optString("REPORT_NAME", null));
					
			Row reportGenRow = ReportsActionHandler.getReportGenRow(customReportId,
					AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId()
							: RoleHandler.getDefaultAdminUserId(),
					accountId, false, null, true);
			Join join = null;
			if (reportGenRow != null) {
				Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
				if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
					
					if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {					
						mailboxJoinCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId,
								4);
					}
					
					crit = crit.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4));
				} else {
					crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
							reportGenId, 0));
					join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
							new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
				}
			}
			crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)),
					true, 1));
			String sortColumn = columnObject.optString("UPN", null);
			
			query = new SelectQueryImpl(Table.getTable(tableName));
			// The unversioned-generation join is added directly here. With a versioned generation,
			// join is still null.
			query.addJoin(join);
			if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES") || tableName.equals("O365Mailboxes") ) {
				getBaseJoinQuery(tableName, mailboxJoinCriteria,  query, accountId);
				crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1, false)
						.or(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), null, 0)));
			}
			if (maxRowsPerCall > 0) {
				query.setRange(new Range (startCount, maxRowsPerCall));
			}
			
			String[] columnList = null;
			
			if (tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
				columnList = new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME","MANAGED","RECIPIENT_TYPE_DETAILS" };
			} else {
				columnList = new String[] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN","MANAGED","RECIPIENT_TYPE_DETAILS" };
			}
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
			
			if (config.has("FILTER_BY_MANAGED") && config.get("FILTER_BY_MANAGED") != null
					&& config.get("FILTER_BY_MANAGED") != "") {
				crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),
						config.getBoolean("FILTER_BY_MANAGED"), 12, false));
			}
			
			if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
				crit = crit.and(getManageableUsersCriteria(tableName));
			}
				
			// Unlike the other builders, this check tests licenseType only, so the recipient
			// filter also applies when nonProductLicense is set.
			if(com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD")) {
				crit = crit.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
						managebleRecipients.toArray(), 8, false)
								.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, 0)));

			}
			query.setCriteria(crit);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		
		return query;

	}
	
	public static void exportData(JSONObject userDetails, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Uses the resource bundle of the exported account. Errors, including a missing
			// account id, are only logged.
			exportData(userDetails, HDTAuthHandler.getDefaultADSResourceBundle(userDetails.getLong("O365_ACCOUNT_ID")), request, response);
		}
		catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}
	public static void exportData(JSONObject userDetails, ADSResourceBundle rb, HttpServletRequest request, HttpServletResponse response) {
		
		try {
			String fileFormat = userDetails.optString("FILE_FORMAT"); 
			// The file name gets a millisecond suffix so repeated exports do not share a name.
			String fileName = userDetails.optString("FILE_NAME", null) + "_" + System.currentTimeMillis(); 
			// The title key follows FILTER_BY_MANAGED: true gives the managed title, false the
			// unmanaged title, and a missing key the all-users title.
			String title = userDetails.has("FILTER_BY_MANAGED")
					? userDetails.optBoolean("FILTER_BY_MANAGED")
							? "o365.admin.manage_license.managed_user"
							: "o365.admin.manage_license.unmanaged_user"
					: "o365.reports.name.all_users";
			
			ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(title, null,
					userDetails.optLong("O365_ACCOUNT_ID"));
			
			exportConfig.setExportType(fileFormat).setResourceBundle(rb);
			exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
			// EXPORT_COLUMNS must hold a List of Properties objects, not a JSONArray, or the cast
			// throws. Each column's position in the list becomes its index in the exported row.
			List<Properties> exportColumns = (List<Properties>) userDetails.get("EXPORT_COLUMNS");
			
			List<ReportExporter.ExportColumn> exportCols =	new ArrayList<ReportExporter.ExportColumn>();
			
			for(int i = 0; i < exportColumns.size(); i++) {
				Properties exportColumn = exportColumns.get(i);
				ReportExporter.ExportColumn column = new ReportExporter.ExportColumn(exportColumn.getProperty("COLUMN_NAME"), exportColumn.getProperty("COLUMN_DISPLAY_NAME"), i);  //no i18n
				exportCols.add(column);
			}
			
			exportConfig.setExportColumns(exportCols);
			
			exportConfig.dataProvider = getExportDataProvider(userDetails, exportConfig);
			
			// With a response the export is written to it. Otherwise it goes to the default file
			// location set above.
			if (response != null) {
				exportConfig.export(response);
			} else {
				exportConfig.export();
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Adds the join between O365Users and O365Mailboxes on user OBJECT_ID equal to mailbox
	 * EXT_OBJECT_ID. The join starts from users for USERS_MAILBOXES and from mailboxes for the
	 * mailbox table. The caller's generation criteria are combined with it. A versioned
	 * O365_MAILBOX_PROXY_REPORT generation also limits mailbox rows. Callers call this only for
	 * those two cases. accountId is a primitive long, so a null Long argument throws.
	 */
	public static void getBaseJoinQuery(String tableName, Criteria mailboxJoinCriteria, SelectQuery query, long accountId) throws DataAccessException {
		
		String baseTablename = null;
		String referenceTablename = null;
		
		if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
			baseTablename = "O365Users";
			referenceTablename = "O365Mailboxes";
			mailboxJoinCriteria = DBUtil.andCriteria(mailboxJoinCriteria, new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"), 0)); //no i18n
		} else if (tableName.equals("O365Mailboxes")) {
			baseTablename = "O365Mailboxes";
			referenceTablename = "O365Users";
			mailboxJoinCriteria = DBUtil.andCriteria(mailboxJoinCriteria, new Criteria(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"), Column.getColumn("O365Users", "OBJECT_ID"), 0)); //no i18n
		}

		Row lastreportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("O365_MAILBOX_PROXY_REPORT"), AuthUtil.getUserCredential() != null ? 
				AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
		if (lastreportGenRow != null) {
			if (lastreportGenRow.get("REPORT_GENERATION_VERSION") != null) {
				mailboxJoinCriteria = mailboxJoinCriteria.and(new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"), (Long) lastreportGenRow.get("REPORT_GENERATION_ID"), 4)); //no i18n
			}
		}
		query.addJoin(new Join(baseTablename, referenceTablename, mailboxJoinCriteria, 1));
	}
	

	
	/**
	 * Supplies export rows when the export starts. getExportQuery runs with no row limit and every
	 * row is copied to the same keys getAccountUsers uses. Each export column picks the key equal
	 * to its columnName, so other names export as null. Unlike the grid, recipient types are not
	 * replaced from mailbox rows. On an error onComplete is not called, and the failure is only
	 * logged.
	 */
	public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig) {

		return new ExportInterface.DataProvider() {
			
			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
				String tableName = config.getString("TABLE_NAME"); 
				
				ReportExporter reportExporter = exportConfig.getReportExporter();
				SelectQuery exportQuery = null;	
				
				try {	
					
					String[] columnList = null;
					
					if (tableName.equalsIgnoreCase(USERS_TABLE_NAME)) {
						columnList = new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME","MANAGED","RECIPIENT_TYPE_DETAILS" };
					} else {
						columnList = new String[] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN","MANAGED","RECIPIENT_TYPE_DETAILS" };
					}
								
					// A maxRowsPerCall of -1 sets no range, so the start value 1 is not used and
					// the whole list is read in one query.
					exportQuery = getExportQuery(config, 1, -1); 
								
					DataObject dObj = CommonUtil.getPersistenceLite().get(exportQuery);
					Iterator<Row> itr = dObj.getRows(tableName);
					
					while (itr.hasNext()) {
						Row r = itr.next();
						JSONObject usersDetails = new JSONObject();
							usersDetails.put("OBJECT_ID", r.get(columnList[0]));
							usersDetails.put("USER_PRINCIPAL_NAME", r.get(columnList[2]));
							usersDetails.put("DISPLAY_NAME", r.get(columnList[1]));
							usersDetails.put("MANAGED", r.get("MANAGED"));
							usersDetails.put("CURRENTLY_MANAGED", r.get("MANAGED"));
							usersDetails.put("RECIPIENT_TYPE_DETAILS", r.get("RECIPIENT_TYPE_DETAILS") != null ? r.get("RECIPIENT_TYPE_DETAILS") : "-"); // no i18n

							Object[] vals = new Object[exportConfig.exportColumns.size()];

							for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
								String columnName = exportColumn.columnName;
								vals[exportColumn.columnIndex] = usersDetails.optString(columnName, null);
							}
							reportExporter.onNext(vals);	
					}
					
					reportExporter.onComplete();
					
				} catch (Exception e) {
					out.log(Level.INFO, e.getMessage(), e);
				}
			}


			@Override
			public void onException(Exception e) {
				out.log(Level.INFO, e.getMessage(), e);
			}
		};
		
	
	}

	/**
	 * Matches rows whose O365_USER_TYPE is not equal to Guest (comparator 1), or is null. It is
	 * added to every O365Users count, listing and update.
	 */
	public static Criteria getManageableUsersCriteria(String tableName) {
		Criteria crit = (new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", 1)
				.or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, 0)));
		return crit;
	}

	/**
	 * Deletes every Schedule row whose id is referenced by an O365ManageLicenseConfig row. Errors
	 * are only logged.
	 */
	public static void deleteAllLicenseMgmtSchedules() {
		try {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ManageLicenseConfig")); //no i18n
			subQuery.addSelectColumn(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID")); //no i18n
			subQuery.setCriteria(null);
			
			DerivedColumn dc = new DerivedColumn("SCHEDULE_ID", subQuery);
			
			DeleteQueryImpl deleteQuery = new DeleteQueryImpl("Schedule"); //no i18n
			deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), dc, 8)); //no i18n
			CommonUtil.getPersistenceLite().delete(deleteQuery);
		} catch (Exception e) {
			out.log(Level.INFO, "Error occurred in deleteAllLicenseMgmtSchedules", e); // No i18N
		}

	}
	
	/**
	 * Collects the usage figures: active users from getTotalUsersCount, technicians in use, and
	 * mailboxes counted by O365Util for the backup add-on. An error leaves the figures gathered so
	 * far.
	 */
	public static JSONObject getLicenseUsageDetails() {
		JSONObject licenseUsageDetails = new JSONObject();
		try {
			licenseUsageDetails.put("NUMBER_OF_ACTIVE_USERS", getTotalUsersCount()); //no i18n
			licenseUsageDetails.put("NUMBER_OF_TECHNICIANS", TechnicianUserHandler.totalUsedLicense()); //no i18n
			licenseUsageDetails.put("EXCHANGE_ONLINE_BACKUP_NUMBER_OF_MAILBOXES", O365Util.getUsedLicenseCount());
		}catch(Exception e) {
			out.log(Level.INFO, "Error occurred in getLicenseUsageDetails", e); // No i18N
		}
		return licenseUsageDetails;
	}

}
