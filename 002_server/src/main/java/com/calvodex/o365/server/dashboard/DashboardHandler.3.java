package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class DashboardHandler
{
    public static class O365WidgetType 
    {
        /**
         * These values are stored in the WIDGET_TYPE column. Changing them breaks lookups of rows
         * already stored.
         */
        public static final Long CHART = 0l;
        public static final Long RECENT_ALERTS = 1l;
    }

	
	
	/**
	 * Tells whether the user may embed the given dashboard category for the account.
	 */
	public static boolean isEmbedDashboardCategoryDelegated(Long userId,Long accId,String dashboardCategory) {   // No I18N
    	
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
    	// A user must be enabled, and then either be the default admin, hold EMBED_DASHBOARD for
    	// this account, or hold EMBED_DASHBOARD across all accounts (key -1) with the dashboard
    	// tab granted for this account or for all accounts (-1). A null dashboardCategory fails
    	// only the last branch.
    	return UserHandler.isUserEnabled(userId) && (RoleHandler.isDefaultAdmin(userId) || (authObject.accountVsMenus.containsKey(accId) && authObject.accountVsMenus.get(accId).contains("EMBED_DASHBOARD")) || (authObject.accountVsMenus.containsKey(-1l) && authObject.accountVsMenus.get(-1L).contains("EMBED_DASHBOARD") && authObject.accountVsTabs.containsKey(dashboardCategory) && (authObject.accountVsTabs.get(dashboardCategory).contains(accId) || authObject.accountVsTabs.get(dashboardCategory).contains(-1l))));
    }
	
	public static String getDashboardCategory(String categoryName)
    {
        // Category names match case-insensitively. Any other name gives null, which the delegation
        // check can only pass through the admin or per-account branch.
        return categoryName.equalsIgnoreCase("MANAGEMENT") ? "MANAGEMENT_DASHBOARD" : categoryName.equalsIgnoreCase("AUDITING") ? "AUDIT_DASHBOARD" : categoryName.equalsIgnoreCase("SECURITY") ? "SECURITY_DASHBOARD" : null;
	}
	
	/**
	 * Returns unique_id and refresh_period for the user's embedded dashboard, creating the record
	 * on first use.
	 */
	public static JSONObject exportDashboard(Long userId, Long accId, Long categoryId, Long refresh_period) throws Exception // No I18N
	{
	    JSONObject exportDetails = new JSONObject();

	    Criteria c = new Criteria(Column.getColumn("O365EmbedDashboardDetails", "USER_ID"), userId, QueryConstants.EQUAL); // No I18N
	    c = c.and(new Criteria(Column.getColumn("O365EmbedDashboardDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL)); // No I18N
	    c = c.and(new Criteria(Column.getColumn("O365EmbedDashboardDetails", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)); // No I18N
	    DataObject obj = CommonUtil.getPersistenceLite().get("O365EmbedDashboardDetails", c); // No I18N
	    Long uId;
	    // There is one row per user, account and category. The first export creates it, and later
	    // exports reuse the same UNIQUE_ID so the link stays stable. Two callers racing through
	    // this check could both insert a row.
	    if (obj.isEmpty())
		{
		    uId = com.calvodex.o365.server.util.CommonUtil.generateUniqueLong();
		    Row r = new Row("O365EmbedDashboardDetails"); // No I18N
		    r.set("UNIQUE_ID", uId); // No I18N
		    r.set("USER_ID", userId); // No I18N
		    r.set("O365_ACCOUNT_ID", accId); // No I18N
		    r.set("CATEGORY_ID", categoryId); // No I18N
		    obj.addRow(r);
		    CommonUtil.getPersistenceLite().update(obj);
		    // A new row returns a refresh period of 120, and the refresh_period argument is not
		    // used. An existing row returns its stored REFRESH_INTERVAL.
		    exportDetails.put("refresh_period", 120); // No I18N
		}
	    else
		{
	    	Row r = obj.getFirstRow("O365EmbedDashboardDetails"); // No I18N
		    uId = (Long) r.get("UNIQUE_ID"); // No I18N
		    exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL")); // No I18N
		}

	    exportDetails.put("unique_id", uId); // No I18N
	    return exportDetails;
	}

	public static JSONObject exportGraph(Long userId, Long accId, Long gId, Long refresh_period) throws Exception // No I18N
	{
		JSONObject exportDetails = new JSONObject();
		Criteria c = new Criteria(Column.getColumn("O365EmbedWidgetDetails", "USER_ID"), userId, QueryConstants.EQUAL); // No I18N
		c = c.and(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL); // No I18N
		c = c.and(Column.getColumn("O365EmbedWidgetDetails", "DASHBOARD_GRAPH_ID"), gId, QueryConstants.EQUAL); // No I18N
		DataObject obj = CommonUtil.getPersistenceLite().get("O365EmbedWidgetDetails", c); // No I18N
		Long uId;
		if (obj.isEmpty())
		{
			uId = com.calvodex.o365.server.util.CommonUtil.generateUniqueLong();
			Row r = new Row("O365EmbedWidgetDetails"); // No I18N
			r.set("UNIQUE_ID", uId); // No I18N
			r.set("DASHBOARD_GRAPH_ID", gId); // No I18N
			r.set("USER_ID", userId); // No I18N
			r.set("O365_ACCOUNT_ID", accId); // No I18N

			// Graph exports are keyed by DASHBOARD_GRAPH_ID and tagged CHART. Recent-alert exports
			// are keyed by WIDGET_TYPE instead and have no graph id.
			r.set("WIDGET_TYPE", O365WidgetType.CHART); // No I18N

			obj.addRow(r);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", 120); // No I18N
		}
		else
		{
			Row r = obj.getFirstRow("O365EmbedWidgetDetails"); // No I18N
			uId = (Long) r.get("UNIQUE_ID"); // No I18N
			exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL")); // No I18N
		}
		exportDetails.put("unique_id", uId); // No I18N
		return exportDetails;
	}

	public static JSONObject embedRecentAlerts(Long userId, long accId, long refresh_period) throws Exception // No I18N
	{

		JSONObject exportDetails = new JSONObject();
		Long uId = -1L; // No I18N
		Criteria c = new Criteria(Column.getColumn("O365EmbedWidgetDetails", "USER_ID"), userId, QueryConstants.EQUAL); // No I18N
		c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL)); // No I18N
		// Each user and account has at most one recent-alerts widget, found by its type rather
		// than by a graph id.
		c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "WIDGET_TYPE"), O365WidgetType.RECENT_ALERTS, QueryConstants.EQUAL)); // No I18N
		// The read goes through getPersistence, but the insert below goes through
		// getPersistenceLite.
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", c); // No I18N
		if (obj.isEmpty())
		{
			uId = com.calvodex.o365.server.util.CommonUtil.generateUniqueLong();
			Row r = new Row("O365EmbedWidgetDetails"); // No I18N
			r.set("UNIQUE_ID", uId); // No I18N
			r.set("USER_ID", userId); // No I18N
			r.set("O365_ACCOUNT_ID", accId); // No I18N
			r.set("WIDGET_TYPE", O365WidgetType.RECENT_ALERTS); // No I18N
			obj.addRow(r);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", 120); // No I18N
		}
		else
		{
			Row r = obj.getFirstRow("O365EmbedWidgetDetails"); // No I18N
			uId = (Long) r.get("UNIQUE_ID"); // No I18N
			exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL")); // No I18N
		}
		exportDetails.put("unique_id", uId); // No I18N
		return exportDetails;
	}

	public static void updateEmbedDashboardRefreshPeriod(Long loginId, Long export_id, Long refresh_period) throws Exception // No I18N
	{
		List<String> tables = new ArrayList<>();
		tables.add("O365EmbedDashboardDetails"); // No I18N
		tables.add("O365ProductCategory"); // No I18N	
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add("O365ProductCategory"); // No I18N
			
		// O365ProductCategory is optional in the join. If it has no matching row, categoryRow is
		// null and reading CATEGORY_NAME throws.
		DataObject obj = CommonUtil.getPersistenceLite().get(tables, optionalTables, new Criteria(Column.getColumn("O365EmbedDashboardDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
		if (!obj.isEmpty())
		{
			Row row = obj.getFirstRow("O365EmbedDashboardDetails"); // No I18N
			Row categoryRow = obj.getFirstRow("O365ProductCategory"); // No I18N
			Long userId = Long.parseLong(row.get("USER_ID").toString()); // No I18N
			String categoryName = categoryRow.get("CATEGORY_NAME").toString(); // No I18N
			
			// Same owner and category check as when regenerating the link. The error code
			// "00000008" is thrown instead of returning an eSTATUS object.
			if(!userId.equals(loginId) || (!TabHandler.getAllowedDashboards(userId).contains(categoryName)))
			{
				throw new Exception("00000008"); // No I18N
				
			}	
			row.set("REFRESH_INTERVAL", refresh_period);// No I18N
			obj.updateRow(row);
			CommonUtil.getPersistenceLite().update(obj);
		}
	}
	
	public static void updateEmbedWidgetRefreshPeriod(Long loginId, Long export_id, Long refresh_period) throws Exception // No I18N
	{
		DataObject exportedReport = CommonUtil.getPersistenceLite().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
		// An unknown export_id is silently ignored.
		if (!exportedReport.isEmpty())
		{
			Row r = exportedReport.getFirstRow("O365EmbedWidgetDetails"); // No I18N
			Long userId = Long.parseLong(r.get("USER_ID").toString()); // No I18N
			if(!userId.equals(loginId))
			{
				throw new Exception("00000008"); // No I18N
			}
			r.set("REFRESH_INTERVAL", refresh_period);// No I18N
			exportedReport.updateRow(r);
			CommonUtil.getPersistenceLite().update(exportedReport);
		}
	}
	
	
	public static JSONObject regenerateEmbedDashboardLink(Long loginId, Long export_id) throws Exception // No I18N
	{
		JSONObject exportDetails = new JSONObject();
		Long uId = com.calvodex.o365.server.util.CommonUtil.generateUniqueLong();
		List<String> tables = new ArrayList<>();
		tables.add("O365EmbedDashboardDetails"); // No I18N
		tables.add("O365ProductCategory"); // No I18N	
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add("O365ProductCategory"); // No I18N
			
		DataObject obj = CommonUtil.getPersistenceLite().get(tables, optionalTables, new Criteria(Column.getColumn("O365EmbedDashboardDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
		if (!obj.isEmpty())
		{
			Row row = obj.getFirstRow("O365EmbedDashboardDetails"); // No I18N
			Row categoryRow = obj.getFirstRow("O365ProductCategory"); // No I18N
			Long userId = Long.parseLong(row.get("USER_ID").toString()); // No I18N
			String categoryName = categoryRow.get("CATEGORY_NAME").toString(); // No I18N
			
			// Only the owner of the link may change it, and only while the owner still has access
			// to the dashboard category. An unknown export_id skips the check and returns an empty
			// object.
			if(!userId.equals(loginId) || (!TabHandler.getAllowedDashboards(userId).contains(categoryName)))
			{
				throw new Exception("00000008"); // No I18N
				
			}	
			// Giving the row a new UNIQUE_ID makes the old embed link stop resolving, since
			// lookups go by UNIQUE_ID.
			row.set("UNIQUE_ID", uId);// No I18N
			obj.updateRow(row);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", row.get("REFRESH_INTERVAL")); // No I18N
			exportDetails.put("unique_id", uId); // No I18N
		}
				
		return exportDetails;
	}
	
	
	public static JSONObject regenerateEmbedWidgetLink(Long loginId, Long export_id) throws Exception // No I18N
	{
		JSONObject exportDetails = new JSONObject();
		Long uId = com.calvodex.o365.server.util.CommonUtil.generateUniqueLong();
		
		DataObject exportedReport = CommonUtil.getPersistenceLite().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
		
		if (!exportedReport.isEmpty())
		{
			Row r = exportedReport.getFirstRow("O365EmbedWidgetDetails"); // No I18N
			Long userId = Long.parseLong(r.get("USER_ID").toString()); // No I18N
			if(!userId.equals(loginId))
			{
				// Unlike the dashboard version, a non-owner gets an eSTATUS object back rather
				// than an exception, and no category check is made.
				return new JSONObject().put("eSTATUS", "o365.embed.error.not_delegated");
			}
			r.set("UNIQUE_ID", uId); // No I18N
			exportedReport.updateRow(r);
			CommonUtil.getPersistenceLite().update(exportedReport);
			exportDetails.put("refresh_period", r.get("REFRESH_INTERVAL")); // No I18N
			exportDetails.put("unique_id", uId); // No I18N
		}
		
		return exportDetails;
	}

	/**
	 * Resolves a public embed id into what the dashboard page needs. Error results carry only an
	 * eSTATUS key.
	 */
	public static JSONObject getExportedDashboard(Long export_id) throws Exception // No I18N
	{
		JSONObject dashboard = new JSONObject();
		
		List<String> tables = new ArrayList<>();
		tables.add("O365EmbedDashboardDetails"); // No I18N
		tables.add("O365ProductCategory"); // No I18N	
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add("O365ProductCategory"); // No I18N
			
		DataObject obj = CommonUtil.getPersistenceLite().get(tables, optionalTables, new Criteria(Column.getColumn("O365EmbedDashboardDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
		if (!obj.isEmpty())
		{
			Row row = obj.getFirstRow("O365EmbedDashboardDetails"); // No I18N
			Row categoryRow = obj.getFirstRow("O365ProductCategory"); // No I18N
	        		
			Long userId = Long.parseLong(row.get("USER_ID").toString()); // No I18N
			Long accountId = Long.parseLong(row.get("O365_ACCOUNT_ID").toString()); // No I18N
			
			// When the account's LICENSE_STATUS is false or absent, an empty object is returned
			// with no eSTATUS, unlike the invalid-link and not-delegated cases.
			if(!Office365Handler.getAccountsCache(accountId).optBoolean("LICENSE_STATUS")) // No I18N
			{
					return dashboard;
			}
			String categoryName = categoryRow.get("CATEGORY_NAME").toString(); // No I18N
			String dashboardCategory = getDashboardCategory(categoryName);
			// Delegation is checked again at view time, so a link stops working once the owner
			// loses the embed permission or the tab, even though its row stays.
			if (!isEmbedDashboardCategoryDelegated(userId, accountId, dashboardCategory))
			{
				return new JSONObject().put("eSTATUS", "o365.embed.error.not_delegated");
			}

			dashboard.put("O365_ACCOUNT_ID", accountId); // No I18N
			dashboard.put("USER_ID", userId); // No I18N
			dashboard.put("refresh_interval", row.get("REFRESH_INTERVAL")); // No I18N
			dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));
			dashboard.put("LOCALE",PersonalizeHandler.getLocaleForUser(userId, null));
			dashboard.put("BASE_NAME", CommonUtil.getProductParamValue(CommonUtil.getProductId()).optString("JS_RESOURCE_BUNDLE_NAME", null));
			dashboard.put("PRODUCT_CATEGORY", categoryRow.get("CATEGORY_NAME")); // No I18N
		}
		else
		{
			return new JSONObject().put("eSTATUS", "o365.embed.error.invalid_link");
		}
		return dashboard;
	}

	public static JSONObject getExportedGraph(Long export_id) throws Exception // No I18N
	{
		return getExportedGraph(export_id, HDTAuthHandler.getDefaultADSResourceBundle(),null);
	}

	public static JSONObject getExportedGraph(Long export_id,HttpServletRequest request) throws Exception // No I18N
	{
		return getExportedGraph(export_id, HDTAuthHandler.getDefaultADSResourceBundle(),request);
	}

	/**
	 * Resolves a public widget embed id into its account, graph, owner, refresh interval, locale
	 * and localized title.
	 */
	public static JSONObject getExportedGraph(Long export_id, ADSResourceBundle rb,HttpServletRequest request) throws Exception // No I18N
	{
		JSONObject gcontainer = new JSONObject();
		DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
		if (!obj.isEmpty())
		{
			Row row = obj.getFirstRow("O365EmbedWidgetDetails"); // No I18N

			gcontainer.put("accId", Long.parseLong(row.get("O365_ACCOUNT_ID").toString())); // No I18N
			gcontainer.put("gId", Long.parseLong(row.get("DASHBOARD_GRAPH_ID").toString())); // No I18N
			gcontainer.put("userId", Long.parseLong(row.get("USER_ID").toString())); // No I18N
			// Long.parseLong on toString means a null REFRESH_INTERVAL throws NullPointerException
			// here. The dashboard view instead passes the raw value through.
			gcontainer.put("refresh_interval", Long.parseLong(row.get("REFRESH_INTERVAL").toString())); // No I18N
			Locale locale = PersonalizeHandler.getLocaleForUser(Long.parseLong(row.get("USER_ID").toString()),request);
			gcontainer.put("LOCALE", locale);
			gcontainer.put("BASE_NAME", CommonUtil.getProductParamValue(CommonUtil.getProductId()).optString("JS_RESOURCE_BUNDLE_NAME", null));

			// Without a logged-in user credential but with a request (an anonymous embed view),
			// titles come from the bundle for the link owner's locale; otherwise the bundle passed
			// in is used.
			rb = AuthUtil.getUserCredential() == null && request != null ? I18N.getInstance().getBundle(locale) : rb;

			obj = CommonUtil.getPersistence().get("O365DashboardGraphs", new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), Long.parseLong(row.get("DASHBOARD_GRAPH_ID").toString()), QueryConstants.EQUAL)); // No I18N
			if (!obj.isEmpty())
			{
				row = obj.getFirstRow("O365DashboardGraphs"); // No I18N
				String graph_name = row.get("GRAPH_NAME").toString(); // No I18N
				obj = CommonUtil.getPersistence().get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), graph_name, QueryConstants.EQUAL)); // No I18N
				if (!obj.isEmpty())
				{
					row = obj.getFirstRow("ADSModuleVsComponent"); // No I18N
					// The title is set only when both the graph row and its component row exist;
					// otherwise the result has no "title" key.
					gcontainer.put("title", rb.getString(row.get("COMPONENT_DISPLAY_NAME").toString())); // No I18N
				}
			}
		}
		else
		{
			return new JSONObject().put("eSTATUS", "o365.embed.error.invalid_link");
		}
		return gcontainer;
	}

	/**
	 * Loads callClass by name, creates it through its public no-argument constructor and calls its
	 * getDataModel(HttpServletRequest, JSONObject). Reflection failures surface as exceptions.
	 */
	public static JSONObject getDataModel(String callClass, HttpServletRequest request, JSONObject q) throws Exception // No I18N
	{

		Class<?> clazz = Class.forName(callClass);

		// Creating a new instance of this class
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();

		// calling the method with args
		Method method = clazz.getMethod("getDataModel", HttpServletRequest.class, JSONObject.class); // No I18N
		JSONObject dataModel = (JSONObject) method.invoke(object, request, q);
		return dataModel;
	}

	/**
	 * Calls generate(JSONObject, ADSResourceBundle[]) on a new instance of callClass, always
	 * passing a null bundle array.
	 */
	public static JSONObject generateGraph(String callClass, JSONObject dataModel) throws Exception // No I18N
	{

		Class<?> clazz = Class.forName(callClass);

		// Creating a new instance of this class
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();

		// calling the method with args
		Class[] parmsType =
		{ JSONObject.class, ADSResourceBundle[].class };
		// The array itself is null, not an empty array, so generate receives null as its second
		// argument.
		ADSResourceBundle[] rb = null;
		Object[] args =
		{ dataModel, rb };
		Method method = clazz.getMethod("generate", parmsType); // No I18N
		JSONObject graph = (JSONObject) method.invoke(object, args);
		return graph;

	}


	
}
