package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHandler
{

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * This sets how a schedule is shared and records an audit entry. It returns sSTATUS on success
	 * and eSTATUS on any failure, and never throws.
	 */
	public static JSONObject saveShareSettings(JSONObject settings, Long userId)
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			Long scheduleId = settings.getLong("ID");

			// The permission check runs before any row is read or written. The catch below turns a
			// refusal into the failure message.
			isModifyPermissionAllowed(scheduleId, userId);

			Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0)).getFirstRow("O365ScheduleReports");
			Long scheduleReportId = (Long) scheduleReportRow.get("SCHEDULE_REPORT_ID");
			Long accountId = (Long) scheduleReportRow.get("O365_ACCOUNT_ID");
			ScheduleConstants.Module module = ScheduleConstants.Module.getModule((Integer) scheduleReportRow.get("MODULE"));
			ScheduleConstants.ShareType shareType = ScheduleConstants.ShareType.getShareType(settings.getInt("SHARE_TYPE"));

			// The share rows are only rewritten for RESTRICTED sharing. For other share types the
			// existing share rows stay, and only VISIBILITY changes.
			if (ScheduleConstants.ShareType.RESTRICTED == shareType)
			{
				JSONArray sharedUserIds = settings.getJSONArray("SHARED_USER_IDS");
				Long[] ids = new Long[sharedUserIds.length()];
				for (int i = 0; i < sharedUserIds.length(); i++)
				{
					ids[i] = (sharedUserIds.getLong(i));
				}
				DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleShare", new Criteria(Column.getColumn("O365ScheduleShare", "SCHEDULE_REPORT_ID"), scheduleReportId, 0));
				// Existing shares for users outside the new list are removed. Users already in the
				// list keep their rows, so each user has at most one share row.
				obj.deleteRows("O365ScheduleShare", new Criteria(Column.getColumn("O365ScheduleShare", "SHARE_TO_USER"), ids, 9));
				for (int index = 0; index < ids.length; index++)
				{
					Row row = new Row("O365ScheduleShare");
					row.set("SCHEDULE_REPORT_ID", scheduleReportId);
					row.set("SHARE_TO_USER", ids[index]);
					// A row is only added when the same schedule and user pair is not already
					// there, so repeated ids in the input do not create duplicates.
					if (obj.getRow("O365ScheduleShare", row) == null)
					{
						obj.addRow(row);
					}
				}
				CommonUtil.getPersistenceLite().update(obj);
			}

			UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleReports");
			updateQuery.setUpdateColumn("VISIBILITY", shareType.getValue());
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), scheduleReportId, 0));
			CommonUtil.getPersistenceLite().update(updateQuery);

			JSONObject extendedProperties = new JSONObject();
			extendedProperties.put("o365.admin.schedule_reports.share_type", shareType.getKey());
			if (settings.has("SHARED_USER_NAMES"))
			{
				JSONArray sharedUsers = settings.getJSONArray("SHARED_USER_NAMES");
				extendedProperties.put("o365.common.text.users", sharedUsers);
			}

			addScheduleHDTAudit(module, HDTAuditHandler.SHARED, settings.optString("NAME", null), Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null), "o365.common.text.success", extendedProperties);
			status.put("sSTATUS", rb.getString("o365.admin.schedule_reports.share_settings_update_success"));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			try
			{
				status.put("eSTATUS", rb.getString("o365.admin.schedule_reports.share_settings_update_failure"));	
			}
			catch (Exception e1)
			{
				//do nothing
			}
		}
		return status;
	}

	/**
	 * This lists the technicians a schedule can be shared with, one page at a time, along with the
	 * paging details. On failure it logs the error and returns an empty object.
	 */
	public static JSONObject getShareableUsers(String navigationDetails, Long scheduleId)
	{
		JSONObject delegatedUsers = new JSONObject();
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray data = new JSONArray();
			JSONObject navigation = navigationDetails != null ? new JSONObject(navigationDetails) : new JSONObject();

			Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 0)).getFirstRow("O365ScheduleReports");
			Long createdBy = (Long) scheduleReportRow.get("USER_ID");
			ScheduleConstants.Module.getModule((Integer) scheduleReportRow.get("MODULE"));
			Long accountId = (Long) scheduleReportRow.get("O365_ACCOUNT_ID");
			String accountName = Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null);
			ArrayList<String> allowedActions = new ArrayList<String>();
			allowedActions.add("SCHEDULE_REPORTS");

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addJoin(new Join("AaaLogin", "O365DelegatedVtenants", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
			query.addJoin(new Join("O365DelegatedVtenants", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
			query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

			// Only users whose role grants SCHEDULE_REPORTS qualify. The current user, the default
			// admin and the schedule's creator are left out.
			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), allowedActions.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 1));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), 1));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), createdBy, 1));
			// A technician qualifies if delegated to this account by name or to all accounts.
			criteria = criteria.and(new Criteria(Column.getColumn("O365DelegatedVtenants", "DELEGATED_TENANT"), accountName, 0).or(new Criteria(Column.getColumn("O365DelegatedVtenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", 0)));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0));
			if (navigation.has("SEARCH"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), navigation.optString("SEARCH", null), 12, false));
			}

			query.setCriteria(criteria);

			query.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin", new String[] { "LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME" }));

			ArrayList<Column> groupByColumns = DBUtil.getSelectColumnList("AaaLogin", new String[] { "LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME" });
			// ROLE_ID is grouped as well, so a user with several roles can still show up more than
			// once. setDistinct does not merge these rows.
			groupByColumns.add(Column.getColumn("O365DelegatedVtenants", "ROLE_ID"));
			GroupByClause gr = new GroupByClause(groupByColumns);
			query.setGroupByClause(gr);
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), navigation.has("SORT_TYPE") ? navigation.getBoolean("SORT_TYPE") : true));
			query.setDistinct(true);

			int totalCount = DBUtil.getUnmodifiedQueryCount(query);

			// A RECORDS_PER_PAGE of 0 makes the division below throw. The exception is logged and
			// an empty object is returned.
			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
			// Example: 53 users at 25 per page gives 2 full pages and a third page of 3, since 53
			// / 25 = 2 with 3 left over.
			int maxPageNav = totalCount / recPerPage;
			// A page below 1 or past the last full page is moved to the last page. That is 2 when
			// the count divides evenly and 3 when 3 users are left over. A PAGE of 3 with 53 users
			// is beyond 2, so it is reset to the partial third page.
			if (pageNav <= 0 || pageNav > maxPageNav)
			{
				if (totalCount % recPerPage == 0)
				{
					// With no matching users the count is 0, and this sets the page to 0. The
					// start row then becomes 1 - 25 = -24.
					pageNav = maxPageNav;
				}
				else
				{
					pageNav = maxPageNav + 1;
				}
			}
			// This is the 1-based first row of the page. Page 3 at 25 per page starts at 1 + 75 -
			// 25 = 51.
			int startCount = (1 + (recPerPage * pageNav) - recPerPage);
			// When fewer users exist than one page holds, the range is cut down to the total
			// count.
			Range r = new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount);
			query.setRange(r);

			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator rows = obj.getRows("AaaLogin");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				// Users whose domain is the O365 authentication domain are shown by plain name.
				// Everyone else is shown as name@domain.
				Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(row.get("DOMAINNAME"))? row.get("NAME") : row.get("NAME")+"@"+row.get("DOMAINNAME");
				data.put(new JSONObject().put("SERVER_VALUE", (Object) row.get("USER_ID")).put("CLIENT_VALUE",shareduserName));
			}
			// An empty result reports START and END as 0, not as the computed start row. END
			// counts the rows actually returned, so a partial last page ends early.
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			navigation.put("END", totalCount == 0 ? 0 : startCount - 1 + data.length());
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE", pageNav);

			delegatedUsers.put("ROWS", data);
			delegatedUsers.put("NAVIGATION", navigation);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return delegatedUsers;
	}

	/**
	 * This returns the licensed accounts where the user holds both SCHEDULE_REPORTS and the
	 * module's tab, for that account or for all accounts. The default admin gets every licensed
	 * account.
	 */
	public static HashSet<Long> getDelegatedAccountIds(ScheduleConstants.Module module, Long userId)
	{
		HashSet<Long> delegatedAccountIds = new HashSet<Long>();
		try
		{
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			String tabName = null;
			switch (module)
			{
			case REPORT:
			{
				tabName = "REPORTS";
				break;
			}
			case AUDIT:
			{
				tabName = "AUDIT";
				break;
			}
			case ALERT:
			{
				tabName = "ALERT";
				break;
			}
			case MONITOR:
			{
				tabName = "MONITORING";
				break;
			}
			default:
			}

			for (Map.Entry<Long, JSONObject> account : Office365Handler.getAccountsCache().entrySet())
			{
				JSONObject o365Account = account.getValue();
				if (o365Account.has("LICENSE_STATUS") && o365Account.getBoolean("LICENSE_STATUS"))
				{
					Long accID = o365Account.getLong("O365_ACCOUNT_ID");

					// -1 stands for all accounts
					if (!authObject.isDefaultAdmin && ((!((HashSet) authObject.getMenuVsAccounts().get("SCHEDULE_REPORTS")).contains(accID) && !((HashSet) authObject.getMenuVsAccounts().get("SCHEDULE_REPORTS")).contains(-1L)) || ((!authObject.accountVsTabs.containsKey(tabName) || !authObject.accountVsTabs.get(tabName).contains(accID)) && !authObject.accountVsTabs.get(tabName).contains(-1L))))
					{
						continue;
					}
					delegatedAccountIds.add(accID);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return delegatedAccountIds;
	}

	/**
	 * This writes the audited report files for an audit entry to the response. A single existing
	 * file is sent as is, and several files are zipped together. Errors are sent back through
	 * eSTATUS rather than thrown.
	 */
	public static JSONObject downloadNow(JSONObject details, HttpServletResponse response)
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// The response is reset first so that no earlier headers or content come before the file.
		response.reset();
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			Criteria criteria = new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), details.get("AUDIT_ID"), 0);

			if (details.has("ID"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("O365ScheduleReportAudit", "ID"), details.get("ID"), 0));
			}

			if (!authObject.isDefaultAdmin)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
				query.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), details.get("AUDIT_ID"), 0));
				query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
				DerivedColumn scheduleId = new DerivedColumn("SCHEDULE_IDS", query);

				// The schedule is found through a subquery on Schedule_Audit for the requested
				// audit id.
				Row scheduleReportRow = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, 8)).getFirstRow("O365ScheduleReports");
				Long accountId = (Long) scheduleReportRow.get("O365_ACCOUNT_ID");

				isViewPermissionAllowed((Long) scheduleReportRow.get("SCHEDULE_ID"), userId);

				HashSet<Long> delegatedActions = getDelegatedActions(ScheduleConstants.Module.valueOf(details.optString("MODULE", null)), userId, accountId);
				// Non-admins only receive files for reports or profiles they are delegated on this
				// account.
				criteria = criteria.and(new Criteria(Column.getColumn("O365ScheduleReportAudit", "ID"), delegatedActions.toArray(), 8));
			}

			DataObject obj = CommonUtil.getPersistenceLite().get("O365ScheduleReportAudit", criteria);
			if (!obj.isEmpty())
			{
				ArrayList<File> files = new ArrayList<File>();
				Iterator rows = obj.getRows("O365ScheduleReportAudit");
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					String filePath = (String) row.get("FILE_PATH");
					if (filePath != null)
					{
						File file = new File(filePath);
						// Paths that no longer exist on disk are skipped. If none remain, the
						// file-not-found message is returned.
						if (file.exists())
						{
							files.add(file);
						}
					}
				}
				if (files.size() == 0)
				{
					status.put("eSTATUS", rb.getString("o365.exception.file_not_found"));
				}
				else if (files.size() == 1)
				{
					File file = files.get(0);
					String encodedFilename = file.getName();
					try
					{
						// The name is URL-encoded with spaces as %20, not '+'. If encoding fails,
						// the plain name is used.
						encodedFilename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
					}
					catch (Exception e)
					{
						//do nothing
					}
					String extension = FilenameUtils.getExtension(file.getAbsolutePath());
					switch (extension)
					{
					case "zip":
					{
						response.setContentType("application/zip");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "csv":
					{
						response.setContentType("application/msexcel-comma");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "pdf":
					{
						response.setContentType("application/pdf");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "xls":
					{
						response.setContentType("application/xls");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "xlsx":
					{
						response.setContentType("application/xlsx");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					case "html":
					{
						response.setContentType("text/html");
						response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
						break;
					}
					// Other extensions are sent with no content type or disposition header.
					default:
					}
					Files.copy(Paths.get(file.getAbsolutePath()), response.getOutputStream());
				}
				else
				{
					// The zip is built under a random name in the temp directory so that
					// concurrent downloads do not clash.
					File zipFile = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
					ZipUtil.makeZip(zipFile.getAbsoluteFile(), files, null);
					response.setContentType("application/zip");
					response.setHeader("content-disposition", "attachment;filename=\"ScheduleReports.zip\"");
					Files.copy(zipFile.toPath(), response.getOutputStream());
				}
			}
			else
			{
				status.put("eSTATUS", rb.getString("o365.exception.file_not_found"));
			}
		}
		catch (Exception e)
		{
			// This code maps to the message that the action is not allowed for the user.
			if ("00000008".equalsIgnoreCase(e.getMessage()))
			{
				status.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
			}
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return status;
	}

	/**
	 * This returns the ids of enabled reports, profiles or monitors for the module that the user
	 * is delegated and that the license covers. The result is empty on any error.
	 */
	public static HashSet<Long> getDelegatedActions(ScheduleConstants.Module module, Long userId, Long accountId)
	{
		HashSet<Long> actions = new HashSet<Long>();
		try
		{
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			LicenseManager.getInstance();
			HashSet<Long> delegatedActionIds = null;
			List<String> tables = new ArrayList<String>();
			Criteria criteria = null;
			String targetColumn = null;

			switch (module)
			{

			case REPORT:
			{
				delegatedActionIds = authObject.getDelegatedReports(accountId);
				tables.add("O365Reports");
				targetColumn = "REPORT_ID";
				if (!LicenseManager.allowAllServices && LicenseManager.moduleVsService.containsKey("REPORTS") && !LicenseManager.moduleVsService.get("REPORTS").contains("ALL"))
				{
					criteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), LicenseManager.moduleVsService.get("REPORTS").toArray(), 8);
				}
				break;
			}
			case AUDIT:
			case ALERT:
			{
				delegatedActionIds = authObject.getDelegatedReportProfile(accountId);
				tables.add("O365ReportProfiles");
				tables.add("O365ProfileDetails");
				targetColumn = "REPORT_PROFILE_ID";
				criteria = new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), Boolean.valueOf(true), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
				if (!LicenseManager.allowAllServices && LicenseManager.moduleVsService.containsKey("AUDIT") && !LicenseManager.moduleVsService.get("AUDIT").contains("ALL"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), LicenseManager.moduleVsService.get("AUDIT").toArray(), 8));
				}
				break;
			}
			case MONITOR:
			{
				delegatedActionIds = authObject.getDelegatedMonitors(accountId);
				tables.add("O365MonitorReportProfiles");
				tables.add("O365MonitorProfileDetails");
				targetColumn = "MONITOR_REPORT_PROFILE_ID";
				criteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), Boolean.valueOf(true), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
				if (!LicenseManager.allowAllServices && LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), 8));
				}
				break;
			}
			default:
			}

			// If the user has no delegated ids, no id filter is added, and every item matching the
			// license filter is returned. An unhandled module leaves delegatedActionIds null, and
			// the exception is logged.
			if (delegatedActionIds.size() > 0)
			{
				// The filter uses the first table, which holds targetColumn. The second table is
				// only there for the service or category filter.
				Criteria delegatedCriteria = new Criteria(Column.getColumn(tables.get(0), targetColumn), delegatedActionIds.toArray(), 8);
				criteria = criteria == null ? delegatedCriteria : criteria.and(delegatedCriteria);
			}

			DataObject obj = CommonUtil.getPersistenceLite().get(tables, criteria);
			if (!obj.isEmpty())
			{
				Iterator rows = obj.getRows(tables.get(0));
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					actions.add((Long) row.get(targetColumn));
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return actions;
	}
}
