package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHandler
{
	public static Logger logger = Logger.getLogger("O365Logger");
	public static JSONArray getContainers(long tabId,long accId,Long userId,HttpServletRequest request)
	{
		JSONArray Containers = new JSONArray();

		try
		{
			String locale = null;
			if(request!=null){
				JSONObject params = request.getParameter("params") == null?null:new JSONObject(request.getParameter("params"));
				locale = params == null? null : params.has("locale")?params.optString("locale",null):null;
			}
			// An explicit locale in the params wins; otherwise the per-user locale is used when no
			// credential is bound to the thread, else the default bundle.
			ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) :
					(AuthUtil.getUserCredential() == null ? I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId,request)) : HDTAuthHandler.getDefaultADSResourceBundle());


			Criteria c=new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),tabId,0);
			DataObject cols=CommonUtil.getPersistence().get("ADSTabVsContainer",c);

			// An empty tab returns an empty array, not null.
			if(!cols.isEmpty())
			{
				SortColumn display_priority = new SortColumn("ADSTabVsContainer", "PRIORITY_ID", true);
				// Containers are emitted in ascending PRIORITY_ID order.
				cols.sortRows("ADSTabVsContainer", new SortColumn[]{display_priority});
				Iterator iterator = cols.getRows("ADSTabVsContainer");
				while(iterator.hasNext())
				{
					Row row=(Row) iterator.next();
					long cId = Long.parseLong(row.get("CONTAINER_ID").toString());
					JSONObject Container = getContainer(cId,accId,rb);
					// Containers with no matching dashboard graph come back empty and are left
					// out.
					if(Container.length()!=0)
					{
						Containers.put(Container);
					}

				}

			}

		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(),e);
		}

		return Containers;

	}

	public static JSONObject getContainer(long cId,long accId)
	{
		// Uses the default resource bundle, so display names follow the default locale rather than
		// any request locale.
		return getContainer(cId,accId,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	public static JSONObject getContainer(long cId,long accId,ADSResourceBundle rb)
	{
		JSONObject container = new JSONObject();
		Connection connection = null;
		DataSet dataset       = null;
		try
		{
			Table table = Table.getTable("ADSLayoutContainers");
			SelectQuery query=(SelectQuery)new SelectQueryImpl(table);

			Join join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSTabVsContainer"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"},2);

			query.addJoin(join);

			join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSContainerVsComponent"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"},2);

			query.addJoin(join);

			join=new Join(Table.getTable("ADSContainerVsComponent"),Table.getTable("ADSModuleVsComponent"), new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"},2);

			query.addJoin(join);

			join=new Join(Table.getTable("ADSModuleVsComponent"),Table.getTable("ADSLayoutModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"},2);

			query.addJoin(join);

			Criteria c=new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),cId,0);

			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"));
			query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
			query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "WIDTH"));
			query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "HEIGHT"));
			query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"));
			query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "REQUIRED_COLUMN"));
			query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
			query.addSelectColumn(Column.getColumn("ADSLayoutModules", "GENERATOR_CLASS"));

			SelectQuery sql = new SelectQueryImpl(Table.getTable("O365GraphModels"));
			sql.addJoin(new Join("O365GraphModels","O365GraphModelsVsReports",new String[]{"GRAPH_MODEL_ID"},new String[]{"GRAPH_MODEL_ID"}, 1));
			sql.addJoin(new Join("O365GraphModelsVsReports","O365ReportCustomParams",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));

			Criteria valueCrit = new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1);
			valueCrit = DBUtil.orCriteria(valueCrit, new Criteria(Column.getColumn("O365ReportCustomParams", "CMDLET_PARAM_VALUE"), null, 1));
			// Custom params count for this account only when a filter or cmdlet value is set; rows
			// with no account are shared by all accounts and always pass.
			Criteria c1 = new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accId, 0).and(valueCrit);
			c1=c1.or(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), null, 0);
			sql.setCriteria(c1);
			sql.addSelectColumn(Column.getColumn("O365GraphModels", "*"));

			DataObject graphModel = CommonUtil.getPersistence().get(sql);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataset    = relationalAPI.executeQuery(query, connection);
			while (dataset.next())
			{
				long ciid = (long) dataset.getValue("CONTAINER_ID");
				long piid = (long) dataset.getValue("PRIORITY_ID");
				long width = (long) dataset.getValue("WIDTH");
				long comId = (long) dataset.getValue("COMPONENT_ID");
				long modId = (long) dataset.getValue("MODULE_ID");

				String refTable = (String) dataset.getValue("MODULE_TABLE_NAME");
				String dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
				String qValue = (String) dataset.getValue("COMPONENT_NAME");
				String qCol = (String) dataset.getValue("CRITERIA_COLUMN");
				String resCol = (String) dataset.getValue("REQUIRED_COLUMN");
				String callClass = (String)dataset.getValue("DATA_PROVIDER_CLASS");

				long gId = -1L;
				Long gType=null;
				// Only components whose module table is o365dashboardgraphs produce output; any
				// other row leaves the container untouched, so the caller sees an empty object and
				// skips it.
				if(refTable.equalsIgnoreCase("o365dashboardgraphs")) {

					Criteria ct = new Criteria(Column.getColumn(refTable, qCol), qValue, 0);
					// Only graphs with a null USER_ID are taken, so per-user graphs never appear
					// in a tab's containers.
					ct = ct.and(new Criteria(Column.getColumn(refTable, "USER_ID"),null,1));

					SelectQuery sq = new SelectQueryImpl(Table.getTable(refTable));

					if(refTable.equalsIgnoreCase("o365dashboardgraphs")) {
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("o365graphmodels"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, 1));
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("O365DashboardGraphsVsCache"), new String[]{"DASHBOARD_GRAPH_ID"}, new String[]{"DASHBOARD_GRAPH_ID"}, 1));

						sq.addJoin(new Join("o365graphmodels","O365GraphModelsVsReports",new String[]{"GRAPH_MODEL_ID"},new String[]{"GRAPH_MODEL_ID"}, 1));
						sq.addJoin(new Join("O365GraphModelsVsReports","O365ReportCustomParams",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));

						sq.addJoin(new Join("O365GraphModelsVsReports","O365Reports",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
					}
					sq.addSelectColumn(Column.getColumn(null,"*"));

					// Under a UI-restricted license without ALL, a graph is kept if its report's
					// service is licensed or its model type is one of 4 to 7 regardless of
					// service.
					if(LicenseManager.getInstance().uiRestricted && LicenseManager.moduleVsService.containsKey("REPORTS") && !LicenseManager.moduleVsService.get("REPORTS").contains("ALL")){
						ct =   ct.and(new Criteria(Column.getColumn("O365Reports","O365_SERVICE"),LicenseManager.moduleVsService.get("REPORTS").toArray(),8)
								.or(new Criteria(Column.getColumn("o365graphmodels","MODEL_TYPE"),new Object[]{4, 5, 6, 7},8)));
					}
					// c1 is reused here so the graph lookup applies the same account rule as the
					// graphModel fetch above.
					sq.setCriteria(ct.and(c1));
					DataObject tmp = CommonUtil.getPersistence().get(sq);

					if(!tmp.isEmpty())
					{
						Iterator iterator = tmp.getRows(refTable);
						// When several rows match, each overwrites gId and gType, so the last row
						// returned wins.
						while (iterator.hasNext())
						{
							Row row = (Row) iterator.next();
							gId = Long.parseLong(row.get(resCol).toString());
							// The graph model row comes from the account-filtered graphModel set
							// fetched earlier; if that set lacks the model, graphModelRow is null
							// and the exception ends the whole container build.
							Row graphModelRow = graphModel.getRow("O365GraphModels",new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"),row.get("GRAPH_MODEL_ID"),0));
							gType=Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
						}
					}
					Long cacheId = null;
					if(gId != -1)
					{
						Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache","O365_ACCOUNT_ID"),accId,0);
						criteria = criteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache","DASHBOARD_GRAPH_ID"),gId,0));
						// The cache row is read from the already fetched tmp set, so it is found
						// only if the cache join above matched this account and graph.
						Row cacheRow = tmp.getRow("O365DashboardGraphsVsCache", criteria);
						if(cacheRow != null)
						{
							cacheId = (Long) cacheRow.get("CACHE_ID");
						}
					}

					// Keys are written only once a graph id was found; with several dataset rows,
					// later matches overwrite earlier values in the same object.
					if(gId != -1L)
					{
						container.put("gId", gId);
						container.put("conId", ciid);
						container.put("priId", piid);
						container.put("width", width);
						container.put("comId", comId);
						container.put("modId", modId);
						container.put("accId", accId);
						container.put("refTable", refTable);
						container.put("dispName",rb.getString(dispName));
						container.put("qValue", qValue);
						container.put("qCol", qCol);
						container.put("resCol", resCol);
						container.put("callClass", callClass);
						container.put("gType", gType);
						if(cacheId != null)
						{
							container.put("cacheId",cacheId);
						}
					}
				}
			}
		} catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(),e);
		} finally
		{
			// Both connection and dataset are closed even when the query throws; the partly built
			// container is still returned.
			DBUtil.safeClose(connection, dataset);
		}
		return container;
	}

	public static JSONObject getGraph(JSONObject params,Long userId) throws Exception{

		try {
			if(params.has("gId")) {
				Long graphId = params.getLong("gId");
				Long accId = params.getLong("accId");
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
				HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
				HashSet<Long> delegatedReports = authObj.getDelegatedReports(accId);
				// The graph is generated once here and again at the final return if building the
				// report detail throws, since the catch falls through.
				return getGraph(params).put("reportData", DashboardHandler.getGraphModelReportDetail(null, authObj, delegatedReports, rb ,graphId));
			}
		}catch (Exception e){
			logger.log(Level.INFO, e.getMessage(),e);
		}
		// Also reached when gId is absent, returning the plain graph with no report data.
		return getGraph(params);
	}


	public static JSONObject getGraph(JSONObject params) throws Exception
	{
		JSONObject graph = new JSONObject();
		String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
		String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
		JSONObject accnt = Office365Handler.getAccountsCache(params.getLong("accId"));
		JSONObject dataModel = null;
		String eSTATUS = null;
		// A tenant whose LICENSE_STATUS is false skips data generation; the result carries only
		// the disabled status.
		if(accnt!=null && accnt.has("LICENSE_STATUS") && !accnt.optBoolean("LICENSE_STATUS"))
		{
			eSTATUS = "TENANT DISABLED";
		}
		else
		{
			dataModel = getDataModel(callClass, null, params);
			// Deprecated models are refused unless a report_id is passed. Embed requests get
			// eSTATUS at top level, others inside status.
			if (dataModel.optBoolean("IS_DEPRECATED") && !params.has("report_id"))
			{
				return params.optBoolean("isEmbedRequest") ? graph.put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.reports.deprecated")) : graph.put("status", new JSONObject().put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.reports.deprecated")));
			}
			if(params.optBoolean("isEmbedRequest")) {
				// For embeds, ERROR_MESSAGE keeps the resource key while eSTATUS holds its
				// localised text.
				String errorMessage = getEmbedPermissionError(params, dataModel.optLong("MODEL_TYPE"));
				if (errorMessage != null) {
					graph.put("ERROR_MESSAGE", errorMessage);
					return graph.put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString(errorMessage));

				}
			}
			if(dataModel.has("eSTATUS"))
			{
				eSTATUS = dataModel.optString("eSTATUS",null);
			}
			graph = generateGraph(genClass, dataModel);
			// An empty series is dropped only when there are at least two column arrays and the
			// first holds at most one entry; a single-column result is returned unchanged.
			if(graph.getJSONObject("data").has("columns") && graph.getJSONObject("data").getJSONArray("columns").length()>1 && graph.getJSONObject("data").getJSONArray("columns").getJSONArray(0).length()<=1)
			{
				graph.getJSONObject("data").put("columns",new JSONArray());
			}
		}
		if(eSTATUS!=null)
		{
			graph.put("status",new JSONObject().put("eSTATUS",eSTATUS));
		}

		return graph;
	}

	/**
	 * Returns a resource key naming the failure, or null when the embed is allowed.
	 */
	public static String getEmbedPermissionError(JSONObject params,Long graphModelType) throws Exception{
		String error = null;
		// Both export_id and embed_type are required; any embed_type other than WIDGET reads the
		// dashboard embed table.
		if(params.has("export_id") && params.has("embed_type")){
			Long exportId = params.getLong("export_id");
			String embedType = params.getString("embed_type");
			String tableName = embedType.equalsIgnoreCase("WIDGET")?"O365EmbedWidgetDetails":"O365EmbedDashboardDetails";
			DataObject exportedReport = CommonUtil.getPersistenceLite().get(tableName,new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),exportId,0));
			if(!exportedReport.isEmpty()){
				Row r = exportedReport.getFirstRow(tableName);
				Long userId = Long.parseLong(r.get("USER_ID").toString());
				Long accId = Long.parseLong(r.get("O365_ACCOUNT_ID").toString());

				// The export must belong to the same account as the request, otherwise it is a bad
				// request.
				if(accId.equals(params.getLong("accId"))) {
					String dashboardCategory = null;
					// Model types other than 1, 2, 4 and 6 leave the category null, which is
					// passed on as is. graphModelType is unboxed here, so a null value throws.
					if (graphModelType == 1L || graphModelType == 2L) {
						dashboardCategory = "MANAGEMENT_DASHBOARD";
					} else if (graphModelType == 4L) {
						dashboardCategory = "AUDIT_DASHBOARD";
					} else if (graphModelType == 6L) {
						dashboardCategory = "SECURITY_DASHBOARD";
					}

					if (!isEmbedDashboardCategoryDelegated(userId, accId, dashboardCategory)) {
						error = "o365.dashboard.error.not_delegated";
					}
				}
				else{
					error = "o365.common.text.bad_request";
				}
			}
			else{
				// No stored row for the export id is reported as an expired link.
				error = "o365.dashboard.error.expired_link";
			}

		}
		else{
			error = "o365.common.text.bad_request";
		}
		return error;
	}


}
