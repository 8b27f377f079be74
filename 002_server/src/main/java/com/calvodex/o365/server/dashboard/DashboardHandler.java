/*
 * Builds and maintains per-user Office 365 dashboards: layouts, tabs, graph containers, summary
 * tiles, shareable embed links and a database-backed cache of tile values. The setup path
 * (setupDefaultDashboard, getLayout, addDefaultTiles) copies template O365DashboardGraphs rows,
 * those with a null USER_ID, to the current user. addGraph writes the chain of layout, tab,
 * container, component and dashboard-graph rows that getTabs, getContainers and getContainer later
 * read back into JSON. Chart data comes from a provider and a generator loaded reflectively in
 * getGraph, while getDashboardStats computes tile counts and stores them through updateCache until
 * an invalidate method marks them stale. Many read paths log and swallow exceptions and return
 * empty or partial JSON, while the embed and graph-editing methods throw.
 */
package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import java.util.HashSet;
import javax.servlet.http.HttpServletRequest;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.TabHandler;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import org.apache.commons.lang3.tuple.Pair;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.json.JSONException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.o365.server.cache.DatabaseCache;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.o365.server.cache.Cache;
import com.calvodex.o365.server.cache.CacheUtil;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class DashboardHandler
{
	public static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Values compared against O365GraphModels.MODEL_TYPE. The switch helpers below map each value
     * to its layout group, ADSLayout name prefix and tab name; graph types are placed as
     * containers on tabs, tile types are rendered by getDashboardStats.
     */
    public static final int REPORTS_GRAPH_MODEL_TYPE = 1;
    public static final int REPORTS_SUMMARY_GRAPH_MODEL_TYPE = 2;
    public static final int REPORTS_TILE_MODEL_TYPE = 3;
    
    public static final int AUDIT_GRAPH_MODEL_TYPE      = 4;
    public static final int AUDIT_TILE_MODEL_TYPE       = 5;
    
    public static final int SECURITY_GRAPH_MODEL_TYPE  = 6;
    public static final int SECURITY_TILE_MODEL_TYPE    = 7;

    /**
     * Written as TILE_TYPE in getDashboardStats output and matching how many figures a tile
     * carries: blocked users, empty groups and disabled Exchange users carry one value; license,
     * password, mailbox audit and MFA tiles a two-element array; the service-health tile three
     * entries.
     */
    private static final Long SINGLE_DATA_TILE = 1L;
    private static final Long DOUBLE_DATA_TILE = 2L;
    private static final Long TRIPLE_DATA_TILE = 3L;
        
    /**
     * Compared with ADSLayoutGroup.LAYOUT_GROUP_NAME and passed around as layoutGroupName.
     * getSupportedGraphTypes and getSupportedTileTypes switch on these exact strings, so a caller
     * must use the same upper-case spelling.
     */
    private static final String MANAGEMENT_LAYOUT_GROUP_NAME = "MANAGEMENT";
    private static final String AUDITING_LAYOUT_GROUP_NAME   = "AUDITING";
    private static final String SECURITY_LAYOUT_GROUP_NAME   = "SECURITY";
    
    /**
     * Prefixes of ADSLayout.LAYOUT_NAME. addGraph finds a user's layout by a STARTS_WITH match on
     * the prefix and names a newly created one as prefix plus its id, e.g. "auditing_layout12";
     * the row named exactly by the prefix serves as the template.
     */
    private static final String MANAGEMENT_LAYOUT_NAME = "layout";
    private static final String AUDITING_LAYOUT_NAME   = "auditing_layout";
    private static final String SECURITY_LAYOUT_NAME   = "security_layout";

    /**
     * Stored as ADSLayoutTabs.TAB_NAME. The management group uses two tabs, one for report graphs
     * and one for summary graphs, while auditing and security each use one tab.
     */
    private static final String MANAGEMENT_TAB_1_NAME = "o365";
    private static final String MANAGEMENT_TAB_2_NAME = "o365Summary";

    private static final String AUDITING_TAB_NAME     = "o365Auditing";
    private static final String SECURITY_TAB_NAME     = "o365Security";
    
    /**
     * Values stored in O365EmbedWidgetDetails.WIDGET_TYPE that tell an embedded chart link, made
     * by exportGraph, from an embedded recent-alerts link, made by embedRecentAlerts, which looks
     * up an existing row of its type before creating one.
     */
    public static class O365WidgetType
	{
		public static final Long CHART = 0L;
		public static final Long RECENT_ALERTS = 1L;
	}

    /**
     * Graph model types shown in a layout group: MANAGEMENT gives [1, 2], AUDITING [4], SECURITY
     * [6]. Any other name, including a different case such as "management", returns null, and
     * callers that call toArray() on that result fail inside their own catch blocks. A null name
     * makes the string switch throw NullPointerException.
     */
    private static List<Integer> getSupportedGraphTypes ( String layoutGroupName )
    {
        List<Integer> modelTypes = new ArrayList<Integer>();
        
        switch ( layoutGroupName )
        {
            case MANAGEMENT_LAYOUT_GROUP_NAME  : 
                modelTypes.add ( REPORTS_GRAPH_MODEL_TYPE );
                modelTypes.add ( REPORTS_SUMMARY_GRAPH_MODEL_TYPE );
                break;
                
            case AUDITING_LAYOUT_GROUP_NAME    :
                modelTypes.add ( AUDIT_GRAPH_MODEL_TYPE );
                break;

            case SECURITY_LAYOUT_GROUP_NAME :
                modelTypes.add ( SECURITY_GRAPH_MODEL_TYPE );
                break;
                
            default :
                return null;
        }
        
        return modelTypes;
    }

    /**
     * Tile model types of a layout group: MANAGEMENT gives [3], AUDITING [5], SECURITY [7].
     * Unknown names return null and a null name throws, the same as getSupportedGraphTypes;
     * addDefaultTiles and getLayout call toArray() on the result.
     */
    private static List<Integer> getSupportedTileTypes ( String layoutGroupName )
    {
        List<Integer> modelTypes = new ArrayList<Integer>();
        
        switch ( layoutGroupName )
        {
            case MANAGEMENT_LAYOUT_GROUP_NAME  :
                modelTypes.add ( REPORTS_TILE_MODEL_TYPE );
                break;
                
            case AUDITING_LAYOUT_GROUP_NAME    :
                modelTypes.add ( AUDIT_TILE_MODEL_TYPE );
                break;
            
            case SECURITY_LAYOUT_GROUP_NAME   :
                modelTypes.add ( SECURITY_TILE_MODEL_TYPE );
                break;
                
            default :
                 return null;
        }
        
        return modelTypes;
    }

    /**
     * Tab holding a model type's graphs: types 1 and 3 map to "o365", 2 to "o365Summary", 4 and 5
     * to "o365Auditing", 6 and 7 to "o365Security"; any other value gives null. addGraph uses the
     * result both to look up the tab and to name a new one.
     */
    private static String getTabName ( int modelType ) 
    {
        String tabName = null;
        
        switch ( modelType )
        {
            case REPORTS_GRAPH_MODEL_TYPE :
            case REPORTS_TILE_MODEL_TYPE  :
                tabName = MANAGEMENT_TAB_1_NAME;
                break;

            case REPORTS_SUMMARY_GRAPH_MODEL_TYPE : 
                tabName = MANAGEMENT_TAB_2_NAME;
                break;

            case AUDIT_GRAPH_MODEL_TYPE :
            case AUDIT_TILE_MODEL_TYPE  :
                tabName = AUDITING_TAB_NAME;
                break;
                
            case SECURITY_GRAPH_MODEL_TYPE : 
            case SECURITY_TILE_MODEL_TYPE : 
                tabName = SECURITY_TAB_NAME;
				
            default:
                break;
        }
        
        return tabName;
    }
    
    /**
     * Layout group of a model type: 1, 2 and 3 map to MANAGEMENT, 4 and 5 to AUDITING, 6 and 7 to
     * SECURITY, anything else to null. getGraphWidgetDisplayList uses it to choose which
     * dashboard's existing graphs are excluded from the add list.
     */
    private static String getLayoutGroupName ( int modelType )
    {
        String layoutGroupName = null;
        
        switch ( modelType )
        {
            case REPORTS_GRAPH_MODEL_TYPE : 
            case REPORTS_SUMMARY_GRAPH_MODEL_TYPE : 
            case REPORTS_TILE_MODEL_TYPE :
                layoutGroupName = MANAGEMENT_LAYOUT_GROUP_NAME;
                break;
                
            case AUDIT_TILE_MODEL_TYPE :
            case AUDIT_GRAPH_MODEL_TYPE :
                layoutGroupName = AUDITING_LAYOUT_GROUP_NAME;
                break;
                
            case SECURITY_GRAPH_MODEL_TYPE : 
            case SECURITY_TILE_MODEL_TYPE : 
                layoutGroupName = SECURITY_LAYOUT_GROUP_NAME;
            default:
                break;
        }
        
        return layoutGroupName;
    }

    /**
     * ADSLayout name prefix used by addGraph. Graph types 1 and 2 resolve to "layout", audit types
     * 4 and 5 to "auditing_layout", security types 6 and 7 to "security_layout"; tile type 3 has
     * no case and, like unknown values, yields null.
     */
    private static String getlayoutName ( int modelType )
    {
        String layoutName = null;
        
        switch ( modelType )
        {
            case REPORTS_GRAPH_MODEL_TYPE : 
            case REPORTS_SUMMARY_GRAPH_MODEL_TYPE : 
                layoutName = MANAGEMENT_LAYOUT_NAME;
                break;

            case AUDIT_TILE_MODEL_TYPE :
            case AUDIT_GRAPH_MODEL_TYPE :
                layoutName = AUDITING_LAYOUT_NAME;
                break;
                
            case SECURITY_TILE_MODEL_TYPE :
            case SECURITY_GRAPH_MODEL_TYPE :
                layoutName = SECURITY_LAYOUT_NAME;
                break;
                
            default:
                break;
        }
        
        return layoutName;
    }
    
	/**
	 * Fallback layout group for callers that have not chosen one; it is always the management
	 * dashboard.
	 */
	public static String getDefaultLayoutGroupName()
	{
		return MANAGEMENT_LAYOUT_GROUP_NAME;
	}

	/**
	 * Fallback tab for callers, the first management tab "o365".
	 */
	public static String getDefaultTabName()
	{
		return MANAGEMENT_TAB_1_NAME;
	}
	
    /**
     * Gives the logged-in user a copy of the default graphs and tiles of a layout group, but only
     * when getLayout returns -1 for them. Template graphs are re-created one by one through
     * addGraph, which builds layout, tab, container and component rows as needed; tiles are copied
     * afterwards by addDefaultTiles. accId feeds the super-admin check and addGraph's account
     * filter, while the user always comes from the current credential. Any exception is logged at
     * INFO and swallowed, so a partial copy can remain.
     */
    public static void setupDefaultDashboard(Long accId,String layoutGroupName)
    {
        try
        {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();           
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long layoutId = getLayout(userId,layoutGroupName);
            // -1 means the group's first layout does not belong to this user or the lookup failed;
            // only then are defaults copied, so a user who already has a layout keeps it
            // untouched.
            if(layoutId == -1)
            {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
                
                selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs", "*"));
                selectQuery.addSelectColumn(Column.getColumn("O365GraphModels", "*"));

                // Template rows are those with a null USER_ID, limited to the group's graph model
                // types; for AUDITING the IN list is just [4]. getSupportedGraphTypes builds a
                // fresh list on every call, including the calls in the condition below.
                Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedGraphTypes(layoutGroupName).toArray(), QueryConstants.IN);
                
                // No delegation filter is needed for default admins, super admins of this account,
                // or groups whose graph types include neither report type, i.e. auditing and
                // security; the empty branch leaves the criteria as built.
                if ( authObject.isDefaultAdmin || authObject.isSuperAdmin(accId) || !(getSupportedGraphTypes(layoutGroupName).contains(REPORTS_GRAPH_MODEL_TYPE) || getSupportedGraphTypes(layoutGroupName).contains(REPORTS_SUMMARY_GRAPH_MODEL_TYPE)))
                {
                    
                }
                else
                {
                    // Restrict delegated technicians to graphs of the reports delegated to them
                    selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphmodelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
                    
                    // The inner join drops template graphs that have no report mapping at all, and
                    // the IN list holds the report ids returned by getDelegatedReports() for the
                    // technician.
                    c = c.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), (authObject.getDelegatedReports()).toArray(), QueryConstants.IN));
                }
                
                selectQuery.setCriteria(c);
                
                DataObject cols = CommonUtil.getPersistence().get(selectQuery);
                        
                if(!cols.isEmpty())
                {
                    // Walks the template graphs; for each one the matching O365GraphModels row
                    // supplies MODEL_TYPE, which addGraph needs to pick the layout prefix and to
                    // build its addable-graph list.
                    Iterator iterator = cols.getRows("O365DashboardGraphs");
                    while(iterator.hasNext())
                    {
                        Row row = (Row) iterator.next();
                        Row graphModelRow = cols.getRow("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), row.get("GRAPH_MODEL_ID"), QueryConstants.EQUAL));
                        
                        // addGraph returns -1 and writes nothing when the model is not in
                        // getGraphWidgetDisplayList for this user and account, e.g. a deprecated
                        // model or one already on the dashboard; the returned id is not used here.
                        // PERIOD, display name and WIDTH are copied from the template row.
                        addGraph((Long)row.get("GRAPH_MODEL_ID"), (Integer)row.get("PERIOD"), row.get("GRAPH_DISPLAY_NAME").toString(), (Long)row.get("WIDTH"), (Long)graphModelRow.get("MODEL_TYPE"), accId);
                    }
                }
                
                // Tiles are copied even when no template graph matched, so tile setup does not
                // depend on the graph copy.
                addDefaultTiles(userId,layoutGroupName);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Copies the template tiles of a layout group, O365DashboardGraphs rows with a null USER_ID
     * and a tile model type, to the user, keeping each template's PRIORITY. Nothing is copied
     * unless templates exist and the user has no tile of those types yet. The class-level lock
     * makes concurrent callers in this JVM run the check-then-insert one at a time, so the second
     * caller finds the first caller's rows. Failures are logged at INFO rather than thrown.
     */
    public static synchronized void addDefaultTiles(Long userId,String layoutGroupName) throws Exception
    {
        RelationalAPI relationalAPI = null;
        Connection connection       = null;
        DataSet ds                  = null;

        try
        {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            
            SelectQuery tileQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
            tileQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
            tileQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs", "*"));
			// Only MODEL_NAME is taken from the model table; the loop needs it to swap the
			// service-health tile for non-admin users.
			tileQuery.addSelectColumn(Column.getColumn("O365GraphModels", "MODEL_NAME"));

            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedTileTypes(layoutGroupName).toArray(), QueryConstants.IN);
            
            tileQuery.setCriteria(c);
            
            // The clone keeps the join and select columns but replaces the criteria with this
            // user's id, so the two queries differ only in whose rows they read.
            SelectQuery userQuery = (SelectQuery) tileQuery.clone();
            userQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedTileTypes(layoutGroupName).toArray(), QueryConstants.IN));
                        
            DataObject tiles = CommonUtil.getPersistence().get(tileQuery);
            DataObject userObj = CommonUtil.getPersistence().get(userQuery);
            HDTAuthObject authObj = HDTAuthHandler.getAuthObject();
            
            // A user who already owns even one tile of these types gets nothing new, which keeps
            // repeated calls from getLayout from duplicating tiles.
            if ( !tiles.isEmpty() && userObj.isEmpty() )
            {
                // The same template query is executed again through RelationalAPI so its rows can
                // be read as plain values while new rows are added to the tiles DataObject.
                ds = relationalAPI.executeQuery(tileQuery, connection);
				
                while(ds.next())
                {
                    // Each new row sets user, priority, model and name from the template;
                    // DASHBOARD_GRAPH_ID is not set here.
                    Row r = new Row("O365DashboardGraphs");
                    r.set("USER_ID", userId);
                    r.set("PRIORITY", ds.getValue("PRIORITY"));
					// In the management group, a user who is neither default admin nor super admin
					// receives the blocked-users tile in place of the service-health tile, at the
					// same priority. getTilesDisplayList treats the service-health tile specially
					// for such users as well.
					if( layoutGroupName.equalsIgnoreCase("MANAGEMENT") && !authObj.isDefaultAdmin && !authObj.isSuperAdmin && ds.getValue("MODEL_NAME") != null && "MONITOR_SERVICE_HEALTH_TILE".equalsIgnoreCase(ds.getValue("MODEL_NAME").toString()) )
					{
						// Looks up the BLOCKED_USERS_TILE model each time the service-health
						// template is met; its id becomes the row's model and its MODEL_NAME the
						// row's GRAPH_NAME, whereas unswapped rows copy the template's GRAPH_NAME.
						Row blockedUsersTile = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "MODEL_NAME"), "BLOCKED_USERS_TILE", QueryConstants.EQUAL)).getFirstRow("O365GraphModels");
						r.set("GRAPH_MODEL_ID", blockedUsersTile.get("GRAPH_MODEL_ID"));
						r.set("GRAPH_NAME", blockedUsersTile.get("MODEL_NAME"));
					}
					else
					{
						r.set("GRAPH_MODEL_ID", ds.getValue("GRAPH_MODEL_ID"));
						r.set("GRAPH_NAME", ds.getValue("GRAPH_NAME"));
					}
                    // The new rows join the fetched template rows in one DataObject, which is
                    // written back by the single update() after the loop.
                    tiles.addRow(r);
                }

                CommonUtil.getPersistence().update(tiles);
            }
        }
        catch(Exception e)
        {
            logger.info("Exception while adding Tiles ::::    " + e.getMessage());
        }
        finally
        {
            // Connection and dataset are released whether or not the copy succeeded.
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Resolves the layout group from the product categories the license supports and delegates to
     * the two-argument getLayout. When several ADSLayoutGroup rows match, only the first returned
     * row is used, so the result depends on row order. Returns -1 when no group matches or on
     * error.
     */
    public static long getLayout(long userId)
    {
        long layoutId = -1;

        try 
        {
            // The IN list comes from LicenseManager.getSupportedProductCategories(), so only
            // groups named like a licensed category, such as "MANAGEMENT", can match.
            DataObject o365Layout = CommonUtil.getPersistenceLite().get("ADSLayoutGroup",new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), (LicenseManager.getSupportedProductCategories()).toArray(), QueryConstants.IN));

            if(!o365Layout.isEmpty())
            {
                String layoutGroupName = (String) o365Layout.getFirstRow("ADSLayoutGroup").get("LAYOUT_GROUP_NAME");
                layoutId = getLayout(userId,layoutGroupName);
            }
        }
        catch ( Exception e )
        {
            logger.log ( Level.INFO, e.getMessage(), e );
        }

        return layoutId;
    }
    
    /**
     * Returns the user's own layout id for a group, or -1. Only the first entry returned by the
     * Layout helper is inspected, and its layout counts only if its USER_ID equals this user, so a
     * layout owned by someone else gives -1. As a side effect it seeds tiles through
     * addDefaultTiles whenever the user has no tile of the group's types, so even a read of the
     * layout can insert rows. Errors are logged and give -1.
     */
    public static long getLayout ( long userId, String layoutGroupName )
    {
        long layoutId = -1;

        try 
        {
            JSONObject priorityVslayoutTabs = new Layout().getLayoutNamesBasedOnGroup ( userId, layoutGroupName);
            
            if(priorityVslayoutTabs.length()>0)
            {
                // org.json does not keep key order, so the "first" entry is whichever key the
                // iterator yields first.
                String priority = priorityVslayoutTabs.keys().next();
                JSONObject layoutDetails = priorityVslayoutTabs.getJSONObject(priority);

                if(layoutDetails.getLong("USER_ID") == userId)
                {
                    layoutId = layoutDetails.getLong("LAYOUT_ID");
                }
            }
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));                    
            sq.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
            // Counts the user's tiles of the group's tile types; the left join brings in
            // MODEL_TYPE so the type filter can apply.
            sq.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedTileTypes(layoutGroupName).toArray(), QueryConstants.IN));
            
            int count = DBUtil.getQueryResultCount(sq);
            
            // Zero tiles triggers seeding; addDefaultTiles repeats its own emptiness check under
            // the class lock, so a racing second caller adds nothing.
            if(count <= 0)
            {
                addDefaultTiles(userId,layoutGroupName);
            }
        }
        catch ( Exception e )
        {
            logger.log ( Level.INFO, e.getMessage(), e );
        }

        return layoutId;
    }
    
    /**
     * Lists a layout's tabs as JSON objects with Id, Name and params, sorted by TAB_NAME
     * ascending. Params come from ADSLayoutTabsVsParams, read as an optional table so tabs without
     * params still appear with an empty params object. An unknown layout id such as -1 yields an
     * empty array, and an error returns the tabs gathered before it.
     */
    public static JSONArray getTabs(long layoutId)
    {
        JSONArray Tabs = new JSONArray();

        try
        {
            List<String> tables = new ArrayList<String>();
            List<String> optionalTables = new ArrayList<String>();
            tables.add("ADSLayoutTabs");
            tables.add("ADSLayoutTabsVsParams");
            optionalTables.add("ADSLayoutTabsVsParams");

            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            // One read fetches the tabs and all their params; the loop below splits the params per
            // tab in memory.
            DataObject cols = CommonUtil.getPersistence().get(tables, optionalTables, c);

            if(!cols.isEmpty())
            {
                // Sorting by name gives a stable order; in the management layout "o365" comes
                // before "o365Summary".
                cols.sortRows("ADSLayoutTabs", new SortColumn[] { new SortColumn(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), true) } );

                Iterator iterator = cols.getRows("ADSLayoutTabs");

                while(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();

                    long tabId = Long.parseLong(row.get("TAB_ID").toString());
                    String tabName = (String) row.get("TAB_NAME");

                    JSONObject tab = new JSONObject();
                    tab.put("Id", tabId);
                    tab.put("Name", tabName);

                    JSONObject params = new JSONObject();

                    // Filters the already fetched param rows to this tab without another database
                    // read.
                    Iterator pIte = cols.getRows("ADSLayoutTabsVsParams", new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabId, QueryConstants.EQUAL));

                    while(pIte.hasNext())
                    {
                        Row pRow = (Row)pIte.next();

                        String paramName = (String) pRow.get("PARAM_NAME");
                        String paramValue = (String) pRow.get("PARAM_VALUE");

                        if(paramName.equals("TIME_PERIOD"))
                        {
                            // The stored value is a number of days back from now
                            JSONObject timePeriod = new JSONObject();
                            // For a stored "30" the window starts 30 × 86,400,000 = 2,592,000,000
                            // ms before now and ends now. A non-numeric value throws
                            // NumberFormatException, which ends the listing and returns only the
                            // tabs added earlier. The two currentTimeMillis calls can differ by a
                            // few milliseconds.
                            timePeriod.put("START_TIME", (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Integer.valueOf(paramValue))));
                            timePeriod.put("END_TIME", (System.currentTimeMillis()));
                            params.put(paramName, timePeriod);
                        }
                        else
                        {
                            // Every other param is copied as its stored value.
                            params.put((String) pRow.get("PARAM_NAME"), pRow.get("PARAM_VALUE"));
                        }
                        
                    }
                    tab.put("params", params);                        
                    Tabs.put(tab);
                }
            }
        }
        catch ( Exception e )
        {
            logger.log ( Level.INFO, e.getMessage(), e );
        }

        return Tabs;
    }
    
    /**
     * Overloads that default the user and then the request to null; with no request the locale is
     * taken from the login session or from the user's saved setting.
     */
    public static JSONArray getContainers(long tabId, long accId)
    {
        return getContainers(tabId, accId, null);
    }
    
    public static JSONArray getContainers(long tabId, long accId, Long userId)
    {
        return getContainers(tabId, accId, userId, null);
    }
	/**
	 * Returns the container descriptors of one tab in PRIORITY_ID order from ADSTabVsContainer.
	 * Each container is built by getContainer with a resource bundle chosen once for the whole
	 * tab, and containers whose result is empty are left out, e.g. one with no user-owned graph or
	 * a graph of an unlicensed service. Errors are logged and return the containers built before
	 * them.
	 */
	public static JSONArray getContainers(long tabId,long accId,Long userId,HttpServletRequest request)
	{
		JSONArray Containers = new JSONArray();

		try
		{
			String locale = null;
			if(request!=null){
				// The request's "params" parameter, when present, is a JSON string, and a "locale"
				// key in it wins over every other locale source. Malformed JSON throws and the
				// method returns an empty array.
				JSONObject params = request.getParameter("params") == null?null:new JSONObject(request.getParameter("params"));
				locale = params == null? null : params.has("locale")?params.optString("locale",null):null;
			}
			// Bundle order: explicit locale first; then, with no logged-in credential such as an
			// anonymous embedded view, the given user's saved locale; otherwise the current
			// session's default bundle.
			ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) :
					(AuthUtil.getUserCredential() == null ? I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId,request)) : HDTAuthHandler.getDefaultADSResourceBundle());


			Criteria c=new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),tabId,QueryConstants.EQUAL);
			DataObject cols=CommonUtil.getPersistence().get("ADSTabVsContainer",c);

			if(!cols.isEmpty())
			{
				SortColumn display_priority = new SortColumn("ADSTabVsContainer", "PRIORITY_ID", true);
				// Ascending PRIORITY_ID; addGraph numbers priorities globally, so newly added
				// graphs sort last.
				cols.sortRows("ADSTabVsContainer", new SortColumn[]{display_priority});
				Iterator iterator = cols.getRows("ADSTabVsContainer");
				while(iterator.hasNext())
				{
					Row row=(Row) iterator.next();
					long cId = Long.parseLong(row.get("CONTAINER_ID").toString());
					// Every container runs its own queries on its own connection, so a tab with N
					// containers costs N separate lookups of several queries each.
					JSONObject Container = getContainer(cId,accId,rb);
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
		return getContainer(cId,accId,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	/**
	 * Builds the JSON descriptor of one container: layout, component and module fields plus the
	 * dashboard graph id (gId), its model type (gType) and, when one exists for this account, the
	 * cache id. Only components whose module table is O365DashboardGraphs are resolved, and the
	 * object stays empty unless a user-owned dashboard graph matches the component's name; callers
	 * treat an empty object as nothing to show. Errors are logged and return what was built.
	 */
	public static JSONObject getContainer(long cId,long accId,ADSResourceBundle rb)
	{
		JSONObject container = new JSONObject();
		Connection connection = null;
		DataSet dataset       = null;
		try
		{
			Table table = Table.getTable("ADSLayoutContainers");
			SelectQuery query=(SelectQuery)new SelectQueryImpl(table);

			// The inner joins to ADSTabVsContainer and ADSContainerVsComponent mean a container
			// not placed on a tab or without a component yields no rows and so an empty object.
			Join join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSTabVsContainer"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"},Join.INNER_JOIN);

			query.addJoin(join);

			join=new Join(Table.getTable("ADSLayoutContainers"),Table.getTable("ADSContainerVsComponent"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"},Join.INNER_JOIN);

			query.addJoin(join);

			// The last two joins reach the component's module mapping and the module row holding
			// the provider and generator class names.
			join=new Join(Table.getTable("ADSContainerVsComponent"),Table.getTable("ADSModuleVsComponent"), new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"},2);

			query.addJoin(join);

			join=new Join(Table.getTable("ADSModuleVsComponent"),Table.getTable("ADSLayoutModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"},2);

			query.addJoin(join);

			Criteria c=new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),cId,QueryConstants.EQUAL);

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

			// Loads every graph model usable for this account, with its MODEL_TYPE, as an
			// in-memory lookup for the loop below.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("O365GraphModels"));
			sql.addJoin(new Join("O365GraphModels","O365GraphModelsVsReports",new String[]{"GRAPH_MODEL_ID"},new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
			sql.addJoin(new Join("O365GraphModelsVsReports","O365ReportCustomParams",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

			Criteria valueCrit = new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
			valueCrit = DBUtil.orCriteria(valueCrit, new Criteria(Column.getColumn("O365ReportCustomParams", "CMDLET_PARAM_VALUE"), null, QueryConstants.NOT_EQUAL));
			Criteria c1 = new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL).and(valueCrit);
			// A model is kept when this account has a custom param with a filter or cmdlet value,
			// or when the left joins leave O365_ACCOUNT_ID null, i.e. its report has no custom
			// param row at all.
			c1=c1.or(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL);
			sql.setCriteria(c1);
			sql.addSelectColumn(Column.getColumn("O365GraphModels", "*"));

			DataObject graphModel = CommonUtil.getPersistence().get(sql);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// The container query runs through RelationalAPI and yields one row per component of
			// the container.
			dataset    = relationalAPI.executeQuery(query, connection);
			while (dataset.next())
			{
				// These casts need Long values; a null column throws NullPointerException and
				// another number type ClassCastException, ending in the catch.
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
				// Only components backed by O365DashboardGraphs carry a graph; any other module
				// table leaves the container empty.
				if(refTable.equalsIgnoreCase("o365dashboardgraphs")) {

					// The component's CRITERIA_COLUMN must equal its COMPONENT_NAME. addGraph sets
					// GRAPH_NAME and COMPONENT_NAME to the same dashboard graph id as text, so
					// component "57" finds the graph whose GRAPH_NAME is "57"; template rows with
					// a null USER_ID are excluded.
					Criteria ct = new Criteria(Column.getColumn(refTable, qCol), qValue, QueryConstants.EQUAL);
					ct = ct.and(new Criteria(Column.getColumn(refTable, "USER_ID"),null,QueryConstants.NOT_EQUAL));

					SelectQuery sq = new SelectQueryImpl(Table.getTable(refTable));

					if(refTable.equalsIgnoreCase("o365dashboardgraphs")) {
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("o365graphmodels"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
						sq.addJoin(new Join(Table.getTable(refTable), Table.getTable("O365DashboardGraphsVsCache"), new String[]{"DASHBOARD_GRAPH_ID"}, new String[]{"DASHBOARD_GRAPH_ID"}, Join.LEFT_JOIN));

						sq.addJoin(new Join("o365graphmodels","O365GraphModelsVsReports",new String[]{"GRAPH_MODEL_ID"},new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
						sq.addJoin(new Join("O365GraphModelsVsReports","O365ReportCustomParams",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

						sq.addJoin(new Join("O365GraphModelsVsReports","O365Reports",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
					}
					// Selecting every column of all joined tables lets the loop read the graph row
					// and the later cache lookup read O365DashboardGraphsVsCache rows from the
					// same DataObject.
					sq.addSelectColumn(Column.getColumn(null,"*"));

					// Under a UI-restricted license whose REPORTS module lacks "ALL", only graphs
					// whose report belongs to a licensed service, or whose model type is 4 to 7
					// (the audit and security constants above), survive.
					if(LicenseManager.getInstance().uiRestricted && LicenseManager.moduleVsService.containsKey("REPORTS") && !LicenseManager.moduleVsService.get("REPORTS").contains("ALL")){
						ct =   ct.and(new Criteria(Column.getColumn("O365Reports","O365_SERVICE"),LicenseManager.moduleVsService.get("REPORTS").toArray(),8)
								.or(new Criteria(Column.getColumn("o365graphmodels","MODEL_TYPE"),new Object[]{4, 5, 6, 7},8)));
					}
					// c1 adds the same per-account custom-param rule used for the graph model
					// lookup.
					sq.setCriteria(ct.and(c1));
					DataObject tmp = CommonUtil.getPersistence().get(sq);

					if(!tmp.isEmpty())
					{
						// gId comes from the component's REQUIRED_COLUMN, DASHBOARD_GRAPH_ID for
						// graphs created by addGraph; when several rows match, the last one read
						// sets both gId and gType.
						Iterator iterator = tmp.getRows(refTable);
						while (iterator.hasNext())
						{
							Row row = (Row) iterator.next();
							gId = Long.parseLong(row.get(resCol).toString());
							Row graphModelRow = graphModel.getRow("O365GraphModels",new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"),row.get("GRAPH_MODEL_ID"),QueryConstants.EQUAL));
							gType=Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
						}
					}
					Long cacheId = null;
					if(gId != -1)
					{
						// Finds this account's cache link among the fetched rows; the left join
						// means a graph without a cache simply has no row here.
						Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphsVsCache","O365_ACCOUNT_ID"),accId,QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache","DASHBOARD_GRAPH_ID"),gId,QueryConstants.EQUAL));
						Row cacheRow = tmp.getRow("O365DashboardGraphsVsCache", criteria);
						if(cacheRow != null)
						{
							cacheId = (Long) cacheRow.get("CACHE_ID");
						}
					}

					// Only a resolved graph fills the container; otherwise the caller receives an
					// empty object and skips it.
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
						// COMPONENT_DISPLAY_NAME is a resource key translated with the caller's
						// bundle.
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
			DBUtil.safeClose(connection, dataset);
		}
		return container;
	}

	/**
	 * When params carry a dashboard graph id (gId), adds a reportData list of the graph's reports,
	 * filtered by the user's delegation for accId, to the plain getGraph result. The reports are
	 * found by dashboard graph id, so getGraphModelReportDetail is called with a null model id.
	 * Any error on that path, including one thrown by getGraph itself, is logged and
	 * getGraph(params) is called again without the list.
	 */
	public static JSONObject getGraph(JSONObject params,Long userId) throws Exception{

		try {
			if(params.has("gId")) {
				Long graphId = params.getLong("gId");
				Long accId = params.getLong("accId");
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
				HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
				HashSet<Long> delegatedReports = authObj.getDelegatedReports(accId);
				// getGraph can return an object holding only a status; reportData is added to
				// whatever it returns.
				return getGraph(params).put("reportData", DashboardHandler.getGraphModelReportDetail(null, authObj, delegatedReports, rb ,graphId));
			}
		}catch (Exception e){
			logger.log(Level.INFO, e.getMessage(),e);
		}
		return getGraph(params);
	}


	/**
	 * Produces chart JSON for one graph request in two reflective steps: GraphDataProvider builds
	 * a data model from params, then GraphGenerator turns it into chart data. A tenant whose
	 * cached LICENSE_STATUS is false skips both steps and only gets the status "TENANT DISABLED".
	 * Deprecated models without an explicit report_id, and embed requests that fail the permission
	 * check, return early with a translated message.
	 */
	public static JSONObject getGraph(JSONObject params) throws Exception
	{
		JSONObject graph = new JSONObject();
		String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
		String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
		JSONObject accnt = Office365Handler.getAccountsCache(params.getLong("accId"));
		JSONObject dataModel = null;
		String eSTATUS = null;
		// Only a present and false LICENSE_STATUS blocks; a null account cache or a missing flag
		// proceeds normally.
		if(accnt!=null && accnt.has("LICENSE_STATUS") && !accnt.optBoolean("LICENSE_STATUS"))
		{
			eSTATUS = "TENANT DISABLED";
		}
		else
		{
			dataModel = getDataModel(callClass, null, params);
			if (dataModel.optBoolean("IS_DEPRECATED") && !params.has("report_id"))
			{
				// Embed requests get eSTATUS at the top level, other callers inside a status
				// object.
				return params.optBoolean("isEmbedRequest") ? graph.put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.reports.deprecated")) : graph.put("status", new JSONObject().put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.reports.deprecated")));
			}
			if(params.optBoolean("isEmbedRequest")) {
				// MODEL_TYPE falls back to 0 when absent. The error key is returned both raw as
				// ERROR_MESSAGE and translated as eSTATUS.
				String errorMessage = getEmbedPermissionError(params, dataModel.optLong("MODEL_TYPE"));
				if (errorMessage != null) {
					graph.put("ERROR_MESSAGE", errorMessage);
					return graph.put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString(errorMessage));

				}
			}
			// A status reported by the data model does not stop generation; it is attached to the
			// result at the end.
			if(dataModel.has("eSTATUS"))
			{
				eSTATUS = dataModel.optString("eSTATUS",null);
			}
			graph = generateGraph(genClass, dataModel);
			// When there is more than one column series but the first has at most one element, all
			// columns are cleared: e.g. [["x"], ["a", 3]] becomes [].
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
	 * Returns an i18n error key, or null when an embedded graph may be shown. The export id is
	 * looked up in the widget or dashboard embed table chosen by embed_type. A missing row, e.g.
	 * after the link was regenerated, gives expired_link; missing params or a different account
	 * give bad_request; otherwise the link owner must still be allowed to embed the dashboard
	 * category derived from the model type.
	 */
	public static String getEmbedPermissionError(JSONObject params,Long graphModelType) throws Exception{
		String error = null;
		if(params.has("export_id") && params.has("embed_type")){
			Long exportId = params.getLong("export_id");
			String embedType = params.getString("embed_type");
			// Any embed_type other than WIDGET, compared case-insensitively, is treated as a
			// dashboard link.
			String tableName = embedType.equalsIgnoreCase("WIDGET")?"O365EmbedWidgetDetails":"O365EmbedDashboardDetails";
			DataObject exportedReport = CommonUtil.getPersistenceLite().get(tableName,new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),exportId,QueryConstants.EQUAL));
			if(!exportedReport.isEmpty()){
				Row r = exportedReport.getFirstRow(tableName);
				Long userId = Long.parseLong(r.get("USER_ID").toString());
				Long accId = Long.parseLong(r.get("O365_ACCOUNT_ID").toString());

				// The account stored with the link must equal the requested accId, so a link
				// cannot be replayed against another tenant id.
				if(accId.equals(params.getLong("accId"))) {
					String dashboardCategory = null;
					// The Long model type is unboxed for these comparisons. Tile types such as 3,
					// 5 or 7 leave the category null, and the check below can still pass for a
					// default admin or a user with EMBED_DASHBOARD on this exact account.
					if (graphModelType == REPORTS_GRAPH_MODEL_TYPE || graphModelType == REPORTS_SUMMARY_GRAPH_MODEL_TYPE) {
						dashboardCategory = "MANAGEMENT_DASHBOARD";
					} else if (graphModelType == AUDIT_GRAPH_MODEL_TYPE) {
						dashboardCategory = "AUDIT_DASHBOARD";
					} else if (graphModelType == SECURITY_GRAPH_MODEL_TYPE) {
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
				error = "o365.dashboard.error.expired_link";
			}

		}
		else{
			error = "o365.common.text.bad_request";
		}
		return error;
	}

	
	
	/**
	 * True only for an enabled user who is default admin, or who has the EMBED_DASHBOARD menu on
	 * this account, or who has it under the wildcard key -1 and also has the category tab for this
	 * account or for -1. Example: EMBED_DASHBOARD under -1 and AUDIT_DASHBOARD tabs for accounts
	 * {12} passes for account 12 and fails for account 15.
	 */
	public static boolean isEmbedDashboardCategoryDelegated(Long userId,Long accId,String dashboardCategory) {   // No I18N
    	
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
    	return UserHandler.isUserEnabled(userId) && (RoleHandler.isDefaultAdmin(userId) || (authObject.accountVsMenus.containsKey(accId) && authObject.accountVsMenus.get(accId).contains("EMBED_DASHBOARD")) || (authObject.accountVsMenus.containsKey(-1l) && authObject.accountVsMenus.get(-1L).contains("EMBED_DASHBOARD") && authObject.accountVsTabs.containsKey(dashboardCategory) && (authObject.accountVsTabs.get(dashboardCategory).contains(accId) || authObject.accountVsTabs.get(dashboardCategory).contains(-1l))));
    }
	
	/**
	 * Case-insensitive map from a category name to its dashboard key, e.g. "auditing" gives
	 * "AUDIT_DASHBOARD"; unknown names give null and a null name throws NullPointerException.
	 */
	public static String getDashboardCategory(String categoryName)
    {
        return categoryName.equalsIgnoreCase("MANAGEMENT") ? "MANAGEMENT_DASHBOARD" : categoryName.equalsIgnoreCase("AUDITING") ? "AUDIT_DASHBOARD" : categoryName.equalsIgnoreCase("SECURITY") ? "SECURITY_DASHBOARD" : null;
	}
	
	/**
	 * Returns the embed id and refresh period for one user, account and product category, creating
	 * the O365EmbedDashboardDetails row on first use so repeated calls hand back the same id. A
	 * new row reports a refresh period of 120 without writing it to the row; an existing row
	 * reports its stored REFRESH_INTERVAL.
	 */
	public static JSONObject exportDashboard(Long userId, Long accId, Long categoryId, Long refresh_period) throws Exception // No I18N
	{
	    JSONObject exportDetails = new JSONObject();

	    Criteria c = new Criteria(Column.getColumn("O365EmbedDashboardDetails", "USER_ID"), userId, QueryConstants.EQUAL); // No I18N
	    c = c.and(new Criteria(Column.getColumn("O365EmbedDashboardDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL)); // No I18N
	    c = c.and(new Criteria(Column.getColumn("O365EmbedDashboardDetails", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)); // No I18N
	    DataObject obj = CommonUtil.getPersistenceLite().get("O365EmbedDashboardDetails", c); // No I18N
	    Long uId;
	    if (obj.isEmpty())
		{
		    // This id is what getExportedDashboard and getEmbedPermissionError later look up by
		    // UNIQUE_ID.
		    uId = com.calvodex.o365.server.util.CommonUtil.generateUniqueLong();
		    Row r = new Row("O365EmbedDashboardDetails"); // No I18N
		    r.set("UNIQUE_ID", uId); // No I18N
		    r.set("USER_ID", userId); // No I18N
		    r.set("O365_ACCOUNT_ID", accId); // No I18N
		    r.set("CATEGORY_ID", categoryId); // No I18N
		    obj.addRow(r);
		    CommonUtil.getPersistenceLite().update(obj);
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

	/**
	 * Same get-or-create pattern for one dashboard graph, keyed by user, account and
	 * DASHBOARD_GRAPH_ID; a created row is marked WIDGET_TYPE CHART and reports a refresh period
	 * of 120.
	 */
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

	/**
	 * Get-or-create for the recent-alerts widget, keyed by user, account and WIDGET_TYPE
	 * RECENT_ALERTS, with no dashboard graph id stored; a new row reports a refresh period of 120.
	 */
	public static JSONObject embedRecentAlerts(Long userId, long accId, long refresh_period) throws Exception // No I18N
	{

		JSONObject exportDetails = new JSONObject();
		Long uId = -1L; // No I18N
		Criteria c = new Criteria(Column.getColumn("O365EmbedWidgetDetails", "USER_ID"), userId, QueryConstants.EQUAL); // No I18N
		c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL)); // No I18N
		c = c.and(new Criteria(Column.getColumn("O365EmbedWidgetDetails", "WIDGET_TYPE"), O365WidgetType.RECENT_ALERTS, QueryConstants.EQUAL)); // No I18N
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

	/**
	 * Stores a new refresh interval on a dashboard embed row, only for its owner and only while
	 * the owner's allowed dashboards still include the row's product category; otherwise it
	 * throws. An unknown export id does nothing. The category name comes from O365ProductCategory,
	 * read in the same call as an optional table.
	 */
	public static void updateEmbedDashboardRefreshPeriod(Long loginId, Long export_id, Long refresh_period) throws Exception // No I18N
	{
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
			
			if(!userId.equals(loginId) || (!TabHandler.getAllowedDashboards(userId).contains(categoryName)))
			{
				throw new Exception("00000008"); // No I18N
				
			}	
			row.set("REFRESH_INTERVAL", refresh_period);// No I18N
			obj.updateRow(row);
			CommonUtil.getPersistenceLite().update(obj);
		}
	}
	
	/**
	 * Same owner check for a widget embed, without a category check; an unknown export id is
	 * ignored.
	 */
	public static void updateEmbedWidgetRefreshPeriod(Long loginId, Long export_id, Long refresh_period) throws Exception // No I18N
	{
		DataObject exportedReport = CommonUtil.getPersistenceLite().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL)); // No I18N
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
	
	
	/**
	 * Replaces a dashboard embed row's UNIQUE_ID with a fresh value, so the old id no longer
	 * resolves in getExportedDashboard or getEmbedPermissionError. Owner and category rules match
	 * updateEmbedDashboardRefreshPeriod. Returns the new id and the stored refresh interval, or an
	 * empty object when the export id is unknown; the new id is generated before the lookup either
	 * way.
	 */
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
			
			if(!userId.equals(loginId) || (!TabHandler.getAllowedDashboards(userId).contains(categoryName)))
			{
				throw new Exception("00000008"); // No I18N
				
			}	
			// The identifying column is changed in place, so REFRESH_INTERVAL and the other fields
			// carry over to the new link.
			row.set("UNIQUE_ID", uId);// No I18N
			obj.updateRow(row);
			CommonUtil.getPersistenceLite().update(obj);
			exportDetails.put("refresh_period", row.get("REFRESH_INTERVAL")); // No I18N
			exportDetails.put("unique_id", uId); // No I18N
		}
				
		return exportDetails;
	}
	
	
	/**
	 * Widget counterpart of regenerateEmbedDashboardLink; a non-owner gets an eSTATUS key in the
	 * returned JSON instead of an exception, and an unknown id gives an empty object.
	 */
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
	 * Resolves a dashboard embed id into what an embedded page needs: account, owner, refresh
	 * interval, admin flag, owner locale, JS resource bundle name and product category. A tenant
	 * whose LICENSE_STATUS is false gives an empty object; lost embed rights give eSTATUS
	 * not_delegated; an unknown id gives invalid_link.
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
			
			// A disabled tenant yields an empty object with no eSTATUS, unlike the other failure
			// cases.
			if(!Office365Handler.getAccountsCache(accountId).optBoolean("LICENSE_STATUS")) // No I18N
			{
					return dashboard;
			}
			String categoryName = categoryRow.get("CATEGORY_NAME").toString(); // No I18N
			// E.g. category "SECURITY" becomes "SECURITY_DASHBOARD" for the delegation check.
			String dashboardCategory = getDashboardCategory(categoryName);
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
	 * Resolves a widget embed id into account, dashboard graph id, owner, refresh interval, owner
	 * locale, JS resource bundle name and a translated title. The title is found by following the
	 * graph's GRAPH_NAME to the ADSModuleVsComponent row with that COMPONENT_NAME, the pairing
	 * addGraph creates; when either row is missing the title is absent. An unknown id gives
	 * eSTATUS invalid_link.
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
			// toString on a null REFRESH_INTERVAL throws, so this path requires the column to hold
			// a value.
			gcontainer.put("refresh_interval", Long.parseLong(row.get("REFRESH_INTERVAL").toString())); // No I18N
			Locale locale = PersonalizeHandler.getLocaleForUser(Long.parseLong(row.get("USER_ID").toString()),request);
			gcontainer.put("LOCALE", locale);
			gcontainer.put("BASE_NAME", CommonUtil.getProductParamValue(CommonUtil.getProductId()).optString("JS_RESOURCE_BUNDLE_NAME", null));

			// With no logged-in credential and a request present, such as an anonymous embed view,
			// the owner's locale bundle replaces the one passed in.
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

	public static JSONObject getDataModel(String callClass, HttpServletRequest request, JSONObject q) throws Exception // No I18N
	{

		// Loads callClass by name, creates it through its public no-argument constructor and
		// invokes its public getDataModel(HttpServletRequest, JSONObject). A new instance is made
		// for every call. An exception thrown by the target method arrives wrapped in
		// InvocationTargetException.
		Class<?> clazz = Class.forName(callClass);

		// Creating a new instance of this class
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();

		// calling the method with args
		Method method = clazz.getMethod("getDataModel", HttpServletRequest.class, JSONObject.class); // No I18N
		return (JSONObject) method.invoke(object, request, q);
	}

	public static JSONObject generateGraph(String callClass, JSONObject dataModel) throws Exception // No I18N
	{

		// Same reflective pattern for the generator's generate(JSONObject, ADSResourceBundle[]);
		// the bundle array is passed as null.
		Class<?> clazz = Class.forName(callClass);

		// Creating a new instance of this class
		Constructor<?> ctor = clazz.getConstructor();
		Object object = ctor.newInstance();

		// calling the method with args
		Class[] parmsType =
		{ JSONObject.class, ADSResourceBundle[].class };
		ADSResourceBundle[] rb = null;
		Object[] args =
		{ dataModel, rb };
		Method method = clazz.getMethod("generate", parmsType); // No I18N
		return (JSONObject) method.invoke(object, args);

	}

    public static JSONArray getRHS(long layoutId, HttpServletRequest request) {
        return getRHS(layoutId, request, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the right-hand-side panels of a layout. For each ADSLayoutRHS row, in the order the
     * query returns, it calls that module's data provider with the container id and the request,
     * then wraps the model with priority, module id, translated name, provider class and icon
     * style. Inner joins drop entries without a container, component, module or container type. An
     * error returns the panels built so far.
     */
    public static JSONArray getRHS(long layoutId, HttpServletRequest request, ADSResourceBundle rb) {
        final JSONArray RHS = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        try {
            final Table table = Table.getTable("ADSLayoutRHS");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("ADSLayoutRHS"), Table.getTable("ADSLayoutContainers"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSContainerVsComponent"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSLayoutModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSModuleVsComponent"), new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutRHS"), Table.getTable("ADSContainerVsType"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            final Criteria c = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "PRIORITY_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsType", "ICON_STYLE"));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
                final JSONObject container = new JSONObject();
                long piid = 0L;
                long modId = 0L;
                String dispName = null;
                String callClass = null;
                String icon = null;
                long cId = -1L;
                JSONObject q = new JSONObject();
                piid = (long) dataset.getValue("PRIORITY_ID");
                modId = (long) dataset.getValue("MODULE_ID");
                dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
                callClass = (String) dataset.getValue("DATA_PROVIDER_CLASS");
                icon = (String) dataset.getValue("ICON_STYLE");
                cId = (long) dataset.getValue("CONTAINER_ID");
                q = new JSONObject();
                q.put("containerId", cId);
                // The request is both stored under REQUEST in the params JSON and passed as the
                // provider's first argument.
                q.put("REQUEST", request);
                JSONObject dataModel = getDataModel(callClass, request, q);
                container.put("cId", cId);
                container.put("dataModel", dataModel);
                container.put("pId", piid);
                container.put("mId", modId);
                container.put("dispName", rb.getString(dispName));
                container.put("callClass", callClass);
                container.put("icon", icon);
                RHS.put(container);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return RHS;
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
        return RHS;
    }

    /**
     * Adds a graph of model gId to the current user's dashboard and returns the new
     * DASHBOARD_GRAPH_ID, or -1 when the model is not in the user's addable list. It finds or
     * creates the user's layout and the model type's tab, then writes a container, its tab
     * placement, the dashboard graph, a component and the container-component link, each in a
     * separate write. New ids are each table's maximum plus one from a full-table read, and the
     * class-level lock serialises this within the JVM.
     */
    public static synchronized long addGraph(final Long gId, final Integer pd, final String name, final Long width, Long modelType, Long accId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("MODEL_TYPE", modelType);
        params.put("O365_ACCOUNT_ID", accId);
        // The addable list leaves out deprecated models, models already on that dashboard and, for
        // non-super-admins, exempted saved-report models; delegated technicians see report graphs
        // of delegated reports only.
        final JSONArray addableGraphModels = getGraphWidgetDisplayList(AuthUtil.getUserCredential().getUserId(), params);
        boolean addable = false;
        for (int i = 0; i < addableGraphModels.length(); ++i) {
            // gId is a Long and getLong returns a long, so this compares by value after unboxing.
            if (gId == addableGraphModels.getJSONObject(i).getLong("SERVER_VALUE")) {
                addable = true;
            }
        }
        if (!addable) {
            return -1L;
        }
        final Long userId = AuthUtil.getUserCredential().getUserId();
        Long layoutId = -1L;
        Criteria crit = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
        // Looks for the user's own layout whose name starts with the model type's prefix, e.g.
        // "auditing_layout" matches "auditing_layout12".
        crit = crit.and(Column.getColumn("ADSLayout", "LAYOUT_NAME"), getlayoutName(modelType.intValue()), QueryConstants.STARTS_WITH);
        DataObject ini = CommonUtil.getPersistence(new boolean[0]).get("ADSLayout", crit);
        if (!ini.isEmpty()) {
            final Row row = ini.getFirstRow("ADSLayout");
            layoutId = (Long) row.get("LAYOUT_ID");
        } else {
            // No layout yet: all ADSLayout rows are read to find the highest id. layoutId starts
            // at -1, so an empty table gives new id 0.
            ini = CommonUtil.getPersistence(new boolean[0]).get("ADSLayout", (Criteria) null);
            if (!ini.isEmpty()) {
                final Iterator iterator = ini.getRows("ADSLayout");
                while (iterator.hasNext()) {
                    final Row tmp = (Row) iterator.next();
                    if (layoutId < Long.parseLong(tmp.get("LAYOUT_ID").toString())) {
                        layoutId = Long.parseLong(tmp.get("LAYOUT_ID").toString());
                    }
                }
            }
            layoutId = layoutId + 1L;
            // The template row named exactly by the prefix, e.g. "layout", supplies PRIORITY_ID
            // and LAYOUT_GROUP_ID. With a current maximum of 11 the copy becomes id 12 named
            // "layout12".
            final Row oldRow = ini.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), getlayoutName(modelType.intValue()), QueryConstants.EQUAL));
            final Row row = new Row("ADSLayout");
            row.set("LAYOUT_ID", layoutId);
            row.set("USER_ID", userId);
            row.set("PRIORITY_ID", oldRow.get("PRIORITY_ID"));
            row.set("LAYOUT_GROUP_ID", oldRow.get("LAYOUT_GROUP_ID"));
            row.set("LAYOUT_NAME", getlayoutName(modelType.intValue()) + layoutId);
            ini.addRow(row);
            CommonUtil.getPersistenceLite().update(ini);
        }
        // The model's own MODEL_TYPE picks the tab, so a summary model (type 2) goes to the
        // "o365Summary" tab of the same "layout" layout as a type 1 graph.
        Row graphModelRow = CommonUtil.getPersistence(new boolean[0]).get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), gId, QueryConstants.EQUAL)).getRow("O365GraphModels");
        Long graphModelType = Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
        Object tabId = -1L;
        ini = CommonUtil.getPersistence(new boolean[0]).get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL).and(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), getTabName(graphModelType.intValue()), QueryConstants.EQUAL));
        if (!ini.isEmpty()) {
            final Row row = ini.getFirstRow("ADSLayoutTabs");
            tabId = (Long) row.get("TAB_ID");
        } else {
            // No tab yet: the tab row, its params copied from the default admin's tab of the same
            // name and its ADSLayoutLHS entry at priority 1 are added together in one write.
            DataObject newDO = new WritableDataObject();
            Row row = new Row("ADSLayoutTabs");
            row.set("LAYOUT_ID", layoutId);
            row.set("TAB_NAME", getTabName(graphModelType.intValue()));
            newDO.addRow(row);
            // TAB_ID is read back from the new, still unsaved row and used as the key in the param
            // and LHS rows written with it.
            tabId = row.get("TAB_ID");
            List<String> tables = new ArrayList<String>();
            tables.add("ADSLayout");
            tables.add("ADSLayoutTabs");
            tables.add("ADSLayoutTabsVsParams");
            // Params such as TIME_PERIOD come from the default admin's tab of the same name, so a
            // new tab starts with the same settings.
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), getTabName(graphModelType.intValue()), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"),  RoleHandler.getDefaultAdminUserId(), QueryConstants.EQUAL));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get((List) tables, c);
            final Iterator<Row> paramRows = obj.getRows("ADSLayoutTabsVsParams");
            while (paramRows.hasNext()) {
                final Row paramRow = paramRows.next();
                final Row newParamRow = new Row("ADSLayoutTabsVsParams");
                newParamRow.set("TAB_ID", tabId);
                newParamRow.set("PARAM_NAME", paramRow.get("PARAM_NAME"));
                newParamRow.set("PARAM_VALUE", paramRow.get("PARAM_VALUE"));
                newDO.addRow(newParamRow);
            }
            row = new Row("ADSLayoutLHS");
            row.set("LAYOUT_ID", layoutId);
            row.set("TAB_ID", tabId);
            row.set("PRIORITY_ID", 1L);
            newDO.addRow(row);
            CommonUtil.getPersistenceLite().add(newDO);
        }
        // Next container id is the maximum over all layouts plus one, e.g. existing ids up to 40
        // give 41, and an empty table gives 0.
        DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("ADSLayoutContainers", (Criteria) null);
        Long cId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("ADSLayoutContainers");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (cId < Long.parseLong(tmp.get("CONTAINER_ID").toString())) {
                    cId = Long.parseLong(tmp.get("CONTAINER_ID").toString());
                }
            }
        }
        cId = cId + 1L;
        Row r = new Row("ADSLayoutContainers");
        r.set("LAYOUT_ID", layoutId);
        r.set("CONTAINER_ID", cId);
        // Every container made here is named "report"; WIDTH comes from the caller.
        r.set("CONTAINER_NAME", "report");
        r.set("WIDTH", width);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        // PRIORITY_ID is numbered across all tabs, not per tab, so a new container sorts after
        // every existing one in getContainers.
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSTabVsContainer", (Criteria) null);
        Long pId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("ADSTabVsContainer");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (pId < Long.parseLong(tmp.get("PRIORITY_ID").toString())) {
                    pId = Long.parseLong(tmp.get("PRIORITY_ID").toString());
                }
            }
        }
        pId = pId + 1L;
        r = new Row("ADSTabVsContainer");
        r.set("TAB_ID", tabId);
        r.set("CONTAINER_ID", cId);
        r.set("PRIORITY_ID", pId);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        // The new dashboard graph id becomes both GRAPH_NAME and, below, COMPONENT_NAME;
        // getContainer and removeGraph rely on this shared text to link component and graph.
        obj = CommonUtil.getPersistence(new boolean[0]).get("O365DashboardGraphs", (Criteria) null);
        Long grId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("O365DashboardGraphs");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (grId < Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString())) {
                    grId = Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString());
                }
            }
        }
        grId = grId + 1L;
        r = new Row("O365DashboardGraphs");
        r.set("DASHBOARD_GRAPH_ID", grId);
        r.set("GRAPH_MODEL_ID", gId);
        r.set("GRAPH_NAME", grId.toString());
        r.set("GRAPH_DISPLAY_NAME", name);
        r.set("PERIOD", pd);
        r.set("USER_ID", userId);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        // Components are numbered the same max-plus-one way. Module 1 with table
        // O365DashboardGraphs, criteria column GRAPH_NAME and required column DASHBOARD_GRAPH_ID
        // is exactly the shape getContainer resolves.
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSModuleVsComponent", (Criteria) null);
        Long coId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("ADSModuleVsComponent");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (coId < Long.parseLong(tmp.get("COMPONENT_ID").toString())) {
                    coId = Long.parseLong(tmp.get("COMPONENT_ID").toString());
                }
            }
        }
        coId = coId + 1L;
        r = new Row("ADSModuleVsComponent");
        r.set("COMPONENT_ID", coId);
        r.set("COMPONENT_NAME", grId.toString());
        r.set("COMPONENT_DISPLAY_NAME", name);
        r.set("MODULE_ID", 1L);
        r.set("MODULE_TABLE_NAME", "O365DashboardGraphs");
        r.set("CRITERIA_COLUMN", "GRAPH_NAME");
        r.set("REQUIRED_COLUMN", "DASHBOARD_GRAPH_ID");
        r.set("MODULE_PLACEHOLDER", 1L);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        // The link row is added to the component DataObject written just before and saved with a
        // second update.
        r = new Row("ADSContainerVsComponent");
        r.set("CONTAINER_ID", cId);
        r.set("COMPONENT_ID", coId);
        r.set("MODULE_ID", 1L);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        // Background generation starts when a report behind the graph takes a time-period input or
        // lacks a successful generation; it runs with isRealtime true and no request, and its
        // failures are only logged.
        if (hasTimePeriodInput(gId) || graphDataNeverGenerated(gId)) {
            final long fgrId = grId;
            final long fUserId = userId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
                        JSONObject params = new JSONObject();
                        params.put("gId", fgrId);
                        params.put("userId", fUserId);
                        params.put("isRealtime", true);
                        getDataModel(callClass, null, params);
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), (Throwable) e);
                    }
                }
            }).start();
        }
        return grId;
    }

    /**
     * Removes a container and the graph behind it. From the container's first component it reads
     * the component name, deletes the dashboard graph whose GRAPH_NAME equals it along with that
     * graph's cache entries, then deletes the component row and the container row. Any exception
     * propagates to the caller.
     */
    public static void removeGraph(final Long cId) throws Exception {
        DataObject obj = null;
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), cId, QueryConstants.EQUAL));
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("ADSContainerVsComponent");
            final Long coId = (Long) row.get("COMPONENT_ID");
            obj = CommonUtil.getPersistence(new boolean[0]).get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), coId, QueryConstants.EQUAL));
            if (!obj.isEmpty()) {
                row = obj.getFirstRow("ADSModuleVsComponent");
                final String cName = row.get("COMPONENT_NAME").toString();
                obj = CommonUtil.getPersistence(new boolean[0]).get("O365DashboardGraphs", (Criteria) null);
                Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_NAME"), cName, QueryConstants.EQUAL);
                // Reads every dashboard graph and picks the one named after the component; its
                // caches are removed before the graph row itself.
                Row delRow = obj.getRow("O365DashboardGraphs", c);
                deleteCachesForGraph((Long) delRow.get("DASHBOARD_GRAPH_ID"));
                obj.deleteRow(delRow);
                CommonUtil.getPersistenceLite().update(obj);
            }
            // Deletion uses a fresh Row carrying only the key, matched against a full table read;
            // the container below is deleted the same way.
            Row delRow = new Row("ADSModuleVsComponent");
            delRow.set("COMPONENT_ID", coId);
            obj = CommonUtil.getPersistence(new boolean[0]).get("ADSModuleVsComponent", (Criteria) null);
            obj.deleteRow(delRow);
            CommonUtil.getPersistenceLite().update(obj);
        }
        // Delete the container
        Row r = new Row("ADSLayoutContainers");
        r.set("CONTAINER_ID", cId);
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSLayoutContainers", (Criteria) null);
        obj.deleteRow(r);
        CommonUtil.getPersistenceLite().update(obj);
    }

	/*
	 * Builds the dashboard tile statistics for a user, reading cached tile values
	 * where they exist and computing and caching them otherwise.
	 */
	public static JSONArray getDashboardStats(long accId, long userId, Long graphModelId, Long modelType, HttpServletRequest request) throws Exception {
		// With graphModelId null, every tile of modelType on the user's dashboard is processed in
		// PRIORITY order and results may be read from and written to the cache. With a model id,
		// only that model is computed, no cache is read or written, and no DASHBOARD_GRAPH_ID
		// appears in the output. Errors are logged and return the tiles built before them.
		JSONArray stats = new JSONArray();
		Connection connection = null;
		DataSet ds = null, dataset = null;
		boolean tileReportStatus = true;
		JSONObject tileCache = new JSONObject();
		try {
			// Callers without a login credential, such as embedded views, get the user's saved
			// locale instead.
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			if (AuthUtil.getUserCredential() == null) {
				rb = I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId, request));
			}
			HDTAuthObject authObj = HDTAuthObject.getHDTAuthObject(userId);
			JSONArray domains = null;
			HashSet<String> delegatedDomains = new HashSet<String>();
			Boolean isVTSupported = true;
			// Without virtual-tenant support, delegation is narrowed by the technician's delegated
			// domains; with it, by delegated virtual tenants per report further down.
			if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
				isVTSupported = false;
				domains = TechnicianUserHandler.getDelegatedDomains(userId, accId);
				for(int i=0; domains != null && i<domains.length(); i++) {
					delegatedDomains.add(domains.optString(i, null));				
				}
			}
			// Managed-recipient criteria apply to the password tile when a user-license limit is
			// set (count other than -1) or the account's LICENSE_MANAGED param is not "false".
			Boolean allowManageCrit = LicenseHandler.getUserLicenseCount() != -1 ||  !ProductHandler.getParam("LICENSE_MANAGED", accId, null, "false").equals("false") ; 
			DataObject quickActions = CommonUtil.getPersistence().get("O365GraphModelsVsQuickActions", (Criteria) null);
			HashSet<Long> delegatedReports = authObj.getDelegatedReports(accId);
			// Report links under each tile are shown to anyone with delegated reports, and to a
			// user with none only if default admin.
			tileReportStatus = delegatedReports.isEmpty() ? authObj.isDefaultAdmin : true;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365GraphModels"));
			Criteria crit = new Criteria(Column.getColumn("O365GraphModels", "MODEL_TYPE"), modelType, QueryConstants.EQUAL);
			if (graphModelId != null) {
				crit = crit.and(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
			} else {
				crit = crit.and(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL);
				sq.addJoin(new Join("O365GraphModels", "O365DashboardGraphs", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
				sq.addSelectColumn(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"));
				// One query fetches cached values for every dashboard graph the tile query
				// selects, using it as an IN subquery; the sort column is added only after the
				// subquery has been taken.
				tileCache = getDashboardCache(accId, new DerivedColumn("DASHBOARD_GRAPH_ID", sq));
				sq.addSortColumn(new SortColumn(Column.getColumn("O365DashboardGraphs", "PRIORITY"), true));
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("O365GraphModels", "*"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(sq, connection);
			while (ds.next()) {
				Long currentdashboardGraphId = -1L;
				JSONObject tileData = new JSONObject();
				String modelName = ds.getAsString("MODEL_NAME");
				Long currentGraphModelId = ds.getAsLong("GRAPH_MODEL_ID");
				if (graphModelId == null) {
					currentdashboardGraphId = ds.getAsLong("DASHBOARD_GRAPH_ID");
				}
				// License tile: unused and total units summed over user-targeted license rows of
				// the latest successful license-details generation.
				if (modelName.equalsIgnoreCase("MANAGE_LICENSE_TILE")) {
					// Cached values keep the resource KEY; only the translated KEY_CLIENT_VALUE is
					// refreshed for the current bundle, which lets one cache entry serve users
					// with different locales.
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						Table table = Table.getTable("O365ServiceLicenseDetails");
						SelectQuery query = new SelectQueryImpl(table);
						// Returns the newest successful generation id and whether it carries a
						// version; versioned data is filtered on the detail rows' GENERATION_ID,
						// otherwise through the object-report result join.
						Pair<Long, Boolean> genDetails = getLatestReportGenId(ReportHandler.getReportId("LICENSE_DETAILS"), accId, true);
						Long reportGenId = genDetails.getKey();
						Criteria c;
						if (genDetails.getValue()) {
							c = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "GENERATION_ID"), reportGenId, 4);
						} else {
							Join join = new Join(Table.getTable("O365ServiceLicenseDetails"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							query.addJoin(join);
							join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable("O365ReportGenerationDetails"), new String[] { "REPORT_GENERATION_ID" }, new String[] { "REPORT_GENERATION_ID" }, 2);
							query.addJoin(join);
							c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accId, 0));
						c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "TARGET_CLASS"), "user", 0, false));
						c = c.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), "mcopstnc", 13));
						query.setCriteria(c);
						query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "ACTIVE_UNITS"));
						query.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "CONSUMED_UNITS"));
						logger.fine("licStats query:" + relationalAPI.getSelectSQL(query));
						dataset = relationalAPI.executeQuery(query, connection);
						long actCount = 0l, consumedCount = 0l, unusedCount = 0l;
						while (dataset.next()) {
							actCount = actCount + (Long) dataset.getValue("ACTIVE_UNITS");
							consumedCount = consumedCount + (Long) dataset.getValue("CONSUMED_UNITS");
							// A SKU whose consumed units exceed active units adds to the total but
							// not to unused: rows (25 active, 20 consumed) and (10, 12) give
							// unused 5 and total 35.
							if ((Long) dataset.getValue("ACTIVE_UNITS") - (Long) dataset.getValue("CONSUMED_UNITS") >= 0)
								unusedCount = unusedCount + (Long) dataset.getValue("ACTIVE_UNITS") - (Long) dataset.getValue("CONSUMED_UNITS");
						}
						JSONArray val = new JSONArray();
						// A generation id of 0 means no successful report yet and is shown as "-";
						// such placeholder values are not cached.
						val.put(reportGenId != 0 ? unusedCount : "-");
						val.put(reportGenId != 0 ? actCount : "-");
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.unused_total_licenses");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.unused_total_licenses"));
						data.put("VALUE", val);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-1");
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
				} else if (modelName.equalsIgnoreCase("PASSWORD_EXPIRATION_TILE") || modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
					if (!modelName.equalsIgnoreCase("BLOCKED_USERS_TILE") || !tileCache.has(currentdashboardGraphId.toString())) {
						Table usersTable = Table.getTable("O365Users");
						// One COUNT(*) column is shared by the three sub-queries of the union
						// below, each tagged with a constant USER_TYPE value so the counts can be
						// told apart.
						Column countCol = Column.getColumn(null, "*").count();
						Column now = Column.createFunction("SYSDATE", new Object[0]);
						now.setDataType("TIMESTAMP");
						countCol.setColumnAlias("USER_COUNT");
						SelectQuery expiredQuery = new SelectQueryImpl(usersTable);
						Long reportId = ReportHandler.getReportId("ALL_USERS");
						// Virtual tenants delegated to the user for the all-users report; a set
						// containing -1 or the default tenant adds no tenant filter.
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
					    Join reportResultJoin = null;
					    Criteria reportResultCrit;
						if (latestReportGenId.getValue()) {
							  reportResultCrit = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, 4);
						} else {
							  // reportResultJoin is kept so the locked-out and soon-to-expire
							  // queries add the same join when the data is unversioned.
							  reportResultJoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
							  expiredQuery.addJoin(reportResultJoin);
							  reportResultCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						reportResultCrit = DBUtil.andCriteria(reportResultCrit, new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1));
						expiredQuery.addSelectColumn(countCol);
						Function expiredDummyCol = Column.createFunction("DUMMY_COL", new Object[] { "EXPIRED_USER" });
						expiredDummyCol.setColumnAlias("USER_TYPE");
						expiredDummyCol.setDataType("NCHAR");
						expiredQuery.addSelectColumn(expiredDummyCol);
						Criteria expiredCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, 7);
						expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "PWD_NEVER_EXPIRES"), false, 0));
						expiredCrit = expiredCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0));
						expiredCrit = expiredCrit.and(reportResultCrit);
						if(isVTSupported) {
							if (!delegatedVTS.contains(-1L) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
								expiredCrit = expiredCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));	
							}
						} else if(delegatedDomains.size()>0) {
							expiredCrit = expiredCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if (allowManageCrit) {
							expiredCrit = expiredCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						expiredQuery.setCriteria(expiredCrit);
						// Locked-out users are counted by BLOCK_CREDENTIAL with the same
						// generation, delegation and managed-recipient filters.
						SelectQuery lockedOutQuery = new SelectQueryImpl(usersTable);
						if(reportResultJoin != null) {
						  lockedOutQuery.addJoin(reportResultJoin);
						}
						lockedOutQuery.addSelectColumn(countCol);
						Function lockedOutDummyCol = Column.createFunction("DUMMY_COL", new Object[] { "LOCKED_OUT_USER" });
						lockedOutDummyCol.setDataType("NCHAR");
						lockedOutDummyCol.setColumnAlias("USER_TYPE");
						lockedOutQuery.addSelectColumn(lockedOutDummyCol);
						Criteria lockedOutCrit = new Criteria(Column.getColumn("O365Users", "BLOCK_CREDENTIAL"), true, QueryConstants.EQUAL);
						lockedOutCrit = lockedOutCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
						lockedOutCrit = lockedOutCrit.and(reportResultCrit);
						if(isVTSupported) {
							if (!delegatedVTS.contains(-1L) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
								lockedOutCrit = lockedOutCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if(delegatedDomains.size()>0) {
							lockedOutCrit = lockedOutCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if (allowManageCrit) {
					        lockedOutCrit = lockedOutCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						lockedOutQuery.setCriteria(lockedOutCrit);
						SelectQuery toExpireQuery = new SelectQueryImpl(usersTable);
						if(reportResultJoin != null) {
						  toExpireQuery.addJoin(reportResultJoin);
						}
						toExpireQuery.addSelectColumn(countCol);
						Function toExpireDummyCol = Column.createFunction("DUMMY_COL", new Object[] { "SOON_TO_EXPIRE_USER" });
						toExpireDummyCol.setDataType("NCHAR");
						toExpireDummyCol.setColumnAlias("USER_TYPE");
						toExpireQuery.addSelectColumn(toExpireDummyCol);
						Criteria toExpireCrit = new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), now, 4);
						// The upper bound is seven days, 604,800,000 ms, from now, converted by
						// TimeZoneHandler.getJVMTime for this user.
						long endtime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7);
						Object filVal = TimeZoneHandler.getJVMTime(endtime,userId);
						toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), filVal, 6));
						toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "PWD_NEVER_EXPIRES"), false, 0));
						toExpireCrit = toExpireCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, 0));
						toExpireCrit = toExpireCrit.and(reportResultCrit);
						if(isVTSupported) {
							if (!delegatedVTS.contains(-1L) && !delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
								toExpireCrit = toExpireCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if(delegatedDomains.size()>0) {
							toExpireCrit = toExpireCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						if (allowManageCrit) {
							toExpireCrit = toExpireCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"));
						}
						toExpireQuery.setCriteria(toExpireCrit);
						// The three counts come back in one round trip, one row per USER_TYPE.
						UnionQuery userStatsQuery = new UnionQueryImpl(expiredQuery, lockedOutQuery, true);
						userStatsQuery = userStatsQuery.union(toExpireQuery, true);
						JSONObject userStats = new JSONObject();
						logger.fine("userStats query:" + relationalAPI.getSelectSQL(userStatsQuery));
						dataset = relationalAPI.executeQuery(userStatsQuery, connection);
						while (dataset.next()) {
							String key = (String) dataset.getValue("USER_TYPE");
							// Counts arrive as Integer and are widened to Long.
							Long value = new Long(((Integer) dataset.getValue("USER_COUNT")).intValue());
							// The blocked tile keeps only the locked-out count; the password tile
							// keeps all three and shows expired and soon-to-expire.
							if (modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
								if (key.equalsIgnoreCase("LOCKED_OUT_USER")) {
									userStats.put(key, value);
								}
							} else {
								userStats.put(key, value);
							}
						}
						JSONObject data = new JSONObject();
						if (modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
							data.put("KEY", "o365.dashboard.title.blocked_users");
							data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.blocked_users"));
							data.put("VALUE", reportGenId != 0 ? userStats.get("LOCKED_OUT_USER") : "-");
						} else {
							data.put("KEY", "o365.dashboard.title.password_exp_soon_to_expire");
							data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.password_exp_soon_to_expire"));
							JSONArray val = new JSONArray();
							val.put(reportGenId != 0 ? userStats.get("EXPIRED_USER") : "-");
							val.put(reportGenId != 0 ? userStats.get("SOON_TO_EXPIRE_USER") : "-");
							data.put("VALUE", val);
						}
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					} else {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					}
					if (modelName.equalsIgnoreCase("BLOCKED_USERS_TILE")) {
						tileData.put("TILE_TYPE", SINGLE_DATA_TILE);
						tileData.put("TILE_CLASS", "db-tile-3");
					} else {
						tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
						tileData.put("TILE_CLASS", "db-tile-2");
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
				} else if (modelName.equalsIgnoreCase("MONITOR_SERVICE_HEALTH_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONArray cachedTiles = tileCache.getJSONArray(currentdashboardGraphId.toString());
						// Each cached entry is re-translated and written back at its index.
						for(int index=0;index<cachedTiles.length();index++) {
							JSONObject tile = cachedTiles.getJSONObject(index);
							tile.put("KEY_CLIENT_VALUE", rb.getString(tile.getString("KEY")));
							cachedTiles.put(index,tile);
						}
						tileData.put("VALUES", cachedTiles);
					} else {
						JSONObject errorObject = LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL");
						DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accId, 0));
						// The account's monitor configuration row is read directly; ENABLED false
						// restricts the values to "-".
						Row confRow = dataObj.getFirstRow("O365MonitorTenantConfiguration");
						Boolean restrictMon = false;
						if(errorObject.optString("ERROR_MESSAGE",null) != null || !(Boolean)confRow.get("ENABLED")) {
							restrictMon = true;
						}
						JSONObject allServiceHealth = MonitorHandler.getAllServiceHealth(accId, null, userId);
						JSONArray data = new JSONArray();
						JSONObject obj = new JSONObject();
						obj.put("KEY", "o365.dashboard.title.healthy");
						obj.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.healthy"));
						obj.put("VALUE",(!restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? allServiceHealth.optLong("HEALTHY") : "-" );					
						obj.put("INCIDENT_FILTER","-1");
						data.put(obj);
						obj = new JSONObject();
						obj.put("KEY", "o365.dashboard.title.advisory");
						obj.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.advisory"));
						obj.put("VALUE",(!restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? allServiceHealth.optLong("ADVISORY") : "-" );					
						obj.put("INCIDENT_FILTER","0");
						data.put(obj);
						obj = new JSONObject();
						obj.put("KEY", "o365.dashboard.title.incident");
						obj.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.incident"));
						obj.put("VALUE",(!restrictMon && allServiceHealth.has("LAST_UPDATED_TIME")) ? allServiceHealth.optLong("INCIDENT") : "-" );					
						obj.put("INCIDENT_FILTER","1");
						data.put(obj);
						tileData.put("VALUES", data);
						if (graphModelId == null) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
					}
					tileData.put("TILE_TYPE", TRIPLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-4");
				} else if (modelName.equalsIgnoreCase("EXCHAGE_AUDIT_SETTINGS_TILE")) {
					JSONArray filterArray = new JSONArray();
					JSONObject auditEnableFilter = new JSONObject();
					auditEnableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
					auditEnableFilter.put("FILTER_VALUE", "true");
					auditEnableFilter.put("FILTER_CONDITION", 0);
					auditEnableFilter.put("FILTER_CRITERIA", 0);
					auditEnableFilter.put("QUERY_CONSTANT", 0);
					auditEnableFilter.put("HAS_ERROR", false);
					auditEnableFilter.remove("TITLE");
					filterArray.put(auditEnableFilter);
					JSONObject auditDisableFilter = new JSONObject();
					auditDisableFilter.put("COLUMN_NAME", "AUDIT_ENABLED");
					auditDisableFilter.put("FILTER_VALUE", "false");
					auditDisableFilter.put("FILTER_CONDITION", 0);
					auditDisableFilter.put("FILTER_CRITERIA", 0);
					auditDisableFilter.put("QUERY_CONSTANT", 0);
					auditDisableFilter.put("HAS_ERROR", false);
					auditDisableFilter.remove("TITLE");
					filterArray.put(auditDisableFilter);
					// A cached tile skips both counts; only the translated label is refreshed.
					if (tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MailboxSecurityDetails"));
						Long reportId = ReportHandler.getReportId("O365_MAILBOXES");
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365MailboxSecurityDetails"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.INNER_JOIN);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						}
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), true, 1));
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Mailboxes","RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1));
						// Enabled count: managed mailboxes with AUDIT_ENABLED true in the latest
						// generation, then narrowed to delegated tenants or domains and to this
						// account.
						Criteria criteria = ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, 0).and(mapCrit);
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Criteria delegatedCrit = null;
						if(isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								delegatedCrit = VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Mailboxes","MAILBOX_UPN"));
								criteria = criteria.and(delegatedCrit);
							} 
						}else if(delegatedDomains.size()>0) {
							 delegatedCrit = getDominCriteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), delegatedDomains); 
							 criteria = criteria.and(delegatedCrit);
						}
						criteria = criteria.and(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
						selectQuery.addJoin(new Join("O365MailboxSecurityDetails", "O365Mailboxes", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));
						Column countcol = Column.getColumn("O365MailboxSecurityDetails", "OBJECT_ID").count();
						countcol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countcol);
						// Cloned before its criteria are set, so the disabled query reuses the
						// joins and count column with criteria of its own.
						SelectQuery auditSelectQuery = (SelectQuery) selectQuery.clone();
						selectQuery.setCriteria(criteria);
						CommonConstants.logger.fine(relationalAPI.getSelectSQL(selectQuery));
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long auditEnabled = 0L;
						while (dataset.next()) {
							auditEnabled = dataset.getAsLong("COUNT_COLUMN");
						}
						DBUtil.safeClose(dataset);
						// The delegation criteria built for the enabled count are reused, so both
						// counts cover the same mailboxes.
						if(delegatedCrit != null) {
							delegatedCrit = delegatedCrit.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, 1).and(mapCrit));
						} else {
							delegatedCrit = ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes").and(Column.getColumn("O365MailboxSecurityDetails", "AUDIT_ENABLED"), true, 1).and(mapCrit);
						}
						delegatedCrit = delegatedCrit.and(Column.getColumn("O365Mailboxes","O365_ACCOUNT_ID"), accId, 0);
						auditSelectQuery.setCriteria(delegatedCrit);
						dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
						Long auditDisabled = 0L;
						while (dataset.next()) {
							auditDisabled = dataset.getAsLong("COUNT_COLUMN");		
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.mailbox_audit");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.mailbox_audit"));
						JSONArray val = new JSONArray();
						// A zero generation id shows "-" for both numbers.
						val.put((reportGenId)==0?"-":auditEnabled);
						val.put((reportGenId)==0?"-":auditDisabled);
						data.put("VALUE", val);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-5");
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb, filterArray));
					}
				} else if (modelName.equalsIgnoreCase("EMPTY_GROUPS_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
						Long reportId = ReportHandler.getReportId("ALL_GROUPS");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Groups", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365Groups"), Table.getTable("O365ObjectReportResult"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						}
						Criteria deletedCriteria = new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
						deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), null, QueryConstants.EQUAL));
						mapCrit = DBUtil.andCriteria(mapCrit, deletedCriteria, new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "DynamicDistributionGroup", QueryConstants.NOT_EQUAL));
						Criteria criteria = new Criteria(Column.getColumn("O365Groups", "MEMBERS_COUNT"), 0, QueryConstants.EQUAL).and(mapCrit);
						if ((!delegatedVTS.contains(-1L)) && (!delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
							criteria = criteria.and(VirtualTenantsHandler.getVTGroupCriteria(delegatedVTS, Column.getColumn("O365Groups", "GROUP_ID")));
						}
						criteria = criteria.and(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
						selectQuery.setCriteria(criteria);
						Column countCol = Column.getColumn("O365Groups", "GROUP_ID").count();
						countCol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countCol);
						CommonConstants.logger.fine(relationalAPI.getSelectSQL(selectQuery));
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long emptyGroups = null;
						while (dataset.next()) {
							emptyGroups = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.empty_groups");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.empty_groups"));
						data.put("VALUE", reportGenId == 0 ? "-" : emptyGroups);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", SINGLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-6");
					// The tile's parent quick-action label is the translated add-member text.
					tileData.put("PARENT_QUICK_ACTION_NAME", rb.getString("o365.dashboard.action.add_member"));
				} else if (modelName.equalsIgnoreCase("DISABLE_EXCHANGE_USERS_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
						Long reportId = ReportHandler.getReportId("EX_USERS_DISABLED");
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.INNER_JOIN);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
						}
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1));
						Criteria criteria = new Criteria(Column.getColumn("O365Users", "ACCOUNT_DISABLED"), true, 0).and(ManageLicenseHandler.getManageRecipientCriteria("O365Users")).and(mapCrit);
						if (isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								criteria = criteria.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if (delegatedDomains.size() > 0) {
							criteria = criteria.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						criteria = criteria.and(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "RECIPIENT_TYPE_DETAILS"), new String[] { "EquipmentMailbox", "RoomMailbox", "UserMailbox", "DiscoveryMailbox", "SharedMailbox" }, QueryConstants.IN, false));
						selectQuery.setCriteria(criteria);
						Column countCol = Column.getColumn("O365Users", "OBJECT_ID").count();
						countCol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countCol);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long disabledExUsers = null;
						while (dataset.next()) {
							disabledExUsers = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.disabled_ex_user");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.disabled_ex_user"));
						data.put("VALUE", reportGenId == 0 ? "-" : disabledExUsers);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", SINGLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-7");
				} else if (modelName.equalsIgnoreCase("MFA_SETTINGS_TILE")) {
					if(tileCache.has(currentdashboardGraphId.toString())) {
						JSONObject cachedTile = tileCache.getJSONObject(currentdashboardGraphId.toString());
						cachedTile.put("KEY_CLIENT_VALUE", rb.getString(cachedTile.getString("KEY")));
						tileData.put("VALUES", cachedTile);
					} else {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365UserAuthenticationSettings"));
						selectQuery.addJoin(new Join("O365UserAuthenticationSettings", "O365Users", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));
						Long reportId = ReportHandler.getReportId("ALL_USERS");
						Pair<Long, Boolean> latestReportGenId = getLatestReportGenId(reportId, accId, true);
						Long reportGenId = latestReportGenId.getKey();
						Criteria mapCrit;
						if (latestReportGenId.getValue()) {
							mapCrit = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
						} else {
							Join reportResultJoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.INNER_JOIN);
							selectQuery.addJoin(reportResultJoin);
							mapCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						}
						mapCrit = DBUtil.andCriteria(mapCrit, new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
						HashSet<Long> delegatedVTS = authObj.getAccountsVTsReports(accId, reportId);
						// A null generation id becomes 0 so the "-" checks below apply.
						reportGenId = reportGenId == null ? 0L : reportGenId.longValue();
						Column countcol = Column.getColumn("O365UserAuthenticationSettings", "OBJECT_ID").count();
						countcol.setColumnAlias("COUNT_COLUMN");
						selectQuery.addSelectColumn(countcol);
						// Cloned after the count column is set, so the second query keeps the
						// joins, including the report-result join its criteria refer to on
						// unversioned data.
						SelectQuery auditSelectQuery = (SelectQuery) selectQuery.clone();
						Criteria criteria = ManageLicenseHandler.getManageRecipientCriteria("O365Users").and(Column.getColumn("O365UserAuthenticationSettings", "STATUS"), new String[] { "Enforced", "Enabled" }, 8, false);
						criteria = criteria.and(Column.getColumn("O365UserAuthenticationSettings", "O365_ACCOUNT_ID"), accId, 0);
						criteria = criteria.and(mapCrit);
						if (isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								criteria = criteria.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if (delegatedDomains.size() > 0) {
							criteria = criteria.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						criteria = criteria.and(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
						selectQuery.setCriteria(criteria);
						dataset = relationalAPI.executeQuery(selectQuery, connection);
						Long mfaEnabled = 0L;
						while (dataset.next()) {
							mfaEnabled = dataset.getAsLong("COUNT_COLUMN");
						}
						DBUtil.safeClose(dataset);
						Criteria mfaCrit = ManageLicenseHandler.getManageRecipientCriteria("O365Users").and(Column.getColumn("O365UserAuthenticationSettings", "STATUS"), new String[] { "Enforced", "Enabled" }, 9, false);
						mfaCrit = mfaCrit.and(Column.getColumn("O365UserAuthenticationSettings", "O365_ACCOUNT_ID"), accId, 0);
						mfaCrit = mfaCrit.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1));
						if (latestReportGenId.getValue()) {
							mfaCrit = mfaCrit.and(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
						} else {
							mfaCrit = mfaCrit.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
						}
						if (isVTSupported) {
							if (!(delegatedVTS.contains(-1L) || delegatedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId()))) {
								mfaCrit = mfaCrit.and(VirtualTenantsHandler.getVTUserCriteria(delegatedVTS, Column.getColumn("O365Users", "USER_PRINCIPAL_NAME")));
							}
						} else if (delegatedDomains.size() > 0) {
							mfaCrit = mfaCrit.and(getDominCriteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), delegatedDomains));
						}
						auditSelectQuery.setCriteria(mfaCrit);
						dataset = relationalAPI.executeQuery(auditSelectQuery, connection);
						Long mfaDisabled = 0L;
						while (dataset.next()) {
							mfaDisabled = dataset.getAsLong("COUNT_COLUMN");
						}
						JSONObject data = new JSONObject();
						data.put("KEY", "o365.dashboard.title.mfa_status");
						data.put("KEY_CLIENT_VALUE", rb.getString("o365.dashboard.title.mfa_status"));
						JSONArray val = new JSONArray();
						val.put(reportGenId == 0 ? "-" : mfaEnabled);
						val.put(reportGenId == 0 ? "-" : mfaDisabled);
						data.put("VALUE", val);
						tileData.put("VALUES", data);
						if (graphModelId == null && reportGenId != 0 ) {
							updateCache(accId, currentdashboardGraphId, data.toString());
						}
						DBUtil.safeClose(dataset);
					}
					if (tileReportStatus) {
						tileData.put("TILE_REPORTS", getGraphModelReportDetail(currentGraphModelId, authObj, delegatedReports, rb));
					}
					tileData.put("TILE_TYPE", DOUBLE_DATA_TILE);
					tileData.put("TILE_CLASS", "db-tile-8");
				}
				// Quick actions of the tile's model are filtered from the rows loaded once before
				// the loop.
				Iterator actions = quickActions.getRows("O365GraphModelsVsQuickActions", new Criteria(Column.getColumn("O365GraphModelsVsQuickActions", "GRAPH_MODEL_ID"), currentGraphModelId, QueryConstants.EQUAL));
				JSONArray actionArray = new JSONArray();
				while (actions.hasNext()) {
					JSONObject obj = new JSONObject();
					Row action = (Row) actions.next();
					obj.put("LINK_TO", action.get("LINK_TO"));
					obj.put("ACTION_DISPLAY_NAME", rb.getString(action.get("ACTION_DISPLAY_NAME").toString()));
					// Task links are dropped unless the task is allowed for this account and,
					// under a UI-restricted license, a MANAGEMENT module exists; kept links carry
					// the task id as MODEL_ID.
					if (action.get("LINK_TO").toString().equalsIgnoreCase("management.task")) {
						Long taskId = TaskUtils.getTaskId(action.get("MODEL_NAME").toString());
						if(!authObj.isTaskAllowed(taskId, accId)) {
							continue;
						}
						if(LicenseManager.getInstance().uiRestricted && !LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT")) {
							continue; 
						}
						obj.put("MODEL_ID", taskId);
					}
					if(action.get("LINK_TO").toString().equalsIgnoreCase("monitoring.viewMonitoring")) {
						JSONObject errorObject = LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL");
						Long profileId = MonitorHandler.getProfileIdByName(action.get("MODEL_NAME").toString(), accId);
						DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accId, 0));
						Row confRow = dataObj.getFirstRow("O365MonitorTenantConfiguration");
						// Unlicensed monitoring marks the whole tile as needing no action; a
						// disabled configuration sends users with the monitor-profiles menu to
						// admin.monitorProfiles; otherwise the action opens the named profile.
						if(errorObject.optString("ERROR_MESSAGE",null) != null) {
							tileData.put("PARENT_QUICK_ACTION_NAME", rb.getString("o365.dashboard.action.no_monitoring_permission"));
							tileData.put("NO_ACTION_REQUIRED", true);
						} else if(!(Boolean)confRow.get("ENABLED") && authObj.lhsMenus.contains("MONITOR_PROFILES")) {
							tileData.put("PARENT_QUICK_ACTION_NAME", rb.getString("o365.dashboard.action.enable_monitoring"));
							obj.put("LINK_TO", "admin.monitorProfiles");
						} else {
							obj.put("ACTION_DISPLAY_NAME", rb.getString(action.get("ACTION_DISPLAY_NAME").toString()));
							obj.put("MODEL_ID",profileId);
						}
					}
					// Password-expiry actions are kept only for default admins, super admins or
					// users with that menu; every other action that got past the checks above is
					// kept.
					if(action.get("LINK_TO").toString().equalsIgnoreCase("admin.passwordExpiry") && (authObj.isDefaultAdmin || authObj.isSuperAdmin || authObj.lhsMenus.contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
						actionArray.put(obj);
					}else if(!action.get("LINK_TO").toString().equalsIgnoreCase("admin.passwordExpiry")){
						actionArray.put(obj);
					}
					
				}
				tileData.put("MODEL_NAME", modelName);
				tileData.put("QUICK_ACTIONS", actionArray);
				tileData.put("GRAPH_MODEL_ID", currentGraphModelId);
				// The tile title is the model's NAME resource key, translated.
				tileData.put("TILE_DISPLAY_NAME", rb.getString(ds.getAsString("NAME")));
				if(graphModelId == null) {
					tileData.put("DASHBOARD_GRAPH_ID", currentdashboardGraphId);
				}	
				stats.put(tileData);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// Releases the connection and the last inner dataset; the outer tile dataset is closed
			// separately.
			DBUtil.safeClose(connection, dataset);
			DBUtil.safeClose(ds);
		}
		return stats;
	}

    /**
     * Finds the generation a tile reads. For the account it considers successful runs of the
     * report and its parent and sibling reports, plus any run of the report itself, with
     * GENERATION_TYPE 1 or null, newest id first. With getPrevReport the newest successful one is
     * chosen, otherwise simply the newest. The Boolean tells whether that row has a
     * REPORT_GENERATION_VERSION. No match or an error gives (0, true), which tiles show as "-".
     */
    private static Pair<Long,Boolean> getLatestReportGenId(Long reportId, Long accntId, boolean getPrevReport) {
        Pair<Long,Boolean> pair = null;
        Long reportGenId = null;
        DataObject genDetailsObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);

            Long[] sameClassReports = ReportHandler.getParentAndSiblingReports(reportId);
            Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), sameClassReports, QueryConstants.IN);
            enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            criteria = criteria.and(enhCrit);

            Criteria typeCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            typeCrit = typeCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), null, QueryConstants.EQUAL));
            criteria = criteria.and(typeCrit);

            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
            genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
            genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // If the first query failed, genDetailsObj is still null and isEmpty throws into the
        // second catch, giving (0, true).
        try {
            if (!genDetailsObj.isEmpty()) {
                Row repGenRow = genDetailsObj.getFirstRow("O365ReportGenerationDetails");
                if (repGenRow != null) {
                    if (getPrevReport) {
                        Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false);
                        // Takes a SUCCESS row from the rows sorted newest first; with none, the id
                        // is 0 and the flag false.
                        Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", c);
                        reportGenId = successRow != null ? ((Long) successRow.get("REPORT_GENERATION_ID")).longValue() : 0L;
                        pair = Pair.of(reportGenId, successRow != null && successRow.get("REPORT_GENERATION_VERSION") != null);
                    } else {
                        reportGenId = (Long) repGenRow.get("REPORT_GENERATION_ID");
                        pair = Pair.of(reportGenId, repGenRow.get("REPORT_GENERATION_VERSION") != null);
                    }
                }
            }
            if (pair == null) {
                pair = Pair.of(0L, true);
            }
        } catch (Exception e) {
            pair = Pair.of(0L, true);
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return pair;
    }

    /**
     * Collects the GRAPH_MODEL_IDs of every graph on the user's layout for a group by walking tabs
     * and containers, then looking each container's gId up in a full read of O365DashboardGraphs.
     * A model placed twice appears twice. getLayout may seed default tiles as a side effect.
     */
    public static JSONArray getDashboardGraphModels(Long userId, Long accountId,String layoutGroupName) {
        JSONArray graphModels = new JSONArray();
        try {
            Long layoutId = getLayout(userId, layoutGroupName);
            JSONArray tabs = getTabs(layoutId);
            DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", (Criteria) null);
            for (int j = 0; j < tabs.length(); j++) {
                JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()), accountId, userId);
                for (int k = 0; k < LHSContainers.length(); k++) {
                    JSONObject containerObj = LHSContainers.getJSONObject(k);
                    Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), containerObj.getLong("gId"), QueryConstants.EQUAL);
                    Row row = dashboardObj.getRow("O365DashboardGraphs", c);
                    graphModels.put(row.get("GRAPH_MODEL_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return graphModels;
    }

    /**
     * Refreshes dashboards for every AaaLogin row and each account that login can see,
     * sequentially on the calling thread. Errors of one user-account pair are caught inside that
     * call; an error elsewhere ends the loop.
     */
    public static void updateDashboard() {
        try {
            Long userId = null;
            DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator techRows = dObj.getRows("AaaLogin");
                while (techRows.hasNext()) {
                    Row techRow = (Row) techRows.next();
                    userId = (Long) techRow.get("USER_ID");
                    JSONArray accounts = Office365Handler.getAccounts(userId);
                    if (accounts != null) {
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject account = accounts.getJSONObject(i);
                            Long accountId = account.getLong("O365_ACCOUNT_ID");
                            DashboardHandler.updateDashboard(userId, accountId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Re-runs in real time every report behind every graph on the user's layout for one account,
     * each with a date window ending now and starting PERIOD days earlier, e.g. PERIOD 7 gives the
     * last seven days. For default admins the stats reports are then run unless already run here.
     * Errors are logged and stop the remaining graphs.
     */
    public static void updateDashboard(Long userId, Long accountId) {
        try {
            // The one-argument getLayout picks the group from the licensed product categories, not
            // from a parameter.
            Long layoutId = getLayout(userId);
            JSONArray tabs = getTabs(layoutId);
            ArrayList<Long> runReports = new ArrayList<Long>();
            JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
            for (int j = 0; j < tabs.length(); j++) {
                JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(j).get("Id").toString()), accountId, userId);
                for (int k = 0; k < LHSContainers.length(); k++) {
                    JSONObject containerObj = LHSContainers.getJSONObject(k);
                    JSONObject graphInfo = GraphHandler.getDashboardGraphInfo(containerObj);
                    int nod = graphInfo.getInt("PERIOD");
                    // The end date is taken per container, so later containers' windows end
                    // slightly later.
                    Date endDate = new Date();
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(endDate);
                    cal.add(Calendar.DATE, -nod);
                    Date startDate = cal.getTime();
                    Long dashGraphId = containerObj.getLong("gId");
                    Long dashGraphType = containerObj.getLong("gType");
                    String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
                    // Graphs of type 2 need the REST API to be enabled for the account
                    if (dashGraphType.longValue() == 2L && !(MSRestAPIHandler.restAPIEnabled(azureADAppStatus))) {
                        continue;
                    }
                    JSONArray reportList = DashboardHandler.getDashboardReports(dashGraphId);
                    for (int l = 0; l < reportList.length(); l++) {
                        Long reportId = reportList.getLong(l);
                        // The window is written as epoch milliseconds in quoted strings under
                        // datePicked and saved as this user's graph params for the report before
                        // it runs.
                        String js = "{\"datePicked\":{\"startDate\":\"" + startDate.getTime() + "\",\"endDate\":\"" + endDate.getTime() + "\"}}";
                        JSONObject json = new JSONObject(js);
                        GraphHandler.setGraphParams(reportId, dashGraphId, userId, json);
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("REPORT_ID", reportId);
                        reportObj.put("O365_ACCOUNT_ID", accountId);
                        reportObj.put("USER_ID", userId);
                        reportObj.put("IS_GRAPH", true);
                        reportObj.put("GRAPH_ID", dashGraphId);
                        reportObj.put("IS_REAL_TIME", true);
                        reportObj.put("IS_DASHBOARD_UPDATER", true);
                        reportObj.put("MODEL_TYPE", dashGraphType);
                        ReportHandler.executeReport(reportObj);
                        // Report ids run here are recorded so updateDashboardStats skips them.
                        runReports.add(reportId);
                    }
                }
            }
            if (RoleHandler.isDefaultAdmin(userId)) {
                updateDashboardStats(userId, accountId, runReports);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Runs the reports behind dashboard stats, a list holding only MAIL_TRAFFIC_SUMMARY, as
     * non-graph runs for the account, skipping any id already in alreayRunReports; a null list
     * runs them all.
     */
    public static void updateDashboardStats(Long userId, Long accountId, ArrayList<Long> alreayRunReports) throws JSONException {
        ArrayList<String> reportNames = new ArrayList<String>();
        reportNames.add("MAIL_TRAFFIC_SUMMARY");
        for (int j = 0; j < reportNames.size(); j++) {
            long repId = ReportHandler.getReportId(reportNames.get(j));
            if (alreayRunReports == null || !alreayRunReports.contains(repId)) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", accountId);
                reportProps.put("USER_ID", userId);
                reportProps.put("IS_GRAPH", false);
                reportProps.put("REPORT_ID", repId);
                logger.log(Level.FINE, "DashboardSync Report Props:{0}", reportProps);
                ReportHandler.executeReport(reportProps);
            }
        }
    }

    /**
     * Maps a dashboard graph id to the report ids of its graph model via
     * GraphHandler.getReportsList; an unknown id or an error gives an empty array.
     */
    public static JSONArray getDashboardReports(Long dashBoardId) {
        JSONArray graphReportsArray = new JSONArray();
        JSONArray reportIds = new JSONArray();
        try {
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), dashBoardId, QueryConstants.EQUAL);
            DataObject dashboardObj = CommonUtil.getPersistence().get("O365DashboardGraphs", c);
            if (!dashboardObj.isEmpty()) {
                Row row = dashboardObj.getFirstRow("O365DashboardGraphs");
                graphReportsArray = GraphHandler.getReportsList((Long) row.get("GRAPH_MODEL_ID"));
                for (int i = 0; i < graphReportsArray.length(); i++) {
                    reportIds.put(graphReportsArray.getJSONObject(i).get("report_id"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportIds;
    }

    /**
     * Returns the graph models linked to saved reports whose LHS menu row belongs to a user other
     * than the current credential's user; getGraphWidgetDisplayList excludes them for
     * non-super-admins.
     */
    public static Long[] getExemptedGraphModels(Long userId) throws Exception {
        Long[] exemptedGraphModels = null;
        JSONArray graphModelExemptions = new JSONArray();
        List<String> tableList = new ArrayList<String>();
        tableList.add("O365GraphModels");
        tableList.add("O365GraphModelsVsReports");
        tableList.add("O365Reports");
        tableList.add("O365ReportLHSPanelMenus");
        Criteria c = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.NOT_EQUAL));
        DataObject dObj = CommonUtil.getPersistence().get(tableList, c);
        if (!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("O365GraphModels");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                graphModelExemptions.put(row.get("GRAPH_MODEL_ID"));
            }
        }
        exemptedGraphModels = new Long[graphModelExemptions.length()];
        for (int i = 0; i < graphModelExemptions.length(); i++) {
            exemptedGraphModels[i] = graphModelExemptions.getLong(i);
        }
        return exemptedGraphModels;
    }

    public static JSONArray getGraphWidgetDisplayList(Long userId, JSONObject params) {
        return getGraphWidgetDisplayList(userId, params, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Lists graph models of params' MODEL_TYPE that the user may still add: not deprecated, not
     * already on that type's dashboard, not exempted saved-report graphs unless super admin, and
     * for report graph types limited to delegated reports. Models must also pass the account
     * custom-param rule and, under a restricted license, the licensed-service rule. Entries carry
     * SERVER_VALUE, translated CLIENT_VALUE, HAS_INPUT and MODEL_TYPE; a user with no accounts
     * gets an empty list.
     */
    public static JSONArray getGraphWidgetDisplayList(Long userId, JSONObject params, ADSResourceBundle rb) {
        JSONArray graphList = new JSONArray();
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            HashSet<Long> reports = new HashSet<Long>();
            // optLong yields 0 when the key is absent, so accountId is never null and the account
            // joins below always apply.
            Long accountId = params.optLong("O365_ACCOUNT_ID");
            if (authObject.isDefaultAdmin) {
                reports.add(-1L);
            } else {
                reports = authObject.getDelegatedReports();
            }
            Long modelType = params.getLong("MODEL_TYPE");
            Criteria grphCrit = new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), false, QueryConstants.EQUAL);
            grphCrit = grphCrit.and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), modelType, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365GraphModels"));
            selectQuery.addSelectColumn(Column.getColumn("O365GraphModels", "*"));
            // Delegation narrows only report graph types 1 and 2; modelType is unboxed for these
            // comparisons, and the referenced mapping table is joined below.
            if (!reports.contains(-1L) && (modelType == REPORTS_GRAPH_MODEL_TYPE || modelType == REPORTS_SUMMARY_GRAPH_MODEL_TYPE)) {
                grphCrit = grphCrit.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), reports.toArray(), QueryConstants.IN));
            }
            if (accountId != null) {
                selectQuery.addJoin(new Join("O365GraphModels", "O365GraphmodelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("O365GraphmodelsVsReports", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("O365GraphmodelsVsReports", "O365ReportCustomParams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                Criteria extC = new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                Criteria valueCrit = new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL);
                valueCrit = DBUtil.orCriteria(valueCrit, new Criteria(Column.getColumn("O365ReportCustomParams", "CMDLET_PARAM_VALUE"), null, QueryConstants.NOT_EQUAL));
                extC = extC.and(valueCrit);
                extC = extC.or(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), null, 0);
                LicenseManager.getInstance();
                if (LicenseManager.uiRestricted && LicenseManager.moduleVsService.containsKey("REPORTS") && !LicenseManager.moduleVsService.get("REPORTS").contains("ALL")) {
                    grphCrit = grphCrit.and(new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), LicenseManager.moduleVsService.get("REPORTS").toArray(), 8).or(new Criteria(Column.getColumn("O365GraphModels", "MODEL_TYPE"), new Object[]{4, 5, 6, 7}, 8)));
                }
                // extC keeps models whose report has a filled custom param for this account or
                // none for any account.
                grphCrit = grphCrit.and(extC);
            }
            selectQuery.setCriteria(grphCrit);
            DataObject models = CommonUtil.getPersistence().get(selectQuery);
            JSONArray accounts = Office365Handler.getAccounts(userId);
            if (accounts == null || accounts.length() <= 0) {
                return graphList;
            }
            accounts.getJSONObject(0);
            // Graphs already on the dashboard of the type's layout group are excluded in memory
            // below.
            JSONArray dashBoardGraphs = getDashboardGraphModels(userId, accountId,getLayoutGroupName(modelType.intValue()));
            if (!models.isEmpty()) {
                Long[] array = new Long[dashBoardGraphs.length()];
                for (int i = 0; i < dashBoardGraphs.length(); i++) {
                    array[i] = dashBoardGraphs.getLong(i);
                }
                Criteria c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), array, QueryConstants.NOT_IN);
                if (!RoleHandler.isSuperAdmin(userId, accountId)) {
                    Long[] graphModelExemptions = getExemptedGraphModels(userId);
                    c = c.and(new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelExemptions, QueryConstants.NOT_IN));
                }
                Iterator iterator = models.getRows("O365GraphModels", c);
                while (iterator.hasNext()) {
                    JSONObject graph = new JSONObject();
                    Row row = (Row) iterator.next();
                    graph.put("SERVER_VALUE", row.get("GRAPH_MODEL_ID"));
                    // NAME is a resource key translated for the list entry.
                    graph.put("CLIENT_VALUE", rb.getString((String) row.get("NAME")));
                    graph.put("HAS_INPUT", hasTimePeriodInput((Long) row.get("GRAPH_MODEL_ID")));
                    graph.put("MODEL_TYPE", row.get("MODEL_TYPE"));
                    graphList.put(graph);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return graphList;
    }

    /**
     * True when any report behind the graph model has a TIME_PERIOD UI component; only the first
     * O365ReportUIComponents row of each report is examined, and the scan stops at the first hit.
     */
    public static boolean hasTimePeriodInput(long modelId) throws Exception {
        boolean has = false;
        JSONArray reports = GraphHandler.getReportsList(modelId);
        for(int i=0;i<reports.length();i++){
            long reportId = reports.getJSONObject(i).getLong("report_id");
            DataObject ui = CommonUtil.getPersistence().get("O365ReportUIComponents", new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            if(!ui.isEmpty()){
                Row r = ui.getFirstRow("O365ReportUIComponents");
                if(r.get("COMPONENT_TYPE").toString().equalsIgnoreCase("TIME_PERIOD")){
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * True when the model's reports have no generation rows at all, or when any of them lacks a
     * SUCCESS generation; e.g. reports [10, 11] where 10 succeeded and 11 only failed gives true.
     * An error leaves the flag as already generated, so the method returns false.
     */
    private static boolean graphDataNeverGenerated(Long modelId) {
        boolean alreadyGenerated = true;
        try {
            JSONArray reportsList = GraphHandler.getReportsList(modelId);
            Long[] reportsArray = new Long[reportsList.length()];
            for(int i=0;i<reportsList.length();i++){
                reportsArray[i] = reportsList.getJSONObject(i).getLong("report_id");
            }
            DataObject ui = CommonUtil.getPersistence().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportsArray, QueryConstants.IN));


            alreadyGenerated = !ui.isEmpty();
            if (!ui.isEmpty() ) {
                for (int i = 0; i < reportsArray.length; i++) {
                    Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportsArray[i], QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
                    Row r = ui.getRow("O365ReportGenerationDetails", c);
                    if (r == null){
                        alreadyGenerated = false;
                        break;
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return !alreadyGenerated;
    }

    public static JSONObject getExportedRecentAlerts(Long export_Id) throws Exception {
        return getExportedRecentAlerts(export_Id, null);
    }

    /**
     * Resolves a recent-alerts embed id into account, owner, refresh interval, owner locale,
     * bundle name and admin flag, after checking the owner may still embed the audit dashboard for
     * that account. An unknown id gives invalid_link; lost rights give not_delegated.
     */
    public static JSONObject getExportedRecentAlerts(Long export_id, HttpServletRequest request) throws Exception {
		JSONObject dashboard = new JSONObject();
        DataObject obj = CommonUtil.getPersistence().get("O365EmbedWidgetDetails", new Criteria(Column.getColumn("O365EmbedWidgetDetails", "UNIQUE_ID"), export_id, QueryConstants.EQUAL));
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("O365EmbedWidgetDetails");
            dashboard.put("O365_ACCOUNT_ID", Long.parseLong(row.get("O365_ACCOUNT_ID").toString()));
            Long userId = Long.parseLong(row.get("USER_ID").toString());
            Long accId = Long.parseLong(row.get("O365_ACCOUNT_ID").toString());
            if(!isEmbedDashboardCategoryDelegated(userId,accId, "AUDIT_DASHBOARD")
            ) {
                return new JSONObject().put("eSTATUS", "o365.embed.error.not_delegated");
            }
            dashboard.put("USER_ID", userId);
            dashboard.put("refresh_interval", row.get("REFRESH_INTERVAL"));
            java.util.Locale locale = PersonalizeHandler.getLocaleForUser(Long.parseLong(row.get("USER_ID").toString()), request);
            dashboard.put("LOCALE", locale);
            dashboard.put("BASE_NAME", CommonUtil.getProductParamValue("JS_RESOURCE_BUNDLE_NAME"));
            dashboard.put("IS_ADMIN_DASHBOARD", RoleHandler.isDefaultAdmin(userId));
        } else {
            return new JSONObject().put("eSTATUS", "o365.embed.error.invalid_link");
        }
        return dashboard;
    }

    /**
     * Lists tile models of a type that the user has not placed yet, as CLIENT_VALUE and
     * SERVER_VALUE pairs. The subquery collects the user's placed model ids; for users who are
     * neither default admin nor super admin of the account the service-health model is left out of
     * that subquery, so it is never counted as placed and stays in the list.
     */
    public static JSONArray getTilesDisplayList(Long userId,Long accId,Long modelType) throws Exception{
        SelectQuery displayTiles = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
        displayTiles.addJoin(new Join("O365DashboardGraphs","O365GraphModels",
                new String[]{"GRAPH_MODEL_ID"},
                new String[]{"GRAPH_MODEL_ID"},
                Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs","USER_ID"),userId,QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels","MODEL_TYPE"),modelType,QueryConstants.EQUAL);
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        if(!(authObject.isDefaultAdmin || authObject.isSuperAdmin(accId))) {
            crit = crit.and(Column.getColumn("O365GraphModels", "MODEL_NAME"), "MONITOR_SERVICE_HEALTH_TILE", QueryConstants.NOT_EQUAL);
        }
        displayTiles.setCriteria(crit);
        displayTiles.addSelectColumn(Column.getColumn("O365DashboardGraphs","GRAPH_MODEL_ID"));
        DerivedColumn dc = new DerivedColumn("GRAPH_MODEL_ID",displayTiles);


        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        // graph models of this type matched against the user's dashboard graphs subquery
        DataObject dObj = CommonUtil.getPersistence().get("O365GraphModels",new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"), dc,QueryConstants.NOT_IN)
                .and(Column.getColumn("O365GraphModels","MODEL_TYPE"),modelType,QueryConstants.EQUAL));

        // Each remaining model becomes one choice with its translated NAME.
        Iterator it = dObj.getRows("O365GraphModels");
        JSONArray tiles = new JSONArray();
        while(it.hasNext()){
            JSONObject tile = new JSONObject();
            Row row = (Row)it.next();
            tile.put("CLIENT_VALUE", rb.getString(row.get("NAME").toString()));
            tile.put("SERVER_VALUE",row.get("GRAPH_MODEL_ID"));
            tiles.put(tile);
        }

        return tiles;
    }

    /**
     * Swaps the model of existing tile rows: for each TILES_TO_ADD entry, the row with that
     * DASHBOARD_GRAPH_ID gets the new GRAPH_MODEL_ID and the model's NAME as GRAPH_NAME. The
     * caches of all touched tiles are then marked invalid so getDashboardStats recomputes them.
     */
    public static void addTile(JSONObject tileDetail) throws Exception{
        JSONArray tiles = tileDetail.getJSONArray("TILES_TO_ADD");
        List<Long> graphCaches = new ArrayList<>();
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.getJSONObject(i);
            graphCaches.add(tile.getLong("DASHBOARD_GRAPH_ID"));
            Row graphModel = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), tile.getLong("GRAPH_MODEL_ID"), QueryConstants.EQUAL)).getRow("O365GraphModels");
            UpdateQuery updateQuery = new UpdateQueryImpl("O365DashboardGraphs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), tile.getLong("DASHBOARD_GRAPH_ID"), QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("GRAPH_MODEL_ID", graphModel.get("GRAPH_MODEL_ID"));
            updateQuery.setUpdateColumn("GRAPH_NAME", graphModel.get("NAME"));
            CommonUtil.getPersistence().update(updateQuery);
        }
        // Invalidation runs after all updates; if one update throws, no cache is invalidated.
        DashboardHandler.invalidateGraphCaches(graphCaches);
    }
    /**
     * ORs one CONTAINS criterion per domain, e.g. {a.com, b.com} gives column CONTAINS a.com OR
     * column CONTAINS b.com; an empty set returns null, and every caller here passes a non-empty
     * set.
     */
    private static Criteria getDominCriteria(Column column,  HashSet domain){
        Criteria criteria = null;
        Iterator iterator = domain.iterator();
        while (iterator.hasNext()){

            Object next = iterator.next();
            Criteria c = new Criteria(column,next.toString(),QueryConstants.CONTAINS);
        if(criteria == null) {
            criteria = c;
        }
        else {
            criteria = criteria.or(c);
        }
    }
       return criteria;
    }

    /**
     * Overloads that fill in a null filter list and/or a null dashboard graph id.
     */
    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb ) throws JSONException{
        return getGraphModelReportDetail(graphModelId ,  authObj,  delegatedReports  ,  rb ,  null,null);
    }
    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb , JSONArray filterArray) throws JSONException {
        return getGraphModelReportDetail(graphModelId ,  authObj,  delegatedReports  ,  rb ,  filterArray,null);
    }

    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb , Long graphId)  throws JSONException{
        return getGraphModelReportDetail(graphModelId ,  authObj,  delegatedReports  ,  rb ,  null ,graphId);
    }

    /**
     * Lists the reports behind a graph, by model id or, when that is null, by dashboard graph id
     * through O365DashboardGraphs. Each report yields one entry: delegated reports, or all for
     * default admins, get a translated DISPLAY_NAME, REPORT_ID and, with a filter list, the filter
     * at the same index. index advances for every row, so the n-th report always pairs with the
     * n-th filter. A null delegatedReports throws on the first row, caught as an empty list.
     */
    public static JSONArray getGraphModelReportDetail(Long graphModelId , HDTAuthObject authObj, HashSet<Long> delegatedReports  , ADSResourceBundle rb , JSONArray filterArray , Long graphId) throws JSONException {
        Connection connection = null;
        JSONArray reportsData = null;
        DataSet dataset = null;
        try {
            reportsData = new JSONArray();
            RelationalAPI relationalApi = RelationalAPI.getInstance();
            connection = relationalApi.getConnection();
            boolean isAdmin = authObj != null ? authObj.isDefaultAdmin : false;
            SelectQuery query = new SelectQueryImpl(new Table("O365GraphModelsVsReports"));
            query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            if(graphModelId == null) {
                query.addJoin(new Join("O365GraphModelsVsReports", "O365DashboardGraphs", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(new Column("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), graphId, QueryConstants.EQUAL));
            }
            else{
                query.setCriteria(new Criteria(new Column("O365GraphModelsVsReports", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL));
            }
            query.addSelectColumn(new Column("O365GraphModelsVsReports", "REPORT_ID"));
            query.addSelectColumn(new Column("O365Reports", "DISPLAY_NAME"));
            dataset = relationalApi.executeQuery(query, connection);
            JSONObject reportData;
            int index=0;
            while (dataset.next()) {
                reportData = new JSONObject();
                long reportId = dataset.getAsLong("REPORT_ID");
                if (delegatedReports.contains(dataset.getAsLong("REPORT_ID")) || isAdmin) {
                    reportData.put("DISPLAY_NAME", rb.getString(dataset.getAsString("DISPLAY_NAME")));
                    reportData.put("REPORT_ID", reportId);
                    if(filterArray != null)
                    reportData.put("FILTER", getTileFilter(filterArray,index, reportId, relationalApi, connection, rb));
                }
                else{
                    // reports not delegated to the user are added as empty entries
                    reportData.remove("REPORT_ID");
                }
                index++;
                reportsData.put(reportData);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            return reportsData;
        } finally {
            DBUtil.safeClose(connection,dataset);
        }
        return reportsData;
    }

    /**
     * Fills filterArray[index] in place with the column id, type, translated display name and
     * result table of the report column whose RESULT_COLUMN_NAME equals its COLUMN_NAME. When
     * several rows match the last wins; with none the filter comes back unchanged; an index past
     * the end is caught and gives null.
     */
    public static JSONObject getTileFilter(JSONArray filterArray,int index,Long reportID,RelationalAPI relationalApi, Connection connection, ADSResourceBundle rb) throws JSONException {
        DataSet dataset = null;
        JSONObject filterObject = null;
        try {
            filterObject = filterArray.getJSONObject(index);
            String columnName = filterObject.optString("COLUMN_NAME", null);
            SelectQuery filterColumndetail = new SelectQueryImpl(new Table("O365ReportColumnDetails"));
            filterColumndetail.setCriteria(new Criteria(new Column("O365ReportColumnDetails","RESULT_COLUMN_NAME"), columnName, QueryConstants.EQUAL).and(new Criteria(new Column("O365ReportColumnDetails","REPORT_ID"),reportID,QueryConstants.EQUAL)));
            filterColumndetail.addSelectColumn(Column.getColumn("O365ReportColumnDetails","*"));
            dataset = relationalApi.executeQuery(filterColumndetail, connection);
            while (dataset.next()) {
                filterObject.put("COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
                filterObject.put("FILTER_COLUMN_ID", dataset.getAsLong("COLUMN_ID"));
                filterObject.put("COLUMN_TYPE", dataset.getAsLong("COLUMN_DATA_TYPE"));
                filterObject.put("COLUMN_DISPLAY_NAME", rb.getString(dataset.getAsString("COLUMN_DISPLAY_NAME")));
                filterObject.put("TABLE_NAME", dataset.getAsString("RESULT_TABLE_NAME"));
            }
        }
        catch(Exception e){
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            return filterObject;
        } finally {
            // Only the dataset is closed here; the connection belongs to the caller.
            DBUtil.safeClose(dataset);
        }
        return filterObject;
    }

    /**
     * Builds the graph-id filter from an explicit list of dashboard graph ids.
     */
    public static JSONObject getDashboardCache(Long accountId, List graphIds) {
        Criteria criteria = new Criteria(
                Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"),
                graphIds.toArray(),
                QueryConstants.IN);
        return getDashboardCache(accountId, criteria);
    }

    /**
     * Builds the filter from a subquery, which lets getDashboardStats fetch caches for all its
     * tiles in one query.
     */
    public static JSONObject getDashboardCache(Long accountId, DerivedColumn column) {
        Criteria criteria = new Criteria(
                Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"),
                column,
                QueryConstants.IN);
        return getDashboardCache(accountId, criteria);
    }

    /**
     * Returns the account's valid cached values keyed by dashboard graph id as text, e.g. {"57":
     * {...}}. Values starting with { or [ are parsed into JSON, anything else stays a string.
     * DatabaseCache.getValidCriteria drops invalidated entries, so those tiles are recomputed.
     * Errors give whatever was read before them.
     */
    public static JSONObject getDashboardCache(Long accountId, Criteria getGraphsCriteria) {
        JSONObject cacheData = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(
                  "O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"),
                  accountId, QueryConstants.EQUAL);
            criteria = DBUtil.andCriteria(criteria, getGraphsCriteria);
            criteria = DBUtil.andCriteria(criteria, DatabaseCache.getValidCriteria());

            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365DashboardGraphsVsCache"));
            Join join = new Join("O365DashboardGraphsVsCache", "O365DatabaseCache",
                  new String[]{"CACHE_ID"}, new String[]{"CACHE_ID"}, Join.INNER_JOIN);
            sql.addJoin(join);
            sql.setCriteria(criteria);
            sql.addSelectColumn(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"));
            sql.addSelectColumn(Column.getColumn("O365DatabaseCache", "VALUE"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sql, connection);
            while (dataSet.next()) {
                String value = dataSet.getAsString("VALUE");
                Long graphId = dataSet.getAsLong("DASHBOARD_GRAPH_ID");
                if (value.startsWith("{")) {  // NO I18N
                    cacheData.put(graphId.toString(), new JSONObject(value));
                } else if (value.startsWith("[")) { // NO I18N
                    cacheData.put(graphId.toString(), new JSONArray(value));
                } else {
                    cacheData.put(graphId.toString(), value);
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "DashboardHandler::getDashboardCache() ", e);
        } finally {
            DBUtil.safeClose(connection,dataSet);
        }
        return cacheData;
    }
	
	/**
	 * Stores data for one account and dashboard graph. The first time, the value is put into the
	 * database cache and a link row records the returned id; later calls overwrite the existing
	 * entry under the same id. Returns the cache id.
	 */
	public static Long updateCache(Long o365_account_id, Long graph_id, String data) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), o365_account_id, QueryConstants.EQUAL);
		cr = DBUtil.andCriteria(cr, new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graph_id, QueryConstants.EQUAL));
		DataObject cacheDo = CommonUtil.getPersistenceLite().get("O365DashboardGraphsVsCache", cr);
		Cache databaseCache = CacheUtil.getCacheProvider(CacheUtil.CacheType.DATABASE_CACHE);
		Long cacheId;
		if (cacheDo.isEmpty()) {
			cacheId = (Long) databaseCache.put(data);
			cacheDo = new WritableDataObject();
			Row newRow = new Row("O365DashboardGraphsVsCache");
			newRow.set("O365_ACCOUNT_ID", o365_account_id);
			newRow.set("DASHBOARD_GRAPH_ID", graph_id);
			newRow.set("CACHE_ID", cacheId);
			cacheDo.addRow(newRow);
			CommonUtil.getPersistenceLite().add(cacheDo);
		} else {
			Row newRow = cacheDo.getRow("O365DashboardGraphsVsCache");
			cacheId = (Long) newRow.get("CACHE_ID");
			databaseCache.set(cacheId, data);
		}
		return cacheId;
 	}
	
	/**
	 * Marks IS_VALID false on the cache entries of the given dashboard graphs for all accounts;
	 * the link rows remain, so a later updateCache reuses the same cache ids.
	 */
	public static void invalidateGraphCaches(List<Long> graphIds) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN));
			query.setUpdateColumn("IS_VALID", false);
			query.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphIds.toArray(), QueryConstants.IN));
			CommonUtil.getPersistenceLite().update(query);
		} catch (com.adventnet.persistence.DataAccessException e) {
			logger.log(Level.INFO, "invalidateGraphCaches() " + e.getMessage(), e);
		}
	}

	/**
	 * Marks stale, for one account, the caches of every dashboard graph whose model uses the
	 * report or a related report returned by getParentAndSiblingReports.
	 */
	public static void invalidateReportGraphCaches(Long o365AccountId, Long reportId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			//Joins Which helps to move from reports to the graphs
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] { "DASHBOARD_GRAPH_ID" }, new String[] { "DASHBOARD_GRAPH_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), ReportHandler.getParentAndSiblingReports(reportId,true,true), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));		
			query.setCriteria(criteria);
			//Updating Status
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);			
		} catch (DataAccessException ex) {
			logger.log(Level.INFO, "invalidateReportGraphCache: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Same invalidation for a single report id, across all accounts and without related reports.
	 */
	public static void invalidateReportGraphCache(Long reportId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			//Joins Which helps to move from reports to the graphs
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] { "CACHE_ID" }, new String[] { "CACHE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] { "DASHBOARD_GRAPH_ID" }, new String[] { "DASHBOARD_GRAPH_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			//Updating Status
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);			
		} catch (DataAccessException ex) {
			logger.log(Level.INFO, "invalidateReportGraphCache: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Single-user form of invalidateGraphCachesForUsers.
	 */
	public static void invalidateGraphCachesForUsers(Long userId) {
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		invalidateGraphCachesForUsers(userIds);
	}
	
	/**
	 * Marks stale every cache of dashboard graphs owned by the listed users; the inner join to
	 * AaaUser keeps only rows whose user still exists.
	 */
	public static void invalidateGraphCachesForUsers(List<Long> userIds) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] {"DASHBOARD_GRAPH_ID"}, new String[] {"DASHBOARD_GRAPH_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userIds.toArray(), QueryConstants.IN);
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);
		} catch(DataAccessException ex) {
			logger.log(Level.INFO, "invalidateGraphCachesForUsers: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes the O365DatabaseCache rows linked to one dashboard graph through
	 * O365DashboardGraphsVsCache; a failure is only logged, so removeGraph goes on to delete the
	 * graph.
	 */
	private static void deleteCachesForGraph(Long graphId) {
		try {
			DeleteQuery query = new DeleteQueryImpl("O365DatabaseCache");
			query.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "DASHBOARD_GRAPH_ID"), graphId, QueryConstants.EQUAL));
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN));
			CommonUtil.getPersistenceLite().delete(query);
		} catch (Exception ex) {
			logger.log(Level.INFO, "error while removing graph caches:: removeGraph", ex);
		}
	}

	/**
	 * Marks stale this account's cached service-health tiles, matched by model name, so the next
	 * getDashboardStats rebuilds them from MonitorHandler.
	 */
	public static void invalidateMonitorServiceTileCache(Long accountId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("O365DatabaseCache");
			query.addJoin(new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[] {"CACHE_ID"}, new String[] {"CACHE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[] {"DASHBOARD_GRAPH_ID"}, new String[] {"DASHBOARD_GRAPH_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[] {"GRAPH_MODEL_ID"}, new String[] {"GRAPH_MODEL_ID"}, Join.INNER_JOIN));

			Criteria cri = new Criteria(Column.getColumn("O365GraphModels", "MODEL_NAME"), "MONITOR_SERVICE_HEALTH_TILE", QueryConstants.EQUAL, false);
			cri = cri.and(new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			query.setCriteria(cri);
			query.setUpdateColumn("IS_VALID", false);
			CommonUtil.getPersistenceLite().update(query);
		} catch (Exception ex) {
			logger.log(Level.INFO, "invalidateMonitorServiceTileCache): ", ex);
		}
	}

	/**
	 * Turns a graph data model into a table of COLUMNS and ROWS under RAW_DATA. An empty repData
	 * gives empty columns and rows. Line charts, and the TOP_SENDERS_RECEIPIENTS model whatever
	 * its gtype, take the first series as shared x values and emit one row per later series; other
	 * charts pair repData[0] and repData[1] element by element from index 1. Errors are logged and
	 * return what was built.
	 */
	public static JSONObject generateRawDataFromDataModel(JSONObject dataModel, ADSResourceBundle rb, Long userID) {
		JSONObject responseModel = new JSONObject();
		JSONObject rawDataModel = new JSONObject();
		JSONArray rows;
		JSONArray columns;
		try {
			rows = new JSONArray();
			columns = new JSONArray();
			boolean isEmpty = false;
			if (dataModel.getJSONArray("repData").length() > 0) {
				isEmpty = false;
			} else {
				isEmpty = true;
			}
			if (isEmpty) {
				rawDataModel.put("COLUMNS", columns);
				rawDataModel.put("ROWS", rows);
				responseModel.put("RAW_DATA", rawDataModel);
				return responseModel;
			}
			String chartType = dataModel.getString("gtype");
			if (dataModel.getJSONObject("GRAPH_DATA_MODEL").optString("MODEL_NAME").equals("TOP_SENDERS_RECEIPIENTS")) {
				chartType = "line";
			}
			switch (chartType) {

				case "line":
					// Mail-traffic summaries label the first column with the translated date
					// heading; other line charts leave it blank.
					if (dataModel.getJSONObject("GRAPH_DATA_MODEL").optString("MODEL_NAME").equals("MAILTRAFFIC_SUMMARY")) {
						columns.put(rb.getString("o365.reports.col_name.date"));
					} else {
						columns.put("");

					}
					columns.put(dataModel.optString("axis_title"));

					JSONArray repData = dataModel.getJSONArray("repData");
					JSONArray row;
					JSONArray xArray = new JSONArray(), zArray;

					// Each series has its label at index 0 and its values read back to front:
					// ["Sent", 5, 7, 9] yields [9, 7, 5]. Series 0 becomes xArray; each later
					// series becomes a row [xArray, values, label].
					for (int x = 0; x < repData.length(); x++) {
						row = new JSONArray();
						zArray = new JSONArray();
						String zValue = repData.getJSONArray(x).getString(0);
						int len = repData.getJSONArray(x).length();
						for (int y = 1; y < repData.getJSONArray(x).length(); y++) {
							// A series labelled with the translated GMT date heading gets today's
							// date in the user's time zone, formatted dd-MMM, once per value.
							if (zValue.equals(rb.getString("o365.reports.col_name.date_gmt"))) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
								sdf.setTimeZone(TimeZoneHandler.getTimeZone(userID));
								Date date = new Date(System.currentTimeMillis());
								zArray.put(sdf.format(date));
							} else {
								zArray.put(repData.getJSONArray(x).opt(len - y));
							}
						}
						// Appends the date heading to the input series itself, so the caller's
						// dataModel is modified.
						repData.getJSONArray(x).put(rb.getString("o365.reports.col_name.date"));
						if (x == 0) {
							xArray = zArray;
						} else {
							row.put(xArray);
							row.put(zArray);
							row.put(zValue);
							rows.put(row);
						}
					}
					rawDataModel.put("COLUMNS", columns);
					rawDataModel.put("ROWS", rows);
					responseModel.put("RAW_DATA", rawDataModel);
					break;
				default:

					// repData[0] holds labels and repData[1] values, each with a header at index
					// 0: [["", "A", "B"], ["Count", 3, 4]] gives rows ["A", 3] and ["B", 4] and
					// columns ["", "Count"]. optInt turns missing or non-numeric values into 0.
					JSONArray rData = dataModel.getJSONArray("repData");
					dataModel.getJSONObject("GRAPH_DATA_MODEL");
					xArray = rData.getJSONArray(0);
					JSONArray yArray = rData.getJSONArray(1);

					rows = new JSONArray();
					columns = new JSONArray();
					for (int x = 1; x < xArray.length(); x++) {
						row = new JSONArray();
						row.put(xArray.optString(x));
						row.put(yArray.optInt(x));
						rows.put(row);
					}
					columns.put("");
					columns.put(dataModel.getJSONArray("repData").optJSONArray(1).optString(0));
					rawDataModel.put("COLUMNS", columns);
					rawDataModel.put("ROWS", rows);
					responseModel.put("RAW_DATA", rawDataModel);
					break;

			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Raw Data Creation Failed", e);
		}
		return responseModel;
	}

	
	/**
	 * Given a default dashboard graph id, finds the user's own graph of the same model and returns
	 * its DASHBOARD_GRAPH_ID, or -1 when the user has none or the lookup fails. One read fetches
	 * the default row and all of the user's rows, and both are matched in memory.
	 */
	public static Long getGraphIdForWidgetBasedOnUser(Long userId, Long defaultGraphId, ADSResourceBundle rb) {
		try {
			Criteria criteriaForDefaultGraphId = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), defaultGraphId, QueryConstants.EQUAL);
			Criteria userCriteria = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria defaultOrUserCriteria = criteriaForDefaultGraphId.or(userCriteria);
			DataObject graphDo = CommonUtil.getPersistenceLite().get("O365DashboardGraphs", defaultOrUserCriteria);
			Row defaultRow = graphDo.getRow("O365DashboardGraphs", criteriaForDefaultGraphId);
			Long graphModelId = (Long) defaultRow.get("GRAPH_MODEL_ID");
			Criteria graphCriteria = new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
			// If the user owns more than one graph of this model, getRow picks one of them.
			Row userCustomizedRow = graphDo.getRow("O365DashboardGraphs", graphCriteria.and(userCriteria));
			if (userCustomizedRow != null) {
				return (Long) userCustomizedRow.get("DASHBOARD_GRAPH_ID");
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in obtaining graphId", e);
		}
		return -1L;
	}

	/**
	 * Reads UVHValues rows for the listed DASHBOARD_GRAPH_ID patterns and maps each GENVALUES
	 * number to its PATTERN, so the key is the generated id. Patterns outside the list are
	 * ignored, and a later row with the same value replaces an earlier one. On error the map built
	 * so far is returned and only a message is logged.
	 */
	public static HashMap<Long, String> getGraphIdList() {
		HashMap<Long, String> uvhVSGraphId = new HashMap<>();
		try {
			String[] o365GraphUVHPatterns = new String[] {"O365DashboardGraphs:DASHBOARD_GRAPH_ID:1", "O365DashboardGraphs:DASHBOARD_GRAPH_ID:6",
					"O365DashboardGraphs:DASHBOARD_GRAPH_ID:2", "O365DashboardGraphs:DASHBOARD_GRAPH_ID:3", "O365DashboardGraphs:DASHBOARD_GRAPH_ID:5"};
			Criteria o365GraphUVHListCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), o365GraphUVHPatterns,
					QueryConstants.IN);
			DataObject o365GraphUVHDataObject = CommonUtil.getPersistenceLite().get("UVHValues", o365GraphUVHListCriteria);
			if (!o365GraphUVHDataObject.isEmpty()) {
				Iterator<Row> rowList = o365GraphUVHDataObject.getRows("UVHValues");
				Row row;
				while (rowList.hasNext()) {
					row = rowList.next();
					String pattern = (String) row.get("PATTERN");
					Long value = (Long) row.get("GENVALUES");
					uvhVSGraphId.put(value, pattern);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting graph id list");
		}
		return uvhVSGraphId;
	}
}
